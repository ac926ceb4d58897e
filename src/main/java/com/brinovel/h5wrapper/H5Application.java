/*
 * Application subclass that adds nothing beyond the framework's default startup.
 */
package com.brinovel.h5wrapper;

import android.app.Application;

public class H5Application extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
