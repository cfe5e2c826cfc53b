package com.draletro.dosendev;

final class Audio190658$17 implements TrackInfoCallback{

    Audio190658$17(Audio190658 owner, AudioItem item){
        this.this$0 = owner;
        this.audioItem = item;
    }
    final Audio190658 this$0;

    final AudioItem audioItem;
    @Override
    public final void onTrackInfo(TrackInfo trackInfo){
        // Dismisses dialog 3 before showing dialog 2, so only the track info dialog stays visible.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.audioItem.title;
            // A null result still opens the dialog, with the title and description taken from the
            // item and the other fields left empty.
            if (trackInfo != null) {
                this.this$0.trackInfoArtist = trackInfo.artist;
                this.this$0.trackInfoAlbum = trackInfo.album;
                this.this$0.trackInfoYear = trackInfo.year;
            }
            else{
                this.this$0.trackInfoArtist = "";
                this.this$0.trackInfoAlbum = "";
                this.this$0.trackInfoYear = "";
            }
            // The shoutcast field is always cleared here because this callback has no value for
            // it.
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.audioItem.description;
            this.this$0.updateTrackInfoText();
            this.this$0.showingTrackInfo = true;

        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }

}
