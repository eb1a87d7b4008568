/*
 * Every onCreateEngine call builds a fresh HeartsEngine and passes this service to it.
 */
package com.lanravo.livewallpaper.heartspro;

import android.service.wallpaper.WallpaperService;

/**
 * The live wallpaper service that Android binds; each engine it creates draws one wallpaper.
 */
public class HeartsPro extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new HeartsEngine(this);
	}
}
