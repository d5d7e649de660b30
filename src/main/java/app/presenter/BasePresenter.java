package app.presenter;

import network.Scheduler;

import core.ContextHolder;

import auth.AuthProvider;

public abstract class BasePresenter {

    /**
     * l'utility per l'accesso agli endpoint
     */

    protected final Scheduler api;
    /**
     * Supplies the token returned by getAuthToken, unless a subclass overrides that method.
     */
    protected final AuthProvider authProvider;

    /**
     * Costruttore in comune ad ogni altro Presenter
     * @param api oggetto api
     * @param context contesto dove viene eseguita l'istanza del presenter
     */
    public BasePresenter(Scheduler api, ContextHolder context, AuthProvider auth) {

        this.api = api;
        authProvider = auth;
    }

    /**
     * Recupera l'auth
     * @return auth
     */
    protected String getAuthToken() {
        // AccountPresenter overrides this method and reads its own token instead of asking
        // authProvider.
        return authProvider.getAuthToken();
    }

    /**
     * Refreshes the presenter's state
     */
    public abstract void refreshState();
}
