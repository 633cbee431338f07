package com.cyvodor.olamide;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Puts a thumbnail loaded by {@link BitmapCache} into its {@link ImageView}, as long as the view
 * still waits for it: the view's tag names the path it waits for, and a recycled view names
 * another one.
 */
public class ThumbnailLoadCallback {
    private final WeakReference<ImageView> imageViewRef;
    private final String path;

    public ThumbnailLoadCallback(ImageView imageView, String path) {
        this.imageViewRef = new WeakReference<ImageView>(imageView);
        this.path = path;
    }

    /**
     * Called on the main thread once the thumbnail is loaded.
     *
     * @param drawable  The thumbnail, {@code null} when the asset could not be decoded.
     */
    public void onThumbnailLoaded(BitmapDrawable drawable) {
        ImageView imageView = imageViewRef.get();
        if (drawable == null || imageView == null || !path.equals(imageView.getTag())) {
            return;
        }
        imageView.setImageDrawable(drawable);
        // Nothing is pending any more, as after a direct cache hit.
        imageView.setTag(null);
    }
}
