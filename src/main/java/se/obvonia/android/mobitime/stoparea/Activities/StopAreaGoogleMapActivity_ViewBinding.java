/*
 * Binds the views of a StopAreaGoogleMapActivity to its fields and wires up its street-view
 * button, then undoes all of this on unbind. The constructor looks up each view in the source view
 * by resource ID and fails if any view is missing or has the wrong type. Unbind must follow
 * exactly once: it nulls the fields and detaches the click listener before the base class clears
 * its own bindings.
 */
package se.obvonia.android.mobitime.stoparea.Activities;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX_ViewBinding;

public class StopAreaGoogleMapActivity_ViewBinding extends ActivityX_ViewBinding {
  private StopAreaGoogleMapActivity target;

  /**
   * Keeps the button view so that unbind can remove the click listener it was given.
   */
  private View view7f0900ae;

  public StopAreaGoogleMapActivity_ViewBinding(StopAreaGoogleMapActivity target) {
    // With no source view given, views are looked up in the activity's whole window decor view.
    this(target, target.getWindow().getDecorView());
  }

  public StopAreaGoogleMapActivity_ViewBinding(final StopAreaGoogleMapActivity target,
      View source) {
    super(target, source);

    this.target = target;

    View view;
    target.latenesImageView = Utils.findRequiredViewAsType(source, R.id.imageView1, "field 'latenesImageView'", ImageView.class);
    target.informationTextView = Utils.findRequiredViewAsType(source, R.id.textView1, "field 'informationTextView'", TextView.class);
    target.vehicleStatusTextView = Utils.findRequiredViewAsType(source, R.id.textView2, "field 'vehicleStatusTextView'", TextView.class);
    target.latnesTextView = Utils.findRequiredViewAsType(source, R.id.textView3, "field 'latnesTextView'", TextView.class);
    target.stopAreaTextView = Utils.findRequiredViewAsType(source, R.id.textView0, "field 'stopAreaTextView'", TextView.class);
    target.vehicleDeptimeTimeTextView = Utils.findRequiredViewAsType(source, R.id.textView00, "field 'vehicleDeptimeTimeTextView'", TextView.class);
    target.linkPartDescTextView = Utils.findRequiredViewAsType(source, R.id.textViewPartDesc, "field 'linkPartDescTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnStreetView, "field 'btnStreetView' and method 'onClickShowStreetView'");
    target.btnStreetView = Utils.castView(view, R.id.btnStreetView, "field 'btnStreetView'", Button.class);
    view7f0900ae = view;
    // The debouncing listener drops rapid repeat clicks before forwarding to the activity's
    // handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickShowStreetView(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    StopAreaGoogleMapActivity target = this.target;
    // A second call finds target already null and throws, so unbind works only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.latenesImageView = null;
    target.informationTextView = null;
    target.vehicleStatusTextView = null;
    target.latnesTextView = null;
    target.stopAreaTextView = null;
    target.vehicleDeptimeTimeTextView = null;
    target.linkPartDescTextView = null;
    target.btnStreetView = null;

    // Detaching the listener drops the anonymous listener's reference to the activity.
    view7f0900ae.setOnClickListener(null);
    view7f0900ae = null;

    super.unbind();
  }
}
