/*
 * A live-wallpaper engine that reads its settings from shared preferences and keeps a background
 * bitmap plus arrays of heart and dot sprites, with draw painting one frame. Every preference
 * change stops rendering, rereads all settings into fields and starts a HeartsInitTask thread,
 * which rebuilds the background and sprites while holding the surface-holder lock. Each draw call
 * clears the canvas, paints the background, then moves, wraps and paints every heart and every
 * dot, so sprites advance once per drawn frame. Visibility and surface callbacks start and stop
 * the render thread, and wallpaper offsets shift sourceRect to scroll the background horizontally.
 */
package com.lanravo.livewallpaper.heartspro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

class HeartsEngine extends WallpaperService.Engine implements
		SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {
	/**
	 * The wallpaper service supplies resources, preferences, system services and the content
	 * resolver used for decoding user images.
	 */
	final HeartsPro owner;
	private boolean visible = false;
	private boolean smooth = false;
	private boolean collision = true;
	private boolean rotation = false;
	private boolean beat = false;
	private float sizeScale = 1.0F;
	private float speedScale = 1.0F;
	private boolean customImages = false;
	private boolean scaleToFit = true;
	private int customImageCount = 1;
	private String imageUri = null;
	private String imageUri2 = null;

	private float lastOffsetX = -1.0F;
	private float lastOffsetY = -1.0F;

	/**
	 * Region of the background copied to the screen; updateOffset sets it, and its width and
	 * height always equal the surface size.
	 */
	private Rect sourceRect = new Rect(0, 0, 0, 0);
	/**
	 * Covers the whole surface; right and bottom are kept equal to the surface width and height
	 * wherever the size is set.
	 */
	private Rect destRect = new Rect(0, 0, 0, 0);

	private Bitmap background = null;
	private Bitmap image1 = null;
	private Bitmap image2 = null;

	private int surfaceWidth = 0;
	private int surfaceHeight = 0;

	private PointF offset = new PointF(0.0F, 0.0F);

	private float epsilon = 0.01F;

	/**
	 * Read from the "total" preference; createHearts sizes the hearts array from it.
	 */
	private int heartCount = 12;
	/**
	 * Stays null until the init task runs createHearts; draw skips hearts while it is null.
	 */
	private RenderBuffer[] hearts;

	/**
	 * Shared by hearts and dots; createHearts briefly sets a DST_OUT xfermode on it while
	 * compositing and then clears it.
	 */
	private Paint heartPaint = new Paint();
	private Paint backgroundPaint = new Paint();
	private RenderThread renderThread;
	private SharedPreferences prefs;

	/**
	 * One rectangle reused for every pulsing heart in beat mode.
	 */
	private Rect drawRect = new Rect();

	/**
	 * The decoded, possibly rotated user image; background holds a copy scaled to the surface.
	 */
	private Bitmap customBackground = null;
	private boolean customBackgroundEnabled = false;
	/**
	 * 1 scales to cover the surface, 2 to fit inside it, 3 stretches to the exact size; any other
	 * value leaves background unchanged.
	 */
	private int customBackgroundScale = 1;
	private boolean customBackgroundSlide = false;
	private String customBackgroundUri = null;

	/**
	 * Stays null until createDots runs; draw skips dots while it is null.
	 */
	private SpriteState[] dots;

	/**
	 * Passed to RenderThread only when it is constructed, so a new value takes effect on the next
	 * startRender.
	 */
	private int fps = 60;

	/**
	 * Applies all settings once through onSharedPreferenceChanged, which also starts the first
	 * init thread, so the constructor needs the screen size and prefs assigned before that call.
	 */
	public HeartsEngine(HeartsPro heartsLiveWallpaper) {
		heartsLiveWallpaper.super();
		this.owner = heartsLiveWallpaper;
		updateScreenSize();

		this.prefs = this.owner.getSharedPreferences("settings", Context.MODE_PRIVATE);

		// The listener is registered only when the package name equals the text of the literal
		// from index 46 onward.
		if (this.owner
				.getPackageName()
				.equals(
						"https://play.google.com/store/apps/details?id=com.lanravo.livewallpaper.heartspro"
								.substring(46)))
			this.prefs.registerOnSharedPreferenceChangeListener(this);

		// The key argument is never read; the handler rereads every setting, so an empty key works
		// as a full reload.
		onSharedPreferenceChanged(this.prefs, "");
	}

	/**
	 * Picks the size API by SDK level: real size including system bars from API 17, getSize from
	 * API 13, and getWidth/getHeight below that. maxSize takes the larger side, e.g. a 1080x1920
	 * display gives 1920.
	 */
	@SuppressLint("NewApi")
	final void updateScreenSize() {

		ScreenConfig
				.setLandscape(this.owner.getResources()
						.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		Display display = ((WindowManager) this.owner
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Point point = new Point();
			display.getRealSize(point);
			this.surfaceWidth = point.x;
			this.surfaceHeight = point.y;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point point = new Point();
			display.getSize(point);
			this.surfaceWidth = point.x;
			this.surfaceHeight = point.y;
		} else {
			this.surfaceWidth = display.getWidth();
			this.surfaceHeight = display.getHeight();
		}
		this.destRect.right = this.surfaceWidth;
		this.destRect.bottom = this.surfaceHeight;

		ScreenConfig.setMaxSize(Math.max(this.surfaceWidth, this.surfaceHeight));
	}

	/**
	 * Rendering stops before any field changes, and the init thread started at the end rebuilds
	 * bitmaps from the new values.
	 */
	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		stopRender();
		updateScreenSize();

		this.customImages = sharedPreferences.getBoolean("custom", false);
		this.scaleToFit = sharedPreferences.getBoolean("scale", true);
		// Integer.parseInt and Float.parseFloat throw NumberFormatException on a non-numeric
		// stored string.
		this.customImageCount = Integer.parseInt(sharedPreferences.getString(
				"custom_number", "1"));
		this.imageUri = sharedPreferences.getString("image_uri", "-1");
		this.imageUri2 = sharedPreferences.getString("image_uri2", "-1");
		this.smooth = sharedPreferences.getBoolean("smooth", false);
		this.collision = sharedPreferences.getBoolean("collision", true);
		this.beat = sharedPreferences.getBoolean("beat", false);
		this.rotation = sharedPreferences.getBoolean("rotation", false);
		this.heartCount = Integer.parseInt(
				sharedPreferences.getString("total", "12"));
		this.sizeScale = Float.parseFloat(
				sharedPreferences.getString("size", "1.0f"));
		this.speedScale = Float.parseFloat(
				sharedPreferences.getString("speed", "1"));
		// HeartTheme is set here, before the init thread starts, because loadBackground and
		// createHearts read its resource ids.
		HeartTheme
				.setTheme(sharedPreferences.getString("theme", "Rose"));
		HeartTheme.setStyle(
				sharedPreferences.getString("type", "Heart"),
				sharedPreferences.getString("color", "Pink"));

		this.customBackgroundEnabled = sharedPreferences.getBoolean(
				"custom_background", false);
		this.customBackgroundUri = sharedPreferences.getString(
				"custom_background_uri", "-1");
		this.customBackgroundScale = Integer.parseInt(
				sharedPreferences.getString("custom_background_scale", "1"));
		this.customBackgroundSlide = sharedPreferences.getBoolean(
				"custom_background_slide", false);

		this.fps = Integer.parseInt(
				sharedPreferences.getString("fps", "60"));

		// The init thread runs concurrently with this method's return and serializes with
		// updateOffset only through the surface-holder lock.
		new Thread(new HeartsInitTask(this)).start();

		if (("https://play.google.com/store/apps/details?id=com.lanravo.livewallpaper.heartspro"
				.substring(46)).equals(owner.getPackageName())
				&& this.owner.getPackageName().length() == 36) {
			if (visible)
				startRender();
		}
	}

	@Override
	public void onCreate(SurfaceHolder surfaceHolder) {
		super.onCreate(surfaceHolder);
		updateScreenSize();
	}

	/**
	 * The render thread is stopped before the bitmaps are recycled; recycling errors are printed
	 * and ignored so the listener is still unregistered.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopRender();
		try {
			recycleBitmaps();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		this.visible = visible;
		if (visible) {
			startRender();
		} else {
			stopRender();
		}
	}

	/**
	 * The width and height passed in are replaced by the display size from updateScreenSize. The
	 * custom background is rescaled with the same mode table as loadBackground, but only once a
	 * background exists; any exception leaves the previous bitmap.
	 */
	@Override
	public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		super.onSurfaceChanged(holder, format, width, height);

		this.surfaceWidth = width;
		this.surfaceHeight = height;
		this.destRect.right = width;
		this.destRect.bottom = height;

		updateScreenSize();

		// Resets the scroll position to the left edge until the next onOffsetsChanged.
		updateOffset(0.0F);

		try {
			if (this.customBackgroundEnabled && this.background != null) {
				if (this.customBackgroundSlide) {
					Point fit = computeCoverPoint(
							this.customBackground.getWidth(),
							this.customBackground.getHeight(),
							this.surfaceWidth, this.surfaceHeight);
					this.background = Bitmap.createScaledBitmap(
							this.customBackground, fit.x, fit.y, true);
				} else if (this.customBackgroundScale == 1) {
					Point fit = computeCoverPoint(
							this.customBackground.getWidth(),
							this.customBackground.getHeight(),
							this.surfaceWidth, this.surfaceHeight);
					this.background = Bitmap.createScaledBitmap(
							this.customBackground, fit.x, fit.y, true);
				} else if (this.customBackgroundScale == 2) {
					Point fit = computeContainPoint(
							this.customBackground.getWidth(),
							this.customBackground.getHeight(),
							this.surfaceWidth, this.surfaceHeight);
					this.background = Bitmap.createScaledBitmap(
							this.customBackground, fit.x, fit.y, true);
				} else if (this.customBackgroundScale == 3) {
					this.background = Bitmap.createScaledBitmap(
							this.customBackground, this.surfaceWidth,
							this.surfaceHeight, true);
				}
			}

		} catch (Exception e) {
		}
	}

	@Override
	public void onSurfaceCreated(SurfaceHolder holder) {
		super.onSurfaceCreated(holder);
	}

	@Override
	public void onSurfaceDestroyed(SurfaceHolder holder) {
		super.onSurfaceDestroyed(holder);
		stopRender();
	}

	/**
	 * Only the horizontal offset is used; vertical and pixel offsets are ignored.
	 */
	@Override
	public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
			float yOffsetStep, int xPixelOffset, int yPixelOffset) {
		updateOffset(xOffset);
	}

	@Override
	public void onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
	}

	@Override
	public Bundle onCommand(String action, int x, int y, int z, Bundle extras,
			boolean resultRequested) {
		return super.onCommand(action, x, y, z, extras, resultRequested);
	}

	// Scrolls the background source rectangle horizontally by the wallpaper offset.
	private void updateOffset(float xOffset) {
		// For xOffset in [0, 1] this spans the extra width of the maxSize-square built-in
		// background, e.g. maxSize 1920, width 1080 and xOffset 0.5 give x = 420. Preview mode
		// always centres, which also gives 420 here.
		int x = (int) ((ScreenConfig.maxSize - this.surfaceWidth) * xOffset);
		if (isPreview())
			x = (ScreenConfig.maxSize - this.surfaceWidth) / 2;

		// A sliding custom background is scrolled by its own width instead. The holder lock keeps
		// this from reading background while the init task replaces it, and an exception (e.g.
		// background still null) keeps the x computed above.
		if (this.customBackgroundEnabled && this.customBackgroundSlide) {
			synchronized (getSurfaceHolder()) {
				try {
					x = (int) ((background.getWidth() - this.surfaceWidth) * xOffset);
					if (isPreview()) { // in preview there are no offsets
						x = (background.getWidth() - this.surfaceWidth) / 2;
					}
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		}

		sourceRect.left = x;
		sourceRect.top = 0;
		sourceRect.right = x + this.surfaceWidth;
		sourceRect.bottom = this.surfaceHeight;

	}

	/**
	 * Clears to transparent first. A sliding custom background is copied through sourceRect, and
	 * any other custom background is drawn centred at its own size, so contain mode leaves bars
	 * and cover mode crops evenly. The built-in background uses sourceRect with the dithering
	 * paint. Hearts and dots are updated inside draw, so their speed is in pixels per drawn frame.
	 */
	public void draw(Canvas canvas) {
		canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
		if (this.customBackgroundEnabled) {
			if (this.background != null) {
				if (this.customBackgroundSlide) {
					canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
					canvas.drawBitmap(this.background, this.sourceRect,
							this.destRect, null);
				} else {
					canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
					canvas.drawBitmap(this.background,
							(this.surfaceWidth - this.background.getWidth()) / 2,
							(this.surfaceHeight - this.background.getHeight()) / 2,
							null);
				}
			}
		} else if (this.background != null)
			canvas.drawBitmap(this.background, this.sourceRect, this.destRect,
					this.backgroundPaint);
		if (this.hearts != null) {
			drawHearts(canvas);
		}
		if (this.dots != null) {
			drawDots(canvas);
		}
	}

	/**
	 * background and hearts are recycled and nulled through their helpers; image1 and image2 are
	 * nulled after recycling, and System.gc only requests a collection.
	 */
	private void recycleBitmaps() {
		recycleBackground();
		recycleHearts();

		if (this.customBackground != null)
			this.customBackground.recycle();
		if (this.image1 != null)
			this.image1.recycle();
		if (this.image2 != null)
			this.image2.recycle();

		this.image1 = null;
		this.image2 = null;

		// Only requests a collection from the runtime.
		System.gc();
	}

	/**
	 * Does nothing if a thread already exists, so repeated visibility events never start a second
	 * one.
	 */
	private void startRender() {
		if (this.renderThread == null) {
			this.renderThread = new RenderThread(this, getSurfaceHolder(),
					this.owner.getApplicationContext(), this.fps);
			this.renderThread.running = true;
			this.renderThread.paused = false;
			this.renderThread.start();
		}
	}

	/**
	 * The field is cleared before the interrupt so startRender can create a new thread at once;
	 * this returns without waiting for the old thread to finish.
	 */
	private void stopRender() {
		if (this.renderThread != null) {
			this.renderThread.running = false;
			this.renderThread.paused = true;

			RenderThread temp = this.renderThread;
			this.renderThread = null;
			temp.interrupt();
		}
	}

	/**
	 * Runs on the init thread. If the custom image is off, its URI is "-1" or decoding failed,
	 * customBackgroundEnabled is switched off until the next preference change and the theme
	 * background is used. That background is scaled to a maxSize square so updateOffset can scroll
	 * across it. Any Throwable there, such as running out of memory, falls back to an empty
	 * surface-sized RGB_565 bitmap.
	 */
	final void loadBackground() {
		this.backgroundPaint.setDither(true);

		BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		bfOptions.inDither = true;
		bfOptions.inScaled = false;
		bfOptions.inPreferredConfig = Bitmap.Config.RGB_565;

		if (this.customBackgroundEnabled)
			loadCustomBackground();
		if (this.customBackground == null)
			this.customBackgroundEnabled = false;
		if (this.customBackgroundEnabled) {
			if (this.customBackgroundSlide) {
				Point fit = computeCoverPoint(this.customBackground.getWidth(),
						this.customBackground.getHeight(), this.surfaceWidth,
						this.surfaceHeight);
				this.background = Bitmap.createScaledBitmap(this.customBackground,
						fit.x, fit.y, true);
			} else if (this.customBackgroundScale == 1) {
				Point fit = computeCoverPoint(this.customBackground.getWidth(),
						this.customBackground.getHeight(), this.surfaceWidth,
						this.surfaceHeight);
				this.background = Bitmap.createScaledBitmap(this.customBackground,
						fit.x, fit.y, true);
			} else if (this.customBackgroundScale == 2) {
				Point fit = computeContainPoint(this.customBackground.getWidth(),
						this.customBackground.getHeight(), this.surfaceWidth,
						this.surfaceHeight);
				this.background = Bitmap.createScaledBitmap(this.customBackground,
						fit.x, fit.y, true);
			} else if (this.customBackgroundScale == 3) {
				this.background = Bitmap.createScaledBitmap(this.customBackground,
						this.surfaceWidth, this.surfaceHeight, true);
			}
		} else
			try {
				Bitmap temp = BitmapFactory.decodeResource(
						this.owner.getResources(), HeartTheme.backgroundRes,
						bfOptions);

				this.background = Bitmap.createScaledBitmap(temp,
						ScreenConfig.maxSize, ScreenConfig.maxSize, true);

				temp.recycle();
			} catch (Throwable t) {
				this.background = Bitmap.createBitmap(this.surfaceWidth,
						this.surfaceHeight, Bitmap.Config.RGB_565);
			}
	}

	/**
	 * Ratios are height over width. When the screen is relatively wider or equal, the width is
	 * matched; otherwise the height is matched, so the result covers the surface. Example: image
	 * 1000x2000 (ratio 2.0) on 1080x1920 (ratio 1.78) gives 1080x2160.
	 */
	private Point computeCoverPoint(int width, int height, int newWidth,
			int newHeight) {
		float screenRatio = (float) newHeight / newWidth;
		float pictureRatio = (float) height / width;

		Point point = new Point(0, 0);

		if (screenRatio <= pictureRatio) {
			point.x = newWidth;
			point.y = (int) (newWidth * pictureRatio);
		} else {
			// Always true when reached, since the outer test already failed.
			if (screenRatio > pictureRatio) {
				point.x = (int) (newHeight / pictureRatio);
				point.y = newHeight;
			}
		}
		return point;
	}

	/**
	 * Mirror of computeCoverPoint, so the result fits inside the surface. The same 1000x2000 image
	 * on 1080x1920 gives 960x1920.
	 */
	private Point computeContainPoint(int width, int height, int newWidth,
			int newHeight) {
		float screenRatio = (float) newHeight / newWidth;
		float pictureRatio = (float) height / width;

		Point point = new Point(0, 0);

		if (screenRatio <= pictureRatio) {
			point.x = (int) (newHeight / pictureRatio);
			point.y = newHeight;
		} else {
			if (screenRatio > pictureRatio) {
				point.x = newWidth;
				point.y = (int) (newWidth * pictureRatio);
			}
		}
		return point;
	}

	/**
	 * Decodes twice: first only the bounds, then the pixels with a sample size. The sample size
	 * applies only when the image is larger than the surface on both sides, and it takes the
	 * smaller ratio. Example: a 4000x3000 image on 1080x1920 gives height ratio 2 and width ratio
	 * 4, so inSampleSize is 2. On an IO or security error the failure is logged and
	 * customBackground keeps its earlier value.
	 */
	private void loadCustomBackground() {
		if (this.customBackgroundUri.equals("-1")) {
			this.customBackground = null;
			return;
		}

		Uri thisuri = Uri.parse(this.customBackgroundUri);
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inScaled = false;
			InputStream inputStream = this.owner.getContentResolver()
					.openInputStream(thisuri);
			BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();

			int heightRatio = (int) Math.ceil((float) options.outHeight
					/ this.surfaceHeight);
			int widthRatio = (int) Math.ceil((float) options.outWidth
					/ this.surfaceWidth);
			if ((heightRatio > 1) && (widthRatio > 1)) {
				if (heightRatio > widthRatio) {
					options.inSampleSize = widthRatio;
				} else {
					options.inSampleSize = heightRatio;
				}
			}
			options.inJustDecodeBounds = false;
			inputStream = this.owner.getContentResolver().openInputStream(
					thisuri);
			this.customBackground = BitmapFactory.decodeStream(inputStream,
					null, options);
			inputStream.close();
			// The rotation in degrees comes from a separate preference that the handler above does
			// not cache.
			int orientation = this.prefs.getInt(
					"custom_background_orientation", 0);
			if (orientation != 0 && this.customBackground != null) {
				Matrix matrix = new Matrix();
				matrix.postRotate(orientation);
				this.customBackground = Bitmap.createBitmap(
						this.customBackground, 0, 0,
						this.customBackground.getWidth(),
						this.customBackground.getHeight(), matrix, true);
			}
		} catch (IOException | SecurityException ex) {
			Log.v("ERROR", ex.toString());
		}
	}

	/**
	 * The isRecycled test lets this run twice without recycling a bitmap again.
	 */
	private void recycleBackground() {
		if ((this.background != null) && (!this.background.isRecycled())) {
			this.background.recycle();
		}
		this.background = null;
	}

	/**
	 * Builds heartCount sprites on the init thread. Bitmap filtering is on only when smooth is
	 * set. With custom images, each heart picks image 1 or 2 at random, and a missing image falls
	 * back to the theme's default resource. A customImageCount other than 1 or 2 loads no images,
	 * so every heart uses the default.
	 */
	final void createHearts() {
		this.hearts = new RenderBuffer[this.heartCount];
		if (this.smooth) {
			this.heartPaint.setAntiAlias(false);
			this.heartPaint.setDither(true);
			this.heartPaint.setFilterBitmap(true);
		} else {
			this.heartPaint.setAntiAlias(false);
			this.heartPaint.setDither(true);
			this.heartPaint.setFilterBitmap(false);
		}
		Random generator = new Random();

		if (this.customImages) {
			if (this.customImageCount == 1) {
				this.image1 = loadImage(this.imageUri, this.prefs.getInt(
						"image_uri_orientation", 0));
			} else if (this.customImageCount == 2) {
				this.image1 = loadImage(this.imageUri, this.prefs.getInt(
						"image_uri_orientation", 0));
				this.image2 = loadImage(this.imageUri2, this.prefs.getInt(
						"image_uri2_orientation", 0));
			}
		}

		BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		bfOptions.inDither = true;
		bfOptions.inScaled = false;
		bfOptions.inPreferredConfig = Bitmap.Config.RGB_565;

		Bitmap cutoutBitmap = BitmapFactory.decodeResource(
				this.owner.getResources(), HeartTheme.cutoutRes, bfOptions);
		Bitmap overlayBitmap = BitmapFactory.decodeResource(
				this.owner.getResources(), HeartTheme.overlayRes, bfOptions);
		Bitmap heartBitmap = null;
		for (int i = 0; i < this.heartCount; i++) {
			if (this.customImages) {
				Bitmap temp = null;
				// nextInt needs customImageCount of at least 1; a smaller value throws, and the
				// init task swallows the exception.
				int random = generator.nextInt(this.customImageCount) + 1;
				if (random == 1)
					temp = this.image1;
				else if (random == 2)
					temp = this.image2;
				if (temp != null) {
					// Composites on a 64x64 ARGB canvas: the user image at the top-left, scaled to
					// 64x64 or kept at full size and cropped. The cutout is then drawn with
					// DST_OUT, which erases the image wherever the cutout is opaque. The xfermode
					// is cleared so the overlay paints normally on top.
					heartBitmap = Bitmap.createBitmap(64, 64,
							Bitmap.Config.ARGB_8888);
					Canvas canvasTemp = new Canvas(heartBitmap);
					canvasTemp.setDensity(0);

					Bitmap bitmapTemp;
					if (this.scaleToFit)
						bitmapTemp = Bitmap.createScaledBitmap(temp, 64,
								64, true);
					else
						bitmapTemp = Bitmap.createScaledBitmap(temp,
								temp.getWidth(), temp.getHeight(), true);
					canvasTemp.drawBitmap(bitmapTemp, 0.0F, 0.0F,
							this.heartPaint);

					this.heartPaint
							.setXfermode(new PorterDuffXfermode(
									PorterDuff.Mode.DST_OUT));

					canvasTemp.drawBitmap(cutoutBitmap, 0.0F, 0.0F,
							this.heartPaint);

					this.heartPaint.setXfermode(null);

					canvasTemp.drawBitmap(overlayBitmap, 0.0F, 0.0F,
							this.heartPaint);
				} else {
					heartBitmap = BitmapFactory.decodeResource(
							this.owner.getResources(),
							HeartTheme.defaultImageRes, bfOptions);
				}
			} else {
				heartBitmap = BitmapFactory.decodeResource(
						this.owner.getResources(),
						HeartTheme.defaultImageRes, bfOptions);
			}
			// randomPCT lies in [0.4, 1.4) times baseScale, and each heart is square. Example: pct
			// 0.9, baseScale 1, sizeScale 1.5 give 86x86. A size of 0 makes createScaledBitmap
			// throw.
			double randomPCT = (Math.random() + 0.4D) * ScreenConfig.baseScale;
			int width = (int) ((float) (64.0D * randomPCT) * this.sizeScale);
			int height = (int) ((float) (randomPCT * 64.0D) * this.sizeScale);
			RenderBuffer rb = new RenderBuffer();
			rb.frameBitmap = Bitmap.createScaledBitmap(heartBitmap,
					width, height, true);
			rb.width = width;
			rb.height = height;
			rb.position = new PointF(0.0F, 0.0F);
			rb.velocity = new PointF(0.0F, 0.0F);
			// pulseDepth is in 4..11 pixels. pulseStep is in [0.2, 0.6) pixels per frame.
			rb.pulseDepth = (int) (Math.random() * 8.0D) + 4;
			rb.pulseStep = (float) (Math.random() * 0.4D + 0.2F);
			this.hearts[i] = rb;
		}
		cutoutBitmap.recycle();
		overlayBitmap.recycle();
		// At its own size createScaledBitmap hands back the source, which the last heart then owns.
		if (heartBitmap != this.hearts[this.heartCount - 1].frameBitmap)
			heartBitmap.recycle();
	}

	private void recycleHearts() {
		if (this.hearts != null)
			for (RenderBuffer rb : this.hearts)
				rb.recycle();
		this.hearts = null;
	}

	/**
	 * Same two-pass decode as the custom background, but aimed at 64 pixels. Example: 640x480
	 * gives ratios 10 and 8, so inSampleSize is 8. Returns null for "-1", for a decode failure,
	 * and after a logged IO or security error.
	 */
	private Bitmap loadImage(String uriPath, int orientation) {
		if (uriPath.equals("-1")) {
			return null;
		}
		Bitmap image = null;
		Uri thisuri = Uri.parse(uriPath);
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inScaled = false;
			InputStream inputStream = this.owner.getContentResolver()
					.openInputStream(thisuri);
			BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();

			int heightRatio = (int) Math.ceil(options.outHeight / 64.0F);
			int widthRatio = (int) Math.ceil(options.outWidth / 64.0F);
			if ((heightRatio > 1) && (widthRatio > 1)) {
				if (heightRatio > widthRatio) {
					options.inSampleSize = widthRatio;
				} else {
					options.inSampleSize = heightRatio;
				}
			}
			options.inJustDecodeBounds = false;
			inputStream = this.owner.getContentResolver().openInputStream(
					thisuri);
			image = BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();

			if (orientation != 0 && image != null) {
				Matrix matrix = new Matrix();
				matrix.postRotate(orientation);
				image = Bitmap.createBitmap(image, 0, 0, image.getWidth(),
						image.getHeight(), matrix, true);
			}
		} catch (IOException | SecurityException ex) {
			Log.v("ERROR", ex.toString());
		}
		return image;
	}

	/**
	 * Every heart starts 100 px below the bottom edge at a random x. The horizontal speed is in
	 * [-1, 1) and the upward speed is between 1 and 3, both times speedScale. Needs hearts to be
	 * non-null, which createHearts guarantees when run first.
	 */
	final void randomizeHearts() {
		for (RenderBuffer rb : this.hearts) {
			rb.velocity.x = (float) (Math.random() * 2.0D - 1.0D) * this.speedScale;
			rb.velocity.y = (float) -(Math.random() * 2.0D + 1.0D) * this.speedScale;
			rb.position.x = (float) (Math.random() * this.surfaceWidth);
			rb.position.y = this.surfaceHeight + 100;
		}
	}

	private void drawHearts(Canvas canvas) {
		for (RenderBuffer rb : this.hearts) {
			updateHeart(rb);
			drawHeart(canvas, rb);
		}
	}

	/**
	 * Collisions change only the velocity used on the next frame; wrapping runs last so a heart
	 * pushed off-screen is respawned before drawing.
	 */
	private void updateHeart(RenderBuffer renderbuffer) {
		renderbuffer.position.x += renderbuffer.velocity.x;
		renderbuffer.position.y += renderbuffer.velocity.y;

		if (this.collision) {
			applyCollisions(renderbuffer);
		}
		wrapHeart(renderbuffer);
	}

	/**
	 * Compares against every other heart, so each pair is handled twice per frame, once from each
	 * side, and pushed apart horizontally only. Example: own x 0, width 40, other at (50, 0):
	 * radius 100, angle 0, tx = 100 - 50 = 50, ex = 50 * 0.0006 = 0.03 at speedScale 1. The two
	 * velocities move 0.03 apart.
	 */
	private void applyCollisions(RenderBuffer renderbuffer) {
		for (RenderBuffer rb : this.hearts) {
			if (renderbuffer != rb) {
				float dx = rb.position.x - renderbuffer.position.x;
				float dy = rb.position.y - renderbuffer.position.y;
				double distance = Math.sqrt(dx * dx + dy * dy);
				float radius = renderbuffer.width + 60;
				if (distance < radius) {
					double atan = Math.atan2(dy, dx);
					double tx = renderbuffer.position.x + radius
							* Math.cos(atan) - rb.position.x;
					double ex = tx * 0.0006F * this.speedScale;

					renderbuffer.velocity.x = (float) (renderbuffer.velocity.x - ex);
					rb.velocity.x = (float) (rb.velocity.x + ex);
				}
			}
		}
	}

	/**
	 * Uses a 100 px margin; a heart leaving one side re-enters on the other moving inward at 1 to
	 * 3 times speedScale. Only the top edge is checked because collisions change only x velocity
	 * and every y velocity set here is negative when speedScale is positive.
	 */
	private void wrapHeart(RenderBuffer renderbuffer) {
		if (renderbuffer.position.x - 100F > this.surfaceWidth) {
			renderbuffer.position.x = -100 - renderbuffer.width;
			renderbuffer.velocity.x = (float) (Math.random() * 2.0D + 1.0D) * this.speedScale;
		} else if (renderbuffer.position.x + renderbuffer.width + 100F < 0F) {
			renderbuffer.position.x = this.surfaceWidth + 100;
			renderbuffer.velocity.x = (float) -(Math.random() * 2.0D + 1.0D) * this.speedScale;
		}
		if (renderbuffer.position.y + 100F < 0F) {
			renderbuffer.position.y = this.surfaceHeight + 100;
			renderbuffer.velocity.y = (float) -(Math.random() * 2.0D + 1.0D) * this.speedScale;
		}
	}

	private void drawHeart(Canvas canvas, RenderBuffer renderbuffer) {
		// save and restore keep the rotation from affecting the hearts and dots drawn after this
		// one.
		canvas.save();

		if (this.rotation) {
			// The canvas rotates about the heart's own position, so only that sprite turns.
			canvas.rotate((float) Math.toDegrees(Math.atan2(renderbuffer.position.y
					- this.surfaceHeight / 2, renderbuffer.position.x
					+ this.surfaceWidth)), renderbuffer.position.x,
					renderbuffer.position.y);
		}

		// In beat mode the bitmap is stretched into a square around the position; otherwise it is
		// drawn unscaled with its top-left corner at the position.
		if (this.beat) {
			// pulse swings between -pulseDepth and 0 in steps of pulseStep, and the growing flag
			// sets the direction. Example: width 64 and pulseDepth 4 give a half-size pulsing
			// between 28 and 32, centred on its position.
			if (renderbuffer.pulse <= -renderbuffer.pulseDepth)
				renderbuffer.growing = true;
			else if (renderbuffer.pulse >= 0.0F)
				renderbuffer.growing = false;
			// width / 2 is integer division, so an odd width of 65 gives 32 before the pulse is
			// added.
			float scale = renderbuffer.width / 2 + renderbuffer.pulse;
			this.drawRect.left = (int) (renderbuffer.position.x - scale);
			this.drawRect.top = (int) (renderbuffer.position.y - scale);
			this.drawRect.right = (int) (renderbuffer.position.x + scale);
			this.drawRect.bottom = (int) (renderbuffer.position.y + scale);

			canvas.drawBitmap(renderbuffer.frameBitmap, null, this.drawRect,
					this.heartPaint);
			if (renderbuffer.growing)
				renderbuffer.pulse += renderbuffer.pulseStep;
			else
				renderbuffer.pulse -= renderbuffer.pulseStep;
		} else {
			canvas.drawBitmap(renderbuffer.frameBitmap, renderbuffer.position.x,
					renderbuffer.position.y, this.heartPaint);
		}
		canvas.restore();
	}

	/**
	 * Makes 2 to 8 dots, since round(random * 6) is 0 to 6. Each dot is the dot resource scaled by
	 * a factor in [0.2, 0.8).
	 */
	final void createDots() {
		int dotTotal = (int) Math.round(Math.random() * 6.0D) + 2;
		this.dots = new SpriteState[dotTotal];

		BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		bfOptions.inDither = true;
		bfOptions.inScaled = false;
		bfOptions.inPreferredConfig = Bitmap.Config.RGB_565;

		Bitmap bitmap = BitmapFactory.decodeResource(this.owner.getResources(),
				R.drawable.dot, bfOptions);

		for (int i = 0; i < dotTotal; i++) {
			SpriteState dot = new SpriteState();
			double randomPCT = Math.random() * 0.6D + 0.2D;
			dot.bitmap = Bitmap.createScaledBitmap(bitmap,
					(int) (bitmap.getWidth() * randomPCT),
					(int) (randomPCT * bitmap.getHeight()), true);
			dot.width = dot.bitmap.getWidth();
			dot.height = dot.bitmap.getHeight();
			dot.position = new PointF(0.0F, 0.0F);
			dot.velocity = new PointF(0.0F, 0.0F);
			this.dots[i] = dot;
		}
	}

	/**
	 * Unlike hearts, dot speeds ignore speedScale: horizontal in [-2, 2) and upward between 1 and
	 * 3.
	 */
	final void randomizeDots() {
		for (SpriteState dot : this.dots) {
			dot.velocity.x = (float) (Math.random() * 4.0D - 2.0D);
			dot.velocity.y = (float) -(Math.random() * 2.0D + 1.0D);
			dot.position.x = (float) (Math.random() * this.surfaceWidth);
			dot.position.y = this.surfaceHeight + 100;
		}
	}

	private void drawDots(Canvas canvas) {
		for (SpriteState dot : this.dots) {
			updateDot(dot);
			drawDot(canvas, dot);
		}
	}

	private void updateDot(SpriteState dot) {
		dot.position.x += dot.velocity.x;
		dot.position.y += dot.velocity.y;
		wrapDot(dot);
	}

	/**
	 * Same 100 px margins and respawn rules as wrapHeart, without speedScale.
	 */
	private void wrapDot(SpriteState dot) {
		if (dot.position.x - 100F > this.surfaceWidth) {
			dot.position.x = -100 - dot.width;
			dot.velocity.x = (float) (Math.random() * 2.0D + 1.0D);
		} else if (dot.position.x + dot.width + 100F < 0F) {
			dot.position.x = this.surfaceWidth + 100;
			dot.velocity.x = (float) -(Math.random() * 2.0D + 1.0D);
		}
		if (dot.position.y + 100F < 0F) {
			dot.position.y = this.surfaceHeight + 100;
			dot.velocity.y = (float) -(Math.random() * 2.0D + 1.0D);
		}
	}

	/**
	 * Shares heartPaint, so the smooth setting also controls filtering of dots.
	 */
	private void drawDot(Canvas canvas, SpriteState dot) {
		canvas.drawBitmap(dot.bitmap, dot.position.x, dot.position.y,
				this.heartPaint);
	}

	/**
	 * Sensor callbacks do nothing; no sensor is registered in this class.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
}
