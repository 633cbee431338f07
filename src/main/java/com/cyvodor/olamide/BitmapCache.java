package com.cyvodor.olamide;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Memory cache of thumbnails decoded from assets. A miss starts a decode off the main thread and
 * answers through {@link ThumbnailLoadCallback} on the main thread.
 */
public final class BitmapCache {
    private static BitmapCache instance;

    private final AssetManager assets;
    private final Resources resources;
    /** Thumbnails are decoded down to no less than this size in pixels: a third of the shorter display side. */
    private final int thumbnailSize;
    private final LruCache<String, BitmapDrawable> cache;
    /** Callbacks waiting for each path being decoded; touched on the main thread only. */
    private final Map<String, List<ThumbnailLoadCallback>> pending = new HashMap<String, List<ThumbnailLoadCallback>>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            // A daemon: an idle decoder never keeps the process alive.
            Thread thread = new Thread(runnable, "BitmapCache");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BitmapCache(Context context) {
        resources = context.getResources();
        assets = resources.getAssets();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        thumbnailSize = Math.max(1, Math.min(metrics.widthPixels, metrics.heightPixels) / 3);
        // An eighth of the heap, counted in kilobytes.
        cache = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return Math.max(1, value.getBitmap().getByteCount() / 1024);
            }
        };
    }

    public static synchronized BitmapCache getInstance(Context context) {
        if (instance == null) {
            instance = new BitmapCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Call on the main thread.
     *
     * @param assetPath  Path of the image in the assets.
     * @param callback   Receives the thumbnail when it is not cached yet.
     * @return  The cached thumbnail, or {@code null} when it is being loaded for {@code callback}.
     */
    public BitmapDrawable getBitmap(final String assetPath, ThumbnailLoadCallback callback) {
        BitmapDrawable drawable = cache.get(assetPath);
        if (drawable != null) {
            return drawable;
        }
        List<ThumbnailLoadCallback> callbacks = pending.get(assetPath);
        if (callbacks != null) {
            callbacks.add(callback);
            return null;
        }
        callbacks = new ArrayList<ThumbnailLoadCallback>();
        callbacks.add(callback);
        pending.put(assetPath, callbacks);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(assetPath);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BitmapDrawable loaded = null;
                        if (bitmap != null) {
                            loaded = new BitmapDrawable(resources, bitmap);
                            cache.put(assetPath, loaded);
                        }
                        for (ThumbnailLoadCallback waiting : pending.remove(assetPath)) {
                            waiting.onThumbnailLoaded(loaded);
                        }
                    }
                });
            }
        });
        return null;
    }

    private Bitmap decode(String assetPath) {
        return decodeAsset(assets, assetPath, thumbnailSize, thumbnailSize);
    }

    /**
     * Decodes an asset, halving its size while it stays at least minWidth wide and minHeight high.
     *
     * @return  The bitmap, {@code null} when the asset is missing or no image.
     */
    static Bitmap decodeAsset(AssetManager assets, String assetPath, int minWidth, int minHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = assets.open(assetPath);
            try {
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            int sampleSize = 1;
            while (options.outWidth / (sampleSize * 2) >= minWidth
                    && options.outHeight / (sampleSize * 2) >= minHeight) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = assets.open(assetPath);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
