package com.lanravo.livewallpaper.heartspro;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * One dot: its bitmap, width (layer), height (frameIndex), position and velocity.
 */
class SpriteState {
	Bitmap bitmap;
	int layer;
	int frameIndex;
	PointF position;
	PointF velocity;
}
