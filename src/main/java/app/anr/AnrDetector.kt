/*
 * Polls every 500 ms on one background thread for an ANR in the current app process, and saves one
 * report for each distinct main-thread stack trace. scheduleWatchdog starts a fixed-rate schedule
 * of the shared AnrCheckTask. Each time it runs, that task gets the ActivityManager from the SDK's
 * application context and passes it to checkAnrState. checkAnrState keeps the last saved trace in
 * a companion field, so polls that see the same hang again save nothing. Each entry point returns
 * early when CrashShield.isReported is true for its target, and passes caught Throwables to
 * CrashShield.report.
 */
package app.anr

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import android.os.Process
import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import app.crash.CrashShield
import com.facebook.FacebookSdk
import com.facebook.internal.instrument.InstrumentData
import com.facebook.internal.instrument.InstrumentUtility
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class AnrDetector private constructor() {
    /**
     * Each run drops ordinary Exceptions from getting the service or checking it. Other
     * Throwables, such as Errors, go to CrashShield.report.
     */
    private class AnrCheckTask : Runnable {
        override fun run() {
            if (CrashShield.isReported(this)) {
                return
            }
            try {
                val activityManager = FacebookSdk.getApplicationContext()
                    .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                checkAnrState(activityManager)
            } catch (e: Exception) {
                // ignore
            } catch (t: Throwable) {
                CrashShield.report(t, this)
            }
        }

        companion object {
            val instance = AnrCheckTask()
        }
    }

    companion object {
        private val processUid = Process.myUid()
        /**
         * Uses a single scheduler thread, so scheduled checks never overlap each other.
         */
        private val watchdogExecutor = Executors.newSingleThreadScheduledExecutor()
        /**
         * Holds the stack trace of the last saved report. A new trace equal to it is not saved
         * again.
         */
        private var lastAnrStackTrace: String? = ""

        private val anrCheckTask = AnrCheckTask.instance

        @VisibleForTesting
        fun scheduleWatchdog() {
            if (CrashShield.isReported(AnrDetector::class.java)) {
                return
            }
            try {
                // Runs with no initial delay and a 500 ms period. Each call adds another schedule
                // of the same task.
                watchdogExecutor.scheduleAtFixedRate(
                    anrCheckTask,
                    0,
                    500,
                    TimeUnit.MILLISECONDS)
            } catch (t: Throwable) {
                CrashShield.report(t, AnrDetector::class.java)
            }
        }

        /**
         * Check whether the current process is ANRing.
         */
        @VisibleForTesting
        fun checkAnrState(activityManager: ActivityManager?) {
            if (CrashShield.isReported(AnrDetector::class.java)) {
                return
            }
            try {
                if (activityManager == null) {
                    return
                }
                val processesInErrorState =
                    activityManager.processesInErrorState ?: return
                for (info in processesInErrorState) {
                    // We specifically look for a non-responding process owned by the current uid
                    if (info.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING &&
                        info.uid == processUid
                    ) {
                        // The trace comes from the main looper's thread, not from info. A report
                        // is saved only if isSDKRelatedThread accepts that thread and the trace
                        // differs from the last saved one.
                        val anrThread = Looper.getMainLooper().thread
                        val stackTrace = InstrumentUtility.getStackTrace(anrThread)
                        // only save if the ANR has an updated stack trace
                        if (stackTrace != lastAnrStackTrace && InstrumentUtility.isSDKRelatedThread(anrThread)) {
                            lastAnrStackTrace = stackTrace
                            // Builds the report from the error entry's short message plus the
                            // main-thread trace.
                            val report = InstrumentData.Builder.build(info.shortMsg, stackTrace)
                            report.save()
                        }
                    }
                }
            } catch (t: Throwable) {
                CrashShield.report(t, AnrDetector::class.java)
            }
        }
    }

}
