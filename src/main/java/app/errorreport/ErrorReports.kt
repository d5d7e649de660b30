package app.errorreport

import androidx.annotation.RestrictTo
import com.facebook.d_2
import com.facebook.e_2
import com.facebook.internal.h_2
import j0.f_2
import java.io.File
import java.io.FilenameFilter
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONException

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object ErrorReports {
    private object ReportComparator : Comparator<ErrorReport> {
        override fun compare(o1: ErrorReport, o2: ErrorReport): Int {
            return o1.compareTo(o2)
        }
    }

    private object ErrorLogFilter : FilenameFilter {
        override fun accept(dir: File?, name: String?): Boolean {
            // Accepts only names made of "error_log_", one or more digits and ".json"; any other
            // file in the directory is skipped. A null name throws.
            val pattern = String.format("^%s[0-9]+.json$", "error_log_")
            val matcher = Regex(pattern)
            return matcher.matches(name!!)
        }
    }

    @JvmStatic
    fun sendReportsIfEnabled() {
        if (d_2.i()) {
            ErrorReports.sendReports()
        }
    }

    @JvmStatic
    fun getReportFiles(): Array<File> {
        // When no error log directory is available, an empty array is returned.
        val errorLogDir: File = f_2.c() ?: return arrayOf()
        return errorLogDir.listFiles(ErrorLogFilter)
    }

    @JvmStatic
    fun saveReport(report: String?) {
        try {
            // Any exception while building or saving the report is swallowed, so that report is
            // silently dropped.
            val errorReport: ErrorReport = ErrorReport(report)
            errorReport.save()
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun sendReports() {
        // When h_2.N() is true, nothing is read or sent.
        if (h_2.N()) {
            return
        }
        val jsonArray = JSONArray()
        val reports = getReportFiles()
        val validReports: MutableList<ErrorReport> = ArrayList()
        for (file in reports) {
            val report: ErrorReport = ErrorReport(file)
            if (report.isValid()) {
                validReports.add(report)
            }
        }
        // Sorting by ErrorReport.compareTo happens before the cap, so it decides which reports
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
        f_2.l(
            "error_reports",
            jsonArray,
            object : e_2.b_2 {
                override fun a(response: com.facebook.f_2) {
                    try {
                        // Reports are cleared only on a response with no error and a body whose
                        // "success" is true; otherwise the files stay on disk for a later send.
                        if (response.b() == null && response.d()?.getBoolean("success") == true) {
                            for (report in validReports) {
                                report.clear()
                            }
                        }
                    } catch (e: JSONException) {
                    }
                }
            })
    }
}
