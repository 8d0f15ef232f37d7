package com.taldenix.ikonsongs2018;

import android.os.Parcel;

/**
 * The cache state of one audio URI: its status, download progress, target file and whether the
 * file is downloaded.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    CacheStatus status = CacheStatus.NONE;
    boolean downloaded;
    int progress;
    String targetPath;
    String title;

    CacheItem() {
    }

    // Reads an item written by writeTo
    CacheItem(Parcel in) {
        status = CacheStatus.valueOf(in.readString());
        downloaded = in.readInt() != 0;
        progress = in.readInt();
        targetPath = in.readString();
        title = in.readString();
    }

    // The status travels by name, so the order of the enum constants may change
    void writeTo(Parcel dest) {
        dest.writeString(status.name());
        dest.writeInt(downloaded ? 1 : 0);
        dest.writeInt(progress);
        dest.writeString(targetPath);
        dest.writeString(title);
    }

    /**
     * A new item with status NONE, not downloaded and without a path. Each call returns a fresh
     * item, so changing one never affects another.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
