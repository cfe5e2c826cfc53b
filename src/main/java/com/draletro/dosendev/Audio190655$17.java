package com.draletro.dosendev;

/**
 * Fills the track-info fields for one item when its lookup finishes, then shows the dialog.
 */
final class Audio190655$17 implements TrackInfoCallback
{

  final Audio190655 this$0;
  final AudioItem item;

  Audio190655$17(Audio190655 audio190655, AudioItem audioItem)
  {
    super();
    this$0 = audio190655;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // The dialog with ID 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.trackInfoTitle = item.title;
    if(info != null)
    {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
    } else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    // The dialog is refreshed after the fields and views are updated, so it shows the new values.
    this$0.refreshTrackInfoDialog();
    this$0.showDialog(2);
  } // END - onTrackInfo.

}  // END - Audio190655$17.
