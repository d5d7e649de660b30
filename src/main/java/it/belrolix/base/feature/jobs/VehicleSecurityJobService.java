package it.belrolix.base.feature.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import b7.a_2;

import com.google.gson.Gson;

import e6.i_2;

import app.disposable.b_2;

import it.belrolix.base.AppServices;
import it.belrolix.base.network.services.vehicle.model.VehicleData;
import it.belrolix.base.network.services.vehicle.model.VehicleSecurity;

import retrofit2.Response;

/**
 * Uploads a VehicleSecurity read as JSON from the job extras. On success it stores it on the
 * logged-in user's vehicle data.
 */
public class VehicleSecurityJobService extends JobService {

    private static final String TAG = VehicleSecurityJobService.class.getName();

    private final a_2 disposables = new a_2();

    @Override
    public boolean onStartJob(final JobParameters params) {

        // Null when the extras lack the body or Gson yields null. The job then finishes and asks
        // to be rescheduled.
        VehicleSecurity vehicleSecurity = null;

        if (params != null && !params.getExtras().isEmpty()) {

            final PersistableBundle extras = params.getExtras();

            if (extras.containsKey("key_request_body")) {

                final String vehicleSecurityData = extras.getString("key_request_body");

                if (vehicleSecurityData != null) {

                    vehicleSecurity = new Gson().fromJson(vehicleSecurityData, VehicleSecurity.class);
                }
            }
        }

        if (vehicleSecurity != null) {

            try {

                uploadSecurity(vehicleSecurity, params);

            } catch (final Exception ex) {

                jobFinished(params, true);

            }

        } else {

            jobFinished(params, true);

        }
        // True keeps the job open until one of the paths below calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        disposables.b();
        return true;
    }

    private void uploadSecurity(final VehicleSecurity vehicleSecurity, final JobParameters params) {

        if (!AppServices.primaryManager.isLoggedIn()) {

            jobFinished(params, true);
        }

        AppServices.secondaryManager.updateSecurity(vehicleSecurity)
                .v(u6.a_2.a())
                .n(g6.a_2.a())
                .d(new i_2<Response<Void>>() {

                    @Override
                    public void a(final b_2 d) {
                        disposables.a(d);
                    }

                    @Override
                    public void e(final Response<Void> voidResponse) {

                        if (voidResponse.d()) {

                            if (AppServices.primaryManager.isLoggedIn()) {

                                // Creating VehicleData when it is absent lets setSecurity always
                                // run. A vehicle already stored on it is left as is.
                                if (AppServices.primaryManager.getVehicleData() == null) {

                                    AppServices.primaryManager.setVehicleData(new VehicleData());
                                }

                                AppServices.primaryManager.getVehicleData().setSecurity(vehicleSecurity);
                            }

                            jobFinished(params, false);

                        } else {

                            // A false d() reschedules the job, and an error reported to b does the
                            // same.
                            jobFinished(params, true);

                        }
                    }

                    @Override
                    public void b(final Throwable e) {
                        jobFinished(params, true);
                    }

                    @Override
                    public void c() {

                    }
                });
    }
}
