/*
 * Draws a hundred values from ThreadLocalRandomSource.nextInt(3, 7) and expects every one within
 * 3..6.
 */
package app.random

import org.junit.Assert.assertTrue
import org.junit.Test

class ThreadLocalRandomSourceTest {
    @Test fun drawsWithinBounds() {
        val random = ThreadLocalRandomSource()
        assertTrue(List(100) { random.nextInt(3, 7) }.all { it in 3..6 })
    }
}
