/*
 * Builds the concrete binding for the Bluetooth connection screen. mapBindings gathers the root
 * into slot 0 and seven views by id into slots 1 to 7, and the private constructor casts those
 * slots into the base class parameters. The binding has no variables, so rebinding only sets and
 * clears one dirty flag. The constructor's invalidateAll requests that first pass.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import it.hextech.stellantis.app.R;

public class FragmentBtConScreenBindingImpl extends FragmentBtConScreenBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;

    @Nullable
    private static final SparseIntArray VIEWS_WITH_IDS = new SparseIntArray();
    static {
        VIEWS_WITH_IDS.put(R.id.top_logo, 1);
        VIEWS_WITH_IDS.put(R.id.bottom_logo_detail, 2);
        VIEWS_WITH_IDS.put(R.id.ani_box, 3);
        VIEWS_WITH_IDS.put(R.id.animation_view, 4);
        VIEWS_WITH_IDS.put(R.id.desc, 5);
        VIEWS_WITH_IDS.put(R.id.reg_man_button, 6);
        VIEWS_WITH_IDS.put(R.id.close_button, 7);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout root;

    public FragmentBtConScreenBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // A count of 8 covers the root plus the seven id slots.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, INCLUDES, VIEWS_WITH_IDS));
    }
    private FragmentBtConScreenBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor's parameter order, not slot order; slot 3 is
        // passed first and slot 1 last.
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[3]
            , (com.airbnb.lottie.LottieAnimationView) bindings[4]
            , (android.view.View) bindings[2]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.TextView) bindings[5]
            , (com.google.android.material.button.MaterialButton) bindings[6]
            , (android.view.View) bindings[1]
            );
        this.root = (android.widget.RelativeLayout) bindings[0];
        // Clears the mapping tag on the root before setRootTag stores this binding there.
        this.root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // A single bit is enough to mark the binding dirty, because there are no variables
                // to track one by one.
                dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Checked under the lock on this, the same lock that executeBindings uses to clear the
            // flag.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Returns true for any id without keeping the value.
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
