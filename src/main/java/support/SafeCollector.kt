/*
 * Wraps a collector and forwards each emit to it until release sets a flag; after that, emit
 * throws IllegalStateException. collectContext is only held for callers to read.
 */
package support

import app.flow.FlowCollector
import kotlin.coroutines.CoroutineContext

/**
 * Hands each value on to the collector of one collect call, in that call's context; after release
 * it takes no more.
 */
class SafeCollector<T>(
    private val collector: FlowCollector<T>,
    val collectContext: CoroutineContext
) : FlowCollector<T> {
    private var released = false

    override suspend fun emit(value: T) {
        check(!released) { "Flow emitted a value after its collect call returned" }
        collector.emit(value)
    }

    fun release() {
        released = true
    }
}
