/*
 * Holds typed references to a Bluetooth connection screen's animation view, close button and a
 * button, and offers static factories that inflate fragment_bt_con_screen. The fields are assigned
 * once in the constructor, so each binding keeps pointing at the view tree it was built from.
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
import com.google.android.material.button.MaterialButton;

import it.hextech.stellantis.app.R;

public abstract class FragmentBtConScreenBinding extends ViewDataBinding {
  @NonNull
  public final LottieAnimationView animationView;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final MaterialButton regManButton;

  /**
   * The parameter order must stay in step with the subclass, which passes slots by position.
   */
  protected FragmentBtConScreenBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout aniBox, LottieAnimationView animationView, View bottomLogoDetail,
      ImageView closeButton, TextView description, MaterialButton regManButton, View topLogo) {
    // Passes a field count of 0 from the subclass, so no observable fields are tracked.
    super(_bindingComponent, _root, _localFieldCount);
    this.animationView = animationView;
    this.closeButton = closeButton;
    this.regManButton = regManButton;
  }

  @NonNull
  public static FragmentBtConScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses the default binding component from DataBindingUtil.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentBtConScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates without a parent or attachment; the caller must add the root view.
    return ViewDataBinding.<FragmentBtConScreenBinding>inflateInternal(inflater, R.layout.fragment_bt_con_screen, null, false, component);
  }
}
