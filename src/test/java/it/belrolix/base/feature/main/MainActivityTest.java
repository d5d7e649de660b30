/*
 * Drives MainActivity with a signed-in Firebase user, covering the drawers and bottom navigation,
 * back handling, logout, account deletion with and without a scooter, Bluetooth state changes and
 * the firmware check. Each test signs in through a Google credential and records every event
 * posted on the application's event bus. The helpers advance the main looper in steps: settle also
 * scrolls the drawer layout, and until polls a condition with real sleeps between idles. Dialogs
 * are found among those shown by their message text.
 */
package it.belrolix.base.feature.main;

import static org.junit.Assert.*;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.driving.DrivingModeFragment;
import app.legal.TermsFragment;
import app.registration.ScooterRegistrationFragment;
import app.security.VehicleSecurityFragment;
import app.security2.VehicleBleManager;
import app.vehicle.security.SecurityFragment;
import codeentry.CodeInputFragment;
import config.SdkConfig;
import events.AlarmEvent;
import events.DeleteFailedEvent;
import events.LockEvent;
import io.reactivex.Single;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import io.reactivex.schedulers.Schedulers;
import it.belrolix.base.AppServices;
import it.belrolix.base.ApplicationSingleton;
import it.belrolix.base.feature.login.LoginActivity;
import it.belrolix.base.feature.startup.StartupActivity;
import it.belrolix.base.network.services.vehicle.model.VehicleData;
import it.hextech.stellantis.app.R;
import it.hextech.stellantis.app.StandIns;
import scooter.Scooter;
import update.UpdateFragment;
import zendesk.messaging.MessagingActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final TestRule session = StandIns.session();
    private FirebaseUser user;
    private MainActivity activity;
    private ActivityController<MainActivity> controller;
    /**
     * Copy-on-write because events can be added from other threads while the test reads the list.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Subscribing before any activity is built means events from startup are recorded too;
        // tests that need a clean window clear the list.
        user = signIn();
        ((ApplicationSingleton) RuntimeEnvironment.getApplication()).getEventBus().observe().subscribe(events::add);
    }

    /** Through a Google credential, the one way to a display name. */
    private static FirebaseUser signIn() {
        // The name claim becomes the display name shown in the profile drawer, and the email claim
        // the email shown there.
        String claims = "{\"sub\":\"ann\",\"email\":\"ann@example.com\",\"name\":\"Ann Lee\"}";
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(
                "h." + Base64.getUrlEncoder().encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".s", null));
        // Waits for the account presenter's token refresh, run on a new thread, before the
        // signed-in user is returned.
        Single.fromCallable(AppServices.accountPresenter::refreshFirebaseToken).subscribeOn(Schedulers.newThread()).blockingGet();
        return signedIn();
    }

    private static FirebaseUser signedIn() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    /** Waits up to 20 s for done: the back end answers on other threads. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Each of up to 1000 rounds advances the looper clock 10 ms and sleeps 10 ms of real time,
        // so looper tasks and other threads both make progress; the final assert fails the test if
        // the condition never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private void start() {
        // Keeps the controller so a test can later pause, stop and destroy the same activity.
        activity = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
    }

    /** Nothing draws here, so the drawers slide only when asked to scroll. */
    private void settle() {
        DrawerLayout drawers = view(R.id.drawerLayout);
        // 60 steps of 16 ms give the drawers 960 ms of looper time to finish sliding.
        for (int i = 0; i < 60; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            drawers.computeScroll();
        }
    }

    private Fragment shown() {
        // Settling first lets a drawer animation or a fragment change finish before the container
        // is read.
        settle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        settle();
    }

    private AlertDialog dialog(int message) {
        // Searches every shown dialog, not only the latest, so an earlier dialog that is still
        // open is found; returns null if no showing dialog has the message.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView text = d.findViewById(android.R.id.message);
            if (d.isShowing() && activity.getString(message).equals(text.getText().toString())) return (AlertDialog) d;
        }
        return null;
    }

    @Test
    public void drawersShowTheUserAndEveryEntryOpensItsScreen() throws Exception {
        // Set before start; the back test leaves details shown and expects settings to open with
        // them first.
        SdkConfig.getInstance().setHelpSeen(true);
        SdkConfig.getInstance().setDetailsHidden(true);
        start();
        DrawerLayout drawers = view(R.id.drawerLayout);

        click(R.id.user_icon);
        assertTrue(drawers.isDrawerOpen(view(R.id.rightDrawerMenu)));
        assertEquals("Ann Lee", ((TextView) view(R.id.profile_name_text)).getText().toString());
        assertEquals("ann@example.com", ((TextView) view(R.id.profile_email_text)).getText().toString());

        // Parallel arrays: entry i must open screens[i]; privacy and terms both open
        // TermsFragment.
        int[] entries = {R.id.menu_setting, R.id.menu_storico, R.id.menu_privacy, R.id.menu_terms, R.id.menu_info,
                R.id.menu_scooter, R.id.menu_utenti, R.id.menu_dashboard};
        Class<?>[] screens = {SecurityFragment.class, CodeInputFragment.class, TermsFragment.class, TermsFragment.class,
                UpdateFragment.class, ScooterRegistrationFragment.class, VehicleSecurityFragment.class, DrivingModeFragment.class};
        for (int i = 0; i < entries.length; i++) {
            click(R.id.menu_icon);
            click(entries[i]);
            // The entry's resource name is the failure message, naming the menu item that opened
            // the wrong screen.
            assertEquals(activity.getResources().getResourceEntryName(entries[i]), screens[i], shown().getClass());
            assertFalse(drawers.isDrawerOpen(view(R.id.leftDrawerMenu)));
        }
        // The bottom navigation items open the same screens as the matching menu entries.
        view(R.id.bottom_nav_setting).performClick();
        assertTrue(shown() instanceof SecurityFragment);
        view(R.id.bottom_nav_storico).performClick();
        assertTrue(shown() instanceof CodeInputFragment);

        View bar = view(R.id.bottomBar);
        // The floating button moves the bottom bar down to hide it, and a second click puts it
        // back at 0.
        click(R.id.fab_nav_bar);
        assertTrue(bar.getTranslationY() > 0);
        click(R.id.fab_nav_bar);
        assertEquals(0f, bar.getTranslationY(), 0f);

        click(R.id.menu_assistenza);
        // The assistance entry starts the messaging activity instead of swapping fragments.
        assertEquals(MessagingActivity.class.getName(), StandIns.next(activity).getComponent().getClassName());
    }

    @Test
    public void backClosesADrawerOrAStackedScreenFirstAndStaysOnAnOpenOne() {
        SdkConfig.getInstance().setHelpSeen(true);
        start();
        Fragment first = shown();
        DrawerLayout drawers = view(R.id.drawerLayout);
        click(R.id.menu_icon);
        // With the left drawer open, back only closes it and the same fragment instance stays.
        activity.onBackPressed();
        assertSame(first, shown());
        assertFalse(drawers.isDrawerOpen(view(R.id.leftDrawerMenu)));

        click(R.id.menu_icon);
        click(R.id.menu_terms);
        assertTrue(shown() instanceof TermsFragment);
        // A screen opened from the menu is stacked, so back returns to the very first instance.
        activity.onBackPressed();
        assertSame(first, shown());

        click(R.id.menu_icon);
        click(R.id.menu_setting); // its details are shown at first
        // Back removes the details but stays on the settings screen, and the activity keeps
        // running.
        activity.onBackPressed();
        assertTrue(shown() instanceof SecurityFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void logoutSignsOutAndARestartStaysOnLogin() throws Exception {
        start();
        // Logout must sign out, clear the stored token, finish, and hand over to StartupActivity.
        click(R.id.menu_logout);
        assertNull(signedIn());
        assertNull(SdkConfig.getInstance().getToken());
        assertTrue(activity.isFinishing());
        assertEquals(StartupActivity.class.getName(), StandIns.next(activity).getComponent().getClassName());

        // After the main looper advances 1.5 s, a fresh startup with no user signed in must go to
        // LoginActivity.
        StartupActivity restart = Robolectric.buildActivity(StartupActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(LoginActivity.class.getName(), StandIns.next(restart).getComponent().getClassName());
    }

    /** Play services there (or its dialog resolved): the messaging token is asked for; here it fails quietly. */
    @Test
    public void resolvedPlayServicesAskForTheMessagingToken() {
        start();
        shadowOf(activity).callOnActivityResult(1972, Activity.RESULT_OK, null);
        // No assertion follows: the test passes if handling the result and settling throw nothing.
        settle();
    }

    private void confirmDeletion() {
        click(R.id.user_icon);
        assertTrue(view(R.id.delete_user_button).isEnabled());
        // The positive button of the confirmation dialog is what starts the deletion.
        click(R.id.delete_user_button);
        dialog(R.string.delete_my_user_confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deletionWithoutAVehicleRemovesTheAccountAtOnce() throws Exception {
        // Stores a profile with a country first, so the check after signing in again can show that
        // the account data was removed.
        AppServices.accountPresenter.sendUserProfile("ann@example.com", "2000-01-01", "IT").subscribeOn(Schedulers.io()).blockingFirst();
        start();
        // A BLE manager exists, but no vehicle is set, so the deletion goes straight to the
        // account.
        VehicleBleManager.Companion.getOrCreate(activity, activity);
        TestScheduler io = new TestScheduler();
        // Holding io work in this TestScheduler lets the test pick the moment the deletion request
        // runs; finally resets it so io is not left redirected.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        try {
            confirmDeletion();
            shadowOf(getMainLooper()).idle();
            activity.onRevisionsRead(); // the revisions are read before the request goes out: its firmware query leaves it alone
            io.triggerActions();
        } finally {
            RxJavaPlugins.reset();
        }
        until(activity::isFinishing);
        assertNull(signedIn());
        // Signing in again with the same claims reads the profile back, now without its country.
        signIn();
        assertNull(AppServices.accountPresenter.getUser().subscribeOn(Schedulers.io()).blockingFirst().getCountry());
    }

    @Test
    public void failedDeletionIsRetriedThenPendingAndOfferedAtTheNextStart() throws Exception {
        start();
        // With the server stopped every deletion attempt fails; the activity still finishes and
        // keeps the uid as a pending deletion.
        StandIns.stop();
        confirmDeletion();
        until(activity::isFinishing);
        assertEquals(user.getUid(), SdkConfig.getInstance().getPendingDeletion(user.getUid()));

        // Once the server is back and the user signed in again, the next start offers the pending
        // deletion, and accepting it clears the record.
        StandIns.start();
        signIn();
        start();
        dialog(R.string.error_force_del_user).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(activity::isFinishing);
        assertNull(SdkConfig.getInstance().getPendingDeletion(user.getUid()));
    }

    /** Ann's scooter, knowing her slot's password; its session starts as Bluetooth comes on. */
    private Scooter withScooter() throws Exception {
        Scooter scooter = StandIns.scooter("C0:FF:EE:00:00:01", "SCOOTER-0001");
        // Slot 1 gets the password that the vehicle data gives as pwd2, 1111.
        scooter.getPasswords()[1] = 1111;
        // Gson's fromJson on a string reads leniently, so unquoted names and values and single
        // quotes are accepted; the vehicle belongs to the signed-in uid, its BLE name matches the
        // scooter, and the user's email is in the second slot.
        AppServices.accountPresenter.setVehicleData(new Gson().fromJson("{vehicle:{serial:SC000000001,userId:'" + user.getUid()
                + "'},serial:{blename:SCOOTER-0001},security:{email2:'ann@example.com',pwd2:'1111'}}", VehicleData.class));
        AppServices.accountPresenter.setRunning(true);
        start();
        bluetooth(BluetoothAdapter.STATE_ON);
        until(() -> dialog(R.string.must_update) != null); // the firmware check
        return scooter;
    }

    private void bluetooth(int state) {
        // Sends the adapter's state-change broadcast the way the system does, carrying only the
        // new state.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        settle();
    }

    @Test
    public void bluetoothOffPostsAlarmAndOnChecksTheFirmwareAndPostsLock() throws Exception {
        withScooter();
        // Drops the events from connecting, so each check reads the last event posted for its own
        // broadcast.
        events.clear();
        bluetooth(BluetoothAdapter.STATE_OFF);
        assertTrue(events.get(events.size() - 1) instanceof AlarmEvent);
        bluetooth(BluetoothAdapter.STATE_ON);
        assertTrue(events.get(events.size() - 1) instanceof LockEvent);
    }

    @Test
    public void aFirmwareCheckStillWaitingWhenTheScreenClosesNeverRuns() {
        AppServices.accountPresenter.setVehicleData(new Gson().fromJson("{vehicle:{serial:SC000000001}}", VehicleData.class));
        AppServices.accountPresenter.setRunning(true);
        start();
        activity.onScanFailed(2); // checks again in 10 s
        // Destroying the activity before those 10 s pass must cancel the check, so no BLE manager
        // exists after the idle.
        controller.pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(VehicleBleManager.Companion.getInstance());
    }

    @Test
    public void closingDropsTheScootersLink() throws Exception {
        Scooter scooter = withScooter();
        // The scooter is linked once its session is up; finishing and pausing the activity must
        // drop the link.
        assertTrue(scooter.getLinked());
        activity.finish();
        controller.pause();
        settle();
        assertFalse(scooter.getLinked());
    }

    @Test
    public void deletionWithAScooterWaitsForItsReadyEvent() throws Exception {
        Scooter scooter = withScooter();
        scooter.getPasswords()[1] = 1234; // the scooter refuses: nothing is deleted
        confirmDeletion();
        // Waits for the failure event, then settles; the activity stays open and slot 1 still
        // holds the uid.
        until(() -> events.stream().anyMatch(e -> e instanceof DeleteFailedEvent));
        settle();
        assertFalse(activity.isFinishing());
        assertEquals(user.getUid(), scooter.getUsers()[1]);

        // With the password right again, the second attempt clears the slot, leaves no pending
        // deletion and signs the user out.
        scooter.getPasswords()[1] = 1111;
        confirmDeletion();
        until(activity::isFinishing);
        assertNull(scooter.getUsers()[1]);
        assertNull(SdkConfig.getInstance().getPendingDeletion(user.getUid()));
        assertNull(signedIn());
    }
}
