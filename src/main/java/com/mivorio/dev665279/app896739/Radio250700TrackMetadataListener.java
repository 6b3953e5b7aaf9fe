/*
 * Shows a track file's tags for one AudioItem on a Radio250700 screen. It closes the progress
 * dialog, drops the pending request, sets every trackInfo field from the item and the tags, and
 * opens DIALOG_TRACK_INFO.
 */
package com.mivorio.dev665279.app896739;

	final class Radio250700TrackMetadataListener implements TrackMetadataListener {
		final Radio250700 radio;
		final AudioItem item;
		
		Radio250700TrackMetadataListener(Radio250700 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}
		
		@Override
		public final void onTrackMetadata(TrackMetadata info) {
			radio.removeDialog(Radio250700.DIALOG_GET_TRACK_INFO);
			radio.trackInfoTask = null;
			radio.pendingTrackInfo = null;
			radio.trackInfoTitle = item.title;
			// Null metadata still opens the track info dialog, with artist, album and year left
			// blank. Title and description always come from the item.
			if (info != null) {
				radio.trackInfoArtist = info.artist;
				radio.trackInfoAlbum = info.album;
				radio.trackInfoYear = info.year;
			} else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			// Tags carry no Shoutcast data, so this field is blanked whatever the tags hold.
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.trackInfoScrollY = 0;
			// The flag is set before showDialog, so code run from showDialog already sees it true.
			radio.showingTrackInfo = true;
			radio.showDialog(Radio250700.DIALOG_TRACK_INFO);
		}
	}
