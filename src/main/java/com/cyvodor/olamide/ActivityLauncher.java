package com.cyvodor.olamide;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the screens one screen opens from another.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
