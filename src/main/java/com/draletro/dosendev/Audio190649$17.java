package com.draletro.dosendev;

// Receives fetched track info and shows the track info dialog
final class TrackInfoReceiver implements TrackInfoCallback {

	TrackInfoReceiver(final Audio190649 a, final AudioItem i) {
		super();
		audio = a;
		item = i;
	}

	final Audio190649 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the pending progress task cancelled before dialog 2 is shown, so
		// both never appear at once.
		audio.removeDialog(3);

		audio.cancelProgressDialogTask();

		if (trackInfo != null) {
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateQuickActions();

		// The flag and the stream info must be set before showDialog, which builds the dialog from
		// these fields.
		audio.showingTrackInfo = true;

		audio.fillStreamInfo();

		audio.showDialog(2);
	}

}
