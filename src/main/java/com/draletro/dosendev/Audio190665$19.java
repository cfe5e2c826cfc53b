package com.draletro.dosendev;

import android.widget.Toast;

final class Audio190665$19 implements Runnable {
    final Audio190665 outer;
    
    Audio190665$19(final Audio190665 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
