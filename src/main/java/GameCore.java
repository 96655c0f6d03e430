/*
 * A full-screen canvas that keeps the game's shared state in static fields and uses it for several
 * jobs. It draws the race overlay each frame: header and bottom bar, a turn arrow, the speed
 * readout, prompts and a stage badge. It records key presses as per-slot counters in keyHeld. It
 * builds racer stats from pak entries with the player's upgrades applied, and it loads or frees
 * sprite and font banks and road images. Every loader puts the pak bytes in inputData, calls
 * decompressLzma and reads the output from decodeBuf, so loads must not overlap.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCore extends FullCanvas implements Runnable {
	/* ---- Race state that Racer keeps here: respawn blink, debris, helicopter beam, dash, speed average ---- */
	public static boolean showCar;
	public static int visibleTime;
	public static int hitTimer;
	public static int hitDirX;
	public static int hitDirY;
	public static boolean autoDrive;
	public static boolean simpleMode;
	public static boolean useShadow;
	public static int chaserTime;
	public static boolean canSpawn;
	public static boolean showBeam;
	public static int colorValue;
	public static int beamTargetX;
	public static int beamSway;
	public static int playerScreenY;
	public static int smokeTimer;
	public static int driftPush;
	public static int avgTime;
	public static int avgCount;
	public static int avgSum;
	public static long leftTapTime;
	public static long rightTapTime;
	public static boolean dashLeft;
	public static boolean dashRight;
	/** The cars that block the police car's lanes (Racer.computeLanes). */
	public static Racer[] allRacers;
    /**
     * Shared drawing target for every method here; it must be set before any drawing call, since
     * each one dereferences it directly.
     */
	/**
	 * Replaced on every paint, so drawing helpers must not be called before the first paint
	 * reaches update().
	 */
	public static Graphics graphics;
    /**
     * Frame counter; renderFrame uses flags % 6 to choose which HUD element to refresh in that
     * frame.
     */
	public static int flags;
	public static long startTime, elapsedTime;
    /**
     * Time added to the per-event accumulators in applyEvent, each of which pays out once it
     * passes 1000.
     */
    /**
     * Elapsed time for the current frame, added to crashTimer and bonusTimer; updateRespawn sets
     * it to 0 on every frame that it keeps waiting.
     */
	public static int frameDelta;
    /**
     * Set by screen changes and resets that need a full repaint; updateConfirmMenu clears it on
     * entry and uses it to put the cursor back on item 0.
     */
	public static boolean needsRedraw;
    /**
     * Step reached in the hidden key sequence of updateMainMenu, from 0 to 4.
     */
	public static int counter;
	public static int currentTrackVolume;
    /**
     * Per-race settings read by the loaders: [0] picks the car banks, [1] is passed to loadTrack,
     * [2] chooses the mode (3 loads fixed banks, 1 looks up levelTable), [4] is the body layer
     * mode, and [5], [6] and [7] each add an extra layer when positive.
     */
    /**
     * Index 0 is the car group, 2 is the mode variant and 3 is the price index; slots 4 to 11 hold
     * upgrade levels, and slots 4 to 7 also choose sprite modes and groups in drawCarSprites.
     */
    /**
     * Index 2 is the race mode (0–3) that triggerHint and updateSpawns branch on; index 3 chooses
     * which chasers mode 1 spawns and which shopPrices entry awardBonus pays.
     */
    /**
     * Element 5 equal to 1 makes drawSpritePart skip every sprite part whose flag byte has bit
     * 0x40 set.
     */
  /**
   * Slot 0 holds the car, 1 the stage, 3 the shop row and 4+category each upgrade category's slot.
   * Slot 4 also holds the car's colour on the car screen, so colour and category 0 share it. Slot
   * 2 is compared with 3 to choose the screen after a stage.
   */
    /**
     * Index 0 holds the entry passed to drawCarSprites when the shop and checkout screens draw
     * their car preview.
     */
	public static int[] playerState;
	public static int cameraX2;
    /**
     * Meter value, clamped to at most 500 in applyEvent and drawn as a bar up to 68 pixels wide.
     */
	public static int carX;
    /**
     * Gear from 0 to 8; applyEvent never raises it above 8.
     */
	public static int gear;
    /**
     * Compared with raceStageLimit: once it exceeds the limit, updateLaneTargets returns at once
     * and advanceScene stops updating the focus racer's track and state.
     */
	public static byte raceStage;
	public static int countdown;
	public static int delay;
	public static Animation hero, dialogBox, cacheA, cacheB, arrowSprite;
	public static int lastFlags;
	public static int headerColor, barColor;
    /**
     * Per-track-point flags, indexed by a racer's trackPos; the low two bits select the turn
     * arrow, 0 meaning none.
     */
    /**
     * Per-segment bits; drawRoad tests 0x10 to draw only the middle half of each strip.
     */
	public static byte[] pointZ;
    // ==========================================
    // 3. 赛道对象 (Track Objects)
    // ==========================================
    /**
     * Racer the camera follows; its trackPos, subPos and posX drive updateCamera, and the other
     * racers' collision calls are made against it.
     */
	public static Racer focusEntry;
	public static boolean isTurbo;
	public static boolean busy;
	public static int detailThreshold;
    /**
     * inputData is the compressed source handed to decompressLzma and decodeBuf holds its output;
     * both are overwritten by every load.
     */
	/**
	 * loadTrack sets inputData just before calling decompressLzma and then parses decodeBuf, so
	 * the two fields are only meaningful around that call.
	 */
	public static byte[] inputData, decodeBuf;
	/**
	 * Indexed by the value getPakIndex returns for a resource name.
	 */
    /**
     * One loaded pack per slot from getPakIndex; null means the pack is not loaded or has been
     * dropped.
     */
    // ==========================================
    // 4. 资源管理 (Resource Management)
    // ==========================================
	public static byte[][] packData;
    /**
     * The bank arrays below are all indexed by bank id; a packIndex entry of -1 marks a bank as
     * cleared.
     */
	public static int[] packIndex;
    /**
     * Width and height for each sprite's glyphs, indexed by glyph number and read as unsigned
     * bytes; drawSpriteClipped copies them into drawWidth and drawHeight.
     */
 //Number of frames in a given sprite
	public static byte[][] glyphWidths;
 //Contains the dimensions of each frame
	public static byte[][] glyphHeights;
    /**
     * Bits 6 and 7 select the pixel encoding, and drawSpriteClipped only draws encoding 0.
     */
 //Contains the dimensions of each frame
    /**
     * Per frame marker: 64 after a 255 byte, or the top bit combined with the low byte of a 32-bit
     * value after a 254 byte, otherwise zero.
     */
	public static byte[][] glyphFlags;
    /**
     * The number of parts in each frame, while charGlyphStarts gives the index of the frame's
     * first part record in frameData.
     */
    /**
     * Per glyph: the number of parts, and the index of the first part in frameData's four-byte
     * records.
     */
	public static byte[][] charGlyphCounts;
	public static short[][] charGlyphStarts;
    /**
     * Each part is a 4-byte record holding the glyph index, a signed x offset, a signed y offset
     * and a flag byte whose low three bits set the orientation.
     */
    /**
     * Four-byte records whose first byte is a frame index; text code also reads byte 1 of the
     * array as the font's spacing adjustment.
     */
	public static byte[][] frameData;
	public static byte[][] sequenceFrameCounts;
    /**
     * Each sequence step points at a 5-byte record in extraData, where byte 0 is the frame number
     * and the low nibble of byte 4 holds flip flags.
     */
	public static short[][] frameSequences;
    /**
     * Five-byte records; getFrameDuration reads byte 1 of a record.
     */
	public static byte[][] extraData;
    /**
     * Indexed [sprite][layer][colour]; loadSprite allocates ten layer slots and fills layerCounts
     * of them.
     */
	public static short[][][] paletteTable;
	public static byte[][] pixelData;
    /**
     * Start of each frame inside pixelData, read as an unsigned 16-bit value.
     */
	public static short[][] pixelOffsets;
    /**
     * Raw character maps for the three font sets, copied undecompressed by loadFonts.
     */
    /**
     * Indexed [font - 71][character code] to give a glyph index; only the low 8 bits of a char are
     * used.
     */
	public static byte[][] charMap;
	public static boolean gameOver2;
	public static byte[] keyHeld;
    /**
     * Current screen or mode. Values 1 to 3 are loading, 4 to 10 title and menu screens, and
     * higher values are reached through the menu choices.
     */
	public static int gameState;
	public static boolean exiting;
	public static long elapsedMillis;
	// graphics
	public static boolean running;
	public static int damageLevel;
	public static int pressedKey;
	public static int releasedKey;
	public static int heldKeys;
    /**
     * releaseTiles clears rows 0 to 9 of this array, so when it is not null it must have at least
     * ten rows.
     */
    /**
     * Indexed [car][row][column]. Row 0 holds base stats: speed, model suffix, brand index, hp,
     * time in tenths, weight and default sprite mode. Later rows are part options, with the price
     * in thousands in column 1 and a packed modifier in column 2.
     */
  /**
   * Per car, [0][6] is the colour count and [33][i] the colour values, and row 1+category*4+slot
   * keeps an upgrade's text index in [0] and its price in thousands in [1]. The code treats 65535
   * in [0] as an empty slot.
   */
	public static int[][][] carData;
	public static int menuCursor;
	public static boolean bonusAwarded;
	public static boolean bonusReached;
	public static int money;
	public static int gearboxMask;
	public static int loadProgress;
  /**
   * Same bit layout as ownedUpgrades; a set bit makes that upgrade row blink while idle.
   */
	public static int[] laneOffsets;
    /**
     * For each car group, eight 4-bit fields, each meant to have one bit set that marks that
     * slot's level from 0 to 3.
     */
	public static int[] laneWidths;
    /**
     * Value of carX at the last meter needsRedraw; drawBar draws only the strip between the two.
     */
	public static int carY;
    /**
     * Progress toward the next gear, where every full 100 becomes one gear step in applyEvent.
     */
	public static int carSpeed;
    /**
     * Score shown on the HUD; lastPower holds the value last drawn.
     */
	public static int bonusScore;
	public static int carHealth;
	public static int carFuel;
	public static int maxHealth;
	public static int maxFuel;
	public static int menuOffset;
    /**
     * Message timer: a positive value means a message is showing, and it must fall to -3000 or
     * below before events 1 to 5 may show a new one.
     */
	public static int menuIndex;
	public static long elapsedMillis2;
	public static int selectedOption;
	public static boolean isFinished;
	public static int frameCount;
    /**
     * updateSkyLayers reads it at index angle*2048/1440, with angles of up to 1799 after a 360
     * offset, so indices reach 2558.
     */
	public static short[] sineTable;
	public static DirectGraphics directGraphics;
	public static Animation largeFont;
	public static Animation gaugeSprite;
	public static Animation nitroSprite;
	public static Animation labelSprite;
	public static Animation effects;
	public static Animation signSprite;
	public static Animation rivalSprite;
	public static Animation opponentSprite;
	public static Animation shadowSprite;
//obiecte bin
	public static Animation[] sprites;
    /**
     * Points total drawn as " PTS"; addPoints raises it and lastPoints holds the value last drawn.
     */
	public static byte cameraMode;
	public static byte lastPoints;
    /**
     * Width in pixels of the gear bar as last drawn.
     */
	public static int displayBar;
    /**
     * Bar width captured at a downshift; 0 means no downshift animation is pending.
     */
	public static int bestLap;
	public static int bestScore;
	public static char[][] textTable;
    /**
     * Shifted into 16.16 fixed point and divided by a segment's depth to give the projection
     * scale.
     */
    /**
     * Multiplied into every projection scale as (focalLength << 16) / depth, so doubling it
     * doubles all projected offsets from the screen centre.
     */
	public static int focalLength;
	public static int cameraZ;
	public static int baseOffset;
    /**
     * trackLength shifted left 8 bits, which gives 8 fractional bits; step 18 sets 1100, so this
     * becomes 281600.
     */
	public static int trackLengthFixed;
	public static int dayOffset;
    /**
     * Together with subPosition, this gives the camera's segment and its position within it (0 to
     * 999), both set by updateCamera; drawRoad starts its walk at this segment.
     */
	public static int currentIndex;
    /**
     * Focus racer's lateral position; drawRoad shifts each road strip by a share of it.
     */
	public static int cameraX;
	public static int previousSegment;
    /**
     * Near depth limit for projection; a positive value keeps the divisions by depth away from
     * zero.
     */
	public static int clipLeft;
	public static Image backBuffer;
	public static int baseLineY;
	public static int backgroundHeight;
	public static int endSection;
	public static int gridHeight;
	public static Racer[] enemyObjects;
	public static boolean gameOver;
	public static Racer bonusObject;
	public static int gridSize;
	public static Racer rightEntry;
	public static Racer[] rivals;
	public static Racer barrierGroup;
	public static Racer[] buildingGroups;
	public static int stageTimer;
    /**
     * Number of rows of Racer.slotStats that updateLaneTargets ranks.
     */
	public static byte carCount;
    /**
     * Rank computed by updateLaneTargets; it holds -1 only while that method is running.
     */
	public static byte currentControl;
	public static byte lastShiftIndex;
	public static int lastCarCount;
	public static int bonusCounter;
	public static boolean rivalPassed;
    /**
     * Read in pairs: in mode 1, car index c uses entry c*2+1 as the opponent variant.
     */
	public static byte[] levelTable;
	public static int carVariant;
    /**
     * switchTrack sets this only after a start call succeeds, and it reads it to compare
     * priorities.
     */
	public static int currentTrack;
	public static Animation backgroundPanel;
	public static int resultRound;
    /**
     * Time left in the downshift bar animation, which starts at 4000 and runs toward 0.
     */
	public static int pendingLap;
	public static long lastFrameTime;
	public static int frameCounter;
	public static int gameMode;
	public static int menuSelection;
    /**
     * Sets the blink phase in drawNitroScreen: the indicator is visible while tickCount % 100 is
     * below 50, which is half of each 100-tick cycle.
     */
	public static long tickCount;
	public static char[][] textLines;
	public static int depthScale;
    /**
     * Reused by the credits screen to hold the current y of each scrolling line slot, and set to
     * null again when the credits close.
     */
	public static int[] carParams;
	public static byte layerCount;
	public static int edgeMargin;
	public static int enterStep;
	public static int introStep;
	public static int bitCountLow;
	public static int bitCountHigh;
	public static int maskHigh;
	public static int maskLow;
    /**
     * Countdown values; advanceScene subtracts dt only while a value is positive, so a timer can
     * end below zero by up to dt - 1.
     */
	public static int[] layerData;
    /**
     * Number of track segments; every segment index wraps to 0 on reaching it.
     */
	public static int trackLength;
    /**
     * Per track point angle change, added to the running pitch in units of 1440 per turn.
     */
    /**
     * Per-segment turn amount; updateCamera scales it by 16 and by the share of the 1000-unit
     * segment travelled to change heading.
     */
	public static byte[] pointX;
    /**
     * Per track point absolute bank angle, offset by dayOffset before use.
     */
    /**
     * Per-segment values that updateCamera interpolates into dayOffset.
     */
	public static byte[] dayAngles;
	public static boolean mirrored;
	public static short objectCount;
    /**
     * Part count of each model; objectParts holds the parts, where element 0 is the part kind and
     * the remaining elements are coordinates or colour channels read by drawPolygons.
     */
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
    /**
     * Per-type flags; projectBlocks treats types whose value is 4096 or 4097 as boxes and uses the
     * low bit as the box kind.
     */
    /**
     * Per-type words: the high nibble selects the drawer (0x2000 facet, 0x3000 item), bit 0x800
     * mirrors a facet, and the low 11 bits index its tables.
     */
	public static short[] pointFlags;
    /**
     * World data for each of the eight segments: the track point index, the start position in x,
     * depth and y, and the x, depth and y steps to the segment's end.
     */
	public static int[] objectTypeIndex;
    /**
     * Per-slot position relative to the camera: objectWorldX is lateral, objectDepth along the
     * view and objectWorldY height; drawRoad reads slot i as the i-th segment ahead.
     */
	public static int[] objectWorldX;
	public static int[] objectDepth;
	public static int[] objectWorldY;
    /**
     * Extents used by drawRoad to get a segment's far end: objectWidths is added to the depth,
     * objectOffsetsX to the lateral value and objectHeights2 to the height.
     */
	public static int[] objectWidths;
	public static int[] objectOffsetsX;
	public static int[] objectHeights2;
    /**
     * Written by drawRoad for each visible slot with the running objectClipY.
     */
	public static int[] objectClipTop;
    /**
     * Per-row draw lists indexed by distance from viewStart: the first rowCounts[row] entries of
     * rowItems[row] hold a car kind, with an array index shifted left by 12, and rowLaneX holds
     * the matching lateral positions.
     */
    /**
     * Each row's bucket: rowCounts gives how many slots of rowCells[row] and rowItemKeys[row] are
     * filled, and the queue methods keep that count at or below rowCells[row].length.
     */
    /**
     * Only cleared per segment by updateSkyLayers.
     */
	public static short[] rowCounts;
    /**
     * Per-row cells packing a kind in the low 12 bits and an array index above them. rowCounts
     * gives how many are used.
     */
	public static short[][] rowCells;
    /**
     * These are sort keys that run parallel to rowCells; sortRowItems orders each row so the
     * larger keys come first.
     */
	public static int[][] rowItemKeys;
    /**
     * Screen data per segment: ballX, ballY and ballZ hold the near end's screen x, even-rounded
     * screen y and projected width; ballRadius, ballSpeed and ballMass hold the same values for
     * the far end.
     */
    /**
     * Screen x, y and width of each slot's near edge, with segFar* holding the far edge; drawRoad
     * interpolates between them row by row.
     */
	public static int[] ballX;
	public static int[] ballY;
	public static int[] ballZ;
	public static int[] ballRadius;
	public static int[] ballSpeed;
	public static int[] ballMass;
	public static int cameraBaseX;
	public static int floorColorA;
	public static int ceilColorA;
	public static int ceilColorB;
	public static int markerColor;
	public static int markerWidthNum;
    /**
     * In drawItemRows, the low two bits pick the block's role: 2 widens the drawn envelope, 1
     * widens the block by its margins and fills the gaps, and 0 or 3 is skipped; blockLeft,
     * blockRight, blockTop and blockBottom give its edges.
     */
    /**
     * Output of projectBlocks: 0 when an object was not projected, otherwise kind + 1 in bits 0-1
     * and the fog level; blockLeft through blockBottom hold its screen box.
     */
    /**
     * Per-object words: the low two bits give the segment kind (1 marker, 2 road band), and bits 8
     * to 15 hold its fog amount.
     */
	public static int[] blockFlags;
	public static int[] blockLeft;
	public static int[] blockRight;
	public static int[] blockTop;
	public static int[] blockBottom;
	public static int[] speedTable;
	public static int[] accelTable;
	public static int[] speedBonusTable;
	public static boolean loopFlag;
	public static boolean lapFlag;
	public static char[][][] textBanks;
	public static int extraPointCount;
	public static int[] extraColors;
	public static short[] extraX;
	public static short[] extraY;
    /**
     * Objects deeper than viewCenterY are blended toward this colour, linearly up to depth 8000;
     * viewCenterY must differ from 8000 because 8000 - viewCenterY is a divisor.
     */
	public static int fogColor;
	public static int fogStart2;
    /**
     * Used as a lateral half-width: blocks and shadows span objectWorldX ± cameraSpread, and
     * drawRoad divides playerX by twice this value.
     */
	public static int cameraSpread;
	public static int shopTimer;
	public static int pendingTimer;
	public static int checkoutTimer;
	public static long timer;
	public static long timerLast;
	public static int carBrakeLevel;
	public static boolean audioFlashOn;
	public static int loadingProgress;
	public static boolean colorsFlashOn;
	public static int soundOnOff;
	public static int loadingState;
	public static int selection;
	public static int subSelection;
	public static int level;
	public static boolean isMenuMode;
	public static int[] textTableIndex;
    /**
     * levelTypes and bestTimes are indexed by level; the loaders reset level to 0 and store the
     * current gameState in levelTypes[0].
     */
	public static int[] levelTypes;
	public static int[] bestTimes;
	public static int[][][] frames;
	public static String[] menuStrings;
	public static int split;
	public static int options;
	public static int chase;
	public static int state2;
	public static int state3;
	public static byte currentBackground;
/**
 * Filled by buildSineTable with values stored at half scale; sineAt and cosineAt double them back.
 */
	public static Image backgroundImage;
	public static Animation sprites2[];
//imagini
	public static int skyHeight;
	public static int fadeColorHigh;
	public static int fadeColorLow;
    /**
     * With grfxH, this is the inclusive range of projected road widths that get a strip;
     * rows whose width falls outside it are stepped over without drawing.
     */
	public static int grfxB;
	public static int grfxH;
/**
 * Set by placeSprite from depth and then passed to animate.
 */
	public static int currentLayer;
/**
 * Used by the LZMA decoder as its adaptive probability array, and by drawHorizon as a scratch
 * pixel row, so drawing the horizon overwrites any decoder state.
 */
	public static short [] tree;
/**
 * Read position in decodeBuf; bitValue is the range-coder code value and decompressionPayload2 is
 * its current range.
 */
	public static int decompressionPayload1;
	public static long bitValue;
	public static long decompressionPayload2;
	public static int halfPeriod;
	public static int quarterPeriod;
	public static int dialogYOffset;
  /**
   * Cleared after a frame with no selection change, so later frames skip the static parts.
   */
    /**
     * Forces a full repaint of the options and shop screens; lastCursor holds the cursor at the
     * last repaint, so only the changed rows get redrawn.
     */
	public static boolean menuDirty;
/**
 * Key state indexed by key slot; a negative entry means the key is down, and slot 0 is never read
 * by the key helpers here.
 */
    /**
     * In the pause menu, a negative value at index 3 or 4 counts as a left/right press, and index
     * 3 picks the direction.
     */
    /**
     * A negative entry counts as a pressed key in every check here.
     */
  /**
   * Every branch here acts on a negative entry, so a negative value is what the code takes as a
   * press of that key index.
   */
    /**
     * One byte per key index; a negative value is treated as pressed by every check in these
     * screens.
     */
	/**
	 * Both arrays have 15 slots. keyStates is the snapshot update() saw, and keyHeld is the live
	 * counter that paint ages after each frame.
	 */
	public static byte[] keyStates;
	public static DirectGraphics activeDirectGraphics;
	public static DirectGraphics dg;
    /**
     * Used as a needsRedraw countdown by the menus (values of 1 or more repaint). Music switching and
     * menuDirty clearing wait until it is negative.
     */
	public static int transitionStep;
	public static boolean paused;
	public static String[] carInfo;
    /**
     * Tallies indexed by stat or cue; addBoost adds to them, and entries 24 to 27 record how many
     * items checkUnlocks newly unlocked.
     */
    /**
     * Shop data: entries 0..7 use counters[2i] as count and counters[2i+1] as price, entries 8..12
     * use counters[16..20], entry 13 uses counters[21]. counters[22] picks a textTable offset,
     * counters[23] is the amount shown with " $", and counters[24..27] are the four counts listed
     * by showSummary.
     */
    /**
     * Result slots written by awardBonus and updateRespawn: 20 holds the prize just added, 21 the
     * bonus kept after respawns, 22 the rank or pass tier, and 23 the bonus total.
     */
	public static int[] counters;
	public static boolean altLabelMode;
	public static int unlockedCars;
	/** bonus */
	public static int unlockedStages;
    /**
     * Number of selectable mode entries in updateOptionsMenu, also the navigation limit passed to
     * handleKeyNavigation.
     */
	public static int frameCounterOptions;
  /**
   * One bit mask per car, with bit category*4+slot set when owned; category 2, slot 3 is bit 11,
   * and 8 categories of 4 slots fill all 32 bits.
   */
	public static int[] enemySlots;
  /**
   * Bit i set makes car i's neighbour icon blink; it is cleared when that car is left or
   * confirmed.
   */
	public static int newCarFlags;
	public static int rank;
	public static int lastPower;
	public static int moveTimer;
    /**
     * Gear digit currently on screen; drawBar compares it with gear to decide whether to needsRedraw.
     */
	public static int cursorX;
	public static int cursorY;
	public static int boostTimer;
	public static int maxTime;
    /**
     * Text id of the current message, always event + 18 when set by applyEvent; 18 stands for a
     * blank strip.
     */
	public static int menuCount;
	public static int lastMessageId;
	public static short bonusPoints;
	public static int brakeValue;
	public static int[] gearboxCosts;
	public static String[] brandNames;
	public static int retryCount;
	public static int currentMode;
	public static int stage;
	public static int stageStep;
	public static int confirmSource;
	public static int[] auxValues;
	public static int[] auxLimits;
	public static int keyCode;
	public static int cameraY;
	public static int lapTime;
	public static int raceTime;
	public static int lapTimer;
	public static int rankValue;
    /**
     * Counts up by frameDelta while awardBonus waits; payout happens only after it passes 5000.
     */
	public static long bonusTimer;
	public static int musicTrack;
	public static short[] trackShape;
	public static Image offscreen;
	public static Graphics offscreenGraphics;
    /**
     * The three gauges each gain 30 when a nitro run ends with refillCount above 0, and each is
     * capped at 119.
     */
	public static int gaugeLeft;
	public static int gaugeRight;
	public static int gaugeCenter;
    /**
     * Counts down in updateNitroTime; drawNitroScreen fills its bar in proportion to 1800 minus
     * this value, so 1800 is a full run.
     */
	public static int nitroTimer;
	public static boolean nitroActive;
	public static int barStart;
	public static int barEnd;
	public static int rowOffset;
	public static int frameCount2;
	public static int menuAnim;
	public static boolean finalRivalGone;
	public static int playerSpeed;
	public static boolean crashed;
	public static boolean crashScreenShown;
    /**
     * The value 2 chooses the alternate crash layout and skips the soft-key changes.
     */
	public static byte screenLayout;
	public static int crashTimer;
    /**
     * Distance ahead at which the final rival spawns; it is compared with trackLength, passed to
     * placeAt after multiplying by 1000, and grows by 30 after a reason-1 respawn.
     */
	public static int rivalLead;
	public static int[] rankPrizes;
    /**
     * Progress value from the previous updateSpawns call in modes 0 and 2, used to spawn chasers
     * only when a threshold is crossed.
     */
	public static int prevProgress;
	public static int chaserTimerA;
	public static int chaserTimerB;
	public static int lastCursor;
    /**
     * drawCrashScreen draws its text only when this is -36 or screenLayout is 2.
     */
	public static int softKeyRight;
	public static int returnScreen;
	public static int refillCount;
	public static boolean suspended;
    // ==========================================
    // 1. 静态变量 (Static Variables)
    // ==========================================
    /**
     * The sprite that drawChars selects for glyphs; drawChars saves the previous value and puts it
     * back after every call.
     */
  /**
   * The draw methods set this to backgroundSprite just before each background drawSprite call and
   * back to null right after, so the switch lasts only for that one call.
   */
    /**
     * Set to backgroundPanel just around each backdrop drawSprite call and reset to null right
     * after.
     */
	public static Animation currentSprite;
	public static int timerA;
	public static int timerB;
	public static int panelLeft;
	public static int panelTop;
	public static Graphics bufferGraphics;
	public static byte[] volumeTable;
    // ==========================================
    // 5. 音频系统 (Audio System)
    // ==========================================
	public static byte[] trackPriorities;
    /**
     * These are indexes into trackStreams and trackPlayers that preloadTracks prefetches in mode
     * 2; the range of loadTracks used in mode 4 is bounded by this array's length.
     */
	public static int[] preloadTrackIds;
	public static int[] loadTracks;
    /**
     * Slot t is a view of the BGM.pak bytes for track t, filled by preloadTracks.
     */
	public static ByteArrayInputStream[] trackStreams;
    /**
     * Slots 0 to 10 are per-track players, and slot 11 is the shared player that switchTrack
     * reloads for tracks whose type bits are not 2.
     */
	public static Player[] trackPlayers;
	public static Player musicPlayer;
    // ==========================================
    // 6. 精灵系统 (Sprite System)
    // ==========================================
	public static short[] paletteCopy;
    /**
     * drawSpriteClipped uses the pre-decoded tiles of currentSprite only when its layer equals
     * this value.
     */
    /**
     * Palette layer that decodeFrame uses; a negative or unloaded layer falls back to 0.
     */
	public static int paletteIndex;
    // ==========================================
    // 7. 图像变换系统 (Image Transformation)
    // ==========================================
	public static int[] pixelOps;
    /**
     * This is scratch space for the pixel block being drawn, and it is set back to null after each
     * drawSpriteClipped call.
     */
	public static short[] rawPixels;
	public static int drawWidth;
	public static int drawHeight;
    // ==========================================
    // 8. 视图与游戏状态 (View & Game State)
    // ==========================================
    /**
     * drawRoad saves these, draws with the offset set to zero while adding the saved values to
     * each strip position itself, and then restores them.
     */
	/** Used in GameCore::setViewOffset(); */
	public static int viewOffsetX;
	/**
	 * Holds the vertical translation currently applied by setViewOffset; the clip helpers subtract
	 * it along with viewOffsetX.
	 */
	public static int viewOffsetY;
	public static boolean muted;
	public static Graphics screenGraphics;
	public static int panelBottom;
	public static boolean extraLift;
	public static int layerCounts[];
    /**
     * Format code that decides how decodeFrame reads pixelData.
     */
	public static short spriteTypes[];
    /**
     * Buffer used to get the number string currently being drawn.
     */
	public static final char textBuffer[] = new char[10];
	public static int iconWidth;
	public static int textHeight;
    /**
     * Palette layer that drawChars switches to while it draws glyphs.
     */
	public static int textPalette;
	public static int menuState;
	public static int selected;
	public static int sceneLeft;
	public static int sceneTop;
	public static int sceneRight;
	public static int sceneBottom;
	public static int baseLineX;
	public static int viewWidth;
	public static int viewHeight;
	public static int cameraDistance;
	public static int heading;
    /**
     * updateSkyLayers uses it both as the negated starting depth and to scale the first point's
     * angle by (1000 - subPosition)/1000.
     */
	public static int subPosition;
	public static int previousSubPos;
	public static int clipTop;
	public static int clipBottom;
    /**
     * Screen row of the horizon; projected heights are subtracted from it.
     */
    /**
     * Depth where fog starts. drawFacet scales fog linearly from here to depth 8000.
     */
	public static int viewCenterY;
    /**
     * Horizontal background offset, kept in 0..176 and derived from heading.
     */
    // ==========================================
    // 2. 赛道与渲染数据 (Track & Rendering Data)
    // ==========================================
	public static int backgroundScroll;
	public static int screenShift;
    /**
     * Two sets of road strip images; drawRoad alternates sets by segment parity and picks an image
     * within a set by projected width.
     */
	public static Image[][] pathImages;
    /**
     * Screen row just above the road painted so far; drawRoad starts each farther segment no lower
     * than two rows above it.
     */
	public static int roadClipY;
	public static int blockHeight;
	public static boolean demoMode;
    /**
     * When set, advanceScene skips the barrier tick and the focus racer's track and state steps.
     */
	public static boolean isBusy;
	public static int angleScale;
	public static int objectClipY;
    /**
     * Working values reused by the drawing methods below; each call overwrites them, so a value
     * read after a call is whatever the last step left behind.
     */
	public static int indexk;
	public static int topz;
	public static int yTerrain;
	public static int flipY;
	public static int pointLftYDeg;
	public static int pointRgtYDeg;
	public static int pointRgtW;
	public static int toppx;
	public static int bottompx;
	public static int widthStep;
	public static int lBound;
	public static int pointLftX;
	public static int pointRgtX;
	public static int pointLftY;
	public static int pointRgtY;
	public static int pointLftZ;
	public static int pointRgtZ;
	public static int lineStartX;
	public static int lineEndX;
	public static int trackOffsX;
	public static int screenX;
	public static int trkOffsX;
	public static int stripWidth;
	public static Image[] roadStrips;
	public static int shadowWorldX1;
	public static int shadowWorldX2;
	public static int faceLeftX;
	public static int faceRightX;
	public static int spriteProjX;
	public static int depthValue;
	public static int spriteProjY;
	public static int projScale2;
	public static int projScale;
    /**
     * Scratch colour shared by the draw methods; it is always set just before graphics.setColor.
     */
	public static int colorToggle;
	public static int blockLeftX;
	public static int blockRightX;
	public static int blockTopY;
	public static int plx1;
	public static int blockBottomY;
	public static int tmp1;
	public static int partIndex;
	public static int fogAlpha;
	public static int polyScreenX1;
	public static int polyScreenX2;
	public static int polyScreenX3;
	public static int vertexOffset;
	public static short[] currentPolygon;
    /**
     * Passed as the argument to the per-racer collision and state calls in the draw* helpers.
     */
	public static int cameraPosition;
	public static int enemyIndex;
	public static int lineY;
	public static long frameStartTime;
	public static boolean cheatEnabled;
	public static int eventCode;
	public static String[] messageLines;
	public static boolean firstVisit;
	public static int queueLength;
	public static int[] lookupTable;
	public static int unlockState;
	public static byte settingByte;
	public static int layoutWidth;
	public static int layoutHeight;
	public static int cameraTilt;
	public static int gaugeMin;
	public static int roadWidth;
	public static int frontShade;
	public static int sideShade;
	public static int highlightLevel;
	public static int floorColorB;
	public static int facetLeftX;
	public static int facetRightX;
	public static int scaleB;
	public static int blockPrevLeftX;
	public static int blockPrevRightX;
	public static int blockPrevTopY;
	public static int blockPrevBottomY;
	public static int cameraDeltaX;
	public static int faceDeltaX;
	public static int loopIndex;
    /**
     * Shared scratch value. It is a mirror flag in drawFacet, a second colour in drawSegment, the
     * cell counter in renderRow, and a pending cursor in updateFrame.
     */
	public static int laneIndex;
	public static int angleCos;
	public static int sectionSpacing;
	public static boolean secondaryFlag;
	public static int frameDelay;
	public static boolean refreshDetails;
	public static int points;
	public static short currentId;
	public static int anchorX;
	public static int anchorY;
	public static int areaWidth;
	public static int areaHeight;
	public static int offsetX;
	public static int offsetY;
	public static int scrollX;
	public static int scrollY;
	public static byte[] stageTextIndex;
	public static int[] stagePrices;
	public static int[] carPrices;
	public static int[] shopPrices;
	public static byte[][] carResources;
	public static String[] upgradeLabels;
	public static int scratch;
	public static int scratchCar;
	public static int lowerItem;
	public static int upperItem;
	public static boolean forceStageRedraw;
	public static boolean pausedState;
	public static int stateTimer;
	public static String[] itemNames;
	public static int pendingTicks;
	public static int ticks;
	public static short pendingSpriteId;
	public static int pendingCount;
	public static int wheelSpread;
	public static int leftHalfWidth;
	public static int timerLimit;
	public static int startDelay;
	public static int checkpoint;
	public static int curTime;
	public static int fogEnd;
    /**
     * Bit set whose meaning depends on the screen. In the main menu, bit 0 restarts cacheA and bit
     * 1 restarts cacheB. In the shop, bits 4+2i and 5+2i mark entry i as available.
     */
	public static int buttonFlags;
	public static String[] summaryLines;
	public static String[] scrollLines;
	public static int previousCameraY;
	public static boolean bonusMode;
	public static Graphics[][] pathGraphics;
/**
 * Only row 0 is used, with one entry per 12-pixel sky band that drawHorizon draws, in band order.
 */
	public static DirectGraphics[][] layerGraphics;
	public static int shakeTimer;
	public static int[][] startPositions;
	public static int[][] endPositions;
	public static short[] palette;
	public static byte[] sinTable;
	// shake x, y variables
	public static byte  shakeX, shakeY, shakeMode;
	public static short shakeDuration, shakeElapsed, shakeBaseX, shakeBaseY;
	/**
	 * True while the constructor fills fields, and paint returns immediately while it is set.
	 */
	private static boolean loading;
	public static Random rng;
	public static int randomValue;
	public static long frameStart;
	public static boolean blinkOn;
	public static int[][] spawnTable;
	public static boolean shown;
	public static Graphics clipGraphics;
	public static DirectGraphics pixelSource;
	public static short[] pixelBuffer;
	public static long freeKb;
	public static long usedKb;
	public static long totalKb;



    public static final void drawFrame() {

        // The view offset is reset first so the fixed header and bar coordinates below are screen
        // coordinates.
        setViewOffset(0, 0);

        dialogBox.spriteId = 1;

        // The header and bottom bar are repainted only when needsRedraw is set; otherwise their
        // previous pixels stay on screen.
        if (needsRedraw) {
            graphics.setColor(headerColor);
            setClipRect(0, 0, 176, 36);
            fillClippedRect(0, 0, 176, 36);
            graphics.setColor(barColor);
            setClipRect(0, 180, 176, 24);
            graphics.fillRect(0, 180, 176, 24);
            setClipRect(0, 0, 176, 36);
            graphics.setColor(16777215);
            graphics.drawLine(0, 21, 176, 21);
            graphics.setColor(2128330);
            graphics.drawLine(0, 20, 176, 20);
        }


        // The play area lies between the 36-pixel header and the bar that starts at 180.
        setClipRect(0, 36, 176, 144);


        if (delay <= 0 && raceStage <= detailThreshold && (playerState[2] != 3 || !isFinished())) {
            int i;
            // The arrow group is changed only when the low bits differ from last frame's, so a
            // running arrow animation is not restarted every frame. For example, a flag byte of 6
            // gives i = 2 and group 1.
            if ((i = pointZ[focusEntry.trackPos] & 3) != 0) {
                if ((lastFlags & 3) != i)
                    arrowSprite.setGroup(i - 1);
                arrowSprite.advance(88, 60);
            }
            // The whole byte is kept, but only its low two bits are compared on the next frame.
            lastFlags = pointZ[focusEntry.trackPos];

        }
        renderFrame();
        setClipRect(0, 179, 176, 24);

        // The speed box is cleared and redrawn on a full needsRedraw, while drifting, or when stopped,
        // which also paints the zero reading.
        if (needsRedraw || focusEntry.drift != 0 || focusEntry.velocity == 0) {
            graphics.setColor(barColor);
            fillClippedRect(138, 189, 22, 10);
            drawNumber(scalePixels(focusEntry.velocity), 71, 166, 201, 40);

        }
        setClipRect(0, 0, 176, 36);

        // The prompt appears only while carX is exactly 500 and playerState[2] is neither 1 nor 3;
        // bit 3 of inputFlags picks group 15 or 17.
        if (playerState[2] != 3 && playerState[2] != 1 && carX == 500) {
            if ((flags >> 3 & 1) == 0)
                dialogBox.setGroup(15);
            else
                dialogBox.setGroup(17);
            dialogBox.advance(88, 101);

        }
        setClipRect(0, 36, 176, 144);
        int i = 0;
        // The stage badge stacks three groups at the same point: the stage number (raceStage 1
        // gives group 29), group 28, then 26 or 27 depending on playerState[2]. Since i stays 0,
        // they all land at y 163.
        if (countdown > 0 && !busy && raceStage <= detailThreshold && gameState != 45 && isTurbo) {
            dialogBox.setGroup(29 + raceStage - 1);
            i = 0;
            dialogBox.advance(158, 155 + 8 + i);
            dialogBox.setGroup(28);
            dialogBox.advance(156, 155 + 8 + i);
            if (playerState[2] == 1)
                dialogBox.setGroup(26);
            else
                dialogBox.setGroup(27);
            dialogBox.advance(156, 155 + 8 + i);
        }
    }


    // keyHeld: positive while a key is held (counts up), negative once released
    public final void keyPressed(int keyCode) {
        // Presses are dropped after game over, in gameState 42, for key code -10 and while
        // exiting.
        if (gameOver2)
            return;
        if (gameState == 42)
            return;
        if (keyCode == -10)
            return;
        if (exiting)
            return;
        try {
            Thread.sleep(1L);
        } catch (Exception exception) {
        }
        byte index = keyToIndex(keyCode);
        // A slot that is already positive is held, so a repeat event does not restart its count.
        if (keyHeld[index] > 0)
            return;
        byte saved = keyHeld[index];
        // Any other held key is marked released, so only the newest key counts as held.
        for (byte i = 0; i < 15; i++) {
            if (keyHeld[i] > 0)
                keyHeld[i] *= -1;
        }

        keyHeld[index] = saved;
        // A fresh press starts from 0 and ends at 1; the 126 cap keeps the byte counter from
        // passing its 127 maximum.
        if (keyHeld[index] < 0)
            keyHeld[index] = 0;
        if (keyHeld[index] < 126)
            keyHeld[index]++;

    }


    public final void keyReleased(int keyCode) {
        if (gameOver2)
            return;
        if (exiting)
            return;
        byte index = keyToIndex(keyCode);
        // Negating rather than zeroing keeps how long the key was held, only with the released
        // sign.
        if (keyHeld[index] > 0)
            keyHeld[index] *= -1;

    }

    // Maps soft keys, arrows and number keys onto shared input slots
    private byte keyToIndex(int key) {
        // Several codes share a slot: -1 and '2' both give 1, '1' and '7' give 5, '3' and '9' give
        // 6. Any unlisted code falls into slot 0, so keyHeld needs at least 15 entries.
        switch (key) {
            case -1:
                return 1;
            case -3:
                return 3;
            case -2:
                return 2;
            case -4:
                return 4;
            case -5:
                return 7;
            case -7:
                return 9;
            case -6:
                return 8;
            case 35:
                return 11;
            case 42:
                return 10;
            case 48:
                return 14;
            case 49:
                return 5;
            case 50:
                return 1;
            case 51:
                return 6;
            case 52:
                return 3;
            case 53:
                return 7;
            case 54:
                return 4;
            case 55:
                return 5;
            case 56:
                return 2;
            case 57:
                return 6;
        }
        return 0;
    }

    public static final void clearKeys() {
        for (int i = 0; i < 15; i++) {
            keyHeld[i] = 0;
        }
    }

    /**
     * Reads racer entry i from the named pak into racer. Any exception, such as a short entry, is
     * swallowed and leaves the racer partly filled.
     */
    public static final void loadRacer(String pakName, int i, Racer racer) {
        int pakIndex = getPakIndex(pakName);
        byte[] pakData = packData[pakIndex];
        int entryOffset = getPakEntryOffset(pakIndex, i);
        racer.reset(0, 0);
        try {
            // The entry's first two bytes are skipped.
            entryOffset++;
            entryOffset++;
            for (int slot = 0; slot <= 4; slot++) {
                int value;
                // Each byte is read as signed and shifted left 8. For example, 0xFE becomes -2 and
                // then -512.
                if ((value = pakData[entryOffset++] & 255) > 127)
                    value = -(256 - value);
                racer.accelTable[slot] = value << 8;
            }

            for (int slot = 0; slot <= 4; slot++) {
                int value;
                // Slot 1 is a little-endian 16-bit value; the other slots are one byte doubled.
                if (slot == 1) {
                    value = pakData[entryOffset] & 255 | (pakData[entryOffset + 1] & 255) << 8;
                    entryOffset += 2;
                } else
                    value = (pakData[entryOffset++] & 255) * 2;
                // Adding 18, half of 36, rounds the division. A byte of 50 gives 100, and (256000
                // + 18) / 36 = 7111.
                racer.speedTable[slot] = (value * 2560 + 18) / 36;
            }

            racer.stats = new short[10];
            // These bytes are not masked, so they are read as signed before scaling.
            racer.stats[0] = (short) (pakData[entryOffset++] * 10);
            racer.stats[1] = (short) (pakData[entryOffset++] * 10);
            racer.stats[2] = (short) (pakData[entryOffset++] * 100);
            racer.stats[3] = (short) (pakData[entryOffset++] * 100);
            racer.stats[4] = (short) pakData[entryOffset++];
            racer.stats[5] = (short) (pakData[entryOffset++] * 10);
            racer.stats[6] = (short) (pakData[entryOffset++] * 10);
            racer.stats[7] = (short) pakData[entryOffset++];
            racer.stats[8] = (short) pakData[entryOffset++];
            racer.stats[9] = (short) pakData[entryOffset++];
            entryOffset += 7;

            // Base values, so upgrades scale from the unmodified stats
            short[] stats = new short[racer.stats.length];
            System.arraycopy(racer.stats, 0, stats, 0, stats.length);
            int[] accelTable = new int[racer.accelTable.length];
            System.arraycopy(racer.accelTable, 0, accelTable, 0, accelTable.length);
            int[] speedTable = new int[racer.speedTable.length];
            System.arraycopy(racer.speedTable, 0, speedTable, 0, speedTable.length);
            // After 96 skipped bytes come 48 little-endian words, four groups of 12, one group per
            // upgrade category.
            entryOffset += 96;
            short[] upgradeWords = new short[48];
            for (int w = 0; w < 48; w++) {
                upgradeWords[w] = (short) (pakData[entryOffset] & 255 | (pakData[entryOffset + 1] & 255) << 8);
                entryOffset += 2;
            }

            // playerState[8..11] pick a level within each group. The word at 12k + level*3 + 2
            // holds the kind in its top 3 bits and a 13-bit amount; for example, 0x2032 is kind 1
            // with amount 50. Levels above 3 would reach into the next group. Level 0 reads a word
            // but applies nothing.
            int upgradeSlot1 = playerState[8];
            short word1;
            int upgradeLane1 = ((word1 = upgradeWords[0 + upgradeSlot1 * 3 + 2]) & 57344) >> 13;
            int upgradePos1 = (word1 & 8191) >> 0;
            if (upgradeSlot1 > 0)
                applyUpgrade(racer, upgradeLane1, upgradePos1, stats, accelTable, speedTable);
            int upgradeSlot2 = playerState[9];
            short word2;
            int upgradeLane2 = ((word2 = upgradeWords[12 + upgradeSlot2 * 3 + 2]) & 57344) >> 13;
            int upgradePos2 = (word2 & 8191) >> 0;
            if (upgradeSlot2 > 0)
                applyUpgrade(racer, upgradeLane2, upgradePos2, stats, accelTable, speedTable);
            int upgradeSlot3 = playerState[10];
            short word3;
            int upgradeLane3 = ((word3 = upgradeWords[24 + upgradeSlot3 * 3 + 2]) & 57344) >> 13;
            int upgradePos3 = (word3 & 8191) >> 0;
            if (upgradeSlot3 > 0)
                applyUpgrade(racer, upgradeLane3, upgradePos3, stats, accelTable, speedTable);
            int upgradeSlot4 = playerState[11];
            short word4;
            int upgradeLane4 = ((word4 = upgradeWords[36 + upgradeSlot4 * 3 + 2]) & 57344) >> 13;
            int upgradePos4 = (word4 & 8191) >> 0;
            if (upgradeSlot4 > 0) {
                applyUpgrade(racer, upgradeLane4, upgradePos4, stats, accelTable, speedTable);
            }
            // The byte after the upgrade words is the spin value.
            racer.spin = pakData[entryOffset];
        } catch (Exception e) {
        }
        // When playerState[2] is 3 the flipped flag keeps its previous value; otherwise only
        // entries 2 and 7 are flipped.
        if (playerState[2] != 3) {
            if (i == 2 || i == 7)
                racer.flipped = true;
            else
                racer.flipped = false;
        }
    }

    /**
     * Adds percent of b[i] to a[i] with integer division, which truncates toward zero: a base of
     * 1000 at -15 adds -150.
     */
    public static final void addScaled(int[] a, int[] b, int i, int percent) {
        a[i] += (b[i] * percent) / 100;
    }

    /**
     * Same as addScaled, but the compound assignment silently narrows the sum to a short.
     */
    public static final void addScaledShort(short[] a, short[] b, int i, int percent) {
        a[i] += (b[i] * percent) / 100;
    }

    /**
     * amount is a percentage of the base values, and kinds outside 0 to 4 change nothing. Kind 1
     * raises speed slots 1 to 4, leaving slot 0. Kinds 2 and 3 trade acceleration slot 1 against
     * stats[4] in opposite directions; kind 3 also adds amount*10 to stats[2] directly, not from a
     * base. Kind 4 lowers stats 0 and 1.
     */
    public static final void applyUpgrade(Racer racer, int kind, int amount, short[] stats, int[] accel, int[] speed) {
        switch (kind) {
            case 0:
                addScaled(racer.accelTable, accel, 1, amount);
                break;
            case 1:
                for (int slot = 1; slot <= 4; slot++)
                    addScaled(racer.speedTable, speed, slot, amount);
                break;
            case 2:
                addScaled(racer.accelTable, accel, 1, -amount);
                addScaledShort(racer.stats, stats, 4, amount);
                break;
            case 3:
                addScaled(racer.accelTable, accel, 1, amount);
                addScaledShort(racer.stats, stats, 4, -amount);
                racer.stats[2] += (amount * 10);
                break;
            case 4:
                addScaledShort(racer.stats, stats, 0, -amount);
                addScaledShort(racer.stats, stats, 1, -amount);
                break;
        }
    }

    public static final void loadFonts() {
        int pakIndex = getPakIndex("/FONT.pak");
        byte[] bankData = packData[pakIndex];
        for (int glyphSet = 0; glyphSet <= 2; glyphSet++) {
            // Font sets 0 to 2 use pak entries 3 to 5.
            int glyphId = glyphSet == 0 ? 3 : glyphSet == 1 ? 4 : 5;
            int start = getPakEntryOffset(pakIndex, glyphId);
            // An entry's length is the gap to the next entry's offset.
            int length = getPakEntryOffset(pakIndex, glyphId + 1) - getPakEntryOffset(pakIndex, glyphId);
            charMap[glyphSet] = new byte[length];
            System.arraycopy(bankData, start, charMap[glyphSet], 0, length);
        }
        // The compressed font tables go into banks 71 to 73, which freeAssets does not clear.
        loadTable("/FONT.pak", 0, 71);
        loadTable("/FONT.pak", 1, 72);
        loadTable("/FONT.pak", 2, 73);
    }

    /**
     * Each case loads one bank or does one setup step; cases 2 and 3 do nothing.
     */
    public static final void loadAssets(int i) {

        switch (i) {
            case 0:
                loadTable("/INTERFACE.pak", 1, 69);
                break;

            case 1:
                loadTable("/INTERFACE.pak", 3, 89);
                break;

            case 2:
                break;

            case 3:
                break;

            case 4:
                loadTable("/INTERFACE.pak", 4, 70);
                break;

            case 5:
                loadTable("/SPRITE1.pak", 0, 38);
                break;

            case 6:
                loadTable("/SPRITE1.pak", 1, 39);
                break;

            case 7:
                loadTable("/SPRITE1.pak", 2, 40);
                break;

            case 8:
                loadTable("/SCENERY.pak", 0, 84);
                break;

            case 9:
                loadTable("/INTERFACE.pak", 6, 1);
                break;

            case 10:
                cacheA = new Animation();
                cacheB = new Animation();
                break;
            case 11:
                System.gc();
        }
    }

    public static final void freeAssets() {
        // The cached animations are marked type -1 before their references are dropped.
        if (cacheA != null) {
            cacheA.spriteId = -1;
        }
        if (cacheB != null) {
            cacheB.spriteId = -1;
        }
        cacheA = null;
        cacheB = null;
        // These are exactly the banks that loadAssets fills.
        clearBank(69);
        clearBank(89);
        clearBank(70);
        clearBank(38);
        clearBank(39);
        clearBank(40);
        clearBank(84);
        clearBank(1);
        System.gc();
    }

    /**
     * The entry's first 2 bytes are skipped before decompression. The decoded data is parsed into
     * bankId, and the return value is always 1.
     */
    public static final int loadTable(String pakName, int id, int bankId) {

        int pakIndex = getPakIndex(pakName);
        byte[] pakData = packData[pakIndex];
        int pakOffset = getPakEntryOffset(pakIndex, id);
        pakOffset += 2;
        inputData = pakData;
        decompressLzma(pakOffset);
        loadSprite((short) bankId, decodeBuf, 0);
        return 1;

    }

    public static final void clearBank(int i) {
        // Only the bank arrays are reset; charMap is not touched, so the font maps survive.
        packIndex[i] = -1;
        glyphWidths[i] = null;
        glyphHeights[i] = null;
        charGlyphCounts[i] = null;
        charGlyphStarts[i] = null;
        frameData[i] = null;
        sequenceFrameCounts[i] = null;
        frameSequences[i] = null;
        extraData[i] = null;
        paletteTable[i] = null;
        pixelData[i] = null;
        pixelOffsets[i] = null;
        glyphFlags[i] = null;
    }

    // Builds an image buffer: 2-byte header, palette, then 16 rows of 64 pixels
    // (rows stored bottom-up unless flag 0x20 is set); null on malformed data
    public static final byte[] decodeRoadImage(int id) {

        byte[] pixels = null;
        int pakIndex = getPakIndex("/ROAD.pak");
        byte[] pakData = packData[pakIndex];
        int pakOffset = getPakEntryOffset(pakIndex, id);
        inputData = pakData;
        decompressLzma(pakOffset);
        byte[] p = decodeBuf;
        int readPos = 0;

        try {
            // The header is 18 bytes, which the readPos steps add up to. p[0] counts extra header
            // bytes, p[3..4] counts black palette entries, p[5..6] counts palette entries to read,
            // and p[17] holds the flags.
            readPos++;
            int paletteSize1Local = p[0] & 255;
            readPos++;
            int paletteSize2 = 0;
            readPos++;
            int paletteSize3 = 0;

            int paletteCount = p[3] & 255 | (p[4] & 255) << 8;
            readPos += 2;

            int paletteEntriesToUse = p[5] & 255 | (p[6] & 255) << 8;
            readPos += 2;
            readPos++;
            int paletteSize5 = 0;
            readPos += 8;
            int rows = 16;
            readPos++;
            int yGap = 0;
            readPos++;
            int flip = p[17] & 255;
            // When p[0] is 0 readPos is already 18, so both cases equal 18 + p[0].
            if (paletteSize1Local != 0)
                readPos = 18 + paletteSize1Local;
            // 1794 bytes are 2 size bytes, 768 palette bytes for 256 entries and 1024 pixels, the
            // 64 by 16 image written into the first two bytes.
            pixels = new byte[1794];
            int pIdx = 0;
            pIdx++;
            pixels[0] = 64;
            pIdx++;
            pixels[1] = 16;
            for (; paletteCount != 0; paletteCount--) {
                pixels[pIdx++] = 0x00;
                pixels[pIdx++] = 0x00;
                pixels[pIdx++] = 0x00;
            }

            for (; paletteEntriesToUse != 0; paletteEntriesToUse--) {
                int r = p[readPos++] & 255;
                int g = p[readPos++] & 255;
                int b = p[readPos++] & 255;
                // Each stored RGB triple is written out in reverse order, blue first.
                pixels[pIdx++] = (byte) b;
                pixels[pIdx++] = (byte) g;
                pixels[pIdx++] = (byte) r;
            }

            int u;
            // Pixels always start at 770, after 256 palette entries, so the two palette counts
            // must total at most 256. 1730 is 770 + 15*64, the last row, from which rows are
            // filled upward.
            if ((flip & 32) == 0)
                u = 1730;
            else
                u = 770;
            for (; rows != 0; rows--) {
                System.arraycopy(p, readPos, pixels, u, 64);
                readPos += 64;
                if ((flip & 32) == 0)
                    u -= 64;
                else
                    u += 64;
            }
            return pixels;
        } catch (Exception e) {
            // Any read past the end of the decoded data ends in a null result.
            pixels = null;
        }
        return pixels;
    }

	/*
	 * A full-screen canvas that keeps the whole game's state in static fields and loads or frees the
	 * memory-heavy race and menu resources in small numbered steps. preloadStage runs the start-up and
	 * menu steps; most of them act only when gameState is 1, and its step 0 creates the shared
	 * Animation objects that every later step uses. loadStage is called with rising indices 0 to 19
	 * and returns false after the last one; step 7 creates focusEntry, which steps 8 and 11 to 16
	 * read. unloadStage frees what loadStage built and reloads the menu sprites. releaseTiles drops
	 * the car data and several menu layers, and it is the first work loadStage does.
	 */


    // Runs one loading step of the race stage; returns false after the last step.
    public static final boolean loadStage(int i1) {
        System.gc();
        try {
            Thread.sleep(7L);
        } catch (Exception exception) {
        }
        // Indices outside 0 to 19 reach default and return true without doing anything, so the
        // caller must stop when step 19 returns false.
        switch (i1) {
            case 0:
                // Frees car data and menu layers first. The banks cleared below include slots 69,
                // 70, 88 and 89, which preloadStage steps 13, 15 and 19 filled.
                releaseTiles();
                for (int i = 4; i < 10; i++)
                    clearBank(i);

                clearBank(70);
                clearBank(37);
                clearBank(69);
                clearBank(88);
                clearBank(89);
                System.gc();
                break;
            case 1:
                textTable = getTextBank(2);
                break;
            case 2:
                cameraMode = 0;
                menuIndex = 18;
                menuOffset = 0;
                displayBar = 0;
                bestLap = 0;
                // effects is created in preloadStage step 0, so that step must already have run.
                effects.spriteId = 1;
                effects.ended = true;
                currentControl = -1;
                lastShiftIndex = -1;
                lastCarCount = -1;
                elapsedMillis2 = 0L;
                detailThreshold = 3;
                focalLength = 128;
                // 0x8000 is 32768.
                cameraZ = 0x8000;
                break;
            case 3:
                loadTrack(playerState[1]);
                break;
            case 4:
                loadBackground();
                break;
            case 5:
                loadSceneryTiles();
                break;
            case 6:
                heading = 0;
                dayOffset = 0;
                currentIndex = 0;
                subPosition = 360;
                cameraX = 0;
                previousSegment = currentIndex;
                previousSubPos = subPosition;
                backgroundScroll = 0;
                baseLineY = 58;
                clipLeft = 500;
                viewCenterY = 116;
                initSpawnTable();
                startTime = System.currentTimeMillis();
                elapsedMillis = 0L;
                System.gc();
                gameOver = true;
                stageTimer = 0;
                break;
            case 7:
                // Later code fills slots 0 to 7 of this racer's sprites array. Steps 8 and 11 to
                // 16 all dereference focusEntry, so this step must run before them.
                focusEntry = new Racer(0, 8);
                focusEntry.sprites[0] = new Animation();
                // Mode 3 always uses car bank 10 and table 12 in slot 50. Otherwise car c uses
                // table 2+c in slot 40+c; for example, car 3 loads table 5 into slot 43.
                if (playerState[2] == 3) {
                    loadRacer("/CAR.pak", 10, focusEntry);
                    loadTable("/SPRITE1.pak", 12, 50);
                    focusEntry.sprites[0].spriteId = 50;
                    focusEntry.sprites[0].mode = 0;
                    focusEntry.sprites[0].loadLayer(50, 0, false, true);
                } else {
                    loadRacer("/CAR.pak", 0 + playerState[0], focusEntry);
                    loadTable("/SPRITE1.pak", 2 + playerState[0], 40 + playerState[0]);
                    // The slot number is stored in elapsedMillis and handed to loadLayer;
                    // unloadStage clears the same slot, 50 or 40+c, to match.
                    focusEntry.sprites[0].spriteId = (short) (40 + playerState[0]);
                    focusEntry.sprites[0].mode = (byte) playerState[4];
                    focusEntry.sprites[0].loadLayer(40 + playerState[0], focusEntry.sprites[0].mode, false, false);

                }
                focusEntry.subPos = focusEntry.trackPos = 0;
                focusEntry.sprites[1] = new Animation();
                loadTable("/SPRITE1.pak", 0, 38);
                focusEntry.sprites[1].spriteId = 38;
                focusEntry.sprites[1].loadLayer(38, 0, true, true);
                // The group depends on the racer's flipped flag: 7 when flipped, 5 otherwise.
                focusEntry.sprites[1].setGroup(focusEntry.flipped ? 7 : 5);
                focusEntry.sprites[2] = new Animation();
                loadTable("/SPRITE1.pak", 1, 39);
                focusEntry.sprites[2].spriteId = 39;
                focusEntry.sprites[2].loadLayer(39, 0, true, true);
                focusEntry.sprites[4] = new Animation();
                focusEntry.sprites[4].spriteId = 39;
                // Slot 4 holds no data of its own. It copies slot 2 and shares slot 39.
                focusEntry.sprites[4].copyFrom(focusEntry.sprites[2]);
                break;

            case 8:
                // Mode 3 marks the three optional layers with -1 so none of them is loaded.
                // unloadStage then skips them and the bank clears for 53 to 68.
                if (playerState[2] == 3) {
                    Animation animation = focusEntry.sprites[6];
                    Animation animation1 = focusEntry.sprites[7];
                    focusEntry.sprites[5].spriteId = -1;
                    animation1.spriteId = -1;
                    animation.spriteId = -1;
                } else {
                    int i = -1;
                    // For each optional layer the slot is always the table number plus 38. For
                    // example, car 4 with playerState[5] > 0 loads table 18 into slot 56. Car 2,
                    // and any unlisted car, keeps -1 and loads nothing.
                    if (playerState[5] > 0) {
                        switch (playerState[0]) {
                            case 0:
                                loadTable("/SPRITE1.pak", 15, 53);
                                i = 53;
                                break;
                            case 1:
                                loadTable("/SPRITE1.pak", 16, 54);
                                i = 54;
                                break;
                            case 3:
                                loadTable("/SPRITE1.pak", 17, 55);
                                i = 55;
                                break;
                            case 4:
                                loadTable("/SPRITE1.pak", 18, 56);
                                i = 56;
                                break;
                            case 5:
                                loadTable("/SPRITE1.pak", 19, 57);
                                i = 57;
                                break;
                            case 2:
                            default:
                                i = -1;
                                break;
                        }
                    }
                    focusEntry.sprites[5].spriteId = (short) i;
                    // This layer takes the body's colour mode, while the next two take their level
                    // minus one, so level 1 gives mode 0.
                    focusEntry.sprites[5].mode = focusEntry.sprites[0].mode;
                    // The -1 is still stored in elapsedMillis, so the layer is left unloaded, and
                    // unloadStage releases it only when its loaded flag is set.
                    if (i != -1)
                        focusEntry.sprites[5].loadLayer(i, focusEntry.sprites[0].mode, false, true);
                    i = -1;
                    if (playerState[6] > 0) {
                        switch (playerState[0]) {
                            case 0:
                                loadTable("/SPRITE1.pak", 26, 64);
                                i = 64;
                                break;
                            case 1:
                                loadTable("/SPRITE1.pak", 27, 65);
                                i = 65;
                                break;
                            case 3:
                                loadTable("/SPRITE1.pak", 28, 66);
                                i = 66;
                                break;
                            case 4:
                                loadTable("/SPRITE1.pak", 29, 67);
                                i = 67;
                                break;
                            case 5:
                                loadTable("/SPRITE1.pak", 30, 68);
                                i = 68;
                                break;
                            case 2:
                            default:
                                i = -1;
                                break;
                        }
                    }
                    focusEntry.sprites[7].spriteId = (short) i;
                    focusEntry.sprites[7].mode = (byte) (playerState[6] - 1);
                    if (i != -1)
                        focusEntry.sprites[7].loadLayer(i, playerState[6] - 1, false, true);
                    i = -1;
                    // This layer has one more car entry than the other two: car 6 maps to table 25
                    // and slot 63.
                    if (playerState[7] > 0) {
                        switch (playerState[0]) {
                            case 0:
                                loadTable("/SPRITE1.pak", 20, 58);
                                i = 58;
                                break;
                            case 1:
                                loadTable("/SPRITE1.pak", 21, 59);
                                i = 59;
                                break;
                            case 3:
                                loadTable("/SPRITE1.pak", 22, 60);
                                i = 60;
                                break;
                            case 4:
                                loadTable("/SPRITE1.pak", 23, 61);
                                i = 61;
                                break;
                            case 5:
                                loadTable("/SPRITE1.pak", 24, 62);
                                i = 62;
                                break;
                            case 6:
                                loadTable("/SPRITE1.pak", 25, 63);
                                i = 63;
                                break;
                            case 2:
                            default:
                                i = -1;
                                break;
                        }
                    }
                    focusEntry.sprites[6].spriteId = (short) i;
                    focusEntry.sprites[6].mode = (byte) (playerState[7] - 1);
                    if (i != -1)
                        focusEntry.sprites[6].loadLayer(i, playerState[7] - 1, false, true);
                }
                break;
            case 9:
                // Creates six racers of kind 4. This step loads no sprites for them.
                buildingGroups = new Racer[6];
                for (int j = 0; j < 6; j++)
                    buildingGroups[j] = new Racer(4, 1);

                break;
            case 10:
                enemyObjects = new Racer[1];
                for (int k = 0; k < 1; k++) {
                    enemyObjects[k] = new Racer(2, 0);
                    // Stats 5 and 6 hold 250 and 350 here, while the barrier in step 14 uses 500
                    // and 350.
                    enemyObjects[k].stats = new short[10];
                    enemyObjects[k].stats[5] = 250;
                    enemyObjects[k].stats[6] = 350;
                }

                rivalSprite = new Animation();
                loadTable("/SPRITE1.pak", 14, 52);
                rivalSprite.spriteId = 52;
                rivalSprite.loadLayer(52, 0, true, true);
                break;
            case 11:
                // Picks the opponent variant: normally the player's car index, in mode 1 the
                // levelTable entry (car 2 reads entry 5), and in mode 3 always 0.
                carVariant = playerState[0];
                if (playerState[2] == 1) {
                    carVariant = levelTable[carVariant * 2 + 1];
                }
                if (playerState[2] == 3)
                    carVariant = 0;
                rivals = new Racer[2];
                for (int l = 0; l < 2; l++) {
                    rivals[l] = new Racer(1, 0);
                    // Both panels load the player's own car bank, not carVariant.
                    loadRacer("/CAR.pak", playerState[0], rivals[l]);
                }

                opponentSprite = new Animation();
                // Only modes 1 and 3 load a table of their own, into slot 40+carVariant. Other
                // modes reuse the player's body slot, which step 7 already loaded.
                if (playerState[2] == 1 || playerState[2] == 3) {
                    loadTable("/SPRITE1.pak", 2 + carVariant, 40 + carVariant);
                    opponentSprite.spriteId = (short) (40 + carVariant);
                } else {
                    opponentSprite.spriteId = focusEntry.sprites[0].spriteId;
                }
                opponentSprite.mode = (byte) playerState[4];
                // pick a colour different from the player's
                while (opponentSprite.mode == playerState[4])
                    opponentSprite.mode = (byte) randomRange(0, focusEntry.spin);
                opponentSprite.loadLayer(opponentSprite.spriteId, opponentSprite.mode, true, true);
                shadowSprite = new Animation();
                shadowSprite.spriteId = 38;
                // Reuses the layer that step 7 loaded into slot 38, without loading a table again.
                shadowSprite.copyFrom(focusEntry.sprites[1]);
                break;
            case 12:
                // Uses the same car bank and table 12 as the mode-3 player, but keeps its own copy
                // in slot 86 so it can be freed separately.
                bonusObject = new Racer(3, 2);
                loadRacer("/CAR.pak", 10, bonusObject);
                loadTable("/SPRITE1.pak", 12, 86);
                bonusObject.sprites[0] = new Animation();
                bonusObject.sprites[0].spriteId = 86;
                bonusObject.sprites[0].loadLayer(86, 0, true, true);
                bonusObject.sprites[1] = new Animation();
                bonusObject.sprites[1].spriteId = 38;
                bonusObject.sprites[1].copyFrom(focusEntry.sprites[1]);
                break;
            case 13:
                rightEntry = new Racer(5, 1);
                rightEntry.sprites[0] = new Animation();
                loadTable("/SPRITE1.pak", 13, 87);
                rightEntry.sprites[0].spriteId = 87;
                rightEntry.sprites[0].loadLayer(87, 0, true, true);
                // signSprite comes from preloadStage step 0 and copies the focusEntry layer in
                // slot 38.
                signSprite.spriteId = 38;
                signSprite.copyFrom(focusEntry.sprites[1]);
                break;
            case 14:
                barrierGroup = new Racer(6, 1);
                barrierGroup.stats = new short[10];
                barrierGroup.stats[5] = 500;
                barrierGroup.stats[6] = 350;
                // The only loader in this method that reads SCENERY.pak; table 9 goes into slot
                // 83.
                loadTable("/SCENERY.pak", 9, 83);
                barrierGroup.sprites[0] = new Animation();
                barrierGroup.sprites[0].spriteId = 83;
                barrierGroup.sprites[0].loadLayer(83, 0, true, true);
                break;
            case 15:
                loadTable("/INTERFACE.pak", 6, 1);
                dialogBox.spriteId = 1;
                dialogBox.loadLayer(1, 0, false, false);
                loadTable("/INTERFACE.pak", 5, 0);
                // The three sprites share slot 0: arrowSprite loads it and the other two copy it,
                // so unloadStage clears bank 0 only once.
                arrowSprite.spriteId = nitroSprite.spriteId = labelSprite.spriteId = 0;
                arrowSprite.loadLayer(0, 0, false, true);
                nitroSprite.copyFrom(arrowSprite);
                labelSprite.copyFrom(arrowSprite);
                break;
            case 16:
                resetRaceState();
                Racer.setupRivals();
                // Both lane markers start at the car count set by the calls above, and step 17
                // later sets them to -1.
                currentControl = lastShiftIndex = carCount;
                carX = carSpeed = bonusScore = 0;
                gear = 2;
                carHealth = carFuel = 0;
                raceStage = 0;
                stageTimer = 0;
                focusEntry.reset(0, 0);
                needsRedraw = true;
                bonusCounter = 0;
                rivalPassed = false;
                // Read after focusEntry.reset, so the camera starts at the reset position.
                cameraX = focusEntry.posX;
                break;
            case 17:
                // backBuffer must already exist here, or this line throws.
                backgroundHeight = backBuffer.getHeight();
                heading = 0;
                dayOffset = 0;
                currentIndex = 0;
                subPosition = 360;
                cameraX = 0;
                previousSegment = currentIndex;
                previousSubPos = subPosition;
                backgroundScroll = 0;
                baseLineY = 58;
                clipLeft = 500;
                viewCenterY = 116;
                currentControl = -1;
                lastShiftIndex = -1;
                lastCarCount = -1;
                carHealth = 0;
                carFuel = 0;
                carSpeed = 0;
                gear = 2;
                pendingLap = 0;
                bonusScore = 0;
                raceStage = 0;
                bonusCounter = 0;
                // busy is true only in mode 0 once bonusReached is set.
                busy = playerState[2] == 0 && bonusReached;
                rivalPassed = false;
                cameraX = focusEntry.posX;
                cameraMode = 0;
                lastPoints = 0;
                menuIndex = 18;
                menuOffset = 0;
                displayBar = 0;
                bestLap = 0;
                bestScore = 0;
                effects.spriteId = 1;
                effects.ended = true;
                gameOver = true;
                stageTimer = 0;
                Racer.setupRivals();
                initSpawnTable();
                elapsedMillis2 = 0L;
                detailThreshold = 3;
                // Mode-specific starts: mode 1 puts the final rival 20 ahead and gives a detail
                // threshold of 2, and mode 3 starts with score 10000 and gear 8.
                if (playerState[2] == 1) {
                    rivalLead = 20;
                    detailThreshold = 2;
                } else if (playerState[2] == 3) {
                    bonusScore = 10000;
                    gear = 8;
                }
                // Health and fuel start full, with each current value equal to its maximum of
                // 1000.
                maxHealth = 1000;
                maxFuel = 1000;
                carFuel = 1000;
                carHealth = 1000;
                isFinished = false;
                selectedOption = -1;
                break;
            case 18:
                allocateSlots();
                baseOffset = 1100;
                trackLengthFixed = baseOffset << 8;
                resultRound = 0;
                // Stops music before preloading; the preload is split over this step and the next,
                // with a second argument of 1 and then 2.
                stopAllTracks();
                preloadTracks(4, 1);
                break;
            case 19:
                needsRedraw = true;
                preloadTracks(4, 2);
                try {
                    Thread.sleep(100L);
                } catch (Exception exception) {
                }
                // The last step returns false before the shared collection at the end of the
                // method, so that collection does not run for this step.
                return false;
            default:
                break;
        }
        System.gc();
        return true;
    }

    /**
     * Undoes loadStage in roughly reverse order: it releases each Animation and then clears the
     * bank slot it used. It dereferences objects created in loadStage steps 7 to 15, so loading
     * must have reached at least step 15.
     */
    public static final void unloadStage() {
        labelSprite.release();
        nitroSprite.release();
        arrowSprite.release();
        clearBank(0);
        dialogBox.release();
        clearBank(1);
        barrierGroup.sprites[0].release();
        barrierGroup.sprites[0] = null;
        clearBank(83);
        signSprite.release();
        rightEntry.sprites[0].release();
        clearBank(87);
        if (rightEntry != null)
            rightEntry.sprites[0] = null;
        rightEntry = null;
        if (bonusObject != null) {
            bonusObject.sprites[1].release();
            bonusObject.sprites[1] = null;
            bonusObject.sprites[0].release();
            bonusObject.sprites[0] = null;
        }
        clearBank(86);
        bonusObject = null;
        opponentSprite.release();
        // Clears the slot that step 11 used for the opponent. In modes 0 and 2 this is the
        // player's own body slot, 40 + playerState[0].
        clearBank(40 + carVariant);
        opponentSprite = null;
        for (int i = 0; i < 2; i++)
            rivals[i] = null;

        rivals = null;
        shadowSprite.release();
        shadowSprite = null;
        rivalSprite.release();
        clearBank(52);
        rivalSprite = null;
        for (int j = 0; j < 1; j++)
            enemyObjects[j] = null;

        enemyObjects = null;
        for (int k = 0; k < 6; k++)
            buildingGroups[k] = null;

        buildingGroups = null;
        // Mode 3 never loads the optional layers. In other modes every possible slot from 53 to 68
        // is cleared, whichever car was used.
        if (playerState[2] != 3) {
            if (focusEntry.sprites[5].loaded)
                focusEntry.sprites[5].release();
            if (focusEntry.sprites[6].loaded)
                focusEntry.sprites[6].release();
            if (focusEntry.sprites[7].loaded)
                focusEntry.sprites[7].release();
            clearBank(58);
            clearBank(59);
            clearBank(60);
            clearBank(61);
            clearBank(62);
            clearBank(63);
            clearBank(53);
            clearBank(54);
            clearBank(55);
            clearBank(56);
            clearBank(57);
            clearBank(64);
            clearBank(65);
            clearBank(66);
            clearBank(67);
            clearBank(68);
        }
        focusEntry.sprites[4].release();
        focusEntry.sprites[4] = null;
        focusEntry.sprites[2].release();
        clearBank(39);
        focusEntry.sprites[2] = null;
        focusEntry.sprites[1].release();
        clearBank(38);
        focusEntry.sprites[1] = null;
        // Frees the body slot that step 7 chose: 50 in mode 3, otherwise 40 plus the car index.
        if (playerState[2] == 3)
            clearBank(50);
        else
            clearBank(40 + playerState[0]);
        focusEntry.sprites[0].release();
        focusEntry.sprites[0] = null;
        focusEntry = null;
        releaseTiles2();
        // Puts back the menu resources and plays track 2 only when gameState is 2.
        loadAllMenuSprites();
        if (gameState == 2)
            playTrack(2);
        System.gc();
        try {
            Thread.sleep(20L);
        } catch (Exception exception) {
        }
    }

    /**
     * One start-up or menu loading step, chosen by i. Most steps do work only when gameState is 1,
     * and steps 7 to 12, 16, 20, 22 and 25 do nothing.
     */
    public static final void preloadStage(int i, boolean flag) {
        System.gc();
        try {
            Thread.sleep(7L);
        } catch (Exception exception) {
        }
        // Music is stopped only on step 0 when gameState is 3. In that case currentTrack becomes
        // -1.
        if (i == 0 && gameState != 1 && gameState == 3) {
            stopAllTracks();
            currentTrack = -1;
        }
        System.gc();
        switch (i) {
            case 0:
                if (gameState == 1) {
                    // Creates the shared Animation objects. loadStage, unloadStage and
                    // releaseTiles dereference them, so this step must come before all of those.
                    initImages();
                    initLookupTables();
                    initRuntimeObjects();
                    largeFont = new Animation();
                    gaugeSprite = new Animation();
                    hero = new Animation();
                    dialogBox = new Animation();
                    arrowSprite = new Animation();
                    labelSprite = new Animation();
                    nitroSprite = new Animation();
                    effects = new Animation();
                    signSprite = new Animation();
                    backgroundPanel = new Animation();
                    return;
                }
                break;
            case 1:
                if (gameState == 1) {
                    // The font pak is loaded only while the fonts are built and is unloaded
                    // straight after.
                    loadPak("/FONT.pak");
                    loadFonts();
                    unloadPak("/FONT.pak");
                    return;
                }
                break;
            case 2:
                if (gameState == 1) {
                    // Reads TEXT.pak into the existing decodeBuf, which must already be allocated,
                    // and splits it into text banks. Step 14 then takes bank 0, and loadStage step
                    // 1 takes bank 2.
                    loadResourceInto("/TEXT.pak", decodeBuf);
                    loadTextBanks(decodeBuf);
                    return;
                }
                break;
            case 3:
                if (gameState == 1) {
                    loadPak("/SPRITE1.pak");
                    return;
                }
                break;
            case 4:
                if (gameState == 1) {
                    loadPak("/BACKGROUND.pak");
                    loadPak("/MENU.pak");
                    return;
                }
                break;
            case 5:
                if (gameState == 1) {
                    loadPak("/CAR.pak");
                    loadPak("/ROAD.pak");
                    loadPak("/SCENERY.pak");
                    return;
                }
                break;
            case 6:
                if (gameState == 1) {
                    loadPak("/BGM.pak");
                    loadPak("/TRACK.pak");
                    return;
                }
                break;
            case 7:
                return;

            case 8:
                break;

            case 9:
                break;
            case 10:
                break;
            case 11:
                break;
            case 12:
                break;
            case 13:
                // Fills slot 69, which step 18 loads as a layer and loadStage step 0 clears.
                loadTable("/INTERFACE.pak", 1, 69);
                return;

            case 14:
                textTable = getTextBank(0);
                return;

            case 15:
                loadTable("/INTERFACE.pak", 4, 70);
                return;

            case 16:
                return;

            case 17:
                loadCarData();
                // Only after a bonus award are unlocks checked and saveOrLoadGame called with
                // true.
                if (bonusAwarded) {
                    checkUnlocks();
                    saveOrLoadGame(true);
                }
                return;
            case 18:
                backgroundPanel.spriteId = 69;
                // Step 13 must have loaded slot 69 first. In gameState 1 this loads mode 1,
                // otherwise mode 0.
                if (gameState == 1)
                    backgroundPanel.loadLayer(69, 1, false, true);
                else
                    backgroundPanel.loadLayer(69, 0, false, true);
                return;

            case 19:
                loadTable("/INTERFACE.pak", 2, 88);
                loadTable("/INTERFACE.pak", 3, 89);
                return;

            case 20:
                return;

            case 21:
                // Loads BACKGROUND tables 0 to 7 into slots 90 to 97.
                for (int k = 0; k < 8; k++)
                    loadTable("/BACKGROUND.pak", 0 + k, 90 + k);

                return;

            case 22:
                return;

            case 23:
                // In gameState 1 and 2 the tracks are preloaded in two parts, 1 here and 2 in step
                // 24. Other states skip both.
                if (gameState == 1)
                    preloadTracks(2, 1);
                else
                if (gameState == 2)
                    preloadTracks(2, 1);
                return;

            case 24:
                if (gameState == 1)
                    preloadTracks(2, 2);
                else
                if (gameState == 2)
                    preloadTracks(2, 2);
                return;

            case 25:
                return;

            case 26:
                // If the font was already loaded, only its tiles are reloaded with 0. This matches
                // releaseTiles, which reloads them with 3.
                if (largeFont.loaded)
                    largeFont.loadTiles(71, 0, false, false, true);
                else
                    largeFont.loadLayer(71, 0, false, false);
                gaugeSprite.loadLayer(72, 0, false, false);
                hero.loadLayer(73, 0, false, false);
                return;

            case 27:
                if (gameState == 1) {
                    loadAllMenuSprites();
                    return;
                }
                break;

            case 28:
                System.gc();
                break;
            default:
                break;
        }
    }

    /**
     * Drops the car data rows and three menu layers so the race can load. preloadStage steps 17,
     * 18 and 26 rebuild them.
     */
    public static final void releaseTiles() {
        if (carData != null) {
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < carData[i].length; j++)
                    carData[i][j] = null;

                carData[i] = null;
            }

            carData = null;
        }
        largeFont.loadTiles(71, 3, false, false, true);
        gaugeSprite.release();
        hero.release();
        backgroundPanel.release();
        System.gc();
    }

	/*
	 * Game state lives in static fields, filled by loaders from the byte buffers in packData and read
	 * by other code. Every loader walks one cursor p through its buffer, reading little-endian 16-bit
	 * values and 3-byte RGB triples that become opaque ARGB ints, so the order of reads in each method
	 * must match the byte layout exactly. loadTrack needs playerState and a nonzero depthScale set
	 * beforehand and replaces the segment, object, sprite and Racer.slotStats arrays wholesale.
	 * allocateSlots sizes fixed working arrays that do not depend on any file. Each loader catches its
	 * own parse errors, so a short record stops that loader without reaching the caller.
	 */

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
			int p = getEntryOffset(buf, bank);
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
			int offset = getPakEntryOffset(pid, car);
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
	/**
	 * Decodes one track entry and sets every track-dependent field in the order the bytes appear.
	 * Before this runs, playerState[2] is read for point visibility and depthScale divides segment
	 * lengths. A zero depthScale throws at the first segment and ends loading there.
	 */
	public static final void loadTrack(int track) {
		int pid = getPakIndex("/TRACK.pak");
		byte[] buf = packData[pid];
		int offset = getPakEntryOffset(pid, track);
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
			fadeColorHigh = 0xFF000000 | (buf[p] & 0xff) << 16 | (buf[p + 1] & 0xff) << 8 | buf[(p + 2)] & 0xff; p += 3;
			fadeColorLow = 0xFF000000 | (buf[p] & 0xff) << 16 | (buf[p + 1] & 0xff) << 8 | buf[(p + 2)] & 0xff; p += 3;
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
			layerData = new int[layerCount];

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
			floorColorB = 0xFF000000 | (buf[p] & 0xff) << 16 | (buf[p + 1] & 0xff) << 8 | buf[(p + 2)] & 0xff; p += 3;
			ceilColorA = 0xFF000000 | (buf[p] & 0xff) << 16 | (buf[p + 1] & 0xff) << 8 | buf[(p + 2)] & 0xff; p += 3;
			ceilColorB = 0xFF000000 | (buf[p] & 0xff) << 16 | (buf[p + 1] & 0xff) << 8 | buf[(p + 2)] & 0xff; p += 3;
			markerColor = 0xFF000000 | (buf[p] & 0xff) << 16 | (buf[p + 1] & 0xff) << 8 | buf[(p + 2)] & 0xff; p += 3;
			gridHeight = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8; p += 2;
			endSection = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8; p += 2;
			markerWidthNum = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8; p += 2;
			cameraBaseX = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8; p += 2;
			focalLength = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8; p += 2;
			frontShade = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8; p += 2;
			sideShade = buf[p] & 0xff | (buf[p + 1] & 0xff) << 8; p += 2;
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

	/*
	 * Holds the game's shared static state and the helpers used by every screen. It turns scenery and
	 * background records into Animation slots and draws the sky bands from two mirrored palette
	 * images. It also unpacks LZMA-compressed data from decodeBuf into outBuf, provides a fixed-point
	 * sine table, and draws and navigates menus. Methods pass data mostly through static fields, so
	 * call order matters: tree, decodeBuf and outBuf must exist before decompressLzma, and halfPeriod
	 * and quarterPeriod must be set before buildSineTable. The sine table must be built before sineAt
	 * or cosineAt, and pushState and popState treat backupState and backupMenu as a stack indexed by
	 * backup0.
	 */


//---------------------------------------------------------------------------

/*
* Incarca tile-urile de decor
*/

public final static void loadSceneryTiles () {
	//arrays
	sprites = new Animation[ sceneryData.length ];
	
	// Each non-null record holds three bytes, and a bank is loaded only when all three are
	// non-negative. The second byte is clamped so values of 10 or more use index 9, giving banks
	// 74 to 83; for example, 12 becomes index 9 and bank 83.
	for( int i=0; i<sceneryData.length; i++) {
		if( sceneryData[i] != null ) {
			byte Z = sceneryData[i][0];
			byte calculation = sceneryData[i][1];
			byte insert = sceneryData[i][2];
			
			sprites[i] = new Animation();
	
			if( calculation >= 0 && Z >= 0 && insert >= 0 ) {
				byte sceneryIdx = calculation >= 10 ? 9 : calculation;
				loadTable( "/SCENERY.pak", sceneryIdx , 74 + sceneryIdx );
				sprites[i].spriteId = (short) (74 + sceneryIdx);
				sprites[i].loadLayer( 74 + sceneryIdx, 0, true, true );
				sprites[i].setGroup( insert );
			}
	
			// Each record is cleared once used, and the whole array is dropped after both loops,
			// so this method can only run once per filling of sceneryData.
			sceneryData[i] = null;
		}
	}
	
	//---------------------------------------------------------------------------
	sprites2 = new Animation[ sceneryData.length ];

	// Unlike sprites, an Animation is created here only for valid records, so invalid slots stay
	// null in sprites2, and no layer is loaded for them.
	for( int i=0; i<backgroundData.length; i++) {
		if( backgroundData[i] != null ) {
			byte Z = backgroundData[i][0];
			byte calculation = backgroundData[i][1];
			byte insert = backgroundData[i][2];
			
			if( calculation >= 0 && Z >= 0 && insert >= 0 ) {
				sprites2[i] = new Animation();
				
				byte sceneryIdx = calculation >= 10 ? 9 : calculation;
				loadTable( "/SCENERY.pak", sceneryIdx , 74 + sceneryIdx );
				sprites2[i].spriteId = (short) (74 + sceneryIdx);
				sprites2[i].setGroup( insert );
			}
		}
	}
	
	sceneryData = null;
	System.gc();
}

public final static void releaseTiles2 () {
	if( sprites2 != null ) {
		for( int i=0; i<sprites2.length; i++ ) {
			sprites2[i] = null;
		}
		sprites2 = null;
	}
	
	if( sprites != null ) {
		for( int i=0; i < sprites.length; i++ ) {
			sprites[i] = null;
		}
		sprites = null;
	}
	
	// Clears banks 74 to 83, the whole range that the clamp in loadSceneryTiles can produce.
	for( int i=0; i < 10; i++ ) {
		clearBank( 74 + i );
	}
}

public static final void loadBackground() {
	//se randeaza backgroundu'
	loadTable( "/BACKGROUND.pak", carParams[0], 85 );
	skyHeight = 64;
	// Drawing is sent to dg for the background sprite only, and graphics is switched back to
	// screenDg right after.
	dg = directGraphics;
	drawSprite( (short) 85, 0, 0, 0, 0, 0 );
	dg = activeDirectGraphics;
	backBuffer = backgroundImage;
	clearBank( 85 );
	
	grfxH = 40;
	grfxB = 484;
	
	//desenare cerul
	final byte [][] gfxBuff1 = new byte[ 2 ][];
	final byte [][] gfxBuff2 = new byte[ 2 ][];

	// carParams supplies index 0 for the background table, 1 and 2 for the two images, and 3 to 5
	// for the horizon split points. It is nulled at the end, so it must be set again before
	// another call.
	gfxBuff1[0] = decodeRoadImage( carParams[1] );
	gfxBuff1[1] = decodeRoadImage( carParams[2] );
	unpackImagePair( gfxBuff2, gfxBuff1 );	

	drawHorizon( gfxBuff2, grfxB, grfxH, 0, 2, fadeColorHigh, fadeColorLow, carParams[5], carParams[4], carParams[3] );

	gfxBuff1[1] = null;
	gfxBuff1[0] = null;
	gfxBuff2[1] = null;
	gfxBuff2[0] = null;
	carParams = null;
	System.gc();
}

public final static void unpackImagePair( final byte[][] dst, final byte[][] src ) {
	for( int i = 0; i < 2; i++ ) {
		// Each source has a width byte and a height byte, 256 RGB triplets, then w*h pixel
		// indices. The copy keeps that layout but doubles each row's width.
		final int w = src[i][0]&255;
		final int h = src[i][1]&255;
		final int lineSize = 2 * w;

		dst[i] = new byte[2 + 3 * 256 + lineSize * h];
		// The width is stored in one byte and read back with &255, so it round-trips only while w
		// is at most 127.
		dst[i][0] = (byte) lineSize;
		dst[i][1] = (byte) h;

		System.arraycopy( src[ i ], 2, dst[ i ], 2 , 3 * 256 );

		int ptr1 = 2 + 3 * 256;
		int ptr2 = 2 + 3 * 256;

		for( int j = 0; j < h; j++ ) {
			System.arraycopy( src[i], ptr1, dst[i], ptr2, w );
			ptr1 += w;
			ptr2 += lineSize;
		}

		//jumatatea stanga a fiecarui rand se oglindeste in jumatatea dreapta
		ptr1 = 2 + 3 * 256;
		// Mirrors each row's left half into its right half. For w=3 the row "a b c _ _ _" becomes
		// "a b c c b a". Afterwards ptr2 sits at rowStart+2, and adding lineSize plus half of it
		// lands on the last byte of the next row.
		ptr2 = 2 + 3 * 256 + lineSize - 1;

		for( int j = 0; j < h; j++ ) {
			for( int i1 = lineSize >> 1; i1 != 0; i1-- ) {
				dst[ i ][ ptr2-- ] = dst[ i ][ ptr1++ ];
			}

			ptr2 = (ptr2 + lineSize) + (lineSize >> 1);
			ptr1 += ( lineSize >> 1 );
		}
	}
}

public final static void drawHorizon( final byte[][] mtx, final int yEnd, final int yStart, final int x, final int rows, final int colHigh, final int colLow, final int high, final int low, final int midPoint ) {
	final short gfx[] = tree;
	final int[] clr0 = new int[256];
	int col1 = 0;
	final int peak = mtx[0][1] & 255;
	int ii = 0;
	// Bands are 12 pixels apart. Above high the palette fades toward colHigh, below low it fades
	// toward colLow, and between them the plain palette is used. For example, with high=400 and
	// yEnd=484, y=436 gives a weight of (36<<8)/84 = 109 out of 256.
	for( int y = yStart; y <= yEnd; y += 12 ) {
		int col3 = 0;
		if( y >= high ) {
			col3 = (( y - high) << 8) / (yEnd - high);
			col1 = colHigh;
		} else if( y <= low ) {
			col3 = (( low - y) << 8) / (low - yStart);
			col1 = colLow;
		}

		if( col3 != 0 ) {
			buildFadedPalette( clr0, mtx[0], col1, col3, -1 );
		} else {
			buildPalette( clr0, mtx[0], -1 );
		}

		// Picks the source image row for this band, wrapped into the image height. For example,
		// y=40, peak=20 and midPoint=100 give 6400*19/100 = 1216, and 1216 % 20 = 16.
		final int ptr2 = (256000 / y) * (peak - 1) / midPoint % peak;

		fillRowGradient( gfx, clr0, mtx[0], 0, y, ptr2 );
		// The band row fills gfx[0..y) and is duplicated into gfx[y..2y), so tree must hold at
		// least 2*y entries for the two-row draw with scan length y.
		System.arraycopy( gfx, 0, gfx, y, y );
		try {
			layerGraphics[0][ii].drawPixels( gfx, true, 0, y, 0, 0, y, rows, 0, DirectGraphics.TYPE_USHORT_4444_ARGB );
		} catch( Exception e ) {
			e.printStackTrace();
		}
		++ii;
	}
	System.gc();
}

public final static void fillRowGradient( final short buff[], final int clr0[], final byte[] mtx, int ptr_0, int ptr, final int row ) {
	final int half = ptr;
	final int w = mtx[0] & 255;
	final int step = (w << 8) / ptr;
	// p is a 24.8 fixed-point index into mtx. It starts at the pixel data after the 770-byte
	// header, plus the chosen row, plus half a step, so each output pixel samples the centre of
	// its source span.
	int p = ((w * row + 768 + 2) << 8) + (step >> 1);
	int t, tp, tp2, k1;

	// About y/2 output pixels are written from both ends toward the middle, so the row is
	// symmetric and covers the mirrored source width once.
	for (; ptr >= (half / 2); --ptr) {
		// When p falls between two source pixels and both exist, each 8-bit channel is blended
		// linearly with weight k/255. For example, k=128 between red 255 and red 0 gives
		// 255*127/255 = 127.
		if ((p & 255) > 0 && (p>>8) < mtx.length-1){
			//gradient intre doi pixeli vecini
			final int k = p & 255;
			final int c0 = clr0[(mtx[p>>8]) & 255];
			final int c1 = clr0[(mtx[1 + (p>>8)]) & 255];
			t = (((c0 & 255)*(255-k) + (c1 & 255)*k) / 255) & 255;
			t |= (((c0 & 65280)*(255 - k) + (c1 & 65280)*k) / 255) & 65280;
			t |= (((c0 & 16711680)*(255 - k) + (c1 & 16711680)*k) / 255) & 16711680;
			t |= (((c0 & -16777216)*(255 - k) + (c1 & -16777216)*k) / 255) & -16777216;
			// Keeps the top four bits of red, green and blue and forces alpha to full, matching
			// the 4444 ARGB format that drawHorizon draws.
			tp = (t & 16711680)>>16>>4; tp2 = (t & 65280)>>8>>4; k1 = (t & 255)>>4;
			t = (61440 | ((tp << 8) | (tp2 << 4) | k1));
			buff[ptr_0++] = (short) (t);
			buff[ptr] = (short) (t);
		} else {
			t = clr0[(mtx[p>>8]) & 255];
			tp = (t & 16711680);
			tp = (tp >> 16)>>4;
			tp2 = (t & 65280);
			tp2 = (tp2 >> 8)>>4;
			k1 = (t & 255);
			k1 = (k1)>>4;
			t = (61440 | ((tp << 8) | (tp2 << 4) | k1));
			buff[ptr_0++] = (short) (t);
			buff[ptr] = (short) (t);
		}
		p += step;
	}
}

public final static void buildFadedPalette( final int[ ] clr0, final byte mtx[], final int col1, final int col2, final int p3 ) {
	// Each channel becomes (fade*col2 + source*(256-col2)) >> 8, so col2=256 gives pure col1 and
	// col2=0 gives the source colour. Entry p3 becomes fully transparent, but callers here pass
	// -1, so no entry does.
	final int col4 = ( col1 >> 16 & 255 ) * col2;
	final int col5 = ( col1 >> 8 & 255 ) * col2;
	final int col6 = ( col1 & 255 ) * col2;
	final int col7 = 256 - col2;
	int k = 2;

	for( int ii = 0; ii < 256; ++ii ) {
		final int col8 = mtx[ k++ ] & 255;
		final int col9 = mtx[ k++ ] & 255;
		final int col10 = mtx[ k++ ] & 255;
		if( ii == p3 ) {
			clr0[ ii ] = 0;
		} else {
			clr0[ ii ] = 255 << 24 | (col4 + col8 * col7) >> 8 << 16 | (col5 + col9 * col7) >> 8 << 8 | (col6 + col10 * col7) >> 8;
		}
	}
}

public final static void buildPalette( final int[ ] clr0, final byte mtx[], final int p3 ) {
	int k = 2;
	for( int ii = 0; ii < 256; ++ii ) {

		final int col8 = mtx[ k++ ] & 255;
		final int col9 = mtx[ k++ ] & 255;
		final int col10 = mtx[ k++ ] & 255;

		if( ii == p3 ) {
			clr0[ ii ] = 0;
		} else {
			clr0[ ii ] = 255 << 24 | col8 << 16 | col9 << 8 | col10;
		}
	}
}

public final static int blendColor( final int col, final int col2, int br ) {
	// br above 255 is clamped, and br/255 is col's weight; br=255 returns col and br=0 returns
	// col2, both opaque.
	if( br > 255 ) {
		br = 255;
	}
	final int r = (col >> 16 & 255) * br / 255 + (col2 >> 16 & 255) * (255 - br) / 255;
	final int g = (col >> 8 & 255) * br / 255 + (col2 >> 8 & 255) * (255 - br) / 255;
	final int b = (col & 255) * br / 255 + (col2 & 255) * (255 - br) / 255;

	return 255 << 24 | r << 16 | g << 8 | b;
}

public final static void placeSprite( final Animation a, final int posX, final int posY, final int z, final int frameIndex, final boolean flip ) {
	//stratul se alege dupa adancime
	if( z >= 448 ) {
		currentLayer = 0;
	} else if(z >= 175) {
		currentLayer = 1;
	} else if(z >= 75) {
		currentLayer = 2;
	} else {
		return;
	}

	a.animate( posX, posY, currentLayer, flip, frameIndex );
}

public final static long decodeDirectBits(
		int                num_bits) {

	long res = 0;

	// Decodes bits with a fixed one-half probability: it halves the range and takes a 1 bit when
	// the code is above it. When the range drops below 2^24 it shifts in the next input byte.
	for (;num_bits > 0; num_bits--) {
		decompressionPayload2 >>= 1;
		res <<= 1;

		if (bitValue >= decompressionPayload2) {
			bitValue -= decompressionPayload2;
			res |= 1;
		}

		if (decompressionPayload2 < (1<<24)) {
			decompressionPayload2 <<= 8;
			bitValue = (bitValue << 8) | (inputData[decompressionPayload1++] & 0xff);
		}
	}

	return res;
}

public final static int decodeBit(
		int                presp) {

	// The probability is on an 11-bit scale (2048). A 0 bit shrinks the range to the bound and
	// moves the probability 1/32 toward 2048, and a 1 bit moves it 1/32 toward 0; for example,
	// 1024 becomes 1056 after a 0.
	int lixoOnim = tree [presp] & 0xffff;
	long bound  = (decompressionPayload2 >> 11) * lixoOnim;

	int bit = 1;
	if (bitValue < bound) {
		decompressionPayload2 = bound;
		lixoOnim += (2048 - lixoOnim) >> 5;
		bit = 0;
	} else {
		decompressionPayload2 -= bound;
		bitValue -= bound;
		lixoOnim -= lixoOnim >> 5;
	}

	if( decompressionPayload2 < 1<<24 ) {
		bitValue = (bitValue << 8) | (inputData[decompressionPayload1++] & 0xff);
		decompressionPayload2 <<= 8;
	}

	tree[presp] = (short) lixoOnim;
	return bit;
}

public final static int decodeBitTree(
		final int                start_idx,
		final int                num_bits) {

	int res = 1;

	for (int n = num_bits; n > 0; n--) {
		// Walks a binary tree starting at node 1, where each bit picks a child. For the 3 bits 1,
		// 0, 1, res goes 1, 3, 6, 13, and subtracting 8 gives 5.
		res = (res << 1) + decodeBit(start_idx + res);
	}

	return res - (1 << num_bits);
}

public final static int decodeReverseBits(
		final int                start_idx,
		int                num_bits) {

	int bit = 1;
	int val = 0;

	for (int m = 0; m < num_bits; m++) {
		final int noul_bit = decodeBit(start_idx + bit);
		// Uses the same tree walk but assembles the value lowest bit first; for example, the bits
		// 1, 1, 0 give 3.
		bit = (bit << 1) | noul_bit;
		val |= (noul_bit << m);
	}

	return val;
}

public final static int decodeLength( final int start_idx,	final int pos_state ) {
	// There are three length tiers: 0-7 and 8-15 use subtrees chosen by pos_state, and 16-271 uses
	// one shared 8-bit tree.
	if( decodeBit( start_idx + 0 ) == 0 ) {	// Get low length info
		return decodeBitTree( start_idx + 2 + ( pos_state<<3 ), 3 );
	} else if( decodeBit( start_idx + 1 ) == 0 ) { // Get middle length info
		return 8 + decodeBitTree( start_idx + 130 + ( pos_state<<3 ), 3 );
	} else { // Get high length info
		return 16 + decodeBitTree( start_idx + 258, 8 );
	}
}

public final static int decompressLzma( final int start_pos ) {

	int out_size = 0;
	int i;

	for (i = 0; i < 4; i++) {
		// The header holds a properties byte at start_pos and the low 32 bits of the unpacked size
		// at +5..+8, and the coded stream starts at +13. outBuf must hold at least that many
		// bytes.
		out_size += (inputData[start_pos + i + 5] & 0xff) << (i * 8);
	}

	int num_props = inputData[start_pos + 0] & 0xff;

	int pb = 0;
	// The properties byte is (pb*5+lp)*9+lc. For example, 93 gives pb=2 and leaves 3, so lp=0 and
	// lc=3.
	for (; num_props >= (9*5); num_props -= (9*5)) {
		pb++;
	}

	int lp = 0;
	for (; num_props >= 9; num_props -= 9) {
		lp++;
	}

	final int lc = num_props;

	final byte[] out_buf = decodeBuf;

	final int num_probs = 1846 + (768 << (lc + lp));

	int  state      = 0;
	int  is_match   = 0;
	byte prev_byte  = 0;

	int  rep0 = 1,
		 rep1 = 1,
		 rep2 = 1,
		 rep3 = 1;

	i = 0;

	final int total_out_mask = (1 << pb) - 1;
	final int lit_pos_mask   = (1 << lp) - 1;

	// Every probability starts at 1024, half of the 11-bit scale. tree must have num_probs
	// entries, which grows with lc+lp.
	for (int val = 0; val < num_probs; val++) {
		tree[ val ] = 1024;
	}

	decompressionPayload1 = start_pos + 13;
	bitValue = 0;
	decompressionPayload2 = 4294967295L;

	// The range starts at its 32-bit maximum, and the code is primed with five input bytes.
	for (int val = 0; val < 5; val++) {
		bitValue = (bitValue << 8) | (inputData[decompressionPayload1++] & 0xff);
	}

	while (i < out_size) {
		final int val = i & total_out_mask;

		//literal
		if (decodeBit((state << 4) + val) == 0) {
			final int prob_idx = 1846 + 768 * (((i & lit_pos_mask) << lc) +
					((prev_byte & 0xff) >> (8 - lc)));

			// state records the kinds of recent packets, and after a literal it steps back toward
			// the all-literal states.
			if (state < 4) state = 0;
			else if (state < 10) state -= 3;
			else state -= 6;

			// Right after a match, the byte at distance rep0 guides decoding bit by bit until a
			// decoded bit differs from it. The rest of the byte then uses plain literal
			// probabilities.
			if (is_match != 0) {
				int m          = 1;
				int match_byte = out_buf[i - rep0] & 0xff;

				do {
					final int match_bit = (match_byte >> 7) & 1;
					match_byte <<= 1;
					final int rprev_bit = decodeBit(prob_idx + ((1 + match_bit) << 8) + m);
					m = (m << 1) | rprev_bit;

					if (match_bit != rprev_bit) {
						for (; m < 256; m = (m << 1) | decodeBit(prob_idx + m)) {
						}

						break;
					}
				} while (m < 256);

				prev_byte = (byte) m;

				is_match = 0;
			} else {
				int m = 1;

				do {
					m = (m << 1) | decodeBit(prob_idx + m);
				} while (m < 256);

				prev_byte = (byte) m;
			}

			out_buf[i++] = prev_byte;

			continue;
		}

		is_match = 1;
		int len;

		//repetarea unei distante anterioare
		if (decodeBit(192 + state) == 1) {
			if (decodeBit(204 + state) == 0) {
				// A short repeat copies a single byte from distance rep0 without decoding a
				// length.
				if (decodeBit(192 + 48 + (state << 4) + val) == 0) {
					state = state < 7 ? 9 : 11;

					prev_byte = out_buf[i - rep0];
					out_buf[i++] = prev_byte;

					continue;
				}
			} else {
				int rbit;

				// Moves the chosen older distance to the front of the four-entry history and
				// shifts the others down.
				if (decodeBit(204 + 12 + state) == 0) {
					rbit = rep1;
				} else {
					if (decodeBit(204 + 24 + state) == 0) {
						rbit = rep2;
					} else {
						rbit = rep3;
						rep3 = rep2;
					}

					rep2 = rep1;
				}

				rep1 = rep0;
				rep0 = rbit;
			}

			len = decodeLength(
					1332, val);

			state = state < 7 ? 8 : 11;
		} else {
			rep3 = rep2;
			rep2 = rep1;
			rep1 = rep0;

			state = state < 7 ? 7 : 10;
			len = decodeLength(
					818, val);

			final int rbit = decodeBitTree(
					432 + (((len < 4) ? len : 3) << 6), 6);

			// Distance slots 4 and up carry (rbit>>1)-1 extra bits on top of a two-bit prefix.
			// Slots below 14 code all of them with probabilities, while larger slots code direct
			// bits plus four reversed ones.
			if (rbit >= 4) {
				final int num_bits = (rbit >> 1) - 1;
				final int m = (2 | (rbit & 1)) << num_bits;

				if (rbit < 14) {
					rep0 = m + decodeReverseBits(688 + m - rbit - 1, num_bits);
				} else {
					rep0 = m + (int) (decodeDirectBits(num_bits - 4) << 4);
					rep0 = rep0 + decodeReverseBits(802, 4);
				}
			} else {
				rep0 = rbit;
			}

			rep0++;
		}

		// After the increment, only a distance of 0xFFFFFFFF wraps to zero, and that ends decoding
		// before out_size is reached.
		if (rep0 == 0) {
			break;
		}

		// Matches copy at least two bytes, and the copy stops at out_size even if the length runs
		// past it.
		len += 2;

		do {
			prev_byte = out_buf[ i - rep0 ];
			out_buf[i++] = prev_byte;
		} while (--len > 0 && i < out_size);
	}

	// Returns the size from the header, even when decoding stopped early.
	return out_size;
}

public final static int fixedMul(final int a, final int b) {
	// Multiplies two 16.16 values through long so the full product fits before the shift.
	final long a2 = ((long) a), b2 = ((long) b), smoke = a2 * b2;
	return (int) (smoke >> 16);
}

public final static int computeSine(int x) {
	int sign = 1;

	// Folds x from the range 0 to 2*halfPeriod into 0 to quarterPeriod using sine symmetry, and
	// negates the second half of the period.
	if (x > quarterPeriod && x <= halfPeriod) {
		x = halfPeriod - x;
	} else if (x > halfPeriod && x <= halfPeriod + quarterPeriod) {
		x -= halfPeriod;
		sign = -1;
	} else if (x > halfPeriod + quarterPeriod) {
		x = (halfPeriod << 1) - x;
		sign = -1;
	}

	//aproximare polinomiala a sinusului (16.16 fixed point)
	final int x2 = fixedMul(x, x);
	int term1 = fixedMul(498, x2);
	int term2 = fixedMul(term1 - 10882, x2);

	return sign * fixedMul(term2 + 65536, x);
}

public final static void buildSineTable() {
	try {
		sineTable = new short[2560];
		int x = 0;
		for (int i = 0; i < 2560; i++) {
			// 2048 entries span one full period, and the extra 512 entries repeat its first
			// quarter. Each value is divided by 32 overall, and an exception leaves the table
			// partly filled.
			x = (i * halfPeriod * 2) / 2048;
			sineTable[i] = (short) ((computeSine(x) >> 4) / 2);
		}
	} catch (Exception e) {
	}

	System.gc();
}

public final static int cosineAt(int angle) {
	//unghi: 256 = o rotatie completa
	final int i = (int) ((angle * 2048) >> 8);
	final int ret = sineTable[(i + 512) & 2047];

	return ret << 1;
}

public final static int sineAt(int angle) {
	//unghi: 256 = o rotatie completa
	final int i = (int) ((angle * 2048) >> 8);
	// The index is not masked, so angles must stay from 0 to 319 to remain inside the 2560-entry
	// table.
	final int ret = sineTable[i];
	return ret << 1;
}

//---------------------------------------------------------------------------

/*
* Deseneaza un rand
*/
public final static void drawHighlightLine(final int x, final int y) {
	graphics.setColor(0);
	// Draws black lines one pixel above and below y across 176 pixels, with bank 89 drawn between
	// them.
	graphics.drawLine(x, y - 1, x + 176, y - 1);
	drawSprite((short) 89, 0, x, y, 0, 0);
	graphics.drawLine(x, y + 1, x + 176, y + 1);
}

/*
* Deseneaza randu selectat
*/
public final static void drawRowSelection(final int x, final int y, final int rowHeight, boolean flags) {
	graphics.setColor(0);

	// The selected row is centred at y+1+rowHeight*menuIndex. State 18 draws a band two pixels
	// shorter, and its edges sit one and three pixels higher.
	if (gameState != 18) {
		fillClippedRect(0, y + 1 + rowHeight * selection - 8, 176, 17);
		drawSprite((short) 88, 0, x, y + 1 + rowHeight * selection - 8, 0, 0);
		drawSprite((short) 88, 0, x, y + 1 + rowHeight * selection + 8, 0, 0);
	} else {
		System.out.println("Suntem in track!!!");
		fillClippedRect(0, y - 1 + rowHeight * selection - 8, 176, 15);
		drawSprite((short) 88, 0, x, y - 1 + rowHeight * selection - 8, 0, 0);
		drawSprite((short) 88, 0, x, y - 2 + rowHeight * selection + 8, 0, 0);
	}
	
	if (flags) {
		dialogBox.spriteId = 70;
		dialogBox.setGroup( 1 );
		dialogBox.advance( x, y + 1 + rowHeight * selection );
	}
}

/*
* Deseneaza chenarul randului selectat
*/
public final static void drawRowFrame(final int y, final int rowHeight) {
	graphics.setColor(0);
	// Draws a black outline, then fills the inside one pixel in from each edge.
	graphics.drawRect(14, y + 1 + rowHeight * selection - 8, 148, 16);
	graphics.setColor( 0x1F2F61 );
	graphics.fillRect(15, y + 2 + rowHeight * selection - 8, 147, 15);
}

/*
 * Deseneaza cele 2 label-uri de optiuni
 */
public final static void drawChoiceLabels(final int si0, final int si2) {
	// si2 is the left label and si0 the right one, as textTable indices. Either is hidden by
	// passing -1.
	final int si1 = si0;
	final int si3 = si2;
	final int idx0 = si3;
	final int idx1 = si1;

	dialogBox.spriteId = 70;
	dialogYOffset = 0;
	
	if( idx0 != -1 ) {
		dialogBox.setGroup( 2 );
		dialogBox.advance( 0, 204 );
		drawChars( textTable[ idx0 ], 72, 8, 202, Graphics.LEFT | Graphics.BOTTOM );
	}

	if (idx1 != -1) {
		dialogBox.setGroup( 3 );
		dialogBox.advance( 176, 204 );
		drawChars( textTable[ idx1 ], 72, 167, 202, Graphics.RIGHT | Graphics.BOTTOM );
	}
}

/*
 * Testeaza daca e apasata vreo tasta
 */
public final static boolean isAnyKeyDown() {
	// Slots 1 to 14 are checked, and a negative value means pressed.
	for (int i = 1; i < 15; i++) {
		if (keyStates[i] < 0) {
			return true;
		}
	}
	return false;
}

public final static void clearKeys2() {
	for (int i = 1; i < 15; i++) {
		keyStates[i] = 0;
	}
}

/*
 * Se ocupa cu schimbare valorii selectate la un meniu
 */
public final static int handleKeyNavigation(final int maxCount, final int soundFlags) {
	// Up is checked before down, and both wrap. For example, with maxCount 4, up from index 0 goes
	// to 3.
	if (keyStates[1] < 0) {
		selection = (selection == 0 ? maxCount - 1 : selection - 1);
		return 0;
	}

	if (keyStates[2] < 0) {
		selection = (selection == maxCount - 1 ? 0 : selection + 1);
		return 0;
	}

	// If neither slot 7 nor slot 8 is down, slot 9 returns -1, playing a sound when soundFlags bit
	// 2 is set, and no key returns 0. Slot 7 or 8 selects and returns 1, playing a sound when bit
	// 1 is set.
	if (keyStates[7] >= 0 && keyStates[8] >= 0) {
		if( keyStates[9] < 0 ) {
			if ((soundFlags & 2) != 0) {
				switchTrack( 3, 1 );
			}

			return -1;
		}
		return 0;
	}

	if ((soundFlags & 1) != 0) {
		switchTrack( 3, 1 );
	}

	return 1;	//optiunea selectata
}

//---------------------------------------------------------------------------

/*
* Salveaza parametrii meniului curent
*/
public static final void pushState() {
	dialogYOffset = 0;

	//se golesc textele meniului
	if( menuStrings != null ) {
		for( int i = 0; i < menuStrings.length; i++ ) {
			menuStrings[ i ] = null;
		}
	}

	//se salveaza pozitia selectorului din meniul curent
	bestTimes[ level ] = ( selection );
	isMenuMode = false;

	selection = 0;
	subSelection = 0;

	//se trece la urmatorul nivel de lucru
	level++;
	levelTypes[ level ] = (gameState );
	System.gc();
}

/*
 * Revine la parametrii meniului precedent
 */
public static final void popState() {
	//se golesc textele meniului
	if( menuStrings != null ) {
		for( int i = 0; i < menuStrings.length; i++ ) {
			menuStrings[ i ] = null;
		}
	}

	isMenuMode = true;
	selection = 0;
	subSelection = 0;

	//se trece la state-ul anterior
	levelTypes[ level ] = (0);
	level--;

	//se revine la meniul precedent + pozitia selectorului
	gameState = levelTypes[ level ];
	selection = bestTimes[ level ];
	menuDirty = true;
	System.gc();
}

	/*
	 * Holds the shared state of a racing game and the helpers that work on it. The helpers offset menu
	 * rows, pack and unpack per-car upgrade levels, load and draw layered car sprites, build car stat
	 * text, unlock items as money grows, and turn race events into score, gear and message changes.
	 * applyEvent sends each event through addBoost, which changes the score, the meter value carX and
	 * the gear progress carSpeed. renderFrame then redraws the HUD from those fields, comparing them
	 * with last-drawn snapshots so that each frame repaints only what changed. Every field is static,
	 * so all methods share one copy of the state and depend on the order in which callers update it.
	 */


    /**
     * Gives a pixel offset of 16 per row. With menuActive the offset is -(distance - 1 - row) *
     * 16, otherwise (row - 4 + distance - 1) * 16, and in both cases a negative count is clamped
     * to 0. For example, with distance 3 and menuActive, row 0 gives -32 and row 5 gives 0.
     */
    public static final int rowOffset(int row) {
        if (isMenuMode) {
            int offset;
            if ((offset = -row + (transitionStep - 1)) < 0) {
                offset = 0;
            }
            return -offset * 16;
        }
        int offset;
        if ((offset = row - 4 + (transitionStep - 1)) < 0) {
            offset = 0;
        }
        return offset * 16;
    }

    /**
     * Unpacks the current group's nibbles into playerState[4..11]: the bit's position inside its
     * nibble becomes that slot's level. For example, 0x21 sets slot 0 to level 0 and slot 1 to
     * level 1. If a nibble has several bits set, the highest one wins; if it has none, the slot
     * keeps its old value.
     */
    public static final void loadUpgradeLevels() {
        int group = playerState[0];
        for (int bit = 0; bit < 32; bit++) {
            if ((laneWidths[group] & 1 << bit) != 0) {
                playerState[4 + bit / 4] = bit % 4;
            }
        }
    }

    /**
     * Inverse of loadUpgradeLevels: each slot's nibble is cleared and then the single bit for its
     * level is set. Levels must stay within 0 to 3 for the bit to stay inside its own nibble.
     */
    public static final void saveUpgradeLevels() {
        int group = playerState[0];
        for (int slot = 0; slot < 8; slot++) {
            int level = playerState[4 + slot];
            laneWidths[group] &= ~(15 << slot * 4);
            laneWidths[group] |= 1 << slot * 4 + level;
        }
    }

    /**
     * Clears the same banks that loadMenuSprites fills: bodies in 4 to 13 and 14 to 23, plus the
     * extra banks 24 to 29 and 31 to 35, which exist only for levels 0, 1, 3, 4, 5 and, for the
     * first set, 6.
     */
    public static final void setupIconTable() {
        for (int index = 0; index < 10; index++) {
            clearBank(4 + index);
            clearBank(14 + index);
            switch (index) {
                case 0:
                    clearBank(24);
                    break;
                case 1:
                    clearBank(25);
                    break;
                case 3:
                    clearBank(26);
                    break;
                case 4:
                    clearBank(27);
                    break;
                case 5:
                    clearBank(28);
                    break;
                case 6:
                    clearBank(29);
                    break;
                default:
                    break;
            }
            switch (index) {
                case 0:
                    clearBank(31);
                    break;
                case 1:
                    clearBank(32);
                    break;
                case 3:
                    clearBank(33);
                    break;
                case 4:
                    clearBank(34);
                    break;
                case 5:
                    clearBank(35);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Loads pak entry level into bank 4 + level and entry 11 + level into bank 14 + level. It then
     * loads the overlay entries for the levels that have them: entries 21 to 26 go to banks 24 to
     * 29, and entries 27 to 31 go to banks 31 to 35. Levels 2 and 7 to 9 get no overlays, which
     * matches the -1 cases in drawCarSprites.
     */
    public static final void loadMenuSprites(int level) {
        loadTable("/MENU.pak", 0 + level, 4 + level);
        loadTable("/MENU.pak", 11 + level, 14 + level);
        switch (level) {
            case 0: {
                loadTable("/MENU.pak", 21, 24);
                break;
            }
            case 1: {
                loadTable("/MENU.pak", 22, 25);
                break;
            }
            case 3: {
                loadTable("/MENU.pak", 23, 26);
                break;
            }
            case 4: {
                loadTable("/MENU.pak", 24, 27);
                break;
            }
            case 5: {
                loadTable("/MENU.pak", 25, 28);
                break;
            }
            case 6: {
                loadTable("/MENU.pak", 26, 29);
                break;
            }
            default:
                break;
        }
        switch (level) {
            case 0: {
                loadTable("/MENU.pak", 27, 31);
                return;
            }
            case 1: {
                loadTable("/MENU.pak", 28, 32);
                return;
            }
            case 3: {
                loadTable("/MENU.pak", 29, 33);
                return;
            }
            case 4: {
                loadTable("/MENU.pak", 30, 34);
                return;
            }
            case 5: {
                loadTable("/MENU.pak", 31, 35);
                break;
            }
            default:
                break;
        }
    }

    public static final void loadAllMenuSprites() {
        for (int level = 0; level < 10; level++) {
            loadMenuSprites(level);
        }
    }

    /**
     * For a level below unlockedCount, sums percentage bonuses from parts 1 to 7 of the car in
     * playerState[0] and applies them to that level's base stats. Each part has four option rows
     * starting at part * 4 + 1, and the stored level picks one of them. Any other level shows
     * "????" in all four lines.
     */
    public static final void updateCarInfo(int level) {
        int speedBonus = 0;
        int hpBonus = 0;
        int timeBonus = 0;
        int weightBonus = 0;
        if (level < unlockedCars) {
            for (int part = 1; part < 8; part++) {
                int pick = playerState[4 + part];
                int value;
                if ((value = carData[playerState[0]][part * 4 + 1 + pick][2])
                        != 0) {
                    // top three bits select the stat, the rest is a percentage
                    int kind = (value & 57344) >> 13;
                    // Keeps every bit except the three selector bits. For example, a value whose
                    // selector is 1 with remaining bits 20 adds 20 percent to both speed and hp.
                    int amount = value & -57345;

                    // Selector values 4 to 7 match no branch and add nothing.
                    if (kind == 0) {
                        timeBonus -= amount / 2;
                        hpBonus += amount;
                    } else if (kind == 1) {
                        speedBonus += amount;
                        hpBonus += amount;
                    } else if (kind == 2) {
                        weightBonus += amount;
                        timeBonus += amount / 2;
                    } else if (kind == 3) {
                        weightBonus -= amount;
                        timeBonus -= amount / 2;
                    }
                }
            }
            // Integer percentage math, so a base of 200 with speedBonus 20 gives 200 + 40 = 240,
            // and any fraction is truncated.
            int speed =
                    carData[level][0][0]
                    + carData[level][0][0] * speedBonus
                    / 100;
            int hp =
                    carData[level][0][3]
                    + carData[level][0][3] * hpBonus
                    / 100;

            int time =
                    carData[level][0][4]
                    + carData[level][0][4] * timeBonus
                    / 100;
            int weight =
                    carData[level][0][5]
                    + carData[level][0][5] * weightBonus
                    / 100;

            // km/h to mph
            if (!altLabelMode) {
                // For example, 240 becomes 240 * 62139 / 100000 = 149.
                speed = speed * 62139 / 100000;
            }
            if (altLabelMode) {
                carInfo[0] = new String(new StringBuffer()
                        .append(speed).append(" KMH").toString());
            } else {
                carInfo[0] = new String(new StringBuffer()
                        .append(speed).append(" MPH").toString());
            }
            carInfo[1] = new String(new StringBuffer()
                    .append(brandNames[carData[level][0][2]])
                    .append(carData[level][0][1])
                    .append(" ").append(hp).append(" HP").toString());
            carInfo[2] = new String(new StringBuffer()
                    .append(weight).append(" KG").toString());
            // Time is stored in tenths, so 123 prints as "12,3 S".
            carInfo[3] = new String(new StringBuffer()
                    .append(time / 10).append(",").append(time % 10)
                    .append(" S").toString());

        } else {
            carInfo[0] = "????";
            carInfo[1] = "????";
            carInfo[2] = "????";
            carInfo[3] = "????";
        }
    }

    /**
     * Draws the car in layers through the shared dialogBox, each layer issued after the one
     * before. The body sprite comes first, in the car's default mode if locked or playerState[4]
     * if unlocked. Then the overlay from banks 31 to 35 if playerState[6] is nonzero, then group
     * playerState[5] of the body bank, then the overlay from banks 24 to 29 if playerState[7] is
     * nonzero.
     */
    public static final void drawCarSprites(int level, int x, int y) {
        try {
            dialogBox.spriteId = (short) (4 + level);
            dialogBox.loaded = false;
            dialogBox.tiles = null;
            byte type;
            if (level >= unlockedCars) {
                type = (byte) carData[level][0][6];
            } else {
                type = (byte) playerState[4];
            }
            dialogBox.mode = type;
            dialogBox.setGroup(0);
            dialogBox.advance(x, y);

            int extra = 0;
            if (level < unlockedCars) {
                if (playerState[6] != 0) {
                    int id;
                    switch (level) {
                        case 0:
                            id = 31;
                            break;
                        case 1:
                            id = 32;
                            break;
                        case 3:
                            id = 33;
                            break;
                        case 4:
                            id = 34;
                            break;
                        case 5:
                            id = 35;
                            break;
                        default:
                            id = -1;
                            break;
                    }
                    if (id != -1) {
                        dialogBox.spriteId = (short) id;
                        dialogBox.mode =
                                (byte) (playerState[6] - 1);
                        dialogBox.setGroup(0);
                        dialogBox.advance(x, y);
                    }
                }
            }
            if (playerState[5] != 0) {
                dialogBox.spriteId = (short) (4 + level);
                dialogBox.mode = type;
                dialogBox.setGroup(playerState[5]);
                dialogBox.advance(x, y);
            }
            if (level < unlockedCars) {
                if (playerState[7] != 0) {
                    int id2;
                    switch (level) {
                        case 0:
                            id2 = 24;
                            break;
                        case 1:
                            id2 = 25;
                            break;
                        case 3:
                            id2 = 26;
                            break;
                        case 4:
                            id2 = 27;
                            break;
                        case 5:
                            id2 = 28;
                            break;
                        case 6:
                            id2 = 29;
                            break;
                        default:
                            id2 = -1;
                            break;
                    }
                    if (id2 != -1) {
                        dialogBox.spriteId = (short) id2;
                        dialogBox.mode =
                                (byte) (playerState[7] - 1);
                        dialogBox.setGroup(0);
                        dialogBox.advance(x, y);
                    }
                }
                // Resets the shared mode so the next user of dialogBox does not inherit the
                // overlay mode.
                dialogBox.mode = 0;
            }
        } catch (Exception e) {
            // reload the sprites once and try again
            retryCount++;
            // Only the first failure reloads and redraws. A failure inside the nested call raises
            // retryCount to 2 and stops, and both calls then reset it to 0, so every top-level
            // call gets at most one reload.
            if (retryCount == 1) {
                loadMenuSprites(level);
                drawCarSprites(level, x, y);
            }
        }
        retryCount = 0;
    }

    /**
     * Each of the first three loops counts how many leading thresholds money meets, stopping at
     * the first one it cannot afford. It sets mask bits for the newly reached indices, stores how
     * many were new in counters[24], [25] or [26], and raises the matching count, which never goes
     * down. For example, with pendingCount 1 and the first three gearbox costs met, bits 1 and 2
     * are set, counters[24] becomes 2 and pendingCount becomes 3.
     */
    public static final void checkUnlocks() {
        int suspensionLevel;

        for (suspensionLevel = 0; suspensionLevel < 4
                && money >= gearboxCosts[suspensionLevel];
                suspensionLevel++) {
            if (suspensionLevel >= frameCounterOptions) {
                gearboxMask |= 1 << suspensionLevel;
            }
        }
        if (frameCounterOptions < suspensionLevel) {
            counters[24] = suspensionLevel - frameCounterOptions;
            frameCounterOptions = suspensionLevel;
        }
        int engineLevel;
        for (engineLevel = 0; engineLevel < 8
                && money >= stagePrices[engineLevel];
                engineLevel++) {
            if (engineLevel >= unlockedStages) {
                rank |= 1 << engineLevel;
            }
        }
        if (unlockedStages < engineLevel) {
            counters[25] = engineLevel - unlockedStages;
            unlockedStages = engineLevel;
        }
        int gearLevel;
        for (gearLevel = 0; gearLevel < 10
                && money >= carPrices[gearLevel];
                gearLevel++) {
            if (gearLevel >= unlockedCars) {
                newCarFlags |= 1 << gearLevel;
            }
        }
        if (unlockedCars < gearLevel) {
            counters[26] = gearLevel - unlockedCars;
            unlockedCars = gearLevel;
        }
        // Part option rows: a price of 65535 marks no entry, other prices are in thousands, and
        // money must strictly exceed the price. Each newly affordable option sets its bit in both
        // enemySlots and laneOffsets and adds to the running total in counters[27].
        for (int car = 0; car < 10; car++) {
            for (int bit = 0; bit < 32; bit++) {
                int cost;
                if (carData[car][1 + bit][1] != 65535
                        && (enemySlots[car] & 1 << bit) == 0
                        && (cost = carData[car][1 + bit][1] * 1000)
                        < money) {
                    counters[27]++;
                    enemySlots[car] |= 1 << bit;
                    laneOffsets[car] |= 1 << bit;
                }
            }
        }
    }

    /**
     * Doubles the amount while moveTimer is positive. In variant 3, penalty events subtract it
     * from the score, floored at 0; otherwise it is added without a floor, so a negative amount
     * lowers the score. carX and carSpeed change in either case, and cueIndex -1 means no cue
     * counter is bumped.
     */
    public static final void addBoost(boolean penalty, int amount,
            int carXDelta, int speedDelta,
            int statIndex, int cueIndex) {
        int scaled = amount * (moveTimer > 0 ? 2 : 1);
        carX += carXDelta;
        carSpeed += speedDelta;
        if (playerState[2] == 3 && penalty) {
            bonusScore -= scaled;
            if (bonusScore < 0) {
                bonusScore = 0;
            }
            if (Math.abs(amount) != 2000) {
                Math.abs(amount);
            }
            counters[statIndex] += -scaled;
        } else {
            bonusScore += scaled;
            counters[statIndex] += scaled;
        }
        if (cueIndex != -1) {
            counters[cueIndex]++;
        }
    }

    /**
     * Applies one race event, then clamps the meter, turns carSpeed into gear steps and decides
     * whether the event's message (text id event + 18) replaces the current one. Event 26 returns
     * early once raceStage reaches 2, skipping all of that.
     */
    public static final void applyEvent(int event) {
        int variant = playerState[2];
        switch (event) {
            case 1:
                // Timed events build up frameDelta and pay out once per 1000, keeping the
                // remainder. For example, 980 plus 40 becomes 20 and gives one boost; a single
                // call never pays more than once.
                maxFuel += frameDelta;
                if (maxFuel > 1000) {
                    maxFuel -= 1000;
                    addBoost(false, 25, 2, 3, 13, 12);
                }
                break;
            case 2:
                maxTime += frameDelta;
                if (maxTime > 1000) {
                    maxTime -= 1000;
                    addBoost(false, 50, 3, 4, 15, 14);
                }
                break;
            case 3:
                addBoost(false, 10, 2, 1, 17, -1);
                break;
            case 4:
                if (focusEntry.velocity > 0) {
                    cursorY += frameDelta;
                    if (cursorY > 1000) {
                        cursorY -= 1000;
                        addBoost(true, 10, 2, 2, 16, -1);
                    }
                }
                break;
            case 5:
                if (focusEntry.velocity > 0) {
                    boostTimer += frameDelta;
                    if (boostTimer > 1000) {
                        boostTimer -= 1000;
                        addBoost(true, 5, 1, 1, 16, -1);
                    }
                }
                break;
            case 6:
                if (focusEntry.velocity > 14222) {
                    // The meter gain grows by one per 256 of velocity above the threshold.
                    addBoost(false, 50, 3, 1 * ((focusEntry.velocity - 14222) / 256), 17, -1);
                }
                break;
            case 8:
                if (variant != 3 && focusEntry.velocity > 10667) {
                    // For example, a velocity of 11691 is 1024 over, which shifts down to 4,
                    // giving 4 * 10 + 50 = 90 points.
                    bonusPoints = (short) ((focusEntry.velocity - 10667 >> 8) * 10 + 50);
                    addBoost(true, bonusPoints, 5, 2, 19, -1);
                    isFinished = true;
                    delay = 4000;
                }
                break;
            case 9:
                addBoost(true, 100, 2, 4, 11, 10);
                break;
            case 10:
            case 25:
                addBoost(true, 50, 5, 4, 9, 8);
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 27: {
                int amount = 250;
                if (event == 27) {
                    amount = -250;
                    // Event 27 is a negative version of event 14, so it is renamed to show event
                    // 14's message.
                    event = 14;
                }
                addBoost(true, amount, 5, 15, 7, 6);
                break;
            }
            case 15:
            case 16:
                addBoost(true, 250, 5, 6, 7, 6);
                break;
            case 18:
            case 19:
            case 24: {
                int amount = 2000;
                if (event == 24) {
                    amount = -2000;
                }
                addBoost(true, amount, 15, 200, 5, 4);
                break;
            }
            case 20:
            case 21:
                addBoost(true, 3000, 20, 200, 1, 0);
                break;
            case 22:
                addBoost(true, 250, 5, 6, 3, 2);
                break;
            case 23:
                addBoost(true, 2000, 15, 200, 1, 0);
                break;
            case 26:
                if (raceStage >= 2) {
                    return;
                }
                break;
            default:
                break;
        }

        if (carX > 500) {
            carX = 500;
        }
        // Each full 100 of carSpeed becomes one gear and the rest is dropped. For example, 250
        // gives two gears and carSpeed returns to 0. At gear 8, carSpeed is held at 0.
        if (gear >= 8) {
            carSpeed = 0;
            gear = 8;
        } else if (carSpeed >= 100) {
            carSpeed /= 100;
            gear += carSpeed;
            carSpeed = 0;
            if (gear > 8) {
                gear = 8;
            }
        }
        if (event >= 1) {
            // A new message replaces the current one when none is showing or its id is higher.
            // Events 1 to 5 still wait until menuIndex has fallen to -3000 or below.
            if (menuIndex <= 0 || event + 19 - 1 > menuCount) {
                if (event <= 5 && menuIndex > -3000) {
                    return;
                }
                menuCount = event + 19 - 1;
                menuIndex = 1000;
            }
        }
    }

    /**
     * If no downshift animation is running, records the current bar width in brakeValue and
     * bestLap, using 14 pixels for gear 0 and 15 for each later gear plus the carSpeed fraction.
     * It then drops the gear and snaps displayBar to the new gear's base. For example, gear 3 with
     * carSpeed 40 records 14 + 30 + 6 = 50, and displayBar becomes 29.
     */
    public static final void shiftDown() {
        if (pendingLap <= 0) {
            if (gear > 0) {
                brakeValue = 14 + (gear - 1) * 15;
                brakeValue += carSpeed * 15 / 100;
            } else {
                brakeValue = carSpeed * 14 / 100;
            }
            bestLap = brakeValue;
        }
        pendingLap = 4000;
        gear--;
        if (gear > 0) {
            displayBar = 14 + (gear - 1) * 15;

        } else {
            displayBar = 0;
        }
    }

    /**
     * Sets a 1800 blink period over a 30-pixel span starting at the pending downshift width if
     * there is one, otherwise at the current bar.
     */
    public static final void startBarBlink() {
        nitroTimer = 1800;
        if (bestLap != 0) {
            barStart = bestLap;
            barEnd = bestLap + 30;
        } else {
            barStart = displayBar;
            barEnd = displayBar + 30;
        }
    }

    /**
     * While the downshift timer runs, target moves linearly from brakeValue at 4000 to displayBar
     * at 0. For example, 29 + (50 - 29) * 2000 / 4000 = 39. The span from target up to bestLap is
     * repainted with background group 2. Once the timer has run out, the whole bar is redrawn at
     * the current width and bestLap is cleared to end the animation.
     */
    public static final void animateBar() {
        if (pendingLap > 0) {
            int target;
            int diff;

            if ((diff = (target = displayBar
                    + (brakeValue - displayBar)
                    * pendingLap / 4000) - bestLap) < 0) {
                setClipRect(16 + target, 190, diff * -1, 14);
                dialogBox.setGroup(2);
                dialogBox.advance(88, 102);
            }
        } else if (bestLap != 0) {
            if (gear > 0) {
                displayBar = 14 + (gear - 1) * 15;
                displayBar += carSpeed * 15 / 100;
            } else {
                displayBar = carSpeed * 14 / 100;
            }
            dialogBox.setGroup(2);
            dialogBox.advance(88, 102);
            graphics.setColor(barColor);
            fillClippedRect(1, 193, 12, 10);
            dialogBox.setGroup(5 + gear);
            dialogBox.advance(88, 102);
            cursorX = gear;
            if (cursorX < gear) {
                effects.setGroup(3);
            }
            if (displayBar > 0) {
                setClipRect(16, 190, displayBar, 14);
                dialogBox.setGroup(4);
                dialogBox.advance(88, 102);
            }
            bestLap = 0;
        }
    }

    /**
     * Full HUD repaint used when needsRedraw is set. While a downshift is pending it draws the
     * previous gear digit and the captured width; otherwise it draws the current gear and bar.
     * Mode 1 shows a price label instead of the score, and modes 1 and 3 leave out the meter.
     */
    public static final void drawHud(int count, int mode) {
        if (altLabelMode) {
            dialogBox.setGroup(1);
        } else {
            dialogBox.setGroup(0);
        }
        dialogBox.advance(88, 102);
        dialogBox.setGroup(38);
        dialogBox.advance(88, 102);
        dialogBox.setGroup(2);
        dialogBox.advance(88, 102);
        if (bestLap != 0) {
            graphics.setColor(barColor);
            fillClippedRect(1, 193, 12, 10);
            dialogBox.setGroup(5 + cursorX);
            dialogBox.advance(88, 102);
            cursorX = gear;
            setClipRect(16, 190, bestLap, 14);
            dialogBox.setGroup(4);
            dialogBox.advance(88, 102);
        } else {
            graphics.setColor(barColor);
            fillClippedRect(1, 193, 12, 10);
            dialogBox.setGroup(5 + gear);
            dialogBox.advance(88, 102);
            cursorX = gear;
            if (gear > 0) {
                displayBar = 14 + (gear - 1) * 15;
                displayBar += carSpeed * 15 / 100;
            } else {
                displayBar = carSpeed * 14 / 100;
            }
            if (displayBar != 0) {
                setClipRect(16, 190, displayBar, 14);
                dialogBox.setGroup(4);
                dialogBox.advance(88, 102);
            }
        }
        if (mode == 1) {
            setClipRect(0, 0, 176, 36);
            graphics.setColor(headerColor);
            fillClippedRect(110, 0, 64, 16);
            String label;
            drawString(label = new StringBuffer()
                    .append(new String(textTable[50]))
                    .append(" ")
                    .append(new Integer(
                                    shopPrices[playerState[3]])
                                    .toString())
                    .append("$").toString(),
                    71, 174, 16, 40);
        } else {
            setClipRect(0, 0, 176, 36);
            graphics.setColor(headerColor);
            fillClippedRect(124, 0, 52, 10);
            formatNumber(bonusScore, 71, 176, 0, 24, 2);
        }
        setClipRect(0, 0, 176, 36);
        dialogBox.setGroup(29 + currentControl);
        dialogBox.advance(88, 101);
        setClipRect(0, 0, 176, 36);
        dialogBox.setGroup(28);
        dialogBox.advance(88, 101);
        setClipRect(0, 0, 176, 36);
        dialogBox.setGroup(18 + count);
        dialogBox.advance(88, 101);
        if (mode != 1 && mode != 3) {
            dialogBox.setGroup(15);
            dialogBox.advance(88, 101);
            int barWidth;
            // Scales the meter from 0 to 500 onto 68 pixels, so a carX of 250 gives 34.
            if ((barWidth = carX * 68 / 500) > 0) {
                setClipRect(107, 0, barWidth, 36);
                dialogBox.setGroup(16);
                dialogBox.advance(88, 101);
            }
        }
        if (mode == 2) {
            setClipRect(0, 0, 176, 36);
            drawString(new StringBuffer().append(cameraMode).append(" PTS").toString(), 71, 175, 32, 40);
        }
    }

    /**
     * Runs only in modes 0 to 3 and only in a frame where the message id changed. A positive
     * menuIndex draws text for ids 19 and up. Otherwise the id is set to 18, which makes the next
     * frame clear the strip with no text and then stay idle.
     */
    public static final void drawMessage() {
        if ((currentMode == 0 || currentMode == 1 || currentMode == 2
                || currentMode == 3) && menuCount != lastMessageId) {
            setClipRect(0, 0, 176, 36);
            graphics.setColor(headerColor);
            if (currentMode == 2) {
                // Mode 2 leaves the right end free for the points readout drawn at x 135.
                fillClippedRect(0, 22, 136, 16);
            } else {
                fillClippedRect(0, 22, 176, 16);
            }
            if (menuIndex > 0) {
                if (menuCount >= 19) {
                    if (currentMode == 2) {
                        drawChars(textTable[menuCount], 71, 68, 26, 17);
                    } else {
                        String label = new String(textTable[menuCount]);
                        if (currentMode == 1 && menuCount == 44) {
                            int remaining;
                            int total;
                            // The remaining distance times 1000 / 100 is remaining * 10. For
                            // example, 50 remaining shows "500 M", or 500 * 109 / 100 = "545 Y"
                            // when the imperial labels are used.
                            int shown = (total = (remaining =
                                    trackLength
                                    - focusEntry.trackPos
                                    + rivalLead) * 1000) / 100;
                            // metres to yards
                            if (!altLabelMode) {
                                shown = shown * 109 / 100;
                            }
                            String full = new StringBuffer().append(label).append(" ").append(shown).toString();
                            if (altLabelMode) {
                                label = new StringBuffer().append(full).append(" M").toString();
                            } else {
                                label = new StringBuffer().append(full).append(" Y").toString();
                            }
                        }

                        drawString(label, 71, 88, 26, 17);
                    }
                }
            } else {
                menuCount = 18;
            }
        }
    }

    /**
     * Incremental HUD update. The bar repaints only the strip between the old and new width. Then
     * part, the frame's slot from renderFrame, picks one of score (3), lane (4), car count (5) or
     * meter (0) to needsRedraw if it differs from its snapshot.
     */
    public static final void drawBar(int carCount, int part, int state) {
        if (cursorX != gear && (pendingLap < 0 || gear < cursorX)) {
            graphics.setColor(barColor);
            fillClippedRect(1, 193, 12, 10);
            dialogBox.setGroup(5 + gear);
            dialogBox.advance(88, 102);
            // Only a gear increase starts the effects animation.
            if (cursorX < gear) {
                effects.setGroup(3);
            }
            cursorX = gear;
        }
        if (pendingLap <= 0) {
            int height;
            if (gear > 0) {
                int base;
                height = (base = 14 + (gear - 1) * 15)
                        + carSpeed * 15 / 100;
            } else {
                height = carSpeed * 14 / 100;
            }
            int delta;
            // For example, displayBar 29 rising to 35 fills 6 pixels starting at x 45; a drop
            // repaints the freed strip with background group 2.
            if ((delta = height - displayBar) > 0) {
                setClipRect(16 + displayBar, 190, delta, 14);
                dialogBox.setGroup(4);
                dialogBox.advance(88, 102);
            } else if (delta < 0) {
                setClipRect(16 + height, 190, delta * -1, 14);
                dialogBox.setGroup(2);
                dialogBox.advance(88, 102);
            }
            displayBar = height;
        }
        setClipRect(0, 0, 176, 144);
        if (state != 1 && bonusScore != lastPower && part == 3) {
            graphics.setColor(headerColor);
            fillClippedRect(124, 0, 52, 10);
            formatNumber(bonusScore, 71, 176, 0, 24, 2);
        }
        if (lastShiftIndex != currentControl && part == 4) {
            graphics.setColor(headerColor);
            fillClippedRect(2, 1, 27, 18);
            dialogBox.setGroup(29 + currentControl);
            dialogBox.advance(88, 101);
        }
        if (carCount != lastCarCount && part == 5) {
            graphics.setColor(headerColor);
            fillClippedRect(43, 1, 12, 9);
            dialogBox.setGroup(18 + carCount);
            dialogBox.advance(88, 101);
        }
        if (state != 1 && state != 3 && carY != carX && part == 0) {
            // carY is the meter value last drawn. Growth paints the new strip with group 16, and
            // shrinkage clears the freed strip and redraws background group 15.
            int startX = carY * 68 / 500 + 107;
            int endX = carX * 68 / 500 + 107;
            if (carY < carX && endX - startX > 0) {
                setClipRect(startX, 0, endX - startX, 36);
                dialogBox.setGroup(16);
                dialogBox.advance(88, 101);
            }
            if (carY != carX && startX - endX > 0) {
                setClipRect(endX, 0, startX - endX, 36);
                graphics.setColor(headerColor);
                fillClippedRect(107, 8, 15, 11);
                fillClippedRect(122, 10, 53, 9);
                dialogBox.setGroup(15);
                dialogBox.advance(88, 101);
            }
        }
    }

    /**
     * In mode 2, repaints the points readout only when cameraMode differs from the last drawn
     * value.
     */
    public static final void drawPoints(int row, int mode) {
        if (mode == 2 && cameraMode != lastPoints) {
            setClipRect(0, 0, 176, 36);
            graphics.setColor(headerColor);
            fillClippedRect(135, 22, 40, 9);
            drawString(new StringBuffer().append(cameraMode).append(" PTS").toString(), 71, 175, 32, 40);
        }
    }

    public static final void renderFrame() {
        // each frame refreshes one HUD element in turn
        int blink = flags % 6;
        if (menuCount != lastMessageId) {
            blink = -1;
        }
        int mode = playerState[2];
        dialogBox.spriteId = 1;
        setClipRect(0, 180, 176, 24);
        int count = 0;
        // Counts racers whose slotStats entry 4 is positive; this count is drawn as sprite group
        // 18 + count.
        for (int car = 0; car < carCount; car++) {
            if (Racer.slotStats[car][4] > 0) {
                count++;
            }
        }
        animateBar();
        setClipRect(0, 180, 176, 24);
        if (!effects.ended) {
            effects.advance(88, 102);
        }
        if (needsRedraw) {
            drawHud(count, mode);
        } else {
            drawBar(count, blink, mode);
        }
        drawMessage();
        drawPoints(blink, mode);
        // Must run after drawMessage so a changed id is drawn only once.
        lastMessageId = menuCount;
        // Snapshots are taken only in the slot that redraws their element, after it was drawn, so
        // the next comparison starts from what is on screen.
        if (blink == 0) {
            carY = carX;
        }
        if (blink == 3) {
            lastPower = bonusScore;
        }
        if (blink == 4) {
            lastShiftIndex = currentControl;
        }
        if (blink == 5) {
            lastCarCount = count;
        }
        if (blink == 5) {
            lastPoints = cameraMode;
        }
    }

    /**
     * Kind 3 adds one point. Kind 1 adds two when the racer's slotStats entry 6 is 0 to 2, and one
     * otherwise. Other kinds add nothing.
     */
    public static final void addPoints(Racer racer) {
        if (racer.kind == 3) {
            cameraMode++;
            return;
        }
        if (racer.kind == 1) {
            int tier;
            if ((tier = Racer.slotStats[racer.slot][6] + 1) >= 1
                    && tier <= 3) {
                cameraMode += 2;
                return;
            }
            cameraMode++;
        }
    }

	/*
	 * Runs the in-race logic and overlay screens of a pseudo-3D racing game, with all state kept in
	 * public static fields that every method reads and writes directly. Resource packs are loaded
	 * whole into pakData slots chosen by getPakIndex and read through little-endian offset tables. On
	 * each frame, updateSpawns brings in chasers, rivals and the bonus car from progress or timers,
	 * and triggerHint reacts to encounters between cars. The collect methods sort every active car
	 * into per-row draw lists by its distance from viewStart. The crash, nitro, pause and confirm
	 * screens switch gameScreen and returnScreen, and they use menuDirty so a panel is repainted only
	 * after the selection changes or an action runs.
	 */


    // Picks the hint to show after an encounter between two cars
    public static final void triggerHint(Racer first, Racer second) {
        // Mode 3 and mode 2 choose their own hint ids or extra handling below.
        int mode = playerState[2];
        // Only encounters where the first car has kind 0 choose a hint from the second car;
        // otherwise only a kind-0 second car in mode 2 gives hint 17.
        if (first.kind == 0) {
            if (second.healthOf() > 0) {
                if (second.kind == 2) {
                    if (mode == 3) {
                        applyEvent(25);
                        return;
                    }
                    applyEvent(10);
                    return;
                }
                if (second.kind == 1) {
                    if (mode == 3) {
                        if (second.slot == 0) {
                            applyEvent(27);
                            return;
                        }
                        applyEvent(22);
                        return;
                    }
                    // For kind 1, mode 1 compares the player's speed with 800, while other modes
                    // compare the other car's speed with 1400.
                    if (second.mode == 1) {
                        if (playerSpeed < 800) {
                            applyEvent(12);
                            return;
                        }
                        applyEvent(11);
                        return;
                    }
                    if (second.velocity < 1400) {
                        applyEvent(13);
                        return;
                    }
                    applyEvent(14);
                    return;
                }
                if (second.kind == 3) {
                    if (second.velocity < 1400) {
                        applyEvent(15);
                        return;
                    }
                    applyEvent(16);
                    return;
                }
                applyEvent(9);
                return;
            }
            // Second car has no health left: mode 3 picks by subtype; mode 2 runs the rival-loss
            // handler first; then kind 3 and kind 1 get hints, and other kinds get none.
            if (mode == 3) {
                if (second.slot == 0) {
                    applyEvent(24);
                    return;
                }
                applyEvent(23);
                return;
            }
            if (mode == 2) {
                addPoints(second);
            }
            if (second.kind == 3) {
                applyEvent(20);
                return;
            }
            if (second.kind == 1) {
                applyEvent(18);
                return;
            }
        } else if (second.kind == 0 && mode == 2) {
            applyEvent(17);
        }
    }

    public static final void updateSpawns(int delta) {
        // Mode 1 spawns chasers on timers and can spawn the final rival; modes 0 and 2 spawn by
        // raceProgress crossing thresholds; mode 3 does nothing here.
        if (playerState[2] == 1) {
            if (gameState == 44) {
                int carMode = playerState[3];
                // carMode 0 uses only chaser A, 1 only chaser B, and 2 both; each timer grows only
                // while its chaser is inactive and spawns it once it reaches 5000, then restarts
                // from 0.
                if ((carMode == 0 || carMode == 2) && !bonusObject.active) {
                    chaserTimerA += delta;
                    if (chaserTimerA >= 5000) {
                        Racer.spawnChaser();
                        chaserTimerA = 0;
                    }
                }
                if ((carMode == 1 || carMode == 2) && !rightEntry.active) {
                    chaserTimerB += delta;
                    if (chaserTimerB >= 5000) {
                        Racer.spawnOpponent();
                        chaserTimerB = 0;
                    }
                }
            }
            // On lap 2 at segment 3, while rivals[0] is idle and rivalLead is within the track,
            // rivals[0] is placed rivalLead*1000 ahead of the player, where it waits (mode 3) until
            // the player comes within 8 segments. Its stat 4 is multiplied
            // before dividing to keep precision, so 200 becomes 300.
            if (raceStage == 2 && focusEntry.trackPos == 3 && !rivals[0].active && rivalLead < trackLength) {
                Racer.slotStats[0][0] = 243;
                Racer.slotStats[0][1] = 0;
                Racer.slotStats[0][2] = 300000;
                Racer.slotStats[0][3] = 150;
                Racer.slotStats[0][5] = 130;
                Racer.slotStats[0][4] = 130;
                rivals[0].stats[4] *= 150;
                rivals[0].stats[4] /= 100;
                rivals[0].slot = 0;
                rivals[0].active = true;
                rivals[0].setTrackPos(focusEntry.trackPos, focusEntry.subPos, rivalLead * 1000);
                rivals[0].mode = 3;
                rivals[0].velocity = focusEntry.velocity;
                rivals[0].resetHealth();
            }
            // Checked after the spawn attempt, so on the frame rivals[0] spawns it is active and
            // this flag stays false.
            if (raceStage >= 2 && !rivals[0].active) {
                finalRivalGone = true;
            }
            // On every 50th segment and at segment 1, on laps before 2 and while moving, hint 26
            // is shown again unless hint 38, 39 or 44 is current.
            if ((focusEntry.trackPos % 50 == 0 || focusEntry.trackPos == 1) && focusEntry.trackPos != 0 && raceStage < 2
                    && focusEntry.velocity != 0 && menuCount != 38 && menuCount != 39 && menuCount != 44) {
                applyEvent(26);
                return;
            }
        } else if (playerState[2] == 0 || playerState[2] == 2) {
            // Progress went backwards, for example when a respawn resets it to 0 from 300, so
            // prevProgress is lowered to match and no false threshold crossing is seen.
            if (prevProgress > carX) {
                prevProgress = carX;
            }
            // Each band spawns its chaser only on the frame raceProgress enters it: a previous
            // value of 185 and a current value of 192 spawn chaser A once.
            if (carX >= 190 && carX < 345) {
                if (prevProgress < 190) {
                    Racer.spawnChaser();
                }
            } else if (carX >= 345 && carX < 420) {
                if (prevProgress < 345) {
                    Racer.spawnOpponent();
                }
            } else if (carX >= 420 && carX < 500) {
                // In 420–500, the bonus car spawns on the entry frame; after that chaserTimerB
                // counts to 5000, and the car spawns again and the timer resets. This is skipped
                // within the last 20 segments of the final lap.
                if (prevProgress > 420 && chaserTimerB < 5000) {
                    chaserTimerB += delta;
                } else if (focusEntry.trackPos <= trackLength - 20 || raceStage < detailThreshold) {
                    Racer.placeCoin();
                    chaserTimerB = 0;
                }
            } else if (carX >= 500) {
                // From 500 on, chaser A returns 10000 after it becomes inactive, since its timer
                // is held at 0 while it is active; spawnChaserB is called on every frame.
                if (bonusObject.active) {
                    chaserTimerA = 0;
                } else if (chaserTimerA >= 10000) {
                    Racer.spawnChaser();
                    chaserTimerA = 0;
                } else {
                    chaserTimerA += delta;
                }
                Racer.spawnOpponent();
            }
            prevProgress = carX;
        }
    }

    public static final int getPakIndex(String name) {
        // Exact string match of a resource path to its pakData slot; any other name gives -1.
        if (name.compareTo("/BACKGROUND.pak") == 0) {
            return 0;
        }
        if (name.compareTo("/BGM.pak") == 0) {
            return 1;
        }
        if (name.compareTo("/CAR.pak") == 0) {
            return 2;
        }
        if (name.compareTo("/FONT.pak") == 0) {
            return 3;
        }
        if (name.compareTo("/INTERFACE.pak") == 0) {
            return 4;
        }
        if (name.compareTo("/MENU.pak") == 0) {
            return 5;
        }
        if (name.compareTo("/ROAD.pak") == 0) {
            return 6;
        }
        if (name.compareTo("/SCENERY.pak") == 0) {
            return 7;
        }
        if (name.compareTo("/SPRITE1.pak") == 0) {
            return 8;
        }
        if (name.compareTo("/TEXT.pak") == 0) {
            return 9;
        }
        if (name.compareTo("/TRACK.pak") == 0) {
            return 10;
        }
        return -1;
    }

    public static final void unloadPak(String name) {
        // Drops the slot's reference so the array can be reclaimed, then requests a garbage
        // collection.
        packData[getPakIndex(name)] = null;
        System.gc();
    }

    // Little-endian 32-bit read
    public static final int readIntLE(byte[] data, int offset) {
        // Each byte is masked with 0xff so the sign extension of Java's signed bytes does not
        // spill into higher bits; for example, bytes 0x10,0,0,0 give 16.
        return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8
                | ((data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24);
    }

    public static final int getPakEntryOffset(int pak, int entry) {
        // Table offsets count from the end of the header, so the header size is added. With 3
        // entries the header is 2+3*4 = 14 bytes, and entry 1's offset is read from bytes 6..9.
        return readIntLE(packData[pak], 2 + (entry << 2)) + getPakHeaderSize(pak);
    }

    // Header: 16-bit entry count followed by one 32-bit offset per entry
    public static final int getPakHeaderSize(int pak) {
        // The count is a little-endian 16-bit value; the left shift by 2 multiplies it by the 4
        // bytes of each offset.
        return 2 + ((packData[pak][0] & 0xff | (packData[pak][1] & 0xff) << 8) << 2);
    }

    public static final int getHeaderSize(byte[] data) {
        // Same layout rule as getPakHeaderSize, but for a buffer held outside pakData, such as one
        // filled by loadResourceInto.
        return 2 + ((data[0] & 0xff | (data[1] & 0xff) << 8) << 2);
    }

    public static final int getEntryOffset(byte[] data, int entry) {
        return readIntLE(data, 2 + (entry << 2)) + getHeaderSize(data);
    }

    public static final boolean loadPak(String name) {
        try {
            // String's class serves only to reach Class.getResourceAsStream; the leading slash
            // makes the path absolute.
            InputStream in = name.getClass().getResourceAsStream(name);
            int index;
            if ((index = getPakIndex(name)) != -1) {
                // Big-endian length prefix
                int size = ((byte) in.read() & 0xff) << 24 | ((byte) in.read() & 0xff) << 16
                        | ((byte) in.read() & 0xff) << 8 | (byte) in.read() & 0xff;
                byte[] data = new byte[size];
                for (int n = 0; n < size; n++) {
                    data[n] = (byte) in.read();
                }
                // The slot is assigned only after the whole read, so an exception part-way leaves
                // the earlier slot content unchanged and returns false.
                packData[index] = data;
            }
            // A name with no slot is opened and closed without being stored, and the method still
            // returns true.
            in.close();
            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    public static final void loadResourceInto(String name, byte[] buffer) {
        // Fills a buffer owned by the caller instead of allocating one. If the declared length
        // exceeds buffer.length nothing is copied, a null buffer only closes the stream, and bytes
        // past the length keep their old values. All failures are swallowed.
        try {
            InputStream in = name.getClass().getResourceAsStream(name);
            if (buffer != null) {
                int size;
                if ((size = ((byte) in.read() & 0xff) << 24 | ((byte) in.read() & 0xff) << 16
                        | ((byte) in.read() & 0xff) << 8 | (byte) in.read() & 0xff) > buffer.length) {
                    in.close();
                    return;
                }
                for (int n = 0; n < size; n++) {
                    buffer[n] = (byte) in.read();
                }
                in.close();
                return;
            }
            in.close();
            return;
        } catch (Exception e1) {
            return;
        }
    }

    public static final boolean awardBonus(int type) {
        // Waits until bonusTimer passes 5000 with keys 4 and 5 released, then scores once by type
        // and returns true; until then it adds frameDelta to the timer and returns false.
        if (!isKeyDown(4) && !isKeyDown(5) && bonusTimer > 5000L) {
            switch (type) {
                case 0:
                    // currentControl indexes rankPrizes, so only ranks 0–2 pay: a bonusScore of 3000
                    // with a 2000 prize becomes 5000, and that sum is added to totalScore.
                    if (currentControl > 2) {
                        bonusAwarded = false;
                        break;
                    }
                    bonusScore += rankPrizes[currentControl];
                    money += bonusScore;
                    counters[22] = currentControl;
                    counters[23] = bonusScore;
                    counters[20] = rankPrizes[currentControl];
                    bonusAwarded = true;
                    break;
                case 1:
                    if (currentControl != 0) {
                        bonusAwarded = false;
                        break;
                    }
                    bonusAwarded = true;
                    // Assigns rather than adds, so any bonus gathered earlier is replaced by the
                    // car prize.
                    bonusScore = shopPrices[playerState[3]];
                    money += bonusScore;
                    counters[23] = bonusScore;
                    break;
                case 2:
                    // Tiers are checked from the top: 9 passes fail the check for 10 and pay 5000
                    // with tier 1, and fewer than 6 pay nothing.
                    if (cameraMode >= 10) {
                        bonusScore += 10000;
                        money += bonusScore;
                        bonusAwarded = true;
                        counters[20] = 10000;
                        counters[23] = bonusScore;
                        counters[22] = 0;
                        break;
                    }
                    if (cameraMode >= 8) {
                        bonusScore += 5000;
                        money += bonusScore;
                        bonusAwarded = true;
                        counters[20] = 5000;
                        counters[23] = bonusScore;
                        counters[22] = 1;
                        break;
                    }
                    if (cameraMode >= 6) {
                        bonusScore += 2500;
                        money += bonusScore;
                        bonusAwarded = true;
                        counters[20] = 2500;
                        counters[23] = bonusScore;
                        counters[22] = 2;
                        break;
                    }
                    bonusAwarded = false;
                    break;
                case 3:
                    // Pays only once spawnParams[0][4] has fallen to 0 or below.
                    if (Racer.slotStats[0][4] > 0) {
                        bonusAwarded = false;
                        break;
                    }
                    bonusScore += 5000;
                    money += bonusScore;
                    counters[22] = 0;
                    counters[23] = bonusScore;
                    counters[20] = 5000;
                    bonusAwarded = true;
                    break;
                default:
                    bonusAwarded = false;
                    break;
            }
            // Returns true even when nothing was earned, so the caller learns that the wait is
            // over separately from bonusAwarded.
            return true;
        }
        bonusTimer += (long) frameDelta;
        return false;
    }

    public static final void updateRespawn(int reason) {
        // Sound 10 plays only while the crash screen is up and during the first 2000 of
        // crashTimer.
        if (crashScreenShown && !isAnyTrackPlaying() && crashTimer <= 2000) {
            switchTrack(10, 1);
        }
        if (screenLayout != 2) {
            setSoftKeys(0, -36);
        }
        crashTimer += frameDelta;
        // Holding key 10 delays the respawn: at 4000 with key 10 held nothing happens, but at 5000
        // the respawn runs anyway.
        if (crashTimer >= 3500 && (!isKeyDown(10) || crashTimer >= 5000)) {
            stopAllTracks();
            setSoftKeys(0, 0);
            graphics.setColor(0);
            setClipRect(0, 0, 176, 204);
            fillClippedRect(0, 0, 176, 204);
            keyStates[7] = 0;
            // The player restarts at the same segment and lane, and chasers and the bonus car are
            // cleared so none are on screen at restart.
            focusEntry.reset(focusEntry.trackPos, focusEntry.subPos);
            carX = 0;
            bonusObject.active = false;
            rightEntry.active = false;
            barrierGroup.active = false;
            crashed = false;
            // Half the bonus is kept, and that half is added to counters[21]: 3000 becomes 1500,
            // and counters[21] grows by 1500.
            bonusScore /= 2;
            counters[21] += bonusScore;
            needsRedraw = true;
            // Push nearby rivals back so the player is not hit right after respawning
            for (int n = 0; n < 2; n++) {
                // Only live rivals outside modes 3 and 4 (waiting ahead, off the scene) and within
                // 10000 in either direction are moved; each goes 10000 from the player with its
                // timer reset, and mode 2 drops back to 0.
                if (rivals[n].active && rivals[n].healthOf() > 0 && rivals[n].mode != 4 && rivals[n].mode != 3
                        && Math.abs(focusEntry.trackGap(focusEntry, rivals[n])) < 10000) {
                    rivals[n].setTrackPos(focusEntry.trackPos, focusEntry.subPos, 10000);
                    rivals[n].lapTimer = 0;
                    if (rivals[n].mode == 2) {
                        rivals[n].mode = 0;
                    }
                }
            }
            // A reason-1 crash before lap 2 moves the final rival's spawn 30 further and shows
            // hint 26.
            if (reason == 1 && raceStage < 2) {
                rivalLead += 30;
                applyEvent(26);
            }
            return;
        }
        frameDelta = 0;
    }

    // Returns the frame delta slowed down while the nitro timer runs
    public static final int updateNitroTime(int delta) {
        nitroTimer -= delta;
        // When the timer expires, nitro is cleared; with refillCount above 0 each gauge gains 30
        // up to 119 (100 becomes 119), and the HUD icon is redrawn.
        if (nitroTimer <= 0) {
            needsRedraw = true;
            nitroActive = false;
            if (refillCount > 0) {
                gaugeLeft += 30;
                gaugeCenter += 30;
                gaugeRight += 30;
                if (gaugeLeft > 119) {
                    gaugeLeft = 119;
                }
                if (gaugeCenter > 119) {
                    gaugeCenter = 119;
                }
                if (gaugeRight > 119) {
                    gaugeRight = 119;
                }
                graphics.setColor(barColor);
                fillClippedRect(1, 193, 12, 10);
                dialogBox.setGroup(5 + gear);
                dialogBox.advance(88, 102);
                if (cursorX < gear) {
                    effects.setGroup(3);
                }
                cursorX = gear;
            }
        } else {
            // Scale is based on 1024: time runs at 1024/scale of normal speed, so 8192 gives one
            // eighth. The first 500 and the last 500 of an 1800 run ramp it; the shift binds after
            // the subtraction.
            int scale = 8192;
            if (nitroTimer >= 1300) {
                // For example, a timer of 1800 gives 2048 (quarter speed) and 1300 gives
                // 2048+1024*6 = 8192; timers above 1800 go below 1024, and the clamp holds them
                // there.
                scale = 2048 + (1800 - nitroTimer << 10) / 500 * 6;
            }
            if (nitroTimer <= 500) {
                // Ramps back up toward normal speed: a timer of 250 gives 2048+512*6 = 5120.
                scale = 2048 + (nitroTimer << 10) / 500 * 6;
            }
            if (scale < 1024) {
                scale = 1024;
            }
            // With delta 40 and scale 8192, (40<<10)/8192 = 5.
            delta = (delta << 10) / scale;
            nitroActive = true;
        }
        return delta;
    }

    public static final void drawCrashScreen(int reason) {
        // The text part runs once the soft keys are set to -36 or layout 2 is in use; it sets
        // crashScreenShown, which updateRespawn needs before it plays its sound.
        if (softKeyRight == -36 || screenLayout == 2) {
            crashScreenShown = true;
            setSoftKeys(0, 0);
            String message;
            if (reason == 1) {
                // A reason-1 crash shows no penalty line.
                message = "";
            } else {
                // Shows bonusScore / 2, the amount updateRespawn later keeps, between texts 46 and
                // 47.
                String penalty = new StringBuffer().append(new String(textTable[46])).append("\n").append(bonusScore / 2)
                        .append(" ").toString();
                String suffix = new String(textTable[47]);
                message = new StringBuffer().append(penalty).append(suffix).toString();
            }
            // Layout 2 uses different band heights and text positions for the same content.
            if (screenLayout != 2) {
                setClipRect(0, 0, 176, 204);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 57);
                fillClippedRect(0, 144, 176, 204);
                drawChars(textTable[45], 71, 88, 28, 3);
                drawString(message, 71, 88, 176, 3);
            } else {
                setClipRect(0, 0, 176, 204);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 44);
                fillClippedRect(0, 172, 176, 32);
                drawChars(textTable[45], 71, 88, 22, 3);
                drawString(message, 71, 88, 188, 3);
            }
        }
        // The sprite with HUD frame 38 is drawn on every call, even when the text part was
        // skipped.
        dialogBox.mode = 1;
        dialogBox.setGroup(38);
        dialogBox.advance(88, 102);
    }

    public static final void drawNitroScreen() {
        setClipRect(0, 0, 176, 204);
        graphics.setColor(0);
        fillClippedRect(0, 0, 176, 40);
        fillClippedRect(0, 164, 176, 204);
        drawChars(textTable[menuCount], 71, 88, 24, 3);
        drawString("NITRO + 2", 71, 88, 180, 3);
        // Blinking indicator
        if (tickCount % 100L < 50L) {
            graphics.setColor(16711680);
            graphics.fillArc(160, 45, 10, 10, 0, 360);
        }
        dialogBox.mode = 1;
        dialogBox.setGroup(38);
        dialogBox.advance(88, 102);
        dialogBox.setGroup(44);
        dialogBox.advance(75, 119);
        // The bar fills from left to right as nitroTimer counts down from 1800: width 100 at 900
        // fills 50. A clip region reveals that much of frame 45 over frame 44.
        int barWidth = barEnd - barStart;
        int filled;
        if ((filled = (1800 - nitroTimer) * barWidth / 1800) > 0) {
            setClipRect(13, 164, barStart + filled, 40);
            dialogBox.setGroup(45);
            dialogBox.advance(75, 119);
        }
    }

    public static final void updatePauseMenu() {
        // The panel is drawn only while menuDirty is set; input is still read on every frame
        // unless the game is suspended.
        drawMenuBackground();
        if (menuDirty) {
            // Vertical gradient panel
            for (int row = 0; row < 83; row++) {
                int y = row + 61;
                // The blend weight runs from 0 on row 0 to 251 on row 82.
                int color = blendColor(7698565, 3356485, row * 255 / 83);
                graphics.setColor(color);
                graphics.drawLine(10, y, 166, y);
            }
            graphics.setColor(0);
            graphics.drawRect(9, 60, 158, 84);
            graphics.drawLine(9, 130, 166, 130);
            graphics.drawLine(9, 132, 166, 132);
            graphics.setColor(16777215);
            graphics.drawRect(8, 59, 160, 86);
            graphics.drawLine(9, 131, 167, 131);
            dialogBox.mode = 1;
            dialogBox.setGroup(37);
            dialogBox.advance(21, 144);
            drawChars(textTable[18], 71, 23, 146, 36);
            drawRowFrame(69, 16);
            // Item 0 uses texts[2]; item 1 appends the current option (texts 7–10); items 2 and 3
            // skip texts[4] and use texts 5 and 6.
            for (int item = 0; item < 4; item++) {
                String label;
                switch (item) {
                    case 1:
                        label = new StringBuffer().append(new String(textTable[2 + item])).append(" ")
                                .append(new String(textTable[7 + cameraY])).toString();
                        break;
                    default:
                        if (item == 0) {
                            label = new String(textTable[2 + item + 0]);
                            break;
                        }
                        label = new String(textTable[2 + item + 1]);
                        break;
                }
                drawString(label, 71, 88, 69 + 16 * item + 1, 3);
            }
        }
        if (suspended) {
            drawSuspended();
            return;
        }
        // menuDirty stays set only when the selection moved, so the panel repaints just after
        // movement or an action.
        lastCursor = selection;
        int input = handleKeyNavigation(4, 0);
        if (lastCursor != selection) {
            menuDirty = true;
        } else {
            menuDirty = false;
        }
        // With no confirm and no left/right key, the method stops here, except that a negative
        // input returns to returnScreen.
        if (input <= 0 && keyStates[3] >= 0 && keyStates[4] >= 0) {
            if (input < 0) {
                gameState = returnScreen;
                needsRedraw = true;
            }
            return;
        }
        menuDirty = true;
        switch (selection) {
            case 0:
                if (input > 0) {
                    gameState = returnScreen;
                    needsRedraw = true;
                    // After resuming, returnScreen becomes 46 for later back actions.
                    returnScreen = 46;
                }
                break;
            case 1:
                {
                    // Cycle the option value left or right
                    if (keyStates[3] < 0) {
                        // optionLevel wraps within 0–3: left from 0 gives 3, and right from 3
                        // gives 0.
                        cameraY = cameraY == 0 ? 3 : cameraY - 1;
                    } else {
                        cameraY = cameraY == 3 ? 0 : cameraY + 1;
                    }
                    stopAllTracks();
                    startMusic(true);
                    break;
                }
            case 2:
            case 3:
                if (input > 0) {
                    // Remembers whether item 2 or item 3 asked, so updateConfirmMenu can order its
                    // choices and act accordingly.
                    confirmSource = selection;
                    selection = 0;
                    gameState = 47;
                    needsRedraw = true;
                }
                break;
            default:
                break;
        }
    }

    public static final void updateConfirmMenu() {
        // needsRedraw is set on entry, so the cursor starts on item 0 each time the screen opens.
        if (needsRedraw) {
            needsRedraw = false;
            selection = 0;
        }
        drawMenuBackground();
        if (menuDirty) {
            for (int row = 0; row < 65; row++) {
                int y = row + 70;
                int color = blendColor(7698565, 3356485, row * 255 / 65);
                graphics.setColor(color);
                graphics.drawLine(10, y, 166, y);
            }
            graphics.setColor(0);
            graphics.drawRect(9, 69, 158, 66);
            graphics.drawLine(9, 121, 166, 121);
            graphics.drawLine(9, 123, 166, 123);
            graphics.setColor(16777215);
            graphics.drawRect(8, 68, 160, 68);
            graphics.drawLine(9, 122, 167, 122);
            dialogBox.mode = 1;
            dialogBox.setGroup(37);
            dialogBox.advance(21, 135);
            drawChars(textTable[18], 71, 23, 137, 36);
            drawRowFrame(94, 16);
            drawChars(textTable[13], 71, 88, 78, 3);
            for (int item = 0; item < 2; item++) {
                int textId;
                // Source 2 swaps the order, so in both cases texts[15] labels the choice that
                // acts: item 0 for source 2 and item 1 for source 3.
                if (confirmSource == 2) {
                    textId = 15 - item;
                } else {
                    textId = 14 + item;
                }
                drawChars(textTable[textId], 71, 88, 94 + 16 * item, 3);
            }
        }
        if (suspended) {
            drawSuspended();
            return;
        }
        lastCursor = selection;
        int input = handleKeyNavigation(2, 0);
        if (lastCursor != selection) {
            menuDirty = true;
        } else {
            menuDirty = false;
        }
        if (input > 0) {
            if (confirmSource == 2) {
                if (selection == 0) {
                    // Screen 43 is reached with returnScreen pointing back to this confirm screen.
                    returnScreen = gameState;
                    gameState = 43;
                    bonusAwarded = false;
                    firstVisit = true;
                    return;
                }
                gameState = 46;
                menuDirty = true;
                selection = 0;
                return;
            }
            if (selection == 1) {
                gameState = -1;
                return;
            }
            // Any choice that does not act returns to screen 46 with the menu marked for repaint.
            gameState = 46;
            menuDirty = true;
            selection = 0;
        }
    }

    // Sorts visible traffic cars into the per-row draw lists
    public static final void collectTraffic() {
        // Traffic is left out entirely while crashed.
        if (!crashed) {
            for (int n = 0; n < buildingGroups.length; n++) {
                if (buildingGroups[n].active) {
                    int row;
                    // Wraps across the start line: with trackLength 400 and viewStart 390, a car
                    // at segment 5 gets row 5+400-390 = 15.
                    if ((row = buildingGroups[n].trackPos - rowOffset) < 0) {
                        row = buildingGroups[n].trackPos + trackLength - rowOffset;
                    }
                    short count;
                    // Cars at or beyond viewDepth are skipped, and a full row silently drops any
                    // extra car.
                    if (row >= 0 && row < frameCount2 && (count = rowCounts[row]) < rowCells[row].length) {
                        // The kind goes in the low 12 bits and the traffic index above them: kind
                        // 2 at index 3 gives 2 + 3*4096 = 12290.
                        rowCells[row][count] = (short) (buildingGroups[n].kind + (n << 12));
                        rowItemKeys[row][count] = buildingGroups[n].subPos;
                        rowCounts[row]++;
                    }
                }
            }
            return;
        }
    }

    public static final void collectBonusCar() {
        // The bonus car is collected only until currentLap passes lapCount, and its entry stores
        // the kind with no index bits.
        if (raceStage <= detailThreshold && barrierGroup.active) {
            int row;
            if ((row = barrierGroup.trackPos - rowOffset) < 0) {
                row = barrierGroup.trackPos + trackLength - rowOffset;
            }
            short count;
            if (row >= 0 && row < frameCount2 && (count = rowCounts[row]) < rowCells[row].length) {
                rowCells[row][count] = (short) barrierGroup.kind;
                rowItemKeys[row][count] = barrierGroup.subPos;
                rowCounts[row]++;
            }
        }
    }

    public static final void collectObstacles() {
        // Same row binning as traffic, but obstacles are collected even while crashed.
        for (int n = 0; n < enemyObjects.length; n++) {
            if (enemyObjects[n].active) {
                int row;
                if ((row = enemyObjects[n].trackPos - rowOffset) < 0) {
                    row = enemyObjects[n].trackPos + trackLength - rowOffset;
                }
                short count;
                if (row >= 0 && row < frameCount2 && (count = rowCounts[row]) < rowCells[row].length) {
                    rowCells[row][count] = (short) (enemyObjects[n].kind + (n << 12));
                    rowItemKeys[row][count] = enemyObjects[n].subPos;
                    rowCounts[row]++;
                }
            }
        }
    }

    public static final void collectRivals() {
        // Keeps n in bits 12 and up, so each entry can be traced back to rivals[n].
        for (int n = 0; n < rivals.length; n++) {
            if (rivals[n].active) {
                int row;
                if ((row = rivals[n].trackPos - rowOffset) < 0) {
                    row = rivals[n].trackPos + trackLength - rowOffset;
                }
                short count;
                if (row >= 0 && row < frameCount2 && (count = rowCounts[row]) < rowCells[row].length) {
                    rowCells[row][count] = (short) (rivals[n].kind + (n << 12));
                    rowItemKeys[row][count] = rivals[n].subPos;
                    rowCounts[row]++;
                }
            }
        }
    }

	/*
	 * Runs a Nokia full-screen canvas for a racing game, keeping all of its state in shared static
	 * fields. Each frame, sortRowItems fills per-screen-row buckets with track objects and orders each
	 * bucket by a key. drawItemRows repaints background strips between track blocks from a back-buffer
	 * image. preloadTracks cuts eleven MIDI tracks out of one packed resource and can prefetch
	 * players. switchTrack starts a track, either on that track's own player or on the shared slot 11,
	 * obeying a priority packed into trackPriorities. Sprites are drawn down a chain from
	 * drawSpriteFrame to drawSprite, drawSpritePart and drawSpriteClipped, which blits 4444 pixels
	 * through DirectGraphics.
	 */


    // ==========================================
    // 9. 辅助方法 (Helper Methods)
    // ==========================================

    public static final void queueLeftEntry() {
        // Queues bonusObject into its screen row while raceStage is at most detailThreshold. The
        // row is trackPos minus rowOffset, wrapped by trackLength: with trackLength 1000,
        // rowOffset 990 and trackPos 5, the result -985 becomes 15. Objects whose row falls
        // outside 0 to frameCount2-1, or whose row bucket is full, are dropped without notice.
        if (raceStage <= detailThreshold && bonusObject.active) {
            int row;
            if ((row = bonusObject.trackPos - rowOffset) < 0) {
                row = (bonusObject.trackPos + trackLength) - rowOffset;
            }
            short count;
            if (row >= 0 && row < frameCount2 && (count = rowCounts[row]) < rowCells[row].length) {
                rowCells[row][count] = (short) bonusObject.kind;
                // subPos is the depth key, so this object sorts among the others by its
                // sub-position.
                rowItemKeys[row][count] = bonusObject.subPos;
                rowCounts[row]++;
            }
        }
    }


    /**
     * Does the same as queueLeftEntry for rightEntry under the same raceStage gate, but gives it
     * the fixed key 0.
     */
    public static final void queueRightEntry() {
        if (raceStage <= detailThreshold && rightEntry.active) {
            int row;
            if ((row = rightEntry.trackPos - rowOffset) < 0) {
                row = (rightEntry.trackPos + trackLength) - rowOffset;
            }
            short count;
            if (row >= 0 && row < frameCount2 && (count = rowCounts[row]) < rowCells[row].length) {
                rowCells[row][count] = (short) rightEntry.kind;
                rowItemKeys[row][count] = 0;
                rowCounts[row]++;
            }
        }
    }


    /**
     * Queues focusEntry with no raceStage or active check, so it is offered every frame; its cell
     * value is 0 and its key is its subPos.
     */
    public static final void queueFocusEntry() {
        int row;
        if ((row = focusEntry.trackPos - rowOffset) < 0) {
            row = (focusEntry.trackPos + trackLength) - rowOffset;
        }
        short count;
        if (row >= 0 && row < frameCount2 && (count = rowCounts[row]) < rowCells[row].length) {
            rowCells[row][count] = 0;
            rowItemKeys[row][count] = focusEntry.subPos;
            rowCounts[row] = (short) (count + 1);
        }
    }


    /**
     * The queue calls must come before the sort, and the rowCounts entries must already be
     * cleared, because each queue method appends after the current count.
     */
    public static final void sortRowItems() {
        collectTraffic();
        collectBonusCar();
        collectObstacles();
        collectRivals();
        queueLeftEntry();
        queueRightEntry();
        queueFocusEntry();

        // This exchange sort compares every later slot with slot a and swaps on a strict
        // less-than. Keys 3, 9, 5 become 9, 3, 5 after a=0 and 9, 5, 3 after a=1, so each row ends
        // in descending key order. Cells move with their keys.
        for (int row = 0; row < frameCount2; row++) {
            if (rowCounts[row] > 1) {
                for (int a = 0; a < rowCounts[row] - 1; a++) {
                    for (int b = a + 1; b < rowCounts[row]; b++) {
                        if (rowItemKeys[row][a] < rowItemKeys[row][b]) {
                            short tmpCell = rowCells[row][a];
                            rowCells[row][a] = rowCells[row][b];
                            rowCells[row][b] = (short) tmpCell;

                            int tmpKey = rowItemKeys[row][a];
                            rowItemKeys[row][a] = rowItemKeys[row][b];
                            rowItemKeys[row][b] = tmpKey;
                        }
                    }
                }
            }
        }
    }


    /**
     * Fills the parts of the playfield that track blocks leave uncovered by tiling backBuffer into
     * them. The view offset is forced to 0,0 while drawing, and the saved values from
     * viewOffsetX and viewOffsetY are put back at the end. The saved Y also shifts the tile source.
     */
    public static final void drawItemRows() {
        int savedX = viewOffsetX;
        int savedY = viewOffsetY;
        setViewOffset(0, 0);
        clipGameArea();

        // 176 serves as the full width, so clipLeft and clipRight start out covering the whole
        // row.
        int clipRight = 176;
        int clipLeft = 0;
        int lowerY = roadClipY;
        int upperY = roadClipY;

        // Limit the lower bound to 64 pixels below the base line
        if (roadClipY > baseLineY + 64) {
            // upperY stays at this value for the whole loop, while lowerY is lowered by each
            // type-1 block and then reset.
            upperY = lowerY = baseLineY + 64;
        }

        // minLeft tracks the smallest blockRight and maxRight the largest blockLeft seen so far,
        // and curY tracks the deepest blockBottom; together they form the envelope that has
        // already been painted.
        int maxRight = 0;
        int minLeft = 176;
        int curY = baseLineY;
        int scratchA = 0;
        int scratchB = 0;
        int scratchC = 0;

        for (int idx = 0; idx < frameCount2; idx++) {
            if ((blockFlags[idx] & 3) != 0) {
                if ((blockFlags[idx] & 3) == 2) {
                    // Update drawn region envelope
                    if (blockRight[idx] < minLeft) {
                        minLeft = blockRight[idx];
                    }
                    if (blockLeft[idx] > maxRight) {
                        maxRight = blockLeft[idx];
                    }
                    if (blockBottom[idx] > curY) {
                        curY = blockBottom[idx];
                    }
                } else if ((blockFlags[idx] & 3) == 1) {
                    // Widen the block by its scaled margins
                    int left = blockLeft[idx];
                    int right = blockRight[idx];
                    int top = blockTop[idx];
                    int bottom = blockBottom[idx];
                    // The margins scale the block: with a width of 40 and markerWidthNum 250,
                    // halfW is 40*250/1000 = 10, so the block is treated as reaching 10 pixels
                    // past each side. halfH uses endSection/gridHeight in the same way.
                    int halfW = (right - left) * markerWidthNum / 1000;
                    int halfH = (top - bottom) * endSection / gridHeight;
                    int edgeLeft = left - halfW;
                    int edgeRight = right + halfW;
                    int unusedZero = 0;
                    int edgeBottom = top - halfH;

                    if (edgeRight > 0) {
                        clipLeft = edgeRight;
                    }
                    if (edgeLeft < 176) {
                        clipRight = edgeLeft;
                    }
                    if (edgeBottom < lowerY) {
                        lowerY = edgeBottom;
                    }

                    // Fill the uncovered areas from the background image
                    if (maxRight < clipRight) {
                        // Each drawTiledImage call receives backBuffer, backgroundScroll, a source
                        // offset of curY - savedY - baseLineY and a destination rectangle that
                        // starts at curY; a width or height of zero or less can reach the call
                        // when the envelope already covers the area.
                        drawTiledImage(backBuffer, backgroundScroll,
                                curY - savedY - baseLineY,
                                maxRight, curY, clipRight - maxRight, upperY - curY);
                    }
                    if (minLeft > clipLeft) {
                        drawTiledImage(backBuffer, backgroundScroll,
                                curY - savedY - baseLineY,
                                clipLeft, curY, minLeft - clipLeft, upperY - curY);
                    }
                    if (curY < lowerY) {
                        drawTiledImage(backBuffer, backgroundScroll,
                                curY - savedY - baseLineY,
                                maxRight, curY, minLeft - maxRight, lowerY - curY);
                    }

                    // Update drawn area after repaint, then reset clip tracking
                    if (blockRight[idx] < minLeft) {
                        minLeft = blockRight[idx];
                    }
                    if (blockLeft[idx] > maxRight) {
                        maxRight = blockLeft[idx];
                    }
                    if (blockBottom[idx] > curY) {
                        curY = blockBottom[idx];
                    }

                    // Reset tracking to wide-open clip bounds for next segment
                    clipRight = 176;
                    clipLeft = 0;
                    lowerY = roadClipY;
                    if (roadClipY > baseLineY + 64) {
                        lowerY = baseLineY + 64;
                    }
                }
            }
        }
        // This covers the strip left between the last envelope bottom and lowerY once every block
        // has been processed.
        if (curY < lowerY) {
            drawTiledImage(backBuffer, backgroundScroll,
                    curY - savedY - baseLineY,
                    maxRight, curY, minLeft - maxRight, lowerY - curY);
        }
        setViewOffset(savedX, savedY);
    }


    /**
     * Only prepares streams and releases players, because mode 0 matches neither the mode 2 nor
     * the mode 4 branch.
     */
    public static final void playTrack(int track) {
        preloadTracks(track, 0);
    }


    /**
     * Must run before switchTrack, which reads trackStreams. Any exception, for example from a
     * missing pack, is swallowed at the outer level, so the arrays may be only partly filled
     * afterwards.
     */
    public static final void preloadTracks(int mode, int part) {
        try {
            if (trackStreams == null) {
                trackStreams = new ByteArrayInputStream[11];
            }
            if (trackPlayers == null) {
                trackPlayers = new Player[12];
            }

            int pakIndex = getPakIndex("/BGM.pak");
            byte[] pakData = packData[pakIndex];

            // Build input streams for all 11 audio tracks from the packed resource
            for (int t = 0; t < 11; t++) {
                // Entry t spans from its own offset to the offset of entry t+1, and the last entry
                // runs to the end of the pack. For example, with offsets 0, 800 and 1500, track 1
                // would be the 700 bytes from 800.
                int start = getPakEntryOffset(pakIndex, t);
                int length;
                if (t == 10) {
                    length = pakData.length;
                } else {
                    length = getPakEntryOffset(pakIndex, t + 1);
                }
                trackStreams[t] = new ByteArrayInputStream(pakData, start, length - start);
            }

            // Dispose of any currently allocated player instances
            for (int t = 0; t <= 11; t++) {
                if (trackPlayers[t] != null) {
                    try {
                        // 400 is Player.STARTED, so only running players are stopped before they
                        // are deallocated and closed; slot 11 is released as well.
                        if (trackPlayers[t].getState() == 400) {
                            trackPlayers[t].stop();
                        }
                        trackPlayers[t].deallocate();
                        trackPlayers[t].close();
                        trackPlayers[t] = null;
                    } catch (Exception fault) {
                    }
                }
            }

            // Mode 2: create and prefetch a batch of music players
            if (mode == 2) {
                // part 1 loads only the first half, so with 6 ids it covers indexes 0 to 2; part 2
                // starts at half the full count plus one, and any other part loads every id.
                int from = 0;
                int count = preloadTrackIds.length;
                if (part == 1) {
                    count /= 2;
                }
                if (part == 2) {
                    from = count / 2 + 1;
                }

                for (int idx = from; idx < count; idx++) {
                    // Release the separate music player before the second track is loaded
                    if (idx == 1 && musicPlayer != null) {
                        musicPlayer.deallocate();
                        musicPlayer.close();
                        musicPlayer = null;
                    }

                    trackPlayers[preloadTrackIds[idx]] = Manager.createPlayer(
                            trackStreams[preloadTrackIds[idx]], "audio/midi");
                    trackPlayers[preloadTrackIds[idx]].realize();
                    trackPlayers[preloadTrackIds[idx]].prefetch();

                    try {
                        // The short sleep after each prefetch gives the device time between
                        // creating players.
                        Thread.sleep(50L);
                    } catch (Exception interrupted) {
                    }
                }
            }

            // Mode 4: pre-load a separate batch of tracks
            if (mode == 4) {
                int from = 0;
                int count = preloadTrackIds.length;
                if (part == 1) {
                    count /= 2;
                }
                if (part == 2) {
                    from = count / 2 + 1;
                }

                for (int idx = from; idx < count; idx++) {
                    trackPlayers[loadTracks[idx]] = Manager.createPlayer(
                            trackStreams[loadTracks[idx]], "audio/midi");
                    trackPlayers[loadTracks[idx]].realize();
                    trackPlayers[loadTracks[idx]].prefetch();

                    try {
                        Thread.sleep(50L);
                    } catch (Exception interrupted) {
                    }
                }
            }

            // Hints to the VM to reclaim the players closed above.
            System.gc();
        } catch (Exception topLevelFault) {
        }
    }


    /**
     * Stops every started player in all 12 slots and rewinds it to zero, so that a later start()
     * plays from the beginning; the players are not deallocated.
     */
    public static final void stopAllTracks() {
        try {
            if (trackPlayers == null) {
                return;
            }
            for (int t = 0; t <= 11; t++) {
                if (trackPlayers[t] != null && trackPlayers[t].getState() == 400) {
                    trackPlayers[t].stop();
                    trackPlayers[t].setMediaTime(0L);
                    try {
                        Thread.sleep(10L);
                    } catch (Exception fault) {
                    }
                }
            }
        } catch (Exception topLevel) {
        }
    }


    /**
     * Only covers slots 0 to 10, so a track that is playing through the shared slot 11 reports
     * false here.
     */
    public static final boolean isTrackPlaying(int track) {
        if (track < 0 || track >= 11) {
            return false;
        }
        if (trackPlayers != null && trackPlayers[track] != null && trackPlayers[track].getState() == 400) {
            return true;
        }
        return false;
    }


    /**
     * Like isTrackPlaying, this never looks at slot 11.
     */
    public static final boolean isAnyTrackPlaying() {
        if (trackPlayers == null) {
            return false;
        }
        for (int t = 0; t < 11; t++) {
            if (trackPlayers[t] != null && trackPlayers[t].getState() == 400) {
                return true;
            }
        }
        return false;
    }


    /**
     * Plays track next unless the game state, mute flag, level or priority rules block it. Calls
     * made while tracks 0 and 1 are already current return at once, while other repeats are caught
     * by the isTrackPlaying check. Level is both a gate and an index into volumeTable, and level 0
     * plays nothing.
     */
    public static final void switchTrack(int next, int extra) {
        // Skip music changes during certain game phases
        if (gameState == 46 || gameState == 47) {
            return;
        }
        // Do nothing if the requested track is already the current one
        if ((next != 0 || currentTrack != 0) && (next != 1 || currentTrack != 1)) {
            if (muted) {
                return;
            }
            if (cameraY == 0 || next < 0 || next >= 11) {
                return;
            }

            try {
                // If the requested track is already playing, abort
                if (trackPlayers != null && currentTrack >= 0 && isTrackPlaying(next)) {
                    return;
                }
                if (isTrackPlaying(currentTrack)) {
                    // Higher-priority tracks cannot be preempted by lower-priority ones
                    // unless the pair is the special exception (tracks 0 <-> 1)
                    int curPri = (trackPriorities[currentTrack] & 0xf8) >> 3;
                    // In each trackPriorities byte, bits 3 to 7 hold the priority and bits 0 to 2
                    // the player type. For example, 0x1A gives priority 3 and type 2. An equal or
                    // higher priority interrupts the current track.
                    int nextPri = (trackPriorities[next] & 0xf8) >> 3;
                    if (nextPri >= curPri || (currentTrack == 0 && next == 1) || (currentTrack == 1 && next == 0)) {
                        stopAllTracks();
                    } else {
                        return;  // lower priority: keep current song playing
                    }
                }

                // Type 2 tracks keep their own player, which is created on first use and then
                // reused, so a later start skips realize and prefetch.
                if ((trackPriorities[next] & 7) == 2) {
                    // Type 2: the track plays on its own player
                    if (trackPlayers[next] != null) {
                        VolumeControl volCtrl = (VolumeControl) ((Controllable) trackPlayers[next]).getControl("VolumeControl");
                        // Volume is set again before every start because level can change between
                        // calls.
                        volCtrl.setLevel(volumeTable[cameraY]);
                        trackPlayers[next].start();
                        try {
                            Thread.sleep(50L);
                        } catch (Exception fault) {
                        }
                        currentTrack = next;
                    } else {
                        trackPlayers[next] = Manager.createPlayer(trackStreams[next], "audio/midi");
                        trackPlayers[next].realize();
                        trackPlayers[next].prefetch();
                        VolumeControl volCtrl = (VolumeControl) ((Controllable) trackPlayers[next]).getControl("VolumeControl");
                        volCtrl.setLevel(volumeTable[cameraY]);
                        trackPlayers[next].start();
                        try {
                            Thread.sleep(50L);
                        } catch (Exception fault) {
                        }
                        currentTrack = next;
                    }
                } else if (trackPlayers[11] != null && currentTrack == next) {
                    // The shared player (slot 11) already holds this track; restart it
                    VolumeControl volCtrl = (VolumeControl) ((Controllable) trackPlayers[11]).getControl("VolumeControl");
                    volCtrl.setLevel(volumeTable[cameraY]);
                    trackPlayers[11].start();
                    try {
                        Thread.sleep(50L);
                    } catch (Exception fault) {
                    }
                    currentTrack = next;
                } else {
                    // Load the track into the shared player (slot 11)
                    if (trackPlayers[11] != null) {
                        if (trackPlayers[11].getState() == 400) {
                            trackPlayers[11].stop();
                        }
                        trackPlayers[11].deallocate();
                        trackPlayers[11].close();
                        trackPlayers[11] = null;
                        // The old shared player is closed and garbage collection is hinted at
                        // before the next MIDI player is created.
                        System.gc();
                        try {
                            Thread.sleep(5L);
                        } catch (Exception fault) {
                        }
                    }

                    trackPlayers[11] = Manager.createPlayer(trackStreams[next], "audio/midi");
                    trackPlayers[11].realize();
                    trackPlayers[11].prefetch();
                    VolumeControl volCtrl = (VolumeControl) ((Controllable) trackPlayers[11]).getControl("VolumeControl");
                    volCtrl.setLevel(volumeTable[cameraY]);
                    trackPlayers[11].start();
                    try {
                        Thread.sleep(50L);
                    } catch (Exception fault) {
                    }
                    currentTrack = next;
                }
            } catch (Exception fault) {
                // The exception text is built into a buffer that is never read, so failures leave
                // currentTrack unchanged.
                StringBuffer sb = new StringBuffer();
                sb.append(fault.toString()).append(" *").append(next);
            }
            return;
        }
    }


    /**
     * Looks up step frame + seqOffset in the sprite's sequence and reads its 5-byte extraData
     * record. Because & binds tighter than ^, only the low nibble of byte 4 is XORed into the
     * caller's flags, so the record can add or cancel flips.
     */
    public static final void drawSpriteFrame(short spriteId, int frame, int seqOffset, int x, int y, int flags, int fade) {
        int entryBase = (frameSequences[spriteId][frame] + seqOffset) * 5;
        drawSprite(spriteId, extraData[spriteId][entryBase] & 0xFF, x, y, flags ^ extraData[spriteId][entryBase + 4] & 0xF, fade);
    }


    /**
     * Draws every part of a frame in index order, so later parts are painted over earlier ones. If
     * the count lookup throws, the trace is printed and nothing is drawn.
     */
    public static final void drawSprite(short spriteId, int frame, int x, int y, int flags, int fade) {
        int partCount = 0;
        try {
            partCount = charGlyphCounts[spriteId][frame] & 0xFF;
        } catch (Exception err) {
            err.printStackTrace();
        }
        for (int part = 0; part < partCount; part++) {
            drawSpritePart(spriteId, frame, part, x, y, flags, fade);
        }
    }


    public static final void drawSpritePart(short spriteId, int frame, int part, int x, int y, int flags, int fade) {
        // + binds before <<, so this is (firstPart + part) * 4, the byte offset of the part's
        // 4-byte record.
        int partBase = charGlyphStarts[spriteId][frame] + part << 2;
        int partFlags;
        // Parts flagged 0x40 are hidden while playerState[5] is 1
        if (((partFlags = frameData[spriteId][partBase + 3] & 0xFF) & 0x40) != 0
                && playerState[5] == 1) {
            return;
        }

        int unusedZero = 0;
        int pixelIdx = frameData[spriteId][partBase] & 0xFF;

        // Full dimensions in 8.8 fixed point
        int baseW = (glyphWidths[spriteId][pixelIdx] & 0xFF) << 8;
        int baseH = (glyphHeights[spriteId][pixelIdx] & 0xFF) << 8;

        // fade shrinks the part by thirds: a width of 12 (3072 in 8.8) at fade 1 becomes 2048, or
        // two thirds. At fade 3 the result is 0 and falls back to full size.
        int scaledW = baseW - baseW * fade / 3;
        int scaledH = baseH - baseH * fade / 3;
        if (scaledW == 0) {
            scaledW = baseW;
        }
        if (scaledH == 0) {
            scaledH = baseH;
        }

        int stepX, stepY;
        // This is the scale in 16.16 form, taken from the width alone and used for both axes:
        // 2048<<16/3072 gives 43690, about 0.667.
        stepX = stepY = (scaledW << 16) / baseW;

        int startX = x << 16;
        // The top edge moves down by the lost height, in pixels, times the scale, which keeps a
        // shrunken part near the bottom of its full-size box.
        int startY = (y << 16) + (baseH - scaledH >> 8) * stepY;

        int offX, offY;

        if ((partFlags & 4) != 0) {
            // Bit 2 set: width and height swap places when flipping
            if ((flags & 1) != 0) {
                // A part with orientation bit 4 is drawn with its axes swapped, so its glyph's
                // height is subtracted when the part is mirrored horizontally and its width when
                // it is mirrored vertically.
                offX = startX - (frameData[spriteId][partBase + 1] * stepX + glyphHeights[spriteId][pixelIdx] * stepY);
            } else {
                offX = startX + frameData[spriteId][partBase + 1] * stepX;
            }
            if ((flags & 2) != 0) {
                offY = startY - (frameData[spriteId][partBase + 2] * stepY + glyphWidths[spriteId][pixelIdx] * stepX);
            } else {
                offY = startY + frameData[spriteId][partBase + 2] * stepY;
            }
        } else {
            // Bit 2 clear: straightforward origin + flipped offset
            if ((flags & 1) != 0) {
                offX = startX - (frameData[spriteId][partBase + 1] * stepX + glyphWidths[spriteId][pixelIdx] * stepX);
            } else {
                offX = startX + frameData[spriteId][partBase + 1] * stepX;
            }
            if ((flags & 2) != 0) {
                offY = startY - (frameData[spriteId][partBase + 2] * stepY + glyphHeights[spriteId][pixelIdx] * stepY);
            } else {
                offY = startY + frameData[spriteId][partBase + 2] * stepY;
            }
        }

        // Compute final transform by applying flip flags sequentially
        int orient = partFlags & 7;
        // The caller's flips are folded into the part's own orientation. When the axes are
        // swapped, a horizontal flip toggles bit 2 and a vertical flip toggles bit 1. Flag bit 4
        // toggles the swap and also exchanges the flip bits when the part was already swapped.
        if ((flags & 1) != 0) {
            if ((orient & 4) != 0) {
                orient ^= 2;
            } else {
                orient ^= 1;
            }
        }
        if ((flags & 2) != 0) {
            if ((orient & 4) != 0) {
                orient ^= 1;
            } else {
                orient ^= 2;
            }
        }
        if ((flags & 4) != 0) {
            if ((orient & 4) != 0) {
                orient ^= 3;
            }
            orient ^= 4;
        }

        // The 16.16 positions are cut down to whole pixels here.
        drawSpriteClipped(spriteId, pixelIdx, offX >> 16, offY >> 16, orient, fade);
    }


    /**
     * Draws one glyph at x,y. In the shown code only encoding 0 reaches the screen: it is culled
     * against the screenGraphics clip, scaled down by fade, trimmed to the clip, then passed as
     * 4444 pixels to activeDirect. drawWidth and drawHeight stay set afterwards, and rawPixels is
     * cleared.
     */
    public static final void drawSpriteClipped(short spriteId, int frame, int x, int y, int orient, int fade) {
        try {
            drawWidth = glyphWidths[spriteId][frame] & 0xFF;
            drawHeight = glyphHeights[spriteId][frame] & 0xFF;

            if (drawWidth <= 0 || drawHeight <= 0) {
                return;
            }

            int encoding = glyphFlags[spriteId][frame] >> 6 & 3;
            switch (encoding) {
                case 0: {
                    // Format 0 is drawn from 4444 pixel data
                    int clipX = screenGraphics.getClipX();
                    int clipY = screenGraphics.getClipY();
                    int clipWidth = screenGraphics.getClipWidth();
                    int clipHeight = screenGraphics.getClipHeight();

                    if (x + drawWidth < clipX || y + drawHeight < clipY
                            || x >= clipX + clipWidth || y >= clipY + clipHeight) {
                        return;
                    }

                    // Shrink the size by fade / 3
                    int scaledW = drawWidth - ((drawWidth << 8) * fade / 3 >> 8);
                    int scaledH = drawHeight - ((drawHeight << 8) * fade / 3 >> 8);
                    if (scaledW == 0) {
                        scaledW = drawWidth;
                    }
                    if (scaledH == 0) {
                        scaledH = drawHeight;
                    }

                    int srcOffset = 0;
                    // The pixel row length passed to drawPixels is kept from the scaled width
                    // before clipping, while scaledW becomes the visible width.
                    int fullWidth = scaledW;
                    int dx = clipX - x;
                    int dy = clipY - y;

                    // Clip left edge
                    if (x < clipX) {
                        // When the glyph is not mirrored, the cut-off left columns come at the
                        // start of each source row. For example, x=-3 with clipX 0 skips 3 source
                        // pixels, leaves 7 of 10 visible and moves x to 0. When it is mirrored,
                        // the cut columns lie at the far end of the source, so the offset is
                        // unchanged.
                        if ((orient & 1) == 0) {
                            srcOffset += dx;
                        }
                        scaledW -= dx;
                        x = clipX;
                    }
                    // Clip right edge
                    if (scaledW > clipX + clipWidth - x) {
                        if ((orient & 1) != 0) {
                            srcOffset += scaledW - (clipX + clipWidth - x);
                        }
                        scaledW = clipX + clipWidth - x;
                    }
                    // Clip top edge
                    if (y < clipY) {
                        // The rows above the clip are skipped in the source only when vertical
                        // flip bit 1 is clear; when it is set, they come off the bottom of the
                        // source instead.
                        if ((orient & 2) == 0) {
                            srcOffset += dy * fullWidth;
                        }
                        scaledH -= dy;
                        y = clipY;
                    }
                    // Clip bottom edge
                    if (scaledH > clipY + clipHeight - y) {
                        if ((orient & 2) != 0) {
                            srcOffset += (scaledH - (clipY + clipHeight - y)) * fullWidth;
                        }
                        scaledH = clipY + clipHeight - y;
                    }

                    // Obtain the raw 4444 pixel data, using cached resource if available
                    if (currentSprite != null && currentSprite.loaded && currentSprite.layer == paletteIndex) {
                        // The cached tiles are indexed by glyph and fade level, so each fade size
                        // is looked up separately.
                        rawPixels = currentSprite.tiles[frame][fade];
                    } else {
                        rawPixels = decodeFrame(spriteId, frame, fade, false, paletteCopy);
                    }
                    if (rawPixels == null) {
                        return;
                    }

                    try {
                        // pixelOps maps orientation 0 to 7 to a DirectGraphics manipulation value,
                        // and 4444 is the TYPE_USHORT_4444_ARGB format; failures while drawing are
                        // ignored.
                        dg.drawPixels(rawPixels, true, srcOffset, fullWidth, x, y,
                                scaledW, scaledH, pixelOps[orient & 7], 4444);
                    } catch (Exception fault) {
                        int ignored = 0;
                    }
                    break;
                }

                case 1:
                case 2: {
                    int unusedLocal = 0;
                    break;
                }

                default:
                    break;
            }
            rawPixels = null;
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

	/*
	 * Loads packed sprite archives into static tables indexed by sprite id, and decodes single frames
	 * into arrays of palette colours, shrinking them when asked. It also draws and word-wraps text
	 * built from glyph sprites, formats numbers with unit suffixes, and projects eight track segments
	 * ahead of the current position into screen coordinates. loadSprite must run for an id before
	 * decodeFrame, getFrameDuration or any text routine that uses that id as a font. The text routines
	 * share textBuffer, currentSprite, paletteIndex, iconWidth and lineHeight; drawChars changes
	 * currentSprite and paletteIndex and then restores them. updateSkyLayers reads the track angle tables
	 * and camera fields and writes the per-segment arrays.
	 */


    /**
     * Returns one frame of sprite id as palette colours, row by row, shrunk by thirds: targetW =
     * srcW - srcW*scale/3, so srcW 12 with scale 1 gives 8. Returns null when the sprite's pixels,
     * offsets or palette are missing. With newBuffer false the caller's buffer is filled instead
     * and must hold targetW*targetH entries.
     */
    public static final short[] decodeFrame(short id, int frame, int scale, boolean newBuffer, short[] buffer) {
        if (paletteIndex < 0) {
            paletteIndex = 0;
        }

        // A layer that was never loaded falls back to layer 0 rather than failing.
        if (paletteTable[id][paletteIndex] == null) {
            paletteIndex = 0;
        }

        if ((pixelData[id] == null) || (pixelOffsets[id] == null) || (paletteTable[id][paletteIndex] == null)) {
            return null;
        }

        short[] palette = paletteTable[id][paletteIndex];
        // Frame sizes are stored as bytes and read unsigned, so each side is at most 255.
        int srcW = glyphWidths[id][frame] & 0xff,
                srcH = glyphHeights[id][frame] & 0xff,
                bufferSize = srcW * srcH + (7),
                pixelIdx = 0,
                outPos = 0,
                inRowStep = 0;
        int targetW = srcW - ((srcW * scale) / 3),
                targetH = srcH - ((srcH * scale) / 3);
        int err, length, dataPos, total, colour;
        byte[] pixels;

        // A zero size, which scale 3 produces, means that axis is not shrunk.
        if (targetW == 0) {
            targetW = srcW;
        }
        if (targetH == 0) {
            targetH = srcH;
        }

        short[] result = null;

        if (newBuffer) {
            if (scale != 0) {
                result = new short[targetW * targetH];
            } else {
                // An unscaled new buffer gets seven spare entries beyond srcW*srcH.
                result = new short[bufferSize];
            }
        } else {
            result = buffer;
        }

        // Source pixels per output pixel in 16.16 fixed point: srcW 12 to targetW 8 gives 98304,
        // which is 1.5 pixels. accX starts at one full step so the first source pixel is written,
        // and accY carries the vertical fraction.
        int stepX = (srcW << 16) / targetW,
                stepY = (srcH << 16) / targetH,
                accX = stepX,
                accY = 0;
        switch (spriteTypes[id]) {
            // Run-length encoded pixels.
            case 10225:
                // A byte above 0x7f starts a run of (byte - 0x80) pixels in the palette colour
                // given by the next byte; any other byte is a single pixel with that palette
                // index.
                pixels = pixelData[id];
                dataPos = pixelOffsets[id][frame] & 0xffff;
                total = srcW * srcH;

                while (pixelIdx < total) {
                    if ((length = pixels[dataPos++] & 0xff) > 0x7f) {
                        colour = palette[pixels[dataPos++] & 0xff];
                        length -= 0x80;
                        while (length-- > 0) {
                            pixelIdx++;
                            // At the first pixel of a source row not yet handled, err adds the
                            // vertical step minus one row. Its whole part times srcW full pixels
                            // is added to accX, so that many following rows write nothing, and the
                            // fraction stays in accY. Unscaled, stepY is 1.0, err is 0 and nothing
                            // is skipped.
                            if ((inRowStep == 0) && (((pixelIdx - 1) % srcW) == 0)) {
                                inRowStep = 1;
                                err = accY + (stepY - (1 << 16));
                                accX += (((err >> 16) << 16) * srcW);
                                accY = err - ((err >> 16) << 16);
                                // Pads the previous output row with the current colour up to a
                                // multiple of targetW before the new row begins.
                                while ((outPos % targetW) != 0) {
                                    result[outPos++] = (short) colour;
                                }
                            }
                            // Each source pixel uses up 1.0 of accX; at zero or below, one output
                            // pixel is written and a step is added back. Writing clears inRowStep
                            // so the next row start is handled again, while rows skipped without
                            // output leave it set.
                            if ((accX -= (1 << 16)) <= 0) {
                                result[outPos++] = (short) colour;
                                accX += stepX;
                                inRowStep = 0;
                            }
                        }
                    } else {
                        pixelIdx++;
                        if ((inRowStep == 0) && (((pixelIdx - 1) % srcW) == 0)) {
                            inRowStep = 1;
                            err = accY + (stepY - (1 << 16));
                            accX += (((err >> 16) << 16) * srcW);
                            accY = err - ((err >> 16) << 16);
                            while ((outPos % targetW) != 0) {
                                // In the literal case, padding repeats this pixel's colour.
                                result[outPos++] = palette[length];
                            }
                        }
                        if ((accX -= (1 << 16)) <= 0) {
                            result[outPos++] = palette[length];
                            accX += stepX;
                            inRowStep = 0;
                        }
                    }
                }
                break;

            default: {
                // Bits per pixel for the packed formats.
                int bits = 0;
                // Bits per pixel for each packed format; any other type leaves bits at 0.
                switch (spriteTypes[id]) {
                    case 512:
                        bits = 1;
                        break;
                    case 1024:
                        bits = 2;
                        break;
                    case 5632:
                        bits = 4;
                        break;
                    case 22018:
                        bits = 8;
                        break;
                }

                pixels = pixelData[id];
                dataPos = pixelOffsets[id][frame] & 0xffff;
                total = srcW * srcH;

                // Fields are read from the most significant end of each byte, and dataPos moves on
                // after the last field of a byte; with 2 bits the shifts are 6, 4, 2, 0.
                int shift = 8 - bits;
                while (pixelIdx < total) {
                    pixelIdx++;
                    if ((inRowStep == 0) && (((pixelIdx - 1) % srcW) == 0)) {
                        inRowStep = 1;
                        err = accY + (stepY - (1 << 16));
                        accX += (((err >> 16) << 16) * srcW);
                        accY = err - ((err >> 16) << 16);
                        while ((outPos % targetW) != 0) {
                            // Row padding in the packed formats always uses palette entry 0.
                            result[outPos++] = palette[0];
                        }
                    }
                    if ((accX -= (1 << 16)) <= 0) {
                        result[outPos++] = palette[((pixels[dataPos] >> shift) & 0x0f)];
                        accX += stepX;
                        inRowStep = 0;
                    }

                    if (shift == 0) {
                        dataPos++;
                        shift = 8 - bits;
                    } else {
                        shift -= bits;
                    }
                }
                break;
            }
        }

        return (result);
    }

    /**
     * Parses one archive for sprite id from data starting at pos. It fills the tables in order:
     * frame sizes, frame records, glyph records, animation records, sequences, palettes, format
     * and pixel runs. Counts and 16-bit fields are little-endian, and a section with a zero count
     * leaves its table unchanged.
     */
    public static final void loadSprite(short id, byte[] data, int pos) {
        int bytes;
        short runLength;
        int scanPos, runOffset;

        // The first six bytes of the archive are not read.
        pos += 6;

        // Get the number of frames in this archive.
        packIndex[id] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        if (packIndex[id] > 0) {
            glyphWidths[id] = new byte[packIndex[id]];
            glyphHeights[id] = new byte[packIndex[id]];
            glyphFlags[id] = new byte[packIndex[id]];

            for (int f = 0; f < packIndex[id]; f++) {
                // A frame may begin with a marker byte: 255 sets flag 64 and skips four bytes,
                // while 254 sets the top bit and ORs in the low byte of the following 32-bit
                // value. The width and height bytes follow in both cases.
                if (((data[pos] & 0xff)) == 255) {
                    pos++;
                    glyphFlags[id][f] = 64;
                    // Skip the four offset bytes.
                    pos += 4;
                } else if (((data[pos] & 0xff)) == 254) {
                    pos++;
                    glyphFlags[id][f] = -128;
                    glyphFlags[id][f] |= (((data[pos++] & 0xff)) + (((data[pos++] & 0xff)) << 8) + (((data[pos++] & 0xff)) << 16) + (((data[pos++] & 0xff)) << 24));
                }

                glyphWidths[id][f] = (byte) (data[pos++] & 0xff);
                glyphHeights[id][f] = (byte) (data[pos++] & 0xff);
            }
        }

        // Get the number of frame data entries.
        bytes = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        if (bytes > 0) {
            frameData[id] = new byte[bytes << 2];
            System.arraycopy(data, pos, frameData[id], 0, frameData[id].length);
            pos += frameData[id].length;
        }

        // Get the number of character entries.
        bytes = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        if (bytes > 0) {
            charGlyphCounts[id] = new byte[bytes];
            charGlyphStarts[id] = new short[bytes];

            // Each entry is a part count, an unused byte and a 16-bit first part index; a further
            // four bytes per entry follow the whole list and are skipped.
            for (int g = 0; g < bytes; g++) {
                charGlyphCounts[id][g] = data[pos++];
                pos++;
                charGlyphStarts[id][g] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
            pos += bytes << 2;
        }

        // Get the number of animation entries.
        bytes = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        if (bytes > 0) {
            // Five bytes per animation entry.
            extraData[id] = new byte[bytes * 5];
            System.arraycopy(data, pos, extraData[id], 0, extraData[id].length);
            pos += extraData[id].length;
        }

        // Get the number of cycle entries.
        bytes = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        if (bytes > 0) {
            sequenceFrameCounts[id] = new byte[bytes];
            frameSequences[id] = new short[bytes];
            // Four bytes per entry: an index byte, an unused byte and a 16-bit starting record
            // into extraData.
            for (int k = 0; k < bytes; k++) {
                sequenceFrameCounts[id][k] = (byte) (data[pos++] & 0xff);
                pos++;
                frameSequences[id][k] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
        }

        // Get the palette entries.
        short paletteMode = ((short) (((data[pos++] & 0xff)) + (((data[pos++] & 0xff)) << 8)));
        layerCounts[id] = ((int) (data[pos++] & 0xff));
        int paletteSize = (((int) (data[pos++] & 0xff)));
        paletteTable[id] = new short[10][];

        for (int layer = 0; layer < layerCounts[id]; layer++) {
            paletteTable[id][layer] = new short[paletteSize];
            switch (paletteMode) {
                // Two bytes per colour.
                case 17476:
                    // Two bytes per colour, low byte first.
                    for (int e = 0; e < paletteSize; e++) {
                        int first = (((int) (data[pos++] & 0xff)));
                        int second = (((int) (data[pos++] & 0xff)));
                        paletteTable[id][layer][e] = ((short) ((((first) + ((second) << 8))) & 0xffff));
                    }
                    break;
                // Four bytes per colour, the high nibbles are packed.
                case -30584:
                    // Keeps only the high nibble of each of four bytes, with the first byte
                    // lowest: F0 80 40 20 becomes 0x248F.
                    for (int e = 0; e < paletteSize; e++) {
                        paletteTable[id][layer][e] = ((short) ((((((data[pos++] & 0xf0) >> 4)) + (data[pos++] & 0xf0) + ((data[pos++] & 0xf0) << 4) + ((data[pos++] & 0xf0) << 8)) & 0xffff)));
                    }
                    break;

            }
        }

        // Get the sprite data type.
        spriteTypes[id] = (short) (((data[pos++] & 0xff)) + (((data[pos++] & 0xff)) << 8));

        if (packIndex[id] > 0) {
            // Get the proper offset for the frames.
            pixelOffsets[id] = new short[packIndex[id]];
            runOffset = 0;

            // The first pass walks the length-prefixed runs with a separate cursor to find each
            // frame's offset and the total size, leaving pos at the first run for the copy pass.
            scanPos = pos;

            for (int k = 0; k < packIndex[id]; k++) {
                runLength = (short) ((data[scanPos++] & 0xff) + ((data[scanPos++] & 0xff) << 8));

                pixelOffsets[id][k] = (short) runOffset;
                runOffset += runLength;
                scanPos += runLength;
            }

            // Load the runs' contents.
            pixelData[id] = new byte[runOffset];

            // The second pass skips each two-byte length and copies the run into one shared array
            // at its recorded offset.
            for (int k = 0; k < packIndex[id]; k++) {
                runLength = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                System.arraycopy(data, pos, pixelData[id], pixelOffsets[id][k] & 0xffff, runLength);
                pos += runLength;
            }
        }
    }

    /**
     * seq picks a starting record from frameSequences, offset moves forward in five-byte records,
     * and byte 1 of that record is returned unsigned; start 3 with offset 2 reads extraData index
     * 26.
     */
    public static final int getFrameDuration(short id, int seq, int offset) {
        return (((int) (extraData[id][((frameSequences[id][seq] + offset) * 5) + 1] & 0xff)));
    }

    /**
     * Uses the whole textBuffer for digits, with no suffix.
     */
    public static final void drawNumber(int value, int font, int x, int y, int alignment) {
        formatNumber(value, font, x, y, alignment, 0);
    }

    /**
     * Writes value right-aligned into textBuffer, keeps decima slots at the end for a suffix, then
     * draws the whole buffer. Once value runs out, the units slot becomes '0' and the rest become
     * spaces, so zero and negative values print as 0 and digits that don't fit are dropped. With a
     * six-char buffer, decima 2 and value 42 the text is "  42 $".
     */
    public static final void formatNumber(int value, int font, int x, int y, int alignment, int decima) {
        for (int d = 0; d < (textBuffer.length - decima); d++) {
            if (value > 0) {
                textBuffer[textBuffer.length - (1 + d + decima)] = (char) ((char) (value % 10) + '0');
            } else {
                if (d == 0) {
                    textBuffer[textBuffer.length - (1 + d + decima)] = '0';
                } else {
                    textBuffer[textBuffer.length - (1 + d + decima)] = ' ';
                }
            }

            value = value / 10;
        }

        // Decima 2 adds a space and '$'; decima 4 adds a space and KMH when altLabelMode is set,
        // otherwise MPH; any other value leaves the suffix slots as they were.
        if (decima == 2) {
            textBuffer[(textBuffer.length - decima) + 0] = ' ';
            textBuffer[(textBuffer.length - decima) + 1] = '$';
        } else if (decima == 4) {
            textBuffer[(textBuffer.length - decima) + 0] = ' ';
            textBuffer[(textBuffer.length - decima) + 3] = 'H';
            if(altLabelMode == true){
                textBuffer[(textBuffer.length - decima) + 1] = 'K';
                textBuffer[(textBuffer.length - decima) + 2] = 'M';
            }else{
                textBuffer[(textBuffer.length - decima) + 1] = 'M';
                textBuffer[(textBuffer.length - decima) + 2] = 'P';
            }
        }
        drawChars(textBuffer, font, x, y, alignment);
    }

    public static final void drawString(String string, int font, int x, int y, int alignment) {
        drawChars(string.toCharArray(), font, x, y, alignment);
    }

    /**
     * Measures by really drawing at the origin with bottom-right alignment; for multi-line text
     * the result is the width of the last line.
     */
    public static final int stringWidth(String string, int font) {
        drawString(string, font, 0, 0, Graphics.BOTTOM | Graphics.RIGHT);
        return (iconWidth);
    }

    /**
     * Draws text with glyph sprite 71, 72 or 73 at x, y, using Graphics anchor flags. Afterwards
     * iconWidth holds the last line's measured width and lineHeight the total height. Any
     * exception inside is swallowed, and currentSprite is restored in every case.
     */
    public static final void drawChars(char[] text, int font, int x, int y, int alignment) {
        Animation prevSprite = currentSprite;
        try {
            currentSprite = null;

            // The palette layer is switched to textPalette for the glyphs and set back at the end.
            int pal = paletteIndex;
            if (font == 71) {
                currentSprite = largeFont;

                // Per-font pixel offsets that line each sprite up with the chosen anchor.
                y -= 2;
                if ((alignment & Graphics.BOTTOM) != 0) {
                    y += 3;
                } else if ((alignment & Graphics.VCENTER) != 0) {
                    y += 3;
                }
                if ((alignment & Graphics.RIGHT) != 0) {
                    x--;
                }
            } else if (font == 72) {
                currentSprite = gaugeSprite;
                if ((alignment & Graphics.BOTTOM) != 0) {
                    y += 7;
                } else if ((alignment & Graphics.VCENTER) != 0) {
                    y += 3;
                }
            } else if (font == 73) {
                currentSprite = hero;
                if ((alignment & Graphics.BOTTOM) != 0) {
                    y += 11;
                } else if ((alignment & Graphics.VCENTER) != 0) {
                    y += 4;
                }
                if ((alignment & Graphics.RIGHT) != 0) {
                    x -= 2;
                } else if ((alignment & Graphics.HCENTER) != 0) {
                    x--;
                }
            }
            paletteIndex = textPalette;
            currentSprite.spriteId = (short) font;

            // Height starts at 16 and grows by lineStep (16, 11 or 8 by font) per newline, so two
            // lines in font 72 give 27.
            int lineHeight2 = 16;
            int iconWidth2 = 0;
            int charX = x;
            int lineStep = font == 71 ? 16 : font == 72 ? 11 : 8;

            // Compute the height of the whole text.
            for (int k = 0; k < text.length; k++) {
                int ch = text[k] & 0xff;
                if (ch == 10) {
                    lineHeight2 += lineStep;
                } else if (lineHeight2 == lineStep && ch == 32) {
                    iconWidth2 += 3;
                }
            }
            iconWidth2++;

            // BOTTOM raises the top by the full text height and VCENTER by half of it.
            if ((alignment & Graphics.BOTTOM) != 0) {
                y -= lineHeight2;
            } else if ((alignment & Graphics.VCENTER) != 0) {
                y -= lineHeight2 >> 1;
            }

            // Starts one line higher because the virtual break at index -1 moves down a line
            // before anything is drawn.
            int charY = y - lineStep;
            // Index -1 acts as a line break that starts the first line.
            for (int charOffset = -1; charOffset < text.length; charOffset++) {
                int ch = charOffset == -1 ? 10 : text[charOffset] & 0xff;
                if (ch == 10) {
                    // Measure the next line to align it.
                    iconWidth2 = 0;
                    // Each glyph adds its widest part plus spacing byte 1 minus one, each space
                    // adds 3, and a newline that ends the line adds one more.
                    for (int charAdvance = charOffset + 1; charAdvance < text.length; charAdvance++) {
                        int charIndex = text[charAdvance] & 0xff;
                        if (charIndex == 10) {
                            iconWidth2++;
                            break;
                        }
                        if (charIndex != 32) {
                            int glyph = charMap[font - 71][charIndex] & 0xff;
                            int part = charGlyphStarts[font][glyph];
                            int parts = charGlyphCounts[font][glyph] & 0xff;
                            int maxWidth = -1;
                            for (int p = 0; p < parts; p++) {
                                int frame = frameData[font][part << 2] & 0xff;
                                if (maxWidth < (glyphWidths[font][frame] & 0xff)) {
                                    maxWidth = glyphWidths[font][frame] & 0xff;
                                }
                                part++;
                            }
                            iconWidth2 += maxWidth + frameData[font][1] - 1;
                        } else {
                            iconWidth2 += 3;
                        }
                    }
                    // RIGHT places the line's last pixel on x and HCENTER centres the line, so a
                    // 20-pixel line centred at 50 starts at 40.
                    charX = x;
                    if ((alignment & Graphics.RIGHT) != 0) {
                        charX -= iconWidth2 - 1;
                    } else if ((alignment & Graphics.HCENTER) != 0) {
                        charX -= iconWidth2 >> 1;
                    }
                    charY += lineStep;
                } else if (ch != 32) {
                    // A glyph may have several parts, all drawn at the same pen position; the pen
                    // then moves by the widest part plus the spacing byte minus one.
                    int glyph = charMap[font - 71][ch] & 0xff;
                    int part = charGlyphStarts[font][glyph];
                    int parts = charGlyphCounts[font][glyph] & 0xff;
                    int maxWidth = -1;
                    for (int p = 0; p < parts; p++) {
                        int frame = frameData[font][part << 2] & 0xff;
                        drawSpritePart((short) font, glyph, p, charX, charY - 1, 0, 0);
                        if (maxWidth < (glyphWidths[font][frame] & 0xff)) {
                            maxWidth = glyphWidths[font][frame] & 0xff;
                        }
                        part++;
                    }

                    charX += maxWidth + frameData[font][1] - 1;
                } else {
                    charX = charX + 2;
                }
            }

            paletteIndex = pal;
            iconWidth = iconWidth2;
            textHeight = lineHeight2;

        } catch (Exception e) {
        }
        currentSprite = prevSprite;
    }

    /**
     * Returns a copy of text with newlines inserted so that each line fits maxWidth pixels,
     * measured from the font's glyph widths. maxLines is a pixel height divided by the line height
     * (16, 10 or 8 by font), so 48 in font 71 allows three lines. A result of 0 sets no limit,
     * because lineNum is compared only after it is incremented. Each line is built in a 256-char
     * scratch array.
     */
    public static final char[] wrapText(char[] text, int fontId, int maxWidth, int maxLines) {
        int charIndex, wordEnd, lineNum, lineHeight2, spaceWidth, wordWidth,
                lineWidth, wordStart;
        char[] line;
        char[] buffer;
        int bufLen, outPos;
        lineWidth = 0;
        lineHeight2 = fontId == 71 ? 16
                : (fontId == 72 ? 10 : 8);
        maxLines = maxLines / lineHeight2;
        lineNum = 0;
        spaceWidth = 0;
        line = new char[256];
        // Leaves room for one inserted newline per maxWidth/(lineHeight2-1) chars: 100 chars at
        // width 150 in font 71 gives 110. A maxWidth below lineHeight2-1 divides by zero.
        buffer = new char[text.length + (text.length / (maxWidth / (lineHeight2 - 1)))];
        outPos = 0;
        bufLen = 0;
        wordWidth = 0;
        wordStart = 0;

        for (charIndex = 0; charIndex < text.length; charIndex++) {
            wordEnd = charIndex;
            // Look for spaces.
            if (charIndex < text.length && text[wordEnd] == ' ') {
                // Each space in a run costs 3 pixels and is charged together with the word that
                // follows it.
                spaceWidth = 0;
                for (; wordEnd < text.length && text[wordEnd] == ' '; wordEnd++) {
                    spaceWidth += 3;
                }
            }
            // Look for next word.
            if (wordEnd < text.length && text[wordEnd] != ' ' && text[wordEnd] != '\n') {
                wordWidth = 0;
                wordStart = wordEnd;
                // A word runs up to the next space or newline; each char adds its frame width
                // minus byte 1 of its record, plus the font's spacing byte minus one.
                for (; wordEnd < text.length && text[wordEnd] != ' ' && text[wordEnd] != '\n'; wordEnd++) {
                    int charI = text[wordEnd] & 0xff;
                    int i = charMap[fontId - 71][charI] & 0xff;
                    int vertex = (frameData[fontId][i << 2] & 0xff) << 0;
                    wordWidth += (glyphWidths[fontId][vertex >> 0] & 0xff)
                            - frameData[fontId][(i << 2) + 1];
                    wordWidth += ((frameData[fontId][0 + 1]) << 0) - 1;
                }
            }

            //If the word can fit the line.
            if (wordWidth + spaceWidth + lineWidth <= maxWidth) {
                lineWidth += wordWidth + spaceWidth;
                wordWidth = 0;
                spaceWidth = 0;
                // The leading spaces and the word are copied together; charIndex stops one short
                // of wordEnd because the loop increment moves it there.
                for (int k = charIndex; k < wordEnd; k++) {
                    line[bufLen++] = text[k];
                }
                if (wordEnd < text.length) {
                    charIndex = wordEnd - 1;
                }
            }

            // If pushed or at end of text with line material, just add
            if ((wordWidth + spaceWidth + lineWidth > maxWidth) || wordEnd == text.length || text[wordEnd] == '\n') {
                // A line is flushed when the next word overflows, the text ends or a newline
                // comes; the end-of-text test comes first, so the newline test never reads past
                // the array.
                if (bufLen != 0) {
                    for (int c = 0; line[c] != '\0'; c++) {
                        buffer[outPos++] = line[c];
                    }

                    // Clearing the scratch line lets the next flush find its end at the first NUL.
                    // The loop then restarts at the rejected word on overflow, dropping the spaces
                    // before it, or continues after wordEnd otherwise, which also steps over a
                    // newline.
                    for (int k = 0; k < line.length; k++) {
                        line[k] = '\0';
                    }
                    // Next iteration should start with the rejected word (if
                    // any).
                    charIndex = wordWidth + spaceWidth + lineWidth > maxWidth ? wordStart - 1
                            : wordEnd;
                    wordWidth = 0;
                    spaceWidth = 0;
                    bufLen = 0;
                } else {
                    // With nothing buffered, processing resumes after wordEnd without copying
                    // anything.
                    charIndex = wordEnd;
                }
                // No newline is added after the final line.
                if (charIndex != text.length) {
                    buffer[outPos++] = '\n';
                }
                lineWidth = 0;
                lineNum++;
                // Once maxLines lines are written the rest of the text is dropped.
                if (lineNum == maxLines) {
                    break;
                }
            }
        }
        // Now we must reduce its size to fit.
        line = new char[outPos];
        // The copy is trimmed to the chars actually written.
        System.arraycopy(buffer, 0, line, 0, outPos);
        return (line);
    }
    
    /**
     * Walks eight track points forward from currentIndex, stepping a 3D position along each
     * point's direction, and projects each segment's near and far ends onto the screen. Angles use
     * 1440 units per turn, and table indices are angle*2048/1440. Adding 360, a quarter turn,
     * reads the table a quarter turn later. World data is stored for every segment; screen data
     * only for segments that reach the near limit.
     */
    public static final void updateSkyLayers() {
    // Get our current world position.
    int i = currentIndex;

    // Calculate the current yaw and pitch.
    int yaw = pointX[i] * (1000 - subPosition) / 1000;
    // The first point's angle is scaled by (1000 - subPosition)/1000, so 40 with subPosition 250
    // gives 30, before the quarter-turn offset; isFinished lowers it by a further 40.
    int pitch = yaw + 360;
    if (isFinished) {
    pitch -= 40;
        }

    // Calculate the current banking rotation.
    int bank;
    bank = dayAngles[i];
    // Bank is absolute per point, shifted by dayOffset, while pitch accumulates from point to
    // point.
    bank -= dayOffset;

    // Normalize the angles.
    while (pitch < 0) {
    // Both angles are brought into 0..1439 so table indices stay in range; the loops also handle
    // values several turns out.
    pitch += 1440;
        }
    while (pitch >= 1440) {
    pitch -= 1440;
        }
    while (bank < 0) {
    bank += 1440;
        }
    while (bank >= 1440) {
    bank -= 1440;
        }

    // Get the starting world position for the top background layer.
    int x = -cameraX;
    // The start is relative to the camera: x from backgroundScroll, depth from subPosition and y from
    // baseOffset, raised by 100 with extraLift.
    int z = -subPosition;

    int y = extraLift ? baseOffset * -1 + 100 : baseOffset * -1;

    // Records the first point index of this walk.
    rowOffset = currentIndex;

    // Counts the segments stored, reaching 8 by the end.
    frameCount2 = 0;
    for (int j = 0; j < 8; j++) {
    // Clear this row's count.
    rowCounts[j] = (short) 0;

    // Calculate each of the axis rotation according to their angular
    // velocity.
    int xinc = (sineTable[((360 + pitch) << 11) / 1440] * 2) * 1000 >> 12;
    // Each axis step turns a table value v into v*2*1000>>12; the depth step multiplies two table
    // reads and so is scaled down by 12 bits twice.
    int zinc = (sineTable[(pitch << 11) / 1440] * 2) * (sineTable[((360 + bank) << 11) / 1440] * 2) >> 12;
    zinc = zinc * 1000 >> 12;
    int yinc = (sineTable[(bank << 11) / 1440] * 2) * 1000 >> 12;

    // Get our other plane's z component before moving further ahead.
    int z1 = z;
    int z2 = z + zinc;

    // Calculate the position of the horizon at the top of our view.
    int fnMaxWidth = cameraSpread << 1;
    int fnMaxWidth1 = cameraSpread << 1;
    // Both ends share the same left offset and a width of 2*cameraSpread; they differ only in
    // position and depth.
    int x1 = x - cameraSpread;
    int x2 = x1 + xinc;
    int y1 = y;
    int y2 = y + yinc;

    // Check for visibility.
    if (z2 >= clipLeft) {
    // Clip the plane if needed.
    if (z1 < clipLeft) {
    // Linear interpolation moves the near end to depth clipLeft; here z2 is greater than z1, so
    // the divisor cannot be zero.
    x1 += (x2 - x1) * (clipLeft - z1) / (z2 - z1);
    y1 += (y2 - y1) * (clipLeft - z1) / (z2 - z1);
    z1 = clipLeft;
                }

    // Get by how much will the horizon descend with respect to the
    // rotation.
    int scale = (focalLength << 16) / z1;
    // scale is focalLength/z in 16.16; screen y is viewCenterY minus the projected height, screen x
    // is 88 plus the projected x, and the width is projected with the same scale.
    int n1 = viewCenterY - (((y1 * scale) >> 16));
    int x_max = 88 + (((x1 * scale) >> 16));
    int fnMaxWidth_clipped = ((fnMaxWidth * scale) >> 16);

    scale = (focalLength << 16) / z2;
    int n2 = viewCenterY - (((y2 * scale) >> 16));
    int x_min = 88 + (((x2 * scale) >> 16));
    int fnMaxWidth1_clipped = ((fnMaxWidth1 * scale) >> 16);

    // Snap to even values.
    n1 = (n1 + 1) & (~1);
    // (n + 1) & ~1 rounds odd values up to even: 7 becomes 8 and 8 stays 8.
    n2 = (n2 + 1) & (~1);
    // Segments that are not visible keep the entries left by the previous call.
    ballX[j] = x_max;
    ballY[j] = n1;
    ballZ[j] = fnMaxWidth_clipped;
    ballRadius[j] = x_min;
    ballSpeed[j] = n2;
    ballMass[j] = fnMaxWidth1_clipped;
            }

    // Store this segment.
    objectTypeIndex[j] = i;
    // Stored for every segment, whether or not it was projected.
    objectWorldX[j] = x;
    objectDepth[j] = z;
    objectWorldY[j] = y;
    objectWidths[j] = xinc;
    objectOffsetsX[j] = zinc;
    objectHeights2[j] = yinc;
    frameCount2++;

    // Go to the next map point.
    i++;
    // Wraps to the first point so the walk loops around the track.
    if (i >= trackLength) {
    i = 0;
            }

    // Move forward and get our new pitch angle.
    x += xinc;
    z += zinc;
    y += yinc;
    // Adds the next point's change, so pitch becomes the direction of the following segment.
    pitch += pointX[i];

    // calculate the current banking rotation.
    bank = dayAngles[i];
    bank -= dayOffset;

    // Normalize the angles.
    while (pitch < 0) {
    pitch += 1440;
            }
    while (pitch >= 1440) {
    pitch -= 1440;
            }
    while (bank < 0) {
    bank += 1440;
            }
    while (bank >= 1440) {
    bank -= 1440;
            }
        }
    }

	/*
	 * Keeps a racing scene's per-frame state in static fields, advances it, and renders the road and
	 * track-side objects. advanceScene(dt) counts down timers and ticks each group of Racer objects.
	 * Unless the focus racer is in state 9, it also runs their collision and state steps. It then
	 * recomputes the rank in currentControl and ends with updateCamera, which places the camera 640
	 * units behind the focus racer and derives dayOffset, heading and background scroll. The drawing
	 * methods read per-segment arrays filled elsewhere and project in 16.16 fixed point: scale =
	 * (focalLength << 16) / depth, with screen x centred on 88 and y measured up from viewCenterY.
	 */


    public static final void drawRoad() {
        try {
            indexk = currentIndex;
            // 180 matches the clipBottom set by updateCamera, so the nearest segment may use the
            // view's full height.
            roadClipY = 180;
            objectClipY = 180;
            graphics.setColor(0xFF0000);
            clipGameArea();
            int offsetX = viewOffsetX;
            int offsetY = viewOffsetY;
            setViewOffset(0, 0);
            // i is a slot index; indexk runs alongside it as the track segment and wraps at
            // trackLength, so strip parity and layerData follow the real segment.
            for (int i = 0; i < 8; i++) {
                pointLftX = objectDepth[i];
                pointRgtX = pointLftX + objectOffsetsX[i];
                pointLftY = objectWorldX[i] - cameraSpread;
                pointRgtY = pointLftY + objectWidths[i];
                pointLftZ = objectWorldY[i];
                pointRgtZ = pointLftZ + objectHeights2[i];
                // A slot lying wholly closer than clipLeft is skipped, but indexk still advances
                // so that it stays in step with i.
                if (pointRgtX < clipLeft) {
                    indexk++;
                    if (indexk >= trackLength)
                        indexk = 0;
                } else {
                    // clip the segment against the near plane
                    if (pointLftX < clipLeft) {
                        // Linear interpolation of the lateral and height values at the near plane:
                        // with pointLftX 100, pointRgtX 300 and clipLeft 200, the fraction is
                        // 100/200, halfway toward the far values.
                        pointLftY = (pointRgtY - pointLftY) * (clipLeft - pointLftX) / (pointRgtX - pointLftX) + pointLftY;
                        pointLftZ = (pointRgtZ - pointLftZ) * (clipLeft - pointLftX) / (pointRgtX - pointLftX) + pointLftZ;
                        pointLftX = clipLeft;
                    }
                    objectClipTop[i] = objectClipY;
                    topz = ballX[i];
                    yTerrain = ballY[i];
                    flipY = ballZ[i];
                    pointLftYDeg = ballRadius[i];
                    pointRgtYDeg = ballSpeed[i];
                    pointRgtW = ballMass[i];
                    // Screen y grows downward, so a slot is considered only when its near edge is
                    // not above clipTop and its far edge is not below clipBottom.
                    if (yTerrain >= clipTop && pointRgtYDeg <= clipBottom) {
                        // A near edge above the far edge means the segment is seen from behind a
                        // crest. No road is drawn; objectClipY is only pulled up to one row below
                        // the highest such edge and recorded for the slot.
                        if (yTerrain < pointRgtYDeg) {
                            if (yTerrain < objectClipY)
                                objectClipY = yTerrain + 1;
                            objectClipTop[i] = objectClipY;
                        } else if (yTerrain >= pointRgtYDeg) {
                            // The start row is the near edge, raised to at least two rows above
                            // both roadClipY and clipBottom so that rows already painted are not
                            // overdrawn.
                            toppx = yTerrain;
                            if (toppx >= roadClipY)
                                toppx = roadClipY - 2;
                            if (toppx >= clipBottom)
                                toppx = clipBottom - 2;
                            if (pointRgtYDeg < clipTop)
                                pointRgtYDeg = clipTop;
                            if (toppx >= pointRgtYDeg) {
                                // Per-row x and width steps in 16.16; the divisor is negative
                                // because the far edge lies higher on screen. With topz 40,
                                // pointLftYDeg 80, yTerrain 170 and pointRgtYDeg 120, the divisor
                                // is -51 and bottompx is about -51404, so x grows by about 0.78
                                // pixel per row going up.
                                bottompx = (pointLftYDeg - topz << 16) / (pointRgtYDeg - yTerrain - 1);
                                widthStep = (pointRgtW - flipY << 16) / (pointRgtYDeg - yTerrain - 1);
                                // Moves the start values from the near edge to toppx, which the
                                // clamps above may have raised.
                                topz = (topz << 16) + (toppx - yTerrain) * bottompx;
                                flipY = (flipY << 16) + (toppx - yTerrain) * widthStep;
                                // The steps are doubled because each loop pass climbs two rows.
                                bottompx = bottompx << 1;
                                widthStep = widthStep << 1;
                                if (i < 12) {
                                    roadStrips = pathImages[indexk & 1];
                                    while (toppx >= pointRgtYDeg) {
                                        lBound = flipY >> 16;
                                        if (lBound >= grfxH && lBound <= grfxB) {
                                            trkOffsX = lBound;
                                            lBound -= grfxH;
                                            // Each image covers a band of 12 widths: a width of
                                            // grfxH + 30 selects image 2.
                                            lBound /= 12;
                                            stripWidth = roadStrips[lBound].getWidth();
                                            // trackOffsX is how much wider the image is than the
                                            // wanted width. Half of it is subtracted from topz >>
                                            // 16, and a further playerX / (2 * cameraSpread) share
                                            // of it slides the image sideways. With an image 100
                                            // wide, a width of 80 and playerX equal to
                                            // cameraSpread, the image moves left by 10 + 10
                                            // pixels.
                                            trackOffsX = stripWidth - trkOffsX;
                                            screenX = (topz >> 16) - (trackOffsX >> 1) - trackOffsX * cameraX / (cameraSpread << 1);
                                            // With bit 0x10 set, only the middle half of the
                                            // strip, two rows high, is copied at its own offset;
                                            // anchor 20 is Graphics.TOP | Graphics.LEFT.
                                            if ((pointZ[indexk] & 0x10) != 0)
                                                drawClippedImage(roadStrips[lBound],
                                                        stripWidth >> 2, 0,
                                                        stripWidth >> 1, 2,
                                                        0, screenX + (stripWidth >> 2) + offsetX, toppx + offsetY, 20);
                                            else
                                                drawImageAt(roadStrips[lBound],
                                                        screenX + offsetX, offsetY + toppx, 20);
                                        }
                                        toppx = toppx - 2;
                                        topz = topz - bottompx;
                                        flipY = flipY - widthStep;
                                    }
                                    // The rows from here down now hold road, so later, farther
                                    // segments must stay above this row.
                                    roadClipY = toppx + 2;
                                } else {
                                    roadClipY = pointRgtYDeg;
                                }
                            }
                        }
                    }
                    indexk++;
                    if (indexk >= trackLength) {
                        indexk = 0;
                    }
                }
            }
            // Restores the clip and the caller's view offset.
            clipGameArea();
            setViewOffset(offsetX, offsetY);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Runs collidesWith against the focus racer for every active entry in buildingGroups; it draws
     * nothing itself.
     */
    public static final void drawPickups() {
        for (int i = 0; i < buildingGroups.length; i++)
            if (buildingGroups[i].active)
                buildingGroups[i].collidesWith(focusEntry, cameraPosition);
    }

    /**
     * Processes active rivals that are fewer than 3 segments ahead of the focus racer; a rival any
     * distance behind also qualifies. Health is read again after updateTrack, so any change made
     * there decides whether collidesWith runs. tickState runs regardless of health.
     */
    public static final void drawRivals() {
        for (int k = 0; k < rivals.length; k++) {
            if (!rivals[k].active || rivals[k].trackPos - focusEntry.trackPos >= 3)
                continue;
            if (rivals[k].healthOf() > 0)
                rivals[k].updateTrack(cameraPosition);
            if (rivals[k].healthOf() > 0)
                rivals[k].collidesWith(focusEntry, cameraPosition);
            rivals[k].tickState(cameraPosition);
        }
    }

    /**
     * Applies the drawRivals steps without the distance or health tests. The loop counter is the
     * static enemyIndex, so the entry being processed can be read elsewhere, and the field ends
     * equal to bestEntries.length.
     */
    public static final void drawEnemies() {
        for (enemyIndex = 0; enemyIndex < enemyObjects.length; enemyIndex++) {
            if (!enemyObjects[enemyIndex].active)
                continue;
            enemyObjects[enemyIndex].collidesWith(focusEntry, cameraPosition);
            enemyObjects[enemyIndex].tickState(cameraPosition);
        }
    }

    /**
     * Applies the drawRivals steps to the single rightEntry, and only while it is active.
     */
    public static final void drawBonus() {
        if (bonusObject.active) {
            if (bonusObject.healthOf() > 0)
                bonusObject.updateTrack(cameraPosition);
            if (bonusObject.healthOf() > 0)
                bonusObject.collidesWith(focusEntry, cameraPosition);
            bonusObject.tickState(cameraPosition);
        }
    }

    /**
     * Writes a rank into column 6 of Racer.slotStats and derives currentControl from it. Cars with
     * column 4 above zero count as active. An active car whose column 6 is -2 keeps that mark and
     * is counted in laneSlot. Other active cars are numbered 0, 1, 2 and so on in array order, and
     * inactive cars get -1. Example: five active cars with car 2 marked -2 get 0, 1, -2, 2, 3,
     * with laneSlot 1.
     */
    public static final void updateLaneTargets() {
        if (raceStage > detailThreshold)
            return;
        int nextRank = 0;
        int totalActiveCars = 0;
        int laneSlot = 0;
        for (int p = 0; p < carCount; p++) {
            if (Racer.slotStats[p][4] > 0) {
                totalActiveCars++;
                if (Racer.slotStats[p][6] == -2) {
                    laneSlot++;
                } else {
                    Racer.slotStats[p][6] = nextRank;
                    nextRank++;
                }
            } else {
                Racer.slotStats[p][6] = -1;
            }
        }
        currentControl = -1;
        // Only the first two nonControllableEntries are examined, so the array must hold at least
        // two. Each eligible entry (active, with a slot, alive, and behind the player) makes
        // currentControl the smallest of their ranks, and its own rank is then raised by one.
        for (int p = 0; p < 2; p++) {
            if (!rivals[p].active || rivals[p].slot < 0
                    || rivals[p].healthOf() <= 0
                    || rivals[p].getDistToPlayer() >= 0)
                continue;
            rankValue = Racer.slotStats[rivals[p].slot][6];
            if (currentControl == -1 || currentControl > rankValue)
                currentControl = (byte) rankValue;
            Racer.slotStats[rivals[p].slot][6]++;
        }
        // With no eligible entry, the result is 0 if no active ranked car exists. Otherwise it is
        // one past the highest rank among living first-two entries. When no such entry has a rank
        // of 0 or more, it is the count of numbered cars: 5 - 1 = 4 in the example above.
        if (currentControl == -1) {
            int workCar = 0;
            while (workCar < carCount && (Racer.slotStats[workCar][6] < 0 || Racer.slotStats[workCar][4] <= 0))
                workCar++;
            if (workCar == carCount)
                currentControl = 0;
            else {
                int nextCar = -1;
                for (int p = 0; p < 2; p++) {
                    if (rivals[p].active && rivals[p].slot >= 0
                            && rivals[p].healthOf() > 0) {
                        int entrySum = Racer.slotStats[rivals[p].slot][6];
                        if (entrySum > nextCar)
                            nextCar = entrySum;
                    }
                }
                if (nextCar == -1) {
                    currentControl = (byte) (totalActiveCars - laneSlot);
                } else {
                    currentControl = (byte) (nextCar + 1);
                }
            }
        }
        // This method sets demoMode but never clears it; it is set when rightEntry is inactive and
        // either no car is active or the rank is 0.
        if (!bonusObject.active && (totalActiveCars <= 0 || currentControl == 0))
            demoMode = true;
    }

    /**
     * Places the camera cameraDistance behind the focus racer along the track and derives
     * dayOffset, baseLineY, heading and backgroundScroll for the frame. It must run after the
     * racers have moved, as advanceScene does, because heading is updated from the distance
     * travelled since the previous call.
     */
    public static final void updateCamera() {
        clipTop = 36;
        clipBottom = 180;
        viewCenterY = 116 + (screenShift >> 1);
        cameraDistance = 640;
        previousSegment = currentIndex;
        previousSubPos = subPosition;
        currentIndex = focusEntry.trackPos;
        // Segments are 1000 units long, so one borrow suffices while cameraDistance stays below
        // 1000. Example: trackPos 5 and subPos 300 give 300 - 640 = -340, which becomes 660 in
        // segment 4.
        subPosition = focusEntry.subPos - cameraDistance;
        if (subPosition < 0) {
            subPosition = subPosition + 1000;
            currentIndex--;
            if (currentIndex < 0)
                currentIndex = currentIndex + trackLength;
        }
        cameraX = focusEntry.posX;
        int j = currentIndex - 1;
        if (j < 0)
            j = j + trackLength;
        // Linear blend from the previous point to the current one: values 10 and 30 at subPosition
        // 500 give 20.
        dayOffset = (dayAngles[currentIndex] - dayAngles[j]) * subPosition / 1000 + dayAngles[j];
        int i = dayOffset * angleScale / 720;
        baseLineY = 54 + (screenShift << 1) + (computeSine(i) * 128 >> 16);
        int off;
        // Heading turns by pointDeltaX * 16 per full segment, in proportion to the distance
        // covered this frame. After a segment change, it takes the rest of the old segment plus
        // the part of the new one, so only a move across at most one segment boundary per frame is
        // counted in full. Example: old delta 5 from position 800 and new delta -3 to position 200
        // make heading fall by 16 and rise by 9, since -9600 / 1000 truncates to -9.
        if (previousSegment == currentIndex) {
            off = pointX[previousSegment];
            off = off * 16;
            off = off * (subPosition - previousSubPos);
            off = off / 1000;
            heading = heading - off;
        } else {
            off = pointX[previousSegment];
            off = off * 16;
            off = off * (1000 - previousSubPos);
            off = off / 1000;
            heading = heading - off;
            off = pointX[currentIndex];
            off = off * 16;
            off = off * subPosition;
            off = off / 1000;
            heading = heading - off;
        }
        // Wraps heading into 0..5760; the loops handle any number of full turns.
        for (; heading < 0; heading = heading + 5760) {
        }
        for (; heading > 5760; heading = heading - 5760) {
        }
        // Maps heading onto 0..176 background pixels: a heading of 2880 gives 88.
        backgroundScroll = 176 * heading / 5760;
        for (; backgroundScroll < 0; backgroundScroll = backgroundScroll + 176) {
        }
        for (; backgroundScroll > 176; backgroundScroll = backgroundScroll - 176) {
        }
    }

    /**
     * Advances the scene by dt. Timers and per-racer motion run first, then the collision and
     * state steps, then ranking, and finally cameraAdvance and updateCamera, so the camera uses
     * positions from this step. Focus state 9 suppresses the pickup, rival, enemy and bonus steps;
     * isBusy suppresses the barrier tick and the focus racer's track and state steps.
     */
    public static final void advanceScene(int dt) {
        // the step the draw* helpers hand to each racer's collision and state calls
        cameraPosition = dt;
        for (int i = 0; i < layerCount; i++)
            if (layerData[i] > 0)
                layerData[i] -= dt;
        for (int i = 0; i < enemyObjects.length; i++)
            enemyObjects[i].tickPhysicsRun(dt);
        focusEntry.tickPhysics(dt);
        for (int i = 0; i < rivals.length; i++)
            rivals[i].tickCollide(dt);
        bonusObject.steer(dt);
        rightEntry.updateCamera(dt);
        boolean flag = false;
        if (focusEntry.state == 9)
            flag = true;
        if (!flag)
            drawPickups();
        if (!flag)
            drawRivals();
        if (!flag)
            drawEnemies();
        boolean flag1 = false;
        if (isBusy)
            flag1 = true;
        if (!flag1)
            barrierGroup.tickCheats(dt);
        if (!flag1 && raceStage <= detailThreshold) {
            focusEntry.updateTrack(dt);
            focusEntry.tickState(dt);
        }
        flag1 = false;
        // The state is rechecked after the focus racer's own steps, so a switch into state 9 made
        // there already skips the bonus step.
        if (focusEntry.state == 9)
            flag1 = true;
        if (!flag1)
            drawBonus();
        updateLaneTargets();
        updateShake(dt);
        updateCamera();
    }

    /**
     * Projects each object whose type flags are 4096 or 4097 and whose depth exceeds 500 to a
     * screen box, storing its kind and fog in blockFlags; all other objects are left with flags 0.
     * The box spans objectWorldX ± cameraSpread and blockHeight above objectWorldY. blockTop
     * receives the row of the base, and blockBottom the higher row of the top.
     */
    public static final void projectBlocks() {
        for (int i = objectCount - 1; i >= 0; i--) {
            blockFlags[i] = 0;
            int type = objectTypeIndex[i];
            short flags;
            if ((flags = pointFlags[type]) == 4096 || flags == 4097) {
                int left = cameraSpread * -1 + objectWorldX[i];
                int right = cameraSpread + objectWorldX[i];
                int lowY = 0 + objectWorldY[i];
                int highY = blockHeight + objectWorldY[i];
                int depth;
                if ((depth = objectDepth[i]) > 500) {
                    // low bits hold the block kind, bits from 8 up the fog level
                    blockFlags[i] = (flags & 1) + 1;
                    int fog;
                    if (depth >= fogStart2) {
                        // Fog rises linearly from 0 at fogStart2 to 255 at depth 8000 and keeps
                        // growing beyond it; fogStart2 4000 and depth 6000 give 127.
                        fog = (depth - fogStart2) * 255 / (8000 - fogStart2);
                    } else {
                        fog = 0;
                    }
                    blockFlags[i] |= fog << 8;
                    // Example: focalLength 200 and depth 1000 give a scale of 13107 (0.2), so a
                    // left edge of -300 lands at 88 - 60 = 28.
                    int scale = (focalLength << 16) / depth;
                    blockLeft[i] = 88 + (left * scale >> 16);
                    blockRight[i] = 88 + (right * scale >> 16);
                    blockTop[i] = viewCenterY - (lowY * scale >> 16);
                    blockBottom[i] = viewCenterY - (highY * scale >> 16);
                }
            }
        }
    }

    /**
     * For one object deeper than 500, draws a two-row grid of eight black and white cells covering
     * objectWorldX ± cameraSpread between heights 500 and 800 above objectWorldY. Each row starts
     * with the colour given by its index and alternates cell by cell, so the two rows form a
     * checker pattern. Cell sizes are truncated eighths and halves, so the grid may fall a few
     * pixels short of the projected box.
     */
    public static final void drawShadow(int i) {
        depthValue = objectDepth[i];
        if (depthValue > 500) {
            shadowWorldX1 = cameraSpread * -1 + objectWorldX[i];
            shadowWorldX2 = cameraSpread + objectWorldX[i];
            faceRightX = 500 + objectWorldY[i];
            faceLeftX = 800 + objectWorldY[i];
            projScale = focalLength << 16;
            projScale /= depthValue;
            blockLeftX = shadowWorldX1 * projScale;
            blockLeftX >>= 16;
            blockLeftX += 88;
            blockRightX = shadowWorldX2 * projScale;
            blockRightX >>= 16;
            blockRightX += 88;
            blockTopY = faceRightX * projScale;
            blockTopY >>= 16;
            blockTopY = viewCenterY - blockTopY;
            blockBottomY = faceLeftX * projScale;
            blockBottomY >>= 16;
            blockBottomY = viewCenterY - blockBottomY;
            for (int l = 0; l < 2; l++) {
                colorToggle = l & 1;
                for (int k = 0; k < 8; k++) {
                    if (colorToggle == 0)
                        graphics.setColor(0);
                    else
                        graphics.setColor(0xffffff);
                    fillClippedRect(((blockRightX - blockLeftX) * k >> 3) + blockLeftX,
                            ((blockTopY - blockBottomY) * l >> 1) + blockBottomY,
                            blockRightX - blockLeftX >> 3,
                            blockTopY - blockBottomY >> 1);
                    colorToggle = colorToggle + 1 & 1;
                }
            }
            return;
        }
    }

    /**
     * Renders the model parts for slot i. X is mirrored when bit 2048 of polyIdx is set, and the
     * model comes from the low 11 bits, or is model 0 for an object projected as a block. It draws
     * only when the high nibble of polyIdx is 0x5000 or the object is a projected block with an
     * odd type index, for i from 1 to 14 and depth above 500. Parts can refer to slots up to i +
     * 3, so the per-slot arrays need that many entries.
     */
    public static final void drawPolygons(int polyIdx, int i) {
        if (!(
                (polyIdx & 0xf000) == 0x5000 ||
                        ((blockFlags[i] & 3) != 0) && ((objectTypeIndex[i] & 1) == 1)
        )) {
            return;
        }
        if (i == 0 || i >= 15)
            return;
        boolean flipPoly = (polyIdx & 2048) != 0;
        int polyModelIdx = polyIdx & 0x7ff;
        if ((blockFlags[i] & 3) != 0)
            polyModelIdx = 0;
        depthValue = objectDepth[i];
        // The fog weight is computed once for the whole model from slot i's depth, as in
        // projectBlocks; colour parts pass it to blendColor with fogColor.
        if (depthValue >= fogStart2)
            fogAlpha = (depthValue - fogStart2) * 255 / (8000 - fogStart2);
        else
            fogAlpha = 0;
        // colorToggle holds the current part colour; until a colour part sets it, parts draw in 0,
        // black.
        colorToggle = 0;
        if (depthValue > 500) {
            // part kinds: 0 colour, 1 rectangle, 2 triangle, 3 line, 4 side fill
            for (partIndex = 0; partIndex < objectPartCount[polyModelIdx]; partIndex++) {
                currentPolygon = objectParts[polyModelIdx][partIndex];
                if (currentPolygon[0] == 0) {
                    // Elements 1, 2 and 3 give red, green and blue: 255, 128, 0 give 0xFF8000.
                    colorToggle = currentPolygon[3] + (currentPolygon[2] << 8) + (currentPolygon[1] << 16);
                    if (fogAlpha != 0)
                        colorToggle = blendColor(fogColor, colorToggle, fogAlpha);
                    continue;
                }
                if (currentPolygon[0] == 1) {
                    // In a rectangle part, element 1 is x, 3 is width, 2 is y and 4 is height, all
                    // relative to the slot's position. Mirroring reflects the x span about
                    // objectWorldX[i]: x 10 with width 20 spans +10..+30, which mirrors to
                    // -30..-10.
                    if (flipPoly) {
                        lineStartX = -currentPolygon[1] - currentPolygon[3] + objectWorldX[i];
                        lineEndX = -currentPolygon[1] + objectWorldX[i];
                    } else {
                        lineStartX = currentPolygon[1] + objectWorldX[i];
                        lineEndX = currentPolygon[1] + currentPolygon[3] + objectWorldX[i];
                    }
                    faceRightX = currentPolygon[2] + objectWorldY[i];
                    faceLeftX = currentPolygon[2] + currentPolygon[4] + objectWorldY[i];
                    if (objectDepth[i] != 0) {
                        projScale = (focalLength << 16) / objectDepth[i];
                        polyScreenX1 = 88 + (lineStartX * projScale >> 16);
                        polyScreenX2 = 88 + (lineEndX * projScale >> 16);
                        blockTopY = viewCenterY - (faceRightX * projScale >> 16);
                        blockBottomY = viewCenterY - (faceLeftX * projScale >> 16);
                        graphics.setColor(colorToggle);
                        fillClippedRect(polyScreenX1, blockBottomY,
                                polyScreenX2 - polyScreenX1,
                                blockTopY - blockBottomY);
                    }
                    continue;
                }
                if (currentPolygon[0] == 2) {
                    lineY = currentPolygon[2];
                    blockTopY = currentPolygon[4];
                    blockBottomY = currentPolygon[6];
                    // the top bits of each coordinate select the object the vertex belongs to
                    vertexOffset = lineY >> 14;
                    spriteProjX = vertexOffset >= 0 ? i + vertexOffset : i + (4 + vertexOffset);
                    lineY &= 0x1fff;
                    vertexOffset = blockTopY >> 14;
                    // depthValue is reused here as a slot index; the depth itself is no longer
                    // needed inside the loop.
                    depthValue = vertexOffset >= 0 ? i + vertexOffset : i + (4 + vertexOffset);
                    blockTopY &= 0x1fff;
                    vertexOffset = blockBottomY >> 14;
                    spriteProjY = vertexOffset >= 0 ? i + vertexOffset : i + (4 + vertexOffset);
                    blockBottomY &= 0x1fff;
                    if (flipPoly) {
                        polyScreenX1 = -currentPolygon[1] + objectWorldX[spriteProjX];
                        polyScreenX2 = -currentPolygon[3] + objectWorldX[depthValue];
                        polyScreenX3 = -currentPolygon[5] + objectWorldX[spriteProjY];
                    } else {
                        polyScreenX1 = currentPolygon[1] + objectWorldX[spriteProjX];
                        polyScreenX2 = currentPolygon[3] + objectWorldX[depthValue];
                        polyScreenX3 = currentPolygon[5] + objectWorldX[spriteProjY];
                    }
                    // Each vertex is projected with its own slot's depth, so a triangle can span
                    // two depths.
                    if (objectDepth[depthValue] != 0 && objectDepth[spriteProjX] != 0 && objectDepth[spriteProjY] != 0) {
                        shadowWorldX1 = (focalLength << 16) / objectDepth[spriteProjX];
                        shadowWorldX2 = (focalLength << 16) / objectDepth[depthValue];
                        faceLeftX = (focalLength << 16) / objectDepth[spriteProjY];
                        polyScreenX1 = 88 + (polyScreenX1 * shadowWorldX1 >> 16);
                        polyScreenX2 = 88 + (polyScreenX2 * shadowWorldX2 >> 16);
                        polyScreenX3 = 88 + (polyScreenX3 * faceLeftX >> 16);
                        lineY = viewCenterY - ((lineY + objectWorldY[spriteProjX]) * shadowWorldX1 >> 16);
                        blockTopY = viewCenterY - ((blockTopY + objectWorldY[depthValue]) * shadowWorldX2 >> 16);
                        blockBottomY = viewCenterY - ((blockBottomY + objectWorldY[spriteProjY]) * faceLeftX >> 16);
                        graphics.setColor(colorToggle);
                        fillTriangle(polyScreenX1, lineY, polyScreenX2, blockTopY, polyScreenX3, blockBottomY);
                    }
                    continue;
                }
                if (currentPolygon[0] == 3) {
                    spriteProjX = i;
                    depthValue = i;
                    blockTopY = currentPolygon[2];
                    blockBottomY = currentPolygon[4];
                    // the high bit moves the end point to the next object
                    if ((blockTopY & 0x8000) != 0) {
                        spriteProjX = i + 1;
                        blockTopY -= -32768;
                    }
                    if ((blockBottomY & 0x8000) != 0) {
                        depthValue = i + 1;
                        blockBottomY -= -32768;
                    }
                    if (flipPoly) {
                        lineStartX = -currentPolygon[1] + objectWorldX[spriteProjX];
                        lineEndX = -currentPolygon[3] + objectWorldX[depthValue];
                    } else {
                        lineStartX = currentPolygon[1] + objectWorldX[spriteProjX];
                        lineEndX = currentPolygon[3] + objectWorldX[depthValue];
                    }
                    if (objectDepth[spriteProjX] != 0 && objectDepth[depthValue] != 0) {
                        projScale = (focalLength << 16) / objectDepth[spriteProjX];
                        projScale2 = (focalLength << 16) / objectDepth[depthValue];
                        lineStartX = 88 + (lineStartX * projScale >> 16);
                        lineEndX = 88 + (lineEndX * projScale2 >> 16);
                        blockTopY = viewCenterY - ((blockTopY + objectWorldY[spriteProjX]) * projScale >> 16);
                        blockBottomY = viewCenterY - ((blockBottomY + objectWorldY[depthValue]) * projScale2 >> 16);
                        graphics.setColor(colorToggle);
                        graphics.drawLine(lineStartX, blockTopY, lineEndX, blockBottomY);
                    }
                    continue;
                }
                if (currentPolygon[0] == 4) {
                    // In a side-fill part, bit 0 of element 1 fills to the right of tmp1 and bit 1
                    // to the left of -tmp1, between the heights of this slot and the next.
                    // Mirroring swaps the two bits, so 1 becomes 2.
                    plx1 = currentPolygon[1];
                    tmp1 = currentPolygon[2];
                    if (flipPoly)
                        plx1 = (plx1 & 1) << 1 | (plx1 & 2) >> 1;
                    if (objectDepth[i] != 0 && objectDepth[i + 1] != 0) {
                        projScale = (focalLength << 16) / objectDepth[i];
                        projScale2 = (focalLength << 16) / objectDepth[i + 1];
                        blockTopY = viewCenterY - (objectWorldY[i] * projScale >> 16);
                        blockBottomY = viewCenterY - (objectWorldY[i + 1] * projScale2 >> 16);
                        graphics.setColor(colorToggle);
                        // The triangle covers the slanted part between the two depths, and the
                        // rectangle carries the fill from the larger projected x to the right
                        // screen edge at 176.
                        if ((plx1 & 1) != 0) {
                            lineStartX = 88 + ((tmp1 + objectWorldX[i]) * projScale >> 16);
                            lineEndX = 88 + ((tmp1 + objectWorldX[i + 1]) * projScale2 >> 16);
                            if (lineStartX > lineEndX) {
                                polyScreenX1 = lineStartX;
                                polyScreenX2 = blockBottomY;
                            } else {
                                polyScreenX1 = lineEndX;
                                polyScreenX2 = blockTopY;
                            }
                            fillTriangle(lineEndX, blockBottomY, polyScreenX1, polyScreenX2, lineStartX, blockTopY);
                            fillClippedRect(polyScreenX1, blockBottomY,
                                    176 - polyScreenX1,
                                    blockTopY - blockBottomY);
                        }
                        // The left side mirrors the right: here the rectangle runs from x 0 to the
                        // smaller projected x.
                        if ((plx1 & 2) != 0) {
                            lineStartX = 88 + ((-tmp1 + objectWorldX[i]) * projScale >> 16);
                            lineEndX = 88 + ((-tmp1 + objectWorldX[i + 1]) * projScale2 >> 16);
                            if (lineStartX < lineEndX) {
                                polyScreenX1 = lineStartX;
                                polyScreenX2 = blockBottomY;
                            } else {
                                polyScreenX1 = lineEndX;
                                polyScreenX2 = blockTopY;
                            }
                            fillTriangle(lineEndX, blockBottomY, polyScreenX1, polyScreenX2, lineStartX, blockTopY);
                            fillClippedRect(0, blockBottomY,
                                    polyScreenX1 - 0,
                                    blockTopY - blockBottomY);
                        }
                    }
                }
            }
            return;
        }
    }

	/*
	 * Draws a pseudo-3D road scene on a 176x204 screen and runs the loading and menu screens as a
	 * state machine keyed on gameState. renderScene walks the visible objects from far to near. For
	 * each object it calls drawShadow, drawPolygons, drawFacet, drawSegment, renderRow and drawItem.
	 * Each of these checks the type nibble of one pointFlags word and draws only its own kind. The
	 * drawing methods project world coordinates around a screen centre column of 88 and backgroundScroll. They
	 * pass results through shared static scratch fields, so calls must not interleave across threads.
	 * laneIndex in particular is reused as a mirror flag, a colour, a loop counter and a menu cursor.
	 * The menu updaters read keyStates and handleKeyNavigation, then change gameState and call
	 * pushState or popState.
	 */


    /**
     * Draws a box-shaped facet for object idx: a front rectangle plus a side face drawn column by
     * column. packed must carry type nibble 0x2000, and its low 11 bits index extraX, extraY and
     * extraColors. polyType is not read.
     */
    public static final void drawFacet(int packed, int idx, int polyType) {
        if ((packed & 0xf000) != 0x2000) {
            return;
        }
        laneIndex = packed & 0x800;
        int nr = packed & 0x7ff;

        // The horizontal offset from the object's x is cameraSpread + cameraBaseX; the facet width
        // comes from extraX.
        cameraDeltaX = cameraSpread + cameraBaseX;
        faceDeltaX = extraX[nr];
        // bit 0x800 mirrors the facet to the other side
        if (laneIndex != 0) {
            cameraDeltaX = -cameraDeltaX;
            faceDeltaX = -faceDeltaX;
        }
        // faceRightX holds the base height (object y) and faceLeftX the raised height (object y
        // plus extraY). Screen y is backgroundScroll minus the projected height, so blockBottomY lies
        // above blockTopY on screen whenever extraY is positive.
        facetLeftX = cameraDeltaX + objectWorldX[idx];
        facetRightX = cameraDeltaX + faceDeltaX + objectWorldX[idx];
        faceRightX = 0 + objectWorldY[idx];
        faceLeftX = extraY[nr] + objectWorldY[idx];
        depthValue = objectDepth[idx];
        // Fog rises linearly from 0 at fogStart2 to 255 at depth 8000. For example, fogStart2 4000
        // and depth 6000 give 255*2000/4000 = 127. At depths beyond 8000 the value exceeds 255.
        if (depthValue >= fogStart2) {
            fogAlpha = (255 * (depthValue - fogStart2)) / (8000 - fogStart2);
        } else {
            fogAlpha = 0;
        }
        // Nothing is drawn at depth 500 or less, which also keeps the divisor away from zero and
        // tiny values.
        if (depthValue > 500) {
            // projScale is focalLength/depth in 16.16 fixed point. For example, focalLength 200 at
            // depth 1000 gives 13107, so a world x of 500 maps to 88 + (500*13107 >> 16) = 88 + 99
            // = 187.
            projScale = (focalLength << 16) / depthValue;
            polyScreenX1 = 88 + (facetLeftX * projScale >> 16);
            polyScreenX2 = 88 + (facetRightX * projScale >> 16);
            blockTopY = viewCenterY - (faceRightX * projScale >> 16);
            blockBottomY = viewCenterY - (faceLeftX * projScale >> 16);
            // The far edge is projected again at depth plus objectOffsetsX[idx]. This gives
            // polyScreenX3 and the far top and bottom y that the side face tapers toward.
            projScale = (focalLength << 16) / (depthValue + objectOffsetsX[idx]);
            polyScreenX3 = 88 + ((facetLeftX + objectWidths[idx]) * projScale >> 16);
            blockPrevTopY = viewCenterY - ((faceRightX + objectHeights2[idx]) * projScale >> 16);
            blockPrevBottomY = viewCenterY - ((faceLeftX + objectHeights2[idx]) * projScale >> 16);
            // When X1 <= X2 the side face lies left of the front face and is lit by
            // highlightLevel. Otherwise it lies right of the front and is shaded by sideShade.
            if (polyScreenX1 <= polyScreenX2) {
                colorToggle = blendColor(extraColors[nr], 0xffffff, highlightLevel);
                if (fogAlpha != 0) {
                    colorToggle = blendColor(fogColor, colorToggle, fogAlpha);
                }
                graphics.setColor(colorToggle);
                // The loop runs from X1-1 down to X3 and linearly interpolates top and bottom y
                // per column. When X3 equals X1 the loop body never runs, so the division by
                // polyScreenX3 - polyScreenX1 never sees zero.
                for (int c=polyScreenX1-1; c >= polyScreenX3; c--) {
                    int i = blockTopY - ((blockPrevTopY - blockTopY) * (polyScreenX1 - c)/(polyScreenX3 - polyScreenX1));
                    int j = blockBottomY - ((blockPrevBottomY - blockBottomY) * (polyScreenX1 - c)/(polyScreenX3 - polyScreenX1));
                    graphics.drawLine(c, i, c, j);
                }
                colorToggle = blendColor(extraColors[nr], 0, frontShade);
                if (fogAlpha != 0) {
                    colorToggle = blendColor(fogColor, colorToggle, fogAlpha);
                }
                graphics.setColor(colorToggle);
                // The front face is filled last so it overdraws the side columns where they touch.
                // Its height blockTopY - blockBottomY is positive when the raised edge projects
                // higher.
                fillClippedRect(polyScreenX1, blockBottomY, polyScreenX2 - polyScreenX1, blockTopY - blockBottomY);
                return;
            } else {
                colorToggle = blendColor(extraColors[nr], 0, sideShade);
                if (fogAlpha != 0) {
                    colorToggle = blendColor(fogColor, colorToggle, fogAlpha);
                }
                graphics.setColor(colorToggle);
                // This is the mirrored case. The columns run rightward from X1 up to X3, and again
                // no iteration happens, and so no division, when the two are equal.
                for (int c = polyScreenX1; c < polyScreenX3; c++) {
                    int i = blockTopY - ((blockPrevTopY - blockTopY) * (polyScreenX1 - c)/(polyScreenX3 - polyScreenX1));
                    int j = blockBottomY - ((blockPrevBottomY - blockBottomY) * (polyScreenX1 - c)/(polyScreenX3 - polyScreenX1));
                    graphics.drawLine(c, i, c, j);
                }
                colorToggle = blendColor(extraColors[nr], 0, frontShade);
                if (fogAlpha != 0) {
                    colorToggle = blendColor(fogColor, colorToggle, fogAlpha);
                }
                graphics.setColor(colorToggle);
                // Here X2 is the left edge, so the width is X1 - X2.
                fillClippedRect(polyScreenX2, blockBottomY, polyScreenX1 - polyScreenX2, blockTopY - blockBottomY);
            }
        }
    }

    /**
     * Draws the road-level part of object idx from its precomputed screen box (blockLeft,
     * blockRight, blockTop, blockBottom). The low two bits of blockFlags pick the kind, and bits 8
     * to 15 carry the fog amount, so nothing is computed from depth here.
     */
    public static final void drawSegment(int packed, int idx) {
        // Facet words (0x2000) and every kind other than 2 enter this branch. Only kind 1 draws
        // anything in it; all other combinations return without drawing.
        if ((packed & 0xf000) == 0x2000 || (blockFlags[idx] & 3) != 2) {
            if ((blockFlags[idx] & 3) == 1) {
                blockLeftX = blockLeft[idx];
                blockRightX = blockRight[idx];
                blockTopY = blockTop[idx];
                blockBottomY = blockBottom[idx];
                // The marker widens the box on both sides by markerWidthNum per mille of its
                // width. For example, width 100 and markerWidthNum 150 give 15 pixels each side.
                // Its height is endSection/gridHeight of the box height.
                int deltaX = (blockRightX - blockLeftX) * markerWidthNum / 1000;
                int deltaY = (blockTopY - blockBottomY) * endSection / gridHeight;
                blockPrevLeftX = blockLeftX - deltaX;
                blockPrevRightX = blockRightX + deltaX;
                blockPrevTopY = blockTopY;
                blockPrevBottomY = blockTopY - deltaY;

                colorToggle = markerColor;
                fogAlpha = blockFlags[idx] >> 8 & 0xff;
                if (fogAlpha != 0) {
                    colorToggle = blendColor(fogColor, colorToggle, fogAlpha);
                }
                graphics.setColor(colorToggle);
                // Three rectangles form the marker: a left flank, a right flank, and a band over
                // the box between blockPrevBottomY and blockBottomY.
                fillClippedRect(blockPrevLeftX, blockPrevBottomY, blockLeftX - blockPrevLeftX, blockTopY - blockPrevBottomY);
                fillClippedRect(blockRightX, blockPrevBottomY, blockPrevRightX - blockRightX, blockTopY - blockPrevBottomY);
                fillClippedRect(blockLeftX, blockPrevBottomY, blockRightX - blockLeftX, blockBottomY - blockPrevBottomY);
            }
            return;
        } else {
            blockLeftX = blockLeft[idx];
            blockRightX = blockRight[idx];
            blockTopY = blockTop[idx];
            blockBottomY = blockBottom[idx];
            // The parity of the object's type index picks the colour pair. The first colour goes
            // to colorToggle for the sides and the second is held in laneIndex for the middle
            // strip.
            if ((objectTypeIndex[idx] & 1) == 0) {
                colorToggle = ceilColorA;
                laneIndex = ceilColorB;
            } else {
                colorToggle = floorColorA;
                laneIndex = floorColorB;
            }
            fogAlpha = blockFlags[idx] >> 8 & 0xff;
            if (fogAlpha != 0) {
                colorToggle = blendColor(fogColor, colorToggle, fogAlpha);
                laneIndex = blendColor(fogColor, laneIndex, fogAlpha);
            }
            graphics.setColor(colorToggle);
            // For the first object, or one whose predecessor has zero flags, there is no earlier
            // edge to join. In that case the sides and middle are filled straight up from clipTop.
            if (idx <= 0 || blockFlags[idx - 1] == 0) {
                fillClippedRect(0, clipTop, blockLeftX, blockTopY - clipTop);
                fillClippedRect(blockRightX, clipTop, 176 - blockRightX, blockTopY - clipTop);
                graphics.setColor(laneIndex);
                fillClippedRect(blockLeftX, clipTop, blockRightX - blockLeftX, blockBottomY - clipTop);
                return;
            } else {
                // Otherwise the previous object's box is the far edge. Rectangles fill the
                // overlap, and triangles fill the slanted gaps between the two widths, so adjacent
                // segments join without holes.
                blockPrevLeftX = blockLeft[idx - 1];
                blockPrevRightX = blockRight[idx - 1];
                blockPrevTopY = blockTop[idx - 1];
                blockPrevBottomY = blockBottom[idx - 1];
                fillClippedRect(blockPrevLeftX, blockPrevBottomY, blockLeftX - blockPrevLeftX, blockTopY - blockPrevBottomY);
                fillClippedRect(blockRightX, blockPrevBottomY, blockPrevRightX - blockRightX, blockTopY - blockPrevBottomY);
                fillTriangle(blockPrevLeftX, blockTopY, blockLeftX, blockTopY, blockPrevLeftX, blockPrevTopY);
                fillTriangle(blockPrevRightX, blockTopY, blockRightX, blockTopY, blockPrevRightX, blockPrevTopY);
                graphics.setColor(laneIndex);
                fillClippedRect(blockLeftX, blockPrevBottomY, blockRightX - blockLeftX, blockBottomY - blockPrevBottomY);
                fillTriangle(blockPrevLeftX, blockPrevBottomY, blockLeftX, blockBottomY, blockLeftX, blockPrevBottomY);
                fillTriangle(blockPrevRightX, blockPrevBottomY, blockRightX, blockBottomY, blockRightX, blockPrevBottomY);
                return;
            }
        }
    }

    /**
     * Draws everything listed for row rowIdx in rowCells, each cell packing an object kind in its
     * low 12 bits and an array index above them. Returns true only when a row past 12 holds
     * entries; renderScene then skips drawItem for it.
     */
    public static final boolean renderRow(int rowIdx) {
        clipGameArea();
        if (rowCounts[rowIdx] > 0) {
            // Rows past 12 with entries return here without drawing and without the final clip
            // change, leaving the playfield clip in place.
            if (rowIdx > 12) {
                return true;
            }
            laneIndex = 0;
            do {
                if (laneIndex >= rowCounts[rowIdx]) {
                    break;
                }
                short cell = rowCells[rowIdx][laneIndex];
                // Kinds 0, 3, 5 and 6 are compared against the whole cell, so they match only when
                // the index bits are zero. Kinds 1, 2 and 4 use cell >> 12 to pick an element from
                // their arrays.
                if (cell == 0) {
                    focusEntry.drawPlayer(rowIdx);
                } else if ((cell & 0xfff) == 2) {
                    enemyObjects[cell >> 12].draw(rowIdx);
                } else if ((cell & 0xfff) == 1) {
                    rivals[cell >> 12].draw(rowIdx);
                } else if (cell == 3) {
                    bonusObject.draw(rowIdx);
                } else if (cell == 5) {
                    rightEntry.draw(rowIdx);
                } else if ((cell & 0xfff) == 4) {
                    buildingGroups[cell >> 12].draw(rowIdx);
                } else if (cell == 6) {
                    barrierGroup.draw(rowIdx);
                }
                laneIndex++;
            } while (true);
        }
        // After the row, the clip is narrowed to the band from clipTop down to this row's
        // objectClipTop, so nearer rows drawn later are not overdrawn by farther content.
        clipGameArea();
        addClipRect(0, clipTop, 176, objectClipTop[rowIdx] - clipTop);
        return false;
    }

    /**
     * Places a sprite for object idx when word has type nibble 0x3000 and idx is below 12. The low
     * 11 bits of word index spriteIds (used as an x offset) and spriteFlags, whose low byte in
     * turn indexes segmentStart, segmentLength and spriteAnimations.
     */
    public static final void drawItem(int word, int idx) {
        int dx;
        if ((word & 0xf000) != 0x3000 || idx >= 12) {
            return;
        }
        int nr = word & 0x7ff;
        spriteProjX = spriteIds[nr];
        dx = spriteFlags[nr] & 0xff;
        // A flags byte with bit 0x80 set means the sprite is not drawn.
        if ((dx & 0x80) != 0) {
            return;
        }
        spriteProjX += objectWorldX[idx];
        // Adding 500 makes the depth test pass for every positive object depth. The projection
        // below is plain integer division, not the 16.16 form used in drawFacet.
        depthValue = objectDepth[idx] + 500;
        spriteProjY = objectWorldY[idx] + segmentStart[dx];
        if (depthValue > 500) {
            angleCos = 88 + spriteProjX * focalLength / depthValue;
            lineY = viewCenterY - spriteProjY * focalLength / depthValue;
            scaleB = segmentLength[dx] * focalLength / depthValue;
            // Large projected sprites are raised a little. A scale of 175 or more lifts 6 pixels,
            // 75 to 174 lifts 10, and smaller ones stay put. For example, length 300, focalLength
            // 200 and depth 600 give scale 100, so lineY drops by 10.
            if (scaleB >= 175) {
                lineY -= 6;
            } else if (scaleB >= 75) {
                lineY -= 10;
            }

            placeSprite(sprites[dx], angleCos, lineY, scaleB, objectClipTop[idx], false);
        }
    }

    /**
     * Draws every visible object from index frameCount2-1 down to 0, farthest first, so nearer
     * objects paint over farther ones.
     */
    public static final void renderScene() {
        try {
            // Reading index 3 needs at least four objects. Any exception, here or in a draw call,
            // ends the frame early through the catch without the final clip reset.
            sectionSpacing = (objectWorldX[3] - objectWorldX[0]) / 10;
            for (int i=frameCount2 - 1; i >= 0; i--) {
                clipGameArea();
                // Each object is clipped to the strip above its objectClipTop, which renderRow and
                // this loop keep resetting per object.
                addClipRect(0, clipTop, 176, objectClipTop[i] - clipTop);
                // Only objects whose type index is 0 get a shadow.
                if (objectTypeIndex[i] == 0) {
                    drawShadow(i);
                }

                short base = pointFlags[objectTypeIndex[i]];
                drawPolygons(base, i);
                int grdType = objectTypeIndex[i];
                short polyType = pointFlags[grdType];
                // The same pointFlags word goes to all three drawers, and each returns at once
                // unless the type nibble is its own.
                drawFacet(polyType, i, grdType);
                drawSegment(polyType, i);
                boolean hasObject;
                // When renderRow returns true, drawItem is skipped for that object.
                if (!(hasObject = renderRow(i))) {
                    drawItem(polyType, i);
                }
            }

            clipGameArea();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Chooses the music track by gameState rather than reading keys. States 11 to 16 switch to
     * track 1 when nothing plays or track 0 plays. Other states from 5 to 39, except 31 and 32,
     * switch to track 0 when level is nonzero and nothing plays or track 1 plays. Both switches
     * wait until distance is negative.
     */
    public static final void handleInput() {
        if (gameState >= 11 && gameState <= 16) {
            if ((!isAnyTrackPlaying() || isTrackPlaying(0)) && transitionStep < 0) {
                switchTrack(1, 1);
                return;
            }
        } else if (gameState < 40 && gameState > 4 && (gameState < 11 || gameState > 16) && gameState != 31 && gameState != 32 && cameraY != 0
                && (!isAnyTrackPlaying() || isTrackPlaying(1)) && transitionStep < 0) {
            switchTrack(0, 1);
        }
    }

    public static final void initGame() {
        try {
            InputStream is;
            // The resource path is absolute, so looking it up through the String class finds the
            // same file. Any failure here is swallowed and musicPlayer keeps its earlier value.
            musicPlayer = Manager.createPlayer(is = "/glitch.pak".getClass().getResourceAsStream("/glitch.pak"), "audio/midi");
            musicPlayer.realize();
            is.close();
        } catch (Exception ex) {
        }

        needsRedraw = true;
        // State 1 with timerB 0 makes updateFrame run the startup load sequence.
        gameState = 1;
        timerB = 0;
        loadPak("/INTERFACE.pak");
        loadTable("/INTERFACE.pak", 0, 2);
        // If the call with false reports failure, it is called again with true.
        if (!saveOrLoadGame(false)) {
            saveOrLoadGame(true);
        }
        setClipRect(0, 0, 176, 204);
        graphics.setColor(0xffffff);
        fillClippedRect(0, 0, 176, 204);
        setClipRect(0, 0, 176, 204);
        graphics.setColor(0xffffff);
        fillClippedRect(0, 0, 176, 204);
        // menuDirty makes the next updateFrame clear the whole screen.
        menuDirty = true;
    }

    /**
     * Runs one step of a loading screen. It preloads one of 29 stages per call and shows a
     * progress bar. When all stages are done it picks the next gameState from the current one: 1,
     * 2 or 3.
     */
    public static final void updateFrame() {
        // This evaluates as (needsRedraw && !exiting) || menuDirty, so a dirty menu clears the
        // screen even while exiting.
        if (needsRedraw && !exiting || menuDirty) {
            setClipRect(0, 0, 176, 204);
            graphics.setColor(0);
            fillClippedRect(0, 0, 176, 204);
            menuDirty = false;
            if (gameState != 1) {
                releaseTiles();
            }
        }
        if (gameState == 1 && timerB == 0 || needsRedraw) {
            paletteIndex = 0;
            drawSprite((short) 2, 0, 88, 102, 0, 0);
        }
        // Exactly one stage loads per call, so the bar advances one of 29 steps per frame. Only
        // state 3 passes false to preloadStage.
        if (timerB < 29) {
            if (gameState == 3) {
                preloadStage(timerB++, false);
            } else {
                preloadStage(timerB++, true);
            }
            if (gameState != 1) {
                drawChars(textTable[0], 71, 88, 102, 17);
            }
            drawProgressBar(88, 192, timerB, 29);
        }
        // In state 1 the timer starts at 3000 once two stages are loaded. Later calls still
        // preload but return before the completion check until frameDelta subtractions drive
        // timerA below zero.
        if (gameState == 1 && timerB == 2) {
            timerA = 3000;
            return;
        }
        if (gameState == 1 && timerA >= 0) {
            timerA -= frameDelta;
            return;
        }
        if (timerB == 29) {
            gameOver2 = true;
            laneIndex = 0;
            if (gameState == 1) {
                gameState = 4;
                clearBank(2);
                System.gc();
                selection = 0;
            } else if (gameState == 3) {
                gameState = 7;
                laneIndex = 4;
            } else if (gameState == 2) {
                textPalette = 0;
                // A pending bonus maps the mode in savedSelection[2] to state 23, 25, 27 or 29 for
                // modes 0 to 3. It sets distance to 1.
                if (bonusAwarded) {
                    if (playerState[2] == 0) {
                        gameState = 23;
                    } else if (playerState[2] == 1) {
                        gameState = 25;
                    } else if (playerState[2] == 2) {
                        gameState = 27;
                    } else if (playerState[2] == 3) {
                        gameState = 29;
                    }
                    transitionStep = 1;
                } else if (!firstVisit) {
                    gameState = 7;
                    pushState();
                    level = 0;
                    levelTypes[level] = gameState;
                    bestTimes[level] = 0;
                    gameState = 9;
                    pushState();
                    loopIndex = 0;
                    while (loopIndex < 12) {
                        playerState[loopIndex] = 0;
                        loopIndex++;
                    }
                } else {
                    gameState = 7;
                }
                bonusAwarded = false;
            }
            if (gameState == 7) {
                selection = laneIndex;
                level = 0;
                levelTypes[level] = gameState;
                bestTimes[level] = 0;
                loopIndex = 0;
                while (loopIndex < 12) {
                    playerState[loopIndex] = 0;
                    loopIndex++;
                }
            }
            dialogBox.loaded = false;
        }
    }

    /**
     * Draws the two-entry start screen and moves the cursor with wraparound. Key slots 1 and 2
     * move it, and slots 7 or 8 confirm. A negative keyStates value counts as pressed.
     */
    public static final void updateTitleMenu() {
        setClipRect(0, 0, 176, 204);
        graphics.setColor(0);
        fillClippedRect(0, 0, 176, 204);
        drawChars(textTable[90], 71, 88, 51, 17);
        drawChoiceLabels(-1, 87);
        loopIndex = 0;
        do {
            if (loopIndex >= 2) {
                break;
            }
            // Entries are drawn from textTable 86 then 85, 16 pixels apart from y 102. The marker
            // from textTable 1 is drawn 5 pixels left of the selected one.
            drawChars(textTable[86 - loopIndex], 71, 78, 102 + 16 * loopIndex, 20);
            if (loopIndex == selection) {
                drawChars(textTable[1], 71, 73, 102 + 16 * loopIndex, 24);
            }
            loopIndex++;
        } while (true);
        if (keyStates[1] < 0) {
            selection = selection == 0 ? 1 : selection - 1;
            return;
        }
        if (keyStates[2] < 0) {
            selection = selection == 1 ? 0 : selection + 1;
            return;
        }
        if (keyStates[7] < 0 || keyStates[8] < 0) {
            // Entry 0 sets level 1 and entry 1 sets level 0. Music switching in handleInput only
            // runs when level is nonzero.
            if (selection == 0) {
                cameraY = 1;
            } else {
                cameraY = 0;
            }
            textPalette = 0;
            gameState = 5;
            selection = 0;
        }
    }

    /**
     * One-shot screen that draws the background panel through paletteIndex 1 and moves straight to
     * state 6.
     */
    public static final void showIntro() {
        setClipRect(0, 0, 176, 204);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 204);
        paletteIndex = 1;
        currentSprite = backgroundPanel;
        drawSprite((short) 69, 0, 88, 93, 0, 0);
        currentSprite = null;
        paletteIndex = 0;
        drawHighlightLine(0, 190);
        clearKeys2();
        gameState = 6;
    }

    public static final void updateLoading() {
        setClipRect(0, 192, 176, 12);
        graphics.setColor(0);
        fillClippedRect(0, 192, 176, 12);
        // The prompt text is shown only when flags has bit 1 or bit 4 set.
        if ((flags & 5) != 0) {
            drawChars(textTable[91], 72, 88, 192, 17);
            System.gc();
        }
        // Any key starts menu music track 3 and enters state 7. It loads panel tiles 69 and resets
        // the cursor and the 12 savedSelection entries.
        if (isAnyKeyDown()) {
            switchTrack(3, 1);
            gameState = 7;
            backgroundPanel.loadTiles(69, 0, false, true, true);
            selection = 0;
            level = 0;
            levelTypes[level] = gameState;
            loopIndex = 0;
            while (loopIndex < 12) {
                playerState[loopIndex] = 0;
                loopIndex++;
            }
            System.gc();
            return;
        }
    }

    /**
     * One-shot setup for state 8. distance 8 makes updateMainMenu repaint the panel while distance
     * stays at 1 or more.
     */
    public static final void showOptionsMenu() {
        clearKeys2();
        gameState = 8;
        transitionStep = 8;
        firstVisit = false;
        setClipRect(0, 0, 176, 204);
        graphics.setColor(0);
        fillClippedRect(0, 0, 176, 6);
        fillClippedRect(0, 181, 176, 24);
        paletteIndex = 0;
        currentSprite = backgroundPanel;
        drawSprite((short) 69, 0, 88, 93, 0, 0);
        currentSprite = null;
        drawHighlightLine(0, 190);
        drawChoiceLabels(-1, 87);
        menuDirty = true;
        lastCursor = 0;
    }

    /**
     * Repaints only what changed and draws seven entries 18 pixels apart from y 60, handling
     * navigation and confirmation. While idle it also follows the hidden key sequence.
     */
    public static final void updateMainMenu() {
        setClipRect(0, 0, 176, 204);
        graphics.setColor(0);
        fillClippedRect(0, 0, 176, 6);
        // A full repaint covers y 50 to 178. Once distance drops below -1 and no menu is active,
        // only the 18-pixel band of the previous cursor row is repainted. For example, lastCursor
        // 2 repaints from y 88.
        if (transitionStep >= 1 || menuDirty) {
            if (isMenuMode) {
                setClipRect(0, 50, 176, 129);
            } else if (transitionStep >= -1) {
                setClipRect(0, 50, 176, 129);
            } else {
                setClipRect(0, 52 + 19 * lastCursor - 2, 176, 18);
            }
            currentSprite = backgroundPanel;
            drawSprite((short) 69, 0, 88, 93, 0, 0);
            currentSprite = null;
            setClipRect(0, 0, 176, 204);
        }
        if (menuDirty && transitionStep < 1) {
            drawRowSelection(27, 58, 18, true);
        }
        if (menuDirty || transitionStep >= 0) {
            loopIndex = 0;
            do {
                if (loopIndex >= 7) {
                    break;
                }
                // textPalette is set before each drawChars call, giving 2 for the selected entry
                // and 0 for the others.
                if (loopIndex == selection) {
                    textPalette = 2;
                } else {
                    textPalette = 0;
                }
                graphics.setColor(65280 + loopIndex * 16);
                drawChars(textTable[2 + loopIndex], 71, 38 + rowOffset(loopIndex), 60 + 18 * loopIndex, 6);
                loopIndex++;
            } while (true);
        }
        lastCursor = selection;
        // handleKeyNavigation returns a positive value on confirm, a negative one on back, and 0
        // otherwise, as the callers here treat it.
        loopIndex = handleKeyNavigation(7, 1);
        // A cursor move marks the menu dirty. An unmoved cursor clears the flag only once distance
        // is negative, so the first frames after entry always needsRedraw.
        if (selection != lastCursor) {
            menuDirty = true;
        } else if (transitionStep < 0) {
            menuDirty = false;
        }
        if (loopIndex > 0) {
            switch (selection) {
                case 0:
                    gameState = 40;
                    break;

                case 1:
                    gameState = 9;
                    break;

                case 2:
                    gameState = 11;
                    break;

                case 3:
                    gameState = 21;
                    break;

                case 4:
                    gameState = 33;
                    break;

                case 5:
                    gameState = 37;
                    break;

                case 6:
                    gameState = 39;
                    needsRedraw = true;
                    break;
            }
            pushState();
            return;
        }
        if (loopIndex == 0) {
            // hidden key sequence 5, 6, 6, 5, then 5 or 6 to apply the cheat
            switch (counter) {
                case 0:
                    if (keyStates[5] < 0) {
                        counter++;
                        return;
                    }
                    // Only key 6 resets the sequence at this step, because key 5 was already
                    // handled above.
                    if (keyStates[6] < 0 || keyStates[6] < 0 || keyStates[5] < 0) {
                        counter = 0;
                        return;
                    }
                    return;

                case 1:
                    if (keyStates[6] < 0) {
                        counter++;
                        return;
                    }
                    if (keyStates[5] < 0 || keyStates[6] < 0 || keyStates[5] < 0) {
                        counter = 0;
                        return;
                    }
                    return;

                case 2:
                    if (keyStates[6] < 0) {
                        counter++;
                        return;
                    }
                    if (keyStates[5] < 0 || keyStates[6] < 0 || keyStates[5] < 0) {
                        counter = 0;
                        return;
                    }
                    return;

                case 3:
                    if (keyStates[5] < 0) {
                        counter++;
                        return;
                    }
                    if (keyStates[5] < 0 || keyStates[6] < 0 || keyStates[6] < 0) {
                        counter = 0;
                        return;
                    }
                    return;

                case 4:
                    // Key 5 at the last step sets fixed values for money, boost, bonus and
                    // frameCounterOptions. It marks all 10 enemySlots -1 and lets checkUnlocks
                    // react. Key 6 only adds 10000 money.
                    if (keyStates[5] < 0) {
                        switchTrack(3, 1);
                        cheatEnabled = true;
                        counter = 0;
                        money = 10000000;
                        unlockedCars = 10;
                        unlockedStages = 8;
                        frameCounterOptions = 4;
                        loopIndex = 0;
                        while (loopIndex < 10) {
                            enemySlots[loopIndex] = -1;
                            loopIndex++;
                        }
                        checkUnlocks();
                        return;
                    }
                    if (keyStates[6] < 0) {
                        switchTrack(3, 1);
                        counter = 0;
                        money += 10000;
                        checkUnlocks();
                        return;
                    }
                    if (keyStates[5] < 0 || keyStates[6] < 0) {
                        counter = 0;
                        return;
                    }
                    return;
            }

        }
    }

    public static final void enterIntroState() {
        menuDirty = true;
        clearKeys2();
        gameState = 10;
        transitionStep = 8;
        needsRedraw = true;
    }

    /**
     * Draws and drives the four-entry mode list. Only the first frameCounterOptions entries are
     * selectable; the rest are drawn with a "~ " prefix, 9 pixels further left, and textPalette 1.
     * Confirming stores the mode in savedSelection[2] and pushes its state.
     */
    public static final void updateOptionsMenu() {
        if (transitionStep > 0 || menuDirty) {
            setClipRect(0, 0, 176, 204);
            graphics.setColor(0);
            fillClippedRect(0, 0, 176, 6);
            fillClippedRect(0, 181, 176, 24);
            // needsRedraw widens this one repaint to the whole screen and is then cleared. Later
            // repaints cover only y 49 to 144.
            if (needsRedraw) {
                setClipRect(0, 0, 176, 204);
                needsRedraw = false;
            } else {
                setClipRect(0, 49, 176, 96);
            }
            currentSprite = backgroundPanel;
            drawSprite((short) 69, 0, 88, 93, 0, 0);
            currentSprite = null;
            setClipRect(0, 0, 176, 204);
            drawHighlightLine(0, 145);
            fillClippedRect(0, 147, 176, 42);
            drawHighlightLine(0, 190);
            drawChoiceLabels(83, 87);
            textPalette = 0;
            drawChars(textTable[9], 71, 88, 49, 17);
        }
        if (transitionStep < 1 && menuDirty) {
            textPalette = 0;
            drawRowSelection(27, 76, 18, true);
            // The description for the selected mode comes from textTable 38 plus the index,
            // wrapped to 166 pixels before drawing.
            drawChars(wrapText(textTable[38 + selection], 72, 166, 42), 72, 88, 151, 17);
        }
        if (transitionStep > 0 || menuDirty) {
            // Each bit of savedFlags marks one mode entry. Highlighting an entry clears its bit,
            // and entries whose bit is still set get the dialogBox marker when flags bit 2 is set.
            if ((gearboxMask & 1 << selection) != 0) {
                gearboxMask &= ~(1 << selection);
            }
            loopIndex = 0;
            while (loopIndex < 4) {
                laneIndex = loopIndex == selection ? loopIndex + 4 : loopIndex;
                if ((gearboxMask & 1 << loopIndex) != 0 && (flags & 2) != 0) {
                    dialogBox.spriteId = 70;
                    dialogBox.setGroup(14);
                    dialogBox.advance(28, 78 + 18 * loopIndex);
                }
                if (loopIndex == selection) {
                    textPalette = 2;
                } else if (loopIndex < frameCounterOptions) {
                    textPalette = 0;
                } else {
                    textPalette = 1;
                }
                if (loopIndex < frameCounterOptions) {
                    drawChars(textTable[10 + loopIndex], 71, 38 + rowOffset(loopIndex) - (loopIndex < frameCounterOptions ? 0 : 9), 78 + 18 * loopIndex + 0, 6);
                } else {
                    String label;
                    drawString(label = new StringBuffer().append("~ ").append(new String(textTable[10 + loopIndex])).toString(), 71, 38 + rowOffset(loopIndex) - (loopIndex < frameCounterOptions ? 0 : 9), 78 + 18 * loopIndex + 0, 6);
                }
                loopIndex++;
            }
        }
        lastCursor = selection;
        // frameCounterOptions caps how far the cursor can move, so locked modes cannot be
        // confirmed.
        loopIndex = handleKeyNavigation(frameCounterOptions, 3);
        if (lastCursor != selection) {
            menuDirty = true;
        } else if (transitionStep < 0) {
            menuDirty = false;
        }
        if (loopIndex > 0) {
            switch (selection) {
                case 0:
                    gameState = 17;
                    playerState[2] = 0;
                    break;

                case 1:
                    gameState = 19;
                    playerState[2] = 1;
                    // Modes 1 and 3 also store randomRange(0, bonus) in savedSelection[1].
                    playerState[1] = randomRange(0, unlockedStages);
                    break;

                case 2:
                    gameState = 17;
                    playerState[2] = 2;
                    break;

                case 3:
                    gameState = 41;
                    playerState[2] = 3;
                    playerState[1] = randomRange(0, unlockedStages);
                    break;
            }
            pushState();
        } else if (loopIndex < 0) {
            popState();
        }
    }

    /**
     * One-shot setup for state 20 that forces a needsRedraw and keeps the current cursor as lastCursor.
     */
    public static final void enterSettingsState() {
        clearKeys2();
        gameState = 20;
        transitionStep = 8;
        menuDirty = true;
        lastCursor = selection;
    }

	/*
	 * Draws and drives several menu screens on a 176×204 canvas: a three-price shop, a stage list with
	 * a sliding banner, a car picker with colour swatches, a two-choice detail screen and an upgrade
	 * browser, plus entry methods that prime them. All state lives in static fields, so each draw
	 * method shares selection, counters, caches and flags with the others. Each draw pass repaints
	 * only what needsRedraw, fullRedraw, refreshDetails or transitionStep mark as stale, then reads
	 * keys, updates selection and either sets nextScreen and calls openNextScreen or calls
	 * closeScreen. Choices persist in savedSelection, so a screen opened again starts on the last
	 * pick.
	 */


  public static final void drawShopMenu() {
    // Starts from the full-screen clip; later steps narrow it only where a repaint can stay local.
    setClipRect(0, 0, 176, 204);
    if (menuDirty) {
      graphics.setColor(0);
      fillClippedRect(0, 0, 176, 6);
      fillClippedRect(0, 181, 176, 24);
      // Same row as the last frame would need no background; on a change only the 70–136 band that
      // holds the three price rows is restored.
      if (lastCursor != selection) {
        setClipRect(0, 70, 176, 66);
      }
      currentSprite = backgroundPanel;
      drawSprite((short) 69, 0, 88, 93, 0, 0);
      currentSprite = null;
      setClipRect(0, 0, 176, 204);
      drawHighlightLine(0, 190);
      drawChoiceLabels(83, 87);
    }
    // The row highlight is painted only while no slide runs, so it doesn't trail a moving banner.
    if (transitionStep < 1 && menuDirty) {
      drawRowSelection(27, 78, 22, true);
    }
    textPalette = 0;
    drawChars(textTable[34], 71, 88, 49, 17);
    if (transitionStep > 0 || menuDirty) {
      loopIndex = 0;
      while (loopIndex < 3) {
        if (loopIndex == selection) {
          textPalette = 2;
        } else {
          textPalette = 0;
        }
        // Row y is 78+22*counter, so the rows sit at 78, 100 and 122, matching the 22-pixel pitch
        // of drawRowSelection above.
        drawString(new StringBuffer().append("").append(shopPrices[loopIndex]).append(" $").toString(), 71,
            38 + rowOffset(loopIndex), 78 + 22 * loopIndex + 0, 6);
        loopIndex++;
      }
    }
    // Recording the row before navigation lets the next test see whether the key moved it.
    lastCursor = selection;
    loopIndex = handleKeyNavigation(3, 3);
    if (lastCursor != selection) {
      menuDirty = true;
    } else if (transitionStep < 0) {
      menuDirty = false;
    }
    // A positive result confirms the row, which is kept in savedSelection[3] before leaving; a
    // negative one backs out.
    if (loopIndex > 0) {
      gameState = 11;
      playerState[3] = selection;
      pushState();
      return;
    }
    if (loopIndex < 0) {
      popState();
    }
  }

  /**
   * Primes a full repaint: fullRedraw and transitionStep 0 make the next draw pass needsRedraw
   * everything, and resetMenuState runs before nextScreen is set.
   */
  public static final void enterRoundState() {
    menuDirty = true;
    dialogBox.spriteId = 70;
    clearKeys2();
    gameState = 18;
    transitionStep = 0;
    needsRedraw = true;
  }

  public static final void drawResultMenu() {
    setClipRect(0, 0, 176, 204);
    // && binds tighter than ||, so "needsRedraw && transitionStep <= 0" is one term; any other
    // term alone forces the frame and separators to be redrawn.
    if (forceStageRedraw || transitionStep == 7 || needsRedraw || menuDirty && transitionStep <= 0) {
      graphics.setColor(0);
      fillClippedRect(0, 0, 176, 8);
      fillClippedRect(0, 191, 176, 13);
      currentSprite = backgroundPanel;
      drawSprite((short) 69, 0, 88, 93, 0, 0);
      currentSprite = null;
      drawHighlightLine(0, 190);
      // A -1 second label hides the confirm choice, since locked stages can't be entered.
      if (selection < unlockedStages) {
        drawChoiceLabels(83, 87);
      } else {
        drawChoiceLabels(83, -1);
      }
      drawHighlightLine(0, 9);
      drawHighlightLine(0, 43);
      drawHighlightLine(0, 168);
      drawHighlightLine(0, 180);
    }
    // Idle banner: an unlocked stage shows sprite 90+stage and a locked one shows its price text
    // in the 11–42 band instead.
    if (transitionStep < 0 && menuDirty || forceStageRedraw) {
      setClipRect(0, 11, 176, 31);
      if (selection >= unlockedStages) {
        fillClippedRect(0, 11, 176, 31);
        String priceText = new StringBuffer().append(new String(textTable[93])).append(" ").append(stagePrices[selection])
            .append(" $").toString();
        textPalette = 0;
        drawString(priceText, 71, 88, 24, 3);
      } else {
        drawSprite((short) (90 + selection), 0, 0, -9, 0, 0);
      }
    } else if (transitionStep >= 0) {
      // Slide between the banners of the previous and the next stage
      if (isMenuMode) {
        // The 31-pixel banner band is split by counter. With transitionStep 4, counter = 124/8 =
        // 15, so the upper clip is 15 rows high and the lower 16; selection 7 wraps its upper
        // neighbour to 0.
        loopIndex = transitionStep * 31 / 8;
        upperItem = selection == 7 ? 0 : selection + 1;
        lowerItem = selection;
      } else {
        // The split runs the other way here: transitionStep 4 gives counter 31-15 = 16, and
        // selection 0 wraps its lower neighbour to 7.
        loopIndex = 31 - transitionStep * 31 / 8;
        upperItem = selection;
        lowerItem = selection == 0 ? 7 : selection - 1;
      }
      // Each half gets its own clip, so the two banners can overlap in y without painting over
      // each other.
      setClipRect(0, 11, 176, loopIndex);
      if (upperItem >= unlockedStages) {
        fillClippedRect(0, 11, 176, loopIndex);
        String priceText = new StringBuffer().append(new String(textTable[93])).append(" ").append(stagePrices[upperItem])
            .append(" $").toString();
        textPalette = 0;
        drawString(priceText, 71, 88, 11 + loopIndex / 2 - 2, 3);
      } else {
        drawSprite((short) (90 + upperItem), 0, 0, -40 + loopIndex, 0, 0);
      }
      setClipRect(0, 11 + loopIndex, 176, 31 - loopIndex);
      if (lowerItem >= unlockedStages) {
        fillClippedRect(0, 11 + loopIndex, 176, 31 - loopIndex);
        String priceText = new StringBuffer().append(new String(textTable[93])).append(" ").append(stagePrices[lowerItem])
            .append(" $").toString();
        textPalette = 0;
        drawString(priceText, 71, 88, 11 + loopIndex / 2 + 15 - 2, 3);
      } else {
        // The banner's y follows counter, so it moves down as counter grows and shows a different
        // strip each step.
        drawSprite((short) (90 + lowerItem), 0, 0, 11 + loopIndex - 20, 0, 0);
      }
    }
    setClipRect(0, 0, 176, 204);
    textPalette = 2;
    if (menuDirty || forceStageRedraw) {
      drawChars(textTable[127 + selection], 71, 172, 42, 10);
    }
    // Same full-repaint terms as the frame test above, minus forceStageRedraw: the list, money and
    // text lines repaint only on full frames.
    if (transitionStep == 7 || needsRedraw || menuDirty && transitionStep <= 0) {
      drawRowSelection(12, 56, 15, selection < unlockedStages);
      textPalette = 0;
      drawString(new String(new StringBuffer().append(money).append(" $").toString()), 73, 176, 182, 24);
      // The difficulty text index is 80 plus the stage's stageTextIndex entry.
      scratch = 80 + stageTextIndex[selection];
      textPalette = 0;
      String difficultyText;
      drawString(difficultyText = new StringBuffer().append(new String(textTable[151])).append(" : ")
          .append(new String(textTable[scratch])).toString(), 72, 6, 170, 20);
      if (altLabelMode) {
        scratch = 135 + selection;
      } else {
        scratch = 143 + selection;
      }
      String modeText = new StringBuffer().append(new String(textTable[152])).append(" : ")
          .append(new String(textTable[scratch])).toString();
      textPalette = 0;
      drawString(modeText, 72, 170, 170, 24);
      // Showing a stage clears its new-flag, so it stops blinking from the next frame on.
      if ((rank & 1 << selection) != 0) {
        rank &= ~(1 << selection);
      }
      loopIndex = 0;
      while (loopIndex < 8) {
        scratch = loopIndex == selection && loopIndex < unlockedStages ? loopIndex + 8 : loopIndex;
        // frameCounter & 2 flips every two frames, making the new-stage icon blink.
        if ((rank & 1 << loopIndex) != 0 && (flags & 2) != 0) {
          dialogBox.spriteId = 70;
          dialogBox.setGroup(14);
          dialogBox.advance(13, 56 + 16 * loopIndex);
        }
        String label;
        if (loopIndex < unlockedStages) {
          label = new String(textTable[119 + loopIndex]);
        } else {
          // Locked stages get a "~ " prefix and start 9 pixels further left, keeping the name text
          // aligned with unlocked rows.
          label = new StringBuffer().append("~ ").append(new String(textTable[119 + loopIndex])).toString();
        }
        if (loopIndex < unlockedStages) {
          textPalette = 0;
        } else {
          textPalette = 1;
        }
        // The selected style overrides the locked style, so the cursor stays visible on a locked
        // stage.
        if (loopIndex == selection) {
          textPalette = 2;
        }
        drawString(label, 71, 23 - (loopIndex < unlockedStages ? 0 : 9), 56 + 15 * loopIndex + 0, 6);
        loopIndex++;
      }
      if (selection < unlockedStages) {
        dialogBox.setGroup(15 + selection);
        dialogBox.advance(170, 59);
      }
    }
    lastCursor = selection;
    scratch = selection;
    loopIndex = handleKeyNavigation(8, 3);
    if (lastCursor != selection) {
      menuDirty = true;
    } else if (transitionStep < 0) {
      menuDirty = false;
    }
    // Confirming works only on an unlocked stage; savedSelection[2] equal to 3 sends it to screen
    // 41 rather than 11.
    if (loopIndex > 0 && selection < unlockedStages) {
      playerState[1] = selection;
      if (playerState[2] == 3) {
        gameState = 41;
      } else {
        gameState = 11;
      }
      rank &= ~(1 << selection);
      pushState();
      return;
    }
    if (loopIndex < 0) {
      System.gc();
      popState();
      return;
    }
    // Key 1 or 2 starts an 8-step slide; isMenuMode records which one, and the slide branch above
    // uses it to pick which neighbour enters.
    if (keyStates[1] < 0 || keyStates[2] < 0) {
      transitionStep = 8;
      System.gc();
      if (keyStates[1] < 0) {
        isMenuMode = true;
        return;
      }
      isMenuMode = false;
    }
  }

  /**
   * loadCarData runs before selection and subSelection are restored from savedSelection slots 0
   * and 4.
   */
  public static final void enterLevelSelect() {
    menuDirty = true;
    loadCarData();
    selection = playerState[0];
    subSelection = playerState[4];
    clearKeys2();
    gameState = 12;
  }

  public static final void drawLevelSelect() {
    setClipRect(0, 0, 176, 204);
    if (menuDirty) {
      currentSprite = backgroundPanel;
      drawSprite((short) 69, 0, 88, 101, 0, 0);
      currentSprite = null;
      graphics.setColor(0);
      fillClippedRect(0, 0, 176, 42);
      fillClippedRect(0, 191, 176, 13);
      drawHighlightLine(0, 190);
      if (selection < unlockedCars) {
        drawChoiceLabels(83, 87);
      } else {
        drawChoiceLabels(83, -1);
      }
      drawHighlightLine(0, 15);
      drawHighlightLine(0, 32);
      drawHighlightLine(0, 42);
      drawHighlightLine(0, 74);
      drawHighlightLine(0, 125);
      drawHighlightLine(0, 180);
      graphics.setColor(2894892);
      fillClippedRect(0, 44, 176, 29);
    }
    // One 26×6 swatch per colour, 8 pixels apart, for carData[selection][0][6] colours. The chosen
    // one gets a white (16777215) outline and the rest black. Locked cars show none.
    if ((menuDirty || lastCursor != subSelection) && selection < unlockedCars) {
      // Colour swatches of the selected car
      loopIndex = 0;
      while (loopIndex < carData[selection][0][6]) {
        graphics.setColor(carData[selection][33][loopIndex]);
        fillClippedRect(130, 44 + 8 * loopIndex, 26, 6);
        if (loopIndex == subSelection) {
          graphics.setColor(16777215);
        } else {
          graphics.setColor(0);
        }
        graphics.drawRect(130, 44 + 8 * loopIndex, 25, 5);
        loopIndex++;
      }
    }
    if (menuDirty) {
      textPalette = 0;
      if (selection < unlockedCars) {
        // Locked cars show their price where unlocked ones show their name.
        drawChars(textTable[94 + selection], 71, 22, 23, 6);
      } else {
        drawString(new StringBuffer().append(new String(textTable[93])).append(" ").append(carPrices[selection])
            .append(" $").toString(), 71, 22, 23, 6);
      }
    }
    if (menuDirty || lastCursor != subSelection) {
      drawCarSprites(selection, 58, 58);
    }
    if (menuDirty) {
      if (selection < unlockedCars) {
        dialogBox.spriteId = (short) (14 + selection);
        dialogBox.setGroup(0);
        dialogBox.advance(0, 24);
      }
      dialogBox.spriteId = 70;
      // The neighbour icons wrap over ten cars: selection 0 shows car 9 to the left and selection
      // 9 shows car 0 to the right.
      loopIndex = selection == 0 ? 9 : selection - 1;
      // An icon is drawn when it isn't new, or when it is new and in the on phase of the two-frame
      // blink.
      if ((newCarFlags & 1 << loopIndex) != 0 && (flags & 2) != 0 || (newCarFlags & 1 << loopIndex) == 0) {
        // Tint 2 marks a locked neighbour and tint 0 an unlocked one; tint is reset to 0
        // afterwards so later icons aren't affected.
        dialogBox.mode = (byte) (loopIndex < unlockedCars ? 0 : 2);
        dialogBox.setGroup(0);
        dialogBox.advance(10, 58);
      }
      scratch = selection == 9 ? 0 : selection + 1;
      if ((newCarFlags & 1 << scratch) != 0 && (flags & 2) != 0 || (newCarFlags & 1 << scratch) == 0) {
        dialogBox.mode = (byte) (scratch < unlockedCars ? 0 : 2);
        dialogBox.setGroup(1);
        dialogBox.advance(108, 58);
      }
      dialogBox.mode = 0;
      // carInfo is a cache filled by updateCarInfo on demand; changing car nulls it so the stats
      // are rebuilt.
      if (carInfo[0] == null) {
        updateCarInfo(selection);
      }
      textPalette = 0;
      loopIndex = 0;
      while (loopIndex < 3) {
        scratch = 104 + loopIndex;
        // With useAltLabels off, label text 107 is replaced by 108.
        if (scratch == 107 && !altLabelMode) {
          scratch++;
        }
        drawChars(textTable[scratch], 72, 116, 86 + 10 * loopIndex, 10);
        drawString(carInfo[0 + loopIndex], 72, 119, 86 + 10 * loopIndex, 6);
        loopIndex++;
      }
      textPalette = 0;
      drawString(new String(new StringBuffer().append(money).append(" $").toString()), 73, 176, 182, 24);
    }
    lastCursor = subSelection;
    // Without key 3 or 4 pressed the car stays; keys 1 and 2 cycle colours, 9 leaves, 7 or 8
    // confirm.
    if (keyStates[3] >= 0 && keyStates[4] >= 0) {
      if (keyStates[1] < 0) {
        if (selection >= unlockedCars) {
          return;
        }
        // Colours wrap: with 3 colours, going back from 0 gives 2, and going on from 2 in the
        // branch below gives 0.
        subSelection = subSelection == 0 ? carData[selection][0][6] - 1 : subSelection - 1;
        playerState[4] = subSelection;
        playerState[0] = selection;
        loadTable("/MENU.pak", 0 + selection, carResources[selection][0]);
        return;
      }
      if (keyStates[2] < 0) {
        if (selection >= unlockedCars) {
          return;
        }
        subSelection = subSelection == carData[selection][0][6] - 1 ? 0 : subSelection + 1;
        playerState[4] = subSelection;
        playerState[0] = selection;
        return;
      }
      if (keyStates[7] >= 0 && keyStates[8] >= 0) {
        // On leaving, a saved car that is still locked falls back to car 0, so the saved choice is
        // always an unlocked car.
        if (keyStates[9] < 0) {
          if (playerState[0] >= unlockedCars) {
            playerState[0] = 0;
          }
          scratch = 0;
          while (scratch < carResources[selection].length) {
            scratch++;
          }
          System.gc();
          popState();
          switchTrack(3, 1);
          return;
        }
        menuDirty = false;
        return;
      }
      if (selection >= unlockedCars) {
        return;
      }
      // Confirming leads to screen 15 when the current level's type is 7, otherwise to 13, and
      // clears the car's new-flag.
      if (levelTypes[level - 1] == 7) {
        gameState = 15;
      } else {
        gameState = 13;
      }
      newCarFlags &= ~(1 << selection);
      saveUpgradeLevels();
      pushState();
      switchTrack(3, 1);
      return;
    }
    // Keys 3 or 4 change car; the current car is saved only if unlocked, and its new-flag is
    // cleared since it has been seen.
    if (selection < unlockedCars) {
      playerState[0] = selection;
      playerState[4] = subSelection;
      saveUpgradeLevels();
    }
    if ((newCarFlags & 1 << selection) != 0) {
      newCarFlags &= ~(1 << selection);
    }
    scratch = 0;
    while (scratch < carResources[selection].length) {
      scratch++;
    }
    if (keyStates[3] < 0) {
      // Key 3 steps back and key 4 forward, wrapping over cars 0–9.
      selection = selection == 0 ? 9 : selection - 1;
    } else {
      selection = selection == 9 ? 0 : selection + 1;
    }
    // The new car is saved even when locked; the exit branch resets it to 0.
    playerState[0] = selection;
    loadCarData();
    subSelection = playerState[4];
    menuDirty = true;
    loopIndex = 0;
    // Nulling every carInfo entry makes the next repaint call updateCarInfo for the new car.
    while (loopIndex < carInfo.length) {
      carInfo[loopIndex] = null;
      loopIndex++;
    }
    System.gc();
  }

  /**
   * Primes a full repaint of screen 14 after resetMenuState.
   */
  public static final void enterOptions() {
    menuDirty = true;
    clearKeys2();
    gameState = 14;
  }

  public static final void drawItemDetail() {
    if (menuDirty) {
      setClipRect(0, 0, 176, 204);
      currentSprite = backgroundPanel;
      drawSprite((short) 69, 0, 88, 101, 0, 0);
      currentSprite = null;
      graphics.setColor(0);
      fillClippedRect(0, 0, 176, 42);
      fillClippedRect(0, 191, 176, 13);
      drawHighlightLine(0, 190);
      drawChoiceLabels(83, 87);
      drawHighlightLine(0, 15);
      drawHighlightLine(0, 32);
      drawHighlightLine(0, 42);
      drawHighlightLine(0, 74);
      drawHighlightLine(0, 125);
      drawHighlightLine(0, 180);
      graphics.setColor(2894892);
      fillClippedRect(0, 44, 176, 29);
      // The car comes from savedSelection[0], because selection on this screen is the two-row menu
      // cursor.
      drawCarSprites(playerState[0], 78, 58);
      dialogBox.spriteId = (short) (14 + playerState[0]);
      dialogBox.setGroup(0);
      dialogBox.advance(0, 24);
      textPalette = 0;
      drawChars(textTable[94 + playerState[0]], 71, 22, 23, 6);
    }
    // When the menu row changes, only the 126–180 band is restored and its two rows redrawn.
    if (menuDirty || lastCursor != selection) {
      setClipRect(0, 126, 176, 54);
      currentSprite = backgroundPanel;
      drawSprite((short) 69, 0, 88, 101, 0, 0);
      currentSprite = null;
      setClipRect(0, 0, 176, 204);
      drawRowSelection(39, 136, 18, true);
      loopIndex = 0;
      while (loopIndex < 2) {
        if (loopIndex == selection) {
          textPalette = 2;
        } else {
          textPalette = 0;
        }
        // Texts 109 and 110 form the rows at y 138 and 156, 18 pixels apart.
        drawChars(textTable[109 + loopIndex], 71, 50, 138 + 18 * loopIndex, 6);
        loopIndex++;
      }
    }
    if (menuDirty) {
      if (carInfo[0] == null) {
        updateCarInfo(playerState[0]);
      }
      textPalette = 0;
      loopIndex = 0;
      while (loopIndex < 3) {
        scratch = 104 + loopIndex;
        if (scratch == 107 && !altLabelMode) {
          scratch++;
        }
        drawChars(textTable[scratch], 72, 116, 86 + 10 * loopIndex, 10);
        drawString(carInfo[0 + loopIndex], 72, 119, 86 + 10 * loopIndex, 6);
        loopIndex++;
      }
      textPalette = 0;
      drawString(new String(new StringBuffer().append(money).append(" $").toString()), 73, 176, 182, 24);
    }
    lastCursor = selection;
    loopIndex = handleKeyNavigation(2, 3);
    // needsRedraw clears whenever the row stays the same, with no slide check as the other screens
    // have.
    if (lastCursor == selection) {
      menuDirty = false;
    }
    if (loopIndex > 0) {
      // Row 0 leads to screen 15 and row 1 to 41.
      switch (selection) {
        case 0:
          gameState = 15;
          break;
        case 1:
          gameState = 41;
          break;
        default:
          break;
      }
      pushState();
      return;
    }
    if (loopIndex < 0) {
      popState();
    }
  }

  /**
   * A fresh upgradeLabels array forces the labels to be rebuilt. transitionStep 7 with fullRedraw
   * and refreshDetails makes the first pass paint everything. subSelection comes from
   * savedSelection[4].
   */
  public static final void enterSubMenu() {
    upgradeLabels = new String[4];
    clearKeys2();
    subSelection = playerState[4];
    isMenuMode = false;
    refreshDetails = true;
    gameState = 16;
    transitionStep = 7;
    needsRedraw = true;
  }

  public static final void drawSubMenu() {
    setClipRect(0, 0, 176, 204);
    // On frames without a full repaint only the 95–138 band holding the upgrade rows gets its
    // background back.
    if (transitionStep != 7 && !needsRedraw && !refreshDetails) {
      setClipRect(0, 95, 176, 43);
      currentSprite = backgroundPanel;
      drawSprite((short) 69, 0, 88, 100, 0, 0);
      currentSprite = null;
    } else {
      currentSprite = backgroundPanel;
      drawSprite((short) 69, 0, 88, 101, 0, 0);
      currentSprite = null;
    }
    setClipRect(0, 0, 176, 204);
    if (transitionStep == 7 || needsRedraw || refreshDetails) {
      graphics.setColor(0);
      fillClippedRect(0, 0, 176, 22);
      fillClippedRect(0, 191, 176, 13);
      drawHighlightLine(0, 190);
      // The second choice label shows only for level type 13, matching the key-8 action below.
      if (levelTypes[level - 1] == 13) {
        drawChoiceLabels(83, 89);
      } else {
        drawChoiceLabels(83, -1);
      }
      drawHighlightLine(0, 22);
      drawHighlightLine(0, 54);
      drawHighlightLine(0, 62);
      drawHighlightLine(0, 79);
      drawHighlightLine(0, 93);
      drawHighlightLine(0, 141);
      drawHighlightLine(0, 180);
      graphics.setColor(2894892);
      fillClippedRect(0, 24, 176, 29);
      drawCarSprites(playerState[0], 78, 38);
      dialogBox.spriteId = (short) (14 + playerState[0]);
      dialogBox.setGroup(0);
      dialogBox.advance(0, 10);
      textPalette = 0;
      drawChars(textTable[94 + playerState[0]], 71, 22, 9, 6);
      dialogBox.spriteId = 70;
      // Upgrade category icons: selected, available or empty
      loopIndex = 0;
      // Category icons sit 22 pixels apart from x 11. Tint 0 marks the open category, 1 one with
      // upgrades, and 2 one whose first slot is 65535.
      while (loopIndex < 8) {
        if (loopIndex == selection) {
          dialogBox.mode = 0;
        } else if (carData[playerState[0]][loopIndex * 4 + 1 + 0][0] != 65535) {
          dialogBox.mode = 1;
        } else {
          dialogBox.mode = 2;
        }
        dialogBox.setGroup(4 + loopIndex);
        dialogBox.advance(11 + loopIndex * 22, 71);
        loopIndex++;
      }
      dialogBox.mode = 0;
      dialogBox.setGroup(0);
      dialogBox.advance(21, 87);
      textPalette = 2;
      drawChars(textTable[111 + selection], 71, 24, 87, 6);
      dialogBox.setGroup(1);
      // The marker after the category title is placed with textWidth, so it depends on the value
      // the title's text call leaves there.
      dialogBox.advance(24 + iconWidth + 3, 87);
      textPalette = 0;
      // Labels are built once per category and stop at the first 65535 slot. Owned slots show
      // their name; others show texts[93] and the price times 1000, so a stored 5 reads "5000 $".
      if (upgradeLabels[0] == null && carData[playerState[0]][selection * 4 + 1 + 0][0] != 65535) {
        upgradeLabels = new String[4];
        loopIndex = 0;
        while (loopIndex < 4) {
          scratch = carData[playerState[0]][selection * 4 + 1 + loopIndex][0];
          if (scratch == 65535) {
            break;
          }
          scratchCar = playerState[0];
          if ((enemySlots[scratchCar] & 1 << selection * 4 + loopIndex) != 0) {
            if (textTable != null) {
              if (textTable[scratch] != null) {
                upgradeLabels[loopIndex] = new String(textTable[scratch]);
              }
            } else {
              upgradeLabels[loopIndex] = "";
            }
          } else {
            scratch = carData[playerState[0]][selection * 4 + 1 + loopIndex][1] * 1000;
            upgradeLabels[loopIndex] = new StringBuffer().append(new String(textTable[93])).append(" ").append(scratch)
                .append(" $").toString();
          }
          loopIndex++;
        }
      }
    }
    // The highlight box behind the chosen slot is drawn only once transitionStep drops below 1.
    if (transitionStep < 1) {
      graphics.setColor(16095010);
      stringWidth(upgradeLabels[subSelection], 72);
      fillClippedRect(13, 95 + 11 * subSelection, iconWidth + 4, textHeight - 4);
    }
    loopIndex = 0;
    while (loopIndex < 4 && upgradeLabels[loopIndex] != null) {
      // New upgrades blink only while idle; during a slide every label is drawn.
      if (transitionStep >= 0 || (flags & 2) == 0
          || (laneOffsets[playerState[0]] & 1 << selection * 4 + loopIndex) == 0) {
        drawString(upgradeLabels[loopIndex], 72, 14 + rowOffset(loopIndex), 96 + 11 * loopIndex + 0, 20);
      }
      loopIndex++;
    }
    graphics.setColor(16095010);
    stringWidth(upgradeLabels[subSelection], 72);
    // The underline uses the size measureString set for the chosen label, 11 pixels per row from y
    // 95.
    graphics.drawLine(13, 95 + 11 * subSelection + textHeight - 5, 14 + iconWidth + 2,
        95 + 11 * subSelection + textHeight - 5);
    if (transitionStep == 7 || needsRedraw || refreshDetails) {
      if (carInfo[0] == null) {
        updateCarInfo(playerState[0]);
      }
      // The per-row offsets space the four stat rows unevenly: y = 138+10*i+offset gives 140, 149,
      // 159 and 168.
      int[] rowOffsets = {2, 1, 1, 0};
      loopIndex = 0;
      while (loopIndex < 4) {
        if (104 + loopIndex == 107 && !altLabelMode) {
          drawChars(textTable[loopIndex + 104 + 1], 72, 82, 138 + 10 * loopIndex + 0 + rowOffsets[loopIndex], 24);
        } else {
          drawChars(textTable[loopIndex + 104], 72, 82, 138 + 10 * loopIndex + 0 + rowOffsets[loopIndex], 24);
        }
        loopIndex++;
      }
      loopIndex = 0;
      while (loopIndex < 4) {
        drawString(carInfo[0 + loopIndex], 72, 85, 138 + 10 * loopIndex + 0 + rowOffsets[loopIndex], 20);
        loopIndex++;
      }
      textPalette = 0;
      drawString(new String(new StringBuffer().append(money).append(" $").toString()), 73, 176, 182, 24);
    }
    graphics.setColor(0);
    fillClippedRect(0, 0, 1, 2);
    refreshDetails = false;
    // No input is read while a slide runs.
    if (transitionStep >= 0) {
      return;
    }
    // Keys 3, 4 and 7 not pressed: keys 1 and 2 move between slots; 8 and 9 leave.
    if (keyStates[3] >= 0 && keyStates[4] >= 0 && keyStates[7] >= 0) {
      if (keyStates[1] >= 0 && keyStates[2] >= 0) {
        // Key 8 acts only for level type 13, saving and moving to screen 41; for other types it
        // does nothing.
        if (keyStates[8] < 0) {
          if (levelTypes[level - 1] == 13) {
            gameState = 41;
            saveUpgradeLevels();
            pushState();
            switchTrack(3, 1);
            return;
          }
        } else if (keyStates[9] < 0) {
          saveUpgradeLevels();
          popState();
          switchTrack(3, 1);
        }
        return;
      }
      scratch = playerState[0];
      // Move between the owned upgrades of the current category
      if (keyStates[1] < 0) {
        // Going back from slot 0, or onto an unowned slot, wraps to the highest slot that is both
        // filled and owned, found by counting down from 3.
        if (subSelection <= 0 || (enemySlots[scratch] & 1 << selection * 4 + subSelection - 1) == 0) {
          subSelection = 3;
          while (carData[playerState[0]][selection * 4 + 1 + subSelection][0] == 65535
              || (enemySlots[scratch] & 1 << selection * 4 + subSelection) == 0) {
            subSelection--;
          }
        } else {
          subSelection--;
        }
      } else {
        if (keyStates[2] >= 0) {
          return;
        }
        // Going forward needs the next slot to exist, be filled and be owned; otherwise the cursor
        // wraps to slot 0.
        if (subSelection < 3 && carData[playerState[0]][selection * 4 + 1 + subSelection + 1][0] != 65535
            && (enemySlots[scratch] & 1 << selection * 4 + subSelection + 1) != 0) {
          subSelection++;
        } else {
          subSelection = 0;
        }
      }
      // The slot is stored per category, so switching categories and back restores it, and its
      // new-flag is cleared.
      playerState[4 + selection] = subSelection;
      laneOffsets[scratch] &= ~(1 << selection * 4 + subSelection);
      refreshDetails = true;
      loopIndex = 0;
      while (loopIndex < carInfo.length) {
        carInfo[loopIndex] = null;
        loopIndex++;
      }
      System.gc();
      return;
    }
    // Move to the previous or next category that has upgrades
    if (keyStates[3] < 0) {
      selection = selection == 0 ? 7 : selection - 1;
      while (carData[playerState[0]][selection * 4 + 1 + 0][0] == 65535) {
        selection = selection == 0 ? 7 : selection - 1;
      }
    } else {
      selection = selection == 7 ? 0 : selection + 1;
      while (carData[playerState[0]][selection * 4 + 1 + 0][0] == 65535) {
        selection = selection == 7 ? 0 : selection + 1;
      }
    }
    // Each category gets its saved slot back; transitionStep 8 starts the slide. Nulling carInfo
    // and upgradeLabels forces both to be rebuilt for the new category.
    subSelection = playerState[4 + selection];
    transitionStep = 8;
    loopIndex = 0;
    while (loopIndex < carInfo.length) {
      carInfo[loopIndex] = null;
      loopIndex++;
    }
    loopIndex = 0;
    while (loopIndex < 4) {
      upgradeLabels[loopIndex] = null;
      loopIndex++;
    }
    System.gc();
  }

  /**
   * Primes a full repaint of screen 22 after resetMenuState.
   */
  public static final void enterPause() {
    menuDirty = true;
    clearKeys2();
    gameState = 22;
  }

	/*
	 * Front-end screens of a full-screen canvas game: options, loading and splash, main menu,
	 * scrolling credits, a two-choice prompt, shop, checkout and purchase summary. Each screen is a
	 * static method that runs once per frame. It repaints only what changed, reads keyStates, and
	 * moves on by assigning gameState or calling pushState/popState. Loader methods run once, prepare
	 * tables or banks, then set gameState to the screen that draws next. All data sits in public
	 * static fields, and loopIndex and laneIndex are reused as scratch counters in nearly every
	 * method, so neither keeps its value across calls.
	 */


    /**
     * Options screen with two rows. Row 0 toggles hasExtra, and row 1 cycles cameraY through 0..3
     * with wraparound. The whole frame is repainted only when menuDirty is set, and the row band
     * 85..124 is repainted only when the cursor moved.
     */
    public static final void drawOptionsMenu2() {
        setClipRect(0, 0, 176, 204);
        if (menuDirty) {
            graphics.setColor(0x000000);
            fillClippedRect(0, 0, 176, 6);
            fillClippedRect(0, 181, 176, 24);
            currentSprite = backgroundPanel;
            drawSprite((short) 69, 0, 88, 93, 0, 0);
            currentSprite = null;
            drawHighlightLine(0, 190);
            drawChoiceLabels(83, 87);
        }
        if (menuDirty || lastCursor != selection) {
            setClipRect(0, 85, 176, 40);
            currentSprite = backgroundPanel;
            drawSprite((short) 69, 0, 88, 93, 0, 0);
            currentSprite = null;
            setClipRect(0, 0, 176, 204);
            drawRowSelection(9, 88, 22, false);
            int firstValue = 0, rowOffset = 0;
            for (loopIndex = 0; loopIndex < 2; ++loopIndex) {
                // textPalette is set to 2 for the highlighted row and 0 otherwise before each text
                // draw; the drawing routines read it as a style value.
                if (loopIndex != selection) textPalette = 0;
                else textPalette = 2;
                drawChars(textTable[14 + loopIndex], 71, 20, 90 + 22 * loopIndex + rowOffset, 6);
                switch (loopIndex) {
                    case 0:
                        // laneIndex encodes the value text plus 11 when the row is selected.
                        // Example: row 0 unselected with hasExtra false gives 9+1=10, which is
                        // textTable[24]. Selected, it gives 20+1=21, the branch below subtracts
                        // 11, and the same textTable[24] is drawn but with textPalette 2.
                        laneIndex = loopIndex == selection ? 20 : 9;
                        laneIndex += (altLabelMode) ? 0 : 1;
                        break;
                    case 1:
                        laneIndex = loopIndex == selection ? 16 : 5;
                        laneIndex += (cameraY);
                        break;
                }
                // value shown on the right of each row; the selected row gets arrows around it
                if (loopIndex != selection) {
                    // Unselected values always fall in 5..10, so this branch draws them directly.
                    if (laneIndex < 11) {
                        textPalette = 0;
                        drawChars(textTable[14 + laneIndex], 71, 176 - 20, 90 + 22 * loopIndex + rowOffset, 10);
                    } else {
                        textPalette = 2;
                        drawChars(textTable[14 + (laneIndex - 11)], 71, 176 - 20,
                                90 + 22 * loopIndex + rowOffset, 10);
                    }
                } else {
                    dialogBox.spriteId = 70;
                    // angleCos is used here only as a running x position. Layout runs right to
                    // left: first the arrow at x 156, then the value 4 pixels to its left, then
                    // the other arrow iconWidth+3 further left.
                    angleCos = 176 - 20;
                    dialogBox.setGroup(1);
                    dialogBox.advance(angleCos, 90 + 22 * (loopIndex) + 1);
                    angleCos -= 4;
                    // Selected values are always 16..21, so the else branch runs and removes the
                    // +11 offset added above.
                    if (laneIndex < 9) {
                        textPalette = 0;
                        drawChars(textTable[14 + laneIndex], 71, angleCos, 90 + 22 * loopIndex + rowOffset, 10);
                    } else {
                        textPalette = 2;
                        drawChars(textTable[14 + (laneIndex - 11)], 71, angleCos, 90 + 22 * loopIndex + rowOffset,
                                10);
                    }
                    angleCos -= iconWidth + 3;
                    dialogBox.setGroup(0);
                    dialogBox.advance(angleCos, 90 + 22 * (loopIndex) + 1);
                }
            }
        }
        // A negative result backs out of the screen and saves via saveOrLoadGame(true). A positive
        // result, or key 3 or 4, changes the selected option.
        loopIndex = handleKeyNavigation(2, 2);
        if (loopIndex < 0) {
            popState();
            saveOrLoadGame(true);
        } else if (loopIndex > 0 || (keyStates[3] < 0 || keyStates[4] < 0)) {
            switch (selection) {
                case 0:
                    altLabelMode = !altLabelMode;
                    break;
                case 1:
                    previousCameraY = cameraY;
                    // Key 3 steps cameraY down and key 4 or confirm steps it up, wrapping within
                    // 0..3. Example: from 0, key 3 gives 3.
                    if (keyStates[3] < 0)
                        cameraY = (cameraY == 0) ? 3 : (cameraY - 1);
                    else
                        cameraY = (cameraY == 3) ? 0 : (cameraY + 1);
                    // A changed cameraY stops all music and marks no track as current by setting
                    // currentTrack to -1.
                    if (previousCameraY != cameraY) {
                        stopAllTracks();
                        currentTrack = -1;
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * One-shot setup for the asset loader. It paints the screen black, draws textTable[0] in the
     * centre and an empty 0-of-14 progress bar, resets the step counter timerB, and moves to state
     * 34.
     */
    public static final void drawStartScreen() {

        setClipRect(0, 0, 176, 204);
        graphics.setColor(0x000000);
        fillClippedRect(0, 0, 176, 204);
        textPalette = 0;
        drawChars(textTable[0], 71, 88, 102, 17);
        drawProgressBar(88, 192, 0, 14);
        timerB = 0;
        gameState = 34;


    }

    /**
     * Loads one asset step per frame through loadAssets(timerB), advancing the progress bar out of
     * 14. At the start of loading, music is stopped. After step 13 the counter reaches 14, and the
     * code enters state 36 with entry 0 of the main menu already prepared.
     */
    public static final void animateSplash() {
        // A full repaint request also restarts loading from step 0.
        if (needsRedraw) {
            setClipRect(0, 0, 176, 204);
            graphics.setColor(0x000000);
            fillClippedRect(0, 0, 176, 204);
            timerB = 0;
        }
        if (timerB == 0) {
            stopAllTracks();
            currentTrack = -1;
        }
        loadAssets(timerB++);
        drawProgressBar(88, 192, timerB, 14);
        if (timerB == 14) {
            clearKeys2();
            gameState = 36;
            selection = 0;
            menuState = 2;
            // Same animation setup as entry 0 in drawMainMenu3: only cacheA plays, so cacheB is
            // marked ended and buttonFlags holds just bit 0.
            cacheA.spriteId = 40;
            cacheA.setGroup(32);
            cacheB.ended = true;
            buttonFlags = 1;
        }
        clearKeys();
    }

    /**
     * Paints the black screen with textTable[0], frees loaded assets through freeAssets, resets
     * timerB and enters state 3.
     */
    public static final void showLoadingScreen() {
        setClipRect(0, 0, 176, 204);
        graphics.setColor(0x000000);
        fillClippedRect(0, 0, 176, 204);
        textPalette = 0;
        drawChars(textTable[0], 71, 88, 102, 17);
        freeAssets();
        timerB = 0;
        gameState = 3;
        clearKeys();
    }

    /**
     * Main menu with nine entries, 0..8. The cursor stops at both ends rather than wrapping. Each
     * entry has a wrapped description, textTable[25+selected], and a preview area made of one or
     * two looping animations, cacheA and cacheB.
     */
    public static final void drawMainMenu3() {
        setClipRect(0, 0, 176, 204);
        // The backdrop, labels and description are redrawn only while menuState is 1 or a full
        // repaint is requested; the grey preview band below is cleared every frame.
        if (menuState == 1 || needsRedraw) {
            graphics.setColor(0x000000);
            fillClippedRect(0, 0, 176, 6);
            fillClippedRect(0, 181, 176, 24);
            currentSprite = backgroundPanel;
            drawSprite((short) 69, 0, 88, 93, 0, 0);
            currentSprite = null;
            drawHighlightLine(0, 190);
            drawChoiceLabels(83, -1);
            drawHighlightLine(0, 107);
            drawHighlightLine(0, 157);
            textPalette = 0;
            char str0[] = wrapText(textTable[25 + selection], 72, 130, 64);
            drawChars(str0, 72, 88, 68, 3);
        }
        setClipRect(0, 109, 176, 47);
        graphics.setColor(0x646464);
        fillClippedRect(0, 109, 176, 47);
        // The preview y depends on cacheA.spriteId: 133 for type 1, 151 for type 38, and 147
        // otherwise. cacheB follows cacheA.spriteId rather than its own type.
        if (!cacheA.ended)
            if (cacheA.spriteId != 1) {
                if (cacheA.spriteId == 38) cacheA.advance(88, 151);
                else cacheA.advance(88, 147);
            } else {
                cacheA.advance(88, 133);
            }
        if (!cacheB.ended)
            if (cacheA.spriteId != 1)
                cacheB.advance(88, 147);
            else cacheB.advance(88, 133);


        if (menuState == 1 || needsRedraw) {
            setClipRect(0, 0, 176, 204);
            dialogBox.spriteId = 70;
            // The arrows are hidden at the ends of the range, at entry 0 on one side and entry 8
            // on the other.
            if (selection != 0) {
                dialogBox.setGroup(0);
                dialogBox.advance(15, 70);
            }
            if (selection != 8) {
                dialogBox.setGroup(1);
                dialogBox.advance(176 - 15, 70);
            }
        }
        if (keyStates[3] < 0 || keyStates[4] < 0) {
            menuState = 2;
            if (keyStates[3] < 0)
                selection = (selection == 0) ? 0 : selection - 1;
            else
                selection = (selection == 8) ? 8 : selection + 1;
            // buttonFlags is rebuilt for the new entry. Entries with a single animation set only
            // bit 0 and mark cacheB ended, so cacheB stays hidden.
            buttonFlags = 0;
            switch (selection) {
                case 0:
                    cacheA.spriteId = 40;
                    cacheA.setGroup(32);
                    buttonFlags |= 1;
                    break;
                case 1:
                    cacheA.spriteId = 40;
                    cacheA.setGroup(33);
                    cacheB.spriteId = 39;
                    cacheB.setGroup(6);
                    buttonFlags |= (1 + 2);
                    break;
                case 2:
                    cacheA.spriteId = 40;
                    cacheA.setGroup(34);
                    cacheB.spriteId = 38;
                    cacheB.setGroup(24);
                    buttonFlags |= (1 + 2);
                    break;
                case 3:
                    cacheA.spriteId = 40;
                    cacheA.setGroup(35);
                    cacheB.spriteId = 38;
                    cacheB.setGroup(23);
                    buttonFlags |= (1 + 2);
                    break;
                case 4:
                    cacheA.spriteId = 84;
                    cacheA.setGroup(5);
                    cacheB.ended = true;
                    buttonFlags |= 1;
                    break;
                case 5:
                    cacheA.spriteId = 1;
                    cacheA.setGroup(39);
                    cacheB.spriteId = 1;
                    cacheB.setGroup(40);
                    buttonFlags |= (1 + 2);
                    break;
                case 6:
                    cacheA.spriteId = 1;
                    cacheA.setGroup(41);
                    cacheB.ended = true;
                    buttonFlags |= 1;
                    break;
                case 7:
                    cacheA.spriteId = 1;
                    cacheA.setGroup(42);
                    cacheB.spriteId = 1;
                    cacheB.setGroup(43);
                    buttonFlags |= (1 + 2);
                    break;
                case 8:
                    cacheA.spriteId = 38;
                    cacheA.setGroup(25);
                    cacheB.ended = true;
                    buttonFlags |= 1;
                    break;
            }
        }
        // restart the finished animations that belong to the current entry
        if (cacheA.ended) {
            // Both animations restart together each time cacheA finishes, which keeps the pair in
            // step.
            if ((buttonFlags & 1) != 0) {
                cacheA.ended = false;
                cacheA.frame = 0;
            }
            if ((buttonFlags & 2) != 0) {
                cacheB.ended = false;
                cacheB.frame = 0;
            }
        } else if (keyStates[9] < 0) {
            gameState = 35;
            switchTrack(3, 1);
        }
    }

    /**
     * Builds the credits from text bank 1. Each of the 106 entries is word-wrapped, and the
     * results are flattened into itemNames with one string per line. Entries whose text starts
     * with '\n' become a single null line, which shows as a gap. The code then fills 14 scroll
     * slots and enters state 38.
     */
    public static final void loadCreditsText() {
        clearTextLines();
        System.gc();
        stopAllTracks();
        currentTrack = -1;
        textTable = getTextBank(1);
        laneIndex = 14;
        scrollLines = new String[laneIndex];
        carParams = new int[laneIndex];
        timerB = 0;
        textPalette = 0;

        String entries[] = new String[106];
        for (loopIndex = 0; loopIndex < 106; ++loopIndex)
            if (loopIndex == 1)
                entries[loopIndex] = new String(textTable[0 + loopIndex]) + " " +
                        ((MIDlet) cMIDlet.instance).getAppProperty("MIDlet-Version");
            else if (textTable[0 + loopIndex][0] != '\n')
                entries[loopIndex] = new String(
                        wrapText(textTable[0 + loopIndex], 72, 166, 130));
            else
                entries[loopIndex] = null;
        // count the lines of all wrapped entries
        int lineCount = 0, linesInEntry = 0;
        for (loopIndex = 0; loopIndex < entries.length; ++loopIndex) {
            // Each entry adds 1 line plus one per newline. Example: "A\nB" counts 2, and a null
            // entry counts 1.
            linesInEntry = 1;
            if (entries[loopIndex] != null)
                for (laneIndex = 0; laneIndex < entries[loopIndex].length(); ++laneIndex)
                    if ((byte) entries[loopIndex].charAt(laneIndex) == 10) ++linesInEntry;
            lineCount += linesInEntry;
        }
        itemNames = new String[lineCount];
        lineCount = 0;
        int start = 0, end = 0;
        for (loopIndex = 0; loopIndex < entries.length; ++loopIndex)
            if (entries[loopIndex] != null) {
                // The text between newlines becomes one line each, and any text after the last
                // newline becomes the final line.
                for (start = 0; (end = entries[loopIndex].indexOf('\n', start)) != -1; start = end + 1)
                    itemNames[lineCount++] = entries[loopIndex].substring(start, end);
                if (start < entries[loopIndex].length()) {
                    end = entries[loopIndex].length();
                    itemNames[lineCount++] = entries[loopIndex].substring(start, end);
                }
            } else itemNames[lineCount++] = null;
        for (loopIndex = 0; loopIndex < entries.length; ++loopIndex)
            entries[loopIndex] = null;
        System.gc();
        // Slot 0 starts at y 174, the bottom of the later clip. Each following slot is placed 11
        // pixels lower, or 12 if the previous slot is a gap. Example: text, gap, text gives 174,
        // 185, 197. timerB points at the next unused line.
        for (loopIndex = 0; loopIndex < scrollLines.length; ++loopIndex) {
            if (loopIndex == 0)
                carParams[loopIndex] = 174;
            else if (scrollLines[loopIndex - 1] != null)
                carParams[loopIndex] = carParams[loopIndex - 1]
                        + (10 + 1);
            else carParams[loopIndex] = carParams[loopIndex - 1]
                    + (10 + 2);
            if (itemNames[timerB] != null)
                scrollLines[loopIndex] = new String(itemNames[timerB]);
            else scrollLines[loopIndex] = null;
            ++timerB;
        }
        clearKeys2();
        gameState = 38;
        needsRedraw = true;
    }

    /**
     * Each frame repaints the frame and moves every credits line up 3 pixels. A line that has
     * fully left the top of the 44..173 clip is recycled as the new bottom line.
     */
    public static final void scrollCredits() {
        long frameStart = System.currentTimeMillis();
        try {
            setClipRect(0, 0, 176, 204);
            graphics.setColor(0x000000);
            fillClippedRect(0, 0, 176, 6);
            fillClippedRect(0, 181, 176, 24);
            currentSprite = backgroundPanel;
            drawSprite((short) 69, 0, 88, 93, 0, 0);
            currentSprite = null;
            drawHighlightLine(0, 190);
            drawChoiceLabels(107, -1);
            textPalette = 0;
            setClipRect(0, 44, 176, 130);
            for (loopIndex = 0; loopIndex < scrollLines.length; ++loopIndex) {
                if (scrollLines[loopIndex] != null)
                    drawString(scrollLines[loopIndex], 72, 88, carParams[loopIndex], 17);
                carParams[loopIndex] -= 3;
                // laneIndex holds the bottom edge of the line. Example: y 32 gives 43, which is
                // under 44, so the slot is recycled; y 34 gives 45, which stays.
                laneIndex = carParams[loopIndex] + (10 + 1);
                // a line that left the top is moved below the last one and gets the next text
                if (laneIndex < 44) {
                    // The new position is 12 below the slot before this one, wrapping from slot 0
                    // to slot 13, which is the current bottom line.
                    laneIndex = (loopIndex == 0) ? (scrollLines.length - 1) : (loopIndex - 1);
                    carParams[loopIndex] = carParams[laneIndex] + (10 + 2);
                    if (itemNames[timerB] != null)
                        scrollLines[loopIndex] = new String(itemNames[timerB]);
                    else scrollLines[loopIndex] = null;
                    // timerB wraps to 0 after the last line, so the credits repeat endlessly.
                    timerB = (timerB == itemNames.length - 1) ? 0 : (timerB + 1);
                }
            }
            // Key 9 restores text bank 0, drops the position array, stops music, returns to the
            // previous state and calls switchTrack(3, 1).
            if (keyStates[9] < 0) {
                clearTextLines();
                textTable = getTextBank(0);
                carParams = null;
                stopAllTracks();
                currentTrack = -1;
                popState();
                switchTrack(3, 1);
            }
        } catch (Exception ignored) {
        }
        // Holds each frame to at least 5 ms by sleeping 1 ms at a time.
        while ((System.currentTimeMillis() - frameStart) < 5L)
            try {
                Thread.sleep(1L);
            } catch (Exception ignored) {
            }
    }

    /**
     * Two-choice prompt showing the heading textTable[92] and the choices textTable[85] and [86].
     * A full repaint resets the cursor to the first choice. Otherwise only the band 83..120 behind
     * the choices has its backdrop redrawn.
     */
    public static final void drawTitleMenu() {
        if (needsRedraw) selection = 0;
        if (needsRedraw) {
            setClipRect(0, 0, 176, 204);
            graphics.setColor(0x000000);
            fillClippedRect(0, 0, 176, 204);
        } else
            setClipRect(0, 83, 176, 38);
        needsRedraw = false;
        currentSprite = backgroundPanel;
        drawSprite((short) 69, 0, 88, 93, 0, 0);
        currentSprite = null;
        setClipRect(0, 0, 176, 204);
        drawHighlightLine(0, 190);
        drawChoiceLabels(83, 87);
        drawChars(textTable[92], 71, 88, 51, 17);
        drawRowSelection(67, 92, 18, true);
        for (loopIndex = 0; loopIndex < 2; ++loopIndex) {
            if (loopIndex == selection)
                textPalette = 2;
            else textPalette = 0;
            drawChars(textTable[85 + loopIndex], 71, 78, 92 + 18 * loopIndex, 6);
        }
        // Confirming choice 1 sets gameState to -1. Confirming choice 0, or backing out, returns
        // to the previous state.
        loopIndex = handleKeyNavigation(2, 3);
        if (loopIndex > 0) {
            if (selection == 1)
                gameState = -1;
            else popState();
        } else if (loopIndex < 0)
            popState();
    }

    /**
     * One-shot setup for the shop (states 23 and 29) and for state 27. It marks which of the 14
     * entries exist, loads the interface and menu banks plus scenery for state 29, and moves to
     * the matching screen state: 24, 28 or 30.
     */
    public static final void loadLevelPacks() {
        selection = 0;
        level = 0;
        levelTypes[level] = gameState;
        buttonFlags = 0;
        buttonFlags |= 1;
        buttonFlags |= 4;
        buttonFlags |= 2;
        // two flag bits per shop entry, starting at bit 4
        for (loopIndex = 0; loopIndex < 8; ++loopIndex)
            if (counters[loopIndex * 2] != 0) {
                buttonFlags |= 1 << (4 + loopIndex * 2);
                buttonFlags |= 1 << (4 + loopIndex * 2 + 1);
            }
        // loopIndex runs to 12, so entry index equals loopIndex and the bits follow the same 4+2i
        // rule. Example: entry 8 checks counters[16] and sets bits 20 and 21.
        for (loopIndex = 8; loopIndex < 8 + 5; ++loopIndex)
            if (counters[16 + (loopIndex - 8)] != 0) {
                buttonFlags |= 1 << (4 + loopIndex * 2);
                buttonFlags |= 1 << (4 + loopIndex * 2 + 1);
            }
        // After the loop loopIndex is 13, so entry 13, the counters[21] entry, uses bits 30 and
        // 31.
        if (counters[21] != 0) {
            buttonFlags |= 1 << (4 + loopIndex * 2);
            buttonFlags |= 1 << (4 + loopIndex * 2 + 1);
        }
        // State 27 removes entry 0 by clearing bits 4 and 5, which are the values 16 and 32.
        if (gameState == 27) {
            buttonFlags &= ~16;
            buttonFlags &= ~32;
        }
        // Moves the cursor forward, wrapping after 13, until it lands on an entry whose bit is
        // set. The loop ends only when at least one entry is set.
        while ((buttonFlags & (1 << (4 + selection * 2))) == 0)
            selection = (selection == (8 + 5)) ? 0 : (selection + 1);
        cameraX2 = randomRange(0, 2);
        loadTable("/INTERFACE.pak", 0x01, 0x45);
        System.gc();
        loadTable("/MENU.pak", 0x0A, 0x25);
        System.gc();
        if (gameState == 29) {
            loadTable("/SCENERY.pak", 0x09, 0x53);
            System.gc();
        }
        clearKeys2();
        if (gameState == 23)
            gameState = 24;
        else if (gameState == 27) gameState = 28;
        else if (gameState == 29) gameState = 30;
        menuDirty = true;
    }

    /**
     * Shop screen. menuDirty repaints the frame, title, money and preview. A cursor move repaints
     * only the item line. Keys 3 and 4 step through the 14 entries with wraparound, skipping
     * entries without their bit in buttonFlags, and keys 7 or 8 leave the shop.
     */
    public static final void drawShop() {
        if (menuDirty) {
            setClipRect(0, 0, 176, 204);
            currentSprite = backgroundPanel;
            drawSprite((short) 69, 0, 88, 84, 0, 0);
            currentSprite = null;
            dialogBox.spriteId = 37;
            dialogBox.setGroup(2 + cameraX2);
            dialogBox.advance(88, 76);
            graphics.setColor(0x000000);
            fillClippedRect(0, 0, 176, 27);
            fillClippedRect(0, 49 + 107, 176, 48);
            drawHighlightLine(0, 190);
            drawChoiceLabels(-1, 84);
            drawHighlightLine(0, 28);
            drawHighlightLine(0, 123);
            drawHighlightLine(0, 155);
            drawHighlightLine(0, 173);
            graphics.setColor(0x2c2c2c);
            fillClippedRect(0, 125, 176, 29);
            textPalette = 0;
            drawChars(textTable[45], 71, 88, 1, 17);
            textPalette = 0;
            drawChars(textTable[48], 72, 176 / 2 - 2, 182, 10);

            textPalette = 0;

            // In state 30 the title becomes textTable[51], and the preview shows sprite type 83 in
            // place of drawCarSprites.
            if (gameState != 30) {
                loopIndex = counters[22];
                textPalette = 2;
                drawString(new String(textTable[46]) + " " + new String(textTable[69 + loopIndex]),
                        72, 88, 15, 17);
            } else {
                textPalette = 2;
                drawChars(textTable[51], 72, 88, 14, 17);
            }
            textPalette = 0;
            drawString(new String(counters[23] + " $"), 73, 90, 184, 6);
            if (gameState != 30) drawCarSprites(playerState[0], 176 / 2, 49 + 87);
            else {
                dialogBox.spriteId = 83;
                dialogBox.setGroup(1);
                dialogBox.advance(176 / 2, 49 + 87);
            }
            dialogBox.spriteId = 70;
            dialogBox.setGroup(0);
            dialogBox.advance(9, 164);
            dialogBox.setGroup(1);
            dialogBox.advance(176 - 9, 164);
        }
        if (lastCursor != selection || menuDirty) {
            String itemLabel = null, itemPrice = null;
            textPalette = 0;
            graphics.setColor(0x000000);
            fillClippedRect(10, 158, 157, 14);
            // In state 27 entry 0 shows no text. Example: entry 3 with counters[6]=2 and
            // counters[7]=150 shows textTable[55] + " X 2 :" on the left and "150 $" on the right.
            if (gameState != 27 || selection != 0) {
                if (selection >= 0 && selection < 8 && counters[selection * 2] != 0) {
                    // In state 30, entries 0, 5 and 12 use the alternate names textTable[66], [67]
                    // and [68].
                    if (gameState == 30 && selection == 0)
                        laneIndex = 66;
                    else if (gameState == 30 && selection == 5)
                        laneIndex = 67;
                    else laneIndex = 52 + selection;
                    itemLabel = new String(textTable[laneIndex]) + " X " + counters[selection * 2] +
                            " :";
                    itemPrice = "" + counters[selection * 2 + 1] + " $";
                }
                if (selection >= 8 && selection < 13 && counters[16 + (selection - 8)] != 0) {
                    if (gameState == 30 && selection == 12)
                        laneIndex = 68;
                    else laneIndex = 60 + selection - 8;
                    itemLabel = new String(textTable[laneIndex]) + " :";
                    itemPrice = "" + counters[16 + selection - 8] + " $";
                }
                if (selection == 13 && counters[21] != 0) {
                    itemLabel = new String(textTable[65]) + " :";
                    // Entry 13 shows its amount with a leading minus sign.
                    itemPrice = "-" + counters[21] + " $";
                }
            }
            drawString(itemLabel, 72, 15, 163, 6);
            drawString(itemPrice, 72, 176 - 15, 163, 10);
        }
        lastCursor = selection;
        menuDirty = false;
        if (keyStates[3] < 0) {
            selection = (selection == 0) ? 13 : (selection - 1);
            while ((buttonFlags & (1 << (4 + selection * 2))) == 0)
                selection = (selection == 0) ? 13 : (selection - 1);
        } else if (keyStates[4] < 0) {
            selection = (selection == 13) ? 0 : (selection + 1);
            while ((buttonFlags & (1 << (4 + selection * 2))) == 0)
                selection = (selection == 13) ? 0 : (selection + 1);
        } else if (keyStates[7] < 0 || keyStates[8] < 0) {
            // If any of the four counts read by showSummary is nonzero, state 31 is pushed.
            // Otherwise banks 37, 4 and 0x53 are released, spriteBatch.spriteId is reset to -1 and
            // state 7 is pushed, with state 9 pushed on top when firstVisit is false. In both
            // paths level is reset to 0 with bestTimes[0] cleared.
            if (counters[24] != 0 || counters[26] != 0 ||
                    counters[27] != 0 || counters[25] != 0) {
                gameState = 31;
                pushState();
                level = 0;
                levelTypes[level] = gameState;
                bestTimes[level] = 0;
            } else {
                dialogBox.spriteId = -1;
                loopIndex = playerState[0];
                clearBank(37);
                clearBank(0x04);
                clearBank(0x53);
                gameState = 7;
                pushState();
                level = 0;
                levelTypes[level] = gameState;
                bestTimes[level] = 0;
                if (!firstVisit) {
                    gameState = 9;
                    pushState();
                }
            }
        }
    }

    /**
     * Lighter variant of loadLevelPacks. It picks a backdrop variant, loads only the interface and
     * menu banks, sets no shop flags and opens state 26 with a full repaint.
     */
    public static final void startNewGame() {
        selection = 0;
        level = 0;
        levelTypes[level] = gameState;
        cameraX2 = randomRange(0, 2);
        loadTable("/INTERFACE.pak", 0x01, 0x45);
        System.gc();
        loadTable("/MENU.pak", 0x0A, 0x25);
        System.gc();
        clearKeys2();
        gameState = 26;
        needsRedraw = true;
    }

    /**
     * Checkout screen. It draws the same frame as the shop, without an item list or cursor, using
     * textTable[49] and [50] as its labels. Confirming follows the shop's rules, except the
     * scenery bank is not released.
     */
    public static final void drawCheckout() {
        if (needsRedraw) {
            setClipRect(0, 0, 176, 204);
            currentSprite = backgroundPanel;
            drawSprite((short) 69, 0, 88, 84, 0, 0);
            currentSprite = null;
            // Clearing loaded and tiles on spriteBatch comes before the type 37 setup, so the
            // backdrop art is prepared again rather than reused.
            dialogBox.loaded = false;
            dialogBox.tiles = null;
            dialogBox.spriteId = 37;
            dialogBox.setGroup(2 + cameraX2);
            dialogBox.advance(88, 76);
            graphics.setColor(0x000000);
            fillClippedRect(0, 0, 176, 27);
            fillClippedRect(0, 49 + 107, 176, 48);
            drawHighlightLine(0, 190);
            drawChoiceLabels(-1, 84);
            drawHighlightLine(0, 28);
            drawHighlightLine(0, 123);
            drawHighlightLine(0, 155);
            drawHighlightLine(0, 173);
            graphics.setColor(0x2c2c2c);
            fillClippedRect(0, 125, 176, 29);
            textPalette = 0;
            drawChars(textTable[45], 71, 88, 1, 17);
            drawChars(textTable[49], 71, 176 / 2 - 2, 181, 10);
            drawChars(textTable[50], 71, 88, 158, 17);
            textPalette = 2;
            loopIndex = counters[22];
            drawString(new String(textTable[46]) + " " + new String(textTable[69 + loopIndex]),
                    72, 88, 14, 17);
            textPalette = 0;
            drawString(new String(counters[23] + " $"), 73, 90, 182, 6);
            drawCarSprites(playerState[0], 176 / 2, 49 + 82);
        }
        if (keyStates[7] < 0 || keyStates[8] < 0) {
            if (counters[24] != 0 || counters[26] != 0 ||
                    counters[27] != 0 || counters[25] != 0) {
                gameState = 31;
                pushState();
                level = 0;
                levelTypes[level] = gameState;
                bestTimes[level] = 0;
            } else {
                dialogBox.spriteId = -1;
                clearBank(0x04);
                clearBank(37);
                gameState = 7;
                pushState();
                level = 0;
                levelTypes[level] = gameState;
                bestTimes[level] = 0;
                if (!firstVisit) {
                    gameState = 9;
                    pushState();
                }
            }
        }
    }

    /**
     * Builds the seven-line purchase summary, then starts music with switchTrack(2, 0x01) and
     * enters state 32 with a full repaint. Slots 0..2, and the slots for zero counts, stay null.
     */
    public static final void showSummary() {
        summaryLines = new String[7];
        String str2 = null;
        for (loopIndex = 0; loopIndex < 4; ++loopIndex)
            if ((laneIndex = counters[24 + loopIndex]) != 0) {
                str2 = "" + laneIndex + "  ";
                // plural text for more than one item
                if (laneIndex > 1)
                    str2 += new String(textTable[76 + loopIndex]);
                else str2 += new String(textTable[72 + loopIndex]);
                summaryLines[3 + loopIndex] = str2;
            }
        switchTrack(2, 0x01);
        clearKeys2();
        gameState = 32;
        needsRedraw = true;
    }

	/*
	 * Runs a racing game's full-screen canvas: a thread in run() triggers a repaint about every 66 ms,
	 * and paint() stores the frame's Graphics in static fields, calls update() and then ages the key
	 * states. All game state lives in static fields, so helpers such as setViewOffset, setClipRect and
	 * drawTiledImage work only on the Graphics captured by the latest paint. updateSpawns walks a
	 * cursor along the track's point table and places Racer objects. updateShake offsets the view with
	 * a decaying sine wave. saveOrLoadGame keeps progress in record 1 of the "Asphalt2" record store,
	 * using a fixed 143-byte layout.
	 */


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
						buildingGroups[i].bob = 0;
						buildingGroups[i].velocity = 0;
						// Objects appear 20 points past their marker and wrap: with trackLength
						// 1000, spawnAt 990 gives trackPos 10.
						buildingGroups[i].trackPos = spawnAt + 20;
						if (buildingGroups[i].trackPos >= trackLength) {
							buildingGroups[i].trackPos -= trackLength;
						}
						buildingGroups[i].subPos = 0;
						buildingGroups[i].posX = spriteId;
						buildingGroups[i].sprites[0] = sprites[kind];
						buildingGroups[i].slipVel = backgroundData[kind][2];
						buildingGroups[i].tile = spawnAt;
						break;
					}
				}
			} else if ((point & 0xf000) == 0x7000 && raceStage == 2 && playerState[2] != 3 && playerState[2] != 1) {
				applyEvent(8);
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
			applyEvent(7);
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
			shakeX = (byte) (sineAt(wrappedX) * ampX >> 12);
			int ampY = sinTable[dirY * 2 + 0] * decay >> 10;
			shakeY = (byte) (sineAt(wrappedY) * ampY >> 12);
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
		graphics.translate(-viewOffsetX, -viewOffsetY);
		viewOffsetX = x;
		viewOffsetY = y;
		graphics.translate(viewOffsetX, viewOffsetY);
	}

	public static final void clipGameArea() {
		setClipRect(0, 36, 176, 144);
	}

	public static final void setClipRect(int x, int y, int w, int h) {
		// Resets the clip to the full 176x208 screen and then intersects the given rectangle.
		// Subtracting the offset keeps the rectangle fixed in screen coordinates while the view
		// shakes.
		graphics.setClip(0, 0, 176, 208);
		graphics.clipRect(x - viewOffsetX, y - viewOffsetY, w, h);
	}

	public static final void addClipRect(int x, int y, int w, int h) {
		// Narrows the current clip without resetting it first.
		graphics.clipRect(x - viewOffsetX, y - viewOffsetY, w, h);
	}

	// Fills a rectangle in the current colour.
	public static final void fillClippedRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	public static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	// Draws the w x h region at sx, sy of image, transformed, anchored at x, y.
	public static final void drawClippedImage(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		graphics.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
	}

	public static final void drawImageAt(Image image, int x, int y, int anchor) {
		graphics.drawImage(image, x, y, anchor);
	}

	// True while key slot k is held down.
	public static final boolean isKeyDown(int k) {
		return keyStates[k] > 0;
	}

	// Stores the soft key codes of the current screen; drawCrashScreen waits for -36 on the right.
	public static final void setSoftKeys(int left, int right) {
		softKeyRight = right;
	}

	// Clears the play area behind the pause and confirm panels when they are repainted.
	public static final void drawMenuBackground() {
		if (menuDirty) {
			setClipRect(0, 36, 176, 144);
			graphics.setColor(0);
			fillClippedRect(0, 36, 176, 144);
			setClipRect(0, 0, 176, 204);
		}
	}

	// While suspended the panels give way to a blank screen.
	public static final void drawSuspended() {
		setClipRect(0, 0, 176, 204);
		graphics.setColor(0);
		fillClippedRect(0, 0, 176, 204);
	}

	// After a volume change no track counts as current, so the music starts again at the new level.
	public static final void startMusic(boolean restart) {
		if (restart) {
			currentTrack = -1;
		}
	}

	/**
	 * Starts the crash screen of a bust: 0 caught by the police, 1 the roadblock, 2 the
	 * helicopter. A bust while one is shown keeps the first reason and its timer.
	 */
	public static final void setResult(byte reason) {
		if (!crashed) {
			resultRound = reason;
			crashed = true;
			crashTimer = 0;
			crashScreenShown = false;
		}
	}

	// Clears the race tallies, the crash and nitro state and the race clocks before a race.
	public static final void resetRaceState() {
		for (int i = 0; i < counters.length; i++) {
			counters[i] = 0;
		}
		crashed = paused = crashScreenShown = nitroActive = false;
		nitroTimer = pendingLap = moveTimer = countdown = 0;
		bonusTimer = 0;
		chaserTimerA = chaserTimerB = visibleTime = 0;
		showCar = true;
		allRacers = new Racer[] { rivals[0], rivals[1], enemyObjects[0] };
	}

	/**
	 * Allocates the pak slots, the sprite bank tables (banks 0 to 97) and the decoder buffers.
	 * initGame needs them before preloadStage step 0 calls this again, so they are made once.
	 */
	public static final void initRuntimeObjects() {
		if (packData != null) {
			return;
		}
		packData = new byte[11][];
		packIndex = new int[98];
		glyphWidths = new byte[98][];
		glyphHeights = new byte[98][];
		glyphFlags = new byte[98][];
		charGlyphCounts = new byte[98][];
		charGlyphStarts = new short[98][];
		frameData = new byte[98][];
		sequenceFrameCounts = new byte[98][];
		frameSequences = new short[98][];
		extraData = new byte[98][];
		paletteTable = new short[98][][];
		layerCounts = new int[98];
		spriteTypes = new short[98];
		pixelData = new byte[98][];
		pixelOffsets = new short[98][];
		charMap = new byte[3][];
		// Room for lc + lp up to 3, and for the largest unpacked entry.
		tree = new short[1846 + (768 << 3)];
		decodeBuf = new byte[65536];
		spawnTable = new int[12][2];
		// decodeFrame's output for frames drawn without a cached layer: room for a whole screen
		paletteCopy = palette = new short[176 * 208];
	}

	// Fills the constant tables: angles, sound, prices, prizes and the per-car and per-stage data.
	public static final void initLookupTables() {
		// pi and pi/2 in 16.16
		halfPeriod = 205887;
		quarterPeriod = 102944;
		buildSineTable();
		pixelOps = new int[] { 0, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.FLIP_VERTICAL,
				DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, DirectGraphics.ROTATE_90,
				DirectGraphics.ROTATE_90 | DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.ROTATE_90 | DirectGraphics.FLIP_VERTICAL,
				DirectGraphics.ROTATE_270 };
		volumeTable = new byte[] { 0, 33, 66, 100 };
		// priority in bits 3 to 7, player type 2 (a player of its own) in bits 0 to 2
		trackPriorities = new byte[] { 10, 10, 18, 18, 18, 18, 18, 18, 18, 18, 26 };
		preloadTrackIds = new int[] { 0, 1, 2, 3 };
		loadTracks = new int[] { 7, 9, 10, 3 };
		gearboxCosts = new int[] { 0, 0, 20000, 90000 };
		stagePrices = new int[] { 0, 0, 50000, 75000, 100000, 150000, 190000, 225000 };
		carPrices = new int[] { 0, 0, 0, 5000, 30000, 60000, 90000, 120000, 160000, 200000 };
		shopPrices = new int[] { 10000, 20000, 50000 };
		rankPrizes = new int[] { 5000, 2500, 1000 };
		brandNames = new String[] { "0", "1", "2", "3" };
		stageTextIndex = new byte[] { 0, 0, 1, 1, 1, 2, 2, 2 };
		// each car with its partner, the opponent of a prize race
		levelTable = new byte[] { 0, 1, 1, 0, 2, 3, 3, 2, 4, 5, 5, 4, 6, 7, 7, 6, 8, 9, 9, 8 };
		carResources = new byte[10][];
		for (int car = 0; car < 10; car++) {
			carResources[car] = new byte[] { (byte) (4 + car) };
		}
		depthScale = 256;
		// half a turn of the track angles (720 units) is pi
		angleScale = halfPeriod;
	}

	/**
	 * One frame, called by paint: advances the clocks and counters, then runs the screen of the
	 * current gameState. The race opens with its intro (45), runs in 44 until the payout, and has 46
	 * and 47 as its pause menu and quit prompt.
	 */
	public static final void update() {
		// Keys pressed during the frame that ended a load were dropped; from here on they count.
		gameOver2 = false;
		frameStartTime = lastFrameTime;
		lastFrameTime = System.currentTimeMillis();
		frameDelta = (int) (lastFrameTime - frameStartTime);
		tickCount = lastFrameTime;
		flags++;
		// The menu slide counts down and stops at -1, which marks it done.
		if (transitionStep >= 0) {
			transitionStep--;
		}
		handleInput();
		switch (gameState) {
			case 0:
				initLookupTables();
				initRuntimeObjects();
				initGame();
				// fall through: each screen's setup state runs on into the screen in the same frame
			case 1:
			case 2:
			case 3:
				updateFrame();
				break;
			case 4: updateTitleMenu(); break;
			case 5: showIntro();
			case 6: updateLoading(); break;
			case 7: showOptionsMenu();
			case 8: updateMainMenu(); break;
			case 9: enterIntroState();
			case 10: updateOptionsMenu(); break;
			case 11: enterLevelSelect();
			case 12: drawLevelSelect(); break;
			case 13: enterOptions();
			case 14: drawItemDetail(); break;
			case 15: enterSubMenu();
			case 16: drawSubMenu(); break;
			case 17: enterRoundState();
			case 18: drawResultMenu(); break;
			case 19: enterSettingsState();
			case 20: drawShopMenu(); break;
			case 21: enterPause();
			case 22: drawOptionsMenu2(); break;
			case 23:
			case 27:
			case 29:
				loadLevelPacks();
				// fall through
			case 24:
			case 28:
			case 30:
				drawShop();
				break;
			case 25: startNewGame();
			case 26: drawCheckout(); break;
			case 31: showSummary();
			case 32:
				// the items unlocked by the race, one line each, until confirm
				if (needsRedraw) {
					setClipRect(0, 0, 176, 204);
					graphics.setColor(0);
					fillClippedRect(0, 0, 176, 204);
					drawHighlightLine(0, 28);
					drawHighlightLine(0, 190);
					drawChoiceLabels(-1, 84);
					for (loopIndex = 3; loopIndex < 7; loopIndex++) {
						if (summaryLines[loopIndex] != null) {
							drawString(summaryLines[loopIndex], 71, 88, 18 * loopIndex, 17);
						}
					}
				}
				if (keyStates[7] < 0 || keyStates[8] < 0) {
					dialogBox.spriteId = -1;
					clearBank(0x04);
					clearBank(37);
					gameState = 7;
					pushState();
					level = 0;
					levelTypes[level] = gameState;
					bestTimes[level] = 0;
					if (!firstVisit) {
						gameState = 9;
						pushState();
					}
				}
				break;
			case 33: drawStartScreen();
			case 34: animateSplash(); break;
			case 35: showLoadingScreen(); break;
			case 36: drawMainMenu3(); break;
			case 37: loadCreditsText();
			case 38: scrollCredits(); break;
			case 39: drawTitleMenu(); break;
			case 40:
				// quick race: mode 0 with a random unlocked car and stage
				playerState[2] = 0;
				playerState[0] = randomRange(0, unlockedCars);
				playerState[1] = randomRange(0, unlockedStages);
				loadUpgradeLevels();
				gameState = 41;
				// fall through
			case 41:
				// the race loading screen, drawn once; the steps run in state 42
				setClipRect(0, 0, 176, 204);
				graphics.setColor(0);
				fillClippedRect(0, 0, 176, 204);
				drawChars(textTable[0], 71, 88, 102, 17);
				drawProgressBar(88, 192, 0, 20);
				timerB = 0;
				gameState = 42;
				break;
			case 42:
				// one loading step a frame; the last one opens the race's intro
				if (!loadStage(timerB++)) {
					gameState = 45;
					stageTimer = 0;
					needsRedraw = true;
				}
				drawProgressBar(88, 192, timerB, 20);
				break;
			case 43:
				// leaves the race: frees it, and state 2 reloads the menus and shows the results
				setClipRect(0, 0, 176, 204);
				graphics.setColor(0);
				fillClippedRect(0, 0, 176, 204);
				stopAllTracks();
				gameState = 2;
				timerB = 0;
				unloadStage();
				break;
			case 44:
			case 45: {
				// A bust holds the race on its crash screen: updateRespawn zeroes the frame time
				// until it puts the player back.
				if (crashed) {
					updateRespawn(resultRound);
					if (!crashed) {
						visibleTime = 0;
					}
				}
				// Racer holds the racers, the chasers and their busts while the intro runs.
				paused = gameState == 45;
				int dt = frameDelta;
				if (gameState == 45) {
					// The intro: the racers stand while the camera comes down from 1100 to 300 in
					// the first second, on a curve that slows at the end (500 ms: 500); then the
					// race starts.
					dt = 0;
					int fall = 1024 - (stageTimer << 10) / 1000;
					baseOffset = 300 + (800 * (fall * fall >> 10) >> 10);
					trackLengthFixed = baseOffset << 8;
					stageTimer += frameDelta;
					if (stageTimer >= 1000) {
						gameState = 44;
					}
				}
				if (nitroTimer > 0) {
					dt = updateNitroTime(dt);
				}
				elapsedMillis += dt;
				visibleTime += dt;
				hitTimer += dt;
				if (countdown > 0) {
					countdown -= dt;
				}
				if (pendingLap > 0) {
					pendingLap -= dt;
				}
				if (moveTimer > 0) {
					moveTimer -= dt;
				}
				// the simulation runs in steps of at most 80 ms
				for (; dt > 80; dt -= 80) {
					advanceScene(80);
				}
				advanceScene(dt);
				if (!crashed) {
					updateSpawns();
					updateSpawns(frameDelta);
					for (int i = 0; i < buildingGroups.length; i++) {
						buildingGroups[i].advanceRace();
					}
				}
				updateSkyLayers();
				projectBlocks();
				updateShake(frameDelta);
				// The ground from the background's bottom (or the last road row) down, fading from
				// one track colour to the other in bands 3, 6, 12 and 24 high, and the sky above the
				// background; then the road, the background in the gaps it leaves, the racers and
				// objects row by row, and the HUD.
				clipGameArea();
				int horizon = baseLineY + 64 > roadClipY ? roadClipY : baseLineY + 64;
				for (int i = 0; i < 4; i++) {
					graphics.setColor(blendColor(fadeColorHigh, fadeColorLow, (i + 1) * 256 / 4));
					fillClippedRect(0, horizon, 176, 3 << i);
					horizon += 3 << i;
				}
				fillClippedRect(0, horizon, 176, 180 - horizon);
				graphics.setColor(headerColor);
				fillClippedRect(0, 36, 176, baseLineY - 36);
				drawRoad();
				drawItemRows();
				sortRowItems();
				renderScene();
				drawFrame();
				if (crashed) {
					drawCrashScreen(resultRound);
				} else if (nitroActive) {
					drawNitroScreen();
				}
				needsRedraw = false;
				if (gameState == 44 && isFinished() && awardBonus(playerState[2])) {
					gameState = 43;
				} else if (gameState == 44 && keyStates[9] < 0 && !crashed) {
					// the right soft key pauses the race
					returnScreen = gameState;
					gameState = 46;
					selection = 0;
					menuDirty = true;
				}
				break;
			}
			case 46: updatePauseMenu(); break;
			case 47: updateConfirmMenu(); break;
			default:
				break;
		}
		// Set by showNotify; keys count again once the resumed frame has run.
		exiting = false;
		// A full repaint is asked for one frame; in the race and its quit prompt it lasts until
		// the race frame has redrawn everything after a resume or a respawn.
		if (gameState != 44 && gameState != 45 && gameState != 47) {
			needsRedraw = false;
		}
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
		nitroTimer = 0;

		extraLift = false;

		bonusAwarded = false;
		bonusReached = false;

		playerState  	= new int[12];
		levelTypes 	= new int[8];
		bestTimes 		= new int[8];
		carInfo 	= new String[4];

		firstVisit = true;
		altLabelMode = true;
		cameraY = 1;

		counters = new int[28];
		enemySlots = new int[10];
		laneWidths = new int[10];
		laneOffsets = new int[10];

		money = 0;
		unlockedCars = 3;
		unlockedStages = 2;
		frameCounterOptions = 2;
		newCarFlags = 0;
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
			selection       = 0;
			menuDirty = true;
		}
	}

	public final void hideNotify() {

		// A race in state 44 or 45 is remembered in prevScreenId and replaced by state 46, so
		// returning to the app shows that screen instead of resuming play.
		if (gameState == 44 || gameState == 45) {
			returnScreen = gameState;
			gameState             = 46;
			menuDirty = true;

			selection               = 0;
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
			returnScreen = gameState;
			gameState             = 46;
			menuDirty = true;

			selection               = 0;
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

			screenGraphics = _g;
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
					rc.closeRecordStore();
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
				firstVisit =   rData[j++] != 0 ;
				frameCounterOptions =   rData[j++] ;
				unlockedCars =   rData[j++] ;
				unlockedStages =   rData[j++] ;
				for (int i = 0; i < 10; i++) {
					enemySlots[i] =  ( (  (rData[j ] & 0xff ) << 24 ) | ( (  rData[j + 1 ] & 0xff ) << 16 ) | ( (  rData[j + 2 ] & 0xff ) << 8 ) | ( (  rData[j + 3 ] & 0xff )  ) );
					j += 4;
				}
				gearboxMask =  ( (  (rData[j ] & 0xff ) << 24 ) | ( (  rData[j + 1 ] & 0xff ) << 16 ) | ( (  rData[j + 2 ] & 0xff ) << 8 ) | ( (  rData[j + 3 ] & 0xff )  ) );
				j += 4;
				newCarFlags =  ( (  (rData[j ] & 0xff ) << 24 ) | ( (  rData[j + 1 ] & 0xff ) << 16 ) | ( (  rData[j + 2 ] & 0xff ) << 8 ) | ( (  rData[j + 3 ] & 0xff )  ) );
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
				rDataOut[j1++] =  (byte) (firstVisit ? 1 : 0) ;
				rDataOut[j1++] =  (byte) frameCounterOptions ;
				rDataOut[j1++] =  (byte) unlockedCars ;
				rDataOut[j1++] =  (byte) unlockedStages ;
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
				rDataOut[j1++] =  (byte) ( (newCarFlags ) >>> 24 ) ;
				rDataOut[j1++] =  (byte) ( (newCarFlags ) >>> 16 ) ;
				rDataOut[j1++] =  (byte) ( (newCarFlags ) >>> 8 ) ;
				rDataOut[j1++] =  (byte) ( (newCarFlags ) ) ;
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
