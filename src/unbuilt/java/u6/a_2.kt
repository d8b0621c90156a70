/*
 * Walks an array in order for read-only use. Calling next past the end throws
 * NoSuchElementException and leaves the position unchanged, and remove always throws.
 */
package u6

import java.util.NoSuchElementException

private class a_2<T>(private val b: Array<T>) : MutableIterator<T>, v6.a_2 {
    private var r: Int = 0
    override fun hasNext(): Boolean = r < b.size
    override fun next(): T {
        try {
            return b[r++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            r--
            throw NoSuchElementException(e.message)
        }
    }

    override fun remove(): Unit = throw UnsupportedOperationException("Operation is not supported for read-only collection")
}
