package app.ranges

import app.collections.IntIterator

/**
 * Ints from [first] by [step]; [last] is the last value reached without passing the range's end.
 */
open class IntProgression internal constructor(start: Int, endInclusive: Int, val step: Int) : Iterable<Int> {
    val first: Int = start

    val last: Int = when {
        step > 0 -> if (start >= endInclusive) endInclusive else endInclusive - (endInclusive.mod(step) - start.mod(step)).mod(step)
        else -> if (start <= endInclusive) endInclusive else endInclusive + (start.mod(-step) - endInclusive.mod(-step)).mod(-step)
    }

    override fun iterator(): IntIterator = IntProgressionIterator(first, last, step)

    companion object {
        fun fromClosedRange(rangeStart: Int, rangeEnd: Int, step: Int): IntProgression =
            IntProgression(rangeStart, rangeEnd, step)
    }
}
