package com.ElraVia.AnthonyRobbins;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: signatures only, to be written for real.
public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
