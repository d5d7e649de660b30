package app.fetch;

import android.content.Context;

import java.util.concurrent.Callable;

import network.ConnectionUtils;

/**
 * A {@link Callable} that returns the result of its {@link Fetcher}. It throws when the cache is
 * not valid, or when a refresh is forced while the connection check passes.
 *
 * @param <T> The type of the returned value
 */
public class CachedCall<T> implements Callable<T> {
    private final Fetcher<T> fetcher;
    private final Validator validator;
    private final boolean forceRefresh;
    private final Context context;
    private final boolean bypassCache = false;

    public CachedCall(Fetcher<T> fetcher, Validator validator, Context context,
                      boolean forceRefresh) {
        this.fetcher = fetcher;
        this.validator = validator;
        this.forceRefresh = forceRefresh;
        this.context = context;
    }

    @Override
    public T call() throws Exception {

        // Example: online, forceRefresh false, validator true returns fetcher.run(). An invalid
        // cache always throws, and a forced refresh throws whenever this branch is taken. Offline
        // with a valid cache, the fetch runs even when forceRefresh is set.
        if (ConnectionUtils.isOnline(context) || !validator.isValid()) {
            if (forceRefresh || bypassCache) {
                throw new Exception("Force refresh!");
            } else if (!validator.isValid()) {
                throw new Exception("Cache not valid!");
            } else {
                return fetcher.run();
            }
        } else {
            return fetcher.run();
        }
    }

    public interface Validator {
        boolean isValid();
    }
}
