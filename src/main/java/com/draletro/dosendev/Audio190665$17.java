package com.draletro.dosendev;

final class Audio190665$17 implements TrackInfoCallback {
    final Audio190665 outer;
    final AudioItem val$item;
    
    Audio190665$17(final Audio190665 audio190665, final AudioItem val$item) {
        this.outer = audio190665;
        this.val$item = val$item;
    }
    
    /**
     * When info is missing, the fields are set to empty strings rather than left with the previous
     * track's values.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio190665.access$5000(this.outer);
        this.outer.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The description always comes from the item, not from the fetched info.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        Audio190665.access$4800(this.outer);
        this.outer.showingTrackInfo = true;
        Audio190665.access$5200(this.outer);
        this.outer.showDialog(2);
    }
}
