package com.draletro.dosendev;

/**
 * Fills the owner's track fields from a TrackInfo for one item and then shows dialog 2 in place of
 * dialog 3.
 */
final class Audio190666$17 implements TrackInfoCallback {
    final Audio190666 owner;
    final AudioItem item;

    Audio190666$17(Audio190666 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before anything else so it is gone by the time dialog 2 is shown at
        // the end.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackTitle = this.item.title;
        // A null TrackInfo still shows the dialog, with empty strings in place of artist, album
        // and year.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = this.item.description;
        owner.updateTrackInfoDisplay();
        owner.showingTrackInfo = true;
        owner.refreshTrackState();
        // The flag and state refresh come first so dialog 2 is built from the updated fields.
        owner.showDialog(2);
    }
}
