/*
 * Builds the concrete binding for activity_ota by collecting the inflated views into an array of
 * slots and handing selected slots to the base constructor. The binding holds no data variables,
 * so its rebind cycle tracks a single dirty value. The constructor calls invalidateAll, which sets
 * the flag and requests a rebind; executeBindings then only clears the flag and touches no view.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import it.hextech.stellantis.app.R;

public class ActivityOtaBindingImpl extends ActivityOtaBinding {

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
        VIEWS_WITH_IDS.put(R.id.warning, 6);
        VIEWS_WITH_IDS.put(R.id.close_button, 7);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout root;

    public ActivityOtaBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The array size 8 covers the root slot 0 plus the seven id slots 1 to 7, so it must grow
        // with any slot added to VIEWS_WITH_IDS.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, INCLUDES, VIEWS_WITH_IDS));
    }
    private ActivityOtaBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[3]
            , (com.airbnb.lottie.LottieAnimationView) bindings[4]
            , (android.view.View) bindings[2]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.TextView) bindings[5]
            , (android.view.View) bindings[1]
            , (android.widget.TextView) bindings[6]
            );
        this.root = (android.widget.RelativeLayout) bindings[0];
        // Clears the root's tag used during mapping, then setRootTag records this binding on the
        // root view so it can later be found from that view.
        this.root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0 is the only flag in use, since there are no variables to mark dirty one by
                // one.
                dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Accepts any variable id and returns true without storing anything.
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
