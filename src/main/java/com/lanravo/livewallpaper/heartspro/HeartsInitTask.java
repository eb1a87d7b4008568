/*
 * Runs the engine's rebuild steps in order off the caller's thread, holding the surface-holder
 * lock that updateOffset also takes; any Throwable stops the rest silently.
 */
package com.lanravo.livewallpaper.heartspro;

class HeartsInitTask implements Runnable {
	final HeartsEngine owner;

	HeartsInitTask(HeartsEngine engine) {
		this.owner = engine;
	}

	@Override
	public void run() {

		synchronized (this.owner.getSurfaceHolder()) {
			try {
				this.owner.updateScreenSize();
				this.owner.loadBackground();
				this.owner.createHearts();
				this.owner.randomizeHearts();
				this.owner.createDots();
				this.owner.randomizeDots();
			} catch (Throwable ignored) {
			}
		}
	}
}
