/*
 * Robolectric tests of ANR reporting. The shadow ActivityManager reports this process as not
 * responding, AnrDetector.checkAnrState saves a report file, and AnrReportSender.uploadAnrReports
 * sends and deletes saved files once the main looper runs.
 */
package app.anr

import android.app.ActivityManager
import android.app.ActivityManager.ProcessErrorStateInfo
import android.os.Process
import com.facebook.internal.instrument.InstrumentUtility.listAnrReportFiles
import it.hextech.stellantis.app.StandIns
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.annotation.*
import org.robolectric.shadows.*

@Implements(ActivityManager::class)
class NotRespondingShadow : ShadowActivityManager() {
    // Returns one NOT_RESPONDING entry with this process's uid, so each check sees the same ANR.
    @Implementation fun getProcessesInErrorState() = listOf(ProcessErrorStateInfo().apply {
        condition = ProcessErrorStateInfo.NOT_RESPONDING; uid = Process.myUid(); shortMsg = "ANR in app"
    })
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NotRespondingShadow::class])
class AnrDetectorTest {
    @Test fun savedOncePerStackThenSentAndRemoved() = StandIns.withGraph {
        val am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)
        // Round 1 expects one saved file. Round 2 sees the same ANR and saves none, so a report is
        // kept once per stack.
        for (round in 1..2) {
            AnrDetector.checkAnrState(am)
            assertEquals(2 - round, listAnrReportFiles().size)
            AnrReportSender.uploadAnrReports()
            ShadowLooper.idleMainLooper()
            assertEquals(0, listAnrReportFiles().size)
        }
    }

    @Test fun sevenReportsGoFiveAtATime() = StandIns.withGraph {
        AnrDetector.checkAnrState(RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java))
        val saved = listAnrReportFiles().single()
        for (i in 1..6) saved.copyTo(File(saved.parentFile, "anr_log_$i.json"))
        // Seven files in all: the first upload leaves 2, so five go per call, and the second
        // leaves none.
        for (left in listOf(2, 0)) {
            AnrReportSender.uploadAnrReports()
            ShadowLooper.idleMainLooper()
            assertEquals(left, listAnrReportFiles().size)
        }
    }
}
