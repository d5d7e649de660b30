/*
 * Checks that an uncaught crash whose stack names an SDK class is saved as a report file. Enabling
 * the handler again must then send the saved report to the Graph server that StandIns.withGraph
 * runs, and delete the file.
 */
package crashreport

import com.facebook.internal.instrument.InstrumentUtility.listExceptionReportFiles
import facebook.GraphServer
import it.hextech.stellantis.app.StandIns
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CrashReportHandlerTest {
    @Test fun sdkCrashIsSavedThenSentAndRemoved() = StandIns.withGraph {
        CrashReportHandler.enable()
        val crash = RuntimeException("sdk crash")
        crash.stackTrace = arrayOf(StackTraceElement("com.facebook.X", "x", null, 1))
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertEquals(1, listExceptionReportFiles().size)
        // This second enable is what sends the saved report, and the upload finishes only once the
        // main looper is idled.
        CrashReportHandler.enable()
        ShadowLooper.idleMainLooper()
        assertEquals(0, listExceptionReportFiles().size)
        assertTrue(GraphServer.received("crash_reports").single().contains("sdk crash"))
    }
}
