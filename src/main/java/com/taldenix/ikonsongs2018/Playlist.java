package com.taldenix.ikonsongs2018;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * An ordered list of {@link AudioItem} tracks with its current index, play order (sequential or
 * shuffled), repeat mode and the player state shown on the current row. Asset tracks are files
 * under {@link #folder} in the app assets.
 */
public class Playlist {

    enum ListingMode { AUTOMATIC, MANUAL }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Why the playlist moves on: a user request or the end of the current track.
     */
    enum AdvanceReason { MANUAL, COMPLETED }

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Shared by every playlist for reshuffling, created by {@link #prepare()}.
     */
    private static Random random;

    String id;
    String name;
    String author;
    String album;
    String genre;
    String artwork;
    String folder;
    String sourceId;
    ListingMode listingMode;
    ShuffleMode shuffleMode;
    ShuffleMode defaultShuffleMode;
    RepeatMode repeatMode;
    RepeatMode defaultRepeatMode;
    int flags;
    ArrayList<AudioItem> items;
    ArrayList<Integer> shuffledItems;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Copies the playlist read by {@link PlaylistFile#load(Context, String)}.
     */
    Playlist(PlaylistFile file, Context context) {
        Playlist source = file.playlist;
        id = source.id;
        name = source.name;
        author = source.author;
        album = source.album;
        genre = source.genre;
        artwork = source.artwork;
        folder = source.folder;
        sourceId = source.sourceId;
        listingMode = source.listingMode;
        shuffleMode = source.shuffleMode;
        defaultShuffleMode = source.defaultShuffleMode;
        repeatMode = source.repeatMode;
        defaultRepeatMode = source.defaultRepeatMode;
        flags = source.flags;
        items = new ArrayList<>(source.items);
        shuffledItems = new ArrayList<>(source.shuffledItems);
        playerState = source.playerState;
        currentIndex = source.currentIndex;
    }

    /**
     * Creates the shared random generator used by {@link #reshuffle()} when it does not exist yet.
     */
    static void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the context has saved its playlist, i.e. the file
     * &lt;simple class name&gt;_playlist.json exists in its files directory.
     */
    static boolean hasSavedPlaylist(Context c) {
        return new File(c.getFilesDir(), c.getClass().getSimpleName() + "_playlist.json").exists();
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem currentItem() {
        return getItem(currentIndex);
    }

    boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int size() {
        return (items != null) ? items.size() : 0;
    }

    String urlAt(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    boolean canPlay(int index) {
        String url = urlAt(index);
        return (url != null) && (url.length() > 0);
    }

    /**
     * Replaces {@link #shuffledItems} with a random permutation of the item indexes.
     */
    void reshuffle() {
        prepare();
        int count = size();
        ArrayList<Integer> order = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            order.add(index);
        }
        Collections.shuffle(order, random);
        shuffledItems = order;
    }

    /**
     * Moves to the next track in play order. At the end ALL_TRACKS (and ONE_TRACK on a manual
     * request) wraps to the first track, while OFF keeps the index and returns false. A completed
     * track under ONE_TRACK stays current.
     *
     * @return true when there is a track to play at the (new) current index
     */
    boolean advance(AdvanceReason reason) {
        int count = size();
        if (count == 0) {
            return false;
        }
        if ((repeatMode == RepeatMode.ONE_TRACK) && (reason == AdvanceReason.COMPLETED) && isValidIndex(currentIndex)) {
            return true;
        }
        // No current track gives position -1, so the first track in play order comes next.
        int position = playPosition(currentIndex) + 1;
        if (position >= count) {
            if ((repeatMode != RepeatMode.ALL_TRACKS) && (repeatMode != RepeatMode.ONE_TRACK)) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order. At the start ALL_TRACKS wraps to the last track;
     * otherwise the index is kept and false returned.
     */
    boolean movePrevious() {
        int count = size();
        if (count == 0) {
            return false;
        }
        int position = playPosition(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = count - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * True when other is the same list: the same object, or equal id, folder and items.
     */
    boolean matches(Playlist other) {
        return (other != null)
                && ((this == other)
                    || (ObjectUtils.equal(id, other.id)
                        && ObjectUtils.equal(folder, other.folder)
                        && ObjectUtils.equal(items, other.items)));
    }

    /**
     * The shuffled order is used only while shuffling and when it covers every item.
     */
    private boolean usesShuffledOrder() {
        return (shuffleMode == ShuffleMode.SHUFFLE) && (shuffledItems != null) && (shuffledItems.size() == size());
    }

    /**
     * Position of an item index in play order, -1 when it has none.
     */
    private int playPosition(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return usesShuffledOrder() ? shuffledItems.indexOf(index) : index;
    }

    /**
     * Item index at a position in play order.
     */
    private int indexAt(int position) {
        return usesShuffledOrder() ? shuffledItems.get(position) : position;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("author", author);
        json.put("album", album);
        json.put("genre", genre);
        json.put("artwork", artwork);
        json.put("folder", folder);
        json.put("sourceId", sourceId);
        json.put("listingMode", nameOf(listingMode));
        json.put("shuffleMode", nameOf(shuffleMode));
        json.put("defaultShuffleMode", nameOf(defaultShuffleMode));
        json.put("repeatMode", nameOf(repeatMode));
        json.put("defaultRepeatMode", nameOf(defaultRepeatMode));
        json.put("flags", flags);
        json.put("currentIndex", currentIndex);
        json.put("playerState", nameOf(playerState));
        JSONArray itemArray = new JSONArray();
        for (AudioItem item : items) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("url", item.url);
            itemJson.put("title", item.title);
            itemJson.put("description", item.description);
            itemJson.put("album", item.album);
            itemJson.put("artist", item.artist);
            itemJson.put("year", item.year);
            itemJson.put("source", nameOf(item.source));
            itemArray.put(itemJson);
        }
        json.put("items", itemArray);
        JSONArray orderArray = new JSONArray();
        for (Integer index : shuffledItems) {
            orderArray.put(index.intValue());
        }
        json.put("shuffledItems", orderArray);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = stringOf(json, "id");
        playlist.name = stringOf(json, "name");
        playlist.author = stringOf(json, "author");
        playlist.album = stringOf(json, "album");
        playlist.genre = stringOf(json, "genre");
        playlist.artwork = stringOf(json, "artwork");
        playlist.folder = stringOf(json, "folder");
        playlist.sourceId = stringOf(json, "sourceId");
        playlist.listingMode = enumOf(ListingMode.class, json, "listingMode");
        playlist.shuffleMode = enumOf(ShuffleMode.class, json, "shuffleMode");
        playlist.defaultShuffleMode = enumOf(ShuffleMode.class, json, "defaultShuffleMode");
        playlist.repeatMode = enumOf(RepeatMode.class, json, "repeatMode");
        playlist.defaultRepeatMode = enumOf(RepeatMode.class, json, "defaultRepeatMode");
        playlist.flags = json.getInt("flags");
        playlist.currentIndex = json.getInt("currentIndex");
        playlist.playerState = enumOf(AudioService.PlayerState.class, json, "playerState");
        JSONArray itemArray = json.getJSONArray("items");
        playlist.items = new ArrayList<>(itemArray.length());
        for (int index = 0; index < itemArray.length(); index++) {
            JSONObject itemJson = itemArray.getJSONObject(index);
            AudioItem item = new AudioItem(stringOf(itemJson, "url"), stringOf(itemJson, "title"),
                    stringOf(itemJson, "description"), enumOf(AudioItem.Source.class, itemJson, "source"));
            item.album = stringOf(itemJson, "album");
            item.artist = stringOf(itemJson, "artist");
            item.year = stringOf(itemJson, "year");
            playlist.items.add(item);
        }
        JSONArray orderArray = json.getJSONArray("shuffledItems");
        playlist.shuffledItems = new ArrayList<>(orderArray.length());
        for (int index = 0; index < orderArray.length(); index++) {
            playlist.shuffledItems.add(orderArray.getInt(index));
        }
        return playlist;
    }

    /**
     * JSON leaves out null values, so a null enum is written as no key at all.
     */
    private static String nameOf(Enum<?> value) {
        return (value != null) ? value.name() : null;
    }

    private static String stringOf(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    private static <E extends Enum<E>> E enumOf(Class<E> type, JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : Enum.valueOf(type, json.getString(key));
    }

    /**
     * Builds a {@link Playlist} from the track resource arrays (files, titles, descriptions and
     * types). {@link #expand} does the same on the playlist manager thread and can be cancelled.
     */
    static class PlaylistExpander {

        enum ExpanderState { PENDING, FROM_RESOURCES, RUNNING, DONE, CANCELLED }

        volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * Asset folder of the tracks, which becomes the playlist id and folder.
         */
        String playlistPath;
        String ownerName;
        String author;
        String album;
        String genre;
        String artwork;
        ListingMode listingMode;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;

        private String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private Playlist result;

        PlaylistExpander(Context c) {
        }

        /**
         * @param id    the asset folder path of the tracks (the playlist id)
         * @param name  the playlist name
         */
        PlaylistExpander(String id, String name) {
            playlistPath = id;
            this.name = name;
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /**
         * Builds the playlist from the tracks set: one item per file, a missing title or
         * description is "" and a missing type is "asset". Null modes default to SEQUENTIAL / OFF;
         * the items start in identity order, reshuffled when the mode is SHUFFLE.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlistPath;
            playlist.folder = playlistPath;
            playlist.name = name;
            playlist.sourceId = ownerName;
            playlist.author = author;
            playlist.album = album;
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.listingMode = listingMode;
            playlist.shuffleMode = (shuffleMode != null) ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.defaultShuffleMode = playlist.shuffleMode;
            playlist.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;
            playlist.defaultRepeatMode = playlist.repeatMode;

            int count = (files != null) ? files.length : 0;
            playlist.items = new ArrayList<>(count);
            playlist.shuffledItems = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                AudioItem item = new AudioItem(files[index],
                        entry(titles, index, ""),
                        entry(descriptions, index, ""),
                        AudioItem.Source.fromType(entry(types, index, "asset")));
                // The playlist tags are common to all track metadata.
                item.album = album;
                item.artist = author;
                playlist.items.add(item);
                playlist.shuffledItems.add(index);
            }
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
            return playlist;
        }

        /**
         * Builds the playlist from the given tracks unless cancelled; the result is read with
         * {@link #getResult()} (null when cancelled).
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
                setTracks(files, titles, descriptions, types);
                Playlist playlist = build();
                if (!isCancelled()) {
                    result = playlist;
                    state = ExpanderState.DONE;
                }
            }
            return this;
        }

        Playlist getResult() {
            return result;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        private static String entry(String[] values, int index, String missing) {
            return ((values != null) && (index < values.length)) ? values[index] : missing;
        }
    }

    /**
     * Reads and writes a whole {@link Playlist} as JSON in an app private file, with the time of
     * writing in "timestamp".
     */
    static class PlaylistFile {

        enum FileState { LOADING, SAVING, DONE, FAILED, CANCELLED }

        volatile FileState state;
        /**
         * When the playlist was written, in ms since the epoch.
         */
        long timestamp;

        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist p) {
            playlist = p;
        }

        /**
         * Reads the playlist from the private file filename.
         *
         * @throws java.io.FileNotFoundException when the file does not exist
         * @throws IOException                   when it cannot be read or is not a playlist
         */
        void load(Context c, String filename) throws IOException {
            state = FileState.LOADING;
            FileInputStream in = c.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
            }
            finally {
                in.close();
            }
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), UTF_8));
                playlist = fromJson(json);
                timestamp = json.getLong("timestamp");
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
            // A cancel that arrived while reading is kept.
            if (state != FileState.CANCELLED) {
                state = FileState.DONE;
            }
        }

        /**
         * Writes the playlist as JSON, stamping {@link #timestamp} with the current time.
         */
        void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = playlist.toJson();
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes(UTF_8));
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }
    }
}
