/*
 * Binds the profile form layout to typed fields. inflate builds the view tree and bind wraps an
 * existing root. The private constructor looks each child up once by id, so callers reach the
 * third input, country, birthdate and button without calling findViewById.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import it.hextech.stellantis.app.R;

/** View binding for R.layout.fb_profile: the profile completion form. */
public final class FbProfileBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;
  @NonNull public final TextInputEditText thirdInput;
  @NonNull public final TextInputLayout thirdInputLayout;
  @NonNull public final TextInputEditText textCountry;
  @NonNull public final TextInputLayout textCountryLayout;
  @NonNull public final TextInputEditText textBirthdate;
  @NonNull public final TextInputLayout textBirthdateLayout;
  @NonNull public final MaterialButton button;

  /**
   * Every field is filled here and never reassigned, so a binding reflects the tree it was built
   * from.
   */
  private FbProfileBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    thirdInput = rootView.findViewById(R.id.third_input);
    thirdInputLayout = rootView.findViewById(R.id.third_input_layout);
    textCountry = rootView.findViewById(R.id.text_country);
    textCountryLayout = rootView.findViewById(R.id.text_country_layout);
    textBirthdate = rootView.findViewById(R.id.text_birthdate);
    textBirthdateLayout = rootView.findViewById(R.id.text_birthdate_layout);
    button = rootView.findViewById(R.id.button);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FbProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FbProfileBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed only so the root's layout attributes are resolved; attaching is done by
    // hand below, so attachToParent true with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.fb_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FbProfileBinding bind(@NonNull View rootView) {
    // A root that is not a LinearLayout fails with ClassCastException.
    return new FbProfileBinding((LinearLayout) rootView);
  }
}
