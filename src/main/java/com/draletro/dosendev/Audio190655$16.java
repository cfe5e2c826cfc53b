package com.draletro.dosendev;

/**
 * Listener for a remote track-info request about one item; only stream info and some error codes
 * are acted on.
 */
final class Audio190655$16 implements RemoteTrackInfoTask.DataListener
{

  final Audio190655 this$0;
  final AudioItem item;

  Audio190655$16(Audio190655 audio190655, AudioItem audioItem)
  {
    super();
    this$0 = audio190655;
    item = audioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    this$0.showTrackInfo(item, streamInfo);
  } // END - onStreamInfo.

  @Override
  public final void onLoadError(String s, int error)
  {
    switch (error)
    {
    
    // For these two codes the text passed in is kept in lastBadHtml; every other code is ignored.
    case -3:
    case -1:
      this$0.lastBadHtml = s;
      return;
    
    default:
      return;
    }
  } // END - onLoadError.

} // END - Audio190655$16.
