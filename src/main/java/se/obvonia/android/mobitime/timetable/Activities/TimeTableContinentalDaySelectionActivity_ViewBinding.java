/*
 * Binds the activity's list field to the ListView with the platform list id, searching from the
 * given root view, and on unbind clears that field before handing off to the base binding.
 */
package se.obvonia.android.mobitime.timetable.Activities;

import android.view.View;
import android.widget.ListView;

import butterknife.internal.Utils;

import se.obvonia.android.mobitime.baseActivities.ActivityX_ViewBinding;

public class TimeTableContinentalDaySelectionActivity_ViewBinding extends ActivityX_ViewBinding {
  private TimeTableContinentalDaySelectionActivity target;

  public TimeTableContinentalDaySelectionActivity_ViewBinding(
      TimeTableContinentalDaySelectionActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public TimeTableContinentalDaySelectionActivity_ViewBinding(
      TimeTableContinentalDaySelectionActivity target, View source) {
    super(target, source);

    this.target = target;

    target.list = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'list'", ListView.class);
  }

  @Override
  public void unbind() {
    TimeTableContinentalDaySelectionActivity target = this.target;
    // A second unbind finds target already null and throws, so each binding can be cleared only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;

    super.unbind();
  }
}
