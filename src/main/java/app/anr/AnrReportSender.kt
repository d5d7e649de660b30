/*
 * Uploads the ANR reports saved on disk, then starts the ANR watchdog. sendPendingReports runs its
 * body once per process because of the reportInProgress flag. It uploads only when automatic
 * app-event logging is enabled, and it schedules AnrDetector's watchdog whether or not it uploads.
 * uploadAnrReports loads every ANR report file, keeps the valid ones, sorts them with
 * ReportComparator and sends the first five in one "anr_reports" request. The callback clears
 * those same five reports only when the response has no error and its JSON body has "success" set
 * to true.
 */
package app.anr

import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import app.crash.CrashShield
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.internal.Utility
import com.facebook.internal.instrument.InstrumentData
import com.facebook.internal.instrument.InstrumentUtility
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException

/**
 * Sends the ANR reports found on disk and marks them once the upload succeeds
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class AnrReportSender private constructor() {
    /**
     * Delegates to InstrumentData's own ordering. The first five reports after sorting are the ones
     * sent.
     */
    private class ReportComparator : Comparator<InstrumentData> {
        override fun compare(report: InstrumentData, other: InstrumentData): Int {
            return report.compareTo(other)
        }

        companion object {
            val instance = ReportComparator()
        }
    }

    companion object {
        /**
         * Set by the first call and never cleared, so every later call returns at once.
         */
        private val reportInProgress = AtomicBoolean(false)

        @Synchronized
        fun sendPendingReports()  {
            if (CrashShield.isReported(AnrReportSender::class.java)) {
                return
            }
            try {
                // only run once
                if (reportInProgress.getAndSet(true)) {
                    return
                }
                if (FacebookSdk.getAutoLogAppEventsEnabled()) {
                    uploadAnrReports()
                }
                AnrDetector.scheduleWatchdog()
            } catch (t: Throwable) {
                CrashShield.report(t, AnrReportSender::class.java)
            }
        }

        @VisibleForTesting
        fun uploadAnrReports() {
            if (CrashShield.isReported(AnrReportSender::class.java)) {
                return
            }
            try {
                // Nothing is loaded or sent while data processing is restricted.
                if (Utility.isDataProcessingRestricted) {
                    return
                }
                val reportFiles = InstrumentUtility.listAnrReportFiles()
                val reports =
                    reportFiles.map { file: File -> InstrumentData.Builder.load(file) }

                // need to send reports that only has "uploadable" flag
                val uploadableReportList = reports
                    .filter { report: InstrumentData -> report.isValid }
                    .sortedWith(ReportComparator.instance)

                // sending up to 5 reports at each request
                val extrasArray = JSONArray()
                // min caps the count. With 8 valid reports, indexes 0 to 4 are added; with 3, all
                // three are added.
                for (i in 0 until min(uploadableReportList.size, 5)) {
                    extrasArray.put(uploadableReportList[i])
                }

                // on success, the reports sent are marked as uploaded
                InstrumentUtility.sendReports(
                    "anr_reports",
                    extrasArray,
                    GraphRequest.Callback { response: GraphResponse ->
                        try {
                            if (response.error == null) {
                                val body = response.jsonObject
                                // getBoolean throws JSONException when "success" is missing or is
                                // not a boolean. The catch below swallows it, so no report is
                                // cleared.
                                if (body != null && body.getBoolean("success")) {
                                    // take(5) picks the same reports that were put into
                                    // extrasArray, because the sorted list is not changed in
                                    // between.
                                    for (report in uploadableReportList.take(5)) {
                                        report.clear()
                                    }
                                }
                            }
                        } catch (e: JSONException) { // Ignore response error
                        }
                    })
            } catch (t: Throwable) {
                CrashShield.report(t, AnrReportSender::class.java)
            }
        }
    }
}
