package it.belrolix.base;

import android.content.Context;

import app.presenter.AccountPresenter;
import app.presenter.VehicleRepository;
import cache.CacheStore;
import core.ContextHolder;
import it.belrolix.base.network.services.vehicle.model.VehicleData;
import it.hextech.stellantis.app.R;
import network.Scheduler;

/**
 * The back-end presenters the screens share, set up once by the Application. The back end's base
 * URL is the system property backend.url, else the string backend_url.
 */
public final class AppServices {

    public static AccountPresenter accountPresenter;
    public static VehicleRepository vehicleRepository;
    private static ContextHolder context;

    private AppServices() {
    }

    public static void init(Context app) {
        context = new ContextHolder(app);
        Scheduler api = new Scheduler(System.getProperty("backend.url", app.getString(R.string.backend_url)));
        // AccountPresenter reads its own token, so it needs no AuthProvider
        accountPresenter = new AccountPresenter(api, context, null, new CacheStore(app));
        vehicleRepository = new VehicleRepository(api, context, accountPresenter);
    }

    public static Context getContext() {
        return context.getContext();
    }

    public static VehicleData vehicleData() {
        return accountPresenter.getVehicleData();
    }

    public static VehicleData getVehicle() {
        return vehicleData();
    }

    public static VehicleData getVehicleData() {
        return vehicleData();
    }
}
