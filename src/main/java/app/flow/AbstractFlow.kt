/*
 * Fixes how collection runs: collect wraps the collector in a SafeCollector tied to the caller's
 * coroutine context and hands it to collectValues.
 */
package app.flow

import support.SafeCollector
import kotlin.coroutines.coroutineContext

abstract class AbstractFlow<T> : Flow<T> {


    final override suspend fun collect(collector: FlowCollector<T>) {
        val safeCollector = SafeCollector(collector, coroutineContext)
        try {
            collectValues(safeCollector)
        } finally {
            // In finally, so the wrapper is released even when collectValues throws.
            safeCollector.release()
        }
    }

    abstract suspend fun collectValues(collector: FlowCollector<T>)
}
