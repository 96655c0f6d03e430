/*
 * Holds the game's shared static state and drives a staged loader: runLoadStep performs one
 * numbered step per call. The steps allocate the lane, car and button tables, read the track and
 * road bitmaps, and build the player, opponent and effect actors. They then stream and slice
 * sprite frames slot by slot, composite the player's body image and reset race state. Steps share
 * data only through the static fields, so they must run in ascending order: headerValues comes
 * from step 3, the actors from step 11 and the sprite sheets from step 14. Steps 12 and 13 span
 * several calls, using loadCursor to walk the 72 slots, and step 23 ends the sequence by returning
 * false.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {

    public static int[] blockOrder = new int[] { 0, 2, 1, 3, 5, 4, 7, 6 };
    public static Graphics graphics;
    public static InputStream resourceStream;
    public static int blinkTimer;
    public static long elapsedTicks;
    public static long lastFrameTime;
    public static long currentTime;
    public static int cacheHeight;
    public static boolean exitRequested;
    public static int activeScreen;
    public static int stackDepth;
    public static boolean bgmPlaying;
    /**
     * Read by the loader as selection inputs: index 0 is passed to loadCar and sets the part-slot
     * base, 1 picks the track, 2 chooses the mode branch (1 and 3 are special-cased), 4 is the
     * current variant and 5 to 7 choose optional part layers.
     */
    public static int[] stateFlags;
    public static int frameCount;
    public static boolean carsLoaded;
    public static boolean freeRoamAllowed;
    public static boolean paused;
    public static int cursorX;
    public static int cursorY;
    public static int cameraX2;
    public static int bitsN;
    public static int[] achievementFlags;
    public static int levelIndex;
    public static int coinCount2;
    public static int bonus;
    public static int carSpeed;
    public static int bonusMultiplier;
    public static int cursorX2;
    public static int fuel;
    public static int ammo;
    public static int bestScore;
    public static int comboCount;
    public static int coins;
    public static int attempts;
    public static byte mode;
    public static long lastCheckpointTime;
    public static boolean hasOffset;
    public static Image logoImage;
    public static int cameraShake;
    public static int[] colorTable;
    public static SpriteSheet[] buttonSprites;
    public static Image[][] frameImages;
    public static byte[][] frameData;
    public static int[] frameDelays;
    public static int[][] spriteWidths;
    public static int[][] spriteHeights;
    public static int[][][] frameTable;
    public static AnimPlayer menuHud;
    public static AnimPlayer bonusSprite;
    public static AnimPlayer dialogHud;
    public static AnimPlayer bannerHud;
    public static AnimPlayer finishSprite;
    public static byte currentLevel;
    public static byte currentWorld;
    public static int gaugeTarget;
    public static int gaugeCurrent;
    public static int bestTime;
    public static byte[][] mapFlags;
    public static int focalLength;
    public static int bufferCapacity;
    public static int baseSpeed;
    public static int bonusTimer2;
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
    public static int groundY;
    public static int lapCount;
    public static boolean isLoading;
    public static int[] headerValues;
    public static int pathLength;
    public static Image backgroundImage;
    public static int bgX;
    public static int bgY;
    public static int bgHeight;
    public static int buttonWidth;
    public static int buttonHeight;
    public static byte[][] levelRows;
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
    public static int[] carLane;
    public static int[] carSpeed2;
    public static int[] carDist;
    public static int[] carState;
    public static int[] carTimer;
    public static int[] carType;
    public static int[] buttonIds;
    public static int[] buttonStates;
    public static int[] buttonXs;
    public static int[] buttonYs;
    public static int[] itemLevels;
    public static int bankSize;
    public static int opponentIndex;
    public static int pendingAction;
    public static int activeButton;
    /**
     * Shared slot position for steps 12 and 13; step 11 zeroes it, and each of those steps returns
     * it to 0 after slot 71 so the next pass starts from the first slot.
     */
    public static int loadCursor;
    public static Actor player;
    public static Actor[] enemies;
    public static boolean finished;
    public static Actor bullet;
    public static Actor cursorState;
    public static Actor[] effectTracks;
    public static Actor battleTrack;
    public static Actor[] allStates;
    public static int frameTimer;
    public static byte dirY;
    public static byte dirFacing;
    public static int pendingEvent;
    public static int bonusGauge;
    public static boolean autoDrive;
    public static boolean gameRunning;
    public static int bonusBase;
    public static int maxDifficulty;
    /**
     * Per-slot tables for the 72 sprite slots, all allocated in step 2; step 12 loads a slot only
     * when loadedFlags is set, and step 13 slices it only when enabledFlags is clear and
     * cachedBytes holds a non-negative variant.
     */
    public static boolean[] loadedFlags = null;
    public static boolean[] enabledFlags = null;
    public static byte[] cachedBytes = null;
    /**
     * Per-list tables for the 32 sprite lists; step 14 builds a SpriteSheet for every list marked
     * ready and hands it to the players stored in drawerGrid for that list.
     */
    public static boolean[] listReady = null;
    public static AnimPlayer[][] drawerGrid = (AnimPlayer[][])null;
    /**
     * Twelve entries, read at odd index carIndex*2+1 in mode 1, so carIndex there must not exceed
     * 5.
     */
    public static byte[] directionMap = new byte[] { 0, 1, 1, 0, 3, 2, 2, 3, 4, 5, 5, 4 };
    /**
     * Only ever given a fresh array that is set back to null straight away before System.gc(), so
     * it holds nothing between steps.
     */
    public static char[] bigBuffer = null;
    public static int debugCounter;
    public static int animTimer;

    // Runs one numbered loading step; returns false once the last step is done.
    public static final boolean runLoadStep(int step) {
        // Any step outside 1 to 23 does nothing and returns true; only step 23 returns false, so a
        // caller looping until false must reach 23.
        switch(step) {
        case 1: 
            mapFlags = loadTexts(2);
            break;
        case 2: 
            // These sizes fix the capacity of everything later: 20 entries for lane and car tables
            // (carFrames2 and carPositions hold 10 per car), 16 for buttons, 72 for sprite slots
            // and 32 for sprite lists.
            Actor.achievementFlags = new int[128];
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
            carLane = new int[20];
            carSpeed2 = new int[20];
            carDist = new int[20];
            carTimer = new int[20];
            carState = new int[20];
            carType = new int[20];
            buttonIds = new int[16];
            buttonStates = new int[16];
            buttonXs = new int[16];
            buttonYs = new int[16];
            itemLevels = new int[16];
            logoImage = Image.createImage(110, 95);
            loadedFlags = new boolean[72];
            cachedBytes = new byte[72];
            enabledFlags = new boolean[72];
            listReady = new boolean[32];
            drawerGrid = new AnimPlayer[32][];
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
            pathLength = headerValues[0];	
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
            buildTrackImages();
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
                bankSize = altSlots[0];
                opponentIndex = altSlots[1];
                setSlot(bankSize, true, -1);
                addSlotList(opponentIndex, (AnimPlayer) null);
                setSlot(59, false, 0);
                addSlotList(19, player.parts[0]);
            } else
            {
                bankSize = slots[0];
                opponentIndex = slots[1];
                setSlot(bankSize, true, -1);
                addSlotList(opponentIndex, player.parts[0]);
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
            allStates = new Actor[6];
            for(int k = 0; k < 6; k++)
                allStates[k] = new Actor(4, 0);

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
                carIndex = directionMap[carIndex * 2 + 1];
            if(stateFlags[2] == 3)
                carIndex = 0;
            effectTracks = new Actor[2];
            for(int k = 0; k < effectTracks.length; k++)
            {
                effectTracks[k] = new Actor(1, 1);
                loadCar(carIndex, effectTracks[k], slots, false);
            }

            if(stateFlags[2] == 1 || stateFlags[2] == 3)
            {
                // Modes 1 and 3 keep the slot pair read after the effect loads; step 15 slices and
                // frees pendingAction in those modes instead of bankSize.
                pendingAction = slots[0];
                activeButton = slots[1];
                setSlot(pendingAction, true, -1);
                addSlotList(activeButton, (AnimPlayer) null);
            }
            bullet = new Actor(3, 2);
            loadCar(6, bullet, slots, false);
            // In mode 3 slot 59 was already bound to list 19 with the player's first part, so the
            // bullet takes that binding only in other modes.
            if(stateFlags[2] != 3)
            {
                setSlot(59, false, 0);
                addSlotList(19, bullet.parts[0]);
            }
            cursorState = new Actor(5, 1);
            setSlot(60, false, 0);
            addSlotList(20, cursorState.parts[0]);
            addSlotList(11, finishSprite);
            battleTrack = new Actor(6, 0);
            battleTrack.stats = new short[10];
            battleTrack.stats[5] = 500;
            battleTrack.stats[6] = 350;
            setSlot(71, true, -1);
            addSlotList(31, (AnimPlayer) null);
            int[] loadedSlots = null;
            System.gc();
            // Reset so that step 12 starts from slot 0.
            loadCursor = 0;
            break;
        case 12:
            int spriteSlot = loadCursor;
            // One slot per call; image data is read only for slots flagged in loadedFlags.
            if(loadedFlags[spriteSlot])
                loadImageData("/SPRITE.pak", spriteSlot);
            loadCursor++;
            // After slot 71 the cursor wraps to 0 for step 13 and releaseResource runs once. Until
            // then activeScreen is decremented on each call, while loadCursor keeps the position.
            if(loadCursor >= 72)
            {
                loadCursor = 0;
                releaseResource();
            } else
            {
                activeScreen--;
            }
            break;
        case 13:
            int frameSlot = loadCursor;
            // Slots that are loaded but not enabled are sliced with their cached variant and their
            // raw frameData is dropped; a negative cachedBytes entry leaves the slot untouched.
            if(loadedFlags[frameSlot] && !enabledFlags[frameSlot])
            {
                byte variant = cachedBytes[frameSlot];
                if(variant >= 0)
                {
                    sliceFrame(frameSlot, variant, 1);
                    frameData[frameSlot] = null;
                    System.gc();
                }
            }
            loadCursor++;
            if(loadCursor >= 72)
            {
                loadCursor = 0;
            } else
            {
                activeScreen--;
            }
            break;
        case 14: 
            // Every ready list needs at least four entries in drawerGrid, since all four are
            // indexed; each non-null entry gets the new sheet and palette 0.
            for(int list = 0; list < 32; list++)
                if(listReady[list])
                {
                    buttonSprites[list] = new SpriteSheet(list);
                    for(int k = 0; k < 4; k++)
                        if(drawerGrid[list][k] != null)
                        {
                            drawerGrid[list][k].data = buttonSprites[list];
                            drawerGrid[list][k].palette = 0;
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
                sliceFrame(pendingAction, 0, 1);
                loadSpriteSet(1, activeButton, pendingAction, frameCounts, 0);
                for(int k = 0; k < effectTracks.length; k++)
                    effectTracks[k].bindFrames(1);

                clearImages(pendingAction);
                System.gc();
            } else
            {
                sliceFrame(bankSize, newVariant, 1);
                loadSpriteSet(1, opponentIndex, bankSize, frameCounts, newVariant);
                for(int k = 0; k < effectTracks.length; k++)
                    effectTracks[k].bindFrames(1);

                clearImages(bankSize);
                System.gc();
            }
            break;
        case 16: 
            // Mode 3 only slices variant 0; other modes flatten the body and its optional layers
            // into one image.
            if(stateFlags[2] == 3)
                sliceFrame(bankSize, 0, 1);
            else
            {
                sliceFrame(bankSize, stateFlags[4], 1);
                int width = frameImages[bankSize][0].getWidth();
                int height = frameImages[bankSize][0].getHeight();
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
                drawImage(frameImages[bankSize][0], 0, 0, 0x14);
                clearImages(bankSize);

                bigBuffer = new char[100000 + 0];
                bigBuffer = null;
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
                    bigBuffer = new char[100000 + 0];
                    bigBuffer = null;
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
                    bigBuffer = new char[100000 + 0];
                    bigBuffer = null;
                    System.gc();
                }
                int flag5 = stateFlags[5];
                if(flag5 > 0)
                {
                    int layer = layerBase + flag5 - 1;
                    composeFrame(layer, bankSize, stateFlags[4], 1);
                    drawImage(frameImages[layer][0], 0, 0, 0x14);
                    clearImages(layer);

                    frameData[layer] = null;
                    bigBuffer = new char[100000 + 0];
                    bigBuffer = null;
                    System.gc();
                }
                int pixels[] = new int[width * height];
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                image = null;
                System.gc();
                // getDisplayColor gives the colour the device actually stores for 0xff00ff, so the
                // comparison still matches on displays with fewer colour bits.
                int keyColor = graphics.getDisplayColor(0xff00ff);
                int pixelCount = width * height;
                // replace the key colour with a fully transparent pixel
                for(int p = 0; p < pixelCount; p++)
                    if((pixels[p] & 0xffffff) == keyColor)
                        pixels[p] = 0xffffff;

                // With processAlpha true the top byte is read as alpha, so key pixels rewritten as
                // 0x00ffffff become fully transparent, while the other pixels keep the alpha
                // returned by getRGB.
                frameImages[bankSize][0] = Image.createRGBImage(pixels, width, height, true);
                pixels = null;
                graphics = savedGraphics;
                image = null;
                bigBuffer = new char[100000 + 100000];
                bigBuffer = null;
                System.gc();
            }
            // Runs in both branches, so the bank's raw frame data is always dropped by the end of
            // step 16.
            frameData[bankSize] = null;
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
            bigBuffer = new char[100000 + 100000];
            bigBuffer = null;
            System.gc();
            setSpritesLoaded(true);
            break;
        case 19: 
            // Slot 71 becomes sprite set 4, bound only by battleTrack.
            sliceFrame(71, 0, 1);
            int[] trackFrames = new int[1];
            trackFrames[0] = 0;
            loadSpriteSet(4, 31, 71, trackFrames, 0);	
            battleTrack.bindFrames(4);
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
            backgroundImage = frameImages[pathLength][0];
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
            groundY = 116;
            dirY = -1;
            dirFacing = -1;
            pendingEvent = -1;
            levelIndex = 0;
            fuel = 0;
            ammo = 0;
            coinCount2 = 0;
            cursorX2 = 2;
            animTimer = 0;
            bonus = 0;
            mode = 0;
            bonusGauge = 0;
            // Automatic driving is enabled only in mode 0 with freeRoamAllowed set.
            if(stateFlags[2] == 0 && freeRoamAllowed)
                autoDrive = true;
            else
                autoDrive = false;
            gameRunning = false;
            // Replaces the 0 given above with the position of the player built in step 11.
            currentOffset = player.posX;
            lapCount = 0;
            isLoading = false;
            currentLevel = 0;
            currentWorld = 0;
            attempts = 18;
            coins = 0;
            debugCounter = 0;
            gaugeTarget = 0;
            gaugeCurrent = 0;
            bestTime = 0;
            // Needs the sheet built for list 23 in step 14.
            bannerHud.data = buttonSprites[23];
            bannerHud.finished = true;
            finished = true;
            frameTimer = 0;
            Actor.assignTeams();
            initCloudPositions();
            lastCheckpointTime = 0L;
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
            hasOffset = false;
            break;
        case 22: 
            // The current sound is stopped before initSoundPlayer and onIdle are called, both with
            // 4.
            stopSound();
            initSoundPlayer(4);
            onIdle(4);
            bigBuffer = new char[100000 + 80000];
            bigBuffer = null;
            System.gc();
            break;
        case 23: 
            // Drops every slot's raw frame data, then sets exitRequested and returns false to end
            // the sequence.
            if(frameData != null)
                for(int k = 0; k < frameData.length; k++)
                    frameData[k] = null;

            bigBuffer = new char[100000 + 80000];
            bigBuffer = null;
            exitRequested = true;
            System.gc();
            return false;
        }
        return true;
    }

}
