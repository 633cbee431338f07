/*
 * Stand-in for the ad service: the screens hand it their ad container, and it loads nothing
 * into it.
 */
package com.cyvodor.olamide;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdBannerLoader {

    private AdBannerLoader() {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void reset() {
    }
}
