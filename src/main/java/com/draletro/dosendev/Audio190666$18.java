package com.draletro.dosendev;

/**
 * Fallback that shows dialog 2 for an item with only its title and description filled in.
 */
final class Audio190666$18 implements Runnable {
    final Audio190666 owner;
    final AudioItem item;

    Audio190666$18(Audio190666 owner_, AudioItem item) {
        super();
        owner = owner_;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Unlike the TrackInfo callback, the state refresh here runs before the fields are set.
        owner.refreshTrackState();
        owner.trackTitle = this.item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = this.item.description;
        owner.updateTrackInfoDisplay();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
