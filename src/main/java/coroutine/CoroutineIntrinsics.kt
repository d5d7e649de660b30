@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_RECEIVER_TYPE")

package coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.RECOVER_STACK_TRACES
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * Runs this block at once in the current thread, within the context of [completion],
 * and resumes [completion] with its result unless the block suspended.
 */
fun <T> (suspend () -> T).startUndispatched(completion: Continuation<T>) {
    // Every later resume goes through this wrapper rather than completion itself.
    val probedCompletion: Continuation<T> = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        // The state saved here is restored in finally, even when the block throws.
        val threadState = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(probedCompletion)
        } finally {
            restoreThreadContext(context, threadState)
        }
    } catch (e: Throwable) {
        // A throw, including one while reading the context, resumes with a failure and returns.
        probedCompletion.resumeWith(Result.failure(e))
        return
    }
    // The suspension marker means the block will resume the completion itself later, so it must
    // not be resumed here.
    if (result !== COROUTINE_SUSPENDED) {
        probedCompletion.resumeWith(Result.success(result as T))
    }
}

/**
 * Same as [startUndispatched] for a block with a [receiver].
 */
fun <R, T> (suspend R.() -> T).startUndispatchedWithReceiver(
    receiver: R,
    completion: Continuation<T>
) {
    val probedCompletion: Continuation<T> = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        val threadState = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, probedCompletion)
        } finally {
            restoreThreadContext(context, threadState)
        }
    } catch (e: Throwable) {
        probedCompletion.resumeWith(Result.failure(e))
        return
    }
    if (result !== COROUTINE_SUSPENDED) {
        probedCompletion.resumeWith(Result.success(result as T))
    }
}

/**
 * Runs [block] at once with this scope as its continuation and completes the scope with the result.
 * Returns the suspension marker if the block or the scope's completion has to wait,
 * throws the failure if the scope completed exceptionally, else returns the unboxed final state.
 */
fun <T, R> ScopeCoroutine<T>.startUndispatchedInScope(
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result: Any? = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        // A throw becomes a failed state, so it follows the same completion path as a returned
        // value.
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) {
        return COROUTINE_SUSPENDED
    }
    val state = makeCompletingOnce(result)
    // This state means the scope's completion has to wait, so suspension is reported.
    if (state === COMPLETING_WAITING_CHILDREN) {
        return COROUTINE_SUSPENDED
    }
    if (state is CompletedExceptionally) {
        val cause = state.cause
        val scopeContinuation = uCont
        throw if (RECOVER_STACK_TRACES && scopeContinuation is CoroutineStackFrame)
            recoverStackTrace(cause, scopeContinuation)
        else
            cause
    }
    return state.unboxState()
}
