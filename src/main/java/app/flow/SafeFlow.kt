/*
 * flow builders end here: the block becomes a BlockFlow, so collection goes through AbstractFlow's
 * SafeCollector.
 */
package app.flow

internal fun <T> createSafeFlow(block: suspend FlowCollector<T>.() -> Unit): Flow<T> {
    return BlockFlow(block)
}
