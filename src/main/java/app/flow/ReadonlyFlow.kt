/*
 * Marker with no members; distinctFlow returns any ReadonlyFlow as is, without a distinct wrapper.
 */
package app.flow

interface ReadonlyFlow<out T> : Flow<T>
