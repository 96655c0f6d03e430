/*
 * Holds a game's state as static fields on one Canvas subclass, plus drawing helpers that all
 * write through the static graphics field. drawImage and drawBestFitImage both end in
 * drawClippedRegion, which trims a top-left-anchored region, plain or mirrored, to the current
 * clip before calling Graphics.drawRegion. fillClippedRect does the same trimming before fillRect.
 * Because every field is static, all instances share one copy, and graphics must be assigned
 * before any helper runs. As a PlayerListener the class sets musicState at end of media, and
 * startMusic queues a pending state that confirmQuit guards.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The game's canvas. It holds the shared game state as static fields,
 * provides the clipped drawing helpers and listens to the media players.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    /**
     * Starts at 0; playerUpdate sets it to 4 when a player reports END_OF_MEDIA.
     */
    private static int musicState = 0;
    static int alpha = 255;
    /**
     * A permutation of 0..7, the same length as rangeLimits and rangeTiers.
     */
    static int[] lookupOrder = { 0, 2, 1, 3, 5, 4, 7, 6 };
    /**
     * When null, the first helper call throws NullPointerException at its first graphics call:
     * getClipX for the clipped helpers, the draw call otherwise.
     */
    static Graphics graphics;                                                   // target of the drawing helpers below
    private static InputStream packStream;
    static int frameCounter;
    static long frameStartTime;
    static long startTime;
    static long lastTime;
    static int timeStep;
    static int levelIndex;
    static boolean running;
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
    static int[] carSettings;
    static int[] bonusTable;
    static int[] savedCursors;
    static int[][][] carData;
    static String[] infoLines;
    static Image[] infoImages;
    static int lapCount;
    static boolean soundOn;
    static int[] cellValues;
    static boolean flagA;
    static boolean tutorialDone;
    static boolean hasTarget;
    static boolean useMetric;
    static boolean hintsOn;
    static int highScore;
    static int carCount2;
    static int powerTier;
    static int controlMode;
    static int[] ownedBits;
    static int cameraX;
    static int cameraZ;
    static int cameraAngle;
    static int[] scores;
    private static int[] keyCodes;
    static int altitude;
    private static int lastGaugeValue;
    private static int keyHeld;
    static int score;
    private static int lastRank;
    static int boostLevel;
    static int level;
    static int cameraX2;
    private static int cameraXMin;
    private static int brakeTimer;
    private static int cameraYMin;
    private static int cameraYMax;
    static int cameraX3;
    static int cameraY;
    private static int lastMessageId;
    static byte phase;
    static long elapsedMs;
    static int carCount;
    static boolean ready;
    static int actionCounter;
    static boolean gameOver;
    static short lastDamage;
    static Image fontImage;
    static boolean spriteReady;
    static int menuCount;
    static int bonusCount;
    static int selectionTimer;
    static boolean loadedFlag;
    static int tickCount;
    private static byte[] readBuffer;
    private static int readPosition;
    private static String currentResource;
    private static int resourceCount;
    private static int[] resourceOffsets;
    private static int dataStart;
    private static int[] resourceSizes;
    static SpriteSet[] spriteSets;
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
    private static short[] sineTable;
    static Sprite glyphCursor;
    static Sprite enemySlot;
    static Sprite primarySlot;
    static Sprite secondarySlot;
    private static Sprite menuButton;
    static Sprite bonusSlot;
    static Sprite carSlot;
    static Sprite dialogBox;
    static Sprite exitButton;
    static byte dirX;
    private static byte dirY;
    static int scrollX;
    static int scrollY;
    static int tileCount;
    private static int lastSpeedFlag;
    static int animTick;
    static int displayedGauge;
    static int deathTimer;
    static int totalDistance;
    static boolean paused2;
    static int displayRate;
    static int displayRateEnd;
    private static short[][] charMapTables;
    static short[][] charMetrics;
    static byte[][] textStrings;
    static int focal;
    static int fixedPoint;
    static int rowCount;
    static int speedLimitFixed;
    private static int touchActive;
    private static int mouseX;
    private static int mouseY;
    private static int dragStartX;
    private static int screenWidth;
    private static int viewportY;
    private static int dragMinX;
    private static int dragMaxX;
    private static int timeLimit;
    static int horizonY;
    static int cameraHeight;
    static int baseY;
    static int[] header;
    private static int pressCount;
    static Image bannerImage;
    static int panelLeft;
    static int panelTop;
    static int bannerHeight;
    static int slotIndex;
    static int slotCount;
    static int colorBackground;
    static int colorText;
    static int colorHighlight;
    private static int colorSelected;
    private static int fogStart;
    private static Image[][] backgroundImages;
    private static int pixelRows;
    private static int bandHeight;
    private static int bandCount;
    static int halfWidth;
    static int viewHeight;
    static int colorPanel;
    static int colorFrame;
    static int colorHint;
    static byte layerCount;
    private static int layerHeight;
    static int layerStep;
    static int layerOffset;
    static int layerLitCount;
    static int layerShadeCount;
    static int maskHigh;
    static int maskLow;
    static int finalStage;
    static byte[] layout;
    static byte[] spawnData;
    static byte[] laneData;
    static byte[] gearTable;
    static boolean flagB;
    private static byte[][] rawPakA;
    private static short spriteCount;
    static byte[] partCounts;
    static short[][][] partData;
    static int[] scores2;
    private static byte[][] frameColorA;
    static byte[][] dependencies;
    private static int[] tableA;
    private static int[] frameWidths;
    static int[] bestTimes2;
    static byte[] frameTypes;
    private static byte[] frameFlags;
    private static short attrCount;
    static byte[] attrTable;
    static short[] attrValues;
    static short[] objectTypes;
    static int spriteBase;
    static int objectCount;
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
    static int fillCount;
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
    private static int[] baseColors;
    private static short[] itemIconA;
    private static short[] itemIconB;
    private static int colorA;
    private static int colorB;
    private static int colorAlt1;
    private static int colorAlt2;
    private static int colorShadow;
    static int runSpeed;
    static int heightScale;
    static int gravity;
    static int[] pickupX;
    static int[] pickupY;
    static int[] pickupType;
    static int[] pickupTimer;
    static int[] pickupValue;
    static int[] gradeA;
    static int[] gradeB;
    static int[] gradeC;
    private static int leftTrack;
    private static int rightTrack;
    private static int altLeftTrack;
    private static int altRightTrack;
    private static int spriteCursor;
    static Entity car;
    static Entity[] dialogs;
    static boolean introPlaying;
    static Entity effectPool;
    static int speedUnit;
    static Entity menuPool;
    static Entity[] buttonGroup;
    static Entity dustEffect;
    static Entity[] debrisEffects;
    static int selectedMenu;
    static int lastSelection;
    static int opponentSpeed;
    static byte stepDir;
    static byte cursorDir;
    private static byte prevCursor;
    static int dragStep;
    static int dragSpeed;
    static int dragLimit;
    private static int lastCount;
    static int lastInput;
    static boolean autoPlay;
    static boolean confirmQuit;
    static boolean sfxPending;
    static byte pendingState;
    static int pendingTimer;
    static long lastFrameTime;
    static long lastTick;
    static boolean wideScreen;
    static boolean sfxEnabled;
    static int difficulty;
    static int minLevel;
    /**
     * Eight entries each, like rangeTiers and lookupOrder, so an index valid for one is valid for
     * the others.
     */
    private static byte[] rangeLimits = { 15, 16, 23, 22, 9, 16, 11, 23 };
    static byte[] rangeTiers = { 0, 0, 0, 1, 1, 1, 2, 2 };
    /**
     * Ascending values. Code that scans for the highest threshold not above an amount depends on
     * this order.
     */
    private static int[] powerThresholds = { 0, 0, 5000, 60000, 120000, 200000, 300000, 500000 };
    static int[] moneyThresholds = { 0, 0, 0, 50000, 100000, 150000, 225000, 300000, 400000, 600000 };
    private static int[] speedThresholds = { 0, 0, 20000, 90000 };
    private static String[] classLetters = { "V", "I", "L" };
    static int[] awardA = { 5000, 2500, 1000 };
    static int[] prices = { 10000, 20000, 50000 };
    /**
     * Ten rows of different lengths (two to four ids). Each value from 56 to 86 appears exactly
     * once, and rows 7 and 8 list their ids in descending order.
     */
    static byte[][] partSlotIds = {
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
    private static boolean[] flagSet = null;
    private static boolean[] flagValue = null;
    private static byte[] flagData = null;
    private static boolean[] dirtyFlags = null;
    private static Sprite[][] sectionSprites = null;
    /**
     * Ten pairs. For every pair (a, b) the table also holds (b, a), so following it twice from any
     * of 0..9 returns to the start.
     */
    static byte[] pairTable = { 0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8 };
    static int fullCircle = 205887;
    /**
     * Static initializers run in textual order, so fullCircle is already set here. 205887 / 2
     * truncates to 102943.
     */
    private static int halfCircle = fullCircle / 2;
    private static int prevAltitude;
    private static int leftTimer;
    private static int rightTimer;
    private static byte[][] midiData;
    private static Player[] midiPlayers;
    /**
     * Starts at -1, which is not a valid index into midiPlayers.
     */
    private static int currentMidi = -1;
    private static byte[] midiPriority = {
        0, 0, 0, 8, 8, 0, 0, 0, 4, 6, 5, 6, 6, 3, 2, 6, 3, 5, 1, 1
    };
    /**
     * Ten bytes, the number of decimal digits in Integer.MAX_VALUE.
     */
    private static byte[] digitBuffer = new byte[10];
    private static byte[] bitCounts = { 0, 1, 2, 2, 3, 2, 3, 4 };
    private static byte bitBuffer;
    private static byte bitCount;
    static byte packedFlags;
    private static short startX;
    private static short moveX;
    private static short randomX;
    private static short randomY;
    private static byte lastKey = 0;
    static byte originY = 0;
    private static long lastVibrateTime;
    private static boolean loading;
    static byte[] keyStates;
    private static byte[] cacheBytes;
    static int hintKey;
    static int previousScreen;
    private static boolean suspended;
    private static Random random;
    private static int randomValue;
    static int pakOffset = 0;
    static boolean rotateOn = false;
    private static long frameStart;
    static int cooldown;
    static boolean hasSave;
    /**
     * Twelve rows of two ints, all zero until written.
     */
    static int[][] layerSizes = new int[12][2];

    static int segmentLength = 0;

    static int stateMenu = 0;
    static int stateGame = 1;
    static int statePause = 2;
    static int stateOver = 3;
    static int stateLoad = 4;
    static int stateScore = 5;
    static int stateHelp = 6;
    static int stateOptions = 7;
    static int stateBonus = 8;
    static int stateExit = 9;
    static int stateMax = 10;
    /**
     * Evaluated once at class load: 10 << 1 = 20. Later changes to stateMax do not update it.
     */
    static int stateLimit = stateMax << 1;

    static int maskBits = 15;
    static int maskAll = 31;
    /**
     * 15 - 11 = 4, fixed at class load like stateLimit.
     */
    static int maskBitsAdjusted = maskBits - 11;

    private static int[] stepTableA = { 2, 3, 4, 5, 6, 7, 9, 10, 11 };
    static int[] stepTableB = { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
    static int[] stepTableC = { 2, 3, 4, 5, 6, 7, 11 };
    /**
     * Refers to the same array object as stepTableA, so a write through either name is visible
     * through the other.
     */
    static int[] stepTableD = stepTableA;

    static int slotLimit = 4;
    static int[] indexTableA = { 21, 22, 23, 24, 25, 26, 27 };
    static int[] indexTableB = { 0, 1, 2, 3, 4, 5, 6 };
    static int slotMax = 7; 
    /**
     * Both are aliases, not copies. indexTableC is indexTableA and indexTableD is indexTableB.
     */
    static int[] indexTableC = indexTableA;
    static int[] indexTableD = indexTableB;  
    
    private static int lineCount;
    private static int lineLimit;

    /**
     * Sets the music state to 4 when a player reaches the end of its media.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        // Any other event leaves musicState unchanged.
        if (event == PlayerListener.END_OF_MEDIA) {
            musicState = 4;
        }
    }

    // Queues the given state and resets its timers, unless one is already queued.
    static void startMusic(byte musicId) {
        // While confirmQuit is true, later calls are ignored entirely, so the first queued musicId
        // wins. Its timers and the sfxPending flag are also left untouched.
        if (!confirmQuit) {
            pendingState = musicId;
            confirmQuit = true;
            pendingTimer = 0;
            cooldown = 0;
            sfxPending = false;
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

}
