/*
 * Failure outcome of a track info request on a Radio250701 screen. pendingTask, pendingItem and
 * the trackInfo fields stay as they were.
 */
package com.mivorio.dev665279.app896739;

import android.widget.Toast;

final class Radio250701TrackInfoError implements Runnable {
    final Radio250701 radio;

    Radio250701TrackInfoError(Radio250701 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(Radio250701.GETTING_TRACK_INFO_DIALOG_ID);
        // The progress dialog is closed first.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
