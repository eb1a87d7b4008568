/*
 * Drives the wallpaper through its Android lifecycle under Robolectric's native graphics and
 * checks the pixels it draws. Each test stores settings with put, builds an engine with start,
 * then polls frame until a frame passes a check, either drawing by hand or copying what the render
 * thread drew. Some tests reach into the engine's hearts and dots by reflection and set positions
 * and speeds before one frame. count and box treat any opaque pixel within 24 per channel of a
 * colour as that colour.
 */
package com.lanravo.livewallpaper.heartspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.service.wallpaper.WallpaperService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

/**
 * The wallpaper as Android runs it: HeartsPro binds, its engine is attached to the stand-in's
 * surface (a 320x470 display), and the frames that it draws are read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeartsEngineTest {
	/**
	 * Photo band colours, each more than 24 away from the others in some channel, so near never
	 * confuses them.
	 */
	private static final int RED = Color.rgb(220, 0, 0);
	private static final int GREEN = Color.rgb(0, 200, 0);
	private static final int BLUE = Color.rgb(0, 0, 255);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HeartsPro service;
	private WallpaperService.Engine engine;
	// The default theme's ground and heart colours.
	private int rose;
	private int pink;

	@Before
	public void setUp() {
		// setupService creates HeartsPro and runs its onCreate.
		this.service = Robolectric.setupService(HeartsPro.class);
		// Reference colours come from the art itself rather than constants, so changing a drawable
		// does not break the checks.
		this.rose = art(R.drawable.background_rose, 0, 0);
		this.pink = art(R.drawable.heart_pink, 32, 32);
	}

	@After
	public void tearDown() {
		// Null when a test never started an engine or destroyed it itself, so onDestroy never runs
		// twice.
		if (this.engine != null)
			this.engine.onDestroy();
	}

	@Test
	public void startDrawsBackgroundHeartsAndDots() throws Exception {
		// Shown, so the render thread draws; frame(false) only reads what it posts.
		start().onVisibilityChanged(true);
		int dot = art(R.drawable.dot, 12, 12);
		Bitmap frame = frame(false, "hearts and dots rise over the background",
				f -> count(f, this.pink) > 0 && count(f, dot) > 0);
		// A quarter of the 320x470 screen is 37600 px; at least that much must still be bare rose
		// ground.
		assertTrue(count(frame, this.rose) > 320 * 470 / 4);
	}

	@Test
	public void settingChangedWhileRunningRebuildsTheHearts() throws Exception {
		start("total", "1").onVisibilityChanged(true);
		Bitmap frame = frame(false, "one heart", f -> count(f, this.pink) > 0);
		// Under 2500 pink pixels, about a 50x50 square, means a single heart.
		assertTrue(count(frame, this.pink) < 2500);
		// Committed while the engine runs; the next check waits until drawn frames show the larger
		// count.
		put("total", "60");
		// Over 10000 pink pixels, four times the one-heart ceiling, can only come from many
		// hearts.
		frame(true, "sixty hearts", f -> count(f, this.pink) > 10000);
	}

	@Test
	public void themeTypeAndColorChangeTheArt() throws Exception {
		start();
		// A corner pixel checked for the ground colour; frame retries until it matches.
		frame(true, "rose background, pink hearts", f -> near(f.getPixel(5, 5), this.rose)
				&& count(f, this.pink) > 0);
		int night = art(R.drawable.background_night, 0, 0);
		int red = art(R.drawable.bubble_red, 32, 32);
		// All three keys change in one commit, and the next check needs every one of them applied.
		put("theme", "Night", "type", "Bubble", "color", "Red");
		// Night ground at (5, 5), red bubbles present and no pink left, so every heart was swapped
		// for the new style.
		frame(true, "night background, red bubbles", f -> near(f.getPixel(5, 5), night)
				&& count(f, red) > 0
				&& count(f, this.pink) == 0);
	}

	@Test
	public void photosBecomeHeartsCutToTheShape() throws Exception {
		// An 80x80 all-green photo as the only heart.
		start("custom", true, "total", "1", "image_uri", photo(80, 80, GREEN));
		Bitmap frame = frame(true, "a whole green heart", f -> {
			int[] box = box(f, GREEN);
			// The green box must lie off every edge (319 and 469 are the last column and row) and
			// be wider than 8 px, so the heart is whole and visible.
			return box[0] > 0 && box[1] > 0 && box[2] < 319 && box[3] < 469 && box[2] - box[0] > 8;
		});
		int[] box = box(frame, GREEN);
		// The box's centre lies inside the heart and must be photo green.
		assertTrue(near(frame.getPixel((box[0] + box[2]) / 2, (box[1] + box[3]) / 2), GREEN));
		// The box's top corners are outside the heart shape, so green there would mean the square
		// photo was drawn uncut.
		assertTrue(!near(frame.getPixel(box[0], box[1]), GREEN) && !near(frame.getPixel(box[2], box[1]), GREEN));

		// With total 30 and two photo slots, green and blue hearts must both appear.
		put("custom_number", "2", "image_uri2", photo(80, 80, BLUE), "total", "30");
		frame(true, "green and blue hearts", f -> count(f, GREEN) > 0 && count(f, BLUE) > 0);
	}

	@Test
	public void photoBecomesTheBackground() throws Exception {
		// Bands are 25 px wide, so green spans x 25..75. Filling the 470 px height scales by 9.4
		// to a 940 px width, and a centred 320 px window (310..630) lies within green (235..705),
		// which the check needs at both corners.
		start("custom_background", true, "custom_background_uri", photo(100, 50, RED, GREEN, GREEN, BLUE));
		frame(true, "the photo's middle covers the screen",
				f -> near(f.getPixel(5, 5), GREEN) && near(f.getPixel(314, 464), GREEN));
	}

	@Test
	public void offsetsScrollTheBackgroundButNotInPreview() throws Exception {
		start();
		// Arguments are xOffset, yOffset, xOffsetStep, yOffsetStep and pixel offsets; a step of
		// 0.5 means three home screens, and offset 0 is the leftmost.
		this.engine.onOffsetsChanged(0.0F, 0.0F, 0.5F, 0.0F, 0, 0);
		// The rose art differs across its width, so x 10 matching and x 300 not shows which part
		// is on screen.
		frame(true, "left part", f -> near(f.getPixel(10, 235), this.rose) && !near(f.getPixel(300, 235), this.rose));
		this.engine.onOffsetsChanged(1.0F, 0.0F, 0.5F, 0.0F, 0, 0);
		frame(true, "right part", f -> !near(f.getPixel(10, 235), this.rose) && near(f.getPixel(300, 235), this.rose));

		((ShadowEngine) Shadow.extract(this.engine)).setPreview(true);
		// In preview the offsets must be ignored: a frame at offset 1 must equal one at offset 0
		// pixel for pixel.
		this.engine.onOffsetsChanged(1.0F, 0.0F, 0.5F, 0.0F, 0, 0);
		Bitmap right = frame(true, "a frame", f -> true);
		this.engine.onOffsetsChanged(0.0F, 0.0F, 0.5F, 0.0F, 0, 0);
		assertTrue(right.sameAs(frame(true, "a frame", f -> true)));
	}

	@Test
	public void shownDrawsHiddenStopsDestroyedStopsListening() throws Exception {
		start().onVisibilityChanged(true);
		ShadowEngine.BitmapSurface surface = WallpaperHost.surface(this.engine);
		// More than 5 posts counted by the surface proves the thread keeps drawing.
		frame(false, "frames drawn", f -> surface.frames > 5);
		this.engine.onVisibilityChanged(false);
		// 200 ms lets a frame already under way finish; 300 ms more with no new post shows drawing
		// stopped.
		Thread.sleep(200);
		int frames = surface.frames;
		Thread.sleep(300);
		assertEquals(frames, surface.frames);

		this.engine.onDestroy();
		// Changed after onDestroy; the engine must no longer react to it.
		put("theme", "Night");
		Thread.sleep(300);
		Bitmap frame = frame(true, "a frame", f -> true);
		// The hand-drawn frame may show neither ground colour, night nor rose.
		assertEquals(0, count(frame, art(R.drawable.background_night, 0, 0)) + count(frame, this.rose));
		// Already destroyed, so tearDown must skip it.
		this.engine = null;
	}

	@Test
	public void backgroundScaleModesSlideAndRescale() throws Exception {
		start("custom_background", true, "custom_background_uri", photo(100, 50, RED, GREEN, GREEN, BLUE),
				"custom_background_slide", true);
		this.engine.onOffsetsChanged(0.0F, 0.0F, 0.5F, 0.0F, 0, 0);
		// Scaled to height 470 the photo is 940 wide; offset 0 shows x 0..320, where red covers
		// 0..235.
		frame(true, "slide, left end", f -> near(f.getPixel(10, 235), RED));
		this.engine.onOffsetsChanged(1.0F, 0.0F, 0.5F, 0.0F, 0, 0);
		// Offset 1 shows x 620..940; blue covers 705..940, and screen x 310 is photo x 930.
		frame(true, "slide, right end", f -> near(f.getPixel(310, 235), BLUE));

		put("custom_background_slide", false, "custom_background_scale", "2");
		// Fitted, the photo is 320x160 at rows 155..315, so row 235 is red photo and row 50 stays
		// at alpha 0.
		frame(true, "fits inside", f -> near(f.getPixel(10, 235), RED) && Color.alpha(f.getPixel(10, 50)) == 0);
		put("custom_background_scale", "3");
		// Stretched to 320x470, red's 80 px columns reach row 50 too.
		frame(true, "stretched", f -> near(f.getPixel(10, 235), RED) && near(f.getPixel(10, 50), RED));

		// Turns the display to landscape; the surface is then resized and reported to the engine.
		RuntimeEnvironment.setQualifiers("w470dp-h320dp");
		ShadowEngine.BitmapSurface surface = WallpaperHost.surface(this.engine);
		surface.setFixedSize(470, 320);
		this.engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, 470, 320);
		// Stretched to 470x320, blue spans x 352..470, so (460, 310) is blue.
		frame(true, "stretched to the new size", f -> near(f.getPixel(10, 10), RED) && near(f.getPixel(460, 310), BLUE));
	}

	@Test
	public void largePhotosAreSampledAndRotated() throws Exception {
		// A 1000x1400 background turned and stretched, and a 640x320 heart photo of eight 80 px
		// bands, green first, shown unscaled; sampled by 5 each band is 16 px, so the 64 columns
		// shown hold 16 green and 48 red.
		start("custom_background", true, "custom_background_uri", photo(1000, 1400, Color.CYAN, Color.YELLOW),
				"custom_background_orientation", 90, "custom_background_scale", "3",
				"custom", true, "scale", false, "image_uri", photo(640, 320, GREEN, RED, RED, RED, RED, RED, RED, RED));
		// Turned a quarter clockwise, the photo's left half is on top.
		frame(true, "turned background", f -> near(f.getPixel(10, 10), Color.CYAN) && near(f.getPixel(10, 460), Color.YELLOW));
		// At its own size, a heart shows the top left 64 px of the photo sampled down by 5.
		frame(true, "hearts of the sampled photo", f -> count(f, RED) > 200 && count(f, GREEN) < count(f, RED));
	}

	@Test
	public void unreadablePhotosGiveTheThemesArt() throws Exception {
		// A file URI to a name never created in the temporary folder, so opening it fails.
		String missing = Uri.fromFile(new File(this.folder.getRoot(), "missing.png")).toString();
		start("custom", true, "image_uri", missing, "custom_background", true, "custom_background_uri", missing);
		frame(true, "rose background and pink hearts", f -> near(f.getPixel(5, 5), this.rose)
				&& count(f, this.pink) > 0);

		// A file that is no image, with a rotation stored, for the background and then the hearts.
		File text = this.folder.newFile();
		Files.writeString(text.toPath(), "no image");
		int night = art(R.drawable.background_night, 0, 0);
		// The theme changes in the same commit, so the fallback must follow the new theme rather
		// than keep rose.
		put("custom_background_uri", Uri.fromFile(text).toString(), "custom_background_orientation", 90, "theme", "Night");
		frame(true, "night background", f -> near(f.getPixel(5, 5), night));
		int red = art(R.drawable.heart_red, 32, 32);
		// Same for the hearts: with red chosen, the fallback sprite must be the red heart and no
		// pink may remain.
		put("image_uri", Uri.fromFile(text).toString(), "image_uri_orientation", 90, "color", "Red");
		frame(true, "red hearts", f -> count(f, red) > 0 && count(f, this.pink) == 0);
	}

	@Test
	public void heartsAndDotsWrapAtTheEdges() throws Exception {
		start("total", "1", "collision", false, "speed", "2");
		// Drawn once so the hearts and dots exist before reflection reads them.
		frame(true, "built", f -> near(f.getPixel(5, 5), this.rose));
		RenderBuffer heart = this.<RenderBuffer[]>field("hearts")[0];
		SpriteState dot = this.<SpriteState[]>field("dots")[0];
		// Past the right edge (320) and above the top at once, moving further out, so one frame
		// must wrap both axes.
		heart.position.set(420.0F, -100.0F);
		heart.velocity.set(1.0F, -1.0F);
		// The dot starts fully off the left edge, its right side at -100.
		dot.position.set(-100.0F - dot.width, -100.0F);
		dot.velocity.set(-1.0F, -1.0F);
		frame(true, "a frame", f -> true);

		// Wrapped to the opposite sides 100 px out: x at -100 minus its width, y at 470 + 100 =
		// 570.
		assertEquals(-100.0F - heart.width, heart.position.x, 0.0F);
		assertEquals(570.0F, heart.position.y, 0.0F);
		// The crossing gives a new velocity in the same directions: 2 up to 6 for the heart, 1 up
		// to 3 for the dot.
		assertTrue(heart.velocity.x >= 2.0F && heart.velocity.x < 6.0F && heart.velocity.y > -6.0F && heart.velocity.y <= -2.0F);
		// The dot crossed the left and top edges, so it reappears at 320 + 100 = 420 and 570.
		assertEquals(420.0F, dot.position.x, 0.0F);
		assertEquals(570.0F, dot.position.y, 0.0F);
		assertTrue(dot.velocity.x > -3.0F && dot.velocity.x <= -1.0F && dot.velocity.y > -3.0F && dot.velocity.y <= -1.0F);
	}

	@Test
	public void collisionsKeepTheSummedHorizontalSpeedAndNeverTheVertical() throws Exception {
		start("total", "2");
		frame(true, "built", f -> near(f.getPixel(5, 5), this.rose));
		RenderBuffer[] hearts = field("hearts");
		// Ten pixels apart on one row, so the two hearts overlap and must collide in the next
		// frame.
		hearts[0].position.set(100.0F, 200.0F);
		hearts[0].velocity.set(0.5F, -2.0F);
		hearts[1].position.set(110.0F, 200.0F);
		hearts[1].velocity.set(-0.3F, -1.5F);
		frame(true, "a frame", f -> true);

		// 0.5 + (-0.3) = 0.2 must survive the exchange, with each heart slowed toward the other's
		// speed.
		assertEquals(0.2F, hearts[0].velocity.x + hearts[1].velocity.x, 1e-5F);
		assertTrue(hearts[0].velocity.x < 0.5F && hearts[1].velocity.x > -0.3F);
		// Vertical speeds must come through exactly unchanged.
		assertEquals(-2.0F, hearts[0].velocity.y, 0.0F);
		assertEquals(-1.5F, hearts[1].velocity.y, 0.0F);
	}

	@Test
	public void beatPulseStaysWithinItsBounds() throws Exception {
		start("beat", true);
		frame(true, "built", f -> near(f.getPixel(5, 5), this.rose));
		float lowest = 0.0F;
		for (int i = 0; i < 200; i++) {
			frame(true, "a frame", f -> true);
			for (RenderBuffer heart : this.<RenderBuffer[]>field("hearts")) {
				// Pulse must stay between the full depth below zero and zero, allowing one step of
				// overshoot at either end.
				assertTrue(heart.pulse >= -heart.pulseDepth - heart.pulseStep && heart.pulse <= heart.pulseStep);
				lowest = Math.min(lowest, heart.pulse + heart.pulseDepth);
			}
		}
		assertTrue(lowest <= 0.0F);
	}

	@Test
	public void themeChoicesDefaultForUnknownNames() {
		HeartTheme.setTheme("Night");
		assertEquals(R.drawable.background_night, HeartTheme.backgroundRes);
		// Any name but Night, here Autumn, falls back to rose.
		HeartTheme.setTheme("Autumn");
		assertEquals(R.drawable.background_rose, HeartTheme.backgroundRes);

		HeartTheme.setStyle("Bubble", "Red");
		assertEquals(R.drawable.bubble_red, HeartTheme.defaultImageRes);
		assertEquals(R.drawable.cutout_bubble, HeartTheme.cutoutRes);
		assertEquals(R.drawable.overlay_bubble, HeartTheme.overlayRes);
		// Unknown type and colour both fall back: heart shape, pink sprite.
		HeartTheme.setStyle("Star", "Gold");
		assertEquals(R.drawable.heart_pink, HeartTheme.defaultImageRes);
		assertEquals(R.drawable.cutout_heart, HeartTheme.cutoutRes);
		assertEquals(R.drawable.overlay_heart, HeartTheme.overlayRes);
	}

	/** Stores the settings, then creates the engine on the stand-in's surface, not yet shown. */
	private WallpaperService.Engine start(Object... settings) {
		put(settings);
		this.engine = WallpaperHost.attach(this.service);
		return this.engine;
	}

	private void put(Object... settings) {
		SharedPreferences.Editor editor = this.service.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
		// Arguments come as key, value pairs; an odd count fails on settings[i + 1].
		for (int i = 0; i < settings.length; i += 2) {
			String key = (String) settings[i];
			// The value's Java type picks the editor call, so numbers meant as strings are passed
			// quoted, like "total", "60", while orientations are ints.
			if (settings[i + 1] instanceof Boolean)
				editor.putBoolean(key, (Boolean) settings[i + 1]);
			else if (settings[i + 1] instanceof Integer)
				editor.putInt(key, (Integer) settings[i + 1]);
			else
				editor.putString(key, (String) settings[i + 1]);
		}
		// commit writes synchronously, so the values are stored before the caller goes on.
		editor.commit();
	}

	/**
	 * Waits up to 20 s for a frame that passes the check: drawn here as the render thread draws,
	 * or, with draw false, taken from the render thread.
	 */
	private Bitmap frame(boolean draw, String what, Predicate<Bitmap> check) throws InterruptedException {
		// RenderThread draws while holding its holder's lock; locking this same surface keeps a
		// hand-drawn frame and the copy from interleaving with one of its frames.
		ShadowEngine.BitmapSurface surface = WallpaperHost.surface(this.engine);
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Bitmap frame;
			synchronized (surface) {
				if (draw) {
					Canvas canvas = surface.lockCanvas();
					((HeartsEngine) this.engine).draw(canvas);
					surface.unlockCanvasAndPost(canvas);
				}
				// A copy, because the surface bitmap keeps being drawn on while the check runs.
				frame = surface.bitmap.copy(Bitmap.Config.ARGB_8888, false);
			}
			if (check.test(frame))
				return frame;
			Thread.sleep(1);
		}
		fail("no frame shows: " + what);
		// fail throws, so this return only satisfies the compiler.
		return null;
	}

	@SuppressWarnings("unchecked")
	private <T> T field(String name) throws ReflectiveOperationException {
		Field field = HeartsEngine.class.getDeclaredField(name);
		// The field is private; the object returned is the engine's own, so changes made through
		// it reach the engine.
		field.setAccessible(true);
		return (T) field.get(this.engine);
	}

	/** A pixel of a drawable, decoded as the engine decodes it. */
	private int art(int res, int x, int y) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// No density scaling, so (x, y) index the file's own pixels.
		options.inScaled = false;
		// RGB_565 keeps 5 or 6 bits per channel, so the reference colour carries the same rounding
		// as the drawn art.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeResource(this.service.getResources(), res, options).getPixel(x, y);
	}

	/** A PNG file of equal vertical bands in the given colours, as a file URI. */
	private String photo(int width, int height, int... bands) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		for (int i = 0; i < bands.length; i++) {
			paint.setColor(bands[i]);
			// Integer band edges: 4 bands over 100 px give 0, 25, 50, 75, 100; 8 over 640 give 80
			// px each.
			canvas.drawRect(width * i / bands.length, 0, width * (i + 1) / bands.length, height, paint);
		}
		File file = this.folder.newFile();
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so band colours survive exactly; the quality of 100 is ignored for
			// it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file).toString();
	}

	private static boolean near(int pixel, int color) {
		// Opaque only, so transparent areas never match; each channel may differ by up to 23.
		return Color.alpha(pixel) == 255 && Math.abs(Color.red(pixel) - Color.red(color)) < 24
				&& Math.abs(Color.green(pixel) - Color.green(color)) < 24
				&& Math.abs(Color.blue(pixel) - Color.blue(color)) < 24;
	}

	private static int count(Bitmap frame, int color) {
		int count = 0;
		for (int pixel : pixels(frame))
			if (near(pixel, color))
				count++;
		return count;
	}

	/** The bounds (left, top, right, bottom) of the pixels near a colour. */
	private static int[] box(Bitmap frame, int color) {
		int width = frame.getWidth();
		int[] pixels = pixels(frame);
		// Starts inverted; with no match it stays so, right below left, and a width check such as
		// box[2] - box[0] > 8 fails.
		int[] box = { width, frame.getHeight(), -1, -1 };
		for (int i = 0; i < pixels.length; i++)
			if (near(pixels[i], color)) {
				// Row-major: at width 320, index 650 is x 10, y 2.
				box[0] = Math.min(box[0], i % width);
				box[1] = Math.min(box[1], i / width);
				box[2] = Math.max(box[2], i % width);
				box[3] = Math.max(box[3], i / width);
			}
		return box;
	}

	private static int[] pixels(Bitmap frame) {
		int[] pixels = new int[frame.getWidth() * frame.getHeight()];
		// Stride equals width, so rows are packed back to back.
		frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
		return pixels;
	}
}
