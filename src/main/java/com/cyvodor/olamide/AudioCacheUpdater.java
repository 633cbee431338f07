package com.cyvodor.olamide;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache map other than the current one: SET_DOWNLOADED marks KEY
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one in its
 * file, else a new one) and writes that map to its file. Broadcasts SAVED, ERROR or CANCELLED with
 * the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground.
        AudioCacheSaver.startInForeground(this, R.id.audio_cache_updater_notification);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null
                || !"com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.player.extra.KEY");
        String path = intent.getStringExtra("com.example.player.extra.PATH");
        String result;
        if (filename == null || filename.isEmpty() || key == null || key.isEmpty()
                || path == null || path.isEmpty()) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    map = file.exists() ? AudioCacheLoader.readMap(file) : new AudioCacheMap(null);
                }
                map.setFilename(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.writeMap(file, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.example.player.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
