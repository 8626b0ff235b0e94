package se.obvonia.android.mobitime.Useraccount.Fragments;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

public class UserAccountRegisterFragment_ViewBinding implements Unbinder {
  private UserAccountRegisterFragment target;

  private View btnContinueView;

  private View btnLogoutView;

  public UserAccountRegisterFragment_ViewBinding(final UserAccountRegisterFragment target, View source) {
    this.target = target;

    View view;
    target.parentRelativeLayout = Utils.findRequiredViewAsType(source, R.id.parent_relativelayout, "field 'parentRelativeLayout'", RelativeLayout.class);
    target.tvInfoText = Utils.findRequiredViewAsType(source, R.id.infoText, "field 'tvInfoText'", TextView.class);
    target.attr_layout_email = Utils.findRequiredView(source, R.id.attr_layout_email, "field 'attr_layout_email'");
    target.attr_layout_phone = Utils.findRequiredView(source, R.id.attr_layout_phone, "field 'attr_layout_phone'");
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
    view = Utils.findRequiredView(source, R.id.btnContinue, "field 'btnContinue' and method 'onBtnContinueClick'");
    target.btnContinue = Utils.castView(view, R.id.btnContinue, "field 'btnContinue'", Button.class);
    btnContinueView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnContinueClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnLogout, "field 'btnLogout' and method 'onBtnLogoutClick'");
    target.btnLogout = Utils.castView(view, R.id.btnLogout, "field 'btnLogout'", TextView.class);
    btnLogoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnLogoutClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    UserAccountRegisterFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.parentRelativeLayout = null;
    target.tvInfoText = null;
    target.attr_layout_email = null;
    target.attr_layout_phone = null;
    target.scrollView = null;
    target.btnContinue = null;
    target.btnLogout = null;

    btnContinueView.setOnClickListener(null);
    btnContinueView = null;
    btnLogoutView.setOnClickListener(null);
    btnLogoutView = null;
  }
}
