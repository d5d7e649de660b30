/*
 * Binds the dashboard layout, whose root is a RelativeLayout and which has no layout variables.
 * The public constructor lets mapBindings fill an array with the root and 31 id-mapped views, and
 * the private one casts each slot into the superclass fields. Binding work only tracks dirtyFlags
 * under the instance lock: invalidateAll marks them and requests a rebind, executeBindings clears
 * them, and hasPendingBindings reports whether any remain.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import it.hextech.stellantis.app.R;

/**
 * Slot 0 is the root; slots 1 to 31 come from VIEWS_WITH_IDS.
 */
public class FragmentDashboardBindingImpl extends FragmentDashboardBinding {

    /**
     * There are no included layouts, so mapBindings works from the id table alone.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;

    @Nullable
    private static final SparseIntArray VIEWS_WITH_IDS = new SparseIntArray();
    static {
        // Each put maps a view id to its array slot, and mapBindings stores the view with that id
        // at that index, so each slot must be unique and below 32.
        VIEWS_WITH_IDS.put(R.id.scroll_view, 1);
        VIEWS_WITH_IDS.put(R.id.speed_gauge, 2);
        VIEWS_WITH_IDS.put(R.id.fuel_gauge, 3);
        VIEWS_WITH_IDS.put(R.id.headline, 4);
        VIEWS_WITH_IDS.put(R.id.extra_text, 5);
        VIEWS_WITH_IDS.put(R.id.status_row, 6);
        VIEWS_WITH_IDS.put(R.id.icon, 7);
        VIEWS_WITH_IDS.put(R.id.logo, 8);
        VIEWS_WITH_IDS.put(R.id.label, 9);
        VIEWS_WITH_IDS.put(R.id.title, 10);
        VIEWS_WITH_IDS.put(R.id.divider, 11);
        VIEWS_WITH_IDS.put(R.id.left_layout, 12);
        VIEWS_WITH_IDS.put(R.id.left_icon, 13);
        VIEWS_WITH_IDS.put(R.id.subtitle, 14);
        VIEWS_WITH_IDS.put(R.id.right_layout, 15);
        VIEWS_WITH_IDS.put(R.id.right_icon, 16);
        VIEWS_WITH_IDS.put(R.id.value, 17);
        VIEWS_WITH_IDS.put(R.id.bottom_layout, 18);
        VIEWS_WITH_IDS.put(R.id.bottom_icon, 19);
        VIEWS_WITH_IDS.put(R.id.footer, 20);
        VIEWS_WITH_IDS.put(R.id.fab, 21);
        VIEWS_WITH_IDS.put(R.id.spacer, 22);
        VIEWS_WITH_IDS.put(R.id.container, 23);
        VIEWS_WITH_IDS.put(R.id.divider1, 24);
        VIEWS_WITH_IDS.put(R.id.divider2, 25);
        VIEWS_WITH_IDS.put(R.id.divider3, 26);
        VIEWS_WITH_IDS.put(R.id.divider4, 27);
        VIEWS_WITH_IDS.put(R.id.divider5, 28);
        VIEWS_WITH_IDS.put(R.id.divider6, 29);
        VIEWS_WITH_IDS.put(R.id.divider7, 30);
        VIEWS_WITH_IDS.put(R.id.action_button, 31);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout root;

    public FragmentDashboardBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 32 is the root plus 31 mapped ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 32, INCLUDES, VIEWS_WITH_IDS));
    }
    /**
     * For example, the first view argument is slot 10, the title as a TextView, and the third is
     * slot 31, the action button as a MaterialButton. A wrong slot here throws ClassCastException
     * or binds the wrong view.
     */
    private FragmentDashboardBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts follow the superclass parameter order.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[10]
            , (android.view.View) bindings[11]
            , (com.google.android.material.button.MaterialButton) bindings[31]
            , (android.widget.LinearLayout) bindings[12]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.TextView) bindings[14]
            , (android.widget.LinearLayout) bindings[15]
            , (android.widget.ImageView) bindings[16]
            , (android.widget.TextView) bindings[17]
            , (android.widget.RelativeLayout) bindings[23]
            , (android.view.View) bindings[24]
            , (android.view.View) bindings[25]
            , (android.view.View) bindings[26]
            , (android.view.View) bindings[27]
            , (android.view.View) bindings[28]
            , (android.view.View) bindings[29]
            , (android.view.View) bindings[30]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.TextView) bindings[9]
            , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[21]
            , (android.widget.ScrollView) bindings[1]
            , (it.belrolix.base.utils.widget.CircularSeekBar) bindings[2]
            , (it.belrolix.base.utils.widget.CircularSeekBar) bindings[3]
            , (android.view.View) bindings[22]
            , (android.widget.TextView) bindings[4]
            , (android.widget.LinearLayout) bindings[18]
            , (android.widget.ImageView) bindings[19]
            , (android.widget.TextView) bindings[20]
            , (android.widget.TextView) bindings[5]
            );
        this.root = (android.widget.RelativeLayout) bindings[0];
        // setTag(null) clears the root's plain tag; setRootTag then links the root to this binding
        // so the binding can be found from the view.
        this.root.setTag(null);
        setRootTag(root);
        // This runs after the field initializer has set dirtyFlags to all ones and lowers it to
        // 0x1, so the binding reports pending work until its first executeBindings.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any nonzero value means pending; 0x1 is the only bit set here.
                dirtyFlags = 0x1L;
        }
        // requestRebind is called outside the lock, so scheduling the rebind never happens while
        // this binding's monitor is held.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The read takes the same lock as the writers, so a flag set on another thread is seen
            // here.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Nothing is stored for any id, and the result is true whatever is passed.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so no change is ever reported.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Only the flags are cleared, as no view holds a bound expression; this ends the
            // pending state that hasPendingBindings reports.
            this.dirtyFlags = 0;
        }
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
}
