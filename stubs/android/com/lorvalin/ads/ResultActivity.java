/*
 * Stand-in for the ad library's ResultActivity (com.lorvalin.ads), not the real ad SDK.
 * Shows the page named by the intent extra "url" in a WebView.
 */
package com.lorvalin.ads;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class ResultActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
