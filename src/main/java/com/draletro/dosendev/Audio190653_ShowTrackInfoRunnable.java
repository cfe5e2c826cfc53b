package com.draletro.dosendev;

/**
 * Runnable that shows the track info dialog with only the item's own
 * title and description.
 */
final class Audio190653_ShowTrackInfoRunnable implements Runnable {
	final Audio190653 outer;
	final AudioItem item;
	
	Audio190653_ShowTrackInfoRunnable(Audio190653 audio190653, AudioItem audioItem) {
		outer = audio190653;
		item = audioItem;
	}
	
	/**
	 * Shows the dialog with the item's own title and description, clearing artist, album, year and
	 * Shoutcast.
	 */
	@Override public final void run() {
		// 3: track info progress dialog
		outer.removeDialog(3);
		
		outer.resetTrackInfoView();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoText();
		
		// The flag is set before showDialog(2) so the dialog preparation sees the track info as
		// visible.
		outer.showingTrackInfo = true;
		// 2: track info dialog
		outer.showDialog(2);
	}
}
