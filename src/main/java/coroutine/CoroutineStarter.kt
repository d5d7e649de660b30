package coroutine

import a9.l_2
import a9.p_2
import kotlinx.coroutines.internal.e_2
import q8.m_2
import q8.n_2
import q8.v_2
import t8.d_2
import u8.b_2

/**
 * Creates the coroutine of this block, intercepts it and resumes it cancellably;
 * a failure while starting is passed to [completion].
 */
fun <T> l_2<in d_2<in T>, out Any?>.startCancellable(
    completion: d_2<in T>
) {
    try {
        // Creation and interception are inside the try, so their failures also reach completion.
        val intercepted = b_2.c(b_2.a(this, completion))
        e_2.c(intercepted, m_2.a(v_2.a), null, 2, null)
    } catch (e: Throwable) {
        // The caller never sees the exception; completion is resumed with a failed result.
        completion.resumeWith(m_2.a(n_2.a(e)))
    }
}

/**
 * Same as [startCancellable] for a block with a [receiver]; [onCancellation] is handed to the cancellable resume.
 */
fun <R, T> p_2<in R, in d_2<in T>, out Any?>.startCancellableWithReceiver(
    receiver: R,
    completion: d_2<in T>,
    onCancellation: l_2<in Throwable, v_2>? = null
) {
    try {
        val intercepted = b_2.c(b_2.b(this, receiver, completion))
        // onCancellation is passed through unchanged to the cancellable resume.
        e_2.b(intercepted, m_2.a(v_2.a), onCancellation)
    } catch (e: Throwable) {
        completion.resumeWith(m_2.a(n_2.a(e)))
    }
}

/**
 * Intercepts this continuation and resumes it cancellably;
 * a failure while doing so is passed to [onFailure].
 */
fun d_2<in v_2>.startContinuationCancellable(onFailure: d_2<*>) {
    try {
        val intercepted = b_2.c(this)
        e_2.c(intercepted, m_2.a(v_2.a), null, 2, null)
    } catch (e: Throwable) {
        // The failure goes to onFailure, not to this continuation.
        onFailure.resumeWith(m_2.a(n_2.a(e)))
    }
}
