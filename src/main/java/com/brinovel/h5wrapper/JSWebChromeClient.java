/*
 * Answers every page's geolocation prompt by allowing it at once, so no permission dialog is
 * shown.
 */
package com.brinovel.h5wrapper;

import android.app.Activity;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

public class JSWebChromeClient extends WebChromeClient {

    public JSWebChromeClient(Activity activity) {
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // The final false means the grant is not remembered for later requests.
        callback.invoke(origin, true, false);
    }
}
