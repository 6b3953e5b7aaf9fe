/*
 * Listener bound to one AudioItem for a Radio250701 screen. A fetched TrackInfo goes with that
 * item to showTrackInfo. An error shows nothing to the user and at most stores its text in
 * lastBadUrl.
 */
package com.mivorio.dev665279.app896739;

/**
 * Forwards fetched track info to the radio screen.
 */
final class Radio250701TrackInfoListener implements TrackInfoFetcher.Listener {
    final Radio250701 radio;
    final AudioItem audioItem;

    Radio250701TrackInfoListener(Radio250701 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The item passed is always the one given at construction.
        this.radio.showTrackInfo(this.audioItem, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the URL in lastBadUrl. Other codes leave it unchanged.
        if(errorCode == -3 || errorCode == -1) {
            this.radio.lastBadUrl = url;
        }

    }
}
