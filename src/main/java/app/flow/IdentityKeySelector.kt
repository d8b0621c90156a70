/*
 * Default key selector: returns the value itself, so values are compared directly.
 */
package app.flow

internal object IdentityKeySelector : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return p1
    }
}
