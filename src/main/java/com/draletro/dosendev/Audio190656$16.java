package com.draletro.dosendev;

/**
 * Forwards a remote track lookup to the owning activity; results go to showTrackInfo, and only
 * error codes -3 and -1 keep the message text.
 */
final class Audio190656$16 implements RemoteTrackInfoTask.LoadCallback {
    final Audio190656 this$0;
    final AudioItem audioItem;

    Audio190656$16(Audio190656 owner, AudioItem param) {
        this.this$0 = owner;
        this.audioItem = param;
    }

    @Override
    public final void onTrackResult(TrackResult trackResult) {
        this.this$0.showTrackInfo(this.audioItem, trackResult);
    }

    @Override
    public final void onError(String msg, int error) {
        switch (error) {
            case -3:
            case -1:
                    // For these two codes the message is stored as lastBadHtml; every other code
                    // is ignored.
                    this.this$0.lastBadHtml = msg;
                break;
        }
    }
}
