package com.cyvodor.olamide;

/**
 * Whether the gallery offers "set as wallpaper".
 */
public final class WallpaperSupport {

    private WallpaperSupport() {
    }

    /**
     * @return  {@code false}: the photos can be set as wallpaper.
     */
    public static boolean isDisabled() {
        return false;
    }
}
