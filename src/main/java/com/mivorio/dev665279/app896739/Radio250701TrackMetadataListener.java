/*
 * Shows a track file's tags for one AudioItem on a Radio250701 screen. onTrackMetadata forgets the
 * pending request, sets every trackInfo field from the item and the tags, and opens
 * TRACK_INFO_DIALOG_ID.
 */
package com.mivorio.dev665279.app896739;

final class Radio250701TrackMetadataListener implements TrackMetadataListener {
    final Radio250701 radio;
    final AudioItem audioItem;

    Radio250701TrackMetadataListener(Radio250701 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata tags) {
        // The progress dialog is closed and old info cleared before the fields are filled, so stale values
        // never show.
        this.radio.removeDialog(Radio250701.GETTING_TRACK_INFO_DIALOG_ID);
        this.radio.pendingTask = null;
        this.radio.pendingItem = null;
        // Title and description always come from the item, never from the tags.
        this.radio.trackInfoTitle = this.audioItem.title;
        // Missing tags become empty strings, so the view gets empty text rather than null.
        if(tags != null) {
            this.radio.trackInfoArtist = tags.artist;
            this.radio.trackInfoAlbum = tags.album;
            this.radio.trackInfoYear = tags.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        // Tags have no Shoutcast field, so it is blanked whatever they hold.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        // Scroll restarts at 0 for each newly shown track.
        this.radio.trackInfoScrollY = 0;
        // Set before showDialog, so code run from showDialog already sees the flag true.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(Radio250701.TRACK_INFO_DIALOG_ID);
    }
}
