package com.draletro.dosendev;

/**
 * Same behaviour as the other activity's callback: results go to showTrackInfo, and only codes -3
 * and -1 store the message.
 */
final class Audio190658$16 implements RemoteTrackInfoTask.LoadCallback{

    @Override
    public final void onError(String msg, int error){
        switch (error){
        default:
            return;
        case -3:
        case -1:
            // For these two codes the message is stored as lastBadHtml; all other codes return
            // without doing anything.
            this.this$0.lastBadHtml = msg;
        }}


    @Override
    public final void onTrackResult(TrackResult trackResult)
    {
        this.this$0.showTrackInfo(this.audioItem, trackResult);
    }
    final Audio190658 this$0;
    final AudioItem audioItem;
    Audio190658$16(Audio190658 owner, AudioItem item){
        this.this$0 = owner;
        this.audioItem = item;
    }
}
