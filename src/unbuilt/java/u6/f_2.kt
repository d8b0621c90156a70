/*
 * Copies a collection's elements into an array and tolerates a size that changes during iteration.
 * Both functions first size the array from collection.size. They grow it by about half when the
 * iterator yields more and trim it when the iterator yields fewer. a returns a new Object array,
 * or one shared empty array when there is nothing to copy. b fills the caller's array when it is
 * large enough, and otherwise creates one of the same element type.
 */
@file:JvmName("f_2")

package u6

@PublishedApi
internal fun a(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size == 0) return a
    val iterator = collection.iterator()
    if (!iterator.hasNext()) return a
    var result = arrayOfNulls<Any>(size)
    var i = 0
    while (true) {
        result[i++] = iterator.next()
        if (i >= result.size) {
            if (!iterator.hasNext()) return result
            // Grows by about half, rounded up: i = 10 gives 31 >>> 1 = 15.
            var newSize = (i * 3 + 1).ushr(1)
            // When the computed size is not larger than i, the size falls back to Int.MAX_VALUE -
            // 2, and the function throws once i has already reached that.
            if (newSize <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else {
            if (!iterator.hasNext()) return result.copyOf(i)
        }
    }
}
private val a = arrayOf<Any?>()

@PublishedApi
@Suppress("UNCHECKED_CAST")
@JvmName("b")
internal fun <T> b(collection: Collection<*>, array: Array<T>): Array<T> {
    val size = collection.size
    if (size == 0) {
        // With an empty collection and a non-empty array, slot 0 is set to null to mark the end.
        if (array.size > 0) array[0] = null as T
        return array
    }
    val iterator = collection.iterator()
    if (!iterator.hasNext()) {
        if (array.size > 0) array[0] = null as T
        return array
    }
    var result: Array<T> = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<T>
    var i = 0
    while (true) {
        result[i++] = iterator.next() as T
        if (i >= result.size) {
            if (!iterator.hasNext()) return result
            var newSize = (i * 3 + 1).ushr(1)
            if (newSize <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize) as Array<T>
        } else {
            if (iterator.hasNext()) continue
            // When the caller's array had spare room, the slot after the last element is nulled
            // instead of trimming.
            if (result === array) {
                array[i] = null as T // null-terminate
                return array
            } else {
                return result.copyOf(i) as Array<T>
            }
        }
    }
}
