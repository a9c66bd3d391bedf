/*
 * Calls File.delete for each given path on an AsyncTask worker, then hands the combined result to
 * an optional callback in onPostExecute.
 */
package com.ElraVia.AnthonyRobbins;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a downloaded episode file off the main thread and tells the caller, back on the main
 * thread, whether the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	} // End of FileDeleteTask() constructor ////

	/** @return true when every named file was deleted */
	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// &= does not short-circuit, so every path is still tried after a failure; with no
			// paths at all the result is true.
			deleted &= new File(path).delete();
		}
		return deleted;
	} // End of doInBackground() method ////

	@Override
	protected void onPostExecute(Boolean result) {
		// With a null callback the task just deletes and reports nothing.
		if (callback != null) callback.onResult(result);
	} // End of onPostExecute() method ////
} // End of FileDeleteTask class ////////////////////////////////////////////
