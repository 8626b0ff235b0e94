/*
 * Connects the activity's four view fields to their views by id and clears them again on unbind.
 * Each lookup requires the view to exist with the expected type, naming the field in the failure
 * message. The one-argument constructor searches the window's decor view, and unbind nulls the
 * fields before the base unbind and throws if called a second time.
 */
package se.obvonia.android.mobitime.payment.klarnapayments;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.UiThread;
import androidx.cardview.widget.CardView;

import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX_ViewBinding;

public class KlarnaPaymentsPaymentActivity_ViewBinding extends ActivityX_ViewBinding
{
	private KlarnaPaymentsPaymentActivity target;

	@UiThread
	public KlarnaPaymentsPaymentActivity_ViewBinding(KlarnaPaymentsPaymentActivity target)
	{
		this(target, target.getWindow().getDecorView());
	}

	@UiThread
	public KlarnaPaymentsPaymentActivity_ViewBinding(KlarnaPaymentsPaymentActivity target, View source)
	{
		super(target, source);
		this.target=target;
		target.cardView = Utils.findRequiredViewAsType(source, R.id.cardView, "field 'cardView'", CardView.class);
		target.layoutContainer = Utils.findRequiredViewAsType(source, R.id.linearContainer, "field 'layoutContainer'", LinearLayout.class);
		target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
		target.webview = Utils.findRequiredViewAsType(source, R.id.webView, "field 'webview'", WebView.class);
	}

	@Override
	public void unbind()
	{
		KlarnaPaymentsPaymentActivity target = this.target;

		if (target == null)
			throw(new IllegalStateException("Bindings already cleared."));

		// Clearing target first makes a repeated unbind hit the exception above.
		this.target = null;

		target.cardView = null;
		target.layoutContainer = null;
		target.scrollView = null;
		target.webview = null;

		super.unbind();
	}
}
