/*
 * Shows one photo from the app's assets in a detail screen with a toolbar. The photo is chosen by
 * the "index_position" extra out of the Gallery169985_photo_files array and decoded with the
 * display's pixel width and height. The remaining overrides answer the base activity's questions
 * about layout, toolbar, parent navigation and analytics.
 */
package com.cyvodor.olamide;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Detail screen of {@link Gallery169985}: shows the photo of Gallery169985_photo_files at the
 * "index_position" extra; Up leads back to the gallery.
 */
public class Gallery169985_Content extends AndromoActivity {
    /**
     * Static, so every instance of this screen shares one navigator.
     */
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is set only after super.onCreate has run.
        setToolbarTitle(R.string.Gallery169985_Content_activity_title);

        ImageView photoView = (ImageView) findViewById(R.id.photo);
        String[] files = getResources().getStringArray(R.array.Gallery169985_photo_files);
        // A missing extra means 0, the first photo.
        int position = getIntent().getIntExtra("index_position", 0);
        // An index outside the array, e.g. 4 with 4 files, leaves the view as the layout set it up
        // rather than throwing.
        if (photoView != null && position >= 0 && position < files.length) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            Bitmap photo = BitmapCache.decodeAsset(getAssets(), "Gallery169985/gallery_843492_702461_169985/" + files[position],
                    metrics.widthPixels, metrics.heightPixels);
            // When decodeAsset returns null, the view keeps its layout content.
            if (photo != null) {
                photoView.setImageBitmap(photo);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_content_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery169985_Content_activity_title);
    }
}
