/*
 * Wraps a Java class so that equality and hash depend only on that class, not on moduleName, and
 * prints it with a note that Kotlin reflection is not available.
 */
package u6

internal class p_2(private val jClass: Class<*>, private val moduleName: String) : d_2 {
    override fun c(): Class<*> = jClass

    override fun equals(other: Any?): Boolean =
        other is p_2 &&
                c() == other.c()

    override fun hashCode(): Int =
        c().hashCode()

    override fun toString(): String =
        c().toString() + " (Kotlin reflection is not available)"
}
