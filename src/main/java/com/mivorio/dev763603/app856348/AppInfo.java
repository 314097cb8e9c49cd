/*
 * Looks up the app's display name: labelRes from the application info, then either that string
 * resource or the package manager's label.
 */
package com.mivorio.dev763603.app856348;

import android.content.Context;

/**
 * The app's name.
 */
public final class AppInfo {
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int resId) {
        // A resId of zero means the app has no label resource, so the label comes from the package
        // manager instead.
        return resId > 0 ? context.getString(resId) : context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
