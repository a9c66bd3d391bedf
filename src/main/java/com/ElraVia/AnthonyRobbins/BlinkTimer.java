/*
 * Repeats a callback at a fixed delay through a Handler: task runs the callback and posts itself
 * again, so the chain lasts until running is cleared.
 */
package com.ElraVia.AnthonyRobbins;

import android.os.Handler;

/**
 * Runs a runnable every interval on the main thread while running is set. The episode screen
 * posts task and clears running itself (startBlinking, stopBlinking).
 */
public class BlinkTimer {
	public final Handler handler = new Handler();
	public long interval = 500;
	public volatile boolean running;
	public final Runnable task;

	public BlinkTimer(final Runnable runnable) {
		task = new Runnable() {
			@Override
			public void run() {
				if (running) {
					runnable.run();
					// interval is read at every repost, so a change takes effect from the next
					// tick.
					handler.postDelayed(this, interval);
				}
			}
		};
	}
} // End of BlinkTimer class ////////////////////////////////////////////
