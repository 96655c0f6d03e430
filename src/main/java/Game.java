/*
 * Holds the game's shared static state plus the low-level drawing and input helpers that the rest
 * of the program reads and writes directly. Device key and pointer callbacks only record raw
 * events into bit masks and flags. updateInputState and updatePointerState then fold these into
 * held, tapped and dragging states, so they must run once per frame before game logic reads input.
 * Drawing always goes through the shared graphics field: loadSpriteSet briefly points it at an
 * offscreen image to turn animation frames into transparent RGB tables, which drawScaledPixels
 * later scales and clips to the road area. drawHud builds the race overlay from these clipped
 * helpers and the shared AnimPlayer objects.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Receives device key and pointer events as a Canvas; nearly all state is static, so the static
 * helpers below can use it without an instance.
 */
public final class Game extends Canvas implements Runnable {

  /* -----------------------------------------------------
     Static state
     ----------------------------------------------------- */
  public static SoundPlayer gameData;
  /**
   * Fixed permutation of 0 to 7 in which each value appears once, so indexing through it never
   * repeats an element.
   */
  public static int[] blockOrder = { 0, 2, 1, 3, 5, 4, 7, 6 };
  /**
   * Target of every drawing helper in this class; loadSpriteSet points it at an offscreen image's
   * Graphics while decoding and restores the previous value before returning.
   */
  public static Graphics graphics;
  public static InputStream resourceStream;
  /**
   * drawHud reads bit 3 of this counter, so the blinking arrow switches sequence every 8 counts.
   */
  public static int blinkTimer;
  public static long elapsedTicks;
  public static long lastFrameTime;
  public static long currentTime;
  public static int cacheHeight;
  public static int cacheWidth;
  public static boolean frameToggle;
  public static long lastKeyTime;
  public static boolean exitRequested;
  public static int frameWidth;
  public static boolean keyPressedC;
  public static boolean muted;
  public static int activeScreen;
  public static int selectedItem;
  public static int cameraX;
  public static int stackDepth;
  public static boolean bgmPlaying;
  public static boolean isInGame;
  public static int[] stateFlags;
  public static int[] stateStack;

  /* -----------------------------------------------------
     Shared buffers and misc state
     ----------------------------------------------------- */
  public static int[] buffer;
  public static int[][][] carFrames;
  public static String[] labels;
  public static Image[] iconImages;
  public static Image backImage;
  public static int frameCount;
  public static boolean carsLoaded;
  public static int[] itemCosts;
  public static boolean bossSpawned;
  public static boolean freeRoamAllowed;
  public static boolean paused;
  public static boolean useMetric;
  public static int optionIndex;
  public static int money;
  public static int cursorX;
  public static int cursorY;
  public static int cameraX2;
  public static int[] bestTimes;
  public static int bestScore2;
  public static int bitsN;
  public static int bestDistance;
  public static int[] enemyYs;
  public static int[] achievementFlags;
  public static int levelIndex;
  public static int prevRpm;
  public static int coinCount2;
  public static int bonus;
  public static int carSpeed;
  public static int bonusMultiplier;
  public static int cursorX2;
  public static int bulletCount;
  public static boolean dirty;
  public static int fuel;
  public static int ammo;
  public static int bestScore;
  public static int comboCount;
  public static int coins;
  public static int attempts;
  public static int crashCount;
  /**
   * Compared against maxDifficulty in drawHud and used there to pick banner sequence 29 + mode -
   * 1.
   */
  public static byte mode;
  public static long stageStartTime;
  /**
   * Drives the banner slide in drawHud: from 0 to 1500 it moves up from y 270 to 106, from 1500 to
   * 3500 it holds, and above 3500 it moves back down.
   */
  public static int coins2;
  public static int bonusTimer;
  public static boolean bonusActive;
  public static short boostAmount;
  public static Image logoImage;
  public static boolean logoShown;
  public static int dragOffsetX;
  public static int activeLanes;
  public static int dragStartX;
  public static int dragStartY;
  public static boolean dragActive;
  public static int animFrame;
  public static byte[] fileBuffer;
  public static int filePosition;
  public static String statusText;
  public static int dataStart;
  public static int[] colorTable;
  public static int itemIndex;
  public static int[] entryLengths;

  /**
   * Pool of packs indexed by sprite id; loadSpriteSet reuses a pooled entry when one is present
   * and otherwise creates a temporary pack and releases it.
   */
  public static AnimPack[] buttonSprites;

  public static Image[][] frameImages;
  public static byte[][] frameData;

  public static int[] frameDelays;
  /**
   * The per-slot tables from here to frameTable are refilled together by loadSpriteSet; index i
   * within a slot always describes the same decoded frame in each of them.
   */
  public static int[][] spriteWidths;
  public static int[][] spriteHeights;
  /**
   * Per-frame x offset stored by loadSpriteSet, equal to the negated left edge of the frame box.
   */
  public static int[][] animTable2;
  /**
   * Per-frame y offset stored by loadSpriteSet, equal to the negated top edge of the frame box.
   */
  public static int[][] spriteOffsetY;
  /**
   * One element longer than the other per-slot arrays: element 0 holds the source sprite id, and
   * elements 1 to n hold the sequence ids of the frames.
   */
  public static int[][] spriteFrameIds;
  /**
   * RGB pixels per frame, row-major with the frame width as stride, with the background colour
   * replaced by 0 so they draw as transparent with alpha.
   */
  public static int[][][] frameTable;
  public static Image[][][] animFrames;

  /* -----------------------------------------------------
     Graphics / HUD objects
     ----------------------------------------------------- */
  public static short[] sineTable;
  public static AnimPlayer glyphRenderer;
  /**
   * Shared helper used by both loadSpriteSet and drawHud; its frameImage is swapped for each use,
   * so callers must set it before drawing.
   */
  public static AnimPlayer altMenuState;
  public static AnimPlayer cursorSprite;
  public static AnimPlayer cursorSprite2;
  /**
   * Draws the lane line marker; its sequence is reset only when the line type changes.
   */
  public static AnimPlayer menuHud;
  public static AnimPlayer bonusSprite;
  public static AnimPlayer dialogHud;
  public static AnimPlayer bannerHud;
  public static AnimPlayer finishSprite;

  public static byte currentLevel;
  public static byte currentWorld;

  public static int distanceMeter;
  public static int coinCount;
  public static int distanceTravelled;
  /**
   * Tile flags that drawHud saw last; on the next frame they are compared with the current tile to
   * detect a change of line type.
   */
  public static int prevTileFlags;
  public static int scrollSpeed;
  public static int cooldown;
  public static int pendingPrize;
  public static int lastTouchY;
  public static boolean frozen;
  public static int gaugeTarget;
  public static int gaugeCurrent;
  public static int bestTime;

  public static short[][] fontIndex;
  public static short[][] fontWidths;
  public static byte[][] fontData;

  public static int barFrom;
  public static int barHigh;
  public static int focalLength;
  public static int bufferCapacity;
  public static int baseSpeed;
  public static int bonusTimer2;
  public static int resourceGold;
  public static int heading;
  public static int curveOffset;
  public static int buildCost;
  public static int latitudeOffset;
  public static int currentOffset;
  public static int minOffset;
  public static int limitOffset;
  public static int armor;
  public static int damage;
  public static int attackRange;
  public static int attackSpeed;
  public static int clipTop;
  public static int clipBottom;
  public static boolean isLoading;
  public static int[] headerValues;

  public static int groundY;
  public static Image backgroundImage;

  public static int bgX;
  public static int bgY;
  public static int bgHeight;
  public static int buttonWidth;
  public static int buttonHeight;
  public static int colorAccent;
  public static int colorHigh;
  public static int colorMid;
  public static int fadeColor;
  public static int fogStart;

  public static Image[][] buttonImages;
  public static int clipRight;
  public static int clipLeft;
  public static int frameStep;
  public static int hudColorA;
  public static int fontSize;
  public static int hudColorC;
  public static int roadHeight;
  public static int outlineWidth;
  public static int glowAmount;
  public static int blinkPeriod;
  public static int highlightColor;
  public static int accentColor;
  public static byte inputMode;
  public static int lapCount;
  public static int pathLength;
  public static int cameraShake;

  public static int endState;
  public static int displayScore;
  public static int displayTime;
  public static int displaySpeed;
  public static byte[] cooldowns;
  public static int cooldownCount;

  public static byte[] colorData;
  public static byte[] declinationTable;
  /**
   * Per-tile flags indexed by player.tileX; drawHud uses the low two bits as the line type.
   */
  public static byte[] pointZ;
  public static boolean isCompleted;
  public static byte[][] levelRows;

  public static short bonusPoints;
  public static byte[] checksumBytes;
  public static short[][][] animFrames2;
  public static int[] hitBoxes;
  public static byte[][] dialogSpeakers;
  public static byte[][] dialogLines;

  /* -----------------------------------------------------
     Track state
     ----------------------------------------------------- */
  public static int[] posX;
  public static int[] posY;
  public static int[] segmentCurves;
  public static byte[] flags;
  public static byte[] paletteBytes;
  public static short objectCount;
  public static byte[] counters;
  public static short[] objectPositions;
  public static short[] objectKinds;
  public static int segmentCount;
  public static int segmentIndex;
  public static int[] laneOffsets;
  public static int[] worldX;
  public static int[] depths;
  public static int[] worldZ;
  public static int[] angles;
  public static int[] laneFlags;
  public static int[] laneKind;
  public static int[] clipLimits;
  public static short[] carWidths;
  public static short[][] carFrames2;
  public static int[][] carPositions;
  public static int carCount;
  public static int[] carXs;
  public static int[] carYs;
  public static int[] carZs;
  public static int[] carSpeeds;
  public static int[] carLanes;
  public static int[] carStates;
  public static int currentX;
  public static int currentY;
  public static int currentZ;
  public static int targetIndex;
  public static int lerpStep;
  public static int[] pathFlags;
  public static short[] itemIds;

  /* ---- Item / obstacle lists ---- */
  public static short[] itemTypes;

  public static int speedTier;
  public static int gripTier;
  public static int accelTier;
  public static int armorTier;
  public static int boostTier;
  public static int nitroTier;
  public static int tierPoints;
  public static int tierCost;
  public static int[] buttonIds;
  public static int[] buttonStates;
  public static int[] buttonXs;
  public static int[] buttonYs;
  public static int[] itemLevels;
  public static int[] itemPrices;
  public static int[] itemCounts;
  public static int[] itemLimits;

  public static int powerupTimer;
  public static int shieldTimer;
  public static int magnetTimer;
  public static int turboTimer;
  public static int ghostTimer;

  /* ---- Entities ---- */
  public static Actor player;
  public static Actor[] enemies;
  public static boolean finished;

  public static Actor bullet;
  public static int bulletTimer;
  public static Actor rival;
  public static Actor[] obstacles;
  public static Actor pickup;
  public static Actor[] pickups;

  public static int spawnIndex;
  public static int spawnTimer;
  public static int rpmLimit;
  public static byte gearIndex;
  public static byte gearCount;
  public static byte gearState;

  public static int rpm;
  public static int rpmTarget;
  public static int trophyCount;
  public static int rankIndex;
  public static int rankScore;

  public static boolean autoDrive;
  /**
   * Set by startEnding. While it is true, later startEnding calls are ignored and drawHud hides
   * the banner.
   */
  public static boolean gameRunning;
  public static boolean fadeOut;
  public static byte endingType;
  public static int deathTimer;
  public static long raceStartTime;
  public static long raceEndTime;
  public static boolean timeAttack;
  public static boolean stageMode;

  public static int bonusBase;
  public static int maxDifficulty;

  /**
   * Parallel to costTier: both have six entries, so an index valid for one is valid for the other.
   */
  public static byte[] costTable = {
    15, 16, 25, 22,  9, 11};

  public static byte[] costTier = {
    0, 0, 0, 1, 1, 2};

  /**
   * Rising thresholds whose first two entries are zero; levelNThresholds and bonusThresholds have
   * six entries, while levelPThresholds has only four.
   */
  public static int[] levelNThresholds = {
    0, 0, 5000, 60000, 120000, 200000};

  public static int[] bonusThresholds = {
    0, 0, 50000, 100000, 150000, 225000};

  public static int[] levelPThresholds = {
    0, 0, 20000, 90000};

  /**
   * typeCodes, rewardPoints and prizeValues each hold three entries, so any index above 2 is out
   * of range for all of them.
   */
  public static String[] typeCodes = {
    "V", "I", "L"};

  public static int[] rewardPoints = {
    5000, 2500, 1000};

  public static int[] prizeValues = {
    10000, 20000, 50000};

  /**
   * Rows have different lengths (four, four, three, two, two, two), so loops must use each row's
   * own length; the ids run consecutively from 34 to 50.
   */
  public static byte[][] animSequences = {
    {
      34, 35, 36, 37
    },
    {
      38, 39, 40, 41
    },
    {
      42, 43, 44
    },
    {
      45, 46
    },
    {
      47, 48
    },
    {
      49, 50
    }
  };

  /* =====================================================
     Input State
     ===================================================== */
  public static int pressedKeys;
  /**
   * pressedKeys and releasedKeys collect bits from the key callbacks between frames.
   * updateInputState folds them into heldKeys, keeps the previous held set in inputMask and then
   * clears both.
   */
  public static int releasedKeys;
  public static int heldKeys;
  /**
   * Bits of keys that updateInputState found both pressed and released since its previous run.
   */
  public static int newlyPressed;
  public static int inputMask;
  /**
   * Raw device code of the latest press, stored even when mapKeyToFlag has no bit for it.
   */
  public static int lastKeyCode;

  /**
   * Every value is one of the digit-key bits produced by mapKeyToFlag (256 for key 1 up to 65536
   * for key 9); each row holds six such bits in its own order.
   */
  final public static int[][] blendColors = {
    {16384, 65536, 512, 32768, 256, 1024},
    {256, 1024, 32768, 512, 16384, 65536},
    {8192, 16384, 256, 2048, 65536, 1024},
    {2048, 65536, 1024, 8192, 16384, 256}
  };

  /* ---- Pointer state ---- */
  public static boolean pointerDown = false;
  public static boolean pointerUp = false;
  public static boolean pointerMoved = false;
  /**
   * True for one update after updatePointerState sees both a press and a release since its
   * previous run.
   */
  public static boolean pointerTapped = false;
  public static boolean pointerHeld = false;
  public static boolean pointerHeldLast = false;
  public static boolean dragging = false;
  /**
   * Row 0 is the press point, row 1 the latest drag point (set to the press point on press), and
   * row 2 the release point; each row holds x then y.
   */
  public static int[][] pointerPositions = new int[3][2];
  public static long pointerPressTime = 0L;
  public static long pointerReleaseTime = 0L;

  public static boolean[] unlockedCars = null;
  public static boolean[] unlockedTracks = null;
  public static byte[] trackRanks = null;
  public static boolean[] achievements = null;
  public static AnimPlayer[][] playerSets = null;
  /**
   * Twelve entries with values 0 to 5, each value appearing exactly twice.
   */
  public static byte[] pairedIndex = {0, 1, 1, 0, 3, 2, 2, 3, 4, 5, 5, 4};
  public static char[] textChars = null;
  public static int seedBase = 205887;
  /**
   * Integer division makes this 102943, half of seedBase rounded down.
   */
  public static int seedHalf = seedBase / 2;
  public static int scrollX = 0;
  public static int scrollY = 0;
  public static int scrollTargetX = 0;
  public static int scrollTargetY = 0;
  public static int touchX = 0;
  public static int touchY = 0;
  public static int selectedRow = -1;
  public static int selectedColumn = -1;
  public static boolean selectionLocked = false;
  public static int pendingSelection = -1;
  public static long selectionTime = 0L;
  public static boolean selectionConfirmed = false;
  public static int menuX;
  public static int menuY;
  public static int menuWidth;
  public static int menuHeight;
  public static int menuScroll;
  public static boolean soundEnabled = true;
  /**
   * Fixed ten-byte buffer; the reference is final, so only its contents can change.
   */
  public static final byte[] saveBuffer = new byte[10];
  public static int saveSlot;
  public static int saveOffset;
  public static int saveLength;
  public static int[] topScores = new int[5];
  public static int[] topTimes = new int[5];
  public static int scoreIndex = 0;
  public static boolean scoreSaved = false;
  public static long saveTime = 0L;
  public static boolean saveRequested = false;
  public static byte[] stageOffsets = {0, 1, 4, 6, 6, 6, 6, 8};
  public static byte stageIndex;
  public static byte trackIndex;
  public static byte carIndex;
  public static short stageBest;
  public static short trackBest;
  public static short lapBest;
  public static short totalBest;
  public static byte tutorialStep = 0;
  public static byte tutorialPage = 0;
  private static boolean initialized;
  public static int currentStateId;
  public static int nextStateId;
  public static boolean stateChanged;
  public static Random random;
  public static int randomValue;
  public static long stateStartTime;
  public static int animTimer;
  public static boolean animFinished;
  /**
   * Fixed room for twelve x,y pairs.
   */
  public static int[][] touchZones = new int[12][2];
  public static int touchZoneCount = 0;
  public static Image[] carImages;
  public static Image[] trackImages;
  public static int imageIndex = 0;
  public static Image[] menuImages;
  public static long splashTime = 0L;
  public static boolean splashDone = false;
  public static Image splashImage;
  public static byte splashStep = 0;
  public static Image[] hudImages;
  public static int hudFrame = 0;
  public static boolean hudVisible = false;
  public static boolean hudDirty = false;
  public static int maxLives = 4;
  public static String[] menuTexts;

  /**
   * Starts the ending sequence unless one is already running.
   * Resets the timers for the new sequence.
   */
  public static void startEnding(byte endingType) {
    // The gameRunning check means a second ending request made while one is running keeps the
    // first endingType and leaves its timers untouched.
    if (!gameRunning) {
      Game.endingType = endingType;
      // Set before the timers are reset; from this point drawHud stops showing the banner.
      gameRunning = true;

      deathTimer = 0;
      animTimer = 0;
      fadeOut = false;
    }
  }

  /**
   * Renders a set of animation frames into RGB tables.
   *
   * @param slot     index where the decoded frames are stored.
   * @param spriteId index in the global sprite pool.
   * @param clearId  argument for the clear routine.
   * @param ids      animation sequences to render.
   * @param flags    not used.
   */
  public static final void loadSpriteSet(int slot, int spriteId, int clearId, int[] ids, int flags) {
    int clearFlag = 0;
    AnimPack sprite;

    /* Creates (or reuses) the source sprite */
    if (buttonSprites[spriteId] == null) {
      // A pack created here is temporary and is released at the end; a pack already in the pool is
      // used and left in buttonSprites untouched.
      sprite = new AnimPack(spriteId);
    } else {
      sprite = buttonSprites[spriteId];
    }

    // Saved because each frame below redirects graphics to an offscreen image; it is restored
    // before returning.
    Graphics backupGraphics = graphics;

    // Receives the frame box from getFrameBox; elements 0 and 1 are its left and top edges.
    int[] temp1 = new int[4];

    /* Reserve arrays in the decoded-frame tables */
    frameTable[slot] = new int[ids.length][];
    // All per-slot tables are replaced, so any frames decoded earlier into this slot are dropped.
    spriteWidths[slot] = new int[ids.length];
    spriteHeights[slot] = new int[ids.length];
    spriteOffsetY[slot] = new int[ids.length];
    animTable2[slot] = new int[ids.length];
    // With an empty ids array the loop never runs, so element 0 is never written and stays 0, and
    // the other tables stay empty.
    spriteFrameIds[slot] = new int[ids.length + 1];

    /* Points the helper to the source pack */
    altMenuState.frameImage = sprite;

    /* Loops through each animation frame to process */
    for (int i = 0; i < ids.length; i++) {

      /* Activates the animation and frame in helper */
      altMenuState.setSequence(ids[i]);
      // Only frame 0 of each sequence is decoded, so every entry of ids produces exactly one
      // image.
      altMenuState.selectFrame(0);

      /* Gets box limits */
      altMenuState.getFrameBox(temp1);
      // Frame size reported by the helper after getFrameBox; it sizes both the offscreen image and
      // the pixel array.
      int w = altMenuState.frameWidth;
      int h = altMenuState.frameHeight;

      /* Prepares temp image and redirects drawing to it */
      Image tempImg = Image.createImage(w, h);
      // One int per pixel, row-major with stride w, to match the getRGB call below.
      int[] rgb = new int[w * h];

      // From here until graphics is restored, every helper that uses graphics draws into tempImg.
      graphics = tempImg.getGraphics();
      // Magenta fill gives the frame a known background. The image is w by h, so fillClippedRect
      // keeps the whole area.
      graphics.setColor(0xff00ff);
      fillClippedRect(0, 0, w, h);

      // Negating the box origin shifts the frame so the box's top-left lands at 0,0; for example,
      // a box starting at (-12,-30) is drawn at (12,30).
      int x = -temp1[0];
      int y = -temp1[1];
      altMenuState.drawFrame(x, y);

      // Reads the whole image back; all later work uses this pixel copy, not the image.
      tempImg.getRGB(rgb, 0, w, 0, 0, w, h);

      /* The top-left pixel color is the background; make it transparent */
      int killColor = rgb[0];

      // Every pixel equal to the corner colour becomes 0, which drawRGB with alpha treats as fully
      // transparent. If the frame's own art covers the top-left pixel, that art colour is removed
      // instead of the fill.
      for (int pX = 0; pX < w; pX++) {
        for (int pY = 0; pY < h; pY++) {
          if (rgb[pY * w + pX] == killColor) {
            rgb[pY * w + pX] = 0;
          }
        }
      } // end for

      /* Stores decoded data into tables */
      frameTable[slot][i] = rgb;
      spriteWidths[slot][i] = w;
      spriteHeights[slot][i] = h;
      // The stored offsets are the same x and y used to draw the frame above, so drawing at them
      // later reproduces the frame's placement.
      animTable2[slot][i] = x;
      spriteOffsetY[slot][i] = y;
      spriteFrameIds[slot][i + 1] = ids[i];

      /* Saves the sprite id for the first frame */
      if (i == 0) {
        // The sprite id is written only once, while the first frame is processed.
        spriteFrameIds[slot][0] = spriteId;
      }
    } // end for

    if (clearFlag != 0) {
      clearImages(clearId);
    }

    /* Ends process, frees helper */
    altMenuState.frameCache = null;

    /* Releases the pack if it was created here */
    if (buttonSprites[spriteId] == null) {
      // Null here means the pack was created at the top of this method, so only that temporary
      // pack is released.
      sprite.release();
    }

    // Clears the helper's pack so it no longer points at the source after this call.
    altMenuState.frameImage = null;
    // Restores the caller's drawing target.
    graphics = backupGraphics;

    /* Ask for garbage collection */
    System.gc();

    return;
  } // end 'loadSpriteSet()'

  /**
   * Draws an image at the specified position with the specified anchor.
   * Basic wrapper for drawClippedRegion.
   */
  public static final void drawImage(Image image, int x, int y, int anchor) {
    // Draw the full image from 0,0 to image width/height
    drawClippedRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, anchor);
  }

  /**
   * Draws a region of an image, trimming it to the current clip first
   * when the anchor is TOP|LEFT and the transform is none or mirror.
   *
   * @param image     The source image to draw from
   * @param x_src     X coordinate in the source image
   * @param y_src     Y coordinate in the source image
   * @param width     Width of the region to draw
   * @param height    Height of the region to draw
   * @param transform The transformation to apply (0 = none, 2 = mirror)
   * @param dest_x    X coordinate on screen where to draw
   * @param dest_y    Y coordinate on screen where to draw
   * @param anchor    The anchor point for positioning
   */
  public static final void drawClippedRegion(Image image,
    int x_src, int y_src, int width, int height, int transform,
    int dest_x, int dest_y, int anchor) {

    // Use standard implementation if conditions don't match
    if (anchor != 20 || (transform != 0 && transform != 2)) {
      // Anchor 20 is Graphics.TOP|LEFT. Any other anchor, or any transform other than none or
      // mirror, goes straight to drawRegion without the manual trimming.
      graphics.drawRegion(image, x_src, y_src, width, height, transform, dest_x, dest_y, anchor);
      return;
    }

    // Get current clip settings
    int clipX = graphics.getClipX();
    // Clip end coordinates are exclusive: the clip start plus the clip width.
    int clipXEnd = clipX + graphics.getClipWidth();
    int clipY = graphics.getClipY();
    int clipYEnd = clipY + graphics.getClipHeight();

    // Check if the entire image is outside the clip zone
    if (dest_x >= clipXEnd) return; // Completely outside on the right
    // Touching edges count as outside, so a region whose right edge equals clipX is skipped.
    if (dest_x + width <= clipX) return; // Completely outside on the left
    if (dest_y >= clipYEnd) return; // Completely below
    if (dest_y + height <= clipY) return; // Completely above

    // Image partially visible - adjust dimensions according to transformation type
    if (transform == 2) { // Mirrored horizontally
      // Horizontal adjustment (for X)
      if (dest_x < clipX) { // Starts before the clip zone
        // Mirroring reverses the columns, so columns hidden on the left of the screen are the last
        // source columns; trimming width alone drops them, and x_src stays put.
        int clippedWidth = clipX - dest_x;
        dest_x = clipX; // Start at the beginning of the visible zone
        width -= clippedWidth; // Reduce the width
      } else if (dest_x + width > clipXEnd) { // Ends beyond the clip zone
        // Under mirroring, columns past the right clip edge are the first source columns, so x_src
        // moves by the overflow; for example, width 40 drawn at x 220 with clipXEnd 240 keeps 20
        // columns starting at x_src+20.
        int overflow = (dest_x + width) - clipXEnd;
        width -= overflow; // Reduce the width to fit
        x_src += overflow; // Mirrored: the cut-off part is at the source start
      }

      // Vertical adjustment (for Y)
      if (dest_y < clipY) { // Starts before the clip zone
        // Vertical trimming is the same for both transforms, because mirroring only flips columns.
        int clippedHeight = clipY - dest_y;
        height -= clippedHeight; // Reduce the height
        y_src += clippedHeight; // Increase the source offset
        dest_y = clipY; // Start at the beginning of the visible zone
      } else if (dest_y + height > clipYEnd) { // Ends beyond the clip zone
        height -= (dest_y + height) - clipYEnd; // Reduce the height to fit
      }
    } else if (transform == 0) { // Normal transformation
      // Horizontal adjustment (for X)
      if (dest_x < clipX) { // Starts before the clip zone
        // Unmirrored, the hidden left columns are the first source columns; for example, dest_x -5
        // with clipX 0 drops 5 columns and reads from x_src+5.
        int clippedWidth = clipX - dest_x;
        width -= clippedWidth; // Reduce the width
        x_src += clippedWidth; // Increase the source offset
        dest_x = clipX; // Start at the beginning of the visible zone
      } else if (dest_x + width > clipXEnd) { // Ends beyond the clip zone
        width -= (dest_x + width) - clipXEnd; // Reduce the width to fit
      }

      // Vertical adjustment (for Y)
      if (dest_y < clipY) { // Starts before the clip zone
        int clippedHeight = clipY - dest_y;
        height -= clippedHeight; // Reduce the height
        y_src += clippedHeight; // Increase the source offset
        dest_y = clipY; // Start at the beginning of the visible zone
      } else if (dest_y + height > clipYEnd) { // Ends beyond the clip zone
        height -= (dest_y + height) - clipYEnd; // Reduce the height to fit
      }
    }

    // Finally, call drawRegion with the adjusted parameters
    graphics.drawRegion(image, x_src, y_src, width, height, transform, dest_x, dest_y, anchor);
  }

  /**
   * Draws a scaled object using software rendering.
   * baseRGB is the output buffer, scaledRGB the source pixels (scaledW wide).
   */
  public static final void drawScaledPixels(int[] baseRGB,
    int[] scaledRGB,
    int baseW,
    int baseH,
    int scaledW,
    int scaledH,
    int dx,
    int dy,
    int orgX,
    int orgY,
    int flipH,
    int maxY) {

    // Write position in baseRGB. Rows are packed with the clipped width as stride, so the buffer
    // matches the drawRGB call at the end.
    int buffIdx;
    int dxi, dyi;
    int dxstart;
    int dystart;
    int incdx;
    int incdy;
    int buffHeight;

    /* controls drawing of object */
    if (flipH != 0) {
      // Mirroring measures the origin from the other side, so the anchor point stays fixed on
      // screen when the sprite flips.
      orgX = baseW - orgX;
    }
    // After this, dx and dy are the on-screen top-left corner.
    dx -= orgX;
    dy -= orgY;

    /* Calculates 8.8 fixed-point increments for looking up pixels */
    incdx = (scaledW << 8) / baseW;
    // Source step per screen pixel in 8.8 fixed point; for example, scaledW 32 onto baseW 64 gives
    // 128, so each source column is used twice. A baseW or baseH of 0 would divide by zero here.
    incdy = (scaledH << 8) / baseH;

    /* Calculates initial offset for flipped objects */
    dxstart = 0;
    dystart = 0;
    if (flipH != 0) {
      // Starts at the last source column and walks backwards; the negative step also applies to
      // the left-clip skip below.
      dxstart = (baseW - 1) * incdx;
      incdx = -incdx;
    }

    /* Skips objects fully outside the area between the status bar, maxY and the screen sides */
    if ((dy >= maxY) || (dy + baseH <= 53) || (dx >= 240) || (dx + baseW <= 0)) {
      // 53 is the top of the drawable area and 240 the screen width, the same limits drawHud uses
      // for its road clip.
      return;
    }

    /* Defines buffer height for loop */
    buffHeight = baseH;
    buffIdx = 0;

    /* Clips object */
    if (dy < 53) {
      // Rows above 53 are skipped by advancing the source row by offset steps; for example, dy 40
      // skips 13 rows.
      int offset = 53 - dy;
      buffHeight -= offset;
      dystart += incdy * offset;
      dy = 53;
    }
    if ((dy + buffHeight) > maxY) {
      // The bottom limit is the caller's maxY, not a fixed screen edge.
      buffHeight = maxY - dy;
    }
    if (dx < 0) {
      // For a left overflow baseW itself shrinks, so from here on baseW is the drawn width rather
      // than the requested one.
      int offset = 0 - dx;
      baseW -= offset;
      dxstart += incdx * offset;
      dx = 0;
    }
    if ((dx + baseW) > 240) {
      // The right edge is cut at 240, so baseW never exceeds the visible width.
      baseW = 240 - dx;
    }

    /* Updates pixels */
    for (dyi = buffHeight; dyi != 0; dyi--) {
      // Row start in 8.8: the integer source row times scaledW, shifted back up, plus the column
      // start. Column indexes keep only the integer part through >> 8.
      int dxcur = dxstart + (((dystart >> 8) * scaledW) << 8);

      for (dxi = baseW; dxi != 0; dxi--) {
        baseRGB[buffIdx++] = scaledRGB[dxcur >> 8];
        dxcur += incdx;
      }
      // Moves the source row forward by one screen row's step.
      dystart += incdy;
    }

    /* Draws the object */
    graphics.drawRGB(baseRGB, 0, baseW, dx, dy, baseW, buffHeight, true);

    return;
  } // end 'drawScaledPixels()'

  /**
   * Draw a rectangle with the specified coordinates and clip parameters.
   * Rectangles completely outside the clip zone will not be drawn.
   * Rectangles partially visible will be clipped appropriately.
   *
   * @param x      Left coordinate of the rectangle
   * @param y      Top coordinate of the rectangle
   * @param width  Width of the rectangle
   * @param height Height of the rectangle
   */
  public static void fillClippedRect(int x, int y, int width, int height) {
    // Get current clip settings
    int clip_x = graphics.getClipX();
    // Clip end coordinates are exclusive.
    int clip_x_end = clip_x + graphics.getClipWidth();
    int clip_y = graphics.getClipY();
    int clip_y_end = clip_y + graphics.getClipHeight();

    // Check if the rectangle is completely outside the clip zone
    if (x >= clip_x_end) return; // Completely outside on the right
    // Unlike drawClippedRegion, a rectangle ending exactly at clip_x is not rejected; it is
    // trimmed to width 0 below and draws nothing.
    if (x + width < clip_x) return; // Completely outside on the left
    if (y >= clip_y_end) return; // Completely below
    if (y + height < clip_y) return; // Completely above

    // Adjust the rectangle dimensions if it's partially visible
    if (x < clip_x) { // Starts before the clip zone
      int clip_width = clip_x - x;
      x += clip_width; // Start at the beginning of the visible zone
      width -= clip_width; // Reduce the width
    }

    // Applied after the left trim, so a rectangle wider than the clip on both sides is cut on
    // both; for example, x -10 width 300 with clip 0 to 240 becomes x 0 width 240.
    if (x + width >= clip_x_end) { // Ends beyond the clip zone
      width -= (x + width) - clip_x_end; // Reduce the width to fit
    }

    if (y < clip_y) { // Starts before the clip zone
      int clip_height = clip_y - y;
      y += clip_height; // Start at the beginning of the visible zone
      height -= clip_height; // Reduce the height
    }

    if (y + height >= clip_y_end) { // Ends beyond the clip zone
      height -= (y + height) - clip_y_end; // Reduce the height to fit
    }

    // Draw the adjusted rectangle
    graphics.fillRect(x, y, width, height);
  } // end 'fillClippedRect()'

  public static void drawFilledTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
    // Passes straight to fillTriangle; unlike the rectangle helpers it does no manual clipping.
    graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    return;
  } // end 'drawFilledTriangle()'

  /**
   * Draws the in-race HUD: the top and bottom bars, the lane line marker,
   * the speed readout, the blinking arrow and the sliding banner.
   */
  public static final void drawHud() {
    // Reset drawing offset
    setOffset(0, 0);

    /* Paint both HUD bars */
    if (exitRequested) {
      // Top bar
      graphics.setColor(colorAccent);
      // Both bars are painted only when exitRequested is set; otherwise those areas keep whatever
      // was drawn before.
      setClipRect(0, 0, 240, 53);
      fillClippedRect(0, 0, 240, 53);
      // Bottom bar
      graphics.setColor(accentColor);
      setClipRect(0, 290, 240, 30);
      fillClippedRect(0, 290, 240, 30);
      // Restore clip to the top bar
      setClipRect(0, 0, 240, 53);
      // Two one-pixel lines at y 32 and 33 across the top bar, drawn after the clip has been set
      // back to the bar.
      graphics.setColor(0xffffff);
      graphics.drawLine(0, 33, 240, 33);
      graphics.setColor(0x2079CA);
      graphics.drawLine(0, 32, 240, 32);
    }

    // Set clip to the road area
    setClipRect(0, 53, 240, 237);

    // The lane marker is skipped while a bonus runs, when mode is above maxDifficulty, or when
    // stateFlags[2] is 3 and the stage is finished; in those cases prevTileFlags is also left
    // unchanged.
    if (bonusTimer <= 0 && mode <= maxDifficulty && !(stateFlags[2] == 3 && isStageFinished())) {

      // Line type of the current tile (0 = none)
      int lineNo = pointZ[player.tileX] & 3;
      // The low two bits give 0 to 3: 0 draws nothing, and 1 to 3 select sequences 0 to 2.
      if (lineNo != 0) {

        // Update sprite if the line type changed
        if ((prevTileFlags & 3) != lineNo) {
          // Restarts the animation only when the line type changes, so a steady line type keeps
          // animating instead of resetting every frame.
          menuHud.setSequence(lineNo - 1);
          menuHud.selectFrame(0);
        }

        menuHud.drawFrame(120, 70);
      }

      // Save tile flags for next frame
      prevTileFlags = pointZ[player.tileX];
    }

    drawHud2();

    /* Speed readout */
    setClipRect(0, 290, 240, 30);

    // The readout is redrawn while accelerating, when stopped, or when the bars were repainted;
    // otherwise the previous digits stay on screen.
    if (exitRequested || ((player.acceleration != 0) || (player.speed == 0))) {
      graphics.setColor(accentColor);
      // Filling the background first erases the old number before the new one is drawn.
      fillClippedRect(125, 288, 35, 18);
      drawNumber(scaleForScreen(player.speed), 0, 160, 306, 40);
    }

    /* Blinking arrow in the top bar */
    setClipRect(0, 0, 240, 53);

    // The arrow is shown only when levelIndex is 500 and stateFlags[2] is neither 1 nor 3.
    if (stateFlags[2] != 3 && stateFlags[2] != 1 && levelIndex == 500) {
      // Bit 3 of blinkTimer flips every 8 counts, alternating between sequences 15 and 17.
      if (((blinkTimer >> 3) & 0x1) == 0) {
        altMenuState.setSequence(15);
      } else {
        altMenuState.setSequence(17);
      }

      altMenuState.drawFrame(120, 0);
    }

    /* Sliding banner */
    setClipRect(0, 53, 240, 237);
    // The banner needs a positive coins2, no ending in progress, mode within maxDifficulty,
    // autoDrive set and a state other than 46.
    if ((coins2 > 0) && (!gameRunning && mode <= maxDifficulty && currentStateId != 46 && autoDrive)) {

      // Switches the shared helper to pack 23; the helper still holds this pack after drawHud
      // returns.
      altMenuState.frameImage = buttonSprites[23];

      // mode 1 selects sequence 29, and each higher mode the next sequence.
      altMenuState.setSequence(29 + mode - 1);

      int middleBallY = 0;
      int diff = 0;
      int startY = 106;

      // Slides in from y = 270 while coins2 < 1500, holds, then slides out above 3500
      if (coins2 > 3500) {
        // Slide-out: at coins2 4250, diff is 750 and y is 106 + 164*750/1500 = 188; beyond 5000
        // the banner moves past 270.
        diff = coins2 - 3500;
        middleBallY = startY + (270 - startY) * diff / 1500;
      } else if (coins2 < 1500) {
        // Slide-in: at coins2 750, y is 270 - 164*750/1500 = 188, and it reaches 106 at 1500.
        middleBallY = 270 - (270 - startY) * coins2 / 1500;
      } else {
        middleBallY = startY;
      }

      // All three pieces are placed from middleBallY, so they move together.
      altMenuState.drawFrame(223, middleBallY - 11);

      altMenuState.setSequence(28);
      altMenuState.drawFrame(220, middleBallY - 11);

      // The last piece shows sequence 26 when stateFlags[2] is 1 and sequence 27 otherwise.
      if (stateFlags[2] == 1) {
        altMenuState.setSequence(26);
      } else {
        altMenuState.setSequence(27);
      }
      altMenuState.drawFrame(135, middleBallY);

    }

    return;
  } // end 'drawHud()'

  public void pointerPressed(int x, int y) {
    // The flag stays set until updatePointerState consumes it, so a press between two updates is
    // not lost.
    pointerDown = true;
    pointerPressTime = System.currentTimeMillis();

    // Store initial position
    pointerPositions[0][0] = x;
    pointerPositions[0][1] = y;

    // Start the drag position at the press point
    pointerPositions[1][0] = x;
    // Row 1 starts at the press point, so reading the drag point before any move returns where the
    // press began.
    pointerPositions[1][1] = y;
  } // end

  public void pointerDragged(int x, int y) {
    pointerPositions[1][0] = x;
    pointerPositions[1][1] = y;
    pointerMoved = true;
  } // end 'pointerDragged()'

  public void pointerReleased(int x, int y) {
    // The release goes into the last row, row 2, leaving the press and drag points intact.
    pointerPositions[pointerPositions.length - 1][0] = x;
    pointerPositions[pointerPositions.length - 1][1] = y;
    pointerReleaseTime = System.currentTimeMillis();
    pointerUp = true;
  } // end 'pointerReleased()'

  private static void updatePointerState() {
    // Keeps the previous held state so callers can detect a change between updates.
    pointerHeldLast = pointerHeld;

    // A held pointer stops being held when it was released since the last update, or when the
    // previous update reported a tap.
    pointerHeld = pointerHeld && !pointerUp;
    pointerHeld = pointerHeld && !pointerTapped;

    // A tap needs both a press and a release since the last update; a quick touch that starts and
    // ends within one frame therefore sets pointerTapped, and through pointerDown also pointerHeld
    // for that update.
    pointerTapped = pointerDown && pointerUp;

    pointerHeld = pointerHeld || pointerDown;

    // dragging reflects only motion since the last update, so it is false on updates with no drag
    // event even while the pointer is held.
    dragging = pointerMoved;

    // Reset flags for the next frame
    pointerDown = false;
    // Clearing the event flags makes each press, release or move count in exactly one update.
    pointerUp = false;
    pointerMoved = false;
  }

  /**
   * Handles key press events from the device.
   *
   * @param keyCode The code of the key that was pressed
   */
  public void keyPressed(int keyCode) {
    lastKeyCode = keyCode;

    // Bits accumulate until updateInputState clears them; an unmapped key ORs in 0 and leaves the
    // mask unchanged.
    pressedKeys |= mapKeyToFlag(keyCode);

  } // end 'keyPressed()'

  /**
   * Handles key release events from the device.
   *
   * @param key The code of the key that was released
   */
  public void keyReleased(int key) {
    // Releases are buffered apart from presses, so updateInputState can see both for the same key
    // within one frame.
    releasedKeys |= mapKeyToFlag(key);
  } // end 'keyReleased()'

  /**
   * Maps each known device key code to its own bit so several keys can be combined in one int.
   * Codes -1 to -5 take bits 0 to 4, digits 1 to 9 take bits 8 to 16, 0 takes bit 17, and codes
   * 11, 20 and 21 take bits 20 to 22; unknown codes return 0.
   */
  private int mapKeyToFlag(int key) {
    switch (key) {
      case -5:
        return 16;
      case -4:
        return 8;
      case -3:
        return 4;
      case -2:
        return 2;
      case -1:
        return 1;
      case 11:
        return 1048576;
      case 20:
        return 2097152;
      case 21:
        return 4194304;
      case Canvas.KEY_NUM0:
        return 131072;
      case Canvas.KEY_NUM1:
        return 256;
      case Canvas.KEY_NUM2:
        return 512;
      case Canvas.KEY_NUM3:
        return 1024;
      case Canvas.KEY_NUM4:
        return 2048;
      case Canvas.KEY_NUM5:
        return 4096;
      case Canvas.KEY_NUM6:
        return 8192;
      case Canvas.KEY_NUM7:
        return 16384;
      case Canvas.KEY_NUM8:
        return 32768;
      case Canvas.KEY_NUM9:
        return 65536;
      default:
        return 0;
    }
  } // end

  /**
   * Must run once per frame before input is read. Worked case: previous held 4, pressed 16 and
   * released 4 give inputMask 4, then held 0 after the release, newlyPressed 0, and finally held
   * 16. A key both pressed and released in the same frame ends up in both newlyPressed and
   * heldKeys.
   */
  private static void updateInputState() {
// Save current state for comparison
    inputMask = heldKeys;

// Clear released keys first
    heldKeys &= ~releasedKeys;

// Calculate keys that were pressed and released in same frame
    newlyPressed = pressedKeys & releasedKeys;

// Remove keys that were pressed and released in same frame
    heldKeys &= ~newlyPressed;

// Add keys that are being pressed this frame
    heldKeys |= pressedKeys;

// Clear event buffers for next frames
    pressedKeys = 0;
    // Clearing both buffers means the next update sees only events that arrive after this call.
    releasedKeys = 0;

  } // end 'updateInputState()'

  /**
   * Drops all held and buffered key state, so a key physically held through the reset counts as
   * not held until its next press event.
   */
  public static void resetInputState() {
    heldKeys = 0;
    newlyPressed = 0;
    inputMask = 0;
    pressedKeys = 0;
    releasedKeys = 0;
  }

} // end class Game
