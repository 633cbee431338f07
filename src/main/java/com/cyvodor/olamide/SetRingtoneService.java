package com.cyvodor.olamide;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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

/**
 * Makes a track the default ringtone, notification sound or alarm (RingtoneManager types 1, 2
 * and 4). The asset, file or remote file of AUDIO_ITEM is copied to the matching public folder of
 * external storage, added to the media store with the matching IS_* flag and set as the default
 * of that type. The result is a local RINGTONE_SET broadcast with the new media URI in
 * RINGTONE_URI, or ERROR with a text in MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.cyvodor.olamide.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.cyvodor.olamide.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.cyvodor.olamide.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_RINGTONE_URI = "com.cyvodor.olamide.SetRingtoneService.RINGTONE_URI";
    public static final String EXTRA_MESSAGE = "com.cyvodor.olamide.SetRingtoneService.MESSAGE";
    public static final String ACTION_RINGTONE_SET = "com.cyvodor.olamide.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.cyvodor.olamide.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        String directory = getDirectory(ringtoneType);
        if (item == null || item.uri == null || item.uri.length() == 0 || directory == null
                || item.type != null && item.type.isLiveStream()) {
            broadcastError(getString(R.string.error_invalid_parameters));
            return;
        }
        try {
            File folder = Environment.getExternalStoragePublicDirectory(directory);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException(getString(R.string.unable_to_open_file, folder.getPath()));
            }
            File file = new File(folder, getFileName(item));
            copy(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), file);
            Uri uri = addToMediaStore(item, file, ringtoneType);
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
            Intent result = new Intent(ACTION_RINGTONE_SET);
            result.putExtra(EXTRA_RINGTONE_URI, uri);
            result.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        } catch (IOException | RuntimeException e) {
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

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
    private void copy(AudioItem item, String assetFolder, File file) throws IOException {
        InputStream in;
        try {
            if (item.isAsset()) {
                in = getAssets().open(assetFolder != null && assetFolder.length() > 0
                        ? assetFolder + "/" + item.uri : item.uri);
            } else if (item.isRemote()) {
                in = new URL(item.uri).openStream();
            } else {
                in = new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(getString(R.string.unable_to_open_file, item.uri));
        }
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = source.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * A row left by an earlier copy to the same path is replaced.
     */
    private Uri addToMediaStore(AudioItem item, File file, int ringtoneType) throws IOException {
        String path = file.getAbsolutePath();
        String name = file.getName();
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            throw new IOException(getString(R.string.unable_to_open_file, contentUri.toString()));
        }
        return uri;
    }

    private void broadcastError(String message) {
        Intent result = new Intent(ACTION_ERROR);
        result.putExtra(EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
