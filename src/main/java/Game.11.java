/*
 * Runs every screen of a racing game as one state machine whose current state is g_jCurrentEvent.
 * Each call to runUpdate measures the frame time, keeps the menu music looping and reads input,
 * then runs the drawing and input code of exactly one state. Most menus come in pairs: an even
 * state renders its text into iconImages once and falls through into an odd state that redraws
 * those images every frame. Screens opened with pushMenu are left with popMenu through the cjStack
 * history. A race is loaded one step per frame, simulated in slices by stepGame, drawn as ground,
 * sky, background strips and depth-sorted actors per road column, and ends by writing its earnings
 * to itemCosts for the results and unlock screens. All state is static and shared, so fields set
 * just before a state change decide what the next state does.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    public static int[] blockOrder = {0, 2, 1, 3, 5, 4, 7, 6};
    public static Graphics graphics;
    public static InputStream resourceStream;
    /**
     * Incremented once per frame. Tests such as (blinkTimer & 2) != 0 show text for two frames and
     * hide it for two, so blinking follows the frame rate rather than the clock.
     */
    public static int blinkTimer;
    /**
     * Running total of frame times in milliseconds, built by adding cacheHeight each frame.
     */
    public static long elapsedTicks;
    public static long currentTime;
    public static long lastFrameTime;
    /**
     * Milliseconds since the previous frame, recomputed at the start of runUpdate. The race uses
     * it as the frame's time step and sets it to 0 while paused or while a crash holds the scene,
     * which stops the timers that read it.
     */
    public static int cacheHeight;
    /**
     * Per-frame countdown used for screen transitions; runUpdate lowers it by one while it is not
     * negative, so -1 means idle. A screen sets it to 11, it reads 10 on the next frame (which
     * several screens use for one full redraw), and cursors and input stay off until it drops
     * below 1 or 0. Menu music also waits until it is negative.
     */
    public static int cacheWidth;
    public static boolean frameToggle;
    /**
     * Deadline in system milliseconds until which the splash image of state 4 stays up; set 3000
     * ms ahead when the first load finishes.
     */
    public static long lastKeyTime;
    /**
     * First-frame and full-redraw flag. runUpdate clears it at the end of every frame unless the
     * state is then 45, 46 or 48, so outside the race a screen sees it set only during the frame
     * that set it.
     */
    public static boolean exitRequested;
    /**
     * Progress, 0 to 4, through the hidden key sequence read on the main menu; a wrong direction
     * resets it to 0.
     */
    public static int cheatStep;
    public static boolean cheatAllUnlocked;
    public static boolean cheatMoneyUsed;
    /**
     * Step counter shared by several states: the next loading step in states 1 to 3, 35, 43 and
     * 54, and the next credits line to render in states 38 and 39.
     */
    public static int currentLevel;
    /**
     * Highlighted entry of whichever menu is active. Each screen has its own range; the car,
     * garage, help and results screens step and wrap it by hand instead of through handleMenuKeys.
     */
    public static int selectedItem;
    /**
     * Secondary cursor: the paint swatch on the car screen, the upgrade level in the garage, and
     * in the race pause menu the entry (3 or 4) that opened the quit prompt.
     */
    public static int cursorX2;
    /**
     * Menu history depth. cjStack[0] is set to the root whenever a screen starts a fresh history,
     * and cjStack[stackDepth - 1] is read as the entry beneath the current one to learn how a
     * screen was reached.
     */
    public static int stackDepth;
    public static boolean scrollForward;
    public static boolean forceRedraw;
    /**
     * Race setup shared by menus and race: [0] car, [1] track, [2] race type 0 to 3, [3] prize
     * choice, and [4] to [11] the chosen level of each of the eight car parts, where [4] doubles
     * as the paint swatch. Entering the main menu zeroes all twelve.
     */
    public static int[] stateFlags;
    public static int[] cjStack;
    public static int[] buffer;
    /**
     * Per-car data: [car][0][6] is the number of paint colours, [car][33][i] the colour values,
     * and [car][part * 4 + 1 + level] a pair of text index and price in thousands. A text index of
     * 65535 marks a level or part the car does not have.
     */
    public static int[][][] carFrames;
    /**
     * Car statistic strings filled by loadCarStats. Setting labels[0] to null makes the next frame
     * reload and re-render them; the credits screen reuses the array for its text lines.
     */
    public static String[] labels;
    public static Image[] iconImages;
    public static Image backImage;
    /**
     * Random choice, 0 or 1, picking sprite 32 + variant and sequence 2 + variant as the scene
     * behind the result screens.
     */
    public static int backgroundVariant;
    /**
     * Set when a finished race paid money. After the race resources are released, loading state 2
     * reads it to open the results screen for the race type instead of the main menu, then clears
     * it.
     */
    public static boolean carsLoaded;
    /**
     * Earnings table written by the race and read by the result screens: pairs [i * 2] count and
     * [i * 2 + 1] amount for i 0 to 7, single amounts in [16] to [20], the crash penalty in [21],
     * the rank in [22], the total earned in [23], and counts of new unlocks in [24] to [27]. It is
     * zeroed when a race finishes loading.
     */
    public static int[] itemCosts;
    /**
     * True for a quick race started from the main menu; it picks the quick-race title text and
     * stops the results screens from reopening mode selection afterwards.
     */
    public static boolean bossSpawned;
    public static boolean bonusFinished;
    /**
     * Toggled by the third options row and the pause menu; switching it on vibrates the device for
     * 400 ms.
     */
    public static boolean muted;
    /**
     * Chooses between unit text variants: text 107 instead of 106 in the statistic captions, and
     * track texts from 130 or from 136.
     */
    public static boolean useMetric;
    /**
     * Music choice, 0 or 1. The sound prompt sets it to 1 for its first entry and 0 for the
     * second; options and pause menu flip it and restart the music.
     */
    public static int optionIndex;
    public static int money;
    /**
     * Number of cars available, 0 to 6. Cars at or beyond it are shown locked with their price and
     * cannot be confirmed.
     */
    public static int unlockedCars;
    /**
     * Number of unlocked tracks out of six; it bounds the track list and the random track of
     * prize, survival and quick races.
     */
    public static int cursorY;
    /**
     * Number of unlocked race modes out of four; locked modes are drawn with a "^ " prefix and
     * cannot be selected.
     */
    public static int cursorX;
    /**
     * Per-car bit mask of bought part levels, bit part * 4 + level. The full unlock stores -1,
     * which sets every bit.
     */
    public static int[] ownedUpgrades;
    /**
     * Bit masks of cars, tracks and modes not yet viewed. A set bit makes that entry's arrow or
     * marker blink and is cleared once the entry is highlighted.
     */
    public static int newCarFlags;
    public static int newTrackFlags;
    public static int newModeFlags;
    /**
     * Per-car bit mask of part levels not yet viewed, same bit layout as ownedUpgrades; a set bit
     * makes the level line blink in the garage.
     */
    public static int[] newUpgradeFlags;
    public static int recoveryCounter;
    /**
     * Money earned in the current race. The end of the race adds the placing reward to it before
     * the whole value goes to money, and each crash halves it.
     */
    public static int bonus;
    public static int carSpeed;
    public static int bonusTimer;
    public static int cameraX2;
    public static int cameraX;
    public static boolean messageChanged;
    public static int fuel;
    public static int ammo;
    public static int bestScore;
    public static int comboCount;
    public static int coins;
    /**
     * Text index shown in the nitro banner; set to 18 when the coins timer drops below zero.
     */
    public static int messageIndex;
    public static int crashCount;
    /**
     * Race progress compared with maxDifficulty. Once it passes maxDifficulty the race counts as
     * over, and it then rises once per frame up to maxDifficulty + 3, so the win or loss sound at
     * maxDifficulty + 2 plays exactly once.
     */
    public static byte mode;
    /**
     * Collects frame time while a finished race waits with the player stopped; the payout happens
     * only after it passes 5000 ms with sound channels 2 and 3 idle.
     */
    public static long lastCheckpointTime;
    public static int coins2;
    /**
     * Milliseconds left on the bonus popup; it counts down only while the race is neither paused
     * nor in a crash.
     */
    public static int bonusPopupTimer;
    /**
     * When set for a frame, the road view is drawn into logoImage at a fixed zoom instead of the
     * screen; drawBonus then hands the image to prepareOverlayImage on the next frame.
     */
    public static boolean hasOffset;
    public static short boostAmount;
    public static Image logoImage;
    public static boolean drawBonus;
    public static int cameraShake;
    public static byte[] fileBuffer;
    public static int filePosition;
    public static String statusText;
    public static int ended;
    public static AnimPack[] buttonSprites;
    public static Image[][] frameImages;
    public static int[][] spriteHeights;
    public static int[][] animTable2;
    /**
     * Text renderer whose data (a font sprite pack) and palette are assigned right before each
     * renderTextImage, renderStringImage or drawText call, so the font and colour of text depend
     * on the last assignment.
     */
    public static AnimPlayer glyphRenderer;
    /**
     * Shared sprite player for arrows, markers, badges and HUD parts. Callers set data, palette
     * and sequence before each drawFrame and put palette back to 0 after coloured arrows, since
     * the next user inherits it.
     */
    public static AnimPlayer altMenuState;
    public static AnimPlayer cursorSprite;
    public static AnimPlayer cursorSprite2;
    public static AnimPlayer bonusSprite;
    public static AnimPlayer countdownSprite;
    public static AnimPlayer bannerHud;
    /**
     * Overtakes in race type 2: 6, 8 and 10 or more pay 2500, 5000 and 10000 and give medals 2, 1
     * and 0.
     */
    public static byte overtakeCount;
    public static int distanceTravelled;
    public static int gaugeTarget;
    public static int gaugeCurrent;
    public static int bestTime;
    /**
     * Milliseconds left of the nitro slow-motion phase; the bar and slowdown formulas take 1800 as
     * its starting value.
     */
    public static int cooldown;
    public static boolean nitroActive;
    /**
     * barFrom and barHigh are the pixel range of the nitro bar; its filled width is a share of
     * barHigh - barFrom.
     */
    public static int barFrom;
    public static int barHigh;
    /**
     * Font metrics: [font][1] is the line height used for row spacing and [0][2] the horizontal
     * gap between a label and its value or arrow.
     */
    public static short[][] fontWidths;
    /**
     * Text bank of byte strings addressed by fixed indices. The credits swap in bank 1 and restore
     * bank 0 when they close.
     */
    public static byte[][] mapFlags;
    public static int focalLength;
    public static int bufferCapacity;
    /**
     * bonusTimer2, bufferCapacity and buttonHeight are 8-bit fixed-point forms of baseSpeed,
     * focalLength and buttonWidth: the zoom code eases the fixed-point values and shifts them
     * right by 8, for example 115200 >> 8 = 450.
     */
    public static int baseSpeed;
    public static int bonusTimer2;
    public static int clipTop;
    public static int clipBottom;
    /**
     * Y position of each credits line slot, moved up one pixel per frame.
     */
    public static int[] headerValues;
    public static Image backgroundImage;
    public static int bgX;
    public static int bgY;
    public static int bgHeight;
    public static int buttonWidth;
    public static int buttonHeight;
    public static int colorAccent;
    public static int colorHigh;
    public static int colorMid;
    public static int blinkPeriod;
    public static int highlightColor;
    public static int accentColor;
    /**
     * The road is a ring of arrayLength tiles; firstIndex is the tile of the first visible column
     * and colCount the number of visible columns, so tile t lands in column t - firstIndex, plus
     * arrayLength when that is negative.
     */
    public static int arrayLength;
    public static int firstIndex;
    public static int colCount;
    /**
     * Per-column draw lists rebuilt each race frame: carWidths counts the entries, carFrames2
     * holds actor kind plus array index times 4096, and carPositions holds the depth used for
     * sorting.
     */
    public static short[] carWidths;
    public static short[][] carFrames2;
    public static int[][] carPositions;
    public static int clipBottom2;
    /**
     * Perspective factors widening a covered column: spread = width * perspA / 1000 on each side,
     * rise = height * perspB / musicIndex upward.
     */
    public static int perspA;
    public static int perspB;
    public static int musicIndex;
    /**
     * Per-column road geometry: the low two bits of buttonIds give the column type, buttonStates
     * and buttonXs its left and right edges, itemLevels its top and buttonYs its bottom.
     */
    public static int[] buttonIds;
    public static int[] buttonStates;
    public static int[] buttonXs;
    public static int[] buttonYs;
    public static int[] itemLevels;
    /**
     * Zoom targets for the gear-change effect in fixed point; index 0 is the resting value and
     * index player.gear the target for the current gear.
     */
    public static int[] bonusA;
    public static int[] bonusB;
    public static int[] bonusC;
    public static Actor player;
    public static Actor[] enemies;
    public static Actor bullet;
    public static Actor cursorState;
    public static Actor[] effectTracks;
    public static Actor battleTrack;
    public static Actor[] allStates;
    /**
     * Finishing position counted from 0. A normal race pays rewardPoints[dirY] for 0 to 2; a prize
     * race pays only for 0.
     */
    public static byte dirY;
    /**
     * Milliseconds since the race intro was dismissed: below 1000 it drives the zoom-in, from 1200
     * the four countdown images, and at 5600 the race proper begins.
     */
    public static int bonusGauge;
    /**
     * Set when the player dismisses the race briefing, which starts the countdown.
     */
    public static boolean autoDrive;
    /**
     * True while a crash sequence runs; the crash code clears it when the player is put back on
     * the road.
     */
    public static boolean gameRunning;
    public static boolean fadeOut;
    public static byte endingType;
    /**
     * Milliseconds since the crash began; the player is reset after 3500 ms, or 5000 ms if sound
     * channel 5 is still busy.
     */
    public static int deathTimer;
    public static int bonusBase;
    public static int maxDifficulty;
    /**
     * Cost tier per track, shown as text 81 + tier: tracks 0 to 2 use tier 0, tracks 3 and 4 tier
     * 1, track 5 tier 2.
     */
    public static byte[] costTier = {0, 0, 0, 1, 1, 2};
    /**
     * Unlock price per car, printed on locked car entries; the first two cars cost 0.
     */
    public static int[] bonusThresholds = {0, 0, 50000, 100000, 150000, 225000};
    /**
     * Money for first, second and third place in a normal race.
     */
    public static int[] rewardPoints = {5000, 2500, 1000};
    /**
     * Stake choices of the prize race, paid only for first place.
     */
    public static int[] prizeValues = {10000, 20000, 50000};
    /**
     * Sprite ids per car. Entry 0 is the paint sprite, entries 3 and 2 the sprites swapped by
     * parts 2 and 3; all of a car's ids are unloaded when the car screen moves away from it.
     */
    public static byte[][] animSequences = {{34, 35, 36, 37}, {38, 39, 40, 41}, {42, 43, 44}, {45, 46}, {47, 48}, {49, 50}};
    /**
     * A key counts as newly pressed when its bit is set in inputMask but not in heldKeys, hence
     * the recurring ~heldKeys & inputMask & mask tests. Each mask pairs two bits; for example
     * 0x804 steps to the previous entry and 0x2008 to the next.
     */
    public static int heldKeys;
    public static int inputMask;
    /**
     * Two entries per car; the second of each pair selects text 61 + value in the prize race
     * countdown banner.
     */
    public static byte[] directionMap = {0, 1, 1, 0, 3, 2, 2, 3, 4, 5, 5, 4};
    public static char[] bigBuffer = null;
    /**
     * Set by checkPointerMenu when the pointer picked an entry; callers read it right after the
     * call.
     */
    public static boolean pointerSelected = false;
    public static int textLeft;
    public static int messageWidth;
    /**
     * Frames of silence still to wait before the menu music is restarted; set back to 5 whenever
     * sound is playing.
     */
    public static int messageHeight;
    public static byte loadSlot = 0;
    /**
     * Current state number; -1 is stored when the player confirms quitting.
     */
    public static int g_jCurrentEvent;
    /**
     * Race state (45 or 46) to return to when the pause menu resumes.
     */
    public static int eventCounter;
    /**
     * Countdown of the gear-change zoom in milliseconds: above 3500 it eases toward the gear
     * targets, 1500 to 3500 holds them, below 1500 eases back, and below 0 restores defaults. -1
     * means no zoom.
     */
    public static int animTimer;
    public static boolean promptVisible;
    /**
     * Twelve speed lines, each an angle and a length offset.
     */
    public static int[][] speedLines = new int[12][2];
    public static int bannerAlpha = 0;
    /**
     * Promotion screen data: adIndex picks one of four entries, adScrollLeft and adScrollRight
     * start a slide counted down by adScrollDelay, and labelStrings holds each entry's link.
     */
    public static Image[] adImages;
    public static Image[] buttonIcons;
    public static int adIndex = 0;
    public static Image[] cursorImages;
    public static long blinkTime = 0L;
    public static boolean newBadgeHidden = false;
    public static Image arrowImage;
    public static byte adVisited = 0;
    public static Image[] effectImages;
    public static int adLoadStep = 0;
    public static boolean adScrollLeft = false;
    public static boolean adScrollRight = false;
    public static int adScrollDelay = 4;
    public static String[] labelStrings;

    /**
     * Runs one frame of the state machine: advances the frame timers, then draws the current
     * state and reacts to its input.
     */
    public static void runUpdate() {
        // Reset every frame so the states that read it call checkSoftkeyTap at most once; 1 acts
        // like confirm and -1 like back.
        int softkeyLeft = 0;
        frameToggle = !frameToggle;
        // The clock difference becomes cacheHeight; frames read at 1000 and 1045 ms give 45 ms.
        lastFrameTime = currentTime;
        currentTime = System.currentTimeMillis();
        cacheHeight = (int) (currentTime - lastFrameTime);
        elapsedTicks += (long) cacheHeight;
        blinkTimer++;
        // Stops at -1, which is how the other code recognises that no transition is running.
        if (cacheWidth >= 0) {
            cacheWidth--;
        }
        // keep the menu music going while browsing the menus
        if (g_jCurrentEvent < 41 && g_jCurrentEvent > 5 && (g_jCurrentEvent < 12 || g_jCurrentEvent > 17)
                && g_jCurrentEvent != 32 && g_jCurrentEvent != 33) {
            // Menu states 6 to 40, apart from the car screens 12 to 17 and the unlock screen 32
            // and 33, loop track 0. When sound stops, messageHeight counts five silent frames
            // before the restart, and no restart happens while cacheWidth is still counting.
            if (!isSoundPlaying()) {
                if (cacheWidth < 0 && --messageHeight < 0) {
                    playSound(0, 1);
                }
            } else {
                messageHeight = 5;
            }
        }
        // The car screens 12 to 17 loop track 1 with the same five-frame delay.
        if (g_jCurrentEvent >= 12 && g_jCurrentEvent <= 17) {
            if (!isSoundPlaying()) {
                if (cacheWidth < 0 && --messageHeight < 0) {
                    playSound(1, 0);
                }
            } else {
                messageHeight = 5;
            }
        }
        // Keys and sound are refreshed before the state runs, so every key test below sees this
        // frame's input.
        updateKeyState();
        updateSoundState();
        // The label lets the pause menu's inner switch leave the whole state switch with break
        // update.
        update:
        switch (g_jCurrentEvent) {
            // First frame after start: cacheWidth 40 holds back the menu music, and when
            // syncSettings(false) returns false the settings are written with syncSettings(true).
            case 0:
                cacheWidth = 40;
                g_jCurrentEvent = 1;
                currentLevel = 0;
                if (!syncSettings(false)) {
                    syncSettings(true);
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
                    setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    fillRect(0, 0, 240, 320);
                    initFonts();
                    currentLevel = 0;
                    if (g_jCurrentEvent != 3 && g_jCurrentEvent != 54) {
                        initLoading(true);
                    } else {
                        initLoading(false);
                    }
                }
                // Step 0 of the first load shows the splash image, loading it from the pack if
                // needed.
                if (g_jCurrentEvent == 1 && currentLevel == 0) {
                    if (frameImages[0][0] == null) {
                        loadPackSprite("/SPRITE.pak", 0, 0, 1);
                    }
                    setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    fillRect(0, 0, 240, 320);
                    drawImage(frameImages[0][0], 120, 160, 3);
                }
                // One step per frame, so 19 steps take 19 frames and the bar shows currentLevel
                // out of 19.
                if (g_jCurrentEvent != 3 && g_jCurrentEvent != 54) {
                    loadStartupStep(currentLevel++, true);
                } else {
                    loadStartupStep(currentLevel++, false);
                }
                drawLoadingBar(120, 308, currentLevel, 19);
                // After the last step the starting state picks the next screen: 1 goes to the
                // splash, 54 and 3 to the main menu with entry 3 or 5 highlighted, and 2 (after a
                // race) to the results screen of type stateFlags[2] (0 to 24, 1 to 26, 2 to 28, 3
                // to 30) when carsLoaded is set, else the main menu.
                if (currentLevel == 19) {
                    int startItem = 0;
                    if (g_jCurrentEvent == 1) {
                        g_jCurrentEvent = 4;
                        selectedItem = 0;
                        lastKeyTime = System.currentTimeMillis() + 3000L;
                    } else if (g_jCurrentEvent == 54) {
                        g_jCurrentEvent = 8;
                        startItem = 3;
                    } else if (g_jCurrentEvent == 3) {
                        g_jCurrentEvent = 8;
                        startItem = 5;
                    } else if (g_jCurrentEvent == 2) {
                        glyphRenderer.data = buttonSprites[1];
                        glyphRenderer.palette = 0;
                        if (carsLoaded) {
                            if (stateFlags[2] == 0) {
                                g_jCurrentEvent = 24;
                            } else if (stateFlags[2] == 1) {
                                g_jCurrentEvent = 26;
                            } else if (stateFlags[2] == 2) {
                                g_jCurrentEvent = 28;
                            } else if (stateFlags[2] == 3) {
                                g_jCurrentEvent = 30;
                            }
                            cacheWidth = 1;
                        } else {
                            g_jCurrentEvent = 8;
                        }
                        resetMenuInput();
                        carsLoaded = false;
                    }
                    System.gc();
                    // Entering the main menu starts a fresh history with state 8 at the bottom and
                    // clears all race setup.
                    if (g_jCurrentEvent == 8) {
                        selectedItem = startItem;
                        stackDepth = 0;
                        cjStack[stackDepth] = g_jCurrentEvent;
                        for (int i = 0; i < 12; i++) {
                            stateFlags[i] = 0;
                        }
                        loadSprite(1, 1, 1);
                    }
                }
                break;
            }
            case 4:
                // Redraws the splash each frame until lastKeyTime, three seconds after loading;
                // then sprite 0 is freed and the sound prompt follows in the same frame.
                if (System.currentTimeMillis() < lastKeyTime) {
                    exitRequested = false;
                    setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    fillRect(0, 0, 240, 320);
                    drawImage(frameImages[0][0], 120, 160, 3);
                    break;
                }
                unloadSprite(0);
                System.gc();
                g_jCurrentEvent = 5;
                // fall through
            case 5: {
                // sound on / off prompt
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillRect(0, 0, 240, 320);
                drawText(mapFlags[91], 0, 120, 80, 17);
                drawSoftkeys(-1, 88);
                for (int i = 0; i < 2; i++) {
                    drawText(mapFlags[87 - i], 0, 110, 160 + fontWidths[0][1] * i, 20);
                    if (i == selectedItem) {
                        drawText(mapFlags[1], 0, 105, 160 + fontWidths[0][1] * i, 24);
                    }
                }
                // Pointer taps are checked first and the softkey only when the pointer gave 0; a
                // result of 1 confirms.
                int tap = checkPointerMenu(0, 1, 100, 55, 162, fontWidths[0][1], fontWidths[0][1], 2, 1);
                if (tap == 0) {
                    tap = checkSoftkeyTap(0, 1);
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
                g_jCurrentEvent = 6;
                selectedItem = 0;
                break;
            }
            case 6:
                loadSprite(1, 0, 1);
                resetMenuInput();
                g_jCurrentEvent = 7;
                // fall through
            case 7: {
                // title screen
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillRect(0, 0, 240, 6);
                fillRect(0, 270, 240, 30);
                fillRect(0, 300, 240, 20);
                drawImage(frameImages[1][0], 120, 6, 17);
                drawSeparator(0, 283);
                // The prompt shows for two frames and hides for two.
                if ((blinkTimer & 2) != 0) {
                    drawText(mapFlags[92], 1, 120, 282, 17);
                }
                // Any key or pointer tap continues to the main menu, resetting history and race
                // setup just as the end of loading does.
                if (!anyKeyPressed() && checkPointerTap() != 1) {
                    break;
                }
                playSound(9, 1);
                g_jCurrentEvent = 8;
                selectedItem = 0;
                stackDepth = 0;
                cjStack[stackDepth] = g_jCurrentEvent;
                for (int i = 0; i < 12; i++) {
                    stateFlags[i] = 0;
                }
                unloadSprite(1);
                System.gc();
                loadSprite(1, 1, 1);
                break;
            }
            case 8: {
                // Renders 16 images once: 0 to 7 for the entries (entry 3 always in palette 2) and
                // 8 to 15 in palette 2 for the highlighted copy, so drawing picks index i or i +
                // 8.
                iconImages = new Image[16];
                try {
                    arrowImage = Image.createImage("/menu_new.png");
                } catch (Exception ignored) {}
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 0;
                for (int i = 0; i < 8; i++) {
                    int textIndex = 2 + i;
                    if (i == 3) {
                        glyphRenderer.data = buttonSprites[0];
                        glyphRenderer.palette = 2;
                        iconImages[i] = renderTextImage(mapFlags[textIndex], 0, 20);
                        glyphRenderer.data = buttonSprites[0];
                        glyphRenderer.palette = 0;
                    } else {
                        iconImages[i] = renderTextImage(mapFlags[textIndex], 0, 20);
                    }
                }
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 2;
                for (int i = 8; i < 16; i++) {
                    iconImages[i] = renderTextImage(mapFlags[2 + i - 8], 0, 20);
                }
                resetMenuInput();
                g_jCurrentEvent = 9;
                // An 11-frame transition keeps the cursor hidden while the menu appears.
                cacheWidth = 11;
                bossSpawned = false;
            }
            // fall through
            case 9: {
                // main menu
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillRect(0, 0, 240, 0);
                fillRect(0, 269, 240, 31);
                drawBackdrop(120, 5);
                drawSeparator(0, 283);
                drawSoftkeys(-1, 88);
                if (cacheWidth < 1) {
                    drawMenuCursor(32, 85, fontWidths[0][1] + 2, true);
                }
                for (int i = 0; i < 8; i++) {
                    int imageIndex = i == selectedItem ? i + 8 : i;
                    drawImage(iconImages[imageIndex], 43 + menuItemOffset(i), 85 + (fontWidths[0][1] + 2) * i, 6);
                    // Until the promotion entry has been opened (adVisited 0), a badge beside
                    // entry 3 flips every 500 ms of clock time, independent of the frame rate.
                    if (adVisited == 0 && imageIndex == 3) {
                        if (System.currentTimeMillis() - blinkTime > 500L) {
                            newBadgeHidden = !newBadgeHidden;
                            blinkTime = System.currentTimeMillis();
                        }
                        if (!newBadgeHidden) {
                            drawImage(arrowImage, 43 + menuItemOffset(i) + 165, 85 + (fontWidths[0][1] + 2) * i, 6);
                        }
                    }
                }
                // Keys first, then the pointer, then the softkey, each only when the previous
                // returned 0; a positive result opens the highlighted entry and pushes it on the
                // history.
                int choice = handleMenuKeys(8, 1);
                if (choice == 0) {
                    choice = checkPointerMenu(0, 1, 10, 220, 85 - (fontWidths[0][1] >> 1), fontWidths[0][1] + 2,
                            fontWidths[0][1], 8, 5);
                }
                if (choice == 0) {
                    choice = checkSoftkeyTap(0, 1);
                }
                int arrowTap = checkArrowTap(7, 0);
                if (choice > 0) {
                    // Entries open: 0 quick race (41), 1 mode selection (10), 2 car list (12), 3
                    // promotion screen (50, marked visited and saved), 4 options (22), 5 help
                    // (34), 6 credits (38), 7 quit prompt (40).
                    switch (selectedItem) {
                        case 0:
                            g_jCurrentEvent = 41;
                            break;
                        case 1:
                            g_jCurrentEvent = 10;
                            break;
                        case 2:
                            g_jCurrentEvent = 12;
                            break;
                        case 3:
                            adVisited = 1;
                            syncSettings(true);
                            g_jCurrentEvent = 50;
                            break;
                        case 4:
                            g_jCurrentEvent = 22;
                            break;
                        case 5:
                            g_jCurrentEvent = 34;
                            break;
                        case 6:
                            g_jCurrentEvent = 38;
                            break;
                        case 7:
                            g_jCurrentEvent = 40;
                            break;
                        default:
                            break;
                    }
                    pushMenu();
                    break;
                }
                if (choice == 0) {
                    // hidden key sequence that unlocks the cheats
                    switch (cheatStep) {
                        case 0:
                            if ((~heldKeys & inputMask & 0x4000) != 0) {
                                cheatStep++;
                                break;
                            }
                            if ((~heldKeys & inputMask & 0x400) == 0 && (~heldKeys & inputMask & 0x10000) == 0
                                    && (~heldKeys & inputMask & 0x100) == 0) {
                                if (arrowTap == 16384) {
                                    cheatStep++;
                                    break;
                                }
                                if (arrowTap != 1024 && arrowTap != 65536 && arrowTap != 256) {
                                    break;
                                }
                                cheatStep = 0;
                                break;
                            }
                            cheatStep = 0;
                            break;
                        case 1:
                            if ((~heldKeys & inputMask & 0x400) != 0) {
                                cheatStep++;
                                break;
                            }
                            if ((~heldKeys & inputMask & 0x4000) == 0 && (~heldKeys & inputMask & 0x10000) == 0
                                    && (~heldKeys & inputMask & 0x100) == 0) {
                                if (arrowTap == 1024) {
                                    cheatStep++;
                                    break;
                                }
                                if (arrowTap != 16384 && arrowTap != 65536 && arrowTap != 256) {
                                    break;
                                }
                                cheatStep = 0;
                                break;
                            }
                            cheatStep = 0;
                            break;
                        case 2:
                            if ((~heldKeys & inputMask & 0x10000) != 0) {
                                cheatStep++;
                                break;
                            }
                            if ((~heldKeys & inputMask & 0x400) == 0 && (~heldKeys & inputMask & 0x4000) == 0
                                    && (~heldKeys & inputMask & 0x100) == 0) {
                                if (arrowTap == 65536) {
                                    cheatStep++;
                                    break;
                                }
                                if (arrowTap != 1024 && arrowTap != 16384 && arrowTap != 256) {
                                    break;
                                }
                                cheatStep = 0;
                                break;
                            }
                            cheatStep = 0;
                            break;
                        case 3:
                            if ((~heldKeys & inputMask & 0x100) != 0) {
                                cheatStep++;
                                break;
                            }
                            if ((~heldKeys & inputMask & 0x400) == 0 && (~heldKeys & inputMask & 0x10000) == 0
                                    && (~heldKeys & inputMask & 0x4000) == 0) {
                                if (arrowTap == 256) {
                                    cheatStep++;
                                    break;
                                }
                                if (arrowTap != 1024 && arrowTap != 65536 && arrowTap != 16384) {
                                    break;
                                }
                                cheatStep = 0;
                                break;
                            }
                            cheatStep = 0;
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
                                    cheatStep = 0;
                                    break;
                                }
                                playSound(9, 1);
                                cheatMoneyUsed = true;
                                cheatStep = 0;
                                money += 10000;
                                saveProfile();
                                break;
                            }
                            playSound(9, 1);
                            cheatAllUnlocked = true;
                            cheatStep = 0;
                            money = 10000000;
                            unlockedCars = 6;
                            cursorY = 6;
                            cursorX = 4;
                            for (int i = 0; i < 6; i++) {
                                ownedUpgrades[i] = -1;
                            }
                            saveProfile();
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
                    if (i < cursorX) {
                        glyphRenderer.data = buttonSprites[0];
                        glyphRenderer.palette = 0;
                    } else {
                        glyphRenderer.data = buttonSprites[0];
                        glyphRenderer.palette = 1;
                    }
                    int textIndex = 11 + i;
                    if (i < cursorX) {
                        iconImages[i] = renderTextImage(mapFlags[textIndex], 0, 20);
                    } else {
                        String label = new StringBuffer().append("^ ")
                                .append(new String(mapFlags[textIndex])).toString();
                        iconImages[i] = renderStringImage(label, 0, 20);
                    }
                }
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 2;
                for (int i = 4; i < 8; i++) {
                    iconImages[i] = renderTextImage(mapFlags[11 + i - 4], 0, 20);
                }
                glyphRenderer.data = buttonSprites[1];
                glyphRenderer.palette = 0;
                int i;
                // i is 12 when this loop ends, so the title goes into the last slot.
                for (i = 8; i < 12; i++) {
                    byte[] wrapped = wrapText(mapFlags[39 + i - 8], 1, 224, 72);
                    iconImages[i] = renderTextImage(wrapped, 1, 17);
                }
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 0;
                iconImages[i] = renderTextImage(mapFlags[10], 0, 20);
                resetMenuInput();
                g_jCurrentEvent = 11;
                cacheWidth = 11;
            }
            // fall through
            case 11: {
                // game mode selection
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillRect(0, 0, 240, 0);
                fillRect(0, 269, 240, 31);
                drawBackdrop(120, 5);
                drawSeparator(0, 203);
                fillRect(0, 204, 240, 80);
                drawSeparator(0, 283);
                drawSoftkeys(84, 88);
                drawImage(iconImages[12], 120, 60, 17);
                if (cacheWidth < 1) {
                    drawMenuCursor(32, 100, fontWidths[0][1] + 2, true);
                    drawImage(iconImages[8 + selectedItem], 120, 244, 3);
                }
                // Highlighting a mode clears its new bit, so only unseen modes blink.
                if ((newModeFlags & 1 << selectedItem) != 0) {
                    newModeFlags &= ~(1 << selectedItem);
                }
                for (int i = 0; i < 4; i++) {
                    int imageIndex = i == selectedItem ? i + 4 : i;
                    if ((newModeFlags & 1 << i) != 0 && (blinkTimer & 2) != 0) {
                        altMenuState.data = buttonSprites[3];
                        altMenuState.setSequence(14);
                        altMenuState.drawFrame(28, 100 + (fontWidths[0][1] + 2) * i);
                    }
                    // Locked modes are drawn 16 px further left to make room for the prefix.
                    drawImage(iconImages[imageIndex], 43 + menuItemOffset(i) - (i < cursorX ? 0 : 16),
                            100 + (fontWidths[0][1] + 2) * i, 6);
                }
                // handleMenuKeys is limited to the first cursorX entries, so locked modes cannot
                // be reached by key.
                int choice = handleMenuKeys(cursorX, 3);
                if (choice == 0) {
                    choice = checkPointerMenu(0, 1, 43, 100, 100 - (fontWidths[0][1] >> 1), fontWidths[0][1] + 2,
                            fontWidths[0][1], cursorX, 7);
                }
                if (choice == 0) {
                    choice = checkSoftkeyTap(0, 3);
                }
                if (choice > 0) {
                    // Modes 0 and 2 go to track selection; mode 1 draws a random unlocked track
                    // and goes to prize selection; mode 3 draws a random track and goes straight
                    // to race loading.
                    switch (selectedItem) {
                        case 0:
                            g_jCurrentEvent = 18;
                            stateFlags[2] = 0;
                            break;
                        case 1:
                            g_jCurrentEvent = 20;
                            stateFlags[2] = 1;
                            stateFlags[1] = randomInt(0, cursorY);
                            break;
                        case 2:
                            g_jCurrentEvent = 18;
                            stateFlags[2] = 2;
                            break;
                        case 3:
                            g_jCurrentEvent = 42;
                            stateFlags[2] = 3;
                            stateFlags[1] = randomInt(0, cursorY);
                            break;
                        default:
                            break;
                    }
                    pushMenu();
                    break;
                }
                if (choice < 0) {
                    popMenu();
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
                    if (i < unlockedCars) {
                        iconImages[i] = renderTextImage(mapFlags[97 + i], 0, 20);
                    } else {
                        String label = new StringBuffer()
                                .append(new String(mapFlags[94]))
                                .append(" ").append(bonusThresholds[i])
                                .append(" $").toString();
                        iconImages[i] = renderStringImage(label, 0, 20);
                    }
                }
                glyphRenderer.data = buttonSprites[1];
                glyphRenderer.palette = 0;
                for (int i = 6; i < 9; i++) {
                    int textIndex = 103 + i - 6;
                    if (textIndex == 106 && !useMetric) {
                        textIndex++;
                    }
                    iconImages[i] = renderTextImage(mapFlags[textIndex], 1, 20);
                }
                glyphRenderer.data = buttonSprites[2];
                glyphRenderer.palette = 0;
                iconImages[12] = renderStringImage(new String(new StringBuffer().append(money)
                        .append(" $").toString()), 2, 20);
                prepareCarList();
                // The list opens on the stored car and colour, and updateCarPart(0) refreshes the
                // part display for it.
                selectedItem = stateFlags[0];
                cursorX2 = stateFlags[4];
                loadSelectedCarSprite();
                resetMenuInput();
                g_jCurrentEvent = 13;
                updateCarPart(0);
            }
            // fall through
            case 13: {
                // car selection
                setClip(0, 0, 240, 320);
                drawBackdrop(120, 16);
                graphics.setColor(0);
                fillRect(0, 0, 240, 70);
                fillRect(0, 280, 240, 20);
                drawSeparator(0, 283);
                if (selectedItem < unlockedCars) {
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
                fillRect(0, 64, 240, 29);
                if (selectedItem < unlockedCars) {
                    // colour swatches of the selected car
                    for (int i = 0; i < carFrames[selectedItem][0][6]; i++) {
                        graphics.setColor(carFrames[selectedItem][33][i]);
                        fillRect(187, 64 + 8 * i, 26, 6);
                        if (i == cursorX2) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(0);
                        }
                        graphics.drawRect(187, 64 + 8 * i, 25, 5);
                    }
                }
                drawImageStyled(iconImages[selectedItem], 40, 27, 6, 0);
                drawCarIcon(selectedItem, 58, 74);
                if (selectedItem < unlockedCars) {
                    altMenuState.data = buttonSprites[5 + selectedItem];
                    altMenuState.setSequence(1);
                    altMenuState.drawFrame(0, 27);
                }
                altMenuState.data = buttonSprites[3];
                // Neighbour arrows wrap over the six cars. An arrow pointing to an unseen new car
                // blinks, otherwise it is always drawn, and a locked neighbour uses palette 2.
                int previousCar = selectedItem == 0 ? 5 : selectedItem - 1;
                if ((newCarFlags & 1 << previousCar) != 0 && (blinkTimer & 2) != 0 || (newCarFlags & 1 << previousCar) == 0) {
                    altMenuState.palette = (byte) (previousCar < unlockedCars ? 0 : 2);
                    altMenuState.setSequence(0);
                    altMenuState.drawFrame(10, 78);
                }
                int nextCar = selectedItem == 5 ? 0 : selectedItem + 1;
                if ((newCarFlags & 1 << nextCar) != 0 && (blinkTimer & 2) != 0 || (newCarFlags & 1 << nextCar) == 0) {
                    altMenuState.palette = (byte) (nextCar < unlockedCars ? 0 : 2);
                    altMenuState.setSequence(1);
                    altMenuState.drawFrame(150, 78);
                }
                altMenuState.palette = 0;
                // Statistics are rebuilt only after a car change cleared labels[0], so the string
                // and image work happens once per car.
                if (labels[0] == null) {
                    loadCarStats(selectedItem);
                    glyphRenderer.data = buttonSprites[1];
                    glyphRenderer.palette = 0;
                    for (int i = 9; i < 12; i++) {
                        iconImages[i] = renderStringImage(labels[i - 9], 1, 20);
                    }
                }
                for (int i = 0; i < 3; i++) {
                    drawImage(iconImages[6 + i], 151, 126 + fontWidths[1][1] * i, 10);
                    drawImage(iconImages[9 + i], 151 + fontWidths[0][2], 126 + fontWidths[1][1] * i, 6);
                }
                drawImage(iconImages[12], 240, 270, 24);
                int arrowTap = checkArrowTap(0, 0);
                int colorTap = checkPointerMenu(2, 1, 187, 26, 64, 8, 6, carFrames[selectedItem][0][6], 0);
                int softkeyTap = checkSoftkeyTap(0, 0);
                // This branch is taken when no left or right step happened; it handles colour
                // change, confirm and back for the current car.
                if ((~heldKeys & inputMask & 0x804) == 0 && (~heldKeys & inputMask & 0x2008) == 0 && arrowTap != 2052
                        && arrowTap != 8200) {
                    if ((~heldKeys & inputMask & 0x201) != 0) {
                        if (selectedItem >= unlockedCars) {
                            break;
                        }
                        // Colour steps wrap over carFrames[car][0][6] colours (with four colours,
                        // up from 0 gives 3), and the paint sprite is reloaded at the new frame.
                        cursorX2 = cursorX2 == 0 ? carFrames[selectedItem][0][6] - 1 : cursorX2 - 1;
                        stateFlags[4] = cursorX2;
                        loadSprite(animSequences[selectedItem][0], cursorX2, 1);
                        break;
                    }
                    if ((~heldKeys & inputMask & 0x8002) != 0) {
                        if (selectedItem >= unlockedCars) {
                            break;
                        }
                        cursorX2 = cursorX2 == carFrames[selectedItem][0][6] - 1 ? 0 : cursorX2 + 1;
                        stateFlags[4] = cursorX2;
                        loadSprite(animSequences[selectedItem][0], cursorX2, 1);
                        break;
                    }
                    if (colorTap == 1) {
                        stateFlags[4] = cursorX2;
                        loadSprite(animSequences[selectedItem][0], cursorX2, 1);
                        break;
                    }
                    // Without confirm only back (0x500000 or softkey -1) leaves. A locked car left
                    // in stateFlags[0] is replaced by car 0 before this car's sprites are freed.
                    if ((~heldKeys & inputMask & 0x1010) == 0 && (~heldKeys & inputMask & 0x200000) == 0 && softkeyTap != 1) {
                        if ((~heldKeys & inputMask & 0x500000) == 0 && softkeyTap != -1) {
                            break;
                        }
                        if (stateFlags[0] >= unlockedCars) {
                            stateFlags[0] = 0;
                        }
                        for (int i = 0; i < animSequences[selectedItem].length; i++) {
                            unloadSprite(animSequences[selectedItem][i]);
                        }
                        System.gc();
                        popMenu();
                        playSound(9, 1);
                        break;
                    }
                    // Locked cars cannot be confirmed. With state 8 beneath in the history (opened
                    // from the main menu) the car goes to the garage, otherwise to the pre-race
                    // confirmation.
                    if (selectedItem >= unlockedCars) {
                        break;
                    }
                    if (cjStack[stackDepth - 1] == 8) {
                        g_jCurrentEvent = 16;
                    } else {
                        g_jCurrentEvent = 14;
                    }
                    newCarFlags &= ~(1 << selectedItem);
                    saveSelection();
                    pushMenu();
                    playSound(9, 1);
                    break;
                }
                // Before switching, an unlocked car is stored as the current choice with its
                // colour and saved; the viewed car's new bit is cleared and its sprites freed.
                if (selectedItem < unlockedCars) {
                    stateFlags[0] = selectedItem;
                    stateFlags[4] = cursorX2;
                    saveSelection();
                }
                if ((newCarFlags & 1 << selectedItem) != 0) {
                    newCarFlags &= ~(1 << selectedItem);
                }
                for (int i = 0; i < animSequences[selectedItem].length; i++) {
                    unloadSprite(animSequences[selectedItem][i]);
                }
                // Previous (0x804 or arrow 2052) or next car, wrapping over the six cars; labels
                // are cleared so the next frame rebuilds the statistics.
                if ((~heldKeys & inputMask & 0x804) == 0 && arrowTap != 2052) {
                    selectedItem = selectedItem == 5 ? 0 : selectedItem + 1;
                } else {
                    selectedItem = selectedItem == 0 ? 5 : selectedItem - 1;
                }
                stateFlags[0] = selectedItem;
                prepareCarList();
                cursorX2 = stateFlags[4];
                loadSelectedCarSprite();
                updateCarPart(0);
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
                textLeft = 240;
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 0;
                for (int i = 0; i < 2; i++) {
                    iconImages[i] = renderTextImage(mapFlags[108 + i], 0, 20);
                    textLeft = Math.min(240 - iconImages[i].getWidth(), textLeft);
                }
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 2;
                for (int i = 2; i < 4; i++) {
                    iconImages[i] = renderTextImage(mapFlags[108 + i - 2], 0, 20);
                    textLeft = Math.min(240 - iconImages[i].getWidth(), textLeft);
                }
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 0;
                iconImages[4] = renderTextImage(mapFlags[97 + stateFlags[0]], 0, 20);
                glyphRenderer.data = buttonSprites[1];
                glyphRenderer.palette = 0;
                for (int i = 5; i < 8; i++) {
                    int textIndex = 103 + i - 5;
                    if (textIndex == 106 && !useMetric) {
                        textIndex++;
                    }
                    iconImages[i] = renderTextImage(mapFlags[textIndex], 1, 20);
                }
                glyphRenderer.data = buttonSprites[2];
                glyphRenderer.palette = 0;
                iconImages[11] = renderStringImage(new String(new StringBuffer().append(money)
                        .append(" $").toString()), 2, 20);
                resetMenuInput();
                g_jCurrentEvent = 15;
                updateCarPart(0);
            }
            // fall through
            case 15: {
                // confirmation of the chosen car
                setClip(0, 0, 240, 320);
                drawBackdrop(120, 16);
                graphics.setColor(0);
                fillRect(0, 0, 240, 70);
                fillRect(0, 280, 240, 20);
                drawSeparator(0, 283);
                drawSoftkeys(84, 88);
                drawSeparator(0, 15);
                drawSeparator(0, 42);
                drawSeparator(0, 62);
                drawSeparator(0, 94);
                drawSeparator(0, 180);
                drawSeparator(0, 269);
                graphics.setColor(2894892);
                fillRect(0, 64, 240, 29);
                drawCarIcon(stateFlags[0], 78, 58);
                altMenuState.data = buttonSprites[5 + stateFlags[0]];
                altMenuState.setSequence(1);
                altMenuState.drawFrame(0, 27);
                drawImageStyled(iconImages[4], 40, 27, 6, 0);
                drawMenuCursor(49, 200, fontWidths[0][1] + 2, true);
                for (int i = 0; i < 2; i++) {
                    int imageIndex = i == selectedItem ? i + 2 : i;
                    drawImage(iconImages[imageIndex], 60, 200 + (fontWidths[0][1] + 2) * i, 6);
                }
                if (labels[0] == null) {
                    loadCarStats(stateFlags[0]);
                    glyphRenderer.data = buttonSprites[1];
                    glyphRenderer.palette = 0;
                    for (int i = 8; i < 11; i++) {
                        iconImages[i] = renderStringImage(labels[i - 8], 1, 20);
                    }
                }
                for (int i = 0; i < 3; i++) {
                    drawImage(iconImages[5 + i], 151, 126 + fontWidths[1][1] * i, 10);
                    drawImage(iconImages[8 + i], 151 + fontWidths[0][2], 126 + fontWidths[1][1] * i, 6);
                }
                drawImage(iconImages[11], 240, 270, 24);
                // Entry 0 opens the garage (16), entry 1 starts loading the race (42).
                int choice = handleMenuKeys(2, 3);
                if (choice == 0) {
                    choice = checkPointerMenu(0, 1, 49, 142, 200 - ((fontWidths[0][1] + 2) >> 1), fontWidths[0][1] + 2,
                            fontWidths[0][1] + 2, 2, 7);
                }
                if (choice == 0) {
                    choice = checkSoftkeyTap(0, 3);
                }
                if (choice > 0) {
                    switch (selectedItem) {
                        case 0:
                            g_jCurrentEvent = 16;
                            break;
                        case 1:
                            g_jCurrentEvent = 42;
                            break;
                        default:
                            break;
                    }
                    pushMenu();
                    break;
                }
                if (choice < 0) {
                    popMenu();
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
                    iconImages[i] = renderTextImage(mapFlags[110 + i], 0, 20);
                }
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 0;
                iconImages[8] = renderTextImage(mapFlags[97 + stateFlags[0]], 0, 20);
                glyphRenderer.data = buttonSprites[1];
                glyphRenderer.palette = 0;
                for (int i = 13; i < 17; i++) {
                    int textIndex = 103 + i - 13;
                    if (textIndex == 106 && !useMetric) {
                        textIndex++;
                    }
                    iconImages[i] = renderTextImage(mapFlags[textIndex], 1, 20);
                }
                glyphRenderer.data = buttonSprites[2];
                glyphRenderer.palette = 0;
                iconImages[21] = renderStringImage(new String(new StringBuffer().append(money)
                        .append(" $").toString()), 2, 20);
                resetMenuInput();
                cursorX2 = stateFlags[4];
                // forceRedraw and exitRequested make the first frame draw everything; cacheWidth
                // 11 blocks input during the transition.
                scrollForward = false;
                forceRedraw = true;
                g_jCurrentEvent = 17;
                cacheWidth = 11;
                exitRequested = true;
                updateCarPart(0);
            }
            // fall through
            case 17: {
                // garage: car parts and their upgrade levels
                setClip(0, 0, 240, 320);
                // Between full redraws only the area behind the level list is restored from the
                // backdrop image. A full redraw happens on the transition frame (cacheWidth 10),
                // on entry and after a change sets forceRedraw.
                if (cacheWidth != 10 && !exitRequested && !forceRedraw) {
                    drawImageRegion(frameImages[1][0], 0, 119, 240, 67, 0, 0, 132, 20);
                } else {
                    drawBackdrop(120, 13);
                }
                if (cacheWidth == 10 || exitRequested || forceRedraw) {
                    graphics.setColor(0);
                    fillRect(0, 0, 240, 60);
                    fillRect(0, 280, 240, 20);
                    drawSeparator(0, 283);
                    if (cjStack[stackDepth - 1] == 14) {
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
                    fillRect(0, 34, 240, 32);
                    drawCarIcon(stateFlags[0], 78, 44);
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
                            if ((ownedUpgrades[car] & 1 << selectedItem * 4 + (i - 9)) != 0) {
                                iconImages[i] = renderTextImage(mapFlags[textIndex], 1, 20);
                            } else {
                                int price = carFrames[stateFlags[0]][selectedItem * 4 + 1 + i - 9][1] * 1000;
                                String label = new StringBuffer().append(new String(mapFlags[94]))
                                        .append(" ").append(price).append(" $").toString();
                                iconImages[i] = renderStringImage(label, 1, 20);
                            }
                        }
                        for (int i = 1; i <= 4; i++) {
                            updateCarPart(i);
                        }
                    }
                }
                if (cjStack[stackDepth - 1] == 14) {
                    drawSoftkeys(84, 90);
                } else {
                    drawSoftkeys(84, -1);
                }
                drawImageStyled(iconImages[8], 40, 11, 6, 0);
                // The highlight bar behind the chosen level appears once the transition has
                // finished.
                if (cacheWidth < 1) {
                    graphics.setColor(16095010);
                    fillRect(45, 135 + (fontWidths[1][1] - 3) * cursorX2, iconImages[9 + cursorX2].getWidth() + 2 + 1,
                            iconImages[9 + cursorX2].getHeight() - 5);
                }
                for (int i = 0; i < 4 && iconImages[9 + i] != null; i++) {
                    // An unseen level line blinks only after the transition countdown has run out.
                    if (cacheWidth >= 0 || (blinkTimer & 2) == 0 || (newUpgradeFlags[stateFlags[0]] & 1 << selectedItem * 4 + i) == 0) {
                        drawImageStyled(iconImages[9 + i], 47 + menuItemOffset(i), 131 + (fontWidths[1][1] - 3) * i, 20, i + 1);
                    }
                }
                if (cacheWidth == 10 || exitRequested || forceRedraw) {
                    if (labels[0] == null) {
                        loadCarStats(stateFlags[0]);
                        glyphRenderer.data = buttonSprites[1];
                        glyphRenderer.palette = 0;
                        for (int i = 17; i < 21; i++) {
                            iconImages[i] = renderStringImage(labels[i - 17], 1, 20);
                        }
                    }
                    for (int i = 0; i < 4; i++) {
                        drawImage(iconImages[13 + i], 123, 199 + (fontWidths[1][1] - 3) * i, 24);
                        drawImage(iconImages[17 + i], 123 + fontWidths[0][2], 199 + (fontWidths[1][1] - 3) * i, 20);
                    }
                    drawImage(iconImages[21], 240, 270, 24);
                }
                forceRedraw = false;
                // No input is taken until the transition countdown is below 0, about 11 frames
                // after a part change.
                if (cacheWidth >= 0) {
                    break;
                }
                int previousItem = selectedItem;
                // A tap on the part icon row changes selectedItem; a tap on a part the car lacks
                // is undone.
                checkPointerMenu(1, 0, -4, 22, 90, 30, 30, 8, 0);
                boolean partTapped = pointerSelected;
                if (carFrames[stateFlags[0]][selectedItem * 4 + 1][0] == 65535) {
                    selectedItem = previousItem;
                    partTapped = false;
                }
                int arrowTap = checkArrowTap(8, 0);
                // The part's four owned bits set how many level lines the pointer may pick: below
                // 2 one, below 4 two, below 8 three, else four trimmed at the first missing level.
                // Bits 0111 (7) give three; levels are read as owned from the lowest up.
                int ownedBits = ownedUpgrades[stateFlags[0]] >> selectedItem * 4 & 0xf;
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
                checkPointerMenu(2, 1, 47, 150, 131, fontWidths[1][1], fontWidths[1][1], levelCount, 0);
                boolean levelTapped = pointerSelected;
                if (softkeyLeft == 0) {
                    softkeyLeft = checkSoftkeyTap(0, 0);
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
                            saveSelection();
                            popMenu();
                            playSound(9, 1);
                            break;
                        }
                        if (cjStack[stackDepth - 1] == 14) {
                            g_jCurrentEvent = 42;
                            saveSelection();
                            pushMenu();
                            playSound(9, 1);
                        }
                        break;
                    }
                    int car = stateFlags[0];
                    // Up goes to the previous level if it is owned, else wraps to the highest
                    // level that exists and is owned. Down goes to the next level if it exists and
                    // is owned, else wraps to 0.
                    if ((~heldKeys & inputMask & 0x201) != 0) {
                        if (cursorX2 <= 0 || (ownedUpgrades[car] & 1 << selectedItem * 4 + cursorX2 - 1) == 0) {
                            // wrap around to the highest owned level
                            cursorX2 = 3;
                            while (carFrames[stateFlags[0]][selectedItem * 4 + 1 + cursorX2][0] == 65535
                                    || (ownedUpgrades[car] & 1 << selectedItem * 4 + cursorX2) == 0) {
                                cursorX2--;
                            }
                        } else {
                            cursorX2--;
                        }
                    } else if ((~heldKeys & inputMask & 0x8002) != 0) {
                        if (cursorX2 < 3 && carFrames[stateFlags[0]][selectedItem * 4 + 1 + cursorX2 + 1][0] != 65535
                                && (ownedUpgrades[car] & 1 << selectedItem * 4 + cursorX2 + 1) != 0) {
                            cursorX2++;
                        } else {
                            cursorX2 = 0;
                        }
                    } else if (!levelTapped) {
                        break;
                    }
                    // The level is stored per part in stateFlags[4 + part] and its new bit
                    // cleared. Part 0 reloads the paint sprite at that level; parts 2 and 3 reload
                    // their sprite with frame level - 1, and their level 0 keeps the current
                    // sprite.
                    stateFlags[4 + selectedItem] = cursorX2;
                    newUpgradeFlags[car] &= ~(1 << selectedItem * 4 + cursorX2);
                    if (selectedItem == 0) {
                        loadSprite(animSequences[car][0], cursorX2, 1);
                    } else if (selectedItem == 2 && cursorX2 != 0) {
                        loadSprite(animSequences[car][3], cursorX2 - 1, 1);
                    } else if (selectedItem == 3 && cursorX2 != 0) {
                        loadSprite(animSequences[car][2], cursorX2 - 1, 1);
                    }
                    forceRedraw = true;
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
                cursorX2 = stateFlags[4 + selectedItem];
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
                        iconImages[i] = renderTextImage(mapFlags[textIndex], 0, 20);
                    } else {
                        String label = new StringBuffer().append("^ ")
                                .append(new String(mapFlags[textIndex])).toString();
                        iconImages[i] = renderStringImage(label, 0, 20);
                    }
                }
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 2;
                for (int i = 6; i < 12; i++) {
                    iconImages[i] = renderTextImage(mapFlags[118 + i - 6], 0, 20);
                }
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 2;
                for (int i = 12; i < 18; i++) {
                    iconImages[i] = renderTextImage(mapFlags[124 + i - 12], 0, 20);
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
                    String label = new StringBuffer().append(new String(mapFlags[143]))
                            .append(" : ").append(new String(mapFlags[textIndex])).toString();
                    iconImages[i] = renderStringImage(label, 1, 20);
                }
                glyphRenderer.data = buttonSprites[1];
                glyphRenderer.palette = 0;
                for (int i = 24; i < 30; i++) {
                    int textIndex = 81 + costTier[i - 24];
                    String label = new StringBuffer().append(new String(mapFlags[142]))
                            .append(" : ").append(new String(mapFlags[textIndex])).toString();
                    iconImages[i] = renderStringImage(label, 1, 20);
                }
                glyphRenderer.data = buttonSprites[2];
                glyphRenderer.palette = 0;
                iconImages[30] = renderStringImage(new String(new StringBuffer().append(money)
                        .append(" $").toString()), 2, 20);
                loadSprite(26, 0, 1);
                resetMenuInput();
                g_jCurrentEvent = 19;
            }
            // fall through
            case 19: {
                // track selection
                setClip(0, 0, 240, 320);
                // The static frame is redrawn when the slide has finished, on the transition frame
                // and on entry.
                if (cacheWidth <= 0 || cacheWidth == 10 || exitRequested) {
                    graphics.setColor(0);
                    fillRect(0, 0, 240, 6);
                    fillRect(0, 191, 240, 13);
                    drawBackdrop(120, 6);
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
                    setClip(0, 8, 240, 48);
                    int offset;
                    int upperImage;
                    int lowerImage;
                    // The two previews are stacked at the slide offset: cacheWidth 5 gives 5 * 48
                    // / 11 = 21 px. Forward slides count the offset down from 48, backward ones up
                    // to 48, so both end with the chosen track's preview filling the 48 px window.
                    if (scrollForward) {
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
                    setClip(0, 0, 240, 320);
                }
                drawImage(iconImages[12 + selectedItem], 236, 56, 10);
                if (cacheWidth <= 0 || cacheWidth == 10 || exitRequested) {
                    // The cursor is told whether the highlighted track is unlocked.
                    drawMenuCursor(12, 80, fontWidths[0][1], selectedItem < cursorY);
                    drawImage(iconImages[30], 240, 270, 24);
                    drawImage(iconImages[24 + selectedItem], 3, 236, 20);
                    drawImage(iconImages[18 + selectedItem], 3, 251, 20);
                    if ((newTrackFlags & 1 << selectedItem) != 0) {
                        newTrackFlags &= ~(1 << selectedItem);
                    }
                    for (int i = 0; i < 6; i++) {
                        int imageIndex = i == selectedItem && i < cursorY ? i + 6 : i;
                        if ((newTrackFlags & 1 << i) != 0 && (blinkTimer & 2) != 0) {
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
                int choice = handleMenuKeys(6, 3);
                if (choice == 0) {
                    choice = checkPointerMenu(0, 1, 23, 100, 80 - (fontWidths[0][1] >> 1), fontWidths[0][1], fontWidths[0][1],
                            6, 7);
                }
                if (choice == 0) {
                    choice = checkSoftkeyTap(0, 3);
                }
                // Only unlocked tracks (below cursorY) can be confirmed; survival (type 3) then
                // loads the race, the other types go on to the car list.
                if (choice > 0 && selectedItem < cursorY) {
                    stateFlags[1] = selectedItem;
                    if (stateFlags[2] == 3) {
                        g_jCurrentEvent = 42;
                    } else {
                        g_jCurrentEvent = 12;
                    }
                    newTrackFlags &= ~(1 << selectedItem);
                    pushMenu();
                    break;
                }
                // Back frees the preview of the track that was highlighted.
                if (choice < 0) {
                    unloadSprite(26 + previousItem);
                    System.gc();
                    popMenu();
                    break;
                }
                // A move swaps the preview sprite 26 + track and starts an 11-frame slide; moving
                // up (0x201) slides forward.
                if ((~heldKeys & inputMask & 0x201) == 0 && (~heldKeys & inputMask & 0x8002) == 0 && !pointerSelected) {
                    break;
                }
                cacheWidth = 11;
                unloadSprite(26 + previousItem);
                loadSprite(26 + selectedItem, 0, 1);
                System.gc();
                if ((~heldKeys & inputMask & 0x201) != 0) {
                    scrollForward = true;
                    break;
                }
                scrollForward = false;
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
                    iconImages[i] = renderStringImage(label, 0, 20);
                }
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 2;
                int i;
                for (i = 3; i < 6; i++) {
                    String label = new StringBuffer().append("")
                            .append(prizeValues[i - 3]).append(" $")
                            .toString();
                    iconImages[i] = renderStringImage(label, 0, 20);
                }
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 0;
                iconImages[i] = renderTextImage(mapFlags[35], 0, 20);
                resetMenuInput();
                g_jCurrentEvent = 21;
                cacheWidth = 11;
            }
            // fall through
            case 21: {
                // prize selection
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillRect(0, 0, 240, 0);
                fillRect(0, 269, 240, 31);
                drawBackdrop(120, 5);
                drawSeparator(0, 283);
                drawSoftkeys(84, 88);
                if (cacheWidth < 1) {
                    drawMenuCursor(32, 100, fontWidths[0][1] + 6, true);
                }
                drawImage(iconImages[6], 120, 49, 17);
                for (int i = 0; i < 3; i++) {
                    int imageIndex = i == selectedItem ? i + 3 : i;
                    drawImage(iconImages[imageIndex], 43 + menuItemOffset(i), 100 + (fontWidths[0][1] + 6) * i, 6);
                }
                int choice = handleMenuKeys(3, 3);
                if (choice == 0) {
                    choice = checkPointerMenu(0, 1, 43, 100, 100 - ((fontWidths[0][1] + 6) >> 1), fontWidths[0][1] + 6,
                            fontWidths[0][1], 3, 7);
                }
                if (choice == 0) {
                    choice = checkSoftkeyTap(0, 3);
                }
                if (choice > 0) {
                    g_jCurrentEvent = 12;
                    stateFlags[3] = selectedItem;
                    pushMenu();
                    break;
                }
                if (choice < 0) {
                    popMenu();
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
                    iconImages[i] = renderTextImage(mapFlags[15 + i], 0, 20);
                }
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 2;
                for (int i = 11; i < 22; i++) {
                    iconImages[i] = renderTextImage(mapFlags[15 + i - 11], 0, 20);
                }
                resetMenuInput();
                g_jCurrentEvent = 23;
            }
            // fall through
            case 23: {
                // options: units, music and vibration
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillRect(0, 0, 240, 0);
                fillRect(0, 269, 240, 31);
                drawBackdrop(120, 5);
                drawSeparator(0, 283);
                drawSoftkeys(84, 88);
                drawMenuCursor(-4, 90, fontWidths[0][1] + 6, false);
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
                            imageIndex = (row == selectedItem ? 14 : 3) + (muted ? 1 : 0);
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
                int choice = handleMenuKeys(3, 2);
                if (choice == 0) {
                    choice = checkPointerMenu(0, 1, 5, 230, 81, fontWidths[0][1] + 6, fontWidths[0][1], 3, 6);
                }
                if (choice == 0) {
                    choice = checkSoftkeyTap(0, 2);
                }
                // Back saves the settings before returning.
                if (choice < 0) {
                    popMenu();
                    syncSettings(true);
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
                        muted = !muted;
                        if (muted) {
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
                cjStack[stackDepth] = g_jCurrentEvent;
                iconImages = new Image[32];
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 0;
                iconImages[0] = renderTextImage(mapFlags[46], 0, 20);
                iconImages[2] = renderTextImage(mapFlags[49], 0, 20);
                messageWidth = Math.max(118, iconImages[2].getWidth());
                if (g_jCurrentEvent != 30) {
                    int rank = itemCosts[22];
                    glyphRenderer.data = buttonSprites[1];
                    glyphRenderer.palette = 2;
                    iconImages[1] = renderStringImage(new StringBuffer()
                            .append(new String(mapFlags[47]))
                            .append(" ")
                            .append(new String(mapFlags[70 + rank]))
                            .toString(), 1, 20);
                } else {
                    glyphRenderer.data = buttonSprites[1];
                    glyphRenderer.palette = 2;
                    iconImages[1] = renderTextImage(mapFlags[52], 1, 20);
                }
                glyphRenderer.data = buttonSprites[2];
                glyphRenderer.palette = 0;
                iconImages[3] = renderStringImage(new String(new StringBuffer()
                        .append(itemCosts[23]).append(" $").toString()), 2, 20);
                glyphRenderer.data = buttonSprites[1];
                glyphRenderer.palette = 0;
                // One row per non-zero count: "name X count :" plus its amount, survival using
                // texts 67 and 68 for rows 0 and 5. itemCosts[2] = 3 and itemCosts[3] = 600 give
                // row 1 with text 54 and "600 $".
                for (int i = 0; i < 8; i++) {
                    if (itemCosts[i * 2] != 0) {
                        int textIndex;
                        if (g_jCurrentEvent == 30 && i == 0) {
                            textIndex = 67;
                        } else if (g_jCurrentEvent == 30 && i == 5) {
                            textIndex = 68;
                        } else {
                            textIndex = 53 + i;
                        }
                        String label = new StringBuffer()
                                .append(new String(mapFlags[textIndex]))
                                .append(" X ").append(itemCosts[i * 2])
                                .append(" :").toString();
                        iconImages[4 + i * 2] = renderStringImage(label, 1, 20);
                        iconImages[4 + i * 2 + 1] = renderStringImage(new StringBuffer()
                                .append(itemCosts[i * 2 + 1]).append(" $").toString(), 1, 20);
                    }
                }
                // Rows 8 to 12 show single amounts from itemCosts[16] to [20], and row 13 the
                // crash penalty as a negative amount.
                for (int i = 8; i < 13; i++) {
                    if (itemCosts[16 + (i - 8)] != 0) {
                        int textIndex;
                        if (g_jCurrentEvent == 30 && i == 12) {
                            textIndex = 69;
                        } else {
                            textIndex = 61 + i - 8;
                        }
                        String label = new StringBuffer()
                                .append(new String(mapFlags[textIndex]))
                                .append(" :").toString();
                        iconImages[4 + i * 2] = renderStringImage(label, 1, 20);
                        iconImages[4 + i * 2 + 1] = renderStringImage(new StringBuffer()
                                .append(itemCosts[16 + i - 8]).append(" $").toString(), 1, 20);
                    }
                }
                if (itemCosts[21] != 0) {
                    String label = new StringBuffer()
                            .append(new String(mapFlags[66]))
                            .append(" :").toString();
                    iconImages[30] = renderStringImage(label, 1, 20);
                    iconImages[31] = renderStringImage(new StringBuffer().append("-")
                            .append(itemCosts[21]).append(" $").toString(), 1, 20);
                }
                System.gc();
                // State 28 drops row 0; the selection then moves to the first row with an image,
                // which needs at least one non-zero earning.
                if (g_jCurrentEvent == 28) {
                    iconImages[4] = null;
                    iconImages[5] = null;
                }
                while (iconImages[4 + selectedItem * 2] == null) {
                    selectedItem = selectedItem == 13 ? 0 : selectedItem + 1;
                }
                // A random scene, the car's sprite or, for survival, sprite 71 are loaded for the
                // display.
                backgroundVariant = randomInt(0, 2);
                loadSprite(1, 1, 1);
                System.gc();
                loadSprite(32 + backgroundVariant, 0, 1);
                System.gc();
                if (g_jCurrentEvent != 30) {
                    loadSelectedCarSprite();
                    System.gc();
                } else {
                    loadSprite(71, 0, 1);
                    System.gc();
                }
                resetMenuInput();
                if (g_jCurrentEvent == 24) {
                    g_jCurrentEvent = 25;
                } else if (g_jCurrentEvent == 28) {
                    g_jCurrentEvent = 29;
                } else if (g_jCurrentEvent == 30) {
                    g_jCurrentEvent = 31;
                }
            }
            // fall through
            case 25:
            case 29:
            case 31: {
                // race results with one earning line at a time
                setClip(0, 0, 240, 320);
                drawBackdrop(120, -12);
                altMenuState.data = buttonSprites[4];
                altMenuState.setSequence(2 + backgroundVariant);
                altMenuState.drawFrame(120, 110);
                graphics.setColor(0);
                fillRect(0, 0, 240, 36);
                fillRect(0, 246, 240, 71);
                drawSeparator(0, 283);
                drawSoftkeys(-1, 85);
                drawSeparator(0, 37);
                drawSeparator(0, 191);
                drawSeparator(0, 246);
                drawSeparator(0, 268);
                graphics.setColor(2894892);
                fillRect(0, 193, 240, 53);
                drawImage(iconImages[0], 120, 0, 17);
                drawImage(iconImages[1], 120, 18, 17);
                // Centres the caption and total with 4 px between them: widths 100 and 60 give
                // (240 - 164) >> 1 = 38.
                messageWidth = 240 - iconImages[2].getWidth() - iconImages[3].getWidth() - 4 >> 1;
                drawImage(iconImages[2], messageWidth, 274, 6);
                drawImage(iconImages[3], 240 - messageWidth, 275, 10);
                if (g_jCurrentEvent != 31) {
                    drawCarIcon(stateFlags[0], 105, 206);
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
                int arrowTap = checkArrowTap(2, 0);
                if (softkeyLeft == 0) {
                    softkeyLeft = checkSoftkeyTap(0, 0);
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
                            unloadSprite(34 + stateFlags[0] * 2);
                            unloadSprite(32 + backgroundVariant);
                            unloadSprite(71);
                            g_jCurrentEvent = 8;
                            pushMenu();
                            stackDepth = 0;
                            cjStack[stackDepth] = g_jCurrentEvent;
                            buffer[stackDepth] = 0;
                            if (stateFlags[2] == 0 && !bossSpawned) {
                                g_jCurrentEvent = 10;
                                pushMenu();
                            }
                            break;
                        }
                        g_jCurrentEvent = 32;
                        pushMenu();
                        stackDepth = 0;
                        cjStack[stackDepth] = g_jCurrentEvent;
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
                cjStack[stackDepth] = g_jCurrentEvent;
                iconImages = new Image[5];
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 0;
                iconImages[0] = renderTextImage(mapFlags[46], 0, 20);
                iconImages[2] = renderTextImage(mapFlags[50], 0, 20);
                iconImages[4] = renderTextImage(mapFlags[51], 0, 20);
                int rank = itemCosts[22];
                glyphRenderer.data = buttonSprites[1];
                glyphRenderer.palette = 2;
                iconImages[1] = renderStringImage(new StringBuffer()
                        .append(new String(mapFlags[47])).append(" ")
                        .append(new String(mapFlags[70 + rank]))
                        .toString(), 1, 20);
                glyphRenderer.data = buttonSprites[2];
                glyphRenderer.palette = 0;
                iconImages[3] = renderStringImage(new String(new StringBuffer()
                        .append(itemCosts[23]).append(" $").toString()), 2, 20);
                backgroundVariant = randomInt(0, 2);
                loadSprite(1, 1, 1);
                System.gc();
                loadSprite(32 + backgroundVariant, 0, 1);
                System.gc();
                loadSelectedCarSprite();
                System.gc();
                resetMenuInput();
                g_jCurrentEvent = 27;
            }
            // fall through
            case 27: {
                setClip(0, 0, 240, 320);
                drawBackdrop(120, -12);
                altMenuState.data = buttonSprites[4];
                altMenuState.setSequence(2 + backgroundVariant);
                altMenuState.drawFrame(120, 110);
                graphics.setColor(0);
                fillRect(0, 0, 240, 36);
                fillRect(0, 246, 240, 71);
                drawSeparator(0, 283);
                drawSoftkeys(-1, 85);
                drawSeparator(0, 37);
                drawSeparator(0, 191);
                drawSeparator(0, 246);
                drawSeparator(0, 268);
                graphics.setColor(2894892);
                fillRect(0, 193, 240, 53);
                drawImage(iconImages[0], 120, 0, 17);
                drawImage(iconImages[1], 120, 18, 17);
                drawImage(iconImages[2], 118, 274, 10);
                drawImage(iconImages[3], 122, 275, 6);
                drawImage(iconImages[4], 120, 157, 17);
                drawCarIcon(stateFlags[0], 105, 206);
                if (softkeyLeft == 0) {
                    softkeyLeft = checkSoftkeyTap(0, 0);
                }
                if ((~heldKeys & inputMask & 0x1010) == 0
                        && (~heldKeys & inputMask & 0x200000) == 0 && softkeyLeft != 1) {
                    break;
                }
                if (itemCosts[24] == 0 && itemCosts[26] == 0 && itemCosts[27] == 0
                        && itemCosts[25] == 0) {
                    altMenuState.frameImage = null;
                    altMenuState.data = null;
                    unloadSprite(34 + stateFlags[0] * 2);
                    unloadSprite(32 + backgroundVariant);
                    g_jCurrentEvent = 8;
                    pushMenu();
                    stackDepth = 0;
                    cjStack[stackDepth] = g_jCurrentEvent;
                    buffer[stackDepth] = 0;
                    if (stateFlags[2] == 0 && !bossSpawned) {
                        g_jCurrentEvent = 10;
                        pushMenu();
                    }
                    break;
                }
                g_jCurrentEvent = 32;
                pushMenu();
                stackDepth = 0;
                cjStack[stackDepth] = g_jCurrentEvent;
                buffer[stackDepth] = 0;
                break;
            }
            case 32: {
                iconImages = new Image[7];
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 0;
                iconImages[0] = renderTextImage(mapFlags[46], 0, 20);
                iconImages[1] = renderTextImage(mapFlags[48], 0, 20);
                glyphRenderer.data = buttonSprites[2];
                glyphRenderer.palette = 0;
                iconImages[2] = renderStringImage(new String(new StringBuffer().append(money)
                        .append(" $").toString()), 2, 20);
                messageWidth = 240 - iconImages[1].getWidth() - iconImages[2].getWidth() - 4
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
                                    .append(new String(mapFlags[77 + i]))
                                    .toString();
                        } else {
                            label = new StringBuffer().append(prefix)
                                    .append(new String(mapFlags[73 + i]))
                                    .toString();
                        }
                        iconImages[3 + i] = renderStringImage(label, 0, 20);
                    }
                }
                playSound(6, 1);
                resetMenuInput();
                g_jCurrentEvent = 33;
            }
            // fall through
            case 33: {
                // newly unlocked content
                setClip(0, 0, 240, 320);
                drawBackdrop(120, -22);
                altMenuState.data = buttonSprites[4];
                altMenuState.setSequence(2 + backgroundVariant);
                altMenuState.drawFrame(120, 100);
                graphics.setColor(0);
                fillRect(0, 0, 240, 26);
                fillRect(0, 246, 240, 71);
                drawSeparator(0, 283);
                drawSoftkeys(-1, 85);
                drawSeparator(0, 27);
                drawSeparator(0, 182);
                drawSeparator(0, 268);
                graphics.setColor(2894892);
                fillRect(0, 184, 240, 82);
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
                drawImage(iconImages[1], messageWidth, 274, 6);
                drawImage(iconImages[2], 240 - messageWidth, 275, 10);
                int softkeyTap = checkSoftkeyTap(0, 0);
                if ((~heldKeys & inputMask & 0x1010) == 0
                        && (~heldKeys & inputMask & 0x200000) == 0 && softkeyTap != 1) {
                    break;
                }
                // Confirm frees the scene and returns to the main menu, reopening mode selection
                // after a normal race.
                playSound(9, 1);
                altMenuState.frameImage = null;
                altMenuState.data = null;
                unloadSprite(34 + stateFlags[0] * 2);
                unloadSprite(32 + backgroundVariant);
                unloadSprite(71);
                g_jCurrentEvent = 8;
                pushMenu();
                stackDepth = 0;
                cjStack[stackDepth] = g_jCurrentEvent;
                buffer[stackDepth] = 0;
                if (stateFlags[2] == 0 && !bossSpawned) {
                    g_jCurrentEvent = 10;
                    pushMenu();
                }
                break;
            }
            case 34:
                // Draws the loading text and an empty bar once, then state 35 runs the 14 help
                // loading steps.
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillRect(0, 0, 240, 320);
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 0;
                drawText(mapFlags[0], 0, 120, 160, 17);
                drawLoadingBar(120, 308, 0, 14);
                initLoading(false);
                currentLevel = 0;
                g_jCurrentEvent = 35;
                break;
            case 35:
                // The first frame clears the screen, rebuilds fonts and frees the menu resources
                // before the steps run.
                if (exitRequested) {
                    setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    fillRect(0, 0, 240, 320);
                    initFonts();
                    currentLevel = 0;
                    freeMenuResources();
                }
                loadMenuStep(currentLevel++);
                drawLoadingBar(120, 308, currentLevel, 14);
                // After 14 steps help opens on page 0 with cacheWidth 2, so the page text is drawn
                // on the next frame when it reads 1; the second animation starts finished.
                if (currentLevel == 14) {
                    resetMenuInput();
                    g_jCurrentEvent = 37;
                    selectedItem = 0;
                    cacheWidth = 2;
                    cursorSprite.data = buttonSprites[13];
                    cursorSprite.setSequence(32);
                    cursorSprite2.finished = true;
                }
                break;
            case 36:
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillRect(0, 0, 240, 320);
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 0;
                drawText(mapFlags[0], 0, 120, 160, 17);
                freeMenuResources();
                currentLevel = 0;
                g_jCurrentEvent = 3;
                break;
            case 37: {
                // help pages with animated examples
                setClip(0, 0, 240, 320);
                // Page text and arrows are drawn only on the redraw frame; the animation window
                // from y 192 to 266 is cleared and redrawn every frame.
                if (cacheWidth == 1 || exitRequested) {
                    graphics.setColor(0);
                    fillRect(0, 0, 240, 0);
                    fillRect(0, 269, 240, 31);
                    drawBackdrop(120, 5);
                    drawSeparator(0, 283);
                    drawSeparator(0, 190);
                    drawSeparator(0, 268);
                    glyphRenderer.data = buttonSprites[1];
                    glyphRenderer.palette = 0;
                    drawText(wrapText(mapFlags[26 + selectedItem], 1, 212, 106), 1, 120, 126, 3);
                }
                drawSoftkeys(84, -1);
                setClip(0, 192, 240, 75);
                graphics.setColor(6579300);
                fillRect(0, 192, 240, 75);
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
                    setClip(0, 0, 240, 320);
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
                int arrowTap = checkArrowTap(1, 0);
                if (softkeyLeft == 0) {
                    softkeyLeft = checkSoftkeyTap(0, 0);
                }
                // Without a page step only back leaves, through state 36, which frees the help and
                // reloads the menus.
                if ((~heldKeys & inputMask & 0x804) == 0
                        && (~heldKeys & inputMask & 0x2008) == 0 && arrowTap == 0) {
                    if ((~heldKeys & inputMask & 0x500000) == 0 && softkeyLeft != -1) {
                        break;
                    }
                    g_jCurrentEvent = 36;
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
                freeTexts();
                System.gc();
                mapFlags = loadTexts(1);
                // Enough slots to fill the 200 px window plus one: a 16 px line height gives 200 /
                // 16 + 1 = 13 slots.
                int lineCount = 200 / fontWidths[1][1] + 1;
                iconImages = new Image[lineCount];
                headerValues = new int[lineCount];
                currentLevel = 0;
                glyphRenderer.data = buttonSprites[1];
                glyphRenderer.palette = 0;
                String[] texts = new String[77];
                for (int i = 0; i < 77; i++) {
                    if (i == 1) {
                        texts[i] = new StringBuffer()
                                .append(new String(mapFlags[i]))
                                .append(" ")
                                .append(GloftASP2.instance.getAppProperty("MIDlet-Version"))
                                .toString();
                    } else if (mapFlags[i][0] != 10) {
                        texts[i] = new String(wrapText(mapFlags[i], 1, 230, 200));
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
                    if (labels[currentLevel] != null) {
                        iconImages[i] = renderStringImage(labels[currentLevel], 1, 17);
                    } else {
                        iconImages[i] = null;
                    }
                    currentLevel++;
                }
                resetMenuInput();
                g_jCurrentEvent = 39;
            }
            // fall through
            case 39: {
                // scrolling credits
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillRect(0, 0, 240, 0);
                fillRect(0, 269, 240, 31);
                drawBackdrop(120, 5);
                drawSeparator(0, 283);
                drawSoftkeys(78, -1);
                glyphRenderer.data = buttonSprites[1];
                glyphRenderer.palette = 0;
                setClip(0, 65, 240, 200);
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
                        if (labels[currentLevel] != null) {
                            iconImages[i] = renderStringImage(labels[currentLevel], 1, 17);
                        } else {
                            iconImages[i] = null;
                        }
                        currentLevel = currentLevel == labels.length - 1 ? 0 : currentLevel + 1;
                    }
                }
                if (softkeyLeft == 0) {
                    softkeyLeft = checkSoftkeyTap(0, 0);
                }
                if ((~heldKeys & inputMask & 0x500000) == 0 && softkeyLeft != -1) {
                    break;
                }
                // Leaving restores text bank 0 and drops the slot positions.
                freeTexts();
                mapFlags = loadTexts(0);
                headerValues = null;
                popMenu();
                playSound(9, 1);
                break;
            }
            case 40: {
                // quit confirmation
                if (exitRequested) {
                    // On entry the selection starts at "no".
                    selectedItem = 0;
                }
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillRect(0, 0, 240, 320);
                drawBackdrop(120, 5);
                drawSeparator(0, 283);
                drawSoftkeys(84, 88);
                drawText(mapFlags[93], 0, 120, 80, 17);
                drawMenuCursor(99, 150, fontWidths[0][1] + 2, true);
                for (int i = 0; i < 2; i++) {
                    if (i == selectedItem) {
                        glyphRenderer.data = buttonSprites[0];
                        glyphRenderer.palette = 2;
                    } else {
                        glyphRenderer.data = buttonSprites[0];
                        glyphRenderer.palette = 0;
                    }
                    drawText(mapFlags[86 + i], 0, 110, 150 + (fontWidths[0][1] + 2) * i, 6);
                }
                int choice = handleMenuKeys(2, 3);
                if (choice == 0) {
                    choice = checkPointerMenu(0, 1, 90, 180, 150 - (fontWidths[0][1] >> 1), fontWidths[0][1] + 2,
                            fontWidths[0][1], 2, 7);
                }
                if (choice == 0) {
                    choice = checkSoftkeyTap(0, 3);
                }
                // "Yes" (entry 1) stores state -1; "no" or back returns to the main menu.
                if (choice > 0) {
                    if (selectedItem == 1) {
                        g_jCurrentEvent = -1;
                        break;
                    }
                    popMenu();
                    break;
                }
                if (choice < 0) {
                    popMenu();
                }
                break;
            }
            case 41:
                // quick race with a random car and track
                bossSpawned = true;
                stateFlags[2] = 0;
                stateFlags[0] = randomInt(0, unlockedCars);
                stateFlags[1] = randomInt(0, cursorY);
                prepareCarList();
                g_jCurrentEvent = 42;
                // fall through
            case 42: {
                // Draws the loading screen once: scene sprite 32 or 33 with caption 44 + pick, a
                // gradient from rows 56 to 243, and a hint by race type (one of texts 36 to 39 for
                // type 0). Settings are saved and the steps run in state 43.
                int pick = randomInt(0, 2);
                loadSprite(32 + pick, 0, 1);
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillRect(0, 300, 240, 20);
                fillRect(0, 0, 240, 56);
                fillRect(0, 244, 240, 56);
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
                backImage = renderStringImage("MENU", 1, 20);
                altMenuState.data = buttonSprites[4];
                altMenuState.setSequence(0 + pick);
                altMenuState.drawFrame(241, 160);
                glyphRenderer.data = buttonSprites[1];
                glyphRenderer.palette = 1;
                drawText(mapFlags[43 + pick + 1], 1, 120, 225, 17);
                if (stateFlags[2] == 0) {
                    pick = 36 + randomInt(0, 4);
                } else if (stateFlags[2] == 1) {
                    pick = 40;
                } else if (stateFlags[2] == 2) {
                    pick = 41;
                } else if (stateFlags[2] == 3) {
                    pick = 42;
                }
                byte[] hint = wrapText(mapFlags[pick], 1, 120, 140);
                glyphRenderer.data = buttonSprites[1];
                glyphRenderer.palette = 0;
                drawText(hint, 1, 65, 129, 3);
                drawLoadingBar(120, 200, 0, 24);
                playSound(0, 1);
                syncSettings(true);
                initLoading(true);
                currentLevel = 0;
                g_jCurrentEvent = 43;
                break;
            }
            case 43:
                // One race loading step per frame until loadRaceStep returns false; the earnings
                // table is then cleared and the race opens in intro state 46. The bar counts 24
                // steps.
                if (!loadRaceStep(currentLevel++)) {
                    g_jCurrentEvent = 46;
                    glyphRenderer.data = buttonSprites[0];
                    glyphRenderer.palette = 0;
                    for (int i = 0; i < itemCosts.length; i++) {
                        itemCosts[i] = 0;
                    }
                    resetMenuInput();
                }
                drawLoadingBar(120, 200, currentLevel, 24);
                break;
            case 44:
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillRect(0, 0, 240, 320);
                drawText(mapFlags[0], 0, 120, 160, 17);
                // Frees the race and reloads the menus through state 2, whose end reads
                // carsLoaded.
                releaseRaceResources();
                drawLoadingBar(120, 308, 0, 19);
                currentLevel = 0;
                g_jCurrentEvent = 2;
                break;
            case 45:
            case 46:
            case 47:
            case 48: {
                // the race itself; 47 and 48 are the pause menu and its quit prompt
                boolean paused = g_jCurrentEvent == 47 || g_jCurrentEvent == 48;
                // 0 normal, 1 prize, 2 overtaking, 3 survival.
                int raceType = stateFlags[2];
                // The race ends once the player has stopped and either survival is over or mode
                // has passed maxDifficulty. The payout waits until sound channels 2 and 3 are idle
                // and lastCheckpointTime has gathered more than 5000 ms of such frames.
                if (!paused && (raceType == 3 && isSurvivalOver()
                        || raceType != 3 && mode > maxDifficulty) && player.speed == 0) {
                    if (!isChannelBusy(2) && !isChannelBusy(3) && lastCheckpointTime > 5000L) {
                        // Payout by type: prize race replaces bonus with the stake, for first
                        // place only; overtaking adds 10000, 5000 or 2500; normal adds
                        // rewardPoints[dirY] for places 0 to 2 (second adds 2500); survival adds
                        // 5000 once slotStats[0][4] is 0. money receives the whole bonus and
                        // carsLoaded records any payout.
                        if (raceType == 1) {
                            if (dirY + 1 == 1) {
                                carsLoaded = true;
                                bonus = prizeValues[stateFlags[3]];
                                money += bonus;
                                itemCosts[23] = bonus;
                            } else {
                                carsLoaded = false;
                            }
                        } else if (raceType == 2) {
                            if (overtakeCount >= 10) {
                                bonus += 10000;
                                money += bonus;
                                carsLoaded = true;
                                itemCosts[20] = 10000;
                                itemCosts[23] = bonus;
                                itemCosts[22] = 0;
                            } else if (overtakeCount >= 8) {
                                bonus += 5000;
                                money += bonus;
                                carsLoaded = true;
                                itemCosts[20] = 5000;
                                itemCosts[23] = bonus;
                                itemCosts[22] = 1;
                            } else if (overtakeCount >= 6) {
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
                            if (dirY + 1 <= 3) {
                                bonus += rewardPoints[dirY];
                                money += bonus;
                                itemCosts[22] = dirY;
                                itemCosts[23] = bonus;
                                itemCosts[20] = rewardPoints[dirY];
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
                        g_jCurrentEvent = 44;
                        break;
                    }
                    lastCheckpointTime += (long) cacheHeight;
                }
                if ((!paused || exitRequested) && gameRunning) {
                    // crash sequence
                    if (fadeOut && !isSoundPlaying() && deathTimer <= 2000) {
                        playSound(5, 1);
                    }
                    // Unless endingType is 2, each crash frame keeps the crash effect and dark
                    // fade and pins the zoom at 400.
                    if (endingType != 2) {
                        beginCrashEffect();
                        setFadeTarget(0, -53);
                        baseSpeed = 400;
                        bonusTimer2 = baseSpeed << 8;
                    }
                    // After 3500 ms, once channel 5 is idle or 5000 ms have passed, the player is
                    // reset in place and the shots and battle actor cleared. bonus is halved and
                    // the same amount added to itemCosts[21]: 3000 leaves 1500 and adds 1500.
                    deathTimer += cacheHeight;
                    if (deathTimer >= 3500 && (!isChannelBusy(5) || deathTimer >= 5000)) {
                        restartMusic();
                        setFadeTarget(0, 0);
                        graphics.setColor(0);
                        setClip(0, 0, 240, 320);
                        fillRect(0, 0, 240, 320);
                        heldKeys &= ~0x1010;
                        player.reset(player.tileX, player.subPos);
                        recoveryCounter = 0;
                        bullet.active = false;
                        cursorState.active = false;
                        battleTrack.active = false;
                        gameRunning = false;
                        bonus /= 2;
                        itemCosts[21] += bonus;
                        exitRequested = true;
                        // Pursuers that are alive, not in AI states 3 or 4 and closer than 10000
                        // are placed at 10000 from the player with their timer reset; state 2
                        // falls back to behaviour 0.
                        for (int i = 0; i < 2; i++) {
                            if (effectTracks[i].active && effectTracks[i].getHealth() > 0
                                    && effectTracks[i].aiState != 4 && effectTracks[i].aiState != 3
                                    && Math.abs(player.distanceX(player, effectTracks[i]))
                                    < 10000) {
                                effectTracks[i].place(player.tileX, player.subPos, 10000);
                                effectTracks[i].timer = 0;
                                if (effectTracks[i].aiState == 2) {
                                    effectTracks[i].setBehavior(0);
                                }
                            }
                        }
                        if (raceType == 1 && mode < 2) {
                            bonusBase += 30;
                            playJingle(26);
                        }
                    } else {
                        // While the crash is held, the frame time is zeroed so the simulation
                        // below stands still.
                        cacheHeight = 0;
                    }
                }
                int delta = cacheHeight;
                // Nitro slow motion: the countdown runs on real frame time and ends the banner
                // when it reaches 0.
                if (cooldown > 0) {
                    cooldown -= delta;
                    if (cooldown <= 0) {
                        exitRequested = true;
                        nitroActive = false;
                        // If the gear zoom is running, the three gauges gain 40 each, capped at
                        // 160, and the HUD gear sprite is redrawn.
                        if (animTimer > 0) {
                            gaugeTarget += 40;
                            bestTime += 40;
                            gaugeCurrent += 40;
                            if (gaugeTarget > 160) {
                                gaugeTarget = 160;
                            }
                            if (bestTime > 160) {
                                bestTime = 160;
                            }
                            if (gaugeCurrent > 160) {
                                gaugeCurrent = 160;
                            }
                            graphics.setColor(accentColor);
                            fillRect(0, 305, 19, 14);
                            altMenuState.setSequence(5 + cameraX2);
                            altMenuState.drawFrame(120, 320);
                            if (cameraX < cameraX2) {
                                bannerHud.setSequence(3);
                            }
                            cameraX = cameraX2;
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
                        nitroActive = true;
                    }
                }
                // Popup and bonus timers pause during a crash and while paused.
                if (!paused && !gameRunning && bonusPopupTimer > 0) {
                    bonusPopupTimer -= delta;
                }
                if (!paused && !gameRunning && bonusTimer > 0) {
                    bonusTimer -= delta;
                }
                int stepCount = 0;
                Graphics savedGraphics = graphics;
                int savedZoom = bonusTimer2;
                // Paused frames pass zero time so nothing in the race advances.
                if (paused) {
                    cacheHeight = 0;
                    delta = 0;
                } else {
                    // The intro simulates with zero time; delta is restored below so the countdown
                    // still advances.
                    if (g_jCurrentEvent == 46) {
                        delta = 0;
                    }
                    // coins runs down with race time to at most -3000; crossing below 0 sets
                    // message 18 once.
                    distanceTravelled += delta;
                    if (coins > -3000) {
                        coins -= delta;
                        if (coins < 0 && messageIndex != 18) {
                            messageIndex = 18;
                            messageChanged = true;
                        }
                    }
                    if (coins2 > 0) {
                        coins2 -= delta;
                    }
                    // simulate in steps of at most 80 ms
                    if (delta == 0) {
                        // A zero step still runs once, so the intro state keeps updating with no
                        // time passing.
                        stepGame(0);
                    } else {
                        // Longer frames are split into 80 ms steps plus a remainder: 200 ms
                        // becomes 80, 80 and 40.
                        for (; delta > 80; delta -= 80) {
                            stepCount++;
                            stepGame(80);
                        }
                        if (delta != 0) {
                            stepGame(delta);
                            stepCount++;
                        }
                    }
                    // Traffic and the other actors move only while no crash is running.
                    if (!gameRunning) {
                        updateTraffic();
                        for (int i = 0; i < allStates.length; i++) {
                            allStates[i].update();
                        }
                    }
                    if (hasOffset) {
                        // render this frame into the bonus snapshot image
                        graphics.setColor(16777215);
                        fillRect(0, 53, 240, 237);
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
                    if (drawBonus) {
                        prepareOverlayImage(logoImage);
                        drawBonus = false;
                    }
                    if (g_jCurrentEvent == 46) {
                        delta = cacheHeight;
                    }
                    updateCamera();
                    updateScenery();
                    updateEffects(cacheHeight);
                }
                // The scene is drawn every unpaused frame, and once on the first paused frame so
                // the pause menu has the race beneath it.
                if (!paused || exitRequested) {
                    resetClip();
                    // The ground starts at the background's bottom, clamped to clipBottom2 and at
                    // least 53.
                    clipRect(0, clipTop, 240, clipBottom - clipTop);
                    graphics.setColor(colorHigh);
                    int horizon = bgY + bgHeight;
                    if (horizon > clipBottom2) {
                        horizon = clipBottom2;
                    }
                    if (horizon < 53) {
                        horizon = 53;
                    }
                    // Four bands 3, 6, 12 and 24 px high blend colorHigh toward colorMid at 64,
                    // 128, 192 and 256 out of 256; the rest down to 290 takes the last colour set.
                    if (290 - horizon > 0) {
                        for (int i = 0; i < 4; i++) {
                            graphics.setColor(blendColor(colorHigh, colorMid, (i + 1) * 256 / 4));
                            fillRect(0, horizon, 240, 3 << i);
                            horizon += 3 << i;
                        }
                    }
                    fillRect(0, horizon, 240, 290 - horizon);
                    graphics.setColor(colorAccent);
                    resetClip();
                    clipRect(0, 53, 240, 237);
                    // Sky colour above the background image, then drawSky.
                    if (bgY > clipTop) {
                        fillRect(0, clipTop, 240, bgY - clipTop);
                    }
                    drawSky();
                    resetClip();
                    // draw the background only in the gaps the road does not cover
                    int gapLeft = 240;
                    int gapRight = 0;
                    int gapBottom = clipBottom2;
                    int limitBottom = clipBottom2;
                    if (clipBottom2 > bgY + bgHeight) {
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
                    for (int col = 0; col < colCount; col++) {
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
                                int spread = (right - left) * perspA / 1000;
                                int rise = (bottom - top) * perspB / musicIndex;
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
                                    drawBackgroundStrip(backgroundImage, bgX, stripTop - bgY, stripLeft, stripTop,
                                            gapLeft - stripLeft, limitBottom - stripTop);
                                }
                                if (stripRight > gapRight) {
                                    drawBackgroundStrip(backgroundImage, bgX, stripTop - bgY, gapRight, stripTop,
                                            stripRight - gapRight, limitBottom - stripTop);
                                }
                                if (stripTop < gapBottom) {
                                    drawBackgroundStrip(backgroundImage, bgX, stripTop - bgY, stripLeft, stripTop,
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
                                gapBottom = clipBottom2;
                                if (clipBottom2 > bgY + bgHeight) {
                                    gapBottom = bgY + bgHeight;
                                }
                            }
                        }
                    }
                    // The remaining strip above the last covered area is drawn.
                    if (stripTop < gapBottom) {
                        drawBackgroundStrip(backgroundImage, bgX, stripTop - bgY, stripLeft, stripTop, stripRight - stripLeft,
                                gapBottom - stripTop);
                    }
                    // collect the visible actors per road column
                    if (!gameRunning) {
                        // Each active actor joins its column's list; a negative column means the
                        // tile wrapped around the ring, so ring 100, firstIndex 95 and tileX 2
                        // give 2 + 100 - 95 = 7. The entry stores kind plus index << 12.
                        for (int i = 0; i < allStates.length; i++) {
                            if (allStates[i].active) {
                                int column = allStates[i].tileX - firstIndex;
                                if (column < 0) {
                                    column = allStates[i].tileX + arrayLength - firstIndex;
                                }
                                if (column >= 0 && column < colCount) {
                                    short slot = carWidths[column];
                                    carFrames2[column][slot] = (short) (allStates[i].kind
                                            + (i << 12));
                                    carPositions[column][slot] = allStates[i].subPos;
                                    carWidths[column]++;
                                }
                            }
                        }
                    }
                    // The battle actor, shot and cursor are drawn only while the race is not over.
                    if (mode <= maxDifficulty && battleTrack.active) {
                        int column = battleTrack.tileX - firstIndex;
                        if (column < 0) {
                            column = battleTrack.tileX + arrayLength - firstIndex;
                        }
                        if (column >= 0 && column < colCount) {
                            short slot = carWidths[column];
                            carFrames2[column][slot] = (short) battleTrack.kind;
                            carPositions[column][slot] = battleTrack.subPos;
                            carWidths[column]++;
                        }
                    }
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i].active) {
                            int column = enemies[i].tileX - firstIndex;
                            if (column < 0) {
                                column = enemies[i].tileX + arrayLength - firstIndex;
                            }
                            if (column >= 0 && column < colCount) {
                                short slot = carWidths[column];
                                carFrames2[column][slot] = (short) (enemies[i].kind
                                        + (i << 12));
                                carPositions[column][slot] = enemies[i].subPos;
                                carWidths[column]++;
                            }
                        }
                    }
                    for (int i = 0; i < effectTracks.length; i++) {
                        if (effectTracks[i].active) {
                            int column = effectTracks[i].tileX - firstIndex;
                            if (column < 0) {
                                column = effectTracks[i].tileX + arrayLength - firstIndex;
                            }
                            if (column >= 0 && column < colCount) {
                                short slot = carWidths[column];
                                carFrames2[column][slot] = (short) (effectTracks[i].kind
                                        + (i << 12));
                                carPositions[column][slot] = effectTracks[i].subPos;
                                carWidths[column]++;
                            }
                        }
                    }
                    if (mode <= maxDifficulty && bullet.active) {
                        int column = bullet.tileX - firstIndex;
                        if (column < 0) {
                            column = bullet.tileX + arrayLength - firstIndex;
                        }
                        if (column >= 0 && column < colCount) {
                            short slot = carWidths[column];
                            carFrames2[column][slot] = (short) bullet.kind;
                            carPositions[column][slot] = bullet.subPos;
                            carWidths[column]++;
                        }
                    }
                    if (mode <= maxDifficulty && cursorState.active) {
                        int column = cursorState.tileX - firstIndex;
                        if (column < 0) {
                            column = cursorState.tileX + arrayLength - firstIndex;
                        }
                        if (column >= 0 && column < colCount) {
                            short slot = carWidths[column];
                            carFrames2[column][slot] = (short) cursorState.kind;
                            // The cursor actor always sorts with depth 0.
                            carPositions[column][slot] = 0;
                            carWidths[column]++;
                        }
                    }
                    // The player is added last with frame 0 at its own depth.
                    int playerColumn = player.tileX - firstIndex;
                    if (playerColumn < 0) {
                        playerColumn = player.tileX + arrayLength - firstIndex;
                    }
                    if (playerColumn >= 0 && playerColumn < colCount) {
                        short slot = carWidths[playerColumn];
                        carFrames2[playerColumn][slot] = 0;
                        carPositions[playerColumn][slot] = player.subPos;
                        carWidths[playerColumn] = (short) (slot + 1);
                    }
                    // sort each column far to near
                    for (int column = 0; column < colCount; column++) {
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
                    drawActors();
                    // Above second-gear speed, twelve lines radiate from (120, 170 + buttonWidth)
                    // starting 20 px out; sine and cosine are scaled by 256, and angles 78 to 177
                    // use blinkPeriod as colour, the others highlightColor.
                    if (!gameRunning && player.speed > player.gearSpeeds[1]) {
                        resetClip();
                        clipRect(1, 54, 238, 235);
                        for (int i = 0; i < 12; i++) {
                            int dx = -cosine(speedLines[i][0]);
                            int dy = sine(speedLines[i][0]);
                            int length = (60 - buttonWidth + speedLines[i][1]) / 10;
                            if (speedLines[i][0] >= 78 && speedLines[i][0] <= 177) {
                                graphics.setColor(blinkPeriod);
                            } else {
                                graphics.setColor(highlightColor);
                            }
                            graphics.drawLine(120 + (dx * 20 >> 8),
                                    170 + buttonWidth + (dy * 20 >> 8),
                                    120 + bannerAlpha + (dx * length >> 8),
                                    170 + buttonWidth + (dy * length >> 8));
                        }
                        drawSpeedEffect();
                    }
                    // The snapshot gets the speed drawn into it, then screen graphics and zoom are
                    // restored.
                    if (hasOffset) {
                        drawBonus = true;
                        graphics.translate(120 - logoImage.getWidth() / 2,
                                290 - logoImage.getHeight() - 30 + 40);
                        drawNumber(toDisplaySpeed(player.speed), 0, 0, -70, 20, 4);
                        graphics = savedGraphics;
                        bonusTimer2 = savedZoom;
                        baseSpeed = bonusTimer2 >> 8;
                    }
                    // Above 3000 ms the popup is raised by (t - 3000) / 10, so 3400 lifts it 40
                    // px; below 1000 it moves right by (1000 - t) / 10. It drops in, rests, then
                    // slides out.
                    if (bonusPopupTimer > 0 && !hasOffset && !gameRunning) {
                        resetClip();
                        int slideIn = 0;
                        int slideOut = 0;
                        if (bonusPopupTimer < 1000) {
                            slideIn = (1000 - bonusPopupTimer) / 10;
                        } else if (bonusPopupTimer > 3000) {
                            slideOut = (bonusPopupTimer - 3000) / 10;
                        }
                        graphics.setColor(16777215);
                        fillRect(98 + slideIn, 58 - slideOut, logoImage.getWidth() + 4,
                                logoImage.getHeight() + 4);
                        drawImage(logoImage, 100 + slideIn, 60 - slideOut, 20);
                        fillRect(98 + slideIn, 58 - slideOut + logoImage.getHeight() + 4,
                                logoImage.getWidth() + 4, 16);
                        drawString(new StringBuffer().append("+ ").append(boostAmount)
                                .append(" $").toString(), 0,
                                98 + (4 + logoImage.getWidth() >> 1) + slideIn - 22,
                                58 + logoImage.getHeight() + 2 + 16 - slideOut + 1,
                                33);
                    }
                    hasOffset = false;
                    if (g_jCurrentEvent != 46 && (autoDrive || !exitRequested)) {
                        // camera zoom after a gear change
                        if (animTimer >= 0) {
                            if (animTimer == 0) {
                                animTimer--;
                            } else if (animTimer > 3500) {
                                int remaining = animTimer - 3500;
                                if (remaining < cacheHeight) {
                                    remaining = cacheHeight;
                                }
                                bonusTimer2 -= cacheHeight * (bonusTimer2 - bonusA[player.gear - 1 + 1]) / remaining;
                                bufferCapacity -= cacheHeight * (bufferCapacity - bonusB[player.gear - 1 + 1]) / remaining;
                                buttonHeight -= cacheHeight * (buttonHeight - bonusC[player.gear - 1 + 1]) / remaining;
                            } else if (animTimer < 1500) {
                                int remaining = animTimer;
                                if (remaining < cacheHeight) {
                                    remaining = cacheHeight;
                                }
                                bonusTimer2 += cacheHeight * (bonusA[0] - bonusTimer2) / remaining;
                                bufferCapacity += cacheHeight * (bonusB[0] - bufferCapacity) / remaining;
                                buttonHeight += cacheHeight * (bonusC[0] - buttonHeight) / remaining;
                            } else {
                                bonusTimer2 = bonusA[player.gear - 1 + 1];
                                bufferCapacity = bonusB[player.gear - 1 + 1];
                                buttonHeight = bonusC[player.gear - 1 + 1];
                            }
                            animTimer -= cacheHeight;
                            // When the timer runs out the defaults return: baseSpeed 450 with
                            // bonusTimer2 115200 (450 * 256), focal length 128, gear 0.
                            if (animTimer < 0) {
                                baseSpeed = 450;
                                bonusTimer2 = 115200;
                                focalLength = 128;
                                buttonWidth = 0;
                                player.gear = 0;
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
                        String title = new String(mapFlags[56 + titleIndex]);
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
                                        .append(new String(mapFlags[firstLine + i]))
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
                            int tap = checkPointerTap();
                            // The prompt blinks, and on a first frame keeps its last visibility.
                            if (blinkTimer % 4 < 2 && !exitRequested || exitRequested && promptVisible) {
                                drawText(mapFlags[68], 0, 120, 253, 33);
                                promptVisible = true;
                            } else {
                                promptVisible = false;
                            }
                            // A new key press (unless bit 0x40000 is held) or a tap dismisses the
                            // briefing and starts the countdown.
                            if ((heldKeys & 0x40000) == 0 && anyKeyPressed() && g_jCurrentEvent != 47
                                    || tap == 1) {
                                autoDrive = true;
                            }
                        } else {
                            int countdownFrame = -1;
                            // Zoom-in: fall drops from 1024 to 0 over 1000 ms and baseSpeed = 450
                            // + 800 * fall² / 2^20; at 0 ms that is 1250, at 500 ms 650, at 1000
                            // ms 450.
                            if (bonusGauge < 1000) {
                                baseSpeed = 450;
                                int fall = 1024 - (bonusGauge << 10) / 1000;
                                baseSpeed += 800 * (fall * fall >> 10) >> 10;
                                bonusTimer2 = baseSpeed << 8;
                            } else if (bonusGauge >= 1200) {
                                if (bonusGauge < 2300) {
                                    playSound(4, 1);
                                    countdownFrame = 11;
                                } else if (bonusGauge < 3400) {
                                    countdownFrame = 12;
                                } else if (bonusGauge < 4500) {
                                    countdownFrame = 13;
                                } else if (bonusGauge < 5600) {
                                    countdownFrame = 14;
                                } else {
                                    playEndMusic(5);
                                    g_jCurrentEvent = 45;
                                    bonusFinished = true;
                                }
                            }
                            if (countdownFrame != -1) {
                                resetClip();
                                countdownSprite.setSequence(countdownFrame);
                                countdownSprite.drawFrame(120, 160);
                            }
                            if (bonusGauge >= 1200) {
                                // During the countdown survival flashes its 10000 reward and the
                                // prize race its target text.
                                if (raceType == 3) {
                                    if (blinkTimer % 4 < 2) {
                                        resetClip();
                                        drawString(new StringBuffer().append(" $$ ")
                                                .append(formatMoney(10000)).append(" $$ ")
                                                .toString(), 0, 120, 135, 3);
                                    }
                                } else if (raceType == 1 && blinkTimer % 4 < 2) {
                                    resetClip();
                                    drawString(new StringBuffer()
                                            .append(new String(mapFlags[52]))
                                            .append("\n")
                                            .append(new String(mapFlags[61
                                            + directionMap[stateFlags[0] * 2 + 1]])).toString(), 0,
                                            120, 140, 3);
                                }
                            }
                            // delta holds the real frame time here, restored for the intro.
                            bonusGauge += delta;
                        }
                    }
                    // During a crash whose loadSlot is -53 or whose endingType is 2, a banner
                    // shows text 45 and, outside prize races, text 46 with half the bonus and text
                    // 47; endingType 2 uses narrower bars.
                    if (gameRunning) {
                        if (loadSlot == -53 || endingType == 2) {
                            fadeOut = true;
                            baseSpeed = 450;
                            bonusTimer2 = baseSpeed << 8;
                            setFadeTarget(0, 0);
                            String summary;
                            if (raceType == 1) {
                                summary = "";
                            } else {
                                String prefix = new StringBuffer()
                                        .append(new String(mapFlags[46]))
                                        .append("\n").append(bonus / 2).append(" ")
                                        .toString();
                                String suffix = new String(mapFlags[47]);
                                summary = new StringBuffer().append(prefix).append(suffix)
                                        .toString();
                            }
                            if (endingType != 2) {
                                setClip(0, 0, 240, 320);
                                graphics.setColor(0);
                                fillRect(0, 0, 240, 84);
                                fillRect(0, 233, 240, 320);
                                drawText(mapFlags[45], 0, 120, 42, 3);
                                drawString(summary, 0, 120, 278, 3);
                            } else {
                                setClip(0, 0, 240, 320);
                                graphics.setColor(0);
                                fillRect(0, 0, 240, 61);
                                fillRect(0, 282, 240, 38);
                                drawText(mapFlags[45], 0, 120, 30, 3);
                                drawString(summary, 0, 120, 297, 3);
                            }
                        }
                        altMenuState.data = buttonSprites[23];
                        altMenuState.setSequence(38);
                        drawHudFrame();
                    }
                    // Nitro banner with message, blinking red dot and bar.
                    if (nitroActive) {
                        setClip(0, 0, 240, 320);
                        graphics.setColor(0);
                        fillRect(0, 0, 240, 40);
                        fillRect(0, 280, 240, 320);
                        drawText(mapFlags[messageIndex], 0, 120, 24, 3);
                        drawString("NITRO + 2", 0, 120, 270, 3);
                        if (currentTime % 100L < 50L) {
                            graphics.setColor(16711680);
                            graphics.fillArc(224, 16, 10, 10, 0, 360);
                        }
                        altMenuState.data = buttonSprites[23];
                        altMenuState.setSequence(38);
                        drawHudFrame();
                        altMenuState.setSequence(2);
                        altMenuState.drawFrame(120, 320);
                        // The bar grows by (1800 - cooldown) * range / 1800: range 180 at cooldown
                        // 900 fills 90 px, clipped from x 13.
                        int barRange = barHigh - barFrom;
                        int filled = (1800 - cooldown) * barRange / 1800;
                        if (filled > 0) {
                            setClip(13, 280, barFrom + filled, 40);
                            altMenuState.setSequence(4);
                            altMenuState.drawFrame(120, 320);
                        }
                    }
                    // Won means first place in a prize race, 6 or more overtakes, a top-three
                    // place in a normal race, or survival's slotStats value down to 0.
                    if (mode > maxDifficulty || raceType == 3 && isSurvivalOver()) {
                        // race over banner
                        boolean won = false;
                        if (raceType == 1) {
                            won = dirY == 0;
                        } else if (raceType == 2) {
                            won = overtakeCount >= 6;
                        } else if (raceType == 0) {
                            won = dirY <= 2;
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
                            byte medal = dirY;
                            if (raceType == 2) {
                                if (overtakeCount >= 10) {
                                    medal = 0;
                                } else if (overtakeCount >= 8) {
                                    medal = 1;
                                } else if (overtakeCount >= 6) {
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
                            fillRect(0, y, 240, 1);
                        }
                        if (won) {
                            drawText(mapFlags[48], 0, 120, 158, 3);
                        } else if (raceType == 1) {
                            drawText(mapFlags[51], 0, 120, 158, 3);
                        } else {
                            drawText(mapFlags[49], 0, 120, 158, 3);
                        }
                        // Once stopped, overtaking shows its count and survival its outcome, with
                        // the reward blinking on a win.
                        if (player.speed == 0) {
                            if (raceType == 2) {
                                drawString(new StringBuffer().append(overtakeCount).append(" ")
                                        .append(new String(mapFlags[53])).toString(),
                                        0, 120, 57, 3);
                            } else if (raceType == 3) {
                                int textIndex = 55;
                                if (won) {
                                    textIndex = 54;
                                }
                                drawText(mapFlags[textIndex], 0, 120, 74, 3);
                                if (won && blinkTimer % 4 < 2) {
                                    drawString(new StringBuffer().append("$$ ")
                                            .append(formatMoney(bonus)).append(" $$")
                                            .toString(), 0, 120, 104, 3);
                                }
                            }
                        }
                    }
                    // The normal HUD is hidden during a crash and the nitro banner.
                    if (!gameRunning && !nitroActive) {
                        drawRaceHud();
                    }
                    // In the quit prompt the flag is kept so its first-frame reset still runs.
                    if (g_jCurrentEvent != 48) {
                        exitRequested = false;
                    }
                }
                if (g_jCurrentEvent == 47) {
                    // pause menu
                    drawHudFrame();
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
                    drawText(mapFlags[18], 0, 210, 227, 40);
                    drawPauseSelector(107, fontWidths[0][1]);
                    // Five entries from text 2; entries 1 and 2 append the music choice or muted
                    // state as text 11 + value.
                    for (int i = 0; i < 5; i++) {
                        String line;
                        switch (i) {
                            case 1:
                                line = new StringBuffer()
                                        .append(new String(mapFlags[2 + i]))
                                        .append(" ")
                                        .append(new String(mapFlags[11 + optionIndex]))
                                        .toString();
                                break;
                            case 2:
                                line = new StringBuffer()
                                        .append(new String(mapFlags[2 + i]))
                                        .append(" ")
                                        .append(new String(mapFlags[11 + (muted ? 1 : 0)]))
                                        .toString();
                                break;
                            default:
                                line = new String(mapFlags[2 + i]);
                                break;
                        }
                        drawString(line, 0, 120, 107 + fontWidths[0][1] * i, 3);
                    }
                    int choice = handleMenuKeys(5, 0);
                    if (choice == 0) {
                        choice = checkPointerMenu(0, 1, 15, 210, 107 - fontWidths[0][1] / 2,
                                fontWidths[0][1], fontWidths[0][1], 5, 4);
                    }
                    if (choice == 0) {
                        choice = checkArrowTap(3, 0);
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
                                bigBuffer = new char[180000];
                                bigBuffer = null;
                                System.gc();
                                g_jCurrentEvent = eventCounter;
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
                            syncSettings(true);
                            break update;
                        case 2:
                            muted = !muted;
                            if (muted) {
                                Display.getDisplay(GloftASP2.instance).vibrate(400);
                            }
                            syncSettings(true);
                            break update;
                        case 3:
                        case 4:
                            if (choice > 0) {
                                cursorX2 = selectedItem;
                                selectedItem = 0;
                                g_jCurrentEvent = 48;
                                exitRequested = true;
                            }
                            break update;
                        default:
                            break update;
                    }
                }
                if (g_jCurrentEvent == 48) {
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
                    drawText(mapFlags[18], 0, 190, 206, 40);
                    drawQuitSelector(149, fontWidths[0][1]);
                    drawText(mapFlags[13], 0, 120, 128, 3);
                    for (int i = 0; i < 2; i++) {
                        int textIndex;
                        if (cursorX2 == 3) {
                            textIndex = 14 + i;
                        } else {
                            textIndex = 14 + i;
                        }
                        drawText(mapFlags[textIndex], 0, 120, 149 + fontWidths[0][1] * i, 3);
                    }
                    int choice = handleMenuKeys(2, 0);
                    if (choice == 0) {
                        choice = checkPointerMenu(0, 1, 40, 160, 149 - fontWidths[0][1] / 2,
                                fontWidths[0][1], fontWidths[0][1], 2, 5);
                    }
                    if (choice == 0) {
                        choice = checkArrowTap(4, 1);
                    }
                    // On yes, entry 3 leaves the race via state 44 with carsLoaded false, so the
                    // main menu follows; entry 4 stores -1. No returns to the pause menu.
                    if (choice > 0) {
                        if (cursorX2 == 3) {
                            if (selectedItem == 1) {
                                eventCounter = g_jCurrentEvent;
                                g_jCurrentEvent = 44;
                                carsLoaded = false;
                            } else {
                                g_jCurrentEvent = 47;
                                selectedItem = 0;
                            }
                        } else if (selectedItem == 1) {
                            g_jCurrentEvent = -1;
                        } else {
                            g_jCurrentEvent = 47;
                            selectedItem = 0;
                        }
                    }
                    break;
                }
                // Outside the menus, confirm (0x1010) or the softkey pauses the race, remembering
                // the state to resume.
                int softkeyTap = checkSoftkeyTap(0, 0);
                if ((~heldKeys & inputMask & 0x1010) == 0 && softkeyTap != 1) {
                    break;
                }
                eventCounter = g_jCurrentEvent;
                g_jCurrentEvent = 47;
                selectedItem = 0;
                break;
            }
            case 50:
                // loading of the promotion screen
                switch (adLoadStep) {
                    // One step per frame with the bar out of 6; step 6 prepares the first entry
                    // and opens state 51.
                    case 0:
                        setClip(0, 0, 240, 320);
                        graphics.setColor(0);
                        fillRect(0, 0, 240, 320);
                        glyphRenderer.data = buttonSprites[0];
                        glyphRenderer.palette = 0;
                        drawText(mapFlags[0], 0, 120, 160, 17);
                        drawLoadingBar(120, 308, adLoadStep++, 6);
                        System.gc();
                        initLoading(false);
                        break;
                    case 1:
                        // Loads the sprite packs and sprite variants the promotion screen draws
                        // with, and a fresh AnimPack 3 for altMenuState.
                        loadPackEntry("/SPRITE.pak", 1);
                        loadPackEntry("/SPRITE.pak", 22);
                        loadPackEntry("/SPRITE.pak", 23);
                        loadPackEntry("/SPRITE.pak", 25);
                        mapFlags = loadTexts(0);
                        initFonts();
                        loadSprite(1, 1, 1);
                        loadSprite(22, 0, 1);
                        loadSprite(23, 0, 1);
                        loadSprite(23, 0, 3);
                        loadSprite(25, 0, 3);
                        loadSprite(25, 1, 3);
                        loadSprite(25, 2, 3);
                        loadSprite(22, 3, 3);
                        buttonSprites[3] = new AnimPack(3);
                        altMenuState.data = buttonSprites[3];
                        drawLoadingBar(120, 308, adLoadStep++, 6);
                        break;
                    case 2:
                        // A missing image leaves its slot null; the exception is ignored.
                        try {
                            adImages = new Image[3];
                            for (int i = 0; i < 3; i++) {
                                adImages[i] = Image.createImage(new StringBuffer()
                                        .append("/Ads").append(i)
                                        .append(".png").toString());
                            }
                        } catch (Exception ignored) {}
                        // Each entry's link is read from the application properties; missing ones
                        // stay null and are skipped on confirm. Present links are also printed to
                        // standard output.
                        labelStrings = new String[4];
                        labelStrings[0] = GloftASP2.instance.getAppProperty("URL-PPTT");
                        labelStrings[1] = GloftASP2.instance.getAppProperty("URL-MNBO");
                        labelStrings[2] = GloftASP2.instance.getAppProperty("URL-MHMP");
                        labelStrings[3] = GloftASP2.instance.getAppProperty("URL-OPERATOR");
                        System.out.println("URL!!");
                        for (int i = 0; i < 4; i++) {
                            if (labelStrings[i] != null) {
                                System.out.println(new StringBuffer()
                                        .append("URL: ").append(labelStrings[i])
                                        .toString());
                            }
                        }
                        drawLoadingBar(120, 308, adLoadStep++, 6);
                        break;
                    case 3:
                        try {
                            cursorImages = new Image[10];
                            cursorImages[0] = Image.createImage("/arrow_left.png");
                            cursorImages[1] = Image.createImage("/arrow_left_selected.png");
                            cursorImages[2] = Image.createImage("/arrow_right.png");
                            cursorImages[3] = Image.createImage("/arrow_right_selected.png");
                            cursorImages[7] = Image.createImage("/menu_get.png");
                            cursorImages[8] = Image.createImage("/Gameloft_Logo.png");
                            cursorImages[9] = Image.createImage("/menu_visit.png");
                        } catch (Exception ignored) {}
                        drawLoadingBar(120, 308, adLoadStep++, 6);
                        break;
                    case 4:
                        glyphRenderer.data = buttonSprites[1];
                        glyphRenderer.palette = 0;
                        effectImages = new Image[3];
                        effectImages[0] = renderStringImage("GET MORE", 1, 20);
                        effectImages[1] = renderStringImage("EXAMPLESOFT GAMES!", 1, 20);
                        effectImages[2] = renderStringImage("VISIT YOUR GAME PORTAL", 1, 20);
                        drawLoadingBar(120, 308, adLoadStep++, 6);
                        break;
                    case 5:
                        glyphRenderer.data = buttonSprites[1];
                        glyphRenderer.palette = 0;
                        buttonIcons = new Image[6];
                        buttonIcons[0] = renderStringImage("RECLAIM THE THRONE", 1, 20);
                        buttonIcons[1] = renderStringImage("OF THE EMPIRE!", 1, 20);
                        buttonIcons[2] = renderStringImage("BOWL A STRIKE WITH", 1, 20);
                        buttonIcons[3] = renderStringImage("MIDNIGHT BOWLING!", 1, 20);
                        buttonIcons[4] = renderStringImage("PLAY A GENUINE GAME OF", 1, 20);
                        buttonIcons[5] = renderStringImage("TEXAS HOLD'EM!", 1, 20);
                        drawLoadingBar(120, 308, adLoadStep++, 6);
                        break;
                    case 6:
                        prepareAd();
                        g_jCurrentEvent = 51;
                        break;
                    default:
                        break;
                }
                break;
            case 51: {
                // promotion screen
                drawAdScreen();
                // Input is read only when no slide runs: left starts a slide to the previous
                // entry, right to the next, back leaves through state 53, and confirm or the
                // middle arrow tap asks the platform to open the current link.
                if (!adScrollRight && !adScrollLeft) {
                    int arrowTap = checkArrowTap(6, 0);
                    int softkeyTap = checkSoftkeyTap(0, 0);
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
                                    if (labelStrings[adIndex] != null && !labelStrings[adIndex].equals("")) {
                                        GloftASP2.instance.platformRequest(labelStrings[adIndex]);
                                    }
                                } catch (Exception ignored) {}
                                break;
                            }
                            g_jCurrentEvent = 53;
                            break;
                        }
                        adScrollRight = true;
                        break;
                    }
                    adScrollLeft = true;
                    break;
                }
                // A slide lasts four frames; then adIndex wraps over 0 to 3 and the next entry is
                // prepared.
                if (--adScrollDelay == 0) {
                    if (adScrollLeft) {
                        if (adIndex == 0) {
                            adIndex = 3;
                        } else {
                            adIndex--;
                        }
                    } else if (adIndex == 3) {
                        adIndex = 0;
                    } else {
                        adIndex++;
                    }
                    prepareAd();
                    adScrollLeft = false;
                    adScrollRight = false;
                    adScrollDelay = 4;
                }
                drawAdScreen();
                break;
            }
            // Frees every promotion image and sprite, resets the promotion fields for the next
            // visit, and reloads the menus through state 54, which returns to the main menu on
            // entry 3.
            case 53:
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillRect(0, 0, 240, 320);
                glyphRenderer.data = buttonSprites[0];
                glyphRenderer.palette = 0;
                drawText(mapFlags[0], 0, 120, 160, 17);
                adImages = null;
                buttonIcons = null;
                adIndex = 0;
                cursorImages = null;
                blinkTime = 0L;
                newBadgeHidden = false;
                arrowImage = null;
                effectImages = null;
                adLoadStep = 0;
                labelStrings = null;
                unloadSprite(1);
                unloadSprite(25);
                unloadSprite(22);
                unloadSprite(23);
                altMenuState.frameImage = null;
                altMenuState.data = null;
                System.gc();
                currentLevel = 0;
                g_jCurrentEvent = 54;
                break;
            default:
                break;
        }
        // Outside the running race and its quit prompt the flag lasts one frame; in those states
        // it survives so a resume from pause or a crash reset redraws the full scene on the next
        // frame.
        if (g_jCurrentEvent != 45 && g_jCurrentEvent != 48 && g_jCurrentEvent != 46) {
            exitRequested = false;
        }
    }
}
