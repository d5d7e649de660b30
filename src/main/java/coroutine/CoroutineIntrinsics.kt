package coroutine

import a9.l_2
import a9.p_2
import h9.i0_2
import h9.j1_2
import kotlin.coroutines.jvm.internal.g_2
import kotlinx.coroutines.internal.s_2
import kotlinx.coroutines.internal.y_2
import q8.m_2
import q8.n_2
import t8.d_2
import u8.b_2

/**
 * Runs this block at once in the current thread, within the context of [completion],
 * and resumes [completion] with its result unless the block suspended.
 */
fun <T> l_2<in d_2<in T>, out Any?>.startUndispatched(completion: d_2<in T>) {
    // Every later resume goes through this wrapper rather than completion itself.
    val probedCompletion: d_2<in T> = g_2.a(completion)
    val result = try {
        val context = completion.context
        // The state saved here is restored in finally, even when the block throws.
        val threadState = y_2.c(context, null)
        try {
            invoke(probedCompletion)
        } finally {
            y_2.a(context, threadState)
        }
    } catch (e: Throwable) {
        // A throw, including one while reading the context, resumes with a failure and returns.
        probedCompletion.resumeWith(m_2.a(n_2.a(e)))
        return
    }
    // The suspension marker means the block will resume the completion itself later, so it must
    // not be resumed here.
    if (result !== b_2.d()) {
        probedCompletion.resumeWith(m_2.a(result))
    }
}

/**
 * Same as [startUndispatched] for a block with a [receiver].
 */
fun <R, T> p_2<in R, in d_2<in T>, out Any?>.startUndispatchedWithReceiver(
    receiver: R,
    completion: d_2<in T>
) {
    val probedCompletion: d_2<in T> = g_2.a(completion)
    val result = try {
        val context = completion.context
        val threadState = y_2.c(context, null)
        try {
            invoke(receiver, probedCompletion)
        } finally {
            y_2.a(context, threadState)
        }
    } catch (e: Throwable) {
        probedCompletion.resumeWith(m_2.a(n_2.a(e)))
        return
    }
    if (result !== b_2.d()) {
        probedCompletion.resumeWith(m_2.a(result))
    }
}

/**
 * Runs [block] at once with this scope as its continuation and completes the scope with the result.
 * Returns the suspension marker if the block or the scope's completion has to wait,
 * throws the failure if the scope completed exceptionally, else returns the unboxed final state.
 */
fun <T, R> s_2<in T>.startUndispatchedInScope(
    receiver: R,
    block: p_2<in R, in d_2<in T>, out Any?>
): Any? {
    val result: Any? = try {
        block.invoke(receiver, this)
    } catch (e: Throwable) {
        // A throw becomes a failed state, so it follows the same completion path as a returned
        // value.
        h9.t_2(e, false, 2, null)
    }
    if (result === b_2.d()) {
        return b_2.d()
    }
    val state = K(result)
    // This state means the scope's completion has to wait, so suspension is reported.
    if (state === j1_2.b) {
        return b_2.d()
    }
    if (state is h9.t_2) {
        val cause = state.a
        val scopeContinuation = p
        throw if (i0_2.d() && scopeContinuation is kotlin.coroutines.jvm.internal.d_2)
            kotlinx.coroutines.internal.t_2.a(cause, scopeContinuation)
        else
            cause
    }
    return j1_2.h(state)
}
