package splash;

import android.view.View;

/** The splash view that the startup and login screens show while they work. */
public class SplashScreen {

    private final View view;

    public SplashScreen(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
