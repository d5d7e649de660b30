package app.frame

import android.os.Handler

/**
 * Runs each task by posting it to [handler].
 */
class HandlerBackedExecutor(private val handler: Handler) : NonInstantiableBase() {
    override fun execute(command: Runnable) {
        handler.post(command)
    }
}
