package com.taldenix.ikonsongs2018;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The {@link AudioCacheStore} kept in memory: a map from URI to {@link CacheItem}. It is
 * Parcelable so it can be passed to the saver and back from the loader; the listener is not
 * parcelled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    // A shared empty instance
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    private AudioCacheMap(Parcel in) {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readString();
            items.put(uri, new CacheItem(in));
        }
    }

    // The item for the URI, created when missing
    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    private void notifyStatus(String fromUri, CacheItem.CacheStatus status) {
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.taldenix.ikonsongs2018/cache").getPath();
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        itemFor(fromUri).progress = progress;
    }

    @Override
    public void setItemStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        CacheItem item = itemFor(fromUri);
        item.progress = progress;
        item.status = status;
        notifyStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        itemFor(fromUri).status = status;
        notifyStatus(fromUri, status);
    }

    @Override
    public void setTargetPath(String fromUri, String targetPath) {
        itemFor(fromUri).targetPath = targetPath;
    }

    @Override
    public void setDownloaded(String fromUri, boolean isCached) {
        itemFor(fromUri).downloaded = isCached;
    }

    @Override
    public boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) && item.downloaded;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    // "" when the item or its path is missing
    @Override
    public String getTargetPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return ((item != null) && (item.targetPath != null)) ? item.targetPath : "";
    }

    // "" when the item or its title is missing
    @Override
    public String getTitle(String fromUri) {
        CacheItem item = items.get(fromUri);
        return ((item != null) && (item.title != null)) ? item.title : "";
    }

    /**
     * The file name is a name-based UUID of the whole URI, so different URIs get different
     * files, followed by the extension of the URI's last path segment, if it has one.
     */
    @Override
    public String createFileName(String fromUri) {
        String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
        String segment = Uri.parse(fromUri).getLastPathSegment();
        if (segment != null) {
            int dot = segment.lastIndexOf('.');
            if ((dot >= 0) && (dot < segment.length() - 1)) {
                name += segment.substring(dot);
            }
        }
        return new File(getCacheDirectory(), name).getPath();
    }

    // The stored item itself, or an empty item when the URI is not in the cache
    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            dest.writeString(entry.getKey());
            entry.getValue().writeTo(dest);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
