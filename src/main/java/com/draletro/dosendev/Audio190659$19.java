package com.draletro.dosendev;

import android.widget.Toast;

final
class Audio190659$19 implements Runnable {
	final Audio190659 this$0;

	Audio190659$19(final Audio190659 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				 Toast.LENGTH_LONG).show();
	}
}
