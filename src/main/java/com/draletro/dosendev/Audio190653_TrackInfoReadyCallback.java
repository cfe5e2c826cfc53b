package com.draletro.dosendev;

/**
 * Callback for showing track info that has already been obtained.
 */
final class Audio190653_TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio190653 outer;
	final AudioItem item;
	
	Audio190653_TrackInfoReadyCallback(Audio190653 audio190653, AudioItem audioItem) {
		outer = audio190653;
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
		// The Shoutcast field is always cleared here, so a previous item's value never lingers.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The text is updated only after every field is set, so the dialog never shows a mix of
		// old and new values.
		outer.updateTrackInfoText();
		
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		// 2: track info dialog
		outer.showDialog(2);
	}
}
