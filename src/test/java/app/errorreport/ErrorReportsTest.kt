/*
 * Checks that a report saved by ErrorReports is listed as one file, and that sending removes it
 * once the main looper runs.
 */
package app.errorreport

import it.hextech.stellantis.app.StandIns
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ErrorReportsTest {
    @Test fun savedReportIsSentAndRemoved() = StandIns.withGraph {
        ErrorReports.saveReport("failed")
        assertEquals(1, ErrorReports.getReportFiles().size)
        ErrorReports.sendReportsIfEnabled()
        ShadowLooper.idleMainLooper()
        assertEquals(0, ErrorReports.getReportFiles().size)
    }
}
