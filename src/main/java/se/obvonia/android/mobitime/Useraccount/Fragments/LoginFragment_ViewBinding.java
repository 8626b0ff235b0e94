/*
 * Binds the view fields of LoginFragment to views in an inflated layout and clears them again. The
 * constructor looks up each view by id in source and assigns it to the matching fragment field,
 * using Butter Knife's Utils, which fails if a required view is missing or has the wrong type.
 * unbind nulls every bound field and drops its own reference to the fragment.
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

public class LoginFragment_ViewBinding implements Unbinder {
  private LoginFragment target;

  public LoginFragment_ViewBinding(LoginFragment target, View source) {
    this.target = target;

    target.parentRelativeLayout = Utils.findRequiredViewAsType(source, R.id.parent_relativelayout, "field 'parentRelativeLayout'", RelativeLayout.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
    target.tvExplanationText = Utils.findRequiredViewAsType(source, R.id.explanationText, "field 'tvExplanationText'", TextView.class);
    target.tvInfoText = Utils.findRequiredViewAsType(source, R.id.infoText, "field 'tvInfoText'", TextView.class);
    // attr_layout is bound as a plain View, so no type check is done for it.
    target.attr_layout = Utils.findRequiredView(source, R.id.attr_layout, "field 'attr_layout'");
    target.tvStatus = Utils.findRequiredViewAsType(source, R.id.tvStatus, "field 'tvStatus'", TextView.class);
    target.btnSignup = Utils.findRequiredViewAsType(source, R.id.btnSignup, "field 'btnSignup'", Button.class);
    target.btnLogin = Utils.findRequiredViewAsType(source, R.id.btn_login, "field 'btnLogin'", Button.class);
  }

  @Override
  public void unbind() {
    LoginFragment target = this.target;
    // A second unbind call throws, because target is already null after the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.parentRelativeLayout = null;
    target.scrollView = null;
    target.tvExplanationText = null;
    target.tvInfoText = null;
    target.attr_layout = null;
    target.tvStatus = null;
    target.btnSignup = null;
    target.btnLogin = null;
  }
}
