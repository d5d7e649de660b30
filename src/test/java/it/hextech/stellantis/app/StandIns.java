package it.hextech.stellantis.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobParameters;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PersistableBundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.security2.BluetoothScanner;
import app.security2.VehicleBleManager;
import backend.BackendServer;
import backend.IdTokens;
import config.SdkConfig;
import facebook.GraphServer;
import it.belrolix.base.feature.startup.StartupActivity;
import scooter.Scooter;
import users.UserRepository;

/** Starts the stand-ins the app talks to (README lists them) for the launcher and the tests. */
public final class StandIns {

    /** The port of the backend.url the build hands the app (pom: backend.port). */
    public static final int BACKEND_PORT = Integer.getInteger("backend.port", 18080);

    private StandIns() {
    }

    public static void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BackendServer.start(BACKEND_PORT);
        GraphServer.install(app.getString(R.string.facebook_app_id), app.getString(R.string.facebook_client_token));
    }

    public static void stop() {
        BackendServer.stop();
    }

    /** A @Rule: forget() and start() before; stop() and forget() after. */
    public static TestRule session() {
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                forget();
                start();
            }

            @Override
            protected void after() {
                stop();
                forget();
            }
        };
    }

    /** Signs out and forgets the singletons that outlive a test: BLE session, scanner, settings, users, sign-in listeners. */
    public static void forget() {
        com.google.firebase.auth.FirebaseAuth auth = com.google.firebase.auth.FirebaseAuth.getInstance();
        try { // the screens of earlier tests hear of no sign-out
            Field listeners = auth.getClass().getDeclaredField("listeners");
            listeners.setAccessible(true);
            ((java.util.List<?>) listeners.get(auth)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        auth.signOut();
        for (Class<?> c : new Class<?>[]{VehicleBleManager.class, BluetoothScanner.class, SdkConfig.class, UserRepository.class}) {
            try {
                Field instance = c.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Idles the main looper until done holds (at most 5 s). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not done in 5 s");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next screen activity opens. */
    public static Intent next(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The screen the launcher activity opens. */
    public static Intent startup() throws InterruptedException {
        return next(Robolectric.buildActivity(StartupActivity.class).setup().get());
    }

    /** Signs the user of email in through the Firebase Auth stand-in (made on first use) and stores its token as the app does. */
    public static com.google.firebase.auth.FirebaseUser signIn(String email) throws Exception {
        com.google.firebase.auth.FirebaseAuth auth = com.google.firebase.auth.FirebaseAuth.getInstance();
        if (!auth.signInWithEmailAndPassword(email, "secret").isSuccessful()) auth.createUserWithEmailAndPassword(email, "secret");
        if (!io.reactivex.Single.fromCallable(it.belrolix.base.AppServices.accountPresenter::refreshFirebaseToken)
                .subscribeOn(io.reactivex.schedulers.Schedulers.newThread()).blockingGet()) {
            throw new IllegalStateException("no token");
        }
        return auth.getCurrentUser();
    }

    /** What the system hands a job it starts: its id and extras. */
    public static JobParameters jobParameters(int id, PersistableBundle extras) {
        return new JobParameters(null, null, id, extras, null, null, 0, false, false, false, null, null, null);
    }

    /** Runs body with the Graph stand-in up and the Facebook SDK's work (its uploads) done inline. */
    public static void withGraph(Runnable body) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GraphServer.install(app.getString(R.string.facebook_app_id), app.getString(R.string.facebook_client_token));
        java.util.concurrent.Executor sdk = com.facebook.FacebookSdk.getExecutor();
        com.facebook.FacebookSdk.setExecutor(Runnable::run);
        try {
            body.run();
        } finally {
            com.facebook.FacebookSdk.setExecutor(sdk);
        }
    }

    /** A scooter in reach, bonded under its catalogue name, with Bluetooth on and location allowed. */
    public static Scooter scooter(String address, String name) {
        Scooter scooter = new Scooter(address, name);
        Scooter.register(scooter);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return scooter;
    }

    /**
     * The user of email signed in (signIn) with profile and privacy terms done and, given a serial of the
     * catalogue, that vehicle registered (back end's API) and its scooter in reach; else null.
     */
    public static Scooter owner(String email, String serial) throws Exception {
        return owner(email, serial, true);
    }

    /** As owner(email, serial), the vehicle registered only when registered; else its scooter is in reach, not bonded, to pair. */
    public static Scooter owner(String email, String serial, boolean registered) throws Exception {
        String token = IdTokens.issue(signIn(email).getUid(), email);
        call("PUT", "user", token, "{\"email\":\"" + email + "\",\"birth_date\":\"2000-01-01\",\"country\":\"IT\"}");
        call("PUT", "privacy", token, "{}");
        if (serial == null) return null;
        JsonObject entry = JsonParser.parseString(call("GET", "serials?serial=" + serial, token, null)).getAsJsonArray().get(0).getAsJsonObject();
        if (registered) call("PUT", "vehicle", token, "{\"serial\":\"" + serial + "\",\"positionHistory\":false,\"type\":{\"id\":1}}");
        Scooter scooter = scooter(entry.get("bleid").getAsString(), entry.get("blename").getAsString());
        if (!registered) shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        return scooter;
    }

    private static String call(String method, String path, String token, String body) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + BACKEND_PORT + "/" + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            http.setDoOutput(true);
            http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
