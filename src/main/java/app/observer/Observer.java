package app.observer;

import app.disposable.Disposable;

/**
 * An RxJava observer that hands its subscription on as the app's own {@link Disposable}.
 */
public abstract class Observer<T> implements io.reactivex.Observer<T> {

    @Override
    public final void onSubscribe(io.reactivex.disposables.Disposable d) {
        onSubscribe(d instanceof Disposable ? (Disposable) d : new Disposable() {
            @Override
            public void dispose() {
                d.dispose();
            }

            @Override
            public boolean isDisposed() {
                return d.isDisposed();
            }
        });
    }

    public abstract void onSubscribe(Disposable d);
}
