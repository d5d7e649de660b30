/*
 * Maps the five layouts of the module to their binding classes for the data-binding runtime. The
 * runtime asks for a binding by layout id and view, or for a layout id by root tag. Each layout's
 * root carries a tag of the form layout/<name>_0. Both lookups list the same five pairs, so adding
 * a layout means extending both.
 */
package it.hextech.stellantis.app;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.binding.ActivityOtaBindingImpl;
import app.binding.FragmentAddUserBindingImpl;
import app.binding.FragmentBlockCodeBindingImpl;
import app.binding.FragmentBtConScreenBindingImpl;
import app.binding.FragmentDashboardBindingImpl;

/** The module mapper the data-binding compiler generates: layout id and root tag to the binding. */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Both the id and the root's tag must match, so a view inflated from another layout, or
        // one with no tag, falls through to null.
        Object tag = view.getTag();
        if (layoutId == R.layout.activity_ota && "layout/activity_ota_0".equals(tag)) {
            return new ActivityOtaBindingImpl(component, view);
        } else if (layoutId == R.layout.fragment_add_user && "layout/fragment_add_user_0".equals(tag)) {
            return new FragmentAddUserBindingImpl(component, view);
        } else if (layoutId == R.layout.fragment_block_code && "layout/fragment_block_code_0".equals(tag)) {
            return new FragmentBlockCodeBindingImpl(component, view);
        } else if (layoutId == R.layout.fragment_bt_con_screen && "layout/fragment_bt_con_screen_0".equals(tag)) {
            return new FragmentBtConScreenBindingImpl(component, view);
        } else if (layoutId == R.layout.fragment_dashboard && "layout/fragment_dashboard_0".equals(tag)) {
            return new FragmentDashboardBindingImpl(component, view);
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // No multi-root layout is mapped, so every id gives null.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // A null tag becomes an empty string, because a switch on a null String throws. It then
        // ends at 0, the answer for no layout.
        switch (tag == null ? "" : tag) {
            case "layout/activity_ota_0": return R.layout.activity_ota;
            case "layout/fragment_add_user_0": return R.layout.fragment_add_user;
            case "layout/fragment_block_code_0": return R.layout.fragment_block_code;
            case "layout/fragment_bt_con_screen_0": return R.layout.fragment_bt_con_screen;
            case "layout/fragment_dashboard_0": return R.layout.fragment_dashboard;
            default: return 0;
        }
    }

    @Override
    public String convertBrIdToString(int id) {
        // Only id 0 has a name; every other id gives null.
        return id == 0 ? "_all" : null;
    }
}
