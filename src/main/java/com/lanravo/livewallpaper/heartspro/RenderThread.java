/*
 * Each pass draws only while running and not paused, always posts a locked canvas even if draw
 * throws, and sleeps whether or not it drew.
 */
package com.lanravo.livewallpaper.heartspro;

import android.content.Context;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Draws the engine on the surface fps times a second until running is cleared or the thread is
 * interrupted. Each frame draws under the holder's lock, which the rebuild also takes.
 */
class RenderThread extends Thread {
	private final HeartsEngine engine;
	private final SurfaceHolder holder;
	private final int fps;
	/**
	 * Volatile because other threads set these flags; clearing running ends the loop after the
	 * current sleep, while paused only skips drawing.
	 */
	volatile boolean running;
	volatile boolean paused;

	RenderThread(HeartsEngine engine, SurfaceHolder holder, Context context, int fps) {
		this.engine = engine;
		this.holder = holder;
		this.fps = fps;
	}

	@Override
	public void run() {
		while (this.running) {
			if (!this.paused) {
				Canvas canvas = this.holder.lockCanvas();
				// lockCanvas gives null when there is no surface; that pass draws nothing but
				// still sleeps.
				if (canvas != null) {
					try {
						synchronized (this.holder) {
							this.engine.draw(canvas);
						}
					} finally {
						this.holder.unlockCanvasAndPost(canvas);
					}
				}
			}
			try {
				// Integer milliseconds, with drawing time on top: at 30 fps each pass sleeps 33
				// ms, so the rate comes out a little under fps.
				Thread.sleep(1000 / this.fps);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
