/*
 * Keeps a map of downloaded audio files, keyed by source URI, for one named cache file, and drives
 * separate services that download, load, save and update that map by reacting to their local
 * broadcasts. Requests arrive as start intents or as direct calls on this instance through the
 * binder. Downloads go to FileDownloader, whose broadcasts update item states, the foreground
 * notification and a counter of active downloads. Every status change stamps a change time. When
 * the last download ends, or the service is destroyed, the map is saved if a change came after the
 * start of the last completed save. Maps live in a static registry keyed by file name, save and
 * load intents carry only that name, and repeat requests are dropped by tracking the name in
 * flight.
 */
package com.cyvodor.olamide;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The fields below are the state that the lifecycle callbacks, the public methods and the four
 * receivers share: the current map and its name, the names of the save and load in flight, the set
 * of pending URIs with its counter, and the timestamps that hasUnsavedChanges compares.
 */
public class AudioCacheService extends Service implements CacheCallbacks {
    /**
     * Name of the file the current map belongs to, empty until setCurrentFile runs. It is the
     * default target for SAVE_CACHE and LOAD_CACHE, it is stamped on each download request, and
     * FileDownloaderReceiver matches against it to decide whether a broadcast is current.
     */
    String currentName = "";
    /**
     * Reports the result of a delete carried out by a map: success becomes a DELETED broadcast
     * with the key and path, failure an ERROR broadcast that names the path. It is declared above
     * currentCache because field initializers run in textual order, so the map built below
     * receives a non-null listener.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String savedPath, boolean result) {
            if (result) {
                broadcastDeleted(key, savedPath);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, savedPath));
            }
        }
    };
    /**
     * Built with the delete listener only, because statusListener is declared further down and is
     * still null at this point of initialization; onCreate attaches it.
     */
    AudioCacheMap currentCache = new AudioCacheMap(mapListener);
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the save in flight, or empty. startSave skips a second save of the same name, and
     * the saver receiver ignores broadcasts for any other name.
     */
    private String savingName;
    /**
     * Name of the load in flight, or empty. loadFile skips a second load of the same name, and the
     * loader receiver clears it when that load ends.
     */
    private String loadingName;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs with a download outstanding. The set is null when empty and is created again on the
     * next add, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads started through download() and not yet ended. Each terminal broadcast takes one
     * off, clamped at zero, and reaching zero saves unsaved changes and removes the foreground
     * notification.
     */
    private int activeDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Registry shared by every instance of the class, created lazily by registerCache. A
     * ConcurrentHashMap rejects null values, which is why registerCache removes the entry instead
     * of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * A file name waiting to be loaded. A save that ends in any way loads it and then clears it,
     * and loadFile clears it when it starts that same name.
     */
    private String queuedName = "";
    /**
     * Wall-clock millisecond stamps compared by hasUnsavedChanges. Both start at zero and 0 > 0 is
     * false, so a fresh instance reports no unsaved changes until a status change or a load stamps
     * lastChangeTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Set up notification channel, required in Android Oreo and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id matches the one passed in getNotificationBuilder, so download
            // notifications post to this low-importance channel with no badge, lights, vibration
            // or lock-screen display.
            NotificationChannel serviceChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);
            notificationManager.createNotificationChannel(serviceChannel);
        }

        // A map is rebuilt only when the field holds null or the shared empty map. In every case
        // the status listener is attached next, so changes to the current map stamp lastChangeTime
        // and go out as STATUS_CHANGE.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(mapListener);
        }
        currentCache.statusListener = statusListener;

        // Add receiver for file download broadcasts
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Add receiver for save completion broadcasts
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with empty names means no save or load counts as in flight.
                savingName = "";
            }
        }

        // Add receiver for load completion broadcasts
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingName = "";
            }
        }

        // Add receiver for file updated broadcasts
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // Each branch is chosen by the intent's action string. START and SET_ITEM only bring the
        // service up, and an unknown action does nothing.
        if (action.equals("com.example.player.AudioCache.action.START")) {
            // Nothing to do besides starting the service
        } else if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {
            // Save the current contents
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            // An absent or empty FILENAME extra falls back to currentName. When both are empty,
            // filename stays null or empty and startSave ignores it.
            if ((filename == null || filename.length() == 0) && currentName != null &&
                    currentName.length() > 0) {
                filename = currentName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a change was stamped after the
            // start of the last completed save.
            boolean onlyIfDirty = intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfDirty || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) {
            // Load the contents of the given file
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            // Uses the same fallback as saving. loadFile then does nothing when no usable name
            // results or when a load of that name is already running.
            if ((filename == null || filename.length() == 0) && currentName != null &&
                    currentName.length() > 0) {
                filename = currentName;
            }
            loadFile(filename);
        } else if (action.equals("com.example.player.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.example.player.AudioCache.action.DOWNLOAD")) {
            // Download the given URI and store it in the cache
            String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
            // The overwrite flag only decides whether an existing cached file answers the request
            // at once, and the boolean that download returns is dropped here.
            boolean overwrite = intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.example.player.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.player.AudioCache.action.DELETE")) {
            // Delete the given URI if possible
            String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are waiting.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receivers go first, so no downloader, saver, loader or updater broadcast is handled
        // while the instance is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingName here means the saveIfChanged call below cannot be skipped
            // because a save of the same name was still running.
            savingName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a final save of currentName when there are unsaved changes. It runs in the
        // AudioCacheSaver service, started by intent, and this instance no longer receives its
        // result.
        saveIfChanged();
        if (currentCache != null) {
            // Detaching both listeners stops the map, which may still be reachable through the
            // static registry, from calling back into this destroyed instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder that wraps this instance, and clients call the
        // public methods on it directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all of them have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Always saves under currentName, so nothing happens while that name is empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long currentTime = System.currentTimeMillis();
            startSave(currentName, currentCache);
        }
    }

    /**
     * Needs a non-empty name and a map. The intent carries only the name, so the map goes into the
     * static registry under it. saveStartTime is taken here, before the saver runs, so a later
     * SAVED marks as saved just the changes stamped up to this moment.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            // Don't need to continue if we're already saving this
            if (!filename.equals(savingName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cacheMap);
                intent.putExtra("com.example.player.extra.FILENAME", filename);
                savingName = filename;
                saveStartTime = System.currentTimeMillis();
                // startForegroundService lets the saver be started while the app is in the
                // background. On Android O and later, the started service must then call
                // startForeground within the system's time limit.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    final void saveCache(String filename) {
        startSave(filename, currentCache);
    }

    /**
     * When no map is registered for the name, a new empty map becomes current at once and a load
     * is requested, so items appear only after LOADED. A registered map is adopted instead, and
     * with merge set it first takes in the previous map's entries. currentName changes last, after
     * the map is in place.
     */
    final void setCurrentFile(String filename, boolean merge) {
        // Use the registered cache for that file, or create one and load it
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(mapListener);
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);
            // Load the file's contents
            loadFile(filename);
        } else {
            cache.deleteListener = mapListener;
            cache.statusListener = statusListener;
            if (merge && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // Set the name
        currentName = filename;
    }

    /**
     * With no current map, getItem returns CacheItem.empty() and the setters below do nothing.
     */
    public final CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    /**
     * Pinning is stored as the map's cached flag, the same flag that a finished download sets and
     * deleteCache clears.
     */
    public final void setItemPinned(String key, boolean pinned) {
        if (currentCache != null) {
            currentCache.setCached(key, pinned);
        }
    }

    public final boolean hasItem(String key) {
        return currentCache != null ? currentCache.contains(key) : false;
    }

    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or a new download was
     * started. It returns false with no state change when the URI is null or empty, when there is
     * no map, or when ConnectivityChecker reports no connection.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent) {
        // A pending URI returns true before any other check, so repeat requests neither start a
        // second download nor bump activeDownloads.
        if (isPending(fromUri)) {
            return true;
        }
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // Skip the download if the file is already cached and overwrite is false
            if (!overwrite && currentCache.isCached(fromUri)) {
                String cachePath = currentCache.getPath(fromUri);
                File cacheFile = new File(cachePath);
                if (cacheFile.exists()) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                    // Let the client know that the file is already in the cache
                    Intent intent = new Intent();
                    intent.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
                    intent.putExtra("com.example.player.extra.TO_PATH", cachePath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (ConnectivityChecker.isConnected()) {
                // Add to the items to download
                currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // Make sure the parent directory exists before we try saving to it
                File parentFolder = new File(currentCache.getDirectory());
                // The result of mkdirs is ignored; it returns false when the folder already
                // exists, which is fine here.
                parentFolder.mkdirs();
                // The new filename is stored before getPath is read below, so TO_PATH points at
                // the name chosen here.
                String newFilename = currentCache.createFilename(fromUri);
                currentCache.setFilename(fromUri, newFilename);

                // Start downloading this file
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.player.extra.TO_PATH", currentCache.getPath(fromUri));
                intent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.player.extra.AUTOPLAY", autoplay);
                // The tag lets FileDownloaderReceiver later tell whether the download belongs to
                // the map that is current when its broadcasts arrive.
                intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentName);
                intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is told not to overwrite in every case; the overwrite argument
                // only affects the cached-file check above.
                intent.putExtra("com.example.player.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", list);
                // The builder is shared, so its text is reset because a PROGRESS broadcast from an
                // earlier download may have set a file name on it.
                NotificationCompat.Builder notification = getNotificationBuilder()
                        .setContentText("");
                // Each download adds one to the counter that terminal broadcasts take off again.
                // startForeground reuses a single notification id, so all downloads share one
                // notification.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification.build());
                startService(intent);
                // Marking the URI pending makes later calls for it return early until a
                // DOWNLOADED, CANCELLED or ERROR broadcast removes it.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true whenever the URI is cached, whether the file is removed now, removed later or
     * was already missing. It returns false when the URI is not cached, when the map or URI is
     * absent, or when ConnectivityChecker reports no connection.
     */
    public final boolean deleteCache(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0 &&
                ConnectivityChecker.isConnected()) {
            if (currentCache.isCached(fromUri)) {
                // Get the path to the cached file
                String internalPath = currentCache.getPath(fromUri);
                if (internalPath == null || internalPath.length() <= 0) {
                    // There's no path, so there's nothing to delete
                    return true;
                }
                File cacheFile = new File(internalPath);
                if (cacheFile.exists()) {
                    // Deletion runs asynchronously. The callback updates the map that was current
                    // when it started.
                    final AudioCacheMap cacheMap = currentCache;
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onResult(boolean result) {
                            // On success the entry stays in the map but loses its cached flag and
                            // goes back to READY. On failure the map is left as it was and an
                            // ERROR naming the path goes out.
                            if (result) {
                                cacheMap.setCached(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, internalPath);
                            } else {
                                broadcastErrorFor(fromUri,
                                        getString(R.string.unable_to_delete_file,
                                                internalPath));
                            }
                        }
                    });
                    deleter.execute(internalPath);
                } else {
                    // A file already missing from disk is unmarked at once, with no DELETED
                    // broadcast.
                    currentCache.setCached(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
                // True is returned before an asynchronous delete has finished, so callers learn
                // its outcome only through DELETED or ERROR.
                return true;
            }
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        return currentCache != null ? currentCache.isCached(fromUri) : false;
    }

    /**
     * Returns an empty string, not null, when there is no current map.
     */
    public final String getCachePath(String fromUri) {
        return currentCache != null ? currentCache.getPath(fromUri) : "";
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless that name is already loading.
     * loadingName stays set until the loader receiver clears it on the load's outcome.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            // Only continue if this isn't in progress
            if (!filename.equals(loadingName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.player.extra.FILENAME", filename);
                loadingName = filename;
                startService(intent);
                if (filename.equals(queuedName)) {
                    queuedName = "";
                }
            }
        }
    }

    /**
     * A null or empty name is ignored, and a null cache unregisters the name.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            // Insert the cache map into the static map
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map is registered, and for a name that is
     * not registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0){
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Persists a per-name flag under the key prefix notfound_ in a private preferences file (mode
     * 0 is Context.MODE_PRIVATE). apply updates memory at once and writes to disk in the
     * background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", 0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes. The name must be non-null, and an empty name
     * returns false without reading preferences.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", 0);
            if (settings != null) {
                result = settings.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    private boolean hasUnsavedChanges() {
        // Changes are stamped by statusListener and by the loader receiver; a save is stamped with
        // its start time when SAVED arrives. Equal times count as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused for every download notification, so text and progress set by one call
     * carry into the next until overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Sends a generic ERROR with an empty FILE extra and no message; broadcastErrorFor below adds
     * both the URI and a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String fromUri, String errorString) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.ERROR_MESSAGE", errorString);
        intent.putExtra("com.example.player.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and for cancelled loads, so receivers get the file name but not
     * which of the two stopped.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String internalPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.player.extra.TO_PATH", internalPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ArraySet keeps one entry per URI, so adding a URI twice still leaves one entry, and a single
     * remove clears it.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Safe to call while the set is null, and false for a null URI.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    final void broadcastDeleted(String fromUri, String internalPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.player.extra.TO_PATH", internalPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each status change in a map this listener is attached to stamps lastChangeTime, making the
     * map dirty for the next saveIfChanged. The change then goes out as STATUS_CHANGE with the
     * enum name and is passed on to externalStatusListener when one is set.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            long currentTime = System.currentTimeMillis();
            lastChangeTime = currentTime;

            // Broadcast that the cache has changed
            Intent intent = new Intent();
            intent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.player.extra.STATUS", status.name());
            intent.putExtra("com.example.player.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    private CacheStatusListener externalStatusListener;

    /**
     * Each intent carries one action, so at most one branch runs. The DOWNLOADING, PROGRESS,
     * CANCELLED and ERROR branches act only when the broadcast is tagged with currentName or the
     * current map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheKey = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            // True only when the tag equals currentName at the moment of receipt. Example: a
            // download starts under A and the current file becomes B; isCurrent is then false, and
            // the finished file is recorded through AudioCacheUpdater.
            boolean isCurrent = audioCacheKey == null || !audioCacheKey.equals(currentName) ?
                    false : true;
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        String internalPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // addPending marks the URI pending even when this instance did not start
                        // it, so a later download() call for it returns early.
                        addPending(fromUri);
                        // Let the client know the status of the download
                        broadcastDownloading(fromUri, internalPath);
                    }
                }
            }
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        String internalPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent is fired once the item is marked downloaded.
                        // A cancelled PendingIntent is ignored.
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra(
                                    "com.example.player.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // Nothing to do
                                }
                            }
                        }

                        // pending is read before the URI leaves the set below, and that one value
                        // decides both the removal and the counter decrement.
                        boolean pending = isCurrent || isPending(fromUri);
                        if (pending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }
                        // Clients receive DOWNLOADED before the counter drops, so any final save
                        // below starts after this broadcast has been sent.
                        broadcastDownloaded(fromUri, internalPath);
                        if (pending) {
                            activeDownloads--;
                            // Clamping at zero keeps a terminal broadcast for a download not
                            // counted here from driving the counter negative. When the last
                            // download ends, unsaved changes are saved and stopForeground(true)
                            // removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache's name also asks AudioCacheUpdater to
                    // record it in that cache, whether or not the current map holds the URI.
                    if (!isCurrent) {
                        String internalPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        if (audioCacheKey == null || audioCacheKey.isEmpty() || fromUri == null ||
                                fromUri.isEmpty() || internalPath == null ||
                                internalPath.isEmpty()) {
                            // Returning exits onReceive, but the branches after this one test
                            // other actions, so nothing else is skipped for this intent.
                            return;
                        }
                        // Send a request to update the map with this file
                        Intent updateIntent = new Intent(
                                "com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext() , AudioCacheUpdater.class);
                        if (intent != null) {
                            // All original extras, including the autoplay ones, are copied, and
                            // then the cache name, key and path are set explicitly.
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME",
                                audioCacheKey);
                        updateIntent.putExtra("com.example.player.extra.KEY", fromUri);
                        updateIntent.putExtra("com.example.player.extra.PATH", internalPath);
                        ContextCompat.startForegroundService(
                                AudioCacheService.this, updateIntent);
                    }
                }
            }
            if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        long progress = intent.getLongExtra(
                                "com.example.player.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);
                        final String internalPath = intent.getStringExtra(
                                "com.example.player.extra.TO_PATH");
                        // Shows just the file name: '/a/b/song.mp3' gives 'song.mp3'. A backslash
                        // is tried only when there is no slash, and a path with neither is shown
                        // whole.
                        String justFilename = "";
                        if (internalPath != null) {
                            int index = internalPath.lastIndexOf('/');
                            if (index < 0) {
                                index = internalPath.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                justFilename = internalPath.substring(index + 1);
                            } else {
                                justFilename = internalPath;
                            }
                        }
                        // Posts to the notification id that startForeground uses, so progress
                        // replaces the foreground notification's content. Missing byte-count
                        // extras default to 0.
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(justFilename)
                                        .setProgress((int) total, (int) progress,
                                                false)
                                        .build();
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }
            }
            if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        // A cancelled item keeps its map entry with CANCELLED status, and the
                        // pending set and counter are settled the same way as for DOWNLOADED.
                        currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorString = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                        // Uses the downloader's message when one is present, else a generic ERROR;
                        // neither broadcast carries the URI.
                        if (errorString != null && errorString.length() > 0) {
                            broadcastErrorMessage(errorString);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

        private void broadcastDownloading(String fromUri, String internalPath) {
            Intent intent = new Intent();
            intent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
            intent.putExtra("com.example.player.extra.TO_PATH", internalPath);
            broadcastManager.sendBroadcast(intent);
        }

        /**
         * Unlike broadcastErrorFor, no FILE extra is set.
         */
        private void broadcastErrorMessage(String errorString) {
            Intent intent = new Intent();
            intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.player.extra.ERROR_MESSAGE", errorString);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * All three outcomes end the save in flight and start any queued load, but only SAVED moves
     * lastSaveTime. After CANCELLED or ERROR the changes still count as unsaved, and the next
     * saveIfChanged tries again. Broadcasts for a name other than savingName are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(savingName)) {
                    // The save time is the save's start, so changes made while it ran stay
                    // unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        loadFile(queuedName);
                        queuedName = "";
                    }
                }
            }
            if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(savingName)) {
                    broadcastCancelled(filename);
                    savingName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        loadFile(queuedName);
                        queuedName = "";
                    }
                }
            }
            if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(savingName)) {
                    broadcastError();
                    savingName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        loadFile(queuedName);
                        queuedName = "";
                    }
                }
            }
        }

        private void broadcastSaved(String filename) {
            Intent intent = new Intent();
            intent.setAction("com.example.player.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.player.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Ends the load in flight by outcome. A plain LOADED of the current name installs its map, and
     * a MERGE_AND_DELETE load folds the loaded file into the current cache and then retires that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A cache file was loaded
            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // A merge load of the current name itself, or of a name with no registered
                        // map, does nothing here.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentName)
                        ) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = mapListener;
                                    cache.statusListener = statusListener;
                                    if (cache != currentCache && currentCache != null) {
                                        // The loaded map takes in the current map's entries and
                                        // replaces it under currentName, so the items of both
                                        // files end up in one map.
                                        cache.merge(currentCache);
                                    }
                                    currentCache = cache;
                                    // Register the merged cache under the current name
                                    registerCache(currentName, currentCache);
                                }
                                // Delete the old file
                                File cacheFile = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, and the delete's result is not used.
                                String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleter deleter = new FileDeleter(
                                            new FileDeleter.DeleteCallback() {
                                                @Override
                                                public final void onResult(boolean result) {
                                                    // Nothing to do once the old file is handled
                                                }
                                            }
                                    );
                                    deleter.execute(path);
                                }
                                // Mark this file as not found
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0){
                                    if (cacheMaps != null) {
                                        // Dropping the old name from the registry stops getCache
                                        // from returning the merged map under that name.
                                        cacheMaps.remove(filename);
                                    }
                                }
                                // The merged map now differs from what is stored under
                                // currentName, so stamping a change makes the next saveIfChanged
                                // write it.
                                lastChangeTime = System.currentTimeMillis();
                                // Tell the various activities and services that we're reloaded
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A non-merge load for a file that is not current only ends that load; the
                        // loader has registered its map under the file's name.
                        if (filename.equals(currentName)) {
                            // Just set the current file
                            setCurrentFile(filename, true);
                            // setCurrentFile has just run while loadingName still names this file,
                            // so if no map was registered, its own loadFile call sees the load in
                            // progress and starts no second one.
                            if (filename.equals(queuedName)) {
                                queuedName = "";
                            }
                            // A completed load is stamped as a change, so the next saveIfChanged
                            // writes the map back under currentName.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // loadingName is cleared only after setCurrentFile, which needs the
                            // in-progress name as described above.
                            loadingName = "";
                        } else if (filename.equals(loadingName)) {
                            // A finished load for another name clears loadingName without touching
                            // the current map.
                            loadingName = "";
                        }
                    }
                }
            }
            // If we were cancelled, we can give up on loading
            if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(loadingName)) {
                    // Unset this because we're done with loading this
                    broadcastCancelled(filename);
                    loadingName = "";
                }
            }
            // The file to load doesn't exist
            if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only recorded through markNotFound, with no broadcast,
                // and loadingName is left as it was.
                if (merge) {
                    // We never bother broadcasting this, but we should store it in the
                    // shared preferences as something to skip in the future
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // A missing file for a plain load ends that load with a generic ERROR.
                    if (filename != null && filename.equals(loadingName)) {
                        // Unset this because we're done with loading this
                        broadcastError();
                        loadingName = "";
                    }
                }
            }
            // If we had an error, we can give up
            if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast.
                if (!merge) {
                    if (filename != null && filename.equals(loadingName)) {
                        // Unset this because we're done with loading this
                        broadcastError();
                        loadingName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the outcome of the SET_DOWNLOADED requests sent for downloads tagged with another
     * cache's name. The URI comes back under KEY and the path under PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                String internalPath = intent.getStringExtra("com.example.player.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent pi = intent.getParcelableExtra(
                            "com.example.player.extra.AUTOPLAY_INTENT");
                    if (pi != null) {
                        try {
                            pi.send();
                        }
                        catch (PendingIntent.CanceledException e) {
                            // Nothing to do
                        }
                    }
                }
                // A URI that is still pending finishes here: it leaves the set, DOWNLOADED goes
                // out and the counter drops as in FileDownloaderReceiver. A URI that is no longer
                // pending only produces the DOWNLOADED broadcast.
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, internalPath);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fromUri, internalPath);
                }
            } else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates only settle the pending set and the counter, and no
                // broadcast goes out to clients.
                String key = intent.getStringExtra("com.example.player.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                // Remove this file from the pending list
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.player.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                // Remove this file from the pending list
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
