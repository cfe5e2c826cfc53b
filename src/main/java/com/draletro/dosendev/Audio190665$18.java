package com.draletro.dosendev;

final class Audio190665$18 implements Runnable {
    final Audio190665 outer;
    final AudioItem val$item;
    
    Audio190665$18(final Audio190665 audio190665, final AudioItem val$item) {
        this.outer = audio190665;
        this.val$item = val$item;
    }
    
    /**
     * Same display as a result with no track info: the title and description come from the item
     * and the other fields are cleared.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio190665.access$5000(this.outer);
        Audio190665.access$5200(this.outer);
        this.outer.trackInfoTitle = this.val$item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        Audio190665.access$4800(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
