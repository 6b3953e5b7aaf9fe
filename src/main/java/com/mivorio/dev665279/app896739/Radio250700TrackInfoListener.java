/*
 * Listener handed to a fetch for one AudioItem on a Radio250700 screen. A fetched TrackInfo goes
 * with that item to onTrackInfoReady. An error never reaches the user; at most it stores text in
 * lastBadHtml.
 */
package com.mivorio.dev665279.app896739;

	final class Radio250700TrackInfoListener implements TrackInfoFetcher.Listener {
		final Radio250700 radio;
		final AudioItem item;
		
		Radio250700TrackInfoListener(Radio250700 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// The item passed is always the one fixed at construction.
			radio.onTrackInfoReady(item, trackInfo);
		}

		@Override
		public final void onError(String s, int statusCode) {
			// Only status codes -3 and -1 keep the error text in lastBadHtml. Other errors are
			// ignored.
			if (statusCode == -3 || statusCode == -1) {
				radio.lastBadHtml = s;
			}
		}
	}
