/*
 * A read-only content provider that serves files bundled in the app's assets, using the URI path
 * without its leading slash as the asset name. Both open methods hand back an asset descriptor,
 * and query describes the file in a single cursor row. Every file is reported as image/jpeg, and
 * the write operations change nothing.
 */
package com.cyvodor.olamide;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {
    /**
     * Set in onCreate; the open and query methods rely on it.
     */
    private AssetManager assetManager;

    /**
     * Builds the localized "unable to open" text with the URI filled in, used for every
     * FileNotFoundException this provider throws.
     */
    private static String errorMessageFor(Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    public FileAssetProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing can be changed through this provider, so delete and update report zero rows and
        // insert returns null.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Fixed type for every URI, whatever the asset actually holds.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Drops the leading slash, so content path "/images/a.jpg" becomes the asset name
        // "images/a.jpg".
        String file = uri.getPath().substring(1);
        if (file == null) {
            throw new FileNotFoundException(errorMessageFor(uri));
        }
        try {
            // openFd only works for assets stored uncompressed in the package; that failure and
            // any other IOException are rethrown as FileNotFoundException with the localized
            // message.
            return assetManager.openFd(file);
        }
        catch (IOException e) {
            throw new FileNotFoundException(errorMessageFor(uri));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // Returns no descriptor here; readers are served through openAssetFile and
        // openTypedAssetFile.
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // Same lookup as openAssetFile; the MIME filter and options are not consulted.
        String file = uri.getPath().substring(1);
        if (file == null) {
            throw new FileNotFoundException(errorMessageFor(uri));
        }
        try {
            return assetManager.openFd(file);
        }
        catch (IOException e) {
            throw new FileNotFoundException(errorMessageFor(uri));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order are ignored; the cursor always holds exactly one
        // row for the asset named by the path.
        String file = uri.getPath().substring(1);
        long len = 0L;
        AssetFileDescriptor fd = null;
        if (file != null) {
            try {
                // Opened only to read its length and closed in the finally block; a missing or
                // unreadable asset leaves len at 0.
                fd = assetManager.openFd(file);
                if (fd != null) {
                    len = fd.getLength();
                }
            }
            catch (IOException e) {}
            finally {
                if (fd != null) {
                    try {
                        fd.close();
                    }
                    catch (IOException e1) {}
                }
            }
        }
        // SIZE is omitted when the length is 0, so a 2048-byte asset yields four columns with
        // 2048, while a missing or empty one yields three.
        String[] columns = len == 0L
            ? new String[] { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA }
            : new String[] { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA };
        MatrixCursor cursor = new MatrixCursor(columns);
        // DATA holds the last path segment, the same value as DISPLAY_NAME, and not a filesystem
        // path.
        Object[] values = len == 0L
            ? new Object[] { uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment() }
            : new Object[] { uri.getLastPathSegment(), len, "image/jpeg", uri.getLastPathSegment() };
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
