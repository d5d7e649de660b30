/*
 * Installs a process-wide uncaught exception handler that saves SDK-related crashes as report
 * files, then passes every exception on to the handler that was installed before it. enable() also
 * uploads saved reports, at most MAX_CRASH_REPORTS_TO_SEND per call. The upload callback clears
 * the sent reports only when the response signals success, so reports from a failed upload stay
 * available to a later enable().
 */
package crashreport

import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.internal.Utility

import com.facebook.internal.instrument.ExceptionAnalyzer
import com.facebook.internal.instrument.InstrumentData
import com.facebook.internal.instrument.InstrumentUtility

import java.io.File

import kotlin.math.min

import org.json.JSONArray
import org.json.JSONException

@androidx.annotation.RestrictTo(androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP)
class CrashReportHandler private constructor(private val defaultHandler: Thread.UncaughtExceptionHandler?) :
    Thread.UncaughtExceptionHandler {
    /**
     * Only exceptions recognised as SDK-related are analysed and saved as a crash report; all
     * others skip straight to forwarding.
     */
    override fun uncaughtException(t: Thread, e: Throwable) {
        if (InstrumentUtility.isSDKRelatedException(e)) {
            ExceptionAnalyzer.execute(e)
            InstrumentData.Builder.build(e, InstrumentData.Type.CrashReport).save()
        }
        // Forwarding keeps whatever the earlier default handler does with the exception.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e)
        }
    }

    companion object {
        private var instance: CrashReportHandler? = null

        private val TAG: String = CrashReportHandler::class.java
            .canonicalName

        /**
         * Synchronized together with the instance check, so the handler is installed once even
         * under concurrent calls; the upload comes before that check and so can run on every call.
         */
        @Synchronized
        fun enable() {
            if (FacebookSdk.getAutoLogAppEventsEnabled()) {
                sendCrashReports()
            }
            if (instance != null) {
                return
            }
            // The handler in place before installation is captured for chaining.
            val previousHandler =
                Thread.getDefaultUncaughtExceptionHandler()
            instance = CrashReportHandler(previousHandler)
            Thread.setDefaultUncaughtExceptionHandler(instance)
        }

        private fun sendCrashReports() {
            if (Utility.isDataProcessingRestricted) {
                return
            }

            val reports: Array<File> = InstrumentUtility.listExceptionReportFiles()
            val loadedReports: MutableList<InstrumentData> = ArrayList(reports.size)

            for (report in reports) {
                loadedReports.add(InstrumentData.Builder.load(report))
            }

            // Only valid reports are kept, ordered by CrashReportAgeComparator.
            val validReports = loadedReports.filter { it.isValid }.sortedWith(CrashReportAgeComparator)

            val jsonArray = JSONArray()
            // With 8 valid reports, indices 0 to 4 are sent and the other 3 wait for a later call.
            val limit = 0 until min(validReports.size, MAX_CRASH_REPORTS_TO_SEND)
            for (i in limit) {
                jsonArray.put(validReports.get(i))
            }

            InstrumentUtility.sendReports(
                "crash_reports",
                jsonArray,
                CrashReportUploadCallback(validReports.take(MAX_CRASH_REPORTS_TO_SEND))
            )
        }

        private class CrashReportUploadCallback(private val sentReports: List<InstrumentData>) :
            GraphRequest.Callback {
            public override fun onCompleted(response: GraphResponse) {
                try {
                    // Reports are acted on only when there is no error and the JSON "success" flag is
                    // true.
                    if (response.error == null) {
                        val jsonObject = response.jsonObject
                        if (jsonObject != null && jsonObject.getBoolean("success")) {
                            for (report in sentReports) {
                                report.clear()
                            }
                        }
                    }
                } catch (e: JSONException) {
                    // No-op
                }
            }
        }

        private const val MAX_CRASH_REPORTS_TO_SEND: Int = 5

        private object CrashReportAgeComparator : Comparator<InstrumentData> {
            override fun compare(crashReport1: InstrumentData, crashReport2: InstrumentData): Int {
                // Reports are ordered by InstrumentData's own comparison.
                return crashReport1.compareTo(crashReport2)
            }
        }
    }
}
