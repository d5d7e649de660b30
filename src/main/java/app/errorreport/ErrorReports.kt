/*
 * Finds stored error report files, uploads them in one request and deletes them once the server
 * confirms. Reports are files in the instrument report directory whose names match ErrorLogFilter.
 * saveReport adds one file from a string. sendReports reads the files, keeps the valid ones, sorts
 * them and posts at most 1000. The callback clears that same sorted set of up to 1000 only on a
 * successful reply. sendReportsIfEnabled runs sendReports only when automatic app event logging is
 * on.
 */
package app.errorreport

import androidx.annotation.RestrictTo
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.internal.Utility
import com.facebook.internal.instrument.InstrumentUtility
import com.facebook.internal.instrument.errorreport.ErrorReportData
import java.io.File
import java.io.FilenameFilter
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONException

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object ErrorReports {
    private object ReportComparator : Comparator<ErrorReportData> {
        override fun compare(o1: ErrorReportData, o2: ErrorReportData): Int {
            return o1.compareTo(o2)
        }
    }

    /**
     * Accepts names of error_log_, one or more digits, then .json: error_log_42.json passes, while
     * error_log_.json and error_log_42.txt do not.
     */
    private object ErrorLogFilter : FilenameFilter {
        override fun accept(dir: File?, name: String?): Boolean {
            val pattern = String.format("^%s[0-9]+.json$", "error_log_")
            val regex = Regex(pattern)
            return regex.matches(name!!)
        }
    }

    @JvmStatic
    fun sendReportsIfEnabled() {
        if (FacebookSdk.getAutoLogAppEventsEnabled()) {
            ErrorReports.sendReports()
        }
    }

    @JvmStatic
    fun getReportFiles(): Array<File> {
        // With no report directory, an empty array is returned, so the send loop runs zero times.
        val errorLogDir: File = InstrumentUtility.getInstrumentReportDir() ?: return arrayOf()
        return errorLogDir.listFiles(ErrorLogFilter)
    }

    @JvmStatic
    fun saveReport(report: String?) {
        try {
            // Any exception while building or saving the report is swallowed here and never
            // reaches the caller.
            val errorReport = ErrorReportData(report)
            errorReport.save()
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun sendReports() {
        // When data processing is restricted, nothing is read or sent.
        if (Utility.isDataProcessingRestricted) {
            return
        }
        val jsonArray = JSONArray()
        val reports = getReportFiles()
        val validReports: MutableList<ErrorReportData> = ArrayList()
        for (file in reports) {
            // Files that don't form a valid report are left out of the upload and are not cleared
            // below.
            val report = ErrorReportData(file)
            if (report.isValid) {
                validReports.add(report)
            }
        }
        // Sorting by ErrorReportData.compareTo happens before the cap, so it decides which reports
        // fill the 1000 slots.
        validReports.sortWith(ReportComparator)
        // at most 1000 reports are sent at once
        for (i in validReports.indices) {
            if (i < 1000) {
                jsonArray.put(validReports.get(i))
            } else {
                break
            }
        }
        InstrumentUtility.sendReports(
            "error_reports",
            jsonArray,
            object : GraphRequest.Callback {
                override fun onCompleted(response: GraphResponse) {
                    try {
                        // Reports are cleared only if there is no error and the reply JSON has
                        // success true. A missing success key throws JSONException, which is
                        // caught, so the files stay for a later send. take(1000) picks the same
                        // sorted reports that were put into jsonArray.
                        if (response.error == null && response.jsonObject?.getBoolean("success") == true) {
                            for (report in validReports.take(1000)) {
                                report.clear()
                            }
                        }
                    } catch (e: JSONException) {
                    }
                }
            })
    }
}
