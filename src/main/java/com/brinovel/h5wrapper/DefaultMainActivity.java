/*
 * Opens the start page given by the value AppUtil.getActivityMeta returns for key homeUrl.
 */
package com.brinovel.h5wrapper;

import android.os.Bundle;
import android.util.Log;

public class DefaultMainActivity extends AbstractWebViewMainActivity {

    private static final String TAG = DefaultMainActivity.class.getName();

    @Override
    protected void openHome(Bundle savedInstanceState) {
        String homeUrl = AppUtil.getActivityMeta(this, "homeUrl");
        Log.d(TAG, homeUrl);
        webView.loadUrl(homeUrl);
    }
}
