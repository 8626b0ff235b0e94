/*
 * Binds the fragment's recyclerView field to the view with id recyclerView on top of the base
 * binding, and clears it again on unbind.
 */
package se.obvonia.android.mobitime.patternticket.Fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

public class OldTicketListFragment_ViewBinding extends TicketFragmentBase_ViewBinding {
  private OldTicketListFragment target;

  public OldTicketListFragment_ViewBinding(OldTicketListFragment target, View source) {
    super(target, source);

    this.target = target;

    // Fails with an exception if the view is missing or is not a RecyclerView.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    OldTicketListFragment target = this.target;
    // Unbinding twice throws, because the target is cleared on the first call before the base
    // unbind runs.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;

    super.unbind();
  }
}
