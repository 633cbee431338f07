package com.cyvodor.olamide;

import android.app.Activity;

/**
 * Switches of the gallery's "set as wallpaper": the photo goes through the system's "set as"
 * chooser, and when nothing handles it the gallery sets the wallpaper itself from the asset.
 */
public final class WallpaperHelper {

    private WallpaperHelper() {
    }

    /**
     * @return  {@code false}: releases without the chooser (before API 9) set the wallpaper directly.
     */
    public static boolean isSetAsChooserForced() {
        return false;
    }

    /**
     * @return  {@code false}: the app has no other wallpaper screen to fall back on, so the
     *          gallery sets the wallpaper itself.
     */
    public static boolean hasFallback() {
        return false;
    }

    /**
     * Shows the fallback wallpaper screen; only called when {@link #hasFallback()} is {@code true}.
     */
    public static void showFallback(Activity activity) {
    }
}
