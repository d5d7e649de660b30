/*
 * Screen that starts scooter registration either by manual entry or by scanning a QR code. Tapping
 * the QR icon checks camera permission, asking for it when missing, then opens a QR-only scanner.
 * The scanned text must be exactly 11 letters or digits before it is passed to the presenter's
 * checkSerial. The presenter receives this fragment as its RegistrationView, whose methods open
 * vehicle registration with a serial or show the in-use and lookup-error dialogs.
 */
package app.registration;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.dialog.UpdateDialogs;

import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import it.hextech.stellantis.app.R;
import it.belrolix.base.network.services.vehicle.model.VehicleSerial;
import it.belrolix.base.utils.widget.MessageUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fragments.BaseFragment;

public class ScooterRegistrationFragment extends BaseFragment implements RegistrationView {


    /**
     * Created lazily in onCreateView, so it is null until the view is first built.
     */
    public ScooterRegistrationPresenter presenter;

    private ActivityResultLauncher<String> cameraPermissionLauncher;

    public ScooterRegistrationFragment () {
        // Registered in the constructor because AndroidX requires result launchers to be
        // registered before the fragment reaches STARTED; the granted flag is routed to
        // onCameraPermissionResult.
        cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                isGranted -> onCameraPermissionResult(isGranted));
    }

    private void bindViews() {
        // bind OnClick
        rootView.findViewById(R.id.reg_man_button)
                .setOnClickListener(this::onManualButtonClick);

        rootView.findViewById(R.id.qricon)
                .setOnClickListener(this::onQrIconClick);
    }

    private void onManualButtonClick(View v) {
        activity.getNavigator()
                .openManualRegistration();
    }

    private void onQrIconClick(View v) {
        requestCameraPermission();
    }

    private void onCameraPermissionResult(Boolean isGranted) {
        if (isGranted ) {
            startQrScanner();
        } else {
            // A denied permission only shows a long snackbar, and the scanner is not opened.
            MessageUtils.show(activity, getString(R.string.ASK_FOR_PERMISSION_TEXT), Snackbar.LENGTH_LONG);
        }
    }

    private void onScanResult(ActivityResult result) {
        // Any other result code, such as the user backing out of the scanner, is ignored silently.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                String content = data.getStringExtra(Intents.Scan.RESULT);
                // matches() requires the whole text to fit, so "ABC12345678" passes while a
                // 10-character or hyphenated code shows the serial error.
                Pattern serialPattern = Pattern.compile("[A-Za-z0-9]{11}");
                Matcher matcher = serialPattern.matcher(content);
                if (matcher.matches())
                    presenter.checkSerial(content);
                else
                    MessageUtils.show(activity, getString(R.string.COD_TELAIO_ERROR_TEXT), Snackbar.LENGTH_SHORT);
            } else
                activity.showGenericError();
        }
    }

    private void requestCameraPermission() {
        // When permission is already granted, the request is skipped and the scanner opens
        // directly.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        } else {
            startQrScanner();
        }
    }

    public static ScooterRegistrationFragment newInstance () {
        return new ScooterRegistrationFragment();
    }

    private void startQrScanner() {
        // Configures a silent, orientation-locked scan that accepts only QR codes and shows a
        // localized framing prompt.
        final IntentIntegrator scanSetup = new IntentIntegrator(activity);
        scanSetup.setBeepEnabled(false);
        scanSetup.setOrientationLocked(true);
        scanSetup.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        scanSetup.setPrompt(getString(R.string.INQUADRA_QR));

        // The intent is launched through the activity's shared launcher, with onScanResult as the
        // callback for this launch.
        activity.activityResultLauncher.launch(scanSetup.createScanIntent(), this::onScanResult);
    }

    @Override
    public         @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The view is kept across onCreateView calls, so inflating and binding click listeners
        // happen once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_reg_scooter, container, false);
            bindViews();
        }


        if (presenter == null) {
            presenter = new ScooterRegistrationPresenter(this);
        }

        return rootView;
    }


    @Override
    public void submitSerial(VehicleSerial serial) {
        this.activity.getNavigator()
                .openVehicleRegistration(serial);
    }

    @Override
    public void showSerialInUse() {
        UpdateDialogs.showSerialInUse(activity);
    }

    @Override
    public void showSerialLookupError() {
        UpdateDialogs.showSerialLookupError(activity);
    }

    @Override
    public boolean isBackEnabled() {
        return true;
    }

}
