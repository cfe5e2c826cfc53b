package com.draletro.dosendev;

final
class Audio190659$16 implements TrackResultLoader.LoadCallback {
	final Audio190659 this$0;
	final AudioItem val$item;

	Audio190659$16(final Audio190659 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onResult(final TrackResult trackResult)
	{
		this$0.showTrackInfo(val$item, trackResult);
	}

	/**
	 * Only status codes -3 and -1 keep the error HTML; any other code is ignored without action.
	 */
	@Override
	public final void onError(final String html, final int statusCode)
	{
		switch (statusCode)
		{
		case -3:
		case -1:
			this$0.lastErrorHtml = html;
			break;
		}
	}
}
