/*
 * Keeps the drawable ids as static fields shared by every caller, so a choice lasts until the next
 * call. setTheme swaps only the background, while setStyle replaces the sprite, cutout and overlay
 * together, so a heart sprite never meets a bubble cutout.
 */
package com.lanravo.livewallpaper.heartspro;

/**
 * The drawables of the chosen theme, heart type and colour. An unknown name gives the default:
 * theme Rose, type Heart, colour Pink.
 */
final class HeartTheme {
	static int backgroundRes = R.drawable.background_rose;
	static int defaultImageRes = R.drawable.heart_pink;
	static int cutoutRes = R.drawable.cutout_heart;
	static int overlayRes = R.drawable.overlay_heart;

	static void setTheme(String name) {
		if ("Night".equals(name))
			backgroundRes = R.drawable.background_night;
		else
			backgroundRes = R.drawable.background_rose;
	}

	static void setStyle(String type, String color) {
		// Any colour but "Red", null included, picks pink; calling equals on the literal keeps a
		// null name from throwing.
		boolean red = "Red".equals(color);
		if ("Bubble".equals(type)) {
			defaultImageRes = red ? R.drawable.bubble_red : R.drawable.bubble_pink;
			cutoutRes = R.drawable.cutout_bubble;
			overlayRes = R.drawable.overlay_bubble;
		} else {
			defaultImageRes = red ? R.drawable.heart_red : R.drawable.heart_pink;
			cutoutRes = R.drawable.cutout_heart;
			overlayRes = R.drawable.overlay_heart;
		}
	}
}
