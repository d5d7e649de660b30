/*
 * Read-only iterator over an array that returns elements in index order; remove() always throws.
 */
package kotlin.jvm.internal

import java.util.NoSuchElementException

private class ArrayIterator<T>(private val array: Array<T>) : MutableIterator<T> {
    private var index = 0

    override fun hasNext(): Boolean = index < array.size

    override fun next(): T {
        try {
            return array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            // Undoes the increment, so a failed next() leaves the iterator unchanged before it
            // throws NoSuchElementException.
            index--
            throw NoSuchElementException(e.message)
        }
    }

    override fun remove() {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }
}
