package crashreport

import com.facebook.d_2
import com.facebook.e_2
import com.facebook.internal.h_2

import j0.a_2
import j0.b_2
import j0.f_2

import java.io.File

import kotlin.math.min

import org.json.JSONArray
import org.json.JSONException

@androidx.annotation.RestrictTo(androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP)
class CrashReportHandler private constructor(private val defaultHandler: Thread.UncaughtExceptionHandler?) :
    Thread.UncaughtExceptionHandler {
    override fun uncaughtException(t: Thread, e: Throwable) {
        if (f_2.f(e)) {
            a_2.b(e)
            b_2.a_2.b(e, b_2.c_2.CrashReport).g()
        }
        // Always chain to the handler that was installed before, so its behaviour still runs after
        // the recording above.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e)
        }
    }

    companion object {
        private var instance: CrashReportHandler? = null

        private val TAG: String = CrashReportHandler::class.java
            .canonicalName

        /**
         * Synchronized so two concurrent callers cannot both install a handler.
         */
        @Synchronized
        fun enable() {
            if (d_2.i()) {
                sendCrashReports()
            }
            // Sending runs on every call, but the handler is installed only once, so it never
            // wraps itself.
            if (instance != null) {
                return
            }
            val previousHandler =
                Thread.getDefaultUncaughtExceptionHandler()
            instance = CrashReportHandler(previousHandler)
            Thread.setDefaultUncaughtExceptionHandler(instance)
        }

        private fun sendCrashReports() {
            if (h_2.N()) {
                return
            }

            val reports: Array<File> = f_2.j()
            val loadedReports: MutableList<b_2> = ArrayList(reports.size)

            for (report in reports) {
                loadedReports.add(b_2.a_2.d(report))
            }

            // Only reports whose f() holds are kept, ordered by CrashReportAgeComparator.
            val validReports = loadedReports.filter { it.f() }.sortedWith(CrashReportAgeComparator)

            val jsonArray = JSONArray()
            // At most MAX_CRASH_REPORTS_TO_SEND go out; with 8 valid reports, indices 0..4 are
            // sent.
            val limit = 0 until min(validReports.size, MAX_CRASH_REPORTS_TO_SEND)
            for (i in limit) {
                jsonArray.put(validReports.get(i))
            }

            f_2.l(
                "crash_reports",
                jsonArray,
                CrashReportUploadCallback(validReports)
            )
        }

        private class CrashReportUploadCallback(private val list: List<b_2>) :
            e_2.b_2 {
            public override fun a(response: com.facebook.f_2) {
                try {
                    // Reports are acted on only when b() is null and the JSON "success" flag is
                    // true.
                    if (response.b() == null) {
                        val jsonObject = response.d()
                        if (jsonObject != null && jsonObject.getBoolean("success")) {
                            for (report in list) {
                                report.a()
                            }
                        }
                    }
                } catch (e: JSONException) {
                    // No-op
                }
            }
        }

        private const val MAX_CRASH_REPORTS_TO_SEND: Int = 5

        private object CrashReportAgeComparator : Comparator<b_2> {
            override fun compare(crashReport1: b_2, crashReport2: b_2): Int {
                return crashReport1.b(crashReport2)
            }
        }
    }
}
