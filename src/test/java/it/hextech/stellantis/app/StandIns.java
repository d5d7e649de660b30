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
final class StandIns {

    /** The port of R.string.backend_url, which the app reads when it starts. */
    static final int BACKEND_PORT = 18080;

    private StandIns() {
    }

    static void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendServer.start(BACKEND_PORT);
        GraphServer.install(app.getString(R.string.facebook_app_id), app.getString(R.string.facebook_client_token));
    }

    static void stop() {
        BackendServer.stop();
    }

    /** A scooter in reach, bonded under its catalogue name, with Bluetooth on and location allowed. */
    static Scooter scooter(String address, String name) {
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
