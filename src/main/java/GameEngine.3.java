/*
 * Loads, derives and frees the game's shared static data in steps. loadStage takes a stage number
 * and pulls one group of things into static arrays: packed sprites, menu item sets, the text
 * table, music, car records, or prebuilt frame images. unloadStage and releaseAll undo this work.
 * Every member is static, so all callers share one copy of this state. Each reader opens a
 * resource, seeks an entry, reads it and then releases it, in that order. Later stages use what
 * earlier ones set up, such as spriteSets[0], glyphCursor and textStrings.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameEngine extends Canvas implements Runnable,
		PlayerListener {
	static int alpha = 255;
	static Graphics graphics;
	static int frameCounter;
	static long frameStartTime;
	static long lastTime;
	static int levelIndex;
	static int mode = 0;
	static int cursor;
	static boolean paused;
	static int[] carSettings;
	static int[][][] carData;
	static boolean soundOn;
	static int[] cellValues;
	static int highScore;
	static int carCount2;
	static int powerTier;
	static int controlMode;
	static int[] ownedBits;
	static int cameraX;
	static int cameraZ;
	static int cameraAngle;
	static int[] scores;
	static byte phase;
	static int actionCounter;
	static Image fontImage;
	private static String currentResource;
	static MenuItem[] spriteSets;
	static Image[][] frameImages;
	private static byte[][] tileData;
	private static int[] pixelBuffer;
	static int[][] frameTable;
	static int[][] animTable;
	static int[][] frameOffsetX;
	static int[][] frameOffsetY;
	static int[][] frameSourceIds;
	static int[][][] frameData;
	static Image[][][] frameImages2;
	static Sprite glyphCursor;
	static Sprite enemySlot;
	private static Sprite gearGauge;
	static Sprite bonusSlot;
	static Sprite carSlot;
	static Sprite dialogBox;
	static Sprite exitButton;
	static byte[][] textStrings;
	static int[] header;
	static Image bannerImage;
	private static Image[][] backgroundImages;
	static byte[] layout;
	static byte[] spawnData;
	static byte[] laneData;
	static byte[] gearTable;
	static byte[] partCounts;
	static short[][][] partData;
	static int[] scores2;
	private static byte[][] frameColorA;
	static byte[][] dependencies;
	private static int[] frameDurations;
	private static int[] frameWidths;
	static int[] bestTimes2;
	static byte[] frameTypes;
	private static byte[] frameFlags;
	static byte[] attrTable;
	static short[] attrValues;
	static short[] objectTypes;
	static int[] ballX;
	static int[] ballY;
	static int[] ballVx;
	static int[] ballVy;
	static int[] ballSize;
	static int[] ballAlpha;
	static int[] ballStep;
	static int[] ballLife;
	static short[] ballFlags;
	static short[][] partTypes;
	static int[][] roadLayers;
	private static int[] enemyX;
	private static int[] enemyY;
	private static int[] speedMode;
	private static int[] angles;
	private static int[] distances;
	private static int[] depths;
	private static int[] enemyHealth;
	private static short[] itemIconA;
	private static short[] itemIconB;
	static int[] pickupX;
	static int[] pickupY;
	static int[] pickupType;
	static int[] pickupTimer;
	static int[] pickupValue;
	static int[] gradeA;
	static int[] gradeB;
	static int[] gradeC;
	static Vehicle car;
	static Vehicle[] dialogs;
	static Vehicle effectPool;
	static Vehicle menuPool;
	static Vehicle[] buttonGroup;
	static Vehicle dustEffect;
	static Vehicle[] debrisEffects;
	/**
	 * Horizontal shift for each of the eight power tiers; case 17 draws tier j's sprite at x =
	 * -xOffsets[j].
	 */
	private static byte[] xOffsets = { 15, 16, 23, 22, 9, 16, 11, 23 };
	/**
	 * Ascending scores for the eight power tiers. The tier reached is the count of thresholds met
	 * in order, so a highScore of 70000 meets 0, 0, 5000 and 60000 and gives tier 4. Case 17 also
	 * prints these values as prices.
	 */
	private static int[] powerThresholds = { 0, 0, 5000, 60000, 120000, 200000,
			300000, 500000 };
	/**
	 * Ten ascending thresholds. Case 14 turns these into carCount2 and the bits of cameraX.
	 */
	static int[] moneyThresholds = { 0, 0, 0, 50000, 100000, 150000, 225000,
			300000, 400000, 600000 };
	/**
	 * Four ascending thresholds. Case 14 turns these into controlMode and the bits of cameraAngle.
	 */
	private static int[] speedThresholds = { 0, 0, 20000, 90000 };
	/**
	 * Ten groups of packed sprite indices. Case 9 loads all of them and unloadStage clears their
	 * frame images.
	 */
	static byte[][] spriteGroups = { { 56, 57, 58, 59 }, { 60, 61, 62, 63 },
			{ 64, 65 }, { 66, 67, 68, 69 }, { 70, 71, 72, 73 },
			{ 74, 75, 76, 77 }, { 78, 79, 80 }, { 82, 81 }, { 84, 83 },
			{ 85, 86 } };
	private static boolean[] flagSet = null;
	private static boolean[] flagValue = null;
	private static byte[] flagData = null;
	private static boolean[] dirtyFlags = null;
	private static Sprite[][] sectionSprites = null;
	/**
	 * Selects the language block in TEXT.pak; loadTextTable seeks entry table + pakOffset * 3.
	 */
	static int pakOffset = 0;

	/**
	 * Drops references to almost all loaded data and then runs System.gc. The sprite fields
	 * themselves are kept; only their items and item references are cleared. spriteSets[0], frame
	 * image group 41 and the tileData array itself survive, so the shared font set and cursor
	 * frames stay usable. Each array is checked for null first, so calling this twice or before
	 * any load does nothing extra.
	 */
	static final void releaseAll() {
		int i;
		header = null;
		fontImage = null;
		flagSet = null;
		flagData = null;
		flagValue = null;
		dirtyFlags = null;
		if (sectionSprites != null) {
			for (i = 0; i < sectionSprites.length; i++)
				sectionSprites[i] = null;
			sectionSprites = null;
		}
		ballX = null;
		ballY = null;
		ballVx = null;
		ballVy = null;
		ballSize = null;
		ballAlpha = null;
		ballStep = null;
		ballLife = null;
		ballFlags = null;
		if (partTypes != null) {
			for (i = 0; i < partTypes.length; i++)
				partTypes[i] = null;
			partTypes = null;
		}
		if (roadLayers != null) {
			for (i = 0; i < roadLayers.length; i++)
				roadLayers[i] = null;
			roadLayers = null;
		}
		enemyX = null;
		enemyY = null;
		speedMode = null;
		distances = null;
		angles = null;
		depths = null;
		pickupX = null;
		pickupY = null;
		pickupType = null;
		pickupTimer = null;
		pickupValue = null;
		bannerImage = null;
		spawnData = null;
		laneData = null;
		gearTable = null;
		layout = null;
		enemyHealth = null;
		itemIconA = null;
		itemIconB = null;
		frameDurations = null;
		frameWidths = null;
		bestTimes2 = null;
		frameTypes = null;
		frameFlags = null;
		if (frameColorA != null) {
			for (i = 0; i < frameColorA.length; i++)
				frameColorA[i] = null;
			frameColorA = null;
		}
		if (dependencies != null) {
			for (i = 0; i < dependencies.length; i++)
				dependencies[i] = null;
			dependencies = null;
		}
		attrTable = null;
		attrValues = null;
		objectTypes = null;
		if (backgroundImages != null) {
			for (i = 0; i < backgroundImages.length; i++) {
				if (backgroundImages[i] != null) {
					for (int j = 0; j < backgroundImages[i].length; j++)
						backgroundImages[i][j] = null;
				}
				backgroundImages[i] = null;
			}
			backgroundImages = null;
		}
		scores2 = null;
		partCounts = null;
		if (partData != null) {
			for (i = 0; i < partData.length; i++) {
				if (partData[i] != null) {
					for (int j = 0; j < partData[i].length; j++)
						partData[i][j] = null;
					partData[i] = null;
				}
			}
			partData = null;
		}
		gradeA = null;
		gradeB = null;
		gradeC = null;
		if (glyphCursor != null) {
			glyphCursor.items = null;
			glyphCursor.item = null;
		}
		if (enemySlot != null) {
			enemySlot.items = null;
			enemySlot.item = null;
		}
		if (gearGauge != null) {
			gearGauge.items = null;
			gearGauge.item = null;
		}
		if (bonusSlot != null) {
			bonusSlot.items = null;
			bonusSlot.item = null;
		}
		if (carSlot != null) {
			carSlot.items = null;
			carSlot.item = null;
		}
		if (dialogBox != null) {
			dialogBox.items = null;
			dialogBox.item = null;
		}
		if (exitButton != null) {
			exitButton.items = null;
			exitButton.item = null;
		}
		pixelBuffer = null;
		if (car != null) {
			car.release();
			car = null;
		}
		if (dustEffect != null) {
			dustEffect.release();
			dustEffect = null;
		}
		if (menuPool != null) {
			menuPool.release();
			menuPool = null;
		}
		if (effectPool != null) {
			effectPool.release();
			effectPool = null;
		}
		if (dialogs != null) {
			for (i = 0; i < dialogs.length; i++) {
				if (dialogs[i] != null) {
					dialogs[i].release();
					dialogs[i] = null;
				}
			}
			dialogs = null;
		}
		if (buttonGroup != null) {
			for (i = 0; i < buttonGroup.length; i++) {
				if (buttonGroup[i] != null) {
					buttonGroup[i].release();
					buttonGroup[i] = null;
				}
			}
			buttonGroup = null;
		}
		if (debrisEffects != null) {
			for (i = 0; i < debrisEffects.length; i++) {
				if (debrisEffects[i] != null) {
					debrisEffects[i].release();
					debrisEffects[i] = null;
				}
			}
			debrisEffects = null;
		}
		// The Vehicle class's shared static table is emptied here too, so no Vehicle data outlives
		// this call.
		if (Vehicle.vehicleData != null) {
			for (i = 0; i < Vehicle.vehicleData.length; i++)
				Vehicle.vehicleData[i] = null;
			Vehicle.vehicleData = null;
		}
		if (frameData != null) {
			for (i = 0; i < frameData.length; i++) {
				if (frameData[i] != null) {
					for (int j = 0; j < frameData[i].length; j++)
						frameData[i][j] = null;
					frameData[i] = null;
				}
			}
			frameData = null;
		}
		if (frameTable != null) {
			for (i = 0; i < frameTable.length; i++)
				frameTable[i] = null;
			frameTable = null;
		}
		if (animTable != null) {
			for (i = 0; i < animTable.length; i++)
				animTable[i] = null;
			animTable = null;
		}
		if (frameOffsetX != null) {
			for (i = 0; i < frameOffsetX.length; i++)
				frameOffsetX[i] = null;
			frameOffsetX = null;
		}
		if (frameOffsetY != null) {
			for (i = 0; i < frameOffsetY.length; i++)
				frameOffsetY[i] = null;
			frameOffsetY = null;
		}
		if (frameSourceIds != null) {
			for (i = 0; i < frameSourceIds.length; i++)
				frameSourceIds[i] = null;
			frameSourceIds = null;
		}
		// sprite set 0 is kept
		if (spriteSets != null) {
			for (i = 0; i < spriteSets.length; i++) {
				if (spriteSets[i] != null && i != 0) {
					spriteSets[i].release();
					spriteSets[i] = null;
				}
			}
		}
		// frame image group 41 is kept
		if (frameImages != null) {
			for (i = 0; i < frameImages.length; i++) {
				if (frameImages[i] != null && i != 41)
					clearFrameImages(i);
			}
		}
		// This also sets textStrings to null, so the text table must be reloaded through stage 12
		// before any text is drawn.
		releaseStrings();
		if (frameImages2 != null) {
			for (i = 0; i < frameImages2.length; i++) {
				if (frameImages2[i] != null) {
					for (int j = 0; j < frameImages2[i].length; j++) {
						if (frameImages2[i][j] != null) {
							for (int k = 0; k < frameImages2[i][j].length; k++)
								frameImages2[i][j][k] = null;
							frameImages2[i][j] = null;
						}
					}
					frameImages2[i] = null;
				}
			}
			frameImages2 = null;
		}
		if (tileData != null) {
			for (i = 0; i < tileData.length; i++)
				tileData[i] = null;
		}
		System.gc();
	}

	/**
	 * Runs one load step chosen by stage. When full is false, the shared menu sets 0 to 3, the
	 * text table and the music are skipped and only the per-screen data is rebuilt. Stage 17 reads
	 * textStrings[104] and spriteSets[0], so it needs stages 12 and 10 to have run first with full
	 * set.
	 */
	static final void loadStage(int stage, boolean full) {
		switch (stage) {
		case 0:
			loadPackedSprite("/SPRITE.pak", 2);
			break;
		case 1:
			loadPackedSprite("/SPRITE.pak", 3);
			loadPackedSprite("/SPRITE.pak", 4);
			break;
		case 2:
			// Packed sprites 5 to 12, one per power tier; case 17 turns them into
			// frameImages[5..12].
			for (int j = 0; j < 8; j++)
				loadPackedSprite("/SPRITE.pak", j + 5);
			break;
		case 3:
			loadPackedSprite("/SPRITE.pak", 41);
			break;
		case 4:
			loadPackedSprite("/SPRITE.pak", 42);
			break;
		case 5:
			loadPackedSprite("/SPRITE.pak", 43);
			break;
		case 6:
			loadPackedSprite("/SPRITE.pak", 52);
			break;
		case 7:
			loadPackedSprite("/SPRITE.pak", 44);
			loadPackedSprite("/SPRITE.pak", 45);
			loadPackedSprite("/SPRITE.pak", 46);
			loadPackedSprite("/SPRITE.pak", 47);
			loadPackedSprite("/SPRITE.pak", 48);
			loadPackedSprite("/SPRITE.pak", 49);
			loadPackedSprite("/SPRITE.pak", 50);
			loadPackedSprite("/SPRITE.pak", 51);
			break;
		case 8:
			loadPackedSprite("/SPRITE.pak", 55);
			break;
		case 9:
			// Every group in spriteGroups, then the single sprite 113.
			for (int group = 0; group < 10; group++) {
				for (int j = 0; j < spriteGroups[group].length; j++)
					loadPackedSprite("/SPRITE.pak",
							spriteGroups[group][j]);
			}
			loadPackedSprite("/SPRITE.pak", 113);
			break;
		case 10:
			// Sets 0 to 3 are rebuilt only on a full load, which matches unloadStage releasing
			// sets 1 to 3 only when full. Set 4 is rebuilt every time.
			if (full) {
				spriteSets[0] = new MenuItem(0);
				spriteSets[1] = new MenuItem(1);
				spriteSets[2] = new MenuItem(2);
				spriteSets[3] = new MenuItem(3);
			}
			spriteSets[4] = new MenuItem(4);
			glyphCursor.item = spriteSets[0];
			enemySlot.item = spriteSets[3];
			break;
		case 11:
			for (int j = 0; j < 10; j++)
				spriteSets[j + 5] = new MenuItem(j + 5);
			spriteSets[41] = new MenuItem(41);
			break;
		case 12:
			if (full)
				textStrings = loadTextTable(0);
			break;
		case 13:
			if (full)
				loadMusic();
			break;
		case 14: {
			// Reads ten car records. Each record has 34 rows: row 0 holds seven header values,
			// rows 1 to 32 hold three unsigned shorts each, and row 33 holds the colour list.
			carData = new int[10][][];
			openResource("/CAR.pak");
			for (int carIndex = 0; carIndex < 10; carIndex++) {
				carData[carIndex] = new int[34][];
				seekResource(carIndex);
				try {
					// The first 23 bytes of each record are not used.
					skipBytes(23);
					carData[carIndex][0] = new int[7];
					carData[carIndex][0][0] = readUnsignedShort();
					// packed value: 4 + 2 + 10 bits
					int packed = readUnsignedShort();
					carData[carIndex][0][1] = (packed & 0xf000) >> 12;
					carData[carIndex][0][2] = (packed & 0xc00) >> 10;
					carData[carIndex][0][3] = packed & 0x3ff;
					carData[carIndex][0][4] = readByte();
					carData[carIndex][0][5] = readUnsignedShort();
					for (int row = 1; row < 33; row++) {
						carData[carIndex][row] = new int[3];
						for (int col = 0; col < 3; col++)
							carData[carIndex][row][col] = readUnsignedShort();
					}
					// The colour count is stored in header slot 6 and sets the length of row 33.
					int colorCount = readUnsignedByte();
					carData[carIndex][0][6] = colorCount;
					carData[carIndex][33] = new int[colorCount];
					// Three bytes, read in the order red, green, blue, become an opaque ARGB
					// value. For example, 0x12, 0x34 and 0x56 give 0xFF123456.
					for (int c = 0; c < colorCount; c++)
						carData[carIndex][33][c] = 0xff000000
								| readUnsignedByte() << 16
								| (readUnsignedByte() & 0xff) << 8
								| readUnsignedByte() & 0xff;
				} catch (Exception exception) {
					/* empty */
				}
			}
			releaseResource();
			// Unlock progress is recomputed from highScore only when soundOn is set.
			if (soundOn) {
				// The loop counts the thresholds met in order and sets a bit in cameraAngle for
				// each level at or above the old controlMode. For example, with controlMode 1 and
				// highScore 25000, the level becomes 3, bits 1 and 2 are set, and cellValues[24]
				// becomes 2. cellValues[24] is written only when the level grows.
				int level = 0;
				while (level < 4
						&& highScore >= speedThresholds[level]) {
					if (level >= controlMode)
						cameraAngle |= 1 << level;
					level++;
				}
				if (controlMode < level) {
					cellValues[24] = level - controlMode;
					controlMode = level;
				}
				// The same pass for powerTier, which sets bits in cameraZ and records any gain in
				// cellValues[25].
				level = 0;
				while (level < 8
						&& highScore >= powerThresholds[level]) {
					if (level >= powerTier)
						cameraZ |= 1 << level;
					level++;
				}
				if (powerTier < level) {
					cellValues[25] = level - powerTier;
					powerTier = level;
				}
				// The same pass for carCount2, which sets bits in cameraX and records any gain in
				// cellValues[26].
				level = 0;
				while (level < 10
						&& highScore >= moneyThresholds[level]) {
					if (level >= carCount2)
						cameraX |= 1 << level;
					level++;
				}
				if (carCount2 < level) {
					cellValues[26] = level - carCount2;
					carCount2 = level;
				}
				// Bit b of each car's masks maps to row b + 1. A column-1 value of 65535 means the
				// row is never unlocked by score. Any other row unlocks when that value times 1000
				// is below highScore: 50 unlocks at a highScore of 60000 but not at 50000. Each
				// newly unlocked row sets its bit in ownedBits and scores and adds one to
				// cellValues[27].
				for (int carIndex = 0; carIndex < 10; carIndex++) {
					for (int bit = 0; bit < 32; bit++) {
						if (carData[carIndex][bit + 1][1] != 65535
								&& (ownedBits[carIndex] & 1 << bit) == 0
								&& carData[carIndex][bit + 1][1] * 1000 < highScore) {
							cellValues[27]++;
							ownedBits[carIndex] |= 1 << bit;
							scores[carIndex] |= 1 << bit;
						}
					}
				}
				// Saves the progress that was just changed.
				persistGame(true);
			}
			break;
		}
		case 15:
			releaseResource();
			System.gc();
			break;
		case 16:
			// Builds three frames of group 41. unloadStage later builds a fourth frame from the
			// same tile data.
			createFrameImage(41, 0, 3);
			createFrameImage(41, 1, 3);
			createFrameImage(41, 2, 3);
			break;
		case 17: {
			Image image = null;
			// drawImage, fillClippedRect and drawText all draw into the static graphics. It is
			// pointed at each new 128x31 image in turn and restored after the loop.
			Graphics graphics2 = graphics;
			for (int j = 0; j < 8; j++) {
				graphics = (image = Image.createImage(128, 31))
						.getGraphics();
				// Tiers already reached show that tier's sprite. Locked tiers show a black panel
				// with text 104 and the price, so with powerTier 2, tier 3 reads "... 60000 $".
				if (j < powerTier) {
					createFrameImage(j + 5, 0, 1);
					drawImage(frameImages[j + 5][0], 0,
							0 - xOffsets[j], 20);
					clearFrameImages(j + 5);
				} else {
					graphics.setColor(0);
					fillClippedRect(0, 0, 128, 31);
					String string = (new String(textStrings[104])) + " "
							+ powerThresholds[j] + " $";
					glyphCursor.item = spriteSets[0];
					glyphCursor.index = 0;
					drawText(string, 0, 64, 13, 3);
				}
				// The built panel becomes frame 0 of the tier's group, and its tile data is
				// dropped.
				frameImages[j + 5][0] = image;
				tileData[j + 5] = null;
			}
			graphics = graphics2;
			break;
		}
		case 18:
			createFrameImage(3, 0, 1);
			createFrameImage(4, 0, 1);
			createFrameImage(43, 0, 1);
			createFrameImage(52, 0, 3);
			createFrameImage(52, 1, 3);
			createFrameImage(52, 2, 3);
			createFrameImage(42, 0, 3);
			createFrameImage(42, 1, 3);
			createFrameImage(42, 2, 3);
			// Tile data for groups 42 and 52 is dropped once all three frames of each are built.
			// Groups 3, 4 and 43 keep theirs until unloadStage.
			tileData[42] = null;
			tileData[52] = null;
		}
	}

	/**
	 * Undoes loadStage. spriteSets[0] is never released here, so glyphCursor can point back to it
	 * when full is set.
	 */
	static final void unloadStage(boolean full) {
		glyphCursor.items = null;
		glyphCursor.item = null;
		enemySlot.items = null;
		enemySlot.item = null;
		if (full) {
			if (spriteSets[1] != null) {
				spriteSets[1].release();
				spriteSets[1] = null;
			}
			if (spriteSets[2] != null) {
				spriteSets[2].release();
				spriteSets[2] = null;
			}
			if (spriteSets[3] != null) {
				spriteSets[3].release();
				spriteSets[3] = null;
			}
		}
		if (spriteSets[4] != null) {
			spriteSets[4].release();
			spriteSets[4] = null;
		}
		// These are menu item sets 5 to 14, which case 11 built.
		for (int i = 0; i < 10; i++) {
			if (spriteSets[i + 5] != null) {
				spriteSets[i + 5].release();
				spriteSets[i + 5] = null;
			}
		}
		if (spriteSets[41] != null) {
			spriteSets[41].release();
			spriteSets[41] = null;
		}
		clearFrameImages(2);
		clearFrameImages(3);
		clearFrameImages(4);
		clearFrameImages(52);
		clearFrameImages(43);
		clearFrameImages(41);
		clearFrameImages(42);
		// Groups 44 to 51 come from case 7 and groups 5 to 12 from case 2. Group 54 is cleared as
		// well as group 55, which case 8 loads.
		for (int i = 0; i < 8; i++)
			clearFrameImages(i + 44);
		for (int i = 0; i < 2; i++)
			clearFrameImages(i + 54);
		for (int i = 0; i < 8; i++)
			clearFrameImages(i + 5);
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < spriteGroups[i].length; j++)
				clearFrameImages(spriteGroups[i][j]);
		}
		if (carData != null) {
			for (int i = 0; i < 10; i++) {
				if (carData[i] != null) {
					for (int j = 0; j < carData[i].length; j++)
						carData[i][j] = null;
					carData[i] = null;
				}
			}
			carData = null;
		}
		if (full) {
			// This must run before the loop below, which clears every tileData entry.
			if (tileData[41] != null)
				createFrameImage(41, 3, 1);
			releaseStrings();
			glyphCursor.item = spriteSets[0];
			glyphCursor.index = 0;
		}
		// Every tile data entry is cleared, so a later loadStage must load the packed sprites
		// again before it builds any frames.
		for (int i = 0; i < tileData.length; i++)
			tileData[i] = null;
		System.gc();
	}

	/**
	 * Reads a count and then that many strings, each with a length prefix. With pakOffset 1, table
	 * 0 reads entry 3. If a read fails after the array is made, the strings not yet read stay
	 * null. If the first read fails, null is returned. A count above 32767 turns negative after
	 * the short cast, so the allocation throws, the exception is caught and null is returned.
	 */
	static final byte[][] loadTextTable(int table) {
		byte[][] strings = null;
		openResource("/TEXT.pak");
		// each language holds three tables
		seekResource(table + pakOffset * 3);
		try {
			short count = (short) readUnsignedShort();
			strings = new byte[count][];
			for (int i = 0; i < count; i++) {
				short length = (short) readUnsignedShort();
				byte[] bytes = new byte[length];
				readBytes(bytes, bytes.length);
				strings[i] = bytes;
			}
		} catch (Exception exception) {
			/* empty */
		}
		// This runs after both a normal read and a caught failure, so the resource is always
		// released.
		releaseResource();
		return strings;
	}

	/**
	 * Clears each string and then the table. It does nothing when textStrings is already null.
	 */
	static final void releaseStrings() {
		if (textStrings != null) {
			for (int i = 0; i < textStrings.length; i++)
				textStrings[i] = null;
			textStrings = null;
		}
	}
}
