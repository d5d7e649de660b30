package app.util;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

/** Starts an activity for its result and hands the result to the callback given at launch. */
public class ActivityLauncher<I, O> {

    private final ActivityResultLauncher<I> launcher;
    private ActivityResultCallback<O> callback;

    private ActivityLauncher(ActivityResultCaller caller, ActivityResultContract<I, O> contract) {
        launcher = caller.registerForActivityResult(contract, result -> {
            if (callback != null) callback.onActivityResult(result);
        });
    }

    /** Must run before the activity is created, e.g. as a field initializer. */
    public static ActivityLauncher<Intent, ActivityResult> register(ActivityResultCaller caller) {
        return new ActivityLauncher<>(caller, new ActivityResultContracts.StartActivityForResult());
    }

    public void launch(I input, ActivityResultCallback<O> callback) {
        this.callback = callback;
        launcher.launch(input);
    }
}
