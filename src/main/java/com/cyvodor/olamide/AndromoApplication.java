package com.cyvodor.olamide;

import android.app.Application;

/**
 * The app's {@link Application}; gives code without a {@link android.content.Context} of its own
 * (such as {@link FileAssetProvider}'s error texts) access to the app's resources.
 */
public class AndromoApplication extends Application {
    private static AndromoApplication instance;

    public static AndromoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
