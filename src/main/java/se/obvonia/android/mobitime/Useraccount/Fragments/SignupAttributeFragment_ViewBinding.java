/*
 * Implements the ButterKnife Unbinder for SignupAttributeFragment. The constructor finds each
 * bound view in the source view by ID, casts it where a type is given and assigns it to the
 * fragment's field. unbind clears those same fields.
 */
package se.obvonia.android.mobitime.Useraccount.Fragments;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

public class SignupAttributeFragment_ViewBinding implements Unbinder {
  private SignupAttributeFragment target;

  public SignupAttributeFragment_ViewBinding(SignupAttributeFragment target, View source) {
    this.target = target;

    // findRequiredView fails when an ID is missing from the layout, and the quoted field name goes
    // into the failure message.
    target.parentRelativeLayout = Utils.findRequiredViewAsType(source, R.id.parent_relativelayout, "field 'parentRelativeLayout'", RelativeLayout.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
    target.btnContinue = Utils.findRequiredViewAsType(source, R.id.btnContinue, "field 'btnContinue'", Button.class);
    target.tvSubTitle = Utils.findRequiredViewAsType(source, R.id.sub_title, "field 'tvSubTitle'", TextView.class);
    target.tvInfoText = Utils.findRequiredViewAsType(source, R.id.infoText, "field 'tvInfoText'", TextView.class);
    // attr_layout is bound as a plain View, so no cast is made.
    target.attr_layout = Utils.findRequiredView(source, R.id.attr_layout, "field 'attr_layout'");
    target.tvStatus = Utils.findRequiredViewAsType(source, R.id.tvStatus, "field 'tvStatus'", TextView.class);
    target.tvSkip = Utils.findRequiredViewAsType(source, R.id.tvSkip, "field 'tvSkip'", TextView.class);
  }

  @Override
  public void unbind() {
    SignupAttributeFragment target = this.target;
    // target is set to null on the first call, so a second unbind throws instead of silently
    // succeeding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields drops the fragment's references to these views, so they can be released
    // even if the fragment outlives its view.
    target.parentRelativeLayout = null;
    target.scrollView = null;
    target.btnContinue = null;
    target.tvSubTitle = null;
    target.tvInfoText = null;
    target.attr_layout = null;
    target.tvStatus = null;
    target.tvSkip = null;
  }
}
