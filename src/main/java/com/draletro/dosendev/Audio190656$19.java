package com.draletro.dosendev;

import android.widget.Toast;

final class Audio190656$19 implements Runnable{
    final Audio190656 this$0;

    Audio190656$19(Audio190656 owner){
        this.this$0 = owner;
    }

    @Override
    public final void run(){
        // Dismisses dialog 3 and shows a long toast, since no track info could be fetched.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
