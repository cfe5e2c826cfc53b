package com.draletro.dosendev;

import android.widget.Toast;

/**
 * Removes the dialog with ID 3 and tells the user that track info could not be fetched.
 */
final class Audio190655$19 implements Runnable
{

  final Audio190655 this$0;

  Audio190655$19(Audio190655 audio190655)
  {
    super();
    this$0 = audio190655;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  } // END - run.

} // END - Audio190655$19.
