/*
 * Looks up a string meta-data entry that the manifest declares on the calling activity itself,
 * giving null instead of failing when nothing is found.
 */
package com.brinovel.h5wrapper;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

public class AppUtil {

    /**
     * 读取Activity在Manifest中的meta-data
     */
    public static String getActivityMeta(Activity activity, String name) {
        try {
            ActivityInfo info = activity.getPackageManager()
                    .getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            // The bundle is null when the activity declares no meta-data at all.
            return info.metaData == null ? null : info.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
