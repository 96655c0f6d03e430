/*
 * Game state lives in static fields, filled by loaders from the byte buffers in packData and read
 * by other code. Every loader walks one cursor p through its buffer, reading little-endian 16-bit
 * values and 3-byte RGB triples that become opaque ARGB ints, so the order of reads in each method
 * must match the byte layout exactly. loadTrack needs playerState and a nonzero depthScale set
 * beforehand and replaces the segment, object, sprite and Racer.slotStats arrays wholesale.
 * allocateSlots sizes fixed working arrays that do not depend on any file. Each loader catches its
 * own parse errors, so a short record stops that loader without reaching the caller.
 */
import com.nokia.mid.ui.FullCanvas;

// Sets up the car and track tables, decodes track data from a packed file and
// allocates the per-object and per-slot arrays.
public final class GameCore extends FullCanvas implements Runnable {
	public static long startTime;
	public static long lastFrameTime;
	public static int frameCounter;
	public static boolean running;
	public static int gameMode;
	public static int menuSelection;
	public static int keyStates;
	public static int tickCount;
	public static int[] playerState;
	public static char[][] textLines;
	public static int depthScale;
	public static int[] carParams;
	public static byte layerCount;
	public static int edgeMargin;
	public static int enterStep;
	public static int introStep;
	public static int bitCountLow;
	public static int bitCountHigh;
	public static int maskHigh;
	public static int maskLow;
	public static byte[] layerData;
	public static int trackLength;
	public static byte[] pointX;
	public static byte[] dayAngles;
	public static byte[] pointZ;
	public static boolean mirrored;
	public static short objectCount;
	public static byte[] objectPartCount;
	public static short[][][] objectParts;
	public static int[] objectHeights;
	public static byte[][] sceneryData;
	public static byte[][] backgroundData;
	public static int[] segmentStart;
	public static int[] segmentLength;
	public static int[] segmentOffset;
	public static byte[] segmentFlagA;
	public static byte[] segmentFlagB;
	public static short spriteCount;
	public static byte[] spriteFlags;
	public static short[] spriteIds;
	public static short[] pointFlags;
	public static int[] objectTypeIndex;
	public static int[] objectWorldX;
	public static int[] objectDepth;
	public static int[] objectWorldY;
	public static int[] objectWidths;
	public static int[] objectOffsetsX;
	public static int[] objectHeights2;
	public static int[] objectClipTop;
	public static short[] rowCounts;
	public static short[][] rowCells;
	public static int[][] rowItemKeys;
	public static int[] ballX;
	public static int[] ballY;
	public static int[] ballZ;
	public static int[] ballRadius;
	public static int[] ballSpeed;
	public static int[] ballMass;
	public static int cameraBaseX;
	public static int focalLength;
	public static int floorColorA;
	public static int flashTimer;
	public static int ceilColorA;
	public static int ceilColorB;
	public static int markerColor;
	public static int markerWidthNum;
	public static int endSection;
	public static int gridHeight;
	public static int[] blockFlags;
	public static int[] blockLeft;
	public static int[] blockRight;
	public static int[] blockTop;
	public static int[] blockBottom;
	public static int[] speedTable;
	public static int[] accelTable;
	public static int[] speedBonusTable;
	public static byte carCount;
	public static boolean loopFlag;
	public static boolean lapFlag;
	public static int[][][] carData;
	public static char[][][] textBanks;
	public static int bonusStep;
	public static int bonusTotal;
	public static int extraPointCount;
	public static int[] extraColors;
	public static short[] extraX;
	public static short[] extraY;
	/**
	 * Returns the array built by loadTextBanks with no bounds or null check; a bank whose parse
	 * threw is null here, and calling this before loadTextBanks throws NullPointerException.
	 */
	public static final char[][] getTextBank(int bank) {
		return textBanks[bank];
	}

	/**
	 * readEntryOffset gives each bank's start in buf. There a little-endian 16-bit line count is
	 * followed by the lines, each a 16-bit length and that many single-byte characters. Example:
	 * bytes 02 00, 01 00 'A', 00 00 give two lines, "A" and an empty one.
	 */
	public static final void loadTextBanks(byte[] buf) {
		textBanks = new char[3][][];
		for (int bank = 0; bank < textBanks.length; bank++) {
			int p = readEntryOffset(buf, bank);
			try {
				short lines = (short) (buf[p] & 0xff | (buf[p + 1] & 0xff) << 8); p += 2;
				char[][] bankLines = new char[lines][];
				for (int j = 0; j < lines; j++) {
					short len = (short) (buf[p] & 0xff | (buf[p + 1] & 0xff) << 8); p += 2;
					char[] s = new char[len];
					for  (int j2 = 0; j2 < len; j2++) {
						// Each byte becomes one char by a plain cast, with no charset decoding.
						s[j2] = (char) buf[p + j2];
					}
					p += len;
					bankLines[j] = s;
				}
				// The bank is stored only after all its lines parse, so a read past the end of buf
				// leaves this bank null and the loop moves on to the next bank.
				textBanks[bank] = bankLines;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Only drops the reference so the lines can be collected; no other state changes.
	 */
	public static final void clearTextLines() {
		if (textLines != null) {
			textLines = null;
		}
	}
	/**
	 * loadTrack sets inputData just before calling decompressLzma and then parses decodeBuf, so
	 * the two fields are only meaningful around that call.
	 */
	public static byte[] inputData;
	public static byte[] decodeBuf;
	/**
	 * Indexed by the value getPakIndex returns for a resource name.
	 */
	public static byte[][] packData;
	/**
	 * Fills ten cars, each with 34 rows: row 0 holds seven header values, rows 1 to 32 hold three
	 * 16-bit values each, and row 33 holds a variable list of colours. A failure partway through
	 * one car leaves that car's remaining rows null and moves on to the next car.
	 */
	public static final void loadCarData() {
		carData = new int[10][][];
		int pid = getPakIndex("/CAR.pak");
		byte[] buf = packData[pid];
		for (int car = 0; car < carData.length; car++) {
			carData[car] = new int[34][];
			int offset = getEntryOffset(pid, car);
			try {
				// Parsing starts 23 bytes into the entry; those bytes are not read here.
				int p = offset + 23;
				carData[car][0] = new int[7];

				carData[car][0][0] = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8; p += 2;
				// One 16-bit word is split into three fields. Example: 0x5C0A gives bits 12 to 15
				// = 5, bits 10 to 11 = 3, and bits 0 to 9 = 10.
				int flags = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8; p += 2;
				carData[car][0][1] = (flags & 0xF000) >> 12;
				carData[car][0][2] = (flags & 0xC00) >> 10;
				carData[car][0][3] = (flags & 0x3FF);
				carData[car][0][4] = buf[p] & 0xFF; p++;
				carData[car][0][5] = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8; p += 2;
				// 32 rows of three 2-byte values consume 192 bytes before the colour count.
				for (int i = 1; i < 33; i++) {
					carData[car][i] = new int[3];
					for (int j = 0; j < 3; j++) {
						carData[car][i][j] = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8;
						p += 2;
					}
				}
				// The colour count comes after the triples, so header slot 6 is filled last, and
				// it sets the length of row 33.
				carData[car][0][6] = buf[p] & 0xFF; p++;
				carData[car][33] = new int[carData[car][0][6]];
				for (int k = 0; k < carData[car][0][6]; k++) {
					// Example: bytes 10 20 30 give 0xFF102030, fully opaque.
					carData[car][33][k] = 0xFF000000 | ((buf[p] & 0xff) << 16) | ((buf[(p + 1)] & 0xff) << 8) | buf[(p + 2)] & 0xff; p += 3;
				}
			} catch (Exception e) {
			}
		}
	}
	public static int headerColor;
	public static int fillColor;
	public static int accentColor;
	public static int fogColor;
	public static int fogStart2;
	public static int cameraSpread;
	public static int shopTimer;
	public static int pendingTimer;
	public static int checkoutTimer;
	public static int barColor;
	/**
	 * Decodes one track entry and sets every track-dependent field in the order the bytes appear.
	 * Before this runs, playerState[2] is read for point visibility and depthScale divides segment
	 * lengths. A zero depthScale throws at the first segment and ends loading there.
	 */
	public static final void loadTrack(int track) {
		int pid = getPakIndex("/TRACK.pak");
		byte[] buf = packData[pid];
		int offset = getEntryOffset(pid, track);
		inputData = buf;
		// decompressLzma is handed the raw pack through inputData, and every later read uses
		// decodeBuf, so these three lines must stay in this order.
		decompressLzma(offset);
		buf = decodeBuf;
		int p = 0;
		int i;
		carParams = new int[6];
		try {
			// Entries 0 to 2 are signed single bytes; entries 3 to 5 are unsigned 16-bit values.
			carParams[0] = buf[p++];

			headerColor = 0xFF000000 | (buf[p] & 0xff) << 16 | (buf[p + 1] & 0xff) << 8 | buf[(p + 2)] & 0xff; p += 3;
			fillColor = 0xFF000000 | (buf[p] & 0xff) << 16 | (buf[p + 1] & 0xff) << 8 | buf[(p + 2)] & 0xff; p += 3;
			accentColor = 0xFF000000 | (buf[p] & 0xff) << 16 | (buf[p + 1] & 0xff) << 8 | buf[(p + 2)] & 0xff; p += 3;
			fogColor = 0xFF000000 | (buf[p] & 0xff) << 16 | (buf[p + 1] & 0xff) << 8 | buf[(p + 2)] & 0xff; p += 3;
			fogStart2 = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8; p += 2;
			carParams[1] = buf[p++];
			carParams[2] = buf[p++];
			carParams[3] = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8; p += 2;
			carParams[4] = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8; p += 2;
			carParams[5] = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8; p += 2;
			// three colour triples that are not used
			p += 9;
			cameraSpread = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8; p += 2;
			shopTimer = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8; p += 2;
			// Two bytes here are skipped unread.
			p += 2;
			pendingTimer = 0xFF000000 | (buf[p] & 0xff) << 16 | (buf[p + 1] & 0xff) << 8 | buf[(p + 2)] & 0xff; p += 3;
			checkoutTimer = 0xFF000000 | (buf[p] & 0xff) << 16 | (buf[p + 1] & 0xff) << 8 | buf[(p + 2)] & 0xff; p += 3;

			// The low seven bits give layerCount and the top bit sets mirrored; a count of 0 makes
			// the enterStep division throw, which ends loading.
			byte b = buf[p++];
			layerCount = (byte) (b & 0x7F);
			mirrored = (b & 0x80) != 0;
			layerData = new byte[layerCount];

			byte laneData = (byte) (buf[p++] & 0xff);
			// edgeMargin is 16 percent of cameraSpread with truncation. Example: cameraSpread 100
			// gives edgeMargin 16, and then (84 << 1) / 3 layers gives enterStep 56.
			edgeMargin = cameraSpread * 16 / 100;
			enterStep = (cameraSpread - edgeMargin << 1) / layerCount;
			// For 2 to 4 layers this picks a first offset so that the steps sit evenly around
			// zero. Example with 3 layers and step 56: -56 - 28 + 28 = -56, giving offsets -56, 0
			// and 56. With 2 layers and step 84: -84 + 42 = -42, giving -42 and 42.
			if (layerCount == 2) introStep = -enterStep; else if (layerCount == 3) introStep = -enterStep - (enterStep >> 1); else if (layerCount == 4)
				introStep = -2 * enterStep;

			introStep += enterStep / 2;
			// high nibble and low nibble hold two lane bit masks
			maskHigh = (byte) ((laneData & 0xF0) >>> 4) & 0xF;
			maskLow = (byte) (laneData & 0xF);
			// bitCountLow counts maskLow bits below layerCount, and bitCountHigh counts bits set
			// in maskLow but clear in maskHigh. Example: laneData 0x15 with 3 layers gives
			// maskHigh 1 and maskLow 5, so bitCountLow 2 and bitCountHigh 1.
			bitCountLow = 0;
			bitCountHigh = 0;
			for (i = 0; i < layerCount; i++) {
				if ((maskLow >> i & 1) == 1) {
					bitCountLow++;
				}
			}
			for (i = 0; i < layerCount; i++) {
				if (((maskLow & ~maskHigh) >> i & 1) == 1) {
					bitCountHigh++;
				}
			}
			barColor = 0xFF000000 | (buf[p] & 0xff) << 16 | (buf[p + 1] & 0xff) << 8 | buf[(p + 2)] & 0xff; p += 3;
			int pointCount = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8; p += 2;
			trackLength = pointCount;
			pointX = new byte[trackLength];
			dayAngles = new byte[trackLength];
			pointZ = new byte[trackLength];
			for (i = 0; i < trackLength; i++) {
				// Shifting left by 2 and casting to byte keeps the low six input bits scaled by 4.
				// Example: 10 becomes 40, but 33 becomes 132, which wraps to -124.
				pointX[i] = (byte) (buf[p++] << 2);
				dayAngles[i] = (byte) (buf[p++] << 2);
				pointZ[i] = buf[p++];
			}
			floorColorA = 0xFF000000 | (buf[p] & 0xff) << 16 | (buf[p + 1] & 0xff) << 8 | buf[(p + 2)] & 0xff; p += 3;
			flashTimer = 0xFF000000 | (buf[p] & 0xff) << 16 | (buf[p + 1] & 0xff) << 8 | buf[(p + 2)] & 0xff; p += 3;
			ceilColorA = 0xFF000000 | (buf[p] & 0xff) << 16 | (buf[p + 1] & 0xff) << 8 | buf[(p + 2)] & 0xff; p += 3;
			ceilColorB = 0xFF000000 | (buf[p] & 0xff) << 16 | (buf[p + 1] & 0xff) << 8 | buf[(p + 2)] & 0xff; p += 3;
			markerColor = 0xFF000000 | (buf[p] & 0xff) << 16 | (buf[p + 1] & 0xff) << 8 | buf[(p + 2)] & 0xff; p += 3;
			gridHeight = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8; p += 2;
			endSection = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8; p += 2;
			markerWidthNum = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8; p += 2;
			cameraBaseX = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8; p += 2;
			focalLength = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8; p += 2;
			bonusStep = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8; p += 2;
			bonusTotal = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8; p += 2;
			extraPointCount = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8; p += 2;
			// With a count of 0 the three arrays are set to null, not left empty, so readers must
			// check for null.
			if (extraPointCount != 0) {
				extraColors = new int[extraPointCount];
				extraX = new short[extraPointCount];
				extraY = new short[extraPointCount];
				for (i = 0; i < extraPointCount; i++) {
					extraColors[i] = 0xFF000000 | (buf[p] & 0xff) << 16 | (buf[p + 1] & 0xff) << 8 | buf[(p + 2)] & 0xff;
					p += 3;
					extraX[i] = (short) (buf[p] & 0xff | (buf[p + 1] & 0xff) << 8);
					p += 2;
					extraY[i] = (short) (buf[p] & 0xff | (buf[p + 1] & 0xff) << 8);
					p += 2;
				}
			} else {
				extraColors = null; extraX = null; extraY = null;
			}
			// Each segment record is 14 bytes: six optional bytes, three 16-bit values and two
			// flag bytes.
			short segmentCount = (short) (buf[p] & 0xff | (buf[p + 1] & 0xff) << 8); p += 2;
			segmentStart = new int[segmentCount];
			segmentLength = new int[segmentCount];
			segmentOffset = new int[segmentCount];
			segmentFlagA = new byte[segmentCount];
			segmentFlagB = new byte[segmentCount];
			sceneryData = new byte[segmentCount][];
			backgroundData = new byte[segmentCount][];
			for (i = 0; i < segmentCount; i++) {
				byte b0 = buf[p++];
				byte b1 = buf[p++];
				byte b2 = buf[p++];
				byte r = buf[p++];
				byte g = buf[p++];
				byte b3 = buf[p++];

				// A value of -1 (0xFF) marks absence. Scenery is kept only when its first byte is
				// not -1; background is kept when any of its three bytes is not -1. Otherwise the
				// entry stays null.
				if (b0 != -1) {
					sceneryData[i] = new byte[3];
					sceneryData[i][0] = b0;
					sceneryData[i][1] = b1;
					sceneryData[i][2] = b2;
				}
				if ((r != -1) || (g != -1) || (b3 != -1)) {
					backgroundData[i] = new byte[3];
					backgroundData[i][0] = r;
					backgroundData[i][1] = g;
					backgroundData[i][2] = b3;
				}
				segmentStart[i] = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8;
				p += 2;
				segmentLength[i] = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8;
				p += 2;
				segmentOffset[i] = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8;
				p += 2;
				segmentFlagA[i] = buf[p++];
				segmentFlagB[i] = buf[p++];
				// The stored length is rescaled by 327680 / (depthScale * 100). Example: length 10
				// with depthScale 256 gives 3276800 / 25600 = 128.
				segmentLength[i] = (segmentLength[i] * 640 * 512 / (depthScale * 100));
			}
			objectCount = (short) (buf[p] & 0xff | (buf[p + 1] & 0xff) << 8); p += 2;
			objectPartCount = new byte[objectCount];
			objectParts = new short[objectCount][][];
			objectHeights = new int[objectCount];
			for (i = 0; i < objectCount; i++) {
				objectPartCount[i] = buf[p++];
				objectParts[i] = new short[objectPartCount[i]][];
				int h = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8;
				objectHeights[i] = (h);
				p += 2;
				// The leading type byte sets each part's payload. Type 0 has three signed bytes,
				// types 1 and 3 have four 16-bit values, type 2 has six, and type 4 has two.
				// Element 0 always keeps the type.
				for (int j = 0; j < objectPartCount[i]; j++) {
					byte b0 = buf[p++];
					if (b0 == 0) {
						objectParts[i][j] = new short[4];
						objectParts[i][j][0] = ((short) b0);
						objectParts[i][j][1] = ((short) buf[p++]);
						objectParts[i][j][2] = ((short) buf[p++]);
						objectParts[i][j][3] = ((short) buf[p++]);
					} else if (b0 == 1) {
						objectParts[i][j] = new short[5];
						objectParts[i][j][0] = ((short) b0);
						objectParts[i][j][1] = (short) (buf[p] & 0xff | (buf[p + 1] & 0xff) << 8);
						p += 2;
						objectParts[i][j][2] = (short) (buf[p] & 0xff | (buf[p + 1] & 0xff) << 8);
						p += 2;
						objectParts[i][j][3] = (short) (buf[p] & 0xff | (buf[p + 1] & 0xff) << 8);
						p += 2;
						objectParts[i][j][4] = (short) (buf[p] & 0xff | (buf[p + 1] & 0xff) << 8);
						p += 2;
					} else if (b0 == 2) {
						objectParts[i][j] = new short[7];
						objectParts[i][j][0] = ((short) b0);
						objectParts[i][j][1] = (short) (buf[p] & 0xff | (buf[p + 1] & 0xff) << 8);
						p += 2;
						objectParts[i][j][2] = (short) (buf[p] & 0xff | (buf[p + 1] & 0xff) << 8);
						p += 2;
						objectParts[i][j][3] = (short) (buf[p] & 0xff | (buf[p + 1] & 0xff) << 8);
						p += 2;
						objectParts[i][j][4] = (short) (buf[p] & 0xff | (buf[p + 1] & 0xff) << 8);
						p += 2;
						objectParts[i][j][5] = (short) (buf[p] & 0xff | (buf[p + 1] & 0xff) << 8);
						p += 2;
						objectParts[i][j][6] = (short) (buf[p] & 0xff | (buf[p + 1] & 0xff) << 8);
						p += 2;
					} else if (b0 == 3) {
						objectParts[i][j] = new short[5];
						objectParts[i][j][0] = ((short) b0);
						objectParts[i][j][1] = (short) (buf[p] & 0xff | (buf[p + 1] & 0xff) << 8);
						p += 2;
						objectParts[i][j][2] = (short) (buf[p] & 0xff | (buf[p + 1] & 0xff) << 8);
						p += 2;
						objectParts[i][j][3] = (short) (buf[p] & 0xff | (buf[p + 1] & 0xff) << 8);
						p += 2;
						objectParts[i][j][4] = (short) (buf[p] & 0xff | (buf[p + 1] & 0xff) << 8);
						p += 2;
					} else if (b0 == 4) {
						objectParts[i][j] = new short[3];
						objectParts[i][j][0] = ((short) b0);
						objectParts[i][j][1] = (short) (buf[p] & 0xff | (buf[p + 1] & 0xff) << 8);
						p += 2;
						objectParts[i][j][2] = (short) (buf[p] & 0xff | (buf[p + 1] & 0xff) << 8);
						p += 2;
					}
				}
			}
			spriteCount = (short) (buf[p] & 0xff | (buf[p + 1] & 0xff) << 8); p += 2;
			spriteFlags = new byte[spriteCount];
			spriteIds = new short[spriteCount];
			for (i = 0; i < spriteCount; i++) {
				spriteFlags[i] = buf[p++];
				spriteIds[i] = (short) (buf[p] & 0xff | (buf[p + 1] & 0xff) << 8);
				p += 2;
			}
			// There is one flag word per track point; a 0 stored here hides that point.
			pointFlags = new short[trackLength];

			for (i = 0; i < trackLength; i++) {
				short f = (short) (buf[p] & 0xff | (buf[p + 1] & 0xff) << 8); p += 2;
				// Only words whose top nibble is 6 take this path. Their low 11 bits index
				// spriteFlags, and that byte, read unsigned, indexes backgroundData.
				if ((f & 0xF000) == 24576) {
					// in player modes 1 and 3 sprites with a background type other than 0 or 1 are hidden
					byte b0 = spriteFlags[f & 0x7FF];
					int j = b0 & 0xFF;
					// A null backgroundData entry at this index throws NullPointerException, which
					// ends loading at this point.
					byte r = backgroundData[j][2];
					if (((playerState[2] == 1) || (playerState[2] == 3)) && (r != 0) && (r != 1))
						pointFlags[i] = 0;
					else
						pointFlags[i] = f;
				} else {
					pointFlags[i] = f;
				}
			}
			carCount = buf[p++];

			// Two rows more than carCount are allocated; the extra rows are not filled here and
			// stay all zero.
			Racer.slotStats = new int[carCount + 2][];
			for (i = 0; i < carCount + 2; i++) {
				Racer.slotStats[i] = new int[7];
			}
			for (i = 0; i < carCount; i++) {
				// The bytes arrive in the order of entries 0, 1, 2, 5, 3. Entry 4 starts as a copy
				// of entry 5, and entry 6 starts at -1.
				Racer.slotStats[i][0] = buf[p++];
				Racer.slotStats[i][1] = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8; p += 2;
				Racer.slotStats[i][2] = buf[p++];
				Racer.slotStats[i][5] = buf[p++];
				Racer.slotStats[i][3] = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8; p += 2;
				Racer.slotStats[i][4] = Racer.slotStats[i][5];
				Racer.slotStats[i][6] = -1;
				// Entry 0 becomes value * 256 / 100, so 50 becomes 128, and entry 2 is multiplied
				// by 1000.
				Racer.slotStats[i][0] = (short) (((int) Racer.slotStats[i][0] << 8) / 100);
				Racer.slotStats[i][2] *= 1000;
			}
			// These three tables are fixed constants, set the same way for every track rather than
			// read from the file.
			speedTable = new int[3];
			speedTable[0] = 76800;
			speedTable[1] = 69120;
			speedTable[2] = 64000;
			accelTable = new int[3];
			accelTable[0] = 32768;
			accelTable[1] = 29184;
			accelTable[2] = 26880;
			speedBonusTable = new int[3];
			speedBonusTable[0] = 0;
			speedBonusTable[1] = 2560;
			speedBonusTable[2] = 5120;
			loopFlag = false;
			lapFlag = false;
		} catch (Exception e) {
			// Any parse error stops loading at that field. Fields read before it hold the new
			// track's values, and later fields keep their previous or default values.
			e.printStackTrace();
		}
	}

	/**
	 * The char literals are sizes: '\024' is 20 slots, '\n' gives 10 cells per row, and '\b' gives
	 * 8 blocks. Each call replaces all the arrays with new zeroed ones.
	 */
	public static final void allocateSlots() {
		objectTypeIndex = new int['\024'];
		objectWorldX = new int['\024'];
		objectDepth = new int['\024'];
		objectWorldY = new int['\024'];
		objectWidths = new int['\024'];
		objectOffsetsX = new int['\024'];
		objectHeights2 = new int['\024'];
		objectClipTop = new int['\024'];
		rowCounts = new short['\024'];
		rowCells = new short['\024']['\n'];
		rowItemKeys = new int['\024']['\n'];
		ballX = new int['\024'];
		ballY = new int['\024'];
		ballZ = new int['\024'];
		ballSpeed = new int['\024'];
		ballRadius = new int['\024'];
		ballMass = new int['\024'];
		blockFlags = new int['\b'];
		blockLeft = new int['\b'];
		blockRight = new int['\b'];
		blockTop = new int['\b'];
		blockBottom = new int['\b'];
	}
}
