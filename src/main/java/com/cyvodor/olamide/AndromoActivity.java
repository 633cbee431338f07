package com.cyvodor.olamide;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the screen's layout, makes its toolbar the action bar and shows
 * Up when the screen is a detail screen or its parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                if (getHandleCustomWindowColor()) {
                    // The screen colours its own parts to match the toolbar; text keeps the theme's.
                    onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
                }
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && (isDetailActivity() || isParentReachable())) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Sets the screen's layout; called from {@link #onCreate(Bundle)} before the toolbar is looked up.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * @return  {@code true} for a screen opened from another one, which always shows Up.
     */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * @return  Class names of the screens that are parents of others (top-level screens).
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * @return  {@code true} when the screen colours its parts from the toolbar through
     *          {@link #onToolbarSwatchReady(int, int)}.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Receives the toolbar's colours.
     *
     * @param backgroundColor  Toolbar background colour, -1 when unknown.
     * @param textColor        Toolbar text colour, -1 to take it from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * Called by the ad service when a banner held back at start may be loaded.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
        else {
            setTitle(titleResId);
        }
    }

    /**
     * Finishes a screen's options menu, already inflated by the screen.
     *
     * @param hideMenu  {@code true} to show no menu this time.
     * @return  Whether the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        return super.onCreateOptionsMenu(menu) && !hideMenu;
    }

    /**
     * Up returns to the parent screen the manifest names, which keeps its state when it is
     * already below this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (upIntent != null) {
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(upIntent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether Up from a screen leads somewhere.
     */
    public static class ParentNavigator {

        /**
         * @param activity         The screen.
         * @param navigationStyle  The app's navigation style ("material", the only one).
         * @return  {@code true} when the manifest gives the screen a parent that is one of the
         *          screen's parent class names and is declared in the app.
         */
        public boolean isParentReachable(Activity activity, String navigationStyle) {
            String parentName = NavUtils.getParentActivityName(activity);
            if (parentName == null) {
                return false;
            }
            if (activity instanceof AndromoActivity
                    && !Arrays.asList(((AndromoActivity) activity).getParentClassNamesArray()).contains(parentName)) {
                return false;
            }
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parentName), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
