/*
 * Holds typed references to the add-user form views: an email text field, the input layout that
 * wraps it, and a button. Static factories inflate fragment_add_user and return the concrete
 * binding. The fields are assigned once in the constructor and never change.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import it.hextech.stellantis.app.R;

public abstract class FragmentAddUserBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton regManButton;

  @NonNull
  public final TextInputEditText textEmail;

  @NonNull
  public final TextInputLayout textEmailLayout;

  protected FragmentAddUserBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View bottomLogoDetail, MaterialButton regManButton, TextInputEditText textEmail,
      TextInputLayout textEmailLayout, View topLogo) {
    // A field count of 0 reaches the base class from the concrete subclass, so no observable
    // fields are registered.
    super(_bindingComponent, _root, _localFieldCount);
    this.regManButton = regManButton;
    this.textEmail = textEmail;
    this.textEmailLayout = textEmailLayout;
  }

  @NonNull
  public static FragmentAddUserBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses the default binding component from DataBindingUtil and forwards to the two-argument
    // form.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentAddUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates without a parent and without attaching, so the caller adds the root view, for
    // example by returning it from a fragment's onCreateView.
    return ViewDataBinding.<FragmentAddUserBinding>inflateInternal(inflater, R.layout.fragment_add_user, null, false, component);
  }
}
