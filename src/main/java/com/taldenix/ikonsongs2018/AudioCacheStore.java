package com.taldenix.ikonsongs2018;

/**
 * The cache of audio items, keyed by their URI. Each item records its download status and
 * progress, the file it is downloaded to, and whether that file is complete.
 */
public interface AudioCacheStore {

    /**
     * Told about every status change of a cache item.
     */
    interface CacheListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }

    void setListener(CacheListener listener);

    // The folder that holds the downloaded files
    String getCacheDirectory();

    // The setters create the item when it is missing
    void setProgress(String fromUri, int progress);

    void setItemStatus(String fromUri, int progress, CacheItem.CacheStatus status);

    void setStatus(String fromUri, CacheItem.CacheStatus status);

    void setTargetPath(String fromUri, String targetPath);

    void setDownloaded(String fromUri, boolean isCached);

    boolean hasItem(String fromUri);

    // True when the item exists and its file is downloaded
    boolean isCached(String fromUri);

    CacheItem.CacheStatus getStatus(String fromUri);

    String getTargetPath(String fromUri);

    String getTitle(String fromUri);

    // The path of the file, inside the cache folder, that the URI is downloaded to
    String createFileName(String fromUri);

    CacheItem getItem(String fromUri);
}
