/*
 * Routes navigation in a WebView owned by an ActivityXBase. Network URLs load in the view itself,
 * and other schemes go to outside apps. A "bankid" URI is rebuilt with its redirect parameter
 * forced to null and sent to one fixed package. Any other non-network URL is parsed as an intent
 * and launched as browsable. Both routes end in startExternalIntent, and load errors are only
 * logged.
 */
package se.obvonia.android.helpers.WebView;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import se.obvonia.android.helpers.Alert;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityXBase;

public class XWebViewClient extends WebViewClient {

    private ActivityXBase activity;

    public XWebViewClient(ActivityXBase activity) {
        this.activity = activity;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        LogUtils.print_trace();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LogUtils.print_trace();
        // Returning false lets the WebView load network URLs itself; only other schemes are taken
        // over here.
        boolean isNetworkUrl = URLUtil.isNetworkUrl(url);
        if(!isNetworkUrl)
        {
            try {
                URI uri = new URI(url);
                if( "bankid".equals(uri.getScheme())) {
                    startBankId(uri);
                    return true;
                }
            } catch ( URISyntaxException e) {
                //Let intent handle this later.
            }
            // A URL the URI class rejects still gets this second parse as an intent URI. If that
            // parse fails too, returning false leaves the URL to the WebView.
            Intent intent = null;
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return false;
            }
            // The browsable category plus clearing the component and selector stop the page from
            // naming a target component. Only activities that accept browsable links can receive
            // the intent.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            startExternalIntent(intent);
            return true;
        }
        return false;
    }

    private void startBankId(URI uri) {
        StringBuilder sb = new StringBuilder("bankid:///");
        sb.append("?");
        boolean firstParam = true;
        for ( NameValuePair p: URLEncodedUtils.parse(uri, "UTF8")) {
            if(!"redirect".equals(p.getName())) {
                if ( !firstParam) {
                    sb.append("&");
                }
                firstParam = false;
                sb.append(p.getName()).append("=").append(p.getValue());
            }
        }
        if ( !firstParam) {
            sb.append("&");
        }
        sb.append("redirect=null");
        LogUtils.d(sb.toString());

        Intent bankId = new Intent();
        bankId.setPackage("com.bankid.bus");
        bankId.setAction(Intent.ACTION_VIEW);
        Uri address = Uri.parse(sb.toString());
        bankId.setData(address);

        startExternalIntent(bankId);
    }

    private void startExternalIntent(Intent intent) {
        // Without an activity there is nothing to launch from, so the intent is dropped.
        if(this.activity == null) {
            return;
        }

        try {
            this.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only a failure to start the fixed package shows the alert; a missing handler for any
            // other intent is ignored.
            if ("com.bankid.bus".equals(intent.getPackage())) {
                Alert.show(this.activity, this.activity.getString(R.string.tr_16_887));
            }
        }        
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        LogUtils.print_trace();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // The request-based callback is passed to the code-based one, so both callbacks log the
        // same way.
        onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Codes outside the listed cases leave errorStr empty, so only the tag is logged.
        // ERROR_FILE_NOT_FOUND is labelled "NOT_FOUND".
        String errorStr = "";
        switch (errorCode) {
            case WebViewClient.ERROR_AUTHENTICATION: // Server demanded authentication.
                errorStr = formatError("ERROR_AUTHENTICATION");
                break;
            case WebViewClient.ERROR_PROXY_AUTHENTICATION: // Proxy demanded authentication.
                errorStr = formatError("ERROR_PROXY_AUTHENTICATION");
                break;
            case WebViewClient.ERROR_CONNECT: // Failed to connect to the server.
                errorStr = formatError("ERROR_CONNECT");
                break;
            case WebViewClient.ERROR_TIMEOUT: // The connection timed out.
                errorStr = formatError("ERROR_TIMEOUT");
                break;
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE: // Failed to perform SSL handshake.
                errorStr = formatError("ERROR_FAILED_SSL_HANDSHAKE");
                break;
            case WebViewClient.ERROR_TOO_MANY_REQUESTS: // Too many requests during this load.
                errorStr = formatError("ERROR_TOO_MANY_REQUESTS");
                break;
            case WebViewClient.ERROR_FILE_NOT_FOUND: // File not found.
                errorStr = formatError("NOT_FOUND");
                break;
        }

        LogUtils.d("onReceivedError", errorStr);
    }

    private String formatError(String msg) {
        return "("+msg+")";
    }
}
