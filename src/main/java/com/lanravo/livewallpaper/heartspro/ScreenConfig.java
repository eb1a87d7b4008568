/*
 * Static display facts shared across the process; baseScale stays 0 until setMaxSize runs, and
 * setLandscape leaves it alone.
 */
package com.lanravo.livewallpaper.heartspro;

/**
 * The display's orientation and longer side, and the heart scale that follows from it.
 */
final class ScreenConfig {
	static boolean landscape;
	static int maxSize;
	// The sprite scale: 1 on an 800 px longer side, so hearts grow with the screen.
	static float baseScale;

	static void setLandscape(boolean landscape) {
		ScreenConfig.landscape = landscape;
	}

	static void setMaxSize(int maxSize) {
		ScreenConfig.maxSize = maxSize;
		// Float division: a 1280 px side gives 1.6, a 480 px side 0.6.
		ScreenConfig.baseScale = maxSize / 800.0F;
	}
}
