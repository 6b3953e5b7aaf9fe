/*
 * Failure outcome of a track info request on a Radio250700 screen. It leaves trackInfoTask,
 * pendingTrackInfo and every trackInfo field as they were, and only informs the user.
 */
package com.mivorio.dev665279.app896739;

import android.widget.Toast;

	final class Radio250700TrackInfoError implements java.lang.Runnable {
		final Radio250700 radio;

		Radio250700TrackInfoError(Radio250700 radio) {
			this.radio = radio;
		}

		@Override
		public final void run() {
			// Removes the progress dialog and shows a long toast instead of track info.
			radio.removeDialog(Radio250700.DIALOG_GET_TRACK_INFO);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
