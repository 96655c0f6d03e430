/*
 * Drives every screen of the game from one per-frame update, with GameEngine.hintKey naming the
 * current screen state. Most screens are a pair of states: a setup state builds text images,
 * clears keys and falls straight into its display state, which redraws and reads keys every frame.
 * Screens move by writing hintKey, while pushMenu, popMenu, stackDepth and the screen ids kept in
 * bonusTable form the back stack. Long loads run one stage per frame behind a progress bar counted
 * in hudState. The race states slice physics, sort entities into road rows, draw scene and
 * overlays, and pass results to the result screens through cellValues.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static members and works almost entirely on GameEngine's static fields; its own
 * fields are scratch values and a few timers.
 */
final class GameLoop {
    /**
     * Shared scratch values reused by many cases for loop counters, image indexes and pixel
     * positions. A value written in one case can be read later in the same frame (temp carries the
     * starting menu cursor in the loading states), so check every use within a frame before
     * reusing one for something new.
     */
    private static int index, temp, spare, timer, lineY, sortIndex, shade;
    /**
     * Wrapped hint text for the race loading screen, filled by wrapText in states 41 and 42 and
     * drawn at once.
     */
    private static byte[] pendingBytes;
    /**
     * Set when a main-menu entry opens a link through cMIDlet.portal; state 7 then pops the menu
     * stack once and clears the flag before rebuilding the menu images.
     */
    private static boolean pendingReload;
    /**
     * Wall-clock time of the previous limited-version play-time tick, kept apart from
     * GameEngine.startTime so the demo clock can clamp its own deltas.
     */
    private static long lastTickMillis;
    /**
     * Remaining play time in milliseconds for the limited version; set to 90000 when a race
     * finishes loading and drained only while state 44 runs.
     */
    private static int demoTimeLeft;
    /**
     * Text image of textStrings[0], built by state 7 and drawn by drawTitle on loading screens; it
     * stays null until the main menu has been built once, so earlier loading screens show no
     * title.
     */
    private static Image titleImage;
    /**
     * Frames until the main menu restarts its music; reset to 10 on menu entry and on every forced
     * redraw.
     */
    private static int countdown;
    
    /**
     * Runs one frame: updates the frame clock and counters, then runs the current screen state.
     * Setup cases fall through into their display case on purpose, so only a break ends the
     * frame's work, and break outer leaves the whole switch from inside nested switches and loops.
     */
    static void update() {
        // Flips on every call, so it alternates between true and false frame by frame.
        GameEngine.running = !GameEngine.running;
        GameEngine.lastTime = GameEngine.startTime;
        GameEngine.startTime = System.currentTimeMillis();
        // Milliseconds since the previous frame; startTime 10250 after 10200 gives a timeStep of
        // 50. frameStartTime accumulates these deltas.
        GameEngine.timeStep = (int)(GameEngine.startTime - GameEngine.lastTime);
        GameEngine.frameStartTime += GameEngine.timeStep;
        // frameCounter drives the blinking: frameCounter % 14 < 7 shows text for 7 of every 14
        // frames, and frameCounter & 2 toggles every two frames.
        GameEngine.frameCounter++;
        // levelIndex is a slide-in countdown: screens set it to 11, it drops by one per frame and
        // stops at -1. Many screens draw their selection bar only once it is below 1, and the
        // upgrade screen reads keys only once it is negative.
        if (GameEngine.levelIndex >= 0) GameEngine.levelIndex--;
        // The label lets nested switches and loops end the frame's state handling at once with
        // break outer.
        outer:
        switch (GameEngine.hintKey) {
            // Program start: switch to the boot loader and draw the splash frame image.
            case 0:
                GameEngine.hintKey = 1;
                GameEngine.hudState = 0;
                drawFrame();
                break;
            // Staged loader shared by boot (1), the reload after a race (2) and the reload after
            // help (3). Each frame loads one of 19 stages with loadStage(hudState++, flag) and
            // advances the progress bar; the last stage picks the next screen by entry state.
            case 1:
            case 2:
            case 3:
                GameEngine.stopMusic();
                // Only the boot path runs startup preparation and saves; if persistGame(false)
                // returns false, persistGame(true) is called instead.
                if (GameEngine.hintKey == 1) {
                    GameMIDlet.prepareStartup();
                    if (!GameEngine.persistGame(false)) GameEngine.persistGame(true);
                }
                // A forced redraw restarts the load from stage 0: the screen is cleared, the title
                // redrawn, resources released and unloadStage called, so a half-finished load
                // starts over.
                if (GameEngine.hudVisible) {
                    GameEngine.setClipRect(0, 0, 128, 160);
                    GameEngine.graphics.setColor(0);
                    GameEngine.fillClippedRect(0, 0, 128, 160);
                    drawTitle();
                    GameEngine.releaseResource();
                    GameEngine.hudState = 0;
                    // State 3 (after help) unloads with false, the other entry states with true;
                    // loadStage below gets the same flag.
                    if (GameEngine.hintKey == 3)
                        GameEngine.unloadStage(false);
                    else
                        GameEngine.unloadStage(true);
                }
                // During boot the splash frame is redrawn on the stage-0 frame, which also covers
                // a restart after a forced redraw.
                if (GameEngine.hintKey == 1 && GameEngine.hudState == 0)
                    drawFrame();
                // hudState counts finished stages; once it reaches 19 no more stages load and
                // frames go straight to the exit checks below.
                if (GameEngine.hudState < 19) {
                    if (GameEngine.hintKey == 3)
                        GameEngine.loadStage(GameEngine.hudState++, false);
                    else
                        GameEngine.loadStage(GameEngine.hudState++, true);
                    GameEngine.drawProgressBar(64, 128, GameEngine.hudState, 19);
                }
                // Boot waits at least 3000 ms after stage 2. The frame that brings hudState to 2
                // sets bootDelay; later frames keep loading stages while bootDelay drops by
                // timeStep, and the exit at 19 runs only once bootDelay is negative and all 19
                // stages are loaded.
                if (GameEngine.hintKey == 1 && GameEngine.hudState == 2) {
                    GameEngine.bootDelay = 3000;
                    break;
                }
                if (GameEngine.hintKey == 1 && GameEngine.bootDelay >= 0) {
                    GameEngine.bootDelay -= GameEngine.timeStep;
                    break;
                }
                // All stages done: choose the next screen. temp holds the main-menu cursor applied
                // below, 0 by default and 4 after help.
                if (GameEngine.hudState == 19) {
                    temp = 0;
                    if (GameEngine.hintKey == 1) {
                        // Build variants 7, 10 and 8 skip the language list (state 48) and go
                        // straight to the two-choice screen of state 4 with pakOffset reset to 0.
                        if (GameMIDlet.buildVariant == 7 ||
                                GameMIDlet.buildVariant == 10 ||
                                GameMIDlet.buildVariant == 8) {
                            GameEngine.hintKey = 4;
                            GameEngine.cursor = 0;
                            GameEngine.pakOffset = 0;
                        } else {
                            GameEngine.hintKey = 48;
                            GameEngine.cursor = 0;
                        }
                    } else if (GameEngine.hintKey == 3) {
                        // After help, return to the main menu with the cursor on entry 4.
                        temp = 4;
                        GameEngine.hintKey = 7;
                    } else if (GameEngine.hintKey == 2) {
                        GameEngine.stopMusic();
                        GameEngine.glyphCursor.animData = GameEngine.spriteSets[1];
                        GameEngine.glyphCursor.palette = 0;
                        // moneyEarned was set by the race payout in states 44 to 47 when money was
                        // earned; it picks the result screen by race mode in carSettings[2]: 0
                        // goes to 23, 1 to 25, 2 to 27 and 3 to 29.
                        if (GameEngine.moneyEarned) {
                            if (GameEngine.carSettings[2] == 0) {
                                GameEngine.hintKey = 23;
                            } else if (GameEngine.carSettings[2] == 1) {
                                GameEngine.hintKey = 25;
                            } else if (GameEngine.carSettings[2] == 2) {
                                GameEngine.hintKey = 27;
                            } else if (GameEngine.carSettings[2] == 3) {
                                GameEngine.hintKey = 29;
                            }
                            GameEngine.levelIndex = 1;
                        } else if (!GameEngine.introSkipped) {
                            GameEngine.hintKey = 7;
                            GameEngine.enterSubMenu();
                            GameEngine.stackDepth = 0;
                            GameEngine.bonusTable[GameEngine.stackDepth] = GameEngine.hintKey;
                            GameEngine.savedCursors[GameEngine.stackDepth] = 0;
                            GameEngine.hintKey = 9;
                            GameEngine.enterSubMenu();
                            for (index = 0; index < 12; index++) GameEngine.carSettings[index] = 0;
                            GameEngine.createFrameImage(2, 1, 1);
                        } else
                            GameEngine.hintKey = 7;
                        // moneyEarned only carries the payout decision into this branch, so it is
                        // cleared once used.
                        GameEngine.moneyEarned = false;
                    }
                    // Frees frame image group 0 and requests garbage collection before the menus
                    // build their text images.
                    GameEngine.clearFrameImages(0);
                    System.gc();
                    // Every route into the main menu ends here: stack depth 0 with state 7 at its
                    // base, savedCursors[0] cleared, the twelve carSettings zeroed and frame image
                    // group 2 rebuilt with arguments (2, 1, 1).
                    if (GameEngine.hintKey == 7) {
                        GameEngine.cursor = temp;
                        GameEngine.stackDepth = 0;
                        GameEngine.bonusTable[GameEngine.stackDepth] = GameEngine.hintKey;
                        GameEngine.savedCursors[GameEngine.stackDepth] = 0;
                        for (index = 0; index < 12; index++) GameEngine.carSettings[index] = 0;
                        GameEngine.createFrameImage(2, 1, 1);
                    }
                }
                break;
            // Two-choice question shown before the title. The cursor wraps over 0 and 1;
            // confirming with key slot 7 or 8 sets hintsOn to true for the first choice and false
            // for the second.
            case 4:
                GameEngine.setClipRect(0, 0, 128, 160);
                GameEngine.graphics.setColor(0);
                GameEngine.fillClippedRect(0, 0, 128, 160);
                GameEngine.drawTextBytes(GameEngine.textStrings[101],
                        0, 64, 40, 17);
                GameEngine.drawSoftKeys(-1, 98);
                for (index = 0; index < 2; index++) {
                    GameEngine.drawTextBytes(
                            GameEngine.textStrings[97 - index],
                            0,
                            54,
                            80 + GameEngine.charMetrics[0][1] * index,
                            20);
                    // The marker string textStrings[1] is drawn just left of the selected row.
                    if (index == GameEngine.cursor) {
                        GameEngine.drawTextBytes(
                                GameEngine.textStrings[1],
                                0,
                                49,
                                80 + GameEngine.charMetrics[0][1] * index,
                                24);
                    }
                }
                // Negative keyStates entries count as pressed; slots 1 and 2 step the cursor,
                // wrapping between 0 and 1.
                if (GameEngine.keyStates[1] < 0) {
                    GameEngine.cursor = GameEngine.cursor == 0 ? 1 : GameEngine.cursor - 1;
                } else if (GameEngine.keyStates[2] < 0) {
                    GameEngine.cursor = GameEngine.cursor == 1 ? 0 : GameEngine.cursor + 1;
                } else if (GameEngine.keyStates[7] < 0 || GameEngine.keyStates[8] < 0) {
                    if (GameEngine.cursor == 0)
                        GameEngine.hintsOn = true;
                    else
                        GameEngine.hintsOn = false;
                    GameEngine.glyphCursor.animData = GameEngine.spriteSets[1];
                    GameEngine.glyphCursor.palette = 0;
                    GameEngine.hintKey = 5;
                    GameEngine.cursor = 0;
                }
                break;
            // Enters the title screen: starts music, loads frame image group 2, clears keys and
            // falls into state 6.
            case 5:
                GameEngine.playMusic(0, 1);
                GameEngine.createFrameImage(2, 0, 1);
                GameEngine.clearKeys();
                GameEngine.hintKey = 6;
            case 6:
                // Title screen waiting for a key press
                if (GameEngine.hudVisible) GameEngine.playMusic(0, 1);
                GameEngine.setClipRect(0, 0, 128, 160);
                GameEngine.graphics.setColor(0);
                GameEngine.fillClippedRect(0, 0, 128, 6);
                GameEngine.fillClippedRect(0, 134, 128, 25);
                GameEngine.drawImage(GameEngine.frameImages[2][0], 64, 0, 17);
                GameEngine.drawSeparator(0, 150);
                // The prompt blinks, visible for 7 of every 14 frames.
                if (GameEngine.frameCounter % 14 < 7)
                    GameEngine.drawTextBytes(GameEngine.textStrings[102], 1, 64, 150, 17);
                // Any key, or a lastKeyCode of 0 or -8, leaves the title for the main menu: the
                // stack is reset with state 7 at its base, frame image group 2 is freed and
                // rebuilt with arguments (2, 1, 1).
                if (GameEngine.anyKeyPressed() || GameEngine.lastKeyCode == 0 || GameEngine.lastKeyCode == -8) {
                    GameEngine.playMusic(3, 1);
                    GameEngine.hintKey = 7;
                    GameEngine.cursor = 0;
                    GameEngine.stackDepth = 0;
                    GameEngine.bonusTable[GameEngine.stackDepth] = GameEngine.hintKey;
                    for (index = 0; index < 12; index++) GameEngine.carSettings[index] = 0;
                    GameEngine.clearFrameImages(2);
                    System.gc();
                    GameEngine.createFrameImage(2, 1, 1);
                }
                break;
            // Builds the main menu images: entries 0 to menuCount - 1 in palette 0, then
            // highlighted copies at menuCount to 2 * menuCount - 1 in palette 2, so drawing the
            // selected row only adds menuCount to its index.
            case 7:
                // Coming back from a portal link: drop one stack level first; if the menu has no
                // first link entry (firstLinkItemIndex is -1) the cursor goes back to the top.
                if (pendingReload) {
                    pendingReload = false;
                    GameEngine.leaveSubMenu();
                    if (GameEngine.firstLinkItemIndex == -1)
                        GameEngine.cursor = 0;
                }
                countdown = 10;
                GameEngine.infoImages = new Image[GameEngine.imageCount];
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                GameEngine.glyphCursor.palette = 0;
                for (index = 0; index < GameEngine.menuCount; index++) {
                    // In license modes other than 1, entries whose stringIds value is 3 or 4 are
                    // shown locked: prefixed with "~ " and drawn in palette 1 through
                    // buildStringImage. The highlighted copies built below carry no prefix.
                    if (GameMIDlet.getLicenseMode() == 1 ||
                            (GameEngine.stringIds[index] != 3 &&
                                    GameEngine.stringIds[index] != 4)) {
                        GameEngine.infoImages[index] = GameEngine.renderTextImage(
                                GameEngine.textStrings[GameEngine.stringIds[index]],
                                0,
                                20);
                    } else {
                        GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                        GameEngine.glyphCursor.palette = 1;
                        String s = "~ " + new String(
                                GameEngine.textStrings[GameEngine.stringIds[index]]);
                        GameEngine.infoImages[index] = GameEngine.createTextImage(s, 0, 20);
                        GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                        GameEngine.glyphCursor.palette = 0;
                    }
                }
                // titleImage is rebuilt on every menu build, so later loading screens can draw it.
                titleImage = GameEngine.renderTextImage(GameEngine.textStrings[0], 0, 20);
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                GameEngine.glyphCursor.palette = 2;
                for (index = GameEngine.menuCount; index < (GameEngine.menuCount << 1); index++) {
                    GameEngine.infoImages[index] = GameEngine.renderTextImage(
                            GameEngine.textStrings[GameEngine.stringIds[index - GameEngine.menuCount]],
                            0,
                            20);
                }
                GameEngine.clearKeys();
                // Setup ends with levelIndex 11 so the selection bar waits for the slide-in;
                // introSkipped is cleared on every menu build.
                GameEngine.hintKey = 8;
                GameEngine.levelIndex = 11;
                GameEngine.introSkipped = false;
            case 8:
                // Main menu
                if (GameEngine.hudVisible) countdown = 10;
                if (countdown == 1) GameEngine.playMusic(0, 1);
                if (countdown > 0) countdown--;
                GameEngine.setClipRect(0, 0, 128, 160);
                GameEngine.graphics.setColor(0);
                GameEngine.fillClippedRect(0, 0, 128, 16);
                GameEngine.fillClippedRect(0, 144, 128, 16);
                GameEngine.drawImage(GameEngine.frameImages[2][0], 64, 0, 17);
                GameEngine.drawSeparator(0, 150);
                GameEngine.drawSoftKeys(-1, 98);
                // The selection bar appears only once the slide-in counter is below 1.
                if (GameEngine.levelIndex < 1)
                    GameEngine.drawMenuHighlight(GameEngine.menuHighlightX, GameEngine.menuY,
                            GameEngine.charMetrics[0][1] + 2, true);
                for (index = 0; index < GameEngine.menuCount; index++) {
                    // The selected row uses its highlighted copy at index + menuCount;
                    // menuSlideOffset adds a per-row horizontal offset.
                    temp = index == GameEngine.cursor ? index + GameEngine.menuCount : index;
                    GameEngine.drawImage(GameEngine.infoImages[temp],
                            GameEngine.menuX + GameEngine.getMenuScrollY(index),
                            GameEngine.menuY + (GameEngine.charMetrics[0][1] + 2) * index,
                            6);
                }
                // index now holds the menuInput result: a positive value is handled as a selection
                // below, zero or negative does nothing in this state.
                index = GameEngine.handleMenuInput(GameEngine.menuCount, 1);
                // Locked entries in the limited version cannot be selected
                if (GameMIDlet.getLicenseMode() != 1 &&
                        (GameEngine.cursor == GameEngine.modesItemIndex ||
                                GameEngine.cursor == GameEngine.garageItemIndex)) {
                    // The selection is discarded, and a slot 1 press moves the cursor to entry 0
                    // while a slot 2 press moves it to optionsItemIndex, so the cursor jumps over
                    // the locked rows.
                    index = -1;
                    if (GameEngine.keyStates[1] < 0) GameEngine.cursor = 0;
                    if (GameEngine.keyStates[2] < 0) GameEngine.cursor = GameEngine.optionsItemIndex;
                }
                // Each entry index is a GameEngine field, so an absent entry (for example a link
                // index of -1) never matches the cursor. The chosen state is then pushed with
                // pushMenu.
                if (index > 0) {
                    if (GameEngine.cursor == 0) {
                        GameEngine.hintKey = 40;
                    } else if (GameEngine.cursor == GameEngine.modesItemIndex) {
                        GameEngine.hintKey = 9;
                    } else if (GameEngine.cursor == GameEngine.garageItemIndex) {
                        GameEngine.hintKey = 11;
                    } else if (GameEngine.cursor == GameEngine.optionsItemIndex) {
                        GameEngine.hintKey = 21;
                    } else if (GameEngine.cursor == GameEngine.helpItemIndex) {
                        GameEngine.hintKey = 33;
                    } else if (GameEngine.cursor == GameEngine.aboutItemIndex) {
                        GameEngine.hintKey = 37;
                    } else if (GameEngine.cursor == GameEngine.firstLinkItemIndex) {
                        // Link entries open cMIDlet.portal and stay on state 7 with pendingReload
                        // set, so the next frame rebuilds the menu images.
                        GameMIDlet.portal.open(7);
                        GameEngine.hintKey = 7;
                        pendingReload = true;
                    } else if (GameEngine.cursor == GameEngine.secondLinkItemIndex) {
                        GameMIDlet.portal.openHome();
                        GameEngine.hintKey = 7;
                        pendingReload = true;
                    } else if (GameEngine.cursor == GameEngine.thirdLinkItemIndex) {
                        GameMIDlet.portal.open(2);
                        GameEngine.hintKey = 7;
                        pendingReload = true;
                    } else if (GameEngine.cursor == GameEngine.exitItemIndex) {
                        // Exit goes to the confirmation screen of state 39.
                        GameEngine.hintKey = 39;
                        GameEngine.playMusic(0, 1);
                    }
                    GameEngine.enterSubMenu();
                }
                break;
            // Builds mode selection images: 0 to 3 mode names (modes at or above unlockedModes get
            // the "~ " prefix and palette 1), 4 to 7 highlighted names, 8 to 11 descriptions
            // wrapped by wrapText into a 112 by 48 area, and 12 the caption.
            case 9:
                GameEngine.playMusic(0, 1);
                GameEngine.infoImages = new Image[13];
                for (index = 0; index < 4; index++) {
                    if (index < GameEngine.controlMode) {
                        GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                        GameEngine.glyphCursor.palette = 0;
                    } else {
                        GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                        GameEngine.glyphCursor.palette = 1;
                    }
                    // Mode names come from textStrings 13 to 16; descriptions from 49 to 52.
                    temp = 13 + index;
                    if (index < GameEngine.controlMode) {
                        GameEngine.infoImages[index] = GameEngine.renderTextImage(
                                GameEngine.textStrings[temp],
                                0,
                                20);
                    } else {
                        String s = "~ " + new String(
                                GameEngine.textStrings[temp]);
                        GameEngine.infoImages[index] = GameEngine.createTextImage(
                                s,
                                0,
                                20);
                    }
                }
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                GameEngine.glyphCursor.palette = 2;
                for (index = 4; index < 8; index++) {
                    temp = 13 + index - 4;
                    GameEngine.infoImages[index] = GameEngine.renderTextImage(
                            GameEngine.textStrings[temp],
                            0,
                            20);
                }
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[1];
                GameEngine.glyphCursor.palette = 0;
                for (index = 8; index < 12; index++) {
                    temp = 49 + index - 8;
                    byte[] bs = GameEngine.wrapText(
                            GameEngine.textStrings[temp],
                            1,
                            112,
                            48);
                    GameEngine.infoImages[index] = GameEngine.renderTextImage(
                            bs,
                            1,
                            17);
                }
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                GameEngine.glyphCursor.palette = 0;
                // The loop leaves index at 12, so the caption from textStrings[12] lands in slot
                // 12.
                GameEngine.infoImages[index] = GameEngine.renderTextImage(
                        GameEngine.textStrings[12], 0, 20);
                GameEngine.clearKeys();
                GameEngine.hintKey = 10;
                GameEngine.levelIndex = 11;
            case 10:
                // Game mode selection
                if (GameEngine.hudVisible) GameEngine.playMusic(0, 1);
                GameEngine.setClipRect(0, 0, 128, 160);
                GameEngine.graphics.setColor(0);
                GameEngine.fillClippedRect(0, 0, 128, 16);
                GameEngine.fillClippedRect(0, 144, 128, 16);
                GameEngine.drawImage(GameEngine.frameImages[2][0], 64, 0, 17);
                GameEngine.drawSeparator(0, 105);
                GameEngine.fillClippedRect(0, 106, 128, 52);
                GameEngine.drawSeparator(0, 150);
                GameEngine.drawSoftKeys(94, 98);
                GameEngine.drawImage(GameEngine.infoImages[12], 64, 41, 17);
                // The description of the current mode appears in the lower box after the slide-in.
                if (GameEngine.levelIndex < 1) {
                    GameEngine.drawMenuHighlight(4, 60, GameEngine.charMetrics[0][1] + 2, true);
                    GameEngine.drawImage(GameEngine.infoImages[8 + GameEngine.cursor], 64, 109, 17);
                }
                // Visiting a mode clears its bit in newModeBits, so its new-marker stops from then
                // on.
                if ((GameEngine.level & 1 << GameEngine.cursor) != 0)
                    GameEngine.level &= ~(1 << GameEngine.cursor);
                for (index = 0; index < 4; index++) {
                    temp = index == GameEngine.cursor ? index + 4 : index;
                    // A mode still flagged in newModeBits gets a marker sprite that blinks every
                    // two frames.
                    if ((GameEngine.level & 1 << index) != 0 && (GameEngine.frameCounter & 2) != 0) {
                        GameEngine.enemySlot.animData = GameEngine.spriteSets[3];
                        GameEngine.enemySlot.setAnimation(14);
                        GameEngine.enemySlot.drawFrame(5, 60 + (GameEngine.charMetrics[0][1] + 2) * index);
                    }
                    // Locked rows are drawn 9 pixels further left to make room for the prefix.
                    GameEngine.drawImage(GameEngine.infoImages[temp],
                            15 + GameEngine.getMenuScrollY(index) - (index < GameEngine.controlMode ? 0 : 9),
                            60 + (GameEngine.charMetrics[0][1] + 2) * index,
                            6);
                }
                // menuInput gets unlockedModes as the item count, so the cursor cannot reach
                // locked modes.
                if ((index = GameEngine.handleMenuInput(GameEngine.controlMode, 3)) > 0) {
                    // The mode goes to carSettings[2]. Modes 0 and 2 continue to track choice
                    // (17), mode 1 to stake choice (19) and mode 3 straight to race loading (41);
                    // modes 1 and 3 skip track choice, so a track is picked with randomInt(0,
                    // powerTier).
                    switch (GameEngine.cursor) {
                        case 0:
                            GameEngine.hintKey = 17;
                            GameEngine.carSettings[2] = 0;
                            break;
                        case 1:
                            GameEngine.hintKey = 19;
                            GameEngine.carSettings[2] = 1;
                            GameEngine.carSettings[1] = GameEngine.randomInt(0, GameEngine.powerTier);
                            break;
                        case 2:
                            GameEngine.hintKey = 17;
                            GameEngine.carSettings[2] = 2;
                            break;
                        case 3:
                            GameEngine.hintKey = 41;
                            GameEngine.carSettings[2] = 3;
                            GameEngine.carSettings[1] = GameEngine.randomInt(0, GameEngine.powerTier);
                            break;
                        default:
                            break;
                    }
                    GameEngine.enterSubMenu();
                    break;
                }
                // A negative result goes back one screen.
                if (index < 0) GameEngine.leaveSubMenu();
                break;
            // Builds garage images: 0 to 9 car names, or for car slots at or above numCars a price
            // label; 10 to 12 stat labels from textStrings 115 to 117; 16 the player's money.
            // Slots 13 to 15 are filled lazily from infoLines.
            case 11:
                GameEngine.playMusic(1, 1);
                GameEngine.infoImages = new Image[17];
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                GameEngine.glyphCursor.palette = 0;
                for (index = 0; index < 10; index++) {
                    if (index < GameEngine.numCars) {
                        temp = 105 + index;
                        GameEngine.infoImages[index] = GameEngine.renderTextImage(
                                GameEngine.textStrings[temp],
                                0,
                                20);
                    } else {
                        // The locked label is textStrings[104], a space, the threshold and "$", so
                        // a moneyThresholds entry of 50000 ends in "50000$".
                        String s = new String(
                                GameEngine.textStrings[104]) +
                                " " +
                                GameEngine.moneyThresholds[index] +
                                "$";
                        GameEngine.infoImages[index] = GameEngine.createTextImage(
                                s,
                                0,
                                20);
                    }
                }
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[1];
                GameEngine.glyphCursor.palette = 0;
                for (index = 10; index < 13; index++) {
                    temp = 115 + index - 10;
                    if (temp == 118 && !GameEngine.useMetric)
                        temp++;
                    GameEngine.infoImages[index] = GameEngine.renderTextImage(
                            GameEngine.textStrings[temp],
                            1,
                            20);
                }
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[2];
                GameEngine.glyphCursor.palette = 0;
                GameEngine.infoImages[16] = GameEngine.createTextImage(
                        GameEngine.highScore + " $",
                        2,
                        20);
                // The current car and its color are restored from carSettings[0] and [4];
                // decodePartBits runs before and applyCarParts after, so the parts match that car.
                GameEngine.decodePartBits();
                GameEngine.cursor = GameEngine.carSettings[0];
                GameEngine.subCursor = GameEngine.carSettings[4];
                GameEngine.loadCarParts();
                GameEngine.clearKeys();
                GameEngine.hintKey = 12;
            // Each drawing block sits in its own try, so an exception in one still lets the rest
            // of the frame and the key handling run.
            case 12:
                // Car selection
                try {
                    if (GameEngine.hudVisible) GameEngine.playMusic(1, 1);
                    GameEngine.setClipRect(0, 0, 128, 160);
                    GameEngine.drawImage(GameEngine.frameImages[2][0], 64, 26, 17);
                    GameEngine.graphics.setColor(0);
                    GameEngine.fillClippedRect(0, 0, 128, 42);
                    GameEngine.fillClippedRect(0, 147, 128, 13);
                    GameEngine.drawSeparator(0, 150);
                    // Locked cars get -1 as the second panel argument.
                    if (GameEngine.cursor < GameEngine.numCars)
                        GameEngine.drawSoftKeys(94, 98);
                    else
                        GameEngine.drawSoftKeys(94, -1);
                    GameEngine.drawSeparator(0, 10);
                    GameEngine.drawSeparator(0, 23);
                    GameEngine.drawSeparator(0, 31);
                    GameEngine.drawSeparator(0, 55);
                    GameEngine.drawSeparator(0, 99);
                    GameEngine.drawSeparator(0, 140);
                    GameEngine.graphics.setColor(2894892);
                    GameEngine.fillClippedRect(0, 33, 128, 22);
                    if (GameEngine.cursor < GameEngine.numCars) {
                        // carData[car][0][6] is the number of color choices and carData[car][33]
                        // holds their RGB values; each swatch is 16 by 4 pixels, 6 pixels apart,
                        // and the chosen one (subCursor) gets a white outline, the others black.
                        for (index = 0; index < GameEngine.carData[GameEngine.cursor][0][6]; index++) {
                            GameEngine.graphics.setColor(GameEngine.carData[GameEngine.cursor][33][index]);
                            GameEngine.fillClippedRect(100, 33 + 6 * index, 16, 4);
                            if (index == GameEngine.subCursor)
                                GameEngine.graphics.setColor(16777215);
                            else
                                GameEngine.graphics.setColor(0);
                            GameEngine.graphics.drawRect(100, 33 + 6 * index, 15, 3);
                        }
                    }
                } catch (Exception ex) {}
                try {
                    GameEngine.drawImage(GameEngine.infoImages[GameEngine.cursor], 14, 16, 6);
                    GameEngine.drawCar(GameEngine.cursor, 48, 45);
                } catch (Exception ex) {}
                try {
                    if (GameEngine.cursor < GameEngine.numCars) {
                        GameEngine.enemySlot.animData = GameEngine.spriteSets[5 + GameEngine.cursor];
                        GameEngine.enemySlot.setAnimation(1);
                        GameEngine.enemySlot.drawFrame(0, 17);
                    }
                } catch (Exception ex) {}
                try {
                    GameEngine.enemySlot.animData = GameEngine.spriteSets[3];
                    // Arrow sprites preview the neighbouring slots with wrap over the 10 car
                    // slots: cursor 0 shows slot 9 on the left and cursor 9 shows slot 0 on the
                    // right. A locked neighbour is drawn in palette 2.
                    index = GameEngine.cursor == 0 ? 9 : GameEngine.cursor - 1;
                    // Draws always when the neighbour is not flagged new, and only on alternate
                    // two-frame phases when it is, so new cars blink.
                    if ((GameEngine.newCarBits & 1 << index) != 0 && (GameEngine.frameCounter & 2) != 0
                            || (GameEngine.newCarBits & 1 << index) == 0) {
                        GameEngine.enemySlot.palette = (byte) (index < GameEngine.numCars ? 0 : 2);
                        GameEngine.enemySlot.setAnimation(0);
                        GameEngine.enemySlot.drawFrame(10, 45);
                    }
                    temp = GameEngine.cursor == 9 ? 0 : GameEngine.cursor + 1;
                    if ((GameEngine.newCarBits & 1 << temp) != 0 && (GameEngine.frameCounter & 2) != 0
                            || (GameEngine.newCarBits & 1 << temp) == 0) {
                        GameEngine.enemySlot.palette = (byte) (temp < GameEngine.numCars ? 0 : 2);
                        GameEngine.enemySlot.setAnimation(1);
                        GameEngine.enemySlot.drawFrame(85, 45);
                    }
                    GameEngine.enemySlot.palette = 0;
                } catch (Exception ex) {}
                try {
                    // Stats are built only while infoLines[0] is null; changing car clears
                    // infoLines so the next frame reloads them through loadCarStats.
                    if (GameEngine.infoLines[0] == null) {
                        GameEngine.updateCarStatTexts(GameEngine.cursor);
                        GameEngine.glyphCursor.animData = GameEngine.spriteSets[1];
                        GameEngine.glyphCursor.palette = 0;
                        for (index = 13; index < 16; index++) {
                            temp = 0 + index - 13;
                            GameEngine.infoImages[index] = GameEngine.createTextImage(GameEngine.infoLines[temp], 1, 20);
                        }
                    }
                } catch (Exception ex) {}
                try {
                    for (index = 0; index < 3; index++) {
                        GameEngine.drawImage(GameEngine.infoImages[10 + index], 80,
                                67 + GameEngine.charMetrics[1][1] * index, 10);
                        GameEngine.drawImage(GameEngine.infoImages[13 + index], 80 + GameEngine.charMetrics[0][2],
                                67 + GameEngine.charMetrics[1][1] * index, 6);
                    }
                    GameEngine.drawImage(GameEngine.infoImages[16], 128, 141, 24);
                } catch (Exception ex) {}
                // Slots 3 and 4 change car; with neither pressed, slots 1 and 2 cycle the color,
                // slot 9 goes back, and slot 7 or 8 confirms.
                if (GameEngine.keyStates[3] >= 0 && GameEngine.keyStates[4] >= 0) {
                    // Color cycling wraps: with 3 colors, subCursor 0 steps back to 2. The choice
                    // is stored in carSettings[4] and the car's image is rebuilt for that color.
                    if (GameEngine.keyStates[1] < 0) {
                        if (GameEngine.cursor < GameEngine.numCars) {
                            GameEngine.subCursor = GameEngine.subCursor == 0
                                    ? GameEngine.carData[GameEngine.cursor][0][6] - 1 : GameEngine.subCursor - 1;
                            GameEngine.carSettings[4] = GameEngine.subCursor;
                            GameEngine.createFrameImage(GameEngine.carImageIds[GameEngine.cursor][0], GameEngine.subCursor, 1);
                        }
                        break;
                    }
                    if (GameEngine.keyStates[2] < 0) {
                        if (GameEngine.cursor < GameEngine.numCars) {
                            GameEngine.subCursor = GameEngine.subCursor == GameEngine.carData[GameEngine.cursor][0][6] - 1
                                    ? 0 : GameEngine.subCursor + 1;
                            GameEngine.carSettings[4] = GameEngine.subCursor;
                            GameEngine.createFrameImage(GameEngine.carImageIds[GameEngine.cursor][0], GameEngine.subCursor, 1);
                        }
                        break;
                    }
                    // Neither confirm key: only back (slot 9) is handled. A locked car left in
                    // carSettings[0] is reset to car 0 before leaving, and the car's frame images
                    // are freed.
                    if (GameEngine.keyStates[7] >= 0 && GameEngine.keyStates[8] >= 0) {
                        if (GameEngine.keyStates[9] < 0) {
                            if (GameEngine.carSettings[0] >= GameEngine.numCars)
                                GameEngine.carSettings[0] = 0;
                            for (temp = 0; temp < GameEngine.carImageIds[GameEngine.cursor].length; temp++)
                                GameEngine.clearFrameImages(GameEngine.carImageIds[GameEngine.cursor][temp]);
                            System.gc();
                            GameEngine.leaveSubMenu();
                            GameEngine.playMusic(3, 1);
                        }
                        break;
                    }
                    if (GameEngine.cursor < GameEngine.numCars) {
                        // Confirming an unlocked car: if the screen below on the stack is the main
                        // menu (7), the garage was opened directly and the upgrade screen (15)
                        // follows; otherwise the car confirmation (13) follows.
                        if (GameEngine.bonusTable[GameEngine.stackDepth - 1] == 7)
                            GameEngine.hintKey = 15;
                        else
                            GameEngine.hintKey = 13;
                        GameEngine.newCarBits &= ~(1 << GameEngine.cursor);
                        GameEngine.encodePartBits();
                        GameEngine.enterSubMenu();
                        GameEngine.playMusic(3, 1);
                    }
                    break;
                }
                // Changing car: the current car and color are saved only when unlocked; its new
                // flag is cleared and its images freed before the cursor moves.
                if (GameEngine.cursor < GameEngine.numCars) {
                    GameEngine.carSettings[0] = GameEngine.cursor;
                    GameEngine.carSettings[4] = GameEngine.subCursor;
                    GameEngine.encodePartBits();
                }
                if ((GameEngine.newCarBits & 1 << GameEngine.cursor) != 0)
                    GameEngine.newCarBits &= ~(1 << GameEngine.cursor);
                for (temp = 0; temp < GameEngine.carImageIds[GameEngine.cursor].length; temp++)
                    GameEngine.clearFrameImages(GameEngine.carImageIds[GameEngine.cursor][temp]);
                // The cursor wraps over 10 slots, 9 before 0 and 0 after 9; carSettings[0] follows
                // it even onto a locked car, which the back path later resets.
                if (GameEngine.keyStates[3] < 0)
                    GameEngine.cursor = GameEngine.cursor == 0 ? 9 : GameEngine.cursor - 1;
                else
                    GameEngine.cursor = GameEngine.cursor == 9 ? 0 : GameEngine.cursor + 1;
                GameEngine.carSettings[0] = GameEngine.cursor;
                GameEngine.decodePartBits();
                GameEngine.subCursor = GameEngine.carSettings[4];
                GameEngine.loadCarParts();
                // Clearing infoLines makes the stat block rebuild on the next frame.
                for (index = 0; index < GameEngine.infoLines.length; index++)
                    GameEngine.infoLines[index] = null;
                System.gc();
                break;
            // Builds the car confirmation images: 0 and 1 the two options, 2 and 3 their
            // highlighted copies, 4 the car name from textStrings[105 + car], 5 to 7 stat labels,
            // 11 money; 8 to 10 are filled lazily from infoLines.
            case 13:
                GameEngine.playMusic(1, 1);
                GameEngine.infoImages = new Image[12];
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                GameEngine.glyphCursor.palette = 0;
                for (index = 0; index < 2; index++) {
                    temp = 120 + index;
                    GameEngine.infoImages[index] = GameEngine.renderTextImage(
                            GameEngine.textStrings[temp],
                            0,
                            20);
                }
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                GameEngine.glyphCursor.palette = 2;
                for (index = 2; index < 4; index++) {
                    temp = 120 + index - 2;
                    GameEngine.infoImages[index] = GameEngine.renderTextImage(
                            GameEngine.textStrings[temp],
                            0,
                            20);
                }
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                GameEngine.glyphCursor.palette = 0;
                GameEngine.infoImages[4] = GameEngine.renderTextImage(
                        GameEngine.textStrings[105 + GameEngine.carSettings[0]],
                        0,
                        20);
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[1];
                GameEngine.glyphCursor.palette = 0;
                for (index = 5; index < 8; index++) {
                    temp = 115 + index - 5;
                    if (temp == 118 && !GameEngine.useMetric)
                        temp++;
                    GameEngine.infoImages[index] = GameEngine.renderTextImage(
                            GameEngine.textStrings[temp],
                            1,
                            20);
                }
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[2];
                GameEngine.glyphCursor.palette = 0;
                GameEngine.infoImages[11] = GameEngine.createTextImage(
                        GameEngine.highScore + " $",
                        2,
                        20);
                GameEngine.clearKeys();
                GameEngine.hintKey = 14;
            case 14:
                // Confirmation of the chosen car
                try {
                    if (GameEngine.hudVisible) GameEngine.playMusic(1, 1);
                    GameEngine.setClipRect(0, 0, 128, 160);
                    GameEngine.drawImage(GameEngine.frameImages[2][0], 64, 26, 17);
                    GameEngine.graphics.setColor(0);
                    GameEngine.fillClippedRect(0, 0, 128, 42);
                    GameEngine.fillClippedRect(0, 147, 128, 13);
                    GameEngine.drawSeparator(0, 150);
                    GameEngine.drawSoftKeys(94, 98);
                    GameEngine.drawSeparator(0, 10);
                    GameEngine.drawSeparator(0, 23);
                    GameEngine.drawSeparator(0, 31);
                    GameEngine.drawSeparator(0, 55);
                    GameEngine.drawSeparator(0, 99);
                    GameEngine.drawSeparator(0, 140);
                    GameEngine.graphics.setColor(2894892);
                    GameEngine.fillClippedRect(0, 33, 128, 22);
                    GameEngine.drawCar(GameEngine.carSettings[0], 58, 45);
                    GameEngine.enemySlot.animData = GameEngine.spriteSets[5 + GameEngine.carSettings[0]];
                    GameEngine.enemySlot.setAnimation(1);
                    GameEngine.enemySlot.drawFrame(0, 17);
                    GameEngine.drawImage(GameEngine.infoImages[4], 14, 16, 6);
                    GameEngine.drawMenuHighlight(14, 108, GameEngine.charMetrics[0][1] + 2, true);
                    for (index = 0; index < 2; index++) {
                        temp = index == GameEngine.cursor ? index + 2 : index;
                        GameEngine.drawImage(GameEngine.infoImages[temp], 25,
                                108 + (GameEngine.charMetrics[0][1] + 2) * index, 6);
                    }
                    // Stats rebuild whenever infoLines has been cleared, as in the garage.
                    if (GameEngine.infoLines[0] == null) {
                        GameEngine.updateCarStatTexts(GameEngine.carSettings[0]);
                        GameEngine.glyphCursor.animData = GameEngine.spriteSets[1];
                        GameEngine.glyphCursor.palette = 0;
                        for (index = 8; index < 11; index++) {
                            temp = 0 + index - 8;
                            GameEngine.infoImages[index] = GameEngine.createTextImage(GameEngine.infoLines[temp], 1, 20);
                        }
                    }
                    for (index = 0; index < 3; index++) {
                        GameEngine.drawImage(GameEngine.infoImages[5 + index], 80,
                                67 + GameEngine.charMetrics[1][1] * index, 10);
                        GameEngine.drawImage(GameEngine.infoImages[8 + index], 80 + GameEngine.charMetrics[0][2],
                                67 + GameEngine.charMetrics[1][1] * index, 6);
                    }
                    GameEngine.drawImage(GameEngine.infoImages[11], 128, 141, 24);
                } catch (Exception ex) {}
                // Option 0 opens the upgrade screen (15), option 1 starts loading the race (41).
                if ((index = GameEngine.handleMenuInput(2, 3)) > 0) {
                    switch (GameEngine.cursor) {
                        case 0:
                            GameEngine.hintKey = 15;
                            break;
                        case 1:
                            GameEngine.hintKey = 41;
                            break;
                        default:
                            break;
                    }
                    GameEngine.enterSubMenu();
                    break;
                }
                if (index < 0) GameEngine.leaveSubMenu();
                break;
            // Builds upgrade screen images: 0 to 7 category names, all in the highlight palette, 8
            // the car name, 13 to 16 stat labels (textStrings 115 to 118, with 118 replaced by 119
            // when useMetric is false), 21 money. Slots 9 to 12 hold the current category's parts
            // and 17 to 20 the stats, both built lazily in state 16.
            case 15:
                GameEngine.playMusic(1, 1);
                GameEngine.infoImages = new Image[22];
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                GameEngine.glyphCursor.palette = 2;
                for (index = 0; index < 8; index++) {
                    temp = 122 + index;
                    GameEngine.infoImages[index] = GameEngine.renderTextImage(
                            GameEngine.textStrings[temp],
                            0,
                            20);
                }
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                GameEngine.glyphCursor.palette = 0;
                GameEngine.infoImages[8] = GameEngine.renderTextImage(
                        GameEngine.textStrings[105 + GameEngine.carSettings[0]],
                        0,
                        20);
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[1];
                GameEngine.glyphCursor.palette = 0;
                for (index = 13; index < 17; index++) {
                    temp = 115 + index - 13;
                    if (temp == 118 && !GameEngine.useMetric)
                        temp++;
                    GameEngine.infoImages[index] = GameEngine.renderTextImage(
                            GameEngine.textStrings[temp],
                            1,
                            20);
                }
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[2];
                GameEngine.glyphCursor.palette = 0;
                GameEngine.infoImages[21] = GameEngine.createTextImage(
                        GameEngine.highScore + " $",
                        2,
                        20);
                GameEngine.clearKeys();
                // The first category opens on the choice stored in carSettings[4]; isDirty,
                // levelIndex 11 and hudVisible together force a full redraw on entry.
                GameEngine.subCursor = GameEngine.carSettings[4];
                GameEngine.paused = false;
                GameEngine.isDirty = true;
                GameEngine.hintKey = 16;
                GameEngine.levelIndex = 11;
                GameEngine.hudVisible = true;
            case 16:
                // Car part upgrade screen
                try {
                    if (GameEngine.hudVisible) GameEngine.playMusic(1, 1);
                    GameEngine.setClipRect(0, 0, 128, 160);
                    // Unless this is a full-redraw frame, only drawImageRegion restores a 128 by
                    // 35 region from the background image, and everything else keeps last frame's
                    // pixels.
                    if (GameEngine.levelIndex != 10 && !GameEngine.hudVisible && !GameEngine.isDirty)
                        GameEngine.drawClippedRegion(GameEngine.frameImages[2][0], 0, 42, 128, 35, 0, 0, 68, 20);
                    else
                        GameEngine.drawImage(GameEngine.frameImages[2][0], 64, 26, 17);
                    // A full redraw happens when levelIndex is 10 (the frame after a slide
                    // restart), when a forced redraw is requested, or when isDirty is set after a
                    // part change.
                    if (GameEngine.levelIndex == 10 || GameEngine.hudVisible || GameEngine.isDirty) {
                        GameEngine.graphics.setColor(0);
                        GameEngine.fillClippedRect(0, 0, 128, 14);
                        GameEngine.fillClippedRect(0, 151, 128, 9);
                        GameEngine.drawSeparator(0, 150);
                        // The second panel argument is 100 only when this screen was reached from
                        // the car confirmation (13), which is also the only case where slot 8
                        // starts the race.
                        if (GameEngine.bonusTable[GameEngine.stackDepth - 1] == 13)
                            GameEngine.drawSoftKeys(94, 100);
                        else
                            GameEngine.drawSoftKeys(94, -1);
                        GameEngine.drawSeparator(0, 14);
                        GameEngine.drawSeparator(0, 36);
                        GameEngine.drawSeparator(0, 45);
                        GameEngine.drawSeparator(0, 58);
                        GameEngine.drawSeparator(0, 66);
                        GameEngine.drawSeparator(0, 104);
                        GameEngine.drawSeparator(0, 140);
                        GameEngine.graphics.setColor(2894892);
                        GameEngine.fillClippedRect(0, 16, 128, 19);
                        GameEngine.drawCar(GameEngine.carSettings[0], 60, 29);
                        GameEngine.enemySlot.animData = GameEngine.spriteSets[5 + GameEngine.carSettings[0]];
                        GameEngine.enemySlot.setAnimation(1);
                        GameEngine.enemySlot.drawFrame(0, 6);
                        GameEngine.drawImage(GameEngine.infoImages[8], 13, 5, 6);
                        GameEngine.enemySlot.animData = GameEngine.spriteSets[3];
                        // Parts live in carData rows (category << 2) + 1 + part, so category 2
                        // part 1 is row 10; column 0 is a text id and 65535 marks no part. Icons
                        // use palette 0 for the current category, 1 for categories with parts and
                        // 2 for empty ones, 16 pixels apart.
                        for (index = 0; index < 8; index++) {
                            if (index == GameEngine.cursor)
                                GameEngine.enemySlot.palette = 0;
                            else if (GameEngine.carData[GameEngine.carSettings[0]][(index << 2) + 1][0] != 65535)
                                GameEngine.enemySlot.palette = 1;
                            else
                                GameEngine.enemySlot.palette = 2;
                            GameEngine.enemySlot.setAnimation(4 + index);
                            GameEngine.enemySlot.drawFrame(8 + (index << 4), 51);
                        }
                        GameEngine.drawImage(GameEngine.infoImages[GameEngine.cursor], 15, 61, 6);
                        GameEngine.enemySlot.palette = 0;
                        GameEngine.enemySlot.setAnimation(0);
                        // Arrow sprites sit one character width outside the category name on both
                        // sides.
                        GameEngine.enemySlot.drawFrame(15 - GameEngine.charMetrics[0][2], 62);
                        GameEngine.enemySlot.setAnimation(1);
                        GameEngine.enemySlot.drawFrame(15 + GameEngine.infoImages[GameEngine.cursor].getWidth()
                                + GameEngine.charMetrics[0][2], 62);
                        // Part labels are built once per category (slots 9 to 12 are nulled on a
                        // category change); the loop stops at the first absent part.
                        if (GameEngine.infoImages[9] == null
                                && GameEngine.carData[GameEngine.carSettings[0]][(GameEngine.cursor << 2) + 1][0] != 65535) {
                            GameEngine.glyphCursor.animData = GameEngine.spriteSets[1];
                            GameEngine.glyphCursor.palette = 0;
                            for (index = 9; index < 13
                                    && (temp = GameEngine.carData[GameEngine.carSettings[0]][(GameEngine.cursor << 2) + 1 + index - 9][0]) != 65535;
                                 index++) {
                                spare = GameEngine.carSettings[0];
                                timer = index - 9;
                                // ownedParts[car] has one bit per part at (category << 2) + part,
                                // so category 1 part 3 is bit 7. Owned parts show their name;
                                // others show textStrings[104] and a price of carData column 1
                                // times 1000, so a 12 there shows 12000$.
                                if ((GameEngine.primaryMasks[spare] & 1 << (GameEngine.cursor << 2) + timer) != 0) {
                                    GameEngine.infoImages[index] = GameEngine.renderTextImage(GameEngine.textStrings[temp], 1, 20);
                                } else {
                                    temp = GameEngine.carData[GameEngine.carSettings[0]][(GameEngine.cursor << 2) + 1 + index - 9][1] * 1000;
                                    String s = new String(GameEngine.textStrings[104]) + " " + temp + "$";
                                    GameEngine.infoImages[index] = GameEngine.createTextImage(s, 1, 20);
                                }
                            }
                        }
                    }
                    // The highlight bar under the chosen part appears after the slide-in, sized
                    // from that part's image.
                    if (GameEngine.levelIndex < 1) {
                        GameEngine.graphics.setColor(16095010);
                        GameEngine.fillClippedRect(15, 68 + GameEngine.charMetrics[1][1] * GameEngine.subCursor,
                                GameEngine.infoImages[9 + GameEngine.subCursor].getWidth() + 2,
                                GameEngine.infoImages[9 + GameEngine.subCursor].getHeight() - 1);
                    }
                    for (index = 0; index < 4 && GameEngine.infoImages[9 + index] != null; index++) {
                        // A part flagged in newPartBits blinks once the slide has ended: it is
                        // skipped on frames where frameCounter & 2 is not 0.
                        if (GameEngine.levelIndex >= 0 || (GameEngine.frameCounter & 2) == 0
                                || (GameEngine.savedValues[GameEngine.carSettings[0]] & 1 << (GameEngine.cursor << 2) + index) == 0) {
                            GameEngine.drawImage(GameEngine.infoImages[9 + index], 16 + GameEngine.getMenuScrollY(index),
                                    66 + GameEngine.charMetrics[1][1] * index, 20);
                        }
                    }
                    if (GameEngine.levelIndex == 10 || GameEngine.hudVisible || GameEngine.isDirty) {
                        if (GameEngine.infoLines[0] == null) {
                            GameEngine.updateCarStatTexts(GameEngine.carSettings[0]);
                            GameEngine.glyphCursor.animData = GameEngine.spriteSets[1];
                            GameEngine.glyphCursor.palette = 0;
                            for (index = 17; index < 21; index++) {
                                temp = 0 + index - 17;
                                GameEngine.infoImages[index] = GameEngine.createTextImage(GameEngine.infoLines[temp], 1, 20);
                            }
                        }
                        for (index = 0; index < 4; index++) {
                            GameEngine.drawImage(GameEngine.infoImages[13 + index], 80,
                                    102 + GameEngine.charMetrics[1][1] * index, 24);
                            GameEngine.drawImage(GameEngine.infoImages[17 + index], 80 + GameEngine.charMetrics[0][2],
                                    102 + GameEngine.charMetrics[1][1] * index, 20);
                        }
                        GameEngine.drawImage(GameEngine.infoImages[21], 128, 141, 24);
                    }
                } catch (Exception ex) {}
                // isDirty lasts only one frame.
                GameEngine.isDirty = false;
                // Keys are read only after the slide-in counter goes negative.
                if (GameEngine.levelIndex < 0) {
                    // Slot 7 is left out of this test, so a slot 7 press falls to the category
                    // step below together with slots 3 and 4.
                    if (GameEngine.keyStates[3] >= 0 && GameEngine.keyStates[4] >= 0 && GameEngine.keyStates[7] >= 0) {
                        if (GameEngine.keyStates[1] >= 0 && GameEngine.keyStates[2] >= 0) {
                            if (GameEngine.keyStates[8] < 0) {
                                // Slot 8 starts the race only when the upgrade screen was reached
                                // from the car confirmation; from the garage it does nothing.
                                if (GameEngine.bonusTable[GameEngine.stackDepth - 1] == 13) {
                                    GameEngine.hintKey = 41;
                                    GameEngine.encodePartBits();
                                    GameEngine.enterSubMenu();
                                    GameEngine.playMusic(3, 1);
                                }
                            } else if (GameEngine.keyStates[9] < 0) {
                                // Back saves the setup first so the chosen parts are kept.
                                GameEngine.encodePartBits();
                                GameEngine.leaveSubMenu();
                                GameEngine.playMusic(3, 1);
                            }
                        } else {
                            // Slot 1 or 2 moves through the owned parts of the current category.
                            temp = GameEngine.carSettings[0];
                            partSelect: {
                                // Up from a part above 0: if the part above is not owned, the
                                // search runs from slot 3 downwards for a part that exists and is
                                // owned, and break partSelect skips the decrement. Example: at
                                // part 2 with part 1 unowned and part 3 owned, the result is 3.
                                // Otherwise it steps up by one.
                                if (GameEngine.keyStates[1] < 0 && GameEngine.subCursor > 0) {
                                    if (GameEngine.subCursor <= 0
                                            || (GameEngine.primaryMasks[temp] & 1 << (GameEngine.cursor << 2) + GameEngine.subCursor - 1) == 0) {
                                        // Wrap to the last owned part
                                        GameEngine.subCursor = 3;
                                        while (true) {
                                            if (GameEngine.carData[GameEngine.carSettings[0]][(GameEngine.cursor << 2) + 1 + GameEngine.subCursor][0] != 65535
                                                    && (GameEngine.primaryMasks[temp] & 1 << (GameEngine.cursor << 2) + GameEngine.subCursor) != 0) {
                                                break partSelect;
                                            }
                                            GameEngine.subCursor--;
                                        }
                                    }
                                    GameEngine.subCursor--;
                                } else {
                                    // Reaching here with slot 2 up means slot 1 was pressed at
                                    // part 0; the frame's handling ends without moving, so the
                                    // list does not wrap upward from the top.
                                    if (GameEngine.keyStates[2] >= 0) {
                                        break outer;
                                    }
                                    // Down steps to the next part if it exists and is owned,
                                    // otherwise wraps to part 0.
                                    if (GameEngine.subCursor < 3
                                            && GameEngine.carData[GameEngine.carSettings[0]][(GameEngine.cursor << 2) + 1 + GameEngine.subCursor + 1][0] != 65535
                                            && (GameEngine.primaryMasks[temp] & 1 << (GameEngine.cursor << 2) + GameEngine.subCursor + 1) != 0) {
                                        GameEngine.subCursor++;
                                    } else {
                                        GameEngine.subCursor = 0;
                                    }
                                }
                            }
                            // Each category keeps its choice in carSettings[4 + category], so
                            // category 0 uses carSettings[4], the same slot the garage color
                            // cycling writes.
                            GameEngine.carSettings[4 + GameEngine.cursor] = GameEngine.subCursor;
                            GameEngine.savedValues[temp] &= ~(1 << (GameEngine.cursor << 2) + GameEngine.subCursor);
                            // Only categories 0, 2 and 3 reload images; for 2 and 3 part 0 loads
                            // nothing and part n loads variant n - 1 from carImageIds columns 3
                            // and 2 respectively.
                            if (GameEngine.cursor == 0) {
                                GameEngine.createFrameImage(GameEngine.carImageIds[temp][0], GameEngine.subCursor, 1);
                            } else if (GameEngine.cursor == 2 && GameEngine.subCursor != 0) {
                                GameEngine.createFrameImage(GameEngine.carImageIds[temp][3], GameEngine.subCursor - 1, 1);
                            } else if (GameEngine.cursor == 3 && GameEngine.subCursor != 0) {
                                GameEngine.createFrameImage(GameEngine.carImageIds[temp][2], GameEngine.subCursor - 1, 1);
                            }
                            GameEngine.isDirty = true;
                            for (index = 0; index < GameEngine.infoLines.length; index++)
                                GameEngine.infoLines[index] = null;
                            System.gc();
                        }
                    } else {
                        // A category change skips categories with no parts, wrapping over 0 to 7,
                        // then restores the stored choice, restarts the slide with levelIndex 11
                        // and drops the cached stats and part images.
                        if (GameEngine.keyStates[3] < 0) {
                            GameEngine.cursor = GameEngine.cursor == 0 ? 7 : GameEngine.cursor - 1;
                            while (GameEngine.carData[GameEngine.carSettings[0]][(GameEngine.cursor << 2) + 1][0] == 65535)
                                GameEngine.cursor = GameEngine.cursor == 0 ? 7 : GameEngine.cursor - 1;
                        } else {
                            GameEngine.cursor = GameEngine.cursor == 7 ? 0 : GameEngine.cursor + 1;
                            while (GameEngine.carData[GameEngine.carSettings[0]][(GameEngine.cursor << 2) + 1][0] == 65535)
                                GameEngine.cursor = GameEngine.cursor == 7 ? 0 : GameEngine.cursor + 1;
                        }
                        GameEngine.subCursor = GameEngine.carSettings[4 + GameEngine.cursor];
                        GameEngine.levelIndex = 11;
                        for (index = 0; index < GameEngine.infoLines.length; index++)
                            GameEngine.infoLines[index] = null;
                        for (index = 9; index < 13; index++)
                            GameEngine.infoImages[index] = null;
                        System.gc();
                    }
                }
                break;
            // Builds track selection images: 0 to 7 names (tracks at or above powerTier get the
            // prefix and palette 1), 8 to 15 highlighted names, 16 to 23 textStrings 138 to 145,
            // 24 to 31 a textStrings[163] line, 32 to 39 a textStrings[162] line with the string
            // picked by bonusIds, 40 money. One try covers the whole setup, so a failure skips the
            // rest but still reaches the display state.
            case 17:
                try {
                    GameEngine.playMusic(0, 1);
                    GameEngine.infoImages = new Image[41];
                    for (index = 0; index < 8; index++) {
                        if (index < GameEngine.powerTier) {
                            GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                            GameEngine.glyphCursor.palette = 0;
                        } else {
                            GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                            GameEngine.glyphCursor.palette = 1;
                        }
                        temp = 130 + index;
                        if (index < GameEngine.powerTier) {
                            GameEngine.infoImages[index] = GameEngine.renderTextImage(
                                    GameEngine.textStrings[temp],
                                    0,
                                    20);
                        } else {
                            String s = "~ " +
                                    new String(GameEngine.textStrings[temp]);
                            GameEngine.infoImages[index] = GameEngine.createTextImage(
                                    s,
                                    0,
                                    20);
                        }
                    }
                    GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                    GameEngine.glyphCursor.palette = 2;
                    for (index = 8; index < 16; index++) {
                        temp = 130 + index - 8;
                        GameEngine.infoImages[index] = GameEngine.renderTextImage(
                                GameEngine.textStrings[temp],
                                0,
                                20);
                    }
                    GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                    GameEngine.glyphCursor.palette = 2;
                    for (index = 16; index < 24; index++) {
                        temp = 138 + index - 16;
                        GameEngine.infoImages[index] = GameEngine.renderTextImage(
                                GameEngine.textStrings[temp],
                                0,
                                20);
                    }
                    GameEngine.glyphCursor.animData = GameEngine.spriteSets[1];
                    GameEngine.glyphCursor.palette = 0;
                    // useMetric picks between two sets of eight strings, 146 to 153 or 154 to 161.
                    for (index = 24; index < 32; index++) {
                        if (GameEngine.useMetric)
                            temp = 146 + index - 24;
                        else
                            temp = 154 + index - 24;
                        String s = new String(GameEngine.textStrings[163]) +
                                " : " +
                                new String(GameEngine.textStrings[temp]);
                        GameEngine.infoImages[index] = GameEngine.createTextImage(
                                s,
                                1,
                                20);
                    }
                    GameEngine.glyphCursor.animData = GameEngine.spriteSets[1];
                    GameEngine.glyphCursor.palette = 0;
                    for (index = 32; index < 40; index++) {
                        temp = 91 + GameEngine.bonusIds[index - 32];
                        String s = new String(GameEngine.textStrings[162]) +
                                " : " +
                                new String(GameEngine.textStrings[temp]);
                        GameEngine.infoImages[index] = GameEngine.createTextImage(
                                s,
                                1,
                                20);
                    }
                    GameEngine.glyphCursor.animData = GameEngine.spriteSets[2];
                    GameEngine.glyphCursor.palette = 0;
                    GameEngine.infoImages[40] = GameEngine.createTextImage(
                            GameEngine.highScore + " $",
                            2,
                            20);
                    // Loads preview image group 44; group 44 + track is freed and rebuilt as the
                    // cursor moves.
                    GameEngine.createFrameImage(44, 0, 1);
                } catch (Exception ex) {}
                GameEngine.clearKeys();
                GameEngine.hintKey = 18;
            case 18:
                // Track selection
                try {
                    if (GameEngine.hudVisible) GameEngine.playMusic(0, 1);
                    GameEngine.setClipRect(0, 0, 128, 160);
                    // The static parts are redrawn only on levelIndex 0 or below, on 10, or on a
                    // forced redraw; during the slide only the preview strip and the label at 16 +
                    // cursor change.
                    if (GameEngine.levelIndex <= 0 || GameEngine.levelIndex == 10 || GameEngine.hudVisible) {
                        GameEngine.graphics.setColor(0);
                        GameEngine.fillClippedRect(0, 0, 128, 8);
                        GameEngine.fillClippedRect(0, 157, 128, 13);
                        GameEngine.drawImage(GameEngine.frameImages[2][0], 64, 21, 17);
                        GameEngine.drawSeparator(0, 150);
                        GameEngine.drawSoftKeys(94, 98);
                        GameEngine.drawSeparator(0, 4);
                        GameEngine.drawSeparator(0, 38);
                        GameEngine.drawSeparator(0, 124);
                        GameEngine.drawSeparator(0, 140);
                    }
                    // After the slide, frameImages[5 + cursor] is drawn unmoved.
                    if (GameEngine.levelIndex <= 0) {
                        GameEngine.drawImage(GameEngine.frameImages[5 + GameEngine.cursor][0], 0, 6, 20);
                    } else {
                        // Slide between the previous and the current track preview
                        GameEngine.setClipRect(0, 6, 128, 31);
                        int frameBase;
                        int frameStep;
                        // Slide offset from levelIndex 11 down to 1; paused marks a move to the
                        // previous track and runs the slide the other way. With paused, levelIndex
                        // 11 gives 31 and levelIndex 4 gives 4 * 31 / 11 = 11; otherwise 31 minus
                        // those. Both previews are drawn against y = 6 + offset inside the
                        // 31-pixel clip.
                        if (GameEngine.paused) {
                            index = GameEngine.levelIndex * 31 / 11;
                            sortIndex = 5 + (GameEngine.cursor == 7 ? 0 : GameEngine.cursor + 1);
                            frameBase = 5;
                            frameStep = GameEngine.cursor;
                        } else {
                            index = 31 - GameEngine.levelIndex * 31 / 11;
                            sortIndex = 5 + GameEngine.cursor;
                            frameBase = 5;
                            frameStep = GameEngine.cursor == 0 ? 7 : GameEngine.cursor - 1;
                        }
                        lineY = frameBase + frameStep;
                        GameEngine.drawImage(GameEngine.frameImages[sortIndex][0], 0, 6 + index, 36);
                        GameEngine.drawImage(GameEngine.frameImages[lineY][0], 0, 6 + index, 20);
                        GameEngine.setClipRect(0, 0, 128, 160);
                    }
                    GameEngine.drawImage(GameEngine.infoImages[16 + GameEngine.cursor], 124, 37, 10);
                    if (GameEngine.levelIndex <= 0 || GameEngine.levelIndex == 10 || GameEngine.hudVisible) {
                        // The last drawTextLine argument is false while the cursor is on a locked
                        // track.
                        GameEngine.drawMenuHighlight(7, 46, GameEngine.charMetrics[0][1], GameEngine.cursor < GameEngine.powerTier);
                        GameEngine.drawImage(GameEngine.infoImages[40], 128, 141, 24);
                        GameEngine.drawImage(GameEngine.infoImages[32 + GameEngine.cursor], 18, 123, 20);
                        GameEngine.drawImage(GameEngine.infoImages[24 + GameEngine.cursor], 18, 130, 20);
                        // Looking at a track clears its new flag; flagged tracks blink a marker
                        // every two frames.
                        if ((GameEngine.boostLevel & 1 << GameEngine.cursor) != 0)
                            GameEngine.boostLevel &= ~(1 << GameEngine.cursor);
                        for (index = 0; index < 8; index++) {
                            // Only unlocked tracks use the highlighted copy; locked ones are drawn
                            // 9 pixels further left.
                            temp = index == GameEngine.cursor && index < GameEngine.powerTier ? index + 8 : index;
                            if ((GameEngine.boostLevel & 1 << index) != 0 && (GameEngine.frameCounter & 2) != 0) {
                                GameEngine.enemySlot.animData = GameEngine.spriteSets[3];
                                GameEngine.enemySlot.setAnimation(14);
                                GameEngine.enemySlot.drawFrame(8, 46 + GameEngine.charMetrics[0][1] * index);
                            }
                            GameEngine.drawImage(GameEngine.infoImages[temp],
                                    18 - (index < GameEngine.powerTier ? 0 : 9),
                                    46 + GameEngine.charMetrics[0][1] * index, 6);
                        }
                        // Unlocked tracks also show sprite frame 15 + track, at x 122 for track 5
                        // and 130 otherwise.
                        if (GameEngine.cursor < GameEngine.powerTier) {
                            GameEngine.enemySlot.animData = GameEngine.spriteSets[3];
                            GameEngine.enemySlot.setAnimation(15 + GameEngine.cursor);
                            if (GameEngine.cursor == 5)
                                GameEngine.enemySlot.drawFrame(122, 55);
                            else
                                GameEngine.enemySlot.drawFrame(130, 55);
                        }
                    }
                } catch (Exception ex) {}
                // temp keeps the cursor from before menuInput can move it, so the old preview
                // group 44 + temp can be freed.
                temp = GameEngine.cursor;
                // Only unlocked tracks can be chosen; the track goes to carSettings[1]. Mode 3
                // goes straight to loading (41), other modes to the garage (11).
                if ((index = GameEngine.handleMenuInput(8, 3)) > 0 && GameEngine.cursor < GameEngine.powerTier) {
                    GameEngine.carSettings[1] = GameEngine.cursor;
                    if (GameEngine.carSettings[2] == 3)
                        GameEngine.hintKey = 41;
                    else
                        GameEngine.hintKey = 11;
                    GameEngine.boostLevel &= ~(1 << GameEngine.cursor);
                    GameEngine.enterSubMenu();
                    break;
                }
                if (index < 0) {
                    GameEngine.clearFrameImages(44 + temp);
                    System.gc();
                    GameEngine.leaveSubMenu();
                    break;
                }
                // Neither slot 1 nor 2: nothing more this frame. Otherwise the cursor moved, so
                // the preview groups are swapped, the slide restarts and paused is set for a slot
                // 1 move.
                if (GameEngine.keyStates[1] >= 0 && GameEngine.keyStates[2] >= 0)
                    break;
                GameEngine.levelIndex = 11;
                GameEngine.clearFrameImages(44 + temp);
                GameEngine.createFrameImage(44 + GameEngine.cursor, 0, 1);
                System.gc();
                if (GameEngine.keyStates[1] < 0) {
                    GameEngine.paused = true;
                    break;
                }
                GameEngine.paused = false;
                break;
            // Builds stake images: 0 to 2 are prices[0..2] with " $", 3 to 5 the same in the
            // highlight palette, and with index left at 6 by the loop, slot 6 the caption from
            // textStrings[45].
            case 19:
                GameEngine.playMusic(0, 1);
                GameEngine.infoImages = new Image[7];
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                GameEngine.glyphCursor.palette = 0;
                for (index = 0; index < 3; index++) {
                    String s = "" +
                            GameEngine.prices[index] +
                            " $";
                    GameEngine.infoImages[index] = GameEngine.createTextImage(
                            s,
                            0,
                            20);
                }
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                GameEngine.glyphCursor.palette = 2;
                for (index = 3; index < 6; index++) {
                    String s = "" +
                            GameEngine.prices[index - 3] +
                            " $";
                    GameEngine.infoImages[index] = GameEngine.createTextImage(
                            s,
                            0,
                            20);
                }
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                GameEngine.glyphCursor.palette = 0;
                GameEngine.infoImages[index] = GameEngine.renderTextImage(
                        GameEngine.textStrings[45], 0, 20);
                GameEngine.clearKeys();
                GameEngine.hintKey = 20;
                GameEngine.levelIndex = 11;
            case 20:
                // Stake selection
                if (GameEngine.hudVisible) GameEngine.playMusic(0, 1);
                GameEngine.setClipRect(0, 0, 128, 160);
                GameEngine.graphics.setColor(0);
                GameEngine.fillClippedRect(0, 0, 128, 16);
                GameEngine.fillClippedRect(0, 144, 128, 16);
                GameEngine.drawImage(GameEngine.frameImages[2][0], 64, 0, 17);
                GameEngine.drawSeparator(0, 150);
                GameEngine.drawSoftKeys(94, 98);
                if (GameEngine.levelIndex < 1)
                    GameEngine.drawMenuHighlight(4, 78, GameEngine.charMetrics[0][1] + 6, true);
                GameEngine.drawImage(GameEngine.infoImages[6], 64, 49, 17);
                for (index = 0; index < 3; index++) {
                    temp = index == GameEngine.cursor ? index + 3 : index;
                    GameEngine.drawImage(GameEngine.infoImages[temp], 15 + GameEngine.getMenuScrollY(index),
                            78 + (GameEngine.charMetrics[0][1] + 6) * index, 6);
                }
                // The chosen stake index goes to carSettings[3]; the payout later reads
                // prices[carSettings[3]]. The garage (11) follows.
                if ((index = GameEngine.handleMenuInput(3, 3)) > 0) {
                    GameEngine.hintKey = 11;
                    GameEngine.carSettings[3] = GameEngine.cursor;
                    GameEngine.enterSubMenu();
                    break;
                }
                if (index < 0) GameEngine.leaveSubMenu();
                break;
            // Build variants 7, 10 and 8 show three option rows, others four; the fourth row is
            // the pakOffset choice.
            case 21:
                if (GameMIDlet.buildVariant == 7 ||
                        GameMIDlet.buildVariant == 10 ||
                        GameMIDlet.buildVariant == 8)
                    GameEngine.menuSize = 3;
                else
                    GameEngine.menuSize = 4;
                GameEngine.playMusic(0, 1);
                GameEngine.infoImages = new Image[38];
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                GameEngine.glyphCursor.palette = 0;
                // Images 0 to 18 are textStrings 17 to 35 and 19 to 37 their highlighted copies,
                // so a selected label or value is found by adding 19.
                for (index = 0; index < 19; index++) {
                    temp = 17 + index;
                    GameEngine.infoImages[index] = GameEngine.renderTextImage(
                            GameEngine.textStrings[temp],
                            0,
                            20);
                }
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                GameEngine.glyphCursor.palette = 2;
                for (index = 19; index < 38; index++) {
                    temp = 17 + index - 19;
                    GameEngine.infoImages[index] = GameEngine.renderTextImage(
                            GameEngine.textStrings[temp],
                            0,
                            20);
                }
                GameEngine.clearKeys();
                GameEngine.hintKey = 22;
            case 22:
                // Options
                if (GameEngine.hudVisible) GameEngine.playMusic(0, 1);
                GameEngine.setClipRect(0, 0, 128, 160);
                GameEngine.graphics.setColor(0);
                GameEngine.fillClippedRect(0, 0, 128, 16);
                GameEngine.fillClippedRect(0, 144, 128, 16);
                GameEngine.drawImage(GameEngine.frameImages[2][0], 64, 0, 17);
                GameEngine.drawSeparator(0, 150);
                GameEngine.drawSoftKeys(94, -1);
                GameEngine.drawMenuHighlight(-1, 62, GameEngine.charMetrics[0][1] + 6, false);
                for (index = 0; index < GameEngine.menuSize; index++) {
                    temp = index == GameEngine.cursor ? index + 19 : index;
                    GameEngine.drawImage(GameEngine.infoImages[temp], 10,
                            62 + (GameEngine.charMetrics[0][1] + 6) * index, 6);
                    switch (index) {
                        case 0:
                            // Value image indexes: row 0 uses 17 or 18 by useMetric (36 or 37 when
                            // selected), rows 1 and 2 use 11 or 12 by hintsOn or hasTarget (30 or
                            // 31), row 3 uses 4 + pakOffset (23 + pakOffset), so pakOffset 0 to 6
                            // covers images 4 to 10.
                            temp = (index == GameEngine.cursor ? 36 : 17) + (GameEngine.useMetric ? 0 : 1);
                            break;
                        case 1:
                            temp = (index == GameEngine.cursor ? 30 : 11) + (GameEngine.hintsOn ? 1 : 0);
                            break;
                        case 2:
                            temp = (index == GameEngine.cursor ? 30 : 11) + (GameEngine.hasTarget ? 1 : 0);
                            break;
                        case 3:
                            temp = (index == GameEngine.cursor ? 23 : 4) + GameEngine.pakOffset;
                            break;
                        default:
                            break;
                    }
                    if (index != GameEngine.cursor) {
                        GameEngine.drawImage(GameEngine.infoImages[temp], 118,
                                62 + (GameEngine.charMetrics[0][1] + 6) * index, 10);
                    } else {
                        // Selected value is framed by the left and right arrows
                        GameEngine.enemySlot.animData = GameEngine.spriteSets[3];
                        // The selected value is laid out right to left from x 118: right arrow,
                        // then the value shifted left by the arrow width minus one character
                        // width, then the left arrow a value width plus one character width
                        // further left.
                        spare = 118;
                        GameEngine.enemySlot.setAnimation(1);
                        GameEngine.enemySlot.drawFrame(spare, 62 + (GameEngine.charMetrics[0][1] + 6) * index);
                        GameEngine.enemySlot.setFrameIndex(0);
                        spare -= GameEngine.enemySlot.frameWidth - GameEngine.charMetrics[0][2];
                        GameEngine.drawImage(GameEngine.infoImages[temp], spare,
                                62 + (GameEngine.charMetrics[0][1] + 6) * index, 10);
                        spare -= GameEngine.infoImages[temp].getWidth() + GameEngine.charMetrics[0][2];
                        GameEngine.enemySlot.setAnimation(0);
                        GameEngine.enemySlot.drawFrame(spare, 62 + (GameEngine.charMetrics[0][1] + 6) * index);
                    }
                }
                // Back also saves the settings with persistGame(true).
                if ((index = GameEngine.handleMenuInput(GameEngine.menuSize, 2)) < 0) {
                    GameEngine.leaveSubMenu();
                    GameEngine.persistGame(true);
                    break;
                }
                // A value changes on a selection or on slot 3 or 4; a lastKeyCode of -6 blocks
                // changes.
                if (index <= 0 && GameEngine.keyStates[3] >= 0 && GameEngine.keyStates[4] >= 0
                        || GameEngine.lastKeyCode == -6)
                    break;
                // Every branch ends with break outer, so this case never falls into state 23.
                switch (GameEngine.cursor) {
                    case 0:
                        GameEngine.useMetric = !GameEngine.useMetric;
                        break outer;
                    case 1:
                        // Row 1: turning hintsOn on starts music 0, turning it off stops the
                        // music.
                        if (GameEngine.hintsOn = !GameEngine.hintsOn) {
                            GameEngine.playMusic(0, 1);
                            break outer;
                        }
                        GameEngine.stopMusic();
                        break outer;
                    case 2:
                        // Row 2: turning hasTarget on vibrates for 500 ms.
                        if (GameEngine.hasTarget = !GameEngine.hasTarget)
                            GameEngine.vibrate(500);
                        break outer;
                    case 3:
                        // Row 3: variants 6 and 9 cycle pakOffset over 0 to 6 (slot 3 down,
                        // otherwise up); every variant then reloads text table 0 and returns to
                        // state 21 so all option images are rebuilt in the new text.
                        if (GameMIDlet.buildVariant == 6 || GameMIDlet.buildVariant == 9) {
                            if (GameEngine.keyStates[3] < 0) {
                                if (--GameEngine.pakOffset < 0)
                                    GameEngine.pakOffset = 6;
                            } else if (++GameEngine.pakOffset >= 7) {
                                GameEngine.pakOffset = 0;
                            }
                        }
                        GameEngine.textStrings = GameEngine.loadTextTable(0);
                        GameEngine.hintKey = 21;
                        break outer;
                    default:
                        break outer;
                }
            // Result setup for mode 0 (23), mode 2 (27) and mode 3 (29). cellValues holds count
            // and amount pairs at 2i and 2i + 1 for items 0 to 7, further amounts at 16 to 20, the
            // penalty at 21, the placing at 22 and the total at 23. Row i gets a label at 4 + 2i
            // and an amount at 5 + 2i; rows with a zero value stay null.
            case 23:
            case 27:
            case 29:
                GameEngine.playMusic(0, 1);
                GameEngine.cursor = 0;
                GameEngine.stackDepth = 0;
                GameEngine.bonusTable[GameEngine.stackDepth] = GameEngine.hintKey;
                GameEngine.infoImages = new Image[32];
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                GameEngine.glyphCursor.palette = 0;
                GameEngine.infoImages[0] = GameEngine.renderTextImage(
                        GameEngine.textStrings[56], 0, 20);
                GameEngine.infoImages[2] = GameEngine.renderTextImage(
                        GameEngine.textStrings[59], 0, 20);
                // The second heading is textStrings[57] with the placing text textStrings[80 +
                // cellValues[22]], or textStrings[62] alone in mode 3.
                if (GameEngine.hintKey != 29) {
                    index = GameEngine.cellValues[22];
                    GameEngine.glyphCursor.animData = GameEngine.spriteSets[1];
                    GameEngine.glyphCursor.palette = 2;
                    GameEngine.infoImages[1] = GameEngine.createTextImage(new String(
                            GameEngine.textStrings[57]) +
                            " " +
                            new String(
                                    GameEngine.textStrings[80 + index]), 1, 20);
                } else {
                    GameEngine.glyphCursor.animData = GameEngine.spriteSets[1];
                    GameEngine.glyphCursor.palette = 2;
                    GameEngine.infoImages[1] = GameEngine.renderTextImage(GameEngine.textStrings[62], 1, 20);
                }
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[2];
                GameEngine.glyphCursor.palette = 0;
                GameEngine.infoImages[3] = GameEngine.createTextImage(
                        GameEngine.cellValues[23] + " $",
                        2,
                        20);
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[1];
                GameEngine.glyphCursor.palette = 0;
                for (index = 0; index < 8; index++) {
                    // Example: cellValues[6] = 2 and cellValues[7] = 3000 make row 3 read
                    // textStrings[66] + " X 2 :" in slot 10 and "3000 $" in slot 11. Mode 3
                    // relabels rows 0 and 5 with textStrings 77 and 78.
                    if (GameEngine.cellValues[index << 1] != 0) {
                        if (GameEngine.hintKey == 29 && index == 0)
                            temp = 77;
                        else if (GameEngine.hintKey == 29 && index == 5)
                            temp = 78;
                        else
                            temp = 63 + index;
                        String s = new String(GameEngine.textStrings[temp]) +
                                " X " +
                                GameEngine.cellValues[index << 1] +
                                " :";
                        GameEngine.infoImages[4 + (index << 1)] = GameEngine.createTextImage(s, 1, 20);
                        GameEngine.infoImages[4 + (index << 1) + 1] = GameEngine.createTextImage(
                                GameEngine.cellValues[(index << 1) + 1] + " $",
                                1,
                                20);
                    }
                }
                // Rows 8 to 12 come from cellValues[16..20]; mode 3 relabels row 12 with
                // textStrings[79].
                for (index = 8; index < 13; index++) {
                    if (GameEngine.cellValues[16 + (index - 8)] != 0) {
                        if (GameEngine.hintKey == 29 && index == 12)
                            temp = 79;
                        else
                            temp = 71 + index - 8;
                        String s = new String(GameEngine.textStrings[temp]) +
                                " :";
                        GameEngine.infoImages[4 + (index << 1)] = GameEngine.createTextImage(s, 1, 20);
                        GameEngine.infoImages[4 + (index << 1) + 1] = GameEngine.createTextImage(
                                GameEngine.cellValues[16 + index - 8] + " $",
                                1,
                                20);
                    }
                }
                // Row 13 (slots 30 and 31) is the penalty, shown with a minus sign.
                if (GameEngine.cellValues[21] != 0) {
                    String s = new String(GameEngine.textStrings[76]) +
                            " :";
                    GameEngine.infoImages[30] = GameEngine.createTextImage(s, 1, 20);
                    GameEngine.infoImages[31] = GameEngine.createTextImage(
                            "-" +
                                    GameEngine.cellValues[21] +
                                    " $",
                            1,
                            20);
                }
                System.gc();
                // Mode 2 never lists row 0.
                if (GameEngine.hintKey == 27) {
                    GameEngine.infoImages[4] = null;
                    GameEngine.infoImages[5] = null;
                }
                // The cursor moves to the first row that exists, wrapping after 13.
                while (GameEngine.infoImages[4 + (GameEngine.cursor << 1)] == null)
                    GameEngine.cursor = GameEngine.cursor == 13 ? 0 : GameEngine.cursor + 1;
                // lapCount 1 selects image group 55 here and sprite frame 5 in the display state.
                GameEngine.lapCount = 1;
                GameEngine.createFrameImage(2, 1, 1);
                System.gc();
                GameEngine.createFrameImage(54 + GameEngine.lapCount, 0, 1);
                System.gc();
                // Mode 3 shows a fixed sprite instead of the player's car, so it loads group 113
                // instead of applying car parts.
                if (GameEngine.hintKey != 29) {
                    GameEngine.loadCarParts();
                    System.gc();
                } else {
                    GameEngine.createFrameImage(113, 0, 1);
                    System.gc();
                }
                GameEngine.clearKeys();
                // Each setup state moves to its matching display state, one higher.
                if (GameEngine.hintKey == 23)
                    GameEngine.hintKey = 24;
                else if (GameEngine.hintKey == 27)
                    GameEngine.hintKey = 28;
                else if (GameEngine.hintKey == 29)
                    GameEngine.hintKey = 30;
            case 24:
            case 28:
            case 30:
                // Race results with the earnings breakdown
                if (GameEngine.hudVisible) GameEngine.playMusic(0, 1);
                GameEngine.setClipRect(0, 0, 128, 160);
                GameEngine.drawImage(GameEngine.frameImages[2][0], 64, -11, 17);
                GameEngine.enemySlot.animData = GameEngine.spriteSets[4];
                GameEngine.enemySlot.setAnimation(4 + GameEngine.lapCount);
                GameEngine.enemySlot.drawFrame(64, 72);
                GameEngine.graphics.setColor(0);
                GameEngine.fillClippedRect(0, 0, 128, 18);
                GameEngine.fillClippedRect(0, 117, 128, 43);
                GameEngine.drawSeparator(0, 150);
                GameEngine.drawSoftKeys(-1, 95);
                GameEngine.drawSeparator(0, 18);
                GameEngine.drawSeparator(0, 93);
                GameEngine.drawSeparator(0, 116);
                GameEngine.drawSeparator(0, 133);
                GameEngine.graphics.setColor(2894892);
                GameEngine.fillClippedRect(0, 95, 128, 20);
                GameEngine.drawImage(GameEngine.infoImages[0], 64, -2, 17);
                GameEngine.drawImage(GameEngine.infoImages[1], 64, 6, 17);
                GameEngine.drawImage(GameEngine.infoImages[2], 64, 141, 10);
                GameEngine.drawImage(GameEngine.infoImages[3], 66, 142, 6);
                // Mode 3 results draw frame 1 of spriteSets[41] where other modes draw the
                // player's car.
                if (GameEngine.hintKey != 30) {
                    GameEngine.drawCar(GameEngine.carSettings[0], 64, 104);
                } else {
                    GameEngine.enemySlot.animData = GameEngine.spriteSets[41];
                    GameEngine.enemySlot.setAnimation(1);
                    GameEngine.enemySlot.drawFrame(64, 104);
                }
                GameEngine.enemySlot.animData = GameEngine.spriteSets[3];
                GameEngine.enemySlot.setAnimation(0);
                GameEngine.enemySlot.drawFrame(6, 124);
                GameEngine.enemySlot.setAnimation(1);
                GameEngine.enemySlot.drawFrame(122, 124);
                GameEngine.drawImage(GameEngine.infoImages[4 + (GameEngine.cursor << 1)], 6, 123, 6);
                GameEngine.drawImage(GameEngine.infoImages[4 + (GameEngine.cursor << 1) + 1], 122, 123, 10);
                // Slots 3 and 4 page through the rows, wrapping over 0 to 13 and skipping null
                // rows.
                if (GameEngine.keyStates[3] < 0) {
                    GameEngine.cursor = GameEngine.cursor == 0 ? 13 : GameEngine.cursor - 1;
                    while (GameEngine.infoImages[4 + (GameEngine.cursor << 1)] == null)
                        GameEngine.cursor = GameEngine.cursor == 0 ? 13 : GameEngine.cursor - 1;
                    break;
                }
                if (GameEngine.keyStates[4] < 0) {
                    GameEngine.cursor = GameEngine.cursor == 13 ? 0 : GameEngine.cursor + 1;
                    while (GameEngine.infoImages[4 + (GameEngine.cursor << 1)] == null)
                        GameEngine.cursor = GameEngine.cursor == 13 ? 0 : GameEngine.cursor + 1;
                    break;
                }
                // Continuing needs slot 7 or 8.
                if (GameEngine.keyStates[7] >= 0 && GameEngine.keyStates[8] >= 0)
                    break;
                // cellValues[24..27] count unlocks. With none, return to the main menu stack (with
                // mode selection on top unless this was a quick race) and free the race images;
                // otherwise show the unlock screen (31) on a stack based on it.
                if (GameEngine.cellValues[24] == 0 && GameEngine.cellValues[26] == 0
                        && GameEngine.cellValues[27] == 0 && GameEngine.cellValues[25] == 0) {
                    GameEngine.enemySlot.frameImage = null;
                    GameEngine.enemySlot.animData = null;
                    index = GameEngine.carSettings[0];
                    GameEngine.clearFrameImages(56 + (index << 1));
                    GameEngine.clearFrameImages(54 + GameEngine.lapCount);
                    GameEngine.clearFrameImages(113);
                    GameEngine.hintKey = 7;
                    GameEngine.enterSubMenu();
                    GameEngine.stackDepth = 0;
                    GameEngine.bonusTable[GameEngine.stackDepth] = GameEngine.hintKey;
                    GameEngine.savedCursors[GameEngine.stackDepth] = 0;
                    if (!GameEngine.introSkipped) {
                        GameEngine.hintKey = 9;
                        GameEngine.enterSubMenu();
                    }
                    break;
                }
                GameEngine.hintKey = 31;
                GameEngine.enterSubMenu();
                GameEngine.stackDepth = 0;
                GameEngine.bonusTable[GameEngine.stackDepth] = GameEngine.hintKey;
                GameEngine.savedCursors[GameEngine.stackDepth] = 0;
                break;

            // Result screen for mode 1: one page with the heading, placing, total and the
            // textStrings[60] and [61] captions, with no item breakdown.
            case 25:
                GameEngine.cursor = 0;
                GameEngine.stackDepth = 0;
                GameEngine.bonusTable[GameEngine.stackDepth] = GameEngine.hintKey;
                GameEngine.infoImages = new Image[5];
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                GameEngine.glyphCursor.palette = 0;
                GameEngine.infoImages[0] = GameEngine.renderTextImage(
                        GameEngine.textStrings[56],
                        0,
                        20);
                GameEngine.infoImages[2] = GameEngine.renderTextImage(
                        GameEngine.textStrings[60],
                        0,
                        20);
                GameEngine.infoImages[4] = GameEngine.renderTextImage(
                        GameEngine.textStrings[61],
                        0,
                        20);
                index = GameEngine.cellValues[22];
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[1];
                GameEngine.glyphCursor.palette = 2;
                GameEngine.infoImages[1] = GameEngine.createTextImage(
                        new String(
                                GameEngine.textStrings[57]) +
                                " " +
                                new String(
                                        GameEngine.textStrings[80 + index]),
                        1,
                        20);
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[2];
                GameEngine.glyphCursor.palette = 0;
                GameEngine.infoImages[3] = GameEngine.createTextImage(
                        GameEngine.cellValues[23] + " $",
                        2,
                        20);
                GameEngine.lapCount = 1;
                GameEngine.createFrameImage(2, 1, 1);
                System.gc();
                GameEngine.createFrameImage(54 + GameEngine.lapCount, 0, 1);
                System.gc();
                GameEngine.loadCarParts();
                System.gc();
                GameEngine.clearKeys();
                GameEngine.hintKey = 26;
            case 26:
                GameEngine.setClipRect(0, 0, 128, 160);
                GameEngine.drawImage(GameEngine.frameImages[2][0],
                        64,
                        -11,
                        17);
                GameEngine.enemySlot.animData = GameEngine.spriteSets[4];
                GameEngine.enemySlot.setAnimation(4 + GameEngine.lapCount);
                GameEngine.enemySlot.drawFrame(64, 72);
                GameEngine.graphics.setColor(0);
                GameEngine.fillClippedRect(0, 0, 128, 18);
                GameEngine.fillClippedRect(0, 117, 128, 43);
                GameEngine.drawSeparator(0, 150);
                GameEngine.drawSoftKeys(-1, 95);
                GameEngine.drawSeparator(0, 18);
                GameEngine.drawSeparator(0, 93);
                GameEngine.drawSeparator(0, 116);
                GameEngine.drawSeparator(0, 133);
                GameEngine.graphics.setColor(2894892);
                GameEngine.fillClippedRect(0, 95, 128, 20);
                GameEngine.drawImage(GameEngine.infoImages[0],
                        64,
                        -2,
                        17);
                GameEngine.drawImage(GameEngine.infoImages[1],
                        64,
                        6,
                        17);
                GameEngine.drawImage(GameEngine.infoImages[2],
                        64,
                        141,
                        10);
                GameEngine.drawImage(GameEngine.infoImages[3],
                        66,
                        142,
                        6);
                GameEngine.drawImage(GameEngine.infoImages[4],
                        64,
                        157,
                        17);
                GameEngine.drawCar(GameEngine.carSettings[0], 64, 104);
                if (GameEngine.keyStates[7] >= 0 && GameEngine.keyStates[8] >= 0) {
                    break;
                }
                // Same exit rule as the other result screens, but image group 113 is not freed
                // here.
                if (GameEngine.cellValues[24]
                        != 0 || GameEngine.cellValues[26]
                        != 0 || GameEngine.cellValues[27]
                        != 0 ||
                        GameEngine.cellValues[25]
                        != 0) {
                    GameEngine.hintKey = 31;
                    GameEngine.enterSubMenu();
                    GameEngine.stackDepth = 0;
                    GameEngine.bonusTable[GameEngine.stackDepth] = GameEngine.hintKey;
                    GameEngine.savedCursors[GameEngine.stackDepth] = 0;
                    break;
                }
                GameEngine.enemySlot.frameImage = null;
                GameEngine.enemySlot.animData = null;
                index = GameEngine.carSettings[0];
                GameEngine.clearFrameImages(56 + (index << 1));
                GameEngine.clearFrameImages(54 + GameEngine.lapCount);
                GameEngine.hintKey = 7;
                GameEngine.enterSubMenu();
                GameEngine.stackDepth = 0;
                GameEngine.bonusTable[GameEngine.stackDepth] = GameEngine.hintKey;
                GameEngine.savedCursors[GameEngine.stackDepth] = 0;
                if (!GameEngine.introSkipped) {
                    GameEngine.hintKey = 9;
                    GameEngine.enterSubMenu();
                }
                break;
            // Unlock notice: cellValues[24 + i] counts unlocks of kind i; a count of 1 uses the
            // singular textStrings[83 + i], larger counts the plural [87 + i], so 2 of kind 1
            // reads "2 " plus textStrings[88].
            case 31:
                GameEngine.infoImages = new Image[7];

                GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                GameEngine.glyphCursor.palette = 0;
                GameEngine.infoImages[0] = GameEngine.renderTextImage(
                        GameEngine.textStrings[56], 0, 20);
                GameEngine.infoImages[1] = GameEngine.renderTextImage(
                        GameEngine.textStrings[58], 0, 20);
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[2];
                GameEngine.glyphCursor.palette = 0;
                GameEngine.infoImages[2] = GameEngine.createTextImage(
                        GameEngine.highScore + " $",
                        2,
                        20);
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                GameEngine.glyphCursor.palette = 2;
                for (index = 0; index < 4; index++) {
                    temp = GameEngine.cellValues[24 + index];
                    if (temp != 0) {
                        String s = "" + temp + " ";
                        if (temp > 1) {
                            s += new String(GameEngine.textStrings[87 + index]);
                        } else {
                            s += new String(GameEngine.textStrings[83 + index]);
                        }
                        GameEngine.infoImages[3 + index] = GameEngine.createTextImage(
                                s, 0, 20);
                    }
                }

                GameEngine.playMusic(2, 1);
                GameEngine.clearKeys();
                GameEngine.hintKey = 32;
            case 32:
                GameEngine.setClipRect(0, 0, 128, 160);
                GameEngine.drawImage(GameEngine.frameImages[2][0],
                        64,
                        -21,
                        17);
                GameEngine.enemySlot.animData = GameEngine.spriteSets[4];
                GameEngine.enemySlot.setAnimation(4 + GameEngine.lapCount);
                GameEngine.enemySlot.drawFrame(64, 60);
                GameEngine.graphics.setColor(0);
                GameEngine.fillClippedRect(0, 0, 128, 8);
                GameEngine.fillClippedRect(0, 117, 128, 43);
                GameEngine.drawSeparator(0, 150);
                GameEngine.drawSoftKeys(-1, 95);
                GameEngine.drawSeparator(0, 8);
                GameEngine.drawSeparator(0, 94);
                GameEngine.drawSeparator(0, 142);
                GameEngine.graphics.setColor(2894892);
                GameEngine.fillClippedRect(0, 96, 128, 45);
                GameEngine.drawImage(GameEngine.infoImages[0],
                        64,
                        -2,
                        17);
                // Notices blink every two frames and stack without gaps where a kind is missing.
                if ((GameEngine.frameCounter & 2) != 0) {
                    for (index = 0, temp = 0; index < 4; index++)
                        if (GameEngine.infoImages[3 + index] != null) {
                            GameEngine.drawImage(GameEngine.infoImages[3 + index],
                                    64,
                                    102 + GameEngine.charMetrics[0][1] * temp,
                                    3);
                            temp++;
                        }
                }
                GameEngine.drawImage(GameEngine.infoImages[1],
                        64, 145,
                        10);
                GameEngine.drawImage(GameEngine.infoImages[2],
                        66, 146,
                        6);
                // Continuing returns to the main menu stack, with mode selection on top unless it
                // was a quick race.
                if (GameEngine.keyStates[7] >= 0 && GameEngine.keyStates[8] >= 0)
                    break;
                GameEngine.playMusic(3, 1);
                GameEngine.enemySlot.frameImage = null;
                GameEngine.enemySlot.animData = null;
                index = GameEngine.carSettings[0];
                GameEngine.clearFrameImages(56 + (index << 1));
                GameEngine.clearFrameImages(54 + GameEngine.lapCount);
                GameEngine.clearFrameImages(113);
                GameEngine.hintKey = 7;
                GameEngine.enterSubMenu();
                GameEngine.stackDepth = 0;
                GameEngine.bonusTable[GameEngine.stackDepth] = GameEngine.hintKey;
                GameEngine.savedCursors[GameEngine.stackDepth] = 0;
                if (!GameEngine.introSkipped) {
                    GameEngine.hintKey = 9;
                    GameEngine.enterSubMenu();
                }
                break;
            // Help entry: clear the screen, show an empty progress bar, unload stages and start
            // the seven-stage sprite load of state 34.
            case 33:
                GameEngine.stopMusic();
                GameEngine.setClipRect(0, 0, 128, 160);
                GameEngine.graphics.setColor(0);
                GameEngine.fillClippedRect(0, 0, 128, 160);
                drawTitle();
                GameEngine.drawProgressBar(64, 128, 0, 7);
                GameEngine.unloadStage(false);
                GameEngine.hudState = 0;
                GameEngine.hintKey = 34;
                break;
            case 34:
                GameEngine.stopMusic();
                // A forced redraw restarts the sprite load from stage 0.
                if (GameEngine.hudVisible) {
                    GameEngine.setClipRect(0, 0, 128, 160);
                    GameEngine.graphics.setColor(0);
                    GameEngine.fillClippedRect(0, 0, 128, 160);
                    drawTitle();
                    GameEngine.releaseResource();
                    GameEngine.hudState = 0;
                    GameEngine.releaseSprites();
                }
                // One of 7 stages per frame; after the last, help page 0 opens with its first
                // sprite set and levelIndex 2, so the page text is drawn on the next frame.
                GameEngine.loadStep(GameEngine.hudState++);
                GameEngine.drawProgressBar(64, 128, GameEngine.hudState, 7);
                GameEngine.panelDirty = true;
                if (GameEngine.hudState == 7) {
                    GameEngine.playMusic(0, 1);
                    GameEngine.clearKeys();
                    GameEngine.hintKey = 36;
                    GameEngine.cursor = 0;
                    GameEngine.levelIndex = 2;
                    GameEngine.primarySlot.animData = GameEngine.spriteSets[17];
                    GameEngine.primarySlot.setAnimation(32);
                    GameEngine.secondarySlot.finished = true;
                }
                break;
            // Leaving help frees level data and reloads all 19 stages through state 3, which
            // returns to the main menu with cursor 4.
            case 35:
                GameEngine.setClipRect(0, 0, 128, 160);
                GameEngine.graphics.setColor(0);
                GameEngine.fillClippedRect(0, 0, 128, 160);
                drawTitle();
                GameEngine.releaseSprites();
                GameEngine.hudState = 0;
                GameEngine.hintKey = 3;
                break;
            // Help pages 0 to 8 with no wrap. The text part is redrawn only when levelIndex is 1
            // (one frame after a page change sets it to 2) or on a forced redraw; the sprite strip
            // at y 95 to 131 is redrawn every frame.
            case 36:
                if (GameEngine.hudVisible) GameEngine.playMusic(0, 1);
                GameEngine.setClipRect(0, 0, 128, 160);
                if (GameEngine.levelIndex == 1 || GameEngine.hudVisible) {
                    GameEngine.graphics.setColor(0);
                    GameEngine.fillClippedRect(0, 0, 128, 16);
                    GameEngine.fillClippedRect(0, 144, 128, 16);
                    GameEngine.drawImage(GameEngine.frameImages[2][0],
                            64,
                            0,
                            17);
                    GameEngine.drawSeparator(0, 150);
                    GameEngine.drawSoftKeys(94, -1);
                    GameEngine.drawSeparator(0, 93);
                    GameEngine.drawSeparator(0, 132);
                    GameEngine.glyphCursor.animData = GameEngine.spriteSets[1];
                    GameEngine.glyphCursor.palette = 0;
                    // Page text is textStrings[36 + page], wrapped into a 100 by 53 area.
                    byte[] bs = GameEngine.wrapText(
                            GameEngine.textStrings[36 + GameEngine.cursor],
                            1,
                            100,
                            53);
                    GameEngine.drawTextBytes(bs, 1, 64, 62, 3);
                }
                GameEngine.setClipRect(0, 95, 128, 37);
                GameEngine.graphics.setColor(6579300);
                GameEngine.fillClippedRect(0, 95, 128, 37);
                // A hidden primary slot draws nothing and sets panelDirty, which sends this same
                // frame through the sprite assignment below.
                if (!GameEngine.primarySlot.finished) {
                    switch (GameEngine.cursor) {
                        case 5:
                        case 6:
                        case 7:
                            GameEngine.primarySlot.drawFrame(64, 115);
                            break;
                        case 8:
                            GameEngine.primarySlot.drawFrame(64, 107);
                            break;
                        default:
                            GameEngine.primarySlot.drawFrame(64, 109);
                            break;
                    }
                } else {
                    GameEngine.primarySlot.finished = false;
                    GameEngine.panelDirty = true;
                }
                // Sprites sit at y 115 on pages 5 to 7, 107 on page 8 and 109 otherwise.
                if (!GameEngine.secondarySlot.finished) {
                    switch (GameEngine.cursor) {
                        case 5:
                        case 6:
                        case 7:
                            GameEngine.secondarySlot.drawFrame(64, 115);
                            break;
                        case 8:
                            GameEngine.secondarySlot.drawFrame(64, 107);
                            break;
                        default:
                            GameEngine.secondarySlot.drawFrame(64, 109);
                            break;
                    }
                }
                if (GameEngine.levelIndex == 1 || GameEngine.hudVisible) {
                    GameEngine.setClipRect(0, 0, 128, 160);
                    GameEngine.enemySlot.animData = GameEngine.spriteSets[3];
                    // Arrows hide at the ends: no left arrow on page 0, no right arrow on page 8.
                    if (GameEngine.cursor != 0) {
                        GameEngine.enemySlot.setAnimation(0);
                        GameEngine.enemySlot.drawFrame(12, 64);
                    }
                    if (GameEngine.cursor != 8) {
                        GameEngine.enemySlot.setAnimation(1);
                        GameEngine.enemySlot.drawFrame(116, 64);
                    }
                }
                // With no page key and no pending sprite setup, only slot 9 is read, which leaves
                // help through state 35.
                if (GameEngine.keyStates[3] >= 0 && GameEngine.keyStates[4] >= 0 && !GameEngine.panelDirty) {
                    if (GameEngine.keyStates[9] < 0) {
                        GameEngine.hintKey = 35;
                        GameEngine.playMusic(3, 1);
                    }
                } else {
                    // Page moves clamp at 0 and 8 and set levelIndex 2 so the text redraws next
                    // frame; the switch then assigns the page's sprites, hiding the second slot on
                    // pages that use one sprite.
                    if (GameEngine.keyStates[3] < 0 || GameEngine.keyStates[4] < 0) {
                        GameEngine.levelIndex = 2;
                        if (GameEngine.keyStates[3] < 0)
                            GameEngine.cursor = GameEngine.cursor == 0 ? 0 : GameEngine.cursor - 1;
                        else
                            GameEngine.cursor = GameEngine.cursor == 8 ? 8 : GameEngine.cursor + 1;
                    }
                    switch (GameEngine.cursor) {
                        case 0:
                            GameEngine.primarySlot.animData = GameEngine.spriteSets[17];
                            GameEngine.primarySlot.setAnimation(32);
                            GameEngine.secondarySlot.finished = true;
                            break;
                        case 1:
                            GameEngine.primarySlot.animData = GameEngine.spriteSets[17];
                            GameEngine.primarySlot.setAnimation(33);
                            GameEngine.secondarySlot.animData = GameEngine.spriteSets[16];
                            GameEngine.secondarySlot.setAnimation(6);
                            break;
                        case 2:
                            GameEngine.primarySlot.animData = GameEngine.spriteSets[17];
                            GameEngine.primarySlot.setAnimation(34);
                            GameEngine.secondarySlot.animData = GameEngine.spriteSets[15];
                            GameEngine.secondarySlot.setAnimation(24);
                            break;
                        case 3:
                            GameEngine.primarySlot.animData = GameEngine.spriteSets[17];
                            GameEngine.primarySlot.setAnimation(35);
                            GameEngine.secondarySlot.animData = GameEngine.spriteSets[15];
                            GameEngine.secondarySlot.setAnimation(23);
                            break;
                        case 4:
                            GameEngine.primarySlot.animData = GameEngine.spriteSets[30];
                            GameEngine.primarySlot.setAnimation(5);
                            GameEngine.secondarySlot.finished = true;
                            break;
                        case 5:
                            GameEngine.primarySlot.animData = GameEngine.spriteSets[31];
                            GameEngine.primarySlot.setAnimation(39);
                            GameEngine.secondarySlot.animData = GameEngine.spriteSets[31];
                            GameEngine.secondarySlot.setAnimation(40);
                            break;
                        case 6:
                            GameEngine.primarySlot.animData = GameEngine.spriteSets[31];
                            GameEngine.primarySlot.setAnimation(41);
                            GameEngine.secondarySlot.finished = true;
                            break;
                        case 7:
                            GameEngine.primarySlot.animData = GameEngine.spriteSets[31];
                            GameEngine.primarySlot.setAnimation(42);
                            GameEngine.secondarySlot.animData = GameEngine.spriteSets[31];
                            GameEngine.secondarySlot.setAnimation(43);
                            break;
                        case 8:
                            GameEngine.primarySlot.animData = GameEngine.spriteSets[15];
                            GameEngine.primarySlot.setAnimation(25);
                            GameEngine.secondarySlot.finished = true;
                            break;
                        default:
                            break;
                    }
                }
                // panelDirty is a one-frame request.
                GameEngine.panelDirty = false;
                break;
            // About screen: switches to text table 1, turns its first 75 strings into single lines
            // in infoLines, then keeps a ring of images, one per visible line, in infoImages with
            // their y positions in header. The ring holds 100 / lineHeight + 1 images, so 11 for a
            // line height of 10, enough to fill the 100-pixel window.
            case 37: {
                GameEngine.playMusic(0, 1);
                GameEngine.releaseStrings();
                System.gc();
                GameEngine.textStrings = GameEngine.loadTextTable(1);
                GameEngine.infoImages = new Image[temp = 100 / GameEngine.charMetrics[1][1] + 1];
                GameEngine.header = new int[temp];
                GameEngine.hudState = 0;
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[1];
                GameEngine.glyphCursor.palette = 0;
                String[] ss = new String[75];
                for (index = 0; index < 75; index++) {
                    // String 1 gets the MIDlet-Version application property appended; strings
                    // starting with byte 10 become blank lines (null); the rest are wrapped to
                    // width 118.
                    if (index == 1)
                        ss[index] = new String(GameEngine.textStrings[0 + index]) + " " + GameMIDlet.instance.getAppProperty("MIDlet-Version");
                    else if (GameEngine.textStrings[0 + index][0] != 10)
                        ss[index] = new String(GameEngine.wrapText(GameEngine.textStrings[0 + index], 1, 118, 100));
                    else
                        ss[index] = null;
                }
                // Split the wrapped texts into single lines for scrolling
                int lineCount = 0;
                // Lines are counted as newline bytes + 1 per string, a null string counting as
                // one; "a\nb\nc" gives 3.
                for (index = 0; index < ss.length; index++) {
                    int lines = 1;
                    if (ss[index] != null) {
                        for (temp = 0; temp < ss[index].length(); temp++)
                            if ((byte) ss[index].charAt(temp) == 10)
                                lines++;
                    }
                    lineCount += lines;
                }
                GameEngine.infoLines = new String[lineCount];
                int pos = 0;
                // Splits at newlines; a trailing piece is added only when not empty, so a string
                // ending in a newline fills one slot fewer than counted and the spare slots at the
                // end of infoLines stay null.
                for (index = 0; index < ss.length; index++) {
                    if (ss[index] == null) GameEngine.infoLines[pos++] = null;
                    else {
                        int start;
                        int newline;
                        for (start = 0; (newline = ss[index].indexOf(10, start)) != -1; start = newline + 1)
                            GameEngine.infoLines[pos++] = ss[index].substring(start, newline);
                        if (start < ss[index].length()) {
                            int length = ss[index].length();
                            GameEngine.infoLines[pos++] = ss[index].substring(start, length);
                        }
                    }
                }
                for (index = 0; index < ss.length; index++) ss[index] = null;
                System.gc();
                // The first line starts at y 138, below the 38 to 137 window, and each next line
                // sits one pixel under the previous image (or a blank line height). hudState is
                // the next text line to load.
                for (index = 0; index < GameEngine.infoImages.length; index++) {
                    if (index == 0)
                        GameEngine.header[index] = 138;
                    else if (GameEngine.infoImages[index - 1] != null)
                        GameEngine.header[index] = GameEngine.header[index - 1] + GameEngine.infoImages[index - 1].getHeight() + 1;
                    else
                        GameEngine.header[index] = GameEngine.header[index - 1] + GameEngine.charMetrics[1][1] + 1;
                    if (GameEngine.infoLines[GameEngine.hudState] != null)
                        GameEngine.infoImages[index] = GameEngine.createTextImage(
                                GameEngine.infoLines[GameEngine.hudState],
                                1,
                                17);
                    else
                        GameEngine.infoImages[index] = null;
                    GameEngine.hudState++;
                }
                GameEngine.clearKeys();
                GameEngine.hintKey = 38;
            }
            case 38:
                if (GameEngine.hudVisible) GameEngine.playMusic(0, 1);
                GameEngine.setClipRect(0, 0, 128, 160);
                GameEngine.graphics.setColor(0);
                GameEngine.fillClippedRect(0, 0, 128, 16);
                GameEngine.fillClippedRect(0, 144, 128, 16);
                GameEngine.drawImage(GameEngine.frameImages[2][0],
                        64,
                        0,
                        17);
                GameEngine.drawSeparator(0, 150);
                GameEngine.drawSoftKeys(76, -1);
                GameEngine.glyphCursor.animData = GameEngine.spriteSets[1];
                GameEngine.glyphCursor.palette = 0;
                // Clips to the scrolling window from y 38 to 137.
                GameEngine.setClipRect(0, 38, 128, 100);
                for (index = 0; index < GameEngine.infoImages.length; index++) {
                    if (GameEngine.infoImages[index] != null) {
                        GameEngine.drawImage(GameEngine.infoImages[index],
                                64,
                                GameEngine.header[index],
                                17);
                    }
                    // Lines scroll up 2 pixels per frame.
                    GameEngine.header[index] -= 2;
                    if (GameEngine.infoImages[index] != null)
                        temp = GameEngine.header[index] + GameEngine.infoImages[index].getHeight() + 1;
                    else
                        temp = GameEngine.header[index] + GameEngine.charMetrics[1][1] + 1;
                    // A line that scrolled out on top is reused at the bottom
                    if (temp < 38) {
                        // A slot whose line has passed above y 38 moves below its predecessor in
                        // the ring (slot 0's predecessor is the last slot) and takes the next text
                        // line; hudState wraps to 0 after the last line, so the text repeats.
                        temp = index == 0 ? GameEngine.infoImages.length - 1 : index - 1;
                        if (GameEngine.infoImages[temp] != null)
                            GameEngine.header[index] = GameEngine.header[temp] + GameEngine.infoImages[temp].getHeight() + 1;
                        else
                            GameEngine.header[index] = GameEngine.header[temp] + GameEngine.charMetrics[1][1] + 1;
                        if (GameEngine.infoLines[GameEngine.hudState] != null)
                            GameEngine.infoImages[index] = GameEngine.createTextImage(
                                    GameEngine.infoLines[GameEngine.hudState],
                                    1,
                                    17);
                        else
                            GameEngine.infoImages[index] = null;
                        GameEngine.hudState = GameEngine.hudState == GameEngine.infoLines.length - 1 ? 0 : GameEngine.hudState + 1;
                    }
                }
                // Back restores text table 0 and drops header.
                if (GameEngine.keyStates[9] < 0) {
                    GameEngine.releaseStrings();
                    GameEngine.textStrings = GameEngine.loadTextTable(0);
                    GameEngine.header = null;
                    GameEngine.leaveSubMenu();
                    GameEngine.playMusic(3, 1);
                }
                break;
            // Exit confirmation with two options from textStrings 96 and 97; a forced redraw
            // resets the cursor to 0.
            case 39:
                if (GameEngine.hudVisible) GameEngine.cursor = 0;
                GameEngine.setClipRect(0, 0, 128, 160);
                GameEngine.graphics.setColor(0);
                GameEngine.fillClippedRect(0, 0, 128, 160);
                GameEngine.drawImage(GameEngine.frameImages[2][0],
                        64,
                        0,
                        17);
                GameEngine.drawSeparator(0, 150);
                GameEngine.drawSoftKeys(94, 98);
                GameEngine.drawTextBytes(
                        GameEngine.textStrings[103], 0, 64, 60, 17);
                GameEngine.drawMenuHighlight(43, 80, GameEngine.charMetrics[0][1] + 2, true);
                for (index = 0; index < 2; index++) {
                    if (index == GameEngine.cursor) {
                        GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                        GameEngine.glyphCursor.palette = 2;
                    } else {
                        GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                        GameEngine.glyphCursor.palette = 0;
                    }
                    GameEngine.drawTextBytes(
                            GameEngine.textStrings[96 + index],
                            0,
                            54,
                            80 + (GameEngine.charMetrics[0][1] + 2) * index,
                            6);
                }
                // Option 1 sets hintKey to -1, which falls to the default case here; option 0 or
                // back pops to the previous screen.
                if ((index = GameEngine.handleMenuInput(2, 3)) > 0)
                    if (GameEngine.cursor == 1)
                        GameEngine.hintKey = -1;
                    else
                        GameEngine.leaveSubMenu();
                else if (index < 0)
                    GameEngine.leaveSubMenu();
                break;
            // Quick race: mode 0, random car and track, with introSkipped set so the results
            // return without reopening mode selection.
            case 40:
                GameEngine.introSkipped = true;
                GameEngine.carSettings[2] = 0;
                GameEngine.carSettings[0] = GameEngine.randomInt(0, GameEngine.numCars);
                GameEngine.carSettings[1] = GameEngine.randomInt(0, GameEngine.powerTier);
                GameEngine.decodePartBits();
                GameEngine.hintKey = 41;
            // Race loading screen, drawn once: image group 55, a gradient, the track sprite and
            // name, and a hint chosen by mode. Mode 0 uses textStrings[46 + randomInt(0, 4)],
            // modes 1 to 3 use 50, 51 and 52. The game is saved and stages unloaded before state
            // 42 starts loading.
            case 41:
                GameEngine.stopMusic();
                try {
                    GameEngine.stageIndex = 1;
                    GameEngine.createFrameImage(54 + GameEngine.stageIndex, 0, 1);
                    GameEngine.setClipRect(0, 0, 128, 160);
                    GameEngine.graphics.setColor(0);
                    GameEngine.fillClippedRect(0, 0, 128, 38);
                    GameEngine.fillClippedRect(0, 132, 128, 37);
                    // 89 one-pixel lines from y 40; the blend weight runs from 0 on the first line
                    // to 252 on the last (88 * 255 / 89).
                    for (timer = 0; timer < 89; timer++) {
                        lineY = timer + 40;
                        shade = GameEngine.blendColor(204940, 0, timer * 255 / 89);
                        GameEngine.graphics.setColor(shade);
                        GameEngine.graphics.drawLine(0, lineY, 128, lineY);
                    }
                    GameEngine.drawSeparator(0, 38);
                    GameEngine.drawSeparator(0, 130);
                } catch (Exception ex) {}
                try {
                    GameEngine.enemySlot.animData = GameEngine.spriteSets[4];
                    GameEngine.enemySlot.setAnimation(1 + GameEngine.stageIndex);
                    GameEngine.enemySlot.drawFrame(147, 100);
                } catch (Exception ex) {}
                try {
                    GameEngine.glyphCursor.animData = GameEngine.spriteSets[1];
                    GameEngine.glyphCursor.palette = 1;
                    GameEngine.drawTextBytes(GameEngine.textStrings[53 +
                            GameEngine.stageIndex + 1], 1, 64, 118, 17);
                    if (GameEngine.carSettings[2] == 0)
                        GameEngine.hintTextIndex = 46 + GameEngine.randomInt(0, 4);
                    else if (GameEngine.carSettings[2] == 1)
                        GameEngine.hintTextIndex = 50;
                    else if (GameEngine.carSettings[2] == 2)
                        GameEngine.hintTextIndex = 51;
                    else if (GameEngine.carSettings[2] == 3)
                        GameEngine.hintTextIndex = 52;
                    pendingBytes = GameEngine.wrapText(
                            GameEngine.textStrings[GameEngine.hintTextIndex],
                            1,
                            82,
                            90);
                    GameEngine.glyphCursor.animData = GameEngine.spriteSets[1];
                    GameEngine.glyphCursor.palette = 0;
                    GameEngine.drawTextBytes(pendingBytes, 1, 44, 77, 3);
                    GameEngine.drawProgressBar(64, 118, 0, 24);
                    GameEngine.playMusic(0, 1);
                    GameEngine.persistGame(true);
                    GameEngine.unloadStage(true);
                } catch (Exception ex) {}
                GameEngine.hudState = 0;
                GameEngine.hintKey = 42;
                break;
            // Race load: runStep(hudState++) is called once per frame until it returns false; the
            // bar counts 24 steps.
            case 42:
                GameEngine.stopMusic();
                if (GameEngine.hudVisible) {
                    // Redraw the loading screen after an interruption
                    GameEngine.releaseResource();
                    GameEngine.hudState = 0;
                    GameEngine.releaseAll();
                    GameEngine.setClipRect(0, 0, 128, 160);
                    GameEngine.graphics.setColor(0);
                    GameEngine.fillClippedRect(0, 0, 128, 160);
                    GameEngine.setClipRect(0, 0, 128, 160);
                    GameEngine.graphics.setColor(0);
                    GameEngine.fillClippedRect(0, 0, 128, 38);
                    GameEngine.fillClippedRect(0, 132, 128, 37);
                    // The forced-redraw path loads the packs it needs (image groups 3, 55 and 42,
                    // sprite sets 4 and 1, text table 0) only while repainting the loading screen,
                    // then frees them again.
                    for (timer = 0; timer <= 89; timer++) {
                        lineY = timer + 38;
                        shade = GameEngine.blendColor(204940, 0, timer * 255 / 89);
                        GameEngine.graphics.setColor(shade);
                        GameEngine.graphics.drawLine(0, lineY, 128, lineY);
                    }
                    GameEngine.loadPackedSprite("/SPRITE.pak", 3);
                    GameEngine.createFrameImage(3, 0, 1);
                    GameEngine.drawSeparator(0, 38);
                    GameEngine.drawSeparator(0, 130);
                    GameEngine.clearFrameImages(3);
                    GameEngine.loadPackedSprite("/SPRITE.pak", 54 + GameEngine.stageIndex);
                    GameEngine.createFrameImage(54 + GameEngine.stageIndex, 0, 1);
                    GameEngine.spriteSets[4] = new AnimationData(4);
                    GameEngine.enemySlot.animData = GameEngine.spriteSets[4];
                    GameEngine.enemySlot.setAnimation(1 + GameEngine.stageIndex);
                    GameEngine.enemySlot.drawFrame(147, 100);
                    GameEngine.clearFrameImages(54 + GameEngine.stageIndex);
                    if (GameEngine.spriteSets[4] != null) {
                        GameEngine.spriteSets[4].clear();
                        GameEngine.spriteSets[4] = null;
                    }
                    GameEngine.spriteSets[1] = new AnimationData(1);
                    GameEngine.loadPackedSprite("/SPRITE.pak", 42);
                    GameEngine.createFrameImage(42, 0, 3);
                    GameEngine.createFrameImage(42, 1, 3);
                    GameEngine.textStrings = GameEngine.loadTextTable(0);
                    GameEngine.glyphCursor.animData = GameEngine.spriteSets[1];
                    GameEngine.glyphCursor.palette = 1;
                    GameEngine.drawTextBytes(
                            GameEngine.textStrings[53 +
                                    GameEngine.stageIndex + 1],
                            1,
                            64,
                            118,
                            17);
                    pendingBytes = GameEngine.wrapText(
                            GameEngine.textStrings[GameEngine.hintTextIndex],
                            1,
                            82,
                            90);
                    GameEngine.glyphCursor.animData = GameEngine.spriteSets[1];
                    GameEngine.glyphCursor.palette = 0;
                    GameEngine.drawTextBytes(pendingBytes, 1, 44, 77, 3);
                    GameEngine.clearFrameImages(42);
                    if (GameEngine.spriteSets[1] != null) {
                        GameEngine.spriteSets[1].clear();
                        GameEngine.spriteSets[1] = null;
                    }
                    GameEngine.releaseStrings();
                    GameEngine.releaseResource();
                    GameEngine.drawProgressBar(64, 118, 0, 24);
                }
                // When runStep returns false the race intro (45) starts: demo time 90000 ms,
                // cellValues zeroed for this race's results, keys cleared.
                if (!GameEngine.runStep(GameEngine.hudState++)) {
                    GameEngine.hintKey = 45;
                    demoTimeLeft = 90000;
                    GameEngine.glyphCursor.animData = GameEngine.spriteSets[0];
                    GameEngine.glyphCursor.palette = 0;
                    for (index = 0; index < GameEngine.cellValues.length; index++)
                        GameEngine.cellValues[index] = 0;
                    GameEngine.clearKeys();
                }
                GameEngine.drawProgressBar(64, 118, GameEngine.hudState, 24);
                break;
            // After a race: free everything and reload the menus through state 2, which then picks
            // the result screen.
            case 43:
                GameEngine.stopMusic();
                GameEngine.setClipRect(0, 0, 128, 160);
                GameEngine.graphics.setColor(0);
                GameEngine.fillClippedRect(0, 0, 128, 160);
                drawTitle();
                GameEngine.releaseAll();
                GameEngine.drawProgressBar(64, 128, 0, 19);
                GameEngine.hudState = 0;
                GameEngine.hintKey = 2;
                break;
            // Race states: 44 racing, 45 intro and countdown, 46 pause menu, 47 pause
            // confirmation.
            case 44:
            case 45:
            case 46:
            case 47: {
                // 46 and 47 are the pause menu and its confirmation dialog
                int overlay = GameEngine.hintKey != 46 && GameEngine.hintKey != 47 ? 0 : 1;
                // overlay is 1 for 46 and 47; then game time stands still and the scene is redrawn
                // only on forced-redraw frames.
                int raceMode = GameEngine.carSettings[2];
                // The race is over once currentLap exceeds minLevel (or canProceed holds in mode
                // 3) and the car has stopped; the payout waits until music 4 and 5 are silent and
                // elapsedMs is over 5000, which only counts up while this holds.
                if (overlay == 0 &&
                        (raceMode == 3 && GameEngine.canProceed() ||
                                raceMode != 3 && GameEngine.currentLap > GameEngine.minLevel) &&
                        GameEngine.player.speed == 0) {
                    if (!GameEngine.isPlaying(4) &&
                            !GameEngine.isPlaying(5) &&
                            GameEngine.elapsedMs > 5000L) {
                        // Payout by mode; moneyEarned records whether money was earned, which picks
                        // the result screen in state 2.
                        if (raceMode == 1) {
                            // Mode 1 pays only for first place (racePosition 0), and the stake price
                            // replaces score instead of adding to it.
                            if (GameEngine.racePosition + 1 == 1) {
                                GameEngine.moneyEarned = true;
                                GameEngine.score = GameEngine.prices[GameEngine.carSettings[3]];
                                GameEngine.highScore += GameEngine.score;
                                GameEngine.cellValues[23] = GameEngine.score;
                            } else
                                GameEngine.moneyEarned = false;
                        } else if (raceMode == 2) {
                            // Mode 2 pays by dirX: 10 or more earns 10000 (placing 0), 8 or 9
                            // earns 5000 (placing 1), 6 or 7 earns 2500 (placing 2), below 6
                            // nothing. dirX 9 adds 5000 to score and money.
                            if (GameEngine.dirX >= 10) {
                                GameEngine.score += 10000;
                                GameEngine.highScore += GameEngine.score;
                                GameEngine.moneyEarned = true;
                                GameEngine.cellValues[20] = 10000;
                                GameEngine.cellValues[23] = GameEngine.score;
                                GameEngine.cellValues[22] = 0;
                            } else if (GameEngine.dirX >= 8) {
                                GameEngine.score += 5000;
                                GameEngine.highScore += GameEngine.score;
                                GameEngine.moneyEarned = true;
                                GameEngine.cellValues[20] = 5000;
                                GameEngine.cellValues[23] = GameEngine.score;
                                GameEngine.cellValues[22] = 1;
                            } else if (GameEngine.dirX >= 6) {
                                GameEngine.score += 2500;
                                GameEngine.highScore += GameEngine.score;
                                GameEngine.moneyEarned = true;
                                GameEngine.cellValues[20] = 2500;
                                GameEngine.cellValues[23] = GameEngine.score;
                                GameEngine.cellValues[22] = 2;
                            } else
                                GameEngine.moneyEarned = false;
                        } else if (raceMode == 0) {
                            // Mode 0 pays bonusAmounts[racePosition] for the first three places,
                            // racePosition 0 to 2.
                            if (GameEngine.racePosition + 1 <= 3) {
                                GameEngine.score += GameEngine.bonusAmounts[GameEngine.racePosition];
                                GameEngine.highScore += GameEngine.score;
                                GameEngine.cellValues[22] = GameEngine.racePosition;
                                GameEngine.cellValues[23] = GameEngine.score;
                                GameEngine.cellValues[20] = GameEngine.bonusAmounts[GameEngine.racePosition];
                                GameEngine.moneyEarned = true;
                            } else
                                GameEngine.moneyEarned = false;
                        } else if (raceMode == 3) {
                            // Mode 3 pays 5000 when vehicleData[0][4] is 0 or below.
                            if (Vehicle.vehicleData[0][4] <= 0) {
                                GameEngine.score += 5000;
                                GameEngine.highScore += GameEngine.score;
                                GameEngine.cellValues[22] = 0;
                                GameEngine.cellValues[23] = GameEngine.score;
                                GameEngine.cellValues[20] = 5000;
                                GameEngine.moneyEarned = true;
                            } else
                                GameEngine.moneyEarned = false;
                        } else
                            GameEngine.moneyEarned = false;
                        GameEngine.hintKey = 43;
                        break;
                    }
                    // Counts stopped time after the finish.
                    GameEngine.elapsedMs += GameEngine.timeStep;
                }
                // Play time is limited in the restricted version
                if (GameMIDlet.getLicenseMode() != 1 && GameEngine.hintKey == 44) {
                    // Limited version, racing only: a separate wall-clock delta, clamped to 100 ms
                    // when negative or over 300, drains demoTimeLeft; at 0, state 51 opens the
                    // portal home page and ends the race.
                    int dt = (int)(System.currentTimeMillis() - lastTickMillis);
                    lastTickMillis = System.currentTimeMillis();
                    if (dt < 0 || dt > 300) dt = 100;
                    if ((demoTimeLeft -= dt) <= 0) GameEngine.hintKey = 51;
                }
                // confirmQuit phase: the camera is steered to (0, -33) unless exitState is 2, and
                // timerElapsed accumulates. After 3500 ms, once music 18 has stopped or 5000 ms
                // have passed, the car is put back on its lane and effects cleared; until then
                // timeStep is forced to 0 so the world stays still.
                if ((overlay == 0 || GameEngine.hudVisible) && GameEngine.confirmQuit) {
                    if (GameEngine.warned && GameEngine.timerElapsed <= 2000) GameEngine.playMusic(18, 1);
                    if (GameEngine.exitState != 2) {
                        GameEngine.reset();
                        GameEngine.setOrigin(0, -33);
                    }
                    if ((GameEngine.timerElapsed += GameEngine.timeStep) >= 3500 &&
                            (!GameEngine.isPlaying(18) ||
                                    GameEngine.timerElapsed >= 5000)) {
                        GameEngine.stopMusic();
                        GameEngine.setOrigin(0, 0);
                        GameEngine.graphics.setColor(0);
                        GameEngine.setClipRect(0, 0, 128, 160);
                        GameEngine.fillClippedRect(0, 0, 128, 160);
                        GameEngine.keyStates[7] = 0;
                        GameEngine.player.reset(GameEngine.player.trackPos,
                                GameEngine.player.progress);
                        GameEngine.crashState = 0;
                        GameEngine.effectPool.active = false;
                        GameEngine.menuPool.active = false;
                        GameEngine.dustEffect.active = false;
                        GameEngine.confirmQuit = false;
                        // Half the score is lost and added to the penalty total: score 8000
                        // becomes 4000 and cellValues[21] grows by 4000.
                        GameEngine.score /= 2;
                        GameEngine.cellValues[21] += GameEngine.score;
                        GameEngine.hudVisible = true;
                        // Rivals in buttonGroup that are active, alive, not in mode 3 or 4 and
                        // within 10000 of the car are placed at distance 10000 from the car's
                        // position with aggroTimer reset; mode 2 rivals are set back to mode 0.
                        for (index = 0; index < 2; index++) {
                            if (GameEngine.buttonGroup[index].active &&
                                    GameEngine.buttonGroup[index].getHealth() > 0 &&
                                    GameEngine.buttonGroup[index].mode != 4 &&
                                    GameEngine.buttonGroup[index].mode != 3 &&
                                    Math.abs(Vehicle.distanceBetween(GameEngine.player,
                                            GameEngine.buttonGroup[index])) < 10000) {
                                GameEngine.buttonGroup[index].setPosition(
                                        GameEngine.player.trackPos,
                                        GameEngine.player.progress,
                                        10000);
                                GameEngine.buttonGroup[index].aggroTimer = 0;
                                if (GameEngine.buttonGroup[index].mode == 2)
                                    GameEngine.buttonGroup[index].setMode(0);
                            }
                        }
                        // In mode 1 before lap 2, difficulty rises by 30 and event 26 is awarded.
                        if (raceMode == 1 && GameEngine.currentLap < 2) {
                            GameEngine.difficulty += 30;
                            GameEngine.onEvent(26);
                        }
                    } else
                        GameEngine.timeStep = 0;
                }
                // step is this frame's game time; it may be scaled below for slow motion while
                // timeStep stays real time.
                int step = GameEngine.timeStep;
                // distanceCounter counts real milliseconds down. On the frame it runs out, the
                // normal view returns (full redraw, nitroActive off) and, if cooldown is positive,
                // three gauges gain 22 each, capped at 86.
                if (GameEngine.distanceCounter > 0) {
                    if ((GameEngine.distanceCounter -= step) <= 0) {
                        GameEngine.hudVisible = true;
                        GameEngine.nitroActive = false;
                        if (GameEngine.cooldown > 0) {
                            GameEngine.revBarWidth += 22;
                            GameEngine.deathTimer += 22;
                            GameEngine.revBarAnimWidth += 22;
                            if (GameEngine.revBarWidth > 86)
                                GameEngine.revBarWidth = 86;
                            if (GameEngine.deathTimer > 86)
                                GameEngine.deathTimer = 86;
                            if (GameEngine.revBarAnimWidth > 86)
                                GameEngine.revBarAnimWidth = 86;
                            GameEngine.graphics.setColor(GameEngine.bottomPanelColor);
                            GameEngine.fillClippedRect(1, 152, 7, 7);
                            GameEngine.enemySlot.setAnimation(5 + GameEngine.gear);
                            GameEngine.enemySlot.drawFrame(62, 85);
                            if (GameEngine.shownGear < GameEngine.gear)
                                GameEngine.dialogBox.setAnimation(3);
                            GameEngine.shownGear = GameEngine.gear;
                        }
                    } else {
                        // Slow motion while the nitro effect runs
                        int divisor = 8192;
                        // Slow-motion divisor in 1/1024ths, with step becoming step * 1024 /
                        // divisor. Counter 1800 gives 2048 (half speed), 1300 gives 8192 (one
                        // eighth), it stays 8192 down to 500 and ramps back to 2048 at 0. Above
                        // 1800 the formula drops: 1900 gives 824, which the clamp raises to 1024,
                        // real time.
                        if (GameEngine.distanceCounter >= 1300)
                            divisor = 2048 + (1800 - GameEngine.distanceCounter << 10) / 500 * 6;
                        if (GameEngine.distanceCounter <= 500)
                            divisor = 2048 + (GameEngine.distanceCounter << 10) / 500 * 6;
                        if (divisor < 1024) divisor = 1024;
                        step = (step << 10) / divisor;
                        GameEngine.nitroActive = true;
                    }
                }
                // Action and boost timers run on scaled time and stop while an overlay or the
                // confirmQuit phase is on.
                if (overlay == 0 && !GameEngine.confirmQuit && GameEngine.skidAmount > 0)
                    GameEngine.skidAmount -= step;
                if (overlay == 0 && !GameEngine.confirmQuit && GameEngine.doubleScoreTimer > 0)
                    GameEngine.doubleScoreTimer -= step;
                // Graphics and scale are saved because the gameOver path below sends drawing into
                // fontImage and must restore them afterwards.
                Graphics savedGraphics = GameEngine.graphics;
                int savedScale = GameEngine.speedLimitFixed;
                // Overlays freeze game time completely.
                if (overlay != 0) {
                    GameEngine.timeStep = 0;
                    step = 0;
                } else {
                    // In the intro (45) physics gets 0 ms, but step is set back to real time after
                    // the updates so the countdown still advances.
                    if (GameEngine.hintKey == 45) step = 0;
                    GameEngine.distanceTravelled += step;
                    // cameraX3 counts down once from above -3000; when it goes below 0, cameraY is
                    // set to 18, which the nitro banner later uses as a text index.
                    if (GameEngine.eventMessageTimer > -3000 &&
                            (GameEngine.eventMessageTimer -= step) < 0 &&
                            GameEngine.messageId != 18) {
                        GameEngine.messageId = 18;
                    }
                    if (GameEngine.carCount > 0)
                        GameEngine.carCount -= step;
                    // Physics runs in slices of at most 80 ms, so 200 ms runs as 80, 80 and 40; a
                    // zero step still calls updateRace(0) once.
                    if (step == 0) {
                        GameEngine.updateRace(0);
                    } else {
                        for (; step > 80; step -= 80)
                            GameEngine.updateRace(80);
                        if (step != 0)
                            GameEngine.updateRace(step);
                    }
                    // No spawning and no debris update during the confirmQuit phase.
                    if (!GameEngine.confirmQuit) {
                        spawnEntities();
                        for (index = 0; index < GameEngine.debrisEffects.length; index++)
                            GameEngine.debrisEffects[index].update();
                    }
                    // For this frame the scene area is painted white and all drawing goes into
                    // fontImage, translated so the screen point (64 - width / 2, 139 - height -
                    // 30) maps to the image origin, with scale fixed at 46080 (scaleInt 180).
                    if (GameEngine.gameOver) {
                        GameEngine.graphics.setColor(16777215);
                        GameEngine.fillClippedRect(0, 33, 128, 106);
                        GameEngine.graphics = GameEngine.fontImage.getGraphics();
                        GameEngine.graphics.translate(-(64 -
                                        GameEngine.fontImage.getWidth() / 2),
                                -(139 -
                                        GameEngine.fontImage.getHeight() -
                                        30));
                        GameEngine.speedLimitFixed = 46080;
                        GameEngine.scaleInt = 46080 >> 8;
                    }
                    // An image drawn on an earlier gameOver frame is handed to flushBuffer once.
                    if (GameEngine.needsRedraw) {
                        GameEngine.toGrayscale(GameEngine.fontImage);
                        GameEngine.needsRedraw = false;
                    }
                    if (GameEngine.hintKey == 45) step = GameEngine.timeStep;
                    GameEngine.projectRoad();
                    GameEngine.projectObjects();
                    GameEngine.updateTracks(GameEngine.timeStep);
                }
                // Scene drawing is skipped under an overlay unless a full redraw is requested, so
                // the pause menu stays over the last frame's scene.
                if (overlay == 0 || GameEngine.hudVisible) {
                    GameEngine.resetClip();
                    GameEngine.intersectClip(0,
                            GameEngine.horizonY, 128,
                            GameEngine.clipBottom -
                                    GameEngine.horizonY);
                    GameEngine.graphics.setColor(GameEngine.colorText);
                    // Gradient below the road panel: it starts at panelTop + bannerHeight, limited
                    // to clipBottom and at least 33. Four bands of 3, 6, 12 and 24 pixels blend
                    // colorText toward colorHighlight at 64, 128, 192 and 256/256, and the rest
                    // down to y 139 keeps the last color. A start of 40 gives bands 40–42, 43–48,
                    // 49–60, 61–84, then 85–138.
                    if ((timer = GameEngine.panelTop + GameEngine.bannerHeight) >
                            GameEngine.clipBottom)
                        timer = GameEngine.clipBottom;
                    if (timer < 33) timer = 33;
                    if ((lineY = 139 - timer) > 0) {
                        for (index = 0; index < 4; index++) {
                            GameEngine.graphics.setColor(GameEngine.blendColor(GameEngine.colorText,
                                    GameEngine.colorHighlight,
                                    (index + 1 << 8) / 4));
                            GameEngine.fillClippedRect(0, timer, 128, 3 << index);
                            timer += 3 << index;
                        }
                    }
                    GameEngine.fillClippedRect(0, timer, 128, 139 - timer);
                    GameEngine.graphics.setColor(GameEngine.colorBackground);
                    GameEngine.resetClip();
                    // Fills between horizonY and panelTop with colorBackground, then draws the
                    // horizon.
                    GameEngine.intersectClip(0, 33, 128, 106);
                    if (GameEngine.panelTop > GameEngine.horizonY)
                        GameEngine.fillClippedRect(0, GameEngine.horizonY, 128,
                                GameEngine.panelTop -
                                        GameEngine.horizonY);
                    GameEngine.drawTrackSegments();
                    GameEngine.resetClip();
                    // Fill the background banner around the roadside objects
                    int gapLeft = 128;
                    int gapRight = 0;
                    int bottom = GameEngine.clipBottom;
                    int fullBottom = GameEngine.clipBottom;
                    // The banner image is tiled over the cover rectangle from coverLeft to
                    // coverRight and from coverTop down, leaving out the widened bounds of type 1
                    // objects. Rows of type 2 only shrink the rectangle; rows of type 1 first tile
                    // left and right of their gap and above them, then shrink it to their bounds
                    // and reset the gap.
                    if (GameEngine.clipBottom > GameEngine.panelTop + GameEngine.bannerHeight) {
                        fullBottom = bottom = GameEngine.panelTop + GameEngine.bannerHeight;
                    }
                    int coverLeft = 0;
                    int coverRight = 128;
                    int coverTop = GameEngine.panelTop;
                    GameEngine.bannerImage.getWidth();
                    GameEngine.bannerImage.getHeight();
                    GameEngine.bannerImage.getWidth();
                    for (index = 0; index < GameEngine.objectCount; index++) {
                        if ((GameEngine.objectTypes[index] & 3) != 0) {
                            if ((GameEngine.objectTypes[index] & 3) == 2) {
                                if (GameEngine.pickupType[index] < coverRight)
                                    coverRight = GameEngine.pickupType[index];
                                if (GameEngine.pickupY[index] > coverLeft)
                                    coverLeft = GameEngine.pickupY[index];
                                if (GameEngine.pickupValue[index] > coverTop)
                                    coverTop = GameEngine.pickupValue[index];
                            } else if ((GameEngine.objectTypes[index] & 3) == 1) {
                                int left = GameEngine.pickupY[index];
                                int right = GameEngine.pickupType[index];
                                int lower = GameEngine.pickupTimer[index];
                                int upper = GameEngine.pickupValue[index];
                                // The object's box is widened on each side by width * runSpeed /
                                // 1000 and its top raised by height * heightScale / heightDivisor;
                                // left 40, right 80 and runSpeed 250 widen it to 30..90.
                                int widen = (right - left) * GameEngine.runSpeed / 1000;
                                int raise = (lower - upper) * GameEngine.heightScale / GameEngine.heightDivisor;
                                int outerLeft = left - widen;
                                int outerRight = right + widen;
                                int outerTop = lower - raise;
                                if (outerRight > 0) gapRight = outerRight;
                                if (outerLeft < 128) gapLeft = outerLeft;
                                if (outerTop < bottom) bottom = outerTop;
                                if (coverLeft < gapLeft) {
                                    GameEngine.drawTiledImage(GameEngine.bannerImage,
                                            GameEngine.panelLeft,
                                            coverTop - GameEngine.panelTop, coverLeft, coverTop,
                                            gapLeft - coverLeft,
                                            fullBottom - coverTop);
                                }
                                if (coverRight > gapRight) {
                                    GameEngine.drawTiledImage(GameEngine.bannerImage,
                                            GameEngine.panelLeft,
                                            coverTop - GameEngine.panelTop, gapRight, coverTop,
                                            coverRight - gapRight,
                                            fullBottom - coverTop);
                                }
                                if (coverTop < bottom) {
                                    GameEngine.drawTiledImage(GameEngine.bannerImage,
                                            GameEngine.panelLeft,
                                            coverTop - GameEngine.panelTop, coverLeft, coverTop,
                                            coverRight - coverLeft,
                                            bottom - coverTop);
                                }
                                if (GameEngine.pickupType[index] < coverRight)
                                    coverRight = GameEngine.pickupType[index];
                                if (GameEngine.pickupY[index] > coverLeft)
                                    coverLeft = GameEngine.pickupY[index];
                                if (GameEngine.pickupValue[index] > coverTop)
                                    coverTop = GameEngine.pickupValue[index];
                                gapLeft = 128;
                                gapRight = 0;
                                bottom = GameEngine.clipBottom;
                                if (GameEngine.clipBottom > GameEngine.panelTop + GameEngine.bannerHeight) {
                                    bottom = GameEngine.panelTop + GameEngine.bannerHeight;
                                }
                            }
                        }
                    }
                    // Whatever cover remains above bottom is tiled once more after the last
                    // object.
                    if (coverTop < bottom)
                        GameEngine.drawTiledImage(GameEngine.bannerImage,
                                GameEngine.panelLeft,
                                coverTop - GameEngine.panelTop, coverLeft, coverTop,
                                coverRight - coverLeft,
                                bottom - coverTop);
                    // Sort the visible entities into the road rows
                    if (!GameEngine.confirmQuit)
                        for (index = 0; index < GameEngine.debrisEffects.length; index++)
                            if (GameEngine.debrisEffects[index].active) {
                                // Entities are bucketed into road rows: the row is the track
                                // position minus trackBase, wrapped by finalStage, so trackPos 5
                                // with trackBase 1990 and finalStage 2000 gives row 15. A row
                                // holds at most partTypes[row].length entries; extra entities are
                                // left out for this frame.
                                if ((spare = GameEngine.debrisEffects[index].trackPos -
                                        GameEngine.trackBase) < 0)
                                    spare = GameEngine.debrisEffects[index].trackPos +
                                            GameEngine.finalStage -
                                            GameEngine.trackBase;
                                if (spare >= 0 && spare < GameEngine.objectCount
                                        && (lineY = GameEngine.ballFlags[spare]) < GameEngine.partTypes[spare].length) {
                                    // The entry code is kind + (slot << 12), so kind 7 in slot 3
                                    // is 12295; roadLayers stores the depth key, 0 for kind 5.
                                    GameEngine.partTypes[spare][lineY] = (short) (
                                            GameEngine.debrisEffects[index].kind +
                                                    (index << 12));
                                    GameEngine.roadLayers[spare][lineY] = GameEngine.debrisEffects[index].kind ==
                                            5 ?
                                            0 :
                                            GameEngine.debrisEffects[index].progress;
                                    GameEngine.ballFlags[spare]++;
                                }
                            }
                    // Dust, effectPool and menuPool entities are added only while currentLap is at
                    // most minLevel, coded by kind alone without slot bits.
                    if (GameEngine.currentLap <= GameEngine.minLevel &&
                            GameEngine.dustEffect.active) {
                        if ((spare = GameEngine.dustEffect.trackPos - GameEngine.trackBase) < 0)
                            spare = GameEngine.dustEffect.trackPos +
                                    GameEngine.finalStage -
                                    GameEngine.trackBase;
                        if (spare >= 0 && spare < GameEngine.objectCount
                                && (lineY = GameEngine.ballFlags[spare]) < GameEngine.partTypes[spare].length) {
                            GameEngine.partTypes[spare][lineY] = (short) GameEngine.dustEffect.kind;
                            GameEngine.roadLayers[spare][lineY] = GameEngine.dustEffect.progress;
                            GameEngine.ballFlags[spare]++;
                        }
                    }
                    for (index = 0; index < GameEngine.trafficCars.length; index++) {
                        if (GameEngine.trafficCars[index].active) {
                            if ((spare = GameEngine.trafficCars[index].trackPos -
                                    GameEngine.trackBase) < 0)
                                spare = GameEngine.trafficCars[index].trackPos +
                                        GameEngine.finalStage -
                                        GameEngine.trackBase;
                            if (spare >= 0 && spare < GameEngine.objectCount
                                    && (lineY = GameEngine.ballFlags[spare]) < GameEngine.partTypes[spare].length) {
                                GameEngine.partTypes[spare][lineY] = (short) (
                                        GameEngine.trafficCars[index].kind +
                                                (index << 12));
                                GameEngine.roadLayers[spare][lineY] = GameEngine.trafficCars[index].progress;
                                GameEngine.ballFlags[spare]++;
                            }
                        }
                    }
                    for (index = 0; index < GameEngine.buttonGroup.length; index++) {
                        if (GameEngine.buttonGroup[index].active) {
                            if ((spare = GameEngine.buttonGroup[index].trackPos -
                                    GameEngine.trackBase) < 0)
                                spare = GameEngine.buttonGroup[index].trackPos +
                                        GameEngine.finalStage -
                                        GameEngine.trackBase;
                            if (spare >= 0 && spare < GameEngine.objectCount
                                    && (lineY = GameEngine.ballFlags[spare]) < GameEngine.partTypes[spare].length) {
                                GameEngine.partTypes[spare][lineY] = (short) (
                                        GameEngine.buttonGroup[index].kind +
                                                (index << 12));
                                GameEngine.roadLayers[spare][lineY] = GameEngine.buttonGroup[index].progress;
                                GameEngine.ballFlags[spare]++;
                            }
                        }
                    }
                    if (GameEngine.currentLap <= GameEngine.minLevel && GameEngine.effectPool.active) {
                        if ((spare = GameEngine.effectPool.trackPos - GameEngine.trackBase) < 0)
                            spare = GameEngine.effectPool.trackPos +
                                    GameEngine.finalStage -
                                    GameEngine.trackBase;
                        if (spare >= 0 && spare < GameEngine.objectCount
                                && (lineY = GameEngine.ballFlags[spare]) < GameEngine.partTypes[spare].length) {
                            GameEngine.partTypes[spare][lineY] = (short) GameEngine.effectPool.kind;
                            GameEngine.roadLayers[spare][lineY] = GameEngine.effectPool.progress;
                            GameEngine.ballFlags[spare]++;
                        }
                    }
                    if (GameEngine.currentLap <= GameEngine.minLevel && GameEngine.menuPool.active) {
                        if ((spare = GameEngine.menuPool.trackPos - GameEngine.trackBase) < 0)
                            spare = GameEngine.menuPool.trackPos +
                                    GameEngine.finalStage -
                                    GameEngine.trackBase;
                        if (spare >= 0 && spare < GameEngine.objectCount
                                && (lineY = GameEngine.ballFlags[spare]) < GameEngine.partTypes[spare].length) {
                            GameEngine.partTypes[spare][lineY] = (short) GameEngine.menuPool.kind;
                            GameEngine.roadLayers[spare][lineY] = 0;
                            GameEngine.ballFlags[spare]++;
                        }
                    }
                    // The player's car is entry code 0, keyed by its progress.
                    if ((index = GameEngine.player.trackPos - GameEngine.trackBase) < 0)
                        index = GameEngine.player.trackPos + GameEngine.finalStage -
                                GameEngine.trackBase;
                    if (index >= 0 && index < GameEngine.objectCount
                            && (temp = GameEngine.ballFlags[index]) < GameEngine.partTypes[index].length) {
                        GameEngine.partTypes[index][temp] = 0;
                        GameEngine.roadLayers[index][temp] = GameEngine.player.progress;
                        GameEngine.ballFlags[index] = (short) (temp + 1);
                    }
                    // Each row is sorted by descending roadLayers with a plain exchange sort,
                    // swapping codes and keys together, so drawScene gets entries from the largest
                    // key to the smallest.
                    for (timer = 0; timer < GameEngine.objectCount; timer++) {
                        if (GameEngine.ballFlags[timer] > 1) {
                            for (sortIndex = 0; sortIndex < GameEngine.ballFlags[timer] - 1; sortIndex++) {
                                for (lineY = sortIndex + 1; lineY < GameEngine.ballFlags[timer]; lineY++) {
                                    if (GameEngine.roadLayers[timer][sortIndex] <
                                            GameEngine.roadLayers[timer][lineY]) {
                                        shade = GameEngine.partTypes[timer][sortIndex];
                                        GameEngine.partTypes[timer][sortIndex] = GameEngine.partTypes[timer][lineY];
                                        GameEngine.partTypes[timer][lineY] = (short) shade;
                                        shade = GameEngine.roadLayers[timer][sortIndex];
                                        GameEngine.roadLayers[timer][sortIndex] = GameEngine.roadLayers[timer][lineY];
                                        GameEngine.roadLayers[timer][lineY] = shade;
                                    }
                                }
                            }
                        }
                    }
                    GameEngine.drawScene();
                    // Speed lines above speedTable[1]: 12 particles, each drawn along its angle
                    // from radius 20 to radius (60 - slotIndex + particles[i][1]) / 10, with sine
                    // and cosine scaled down by >> 8, around (64, 90 + slotIndex). Angles 78 to
                    // 177 use colorPanel, others colorFrame.
                    if (!GameEngine.confirmQuit &&
                            GameEngine.player.speed > GameEngine.player.speedTable[1]) {
                        GameEngine.resetClip();
                        GameEngine.intersectClip(1, 34, 126, 104);
                        for (index = 0; index < 12; index++) {
                            spare = -GameEngine.cos(GameEngine.particles[index][0]);
                            timer = GameEngine.sin(GameEngine.particles[index][0]);
                            temp = (60 - GameEngine.slotIndex + GameEngine.particles[index][1]) /
                                    10;
                            if (GameEngine.particles[index][0] >= 78 &&
                                    GameEngine.particles[index][0] <= 177)
                                GameEngine.graphics.setColor(GameEngine.colorPanel);
                            else
                                GameEngine.graphics.setColor(GameEngine.topPanelColor);
                            GameEngine.graphics.drawLine(64 + (spare * 20 >> 8),
                                    90 + GameEngine.slotIndex + (timer * 20 >> 8),
                                    64 + GameEngine.segmentLength + (spare * temp >> 8),
                                    90 + GameEngine.slotIndex + (timer * temp >> 8));
                        }
                        GameEngine.initParticles();
                    }
                    // Back from the offscreen pass: undo the translation, draw the speed number
                    // into fontImage and restore the screen graphics and scale saved above.
                    if (GameEngine.gameOver) {
                        GameEngine.needsRedraw = true;
                        GameEngine.graphics.translate(64 -
                                        GameEngine.fontImage.getWidth() / 2,
                                139 -
                                        GameEngine.fontImage.getHeight() -
                                        30);
                        GameEngine.drawNumber(
                                GameEngine.scaleToScreen(GameEngine.player.speed),
                                0,
                                0,
                                0,
                                20,
                                4);
                        GameEngine.graphics = savedGraphics;
                        GameEngine.speedLimitFixed = savedScale;
                        GameEngine.scaleInt = savedScale >> 8;
                    }
                    // Money popup while actionCounter runs: fontImage in a white box with "+
                    // lastDamage $" below it. Above 3000 it is shifted up by (counter - 3000) /
                    // 10, below 1000 shifted right by (1000 - counter) / 10; 3500 is 50 pixels up
                    // and 400 is 60 pixels right.
                    if (GameEngine.skidAmount > 0 &&
                            !GameEngine.gameOver &&
                            !GameEngine.confirmQuit) {
                        GameEngine.resetClip();
                        int offsetY = 0, offsetZ = 0;
                        if (GameEngine.skidAmount < 1000)
                            offsetY = (1000 - GameEngine.skidAmount) / 10;
                        else if (GameEngine.skidAmount > 3000)
                            offsetZ = (GameEngine.skidAmount - 3000) / 10;
                        GameEngine.graphics.setColor(16777215);
                        GameEngine.fillClippedRect(offsetY + 72,
                                33 - offsetZ,
                                GameEngine.fontImage.getWidth() + 4,
                                GameEngine.fontImage.getHeight() + 4);
                        GameEngine.drawImage(GameEngine.fontImage, offsetY + 74,
                                35 - offsetZ, 20);
                        GameEngine.fillClippedRect(offsetY + 72,
                                33 - offsetZ + GameEngine.fontImage.getHeight() + 4,
                                56, 12);
                        GameEngine.drawText("+ " +
                                        GameEngine.crashBonus +
                                        " $",
                                0, 72 + (4 + GameEngine.fontImage.getWidth() >> 1) + offsetY,
                                33 + GameEngine.fontImage.getHeight() + 2 + 12 - offsetZ,
                                33);
                    }
                    // gameOver is a one-frame request.
                    GameEngine.gameOver = false;
                    // After the intro, run the camera transition while cooldown is 0 or more.
                    // Otherwise (state 45, or a forced redraw before autoPlay) draw the briefing
                    // or the countdown.
                    if (GameEngine.hintKey != 45 &&
                            (GameEngine.autoPlay || !GameEngine.hudVisible)) {
                        // Camera transition at the start of the race
                        if (GameEngine.cooldown >= 0) {
                            // cooldown phases: above 3500 ease toward the targets of car.viewMode,
                            // 1500 to 3500 hold them, below 1500 ease toward targets[0]; a
                            // cooldown of exactly 0 only steps to -1.
                            if (GameEngine.cooldown == 0) {
                                GameEngine.cooldown--;
                            } else if (GameEngine.cooldown > 3500) {
                                // Easing moves timeStep / remaining of the distance, with
                                // remaining at least timeStep so the last step lands on the
                                // target: value 1000, target 200, remaining 400 and timeStep 50
                                // move by 100 to 900.
                                if ((index = GameEngine.cooldown - 3500) < GameEngine.timeStep)
                                    index = GameEngine.timeStep;
                                GameEngine.speedLimitFixed -= GameEngine.timeStep
                                        * (GameEngine.speedLimitFixed - GameEngine.gradeA[GameEngine.player.mode - 1 + 1]) / index;
                                GameEngine.fixedPoint -= GameEngine.timeStep
                                        * (GameEngine.fixedPoint - GameEngine.gradeB[GameEngine.player.mode - 1 + 1]) / index;
                                GameEngine.slotCount -= GameEngine.timeStep
                                        * (GameEngine.slotCount - GameEngine.gradeC[GameEngine.player.mode - 1 + 1]) / index;
                            } else if (GameEngine.cooldown < 1500) {
                                if ((index = GameEngine.cooldown) < GameEngine.timeStep)
                                    index = GameEngine.timeStep;
                                GameEngine.speedLimitFixed += GameEngine.timeStep
                                        * (GameEngine.gradeA[0] - GameEngine.speedLimitFixed) / index;
                                GameEngine.fixedPoint += GameEngine.timeStep
                                        * (GameEngine.gradeB[0] - GameEngine.fixedPoint) / index;
                                GameEngine.slotCount += GameEngine.timeStep
                                        * (GameEngine.gradeC[0] - GameEngine.slotCount) / index;
                            } else {
                                GameEngine.speedLimitFixed = GameEngine.gradeA[GameEngine.player.mode - 1 + 1];
                                GameEngine.fixedPoint = GameEngine.gradeB[GameEngine.player.mode - 1 + 1];
                                GameEngine.slotCount = GameEngine.gradeC[GameEngine.player.mode - 1 + 1];
                            }
                            // When cooldown drops below 0 the camera gets fixed values and
                            // viewMode 0; otherwise the values with 8 fraction bits are reduced to
                            // integers with >> 8.
                            if ((GameEngine.cooldown -= GameEngine.timeStep) < 0) {
                                GameEngine.scaleInt = 300;
                                GameEngine.speedLimitFixed = 76800;
                                GameEngine.focal = 128;
                                GameEngine.slotIndex = 0;
                                GameEngine.player.mode = 0;
                            } else {
                                GameEngine.scaleInt = GameEngine.speedLimitFixed >> 8;
                                GameEngine.focal = GameEngine.fixedPoint >> 8;
                                GameEngine.slotIndex = GameEngine.slotCount >> 8;
                            }
                        }
                    } else {
                        // The briefing title is textStrings[56 + mode], or 56 + 4 for a quick
                        // race.
                        int dialogPart;
                        if (GameEngine.introSkipped) dialogPart = 4;
                        else dialogPart = raceMode;
                        GameEngine.resetClip();
                        String title = new String(
                                GameEngine.textStrings[dialogPart + 56]);
                        GameEngine.drawText(" -- " + title + " -- ", 0, 64, 35, 3);
                        if (!GameEngine.autoPlay) {
                            // Rule lines per mode: mode 0 three from 84, mode 1 three from 81,
                            // mode 2 five from 73, mode 3 three from 78. Each line sits 10 pixels
                            // below the previous; one containing a newline moves down 10 more
                            // first, and one with two or more newlines another 10.
                            int count = 0;
                            int baseStr = 0;
                            if (raceMode == 0) {
                                count = 3;
                                baseStr = 84;
                            }
                            if (raceMode == 2) {
                                count = 5;
                                baseStr = 73;
                            } else if (raceMode == 1) {
                                count = 3;
                                baseStr = 81;
                            } else if (raceMode == 3) {
                                count = 3;
                                baseStr = 78;
                            }
                            GameEngine.resetClip();
                            timer = 50;
                            for (index = 0; index < count; index++) {
                                String desc;
                                if ((desc = "- " + new String(
                                        GameEngine.textStrings[baseStr +
                                                index])).indexOf(10) != -1)
                                    timer += 10;
                                if (desc.lastIndexOf(10) !=
                                        desc.indexOf(10)) timer += 10;
                                GameEngine.drawText(desc, 0, 3, timer, 36);
                                timer += 10;
                            }
                            // The start prompt blinks 5 of every 10 frames; on a forced redraw it
                            // keeps the state stored in hasSave, so the redraw matches the last
                            // frame.
                            if (GameEngine.frameCounter % 10 < 5 &&
                                    !GameEngine.hudVisible ||
                                    GameEngine.hudVisible &&
                                            GameEngine.hasSave) {
                                GameEngine.drawTextBytes(
                                        GameEngine.textStrings[72], 0, 64, 130, 33);
                                GameEngine.hasSave = true;
                            } else
                                GameEngine.hasSave = false;
                            // Any key while slot 10 is zero, outside the pause menu, starts the
                            // countdown by setting autoPlay.
                            if (GameEngine.keyStates[10] == 0 &&
                                    GameEngine.anyKeyPressed() &&
                                    GameEngine.hintKey != 46) GameEngine.autoPlay = true;
                        } else {
                            // Start countdown
                            int nextId = -1;
                            // Countdown on lastInput in milliseconds: the first 1000 ms zoom
                            // scaleInt from 1100 down to 300 with a squared falloff, so 500 ms
                            // gives falloff 512, eased 256 and scaleInt 500. Frames 11 to 14 show
                            // from 1200 ms in 1100 ms steps, and at 5600 racing (44) starts unless
                            // paused.
                            if (GameEngine.lastInput < 1000) {
                                GameEngine.scaleInt = 300;
                                int falloff = 1024 - (GameEngine.lastInput << 10) / 1000;
                                int eased = falloff * falloff >> 10;
                                GameEngine.speedLimitFixed = (GameEngine.scaleInt += eased * 800 >> 10) << 8;
                            } else if (GameEngine.lastInput >= 1200) {
                                if (GameEngine.lastInput < 2300) {
                                    // playMusic(6, 1) is called on every frame of the 1200 to 2300
                                    // window.
                                    GameEngine.playMusic(6, 1);
                                    nextId = 11;
                                } else if (GameEngine.lastInput < 3400)
                                    nextId = 12;
                                else if (GameEngine.lastInput < 4500)
                                    nextId = 13;
                                else if (GameEngine.lastInput < 5600)
                                    nextId = 14;
                                else {
                                    if (GameEngine.hintKey != 46)
                                        GameEngine.hintKey = 44;
                                    GameEngine.tutorialDone = true;
                                }
                            }
                            if (nextId != -1) {
                                GameEngine.resetClip();
                                GameEngine.carSlot.setAnimation(nextId);
                                GameEngine.carSlot.drawFrame(64, 80);
                            }
                            if (GameEngine.lastInput >= 1200) {
                                // From 1200 ms, mode 3 shows a 10000 prize line and mode 1 blinks
                                // textStrings[52] over a second line picked by pairTable for the
                                // player's car.
                                if (raceMode == 3) {
                                    if (GameEngine.frameCounter % 14 < 14) {
                                        GameEngine.resetClip();
                                        GameEngine.drawText(
                                                " $$ " + GameEngine.formatScore(10000) +
                                                        " $$ ",
                                                0, 64, 102, 3);
                                    }
                                } else if (raceMode == 1 && GameEngine.frameCounter % 14 < 7) {
                                    GameEngine.resetClip();
                                    GameEngine.drawText(new String(
                                            GameEngine.textStrings[52]) +
                                            "\n" +
                                            new String(
                                                    GameEngine.textStrings[61 +
                                                            GameEngine.pairTable[(GameEngine.carSettings[0] << 1) + 1]]),
                                            0, 64, 110, 3);
                                }
                            }
                            // lastInput advances by step, which in the intro equals real time.
                            GameEngine.lastInput += step;
                        }
                    }
                    // Once the camera has reached y -33 (or exitState is 2), warned is set and the
                    // camera target reset; the text is textStrings[46] with half the score and
                    // textStrings[47], or empty in mode 1. The layout differs for exitState 2.
                    if (GameEngine.confirmQuit) {
                        if (GameEngine.originY == -33 || GameEngine.exitState == 2) {
                            GameEngine.warned = true;
                            GameEngine.setOrigin(0, 0);
                            String text;
                            if (raceMode == 1)
                                text = "";
                            else {
                                String penalty = new String(GameEngine.textStrings[46]) +
                                        " " + GameEngine.score / 2 + " ";
                                String note = new String(GameEngine.textStrings[47]);
                                text = penalty + "\n" + note;
                            }
                            if (GameEngine.exitState != 2) {
                                GameEngine.setClipRect(0, 0, 128, 160);
                                GameEngine.graphics.setColor(0);
                                GameEngine.fillClippedRect(0, 0, 128, 51);
                                GameEngine.fillClippedRect(0,
                                        106, 128, 160);
                                GameEngine.drawTextBytes(
                                        GameEngine.textStrings[45], 0, 64, 25, 3);
                                GameEngine.drawText(text, 0, 64, 135, 3);
                            } else {
                                GameEngine.setClipRect(0, 0, 128, 160);
                                GameEngine.graphics.setColor(0);
                                GameEngine.fillClippedRect(0, 0, 128, 41);
                                GameEngine.fillClippedRect(0, 131, 128, 29);
                                GameEngine.drawTextBytes(
                                        GameEngine.textStrings[45], 0, 64, 20, 3);
                                GameEngine.drawText(text, 0, 64, 145, 3);
                            }
                        }
                        GameEngine.enemySlot.animData = GameEngine.spriteSets[31];
                        GameEngine.enemySlot.setAnimation(38);
                        GameEngine.enemySlot.drawFrame(62, 85);
                    }
                    // Nitro banner: black bars, textStrings[cameraY], a red dot blinking on
                    // startTime % 100 < 50, and a bar clipped to displayRate + (1800 -
                    // distanceCounter) * (displayRateEnd - displayRate) / 1800, so it fills over
                    // an 1800 ms run.
                    if (GameEngine.nitroActive) {
                        GameEngine.setClipRect(0, 0, 128, 160);
                        GameEngine.graphics.setColor(0);
                        GameEngine.fillClippedRect(0, 0, 128, 40);
                        GameEngine.fillClippedRect(0, 120, 128, 160);
                        GameEngine.drawTextBytes(
                                GameEngine.textStrings[GameEngine.messageId],
                                0,
                                64,
                                26,
                                3);
                        GameEngine.drawText("NITRO + 2", 0, 64, 140, 3);
                        if (GameEngine.startTime % 100L < 50L) {
                            GameEngine.graphics.setColor(16711680);
                            GameEngine.graphics.fillArc(117, 42, 8,
                                    8, 0, 360);
                        }
                        GameEngine.enemySlot.animData = GameEngine.spriteSets[31];
                        GameEngine.enemySlot.setAnimation(38);
                        GameEngine.enemySlot.drawFrame(62, 85);
                        GameEngine.enemySlot.setAnimation(44);
                        GameEngine.enemySlot.drawFrame(62, 85);
                        int maxbar = GameEngine.wantedBarTo - GameEngine.displayRate;
                        int dbar;
                        if ((dbar = (1800 - GameEngine.distanceCounter) *
                                maxbar / 1800) > 0) {
                            GameEngine.setClipRect(13, 120, GameEngine.displayRate +
                                    dbar, 40);
                            GameEngine.enemySlot.setAnimation(45);
                            GameEngine.enemySlot.drawFrame(62, 85);
                        }
                    }
                    // The finish banner is drawn every frame after the finish. won per mode: mode
                    // 1 first place, mode 2 dirX 6 or more, mode 0 places 0 to 2, mode 3
                    // vehicleData[0][4] at 0 or below.
                    if (GameEngine.currentLap > GameEngine.minLevel ||
                            raceMode == 3 && GameEngine.canProceed()) {
                        int won = 0;
                        if (raceMode == 1)
                            won = GameEngine.racePosition == 0 ? 1 : 0;
                        else if (raceMode == 2)
                            won = GameEngine.dirX >= 6 ? 1 : 0;
                        else if (raceMode == 0)
                            won = GameEngine.racePosition <= 2 ? 1 : 0;
                        else if (raceMode == 3)
                            won = Vehicle.vehicleData[0][4] <= 0 ? 1 : 0;
                        // currentLap climbs by one per frame up to minLevel + 3, so the win or
                        // loss music plays on exactly one frame: with minLevel 3 it goes 4 to 5,
                        // then plays and goes to 6, then stays at 6.
                        if (GameEngine.currentLap == GameEngine.minLevel + 2) {
                            if (won != 0) GameEngine.playMusic(5, 1);
                            else GameEngine.playMusic(4, 1);
                        }
                        if (GameEngine.currentLap < GameEngine.minLevel + 3)
                            GameEngine.currentLap++;
                        GameEngine.resetClip();
                        if (won != 0) {
                            int dir = GameEngine.racePosition;
                            if (raceMode == 2) {
                                if (GameEngine.dirX >= 10)
                                    dir = 0;
                                else if (GameEngine.dirX >= 8)
                                    dir = 1;
                                else if (GameEngine.dirX >= 6)
                                    dir = 2;
                            }
                            if (raceMode != 3) {
                                // The medal is frame 11 + (2 - place), so place 0 uses 13 and
                                // place 2 uses 11; mode 3 draws none.
                                GameEngine.bonusSlot.setAnimation(11 + (2 - dir));
                                GameEngine.bonusSlot.drawFrame(64, 83);
                            }
                        }
                        GameEngine.graphics.setColor(0);
                        // Seven 1-pixel black lines at y 73, 75 up to 85 behind the banner text.
                        for (index = 73; index < 87; index += 2)
                            GameEngine.fillClippedRect(0, index, 128, 1);
                        if (won != 0)
                            GameEngine.drawTextBytes(
                                    GameEngine.textStrings[48], 0, 64, 78, 3);
                        else if (raceMode == 1)
                            GameEngine.drawTextBytes(
                                    GameEngine.textStrings[51], 0, 64, 78, 3);
                        else
                            GameEngine.drawTextBytes(
                                    GameEngine.textStrings[49], 0, 64, 78, 3);
                        // Extra result text only once the car has stopped: mode 2 shows dirX with
                        // textStrings[53]; mode 3 shows 54 on a win or 55 otherwise, plus the
                        // blinking score.
                        if (GameEngine.player.speed == 0) {
                            if (raceMode == 2)
                                GameEngine.drawText(GameEngine.dirX +
                                                " " +
                                                new String(
                                                        GameEngine.textStrings[53]),
                                        0, 64, 52, 3);
                            else if (raceMode == 3) {
                                int resultText = 55;
                                if (won != 0) resultText = 54;
                                GameEngine.drawTextBytes(
                                        GameEngine.textStrings[resultText], 0, 64, 52, 3);
                                if (won != 0 &&
                                        GameEngine.frameCounter % 10 < 5)
                                    GameEngine.drawText("$$ " +
                                                    GameEngine.formatScore(GameEngine.score) +
                                                    " $$",
                                            0, 64, 96, 3);
                            }
                        }
                    }
                    // The HUD is hidden under the confirmQuit and nitro overlays.
                    if (!GameEngine.confirmQuit && !GameEngine.nitroActive) GameEngine.drawHud();
                    // The forced-redraw request is cleared except in state 47, which uses it on
                    // its next frame to reset its cursor.
                    if (GameEngine.hintKey != 47) GameEngine.hudVisible = false;
                }
                // Pause menu (46): music stops and a gradient panel with frame lines is drawn over
                // the frozen scene, listing five rows from textStrings 2 to 6; rows 1 and 2 add on
                // or off text (12 or 11) for hintsOn and hasTarget.
                if (GameEngine.hintKey == 46) {
                    GameEngine.stopMusic();
                    GameEngine.resetClip();
                    // The gradient spans 73 lines with blend weights from 0 to 251.
                    for (timer = 0; timer < 73; timer++) {
                        lineY = timer + 44;
                        shade = GameEngine.blendColor(7698565, 3356485, timer * 255 / 73);
                        GameEngine.graphics.setColor(shade);
                        GameEngine.graphics.drawLine(8, lineY, 120, lineY);
                    }
                    GameEngine.graphics.setColor(0);
                    GameEngine.graphics.drawRect(7, 43, 114, 74);
                    GameEngine.graphics.drawLine(7, 103, 120, 103);
                    GameEngine.graphics.drawLine(7, 105, 120, 105);
                    GameEngine.graphics.setColor(16777215);
                    GameEngine.graphics.drawRect(6, 42, 116, 76);
                    GameEngine.graphics.drawLine(7, 104, 121, 104);
                    GameEngine.enemySlot.animData = GameEngine.spriteSets[31];
                    GameEngine.enemySlot.setAnimation(37);
                    GameEngine.enemySlot.drawFrame(16, 115);
                    GameEngine.drawTextBytes(GameEngine.textStrings[18], 0, 17, 115, 36);
                    GameEngine.drawMenuBar(52, GameEngine.charMetrics[0][1]);
                    for (index = 0; index < 5; index++) {
                        String strs;
                        switch (index) {
                            case 1:
                                strs = new String(
                                        GameEngine.textStrings[2 +
                                                index]) +
                                        " " +
                                        (GameEngine.hintsOn ? new String(
                                                GameEngine.textStrings[12]) :
                                                new String(
                                                        GameEngine.textStrings[11]));
                                break;
                            case 2:
                                strs = new String(
                                        GameEngine.textStrings[2 +
                                                index]) +
                                        " " +
                                        (GameEngine.hasTarget ? new String(
                                                GameEngine.textStrings[12]) :
                                                new String(
                                                        GameEngine.textStrings[11]));
                                break;
                            default:
                                strs = new String(
                                        GameEngine.textStrings[2 + index]);
                                break;
                        }
                        GameEngine.drawText(
                                strs, 0, 64, 52 + GameEngine.charMetrics[0][1] * index, 3);
                    }
                    // Nothing happens without a selection or a slot 3 or 4 press; left and right
                    // only toggle rows 1 and 2, while rows 0, 3 and 4 need a selection.
                    if ((index = GameEngine.handleMenuInput(5, 0)) <= 0 &&
                            GameEngine.keyStates[3] >= 0 &&
                            GameEngine.keyStates[4] >= 0)
                        break;
                    switch (GameEngine.cursor) {
                        case 0:
                            // Resume returns to previousScreen with a full redraw; if the
                            // countdown was still before 4500 ms, its music is restarted.
                            if (index > 0) {
                                GameEngine.hintKey = GameEngine.previousScreen;
                                GameEngine.hudVisible = true;
                                if (GameEngine.autoPlay &&
                                        GameEngine.previousScreen == 45 &&
                                        GameEngine.lastInput <
                                                4500) GameEngine.playMusic(6, 1);
                            }
                            break outer;
                        case 1:
                            // Toggles are saved at once with persistGame(true).
                            GameEngine.hintsOn = !GameEngine.hintsOn;
                            GameEngine.persistGame(true);
                            break outer;
                        case 2:
                            if (GameEngine.hasTarget = !GameEngine.hasTarget)
                                GameEngine.vibrate(500);
                            GameEngine.persistGame(true);
                            break outer;
                        case 3:
                        case 4:
                            if (index > 0) {
                                // Rows 3 and 4 open the confirmation (47), keeping the row in
                                // subCursor.
                                GameEngine.subCursor = GameEngine.cursor;
                                GameEngine.cursor = 0;
                                GameEngine.hintKey = 47;
                                GameEngine.hudVisible = true;
                            }
                            break outer;
                        default:
                            break outer;
                    }
                }
                // Confirmation (47): its first frame (hudVisible still set) resets the cursor. For
                // row 3 the answers are listed in reverse order (textStrings 15, 14), so cursor 0
                // confirms and ends the race without payout through 43, with introSkipped set and
                // actionCounter -1. For row 4 cursor 1 sets hintKey to -1. Any other answer
                // returns to the pause menu.
                if (GameEngine.hintKey == 47) {
                    if (GameEngine.hudVisible) {
                        GameEngine.hudVisible = false;
                        GameEngine.cursor = 0;
                    }
                    GameEngine.resetClip();
                    for (timer = 0; timer < 57; timer++) {
                        lineY = timer + 52;
                        shade = GameEngine.blendColor(7698565, 3356485, timer * 255 / 57);
                        GameEngine.graphics.setColor(shade);
                        GameEngine.graphics.drawLine(8, lineY, 120, lineY);
                    }
                    GameEngine.graphics.setColor(0);
                    GameEngine.graphics.drawRect(7, 51, 114, 58);
                    GameEngine.graphics.drawLine(7, 95, 120, 95);
                    GameEngine.graphics.drawLine(7, 97, 120, 97);
                    GameEngine.graphics.setColor(16777215);
                    GameEngine.graphics.drawRect(6, 50, 116, 60);
                    GameEngine.graphics.drawLine(7, 96, 121, 96);
                    GameEngine.enemySlot.animData = GameEngine.spriteSets[31];
                    GameEngine.enemySlot.setAnimation(37);
                    GameEngine.enemySlot.drawFrame(16, 107);
                    GameEngine.drawTextBytes(
                            GameEngine.textStrings[18], 0, 17, 107, 36);
                    GameEngine.drawMenuBar(76, GameEngine.charMetrics[0][1]);
                    GameEngine.drawTextBytes(
                            GameEngine.textStrings[13], 0, 64, 60, 3);
                    for (index = 0; index < 2; index++) {
                        if (GameEngine.subCursor == 3) temp = 15 - index;
                        else temp = 14 + index;
                        GameEngine.drawTextBytes(
                                GameEngine.textStrings[temp],
                                0,
                                64,
                                76 + GameEngine.charMetrics[0][1] * index,
                                3);
                    }
                    if ((index = GameEngine.handleMenuInput(2, 0)) > 0) {
                        if (GameEngine.subCursor == 3) {
                            if (GameEngine.cursor == 0) {
                                GameEngine.previousScreen = GameEngine.hintKey;
                                GameEngine.hintKey = 43;
                                GameEngine.moneyEarned = false;
                                GameEngine.introSkipped = true;
                                GameEngine.skidAmount = -1;
                            } else {
                                GameEngine.hintKey = 46;
                                GameEngine.cursor = 0;
                            }
                        } else if (GameEngine.cursor == 1) {
                            GameEngine.hintKey = -1;
                        } else {
                            GameEngine.hintKey = 46;
                            GameEngine.cursor = 0;
                        }
                    }
                    break;
                }
                // Only states 44 and 45 reach this point; slot 9 opens the pause menu and
                // remembers the state to resume.
                if (GameEngine.keyStates[9] < 0) {
                    GameEngine.previousScreen = GameEngine.hintKey;
                    GameEngine.hintKey = 46;
                    GameEngine.cursor = 0;
                    GameEngine.stopMusic();
                }
                break;
            }
            case 48: {
                // Language selection
                if (GameEngine.savedOption) {
                    // Once a language has been chosen, this list is skipped.
                    GameEngine.hintKey = 4;
                    break;
                }
                // Variants 6 and 9 use the default list of 7 entries; others keep the current
                // listCount, listIds and listCodes.
                if (GameMIDlet.buildVariant == 6 ||
                        GameMIDlet.buildVariant == 9) {
                    GameEngine.listCount = 7;
                    GameEngine.listIds = GameEngine.defaultIds;
                    GameEngine.listCodes = GameEngine.defaultCodes;
                }
                GameEngine.setClipRect(0, 0, 128, 160);
                GameEngine.graphics.setColor(0);
                GameEngine.fillClippedRect(0, 0, 128, 160);
                GameEngine.drawTextBytes(GameEngine.textStrings[233], 0, 64,
                        40, 17);
                GameEngine.drawSoftKeys(-1, 98);
                // The cursor wraps over listCount entries.
                for (index = 0; index < GameEngine.listCount; index++) {
                    GameEngine.drawTextBytes(
                            GameEngine.textStrings[GameEngine.listIds[index]],
                            0,
                            44,
                            70 + GameEngine.charMetrics[0][1] * index,
                            20);
                    if (index == GameEngine.cursor) {
                        GameEngine.drawTextBytes(
                                GameEngine.textStrings[1],
                                0,
                                39,
                                70 + GameEngine.charMetrics[0][1] * index,
                                24);
                    }
                }
                if (GameEngine.keyStates[1] < 0) {
                    GameEngine.cursor =
                            GameEngine.cursor == 0 ?
                                    GameEngine.listCount - 1 :
                                    GameEngine.cursor - 1;
                } else if (GameEngine.keyStates[2] < 0) {
                    GameEngine.cursor =
                            GameEngine.cursor ==
                                    GameEngine.listCount - 1 ? 0 : GameEngine.cursor + 1;
                } else if (GameEngine.keyStates[7] < 0 || GameEngine.keyStates[8] < 0) {
                    // The chosen entry's code becomes pakOffset, the text table is reloaded with
                    // it and saved, then the two-choice screen (4) follows.
                    GameEngine.pakOffset = GameEngine.listCodes[GameEngine.cursor];
                    GameEngine.savedOption = true;
                    GameEngine.textStrings = GameEngine.loadTextTable(0);
                    GameEngine.persistGame(true);
                    GameEngine.hintKey = 4;
                    GameEngine.cursor = 0;
                }
                break;
            }
            // Clears the screen and restarts from state 0.
            case 49:
                GameEngine.graphics.setColor(0);
                GameEngine.setClipRect(0, 0, 128, 160);
                GameEngine.fillClippedRect(0, 0, 128, 160);
                GameEngine.hintKey = 0;
                break;
            // Reached when demo time runs out: opens the portal home page and ends the race
            // through state 43.
            case 51:
                GameMIDlet.portal.openHome();
                GameEngine.hintKey = 43;
                break;
            default:
                break;
        }
        // hudVisible is a one-frame full-redraw request for the menu screens; the race states keep
        // it here and clear it during their own drawing.
        if (GameEngine.hintKey != 44 &&
                GameEngine.hintKey != 47 &&
                GameEngine.hintKey != 45) {
            GameEngine.hudVisible = false;
        }
    }

    /**
     * Walks trackEvents from spawnCursor up to the first visible segment on a ring of finalStage
     * segments, running while the cursor is behind by less than half a lap, also across the wrap.
     * With finalStage 2000, visible segment 10 and cursor 1990, 1990 - 10 = 1980 > 1000, so events
     * 1990 to 1999 and 0 to 9 are processed.
     */
    private static void spawnEntities() {
        // Process the track events between the spawn cursor and the visible segment
        while (GameEngine.ballX[0] >= GameEngine.spawnCursor
                && GameEngine.ballX[0] - GameEngine.spawnCursor < GameEngine.finalStage / 2
                || GameEngine.spawnCursor - GameEngine.ballX[0] > GameEngine.finalStage / 2) {
            // Crossing segment 0 while currentLap is at most minLevel advances currentLap and sets
            // carCount to 3000.
            if (GameEngine.spawnCursor == 0 && GameEngine.currentLap <= GameEngine.minLevel) {
                GameEngine.currentLap++;
                GameEngine.carCount = 3000;
            }
            short event;
            // High nibble 0x6000 (24576) marks a spawn event; on the lap equal to minLevel, spawns
            // in the last 50 segments are ignored.
            if (((event = GameEngine.objectTypes[GameEngine.spawnCursor]) & 0xf000) == 24576
                    && (GameEngine.currentLap != GameEngine.minLevel
                    || GameEngine.spawnCursor + 50 < GameEngine.finalStage)) {
                int spawnAt = GameEngine.spawnCursor;
                // The low 11 bits index spawnLanes and spawnTypes; the type's low 8 bits index
                // entityTypeData.
                int spawnId = event & 0x7ff;
                short lateral = GameEngine.attrValues[spawnId];
                int type = GameEngine.attrTable[spawnId] & 0xff;
                // Behaviors 4 and 1 are thinned on laps other than minLevel, skipped when
                // randomInt(0, 5) is at least currentLap. continue bypasses the cursor step at the
                // loop's end, so the cursor is advanced here.
                if ((GameEngine.dependencies[type][2] == 4 || GameEngine.dependencies[type][2] == 1)
                        && GameEngine.currentLap != GameEngine.minLevel
                        && GameEngine.randomInt(0, 5) >= GameEngine.currentLap) {
                    if (++GameEngine.spawnCursor == GameEngine.finalStage) {
                        GameEngine.spawnCursor = 0;
                    }
                    continue;
                }
                // Uses the first inactive debris slot; if all are active the event is dropped. The
                // entity starts 20 segments ahead, wrapped, so spawnAt 1990 with finalStage 2000
                // starts at 10.
                for (int slot = 0; slot < GameEngine.debrisEffects.length; slot++) {
                    if (!GameEngine.debrisEffects[slot].active) {
                        GameEngine.debrisEffects[slot].active = true;
                        GameEngine.debrisEffects[slot].actionTime = 0;
                        GameEngine.debrisEffects[slot].delay = 0;
                        GameEngine.debrisEffects[slot].trackPos = spawnAt + 20;
                        if (GameEngine.debrisEffects[slot].trackPos >= GameEngine.finalStage) {
                            GameEngine.debrisEffects[slot].trackPos -= GameEngine.finalStage;
                        }
                        GameEngine.debrisEffects[slot].progress = 0;
                        GameEngine.debrisEffects[slot].offset = lateral;
                        GameEngine.debrisEffects[slot].setSpriteBank(type + 5);
                        GameEngine.debrisEffects[slot].verticalSpeed = GameEngine.dependencies[type][2];
                        GameEngine.debrisEffects[slot].tileIndex = spawnAt;
                        break;
                    }
                }
            } else if ((event & 0xf000) == 28672 && GameEngine.currentLap == 2
                    && GameEngine.carSettings[2] != 3 && GameEngine.carSettings[2] != 1) {
                // High nibble 0x7000 (28672) on lap 2, outside modes 1 and 3, calls awardEvent(8).
                GameEngine.onEvent(8);
            }
            if (++GameEngine.spawnCursor == GameEngine.finalStage) {
                GameEngine.spawnCursor = 0;
            }
        }
        // On every call, the event at visibleSegments[10] is also checked and calls awardEvent(7)
        // under the same conditions.
        int ahead = GameEngine.ballX[10];
        if ((GameEngine.objectTypes[ahead] & 0xf000) == 28672 && GameEngine.currentLap == 2
                && GameEngine.carSettings[2] != 3 && GameEngine.carSettings[2] != 1) {
            GameEngine.onEvent(7);
        }
    }

    /**
     * Clears the screen and centers frame image 0 at (64, 80).
     */
    private static void drawFrame() {
        GameEngine.setClipRect(0, 0, 128, 160);
        GameEngine.graphics.setColor(0);
        GameEngine.fillClippedRect(0, 0, 128, 160);
        GameEngine.drawImage(GameEngine.frameImages[0][0],
                64,
                80,
                3);
    }

    /**
     * Prints a single-space line to standard output.
     */
    static final void printBlank() {
        System.out.println(" ");
    }

    /**
     * Draws the title image once state 7 has built it; before that it draws nothing.
     */
    private static void drawTitle() {
        if (titleImage != null)
            GameEngine.drawImage(titleImage,
                    64,
                    80,
                    17);
    }
}
