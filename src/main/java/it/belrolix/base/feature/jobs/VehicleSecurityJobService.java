/*
 * Uploads vehicle security settings as a scheduled job and, once the server accepts them, puts
 * them into the cached account data. The settings arrive as JSON in the job extras, and
 * uploadSecurity sends them through AppServices.vehicleRepository after a login check. The
 * observer callbacks run on the main thread and end the job with jobFinished. A missing body, a
 * logged-out account, a rejected response or an error each reschedule the job.
 */
package it.belrolix.base.feature.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import app.disposable.CompositeDisposable;

import com.google.gson.Gson;

import app.observer.Observer;

import app.disposable.Disposable;

import it.belrolix.base.AppServices;
import it.belrolix.base.network.services.vehicle.model.VehicleData;
import it.belrolix.base.network.services.vehicle.model.VehicleSecurity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Response;

public class VehicleSecurityJobService extends JobService {

    private static final String TAG = VehicleSecurityJobService.class.getName();

    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public boolean onStartJob(final JobParameters params) {

        VehicleSecurity vehicleSecurity = null;

        if (params != null && !params.getExtras().isEmpty()) {

            final PersistableBundle extras = params.getExtras();

            if (extras.containsKey("key_request_body")) {

                final String vehicleSecurityData = extras.getString("key_request_body");

                // A null string under key_request_body leaves vehicleSecurity null, which
                // reschedules the job below.
                if (vehicleSecurityData != null) {

                    vehicleSecurity = new Gson().fromJson(vehicleSecurityData, VehicleSecurity.class);
                }
            }
        }

        if (vehicleSecurity != null) {

            // Exceptions thrown while the upload is being set up become a retry instead of
            // escaping onStartJob.
            try {

                uploadSecurity(vehicleSecurity, params);

            } catch (final Exception ex) {

                jobFinished(params, true);

            }

        } else {

            jobFinished(params, true);

        }
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        // Clearing disposables drops the pending upload, so no callback calls jobFinished after
        // the stop; returning true asks for a reschedule.
        disposables.clear();
        return true;
    }

    private void uploadSecurity(final VehicleSecurity vehicleSecurity, final JobParameters params) {

        if (!AppServices.accountPresenter.isLoggedIn()) {

            jobFinished(params, true);
            return;
        }

        AppServices.vehicleRepository.updateSecurity(vehicleSecurity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<Void>>() {

                    @Override
                    public void onSubscribe(final Disposable d) {
                        // Kept so onStopJob can drop this call.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(final Response<Void> voidResponse) {

                        if (voidResponse.isSuccessful()) {

                            if (AppServices.accountPresenter.isLoggedIn()) {

                                // When nothing is cached yet, a new VehicleData is created first,
                                // so setSecurity has an object to write to.
                                if (AppServices.accountPresenter.getVehicleData() == null) {

                                    AppServices.accountPresenter.setVehicleData(new VehicleData());
                                }

                                AppServices.accountPresenter.getVehicleData().setSecurity(vehicleSecurity);
                            }

                            // Success ends the job without a retry, whether or not the account was
                            // still logged in.
                            jobFinished(params, false);

                        } else {

                            // A failed response reschedules the job, and an error reported to
                            // onError does the same.
                            jobFinished(params, true);

                        }
                    }

                    @Override
                    public void onError(final Throwable e) {
                        jobFinished(params, true);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
