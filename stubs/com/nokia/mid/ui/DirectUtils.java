/*
 * Stand-in for the handset's Nokia UI API class com.nokia.mid.ui.DirectUtils, written for
 * MicroEmulator on MIDP 2 from what the game code calls: getDirectGraphics(Graphics) only. The
 * DirectGraphics it returns (DirectGraphicsImpl below) works on top of MIDP 2:
 * - drawPixels turns the 16-bit pixels into ARGB (each 4-bit channel times 17; 444 is opaque),
 *   applies the manipulation, makes an Image of them with Image.createRGBImage (processAlpha =
 *   transparency) and draws it with Graphics.drawImage, so translation, clip and blending apply.
 *   (Not drawRGB: MicroEmulator 2.0.4 writes those pixels straight into the target image, with no
 *   translation, clip or blending.) width and height are the source block's; a 90 or 270 rotation
 *   draws it height wide and width high at x,y. The rotation (counter-clockwise) comes first, then
 *   the flips, on the rotated picture. Other rotation values are refused.
 * - getPixels: MIDP 2 cannot read pixels back through a Graphics. Under MicroEmulator every
 *   Graphics (of the screen or of a mutable Image) has a public getImage() giving the Image it
 *   draws on; it is found by reflection, so nothing outside MIDP is linked, and read with
 *   Image.getRGB. x,y are translated like drawPixels; the clip is not applied. Pixels of the block
 *   that lie off that image, or all of them when the Graphics has no such method, come back as 0
 *   (transparent black). Alpha is read as stored: mutable images are opaque.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphicsImpl(g);
	}
}

final class DirectGraphicsImpl implements DirectGraphics {

	private final Graphics g;

	DirectGraphicsImpl(Graphics g) {
		this.g = g;
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format) {
		checkFormat(format);
		if (width <= 0 || height <= 0)
			return;
		int rot = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
		if (rot != 0 && rot != ROTATE_90 && rot != ROTATE_180 && rot != ROTATE_270)
			throw new IllegalArgumentException("manipulation " + manipulation);
		boolean turned = rot == ROTATE_90 || rot == ROTATE_270;
		int dw = turned ? height : width;
		int dh = turned ? width : height;
		int[] argb = new int[width * height];
		for (int sy = 0; sy < height; sy++) {
			for (int sx = 0; sx < width; sx++) {
				int tx = sx, ty = sy;
				if (rot == ROTATE_90) {
					tx = sy;
					ty = width - 1 - sx;
				} else if (rot == ROTATE_180) {
					tx = width - 1 - sx;
					ty = height - 1 - sy;
				} else if (rot == ROTATE_270) {
					tx = height - 1 - sy;
					ty = sx;
				}
				if ((manipulation & FLIP_HORIZONTAL) != 0)
					tx = dw - 1 - tx;
				if ((manipulation & FLIP_VERTICAL) != 0)
					ty = dh - 1 - ty;
				argb[ty * dw + tx] = unpack(pixels[offset + sy * scanlength + sx], format);
			}
		}
		g.drawImage(Image.createRGBImage(argb, dw, dh, transparency), x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void getPixels(short[] pixels, int offset, int scanlength,
			int x, int y, int width, int height, int format) {
		checkFormat(format);
		if (width <= 0 || height <= 0)
			return;
		x += g.getTranslateX();
		y += g.getTranslateY();
		int[] argb = new int[width * height]; // stays 0 where nothing can be read
		Image image = surface();
		if (image != null) {
			// x0,y0, w x h: the part of the block that lies on the image
			int x0 = Math.max(x, 0), y0 = Math.max(y, 0);
			int w = Math.min(x + width, image.getWidth()) - x0;
			int h = Math.min(y + height, image.getHeight()) - y0;
			if (w > 0 && h > 0)
				image.getRGB(argb, (y0 - y) * width + x0 - x, width, x0, y0, w, h);
		}
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++)
				pixels[offset + row * scanlength + col] = pack(argb[row * width + col], format);
		}
	}

	/** The Image the Graphics draws on, through MicroEmulator's public getImage(), or null. */
	private Image surface() {
		try {
			Object image = g.getClass().getMethod("getImage", new Class[0]).invoke(g, new Object[0]);
			return image instanceof Image ? (Image) image : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static void checkFormat(int format) {
		if (format != TYPE_USHORT_4444_ARGB && format != TYPE_USHORT_444_RGB)
			throw new IllegalArgumentException("format " + format);
	}

	/** 16-bit pixel to 0xAARRGGBB: each nibble n becomes n * 17 (0xF -> 0xFF). */
	private static int unpack(int p, int format) {
		if (format == TYPE_USHORT_444_RGB)
			p |= 0xF000;
		int argb = 0;
		for (int s = 12; s >= 0; s -= 4)
			argb = argb << 8 | (p >> s & 15) * 17;
		return argb;
	}

	/** 0xAARRGGBB to 16-bit: the top nibble of each channel; 444 drops alpha. */
	private static short pack(int argb, int format) {
		int p = 0;
		for (int s = 28; s >= 4; s -= 8)
			p = p << 4 | (argb >>> s & 15);
		return (short) (format == TYPE_USHORT_444_RGB ? p & 0xFFF : p);
	}
}
