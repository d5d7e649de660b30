/*
 * Checks that createMainHandler marks the messages it sends as asynchronous exactly when asked,
 * and that in both cases the message's callback still runs once the main looper idles.
 */
package app.frame

import android.os.Looper
import android.os.Message
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainHandlerFactoryTest {
    @Test fun asyncOnlyWhenAsked() {
        for (async in listOf(true, false)) {
            var ran = false
            val handler = MainHandlerFactory.createMainHandler(Looper.getMainLooper(), async)
            val message = Message.obtain(handler) { ran = true }
            handler.sendMessage(message)
            assertEquals(async, message.isAsynchronous)
            ShadowLooper.idleMainLooper()
            assertTrue(ran)
        }
    }
}
