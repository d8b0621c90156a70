/*
 * Interface extending a7.d_2 that exposes a Java class through c().
 */
package u6

internal interface d_2 : a7.d_2 {
    fun c(): Class<*>
}
