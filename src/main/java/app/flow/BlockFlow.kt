/*
 * Flow that reruns its builder block on every collect, with the wrapped collector as receiver.
 */
package app.flow

internal class BlockFlow<T>(private val block: suspend FlowCollector<T>.() -> Unit) : AbstractFlow<T>() {
    override suspend fun collectValues(collector: FlowCollector<T>) = this@BlockFlow.block(collector)
}
