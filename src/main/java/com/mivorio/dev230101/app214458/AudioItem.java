/*
 * Describes one playable track: where it is (uri), its display tags, and a Type that decides how
 * it is opened and whether it may be cached. Items are passed as Parcelables, which write the
 * seven fields in a fixed order that createFromParcel reads back in the same order. There are two
 * kinds of sameness: equals compares every field, while isSameTrack compares only normalized URIs,
 * ignoring case.
 */
package com.mivorio.dev230101.app214458;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sound of a playlist. The uri of an asset is its path below the playlist's folder.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, named in the playlist's track types array by their key.
     */
    public enum Type {
        ASSET("asset"),
        FILE("file"),
        HTTP_FILE("http"),
        LIVE_STREAM("stream");

        /**
         * key is the text used in playlist data. parse matches it ignoring case, so "HTTP" and
         * "http" both give HTTP_FILE.
         */
        public final String key;

        Type(String key) {
            this.key = key;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Throws IllegalArgumentException for a null or unknown key.
         */
        public static Type parse(String key) {
            for (Type type : values()) {
                // equalsIgnoreCase is false for a null key, so null falls through to the
                // exception.
                if (type.key.equalsIgnoreCase(key)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + key);
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A new item with every field null: no track.
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * A remote file that can be downloaded into the cache; a live stream never is.
     */
    public boolean isCacheable() {
        return type == Type.HTTP_FILE && hasShareableUri();
    }

    /**
     * Only an http or https uri means something outside this device.
     */
    public boolean hasShareableUri() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * Trims the uri and drops one trailing '/', so "http://host/a/" and "http://host/a" match.
     * Callers compare the results ignoring case.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String normalized = uri.trim();
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * True when both items play the same uri (normalized, ignoring case), whatever their titles
     * or tags.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null || a.uri == null || b.uri == null) {
            return false;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        return ObjectUtil.equals(uri, other.uri)
                && ObjectUtil.equals(title, other.title)
                && ObjectUtil.equals(description, other.description)
                && ObjectUtil.equals(artist, other.artist)
                && ObjectUtil.equals(album, other.album)
                && ObjectUtil.equals(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashing only the uri agrees with equals, because equal items always have equal uris.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type travels as its constant name, such as "HTTP_FILE", not as its key;
        // createFromParcel reads it back with valueOf.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the first three reads give uri, title and
            // description in the order they were written.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            final String typeName = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a constant of Type.
            item.type = typeName != null ? Type.valueOf(typeName) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
