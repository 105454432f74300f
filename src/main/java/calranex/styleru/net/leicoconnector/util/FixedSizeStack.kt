/*
 * A stack kept in a LinkedList, with the top at the list's first position and a fixed capacity.
 * Push adds at the front and, once the stack is full, drops the oldest element from the back. Pop
 * and peek read the front. Index-based and predicate-based access all count from the top.
 */
package calranex.styleru.net.leicoconnector.util

import java.util.LinkedList

internal class FixedSizeStack<T> private constructor(
        private val array: LinkedList<T>,
        private val capacity: Int
) {
    /**
     * Capacity becomes the given list's current size, so a stack built this way starts full, and
     * the passed list itself backs the stack with its first element as the top.
     */
    constructor(array: LinkedList<T>) : this(array, array.size)

    companion object {
        @JvmStatic
        fun <T> create(capacity: Int) : FixedSizeStack<T> = FixedSizeStack(LinkedList(), capacity)
    }

    val size: Int
        get() = array.size

    val empty: Boolean
        get() = array.size == 0

    // When full, the oldest element (at the bottom) is dropped
    fun push(element: T): T =
            if (array.size < capacity) {
                array.addFirst(element)
                element
            } else {
                // Drops the bottom before adding: with capacity 3 holding [c, b, a], push(d)
                // leaves [d, c, b].
                array.removeLast()
                array.addFirst(element)
                element
            }

    /**
     * removeFirst throws NoSuchElementException on an empty stack.
     */
    fun pop(): T = array.removeFirst()

    fun peek(): T = array.peekFirst()

    fun getAt(index: Int): T = array[index]

    fun getIf(predicate: (T) -> Boolean): List<T> = array.filter { predicate(it) }

    fun removeAt(index: Int) :T = array.removeAt(index)

    fun removeIf(predicate: (T) -> Boolean) = array.removeIf { predicate(it) }

    // Returns the index counted from the top, or -1 if not found
    fun search(element: T?): Int {
        if (element == null) return -1
        var i = 0
        while (true) {
            if (i >= size) {
                return -1
            }
            // Comparison uses equals; after pushing a then b, search(a) is 1 and search(b) is 0.
            if (element == array[i]) {
                return i
            }
            i++
            if (i == size) {
                return -1
            }
        }
    }
}
