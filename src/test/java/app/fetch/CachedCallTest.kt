/*
 * CachedCall returns the loaded value only while the cache is valid and no refresh is forced;
 * otherwise it throws with a message naming the cause. With no active network, a forced refresh on
 * a valid cache still yields the value.
 */
package app.fetch

import android.net.ConnectivityManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CachedCallTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun call(valid: Boolean, force: Boolean) = CachedCall({ "v" }, { valid }, app, force).call()

    @Test fun valueOrThrowOnForcedRefreshOrInvalidCache() {
        assertEquals("v", call(true, false))
        assertEquals("Force refresh!", assertThrows(Exception::class.java) { call(true, true) }.message)
        assertEquals("Cache not valid!", assertThrows(Exception::class.java) { call(false, false) }.message)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals("v", call(true, true))
    }
}
