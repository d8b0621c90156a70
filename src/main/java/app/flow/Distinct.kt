/*
 * Builds the distinctUntilChanged wrapper: a ReadonlyFlow source comes back unchanged, and a
 * DistinctFlow that already holds the same selector and comparator is not wrapped again.
 */
package app.flow

private val identityKeySelector = IdentityKeySelector

private val defaultAreEquivalent = DefaultAreEquivalent

internal fun <T> Flow<T>.distinctFlow(): Flow<T> {
    return if (this is ReadonlyFlow<T>) {
        this
    } else {
        distinctFlowImpl(this, identityKeySelector, defaultAreEquivalent)
    }
}

private fun <T> distinctFlowImpl(
        source: Flow<T>,
        keySelector: (T)-> Any?,
        areEquivalent: (Any?, Any?) -> Boolean
): Flow<T> {
    if (source is DistinctFlow<T>) {
        // Reference check on the shared singletons, so calling distinctUntilChanged twice returns
        // the first DistinctFlow.
        if (source.keySelector === keySelector && source.areEquivalent === areEquivalent) {
            return source
        }
    }
    return DistinctFlow(source, keySelector, areEquivalent)
}
