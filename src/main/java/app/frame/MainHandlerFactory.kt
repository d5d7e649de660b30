/*
 * Creates handlers for a looper, asynchronous where the platform allows, through the public
 * factory on P and later, a reflected three-argument constructor on older releases, or a plain
 * handler otherwise. A shared executor wrapping an async main-looper handler is built once when
 * the object first initialises, and any exception during that leaves it null.
 */
package app.frame

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

import androidx.annotation.VisibleForTesting

import java.lang.reflect.Constructor

object MainHandlerFactory {
    @Volatile
    private var choreographer: Choreographer? = null

    private val choreographerInstance: NonInstantiableBase? = runCatching {
        HandlerBackedExecutor(createMainHandler(Looper.getMainLooper(), true))
    }.getOrNull()

    /**
     * Builds a handler for the given looper; when [async] is set and the platform allows it,
     * the handler is created asynchronous, otherwise a plain handler is returned.
     */
    @VisibleForTesting
    @JvmStatic
    fun createMainHandler(looper: Looper, async: Boolean): Handler {
        // Without async, or below Jelly Bean, control falls through to the plain handler at the
        // end.
        if (async && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return Handler::class.java
                    .getDeclaredMethod("createAsync", Looper::class.java)
                    .invoke(null, looper) as Handler
            }
            // On Jelly Bean to O the hidden (Looper, Callback, Boolean) constructor is looked up,
            // and if it is absent a non-async handler is returned instead.
            val constructor: Constructor<Handler> = try {
                Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    java.lang.Boolean.TYPE
                )
            } catch (e: NoSuchMethodException) {
                return Handler(looper)
            }
            return constructor.newInstance(looper, null, true)
        }
        return Handler(looper)
    }
}
