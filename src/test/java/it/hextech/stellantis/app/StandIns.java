package it.hextech.stellantis.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Collections;

import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import facebook.GraphServer;
import scooter.Scooter;

/** Starts the stand-ins the app talks to (README lists them) for the launcher and the tests. */
public final class StandIns {

    /** The port of the backend.url the build hands the app (pom: backend.port). */
    public static final int BACKEND_PORT = Integer.getInteger("backend.port", 18080);

    private StandIns() {
    }

    public static void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendServer.start(BACKEND_PORT);
        GraphServer.install(app.getString(R.string.facebook_app_id), app.getString(R.string.facebook_client_token));
    }

    public static void stop() {
        BackendServer.stop();
    }

    /** Signs the user of email in through the Firebase Auth stand-in (made on first use) and stores its token as the app does. */
    public static com.google.firebase.auth.FirebaseUser signIn(String email) throws Exception {
        com.google.firebase.auth.FirebaseAuth auth = com.google.firebase.auth.FirebaseAuth.getInstance();
        if (!auth.signInWithEmailAndPassword(email, "secret").isSuccessful()) auth.createUserWithEmailAndPassword(email, "secret");
        if (!io.reactivex.Single.fromCallable(it.belrolix.base.AppServices.primaryManager::refreshFirebaseToken)
                .subscribeOn(io.reactivex.schedulers.Schedulers.newThread()).blockingGet()) {
            throw new IllegalStateException("no token");
        }
        return auth.getCurrentUser();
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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return scooter;
    }
}
