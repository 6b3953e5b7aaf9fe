package com.mivorio.dev665279.app896739;

final class Radio250701$16 implements TrackTagsListener {
    final Radio250701 radio;
    final AudioItem audioItem;

    Radio250701$16(Radio250701 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTagsLoaded(TrackTags tags) {
        // Dialog 3 is closed and old info cleared before the fields are filled, so stale values
        // never show.
        this.radio.removeDialog(3);
        Radio250701.clearTrackInfo(this.radio);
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

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        Radio250701.prepareTrackInfoView(this.radio);
        this.radio.showingTrackInfo = true;
        // The dialog is prepared only after all fields and showingTrackInfo are set.
        Radio250701.prepareTrackInfoDialog(this.radio);
        this.radio.showDialog(2);
    }
}
