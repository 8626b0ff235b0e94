/*
 * Binds the list view of a StopAreaListActivity to its listView field and clears it again on
 * unbind. The constructor fails if the source holds no view with android.R.id.list or that view is
 * not a ListView. Unbind throws if it is called a second time.
 */
package se.obvonia.android.mobitime.stoparea.Activities;

import android.view.View;
import android.widget.ListView;

import butterknife.internal.Utils;

import se.obvonia.android.mobitime.baseActivities.ActivityX_ViewBinding;

public class StopAreaListActivity_ViewBinding extends ActivityX_ViewBinding {
  private StopAreaListActivity target;

  public StopAreaListActivity_ViewBinding(StopAreaListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public StopAreaListActivity_ViewBinding(StopAreaListActivity target, View source) {
    super(target, source);

    this.target = target;

    target.listView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'listView'", ListView.class);
  }

  @Override
  public void unbind() {
    StopAreaListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;

    super.unbind();
  }
}
