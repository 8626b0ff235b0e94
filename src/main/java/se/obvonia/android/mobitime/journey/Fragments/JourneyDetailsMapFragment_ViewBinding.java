/*
 * Binds the fragment's annotated view fields to views in the inflated layout and routes clicks on
 * the street view button to onShowStreetViewClick through a debouncing listener. The constructor
 * runs on the UI thread and fails when a required view is missing or has the wrong type. unbind
 * clears every bound field and detaches the click listener, and it may run only once per binding.
 */
package se.obvonia.android.mobitime.journey.Fragments;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

public class JourneyDetailsMapFragment_ViewBinding implements Unbinder {
  private JourneyDetailsMapFragment target;

  /**
   * Keeps the street view button so that unbind can remove its click listener.
   */
  private View view2131296430;

  @UiThread
  public JourneyDetailsMapFragment_ViewBinding(final JourneyDetailsMapFragment target,
      View source) {
    this.target = target;

    View view;
    target.informationTextView = Utils.findRequiredViewAsType(source, R.id.textView1, "field 'informationTextView'", TextView.class);
    target.vehicleStatusTextView = Utils.findRequiredViewAsType(source, R.id.textView2, "field 'vehicleStatusTextView'", TextView.class);
    target.latnesTextView = Utils.findRequiredViewAsType(source, R.id.textView3, "field 'latnesTextView'", TextView.class);
    target.stopAreaTextView = Utils.findRequiredViewAsType(source, R.id.textView0, "field 'stopAreaTextView'", TextView.class);
    target.vehicleDeptimeTimeTextView = Utils.findRequiredViewAsType(source, R.id.textView00, "field 'vehicleDeptimeTimeTextView'", TextView.class);
    target.linkPartDescTextView = Utils.findRequiredViewAsType(source, R.id.textViewPartDesc, "field 'linkPartDescTextView'", TextView.class);
    target.latenesImageView = Utils.findRequiredViewAsType(source, R.id.imageView1, "field 'latenesImageView'", ImageView.class);
    target.loadingMapProgress = Utils.findRequiredViewAsType(source, R.id.loadingMapProgress, "field 'loadingMapProgress'", LinearLayout.class);
    target.vehicleName = Utils.findRequiredViewAsType(source, R.id.vehicleName, "field 'vehicleName'", TextView.class);
    // The button is looked up once and used for both the field and the click listener.
    view = Utils.findRequiredView(source, R.id.btnStreetView, "field 'btnStreetView' and method 'onShowStreetViewClick'");
    target.btnStreetView = Utils.castView(view, R.id.btnStreetView, "field 'btnStreetView'", Button.class);
    view2131296430 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShowStreetViewClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    JourneyDetailsMapFragment target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.informationTextView = null;
    target.vehicleStatusTextView = null;
    target.latnesTextView = null;
    target.stopAreaTextView = null;
    target.vehicleDeptimeTimeTextView = null;
    target.linkPartDescTextView = null;
    target.latenesImageView = null;
    target.loadingMapProgress = null;
    target.vehicleName = null;
    target.btnStreetView = null;

    // Detaching the listener stops clicks from reaching a fragment whose bindings are cleared.
    view2131296430.setOnClickListener(null);
    view2131296430 = null;
  }
}
