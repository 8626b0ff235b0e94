/*
 * Shows a web page inside the app. onCreate reads the title, the menu flag and the address from
 * the launching Intent's extras. It then loads that address into the layout's WebView with
 * JavaScript and form-data saving turned on, and an XWebViewClient bound to this activity handles
 * the page.
 */
package se.obvonia.android.mobitime.internalweblink.Activities;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import butterknife.ButterKnife;

import se.obvonia.android.helpers.WebView.XWebViewClient;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class InternalWebViewActivity extends ActivityX {

	public static final String EXTRA_LABEL = "extra_label";
	public static final String EXTRA_WITHOUT_MENU = "extra_without_menu";
	public static final String EXTRA_URL = "extra_url";

	private WebView webview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webviewlayout);

		ButterKnife.bind(this);

		// When no label extra was sent, the current region's name becomes the title; if there is
		// no region either, the title is set to null.
		String label = getIntent().getStringExtra(EXTRA_LABEL);

		if( label == null ) {
			Region region = getRegion();
			if( region != null ) {
				label = region.name;
			}
		}

		setToolbarTitle(label);

		// Defaults to false when the extra is absent.
		closeOnPress = getIntent().getBooleanExtra(EXTRA_WITHOUT_MENU, false);

		String url = getIntent().getStringExtra(EXTRA_URL);

		WebView webView = (WebView)findViewById(R.id.webView1);

		webView.setWebViewClient(new XWebViewClient(this));
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSaveFormData(true);
		webView.loadUrl(url);
	}

	@Override
	protected void onDestroy() {
		if( webview != null ) {
			webview.onPause();
			webview.removeAllViews();
			webview.destroyDrawingCache();
			webview.destroy();
			webview = null;
		}
		super.onDestroy();
	}
}
