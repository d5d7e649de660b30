/*
 * Uploads vehicle details as a scheduled job and, once the server accepts them, stores the vehicle
 * in the cached account data. onStartJob parses the Vehicle JSON from the job extras.
 * uploadVehicle checks the login and sends the vehicle through AppServices.vehicleRepository, and
 * the observer ends the job with jobFinished. Any failure, including a missing body or a
 * logged-out account, reschedules the job.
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
import it.belrolix.base.network.services.vehicle.model.Vehicle;
import it.belrolix.base.network.services.vehicle.model.VehicleData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Response;

public class VehicleDetailsJobService extends JobService {

    private static final String TAG = VehicleDetailsJobService.class.getName();

    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public boolean onStartJob(final JobParameters params) {

        Vehicle vehicle = null;

        // A missing or null key_request_body leaves vehicle null, which reschedules the job below.
        if (params != null && !params.getExtras().isEmpty()) {

            final PersistableBundle extras = params.getExtras();

            if (extras.containsKey("key_request_body")) {

                final String vehicleDetail = extras.getString("key_request_body");

                if (vehicleDetail != null) {

                    vehicle = new Gson().fromJson(vehicleDetail, Vehicle.class);
                }
            }
        }

        if (vehicle != null) {

            try {

                uploadVehicle(vehicle, params);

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
        // Dropping the subscription stops later callbacks from ending a job the scheduler has
        // already stopped; returning true requests a reschedule.
        disposables.clear();
        return true;
    }

    private void uploadVehicle(final Vehicle vehicle, final JobParameters params) {

        if (!AppServices.accountPresenter.isLoggedIn()) {

            jobFinished(params, true);
            return;
        }

        AppServices.vehicleRepository.updateVehicle(vehicle)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<Void>>() {

                    @Override
                    public void onSubscribe(final Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(final Response<Void> voidResponse) {

                        if (voidResponse.isSuccessful()) {

                            // The cached data is touched only if the account is still logged in
                            // when the response arrives.
                            if (AppServices.accountPresenter.isLoggedIn()) {

                                // A fresh VehicleData is created when none is cached, so the
                                // vehicle is stored even on a first upload.
                                if (AppServices.accountPresenter.getVehicleData() == null) {

                                    AppServices.accountPresenter.setVehicleData(new VehicleData());
                                }

                                AppServices.accountPresenter.getVehicleData().setVehicle(vehicle);
                            }

                            // Success ends the job for good; the else branch and onError both
                            // retry.
                            jobFinished(params, false);

                        } else {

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
