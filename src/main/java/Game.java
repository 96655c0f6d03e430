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
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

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
  public static SoundPlayer soundPlayer;
  /** Monitor that SoundPlayer holds while it starts or stops a player. */
  public static final Object soundLock = new Object();

  /* ---- Race effects that Actor keeps here: escort beam, crash debris, dash, speed sampler ---- */
  public static boolean beamOn;
  public static int beamColor;
  public static int beamSwing;
  public static int beamX;
  public static int playerScreenY;
  public static int hitOffsetX;
  public static int hitOffsetY;
  public static int debrisTime;
  public static boolean dashLeft;
  public static boolean dashRight;
  public static long lastLeftTap;
  public static long lastRightTap;
  public static int speedSamples;
  public static int speedSampleSum;
  public static int speedSampleTime;
  public static boolean spawnEnabled;
  public static boolean boostDisabled;
  public static int curveDrift;
  /** Traffic spawn distance in tiles; drawScene draws actors up to slice 12. */
  public static int viewDistance = 12;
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
  public static int frameTime;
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
  /**
   * Race time in ms, summed in the race states; nothing reads it. (distanceMeter, coinCount and
   * distanceTravelled are the boost gauge's gap, drawn width and target.)
   */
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
  public static int[] cooldowns;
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

  public static Actor chaser;
  public static int chaseTimer;
  public static Actor escort;
  public static Actor[] rivals;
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
  public static int fixedPi = 205887;
  /**
   * Integer division makes this 102943, half of fixedPi rounded down.
   */
  public static int fixedHalfPi = fixedPi / 2;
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
  public static int musicRestartDelay;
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
    altMenuState.data = sprite;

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
    altMenuState.frameImage = null;

    /* Releases the pack if it was created here */
    if (buttonSprites[spriteId] == null) {
      // Null here means the pack was created at the top of this method, so only that temporary
      // pack is released.
      sprite.release();
    }

    // Clears the helper's pack so it no longer points at the source after this call.
    altMenuState.data = null;
    // Restores the caller's drawing target.
    graphics = backupGraphics;

    /* Ask for garbage collection */
    System.gc();

    return;
  } // end 'loadSpriteSet()'

    /**
   * The colour that graphics stores for rgb. MicroEmulator, the host here, leaves
   * Graphics.getDisplayColor unimplemented (it logs and answers -1, never a colour); its display
   * keeps 24-bit colour, so there rgb is stored as it is.
   */
  public static int displayColor(int rgb) {
    int stored = graphics.getDisplayColor(rgb);
    return stored == -1 ? rgb : stored;
  }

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
    if (exitRequested || ((player.velocity != 0) || (player.speed == 0))) {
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
      altMenuState.data = buttonSprites[23];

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
      case -7: // the emulator's right soft key confirms, as code 20 does
      case 20:
        return 2097152;
      case -6: // the emulator's left soft key goes back, as code 21 does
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

    /**
     * Reads car record `index` into actor and out; when `full` is true it also applies the upgrade
     * levels from stateFlags 8 to 11.
     */
    public static final void loadCar(int index, Actor actor, int[] out, boolean full)
    {
        openResource("/CAR.pak");
        seekEntry(index);

        actor.reset(0, 0);

        try
        {
            out[0] = readUnsignedByte();
            out[1] = readUnsignedByte();

            for (int i = 0; i <= 4; i++)
            {
                int raw = readUnsignedByte();

                // Turns the unsigned byte into a signed one, so 200 becomes -56; the shift then
                // gives -56 << 8 = -14336.
                if (raw > 127)
                    raw = -(256 - raw);

                actor.speedTable[i] = raw << 8;
            }

            for (int i = 0; i <= 4; i++)
            {
                int raw;

                // Entry 1 is stored as a 16-bit value, and every other entry is one byte that is
                // doubled.
                if (i == 1)
                    raw = readUnsignedShort();
                else
                    raw = 2 * readUnsignedByte();

                // Adding 18, half of 36, rounds to nearest; raw 9 gives (23040 + 18) / 36 = 640.
                actor.speedSteps[i] = (2560 * raw + 18) / 36;
            }

            actor.stats = new short[10];
            actor.stats[0] = (short) (readUnsignedByte() * 10);
            actor.stats[1] = (short) (readUnsignedByte() * 10);
            actor.stats[2] = (short) (readUnsignedByte() * 100);
            actor.stats[3] = (short) (readUnsignedByte() * 100);
            actor.stats[4] = (short) readUnsignedByte();
            actor.stats[5] = (short) (readUnsignedByte() * 10);
            actor.stats[6] = (short) (readUnsignedByte() * 10);
            actor.stats[7] = (short) readUnsignedByte();
            actor.stats[8] = (short) readUnsignedByte();
            actor.stats[9] = (short) readUnsignedByte();

            // The non-full branch skips 0xC0 = 192 bytes, which equals the 0x60 skipped below plus
            // 48 shorts, so both branches reach aimOffset at the same stream position.
            skipBytes(7);

            if (!full)
            {
                skipBytes(0x00C0);
            }
            else
            {
                // Copies of the unmodified values let every percentage be taken from the base
                // value, so upgrades add together and do not compound.
                short[] baseStats = new short[actor.stats.length];
                System.arraycopy(actor.stats, 0, baseStats, 0, baseStats.length);

                int[] baseSpeeds = new int[actor.speedTable.length];
                System.arraycopy(actor.speedTable, 0, baseSpeeds, 0, baseSpeeds.length);

                int[] baseGears = new int[actor.speedSteps.length];
                System.arraycopy(actor.speedSteps, 0, baseGears, 0, baseGears.length);

                skipBytes(0x0060);

                // Four groups of 12 shorts, one group per upgrade slot; 3 * level + 2 picks the
                // third value of triple `level`, and level 3 gives the last index, 11.
                short[] rawStats = new short[48];
                for (int i = 0; i < 48; i++)
                    rawStats[i] = readShort();

                int level = stateFlags[8];
                short s1 = rawStats[0 + (3 * level + 2)];

                // The top three bits select the effect, and the low 13 bits give the amount;
                // 0x2019 gives kind 1 and amount 25. The masks work on the sign-extended short
                // too.
                int kind = (s1 & 57344) >> 13;
                int amount = (s1 & 8191) >> 0;

                // Level 0 means no upgrade; its entry is still read but not applied.
                if (level > 0)
                    applyEffect(actor, kind, amount, baseStats, baseSpeeds, baseGears);

                level = stateFlags[9];
                s1 = rawStats[12 + (3 * level + 2)];
                kind = (s1 & 57344) >> 13;
                amount = (s1 & 8191) >> 0;

                if (level > 0)
                    applyEffect(actor, kind, amount, baseStats, baseSpeeds, baseGears);

                level = stateFlags[10];
                s1 = rawStats[24 + (3 * level + 2)];
                kind = (s1 & 57344) >> 13;
                amount = (s1 & 8191) >> 0;

                if (level > 0)
                    applyEffect(actor, kind, amount, baseStats, baseSpeeds, baseGears);

                level = stateFlags[11];
                s1 = rawStats[36 + (3 * level + 2)];
                kind = (s1 & 57344) >> 13;
                amount = (s1 & 8191) >> 0;

                if (level > 0)
                    applyEffect(actor, kind, amount, baseStats, baseSpeeds, baseGears);
            }

            // Both branches end here, so this is the last byte the car record needs.
            actor.aimOffset = (byte) readUnsignedByte();
        }
        catch (Exception _ex) {}

        // When stateFlags[2] is 3, actor.alternate keeps its previous value.
        if (stateFlags[2] != 3)
            actor.mounted = index == 3;
    }

    /**
     * Integer division truncates toward zero; base 7111 at 10 percent adds 711, and a negative
     * percent subtracts.
     */
    public static void addPercent(int[] target, int[] base, int index, int percent)
    {
        target[index] += base[index] * percent / 100;
    }

    /**
     * The compound assignment narrows the int result back to short without a check.
     */
    public static void addPercentShort(short[] target, short[] base, int index, int percent)
    {
        target[index] += base[index] * percent / 100;
    }

    /**
     * Effect kinds 5 to 7, which the 3-bit field can also encode, match no case and change
     * nothing.
     */
    public static void applyEffect(Actor actor, int effect, int amount, short[] baseStats, int[] baseSpeeds, int[] baseGears)
    {
        switch (effect)
        {
        case 0:
            addPercent(actor.speedTable, baseSpeeds, 1, amount);
            break;

        case 1:
            addPercent(actor.speedSteps, baseGears, 1, amount);
            addPercent(actor.speedSteps, baseGears, 2, amount);
            addPercent(actor.speedSteps, baseGears, 3, amount);
            addPercent(actor.speedSteps, baseGears, 4, amount);
            break;

        case 2:
            addPercent(actor.speedTable, baseSpeeds, 1, -amount);
            addPercentShort(actor.stats, baseStats, 4, amount);
            break;

        case 3:
            addPercent(actor.speedTable, baseSpeeds, 1, amount);
            addPercentShort(actor.stats, baseStats, 4, -amount);
            // Unlike the other changes, this one adds a flat amount * 10 and not a percentage of
            // the base value.
            actor.stats[2] += (short) (amount * 10);
            break;

        case 4:
            addPercentShort(actor.stats, baseStats, 0, -amount);
            addPercentShort(actor.stats, baseStats, 1, -amount);
            break;
        }
    }

    public static final void loadFont()
    {
        // fontWidths is created with three columns, so each font record must supply exactly three
        // shorts here.
        int fontCount = 3;
        fontIndex = new short[3][];
        fontWidths = new short[3][3];
        openResource("/FONT.pak");
        seekEntry(0);

        try
        {
            for (int i = 0; i < fontCount; i++)
            {
                int glyphCount = readUnsignedShort();
                // The stored value is the highest character code, so the table gets one more slot
                // than that value.
                fontIndex[i] = new short[readUnsignedShort() + 1];

                for (int j = 0; j < 3; j++)
                    fontWidths[i][j] = readShort();

                // Slots start at -1 so that codes not listed below read as having no glyph.
                for (int j = 0; j < fontIndex[i].length; j++)
                    fontIndex[i][j] = -1;

                // A code greater than the stored maximum throws; the catch then leaves the
                // remaining fonts with null rows.
                for (int j = 0; j < glyphCount; j++)
                    fontIndex[i][readUnsignedShort()] = (short) j;
            }
        }
        catch (Exception _ex) {}

        releaseResource();
    }

    /**
     * Groups 0 to 9 load raw frame data; groups 12 and 13 slice that data into Images, so they
     * must run after it; group 10 creates players and packs; group 11 releases the open resource.
     */
    public static final void loadSpriteGroup(int group)
    {
        switch (group)
        {
        case 10:
            buttonSprites[11] = new AnimPack(11);
            buttonSprites[12] = new AnimPack(12);
            buttonSprites[13] = new AnimPack(13);
            buttonSprites[22] = new AnimPack(22);
            buttonSprites[23] = new AnimPack(23);
            cursorSprite = new AnimPlayer();
            cursorSprite2 = new AnimPlayer();
            break;

        case 11:
            releaseResource();
            System.gc();
            break;

        case 12:
            sliceFrame(51, 0, 1);
            sliceFrame(52, 0, 1);
            sliceFrame(53, 0, 1);
            sliceFrame(62, 0, 1);
            sliceFrame(63, 0, 1);
            break;

        case 13:
            // Index 1 is sliced at frame 1, and every other index at frame 0.
            sliceFrame(1, 1, 1);
            sliceFrame(2, 0, 1);
            sliceFrame(25, 0, 1);
            sliceFrame(22, 0, 1);
            sliceFrame(23, 0, 1);
            break;

        case 0:
            loadImageData("/SPRITE.pak", 1);
            break;

        case 1:
            loadImageData("/SPRITE.pak", 2);
            break;

        case 4:
            loadImageData("/SPRITE.pak", 25);
            break;

        case 2:
            loadImageData("/SPRITE.pak", 22);
            break;

        case 3:
            loadImageData("/SPRITE.pak", 23);
            break;

        case 5:
            loadImageData("/SPRITE.pak", 51);
            break;

        case 6:
            loadImageData("/SPRITE.pak", 52);
            break;

        case 7:
            loadImageData("/SPRITE.pak", 53);
            break;

        case 8:
            loadImageData("/SPRITE.pak", 62);
            break;

        case 9:
            loadImageData("/SPRITE.pak", 63);
            break;
        }
    }

    /**
     * Undoes groups 10, 12 and 13; the frameData buffers are kept.
     */
    public static final void unloadSprites()
    {
        if (cursorSprite != null)
        {
            cursorSprite.frameImage = null;
            cursorSprite.data = null;
        }

        if (cursorSprite2 != null)
        {
            cursorSprite2.frameImage = null;
            cursorSprite2.data = null;
        }

        cursorSprite = null;
        cursorSprite2 = null;
        clearImages(51);
        clearImages(52);
        clearImages(53);
        clearImages(62);
        clearImages(63);
        clearImages(1);
        clearImages(2);
        clearImages(25);
        clearImages(22);
        clearImages(23);

        if (buttonSprites[11] != null)
        {
            buttonSprites[11].release();
            buttonSprites[11] = null;
        }

        if (buttonSprites[12] != null)
        {
            buttonSprites[12].release();
            buttonSprites[12] = null;
        }

        if (buttonSprites[13] != null)
        {
            buttonSprites[13].release();
            buttonSprites[13] = null;
        }

        if (buttonSprites[22] != null)
        {
            buttonSprites[22].release();
            buttonSprites[22] = null;
        }

        if (buttonSprites[23] != null)
        {
            buttonSprites[23].release();
            buttonSprites[23] = null;
        }

        System.gc();
    }

    /**
     * Builds the buffer as the first block, then the selected frame, then the trailing block.
     * Because the trailing block comes before the frames in the file, it is read first and written
     * to the end of the buffer.
     */
    public static final Image loadImage(String filename, int index, int frame, int mode)
    {
        byte[] dataA = null;
        Image result = null;

        try
        {
            openResource(filename);
            seekEntry(index);

            int flagsSize = readUnsignedShort();
            int fieldA8 = readUnsignedShort();
            int frameSize = readUnsignedShort();
            readUnsignedShort();

            dataA = new byte[flagsSize + frameSize + fieldA8];

            if (readBytes(dataA, flagsSize) != flagsSize)
                return null;

            if (readBytesRange(dataA, flagsSize + frameSize, fieldA8) != fieldA8)
                return null;

            // Skips the earlier frames, each frameSize bytes long.
            if (frame != 0)
                skipBytes(frame * frameSize);

            if (readBytesRange(dataA, flagsSize, frameSize) != frameSize)
                return null;

            result = Image.createImage(dataA, 0, flagsSize + frameSize + fieldA8);

            // Mode bit 0 stores the Image: without bit 1 it fills all four slots, and with bit 1
            // it fills only slot `frame`; the Image is returned in either case.
            if ((mode & 1) != 0 && (mode & 2) == 0)
            {
                for (int j = 0; j < 4; j++)
                    frameImages[index][j] = result;
            }
            else if ((mode & 1) != 0 && (mode & 2) != 0)
            {
                frameImages[index][frame] = result;
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return null;
        }

        dataA = null;
        return result;
    }

    public static final void loadImageData(String filename, int index)
    {
        byte[] data = null;

        try
        {
            openResource(filename);
            seekEntry(index);

            int dimensionX = readUnsignedShort();
            int attrCount = readUnsignedShort();
            int dimensionY = readUnsignedShort();
            int frameCount = readUnsignedShort();

            // One frame-sized gap sits between the width block and the attribute bytes; sliceFrame
            // later copies the chosen frame into it.
            data = new byte[6 + dimensionX + dimensionY + attrCount + frameCount * dimensionY];
            data[0] = (byte) (frameCount & 0xff);
            data[1] = (byte) ((frameCount >> 8) & 0xff);
            data[2] = (byte) (dimensionX & 0xff);
            data[3] = (byte) ((dimensionX >> 8) & 0xff);
            data[4] = (byte) (dimensionY & 0xff);
            data[5] = (byte) ((dimensionY >> 8) & 0xff);

            // The reads follow file order (width block, attributes, frames), each written to its
            // own offset in the layout.
            if (readBytesRange(data, 6 + frameCount * dimensionY, dimensionX) != dimensionX)
                return;

            if (readBytesRange(data, 6 + frameCount * dimensionY + dimensionX + dimensionY, attrCount) != attrCount)
                return;

            if (readBytesRange(data, 6, frameCount * dimensionY) != frameCount * dimensionY)
                return;
        }
        catch (Exception _ex) {}

        frameData[index] = data;
        data = null;
    }

    /**
     * Joins A's width block, frame `frame` of B and A's data after its gap, so B's frame sits in
     * A's gap; the result replaces A's images.
     */
    public static final Image composeFrame(int indexA, int indexB, int frame, int mode)
    {
        byte[] dataA = frameData[indexA];
        int frameCountA = (dataA[0] & 0xff) | ((dataA[1] & 0xff) << 8);
        int spriteWidthA = (dataA[2] & 0xff) | ((dataA[3] & 0xff) << 8);
        int spriteHeightA = (dataA[4] & 0xff) | ((dataA[5] & 0xff) << 8);

        byte[] dataB = frameData[indexB];
        int frameCountB = (dataB[0] & 0xff) | ((dataB[1] & 0xff) << 8);
        int spriteWidthB = (dataB[2] & 0xff) | ((dataB[3] & 0xff) << 8);
        int spriteHeightB = (dataB[4] & 0xff) | ((dataB[5] & 0xff) << 8);

        int i = 6 + (frameCountA * spriteHeightA);
        // A's tail without its gap, plus room for B's frame: dataA.length - i - spriteHeightA +
        // spriteHeightB.
        byte[] bs = new byte[(dataA.length - i) + spriteHeightB - spriteHeightA];

        System.arraycopy(dataA, i, bs, 0, spriteWidthA);
        System.arraycopy(dataB, 6 + (frame * spriteHeightB), bs, (spriteWidthA), spriteHeightB);
        System.arraycopy(dataA, (i + (spriteWidthA + spriteHeightA)), bs, (spriteWidthA + spriteHeightB), dataA.length - (i + (spriteWidthA + spriteHeightA)));

        Image result = Image.createImage(bs, 0, bs.length);
        bs = null;

        if ((mode & 1) != 0 && (mode & 2) == 0)
        {
            for (int j = 0; j < 4; j++)
                frameImages[indexA][j] = result;
        }
        else if ((mode & 1) != 0 && (mode & 2) != 0)
        {
            // In per-frame mode this always stores into slot 0 and not slot `frame`.
            frameImages[indexA][0] = result;
        }
        return result;
    }

    /**
     * Works in place: copying frame `amount` into the gap changes frameData[index], and each call
     * overwrites the previous copy.
     */
    public static final Image sliceFrame(int index, int amount, int mode)
    {
        byte[] data = frameData[index];

        int frameCount = (data[0] & 0xff) | ((data[1] & 0xff) << 8);
        int spriteWidth = (data[2] & 0xff) | ((data[3] & 0xff) << 8);
        int spriteHeight = (data[4] & 0xff) | ((data[5] & 0xff) << 8);

        int i = 6 + (frameCount * spriteHeight);

        // With 2 frames of height 100 and width 40, i = 206, and frame 1 at 106 is copied to 246.
        System.arraycopy(data, 6 + (amount * spriteHeight), data, i + spriteWidth, spriteHeight);

        Image result = Image.createImage(data, i, data.length - i);
        data = null;

        if ((mode & 1) != 0 && (mode & 2) == 0)
        {
            for (int j = 0; j < 4; j++)
                frameImages[index][j] = result;

            // A stored Image is not returned; the caller gets null unless mode bit 0 is clear.
            result = null;
        }
        else if ((mode & 1) != 0 && (mode & 2) != 0)
        {
            frameImages[index][amount] = result;
            result = null;
        }

        return result;
    }

    public static final void clearImages(int start)
    {
        for (int i = 0; i < 4; i++)
            frameImages[start][i] = null;
    }

    /**
     * Only seekEntry is called here, so the caller must already have opened the resource.
     */
    public static final byte[] readBitmap(int index)
    {
        byte[] bitmap = null;

        seekEntry(index);

        try
        {
            int i = readUnsignedByte();
            readUnsignedByte();
            readUnsignedByte();
            int flags = readUnsignedShort();
            int cc = readUnsignedShort();
            readUnsignedByte();
            skipBytes(4);

            int t = readUnsignedShort();
            int r = readUnsignedShort();

            readUnsignedByte();

            int descriptor = readUnsignedByte();

            // The first header byte gives the number of bytes to skip before the color entries.
            if (i != 0)
                skipBytes(i);

            // The layout is 2 size bytes (only the low bytes of t and r), 768 bytes for 256
            // three-byte colors, then t * r pixels; more than 256 colors overflows and returns
            // null.
            bitmap = new byte[770 + t * r];

            i = 0;
            bitmap[i++] = (byte) (t & 255);
            bitmap[i++] = (byte) (r & 255);

            for (; flags != 0; flags--)
            {
                bitmap[i++] = 0;
                bitmap[i++] = 0;
                bitmap[i++] = 0;
            }

            // Each color triple is written in reverse byte order.
            for (; cc != 0; cc--)
            {
                int ga = readUnsignedByte();
                int rd = readUnsignedByte();
                int ba = readUnsignedByte();

                bitmap[i++] = (byte) ba;
                bitmap[i++] = (byte) rd;
                bitmap[i++] = (byte) ga;
            }

            int row;

            // bit 0x20 clear: rows are stored bottom-up
            if ((descriptor & 32) == 0)
                row = ((r - 1) * t) + 768 + 2;
            else
                row = 770;

            for (; r != 0; r--)
            {
                readBytesRange(bitmap, row, t);

                if ((descriptor & 32) == 0)
                    row -= t;
                else
                    row += t;
            }
        }
        catch (Exception _ex)
        {
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Only the first call for a type takes effect; later calls are ignored until loadedFlags is
     * reset.
     */
    public static void setSlot(int type, boolean flag, int value)
    {
        if (!unlockedCars[type])
        {
            unlockedCars[type] = true;
            unlockedTracks[type] = flag;

            if (!flag)
                trackRanks[type] = (byte) value;
            else
                trackRanks[type] = -1;
        }
    }

    public static void addSlotList(int type, AnimPlayer player)
    {
        // The four-slot row is created the first time a type is used.
        if (!achievements[type])
        {
            playerSets[type] = new AnimPlayer[4];
            achievements[type] = true;
        }

        int i = 0;

        for (; i < 4; i++)
        {
            if (playerSets[type][i] == null)
                break;
        }

        // The player goes into the first empty slot; a fifth player for the same type throws
        // ArrayIndexOutOfBoundsException.
        playerSets[type][i] = player;
    }

    // Runs one numbered loading step; returns false once the last step is done.
    public static final boolean runLoadStep(int step) {
        // Any step outside 1 to 23 does nothing and returns true; only step 23 returns false, so a
        // caller looping until false must reach 23.
        switch(step) {
        case 1: 
            fontData = loadTexts(2);
            break;
        case 2: 
            // These sizes fix the capacity of everything later: 20 entries for lane and car tables
            // (carFrames2 and carPositions hold 10 per car), 16 for buttons, 72 for sprite slots
            // and 32 for sprite lists.
            Actor.slotPosX = new int[128];
            Actor.slotPosY = new int[128];
            laneOffsets = new int[20];
            worldX = new int[20];
            depths = new int[20];
            worldZ = new int[20];
            angles = new int[20];
            laneFlags = new int[20];
            laneKind = new int[20];
            clipLimits = new int[20];
            carWidths = new short[20];
            carFrames2 = new short[20][10];
            carPositions = new int[20][10];
            carXs = new int[20];
            carYs = new int[20];
            carZs = new int[20];
            carLanes = new int[20];
            carSpeeds = new int[20];
            carStates = new int[20];
            buttonIds = new int[16];
            buttonStates = new int[16];
            buttonXs = new int[16];
            buttonYs = new int[16];
            itemLevels = new int[16];
            logoImage = Image.createImage(110, 95);
            unlockedCars = new boolean[72];
            trackRanks = new byte[72];
            unlockedTracks = new boolean[72];
            achievements = new boolean[32];
            playerSets = new AnimPlayer[32][];
            focalLength = 128;
            // 32000 + 768 gives 32768.
            bufferCapacity = 32000 + 768;
            baseSpeed = 1250;
            // Shifting by 8 keeps 8 fractional bits: 1250 << 8 is 320000.
            bonusTimer2 = baseSpeed << 8;
            buttonWidth = 0;
            buttonHeight = 0;
            carsLoaded = false;
            break;

        case 3: 
            // loadTrack fills headerValues, which steps 4, 5 and 6 read at indices 0 to 2, so this
            // step must come first; pathLength later selects the background frame in step 21.
            loadTrack(stateFlags[1]);
            groundY = headerValues[0];	
            break;
        case 4: 
            setSlot(headerValues[0], false, 0);
            break;
        case 5: 
            levelRows = new byte[2][];
            // The pack stays open across steps 5 and 6 and is released only after the second
            // bitmap is read, so the two steps must run back to back.
            openResource("/ROAD.pak");
            levelRows[0] = readBitmap(headerValues[1]);
            break;

        case 6: 
            levelRows[1] = readBitmap(headerValues[2]);
            releaseResource();
            System.gc();
            break;
        case 7: 
            createRoadStrips();
            break;

        case 8: 
            // Paired with setSpritesLoaded(true) in step 18; the steps in between build the sprite
            // data.
            setSpritesLoaded(false);
            break;
        case 9: 
            setSlot(51, false, 0);
            setSlot(52, false, 0);
            break;

        case 10: 
            setSlot(63, false, 0);
            setSlot(64, false, 0);
            setSlot(64, false, 0);
            addSlotList(23, (AnimPlayer) null);
            addSlotList(24, menuHud);
            addSlotList(24, bonusSprite);
            
            addSlotList(24, dialogHud);
            break;

        case 11: 
            int[] slots = new int[2];
            // Mode 3 first loads car 6 into the player, then loads car 0 into altSlots, whose two
            // results become bankSize and opponentIndex; other modes take both from the first
            // load's slots.
            player = new Actor(0, 5);
            if(stateFlags[2] == 3)
            {
                loadCar(6, player, slots, false);
            } else
            {
                loadCar(stateFlags[0], player, slots, true);
            }
            player.tileX = 0;
            player.subPos = 0;
            if(stateFlags[2] == 3)
            {
                int[] altSlots = new int[2];
                loadCar(0, player, altSlots, true);
                powerupTimer = altSlots[0];
                shieldTimer = altSlots[1];
                setSlot(powerupTimer, true, -1);
                addSlotList(shieldTimer, (AnimPlayer) null);
                setSlot(59, false, 0);
                addSlotList(19, player.parts[0]);
            } else
            {
                powerupTimer = slots[0];
                shieldTimer = slots[1];
                setSlot(powerupTimer, true, -1);
                addSlotList(shieldTimer, player.parts[0]);
            }
            addSlotList(11, player.parts[1]);
            addSlotList(12, player.parts[2]);
            addSlotList(12, player.parts[4]);
            // Each value of stateFlags[0] owns four consecutive slots starting at 10 + 4 × index.
            // A stateFlags[5] of n marks slot base + n - 1, stateFlags[7] marks base + 2 and
            // stateFlags[6] base + 3. For index 2 the base is 18, so stateFlags[5] = 2 marks 19,
            // stateFlags[7] > 0 marks 20 and stateFlags[6] > 0 marks 21.
            int partBase = 10 + stateFlags[0] * 4;
            int partOption = stateFlags[5];
            if(partOption > 0)
                setSlot(partBase + partOption - 1, true, -1);
            if(stateFlags[6] > 0)
                setSlot(partBase + 3, true, -1);
            if(stateFlags[7] > 0)
                setSlot(partBase + 2, true, -1);
            pickups = new Actor[6];
            for(int k = 0; k < 6; k++)
                pickups[k] = new Actor(4, 0);

            setSlot(61, true, -1);
            addSlotList(21, (AnimPlayer) null);
            enemies = new Actor[1];
            for(int k = 0; k < 1; k++)
            {
                enemies[k] = new Actor(2, 0);
                enemies[k].stats = new short[10];
                enemies[k].stats[5] = 250;
                enemies[k].stats[6] = 350;
            }

            // Effect actors use a car index remapped through directionMap in mode 1 and forced to
            // 0 in mode 3; the same slots array is passed to every effect load and read again
            // below.
            int carIndex = stateFlags[0];
            if(stateFlags[2] == 1)
                carIndex = pairedIndex[carIndex * 2 + 1];
            if(stateFlags[2] == 3)
                carIndex = 0;
            rivals = new Actor[2];
            for(int k = 0; k < rivals.length; k++)
            {
                rivals[k] = new Actor(1, 1);
                loadCar(carIndex, rivals[k], slots, false);
            }

            if(stateFlags[2] == 1 || stateFlags[2] == 3)
            {
                // Modes 1 and 3 keep the slot pair read after the effect loads; step 15 slices and
                // frees pendingAction in those modes instead of bankSize.
                magnetTimer = slots[0];
                turboTimer = slots[1];
                setSlot(magnetTimer, true, -1);
                addSlotList(turboTimer, (AnimPlayer) null);
            }
            chaser = new Actor(3, 2);
            loadCar(6, chaser, slots, false);
            // In mode 3 slot 59 was already bound to list 19 with the player's first part, so the
            // chaser takes that binding only in other modes.
            if(stateFlags[2] != 3)
            {
                setSlot(59, false, 0);
                addSlotList(19, chaser.parts[0]);
            }
            escort = new Actor(5, 1);
            setSlot(60, false, 0);
            addSlotList(20, escort.parts[0]);
            addSlotList(11, finishSprite);
            pickup = new Actor(6, 0);
            pickup.stats = new short[10];
            pickup.stats[5] = 500;
            pickup.stats[6] = 350;
            setSlot(71, true, -1);
            addSlotList(31, (AnimPlayer) null);
            int[] loadedSlots = null;
            System.gc();
            // Reset so that step 12 starts from slot 0.
            ghostTimer = 0;
            break;
        case 12:
            int spriteSlot = ghostTimer;
            // One slot per call; image data is read only for slots flagged in loadedFlags.
            if(unlockedCars[spriteSlot])
                loadImageData("/SPRITE.pak", spriteSlot);
            ghostTimer++;
            // After slot 71 the cursor wraps to 0 for step 13 and releaseResource runs once. Until
            // then activeScreen is decremented on each call, while loadCursor keeps the position.
            if(ghostTimer >= 72)
            {
                ghostTimer = 0;
                releaseResource();
            } else
            {
                activeScreen--;
            }
            break;
        case 13:
            int frameSlot = ghostTimer;
            // Slots that are loaded but not enabled are sliced with their cached variant and their
            // raw frameData is dropped; a negative cachedBytes entry leaves the slot untouched.
            if(unlockedCars[frameSlot] && !unlockedTracks[frameSlot])
            {
                byte variant = trackRanks[frameSlot];
                if(variant >= 0)
                {
                    sliceFrame(frameSlot, variant, 1);
                    frameData[frameSlot] = null;
                    System.gc();
                }
            }
            ghostTimer++;
            if(ghostTimer >= 72)
            {
                ghostTimer = 0;
            } else
            {
                activeScreen--;
            }
            break;
        case 14: 
            // Every ready list needs at least four entries in drawerGrid, since all four are
            // indexed; each non-null entry gets the new sheet and palette 0.
            for(int list = 0; list < 32; list++)
                if(achievements[list])
                {
                    buttonSprites[list] = new AnimPack(list);
                    for(int k = 0; k < 4; k++)
                        if(playerSets[list][k] != null)
                        {
                            playerSets[list][k].data = buttonSprites[list];
                            playerSets[list][k].palette = 0;
                        }

                }

            releaseResource();
            System.gc();
            break;
        case 15: 
            int newVariant;
            // pick a variant different from the current one
            for(newVariant = stateFlags[4];
                newVariant == stateFlags[4];
                newVariant = randomRange(0, player.aimOffset));
            // Frame counts handed to loadSpriteSet for sprite set 1, which the effect actors then
            // bind.
            int frameCounts[] = new int[3];
            frameCounts[0] = 7;
            frameCounts[1] = 6;
            frameCounts[2] = 30;
            if(stateFlags[2] == 1 || stateFlags[2] == 3)
            {
                sliceFrame(magnetTimer, 0, 1);
                loadSpriteSet(1, turboTimer, magnetTimer, frameCounts, 0);
                for(int k = 0; k < rivals.length; k++)
                    rivals[k].bindFrames(1);

                clearImages(magnetTimer);
                System.gc();
            } else
            {
                sliceFrame(powerupTimer, newVariant, 1);
                loadSpriteSet(1, shieldTimer, powerupTimer, frameCounts, newVariant);
                for(int k = 0; k < rivals.length; k++)
                    rivals[k].bindFrames(1);

                clearImages(powerupTimer);
                System.gc();
            }
            break;
        case 16: 
            // Mode 3 only slices variant 0; other modes flatten the body and its optional layers
            // into one image.
            if(stateFlags[2] == 3)
                sliceFrame(powerupTimer, 0, 1);
            else
            {
                sliceFrame(powerupTimer, stateFlags[4], 1);
                int width = frameImages[powerupTimer][0].getWidth();
                int height = frameImages[powerupTimer][0].getHeight();
                // Offscreen canvas filled with 0xff00ff as a key colour, so pixels that no layer
                // covers can be found after compositing.
                Image image = Image.createImage(width, height);
                // graphics points at the offscreen image for the fill and draws below, and is
                // restored from savedGraphics before the step ends.
                Graphics savedGraphics = graphics;
                graphics = image.getGraphics();
                graphics.setColor(0xff00ff);
                fillClippedRect(0, 0, width, height);
                // Anchor 0x14 is Graphics.TOP | Graphics.LEFT, so every layer is placed at the
                // top-left corner of the same canvas.
                drawImage(frameImages[powerupTimer][0], 0, 0, 0x14);
                clearImages(powerupTimer);

                textChars = new char[100000 + 0];
                textChars = null;
                System.gc();
                // Layers go on in a fixed order, so later ones cover earlier ones. The body comes
                // first, then base + 2 for stateFlags[7], then base + 3 for stateFlags[6]. Last
                // comes base + stateFlags[5] - 1, which composeFrame builds against the body's
                // bank and variant. Each layer's images and frameData are dropped as soon as it is
                // drawn.
                int layerBase = 10 + stateFlags[0] * 4;
                int flag7 = stateFlags[7];
                if(flag7 > 0)
                {
                    int layer = layerBase + 2;
                    sliceFrame(layer, flag7 - 1, 1);
                    drawImage(frameImages[layer][0], 0, 0, 0x14);
                    clearImages(layer);

                    frameData[layer] = null;
                    textChars = new char[100000 + 0];
                    textChars = null;
                    System.gc();
                }
                int flag6 = stateFlags[6];
                if(flag6 > 0)
                {
                    int layer = layerBase + 3;
                    sliceFrame(layer, flag6 - 1, 1);
                    drawImage(frameImages[layer][0], 0, 0, 0x14);
                    clearImages(layer);

                    frameData[layer] = null;
                    textChars = new char[100000 + 0];
                    textChars = null;
                    System.gc();
                }
                int flag5 = stateFlags[5];
                if(flag5 > 0)
                {
                    int layer = layerBase + flag5 - 1;
                    composeFrame(layer, powerupTimer, stateFlags[4], 1);
                    drawImage(frameImages[layer][0], 0, 0, 0x14);
                    clearImages(layer);

                    frameData[layer] = null;
                    textChars = new char[100000 + 0];
                    textChars = null;
                    System.gc();
                }
                int pixels[] = new int[width * height];
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                image = null;
                System.gc();
                // getDisplayColor gives the colour the device actually stores for 0xff00ff, so the
                // comparison still matches on displays with fewer colour bits.
                int keyColor = displayColor(0xff00ff);
                int pixelCount = width * height;
                // replace the key colour with a fully transparent pixel
                for(int p = 0; p < pixelCount; p++)
                    if((pixels[p] & 0xffffff) == keyColor)
                        pixels[p] = 0xffffff;

                // With processAlpha true the top byte is read as alpha, so key pixels rewritten as
                // 0x00ffffff become fully transparent, while the other pixels keep the alpha
                // returned by getRGB.
                frameImages[powerupTimer][0] = Image.createRGBImage(pixels, width, height, true);
                pixels = null;
                graphics = savedGraphics;
                image = null;
                textChars = new char[100000 + 100000];
                textChars = null;
                System.gc();
            }
            // Runs in both branches, so the bank's raw frame data is always dropped by the end of
            // step 16.
            frameData[powerupTimer] = null;
            break;
        case 17: 
            int[] bannerFrames = new int[2];
            bannerFrames[0] = 2;
            bannerFrames[1] = 19;
            // Slot 51 becomes sprite set 0 under list 11; slot 61 becomes set 2, which every enemy
            // binds before the slot's data and images are freed.
            loadSpriteSet(0, 11, 51, bannerFrames, 0);	
            sliceFrame(61, 0, 1);
            int[] enemyFrames = new int[2];
            enemyFrames[0] = 1;
            enemyFrames[1] = 0;
            loadSpriteSet(2, 21, 61, enemyFrames, 0);
            for(int k = 0; k < enemies.length; k++)
                enemies[k].bindFrames(2);

            frameData[61] = null;
            clearImages(61);
            System.gc();
            int[] cleared = null;
            System.gc();
            break;
        case 18: 
            textChars = new char[100000 + 100000];
            textChars = null;
            System.gc();
            setSpritesLoaded(true);
            break;
        case 19: 
            // Slot 71 becomes sprite set 4, bound only by battleTrack.
            sliceFrame(71, 0, 1);
            int[] trackFrames = new int[1];
            trackFrames[0] = 0;
            loadSpriteSet(4, 31, 71, trackFrames, 0);	
            pickup.bindFrames(4);
            clearImages(71);

            frameData[71] = null;
            System.gc();			
            break;
        case 20: 
            int maxArea = 0;
            // Finds the largest single frame by pixel count across all sets, skipping null sets.
            // With one 40×30 frame and one 20×50 frame, maxArea is 1200 and frameDelays gets 1200
            // entries. If every set is null or empty, frameDelays keeps its previous value.
            for(int set = 0; set < frameTable.length; set++)
            {
                if(frameTable[set] == null)
                    continue;
                for(int f = 0; f < frameTable[set].length; f++)
                {
                    int frameWidth = spriteWidths[set][f];
                    int frameHeight = spriteHeights[set][f];
                    if(frameWidth * frameHeight > maxArea)
                        maxArea = frameWidth * frameHeight;
                }
            }
            if(maxArea != 0)
            {
                frameDelays = new int[maxArea];
            }
            break;
        case 21: 
            // Relies on the frames loaded earlier: the background is frame 0 of the slot named by
            // pathLength from step 3.
            backgroundImage = frameImages[groundY][0];
            bgHeight = backgroundImage.getHeight();
            heading = 0;
            curveOffset = 0;
            buildCost = 0;
            latitudeOffset = 360;
            currentOffset = 0;
            // These copy values assigned just above, so they must stay after them: minOffset
            // becomes 0, limitOffset 360 and armor 0.
            minOffset = buildCost;
            limitOffset = latitudeOffset;
            armor = heading;
            bgX = 0;
            bgY = 80;
            damage = 500;
            attackRange = 0;
            attackSpeed = 240;
            clipTop = 116;
            gearCount = -1;
            gearState = -1;
            rpm = -1;
            levelIndex = 0;
            fuel = 0;
            ammo = 0;
            coinCount2 = 0;
            cursorX2 = 2;
            animTimer = 0;
            bonus = 0;
            mode = 0;
            rpmTarget = 0;
            // Automatic driving is enabled only in mode 0 with freeRoamAllowed set.
            if(stateFlags[2] == 0 && freeRoamAllowed)
                autoDrive = true;
            else
                autoDrive = false;
            gameRunning = false;
            // Replaces the 0 given above with the position of the player built in step 11.
            currentOffset = player.posX;
            clipBottom = 0;
            isLoading = false;
            currentLevel = 0;
            currentWorld = 0;
            attempts = 18;
            coins = 0;
            saveOffset = 0;
            gaugeTarget = 0;
            gaugeCurrent = 0;
            bestTime = 0;
            // Needs the sheet built for list 23 in step 14.
            bannerHud.data = buttonSprites[23];
            bannerHud.finished = true;
            finished = true;
            spawnIndex = 0;
            Actor.spawnLead();
            initClouds();
            stageStartTime = 0L;
            maxDifficulty = 3;
            // maxDifficulty defaults to 3; mode 1 lowers it to 2 and sets bonusBase 20, while mode
            // 3 instead starts with bonus 10000 and cursorX2 8.
            if(stateFlags[2] == 1)
            {
                bonusBase = 20;
                maxDifficulty = 2;
            } else
            {
                if(stateFlags[2] == 3)
                {
                    bonus = 10000;
                    cursorX2 = 8;
                }
            }
            bestScore = 1000;
            comboCount = 1000;
            // These later assignments replace the zeros given to ammo and fuel earlier in this
            // step, so both start at 1000.
            ammo = 1000;
            fuel = 1000;
            bonusActive = false;
            break;
        case 22: 
            // The current sound is stopped before initSoundPlayer and onIdle are called, both with
            // 4.
            stopSound();
            initSoundPlayer(4);
            onIdle(4);
            textChars = new char[100000 + 80000];
            textChars = null;
            System.gc();
            break;
        case 23: 
            // Drops every slot's raw frame data, then sets exitRequested and returns false to end
            // the sequence.
            if(frameData != null)
                for(int k = 0; k < frameData.length; k++)
                    frameData[k] = null;

            textChars = new char[100000 + 80000];
            textChars = null;
            exitRequested = true;
            System.gc();
            return false;
        }
        return true;
    }

    /**
     * Frees almost all level, menu and actor data so it can be reclaimed; only sprite pack 0 and
     * image slot 22 are left loaded. Nested arrays are emptied row by row before the outer
     * reference is dropped, so any other holder of the outer array also sees empty rows.
     */
    public static final void releaseAll() {
        clearImages(powerupTimer);
        headerValues = null;
        onResume();
        logoImage = null;
        unlockedCars = null;
        trackRanks = null;
        unlockedTracks = null;
        achievements = null;
        if (playerSets != null) {
            for (int i = 0; i < playerSets.length; i++)
                playerSets[i] = null;
            playerSets = (AnimPlayer[][]) null;
        }
        laneOffsets = null;
        worldX = null;
        depths = null;
        worldZ = null;
        laneFlags = null;
        laneKind = null;
        clipLimits = null;
        angles = null;
        carWidths = null;
        if (carFrames2 != null) {
            for (int i = 0; i < carFrames2.length; i++)
                carFrames2[i] = null;
            carFrames2 = (short[][]) null;
        }
        if (carPositions != null) {
            for (int i = 0; i < carPositions.length; i++)
                carPositions[i] = null;
            carPositions = (int[][]) null;
        }
        carXs = null;
        carYs = null;
        carZs = null;
        carLanes = null;
        carSpeeds = null;
        carStates = null;
        buttonIds = null;
        buttonStates = null;
        buttonXs = null;
        buttonYs = null;
        itemLevels = null;
        backgroundImage = null;
        colorData = null;
        declinationTable = null;
        pointZ = null;
        cooldowns = null;
        pathFlags = null;
        itemIds = null;
        itemTypes = null;
        posX = null;
        posY = null;
        segmentCurves = null;
        flags = null;
        paletteBytes = null;
        if (dialogSpeakers != null) {
            for (int i = 0; i < dialogSpeakers.length; i++)
                dialogSpeakers[i] = null;
            dialogSpeakers = (byte[][]) null;
        }
        if (dialogLines != null) {
            for (int i = 0; i < dialogLines.length; i++)
                dialogLines[i] = null;
            dialogLines = (byte[][]) null;
        }
        counters = null;
        objectPositions = null;
        objectKinds = null;
        if (buttonImages != null) {
            for (int i = 0; i < buttonImages.length; i++) {
                if (buttonImages[i] != null) {
                    for (int j = 0; j < buttonImages[i].length; j++)
                        buttonImages[i][j] = null;
                }
                buttonImages[i] = null;
            }
            buttonImages = (Image[][]) null;
        }
        hitBoxes = null;
        checksumBytes = null;
        if (animFrames2 != null) {
            for (int i = 0; i < animFrames2.length; i++) {
                if (animFrames2[i] != null) {
                    for (int j = 0; j < animFrames2[i].length; j++)
                        animFrames2[i][j] = null;
                    animFrames2[i] = (short[][]) null;
                }
            }
            animFrames2 = (short[][][]) null;
        }
        itemPrices = null;
        itemCounts = null;
        itemLimits = null;
        // The AnimPlayer objects themselves are kept and only their image and data are dropped;
        // this lets loadGroup case 10 attach data again without creating new players.
        if (glyphRenderer != null) {
            glyphRenderer.frameImage = null;
            glyphRenderer.data = null;
        }
        if (altMenuState != null) {
            altMenuState.frameImage = null;
            altMenuState.data = null;
        }
        if (menuHud != null) {
            menuHud.frameImage = null;
            menuHud.data = null;
        }
        if (bonusSprite != null) {
            bonusSprite.frameImage = null;
            bonusSprite.data = null;
        }
        if (dialogHud != null) {
            dialogHud.frameImage = null;
            dialogHud.data = null;
        }
        if (bannerHud != null) {
            bannerHud.frameImage = null;
            bannerHud.data = null;
        }
        if (finishSprite != null) {
            finishSprite.frameImage = null;
            finishSprite.data = null;
        }
        frameDelays = null;
        // Each Actor gets release() before its reference is cleared, so its own data is let go
        // even if the Actor is still referenced elsewhere.
        if (player != null) {
            player.release();
            player = null;
        }
        if (pickup != null) {
            pickup.release();
            pickup = null;
        }
        if (escort != null) {
            escort.release();
            escort = null;
        }
        if (chaser != null) {
            chaser.release();
            chaser = null;
        }
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    enemies[i].release();
                    enemies[i] = null;
                }
            }
            enemies = null;
        }
        if (rivals != null) {
            for (int i = 0; i < rivals.length; i++) {
                if (rivals[i] != null) {
                    rivals[i].release();
                    rivals[i] = null;
                }
            }
            rivals = null;
        }
        if (pickups != null) {
            for (int i = 0; i < pickups.length; i++) {
                if (pickups[i] != null) {
                    pickups[i].release();
                    pickups[i] = null;
                }
            }
            pickups = null;
        }
        // slotStats is static on Actor, so it outlives any single Actor and has to be cleared here
        // explicitly.
        if (Actor.slotStats != null) {
            for (int i = 0; i < Actor.slotStats.length; i++)
                Actor.slotStats[i] = null;
            Actor.slotStats = (int[][]) null;
        }
        if (frameTable != null) {
            for (int i = 0; i < frameTable.length; i++) {
                if (frameTable[i] != null) {
                    for (int j = 0; j < frameTable[i].length; j++)
                        frameTable[i][j] = null;
                    frameTable[i] = (int[][]) null;
                }
            }
            frameTable = (int[][][]) null;
        }
        if (spriteWidths != null) {
            for (int i = 0; i < spriteWidths.length; i++)
                spriteWidths[i] = null;
            spriteWidths = (int[][]) null;
        }
        if (spriteHeights != null) {
            for (int i = 0; i < spriteHeights.length; i++)
                spriteHeights[i] = null;
            spriteHeights = (int[][]) null;
        }
        if (animTable2 != null) {
            for (int i = 0; i < animTable2.length; i++)
                animTable2[i] = null;
            animTable2 = (int[][]) null;
        }
        if (spriteOffsetY != null) {
            for (int i = 0; i < spriteOffsetY.length; i++)
                spriteOffsetY[i] = null;
            spriteOffsetY = (int[][]) null;
        }
        if (spriteFrameIds != null) {
            for (int i = 0; i < spriteFrameIds.length; i++)
                spriteFrameIds[i] = null;
            spriteFrameIds = (int[][]) null;
        }
        if (buttonSprites != null) {
            // Sprite pack 0 stays loaded.
            for (int i = 0; i < buttonSprites.length; i++) {
                if (buttonSprites[i] != null) {
                    if (i != 0) {
                        buttonSprites[i].release();
                        buttonSprites[i] = null;
                    }
                }
            }
        }
        if (frameImages != null) {
            // Image slot 22 stays loaded.
            for (int i = 0; i < frameImages.length; i++) {
                if (frameImages[i] != null) {
                    if (i != 22) {
                        clearImages(i);
                    }
                }
            }
        }
        Actor.slotPosX = null;
        Actor.slotPosY = null;
        releaseTexts();
        // Only the rows are nulled and the array is kept, because loadGroup and unloadGroup index
        // frameData without reallocating it; slot 22's raw bytes go too, though its images stay.
        if (frameData != null) {
            for (int i = 0; i < frameData.length; i++)
                frameData[i] = null;
        }
        // Only a hint to the VM; it runs last so that all the references dropped above can be
        // collected together.
        System.gc();
    }

    /**
     * Each group number maps to a fixed set of slots or packs; numbers outside 0 to 18 do nothing.
     * The full flag matters only for groups 10, 12 and 13.
     */
    public static final void loadGroup(int group, boolean full) {
        switch (group) {
            case 0:
                loadImageData("/SPRITE.pak", 1);
                break;
            case 1:
                loadImageData("/SPRITE.pak", 2);
                loadImageData("/SPRITE.pak", 3);
                break;
            case 2:
                // Slots 4 to 9 hold one car each; group 17 later overwrites their first image with
                // a banner.
                for (int i = 0; i < 6; i++)
                    loadImageData("/SPRITE.pak", 4 + i);
                break;
            case 3:
                loadImageData("/SPRITE.pak", 22);
                break;
            case 4:
                loadImageData("/SPRITE.pak", 23);
                break;
            case 5:
                loadImageData("/SPRITE.pak", 24);
                break;
            case 6:
                loadImageData("/SPRITE.pak", 25);
                break;
            case 7:
                loadImageData("/SPRITE.pak", 26);
                loadImageData("/SPRITE.pak", 27);
                loadImageData("/SPRITE.pak", 28);
                loadImageData("/SPRITE.pak", 29);
                loadImageData("/SPRITE.pak", 30);
                loadImageData("/SPRITE.pak", 31);
                break;
            case 8:
                loadImageData("/SPRITE.pak", 32);
                loadImageData("/SPRITE.pak", 33);
                break;
            case 9:
                // Loads the 17 slots listed in animSequences, then slot 71.
                for (int i = 0; i < 6; i++) {
                    for (int j = 0; j < animSequences[i].length; j++)
                        loadImageData("/SPRITE.pak", animSequences[i][j]);
                }

                loadImageData("/SPRITE.pak", 71);
                break;
            case 10:
                // When full is false, packs 0 to 3 are not recreated. glyphRenderer and
                // altMenuState then take whatever packs 0 and 3 already hold. Pack 0 survives
                // every unload, while pack 3 survives only a non-full unloadGroup.
                if (full) {
                    buttonSprites[0] = new AnimPack(0);
                    buttonSprites[1] = new AnimPack(1);
                    buttonSprites[2] = new AnimPack(2);
                    buttonSprites[3] = new AnimPack(3);
                }
                buttonSprites[4] = new AnimPack(4);

                glyphRenderer.data = buttonSprites[0];
                altMenuState.data = buttonSprites[3];
                break;
            case 11:
                for (int j = 0; j < 6; j++)
                    buttonSprites[5 + j] = new AnimPack(5 + j);

                // Writing index 31 is why buttonSprites needs at least 32 entries.
                buttonSprites[31] = new AnimPack(31);
                break;
            case 12:
                if (full)
                    fontData = loadTexts(0);
                break;
            case 13:
                if (full)
                    initSoundPlayer(2);
                break;
            case 14:
                loadCarData();
                // checkUnlocks and persistSettings(true) run only when carsLoaded is true.
                if (carsLoaded) {
                    checkUnlocks();
                    persistSettings(true);
                }
                break;
            case 15:
                releaseResource();
                System.gc();
                break;

            case 16:
                // Slot 22 is sliced into parts 0 to 2; unloadGroup with full set slices part 3
                // before freeing the raw data.
                sliceFrame(22, 0, 3);
                sliceFrame(22, 1, 3);
                sliceFrame(22, 2, 3);
                break;
            case 17:
                // Pre-render one 240x48 banner per car: its picture when unlocked, else its price.
                Graphics savedGraphics = graphics;
                for (int l = 0; l < 6; l++) {
                    Image image = Image.createImage(240, 48);
                    graphics = image.getGraphics();
                    // Example with cursorY = 2: cars 0 and 1 get their picture, and cars 2 to 5
                    // get the text of entry 94 followed by " 5000 $", " 60000 $" and so on.
                    if (l < cursorY) {
                        sliceFrame(4 + l, 0, 1);
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so the negative y
                        // shifts the picture up and crops its top.
                        drawImage(frameImages[4 + l][0], 0, 0 - costTable[l], 20);
                        clearImages(4 + l);
                    } else {
                        graphics.setColor(0);
                        fillClippedRect(0, 0, 240, 48);
                        // Needs mapFlags loaded by group 12 with at least 95 entries; new
                        // String(byte[]) decodes with the platform default encoding.
                        String score = new String(fontData[94]) + " " + levelNThresholds[l] + " $";
                        // The renderer is left on pack 0 with palette 0 after the loop.
                        glyphRenderer.data = buttonSprites[0];
                        glyphRenderer.palette = 0;
                        drawString(score, 0, 120, 22, 3);
                    }
                    // The finished banner takes the first image of the car's slot, and the slot's
                    // raw bytes are dropped because they are no longer needed.
                    frameImages[4 + l][0] = image;
                    frameData[4 + l] = null;
                }
                graphics = savedGraphics;
                break;
            case 18:
                sliceFrame(2, 0, 1);
                sliceFrame(3, 0, 1);
                sliceFrame(24, 0, 1);
                sliceFrame(25, 0, 3);
                sliceFrame(25, 1, 3);
                sliceFrame(25, 2, 3);
                sliceFrame(23, 0, 3);
                sliceFrame(23, 1, 3);
                sliceFrame(23, 2, 3);
                // Raw data for slots 23 and 25 is freed right after slicing; the raw data for
                // slots 2, 3 and 24 stays until unloadGroup frees all of frameData.
                frameData[23] = null;
                frameData[25] = null;
                break;
            default:
                break;
        }
    }

    /**
     * Undoes loadGroup's groups whether or not each was loaded. Sprite pack 0 is always kept. With
     * full set it also drops packs 1 to 3 and the text table, then points glyphRenderer back at
     * pack 0.
     */
    public static final void unloadGroup(boolean full) {
        if (full)
            onResume();

        // glyphRenderer and altMenuState must be non-null here. Their data is detached before the
        // packs are released; without full, glyphRenderer.data stays null until group 10 runs
        // again.
        glyphRenderer.frameImage = null;
        glyphRenderer.data = null;
        altMenuState.frameImage = null;
        altMenuState.data = null;
        if (full) {
            if (buttonSprites[1] != null) {
                buttonSprites[1].release();
                buttonSprites[1] = null;
            }
            if (buttonSprites[2] != null) {
                buttonSprites[2].release();
                buttonSprites[2] = null;
            }
            if (buttonSprites[3] != null) {
                buttonSprites[3].release();
                buttonSprites[3] = null;
            }
        }
        if (buttonSprites[4] != null) {
            buttonSprites[4].release();
            buttonSprites[4] = null;
        }
        for (int i = 0; i < 6; i++) {
            if (buttonSprites[5 + i] != null) {
                buttonSprites[5 + i].release();
                buttonSprites[5 + i] = null;
            }
        }

        if (buttonSprites[31] != null) {
            buttonSprites[31].release();
            buttonSprites[31] = null;
        }
        clearImages(1);
        clearImages(2);
        clearImages(3);
        clearImages(25);
        clearImages(24);
        clearImages(22);
        clearImages(23);
        for (int i = 0; i < 6; i++)
            clearImages(26 + i);

        for (int i = 0; i < 2; i++)
            clearImages(32 + i);

        for (int i = 0; i < 6; i++)
            clearImages(4 + i);

        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < animSequences[i].length; j++)
                clearImages(animSequences[i][j]);
        }

        // Only the first 6 rows are visited, matching the 6 cars loadCarData allocates.
        if (carFrames != null) {
            for (int i = 0; i < 6; i++) {
                if (carFrames[i] != null) {
                    for (int j = 0; j < carFrames[i].length; j++)
                        carFrames[i][j] = null;

                    carFrames[i] = (int[][]) null;
                }
            }

            carFrames = (int[][][]) null;
        }
        if (full) {
            // Part 3 of slot 22 has to be sliced here, while the raw bytes still exist; the loop
            // below frees all of frameData.
            if (frameData[22] != null)
                sliceFrame(22, 3, 1);

            releaseTexts();
            glyphRenderer.data = buttonSprites[0];
            glyphRenderer.palette = 0;
        }
        // Every raw data row is freed, slot 22's included, after the optional slice above.
        for (int i = 0; i < frameData.length; i++)
            frameData[i] = null;

        System.gc();
    }

    /**
     * Reads six car records from CAR.pak into carFrames[car], each with 34 rows. Row 0 holds a
     * 7-value header. Rows 1 to 32 hold three unsigned shorts each. Row 33 holds the palette.
     */
    public static final void loadCarData() {
        carFrames = new int[6][][];
        openResource("/CAR.pak");
        for (int i = 0; i < 6; i++) {
            carFrames[i] = new int[34][];
            // Entry i of the pack holds car i; the first 23 bytes of each entry are skipped
            // unread.
            seekEntry(i);
            try {
                skipBytes(23);

                carFrames[i][0] = new int[7];
                carFrames[i][0][0] = readUnsignedShort();
                // Packed header word: 4 + 2 + 10 bits.
                int n = readUnsignedShort();
                carFrames[i][0][1] = (n & 0xF000) >> 12;
                carFrames[i][0][2] = (n & 0xC00) >> 10;
                carFrames[i][0][3] = n & 1023;

                carFrames[i][0][4] = readByte();
                carFrames[i][0][5] = readUnsignedShort();

                for (int j = 1; j < 33; j++) {
                    carFrames[i][j] = new int[3];
                    for (int k = 0; k < 3; k++)
                        carFrames[i][j][k] = readUnsignedShort();
                }

                // The palette size is stored both as header value 6 and as the length of row 33; a
                // size of 0 gives an empty palette.
                int color = readUnsignedByte();
                carFrames[i][0][6] = color;
                carFrames[i][33] = new int[color];
                // Opaque ARGB palette entries built from RGB bytes.
                for (int g = 0; g < color; g++) {
                    carFrames[i][33][g] = -16777216 |
                            (readUnsignedByte() << 16) |
                            ((readUnsignedByte() & 0xFF) << 8) |
                            (readUnsignedByte() & 0xFF);
                }
            } catch (Exception ex) {
            }
        }
        releaseResource();
    }

    /**
     * Reads entry index of TEXT.pak as a count of strings followed by length-prefixed byte
     * strings. Group 12 stores entry 0 in mapFlags. A count at or above 32768 turns negative after
     * the short cast, the allocation throws, and null is returned. A failure partway returns the
     * array with its remaining entries null.
     */
    public static final byte[][] loadTexts(int index) {
        byte[][] out = (byte[][]) null;
        openResource("/TEXT.pak");
        seekEntry(index);
        try {
            short len = (short) readUnsignedShort();
            out = new byte[len][];
            for (int i = 0; i < len; i++) {
                byte[] b = new byte[(short) readUnsignedShort()];
                readBytes(b, b.length);
                out[i] = b;
            }
        } catch (Exception e) {
        }
        releaseResource();
        return out;
    }

    /**
     * Safe to call when nothing is loaded; releaseAll and a full unloadGroup both call it. Rows
     * are nulled first so any other holder of the array sees them empty.
     */
    public static final void releaseTexts() {
        if (fontData == null)
            return;

        for (int i = 0; i < fontData.length; i++)
            fontData[i] = null;

        fontData = (byte[][]) null;
    }

    /**
     * Reads track entry var_pos from /TRACK.pak strictly in stream order, so any field added,
     * removed or reordered here must match the file layout. Each colour is built from three
     * unsigned bytes as an opaque 0xFFRRGGBB value, and several fields whose names suggest other
     * meanings are read in this same form. Any Exception ends parsing silently; fields not reached
     * keep their previous values. releaseResource still runs because the catch absorbs the
     * exception.
     */
    public static final void loadTrack( int var_pos ) {
        openResource( "/TRACK.pak" );
        seekEntry( var_pos );
        int var_smode;
        headerValues = new int[6];
        try {
            headerValues[0] = readUnsignedByte();
            colorAccent = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
            colorHigh = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
            colorMid = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
            fadeColor = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
            fogStart = readUnsignedShort();

            headerValues[1] = readUnsignedByte();
            headerValues[2] = readUnsignedByte();
            headerValues[3] = readUnsignedShort();
            headerValues[4] = readUnsignedShort();
            headerValues[5] = readUnsignedShort();

            hudColorA = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
            fontSize = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
            hudColorC = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
            outlineWidth = readUnsignedShort();
            glowAmount = readUnsignedShort();
            roadHeight = readUnsignedShort();
            blinkPeriod = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
            highlightColor = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
            byte var_imode = ( byte )readUnsignedByte();
            // The low seven bits give the count, and the top bit is stored separately as
            // isCompleted. A count of zero makes the division below throw, which ends the parse.
            inputMode = ( byte )( var_imode & 0x7F );
            isCompleted = ( var_imode & 128 ) != 0;

            cooldowns = new int[inputMode];

            byte var_inp = ( byte )readUnsignedByte();

            // Sixteen percent of outlineWidth; the remainder is shared among the counted entries.
            // Example: outlineWidth 500 gives 80, and with three entries the step is 420*2/3 =
            // 280.
            lapCount = (outlineWidth * 16) / 100;
            pathLength = (outlineWidth - lapCount) * 2 / inputMode;
            // Смещение первой полосы для 2, 3 и 4 полос
            if (inputMode == 2) {
                cameraShake = -pathLength;
            }
            else if (inputMode == 3) {
                cameraShake = -pathLength - pathLength/2;
            }
            else if (inputMode == 4) {
                cameraShake = -2 * pathLength;
            }
            // Together with the branch above, this places the first position at -(n-1)/2 steps so
            // the n positions are symmetric about zero. Example: n=3, step 280 gives -280-140+140
            // = -280, so the positions are -280, 0 and 280.
            cameraShake += pathLength/2;

            // The high nibble of the byte goes to dragStartY and the low nibble to dragDistance,
            // each used as a bit mask over the first inputMode bits.
            displayTime = ( ( var_inp & 240 ) >>> 4 ) & 15;
            displaySpeed = var_inp & 15;
            endState = 0;
            displayScore = 0;
            // activeLanes counts the bits set in dragDistance, and the next loop counts the bits
            // set in dragDistance but clear in dragStartY. Example: inputMode 3, dragDistance
            // 0b0110 and dragStartY 0b0100 give 2 and 1.
            for ( var_smode = 0; var_smode < inputMode; var_smode++ )
                if ( ( ( displaySpeed >> var_smode ) & 1 ) == 1 ) ++endState;

            for ( var_smode = 0; var_smode < inputMode; var_smode++ )
                if ( ( ( ( displaySpeed & ~displayTime ) >> var_smode ) & 1 ) == 1 ) ++displayScore;

            accentColor = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );

            // arrayLength sets the size of the three per-point arrays below and also of
            // objectKinds, which is read later with one entry per point.
            cooldownCount = readUnsignedShort();
            colorData = new byte[cooldownCount];
            declinationTable = new byte[cooldownCount];
            pointZ = new byte[cooldownCount];
            for ( var_smode = 0; var_smode < cooldownCount; var_smode++ ) {
                colorData[var_smode] = ( byte )( readByte() << 2 );
                declinationTable[var_smode] = ( byte )( readByte() << 2 );

                pointZ[var_smode] = ( byte )readByte();

            }
            speedTier = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
            gripTier = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
            accelTier = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
            armorTier = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
            boostTier = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );

            tierPoints = readUnsignedShort();
            tierCost = readUnsignedShort();
            nitroTier = readUnsignedShort();

            segmentCount = readUnsignedShort();
            currentX = readUnsignedShort();
            currentY = readUnsignedShort();
            currentZ = readUnsignedShort();
            targetIndex = readUnsignedShort();
            // With no props the three arrays are set to null rather than left empty, so readers
            // must check for null.
            if ( targetIndex != 0 ) {
                pathFlags = new int[targetIndex];
                itemIds = new short[targetIndex];
                itemTypes = new short[targetIndex];
                for ( var_smode = 0; var_smode < targetIndex; var_smode++ ) {
                    pathFlags[var_smode] = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
                    itemIds[var_smode] = ( short )readShort();
                    itemTypes[var_smode] = ( short )readShort();
                }
            }
            else {
                pathFlags = null;
                itemIds = null;
                itemTypes = null;
            }
            int var_cnt = readUnsignedShort();
            posX = new int[var_cnt];
            posY = new int[var_cnt];
            segmentCurves = new int[var_cnt];
            flags = new byte[var_cnt];
            paletteBytes = new byte[var_cnt];
            dialogSpeakers = new byte[var_cnt][];
            dialogLines = new byte[var_cnt][];
            // Each segment starts with six bytes. A first byte of 0xFF, which reads back as -1
            // after the byte cast, leaves dialogLines null; dialogSpeakers stays null only when
            // all three of its bytes are 0xFF.
            for ( var_smode = 0; var_smode < var_cnt; var_smode++ ) {
                byte var_m1 = ( byte )readUnsignedByte();
                byte var_m2 = ( byte )readUnsignedByte();
                byte var_m3 = ( byte )readUnsignedByte();
                byte var_s1 = ( byte )readUnsignedByte();
                byte var_s2 = ( byte )readUnsignedByte();
                byte var_s3 = ( byte )readUnsignedByte();
                if ( var_m1 != -1 ) {
                    dialogSpeakers[var_smode] = new byte[3];
                    dialogSpeakers[var_smode][0] = ( byte )var_m1;
                    dialogSpeakers[var_smode][1] = ( byte )var_m2;
                    dialogSpeakers[var_smode][2] = ( byte )var_m3;
                }
                if ( var_s1 != -1 || var_s2 != -1 || var_s3 != -1 ) {
                    dialogLines[var_smode] = new byte[3];
                    dialogLines[var_smode][0] = ( byte )var_s1;
                    dialogLines[var_smode][1] = ( byte )var_s2;
                    dialogLines[var_smode][2] = ( byte )var_s3;
                }
                posX[var_smode] = readUnsignedShort();
                posY[var_smode] = readUnsignedShort();
                segmentCurves[var_smode] = readUnsignedShort();
                flags[var_smode] = ( byte )readByte();
                paletteBytes[var_smode] = ( byte )readByte();
                // Rescales the stored value by 327680/(focalLength*100), so focalLength must be
                // non-zero and set before loading. Example: 100 with focalLength 256 gives
                // 32768000/25600 = 1280. The int product stays in range only while the raw value
                // is at most 6553.
                posY[var_smode] = ( posY[var_smode] * 640 * 512 / ( focalLength * 100 ) );
            }
            bonusPoints = ( short )readShort();
            checksumBytes = new byte[bonusPoints];
            animFrames2 = new short[bonusPoints][][];
            hitBoxes = new int[bonusPoints];
            // Each bonus entry has a signed byte count of records, and each record starts with a
            // type byte that fixes its length: type 0 has three unsigned bytes, types 1 and 3 have
            // four shorts, type 2 has six, type 4 has two. Any other type reads no payload and
            // leaves that record null. Unsigned shorts above 32767 turn negative when cast to
            // short.
            for ( var_smode = 0; var_smode < bonusPoints; var_smode++ ) {
                checksumBytes[var_smode] = ( byte )readByte();
                animFrames2[var_smode] = new short[checksumBytes[var_smode]][];
                hitBoxes[var_smode] = readUnsignedShort();
                for ( int var_sbuffer = 0; var_sbuffer < checksumBytes[var_smode]; var_sbuffer++ ) {
                    // Первый элемент записи - её тип, от него зависит длина
                    byte var_sneg = ( byte )readByte();
                    if ( var_sneg == 0x0 ) {
                        animFrames2[var_smode][var_sbuffer] = new short[4];
                        animFrames2[var_smode][var_sbuffer][0] = ( short )var_sneg;
                        animFrames2[var_smode][var_sbuffer][1] = ( short )readUnsignedByte();
                        animFrames2[var_smode][var_sbuffer][2] = ( short )readUnsignedByte();
                        animFrames2[var_smode][var_sbuffer][3] = ( short )readUnsignedByte();

                    }
                    else if ( var_sneg == 0x1 ) {
                        animFrames2[var_smode][var_sbuffer] = new short[5];
                        animFrames2[var_smode][var_sbuffer][0] = ( short )var_sneg;
                        animFrames2[var_smode][var_sbuffer][1] = ( short )readUnsignedShort();
                        animFrames2[var_smode][var_sbuffer][2] = ( short )readUnsignedShort();
                        animFrames2[var_smode][var_sbuffer][3] = ( short )readUnsignedShort();
                        animFrames2[var_smode][var_sbuffer][4] = ( short )readUnsignedShort();

                    }
                    else if ( var_sneg == 0x2 ) {
                        animFrames2[var_smode][var_sbuffer] = new short[7];
                        animFrames2[var_smode][var_sbuffer][0] = ( short )var_sneg;
                        animFrames2[var_smode][var_sbuffer][1] = ( short )readUnsignedShort();
                        animFrames2[var_smode][var_sbuffer][2] = ( short )readUnsignedShort();
                        animFrames2[var_smode][var_sbuffer][3] = ( short )readUnsignedShort();
                        animFrames2[var_smode][var_sbuffer][4] = ( short )readUnsignedShort();
                        animFrames2[var_smode][var_sbuffer][5] = ( short )readUnsignedShort();
                        animFrames2[var_smode][var_sbuffer][6] = ( short )readUnsignedShort();

                    }
                    else if ( var_sneg == 0x3 ) {
                        animFrames2[var_smode][var_sbuffer] = new short[5];
                        animFrames2[var_smode][var_sbuffer][0] = ( short )var_sneg;
                        animFrames2[var_smode][var_sbuffer][1] = ( short )readUnsignedShort();
                        animFrames2[var_smode][var_sbuffer][2] = ( short )readUnsignedShort();
                        animFrames2[var_smode][var_sbuffer][3] = ( short )readUnsignedShort();
                        animFrames2[var_smode][var_sbuffer][4] = ( short )readUnsignedShort();

                    }
                    else if ( var_sneg == 0x4 ) {
                        animFrames2[var_smode][var_sbuffer] = new short[3];
                        animFrames2[var_smode][var_sbuffer][0] = ( short )var_sneg;
                        animFrames2[var_smode][var_sbuffer][1] = ( short )readUnsignedShort();
                        animFrames2[var_smode][var_sbuffer][2] = ( short )readUnsignedShort();

                    }

                }
            }
            objectCount = ( short )readUnsignedShort();
            counters = new byte[objectCount];
            objectPositions = new short[objectCount];
            for ( var_smode = 0; var_smode < objectCount; var_smode++ ) {
                counters[var_smode] = ( byte )readUnsignedByte();
                objectPositions[var_smode] = ( short )readUnsignedShort();
            }
            objectKinds = new short[cooldownCount];
            for ( var_smode = 0; var_smode < cooldownCount; var_smode++ ) {
                short var_smode2;
                // Values with top nibble 0x6 use their low 11 bits to index counters, whose byte
                // selects a segment. When stateFlags[2] is 1 or 3 and that segment's third speaker
                // byte is neither 0 nor 1, the kind becomes 0. This requires stateFlags to exist
                // and the selected dialogSpeakers entry to be non-null; otherwise the exception
                // ends parsing.
                if ( ( ( var_smode2 = ( short )readUnsignedShort() ) & 0xF000 ) == 24576 ) {
                    int var_v = counters[var_smode2 & 2047] & 0xFF;
                    int var_v2 = dialogLines[var_v][2];
                    if ( ( stateFlags[2] == 1 || stateFlags[2] == 3 ) && var_v2 != 0 && var_v2 != 1 )
                        objectKinds[var_smode] = 0;
                    else
                        objectKinds[var_smode] = var_smode2;
                }
                else
                    objectKinds[var_smode] = var_smode2;
            }
            // Five fixed sprite slots come first, followed by one per segment; setSpritesLoaded
            // loads segment i into slot 5 + i.
            animFrames = new Image[5 + var_cnt][][];
            frameTable = new int[5 + var_cnt][][];
            spriteWidths = new int[5 + var_cnt][];
            spriteHeights = new int[5 + var_cnt][];
            animTable2 = new int[5 + var_cnt][];
            spriteOffsetY = new int[5 + var_cnt][];
            spriteFrameIds = new int[5 + var_cnt][];

            gearIndex = ( byte )readUnsignedByte();
            Actor.slotStats = new int[gearIndex + 2][];
            for ( int var_i = 0; var_i < gearIndex + 2; ++var_i )
                Actor.slotStats[var_i] = new int[7];

            // Per row, the bytes are read into columns 0, 1, 2, 5 and 3 in that order. Column 4
            // copies column 5, column 6 starts at -1, column 0 is turned from a percentage into a
            // 1/256 fraction (50 becomes 128), and column 2 is multiplied by 1000.
            for ( var_smode = 0; var_smode < gearIndex; ++var_smode ) {
                Actor.slotStats[var_smode][0] = ( int )readUnsignedByte();
                Actor.slotStats[var_smode][1] = ( int )readUnsignedShort();
                Actor.slotStats[var_smode][2] = ( int )readUnsignedByte();
                Actor.slotStats[var_smode][5] = ( int )readUnsignedByte();
                Actor.slotStats[var_smode][3] = ( int )readUnsignedShort();
                Actor.slotStats[var_smode][4] = Actor.slotStats[var_smode][5];
                Actor.slotStats[var_smode][(( byte )  6)] = -1;
                Actor.slotStats[var_smode][0] = ( int )( short )( ( int )( Actor.slotStats[var_smode][0] << 8 ) / 100 );
                Actor.slotStats[var_smode][2] *= 1000;
            }

            // Fixed three-entry tables that do not depend on the track data; the save and load
            // flags are cleared with them.
            itemPrices = new int[3];
            itemPrices[0] = 0x1C200;
            itemPrices[1] = 0x1AE00;
            itemPrices[2] = 0x19A00;
            itemCounts = new int[3];
            itemCounts[0] = 0x8000;
            itemCounts[1] = 0x7200;
            itemCounts[2] = 0x6900;
            itemLimits = new int[3];
            itemLimits[0] = 0;
            itemLimits[1] = 0x700;
            itemLimits[2] = 0xE00;
            finished = false;
            autoDrive = false;
        }
        catch ( Exception var_svm ) {

        }
        releaseResource();
    }

    /**
     * With true, slices each needed frame set once, frees its raw frameData, loads every segment's
     * sprites into slot 5 + index, then clears the sliced images and sets dialogLines to null.
     * After a true call neither value may be passed until loadTrack has rebuilt dialogLines, or
     * dialogLines.length throws. With false, it calls setSlot and addSlotList for each segment's
     * type and subtype, and for the speaker entries of segments whose flag bit 2 is set.
     */
    public static final void setSpritesLoaded( boolean var_state ) {
        int[] var_parray = new int[1];
        int var_smode;
        if ( var_state ) {
            for ( var_smode = 0; var_smode < dialogSpeakers.length; var_smode++ ) {
                if ( dialogSpeakers[var_smode] != null )
                    if ( frameImages[dialogSpeakers[var_smode][1]][0] == null ) {
                        sliceFrame( dialogSpeakers[var_smode][1], 0, 1 );
                        frameData[ dialogSpeakers[var_smode][1] ] = null;
                    }
            }
            System.gc();
        }
        for ( var_smode = 0; var_smode < dialogSpeakers.length; var_smode++ ) {
            if ( dialogSpeakers[var_smode] != null ) {
                int var_type = dialogSpeakers[var_smode][0];
                int var_subtype = dialogSpeakers[var_smode][1];
                int var_id = dialogSpeakers[var_smode][2];
                if ( var_state ) {
                    var_parray[0] = var_id;
                    loadSpriteSet( 5 + var_smode, var_type, var_subtype, var_parray, 0 );
                }
                else {
                    setSlot( var_subtype, true, -1 );
                    addSlotList( var_type, null );
                }
                if ( ( ( flags[var_smode] & 2 ) != 0 ) && ( dialogLines[var_smode] != null ) ) {
                    int var_scnt = dialogLines[var_smode][0];
                    int var_ppos = dialogLines[var_smode][1];
                    int var_val = dialogLines[var_smode][2];
                    // Speaker slots are handled only on the false pass and only when the first
                    // speaker byte is not negative; the true pass never uses them.
                    if ( var_scnt >= 0 && !var_state ) {
                        setSlot( var_ppos, false, 0 );
                        addSlotList( var_scnt, null );
                    }
                }
            }
        }
        if ( var_state ) {
            // Runs only after loadSpriteSet has been called for every segment, so images shared
            // between segments are cleared only after the last one.
            for ( var_smode = 0; var_smode < dialogSpeakers.length; var_smode++ ) {
                if ( dialogSpeakers[var_smode] != null ) {
                    if ( frameImages[dialogSpeakers[var_smode][1]][0] != null )
                        clearImages( dialogSpeakers[var_smode][1] );
                    dialogSpeakers[var_smode] = null;
                }
            }
            dialogSpeakers = null;
        }
        var_parray = null;
        System.gc();
    }

    /**
     * Builds road strips for widths 30 to 700 in steps of 5, with rows one pixel high, from the
     * two textures in levelRows. It tints them with colorHigh and colorMid using headerValues 5, 4
     * and 3 as far start, near end and row scale. Requires loadTrack and levelRows to be loaded
     * first. Because it sets levelRows and headerValues to null, it can run only once per load.
     */
    public static final void createRoadStrips() {
        clipLeft = 30;
        clipRight = 700;
        buttonImages = new Image[2][150];
        frameStep = 1;
        byte[][] var_rows = new byte[2][];
        mirrorTextures( var_rows, levelRows );
        buildStripImages( var_rows, buttonImages, clipRight, clipLeft, 0, frameStep, colorHigh, colorMid, headerValues[5], headerValues[4], headerValues[3] );
        levelRows[1] = null;
        levelRows[0] = null;
        levelRows = null;
        var_rows[1] = null;
        var_rows[0] = null;
        var_rows = null;
        headerValues = null;
        System.gc();
    }

    /** Удваивает ширину текстур: правая половина каждой строки - зеркало левой */
    public static final void mirrorTextures( byte[][] var_dst, byte[][] var_src ) {
        // Layout of both arrays: width byte, height byte, 768 palette bytes from offset 2, then
        // row-major index bytes from offset 770. The doubled width is stored in a byte and read
        // back masked, so source widths above 127 do not fit.
        for ( int var_t = 0; var_t < 2; var_t++ ) {
            int var_w = var_src[var_t][0] & 0xFF;
            int var_h = var_src[var_t][1] & 0xFF;
            int var_w2 = var_w * 2;
            var_dst[var_t] = new byte[770 + var_w2 * var_h];
            var_dst[var_t][0] = ( byte )var_w2;
            var_dst[var_t][1] = ( byte )var_h;
            System.arraycopy( var_src[var_t], 2, var_dst[var_t], 2, 768 );
            int var_from = 770;
            int var_to = 770;
            // First pass: copies each source row into the left half of the wider destination row.
            for ( int var_y = 0; var_y < var_h; var_y++ ) {
                System.arraycopy( var_src[var_t], var_from, var_dst[var_t], var_to, var_w );
                var_from += var_w;
                var_to += var_w2;
            }
            int var_read = 770;
            int var_write = 770 + var_w2 - 1;
            // Second pass: reads the left half forward and writes it backward from the row's last
            // byte, so a row abc becomes abccba. Afterwards write has moved left by w, and adding
            // w2 + w puts it at the next row's end; read has moved right by w, and adding w puts
            // it at the next row's start.
            for ( int var_y = 0; var_y < var_h; var_y++ ) {
                for ( int var_k = var_w2 >> 1; var_k != 0; var_k-- ) {
                    var_dst[var_t][var_write--] = var_dst[var_t][var_read++];
                }
                var_write += var_w2 + ( var_w2 >> 1 );
                var_read += var_w2 >> 1;
            }
        }
    }

    /** Строит полосы дороги разной ширины (с шагом 5) с затуханием цвета у краёв диапазона */
    public static final void buildStripImages( byte[][] var_tex, Image[][] var_images, int var_maxW, int var_minW, int var_unused, int var_height,
            int var_farColor, int var_nearColor, int var_farStart, int var_nearEnd, int var_scale ) {
        // Twice the widest strip, because each row is written once and then copied right after
        // itself.
        int[] var_line = new int[var_maxW * 2];
        int[] var_palette = new int[256];
        for ( int var_t = 0; var_t < 2; var_t++ ) {
            int var_w = var_tex[var_t][0] & 0xFF;
            int var_h = var_tex[var_t][1] & 0xFF;
            int var_idx = 0;
            int var_width = var_minW;
            int var_spare = 0;
            int var_tint = 0;
            // Widths at or above farStart blend toward farColor by
            // (width-farStart)*256/(maxW-farStart), and widths at or below nearEnd blend toward
            // nearColor by (nearEnd-width)*256/(nearEnd-minW). Example: farStart 600, maxW 700,
            // width 650 gives 128, an even blend. Reaching width maxW with farStart equal to maxW,
            // or width minW with nearEnd equal to minW, divides by zero.
            while ( var_width <= var_maxW ) {
                int var_amount = 0;
                if ( var_width >= var_farStart ) {
                    var_amount = ( var_width - var_farStart << 8 ) / ( var_maxW - var_farStart );
                    var_tint = var_farColor;
                }
                else if ( var_width <= var_nearEnd ) {
                    var_amount = ( var_nearEnd - var_width << 8 ) / ( var_nearEnd - var_minW );
                    var_tint = var_nearColor;
                }
                if ( var_amount != 0 )
                    buildTintedPalette( var_palette, var_tex[var_t], var_tint, var_amount, -1 );
                else
                    buildPalette( var_palette, var_tex[var_t], -1 );
                // The texture row is chosen from the width: with width 100, height 64 and scale
                // 1000 it is 2560*63/1000 = 161, and 161 mod 64 = 33. A scale of 0 throws.
                int var_row = 256000 / var_width * ( var_h - 1 ) / var_scale % var_h;
                scaleRow( var_line, var_palette, var_tex[var_t], 0, var_width, var_row );
                // The second copy gives createRGBImage enough pixels for a height of 1 or 2;
                // larger heights need a longer array.
                System.arraycopy( var_line, 0, var_line, var_width, var_width );
                var_images[var_t][var_idx] = Image.createRGBImage( var_line, var_width, var_height, false );
                var_width += 5;
                var_idx++;
                if ( ++var_row >= var_h ) {
                    var_row = 0;
                }
            }
        }
        var_line = null;
        var_palette = null;
        System.gc();
    }

    /** Масштабирует строку текстуры до заданной ширины, заполняя её симметрично от краёв */
    public static final void scaleRow( int[] var_out, int[] var_palette, byte[] var_tex, int var_pos, int var_width, int var_row ) {
        // Reads row var_row of the texture in 24.8 fixed point, starting half a step in so that
        // each sample is taken at a pixel centre. Every sample is written at position i and again
        // at var_full - i. The loop runs from var_full down to var_full/2, so only the first half
        // of the source row is read and the output is mirrored. Example: width 10 gives six
        // passes, filling indices 0 to 5 and 10 down to 5, with index 5 written twice. Index
        // var_full lies past the row and is overwritten by the copy in buildStripImages.
        int var_full = var_width;
        int var_w = var_tex[0] & 0xFF;
        // Addition binds tighter than the shift, so this is (row start + 770) << 8.
        int var_start = var_w * var_row + 768 + 2 << 8;
        int var_step = ( var_w << 8 ) / var_width;
        int var_src = var_start + ( var_step >> 1 );
        for ( ; var_width >= var_full / 2; var_width-- ) {
            // Interpolates with the next texel only when the position has a fractional part and a
            // next byte exists; otherwise it uses the nearest texel directly.
            if ( ( var_src & 0xFF ) > 0 && var_src >> 8 < var_tex.length - 1 ) {
                int var_frac = var_src & 0xFF;
                int var_c1 = var_palette[var_tex[var_src >> 8] & 0xFF];
                int var_c2 = var_palette[var_tex[( var_src >> 8 ) + 1] & 0xFF];
                // Weights the two texels by 255-frac and frac and divides by 255, so a fraction of
                // 0 would give the first colour unchanged.
                int var_mix = ( ( var_c1 & 0xFF ) * ( 255 - var_frac ) + ( var_c2 & 0xFF ) * var_frac ) / 255 & 0xFF
                        | ( ( var_c1 & 0xFF00 ) * ( 255 - var_frac ) + ( var_c2 & 0xFF00 ) * var_frac ) / 255 & 0xFF00
                        | ( ( var_c1 & 0xFF0000 ) * ( 255 - var_frac ) + ( var_c2 & 0xFF0000 ) * var_frac ) / 255 & 0xFF0000
                        | ( ( var_c1 & ~0xFFFFFF ) * ( 255 - var_frac ) + ( var_c2 & ~0xFFFFFF ) * var_frac ) / 255 & ~0xFFFFFF;
                var_out[var_pos++] = var_mix;
                var_out[var_width] = var_mix;
            }
            else {
                var_out[var_pos++] = var_palette[var_tex[var_src >> 8] & 0xFF];
                var_out[var_width] = var_palette[var_tex[var_src >> 8] & 0xFF];
            }
            var_src += var_step;
        }
    }

    /** Палитра текстуры, смешанная с цветом var_color в долях var_amount/256 */
    public static final void buildTintedPalette( int[] var_out, byte[] var_tex, int var_color, int var_amount, int var_transparent ) {
        // Tint channels are premultiplied by var_amount once; each entry is then (tint*amount +
        // texel*(256-amount)) >> 8. Example: amount 128, tint red 255, texel red 0 gives 32640 >>
        // 8 = 127.
        int var_r = ( var_color >> 16 & 0xFF ) * var_amount;
        int var_g = ( var_color >> 8 & 0xFF ) * var_amount;
        int var_b = ( var_color & 0xFF ) * var_amount;
        int var_rest = 256 - var_amount;
        int var_p = 2;
        int var_i = 0;
        while ( var_i < 256 ) {
            // All three bytes are read before the transparency check so that var_p stays aligned
            // to the next palette triplet.
            int var_pr = var_tex[var_p++] & 0xFF;
            int var_pg = var_tex[var_p++] & 0xFF;
            int var_pb = var_tex[var_p++] & 0xFF;
            if ( var_i == var_transparent ) {
                var_out[var_i++] = 0;
                continue;
            }
            var_out[var_i++] = 0xFF000000 | ( var_r + var_pr * var_rest >> 8 ) << 16 | ( var_g + var_pg * var_rest >> 8 ) << 8 | ( var_b + var_pb * var_rest >> 8 );
        }
    }

    /**
     * Turns the 256 RGB triplets at offset 2 into opaque ARGB values. The index equal to
     * var_transparent becomes 0, and -1 matches none.
     */
    public static final void buildPalette( int[] var_out, byte[] var_tex, int var_transparent ) {
        int var_p = 2;
        int var_i = 0;
        while ( var_i < 256 ) {
            int var_pr = var_tex[var_p++] & 0xFF;
            int var_pg = var_tex[var_p++] & 0xFF;
            int var_pb = var_tex[var_p++] & 0xFF;
            if ( var_i == var_transparent ) {
                var_out[var_i++] = 0;
                continue;
            }
            var_out[var_i++] = 0xFF000000 | var_pr << 16 | var_pg << 8 | var_pb;
        }
    }

    /** Смешивает два цвета, var_alpha (0..255) - доля первого */
    public static final int blendColor( int var_c1, int var_c2, int var_alpha ) {
        // Only values above 255 are clamped; 255 returns var_c1, 0 returns var_c2. Example: red
        // 200 against 0 at alpha 128 gives 200*128/255 = 100.
        if ( var_alpha > 255 ) {
            var_alpha = 255;
        }
        return 0xFF000000 | ( var_c1 >> 16 & 0xFF ) * var_alpha / 255 + ( var_c2 >> 16 & 0xFF ) * ( 255 - var_alpha ) / 255 << 16
                | ( var_c1 >> 8 & 0xFF ) * var_alpha / 255 + ( var_c2 >> 8 & 0xFF ) * ( 255 - var_alpha ) / 255 << 8
                | ( var_c1 & 0xFF ) * var_alpha / 255 + ( var_c2 & 0xFF ) * ( 255 - var_alpha ) / 255;
    }

    /** Умножение чисел в формате 16.16 */
    public static int fixedMul( int var_a, int var_b ) {
        // The long product keeps the full 32.32 result before shifting back. Example: 0x18000
        // (1.5) times 0x20000 (2.0) gives 0x30000 (3.0).
        return ( int )( ( long )var_a * var_b >> 16 );
    }

    /** Синус угла в формате 16.16, приближение полиномом */
    public static int fixedSin( int var_x ) {
        // Folds an angle in 0..2π into 0..π/2 and tracks the sign for the lower half-turn. The
        // result is the odd polynomial x(1 - 0.16605x² + 0.0076x⁴); at π/2 it comes out close to
        // 65536. Angles just past 2π fold to a small negative x, which the odd polynomial and sign
        // flip still map to the correct value.
        int var_sign = 1;
        if ( var_x > fixedHalfPi && var_x <= fixedPi ) {
            var_x = fixedPi - var_x;
        }
        else if ( var_x > fixedPi && var_x <= fixedPi + fixedHalfPi ) {
            var_x -= fixedPi;
            var_sign = -1;
        }
        else if ( var_x > fixedPi + fixedHalfPi ) {
            var_x = ( fixedPi << 1 ) - var_x;
            var_sign = -1;
        }
        int var_x2 = fixedMul( var_x, var_x );
        return var_sign * fixedMul( fixedMul( fixedMul( 498, var_x2 ) - 10882, var_x2 ) + 65536, var_x );
    }

    public static final void initSineTable() {
        try {
            // 4096 entries cover one full turn, and the extra 1024 cover another quarter turn. The
            // largest product, 5119*205887*2, still fits in an int. Each value is sin/32, so 1.0
            // is stored as 2048.
            int var_size = 5120;
            sineTable = new short[var_size];
            for ( int var_i = 0; var_i < var_size; var_i++ ) {
                int var_angle = var_i * fixedPi * 2 / 4096;
                int var_deg = var_i * 180 * 2 / 4096;
                sineTable[var_i] = ( short )( ( fixedSin( var_angle ) >> 4 ) / 2 );
            }
        }
        catch ( Exception var_ex ) {

        }
        System.gc();
    }

    public static final int cosine( int var_angle ) {
        // Angles use 256 units per turn, and each unit is 16 table steps. Adding 1024 shifts by a
        // quarter turn; addition binds before the mask, so the index wraps within 0..4095. The
        // shift left gives a result where 1.0 is about 4096.
        return sineTable[1024 + ( var_angle * 4096 >> 8 ) & 0xFFF] << 1;
    }

    public static final int sine( int var_angle ) {
        // Unlike cosine the index is not masked, so only angles 0 to 319 stay inside the 5120
        // entries.
        return sineTable[var_angle * 4096 >> 8] << 1;
    }

    public static final void drawSeparator( int var_x, int var_y ) {
        graphics.setColor( 0 );
        graphics.drawLine( var_x, var_y - 1, var_x + 240, var_y - 1 );
        // Anchor 20 is Graphics.TOP|LEFT. The image sits between black lines one pixel above and
        // one pixel below var_y.
        drawImage( frameImages[2][0], var_x, var_y, 20 );
        graphics.drawLine( var_x, var_y + 1, var_x + 240, var_y + 1 );
    }

    public static final void drawSelectionBar( int var_x, int var_y, int var_index, boolean var_animate ) {
        graphics.setColor( 0 );
        // The row centre is var_y + 1 + var_index*selectedItem (callers pass the row spacing as
        // var_index), and the black band is one font height plus 2 tall, starting half a font height
        // above the centre. Example: y 100, row 2, spacing 30, height 20 gives centre 161, band top
        // 151 and band height 22.
        fillClippedRect( 0, var_y + 1 + var_index * selectedItem - fontWidths[0][1] / 2, 240, fontWidths[0][1] + 2 );
        drawImage( frameImages[3][0], var_x, var_y + 1 + var_index * selectedItem - fontWidths[0][1] / 2, 20 );
        drawImage( frameImages[3][0], var_x, var_y + 1 + var_index * selectedItem + fontWidths[0][1] / 2, 20 );
        if ( var_animate ) {
            // Switches the shared AnimPlayer to button pack 3, animation 1, on every animated
            // draw, which changes that player for every other user.
            altMenuState.data = buttonSprites[3];
            altMenuState.setSequence( 1 );
            altMenuState.drawFrame( var_x, var_y + 1 + var_index * selectedItem );
        }
    }

    /**
     * Outlines and fills the row of selectedItem in a list 198 pixels wide. Despite their names, x
     * is the vertical center of row 0 and y is the row pitch, and the row height comes from
     * fontWidths[0][1]. Example: x=100, y=30, selectedItem=2 and height 16 give an outline top of
     * 1+100+60-8 = 153, with the fill starting one pixel lower.
     */
    public static final void drawHighlight(int x, int y) {
        graphics.setColor(0x000000);
        // The fill starts one pixel right and one pixel down and is one pixel smaller each way, so
        // the black outline stays visible around it: the outline spans x 21 to 219 and the fill x
        // 22 to 218.
        graphics.drawRect(21, 1 + x + (selectedItem * y) - (fontWidths[0][1] / 2), 198, fontWidths[0][1]);
        graphics.setColor(0x1F2F61);
        graphics.fillRect(22, 2 + x + (selectedItem * y) - (fontWidths[0][1] / 2), 197, fontWidths[0][1] - 1);
    }

    /**
     * Same row highlight as drawHighlight, with the same meaning for x (row 0 center) and y (row
     * pitch), but 20 pixels narrower on each side: the outline spans x 41 to 199.
     */
    public static final void drawNarrowHighlight(int x, int y) {
        graphics.setColor(0x000000);
        graphics.drawRect(41, 1 + x + (selectedItem * y) - (fontWidths[0][1] / 2), 158, fontWidths[0][1]);
        graphics.setColor(0x1F2F61);
        graphics.fillRect(42, 2 + x + (selectedItem * y) - (fontWidths[0][1] / 2), 157, fontWidths[0][1] - 1);
    }

    /**
     * Outlines the right soft key and passes backImage to drawImage. The outline turns red while
     * menuScrollOffset holds 2097152, which handleSoftkeyPress stores while the pointer pressed
     * the right key and stays over it.
     */
    public static final void drawRightSoftkey() {
        graphics.setColor(0xFFFFFF);
        // The int field widens to long for this compare, so it matches the value
        // handleSoftkeyPress stores after casting 2097152L to int.
        if (scrollTargetX == 2097152L) {
            graphics.setColor(0xFF0000);
        }
        graphics.drawRect(199, 300, 38, 16);

        drawImage(backImage, 236, 316, 40);
    }

    //Draw the soft key frames and their labels
    public static final void drawSoftkeys(int x, int y) {
        // x and y index rows of mapFlags used as the left and right labels, and -1 skips that key.
        // glyphRenderer points at buttonSprites[1] with palette 0 while the labels are drawn and
        // is left at buttonSprites[0] on return. altMenuState is switched to buttonSprites[3] and
        // not restored.
        altMenuState.data = buttonSprites[3];
        glyphRenderer.data = buttonSprites[1];
        glyphRenderer.palette = 0x00;

        if (x != -1) {
            graphics.setColor(0xFFFFFF);
            // Red outline while handleSoftkeyPress reports the pointer held on the left key
            // (5242880). This outline, x 3 to 58, is narrower than that method's left touch zone,
            // x 0 to 69.
            if (scrollTargetX == 5242880L) {
                graphics.setColor(0xFF0000);
            }

            graphics.drawRect(3, 300, 55, 16);
            drawText(fontData[x], 1, 6, 315, 36);
        }

        if (y != -1) {
            graphics.setColor(0xFFFFFF);
            if (scrollTargetX == 2097152L) {
                graphics.setColor(0xFF0000);
            }

            // The right outline, x 180 to 235, likewise sits inside the right touch zone, x 170 to
            // 239.
            graphics.drawRect(180, 300, 55, 16);
            drawText(fontData[y], 1, 232, 315, 40);
        }

        glyphRenderer.data = buttonSprites[0];
        glyphRenderer.palette = 0x00;
    }

    /**
     * True when any bit of heldKeys is not also set in inputMask. The 0xFFFFFFFF mask is all ones
     * for an int and changes nothing. Example: heldKeys 0x10 with inputMask 0x10 gives false,
     * while heldKeys 0x30 with the same mask gives true.
     */
    public static final boolean hasKeysHeld() {
        return (heldKeys & ~inputMask & 0xFFFFFFFF) != 0x00000000;
    }

    /**
     * Clears key input through resetInputState first, then touch state through clearTouchState.
     */
    public static final void reset() {
        resetInputState();
        clearTouchState();
    }

    /**
     * Handles touch presses on the two soft keys.
     * Returns 1 for the right soft key, -1 for the left one and 0 otherwise.
     */
    public static final int handleSoftkeyPress(int unused, int soundFlags) {
        // Determine which (if any) soft key is pressed at the start of the touch
        boolean anyKeyTouch = (pointerHeld && !pointerHeldLast) ? true : false;
        // A new press picks the key, and a touch anywhere else clears both the pick and the
        // highlight. Without a new press the earlier pick is kept, so a press that began on a key
        // stays armed across later calls.
        if (anyKeyTouch) {
            // Check Left Softkey
            if (pointerPositions[0][0] >= 0 && pointerPositions[0][0] < 70 && pointerPositions[0][1] >= 300 && pointerPositions[0][1] < 320) {
                scrollX = (int) 5242880L;
            }
            // Check Right Softkey
            else if (pointerPositions[0][0] >= 170 && pointerPositions[0][0] < 240 && pointerPositions[0][1] >= 300 && pointerPositions[0][1] < 320) {
                scrollX = (int) 2097152L;
            } else {
                scrollX = 0x00;
                scrollTargetX = 0x00;
            }
        }
        //Action only if selection made
        if (scrollX == 0x00) {
            // No key was picked at press start, so there is nothing to track or release.
            return 0;
        }

        //Highlight the soft key while the pointer stays over it
        if (pointerHeld) {
            // The highlight needs both sample 0 and sample 1 inside the same key. Sliding off the
            // key drops it to 0 until the pointer comes back.
            if (pointerPositions[0][0] >= 0 && pointerPositions[0][0] < 70 && pointerPositions[0][1] >= 300 && pointerPositions[0][1] < 320 && pointerPositions[1][0] >= 0 && pointerPositions[1][0] < 70 && pointerPositions[1][1] >= 300 && pointerPositions[1][1] < 320) {
                scrollTargetX = (int) 5242880L;
            } else if (pointerPositions[0][0] >= 170 && pointerPositions[0][0] < 240 && pointerPositions[0][1] >= 300 && pointerPositions[0][1] < 320 && pointerPositions[1][0] >= 170 && pointerPositions[1][0] < 240 && pointerPositions[1][1] >= 300 && pointerPositions[1][1] < 320) {
                scrollTargetX = (int) 2097152L;
            } else {
                scrollTargetX = 0x00;
            }
        }

        //Handle release
        if ((!pointerHeld && pointerHeldLast)) {
            // Only the last sample decides the release key. A release off both keys leaves
            // menuTopIndex at 0, so the method returns 0 below. The highlight is cleared on any
            // release.
            if (pointerPositions[pointerPositions.length - 1][0] >= 0 && pointerPositions[pointerPositions.length - 1][0] < 70 && pointerPositions[pointerPositions.length - 1][1] >= 300 && pointerPositions[pointerPositions.length - 1][1] < 320) {
                // Released over the left softkey
                scrollY = (int) 5242880L;
            }
            if (pointerPositions[pointerPositions.length - 1][0] >= 170 && pointerPositions[pointerPositions.length - 1][0] < 240 && pointerPositions[pointerPositions.length - 1][1] >= 300 && pointerPositions[pointerPositions.length - 1][1] < 320) {
                // Released over the right softkey
                scrollY = (int) 2097152L;
            }
            scrollTargetX = 0x00;
        }

        //Action only if selection was made
        if (scrollY == 0x00) {
            return 0;
        }

        //Perform action
        int selectionCopy = scrollX;
        int topIndexCopy = scrollY;
        scrollX = 0x00;
        scrollY = 0x00;

        if (selectionCopy == topIndexCopy) {
            if (topIndexCopy == (int) 2097152L) {
                if ((soundFlags & 1) != 0x00) {
                    playSound(9, 1);
                }
                return 1;
            } else if (topIndexCopy == (int) 5242880L) {
                if ((soundFlags & 2) != 0x00) {
                    playSound(9, 1);
                }
                return -1;
            }
        }

        return 0;
    }

    /**
     * Returns 1 only on the update where the pointer was just lifted, using the same release test
     * as the handlers.
     */
    public static final int getReleaseState() {
        return ((!pointerHeld && pointerHeldLast) ? 1 : 0);
    }

    /**
     * Handles touch areas for keys. Each group type is one screen layout;
     * returns the key code of a region that was pressed and released, or 0.
     */
    public static final int handleMenuTouch(int groupType, int soundFlags) {
        // Determine which (if any) item is touched at the start of the press
        boolean startedThisFrame = (pointerHeld && !pointerHeldLast) ? true : false;
        // Translate touch to key index
        if (startedThisFrame) {
            // groupType picks a fixed set of screen rectangles, and each hit stores its code in
            // menuLastSelection. Cases 0 to 2 and 8 have two regions (2052 and 8200). Cases 3 to 5
            // have one region (2097152) whose height is fontWidths[0][1] above a fixed baseline.
            // Case 6 has three regions and case 7 four. Only cases 6 to 8 clear the stored code
            // when the press misses, and only 6 and 7 also set the highlight here.
            switch (groupType) {
                case 0:
                    if (pointerPositions[0][0] >= -11 && pointerPositions[0][0] < 20 && pointerPositions[0][1] >= 62 && pointerPositions[0][1] < 94) {
                        scrollTargetY = 2052;
                    }
                    else if (pointerPositions[0][0] >= 140 && pointerPositions[0][0] < 171 && pointerPositions[0][1] >= 62 && pointerPositions[0][1] < 94) {
                        scrollTargetY = 8200;
                    }
                    break;
                case 1:
                    if (pointerPositions[0][0] >= -6 && pointerPositions[0][0] < 25 && pointerPositions[0][1] >= 112 && pointerPositions[0][1] < 144) {
                        scrollTargetY = 2052;
                    }
                    else if (pointerPositions[0][0] >= 215 && pointerPositions[0][0] < 246 && pointerPositions[0][1] >= 112 && pointerPositions[0][1] < 144) {
                        scrollTargetY = 8200;
                    }
                    break;
                case 2:
                    if (pointerPositions[0][0] >= -12 && pointerPositions[0][0] < 19 && pointerPositions[0][1] >= 241 && pointerPositions[0][1] < 273) {
                        scrollTargetY = 2052;
                    }
                    else if (pointerPositions[0][0] >= 221 && pointerPositions[0][0] < 252 && pointerPositions[0][1] >= 241 && pointerPositions[0][1] < 273) {
                        scrollTargetY = 8200;
                    }
                    break;
                case 3:
                    // Example: with fontWidths[0][1] = 16, this region covers x 140 to 209 and y
                    // 211 to 226.
                    if (pointerPositions[0][0] >= 140 && pointerPositions[0][0] < 210 && pointerPositions[0][1] >= 227 - fontWidths[0][1] && pointerPositions[0][1] < 227) {
                        scrollTargetY = (int) 2097152L;
                    }
                    break;
                case 4:
                    if (pointerPositions[0][0] >= 120 && pointerPositions[0][0] < 190 && pointerPositions[0][1] >= 206 - fontWidths[0][1] && pointerPositions[0][1] < 206) {
                        scrollTargetY = (int) 2097152L;
                    }
                    break;
                case 5:
                    if (pointerPositions[0][0] >= 143 && pointerPositions[0][0] < 213 && pointerPositions[0][1] >= 191 - fontWidths[0][1] && pointerPositions[0][1] < 191) {
                        scrollTargetY = (int) 2097152L;
                    }
                    break;
                case 6:
                    if (pointerPositions[0][0] >= 0 && pointerPositions[0][0] < 25 && pointerPositions[0][1] >= 145 && pointerPositions[0][1] < 175) {
                        scrollTargetY = 2052;
                        touchY = 2052;
                    }
                    else if (pointerPositions[0][0] >= 215 && pointerPositions[0][0] < 240 && pointerPositions[0][1] >= 145 && pointerPositions[0][1] < 175) {
                        scrollTargetY = 8200;
                        touchY = 8200;
                    }
                    else if (pointerPositions[0][0] >= 65 && pointerPositions[0][0] < 175 && pointerPositions[0][1] >= 245 && pointerPositions[0][1] < 268 && imageIndex == 3) {
                        scrollTargetY = 4112;
                        touchY = 4112;
                    }
                    else if (pointerPositions[0][0] >= 90 && pointerPositions[0][0] < 150 && pointerPositions[0][1] >= 147 && pointerPositions[0][1] < 173 && imageIndex != 3) {
                        scrollTargetY = 4112;
                        touchY = 4112;
                    } // No Pressed Button
                    else {
                        scrollTargetY = 0x00;
                        touchY = 0x00;
                    }
                    break;
                case 7:
                    // Four boxes in a row along the top, y 8 to 31, each returning its own code:
                    // 256, 1024, 16384 and 65536 from left to right.
                    if (pointerPositions[0][0] >= 6 && pointerPositions[0][0] < 44 && pointerPositions[0][1] >= 8 && pointerPositions[0][1] < 32) {
                        scrollTargetY = 256;
                        touchY = 256;
                    }
                    else if (pointerPositions[0][0] >= 70 && pointerPositions[0][0] < 102 && pointerPositions[0][1] >= 8 && pointerPositions[0][1] < 32) {
                        scrollTargetY = 1024;
                        touchY = 1024;
                    }
                    else if (pointerPositions[0][0] >= 128 && pointerPositions[0][0] < 160 && pointerPositions[0][1] >= 8 && pointerPositions[0][1] < 32) {
                        scrollTargetY = (int) 16384;
                        touchY = (int) 16384;
                    }
                    else if (pointerPositions[0][0] >= 176 && pointerPositions[0][0] < 210 && pointerPositions[0][1] >= 8 && pointerPositions[0][1] < 32) {
                        scrollTargetY = (int) 65536;
                        touchY = (int) 65536;
                    } //No press
                    else {
                        scrollTargetY = 0x00;
                        touchY = 0x00;
                    }
                    break;
                case 8:
                    // The two regions flank the icon of selectedItem, which sits at x 47, with the
                    // gap fontWidths[0][2] on each side. Example: a gap of 6 and an icon width of
                    // 100 give a left region at x 20 to 50 and a right region at x 143 to 173,
                    // both at y 116 to 127. iconImages[selectedItem] must exist whenever case 8 is
                    // used.
                    if (pointerPositions[0][0] >= 47 - fontWidths[0][2] - 11 - 10 && pointerPositions[0][0] < 47 - fontWidths[0][2] + 10 && pointerPositions[0][1] >= 116 && pointerPositions[0][1] < 128) {
                        scrollTargetY = 2052;
                    }
                    else if (pointerPositions[0][0] >= 47 + iconImages[selectedItem].getWidth() + fontWidths[0][2] - 10 && pointerPositions[0][0] < 47 + iconImages[selectedItem].getWidth() + fontWidths[0][2] + 11 + 10 && pointerPositions[0][1] >= 116 && pointerPositions[0][1] < 128) {
                        scrollTargetY = 8200;
                    } //No press
                    else {
                        scrollTargetY = 0x00;
                        touchY = 0x00;
                    }
                    break;
            }
        }

        //Nothing pressed
        if (scrollTargetY == 0x00) {
            // No press was recorded, so highlight and release handling are skipped.
            return 0;
        }

        // Highlight the pressed region while the pointer stays over it
        if (pointerHeld) {
            // Only cases 3, 4 and 6 refresh the highlight while the pointer is held, and again
            // samples 0 and 1 must fall in the same region. In cases 3 and 4, leaving the region
            // keeps the last highlight value until release.
            switch (groupType) {
                case 3:
                    if (pointerPositions[0][0] >= 140 && pointerPositions[0][0] < 210 && pointerPositions[0][1] >= 227 - fontWidths[0][1] && pointerPositions[0][1] < 227 && pointerPositions[1][0] >= 140 && pointerPositions[1][0] < 210 && pointerPositions[1][1] >= 227 - fontWidths[0][1] && pointerPositions[1][1] < 227) {
                        touchY = (int) 2097152L;
                    }
                    break;
                case 4:
                    if (pointerPositions[0][0] >= 120 && pointerPositions[0][0] < 190 && pointerPositions[0][1] >= 206 - fontWidths[0][1] && pointerPositions[0][1] < 206 && pointerPositions[1][0] >= 120 && pointerPositions[1][0] < 190 && pointerPositions[1][1] >= 206 - fontWidths[0][1] && pointerPositions[1][1] < 206) {
                        touchY = (int) 2097152L;
                    }
                    break;
                case 6:
                    if (pointerPositions[0][0] >= 0 && pointerPositions[0][0] < 25 &&
                            pointerPositions[0][1] >= 145 && pointerPositions[0][1] < 175 &&
                            pointerPositions[1][0] >= 0 && pointerPositions[1][0] < 25 &&
                            pointerPositions[1][1] >= 145 && pointerPositions[1][1] < 175)
                    {
                        touchY = 2052;
                    } else if (pointerPositions[0][0] >= 215 && pointerPositions[0][0] < 240 &&
                            pointerPositions[0][1] >= 145 && pointerPositions[0][1] < 175 &&
                            pointerPositions[1][0] >= 215 && pointerPositions[1][0] < 240 &&
                            pointerPositions[1][1] >= 145 && pointerPositions[1][1] < 175)
                    {
                        touchY = 8200;
                    } else if (pointerPositions[0][0] >= 65 && pointerPositions[0][0] < 175 &&
                            pointerPositions[0][1] >= 245 && pointerPositions[0][1] < 268 &&
                            pointerPositions[1][0] >= 65 && pointerPositions[1][0] < 175 &&
                            pointerPositions[1][1] >= 245 && pointerPositions[1][1] < 268 &&
                            imageIndex == 3)
                    {
                        touchY = 4112;
                    } else if (pointerPositions[0][0] >= 90 && pointerPositions[0][0] < 150 &&
                            pointerPositions[0][1] >= 147 && pointerPositions[0][1] < 173 &&
                            pointerPositions[1][0] >= 90 && pointerPositions[1][0] < 150 &&
                            pointerPositions[1][1] >= 147 && pointerPositions[1][1] < 173 &&
                            imageIndex != 3)
                    {
                        touchY = 4112;
                    } else {
                        touchY = 0x00;
                    }
                    break;
            }
        }

        // Handle pointer release
        if ((!pointerHeld && pointerHeldLast)) {
            // On release, the last sample is matched against the same rectangles used at press
            // time and its code is stored in menuMaxItems. The highlight is then cleared, whatever
            // was hit.
            switch (groupType) {
                case 0:
                    if (pointerPositions[pointerPositions.length - 1][0] >= -11 && pointerPositions[pointerPositions.length - 1][0] < 20 && pointerPositions[pointerPositions.length - 1][1] >= 62 && pointerPositions[pointerPositions.length - 1][1] < 94) {
                        touchX = 2052;
                    }
                    else if (pointerPositions[pointerPositions.length - 1][0] >= 140 && pointerPositions[pointerPositions.length - 1][0] < 171 && pointerPositions[pointerPositions.length - 1][1] >= 62 && pointerPositions[pointerPositions.length - 1][1] < 94) {
                        touchX = 8200;
                    }
                    break;
                case 1:
                    if (pointerPositions[pointerPositions.length - 1][0] >= -6 && pointerPositions[pointerPositions.length - 1][0] < 25 && pointerPositions[pointerPositions.length - 1][1] >= 112 && pointerPositions[pointerPositions.length - 1][1] < 144) {
                        touchX = 2052;
                    }
                    else if (pointerPositions[pointerPositions.length - 1][0] >= 215 && pointerPositions[pointerPositions.length - 1][0] < 246 && pointerPositions[pointerPositions.length - 1][1] >= 112 && pointerPositions[pointerPositions.length - 1][1] < 144) {
                        touchX = 8200;
                    }
                    break;
                case 2:
                    if (pointerPositions[pointerPositions.length - 1][0] >= -12 && pointerPositions[pointerPositions.length - 1][0] < 19 && pointerPositions[pointerPositions.length - 1][1] >= 241 && pointerPositions[pointerPositions.length - 1][1] < 273) {
                        touchX = 2052;
                    }
                    else if (pointerPositions[pointerPositions.length - 1][0] >= 221 && pointerPositions[pointerPositions.length - 1][0] < 252 && pointerPositions[pointerPositions.length - 1][1] >= 241 && pointerPositions[pointerPositions.length - 1][1] < 273) {
                        touchX = 8200;
                    }
                    break;
                case 3:
                    if (pointerPositions[pointerPositions.length - 1][0] >= 140 && pointerPositions[pointerPositions.length - 1][0] < 210 && pointerPositions[pointerPositions.length - 1][1] >= 227 - fontWidths[0][1] && pointerPositions[pointerPositions.length - 1][1] < 227) {
                        System.out.println("release");
                        touchX = (int) 2097152L;
                    }
                    break;
                case 4:
                    if (pointerPositions[pointerPositions.length - 1][0] >= 120 && pointerPositions[pointerPositions.length - 1][0] < 190 && pointerPositions[pointerPositions.length - 1][1] >= 206 - fontWidths[0][1] && pointerPositions[pointerPositions.length - 1][1] < 206) {
                        System.out.println("release");
                        touchX = (int) 2097152L;
                    }
                    break;
                case 5:
                    if (pointerPositions[pointerPositions.length - 1][0] >= 143 && pointerPositions[pointerPositions.length - 1][0] < 213 && pointerPositions[pointerPositions.length - 1][1] >= 191 - fontWidths[0][1] && pointerPositions[pointerPositions.length - 1][1] < 191) {
                        touchX = (int) 2097152L;
                    }
                    break;
                case 6:
                    if (pointerPositions[pointerPositions.length - 1][0] >= 0 && pointerPositions[pointerPositions.length - 1][0] < 25 && pointerPositions[pointerPositions.length - 1][1] >= 145 && pointerPositions[pointerPositions.length - 1][1] < 175) {
                        touchX = 2052;
                    }
                    else if (pointerPositions[pointerPositions.length - 1][0] >= 215 && pointerPositions[pointerPositions.length - 1][0] < 240 && pointerPositions[pointerPositions.length - 1][1] >= 145 && pointerPositions[pointerPositions.length - 1][1] < 175) {
                        touchX = 8200;
                        // These breaks leave the switch early, which has the same effect as
                        // reaching the case's final break.
                        break;
                    }
                    else if (pointerPositions[pointerPositions.length - 1][0] >= 65 && pointerPositions[pointerPositions.length - 1][0] < 175 && pointerPositions[pointerPositions.length - 1][1] >= 245 && pointerPositions[pointerPositions.length - 1][1] < 268 && imageIndex == 3) {
                        touchX = 4112;
                        break;
                    } else if (pointerPositions[pointerPositions.length - 1][0] >= 90 && pointerPositions[pointerPositions.length - 1][0] < 150 && pointerPositions[pointerPositions.length - 1][1] >= 147 && pointerPositions[pointerPositions.length - 1][1] < 173 && imageIndex != 3) {
                        touchX = 4112;
                    }
                    break;
                case 7:
                    if (pointerPositions[pointerPositions.length - 1][0] >= 6 && pointerPositions[pointerPositions.length - 1][0] < 44 && pointerPositions[pointerPositions.length - 1][1] >= 8 && pointerPositions[pointerPositions.length - 1][1] < 32) {
                        touchX = 256;
                    }
                    else if (pointerPositions[pointerPositions.length - 1][0] >= 70 && pointerPositions[pointerPositions.length - 1][0] < 102 && pointerPositions[pointerPositions.length - 1][1] >= 8 && pointerPositions[pointerPositions.length - 1][1] < 32) {
                        touchX = 1024;
                    }
                    else if (pointerPositions[pointerPositions.length - 1][0] >= 128 && pointerPositions[pointerPositions.length - 1][0] < 160 && pointerPositions[pointerPositions.length - 1][1] >= 8 && pointerPositions[pointerPositions.length - 1][1] < 32) {
                        touchX = (int) 16384;
                    }
                    else if (pointerPositions[pointerPositions.length - 1][0] >= 176 && pointerPositions[pointerPositions.length - 1][0] < 210 && pointerPositions[pointerPositions.length - 1][1] >= 8 && pointerPositions[pointerPositions.length - 1][1] < 32) {
                        touchX = (int) 65536;
                    }
                    break;
                case 8:
                    if (pointerPositions[pointerPositions.length - 1][0] >= 47 - fontWidths[0][2] - 11 - 10 && pointerPositions[pointerPositions.length - 1][0] < 47 - fontWidths[0][2] + 10 && pointerPositions[pointerPositions.length - 1][1] >= 116 && pointerPositions[pointerPositions.length - 1][1] < 128) {
                        touchX = 2052;
                    }
                    else if (pointerPositions[pointerPositions.length - 1][0] >= 47 + iconImages[selectedItem].getWidth() + fontWidths[0][2] - 10 && pointerPositions[pointerPositions.length - 1][0] < 47 + iconImages[selectedItem].getWidth() + fontWidths[0][2] + 11 + 10 && pointerPositions[pointerPositions.length - 1][1] >= 116 && pointerPositions[pointerPositions.length - 1][1] < 128) {
                        touchX = 8200;
                    }
                    break;
            }
            touchY = 0x00;
        }

        //Nothing released
        if (touchX == 0x00) {
            return 0;
        }

        // Fulfill the prior action
        int activeCopy = scrollTargetY;
        int pendingCopy = touchX;
        scrollTargetY = 0x00;
        touchX = 0x00;

        if (activeCopy == pendingCopy) {
            if ((soundFlags & 1) != 0x00 && activeCopy == (int) 4112) {
                playSound(9, 1);
            }
            return activeCopy;
        }

        return 0;
    }

    /**
     * Treats a strip starting at (startX, startY) as itemCount equal rows of size spacing.
     * Orientation 0 lays the rows along x and any other value along y. Orientation is also the
     * coordinate index read from each pointer sample, so it must be 0 or 1. groupType 0 is a tap
     * list that selects on press and confirms on release. groupType 1 is a list whose selectedItem
     * follows the held pointer, and groupType 2 does the same but drives cameraX.
     */
    public static final int handleTouchArea(int groupType, int orientation, int startX, int length, int startY, int spacing, int visibleItems, int itemCount, int soundFlags) {
        selectionConfirmed = false;
        int areaWidth = length;
        // The default is vertical: the width is the given length and the height covers all rows.
        // Example: spacing 30 and itemCount 5 give an area 150 pixels tall.
        int areaHeight = spacing * itemCount;
        int startAxis = startY;
        if (orientation == 0) {
            areaWidth = spacing * itemCount;
            areaHeight = length;
            startAxis = startX;
        }

        // Determine which (if any) item is touched at the start of the press
        boolean startedThisFrame = (pointerHeld && !pointerHeldLast) ? true : false;
        if (startedThisFrame) {
            // A new press clears the confirm block. A press outside the area sets it again, so a
            // later release cannot confirm.
            selectionLocked = false;

            if (pointerPositions[0][0] >= startX && pointerPositions[0][0] < startX + areaWidth && pointerPositions[0][1] >= startY && pointerPositions[0][1] < startY + areaHeight) {
                // The row index is the offset along the list axis divided by the pitch, and the
                // bounds test keeps it within 0 to itemCount-1. Example: orientation 1, startY 60,
                // spacing 30 and a pointer y of 125 give (125-60)/30 = 2.
                selectedRow = (pointerPositions[0][orientation] - startAxis) / spacing;
                // selectionchange is raised when the press lands on a row other than the current
                // one, before that row becomes current.
                if ((groupType == 0 || groupType == 1) && selectedItem != selectedRow) {
                    selectionConfirmed = true;
                } else if (groupType == 2 && cameraX != selectedRow) {
                    selectionConfirmed = true;
                }

                if (groupType == 0 || groupType == 1) {
                    selectedItem = selectedRow;
                } else if (groupType == 2) {
                    cameraX = selectedRow;
                }
            } else {
                selectionLocked = true;
            }
        }

        // Track the current selected state so we can detect changes
        int preDragIndex = 0;

        // preDragIndex captures the row after press handling, so the check further down sees only
        // changes made by the drag step.
        if (groupType == 0 || groupType == 1) {
            preDragIndex = selectedItem;
        } else if (groupType == 2) {
            preDragIndex = cameraX;
        }
        // Handle Drag (Scrolling or Selection movement)
        if (dragging || (pointerHeld && groupType == 1) || (pointerHeld && groupType == 2)) {
            // Sample 1 drives dragging. groupType 1 and 2 follow it whenever the pointer is held,
            // and groupType 0 only while dragging is set. Moving outside the area sets
            // confirmPending.
            if (pointerPositions[1][0] >= startX && pointerPositions[1][0] < startX + areaWidth && pointerPositions[1][1] >= startY && pointerPositions[1][1] < startY + areaHeight) {
                int dragIndex = (pointerPositions[1][orientation] - startAxis) / spacing;
                if (groupType == 0 || groupType == 1) {
                    if (selectedItem != dragIndex) {
                        selectedItem = dragIndex;
                    }
                } else if (groupType == 2) {
                    if (cameraX != dragIndex) {
                        cameraX = dragIndex;
                    }
                }
            } else {
                selectionLocked = true;
            }
        }
        // A drag that changed rows cancels the confirm. It also clears the press state of
        // handleSoftkeyPress and handleMenuTouch, so lifting the pointer cannot trigger one of
        // those buttons as well.
        if (dragging) {
            if (groupType == 0 || groupType == 1) {
                if (dragging && (preDragIndex != selectedItem)) {
                    selectionLocked = true;
                    scrollTargetY = 0x00;
                    scrollX = 0x00;
                    scrollTargetX = 0x00;
                }
            } else if (groupType == 2) {
                if (dragging && (preDragIndex != cameraX)) {
                    selectionLocked = true;
                    scrollTargetY = 0x00;
                    scrollX = 0x00;
                    scrollTargetX = 0x00;
                }
            }
        }

        // Handle pointer release (causes trigger to finish if still over pending item)
        if ((!pointerHeld && pointerHeldLast)) {
            // The release row comes from the last sample and is recorded only when that sample is
            // inside the area.
            if (pointerPositions[pointerPositions.length - 1][0] >= startX && pointerPositions[pointerPositions.length - 1][0] < startX + areaWidth && pointerPositions[pointerPositions.length - 1][1] >= startY && pointerPositions[pointerPositions.length - 1][1] < startY + areaHeight) {
                selectedColumn = (pointerPositions[pointerPositions.length - 1][orientation] - startAxis) / spacing;
            }
        }

        // Check for selection change (including drag)
        if (((groupType == 0 || groupType == 1) && preDragIndex != selectedItem) || (groupType == 2 && preDragIndex != cameraX)) {
            selectionConfirmed = true;
        }


        // Both row fields are copied and then reset to -1 on every call, so the copies hold only
        // rows found during this call.
        int activeCopy = selectedRow;
        int pendingCopy = selectedColumn;
        // Clear state variables
        selectedRow = -1;
        selectedColumn = -1;

        // The row-change sound (8) plays when soundFlags bit 4 is set, but is skipped on the
        // release update.
        if ((soundFlags & 4) != 0x00 && selectionConfirmed && (!pointerHeld && pointerHeldLast) != true) {
            playSound(8, 1);
        }

        //Nothing released
        if (pendingCopy == -1 && groupType == 0) {
            // For groupType 0, a call with no release inside the area ends here and leaves
            // pendingCommand and lastCommandTime untouched.
            return 0;
        }

        // When the press and release rows match, that row is made current again.
        if (pendingCopy >= 0 && activeCopy == pendingCopy) {
            if (groupType == 0 || groupType == 1) {
                selectedItem = pendingCopy;
            } else if (groupType == 2) {
                cameraX = pendingCopy;
            }
        }

        // Groups 1 and 2 reach this line on every call, so pendingCommand becomes -1 whenever they
        // see no release inside the area.
        pendingSelection = pendingCopy;
        selectionTime = System.currentTimeMillis();

        // groupType 0 confirms on a release inside the area unless confirmPending was set. When
        // soundFlags bit 1 is set, stopSound runs before the confirm sound. groupType 1 and 2
        // return 1 on any call that moved the selection.
        if (groupType == 0 && !selectionLocked) {
            // Action
            if ((soundFlags & 1) != 0x00) {
                stopSound();
                playSound(9, 1);
            }
            return 1;
        } else if (groupType == 1 && selectionConfirmed) {
            return 1;
        } else if (groupType == 2 && selectionConfirmed) {
            return 1;
        }

        return 0;
    }

    //Clear touch key presses
    public static void clearTouchState() {
        // Sets the press and release fields to -1 rather than 0 and zeroes lastCommandTime. The
        // highlight fields and the handleMenuTouch fields are left as they are.
        scrollX = -1;
        scrollY = -1;
        selectedRow = -1;
        selectedColumn = -1;
        pendingSelection = -1;
        selectionTime = 0;
    }
    
    /*
    #########################
    ## Dpad Screen Methods ##
    #########################
    */    
    public static final int handleKeyPress(int listLength, int behaviorFlags) {
        // Previous item
        if (((~heldKeys) & inputMask & 0x201) != 0x00) {
            // A key counts when its bit is set in inputMask and clear in heldKeys. Only the first
            // matching branch runs, so previous wins over next, confirm and back. The index wraps:
            // with listLength 5, previous from 0 goes to 4 and next from 4 goes to 0, so
            // listLength must be at least 1. Both moves play sound 8 and return 0.
            selectedItem = (selectedItem == 0x00) ? (listLength - 1) : (selectedItem - 1);
            playSound(8, 1);
            return 0;
        } // Next item
        else if (((~heldKeys) & inputMask & 0x8002) != 0x00) {
            selectedItem = (selectedItem == (listLength - 1)) ? 0x00 : (selectedItem + 1);
            playSound(8, 1);
            return 0;
        } else // Confirm
        if (((~heldKeys) & inputMask & 0x1010) != 0x00 || ((~heldKeys) & inputMask & 0x200000) != 0x00) {
            // Confirm returns 1 and plays sound 9 when behaviorFlags bit 1 is set. Back, below,
            // returns -1 and plays the sound when bit 2 is set. Any other input returns 0.
            if ((behaviorFlags & 1) != 0x00) {
                playSound(9, 1);
            }
            return 1;
        } // Back
        else if (((~heldKeys) & inputMask & 0x500000) != 0x00)
        {
            if ((behaviorFlags & 2) != 0x00) {
                playSound(9, 1);
            }
            return -1;
        }

        return 0;
    }

  public static final void pushScreen() {
    // Entering a screen resets the banner sprite and palette, drops the old labels and icons, and
    // remembers the caller's selection so popScreen can restore it.
    glyphRenderer.data = buttonSprites[0];
    glyphRenderer.palette = 0;
    if (labels != null) {
      for (int i = 0; i < labels.length; i++) {
        labels[i] = null;
      }
    }
    if (iconImages != null) {
      for (int i = 0; i < iconImages.length; i++) {
        iconImages[i] = null;
      }
    }
    // Saved at the old depth before the increment, while currentEvent goes into the new depth;
    // popScreen reads both back at the decremented depth.
    buffer[stackDepth] = selectedItem;
    iconImages = null;
    bgmPlaying = false;
    selectedItem = 0;
    cameraX = 0;
    stackDepth++;
    stateStack[stackDepth] = currentStateId;
    // Asks for collection of the labels and images released above.
    System.gc();
  }

  /**
   * Must only follow a matching pushScreen, since stackDepth is decremented without a check and
   * depth 0 would index -1.
   */
  public static final void popScreen() {
    if (labels != null) {
      for (int i = 0; i < labels.length; i++) {
        labels[i] = null;
      }
    }
    if (iconImages != null) {
      for (int i = 0; i < iconImages.length; i++) {
        iconImages[i] = null;
      }
    }
    iconImages = null;
    // Setting bgmPlaying true flips scrollOffset to its return direction; pushScreen sets it
    // false.
    bgmPlaying = true;
    selectedItem = 0;
    cameraX = 0;
    stateStack[stackDepth] = 0;
    stackDepth--;
    currentStateId = stateStack[stackDepth];
    selectedItem = buffer[stackDepth];
    System.gc();
  }

  /**
   * Returns a horizontal offset in steps of 20 px, clamped so it never moves past zero. After
   * popScreen, for example with cacheWidth 3 and index 0, it returns -40. Otherwise, with index 4,
   * it returns (4-5+2)*20 = 20, and any index of 3 or less gives 0.
   */
  public static final int scrollOffset(int index) {
    if (bgmPlaying) {
      int steps = -index + (cacheWidth - 1);
      if (steps < 0) {
        steps = 0;
      }
      return -steps * 20;
    }
    int steps = index - 5 + (cacheWidth - 1);
    if (steps < 0) {
      steps = 0;
    }
    return steps * 20;
  }

  /**
   * Expands the one-hot groups of the selected slot into stateFlags[4..11]. Set bit 9, for
   * example, gives stateFlags[6] = 1. A group with no set bit leaves its entry unchanged; with
   * several set bits the highest wins, because the loop runs upward.
   */
  public static final void decodeSlots() {
    int slot = stateFlags[0];
    for (int bit = 0; bit < 32; bit++) {
      if ((achievementFlags[slot] & 1 << bit) != 0) {
        stateFlags[4 + bit / 4] = bit % 4;
      }
    }
  }

  /**
   * Inverse of decodeSlots. Each 4-bit group is cleared and then gets exactly one bit; group 2
   * with value 1 sets bit 9. Values must stay in 0..3, or the bit lands in the next group.
   */
  public static final void encodeSlots() {
    int slot = stateFlags[0];
    for (int group = 0; group < 8; group++) {
      int value = stateFlags[4 + group];
      achievementFlags[slot] &= ~(15 << group * 4);
      achievementFlags[slot] |= 1 << group * 4 + value;
    }
  }

  /**
   * Draws the layers of the selected slot. Part 0 shows the stored default frame for a slot not
   * yet unlocked, or the chosen frame (stateFlags[4]) for an unlocked one. Parts 2 and 3 are
   * skipped when their choice is 0, and otherwise use choice minus 1.
   */
  public static final void drawSlots() {
    int slot = stateFlags[0];
    for (int part = 0; part < animSequences[slot].length; part++) {
      if (part == 0) {
        int level;
        if (slot >= cursorX) {
          level = carFrames[slot][0][6];
        } else {
          level = stateFlags[4];
        }
        sliceFrame(animSequences[slot][part], level, 1);
      } else if (part == 1) {
        sliceFrame(animSequences[slot][part], 0, 1);
      } else if (part == 2 && stateFlags[7] != 0) {
        sliceFrame(animSequences[slot][part], stateFlags[7] - 1, 1);
      } else if (part == 3 && stateFlags[6] != 0) {
        sliceFrame(animSequences[slot][part], stateFlags[6] - 1, 1);
      }
    }
  }

  /**
   * Builds the four stat strings in labels, which must already hold at least four entries. Part
   * bonuses always come from the slot in stateFlags[0], while base stats come from carIndex. Each
   * part p with choice sel reads row p*4+1+sel, so every part has four rows. The percentages are
   * summed per stat, and each base stat is then scaled by (100 + sum)%. For example, kind 1 with
   * value 10 turns a base top speed of 200 into 220, which shows as 136 MPH.
   */
  public static final void updateCarLabels(int carIndex) {
    int sumA = 0;
    int sumB = 0;
    int sumC = 0;
    int sumD = 0;
    if (carIndex < cursorX) {
      for (int part = 1; part < 8; part++) {
        int sel = stateFlags[4 + part];
        int raw = carFrames[stateFlags[0]][part * 4 + 1 + sel][2];
        if (raw != 0) {
          // the top three bits select which stats the part modifies, the rest is the percentage
          int kind = (raw & 57344) >> 13;
          // The negative mask clears the same three bits that the line above reads, leaving the
          // plain value; kinds 4 to 7 fall through every branch and add nothing.
          int value = raw & -57345;
          if (kind == 0) {
            // Integer halving: a value of 5 moves sumC by 2.
            sumC -= value / 2;
            sumB += value;
          } else if (kind == 1) {
            sumA += value;
            sumB += value;
          } else if (kind == 2) {
            sumD += value;
            sumC += value / 2;
          } else if (kind == 3) {
            sumD -= value;
            sumC -= value / 2;
          }
        }
      }
      // Multiplied before the division by 100, so small bonuses are not lost to truncation.
      int topSpeed = carFrames[carIndex][0][0] + carFrames[carIndex][0][0] * sumA / 100;
      int horsepower = carFrames[carIndex][0][3] + carFrames[carIndex][0][3] * sumB / 100;
      int time = carFrames[carIndex][0][4] + carFrames[carIndex][0][4] * sumC / 100;
      int weight = carFrames[carIndex][0][5] + carFrames[carIndex][0][5] * sumD / 100;
      if (!useMetric) {
        // km/h to mph
        topSpeed = topSpeed * 62139 / 100000;
      }
      labels[0] = new String(new StringBuffer().append(topSpeed).append(useMetric ? " KM/H" : " MPH").toString());
      // carFrames[carIndex][0][2] must be 0..2 to index typeCodes.
      labels[1] = new String(new StringBuffer().append(typeCodes[carFrames[carIndex][0][2]]).append(carFrames[carIndex][0][1]).append(" ").append(horsepower).append(" HP").toString());
      labels[2] = new String(new StringBuffer().append(weight).append(" KG").toString());
      // Time is stored in tenths, so 57 prints as "5,7 S".
      labels[3] = new String(new StringBuffer().append(time / 10).append(",").append(time % 10).append(" S").toString());
    } else {
      labels[0] = "????";
      labels[1] = "????";
      labels[2] = "????";
      labels[3] = "????";
    }
  }

  /**
   * Composes a card from up to four frame sequences of sprite pack 5+index; draw order is layer
   * order. The optional layers and the sequence offset come from the current part choices, not
   * from index.
   */
  public static final void drawCarCard(int index, int x, int y) {
    altMenuState.data = buttonSprites[5 + index];
    altMenuState.setSequence(0);
    altMenuState.drawFrame(x, y);
    if (stateFlags[6] != 0) {
      altMenuState.setSequence(5);
      altMenuState.drawFrame(x, y);
    }
    altMenuState.setSequence(2 + stateFlags[5]);
    altMenuState.drawFrame(x, y);
    if (stateFlags[7] != 0) {
      altMenuState.setSequence(6);
      altMenuState.drawFrame(x, y);
    }
  }

  /**
   * Counts how many steps of each ladder money reaches; counting stops at the first unmet
   * threshold. Each newly reached step above the stored count sets its bit in a flag mask, and the
   * number of new steps goes into itemCosts[24], [25] or [26], which are written only when the
   * count grows. For example, money 95000 reaches all four levelPThresholds steps, so with
   * unlockedModes at 2 it sets bits 2 and 3, writes 2 and stores 4.
   */
  public static final void checkUnlocks() {
    int level;
    for (level = 0; level < 4 && money >= levelPThresholds[level]; level++) {
      if (level >= cameraX2) {
        bestDistance |= 1 << level;
      }
    }
    if (cameraX2 < level) {
      itemCosts[24] = level - cameraX2;
      cameraX2 = level;
    }
    int bonusLevel;
    for (bonusLevel = 0; bonusLevel < 6 && money >= levelNThresholds[bonusLevel]; bonusLevel++) {
      if (bonusLevel >= cursorY) {
        bitsN |= 1 << bonusLevel;
      }
    }
    if (cursorY < bonusLevel) {
      itemCosts[25] = bonusLevel - cursorY;
      cursorY = bonusLevel;
    }
    int bonusStep;
    for (bonusStep = 0; bonusStep < 6 && money >= bonusThresholds[bonusStep]; bonusStep++) {
      if (bonusStep >= cursorX) {
        bestScore2 |= 1 << bonusStep;
      }
    }
    if (cursorX < bonusStep) {
      itemCosts[26] = bonusStep - cursorX;
      cursorX = bonusStep;
    }
    // Each car needs 33 rows. Rows whose price is 65535 are skipped, and a price times 1000
    // unlocks only when strictly below money. The bestTimes bit keeps an item from being counted
    // twice in itemCosts[27].
    for (int car = 0; car < 6; car++) {
      for (int bit = 0; bit < 32; bit++) {
        if (carFrames[car][1 + bit][1] != 65535 && (bestTimes[car] & 1 << bit) == 0 && carFrames[car][1 + bit][1] * 1000 < money) {
          itemCosts[27]++;
          bestTimes[car] |= 1 << bit;
          enemyYs[car] |= 1 << bit;
        }
      }
    }
  }

  /**
   * Applies one scoring event. The amount is doubled while bonusMultiplier is positive, and
   * levelGain and coinGain are added directly. Only under rule set 3 with negative true is the
   * amount taken from bonus, which is clamped at 0. A negative amount then adds instead: -250
   * doubled to -500 raises bonus by 500. The per-event tally itemCosts[itemSlot] moves with bonus,
   * and extraSlot, unless it is -1, counts occurrences.
   */
  public static void addScore(boolean negative, int amount, int levelGain, int coinGain, int itemSlot, int extraSlot) {
    int scaled = amount * (bonusMultiplier > 0 ? 2 : 1);
    if ((stateFlags[2] == 0 || stateFlags[2] == 2) && (amount == 3000 || amount == 2000)) {
      saveOffset = scaled;
    }
    levelIndex += levelGain;
    coinCount2 += coinGain;
    if (stateFlags[2] == 3 && negative) {
      saveSlot = scaled;
      bonus -= scaled;
      if (bonus < 0) {
        bonus = 0;
      }
      if (Math.abs(amount) == 2000 || Math.abs(amount) == 250) {
        saveOffset = -scaled;
      }
      itemCosts[itemSlot] += -scaled;
    } else {
      saveSlot = 0;
      if (stateFlags[2] == 3) {
        saveSlot = 0;
      }
      bonus += scaled;
      itemCosts[itemSlot] += scaled;
    }
    if (extraSlot != -1) {
      itemCosts[extraSlot]++;
    }
  }

  /**
   * Maps an event number to an addScore call, then clamps the shared counters and may start a
   * message. Event numbers without a case (4 and 17, for example) still reach the post-processing
   * below.
   */
  public static final void handleEvent(int event) {
    int flagTwo = stateFlags[2];
    switch (event) {
      case 1:
        // Accumulates frameTime and pays once per 1000, keeping the remainder. With 300 per call
        // the fourth call reaches 1200, pays and leaves 200. At most one payout happens per call,
        // and cases 2, 7 and 8 work the same way.
        bestScore += frameTime;
        if (bestScore > 1000) {
          bestScore -= 1000;
          addScore(false, 25, 2, 3, 13, 12);
        }
        break;

      case 2:
        comboCount += frameTime;
        if (comboCount > 1000) {
          comboCount -= 1000;
          addScore(false, 50, 3, 4, 15, 14);
        }
        break;

      case 3:
        if (player.speed > 14222) {
          // Coin gain grows by 1 for every 256 of speed above the threshold: speed 14734 gives 2.
          addScore(false, 50, 3, 1 * ((player.speed - 14222) / 256), 17, -1);
        }
        break;

      case 5:
        if (flagTwo != 3 && player.speed > 10667) {
          // Speed 11691 gives (1024>>8)*10+50 = 90.
          boostAmount = (short) ((player.speed - 10667 >> 8) * 10 + 50);
          addScore(true, boostAmount, 5, 2, 19, -1);
          playSound(19, 1);
          bonusActive = true;
          bonusTimer = 4000;
        }
        break;

      case 6:
        addScore(false, 10, 2, 1, 17, -1);
        break;

      case 7:
        if (player.speed > 0) {
          fuel += frameTime;
          if (fuel > 1000) {
            fuel -= 1000;
            addScore(true, 10, 2, 2, 16, -1);
          }
        }
        break;

      case 8:
        if (player.speed > 0) {
          ammo += frameTime;
          if (ammo > 1000) {
            ammo -= 1000;
            addScore(true, 5, 1, 1, 16, -1);
          }
        }
        break;

      case 9:
        addScore(true, 100, 2, 4, 11, 10);
        break;

      case 10:
      case 25:
        addScore(true, 50, 5, 4, 9, 8);
        break;

      case 11:
      case 12:
      case 13:
      case 14:
      case 27:
        {
          int amount = 250;
          if (event == 27) {
            amount *= -1;
            // Remapped so the message index computed below matches event 14.
            event = 14;
          }
          addScore(true, amount, 5, 15, 7, 6);
          break;
        }

      case 15:
      case 16:
        if (flagTwo != 2 && flagTwo != 3) {
          addScore(true, 250, 5, 6, 7, 6);
        }
        break;

      case 18:
      case 19:
      case 24:
        {
          int amount = 2000;
          if (event == 24) {
            amount *= -1;
          }
          addScore(true, amount, 15, 200, 5, 4);
          break;
        }

      case 20:
      case 21:
        addScore(true, 3000, 20, 200, 1, 0);
        break;

      case 22:
        addScore(true, 250, 5, 6, 3, 2);
        break;

      case 23:
        addScore(true, 2000, 15, 40, 1, 0);
        break;

      case 26:
        // The only exit before clamping, so in these modes event 26 changes nothing, not even
        // dirty.
        if (mode >= 2) {
          return;
        }
        break;
    }
    if (levelIndex > 500) {
      levelIndex = 500;
    }
    // Once comboCount is 8, coins are discarded. Below 8, whole hundreds become combo steps and
    // any remainder is dropped: 250 coins at combo 7 give 7+2, clamped to 8, with coins left at 0.
    if (cursorX2 >= 8) {
      coinCount2 = 0;
      cursorX2 = 8;
    } else if (coinCount2 >= 100) {
      coinCount2 /= 100;
      cursorX2 += coinCount2;
      coinCount2 = 0;
      if (cursorX2 > 8) {
        cursorX2 = 8;
      }
    }
    dirty = true;
    // Shows message event+18 when none is active (coins not positive) or the new one has a higher
    // index. Events 1 to 8 only replace a running message once coins have dropped to -3000 or
    // below. coins is reset to 1000 as the message starts.
    if (event >= 1 && (coins <= 0 || event + 19 - 1 > attempts)) {
      if (event <= 8 && coins > -3000) {
        return;
      }
      attempts = event + 19 - 1;
      coins = 1000;
    }
  }

  /**
   * Starts a 4000-unit gauge animation. Each combo step is 20 px and coins add their share of
   * another 20: combo 3 with 50 coins targets 20+40+10 = 70. When an animation is already running,
   * its target and start are kept. comboCount is decremented even from 0, leaving gaugeGap at 0.
   */
  public static final void updateGauge() {
    if (animTimer <= 0) {
      if (cursorX2 > 0) {
        distanceTravelled = 20 + (cursorX2 - 1) * 20;
        distanceTravelled += coinCount2 * 20 / 100;
      } else {
        distanceTravelled = coinCount2 * 20 / 100;
      }
      coinCount = distanceTravelled;
    }
    animTimer = 4000;
    cursorX2--;
    if (cursorX2 > 0) {
      distanceMeter = 20 + (cursorX2 - 1) * 20;
    } else {
      distanceMeter = 0;
    }
  }

  public static final void updateBarRange() {
    // Stamps cooldown, which holds back message text in drawHud2 until it is no longer positive,
    // and sets a 40 px range starting at the current gauge width.
    cooldown = 1800;
    if (coinCount != 0) {
      gaugeTarget = coinCount;
      gaugeCurrent = coinCount + 40;
    } else {
      gaugeTarget = distanceMeter;
      gaugeCurrent = distanceMeter + 40;
    }
  }

  /**
   * Draws the bottom gauge strip (y 290 to 320) and the top bar (y 0 to 53) by clipping full
   * sprites to the changed area. While paused, everything is redrawn. Otherwise blinkTimer % 6
   * spreads updates over frames: phase 0 for the level bar, 3 for the bonus number, 4 for the dirY
   * icon and 5 for the active-slot icon.
   */
  public static final void drawHud2() {
    int blink = blinkTimer % 6;
    if (attempts != crashCount) {
      // Phase -1 disables all staggered updates in the frame when the message changes.
      blink = -1;
    }
    int flag2 = stateFlags[2];
    altMenuState.data = buttonSprites[23];
    setClipRect(0, 290, 240, 30);
    int activeSlots = 0;
    for (int slot = 0; slot < gearIndex; slot++) {
      if (Actor.slotStats[slot][4] > 0) {
        activeSlots++;
      }
    }
    if (animTimer > 0) {
      // Eases from gaugeTarget at animTimer 4000 to gaugeGap at 0. Halfway, with target 70 and gap
      // 40, the width is 55; only the shrinking part is overdrawn with the empty sequence.
      int eased = distanceMeter + (distanceTravelled - distanceMeter) * animTimer / 4000;
      int delta = eased - coinCount;
      if (delta < 0) {
        setClipRect(20 + eased, 306, delta * -1, 14);
        altMenuState.setSequence(2);
        altMenuState.drawFrame(120, 320);
      }
      coinCount = eased;
    } else if (coinCount != 0) {
      if (cursorX2 > 0) {
        distanceMeter = 20 + (cursorX2 - 1) * 20;
        distanceMeter += coinCount2 * 20 / 100;
      } else {
        distanceMeter = coinCount2 * 20 / 100;
      }
      altMenuState.setSequence(2);
      altMenuState.drawFrame(120, 320);
      graphics.setColor(accentColor);
      fillClippedRect(0, 305, 19, 14);
      altMenuState.setSequence(5 + cursorX2);
      altMenuState.drawFrame(120, 320);
      bulletCount = cursorX2;
      if (bulletCount < cursorX2) {
        bannerHud.setSequence(3);
      }
      if (distanceMeter > 0) {
        setClipRect(20, 306, distanceMeter, 14);
        altMenuState.setSequence(4);
        altMenuState.drawFrame(120, 320);
      }
      coinCount = 0;
    }
    setClipRect(0, 290, 240, 30);
    if (!bannerHud.finished) {
      bannerHud.drawFrame(120, 320);
    }
    if (exitRequested) {
      if (useMetric) {
        altMenuState.setSequence(1);
      } else {
        altMenuState.setSequence(0);
      }
      altMenuState.drawFrame(120, 320);
      altMenuState.setSequence(38);
      drawRightSoftkey();
      altMenuState.setSequence(2);
      altMenuState.drawFrame(120, 320);
      if (coinCount != 0) {
        graphics.setColor(accentColor);
        fillClippedRect(0, 305, 19, 14);
        altMenuState.setSequence(5 + bulletCount);
        altMenuState.drawFrame(120, 320);
        bulletCount = cursorX2;
        setClipRect(20, 306, coinCount, 14);
        altMenuState.setSequence(4);
        altMenuState.drawFrame(120, 320);
      } else {
        graphics.setColor(accentColor);
        fillClippedRect(0, 305, 19, 14);
        altMenuState.setSequence(5 + cursorX2);
        altMenuState.drawFrame(120, 320);
        bulletCount = cursorX2;
        if (cursorX2 > 0) {
          distanceMeter = 20 + (cursorX2 - 1) * 20;
          distanceMeter += coinCount2 * 20 / 100;
        } else {
          distanceMeter = coinCount2 * 20 / 100;
        }
        if (distanceMeter != 0) {
          setClipRect(20, 306, distanceMeter, 14);
          altMenuState.setSequence(4);
          altMenuState.drawFrame(120, 320);
        }
      }
      if (flag2 == 1) {
        setClipRect(0, 0, 240, 53);
        graphics.setColor(colorAccent);
        fillClippedRect(174, 0, 64, fontWidths[0][1]);
        // stateFlags[3] must be 0..2 to index prizeValues.
        drawString(new StringBuffer().append(new String(fontData[50])).append(" ").append(new Integer(prizeValues[stateFlags[3]]).toString()).append("$").toString(), 0, 238, 0 + fontWidths[0][1], 40);
      } else {
        setClipRect(0, 0, 240, 53);
        graphics.setColor(colorAccent);
        fillClippedRect(165, -4, 75, 20);
        drawNumberWithSuffix(bonus, 0, 240, -4, 24, 2);
      }
      setClipRect(0, 0, 240, 53);
      altMenuState.setSequence(29 + gearCount);
      altMenuState.drawFrame(120, 0);
      setClipRect(0, 0, 240, 53);
      altMenuState.setSequence(28);
      altMenuState.drawFrame(120, 0);
      setClipRect(0, 0, 240, 53);
      altMenuState.setSequence(18 + activeSlots);
      altMenuState.drawFrame(120, 0);
      if (flag2 != 1 && flag2 != 3) {
        altMenuState.setSequence(15);
        altMenuState.drawFrame(120, 0);
        // Level bar width maps 0..500 to 0..90 px; 250 shows 45 px starting at x 142.
        int width = levelIndex * 90 / 500;
        if (width > 0) {
          setClipRect(142, 0, width, 53);
          altMenuState.setSequence(16);
          altMenuState.drawFrame(120, 0);
        }
      }
      if (flag2 == 2) {
        setClipRect(0, 0, 240, 53);
        drawString(new StringBuffer().append(currentLevel).append(" PTS").toString(), 0, 136, 33, 40);
      }
    } else {
      drawRightSoftkey();
      dirty = false;
      // The combo digit is redrawn only when it differs from the one drawn, and not while an
      // animation of a rising combo is running; a rise also restarts the banner at sequence 3.
      if (bulletCount != cursorX2 && (animTimer < 0 || cursorX2 < bulletCount)) {
        graphics.setColor(accentColor);
        fillClippedRect(0, 305, 19, 14);
        altMenuState.setSequence(5 + cursorX2);
        altMenuState.drawFrame(120, 320);
        if (bulletCount < cursorX2) {
          bannerHud.setSequence(3);
        }
        bulletCount = cursorX2;
      }
      if (animTimer <= 0) {
        int target;
        if (cursorX2 > 0) {
          target = 20 + (cursorX2 - 1) * 20 + coinCount2 * 20 / 100;
        } else {
          target = coinCount2 * 20 / 100;
        }
        // Paints only the difference: growing from 40 to 70 clips x 60, width 30, with the filled
        // sequence, and shrinking repaints the empty one.
        int delta = target - distanceMeter;
        if (delta > 0) {
          setClipRect(20 + distanceMeter, 306, delta, 14);
          altMenuState.setSequence(4);
          altMenuState.drawFrame(120, 320);
        } else if (delta < 0) {
          setClipRect(20 + target, 306, delta * -1, 14);
          altMenuState.setSequence(2);
          altMenuState.drawFrame(120, 320);
        }
        distanceMeter = target;
      }
      setClipRect(0, 0, 240, 237);
      if (flag2 != 1 && bonus != carSpeed && blink == 3) {
        graphics.setColor(colorAccent);
        fillClippedRect(165, -4, 75, 20);
        drawNumberWithSuffix(bonus, 0, 240, -4, 24, 2);
      }
      if (gearState != gearCount && blink == 4) {
        graphics.setColor(colorAccent);
        fillClippedRect(0, 0, 44, 31);
        altMenuState.setSequence(29 + gearCount);
        altMenuState.drawFrame(120, 0);
      }
      if (activeSlots != rpm && blink == 5) {
        graphics.setColor(colorAccent);
        fillClippedRect(59, 3, 17, 17);
        altMenuState.setSequence(18 + activeSlots);
        altMenuState.drawFrame(120, 0);
      }
      if (flag2 != 1 && flag2 != 3 && prevRpm != levelIndex && blink == 0) {
        // prevRpm is the level value last drawn, so only the strip between the old and new widths
        // is repainted.
        int fromX = prevRpm * 90 / 500 + 142;
        int toX = levelIndex * 90 / 500 + 142;
        if (prevRpm < levelIndex && toX - fromX > 0) {
          setClipRect(fromX, 0, toX - fromX, 53);
          altMenuState.setSequence(16);
          altMenuState.drawFrame(120, 0);
        }
        if (prevRpm != levelIndex && fromX - toX > 0) {
          setClipRect(toX, 0, fromX - toX, 53);
          graphics.setColor(colorAccent);
          fillClippedRect(142, 16, 20, 15);
          fillClippedRect(162, 19, 72, 12);
          altMenuState.setSequence(15);
          altMenuState.drawFrame(120, 0);
        }
      }
    }
    if ((flag2 == 0 || flag2 == 1 || flag2 == 2 || flag2 == 3) && attempts != crashCount) {
      setClipRect(0, 0, 240, 53);
      graphics.setColor(colorAccent);
      if (flag2 == 2) {
        fillClippedRect(0, 34, 185, 21);
      } else {
        fillClippedRect(0, 34, 240, 21);
      }
      if (coins > 0) {
        // Message indices start at 19, so the value 18 set when coins run out hides all text.
        if (attempts >= 19 && cooldown <= 0) {
          if (flag2 == 2) {
            drawText(fontData[attempts], 0, 120, 32, 17);
          } else {
            String text = new String(fontData[attempts]);
            if (flag2 == 1 && attempts == 44) {
              // The value is ten times the remaining distance; 50 shows as "500 M", or as "545 Y"
              // after the yards factor.
              int timeLeft = (cooldownCount - player.tileX + bonusBase) * 1000 / 100;
              if (!useMetric) {
                // metres to yards
                timeLeft = timeLeft * 109 / 100;
              }
              String text2 = new StringBuffer().append(text).append(" ").append(timeLeft).toString();
              if (useMetric) {
                text = new StringBuffer().append(text2).append(" M").toString();
              } else {
                text = new StringBuffer().append(text2).append(" Y").toString();
              }
            }
            drawString(text, 0, 120, 32, 17);
          }
        }
      } else {
        attempts = 18;
        saveOffset = 0;
      }
    }
    // currentWorld catches up only on phase 5, so the points text is repainted every frame until
    // then.
    if (flag2 == 2 && currentLevel != currentWorld) {
      setClipRect(0, 0, 240, 53);
      graphics.setColor(colorAccent);
      fillClippedRect(81, 18, 55, 14);
      drawString(new StringBuffer().append(currentLevel).append(" PTS").toString(), 0, 136, 33, 40);
    }
    // Caching the drawn values on their own phases is what makes the comparisons above detect
    // changes.
    crashCount = attempts;
    if (blink == 0) {
      prevRpm = levelIndex;
    }
    if (blink == 3) {
      carSpeed = bonus;
    }
    if (blink == 4) {
      gearState = gearCount;
    }
    if (blink == 5) {
      rpm = activeSlots;
    }
    if (blink == 5) {
      currentWorld = currentLevel;
    }
  }

  /**
   * Rule set 2 points: kind 3 gives 1. Kind 1 gives 2 when its slot's stat 6 is 0..2, and 1
   * otherwise. currentLevel is a byte, so it wraps past 127.
   */
  public static final void awardPoints(Actor actor) {
    if (actor.kind == 3) {
      currentLevel++;
    } else if (actor.kind == 1) {
      int level = Actor.slotStats[actor.slot][6] + 1;
      if (level >= 1 && level <= 3) {
        currentLevel += 2;
      } else {
        currentLevel++;
      }
    }
  }

  /**
   * Picks the event for a contact. Only contacts made by kind 0 score. A destroyed other gives the
   * large events, and a living one is split by kind, state, rpmLimit and a distance of 1400. A
   * kind 0 other touched by another actor under rule set 2 sends event 17, which only runs
   * handleEvent's common post-processing.
   */
  public static final void onContact(Actor actor, Actor other) {
    int flagTwo = stateFlags[2];
    if (actor.kind == 0) {
      if (other.getHealth() <= 0) {
        if (flagTwo == 3) {
          if (other.slot == 0) {
            handleEvent(24);
          } else {
            handleEvent(23);
          }
        } else {
          if (flagTwo == 2) {
            awardPoints(other);
          }
          if (other.kind == 3) {
            handleEvent(20);
          } else if (other.kind == 1) {
            handleEvent(18);
          }
        }
      } else if (other.kind == 2) {
        if (flagTwo == 3) {
          handleEvent(25);
        } else {
          handleEvent(10);
        }
      } else if (other.kind == 1) {
        if (flagTwo == 3) {
          if (other.slot == 0) {
            handleEvent(27);
          } else {
            handleEvent(22);
          }
        } else if (other.mode == 1) {
          if (rpmLimit < 800) {
            handleEvent(12);
          } else {
            handleEvent(11);
          }
        } else if (other.hitPoints < 1400) {
          handleEvent(13);
        } else {
          handleEvent(14);
        }
      } else if (other.kind == 3) {
        if (other.hitPoints < 1400) {
          handleEvent(15);
        } else {
          handleEvent(16);
        }
      } else {
        handleEvent(9);
      }
    } else if (other.kind == 0 && flagTwo == 2) {
      handleEvent(17);
    }
  }

	/**
	 * Advances spawn timers by delta each frame. When stateFlags[2] is 1, the timers fire at 5000;
	 * when it is 0 or 2, spawns follow levelIndex thresholds; when it is 3, nothing happens.
	 */
	public static final void updateGame(int delta) {
		if(stateFlags[2] == 1) {
			if(currentStateId == 45) {
				// stateFlags[3] selects the spawner: 0 runs only the companion timer, 1 only the
				// ally timer, 2 both. Each timer runs only while its actor is inactive and resets
				// to 0 after firing, so with delta 50 a spawn comes after 100 frames.
				int spawnMode = stateFlags[3];
				if((spawnMode == 0 || spawnMode == 2) && !chaser.active) {
					menuHeight += delta;
					if(menuHeight >= 5000) {
						Actor.initOpponent();
						menuHeight = 0;
					}
				}
				if((spawnMode == 1 || spawnMode == 2) && !escort.active) {
					menuScroll += delta;
					if(menuScroll >= 5000) {
						Actor.initAlly();
						menuScroll = 0;
					}
				}
			}
			// In mode 2, once the player reaches tile 3 and rivals[0] is idle, slot 0 stats
			// are filled and the actor is placed at the player's tile with bonusBase * 1000 as the
			// third argument.
			if(mode == 2 && player.tileX == 3 && !rivals[0].active && bonusBase < cooldownCount) {
				Actor.slotStats[0][0] = 243;
				Actor.slotStats[0][1] = 0;
				Actor.slotStats[0][2] = 300000;
				Actor.slotStats[0][3] = 150;
				Actor.slotStats[0][5] = 130;
				Actor.slotStats[0][4] = 130;
				// Multiplying before dividing keeps integer precision: 200 becomes 30000, then
				// 300.
				rivals[0].stats[4] *= 150;
				rivals[0].stats[4] /= 100;
				rivals[0].slot = 0;
				rivals[0].active = true;
				rivals[0].moveTo(player.tileX, player.subPos, bonusBase * 1000);
				rivals[0].posX = 0;
				rivals[0].setBehavior(0);
				rivals[0].speed = player.speed;
				rivals[0].resetHealth();
			}
			// From mode 2 upward, the round counts as finished on any frame where rivals[0]
			// is inactive.
			if(mode >= 2 && !rivals[0].active)
				finished = true;
			// Event 26 fires on tile 1 and on every nonzero multiple of 50, only while moving,
			// below mode 2, and while attempts is not 44.
			if((player.tileX % 50 == 0 || player.tileX == 1) && player.tileX != 0 && mode < 2 && player.speed != 0 && attempts != 44)
				handleEvent(26);
		}
		else if(stateFlags[2] == 0 || stateFlags[2] == 2) {
			// menuWidth holds the previous frame's levelIndex (stored at the end of this branch)
			// and is clamped so a backward jump is not read as progress.
			if(menuWidth > levelIndex)
				menuWidth = levelIndex;
			// Comparing against the previous value makes each activation fire only on the frame
			// levelIndex first crosses 190 or 345.
			if(levelIndex >= 190 && levelIndex < 345) {
				if(menuWidth < 190)
					Actor.initOpponent();
			}
			else if(levelIndex >= 345 && levelIndex < 420) {
				if(menuWidth < 345)
					Actor.initAlly();
			}
			else if(levelIndex >= 420 && levelIndex < 500) {
				// Between 420 and 500, a 5000 timer runs. When it expires, or on the entry frame,
				// a spawn is chosen if the condition allows. Otherwise the timer is not reset, so
				// the spawn is retried every frame.
				if(menuWidth > 420 && menuScroll < 5000)
					menuScroll += delta;
				else if(player.tileX <= cooldownCount - 20 || mode < maxDifficulty) {
					Actor.spawnAtFree();
					menuScroll = 0;
				}
			}
			else if(levelIndex >= 500) {
				// From 500 on, the companion needs 10000 of delta accumulated while chaser is
				// inactive, and any active frame restarts the count. initAlly is called on
				// every frame.
				if(chaser.active)
					menuHeight = 0;
				else if(menuHeight >= 10000) {
					Actor.initOpponent();
					menuHeight = 0;
				}
				else
					menuHeight += delta;
				Actor.initAlly();
			}
			menuWidth = levelIndex;
		}
		else if(stateFlags[2] == 3);
	}

   /**
    * Acts only when statusText marks an archive as open. Close errors are swallowed, and clearing
    * both markers forces the next openResource to reopen the file.
    */
   public static final void releaseResource() {
	   if(statusText != null)
	   {
		   try {
			   if(resourceStream != null) {
				   resourceStream.close();
				   resourceStream = null;
			   }
		   }
		   catch(Exception ex) { }
		   filePosition = -1;
		   statusText = null;
		   System.gc();
	   }
   }

   // The header holds the entry count (little-endian short) and one little-endian int offset per entry
   public static final boolean openResource(String s) {
	   // The same String object with a live position means the header is already parsed, so
	   // nothing is reread.
	   if(s == statusText && filePosition != -1)
		   return true;
	   releaseResource();
	   if(fileBuffer == null)
		   fileBuffer = new byte[1024];
	   statusText = s;
	   try {
		   // The path is resolved through the String class's getResourceAsStream. A missing
		   // resource yields null, which the catch below turns into a false result.
		   resourceStream = statusText.getClass().getResourceAsStream(s);
		   dataStart = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
		   // Entry offsets count from the end of the header rather than from the file start.
		   itemIndex = 2 + (dataStart << 2);
		   colorTable = new int[dataStart];
		   entryLengths = new int[dataStart];
		   for(int i = 0; i < dataStart; i++) {
			   colorTable[i] = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8 | (resourceStream.read() & 0xff) << 16 | (resourceStream.read() & 0xff) << 24;
			   if(i != 0)
				   entryLengths[i - 1] = colorTable[i] - colorTable[i - 1];
		   }
		   // After the header has been read, the stream sits exactly at dataStart.
		   filePosition = itemIndex;
		   return true;
	   }
	   catch(Exception ex) { }
	   // On failure statusText stays set to s.
	   return false;
   }

   // Moves the stream to the start of the entry, reopening it when the entry lies behind the current position
   public static final void seekEntry(int index) {
	   // Out-of-range indexes are ignored and leave the stream where it is.
	   if(index < 0 || index >= dataStart)
		   return;
	   int offset = colorTable[index] + itemIndex;
	   try {
		   // A forward target is reached by reading and discarding the gap.
		   if(offset >= filePosition)
			   skipBytes(offset - filePosition);
		   else {
			   try {
				   if(resourceStream != null) {
					   resourceStream.close();
					   resourceStream = null;
				   }
			   }
			   catch(Exception ex) { }
			   System.gc();
			   // The stream cannot rewind, so a backward target means reopening the file and
			   // discarding offset bytes in 1024-byte chunks; for example, 2500 reads 1024, 1024,
			   // then 452.
			   resourceStream = statusText.getClass().getResourceAsStream(statusText);
			   filePosition = offset;
			   while(offset > 1024) {
				   resourceStream.read(fileBuffer, 0, 1024);
				   offset -= 1024;
			   }
			   if(offset > 0)
				   resourceStream.read(fileBuffer, 0, offset);
		   }
	   }
	   catch(Exception ex) {
		   ex.printStackTrace();
	   }
   }

   /**
    * filePosition advances by the requested length whatever the stream actually returned. The
    * return value is the count read, or 0 if an exception occurred.
    */
   public static final int readBytes(byte[] buffer, int length) {
	   int read = 0;
	   try {
		   read = resourceStream.read(buffer, 0, length);
	   }
	   catch(Exception ex) {
		   ex.printStackTrace();
	   }
	   filePosition += length;
	   return read;
   }

   public static final int readBytesRange(byte[] buffer, int offset, int length) {
	   int read = 0;
	   try {
		   read = resourceStream.read(buffer, offset, length);
	   }
	   catch(Exception ex) {
		   ex.printStackTrace();
	   }
	   filePosition += length;
	   return read;
   }

   /**
    * Returns 0 to 255, or 0 on an I/O error. At end of stream, -1 masked becomes 255.
    */
   public static final int readUnsignedByte() {
	   try {
		   filePosition++;
		   return resourceStream.read() & 0xff;
	   }
	   catch(Exception ex) {
		   ex.printStackTrace();
	   }
	   return 0;
   }

   /**
    * Returns read() unmasked: 0 to 255, or -1 at end of stream, never a negative byte value.
    */
   public static final int readByte() {
	   try {
		   filePosition++;
		   return resourceStream.read();
	   }
	   catch(Exception ex) {
		   ex.printStackTrace();
	   }
	   return 0;
   }

   /**
    * Little-endian and sign-extended by the cast: bytes 0xFE 0xFF give -2.
    */
   public static final short readShort() {
	   try {
		   filePosition += 2;
		   return (short)(resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
	   }
	   catch(Exception ex) {
		   ex.printStackTrace();
	   }
	   return 0;
   }

   /**
    * The same little-endian layout without sign extension: bytes 0xFE 0xFF give 65534.
    */
   public static final int readUnsignedShort() {
	   try {
		   filePosition += 2;
		   return resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
	   }
	   catch(Exception ex) {
		   ex.printStackTrace();
	   }
	   return 0;
   }

   /**
    * Zero or negative counts read nothing but are still added to filePosition.
    */
   public static final void skipBytes(int count) {
	   try {
		   filePosition += count;
		   while(count > 1024) {
			   resourceStream.read(fileBuffer, 0, 1024);
			   count -= 1024;
		   }
		   if(count > 0)
			   resourceStream.read(fileBuffer, 0, count);
	   }
	   catch(Exception e) {
		   e.printStackTrace();
	   }
   }

   public static final void initSoundPlayer(int slot) {
	   if(soundEnabled) {
		   soundEnabled = false;
		   soundPlayer = new SoundPlayer();
	   }
   }

   public static final void playSound(int sound, int value) {
	   SoundPlayer.requestPlay(sound, value);
   }

   /**
    * Actor's own sound and effect numbers have no track among the 20 of /BGM.pak, so they play
    * nothing.
    */
   public static final void playSound(int sound) {
   }

   public static final void playEffect(int effect) {
   }

   /**
    * Stops the current track; the menu keep-alive in runUpdate starts the screen's loop again.
    */
   public static final void restartMusic() {
      stopSound();
   }

   /** Plays a jingle once, as the countdown ends. */
   public static final void playEndMusic(int sound) {
      playSound(sound, 1);
   }

   public static final boolean isSoundPlaying(int sound) {
	   return SoundPlayer.isTrackPlaying(sound);
   }

   public static final boolean isMusicPlaying() {
	   return SoundPlayer.isPlaying();
   }

   public static final void stopSound() {
	   SoundPlayer.requestStop();
   }

   public static final void onIdle(int slot) {
   }

   public static final void onResume() {
   }

   public static final void drawNumber(int value, int font, int x, int y, int anchor) {
	   drawNumberWithSuffix(value, font, x, y, anchor, 0);
   }

   // Right-aligns the digits in the buffer, leaving room for a " $" or speed-unit suffix
   public static final void drawNumberWithSuffix(int value, int font, int x, int y, int anchor, int suffix) {
       // Fills digits from the right into the first 10 - suffix slots. For 42 with suffix 2: slot
       // 7 gets '2', slot 6 gets '4', and slots 5 to 0 get spaces. Zero and negative values print
       // a single '0', and digits that do not fit are dropped.
       for(int digit = 0; digit < saveBuffer.length - suffix; digit++) {
           if(value > 0)
               saveBuffer[saveBuffer.length - (digit + 1 + suffix)] = (byte)((value % 10) + '0');
           else if(digit == 0)
               saveBuffer[saveBuffer.length - (digit + 1 + suffix)] = (byte)'0';
           else
               saveBuffer[saveBuffer.length - (digit + 1 + suffix)] = " ".getBytes()[0];
           value /= 10;
       }
       // Suffixes 0, 2 and 4 fill every slot; any other suffix leaves the tail bytes from the
       // previous call.
       if(suffix == 2) {
           saveBuffer[saveBuffer.length - suffix] = " ".getBytes()[0];
           saveBuffer[(saveBuffer.length - suffix) + 1] = "$".getBytes()[0];
       }
	   else if(suffix == 4) {
		   int pos = saveBuffer.length - suffix;
		   if(useMetric) {
			   saveBuffer[pos + 0] = "K".getBytes()[0];
			   saveBuffer[pos + 1] = "M".getBytes()[0];
			   saveBuffer[pos + 2] = "/".getBytes()[0];
			   saveBuffer[pos + 3] = "H".getBytes()[0];
		   }
		   else {
			   saveBuffer[pos + 0] = " ".getBytes()[0];
			   saveBuffer[pos + 1] = "M".getBytes()[0];
			   saveBuffer[pos + 2] = "P".getBytes()[0];
			   saveBuffer[pos + 3] = "H".getBytes()[0];
		   }
	   }
       // The full buffer is drawn, so leading spaces keep numbers right-aligned at a fixed width.
       drawText(saveBuffer, font, x, y, anchor);
   }

   // Word-wraps text to maxWidth and keeps only as many lines as fit into maxHeight
   public static final byte[] wrapText(byte[] text, int font, int maxWidth, int maxHeight) {
	   // Per font, fontWidths holds glyph spacing at [0], line height at [1] and space width at
	   // [2].
	   short[] idx = fontIndex[font];
	   short[] fontSizes = fontWidths[font];
	   int heightUsed = 0;
	   int width = 0;
	   int visibleLines = 0;
	   glyphRenderer.setSequence(0);
	   // For example, a maxHeight of 60 with a 12-pixel line height allows 5 lines.
	   int maxVisibleLines = maxHeight / fontSizes[1];
	   byte[] word = new byte[256];
	   // Output room is the text length plus one newline per estimated line. For 100 bytes,
	   // maxWidth 110 and line height 12, that is 110 / 11 = 10, giving 110 bytes.
	   byte[] wrapped = new byte[text.length + (text.length / (maxWidth / (fontSizes[1] - 1)))];
	   int i = 0;
	   int wordWidth = 0;
	   int spaceWidth = 0;
	   int startWord = 0;
	   int strPos = 0;
	   int wordLength = 0;
		for(int byteIndex = 0; byteIndex < text.length; byteIndex++) {
		   int pos = byteIndex;
		   // Measures the run of spaces before the next word, each space adding the font's space
		   // width.
		   if(pos < text.length && text[pos] == ' ') {
			   spaceWidth = 0;
			   int startSpace = pos;
			   while(pos < text.length && text[pos] == ' ') {
				   spaceWidth += fontSizes[2];
				   pos++;
			   }
		   }
		   // Measures the word up to the next space or newline; bytes outside the font index add
		   // no width.
		   if(pos < text.length && text[pos] != ' ' && text[pos] != '\n') {
			   wordWidth = 0;
			   startWord = pos;
			   while(pos < text.length && text[pos] != ' ' && text[pos] != '\n') {
				   if((text[pos] & 0xff) < idx.length) {
					   glyphRenderer.selectFrame(idx[text[pos] & 0xff]);
					   wordWidth += glyphRenderer.frameWidth + fontSizes[0];
				   }
				   pos++;
			   }
		   }
		   // If the spaces and the word fit, their bytes go into the 256-byte word buffer and
		   // scanning resumes after them.
		   if(wordWidth + spaceWidth + width <= maxWidth) {
		       width += wordWidth + spaceWidth;
               wordWidth = 0;
               spaceWidth = 0;
               int l = byteIndex;
               while(l < pos) {
                   word[wordLength] = text[l];
                   l++;
                   wordLength++;
               }
               if(pos < text.length)
                   byteIndex = pos - 1;
           }
		   // A line ends when the next word overflows, when the text ends, or at a newline. The
		   // buffered line is copied up to its first zero byte.
		   if(wordWidth + spaceWidth + width > maxWidth || pos == text.length || text[pos] == '\n') {
			   if(wordLength != 0) {
				   for(int k = 0; word[k] != 0; k++)
					   wrapped[i++] = word[k];
				   for(int k = 0; k < 256; k++)
					   word[k] = 0;
				   // On overflow, the scan rewinds to the word's start so that the word opens the
				   // next line.
				   if(wordWidth + spaceWidth + width > maxWidth)
					   byteIndex = startWord - 1;
				   else
					   byteIndex = pos;
				   wordWidth = 0;
				   spaceWidth = 0;
				   wordLength = 0;
			   } else
				   byteIndex = pos;
			   // Newlines are inserted between lines, never after the text's end.
			   if(byteIndex != text.length)
				   wrapped[i++] = '\n';
			   width = 0;
			   // Once maxVisibleLines lines are emitted, the remaining text is dropped.
			   if(++visibleLines == maxVisibleLines)
				   break;
		   }
	   }

	   byte[] result = new byte[i];
	   System.arraycopy(wrapped, 0, result, 0, i);
	   return result;
	}

   /**
    * Each char is narrowed to its low byte.
    */
   public static final void drawString(String s, int font, int x, int y, int anchor) {
	   byte[] buf = new byte[s.length()];
	   for(int i = 0; i < s.length(); i++)
		   buf[i] = (byte)s.charAt(i);
	   drawText(buf, font, x, y, anchor);
   }

   // The first line's width decides the horizontal anchor, the total line height the vertical one
   public static final void drawText(byte[] text, int font, int x, int y, int anchor) {
	   short[] idx = fontIndex[font];
	   short[] fontSizes = fontWidths[font];
	   int w = 0;
	   int h = fontSizes[1];
	   int x2 = x;
	   int y2 = y;
	   glyphRenderer.setSequence(0);
	   for(int i = 0; i < text.length; i++)
	   {
		   // The first pass measures only the first line's width, since h equals one line height
		   // until a newline appears, and counts lines into h.
		   int c = text[i] & 0xff;
		   if(c < idx.length) {
			   if(c == '\n') {
				   h += fontSizes[1];
			   }
			   else if(h == fontSizes[1]) {
				   if(c == ' ' || idx[c] < 0)
					   w += fontSizes[2];
				   else {
					   glyphRenderer.selectFrame(idx[c]);
					   w += glyphRenderer.frameWidth + fontSizes[0];
				   }
			   }
		   }
	   }
	   // Anchor bits follow the MIDP Graphics constants: 8 is RIGHT, 1 is HCENTER, 32 is BOTTOM, 2
	   // is VCENTER. A 40-pixel line right-anchored at x 100 starts at 61.
	   if((anchor & 8) != 0)
		   x2 -= w - 1;
	   else if((anchor & 1) != 0)
		   x2 -= w >> 1;
	   if((anchor & 32) != 0)
		   y2 -= h;
	   else if((anchor & 2) != 0)
		   y2 -= h >> 1;
	   for(int i = 0; i < text.length; i++) {
		   int c = text[i] & 0xff;
		   // Bytes outside the font index are drawn as spaces here, although the first pass
		   // skipped them when measuring.
		   if(c >= idx.length)
			   c = 32;
		   // Each new line is measured again and re-anchored from the original x, so centred and
		   // right-aligned text aligns line by line.
		   if(c == '\n') {
			   x2 = x;
			   w = 0;
			   int j = i+1;
			   while(j < text.length) {
				   int c2 = text[j] & 0xff;
				   if(c2 == '\n')
					   break;
				   if(c2 == ' ' || idx[c2] < 0)
					   w += fontSizes[2];
				   else {
					   glyphRenderer.selectFrame(idx[c2]);
					   w += glyphRenderer.frameWidth + fontSizes[0];
				   }
				   j++;
			   }
			   if((anchor & 8) != 0)
				   x2 -= w - 1;
			   else if((anchor & 1) != 0)
				   x2 -= w >> 1;
			   y2 += fontSizes[1];
		   }
		   else if(idx[c] < 0)
			   x2 += fontSizes[2];
		   else {
			   glyphRenderer.selectFrame(idx[c]);
			   glyphRenderer.drawFrame(x2, y2);
			   x2 += glyphRenderer.frameWidth + fontSizes[0];
		   }
	   }
   }

   public static final Image createTextImage(String s, int font, int anchor) {
	   byte[] buf = new byte[s.length()];
	   Image img = null;
	   for(int i = 0; i < s.length(); i++)
		   buf[i] = (byte)(s.charAt(i) & 0xff);
	   return renderTextImage(buf, font, anchor);
	}

   // Draws the text on a magenta background and turns the magenta pixels transparent
   public static final Image renderTextImage(byte[] text, int font, int anchor) {
	    Image img = null;
		short[] idx = fontIndex[font];
		short[] fontSizes = fontWidths[font];
        int h = 0;
        int w = 0;
        int m = 0;
	    h = fontSizes[1];
		// Tracks the widest line in m and the total height in h.
		for(int i = 0; i < text.length; i++) {
			int c = text[i] & 0xff;
			if(c < idx.length) {
				if(c == '\n') {
					h += fontSizes[1];
					if(w > m)
						m = w;
					w = 0;
				}
				else if(c == ' ' || idx[c] < 0)
					w += fontSizes[2];
				else {
					glyphRenderer.selectFrame(idx[c]);
					w += glyphRenderer.frameWidth + fontSizes[0];
				}
			}
		}
		if(w > m)
			m = w;
		w = m;
		// Returns null when nothing has width, as with an empty string.
		if(w <= 0)
			return null;
	    // Adds one spare pixel in each direction.
	    w++;
	    h++;
	    int x2 = 0;
	    int y2 = 0;
	    // Places the anchor point inside the image so that drawText with the same anchor starts at
	    // the image's edge.
	    if((anchor & 8) != 0)
			x2 = w;
		else if((anchor & 1) != 0)
			x2 = w >> 1;
		if((anchor & 32) != 0)
			y2 = h;
		else if((anchor & 2) != 0)
			y2 = h >> 1;
        // The shared graphics field is pointed at the image while drawing and restored at the end.
        Graphics g = graphics;
        img = Image.createImage(w, h);
        int[] buf = new int[w * h];
        graphics = img.getGraphics();
        graphics.setColor(0xff00ff);
        fillClippedRect(0, 0, w, h);
        drawText(text, font, x2, y2, anchor);
        img.getRGB(buf, 0, w, 0, 0, w, h);
        img = null;
        // Uses the device's rendering of magenta, which can differ on low colour depths. Matching
        // pixels become 0x00ffffff, whose zero alpha makes them transparent once createRGBImage
        // processes alpha.
        int transparentColor = displayColor(0xff00ff);
        for(int i = 0; i < w * h; i++) {
        	if((buf[i] & 0xffffff) == transparentColor)
        		buf[i] = 0xffffff;
        }
        graphics = g;
        return Image.createRGBImage(buf, w, h, true);
	}

   // Projects the 16 segments ahead of the current one onto the screen; angles run from 0 to 1439
   public static void computeSkyGrid() {
	   int index = buildCost;
	   // For example, colorData 20 with latitudeOffset 500 gives 360 + 20 * 500 / 1000 = 370.
	   int heading = 360 + (colorData[index] * (1000 - latitudeOffset)) / 1000;
	   if(bonusActive)
		   heading -= 40;
	   // Wraps the angle into 0 to 1439.
	   for(; heading < 0; heading += 1440);
	   for(; heading >= 1440; heading -= 1440);
	   int pitch = declinationTable[index] - curveOffset;
	   for(; pitch < 0; pitch += 1440);
	   for(; pitch >= 1440; pitch -= 1440);
	   // Segment positions are negated offsets, so each segment is stored relative to those
	   // offsets.
	   int x = -1 * currentOffset;
	   int z = -1 * latitudeOffset;
	   int y = -1 * baseSpeed;
	   if(frozen)
		   y += 100;
	   segmentCount = index;
	   segmentIndex = 0;
	   for(int j = 0; j < 16; j++) {
	     carWidths[j] = 0;
	     // A table index of angle * 4096 / 1440 spans the whole table per turn, and adding 360
	     // gives the cosine. The doubled value shifted by 12 maps 2048 to 1000 units.
	     int dx = (sineTable[((360 + heading) << 12) / 1440] * 2 * 1000) >> 12;
	     int dz = ((sineTable[(heading << 12) / 1440] * 2) * (sineTable[((360 + pitch) << 12) / 1440] * 2) >> 12) * 1000 >> 12;
	     int dy = (sineTable[(pitch << 12) / 1440] * 2 * 1000) >> 12;
	     int nearZ = z;
	     int farZ = z + dz;
	     int nearWidth = outlineWidth << 1;
	     int farWidth = outlineWidth << 1;
	     int nearX = x - outlineWidth;
	     int farX = nearX + dx;
	     int nearY = y;
	     int farY = nearY + dy;
	     // Only segments whose far end reaches the near plane at damage get screen values; the
	     // other segments keep their old screen entries.
	     if(farZ >= damage) {
	           // clip the near end of the segment to the near plane
	           if(nearZ < damage) {
	              // Linear clip: with nearZ -200, farZ 800 and damage 0, the near point moves 200
	              // / 1000 of the way toward the far point.
	              nearX += ((farX - nearX) * (damage - nearZ)) / (farZ - nearZ);
	              nearY += ((farY - nearY) * (damage - nearZ)) / (farZ - nearZ);
	              nearZ = damage;
	        }
	        // Uses a 16.16 fixed-point perspective scale, with screen x centred on 120 and y
	        // rising from groundY. focalLength 200 at z 1000 gives 13107, so x 500 lands at 120 +
	        // 99 = 219.
	        int nearScale = (focalLength << 16) / nearZ;
	        int nearScreenY = groundY - ((nearY * nearScale) >> 16);
	        int nearScreenX = 120 + ((nearX * nearScale) >> 16);
	        int nearScreenWidth = (nearWidth * nearScale) >> 16;
	        int farScale = (focalLength << 16) / farZ;
	        int farScreenY = groundY - ((farY * farScale) >> 16);
	        int farScreenX = 120 + ((farX * farScale) >> 16);
	        int farScreenWidth = (farWidth * farScale) >> 16;
	        // With frameStep 2, screen Y rounds up to even: 7 becomes 8 and 8 stays 8.
	        if(frameStep == 2) {
	              nearScreenY = (nearScreenY + 1) & 0xfffffffe;
	              farScreenY = (farScreenY + 1) & 0xfffffffe;
	        }
	        carXs[j] = nearScreenX;
	        carYs[j] = nearScreenY;
	        carZs[j] = nearScreenWidth;
	        carSpeeds[j] = farScreenX;
	        carLanes[j] = farScreenY;
	        carStates[j] = farScreenWidth;
	      }
	      // World-space data is stored for every segment, visible or not.
	      laneOffsets[j] = index;
	      worldX[j] = x;
	      depths[j] = z;
	      worldZ[j] = y;
	      angles[j] = dx;
	      laneFlags[j] = dz;
	      laneKind[j] = dy;
	      segmentIndex++;
	      // Wrapping the index makes the segment chain loop.
	      if(++index >= cooldownCount)
	        index = 0;
	      x += dx;
	      z += dz;
	      y += dy;
	      // colorData adds a turn to the running heading, while each segment's pitch is taken
	      // fresh from declinationTable.
	      heading += colorData[index];
	      pitch = declinationTable[index] - curveOffset;
	      for(; heading < 0; heading += 1440);
	      for(; heading >= 1440; heading -= 1440);
	      for(; pitch < 0; pitch += 1440);
	      for(; pitch >= 1440; pitch -= 1440);
	    }

   }

    /**
     * Draws roadside sprites for 16 slices, taking the projected rows and sizes of each slice's
     * start and end from the car* arrays. The sprite sizes are interpolated in 16.16 fixed point.
     */
    public static void drawRoad() {
        // The segment index follows the slices, starting at the camera segment.
        int segment = buildCost;
        // Reset each frame so the first drawn slice may use every row down to 290.
        carCount = 290;
        int rowLimit = 290;
        graphics.setColor(0xFF0000);
        setTrackClip();
        for (int slice = 0; slice < 16; slice++) {
            int nearZ = depths[slice];
            int farZ = nearZ + laneFlags[slice];
            int widthNear = outlineWidth << 1;
            int widthFar = outlineWidth << 1;
            int leftX = worldX[slice] - outlineWidth;
            int rightX = leftX + angles[slice];
            int baseY = worldZ[slice];
            int topY = baseY + laneKind[slice];
            // A slice that ends before the near depth damage is skipped, but the segment index
            // still advances so it stays matched to the slices.
            if (farZ < damage) {
                if (++segment >= cooldownCount) {
                    segment = 0;
                }
            } else {
                if (nearZ < damage) {
                    int clippedX = (rightX - leftX) * (damage - nearZ) / (farZ - nearZ) + leftX;
                    int clippedY = (topY - baseY) * (damage - nearZ) / (farZ - nearZ) + baseY;
                    int clippedZ = damage;
                }
                clipLimits[slice] = rowLimit;
                int startX = carXs[slice];
                int startRow = carYs[slice];
                int startSize = carZs[slice];
                int endX = carSpeeds[slice];
                int endRow = carLanes[slice];
                int endSize = carStates[slice];

                // Only slices whose rows fall between clipTop and clipBottom are handled.
                if (startRow >= clipTop && endRow <= clipBottom) {
                    // A slice whose rows run downward is not drawn; it only pulls rowLimit up to
                    // startRow + 1.
                    if (startRow < endRow) {
                        if (startRow < rowLimit) {
                            rowLimit = startRow + 1;
                        }
                        clipLimits[slice] = rowLimit;
                    } else if (startRow >= endRow) {
                        // The starting row is kept at least one frameStep above both clipBottom2
                        // and clipBottom, so earlier slices are never overdrawn.
                        int row = startRow;
                        if (row >= carCount) {
                            row = carCount - frameStep;
                        }
                        if (row >= clipBottom) {
                            row = clipBottom - frameStep;
                        }
                        if (endRow < clipTop) {
                            endRow = clipTop;
                        }

                        if (row >= endRow) {
                            // 16.16 fixed-point steps per row
                            int stepX = (endX - startX << 16) / (endRow - startRow - 1);
                            int stepSize = (endSize - startSize << 16) / (endRow - startRow - 1);
                            // Interpolation starts at the clamped row, not at startRow.
                            int x = (startX << 16) + (row - startRow) * stepX;
                            int size = (startSize << 16) + (row - startRow) * stepSize;
                            if (frameStep == 2) {
                                stepX <<= 1;
                                stepSize <<= 1;
                            }

                            if (slice < 12) {
                                // The two image sets alternate with segment parity.
                                Image[] images = buttonImages[segment & 1];
                                while (row >= endRow) {
                                    int spriteSize = size >> 16;
                                    if (spriteSize >= clipLeft && spriteSize <= clipRight) {
                                        // Each image covers 5 size units: with clipLeft 10, a size
                                        // of 23 picks image 2.
                                        int imageIndex = (spriteSize - clipLeft) / 5;
                                        int width = images[imageIndex].getWidth();
                                        int margin = width - spriteSize;
                                        // Centres the image on the interpolated size, then shifts
                                        // it by the margin scaled by currentOffset / (2 *
                                        // outlineWidth). Width 30, size 24 and currentOffset equal
                                        // to outlineWidth give a margin of 6 and a shift of 3 on
                                        // top of the centring.
                                        int drawX = (x >> 16) - (margin >> 1) - margin * currentOffset / (outlineWidth << 1);
                                        // Bit 0x10 of the segment's pointZ entry draws only the
                                        // middle half of the image, one frameStep high; anchor 20
                                        // is Graphics.TOP | LEFT.
                                        if ((pointZ[segment] & 0x10) != 0) {
                                            drawClippedRegion(images[imageIndex], width >> 2, 0, width >> 1, frameStep, 0, drawX + (width >> 2), row, 20);
                                        } else {
                                            drawImage(images[imageIndex], drawX, row, 20);
                                        }
                                    }
                                    row -= frameStep;
                                    x -= stepX;
                                    size -= stepSize;
                                }
                                // The last drawn row becomes the new limit, so later slices only
                                // draw above it.
                                carCount = row + frameStep;
                            } else {
                                // Slices 12 to 15 draw nothing but still hide everything below
                                // their end row.
                                carCount = endRow;
                            }
                        }
                    }
                }
                if (++segment >= cooldownCount) {
                    segment = 0;
                }
            }
        }
        setTrackClip();
    }

    /**
     * Advances every actor by elapsed, then runs the attacks, ranks the slots and recomputes the
     * camera and background.
     */
    public static void updateGame2(int elapsed) {
        // Only positive cooldowns shrink; one can end below zero because the subtraction is
        // not clamped.
        for (int i = 0; i < inputMode; ++i) {
            if (cooldowns[i] > 0) {
                cooldowns[i] -= elapsed;
            }
        }
        for (int i = 0; i < enemies.length; ++i) {
            enemies[i].updateObstacle(elapsed);
        }
        player.updatePlayer(elapsed);
        for (int i = 0; i < rivals.length; ++i) {
            rivals[i].updateRival(elapsed);
        }
        chaser.updateChaser(elapsed);
        escort.updateEscort(elapsed);
        // While the player is in state 9, no actor attacks.
        int playerDown = player.action == 9 ? 1 : 0;
        if (playerDown == 0) {
            for (int i = 0; i < pickups.length; ++i) {
                if (pickups[i].active) {
                    pickups[i].interact(player, elapsed);
                }
            }
        }
        if (playerDown == 0) {
            for (int i = 0; i < rivals.length; ++i) {
                if (rivals[i].active) {
                    if (rivals[i].getHealth() > 0) {
                        rivals[i].updateMotion(elapsed);
                    }
                    if (rivals[i].getHealth() > 0) {
                        rivals[i].interact(player, elapsed);
                    }
                    rivals[i].updateAction(elapsed);
                }
            }
        }
        if (playerDown == 0) {
            for (int i = 0; i < enemies.length; ++i) {
                if (enemies[i].active) {
                    enemies[i].interact(player, elapsed);
                    enemies[i].updateAction(elapsed);
                }
            }
        }
        if (!gameRunning) {
            pickup.updateFollow(elapsed);
        }
        if (!gameRunning && mode <= maxDifficulty) {
            player.updateMotion(elapsed);
            player.updateAction(elapsed);
        }
        // Re-read here because the player's scanAhead and tickState above can change its state.
        if ((player.action == 9 ? 1 : 0) == 0 && chaser.active) {
            if (chaser.getHealth() > 0) {
                chaser.updateMotion(elapsed);
            }
            if (chaser.getHealth() > 0) {
                chaser.interact(player, elapsed);
            }
            chaser.updateAction(elapsed);
        }
        if (mode <= maxDifficulty) {
            int nextOrder = 0;
            int occupied = 0;
            int reserved = 0;
            // Occupied slots get consecutive orders, slots marked -2 keep that mark and count as
            // reserved, and empty slots become -1.
            for (int i = 0; i < gearIndex; ++i) {
                if (Actor.slotStats[i][4] > 0) {
                    ++occupied;
                    if (Actor.slotStats[i][6] == -2) {
                        ++reserved;
                    } else {
                        Actor.slotStats[i][6] = nextOrder;
                        ++nextOrder;
                    }
                } else {
                    Actor.slotStats[i][6] = -1;
                }
            }
            gearCount = -1;

            // dirY takes the lowest order among the first two live tracks that have a slot and a
            // negative offset. Each such slot's order is raised by one.
            for (int i = 0; i < 2; ++i) {
                if (rivals[i].active && rivals[i].slot >= 0 && rivals[i].getHealth() > 0 && rivals[i].distanceAhead() < 0) {
                    int order = Actor.slotStats[rivals[i].slot][6];
                    if (gearCount == -1 || gearCount > order) {
                        gearCount = (byte) order;
                    }
                    Actor.slotStats[rivals[i].slot][6]++;
                }
            }

            if (gearCount == -1) {
                int index;
                // Looks for any occupied slot with a non-negative order.
                for (index = 0; index < gearIndex && (Actor.slotStats[index][6] < 0 || Actor.slotStats[index][4] <= 0); index++) {
                }
                if (index == gearIndex) {
                    gearCount = 0;
                } else {
                    int highest = -1;
                    for (int i = 0; i < 2; ++i) {
                        if (rivals[i].active && rivals[i].slot >= 0 && rivals[i].getHealth() > 0) {
                            int order = Actor.slotStats[rivals[i].slot][6];
                            if (order > highest) {
                                highest = order;
                            }
                        }
                    }
                    if (highest == -1) {
                        // With no live track holding a slot, the rank counts the occupied slots
                        // that are not reserved.
                        gearCount = (byte) (occupied - reserved);
                    } else {
                        gearCount = (byte) (highest + 1);
                    }
                }
            }
            // Play ends once no chaser is active and either no slot is occupied or the rank is 0.
            if (!chaser.active && (occupied <= 0 || gearCount == 0)) {
                finished = true;
            }
        }
        updateGame(elapsed);

        clipTop = 53;
        clipBottom = 290;
        groundY = 170 + (buttonWidth >> 1);
        resourceGold = 640;
        minOffset = buildCost;
        limitOffset = latitudeOffset;
        armor = heading;
        // The camera sits 640 units before the player within 1000-unit segments. For tileX 5 and
        // subPos 300, latitudeOffset is -340, which borrows to 660 in segment 4.
        buildCost = player.tileX;
        latitudeOffset = player.subPos - resourceGold;
        if (latitudeOffset < 0) {
            latitudeOffset += 1000;
            --buildCost;
            if (buildCost < 0) {
                buildCost += cooldownCount;
            }
        }

        currentOffset = player.posX;
        int previous = buildCost - 1;
        if (previous < 0) {
            previous += cooldownCount;
        }
        int wrapped = buildCost - 1;
        if (wrapped < 0) {
            int wrappedIndex = wrapped + cooldownCount;
        }
        // interpolate between the previous and current segment
        curveOffset = (declinationTable[buildCost] - declinationTable[previous]) * latitudeOffset / 1000 + declinationTable[previous];
        // A curveOffset of 720 scales to fullCircle.
        int angle = curveOffset * fixedPi / 720;
        bgY = 76 + (buttonWidth << 1) + (fixedSin(angle) * 128 >> 16);
        // Turn is taken from the segments passed since the last tick. Within one segment it is the
        // distance covered; otherwise it is the rest of the old segment plus the progress into the
        // new one. Only the old and new segments count.
        if (minOffset == buildCost) {
            int turn = colorData[minOffset] * 16 * (latitudeOffset - limitOffset) / 1000;
            heading -= turn;
        } else {
            int turn = colorData[minOffset] * 16 * (1000 - limitOffset) / 1000;
            heading -= turn;
            int nextTurn = colorData[buildCost] * 16 * latitudeOffset / 1000;
            heading -= nextTurn;
        }
        while (heading < 0) {
            heading += 5760;
        }
        while (heading > 5760) {
            heading -= 5760;
        }
        // A heading of 1440 scrolls the background to 60.
        bgX = 240 * heading / 5760;
        while (bgX < 0) {
            bgX += 240;
        }
        while (bgX > 240) {
            bgX -= 240;
        }
    }

    /**
     * Projects each column's object as a screen rectangle, using the centre x of 120 and groundY
     * as the base row.
     */
    public static void projectObjects() {
        for (int i = segmentIndex - 1; i >= 0; --i) {
            // Columns that are not projected keep id 0.
            buttonIds[i] = 0;
            int kindIndex = laneOffsets[i];
            short kind = objectKinds[kindIndex];

            if (kind == 4096 || kind == 4097) {
                int left = outlineWidth * -1 + worldX[i];
                int right = outlineWidth + worldX[i];
                int bottom = 0 + worldZ[i];
                int top = tierCost + worldZ[i];
                int depth = depths[i];

                // Objects at depth 500 or closer are left with id 0.
                if (depth > 500) {
                    // The low bits hold 1 for kind 4096 and 2 for kind 4097.
                    buttonIds[i] = (kind & 1) + 1;
                    int fog;
                    if (depth >= fogStart) {
                        // Fog rises linearly from 0 at fogStart towards 255 at depth 16000.
                        // fogStart 8000 and depth 12000 give 4000 * 255 / 8000 = 127.
                        fog = (depth - fogStart) * 255 / (16000 - fogStart);
                    } else {
                        fog = 0;
                    }
                    // fog level is kept in the bits above the object type
                    buttonIds[i] |= fog << 8;

                    // 16.16 scale factor: focalLength 200 at depth 1000 gives 13107, so an edge
                    // 100 units left of centre lands at 120 - 20 = 100.
                    int scale = (focalLength << 16) / depth;
                    buttonStates[i] = 120 + (left * scale >> 16);
                    buttonXs[i] = 120 + (right * scale >> 16);
                    buttonYs[i] = groundY - (bottom * scale >> 16);
                    itemLevels[i] = groundY - (top * scale >> 16);
                }
            }
        }
    }

    /**
     * Renders all slices in one pass; the clip is left as setTrackClip sets it, so callers can
     * keep drawing afterwards.
     */
    public static void drawScene() {
        // Integer division by 10; for example worldX[3] = 250 and worldX[0] = 50 give 20, and a
        // negative gap gives a negative value.
        touchZoneCount = (worldX[3] - worldX[0]) / 10;
        // Farther slices have higher indices, so painting from colCount-1 down to 0 lets nearer
        // geometry cover farther geometry without a depth buffer.
        for (int lane = segmentIndex - 1; lane >= 0; lane--) {
            // Each slice is clipped so its background shapes cannot extend below clipLimits[lane];
            // the two calls are repeated because the actor step later widens the clip.
            setTrackClip();
            intersectClip(0, clipTop, 240, clipLimits[lane] - clipTop);
            int laneIdx = laneOffsets[lane];
            if (laneIdx == 0) {
                int perspDepth = depths[lane];
                // The 500 threshold keeps the divisor away from zero and skips bands at or too
                // close to the camera.
                if (perspDepth > 500) {
                    int left  = (-1 * outlineWidth) + worldX[lane];
                    int right = outlineWidth + worldX[lane];
                    int bottomZ = worldZ[lane] + 500;
                    int topZ    = worldZ[lane] + 800;
                    // A 16.16 scale: with focalLength 200 and depth 1000 it is 13107, so x = 100
                    // maps to 120 + (1310700 >> 16) = 139.
                    int perspScale = (focalLength << 16) / perspDepth;
                    int sx1 = 120 + ((left  * perspScale) >> 16);
                    int sx2 = 120 + ((right * perspScale) >> 16);
                    // The band spans heights 500 to 800 above the slice, so sy2 (top) is smaller
                    // than sy1 (bottom) whenever the scale is positive.
                    int sy1 = groundY - ((bottomZ * perspScale) >> 16);
                    int sy2 = groundY - ((topZ    * perspScale) >> 16);
                    // checkered band: two rows of eight alternating black and white cells
                    for (int row = 0; row < 2; row++) {
                        // Row 0 starts black and row 1 starts white, and the colour flips after
                        // each cell, so adjacent cells in both directions differ.
                        int color = (row & 1);
                        for (int col = 0; col < 8; col++) {
                            if (color == 0) {
                                graphics.setColor(0);
                            } else {
                                graphics.setColor(16777215);
                            }
                            // Cell col starts at sx1 + span*col/8; with sx1 = 100 and sx2 = 180
                            // the cells start at 100, 110 ... 170, each 10 pixels wide.
                            fillClippedRect(
                                sx1 + (((sx2 - sx1) * col) >> 3),
                                sy2 + (((sy1 - sy2) * row) >> 1),
                                (sx2 - sx1) >> 3,
                                (sy1 - sy2) >> 1);
                            color = (color + 1) & 1;
                        }
                    }
                }
            }

            {
                short laneType = objectKinds[laneIdx];
                // Category 20480 in the top four bits marks an object built from polygon records.
                boolean isBoxed = (laneType & 61440) == 20480;
                // A slice with a band type and an odd laneOffsets value also draws polygons, using
                // object 0 as the next lines set it.
                boolean hasItem = (buttonIds[lane] & 3) != 0 && (laneOffsets[lane] & 1) == 1;
                // Slice 0 and slices from 15 up are skipped; triangles may reach three slices
                // beyond the current one, so the per-slice arrays need room for index 17.
                if ((isBoxed || hasItem) && lane != 0 && lane < 15) {
                    int objWidth = laneType & 2048;  // bit 11
                    int objId    = laneType & 2047;   // bits 0-10
                    if ((buttonIds[lane] & 3) != 0) {
                        objId = 0;
                    }
                    int perspDepth = depths[lane];
                    int shadeAlpha;
                    // Example: fogStart 8000 and depth 12000 give (4000 * 255) / 8000 = 127;
                    // depths beyond 16000 push the value past 255.
                    if (perspDepth >= fogStart) {
                        shadeAlpha = ((perspDepth - fogStart) * 255) / (16000 - fogStart);
                    } else {
                        shadeAlpha = 0;
                    }
                    // Colour carries from one record to the next; shapes listed before any kind-0
                    // record are drawn black.
                    int triColor = 0;
                    if (perspDepth > 500) {
                        // Records are drawn in stored order, so later shapes overlap earlier ones
                        // within the same object.
                        for (int poly = 0; poly < checksumBytes[objId]; poly++) {
                            short[] polyData = animFrames2[objId][poly];
                            if (polyData[0] == 0) {
                                // Operands 1 to 3 are packed as 0xRRGGBB, which assumes each lies
                                // in 0..255.
                                triColor = (polyData[1] << 16) + (polyData[2] << 8) + polyData[3];
                                if (shadeAlpha != 0) {
                                    triColor = blendColor(fadeColor, triColor, shadeAlpha);
                                }
                                continue;
                            }

                            // Rectangle operands are x, z, width and height relative to the slice
                            // origin; the mirrored case reflects x about the slice centre.
                            if (polyData[0] == 1) {
                                int rx1;
                                int rx2;
                                // Mirroring example: x = 10 and width 30 give the span -40..-10
                                // instead of 10..40, keeping rx1 on the left.
                                if (objWidth != 0) {
                                    rx1 = -polyData[1] - polyData[3] + worldX[lane];
                                    rx2 = -polyData[1] + worldX[lane];
                                } else {
                                    rx1 = polyData[1] + worldX[lane];
                                    rx2 = polyData[1] + polyData[3] + worldX[lane];
                                }
                                int ry1 = polyData[2] + worldZ[lane];
                                int ry2 = polyData[2] + polyData[4] + worldZ[lane];
                                if (depths[lane] != 0) {
                                    int perspScale = (focalLength << 16) / depths[lane];
                                    int psx1 = 120 + ((rx1 * perspScale) >> 16);
                                    int psx2 = 120 + ((rx2 * perspScale) >> 16);
                                    int psy1 = groundY - ((ry1 * perspScale) >> 16);
                                    int psy2 = groundY - ((ry2 * perspScale) >> 16);
                                    graphics.setColor(triColor);
                                    fillClippedRect(psx1, psy2, psx2 - psx1, psy1 - psy2);
                                }
                            } else if (polyData[0] == 2) {
                                // Each triangle vertex is an x operand followed by a packed word
                                // whose bits 14-15 give a slice step and whose low 13 bits give z.
                                short relDepth  = polyData[2];
                                short relDepth1 = polyData[4];
                                short relDepth2 = polyData[6];
                                // the top two bits select the lane of the vertex relative to this lane
                                int step1 = relDepth >> 14;
                                // The arithmetic shift yields -2..1: 0 and 1 mean this slice or
                                // the next, while -1 and -2 map to lane+3 and lane+2. For example
                                // 0x4005 gives step 1 and z 5; bit 13 is dropped by the 8191 mask.
                                int lane1 = step1 >= 0 ? lane + step1 : lane + (4 + step1);
                                int ly1 = relDepth & 8191;
                                int step2 = relDepth1 >> 14;
                                int lane2 = step2 >= 0 ? lane + step2 : lane + (4 + step2);
                                int ly2 = relDepth1 & 8191;
                                int step3 = relDepth2 >> 14;
                                int lane3 = step3 >= 0 ? lane + step3 : lane + (4 + step3);
                                int ly3 = relDepth2 & 8191;
                                int lx1 = polyData[1];
                                int lx2 = polyData[3];
                                int lx3 = polyData[5];
                                int px1;
                                int px2;
                                int px3;
                                if (objWidth != 0) {
                                    px1 = (-lx1) + worldX[lane1];
                                    px2 = (-lx2) + worldX[lane2];
                                    px3 = (-lx3) + worldX[lane3];
                                } else {
                                    px1 = lx1 + worldX[lane1];
                                    px2 = lx2 + worldX[lane2];
                                    px3 = lx3 + worldX[lane3];
                                }
                                // All three divisors are checked because each vertex may sit on a
                                // different slice with its own depth.
                                if (depths[lane2] != 0 && depths[lane1] != 0 && depths[lane3] != 0) {
                                    int pa = (focalLength << 16) / depths[lane1];
                                    int pb = (focalLength << 16) / depths[lane2];
                                    int pc = (focalLength << 16) / depths[lane3];
                                    int psx1 = 120 + ((px1 * pa) >> 16);
                                    int psx2 = 120 + ((px2 * pb) >> 16);
                                    int psx3 = 120 + ((px3 * pc) >> 16);
                                    int psy1 = groundY - (((ly1 + worldZ[lane1]) * pa) >> 16);
                                    int psy2 = groundY - (((ly2 + worldZ[lane2]) * pb) >> 16);
                                    int psy3 = groundY - (((ly3 + worldZ[lane3]) * pc) >> 16);
                                    graphics.setColor(triColor);
                                    drawFilledTriangle(psx1, psy1, psx2, psy2, psx3, psy3);
                                }
                            } else if (polyData[0] == 3) {
                                // A line runs between two end points, each on this slice or the
                                // next; the second operand of each pair carries the slice flag in
                                // its sign bit.
                                int edLane1 = lane;
                                int edLane2 = lane;
                                int relDepth1 = polyData[2];
                                int relDepth2 = polyData[4];
                                // bit 15 moves the end point to the next lane
                                if ((relDepth1 & -32768) != 0) {
                                    edLane1++;
                                    relDepth1 = polyData[2] - (-32768);
                                }
                                if ((relDepth2 & -32768) != 0) {
                                    edLane2++;
                                    relDepth2 = polyData[4] - (-32768);
                                }
                                int px1;
                                int px2;
                                if (objWidth != 0) {
                                    px1 = (-polyData[1]) + worldX[edLane1];
                                    px2 = (-polyData[3]) + worldX[edLane2];
                                } else {
                                    px1 = polyData[1] + worldX[edLane1];
                                    px2 = polyData[3] + worldX[edLane2];
                                }
                                // The empty branch skips the line when either end lies at depth 0,
                                // which would divide by zero.
                                if (depths[edLane2] == 0
                                        || depths[edLane1] == 0) {
                                } else {
                                    int pa = (focalLength << 16) / depths[edLane1];
                                    int pb = (focalLength << 16) / depths[edLane2];
                                    int psx1 = 120 + ((px1 * pa) >> 16);
                                    int psx2 = 120 + ((px2 * pb) >> 16);
                                    int psy1 = groundY - (((relDepth1 + worldZ[edLane1]) * pa) >> 16);
                                    int psy2 = groundY - (((relDepth2 + worldZ[edLane2]) * pb) >> 16);
                                    graphics.setColor(triColor);
                                    graphics.drawLine(psx1, psy1, psx2, psy2);
                                }
                            } else if (polyData[0] == 4) {
                                // Side bit 1 draws a wall at +y1 from the slice centre and bit 2 a
                                // wall at -y1, each spanning from this slice to lane+1 and out to
                                // the screen edge.
                                int side = polyData[1];
                                int y1 = polyData[2];
                                if (objWidth != 0) {
                                    // mirrored: swap the left and right side bits
                                    side = ((side & 1) << 1) | ((side & 2) >> 1);
                                }
                                if (depths[lane] == 0) {
                                } else if (depths[lane + 1] == 0) {
                                } else {
                                    int pa = (focalLength << 16) / depths[lane];
                                    int pb = (focalLength << 16) / depths[lane + 1];
                                    // sy1 is the row of the slice itself and sy2 the row of
                                    // lane+1, so the wall covers the vertical range between them.
                                    int sy1 = groundY - ((worldZ[lane] * pa) >> 16);
                                    int sy2 = groundY - ((worldZ[lane + 1] * pb) >> 16);
                                    graphics.setColor(triColor);
                                    if ((side & 1) != 0) {
                                        int sx1 = 120 + (((y1 + worldX[lane]) * pa) >> 16);
                                        int sx2 = 120 + (((y1 + worldX[lane + 1]) * pb) >> 16);
                                        int lx  = 0;
                                        int ry  = 0;
                                        // The outer of the two projected edges (larger x) becomes
                                        // the triangle's corner. The triangle fills the slanted
                                        // inner edge, and the rectangle fills from there to column
                                        // 240.
                                        if (sx1 > sx2) {
                                            lx = sx1;
                                            ry = sy2;
                                        } else {
                                            lx = sx2;
                                            ry = sy1;
                                        }
                                        drawFilledTriangle(sx2, sy2, lx, ry, sx1, sy1);
                                        fillClippedRect(lx, sy2, 240 - lx, sy1 - sy2);
                                    }
                                    if ((side & 2) != 0) {
                                        // Mirror of the right-hand case: the smaller x is taken as
                                        // the outer corner, and the rectangle fills back to column
                                        // 0.
                                        int sx1 = 120 + (((-y1 + worldX[lane]) * pa) >> 16);
                                        int sx2 = 120 + (((-y1 + worldX[lane + 1]) * pb) >> 16);
                                        int lx  = 0;
                                        int ry  = 0;
                                        if (sx1 < sx2) {
                                            lx = sx1;
                                            ry = sy2;
                                        } else {
                                            lx = sx2;
                                            ry = sy1;
                                        }
                                        drawFilledTriangle(sx2, sy2, lx, ry, sx1, sy1);
                                        fillClippedRect(0, sy2, lx - 0, sy1 - sy2);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            {
                // Category 8192 draws a side panel: a front face at this slice's depth and a side
                // face reaching back to a point at depth + angles[lane].
                int subType = objectKinds[laneIdx] & 61440;  // high nibble
                if (subType == 8192) {
                    int objWidth = objectKinds[laneIdx] & 2048;
                    int objId = objectKinds[laneIdx] & 2047;
                    // The panel sits outlineWidth + bonusTimer from the slice centre; mirrored
                    // objects negate both offsets to sit on the other side.
                    int baseProj = outlineWidth + carCount;
                    int sideProj = itemIds[objId];
                    if (objWidth != 0) {
                        baseProj *= -1;
                        sideProj *= -1;
                    }
                    int x1 = baseProj + worldX[lane];
                    int x2 = baseProj + sideProj + worldX[lane];
                    int y1 = 0 + worldZ[lane];
                    int y2 = itemTypes[objId] + worldZ[lane];
                    int perspDepth = depths[lane];
                    int shadeAlpha;
                    if (perspDepth >= fogStart) {
                        shadeAlpha = ((perspDepth - fogStart) * 255) / (16000 - fogStart);
                    } else {
                        shadeAlpha = 0;
                    }
                    if (perspDepth > 500) {
                        int perspScale = (focalLength << 16) / perspDepth;
                        int x1Proj = 120 + ((x1 * perspScale) >> 16);
                        int x2Proj = 120 + ((x2 * perspScale) >> 16);
                        int y1Proj = groundY - ((y1 * perspScale) >> 16);
                        int y2Proj = groundY - ((y2 * perspScale) >> 16);
                        // back edge of the side face, projected at a greater depth
                        int perspScale2 = (focalLength << 16) / (perspDepth + laneFlags[lane]);
                        // cx, cy1 and cy2 are the back edge's column and rows; perspDepth +
                        // angles[lane] must not be zero.
                        int cx = 120 + (((x1 + angles[lane]) * perspScale2) >> 16);
                        int cy1 = groundY - (((y1 + laneKind[lane]) * perspScale2) >> 16);
                        int cy2 = groundY - (((y2 + laneKind[lane]) * perspScale2) >> 16);
                        // When the front face runs left to right on screen, the side face is
                        // tinted with white by highlightShade; otherwise the next branch tints it
                        // toward black by shadeDark.
                        if (x1Proj <= x2Proj) {
                            int baseColor = blendColor(pathFlags[objId], 16777215, currentZ);
                            if (shadeAlpha != 0) {
                                baseColor = blendColor(fadeColor, baseColor, shadeAlpha);
                            }
                            graphics.setColor(baseColor);
                            // The side face between column cx and column x1Proj is made of two
                            // triangles for the slanted top and bottom plus a rectangle for the
                            // middle.
                            drawFilledTriangle(
                                cx,
                                cy2,
                                
                                x1Proj,
                                y2Proj,

                                x1Proj,
                                cy2);
                            drawFilledTriangle(
                                cx,
                                cy1,
                                
                                x1Proj,

                                y1Proj,
                                
                                x1Proj,
                                cy1);
                            
                            fillClippedRect(cx, cy2, x1Proj - cx, cy1 - cy2);
                            // The front face's colour is blended toward black by enemyMaxCount and
                            // then by the fog amount, so it can differ from the side face.
                            int outlineColor = blendColor(pathFlags[objId], 0, currentX);
                            if (shadeAlpha != 0) {
                                outlineColor = blendColor(fadeColor, outlineColor, shadeAlpha);
                            }
                            graphics.setColor(outlineColor);
                            fillClippedRect(x1Proj, y2Proj, x2Proj - x1Proj, y1Proj - y2Proj);
                        } else {
                            int itemColor = blendColor(pathFlags[objId], 0, currentY);
                            if (shadeAlpha != 0) {
                                itemColor = blendColor(fadeColor, itemColor, shadeAlpha);
                            }
                            graphics.setColor(itemColor);
                            drawFilledTriangle(x1Proj, y2Proj, cx, cy2, x1Proj, cy2);
                            drawFilledTriangle(x1Proj, y1Proj, cx, cy1, x1Proj, cy1);
                            // The extra pixel of width closes a gap at the right edge of the
                            // middle rectangle.
                            fillClippedRect(x1Proj, cy2, cx - x1Proj + 1, cy1 - cy2);
                            int outlineColor = blendColor(pathFlags[objId], 0, currentX);
                            if (shadeAlpha != 0) {
                                outlineColor = blendColor(fadeColor, outlineColor, shadeAlpha);
                            }
                            graphics.setColor(outlineColor);
                            fillClippedRect(x2Proj, y2Proj, x1Proj - x2Proj, y1Proj - y2Proj);
                        }
                    }
                } else if ((buttonIds[lane] & 3) == 2) {
                    int leftX = buttonStates[lane];
                    int rightX = buttonXs[lane];
                    int topY = buttonYs[lane];
                    int bottomY = itemLevels[lane];
                    int topColor;
                    int bottomColor;
                    if ((laneOffsets[lane] & 1) == 0) {
                        topColor = speedTier;
                        bottomColor = gripTier;
                    } else {
                        topColor = accelTier;
                        bottomColor = armorTier;
                    }
                    int shade = (buttonIds[lane] >> 8) & 255;
                    if (shade != 0) {
                        topColor = blendColor(fadeColor, topColor, shade);
                        bottomColor = blendColor(fadeColor, bottomColor, shade);
                    }
                    graphics.setColor(topColor);
                    // A slice whose previous slice has no band fills from clipTop down. Otherwise
                    // it joins to the previous slice's edges with rectangles and triangles.
                    // Testing lane <= 0 first prevents reading index -1.
                    if (lane <= 0 || buttonIds[lane - 1] == 0) {
                        fillClippedRect(0, clipTop, leftX, topY - clipTop);
                        fillClippedRect(rightX, clipTop, 240 - rightX, topY - clipTop);
                        graphics.setColor(bottomColor);
                        fillClippedRect(leftX, clipTop, rightX - leftX, bottomY - clipTop);
                    } else {
                        int prevLeft = buttonStates[lane - 1];
                        int prevRight = buttonXs[lane - 1];
                        int prevTop = buttonYs[lane - 1];
                        int prevBottom = itemLevels[lane - 1];
                        fillClippedRect(prevLeft, prevBottom, leftX - prevLeft, topY - prevBottom);
                        fillClippedRect(rightX, prevBottom, prevRight - rightX, topY - prevBottom);
                        graphics.fillTriangle(prevLeft, topY, leftX, topY, prevLeft, prevTop);
                        graphics.fillTriangle(prevRight, topY, rightX, topY, prevRight, prevTop);
                        graphics.setColor(bottomColor);
                        fillClippedRect(leftX, prevBottom, rightX - leftX, bottomY - prevBottom);
                        graphics.fillTriangle(prevLeft, prevBottom, leftX, bottomY, leftX, prevBottom);
                        graphics.fillTriangle(prevRight, prevBottom, rightX, bottomY, rightX, prevBottom);
                    }
                } else if  ((buttonIds[lane] & 3) == 1) {
                    int leftX = buttonStates[lane];
                    int rightX = buttonXs[lane];
                    int topY = buttonYs[lane];
                    int bottomY = itemLevels[lane];
                    // spreadX widens the band by perspA thousandths of its width: leftX 80, rightX
                    // 160 and perspA 250 give spread 20, so the band spans 60..180.
                    int spreadX = (rightX - leftX) * nitroTier / 1000;
                    // dropY scales the band height by flashTimer / musicIndex, so musicIndex must
                    // be non-zero when any slice uses band type 1.
                    int dropY = (topY - bottomY) * tierPoints / tierCost;
                    int left = leftX - spreadX;
                    int right = rightX + spreadX;
                    int baseY = topY;
                    int raisedY = topY - dropY;
                    int currentColor = boostTier;
                    int shade2 = (buttonIds[lane] >> 8) & 255;
                    if (shade2 != 0) {
                        currentColor = blendColor(fadeColor, currentColor, shade2);
                    }
                    graphics.setColor(currentColor);
                    fillClippedRect(left, raisedY, leftX - left, baseY - raisedY);
                    fillClippedRect(rightX, raisedY, right - rightX, baseY - raisedY);
                    fillClippedRect(leftX, raisedY, rightX - leftX, bottomY - raisedY);
                }
            }

            // The clip is reset without the per-slice limit so that actors are not cut at
            // clipLimits[lane].
            setTrackClip();

            if (carWidths[lane] > 0) {
                // Slices beyond 12 skip their actors and, through continue, the sprite step below
                // as well.
                if (lane > 12) {
                    continue;
                }
                for (int drawId = 0; drawId < carWidths[lane]; drawId++) {
                    // The low 12 bits choose an actor array and the bits above give its index, so
                    // 0x2002 draws enemies[2]; codes 0, 3, 5 and 6 must match exactly.
                    short drawType = carFrames2[lane][drawId];
                    if (drawType == 0) {
                        player.renderFrame(lane);
                    } else if ((drawType & 4095) == 2) {
                        enemies[drawType >> 12].render(lane);
                    } else if ((drawType & 4095) == 1) {
                        rivals[drawType >> 12].render(lane);
                    } else if (drawType == 3) {
                        chaser.render(lane);
                    } else if (drawType == 5) {
                        escort.render(lane);
                    } else if ((drawType & 4095) == 4) {
                        pickups[drawType >> 12].render(lane);
                    } else if (drawType == 6) {
                        pickup.render(lane);
                    }
                }
            }

            // The per-slice limit is applied again so the sprite is cut at clipLimits[lane] like
            // the background.
            setTrackClip();
            intersectClip(0, clipTop, 240, clipLimits[lane] - clipTop);
            if ((objectKinds[laneIdx] & 61440) == 12288 && lane < 12) {
                int objWidth = objectKinds[laneIdx] & 2048;
                int objId = objectKinds[laneIdx] & 2047;
                // The sprite's lateral offset comes from objectPositions; the low byte of counters
                // selects its height, scale and sprite row, and bit 7 hides it.
                int r = objectPositions[objId];
                int l = counters[objId] & 255;
                if ((l & 128) == 0) {
                    int projectileX = r + worldX[lane];
                    // Adding 500 to the depth means the check below passes only when depths[lane]
                    // is positive.
                    int projectileDepth = depths[lane] + 500;
                    int projectileY = worldZ[lane] + posY[l];
                    if (projectileDepth > 500) {
                        int screenX;
                        int screenY;
                        int projectileSize;
                        int scaledSrcW;
                        int scaledSrcH;
                        int scaledFillW;
                        int scaledFillH;
                        // Unlike the 16.16 scale above, these positions use direct integer
                        // division by the depth.
                        screenX = 120 + (projectileX * focalLength) / projectileDepth;
                        screenY = groundY - (projectileY * focalLength) / projectileDepth;
                        // 512 means full size: for example a size of 256 halves a 40-pixel width
                        // to 20, and results below 1 are raised to 1.
                        projectileSize = (segmentCurves[l] * focalLength) / projectileDepth;
                        // below 512 the sprite is shrunk, never to less than one pixel
                        if (projectileSize < 512) {
                            scaledSrcW = (spriteWidths[5 + l][0] * projectileSize) >> 9;
                            scaledSrcH = (spriteHeights[5 + l][0] * projectileSize) >> 9;
                            scaledFillW = (animTable2[5 + l][0] * projectileSize) >> 9;
                            scaledFillH = (spriteOffsetY[5 + l][0] * projectileSize) >> 9;
                            if (scaledSrcW < 1) {
                                scaledSrcW = 1;
                            }
                            if (scaledSrcH < 1) {
                                scaledSrcH = 1;
                            }
                        } else {
                            scaledSrcW = spriteWidths[5 + l][0];
                            scaledSrcH = spriteHeights[5 + l][0];
                            scaledFillW = animTable2[5 + l][0];
                            scaledFillH = spriteOffsetY[5 + l][0];
                        }
                        // The sprite's source dimensions, scaled dimensions, mirror flag and the
                        // slice's clip row are all passed, so mirrored objects draw flipped.
                        drawScaledPixels(frameDelays, frameTable[5 + l][0], scaledSrcW, scaledSrcH, spriteWidths[5 + l][0], spriteHeights[5 + l][0], screenX, screenY, scaledFillW, scaledFillH, objWidth, clipLimits[lane]);
                    }
                }
            }
        }
        // Leaves the unrestricted clip in place so drawing after drawScene is not limited to the
        // last slice's rows.
        setTrackClip();
    }

    /**
     * Runs one frame of the state machine: advances the frame timers, then draws the current
     * state and reacts to its input.
     */
    public static void runUpdate() {
        // Reset every frame so the states that read it call checkSoftkeyTap at most once; 1 acts
        // like confirm and -1 like back.
        int softkeyLeft = 0;
        frameToggle = !frameToggle;
        // The clock difference becomes frameTime; frames read at 1000 and 1045 ms give 45 ms.
        currentTime = lastFrameTime;
        lastFrameTime = System.currentTimeMillis();
        frameTime = (int) (lastFrameTime - currentTime);
        elapsedTicks += (long) frameTime;
        blinkTimer++;
        // Stops at -1, which is how the other code recognises that no transition is running.
        if (cacheWidth >= 0) {
            cacheWidth--;
        }
        // keep the menu music going while browsing the menus
        if (currentStateId < 41 && currentStateId > 5 && (currentStateId < 12 || currentStateId > 17)
                && currentStateId != 32 && currentStateId != 33) {
            // Menu states 6 to 40, apart from the car screens 12 to 17 and the unlock screen 32
            // and 33, loop track 0. When sound stops, musicRestartDelay counts five silent frames
            // before the restart, and no restart happens while cacheWidth is still counting.
            if (!isMusicPlaying()) {
                if (cacheWidth < 0 && --musicRestartDelay < 0) {
                    playSound(0, 1);
                }
            } else {
                musicRestartDelay = 5;
            }
        }
        // The car screens 12 to 17 loop track 1 with the same five-frame delay.
        if (currentStateId >= 12 && currentStateId <= 17) {
            if (!isMusicPlaying()) {
                if (cacheWidth < 0 && --musicRestartDelay < 0) {
                    playSound(1, 0);
                }
            } else {
                musicRestartDelay = 5;
            }
        }
        // Keys and sound are refreshed before the state runs, so every key test below sees this
        // frame's input.
        updateInputState();
        updatePointerState();
        // The label lets the pause menu's inner switch leave the whole state switch with break
        // update.
        update:
        switch (currentStateId) {
            // First frame after start: cacheWidth 40 holds back the menu music, and when
            // persistSettings(false) returns false the settings are written with persistSettings(true).
            case 0:
                cacheWidth = 40;
                currentStateId = 1;
                activeScreen = 0;
                if (!persistSettings(false)) {
                    persistSettings(true);
                }
                // fall through to the loading screen
            case 1:
            case 2:
            case 3:
            case 54: {
                // On a first frame the screen is cleared and fonts rebuilt. States 1 and 2 run the
                // loading steps with the flag true; states 3 and 54, entered from the help and
                // promotion screens, with false.
                if (exitRequested) {
                    setClipRect(0, 0, 240, 320);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 240, 320);
                    loadFont();
                    activeScreen = 0;
                    if (currentStateId != 3 && currentStateId != 54) {
                        unloadGroup(true);
                    } else {
                        unloadGroup(false);
                    }
                }
                // Step 0 of the first load shows the splash image, loading it from the pack if
                // needed.
                if (currentStateId == 1 && activeScreen == 0) {
                    if (frameImages[0][0] == null) {
                        loadImage("/SPRITE.pak", 0, 0, 1);
                    }
                    setClipRect(0, 0, 240, 320);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 240, 320);
                    drawImage(frameImages[0][0], 120, 160, 3);
                }
                // One step per frame, so 19 steps take 19 frames and the bar shows currentLevel
                // out of 19.
                if (currentStateId != 3 && currentStateId != 54) {
                    loadGroup(activeScreen++, true);
                } else {
                    loadGroup(activeScreen++, false);
                }
                drawProgressBar(120, 308, activeScreen, 19);
                // After the last step the starting state picks the next screen: 1 goes to the
                // splash, 54 and 3 to the main menu with entry 3 or 5 highlighted, and 2 (after a
                // race) to the results screen of type stateFlags[2] (0 to 24, 1 to 26, 2 to 28, 3
                // to 30) when carsLoaded is set, else the main menu.
                if (activeScreen == 19) {
                    int startItem = 0;
                    if (currentStateId == 1) {
                        currentStateId = 4;
                        selectedItem = 0;
                        lastKeyTime = System.currentTimeMillis() + 3000L;
                    } else if (currentStateId == 54) {
                        currentStateId = 8;
                        startItem = 3;
                    } else if (currentStateId == 3) {
                        currentStateId = 8;
                        startItem = 5;
                    } else if (currentStateId == 2) {
                        glyphRenderer.data = buttonSprites[1];
                        glyphRenderer.palette = 0;
                        if (carsLoaded) {
                            if (stateFlags[2] == 0) {
                                currentStateId = 24;
                            } else if (stateFlags[2] == 1) {
                                currentStateId = 26;
                            } else if (stateFlags[2] == 2) {
                                currentStateId = 28;
                            } else if (stateFlags[2] == 3) {
                                currentStateId = 30;
                            }
                            cacheWidth = 1;
                        } else {
                            currentStateId = 8;
                        }
                        reset();
                        carsLoaded = false;
                    }
                    System.gc();
                    // Entering the main menu starts a fresh history with state 8 at the bottom and
                    // clears all race setup.
                    if (currentStateId == 8) {
                        selectedItem = startItem;
                        stackDepth = 0;
                        stateStack[stackDepth] = currentStateId;
                        for (int i = 0; i < 12; i++) {
                            stateFlags[i] = 0;
                        }
                        sliceFrame(1, 1, 1);
                    }
                }
                break;
            }
            case 4:
                // Redraws the splash each frame until lastKeyTime, three seconds after loading;
                // then sprite 0 is freed and the sound prompt follows in the same frame.
                if (System.currentTimeMillis() < lastKeyTime) {
                    exitRequested = false;
                    setClipRect(0, 0, 240, 320);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 240, 320);
                    drawImage(frameImages[0][0], 120, 160, 3);
                    break;
                }
                clearImages(0);
                System.gc();
                currentStateId = 5;
                // fall through
            case 5: {
                // sound on / off prompt
                setClipRect(0, 0, 240, 320);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 320);
                drawText(fontData[91], 0, 120, 80, 17);
                drawSoftkeys(-1, 88);
                for (int i = 0; i < 2; i++) {
                    drawText(fontData[87 - i], 0, 110, 160 + fontWidths[0][1] * i, 20);
                    if (i == selectedItem) {
                        drawText(fontData[1], 0, 105, 160 + fontWidths[0][1] * i, 24);
                    }
                }
                // Pointer taps are checked first and the softkey only when the pointer gave 0; a
                // result of 1 confirms.
                int tap = handleTouchArea(0, 1, 100, 55, 162, fontWidths[0][1], fontWidths[0][1], 2, 1);
                if (tap == 0) {
                    tap = handleSoftkeyPress(0, 1);
                }
                // 0x201 moves up and 0x8002 down, wrapping between the two entries; each move ends
                // the frame, so a move and a confirm never happen together.
                if ((~heldKeys & inputMask & 0x201) != 0) {
                    selectedItem = selectedItem == 0 ? 1 : selectedItem - 1;
                    break;
                }
                if ((~heldKeys & inputMask & 0x8002) != 0) {
                    selectedItem = selectedItem == 1 ? 0 : selectedItem + 1;
                    break;
                }
                if ((~heldKeys & inputMask & 0x1010) == 0 && (~heldKeys & inputMask & 0x200000) == 0 && tap != 1) {
                    break;
                }
                // The first entry sets optionIndex to 1, the second to 0; both go on to the title
                // screen.
                if (selectedItem == 0) {
                    optionIndex = 1;
                } else {
                    optionIndex = 0;
                }
                glyphRenderer.data = buttonSprites[1];
                glyphRenderer.palette = 0;
                currentStateId = 6;
                selectedItem = 0;
                break;
            }
            case 6:
                sliceFrame(1, 0, 1);
                reset();
                currentStateId = 7;
                // fall through
            case 7: {
                // title screen
                setClipRect(0, 0, 240, 320);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 6);
                fillClippedRect(0, 270, 240, 30);
                fillClippedRect(0, 300, 240, 20);
                drawImage(frameImages[1][0], 120, 6, 17);
                drawSeparator(0, 283);
                // The prompt shows for two frames and hides for two.
                if ((blinkTimer & 2) != 0) {
                    drawText(fontData[92], 1, 120, 282, 17);
                }
                // Any key or pointer tap continues to the main menu, resetting history and race
                // setup just as the end of loading does.
                if (!hasKeysHeld() && getReleaseState() != 1) {
                    break;
                }
                playSound(9, 1);
                currentStateId = 8;
                selectedItem = 0;
                stackDepth = 0;
                stateStack[stackDepth] = currentStateId;
                for (int i = 0; i < 12; i++) {
                    stateFlags[i] = 0;
                }
                clearImages(1);
                System.gc();
                sliceFrame(1, 1, 1);
                break;
            }
            case 8: {
                // Renders 16 images once: 0 to 7 for the entries (entry 3 always in palette 2) and
                // 8 to 15 in palette 2 for the highlighted copy, so drawing picks index i or i +
                // 8.
                iconImages = new Image[16];
                try {
                    splashImage = Image.createImage("/menu_new.png");
                } catch (Exception ignored) {}
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 0;
                for (int i = 0; i < 8; i++) {
                    int textIndex = 2 + i;
                    if (i == 3) {
                        glyphRenderer.data = buttonSprites[0];
                        glyphRenderer.palette = 2;
                        iconImages[i] = renderTextImage(fontData[textIndex], 0, 20);
                        glyphRenderer.data = buttonSprites[0];
                        glyphRenderer.palette = 0;
                    } else {
                        iconImages[i] = renderTextImage(fontData[textIndex], 0, 20);
                    }
                }
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 2;
                for (int i = 8; i < 16; i++) {
                    iconImages[i] = renderTextImage(fontData[2 + i - 8], 0, 20);
                }
                reset();
                currentStateId = 9;
                // An 11-frame transition keeps the cursor hidden while the menu appears.
                cacheWidth = 11;
                bossSpawned = false;
            }
            // fall through
            case 9: {
                // main menu
                setClipRect(0, 0, 240, 320);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 0);
                fillClippedRect(0, 269, 240, 31);
                drawLoadingScreen(120, 5);
                drawSeparator(0, 283);
                drawSoftkeys(-1, 88);
                if (cacheWidth < 1) {
                    drawSelectionBar(32, 85, fontWidths[0][1] + 2, true);
                }
                for (int i = 0; i < 8; i++) {
                    int imageIndex = i == selectedItem ? i + 8 : i;
                    drawImage(iconImages[imageIndex], 43 + scrollOffset(i), 85 + (fontWidths[0][1] + 2) * i, 6);
                    // Until the promotion entry has been opened (adVisited 0), a badge beside
                    // entry 3 flips every 500 ms of clock time, independent of the frame rate.
                    if (splashStep == 0 && imageIndex == 3) {
                        if (System.currentTimeMillis() - splashTime > 500L) {
                            splashDone = !splashDone;
                            splashTime = System.currentTimeMillis();
                        }
                        if (!splashDone) {
                            drawImage(splashImage, 43 + scrollOffset(i) + 165, 85 + (fontWidths[0][1] + 2) * i, 6);
                        }
                    }
                }
                // Keys first, then the pointer, then the softkey, each only when the previous
                // returned 0; a positive result opens the highlighted entry and pushes it on the
                // history.
                int choice = handleKeyPress(8, 1);
                if (choice == 0) {
                    choice = handleTouchArea(0, 1, 10, 220, 85 - (fontWidths[0][1] >> 1), fontWidths[0][1] + 2,
                            fontWidths[0][1], 8, 5);
                }
                if (choice == 0) {
                    choice = handleSoftkeyPress(0, 1);
                }
                int arrowTap = handleMenuTouch(7, 0);
                if (choice > 0) {
                    // Entries open: 0 quick race (41), 1 mode selection (10), 2 car list (12), 3
                    // promotion screen (50, marked visited and saved), 4 options (22), 5 help
                    // (34), 6 credits (38), 7 quit prompt (40).
                    switch (selectedItem) {
                        case 0:
                            currentStateId = 41;
                            break;
                        case 1:
                            currentStateId = 10;
                            break;
                        case 2:
                            currentStateId = 12;
                            break;
                        case 3:
                            splashStep = 1;
                            persistSettings(true);
                            currentStateId = 50;
                            break;
                        case 4:
                            currentStateId = 22;
                            break;
                        case 5:
                            currentStateId = 34;
                            break;
                        case 6:
                            currentStateId = 38;
                            break;
                        case 7:
                            currentStateId = 40;
                            break;
                        default:
                            break;
                    }
                    pushScreen();
                    break;
                }
                if (choice == 0) {
                    // hidden key sequence that unlocks the cheats
                    switch (frameWidth) {
                        case 0:
                            if ((~heldKeys & inputMask & 0x4000) != 0) {
                                frameWidth++;
                                break;
                            }
                            if ((~heldKeys & inputMask & 0x400) == 0 && (~heldKeys & inputMask & 0x10000) == 0
                                    && (~heldKeys & inputMask & 0x100) == 0) {
                                if (arrowTap == 16384) {
                                    frameWidth++;
                                    break;
                                }
                                if (arrowTap != 1024 && arrowTap != 65536 && arrowTap != 256) {
                                    break;
                                }
                                frameWidth = 0;
                                break;
                            }
                            frameWidth = 0;
                            break;
                        case 1:
                            if ((~heldKeys & inputMask & 0x400) != 0) {
                                frameWidth++;
                                break;
                            }
                            if ((~heldKeys & inputMask & 0x4000) == 0 && (~heldKeys & inputMask & 0x10000) == 0
                                    && (~heldKeys & inputMask & 0x100) == 0) {
                                if (arrowTap == 1024) {
                                    frameWidth++;
                                    break;
                                }
                                if (arrowTap != 16384 && arrowTap != 65536 && arrowTap != 256) {
                                    break;
                                }
                                frameWidth = 0;
                                break;
                            }
                            frameWidth = 0;
                            break;
                        case 2:
                            if ((~heldKeys & inputMask & 0x10000) != 0) {
                                frameWidth++;
                                break;
                            }
                            if ((~heldKeys & inputMask & 0x400) == 0 && (~heldKeys & inputMask & 0x4000) == 0
                                    && (~heldKeys & inputMask & 0x100) == 0) {
                                if (arrowTap == 65536) {
                                    frameWidth++;
                                    break;
                                }
                                if (arrowTap != 1024 && arrowTap != 16384 && arrowTap != 256) {
                                    break;
                                }
                                frameWidth = 0;
                                break;
                            }
                            frameWidth = 0;
                            break;
                        case 3:
                            if ((~heldKeys & inputMask & 0x100) != 0) {
                                frameWidth++;
                                break;
                            }
                            if ((~heldKeys & inputMask & 0x400) == 0 && (~heldKeys & inputMask & 0x10000) == 0
                                    && (~heldKeys & inputMask & 0x4000) == 0) {
                                if (arrowTap == 256) {
                                    frameWidth++;
                                    break;
                                }
                                if (arrowTap != 1024 && arrowTap != 65536 && arrowTap != 16384) {
                                    break;
                                }
                                frameWidth = 0;
                                break;
                            }
                            frameWidth = 0;
                            break;
                        // Final step: 0x100 again unlocks every car, track, mode and upgrade and
                        // sets money to 10,000,000; 0x400 instead adds 10,000; 0x4000 or 0x10000
                        // resets. Both rewards save the profile.
                        case 4:
                            if ((~heldKeys & inputMask & 0x100) == 0 && arrowTap != 256) {
                                if ((~heldKeys & inputMask & 0x400) == 0 && arrowTap != 1024) {
                                    if ((~heldKeys & inputMask & 0x4000) == 0 && (~heldKeys & inputMask & 0x10000) == 0) {
                                        break;
                                    }
                                    frameWidth = 0;
                                    break;
                                }
                                playSound(9, 1);
                                muted = true;
                                frameWidth = 0;
                                money += 10000;
                                persistSettings(true);
                                break;
                            }
                            playSound(9, 1);
                            keyPressedC = true;
                            frameWidth = 0;
                            money = 10000000;
                            cursorX = 6;
                            cursorY = 6;
                            cameraX2 = 4;
                            for (int i = 0; i < 6; i++) {
                                bestTimes[i] = -1;
                            }
                            persistSettings(true);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 10: {
                // Modes at or beyond cursorX are locked: palette 1 and a "^ " prefix. Images 4 to
                // 7 are highlighted copies, 8 to 11 the wrapped descriptions and 12 the title.
                iconImages = new Image[13];
                for (int i = 0; i < 4; i++) {
                    if (i < cameraX2) {
                        glyphRenderer.data = buttonSprites[0];
                        glyphRenderer.palette = 0;
                    } else {
                        glyphRenderer.data = buttonSprites[0];
                        glyphRenderer.palette = 1;
                    }
                    int textIndex = 11 + i;
                    if (i < cameraX2) {
                        iconImages[i] = renderTextImage(fontData[textIndex], 0, 20);
                    } else {
                        String label = new StringBuffer().append("^ ")
                                .append(new String(fontData[textIndex])).toString();
                        iconImages[i] = createTextImage(label, 0, 20);
                    }
                }
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 2;
                for (int i = 4; i < 8; i++) {
                    iconImages[i] = renderTextImage(fontData[11 + i - 4], 0, 20);
                }
                glyphRenderer.data = buttonSprites[1];
                glyphRenderer.palette = 0;
                int i;
                // i is 12 when this loop ends, so the title goes into the last slot.
                for (i = 8; i < 12; i++) {
                    byte[] wrapped = wrapText(fontData[39 + i - 8], 1, 224, 72);
                    iconImages[i] = renderTextImage(wrapped, 1, 17);
                }
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 0;
                iconImages[i] = renderTextImage(fontData[10], 0, 20);
                reset();
                currentStateId = 11;
                cacheWidth = 11;
            }
            // fall through
            case 11: {
                // game mode selection
                setClipRect(0, 0, 240, 320);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 0);
                fillClippedRect(0, 269, 240, 31);
                drawLoadingScreen(120, 5);
                drawSeparator(0, 203);
                fillClippedRect(0, 204, 240, 80);
                drawSeparator(0, 283);
                drawSoftkeys(84, 88);
                drawImage(iconImages[12], 120, 60, 17);
                if (cacheWidth < 1) {
                    drawSelectionBar(32, 100, fontWidths[0][1] + 2, true);
                    drawImage(iconImages[8 + selectedItem], 120, 244, 3);
                }
                // Highlighting a mode clears its new bit, so only unseen modes blink.
                if ((bestDistance & 1 << selectedItem) != 0) {
                    bestDistance &= ~(1 << selectedItem);
                }
                for (int i = 0; i < 4; i++) {
                    int imageIndex = i == selectedItem ? i + 4 : i;
                    if ((bestDistance & 1 << i) != 0 && (blinkTimer & 2) != 0) {
                        altMenuState.data = buttonSprites[3];
                        altMenuState.setSequence(14);
                        altMenuState.drawFrame(28, 100 + (fontWidths[0][1] + 2) * i);
                    }
                    // Locked modes are drawn 16 px further left to make room for the prefix.
                    drawImage(iconImages[imageIndex], 43 + scrollOffset(i) - (i < cameraX2 ? 0 : 16),
                            100 + (fontWidths[0][1] + 2) * i, 6);
                }
                // handleMenuKeys is limited to the first cursorX entries, so locked modes cannot
                // be reached by key.
                int choice = handleKeyPress(cameraX2, 3);
                if (choice == 0) {
                    choice = handleTouchArea(0, 1, 43, 100, 100 - (fontWidths[0][1] >> 1), fontWidths[0][1] + 2,
                            fontWidths[0][1], cameraX2, 7);
                }
                if (choice == 0) {
                    choice = handleSoftkeyPress(0, 3);
                }
                if (choice > 0) {
                    // Modes 0 and 2 go to track selection; mode 1 draws a random unlocked track
                    // and goes to prize selection; mode 3 draws a random track and goes straight
                    // to race loading.
                    switch (selectedItem) {
                        case 0:
                            currentStateId = 18;
                            stateFlags[2] = 0;
                            break;
                        case 1:
                            currentStateId = 20;
                            stateFlags[2] = 1;
                            stateFlags[1] = randomRange(0, cursorY);
                            break;
                        case 2:
                            currentStateId = 18;
                            stateFlags[2] = 2;
                            break;
                        case 3:
                            currentStateId = 42;
                            stateFlags[2] = 3;
                            stateFlags[1] = randomRange(0, cursorY);
                            break;
                        default:
                            break;
                    }
                    pushScreen();
                    break;
                }
                if (choice < 0) {
                    popScreen();
                }
                break;
            }
            case 12: {
                // Unlocked cars show their name; locked ones show text 94, a space and
                // bonusThresholds[i] with " $", for example 100000 for car 3. Images 6 to 8 are
                // the statistic captions and 12 the money line.
                iconImages = new Image[13];
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 0;
                for (int i = 0; i < 6; i++) {
                    if (i < cursorX) {
                        iconImages[i] = renderTextImage(fontData[97 + i], 0, 20);
                    } else {
                        String label = new StringBuffer()
                                .append(new String(fontData[94]))
                                .append(" ").append(bonusThresholds[i])
                                .append(" $").toString();
                        iconImages[i] = createTextImage(label, 0, 20);
                    }
                }
                glyphRenderer.data = buttonSprites[1];
                glyphRenderer.palette = 0;
                for (int i = 6; i < 9; i++) {
                    int textIndex = 103 + i - 6;
                    if (textIndex == 106 && !useMetric) {
                        textIndex++;
                    }
                    iconImages[i] = renderTextImage(fontData[textIndex], 1, 20);
                }
                glyphRenderer.data = buttonSprites[2];
                glyphRenderer.palette = 0;
                iconImages[12] = createTextImage(new String(new StringBuffer().append(money)
                        .append(" $").toString()), 2, 20);
                decodeSlots();
                // The list opens on the stored car and colour, and updateCarPart(0) refreshes the
                // part display for it.
                selectedItem = stateFlags[0];
                cameraX = stateFlags[4];
                drawSlots();
                reset();
                currentStateId = 13;
                resetScroll(0);
            }
            // fall through
            case 13: {
                // car selection
                setClipRect(0, 0, 240, 320);
                drawLoadingScreen(120, 16);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 70);
                fillClippedRect(0, 280, 240, 20);
                drawSeparator(0, 283);
                if (selectedItem < cursorX) {
                    drawSoftkeys(84, 88);
                } else {
                    drawSoftkeys(84, -1);
                }
                drawSeparator(0, 15);
                drawSeparator(0, 42);
                drawSeparator(0, 62);
                drawSeparator(0, 94);
                drawSeparator(0, 180);
                drawSeparator(0, 269);
                graphics.setColor(2894892);
                fillClippedRect(0, 64, 240, 29);
                if (selectedItem < cursorX) {
                    // colour swatches of the selected car
                    for (int i = 0; i < carFrames[selectedItem][0][6]; i++) {
                        graphics.setColor(carFrames[selectedItem][33][i]);
                        fillClippedRect(187, 64 + 8 * i, 26, 6);
                        if (i == cameraX) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(0);
                        }
                        graphics.drawRect(187, 64 + 8 * i, 25, 5);
                    }
                }
                drawScrollingImage(iconImages[selectedItem], 40, 27, 6, 0);
                drawCarCard(selectedItem, 58, 74);
                if (selectedItem < cursorX) {
                    altMenuState.data = buttonSprites[5 + selectedItem];
                    altMenuState.setSequence(1);
                    altMenuState.drawFrame(0, 27);
                }
                altMenuState.data = buttonSprites[3];
                // Neighbour arrows wrap over the six cars. An arrow pointing to an unseen new car
                // blinks, otherwise it is always drawn, and a locked neighbour uses palette 2.
                int previousCar = selectedItem == 0 ? 5 : selectedItem - 1;
                if ((bestScore2 & 1 << previousCar) != 0 && (blinkTimer & 2) != 0 || (bestScore2 & 1 << previousCar) == 0) {
                    altMenuState.palette = (byte) (previousCar < cursorX ? 0 : 2);
                    altMenuState.setSequence(0);
                    altMenuState.drawFrame(10, 78);
                }
                int nextCar = selectedItem == 5 ? 0 : selectedItem + 1;
                if ((bestScore2 & 1 << nextCar) != 0 && (blinkTimer & 2) != 0 || (bestScore2 & 1 << nextCar) == 0) {
                    altMenuState.palette = (byte) (nextCar < cursorX ? 0 : 2);
                    altMenuState.setSequence(1);
                    altMenuState.drawFrame(150, 78);
                }
                altMenuState.palette = 0;
                // Statistics are rebuilt only after a car change cleared labels[0], so the string
                // and image work happens once per car.
                if (labels[0] == null) {
                    updateCarLabels(selectedItem);
                    glyphRenderer.data = buttonSprites[1];
                    glyphRenderer.palette = 0;
                    for (int i = 9; i < 12; i++) {
                        iconImages[i] = createTextImage(labels[i - 9], 1, 20);
                    }
                }
                for (int i = 0; i < 3; i++) {
                    drawImage(iconImages[6 + i], 151, 126 + fontWidths[1][1] * i, 10);
                    drawImage(iconImages[9 + i], 151 + fontWidths[0][2], 126 + fontWidths[1][1] * i, 6);
                }
                drawImage(iconImages[12], 240, 270, 24);
                int arrowTap = handleMenuTouch(0, 0);
                int colorTap = handleTouchArea(2, 1, 187, 26, 64, 8, 6, carFrames[selectedItem][0][6], 0);
                int softkeyTap = handleSoftkeyPress(0, 0);
                // This branch is taken when no left or right step happened; it handles colour
                // change, confirm and back for the current car.
                if ((~heldKeys & inputMask & 0x804) == 0 && (~heldKeys & inputMask & 0x2008) == 0 && arrowTap != 2052
                        && arrowTap != 8200) {
                    if ((~heldKeys & inputMask & 0x201) != 0) {
                        if (selectedItem >= cursorX) {
                            break;
                        }
                        // Colour steps wrap over carFrames[car][0][6] colours (with four colours,
                        // up from 0 gives 3), and the paint sprite is reloaded at the new frame.
                        cameraX = cameraX == 0 ? carFrames[selectedItem][0][6] - 1 : cameraX - 1;
                        stateFlags[4] = cameraX;
                        sliceFrame(animSequences[selectedItem][0], cameraX, 1);
                        break;
                    }
                    if ((~heldKeys & inputMask & 0x8002) != 0) {
                        if (selectedItem >= cursorX) {
                            break;
                        }
                        cameraX = cameraX == carFrames[selectedItem][0][6] - 1 ? 0 : cameraX + 1;
                        stateFlags[4] = cameraX;
                        sliceFrame(animSequences[selectedItem][0], cameraX, 1);
                        break;
                    }
                    if (colorTap == 1) {
                        stateFlags[4] = cameraX;
                        sliceFrame(animSequences[selectedItem][0], cameraX, 1);
                        break;
                    }
                    // Without confirm only back (0x500000 or softkey -1) leaves. A locked car left
                    // in stateFlags[0] is replaced by car 0 before this car's sprites are freed.
                    if ((~heldKeys & inputMask & 0x1010) == 0 && (~heldKeys & inputMask & 0x200000) == 0 && softkeyTap != 1) {
                        if ((~heldKeys & inputMask & 0x500000) == 0 && softkeyTap != -1) {
                            break;
                        }
                        if (stateFlags[0] >= cursorX) {
                            stateFlags[0] = 0;
                        }
                        for (int i = 0; i < animSequences[selectedItem].length; i++) {
                            clearImages(animSequences[selectedItem][i]);
                        }
                        System.gc();
                        popScreen();
                        playSound(9, 1);
                        break;
                    }
                    // Locked cars cannot be confirmed. With state 8 beneath in the history (opened
                    // from the main menu) the car goes to the garage, otherwise to the pre-race
                    // confirmation.
                    if (selectedItem >= cursorX) {
                        break;
                    }
                    if (stateStack[stackDepth - 1] == 8) {
                        currentStateId = 16;
                    } else {
                        currentStateId = 14;
                    }
                    bestScore2 &= ~(1 << selectedItem);
                    encodeSlots();
                    pushScreen();
                    playSound(9, 1);
                    break;
                }
                // Before switching, an unlocked car is stored as the current choice with its
                // colour and saved; the viewed car's new bit is cleared and its sprites freed.
                if (selectedItem < cursorX) {
                    stateFlags[0] = selectedItem;
                    stateFlags[4] = cameraX;
                    encodeSlots();
                }
                if ((bestScore2 & 1 << selectedItem) != 0) {
                    bestScore2 &= ~(1 << selectedItem);
                }
                for (int i = 0; i < animSequences[selectedItem].length; i++) {
                    clearImages(animSequences[selectedItem][i]);
                }
                // Previous (0x804 or arrow 2052) or next car, wrapping over the six cars; labels
                // are cleared so the next frame rebuilds the statistics.
                if ((~heldKeys & inputMask & 0x804) == 0 && arrowTap != 2052) {
                    selectedItem = selectedItem == 5 ? 0 : selectedItem + 1;
                } else {
                    selectedItem = selectedItem == 0 ? 5 : selectedItem - 1;
                }
                stateFlags[0] = selectedItem;
                decodeSlots();
                cameraX = stateFlags[4];
                drawSlots();
                resetScroll(0);
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = null;
                }
                System.gc();
                break;
            }
            case 14: {
                iconImages = new Image[12];
                // Ends as 240 minus the widest entry image, for example widths 90 and 110 give
                // 130.
                pendingSelection = 240;
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 0;
                for (int i = 0; i < 2; i++) {
                    iconImages[i] = renderTextImage(fontData[108 + i], 0, 20);
                    pendingSelection = Math.min(240 - iconImages[i].getWidth(), pendingSelection);
                }
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 2;
                for (int i = 2; i < 4; i++) {
                    iconImages[i] = renderTextImage(fontData[108 + i - 2], 0, 20);
                    pendingSelection = Math.min(240 - iconImages[i].getWidth(), pendingSelection);
                }
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 0;
                iconImages[4] = renderTextImage(fontData[97 + stateFlags[0]], 0, 20);
                glyphRenderer.data = buttonSprites[1];
                glyphRenderer.palette = 0;
                for (int i = 5; i < 8; i++) {
                    int textIndex = 103 + i - 5;
                    if (textIndex == 106 && !useMetric) {
                        textIndex++;
                    }
                    iconImages[i] = renderTextImage(fontData[textIndex], 1, 20);
                }
                glyphRenderer.data = buttonSprites[2];
                glyphRenderer.palette = 0;
                iconImages[11] = createTextImage(new String(new StringBuffer().append(money)
                        .append(" $").toString()), 2, 20);
                reset();
                currentStateId = 15;
                resetScroll(0);
            }
            // fall through
            case 15: {
                // confirmation of the chosen car
                setClipRect(0, 0, 240, 320);
                drawLoadingScreen(120, 16);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 70);
                fillClippedRect(0, 280, 240, 20);
                drawSeparator(0, 283);
                drawSoftkeys(84, 88);
                drawSeparator(0, 15);
                drawSeparator(0, 42);
                drawSeparator(0, 62);
                drawSeparator(0, 94);
                drawSeparator(0, 180);
                drawSeparator(0, 269);
                graphics.setColor(2894892);
                fillClippedRect(0, 64, 240, 29);
                drawCarCard(stateFlags[0], 78, 58);
                altMenuState.data = buttonSprites[5 + stateFlags[0]];
                altMenuState.setSequence(1);
                altMenuState.drawFrame(0, 27);
                drawScrollingImage(iconImages[4], 40, 27, 6, 0);
                drawSelectionBar(49, 200, fontWidths[0][1] + 2, true);
                for (int i = 0; i < 2; i++) {
                    int imageIndex = i == selectedItem ? i + 2 : i;
                    drawImage(iconImages[imageIndex], 60, 200 + (fontWidths[0][1] + 2) * i, 6);
                }
                if (labels[0] == null) {
                    updateCarLabels(stateFlags[0]);
                    glyphRenderer.data = buttonSprites[1];
                    glyphRenderer.palette = 0;
                    for (int i = 8; i < 11; i++) {
                        iconImages[i] = createTextImage(labels[i - 8], 1, 20);
                    }
                }
                for (int i = 0; i < 3; i++) {
                    drawImage(iconImages[5 + i], 151, 126 + fontWidths[1][1] * i, 10);
                    drawImage(iconImages[8 + i], 151 + fontWidths[0][2], 126 + fontWidths[1][1] * i, 6);
                }
                drawImage(iconImages[11], 240, 270, 24);
                // Entry 0 opens the garage (16), entry 1 starts loading the race (42).
                int choice = handleKeyPress(2, 3);
                if (choice == 0) {
                    choice = handleTouchArea(0, 1, 49, 142, 200 - ((fontWidths[0][1] + 2) >> 1), fontWidths[0][1] + 2,
                            fontWidths[0][1] + 2, 2, 7);
                }
                if (choice == 0) {
                    choice = handleSoftkeyPress(0, 3);
                }
                if (choice > 0) {
                    switch (selectedItem) {
                        case 0:
                            currentStateId = 16;
                            break;
                        case 1:
                            currentStateId = 42;
                            break;
                        default:
                            break;
                    }
                    pushScreen();
                    break;
                }
                if (choice < 0) {
                    popScreen();
                }
                break;
            }
            case 16: {
                // Images 0 to 7 are the part names in palette 2, 8 the car name, 9 to 12 the level
                // lines built lazily, 13 to 16 the statistic captions, 17 to 20 their values and
                // 21 the money.
                iconImages = new Image[22];
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 2;
                for (int i = 0; i < 8; i++) {
                    iconImages[i] = renderTextImage(fontData[110 + i], 0, 20);
                }
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 0;
                iconImages[8] = renderTextImage(fontData[97 + stateFlags[0]], 0, 20);
                glyphRenderer.data = buttonSprites[1];
                glyphRenderer.palette = 0;
                for (int i = 13; i < 17; i++) {
                    int textIndex = 103 + i - 13;
                    if (textIndex == 106 && !useMetric) {
                        textIndex++;
                    }
                    iconImages[i] = renderTextImage(fontData[textIndex], 1, 20);
                }
                glyphRenderer.data = buttonSprites[2];
                glyphRenderer.palette = 0;
                iconImages[21] = createTextImage(new String(new StringBuffer().append(money)
                        .append(" $").toString()), 2, 20);
                reset();
                cameraX = stateFlags[4];
                // forceRedraw and exitRequested make the first frame draw everything; cacheWidth
                // 11 blocks input during the transition.
                bgmPlaying = false;
                isInGame = true;
                currentStateId = 17;
                cacheWidth = 11;
                exitRequested = true;
                resetScroll(0);
            }
            // fall through
            case 17: {
                // garage: car parts and their upgrade levels
                setClipRect(0, 0, 240, 320);
                // Between full redraws only the area behind the level list is restored from the
                // backdrop image. A full redraw happens on the transition frame (cacheWidth 10),
                // on entry and after a change sets forceRedraw.
                if (cacheWidth != 10 && !exitRequested && !isInGame) {
                    drawClippedRegion(frameImages[1][0], 0, 119, 240, 67, 0, 0, 132, 20);
                } else {
                    drawLoadingScreen(120, 13);
                }
                if (cacheWidth == 10 || exitRequested || isInGame) {
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 240, 60);
                    fillClippedRect(0, 280, 240, 20);
                    drawSeparator(0, 283);
                    if (stateStack[stackDepth - 1] == 14) {
                        drawSoftkeys(84, 90);
                    } else {
                        drawSoftkeys(84, -1);
                    }
                    drawSeparator(0, 33);
                    drawSeparator(0, 66);
                    drawSeparator(0, 88);
                    drawSeparator(0, 114);
                    drawSeparator(0, 131);
                    drawSeparator(0, 200);
                    drawSeparator(0, 269);
                    graphics.setColor(2894892);
                    fillClippedRect(0, 34, 240, 32);
                    drawCarCard(stateFlags[0], 78, 44);
                    altMenuState.data = buttonSprites[5 + stateFlags[0]];
                    altMenuState.setSequence(1);
                    altMenuState.drawFrame(0, 11);
                    altMenuState.data = buttonSprites[3];
                    for (int i = 0; i < 8; i++) {
                        // Part icons: the selected part in palette 0, parts the car has in palette
                        // 1, missing parts (text 65535) in palette 2.
                        if (i == selectedItem) {
                            altMenuState.palette = 0;
                        } else if (carFrames[stateFlags[0]][i * 4 + 1][0] != 65535) {
                            altMenuState.palette = 1;
                        } else {
                            altMenuState.palette = 2;
                        }
                        altMenuState.setSequence(4 + i);
                        altMenuState.drawFrame(11 + i * 30, 101);
                    }
                    drawImage(iconImages[selectedItem], 47, 121, 6);
                    altMenuState.palette = 0;
                    altMenuState.setSequence(0);
                    altMenuState.drawFrame(47 - fontWidths[0][2], 122);
                    altMenuState.setSequence(1);
                    altMenuState.drawFrame(47 + iconImages[selectedItem].getWidth() + fontWidths[0][2], 122);
                    // Level lines are built once per part after a part change cleared images 9 to
                    // 12. Owned levels show their name; others show text 94 and the price, a
                    // stored 15 printing 15000. Building stops at the first missing level, leaving
                    // that image null.
                    if (iconImages[9] == null && carFrames[stateFlags[0]][selectedItem * 4 + 1][0] != 65535) {
                        glyphRenderer.data = buttonSprites[1];
                        glyphRenderer.palette = 0;
                        for (int i = 9; i < 13; i++) {
                            int textIndex = carFrames[stateFlags[0]][selectedItem * 4 + 1 + i - 9][0];
                            if (textIndex == 65535) {
                                break;
                            }
                            int car = stateFlags[0];
                            // Bit part * 4 + level of the car's owned mask; part 2, level 1 is bit
                            // 9.
                            if ((bestTimes[car] & 1 << selectedItem * 4 + (i - 9)) != 0) {
                                iconImages[i] = renderTextImage(fontData[textIndex], 1, 20);
                            } else {
                                int price = carFrames[stateFlags[0]][selectedItem * 4 + 1 + i - 9][1] * 1000;
                                String label = new StringBuffer().append(new String(fontData[94]))
                                        .append(" ").append(price).append(" $").toString();
                                iconImages[i] = createTextImage(label, 1, 20);
                            }
                        }
                        for (int i = 1; i <= 4; i++) {
                            resetScroll(i);
                        }
                    }
                }
                if (stateStack[stackDepth - 1] == 14) {
                    drawSoftkeys(84, 90);
                } else {
                    drawSoftkeys(84, -1);
                }
                drawScrollingImage(iconImages[8], 40, 11, 6, 0);
                // The highlight bar behind the chosen level appears once the transition has
                // finished.
                if (cacheWidth < 1) {
                    graphics.setColor(16095010);
                    fillClippedRect(45, 135 + (fontWidths[1][1] - 3) * cameraX, iconImages[9 + cameraX].getWidth() + 2 + 1,
                            iconImages[9 + cameraX].getHeight() - 5);
                }
                for (int i = 0; i < 4 && iconImages[9 + i] != null; i++) {
                    // An unseen level line blinks only after the transition countdown has run out.
                    if (cacheWidth >= 0 || (blinkTimer & 2) == 0 || (enemyYs[stateFlags[0]] & 1 << selectedItem * 4 + i) == 0) {
                        drawScrollingImage(iconImages[9 + i], 47 + scrollOffset(i), 131 + (fontWidths[1][1] - 3) * i, 20, i + 1);
                    }
                }
                if (cacheWidth == 10 || exitRequested || isInGame) {
                    if (labels[0] == null) {
                        updateCarLabels(stateFlags[0]);
                        glyphRenderer.data = buttonSprites[1];
                        glyphRenderer.palette = 0;
                        for (int i = 17; i < 21; i++) {
                            iconImages[i] = createTextImage(labels[i - 17], 1, 20);
                        }
                    }
                    for (int i = 0; i < 4; i++) {
                        drawImage(iconImages[13 + i], 123, 199 + (fontWidths[1][1] - 3) * i, 24);
                        drawImage(iconImages[17 + i], 123 + fontWidths[0][2], 199 + (fontWidths[1][1] - 3) * i, 20);
                    }
                    drawImage(iconImages[21], 240, 270, 24);
                }
                isInGame = false;
                // No input is taken until the transition countdown is below 0, about 11 frames
                // after a part change.
                if (cacheWidth >= 0) {
                    break;
                }
                int previousItem = selectedItem;
                // A tap on the part icon row changes selectedItem; a tap on a part the car lacks
                // is undone.
                handleTouchArea(1, 0, -4, 22, 90, 30, 30, 8, 0);
                boolean partTapped = selectionConfirmed;
                if (carFrames[stateFlags[0]][selectedItem * 4 + 1][0] == 65535) {
                    selectedItem = previousItem;
                    partTapped = false;
                }
                int arrowTap = handleMenuTouch(8, 0);
                // The part's four owned bits set how many level lines the pointer may pick: below
                // 2 one, below 4 two, below 8 three, else four trimmed at the first missing level.
                // Bits 0111 (7) give three; levels are read as owned from the lowest up.
                int ownedBits = bestTimes[stateFlags[0]] >> selectedItem * 4 & 0xf;
                int levelCount = 0;
                if (ownedBits < 2) {
                    levelCount = 1;
                } else if (ownedBits < 4) {
                    levelCount = 2;
                } else if (ownedBits < 8) {
                    levelCount = 3;
                } else if (ownedBits < 16) {
                    levelCount = 4;
                    for (int i = 1; i <= 4; i++) {
                        if (carFrames[stateFlags[0]][selectedItem * 4 + 1 + i][0] == 65535) {
                            levelCount = i;
                            break;
                        }
                    }
                }
                handleTouchArea(2, 1, 47, 150, 131, fontWidths[1][1], fontWidths[1][1], levelCount, 0);
                boolean levelTapped = selectionConfirmed;
                if (softkeyLeft == 0) {
                    softkeyLeft = handleSoftkeyPress(0, 0);
                }
                if ((~heldKeys & inputMask & 0x804) == 0 && (~heldKeys & inputMask & 0x2008) == 0
                        && (~heldKeys & inputMask & 0x1010) == 0 && !partTapped && arrowTap != 2052 && arrowTap != 8200) {
                    // Without a level change, confirm acts only when the garage was reached from
                    // the confirmation screen (state 14 beneath), where it starts the race; back
                    // saves the selection and returns.
                    if ((~heldKeys & inputMask & 0x201) == 0 && (~heldKeys & inputMask & 0x8002) == 0 && !levelTapped) {
                        if ((~heldKeys & inputMask & 0x200000) == 0 && softkeyLeft != 1) {
                            if ((~heldKeys & inputMask & 0x500000) == 0 && softkeyLeft != -1) {
                                break;
                            }
                            encodeSlots();
                            popScreen();
                            playSound(9, 1);
                            break;
                        }
                        if (stateStack[stackDepth - 1] == 14) {
                            currentStateId = 42;
                            encodeSlots();
                            pushScreen();
                            playSound(9, 1);
                        }
                        break;
                    }
                    int car = stateFlags[0];
                    // Up goes to the previous level if it is owned, else wraps to the highest
                    // level that exists and is owned. Down goes to the next level if it exists and
                    // is owned, else wraps to 0.
                    if ((~heldKeys & inputMask & 0x201) != 0) {
                        if (cameraX <= 0 || (bestTimes[car] & 1 << selectedItem * 4 + cameraX - 1) == 0) {
                            // wrap around to the highest owned level
                            cameraX = 3;
                            while (carFrames[stateFlags[0]][selectedItem * 4 + 1 + cameraX][0] == 65535
                                    || (bestTimes[car] & 1 << selectedItem * 4 + cameraX) == 0) {
                                cameraX--;
                            }
                        } else {
                            cameraX--;
                        }
                    } else if ((~heldKeys & inputMask & 0x8002) != 0) {
                        if (cameraX < 3 && carFrames[stateFlags[0]][selectedItem * 4 + 1 + cameraX + 1][0] != 65535
                                && (bestTimes[car] & 1 << selectedItem * 4 + cameraX + 1) != 0) {
                            cameraX++;
                        } else {
                            cameraX = 0;
                        }
                    } else if (!levelTapped) {
                        break;
                    }
                    // The level is stored per part in stateFlags[4 + part] and its new bit
                    // cleared. Part 0 reloads the paint sprite at that level; parts 2 and 3 reload
                    // their sprite with frame level - 1, and their level 0 keeps the current
                    // sprite.
                    stateFlags[4 + selectedItem] = cameraX;
                    enemyYs[car] &= ~(1 << selectedItem * 4 + cameraX);
                    if (selectedItem == 0) {
                        sliceFrame(animSequences[car][0], cameraX, 1);
                    } else if (selectedItem == 2 && cameraX != 0) {
                        sliceFrame(animSequences[car][3], cameraX - 1, 1);
                    } else if (selectedItem == 3 && cameraX != 0) {
                        sliceFrame(animSequences[car][2], cameraX - 1, 1);
                    }
                    isInGame = true;
                    for (int i = 0; i < labels.length; i++) {
                        labels[i] = null;
                    }
                    System.gc();
                    break;
                }
                // Part steps skip parts whose first level is 65535 and wrap over the eight parts;
                // a pointer tap already set selectedItem, so only keys step. The new part's stored
                // level becomes the cursor and its level images are dropped for rebuilding.
                if ((~heldKeys & inputMask & 0x804) == 0 && arrowTap != 2052) {
                    if (!partTapped) {
                        selectedItem = selectedItem == 7 ? 0 : selectedItem + 1;
                        while (carFrames[stateFlags[0]][selectedItem * 4 + 1][0] == 65535) {
                            selectedItem = selectedItem == 7 ? 0 : selectedItem + 1;
                        }
                    }
                } else {
                    selectedItem = selectedItem == 0 ? 7 : selectedItem - 1;
                    while (carFrames[stateFlags[0]][selectedItem * 4 + 1][0] == 65535) {
                        selectedItem = selectedItem == 0 ? 7 : selectedItem - 1;
                    }
                }
                cameraX = stateFlags[4 + selectedItem];
                cacheWidth = 11;
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = null;
                }
                for (int i = 9; i < 13; i++) {
                    iconImages[i] = null;
                }
                System.gc();
                break;
            }
            case 18: {
                // Images 0 to 5 are the track names (locked ones in palette 1 with "^ "), 6 to 11
                // highlighted names, 12 to 17 a second text per track, 18 to 23 text 143 with a
                // unit-dependent text, 24 to 29 text 142 with the cost tier, and 30 the money.
                iconImages = new Image[31];
                for (int i = 0; i < 6; i++) {
                    if (i < cursorY) {
                        glyphRenderer.data = buttonSprites[0];
                        glyphRenderer.palette = 0;
                    } else {
                        glyphRenderer.data = buttonSprites[0];
                        glyphRenderer.palette = 1;
                    }
                    int textIndex = 118 + i;
                    if (i < cursorY) {
                        iconImages[i] = renderTextImage(fontData[textIndex], 0, 20);
                    } else {
                        String label = new StringBuffer().append("^ ")
                                .append(new String(fontData[textIndex])).toString();
                        iconImages[i] = createTextImage(label, 0, 20);
                    }
                }
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 2;
                for (int i = 6; i < 12; i++) {
                    iconImages[i] = renderTextImage(fontData[118 + i - 6], 0, 20);
                }
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 2;
                for (int i = 12; i < 18; i++) {
                    iconImages[i] = renderTextImage(fontData[124 + i - 12], 0, 20);
                }
                glyphRenderer.data = buttonSprites[1];
                glyphRenderer.palette = 0;
                for (int i = 18; i < 24; i++) {
                    int textIndex;
                    if (useMetric) {
                        textIndex = 130 + i - 18;
                    } else {
                        textIndex = 136 + i - 18;
                    }
                    String label = new StringBuffer().append(new String(fontData[143]))
                            .append(" : ").append(new String(fontData[textIndex])).toString();
                    iconImages[i] = createTextImage(label, 1, 20);
                }
                glyphRenderer.data = buttonSprites[1];
                glyphRenderer.palette = 0;
                for (int i = 24; i < 30; i++) {
                    int textIndex = 81 + costTier[i - 24];
                    String label = new StringBuffer().append(new String(fontData[142]))
                            .append(" : ").append(new String(fontData[textIndex])).toString();
                    iconImages[i] = createTextImage(label, 1, 20);
                }
                glyphRenderer.data = buttonSprites[2];
                glyphRenderer.palette = 0;
                iconImages[30] = createTextImage(new String(new StringBuffer().append(money)
                        .append(" $").toString()), 2, 20);
                sliceFrame(26, 0, 1);
                reset();
                currentStateId = 19;
            }
            // fall through
            case 19: {
                // track selection
                setClipRect(0, 0, 240, 320);
                // The static frame is redrawn when the slide has finished, on the transition frame
                // and on entry.
                if (cacheWidth <= 0 || cacheWidth == 10 || exitRequested) {
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 240, 6);
                    fillClippedRect(0, 191, 240, 13);
                    drawLoadingScreen(120, 6);
                    drawSeparator(0, 283);
                    drawSoftkeys(84, 88);
                    drawSeparator(0, 6);
                    drawSeparator(0, 57);
                    drawSeparator(0, 236);
                    drawSeparator(0, 269);
                }
                if (cacheWidth <= 0) {
                    drawImage(frameImages[4 + selectedItem][0], 0, 8, 20);
                } else {
                    // slide the track previews while switching
                    setClipRect(0, 8, 240, 48);
                    int offset;
                    int upperImage;
                    int lowerImage;
                    // The two previews are stacked at the slide offset: cacheWidth 5 gives 5 * 48
                    // / 11 = 21 px. Forward slides count the offset down from 48, backward ones up
                    // to 48, so both end with the chosen track's preview filling the 48 px window.
                    if (bgmPlaying) {
                        offset = cacheWidth * 48 / 11;
                        upperImage = 4 + (selectedItem == 5 ? 0 : selectedItem + 1);
                        lowerImage = 4 + selectedItem;
                    } else {
                        offset = 48 - cacheWidth * 48 / 11;
                        upperImage = 4 + selectedItem;
                        lowerImage = 4 + (selectedItem == 0 ? 5 : selectedItem - 1);
                    }
                    drawImage(frameImages[upperImage][0], 0, 8 + offset, 36);
                    drawImage(frameImages[lowerImage][0], 0, 8 + offset, 20);
                    setClipRect(0, 0, 240, 320);
                }
                drawImage(iconImages[12 + selectedItem], 236, 56, 10);
                if (cacheWidth <= 0 || cacheWidth == 10 || exitRequested) {
                    // The cursor is told whether the highlighted track is unlocked.
                    drawSelectionBar(12, 80, fontWidths[0][1], selectedItem < cursorY);
                    drawImage(iconImages[30], 240, 270, 24);
                    drawImage(iconImages[24 + selectedItem], 3, 236, 20);
                    drawImage(iconImages[18 + selectedItem], 3, 251, 20);
                    if ((bitsN & 1 << selectedItem) != 0) {
                        bitsN &= ~(1 << selectedItem);
                    }
                    for (int i = 0; i < 6; i++) {
                        int imageIndex = i == selectedItem && i < cursorY ? i + 6 : i;
                        if ((bitsN & 1 << i) != 0 && (blinkTimer & 2) != 0) {
                            altMenuState.data = buttonSprites[3];
                            altMenuState.setSequence(14);
                            altMenuState.drawFrame(8, 80 + fontWidths[0][1] * i);
                        }
                        drawImage(iconImages[imageIndex], 23 - (i < cursorY ? 0 : 16), 80 + fontWidths[0][1] * i, 6);
                    }
                    if (selectedItem < cursorY) {
                        altMenuState.data = buttonSprites[3];
                        altMenuState.setSequence(15 + selectedItem);
                        altMenuState.drawFrame(240, 100);
                    }
                }
                int previousItem = selectedItem;
                int choice = handleKeyPress(6, 3);
                if (choice == 0) {
                    choice = handleTouchArea(0, 1, 23, 100, 80 - (fontWidths[0][1] >> 1), fontWidths[0][1], fontWidths[0][1],
                            6, 7);
                }
                if (choice == 0) {
                    choice = handleSoftkeyPress(0, 3);
                }
                // Only unlocked tracks (below cursorY) can be confirmed; survival (type 3) then
                // loads the race, the other types go on to the car list.
                if (choice > 0 && selectedItem < cursorY) {
                    stateFlags[1] = selectedItem;
                    if (stateFlags[2] == 3) {
                        currentStateId = 42;
                    } else {
                        currentStateId = 12;
                    }
                    bitsN &= ~(1 << selectedItem);
                    pushScreen();
                    break;
                }
                // Back frees the preview of the track that was highlighted.
                if (choice < 0) {
                    clearImages(26 + previousItem);
                    System.gc();
                    popScreen();
                    break;
                }
                // A move swaps the preview sprite 26 + track and starts an 11-frame slide; moving
                // up (0x201) slides forward.
                if ((~heldKeys & inputMask & 0x201) == 0 && (~heldKeys & inputMask & 0x8002) == 0 && !selectionConfirmed) {
                    break;
                }
                cacheWidth = 11;
                clearImages(26 + previousItem);
                sliceFrame(26 + selectedItem, 0, 1);
                System.gc();
                if ((~heldKeys & inputMask & 0x201) != 0) {
                    bgmPlaying = true;
                    break;
                }
                bgmPlaying = false;
                break;
            }
            case 20: {
                // Prize lines read prizeValues, for example "10000 $": 0 to 2 normal, 3 to 5
                // highlighted, and 6 the title, since the second loop leaves i at 6.
                iconImages = new Image[7];
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 0;
                for (int i = 0; i < 3; i++) {
                    String label = new StringBuffer().append("")
                            .append(prizeValues[i]).append(" $")
                            .toString();
                    iconImages[i] = createTextImage(label, 0, 20);
                }
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 2;
                int i;
                for (i = 3; i < 6; i++) {
                    String label = new StringBuffer().append("")
                            .append(prizeValues[i - 3]).append(" $")
                            .toString();
                    iconImages[i] = createTextImage(label, 0, 20);
                }
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 0;
                iconImages[i] = renderTextImage(fontData[35], 0, 20);
                reset();
                currentStateId = 21;
                cacheWidth = 11;
            }
            // fall through
            case 21: {
                // prize selection
                setClipRect(0, 0, 240, 320);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 0);
                fillClippedRect(0, 269, 240, 31);
                drawLoadingScreen(120, 5);
                drawSeparator(0, 283);
                drawSoftkeys(84, 88);
                if (cacheWidth < 1) {
                    drawSelectionBar(32, 100, fontWidths[0][1] + 6, true);
                }
                drawImage(iconImages[6], 120, 49, 17);
                for (int i = 0; i < 3; i++) {
                    int imageIndex = i == selectedItem ? i + 3 : i;
                    drawImage(iconImages[imageIndex], 43 + scrollOffset(i), 100 + (fontWidths[0][1] + 6) * i, 6);
                }
                int choice = handleKeyPress(3, 3);
                if (choice == 0) {
                    choice = handleTouchArea(0, 1, 43, 100, 100 - ((fontWidths[0][1] + 6) >> 1), fontWidths[0][1] + 6,
                            fontWidths[0][1], 3, 7);
                }
                if (choice == 0) {
                    choice = handleSoftkeyPress(0, 3);
                }
                if (choice > 0) {
                    currentStateId = 12;
                    stateFlags[3] = selectedItem;
                    pushScreen();
                    break;
                }
                if (choice < 0) {
                    popScreen();
                }
                break;
            }
            case 22: {
                // Eleven option texts from 15 in normal colour (0 to 10) and highlighted (11 to
                // 21); rows, unit names and on/off values share this set.
                iconImages = new Image[22];
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 0;
                for (int i = 0; i < 11; i++) {
                    iconImages[i] = renderTextImage(fontData[15 + i], 0, 20);
                }
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 2;
                for (int i = 11; i < 22; i++) {
                    iconImages[i] = renderTextImage(fontData[15 + i - 11], 0, 20);
                }
                reset();
                currentStateId = 23;
            }
            // fall through
            case 23: {
                // options: units, music and vibration
                setClipRect(0, 0, 240, 320);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 0);
                fillClippedRect(0, 269, 240, 31);
                drawLoadingScreen(120, 5);
                drawSeparator(0, 283);
                drawSoftkeys(84, 88);
                drawSelectionBar(-4, 90, fontWidths[0][1] + 6, false);
                int showLeftArrow = 1;
                int showRightArrow = 1;
                for (int row = 0; row < 3; row++) {
                    int imageIndex = row == selectedItem ? row + 11 : row;
                    drawImage(iconImages[imageIndex], 7, 90 + (fontWidths[0][1] + 6) * row, 6);
                    switch (row) {
                        case 0:
                            // Each row picks its value image: units 9 or 10 (20 or 21 when
                            // highlighted), music 3 + optionIndex (14 + when highlighted), third
                            // row 3 or 4 by muted.
                            imageIndex = (row == selectedItem ? 20 : 9) + (useMetric ? 0 : 1);
                            break;
                        case 1:
                            imageIndex = (row == selectedItem ? 14 : 3) + optionIndex;
                            break;
                        case 2:
                            imageIndex = (row == selectedItem ? 14 : 3) + (paused ? 1 : 0);
                            break;
                        default:
                            break;
                    }
                    if (row != selectedItem) {
                        drawImage(iconImages[imageIndex], 230, 90 + (fontWidths[0][1] + 6) * row, 10);
                    } else {
                        // The selected row's value is framed by arrows: the right arrow at x 228,
                        // the value pushed left by the arrow width minus the gap, and the left
                        // arrow just before the value's left edge.
                        altMenuState.data = buttonSprites[3];
                        int valueRight = 230;
                        if (showRightArrow == 1) {
                            altMenuState.setSequence(1);
                            altMenuState.drawFrame(valueRight - 2, 90 + (fontWidths[0][1] + 6) * row);
                            altMenuState.selectFrame(0);
                            valueRight -= altMenuState.frameWidth - fontWidths[0][2];
                        }
                        drawImage(iconImages[imageIndex], valueRight, 90 + (fontWidths[0][1] + 6) * row, 10);
                        int valueLeft = valueRight - (iconImages[imageIndex].getWidth() + fontWidths[0][2]);
                        if (showLeftArrow == 1) {
                            altMenuState.setSequence(0);
                            altMenuState.drawFrame(valueLeft + 2, 90 + (fontWidths[0][1] + 6) * row);
                        }
                    }
                }
                int choice = handleKeyPress(3, 2);
                if (choice == 0) {
                    choice = handleTouchArea(0, 1, 5, 230, 81, fontWidths[0][1] + 6, fontWidths[0][1], 3, 6);
                }
                if (choice == 0) {
                    choice = handleSoftkeyPress(0, 2);
                }
                // Back saves the settings before returning.
                if (choice < 0) {
                    popScreen();
                    persistSettings(true);
                    break;
                }
                // Left, right or confirm changes the selected row; music flips on any of them, and
                // a change restarts the music.
                if (choice <= 0 && (~heldKeys & inputMask & 0x804) == 0 && (~heldKeys & inputMask & 0x2008) == 0) {
                    break;
                }
                switch (selectedItem) {
                    case 0:
                        useMetric = !useMetric;
                        break;
                    case 1: {
                        int previousMusic = optionIndex;
                        if ((~heldKeys & inputMask & 0x804) != 0) {
                            optionIndex = optionIndex == 0 ? 1 : optionIndex - 1;
                        } else {
                            optionIndex = optionIndex == 1 ? 0 : optionIndex + 1;
                        }
                        if (previousMusic != optionIndex) {
                            restartMusic();
                        }
                        break;
                    }
                    case 2:
                        paused = !paused;
                        if (paused) {
                            Display.getDisplay(GloftASP2.instance).vibrate(400);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 24:
            case 28:
            case 30: {
                // Results start a fresh history at this state. Image 0 is the heading, 1 the rank
                // text 70 + itemCosts[22] (text 52 in survival), 2 and 3 the total caption and
                // itemCosts[23].
                selectedItem = 0;
                stackDepth = 0;
                stateStack[stackDepth] = currentStateId;
                iconImages = new Image[32];
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 0;
                iconImages[0] = renderTextImage(fontData[46], 0, 20);
                iconImages[2] = renderTextImage(fontData[49], 0, 20);
                menuX = Math.max(118, iconImages[2].getWidth());
                if (currentStateId != 30) {
                    int rank = itemCosts[22];
                    glyphRenderer.data = buttonSprites[1];
                    glyphRenderer.palette = 2;
                    iconImages[1] = createTextImage(new StringBuffer()
                            .append(new String(fontData[47]))
                            .append(" ")
                            .append(new String(fontData[70 + rank]))
                            .toString(), 1, 20);
                } else {
                    glyphRenderer.data = buttonSprites[1];
                    glyphRenderer.palette = 2;
                    iconImages[1] = renderTextImage(fontData[52], 1, 20);
                }
                glyphRenderer.data = buttonSprites[2];
                glyphRenderer.palette = 0;
                iconImages[3] = createTextImage(new String(new StringBuffer()
                        .append(itemCosts[23]).append(" $").toString()), 2, 20);
                glyphRenderer.data = buttonSprites[1];
                glyphRenderer.palette = 0;
                // One row per non-zero count: "name X count :" plus its amount, survival using
                // texts 67 and 68 for rows 0 and 5. itemCosts[2] = 3 and itemCosts[3] = 600 give
                // row 1 with text 54 and "600 $".
                for (int i = 0; i < 8; i++) {
                    if (itemCosts[i * 2] != 0) {
                        int textIndex;
                        if (currentStateId == 30 && i == 0) {
                            textIndex = 67;
                        } else if (currentStateId == 30 && i == 5) {
                            textIndex = 68;
                        } else {
                            textIndex = 53 + i;
                        }
                        String label = new StringBuffer()
                                .append(new String(fontData[textIndex]))
                                .append(" X ").append(itemCosts[i * 2])
                                .append(" :").toString();
                        iconImages[4 + i * 2] = createTextImage(label, 1, 20);
                        iconImages[4 + i * 2 + 1] = createTextImage(new StringBuffer()
                                .append(itemCosts[i * 2 + 1]).append(" $").toString(), 1, 20);
                    }
                }
                // Rows 8 to 12 show single amounts from itemCosts[16] to [20], and row 13 the
                // crash penalty as a negative amount.
                for (int i = 8; i < 13; i++) {
                    if (itemCosts[16 + (i - 8)] != 0) {
                        int textIndex;
                        if (currentStateId == 30 && i == 12) {
                            textIndex = 69;
                        } else {
                            textIndex = 61 + i - 8;
                        }
                        String label = new StringBuffer()
                                .append(new String(fontData[textIndex]))
                                .append(" :").toString();
                        iconImages[4 + i * 2] = createTextImage(label, 1, 20);
                        iconImages[4 + i * 2 + 1] = createTextImage(new StringBuffer()
                                .append(itemCosts[16 + i - 8]).append(" $").toString(), 1, 20);
                    }
                }
                if (itemCosts[21] != 0) {
                    String label = new StringBuffer()
                            .append(new String(fontData[66]))
                            .append(" :").toString();
                    iconImages[30] = createTextImage(label, 1, 20);
                    iconImages[31] = createTextImage(new StringBuffer().append("-")
                            .append(itemCosts[21]).append(" $").toString(), 1, 20);
                }
                System.gc();
                // State 28 drops row 0; the selection then moves to the first row with an image,
                // which needs at least one non-zero earning.
                if (currentStateId == 28) {
                    iconImages[4] = null;
                    iconImages[5] = null;
                }
                while (iconImages[4 + selectedItem * 2] == null) {
                    selectedItem = selectedItem == 13 ? 0 : selectedItem + 1;
                }
                // A random scene, the car's sprite or, for survival, sprite 71 are loaded for the
                // display.
                frameCount = randomRange(0, 2);
                sliceFrame(1, 1, 1);
                System.gc();
                sliceFrame(32 + frameCount, 0, 1);
                System.gc();
                if (currentStateId != 30) {
                    drawSlots();
                    System.gc();
                } else {
                    sliceFrame(71, 0, 1);
                    System.gc();
                }
                reset();
                if (currentStateId == 24) {
                    currentStateId = 25;
                } else if (currentStateId == 28) {
                    currentStateId = 29;
                } else if (currentStateId == 30) {
                    currentStateId = 31;
                }
            }
            // fall through
            case 25:
            case 29:
            case 31: {
                // race results with one earning line at a time
                setClipRect(0, 0, 240, 320);
                drawLoadingScreen(120, -12);
                altMenuState.data = buttonSprites[4];
                altMenuState.setSequence(2 + frameCount);
                altMenuState.drawFrame(120, 110);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 36);
                fillClippedRect(0, 246, 240, 71);
                drawSeparator(0, 283);
                drawSoftkeys(-1, 85);
                drawSeparator(0, 37);
                drawSeparator(0, 191);
                drawSeparator(0, 246);
                drawSeparator(0, 268);
                graphics.setColor(2894892);
                fillClippedRect(0, 193, 240, 53);
                drawImage(iconImages[0], 120, 0, 17);
                drawImage(iconImages[1], 120, 18, 17);
                // Centres the caption and total with 4 px between them: widths 100 and 60 give
                // (240 - 164) >> 1 = 38.
                menuX = 240 - iconImages[2].getWidth() - iconImages[3].getWidth() - 4 >> 1;
                drawImage(iconImages[2], menuX, 274, 6);
                drawImage(iconImages[3], 240 - menuX, 275, 10);
                if (currentStateId != 31) {
                    drawCarCard(stateFlags[0], 105, 206);
                } else {
                    altMenuState.data = buttonSprites[31];
                    altMenuState.setSequence(1);
                    altMenuState.drawFrame(105, 206);
                }
                altMenuState.data = buttonSprites[3];
                altMenuState.setSequence(0);
                altMenuState.drawFrame(9, 257);
                altMenuState.setSequence(1);
                altMenuState.drawFrame(231, 257);
                drawImage(iconImages[4 + selectedItem * 2], 15, 257, 6);
                drawImage(iconImages[4 + selectedItem * 2 + 1], 225, 257, 10);
                int arrowTap = handleMenuTouch(2, 0);
                if (softkeyLeft == 0) {
                    softkeyLeft = handleSoftkeyPress(0, 0);
                }
                // Right steps to the next row with an image (wrapping 13 to 0), left to the
                // previous; confirm leaves the screen.
                if ((~heldKeys & inputMask & 0x804) == 0 && arrowTap != 2052) {
                    if ((~heldKeys & inputMask & 0x2008) == 0 && arrowTap != 8200) {
                        if ((~heldKeys & inputMask & 0x1010) == 0
                                && (~heldKeys & inputMask & 0x200000) == 0 && softkeyLeft != 1) {
                            break;
                        }
                        // With no unlock counts in itemCosts[24] to [27], confirm frees the scene
                        // and returns to the main menu, pushing mode selection on top after a
                        // normal race that was not a quick race. Otherwise the unlock screen
                        // follows in a fresh history.
                        if (itemCosts[24] == 0 && itemCosts[26] == 0 && itemCosts[27] == 0
                                && itemCosts[25] == 0) {
                            altMenuState.frameImage = null;
                            altMenuState.data = null;
                            clearImages(34 + stateFlags[0] * 2);
                            clearImages(32 + frameCount);
                            clearImages(71);
                            currentStateId = 8;
                            pushScreen();
                            stackDepth = 0;
                            stateStack[stackDepth] = currentStateId;
                            buffer[stackDepth] = 0;
                            if (stateFlags[2] == 0 && !bossSpawned) {
                                currentStateId = 10;
                                pushScreen();
                            }
                            break;
                        }
                        currentStateId = 32;
                        pushScreen();
                        stackDepth = 0;
                        stateStack[stackDepth] = currentStateId;
                        buffer[stackDepth] = 0;
                        break;
                    }
                    selectedItem = selectedItem == 13 ? 0 : selectedItem + 1;
                    while (iconImages[4 + selectedItem * 2] == null) {
                        selectedItem = selectedItem == 13 ? 0 : selectedItem + 1;
                    }
                    break;
                }
                selectedItem = selectedItem == 0 ? 13 : selectedItem - 1;
                while (iconImages[4 + selectedItem * 2] == null) {
                    selectedItem = selectedItem == 0 ? 13 : selectedItem - 1;
                }
                break;
            }
            case 26: {
                // Prize race results: heading, rank text, a fixed message and the total, with
                // confirm leaving exactly as the other result screens do.
                selectedItem = 0;
                stackDepth = 0;
                stateStack[stackDepth] = currentStateId;
                iconImages = new Image[5];
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 0;
                iconImages[0] = renderTextImage(fontData[46], 0, 20);
                iconImages[2] = renderTextImage(fontData[50], 0, 20);
                iconImages[4] = renderTextImage(fontData[51], 0, 20);
                int rank = itemCosts[22];
                glyphRenderer.data = buttonSprites[1];
                glyphRenderer.palette = 2;
                iconImages[1] = createTextImage(new StringBuffer()
                        .append(new String(fontData[47])).append(" ")
                        .append(new String(fontData[70 + rank]))
                        .toString(), 1, 20);
                glyphRenderer.data = buttonSprites[2];
                glyphRenderer.palette = 0;
                iconImages[3] = createTextImage(new String(new StringBuffer()
                        .append(itemCosts[23]).append(" $").toString()), 2, 20);
                frameCount = randomRange(0, 2);
                sliceFrame(1, 1, 1);
                System.gc();
                sliceFrame(32 + frameCount, 0, 1);
                System.gc();
                drawSlots();
                System.gc();
                reset();
                currentStateId = 27;
            }
            // fall through
            case 27: {
                setClipRect(0, 0, 240, 320);
                drawLoadingScreen(120, -12);
                altMenuState.data = buttonSprites[4];
                altMenuState.setSequence(2 + frameCount);
                altMenuState.drawFrame(120, 110);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 36);
                fillClippedRect(0, 246, 240, 71);
                drawSeparator(0, 283);
                drawSoftkeys(-1, 85);
                drawSeparator(0, 37);
                drawSeparator(0, 191);
                drawSeparator(0, 246);
                drawSeparator(0, 268);
                graphics.setColor(2894892);
                fillClippedRect(0, 193, 240, 53);
                drawImage(iconImages[0], 120, 0, 17);
                drawImage(iconImages[1], 120, 18, 17);
                drawImage(iconImages[2], 118, 274, 10);
                drawImage(iconImages[3], 122, 275, 6);
                drawImage(iconImages[4], 120, 157, 17);
                drawCarCard(stateFlags[0], 105, 206);
                if (softkeyLeft == 0) {
                    softkeyLeft = handleSoftkeyPress(0, 0);
                }
                if ((~heldKeys & inputMask & 0x1010) == 0
                        && (~heldKeys & inputMask & 0x200000) == 0 && softkeyLeft != 1) {
                    break;
                }
                if (itemCosts[24] == 0 && itemCosts[26] == 0 && itemCosts[27] == 0
                        && itemCosts[25] == 0) {
                    altMenuState.frameImage = null;
                    altMenuState.data = null;
                    clearImages(34 + stateFlags[0] * 2);
                    clearImages(32 + frameCount);
                    currentStateId = 8;
                    pushScreen();
                    stackDepth = 0;
                    stateStack[stackDepth] = currentStateId;
                    buffer[stackDepth] = 0;
                    if (stateFlags[2] == 0 && !bossSpawned) {
                        currentStateId = 10;
                        pushScreen();
                    }
                    break;
                }
                currentStateId = 32;
                pushScreen();
                stackDepth = 0;
                stateStack[stackDepth] = currentStateId;
                buffer[stackDepth] = 0;
                break;
            }
            case 32: {
                iconImages = new Image[7];
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 0;
                iconImages[0] = renderTextImage(fontData[46], 0, 20);
                iconImages[1] = renderTextImage(fontData[48], 0, 20);
                glyphRenderer.data = buttonSprites[2];
                glyphRenderer.palette = 0;
                iconImages[2] = createTextImage(new String(new StringBuffer().append(money)
                        .append(" $").toString()), 2, 20);
                menuX = 240 - iconImages[1].getWidth() - iconImages[2].getWidth() - 4
                        >> 1;
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 2;
                // One line per non-zero unlock count: text 73 + i for a single item, 77 + i for
                // more, so a count of 2 at i = 0 gives "2 " plus text 77.
                for (int i = 0; i < 4; i++) {
                    int count = itemCosts[24 + i];
                    if (count != 0) {
                        String prefix = new StringBuffer().append("")
                                .append(count).append(" ").toString();
                        String label;
                        if (count > 1) {
                            label = new StringBuffer().append(prefix)
                                    .append(new String(fontData[77 + i]))
                                    .toString();
                        } else {
                            label = new StringBuffer().append(prefix)
                                    .append(new String(fontData[73 + i]))
                                    .toString();
                        }
                        iconImages[3 + i] = createTextImage(label, 0, 20);
                    }
                }
                playSound(6, 1);
                reset();
                currentStateId = 33;
            }
            // fall through
            case 33: {
                // newly unlocked content
                setClipRect(0, 0, 240, 320);
                drawLoadingScreen(120, -22);
                altMenuState.data = buttonSprites[4];
                altMenuState.setSequence(2 + frameCount);
                altMenuState.drawFrame(120, 100);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 26);
                fillClippedRect(0, 246, 240, 71);
                drawSeparator(0, 283);
                drawSoftkeys(-1, 85);
                drawSeparator(0, 27);
                drawSeparator(0, 182);
                drawSeparator(0, 268);
                graphics.setColor(2894892);
                fillClippedRect(0, 184, 240, 82);
                drawImage(iconImages[0], 120, 2, 17);
                // Unlock lines blink together and are packed without gaps for zero counts.
                if ((blinkTimer & 2) != 0) {
                    int row = 0;
                    for (int i = 0; i < 4; i++) {
                        if (iconImages[3 + i] != null) {
                            drawImage(iconImages[3 + i], 120, 193 + fontWidths[0][1] * row, 3);
                            row++;
                        }
                    }
                }
                drawImage(iconImages[1], menuX, 274, 6);
                drawImage(iconImages[2], 240 - menuX, 275, 10);
                int softkeyTap = handleSoftkeyPress(0, 0);
                if ((~heldKeys & inputMask & 0x1010) == 0
                        && (~heldKeys & inputMask & 0x200000) == 0 && softkeyTap != 1) {
                    break;
                }
                // Confirm frees the scene and returns to the main menu, reopening mode selection
                // after a normal race.
                playSound(9, 1);
                altMenuState.frameImage = null;
                altMenuState.data = null;
                clearImages(34 + stateFlags[0] * 2);
                clearImages(32 + frameCount);
                clearImages(71);
                currentStateId = 8;
                pushScreen();
                stackDepth = 0;
                stateStack[stackDepth] = currentStateId;
                buffer[stackDepth] = 0;
                if (stateFlags[2] == 0 && !bossSpawned) {
                    currentStateId = 10;
                    pushScreen();
                }
                break;
            }
            case 34:
                // Draws the loading text and an empty bar once, then state 35 runs the 14 help
                // loading steps.
                setClipRect(0, 0, 240, 320);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 320);
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 0;
                drawText(fontData[0], 0, 120, 160, 17);
                drawProgressBar(120, 308, 0, 14);
                unloadGroup(false);
                activeScreen = 0;
                currentStateId = 35;
                break;
            case 35:
                // The first frame clears the screen, rebuilds fonts and frees the menu resources
                // before the steps run.
                if (exitRequested) {
                    setClipRect(0, 0, 240, 320);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 240, 320);
                    loadFont();
                    activeScreen = 0;
                    unloadSprites();
                }
                loadSpriteGroup(activeScreen++);
                drawProgressBar(120, 308, activeScreen, 14);
                // After 14 steps help opens on page 0 with cacheWidth 2, so the page text is drawn
                // on the next frame when it reads 1; the second animation starts finished.
                if (activeScreen == 14) {
                    reset();
                    currentStateId = 37;
                    selectedItem = 0;
                    cacheWidth = 2;
                    cursorSprite.data = buttonSprites[13];
                    cursorSprite.setSequence(32);
                    cursorSprite2.finished = true;
                }
                break;
            case 36:
                setClipRect(0, 0, 240, 320);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 320);
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 0;
                drawText(fontData[0], 0, 120, 160, 17);
                unloadSprites();
                activeScreen = 0;
                currentStateId = 3;
                break;
            case 37: {
                // help pages with animated examples
                setClipRect(0, 0, 240, 320);
                // Page text and arrows are drawn only on the redraw frame; the animation window
                // from y 192 to 266 is cleared and redrawn every frame.
                if (cacheWidth == 1 || exitRequested) {
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 240, 0);
                    fillClippedRect(0, 269, 240, 31);
                    drawLoadingScreen(120, 5);
                    drawSeparator(0, 283);
                    drawSeparator(0, 190);
                    drawSeparator(0, 268);
                    glyphRenderer.data = buttonSprites[1];
                    glyphRenderer.palette = 0;
                    drawText(wrapText(fontData[26 + selectedItem], 1, 212, 106), 1, 120, 126, 3);
                }
                drawSoftkeys(84, -1);
                setClipRect(0, 192, 240, 75);
                graphics.setColor(6579300);
                fillClippedRect(0, 192, 240, 75);
                // Pages 0 and 1 flash two white frames, two frames on and two off.
                switch (selectedItem) {
                    case 0:
                        if (blinkTimer % 4 < 2) {
                            graphics.setColor(16777215);
                            graphics.drawRect(56, 210, 38, 42);
                            graphics.drawRect(146, 210, 38, 42);
                        }
                        break;
                    case 1:
                        if (blinkTimer % 4 < 2) {
                            graphics.setColor(16777215);
                            graphics.drawRect(18, 210, 38, 42);
                            graphics.drawRect(184, 210, 38, 42);
                        }
                        break;
                    default:
                        break;
                }
                // A finished animation restarts with the page's sequence, so each page loops;
                // pages without a second animation leave cursorSprite2 finished and undrawn.
                if (cursorSprite.finished) {
                    switch (selectedItem) {
                        case 0:
                            cursorSprite.data = buttonSprites[13];
                            cursorSprite.setSequence(32);
                            break;
                        case 1:
                            cursorSprite.data = buttonSprites[13];
                            cursorSprite.setSequence(33);
                            break;
                        case 2:
                            cursorSprite.data = buttonSprites[13];
                            cursorSprite.setSequence(34);
                            break;
                        case 3:
                            cursorSprite.data = buttonSprites[13];
                            cursorSprite.setSequence(35);
                            break;
                        case 4:
                            cursorSprite.data = buttonSprites[22];
                            cursorSprite.setSequence(5);
                            break;
                        case 5:
                            cursorSprite.data = buttonSprites[23];
                            cursorSprite.setSequence(39);
                            break;
                        case 6:
                            cursorSprite.data = buttonSprites[23];
                            cursorSprite.setSequence(41);
                            break;
                        case 7:
                            cursorSprite.data = buttonSprites[23];
                            cursorSprite.setSequence(42);
                            break;
                        case 8:
                            cursorSprite.data = buttonSprites[11];
                            cursorSprite.setSequence(25);
                            break;
                        default:
                            break;
                    }
                }
                if (cursorSprite2.finished) {
                    switch (selectedItem) {
                        case 1:
                            cursorSprite2.data = buttonSprites[12];
                            cursorSprite2.setSequence(6);
                            break;
                        case 2:
                            cursorSprite2.data = buttonSprites[11];
                            cursorSprite2.setSequence(24);
                            break;
                        case 3:
                            cursorSprite2.data = buttonSprites[11];
                            cursorSprite2.setSequence(23);
                            break;
                        case 5:
                            cursorSprite2.data = buttonSprites[23];
                            cursorSprite2.setSequence(40);
                            break;
                        case 7:
                            cursorSprite2.data = buttonSprites[23];
                            cursorSprite2.setSequence(43);
                            break;
                        default:
                            break;
                    }
                }
                if (!cursorSprite.finished) {
                    cursorSprite.drawFrame(120, 233);
                }
                if (!cursorSprite2.finished) {
                    cursorSprite2.drawFrame(120, 233);
                }
                if (cacheWidth == 1 || exitRequested) {
                    setClipRect(0, 0, 240, 320);
                    altMenuState.data = buttonSprites[3];
                    if (selectedItem != 0) {
                        altMenuState.setSequence(0);
                        altMenuState.drawFrame(15, 128);
                    }
                    if (selectedItem != 8) {
                        altMenuState.setSequence(1);
                        altMenuState.drawFrame(225, 128);
                    }
                }
                int arrowTap = handleMenuTouch(1, 0);
                if (softkeyLeft == 0) {
                    softkeyLeft = handleSoftkeyPress(0, 0);
                }
                // Without a page step only back leaves, through state 36, which frees the help and
                // reloads the menus.
                if ((~heldKeys & inputMask & 0x804) == 0
                        && (~heldKeys & inputMask & 0x2008) == 0 && arrowTap == 0) {
                    if ((~heldKeys & inputMask & 0x500000) == 0 && softkeyLeft != -1) {
                        break;
                    }
                    currentStateId = 36;
                    playSound(9, 1);
                    break;
                }
                // Pages are clamped to 0 to 8 rather than wrapped, and both animations switch at
                // once; cacheWidth 2 redraws the text on the next frame.
                cacheWidth = 2;
                if ((~heldKeys & inputMask & 0x804) == 0 && arrowTap != 2052) {
                    selectedItem = selectedItem == 8 ? 8 : selectedItem + 1;
                } else {
                    selectedItem = selectedItem == 0 ? 0 : selectedItem - 1;
                }
                switch (selectedItem) {
                    case 0:
                        cursorSprite.data = buttonSprites[13];
                        cursorSprite.setSequence(32);
                        cursorSprite2.finished = true;
                        break;
                    case 1:
                        cursorSprite.data = buttonSprites[13];
                        cursorSprite.setSequence(33);
                        cursorSprite2.data = buttonSprites[12];
                        cursorSprite2.setSequence(6);
                        break;
                    case 2:
                        cursorSprite.data = buttonSprites[13];
                        cursorSprite.setSequence(34);
                        cursorSprite2.data = buttonSprites[11];
                        cursorSprite2.setSequence(24);
                        break;
                    case 3:
                        cursorSprite.data = buttonSprites[13];
                        cursorSprite.setSequence(35);
                        cursorSprite2.data = buttonSprites[11];
                        cursorSprite2.setSequence(23);
                        break;
                    case 4:
                        cursorSprite.data = buttonSprites[22];
                        cursorSprite.setSequence(5);
                        cursorSprite2.finished = true;
                        break;
                    case 5:
                        cursorSprite.data = buttonSprites[23];
                        cursorSprite.setSequence(39);
                        cursorSprite2.data = buttonSprites[23];
                        cursorSprite2.setSequence(40);
                        break;
                    case 6:
                        cursorSprite.data = buttonSprites[23];
                        cursorSprite.setSequence(41);
                        cursorSprite2.finished = true;
                        break;
                    case 7:
                        cursorSprite.data = buttonSprites[23];
                        cursorSprite.setSequence(42);
                        cursorSprite2.data = buttonSprites[23];
                        cursorSprite2.setSequence(43);
                        break;
                    case 8:
                        cursorSprite.data = buttonSprites[11];
                        cursorSprite.setSequence(25);
                        cursorSprite2.finished = true;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 38: {
                // Switches to text bank 1 and builds 77 entries: entry 1 gets the MIDlet-Version
                // property appended, entries starting with a newline byte become blank lines, and
                // the rest are wrapped to 230 px.
                releaseTexts();
                System.gc();
                fontData = loadTexts(1);
                // Enough slots to fill the 200 px window plus one: a 16 px line height gives 200 /
                // 16 + 1 = 13 slots.
                int lineCount = 200 / fontWidths[1][1] + 1;
                iconImages = new Image[lineCount];
                headerValues = new int[lineCount];
                activeScreen = 0;
                glyphRenderer.data = buttonSprites[1];
                glyphRenderer.palette = 0;
                String[] texts = new String[77];
                for (int i = 0; i < 77; i++) {
                    if (i == 1) {
                        texts[i] = new StringBuffer()
                                .append(new String(fontData[i]))
                                .append(" ")
                                .append(GloftASP2.instance.getAppProperty("MIDlet-Version"))
                                .toString();
                    } else if (fontData[i][0] != 10) {
                        texts[i] = new String(wrapText(fontData[i], 1, 230, 200));
                    } else {
                        texts[i] = null;
                    }
                }
                // split the credits into single lines
                int totalLines = 0;
                // Counts lines so labels can be sized: a text with two newline bytes counts three,
                // a blank entry one.
                for (int t = 0; t < texts.length; t++) {
                    int lines = 1;
                    if (texts[t] != null) {
                        for (int c = 0; c < texts[t].length(); c++) {
                            if ((byte) texts[t].charAt(c) == 10) {
                                lines++;
                            }
                        }
                    }
                    totalLines += lines;
                }
                labels = new String[totalLines];
                int lineIndex = 0;
                for (int t = 0; t < texts.length; t++) {
                    if (texts[t] == null) {
                        labels[lineIndex++] = null;
                    } else {
                        int start;
                        int newline;
                        // Each newline closes a line; text after the last newline forms a final
                        // line.
                        for (start = 0; (newline = texts[t].indexOf(10, start)) != -1; start = newline + 1) {
                            labels[lineIndex++] = texts[t].substring(start, newline);
                        }
                        if (start < texts[t].length()) {
                            int length = texts[t].length();
                            labels[lineIndex++] = texts[t].substring(start, length);
                        }
                    }
                }
                for (int t = 0; t < texts.length; t++) {
                    texts[t] = null;
                }
                System.gc();
                // Slots are stacked from y 265 downward, each one pixel below the previous image,
                // or one line height below an empty slot.
                for (int i = 0; i < iconImages.length; i++) {
                    if (i == 0) {
                        headerValues[i] = 265;
                    } else if (iconImages[i - 1] != null) {
                        headerValues[i] = headerValues[i - 1] + iconImages[i - 1].getHeight() + 1;
                    } else {
                        headerValues[i] = headerValues[i - 1] + fontWidths[1][1] + 1;
                    }
                    if (labels[activeScreen] != null) {
                        iconImages[i] = createTextImage(labels[activeScreen], 1, 17);
                    } else {
                        iconImages[i] = null;
                    }
                    activeScreen++;
                }
                reset();
                currentStateId = 39;
            }
            // fall through
            case 39: {
                // scrolling credits
                setClipRect(0, 0, 240, 320);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 0);
                fillClippedRect(0, 269, 240, 31);
                drawLoadingScreen(120, 5);
                drawSeparator(0, 283);
                drawSoftkeys(78, -1);
                glyphRenderer.data = buttonSprites[1];
                glyphRenderer.palette = 0;
                setClipRect(0, 65, 240, 200);
                // Every slot moves up 1 px per frame. When its bottom passes y 65 it is placed
                // below the slot before it in the ring, which is then the lowest, and takes the
                // next line, wrapping to the first after the last so the credits loop.
                for (int i = 0; i < iconImages.length; i++) {
                    if (iconImages[i] != null) {
                        drawImage(iconImages[i], 120, headerValues[i], 17);
                    }
                    headerValues[i]--;
                    int bottom;
                    if (iconImages[i] != null) {
                        bottom = headerValues[i] + iconImages[i].getHeight() + 1;
                    } else {
                        bottom = headerValues[i] + fontWidths[1][1] + 1;
                    }
                    if (bottom < 65) {
                        // line left the top: reuse it below the last one
                        int previous = i == 0 ? iconImages.length - 1 : i - 1;
                        if (iconImages[previous] != null) {
                            headerValues[i] = headerValues[previous] + iconImages[previous].getHeight() + 1;
                        } else {
                            headerValues[i] = headerValues[previous] + fontWidths[1][1] + 1;
                        }
                        if (labels[activeScreen] != null) {
                            iconImages[i] = createTextImage(labels[activeScreen], 1, 17);
                        } else {
                            iconImages[i] = null;
                        }
                        activeScreen = activeScreen == labels.length - 1 ? 0 : activeScreen + 1;
                    }
                }
                if (softkeyLeft == 0) {
                    softkeyLeft = handleSoftkeyPress(0, 0);
                }
                if ((~heldKeys & inputMask & 0x500000) == 0 && softkeyLeft != -1) {
                    break;
                }
                // Leaving restores text bank 0 and drops the slot positions.
                releaseTexts();
                fontData = loadTexts(0);
                headerValues = null;
                popScreen();
                playSound(9, 1);
                break;
            }
            case 40: {
                // quit confirmation
                if (exitRequested) {
                    // On entry the selection starts at "no".
                    selectedItem = 0;
                }
                setClipRect(0, 0, 240, 320);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 320);
                drawLoadingScreen(120, 5);
                drawSeparator(0, 283);
                drawSoftkeys(84, 88);
                drawText(fontData[93], 0, 120, 80, 17);
                drawSelectionBar(99, 150, fontWidths[0][1] + 2, true);
                for (int i = 0; i < 2; i++) {
                    if (i == selectedItem) {
                        glyphRenderer.data = buttonSprites[0];
                        glyphRenderer.palette = 2;
                    } else {
                        glyphRenderer.data = buttonSprites[0];
                        glyphRenderer.palette = 0;
                    }
                    drawText(fontData[86 + i], 0, 110, 150 + (fontWidths[0][1] + 2) * i, 6);
                }
                int choice = handleKeyPress(2, 3);
                if (choice == 0) {
                    choice = handleTouchArea(0, 1, 90, 180, 150 - (fontWidths[0][1] >> 1), fontWidths[0][1] + 2,
                            fontWidths[0][1], 2, 7);
                }
                if (choice == 0) {
                    choice = handleSoftkeyPress(0, 3);
                }
                // "Yes" (entry 1) stores state -1; "no" or back returns to the main menu.
                if (choice > 0) {
                    if (selectedItem == 1) {
                        currentStateId = -1;
                        break;
                    }
                    popScreen();
                    break;
                }
                if (choice < 0) {
                    popScreen();
                }
                break;
            }
            case 41:
                // quick race with a random car and track
                bossSpawned = true;
                stateFlags[2] = 0;
                stateFlags[0] = randomRange(0, cursorX);
                stateFlags[1] = randomRange(0, cursorY);
                decodeSlots();
                currentStateId = 42;
                // fall through
            case 42: {
                // Draws the loading screen once: scene sprite 32 or 33 with caption 44 + pick, a
                // gradient from rows 56 to 243, and a hint by race type (one of texts 36 to 39 for
                // type 0). Settings are saved and the steps run in state 43.
                int pick = randomRange(0, 2);
                sliceFrame(32 + pick, 0, 1);
                setClipRect(0, 0, 240, 320);
                graphics.setColor(0);
                fillClippedRect(0, 300, 240, 20);
                fillClippedRect(0, 0, 240, 56);
                fillClippedRect(0, 244, 240, 56);
                for (int i = 0; i <= 187; i++) {
                    int y = i + 56;
                    // i * 255 / 187 runs from 0 to 255 over the 188 rows; row 94 blends at 128.
                    int color = blendColor(204940, 0, i * 255 / 187);
                    graphics.setColor(color);
                    graphics.drawLine(0, y, 240, y);
                }
                drawSeparator(0, 56);
                drawSeparator(0, 244);
                glyphRenderer.data = buttonSprites[1];
                glyphRenderer.palette = 0;
                backImage = createTextImage("MENU", 1, 20);
                altMenuState.data = buttonSprites[4];
                altMenuState.setSequence(0 + pick);
                altMenuState.drawFrame(241, 160);
                glyphRenderer.data = buttonSprites[1];
                glyphRenderer.palette = 1;
                drawText(fontData[43 + pick + 1], 1, 120, 225, 17);
                if (stateFlags[2] == 0) {
                    pick = 36 + randomRange(0, 4);
                } else if (stateFlags[2] == 1) {
                    pick = 40;
                } else if (stateFlags[2] == 2) {
                    pick = 41;
                } else if (stateFlags[2] == 3) {
                    pick = 42;
                }
                byte[] hint = wrapText(fontData[pick], 1, 120, 140);
                glyphRenderer.data = buttonSprites[1];
                glyphRenderer.palette = 0;
                drawText(hint, 1, 65, 129, 3);
                drawProgressBar(120, 200, 0, 24);
                playSound(0, 1);
                persistSettings(true);
                unloadGroup(true);
                activeScreen = 0;
                currentStateId = 43;
                break;
            }
            case 43:
                // One race loading step per frame until loadRaceStep returns false; the earnings
                // table is then cleared and the race opens in intro state 46. The bar counts 24
                // steps.
                if (!runLoadStep(activeScreen++)) {
                    currentStateId = 46;
                    glyphRenderer.data = buttonSprites[0];
                    glyphRenderer.palette = 0;
                    for (int i = 0; i < itemCosts.length; i++) {
                        itemCosts[i] = 0;
                    }
                    reset();
                }
                drawProgressBar(120, 200, activeScreen, 24);
                break;
            case 44:
                setClipRect(0, 0, 240, 320);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 320);
                drawText(fontData[0], 0, 120, 160, 17);
                // Frees the race and reloads the menus through state 2, whose end reads
                // carsLoaded.
                releaseAll();
                drawProgressBar(120, 308, 0, 19);
                activeScreen = 0;
                currentStateId = 2;
                break;
            case 45:
            case 46:
            case 47:
            case 48: {
                // the race itself; 47 and 48 are the pause menu and its quit prompt
                boolean paused = currentStateId == 47 || currentStateId == 48;
                // 0 normal, 1 prize, 2 overtaking, 3 survival.
                int raceType = stateFlags[2];
                // The race ends once the player has stopped and either survival is over or mode
                // has passed maxDifficulty. The payout waits until sound channels 2 and 3 are idle
                // and lastCheckpointTime has gathered more than 5000 ms of such frames.
                if (!paused && (raceType == 3 && isStageFinished()
                        || raceType != 3 && mode > maxDifficulty) && player.speed == 0) {
                    if (!isSoundPlaying(2) && !isSoundPlaying(3) && stageStartTime > 5000L) {
                        // Payout by type: prize race replaces bonus with the stake, for first
                        // place only; overtaking adds 10000, 5000 or 2500; normal adds
                        // rewardPoints[dirY] for places 0 to 2 (second adds 2500); survival adds
                        // 5000 once slotStats[0][4] is 0. money receives the whole bonus and
                        // carsLoaded records any payout.
                        if (raceType == 1) {
                            if (gearCount + 1 == 1) {
                                carsLoaded = true;
                                bonus = prizeValues[stateFlags[3]];
                                money += bonus;
                                itemCosts[23] = bonus;
                            } else {
                                carsLoaded = false;
                            }
                        } else if (raceType == 2) {
                            if (currentLevel >= 10) {
                                bonus += 10000;
                                money += bonus;
                                carsLoaded = true;
                                itemCosts[20] = 10000;
                                itemCosts[23] = bonus;
                                itemCosts[22] = 0;
                            } else if (currentLevel >= 8) {
                                bonus += 5000;
                                money += bonus;
                                carsLoaded = true;
                                itemCosts[20] = 5000;
                                itemCosts[23] = bonus;
                                itemCosts[22] = 1;
                            } else if (currentLevel >= 6) {
                                bonus += 2500;
                                money += bonus;
                                carsLoaded = true;
                                itemCosts[20] = 2500;
                                itemCosts[23] = bonus;
                                itemCosts[22] = 2;
                            } else {
                                carsLoaded = false;
                            }
                        } else if (raceType == 0) {
                            if (gearCount + 1 <= 3) {
                                bonus += rewardPoints[gearCount];
                                money += bonus;
                                itemCosts[22] = gearCount;
                                itemCosts[23] = bonus;
                                itemCosts[20] = rewardPoints[gearCount];
                                carsLoaded = true;
                            } else {
                                carsLoaded = false;
                            }
                        } else if (raceType == 3) {
                            if (Actor.slotStats[0][4] <= 0) {
                                bonus += 5000;
                                money += bonus;
                                itemCosts[22] = 0;
                                itemCosts[23] = bonus;
                                itemCosts[20] = 5000;
                                carsLoaded = true;
                            } else {
                                carsLoaded = false;
                            }
                        } else {
                            carsLoaded = false;
                        }
                        currentStateId = 44;
                        break;
                    }
                    stageStartTime += (long) frameTime;
                }
                if ((!paused || exitRequested) && gameRunning) {
                    // crash sequence
                    if (fadeOut && !isMusicPlaying() && deathTimer <= 2000) {
                        playSound(5, 1);
                    }
                    // Unless endingType is 2, each crash frame keeps the crash effect and dark
                    // fade and pins the zoom at 400.
                    if (endingType != 2) {
                        stopShake();
                        setOffset(0, -53);
                        baseSpeed = 400;
                        bonusTimer2 = baseSpeed << 8;
                    }
                    // After 3500 ms, once channel 5 is idle or 5000 ms have passed, the player is
                    // reset in place and the shots and battle actor cleared. bonus is halved and
                    // the same amount added to itemCosts[21]: 3000 leaves 1500 and adds 1500.
                    deathTimer += frameTime;
                    if (deathTimer >= 3500 && (!isSoundPlaying(5) || deathTimer >= 5000)) {
                        restartMusic();
                        setOffset(0, 0);
                        graphics.setColor(0);
                        setClipRect(0, 0, 240, 320);
                        fillClippedRect(0, 0, 240, 320);
                        heldKeys &= ~0x1010;
                        player.reset(player.tileX, player.subPos);
                        levelIndex = 0;
                        chaser.active = false;
                        escort.active = false;
                        pickup.active = false;
                        gameRunning = false;
                        bonus /= 2;
                        itemCosts[21] += bonus;
                        exitRequested = true;
                        // Pursuers that are alive, not in AI states 3 or 4 and closer than 10000
                        // are placed at 10000 from the player with their timer reset; state 2
                        // falls back to behaviour 0.
                        for (int i = 0; i < 2; i++) {
                            if (rivals[i].active && rivals[i].getHealth() > 0
                                    && rivals[i].mode != 4 && rivals[i].mode != 3
                                    && Math.abs(player.gapX(player, rivals[i]))
                                    < 10000) {
                                rivals[i].moveTo(player.tileX, player.subPos, 10000);
                                rivals[i].timer = 0;
                                if (rivals[i].mode == 2) {
                                    rivals[i].setBehavior(0);
                                }
                            }
                        }
                        if (raceType == 1 && mode < 2) {
                            bonusBase += 30;
                            handleEvent(26);
                        }
                    } else {
                        // While the crash is held, the frame time is zeroed so the simulation
                        // below stands still.
                        frameTime = 0;
                    }
                }
                int delta = frameTime;
                // Nitro slow motion: the countdown runs on real frame time and ends the banner
                // when it reaches 0.
                if (cooldown > 0) {
                    cooldown -= delta;
                    if (cooldown <= 0) {
                        exitRequested = true;
                        frozen = false;
                        // If the gear zoom is running, the three gauges gain 40 each, capped at
                        // 160, and the HUD gear sprite is redrawn.
                        if (animTimer > 0) {
                            coinCount += 40;
                            distanceMeter += 40;
                            distanceTravelled += 40;
                            if (coinCount > 160) {
                                coinCount = 160;
                            }
                            if (distanceMeter > 160) {
                                distanceMeter = 160;
                            }
                            if (distanceTravelled > 160) {
                                distanceTravelled = 160;
                            }
                            graphics.setColor(accentColor);
                            fillClippedRect(0, 305, 19, 14);
                            altMenuState.setSequence(5 + cursorX2);
                            altMenuState.drawFrame(120, 320);
                            if (bulletCount < cursorX2) {
                                bannerHud.setSequence(3);
                            }
                            bulletCount = cursorX2;
                        }
                    } else {
                        // slow motion while the nitro bar fills
                        int slowdown = 8192;
                        // The frame time is divided by slowdown / 1024. From cooldown 1800 to 1300
                        // the divisor rises from 2048 to 8192, stays there, and falls back to 2048
                        // from 500 to 0; cooldown 1550 gives 2048 + 512 * 6 = 5120, so a 40 ms
                        // frame counts as 8 ms.
                        if (cooldown >= 1300) {
                            slowdown = 2048 + (1800 - cooldown << 10) / 500 * 6;
                        }
                        if (cooldown <= 500) {
                            slowdown = 2048 + (cooldown << 10) / 500 * 6;
                        }
                        // 1024 leaves the time unchanged, so slow motion never speeds the game up.
                        if (slowdown < 1024) {
                            slowdown = 1024;
                        }
                        delta = (delta << 10) / slowdown;
                        frozen = true;
                    }
                }
                // Popup and bonus timers pause during a crash and while paused.
                if (!paused && !gameRunning && bonusTimer > 0) {
                    bonusTimer -= delta;
                }
                if (!paused && !gameRunning && bonusMultiplier > 0) {
                    bonusMultiplier -= delta;
                }
                int stepCount = 0;
                Graphics savedGraphics = graphics;
                int savedZoom = bonusTimer2;
                // Paused frames pass zero time so nothing in the race advances.
                if (paused) {
                    frameTime = 0;
                    delta = 0;
                } else {
                    // The intro simulates with zero time; delta is restored below so the countdown
                    // still advances.
                    if (currentStateId == 46) {
                        delta = 0;
                    }
                    // scrollSpeed sums the race time (nothing reads it); coins runs down with race
                    // time to at most -3000; crossing below 0 sets message 18 once.
                    scrollSpeed += delta;
                    if (coins > -3000) {
                        coins -= delta;
                        if (coins < 0 && attempts != 18) {
                            attempts = 18;
                            dirty = true;
                        }
                    }
                    if (coins2 > 0) {
                        coins2 -= delta;
                    }
                    // simulate in steps of at most 80 ms
                    if (delta == 0) {
                        // A zero step still runs once, so the intro state keeps updating with no
                        // time passing.
                        updateGame2(0);
                    } else {
                        // Longer frames are split into 80 ms steps plus a remainder: 200 ms
                        // becomes 80, 80 and 40.
                        for (; delta > 80; delta -= 80) {
                            stepCount++;
                            updateGame2(80);
                        }
                        if (delta != 0) {
                            updateGame2(delta);
                            stepCount++;
                        }
                    }
                    // Traffic and the other actors move only while no crash is running.
                    if (!gameRunning) {
                        updateTrafficSpawns();
                        for (int i = 0; i < pickups.length; i++) {
                            pickups[i].updateState();
                        }
                    }
                    if (bonusActive) {
                        // render this frame into the bonus snapshot image
                        graphics.setColor(16777215);
                        fillClippedRect(0, 53, 240, 237);
                        // graphics is swapped for the image's graphics and translated so the area
                        // around the car lands inside the image, with the zoom fixed at 46080
                        // (baseSpeed 180). Both are restored after the actors are drawn.
                        graphics = logoImage.getGraphics();
                        graphics.translate(-(120 - logoImage.getWidth() / 2),
                                -(290 - logoImage.getHeight() - 30) + 30);
                        bonusTimer2 = 46080;
                        baseSpeed = bonusTimer2 >> 8;
                    }
                    // The snapshot drawn on the previous frame becomes the popup overlay.
                    if (logoShown) {
                        toGrayscale(logoImage);
                        logoShown = false;
                    }
                    if (currentStateId == 46) {
                        delta = frameTime;
                    }
                    computeSkyGrid();
                    projectObjects();
                    updateShake(frameTime);
                }
                // The scene is drawn every unpaused frame, and once on the first paused frame so
                // the pause menu has the race beneath it.
                if (!paused || exitRequested) {
                    resetClip();
                    // The ground starts at the background's bottom, clamped to clipBottom2 and at
                    // least 53.
                    intersectClip(0, clipTop, 240, clipBottom - clipTop);
                    graphics.setColor(colorHigh);
                    int horizon = bgY + bgHeight;
                    if (horizon > carCount) {
                        horizon = carCount;
                    }
                    if (horizon < 53) {
                        horizon = 53;
                    }
                    // Four bands 3, 6, 12 and 24 px high blend colorHigh toward colorMid at 64,
                    // 128, 192 and 256 out of 256; the rest down to 290 takes the last colour set.
                    if (290 - horizon > 0) {
                        for (int i = 0; i < 4; i++) {
                            graphics.setColor(blendColor(colorHigh, colorMid, (i + 1) * 256 / 4));
                            fillClippedRect(0, horizon, 240, 3 << i);
                            horizon += 3 << i;
                        }
                    }
                    fillClippedRect(0, horizon, 240, 290 - horizon);
                    graphics.setColor(colorAccent);
                    resetClip();
                    intersectClip(0, 53, 240, 237);
                    // Sky colour above the background image, then drawSky.
                    if (bgY > clipTop) {
                        fillClippedRect(0, clipTop, 240, bgY - clipTop);
                    }
                    drawRoad();
                    resetClip();
                    // draw the background only in the gaps the road does not cover
                    int gapLeft = 240;
                    int gapRight = 0;
                    int gapBottom = carCount;
                    int limitBottom = carCount;
                    if (carCount > bgY + bgHeight) {
                        gapBottom = bgY + bgHeight;
                        limitBottom = gapBottom;
                    }
                    int stripLeft = 0;
                    int stripRight = 240;
                    int stripTop = bgY;
                    backgroundImage.getWidth();
                    backgroundImage.getHeight();
                    backgroundImage.getWidth();
                    // Type 2 columns only narrow the strip open to the background. Type 1 columns
                    // mark an area widened by spread and raised by rise, draw the strip parts
                    // left, right and above it, then narrow the strip and reset the area. Edges
                    // 100 and 140 with perspA 250 give spread 10, area 90 to 150.
                    for (int col = 0; col < segmentIndex; col++) {
                        if ((buttonIds[col] & 3) != 0) {
                            if ((buttonIds[col] & 3) == 2) {
                                if (buttonXs[col] < stripRight) {
                                    stripRight = buttonXs[col];
                                }
                                if (buttonStates[col] > stripLeft) {
                                    stripLeft = buttonStates[col];
                                }
                                if (itemLevels[col] > stripTop) {
                                    stripTop = itemLevels[col];
                                }
                            } else if ((buttonIds[col] & 3) == 1) {
                                int left = buttonStates[col];
                                int right = buttonXs[col];
                                int bottom = buttonYs[col];
                                int top = itemLevels[col];
                                int spread = (right - left) * nitroTier / 1000;
                                int rise = (bottom - top) * tierPoints / tierCost;
                                int outerLeft = left - spread;
                                int outerRight = right + spread;
                                int outerTop = bottom - rise;
                                if (outerRight > gapRight) {
                                    gapRight = outerRight;
                                }
                                if (outerLeft < gapLeft) {
                                    gapLeft = outerLeft;
                                }
                                if (outerTop < gapBottom) {
                                    gapBottom = outerTop;
                                }
                                if (stripLeft < gapLeft) {
                                    drawTiledImage(backgroundImage, bgX, stripTop - bgY, stripLeft, stripTop,
                                            gapLeft - stripLeft, limitBottom - stripTop);
                                }
                                if (stripRight > gapRight) {
                                    drawTiledImage(backgroundImage, bgX, stripTop - bgY, gapRight, stripTop,
                                            stripRight - gapRight, limitBottom - stripTop);
                                }
                                if (stripTop < gapBottom) {
                                    drawTiledImage(backgroundImage, bgX, stripTop - bgY, stripLeft, stripTop,
                                            stripRight - stripLeft, gapBottom - stripTop);
                                }
                                if (buttonXs[col] < stripRight) {
                                    stripRight = buttonXs[col];
                                }
                                if (buttonStates[col] > stripLeft) {
                                    stripLeft = buttonStates[col];
                                }
                                if (itemLevels[col] > stripTop) {
                                    stripTop = itemLevels[col];
                                }
                                gapLeft = 240;
                                gapRight = 0;
                                gapBottom = carCount;
                                if (carCount > bgY + bgHeight) {
                                    gapBottom = bgY + bgHeight;
                                }
                            }
                        }
                    }
                    // The remaining strip above the last covered area is drawn.
                    if (stripTop < gapBottom) {
                        drawTiledImage(backgroundImage, bgX, stripTop - bgY, stripLeft, stripTop, stripRight - stripLeft,
                                gapBottom - stripTop);
                    }
                    // collect the visible actors per road column
                    if (!gameRunning) {
                        // Each active actor joins its column's list; a negative column means the
                        // tile wrapped around the ring, so ring 100, firstIndex 95 and tileX 2
                        // give 2 + 100 - 95 = 7. The entry stores kind plus index << 12.
                        for (int i = 0; i < pickups.length; i++) {
                            if (pickups[i].active) {
                                int column = pickups[i].tileX - segmentCount;
                                if (column < 0) {
                                    column = pickups[i].tileX + cooldownCount - segmentCount;
                                }
                                if (column >= 0 && column < segmentIndex) {
                                    short slot = carWidths[column];
                                    carFrames2[column][slot] = (short) (pickups[i].kind
                                            + (i << 12));
                                    carPositions[column][slot] = pickups[i].subPos;
                                    carWidths[column]++;
                                }
                            }
                        }
                    }
                    // The battle actor, shot and cursor are drawn only while the race is not over.
                    if (mode <= maxDifficulty && pickup.active) {
                        int column = pickup.tileX - segmentCount;
                        if (column < 0) {
                            column = pickup.tileX + cooldownCount - segmentCount;
                        }
                        if (column >= 0 && column < segmentIndex) {
                            short slot = carWidths[column];
                            carFrames2[column][slot] = (short) pickup.kind;
                            carPositions[column][slot] = pickup.subPos;
                            carWidths[column]++;
                        }
                    }
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i].active) {
                            int column = enemies[i].tileX - segmentCount;
                            if (column < 0) {
                                column = enemies[i].tileX + cooldownCount - segmentCount;
                            }
                            if (column >= 0 && column < segmentIndex) {
                                short slot = carWidths[column];
                                carFrames2[column][slot] = (short) (enemies[i].kind
                                        + (i << 12));
                                carPositions[column][slot] = enemies[i].subPos;
                                carWidths[column]++;
                            }
                        }
                    }
                    for (int i = 0; i < rivals.length; i++) {
                        if (rivals[i].active) {
                            int column = rivals[i].tileX - segmentCount;
                            if (column < 0) {
                                column = rivals[i].tileX + cooldownCount - segmentCount;
                            }
                            if (column >= 0 && column < segmentIndex) {
                                short slot = carWidths[column];
                                carFrames2[column][slot] = (short) (rivals[i].kind
                                        + (i << 12));
                                carPositions[column][slot] = rivals[i].subPos;
                                carWidths[column]++;
                            }
                        }
                    }
                    if (mode <= maxDifficulty && chaser.active) {
                        int column = chaser.tileX - segmentCount;
                        if (column < 0) {
                            column = chaser.tileX + cooldownCount - segmentCount;
                        }
                        if (column >= 0 && column < segmentIndex) {
                            short slot = carWidths[column];
                            carFrames2[column][slot] = (short) chaser.kind;
                            carPositions[column][slot] = chaser.subPos;
                            carWidths[column]++;
                        }
                    }
                    if (mode <= maxDifficulty && escort.active) {
                        int column = escort.tileX - segmentCount;
                        if (column < 0) {
                            column = escort.tileX + cooldownCount - segmentCount;
                        }
                        if (column >= 0 && column < segmentIndex) {
                            short slot = carWidths[column];
                            carFrames2[column][slot] = (short) escort.kind;
                            // The cursor actor always sorts with depth 0.
                            carPositions[column][slot] = 0;
                            carWidths[column]++;
                        }
                    }
                    // The player is added last with frame 0 at its own depth.
                    int playerColumn = player.tileX - segmentCount;
                    if (playerColumn < 0) {
                        playerColumn = player.tileX + cooldownCount - segmentCount;
                    }
                    if (playerColumn >= 0 && playerColumn < segmentIndex) {
                        short slot = carWidths[playerColumn];
                        carFrames2[playerColumn][slot] = 0;
                        carPositions[playerColumn][slot] = player.subPos;
                        carWidths[playerColumn] = (short) (slot + 1);
                    }
                    // sort each column far to near
                    for (int column = 0; column < segmentIndex; column++) {
                        // Exchange sort by descending depth that keeps frames and positions
                        // paired: depths 10, 30, 20 become 30, 20, 10, the order drawActors paints
                        // in.
                        if (carWidths[column] > 1) {
                            for (int a1 = 0; a1 < carWidths[column] - 1; a1++) {
                                for (int b1 = a1 + 1; b1 < carWidths[column]; b1++) {
                                    if (carPositions[column][a1] < carPositions[column][b1]) {
                                        short swapFrame = carFrames2[column][a1];
                                        carFrames2[column][a1] = carFrames2[column][b1];
                                        carFrames2[column][b1] = swapFrame;
                                        int swapPosition = carPositions[column][a1];
                                        carPositions[column][a1] = carPositions[column][b1];
                                        carPositions[column][b1] = swapPosition;
                                    }
                                }
                            }
                        }
                    }
                    drawScene();
                    // Above second-gear speed, twelve lines radiate from (120, 170 + buttonWidth)
                    // starting 20 px out; sine and cosine are scaled by 256, and angles 78 to 177
                    // use blinkPeriod as colour, the others highlightColor.
                    if (!gameRunning && player.speed > player.speedSteps[1]) {
                        resetClip();
                        intersectClip(1, 54, 238, 235);
                        for (int i = 0; i < 12; i++) {
                            int dx = -cosine(touchZones[i][0]);
                            int dy = sine(touchZones[i][0]);
                            int length = (60 - buttonWidth + touchZones[i][1]) / 10;
                            if (touchZones[i][0] >= 78 && touchZones[i][0] <= 177) {
                                graphics.setColor(blinkPeriod);
                            } else {
                                graphics.setColor(highlightColor);
                            }
                            graphics.drawLine(120 + (dx * 20 >> 8),
                                    170 + buttonWidth + (dy * 20 >> 8),
                                    120 + touchZoneCount + (dx * length >> 8),
                                    170 + buttonWidth + (dy * length >> 8));
                        }
                        initClouds();
                    }
                    // The snapshot gets the speed drawn into it, then screen graphics and zoom are
                    // restored.
                    if (bonusActive) {
                        logoShown = true;
                        graphics.translate(120 - logoImage.getWidth() / 2,
                                290 - logoImage.getHeight() - 30 + 40);
                        drawNumberWithSuffix(scaleForScreen(player.speed), 0, 0, -70, 20, 4);
                        graphics = savedGraphics;
                        bonusTimer2 = savedZoom;
                        baseSpeed = bonusTimer2 >> 8;
                    }
                    // Above 3000 ms the popup is raised by (t - 3000) / 10, so 3400 lifts it 40
                    // px; below 1000 it moves right by (1000 - t) / 10. It drops in, rests, then
                    // slides out.
                    if (bonusTimer > 0 && !bonusActive && !gameRunning) {
                        resetClip();
                        int slideIn = 0;
                        int slideOut = 0;
                        if (bonusTimer < 1000) {
                            slideIn = (1000 - bonusTimer) / 10;
                        } else if (bonusTimer > 3000) {
                            slideOut = (bonusTimer - 3000) / 10;
                        }
                        graphics.setColor(16777215);
                        fillClippedRect(98 + slideIn, 58 - slideOut, logoImage.getWidth() + 4,
                                logoImage.getHeight() + 4);
                        drawImage(logoImage, 100 + slideIn, 60 - slideOut, 20);
                        fillClippedRect(98 + slideIn, 58 - slideOut + logoImage.getHeight() + 4,
                                logoImage.getWidth() + 4, 16);
                        drawString(new StringBuffer().append("+ ").append(boostAmount)
                                .append(" $").toString(), 0,
                                98 + (4 + logoImage.getWidth() >> 1) + slideIn - 22,
                                58 + logoImage.getHeight() + 2 + 16 - slideOut + 1,
                                33);
                    }
                    bonusActive = false;
                    if (currentStateId != 46 && (autoDrive || !exitRequested)) {
                        // camera zoom after a gear change
                        if (animTimer >= 0) {
                            if (animTimer == 0) {
                                animTimer--;
                            } else if (animTimer > 3500) {
                                int remaining = animTimer - 3500;
                                if (remaining < frameTime) {
                                    remaining = frameTime;
                                }
                                bonusTimer2 -= frameTime * (bonusTimer2 - itemPrices[player.level - 1 + 1]) / remaining;
                                bufferCapacity -= frameTime * (bufferCapacity - itemCounts[player.level - 1 + 1]) / remaining;
                                buttonHeight -= frameTime * (buttonHeight - itemLimits[player.level - 1 + 1]) / remaining;
                            } else if (animTimer < 1500) {
                                int remaining = animTimer;
                                if (remaining < frameTime) {
                                    remaining = frameTime;
                                }
                                bonusTimer2 += frameTime * (itemPrices[0] - bonusTimer2) / remaining;
                                bufferCapacity += frameTime * (itemCounts[0] - bufferCapacity) / remaining;
                                buttonHeight += frameTime * (itemLimits[0] - buttonHeight) / remaining;
                            } else {
                                bonusTimer2 = itemPrices[player.level - 1 + 1];
                                bufferCapacity = itemCounts[player.level - 1 + 1];
                                buttonHeight = itemLimits[player.level - 1 + 1];
                            }
                            animTimer -= frameTime;
                            // When the timer runs out the defaults return: baseSpeed 450 with
                            // bonusTimer2 115200 (450 * 256), focal length 128, gear 0.
                            if (animTimer < 0) {
                                baseSpeed = 450;
                                bonusTimer2 = 115200;
                                focalLength = 128;
                                buttonWidth = 0;
                                player.level = 0;
                            } else {
                                baseSpeed = bonusTimer2 >> 8;
                                focalLength = bufferCapacity >> 8;
                                buttonWidth = buttonHeight >> 8;
                            }
                        }
                    } else {
                        // race intro: briefing, then countdown
                        int titleIndex;
                        // Title text 56 + race type, or 60 for a quick race, framed by dashes.
                        if (bossSpawned) {
                            titleIndex = 4;
                        } else {
                            titleIndex = raceType;
                        }
                        resetClip();
                        String title = new String(fontData[56 + titleIndex]);
                        drawString(new StringBuffer().append(" -- ").append(title)
                                .append(" -- ").toString(), 0, 120, 57,
                                3);
                        // Briefing lines start at text 80, 69, 77 or 74 by type. Each sits 21 px
                        // below the last, and a line with a newline moves 21 px further, again if
                        // it has more than one.
                        if (!autoDrive) {
                            animTimer = -1;
                            int lineCount = 0;
                            int firstLine = 0;
                            if (raceType == 0) {
                                lineCount = 3;
                                firstLine = 80;
                            }
                            if (raceType == 2) {
                                lineCount = 5;
                                firstLine = 69;
                            } else if (raceType == 1) {
                                lineCount = 3;
                                firstLine = 77;
                            } else if (raceType == 3) {
                                lineCount = 3;
                                firstLine = 74;
                            }
                            resetClip();
                            int lineY = 105;
                            for (int i = 0; i < lineCount; i++) {
                                String line = new StringBuffer().append("- ")
                                        .append(new String(fontData[firstLine + i]))
                                        .toString();
                                if (line.indexOf(10) != -1) {
                                    lineY += 21;
                                }
                                if (line.lastIndexOf(10) != line.indexOf(10)) {
                                    lineY += 21;
                                }
                                drawString(line, 0, 5, lineY, 36);
                                lineY += 21;
                            }
                            int tap = getReleaseState();
                            // The prompt blinks, and on a first frame keeps its last visibility.
                            if (blinkTimer % 4 < 2 && !exitRequested || exitRequested && animFinished) {
                                drawText(fontData[68], 0, 120, 253, 33);
                                animFinished = true;
                            } else {
                                animFinished = false;
                            }
                            // A new key press (unless bit 0x40000 is held) or a tap dismisses the
                            // briefing and starts the countdown.
                            if ((heldKeys & 0x40000) == 0 && hasKeysHeld() && currentStateId != 47
                                    || tap == 1) {
                                autoDrive = true;
                            }
                        } else {
                            int countdownFrame = -1;
                            // Zoom-in: fall drops from 1024 to 0 over 1000 ms and baseSpeed = 450
                            // + 800 * fall² / 2^20; at 0 ms that is 1250, at 500 ms 650, at 1000
                            // ms 450.
                            if (rpmTarget < 1000) {
                                baseSpeed = 450;
                                int fall = 1024 - (rpmTarget << 10) / 1000;
                                baseSpeed += 800 * (fall * fall >> 10) >> 10;
                                bonusTimer2 = baseSpeed << 8;
                            } else if (rpmTarget >= 1200) {
                                if (rpmTarget < 2300) {
                                    playSound(4, 1);
                                    countdownFrame = 11;
                                } else if (rpmTarget < 3400) {
                                    countdownFrame = 12;
                                } else if (rpmTarget < 4500) {
                                    countdownFrame = 13;
                                } else if (rpmTarget < 5600) {
                                    countdownFrame = 14;
                                } else {
                                    playEndMusic(5);
                                    currentStateId = 45;
                                    freeRoamAllowed = true;
                                }
                            }
                            if (countdownFrame != -1) {
                                resetClip();
                                dialogHud.setSequence(countdownFrame);
                                dialogHud.drawFrame(120, 160);
                            }
                            if (rpmTarget >= 1200) {
                                // During the countdown survival flashes its 10000 reward and the
                                // prize race its target text.
                                if (raceType == 3) {
                                    if (blinkTimer % 4 < 2) {
                                        resetClip();
                                        drawString(new StringBuffer().append(" $$ ")
                                                .append(formatScore(10000)).append(" $$ ")
                                                .toString(), 0, 120, 135, 3);
                                    }
                                } else if (raceType == 1 && blinkTimer % 4 < 2) {
                                    resetClip();
                                    drawString(new StringBuffer()
                                            .append(new String(fontData[52]))
                                            .append("\n")
                                            .append(new String(fontData[61
                                            + pairedIndex[stateFlags[0] * 2 + 1]])).toString(), 0,
                                            120, 140, 3);
                                }
                            }
                            // delta holds the real frame time here, restored for the intro.
                            rpmTarget += delta;
                        }
                    }
                    // During a crash whose vertical offset (tutorialPage, set by setOffset(0, -53)
                    // above) is -53 or whose endingType is 2, a banner shows text 45 and, outside
                    // prize races, text 46 with half the bonus and text 47; endingType 2 uses
                    // narrower bars.
                    if (gameRunning) {
                        if (tutorialPage == -53 || endingType == 2) {
                            fadeOut = true;
                            baseSpeed = 450;
                            bonusTimer2 = baseSpeed << 8;
                            setOffset(0, 0);
                            String summary;
                            if (raceType == 1) {
                                summary = "";
                            } else {
                                String prefix = new StringBuffer()
                                        .append(new String(fontData[46]))
                                        .append("\n").append(bonus / 2).append(" ")
                                        .toString();
                                String suffix = new String(fontData[47]);
                                summary = new StringBuffer().append(prefix).append(suffix)
                                        .toString();
                            }
                            if (endingType != 2) {
                                setClipRect(0, 0, 240, 320);
                                graphics.setColor(0);
                                fillClippedRect(0, 0, 240, 84);
                                fillClippedRect(0, 233, 240, 320);
                                drawText(fontData[45], 0, 120, 42, 3);
                                drawString(summary, 0, 120, 278, 3);
                            } else {
                                setClipRect(0, 0, 240, 320);
                                graphics.setColor(0);
                                fillClippedRect(0, 0, 240, 61);
                                fillClippedRect(0, 282, 240, 38);
                                drawText(fontData[45], 0, 120, 30, 3);
                                drawString(summary, 0, 120, 297, 3);
                            }
                        }
                        altMenuState.data = buttonSprites[23];
                        altMenuState.setSequence(38);
                        drawRightSoftkey();
                    }
                    // Nitro banner with message, blinking red dot and bar.
                    if (frozen) {
                        setClipRect(0, 0, 240, 320);
                        graphics.setColor(0);
                        fillClippedRect(0, 0, 240, 40);
                        fillClippedRect(0, 280, 240, 320);
                        drawText(fontData[attempts], 0, 120, 24, 3);
                        drawString("NITRO + 2", 0, 120, 270, 3);
                        if (lastFrameTime % 100L < 50L) {
                            graphics.setColor(16711680);
                            graphics.fillArc(224, 16, 10, 10, 0, 360);
                        }
                        altMenuState.data = buttonSprites[23];
                        altMenuState.setSequence(38);
                        drawRightSoftkey();
                        altMenuState.setSequence(2);
                        altMenuState.drawFrame(120, 320);
                        // The bar grows by (1800 - cooldown) * range / 1800: range 180 at cooldown
                        // 900 fills 90 px, clipped from x 13.
                        int barRange = gaugeCurrent - gaugeTarget;
                        int filled = (1800 - cooldown) * barRange / 1800;
                        if (filled > 0) {
                            setClipRect(13, 280, gaugeTarget + filled, 40);
                            altMenuState.setSequence(4);
                            altMenuState.drawFrame(120, 320);
                        }
                    }
                    // Won means first place in a prize race, 6 or more overtakes, a top-three
                    // place in a normal race, or survival's slotStats value down to 0.
                    if (mode > maxDifficulty || raceType == 3 && isStageFinished()) {
                        // race over banner
                        boolean won = false;
                        if (raceType == 1) {
                            won = gearCount == 0;
                        } else if (raceType == 2) {
                            won = currentLevel >= 6;
                        } else if (raceType == 0) {
                            won = gearCount <= 2;
                        } else if (raceType == 3) {
                            won = Actor.slotStats[0][4] <= 0;
                        }
                        // mode passes maxDifficulty + 2 in one frame, so the result sound plays
                        // once.
                        if (mode == maxDifficulty + 2) {
                            if (won) {
                                playSound(3, 1);
                            } else {
                                playSound(2, 1);
                            }
                        }
                        if (mode < maxDifficulty + 3) {
                            mode++;
                        }
                        resetClip();
                        // Medal sprite 11 + (2 - medal), place 0 showing sequence 13; overtaking
                        // derives the medal from 10, 8 or 6 overtakes, and survival shows none.
                        if (won) {
                            byte medal = gearCount;
                            if (raceType == 2) {
                                if (currentLevel >= 10) {
                                    medal = 0;
                                } else if (currentLevel >= 8) {
                                    medal = 1;
                                } else if (currentLevel >= 6) {
                                    medal = 2;
                                }
                            }
                            if (raceType != 3) {
                                bonusSprite.setSequence(11 + (2 - medal));
                                bonusSprite.drawFrame(120, 163);
                            }
                        }
                        graphics.setColor(0);
                        // Every other row from 153 to 165 is blacked out behind the result text.
                        for (int y = 153; y < 167; y += 2) {
                            fillClippedRect(0, y, 240, 1);
                        }
                        if (won) {
                            drawText(fontData[48], 0, 120, 158, 3);
                        } else if (raceType == 1) {
                            drawText(fontData[51], 0, 120, 158, 3);
                        } else {
                            drawText(fontData[49], 0, 120, 158, 3);
                        }
                        // Once stopped, overtaking shows its count and survival its outcome, with
                        // the reward blinking on a win.
                        if (player.speed == 0) {
                            if (raceType == 2) {
                                drawString(new StringBuffer().append(currentLevel).append(" ")
                                        .append(new String(fontData[53])).toString(),
                                        0, 120, 57, 3);
                            } else if (raceType == 3) {
                                int textIndex = 55;
                                if (won) {
                                    textIndex = 54;
                                }
                                drawText(fontData[textIndex], 0, 120, 74, 3);
                                if (won && blinkTimer % 4 < 2) {
                                    drawString(new StringBuffer().append("$$ ")
                                            .append(formatScore(bonus)).append(" $$")
                                            .toString(), 0, 120, 104, 3);
                                }
                            }
                        }
                    }
                    // The normal HUD is hidden during a crash and the nitro banner.
                    if (!gameRunning && !frozen) {
                        drawHud();
                    }
                    // In the quit prompt the flag is kept so its first-frame reset still runs.
                    if (currentStateId != 48) {
                        exitRequested = false;
                    }
                }
                if (currentStateId == 47) {
                    // pause menu
                    drawRightSoftkey();
                    resetClip();
                    // Panel gradient over 133 rows, framed and split above the softkey row.
                    for (int i = 0; i < 133; i++) {
                        int y = i + 94;
                        int color = blendColor(7698565, 3356485, i * 255 / 133);
                        graphics.setColor(color);
                        graphics.drawLine(17, y, 223, y);
                    }
                    graphics.setColor(0);
                    graphics.drawRect(16, 93, 208, 134);
                    graphics.drawLine(16, 208, 223, 208);
                    graphics.drawLine(16, 210, 223, 210);
                    graphics.setColor(16777215);
                    graphics.drawRect(15, 92, 210, 136);
                    graphics.drawLine(16, 209, 224, 209);
                    altMenuState.data = buttonSprites[23];
                    altMenuState.setSequence(37);
                    altMenuState.drawFrame(222, 227);
                    drawText(fontData[18], 0, 210, 227, 40);
                    drawHighlight(107, fontWidths[0][1]);
                    // Five entries from text 2; entries 1 and 2 append the music choice or muted
                    // state as text 11 + value.
                    for (int i = 0; i < 5; i++) {
                        String line;
                        switch (i) {
                            case 1:
                                line = new StringBuffer()
                                        .append(new String(fontData[2 + i]))
                                        .append(" ")
                                        .append(new String(fontData[11 + optionIndex]))
                                        .toString();
                                break;
                            case 2:
                                line = new StringBuffer()
                                        .append(new String(fontData[2 + i]))
                                        .append(" ")
                                        .append(new String(fontData[11 + (Game.paused ? 1 : 0)]))
                                        .toString();
                                break;
                            default:
                                line = new String(fontData[2 + i]);
                                break;
                        }
                        drawString(line, 0, 120, 107 + fontWidths[0][1] * i, 3);
                    }
                    int choice = handleKeyPress(5, 0);
                    if (choice == 0) {
                        choice = handleTouchArea(0, 1, 15, 210, 107 - fontWidths[0][1] / 2,
                                fontWidths[0][1], fontWidths[0][1], 5, 4);
                    }
                    if (choice == 0) {
                        choice = handleMenuTouch(3, 0);
                    }
                    // Only a positive choice or left/right acts: entry 0 resumes, 1 and 2 toggle
                    // and save, 3 and 4 open the quit prompt and remember the entry in cursorX2.
                    // Each path leaves the whole switch through the label.
                    if (choice <= 0 && (~heldKeys & inputMask & 0x804) == 0
                            && (~heldKeys & inputMask & 0x2008) == 0) {
                        break;
                    }
                    switch (selectedItem) {
                        case 0:
                            if (choice > 0) {
                                // allocate and drop a large block so the heap is compacted before resuming
                                textChars = new char[180000];
                                textChars = null;
                                System.gc();
                                currentStateId = nextStateId;
                                exitRequested = true;
                            }
                            break update;
                        case 1:
                            if ((~heldKeys & inputMask & 0x804) != 0) {
                                optionIndex = optionIndex == 0 ? 1 : optionIndex - 1;
                            } else {
                                optionIndex = optionIndex == 1 ? 0 : optionIndex + 1;
                            }
                            restartMusic();
                            persistSettings(true);
                            break update;
                        case 2:
                            Game.paused = !Game.paused;
                            if (Game.paused) {
                                Display.getDisplay(GloftASP2.instance).vibrate(400);
                            }
                            persistSettings(true);
                            break update;
                        case 3:
                        case 4:
                            if (choice > 0) {
                                cameraX = selectedItem;
                                selectedItem = 0;
                                currentStateId = 48;
                                exitRequested = true;
                            }
                            break update;
                        default:
                            break update;
                    }
                }
                if (currentStateId == 48) {
                    // confirmation before leaving the race
                    if (exitRequested) {
                        exitRequested = false;
                        selectedItem = 0;
                    }
                    // Smaller panel with the question text 13 and the two answers 14 and 15.
                    resetClip();
                    for (int i = 0; i < 91; i++) {
                        int y = i + 115;
                        int color = blendColor(7698565, 3356485, i * 255 / 91);
                        graphics.setColor(color);
                        graphics.drawLine(37, y, 203, y);
                    }
                    graphics.setColor(0);
                    graphics.drawRect(36, 114, 168, 92);
                    graphics.drawLine(36, 187, 203, 187);
                    graphics.drawLine(36, 189, 203, 189);
                    graphics.setColor(16777215);
                    graphics.drawRect(35, 113, 170, 94);
                    graphics.drawLine(36, 188, 204, 188);
                    altMenuState.data = buttonSprites[23];
                    altMenuState.setSequence(37);
                    altMenuState.drawFrame(202, 206);
                    drawText(fontData[18], 0, 190, 206, 40);
                    drawNarrowHighlight(149, fontWidths[0][1]);
                    drawText(fontData[13], 0, 120, 128, 3);
                    for (int i = 0; i < 2; i++) {
                        int textIndex;
                        if (cameraX == 3) {
                            textIndex = 14 + i;
                        } else {
                            textIndex = 14 + i;
                        }
                        drawText(fontData[textIndex], 0, 120, 149 + fontWidths[0][1] * i, 3);
                    }
                    int choice = handleKeyPress(2, 0);
                    if (choice == 0) {
                        choice = handleTouchArea(0, 1, 40, 160, 149 - fontWidths[0][1] / 2,
                                fontWidths[0][1], fontWidths[0][1], 2, 5);
                    }
                    if (choice == 0) {
                        choice = handleMenuTouch(4, 1);
                    }
                    // On yes, entry 3 leaves the race via state 44 with carsLoaded false, so the
                    // main menu follows; entry 4 stores -1. No returns to the pause menu.
                    if (choice > 0) {
                        if (cameraX == 3) {
                            if (selectedItem == 1) {
                                nextStateId = currentStateId;
                                currentStateId = 44;
                                carsLoaded = false;
                            } else {
                                currentStateId = 47;
                                selectedItem = 0;
                            }
                        } else if (selectedItem == 1) {
                            currentStateId = -1;
                        } else {
                            currentStateId = 47;
                            selectedItem = 0;
                        }
                    }
                    break;
                }
                // Outside the menus, confirm (0x1010) or the softkey pauses the race, remembering
                // the state to resume.
                int softkeyTap = handleSoftkeyPress(0, 0);
                if ((~heldKeys & inputMask & 0x1010) == 0 && softkeyTap != 1) {
                    break;
                }
                nextStateId = currentStateId;
                currentStateId = 47;
                selectedItem = 0;
                break;
            }
            case 50:
                // loading of the promotion screen
                switch (hudFrame) {
                    // One step per frame with the bar out of 6; step 6 prepares the first entry
                    // and opens state 51.
                    case 0:
                        setClipRect(0, 0, 240, 320);
                        graphics.setColor(0);
                        fillClippedRect(0, 0, 240, 320);
                        glyphRenderer.data = buttonSprites[0];
                        glyphRenderer.palette = 0;
                        drawText(fontData[0], 0, 120, 160, 17);
                        drawProgressBar(120, 308, hudFrame++, 6);
                        System.gc();
                        unloadGroup(false);
                        break;
                    case 1:
                        // Loads the sprite packs and sprite variants the promotion screen draws
                        // with, and a fresh AnimPack 3 for altMenuState.
                        loadImageData("/SPRITE.pak", 1);
                        loadImageData("/SPRITE.pak", 22);
                        loadImageData("/SPRITE.pak", 23);
                        loadImageData("/SPRITE.pak", 25);
                        fontData = loadTexts(0);
                        loadFont();
                        sliceFrame(1, 1, 1);
                        sliceFrame(22, 0, 1);
                        sliceFrame(23, 0, 1);
                        sliceFrame(23, 0, 3);
                        sliceFrame(25, 0, 3);
                        sliceFrame(25, 1, 3);
                        sliceFrame(25, 2, 3);
                        sliceFrame(22, 3, 3);
                        buttonSprites[3] = new AnimPack(3);
                        altMenuState.data = buttonSprites[3];
                        drawProgressBar(120, 308, hudFrame++, 6);
                        break;
                    case 2:
                        // A missing image leaves its slot null; the exception is ignored.
                        try {
                            carImages = new Image[3];
                            for (int i = 0; i < 3; i++) {
                                carImages[i] = Image.createImage(new StringBuffer()
                                        .append("/Ads").append(i)
                                        .append(".png").toString());
                            }
                        } catch (Exception ignored) {}
                        // Each entry's link is read from the application properties; missing ones
                        // stay null and are skipped on confirm. Present links are also printed to
                        // standard output.
                        menuTexts = new String[4];
                        menuTexts[0] = GloftASP2.instance.getAppProperty("URL-PPTT");
                        menuTexts[1] = GloftASP2.instance.getAppProperty("URL-MNBO");
                        menuTexts[2] = GloftASP2.instance.getAppProperty("URL-MHMP");
                        menuTexts[3] = GloftASP2.instance.getAppProperty("URL-OPERATOR");
                        System.out.println("URL!!");
                        for (int i = 0; i < 4; i++) {
                            if (menuTexts[i] != null) {
                                System.out.println(new StringBuffer()
                                        .append("URL: ").append(menuTexts[i])
                                        .toString());
                            }
                        }
                        drawProgressBar(120, 308, hudFrame++, 6);
                        break;
                    case 3:
                        try {
                            menuImages = new Image[10];
                            menuImages[0] = Image.createImage("/arrow_left.png");
                            menuImages[1] = Image.createImage("/arrow_left_selected.png");
                            menuImages[2] = Image.createImage("/arrow_right.png");
                            menuImages[3] = Image.createImage("/arrow_right_selected.png");
                            menuImages[7] = Image.createImage("/menu_get.png");
                            menuImages[8] = Image.createImage("/Gameloft_Logo.png");
                            menuImages[9] = Image.createImage("/menu_visit.png");
                        } catch (Exception ignored) {}
                        drawProgressBar(120, 308, hudFrame++, 6);
                        break;
                    case 4:
                        glyphRenderer.data = buttonSprites[1];
                        glyphRenderer.palette = 0;
                        hudImages = new Image[3];
                        hudImages[0] = createTextImage("GET MORE", 1, 20);
                        hudImages[1] = createTextImage("EXAMPLESOFT GAMES!", 1, 20);
                        hudImages[2] = createTextImage("VISIT YOUR GAME PORTAL", 1, 20);
                        drawProgressBar(120, 308, hudFrame++, 6);
                        break;
                    case 5:
                        glyphRenderer.data = buttonSprites[1];
                        glyphRenderer.palette = 0;
                        trackImages = new Image[6];
                        trackImages[0] = createTextImage("RECLAIM THE THRONE", 1, 20);
                        trackImages[1] = createTextImage("OF THE EMPIRE!", 1, 20);
                        trackImages[2] = createTextImage("BOWL A STRIKE WITH", 1, 20);
                        trackImages[3] = createTextImage("MIDNIGHT BOWLING!", 1, 20);
                        trackImages[4] = createTextImage("PLAY A GENUINE GAME OF", 1, 20);
                        trackImages[5] = createTextImage("TEXAS HOLD'EM!", 1, 20);
                        drawProgressBar(120, 308, hudFrame++, 6);
                        break;
                    case 6:
                        drawMainMenu();
                        currentStateId = 51;
                        break;
                    default:
                        break;
                }
                break;
            case 51: {
                // promotion screen
                animateMenu();
                // Input is read only when no slide runs: left starts a slide to the previous
                // entry, right to the next, back leaves through state 53, and confirm or the
                // middle arrow tap asks the platform to open the current link.
                if (!hudDirty && !hudVisible) {
                    int arrowTap = handleMenuTouch(6, 0);
                    int softkeyTap = handleSoftkeyPress(0, 0);
                    if ((~heldKeys & inputMask & 0x804) == 0 && arrowTap != 2052) {
                        if ((~heldKeys & inputMask & 0x2008) == 0 && arrowTap != 8200) {
                            if ((~heldKeys & inputMask & 0x500000) == 0 && softkeyTap >= 0) {
                                if ((~heldKeys & inputMask & 0x1010) == 0
                                        && (~heldKeys & inputMask & 0x200000) == 0
                                        && arrowTap != 4112) {
                                    break;
                                }
                                try {
                                    // Empty or missing links are ignored, and any exception from
                                    // the platform request is swallowed.
                                    if (menuTexts[imageIndex] != null && !menuTexts[imageIndex].equals("")) {
                                        GloftASP2.instance.platformRequest(menuTexts[imageIndex]);
                                    }
                                } catch (Exception ignored) {}
                                break;
                            }
                            currentStateId = 53;
                            break;
                        }
                        hudDirty = true;
                        break;
                    }
                    hudVisible = true;
                    break;
                }
                // A slide lasts four frames; then adIndex wraps over 0 to 3 and the next entry is
                // prepared.
                if (--maxLives == 0) {
                    if (hudVisible) {
                        if (imageIndex == 0) {
                            imageIndex = 3;
                        } else {
                            imageIndex--;
                        }
                    } else if (imageIndex == 3) {
                        imageIndex = 0;
                    } else {
                        imageIndex++;
                    }
                    drawMainMenu();
                    hudVisible = false;
                    hudDirty = false;
                    maxLives = 4;
                }
                animateMenu();
                break;
            }
            // Frees every promotion image and sprite, resets the promotion fields for the next
            // visit, and reloads the menus through state 54, which returns to the main menu on
            // entry 3.
            case 53:
                setClipRect(0, 0, 240, 320);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 320);
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 0;
                drawText(fontData[0], 0, 120, 160, 17);
                carImages = null;
                trackImages = null;
                imageIndex = 0;
                menuImages = null;
                splashTime = 0L;
                splashDone = false;
                splashImage = null;
                hudImages = null;
                hudFrame = 0;
                menuTexts = null;
                clearImages(1);
                clearImages(25);
                clearImages(22);
                clearImages(23);
                altMenuState.frameImage = null;
                altMenuState.data = null;
                System.gc();
                activeScreen = 0;
                currentStateId = 54;
                break;
            default:
                break;
        }
        // Outside the running race and its quit prompt the flag lasts one frame; in those states
        // it survives so a resume from pause or a crash reset redraws the full scene on the next
        // frame.
        if (currentStateId != 45 && currentStateId != 48 && currentStateId != 46) {
            exitRequested = false;
        }
    }

   /**
    * Walks objectKinds from frameTimer up to and including laneOffsets[0], wrapping past the end.
    * The second clause handles a target that has wrapped. Example with arrayLength 100: target 10
    * and cursor 95 gives 95-10=85>50, so the scan runs 95..99, 0..10. Target 10 and cursor 11
    * stops at once.
    */
   public static final void updateTrafficSpawns() {
      while(laneOffsets[0] >= spawnIndex && laneOffsets[0] - spawnIndex < cooldownCount / 2 || spawnIndex - laneOffsets[0] > cooldownCount / 2) {
         // Passing entry 0 raises mode while it is at most maxDifficulty, so mode can reach
         // maxDifficulty+1, which isStageFinished checks.
         if(spawnIndex == 0 && mode <= maxDifficulty) {
            ++mode;
            coins2 = 5000;
         }

         short entry = objectKinds[spawnIndex];
         if((entry & 0xf000) == 0x6000) {
            int spawnIndex = Game.spawnIndex;
            int objectIndex = entry & 0x7ff;
            short position = objectPositions[objectIndex];
            int type = counters[objectIndex] & 255;
            // objects of kind 1 and 4 are skipped at random, less often as the mode grows
            if((dialogLines[type][2] == 4 || dialogLines[type][2] == 1) && mode != maxDifficulty && randomRange(0, 5) >= mode) {
               // continue skips the increment at the loop end, so the skip path must advance and
               // wrap the cursor itself.
               ++Game.spawnIndex;
               if(Game.spawnIndex == cooldownCount) {
                  Game.spawnIndex = 0;
               }
               continue;
            }

            // The object goes into the first inactive car; when every slot is active the entry is
            // passed over without a spawn.
            for(int slot = 0; slot < pickups.length; ++slot) {
               if(!pickups[slot].active) {
                  pickups[slot].active = true;
                  pickups[slot].state = 0;
                  pickups[slot].speed = 0;
                  // Despawns 20 entries later, wrapped: spawnIndex 90 with arrayLength 100 gives
                  // 110-100=10.
                  pickups[slot].tileX = spawnIndex + 20;
                  if(pickups[slot].tileX >= cooldownCount) {
                     pickups[slot].tileX -= cooldownCount;
                  }

                  pickups[slot].subPos = 0;
                  pickups[slot].posX = position;
                  pickups[slot].bindFrames(5 + type);
                  pickups[slot].vertical = dialogLines[type][2];
                  pickups[slot].turnRate = spawnIndex;
                  break;
               }
            }
         } else if((entry & 0xf000) == 0x7000 && mode == 2 && stateFlags[2] != 3 && stateFlags[2] != 1) {
            handleEvent(5);
         }

         ++spawnIndex;
         if(spawnIndex == cooldownCount) {
            spawnIndex = 0;
         }
      }

      // After the scan, the entry at laneOffsets[10] is tested with the same condition and fires
      // handleEvent(4).
      int lastIndex = laneOffsets[10];
      if((objectKinds[lastIndex] & 0xf000) == 0x7000 && mode == 2 && stateFlags[2] != 3 && stateFlags[2] != 1) {
         handleEvent(4);
      }
   }

   /**
    * Scrolls a left-anchored image that overflows the 240-pixel width, and draws others normally.
    * The offset steps one pixel every third call (countdown 0, then 2, 1, 0). Once it passes the
    * image width it resets to -40, which gives a 40-pixel gap before the image re-enters. A second
    * copy starts 40 pixels after the first ends so the loop looks seamless.
    */
   public static void drawScrollingImage(Image image, int x, int y, int anchor, int slot) {
      int width = image.getWidth();
      int srcX;
      if((anchor & 4) != 0 && x + width > 240) {
         if(topTimes[slot]-- == 0) {
            topTimes[slot] = 2;
            ++topScores[slot];
            if(topScores[slot] >= width) {
               topScores[slot] = -40;
            }
         }

         srcX = topScores[slot];
         int visibleWidth = 240 - x - 2;
         // A negative offset shifts the image right by that amount and narrows the visible width
         // to match.
         if(srcX < 0) {
            visibleWidth += topScores[slot];
            x -= topScores[slot];
            srcX = 0;
         }

         if(visibleWidth > width - srcX) {
            visibleWidth = width - srcX;
         }

         // Example with x 10, width 300 and offset 280: visibleWidth is min(228, 20)=20, then x
         // becomes 70 and the second copy is 168 pixels wide.
         drawClippedRegion(image, srcX, 0, visibleWidth, image.getHeight(), 0, x, y, anchor);
         x += visibleWidth + 40;
         if(x < 238) {
            srcX = 238 - x;
            if(srcX > width) {
               srcX = width;
            }

            drawClippedRegion(image, 0, 0, srcX, image.getHeight(), 0, x, y, anchor);
         }

      } else {
         drawImage(image, x, y, anchor);
      }
   }

   /**
    * Offset -20 starts the image 20 pixels right of x, and a zero countdown makes the next call
    * step at once.
    */
   public static void resetScroll(int slot) {
      topScores[slot] = -20;
      topTimes[slot] = 0;
   }

   /**
    * Clears the 240x320 screen to black and centres frameImages[1][0] horizontally with its top at
    * y.
    */
   public static void drawLoadingScreen(int x, int y) {
      graphics.setColor(0);
      fillClippedRect(0, 0, 240, 320);
      drawImage(frameImages[1][0], x, y, 17);
   }

   /**
    * Slots 0 to 2 draw their adImages entry and two optional button icons taken from buttonIcons
    * at slot*2 and slot*2+1. Slot 3 draws cursorImages2[8] and up to three effectImages spaced 20
    * pixels apart. glyphRenderer is pointed at buttonSprites[1], animation 0, before the softkeys
    * draw.
    */
   public static void drawMainMenu() {
      setClipRect(0, 0, 240, 320);
      graphics.setColor(0);
      fillClippedRect(0, 0, 240, 320);
      int index;
      if(imageIndex != 3) {
         drawImage(carImages[imageIndex], 120, 15, 17);
         if(trackImages[imageIndex * 2] != null) {
            drawImage(trackImages[imageIndex * 2], 120, 255, 17);
         }

         if(trackImages[imageIndex * 2 + 1] != null) {
            drawImage(trackImages[imageIndex * 2 + 1], 120, 275, 17);
         }
      } else {
         drawImage(menuImages[8], 120, 5, 17);

         for(index = 0; index < 3; ++index) {
            if(hudImages[index] != null) {
               drawImage(hudImages[index], 120, 140 + index * 20, 3);
            }
         }
      }

      glyphRenderer.data = buttonSprites[1];
      glyphRenderer.palette = 0;
      drawSoftkeys(84, -1);
      if(menuTexts[imageIndex] != null && !menuTexts[imageIndex].equals("")) {
         return;
      }

   }

   /**
    * The arrows animate only on ticks where bit 1 of frameTick is set, which is two of every four
    * ticks. blinkCounter2 bounces between 0 and 12, so each arrow moves up to 6 pixels inward and
    * back.
    */
   public static void animateMenu() {
      if((blinkTimer & 2) != 0 && (touchY != 4112 || menuTexts[imageIndex] == null)) {
         if(scoreSaved) {
            --scoreIndex;
         } else {
            ++scoreIndex;
         }

         if(scoreIndex == 0) {
            scoreSaved = false;
         } else if(scoreIndex == 12) {
            scoreSaved = true;
         }

         // Before the arrows are redrawn, the two 40x30 strips at the screen edges are cleared.
         // For slots other than 3, the slot's background image is redrawn clipped to each strip.
         if(imageIndex != 3) {
            // setColor uses only the low 24 bits, so this is black.
            graphics.setColor(-16777216);
            setClipRect(0, 145, 40, 30);
            fillClippedRect(0, 145, 40, 30);
            drawImage(carImages[imageIndex], 120, 15, 17);
            setClipRect(200, 145, 40, 30);
            fillClippedRect(200, 145, 40, 30);
            drawImage(carImages[imageIndex], 120, 15, 17);
         } else {
            graphics.setColor(-16777216);
            setClipRect(0, 145, 40, 30);
            fillClippedRect(0, 145, 40, 30);
            setClipRect(200, 145, 40, 30);
            fillClippedRect(200, 145, 40, 30);
         }

         setClipRect(0, 0, 240, 320);
         graphics.setColor(-16777216);
         // Image 1 replaces image 0 when menuUp is set or menuItemsShown equals 2052; images 2 and
         // 3 follow the same rule with menuDown and 8200.
         if(!hudVisible && touchY != 2052) {
            drawImage(menuImages[0], 5 + (scoreIndex >> 1), 160, 6);
         } else {
            drawImage(menuImages[1], 5 + (scoreIndex >> 1), 160, 6);
         }

         if(!hudDirty && touchY != 8200) {
            drawImage(menuImages[2], 235 - (scoreIndex >> 1), 160, 10);
         } else {
            drawImage(menuImages[3], 235 - (scoreIndex >> 1), 160, 10);
         }
      }

      drawSoftkeys(84, -1);
      if(menuTexts[imageIndex] != null && !menuTexts[imageIndex].equals("")) {
         // A non-empty label blinks every 500 ms, alternating between restoring the background
         // under it and drawing cursorImages2[7] or [9].
         if(System.currentTimeMillis() - saveTime >= 500L) {
            saveTime = System.currentTimeMillis();
            if(saveRequested && touchY != 4112) {
               if(imageIndex != 3) {
                  setClipRect(80, 147, 80, 26);
                  drawImage(carImages[imageIndex], 120, 15, 17);
               } else {
                  graphics.setColor(-16777216);
                  fillClippedRect(60, 250, 120, 13);
               }
            } else if(imageIndex != 3) {
               drawImage(menuImages[7], 120, 160, 3);
            } else {
               drawImage(menuImages[9], 120, 250, 17);
            }

            saveRequested = !saveRequested;
         }

      }
   }

   /**
    * Packs the X pattern into bits 0 to 2 and the Y pattern into bits 3 to 5, and picks random
    * start phases from 0 to 126. The device vibrates only when vibration isn't blocked,
    * SoundPlayer isn't disabled and paused is true.
    */
   public static void startShake(int duration, int patternX, int patternY) {
      stageBest = (short)duration;
      carIndex = (byte)(patternX << 0 | patternY << 3);
      trackBest = 0;
      stageIndex = 0;
      trackIndex = 0;
      lapBest = (short)randomRange(0, 127);
      totalBest = (short)randomRange(0, 127);
      if(!isVibrationBlocked()) {
         if(!SoundPlayer.disabled && paused) {
            Display.getDisplay(GloftASP2.instance).vibrate(stageBest);
         }
      }
   }

   /**
    * No handset setting blocks vibration here; the options' vibration switch (paused) gates it.
    */
   public static boolean isVibrationBlocked() {
      return false;
   }

   /**
    * Resetting to a zero offset with setOffset removes any shake translation still on graphics.
    */
   public static void stopShake() {
      carIndex = 0;
      trackBest = 0;
      stageIndex = 0;
      trackIndex = 0;
      if(!isVibrationBlocked()) {
         Display.getDisplay(GloftASP2.instance).vibrate(0);
      }

      setOffset(stageIndex, trackIndex);
   }

   /**
    * Does nothing while frozen or suspended (a crash sequence running), or when no shake is
    * running. The angle advances 256 steps per second times the pattern speed, plus the random
    * phase, and is wrapped to 0..255 for sinLookup.
    */
   public static void updateShake(int elapsed) {
      if(frozen) {
         return;
      }

      if(gameRunning) {
         return;
      }

      if(carIndex != 0) {
         if(trackBest > stageBest) {
            carIndex = 0;
            return;
         }

         int phase = (trackBest << 8) / 1000;
         int patternX = (carIndex & 7) >> 0;
         int patternY = (carIndex & 0x38) >> 3;
         int angleX = phase * stageOffsets[patternX * 2 + 1] + lapBest;
         int angleY = phase * stageOffsets[patternY * 2 + 1] + totalBest;
         int wrappedX = angleX & 255;
         int wrappedY = angleY & 255;
         // amplitude fades out over the shake duration (10-bit fixed point)
         int decay = (stageBest - 1 - trackBest << 10) / stageBest;
         int amplitudeX = stageOffsets[patternX * 2 + 0] * decay >> 10;
         // The product is shifted right by 12 bits, so sinLookup values are treated as 12-bit
         // fixed point.
         stageIndex = (byte)(sine(wrappedX) * amplitudeX >> 12);
         int amplitudeY = stageOffsets[patternY * 2 + 0] * decay >> 10;
         trackIndex = (byte)(sine(wrappedY) * amplitudeY >> 12);
         setOffset(stageIndex, trackIndex);
         // setOffset moved the translation, so the track clip is set again to keep it on the same
         // screen area.
         if(currentStateId == 45) {
            setTrackClip();
         }

         trackBest += (short)elapsed;
      }
   }

   /** Opens the clip to the whole 240x320 screen. */
   public static void resetClip() {
      setClipRect(0, 0, 240, 320);
   }

   /**
    * Undoes the old translation before applying the new one, so offsets never add up. The byte
    * casts keep offsets in -128..127.
    */
   public static void setOffset(int x, int y) {
      graphics.translate((int)(-tutorialStep), (int)(-tutorialPage));
      tutorialStep = (byte)x;
      tutorialPage = (byte)y;
      graphics.translate((int)tutorialStep, (int)tutorialPage);
   }

   public static void setTrackClip() {
      setClipRect(0, 53, 240, 237);
   }

   public static void setClipRect(int x, int y, int width, int height) {
      // Subtracting the offset cancels the translation, so the rectangle is in untranslated screen
      // coordinates.
      graphics.setClip(x - tutorialStep, y - tutorialPage, width, height);
   }

   public static void intersectClip(int x, int y, int width, int height) {
      graphics.clipRect(x - tutorialStep, y - tutorialPage, width, height);
   }

   public Game() {
      // initialized stays true until setup ends, so paint skips any frame requested meanwhile.
      initialized = true;
      Actor.slotStats = (int[][])null;
      this.setFullScreenMode(true);
      initSoundPlayer(0);
      currentStateId = 0;
      stateChanged = false;
      random = null;
      randomValue = 0;
      lastFrameTime = System.currentTimeMillis();
      frameToggle = true;
      exitRequested = false;
      freeRoamAllowed = false;
      cooldown = 0;
      frozen = false;
      gaugeTarget = 0;
      glyphRenderer = new AnimPlayer();
      altMenuState = new AnimPlayer();
      menuHud = new AnimPlayer();
      dialogHud = new AnimPlayer();
      bonusSprite = new AnimPlayer();
      bannerHud = new AnimPlayer();
      finishSprite = new AnimPlayer();
      carsLoaded = false;
      freeRoamAllowed = false;
      stateFlags = new int[12];
      stateStack = new int[8];
      buffer = new int[8];
      labels = new String[4];
      paused = true;
      useMetric = true;
      optionIndex = 1;
      itemCosts = new int[28];
      bestTimes = new int[6];
      achievementFlags = new int[6];
      enemyYs = new int[6];
      money = 0;
      cursorX = 2;
      cursorY = 2;
      cameraX2 = 2;
      bestScore2 = 0;
      bitsN = 0;
      bestDistance = 0;
      animTimer = 0;
      animFinished = false;

      // default bit flags for each of the six slots
      int bit;
      // Each bestScores slot gets bits 0 to 3 and every fourth bit from 4 to 28, giving
      // 0x1111111F. Each achievementFlags slot gets every fourth bit from 0, giving 0x11111111.
      for(int slot = 0; slot < 6; ++slot) {
         for(bit = 0; bit < 4; ++bit) {
            bestTimes[slot] |= 1 << bit;
         }

         for(bit = 4; bit < 32; bit += 4) {
            bestTimes[slot] |= 1 << bit;
         }

         enemyYs[slot] = 0;

         for(bit = 0; bit < 32; bit += 4) {
            achievementFlags[slot] |= 1 << bit;
         }
      }

      frameWidth = 0;
      keyPressedC = false;
      muted = false;
      initTiles();
      initialized = false;
      // random is created last, and randomRange needs it to be non-null.
      random = new Random(System.currentTimeMillis());
   }

   /**
    * Acts only after pauseGame has set hasFocus: it clears it so the run loop paints again, sets
    * exitRequested and resets input.
    */
   public void resumeGame() {
      if(stateChanged) {
         stateChanged = false;
         exitRequested = true;
         resetInputState();
      }

   }

   public static final void pauseGame() {
      // States 45 and 46 are saved in eventCounter, and the game switches to state 47 with the
      // first item selected.
      if(currentStateId == 45 || currentStateId == 46) {
         nextStateId = currentStateId;
         currentStateId = 47;
         selectedItem = 0;
      }

      // While hasFocus is true, run sleeps without painting and paint returns at once.
      stateChanged = true;
      resetInputState();
      stopSound();
   }

   public static final void onIdleHook() {
   }

   public static final void initClouds() {
      // Cloud x is 0..255 and y is 0..49, because randomRange excludes its max.
      for(int index = 0; index < 12; ++index) {
         touchZones[index][0] = randomRange(0, 256);
         touchZones[index][1] = randomRange(0, 50);
      }

   }

   /**
    * Loops until currentEvent is -1, then destroys the MIDlet instance. serviceRepaints runs paint
    * and update synchronously on each pass. For events 5 to 40 the loop sleeps in 1 ms steps until
    * 20 ms have passed since the frame began, which caps the rate near 50 frames per second; other
    * events sleep 2 ms.
    */
   public void run() {
      this.setCommandListener(null);

      while(currentStateId != -1) {
         stateStartTime = System.currentTimeMillis();
         if(stateChanged) {
            try {
               Thread.sleep(100L);
            } catch (Exception e) {
               ;
            }
         } else {
            this.repaint();
            this.serviceRepaints();

            try {
               if(currentStateId >= 5 && currentStateId <= 40) {
                  while(System.currentTimeMillis() - stateStartTime < 20L) {
                     try {
                        Thread.sleep(1L);
                     } catch (Exception e) {
                        ;
                     }
                  }
               } else {
                  Thread.sleep(2L);
               }
            } catch (Exception e) {
               ;
            }
         }
      }

      GloftASP2.instance.destroyApp(true);
   }

   public void paint(Graphics g) {
      try {
         if(initialized) {
            return;
         }

         if(stateChanged) {
            return;
         }

         graphics = g;
         runUpdate();
      } catch (Exception e) {
         e.printStackTrace();
         currentStateId = -1;
      }

   }

   /**
    * Returns a value in [min, max) from the absolute value of nextInt, or max when the two are
    * equal. Example: min 0, max 5 and a draw of 13 give 3.
    */
   public static final int randomRange(int min, int max) {
      if(max != min) {
         randomValue = random.nextInt();
         if(randomValue < 0) {
            randomValue *= -1;
         }

         return min + randomValue % (max - min);
      } else {
         return max;
      }
   }

   /**
    * false loads and true saves. Byte layout: 0..5 hold single-byte settings, 6..29 the six
    * bestScores, 30..33 bestDistance, 34..37 timer, 38..41 bitsN, 42..65 enemyYs, 66..89
    * achievementFlags, 90..93 money, 94 freeRoamAllowed and 95 bigMenu. It returns false when
    * saving is disabled, when there is no record to load, or on any exception.
    */
   public static final boolean persistSettings(boolean save) {
      if(keyPressedC) {
         return false;
      } else {
         if(!save) {
            try {
               byte[] record = new byte[96];
               RecordStore rs = RecordStore.openRecordStore("Asphalt2", true);
               if(rs.getNumRecords() == 0) {
                  rs.closeRecordStore();
                  return false;
               }

               // Record 1 replaces the preallocated array. If an exception is thrown, any fields
               // assigned before it keep their new values.
               record = rs.getRecord(1);
               rs.closeRecordStore();
               useMetric = record[0] != 0;
               // Single bytes sign-extend on load, and saving keeps only the low 8 bits of these
               // ints.
               optionIndex = record[1];
               paused = record[2] != 0;
               cameraX2 = record[3];
               cursorX = record[4];
               cursorY = record[5];

               int slot;
               for(slot = 0; slot < 6; ++slot) {
                  bestTimes[slot] = record[6 + slot * 4 + 3] & 255 | (record[6 + slot * 4 + 2] & 255) << 8 | (record[6 + slot * 4 + 1] & 255) << 16 | (record[6 + slot * 4] & 255) << 24;
               }

               bestDistance = record[33] & 255 | (record[32] & 255) << 8 | (record[31] & 255) << 16 | (record[30] & 255) << 24;
               bestScore2 = record[37] & 255 | (record[36] & 255) << 8 | (record[35] & 255) << 16 | (record[34] & 255) << 24;
               bitsN = record[41] & 255 | (record[40] & 255) << 8 | (record[39] & 255) << 16 | (record[38] & 255) << 24;

               for(slot = 0; slot < 6; ++slot) {
                  enemyYs[slot] = record[42 + slot * 4 + 3] & 255 | (record[42 + slot * 4 + 2] & 255) << 8 | (record[42 + slot * 4 + 1] & 255) << 16 | (record[42 + slot * 4] & 255) << 24;
               }

               for(slot = 0; slot < 6; ++slot) {
                  achievementFlags[slot] = record[66 + slot * 4 + 3] & 255 | (record[66 + slot * 4 + 2] & 255) << 8 | (record[66 + slot * 4 + 1] & 255) << 16 | (record[66 + slot * 4] & 255) << 24;
               }

               money = record[93] & 255 | (record[92] & 255) << 8 | (record[91] & 255) << 16 | (record[90] & 255) << 24;
               freeRoamAllowed = record[94] != 0;
               splashStep = record[95];
            } catch (Exception e) {
               return false;
            }
         } else {
            try {
               byte[] record = new byte[96];
               RecordStore rs = RecordStore.openRecordStore("Asphalt2", true);
               record[0] = (byte)(useMetric?1:0);
               record[1] = (byte)optionIndex;
               record[2] = (byte)(paused?1:0);
               record[3] = (byte)cameraX2;
               record[4] = (byte)cursorX;
               record[5] = (byte)cursorY;

               int slot;
               for(slot = 0; slot < 6; ++slot) {
                  record[6 + slot * 4] = (byte)(bestTimes[slot] >>> 24);
                  record[6 + slot * 4 + 1] = (byte)(bestTimes[slot] >>> 16 & 255);
                  record[6 + slot * 4 + 2] = (byte)(bestTimes[slot] >>> 8 & 255);
                  record[6 + slot * 4 + 3] = (byte)(bestTimes[slot] & 255);
               }

               record[30] = (byte)(bestDistance >>> 24);
               record[31] = (byte)(bestDistance >>> 16 & 255);
               record[32] = (byte)(bestDistance >>> 8 & 255);
               record[33] = (byte)(bestDistance & 255);
               record[34] = (byte)(bestScore2 >>> 24);
               record[35] = (byte)(bestScore2 >>> 16 & 255);
               record[36] = (byte)(bestScore2 >>> 8 & 255);
               record[37] = (byte)(bestScore2 & 255);
               record[38] = (byte)(bitsN >>> 24);
               record[39] = (byte)(bitsN >>> 16 & 255);
               record[40] = (byte)(bitsN >>> 8 & 255);
               record[41] = (byte)(bitsN & 255);

               for(slot = 0; slot < 6; ++slot) {
                  record[42 + slot * 4] = (byte)(enemyYs[slot] >>> 24);
                  record[42 + slot * 4 + 1] = (byte)(enemyYs[slot] >>> 16 & 255);
                  record[42 + slot * 4 + 2] = (byte)(enemyYs[slot] >>> 8 & 255);
                  record[42 + slot * 4 + 3] = (byte)(enemyYs[slot] & 255);
               }

               for(slot = 0; slot < 6; ++slot) {
                  record[66 + slot * 4] = (byte)(achievementFlags[slot] >>> 24);
                  record[66 + slot * 4 + 1] = (byte)(achievementFlags[slot] >>> 16 & 255);
                  record[66 + slot * 4 + 2] = (byte)(achievementFlags[slot] >>> 8 & 255);
                  record[66 + slot * 4 + 3] = (byte)(achievementFlags[slot] & 255);
               }

               record[90] = (byte)(money >>> 24);
               record[91] = (byte)(money >>> 16 & 255);
               record[92] = (byte)(money >>> 8 & 255);
               record[93] = (byte)(money & 255);
               record[94] = (byte)(freeRoamAllowed?1:0);
               record[95] = splashStep;
               // The first save adds the record, and later saves overwrite record 1.
               if(rs.getNumRecords() == 0) {
                  rs.addRecord(record, 0, record.length);
               } else {
                  rs.setRecord(1, record, 0, record.length);
               }

               rs.closeRecordStore();
            } catch (Exception e) {
               return false;
            }
         }

         System.gc();
         return true;
      }
   }

   /**
    * Makes 72 frame slots of four image variants each, a parallel frameData table and 32 AnimPack
    * slots, then builds the sine table and loads the font.
    */
   public static final void initTiles() {
      frameImages = new Image[72][];

      for(int index = 0; index < 72; ++index) {
         frameImages[index] = new Image[4];
      }

      frameData = new byte[72][];
      buttonSprites = new AnimPack[32];
      initSineTable();
      loadFont();
   }

   /**
    * Centres a 50x2 bar on x, one pixel above y, in a black outline. Fill width is
    * value*100/max/2: value 30 of max 60 gives 25 pixels.
    */
   public static final void drawProgressBar(int x, int y, int value, int max) {
      x -= 25;
      --y;
      graphics.setColor(0);
      graphics.drawRect(x - 1, y - 1, 51, 3);
      graphics.setColor(4737096);
      fillClippedRect(x, y, 50, 2);
      if(value > 0) {
         graphics.setColor(16711680);
         fillClippedRect(x, y, value * 100 / max / 2, 2);
      }

   }

   /**
    * Draws a horizontally wrapping strip of a repeating image. The source x is scrollX+x reduced
    * modulo the image width. Example with image width 100, scrollX 250, x 0 and width 80: srcX 50,
    * a 50-pixel piece, then 30 pixels from the image start at x+50. Rows past the image bottom are
    * not drawn.
    */
   public static final void drawTiledImage(Image image, int scrollX, int srcY, int x, int y, int width, int height) {
      int imageHeight = image.getHeight();
      int imageWidth = image.getWidth();

      while(width < 0) {
         width += imageWidth;
      }

      int firstWidth = width;
      int secondWidth = width;
      int drawHeight = height;
      int fullHeight = height;

      int srcX;
      for(srcX = scrollX + x; srcX >= imageWidth; srcX -= imageWidth) {
         ;
      }

      // split the strip where it wraps past the right edge of the image
      if(imageWidth < srcX + width) {
         firstWidth = imageWidth - srcX;
         secondWidth = width - firstWidth;
      }

      if(imageHeight < srcY + height) {
         drawHeight = imageHeight - srcY;
         int remainingHeight = height - drawHeight;
      }

      drawClippedRegion(image, srcX, srcY, firstWidth, drawHeight, 0, x, y, 20);
      if(firstWidth != width) {
         drawClippedRegion(image, 0, srcY, secondWidth, drawHeight, 0, x + firstWidth, y, 20);
      }

   }

   /**
    * Uses frameDelays as a scratch buffer and converts as many whole rows per pass as fit in it.
    * For example, a 2400-entry buffer and a 240-pixel-wide image give 10 rows per pass. Each pixel
    * becomes the average of its R, G and B. The image must be mutable for getGraphics.
    */
   public static final void toGrayscale(Image image) {
      Graphics imageGraphics = image.getGraphics();
      int rowsPerPass = frameDelays.length / image.getWidth();
      int width = image.getWidth();
      int height = image.getHeight();
      int rowEnd = 0;
      int unusedOffset = 0;

      for(int rowStart = 0; rowStart < height; rowStart = rowEnd) {
         rowEnd += rowsPerPass;
         if(rowEnd > height) {
            rowEnd = height;
         }

         image.getRGB(frameDelays, 0, width, 0, rowStart, width, rowEnd - rowStart);

         for(int pixel = 0; pixel < (rowEnd - rowStart) * width; ++pixel) {
            int gray = ((frameDelays[pixel] & 255) + (frameDelays[pixel] >> 8 & 255) + (frameDelays[pixel] >> 16 & 255)) / 3;
            frameDelays[pixel] = gray + (gray << 8) + (gray << 16);
         }

         imageGraphics.drawRGB(frameDelays, 0, width, 0, rowStart, width, rowEnd - rowStart, false);
      }

   }

   /**
    * Scales by 36/2560 when useMetric is set and by 22/2560 otherwise. The added 18 or 11 is half
    * the multiplier, so the result rounds to nearest; for example, 2560 gives 36 or 22.
    */
   public static final int scaleForScreen(int value) {
      if(value == 0) {
         return 0;
      }

      int result;
      if(useMetric) {
         result = (value * 36 + 18) / 2560;
      } else {
         result = (value * 22 + 11) / 2560;
      }

      return result;
   }

   /**
    * Puts one space before the last three digits only: 1234567 gives "1234 567" and 999 stays
    * "999".
    */
   public static String formatScore(int value) {
      String digits = "" + value;
      String result = digits;
      if(digits.length() > 3) {
         result = digits.substring(0, digits.length() - 3) + " " + digits.substring(digits.length() - 3, digits.length());
      }

      return result;
   }

   public static boolean isStageFinished() {
      // True once updateTrafficSpawns has raised mode past maxDifficulty, or when carStats[0][4]
      // is at or below zero while playerSlot is 18.
      return mode > maxDifficulty || Actor.slotStats[0][4] <= 0 && attempts == 18;
   }

} // end class Game
