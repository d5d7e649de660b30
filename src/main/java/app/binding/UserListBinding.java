/*
 * Gives typed access to the user list layout: a primary and a secondary text, email texts numbered
 * 2 to 8, and add and delete buttons for each of those numbers. As in the other bindings, inflate
 * creates the tree and calls bind, and the constructor resolves all 23 views by id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;

import it.hextech.stellantis.app.R;

/** View binding for R.layout.user_list. */
public final class UserListBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;
  /**
   * Numbering starts at 2 for the emails and buttons, the same range of slots AddUserFragment
   * accepts.
   */
  @NonNull public final TextView userPrimaryText, userSecondaryText, email2Text, email3Text, email4Text,
      email5Text, email6Text, email7Text, email8Text;
  @NonNull public final MaterialButton addEmail2Button, addEmail3Button, addEmail4Button, addEmail5Button,
      addEmail6Button, addEmail7Button, addEmail8Button;
  @NonNull public final MaterialButton deleteEmail2Button, deleteEmail3Button, deleteEmail4Button,
      deleteEmail5Button, deleteEmail6Button, deleteEmail7Button, deleteEmail8Button;

  /**
   * Each numbered text, add button and delete button is looked up by an id carrying the same
   * number, e.g. email3_text, add_email3_button and delete_email3_button for 3.
   */
  private UserListBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    userPrimaryText = rootView.findViewById(R.id.user_primary_text);
    userSecondaryText = rootView.findViewById(R.id.user_secondary_text);
    email2Text = rootView.findViewById(R.id.email2_text);
    email3Text = rootView.findViewById(R.id.email3_text);
    email4Text = rootView.findViewById(R.id.email4_text);
    email5Text = rootView.findViewById(R.id.email5_text);
    email6Text = rootView.findViewById(R.id.email6_text);
    email7Text = rootView.findViewById(R.id.email7_text);
    email8Text = rootView.findViewById(R.id.email8_text);
    addEmail2Button = rootView.findViewById(R.id.add_email2_button);
    addEmail3Button = rootView.findViewById(R.id.add_email3_button);
    addEmail4Button = rootView.findViewById(R.id.add_email4_button);
    addEmail5Button = rootView.findViewById(R.id.add_email5_button);
    addEmail6Button = rootView.findViewById(R.id.add_email6_button);
    addEmail7Button = rootView.findViewById(R.id.add_email7_button);
    addEmail8Button = rootView.findViewById(R.id.add_email8_button);
    deleteEmail2Button = rootView.findViewById(R.id.delete_email2_button);
    deleteEmail3Button = rootView.findViewById(R.id.delete_email3_button);
    deleteEmail4Button = rootView.findViewById(R.id.delete_email4_button);
    deleteEmail5Button = rootView.findViewById(R.id.delete_email5_button);
    deleteEmail6Button = rootView.findViewById(R.id.delete_email6_button);
    deleteEmail7Button = rootView.findViewById(R.id.delete_email7_button);
    deleteEmail8Button = rootView.findViewById(R.id.delete_email8_button);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UserListBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's layout attributes are not applied and the view is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UserListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attaching is done manually afterwards, so attachToParent true with a null parent throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.user_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UserListBinding bind(@NonNull View rootView) {
    // bind casts the root to LinearLayout; a different root type throws ClassCastException.
    return new UserListBinding((LinearLayout) rootView);
  }
}
