/*
 * Holds a radio screen's tracks with the state of playing them, and moves the current index
 * through them by play and repeat mode. PlaylistExpander builds a Playlist from parallel resource
 * or string arrays, fetching and parsing each .pls or .m3u station list into live stations on the
 * calling thread, and can be cancelled between entries and lines. PlaylistLoader writes a playlist
 * as JSON with a timestamp to a private file and reads it back through toJson and fromJson. Both
 * helpers keep volatile started and running flags so another thread can poll their progress.
 */
package com.mivorio.dev665279.app896739;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of a radio screen with the play state that goes with them: the current track, play
 * mode, repeat mode and player state. Its id ("Radio250699/radio_playlist_2") names the screen's
 * asset folder before the slash.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlayMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum PlaylistType {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: the listener asked, or the track came to its end.
     */
    public enum MoveReason {
        MANUAL, COMPLETED
    }

    private static final Random RANDOM = new Random();

    public String id;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String artwork;
    public String audioFolder = "";
    public String ownerClassName;
    public PlaylistType type = PlaylistType.AUTOMATIC;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current track; getCurrentItem then returns null.
     */
    public int currentIndex = -1;
    public int currentPosition;
    /**
     * The list passed to the constructor is kept as given, not copied.
     */
    private final List<AudioItem> items;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * True when an entry of the station arrays is a station list (.pls, .m3u) to be expanded.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Types and files are read in parallel by index, so files must be at least as long as
        // types; the first station list found ends the scan.
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length; i++) {
            if (isStationList(types[i], files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isStationList(String type, String file) {
        // The type decides, or failing that the file ending; ".PLS" in capitals does not match.
        return AudioItem.Type.of(type) == AudioItem.Type.PLAYLIST || file.endsWith(".pls") || file.endsWith(".m3u");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The item at the index, or null when there is none.
     */
    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null instead of an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // The first item with an equal URL wins; -1 when none matches.
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track: a random other one in shuffle mode, else the following one. At the
     * end of a track ONE_TRACK stays, and past the last track only a manual move or ALL_TRACKS
     * starts again at the first. False when there is no track to move to.
     */
    public boolean moveToNext(MoveReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // When a track ends under ONE_TRACK the index stays, and the result only says whether it
        // points at a track.
        if (reason == MoveReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        if (playMode == PlayMode.SHUFFLE && items.size() > 1) {
            // Draws from size-1 slots and shifts those at or above the current index up by one, so
            // the current track is skipped: with 4 tracks and index 1, draws 0, 1, 2 become 0, 2,
            // 3.
            int next = RANDOM.nextInt(items.size() - 1);
            currentIndex = next >= currentIndex ? next + 1 : next;
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (reason == MoveReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track; before the first comes the last.
     */
    public void moveToPrevious() {
        if (!items.isEmpty()) {
            // From 0, or from -1 when nothing is current, this goes to the last index.
            currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        }
    }

    /**
     * The same playlist, whichever copy: the ids match.
     */
    public boolean isSameAs(Playlist other) {
        // Null ids never match, not even each other.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * This very copy.
     */
    public boolean matches(Playlist other) {
        return this == other;
    }

    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                    .put("description", item.description).put("type", item.type.name())
                    .put("album", item.album).put("artist", item.artist).put("year", item.year).put("genre", item.genre));
        }
        return new JSONObject().put("id", id).put("title", title).put("audioFolder", audioFolder)
                .put("ownerClassName", ownerClassName).put("type", type.name()).put("playMode", playMode.name())
                .put("repeatMode", repeatMode.name()).put("playerState", playerState.name())
                .put("currentIndex", currentIndex).put("currentPosition", currentPosition).put("tracks", tracks);
    }

    /**
     * Reads the keys toJson writes; all but title and ownerClassName must be present, or
     * JSONException is thrown.
     */
    static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("url"), track.getString("title"),
                    track.getString("description"), AudioItem.Type.valueOf(track.getString("type")));
            item.album = track.getString("album");
            item.artist = track.getString("artist");
            item.year = track.getString("year");
            item.genre = track.getString("genre");
            items.add(item);
        }
        Playlist playlist = new Playlist(items);
        playlist.id = json.getString("id");
        // optString with a null fallback keeps a missing title or owner as null.
        playlist.title = json.optString("title", null);
        playlist.audioFolder = json.getString("audioFolder");
        playlist.ownerClassName = json.optString("ownerClassName", null);
        playlist.type = PlaylistType.valueOf(json.getString("type"));
        playlist.playMode = PlayMode.valueOf(json.getString("playMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
        playlist.currentIndex = json.getInt("currentIndex");
        playlist.currentPosition = json.getInt("currentPosition");
        return playlist;
    }

    /**
     * Builds a playlist from the station arrays. addTracks also expands each station list
     * (.pls, .m3u) into the stations it lists; cancel() stops it from another thread.
     */
    public static class PlaylistExpander {

        /**
         * Matches pls entries such as File1=... or Title1=...: group 1 is the field, group 2 the
         * entry number, group 3 the value.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(File|Title)(\\d+)=(.*)");

        public String source;
        public String title;
        public String description;
        public String album;
        public String artist;
        public String artwork;
        public String ownerClassName;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;
        public int currentPosition;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because addTracks runs on one thread while others poll these flags or call
         * cancel.
         */
        private volatile boolean running;
        private volatile boolean started;
        private volatile boolean cancelled;
        private boolean failed;

        /**
         * The playlist takes the screen's title.
         */
        public PlaylistExpander(Context context) {
            if (context instanceof Activity) {
                // Other contexts leave the title null.
                title = ((Activity) context).getTitle().toString();
            }
        }

        public PlaylistExpander(String source, String title) {
            this.source = source;
            this.title = title;
        }

        /**
         * The tracks of the arrays as they are, without expanding.
         */
        public PlaylistExpander setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            // The files array sets the count; the other three arrays must be at least as long.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.of(types[i])));
            }
            return this;
        }

        /**
         * The tracks of the arrays, each station list replaced by its stations. A list that cannot
         * be fetched fails the whole expansion.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started stays true after the run, so isPending is false from the first call on.
            started = true;
            running = true;
            try {
                // cancel is checked before each entry; entries added before it stay, and build
                // still returns them, since a cancel does not set failed.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (isStationList(types[i], files[i])) {
                        expand(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.of(types[i])));
                    }
                }
            } catch (IOException e) {
                // The first list that cannot be fetched stops the loop; build then returns null
                // even though earlier items were added.
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        private void expand(String url, String title, String description) throws IOException {
            HttpURLConnection conn = DownloadHelper.openConnection(url, "audio/x-scpls, audio/x-mpegurl, */*", null, 10000, 10000);
            Map<String, String[]> stations = new LinkedHashMap<>();
            // The title for the next m3u entry: an #EXTINF line sets it, and each entry resets it
            // to the list entry's own title.
            String listedTitle = title;
            boolean pls = false;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
                    line = line.trim();
                    Matcher entry = PLS_LINE.matcher(line);
                    // pls mode starts at a [playlist] line; before it plain lines are read as m3u
                    // entries, after it only numbered File and Title lines count.
                    if (line.equalsIgnoreCase("[playlist]")) {
                        pls = true;
                    } else if (pls && entry.matches()) {
                        if (!stations.containsKey(entry.group(2))) {
                            // Entries are keyed by number, so File1 and Title1 fill slots 0 and 1
                            // of the same station in either order; the list entry's title is the
                            // default until a Title line comes.
                            stations.put(entry.group(2), new String[]{null, title});
                        }
                        stations.get(entry.group(2))[entry.group(1).equals("File") ? 0 : 1] = entry.group(3);
                    } else if (line.startsWith("#EXTINF:")) {
                        // Everything after the first comma is the title, so "#EXTINF:-1,Jazz"
                        // gives "Jazz"; without a comma the whole line becomes the title.
                        listedTitle = line.substring(line.indexOf(',') + 1);
                    } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                        // Keys m3u0, m3u1 and so on follow the map's size, and the LinkedHashMap
                        // keeps stations in the order they were first seen.
                        stations.put("m3u" + stations.size(), new String[]{line, listedTitle});
                        listedTitle = title;
                    }
                }
            } finally {
                // The connection is closed even when reading throws.
                conn.disconnect();
            }
            for (String[] station : stations.values()) {
                // A pls entry with a Title but no File line has no URL and is dropped; every other
                // station becomes a LIVE item with the list entry's description.
                if (station[0] != null) {
                    items.add(new AudioItem(station[0], station[1], description, AudioItem.Type.LIVE));
                }
            }
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !started;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * The playlist, or null when an expansion failed.
         */
        public Playlist build() {
            if (failed) {
                return null;
            }
            // Copies the items, so later changes to this expander do not reach the playlist.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = source;
            playlist.title = title;
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.artwork = artwork;
            // The audio folder is the source up to its last slash: "Radio250699/radio_playlist_2"
            // gives "Radio250699"; a null source or one without a slash gives the empty string.
            playlist.audioFolder = source != null && source.contains("/") ? source.substring(0, source.lastIndexOf('/')) : "";
            playlist.ownerClassName = ownerClassName;
            playlist.type = type;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            // An index outside the built list falls back to -1, no current track.
            playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : -1;
            playlist.currentPosition = currentPosition;
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files directory, with the time of saving, and loads it
     * again. A file that holds no playlist fails the load.
     */
    public static class PlaylistLoader {

        public enum LoadMode {
            CANCEL
        }

        /**
         * Volatile so a mode set on another thread is seen; isCancelled only reports it.
         */
        public volatile LoadMode mode;
        public long timestamp;
        private Playlist playlist;
        private volatile boolean running;
        private volatile boolean started;
        private boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * FileNotFoundException when the file does not exist.
         */
        public void load(Context context, String filename) throws IOException {
            started = true;
            running = true;
            // Exceptions from opening or reading the file, such as FileNotFoundException, go to
            // the caller with failed left false; running is still reset by finally.
            try (Scanner scanner = new Scanner(context.openFileInput(filename), "UTF-8")) {
                // The \A delimiter makes next() return the whole file as one token; an empty file
                // gives "", which the JSONObject constructor rejects as a failed load.
                JSONObject saved = new JSONObject(scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "");
                // The timestamp is read first, so a file without one fails before any playlist is
                // built.
                timestamp = saved.getLong("timestamp");
                playlist = fromJson(saved);
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
            } finally {
                running = false;
            }
        }

        public void save(Context context, String filename) throws IOException {
            started = true;
            running = true;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The saved timestamp is also kept in the field, so it matches what load would
                // read back.
                timestamp = System.currentTimeMillis();
                out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // JSON errors leave as IOException, so callers handle one exception type.
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        /**
         * The context is not used; built without a playlist, this returns null until a load
         * succeeds.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isCancelled() {
            return mode == LoadMode.CANCEL;
        }

        public boolean hasFailed() {
            return failed;
        }
    }
}
