/*
 * ButterKnife binding for TimetableFragment. The constructor runs the base binding, then finds the
 * view with id recyclerView in source and assigns it to the fragment's field, failing if it is
 * missing or of another type. unbind clears that field before the base unbind and throws
 * IllegalStateException on a second call.
 */
package se.obvonia.android.mobitime.timetable.Fragments;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseFragments.HomeScreenFragment_ViewBinding;

public class TimetableFragment_ViewBinding extends HomeScreenFragment_ViewBinding {
  private TimetableFragment target;

  @UiThread
  public TimetableFragment_ViewBinding(TimetableFragment target, View source) {
    super(target, source);

    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    TimetableFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;

    super.unbind();
  }
}
