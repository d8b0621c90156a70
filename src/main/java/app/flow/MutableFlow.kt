/*
 * Flow that is also a collector and settable; as a ReadonlyFlow, distinctFlow returns it
 * unwrapped.
 */
package app.flow

interface MutableFlow<T> : ReadonlyFlow<T>, Flow<T>, FlowCollector<T> {

    fun setValue(value: @UnsafeVariance T)
}
