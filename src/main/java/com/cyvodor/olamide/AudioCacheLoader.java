/*
 * Turns a load request into a registered map and a result broadcast by checking, in order, the
 * name, the file's presence, the read and the cancel flag; the first check that fails decides the
 * result. IntentService handles each request on its worker thread while onDestroy runs on the main
 * thread, so the flag is volatile. readMap is also used by AudioCacheUpdater to read a map that is
 * not registered.
 */
package com.cyvodor.olamide;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's files folder, registers the map under that
 * name with {@link AudioCacheService} and broadcasts LOADED; FILE_NOT_FOUND, ERROR or CANCELLED
 * otherwise. Every broadcast carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Checked only after the read, so a read already underway finishes, but its map is then not
     * registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
        // A null or empty name gives ERROR rather than FILE_NOT_FOUND, and the broadcast carries
        // that same null or empty name.
        if (filename == null || filename.length() == 0) {
            broadcast("ERROR", filename, merge);
            return;
        }
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast("FILE_NOT_FOUND", filename, merge);
            return;
        }
        AudioCacheMap map;
        try {
            // A wrong format version or a truncated file surfaces here as IOException and yields
            // ERROR.
            map = readMap(file);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", filename, merge);
            return;
        }
        if (cancelled) {
            broadcast("CANCELLED", filename, merge);
            return;
        }
        // Registering before broadcasting lets a receiver of LOADED fetch the map by its name
        // straight away.
        AudioCacheService.registerCache(filename, map);
        broadcast("LOADED", filename, merge);
    }

    static AudioCacheMap readMap(File file) throws IOException {
        // A map read here has no delete listener, so files it later drops are deleted without a
        // report.
        AudioCacheMap map = new AudioCacheMap(null);
        // try-with-resources closes the whole stream chain even when readFrom throws.
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            map.readFrom(in);
        }
        return map;
    }

    private void broadcast(String result, String filename, boolean merge) {
        // The result ends the action, e.g. LOADED gives
        // "com.example.player.AudioCacheLoader.broadcast.LOADED".
        Intent intent = new Intent("com.example.player.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        intent.putExtra("com.example.player.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
