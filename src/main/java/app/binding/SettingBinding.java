/*
 * Wraps the setting layout, whose root is a FrameLayout, in a binding with typed fields for eleven
 * buttons, two toggle groups, two images, a RelativeLayout and three plain views. The inflate
 * overloads produce the root and defer to bind, and the private constructor resolves every field
 * by id once.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import it.hextech.stellantis.app.R;

/** View binding for R.layout.setting. */
public final class SettingBinding implements ViewBinding {
  @NonNull private final FrameLayout rootView;
  /**
   * The eleven buttons are declared in one statement and assigned in the same order in the
   * constructor.
   */
  @NonNull public final MaterialButton buttonFirst, buttonSecond, buttonThird, buttonFourth, buttonFifth,
      buttonSixth, buttonSeventh, buttonEighth, buttonNinth, buttonTenth, buttonEleventh;
  @NonNull public final MaterialButtonToggleGroup toggleGroupFirst, toggleGroupSecond;
  @NonNull public final ImageView imageFirst, imageSecond;
  @NonNull public final RelativeLayout rootRelativeLayout;
  @NonNull public final View viewFirst, viewSecond, viewThird;

  /**
   * Each lookup searches the whole tree under the root and takes the first match, so ids must be
   * unique within the layout for the fields to hit the intended views.
   */
  private SettingBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
    buttonFirst = rootView.findViewById(R.id.button_first);
    buttonSecond = rootView.findViewById(R.id.button_second);
    buttonThird = rootView.findViewById(R.id.button_third);
    buttonFourth = rootView.findViewById(R.id.button_fourth);
    buttonFifth = rootView.findViewById(R.id.button_fifth);
    buttonSixth = rootView.findViewById(R.id.button_sixth);
    buttonSeventh = rootView.findViewById(R.id.button_seventh);
    buttonEighth = rootView.findViewById(R.id.button_eighth);
    buttonNinth = rootView.findViewById(R.id.button_ninth);
    buttonTenth = rootView.findViewById(R.id.button_tenth);
    buttonEleventh = rootView.findViewById(R.id.button_eleventh);
    toggleGroupFirst = rootView.findViewById(R.id.toggle_group_first);
    toggleGroupSecond = rootView.findViewById(R.id.toggle_group_second);
    imageFirst = rootView.findViewById(R.id.image_first);
    imageSecond = rootView.findViewById(R.id.image_second);
    rootRelativeLayout = rootView.findViewById(R.id.root_relative_layout);
    viewFirst = rootView.findViewById(R.id.view_first);
    viewSecond = rootView.findViewById(R.id.view_second);
    viewThird = rootView.findViewById(R.id.view_third);
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no layout params from a parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflation never attaches by itself; the explicit addView below does, and it needs parent to
    // be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingBinding bind(@NonNull View rootView) {
    // The cast to FrameLayout fails with ClassCastException for any other root type.
    return new SettingBinding((FrameLayout) rootView);
  }
}
