/*
 * Replaces two Engine methods and supplies a bitmap-backed SurfaceHolder.
 */
package com.lanravo.livewallpaper.heartspro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Android's wallpaper window, which Robolectric never attaches to an engine (it is
 * not the real thing): isPreview() answers a flag that the caller sets, and getSurfaceHolder()
 * gives a surface that draws on a Bitmap and counts the frames posted.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowEngine {
	private final BitmapSurface surface = new BitmapSurface();
	private boolean preview = false;

	public void setPreview(boolean preview) {
		this.preview = preview;
	}

	@Implementation
	protected boolean isPreview() {
		return this.preview;
	}

	@Implementation
	protected SurfaceHolder getSurfaceHolder() {
		return this.surface;
	}

	/** A surface of the size given to setFixedSize, drawn on a Bitmap. */
	public static class BitmapSurface implements SurfaceHolder {
		public Bitmap bitmap;
		public volatile int frames = 0;

		@Override
		public void setFixedSize(int width, int height) {
			this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		@Override
		public Canvas lockCanvas() {
			return this.bitmap == null ? null : new Canvas(this.bitmap);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			this.frames++;
		}

		@Override
		public Rect getSurfaceFrame() {
			return this.bitmap == null ? new Rect() : new Rect(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
		}

		/**
		 * Callbacks are dropped, unlike Android's holder, which reports surface changes to them;
		 * callers invoke the engine's surface methods themselves.
		 */
		@Override
		public void addCallback(Callback callback) {
		}

		@Override
		public void removeCallback(Callback callback) {
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		@Override
		public Surface getSurface() {
			return null;
		}
	}
}
