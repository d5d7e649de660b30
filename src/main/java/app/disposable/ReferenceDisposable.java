package app.disposable;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.internal.functions.ObjectHelper;

/**
 * Un Disposable che gestisce un oggetto riferimento fino a quando non è disposto.
 */

abstract class ReferenceDisposable<T> extends AtomicReference<T> implements Disposable {

    ReferenceDisposable(T value) {

        // A null value is rejected because null marks the disposed state; it would make a new
        // instance look already disposed.
        super(ObjectHelper.requireNonNull(value, "value is null"));
    }

    /**
     * Chiamato una sola volta, al dispose, con il valore non null.
     */
    protected abstract void releaseValue(T value);

    @Override
    public final void dispose() {
        // The plain read skips the atomic swap once the object is disposed. getAndSet hands the
        // value to only one of several racing callers, so releaseValue runs at most once.
        if (get() != null) {
            T value = getAndSet(null);
            if (value != null) {
                releaseValue(value);
            }
        }
    }

    @Override
    public final boolean isDisposed() {
        return get() == null;
    }
}
