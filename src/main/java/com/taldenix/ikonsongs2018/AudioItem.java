package com.taldenix.ikonsongs2018;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a {@link Playlist}: an asset file (url relative to the playlist folder), a stream
 * or a live stream (url is the stream address), with its title, description and the optional
 * album, artist and year tags.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track is played from.
     */
    public enum Source {
        ASSET, STREAM, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Maps a track-type string of the resource arrays ("asset", "stream", "live") to a source;
         * anything else is an asset.
         */
        static Source fromType(String type) {
            if ("stream".equals(type)) {
                return STREAM;
            }
            if ("live".equals(type)) {
                return LIVE_STREAM;
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Source source;

    AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    private AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        String sourceName = in.readString();
        source = (sourceName != null) ? Source.valueOf(sourceName) : null;
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    boolean isDownloadable() {
        return source == Source.STREAM;
    }

    boolean showsUrl() {
        return source != Source.ASSET;
    }

    /**
     * True when both items are present and their normalized urls are equal ignoring case.
     */
    static boolean sameTrack(AudioItem a, AudioItem b) {
        return (a != null) && (b != null) && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    /**
     * Returns the url trimmed and without a trailing '/', or "" for null.
     * For example " http://host/live/ " gives "http://host/live".
     */
    static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        String result = url.trim();
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * The shared item with an empty url, matching no track.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(url, other.url)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year)
                && (source == other.source);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {url, title, description, album, artist, year, source});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString((source != null) ? source.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
