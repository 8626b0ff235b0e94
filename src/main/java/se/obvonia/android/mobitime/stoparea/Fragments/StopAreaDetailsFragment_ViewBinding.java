/*
 * Looks up the list, card and map views of StopAreaDetailsFragment in the inflated layout, assigns
 * them to its fields, and clears them on unbind.
 */
package se.obvonia.android.mobitime.stoparea.Fragments;

import android.view.View;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

public class StopAreaDetailsFragment_ViewBinding implements Unbinder {
  private StopAreaDetailsFragment target;

  @UiThread
  public StopAreaDetailsFragment_ViewBinding(StopAreaDetailsFragment target, View source) {
    this.target = target;

    target.list = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'list'", ListView.class);
    // The card and map layout are bound as plain View, so no type check is made.
    target.listCard = Utils.findRequiredView(source, R.id.cardView, "field 'listCard'");
    target.mapLayout = Utils.findRequiredView(source, R.id.mapRelativeLayout, "field 'mapLayout'");
  }

  @Override
  @CallSuper
  public void unbind() {
    StopAreaDetailsFragment target = this.target;
    // Unbinding twice throws, since target was cleared the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
    target.listCard = null;
    target.mapLayout = null;
  }
}
