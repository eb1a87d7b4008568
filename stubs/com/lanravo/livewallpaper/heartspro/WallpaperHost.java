/*
 * attach is what the tests use to build an engine; run exercises one full show, scroll and hide
 * cycle.
 */
package com.lanravo.livewallpaper.heartspro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.service.wallpaper.WallpaperService;
import android.view.WindowManager;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stand-in for the Android system that starts a live wallpaper (not part of the app): run it with
 * mvn test -Dtest=WallpaperHost [-Dsettings.KEY=VALUE ...]. It stores the settings, binds HeartsPro,
 * shows its engine on a surface of the display's size, scrolls it for about two seconds, hides and
 * destroys it, writes the last frame to target/wallpaper.png and prints how many frames were drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost {

	@Test
	public void run() throws Exception {
		HeartsPro service = Robolectric.setupService(HeartsPro.class);
		SharedPreferences.Editor editor = service.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
		for (String name : System.getProperties().stringPropertyNames()) {
			if (!name.startsWith("settings."))
				continue;
			String key = name.substring("settings.".length());
			String value = System.getProperty(name);
			// Only true or false become booleans and only keys ending in _orientation become ints;
			// everything else stays a string.
			if (value.equals("true") || value.equals("false"))
				editor.putBoolean(key, Boolean.parseBoolean(value));
			else if (key.endsWith("_orientation"))
				editor.putInt(key, Integer.parseInt(value));
			else
				editor.putString(key, value);
		}
		editor.commit();

		WallpaperService.Engine engine = attach(service);
		engine.onVisibilityChanged(true);
		for (int i = 0; i <= 4; i++) {
			engine.onOffsetsChanged(i / 4.0F, 0.0F, 0.25F, 0.0F, 0, 0);
			Thread.sleep(500);
		}
		engine.onVisibilityChanged(false);
		Thread.sleep(100);
		engine.onDestroy();

		ShadowEngine.BitmapSurface surface = surface(engine);
		try (OutputStream out = new FileOutputStream("target/wallpaper.png")) {
			surface.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wallpaper: " + surface.frames + " frames drawn, the last in target/wallpaper.png");
	}

	/** Creates the engine and gives it a surface of the display's size. */
	static WallpaperService.Engine attach(HeartsPro service) {
		WallpaperService.Engine engine = service.onCreateEngine();
		Point size = new Point();
		((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
		ShadowEngine.BitmapSurface surface = surface(engine);
		surface.setFixedSize(size.x, size.y);
		// Unlike the system, attach stops after onSurfaceChanged; the caller must call
		// onVisibilityChanged(true) itself.
		engine.onCreate(surface);
		engine.onSurfaceCreated(surface);
		engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, size.x, size.y);
		return engine;
	}

	static ShadowEngine.BitmapSurface surface(WallpaperService.Engine engine) {
		return (ShadowEngine.BitmapSurface) engine.getSurfaceHolder();
	}
}
