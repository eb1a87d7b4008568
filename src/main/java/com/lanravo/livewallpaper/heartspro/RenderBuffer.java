/*
 * Mutable per-heart state, changed in place; recycle frees the pixels, so frameBitmap must not be
 * drawn after it, and a null one throws.
 */
package com.lanravo.livewallpaper.heartspro;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * One heart: its scaled bitmap, position, velocity and beat pulse state.
 */
class RenderBuffer {
	Bitmap frameBitmap;
	int width;
	int height;
	PointF position;
	PointF velocity;
	int pulseDepth;
	float pulse;
	float pulseStep;
	boolean growing;

	void recycle() {
		this.frameBitmap.recycle();
	}
}
