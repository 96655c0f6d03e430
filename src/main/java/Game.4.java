/*
 * Game keeps the game's shared state in static fields and loads and frees resources in numbered
 * groups. loadGroup reads images from SPRITE.pak, animation packs, car records from CAR.pak and a
 * text table from TEXT.pak, and can pre-render per-car banners. unloadGroup undoes those groups,
 * and releaseAll drops nearly everything at once. Group 10 needs the buttonSprites array,
 * glyphRenderer and altMenuState to exist already. Group 17 needs the text table from group 12 and
 * sprite pack 0. The full flag on both calls decides whether packs 1 to 3 and the text table are
 * loaded or freed as well.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every method here reads and writes the same fields whatever instance is
 * drawn; loading and freeing order therefore matters across the whole program.
 */
public final class Game extends Canvas implements Runnable {
    /**
     * Drawing target used by the drawing helpers; loadGroup case 17 points it at an offscreen
     * image for a while and then puts it back.
     */
    public static Graphics frameBuffer;
    public static InputStream resourceStream;
    public static int blinkTimer;
    public static long lastFrameTime;
    public static long currentTime;
    public static int activeScreen;
    public static int selectedItem;
    public static int cameraX;
    public static int stackDepth;
    public static int[] stateFlags;
    public static int[] cjStack;
    public static int[] buffer;
    public static int[][][] carFrames;
    public static int frameCount;
    public static boolean carsLoaded;
    public static boolean paused;
    /**
     * In loadGroup case 17, cars with an index below this value get their picture on the banner
     * and the rest get a price line.
     */
    public static int cursorY;
    public static int[] achievementFlags;
    public static int levelIndex;
    public static int carSpeed;
    public static int cursorX2;

    public static Image logoImage;
    public static byte[] fileBuffer;
    public static int[] colorTable;
    /**
     * Indexed by pack number: 0 to 4 in group 10, 5 to 10 and 31 in group 11. It must therefore
     * hold at least 32 entries. Entry 0 survives both releaseAll and unloadGroup.
     */
    public static AnimPack[] buttonSprites;
    /**
     * Indexed by sprite slot; in group 17, entry [4 + car][0] is replaced by a pre-rendered 240x48
     * banner.
     */
    public static Image[][] frameImages;
    /**
     * Raw bytes per sprite slot; rows are nulled once no longer needed, but the outer array itself
     * is never dropped here.
     */
    public static byte[][] frameData;
    public static int[] frameDelays;
    public static int[][] spriteWidths;
    public static int[][] spriteHeights;
    public static int[][] animTable2;
    public static int[][] spriteOffsetY;
    public static int[][] spriteFrameIds;
    public static int[][][] frameTable;

    public static AnimPlayer glyphRenderer;
    public static AnimPlayer altMenuState;
    public static AnimPlayer menuHud;
    public static AnimPlayer bonusSprite;
    public static AnimPlayer dialogHud;
    public static AnimPlayer bannerHud;
    public static AnimPlayer finishSprite;

    public static byte[][] mapFlags;
    public static int[] headerValues;
    public static Image backgroundImage;
    public static Image[][] buttonImages;
    public static byte[] cooldowns;
    public static byte[] colorData;
    public static byte[] declinationTable;
    public static byte[] pointZ;
    public static byte[] checksumBytes;
    public static short[][][] animFrames2;
    public static int[] hitBoxes;
    public static byte[][] dialogLines;
    public static byte[][] dialogSpeakers;
    public static int[] posX;
    public static int[] posY;
    public static int[] segmentCurves;
    public static byte[] flags;
    public static byte[] paletteBytes;
    public static byte[] counters;
    public static short[] objectPositions;
    public static short[] objectKinds;
    public static int[] laneOffsets;
    public static int[] worldX;
    public static int[] depths;
    public static int[] worldZ;
    public static int[] laneFlags;
    public static int[] laneKind;
    public static int[] clipLimits;
    public static int[] angles;
    public static short[] carWidths;
    public static short[][] carFrames2;
    public static int[][] carPositions;
    public static int[] carLane;
    public static int[] carSpeed2;
    public static int[] carDist;
    public static int[] carState;
    public static int[] carTimer;
    public static int[] carType;
    public static int[] pathFlags;
    public static short[] itemIds;
    public static short[] itemTypes;
    public static int[] buttonIds;
    public static int[] buttonStates;
    public static int[] buttonXs;
    public static int[] buttonYs;
    public static int[] itemLevels;
    public static int[] bonusA;
    public static int[] bonusB;
    public static int[] bonusC;
    /**
     * Passed to clearImages as the very first step of releaseAll.
     */
    public static int bankSize;

    public static Actor player;
    public static Actor[] enemies;
    public static Actor bullet;
    public static Actor cursorState;
    public static Actor[] effectTracks;
    public static Actor battleTrack;
    public static Actor[] allStates;

    /**
     * Used in group 17 as an upward shift for each car's picture: car 0 is drawn at y = -15, so
     * its top 15 rows fall outside the banner.
     */
    public static byte[] costTable = { 15, 16, 25, 22, 9, 11 };
    /**
     * Price shown on a locked car's banner; for car 3 the number printed is 60000.
     */
    public static int[] levelNThresholds = { 0, 0, 5000, 60000, 120000, 200000 };
    /**
     * Sprite slots loaded by group 9 and cleared by unloadGroup; the rows hold 4, 4, 3, 2, 2 and 2
     * slots, covering 34 to 50.
     */
    public static byte[][] animSequences = { { 34, 35, 36, 37 }, { 38, 39, 40, 41 }, { 42, 43, 44 }, { 45, 46 }, { 47, 48 }, { 49, 50 } };
    public static boolean[] loadedFlags = null;
    public static boolean[] enabledFlags = null;
    public static byte[] cachedBytes = null;
    public static boolean[] listReady = null;
    public static AnimPlayer[][] drawerGrid = (AnimPlayer[][]) null;

    /**
     * Frees almost all level, menu and actor data so it can be reclaimed; only sprite pack 0 and
     * image slot 22 are left loaded. Nested arrays are emptied row by row before the outer
     * reference is dropped, so any other holder of the outer array also sees empty rows.
     */
    public static final void releaseAll() {
        clearImages(bankSize);
        headerValues = null;
        onResume();
        logoImage = null;
        loadedFlags = null;
        cachedBytes = null;
        enabledFlags = null;
        listReady = null;
        if (drawerGrid != null) {
            for (int i = 0; i < drawerGrid.length; i++)
                drawerGrid[i] = null;
            drawerGrid = (AnimPlayer[][]) null;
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
        carLane = null;
        carSpeed2 = null;
        carDist = null;
        carTimer = null;
        carState = null;
        carType = null;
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
        if (dialogLines != null) {
            for (int i = 0; i < dialogLines.length; i++)
                dialogLines[i] = null;
            dialogLines = (byte[][]) null;
        }
        if (dialogSpeakers != null) {
            for (int i = 0; i < dialogSpeakers.length; i++)
                dialogSpeakers[i] = null;
            dialogSpeakers = (byte[][]) null;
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
        bonusA = null;
        bonusB = null;
        bonusC = null;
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
        if (battleTrack != null) {
            battleTrack.release();
            battleTrack = null;
        }
        if (cursorState != null) {
            cursorState.release();
            cursorState = null;
        }
        if (bullet != null) {
            bullet.release();
            bullet = null;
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
        if (effectTracks != null) {
            for (int i = 0; i < effectTracks.length; i++) {
                if (effectTracks[i] != null) {
                    effectTracks[i].release();
                    effectTracks[i] = null;
                }
            }
            effectTracks = null;
        }
        if (allStates != null) {
            for (int i = 0; i < allStates.length; i++) {
                if (allStates[i] != null) {
                    allStates[i].release();
                    allStates[i] = null;
                }
            }
            allStates = null;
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
                    mapFlags = loadTexts(0);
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
                Graphics savedGraphics = frameBuffer;
                for (int l = 0; l < 6; l++) {
                    Image image = Image.createImage(240, 48);
                    frameBuffer = image.getGraphics();
                    // Example with cursorY = 2: cars 0 and 1 get their picture, and cars 2 to 5
                    // get the text of entry 94 followed by " 5000 $", " 60000 $" and so on.
                    if (l < cursorY) {
                        sliceFrame(4 + l, 0, 1);
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so the negative y
                        // shifts the picture up and crops its top.
                        drawImage(frameImages[4 + l][0], 0, 0 - costTable[l], 20);
                        clearImages(4 + l);
                    } else {
                        frameBuffer.setColor(0);
                        fillClippedRect(0, 0, 240, 48);
                        // Needs mapFlags loaded by group 12 with at least 95 entries; new
                        // String(byte[]) decodes with the platform default encoding.
                        String score = new String(mapFlags[94]) + " " + levelNThresholds[l] + " $";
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
                frameBuffer = savedGraphics;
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
        if (mapFlags == null)
            return;

        for (int i = 0; i < mapFlags.length; i++)
            mapFlags[i] = null;

        mapFlags = (byte[][]) null;
    }
}
