/*
 * Fetches the signed-in user from the account service with the current auth token; refresh saves
 * the result to UserRepository.
 */
package account;

import auth.AuthProvider;
import core.ContextHolder;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import it.belrolix.base.network.services.account.model.FBUser;
import network.Scheduler;
import users.UserRepository;

/**
 * Reads the signed-in user's profile from the back end.
 */
public class UserManager {
    private final Scheduler api;
    private final AuthProvider auth;

    public UserManager(Scheduler api, ContextHolder context, AuthProvider auth) {
        this.api = api;
        this.auth = auth;
    }

    public Observable<FBUser> fetchUser() {
        // The token is read on each call.
        return api.accountService.getUser(auth.getAuthToken());
    }

    /** Fetches the profile again into the UserRepository. */
    public void refresh() {
        // Errors are only printed, and with no observeOn, saveUser runs on the thread that emits.
        fetchUser().subscribeOn(Schedulers.io()).subscribe(UserRepository.getInstance()::saveUser, Throwable::printStackTrace);
    }
}
