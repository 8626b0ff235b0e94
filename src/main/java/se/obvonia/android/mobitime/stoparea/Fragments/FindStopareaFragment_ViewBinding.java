/*
 * Looks up the three views of FindStopareaFragment by id in the inflated layout, assigns them to
 * its fields, and clears them again on unbind.
 */
package se.obvonia.android.mobitime.stoparea.Fragments;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

import se.obvonia.android.mobitime.R;

public class FindStopareaFragment_ViewBinding implements Unbinder {
  private FindStopareaFragment target;

  @UiThread
  public FindStopareaFragment_ViewBinding(FindStopareaFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view is of another type, naming the field in
    // the message.
    target.textInputLayout = Utils.findRequiredViewAsType(source, R.id.textInputLayout1, "field 'textInputLayout'", TextInputLayout.class);
    target.etSearch = Utils.findRequiredViewAsType(source, R.id.etSearch, "field 'etSearch'", EditText.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FindStopareaFragment target = this.target;
    // A second unbind throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textInputLayout = null;
    target.etSearch = null;
    target.recyclerView = null;
  }
}
