/*
 * Ends a track info request on a Radio250700 screen when no fetched data is used. It closes
 * DIALOG_GET_TRACK_INFO, drops both pending references, fills the trackInfo fields from the
 * AudioItem alone and opens DIALOG_TRACK_INFO.
 */
package com.mivorio.dev665279.app896739;

	final class Radio250700TrackInfoFallback implements java.lang.Runnable {
		final Radio250700 radio;
		final AudioItem item;
		
		Radio250700TrackInfoFallback(Radio250700 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run() {
			radio.removeDialog(Radio250700.DIALOG_GET_TRACK_INFO);
			// Both references are cleared before the dialog opens, so the screen holds no request
			// for this item once it shows.
			radio.trackInfoTask = null;
			radio.pendingTrackInfo = null;
			// Shows the track info dialog with only the item's title and description. The metadata fields are
			// cleared so earlier track values don't linger.
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.showDialog(Radio250700.DIALOG_TRACK_INFO);
		}
	}
