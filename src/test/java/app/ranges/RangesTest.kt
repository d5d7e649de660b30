/*
 * Checks the package's range helpers. until gives a half-open range that is empty when the end is
 * not above the start. downTo counts down inclusively. coerceIn clamps a value and rejects a
 * minimum above the maximum.
 */
package app.ranges

import org.junit.Assert.*
import org.junit.Test

class RangesTest {
    @Test fun untilExcludesTheEnd() {
        assertEquals(listOf(0, 1, 2), until(0, 3).toList())
        assertEquals(IntRange.EMPTY, until(3, 3))
        // An end of Int.MIN_VALUE, whose predecessor would overflow, must still give an empty
        // range.
        assertTrue(until(0, Int.MIN_VALUE).isEmpty())
    }

    @Test fun progressionsStopAtTheLastValue() {
        assertEquals(listOf(3, 2, 1, 0), downTo(3, 0).toList())
        assertTrue(downTo(0, 3).toList().isEmpty())
        // From 10 with step -3 the values never land on 0, so the progression stops at 1, the last
        // value not past the bound.
        assertEquals(listOf(10, 7, 4, 1), IntProgression.fromClosedRange(10, 0, -3).toList())
    }

    @Test fun bounds() {
        assertEquals(listOf(0, 3, 5), listOf(-1, 3, 9).map { coerceIn(it, 0, 5) })
        assertThrows(IllegalArgumentException::class.java) { coerceIn(1, 5, 0) }
    }
}
