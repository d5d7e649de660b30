/*
 * Builds the concrete binding for the code-entry screen. mapBindings fills a 27-slot array: slots
 * 0 to 2 hold the root, a coordinator layout and a code layout, and slots 3 to 26 hold views found
 * by id. The private constructor casts slots into the base class parameters and keeps the first
 * three privately. A single dirty flag drives rebinding: invalidateAll sets it and requests a
 * rebind, and executeBindings clears it without changing any view.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import it.hextech.stellantis.app.R;

public class FragmentBlockCodeBindingImpl extends FragmentBlockCodeBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;

    @Nullable
    private static final SparseIntArray VIEWS_WITH_IDS = new SparseIntArray();
    static {
        VIEWS_WITH_IDS.put(R.id.bottom_logo_detail, 3);
        VIEWS_WITH_IDS.put(R.id.help_manual_code_long, 4);
        VIEWS_WITH_IDS.put(R.id.help_code_undo, 5);
        VIEWS_WITH_IDS.put(R.id.help_code_confirm, 6);
        VIEWS_WITH_IDS.put(R.id.topbar, 7);
        VIEWS_WITH_IDS.put(R.id.code_box_row, 8);
        VIEWS_WITH_IDS.put(R.id.code_box_1, 9);
        VIEWS_WITH_IDS.put(R.id.code_box_image_1, 10);
        VIEWS_WITH_IDS.put(R.id.code_box_2, 11);
        VIEWS_WITH_IDS.put(R.id.code_box_image_2, 12);
        VIEWS_WITH_IDS.put(R.id.code_box_3, 13);
        VIEWS_WITH_IDS.put(R.id.code_box_image_3, 14);
        VIEWS_WITH_IDS.put(R.id.code_box_4, 15);
        VIEWS_WITH_IDS.put(R.id.code_box_image_4, 16);
        VIEWS_WITH_IDS.put(R.id.code_box_5, 17);
        VIEWS_WITH_IDS.put(R.id.code_box_image_5, 18);
        VIEWS_WITH_IDS.put(R.id.code_box_6, 19);
        VIEWS_WITH_IDS.put(R.id.code_box_image_6, 20);
        VIEWS_WITH_IDS.put(R.id.code_button_1, 21);
        VIEWS_WITH_IDS.put(R.id.code_button_2, 22);
        VIEWS_WITH_IDS.put(R.id.cancel_button, 23);
        VIEWS_WITH_IDS.put(R.id.confirm_button, 24);
        VIEWS_WITH_IDS.put(R.id.help_back, 25);
        VIEWS_WITH_IDS.put(R.id.close_help_button, 26);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout root;
    /**
     * Taken from slot 1 and kept private, with no public field in the base class.
     */
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout coordinatorLayout;
    @NonNull
    private final android.widget.RelativeLayout codeLayout;

    public FragmentBlockCodeBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The size 27 covers slots 0 to 26; any new id slot above 26 needs a larger count here.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 27, INCLUDES, VIEWS_WITH_IDS));
    }
    private FragmentBlockCodeBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor's parameter order rather than slot order.
        // bottomLogoDetail from slot 3 goes first and cancelButton from slot 23 second, while
        // topBar from slot 7 goes last.
        super(bindingComponent, root, 0
            , (android.view.View) bindings[3]
            , (com.google.android.material.button.MaterialButton) bindings[23]
            , (com.google.android.material.button.MaterialButton) bindings[26]
            , (android.widget.RelativeLayout) bindings[9]
            , (android.widget.RelativeLayout) bindings[11]
            , (android.widget.RelativeLayout) bindings[13]
            , (android.widget.RelativeLayout) bindings[15]
            , (android.widget.RelativeLayout) bindings[17]
            , (android.widget.RelativeLayout) bindings[19]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.ImageView) bindings[14]
            , (android.widget.ImageView) bindings[16]
            , (android.widget.ImageView) bindings[18]
            , (android.widget.ImageView) bindings[20]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.ImageView) bindings[21]
            , (android.widget.ImageView) bindings[22]
            , (com.google.android.material.button.MaterialButton) bindings[24]
            , (android.widget.RelativeLayout) bindings[25]
            , (android.view.View) bindings[6]
            , (android.view.View) bindings[5]
            , (android.view.View) bindings[4]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[7]
            );
        this.root = (android.widget.RelativeLayout) bindings[0];
        // Each of the three privately held views has its mapping tag cleared before setRootTag
        // attaches this binding to the root.
        this.root.setTag(null);
        this.coordinatorLayout = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[1];
        this.coordinatorLayout.setTag(null);
        this.codeLayout = (android.widget.RelativeLayout) bindings[2];
        this.codeLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                dirtyFlags = 0x1L;
        }
        // Schedules a pass that ends in executeBindings, which here only resets the flag.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The lock on this guards every read and write of dirtyFlags across invalidateAll,
            // hasPendingBindings and executeBindings.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Any id is accepted and reported as set; nothing is stored.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            this.dirtyFlags = 0;
        }
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
}
