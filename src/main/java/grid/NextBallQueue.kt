/*
 * A FIFO over a LinkedList: peek returns null when it is empty, while removeFirst and an
 * out-of-range get throw.
 */
package grid

import java.util.LinkedList

/**
 * The colours of the balls still to be placed, first placed first.
 */
class NextBallQueue<T> {
    private val items = LinkedList<T>()

    fun add(item: T) {
        items.add(item)
    }

    fun peek(): T? = items.peekFirst()

    fun removeFirst(): T = items.removeFirst()

    fun get(index: Int): T = items[index]

    fun size(): Int = items.size

    fun clear() {
        items.clear()
    }
}
