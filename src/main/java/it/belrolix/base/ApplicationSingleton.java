package it.belrolix.base;

import android.app.Application;

/**
 * The app's Application: holds the one event bus and sets up the services the screens share.
 */
public class ApplicationSingleton extends Application {

    private final EventBus eventBus = new EventBus();

    @Override
    public void onCreate() {
        super.onCreate();
        com.facebook.FacebookSdk.sdkInitialize(this);
        // as firebase-common's init provider would: the options come from the google_* strings
        com.google.firebase.FirebaseApp.initializeApp(this);
        AppServices.init(this);
    }

    public EventBus getEventBus() {
        return eventBus;
    }
}
