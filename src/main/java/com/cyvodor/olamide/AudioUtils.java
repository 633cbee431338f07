package com.cyvodor.olamide;

import android.content.Context;

/**
 * Theme colour and app name for the screens.
 */
public final class AudioUtils {

    private AudioUtils() {
    }

    /**
     * @return  The theme's primary colour.
     */
    public static int getThemeColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /**
     * @return  The string resource of the app's label, 0 when the label is not a resource.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * @param appNameResId  From {@link #getAppNameResId(Context)}; 0 or -1 reads the label itself.
     */
    public static String getAppName(Context context, int appNameResId) {
        if (appNameResId > 0) {
            return context.getString(appNameResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
