/*
 * A full-screen canvas that keeps the whole game's state in static fields and loads or frees the
 * memory-heavy race and menu resources in small numbered steps. preloadStage runs the start-up and
 * menu steps; most of them act only when gameState is 1, and its step 0 creates the shared
 * Animation objects that every later step uses. loadStage is called with rising indices 0 to 19
 * and returns false after the last one; step 7 creates focusEntry, which steps 8 and 11 to 16
 * read. unloadStage frees what loadStage built and reloads the menu sprites. releaseTiles drops
 * the car data and several menu layers, and it is the first work loadStage does.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public final class GameCore extends FullCanvas implements Runnable {

    public static long elapsedMillis;
    public static long startTime;
    public static long elapsedTime;
    public static int frameDelta;
    public static boolean running;
    public static boolean needsRedraw;
    public static int currentTrackVolume;
    public static int damageLevel;
    public static int pressedKey;
    public static int releasedKey;
    public static int heldKeys;
    /**
     * Per-race settings read by the loaders: [0] picks the car banks, [1] is passed to loadTrack,
     * [2] chooses the mode (3 loads fixed banks, 1 looks up levelTable), [4] is the body layer
     * mode, and [5], [6] and [7] each add an extra layer when positive.
     */
    public static int[] playerState;
    public static int[] opponentSetup;
    /**
     * releaseTiles clears rows 0 to 9 of this array, so when it is not null it must have at least
     * ten rows.
     */
    public static int[][][] carData;
    public static int menuCursor;
    public static boolean bonusAwarded;
    public static boolean bonusReached;
    public static int money;
    public static int boost;
    public static int frameCounter;
    public static int gearboxMask;
    public static int loadProgress;
    public static int[] laneOffsets;
    public static int[] laneWidths;
    public static int carX;
    public static int carY;
    public static int carSpeed;
    public static int score;
    public static int gear;
    public static int carHealth;
    public static int carFuel;
    public static int maxHealth;
    public static int maxFuel;
    public static int menuOffset;
    public static int menuIndex;
    public static byte raceStage;
    public static long elapsedMillis2;
    public static int selectedOption;
    public static boolean isFinished;
    public static int frameCount;
    public static short[] sineTable;
    public static DirectGraphics directGraphics;
    public static Animation largeFont;
    public static Animation hero;
    public static Animation gaugeSprite;
    public static Animation dialogBox;
    public static Animation arrowSprite;
    public static Animation nitroSprite;
    public static Animation labelSprite;
    public static Animation effects;
    public static Animation signSprite;
    public static Animation rivalSprite;
    public static Animation opponentSprite;
    public static Animation shadowSprite;
    public static Animation[] sprites;
    public static byte cameraMode;
    public static byte lastPoints;
    public static int displayBar;
    public static int bestLap;
    public static int bestScore;
    public static char[][] textTable;
    public static int focalLength;
    public static int cameraZ;
    public static int trackLength;
    /**
     * trackLength shifted left 8 bits, which gives 8 fractional bits; step 18 sets 1100, so this
     * becomes 281600.
     */
    public static int trackLengthFixed;
    public static int cameraHeight;
    public static int dayOffset;
    public static int currentIndex;
    public static int fogDistance;
    public static int cameraX;
    public static int previousSegment;
    public static int hudLeft;
    public static int clipLeft;
    public static int fogStart;
    public static Image backBuffer;
    public static int horizonY;
    public static int baseLineY;
    public static int backgroundHeight;
    public static int endSection;
    public static int gridHeight;
    public static Racer focusEntry;
    public static Racer[] enemyObjects;
    public static boolean gameOver;
    public static Racer bonusObject;
    public static int gridSize;
    public static Racer rightEntry;
    public static Racer[] enemyPanels;
    public static Racer barrierGroup;
    public static Racer[] buildingGroups;
    public static int stageTimer;
    public static byte carCount;
    public static byte laneTarget;
    public static byte lastShiftIndex;
    public static int lastCarCount;
    public static int bonusCounter;
    public static boolean busy;
    public static boolean rivalPassed;
    public static int bonusMoney;
    public static int detailThreshold;
    /**
     * Read in pairs: in mode 1, car index c uses entry c*2+1 as the opponent variant.
     */
    public static byte[] levelTable;
    public static int carVariant;
    public static byte[] decodeBuf;
    public static int currentTrack;
    public static Animation backgroundPanel;
    public static int resultRound;
    public static int gameState;
    public static int pendingLap;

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
                effects.elapsedMillis = 1;
                effects.ended = true;
                laneTarget = -1;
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
                cameraHeight = 0;
                dayOffset = 0;
                currentIndex = 0;
                fogDistance = 360;
                cameraX = 0;
                previousSegment = currentIndex;
                hudLeft = fogDistance;
                horizonY = 0;
                baseLineY = 58;
                clipLeft = 500;
                fogStart = 116;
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
                    loadSprite("/CAR.pak", 10, focusEntry);
                    loadTable("/SPRITE1.pak", 12, 50);
                    focusEntry.sprites[0].elapsedMillis = 50;
                    focusEntry.sprites[0].mode = 0;
                    focusEntry.sprites[0].loadLayer(50, 0, false, true);
                } else {
                    loadSprite("/CAR.pak", 0 + playerState[0], focusEntry);
                    loadTable("/SPRITE1.pak", 2 + playerState[0], 40 + playerState[0]);
                    // The slot number is stored in elapsedMillis and handed to loadLayer;
                    // unloadStage clears the same slot, 50 or 40+c, to match.
                    focusEntry.sprites[0].elapsedMillis = (short) (40 + playerState[0]);
                    focusEntry.sprites[0].mode = (byte) playerState[4];
                    focusEntry.sprites[0].loadLayer(40 + playerState[0], focusEntry.sprites[0].mode, false, false);

                }
                focusEntry.subPos = focusEntry.trackPos = 0;
                focusEntry.sprites[1] = new Animation();
                loadTable("/SPRITE1.pak", 0, 38);
                focusEntry.sprites[1].elapsedMillis = 38;
                focusEntry.sprites[1].loadLayer(38, 0, true, true);
                // The group depends on the racer's flipped flag: 7 when flipped, 5 otherwise.
                focusEntry.sprites[1].setGroup(focusEntry.flipped ? 7 : 5);
                focusEntry.sprites[2] = new Animation();
                loadTable("/SPRITE1.pak", 1, 39);
                focusEntry.sprites[2].elapsedMillis = 39;
                focusEntry.sprites[2].loadLayer(39, 0, true, true);
                focusEntry.sprites[4] = new Animation();
                focusEntry.sprites[4].elapsedMillis = 39;
                // Slot 4 holds no data of its own. It copies slot 2 and shares slot 39.
                focusEntry.sprites[4].copyFrom(focusEntry.sprites[2]);
                break;

            case 8:
                // Mode 3 marks the three optional layers with -1 so none of them is loaded.
                // unloadStage then skips them and the bank clears for 53 to 68.
                if (playerState[2] == 3) {
                    Animation animation = focusEntry.sprites[6];
                    Animation animation1 = focusEntry.sprites[7];
                    focusEntry.sprites[5].elapsedMillis = -1;
                    animation1.elapsedMillis = -1;
                    animation.elapsedMillis = -1;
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
                    focusEntry.sprites[5].elapsedMillis = (short) i;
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
                    focusEntry.sprites[7].elapsedMillis = (short) i;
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
                    focusEntry.sprites[6].elapsedMillis = (short) i;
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
                rivalSprite.elapsedMillis = 52;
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
                enemyPanels = new Racer[2];
                for (int l = 0; l < 2; l++) {
                    enemyPanels[l] = new Racer(1, 0);
                    // Both panels load the player's own car bank, not carVariant.
                    loadSprite("/CAR.pak", playerState[0], enemyPanels[l]);
                }

                opponentSprite = new Animation();
                // Only modes 1 and 3 load a table of their own, into slot 40+carVariant. Other
                // modes reuse the player's body slot, which step 7 already loaded.
                if (playerState[2] == 1 || playerState[2] == 3) {
                    loadTable("/SPRITE1.pak", 2 + carVariant, 40 + carVariant);
                    opponentSprite.elapsedMillis = (short) (40 + carVariant);
                } else {
                    opponentSprite.elapsedMillis = focusEntry.sprites[0].elapsedMillis;
                }
                opponentSprite.mode = (byte) playerState[4];
                // pick a colour different from the player's
                while (opponentSprite.mode == playerState[4])
                    opponentSprite.mode = (byte) randomRange(0, focusEntry.spin);
                opponentSprite.loadLayer(opponentSprite.elapsedMillis, opponentSprite.mode, true, true);
                shadowSprite = new Animation();
                shadowSprite.elapsedMillis = 38;
                // Reuses the layer that step 7 loaded into slot 38, without loading a table again.
                shadowSprite.copyFrom(focusEntry.sprites[1]);
                break;
            case 12:
                // Uses the same car bank and table 12 as the mode-3 player, but keeps its own copy
                // in slot 86 so it can be freed separately.
                bonusObject = new Racer(3, 2);
                loadSprite("/CAR.pak", 10, bonusObject);
                loadTable("/SPRITE1.pak", 12, 86);
                bonusObject.sprites[0] = new Animation();
                bonusObject.sprites[0].elapsedMillis = 86;
                bonusObject.sprites[0].loadLayer(86, 0, true, true);
                bonusObject.sprites[1] = new Animation();
                bonusObject.sprites[1].elapsedMillis = 38;
                bonusObject.sprites[1].copyFrom(focusEntry.sprites[1]);
                break;
            case 13:
                rightEntry = new Racer(5, 1);
                rightEntry.sprites[0] = new Animation();
                loadTable("/SPRITE1.pak", 13, 87);
                rightEntry.sprites[0].elapsedMillis = 87;
                rightEntry.sprites[0].loadLayer(87, 0, true, true);
                // signSprite comes from preloadStage step 0 and copies the focusEntry layer in
                // slot 38.
                signSprite.elapsedMillis = 38;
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
                barrierGroup.sprites[0].elapsedMillis = 83;
                barrierGroup.sprites[0].loadLayer(83, 0, true, true);
                break;
            case 15:
                loadTable("/INTERFACE.pak", 6, 1);
                dialogBox.elapsedMillis = 1;
                dialogBox.loadLayer(1, 0, false, false);
                loadTable("/INTERFACE.pak", 5, 0);
                // The three sprites share slot 0: arrowSprite loads it and the other two copy it,
                // so unloadStage clears bank 0 only once.
                arrowSprite.elapsedMillis = nitroSprite.elapsedMillis = labelSprite.elapsedMillis = 0;
                arrowSprite.loadLayer(0, 0, false, true);
                nitroSprite.copyFrom(arrowSprite);
                labelSprite.copyFrom(arrowSprite);
                break;
            case 16:
                resetRaceState();
                Racer.setupRivals();
                // Both lane markers start at the car count set by the calls above, and step 17
                // later sets them to -1.
                laneTarget = lastShiftIndex = carCount;
                carX = carSpeed = score = 0;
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
                cameraHeight = 0;
                dayOffset = 0;
                currentIndex = 0;
                fogDistance = 360;
                cameraX = 0;
                previousSegment = currentIndex;
                hudLeft = fogDistance;
                horizonY = 0;
                baseLineY = 58;
                clipLeft = 500;
                fogStart = 116;
                laneTarget = -1;
                lastShiftIndex = -1;
                lastCarCount = -1;
                carHealth = 0;
                carFuel = 0;
                carSpeed = 0;
                gear = 2;
                pendingLap = 0;
                score = 0;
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
                effects.elapsedMillis = 1;
                effects.ended = true;
                gameOver = true;
                stageTimer = 0;
                Racer.setupRivals();
                initSpawnTable();
                elapsedMillis2 = 0L;
                detailThreshold = 3;
                // Mode-specific starts: mode 1 gives 20 bonus money and a detail threshold of 2,
                // and mode 3 starts with score 10000 and gear 8.
                if (playerState[2] == 1) {
                    bonusMoney = 20;
                    detailThreshold = 2;
                } else if (playerState[2] == 3) {
                    score = 10000;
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
                initTrackData();
                trackLength = 1100;
                trackLengthFixed = trackLength << 8;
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
            enemyPanels[i] = null;

        enemyPanels = null;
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
                    readPakInto("/TEXT.pak", decodeBuf);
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
                backgroundPanel.elapsedMillis = 69;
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

}
