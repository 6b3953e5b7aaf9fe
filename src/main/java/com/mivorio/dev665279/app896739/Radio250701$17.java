package com.mivorio.dev665279.app896739;

final class Radio250701$17 implements Runnable {
    final Radio250701 radio;
    final AudioItem audioItem;

    Radio250701$17(Radio250701 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Fallback that shows only the title and description and leaves the other fields blank.
        this.radio.removeDialog(3);
        Radio250701.clearTrackInfo(this.radio);
        // This runs before the fields are set, unlike the tags listener, which prepares the dialog
        // after filling them.
        Radio250701.prepareTrackInfoDialog(this.radio);
        this.radio.trackInfoTitle = this.audioItem.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        Radio250701.prepareTrackInfoView(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
