package com.cyvodor.olamide;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache records of audio URIs, keyed by URI. Downloaded files live in one cache directory under
 * names made from their URIs. Every change to a record is reported to statusListener; a file this
 * map drops (replaced by another name, or by a merged record) is deleted and reported to
 * deleteListener. All methods may be called from any thread.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String savedPath, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FORMAT_VERSION = 1;
    private static final String DIRECTORY_NAME = "audio_cache";

    public CacheStatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * A copy of the record, or an empty record when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item;
        synchronized (this) {
            item = obtain(key);
            if (item == null || item.state == state) {
                return;
            }
            item.state = state;
        }
        reportChange(key, state);
    }

    public void setProgress(String key, int progress) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null || item.progress == progress) {
                return;
            }
            item.progress = progress;
            state = item.state;
        }
        reportChange(key, state);
    }

    public void setCached(String key, boolean cached) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null || item.downloaded == cached) {
                return;
            }
            item.downloaded = cached;
            state = item.state;
        }
        reportChange(key, state);
    }

    /**
     * A new name leaves the record not downloaded until its new file is; the file under the old
     * name is deleted.
     */
    public void setFilename(String key, String filename) {
        String oldFilename;
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null || filename == null || filename.equals(item.filename)) {
                return;
            }
            oldFilename = item.filename;
            item.filename = filename;
            item.downloaded = false;
            state = item.state;
        }
        reportChange(key, state);
        deleteFile(key, oldFilename);
    }

    /**
     * The full path of the record's file, or "" when the record has no file name.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.filename.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.filename).getAbsolutePath();
    }

    /**
     * The app's external files folder "audio_cache", or the one in its internal files folder while
     * external storage is unavailable.
     */
    public String getDirectory() {
        Context context = AndromoApplication.getInstance();
        if (context == null) {
            return "";
        }
        File dir = context.getExternalFilesDir(DIRECTORY_NAME);
        if (dir == null) {
            dir = new File(context.getFilesDir(), DIRECTORY_NAME);
        }
        return dir.getAbsolutePath();
    }

    /**
     * A file name for the URI: a hash of the whole URI and its last path segment, with a counter
     * added while the name is taken by an existing file or by another record.
     */
    public synchronized String createFilename(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        segment = segment == null ? "" : segment.replaceAll("[^A-Za-z0-9._-]", "_");
        if (segment.length() > 64) {
            segment = segment.substring(segment.length() - 64);
        }
        String base = Integer.toHexString(uri.hashCode()) + "_" + segment;
        int dot = base.lastIndexOf('.');
        String stem = dot > 0 ? base.substring(0, dot) : base;
        String extension = dot > 0 ? base.substring(dot) : "";
        String directory = getDirectory();
        String name = base;
        for (int i = 1; new File(directory, name).exists() || isTaken(name, uri); i++) {
            name = stem + "-" + i + extension;
        }
        return name;
    }

    /**
     * Copies the records of other into this map, replacing records of the same key, except that a
     * downloaded record is not replaced by one that is not. A replaced record's file is deleted
     * when the new record names another file.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<String> dropKeys = new ArrayList<>();
        List<String> dropFiles = new ArrayList<>();
        Map<String, CacheItem> theirs = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem item = entry.getValue();
                if (mine != null && mine.downloaded && !item.downloaded) {
                    continue;
                }
                items.put(entry.getKey(), item);
                if (mine != null && !mine.filename.equals(item.filename)) {
                    dropKeys.add(entry.getKey());
                    dropFiles.add(mine.filename);
                }
            }
        }
        for (int i = 0; i < dropKeys.size(); i++) {
            deleteFile(dropKeys.get(i), dropFiles.get(i));
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    void writeTo(DataOutputStream out) throws IOException {
        Map<String, CacheItem> copy = snapshot();
        out.writeInt(FORMAT_VERSION);
        out.writeInt(copy.size());
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filename);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.downloaded);
        }
    }

    /**
     * Adds the records written by writeTo, without reporting them.
     */
    void readFrom(DataInputStream in) throws IOException {
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown cache file format");
        }
        int count = in.readInt();
        Map<String, CacheItem> read = new HashMap<>();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.filename = in.readUTF();
            String state = in.readUTF();
            item.progress = in.readInt();
            item.downloaded = in.readBoolean();
            try {
                item.state = CacheItem.CacheState.valueOf(state);
            } catch (IllegalArgumentException e) {
                item.state = CacheItem.CacheState.NONE;
            }
            read.put(key, item);
        }
        synchronized (this) {
            items.putAll(read);
        }
    }

    private CacheItem obtain(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private boolean isTaken(String filename, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (filename.equals(entry.getValue().filename) && !entry.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    private void reportChange(String key, CacheItem.CacheState state) {
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    private void deleteFile(String key, String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        File file = new File(getDirectory(), filename);
        if (file.exists()) {
            boolean result = file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(key, file.getAbsolutePath(), result);
            }
        }
    }
}
