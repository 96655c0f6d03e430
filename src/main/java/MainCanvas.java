/*
 * Static helpers for a canvas game. They build tinted, mirrored sprite images from palette-indexed
 * bytes and keep a 16.16 fixed-point sine table. They draw menu rows and buttons and turn key bits
 * into menu moves, saving and restoring the menu cursor on a small stack. They pack and unpack car
 * part choices and work out car stats, unlock tiers from the best score, and add rewards. All
 * state is in shared static fields: phase2 is the menu cursor for drawing, input and the stack,
 * and carFlags holds the selected car and its part choices. halfPeriod and quarterPeriod must be
 * set, then buildSineTable run, before any sine or cosine lookup.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends Canvas implements Runnable
{
	public static int lives;
	public static short fadeLevel;

	public static final void expandSpriteBytes(byte dest[][], byte src[][])
	{
		for (int ms = 0; ms < 2; ms++)
		{
			// Sprite layout: byte 0 is the width, byte 1 the height, then 768 palette bytes (256
			// RGB triples), then the pixel indices row by row from offset 770 = 2 + 768.
			int w = src[ms][0] & 0xff;
			int h = src[ms][1] & 0xff;
			int swbw = 2 * w;
			dest[ms] = new byte[2 + 256 * 3 + swbw * h];
			// The doubled width is stored in one byte, so it reads back through & 0xff correctly
			// only while w is at most 127.
			dest[ms][0] = (byte) swbw;
			dest[ms][1] = (byte) h;
			System.arraycopy(src[ms], 2, dest[ms], 2, 256 * 3);
			int sp = 770;
			int dp = 770;
			for (int y = 0; y < h; y++)
			{
				System.arraycopy(src[ms], sp, dest[ms], dp, w);
				sp += w;
				dp += swbw;
			}
			// mirror the left half of each row into the right half
			sp = 770;
			// dp starts at the last byte of the first doubled row and walks left while sp walks
			// right, so with w = 3 the row a b c becomes a b c c b a. After each row dp moves
			// forward 1.5 rows and sp half a row: for w = 3, dp goes from 772 to 781 (the end of
			// row 2) and sp from 773 to 776.
			dp = 770 + swbw - 1;
			for (int y = 0; y < h; y++)
			{
				for (int x = swbw >> 1; x != 0; x--)
					dest[ms][dp--] = dest[ms][sp++];
				dp += swbw + (swbw >> 1);
				sp += swbw >> 1;
			}
		}
	}

	public static final void buildSpriteImages(byte[][] palettes, Image[][] images, int baseHeight, int startN, int range, int maxN, int fgColor, int bgColor, int nearY, int farY, int scrollRange)
	{
		int[] scanLine = new int[baseHeight * 2];
		int[] palette = new int[256];

		for (int ms = 0; ms < 2; ms++)
		{
			int sprIdx = 0;
			int stripeNum = palettes[ms][1] & 0xff;
			// widths always step by 5; range is not used
			for (int n = startN; n <= baseHeight; n += 5, sprIdx++)
			{
				// blendFactor is 8.8 fixed point toward the tint colour. With nearY = 100,
				// baseHeight = 200 and n = 150: (50 << 8) / 100 = 128, so the colour is half
				// tinted. Widths between farY and nearY keep the plain palette.
				int color = 0;
				int blendFactor = 0;

				if (n >= nearY)
				{
					blendFactor = ((n - nearY) << 8) / (baseHeight - nearY);
					color = fgColor;
				}
				else if (n <= farY)
				{
					blendFactor = ((farY - n) << 8) / (farY - startN);
					color = bgColor;
				}

				if (blendFactor != 0)
					tintPalette(palette, palettes[ms], color, blendFactor, -1);
				else
					loadPalette(palette, palettes[ms], -1);

				// The offset picks which source row (stripe) is sampled. stripeNum is the sprite's
				// height byte, so stripeOffset stays in 0..stripeNum-1.
				int roadWidth = (256000 / n) * (stripeNum - 1) / scrollRange;
				int stripeOffset = roadWidth % stripeNum;
				blendScanline(scanLine, palette, palettes[ms], 0, n, stripeOffset);
				// Duplicates the n pixels just built into indices n..2n-1, so the buffer holds two
				// identical rows for createRGBImage.
				System.arraycopy(scanLine, 0, scanLine, n, n);
				images[ms][sprIdx] = Image.createRGBImage(scanLine, n, maxN, false);

				stripeOffset++;
				if (stripeOffset >= stripeNum)
				{
				}
			}
		}

		System.gc();
	}


	public static final void blendScanline(int[] line, int[] palette, byte[] sprite, int startX, int width, int stripeY)
	{
		int halfWidth = width;
		// stripeStart is the byte offset of row stripeY: the row width times stripeY, past the 770
		// header and palette bytes.
		int stripeStart = (sprite[0] & 0xff) * stripeY + 768 + 2;
		// xRatioInc is the 8.8 source step per output pixel. A 64-byte row drawn 128 wide steps
		// 0x80, half a source pixel, and texY starts half a step in to sample pixel centres.
		int xRatioInc = ((sprite[0] & 0xff) << 8) / width;
		int texY = (stripeStart << 8) + (xRatioInc >> 1);

		// Each sample is written at the next left index and at index width, which counts down. The
		// loop runs while width is at least half its starting value.
		while (width >= halfWidth / 2)
		{
			if ((texY & 0xff) > 0 && ((texY >> 8) < sprite.length - 1))
			{
				// A nonzero fraction mixes the two neighbouring palette colours channel by
				// channel. With blend = 64, each channel is (a * 191 + b * 64) / 255.
				int blend = texY & 0xff;
				int a = palette[sprite[texY >> 8] & 0xff];
				int b = palette[sprite[(texY >> 8) + 1] & 0xff];
				int rgb = 0x00000000;
				rgb |= (((a & 0x000000ff) * (255 - blend) + (b & 0x000000ff) * blend) / 255) & 0x000000ff;
				rgb |= (((a & 0x0000ff00) * (255 - blend) + (b & 0x0000ff00) * blend) / 255) & 0x0000ff00;
				rgb |= (((((a >> 16) & 0xff) * (255 - blend) + ((b >> 16) & 0xff) * blend) / 255) << 16) & 0x00ff0000;
				rgb |= (((a & 0xff000000) * (255 - blend) + (b & 0xff000000) * blend) / 255) & 0xff000000;
				line[startX++] = rgb;
				line[width] = rgb;
			}
			else
			{
				line[startX++] = palette[sprite[texY >> 8] & 0xff];
				line[width] = palette[sprite[texY >> 8] & 0xff];
			}
			texY += xRatioInc;
			width--;
		}
	}

	public static final void tintPalette(int[] out, byte[] sprite, int color, int weight, int alphaIdx)
	{
		int colR = ((color >> 16) & 0xff) * weight;
		int colG = ((color >> 8) & 0xff) * weight;
		int colB = (color & 0xff) * weight;
		// Each channel is (color * weight + palette * (256 - weight)) >> 8: weight 0 keeps the
		// palette and 256 gives the pure colour. With weight 128, red 255 over palette red 0 gives
		// 127.
		int ww = 0x100 - weight;
		int count = 0;
		int idx = 2;
		while (count < 0x100)
		{
			int palR = sprite[idx++] & 0xff;
			int palG = sprite[idx++] & 0xff;
			int palB = sprite[idx++] & 0xff;
			// alphaIdx -1 never matches the count, so every entry stays opaque.
			if (count == alphaIdx)
				out[count++] = 0x00000000;
			else
				out[count++] = 0xff000000 | ((colR + palR * ww) >> 8) << 16 | ((colG + palG * ww) >> 8) << 8 | ((colB + palB * ww) >> 8);
		}
	}

	public static final void loadPalette(int[] out, byte[] sprite, int alphaIdx)
	{
		int count = 0;
		int idx = 2;
		// Reads 256 RGB triples from offset 2 and packs each into opaque ARGB. The entry at
		// alphaIdx becomes fully transparent.
		while (count < 0x100)
		{
			int palR = sprite[idx++] & 0xff;
			int palG = sprite[idx++] & 0xff;
			int palB = sprite[idx++] & 0xff;
			if (count == alphaIdx)
				out[count++] = 0x00000000;
			else
				out[count++] = 0xff000000 | palR << 16 | palG << 8 | palB;
		}
	}

	public static final int blendColor(int a, int b, int pos)
	{
		// pos 255 returns a, 0 returns b. Values above 255 are clamped, so the two weights never
		// exceed 255 in total. With pos 128, each channel is a * 128 / 255 + b * 127 / 255, and
		// the result is always opaque.
		if (pos > 255)
			pos = 255;
		return 0xff000000 | (((((a >> 16) & 0xff) * pos / 255) + (((b >> 16) & 0xff) * (255 - pos) / 255)) << 16) | (((((a >> 8) & 0xff) * pos / 255) + (((b >> 8) & 0xff) * (255 - pos) / 255)) << 8) | (((((a & 0xff) * pos / 255) + ((b & 0xff) * (255 - pos) / 255))));
	}

	public static final int fixedMultiply(int a, int b)
	{
		// Multiplies in long so the 32-bit product can't overflow before the shift. For example
		// 0x18000 (1.5) times 0x20000 (2.0) gives 0x30000 (3.0).
		return (int) (((long) a * (long) b) >> 16);
	}

	// 16.16 fixed-point sine by polynomial approximation
	public static final int computeSine(int i)
	{
		// i runs from 0 to twice halfPeriod, in the same units as halfPeriod and quarterPeriod.
		// Symmetry folds it into 0..quarterPeriod and s carries the sign for the lower half of the
		// wave.
		int s = 1;
		if (i > quarterPeriod && i <= halfPeriod)
		{
			i = halfPeriod - i;
		}
		else if (i > halfPeriod && i <= halfPeriod + quarterPeriod)
		{
			i -= halfPeriod;
			s = -1;
		}
		else if (i > halfPeriod + quarterPeriod)
		{
			i = (halfPeriod << 1) - i;
			s = -1;
		}
		int sq = fixedMultiply(i, i);
		// The polynomial is evaluated in Horner form, ((498 * sq - 10882) * sq + 65536) * i, with
		// each product rescaled by 16 bits.
		return s * fixedMultiply(fixedMultiply(fixedMultiply(498, sq) - 10882, sq) + 65536, i);
	}

	public static final void buildSineTable()
	{
		int result;
		int i, j;
		try
		{

			sinTable = new short[1024 * 5];

			for (i = 0; i < 1024 * 5; i++)
			{
				// 4096 entries span one full period, and the extra 1024 cover one more quarter, so
				// sineLookup can index up to 5119 without wrapping.
				j = (i * halfPeriod * 2) / (1024 * 4);
				result = 0;
				// Stores sine / 32, so 1.0 is kept as 2048 and fits in a short. Both lookups shift
				// left by one, so they return 4096 for 1.0.
				sinTable[i] = (short) ((computeSine(j) >> 4) / 2);
			}
		}
		catch (Exception e)
		{
		}
		System.gc();
	}

	public static final int cosineLookup(int theta)
	{
		// theta uses 256 steps per turn; it is scaled by 16 into table steps and moved a quarter
		// turn (1024). The mask wraps it within one period. theta 64 reads index 2048, a zero
		// crossing.
		return sinTable[((1024 + ((theta * 1024 * 4) >> 8)) & 0x0fff)] << 1;
	}

	public static final int sineLookup(int theta)
	{
		// No mask is applied, so theta must stay within 0..319. theta 64 reads index 1024, the
		// peak, which gives 4096.
		return sinTable[((theta * 1024 * 4) >> 8)] << 1;
	}

	public static final void drawDivider(int x, int y)
	{
		graphics.setColor(0x0);
		// Black lines one pixel above and below the frame image make a 240-pixel-wide divider.
		graphics.drawLine(x, y - 1, x + 240, y - 1);
		drawImage(frameImages[2][0], x, y, 20);
		graphics.drawLine(x, y + 1, x + 240, y + 1);
	}

	public static final void drawSelector(int offset, int screenY, int index, boolean showBoxShadow)
	{
		graphics.setColor(0x00000000);
		// Clears a black band of font height plus 2 across the 240-pixel width, centred on screenY
		// + 1 + index * phase2. The same frame image is then drawn at its upper and lower edges.
		fillClippedRect(0x0000, screenY + 1 + index * phase2 - fontMetrics[0][1] / 2, 0x00f0, fontMetrics[0][1] + 2);
		drawImage(frameImages[3][0], offset, screenY + 1 + index * phase2 - fontMetrics[0][1] / 2, 20);
		drawImage(frameImages[3][0], offset, screenY + 1 + index * phase2 + fontMetrics[0][1] / 2, 20);
		if (showBoxShadow)
		{
			auxPainter.animData = sprites[3];
			auxPainter.setAnimation(1);
			auxPainter.setPosition(offset, screenY + 1 + index * phase2);
		}
	}

	public static final void drawBox(int y, int index)
	{
		graphics.setColor(0x00000000);
		// The outline is inset 21 pixels on each side of the 240-pixel width. The fill starts one
		// pixel inside it, so the outline stays visible.
		graphics.drawRect(0x0000 + 21, y + 2 + index * phase2 - fontMetrics[0][1] / 2, 0x00f0 - 42, fontMetrics[0][1]);
		graphics.setColor(0x001F2F61);
		graphics.fillRect(0x0000 + 21 + 1, y + 2 + 1 + index * phase2 - fontMetrics[0][1] / 2, 0x00f0 - 42 - 1, fontMetrics[0][1] - 1);
	}

	public static final void drawNarrowBox(int y, int index)
	{
		graphics.setColor(0x00000000);
		// Same as drawBox but inset 41 pixels on each side.
		graphics.drawRect(0x0000 + 41, y + 2 + index * phase2 - fontMetrics[0][1] / 2, 0x00f0 - 82, fontMetrics[0][1]);
		graphics.setColor(0x001F2F61);
		graphics.fillRect(0x0000 + 41 + 1, y + 2 + 1 + index * phase2 - fontMetrics[0][1] / 2, 0x00f0 - 82 - 1, fontMetrics[0][1] - 1);
	}

	public static final void drawButtons(int str1, int str2)
	{
		auxPainter.animData = sprites[3];
		// The font is switched to sprites[1] for the labels and back to sprites[0] at the end, so
		// later text drawing gets the default font again. A -1 label skips that side.
		font.animData = sprites[1];
		font.palette = 0;

		if (str1 != -1)
		{
			auxPainter.setAnimation(2);
			auxPainter.setPosition(0, 320);
			drawText(labelData[str1], 1, 8, 318, 0x24);
		}

		if (str2 != -1)
		{
			auxPainter.setAnimation(3);
			auxPainter.setPosition(0x00f0, 320);
			drawText(labelData[str2], 1, 0xe8, 318, 0x28);
		}

		font.animData = sprites[0];
		font.palette = 0;
	}

	public static final boolean anyKeyHeld()
	{
		// True when some bit is set in keysHeld but clear in keysPressed.
		if ((keysHeld & ~keysPressed) != 0)
			return true;
		return false;
	}

	public static final void refresh()
	{

		resetKeyState();

	}

	public static final int handleInput(int menuLength, int flags)
	{
		// keys newly pressed this frame
		if ((~keysHeld & keysPressed & 0x00000201) != 0)
		{
			// The cursor wraps: with menuLength 4, moving back from 0 gives 3. menuLength must be
			// positive. Only the first matching key group is handled in a call.
			phase2 = phase2 == 0 ? menuLength - 1 : phase2 - 1;
			if ((flags & 4) != 0)
				playSound(3, 1);
			return 0;
		}
		if ((~keysHeld & keysPressed & 0x00008002) != 0)
		{
			phase2 = phase2 == menuLength - 1 ? 0 : phase2 + 1;
			if ((flags & 4) != 0)
				playSound(3, 1);
			return 0;
		}
		// Returns 1 for this key group and -1 for the next. Flag bit 1 plays a sound here, bit 2
		// for the -1 group, and bit 4 on cursor moves.
		if ((~keysHeld & keysPressed & (0x00001000 | 0x00000010)) != 0 || (~keysHeld & keysPressed & 0x00200000) != 0)
		{
			if ((flags & 1) != 0)
				playSound(4, 1);
			return 1;
		}

		if ((~keysHeld & keysPressed & (0x00500000)) != 0)
		{
			if ((flags & 2) != 0)
				playSound(4, 1);
			return -1;
		}
		return 0;
	}

	public static final void pushState()
	{
		font.animData = sprites[0];
		font.palette = 0;
		if (labels != null)
		{
			for (int i = 0; i < labels.length; i++)
				labels[i] = null;
		}
		if (fontImages != null)
		{
			for (int i = 0; i < fontImages.length; i++)
				fontImages[i] = null;
		}
		// Saves the cursor for the current level before modeIndex moves up. It also records
		// cycleCount in the new level's slot, which popState reads back when returning.
		bonusTimes2[modeIndex] = phase2;
		fontImages = null;
		slideOut = false;
		phase2 = level2 = 0;
		modeIndex++;
		carLanes[modeIndex] = cycleCount;

		System.gc();
	}

	public static final void popState()
	{
		if (labels != null)
		{
			for (int i = 0; i < labels.length; i++)
				labels[i] = null;
		}
		if (fontImages != null)
		{
			for (int i = 0; i < fontImages.length; i++)
				fontImages[i] = null;
		}
		fontImages = null;

		slideOut = true;
		phase2 = level2 = 0;

		// Clears the leaving level's slot, then restores cycleCount and the cursor of the level
		// below. phase2 is zeroed above only to be overwritten here. modeIndex must be above 0.
		carLanes[modeIndex] = 0;
		modeIndex--;
		cycleCount = carLanes[modeIndex];
		phase2 = bonusTimes2[modeIndex];
		System.gc();
	}

	public static final int scrollOffset(int scrollUpLimit)
	{
		int dist;
		if (slideOut)
		{
			int at = bankIndex - 1;
			// While sliding out the offset is negative: with bankIndex 6 and limit 3 it is -(5 -
			// 3) * 20 = -40. Otherwise, with limit 3 and bankIndex 4, it is (3 - 5 + 3) * 20 = 20.
			// Negative distances clamp to 0.
			dist = -scrollUpLimit + at;
			if (dist < 0)
				dist = 0;
			return -dist * 20;
		}
		else
		{
			int at = bankIndex - 1;
			dist = scrollUpLimit - 5 + at;
			if (dist < 0)
				dist = 0;
			return dist * 20;
		}
	}

	public static final void unpackParts()
	{
		int c = carFlags[0];
		for (int i = 0; i < 32; i++)
		{
			// engineHeat holds 8 groups of 4 bits, one bit set per group. The set bit's position
			// in a group becomes that part's choice: bits 0x21 give carFlags[4] = 0 and
			// carFlags[5] = 1. When several bits are set in a group the highest wins, and an empty
			// group leaves its choice unchanged.
			if ((engineHeat[c] & 1 << i) != 0)
				carFlags[4 + i / 4] = i % 4;
		}
	}

	public static final void packParts()
	{
		int c = carFlags[0];
		for (int i = 0; i < 8; i++)
		{
			int p = carFlags[4 + i];
			// Each nibble is cleared and then one bit is set. A choice must be 0..3, or the bit
			// lands in the next group; for example choice 2 in group 1 sets bit 6.
			engineHeat[c] &= ~(0xf << i * 4);
			engineHeat[c] |= 1 << (i * 4 + p);
		}
	}

	public static final void drawParts()
	{
		int c = carFlags[0];
		for (int i = 0; i < groupSpriteIds[c].length; i++)
		{
			if (i == 0)
			{
				int f = 0;
				// Cars at or past index lives use a fixed frame from carData instead of the chosen
				// part. Slots 2 and 3 are drawn only for nonzero choices, using the choice minus
				// one.
				if (c >= lives)
					f = carData[c][0][6];
				else
					f = carFlags[4];
				getFrameImage(groupSpriteIds[c][i], f, 1);
			}
			else if (i == 1)
			{
				int f = 0;
				getFrameImage(groupSpriteIds[c][i], f, 1);
			}
			else if (i == 2)
			{
				if (carFlags[7] != 0)
				{
					int f = carFlags[7] - 1;
					getFrameImage(groupSpriteIds[c][i], f, 1);
				}
			}
			else if (i == 3)
			{
				if (carFlags[6] != 0)
				{
					int f = carFlags[6] - 1;
					getFrameImage(groupSpriteIds[c][i], f, 1);
				}
			}
		}
	}

	public static final void fillStats(int index)
	{
		int m, n, s, wt;
		m = n = s = wt = 0;
		if (index < lives)
		{
			for (int i = 1; i < 8; i++)
			{
				int p = carFlags[4 + i];
				int factor = 0;
				if ((factor = carData[carFlags[0]][1 + i * 4 + p][2]) != 0)
				{
					// The top 3 bits of a part's factor give its type and the rest a percentage.
					// Type 0 raises m and lowers s by half as much, 1 raises n and m, 2 raises wt
					// and s by half, and 3 lowers wt and s by half.
					int type = (factor & 0xe000) >> 13;
					factor &= ~0xe000;
					if (type == 0)
					{
						s += -(factor / 2);
						m += factor;
					}
					else if (type == 1)
					{
						n += factor;
						m += factor;
					}
					else if (type == 2)
					{
						wt += factor;
						s += factor / 2;
					}
					else if (type == 3)
					{
						wt += -factor;
						s += -(factor / 2);
					}
				}
			}
			// Each base stat grows by its summed percentage: a base of 200 with 10 gives 200 + 20
			// = 220.
			n = carData[index][0][0] + carData[index][0][0] * n / 100;
			m = carData[index][0][3] + carData[index][0][3] * m / 100;
			s = carData[index][0][4] + carData[index][0][4] * s / 100;
			wt = carData[index][0][5] + carData[index][0][5] * wt / 100;

			if (!metricUnits)
				n = n * 62139 / 100000;
			labels[0] = metricUnits ? new String(n + " KM/H") : new String(n + " MPH");
			labels[1] = new String(gradeLabels[carData[index][0][2]] + carData[index][0][1] + " " + m + " HP");
			labels[2] = new String(wt + " KG");
			// s is in tenths, so 57 is shown as "5,7 S".
			labels[3] = new String(s / 10 + "," + s % 10 + " S");
		}
		else
		{
			labels[0] = "????";
			labels[1] = "????";
			labels[2] = "????";
			labels[3] = "????";
		}
	}

	public static final void drawCar(int index, int x, int y)
	{
		auxPainter.animData = sprites[5 + index];
		auxPainter.setAnimation(0);
		auxPainter.setPosition(x, y);
		if (carFlags[6] != 0)
		{
			auxPainter.setAnimation(5);
			auxPainter.setPosition(x, y);
		}
		// The animations are set in order at the same point: 0, then 5 if carFlags[6] is set, then
		// 2 + carFlags[5], then 6 if carFlags[7] is set.
		auxPainter.setAnimation(2 + carFlags[5]);
		auxPainter.setPosition(x, y); 
		if (carFlags[7] != 0)
		{
			auxPainter.setAnimation(6);
			auxPainter.setPosition(x, y);
		}
	}

	public static final void updateUnlocks()
	{
		int i, j;

		// Counts the leading thresholds bestScore has reached and sets a bit for each newly
		// reached tier. With bestScore 70000 and engineTier 2, engine tiers 2 and 3 are set in
		// coins, achievementCounts[25] becomes 2 and engineTier becomes 4.
		for (i = 0; i < 4 && bestScore >= handlingCosts[i]; i++)
		{
			if (i >= gear)
				boost |= 1 << i;
		}
		if (gear < i)
		{
			achievementCounts[24] = i - gear;
			gear = i;
		}

		for (i = 0; i < 6 && bestScore >= engineCosts[i]; i++)
		{
			if (i >= engineTier)
				coins |= 1 << i;
		}
		if (engineTier < i)
		{
			achievementCounts[25] = i - engineTier;
			engineTier = i;
		}

		for (i = 0; i < 6 && bestScore >= scoreThresholdsB[i]; i++)
		{
			if (i >= lives)
				distance |= 1 << i;
		}
		if (lives < i)
		{
			achievementCounts[26] = i - lives;
			lives = i;
		}

		// parts
		for (i = 0; i < 6; i++)
		{
			// A part unlocks once its price times 1000 is below bestScore and it isn't yet owned.
			// A price of 65535 never unlocks. Each unlock adds one to achievementCounts[27].
			for (j = 0; j < 32; j++)
				if (carData[i][1 + j][1] != 65535)
					if ((gearRatios[i] & 1 << j) == 0)
						if (carData[i][1 + j][1] * 1000 < bestScore)
						{
							achievementCounts[27]++;
							gearRatios[i] |= 1 << j;
							purchasedMask[i] |= 1 << j;
						}
		}
	}

	public static final void applyReward(boolean allowBonus, int earnings, int camera, int energyGain, int ach1, int ach2)
	{
		// Earnings double while boostLevel is above 0, so 250 becomes 500.
		if (boostLevel > 0)
			earnings *= 2;
		cameraX += camera;
		energy += energyGain;
		// When carFlags[2] is 3 and a bonus is allowed, earnings come off credit instead, floored
		// at 0, and are counted negatively.
		if (carFlags[2] != 3 || !allowBonus)
		{
			credit += earnings;
			achievementCounts[ach1] += earnings;
		}
		else
		{
			credit -= earnings;
			if (credit < 0)
				credit = 0;
			achievementCounts[ach1] += (Math.abs(earnings) == 2000 ? -earnings : -earnings);
		}
		if (ach2 != -1)
			achievementCounts[ach2]++;
	}

	public static final void addMessage(int m)
	{
		int type = carFlags[2];
		switch (m)
		{
		case 1:
			// Distance builds up by speedLevel and pays once per 1000: 990 + 20 = 1010 pays once
			// and leaves 10.
			cursorY += speedLevel;
			if (cursorY > 1000)
			{
				cursorY -= 1000;
				applyReward(false, 0x19, 2, 3, 13, 12);
			}
			break;
		case 2:
			gaugeD += speedLevel;
			if (gaugeD > 1000)
			{
				gaugeD -= 1000;
				applyReward(false, 0x32, 3, 4, 15, 14);
			}
			break;
		case 3:
			applyReward(false, 10, 1, 1, 17, -1);
			break;
		case 4:
			if (car2.speed > 0)
			{
				gaugeA += speedLevel;
				if (gaugeA > 1000)
				{
					gaugeA -= 1000;
					applyReward(true, 10, 2, 2, 16, -1);
				}
			}
			break;
		case 5:
			if (car2.speed > 0)
			{
				clearDisplay += speedLevel;
				if (clearDisplay > 1000)
				{
					clearDisplay -= 1000;
					applyReward(true, 5, 1, 1, 16, -1);
				}
			}
			break;
		case 6:
			if (car2.speed > 14222)
				applyReward(false, 0x32, 3, 1 * ((car2.speed - 14222) / 0x100), 17, -1);
			break;
		case 8:
			if (type == 3)
				break;
			if (car2.speed > 10667)
			{
				// Subtraction binds tighter than the shift, so a speed of 11179 gives (512 >> 8) *
				// 10 + 50 = 70.
				fadeLevel = (short) ((car2.speed - 10667 >> 8) * 10 + 50);
				applyReward(true, fadeLevel, 5, 2, 19, -1);
				playSound(18, 1);
				flashing = true;
				delay = 3000;
			}
			break;
		case 9:
			applyReward(true, 100, 2, 4, 11, 10);
			break;
		case 10:
		case 25:
			applyReward(true, 0x32, 5, 4, 9, 8);
			break;
		case 12:
		case 11:
		case 13:
		case 14:
		case 0x1b:
			int value = 250;
			if (m == 0x1b)
			{
				// Negative variant: it pays -250, and m is remapped to 14 so the alert row matches
				// case 14.
				value = -250;
				m = 14;
			}
			applyReward(true, value, 5, 0xf, 7, 6);
			break;
		case 15:
		case 16:
			applyReward(true, 250, 5, 6, 7, 6);
			break;
		case 18:
		case 19:
		case 0x18:
			value = 2000;
			if (m == 0x18)
			{
				value = -2000;
			}
			applyReward(true, value, 0xf, 200, 5, 4);
			break;

		case 0x15:
		case 0x14:
			applyReward(true, 3000, 0x14, 200, 1, 0);
			break;
		case 0x16:
			applyReward(true, 250, 5, 6, 3, 2);
			break;
		case 0x17:
			applyReward(true, 2000, 0xf, 200, 1, 0);
			break;
		case 0x1a:
			// At phase 2 or more this returns early, skipping the caps and the alert.
			if (phase >= 2)
				return;
			break;
		}
		if (cameraX > 500)
			cameraX = 500;
		if (level >= 8)
		{
			level = 8;
			energy = 0;
		}
		else if (energy >= 100)
		{
			// Every 100 energy adds one level and the remainder is dropped, so 250 adds 2. level
			// never passes 8.
			level += energy / 100;
			energy = 0;
			if (level > 8)
				level = 8;
		}
		if (m < 1)
			return;
		// The alert row is m + 18, so m 9 gives row 27. An active alert with the same or a higher
		// row blocks the new one unless forceShow is set. m up to 5 shows only when alertTimer is
		// at or below -3000.
		if (alertTimer > 0 && m + 19 - 1 <= alertRow && !forceShow)
			return;
		if (m <= 5 && alertTimer > -3000)
			return;
		alertRow = m + 19 - 1;
		alertTimer = 1000;
	}


	public static int[] SPEED_ORDER=new int[]{0, 2, 1, 3, 5, 4, 7, 6};
	public static Graphics graphics;
	public static long startTime, startTime2, frameTime;
	public static int speedLevel;
	public static int bankIndex;
	public static boolean running;
	public static boolean exitRequested;
	/**
	 * phase2 is the menu cursor that drawSelector, handleInput and the state stack all share.
	 */
	public static int frameCounter2, phase2;
	public static int level2, modeIndex;
	public static boolean slideOut;
	/**
	 * carFlags[0] is the selected car, [2] its type and [4..11] its part choices. carLanes and
	 * bonusTimes2 are indexed by modeIndex as a stack.
	 */
	public static int[] carFlags, carLanes, bonusTimes2;
	public static int[][][] carData;
	public static String[] labels;
	public static Image[] fontImages;
	public static int gameState;
	public static int[] achievementCounts;
	public static boolean metricUnits;
	public static int difficulty, bestScore, engineTier, gear;
	/**
	 * engineHeat keeps one part nibble mask per car. gearRatios and purchasedMask hold a bit per
	 * unlocked part.
	 */
	public static int[] engineCosts = {0, 0, 5000, 60000, 120000, 200000}, scoreThresholdsB = {0, 0, 50000, 100000, 150000, 225000}, handlingCosts = {0, 0, 20000, 90000}, gearRatios, purchasedMask, engineHeat;
	public static String[] gradeLabels = {"V", "I", "L"};
	public static int cameraX, energy, credit, boostLevel, cursorY, gaugeD, alertTimer, alertRow;
	public static byte[][] groupSpriteIds = {{38, 39, 40, 41}, {42, 43}, {44, 45, 46, 47}, {48, 49, 50}, {51, 52}, {53, 54}};
	public static int clearDisplay;
	public static int gaugeA;
	public static byte phase;
	public static int delay;
	public static boolean flashing;
	public static AnimationData[] sprites;
	public static Image[][] frameImages;
	public static int[][] heights;
	/**
	 * Sine values scaled so that 2048 stands for 1.0, filled by buildSineTable.
	 */
	public static short[] sinTable;
	public static AnimationPlayer font, auxPainter;
	public static boolean forceShow;
	public static short[][] fontMetrics;
	public static byte[][] labelData;
	public static int coins, distance, bankCount, level, boost;
	public static int keysHeld,keysPressed;
	public static int halfPeriod, quarterPeriod;
	public static Vehicle car2;
	public static int cycleCount;
}
