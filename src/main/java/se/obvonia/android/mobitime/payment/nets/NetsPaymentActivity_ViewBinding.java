/*
 * ButterKnife binding for NetsPaymentActivity. It finds the required WebView by id under the given
 * root, the window's decor view by default, and stores it in the activity's webview field. unbind
 * clears that field and throws on a second call.
 */
package se.obvonia.android.mobitime.payment.nets;

import android.view.View;
import android.webkit.WebView;

import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX_ViewBinding;

public class NetsPaymentActivity_ViewBinding extends ActivityX_ViewBinding {
  private NetsPaymentActivity target;

  public NetsPaymentActivity_ViewBinding(NetsPaymentActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public NetsPaymentActivity_ViewBinding(NetsPaymentActivity target, View source) {
    super(target, source);

    this.target = target;

    // findRequiredViewAsType throws if the id is missing or is not a WebView, naming the field in
    // its message.
    target.webview = Utils.findRequiredViewAsType(source, R.id.webView, "field 'webview'", WebView.class);
  }

  @Override
  public void unbind() {
    NetsPaymentActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webview = null;

    super.unbind();
  }
}
