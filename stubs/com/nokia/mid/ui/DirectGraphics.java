/*
 * Stand-in for the handset's Nokia UI API interface com.nokia.mid.ui.DirectGraphics, written for
 * MicroEmulator on MIDP 2 from what the game code calls: the pixel-array draw and read in the
 * 16-bit formats 4444 (ARGB) and 444 (RGB), and the manipulation flags. The values are this
 * stand-in's own; the game passes the format 4444 as a literal, so TYPE_USHORT_4444_ARGB is 4444.
 * DirectUtils.getDirectGraphics gives the implementation (DirectGraphicsImpl, in DirectUtils.java),
 * which says how manipulations combine and what getPixels can read.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

	/** Manipulations: one rotation (counter-clockwise), optionally ORed with one or both flips. */
	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;
	int ROTATE_90 = 90;
	int ROTATE_180 = 180;
	int ROTATE_270 = 270;

	/** 16 bits per pixel: alpha, red, green, blue, one nibble each. */
	int TYPE_USHORT_4444_ARGB = 4444;
	/** 16 bits per pixel: 0x0RGB, always opaque. */
	int TYPE_USHORT_444_RGB = 444;

	/**
	 * Draws the width x height block of pixels that starts at pixels[offset], rows scanlength
	 * apart, at x,y (in the Graphics' translated coordinates, inside its clip), after the
	 * manipulation. With transparency false the alpha nibble is ignored.
	 */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format);

	/** Reads the width x height block at x,y into pixels[offset], rows scanlength apart. */
	void getPixels(short[] pixels, int offset, int scanlength,
			int x, int y, int width, int height, int format);
}
