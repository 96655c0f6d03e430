/*
 * Builds what a race needs through numbered loading steps: runStep(n) does one slice of work per
 * call and returns true, except step 23, which drops leftover raw image data, sets loadComplete
 * and returns false. Step 3 parses a TRACK.pak record into colours, lane geometry and stage,
 * frame, sprite-part and vehicle tables. Steps 5 to 7 turn two ROAD.pak textures into fogged road
 * bands. Step 11 creates vehicles and registers entries, steps 12 and 13 walk 114 entries one per
 * call, and later steps compose car images, load sprite banks and reset race state. Steps pass
 * data only through static fields, so each depends on earlier steps having set them.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Main game canvas.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    static int alpha = 255;
    static int[] swapOrder = {0, 2, 1, 3, 5, 4, 7, 6};
    static Graphics graphics;
    private static InputStream packStream;
    static int gameState;
    static long lastFrameTime;
    static long frameStartTime;
    static boolean running;
    /**
     * Set to true only by step 23.
     */
    static boolean loadComplete;
    static int mode = 0;
    static int nextMode;
    static int hudState;
    static int menuIndex;
    static boolean paused;
    /**
     * Player choices read while loading: [0] picks the car model and the part entries starting at
     * 13 + 4 * [0], [1] the TRACK.pak record, [2] a race kind whose values 1 and 3 change which
     * vehicles and images are loaded, [4] the body palette, and [5] to [7] optional parts, where 0
     * means none.
     */
    static int[] carSettings;
    static String[] infoLines;
    static boolean soundOn;
    static boolean tutorialDone;
    static int menuCursor;
    static int menuCount;
    static int altitude;
    private static int keyHeld;
    static int score;
    static int level;
    static int x;
    private static int cameraXMin;
    private static int brakeTimer;
    private static int cameraYMin;
    private static int cameraYMax;
    static int y;
    static int z;
    static byte phase;
    static long elapsedMs;
    static int highScore;
    static boolean gameOver;
    static short lastDamage;
    static Image fontImage;
    static SpriteSet[] spriteSets;
    static Image[][] frameImages;
    /**
     * Raw image bytes per entry (114 slots). Each slot is set to null as soon as its images are
     * built, and step 23 clears any that remain.
     */
    private static byte[][] tileData;
    private static int[] scratchPixels;
    static int[][] frameTable;
    static int[][] animTable;
    static int[][] frameOffsetX;
    static int[][] frameOffsetY;
    static int[][] frameSourceIds;
    static int[][][] frameData;
    static Image[][][] frameImages2;
    /**
     * Attached to sprite set 32 in step 10.
     */
    private static SpriteSlot gearGauge;
    static SpriteSlot bonusSlot;
    static SpriteSlot carSlot;
    static SpriteSlot dialogBox;
    static SpriteSlot exitButton;
    static byte dirY;
    private static byte dirX;
    static int selectedMenu;
    static int animTick;
    static int displayedGauge;
    static byte[][] textStrings;
    /**
     * Set to 128 in step 2. Step 3 divides by it when scaling frame widths, so step 2 must run
     * first.
     */
    static int focal;
    static int fixedPoint;
    static int baseSpeed;
    /**
     * Holds 1100 in 8.8 fixed point, which is 281600.
     */
    static int speedLimitFixed;
    private static int mouseX;
    private static int dragStartY;
    private static int dragStartX;
    private static int screenWidth;
    private static int viewportY;
    private static int dragMinX;
    private static int dragMaxX;
    private static int timeLimit;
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
    private static int colorSelected;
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
     * In step 7 this is the narrowest band width and the end of the near fog ramp.
     */
    private static int bandHeight;
    /**
     * Used as the height of each road band image; step 7 writes the same row twice.
     */
    private static int bandCount;
    static int halfWidth;
    static int viewHeight;
    static int colorPanel;
    static int colorFrame;
    static int colorHint;
    /**
     * Low seven bits of the track's layer byte; the high bit goes to fastFlag.
     */
    static byte layerCount;
    private static int layerHeight;
    static int layerStep;
    static int layerOffset;
    static int layerLitCount;
    static int layerShadeCount;
    /**
     * High and low nibbles of the track's mask byte, counted into layerLitCount and
     * layerShadeCount in step 3.
     */
    static int maskHigh;
    static int maskLow;
    static byte[] layout;
    static int finalStage;
    /**
     * Per-stage tables holding finalStage entries each; the first two tables are stored multiplied
     * by 4.
     */
    static byte[] spawnData;
    static byte[] laneData;
    static byte[] gearTable;
    static boolean fastFlag;
    /**
     * The two road textures read in steps 5 and 6. Byte 0 holds the width, byte 1 the row count,
     * then 768 bytes of 256 RGB palette entries, then one palette index per pixel. Step 7 releases
     * them.
     */
    private static byte[][] rawPakA;
    private static short spriteCount;
    /**
     * Per sprite, the number of shape parts and the parts themselves, each tagged with its type at
     * index 0 (see step 3).
     */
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
    private static short attrCount;
    static byte[] attrTable;
    static short[] attrValues;
    static short[] objectTypes;
    /**
     * Twenty-slot arrays allocated together in step 2; they all share one index.
     */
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
    /**
     * Eight-slot arrays allocated together in step 2, indexed in parallel.
     */
    static int[] pickupX;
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
    static Vehicle car;
    static Vehicle[] dialogs;
    static boolean introPlaying;
    static Vehicle flagValue;
    static Vehicle menuPool;
    static Vehicle[] buttonGroup;
    static Vehicle dustEffect;
    static Vehicle[] debrisEffects;
    static int deathTimer;
    static byte carSlots;
    static byte cursorDir;
    private static byte cursorY;
    private static int lastCount;
    static int lastInput;
    static boolean autoPlay;
    static boolean confirmQuit;
    static boolean wideScreen;
    static boolean sfxEnabled;
    static int difficulty;
    static int minLevel;
    /**
     * 114-entry tables read in steps 12 and 13. Step 12 loads data for every entry whose flagSet
     * is true. Step 13 builds a frame only when flagValueArr is also false and flagData holds a
     * frame index of 0 or more.
     */
    private static boolean[] flagSet = null;
    private static boolean[] flagValueArr = null;
    private static byte[] flagData = null;
    /**
     * One flag and a row of slots per sprite set (42 sets). Step 14 builds a new SpriteSet for
     * each flagged index and points up to four non-null slots at its frame 0.
     */
    private static boolean[] dirtyFlags = null;
    private static SpriteSlot[][] sectionSprites = null;
    /**
     * Read in step 11 at index 2 * model + 1 to choose the opponent model in race kind 1.
     */
    static byte[] pairTable = new byte[]{0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};
    static int cooldown;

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
                manageImages(true);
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
                    int keyColor = graphics.getDisplayColor(0xff00ff);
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
                        palette = randomInt(0, car.reserved)) {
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
                car = new Vehicle(0, 5);
                // Race kind 3 loads the player as model 10 and takes body images from model 0,
                // attaching slot 27 to the player's own sprite. Other kinds attach slot 27 to
                // flagValue further down.
                if (carSettings[2] == 3) {
                    loadCar(10, car, ids, false);
                } else {
                    loadCar(carSettings[0], car, ids, true);
                }
                car.trackPos = 0;
                car.progress = 0;
                if (carSettings[2] == 3) {
                    int baseIds[] = new int[2];
                    loadCar(0, car, baseIds, true);
                    leftTrack = baseIds[0];
                    rightTrack = baseIds[1];
                    initFlag(leftTrack, true, -1);
                    addSlot(rightTrack, null);
                    initFlag(99, false, 0);
                    addSlot(27, car.sprites[0]);
                } else {
                    leftTrack = ids[0];
                    rightTrack = ids[1];
                    initFlag(leftTrack, true, -1);
                    addSlot(rightTrack, car.sprites[0]);
                }
                addSlot(15, car.sprites[1]);
                addSlot(16, car.sprites[2]);
                addSlot(16, car.sprites[4]);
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
                addSlot(29, null);
                // Step 19 later gives this dialog vehicle sprite bank 2.
                dialogs = new Vehicle[1];
                for (int k = 0; k < 1; k++) {
                    dialogs[0] = new Vehicle(2, 0);
                    dialogs[0].stats = new short[10];
                    dialogs[0].stats[5] = 250;
                    dialogs[0].stats[6] = 350;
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
                    addSlot(altRightTrack, null);
                }
                flagValue = new Vehicle(3, 2);
                loadCar(10, flagValue, ids, false);
                // Race kind 3 already registered entry 99 and slot 27 for the player car above.
                if (carSettings[2] != 3) {
                    initFlag(99, false, 0);
                    addSlot(27, flagValue.sprites[0]);
                }

                menuPool = new Vehicle(5, 1);
                initFlag(100, false, 0);
                addSlot(28, menuPool.sprites[0]);
                addSlot(15, exitButton);
                // Step 18 gives dustEffect sprite bank 4, built from entry 113 and set 41, which
                // are registered just below.
                dustEffect = new Vehicle(6, 0);
                dustEffect.stats = new short[10];
                dustEffect.stats[5] = 500;
                dustEffect.stats[6] = 350;
                initFlag(113, true, -1);
                addSlot(41, null);
                System.gc();
                // Steps 12 and 13 start their walk from entry 0.
                spriteCursor = 0;
                return true;
            }

            case 21: // '\025'
                // Step 21 resets race state. The banner is frame 0 of startLevel, the entry that
                // step 3 copied from header[0] and step 4 registered.
                bannerHeight = (bannerImage = frameImages[startLevel][0]).getHeight();
                mouseX = dragStartY = dragStartX = 0;
                screenWidth = 360;
                viewportY = 0;
                dragMinX = dragStartX;
                dragMaxX = screenWidth;
                panelLeft = 0;
                panelTop = 58;
                timeLimit = 500;
                baseY = 116;
                // Chained assignment: lastCount becomes -1, and cursorY and cursorDir take its
                // byte value -1.
                cursorDir = cursorY = (byte) (lastCount = -1);
                cameraXMin = altitude = 0;
                keyHeld = brakeTimer = 0;
                level = 2;
                cooldown = 0;
                // Chained assignment: score, phase and lastInput all become 0.
                lastInput = phase = (byte) (score = 0);
                autoPlay = carSettings[2] == 0 && tutorialDone;
                confirmQuit = false;
                // viewportY takes the player car's offset, replacing the 0 set above.
                viewportY = car.offset;
                dirY = dirX = 0;
                z = 18;
                y = 0;
                selectedMenu = animTick = displayedGauge = 0;
                dialogBox.sprite = spriteSets[31];
                introPlaying = dialogBox.enabled = true;
                deathTimer = 0;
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
                    level = 8;
                }
                cameraYMin = cameraYMax = brakeTimer = cameraXMin = 1000;
                gameOver = false;
                return true;

            case 14: // '\016'
                // Step 14 creates each of the 42 sprite sets flagged in dirtyFlags and attaches
                // it, at frame 0, to every non-null slot in its sectionSprites row. The pack is
                // released afterwards.
                for (int k = 0; k < 42; k++) {
                    if (dirtyFlags[k]) {
                        spriteSets[k] = new SpriteSet(k);
                        for (int slot = 0; slot < 4; slot++) {
                            if (sectionSprites[k][slot] != null) {
                                sectionSprites[k][slot].sprite = spriteSets[k];
                                sectionSprites[k][slot].frame = 0;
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
                    dialogs[0].setSpriteBank(2);
                }
                tileData[101] = null;
                clearFrameImages(101);
                System.gc();
                System.gc();
                return true;
            }

            case 20: // '\024'
                scratchPixels = new int[2340];
                return true;

            case 23: // '\027'
                // The null check lets step 23 finish even when tileData was never allocated.
                if (tileData != null) {
                    for (int k = 0; k < tileData.length; k++) {
                        tileData[k] = null;
                    }
                }
                loadComplete = true;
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
                addSlot(31, null);
                addSlot(32, gearGauge);
                addSlot(32, bonusSlot);
                addSlot(32, carSlot);
                return true;

            case 9: // '\t'
                initFlag(87, false, 0);
                initFlag(88, false, 0);
                return true;

            case 8: // '\b'
                manageImages(false);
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
                rawPakA[1] = readBytes(header[2]);
                releaseResource();
                return true;

            case 5: // '\005'
                // Step 5 opens ROAD.pak and reads the first texture by passing header[1]; the pack
                // stays open for step 6.
                rawPakA = new byte[2][];
                openResource("/ROAD.pak");
                rawPakA[0] = readBytes(header[1]);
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
                    halfWidth = readUnsignedShort() * 80 / 100;
                    viewHeight = readUnsignedShort() * 80 / 100;
                    readUnsignedShort();
                    colorPanel = 0xff000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xff) << 8 | readUnsignedByte() & 0xff;
                    colorFrame = 0xff000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xff) << 8 | readUnsignedByte() & 0xff;
                    byte layerFlags;
                    layerCount = (byte) ((layerFlags = (byte) readUnsignedByte()) & 0x7f);
                    fastFlag = (layerFlags & 0x80) != 0;
                    layout = new byte[layerCount];
                    byte masks = (byte) readUnsignedByte();
                    // Lane geometry: layerHeight is 16% of halfWidth, and the rest, doubled, is
                    // shared among the layers, with layerOffset centring them on 0. With halfWidth
                    // 240 and 3 layers, layerHeight is 38, layerStep is 404 / 3 = 134, and
                    // layerOffset is -134 - 67 + 67 = -134, putting the centres at -134, 0 and
                    // 134.
                    layerHeight = (halfWidth << 4) / 100;
                    layerStep = (halfWidth - layerHeight << 1) / layerCount;
                    if (layerCount == 2) {
                        layerOffset = -layerStep;
                    } else if (layerCount == 3) {
                        layerOffset = -layerStep - layerStep / 2;
                    } else if (layerCount == 4) {
                        layerOffset = -2 * layerStep;
                    }
                    layerOffset += layerStep / 2;
                    maskHigh = (byte) ((masks & 0xf0) >>> 4) & 0xf;
                    maskLow = (byte) (masks & 0xf);
                    // layerLitCount counts the set bits of maskLow among the first layerCount
                    // bits, and layerShadeCount counts those that are also clear in maskHigh.
                    // Masks 0x25 with 3 layers give maskHigh 2 and maskLow 5, so 2 lit and 2
                    // shaded.
                    layerLitCount = layerShadeCount = 0;
                    for (int k = 0; k < layerCount; k++) {
                        if ((maskLow >> k & 1) == 1) {
                            layerLitCount++;
                        }
                    }

                    for (int k = 0; k < layerCount; k++) {
                        if (((maskLow & ~maskHigh) >> k & 1) == 1) {
                            layerShadeCount++;
                        }
                    }

                    colorHint = 0xff000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xff) << 8 | readUnsignedByte() & 0xff;
                    spawnData = new byte[finalStage = readUnsignedShort()];
                    laneData = new byte[finalStage];
                    gearTable = new byte[finalStage];
                    // Each stage has three signed bytes. The first two are multiplied by 4 and
                    // kept as bytes, so values outside -32..31 wrap.
                    for (int k = 0; k < finalStage; k++) {
                        spawnData[k] = (byte) (readByte() << 2);
                        laneData[k] = (byte) (readByte() << 2);
                        gearTable[k] = (byte) readByte();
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
                    frameColorA = new byte[frameCount][];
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
                            frameColorA[k] = new byte[3];
                            frameColorA[k][0] = (byte) color0;
                            frameColorA[k][1] = (byte) color1;
                            frameColorA[k][2] = (byte) color2;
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
                    sfxEnabled = false;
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
                sectionSprites = new SpriteSlot[42][];
                // focal must be set before step 3 divides by it.
                focal = 128;
                fixedPoint = 0x8000;
                speedLimitFixed = (baseSpeed = 1100) << 8;
                slotIndex = slotCount = 0;
                soundOn = false;
                return true;

            case 1: // '\001'
                // Step 1 loads text table 2 into textStrings.
                textStrings = loadTextTable(2);
                return true;
        }

    }

}
