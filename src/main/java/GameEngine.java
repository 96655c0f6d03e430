/*
 * Holds a game's state as static fields on one Canvas subclass, plus drawing helpers that all
 * write through the static graphics field. drawImage and drawBestFitImage both end in
 * drawClippedRegion, which trims a top-left-anchored region, plain or mirrored, to the current
 * clip before calling Graphics.drawRegion. fillClippedRect does the same trimming before fillRect.
 * Because every field is static, all instances share one copy, and graphics must be assigned
 * before any helper runs. As a PlayerListener the class sets musicState at end of media, and
 * startMusic queues a pending state that confirmQuit guards.
 */
import com.samsung.util.Vibration;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameEngine extends Canvas implements Runnable, PlayerListener {

    /**
     * Starts at 0; playerUpdate sets it to 4 when a player reports END_OF_MEDIA.
     */
    /**
     * While positive, paint decrements this once per frame and starts music track 0 on the frame
     * where it equals 1.
     */
    private static int pendingRedraw = 0;
    /**
     * Raw code of the most recent key press, stored before mapping; it stays 255 until the first
     * press.
     */
    /**
     * Shared by drawing code in this class.
     */
    static int lastKeyCode = 255;
    /**
     * A permutation of 0..7, the same length as rangeLimits and rangeTiers.
     */
    static int[] lookupOrder = { 0, 2, 1, 3, 5, 4, 7, 6 };
    /**
     * When null, the first helper call throws NullPointerException at its first graphics call:
     * getClipX for the clipped helpers, the draw call otherwise.
     */
    /**
     * Every colour change and line goes through this, so it must be assigned before drawScene
     * runs.
     */
    static Graphics graphics;    // target of the drawing helpers below
    private static InputStream packStream;
    static int frameCounter;
    static long frameStartTime;
    static long startTime;
    static long lastTime;
    static int timeStep;
    static int levelIndex;
    static boolean running;
    /**
     * Set to true only by step 23.
     */
    static boolean hudVisible;
    static int seekOffset = 0;
    static int mode = 0;
    static int menuState;
    static int hudState;
    static int cursor;
    static int subCursor;
    static int stackDepth;
    static boolean paused;
    static boolean isDirty;
    /**
     * Index 2 is the race mode (0 to 3 are tested), index 3 selects the prizeMoney entry and
     * indices 8 to 11 are the upgrade levels read by loadCar.
     */
    /**
     * Index 0 is the car type and 2 the game mode, and `onEvent` and `onCollision` treat mode 3
     * differently. Indices 4 to 11 hold one part choice (0..3) per group, filled by
     * `decodePartBits`.
     */
    /**
     * Player choices read while loading: [0] picks the car model and the part entries starting at
     * 13 + 4 * [0], [1] the TRACK.pak record, [2] a race kind whose values 1 and 3 change which
     * vehicles and images are loaded, [4] the body palette, and [5] to [7] optional parts, where 0
     * means none.
     */
    static int[] carSettings;
    static int[] bonusTable;
    static int[] savedCursors;
    static int[][][] carData;
    static String[] infoLines;
    static Image[] infoImages;
    static int lapCount;
    static boolean moneyEarned;
    static int[] cellValues;
    static boolean flagA;
    static boolean tutorialDone;
    static boolean hasTarget;
    static boolean useMetric;
    static boolean hintsOn;
    static int highScore;
    static int numCars;
    static int powerTier;
    static int controlMode;
    static int[] primaryMasks;
    static int newCarBits;
    static int boostLevel;
    static int level;
    static int[] savedValues;
    /**
     * One int per car type holding eight 4-bit groups, each with a single set bit marking the chosen
     * part; see `encodePartBits`.
     */
    private static int[] secondaryMasks;
    /**
     * The gauge fill is nitroLevel * 51 / 500 pixels, so 500 fills all 51 pixels and 250 gives 25;
     * at exactly 500 the gauge blinks.
     */
    static int altitude;
    /**
     * Value of nitroLevel last drawn; it is committed only on phase 0, so a change is repainted on
     * the next phase 0 frame.
     */
    private static int lastNitroLevel;
    /**
     * Progress within the current gear as a percentage; each gear's share of the rev bar is scaled
     * by it.
     */
    private static int wantedProgress;
    static int score;
    private static int lastTopCounter;
    static int doubleScoreTimer;
    static int gear;
    /**
     * Gear digit currently on screen, compared with gear to detect shifts.
     */
    static int shownGear;
    static int cameraXMin;
    static int brakeTimer;
    static int flyingLowTimer;
    static int flyingMedTimer;
    /**
     * `onEvent` sets this to 1000 when a message is shown, and reads values down to -3000 to hold
     * back the frequent events 1 to 5.
     */
    static int eventMessageTimer;
    static int messageId;
    static int lastMessageId;
    static byte currentLap;
    static long elapsedMs;
    static int carCount;
    static boolean ready;
    static int skidAmount;
    static boolean gameOver;
    static short crashBonus;
    static Image fontImage;
    static boolean spriteReady;
    static int bonusCount;
    static int selectionTimer;
    static boolean loadedFlag;
    static int tickCount;
    private static byte[] readBuffer;
    /**
     * Bytes consumed from the open pack stream, counted from its start; -1 means no stream is
     * open, which forces openResource to reopen.
     */
    private static int readPosition;
    private static String currentResource;
    private static int resourceCount;
    private static int[] resourceOffsets;
    /**
     * Byte offset of the first resource: the 2-byte count plus 4 bytes per offset entry.
     */
    private static int dataStart;
    private static int[] resourceSizes;
    static AnimationData[] spriteSets;
    /**
     * Indexed as [sprite index][slot 0..3]; each row must exist before createFrameImage or
     * clearFrameImages uses it.
     */
    static Image[][] frameImages;
    /**
     * Indexed by sprite index; each entry is a buffer in the layout written by loadPackedSprite.
     */
    /**
     * Raw image bytes per entry (114 slots). Each slot is set to null as soon as its images are
     * built, and step 23 clears any that remain.
     */
    private static byte[][] tileData;
    private static int[] pixelBuffer;
    static int[][] frameTable;
    static int[][] animTable;
    static int[][] frameOffsetX;
    static int[][] frameOffsetY;
    static int[][] frameSourceIds;
    static int[][][] frameData;
    static Image[][][] frameImages2;    //indexed by set, then frame, then scaled/tinted variant
    /**
     * Sine lookup with 256 steps per full turn: callers index it as (angle << 8) / 1440, with
     * angles measured in 1440ths of a turn.
     */
    private static short[] sinTable;
    static AnimationPlayer glyphCursor;    //used to calculate text dimensions
    static AnimationPlayer enemySlot;
    static AnimationPlayer primarySlot;
    static AnimationPlayer secondarySlot;
    /**
     * Attached to sprite set 32 in step 10.
     */
    static AnimationPlayer rivalSprite;
    static AnimationPlayer bonusSlot;
    static AnimationPlayer carSlot;
    static AnimationPlayer dialogBox;
    static AnimationPlayer wedgeBatch;
    static byte dirX;
    private static byte lastPoints;
    static int scrollX;
    static int scrollY;
    static int tileCount;
    /**
     * Full flag byte at the previous track position; only its low two bits are compared to detect
     * a sign change.
     */
    static int lastTrackFlags;
    /**
     * Rev bar pixel width as last drawn outside the shrink animation; the bar starts at x = 11.
     */
    static int revBarWidth;
    static int revBarAnimWidth;
    /**
     * Width the shrink animation moves toward as revBarAnimTimer runs down.
     */
    /**
     * Bar units: wanted level 0 covers 0..9 and each higher level adds 11, as computed in
     * `dropWantedLevel`.
     */
    static int deathTimer;
    static int totalDistance;
    static boolean paused2;
    static int displayRate;
    static int wantedBarTo;
    /**
     * For each of the three fonts, maps a character code to its glyph number, or -1 where the font
     * has no glyph.
     */
    /**
     * One table per font, mapping a byte value to a glyphCursor frame; a negative entry means no
     * glyph, and the character only advances by the space width.
     */
    private static short[][] glyphIndex;    //character to glyph mappings per font
    /**
     * Three values per font read from the font resource; [0][1] serves as the vertical offset for
     * the prize text.
     */
    /**
     * Per-font metrics: [0] is the extra gap after each glyph, [1] the line height, [2] the
     * advance used for spaces and unmapped characters.
     */
    static short[][] charMetrics;    //[0] is kerning, [1] is line spacing, [2] is space width
    static byte[][] textStrings;
    /**
     * Focal length of the projection; every screen coordinate scales a world offset by focal
     * divided by depth.
     */
    /**
     * Set to 128 in step 2. Step 3 divides by it when scaling frame widths, so step 2 must run
     * first.
     */
    static int focal;
    static int fixedPoint;
    static int scaleInt;
    /**
     * Holds 1100 in 8.8 fixed point, which is 281600.
     */
    static int speedLimitFixed;
    /**
     * Distance the camera sits behind car.progress, in the same 1000-per-segment units.
     */
    private static int trackOffset;
    /**
     * Accumulated heading, wrapped to 0..5760 by updateRace and scaled into panelAngle.
     */
    private static int mouseX;
    /**
     * Camera height, interpolated from laneData between the previous and current segment.
     */
    private static int mouseY;
    /**
     * Track segment index the camera is in.
     */
    private static int dragStartX;
    /**
     * Camera progress through its segment, 0..999.
     */
    private static int screenWidth;
    private static int viewportY;
    /**
     * dragMinX and dragMaxX hold the previous frame's segment and progress, so the heading can be
     * advanced by the distance covered since then.
     */
    private static int dragMinX;
    private static int dragMaxX;
    /**
     * Near-plane depth: segment ends closer than this are clipped, and segments that end before it
     * are skipped.
     */
    private static int timeLimit;
    /**
     * Top row of each segment's clip band, and the upper edge of ground bands when the nearer
     * segment was not projected.
     */
    static int horizonY;
    static int clipBottom;
    /**
     * Screen row of world height zero; heights are subtracted from it, so greater heights draw
     * higher.
     */
    static int baseY;
    /**
     * Six values from the track record: [0] the banner's image entry, [1] and [2] passed to
     * readBytes for the two road textures, [3] the divisor that picks texture rows by band width,
     * and [4] and [5] the lower and upper band-width fog thresholds. Step 7 sets it to null, so
     * steps 4 to 7 must run while it is still set.
     */
    static int[] header;
    private static int startLevel;
    static Image bannerImage;
    static int panelLeft;
    static int panelTop;
    static int bannerHeight;
    static int slotIndex;
    static int slotCount;
    static int colorBackground;
    static int colorText;
    static int colorHighlight;
    /**
     * Fog colour, passed to blendColors together with the fog amount whenever a segment lies at or
     * beyond fogStart.
     */
    private static int colorSelected;
    /**
     * Depth where fog begins; the amount rises linearly to 255 at depth 8000, so this must stay
     * below 8000 or the ramp divides by zero.
     */
    private static int fogStart;
    /**
     * Road bands per texture, indexed by band number. Step 7 fills 38 of the 128 slots for each
     * texture (widths 40 to 484 in steps of 12).
     */
    private static Image[][] backgroundImages;
    /**
     * In step 7 this is the widest band width and the end of the far fog ramp.
     */
    private static int pixelRows;
    /**
     * bandHeight and pixelRows bound the projected road widths that have a prebuilt image;
     * bandCount is the number of screen rows drawn per step (1 or 2).
     */
    /**
     * In step 7 this is the narrowest band width and the end of the near fog ramp.
     */
    private static int bandHeight;
    /**
     * Used as the height of each road band image; step 7 writes the same row twice.
     */
    private static int bandCount;
    /**
     * Half a segment's width in world units; its edges lie at ballY minus and plus this.
     */
    static int roadHalf;
    static int viewHeight;
    static int colorPanel;
    static int topPanelColor;
    static int bottomPanelColor;
    /**
     * Low seven bits of the track's layer byte; the high bit goes to fastFlag.
     */
    static byte numLanes;
    static int offRoadMargin;
    static int laneWidth;
    static int layerOffset;
    static int leftLanes;
    static int totalLanes;
    /**
     * High and low nibbles of the track's mask byte, counted into layerLitCount and
     * layerShadeCount in step 3.
     */
    static int laneDirectionMask;
    static int laneMask;
    static int finalStage;
    static int[] layout;
    /**
     * Per-segment curvature, per-segment absolute height, and per-segment flags (bit 0x10 selects
     * the narrow road drawing).
     */
    /**
     * Per-stage tables holding finalStage entries each; the first two tables are stored multiplied
     * by 4.
     */
    static byte[] spawnData;
    static byte[] laneData;
    /**
     * Per-track-position flags; the low two bits choose road sign frames 0 to 2 (values 1 to 3),
     * and 0 means no sign.
     */
    static byte[] tileFlags;
    static boolean fastFlag;
    /**
     * The two road textures read in steps 5 and 6. Byte 0 holds the width, byte 1 the row count,
     * then 768 bytes of 256 RGB palette entries, then one palette index per pixel. Step 7 releases
     * them.
     */
    private static byte[][] rawPakA;
    private static short spriteCount;
    /**
     * Number of shapes in each part list; partData[i][k][0] is the opcode of shape k (0 colour, 1
     * rectangle, 2 triangle, 3 line, 4 edge fill).
     */
    /**
     * Per sprite, the number of shape parts and the parts themselves, each tagged with its type at
     * index 0 (see step 3).
     */
    static byte[] partCounts;
    static short[][][] partData;
    static int[] scores2;
    private static byte[][] slotSprites;
    static byte[][] dependencies;
    private static int[] frameDurations;
    static int[] frameWidths;
    static int[] bestTimes2;
    static byte[] frameTypes;
    static byte[] frameFlags;
    private static short attrCount;
    /**
     * Frame byte for 0x3000 entries: bit 7 set hides the entry, otherwise it is a frame index,
     * offset by 5 into the frame tables.
     */
    static byte[] attrTable;
    static short[] attrValues;
    /**
     * Type codes: the top nibble selects the drawing path (0x2000 box, 0x3000 image, 0x5000 part
     * list, exactly 0x1000 or 0x1001 for ground), bit 0x800 mirrors, and the low 11 bits index
     * that path's tables.
     */
    static short[] objectTypes;
    static int trackBase;
    /**
     * Number of active segments; both loops run from objectCount - 1 down to 0.
     */
    static int objectCount;
    /**
     * The ball arrays hold each projected segment's camera-space start (index, x, z, y) and
     * per-segment step (x, z, y), filled by projectRoad.
     */
    /**
     * Twenty-slot arrays allocated together in step 2; they all share one index.
     */
    static int[] ballX;
    static int[] ballY;
    static int[] ballVx;
    static int[] ballVy;
    /**
     * For 0x2000 boxes, ballSize, ballAlpha and ballStep shift the back face sideways, deeper and
     * upward relative to the front face.
     */
    static int[] ballSize;
    static int[] ballAlpha;
    static int[] ballStep;
    /**
     * Bottom screen row of each segment's clip band, which starts at horizonY.
     */
    static int[] ballLife;
    /**
     * Cleared for every segment by projectRoad.
     */
    /**
     * Count of sprites to draw in each segment; their codes sit in partTypes[idx][0 .. count-1].
     */
    static short[] ballFlags;
    static short[][] partTypes;
    static int[][] roadLayers;
    static int scanLimit;
    /**
     * enemyX, cosTable and angles hold the projected near end (screen x, y, width) of each
     * segment; distances, depths and enemyHealth hold the far end.
     */
    private static int[] enemyX;
    private static int[] cosTable;
    private static int[] angles;
    private static int[] distances;
    private static int[] depths;
    private static int[] enemyHealth;
    private static int spawnRate;
    private static int maxEnemies;
    private static int maxPickups;
    private static int highlightLevel;
    private static int itemCount;
    /**
     * Base colour per box entry; itemIconA and itemIconB hold that box's width and height in world
     * units.
     */
    private static int[] baseColors;
    private static short[] itemIconA;
    private static short[] itemIconB;
    /**
     * colorA and colorB fill the sides and middle of even 0x1001 ground; colorAlt1 and colorAlt2
     * replace them where ballX is odd.
     */
    private static int colorA;
    private static int colorB;
    private static int colorAlt1;
    private static int colorAlt2;
    private static int colorShadow;
    /**
     * runSpeed is read as thousandths of the 0x1000 block width for its flanks, and heightScale
     * over gravity as the fraction of its height raised; gravity is also that block's world
     * height.
     */
    static int runSpeed;
    static int heightScale;
    static int gravity;
    /**
     * Set by projectObjects per segment: bits 0..1 hold the ground kind (0 none, 1 for 0x1000, 2
     * for 0x1001), bits 8..15 the fog amount.
     */
    /**
     * Eight-slot arrays allocated together in step 2, indexed in parallel.
     */
    static int[] pickupX;
    /**
     * With pickupType, pickupTimer and pickupValue: projected left x, right x, bottom row and top
     * row of the segment.
     */
    static int[] pickupY;
    static int[] pickupType;
    static int[] pickupTimer;
    static int[] pickupValue;
    static int[] gradeA;
    static int[] gradeB;
    static int[] gradeC;
    /**
     * Entry ids the player's model gets from loadCar in step 11. leftTrack is registered as an
     * image entry and rightTrack as a sprite slot; in race kind 3 both come from model 0.
     */
    private static int leftTrack;
    private static int rightTrack;
    /**
     * Entry ids of the opponents' model, set only in race kinds 1 and 3.
     */
    private static int altLeftTrack;
    private static int altRightTrack;
    /**
     * Cursor for steps 12 and 13. Each call handles one of 114 entries, and the step resets the
     * cursor to 0 after the last one.
     */
    private static int spriteCursor;
    /**
     * Sprite code 0 in partTypes draws this object; the arrays and pools below take the other
     * codes.
     */
    static Vehicle player;
    static Vehicle[] trafficCars;
    static boolean introPlaying;
    static Vehicle effectPool;
    static int impactSpeed;
    static Vehicle menuPool;
    static Vehicle[] buttonGroup;
    static Vehicle dustEffect;
    static Vehicle[] debrisEffects;
    static int selectedMenu;
    static int lastSelection;
    static int opponentSpeed;
    static byte carSlots;
    static byte racePosition;
    private static byte lastRacePosition;
    static int dragStep;
    static int dragSpeed;
    static int dragLimit;
    private static int lastActiveCars;
    static int lastInput;
    static boolean autoPlay;
    static boolean confirmQuit;
    static boolean warned;
    static byte exitState;
    static int timerElapsed;
    static long lastFrameTime;
    static long lastTick;
    static boolean wideScreen;
    static boolean hudHidden;
    static int difficulty;
    static int minLevel;
    /**
     * Eight entries each, like rangeTiers and lookupOrder, so an index valid for one is valid for
     * the others.
     */
    /**
     * Horizontal shift for each of the eight power tiers; case 17 draws tier j's sprite at x =
     * -xOffsets[j].
     */
    private static byte[] xOffsets = { 15, 16, 23, 22, 9, 16, 11, 23 };
    static byte[] bonusIds = { 0, 0, 0, 1, 1, 1, 2, 2 };
    /**
     * Ascending values. Code that scans for the highest threshold not above an amount depends on
     * this order.
     */
    /**
     * Ascending scores for the eight power tiers. The tier reached is the count of thresholds met
     * in order, so a highScore of 70000 meets 0, 0, 5000 and 60000 and gives tier 4. Case 17 also
     * prints these values as prices.
     */
    private static int[] powerThresholds = { 0, 0, 5000, 60000, 120000, 200000, 300000, 500000 };
    /**
     * Ten ascending thresholds. Case 14 turns these into carCount2 and the bits of cameraX.
     */
    static int[] moneyThresholds = { 0, 0, 0, 50000, 100000, 150000, 225000, 300000, 400000, 600000 };
    /**
     * Four ascending thresholds. Case 14 turns these into controlMode and the bits of cameraAngle.
     */
    private static int[] speedThresholds = { 0, 0, 20000, 90000 };
    private static String[] engineLayouts = { "V", "I", "L" };
    static int[] bonusAmounts = { 5000, 2500, 1000 };
    /**
     * Indexed by gameSettings[3] for the prize shown in mode 1.
     */
    static int[] prices = { 10000, 20000, 50000 };
    /**
     * Ten rows of different lengths (two to four ids). Each value from 56 to 86 appears exactly
     * once, and rows 7 and 8 list their ids in descending order.
     */
    /**
     * Ten groups of packed sprite indices. Case 9 loads all of them and unloadStage clears their
     * frame images.
     */
    /**
     * Sprite ids per car type, in the order `loadCarParts` walks them: body, fixed part, then the
     * two optional parts.
     */
    static byte[][] carImageIds = {
        { 56, 57, 58, 59 },
        { 60, 61, 62, 63 },
        { 64, 65 },
        { 66, 67, 68, 69 },
        { 70, 71, 72, 73 },
        { 74, 75, 76, 77 },
        { 78, 79, 80 },
        { 82, 81 },
        { 84, 83 },
        { 85, 86 }
    };
    /**
     * These stay null until assigned, so reading them before allocation throws
     * NullPointerException.
     */
    /**
     * These three parallel arrays are null here and must be allocated before initFlag is called;
     * they are indexed by the same flag number.
     */
    /**
     * 114-entry tables read in steps 12 and 13. Step 12 loads data for every entry whose flagSet
     * is true. Step 13 builds a frame only when flagValueArr is also false and flagData holds a
     * frame index of 0 or more.
     */
    private static boolean[] flagSet = null;
    private static boolean[] flagValueArr = null;
    private static byte[] flagData = null;
    /**
     * One entry per section index; set to true once sectionSprites for that section has its four
     * slots.
     */
    /**
     * One flag and a row of slots per sprite set (42 sets). Step 14 builds a new SpriteSet for
     * each flagged index and points up to four non-null slots at its frame 0.
     */
    private static boolean[] dirtyFlags = null;
    /**
     * Each section gets up to four sprites, allocated lazily by addSectionSprite; the array itself
     * must be allocated before then.
     */
    private static AnimationPlayer[][] sectionSprites = null;
    /**
     * Ten pairs. For every pair (a, b) the table also holds (b, a), so following it twice from any
     * of 0..9 returns to the start.
     */
    /**
     * Read in step 11 at index 2 * model + 1 to choose the opponent model in race kind 1.
     */
    static byte[] pairTable = { 0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8 };
    // pi in 16.16 fixed point
    static int fixedPi = 205887;
    /**
     * Static initializers run in textual order, so fullCircle is already set here. 205887 / 2
     * truncates to 102943.
     */
    private static int fixedHalfPi = fixedPi / 2;
    private static int prevAltitude;
    private static int leftTimer;
    private static int rightTimer;
    private static byte[][] midiData;
    private static Player[] midiPlayers;
    /**
     * Starts at -1, which is not a valid index into midiPlayers.
     */
    private static int currentMidi = -1;
    /**
     * Priority value per track index; playMusic only lets a track interrupt the current one when
     * its value is less than or equal to the current track's.
     */
    private static byte[] midiPriority = {
        0, 0, 0, 8, 8, 0, 0, 0, 4, 6, 5, 6, 6, 3, 2, 6, 3, 5, 1, 1
    };
    /**
     * Ten bytes, the number of decimal digits in Integer.MAX_VALUE.
     */
    /**
     * Fixed 10-character buffer reused by every drawNumber call, so its contents change with each
     * call.
     */
    private static byte[] digitBuffer = new byte[10];
    /**
     * Pairs of (amplitude, frequency) for shake modes 0 to 3, indexed by mode*2 and mode*2+1; mode
     * 0 has amplitude 0, so that axis stays still.
     */
    private static byte[] moveTable = { 0, 1, 2, 2, 3, 2, 3, 4 };
    /**
     * Current shake offset, passed to setOrigin.
     */
    /**
     * Both stay zero after init and reset, so reset always moves the origin back to 0, 0.
     */
    private static byte anchorX;
    private static byte anchorY;
    /**
     * Shake modes: bits 0-2 are the x mode and bits 3-5 the y mode; 0 means no shake is running.
     */
    static byte packedFlags;
    /**
     * startX is the shake duration and moveX the time elapsed in it; randomX and randomY offset
     * the phase of each axis.
     */
    private static short startX;
    private static short moveX;
    private static short randomX;
    private static short randomY;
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
     * Entries 1 to 14 are read by the input helpers, and a negative value counts as pressed.
     */
    /**
     * keyStates is the per-frame snapshot read by the game, and keyCounters is advanced by paint;
     * both have 15 slots.
     */
    static byte[] keyStates;
    // Held keys count up; a released key keeps its count negated.
    private static byte[] keyCounters;
    static int hintKey;
    static int previousScreen;
    private static boolean hidden;
    private static Random random;
    private static int randomValue;
    /**
     * Selects the language block in TEXT.pak; loadTextTable seeks entry table + pakOffset * 3.
     */
    static int pakOffset = 0;
    static boolean savedOption = false;
    private static long frameStart;
    /**
     * While positive, drawHud animates the rev bar; the interpolation divides by 4000, so the
     * timer is on that scale.
     */
    static int cooldown;
    static boolean hasSave;
    /**
     * Twelve rows of two ints, all zero until written.
     */
    /**
     * Twelve (x, y) pairs filled by initParticles with x in 0..255 and y in 0..49.
     */
    static int[][] particles = new int[12][2];
    static int segmentLength = 0;
    static int stateMenu = 0;
    static int modesItemIndex = 1;
    static int garageItemIndex = 2;
    static int optionsItemIndex = 3;
    static int helpItemIndex = 4;
    static int aboutItemIndex = 5;
    static int firstLinkItemIndex = 6;
    static int secondLinkItemIndex = 7;
    static int thirdLinkItemIndex = 8;
    static int exitItemIndex = 9;
    static int menuCount = 10;
    /**
     * Evaluated once at class load: 10 << 1 = 20. Later changes to stateMax do not update it.
     */
    static int imageCount = menuCount << 1;
    static int menuX = 15;
    static int menuY = 31;
    /**
     * 15 - 11 = 4, fixed at class load like stateLimit.
     */
    static int menuHighlightX = menuX - 11;
    private static int[] stepTableA = { 2, 3, 4, 5, 6, 7, 9, 10, 11 };
    static int[] stringIds = { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
    static int[] stepTableC = { 2, 3, 4, 5, 6, 7, 11 };
    /**
     * Refers to the same array object as stepTableA, so a write through either name is visible
     * through the other.
     */
    static int[] stepTableD = stepTableA;
    static int listCount = 4;
    static int[] defaultIds = { 21, 22, 23, 24, 25, 26, 27 };
    static int[] defaultCodes = { 0, 1, 2, 3, 4, 5, 6 };
    static int slotMax = 7;
    /**
     * Both are aliases, not copies. indexTableC is indexTableA and indexTableD is indexTableB.
     */
    static int[] listIds = defaultIds;
    static int[] listCodes = defaultCodes;
    private static int soundVolume;
    /**
     * Target frames per second, always 1..24 after initGame. run sleeps toward 1000 / fpsLimit ms
     * per frame.
     */
    private static int fpsLimit;
    static int stageIndex;
    private static int[] speedMode;

    // Used only by GameLoop and Vehicle under these names.
    static int aiTimer;
    static int angleUnit;
    static int bonus;
    static boolean bonusActive;
    static int bonusColor;
    static int[] bonusScores;
    static int bootDelay;
    static boolean canSpawn;
    static int comboTime;
    static int crashState;
    static int curvePush;
    static int distanceCounter;
    static int distanceTravelled;
    static boolean frozen;
    static int gameMode;
    static boolean headlights;
    static int heightDivisor;
    static int hudY;
    static int hintTextIndex;
    static boolean introSkipped;
    static boolean leftDoubleTap;
    static long leftTapTime;
    static int markerDX;
    static int markerDY;
    static int markerFade;
    static int menuSize;
    static boolean needsRedraw;
    static boolean nitroActive;
    static boolean panelDirty;
    static byte[][] pickupBytes;
    static boolean rightDoubleTap;
    static long rightTapTime;
    static int[] segmentPacked;
    static int sideShift;
    static boolean simpleSprites;
    static int spawnCursor;
    static short[] spriteCenter;
    static byte[] spriteFlags;
    static byte[] spriteRef;
    static int startCountdown;
    static int statCount;
    static int statSum;
    static int statTime;
    static int targetOffset;
    static int viewDistance;

    /*
     * Runs the race screen's display and input and loads car and font data from packed resources.
     * drawHud repaints the heads-up display over shared static state: the player car, the settings
     * array, counters such as nitroLevel, gear and racePosition, and the last-drawn copies of each.
     * redrawAll forces a full repaint; otherwise only values that changed are drawn, each on its own
     * frame of a six-frame cycle. Key events are mapped to logical indices and recorded in keyStates,
     * which must hold at least 15 entries before any key arrives. loadCar reads gameSettings, so the
     * mode and upgrade levels must be set before it runs; loadFont must run before glyphIndex or
     * fontMetrics are read.
     */


    // Redraws the race HUD; in a normal frame only the parts whose values changed are repainted.
    static final void drawHud()
    {
        // The one-pixel row at y = 139 is refilled in the bottom colour on every frame, whether or
        // not a full redraw happens.
        setOrigin(0, 0);
        graphics.setColor(bottomPanelColor);
        setClipRect(0, 139, 128, 1);
        fillClippedRect(0, 139, 128, 1);
        // A full redraw repaints both panel backgrounds (top 33 rows, bottom 21 rows from y = 139)
        // and the two divider lines before anything is drawn over them.
        if(hudVisible)
        {
            graphics.setColor(topPanelColor);
            setClipRect(0, 0, 128, 33);
            fillClippedRect(0, 0, 128, 33);
            graphics.setColor(bottomPanelColor);
            setClipRect(0, 139, 128, 21);
            fillClippedRect(0, 139, 128, 21);
            setClipRect(0, 0, 128, 33);
            graphics.setColor(0xffffff);
            graphics.drawLine(0, 21, 128, 21);
            graphics.setColor(0x2079ca);
            graphics.drawLine(0, 20, 128, 20);
        }
        setClipRect(0, 33, 128, 106);
        // Signs appear only after signDelay runs out and while currentLap has not passed lapCount;
        // in mode 3 they also require isRoadSignSuppressed to return false.
        if(skidAmount <= 0 && currentLap <= minLevel && (carSettings[2] != 3 || !canProceed()))
        {
            int flags;
            if((flags = tileFlags[player.trackPos] & 3) != 0)
            {
                // Restarting the sequence only when the sign type changes lets a sign that
                // continues over several positions keep animating instead of resetting every
                // frame.
                if((lastTrackFlags & 3) != flags)
                {
                    carSlot.setAnimation(flags - 1);
                    carSlot.seekFrame(0);
                }
                carSlot.drawFrame(64, 60);
            }
            lastTrackFlags = tileFlags[player.trackPos];
        }
        if(!hudHidden)
        {
            // Each frame one HUD element (by phase) gets its changed value redrawn.
            int phase = frameCounter % 6;
            // A new message forces phase -1, so no phased element is redrawn or committed on this
            // frame and the message line gets it alone.
            if(messageId != lastMessageId)
                phase = -1;
            int mode = carSettings[2];
            enemySlot.animData = spriteSets[31];
            setClipRect(0, 139, 128, 21);
            // Counts cars whose carStates[car][4] is positive; the HUD shows this as frame
            // activeCars + 18.
            int activeCars = 0;
            for(int car = 0; car < carSlots; car++)
                if(Vehicle.vehicleData[car][4] > 0)
                    activeCars++;

            if(cooldown > 0)
            {
                int width;
                int delta;
                // The animated width moves from revBarWidth toward revBarTargetWidth as the timer
                // changes: with 50, 10 and a timer of 2000 it is 50 + (-40 * 2000) / 4000 = 30.
                // Only shrinking is drawn here, by painting the empty bar frame over the strip
                // past the new end.
                if((delta = (width = revBarWidth + ((deathTimer - revBarWidth) * cooldown) / 4000) - revBarAnimWidth) < 0)
                {
                    setClipRect(width + 11, 146, -delta, 14);
                    enemySlot.setAnimation(2);
                    enemySlot.drawFrame(62, 85);
                }
                revBarAnimWidth = width;
            } else
            if(revBarAnimWidth != 0)
            {
                if(gear > 0)
                {
                    // Gear 0 covers the first 9 pixels and each higher gear another 11, so gear 3
                    // at 50 percent gives 9 + 22 + 5 = 36 pixels.
                    revBarWidth = (9 + (gear - 1) * 11) + (wantedProgress * 11) / 100;
                } else
                {
                    revBarWidth = (wantedProgress * 9) / 100;
                }
                enemySlot.setAnimation(2);
                enemySlot.drawFrame(62, 85);
                graphics.setColor(bottomPanelColor);
                fillClippedRect(1, 152, 7, 7);
                enemySlot.setAnimation(5 + gear);
                enemySlot.drawFrame(62, 85);
                if(shownGear < gear)
                    dialogBox.setAnimation(3);
                shownGear = gear;
                if(revBarWidth > 0)
                {
                    setClipRect(11, 146, revBarWidth, 14);
                    enemySlot.setAnimation(4);
                    enemySlot.drawFrame(62, 85);
                }
                revBarAnimWidth = 0;
            }
            setClipRect(0, 139, 128, 21);
            if(!dialogBox.finished)
                dialogBox.drawFrame(63, 84);
            if(hudVisible)
            {
                // The units label uses frame 1 for metric and frame 0 otherwise.
                if(useMetric)
                    enemySlot.setAnimation(1);
                else
                    enemySlot.setAnimation(0);
                enemySlot.drawFrame(62, 85);
                enemySlot.setAnimation(38);
                enemySlot.drawFrame(62, 85);
                enemySlot.setAnimation(2);
                enemySlot.drawFrame(62, 85);
                // During a running animation the full redraw keeps the on-screen gear digit and
                // the animated width, so the picture matches the animation state rather than
                // jumping.
                if(revBarAnimWidth != 0)
                {
                    graphics.setColor(bottomPanelColor);
                    fillClippedRect(1, 152, 7, 7);
                    enemySlot.setAnimation(5 + shownGear);
                    enemySlot.drawFrame(62, 85);
                    shownGear = gear;
                    setClipRect(11, 146, revBarAnimWidth, 14);
                    enemySlot.setAnimation(4);
                    enemySlot.drawFrame(62, 85);
                } else
                {
                    graphics.setColor(bottomPanelColor);
                    fillClippedRect(1, 152, 7, 7);
                    enemySlot.setAnimation(5 + gear);
                    enemySlot.drawFrame(62, 85);
                    shownGear = gear;
                    if(gear > 0)
                    {
                        revBarWidth = (9 + (gear - 1) * 11) + (wantedProgress * 11) / 100;
                    } else
                    {
                        revBarWidth = (wantedProgress * 9) / 100;
                    }
                    if(revBarWidth != 0)
                    {
                        setClipRect(11, 146, revBarWidth, 14);
                        enemySlot.setAnimation(4);
                        enemySlot.drawFrame(62, 85);
                    }
                }
                // Mode 1 shows the prize text in the top panel; the other modes show topCounter
                // right-aligned at x = 126.
                if(mode == 1)
                {
                    setClipRect(0, 0, 128, 33);
                    graphics.setColor(topPanelColor);
                    fillClippedRect(62, 0, 64, charMetrics[0][1]);
                    drawText((new StringBuffer()).append(new String(textStrings[50])).append(" ").append((new Integer(prices[carSettings[3]])).toString()).append("$").toString(), 0, 126, 0 + charMetrics[0][1], 40);
                } else
                {
                    setClipRect(0, 0, 128, 33);
                    graphics.setColor(topPanelColor);
                    fillClippedRect(90, -2, 36, 12);
                    drawNumber(score, 0, 126, -2, 24, 2);
                }
                setClipRect(0, 0, 128, 33);
                enemySlot.setAnimation(29 + racePosition);
                enemySlot.drawFrame(63, 75);
                setClipRect(0, 0, 128, 33);
                enemySlot.setAnimation(28);
                enemySlot.drawFrame(63, 75);
                setClipRect(0, 0, 128, 33);
                enemySlot.setAnimation(activeCars + 18);
                enemySlot.drawFrame(63, 75);
                // The nitro gauge exists only outside modes 1 and 3; frame 15 is the empty gauge
                // and frame 16, clipped to the fill width from x = 78, is the filled part.
                if(mode != 1 && mode != 3)
                {
                    setClipRect(0, 0, 128, 33);
                    enemySlot.setAnimation(15);
                    enemySlot.drawFrame(63, 75);
                    int nitroWidth;
                    if((nitroWidth = (altitude * 51) / 500) > 0)
                    {
                        setClipRect(78, 0, nitroWidth, 33);
                        enemySlot.setAnimation(16);
                        enemySlot.drawFrame(63, 75);
                    }
                }
                // Mode 2 also shows the points total at the top right.
                if(mode == 2)
                {
                    setClipRect(0, 0, 128, 33);
                    drawText((new StringBuffer()).append(dirX).append(" PTS").toString(), 0, 127, 30, 40);
                }
            } else
            {
                // In a partial redraw, a downshift, or any shift while revBarAnimTimer is
                // negative, updates the digit at once; an upshift flashes gearFlash.
                if(shownGear != gear && (cooldown < 0 || gear < shownGear))
                {
                    graphics.setColor(bottomPanelColor);
                    fillClippedRect(1, 152, 7, 7);
                    enemySlot.setAnimation(5 + gear);
                    enemySlot.drawFrame(62, 85);
                    if(shownGear < gear)
                        dialogBox.setAnimation(3);
                    shownGear = gear;
                }
                // Only the strip between the old and new bar ends is painted: growing from 20 to
                // 26 clips x = 31, width 6, and draws the filled frame; shrinking draws the empty
                // frame from the new end.
                if(cooldown <= 0)
                {
                    int width;
                    if(gear > 0)
                        width = (9 + (gear - 1) * 11) + (wantedProgress * 11) / 100;
                    else
                        width = (wantedProgress * 9) / 100;
                    int delta;
                    if((delta = width - revBarWidth) > 0)
                    {
                        setClipRect(revBarWidth + 11, 146, delta, 14);
                        enemySlot.setAnimation(4);
                        enemySlot.drawFrame(62, 85);
                    } else
                    if(delta < 0)
                    {
                        setClipRect(width + 11, 146, -delta, 14);
                        enemySlot.setAnimation(2);
                        enemySlot.drawFrame(62, 85);
                    }
                    revBarWidth = width;
                }
                setClipRect(0, 0, 128, 106);
                if(mode != 1 && score != lastTopCounter && phase == 3)
                {
                    graphics.setColor(topPanelColor);
                    fillClippedRect(90, -2, 36, 12);
                    drawNumber(score, 0, 126, -2, 24, 2);
                }
                if(lastRacePosition != racePosition && phase == 4)
                {
                    graphics.setColor(topPanelColor);
                    fillClippedRect(1, 2, 21, 14);
                    enemySlot.setAnimation(29 + racePosition);
                    enemySlot.drawFrame(63, 75);
                }
                if(activeCars != lastActiveCars && phase == 5)
                {
                    graphics.setColor(topPanelColor);
                    fillClippedRect(32, 2, 7, 7);
                    enemySlot.setAnimation(activeCars + 18);
                    enemySlot.drawFrame(63, 75);
                }
                // Gauge ends are 78 + level * 51 / 500; growth paints only the new strip, and
                // shrinking clears the gauge area and redraws the empty frame 15.
                if(mode != 1 && mode != 3 && lastNitroLevel != altitude && phase == 0)
                {
                    int oldEnd = (lastNitroLevel * 51) / 500 + 78;
                    int newEnd = (altitude * 51) / 500 + 78;
                    if(lastNitroLevel < altitude && newEnd - oldEnd > 0)
                    {
                        setClipRect(oldEnd, 0, newEnd - oldEnd, 33);
                        enemySlot.setAnimation(16);
                        enemySlot.drawFrame(63, 75);
                    }
                    if(lastNitroLevel != altitude && oldEnd - newEnd > 0)
                    {
                        setClipRect(0, 0, 128, 33);
                        graphics.setColor(topPanelColor);
                        fillClippedRect(78, 9, 12, 8);
                        fillClippedRect(90, 10, 39, 7);
                        enemySlot.setAnimation(15);
                        enemySlot.drawFrame(63, 75);
                    }
                }
            }
            // The message line is cleared whenever the message changes; mode 2 clears only 101
            // pixels so the points at the right survive.
            if((mode == 0 || mode == 1 || mode == 2 || mode == 3) && messageId != lastMessageId)
            {
                setClipRect(0, 0, 128, 33);
                graphics.setColor(topPanelColor);
                if(mode == 2)
                    fillClippedRect(0, 22, 101, 13);
                else
                    fillClippedRect(0, 22, 128, 13);
                // Only message ids 19 and up have text drawn; once the timer expires the id falls
                // back to 18, which clears the line on the next frame and draws nothing.
                if(eventMessageTimer > 0)
                {
                    if(messageId >= 19)
                    {
                        if(mode == 2)
                        {
                            drawTextBytes(textStrings[messageId], 0, 50, 22, 17);
                        } else
                        {
                            String s = new String(textStrings[messageId]);
                            if(mode == 1 && messageId == 44)
                            {
                                // Remaining distance is (trackLength - trackPosition +
                                // distanceOffset) * 10 metres; for yards it is scaled by 109 /
                                // 100, so 12 units gives 120 M or 130 Y.
                                int distance = ((finalStage - player.trackPos + difficulty) * 1000) / 100;
                                if(!useMetric)
                                    distance = (distance * 109) / 100;
                                String s2 = (new StringBuffer()).append(s).append(" ").append(distance).toString();
                                if(useMetric)
                                    s = (new StringBuffer()).append(s2).append(" M").toString();
                                else
                                    s = (new StringBuffer()).append(s2).append(" Y").toString();
                            }
                            drawText(s, 0, 63, 22, 17);
                        }
                    }
                } else
                {
                    messageId = 18;
                }
            }
            if(mode == 2 && dirX != lastPoints)
            {
                setClipRect(0, 0, 128, 33);
                graphics.setColor(topPanelColor);
                fillClippedRect(100, 22, 27, 7);
                drawText((new StringBuffer()).append(dirX).append(" PTS").toString(), 0, 127, 30, 40);
            }
            // Each last-drawn value is committed only on the phase that repaints it, so a change
            // seen on another frame still waits for its own phase.
            lastMessageId = messageId;
            if(phase == 0)
                lastNitroLevel = altitude;
            if(phase == 3)
                lastTopCounter = score;
            if(phase == 4)
                lastRacePosition = racePosition;
            if(phase == 5)
                lastActiveCars = activeCars;
            if(phase == 5)
                lastPoints = dirX;
        }
        setClipRect(0, 139, 128, 21);
        // Speed is redrawn on a full redraw, while accelerating or when stopped; a steady nonzero
        // speed is left as drawn.
        if(hudVisible || player.acceleration != 0 || player.speed == 0)
        {
            graphics.setColor(bottomPanelColor);
            fillClippedRect(98, 151, 15, 7);
            int shownSpeed = scaleToScreen(player.speed);
            drawNumber(shownSpeed, 0, 111, 158, 40, 0);
        }
        // A full gauge (500) blinks between frames 15 and 17, switching every 8 frames because bit
        // 3 of frameCount chooses the frame.
        if(carSettings[2] != 3 && carSettings[2] != 1 && altitude == 500)
        {
            if((frameCounter >> 3 & 1) == 0)
            {
                setClipRect(0, 0, 128, 33);
                enemySlot.setAnimation(15);
            } else
            {
                setClipRect(0, 0, 128, 33);
                enemySlot.setAnimation(17);
            }
            enemySlot.drawFrame(63, 75);
        }
        setClipRect(0, 33, 128, 106);
        // The lap banner draws the lap digit (frame 29 + currentLap - 1) and frame 28, then frame
        // 26 in mode 1 or 27 otherwise; it is skipped while the HUD is hidden, after the last lap
        // or in game state 45.
        if(carCount > 0 && !hudHidden && currentLap <= minLevel && hintKey != 45 && wideScreen)
        {
            enemySlot.animData = spriteSets[31];
            enemySlot.setAnimation(29 + currentLap - 1);
            enemySlot.drawFrame(118, 130);
            enemySlot.setAnimation(28);
            enemySlot.drawFrame(116, 130);
            if(carSettings[2] == 1)
                enemySlot.setAnimation(26);
            else
                enemySlot.setAnimation(27);
            enemySlot.drawFrame(116, 130);
        }
    }

    /**
     * A key already counted as held is ignored, so auto-repeat does not raise its count. Any other
     * held key is marked released, leaving only the newest key held. The new key restarts at 1,
     * because a negative leftover is zeroed first; the 126 cap keeps the byte from overflowing.
     */
    protected final void keyPressed(int keyCode)
    {
        lastKeyCode = keyCode;
        byte key = mapKey(keyCode);
        if(keyCounters[key] > 0)
            return;
        byte previous = keyCounters[key];
        for(byte other = 0; other < 15; other++)
        {
            if(keyCounters[other] > 0)
                keyCounters[other] = (byte)(-keyCounters[other]);
        }

        keyCounters[key] = previous;
        if(keyCounters[key] < 0)
            keyCounters[key] = 0;
        if(keyCounters[key] < 126)
            keyCounters[key]++;
    }

    /**
     * Negating keeps how far the count had risen while marking the key released; keys at zero or
     * already released are left alone.
     */
    protected final void keyReleased(int keyCode)
    {
        byte key = mapKey(keyCode);
        if(keyCounters[key] > 0)
            keyCounters[key] = (byte)(-keyCounters[key]);
    }

    /**
     * Logical keys are 1 to 4 for the four directions (2/8/4/6 or game actions), 5 for '1' and
     * '7', 6 for '3' and '9' and 7 for '5' or fire. Codes 21/-6/-21 give 8, 22/-7/-22 give 9, '*'
     * gives 10, '#' gives 11 and '0' gives 14. Anything else lands in slot 0.
     */
    private byte mapKey(int keyCode)
    {
        switch(keyCode)
        {
        case 50: // '2'
            return 1;

        case 56: // '8'
            return 2;

        case 52: // '4'
            return 3;

        case 54: // '6'
            return 4;

        case 49: // '1'
            return 5;

        case 57: // '9'
            return 6;

        case 51: // '3'
            return 6;

        case 55: // '7'
            return 5;

        case 53: // '5'
            return 7;

        case 42: // '*'
            return 10;

        case 35: // '#'
            return 11;

        case 22: // '\026'
        case -7: 
        case -22: 
            return 9;

        case 21: // '\025'
        case -6: // '\372'
        case -21: // '\353'
            return 8;

        case 48: // '0'
            return 14;
        }
        try
        {
            // Codes not matched above go through getGameAction; unknown actions, and an exception
            // for a code the platform rejects, both give slot 0.
            int action = getGameAction(keyCode);
            switch(action)
            {
            case 1: // '\001'
                return 1;

            case 6: // '\006'
                return 2;

            case 2: // '\002'
                return 3;

            case 5: // '\005'
                return 4;

            case 8: // '\b'
                return 7;

            case 7: // '\007'
            default:
                return 0;
            }
        }
        catch(Exception exception)
        {
            return 0;
        }
    }

    /**
     * Zeroes every slot, so afterwards no key reads as held or as recently released.
     */
    private static void clearKeys2()
    {
        for(int i = 0; i < 15; i++)
            keyCounters[i] = 0;

    }

    /**
     * Reads record carIndex of /CAR.pak in a fixed order: two header bytes, five signed
     * speedHistory bytes, five speedTable values, ten stats, seven skipped bytes, 192 bytes of
     * upgrade data, then one trailing byte. A read error is swallowed, so the vehicle keeps
     * whatever was read before it.
     */
    private static void loadCar(int carIndex, Vehicle vehicle, int header[], boolean applyUpgrades)
    {
        openResource("/CAR.pak");
        seekResource(carIndex);
        vehicle.reset(0, 0);
        try
        {
            header[0] = readUnsignedByte();
            header[1] = readUnsignedByte();
            for(int j = 0; j <= 4; j++)
            {
                int value = readUnsignedByte();
                // Converts the unsigned byte to signed and scales it by 256: 250 becomes -6, then
                // -1536.
                if(value > 127)
                    value = -(256 - value);
                vehicle.speedHistory[j] = value << 8;
            }

            for(int k = 0; k <= 4; k++)
            {
                int value;
                if(k == 1)
                    value = readUnsignedShort();
                else
                    value = readUnsignedByte() << 1;
                // Index 1 is a full 16-bit value, the others a byte doubled; then (v * 2560 + 18)
                // / 36 rounds, e.g. byte 100 gives 200 and (512000 + 18) / 36 = 14222.
                vehicle.speedTable[k] = (value * 2560 + 18) / 36;
            }

            vehicle.stats = new short[10];
            vehicle.stats[0] = (short)(readUnsignedByte() * 10);
            vehicle.stats[1] = (short)(readUnsignedByte() * 10);
            vehicle.stats[2] = (short)(readUnsignedByte() * 100);
            vehicle.stats[3] = (short)(readUnsignedByte() * 100);
            vehicle.stats[4] = (short)readUnsignedByte();
            vehicle.stats[5] = (short)(readUnsignedByte() * 10);
            vehicle.stats[6] = (short)(readUnsignedByte() * 10);
            vehicle.stats[7] = (short)readUnsignedByte();
            vehicle.stats[8] = (short)readUnsignedByte();
            vehicle.stats[9] = (short)readUnsignedByte();
            skipBytes(7);
            if(!applyUpgrades)
            {
                // 96 bytes plus 48 shorts make the same 192 bytes the upgrade branch consumes, so
                // the trailing byte lines up in both branches.
                skipBytes(192);
            } else
            {
                // Upgrades are percentages of these untouched copies, so several upgrades add up
                // instead of compounding on each other.
                short baseStats[] = new short[vehicle.stats.length];
                System.arraycopy(vehicle.stats, 0, baseStats, 0, baseStats.length);
                int baseHistory[] = new int[vehicle.speedHistory.length];
                System.arraycopy(vehicle.speedHistory, 0, baseHistory, 0, baseHistory.length);
                int baseTable[] = new int[vehicle.speedTable.length];
                System.arraycopy(vehicle.speedTable, 0, baseTable, 0, baseTable.length);
                skipBytes(96);
                short upgradeData[] = new short[48];
                for(int l = 0; l < 48; l++)
                    upgradeData[l] = readShort();

                // Each upgrade entry packs its type in the top 3 bits and its amount in the rest.
                int level = carSettings[8];
                // Each of the four groups has 12 entries and the level picks entry level * 3 + 2;
                // levels 0 to 3 stay inside the group, and level 0 applies nothing. Entry 0x4032
                // gives type 2 and amount 50.
                int entry = upgradeData[0 + level * 3 + 2];
                int type = (entry & 0xe000) >> 13;
                int amount = entry & 0x1fff;
                if(level > 0)
                    applyUpgrade(vehicle, type, amount, baseStats, baseHistory, baseTable);
                level = carSettings[9];
                entry = upgradeData[12 + level * 3 + 2];
                type = (entry & 0xe000) >> 13;
                amount = entry & 0x1fff;
                if(level > 0)
                    applyUpgrade(vehicle, type, amount, baseStats, baseHistory, baseTable);
                level = carSettings[10];
                entry = upgradeData[24 + level * 3 + 2];
                type = (entry & 0xe000) >> 13;
                amount = entry & 0x1fff;
                if(level > 0)
                    applyUpgrade(vehicle, type, amount, baseStats, baseHistory, baseTable);
                level = carSettings[11];
                entry = upgradeData[36 + level * 3 + 2];
                type = (entry & 0xe000) >> 13;
                amount = entry & 0x1fff;
                if(level > 0)
                    applyUpgrade(vehicle, type, amount, baseStats, baseHistory, baseTable);
            }
            vehicle.reserved = (byte)readUnsignedByte();
        }
        catch(Exception exception) { }
        // Mode 3 never sets isSpecial here; other modes set it true only for cars 2 and 7.
        if(carSettings[2] != 3)
            vehicle.isSpecial = carIndex == 2 || carIndex == 7;
    }

    /**
     * Adds a percentage of the base value, not the current one: base 1000 at 20 percent adds 200.
     * Integer division truncates toward zero, and a negative percent subtracts.
     */
    private static void applyPercentInt(int values[], int base[], int index, int percent)
    {
        values[index] += (base[index] * percent) / 100;
    }

    /**
     * The sum is computed as an int and narrowed back to short by the compound assignment, so a
     * result beyond the short range wraps.
     */
    private static void applyPercentShort(short values[], short base[], int index, int percent)
    {
        values[index] += (base[index] * percent) / 100;
    }

    /**
     * Types 0 to 4 each adjust speedHistory[1], speedTable[1..4] or stats 0, 1, 2 and 4; type 2
     * trades speedHistory[1] against stats[4] and type 3 does the reverse. Type 3 also adds a flat
     * amount * 10 to stats[2]; any other type changes nothing.
     */
    private static void applyUpgrade(Vehicle vehicle, int type, int amount, short baseStats[], int baseHistory[], int baseTable[])
    {
        switch(type)
        {
        default:
            break;

        case 0: // '\0'
            applyPercentInt(vehicle.speedHistory, baseHistory, 1, amount);
            break;

        case 1: // '\001'
            applyPercentInt(vehicle.speedTable, baseTable, 1, amount);
            applyPercentInt(vehicle.speedTable, baseTable, 2, amount);
            applyPercentInt(vehicle.speedTable, baseTable, 3, amount);
            applyPercentInt(vehicle.speedTable, baseTable, 4, amount);
            break;

        case 2: // '\002'
            applyPercentInt(vehicle.speedHistory, baseHistory, 1, -amount);
            applyPercentShort(vehicle.stats, baseStats, 4, amount);
            break;

        case 3: // '\003'
            applyPercentInt(vehicle.speedHistory, baseHistory, 1, amount);
            applyPercentShort(vehicle.stats, baseStats, 4, -amount);
            vehicle.stats[2] += amount * 10;
            break;

        case 4: // '\004'
            applyPercentShort(vehicle.stats, baseStats, 0, -amount);
            applyPercentShort(vehicle.stats, baseStats, 1, -amount);
            break;
        }
    }

    /**
     * Record 0 of /FONT.pak holds three fonts in turn: glyph count, highest character code (the
     * array gets one more slot), three metric values, then one character code per glyph, whose
     * order gives the glyph number. A read error stops loading, leaving later fonts' glyphIndex
     * entries null, but releaseResource is still reached because the exception is caught.
     */
    private static void loadFont()
    {
        glyphIndex = new short[3][];
        charMetrics = new short[3][3];
        openResource("/FONT.pak");
        seekResource(0);
        int font = 0;
        try
        {
            for(; font < 3; font++)
            {
                int glyphCount = readUnsignedShort();
                glyphIndex[font] = new short[readUnsignedShort() + 1];
                for(int k = 0; k < 3; k++)
                    charMetrics[font][k] = readShort();

                for(int c = 0; c < glyphIndex[font].length; c++)
                    glyphIndex[font][c] = -1;

                for(int g = 0; g < glyphCount; g++)
                    glyphIndex[font][readUnsignedShort()] = (short)g;

            }

        }
        catch(Exception exception) { }
        releaseResource();
    }
    /*
     * Loads packed sprite data from resource files, cuts individual frames out as images, and releases
     * them again, keeping everything in shared static tables. loadPackedSprite copies one entry into a
     * tileData buffer, and createFrameImage then turns a chosen frame of that buffer into an Image in
     * frameImages. loadStep runs this work in numbered stages that must be called in order, because
     * steps 4 and 5 read buffers filled by steps 0 to 2. releaseSprites undoes what loadStep creates.
     * decodeSpriteData and initFlag fill other shared tables.
     */


    /** 分步加载精灵资源，每次调用执行一步。*/
    static final void loadStep(int step) {
        // Callers must run steps 0 to 6 in sequence. Unknown steps do nothing.
        switch (step) {
            case 0:
                loadPackedSprite("/SPRITE.pak", 2);
                loadPackedSprite("/SPRITE.pak", 87);
                loadPackedSprite("/SPRITE.pak", 88);
                loadPackedSprite("/SPRITE.pak", 89);
                return;
            case 1:
                loadPackedSprite("/SPRITE.pak", 3);
                loadPackedSprite("/SPRITE.pak", 41);
                loadPackedSprite("/SPRITE.pak", 42);
                loadPackedSprite("/SPRITE.pak", 52);
                return;
            case 2:
                loadPackedSprite("/SPRITE.pak", 102);
                loadPackedSprite("/SPRITE.pak", 103);
                return;
            case 3:
                releaseResource();
                return;
            case 4:
                createFrameImage(87, 0, 1);
                createFrameImage(88, 0, 1);
                createFrameImage(89, 0, 1);
                createFrameImage(102, 0, 1);
                createFrameImage(103, 0, 1);
                return;
            case 5:
                // The item argument is 1 here, so frame 1 of sprite 2 fills all four slots. Every
                // other call uses frame 0.
                createFrameImage(2, 1, 1);
                createFrameImage(3, 0, 1);
                createFrameImage(52, 0, 1);
                createFrameImage(41, 0, 1);
                createFrameImage(42, 0, 1);
                return;
            case 6:
                spriteSets[15] = new AnimationData(15);
                spriteSets[16] = new AnimationData(16);
                spriteSets[17] = new AnimationData(17);
                spriteSets[30] = new AnimationData(30);
                spriteSets[31] = new AnimationData(31);
                primarySlot = new AnimationPlayer();
                secondarySlot = new AnimationPlayer();
                break;
            default:
                break;
        }
    }

    /** 释放 loadStep 加载的精灵与图像。*/
    static final void releaseSprites() {
        if (primarySlot != null) {
            // The sprite's own arrays are cleared first, while the objects can still be reached,
            // and then both references are dropped.
            primarySlot.frameImage = null;
            primarySlot.animData = null;
        }
        if (secondarySlot != null) {
            secondarySlot.frameImage = null;
            secondarySlot.animData = null;
        }
        primarySlot = null;
        secondarySlot = null;
        // These are the same ten indices that loadStep fills in steps 4 and 5.
        clearFrameImages(87);
        clearFrameImages(88);
        clearFrameImages(89);
        clearFrameImages(102);
        clearFrameImages(103);
        clearFrameImages(2);
        clearFrameImages(3);
        clearFrameImages(52);
        clearFrameImages(41);
        clearFrameImages(42);
        if (spriteSets[15] != null) {
            spriteSets[15].clear();
            spriteSets[15] = null;
        }
        if (spriteSets[16] != null) {
            spriteSets[16].clear();
            spriteSets[16] = null;
        }
        if (spriteSets[17] != null) {
            spriteSets[17].clear();
            spriteSets[17] = null;
        }
        if (spriteSets[30] != null) {
            spriteSets[30].clear();
            spriteSets[30] = null;
        }
        if (spriteSets[31] != null) {
            spriteSets[31].clear();
            spriteSets[31] = null;
        }
        System.gc();
    }

    static void clearFrameImages(int index) {
        // Every slot is overwritten with null; the row frameImages[index] must already exist.
        for (int i = 0; i < 4; i++) {
            frameImages[index][i] = null;
        }
    }

    /** 读取资源第 0 项的三段数据拼成 Image，存入 frameImages[0] 的全部 4 个槽位。*/
    static final Image loadSpriteImage(String sprPath, int sprIdx, int w, int h) {
        try {
            openResource(sprPath);
            // This always reads entry 0, whatever path index is passed in.
            seekResource(0);
            int bmpSize = readUnsignedShort();
            int leftBlack = readUnsignedShort();
            int rightBlack = readUnsignedShort();
            readUnsignedShort();

            // The buffer holds the bitmap, then a rightBlack-sized gap, then the leftBlack tail.
            // The reads below fill these regions in stream order: bitmap, tail, gap.
            byte[] buf = new byte[bmpSize + rightBlack + leftBlack];

            if (readBytes(buf, bmpSize) != bmpSize) return null;
            if (readBytesAt(buf, bmpSize + rightBlack, leftBlack) != leftBlack) return null;
            if (readBytesAt(buf, bmpSize, rightBlack) != rightBlack) return null;

            Image img = Image.createImage(buf, 0, bmpSize + rightBlack + leftBlack);
            for (int i = 0; i < 4; i++) {
                frameImages[0][i] = img;
            }
            return img;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 从 .pak 中将所有帧拼入 tileData[spriteIdx]，供后续 createFrameImage 按帧提取。*/
    static final void loadPackedSprite(String sprPath, int sprIdx) {
        byte[] tile = null;
        try {
            openResource(sprPath);
            seekResource(sprIdx);

            int bmpSize = readUnsignedShort();
            int leftBlack = readUnsignedShort();
            int rightBlack = readUnsignedShort();
            int frameCount = readUnsignedShort();

            // Layout: 6-byte header, then frameCount chunks of rightBlack bytes, then the bitmap,
            // then a rightBlack gap, then the leftBlack tail. Example: frameCount 3, rightBlack
            // 10, bmpSize 100, leftBlack 20 gives a length of 166, with chunks at 6..35, the
            // bitmap at 36..135, the gap at 136..145 and the tail at 146..165.
            tile = new byte[bmpSize + 6 + rightBlack + leftBlack + frameCount * rightBlack];
            // The header stores values as little-endian 16-bit numbers, so createFrameImage can
            // read them back without the resource.
            tile[0] = (byte) frameCount;
            tile[1] = (byte) (frameCount >> 8);
            tile[2] = (byte) bmpSize;
            tile[3] = (byte) (bmpSize >> 8);
            tile[4] = (byte) rightBlack;
            tile[5] = (byte) (rightBlack >> 8);

            // A short read returns before the store at the end, so tileData[sprIdx] keeps its
            // earlier value.
            if (readBytesAt(tile, 6 + frameCount * rightBlack, bmpSize) != bmpSize) return;
            if (readBytesAt(tile, 6 + frameCount * rightBlack + bmpSize + rightBlack, leftBlack) != leftBlack) return;
            if (readBytesAt(tile, 6, frameCount * rightBlack) != frameCount * rightBlack) return;
        } catch (Exception e) {
            // 异常时仍写入已分配的 tile
        }
        tileData[sprIdx] = tile;
    }

    /** 从 tileData 提取第 item 帧，创建 Image 存入 frameImages[sprIdx][slot]。*/
    static void createFrameImage(int sprIdx, int item, int a4) {
        try {
            byte[] tile = tileData[sprIdx];
            int frameCnt = tile[0] & 255 | (tile[1] & 255) << 8;
            int vdnStartOffset = tile[2] & 255 | (tile[3] & 255) << 8;
            int pmsOffset = tile[4] & 255 | (tile[5] & 255) << 8;

            int bmpOffset = 6 + frameCnt * pmsOffset;
            // This copies chunk number item into the gap after the bitmap, changing the shared
            // buffer in place. With the example layout, item 1 copies bytes 16..25 to 136. The
            // image then covers bytes 36..165.
            System.arraycopy(tile, 6 + pmsOffset * item, tile, bmpOffset + vdnStartOffset, pmsOffset);
            Image img = Image.createImage(tile, bmpOffset, tile.length - bmpOffset);

            // Bit 0 alone puts the image in all four slots. Bits 0 and 1 together put it only in
            // slot item. If bit 0 is clear, the image is built but not stored.
            if ((a4 & 0x01) != 0 && (a4 & 0x02) == 0) {
                for (int i = 0; i < 4; i++) {
                    frameImages[sprIdx][i] = img;
                }
            } else if ((a4 & 0x01) != 0 && (a4 & 0x02) != 0) {
                frameImages[sprIdx][item] = img;
            }
        } catch (Exception e) {
            // 异常时静默忽略
        }
    }

    /** 从已打开的资源中解析索引色图像 → byte[]：宽、高、768 字节调色板、按行排列的像素 */
    private static byte[] decodeSpriteData(int index) {
        // The resource must already be open; this method only seeks to entry index inside it.
        Object result = null;
        seekResource(index);
        try {
            int idLength = readUnsignedByte();
            readUnsignedByte();
            readUnsignedByte();
            int blankCount = readUnsignedShort();
            int paletteCount = readUnsignedShort();
            readUnsignedByte();
            skipBytes(4);
            int width = readUnsignedShort();
            int height = readUnsignedShort();
            readUnsignedByte();
            int descriptor = readUnsignedByte();
            if (idLength != 0) skipBytes(idLength);
            // 770 is the 2 size bytes plus 768 palette bytes, which is room for 256 three-byte
            // entries. Pixels always start at offset 770, one byte each.
            byte[] data = new byte[width * height + 770];
            int pos = 0;
            // Only the low 8 bits of width and height are kept here.
            data[pos++] = (byte) width;
            data[pos++] = (byte) height;
            // Zero-filled entries come first, then the palette entries. Together they must not
            // exceed 256 entries, or they run into the pixel area.
            for (; blankCount != 0; blankCount--) {
                data[pos++] = 0;
                data[pos++] = 0;
                data[pos++] = 0;
            }
            for (; paletteCount != 0; paletteCount--) {
                int r = readUnsignedByte();
                int gr = readUnsignedByte();
                int bl = readUnsignedByte();
                // The three bytes of each entry are written in reverse of the order they were
                // read.
                data[pos++] = (byte) bl;
                data[pos++] = (byte) gr;
                data[pos++] = (byte) r;
            }
            // 描述字节 0x20 位决定行序：未置位时从最后一行开始向上写
            int rowOffset;
            if ((descriptor & 0x20) == 0) {
                // Example: width 4, height 3 with the bit clear gives row offsets 778, 774, 770,
                // so the first row read ends up last.
                rowOffset = (height - 1) * width + 770;
            } else {
                rowOffset = 770;
            }
            int rowStride = width;
            for (int row = height; row != 0; row--) {
                readBytesAt(data, rowOffset, width);
                if ((descriptor & 0x20) == 0) {
                    rowOffset -= rowStride;
                } else {
                    rowOffset += rowStride;
                }
            }
            result = data;
        } catch (Exception e) {
            // 出错时返回 null
            result = null;
        }
        return (byte[]) result;
    }

    private static void initFlag(int i, boolean flag, int j) {
        // Only the first call for an index has any effect; later calls with the same i are
        // ignored.
        if (!flagSet[i]) {
            flagSet[i] = true;
            flagValueArr[i] = flag;
            if (!flag) {
                flagData[i] = (byte) j;
            } else {
                // A flag that is enabled stores -1 instead of j; otherwise j is cut down to a
                // byte.
                flagData[i] = -1;
            }
        }
    }
    /** 将 obj 放入该分区的第一个空槽，首次使用时分配 4 个槽位。*/
    private static void addSectionSprite(int section, AnimationPlayer obj) {
        if (!dirtyFlags[section]) {
            sectionSprites[section] = new AnimationPlayer[4];
            dirtyFlags[section] = true;
        }
        int i;
        // This finds the first null slot. If all four are taken, i becomes 4 and the store below
        // throws ArrayIndexOutOfBoundsException.
        for (i = 0; i < 4 && sectionSprites[section][i] != null; i++);
        sectionSprites[section][i] = obj;
    }
    /*
     * Loads, derives and frees the game's shared static data in steps. loadStage takes a stage number
     * and pulls one group of things into static arrays: packed sprites, menu item sets, the text
     * table, music, car records, or prebuilt frame images. unloadStage and releaseAll undo this work.
     * Every member is static, so all callers share one copy of this state. Each reader opens a
     * resource, seeks an entry, reads it and then releases it, in that order. Later stages use what
     * earlier ones set up, such as spriteSets[0], glyphCursor and textStrings.
     */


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
		flagValueArr = null;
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
		cosTable = null;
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
		tileFlags = null;
		layout = null;
		enemyHealth = null;
		itemIconA = null;
		itemIconB = null;
		frameDurations = null;
		frameWidths = null;
		bestTimes2 = null;
		frameTypes = null;
		frameFlags = null;
		if (slotSprites != null) {
			for (i = 0; i < slotSprites.length; i++)
				slotSprites[i] = null;
			slotSprites = null;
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
			glyphCursor.frameImage = null;
			glyphCursor.animData = null;
		}
		if (enemySlot != null) {
			enemySlot.frameImage = null;
			enemySlot.animData = null;
		}
		if (rivalSprite != null) {
			rivalSprite.frameImage = null;
			rivalSprite.animData = null;
		}
		if (bonusSlot != null) {
			bonusSlot.frameImage = null;
			bonusSlot.animData = null;
		}
		if (carSlot != null) {
			carSlot.frameImage = null;
			carSlot.animData = null;
		}
		if (dialogBox != null) {
			dialogBox.frameImage = null;
			dialogBox.animData = null;
		}
		if (wedgeBatch != null) {
			wedgeBatch.frameImage = null;
			wedgeBatch.animData = null;
		}
		pixelBuffer = null;
		if (player != null) {
			player.release();
			player = null;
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
		if (trafficCars != null) {
			for (i = 0; i < trafficCars.length; i++) {
				if (trafficCars[i] != null) {
					trafficCars[i].release();
					trafficCars[i] = null;
				}
			}
			trafficCars = null;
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
					spriteSets[i].clear();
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
				for (int j = 0; j < carImageIds[group].length; j++)
					loadPackedSprite("/SPRITE.pak",
							carImageIds[group][j]);
			}
			loadPackedSprite("/SPRITE.pak", 113);
			break;
		case 10:
			// Sets 0 to 3 are rebuilt only on a full load, which matches unloadStage releasing
			// sets 1 to 3 only when full. Set 4 is rebuilt every time.
			if (full) {
				spriteSets[0] = new AnimationData(0);
				spriteSets[1] = new AnimationData(1);
				spriteSets[2] = new AnimationData(2);
				spriteSets[3] = new AnimationData(3);
			}
			spriteSets[4] = new AnimationData(4);
			glyphCursor.animData = spriteSets[0];
			enemySlot.animData = spriteSets[3];
			break;
		case 11:
			for (int j = 0; j < 10; j++)
				spriteSets[j + 5] = new AnimationData(j + 5);
			spriteSets[41] = new AnimationData(41);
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
			// Unlock progress is recomputed from highScore only when moneyEarned is set.
			if (moneyEarned) {
				// The loop counts the thresholds met in order and sets a bit in cameraAngle for
				// each level at or above the old controlMode. For example, with controlMode 1 and
				// highScore 25000, the level becomes 3, bits 1 and 2 are set, and cellValues[24]
				// becomes 2. cellValues[24] is written only when the level grows.
				int level = 0;
				while (level < 4
						&& highScore >= speedThresholds[level]) {
					if (level >= controlMode)
						GameEngine.level |= 1 << level;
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
						boostLevel |= 1 << level;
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
					if (level >= numCars)
						newCarBits |= 1 << level;
					level++;
				}
				if (numCars < level) {
					cellValues[26] = level - numCars;
					numCars = level;
				}
				// Bit b of each car's masks maps to row b + 1. A column-1 value of 65535 means the
				// row is never unlocked by score. Any other row unlocks when that value times 1000
				// is below highScore: 50 unlocks at a highScore of 60000 but not at 50000. Each
				// newly unlocked row sets its bit in ownedBits and scores and adds one to
				// cellValues[27].
				for (int carIndex = 0; carIndex < 10; carIndex++) {
					for (int bit = 0; bit < 32; bit++) {
						if (carData[carIndex][bit + 1][1] != 65535
								&& (primaryMasks[carIndex] & 1 << bit) == 0
								&& carData[carIndex][bit + 1][1] * 1000 < highScore) {
							cellValues[27]++;
							primaryMasks[carIndex] |= 1 << bit;
							savedValues[carIndex] |= 1 << bit;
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
					glyphCursor.animData = spriteSets[0];
					glyphCursor.palette = 0;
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
		glyphCursor.frameImage = null;
		glyphCursor.animData = null;
		enemySlot.frameImage = null;
		enemySlot.animData = null;
		if (full) {
			if (spriteSets[1] != null) {
				spriteSets[1].clear();
				spriteSets[1] = null;
			}
			if (spriteSets[2] != null) {
				spriteSets[2].clear();
				spriteSets[2] = null;
			}
			if (spriteSets[3] != null) {
				spriteSets[3].clear();
				spriteSets[3] = null;
			}
		}
		if (spriteSets[4] != null) {
			spriteSets[4].clear();
			spriteSets[4] = null;
		}
		// These are menu item sets 5 to 14, which case 11 built.
		for (int i = 0; i < 10; i++) {
			if (spriteSets[i + 5] != null) {
				spriteSets[i + 5].clear();
				spriteSets[i + 5] = null;
			}
		}
		if (spriteSets[41] != null) {
			spriteSets[41].clear();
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
			for (int j = 0; j < carImageIds[i].length; j++)
				clearFrameImages(carImageIds[i][j]);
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
			glyphCursor.animData = spriteSets[0];
			glyphCursor.palette = 0;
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
    /*
     * Shared static state and helpers for a canvas-based driving game. The menu code keeps a stack of
     * contexts and cursor positions so sub-menus can be entered and left. Sine and cosine come from a
     * 16.16 fixed-point polynomial that is baked into a 256-step lookup table. Each car's part choices
     * are packed into one int per car type and turned into the stat texts shown on screen. Collisions
     * are sorted into numbered events, and `onEvent` turns each event into score, bonus time,
     * wanted-level progress, per-event statistics and an on-screen message.
     */


  // loads (true) or releases (false) the sprites bound to the slots
  private static void updateSlotSprites(boolean load) {
    // On load, a first pass loads each missing sprite and drops its raw data. A second pass builds
    // an animation at index slot + 5, and a third pass releases the sprites and discards the slot
    // table. After a load `slotSprites` is null, so any further call needs it set again first.
    int[] colors = new int[1];
    if (load) {
      for (int slot = 0; slot < slotSprites.length; slot++) {
        if (slotSprites[slot] != null) {
          byte spriteId = slotSprites[slot][1];
          if (frameImages[spriteId][0] == null) {
            createFrameImage(spriteId, 0, 1);
            tileData[spriteId] = null;
          }
        }
      }
      System.gc();
    }
    for (int slot = 0; slot < slotSprites.length; slot++) {
      if (slotSprites[slot] != null) {
        byte animId = slotSprites[slot][0];
        byte spriteId = slotSprites[slot][1];
        byte color = slotSprites[slot][2];
        if (load) {
          colors[0] = color;
          // Sprite 102 is built with 3 layers and every other sprite with 5.
          int layers = 5;
          if (spriteId == 102) {
            layers = 3;
          }
          loadSpriteSet(slot + 5, animId, colors, layers);
        } else {
          initFlag(spriteId, true, -1);
          addSectionSprite(animId, null);
        }
        // Extra animations are only torn down here (flag bit 2 set and a non-negative id); loading
        // never creates them in this method.
        if ((frameFlags[slot] & 2) != 0 && dependencies[slot] != null) {
          byte extraAnimId = dependencies[slot][0];
          byte extraSpriteId = dependencies[slot][1];
          if (extraAnimId >= 0 && !load) {
            initFlag(extraSpriteId, false, 0);
            addSectionSprite(extraAnimId, null);
          }
        }
      }
    }
    if (load) {
      for (int slot = 0; slot < slotSprites.length; slot++) {
        if (slotSprites[slot] != null) {
          byte spriteId = slotSprites[slot][1];
          if (frameImages[spriteId][0] != null) {
            clearFrameImages(spriteId);
          }
          slotSprites[slot] = null;
        }
      }
      slotSprites = null;
    }
    System.gc();
  }

  // mixes two RGB colors, amount is the weight of the first one (0..255)
  static final int blendColor(int color1, int color2, int amount) {
    // Only the top end is clamped, so amount must not be negative. Example: red 0xFF0000 blended
    // with blue 0x0000FF at 128 gives red 255*128/255 = 128 and blue 255*127/255 = 127, which is
    // 0xFF80007F with opaque alpha.
    if (amount > 255) {
      amount = 255;
    }
    return 0xff000000
        | (((color1 >> 16 & 0xff) * amount / 255 + (color2 >> 16 & 0xff) * (255 - amount) / 255) << 16)
        | (((color1 >> 8 & 0xff) * amount / 255 + (color2 >> 8 & 0xff) * (255 - amount) / 255) << 8)
        | ((color1 & 0xff) * amount / 255 + (color2 & 0xff) * (255 - amount) / 255);
  }

  // 16.16 fixed point multiplication
  static int fixedMul(int a, int b) {
    // The product is widened to long before shifting, so values that overflow int midway still
    // work. Example: 2.0 (131072) times 1.5 (98304) gives 196608, which is 3.0.
    return (int) (((long) a * b) >> 16);
  }

  // polynomial sine approximation, angle in 16.16 radians (0..2*pi)
  static int fixedSin(int angle) {
    int sign = 1;
    // Symmetry folds the angle into 0..pi/2 and records the sign. Angles in (pi, 3pi/2] become
    // angle - pi, and angles above 3pi/2 become 2pi - angle, both negated.
    if (angle > fixedHalfPi && angle <= fixedPi) {
      angle = fixedPi - angle;
    } else if (angle > fixedPi && angle <= fixedPi + fixedHalfPi) {
      angle -= fixedPi;
      sign = -1;
    } else if (angle > fixedPi + fixedHalfPi) {
      angle = (fixedPi << 1) - angle;
      sign = -1;
    }
    int square = fixedMul(angle, angle);
    // Evaluates x*(1 + x^2*(-c3 + c5*x^2)) in Horner form, with c3 = 10882/65536 (about 1/6) and
    // c5 = 498/65536.
    return sign * fixedMul(fixedMul(fixedMul(498, square) - 10882, square) + 65536, angle);
  }

  // 256 steps per full turn, extra entries cover the cosine offset
  private static void initSinTable() {
    try {
      sinTable = new short[320];
      for (int i = 0; i < 320; i++) {
        // Entry i stands for i*2pi/256. For example, i = 64 gives 102943, which equals
        // `fixedHalfPi`, so the polynomial runs unfolded.
        int angle = (i * fixedPi << 1) / 256;
        // The 16.16 result is divided by 32, so 1.0 is stored as 2048. Entry 64 holds about 2048.
        sinTable[i] = (short) ((fixedSin(angle) >> 4) / 2);
      }
    } catch (Exception e) {}
    System.gc();
  }

  static final int cos(int angle) {
    // Adding 64 shifts by a quarter turn, and masking with 0xff wraps into 0..255. For example,
    // cos(0) reads entry 64 and returns about 4096, since the entry is doubled.
    return sinTable[((angle << 8 >> 8) + 64) & 0xff] << 1;
  }

  static final int sin(int angle) {
    // The index is the low 24 bits of angle, sign-extended, so the caller must pass an angle
    // already inside the table (0..319). The result is scaled so 4096 means 1.0.
    return sinTable[angle << 8 >> 8] << 1;
  }

  static final void drawSeparator(int x, int y) {
    graphics.setColor(0);
    // Black lines just above and below the separator image at row y.
    graphics.drawLine(0, y - 1, 128, y - 1);
    drawImage(frameImages[3][0], 0, y, 20);
    graphics.drawLine(0, y + 1, 128, y + 1);
  }

  static final void drawMenuHighlight(int x, int y, int lineHeight, boolean showIcon) {
    graphics.setColor(0);
    // The bar is centred on the selected row's middle at y + 1 + lineHeight*menuIndex, and is the
    // font height plus 2 tall across the full 128-pixel width.
    fillClippedRect(0, y + 1 + lineHeight * cursor - charMetrics[0][1] / 2, 128, charMetrics[0][1] + 2);
    drawImage(frameImages[4][0], x, y + 1 + lineHeight * cursor - charMetrics[0][1] / 2, 20);
    drawImage(frameImages[4][0], x, y + 1 + lineHeight * cursor + charMetrics[0][1] / 2, 20);
    if (showIcon) {
      enemySlot.animData = spriteSets[3];
      enemySlot.setAnimation(1);
      enemySlot.drawFrame(x, y + 1 + lineHeight * cursor);
    }
  }

  static final void drawMenuBar(int y, int lineHeight) {
    graphics.setColor(0);
    // Outline of height equal to the font height, then a fill one pixel inside it, both at the
    // selected row.
    graphics.drawRect(12, y + 1 + lineHeight * cursor - charMetrics[0][1] / 2, 104, charMetrics[0][1]);
    graphics.setColor(2043745);
    graphics.fillRect(13, y + 2 + lineHeight * cursor - charMetrics[0][1] / 2, 103, charMetrics[0][1] - 1);
  }

  // -1 hides the soft key on that side
  static final void drawSoftKeys(int rightText, int leftText) {
    enemySlot.animData = spriteSets[3];
    // Soft-key labels are drawn with `animations[1]`, and the lines at the end put `textPlayer`
    // back to `animations[0]` for later text.
    glyphCursor.animData = spriteSets[1];
    glyphCursor.palette = 0;
    if (rightText != -1) {
      enemySlot.setAnimation(3);
      enemySlot.drawFrame(127, 159);
      drawTextBytes(textStrings[rightText], 1, 119, 158, 40);
    }
    if (leftText != -1) {
      enemySlot.setAnimation(2);
      enemySlot.drawFrame(1, 159);
      drawTextBytes(textStrings[leftText], 1, 8, 158, 36);
    }
    glyphCursor.animData = spriteSets[0];
    glyphCursor.palette = 0;
  }

  static final boolean anyKeyPressed() {
    // Index 0 is never checked.
    for (int i = 1; i < 15; i++) {
      if (keyStates[i] < 0) {
        return true;
      }
    }
    return false;
  }

  static final void clearKeys() {
    for (int i = 1; i < 15; i++) {
      keyStates[i] = 0;
    }
  }

  // returns 1 on select, -1 on back, 0 otherwise
  static final int handleMenuInput(int itemCount, int soundFlags) {
    // Only one key is acted on per call, in this order: key 1 moves up, key 2 moves down, keys 7
    // or 8 select, and key 9 goes back. Up and down wrap: with 5 items, up from 0 lands on 4.
    if (keyStates[1] < 0) {
      cursor = cursor == 0 ? itemCount - 1 : cursor - 1;
      return 0;
    }
    if (keyStates[2] < 0) {
      cursor = cursor == itemCount - 1 ? 0 : cursor + 1;
      return 0;
    }
    if (keyStates[7] >= 0 && keyStates[8] >= 0) {
      if (keyStates[9] < 0) {
        // Bit 2 of `soundFlags` plays the back sound and bit 1 plays the select sound.
        if ((soundFlags & 2) != 0) {
          playMusic(3, 1);
        }
        return -1;
      }
      return 0;
    }
    if ((soundFlags & 1) != 0) {
      playMusic(3, 1);
    }
    return 1;
  }

  static final void enterSubMenu() {
    glyphCursor.animData = spriteSets[0];
    glyphCursor.palette = 0;
    if (infoLines != null) {
      for (int i = 0; i < infoLines.length; i++) {
        infoLines[i] = null;
      }
    }
    if (infoImages != null) {
      for (int i = 0; i < infoImages.length; i++) {
        infoImages[i] = null;
      }
    }
    // Saves the cursor at the current depth, then records `menuContext` at the new depth, so the
    // caller sets `menuContext` to the sub-menu before calling. `menuTexts` keeps its array, with
    // only its entries cleared.
    savedCursors[stackDepth] = cursor;
    infoImages = null;
    paused = false;
    cursor = 0;
    subCursor = 0;
    stackDepth++;
    bonusTable[stackDepth] = hintKey;
    System.gc();
  }

  static final void leaveSubMenu() {
    if (infoLines != null) {
      for (int i = 0; i < infoLines.length; i++) {
        infoLines[i] = null;
      }
    }
    if (infoImages != null) {
      for (int i = 0; i < infoImages.length; i++) {
        infoImages[i] = null;
      }
    }
    infoImages = null;
    paused = true;
    cursor = 0;
    subCursor = 0;
    // Requires `menuDepth` > 0. Restores the parent's context and its cursor row, and sets
    // `menuBack` so `getMenuScrollY` scrolls the other way.
    bonusTable[stackDepth] = 0;
    stackDepth--;
    hintKey = bonusTable[stackDepth];
    cursor = savedCursors[stackDepth];
    System.gc();
  }

  static final int getMenuScrollY(int rows) {
    if (paused) {
      int offset;
      // When going back the offset is scrollBase - 1 - rows, clamped at 0, and negated. Example:
      // rows 3 and `scrollBase` 10 give 6, so -120.
      if ((offset = -rows + (levelIndex - 1)) < 0) {
        offset = 0;
      }
      return -offset * 20;
    }
    int offset;
    // When entering the offset is rows - 7 + scrollBase - 1, clamped at 0, in 20-pixel steps.
    // Example: rows 3 and `scrollBase` 10 give 5, so 100.
    if ((offset = rows - 7 + (levelIndex - 1)) < 0) {
      offset = 0;
    }
    return offset * 20;
  }

  // each car keeps its chosen parts as 8 groups of 4 bits
  static void decodePartBits() {
    int carType = carSettings[0];
    // Set bit i gives group i/4 the value i%4. Example: 0x21 sets group 0 to 0 (bit 0) and group 1
    // to 1 (bit 5). If a group has several bits the highest wins, and a group with none keeps its
    // old value.
    for (int i = 0; i < 32; i++)
      if ((secondaryMasks[carType] & (1 << i)) != 0)
        carSettings[4 + (i / 4)] = i % 4;
  }

  static void encodePartBits() {
    int carType = carSettings[0];
    for (int i = 0; i < 8; i++) {
      int cpv = carSettings[i + 4];
      // Clears the group's 4 bits and sets bit cpv. cpv must be 0..3 or the bit lands in the next
      // group. Example: `carSettings[5]` = 2 sets bit 6.
      secondaryMasks[carType] &= ~(15 << (i << 2));
      secondaryMasks[carType] |= 1 << ((i << 2) + cpv);
    }
  }

  static final void loadCarParts() {
    try {
      int carType = carSettings[0];
      for (int part = 0; part < carImageIds[carType].length; part++) {
        if (part == 0) {
          int color;
          // Locked car types use the default body color from `carStats`; unlocked ones use the
          // chosen value in `carSettings[4]`.
          if (carType >= numCars) {
            color = carData[carType][0][6];
          } else {
            color = carSettings[4];
          }
          createFrameImage(carImageIds[carType][part], color, 1);
        } else if (part == 1) {
          createFrameImage(carImageIds[carType][part], 0, 1);
        } else if (part == 2 && carSettings[7] != 0) {
          createFrameImage(carImageIds[carType][part], carSettings[7] - 1, 1);
        } else if (part == 3 && carSettings[6] != 0) {
          createFrameImage(carImageIds[carType][part], carSettings[6] - 1, 1);
        }
      }
    } catch (Exception e) {
    }
  }

  static final void updateCarStatTexts(int carType) {
    int speedBonus = 0;
    int powerBonus = 0;
    int accelBonus = 0;
    int weightBonus = 0;
    if (carType < numCars) {
      for (int part = 1; part < 8; part++) {
        int choice = carSettings[part + 4];
        int upgrade;
        // Each part's options take four rows after row 0, so choice c of part p is row 4p + 1 + c,
        // and column 2 holds the packed upgrade.
        if ((upgrade = carData[carSettings[0]][(part << 2) + 1 + choice][2]) != 0) {
          // upper 3 bits hold the kind of upgrade, the rest its value
          int kind = (upgrade & 0xe000) >> 13;
          // Lower 13 bits are a percentage. Example: 0x2005 is kind 1 with value 5, adding 5% to
          // speed and power.
          int value = upgrade & ~0xe000;
          if (kind == 0) {
            accelBonus -= value / 2;
            powerBonus += value;
          } else if (kind == 1) {
            speedBonus += value;
            powerBonus += value;
          } else if (kind == 2) {
            weightBonus += value;
            accelBonus += value / 2;
          } else if (kind == 3) {
            weightBonus -= value;
            accelBonus -= value / 2;
          }
        }
      }
      // Each bonus is a percentage of the base stat. Example: base 200 with +5 gives 200 + 10 =
      // 210.
      int speed = carData[carType][0][0] + carData[carType][0][0] * speedBonus / 100;
      int power = carData[carType][0][3] + carData[carType][0][3] * powerBonus / 100;
      int accel = carData[carType][0][4] + carData[carType][0][4] * accelBonus / 100;
      int weight = carData[carType][0][5] + carData[carType][0][5] * weightBonus / 100;
      if (!useMetric) {
        // Converts km/h to mph with integer math. Example: 210*62139/100000 = 130.
        speed = speed * 62139 / 100000;
      }
      infoLines[0] = speed + (useMetric ? " KM/H" : " MPH");
      infoLines[1] = engineLayouts[carData[carType][0][2]] + carData[carType][0][1] + " " + power + " HP";
      infoLines[2] = weight + " KG";
      // Acceleration is kept in tenths of a second, so 57 is shown as "5,7 S".
      infoLines[3] = accel / 10 + "," + accel % 10 + " S";
      return;
    }
    // Locked cars hide all four stats; `menuTexts` must have at least four entries.
    infoLines[0] = "????";
    infoLines[1] = "????";
    infoLines[2] = "????";
    infoLines[3] = "????";
  }

  static final void drawCar(int carType, int x, int y) {
    // Uses `animations[carType + 5]`, the same offset `updateSlotSprites` uses when it creates
    // slot animations. Layers are drawn base first, then the optional part from `carSettings[6]`,
    // the variant from `carSettings[5]`, and the optional part from `carSettings[7]`.
    enemySlot.animData = spriteSets[carType + 5];
    enemySlot.setAnimation(0);
    enemySlot.drawFrame(x, y);
    if (carSettings[6] != 0) {
      enemySlot.setAnimation(5);
      enemySlot.drawFrame(x, y);
    }
    enemySlot.setAnimation(2 + carSettings[5]);
    enemySlot.drawFrame(x, y);
    if (carSettings[7] != 0) {
      enemySlot.setAnimation(6);
      enemySlot.drawFrame(x, y);
    }
  }

  private static void addEventScore(boolean canLose, int points, int bonus, int progress, int statIndex, int countIndex) {
    // Points are doubled while `doubleScoreTimer` runs. Bonus time and wanted progress are always
    // added, whatever the mode.
    int amount = points * (doubleScoreTimer > 0 ? 2 : 1);
    altitude += bonus;
    wantedProgress += progress;
    // In mode 3, events marked `canLose` subtract, and score stays at least 0. A negative points
    // value such as -250 therefore raises the score by 250, or by 500 while doubled.
    if (carSettings[2] == 3 && canLose) {
      if ((score -= amount) < 0) {
        score = 0;
      }
      if (Math.abs(points) != 2000) {
        Math.abs(points);
      }
      cellValues[statIndex] -= amount;
    } else {
      score += amount;
      cellValues[statIndex] += amount;
    }
    // `countIndex` -1 means the event has no counter slot.
    if (countIndex != -1) {
      cellValues[countIndex]++;
    }
  }

  static final void onEvent(int event) {
    int mode = carSettings[2];
    switch (event) {
      case 1:
        // Continuous events add `frameDelta` and pay once per full second, keeping the remainder.
        // Example: at 300 ms frames the fourth frame reaches 1200, pays, and leaves 200.
        if ((flyingLowTimer += timeStep) > 1000) {
          flyingLowTimer -= 1000;
          addEventScore(false, 25, 2, 3, 13, 12);
        }
        break;
      case 2:
        if ((flyingMedTimer += timeStep) > 1000) {
          flyingMedTimer -= 1000;
          addEventScore(false, 50, 3, 4, 15, 14);
        }
        break;
      case 3:
        addEventScore(false, 10, 2, 1, 17, -1);
        break;
      case 4:
        if (player.speed > 0 && (cameraXMin += timeStep) > 1000) {
          cameraXMin -= 1000;
          addEventScore(true, 10, 2, 2, 16, -1);
        }
        break;
      case 5:
        if (player.speed > 0 && (brakeTimer += timeStep) > 1000) {
          brakeTimer -= 1000;
          addEventScore(true, 5, 1, 1, 16, -1);
        }
        break;
      case 6:
        if (player.speed > 14222) {
          // Progress grows by 1 per 256 speed units above 14222. Example: speed 16782 adds 10.
          addEventScore(false, 50, 3, 1 * ((player.speed - 14222) / 256), 17, -1);
        }
        break;
      case 8:
        if (mode != 3 && player.speed > 10667) {
          // Example: speed 13227 gives (2560 >> 8)*10 + 50 = 150 points. It also starts a 4000 ms
          // crash state.
          crashBonus = (short) (((player.speed - 10667) >> 8) * 10 + 50);
          addEventScore(true, crashBonus, 5, 2, 19, -1);
          playMusic(17, 1);
          gameOver = true;
          skidAmount = 4000;
        }
        break;
      case 9:
        addEventScore(true, 100, 2, 4, 11, 10);
        break;
      case 10:
      case 25:
        addEventScore(true, 50, 5, 4, 9, 8);
        break;
      case 11:
      case 12:
      case 13:
      case 14:
      case 27:
        {
          int points = 250;
          if (event == 27) {
            points = -250;
            // Event 27 scores like event 14 with negative points, and is then shown as event 14.
            event = 14;
          }
          addEventScore(true, points, 5, 15, 7, 6);
          break;
        }
      case 15:
      case 16:
        addEventScore(true, 250, 5, 6, 7, 6);
        break;
      case 18:
      case 19:
      case 24:
        {
          int points = 2000;
          if (event == 24) {
            points = -2000;
          }
          addEventScore(true, points, 15, 200, 5, 4);
          break;
        }
      case 20:
      case 21:
        addEventScore(true, 3000, 20, 200, 1, 0);
        break;
      case 22:
        addEventScore(true, 250, 5, 6, 3, 2);
        break;
      case 23:
        addEventScore(true, 2000, 15, 40, 1, 0);
        break;
      case 26:
        // Returns before the caps and the message once the repeat count reaches 2.
        if (currentLap >= 2) {
          return;
        }
        break;
      default:
        break;
    }
    // Bonus time is capped at 500.
    if (altitude > 500) {
      altitude = 500;
    }
    if (gear >= 8) {
      wantedProgress = 0;
      gear = 8;
    } else if (wantedProgress >= 100) {
      // Whole hundreds of progress become levels and the rest is discarded. Example: progress 250
      // adds 2 levels and leaves 0. Level is capped at 8.
      wantedProgress /= 100;
      gear += wantedProgress;
      wantedProgress = 0;
      if (gear > 8) {
        gear = 8;
      }
    }
    // show the event message unless a more important one is still visible
    if (event >= 1 && (eventMessageTimer <= 0 || event + 19 - 1 > messageId)) {
      // Events 1 to 5 show only once the message timer is at -3000 or below.
      if (event <= 5 && eventMessageTimer > -3000) {
        return;
      }
      messageId = event + 19 - 1;
      eventMessageTimer = 1000;
    }
  }

  static final void dropWantedLevel() {
    // Captures the bar's current position only when no drop is already running. Example: level 3
    // with progress 50 gives 9 + 22 + 5 = 36.
    if (cooldown <= 0) {
      if (gear > 0) {
        deathTimer = 9 + (gear - 1) * 11 + wantedProgress * 11 / 100;
      } else {
        deathTimer = wantedProgress * 9 / 100;
      }
      revBarAnimWidth = deathTimer;
    }
    cooldown = 4000;
    if (--gear > 0) {
      // The target is the start of the new level, or 0 once the level reaches 0.
      revBarWidth = 9 + (gear - 1) * 11;
      return;
    }
    revBarWidth = 0;
  }

  static final void startWantedBarAnim() {
    totalDistance = 1800;
    if (revBarAnimWidth != 0) {
      displayRate = revBarAnimWidth;
      // Animates over 22 units, two levels' worth, from the captured start, or from the target
      // when the start is 0.
      wantedBarTo = revBarAnimWidth + 22;
      return;
    }
    displayRate = revBarWidth;
    wantedBarTo = revBarWidth + 22;
  }

  static final void countTakedown(Vehicle car) {
    if (car.kind != 3) {
      if (car.kind != 1) {
        return;
      }
      int rank;
      // Type 1 cars whose model rank is 1..3 count twice, other type 1 cars and type 3 cars count
      // once, and all other types add nothing.
      if ((rank = Vehicle.vehicleData[car.slot][6] + 1) >= 1 && rank <= 3) {
        dirX += 2;
        return;
      }
    }
    dirX++;
  }

  static final void onCollision(Vehicle car, Vehicle other) {
    int mode = carSettings[2];
    // When the first car has type 0, the event depends on whether the other car still has health,
    // its type, the mode, and its direction, age or impact speed.
    if (car.kind == 0) {
      if (other.getHealth() > 0) {
        if (other.kind == 2) {
          if (mode == 3) {
            onEvent(25);
            return;
          }
          onEvent(10);
          return;
        }
        if (other.kind == 1) {
          if (mode == 3) {
            if (other.slot == 0) {
              onEvent(27);
              return;
            }
            onEvent(22);
            return;
          }
          if (other.mode == 1) {
            // Same-direction hits are split at an `impactSpeed` of 800, and other hits at an age
            // of 1400.
            if (impactSpeed < 800) {
              onEvent(12);
              return;
            }
            onEvent(11);
            return;
          }
          if (other.aggroTimer < 1400) {
            onEvent(13);
            return;
          }
          onEvent(14);
          return;
        }
        if (other.kind == 3) {
          if (other.aggroTimer < 1400) {
            onEvent(15);
            return;
          }
          onEvent(16);
          return;
        }
        onEvent(9);
        return;
      }
      // The other car has no health left. In mode 3 the event depends on model 0; in mode 2 the
      // hit also counts as a takedown.
      if (mode == 3) {
        if (other.slot == 0) {
          onEvent(24);
          return;
        }
        onEvent(23);
        return;
      }
      if (mode == 2) {
        countTakedown(other);
      }
      if (other.kind == 3) {
        onEvent(20);
        return;
      }
      // Types other than 1 and 3 raise no event here.
      if (other.kind == 1) {
        onEvent(18);
        return;
      }
    } else if (other.kind == 0 && mode == 2) {
      // Event 17 has no scoring case, so it only runs the caps and message logic in `onEvent`.
      onEvent(17);
    }
  }
    /*
     * Runs a Java ME game's central canvas: per-frame enemy spawning, resource pack reading, sprite
     * pre-rendering, MIDI playback and bitmap-font text layout, all kept in static fields shared
     * across calls. Pack access is a single forward-reading stream: openResource reads the offset
     * table, then seekResource and the read helpers advance readPosition, which must track the stream
     * exactly for later seeks to land correctly. loadSpriteSet and loadMusic both use that stream;
     * loadMusic releases it afterwards. The graphics field is the shared drawing target, so
     * loadSpriteSet swaps it to an offscreen image and restores it.
     */


	
/**
 * Called with the elapsed renderTime to spawn chasers, rivals, oncoming traffic and a pursuing cop
 * depending on the mode in carSettings[2]. Timers accumulate renderTime and fire at 5000 or 10000.
 */
static final void updateTracks(int renderTime){
		if (carSettings[2] == 1){
			//	type activation
			if (hintKey == 44){
				int source;
				// The assignment to source happens inside the condition; source 0 enables only
				// chasers, 1 only rivals, 2 both. A timer grows only while its pool slot is
				// inactive and its other checks pass.
				if (((source = carSettings[3]) == 0 || source == 2) && !effectPool.active && (leftTimer += renderTime) >= 5000){
					Vehicle.spawnChaser();
					leftTimer = 0;
				}
				if ((source == 1 || source == 2) && !menuPool.active && (rightTimer += renderTime) >= 5000){
					Vehicle.spawnRival();
					rightTimer = 0;
				}
			}
			
			//	simple cop activation
			if (currentLap == 2 && player.trackPos == 3 && !buttonGroup[0].active && difficulty < finalStage){
				// Overwrites the shared template in vehicleData[0] before placing the cop, so any
				// later use of slot 0 sees these values.
				Vehicle.vehicleData[0][0] = 243;
				Vehicle.vehicleData[0][1] = 0;
				Vehicle.vehicleData[0][2] = 300000;
				Vehicle.vehicleData[0][3] = 150;
				Vehicle.vehicleData[0][5] = 130;
				Vehicle.vehicleData[0][4] = 130;
				// Raises stat 4 by half with integer math, e.g. 200 * 150 / 100 = 300.
				buttonGroup[0].stats[4] *= 150;
				buttonGroup[0].stats[4] /= 100;
				buttonGroup[0].slot = 0;
				buttonGroup[0].active = true;
				buttonGroup[0].setPosition(player.trackPos, player.progress, difficulty * 1000);
				buttonGroup[0].setMode(3);
				buttonGroup[0].speed = player.speed;
				buttonGroup[0].resetHealth();
			}
			// From phase 2 on, once the cop slot is inactive, the intro flag is set.
			if (currentLap >= 2 && !buttonGroup[0].active)
				introPlaying = true;
			// Fires at track position 1 and every multiple of 50 while moving in early phases; the
			// return skips the rest of this update.
			if ((player.trackPos % 50 == 0 || player.trackPos == 1) && player.trackPos != 0 && currentLap < 2 && player.speed != 0
				&& messageId != 38 && messageId != 39 && messageId != 44){
				onEvent(26);
				return;
			}
		} else if (carSettings[2] == 0 || carSettings[2] == 2){
			// Clamping prevAltitude down when altitude falls means a later climb back over a
			// threshold spawns again.
			if (prevAltitude > altitude)
				prevAltitude = altitude;
			// Spawns fire only on the frame a threshold is crossed: with prevAltitude 180 and
			// altitude 200 a chaser spawns once; next frame prevAltitude is 200 and nothing
			// happens.
			if (altitude >= 190 && altitude < 345){
				if (prevAltitude < 190)
					Vehicle.spawnChaser();
			} else if (altitude >= 345 && altitude < 420){
				if (prevAltitude < 345)
					Vehicle.spawnRival();
			} else if (altitude >= 420 && altitude < 500){
				// Between 420 and 500, after the first frame above 420, the timer counts up to
				// 5000 and then an oncoming vehicle spawns if the track or phase limits allow.
				if (prevAltitude > 420 && rightTimer < 5000)
					rightTimer += renderTime;
				else if (player.trackPos <= finalStage - 20 || currentLap < minLevel){
					Vehicle.spawnRandomCar();
					rightTimer = 0;
				}
			} else if (altitude >= 500){
				// Above 500 a rival spawn is requested every frame, while a chaser waits for 10000
				// of accumulated time with its pool slot inactive.
				if (effectPool.active)
					leftTimer = 0;
				else if (leftTimer >= 10000){
					Vehicle.spawnChaser();
					leftTimer = 0;
				} else
					leftTimer += renderTime;
				Vehicle.spawnRival();
			}
			prevAltitude = altitude;
		}
	}
	

	/**
	 * Does nothing when no resource is open; close errors are swallowed so the state is always
	 * reset.
	 */
	static final void releaseResource(){
		if (currentResource != null){
			try{
			
				if (packStream != null){
					packStream.close();
					packStream = null;
				}
	
			} catch (Exception e){}
			readPosition = -1;
			currentResource = null;
			System.gc();
		}
	}

	
	/**
	 * The early return compares by reference, so only the same String object counts as already
	 * open.
	 */
	static final boolean openResource(String path){
		if (path == currentResource && readPosition != -1)
			return true;
		releaseResource();
		if (readBuffer == null)
			readBuffer = new byte[1024];
		currentResource = path;
		try{
		
			packStream = (currentResource.getClass()).getResourceAsStream(path);
			// The pack header is little-endian: a 2-byte entry count, then one 4-byte offset per
			// entry relative to dataStart.
			resourceCount = (packStream.read() & 0xFF) | ((packStream.read() & 0xFF) << 8);
			// With 3 entries, dataStart = 2 + 3 * 4 = 14.
			dataStart = 2 + (resourceCount << 2);
			resourceOffsets = new int[resourceCount];
			resourceSizes = new int[resourceCount];
			for (int i = 0; i < resourceCount; i++){
				resourceOffsets[i] = ((packStream.read() & 0xFF) | ((packStream.read() & 0xFF) << 8)
					| (((packStream.read() & 0xFF) << 16) | ((packStream.read() & 0xFF) << 24)));
				// Each size is the gap between consecutive offsets, filled in one step behind the
				// loop.
				if (i != 0)
					resourceSizes[i - 1] = resourceOffsets[i] - resourceOffsets[i - 1];
			}
			readPosition = dataStart;
			return true;
		} catch (Exception e){
			return false;
		}
	}

	static final void seekResource(int resourceIndex){
		int seekTarget;
		if (resourceIndex < 0 || resourceIndex >= resourceCount)
			return;
		// Out-of-range indexes return silently, leaving the stream where it was.
		seekTarget = resourceOffsets[resourceIndex] + dataStart;
		try{
			//	skip forward when the target lies ahead of the current position
			if (seekTarget >= readPosition){
				// Forward targets are reached by reading and discarding bytes, since the stream is
				// only read forward.
				skipBytes(seekTarget - readPosition);
				return;

			}
				
			
			try{
			//	else reopen the pack and read up to the target position
				if(packStream != null) {
					packStream.close();
					packStream = null;
				}
		
			} catch (Exception e){}

			System.gc();
			// Backward targets reopen the pack from byte 0 and read up to the target; readPosition
			// is set to the target before the bytes are actually consumed.
			packStream = (currentResource.getClass()).getResourceAsStream(currentResource);
			readPosition = seekTarget;
				
				
			// Reads in 1024-byte chunks through readBuffer; a target of 2500 takes two full chunks
			// and then 452 bytes.
			while (seekTarget > 1024){
				packStream.read(readBuffer, 0, 1024);
				seekTarget -= 1024;
			}
			if (seekTarget > 0)
				packStream.read(readBuffer, 0, seekTarget);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * readPosition advances by the requested count, not by the value read returns.
	 */
	static final int readBytes(byte[] buffer, int count){
		int result = 0;
		try{
			result = packStream.read(buffer, 0, count);
		} catch (Exception e){
			e.printStackTrace();
		}
		readPosition += count;
		return result;
	}

	private static int readBytesAt(byte[] buffer, int offset, int length){
		int result = 0;
		try{
			result = packStream.read(buffer, offset, length);
		} catch (Exception e){
			e.printStackTrace();
		}
		readPosition += length;
		return result;
	}

	/**
	 * Masks to 0..255; an end-of-stream -1 would come back as 255.
	 */
	static final int readUnsignedByte(){
		try{
			readPosition++;
			return packStream.read() & 0xFF;
		} catch (Exception e){ 
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Returns the raw read value, so end of stream gives -1; exceptions give 0.
	 */
	private static int readByte(){
		try{
			readPosition++;
			return packStream.read();
		} catch (Exception e){
			e.printStackTrace();
		}
		return 0; 
	}

	static final short readShort(){
		try{
			readPosition += 2;
			// Little-endian and sign-extended by the cast: bytes 0xFE, 0xFF give -2.
			return (short) ((packStream.read() & 0xFF) | ((packStream.read() & 0xFF) << 8));
		} catch (Exception e){ 
			e.printStackTrace();
		}

		return 0;
	}

	private static int readUnsignedShort(){
		try{
			readPosition += 2;
			return (packStream.read() & 0xFF) | ((packStream.read() & 0xFF) << 8);
		} catch (Exception e){ 
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Discards bytes through readBuffer in 1024-byte chunks, updating readPosition up front.
	 */
	private static void skipBytes(int length){
		try{
			readPosition += length;
			while (length > 1024){
				packStream.read(readBuffer, 0, 1024);
				length -= 1024;
			}
			if (length > 0)
				packStream.read(readBuffer, 0, length);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	

	
	/**
	 * Pre-renders frames of a sprite set into RGB images, followed by
	 * progressively smaller and tinted variants of each frame.
	 *
	 * @param animIndex	the slot the rendered frames are stored in
	 * @param spriteId	the index of the sprite being converted in the sprite array
	 */
	private static void loadSpriteSet(int animIndex, int spriteId, int[] animList, int paletteCount){
		//	copy the current rendering state
		int[] bounds = new int[4];
		AnimationData item = spriteSets[spriteId];

		// Saved because the loop points graphics at each offscreen image so the shared drawing
		// helpers render there.
		Graphics prevGraphics = graphics;

		//	initialize the arrays
		frameData[animIndex] 	= new int[animList.length][];
		frameTable[animIndex] 	= new int[animList.length];
		animTable[animIndex] 	= new int[animList.length];

		frameOffsetX[animIndex] = new int[animList.length];
		frameOffsetY[animIndex] = new int[animList.length];
		// One extra slot: entry 0 holds the sprite id and entries 1.. hold the frame ids from
		// animList.
		frameSourceIds[animIndex]= new int[animList.length + 1];

		frameImages2[animIndex]	= new Image[animList.length][];
		for (int n = 0; n < animList.length; n++)
			frameImages2[animIndex][n] = new Image[paletteCount];

		enemySlot.animData = item;

		for (int i = 0; i < animList.length; i++){
			enemySlot.setAnimation(animList[i]);
			enemySlot.setFrameIndex(0);
			
			//	compute the bounding box of the current frame
			AnimationPlayer sprite = enemySlot;
			// Computes the frame's bounding box from the item's byte tables: record fields 3 and 4
			// plus the part offsets give the top-left.
			sprite.frameNumber = (short) sprite.animData.animStarts[sprite.animIndex];
			sprite.loadFrame(true);
			sprite.nodeCursor = sprite.firstNode;
			sprite.spriteIndex = (short) ((sprite.animData.nodeData[sprite.nodeCursor << 2] & 0xFF
				| (sprite.animData.nodeData[(sprite.nodeCursor << 2) + 1] & 0xFF) << 8) & 0x1FFF);
			sprite.flags = (short) ((sprite.animData.sequenceData[sprite.frameNumber * 5 + 1] & 0xFF) >> 5);
			int boundX = sprite.animData.sequenceData[sprite.frameNumber * 5 + 3] + sprite.animData.nodeData[(sprite.nodeCursor << 2) + 2];
			int boundY = sprite.animData.sequenceData[sprite.frameNumber * 5 + 4] + sprite.animData.nodeData[(sprite.nodeCursor << 2) + 3];
			// Flag bit 1 mirrors horizontally, so the box is moved left by the image width from
			// header field 3; bit 2 does the same vertically with field 4.
			if ((sprite.flags & 1) != 0)
				boundX = sprite.animData.sequenceData[sprite.frameNumber * 5 + 3] - sprite.animData.nodeData[(sprite.nodeCursor << 2) + 2]
					- (sprite.animData.frameData[sprite.spriteIndex * 6 + 3] & 0xFF);
			if ((sprite.flags & 2) != 0)
				boundY = sprite.animData.sequenceData[sprite.frameNumber * 5 + 4] + sprite.animData.nodeData[(sprite.nodeCursor << 2) + 3]
					- (sprite.animData.frameData[sprite.spriteIndex * 6 + 4] & 0xFF);
			bounds[0] = boundX;
			bounds[1] = boundY;
			bounds[2] = sprite.animData.frameData[sprite.spriteIndex * 6 + 3] & 0xFF;
			bounds[3] = sprite.animData.frameData[sprite.spriteIndex * 6 + 4] & 0xFF;
		
			int imgWidth 	= enemySlot.frameWidth;
			int imgHeight 	= enemySlot.frameHeight;
			
			// The image takes enemySlot's width and height, which setAnimation is expected to have
			// set for this frame.
			Image img = Image.createImage(imgWidth, imgHeight);
			
			int[] data = new int[imgWidth * imgHeight];
			
			//	render sprite into in-memory buffer over a magenta background
			graphics = img.getGraphics();
			// Magenta fill marks the background; after rendering, every pixel equal to the
			// top-left pixel becomes fully transparent 0.
			graphics.setColor(0xFF00FF);
			fillClippedRect(0, 0, imgWidth, imgHeight);
			int	xOffset	= -bounds[0];
			int	yOffset	= -bounds[1];
			// Shifting by the negated box origin draws the frame with its top-left at the image
			// origin; the offsets are kept for drawing it back in place.
			enemySlot.drawFrame(xOffset, yOffset);
			
			img.getRGB(data, 0, imgWidth, 0, 0, imgWidth, imgHeight);
			
			//	the background color becomes transparent
			int transColor = data[0];
			int pixelCount = imgWidth * imgHeight;
			for (int i2 = 0; i2 < pixelCount; i2++)
				if (data[i2] == transColor)
					data[i2] = 0;
			
			frameData[animIndex][i] = null;
			
			//	declare dimensions
			frameTable[animIndex][i] 	= imgWidth;
			animTable[animIndex][i] 	= imgHeight;
		
			//	declare offset values
			frameOffsetX[animIndex][i] = xOffset;
			frameOffsetY[animIndex][i] = yOffset;
			frameSourceIds[animIndex][i + 1] = animList[i];
			
			if (i == 0)
				frameSourceIds[animIndex][0] = spriteId;
				
			frameImages2[animIndex][i][0] = Image.createRGBImage(data, imgWidth, imgHeight, true);
			//	generate variants
		int fadeStep = 1024 / paletteCount, fade = 1024 - fadeStep;
		for (int i2 = 1; i2 < paletteCount; i2++, fade -= fadeStep){
			int width = (imgWidth * fade) >> 10;
			int height = (imgHeight * fade) >> 10;
			int[] renderData =  new int[width * height];
			//	the first variants stay untinted, the rest fade towards the tint color
			int plainCount = paletteCount;
			// Below 4 variants plainCount equals paletteCount, so every variant is untinted and
			// the divisor paletteCount - plainCount is never reached.
			if (paletteCount >= 4)
				plainCount = 2;
			int tint;
			if (i2 < plainCount)
				tint = 0;
			else{
				// Tint grows quadratically up to 140 of 255: with 4 variants, variant 2 gets step
				// 128 and tint (128*128>>8)*140>>8 = 35, variant 3 gets step 256 and tint 140.
				int step = (i2 - (plainCount - 1) << 8) / (paletteCount - plainCount);
				tint = (step * step >> 8) * 140 >> 8;
			}
			int tintR = colorSelected >> 16 & 0xFF;
			int tintG = colorSelected >> 8 & 0xFF;
			int tintB = colorSelected & 0xFF;
			int tintDivisor = 0xFF - tint;
			//	render the scaled and tinted frame
			for (int curY = 0; curY < height; curY++){
				for (int curX = 0; curX < width; curX++){
					// Nearest-neighbour sampling: each destination pixel maps outward from the
					// centre by 1024/fade back into the full-size source.
					int color = data[(curX - (width >> 1) << 10) / fade + (imgWidth >> 1) + ((curY - (height >> 1) << 10) / fade + (imgHeight >> 1)) * imgWidth];
					if (tint != 0){
						//	separate color values from RGB
						int r = (color >> 16) & 0xFF;
						int g = (color & 0xFF00) >> 8;
						int b = color & 0xFF;
						// Blends each channel toward highColor with weights (255 - tint) and tint,
						// keeping the original alpha.
						r = r * tintDivisor + tintR * tint >> 8;
						g = g * tintDivisor + tintG * tint >> 8;
						b = b * tintDivisor + tintB * tint >> 8;
						//	convert the tinted colors to a single int
						color = (color & 0xFF000000)
						| (r << 16)
						| (b)
						| (g << 8);
					}
					renderData[curX + curY * width] = color;
				}
			}
				frameImages2[animIndex][i][i2] = Image.createRGBImage(renderData, width, height, true);
			}
				
		}
		
		if (spriteSets[spriteId] == null)
			item.clear();
		
		//	revert rendering state
		enemySlot.frameImage = null;
		enemySlot.animData = null;
		graphics = prevGraphics;
		System.gc();
	}
	
	
	/**
	 * Loads all 19 tracks from the music pack into memory once; players are created lazily in
	 * playMusic. Any failure leaves midiData partly filled or null.
	 */
	private static void loadMusic(){
		if (midiData != null)
			return;
	try{
			openResource("/BGM.pak");
			midiData = new byte[19][];
			midiPlayers = new Player[19];
			for (int i = 0; i < 19; i++){
				seekResource(i);
				int index = resourceSizes[i];
				midiData[i] = new byte[index];
				readBytes(midiData[i], index);
			}
			releaseResource();
			System.gc();
		} catch (Exception e){

		}
	}
	
	/**
	 * Plays only when the hintsOn flag is set and tracks are loaded. num is not read here.
	 */
	static final void playMusic(int index,int num){
		try{
			//	a running track is only replaced by one with an equal or lower priority value
			if (hintsOn && midiData != null && index >= 0 && index < 19
				&& (!isAnyMusicPlaying() || (currentMidi != index && midiPriority[index] <= midiPriority[currentMidi]))){

				if (index != currentMidi){

					stopMusic();

					if (midiPlayers[index] == null)
						midiPlayers[index] = Manager.createPlayer(new ByteArrayInputStream(midiData[index]), "audio/midi");
					// MicroEmulator answers a MIDI player it could not open (no audio line) CLOSED;
					// started, it would count as playing for ever and hold the race end: drop it.
					if (midiPlayers[index].getState() == Player.CLOSED) {
						midiPlayers[index] = null;
						return;
					}

					// Tracks 0 and 1 loop forever; setLoopCount(-1) is the MMAPI value for endless
					// looping.
					if (index == 0 || index == 1)
						midiPlayers[index].setLoopCount(-1);
					
				}
				// When index equals currentMidi and nothing is playing, the existing player is
				// restarted without being recreated.
				midiPlayers[index].start();
				currentMidi = index;
		
			}
		
		} catch (Exception e){
			System.out.println("Sound play exception" + index + " " + e);
		}
	}

	/**
	 * Reports true only for the current track whose player is in the STARTED state; any exception
	 * counts as not playing.
	 */
	static final boolean isPlaying(int index){

		if (index == -1)
			return false;
		
		try{

			if(midiPlayers[index] == null || currentMidi != index)
				return false;
			if(midiPlayers[index].getState() == Player.STARTED)
				return true;			
			else
				return false;
		
		} catch (Exception e){
			return false;
		}
	}
		
	/**
	 * Scans every track, but isPlaying can only be true for currentMidi.
	 */
	private static boolean isAnyMusicPlaying(){
		
		if (midiPlayers == null || currentMidi == -1)
			return false;
		for (int i = 0; i < 19; i++){
			if (isPlaying(i))
				return true;
		}
		return false;
	}
	
	static final void stopMusic(){

		try{

			if (midiPlayers == null || currentMidi == -1)
				return;
			else if (midiPlayers[currentMidi] == null)
				currentMidi = -1;
			else{
				midiPlayers[currentMidi].stop();
				// Deallocating releases the player's resources while keeping the object for reuse
				// on the next playMusic of that index.
				midiPlayers[currentMidi].deallocate();
				currentMidi = -1;
			}
		
		} catch (Exception e){

		}
	}
	
	
	
	/**
	 * Right-aligns val's digits in digitBuffer ahead of a suffix of length characters; digits are
	 * made by adding the code of zero.
	 */
	static final void drawNumber(int val, int font, int x, int y, int anchor, int length){
		// Fills from the right: with length 2 and val 305, positions 7, 6, 5 get 5, 0, 3 and
		// positions 4..0 get spaces. A val of 0 still prints one zero.
		for (int i = 0; i < digitBuffer.length - length; i++){
			if (val > 0)
				digitBuffer[digitBuffer.length - (i + 1 + length)] = (byte) ((val % 10) + 48);
			else if (i == 0)
				digitBuffer[digitBuffer.length - (i + 1 + length)] = 48;
			else
				digitBuffer[digitBuffer.length - (i + 1 + length)] = 32;
			val /= 10;
		}
		//	append " $" or the speed unit
		if (length == 2){
			// Length 2 and 4 write their suffix into the last characters; other lengths add none.
			digitBuffer[digitBuffer.length - length] = 32;
			digitBuffer[digitBuffer.length - length + 1] = 36;
		} else if (length == 4){
			int start = digitBuffer.length - length;
			if (useMetric){
				digitBuffer[start] = 75;
				digitBuffer[start + 1] = 77;
				digitBuffer[start + 2] = 47;
				digitBuffer[start + 3] = 72;
			} else{
				digitBuffer[start] = 32;
				digitBuffer[start + 1] = 77;
				digitBuffer[start + 2] = 80;
				digitBuffer[start + 3] = 72;
			}
		}

		drawTextBytes(digitBuffer, font, x, y, anchor);
	}
	
	//	breaks text into lines no wider than horiz, keeping at most as many lines as fit into wrapType
	static final byte[] wrapText(byte[] text, int level, int horiz, int wrapType){
		// Uses font 1: its metrics give kerning, line spacing and space width. wrapType divided by
		// the line spacing is the maximum number of lines kept.
		short[] charMap = glyphIndex[1];
		short[] arr = charMetrics[1];
		int lineWidth = 0;
		int digitCount = 0;
		glyphCursor.setAnimation(0);
		int width = wrapType / arr[1];
		byte[] dst = new byte[256];
		int len;
		// Sized to leave room for the newlines inserted at wrap points.
		byte[] wrapped = new byte[len = text.length + text.length / (horiz / (arr[1] - 1))];
		int count = 0;
		int textWidth = 0;
		int spaceWidth = 0;
		int start = 0;
		int end = 0;

		for (int i = 0; i < text.length; i++){
			int j = i;

			// Measures a run of spaces, then the following word, each as a width; characters
			// outside the map add nothing.
			if (i < text.length && text[j] == 32){
				spaceWidth = 0;
				for (; j < text.length && text[j] == 32; j++)
					spaceWidth += arr[2];
			}

			if (j < text.length && text[j] != 32 && text[j] != 10){
				textWidth = 0;
				start = j;
				for (; j < text.length && text[j] != 32 && text[j] != 10; j++){
					if ((text[j] & 0xFF) < charMap.length){
						glyphCursor.setFrameIndex(charMap[text[j] & 0xFF]);
						textWidth += glyphCursor.frameWidth + arr[0];
					}
				}
			}

			// If the spaces and word fit on the current line, they are copied into dst and i jumps
			// past them.
			if (textWidth + spaceWidth + lineWidth <= horiz){
				lineWidth += textWidth + spaceWidth;
				textWidth = 0;
				spaceWidth = 0;
				int k = i;
				while (k < j){
					dst[end] = text[k];
					k++;
					end++;
				}
				if (j < text.length)
					i = j - 1;
			}
			// A line is flushed when the next word overflows, the text ends or a newline is
			// reached.
			if (textWidth + spaceWidth + lineWidth > horiz || j == text.length || text[j] == 10){
				if (end != 0){
					//	add the line to the text array
					for (int k = 0; dst[k] != 0; k++)
						wrapped[count++] = dst[k];
					//	clear the line storage
					for (int k = 0; k < 256; k++)
						dst[k] = 0;
					// On overflow, scanning restarts at the word that did not fit; the loop's
					// increment makes start - 1 land on start.
					i = (textWidth + spaceWidth + lineWidth > horiz) ? start - 1 : j;
					textWidth	= 0;
					spaceWidth	= 0;
					end			= 0;
				} else
					i = j;
				// A newline separates lines but is not added after the last one.
				if (i != text.length)
					wrapped[count++] = 10;

				lineWidth = 0;
				// Stops once the line count reaches the number of lines that fit, dropping the
				// remaining text.
				if (++digitCount == width)
					break;
			}
		}

		// Returns a copy trimmed to the bytes actually written.
		byte[] fWrapped = new byte[count];
		System.arraycopy(wrapped, 0, fWrapped, 0, count);
		return fWrapped;
	}
    /*
     * Renders bitmap-font text and a pseudo-3D road, and advances one frame of race simulation.
     * updateRace updates vehicles, collisions and race ranks, then derives the camera's track
     * segment, progress within that segment, height and heading from the car, and sets horizonY,
     * clipBottom and baseY. projectRoad turns that camera state into camera-space and screen-space
     * ends for eight segments, stored in the shared static arrays. drawTrackSegments reads those
     * arrays, so it must run after projectRoad. The text routines draw through the static graphics and
     * glyphCursor, so both must be set before any text call.
     */


    static final void drawText(String text, int maxW, int x, int y, int jx) {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            bytes[i] = (byte) text.charAt(i);
        }
        // Always renders with font 0.
        drawTextBytes(bytes, 0, x, y, jx);
    }

    /**
     * Draws from glyphCursor using font maxW. jx follows the Graphics anchor bits: 8 right-aligns,
     * 1 centres horizontally, 32 aligns to the bottom and 2 centres vertically. Each later line is
     * re-measured and realigned when its newline is reached.
     */
    static final void drawTextBytes(byte[] bytes, int maxW, int x, int y, int jx) {
        short[] charMap = glyphIndex[maxW];
        short[] metrics = charMetrics[maxW];
        int width = 0;
        int th = metrics[1];
        int sx = x;
        int sy = y;
        glyphCursor.setAnimation(0);
        // only the first line is measured for horizontal alignment
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xFF;
            if (c >= charMap.length) continue;
            if (c == 10) {
                th += metrics[1];
                continue;
            }
            // th only grows on newlines, so once it differs from one line height the first line
            // has ended and measuring stops, although th still counts the remaining lines.
            if (th != metrics[1]) continue;
            if (c == 32 || charMap[c] < 0) {
                width += metrics[2];
                continue;
            }
            glyphCursor.setFrameIndex(charMap[c]);
            width += glyphCursor.frameWidth + metrics[0];
        }
        if ((jx & 8) != 0) {
            sx -= width - 1;
        } else if ((jx & 1) != 0) {
            sx -= width >> 1;
        }
        if ((jx & 32) != 0) {
            sy -= th;
        } else if ((jx & 2) != 0) {
            sy -= th >> 1;
        }
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xFF;
            // Bytes past the map's range are drawn as spaces.
            if (c >= charMap.length) {
                c = 32;
            }
            if (c == 10) {
                sx = x;
                int w = 0;
                // Measures only the next line, up to the following newline, so each line gets its
                // own alignment.
                for (int j = i + 1; j < bytes.length; j++) {
                    c = bytes[j] & 0xFF;
                    if (c >= charMap.length) c = 32;
                    if (c == 10) break;
                    if (c == 32 || charMap[c] < 0) {
                        w += metrics[2];
                        continue;
                    }
                    glyphCursor.setFrameIndex(charMap[c]);
                    w += glyphCursor.frameWidth + metrics[0];
                }
                if ((jx & 8) != 0) {
                    sx -= w - 1;
                } else if ((jx & 1) != 0) {
                    sx -= w >> 1;
                }
                sy += metrics[1];
                continue;
            }
            if (charMap[c] < 0) {
                sx += metrics[2];
                continue;
            }
            glyphCursor.setFrameIndex(charMap[c]);
            glyphCursor.drawFrame(sx, sy);
            sx += glyphCursor.frameWidth + metrics[0];
        }
    }

    /**
     * The colour that graphics stores for rgb. MicroEmulator, the host here, leaves
     * Graphics.getDisplayColor unimplemented (it logs and answers -1, never a colour); its display
     * keeps 24-bit colour, so there rgb is stored as it is.
     */
    static int displayColor(int rgb) {
        int stored = graphics.getDisplayColor(rgb);
        return stored == -1 ? rgb : stored;
    }

    static final Image createTextImage(String text, int font, int anchor) {
        final byte[] bytes = new byte[text.length()];
        Image renderTextImage = null;
        for (int i = 0; i < text.length(); ++i) {
            bytes[i] = (byte) text.charAt(i);
        }
        renderTextImage = renderTextImage(bytes, font, anchor);
        return renderTextImage;
    }

    /**
     * Returns null when no line has any width, for example with empty text. The image is sized to
     * the widest line plus one pixel and the full line count plus one pixel. The anchor picks a
     * start point that drawTextBytes then subtracts back: with width 41 and anchor 1, drawX is 20,
     * and a 40-pixel line starts at 20 - 20 = 0.
     */
    static final Image renderTextImage(final byte[] bytes, final int font, final int anchor) {
        Image image = null;
        final short[] charMap = glyphIndex[font];
        final short[] metrics = charMetrics[font];
        int textHeight = metrics[1];
        int lineWidth = 0;
        int maxWidth = 0;
        for (int i = 0; i < bytes.length; ++i) {
            final int c = bytes[i] & 0xFF;
            if (c >= charMap.length) {
                continue;
            }
            if (c == 10) {
                textHeight += metrics[1];
                if (lineWidth > maxWidth) {
                    maxWidth = lineWidth;
                }
                lineWidth = 0;
            } else if (c == 32 || charMap[c] < 0) {
                lineWidth += metrics[2];
            } else {
                glyphCursor.setFrameIndex(charMap[c]);
                lineWidth += glyphCursor.frameWidth + metrics[0];
            }
        }
        if (lineWidth > maxWidth) {
            maxWidth = lineWidth;
        }
        if (maxWidth <= 0) {
            return null;
        }
        final int width = maxWidth + 1;
        final int height = textHeight + 1;
        int drawX = 0;
        int drawY = 0;
        if ((anchor & 0x8) != 0x0) {
            drawX = width;
        } else if ((anchor & 0x1) != 0x0) {
            drawX = width >> 1;
        }
        if ((anchor & 0x20) != 0x0) {
            drawY = height;
        } else if ((anchor & 0x2) != 0x0) {
            drawY = height >> 1;
        }
        // The static graphics is redirected to the new image so fillRect and drawTextBytes draw
        // into it; it is restored before returning, or later screen drawing would go to the image.
        final Graphics previous = GameEngine.graphics;
        final Image canvas = image = Image.createImage(width, height);
        final int[] pixels = new int[width * height];
        (GameEngine.graphics = canvas.getGraphics()).setColor(16711935);
        fillClippedRect(0, 0, width, height);
        drawTextBytes(bytes, font, drawX, drawY, anchor);
        canvas.getRGB(pixels, 0, width, 0, 0, width, height);
        // the magenta background becomes fully transparent
        final int displayColor = displayColor(16711935);
        for (int j = 0; j < width * height; ++j) {
            if ((pixels[j] & 0xFFFFFF) == displayColor) {
                // White with alpha 0; createRGBImage with processAlpha true treats it as fully
                // transparent.
                pixels[j] = 16777215;
            }
        }
        GameEngine.graphics = previous;
        image = Image.createRGBImage(pixels, width, height, true);
        return image;
    }

    /**
     * Walks eight segments ahead of the camera. Each segment is 1000 units long, and its step is
     * built from the heading (index) and slope (height), both in 1440ths of a turn: x advances by
     * cos(heading), z by sin(heading) times cos(slope), and y by sin(slope), each times 1000. It
     * stores camera-space values in the ball arrays and screen values in the projection arrays.
     */
    static void projectRoad() {
        int startOffset = dragStartX;
        // Only the unwalked part of the current segment's curvature counts: with screenWidth 500,
        // half of spawnData is applied. The extra 360 is a quarter turn, so the road points
        // straight ahead when the curvature is zero.
        int index = spawnData[startOffset] * (1000 - screenWidth) / 1000 + 360;
        if (gameOver) {
            index -= 40;
        }
        while (index < 0) {
            index += 1440;
        }
        while (index >= 1440) {
            index -= 1440;
        }
        int height = laneData[startOffset] - mouseY;
        while (height < 0) {
            height += 1440;
        }
        while (height >= 1440) {
            height -= 1440;
        }
        // The camera is the origin: lateral offset viewportY, in-segment progress screenWidth and
        // height camHeight are subtracted. paused2 raises the view by 100.
        int dx = -viewportY;
        int dz = -screenWidth;
        int dy = paused2 ? -scaleInt + 100 : -scaleInt;
        trackBase = startOffset;
        objectCount = 0;
        for (int segment = 0; segment < 8; segment++) {
            ballFlags[segment] = 0;
            // Adding 360 (a quarter turn) turns the sine lookup into a cosine. The table value is
            // doubled and treated as 12-bit fixed point, so >> 12 leaves a step in units out of
            // 1000.
            int dirSine = (sinTable[(index + 360 << 8) / 1440] << 1) * 1000 >> 12;
            int dirAngle = ((sinTable[(index << 8) / 1440] << 1) * (sinTable[(height + 360 << 8) / 1440] << 1) >> 12) * 1000 >> 12;
            int sign = (sinTable[(height << 8) / 1440] << 1) * 1000 >> 12;
            int nearZ = dz;
            int farZ = dz + dirAngle;
            int nearWidth = roadHalf << 1;
            int farWidth = roadHalf << 1;
            int nearX = dx - roadHalf;
            int farX = nearX + dirSine;
            int nearY = dy;
            int farY = dy + sign;
            // project both ends of the segment, clipping the near end at the near plane
            if (farZ >= timeLimit) {
                if (nearZ < timeLimit) {
                    // Linear interpolation moves the near end to where the segment crosses the
                    // near plane, so the depth is never smaller than timeLimit in the divisions
                    // below.
                    nearX = (farX - nearX) * (timeLimit - nearZ) / (farZ - nearZ) + nearX;
                    nearY = (farY - nearY) * (timeLimit - nearZ) / (farZ - nearZ) + nearY;
                    nearZ = timeLimit;
                }
                // 16.16 perspective scale; screen x is centred on 64, and screen y is measured
                // down from baseY.
                int nearScale = (focal << 16) / nearZ;
                int nearScreenY = baseY - (nearY * nearScale >> 16);
                int nearScreenX = 64 + (nearX * nearScale >> 16);
                int nearScreenW = nearWidth * nearScale >> 16;
                int farScale = (focal << 16) / farZ;
                int farScreenY = baseY - (farY * farScale >> 16);
                int farScreenX = 64 + (farX * farScale >> 16);
                int farScreenW = farWidth * farScale >> 16;
                if (bandCount == 2) {
                    // With two-row bands, y is rounded up to even so the bands line up; for
                    // example 37 becomes 38.
                    nearScreenY = nearScreenY + 1 & 0xfffffffe;
                    farScreenY = farScreenY + 1 & 0xfffffffe;
                }
                enemyX[segment] = nearScreenX;
                cosTable[segment] = nearScreenY;
                angles[segment] = nearScreenW;
                distances[segment] = farScreenX;
                depths[segment] = farScreenY;
                enemyHealth[segment] = farScreenW;
            }
            ballX[segment] = startOffset;
            ballY[segment] = dx;
            ballVx[segment] = dz;
            ballVy[segment] = dy;
            ballSize[segment] = dirSine;
            ballAlpha[segment] = dirAngle;
            ballStep[segment] = sign;
            objectCount++;
            // Segment indices wrap at finalStage, so the view continues across the track's start.
            if (++startOffset >= finalStage) {
                startOffset = 0;
            }
            dx += dirSine;
            dz += dirAngle;
            dy += sign;
            // The heading accumulates the curvature of each new segment, while the slope is that
            // segment's absolute height minus the camera pitch.
            index += spawnData[startOffset];
            height = laneData[startOffset] - mouseY;
            while (index < 0) {
                index += 1440;
            }
            while (index >= 1440) {
                index -= 1440;
            }
            while (height < 0) {
                height += 1440;
            }
            while (height >= 1440) {
                height -= 1440;
            }
        }
    }

    /**
     * Paints the projected segments from nearest to farthest, moving upward on screen. scanLimit
     * tracks the highest row drawn so far, and each farther segment starts above it, so road
     * behind a crest is not drawn over nearer road. The segment counter advances for skipped
     * segments too, so it keeps matching the track index used for stripes and flags.
     */
    static void drawTrackSegments() {
        int segment = dragStartX;
        scanLimit = 139;
        int drawY = 139;
        graphics.setColor(16711680);
        resetClip();
        for (int i = 0; i < 8; i++) {
            int h = ballVx[i] + ballAlpha[i];
            // This sum is the far-end depth; segments ending before the near plane were not
            // projected this frame, so their screen arrays are not read.
            if (h < timeLimit) {
                segment++;
                if (segment >= finalStage) {
                    segment = 0;
                }
            } else {
                ballLife[i] = drawY;
                int x1 = enemyX[i];
                int y1 = cosTable[i];
                int w1 = angles[i];
                int x2 = distances[i];
                int y2 = depths[i];
                int w2 = enemyHealth[i];
                if (y1 >= horizonY && y2 <= clipBottom) {
                    // A segment whose far end is lower on screen than its near end is hidden
                    // behind a crest; it only lowers drawY, which is recorded in ballLife.
                    if (y1 < y2) {
                        if (y1 < drawY) {
                            drawY = y1 + 1;
                        }
                        ballLife[i] = drawY;
                    } else if (y1 >= y2) {
                        int lineY = y1;
                        if (y1 >= scanLimit) {
                            lineY = scanLimit - bandCount;
                        }
                        if (lineY >= clipBottom) {
                            lineY = clipBottom - bandCount;
                        }
                        if (y2 < horizonY) {
                            y2 = horizonY;
                        }
                        if (lineY >= y2) {
                            // Steps per screen row are in 16.16 fixed point. Since y1 >= y2, the
                            // divisor is at most -1 and never zero.
                            int incX = (x2 - x1 << 16) / (y2 - y1 - 1);
                            int incW = (w2 - w1 << 16) / (y2 - y1 - 1);
                            int scX = (x1 << 16) + (lineY - y1) * incX;
                            int scW = (w1 << 16) + (lineY - y1) * incW;
                            if (bandCount == 2) {
                                incX <<= 1;
                                incW <<= 1;
                            }
                            if (i < 12) {
                                // Image sets alternate by segment parity to give the stripes.
                                Image[] checkered = backgroundImages[segment & 1];
                                // draw the segment bottom-up, one band at a time
                                while (lineY >= y2) {
                                    int actW = scW >> 16;
                                    if (actW >= bandHeight && actW <= pixelRows) {
                                        // Each prebuilt image covers a 12-pixel range of road
                                        // widths; for example, a width 30 above bandHeight uses
                                        // tile 2.
                                        int tile = (actW - bandHeight) / 12;
                                        int width = checkered[tile].getWidth();
                                        int margin = width - actW;
                                        // The image is wider than the road by margin, so it is
                                        // shifted by half the margin to centre it, then by a share
                                        // of the margin that follows the camera's lateral offset
                                        // across the road width.
                                        int left = (scX >> 16) - (margin >> 1) - margin * viewportY / (roadHalf << 1);
                                        if ((tileFlags[segment] & 0x10) != 0) {
                                            // Flag 0x10 draws only the middle half of the image,
                                            // starting a quarter of its width in. Anchor 20 is
                                            // TOP|LEFT.
                                            drawClippedRegion(checkered[tile], width >> 2, 0, width >> 1, bandCount, 0, left + (width >> 2), lineY, 20);
                                        } else {
                                            drawImage(checkered[tile], left, lineY, 20);
                                        }
                                    }
                                    lineY -= bandCount;
                                    scX -= incX;
                                    scW -= incW;
                                }
                                scanLimit = lineY + bandCount;
                            } else {
                                scanLimit = y2;
                            }
                        }
                    }
                }
                segment++;
                if (segment >= finalStage) {
                    segment = 0;
                }
            }
        }
        resetClip();
    }

    /**
     * One simulation frame of deltaTime. The order is: countdown timers, spawns, the car's step,
     * opponent behaviour, the AI and rival updates, then collisions and actions, rank assignment,
     * screen shake and the camera. Collisions are skipped while car.action is 9, and that test is
     * repeated after the car's own update, because the update can change it.
     */
    static void updateRace(int deltaTime) {
        int i;
        boolean bConeCrashAllowsMovement;
        for (i = 0; i < numLanes; ++i) {
            // Timers only count down while positive; they can end below zero.
            if (layout[i] > 0) {
                layout[i] -= deltaTime;
            }
        }

        for (i = 0; i < trafficCars.length; ++i) {
            trafficCars[i].updateTraffic(deltaTime);
        }

        player.updatePlayer(deltaTime);

        for (i = 0; i < buttonGroup.length; ++i) {
            buttonGroup[i].updateAi(deltaTime);
        }

        effectPool.driveAi(deltaTime);
        menuPool.updateRival(deltaTime);

        bConeCrashAllowsMovement = player.action == 9;
        if (!bConeCrashAllowsMovement) {
            for (i = 0; i < debrisEffects.length; ++i) {
                if (debrisEffects[i].active) {
                    debrisEffects[i].collidesWith(player);
                }
            }
        }

        if (!bConeCrashAllowsMovement) {
            for (i = 0; i < buttonGroup.length; ++i) {
                if (buttonGroup[i].active) {
                    if (buttonGroup[i].getHealth() > 0) {
                        buttonGroup[i].applyTrackEffects();
                    }

                    if (buttonGroup[i].getHealth() > 0) {
                        buttonGroup[i].collidesWith(player);
                    }

                    buttonGroup[i].updateAction(deltaTime);
                }
            }
        }

        if (!bConeCrashAllowsMovement) {
            for (i = 0; i < trafficCars.length; ++i) {
                if (trafficCars[i].active) {
                    trafficCars[i].collidesWith(player);
                    trafficCars[i].updateAction(deltaTime);
                }
            }
        }

        if (!confirmQuit) {
            dustEffect.updateHazard(deltaTime);
        }

        // The car is only updated while the game is not asking to confirm a quit and phase is at
        // most minLevel.
        if (!confirmQuit && currentLap <= minLevel) {
            player.applyTrackEffects();
            player.updateAction(deltaTime);
        }

        bConeCrashAllowsMovement = player.action == 9;

        if (!bConeCrashAllowsMovement && effectPool.active) {
            if (effectPool.getHealth() > 0) {
                effectPool.applyTrackEffects();
            }

            if (effectPool.getHealth() > 0) {
                effectPool.collidesWith(player);
            }

            effectPool.updateAction(deltaTime);
        }

        // rank the cars still in the race
        if (currentLap <= minLevel) {
            int level = 0;
            int waitingCount = 0;
            int eliminatedCount = 0;

            // Cars with vehicleData[4] > 0 are counted. Those marked -2 are counted as eliminated
            // and keep that mark; the rest get ranks 0, 1, 2... in slot order. Cars that are not
            // counted get -1.
            for (int index = 0; index < carSlots; ++index) {
                if (Vehicle.vehicleData[index][4] > 0) {
                    ++waitingCount;
                    if (Vehicle.vehicleData[index][6] == -2) {
                        ++eliminatedCount;
                    } else {
                        Vehicle.vehicleData[index][6] = level++;
                    }
                } else {
                    Vehicle.vehicleData[index][6] = -1;
                }
            }

            racePosition = -1;
            for (i = 0; i < 2; ++i) {
                // Of the two opponents that are alive and have a negative gapToPlayer, racePosition
                // takes the lowest rank, and each of those cars moves down one place.
                if (buttonGroup[i].active && buttonGroup[i].slot >= 0
                        && buttonGroup[i].getHealth() > 0
                        && buttonGroup[i].gapToPlayer() < 0) {
                    int rank = Vehicle.vehicleData[buttonGroup[i].slot][6];
                    if (racePosition == -1 || racePosition > rank) {
                        racePosition = (byte) rank;
                    }

                    Vehicle.vehicleData[buttonGroup[i].slot][6]++;
                }
            }

            if (racePosition == -1) {
                int index;
                for (index = 0; index < carSlots
                        && (Vehicle.vehicleData[index][6] < 0 || Vehicle.vehicleData[index][4] <= 0); ++index) {
                }
                // When no slot holds a rank, racePosition is 0.
                if (index == carSlots) {
                    racePosition = 0;
                } else {
                    int bestRank = -1;
                    for (index = 0; index < 2; ++index) {
                        int rank;
                        if (buttonGroup[index].active && buttonGroup[index].slot >= 0
                                && buttonGroup[index].getHealth() > 0
                                && (rank = Vehicle.vehicleData[buttonGroup[index].slot][6]) > bestRank) {
                            bestRank = rank;
                        }
                    }

                    if (bestRank == -1) {
                        // Without a live opponent it falls back to the count of non-eliminated
                        // cars; for example 5 counted with 1 eliminated gives 4. Otherwise it is
                        // one past the highest live opponent rank.
                        racePosition = (byte) (waitingCount - eliminatedCount);
                    } else {
                        racePosition = (byte) (bestRank + 1);
                    }
                }
            }

            if (!effectPool.active && (waitingCount <= 0 || racePosition == 0)) {
                introPlaying = true;
            }
        }

        // decaying screen shake
        if (!paused2 && !confirmQuit && packedFlags != 0) {
            // The shake ends once the elapsed time passes the duration; clearing packedFlags stops
            // it on later frames.
            if (moveX > startX) {
                packedFlags = 0;
            } else {
                // 256 phase steps per 1000 time units, multiplied by the mode's frequency and
                // wrapped to 0..255 below.
                int shakePhase = (moveX << 8) / 1000;
                int xMode = packedFlags & 7;
                int yMode = (packedFlags & 56) >> 3;
                int xAngle = shakePhase * moveTable[(xMode << 1) + 1] + randomX;
                int yAngle = shakePhase * moveTable[(yMode << 1) + 1] + randomY;
                int xIndex = xAngle & 255;
                int yIndex = yAngle & 255;
                // Linear decay scaled to 1024: with startX 500 and moveX 250 it is (249 << 10) /
                // 500 = 509, about half amplitude.
                int decay = (startX - 1 - moveX << 10) / startX;
                int xAmplitude = moveTable[xMode << 1] * decay >> 10;
                anchorX = (byte) (cos(xIndex) * xAmplitude >> 12);
                int yAmplitude = moveTable[yMode << 1] * decay >> 10;
                anchorY = (byte) (cos(yIndex) * yAmplitude >> 12);
                setOrigin(anchorX, anchorY);
                if (hintKey == 44) {
                    resetClip();
                }

                moveX += deltaTime;
            }
        }

        horizonY = 33;
        clipBottom = 139;
        baseY = 73 + (slotIndex >> 1);
        trackOffset = 640;
        // The previous segment and progress are saved before they are recomputed, because the
        // heading update below needs them.
        dragMinX = dragStartX;
        dragMaxX = screenWidth;
        dragStartX = player.trackPos;
        screenWidth = player.progress - trackOffset;
        // Negative progress borrows from the previous segment: car.progress 300 gives -340, which
        // becomes 660 in the segment before.
        if (screenWidth < 0) {
            screenWidth += 1000;
            dragStartX--;
            if (dragStartX < 0) {
                dragStartX += finalStage;
            }
        }
        viewportY = player.offset;

        int index = dragStartX - 1;
        if (index < 0) {
            index += finalStage;
        }

        int climb = laneData[dragStartX] - laneData[index];
        // Example: heights 10 then 30 with progress 500 give 10 + 20 * 500 / 1000 = 20.
        mouseY = climb * screenWidth / 1000 + laneData[index];

        int pitch = mouseY * fixedPi / 720;
        panelTop = 34 + (slotIndex << 1)
                + (fixedSin(pitch) << 7 >> 16);

        // Heading changes by curvature times the distance covered. Within one segment that
        // distance is the progress difference; across a boundary it is the rest of the old segment
        // plus the progress in the new one.
        if (dragMinX == dragStartX) {
            index = spawnData[dragMinX] << 4;
            mouseX -= index * (screenWidth - dragMaxX) / 1000;
        } else {
            index = spawnData[dragMinX] << 4;
            mouseX -= index * (1000 - dragMaxX) / 1000;
            index = spawnData[dragStartX] << 4;
            mouseX -= index * screenWidth / 1000;
        }

        while (mouseX < 0) {
            mouseX += 5760;
        }

        while (mouseX > 5760) {
            mouseX -= 5760;
        }

        // Maps the heading onto 0..128; for example mouseX 2880 gives 64.
        panelLeft = 128 * mouseX / 5760;

        while (panelLeft < 0) {
            panelLeft += 128;
        }

        while (panelLeft > 128) {
            panelLeft -= 128;
        }
    }
    /*
     * Projects and paints a depth-ordered row of segments on a 128-pixel-wide canvas using 16.16
     * fixed-point perspective: a world point at lateral x and height z with depth d lands at 64 +
     * x*focal/d and baseY - z*focal/d. Each segment is described by parallel arrays indexed by segment
     * number, with index 0 the nearest: ballX picks an entry in objectTypes, ballY is its lateral
     * offset, ballVx its depth and ballVy its height. projectObjects must run before drawScene each
     * frame, because drawScene reads the kind and fog bits it packs into pickupX and the edges it
     * stores in pickupY, pickupType, pickupTimer and pickupValue. drawScene walks from the farthest
     * segment to the nearest, so nearer shapes overwrite farther ones; per segment it draws part
     * lists, boxes, ground bands, sprites owned by Vehicle objects and scaled images. init and reset
     * set or clear a small packed state and start or stop vibration when no music is playing.
     */


    // Projects the visible segments to screen space; the low bits of pickupX hold
    // the segment kind, bits 8..15 its fog level.
    static void projectObjects() {
        // Only 0x1000 and 0x1001 segments get a projection; all others keep pickupX at 0, which
        // drawScene reads as no ground.
        for (int idx = objectCount - 1; idx >= 0; idx--) {
            // Cleared first so a segment skipped below, or too near, reads as kind 0.
            pickupX[idx] = 0;
            int typeIdx = ballX[idx];
            short objType;

            if ((objType = objectTypes[typeIdx]) == 4096
                    || objType == 4097) {
                // World edges: a lateral span centred on ballY, and heights from ballVy up to
                // ballVy plus gravity.
                int x0 = -roadHalf + ballY[idx];
                int x1 = roadHalf + ballY[idx];
                int z0 = 0 + ballVy[idx];
                int z1 = gravity + ballVy[idx];

                // Runs once; the break leaves the segment unprojected when it is 500 or less deep,
                // which also keeps the divisor positive.
                for (int pass = 0; pass < 1; pass++) {
                    int depth = ballVx[idx];
                    if (depth <= 500)
                        break;

                    // Kind 1 for 0x1000 and 2 for 0x1001; pass is 0, so the shift is 0.
                    pickupX[idx] |= ((objType & 1) + 1) << (pass << 3);
                    // With fogStart 4000 and depth 6000 the fog is 2000 * 255 / 4000 = 127.
                    int fade = depth >= fogStart ? (depth - fogStart) * 255 / (8000 - fogStart) : 0;
                    // The + binds tighter than <<, so the fog lands at bit 8.
                    pickupX[idx] |= fade << (pass << 3) + 8;

                    // 16.16 ratio; with focal 100 and depth 1000 it is 6553600 / 1000 = 6553, so a
                    // lateral offset of 300 maps to 64 + (300 * 6553 >> 16) = 64 + 29 = 93.
                    int scale = (focal << 16) / depth;
                    pickupY[idx] = 64 + (x0 * scale >> 16);
                    pickupType[idx] = 64 + (x1 * scale >> 16);
                    pickupTimer[idx] = baseY - (z0 * scale >> 16);
                    pickupValue[idx] = baseY - (z1 * scale >> 16);
                }
            }
        }
    }

    // Draws the segments from the farthest to the nearest.
    static void drawScene() {
        // A tenth of the lateral distance between segments 3 and 0, which needs at least four
        // entries in ballY.
        segmentLength = (ballY[3] - ballY[0]) / 10;

        for (int idx = objectCount - 1; idx >= 0; idx--) {
            // The clip is rebuilt per segment so its shapes stay inside rows horizonY to
            // ballLife[idx].
            resetClip();
            intersectClip(0, horizonY, 128, ballLife[idx] - horizonY);

            int depthVal;
            int typeIdx;
            // Segments whose ballX is 0 and lie beyond depth 500 get a black and white banner of 8
            // by 2 cells across the segment's width, between heights 500 and 800 above ballVy.
            if ((typeIdx = ballX[idx]) == 0
                    && (depthVal = ballVx[idx]) > 500) {
                {
                    int left = -roadHalf + ballY[idx];
                    int right = roadHalf + ballY[idx];
                    int zNear = 500 + ballVy[idx];
                    int zFar  = 800 + ballVy[idx];

                    int scale = (focal << 16) / depthVal;
                    int x0 = 64 + (left  * scale >> 16);
                    int x1 = 64 + (right * scale >> 16);
                    int y0 = baseY - (zNear * scale >> 16);
                    int y1 = baseY - (zFar  * scale >> 16);

                    // checkered banner, two rows of eight cells
                    for (int stripe = 0; stripe < 2; stripe++) {
                        // Each row starts on its own parity and flips every cell, so the rows are
                        // offset and form a checkerboard.
                        int phase = stripe & 1;
                        for (int cell = 0; cell < 8; cell++) {
                            if (phase == 0)
                                graphics.setColor(0);
                            else
                                graphics.setColor(0xFFFFFF);

                            // Positions come from span times cell over 8; with x0 20 and x1 100,
                            // cell 3 starts at 20 + (80 * 3 >> 3) = 50 and is 10 wide.
                            int
                                bx = x0 + ((x1 - x0) * cell >> 3),
                                by = y1 + ((y0 - y1) * stripe >> 1),
                                bw = x1 - x0 >> 3,
                                bh = y0 - y1 >> 1;
                            fillClippedRect(bx, by, bw, bh);

                            phase = (phase + 1) & 1;
                        }
                    }
                }
            }

            short objType;
            // Part lists draw for 0x5000 types, and for projected ground segments whose ballX is
            // odd, which then use part list 0.
            if (((objType = objectTypes[typeIdx]) & 0xF000) == 0x5000
                    || ((pickupX[idx] & 3) != 0) && ((ballX[idx] & 1) == 1)) {

                // The nearest segment and those from 15 back are skipped; shapes here read
                // segments up to three further back.
                if (idx != 0 && idx < 15) {
                    int mirror = objType & 0x800;
                    int partIdx = objType & 0x7FF;

                    if ((pickupX[idx] & 3) != 0)
                        partIdx = 0;

                    int yv;
                    int ox;

                    // Fog amount for this segment, on the same 0..255 ramp as projectObjects.
                    ox = (yv = ballVx[idx]) >= fogStart ? (yv - fogStart) * 255 / (8000 - fogStart) : 0;
                    int color = 0;

                    // Shapes run in order and each opcode 0 sets the colour for the shapes after
                    // it; nothing is drawn when the segment is 500 or less deep.
                    for (int partLoop = 0; partLoop < partCounts[partIdx] && yv > 500; partLoop++) {
                        short[] part;
                        if ((part = partData[partIdx][partLoop])[0] == 0) {
                            // Opcode 0: part[1], part[2], part[3] are red, green and blue, packed
                            // as 0xRRGGBB and then fogged.
                            color = part[3] + (part[2] << 8) + (part[1] << 16);
                            if (ox != 0)
                                color = blendColor(colorSelected, color, ox);

                        } else if (part[0] == 1) {

                            int pxA;
                            int pxB;
                            int pzA;
                            int pzB;

                            // Opcode 1 is an upright rectangle with part[1] lateral offset,
                            // part[3] width, part[2] base height and part[4] its height; mirroring
                            // reflects the span about ballY so the width stays positive.
                            if (mirror != 0) {
                                pxA = -part[1] - part[3] + ballY[idx];
                                pxB = -part[1] + ballY[idx];
                            } else {
                                pxA = part[1] + ballY[idx];
                                pxB = part[1] + part[3] + ballY[idx];
                            }
                            pzA = part[2] + ballVy[idx];
                            pzB = part[2] + part[4] + ballVy[idx];

                            if (ballVx[idx] != 0) {
                                int ratio = (focal << 16) / ballVx[idx];
                                int
                                    sxA = 64 + ((pxA * ratio) >> 16),
                                    sxB = 64 + ((pxB * ratio) >> 16),
                                    syA = baseY - ((pzA * ratio) >> 16),
                                    syB = baseY - ((pzB * ratio) >> 16),
                                    x = sxA,
                                    y = syB,
                                    w = sxB - sxA,
                                    h = syA - syB;
                                graphics.setColor(color);
                                fillClippedRect(x, y, w, h);
                            }
                        } else if (part[0] == 2) {

                            // the top two bits of each height pick the segment offset of the vertex
                            short
                                pz0 = part[2],
                                pz1 = part[4],
                                pz2 = part[6];
                            int
                                vertA,
                                vA = (vertA = pz0 >> 14) >= 0 ? idx + vertA : idx + (vertA + 4),

                                hA = pz0 & 8191,

                                vertB,
                                vB = (vertB = pz1 >> 14) >= 0 ? idx + vertB : idx + (vertB + 4),

                                hB = pz1 & 8191,

                                vertC,
                                vC = (vertC = pz2 >> 14) >= 0 ? idx + vertC : idx + (vertC + 4),

                                hC = pz2 & 8191,

                                tx0,
                                tx1,
                                tx2;

                            if (mirror != 0) {
                                tx0 = -part[1] + ballY[vA];
                                tx1 = -part[3] + ballY[vB];
                                tx2 = -part[5] + ballY[vC];
                            } else {
                                tx0 = part[1] + ballY[vA];
                                tx1 = part[3] + ballY[vB];
                                tx2 = part[5] + ballY[vC];
                            }

                            // A zero depth at any vertex would divide by zero, so the triangle is
                            // dropped.
                            if (ballVx[vB] == 0 || ballVx[vA] == 0 || ballVx[vC] == 0)
                                continue;

                            {
                                int
                                    ratioA = (focal << 16) / ballVx[vA],
                                    ratioB = (focal << 16) / ballVx[vB],
                                    ratioC = (focal << 16) / ballVx[vC],
                                    sx0 = 64 + (tx0 * ratioA >> 16),
                                    sx1 = 64 + (tx1 * ratioB >> 16),
                                    sx2 = 64 + (tx2 * ratioC >> 16),
                                    sy0 = baseY - ((hA + ballVy[vA]) * ratioA >> 16),
                                    sy1 = baseY - ((hB + ballVy[vB]) * ratioB >> 16),
                                    sy2 = baseY - ((hC + ballVy[vC]) * ratioC >> 16);
                                graphics.setColor(color);
                                fillTriangle(sx0, sy0, sx1, sy1, sx2, sy2);
                            }

                        } else if (part[0] == 3) {

                            // bit 15 of a height moves that end to the next segment
                            int
                                lineA = idx,
                                lineB = idx,
                                hA = part[2],
                                hB = part[4];

                            // The height is sign-extended, so bit 15 makes it negative and adding
                            // 0x8000 restores the low 15 bits: 0x8064 reads as -32668 and becomes
                            // 100.
                            if ((hA & 0x8000) != 0) {
                                lineA = idx + 1;
                                hA = hA + 0x8000;
                            }

                            if ((hB & 0x8000) != 0) {
                                lineB = idx + 1;
                                hB = hB + 0x8000;
                            }

                            int tx0;
                            int tx1;

                            if (mirror != 0) {
                                tx0 = -part[1] + ballY[lineA];
                                tx1 = -part[3] + ballY[lineB];
                            } else {
                                tx0 = part[1] + ballY[lineA];
                                tx1 = part[3] + ballY[lineB];
                            }

                            if (ballVx[lineA] == 0 || ballVx[lineB] == 0)
                                continue;
                            {
                                int
                                    ratioA = (focal << 16) / ballVx[lineA],
                                    ratioB = (focal << 16) / ballVx[lineB],
                                    sx0 = 64 + (tx0 * ratioA >> 16),
                                    sx1 = 64 + (tx1 * ratioB >> 16),
                                    sy0 = baseY - ((hA + ballVy[lineA]) * ratioA >> 16),
                                    sy1 = baseY - ((hB + ballVy[lineB]) * ratioB >> 16);
                                graphics.setColor(color);
                                graphics.drawLine(sx0, sy0, sx1, sy1);
                            }
                        } else if (part[0] == 4) {

                            // bit 0: fill to the right edge, bit 1: fill to the left edge
                            int sides = part[1];
                            short spread = part[2];

                            // Mirroring swaps the two side bits, so 1 becomes 2 and 2 becomes 1.
                            if (mirror != 0)
                                sides = (sides & 1) << 1 | (sides & 2) >> 1;

                            // Edge fills span this segment and the next one back, so both depths
                            // must be non-zero.
                            if (ballVx[idx] == 0 || ballVx[idx + 1] == 0)
                                continue;
                            {
                                // yA and yB are the screen rows of the two segments' base heights.
                                int
                                    ratioA = (focal << 16) / ballVx[idx],
                                    ratioB = (focal << 16) / ballVx[idx + 1],
                                    yA = baseY - ((ballVy[idx] * ratioA) >> 16),
                                    yB = baseY - ((ballVy[idx + 1] * ratioB) >> 16);

                                graphics.setColor(color);

                                if ((sides & 1) != 0) {
                                    int
                                        sxA = 64 + ((spread + ballY[idx]) * ratioA >> 16),
                                        sxB = 64 + ((spread + ballY[idx + 1]) * ratioB >> 16);

                                    // The triangle fills the slanted sliver between the two edge
                                    // points, and the rectangle covers everything from the
                                    // further-right point to x 128 between the two rows.
                                    int
                                        lo = sxA > sxB ? sxA : sxB,
                                        loY = sxA > sxB ? yB : yA;

                                    fillTriangle(sxB, yB, lo, loY, sxA, yA);
                                    fillClippedRect(lo, yB, 128 - lo, yA - yB);
                                }
                                if ((sides & 2) != 0) {
                                    int
                                        sxA = 64 + ((-spread + ballY[idx]) * ratioA >> 16),
                                        sxB = 64 + ((-spread + ballY[idx + 1]) * ratioB >> 16);

                                    // Mirror of the right-side case, using the point further left
                                    // and filling from x 0.
                                    int
                                        lo = sxA < sxB ? sxA : sxB,
                                        loY = sxA < sxB ? yB : yA;

                                    fillTriangle(sxB, yB, lo, loY, sxA, yA);
                                    fillClippedRect(0, yB, lo, yA - yB);
                                }
                            }
                        }
                    }
                }
            }

            int typeRef = ballX[idx];

            short objTypeB;

            if (((objTypeB =
                objectTypes[typeRef])
                & 0xF000) == 0x2000) {

                int mirrorB = objTypeB & 0x800;
                int itemIdx = objTypeB & 0x7FF;

                // The box stands halfWidth plus spawnRate from the segment centre, itemIconA wide
                // and itemIconB high; mirroring moves it to the other side with a negative width.
                int
                    xa = roadHalf + spawnRate,
                    xb = (int) itemIconA[itemIdx];

                if (mirrorB != 0) {
                    xa = -xa;
                    xb = -xb;
                }

                int
                    x0 = xa + ballY[idx],
                    x1 = xa + xb + ballY[idx],

                    z0 = 0    + ballVy[idx],
                    z1 = (int) itemIconB[itemIdx] + ballVy[idx],

                    depthB;

                // Single pass, entered only beyond depth 500.
                for (int pass = 0; pass < 1 && (depthB = ballVx[idx]) > 500; pass++) {

                    int
                        yvB;
                    if ((yvB = depthB) >= fogStart)
                        yvB = (yvB - fogStart) * 255 / (8000 - fogStart);
                    else
                        yvB = 0;

                    // front face and the back face shifted by the segment's offsets
                    int
                        ratio = (focal << 16) / depthB,
                        sx0   = 64 + ((x0 * ratio) >> 16),
                        sx1   = 64 + ((x1 * ratio) >> 16),
                        sy0   = baseY - ((z0 * ratio) >> 16),
                        sy1   = baseY - ((z1 * ratio) >> 16),

                        ratioBack = (focal << 16) / (depthB + ballAlpha[idx]),

                        sx2 = 64 + (((x0 + ballSize[idx]) * ratioBack) >> 16),
                        sy2 = baseY - (((z0 + ballStep[idx]) * ratioBack) >> 16),
                        sy3 = baseY - (((z1 + ballStep[idx]) * ratioBack) >> 16);

                    // When the front face runs left to right, the side face is filled from sx2 up
                    // to sx0; otherwise it is filled from sx0 up to sx2.
                    if (sx0 <= sx1) {
                        // Side face colour: the base colour passed to blendColors with white and
                        // highlightLevel, then fogged.
                        int
                            C = baseColors[itemIdx],
                            F = 0xFFFFFF,
                            RGB = blendColor(C, F, highlightLevel);

                        if (yvB != 0)
                            RGB = blendColor(colorSelected, RGB, yvB);

                        graphics.setColor(RGB);
                        fillTriangle(sx2, sy3, sx0, sy1, sx0, sy3);
                        fillTriangle(sx2, sy2, sx0, sy0, sx0, sy2);
                        fillClippedRect(sx2, sy3, sx0 - sx2, sy2 - sy3);

                        // Front face colour: the base colour passed to blendColors with black and
                        // maxEnemies.
                        C = baseColors[itemIdx];
                        F = 0;
                        RGB = blendColor(C, F, maxEnemies);

                        if (yvB != 0)
                            RGB = blendColor(colorSelected, RGB, yvB);

                        graphics.setColor(RGB);
                        fillClippedRect(sx0, sy1, sx1 - sx0, sy0 - sy1);
                    } else {
                        // In this orientation the side face takes black and maxPickups instead.
                        int
                            C = baseColors[itemIdx],
                            F = 0,
                            RGB = blendColor(C, F, maxPickups);

                        if (yvB != 0)
                            RGB = blendColor(colorSelected, RGB, yvB);

                        graphics.setColor(RGB);
                        fillTriangle(sx0, sy1, sx2, sy3, sx0, sy3);
                        fillTriangle(sx0, sy0, sx2, sy2, sx0, sy2);
                        fillClippedRect(sx0, sy3, sx2 - sx0 + 1, sy2 - sy3);

                        C = baseColors[itemIdx];
                        F = 0;
                        RGB = blendColor(C, F, maxEnemies);

                        if (yvB != 0)
                            RGB = blendColor(colorSelected, RGB, yvB);

                        graphics.setColor(RGB);
                        fillClippedRect(sx1, sy1, sx0 - sx1, sy0 - sy1);
                    }
                }
            } else if ((pickupX[idx] & 3) == 2) {

                int
                    pxA = pickupY[idx],
                    pxB = pickupType[idx],
                    pzA = pickupTimer[idx],
                    pzB = pickupValue[idx],
                    C0,
                    C1;

                // Even and odd ballX values alternate colour pairs, giving stripes along depth.
                C0 = (ballX[idx] & 1) == 0 ? colorA : colorAlt1;
                C1 = (ballX[idx] & 1) == 0 ? colorB : colorAlt2;

                int fade;
                if ((fade = (pickupX[idx] >> 8) & 255) != 0) {
                    C0 = blendColor(colorSelected, C0, fade);
                    C1 = blendColor(colorSelected, C1, fade);
                }

                graphics.setColor(C0);

                // When the nearer segment was projected, the bands start at its top row and its
                // edges; otherwise they reach up to horizonY and out to the screen edges.
                if (idx > 0 && pickupX[idx - 1] != 0) {
                    int
                        x    = pxA,
                        w    = pxB - pxA,
                        pLy  = pickupValue[idx - 1],
                        segH = pzA - pLy;

                    int
                        pLx  = pickupY[idx - 1],
                        pRx  = pickupType[idx - 1],
                        pRy  = pLy,
                        pLHs = pxA - pLx,
                        pRHs = pRx - pxB;

                    fillClippedRect(pLx, pLy, pLHs, segH);
                    fillClippedRect(pxB, pRy, pRHs, segH);
                    graphics.setColor(C1);
                    fillClippedRect(x, pLy, w, pzB - pLy);

                } else {
                    int
                        pLHs = pxA - 0,
                        pRHs = 128 - pxB;

                    fillClippedRect(0, horizonY, pLHs, pzA - horizonY);
                    fillClippedRect(pxB, horizonY, pRHs, pzA - horizonY);
                    graphics.setColor(C1);
                    fillClippedRect(pxA, horizonY, pxB - pxA, pzB - horizonY);
                }
            } else if ((pickupX[idx] & 3) == 1) {

                // The face is widened on each side by runSpeed thousandths of its width and its
                // top raised by heightScale over gravity of its height; width 40 with runSpeed 250
                // gives flanks of 10 pixels.
                int
                    pxA = pickupY[idx],
                    pxB = pickupType[idx],
                    pzA = pickupTimer[idx],
                    pzB = pickupValue[idx],
                    pxAs = (pxB - pxA) * runSpeed / 1000,
                    pzAs = (pzA - pzB) * heightScale / gravity,
                    C    = colorShadow;

                int faceA = pxA - pxAs;
                int faceB = pxB + pxAs;
                int faceC = pzA - pzAs;

                {
                    int fade2;
                    if ((fade2 = (pickupX[idx] >> 8) & 255) != 0) {
                        C = blendColor(colorSelected, C, fade2);
                    }
                }

                // Three rectangles in one colour: left flank, right flank, and the strip from
                // faceC to pzB across the face's width.
                graphics.setColor(C);
                fillClippedRect(faceA, faceC, pxA - faceA, pzA - faceC);
                fillClippedRect(pxB, faceC, faceB - pxB, pzA - faceC);
                fillClippedRect(pxA, faceC, pxB - pxA, pzB - faceC);
            }

            // Sprites are drawn with the band clip removed.
            resetClip();

            if (ballFlags[idx] > 0) {
                final int N = 12;
                // Only segments 0 to 12 carry sprites; farther ones skip the rest of the loop
                // body, the 0x3000 image included.
                if (idx > N)
                    continue;
                for (int slot = 0; slot < ballFlags[idx]; slot++) {

                    // low 12 bits: kind of sprite, high bits: index in its array
                    short spriteCode;
                    // Codes 3, 5 and 6 must match exactly, while 1, 2 and 4 take their array index
                    // from the bits above 12; for example 0x2002 draws trafficCars[2].
                    if ((spriteCode = partTypes[idx][slot]) == 0)
                        player.renderPlayer(idx);
                    else if ((spriteCode & 0xFFF) == 2)
                        trafficCars[spriteCode >> 12].render(idx);
                    else if ((spriteCode & 0xFFF) == 1)
                        buttonGroup[spriteCode >> 12].render(idx);
                    else if (spriteCode == 3)
                        effectPool.render(idx);
                    else if (spriteCode == 5)
                        menuPool.render(idx);
                    else if ((spriteCode & 0xFFF) == 4)
                        debrisEffects[spriteCode >> 12].render(idx);
                    else if (spriteCode == 6)
                        dustEffect.render(idx);
                }
            }

            resetClip();
            intersectClip(0, horizonY, 128, ballLife[idx] - horizonY);
            // objTypeB is this segment's type read above; images are drawn only for segments 0 to
            // 11.
            if ((objTypeB & 0xF000) == 0x3000 && idx < 12) {

                int
                    mirrorC = objTypeB & 0x800,
                    attrIdx = objTypeB & 0x7FF,
                    attrVal = attrValues[attrIdx],
                    frameIdx;

                if (((frameIdx = attrTable[attrIdx] & 0xFF) & 128) == 0) {

                    int
                        fx = attrVal + ballY[idx],
                        fz = ballVx [idx],
                        fy = ballVy [idx] + frameDurations[frameIdx];
                    // The image is placed 500 deeper than the segment, so the check below passes
                    // only when ballVx is above 0.
                    fz += 500;

                    if (fz > 500) {
                        // Plain integer division here, not the 16.16 ratio used elsewhere.
                        int
                            sx = 64 + fx * focal / fz,
                            sy = baseY - fy * focal / fz;

                        {
                            int
                                w = frameWidths[frameIdx],
                                h,
                                fA,
                                fB,
                                fC;

                            // below 512 the frame is scaled down, keeping at least one pixel
                            if ((w = w * focal / fz) < 512) {
                                h  = frameTable[frameIdx + 5][0];
                                fA = animTable [frameIdx + 5][0];
                                fB = frameOffsetX[frameIdx + 5][0];
                                fC = frameOffsetY[frameIdx + 5][0];
                                // The dimensions scale by w / 512; a scaled width of 256 turns a
                                // height of 40 into 20.
                                h = (h * w) >> 9;
                                fA = (fA * w) >> 9;
                                fB = (fB * w) >> 9;
                                fC = (fC * w) >> 9;
                                if (h < 1) h = 1;
                                if (fA < 1) fA = 1;
                            } else {
                                h  = frameTable[frameIdx + 5][0];
                                fA = animTable [frameIdx + 5][0];
                                fB = frameOffsetX[frameIdx + 5][0];
                                fC = frameOffsetY[frameIdx + 5][0];
                            }

                            // The final argument passes the unscaled frameTable value alongside
                            // the scaled sizes.
                            drawBestFitImage(frameImages2[frameIdx + 5][0], w, sx, sy, fB, fC, mirrorC, h, fA, frameTable[frameIdx + 5][0]);
                        }
                    }
                }
            }
        }

        // Leaves the clip reset for whatever draws after the scene.
        resetClip();
    }

    /**
     * Sets startX, packs lowBits into bits 0..2 and highBits from bit 3 (lowBits 5 and highBits 2
     * give 21, and the byte cast keeps only 8 bits), zeroes movement and anchors, and draws
     * randomX and randomY from randomInt(0, 127).
     */
    static void init(int startValue, int lowBits, int highBits) {
        startX		  = (short)startValue;
        packedFlags   = (byte)(lowBits | (highBits << 3));
        moveX		  = 0;
        anchorX   = anchorY	  = 0;
        randomX		  = (short) randomInt( 0 , 127 );
        randomY		  = (short) randomInt( 0 , 127 );

        // Vibration uses startX as its argument and starts only when no music is playing and
        // hasTarget is set.
        if( !isAnyMusicPlaying() && hasTarget )
            vibrate( (int) startX );
	}

    /**
     * Clears the packed flags, movement and anchors; vibrate(0) is sent only when no music is
     * playing.
     */
    static void reset() {

        packedFlags   = 0;

        moveX		  = 0;
        anchorX   = anchorY	  = 0;

        if( !isAnyMusicPlaying() )
            vibrate( 0 );

        // The anchors were just zeroed, so the origin always returns to 0, 0.
        setOrigin((int) anchorX, (int) anchorY);
	}

    /**
     * Sets the music state to 4 when a player reaches the end of its media.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        // Any other event leaves musicState unchanged.
        if (event == PlayerListener.END_OF_MEDIA) {
            pendingRedraw = 4;
        }
    }

    // Queues the given state and resets its timers, unless one is already queued.
    static void startMusic(byte musicId) {
        // While confirmQuit is true, later calls are ignored entirely, so the first queued musicId
        // wins. Its timers and the sfxPending flag are also left untouched.
        if (!confirmQuit) {
            exitState = musicId;
            confirmQuit = true;
            timerElapsed = 0;
            cooldown = 0;
            warned = false;
        }
    }

    // *********************************
    // * GRAPHICS                      *
    // *********************************

    // Draws the whole image through drawClippedRegion.
    static final void drawImage(Image image, int x, int y, int anchor) {
        // The region is the full image from (0, 0), with no transform, so the clip-trimming path
        // applies only when the caller passes anchor 20.
        drawClippedRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, anchor);
    }

    /**
     * Draws a region of an image using Graphics.drawRegion.
     * With a top-left anchor (20) and either no transform (0) or a
     * horizontal mirror (2), the region is first trimmed to the clipping
     * rectangle, and nothing is drawn when it lies completely outside it.
     * 
     * @see Graphics#drawRegion
     */
    static final void drawClippedRegion(Image sourceImg, int x, int y, int destW, int destH, int transform, int destX, int destY, int anchor) {
        // Only the TOP|LEFT anchor (16 | 4) with no transform or a mirror is pre-trimmed. Every
        // other combination goes straight to drawRegion untouched.
        if (anchor == 20 && (transform == 0 || transform == 2)) {
            int clipLeft;
            // clipRight and clipBottom are exclusive edges: one past the last visible column and
            // row.
            int clipRight = (clipLeft = graphics.getClipX()) + graphics.getClipWidth();
            int clipTop;
            int clipBottom = (clipTop = graphics.getClipY()) + graphics.getClipHeight();
            // Four early exits reject a region that lies wholly right of, left of, below or above
            // the clip. A region that only touches an edge, such as destX + destW == clipLeft, is
            // rejected too.
            if (destX >= clipRight) {
                return;
            }
            if (destX + destW <= clipLeft) {
                return;
            }
            if (destY >= clipBottom) {
                return;
            }
            if (destY + destH <= clipTop) {
                return;
            }
            // Mirroring reverses columns, so the source offset x moves the opposite way from the
            // plain case. Trimming the left of the destination drops the source's right end, so x
            // stays. Trimming the right drops the source's left end, so x advances. Example: destX
            // = -5, destW = 20, clipLeft = 0 gives destW 15 and destX 0 with x unchanged.
            // Destination column 0 still shows source column x + 14, as it did before the trim.
            if (transform == 2) {
                if (destX < clipLeft) {
                    int regionWidth = clipLeft - destX;
                    destX = clipLeft;
                    destW -= regionWidth;
                } else {
                    int regionX;
                    if ((regionX = destX + destW) > clipRight) {
                        destW -= regionX - clipRight;
                        x += regionX - clipRight;
                    }
                }
                // The mirror does not flip rows, so vertical trimming matches the plain case. A
                // top trim advances y; a bottom trim only shortens destH.
                if (destY < clipTop) {
                    int regionHeight = clipTop - destY;
                    destH -= regionHeight;
                    y += regionHeight;
                    destY = clipTop;
                } else {
                    int regionY;
                    if ((regionY = destY + destH) > clipBottom) {
                        destH -= regionY - clipBottom;
                    }
                }
            } else if (transform == 0) {
                // Without a transform, source and destination columns line up, so a left trim of n
                // pixels advances x by n. A right trim only shortens destW.
                if (destX < clipLeft) {
                    int regionWidth = clipLeft - destX;
                    destW -= regionWidth;
                    x += regionWidth;
                    destX = clipLeft;
                } else {
                    int regionX;
                    if ((regionX = destX + destW) > clipRight) {
                        destW -= regionX - clipRight;
                    }
                }
                if (destY < clipTop) {
                    int regionHeight = clipTop - destY;
                    destH -= regionHeight;
                    y += regionHeight;
                    destY = clipTop;
                } else {
                    int regionY;
                    if ((regionY = destY + destH) > clipBottom) {
                        destH -= regionY - clipBottom;
                    }
                }
            }
        }
        // Reached on every path that was not rejected. After trimming, the region lies wholly
        // inside the clip, so the platform has no further clipping to do.
        graphics.drawRegion(sourceImg, x, y, destW, destH, transform, destX, destY, anchor);
    }

    /**
     * Picks, from the supplied images, the one whose area is closest to the
     * clipMaxX * clipMaxY box while being at least as large (the first image
     * if none is), and draws it centered horizontally and bottom-aligned in
     * that box, mirrored when scrMode is non-zero. Returns the chosen image's
     * width shifted left by 9 and divided by maxRange, or -1 when scaleFactor
     * is outside 0..512.
     */
    static final int drawBestFitImage(Image[] bestFitImages, int scaleFactor, int srcX, int srcY, int srcW, int srcH, int scrMode, int clipMaxX, int clipMaxY, int maxRange) {
        // Any scaleFactor outside 0..512 returns -1 at once and draws nothing.
        if (scaleFactor >= 0 && scaleFactor <= 512) {
            int totalRange = bestFitImages.length;
            int bestFitIndex = -1;
            int curBestFitArea = -1;
            int maxArea = clipMaxX * clipMaxY;
            // The first image seeds the choice whatever its size. A later image replaces it only
            // when its area is both closer to the box and no smaller. Example: box 40x30 (1200)
            // with areas 1600, 1024, 1536. 1600 seeds. 1024 is closer but smaller, so it is
            // skipped. 1536 is closer (336 < 400) and large enough, so it is chosen.
            for (int i = 0; i < totalRange; i++) {
                int curImgRange = bestFitImages[i].getWidth() * bestFitImages[i].getHeight();
                // An empty array leaves bestFitIndex at -1, so the next index throws
                // ArrayIndexOutOfBoundsException.
                if (bestFitIndex == -1) {
                    bestFitIndex = i;
                    curBestFitArea = curImgRange;
                } else if (Math.abs(maxArea - curImgRange) < Math.abs(maxArea - curBestFitArea) && curImgRange >= maxArea) {
                    bestFitIndex = i;
                    curBestFitArea = curImgRange;
                }
            }
            // Integer division of width × 512 by maxRange: width 64 with maxRange 128 gives 256. A
            // maxRange of 0 throws ArithmeticException.
            int imgScaleFactor = (bestFitImages[bestFitIndex].getWidth() << 9) / maxRange;
            int figWidth = bestFitImages[bestFitIndex].getWidth();
            int figHeight = bestFitImages[bestFitIndex].getHeight();
            // Shift binds looser than minus, so the x offset is (clipMaxX - figWidth) >> 1. This
            // centres the image, flooring toward negative infinity when it is wider than the box.
            // The y offset places the image's bottom at srcY - srcH + clipMaxY.
            drawClippedRegion(bestFitImages[bestFitIndex], 0, 0, bestFitImages[bestFitIndex].getWidth(), bestFitImages[bestFitIndex].getHeight(), scrMode != 0 ? 2 : 0, (srcX - srcW) + (clipMaxX - figWidth >> 1), (srcY - srcH) + (clipMaxY - figHeight), 20);
            return imgScaleFactor;
        }
        return -1;
    }

    /**
     * Draw the (x, y, width, height) rectangle, using Graphics.fillRect.
     * If the rectangle overlaps the clipping area, the method recalculates
     * the top-left coordinates and the size of the rectangle so as only
     * the overlapping part is drawn. If the rectangle does not overlap the
     * clipping area, nothing is drawn.
     */
    static void fillClippedRect(int dX, int dY, int dW, int dH) {
        int clipLeft;
        int clipRight = (clipLeft = graphics.getClipX()) + graphics.getClipWidth();
        int clipTop;
        int clipBottom = (clipTop = graphics.getClipY()) + graphics.getClipHeight();
        // The left and top tests use < instead of the <= used for images. A rectangle ending
        // exactly at clipLeft or clipTop passes, is trimmed to zero width or height, and still
        // reaches fillRect.
        if (dX >= clipRight || (dX + dW) < clipLeft || dY >= clipBottom || (dY + dH) < clipTop) {
            return;
        }
        if (dX < clipLeft) {
            dW -= (clipLeft - dX);
            dX = clipLeft;
        }
        // Uses dX after the left adjustment. Example: clip 0..240, dX = 230, dW = 20 gives 250 ≥
        // 240, so dW becomes 10 and columns 230..239 are filled.
        if (dX + dW >= clipRight) {
            dW -= dX + dW - clipRight;
        }
        if (dY < clipTop) {
            dH -= (clipTop - dY);
            dY = clipTop;
        }
        // Like the right edge, this test uses ≥, so a rectangle ending exactly at clipBottom
        // passes through unchanged (its excess is zero).
        if (dY + dH >= clipBottom) {
            dH -= dY + dH - clipBottom;
        }
        graphics.fillRect(dX, dY, dW, dH);
    }

    /**
     * Fills the triangle given by its vertexes (x1, y1), (x2, y2) and
     * (x3, y3) using Graphics.fillTriangle, without clipping it first.
     */
    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // Unlike the other helpers, no bounds test is made. Clipping is left entirely to the
        // platform's fillTriangle.
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
    /*
     * Builds what a race needs through numbered loading steps: runStep(n) does one slice of work per
     * call and returns true, except step 23, which drops leftover raw image data, sets loadComplete
     * and returns false. Step 3 parses a TRACK.pak record into colours, lane geometry and stage,
     * frame, sprite-part and vehicle tables. Steps 5 to 7 turn two ROAD.pak textures into fogged road
     * bands. Step 11 creates vehicles and registers entries, steps 12 and 13 walk 114 entries one per
     * call, and later steps compose car images, load sprite banks and reset race state. Steps pass
     * data only through static fields, so each depends on earlier steps having set them.
     */


    /**
     * Run a single initialization step (called from the loading phase).
     *
     * @param n step number (1-23) to execute
     * @return true to continue loading, false when done
     */
    static final boolean runStep(int n) {
        // The cases appear out of numeric order; n alone selects the work.
        switch (n) {
            case 22: // '\026'
                // Step 22 stops the current music before loading it again.
                stopMusic();
                loadMusic();
                return true;

            case 18: // '\022'
            {
                // Step 18 uses entry 113 and sprite set 41, both registered in step 11. Frame 0
                // becomes bank 4 for dustEffect, which step 11 also created, and the entry's
                // images and raw bytes are then freed.
                createFrameImage(113, 0, 1);
                int frames[] = new int[1];
                frames[0] = 0;
                loadSpriteSet(4, 41, frames, 3);
                dustEffect.setSpriteBank(4);
                clearFrameImages(113);
                tileData[113] = null;
                System.gc();
                return true;
            }

            case 17: // '\021'
                // Steps 8 and 17 both call manageImages: step 8 passes false and this step passes
                // true.
                updateSlotSprites(true);
                return true;

            case 16: // '\020'
                // Step 16 finishes the player's body image. Race kind 3 only builds frame 0 of the
                // model-0 body. The other kinds paint the body and its chosen parts onto one image
                // and key out the background.
                if (carSettings[2] == 3) {
                    createFrameImage(leftTrack, 0, 1);
                } else {
                    createFrameImage(leftTrack, carSettings[4], 1);
                    int width = frameImages[leftTrack][0].getWidth();
                    int height = frameImages[leftTrack][0].getHeight();
                    // Parts are drawn through the shared graphics field. The field points at the
                    // composite here and is restored from savedGraphics once the pixels have been
                    // read back.
                    Image composite = Image.createImage(width, height);
                    Graphics savedGraphics = graphics;
                    graphics = composite.getGraphics();
                    // Magenta marks every pixel that no layer covers, so the loop below can find
                    // those pixels and clear them.
                    graphics.setColor(0xffff00ff);
                    fillClippedRect(0, 0, width, height);
                    drawImage(frameImages[leftTrack][0], 0, 0, 20);
                    clearFrameImages(leftTrack);
                    System.gc();
                    int option;
                    // Parts are drawn in the order [7], [6], [5], so later parts cover earlier
                    // ones. An option value selects frame value - 1 of its part entry: with model
                    // 2 and carSettings[7] = 3, frame 2 of entry 13 + 8 + 2 = 23 is drawn.
                    if ((option = carSettings[7]) > 0) {
                        int part;
                        createFrameImage(part = 13 + (carSettings[0] << 2) + 2, option - 1, 1);
                        drawImage(frameImages[part][0], 0, 0, 20);
                        clearFrameImages(part);
                        tileData[part] = null;
                        System.gc();
                    }
                    if ((option = carSettings[6]) > 0) {
                        int part;
                        createFrameImage(part = 13 + (carSettings[0] << 2) + 3, option - 1, 1);
                        drawImage(frameImages[part][0], 0, 0, 20);
                        clearFrameImages(part);
                        tileData[part] = null;
                        System.gc();
                    }
                    if ((option = carSettings[5]) > 0) {
                        // For carSettings[5] the option chooses the entry itself: model 2 with
                        // option 2 gives entry 13 + 8 + 1 = 22.
                        int part = (13 + (carSettings[0] << 2)) + option - 1;
                        // Rebuild the part's image data around the palette selected for the base sprite.
                        // Header: palette count, bytes before the palette, palette size; the palettes follow.
                        byte[] partBytes = tileData[part];
                        // All header fields are little-endian 16-bit values.
                        int paletteCount = partBytes[0] & 0xff | (partBytes[1] & 0xff) << 8;
                        int headLength = partBytes[2] & 0xff | (partBytes[3] & 0xff) << 8;
                        int paletteLength = partBytes[4] & 0xff | (partBytes[5] & 0xff) << 8;
                        byte[] baseBytes = tileData[leftTrack];
                        int basePaletteLength = baseBytes[4] & 0xff | (baseBytes[5] & 0xff) << 8;
                        // Worked example: paletteCount 4, paletteLength 48, headLength 100 and
                        // 1000 bytes give dataStart 6 + 192 = 198. The merged array takes bytes
                        // 198..297, then the base's palette number carSettings[4], then everything
                        // after the part's own palette slot (bytes 346..999). With a 48-byte base
                        // palette it is 100 + 48 + 654 = 802 bytes long.
                        int dataStart = 6 + paletteCount * paletteLength;
                        byte merged[] = new byte[partBytes.length - dataStart + (basePaletteLength - paletteLength)];
                        System.arraycopy(partBytes, dataStart, merged, 0, headLength);
                        System.arraycopy(baseBytes, 6 + carSettings[4] * basePaletteLength, merged, headLength, basePaletteLength);
                        System.arraycopy(partBytes, dataStart + headLength + paletteLength, merged, headLength + basePaletteLength,
                                partBytes.length - (dataStart + headLength + paletteLength));
                        // One decoded image fills all four frame slots, so frameImages[part] must
                        // have at least four entries.
                        Image partImage = Image.createImage(merged, 0, merged.length);
                        for (int k = 0; k < 4; k++) {
                            frameImages[part][k] = partImage;
                        }

                        drawImage(frameImages[part][0], 0, 0, 20);
                        clearFrameImages(part);
                        tileData[part] = null;
                        System.gc();
                    }
                    int pixels[] = new int[width * height];
                    composite.getRGB(pixels, 0, width, 0, 0, width, height);
                    System.gc();
                    // getDisplayColor returns the value the device actually stores for magenta. On
                    // screens with fewer colour bits that can differ from 0xff00ff, so the
                    // comparison uses this value.
                    int keyColor = displayColor(0xff00ff);
                    for (int total = width * height, k = 0; k < total; k++) {
                        if ((pixels[k] & 0xffffff) == keyColor) {
                            // 0xffffff has a zero alpha byte, so createRGBImage with processAlpha
                            // true makes these pixels fully transparent.
                            pixels[k] = 0xffffff;
                        }
                    }

                    // Only frame 0 of the body entry is replaced, and nothing refers to the
                    // composite image after this.
                    frameImages[leftTrack][0] = Image.createRGBImage(pixels, width, height, true);
                    graphics = savedGraphics;
                    System.gc();
                }
                // Both branches end with the body's raw bytes dropped, so no later step can
                // rebuild the body from tileData.
                tileData[leftTrack] = null;
                return true;

            case 15: // '\017'
            {
                int palette;
                // Picks a palette for the opponents that differs from the player's. The empty loop
                // redraws randomInt(0, car.reserved) until the value changes, so it ends only if
                // that range can yield another value.
                for (palette = carSettings[4]; palette == carSettings[4];
                        palette = randomInt(0, player.reserved)) {
                }
                int banks[];
                (banks = new int[3])[0] = 7;
                banks[1] = 6;
                banks[2] = 30;
                // Outside race kinds 1 and 3 the opponents share the player's model and differ
                // only by palette. In those two kinds they use their own model's image at palette
                // 0.
                if (carSettings[2] != 1 && carSettings[2] != 3) {
                    createFrameImage(leftTrack, palette, 1);
                    loadSpriteSet(1, rightTrack, banks, 5);
                    for (int k = 0; k < 2; k++) {
                        buttonGroup[k].setSpriteBank(1);
                    }

                    clearFrameImages(leftTrack);
                    System.gc();
                } else {
                    createFrameImage(altLeftTrack, 0, 1);
                    loadSpriteSet(1, altRightTrack, banks, 5);
                    for (int k = 0; k < 2; k++) {
                        buttonGroup[k].setSpriteBank(1);
                    }

                    clearFrameImages(altLeftTrack);
                    System.gc();
                }
                return true;
            }

            case 13: // '\r'
            {
                int index;
                // Step 13 builds frame flagData[index] for one flagged entry per call and frees
                // that entry's raw bytes.
                if (flagSet[index = spriteCursor] && !flagValueArr[index]) {
                    int frame;
                    if ((frame = flagData[index]) >= 0) {
                        createFrameImage(index, frame, 1);
                        tileData[index] = null;
                        System.gc();
                    }
                }
                // Until all 114 entries are visited, the step decrements hudState before
                // returning. After the last entry it resets the cursor without decrementing.
                if (++spriteCursor >= 114) {
                    spriteCursor = 0;
                    return true;
                }
                hudState--;
                return true;
            }

            case 12: // '\f'
            {
                int index;
                if (flagSet[index = spriteCursor]) {
                    // Step 12 loads one flagged entry from SPRITE.pak per call. The pack is
                    // released only after entry 113.
                    loadPackedSprite("/SPRITE.pak", index);
                }
                if (++spriteCursor >= 114) {
                    spriteCursor = 0;
                    releaseResource();
                    return true;
                }
                hudState--;
                return true;
            }

            case 11: // '\013'
            {
                int ids[] = new int[2];
                // Step 11 creates the vehicles and registers the image entries and sprite slots
                // that later steps build. Each loadCar call fills ids with two values: the first
                // is registered as an image entry and the second as a sprite slot.
                player = new Vehicle(0, 5);
                // Race kind 3 loads the player as model 10 and takes body images from model 0,
                // attaching slot 27 to the player's own sprite. Other kinds attach slot 27 to
                // flagValue further down.
                if (carSettings[2] == 3) {
                    loadCar(10, player, ids, false);
                } else {
                    loadCar(carSettings[0], player, ids, true);
                }
                player.trackPos = 0;
                player.progress = 0;
                if (carSettings[2] == 3) {
                    int baseIds[] = new int[2];
                    loadCar(0, player, baseIds, true);
                    leftTrack = baseIds[0];
                    rightTrack = baseIds[1];
                    initFlag(leftTrack, true, -1);
                    addSectionSprite(rightTrack, null);
                    initFlag(99, false, 0);
                    addSectionSprite(27, player.sprites[0]);
                } else {
                    leftTrack = ids[0];
                    rightTrack = ids[1];
                    initFlag(leftTrack, true, -1);
                    addSectionSprite(rightTrack, player.sprites[0]);
                }
                addSectionSprite(15, player.sprites[1]);
                addSectionSprite(16, player.sprites[2]);
                addSectionSprite(16, player.sprites[4]);
                // Registers the chosen part entries that step 16 draws, using the same index
                // rules: [5] at partBase + option - 1, [6] at partBase + 3 and [7] at partBase +
                // 2.
                int partBase = 13 + (carSettings[0] << 2);
                int option;
                if ((option = carSettings[5]) > 0) {
                    initFlag(partBase + option - 1, true, -1);
                }
                if ((option = carSettings[6]) > 0) {
                    initFlag(partBase + 3, true, -1);
                }
                if ((option = carSettings[7]) > 0) {
                    initFlag(partBase + 2, true, -1);
                }
                debrisEffects = new Vehicle[6];
                for (int k = 0; k < 6; k++) {
                    debrisEffects[k] = new Vehicle(4, 0);
                }

                initFlag(101, true, -1);
                addSectionSprite(29, null);
                // Step 19 later gives this dialog vehicle sprite bank 2.
                trafficCars = new Vehicle[1];
                for (int k = 0; k < 1; k++) {
                    trafficCars[0] = new Vehicle(2, 0);
                    trafficCars[0].stats = new short[10];
                    trafficCars[0].stats[5] = 250;
                    trafficCars[0].stats[6] = 350;
                }

                // The opponent model is the player's model by default, pairTable[2 * model + 1] in
                // race kind 1, and model 0 in race kind 3.
                int opponentModel = carSettings[0];
                if (carSettings[2] == 1) {
                    opponentModel = pairTable[(opponentModel << 1) + 1];
                }
                if (carSettings[2] == 3) {
                    opponentModel = 0;
                }
                buttonGroup = new Vehicle[2];
                for (int k = 0; k < 2; k++) {
                    buttonGroup[k] = new Vehicle(1, 1);
                    // Each loadCar call overwrites ids, so after the loop ids holds the second
                    // opponent's values, which become altLeftTrack and altRightTrack.
                    loadCar(opponentModel, buttonGroup[k], ids, false);
                }

                if (carSettings[2] == 1 || carSettings[2] == 3) {
                    altLeftTrack = ids[0];
                    altRightTrack = ids[1];
                    initFlag(altLeftTrack, true, -1);
                    addSectionSprite(altRightTrack, null);
                }
                effectPool = new Vehicle(3, 2);
                loadCar(10, effectPool, ids, false);
                // Race kind 3 already registered entry 99 and slot 27 for the player car above.
                if (carSettings[2] != 3) {
                    initFlag(99, false, 0);
                    addSectionSprite(27, effectPool.sprites[0]);
                }

                menuPool = new Vehicle(5, 1);
                initFlag(100, false, 0);
                addSectionSprite(28, menuPool.sprites[0]);
                addSectionSprite(15, wedgeBatch);
                // Step 18 gives dustEffect sprite bank 4, built from entry 113 and set 41, which
                // are registered just below.
                dustEffect = new Vehicle(6, 0);
                dustEffect.stats = new short[10];
                dustEffect.stats[5] = 500;
                dustEffect.stats[6] = 350;
                initFlag(113, true, -1);
                addSectionSprite(41, null);
                System.gc();
                // Steps 12 and 13 start their walk from entry 0.
                spriteCursor = 0;
                return true;
            }

            case 21: // '\025'
                // Step 21 resets race state. The banner is frame 0 of startLevel, the entry that
                // step 3 copied from header[0] and step 4 registered.
                bannerHeight = (bannerImage = frameImages[startLevel][0]).getHeight();
                mouseX = mouseY = dragStartX = 0;
                screenWidth = 360;
                viewportY = 0;
                dragMinX = dragStartX;
                dragMaxX = screenWidth;
                panelLeft = 0;
                panelTop = 58;
                timeLimit = 500;
                baseY = 116;
                // Chained assignment: lastCount becomes -1, and cursorY and racePosition take its
                // byte value -1.
                racePosition = lastRacePosition = (byte) (lastActiveCars = -1);
                cameraXMin = altitude = 0;
                wantedProgress = brakeTimer = 0;
                gear = 2;
                cooldown = 0;
                // Chained assignment: score, phase and lastInput all become 0.
                lastInput = currentLap = (byte) (score = 0);
                autoPlay = carSettings[2] == 0 && tutorialDone;
                confirmQuit = false;
                // viewportY takes the player car's offset, replacing the 0 set above.
                viewportY = player.offset;
                dirX = lastPoints = 0;
                messageId = 18;
                eventMessageTimer = 0;
                lastTrackFlags = revBarWidth = revBarAnimWidth = 0;
                dialogBox.animData = spriteSets[31];
                // Vehicle.render draws the rival markers with enemySlot before drawHud binds it.
                enemySlot.animData = spriteSets[31];
                introPlaying = dialogBox.finished = true;
                opponentSpeed = 0;
                Vehicle.setupRace();
                initParticles();
                elapsedMs = 0L;
                minLevel = 3;
                // Race kind 1 sets difficulty 20 and minLevel 2. Race kind 3 starts at score 10000
                // and level 8. Other kinds keep level 2 and minLevel 3.
                if (carSettings[2] == 1) {
                    difficulty = 20;
                    minLevel = 2;
                } else if (carSettings[2] == 3) {
                    score = 10000;
                    gear = 8;
                }
                flyingLowTimer = flyingMedTimer = brakeTimer = cameraXMin = 1000;
                gameOver = false;
                return true;

            case 14: // '\016'
                // Step 14 creates each of the 42 sprite sets flagged in dirtyFlags and attaches
                // it, at frame 0, to every non-null slot in its sectionSprites row. The pack is
                // released afterwards.
                for (int k = 0; k < 42; k++) {
                    if (dirtyFlags[k]) {
                        spriteSets[k] = new AnimationData(k);
                        for (int slot = 0; slot < 4; slot++) {
                            if (sectionSprites[k][slot] != null) {
                                sectionSprites[k][slot].animData = spriteSets[k];
                                sectionSprites[k][slot].palette = 0;
                            }
                        }

                    }
                }

                releaseResource();
                System.gc();
                return true;

            case 19: // '\023'
            {
                // Step 19 makes sprite set 15 from frames {2, 19} into bank 0. It builds entry 101
                // and turns set 29 with frames {1, 0} into bank 2 for the dialog vehicle, then
                // frees entry 101's images and bytes.
                int banks[];
                (banks = new int[2])[0] = 2;
                banks[1] = 19;
                loadSpriteSet(0, 15, banks, 5);
                createFrameImage(101, 0, 1);
                int dialogBanks[];
                (dialogBanks = new int[2])[0] = 1;
                dialogBanks[1] = 0;
                loadSpriteSet(2, 29, dialogBanks, 4);
                for (int k = 0; k < 1; k++) {
                    trafficCars[0].setSpriteBank(2);
                }
                tileData[101] = null;
                clearFrameImages(101);
                System.gc();
                System.gc();
                return true;
            }

            case 20: // '\024'
                pixelBuffer = new int[2340];
                return true;

            case 23: // '\027'
                // The null check lets step 23 finish even when tileData was never allocated.
                if (tileData != null) {
                    for (int k = 0; k < tileData.length; k++) {
                        tileData[k] = null;
                    }
                }
                hudVisible = true;
                return false;

            // Step numbers with no case, such as 0 or anything above 23, do nothing and let
            // loading continue.
            default:
                return true;

            case 10: // '\n'
                // Step 10 registers entries 103 and 104 and sprite slots 31 and 32, attaching the
                // gear gauge, bonus and car slots to set 32.
                initFlag(103, false, 0);
                initFlag(104, false, 0);
                initFlag(104, false, 0);
                addSectionSprite(31, null);
                addSectionSprite(32, rivalSprite);
                addSectionSprite(32, bonusSlot);
                addSectionSprite(32, carSlot);
                return true;

            case 9: // '\t'
                initFlag(87, false, 0);
                initFlag(88, false, 0);
                return true;

            case 8: // '\b'
                updateSlotSprites(false);
                return true;

            case 7: // '\007'
            {
                // Step 7 needs both textures from steps 5 and 6 and header from step 3.
                bandHeight = 40;
                pixelRows = 484;
                backgroundImages = new Image[2][128];
                bandCount = 2;
                // Mirror each road texture horizontally, doubling its width
                byte mirrored[][] = new byte[2][];
                for (int t = 0; t < 2; t++) {
                    // The width is stored in one byte and read back with & 0xff, so the doubled
                    // width must stay below 256. That limits source widths to 127 or less.
                    int srcWidth = rawPakA[t][0] & 0xff;
                    int rows = rawPakA[t][1] & 0xff;
                    int dstWidth = srcWidth << 1;
                    mirrored[t] = new byte[770 + dstWidth * rows];
                    mirrored[t][0] = (byte) dstWidth;
                    mirrored[t][1] = (byte) rows;
                    // The 768-byte palette is copied unchanged; only the index rows change.
                    System.arraycopy(rawPakA[t], 2, mirrored[t], 2, 768);
                    int src = 770;
                    int dst = 770;
                    // The first pass copies each source row into the left half of its wider
                    // destination row.
                    for (int r = 0; r < rows; r++) {
                        System.arraycopy(rawPakA[t], src, mirrored[t], dst, srcWidth);
                        src += srcWidth;
                        dst += dstWidth;
                    }

                    // The second pass writes each left half backwards into its right half, so a
                    // row abc becomes abccba. After each row, write jumps to the last byte of the
                    // next row and read to the next row's start.
                    int read = 770;
                    int write = dstWidth + 770 - 1;
                    for (int r = 0; r < rows; r++) {
                        for (int k = dstWidth >> 1; k != 0; k--) {
                            mirrored[t][write--] = mirrored[t][read++];
                        }

                        write += dstWidth + (dstWidth >> 1);
                        read += dstWidth >> 1;
                    }

                }

                // Build the road bands, each 12 pixels wider than the previous, with distance fog
                int row[] = new int[pixelRows << 1];
                // row holds two copies of one band row (up to 968 ints). palette holds the current
                // texture's 256 colours after fog is applied.
                int palette[] = new int[256];
                for (int t = 0; t < 2; t++) {
                    byte texture[] = mirrored[t];
                    int rows = texture[1] & 0xff;
                    int band = 0;
                    int width = bandHeight;
                    int fogColor = 0;
                    // Bands widen from 40 to 484 pixels in steps of 12, giving 38 bands per
                    // texture.
                    while (width <= pixelRows) {
                        int fog = 0;
                        // Fog rises from 0 at a threshold to 256 at a width limit: above header[5]
                        // towards colorText, reaching 256 at width 484, and below header[4]
                        // towards colorHighlight, reaching 256 at width 40. With header[5] = 400
                        // and width 448, fog = 48 * 256 / 84 = 146. Widths between the thresholds
                        // get no fog.
                        if (width >= header[5]) {
                            fog = (width - header[5] << 8) / (pixelRows - header[5]);
                            fogColor = colorText;
                        } else if (width <= header[4]) {
                            fog = (header[4] - width << 8) / (header[4] - bandHeight);
                            fogColor = colorHighlight;
                        }
                        int transparentIndex = -1;
                        int pos = 2;
                        if (fog != 0) {
                            // Each channel becomes (fogChannel * fog + channel * (256 - fog)) >>
                            // 8. Red 200 blended towards a fog red of 0 with fog 146 gives 200 *
                            // 110 >> 8 = 85.
                            int fogRed = (fogColor >> 16 & 0xff) * fog;
                            int fogGreen = (fogColor >> 8 & 0xff) * fog;
                            int fogBlue = (fogColor & 0xff) * fog;
                            int keep = 256 - fog;
                            for (int c = 0; c < 256; c++) {
                                int red = texture[pos++] & 0xff;
                                int green = texture[pos++] & 0xff;
                                int blue = texture[pos++] & 0xff;
                                if (c == transparentIndex) {
                                    palette[c] = 0;
                                } else {
                                    palette[c] = 0xff000000
                                            | fogRed + red * keep >> 8 << 16
                                            | fogGreen + green * keep >> 8 << 8
                                            | fogBlue + blue * keep >> 8;
                                }
                            }

                        } else {
                            for (int c = 0; c < 256; c++) {
                                int red = texture[pos++] & 0xff;
                                int green = texture[pos++] & 0xff;
                                int blue = texture[pos++] & 0xff;
                                if (c == transparentIndex) {
                                    palette[c] = 0;
                                } else {
                                    palette[c] = 0xff000000
                                            | red << 16
                                            | green << 8
                                            | blue;
                                }
                            }

                        }
                        // Chooses the texture row from the band width, so bands of different
                        // widths sample different rows. With width 52, 64 rows and header[3] =
                        // 100: 256000 / 52 = 4923, times 63 is 310149, divided by 100 is 3101, and
                        // 3101 % 64 = 29.
                        int rowIndex = 256000 / width * (rows - 1) / header[3] % rows;
                        int texWidth = texture[0] & 0xff;
                        // step and cursor are 8.8 fixed point. cursor starts half a step into the
                        // row so that each pixel samples its centre.
                        int step = (texWidth << 8) / width;
                        int cursor = (texWidth * rowIndex + 768 + 2 << 8) + (step >> 1);
                        int left = 0;
                        // Fills the band from both ends at once, left upward and right downward,
                        // with the same colour, so every band is mirror-symmetric.
                        for (int right = width; right >= width / 2; right--) {
                            int index = cursor >> 8;
                            // When the cursor sits between two texels and the next byte exists,
                            // each channel is blended linearly by frac / 255; otherwise the single
                            // texel is used. The alpha bits have no effect because the band is
                            // created with processAlpha false.
                            if ((cursor & 0xff) > 0 && index < texture.length - 1) {
                                int frac = cursor & 0xff;
                                int first = palette[texture[index] & 0xff];
                                int second = palette[texture[index + 1] & 0xff];
                                int blended = ((first & 0xff) * (255 - frac)
                                        + (second & 0xff) * frac) / 255 & 0xff
                                        | ((first & 0xff00) * (255 - frac)
                                        + (second & 0xff00) * frac) / 255
                                        & 0xff00
                                        | ((first & 0xff0000) * (255 - frac)
                                        + (second & 0xff0000) * frac) / 255
                                        & 0xff0000
                                        | ((first & ~0xffffff) * (255 - frac)
                                        + (second & ~0xffffff) * frac) / 255
                                        & ~0xffffff;
                                row[left++] = blended;
                                row[right] = blended;
                            } else {
                                row[left++] = palette[texture[index] & 0xff];
                                row[right] = palette[texture[index] & 0xff];
                            }
                            cursor += step;
                        }

                        // Copies the row after itself so the band image has two identical rows.
                        System.arraycopy(row, 0, row, width, width);
                        backgroundImages[t][band] = Image.createRGBImage(row, width, bandCount, false);
                        width += 12;
                        band++;
                    }
                }

                // Drops the textures and header. startLevel, copied in step 3, is the only header
                // value kept beyond this step.
                System.gc();
                rawPakA[1] = null;
                rawPakA[0] = null;
                rawPakA = null;
                mirrored[1] = null;
                mirrored[0] = null;
                header = null;
                System.gc();
                return true;
            }

            case 6: // '\006'
                // Step 6 reads the second texture by passing header[2], then closes ROAD.pak,
                // which step 5 opened.
                rawPakA[1] = decodeSpriteData(header[2]);
                releaseResource();
                return true;

            case 5: // '\005'
                // Step 5 opens ROAD.pak and reads the first texture by passing header[1]; the pack
                // stays open for step 6.
                rawPakA = new byte[2][];
                openResource("/ROAD.pak");
                rawPakA[0] = decodeSpriteData(header[1]);
                return true;

            case 4: // '\004'
                // Step 4 registers the banner entry named by header[0], which step 21 reads.
                initFlag(header[0], false, 0);
                return true;

            case 3: // '\003'
            {
                // Step 3 reads record carSettings[1] of TRACK.pak in a fixed field order; dropping
                // any read would shift every later field.
                int trackIndex = carSettings[1];
                openResource("/TRACK.pak");
                seekResource(trackIndex);
                header = new int[6];
                try {
                    header[0] = readUnsignedByte();
                    // Colours are stored as three bytes R, G, B and made opaque with 0xff000000.
                    colorBackground = 0xff000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xff) << 8 | readUnsignedByte() & 0xff;
                    colorText = 0xff000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xff) << 8 | readUnsignedByte() & 0xff;
                    colorHighlight = 0xff000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xff) << 8 | readUnsignedByte() & 0xff;
                    colorSelected = 0xff000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xff) << 8 | readUnsignedByte() & 0xff;
                    fogStart = readUnsignedShort();
                    header[1] = readUnsignedByte();
                    header[2] = readUnsignedByte();
                    header[3] = readUnsignedShort();
                    header[4] = readUnsignedShort();
                    header[5] = readUnsignedShort();
                    // These nine bytes, and one short further down, are read and discarded to keep
                    // the position in step with the record layout.
                    readUnsignedByte();
                    readUnsignedByte();
                    readUnsignedByte();
                    readUnsignedByte();
                    readUnsignedByte();
                    readUnsignedByte();
                    readUnsignedByte();
                    readUnsignedByte();
                    readUnsignedByte();
                    // Both values are scaled to 80%, so 300 becomes 240.
                    roadHalf = readUnsignedShort() * 80 / 100;
                    viewHeight = readUnsignedShort() * 80 / 100;
                    readUnsignedShort();
                    colorPanel = 0xff000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xff) << 8 | readUnsignedByte() & 0xff;
                    topPanelColor = 0xff000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xff) << 8 | readUnsignedByte() & 0xff;
                    byte layerFlags;
                    numLanes = (byte) ((layerFlags = (byte) readUnsignedByte()) & 0x7f);
                    fastFlag = (layerFlags & 0x80) != 0;
                    layout = new int[numLanes];
                    byte masks = (byte) readUnsignedByte();
                    // Lane geometry: layerHeight is 16% of halfWidth, and the rest, doubled, is
                    // shared among the layers, with layerOffset centring them on 0. With halfWidth
                    // 240 and 3 layers, layerHeight is 38, layerStep is 404 / 3 = 134, and
                    // layerOffset is -134 - 67 + 67 = -134, putting the centres at -134, 0 and
                    // 134.
                    offRoadMargin = (roadHalf << 4) / 100;
                    laneWidth = (roadHalf - offRoadMargin << 1) / numLanes;
                    if (numLanes == 2) {
                        layerOffset = -laneWidth;
                    } else if (numLanes == 3) {
                        layerOffset = -laneWidth - laneWidth / 2;
                    } else if (numLanes == 4) {
                        layerOffset = -2 * laneWidth;
                    }
                    layerOffset += laneWidth / 2;
                    laneDirectionMask = (byte) ((masks & 0xf0) >>> 4) & 0xf;
                    laneMask = (byte) (masks & 0xf);
                    // layerLitCount counts the set bits of maskLow among the first layerCount
                    // bits, and layerShadeCount counts those that are also clear in maskHigh.
                    // Masks 0x25 with 3 layers give maskHigh 2 and maskLow 5, so 2 lit and 2
                    // shaded.
                    leftLanes = totalLanes = 0;
                    for (int k = 0; k < numLanes; k++) {
                        if ((laneMask >> k & 1) == 1) {
                            leftLanes++;
                        }
                    }

                    for (int k = 0; k < numLanes; k++) {
                        if (((laneMask & ~laneDirectionMask) >> k & 1) == 1) {
                            totalLanes++;
                        }
                    }

                    bottomPanelColor = 0xff000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xff) << 8 | readUnsignedByte() & 0xff;
                    spawnData = new byte[finalStage = readUnsignedShort()];
                    laneData = new byte[finalStage];
                    tileFlags = new byte[finalStage];
                    // Each stage has three signed bytes. The first two are multiplied by 4 and
                    // kept as bytes, so values outside -32..31 wrap.
                    for (int k = 0; k < finalStage; k++) {
                        spawnData[k] = (byte) (readByte() << 2);
                        laneData[k] = (byte) (readByte() << 2);
                        tileFlags[k] = (byte) readByte();
                    }

                    colorA = 0xff000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xff) << 8 | readUnsignedByte() & 0xff;
                    colorB = 0xff000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xff) << 8 | readUnsignedByte() & 0xff;
                    colorAlt1 = 0xff000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xff) << 8 | readUnsignedByte() & 0xff;
                    colorAlt2 = 0xff000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xff) << 8 | readUnsignedByte() & 0xff;
                    colorShadow = 0xff000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xff) << 8 | readUnsignedByte() & 0xff;
                    gravity = readUnsignedShort();
                    heightScale = readUnsignedShort();
                    runSpeed = readUnsignedShort();
                    spawnRate = readUnsignedShort();
                    maxEnemies = readUnsignedShort();
                    maxPickups = readUnsignedShort();
                    highlightLevel = readUnsignedShort();
                    // An item count of 0 leaves the three item arrays null, so code reading them
                    // must allow for null.
                    if ((itemCount = readUnsignedShort()) == 0) {
                        baseColors = null;
                        itemIconA = null;
                        itemIconB = null;
                    } else {
                        baseColors = new int[itemCount];
                        itemIconA = new short[itemCount];
                        itemIconB = new short[itemCount];
                        for (int k = 0; k < itemCount; k++) {
                            baseColors[k] = 0xff000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xff) << 8 | readUnsignedByte() & 0xff;
                            itemIconA[k] = readShort();
                            itemIconB[k] = readShort();
                        }

                    }
                    int frameCount;
                    frameDurations = new int[frameCount = readUnsignedShort()];
                    frameWidths = new int[frameCount];
                    bestTimes2 = new int[frameCount];
                    frameTypes = new byte[frameCount];
                    frameFlags = new byte[frameCount];
                    slotSprites = new byte[frameCount][];
                    dependencies = new byte[frameCount][];
                    // Each frame has three colour bytes (the array stays null when the first is
                    // 0xff), three dependency bytes (null only when all three are 0xff), three
                    // shorts and two bytes.
                    for (int k = 0; k < frameCount; k++) {
                        byte color0 = (byte) readUnsignedByte();
                        byte color1 = (byte) readUnsignedByte();
                        byte color2 = (byte) readUnsignedByte();
                        byte dependency0 = (byte) readUnsignedByte();
                        byte dependency1 = (byte) readUnsignedByte();
                        byte dependency2 = (byte) readUnsignedByte();
                        if (color0 != -1) {
                            slotSprites[k] = new byte[3];
                            slotSprites[k][0] = (byte) color0;
                            slotSprites[k][1] = (byte) color1;
                            slotSprites[k][2] = (byte) color2;
                        }
                        if (dependency0 != -1 || dependency1 != -1 || dependency2 != -1) {
                            dependencies[k] = new byte[3];
                            dependencies[k][0] = (byte) dependency0;
                            dependencies[k][1] = (byte) dependency1;
                            dependencies[k][2] = (byte) dependency2;
                        }
                        frameDurations[k] = readUnsignedShort();
                        frameWidths[k] = readUnsignedShort();
                        bestTimes2[k] = readUnsignedShort();
                        frameTypes[k] = (byte) readByte();
                        frameFlags[k] = (byte) readByte();
                        // Width is rescaled as w * 640 * 512 / (focal * 100); with focal 128, a
                        // width of 10 becomes 256.
                        frameWidths[k] = (frameWidths[k] * 640 << 9) / (focal * 100);
                    }

                    partCounts = new byte[spriteCount = readShort()];
                    partData = new short[spriteCount][][];
                    scores2 = new int[spriteCount];
                    for (int k = 0; k < spriteCount; k++) {
                        partCounts[k] = (byte) readByte();
                        partData[k] = new short[partCounts[k]][];
                        scores2[k] = readUnsignedShort();
                        // The part tag selects the layout: type 0 holds three bytes, types 1 and 3
                        // four shorts, type 2 six shorts and type 4 two shorts, with the tag kept
                        // at index 0. Any other tag leaves the slot null and reads nothing more.
                        for (int p = 0; p < partCounts[k]; p++) {
                            byte type;
                            if ((type = (byte) readByte()) == 0) {
                                partData[k][p] = new short[4];
                                partData[k][p][0] = (short) type;
                                partData[k][p][1] = (short) readUnsignedByte();
                                partData[k][p][2] = (short) readUnsignedByte();
                                partData[k][p][3] = (short) readUnsignedByte();
                            } else if (type == 1) {
                                partData[k][p] = new short[5];
                                partData[k][p][0] = (short) type;
                                partData[k][p][1] = (short) readUnsignedShort();
                                partData[k][p][2] = (short) readUnsignedShort();
                                partData[k][p][3] = (short) readUnsignedShort();
                                partData[k][p][4] = (short) readUnsignedShort();
                            } else if (type == 2) {
                                partData[k][p] = new short[7];
                                partData[k][p][0] = (short) type;
                                partData[k][p][1] = (short) readUnsignedShort();
                                partData[k][p][2] = (short) readUnsignedShort();
                                partData[k][p][3] = (short) readUnsignedShort();
                                partData[k][p][4] = (short) readUnsignedShort();
                                partData[k][p][5] = (short) readUnsignedShort();
                                partData[k][p][6] = (short) readUnsignedShort();
                            } else if (type == 3) {
                                partData[k][p] = new short[5];
                                partData[k][p][0] = (short) type;
                                partData[k][p][1] = (short) readUnsignedShort();
                                partData[k][p][2] = (short) readUnsignedShort();
                                partData[k][p][3] = (short) readUnsignedShort();
                                partData[k][p][4] = (short) readUnsignedShort();
                            } else if (type == 4) {
                                partData[k][p] = new short[3];
                                partData[k][p][0] = (short) type;
                                partData[k][p][1] = (short) readUnsignedShort();
                                partData[k][p][2] = (short) readUnsignedShort();
                            }
                        }

                    }

                    attrTable = new byte[attrCount = (short) readUnsignedShort()];
                    attrValues = new short[attrCount];
                    for (int k = 0; k < attrCount; k++) {
                        attrTable[k] = (byte) readUnsignedByte();
                        attrValues[k] = (short) readUnsignedShort();
                    }

                    objectTypes = new short[finalStage];
                    for (int k = 0; k < finalStage; k++) {
                        short word;
                        // Words whose top four bits equal 0x6000 refer to attrTable[word & 0x7ff].
                        // In race kinds 1 and 3, such an object is kept only if that attribute's
                        // third dependency byte is 0 or 1; otherwise it is replaced by 0.
                        if (((word = (short) readUnsignedShort()) & 0xf000) == 24576) {
                            int attr = attrTable[word & 0x7ff] & 0xff;
                            byte kind = dependencies[attr][2];
                            if (carSettings[2] != 1 && carSettings[2] != 3 || kind == 0 || kind == 1) {
                                objectTypes[k] = word;
                            } else {
                                objectTypes[k] = 0;
                            }
                        } else {
                            objectTypes[k] = word;
                        }
                    }

                    // Frame-indexed image and animation tables get five spare slots beyond the
                    // track's frame count.
                    frameImages2 = new Image[frameCount + 5][][];
                    frameData = new int[frameCount + 5][][];
                    frameTable = new int[frameCount + 5][];
                    animTable = new int[frameCount + 5][];
                    frameOffsetX = new int[frameCount + 5][];
                    frameOffsetY = new int[frameCount + 5][];
                    frameSourceIds = new int[frameCount + 5][];
                    // vehicleData gets carSlots + 2 rows of seven ints. Only the first carSlots
                    // rows are read here, so the two extra rows stay zero.
                    Vehicle.vehicleData = new int[(carSlots = (byte) readUnsignedByte()) + 2][];
                    for (int k = 0; k < carSlots + 2; k++) {
                        Vehicle.vehicleData[k] = new int[7];
                    }

                    for (int k = 0; k < carSlots; k++) {
                        // Fields arrive in the order [0], [1], [2], [5], [3]. [4] starts equal to
                        // [5] and [6] at -1. [0] is converted from a percentage into 1/256 units
                        // (50 becomes 128), and [2] is multiplied by 1000.
                        Vehicle.vehicleData[k][0] = readUnsignedByte();
                        Vehicle.vehicleData[k][1] = readUnsignedShort();
                        Vehicle.vehicleData[k][2] = readUnsignedByte();
                        Vehicle.vehicleData[k][5] = readUnsignedByte();
                        Vehicle.vehicleData[k][3] = readUnsignedShort();
                        Vehicle.vehicleData[k][4] = Vehicle.vehicleData[k][5];
                        Vehicle.vehicleData[k][6] = -1;
                        Vehicle.vehicleData[k][0] = (short) ((Vehicle.vehicleData[k][0] << 8) / 100);
                        Vehicle.vehicleData[k][2] *= 1000;
                    }

                    (gradeA = new int[3])[0] = 76800;
                    gradeA[1] = 69120;
                    gradeA[2] = 64000;
                    (gradeB = new int[3])[0] = 32768;
                    gradeB[1] = 29184;
                    gradeB[2] = 26880;
                    (gradeC = new int[3])[0] = 0;
                    gradeC[1] = 2560;
                    gradeC[2] = 5120;
                    wideScreen = false;
                    hudHidden = false;
                } catch (Exception exception) {
                }
                // If a read fails, parsing stops at that point and later fields keep their
                // previous values; the pack is still released and startLevel is still copied.
                releaseResource();
                // startLevel keeps header[0] after step 7 sets header to null.
                startLevel = header[0];
                return true;
            }

            case 2: // '\002'
                // Step 2 allocates the fixed-size object tables and the 114-entry and 42-entry
                // loading tables used by steps 11 to 14. It also sets the numeric constants that
                // step 3 needs.
                ballX = new int[20];
                ballY = new int[20];
                ballVx = new int[20];
                ballVy = new int[20];
                ballSize = new int[20];
                ballAlpha = new int[20];
                ballStep = new int[20];
                ballLife = new int[20];
                ballFlags = new short[20];
                partTypes = new short[20][10];
                roadLayers = new int[20][10];
                enemyX = new int[20];
                cosTable = new int[20];
                angles = new int[20];
                depths = new int[20];
                distances = new int[20];
                enemyHealth = new int[20];
                pickupX = new int[8];
                pickupY = new int[8];
                pickupType = new int[8];
                pickupTimer = new int[8];
                pickupValue = new int[8];
                fontImage = Image.createImage(52, 45);
                flagSet = new boolean[114];
                flagData = new byte[114];
                flagValueArr = new boolean[114];
                dirtyFlags = new boolean[42];
                sectionSprites = new AnimationPlayer[42][];
                // focal must be set before step 3 divides by it.
                focal = 128;
                fixedPoint = 0x8000;
                speedLimitFixed = (scaleInt = 1100) << 8;
                slotIndex = slotCount = 0;
                moneyEarned = false;
                return true;

            case 1: // '\001'
                // Step 1 loads text table 2 into textStrings.
                textStrings = loadTextTable(2);
                return true;
        }

    }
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

	GameEngine() {
	}

	public final void initGame() {
		// Set first so any paint arriving during setup returns at once.
		loading = true;

		Vehicle.vehicleData = null;

		keyStates = new byte[15];
		keyCounters = new byte[15];
		hintKey = 0;
		hidden = false;
		random = null;
		randomValue = 0;
		startTime = System.currentTimeMillis();
		running = true;
		hudVisible = false;
		tutorialDone = false;
		totalDistance = 0;
		paused2 = false;
		glyphCursor = new AnimationPlayer();
		enemySlot = new AnimationPlayer();
		rivalSprite = new AnimationPlayer();
		carSlot = new AnimationPlayer();
		bonusSlot = new AnimationPlayer();
		dialogBox = new AnimationPlayer();
		wedgeBatch = new AnimationPlayer();

		moneyEarned = false;
		tutorialDone = false;
		carSettings = new int[12];
		bonusTable = new int[8];
		savedCursors = new int[8];
		infoLines = new String[4];
		hasTarget = true;
		useMetric = true;
		hintsOn = true;
		cellValues = new int[28];

		primaryMasks = new int[10];
		secondaryMasks = new int[10];
		savedValues = new int[10];
		highScore = 0;
		numCars = 3;
		powerTier = 2;
		controlMode = 2;
		newCarBits = 0;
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
		frameImages = new Image[114][];
		for (byte i = 0; i < 114; i++) {
			frameImages[i] = new Image[4];
		}

		tileData = new byte[114][];
		spriteSets = new AnimationData[42];

		initSinTable();
		loadFont();

		loading = false;

		// randomInt dereferences random, which is null from the reset above until this line.
		random = new Random(System.currentTimeMillis());

		setFullScreenMode(true);

		try {
			// A non-negative property is reduced modulo 6, so 8 becomes 2. A missing or
			// non-numeric property falls back to 3.
			int soundVolume = Integer.parseInt(GameMIDlet.instance.getAppProperty("SoundVolume"));
			soundVolume %= 6;
			GameEngine.soundVolume = soundVolume;
		} catch (final Exception ex1) {
			GameEngine.soundVolume = 3;
		}

		try {
			fpsLimit = Integer.parseInt(GameMIDlet.instance.getAppProperty("FPS-Limit"));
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
		if (hintKey == 44 || hintKey == 45) {
			previousScreen = hintKey;
			hintKey = 46;
			cursor = 0;
		}
		if (hintKey == 39 || hintKey == 47) {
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
		if (hintKey == 44 || hintKey == 45) {
			previousScreen = hintKey;
			hintKey = 46;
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
		if (GameMIDlet.active) {
			setFullScreenMode(true);
			setCommandListener(null);
			frameStart = System.currentTimeMillis();
			if (!hidden) {
				repaint();
				Display.getDisplay(GameMIDlet.instance).callSerially(this);
				// these states run without the frame rate limit
				if (hintKey != 41 && hintKey != 42 && hintKey != 43 && hintKey != 48 && hintKey != 4 && hintKey != 8 && hintKey != 10
						&& hintKey != 12 && hintKey != 14 && hintKey != 16 && hintKey != 18 && hintKey != 22 && hintKey != 20
						&& hintKey != 46 && hintKey != 47 && hintKey != 39) {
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
				if (hintKey == -1) {
					GameMIDlet.instance.destroyApp(true);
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
		GameLoop.update();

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
					recordStore.closeRecordStore();
					return false;
				}
				final byte[] record;
				try {
					record = recordStore.getRecord(1);
				} finally {
					recordStore.closeRecordStore();
				}
				pakOffset = record[0];
				savedOption = (record[1] != 0);
				useMetric = (record[2] != 0);
				hintsOn = (record[3] != 0);
				hasTarget = (record[4] != 0);
				controlMode = record[5];
				numCars = record[6];
				powerTier = record[7];
				// ints are stored big-endian
				for (int i = 0; i < 10; ++i) {
					// Big-endian: bytes 0x11 0x11 0x11 0x1F at offsets 8..11 rebuild 0x1111111F.
					primaryMasks[i] = ((record[8 + (i << 2) + 3] & 0xFF) | (record[8 + (i << 2) + 2] & 0xFF) << 8
							| (record[8 + (i << 2) + 1] & 0xFF) << 16 | (record[8 + (i << 2)] & 0xFF) << 24);
				}
				level = ((record[51] & 0xFF) | (record[50] & 0xFF) << 8
						| (record[49] & 0xFF) << 16 | (record[48] & 0xFF) << 24);
				newCarBits = ((record[55] & 0xFF) | (record[54] & 0xFF) << 8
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
				array[6] = (byte) numCars;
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
				array[52] = (byte) (newCarBits >> 24);
				array[53] = (byte) (newCarBits >>> 16);
				array[54] = (byte) (newCarBits >>> 8);
				array[55] = (byte) newCarBits;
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
		if (currentLap <= minLevel && (Vehicle.vehicleData[0][4] > 0 || messageId != 18)) {
			return false;
		}
		return true;
	}
    // Called by Vehicle before each queued sprite or bar draw: the scene clip is set again, so a
    // draw never inherits the clip left by the one before it.
    static void flushBatch() {
        resetClip();
    }

}
