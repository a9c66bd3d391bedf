package com.ElraVia.AnthonyRobbins;

import android.os.AsyncTask;

// SKELETON: signatures only, to be written for real.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean result);
	}

	public FileDeleteTask(DeleteCallback callback) {
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return false;
	}
}
