/*
 * Plain holder filled by StreamInfoTask and ShoutcastInfoTask. The ints start at 0 and songTitle
 * at "".
 */
package com.mivorio.dev665279.app896739;

/**
 * What a station or a track says of itself: the fields of a SHOUTcast status line, or the tags of
 * a file. none() is the one answer for "nothing could be read".
 */
public class TrackInfo {

    /**
     * Shared by every caller of none(), so a field set on it is seen by all of them.
     */
    private static final TrackInfo NONE = new TrackInfo();

    public int currentListeners;
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    public static TrackInfo none() {
        return NONE;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
