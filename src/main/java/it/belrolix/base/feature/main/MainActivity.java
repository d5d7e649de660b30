/*
 * Hosts the signed-in main screen, with two full-width side drawers, a collapsible bottom bar and
 * bottom navigation, and ties the Firebase session, the account presenter and the BLE vehicle
 * manager to that UI. onCreate subscribes to the app event bus for the activity's whole life.
 * onResume re-subscribes to vehicle updates and re-adds the auth listener that onPause drops, so
 * most refreshes happen on resume and on events delivered to accept. Scan and link failures
 * reported through ScanCallbacks schedule a connection check ten seconds later, and a finished
 * revision read starts a silent firmware query that can lead to the OTA screen. Account deletion
 * runs through a confirm dialog, an optional vehicle status request and a retried server call, and
 * ends in logout, which starts StartupActivity and finishes this activity.
 */
package it.belrolix.base.feature.main;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.facebook.login.LoginManager;
import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import app.observer.Observer;

import app.startup.BaseActivity;

import events.AlarmEvent;
import events.DeleteFailedEvent;
import events.DeleteReadyEvent;
import events.LockEvent;

import app.disposable.CompositeDisposable;
import app.disposable.Disposable;

import app.dialog.AppDialogs;
import app.dialog.UserDialogs;
import app.dialog.UpdateDialogs;

import functions.EventConsumer;

import it.hextech.stellantis.app.R;
import it.belrolix.base.AppServices;
import it.belrolix.base.feature.ota.OtaActivity;
import it.belrolix.base.feature.startup.StartupActivity;
import it.belrolix.base.network.services.account.model.FBUser;
import it.belrolix.base.network.services.vehicle.model.Vehicle;
import it.belrolix.base.network.services.vehicle.model.VehicleData;
import it.belrolix.base.network.services.vehicle.model.VehicleFirmware;

import java.util.List;

import app.security2.VehicleBleManager;
import app.security2.BluetoothScanner;
import app.security2.ScanCallbacks;

import codeentry.CodeInputFragment;

import config.SdkConfig;

import app.driving.DrivingModeFragment;
import fragments.BaseFragment;
import app.mainthread.MainScheduler;
import navigation.BottomNavListener;
import navigation.MainNavigator;
import app.vehicle.security.SecurityFragment;
import app.pairing.VehicleSerialFragment;
import app.background.IoScheduler;
import update.UpdateFragment;
import users.UserRepository;

import no.nordicsemi.android.ble.d_2;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import retrofit2.Response;

import utils.DelayUtils;
import zendesk.chat.Chat;
import zendesk.chat.ChatConfiguration;
import zendesk.chat.ChatEngine;
import zendesk.chat.ChatMenuAction;
import zendesk.chat.ProfileProvider;
import zendesk.chat.VisitorInfo;
import zendesk.messaging.MessagingActivity;

/**
 * Every event bus object arrives in accept, and this activity is also the ScanCallbacks receiver:
 * checkFirmwareUpdate passes it to VehicleBleManager.getOrCreate as the second argument.
 */
public class MainActivity extends BaseActivity implements EventConsumer<Object>, ScanCallbacks {

    private DrawerLayout drawerLayout;
    private View leftDrawer;
    private View rightDrawer;
    private BottomAppBar bottomBar;
    private FloatingActionButton fabNavBar;
    private BottomNavigationView bottomNavigation;

    /**
     * Tracks whether the bottom bar is slid up. toggleBottomBar reads it, and only hideBottomBar
     * and showBottomBar change it, so it stays correct only if every slide goes through those two
     * methods.
     */
    private boolean barExpanded = true;

    private View mainContainer;

    /**
     * Created in onCreate before setupViews, so it already exists when the bottom navigation
     * listener is attached and the first tab is selected.
     */
    private MainNavigator navigator;
    /**
     * Holds the subscriptions that only matter while the screen is in front: vehicle updates, the
     * firmware query and the deletion request. onPause clears it, and onResume subscribes to
     * vehicle updates again.
     */
    private CompositeDisposable disposables;
    /**
     * Handle of the latest firmware query, kept so that a new checkFirmwareList call can remove
     * and dispose just that one from disposables.
     */
    private Disposable firmwareQuery;
    /**
     * A single fixed Runnable instance, so the same object is passed to DelayUtils.runDelayed and
     * to DelayUtils.cancel in onDestroy.
     */
    private final Runnable firmwareCheck = this::checkFirmwareUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        navigator = new MainNavigator(this);
        disposables = new CompositeDisposable();

        // The layout must be set before setupViews, whose findViewById calls would otherwise
        // return null.
        setContentView(R.layout.activity_main);
        setupViews();

        // This subscription goes into subscriptions rather than disposables, so it survives pauses
        // and is disposed only in onDestroy. Events are observed on MainScheduler before accept
        // touches views.
        subscriptions.add(application.getEventBus().observe()
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(this)
        );

        // These steps run once per creation, before the first resume: the pending-deletion dialog,
        // the chat visitor profile and the Play Services check.
        promptPendingDialog();
        updateChatProfile();
        checkPlayServices();
        // Creates or reuses the shared scanner with this activity as context and both other
        // arguments null; checkFirmwareUpdate later asks this scanner whether a scan is running.
        BluetoothScanner.Companion.getOrCreate(
                this,
                null,
                null
        );

        // Bluetooth on/off changes reach bluetoothReceiver for the activity's lifetime; the
        // matching unregisterReceiver call is in onDestroy.
        IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, stateFilter);

        // A manager left from an earlier session is reset here. When none exists yet,
        // checkFirmwareUpdate creates one later.
        VehicleBleManager bleManager = VehicleBleManager.Companion.getInstance();
        if(bleManager != null){
            bleManager.resetState();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the event bus subscription made in onCreate.
        subscriptions.dispose();
        // Drops any connection check still waiting, so it cannot run after the activity is
        // destroyed.
        DelayUtils.cancel(firmwareCheck);
        unregisterReceiver(bluetoothReceiver); 
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disposes vehicle updates, any firmware query in flight and any running deletion request.
        // Only vehicle updates are subscribed again, in onResume.
        disposables.clear();

        // The BLE manager and accountPresenter are shut down only when the activity is really going
        // away, not on every pause such as another screen on top.
        if(isFinishing()){
            d_2 bleManager = VehicleBleManager.Companion.getInstance();
            if(bleManager != null){
                bleManager.p().j();
            }
            AppServices.accountPresenter.setRunning(false);
        }

        // Removes the listener added by the last loadProfileAndSubscriptions. onResume adds a
        // fresh one, so pause and resume keep at most one registered.
        if(authListener != null){
            FirebaseAuth.getInstance().removeAuthStateListener(authListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume rebuilds the drawer state from the account presenter, because vehicle data
        // may have changed while the activity was paused.
        updateDeleteButton();
        loadProfileAndSubscriptions();
        updateVehicleInfo();
        refreshVehicleMenu();
    }

    @Override
    public void onBackPressed() {
        // Each lookup uses the fragment's class name as its tag; a null result means no fragment
        // was added under that tag.
        DrivingModeFragment driving = (DrivingModeFragment) getSupportFragmentManager()
                .findFragmentByTag(DrivingModeFragment.class.getName());

        BaseFragment codeInput = (CodeInputFragment) getSupportFragmentManager()
                .findFragmentByTag(CodeInputFragment.class.getName());

        BaseFragment update = (UpdateFragment) getSupportFragmentManager()
                .findFragmentByTag(UpdateFragment.class.getName());

        BaseFragment security = (SecurityFragment) getSupportFragmentManager()
                .findFragmentByTag(SecurityFragment.class.getName());

        VehicleSerialFragment manual = (VehicleSerialFragment) getSupportFragmentManager()
                .findFragmentByTag(VehicleSerialFragment.class.getName());

        // Back presses are consumed in a fixed order: an open drawer first, then the driving
        // overlay, then the open-fragment check below.
        if (drawerLayout.isDrawerOpen(leftDrawer)) {
            drawerLayout.closeDrawer(leftDrawer);
            return;
        }
        if (drawerLayout.isDrawerOpen(rightDrawer)) {
            drawerLayout.closeDrawer(rightDrawer);
            return;
        }

        if (driving != null) {
            if (driving.getOverlayShown()) {
                driving.hideOverlay();
                return;
            }
        }

        // Back reaches the system only when none of the four fragments reports isOpen and no
        // VehicleSerialFragment exists at all. Otherwise this method does nothing with the press.
        if ((driving == null || !driving.isOpen()) &&
            (codeInput == null || !codeInput.isOpen()) &&
            (update == null || !update.isOpen()) &&
            (security == null || !security.isOpen()) &&
            (manual == null)) {
            super.onBackPressed();
        }
    }

    /**
     * Queries the vehicle repository for firmware that matches the connected hardware and firmware
     * versions. showToast decides whether the no-update and error outcomes are shown to the user.
     * Without a BLE manager there is no version to send, so it returns at once.
     */
    public void checkFirmwareList(boolean showToast) {
        VehicleBleManager bleManager = VehicleBleManager.Companion.getInstance();
        if (bleManager == null) return;

        // Only an earlier firmware query is cancelled; vehicle-update and account-deletion
        // subscriptions in the shared tracker go on.
        if (firmwareQuery != null) {
            disposables.removeAndDispose(firmwareQuery);
        }

        // Both versions come from the manager's current vehicle state, so the query reflects
        // whatever the manager read last.
        AppServices.vehicleRepository.getFirmwares(
            bleManager.getVehicleState().getHardwareVersion(),
            bleManager.getVehicleState().getFirmwareVersion()
        )
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(new Observer<List<VehicleFirmware>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable handle) {
                        // The handle is stored and tracked in one step, so the next call or
                        // onPause can dispose it.
                        disposables.add(firmwareQuery = handle);
                    }

                    @Override
                    public void onNext(@NonNull List<VehicleFirmware> firmwares) {
                        // Only the first list entry is offered. For example, a list of two
                        // firmwares shows one must-update dialog for index 0, and confirming it
                        // launches OTA with that entry. An empty list shows the already-updated
                        // dialog only when showToast is true.
                        boolean announced = false;
                        if (firmwares.size() > 0) {
                            VehicleFirmware firmware = firmwares.get(0);
                            UpdateDialogs.showMustUpdate(MainActivity.this, (dialog, which) -> launchOta(firmware));
                            announced = true;
                        }
                        if (!announced && showToast) {
                            UpdateDialogs.showAlreadyUpdated(MainActivity.this);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable throwable) {
                        // Silent checks, such as the one from onRevisionsRead, swallow the error.
                        if (showToast) {
                            showGenericError();
                        }
                    }

                    @Override
                    public void onComplete() {}
                });
    }

    @Override
    public void onGpsDisabled() {
        // Location settings are prompted, and another connection attempt is still scheduled.
        promptLocationSettings();
        scheduleFirmwareCheck();
    }

    @Override
    public void onBluetoothDisabled() {
        // Like the other failure callbacks below, this only schedules another connection attempt
        // ten seconds later.
        scheduleFirmwareCheck();
    }

    @Override
    public void onAuthAccepted() {
        // An accepted login posts LockEvent, which resets the deletion retry count.
        application.getEventBus().post(new LockEvent());
    }

    @Override
    public void onRevisionsRead() {
        // With the revisions read, firmware is checked silently.
        checkFirmwareList(false);
    }

    @Override
    public void onDeviceFound(@NonNull ScanResult result) {}

    @Override
    public void onScanFailed(int errorCode) {
        scheduleFirmwareCheck();
    }

    @Override
    public void onPermissionDenied() {
        scheduleFirmwareCheck();
    }

    @Override
    public void onConnectionLost() {
        scheduleFirmwareCheck();
    }

    @Override
    public void onLinkFailed() {
        scheduleFirmwareCheck();
    }

    @Override
    public void onNoDeviceFound() {
        scheduleFirmwareCheck();
    }

    @Override
    public void accept(Object event) throws Exception {
        if (event instanceof DeleteFailedEvent) {
            // A failed vehicle step ends the deletion attempt with an error, without calling the
            // server.
            retryCount = 0;
            hideContent();
            showGenericError();
        } else if (event instanceof DeleteReadyEvent) {
            retryCount = 0;
            // The vehicle side is ready, so the server deletion starts now with a fresh retry
            // count.
            requestAccountDeletion();
        } else if (event instanceof AlarmEvent) {
            // Bluetooth turning off posts AlarmEvent, so the delete button is re-evaluated against
            // the now inactive session.
            updateDeleteButton();
        } else if (event instanceof LockEvent) {
            retryCount = 0;
            updateDeleteButton();
        }
    }

    public View getMainContainer() { return mainContainer; }

    private void setupViews() {
        drawerLayout = findViewById(R.id.drawerLayout);
        // contentLayout is inherited from outside this class and receives the view with id
        // progress.
        contentLayout = findViewById(R.id.progress);

        leftDrawer = findViewById(R.id.leftDrawerMenu);
        rightDrawer = findViewById(R.id.rightDrawerMenu);
        mainContainer = findViewById(R.id.main_container);
        bottomBar = findViewById(R.id.bottomBar);

        fabNavBar = findViewById(R.id.fab_nav_bar);
        fabNavBar.setOnClickListener(this::onFabClicked);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Both side drawers take the full screen width
        DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) leftDrawer.getLayoutParams();
        lp.width = metrics.widthPixels;
        leftDrawer.setLayoutParams(lp);

        lp = (DrawerLayout.LayoutParams) rightDrawer.getLayoutParams();
        lp.width = metrics.widthPixels;
        rightDrawer.setLayoutParams(lp);

        // Three views (menu_blu_icon, menu_icon, menu_container) toggle the left drawer and four
        // toggle the right one. Because each handler toggles, tapping the same view again closes
        // the drawer.
        findViewById(R.id.menu_blu_icon).setOnClickListener(this::onBluetoothMenuClicked);
        findViewById(R.id.menu_icon).setOnClickListener(this::onMenuIconClicked);
        findViewById(R.id.user_icon).setOnClickListener(this::onUserIconClicked);
        findViewById(R.id.user_blu_icon).setOnClickListener(this::onUserBlueIconClicked);
        findViewById(R.id.menu_container).setOnClickListener(this::onMenuContainerClicked);
        findViewById(R.id.profile_container).setOnClickListener(this::onProfileContainerClicked);
        findViewById(R.id.profile_box).setOnClickListener(this::onProfileBoxClicked);

        setupBottomNavigation();
        bindMenuClicks();
    }

    private void setupBottomNavigation() {
        bottomNavigation = findViewById(R.id.bottom_navigation);

        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavListener(this));

        // Selecting the dashboard tab at start notifies the listener set just above, so that
        // listener must be attached first.
        bottomNavigation.setSelectedItemId(R.id.bottom_nav_dash);
    }

    private void bindMenuClicks() {
        findViewById(R.id.menu_profilo).setOnClickListener(this::onProfileClicked);
        findViewById(R.id.menu_logout).setOnClickListener(this::onLogoutClicked);

        // Dashboard, settings and history also move the bottom navigation selection so both menus
        // agree. The other items only change the screen.
        findViewById(R.id.menu_dashboard).setOnClickListener(this::openDashboard);
        findViewById(R.id.menu_setting).setOnClickListener(this::openSettings);
        findViewById(R.id.menu_storico).setOnClickListener(this::openHistory);
        findViewById(R.id.menu_privacy).setOnClickListener(this::openPrivacy);
        findViewById(R.id.menu_terms).setOnClickListener(this::openTerms);
        findViewById(R.id.menu_info).setOnClickListener(this::openInfo);
        findViewById(R.id.menu_scooter).setOnClickListener(this::openScooter);
        findViewById(R.id.menu_assistenza).setOnClickListener(this::openSupportChat);
        findViewById(R.id.menu_utenti).setOnClickListener(this::openUsers);

        // Deleting the account always goes through a confirmation dialog first.
        findViewById(R.id.delete_user_button).setOnClickListener(this::onDeleteAccountClicked);
    }

    private void onProfileClicked(View v) {
        // Trace: the item sits in the left drawer, so the first toggle closes it and the second
        // opens the right drawer. If the left drawer were closed, the first toggle would open it
        // and toggleRightDrawer would close it again before opening the right, so the right drawer
        // ends up open either way.
        toggleLeftDrawer();
        toggleRightDrawer();
    }

    private void onLogoutClicked(View v) {
        logout();
    }

    private void openDashboard(View v) {
        // Each left-drawer action shows its screen and then calls toggleLeftDrawer, which closes
        // the drawer the item was tapped in.
        navigator.showDashboard();
        bottomNavigation.setSelectedItemId(R.id.bottom_nav_dash);
        toggleLeftDrawer();
    }

    private void openSettings(View v) {
        navigator.showSettings();
        bottomNavigation.setSelectedItemId(R.id.bottom_nav_setting);
        toggleLeftDrawer();
    }

    private void openHistory(View v) {
        navigator.showHistory();
        bottomNavigation.setSelectedItemId(R.id.bottom_nav_storico);
        toggleLeftDrawer();
    }

    private void openPrivacy(View v) {
        // Privacy passes (true, false) and openTerms passes (false, true) to the same showLegal
        // call.
        navigator.showLegal(true, false);
        toggleLeftDrawer();
    }

    private void openTerms(View v) {
        navigator.showLegal(false, true);
        toggleLeftDrawer();
    }

    private void openInfo(View v) {
        navigator.showInfo();
        toggleLeftDrawer();
    }

    private void openScooter(View v) {
        navigator.showScooter();
        toggleLeftDrawer();
    }

    private void openSupportChat(View v) {
        // Opens the support chat with a pre-chat form, transcripts and the end-chat and transcript
        // menu actions. Visitor info was set on the same Chat providers by updateChatProfile
        // during onCreate. Unlike the other items, this one leaves the drawer open.
        ChatConfiguration config = ChatConfiguration.builder()
                .withPreChatFormEnabled(true)
                .withTranscriptEnabled(true)
                .withChatMenuActions(ChatMenuAction.END_CHAT, ChatMenuAction.CHAT_TRANSCRIPT)
                .build();

        MessagingActivity.builder()
                .withEngines(ChatEngine.engine())
                .withBotLabelStringRes(R.string.chat_bot)
                .show(this, config);
    }

    private void openUsers(View v) {
        navigator.showUsers();
        toggleLeftDrawer();
    }

    private void onDeleteAccountClicked(View v) {
        UserDialogs.confirmDeleteUser(this, this::onDeleteAccountConfirmed);
    }

    /**
     * Confirmation starts handleDeleteRequest; the dialog and button arguments are not used.
     */
    private void onDeleteAccountConfirmed(DialogInterface dialog, int which) {
        handleDeleteRequest();
    }

    private void onFabClicked(View v) {
        // The floating button only collapses or expands the bottom bar.
        toggleBottomBar();
    }

    private void onBluetoothMenuClicked(View v) {
        toggleLeftDrawer();
    }

    private void onMenuIconClicked(View v) {
        toggleLeftDrawer();
    }

    private void onUserIconClicked(View v) {
        toggleRightDrawer();
    }

    private void onUserBlueIconClicked(View v) {
        toggleRightDrawer();
    }

    private void onMenuContainerClicked(View v) {
        toggleLeftDrawer();
    }

    private void onProfileContainerClicked(View v) {
        toggleRightDrawer();
    }

    private void onProfileBoxClicked(View v) {
        toggleRightDrawer();
    }

    /**
     * Runs on every resume. Without a Firebase user it logs out at once. Otherwise it fills the
     * profile header, adds a new auth listener and subscribes to vehicle updates again, with the
     * handle going into disposables.
     */
    public void loadProfileAndSubscriptions() {
        FirebaseUser current = FirebaseAuth.getInstance().getCurrentUser();
        if (current == null) {
            logout();
            return;
        }

        showProfile(current);

        // Stored in a field so that onPause can remove this exact listener.
        authListener = this::onAuthStateChanged;
        FirebaseAuth.getInstance().addAuthStateListener(authListener);

        // When first is true, open fragments are closed and the scooter screen is shown. second is
        // only checked when first is false, and it starts a connection check. For example, (true,
        // true) shows the scooter screen and runs no check.
        AppServices.accountPresenter
                .getVehicleUpdates()
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(new Observer<Pair<Boolean, Boolean>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable handle) {
                        MainActivity.this.disposables.add(handle);
                    }

                    @Override
                    public void onNext(@NonNull Pair<Boolean, Boolean> changed) {
                        // The drawer's vehicle rows are refreshed on every emission, whatever the
                        // flags say.
                        updateVehicleInfo();

                        if (changed.first) {
                            dismissOpenFragments();
                            navigator.showScooter();
                        } else if (changed.second) {
                            checkFirmwareUpdate();
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable throwable) {
                        showGenericError();
                    }

                    @Override
                    public void onComplete() {}
                });
    }

    /**
     * Firebase also calls the listener right after it is added, so a user who is already gone at
     * that moment also leads to logout here.
     */
    private void onAuthStateChanged(FirebaseAuth auth) {
        // logout's own sign-out reaches here after it has finished this activity
        if (auth.getCurrentUser() == null && !isFinishing()) {
            logout();
        }
    }

    /**
     * Fills the right drawer header. A name or email row is hidden when it has no value.
     */
    private void showProfile(FirebaseUser user) {
        TextView name = findViewById(R.id.profile_name_text);
        if (user.getDisplayName() != null) {
            name.setText(user.getDisplayName());
            name.setVisibility(View.VISIBLE);
        } else {
            name.setVisibility(View.GONE);
        }

        TextView email = findViewById(R.id.profile_email_text);
        FBUser cached = UserRepository.getInstance().getUser();
        // A cached account email takes precedence over Firebase's. For example, a cached email
        // with a null Firebase email still shows the cached one. The row is hidden only when both
        // are null.
        String emailValue = cached != null && cached.getEmail() != null ? cached.getEmail() : user.getEmail();

        if (emailValue != null) {
            email.setText(emailValue);
            email.setVisibility(View.VISIBLE);
        } else {
            email.setVisibility(View.GONE);
        }
    }

    /**
     * Only one drawer is open at a time: opening the left one closes the right first. The vehicle
     * menu is refreshed before the drawer becomes visible.
     */
    private void toggleLeftDrawer() {
        if (drawerLayout.isDrawerOpen(leftDrawer)) {
            drawerLayout.closeDrawer(leftDrawer);
        } else {
            if (drawerLayout.isDrawerOpen(rightDrawer)) {
                drawerLayout.closeDrawer(rightDrawer);
            }
            refreshVehicleMenu();
            drawerLayout.openDrawer(leftDrawer);
        }
    }

    /**
     * Calls showScooterMenu only when a vehicle is known; otherwise the menu entries keep their
     * current visibility.
     */
    private void refreshVehicleMenu() {
        if (AppServices.accountPresenter
                .getVehicleData() != null &&
                AppServices.accountPresenter
                        .getVehicleData()
                        .getVehicle() != null) {
            showScooterMenu();
        }
    }

    /**
     * Hides the scooter entry on every call, and shows the users entry when the vehicle's security
     * data holds a pwd1 value. This method never hides the users entry.
     */
    public void showScooterMenu() {
        findViewById(R.id.menu_scooter).setVisibility(View.GONE);
        if (AppServices.accountPresenter
                .getVehicleData() != null &&
                AppServices.accountPresenter
                        .getVehicleData()
                        .getVehicle() != null &&
                AppServices.accountPresenter
                        .getVehicleData()
                        .getSecurity() != null &&
                AppServices.accountPresenter
                        .getVehicleData()
                        .getSecurity()
                        .getPwd1() != null) {
            findViewById(R.id.menu_utenti).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors toggleLeftDrawer. The delete button and vehicle rows are refreshed before the right
     * drawer opens, so they reflect the current session.
     */
    private void toggleRightDrawer() {
        if (drawerLayout.isDrawerOpen(rightDrawer)) {
            drawerLayout.closeDrawer(rightDrawer);
        } else {
            if (drawerLayout.isDrawerOpen(leftDrawer)) {
                drawerLayout.closeDrawer(leftDrawer);
            }
            updateDeleteButton();
            updateVehicleInfo();
            drawerLayout.openDrawer(rightDrawer);
        }
    }

    private void updateVehicleInfo() {
        // Both rows start hidden on each call and reappear only when their data exists, so a row
        // from earlier data disappears once that data is gone.
        findViewById(R.id.monopattino_row).setVisibility(View.GONE);

        VehicleData info = AppServices.accountPresenter.getVehicleData();
        if (info != null && AppServices.accountPresenter.getVehicleData().getVehicle() != null) {
            TextView serial = findViewById(R.id.mono_serial_text);
            serial.setText(AppServices.accountPresenter.getVehicleData().getVehicle().getSerial());
            findViewById(R.id.monopattino_row).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.manual_code_row).setVisibility(View.GONE);

        if (AppServices.accountPresenter.getVehicleData() != null &&
                AppServices.accountPresenter.getVehicleData().getSecurity() != null &&
                AppServices.accountPresenter.getVehicleData().getSecurity().getSeq() != null) {

            findViewById(R.id.manual_code_row).setVisibility(View.VISIBLE);

            // Each digit of the manual code is shown as an arrow: "0" down, anything else up
            String[] parts = AppServices.accountPresenter.getVehicleData().getSecurity().getSeq().split("");
            for (int i = 0; i < parts.length; i++) {
                switch (i) {
                    case 0:
                        ImageView image1 = findViewById(R.id.code_box_image_1);
                        if (parts[i].equals("0")) {
                            image1.setImageResource(R.drawable.ic_freccia_giu_larga);
                        } else {
                            image1.setImageResource(R.drawable.ic_freccia_su_larga);
                        }

                        break;

                    case 1:
                        ImageView image2 = findViewById(R.id.code_box_image_2);
                        if (parts[i].equals("0")) {
                            image2.setImageResource(R.drawable.ic_freccia_giu_larga);
                        } else {
                            image2.setImageResource(R.drawable.ic_freccia_su_larga);
                        }

                        break;

                    case 2:
                        ImageView image3 = findViewById(R.id.code_box_image_3);
                        if (parts[i].equals("0")) {
                            image3.setImageResource(R.drawable.ic_freccia_giu_larga);
                        } else {
                            image3.setImageResource(R.drawable.ic_freccia_su_larga);
                        }

                        break;

                    case 3:
                        ImageView image4 = findViewById(R.id.code_box_image_4);
                        if (parts[i].equals("0")) {
                            image4.setImageResource(R.drawable.ic_freccia_giu_larga);
                        } else {
                            image4.setImageResource(R.drawable.ic_freccia_su_larga);
                        }

                        break;

                    case 4:
                        ImageView image5 = findViewById(R.id.code_box_image_5);
                        if (parts[i].equals("0")) {
                            image5.setImageResource(R.drawable.ic_freccia_giu_larga);
                        } else {
                            image5.setImageResource(R.drawable.ic_freccia_su_larga);
                        }

                        break;

                    case 5:
                        ImageView image6 = findViewById(R.id.code_box_image_6);
                        if (parts[i].equals("0")) {
                            image6.setImageResource(R.drawable.ic_freccia_giu_larga);
                        } else {
                            image6.setImageResource(R.drawable.ic_freccia_su_larga);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Copies the signed-in user's name, email and phone into the chat visitor info, plus a note
     * with the vehicle serial when a vehicle is known. With no Firebase user, nothing is set.
     */
    private void updateChatProfile() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        FBUser remote = UserRepository.getInstance().getUser();
        Vehicle vehicle = AppServices.accountPresenter
                .getVehicleData() != null ? AppServices.accountPresenter
                .getVehicleData()
                .getVehicle() : null;

        if (user == null) {
            return;
        }
        try {
            ProfileProvider profileProvider = Chat.INSTANCE.providers().profileProvider();
            Chat.INSTANCE.providers().chatProvider();

            // Unlike showProfile, the cached account's email is used whenever a cached account
            // exists, even if that email is null.
            String email = remote != null ? remote.getEmail() : user.getEmail();

            VisitorInfo visitor = VisitorInfo.builder()
                    .withName(user.getDisplayName())
                    .withEmail(email)
                    .withPhoneNumber(user.getPhoneNumber())
                    .build();

            profileProvider.setVisitorInfo(visitor, null);
            if(vehicle != null){
                String note = getString(R.string.monopattino_desc) + " " + vehicle.getSerial();
                profileProvider.setVisitorNote(note);
            }
        } catch (Exception e) {
            // Any failure from the chat providers is printed and ignored, so onCreate continues.
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless the presenter is ready and a vehicle is known. It then makes sure a BLE
     * manager exists, creating one with this activity as its callbacks argument, and calls
     * scanAndConnect only while the manager is not initialised.
     */
    private void checkFirmwareUpdate() {
        if (!AppServices.accountPresenter.isReady() ||
                AppServices.accountPresenter.getVehicleData() == null ||
                AppServices.accountPresenter.getVehicleData().getVehicle() == null) {
            return;
        }

        VehicleBleManager bleManager = VehicleBleManager.Companion.getInstance();
        if (bleManager == null) {
            bleManager = VehicleBleManager.Companion.getOrCreate(this, this);
        }

        // A scan in progress is left alone. Otherwise, while the manager has not finished
        // initialising, it scans for the scooter and connects.
        if (!bleManager.isInitialized()) {
            if (BluetoothScanner.Companion.getInstance() == null || !BluetoothScanner.Companion.getInstance().isScanning()) {
                bleManager.scanAndConnect();
            }
        }
    }

    /**
     * Called from onFirmwareResult and from the ScanCallbacks failure methods. If a scheduled
     * attempt fails again and one of those callbacks runs, the next attempt is scheduled, so
     * attempts repeat every ten seconds while failures continue.
     */
    private void scheduleFirmwareCheck() {
        // Runs the check 10 seconds later on the main thread (10_000 ms). Each call posts another
        // independent check; onDestroy drops those still waiting.
        DelayUtils.runDelayed(10_000L, firmwareCheck);
    }

    /**
     * Called once from onCreate. Without a signed-in user there is no uid to look up.
     */
    private void promptPendingDialog() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }

        // An account deletion that failed earlier is offered again
        if (SdkConfig.getInstance().getPendingDeletion(user.getUid()) != null) {
            UserDialogs.showForceDeleteError(MainActivity.this, this::onPendingDialogConfirmed);
        }
    }

    private void onPendingDialogConfirmed(DialogInterface dialog, int which) {
        // Confirming goes straight to the server request and skips the vehicle status step in
        // handleDeleteRequest.
        requestAccountDeletion();
    }

    /**
     * OTA results return here through firmwareLauncher. Only RESULT_OK shows the success dialog,
     * but every result, including a cancel, schedules a connection check ten seconds later.
     */
    private void onFirmwareResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            AppDialogs.showSuccess(MainActivity.this, MainActivity::noOp);
        }
        scheduleFirmwareCheck();
    }

    private void toggleBottomBar() {
        if (barExpanded) {
            hideBottomBar();
        } else {
            showBottomBar();
        }
    }

    private void hideBottomBar() {
        // Precondition: bottomBar's layout behavior must be a HideBottomViewOnScrollBehavior, or
        // this cast throws. The floating button icon is swapped to match the collapsed state, and
        // showBottomBar swaps it back.
        HideBottomViewOnScrollBehavior<BottomAppBar> behavior =
                (HideBottomViewOnScrollBehavior<BottomAppBar>) bottomBar.getBehavior();
        barExpanded = false;
        behavior.slideDown(bottomBar);
        fabNavBar.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_freccia_su));
    }

    private void showBottomBar() {
        HideBottomViewOnScrollBehavior<BottomAppBar> behavior =
                (HideBottomViewOnScrollBehavior<BottomAppBar>) bottomBar.getBehavior();
        barExpanded = true;
        behavior.slideUp(bottomBar);
        fabNavBar.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_freccia_giu));
    }

    private void launchOta(VehicleFirmware firmware) {
        // The chosen firmware is passed to OtaActivity under the key OtaActivity provides, and
        // firmwareLauncher routes the result to onFirmwareResult.
        Intent intent = new Intent(this, OtaActivity.class);
        intent.putExtra(OtaActivity.Companion.getFirmwareExtraKey(), firmware);
        firmwareLauncher.launch(intent);
    }

    /**
     * Closes only the first open fragment, in this order: driving mode, code input, update,
     * security. It also clears that fragment's shown flag in SdkConfig, and any others stay open.
     * VehicleSerialFragment is not handled here.
     */
    private void dismissOpenFragments() {
        DrivingModeFragment driving = (DrivingModeFragment) getSupportFragmentManager()
                .findFragmentByTag(DrivingModeFragment.class.getName());

        CodeInputFragment codeInput = (CodeInputFragment) getSupportFragmentManager()
                .findFragmentByTag(CodeInputFragment.class.getName());

        UpdateFragment update = (UpdateFragment) getSupportFragmentManager()
                .findFragmentByTag(UpdateFragment.class.getName());

        SecurityFragment security = (SecurityFragment) getSupportFragmentManager()
                .findFragmentByTag(SecurityFragment.class.getName());

        if (driving != null && driving.isOpen()) {
            driving.close();
            SdkConfig.getInstance().setDrivingModeShown(false);
        } else if (codeInput != null && codeInput.isOpen()) {
            codeInput.close();
            SdkConfig.getInstance().setCodeInputShown(false);
        } else if (update != null && update.isOpen()) {
            update.close();
            SdkConfig.getInstance().setUpdateShown(false);
        } else if (security != null && security.isOpen()) {
            security.close();
            SdkConfig.getInstance().setSecurityShown(false);
        }
    }

    // Retries the deletion up to five times, then stores it as pending and logs out
    private void onSyncFailed() {
        // Trace: the first failure sets retryCount to 1 and retries, and the sixth sets it to 6.
        // So after one initial call and five retries, the deletion is saved as pending, which
        // promptPendingDialog offers on the next onCreate, and the user is logged out.
        retryCount++;

        if (retryCount <= 5) {
            requestAccountDeletion();
        } else {
            hideContent();
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                SdkConfig.getInstance().savePendingDeletion(user.getUid());
            }
            logout();
        }
    }

    /**
     * Shows the content first. With no vehicle data or no update stream, the server deletion runs
     * at once. Otherwise the BLE manager is asked for its initial status, and accept continues the
     * deletion on DeleteReadyEvent or stops it on DeleteFailedEvent.
     */
    private void handleDeleteRequest() {
        showContent();

        if (AppServices.accountPresenter
                .getVehicleData() == null ||
                AppServices.accountPresenter
                        .getVehicleUpdates() == null) {
            requestAccountDeletion();
            return;
        }

        VehicleBleManager manager = VehicleBleManager.Companion.getInstance();
        if (manager != null) {
            manager.requestInitialStatus();
        } else {
            // Without a manager the status cannot be requested, so the attempt ends with an error.
            hideContent();
            showGenericError();
        }
    }

    /**
     * The call's handle joins disposables, so pausing the activity disposes a request still in
     * flight.
     */
    private void requestAccountDeletion() {
        AppServices.accountPresenter
                .deleteAccount()
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(new Observer<Response<Void>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable handle) {
                        disposables.add(handle);
                    }

                    @Override
                    public void onNext(@NonNull Response<Void> response) {
                        // Retrofit's isSuccessful covers only 2xx codes, so any other response is
                        // treated like a thrown error and goes to onSyncFailed. On success, every
                        // job this app scheduled with JobScheduler is cancelled, the pending
                        // marker is removed and the user is logged out.
                        if (response.isSuccessful()) {
                            hideContent();
                            JobScheduler scheduler =
                                    (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);

                            if (scheduler != null) {
                                scheduler.cancelAll();
                            }

                            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                            if (user != null) {
                                SdkConfig.getInstance().removePendingDeletion(user.getUid());
                            }
                            logout();
                        } else {
                            onSyncFailed();
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable throwable) {
                        onSyncFailed();
                    }

                    @Override
                    public void onComplete() {}
                });
    }

    /**
     * The vehicle link is dropped and both sign-outs run before the presenter session is cleared,
     * StartupActivity starts and this activity finishes. Sign-out exceptions are printed and
     * skipped, so the remaining steps still run.
     */
    public void logout() {
        VehicleBleManager bleManager = VehicleBleManager.Companion.getInstance();
        if (bleManager != null) {
            bleManager.disconnectDevice();
        }

        try {
            LoginManager.getInstance().logOut();
            FirebaseAuth.getInstance().signOut();
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppServices.accountPresenter.clearSession();

        Intent intent = new Intent(this, StartupActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    /**
     * Disabled until the presenter is ready. With vehicle data and an update stream, deletion
     * requires an active BLE session. Otherwise the button is always enabled.
     */
    private void updateDeleteButton() {
        if (!AppServices.accountPresenter.isReady()) {
            findViewById(R.id.delete_user_button).setEnabled(false);
            return;
        }

        if (AppServices.accountPresenter.getVehicleData() != null && AppServices.accountPresenter.getVehicleUpdates() != null) {
            findViewById(R.id.delete_user_button).setEnabled(isScooterReady(true));
        } else {
            findViewById(R.id.delete_user_button).setEnabled(true);
        }
    }

    /**
     * Registered in a field initializer, during construction, because registerForActivityResult
     * must be called before the activity is started.
     */
    ActivityResultLauncher<Intent> firmwareLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onFirmwareResult
            );

    /**
     * STATE_OFF posts AlarmEvent, which accept turns into a delete-button refresh. STATE_ON starts
     * a connection check and posts LockEvent, which also resets retryCount. Intermediate states
     * such as turning on or turning off are ignored.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        application.getEventBus().post(new AlarmEvent());
                        break;

                    case BluetoothAdapter.STATE_ON:
                        checkFirmwareUpdate();
                        application.getEventBus().post(new LockEvent());
                        break;
                }
            }
        }
    };

    /**
     * Counts server deletion failures for onSyncFailed. DeleteFailedEvent, DeleteReadyEvent and
     * LockEvent reset it to 0.
     */
    private int retryCount = 0;
    /**
     * Declared after onCreate but, like every field initializer, set before onCreate runs.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * Null until the first loadProfileAndSubscriptions, which is why onPause checks it before
     * removing.
     */
    private FirebaseAuth.AuthStateListener authListener;

    /**
     * Click handler for dialogs that need no action.
     */
    private static void noOp(DialogInterface dialog, int which) { }

    /**
     * Locks both drawers shut, slides the bar down and disables the floating button and top icons,
     * and showMainUi undoes each of these steps. The slide is posted to bottomBar's queue, so it
     * runs after this call returns.
     */
    public void lockUi() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        bottomBar.post(this::hideBottomBar);
        findViewById(R.id.bottom_logo).setVisibility(View.GONE);
        findViewById(R.id.fab_nav_bar).setEnabled(false);
        findViewById(R.id.menu_icon).setEnabled(false);
        findViewById(R.id.user_icon).setEnabled(false);
    }

    /**
     * Makes the bar, top bar and floating button visible and unlocks the drawers, but does not
     * restore the enabled states that lockUi turned off.
     */
    public void showAllChrome() {
        bottomBar.setVisibility(View.VISIBLE);
        drawerLayout.setEnabled(true);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        findViewById(R.id.bottom_logo).setVisibility(View.GONE);
        findViewById(R.id.topbar).setVisibility(View.VISIBLE);
        findViewById(R.id.fab_nav_bar).setVisibility(View.VISIBLE);
    }

    public void hideAllChrome() {
        bottomBar.setVisibility(View.GONE);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        findViewById(R.id.bottom_logo).setVisibility(View.GONE);
        findViewById(R.id.topbar).setVisibility(View.GONE);
        findViewById(R.id.fab_nav_bar).setVisibility(View.GONE);
    }

    /**
     * Unlike hideAllChrome, which uses GONE and removes views from layout, INVISIBLE keeps the
     * space these views occupy.
     */
    public void hideMainUi() {
        bottomBar.setVisibility(View.INVISIBLE);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        findViewById(R.id.bottom_logo).setVisibility(View.GONE);
        findViewById(R.id.topbar).setVisibility(View.INVISIBLE);
        findViewById(R.id.fab_nav_bar).setVisibility(View.INVISIBLE);
    }

    public void showMainUi() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        bottomBar.post(this::showBottomBar);
        findViewById(R.id.bottom_logo).setVisibility(View.GONE);
        findViewById(R.id.fab_nav_bar).setEnabled(true);
        findViewById(R.id.menu_icon).setEnabled(true);
        findViewById(R.id.user_icon).setEnabled(true);
    }

    /**
     * True only with an active BLE session and a vehicle status equal to 1; see isScooterReady.
     */
    public boolean hasActiveScooter() {
        return isScooterReady(false);
    }

    /**
     * With onlyStatus true, only the BLE session is checked; with false, the manager's vehicle
     * status must also equal 1. With no manager the result is false. Example: an active session
     * with status 0 gives true for updateDeleteButton's call and false for hasActiveScooter.
     */
    public boolean isScooterReady(boolean onlyStatus) {
        boolean ready = false;

        VehicleBleManager bleManager = VehicleBleManager.Companion.getInstance();
        if (bleManager != null) {
            if(onlyStatus){
                ready = bleManager.isSessionActive();
            } else{
                ready = bleManager.getVehicleState().getStatus() != null &&
                        bleManager.getVehicleState().getStatus() == 1 &&
                        bleManager.isSessionActive();
            }
        }
        return ready;
    }

    public MainNavigator getNavigator() {
        return navigator;
    }
}
