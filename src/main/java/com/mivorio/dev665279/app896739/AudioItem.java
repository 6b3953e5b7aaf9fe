/*
 * Holds a track's URL, title, description and type, plus mutable album, artist, year and genre
 * tags, and passes between components as a Parcelable. Identity goes by URL alone, and the URL's
 * form decides how the track is played: http(s) URLs are web tracks, and URLs without a colon are
 * asset names.
 */
package com.mivorio.dev665279.app896739;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a web URL (a live stream, a file, or a station list to expand) or the
 * name of an asset in the playlist's asset folder.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of the station arrays' track types: "live", "file" and "playlist".
     */
    public enum Type {
        LIVE, FILE, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        static Type of(String name) {
            // The name is trimmed and upper-cased, so " Live " gives LIVE; an unknown name throws
            // IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * The null URL makes isSameAs false for this item, even against itself, and false for isWebUrl
     * and isAsset.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", Type.FILE);

    public final String url;
    public final String title;
    public final String description;
    public final Type type;
    public String album = "";
    public String artist = "";
    public String year = "";
    public String genre = "";

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The item that stands for no track; it is the same as no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two references to the same object, the empty item included, are the same; otherwise the
        // URLs must be equal and not null.
        return a == b || a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && url != null && url.equals(other.url);
    }

    public boolean isWebUrl() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isAsset() {
        // "song.mp3" counts as an asset; any scheme, such as "http:" or "file:", makes this false.
        return url != null && !url.contains(":");
    }

    /**
     * Where an asset track is among the app's assets.
     */
    public String getAssetPath(String folder) {
        // Folder "music" and URL "song.mp3" give "music/song.mp3"; a null or empty folder leaves
        // the URL as it is.
        return folder != null && folder.length() > 0 ? folder + "/" + url : url;
    }

    /**
     * A file on the web, which the audio cache can hold.
     */
    public boolean isDownloadable() {
        // An https URL of type FILE is downloadable; a LIVE or PLAYLIST item is not, whatever its
        // URL.
        return isWebUrl() && type == Type.FILE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel reads the fields in exactly this order, so the two must change
        // together. The type is passed by its enum name.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(genre);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
