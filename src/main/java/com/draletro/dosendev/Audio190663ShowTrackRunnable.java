package com.draletro.dosendev;

/**
 * Shows dialog 2 with only the item's title and description, all other fields empty.
 */
final class Audio190663ShowTrackRunnable implements Runnable {
   final Audio190663 owner;
   final AudioItem item;
   Audio190663ShowTrackRunnable(Audio190663 owner, AudioItem item) {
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
