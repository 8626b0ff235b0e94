/*
 * Binds TimeTableBrowseActivity.list to the view with id android.R.id.list when constructed, and
 * sets it back to null on unbind.
 */
package se.obvonia.android.mobitime.timetable.Activities;

import android.view.View;
import android.widget.ListView;

import butterknife.internal.Utils;

import se.obvonia.android.mobitime.baseActivities.ActivityX_ViewBinding;

public class TimeTableBrowseActivity_ViewBinding extends ActivityX_ViewBinding {
  private TimeTableBrowseActivity target;

  public TimeTableBrowseActivity_ViewBinding(TimeTableBrowseActivity target) {
    // With only the activity given, the window's decor view is the root searched for the list.
    this(target, target.getWindow().getDecorView());
  }

  public TimeTableBrowseActivity_ViewBinding(TimeTableBrowseActivity target, View source) {
    super(target, source);

    this.target = target;

    target.list = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'list'", ListView.class);
  }

  @Override public void unbind() {
    TimeTableBrowseActivity target = this.target;
    // A second unbind throws because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;

    super.unbind();
  }
}
