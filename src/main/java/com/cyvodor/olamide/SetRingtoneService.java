/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent checks the item
 * and the type. addToMediaStore then works out a file name and MIME type, opens the source through
 * open, copies it with copy, and replaces any earlier row through deleteRows before inserting the
 * new one through insert. The returned URI becomes the default sound for the type. After the
 * checks pass, any IOException or RuntimeException becomes the ERROR broadcast sent by
 * broadcastError instead of propagating.
 */
package com.cyvodor.olamide;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm (RingtoneManager types 1, 2
 * and 4). The asset, file or remote file of AUDIO_ITEM is copied to the matching public folder of
 * external storage (Ringtones, Notifications or Alarms) as a media store row with the matching
 * IS_* flag, and that row is set as the default of its type. The result is a local RINGTONE_SET broadcast with the new media URI in
 * RINGTONE_URI, or ERROR with a text in MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * A Parcelable AudioItem. It is required, must have a non-empty uri, and must not be a live
     * stream.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.cyvodor.olamide.SetRingtoneService.AUDIO_ITEM";
    /**
     * Optional asset folder that relative asset paths are resolved against.
     */
    public static final String EXTRA_AUDIO_FOLDER = "com.cyvodor.olamide.SetRingtoneService.AUDIO_FOLDER";
    /**
     * The RingtoneManager type. It is also echoed in the RINGTONE_SET broadcast, and a missing
     * extra reads as 0.
     */
    public static final String EXTRA_RINGTONE_TYPE = "com.cyvodor.olamide.SetRingtoneService.RINGTONE_TYPE";
    /**
     * The content URI of the inserted media row, sent as a Parcelable Uri.
     */
    public static final String EXTRA_RINGTONE_URI = "com.cyvodor.olamide.SetRingtoneService.RINGTONE_URI";
    public static final String EXTRA_MESSAGE = "com.cyvodor.olamide.SetRingtoneService.MESSAGE";
    public static final String ACTION_RINGTONE_SET = "com.cyvodor.olamide.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.cyvodor.olamide.SetRingtoneService.ERROR";
    /**
     * Used for both the connect and the read timeout of remote sources, so a stalled connection or
     * download ends in an IOException and therefore in the ERROR broadcast.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        // The name labels the worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an intent nothing is done and no broadcast is sent.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type reads as 0, which getDirectory maps to null, so it ends in the
        // invalid-parameters error.
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        String directory = getDirectory(ringtoneType);
        // Live streams are rejected here, before any download starts; an item with no type passes
        // this check.
        if (item == null || item.uri == null || item.uri.length() == 0 || directory == null
                || item.type != null && item.type.isLiveStream()) {
            broadcastError(getString(R.string.error_invalid_parameters));
            return;
        }
        try {
            Uri uri = addToMediaStore(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), directory, ringtoneType);
            // The default is set only after the copy and insert succeeded, so a failed copy leaves
            // the previous default in place.
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
            Intent result = new Intent(ACTION_RINGTONE_SET);
            result.putExtra(EXTRA_RINGTONE_URI, uri);
            result.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message; toString then still names the exception class.
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Maps the three RingtoneManager types to public folder names. Any other value, including 0,
     * gives null and fails the checks.
     */
    private static String getDirectory(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    private String getFileName(AudioItem item) throws IOException {
        String name = item.isRemote() ? Uri.parse(item.uri).getLastPathSegment() : new File(item.uri).getName();
        if (name == null || name.length() == 0) {
            throw new IOException(getString(R.string.unable_to_determine_filename));
        }
        return name;
    }

    /**
     * Asset paths are relative to the playlist folder when one is given, as the screen opens them.
     */
    private InputStream open(AudioItem item, String assetFolder) throws IOException {
        // Any failure to open is rethrown as FileNotFoundException carrying the item's uri, so the
        // broadcast message names the source.
        try {
            if (item.isAsset()) {
                // For example, folder "Audio/list" with uri "a.mp3" opens the asset
                // "Audio/list/a.mp3"; with no folder the uri is used as the asset path itself.
                return getAssets().open(assetFolder != null && assetFolder.length() > 0
                        ? assetFolder + "/" + item.uri : item.uri);
            }
            if (item.isRemote()) {
                URLConnection connection = new URL(item.uri).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                return connection.getInputStream();
            }
            // A file: URI is reduced to its path; any other string is taken as a plain file path.
            return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        } catch (IOException e) {
            throw new FileNotFoundException(getString(R.string.unable_to_open_file, item.uri));
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KiB chunks until end of stream. Both streams are closed by the callers'
        // try-with-resources, not here.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * From Android 10 the media store writes the copy itself (RELATIVE_PATH, pending until
     * written); before, the file is copied to the public folder and its path (DATA) inserted. A
     * row this service left for the same file name is replaced either way.
     */
    private Uri addToMediaStore(AudioItem item, String assetFolder, String directory, int ringtoneType)
            throws IOException {
        String name = getFileName(item);
        // The name is URL-encoded first so characters such as spaces do not stop the extension
        // lookup, e.g. "my tone.mp3" still yields "mp3". A name without a known extension ends in
        // the audio/mpeg fallback.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name));
        String mimeType = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one IS_* flag is true, the one matching the requested type, and IS_MUSIC is
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        if (Build.VERSION.SDK_INT >= 29) {
            // The relative path takes the form "Ringtones/", and the delete below matches on that
            // same string.
            String relativePath = directory + "/";
            // Any earlier row with this name in this folder is deleted before the insert, so
            // installing the same track again does not pile up rows.
            deleteRows(resolver, collection, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                    + MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[]{name, relativePath});
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            // IS_PENDING set to 1 keeps the new row hidden while its bytes are written; it is
            // cleared once the copy has finished.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = insert(resolver, collection, values, name);
            try (InputStream in = open(item, assetFolder); OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            } catch (IOException | RuntimeException e) {
                // When the copy fails, the pending row is removed so no empty entry stays behind,
                // and the error then reaches the ERROR broadcast.
                resolver.delete(uri, null, null);
                throw e;
            }
            ContentValues written = new ContentValues();
            written.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Clearing IS_PENDING publishes the row, and only then is it returned to become the
            // default.
            resolver.update(uri, written, null, null);
            return uri;
        }
        File folder = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs runs only when the folder is missing, and a failure reports the folder's path.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException(getString(R.string.unable_to_open_file, folder.getPath()));
        }
        File file = new File(folder, name);
        // FileOutputStream overwrites any existing file of the same name.
        try (InputStream in = open(item, assetFolder); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        String path = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        // On older versions the row points at the copied file through its DATA path, with the size
        // read after the copy completed.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Here the old row is matched by full path and deleted after the copy, just before the new
        // insert.
        deleteRows(resolver, collection, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return insert(resolver, collection, values, name);
    }

    /**
     * Rows are deleted one by one through their own URIs, which every media store version takes.
     */
    private static void deleteRows(ContentResolver resolver, Uri collection, String selection, String[] args) {
        // Only _ID is read; a null cursor simply means nothing is deleted.
        try (Cursor cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID}, selection, args, null)) {
            while (cursor != null && cursor.moveToNext()) {
                resolver.delete(ContentUris.withAppendedId(collection, cursor.getLong(0)), null, null);
            }
        }
    }

    private Uri insert(ContentResolver resolver, Uri collection, ContentValues values, String name) throws IOException {
        Uri uri = resolver.insert(collection, values);
        // A null insert result becomes an IOException naming the file, so the caller reports it
        // like any other failure.
        if (uri == null) {
            throw new IOException(getString(R.string.unable_to_add_to_media_store, name));
        }
        return uri;
    }

    private void broadcastError(String message) {
        Intent result = new Intent(ACTION_ERROR);
        result.putExtra(EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
