/*
 * onCreate sets up display metrics and portrait before calling super, keeps the application object
 * and finishes when Bluetooth LE is missing. checkPlayServices and the Play Services resolution
 * dialog both end in onActivityResult with request code 1972, where a successful result requests
 * the messaging token and logs it. showContent, hideContent and showGenericError all act on
 * contentLayout, which is never assigned here, so it has to be set before they run.
 */
package app.startup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;

import app.dialog.BleDialogs;
import app.logging.Logger;
import app.util.ActivityLauncher;
import app.display.DisplayHelper;

import it.hextech.stellantis.app.R;
import it.belrolix.base.ApplicationSingleton;
import it.belrolix.base.utils.widget.MessageUtils;

/**
 * Base of the app's activities: locks portrait, closes when the device lacks Bluetooth LE, and
 * requests the messaging token once Play Services is available.
 */
public class BaseActivity extends FragmentActivity
{
    protected ApplicationSingleton application;
    protected RelativeLayout contentLayout;
    /**
     * Built by a field initializer, so it exists as soon as the activity is constructed, before
     * onCreate.
     */
    public final ActivityLauncher<Intent, ActivityResult> activityResultLauncher = ActivityLauncher.register(this);

    /**
     * A failed task returns without logging, and a successful task logs its token only when it is
     * non-null.
     */
    private static void handleTokenResult(Task<String> task) {
        if (!task.isSuccessful()) {
            task.getException();
            return;
        }

        String token = task.getResult();
        if (token != null)
            Logger.log(token);
    }

    private void openLocationSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    private boolean checkBleSupport()
    {
        // Shows a long toast and returns false, and onCreate then finishes the activity.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.no_ble, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public void showGenericError()
    {
        // The content is hidden before the snackbar appears, so the error replaces the screen
        // rather than overlaying it.
        hideContent();
        MessageUtils.show(this, getString(R.string.errore_generico), Snackbar.LENGTH_SHORT);
    }

    public void showContent()
    {
        contentLayout.setVisibility(View.VISIBLE);
    }

    public void promptLocationSettings()
    {
        BleDialogs.showPositionSettingDenied(this, this::openLocationSettings);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Play Services check, also reported directly by checkPlayServices()
            case 1972:
            {
                // A cancelled resolution dialog reports a result other than RESULT_OK, so no token
                // is requested.
                if (resultCode == RESULT_OK)
                {
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(BaseActivity::handleTokenResult);
                }
                break;
            }
            default:
                // Every other request code keeps the framework's default handling.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Display metrics and the orientation are set before super.onCreate, ahead of any view
        // inflation that could use them.
        DisplayHelper.init(getResources(), getWindowManager());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        application = (ApplicationSingleton) getApplication();
        // finish() does not stop the rest of onCreate, so subclasses still run their own onCreate
        // code after this returns.
        if (!checkBleSupport()) finish();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        System.gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action bar's home or up item behaves exactly like the back key.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public ApplicationSingleton getAppInstance()
    {
        return application;
    }

    public void hideContent()
    {
        contentLayout.setVisibility(View.GONE);
    }

    protected void checkPlayServices()
    {
        GoogleApiAvailability playServices = GoogleApiAvailability.getInstance();
        int result = playServices.isGooglePlayServicesAvailable(this);
        if (result == ConnectionResult.SUCCESS)
        {
            // Success reuses the dialog result path by calling onActivityResult with RESULT_OK and
            // null data, so the token request lives in one place.
            onActivityResult(1972, Activity.RESULT_OK, null);
            return;
        }
        // An unresolvable error shows no dialog and requests no token.
        if (playServices.isUserResolvableError(result))
        playServices.showErrorDialogFragment(this, result, 1972);
    }
}
