/*
 * Holds typed references to views of the activity_ota layout and offers static factories that
 * inflate that layout and return a concrete binding. Callers reach the animation view, close
 * button, description and warning through public final fields instead of looking them up by id.
 * The fields are set once in the constructor, so they stay tied to the view tree the binding was
 * built from.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;

import it.hextech.stellantis.app.R;

public abstract class ActivityOtaBinding extends ViewDataBinding {
  @NonNull
  public final LottieAnimationView animationView;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView warning;

  protected ActivityOtaBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout aniBox, LottieAnimationView animationView, View bottomLogoDetail,
      ImageView closeButton, TextView description, View topLogo, TextView warning) {
    // The base class keeps the root and the count of observed fields; the concrete subclass passes
    // 0 here, so no field observation is set up.
    super(_bindingComponent, _root, _localFieldCount);
    this.animationView = animationView;
    this.closeButton = closeButton;
    this.description = description;
    this.warning = warning;
  }

  @NonNull
  public static ActivityOtaBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates to the two-argument form with the default binding component held by
    // DataBindingUtil.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityOtaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with a null parent and attachToParent false, so the caller must place the returned
    // binding's root view into a hierarchy itself.
    return ViewDataBinding.<ActivityOtaBinding>inflateInternal(inflater, R.layout.activity_ota, null, false, component);
  }
}
