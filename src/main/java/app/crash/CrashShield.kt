package app.crash

import android.os.Handler
import android.os.Looper
import androidx.annotation.VisibleForTesting
import com.facebook.FacebookSdk
import com.facebook.internal.instrument.ExceptionAnalyzer
import com.facebook.internal.instrument.InstrumentData
import java.util.Collections
import java.util.WeakHashMap

/**
 * Remembers the objects whose code threw and, when the SDK flag allows it, analyzes the
 * throwable and saves a crash report for it.
 */
object CrashShield {
    private var enabled = false
    /**
     * Weak keys, so remembering a faulting object does not keep it from being collected;
     * isReported turns false once it has been.
     */
    private val reportedObjects: MutableSet<Any> = Collections.newSetFromMap(WeakHashMap())

    @JvmStatic
    fun enable() {
        enabled = true
    }

    @JvmStatic
    fun report(throwable: Throwable?, faultObject: Any) {
        if (!enabled) {
            return
        }
        // Recorded whenever reporting is enabled, even when the auto-log check skips saving a report.
        reportedObjects.add(faultObject)
        if (FacebookSdk.getAutoLogAppEventsEnabled()) {
            ExceptionAnalyzer.execute(throwable)
            InstrumentData.Builder.build(throwable, InstrumentData.Type.CrashShield).save()
        }
        // shouldRethrow returns false, so nothing is posted to the main thread here.
        rethrowOnMain(throwable)
    }

    @JvmStatic
    fun isReported(faultObject: Any): Boolean = reportedObjects.contains(faultObject)

    @VisibleForTesting
    @JvmStatic
    fun shouldRethrow(): Boolean = false

    @VisibleForTesting
    @JvmStatic
    fun rethrowOnMain(throwable: Throwable?) {
        if (shouldRethrow()) {
            Handler(Looper.getMainLooper()).post { throw RuntimeException(throwable) }
        }
    }
}
