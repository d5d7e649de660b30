@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalCoroutinesApi::class)

package coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Creates the coroutine of this block, intercepts it and resumes it cancellably;
 * a failure while starting is passed to [completion].
 */
fun <T> (suspend () -> T).startCancellable(
    completion: Continuation<T>
) {
    try {
        // Creation and interception are inside the try, so their failures also reach completion.
        val intercepted = createCoroutineUnintercepted(completion).intercepted()
        intercepted.resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        // The caller never sees the exception; completion is resumed with a failed result.
        completion.resumeWith(Result.failure(e))
    }
}

/**
 * Same as [startCancellable] for a block with a [receiver]; [onCancellation] is handed to the cancellable resume.
 */
fun <R, T> (suspend R.() -> T).startCancellableWithReceiver(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) {
    try {
        val intercepted = createCoroutineUnintercepted(receiver, completion).intercepted()
        // onCancellation is passed through unchanged to the cancellable resume.
        intercepted.resumeCancellableWith(Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        completion.resumeWith(Result.failure(e))
    }
}

/**
 * Intercepts this continuation and resumes it cancellably;
 * a failure while doing so is passed to [onFailure].
 */
fun Continuation<Unit>.startContinuationCancellable(onFailure: Continuation<*>) {
    try {
        val intercepted = intercepted()
        intercepted.resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        // The failure goes to onFailure, not to this continuation.
        onFailure.resumeWith(Result.failure(e))
    }
}
