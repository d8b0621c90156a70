/*
 * Forwards a value only when its key differs from the last forwarded key; the key state is created
 * per collect call, so each collector starts fresh.
 */
package app.flow

import support.Symbol

internal class DistinctFlow<T>(
        private val upstream: Flow<T>,
        val keySelector: (T)-> Any?,
        val areEquivalent: (Any?, Any?) -> Boolean
): Flow<T>  {

    override suspend fun collect(collector: FlowCollector<T>) {
        // Sentinel compared by identity, so the first value is always emitted, even a null one.
        var previousKey: Any? = Symbol.NULL
        upstream.collect(object : FlowCollector<T> {
            override suspend fun emit(value: T) {
                val key = keySelector(value)
                if (previousKey !== Symbol.NULL && areEquivalent(previousKey, key)) {
                    // same key -> skip
                    return
                } else {
                    // Updated only when a value is emitted. Example: 1, 1, 2, 1 emits 1, 2, 1.
                    previousKey = key
                    // new key -> collect
                    collector.emit(value)
                }
            }
        })
    }

}
