package com.lanravo.livewallpaper.heartspro;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * One heart: its scaled bitmap, position (origin), velocity (target) and beat pulse state.
 */
class RenderBuffer {
	Bitmap frameBitmap;
	int width;
	int height;
	PointF origin;
	PointF target;
	int alphaLimit;
	float scaleX;
	float scaleY;
	boolean visible;

	void recycle() {
		this.frameBitmap.recycle();
	}
}
