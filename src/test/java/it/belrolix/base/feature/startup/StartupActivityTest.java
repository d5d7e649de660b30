/*
 * Checks that the package's launch intent opens StartupActivity and that, without anyone being
 * signed in, the activity waits before opening LoginActivity and finishing itself. Robolectric
 * builds the activity from that same launch intent and keeps the main looper paused until the test
 * moves its clock forward.
 */
package it.belrolix.base.feature.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import it.belrolix.base.feature.login.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    @Test
    public void withNobodySignedInTheSplashMovesOnToLogin() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(StartupActivity.class.getName(), launch.getComponent().getClassName());

        // The shadow package manager reports Bluetooth LE support before the activity is created.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ActivityController<StartupActivity> controller = Robolectric.buildActivity(StartupActivity.class, launch).setup();
        // Right after setup nothing has been started yet and the activity is still running, so the
        // move to login is posted with a delay.
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
        assertFalse(controller.get().isFinishing());

        // Runs the main looper's tasks that fall due within 1.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }
}
