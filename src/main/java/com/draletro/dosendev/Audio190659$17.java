package com.draletro.dosendev;

final
class Audio190659$17 implements TrackInfoCallback {
	final Audio190659 this$0;
	final AudioItem val$item;

	Audio190659$17(final Audio190659 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Closes dialog 3 before dialog 2 is shown with the fetched details.
		this$0.removeDialog(3);

		this$0.resetTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshTrackInfoView();
		this$0.showingTrackInfo = true;
		this$0.updateTrackInfoButtons();
		this$0.showDialog(2);
	}
}
