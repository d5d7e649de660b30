package app.disposable;

import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.util.ExceptionHelper;
import io.reactivex.internal.util.OpenHashSet;

import java.util.ArrayList;
import java.util.List;

import containers.DisposableContainer;

/**
 *  Oggetto che ha la responsabilità di gestire la disposizione di più disposable.
 *  Una volta che la disposizione avviene non è possibile aggiungere ulteriori disposable.
 */
public final class CompositeDisposable implements Disposable, DisposableContainer {

    /** Il raccoglitore contenente i disposable. */
    OpenHashSet<Disposable> disposables;

    /** Indica se questo oggetto è stato disposto. */
    volatile boolean disposed;

    @Override
    public boolean add(Disposable d) {
        // The null check runs before the disposed check, so a null item is rejected even after the
        // container has been disposed.
        ObjectHelper.requireNonNull(d, "d is null");
        // The volatile read lets a disposed container skip the lock. The check is repeated under
        // the lock because dispose can run between the two checks.
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    OpenHashSet<Disposable> set = disposables;
                    // The set is created on the first add. Both clear and dispose set it back to
                    // null.
                    if (set == null) {
                        set = new OpenHashSet<>();
                        disposables = set;
                    }
                    set.add(d);
                    return true;
                }
            }
        }
        // This line is reached only when the container is already disposed. The item is disposed
        // here so it is not left live, and the caller gets false.
        d.dispose();
        return false;
    }

    @Override
    public boolean removeAndDispose(Disposable d) {
        // The item is disposed only if it was actually removed. If it was absent, or the container
        // was disposed, it is left untouched.
        if (remove(d)) {
            d.dispose();
            return true;
        }
        return false;
    }

    @Override
    public boolean remove(Disposable d) {
        ObjectHelper.requireNonNull(d, "Disposable item is null");
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed) {
                return false;
            }

            OpenHashSet<Disposable> set = disposables;
            // Returns false when nothing has been added yet, or when this item is not in the set.
            if (set == null || !set.remove(d)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Disponi tutti i disposable nel raccoglitore e infine rimuovili.
     * Il contenitore non viene disposto e accetta nuove aggiunte.
     */
    public void clear() {
        if (disposed) {
            return;
        }

        OpenHashSet<Disposable> set;
        synchronized (this) {
            if (disposed) {
                return;
            }

            set = disposables;
            // The set is detached under the lock, and its items are disposed outside it, so their
            // dispose calls never run while this lock is held.
            disposables = null;
        }

        disposeAll(set);
    }

    /**
     * Disposing the CompositeDisposable will dispose any contained Disposable
     * and ignore all future addition of Disposables (which then get immediately disposed).
     */
    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        OpenHashSet<Disposable> set;
        synchronized (this) {
            if (disposed) {
                return;
            }
            // The flag is set before the lock is released, so any add that follows disposes its
            // own item instead of storing it.
            disposed = true;
            set = disposables;
            disposables = null;
        }

        disposeAll(set);
    }

    /**
     * Disponi ogni elemento raccogliendo gli errori: un solo errore viene rilanciato
     * direttamente, più errori in un CompositeException.
     */
    void disposeAll(OpenHashSet<Disposable> set) {
        if (set == null) {
            return;
        }
        List<Throwable> errors = null;

        // Items are disposed from an array snapshot. The instanceof test also skips null slots.
        Object[] array = set.keys();

        for (Object o : array) {
            if (o instanceof Disposable) {
                try {
                    ((Disposable)o).dispose();
                } catch (Throwable ex) {
                    // A fatal error is rethrown at once and the remaining items are not disposed.
                    // Other errors are collected so that every item still gets a dispose call.
                    Exceptions.throwIfFatal(ex);
                    if (errors == null) {
                        errors = new ArrayList<>();
                    }
                    errors.add(ex);
                }
            }
        }
        if (errors != null) {
            if (errors.size() == 1) {
                // One error is rethrown on its own; two or more are thrown together as a
                // CompositeException.
                throw ExceptionHelper.wrapOrThrow(errors.get(0));
            }
            throw new CompositeException(errors);
        }
    }

    /**
     * Returns true if this resource has been disposed.
     * @return true if this resource has been disposed
     */
    @Override
    public boolean isDisposed() {
        return disposed;
    }
}
