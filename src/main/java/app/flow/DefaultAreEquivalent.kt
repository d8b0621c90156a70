/*
 * Default equality for distinct flows: Kotlin ==, so two nulls count as equal.
 */
package app.flow

internal object DefaultAreEquivalent : Function2<Any?, Any?, Boolean> {
    override fun invoke(p1: Any?, p2: Any?): Boolean {
        return p1 == p2
    }
}
