package com.draletro.dosendev;

/**
 * Callback for showing track info that has already been obtained.
 */
final class Audio190654_TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio190654 outer;
	final AudioItem item;

	Audio190654_TrackInfoReadyCallback(Audio190654 audio190654, AudioItem audioItem) {
		outer = audio190654;
		item = audioItem;
	}
	/**
	 * A null info is allowed and shows the dialog with empty artist, album and year fields.
	 */
	@Override public final void onTrackInfo(TrackInfo info) {
		// 3: track info progress dialog
		outer.removeDialog(3);
		outer.resetTrackInfoView();
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared so a value from an earlier item does not remain.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoText();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		// 2: track info dialog
		outer.showDialog(2);
	}
}
