/*
 * Gives typed access to the email login form. Either inflate overload creates the layout and hands
 * its root to bind. bind builds the binding, whose constructor resolves the email and password
 * inputs and the four buttons by id.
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

/** View binding for R.layout.login_email: the email login form. */
public final class LoginEmailBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;
  @NonNull public final TextInputEditText emailInput;
  @NonNull public final TextInputLayout emailInputLayout;
  @NonNull public final TextInputEditText passwordInput;
  @NonNull public final TextInputLayout passwordInputLayout;
  @NonNull public final MaterialButton buttonNext;
  @NonNull public final MaterialButton buttonSignUp;
  @NonNull public final MaterialButton buttonGoogle;
  @NonNull public final MaterialButton buttonApple;

  /**
   * Lookups happen once at construction and the fields are final, so re-inflating the layout needs
   * a new binding.
   */
  private LoginEmailBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    emailInput = rootView.findViewById(R.id.email_input);
    emailInputLayout = rootView.findViewById(R.id.email_input_layout);
    passwordInput = rootView.findViewById(R.id.password_input);
    passwordInputLayout = rootView.findViewById(R.id.password_input_layout);
    buttonNext = rootView.findViewById(R.id.button_next);
    buttonSignUp = rootView.findViewById(R.id.button_sign_up);
    buttonGoogle = rootView.findViewById(R.id.button_google);
    buttonApple = rootView.findViewById(R.id.button_apple);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginEmailBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, LayoutInflater ignores the root's layout_ attributes and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginEmailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToParent is not forwarded; the view is added after inflation instead, which needs a
    // non-null parent when true.
    View root = inflater.inflate(R.layout.login_email, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginEmailBinding bind(@NonNull View rootView) {
    // bind only casts and wraps; passing a view of another layout type throws ClassCastException.
    return new LoginEmailBinding((LinearLayout) rootView);
  }
}
