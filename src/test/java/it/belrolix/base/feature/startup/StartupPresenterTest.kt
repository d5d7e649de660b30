/*
 * Walks startup routing for a signed-in user. While privacy is pending, the next screen is
 * LoginActivity with a privacy extra. After privacy is accepted it carries a profile extra, and
 * after the profile is sent the user goes to MainActivity. Once the back end stops, the user is
 * sent to LoginActivity with an error extra. Each StandIns.startup() builds a fresh
 * StartupActivity and waits up to 5 s for the screen it starts.
 */
package it.belrolix.base.feature.startup

import it.belrolix.base.AppServices
import it.belrolix.base.feature.login.LoginActivity
import it.belrolix.base.feature.main.MainActivity
import it.hextech.stellantis.app.StandIns
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupPresenterTest {

    /**
     * Signs out and clears the app's singletons, then starts the back end before each test. It
     * stops and clears again afterwards, so no session leaks between tests.
     */
    @get:Rule val session = StandIns.session()

    @Test fun signedInUserGoesToTermsThenProfileThenMainAndAFailureToLoginWithTheError() {
        StandIns.signIn("route@startup.test")
        var next = StandIns.startup()
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("diplayPrivacy", false) && next.hasExtra("countries"))

        val account = AppServices.accountPresenter
        // blockingFirst waits for the back end's answer, so the next startup sees the accepted
        // policy.
        account.acceptPrivacyPolicy("2").blockingFirst()
        next = StandIns.startup()
        assertTrue(next.getBooleanExtra("diplayProfile", false) && next.hasExtra("countries"))

        account.sendUserProfile("route@startup.test", "1990-05-17", "fr").blockingFirst()
        assertEquals(MainActivity::class.java.name, StandIns.startup().component!!.className)
        assertEquals("25", account.country.maxSpeed)

        // With the back end down, the startup check fails and routing falls back to login.
        StandIns.stop()
        next = StandIns.startup()
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("diplayError", false))
    }
}
