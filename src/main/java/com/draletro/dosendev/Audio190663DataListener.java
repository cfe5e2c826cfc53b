package com.draletro.dosendev;

/**
 * Routes stream info for one item to its owner; only error codes -3 and -1 keep the returned page,
 * any other code is ignored.
 */
final class Audio190663DataListener implements DataListener {
   final Audio190663 owner;
   final AudioItem item;
   Audio190663DataListener(Audio190663 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }
   @Override public final void onStreamInfo(StreamInfo stream) {
      owner.showTrackInfo(item, stream);
   }
   /**
    * Stores the page on the owner for codes -3 and -1 only, replacing any page kept earlier.
    */
   @Override public final void onError(String html, int responseCode) {
      switch (responseCode) {
         case -3:
         case -1:
            owner.lastBadHtml = html;
            break;
      }
   }
}
