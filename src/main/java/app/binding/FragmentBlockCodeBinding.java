/*
 * Holds typed references to a code-entry screen: six code boxes, each with an image view, two code
 * buttons, cancel and confirm buttons, and a help panel with a close button and three help views.
 * Static factories inflate fragment_block_code and return the concrete binding. Each constructor
 * parameter is assigned to the field of the same name, so callers can index boxes and images by
 * their shared number, for example codeBox3 and codeBoxImage3.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;

import it.hextech.stellantis.app.R;

public abstract class FragmentBlockCodeBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton cancelButton;

  @NonNull
  public final MaterialButton closeHelpButton;

  @NonNull
  public final RelativeLayout codeBox1;

  @NonNull
  public final RelativeLayout codeBox2;

  @NonNull
  public final RelativeLayout codeBox3;

  @NonNull
  public final RelativeLayout codeBox4;

  @NonNull
  public final RelativeLayout codeBox5;

  @NonNull
  public final RelativeLayout codeBox6;

  @NonNull
  public final ImageView codeBoxImage1;

  @NonNull
  public final ImageView codeBoxImage2;

  @NonNull
  public final ImageView codeBoxImage3;

  @NonNull
  public final ImageView codeBoxImage4;

  @NonNull
  public final ImageView codeBoxImage5;

  @NonNull
  public final ImageView codeBoxImage6;

  @NonNull
  public final ImageView codeButton1;

  @NonNull
  public final ImageView codeButton2;

  @NonNull
  public final MaterialButton confirmButton;

  @NonNull
  public final RelativeLayout helpBack;

  @NonNull
  public final View helpCodeConfirm;

  @NonNull
  public final View helpCodeUndo;

  @NonNull
  public final View helpManualCodeLong;

  /**
   * The parameter order must match the argument order in the concrete subclass, which casts each
   * slot by position; swapping two parameters of the same type, such as codeBox1 and codeBox2,
   * would still compile but bind the wrong views.
   */
  protected FragmentBlockCodeBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View bottomLogoDetail, MaterialButton cancelButton, MaterialButton closeHelpButton,
      RelativeLayout codeBox1, RelativeLayout codeBox2, RelativeLayout codeBox3,
      RelativeLayout codeBox4, RelativeLayout codeBox5, RelativeLayout codeBox6,
      ImageView codeBoxImage1, ImageView codeBoxImage2, ImageView codeBoxImage3,
      ImageView codeBoxImage4, ImageView codeBoxImage5, ImageView codeBoxImage6,
      LinearLayout codeBoxRow, ImageView codeButton1, ImageView codeButton2,
      MaterialButton confirmButton, RelativeLayout helpBack, View helpCodeConfirm,
      View helpCodeUndo, View helpManualCodeLong, ConstraintLayout topBar) {
    // The field count of 0 from the subclass means no observable fields are tracked.
    super(_bindingComponent, _root, _localFieldCount);
    this.cancelButton = cancelButton;
    this.closeHelpButton = closeHelpButton;
    this.codeBox1 = codeBox1;
    this.codeBox2 = codeBox2;
    this.codeBox3 = codeBox3;
    this.codeBox4 = codeBox4;
    this.codeBox5 = codeBox5;
    this.codeBox6 = codeBox6;
    // The six image fields pair by number with the six box fields, so code that walks the boxes
    // can use the same index for both.
    this.codeBoxImage1 = codeBoxImage1;
    this.codeBoxImage2 = codeBoxImage2;
    this.codeBoxImage3 = codeBoxImage3;
    this.codeBoxImage4 = codeBoxImage4;
    this.codeBoxImage5 = codeBoxImage5;
    this.codeBoxImage6 = codeBoxImage6;
    this.codeButton1 = codeButton1;
    this.codeButton2 = codeButton2;
    this.confirmButton = confirmButton;
    this.helpBack = helpBack;
    this.helpCodeConfirm = helpCodeConfirm;
    this.helpCodeUndo = helpCodeUndo;
    this.helpManualCodeLong = helpManualCodeLong;
  }

  @NonNull
  public static FragmentBlockCodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Forwards to the two-argument factory with the default binding component from
    // DataBindingUtil.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentBlockCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attachment; the caller is responsible for placing the root
    // view.
    return ViewDataBinding.<FragmentBlockCodeBinding>inflateInternal(inflater, R.layout.fragment_block_code, null, false, component);
  }
}
