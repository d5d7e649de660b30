/*
 * Keeps account and vehicle state and exposes it as RxJava streams over the account and vehicle
 * services. Every request carries a Bearer token built from the SdkConfig singleton. Successful
 * profile and privacy updates are mirrored into the user held by UserRepository. Vehicle data is
 * cached: setVehicleData supplies the vehicle, getVehicleUpdates fetches its security and serial
 * once, and vehicleLoaded then short-circuits later calls until clearSession or setRunning(false)
 * resets it.
 */
package app.presenter;

import android.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import account.UserManager;

import network.Scheduler;

import core.ContextHolder;

import auth.AuthProvider;

import cache.CacheStore;

import login.LoginProvider;

import config.SdkConfig;

import io.reactivex.Observable;

import users.UserRepository;

import it.belrolix.base.network.services.account.model.Countries;
import it.belrolix.base.network.services.account.model.Country;
import it.belrolix.base.network.services.account.model.FBUser;
import it.belrolix.base.network.services.account.model.PrivacyVersion;
import it.belrolix.base.network.services.vehicle.model.Vehicle;
import it.belrolix.base.network.services.vehicle.model.VehicleData;
import it.belrolix.base.network.services.vehicle.model.VehicleSecurity;
import it.belrolix.base.network.services.vehicle.model.VehicleSerial;

import java.util.List;
import java.util.concurrent.ExecutionException;

import retrofit2.Response;

public class AccountPresenter extends BasePresenter implements AuthProvider {

    private final UserManager userManager;
    private final CacheStore storage;
    private Country country;
    private VehicleData vehicleData;
    /**
     * Once true, getVehicleUpdates answers without network calls. It is cleared only by clearSession
     * or setRunning(false).
     */
    boolean vehicleLoaded = false;

    /**
     * Exceptions from saving are printed and swallowed, so the getUser stream keeps emitting even
     * when the local copy could not be stored.
     */
    private static void persistUser(FBUser user) throws Exception {
        try {
            UserRepository.getInstance().saveUser(user);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zip combiner for getVehicleUpdates that keeps only the first element of each list. Example:
     * one security and no serials stores the security and yields (false, false); any non-empty
     * serial list yields (false, true).
     */
    private Pair mergeVehicleData(List securities, List serials) throws Exception {
        vehicleLoaded = true;
        if (vehicleData == null) {
            vehicleData = new VehicleData();
        }
        if (securities.size() > 0)
            vehicleData.setSecurity((VehicleSecurity) securities.get(0));
        if (serials.size() > 0) {
            vehicleData.setSerial((VehicleSerial) serials.get(0));
            return new Pair<>(false, true);
        }
        return new Pair<>(false, false);
    }

    /**
     * Runs for each server response. Only a successful one writes privacyVersion into the stored
     * user, and nothing happens when no user is stored. Errors while reading or saving are printed
     * and dropped.
     */
    private static void updatePrivacyVersion(String privacyVersion, Response<Void> response) throws Exception {
        if (response.isSuccessful()) {
            try {
                FBUser user = UserRepository.getInstance().getUser();
                if (user != null) {
                    user.setPp_version(privacyVersion);
                    UserRepository.getInstance().saveUser(user);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void updateUserProfile(String email, String birthdate, String country, Response<Void> response) throws Exception {
        if (response.isSuccessful()) {
            try {
                FBUser user = UserRepository.getInstance().getUser();
                if (user != null) {
                    user.setEmail(email);
                    user.setBirth_date(birthdate);
                    user.setCountry(country);
                    UserRepository.getInstance().saveUser(user);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Observable<Response<Void>> acceptPrivacyPolicy(String privacyVersion) {
        // The request body is a fresh FBUser with only pp_version set. The local user is updated
        // afterwards by updatePrivacyVersion, not from this object.
        FBUser update = new FBUser();
        update.setPp_version(privacyVersion);
        return this.api.accountService.updateUser(this.getAuthToken(), update).doOnNext(response ->
                AccountPresenter.updatePrivacyVersion(privacyVersion, response));
    }

    public Observable<Response<Void>> deleteAccount() {
        return api.accountService.deleteUser(getAuthToken());
    }

    public Observable<Response<Void>> sendUserProfile(String email, String birthdate, String country) {
        FBUser update = new FBUser();
        update.setEmail(email);
        update.setBirth_date(birthdate);
        update.setCountry(country);
        return this.api.accountService.updateUser(this.getAuthToken(), update).doOnNext(response ->
                AccountPresenter.updateUserProfile(email, birthdate, country, response));
    }

    // implementazione di AuthProvider
    @Override
    public String getAuthToken() {
        // Returns null when SdkConfig holds no token, and isLoggedIn relies on that. This override
        // also replaces BasePresenter.getAuthToken, so calls in this class ignore the AuthProvider
        // passed to the constructor.
        String token = SdkConfig.getInstance().getToken();
        if(token != null) {
            token = "Bearer " + token;
        }
        return token;
    }

    public AccountPresenter(Scheduler api, ContextHolder context, AuthProvider auth, CacheStore storage) {

        super(api, context, auth);
        userManager = new UserManager(api, context, this);
        this.storage = storage;
    }

    public void setListener(Listener listener) {

    }

    public interface Listener {

    }

    //implementazione BasePresenter
    @Override
    public void refreshState() {
        userManager.refresh();
    }

    public Observable<Response<Void>> confirmPrivacy() {
        return api.accountService.confirmPrivacy(getAuthToken());
    }

    public Observable<Countries> getCountries(String lang) {
        return api.accountService.getCountries(getAuthToken(), lang);
    }

    public Country getCountry() {
        return country;
    }

    public Observable<List<PrivacyVersion>> getPrivacyVersions(String lang) {
        return api.accountService.getPrivacyVersions(getAuthToken(), lang);
    }

    public Observable<FBUser> getUser() {
        return userManager.fetchUser().doOnNext(user -> persistUser(user));
    }

    public VehicleData getVehicleData() {
        return vehicleData;
    }

    /**
     * Emits one Pair. The first value is true only when there is no vehicle to query; the second
     * is true when the serial lookup found at least one entry. Example: with no vehicle set, the
     * first call gives (true, false) and marks loading done, and a later call gives (false, false)
     * without a request.
     */
    public Observable<Pair<Boolean, Boolean>> getVehicleUpdates() {
        if (vehicleLoaded) {
            return Observable.just(new Pair<>(false, false));
        }
        if (vehicleData == null || vehicleData.getVehicle() == null) {
            vehicleLoaded = true;
            return Observable.just(new Pair<>(true, false));
        }

        Vehicle vehicle = vehicleData.getVehicle();

        // zip waits for both requests and combines their first emissions. If either request fails,
        // the stream errors and mergeVehicleData never runs, so vehicleLoaded stays false and a
        // later call tries again.
        return Observable.zip(
                api.vehicleService.getSecurity(
                        getAuthToken()),
                api.vehicleService.getSerials(
                        getAuthToken(),
                        vehicle.getSerial()),
                (vehicleSecurityList, vehicleSerials) -> mergeVehicleData(vehicleSecurityList, vehicleSerials));
    }

    public boolean isLoggedIn() {
        return (getAuthToken() != null);
    }

    public boolean isReady() {
        return vehicleLoaded;
    }

    public void clearSession() {
        vehicleLoaded = false;
        vehicleData = null;
        FirebaseAuth.getInstance().signOut(); // firebase logout
        storage.clear();
        SdkConfig.getInstance().clear();
    }

    /**
     * Blocks the calling thread on Tasks.await, so it must run off the main thread. Passing true
     * makes Firebase fetch a new ID token. The raw token is stored, and getAuthToken adds the
     * Bearer prefix. Returns false when no user is signed in, when the token is null, and when the
     * wait fails or is interrupted.
     */
    public boolean refreshFirebaseToken() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null)
            return false;
        Task<GetTokenResult> task = firebaseUser.getIdToken(true);

        try {
            GetTokenResult result = Tasks.await(task);
            if (result != null && result.getToken() != null) {
                SdkConfig.getInstance().setToken(result.getToken());
                return true;
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void registerLogin(String user, String token, LoginProvider provider) {
        SdkConfig.getInstance().setLoginToken(token);
        SdkConfig.getInstance().setLoginProvider(provider);
        SdkConfig.getInstance().setUser(user);
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public void setVehicleData(VehicleData vehicleData) {
        this.vehicleData = vehicleData;
    }

    /**
     * Writes vehicleLoaded directly. false makes the next getVehicleUpdates query again, and true
     * makes it return (false, false) at once.
     */
    public void setRunning(boolean vehicleLoaded) {
        this.vehicleLoaded = vehicleLoaded;
    }
}
