package app.disposable;

/**
 * A resource that can be released and asked whether it has been.
 */
public interface Disposable extends io.reactivex.disposables.Disposable {

    /**
     * Disponi la risorsa e libera tutto il necessario.
     */
    void dispose();

    /**
     * Restituisci vero se la risorsa è stata disposta.
     */
    boolean isDisposed();

}
