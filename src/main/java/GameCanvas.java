/*
 * Runs the game loop on its own thread and keeps most game data in static fields shared by every
 * method, so each frame reads and writes the same globals. run measures the frame time, refreshes
 * the soft-key commands and catches long pauses, then calls repaint and serviceRepaints so that
 * paint, and through it updateFrame, runs once per pass. Around that loop sit helpers for
 * activating track obstacles, screen shake with vibration, paging help text, saving and loading
 * settings in an 83-byte record, drawing bars and the wrapped landscape, and unit and number
 * formatting. The constructor must finish before paint does any work and before randomRange is
 * called.
 */
import com.samsung.util.Vibration;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Main game canvas: obstacle spawning, screen shake, settings persistence,
// drawing helpers and soft-key command handling.
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
	public static Graphics			graphics;
	public static int				tempValue;
	public static int				tempCount;
	public static long				totalTime;
	public static long				currentTime;
	public static long				previousTime;
	/**
	 * Time of the last forced soft-key refresh; run re-adds both commands once more than 3000 ms
	 * have passed since this time.
	 */
	public static long				lastCommandRefresh;
	public static int				frameDelta;
	public static boolean			running;
	public static boolean			interrupted;
	public static boolean			storageDisabled;
	public static int				menuIndex;
	public static int				stateTimer;
	public static int				lineIndex;
	public static int[]				raceState;
	public static int[]				carStats;
	public static int[]				carUpgrades;
	public static byte[][]			byteTables;
	public static byte[][]			textLines;
	public static boolean			optionFlag;
	public static int[]				counters;
	public static boolean			bonusUnlocked;
	public static boolean			vibrationOn;
	public static boolean			useMetric;
	public static int				difficulty;
	public static int				totalScore;
	public static int				detailLevel;
	public static int				soundVolume;
	public static int				keyConfig;
	public static int[]				unlockMasks;
	public static int				raceCount;
	public static int				winCount;
	public static int				cash;
	public static int[]				bestTimes;
	public static int[]				rankMasks;
	public static int				viewX;
	public static int				viewY;
	public static int				viewZ;
	public static int				viewWidth;
	public static int				viewHeight;
	public static int				viewOffsetX;
	public static int				viewOffsetY;
	public static int				raceType;
	public static byte				lap;
	public static int				lapMessageTimer;
	public static String			statusText;
	public static short[]			sineTable;
	public static Sprite			carSprite;
	public static Sprite			roadSprite;
	public static Sprite			hudSprite;
	public static Sprite			fontSprite;
	public static Sprite			menuSprite;
	public static Sprite			effectSprite;
	public static int				loadingStep;
	public static boolean			paused;
	public static byte[][]			strings;
	public static Image				landscapeImage;
	public static byte[]			byteBuffer;
	public static int				trackLength;
	public static byte[][]			objectTypes;
	public static byte[]			objectTypeIndex;
	public static short[]			objectPositions;
	public static short[]			trackSegments;
	/**
	 * Index 0 is the player's track segment and index 6 is the segment checked for a code 0x7000
	 * marker after spawning.
	 */
	public static int[]				playerPosition;
	public static Vehicle[]			obstacles;
	/**
	 * Next track segment to scan for obstacle markers; it only moves forward and wraps to 0 at
	 * trackLength.
	 */
	public static int				spawnSegment;
	public static boolean			suspended;
	public static int				lapCount;
	/**
	 * commandAction sets bit 0x400000 here for the right soft key and bit 0x200000 for the left
	 * one.
	 */
	public static int				keysHeld;
	public static int				keysPressed;
	public static byte[]			scratchBuffer;
	/**
	 * Start line of each page, read back with & 0xff so values up to 255 are usable; it aliases
	 * scratchBuffer once buildTextPages has run.
	 */
	public static byte[]			pageBreaks;
	public static int				pageCount;
	public static byte[]			vibrationParams;
	public static byte				shakeX;
	public static byte				shakeY;
	/**
	 * Packs the X shake mode in bits 0-2 and the Y mode in bits 3-5; zero means no shake is
	 * running.
	 */
	public static byte				shakeMode;
	public static short				shakeDuration;
	public static short				shakeElapsed;
	public static short				shakePhaseX;
	public static short				shakePhaseY;
	/**
	 * Set true for the length of the constructor so paint skips updateFrame while the globals are
	 * still being built.
	 */
	private static boolean			initializing;
	public static int				gameState;
	public static int				lastGameState;
	public static Random			random;
	public static int				lastRandom;
	public static int				bonusCounter;
	public static boolean			bonusFlag;
	public static int[][]			particles;
	/**
	 * Text ids that getCommand maps to commands; updateCommands compares the results with the
	 * installed commands.
	 */
	public static int				rightCommandId;
	public static int				leftCommandId;
	public static boolean			commandsChanged;
	public static Command			leftCommand;
	public static Command			rightCommand;
	public static Command			emptyLeftCommand;
	public static Command			emptyRightCommand;
	public static Command			optionCommand;
	public static Command			backCommand;
	public static Command			continueCommand;
	public static Command			pauseCommand;
	public static Command			quitCommand;

	// Activates obstacles for track segments coming into range ahead of the player.
	public static final void spawnObstacles()
	{
		// Scans while the player is at or past spawnSegment within half a track, or while
		// spawnSegment is more than half a track ahead, which happens after the player wraps past
		// segment 0 and spawnSegment has not yet wrapped.
		while (playerPosition[0] >= spawnSegment && playerPosition[0] - spawnSegment < trackLength >> 1 || spawnSegment - playerPosition[0] > trackLength >> 1)
		{
			// Reaching segment 0 begins a new lap; the lap counter stops one past lapCount, and
			// the lap message is shown for 3000 ms.
			if (spawnSegment == 0 && lap <= lapCount)
			{
				lap++;
				lapMessageTimer = 3000;
			}
			short segment;
			// Segment code 0x6000 carries an object index in its low bits
			if (((segment = trackSegments[spawnSegment]) & 0xf000) == 24576 && (lap != lapCount || spawnSegment + 50 < trackLength))
			{
				int startSegment = spawnSegment;
				int objectIndex = segment & 0x7ff;
				short position = objectPositions[objectIndex];
				int type = objectTypeIndex[objectIndex] & 0xff;
				// randomRange(0, 5) gives 0..4, so type 1 and 4 objects are dropped on lap 1 when
				// the roll is 1..4 (four in five) and on lap 2 when it is 2..4 (three in five); on
				// the last lap they are always kept.
				if ((objectTypes[type][2] == 4 || objectTypes[type][2] == 1) && lap != lapCount && randomRange(0, 5) >= lap)
				{
					spawnSegment++;
					if (spawnSegment == trackLength)
					{
						spawnSegment = 0;
					}
					continue;
				}
				// Takes the first inactive slot; when every slot is busy the object is not spawned
				// and the scan still moves on.
				for (int slot = 0; slot < obstacles.length; slot++)
				{
					if (!obstacles[slot].active)
					{
						obstacles[slot].active = true;
						obstacles[slot].state = 0;
						obstacles[slot].offset = 0;
						// The obstacle starts 20 segments past its marker, wrapped: with
						// trackLength 400 a marker at 390 gives segment 410 - 400 = 10.
						obstacles[slot].segment = startSegment + 20;
						if (obstacles[slot].segment >= trackLength)
						{
							obstacles[slot].segment -= trackLength;
						}
						obstacles[slot].distance = 0;
						obstacles[slot].lane = position;
						obstacles[slot].speed = 50;
						obstacles[slot].type = objectTypes[type][2];
						obstacles[slot].spawnSegment = startSegment;
						break;
					}
				}
			}
			else if ((segment & 0xf000) == 28672 && lap == 2 && raceState[2] != 3 && raceState[2] != 1)
			{
				onEvent(5);
			}
			spawnSegment++;
			if (spawnSegment == trackLength)
			{
				spawnSegment = 0;
			}
		}
		// Checked on every call, not just when a new segment is scanned, so event 4 keeps firing
		// while the segment at playerPosition[6] holds the marker.
		int aheadSegment = playerPosition[6];
		if ((trackSegments[aheadSegment] & 0xf000) == 28672 && lap == 2 && raceState[2] != 3 && raceState[2] != 1)
		{
			onEvent(4);
		}
	}

	public static final void drawLetterboxed(int x, int y)
	{
		// Draws sprite frame 3 six pixels lower, then covers the top six and bottom six rows (0-5
		// and 134-139) of the 128-pixel-wide area in black.
		drawSprite((short) 3, graphics, 0, x, y + 6, 0, 0);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 6);
		graphics.fillRect(0, 134, 128, 6);
	}

	// Builds the text lines and splits them into pages
	public static final void buildTextPages()
	{
		textLines = new byte[300][];
		int lineCount = 0;
		// Reads 110 strings starting at index 212; a string whose first byte is 10 becomes a null
		// entry that marks a gap between blocks.
		for (int textIndex = 0; textIndex < 110; textIndex++)
		{
			if (textIndex == 3)
			{
				// Entry 3 gets a space and the MIDlet-Version application property appended.
				byte[] bytes = new StringBuffer().append(new String(strings[212 + textIndex])).append(" ")
						.append(cMIDlet.instance.getAppProperty("MIDlet-Version")).toString().getBytes();
				textLines[lineCount] = new byte[bytes.length];
				System.arraycopy(bytes, 0, textLines[lineCount++], 0, bytes.length);
			}
			else if (strings[212 + textIndex][0] != 10)
			{
				if (10 <= textIndex && textIndex <= 30)
				{
					// Only entries 10 to 30 are word-wrapped; each resulting line keeps its
					// trailing byte 10, and the final piece is closed at the last byte even
					// without one.
					byte[] wrapped = wrapText(strings[212 + textIndex], 0, 108, 126);
					int length = 0;
					for (int k = 0; k < wrapped.length; k++)
					{
						scratchBuffer[length++] = wrapped[k];
						if (wrapped[k] == 10 || k == wrapped.length - 1)
						{
							textLines[lineCount] = new byte[length];
							System.arraycopy(scratchBuffer, 0, textLines[lineCount++], 0, length);
							length = 0;
						}
					}
				}
				else
				{
					// Other entries are stored by reference, not copied.
					textLines[lineCount++] = strings[212 + textIndex];
				}
			}
			else
			{
				textLines[lineCount++] = null;
			}
		}
		System.gc();
		int line = 0;
		pageCount = 0;
		// From here scratchBuffer holds the page starts, so anything that later writes to
		// scratchBuffer also changes pageBreaks.
		pageBreaks = scratchBuffer;
		pageBreaks[0] = 0;
		pageCount++;
		while (line < lineCount)
		{
			if (textLines[line] != null)
			{
				line++;
				// A page is closed once it holds more than 9 lines since its start, and the null
				// gaps that follow are skipped so no page begins with one.
				if (line - (pageBreaks[pageCount - 1] & 0xff) > 9)
				{
					pageBreaks[pageCount++] = (byte) line;
					for (; line < lineCount && textLines[line] == null; line++) {}
				}
				continue;
			}
			int blockLength = 0;
			for (int k = line + 1; k < lineCount && textLines[k] != null; k++)
			{
				blockLength++;
			}
			line++;
			if (line - (pageBreaks[pageCount - 1] & 0xff) + blockLength > 9)
			{
				pageBreaks[pageCount++] = (byte) line;
				for (; line < lineCount && textLines[line] == null; line++) {}
			}
		}
		// Closes the list with the last line index, so page p covers pageBreaks[p] up to
		// pageBreaks[p + 1].
		pageBreaks[pageCount] = (byte) (lineCount - 1);
	}

	public static final void startShake(int duration, int modeX, int modeY)
	{
		shakeDuration = (short) duration;
		// modeX and modeY must be 0..7 to fit in their three bits; a mode of 0 on both axes leaves
		// shakeMode at 0, so updateShake does nothing.
		shakeMode = (byte) (modeX << 0 | modeY << 3);
		shakeElapsed = 0;
		shakeX = 0;
		shakeY = 0;
		// Random starting phases of 0..126 keep repeated shakes from looking the same.
		shakePhaseX = (short) randomRange(0, 127);
		shakePhaseY = (short) randomRange(0, 127);
		if (vibrationOn)
		{
			Vibration.start(1, 3);
		}
	}

	public static final void stopShake()
	{
		// Unlike the timed end in updateShake, this also stops the device vibration.
		shakeMode = 0;
		shakeElapsed = 0;
		shakeX = 0;
		shakeY = 0;
		Vibration.stop();
	}

	public static final void updateShake(int elapsed)
	{
		// Nothing advances while paused or suspended, so the shake resumes where it stopped.
		if (!paused && !suspended && shakeMode != 0)
		{
			if (shakeElapsed > shakeDuration)
			{
				shakeMode = 0;
				return;
			}
			// Turns elapsed milliseconds into angle steps at 256 per second, then
			// vibrationParams[2 * mode + 1] scales the speed; the & 0xff mask wraps the angle over
			// 256 table steps.
			int progress = (shakeElapsed << 8) / 1000;
			int modeX = (shakeMode & 7) >> 0;
			int modeY = (shakeMode & 0x38) >> 3;
			int angleX = progress * vibrationParams[modeX + modeX + 1] + shakePhaseX;
			int angleY = progress * vibrationParams[modeY + modeY + 1] + shakePhaseY;
			int indexX = angleX & 0xff;
			int indexY = angleY & 0xff;
			// Amplitude fades linearly over the shake duration
			int fade = (shakeDuration - 1 - shakeElapsed << 10) / shakeDuration;
			int amplitudeX = vibrationParams[modeX + modeX + 0] * fade >> 10;
			// vibrationParams[2 * mode] is the peak offset; the >> 15 treats sine entries as
			// fractions of 32768.
			shakeX = (byte) (sineTable[indexX & 0x7ff] * amplitudeX >> 15);
			int amplitudeY = vibrationParams[modeY + modeY + 0] * fade >> 10;
			shakeY = (byte) (sineTable[indexY & 0x7ff] * amplitudeY >> 15);
			shakeElapsed += (short) elapsed;
		}
	}

	public GameCanvas()
	{
		// Blank commands fill both soft keys at once so that later swaps in updateCommands always
		// have something to remove.
		emptyLeftCommand = new Command(new String(" "), 1, 1);
		leftCommand = emptyLeftCommand;
		addCommand(leftCommand);
		emptyRightCommand = new Command(new String(" "), 1, 1);
		rightCommand = emptyRightCommand;
		addCommand(rightCommand);
		resetBuffer(4096, false);
		initCrcTable();
		initializing = true;
		Vehicle.stats = null;
		gameState = 0;
		random = null;
		lastRandom = 0;
		currentTime = System.currentTimeMillis();
		lastCommandRefresh = currentTime;
		running = true;
		interrupted = false;
		bonusUnlocked = false;
		loadingStep = 0;
		paused = false;
		carSprite = new Sprite();
		roadSprite = new Sprite();
		fontSprite = new Sprite();
		hudSprite = new Sprite();
		menuSprite = new Sprite();
		effectSprite = new Sprite();
		optionFlag = false;
		bonusUnlocked = false;
		raceState = new int[12];
		carStats = new int[8];
		carUpgrades = new int[8];
		vibrationOn = true;
		useMetric = true;
		difficulty = 1;
		counters = new int[28];
		unlockMasks = new int[5];
		rankMasks = new int[5];
		bestTimes = new int[5];
		totalScore = 0;
		detailLevel = 2;
		soundVolume = 2;
		keyConfig = 2;
		raceCount = 0;
		winCount = 0;
		cash = 0;
		bonusCounter = 0;
		bonusFlag = false;
		// Fresh arrays start at zero, so these ORs give each unlock mask bits 0-3 plus every
		// fourth bit up to 28 (0x1111111F), and each rank mask every fourth bit from 0
		// (0x11111111).
		for (int i = 0; i < 5; i++)
		{
			for (int bit = 0; bit < 4; bit++)
			{
				unlockMasks[i] |= 1 << bit;
			}
			for (int bit = 4; bit < 32; bit += 4)
			{
				unlockMasks[i] |= 1 << bit;
			}
			bestTimes[i] = 0;
			for (int bit = 0; bit < 32; bit += 4)
			{
				rankMasks[i] |= 1 << bit;
			}
		}
		initializing = false;
		// random is created last, so randomRange cannot be called until the constructor has
		// finished.
		random = new Random(System.currentTimeMillis());
	}

	public static final void saveSettings()
	{
		saveOrLoadSettings(true);
	}

	public static final void initParticles()
	{
		for (int i = 0; i < 12; i++)
		{
			particles[i][0] = randomRange(0, 256);
			particles[i][1] = randomRange(0, 50);
		}
	}

	public final void run()
	{
		// Clearing first makes sure the listener is registered again from the game thread.
		setCommandListener(null);
		setCommandListener(this);
		while (gameState != -1)
		{
			Thread.yield();
			previousTime = currentTime;
			currentTime = System.currentTimeMillis();
			frameDelta = (int) (currentTime - previousTime);
			// Negative gaps or gaps over 12 hours (43,200,000 ms) are treated as a 100 ms frame.
			if (frameDelta < 0 || frameDelta > 43200000)
			{
				frameDelta = 100;
			}
			totalTime += (long) frameDelta;
			if ((int) (currentTime - lastCommandRefresh) > 3000)
			{
				updateCommands(true);
				lastCommandRefresh = currentTime;
			}
			else if (commandsChanged)
			{
				updateCommands(false);
			}
			commandsChanged = false;
			// A long gap between frames means the application was interrupted
			if (frameDelta > 2000 && ((gameState == 40 || gameState == 41) && lastGameState == gameState || gameState == 43 || gameState == 35))
			{
				interrupted = true;
				stopCurrentSound();
				clearKeyState();
				if (gameState == 40 || gameState == 41)
				{
					gameState = 42;
					stateTimer = 0;
				}
			}
			repaint();
			// Recorded before serviceRepaints, so a state changed during this frame's paint will
			// differ from lastGameState on the next pass.
			lastGameState = gameState;
			// Blocks until paint has run, so the loop runs updateFrame exactly once per pass.
			serviceRepaints();
		}
		// Settings are saved only when the loop ends because gameState became -1.
		saveSettings();
		cMIDlet.instance.destroyApp(true);
	}

	public final void paint(Graphics g)
	{
		if (!initializing)
		{
			graphics = g;
			updateFrame();
		}
	}

	public static final int randomRange(int min, int max)
	{
		// Returns min..max-1; with max 5 and min 0 the result is 0..4, and equal bounds return max
		// without using random.
		if (max != min)
		{
			lastRandom = random.nextInt();
			if (lastRandom < 0)
			{
				lastRandom *= -1;
			}
			return min + lastRandom % (max - min);
		}
		return max;
	}

	public static final boolean saveOrLoadSettings(boolean save)
	{
		if (storageDisabled)
		{
			// With storage disabled both save and load return false and change nothing.
			return false;
		}
		if (!save)
		{
			RecordStore store = null;
			try
			{
				// Opening with create set makes an empty store on first run, and that case returns
				// false so the constructor defaults stay in place.
				if ((store = RecordStore.openRecordStore("Asphalt2", true)).getNumRecords() != 0)
				{
					byte[] record = store.getRecord(1);
					// The store is closed before parsing; the record is read as a local array.
					store.closeRecordStore();
					store = null;
					useMetric = record[0] != 0;
					difficulty = record[1];
					vibrationOn = record[2] != 0;
					keyConfig = record[3];
					detailLevel = record[4];
					soundVolume = record[5];
					for (int i = 0; i < 5; i++)
					{
						// Multi-byte values are big-endian, four bytes each: unlock masks 6-25,
						// cash 26-29, race count 30-33, win count 34-37, best times 38-57, rank
						// masks 58-77, total score 78-81, and the bonus flag at 82.
						unlockMasks[i] = record[6 + (i << 2) + 3] & 0xff | (record[6 + (i << 2) + 2] & 0xff) << 8
								| ((record[6 + (i << 2) + 1] & 0xff) << 16 | (record[6 + (i << 2)] & 0xff) << 24);
					}
					cash = record[29] & 0xff | (record[28] & 0xff) << 8
							| ((record[27] & 0xff) << 16 | (record[26] & 0xff) << 24);
					raceCount = record[33] & 0xff | (record[32] & 0xff) << 8
							| ((record[31] & 0xff) << 16 | (record[30] & 0xff) << 24);
					winCount = record[37] & 0xff | (record[36] & 0xff) << 8
							| ((record[35] & 0xff) << 16 | (record[34] & 0xff) << 24);
					for (int i = 0; i < 5; i++)
					{
						bestTimes[i] = record[38 + (i << 2) + 3] & 0xff | (record[38 + (i << 2) + 2] & 0xff) << 8
								| ((record[38 + (i << 2) + 1] & 0xff) << 16 | (record[38 + (i << 2)] & 0xff) << 24);
					}
					for (int i = 0; i < 5; i++)
					{
						rankMasks[i] = record[58 + (i << 2) + 3] & 0xff | (record[58 + (i << 2) + 2] & 0xff) << 8
								| ((record[58 + (i << 2) + 1] & 0xff) << 16 | (record[58 + (i << 2)] & 0xff) << 24);
					}
					totalScore = record[81] & 0xff | (record[80] & 0xff) << 8
							| ((record[79] & 0xff) << 16 | (record[78] & 0xff) << 24);
					bonusUnlocked = record[82] != 0;
					return true;
				}
				store.closeRecordStore();
				return false;
			}
			catch (Exception e)
			{
				// An exception partway through parsing returns false, and any fields already read
				// keep their new values.
				if (store != null)
				{
					try
					{
						store.closeRecordStore();
					}
					catch (Exception closeError)
					{
					}
				}
				return false;
			}
		}
		try
		{
			byte[] data = new byte[83];
			RecordStore store = RecordStore.openRecordStore("Asphalt2", true);
			data[0] = (byte) (useMetric ? 1 : 0);
			data[1] = (byte) difficulty;
			data[2] = (byte) (vibrationOn ? 1 : 0);
			data[3] = (byte) keyConfig;
			data[4] = (byte) detailLevel;
			data[5] = (byte) soundVolume;
			for (int i = 0; i < 5; i++)
			{
				data[6 + (i << 2)] = (byte) (unlockMasks[i] >>> 24);
				data[6 + (i << 2) + 1] = (byte) (unlockMasks[i] >>> 16 & 0xff);
				data[6 + (i << 2) + 2] = (byte) (unlockMasks[i] >>> 8 & 0xff);
				data[6 + (i << 2) + 3] = (byte) (unlockMasks[i] & 0xff);
			}
			data[26] = (byte) (cash >>> 24);
			data[27] = (byte) (cash >>> 16 & 0xff);
			data[28] = (byte) (cash >>> 8 & 0xff);
			data[29] = (byte) (cash & 0xff);
			data[30] = (byte) (raceCount >>> 24);
			data[31] = (byte) (raceCount >>> 16 & 0xff);
			data[32] = (byte) (raceCount >>> 8 & 0xff);
			data[33] = (byte) (raceCount & 0xff);
			data[34] = (byte) (winCount >>> 24);
			data[35] = (byte) (winCount >>> 16 & 0xff);
			data[36] = (byte) (winCount >>> 8 & 0xff);
			data[37] = (byte) (winCount & 0xff);
			for (int i = 0; i < 5; i++)
			{
				data[38 + (i << 2)] = (byte) (bestTimes[i] >>> 24);
				data[38 + (i << 2) + 1] = (byte) (bestTimes[i] >>> 16 & 0xff);
				data[38 + (i << 2) + 2] = (byte) (bestTimes[i] >>> 8 & 0xff);
				data[38 + (i << 2) + 3] = (byte) (bestTimes[i] & 0xff);
			}
			for (int i = 0; i < 5; i++)
			{
				data[58 + (i << 2)] = (byte) (rankMasks[i] >>> 24);
				data[58 + (i << 2) + 1] = (byte) (rankMasks[i] >>> 16 & 0xff);
				data[58 + (i << 2) + 2] = (byte) (rankMasks[i] >>> 8 & 0xff);
				data[58 + (i << 2) + 3] = (byte) (rankMasks[i] & 0xff);
			}
			data[78] = (byte) (totalScore >>> 24);
			data[79] = (byte) (totalScore >>> 16 & 0xff);
			data[80] = (byte) (totalScore >>> 8 & 0xff);
			data[81] = (byte) (totalScore & 0xff);
			data[82] = (byte) (bonusUnlocked ? 1 : 0);
			// The settings are always kept in record 1: added on first save, overwritten after
			// that.
			if (store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static final void drawBar(int x, int y, int value, int max)
	{
		setSelection(-1, -1);
		// The bar is centred on x: it spans x - 17 to x + 16, with a one-pixel black frame around
		// a 34-by-2 track.
		x -= 17;
		y--;
		graphics.setColor(0);
		graphics.drawRect(x - 1, y - 1, 35, 3);
		graphics.setColor(4737096);
		graphics.fillRect(x, y, 34, 2);
		if (value > 0)
		{
			graphics.setColor(16711680);
			// Scales value onto the 34 pixels: value 5 of max 10 fills 17.
			graphics.fillRect(x, y, value * 34 / max, 2);
		}
	}

	public static final void drawLandscapePiece(int srcX, int srcY, int width, int height, int destX, int destY)
	{
		// Draws the whole image shifted so that source point (srcX, srcY) lands at (destX, destY).
		graphics.drawImage(landscapeImage, destX - srcX, destY - srcY, 0);
	}

	// Draws the landscape, wrapping around its 128x48 source image
	public static final void drawLandscape(int scroll, int srcY, int destX, int destY, int width, int height)
	{
		int sourceY = srcY;
		int targetY = destY;
		int firstWidth = width;
		int secondWidth = width;
		int firstHeight = height;
		int secondHeight = height;
		int sourceX;
		// Subtracts 128 until the start column is below 128, so scroll + destX should not be
		// negative.
		for (sourceX = scroll + destX; sourceX >= 128; sourceX -= 128) {}
		if (128 < sourceX + width)
		{
			// A view that runs past the right edge is split; with scroll 100, destX 0 and width 50
			// the first piece is 28 wide and the remaining 22 are drawn from column 0 at destX +
			// 28.
			firstWidth = 128 - sourceX;
			secondWidth = width - firstWidth;
		}
		if (48 < sourceY + height)
		{
			firstHeight = 48 - sourceY;
			secondHeight = height - firstHeight;
		}
		drawLandscapePiece(sourceX, sourceY, firstWidth, firstHeight, destX, targetY);
		if (firstWidth != width)
		{
			drawLandscapePiece(0, sourceY, secondWidth, firstHeight, destX + firstWidth, targetY);
			if (firstHeight != height)
			{
				// When the view wraps on both axes a fourth piece comes from the image's top-left
				// corner.
				drawLandscapePiece(0, 0, secondWidth, secondHeight, destX + firstWidth, targetY + firstHeight);
			}
		}
		if (firstHeight != height)
		{
			drawLandscapePiece(sourceX, 0, firstWidth, secondHeight, destX, targetY + firstHeight);
		}
	}

	public static final int convertSpeed(int value)
	{
		if (useMetric)
		{
			// 3.6 and 2.237 are the m/s to km/h and mph ratios, applied to value / 256; the added
			// 18 and 1118 add half a unit of value first, so 2560 gives 36 km/h or 22 mph.
			return (value * 36 + 18) / 2560;
		}
		return (value * 2237 + 1118) / 256000;
	}

	// Inserts a space before the last three digits
	public static final String formatThousands(int value)
	{
		String digits;
		String result = digits = new StringBuffer().append("").append(value).toString();
		if (digits.length() > 3)
		{
			// Only one space is added: 1234567 becomes "1234 567".
			result = new StringBuffer().append(digits.substring(0, digits.length() - 3)).append(" ")
					.append(digits.substring(digits.length() - 3, digits.length())).toString();
		}
		return result;
	}

	public static final boolean isRaceOver()
	{
		// The race goes on while laps remain, except that with raceType 18 it also ends once
		// Vehicle.stats[0][4] reaches zero or less.
		if (lap <= lapCount && (Vehicle.stats[0][4] > 0 || raceType != 18))
		{
			return false;
		}
		return true;
	}

	public static final void createCommands()
	{
		// Needs strings to be loaded; the ids used here are the ones getCommand matches.
		optionCommand = new Command(new String(strings[84]), 1, 1);
		backCommand = new Command(new String(strings[88]), 1, 1);
		continueCommand = new Command(new String(strings[85]), 1, 1);
		pauseCommand = new Command(new String(strings[90]), 1, 1);
		quitCommand = new Command(new String(strings[9]), 1, 1);
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		// Commands are matched by identity against the installed ones, so a press is turned into
		// the soft-key bits that the key handling reads.
		if (command == rightCommand)
		{
			keysHeld |= 0x400000;
			keysPressed |= 0x400000;
			return;
		}
		if (command == leftCommand)
		{
			keysHeld |= 0x200000;
			keysPressed |= 0x200000;
		}
	}

	public final void updateCommands(boolean force)
	{
		if (leftCommand != null && rightCommand != null)
		{
			int leftChanged = 0;
			int rightChanged = 0;
			int readdLeft = 0;
			int readdRight = 0;
			Command newLeft = getCommand(leftCommandId, true);
			Command newRight;
			// force re-adds both commands even if they are unchanged; run uses it every 3000 ms.
			if ((newRight = getCommand(rightCommandId, false)) != rightCommand || force)
			{
				rightChanged = 1;
			}
			if (newLeft != leftCommand || force)
			{
				leftChanged = 1;
			}
			if (leftChanged != 0)
			{
				removeCommand(leftCommand);
				readdLeft = 1;
			}
			// The right command is re-added after the left one to keep their order
			if (leftChanged != 0 || rightChanged != 0)
			{
				removeCommand(rightCommand);
				readdRight = 1;
			}
			if (readdLeft != 0)
			{
				leftCommand = newLeft;
				addCommand(leftCommand);
			}
			if (readdRight != 0)
			{
				rightCommand = newRight;
				addCommand(rightCommand);
			}
			return;
		}
	}

	public final Command getCommand(int textId, boolean left)
	{
		switch (textId)
		{
			case 9:
				return quitCommand;
			case 84:
				return optionCommand;
			case 85:
				return continueCommand;
			case 88:
				return backCommand;
			case 90:
				return pauseCommand;
			default:
				// Unknown ids give the shared blank command for that side, so an id that stays
				// unknown never counts as a change in updateCommands.
				if (left)
				{
					return emptyLeftCommand;
				}
				return emptyRightCommand;
		}
	}
}
