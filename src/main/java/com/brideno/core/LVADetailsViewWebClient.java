/*
 * Sends each link the details WebView would follow to the activity as an ACTION_VIEW intent, so
 * the pane keeps its own content.
 */
package com.brideno.core;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A link tapped in the details pane opens outside the pane, in the browser.
 */
public class LVADetailsViewWebClient extends WebViewClient {

    Activity activity;

    /**
     * Must be called before the first link is tapped, since the override below starts the intent
     * through this activity.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
        // Returning true tells the WebView the load is handled, so it does not also open the URL
        // itself.
        return true;
    }
}
