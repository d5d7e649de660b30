/*
 * Runs the profile step of sign-up after the system restores LoginActivity. A signed-in user who
 * accepted the privacy policy gets SignUpFragment with his email prefilled. The test picks a birth
 * date within the age bound, is stopped by the empty country, then picks one. It expects
 * MainActivity next and the saved profile to carry both.
 */
package app.signup

import android.app.DatePickerDialog
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import it.belrolix.base.AppServices
import it.belrolix.base.feature.login.LoginActivity
import it.belrolix.base.feature.main.MainActivity
import it.hextech.stellantis.app.R
import it.hextech.stellantis.app.StandIns
import java.util.Calendar
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SignUpFragmentTest {

    @get:Rule val session = StandIns.session()

    @Test fun profileNeedsACountryThenSavesCountryAndBirthDateAndOpensMain() {
        StandIns.signIn("profile@signup.test")
        // Accepting the policy with "2" moves login past that step to the profile form.
        AppServices.accountPresenter.acceptPrivacyPolicy("2").blockingFirst()
        val activity = Robolectric.buildActivity(LoginActivity::class.java, StandIns.startup()).setup()
            .recreate().get() // the system restores the screen after killing the process
        shadowOf(Looper.getMainLooper()).idle()
        val profile = activity.supportFragmentManager.findFragmentById(R.id.container) as SignUpFragment
        val form = profile.binding
        assertEquals("profile@signup.test", form.thirdInput.text.toString())

        form.textBirthdate.performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val sixteen = Calendar.getInstance().apply { add(Calendar.YEAR, -16) }
        // The picker's latest date is about 16 years before now, within a minute's tolerance of
        // 60_000 ms.
        assertEquals(sixteen.timeInMillis.toDouble(), picker.datePicker.maxDate.toDouble(), 60_000.0)
        // Calendar months are zero-based, so MAY is saved as month 05.
        picker.updateDate(1990, Calendar.MAY, 17)
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        form.button.performClick()
        assertEquals(activity.getString(R.string.empty_error_string), form.textCountryLayout.error.toString())

        form.textCountry.requestFocus()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        assertEquals("France", form.textCountry.text.toString())
        form.button.performClick()
        assertEquals(MainActivity::class.java.name, StandIns.next(activity).component!!.className)
        val saved = AppServices.accountPresenter.user.blockingFirst()
        // The country is saved by its code, FR, next to the ISO birth date.
        assertEquals("1990-05-17 FR", saved.birth_date + " " + saved.country)
        // The presenter keeps the very Country object the form chose.
        assertSame(profile.country, AppServices.accountPresenter.country)
    }
}
