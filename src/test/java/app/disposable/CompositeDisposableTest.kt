/*
 * Exercises CompositeDisposable with RxJava disposables: adding, removing, clearing, disposing,
 * and how failures while disposing surface.
 */
package app.disposable

import io.reactivex.disposables.Disposables.empty
import io.reactivex.disposables.Disposables.fromAction
import io.reactivex.exceptions.CompositeException
import org.junit.Assert.*
import org.junit.Test

class CompositeDisposableTest {
    private val bag = CompositeDisposable()

    @Test fun addRemoveClearDispose() {
        val (a, b, c) = List(3) { empty() }
        // remove detaches a without disposing it. removeAndDispose then disposes b, and clear
        // disposes whatever is still held.
        assertTrue(bag.add(a) && bag.add(b) && bag.remove(a) && !a.isDisposed)
        assertTrue(bag.removeAndDispose(b) && b.isDisposed && bag.add(a))
        bag.clear()
        assertTrue(a.isDisposed && bag.add(c))
        bag.dispose()
        // A disposed bag refuses new members and disposes them at once.
        empty().let { assertTrue(c.isDisposed && !bag.add(it) && it.isDisposed) }
    }

    @Test fun disposeThrowsErrorsAfterAll() {
        val other = empty()
        repeat(2) { bag.add(fromAction { error("") }) }
        bag.add(other)
        // Both failures arrive in one CompositeException, thrown only after other is disposed. A
        // lone failure in clear surfaces as its own IllegalStateException.
        assertEquals(2, assertThrows(CompositeException::class.java, bag::dispose).exceptions.size)
        assertTrue(other.isDisposed)
        val one = CompositeDisposable().apply { add(fromAction { error("") }) }
        assertThrows(IllegalStateException::class.java, one::clear)
    }
}
