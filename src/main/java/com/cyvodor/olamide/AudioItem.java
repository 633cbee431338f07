/*
 * Holds one track's fields. Tracks are built through Builder, whose fields default to "" and FILE,
 * and are parceled in field order with the type written by its name. The URI checks classify a
 * track: isRemote for http(s) and isAsset for a relative path without a scheme. isSame compares
 * normalized URIs ignoring case, which is looser than equals. AudioService uses isAsset and
 * isRemote to choose the data source and isSame to tell whether the track changed.
 */
package com.cyvodor.olamide;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist's folder, an
 * absolute file path or an http(s) URL.
 */
public class AudioItem implements Parcelable {
    /**
     * Built once from the Builder defaults, so every caller of empty() gets this same instance.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    /**
     * The names are those used in the track_types resource arrays.
     */
    public enum Type {
        FILE, URL, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.artist = in.readString();
            builder.album = in.readString();
            builder.year = in.readString();
            // The reads must follow writeToParcel's order exactly; valueOf turns the written name
            // back into the type.
            builder.type = Type.valueOf(in.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public boolean isRemote() {
        String lower = uri != null ? uri.toLowerCase() : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * An asset is named by a relative path without a scheme.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.startsWith("/") && !uri.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*");
    }

    public boolean isCacheable() {
        return isRemote();
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and a non-null are not.
        if (a == null || b == null) {
            return a == b;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * Trims the URI and drops trailing slashes; null becomes "".
     */
    static String normalizeUri(String uri) {
        String result = uri != null ? uri.trim() : "";
        // Drops every trailing slash, so "a//" becomes "a" and "/" becomes "".
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return EqualsUtils.equal(uri, item.uri) && EqualsUtils.equal(title, item.title)
                && EqualsUtils.equal(description, item.description) && EqualsUtils.equal(artist, item.artist)
                && EqualsUtils.equal(album, item.album) && EqualsUtils.equal(year, item.year) && type == item.type;
    }

    @Override
    public int hashCode() {
        // Hashes only the URI, which equals also compares, so equal items hash alike.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type must be non-null here; its name is read back by valueOf in CREATOR.
        out.writeString(type.name());
    }

    public static class Builder {
        public String uri = "";
        public String title = "";
        public String description = "";
        public String artist = "";
        public String album = "";
        public String year = "";
        public Type type = Type.FILE;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.artist = artist;
            item.album = album;
            item.year = year;
            item.type = type;
            return item;
        }
    }
}
