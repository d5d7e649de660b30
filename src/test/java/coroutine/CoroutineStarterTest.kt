/*
 * Checks the kotlinx coroutine start helpers, which are internal API that the file-level
 * suppression makes reachable. Each completion logs its result or its failure message. The
 * dispatcher only queues work, so undispatched starts must log at once, while cancellable starts
 * log nothing until the test drains the queue by hand.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutine

import java.util.concurrent.Executor
import kotlin.coroutines.*
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.internal.ScopeCoroutine
import org.junit.Assert.*
import org.junit.Test

class CoroutineStarterTest {
    private val queue = ArrayDeque<Runnable>()
    private val log = mutableListOf<Any?>()
    private val dispatcher = Executor { queue.add(it) }.asCoroutineDispatcher()
    private fun <T> done() = Continuation<T>(dispatcher) { log.add(it.getOrElse { e -> e.message }) }
    /**
     * A suspend lambda with a String receiver that returns the length, so "ab" completes with 2.
     */
    private val length: suspend String.() -> Int = { length }

    @Test fun undispatchedStartsRunAtOnce() {
        suspend { log.add("ran"); 4 }.startUndispatched(done())
        length.startUndispatchedWithReceiver("ab", done())
        suspend { error("boom") }.startUndispatched(done<Int>())
        assertEquals(listOf("ran", 4, 2, "boom"), log)
        // Runs the block in the scope with 5 as its receiver and returns the result directly: 5 *
        // 2 = 10.
        assertEquals(10, ScopeCoroutine(EmptyCoroutineContext, done<Int>()).startUndispatchedInScope(5) { this * 2 })
    }

    @Test fun cancellableStartsAreDispatched() {
        suspend { 7 }.startCancellable(done())
        length.startCancellableWithReceiver("ab", done())
        suspend { 3 }.createCoroutineUnintercepted(done()).startContinuationCancellable(done<Unit>())
        assertTrue(log.isEmpty())
        while (queue.isNotEmpty()) queue.removeFirst().run()
        assertEquals(listOf(7, 2, 3), log)
    }
}
