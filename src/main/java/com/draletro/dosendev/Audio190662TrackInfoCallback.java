package com.draletro.dosendev;

/**
 * Fills the owner's track fields from looked-up info for one item and opens dialog 2.
 */
final class Audio190662TrackInfoCallback implements TrackInfoCallback {
   final Audio190662 owner;
   final AudioItem item;
   Audio190662TrackInfoCallback(Audio190662 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }
   @Override public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is closed and old fields cleared before new values are written, so nothing stale
      // shows.
      owner.removeDialog(3);
      owner.clearTrackInfo();

      owner.trackTitle = item.title;

      // A null lookup result still opens the dialog, with artist, album and year left empty.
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
      owner.trackDescription = item.description;

      owner.updateTrackViews();
      
      // Flag is set before the dialog is prepared and shown.
      owner.showingTrackInfo = true;
      owner.prepareTrackDialog();
      owner.showDialog(2);
   }
}
