/*
 * Holds typed references to a dashboard screen: text views, several dividers, an action button, a
 * floating action button, a scroll view, two CircularSeekBar gauges, a status row, icons and a
 * logo. Static factories inflate fragment_dashboard and return the concrete binding. Each public
 * field is set once from the constructor parameter of the same name and never changes.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.hextech.stellantis.app.R;
import it.belrolix.base.utils.widget.CircularSeekBar;

public abstract class FragmentDashboardBinding extends ViewDataBinding {
  @NonNull
  public final TextView title;

  @NonNull
  public final View divider;

  @NonNull
  public final MaterialButton actionButton;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView value;

  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final View divider1;

  @NonNull
  public final View divider2;

  @NonNull
  public final View divider3;

  @NonNull
  public final View divider4;

  @NonNull
  public final View divider5;

  @NonNull
  public final View divider6;

  @NonNull
  public final View divider7;

  @NonNull
  public final LinearLayout statusRow;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView label;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final ScrollView scrollView;

  /**
   * speedGauge and fuelGauge share a type, so swapping their order in the constructor would
   * compile but attach each gauge field to the other view.
   */
  @NonNull
  public final CircularSeekBar speedGauge;

  @NonNull
  public final CircularSeekBar fuelGauge;

  @NonNull
  public final View spacer;

  @NonNull
  public final TextView headline;

  @NonNull
  public final TextView footer;

  /**
   * The parameter order is fixed by position; a concrete subclass must pass views in exactly this
   * order. Several neighbouring parameters share a type, such as divider1 to divider7 or title and
   * subtitle, so a mistake in order would not be caught by type checks.
   */
  protected FragmentDashboardBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView title, View divider, MaterialButton actionButton, LinearLayout leftLayout,
      ImageView leftIcon, TextView subtitle, LinearLayout rightLayout, ImageView rightIcon,
      TextView value, RelativeLayout container, View divider1, View divider2, View divider3,
      View divider4, View divider5, View divider6, View divider7, LinearLayout statusRow,
      ImageView icon, ImageView logo, TextView label, FloatingActionButton fab,
      ScrollView scrollView, CircularSeekBar speedGauge, CircularSeekBar fuelGauge, View spacer,
      TextView headline, LinearLayout bottomLayout, ImageView bottomIcon, TextView footer,
      TextView extraText) {
    // The subclass supplies the field count, which the base class uses to size its observed field
    // tracking.
    super(_bindingComponent, _root, _localFieldCount);
    this.title = title;
    this.divider = divider;
    this.actionButton = actionButton;
    this.subtitle = subtitle;
    this.value = value;
    this.container = container;
    // The seven numbered dividers keep their numbers from the constructor parameters, so divider1
    // is always the view passed as divider1.
    this.divider1 = divider1;
    this.divider2 = divider2;
    this.divider3 = divider3;
    this.divider4 = divider4;
    this.divider5 = divider5;
    this.divider6 = divider6;
    this.divider7 = divider7;
    this.statusRow = statusRow;
    this.icon = icon;
    this.logo = logo;
    this.label = label;
    this.fab = fab;
    this.scrollView = scrollView;
    this.speedGauge = speedGauge;
    this.fuelGauge = fuelGauge;
    this.spacer = spacer;
    this.headline = headline;
    this.footer = footer;
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    // Forwards to the two-argument factory with the default binding component from
    // DataBindingUtil.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with a null parent and attachToParent false, so the caller must attach the returned
    // root view, for example from a fragment's onCreateView.
    return ViewDataBinding.<FragmentDashboardBinding>inflateInternal(inflater, R.layout.fragment_dashboard, null, false, component);
  }
}
