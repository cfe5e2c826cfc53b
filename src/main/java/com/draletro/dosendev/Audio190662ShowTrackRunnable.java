package com.draletro.dosendev;

/**
 * Shows dialog 2 with only the item's title and description, all other fields empty.
 */
final class Audio190662ShowTrackRunnable implements Runnable {
   final Audio190662 owner;
   final AudioItem item;
   Audio190662ShowTrackRunnable(Audio190662 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }
   @Override public final void run() {
      owner.removeDialog(3);
      owner.clearTrackInfo();

      // Here the dialog is prepared before the fields are filled, unlike the lookup callback.
      owner.prepareTrackDialog();

      owner.trackTitle = item.title;
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
      owner.trackShoutcast = "";
      owner.trackDescription = item.description;

      owner.updateTrackViews();
      
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
