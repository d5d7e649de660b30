/*
 * Binds the email sign-up form. The inflate overloads create the layout and bind wraps its root.
 * The constructor resolves the email, password and confirm-password inputs with their layouts,
 * plus regManButton.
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

/** View binding for R.layout.signup_email: the email sign-up form. */
public final class SignupEmailBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;
  @NonNull public final TextInputEditText emailText;
  @NonNull public final TextInputLayout emailLayout;
  @NonNull public final TextInputEditText passwordText;
  @NonNull public final TextInputLayout passwordLayout;
  @NonNull public final TextInputEditText confirmPasswordText;
  @NonNull public final TextInputLayout confirmPasswordLayout;
  @NonNull public final MaterialButton regManButton;

  /**
   * Text is read from the TextInputEditText fields, while hints and error messages belong on the
   * matching TextInputLayout fields.
   */
  private SignupEmailBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    emailText = rootView.findViewById(R.id.email_text);
    emailLayout = rootView.findViewById(R.id.email_layout);
    passwordText = rootView.findViewById(R.id.password_text);
    passwordLayout = rootView.findViewById(R.id.password_layout);
    confirmPasswordText = rootView.findViewById(R.id.confirm_password_text);
    confirmPasswordLayout = rootView.findViewById(R.id.confirm_password_layout);
    // All lookups run once, here, so the fields stay tied to this inflated tree.
    regManButton = rootView.findViewById(R.id.reg_man_button);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SignupEmailBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent skips both layout-param resolution and attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SignupEmailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attachment is done by hand afterwards, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.signup_email, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SignupEmailBinding bind(@NonNull View rootView) {
    // Only a LinearLayout root can be wrapped; any other type throws ClassCastException.
    return new SignupEmailBinding((LinearLayout) rootView);
  }
}
