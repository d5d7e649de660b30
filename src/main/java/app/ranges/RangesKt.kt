package app.ranges

/**
 * Ensures that [value] lies between [minimumValue] and [maximumValue].
 *
 * @return [value] if it's in the range, or [minimumValue] if [value] is less than [minimumValue], or [maximumValue] if [value] is greater than [maximumValue].
 */
fun coerceIn(value: Int, minimumValue: Int, maximumValue: Int): Int {
    // Inverted bounds throw instead of returning either bound; equal bounds are allowed and return
    // that bound.
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    if (value < minimumValue) return minimumValue
    if (value > maximumValue) return maximumValue
    return value
}

/**
 * Returns a progression from [start] down to [end] with the step -1.
 */
fun downTo(start: Int, end: Int): IntProgression {
    return IntProgression.fromClosedRange(start, end, -1)
}

/**
 * Returns an integer range from [start] up to but excluding [end].
 *
 * If [end] is less than or equal to [start], then the returned range is empty.
 */
fun until(start: Int, end: Int): IntRange {
    // end - 1 would wrap to Int.MAX_VALUE here, giving a nearly full range instead of an empty
    // one.
    if (end <= Int.MIN_VALUE) return IntRange.EMPTY
    // For example, until(0, 3) gives 0..2, and until(3, 3) gives the empty 3..2.
    return IntRange(start, end - 1)
}

/**
 * Returns the greatest of two values.
 */
fun maxOf(first: Int, second: Int): Int = if (first >= second) first else second

/**
 * Returns the greatest of two values.
 */
fun maxOf(first: Long, second: Long): Long = if (first >= second) first else second

/**
 * Returns the smallest of two values.
 */
fun minOf(first: Int, second: Int): Int = if (first <= second) first else second

/**
 * Returns the smallest of two values.
 */
fun minOf(first: Long, second: Long): Long = if (first <= second) first else second
