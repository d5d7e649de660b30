/*
 * Decides the startup destination from four server answers. checkLogin resets SdkConfig and, for a
 * signed-in Firebase user, calls checkUserSession. That method refreshes the ID token, stores it
 * as the bearer token and calls zipRequests. zipRequests waits for privacy versions, the user,
 * vehicles and countries together, and combineResults turns them into two flags that pick main,
 * profile or privacy. Failures along the way call navigator.onError, and dispose clears the
 * subscription so a leaving activity gets no later callbacks.
 */
package it.belrolix.base.feature.startup;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;

import app.disposable.CompositeDisposable;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import config.SdkConfig;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import app.disposable.Disposable;
import app.observer.Observer;

import it.belrolix.base.AppServices;
import it.belrolix.base.network.services.account.model.Countries;
import it.belrolix.base.network.services.account.model.Country;
import it.belrolix.base.network.services.account.model.FBUser;
import it.belrolix.base.network.services.account.model.PrivacyVersion;
import it.belrolix.base.network.services.vehicle.model.Vehicle;
import it.belrolix.base.network.services.vehicle.model.VehicleData;

import java.util.List;

import result.CombinedResult;

import splash.PresenterContract;

import app.display.DisplayHelper;

/**
 * Runs the startup checks and tells the navigator which screen to open. Along the way it stores
 * vehicle and country data on AppServices.accountPresenter.
 */
public class StartupPresenter {

    private final PresenterContract navigator;

    private final CompositeDisposable disposables;

    public StartupPresenter(final PresenterContract navigator) {
        this.navigator = navigator;
        disposables = new CompositeDisposable();
    }

    public void checkLogin(final Activity activity) {

        boolean logged = false;

        // SdkConfig is set up and emptied on each check, before checkUserSession stores a new
        // token.
        SdkConfig.getInstance().setUp();
        SdkConfig.getInstance().reset();
        SdkConfig.getInstance().clear();

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            logged = true;
            checkUserSession(activity);
        }

        if (!logged) {

            navigator.openLogin(false);
        }
    }

    public void checkUserSession(final Context context) {

        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            navigator.onError();
            return;
        }
        // Passing true forces a fresh token from Firebase instead of a cached one.
        user.getIdToken(true)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {

                        if (task.getResult() != null && task.getResult().getToken() != null) {

                            final String bearer = task.getResult().getToken();
                            SdkConfig.getInstance().setToken(bearer);

                            zipRequests(context);

                        } else {

                            navigator.onError();
                        }
                    } else {

                        navigator.onError();
                    }
                });
    }

    private void zipRequests(final Context context) {

        // zip emits only once all four sources have emitted, and an error from any of them goes
        // straight to onError.
        Observable.zip(AppServices.accountPresenter.getPrivacyVersions(DisplayHelper.getDisplayInfo(context)),
                AppServices.accountPresenter.getUser(),
                AppServices.vehicleRepository.getVehicles(),
                AppServices.accountPresenter.getCountries(DisplayHelper.getDisplayInfo(context)),
                StartupPresenter::combineResults)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<CombinedResult<PrivacyVersion, Countries, Pair<Boolean, Boolean>>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                        disposables.add(d);
                    }

                    @Override
                    public void onNext(@NonNull CombinedResult<PrivacyVersion, Countries, Pair<Boolean, Boolean>> response) {

                        // status.first means the privacy version is accepted, and status.second
                        // that the profile is complete. A refused privacy version leads to the
                        // privacy screen whatever the profile state.
                        if (response.getStatus().first) {

                            if (response.getStatus().second) {

                                navigator.openMain();

                            } else {

                                navigator.openProfile(response.getCountries());
                            }

                        } else {

                            navigator.openPrivacy(response.getCountries());
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                        navigator.onError();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private static CombinedResult<PrivacyVersion, Countries, Pair<Boolean, Boolean>> combineResults(
            List<PrivacyVersion> privacyVersionList,
            FBUser fbUser,
            List<Vehicle> vehicleList,
            Countries countries) throws Exception {

        // Only the first vehicle is cached; an empty list leaves the cached vehicle data as it
        // was.
        if (vehicleList.size() > 0) {

            final VehicleData vehicleData = new VehicleData();
            vehicleData.setVehicle(vehicleList.get(0));

            AppServices.accountPresenter.setVehicleData(vehicleData);
        }

        if (fbUser.getCountry() != null) {

            // A default Country with max speed "20" is stored first and stays if no country code
            // matches; a match, compared ignoring case, replaces it. A user with no country leaves
            // the cached country unchanged.
            final Country country = new Country();
            country.setMaxSpeed("20");
            AppServices.accountPresenter.setCountry(country);

            for (final Country userCountry : countries.getCountries()) {

                if (userCountry.getCountryCode().equalsIgnoreCase(fbUser.getCountry())) {

                    AppServices.accountPresenter.setCountry(userCountry);

                    break;
                }
            }
        }

        // With no privacy versions from the server, privacy counts as accepted and only profile
        // completeness decides.
        if (privacyVersionList.size() == 0) {

            return new CombinedResult<>(null, countries, new Pair<>(true, fbUser.isProfileAllFilled()));
        }

        // Only the first version is compared. For example, with version "2" and a user pp_version
        // of "1", first is false and the privacy screen opens.
        final PrivacyVersion version = privacyVersionList.get(0);

        return new CombinedResult<>(version, countries,
                new Pair<>(version.getVersion().equalsIgnoreCase(fbUser.getPp_version()), fbUser.isProfileAllFilled()));
    }

    public void dispose() {
        // Clears the subscriptions collected in onSubscribe; StartupActivity calls this on pause
        // and before every navigation.
        disposables.clear();
    }
}
