/*
 * Names a marker object. Equality stays by identity because equals is not overridden, and toString
 * gives the name.
 */
package support

/**
 * A marker value, told apart from any real value by identity.
 */
class Symbol(private val name: String) {
    override fun toString(): String = name

    companion object {
        /** No value yet. */
        @JvmField
        val NULL = Symbol("NULL")
    }
}
