package com.draletro.dosendev;

/**
 * Shows the track-info dialog for an item with only its title and description filled in.
 */
final class Audio190655$18 implements Runnable
{

  final Audio190655 this$0;
  final AudioItem item;
  Audio190655$18(Audio190655 audio190655, AudioItem audioItem)
  {
    super();
    this$0 = audio190655;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    // The refresh runs before the fields are set here, so it does not show the values set below.
    this$0.refreshTrackInfoDialog();
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  } // END - run.

} // END - Audio190655$18.
