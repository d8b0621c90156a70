/*
 * Receiver side of a flow; collect implementations deliver values through emit.
 */
package app.flow

interface FlowCollector<in T> {

    /**
     * 收集[value]值。
     */
    suspend fun emit(value: T)

}
