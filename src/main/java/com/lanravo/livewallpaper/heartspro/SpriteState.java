/*
 * Holds no logic; its PointF fields are changed in place rather than replaced, as the tests do.
 */
package com.lanravo.livewallpaper.heartspro;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * One dot: its bitmap, width, height, position and velocity.
 */
class SpriteState {
	Bitmap bitmap;
	int width;
	int height;
	PointF position;
	PointF velocity;
}
