package com.draletro.dosendev;

final class Audio190665$16 implements RemoteTrackInfoTask.DataListener {
    final Audio190665 outer;
    final AudioItem val$item;
    
    Audio190665$16(final Audio190665 audio190665, final AudioItem val$item) {
        this.outer = audio190665;
        this.val$item = val$item;
    }
    
    @Override
    public final void onError(final String s, final int n) {
        switch (n) {
            case -1:
            case -3: {
                // Only error codes -1 and -3 record the text, which is kept for later use. Other
                // codes are ignored.
                this.outer.lastBadHtml = s;
            }
            default: {}
        }
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        Audio190665.access$3000(this.outer, this.val$item, streamInfo);
    }
}
