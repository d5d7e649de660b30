/*
 * Lazily created static holder that reads and writes the FBUser through a CacheStore built from
 * the application context. Both methods use the same "user" key.
 */
package users;

import cache.CacheStore;
import it.belrolix.base.AppServices;
import it.belrolix.base.network.services.account.model.FBUser;

/**
 * The signed-in user's profile as last fetched or sent, kept in the CacheStore.
 */
public class UserRepository {
    private static UserRepository instance;
    private final CacheStore store;

    private UserRepository(CacheStore store) {
        this.store = store;
    }

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized UserRepository getInstance() {
        if (instance == null) {
            instance = new UserRepository(new CacheStore(AppServices.getContext()));
        }
        return instance;
    }

    public FBUser getUser() {
        return store.get("user", FBUser.class);
    }

    public void saveUser(FBUser user) {
        store.put("user", user);
    }
}
