/*
 * Ends a track info request on a Radio250701 screen when no fetched data is used.
 * GETTING_TRACK_INFO_DIALOG_ID is closed and TRACK_INFO_DIALOG_ID opened, with fields from the
 * AudioItem only.
 */
package com.mivorio.dev665279.app896739;

final class Radio250701TrackInfoFallback implements Runnable {
    final Radio250701 radio;
    final AudioItem audioItem;

    Radio250701TrackInfoFallback(Radio250701 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Fallback that shows only the title and description and leaves the other fields blank.
        this.radio.removeDialog(Radio250701.GETTING_TRACK_INFO_DIALOG_ID);
        // Both pending references are cleared first, so the radio keeps no request for this item
        // once the dialog opens.
        this.radio.pendingTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.audioItem.title;
        // Empty strings replace values left from an earlier track rather than keeping them.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(Radio250701.TRACK_INFO_DIALOG_ID);
    }
}
