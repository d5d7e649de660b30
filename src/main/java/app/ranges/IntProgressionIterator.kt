/*
 * Steps from start toward end by step and stops once next equals end. An empty progression parks
 * next at end with hasMore false, so nextInt throws.
 */
package app.ranges

import app.collections.IntIterator
import java.util.NoSuchElementException

class IntProgressionIterator(start: Int, private val end: Int, private val step: Int) : IntIterator() {
    private var hasMore = if (step > 0) start <= end else start >= end
    private var next = if (hasMore) start else end

    override fun hasNext(): Boolean = hasMore

    override fun nextInt(): Int {
        val value = next
        if (value == end) {
            if (!hasMore) throw NoSuchElementException()
            hasMore = false
        }
        else {
            next += step
        }
        return value
    }
}
