package app.ranges

/**
 * A closed range of values of type `T`, from [start] up to and including [endInclusive].
 */
interface ClosedRange<T : Comparable<T>> {

    /**
     * When start is greater than endInclusive the range is empty, so contains is false for every
     * value.
     */
    val start: T
    val endInclusive: T

    /**
     * Checks whether the specified [value] belongs to the range.
     */
    operator fun contains(value: T): Boolean = value >= start && value <= endInclusive

    /**
     * Checks whether the range is empty.
     */
    fun isEmpty(): Boolean = start > endInclusive

}
