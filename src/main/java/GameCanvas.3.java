/*
 * Runs a game canvas as a self-rescheduling frame loop. run() asks for a repaint, queues itself
 * again through Display.callSerially, and sleeps to hold the frame rate except in a listed set of
 * states. paint() hands each frame to GameLoop.step() and then ages the per-key hold counters.
 * showNotify/hideNotify and pauseGame/resumeFromPause toggle the shared hidden flag, which stops
 * both painting and rescheduling, and they move states 44 and 45 to 46 while remembering
 * resumeState. initGame must run first, since it allocates the static arrays, Random and Animation
 * objects the other methods use, and persistGame saves and loads those statics as one 145-byte
 * record.
 */
import com.samsung.util.Vibration;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

// The game canvas: clipping and origin helpers, vibration, game setup and pause/resume,
// the record store save and load, and a few drawing and formatting helpers.
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	/**
	 * While positive, paint decrements this once per frame and starts music track 0 on the frame
	 * where it equals 1.
	 */
	private static int pendingRedraw = 0;

	static int alpha = 255;

	static Graphics graphics;

	static int frameCounter;
	static long startTime;
	static int subState;

	static boolean running;
	static boolean hudVisible;

	static int option;
	static int cursor;

	static int[] counters;
	static int[] rowValues;
	static int[] columnValues;
	static String[] infoLines;

	static boolean soundOn;
	static int[] cellValues;
	static boolean tutorialDone;
	static boolean hasTarget;
	static boolean useMetric;
	static boolean hintsOn;

	static int highScore;
	static int carCount2;
	static int powerTier;
	static int controlMode;
	static int[] primaryMasks;
	static int score;
	static int boostLevel;
	static int level;
	static int[] savedValues;
	private static int[] secondaryMasks;

	static int scrollX;
	static int scrollY;
	static int targetX;
	static int targetY;
	static int timer;
	static int carCount;

	static byte phase;
	static int stageIndex;

	private static String currentResource;

	static Segment[] segments;
	static Image[][] imageFrames;
	private static byte[][] imageData;
	private static int[] pixelBuffer;

	static int[][] layoutTable;
	static int[][][] frameTable;

	static Animation glyphCursor;
	static Animation enemySlot;
	private static Animation gearGauge;
	static Animation bonusSlot;
	static Animation carSlot;
	static Animation dialogBox;
	static Animation exitButton;

	static int totalDistance;
	static boolean stateFlag;
	static int phaseLimit;

	/**
	 * Current translation applied to graphics. It is kept as a byte, so only -128..127 survive;
	 * setOrigin(200, 0) stores -56.
	 */
	private static byte originX = 0;
	static byte originY = 0;

	/**
	 * Time of the last vibrate call that got past the one-second throttle.
	 */
	private static long lastVibration;

	/**
	 * True during initGame so paint skips frames while the arrays are still null.
	 */
	private static boolean loading;

	/**
	 * keyStates is the per-frame snapshot read by the game, and keyCounters is advanced by paint;
	 * both have 15 slots.
	 */
	static byte[] keyStates;
	private static byte[] keyCounters;

	static int state;
	static int resumeState;

	private static boolean hidden;

	private static Random random;
	private static int randomValue;

	static int pakOffset = 0;
	static boolean savedOption = false;

	private static long frameStart;

	static int cooldown;
	static boolean hasSave;

	/**
	 * Twelve (x, y) pairs filled by initParticles with x in 0..255 and y in 0..49.
	 */
	static int[][] particles = new int[12][2];

	private static int soundVolume;
	/**
	 * Target frames per second, always 1..24 after initGame. run sleeps toward 1000 / fpsLimit ms
	 * per frame.
	 */
	private static int fpsLimit;

	/**
	 * Undoes the previous translation before applying the new one, so origins replace each other
	 * instead of accumulating.
	 */
	static void setOrigin(final int x, final int y) {
		graphics.translate(-originX, -originY);
		originX = (byte) x;
		originY = (byte) y;
		graphics.translate(originX, originY);
	}

	static void resetClip() {
		setClipRect(0, 33, 128, 106);
	}

	static void setClipRect(final int x, final int y, final int width, final int height) {
		// setClip works in translated coordinates, so the origin is subtracted to keep these
		// coordinates absolute. With origin (10, 5), setClipRect(0, 33, ...) becomes setClip(-10,
		// 28, ...), which lands on absolute (0, 33).
		graphics.setClip(x - originX, y - originY, width, height);
	}

	static void intersectClip(final int x, final int y, final int width, final int height) {
		// Same origin correction as setClipRect, but the result is intersected with the current
		// clip instead of replacing it.
		graphics.clipRect(x - originX, y - originY, width, height);
	}

	/**
	 * A positive duration starts vibration at strength 3, and zero or less stops it. Calls within
	 * a second of the last accepted one are dropped, stop requests included.
	 */
	final static void vibrate(int duration) {
		// at most one vibration change per second
		if (System.currentTimeMillis() - lastVibration < 1000) {
			return;
		}

		try {
			// The time is recorded before the platform call, so a call that throws still blocks
			// further calls for a second.
			lastVibration = System.currentTimeMillis();
			if (duration > 0) {
				Vibration.start(duration, 3);
				return;
			}
			Vibration.stop();
		} catch (final Exception ex) {
		}
	}

	GameCanvas() {
	}

	public final void initGame() {
		// Set first so any paint arriving during setup returns at once.
		loading = true;

		Race.cars = null;

		keyStates = new byte[15];
		keyCounters = new byte[15];
		state = 0;
		hidden = false;
		random = null;
		randomValue = 0;
		startTime = System.currentTimeMillis();
		running = true;
		hudVisible = false;
		tutorialDone = false;
		totalDistance = 0;
		stateFlag = false;
		glyphCursor = new Animation();
		enemySlot = new Animation();
		gearGauge = new Animation();
		carSlot = new Animation();
		bonusSlot = new Animation();
		dialogBox = new Animation();
		exitButton = new Animation();

		soundOn = false;
		tutorialDone = false;
		counters = new int[12];
		rowValues = new int[8];
		columnValues = new int[8];
		infoLines = new String[4];
		hasTarget = true;
		useMetric = true;
		hintsOn = true;
		cellValues = new int[28];

		primaryMasks = new int[10];
		secondaryMasks = new int[10];
		savedValues = new int[10];
		highScore = 0;
		carCount2 = 3;
		powerTier = 2;
		controlMode = 2;
		score = 0;
		boostLevel = 0;
		level = 0;
		cooldown = 0;
		hasSave = false;
		// Each primaryMasks entry gets bits 0..3 plus every fourth bit from 4 to 28, giving
		// 0x1111111F. Each secondaryMasks entry gets bits 0, 4, ..., 28, giving 0x11111111.
		for (byte i = 0; i < 10; i++) {
			for (byte b = 0; b < 4; b++) {
				primaryMasks[i] |= 1 << b;
			}
			for (byte b = 4; b < 32; b += 4) {
				primaryMasks[i] |= 1 << b;
			}
			savedValues[i] = 0;
			for (byte b = 0; b < 32; b += 4) {
				secondaryMasks[i] |= 1 << b;
			}
		}

		// 114 image slots, each with room for 4 frames. imageData gets only the outer array here.
		imageFrames = new Image[114][];
		for (byte i = 0; i < 114; i++) {
			imageFrames[i] = new Image[4];
		}

		imageData = new byte[114][];
		segments = new Segment[42];

		buildSineTable();
		loadFont();

		loading = false;

		// randomInt dereferences random, which is null from the reset above until this line.
		random = new Random(System.currentTimeMillis());

		setFullScreenMode(true);

		try {
			// A non-negative property is reduced modulo 6, so 8 becomes 2. A missing or
			// non-numeric property falls back to 3.
			int soundVolume = Integer.parseInt(cMIDlet.instance.getAppProperty("SoundVolume"));
			soundVolume %= 6;
			GameCanvas.soundVolume = soundVolume;
		} catch (final Exception ex1) {
			GameCanvas.soundVolume = 3;
		}

		try {
			fpsLimit = Integer.parseInt(cMIDlet.instance.getAppProperty("FPS-Limit"));
			System.out.println("FPS:" + fpsLimit);
			// Values outside 1..24 fall back to 15, which also keeps the 1000 / fpsLimit in run
			// from dividing by zero.
			if (fpsLimit <= 0 || fpsLimit >= 25) {
				fpsLimit = 15;
			}
		} catch (final Exception ex) {
			fpsLimit = 15;
		}
	}

	/**
	 * Clears hidden and calls run directly, because run stops rescheduling itself while hidden is
	 * set.
	 */
	public final void showNotify() {
		if (hidden) {
			hidden = false;
			hudVisible = true;
		}
		playMusic(0, 1);
		run();
	}

	public final void hideNotify() {
		// States 44 and 45 are redirected to pause state 46, with the interrupted state kept in
		// resumeState; states 39 and 47 only get their cursor reset.
		if (state == 44 || state == 45) {
			resumeState = state;
			state = 46;
			cursor = 0;
		}
		if (state == 39 || state == 47) {
			cursor = 0;
		}
		hidden = true;
		clearKeys2();
		stopMusic();
	}

	/**
	 * Like showNotify but without restarting music; it also clears keys and re-enters full-screen
	 * mode before restarting the loop.
	 */
	public final void resumeFromPause() {
		if (hidden) {
			hidden = false;
			hudVisible = true;
			clearKeys2();
			setFullScreenMode(true);
		}
		run();
	}

	/**
	 * Static counterpart of hideNotify for in-game pausing; it does not reset the cursor for
	 * states 39 and 47.
	 */
	public static final void pauseGame() {
		if (state == 44 || state == 45) {
			resumeState = state;
			state = 46;
			cursor = 0;
		}
		hidden = true;
		clearKeys2();
		stopMusic();
	}

	public static final void initParticles() {
		for (int i = 0; i < 12; i++) {
			particles[i][0] = randomInt(0, 256);
			particles[i][1] = randomInt(0, 50);
		}
	}

	/**
	 * Each call queues itself again through callSerially, so the loop continues only while the
	 * MIDlet is active and the canvas is not hidden.
	 */
	public final void run() {
		if (cMIDlet.active) {
			setFullScreenMode(true);
			setCommandListener(null);
			frameStart = System.currentTimeMillis();
			if (!hidden) {
				repaint();
				Display.getDisplay(cMIDlet.instance).callSerially(this);
				// these states run without the frame rate limit
				if (state != 41 && state != 42 && state != 43 && state != 48 && state != 4 && state != 8 && state != 10
						&& state != 12 && state != 14 && state != 16 && state != 18 && state != 22 && state != 20
						&& state != 46 && state != 47 && state != 39) {
					try {
						long sleep;
						// With fpsLimit 15 the frame budget is 66 ms. If 20 ms have passed since
						// frameStart, the thread sleeps 46 ms; if the frame already overran, it
						// does not sleep.
						if ((sleep = 1000 / fpsLimit - (System.currentTimeMillis() - frameStart)) > 0L) {
							Thread.sleep(sleep);
						}
					} catch (final Exception ex) {
					}
				}
				// State -1 ends the application after the frame has been queued.
				if (state == -1) {
					cMIDlet.instance.destroyApp(true);
				}
			}
		}
	}

	public final void paint(final Graphics g) {
		if (loading) {
			return;
		}
		if (hidden) {
			return;
		}
		graphics = g;
		if (pendingRedraw > 0) {
			if (pendingRedraw == 1) {
				playMusic(0, 1);
			}
			pendingRedraw--;
		}

		// GameLoop.step runs before the snapshot below, so it reads the key states taken at the
		// end of the previous frame.
		GameLoop.step();

		// snapshot the key hold counters for this frame and advance them
		for (byte b = 0; b < 15; b++) {
			keyStates[b] = keyCounters[b];
			if (keyCounters[b] != 0) {
				// A negative counter is visible in one snapshot and then cleared. A positive
				// counter counts frames held up to a cap of 126, staying within byte range: 1, 2,
				// 3 and so on.
				if (keyCounters[b] < 0) {
					keyCounters[b] = 0;
				} else if (keyCounters[b] < 126) {
					keyCounters[b]++;
				}
			}
		}

		keyReleased(-6);
		keyReleased(-7);
	}

	/**
	 * Returns a value in min..max-1 when max is greater than min, and max when the two are equal.
	 * For randomInt(0, 50), a draw of -123 becomes 123 and yields 23.
	 */
	public static final int randomInt(final int min, final int max) {
		if (max != min) {
			if ((randomValue = random.nextInt()) < 0) {
				randomValue = -randomValue;
			}
			final int result = min + randomValue % (max - min);
			return result;
		}
		return max;
	}

	/**
	 * With save true, writes the fields into record 1; with save false, reads them back. The
	 * layout is bytes 0..7 single-byte fields, 8..47 primaryMasks, 48..59 level/score/boostLevel,
	 * 60..99 savedValues, 100..139 secondaryMasks, 140..143 highScore and 144 tutorialDone. Any
	 * exception returns false.
	 */
	final static boolean persistGame(final boolean save) {
		if (!save) {
			try {
				RecordStore recordStore = null;
				// Opening with create set to true means the first load creates an empty store and
				// reports false.
				if ((recordStore = RecordStore.openRecordStore("Asphalt2Demo", true)).getNumRecords() == 0) {
					return false;
				}
				final byte[] record = recordStore.getRecord(1);
				recordStore.closeRecordStore();
				pakOffset = record[0];
				savedOption = (record[1] != 0);
				useMetric = (record[2] != 0);
				hintsOn = (record[3] != 0);
				hasTarget = (record[4] != 0);
				controlMode = record[5];
				carCount2 = record[6];
				powerTier = record[7];
				// ints are stored big-endian
				for (int i = 0; i < 10; ++i) {
					// Big-endian: bytes 0x11 0x11 0x11 0x1F at offsets 8..11 rebuild 0x1111111F.
					primaryMasks[i] = ((record[8 + (i << 2) + 3] & 0xFF) | (record[8 + (i << 2) + 2] & 0xFF) << 8
							| (record[8 + (i << 2) + 1] & 0xFF) << 16 | (record[8 + (i << 2)] & 0xFF) << 24);
				}
				level = ((record[51] & 0xFF) | (record[50] & 0xFF) << 8
						| (record[49] & 0xFF) << 16 | (record[48] & 0xFF) << 24);
				score = ((record[55] & 0xFF) | (record[54] & 0xFF) << 8
						| (record[53] & 0xFF) << 16 | (record[52] & 0xFF) << 24);
				boostLevel = ((record[59] & 0xFF) | (record[58] & 0xFF) << 8
						| (record[57] & 0xFF) << 16 | (record[56] & 0xFF) << 24);
				for (int j = 0; j < 10; ++j) {
					savedValues[j] = ((record[60 + (j << 2) + 3] & 0xFF)
							| (record[60 + (j << 2) + 2] & 0xFF) << 8
							| (record[60 + (j << 2) + 1] & 0xFF) << 16
							| (record[60 + (j << 2)] & 0xFF) << 24);
				}
				for (int k = 0; k < 10; ++k) {
					secondaryMasks[k] = ((record[100 + (k << 2) + 3] & 0xFF) | (record[100 + (k << 2) + 2] & 0xFF) << 8
							| (record[100 + (k << 2) + 1] & 0xFF) << 16 | (record[100 + (k << 2)] & 0xFF) << 24);
				}
				highScore = ((record[143] & 0xFF) | (record[142] & 0xFF) << 8 | (record[141] & 0xFF) << 16
						| (record[140] & 0xFF) << 24);
				tutorialDone = (record[144] != 0);
			} catch (final Exception ex) {
				return false;
			}
		} else {
			try {
				final byte[] array = new byte[145];
				final RecordStore open = RecordStore.openRecordStore("Asphalt2Demo", true);
				array[0] = (byte) pakOffset;
				array[1] = (byte) (savedOption ? 1 : 0);
				array[2] = (byte) (useMetric ? 1 : 0);
				array[3] = (byte) (hintsOn ? 1 : 0);
				array[4] = (byte) (hasTarget ? 1 : 0);
				array[5] = (byte) controlMode;
				array[6] = (byte) carCount2;
				array[7] = (byte) powerTier;
				for (byte b = 0; b < 10; b++) {
					array[8 + (b << 2)] = (byte) (primaryMasks[b] >> 24);
					array[8 + (b << 2) + 1] = (byte) (primaryMasks[b] >>> 16);
					array[8 + (b << 2) + 2] = (byte) (primaryMasks[b] >>> 8);
					array[8 + (b << 2) + 3] = (byte) primaryMasks[b];
				}
				array[48] = (byte) (level >> 24);
				array[49] = (byte) (level >>> 16);
				array[50] = (byte) (level >>> 8);
				array[51] = (byte) level;
				array[52] = (byte) (score >> 24);
				array[53] = (byte) (score >>> 16);
				array[54] = (byte) (score >>> 8);
				array[55] = (byte) score;
				array[56] = (byte) (boostLevel >> 24);
				array[57] = (byte) (boostLevel >>> 16);
				array[58] = (byte) (boostLevel >>> 8);
				array[59] = (byte) boostLevel;
				for (byte b2 = 0; b2 < 10; b2++) {
					array[60 + (b2 << 2)] = (byte) (savedValues[b2] >> 24);
					array[60 + (b2 << 2) + 1] = (byte) (savedValues[b2] >>> 16);
					array[60 + (b2 << 2) + 2] = (byte) (savedValues[b2] >>> 8);
					array[60 + (b2 << 2) + 3] = (byte) savedValues[b2];
				}
				for (byte b3 = 0; b3 < 10; b3++) {
					array[100 + (b3 << 2)] = (byte) (secondaryMasks[b3] >> 24);
					array[100 + (b3 << 2) + 1] = (byte) (secondaryMasks[b3] >>> 16);
					array[100 + (b3 << 2) + 2] = (byte) (secondaryMasks[b3] >>> 8);
					array[100 + (b3 << 2) + 3] = (byte) secondaryMasks[b3];
				}
				array[140] = (byte) (highScore >> 24);
				array[141] = (byte) (highScore >>> 16);
				array[142] = (byte) (highScore >>> 8);
				array[143] = (byte) highScore;
				array[144] = (byte) (tutorialDone ? 1 : 0);
				// The first save adds the only record, and later saves overwrite record 1 in
				// place.
				if (open.getNumRecords() == 0) {
					open.addRecord(array, 0, array.length);
				} else {
					open.setRecord(1, array, 0, array.length);
				}
				open.closeRecordStore();
			} catch (final Exception ex2) {
				return false;
			}
		}
		System.gc();
		return true;
	}

	/**
	 * The bar is always drawn at x 38, and the fill width value * 100 / max / 2 spans at most 50
	 * px. For example, value 30 and max 60 fill 25 px.
	 */
	static final void drawProgressBar(final int x, final int y, final int value, final int max) {
		final int barY = y - 1;
		graphics.setColor(0);
		graphics.drawRect(38, barY - 1, 51, 3);
		graphics.setColor(4737096);
		fillClippedRect(39, barY, 50, 2);
		if (value > 0) {
			graphics.setColor(16711680);
			fillClippedRect(39, barY, value * 100 / max / 2, 2);
		}
	}

	// Draws a horizontally wrapping strip of the image, scrolled by the destination x.
	static final void drawTiledImage(final Image image, int srcX, final int srcY, final int x, final int y,
			int width3, final int height3) {
		// Example: an image 100 px wide with srcX 0, x 90 and width3 20 gives srcX 90. That
		// overruns the image by 10, so two 10 px pieces are drawn, the second starting at source
		// column 0 and placed at x + 10.
		final int height = image.getHeight();
		final int width = image.getWidth();
		while (width3 < 0) {
			width3 += width;
		}
		int firstWidth = width3;
		int secondWidth = width3;
		int drawHeight = height3;
		srcX += x;
		while (srcX >= width) {
			srcX -= width;
		}
		if (width < srcX + width3) {
			firstWidth = width - srcX;
			secondWidth = width3 - firstWidth;
		}
		// The height is clamped to the image bottom, with no vertical wrap.
		if (height < srcY + height3) {
			drawHeight = height - srcY;
		}
		// Anchor 20 is TOP | LEFT.
		drawClippedRegion(image, srcX, srcY, firstWidth, drawHeight, 0, x, y, 20);
		if (firstWidth != width3) {
			drawClippedRegion(image, 0, srcY, secondWidth, drawHeight, 0, x + firstWidth, y, 20);
		}
	}

	/**
	 * Works in horizontal bands of as many rows as fit in pixelBuffer, so the image must be
	 * mutable and pixelBuffer must hold at least one row.
	 */
	static final void toGrayscale(final Image image) {
		final Graphics graphics = image.getGraphics();
		final int rowsPerPass = pixelBuffer.length / image.getWidth();
		final int width = image.getWidth();
		final int height = image.getHeight();
		int height2 = 0;
		for (int i = 0; i < height; i = height2) {
			if ((height2 += rowsPerPass) > height) {
				height2 = height;
			}
			image.getRGB(pixelBuffer, 0, width, 0, i, width, height2 - i);
			for (int j = 0; j < (height2 - i) * width; ++j) {
				// Plain average of the blue, green and red channels with alpha dropped. For
				// example, 0xFF3060 gives (96 + 48 + 255) / 3 = 133, which is written back as
				// 0x858585.
				final int gray = ((pixelBuffer[j] & 0xFF) + (pixelBuffer[j] >> 8 & 0xFF) + (pixelBuffer[j] >> 16 & 0xFF)) / 3;
				pixelBuffer[j] = gray + (gray << 8) + (gray << 16);
			}
			graphics.drawRGB(pixelBuffer, 0, width, 0, i, width, height2 - i, false);
		}
	}

	/**
	 * Scales by 36/2560 when useMetric is set and by 22/2560 otherwise. An input of 2560 gives 36
	 * or 22.
	 */
	static final int scaleToScreen(final int value) {
		if (value == 0) {
			return 0;
		}
		if (useMetric) {
			return (value * 36 + 18) / 2560;
		}
		return (value * 22 + 11) / 2560;
	}

	/**
	 * Inserts only one space, before the last three digits: 1234567 becomes "1234 567".
	 */
	static String formatScore(final int value) {
		String s = new StringBuffer().append("").append(value).toString();
		if (s.length() > 3) {
			s = new StringBuffer().append(s.substring(0, s.length() - 3)).append(" ")
					.append(s.substring(s.length() - 3, s.length())).toString();
		}
		return s;
	}

	/**
	 * Returns false while phase is at or below phaseLimit and either Race.cars[0][4] is positive
	 * or carCount is not 18. Race.cars must already be set, since initGame nulls it.
	 */
	static boolean canProceed() {
		if (phase <= phaseLimit && (Race.cars[0][4] > 0 || carCount != 18)) {
			return false;
		}
		return true;
	}
}
