package com.mivorio.dev665279.app896739;

import android.widget.Toast;

	final class Radio250700$18 implements java.lang.Runnable {
		final Radio250700 radio;

		Radio250700$18(Radio250700 radio) {
			this.radio = radio;
		}

		@Override
		public final void run() {
			// Removes dialog 3 and shows a long toast instead of track info.
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
