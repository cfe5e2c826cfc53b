package com.draletro.dosendev;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread; the callback gets true when all were deleted. */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public DeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// The non-short-circuit &= tries every path even after a failure. A file that is
			// already missing counts as a failure.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onResult(result);
	}
}
