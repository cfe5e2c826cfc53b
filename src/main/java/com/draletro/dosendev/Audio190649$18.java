package com.draletro.dosendev;

// Runs on UI thread; shows Track Info without fetching additional track info
final class ShowTrackInfoRunnable implements Runnable {

	ShowTrackInfoRunnable(final Audio190649 a, final AudioItem i) {
		super();
		audio = a;
		item = i;
	}

	final Audio190649 audio;
	final AudioItem item;

	@Override
	public final void run() {
		// Same display path as the fetched case, but only the title and description are known, so
		// the other fields are cleared.
		audio.removeDialog(3);

		audio.cancelProgressDialogTask();

		audio.fillStreamInfo();
 	
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateQuickActions();

		audio.showingTrackInfo = true;

		audio.showDialog(2);		
	}

}
