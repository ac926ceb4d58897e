/*
 * A WebViewClient with no overrides; the activity passed to the constructor is not kept.
 */
package com.brinovel.h5wrapper;

import android.app.Activity;
import android.webkit.WebViewClient;

/**
 * 页面中的链接在WebView内打开
 */
public class JSWebViewClient extends WebViewClient {

    public JSWebViewClient(Activity activity) {
    }
}
