/*
 * Uploads a user sequence as a scheduled background job and, once the server accepts it, copies
 * the sequence into the cached vehicle security data. onStartJob parses the JSON request from the
 * job extras. uploadUserSeq sends it through AppServices.vehicleRepository, and the observer ends
 * the job with jobFinished. Every failure path asks the scheduler to retry, and only an accepted
 * response finishes without one. The subscription is kept in disposables so onStopJob can drop it.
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
import it.belrolix.base.network.services.vehicle.model.UserSeqRequest;
import it.belrolix.base.network.services.vehicle.model.VehicleSecurity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Response;

public class UserSequenceJobService extends JobService {

    private static final String TAG = UserSequenceJobService.class.getName();

    /**
     * Holds the in-flight upload subscription; onStopJob clears it so a stopped job gets no later
     * callbacks.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public boolean onStartJob(final JobParameters params) {

        UserSeqRequest userSeqRequest = null;

        // The request body arrives as a JSON string under key_request_body. Missing extras, a
        // missing key or a null string all leave userSeqRequest null, and the job is then retried
        // below.
        if (params != null && !params.getExtras().isEmpty()) {

            final PersistableBundle extras = params.getExtras();

            if (extras.containsKey("key_request_body")) {

                final String userSeq = extras.getString("key_request_body");

                if (userSeq != null) {

                    userSeqRequest = new Gson().fromJson(userSeq, UserSeqRequest.class);
                }
            }
        }

        if (userSeqRequest != null) {

            // Exceptions thrown while the upload is being set up, before any callback runs, become
            // a retry instead of escaping onStartJob.
            try {

                uploadUserSeq(userSeqRequest, params);

            } catch (final Exception ex) {

                jobFinished(params, true);

            }

        } else {

            jobFinished(params, true);

        }
        // Returning true tells the scheduler that work may still be running; each path above and
        // each observer callback ends the job through jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        // Returning true asks the scheduler to reschedule the stopped job, so the dropped upload
        // is tried again.
        disposables.clear();
        return true;
    }

    private void uploadUserSeq(final UserSeqRequest userSeqRequest, final JobParameters params) {

        // With no logged-in account the request is never sent and the job is retried later.
        if (!AppServices.accountPresenter.isLoggedIn()) {

            jobFinished(params, true);
            return;
        }

        // The call runs on an io thread and its callbacks run on the main thread, where the cached
        // account data is read and changed.
        AppServices.vehicleRepository.updateUserSeq(userSeqRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<Void>>() {

                    @Override
                    public void onSubscribe(final Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(final Response<Void> voidResponse) {

                        // A failed response reschedules the job. Local data changes only on the true
                        // branch.
                        if (voidResponse.isSuccessful()) {

                            // Login and the cached data are checked again here because the
                            // response arrives after the earlier login check.
                            if (AppServices.accountPresenter.isLoggedIn()) {

                                if (AppServices.accountPresenter.getVehicleData() != null) {

                                    if (AppServices.accountPresenter.getVehicleData().getSecurity() != null) {

                                        // Only slots whose email is set receive the new sequence.
                                        // For example, with email2 and email5 set and the rest
                                        // null, seq2 and seq5 take the request's seq and the other
                                        // slots keep their values.
                                        final VehicleSecurity vehicleSecurity = AppServices.accountPresenter
                                                .getVehicleData().getSecurity();

                                        if (vehicleSecurity.getEmail2() != null) {

                                            vehicleSecurity.setSeq2(userSeqRequest.getSeq());
                                        }

                                        if (vehicleSecurity.getEmail3() != null) {

                                            vehicleSecurity.setSeq3(userSeqRequest.getSeq());
                                        }

                                        if (vehicleSecurity.getEmail4() != null) {

                                            vehicleSecurity.setSeq4(userSeqRequest.getSeq());
                                        }

                                        if (vehicleSecurity.getEmail5() != null) {

                                            vehicleSecurity.setSeq5(userSeqRequest.getSeq());
                                        }

                                        if (vehicleSecurity.getEmail6() != null) {

                                            vehicleSecurity.setSeq6(userSeqRequest.getSeq());
                                        }

                                        if (vehicleSecurity.getEmail7() != null) {

                                            vehicleSecurity.setSeq7(userSeqRequest.getSeq());
                                        }

                                        if (vehicleSecurity.getEmail8() != null) {

                                            vehicleSecurity.setSeq8(userSeqRequest.getSeq());
                                        }
                                    }
                                }
                            }

                            // The upload was accepted, so the job ends without a retry even when
                            // no cached data was there to update.
                            jobFinished(params, false);

                        } else {

                            jobFinished(params, true);

                        }
                    }

                    @Override
                    public void onError(final Throwable e) {
                        // A network or processing error reschedules the job.
                        jobFinished(params, true);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
