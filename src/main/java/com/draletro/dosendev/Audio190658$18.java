package com.draletro.dosendev;

final class Audio190658$18 implements Runnable{

    final Audio190658 this$0;

    final AudioItem audioItem;
    @Override
    public final void run(){
        // Fallback that shows only the item's own title and description, with every looked-up
        // field left empty.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // The dialog is prepared before the fields are filled, unlike the callback path, which
        // prepares it after updateTrackInfoText.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.audioItem.description;
        this.this$0.updateTrackInfoText();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
        Audio190658$18(Audio190658 owner, AudioItem item){
            this.this$0 = owner;
            this.audioItem = item;
    }

}
