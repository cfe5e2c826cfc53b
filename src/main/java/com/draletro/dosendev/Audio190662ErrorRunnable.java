package com.draletro.dosendev;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio190662ErrorRunnable implements Runnable {
   final Audio190662 owner;
   Audio190662ErrorRunnable(Audio190662 owner) {
      this.owner = owner;
   }
   @Override public final void run() {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
