/*
 * Shows an ordering web page in a WebView and closes itself with RESULT_OK once the page navigates
 * to a fixed return path. onCreate reads the URL from the launching intent, enables JavaScript and
 * saved form data, starts a loading animation and loads the page; the client stops the animation
 * whenever a page finishes. The inner WebViewClient checks every loaded resource, navigation and
 * page start against the return path, and the shared isFinished flag lets only the first match
 * finish the activity.
 */
package se.obvonia.android.mobitime.callabableTraffic.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.ButterKnife;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;

public class WebSiteOrderActivity extends ActivityX
{
    /**
     * Intent extra key for the page to open; onCreate reads it with getStringExtra and passes it
     * as is to URL and loadUrl.
     */
    public static final String EXTRA_URL = "extra_url";

    /**
     * Set once the return path is seen; after that checkURL answers true for every URL, so finish
     * is not scheduled again by later callbacks.
     */
    private boolean isFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.website_layout);
        ButterKnife.bind(this);

        final String url;

        setToolbarTitle(R.string.tr_16_492);

        Intent intent = getIntent();
        url = intent.getStringExtra(EXTRA_URL);

        WebView webView = (WebView) findViewById(R.id.webView1);
        webView.setWebViewClient(new MyWebViewClient(this));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSaveFormData(true);

        try
        {
            // Parsing only decides the user agent; a malformed URL is logged and still handed to
            // loadUrl below.
            URL tmp = new URL(url);

            // This host is served with a mobile Safari user agent
            if ("itract.elasticmobile.net".equals(tmp.getHost()))
            {
                String userAgStr = "Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A543a Safari/419.3";
                settings.setUserAgentString(userAgStr);
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }

        startLoadingAnimation();

        webView.requestFocus();
        webView.clearFormData();
        webView.loadUrl(url);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    private class MyWebViewClient extends WebViewClient
    {
        /**
         * The context argument is not stored or used.
         */
        public MyWebViewClient(Context ctx)
        {
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
            checkURL(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning true for the return path stops the WebView from loading it; every other
            // URL loads normally.
            return checkURL(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            checkURL(url);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            stopLoadingAnimation();

            super.onPageFinished(view, url);
        }

        // Finishes the activity with RESULT_OK once the order return path is reached
        protected boolean checkURL(String url)
        {
            if (isFinished)
                return true;

            try
            {
                URI uri = new URI(url);

                String path = uri.getPath();

                if ("/cgi/mtws/in/emsrtm".equals(path))
                {
                    isFinished = true;

                    // setResult and finish are posted to the main thread, whichever thread
                    // delivered the callback.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });

                    return true;
                }
            }
            catch (URISyntaxException e)
            {
            }

            // Reached for paths that do not match and for URLs that URI cannot parse, letting the
            // WebView continue.
            return false;
        }
    }
}
