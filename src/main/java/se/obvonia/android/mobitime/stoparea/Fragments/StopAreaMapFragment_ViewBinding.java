/*
 * Binds the fragment's header views and street view button from an inflated layout into its
 * fields, failing when a required view is missing or has the wrong type. It also wires a debounced
 * click on the button to onShowStreetViewClick. unbind clears each field and the click listener,
 * and it may run only once.
 */
package se.obvonia.android.mobitime.stoparea.Fragments;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

public class StopAreaMapFragment_ViewBinding implements Unbinder {
  private StopAreaMapFragment target;

  /**
   * Keeps the button so that unbind can remove its click listener after the fragment's field is
   * nulled.
   */
  private View view7f0900ae;

  public StopAreaMapFragment_ViewBinding(final StopAreaMapFragment target, View source) {
    this.target = target;

    View view;
    target.informationTextView = Utils.findRequiredViewAsType(source, R.id.textView1, "field 'informationTextView'", TextView.class);
    target.vehicleStatusTextView = Utils.findRequiredViewAsType(source, R.id.textView2, "field 'vehicleStatusTextView'", TextView.class);
    target.latnesTextView = Utils.findRequiredViewAsType(source, R.id.textView3, "field 'latnesTextView'", TextView.class);
    target.stopAreaTextView = Utils.findRequiredViewAsType(source, R.id.textView0, "field 'stopAreaTextView'", TextView.class);
    target.vehicleDeptimeTimeTextView = Utils.findRequiredViewAsType(source, R.id.textView00, "field 'vehicleDeptimeTimeTextView'", TextView.class);
    target.latenesImageView = Utils.findRequiredViewAsType(source, R.id.imageView1, "field 'latenesImageView'", ImageView.class);
    target.vehicleName = Utils.findRequiredViewAsType(source, R.id.vehicleName, "field 'vehicleName'", TextView.class);
    target.loadingMapProgress = Utils.findRequiredView(source, R.id.loadingMapProgress, "field 'loadingMapProgress'");
    // The button is looked up once and serves both as the field and as the click target.
    view = Utils.findRequiredView(source, R.id.btnStreetView, "field 'btnStreetView' and method 'onShowStreetViewClick'");
    target.btnStreetView = Utils.castView(view, R.id.btnStreetView, "field 'btnStreetView'", Button.class);
    view7f0900ae = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShowStreetViewClick();
      }
    });
  }

  @Override
  public void unbind() {
    StopAreaMapFragment target = this.target;
    // A second unbind throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.informationTextView = null;
    target.vehicleStatusTextView = null;
    target.latnesTextView = null;
    target.stopAreaTextView = null;
    target.vehicleDeptimeTimeTextView = null;
    target.latenesImageView = null;
    target.vehicleName = null;
    target.loadingMapProgress = null;
    target.btnStreetView = null;

    // Removing the listener drops the anonymous class's reference to the fragment.
    view7f0900ae.setOnClickListener(null);
    view7f0900ae = null;
  }
}
