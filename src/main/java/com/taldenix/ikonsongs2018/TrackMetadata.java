package com.taldenix.ikonsongs2018;

/**
 * Status of a SHOUTcast live stream as read by {@link MetadataTask}. The shared {@link #empty()}
 * instance stands for "no metadata".
 */
public class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata();

    int online;
    int currentListeners;
    int totalListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String streamTitle = "";

    /**
     * @return the current song title of the stream, "" when unknown
     */
    public String getStreamTitle() {
        return (streamTitle != null) ? streamTitle : "";
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }
}
