package com.draletro.dosendev;

/**
 * Callback for a remote track-info load on one item; results go to the owner, and only error types
 * -3 and -1 keep the returned HTML.
 */
final class Audio190666$16 implements RemoteTrackInfoTask.LoadCallback {
    final Audio190666 owner;
    final AudioItem item;

    Audio190666$16(Audio190666 owner_, AudioItem item) {
        super();
        owner = owner_;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String invalidHtml, int errorType) {
        switch (errorType) {
            // Error types -3 and -1 record the HTML in lastBadHtml; every other error type is
            // ignored.
            case -3:
            case -1: {
                owner.lastBadHtml = invalidHtml;
                break;
            }
            default:
                break;
        }
    }
}
