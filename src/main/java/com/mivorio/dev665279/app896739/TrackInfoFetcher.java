/*
 * Holds only the Listener interface that the radio screens implement, one listener per AudioItem.
 */
package com.mivorio.dev665279.app896739;

/**
 * A fetch of a station's track info, as the radio screens listen to it.
 */
public final class TrackInfoFetcher {

    public interface Listener {
        /**
         * Receives the fetched info for the listener's item.
         */
        void onTrackInfo(TrackInfo trackInfo);

        /**
         * The fetch failed; codes -1 and -3 mark the text as a bad status page.
         */
        void onError(String text, int code);
    }
}
