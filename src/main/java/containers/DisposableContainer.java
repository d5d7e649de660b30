package containers;

import io.reactivex.disposables.Disposable;

/**
 * Holds disposables: add, remove (without disposing) and removeAndDispose.
 */
public interface DisposableContainer {

    boolean add(Disposable d);

    boolean remove(Disposable d);

    boolean removeAndDispose(Disposable d);
}
