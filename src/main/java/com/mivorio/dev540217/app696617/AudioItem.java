package com.mivorio.dev540217.app696617;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type comes from the playlist's track-types array: "asset" (a file
 * packaged in the app's assets), "file" (a file path or URL), "stream" (a live stream URL) or
 * "playlist" (an entry the playlist manager expands into the tracks it lists).
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, FILE, STREAM, PLAYLIST;

        static Type of(String name) {
            return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String fileName;
    public Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.fileName = uri.substring(uri.lastIndexOf('/') + 1);
    }

    /** A placeholder that matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A track fetched over HTTP that may be kept in the download cache. */
    public boolean isDownloadable() {
        return type == Type.FILE && isWebUri();
    }

    /** The share text names the uri of streams and web tracks. */
    public boolean showsUri() {
        return type == Type.STREAM || isWebUri();
    }

    private boolean isWebUri() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean matches(AudioItem other) {
        return other != null && type == other.type && uri.equals(other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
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
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
