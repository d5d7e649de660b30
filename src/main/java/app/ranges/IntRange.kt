package app.ranges

/**
 * A range of values of type `Int`.
 */
class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1), ClosedRange<Int> {

    override val start: Int get() = first
    override val endInclusive: Int get() = last

    override fun isEmpty(): Boolean = first > last

    override fun equals(other: Any?): Boolean {
        if (other is IntRange) {
            // Empty ranges are equal whatever their bounds, so 1..0 equals 5..2.
            return (isEmpty() && other.isEmpty())
                    || first == other.first && last == other.last
        }
        return false
    }
    override fun hashCode(): Int {
        // All empty ranges share hash -1 to stay consistent with equals.
        return if (isEmpty()) -1 else (31 * first + last)
    }

    override fun toString(): String = "$first..$last"

    companion object {
        /** An empty range of values of type Int. */
        val EMPTY = IntRange(1, 0)
    }
}
