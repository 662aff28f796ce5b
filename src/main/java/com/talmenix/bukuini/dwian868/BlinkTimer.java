/*
 * Repeats a task on the main looper by reposting one Runnable 500 ms after each run; start and
 * stop add and remove that same Runnable, so only one chain of ticks ever exists.
 */
package com.talmenix.bukuini.dwian868;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms from start() until stop(). Starting again while
 * running restarts the period.
 */
public class BlinkTimer {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, 500);
		}
	};

	public BlinkTimer(Runnable task) {
		this.task = task;
	}

	public void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, 500);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
