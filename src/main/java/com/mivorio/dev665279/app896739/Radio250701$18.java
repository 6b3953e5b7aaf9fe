package com.mivorio.dev665279.app896739;

import android.widget.Toast;

final class Radio250701$18 implements Runnable {
    final Radio250701 radio;

    Radio250701$18(Radio250701 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is closed first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
