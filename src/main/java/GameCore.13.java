/*
 * Runs a racing game's full-screen canvas: a thread in run() triggers a repaint about every 66 ms,
 * and paint() stores the frame's Graphics in static fields, calls update() and then ages the key
 * states. All game state lives in static fields, so helpers such as setViewOffset, setClipRect and
 * drawTiledImage work only on the Graphics captured by the latest paint. updateSpawns walks a
 * cursor along the track's point table and places Racer objects. updateShake offsets the view with
 * a decaying sine wave. saveOrLoadGame keeps progress in record 1 of the "Asphalt2" record store,
 * using a fixed 143-byte layout.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCore extends FullCanvas implements Runnable
{
	/**
	 * Replaced on every paint, so drawing helpers must not be called before the first paint
	 * reaches update().
	 */
	public static Graphics graphics;

	public static long startTime;
	public static long elapsedTime;
	// graphics
	public static boolean running;

	public static boolean needsRedraw;

	public static int counter;

	public static boolean bonusMode;

	public static int pendingTicks;

	public static int cameraX;

	public static int[] playerState;

	public static int[] opponentSetup;

	public static int[] bestTimes;

	public static int[][][] carData;

	public static String[] carInfoText;

	public static int cameraX2;

	public static boolean bonusAwarded;

	public static int[] counters;

	public static boolean bonusReached;

	public static boolean dialogPending;

	public static boolean altLabelMode;

	public static int cameraY;

	public static int money;

	public static int boost;

	/** bonus */
	public static int bonus;

	public static int frameCounter;

	public static int[] enemySlots;

	public static int engineMask;

	public static int rank;

	public static int gearboxMask;

	public static int[] laneOffsets;

	public static int[] laneWidths;

	public static int menuCount;

	public static byte raceStage;

	public static int countdown;

	public static int frameCount;

	public static Image backgroundImage;
	public static Graphics bufferGraphics;
	public static DirectGraphics directGraphics;

	public static Animation hero;

	public static Animation[] sprites;

	public static int barBlinkTimer;

	public static boolean extraLift;

	public static char[][] textTable;

	public static Image[][] pathImages;

	public static Graphics[][] pathGraphics;

	public static DirectGraphics[][] layerGraphics;

	public static int trackLength;

	public static byte[][] backgroundData;

	public static byte[] spriteFlags;

	public static short[] spriteIds;

	public static short[] pointFlags;

	public static int[] objectTypeIndex;

	public static int ceilColorA;

	public static int ceilColorB;

	public static int markerColor;

	public static int markerWidthNum;

	public static int endSection;

	public static int gridHeight;

	public static int gridSize;

	public static Racer[] buildingGroups;

	public static int shakeTimer;

	public static boolean busy;

	public static int detailThreshold;

	public static int[][] startPositions;

	public static int[][] endPositions;

	public static short[] palette;
	public static short[] paletteCopy;

	public static boolean menuDirty;

	public static byte[] sinTable;

	// shake x, y variables
	public static byte  shakeX, shakeY, shakeMode;
	public static short shakeDuration, shakeElapsed, shakeBaseX, shakeBaseY;

	/** Used in GameCore::setViewOffset(); */
	public static int playerOffsetX;
	/**
	 * Holds the vertical translation currently applied by setViewOffset; the clip helpers subtract
	 * it along with playerOffsetX.
	 */
	public static int lastKey;

	/**
	 * True while the constructor fills fields, and paint returns immediately while it is set.
	 */
	private static boolean loading;

	/**
	 * Both arrays have 15 slots. keyStates is the snapshot update() saw, and keyHeld is the live
	 * counter that paint ages after each frame.
	 */
	public static byte[] keyStates;
	public static byte[] keyHeld;

	public static int gameState;
	public static int prevScreenId;

	public static boolean muted;

	public static Random rng;
	public static int randomValue;

	public static long frameStart;

	public static int pendingLap;
	public static boolean blinkOn;

	public static int[][] spawnTable;

	public static boolean shown;
	public static boolean exiting;

	public static DirectGraphics activeDirectGraphics;
	public static DirectGraphics dg;
	public static Graphics g;

	public static Graphics clipGraphics;
	public static DirectGraphics pixelSource;
	public static short[] pixelBuffer;

	public static long freeKb;
	public static long usedKb;
	public static long totalKb;

	// Activates track objects that come within half a track length ahead of the player
	public static final void updateSpawns() {
		// shakeTimer is the spawn cursor here. The loop processes each point from the cursor up to
		// objectTypeIndex[0] inclusive, and wraps around. With trackLength 1000 and target 100, a
		// cursor at 90 handles 90..100 and stops at 101. With target 5 and cursor 995, 995-5 > 500
		// keeps the loop going through 999 and 0..5.
		while (objectTypeIndex[0] >= shakeTimer && objectTypeIndex[0] - shakeTimer < trackLength / 2 || shakeTimer - objectTypeIndex[0] > trackLength / 2) {
			// Passing point 0 starts a new stage and resets countdown to 3000. This happens only
			// until raceStage exceeds detailThreshold, which is also the first condition in
			// isFinished.
			if (shakeTimer == 0 && raceStage <= detailThreshold) {
				raceStage++;
				countdown = 3000;
			}

			short point;
			// A high nibble of 0x6000 marks a spawn point, and its low 11 bits index spriteIds and
			// spriteFlags. In the last stage, points within 50 of the track end spawn nothing.
			if (((point = pointFlags[shakeTimer]) & 0xf000) == 0x6000 && (raceStage != detailThreshold || shakeTimer + 50 < trackLength)) {
				int spawnAt = shakeTimer;
				int index = point & 0x7ff;
				short spriteId = spriteIds[index];
				int kind = spriteFlags[index] & 0xff;

				// randomly skip some object kinds before the last stage
				if ((backgroundData[kind][2] == 4 || backgroundData[kind][2] == 1) && raceStage != detailThreshold && randomRange(0, 5) >= raceStage) {
					shakeTimer++;
					if (shakeTimer == trackLength) {
						shakeTimer = 0;
					}
					continue;
				}

				// The first inactive Racer is reused. If every slot is active, the object is
				// dropped.
				for (int i = 0; i < buildingGroups.length; i++) {
					if (!buildingGroups[i].active) {
						buildingGroups[i].active = true;
						buildingGroups[i].frame = 0;
						buildingGroups[i].speed = 0;
						// Objects appear 20 points past their marker and wrap: with trackLength
						// 1000, spawnAt 990 gives trackPos 10.
						buildingGroups[i].trackPos = spawnAt + 20;
						if (buildingGroups[i].trackPos >= trackLength) {
							buildingGroups[i].trackPos -= trackLength;
						}
						buildingGroups[i].offset = 0;
						buildingGroups[i].spriteId = spriteId;
						buildingGroups[i].animations[0] = sprites[kind];
						buildingGroups[i].type = backgroundData[kind][2];
						buildingGroups[i].spawnPoint = spawnAt;
						break;
					}
				}
			} else if ((point & 0xf000) == 0x7000 && raceStage == 2 && playerState[2] != 3 && playerState[2] != 1) {
				triggerEvent(8);
			}

			shakeTimer++;
			if (shakeTimer == trackLength) {
				shakeTimer = 0;
			}
		}

		// The point at objectTypeIndex[10] is tested every call under the same rule, raising event
		// 7.
		int checkIndex = objectTypeIndex[10];
		short point;
		if (((point = pointFlags[checkIndex]) & 0xf000) == 0x7000 && raceStage == 2 && playerState[2] != 3 && playerState[2] != 1) {
			triggerEvent(7);
		}
	}

	// Advances the screen shake and moves the view by the current shake offset
	public static final void updateShake(int step) {
		// While extraLift or busy is set, shakeElapsed does not advance, so the shake is frozen
		// rather than shortened.
		if (extraLift) {
			return;
		}
		if (busy) {
			return;
		}
		if (shakeMode != 0) {
			if (shakeElapsed > shakeDuration) {
				shakeMode = 0;
				return;
			}
			// Converts milliseconds to angle units at 256 per second: 500 ms gives 128.
			int phase = (shakeElapsed << 8) / 1000;
			// Bits 0-2 of shakeMode pick the X pair and bits 3-5 the Y pair in sinTable. Each pair
			// is [amplitude, frequency].
			int dirX = (shakeMode & 7) >> 0;
			int dirY = (shakeMode & 0x38) >> 3;
			int angleX = phase * sinTable[dirX * 2 + 1] + shakeBaseX;
			int angleY = phase * sinTable[dirY * 2 + 1] + shakeBaseY;
			// Masking keeps the angle in 0..255 before it is passed to sin.
			int wrappedX = angleX & 0xff;
			int wrappedY = angleY & 0xff;
			// amplitude fades out over the shake duration
			int decay = ((shakeDuration - 1 - shakeElapsed) << 10) / shakeDuration;
			int ampX = sinTable[dirX * 2 + 0] * decay >> 10;
			shakeX = (byte) (sin(wrappedX) * ampX >> 12);
			int ampY = sinTable[dirY * 2 + 0] * decay >> 10;
			shakeY = (byte) (sin(wrappedY) * ampY >> 12);
			setViewOffset(shakeX, shakeY);
			// The clip must be rebuilt after the offset changes, because setClipRect subtracts the
			// new offset.
			if (gameState == 44) {
				clipGameArea();
			}
			shakeElapsed += (short) step;
		}
	}

	public static final void setViewOffset(int x, int y) {
		// Undoing the previous offset first stops translations from piling up. Going from (3,-2)
		// to (1,1) translates by (-3,2) and then by (1,1).
		graphics.translate(-playerOffsetX, -lastKey);
		playerOffsetX = x;
		lastKey = y;
		graphics.translate(playerOffsetX, lastKey);
	}

	public static final void clipGameArea() {
		setClipRect(0, 36, 176, 144);
	}

	public static final void setClipRect(int x, int y, int w, int h) {
		// Resets the clip to the full 176x208 screen and then intersects the given rectangle.
		// Subtracting the offset keeps the rectangle fixed in screen coordinates while the view
		// shakes.
		graphics.setClip(0, 0, 176, 208);
		graphics.clipRect(x - playerOffsetX, y - lastKey, w, h);
	}

	public static final void addClipRect(int x, int y, int w, int h) {
		// Narrows the current clip without resetting it first.
		graphics.clipRect(x - playerOffsetX, y - lastKey, w, h);
	}

	public GameCore() {

		// Copies the reference only, so both fields name the same array.
		paletteCopy = palette;

		loading = true;
		Racer.slotStats = null;

		keyStates		= new byte[15];
		keyHeld			= new byte[15];

		gameState = 0;

		muted = false;

		rng = null;
		randomValue = 0;

		startTime = System.currentTimeMillis();
		running = true;
		needsRedraw = false;

		bonusReached = false;
		barBlinkTimer = 0;

		extraLift = false;

		bonusAwarded = false;
		bonusReached = false;

		playerState  	= new int[12];
		opponentSetup 	= new int[8];
		bestTimes 		= new int[8];
		carInfoText 	= new String[4];

		dialogPending = true;
		altLabelMode = true;
		cameraY = 1;

		counters = new int[28];
		enemySlots = new int[10];
		laneWidths = new int[10];
		laneOffsets = new int[10];

		money = 0;
		boost = 3;
		bonus = 2;
		frameCounter = 2;
		engineMask = 0;
		rank = 0;
		gearboxMask = 0;

		pendingLap = 0;

		blinkOn = false;

		// The fresh arrays start at zero. enemySlots gets bits 0-4 and every fourth bit up to 28
		// (0x1111111F), and laneWidths gets bits 0,4,...,28 (0x11111111).
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 4; j++) {
				enemySlots[i] |= 1 << j;
			}
			for (int j = 4; j < 32; j += 4) {
				enemySlots[i] |= 1 << j;
			}

			laneOffsets[i] = 0;
			for (int j = 0; j < 32; j += 4) {
				laneWidths[i] |= 1 << j;
			}
		}

		counter = 0;

		bonusMode = false;

		loading = false;

		// rng is created last, so randomRange cannot be used until construction ends.
		rng = new Random(System.currentTimeMillis());
	}

	public final void showNotify() {

		try { Thread.sleep(5L); } catch (Exception e) {}

		shown = true;

		// muted is set by hideNotify and pauseGame. Clearing it lets run() and paint() draw again,
		// and needsRedraw requests a full repaint.
		if (muted) {
			muted       = false;
			needsRedraw = true;
			exiting    = true;
		}

		if (gameState == 46 || gameState == 47 || gameState == 39) {
			cameraX       = 0;
			menuDirty = true;
		}
	}

	public final void hideNotify() {

		// A race in state 44 or 45 is remembered in prevScreenId and replaced by state 46, so
		// returning to the app shows that screen instead of resuming play.
		if (gameState == 44 || gameState == 45) {
			prevScreenId = gameState;
			gameState             = 46;
			menuDirty = true;

			cameraX               = 0;
		}

		muted = true;

		clearKeys();
		stopAllTracks();

		try { Thread.sleep(5L); } catch (Exception e) {}
	}

	public final void resumeDisplay ()
	{
		showNotify();
	}

	public static final void pauseGame ()
	{
		if (gameState == 44 || gameState == 45) {
			prevScreenId = gameState;
			gameState             = 46;
			menuDirty = true;

			cameraX               = 0;
		}

		muted = true;

		clearKeys();
		stopAllTracks();
	}

	public static final void initSpawnTable() {
		// spawnTable must already hold 12 rows of at least two columns. Column 0 gets 0..255 and
		// column 1 gets 0..49.
		for (int i = 0; i < 12; i++) {
			spawnTable[i][0] = randomRange(0, 256);
			spawnTable[i][1] = randomRange(0, 50);
		}
	}

	public final void run() {
		muted = false;
		exiting = false;

		while (gameState != -1) {
			frameStart = System.currentTimeMillis();

			// While paused or hidden, the loop only sleeps, so no frame runs and gameState cannot
			// change from here.
			if (muted || !isShown()) {
				Thread.yield();
				try { Thread.sleep(1); } catch (Exception ex) {}
				continue;
			}

			repaint();

			serviceRepaints();

			// The timer restarts after painting, so each frame lasts the paint time plus at least
			// 66 ms.
			frameStart = System.currentTimeMillis();

			// Collects garbage when free heap falls below 30 KB.
			if (Runtime.getRuntime().freeMemory() < 30 * 1024) {
				System.gc();
			}

			try { Thread.sleep(5L); } catch (Exception e) {}

			// wait out the rest of the 66 ms frame
			while (System.currentTimeMillis() - frameStart < 66L) {
				try { Thread.sleep(1); } catch (Exception e) { continue; }
			}
		}

		stopAllTracks();

		try { Thread.sleep(10L); } catch (Exception e) {}
		cMIDlet.instance.destroyApp(true);
	}

	public final void paint(Graphics _g) {

		try {
			if (loading ) {
				return;
			}

			if (muted) {
				return;
			}

			g = _g;
			graphics = _g;

			dg = DirectUtils.getDirectGraphics(_g);
			activeDirectGraphics = dg;

			update();

			// A positive count grows by one per frame and stops at 126, so the byte never
			// overflows. A negative value is copied into keyStates for exactly one frame and then
			// cleared.
			for (byte i = 0; i < 15; i++) {
				keyStates[i] = keyHeld[i];

				if (keyHeld[i] != 0) {

					if (keyHeld[i] < 0) {
						keyHeld[i] = 0;
					}
					else if (keyHeld[i] < 126) {
						keyHeld[i]++;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns a value in a..b-1, or b when both bounds are equal: randomRange(0, 5) yields 0..4.
	 */
	public static final int randomRange(int a, int b) {

		if (b != a) {

			randomValue = rng.nextInt();
			if (randomValue < 0) {
				randomValue *= -1;
			}

			return a + (randomValue % (b - a));
		}

		return b;
	}

	public static final boolean saveOrLoadGame(boolean save) {

		// In bonusMode nothing is read or written and false is returned.
		if (bonusMode) {
			return false;
		}

		if (!save) {

			try {
				RecordStore rc = null;
				rc = RecordStore.openRecordStore("Asphalt2", true);
				byte[] rData = null;
				if (rc.getNumRecords() == 0) {
					return false;
				}
				rData = rc.getRecord(1);
				rc.closeRecordStore();

				// Fields are read in the order save writes them, with ints stored big-endian in
				// four bytes. An exception midway leaves the fields already read overwritten.
				int j = 0;
				altLabelMode =   rData[j++] != 0 ;
				// Stored as a single signed byte, so only values in -128..127 come back unchanged.
				// The same holds for frameCounter, boost and bonus.
				cameraY =   rData[j++] ;
				dialogPending =   rData[j++] != 0 ;
				frameCounter =   rData[j++] ;
				boost =   rData[j++] ;
				bonus =   rData[j++] ;
				for (int i = 0; i < 10; i++) {
					enemySlots[i] =  ( (  (rData[j ] & 0xff ) << 24 ) | ( (  rData[j + 1 ] & 0xff ) << 16 ) | ( (  rData[j + 2 ] & 0xff ) << 8 ) | ( (  rData[j + 3 ] & 0xff )  ) );
					j += 4;
				}
				gearboxMask =  ( (  (rData[j ] & 0xff ) << 24 ) | ( (  rData[j + 1 ] & 0xff ) << 16 ) | ( (  rData[j + 2 ] & 0xff ) << 8 ) | ( (  rData[j + 3 ] & 0xff )  ) );
				j += 4;
				engineMask =  ( (  (rData[j ] & 0xff ) << 24 ) | ( (  rData[j + 1 ] & 0xff ) << 16 ) | ( (  rData[j + 2 ] & 0xff ) << 8 ) | ( (  rData[j + 3 ] & 0xff )  ) );
				j += 4;
				rank =  ( (  (rData[j ] & 0xff ) << 24 ) | ( (  rData[j + 1 ] & 0xff ) << 16 ) | ( (  rData[j + 2 ] & 0xff ) << 8 ) | ( (  rData[j + 3 ] & 0xff )  ) );
				j += 4;
				for (int i = 0; i < 10; i++) {
					laneOffsets[i] =  ( (  (rData[j ] & 0xff ) << 24 ) | ( (  rData[j + 1 ] & 0xff ) << 16 ) | ( (  rData[j + 2 ] & 0xff ) << 8 ) | ( (  rData[j + 3 ] & 0xff )  ) );
					j += 4;
				}
				for (int i = 0; i < 10; i++) {
					laneWidths[i] =  ( (  (rData[j ] & 0xff ) << 24 ) | ( (  rData[j + 1 ] & 0xff ) << 16 ) | ( (  rData[j + 2 ] & 0xff ) << 8 ) | ( (  rData[j + 3 ] & 0xff )  ) );
					j += 4;
				}

				money =  ( (  (rData[j ] & 0xff ) << 24 ) | ( (  rData[j + 1 ] & 0xff ) << 16 ) | ( (  rData[j + 2 ] & 0xff ) << 8 ) | ( (  rData[j + 3 ] & 0xff ) ) );
				j += 4;

				bonusReached = rData[j++] != 0 ;
			} catch (Exception e) {
				return false;
			}
		} else {

			try {
				// 143 bytes = 6 single bytes + 10 enemySlots ints + 3 mask/rank ints + 10
				// laneOffsets ints + 10 laneWidths ints + money + bonusReached flag, with each int
				// taking 4 bytes.
				byte[] rDataOut = new byte[143];

				int j1 = 0;
				RecordStore rc = null;
				rc = RecordStore.openRecordStore("Asphalt2", true);
				rDataOut[j1++] =  (byte) (altLabelMode ? 1 : 0) ;
				rDataOut[j1++] =  (byte) cameraY ;
				rDataOut[j1++] =  (byte) (dialogPending ? 1 : 0) ;
				rDataOut[j1++] =  (byte) frameCounter ;
				rDataOut[j1++] =  (byte) boost ;
				rDataOut[j1++] =  (byte) bonus ;
				for (int i = 0; i < 10; i++) {
					rDataOut[j1++] =  (byte) ( (enemySlots[i] ) >>> 24 ) ;
					rDataOut[j1++] =  (byte) ( (enemySlots[i] ) >>> 16 ) ;
					rDataOut[j1++] =  (byte) ( (enemySlots[i] ) >>> 8 ) ;
					rDataOut[j1++] =  (byte) ( (enemySlots[i] ) ) ;
				}
				rDataOut[j1++] =  (byte) ( (gearboxMask ) >>> 24 ) ;
				rDataOut[j1++] =  (byte) ( (gearboxMask ) >>> 16 ) ;
				rDataOut[j1++] =  (byte) ( (gearboxMask ) >>> 8 ) ;
				rDataOut[j1++] =  (byte) ( (gearboxMask ) ) ;
				rDataOut[j1++] =  (byte) ( (engineMask ) >>> 24 ) ;
				rDataOut[j1++] =  (byte) ( (engineMask ) >>> 16 ) ;
				rDataOut[j1++] =  (byte) ( (engineMask ) >>> 8 ) ;
				rDataOut[j1++] =  (byte) ( (engineMask ) ) ;
				rDataOut[j1++] =  (byte) ( (rank ) >>> 24 ) ;
				rDataOut[j1++] =  (byte) ( (rank ) >>> 16 ) ;
				rDataOut[j1++] =  (byte) ( (rank ) >>> 8 ) ;
				rDataOut[j1++] =  (byte) ( (rank ) ) ;

				for (int i = 0; i < 10; i++) {
					rDataOut[ j1++ ] =  (byte) ( (laneOffsets[i] ) >>> 24 ) ;
					rDataOut[ j1++ ] =  (byte) ( (laneOffsets[i] ) >>> 16 ) ;
					rDataOut[ j1++ ] =  (byte) ( (laneOffsets[i] ) >>> 8 ) ;
					rDataOut[ j1++ ] =  (byte) ( (laneOffsets[i] ) ) ;
				}
				for (int i = 0; i < 10; i++) {
					rDataOut[ j1++ ] =  (byte) ( (laneWidths[i] ) >>> 24 ) ;
					rDataOut[ j1++ ] =  (byte) ( (laneWidths[i] ) >>> 16 ) ;
					rDataOut[ j1++ ] =  (byte) ( (laneWidths[i] ) >>> 8 ) ;
					rDataOut[ j1++ ] =  (byte) ( (laneWidths[i] ) ) ;
				}

				rDataOut[ j1++ ] =  (byte) ( (  money ) >>> 24 ) ;
				rDataOut[ j1++ ] =  (byte) ( (  money ) >>> 16 ) ;
				rDataOut[ j1++ ] =  (byte) ( (  money ) >>> 8 ) ;
				rDataOut[ j1++ ] =  (byte) ( (  money ) ) ;
				rDataOut[ j1++ ] =  (byte) ( bonusReached ? 1 : 0 ) ;

				// The first record added to a MIDP store gets id 1, which is the id load reads and
				// later saves overwrite.
				if (rc.getNumRecords() == 0) {
					rc.addRecord(rDataOut, 0, rDataOut.length);
				} else {
					rc.setRecord(1, rDataOut, 0, rDataOut.length);
				}
				rc.closeRecordStore();
			} catch (Exception e) {
				return false;
			}
		}

		System.gc();

		return true;
	}

	public static final void initImages() {

		logMemory("before init() ");

		try {
			// The 176x64 offscreen image is reached through bufferGraphics and directGraphics.
			backgroundImage = Image.createImage(176, 64);
			bufferGraphics = backgroundImage.getGraphics();
			directGraphics = DirectUtils.getDirectGraphics(bufferGraphics);

			startPositions = new int[3][2];
			endPositions = new int[3][2];

			pathImages = 				new Image[2][38];
			pathGraphics =				new Graphics[2][38];
			layerGraphics = 			new DirectGraphics[2][38];

			int yCount = 0;

			for (int i = 0; i < 38; i++) {
				// Creates 38 strips, each two pixels high and 40 to 484 pixels wide in steps of
				// 12. Row 1 shares row 0's images and Graphics.
				pathImages[ 0][i] = Image.createImage(40 + i*12, 2);

				pathImages[ 1][i] = pathImages[ 0][i];

				pathGraphics[ 0][i] = pathImages[ 0][i].getGraphics();
				pathGraphics[ 1][i] = pathGraphics[ 0][i];
				layerGraphics[0][i] = DirectUtils.getDirectGraphics(pathGraphics[ 0][i]);

				pathGraphics[ 1][i] = pathGraphics[ 0][i];
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		logMemory("after init() ");
	}

	public static final void drawProgressBar(int x, int y, int load, int total) {
		// Centres a 50-pixel bar on x, with a 1-pixel black border around it.
		x -= 25;
		y--;
		graphics.setColor(0x0);
		graphics.drawRect(
				x - 1,
				y - 1,
				51,
				3);

		graphics.setColor(0x484848);
		fillClippedRect(
				x,
				y,
				50,
				2);
		// The fill width is half the percentage: load 3 of total 4 gives 300/4/2 = 37 pixels.
		if (load > 0) {
			graphics.setColor(0xFF0000);
			fillClippedRect(
					x,
					y,
					load * 100 / total / 2,
					2);
		}
	}

	public static final void collectGarbage() {
		System.gc();
	}

	// Draws a strip of the image, wrapping around to its left edge when the strip passes the right edge
	public static final void drawTiledImage(Image image, int x1, int y1, int x2, int y2, int vpOffsetX, int vpOffsetY) {
		int x;
		int y;
		int const1;
		int const2;
		final int imgH = image.getHeight();
		final int imgW = image.getWidth();

		// Force the width to be positive
		while (vpOffsetX < 0) {
			vpOffsetX += imgW;
		}
		x = vpOffsetX;
		const2 = vpOffsetX;

		y = vpOffsetY;

		// Find the source x of the first subimage
		const1 = x1 + x2;
		// The source x is (x1 + x2) modulo the image width.
		while (const1 >= imgW) {
			const1 -= imgW;
		}

		// the first subimage is cut at the image's right edge
		if (imgW < const1 + vpOffsetX) {
			// With width 100, x1 0, x2 70 and strip width 50, the first piece takes 30 pixels from
			// x 70, and the second takes 20 pixels from x 0, drawn at x2 + 30.
			x = imgW - const1;
			const2 = vpOffsetX - x;
		}

		// Height is clamped to the image's bottom edge. No vertical wrap is drawn.
		if (imgH < y1 + vpOffsetY) {
			y = imgH - y1;
		}

		if (x > 0 && y > 0) {
			drawClippedImage(image, const1, y1, x, y, 0, x2, y2, Graphics.TOP | Graphics.LEFT);

			if (x != vpOffsetX) {
				// the rest comes from the image's left edge
				drawClippedImage(image,
						0, y1,
						const2, y,
						0, x2 + x, y2,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public static final void toGrayscale() {

		final int translX = clipGraphics.getTranslateX();

		final int translY = clipGraphics.getTranslateY();

		// Removes the translation so the 70x60 block is read and written at the surface origin.
		// The translation is restored at the end.
		clipGraphics.translate(-translX, -translY);
		pixelSource.getPixels(pixelBuffer, 0, 70, 0, 0, 70, 60, DirectGraphics.TYPE_USHORT_4444_ARGB);

		for (int i = 0; i < 4200; i++) {
			// Dropping the top nibble discards alpha. For 0x0F30 the channels 0, 3 and 15 average
			// to 6, giving 0x666.
			final int pixel = pixelBuffer[i] & 0x0fff;

			// average of the three 4-bit colour channels
			final int grey = ( (pixel & 0x000f)
					+ ( (pixel >> 4 ) & 0x000f)
					+ ( (pixel >> 8) & 0x000f)
					) / 3;

			pixelBuffer[i] = ( short ) (
					(grey ) | (grey << 4) | (grey << 8));
		}

		clipGraphics.setClip(0, 0, 70, 60) ;

		// set clip on clip graphics
		clipGraphics.clipRect(0, 0, 70, 60);

		pixelSource.drawPixels(pixelBuffer, false, 0, 70, 0, 0, 70, 60, 0, DirectGraphics.TYPE_USHORT_444_RGB);

		clipGraphics.translate(translX, translY);
	}

	// Scales a value by 36/2560 or 22/2560, rounded, depending on altLabelMode
	public static final int scalePixels(int value) {

		if (value == 0)
			return 0;

		if (altLabelMode)
			return (value * 36 + 18) / 2560;

		return (value * 22 + 11) / 2560;
	}

	public static final String formatScore(int score) {

		String s;
		String sc = s = new StringBuffer().append("").append(score).toString();

		// Only one space is inserted, before the last three digits: 1234567 becomes "1234 567",
		// and -1234 becomes "-1 234".
		if (s.length() > 3) {
			sc = new StringBuffer().append(s.substring(0, s.length() - 3)).
			append(" ").
			append(s.substring(s.length() - 3, s.length())).
			toString();
		}

		return sc;
	}

	public static final boolean isFinished() {

		// The race ends after the last stage, or when Racer.slotStats[0][4] has dropped to zero or
		// below while menuCount is 18.
		if (raceStage > detailThreshold || (Racer.slotStats[0][4] <= 0 && menuCount == 18))
			return true;

		return false;
	}

	public static final void logMemory(String msg) {

		// Garbage is collected first, so the free figure excludes collectable objects. Figures are
		// printed in whole kilobytes.
		System.gc();

		freeKb = Runtime.getRuntime().freeMemory() / 1024;

		totalKb = Runtime.getRuntime().totalMemory() / 1024;

		usedKb = totalKb - freeKb;

		System.out.println(new StringBuffer().
				append(msg).
				append("\t >>> O:").
				append(usedKb).
				append(" \tF: ").
				append(freeKb).
				append(" \tT: ").
				append(totalKb)
				.toString());
	}
}
