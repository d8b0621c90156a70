/*
 * Public entry points: distinctUntilChanged delegates to distinctFlow, and flow wraps a block as a
 * BlockFlow.
 */
package app.flow

fun <T> Flow<T>.distinctUntilChanged(): Flow<T> {
    return distinctFlow()
}

fun <T> flow(block: suspend FlowCollector<T>.() -> Unit): Flow<T> {
    return createSafeFlow(block)
}
