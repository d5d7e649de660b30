/*
 * Walks one over-the-air update from startup to finish. The main screen offers an update for old
 * firmware, then OtaActivity writes the firmware content to a file and starts the DFU service.
 * After success, the main screen reads the new version and a manual check finds nothing newer.
 * Content that is not valid Base64 must end in OtaActivity's error state quickly and start no
 * service. Only the back end runs around the test, and await advances the main looper in steps
 * with real sleeps so work on other threads can finish.
 */
package it.belrolix.base.feature.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.security2.VehicleBleManager;
import backend.BackendServer;
import it.belrolix.base.feature.main.MainActivity;
import it.belrolix.base.feature.startup.StartupActivity;
import it.belrolix.base.network.services.vehicle.model.VehicleFirmware;
import it.hextech.stellantis.app.R;
import it.hextech.stellantis.app.ShadowArchiveInputStream;
import it.hextech.stellantis.app.StandIns;
import no.nordicsemi.android.dfu.DfuBaseService;
import scooter.Scooter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArchiveInputStream.class)
public class FirmwareUpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The back end only: the Graph stand-in's JVM-wide handler is another sandbox's once one has run. */
    @Before
    public void start() throws Exception {
        // forget runs both before the back end starts on its fixed port and after it stops.
        StandIns.forget();
        BackendServer.start(StandIns.BACKEND_PORT);
    }

    @After
    public void stop() {
        BackendServer.stop();
        StandIns.forget();
    }

    /** One flow: the app's singletons (BLE manager, scanner) outlive an activity. */
    @Test
    public void oldFirmwareIsOfferedAndUpdatedOverTheAir() throws Exception {
        // The account's scooter starts below version 3, which is what makes the update dialog
        // appear.
        Scooter scooter = StandIns.owner("ota@example.com", "SC000000001");
        Robolectric.buildActivity(StartupActivity.class).setup();
        // StartupActivity starts the next activity, and its intent is reused to build
        // MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, await(() -> shadowOf(app).getNextStartedActivity())).setup().get();
        // The lambda gives true or null, so await keeps polling until the latest showing dialog
        // has the must_update message.
        await(() -> dialog().equals(main.getString(R.string.must_update)) ? true : null);
        button(DialogInterface.BUTTON_POSITIVE).performClick();

        // Accepting starts OtaActivity for a result, with the firmware to install as a
        // serializable extra.
        Intent otaIntent = await(() -> shadowOf(main).getNextStartedActivityForResult()).intent;
        VehicleFirmware firmware = (VehicleFirmware) otaIntent.getSerializableExtra(OtaActivity.Companion.getFirmwareExtraKey());
        OtaActivity ota = Robolectric.buildActivity(OtaActivity.class, otaIntent).setup().get();
        Intent dfu = await(() -> shadowOf(app).getNextStartedService());
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        Uri zip = dfu.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI);
        // The file handed to the DFU service holds exactly the Base64-decoded firmware content.
        assertArrayEquals(Base64.getDecoder().decode(firmware.getContent()), Files.readAllBytes(Paths.get(zip.getPath())));

        // The start request is only recorded, so the service is created and started by hand.
        Robolectric.buildService(DfuService.class, dfu).create().startCommand(0, 1);
        List<String> seen = new ArrayList<>();
        // Records the status text on each poll until the activity finishes, so the 100 percent
        // progress text can be looked for among them.
        await(() -> seen.add(text(ota)) && ota.isFinishing() ? true : null);
        assertTrue(seen.toString(), seen.contains(ota.getString(R.string.ota_progress, 100)));
        assertEquals(Activity.RESULT_OK, shadowOf(ota).getResultCode());
        assertEquals(3, scooter.getFirmwareVersion());
        assertEquals("SCOOTER-0001", scooter.getName());
        // The OTA result is delivered to main by hand, which then shows the generic success
        // dialog.
        shadowOf(main).receiveResult(otaIntent, Activity.RESULT_OK, null);
        assertEquals(main.getString(R.string.generic_success), dialog());
        button(DialogInterface.BUTTON_POSITIVE).performClick();

        // main checks again 10 s later and reads the new version; the user's own check finds nothing newer
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Integer.valueOf(3).equals also copes with a null version while the manager reads it
        // again.
        await(() -> Integer.valueOf(3).equals(VehicleBleManager.Companion.getInstance().getVehicleState().getFirmwareVersion()) ? true : null);
        main.findViewById(R.id.menu_info).performClick();
        // The check button exists only once the info screen is shown, so it is awaited before the
        // click.
        await(() -> main.<View>findViewById(R.id.update_check_button)).performClick();
        await(() -> dialog().equals(main.getString(R.string.already_updated)) ? true : null);

        // content that is not Base64 ends in the error state before the 20 s timeout, with no DFU service
        long begin = SystemClock.uptimeMillis();
        Intent bad = new Intent(main, OtaActivity.class).putExtra(OtaActivity.Companion.getFirmwareExtraKey(),
                new Gson().fromJson("{\"content\":\"not*base64\"}", VehicleFirmware.class));
        OtaActivity failed = Robolectric.buildActivity(OtaActivity.class, bad).setup().get();
        await(() -> text(failed).equals(failed.getString(R.string.error_ota)) ? true : null);
        assertTrue(SystemClock.uptimeMillis() - begin < 20000);
        assertEquals(View.VISIBLE, failed.findViewById(R.id.close_button).getVisibility());
        // getNextStartedService removes what it returns, so null means nothing was started after
        // the DFU request taken earlier.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private static String text(Activity ota) {
        return ((TextView) ota.findViewById(R.id.desc)).getText().toString();
    }

    private static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives an empty string when no dialog is showing, so callers can use equals without a
        // null check.
        TextView message = dialog != null && dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
        return message == null ? "" : message.getText().toString();
    }

    private static View button(int which) {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
    }

    /** Runs the main looper in step with real time until value gives non-null (at most 30 s). */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // Each round idles before reading, so work already queued is seen on the first check; the
        // timeout error does not say which condition failed.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T v = value.get();
            if (v != null) return v;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
