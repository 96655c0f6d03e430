/*
 * Drives every screen of the game, one frame per call to updateFrame, through a state machine
 * keyed on cycleCount. Most screens are a pair of states: a setup state prerenders its text into
 * fontImages and falls through into a draw state that repaints and reads input each frame. phase2
 * is the shared cursor for all screens. bankIndex is a per-frame countdown that delays redraws and
 * input. carLanes indexed by lastTime, together with pushState and popState, records which screen
 * to return to. States 45 to 48 run the race: they advance the world in time slices, draw the road
 * and sort its objects, then draw overlays, the pause menu and the confirm dialog. updateTimeline
 * spawns track objects as the player passes cells, and drawMarquee scrolls images too wide for the
 * screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All the state it reads and writes is the static state of GameCanvas, used directly by name, so
 * every state below can see what any other state left behind.
 */
public final class GameScreen extends GameCanvas {

    /**
     * Picture and caption variant chosen in state 42 from randomRange(0, 2). State 43 uses it
     * again so a redraw shows the same loading picture and caption.
     */
    public static int randomIndex = 0;
    /**
     * Label index of the loading-screen hint, picked in state 42 from the race mode and used again
     * when state 43 redraws the same text.
     */
    public static int textIndex = 0;

    /**
     * layoutX is the left edge of the two-item list in states 14 and 15, computed so the widest
     * item still fits. centerX places the total label and amount pair in the result screens.
     */
    public static int layoutX, centerX;

    /**
     * Frames left before the menu music is restarted. It is reset to 5 while another sound plays,
     * and it counts down only after bankIndex has expired.
     */
    public static int cooldown;
    /**
     * Horizontal scroll position for each marquee id 0 to 4 used by drawMarquee. A negative value
     * holds the text shifted right before it starts moving.
     */
    public static int[] scrollOffsets = new int[5];
    /**
     * Per-id countdown used by drawMarquee, so a marquee advances by one pixel only on every third
     * call.
     */
    public static int[] scrollTimers = new int[5];

    /**
     * Runs one frame. It updates timing, sound and keys first, then executes the state named by
     * cycleCount. Many cases deliberately fall through into the next case, so a setup state draws
     * its screen in the same frame. A state change made here takes effect on the next call, unless
     * the code falls through.
     */
    public static final void updateFrame() {
        frameToggle = !frameToggle;
        // frameTime keeps the previous timestamp, so speedLevel becomes the milliseconds since the
        // last frame. For example, a previous stamp of 1000 and a current one of 1033 give
        // speedLevel 33, which later drives every timer and the world update.
        frameTime = startTime2;
        startTime2 = System.currentTimeMillis();
        speedLevel = (int) (startTime2 - frameTime);
        startTime += (long) speedLevel;
        frameCounter++;
        // bankIndex counts down once per frame and stops at -1. A state that sets it to 11
        // therefore sees 10 on its next frame and 0 eleven frames later, and the tests for < 1, <=
        // 0, == 10 and < 0 below rely on that sequence.
        if (bankIndex >= 0) {
            bankIndex--;
        }
        // The condition covers states 6 to 11, 18 to 31 and 34 to 40, which are the menus without
        // the car screens or the unlock announcement.
        if ((cycleCount < 41) && (cycleCount > 5) && ((cycleCount < 12) || (cycleCount > 17)) && (cycleCount != 32) && (cycleCount != 33)) {
            // While isSoundEnabled() holds and SoundManager.currentSound is not 1, the cooldown is
            // pinned at 5. Otherwise, once bankIndex has expired, the cooldown is decremented each
            // frame, and sound 0 starts when it drops below zero. The --cooldown is skipped by
            // short-circuit while bankIndex is still counting.
            if (isSoundEnabled() && (SoundManager.currentSound != 1)) {
                cooldown = 5;
            } else if (bankIndex < 0 && --cooldown < 0) {
                playSound(0, 1);
            }
        }
        // In the car selection and tuning states 12 to 17, sound 1 is requested every frame once
        // the entry delay has run out.
        if ((cycleCount >= 12) && (cycleCount <= 17) && (bankIndex < 0)) {
            playSound(1, 0);
        }
        // Key state is refreshed before the switch, so every keysPressed and keysHeld test below
        // sees this frame's input. A key counts as newly pressed only when its bit is in
        // keysPressed and clear in keysHeld.
        updateKeyState();
        switch (cycleCount) {
            // First frame after start: it arms a 40-frame bankIndex delay and restarts the step
            // counter. persistState is retried with true when the call with false reports failure.
            // The case then falls through into loading state 1.
            case 0:
                bankIndex = 40;
                cycleCount = 1;
                pointsEarned = 0;
                if (!persistState(false)) {
                    persistState(true);
                }
            // Loading states 1, 2 and 3 share one loader that runs a single loadStep per frame,
            // using pointsEarned as the step number. After 19 steps the state that did the loading
            // decides where to go next.
            case 1:
            case 2:
            case 3: {
                // When a full redraw is pending, the screen is cleared and the loader is reset to
                // step 0. Only state 3 passes false to unloadScene; states 1 and 2 pass true.
                if (fullRedraw) {
                    setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 240, 320);
                    resetLoader();
                    pointsEarned = 0;
                    if (cycleCount == 3) {
                        unloadScene(false);
                    } else {
                        unloadScene(true);
                    }
                }
                // State 1 shows the splash image on its first step only, loading it from
                // SPRITE.pak if the slot is still empty, so the picture stays on screen while the
                // later steps run.
                if (cycleCount == 1 && pointsEarned == 0) {
                    if (frameImages[0][0] == null) {
                        loadPackImage("/SPRITE.pak", 0, 0, 1);
                    }
                    setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 240, 320);
                    drawImage(frameImages[0][0], 120, 160, 3);
                }
                // The second loadStep argument is false only for state 3, matching the unloadScene
                // choice made when the loader was reset.
                if (cycleCount == 3) {
                    loadStep(pointsEarned++, false);
                } else {
                    loadStep(pointsEarned++, true);
                }
                // The progress bar is sized for 19 steps. Drawing it after the increment means
                // step 0 already shows one filled unit out of 19.
                drawProgress(120, 308, pointsEarned, 19);
                // After the nineteenth step, nextSelection is the cursor row the main menu will
                // start on. It stays 0 unless the loading came from state 3.
                if (pointsEarned == 19) {
                    int nextSelection = 0;
                    // State 1 continues to the splash wait in state 4, with a deadline 3000 ms
                    // from now. State 3 goes to the main menu with the cursor on row 4, which
                    // state 9 maps to state 34, so the player returns to the item they left.
                    if (cycleCount == 1) {
                        cycleCount = 4;
                        phase2 = 0;
                        splashEndTime = System.currentTimeMillis() + 3000L;
                    } else if (cycleCount == 3) {
                        cycleCount = 8;
                        nextSelection = 4;
                    } else if (cycleCount == 2) {
                        font.animData = sprites[1];
                        font.palette = 0;
                        // menuActive is set when the finished race earned a reward. The race mode
                        // stored in carFlags[2] then picks the result screen: 0 goes to 24, 1 to
                        // 26, 2 to 28 and 3 to 30. bankIndex 1 expires on the next frame.
                        if (menuActive) {
                            if (carFlags[2] == 0) {
                                cycleCount = 24;
                            } else if (carFlags[2] == 1) {
                                cycleCount = 26;
                            } else if (carFlags[2] == 2) {
                                cycleCount = 28;
                            } else if (carFlags[2] == 3) {
                                cycleCount = 30;
                            }
                            // bankIndex 1 becomes 0 on the next frame, so the result screen's
                            // delayed parts appear almost at once.
                            bankIndex = 1;
                        } else if (!skipIntro) {
                            cycleCount = 8;
                            pushState();
                            lastTime = 0;
                            carLanes[lastTime] = cycleCount;
                            stackCursor[lastTime] = 0;
                            cycleCount = 10;
                            pushState();
                            for (int n = 0; n < 12; n++) {
                                carFlags[n] = 0;
                            }
                            // Loads the sprite set the menus draw with, variant 1, the same call
                            // used whenever the main menu is entered.
                            loadSprites(1, 1, 1);
                        } else {
                            cycleCount = 8;
                        }
                        // menuActive is cleared after use, so the next pass through loading state
                        // 2 does not show a result screen again.
                        refresh();
                        menuActive = false;
                    }
                    // Loading has just finished, so unused data is collected before the next
                    // screen allocates its text images.
                    System.gc();
                    // Entering the main menu: the cursor is set, the return record is reset to
                    // depth 0 with state 8, and the flags in carFlags[0..11] are zeroed before the
                    // menu sprites are loaded.
                    if (cycleCount == 8) {
                        phase2 = nextSelection;
                        lastTime = 0;
                        carLanes[lastTime] = cycleCount;
                        for (int n = 0; n < 12; n++) {
                            carFlags[n] = 0;
                        }
                        loadSprites(1, 1, 1);
                    }
                }
                break;
            }
            // State 4 holds the splash until splashEndTime. When the deadline passes, the splash
            // sprites are freed and the case falls through into state 5 in the same frame; only
            // the waiting branch breaks.
            case 4:
                if (System.currentTimeMillis() >= splashEndTime) {
                    unloadSprites(0);
                    System.gc();
                    cycleCount = 5;
                } else {
                    // The splash has a single static image, so the full-redraw request is dropped
                    // and the picture is repainted each frame.
                    fullRedraw = false;
                    setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 240, 320);
                    drawImage(frameImages[0][0], 120, 160, 3);
                    break;
                }
            // State 5 is a two-row chooser that sets difficulty before the title screen. Row 0
            // shows label 86 and row 1 shows label 85, and the marker is drawn beside the row
            // under the cursor.
            case 5: {
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 320);
                drawText(labelData[90], 0, 120, 80, 17);
                drawSoftKeys(-1, 87);
                // Rows are spaced by the height of font 0. With a height of 16, row 1 sits at y
                // 176.
                for (int row = 0; row < 2; row++) {
                    drawText(labelData[86 - row], 0, 110, 160 + fontMetrics[0][1] * row, 20);
                    if (row == phase2) {
                        drawText(labelData[1], 0, 105, 160 + fontMetrics[0][1] * row, 24);
                    }
                }
                // Key bits 0x201 move the cursor up, and 0x8002 move it down. Both wrap between
                // the two rows, so either key simply toggles phase2 between 0 and 1.
                if ((~keysHeld & keysPressed & 0x201) != 0) {
                    phase2 = phase2 == 0 ? 1 : phase2 - 1;
                    break;
                }
                if ((~keysHeld & keysPressed & 0x8002) != 0) {
                    phase2 = phase2 == 1 ? 0 : phase2 + 1;
                    break;
                }
                // Only the bits 0x1010 or 0x200000 confirm. Any other input leaves the screen as
                // it is.
                if ((~keysHeld & keysPressed & 0x1010) == 0 && (~keysHeld & keysPressed & 0x200000) == 0) {
                    break;
                }
                // Row 0 stores difficulty 1 and row 1 stores 0, so the on-screen order is the
                // reverse of the stored value.
                if (phase2 == 0) {
                    difficulty = 1;
                } else {
                    difficulty = 0;
                }
                // Menu text from here on uses sprite set 1 with palette 0 until a state changes
                // the font again.
                font.animData = sprites[1];
                font.palette = 0;
                cycleCount = 6;
                phase2 = 0;
                break;
            }
            // State 6 loads variant 0 of sprite set 1, whose first frame image state 7 draws as
            // the title picture. It then falls through into state 7 at once.
            case 6:
                loadSprites(1, 0, 1);
                refresh();
                cycleCount = 7;
            // The title screen repaints only the top and bottom bands, leaving the middle of the
            // picture untouched.
            case 7:
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 30);
                fillClippedRect(0, 270, 240, 50);
                drawImage(frameImages[1][0], 120, 30, 17);
                drawSeparator(0, 296);
                // Bit 1 of frameCounter flips every two frames, so the prompt is shown for two
                // frames and hidden for two.
                if ((frameCounter & 2) != 0) {
                    drawText(labelData[91], 1, 120, 299, 17);
                }
                // Any key confirms the title. The return record is reset to the main menu, and the
                // title variant of sprite set 1 is swapped for the menu variant.
                if (anyKeyPressed()) {
                    playSound(4, 1);
                    cycleCount = 8;
                    phase2 = 0;
                    lastTime = 0;
                    carLanes[lastTime] = cycleCount;
                    for (int n = 0; n < 12; n++) {
                        carFlags[n] = 0;
                    }
                    unloadSprites(1);
                    System.gc();
                    loadSprites(1, 1, 1);
                }
                break;
            // State 8 prerenders the seven main-menu labels 2 to 8 twice. Slots 0 to 6 use palette
            // 0 and slots 7 to 13 use palette 2, so the selected row is drawn from slot item + 7.
            case 8:
                fontImages = new Image[14];
                font.animData = sprites[0];
                font.palette = 0;
                for (int n = 0; n < 7; n++) {
                    fontImages[n] = createTextImage(labelData[2 + n], 0, 20);
                }
                font.animData = sprites[0];
                font.palette = 2;
                for (int n = 7; n < 14; n++) {
                    fontImages[n] = createTextImage(labelData[2 + n - 7], 0, 20);
                }
                refresh();
                cycleCount = 9;
                // bankIndex 11 delays the selector bar and keeps the menu music from restarting
                // for eleven frames.
                bankIndex = 11;
                skipIntro = false;
            // Main-menu draw state. The selector bar appears once the entry delay has expired.
            case 9: {
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 30);
                fillClippedRect(0, 270, 240, 50);
                drawLogo(120, 30);
                drawSeparator(0, 296);
                drawSoftKeys(-1, 87);
                if (bankIndex < 1) {
                    drawSelector(32, 105, fontMetrics[0][1] + 2, true);
                }
                // Row y is 105 plus (font height + 2) times the row. With a font height of 16, row
                // 3 sits at 105 + 54 = 159. menuItemOffset adds a per-row horizontal shift.
                for (int item = 0; item < 7; item++) {
                    int image = item == phase2 ? item + 7 : item;
                    drawImage(fontImages[image], 43 + menuItemOffset(item), 105 + (fontMetrics[0][1] + 2) * item, 6);
                }
                int choice;
                // A positive handleInput result is a confirmation of the row in phase2. Rows 0 to
                // 6 lead to states 41, 10, 12, 22, 34, 38 and 40, and the new state is pushed so
                // it can return here.
                if ((choice = handleInput(7, 5)) > 0) {
                    switch (phase2) {
                        case 0:
                            cycleCount = 41;
                            break;
                        case 1:
                            cycleCount = 10;
                            break;
                        case 2:
                            cycleCount = 12;
                            break;
                        case 3:
                            cycleCount = 22;
                            break;
                        case 4:
                            cycleCount = 34;
                            break;
                        case 5:
                            cycleCount = 38;
                            break;
                        case 6:
                            cycleCount = 40;
                            break;
                        default:
                            break;
                    }
                    pushState();
                    break;
                }
                // With no menu action this frame, the key sequence below is tracked in cheatStep.
                // Only the four bits it watches reset the sequence; any other key is ignored.
                if (choice == 0) {
                    // Hidden key sequence on the main menu
                    switch (cheatStep) {
                        // Each step waits for one bit: 0x4000, then 0x400, then 0x10000, then
                        // 0x100. Pressing one of the other watched bits at the wrong step returns
                        // to step 0.
                        case 0:
                            if ((~keysHeld & keysPressed & 0x4000) != 0) {
                                cheatStep++;
                                break;
                            }
                            if ((~keysHeld & keysPressed & 0x400) == 0 && (~keysHeld & keysPressed & 0x10000) == 0
                                    && (~keysHeld & keysPressed & 0x100) == 0) {
                                break;
                            }
                            cheatStep = 0;
                            break;
                        case 1:
                            if ((~keysHeld & keysPressed & 0x400) != 0) {
                                cheatStep++;
                                break;
                            }
                            if ((~keysHeld & keysPressed & 0x4000) == 0 && (~keysHeld & keysPressed & 0x10000) == 0
                                    && (~keysHeld & keysPressed & 0x100) == 0) {
                                break;
                            }
                            cheatStep = 0;
                            break;
                        case 2:
                            if ((~keysHeld & keysPressed & 0x10000) != 0) {
                                cheatStep++;
                                break;
                            }
                            if ((~keysHeld & keysPressed & 0x400) == 0 && (~keysHeld & keysPressed & 0x4000) == 0
                                    && (~keysHeld & keysPressed & 0x100) == 0) {
                                break;
                            }
                            cheatStep = 0;
                            break;
                        case 3:
                            if ((~keysHeld & keysPressed & 0x100) != 0) {
                                cheatStep++;
                                break;
                            }
                            if ((~keysHeld & keysPressed & 0x400) == 0 && (~keysHeld & keysPressed & 0x10000) == 0
                                    && (~keysHeld & keysPressed & 0x4000) == 0) {
                                break;
                            }
                            cheatStep = 0;
                            break;
                        // The final step acts on two keys. 0x100 unlocks everything, and 0x400
                        // adds 10000 to bestScore; both save and restart the sequence. A stray
                        // 0x4000 or 0x10000 also restarts it.
                        case 4:
                            if ((~keysHeld & keysPressed & 0x100) != 0) {
                                playSound(4, 1);
                                cheatsEnabled = true;
                                cheatStep = 0;
                                // bestScore, levelIndex, unlockedTracks and unlockedModes are
                                // raised to the limits the menus use: six cars, six tracks and
                                // four modes.
                                bestScore = 10000000;
                                levelIndex = 6;
                                unlockedTracks = 6;
                                unlockedModes = 4;
                                // -1 sets every bit, so each ownedParts[car] & (1 << k) test below
                                // succeeds for every part of every car.
                                for (int n = 0; n < 6; n++) {
                                    ownedParts[n] = -1;
                                }
                                saveProgress();
                                break;
                            }
                            // Adds 10000 to bestScore each time the sequence is completed this
                            // way, then saves through saveProgress.
                            if ((~keysHeld & keysPressed & 0x400) != 0) {
                                playSound(4, 1);
                                cheatStep = 0;
                                bestScore += 10000;
                                saveProgress();
                                break;
                            }
                            if ((~keysHeld & keysPressed & 0x4000) == 0 && (~keysHeld & keysPressed & 0x10000) == 0) {
                                break;
                            }
                            cheatStep = 0;
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            // State 10 builds the mode menu. Slots 0 to 3 hold the mode names, with locked modes
            // drawn in palette 1 and prefixed "^ ". Slots 4 to 7 hold highlighted names, slots 8
            // to 11 the wrapped descriptions and slot 12 the heading.
            case 10: {
                fontImages = new Image[13];
                for (int n = 0; n < 4; n++) {
                    // A mode is unlocked when its index is below unlockedModes. With unlockedModes
                    // 2, modes 2 and 3 get the locked palette and prefix.
                    if (n < unlockedModes) {
                        font.animData = sprites[0];
                        font.palette = 0;
                    } else {
                        font.animData = sprites[0];
                        font.palette = 1;
                    }
                    int label = 10 + n;
                    if (n < unlockedModes) {
                        fontImages[n] = createTextImage(labelData[label], 0, 20);
                    } else {
                        String s = new StringBuffer().append("^ ").append(new String(labelData[label])).toString();
                        fontImages[n] = renderText(s, 0, 20);
                    }
                }
                font.animData = sprites[0];
                font.palette = 2;
                // Highlighted copies never carry the lock prefix, because state 11 only selects
                // them for the cursor row.
                for (int n = 4; n < 8; n++) {
                    fontImages[n] = createTextImage(labelData[10 + n - 4], 0, 20);
                }
                font.animData = sprites[1];
                font.palette = 0;
                // n is declared outside the loop, so after the loop it is 12, and that slot
                // receives the heading.
                int n;
                // Descriptions come from labels 38 to 41, wrapped by wrapText into a 224 by 72
                // area, and are drawn centred under the list.
                for (n = 8; n < 12; n++) {
                    byte[] wrapped = wrapText(labelData[38 + n - 8], 1, 224, 72);
                    fontImages[n] = createTextImage(wrapped, 1, 17);
                }
                font.animData = sprites[0];
                font.palette = 0;
                // The loop leaves n at 12, so the heading, label 9, lands in the last slot of the
                // array.
                fontImages[n] = createTextImage(labelData[9], 0, 20);
                refresh();
                cycleCount = 11;
                bankIndex = 11;
            }
            // Mode-menu draw state. The whole screen except the description box is repainted each
            // frame, and the description of the cursor row appears once the entry delay ends.
            case 11: {
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 30);
                fillClippedRect(0, 270, 240, 50);
                drawLogo(120, 30);
                drawSeparator(0, 214);
                fillClippedRect(0, 215, 240, 80);
                drawSeparator(0, 296);
                drawSoftKeys(83, 87);
                drawImage(fontImages[12], 120, 80, 17);
                // The selector and description wait for bankIndex < 1, which happens eleven frames
                // after state 10.
                if (bankIndex < 1) {
                    drawSelector(32, 120, fontMetrics[0][1] + 2, true);
                    drawImage(fontImages[8 + phase2], 120, 255, 3);
                }
                // Landing the cursor on a mode clears its bit in newModesMask, so its new-item
                // marker stops blinking.
                if ((newModesMask & 1 << phase2) != 0) {
                    newModesMask &= ~(1 << phase2);
                }
                for (int item = 0; item < 4; item++) {
                    int image = item == phase2 ? item + 4 : item;
                    // Modes still flagged in newModesMask blink a marker, animation 14 of sprite
                    // set 3, on alternate pairs of frames.
                    if (((newModesMask & 1 << item) != 0) && ((frameCounter & 2) != 0)) {
                        sprites4Animation.animData = sprites[3];
                        sprites4Animation.setAnimation(14);
                        sprites4Animation.drawAt(28, 120 + (fontMetrics[0][1] + 2) * item);
                    }
                    // Locked rows are drawn 16 pixels further left than unlocked ones.
                    drawImage(fontImages[image], 43 + menuItemOffset(item) - (item < unlockedModes ? 0 : 16), 120 + (fontMetrics[0][1] + 2) * item, 6);
                }
                int choice;
                // Only unlockedModes rows are passed to handleInput. Modes 0 and 2 go to track
                // selection in state 18. Mode 1 goes to the bonus choice in state 20, and mode 3
                // straight to race loading in state 42; both of those pick a random track first.
                if ((choice = handleInput(unlockedModes, 7)) > 0) {
                    switch (phase2) {
                        case 0:
                            cycleCount = 18;
                            carFlags[2] = 0;
                            break;
                        case 1:
                            cycleCount = 20;
                            carFlags[2] = 1;
                            // The track index comes from randomRange between 0 and unlockedTracks,
                            // so only the range of unlocked tracks is used.
                            carFlags[1] = randomRange(0, unlockedTracks);
                            break;
                        case 2:
                            cycleCount = 18;
                            carFlags[2] = 2;
                            break;
                        case 3:
                            cycleCount = 42;
                            carFlags[2] = 3;
                            carFlags[1] = randomRange(0, unlockedTracks);
                            break;
                        default:
                            break;
                    }
                    pushState();
                    break;
                }
                // A negative handleInput result means back, so the previous screen is restored
                // through popState.
                if (choice < 0) {
                    popState();
                }
                break;
            }
            // State 12 builds the car-selection texts. Slots 0 to 5 hold car names, or for locked
            // cars label 93 with the price from scoreThresholdsB. Slots 6 to 8 hold stat captions,
            // and slot 12 holds bestScore followed by " $".
            case 12:
                fontImages = new Image[13];
                font.animData = sprites[0];
                font.palette = 0;
                // A car is selectable when its index is below levelIndex. With levelIndex 3, cars
                // 3 to 5 show their unlock price instead of a name.
                for (int n = 0; n < 6; n++) {
                    if (n < levelIndex) {
                        fontImages[n] = createTextImage(labelData[94 + n], 0, 20);
                    } else {
                        String s10 = new StringBuffer().append(new String(labelData[93])).append(" ").append(scoreThresholdsB[n]).append(" $").toString();
                        fontImages[n] = renderText(s10, 0, 20);
                    }
                }
                font.animData = sprites[1];
                font.palette = 0;
                for (int n = 6; n < 9; n++) {
                    int label;
                    if ((label = 100 + n - 6) == 103 && !metricUnits) {
                        label++;
                    }
                    fontImages[n] = createTextImage(labelData[label], 1, 20);
                }
                font.animData = sprites[2];
                font.palette = 0;
                fontImages[12] = renderText(new String(new StringBuffer().append(bestScore).append(" $").toString()), 2, 20);
                formatNumber();
                // The cursor starts on the car stored in carFlags[0], and engineTier on the tier
                // stored in carFlags[4].
                phase2 = carFlags[0];
                engineTier = carFlags[4];
                drawParts();
                refresh();
                cycleCount = 13;
                resetScroll(0);
            // Car-selection draw state. phase2 is the car shown, and engineTier is the colour tier
            // currently picked for it.
            case 13: {
                setClip(0, 0, 240, 320);
                drawLogo(120, 42);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 70);
                fillClippedRect(0, 282, 240, 38);
                drawSeparator(0, 296);
                if (phase2 < levelIndex) {
                    drawSoftKeys(83, 87);
                } else {
                    drawSoftKeys(83, -1);
                }
                drawSeparator(0, 15);
                drawSeparator(0, 42);
                drawSeparator(0, 62);
                drawSeparator(0, 94);
                drawSeparator(0, 180);
                drawSeparator(0, 283);
                graphics.setColor(2894892);
                fillClippedRect(0, 64, 240, 29);
                // For an unlocked car, carData[car][0][6] gives the number of colour tiers, and
                // row 33 of carData holds one colour per tier. Each swatch is outlined, with the
                // current tier drawn in a different colour.
                if (phase2 < levelIndex) {
                    for (int n = 0; n < carData[phase2][0][6]; n++) {
                        graphics.setColor(carData[phase2][33][n]);
                        // Swatches are 26 by 6 and spaced 8 pixels apart, so tier 2 starts at y 64
                        // + 16 = 80.
                        fillClippedRect(187, 64 + 8 * n, 26, 6);
                        if (n == engineTier) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(0);
                        }
                        graphics.drawRect(187, 64 + 8 * n, 25, 5);
                    }
                }
                // The car name uses marquee id 0, so a name wider than the space to the right edge
                // scrolls.
                drawMarquee(fontImages[phase2], 40, 27, 6, 0);
                drawCarStats(phase2, 58, 74);
                if (phase2 < levelIndex) {
                    sprites4Animation.animData = sprites[5 + phase2];
                    sprites4Animation.setAnimation(1);
                    sprites4Animation.drawAt(0, 27);
                }
                sprites4Animation.animData = sprites[3];
                // The neighbour arrows wrap over six cars: car 0 points back to 5, and car 5
                // points on to 0. A neighbour that is locked gets palette 2.
                int previousCar = phase2 == 0 ? 5 : phase2 - 1;
                // An arrow whose neighbour is flagged in newCarsMask is drawn only when bit 1 of
                // frameCounter is set, so it blinks. Any other arrow is always drawn.
                if (((newCarsMask & 1 << previousCar) != 0 && (frameCounter & 2) != 0) || (newCarsMask & 1 << previousCar) == 0) {
                    sprites4Animation.palette = (byte) (previousCar < levelIndex ? 0 : 2);
                    sprites4Animation.setAnimation(0);
                    sprites4Animation.drawAt(10, 78);
                }
                int nextCar = phase2 == 5 ? 0 : phase2 + 1;
                if (((newCarsMask & 1 << nextCar) != 0 && (frameCounter & 2) != 0) || (newCarsMask & 1 << nextCar) == 0) {
                    sprites4Animation.palette = (byte) (nextCar < levelIndex ? 0 : 2);
                    sprites4Animation.setAnimation(1);
                    sprites4Animation.drawAt(150, 78);
                }
                sprites4Animation.palette = 0;
                // labels[0] is null after every car change. The stat strings are then rebuilt by
                // buildStatLabels and rendered into slots 9 to 11 once, not every frame.
                if (labels[0] == null) {
                    buildStatLabels(phase2);
                    font.animData = sprites[1];
                    font.palette = 0;
                    for (int n = 9; n < 12; n++) {
                        fontImages[n] = renderText(labels[0 + n - 9], 1, 20);
                    }
                }
                // Each stat row shows its caption ending at x 151 and its value starting one glyph
                // width further right.
                for (int n = 0; n < 3; n++) {
                    drawImage(fontImages[6 + n], 151, 126 + fontMetrics[1][1] * n, 10);
                    drawImage(fontImages[9 + n], 151 + fontMetrics[0][2], 126 + fontMetrics[1][1] * n, 6);
                }
                drawImage(fontImages[12], 240, 284, 24);
                // This branch handles up, down, confirm and back. Left and right, bits 0x804 and
                // 0x2008, skip it and go to the car-change code after it.
                if ((~keysHeld & keysPressed & 0x804) == 0 && (~keysHeld & keysPressed & 0x2008) == 0) {
                    if ((~keysHeld & keysPressed & 0x201) != 0) {
                        if (phase2 >= levelIndex) {
                            break;
                        }
                        // Up and down cycle the colour tier with wraparound and reload the car's
                        // sprites in that tier. On a locked car they do nothing. With 3 tiers, up
                        // from tier 0 goes to tier 2.
                        engineTier = engineTier == 0 ? carData[phase2][0][6] - 1 : engineTier - 1;
                        carFlags[4] = engineTier;
                        loadSprites(carSpriteIds[phase2][0], engineTier, 1);
                        break;
                    }
                    if ((~keysHeld & keysPressed & 0x8002) != 0) {
                        if (phase2 >= levelIndex) {
                            break;
                        }
                        engineTier = engineTier == carData[phase2][0][6] - 1 ? 0 : engineTier + 1;
                        carFlags[4] = engineTier;
                        loadSprites(carSpriteIds[phase2][0], engineTier, 1);
                        break;
                    }
                    // Neither confirm bit was pressed, so only the back bits 0x500000 can act
                    // here.
                    if ((~keysHeld & keysPressed & 0x1010) == 0 && (~keysHeld & keysPressed & 0x200000) == 0) {
                        // Backing out resets carFlags[0] to car 0 when it points at a locked car.
                        // It also frees every sprite set of the car on screen before returning.
                        if ((~keysHeld & keysPressed & 0x500000) != 0) {
                            if (carFlags[0] >= levelIndex) {
                                carFlags[0] = 0;
                            }
                            for (int n = 0; n < carSpriteIds[phase2].length; n++) {
                                unloadSprites(carSpriteIds[phase2][n]);
                            }
                            System.gc();
                            popState();
                            playSound(4, 1);
                        }
                        break;
                    }
                    // Confirming a locked car is ignored.
                    if (phase2 >= levelIndex) {
                        break;
                    }
                    // Which screen follows depends on the screen recorded below this one. If that
                    // is the main menu, state 8, the player came from the garage row and goes to
                    // tuning, state 16. Otherwise they go to the pre-race choice, state 14.
                    if (carLanes[lastTime - 1] == 8) {
                        cycleCount = 16;
                    } else {
                        cycleCount = 14;
                    }
                    // The car is no longer new. packParts runs before the next screen is pushed.
                    newCarsMask &= ~(1 << phase2);
                    packParts();
                    pushState();
                    playSound(4, 1);
                    break;
                }
                // Left or right: the current car is stored if unlocked, its sprites are freed, and
                // the cursor moves with wraparound over cars 0 to 5. carFlags[0] follows the
                // cursor even onto locked cars, which is why back resets it.
                if (phase2 < levelIndex) {
                    carFlags[0] = phase2;
                    carFlags[4] = engineTier;
                    packParts();
                }
                if ((newCarsMask & 1 << phase2) != 0) {
                    newCarsMask &= ~(1 << phase2);
                }
                // The sprites unloaded belong to the car being left, because phase2 changes only
                // after this loop.
                for (int n = 0; n < carSpriteIds[phase2].length; n++) {
                    unloadSprites(carSpriteIds[phase2][n]);
                }
                // Bits 0x804 step to the previous car, and any other key that reached here steps
                // to the next one.
                if ((~keysHeld & keysPressed & 0x804) != 0) {
                    phase2 = phase2 == 0 ? 5 : phase2 - 1;
                } else {
                    phase2 = phase2 == 5 ? 0 : phase2 + 1;
                }
                carFlags[0] = phase2;
                formatNumber();
                engineTier = carFlags[4];
                drawParts();
                resetScroll(0);
                // The stat labels are cleared so the next frame rebuilds them for the new car.
                for (int n = 0; n < labels.length; n++) {
                    labels[n] = null;
                }
                System.gc();
                break;
            }
            // State 14 is the two-item screen shown before a race. Slots 0 and 1 are normal, 2 and
            // 3 are highlighted, 4 is the car name, 5 to 7 are stat captions and 11 is bestScore.
            case 14:
                fontImages = new Image[12];
                // layoutX starts at the right edge, and each of the four labels lowers it to 240
                // minus its width, then by 2 more. For widths 100 and 120, layoutX runs 138, 118,
                // 116, 114, so the widest label ends 6 pixels short of the edge.
                layoutX = 240;
                font.animData = sprites[0];
                font.palette = 0;
                for (int n = 0; n < 2; n++) {
                    fontImages[n] = createTextImage(labelData[105 + n], 0, 20);
                    layoutX = Math.min(240 - fontImages[n].getWidth(), layoutX) - 2;
                }
                font.animData = sprites[0];
                font.palette = 2;
                for (int n = 2; n < 4; n++) {
                    fontImages[n] = createTextImage(labelData[105 + n - 2], 0, 20);
                    layoutX = Math.min(240 - fontImages[n].getWidth(), layoutX) - 2;
                }
                font.animData = sprites[0];
                font.palette = 0;
                // The car name comes from labels 94 onward, indexed by the chosen car.
                fontImages[4] = createTextImage(labelData[94 + carFlags[0]], 0, 20);
                font.animData = sprites[1];
                font.palette = 0;
                for (int n = 5; n < 8; n++) {
                    int label;
                    if ((label = 100 + n - 5) == 103 && !metricUnits) {
                        label++;
                    }
                    fontImages[n] = createTextImage(labelData[label], 1, 20);
                }
                font.animData = sprites[2];
                font.palette = 0;
                fontImages[11] = renderText(new String(new StringBuffer().append(bestScore).append(" $").toString()), 2, 20);
                refresh();
                cycleCount = 15;
                resetScroll(0);
            // Pre-race draw state. The selector sits 12 pixels left of layoutX, and the two rows
            // sit under it.
            case 15: {
                setClip(0, 0, 240, 320);
                drawLogo(120, 42);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 70);
                fillClippedRect(0, 282, 240, 38);
                drawSeparator(0, 296);
                drawSoftKeys(83, 87);
                drawSeparator(0, 15);
                drawSeparator(0, 42);
                drawSeparator(0, 62);
                drawSeparator(0, 94);
                drawSeparator(0, 180);
                drawSeparator(0, 283);
                graphics.setColor(2894892);
                fillClippedRect(0, 64, 240, 29);
                drawCarStats(carFlags[0], 78, 58);
                sprites4Animation.animData = sprites[5 + carFlags[0]];
                sprites4Animation.setAnimation(1);
                sprites4Animation.drawAt(0, 27);
                drawMarquee(fontImages[4], 40, 27, 6, 0);
                drawSelector(layoutX - 11 - 1, 200, fontMetrics[0][1] + 2, true);
                for (int n = 0; n < 2; n++) {
                    int image = n == phase2 ? n + 2 : n;
                    drawImage(fontImages[image], layoutX, 200 + (fontMetrics[0][1] + 2) * n, 6);
                }
                if (labels[0] == null) {
                    buildStatLabels(carFlags[0]);
                    font.animData = sprites[1];
                    font.palette = 0;
                    for (int n = 8; n < 11; n++) {
                        fontImages[n] = renderText(labels[0 + n - 8], 1, 20);
                    }
                }
                for (int n = 0; n < 3; n++) {
                    drawImage(fontImages[5 + n], 151, 126 + fontMetrics[1][1] * n, 10);
                    drawImage(fontImages[8 + n], 151 + fontMetrics[0][2], 126 + fontMetrics[1][1] * n, 6);
                }
                drawImage(fontImages[11], 240, 284, 24);
                int choice;
                // Row 0 leads to tuning, state 16. Row 1 goes straight to race loading, state 42.
                // Back returns to car selection.
                if ((choice = handleInput(2, 7)) > 0) {
                    switch (phase2) {
                        case 0:
                            cycleCount = 16;
                            break;
                        case 1:
                            cycleCount = 42;
                            break;
                        default:
                            break;
                    }
                    pushState();
                    break;
                }
                if (choice < 0) {
                    popState();
                }
                break;
            }
            // State 16 builds the tuning screen. Slots 0 to 7 hold the eight highlighted category
            // names, 8 the car name, 13 to 16 the stat captions and 21 bestScore. Slots 9 to 12
            // and 17 to 20 are filled later by state 17.
            case 16:
                fontImages = new Image[22];
                font.animData = sprites[0];
                font.palette = 2;
                // All category names use palette 2, because only the selected one is drawn by
                // name.
                for (int n = 0; n < 8; n++) {
                    fontImages[n] = createTextImage(labelData[107 + n], 0, 20);
                }
                font.animData = sprites[0];
                font.palette = 0;
                fontImages[8] = createTextImage(labelData[94 + carFlags[0]], 0, 20);
                font.animData = sprites[1];
                font.palette = 0;
                // Here n runs to 16, so the caption index reaches 103. When metricUnits is false,
                // that caption is swapped for 104.
                for (int n = 13; n < 17; n++) {
                    int label;
                    if ((label = 100 + n - 13) == 103 && !metricUnits) {
                        label++;
                    }
                    fontImages[n] = createTextImage(labelData[label], 1, 20);
                }
                font.animData = sprites[2];
                font.palette = 0;
                fontImages[21] = renderText(new String(new StringBuffer().append(bestScore).append(" $").toString()), 2, 20);
                refresh();
                // engineTier is reused as the selected part within the current category. It starts
                // at the choice stored in carFlags[4], category 0.
                engineTier = carFlags[4];
                slideOut = false;
                panelDirty = true;
                cycleCount = 17;
                bankIndex = 11;
                fullRedraw = true;
                resetScroll(0);
            // Tuning draw state. Most frames only the part list is repainted; the whole screen is
            // redrawn on the frame where bankIndex is 10, on a full redraw, or after a part
            // change.
            case 17: {
                setClip(0, 0, 240, 320);
                // On partial frames, the band behind the part list is restored from the logo
                // image: a 240 by 60 region from source y 106 is copied to screen y 136.
                if (bankIndex != 10 && !fullRedraw && !panelDirty) {
                    drawImageRegion(frameImages[1][0], 0, 106, 240, 60, 0, 0, 136, 20);
                } else {
                    drawLogo(120, 30);
                }
                // bankIndex is set to 11 on a category change, and the frame-start decrement makes
                // it 10 on the next frame. The full panel is therefore repainted exactly once
                // after each change.
                if (bankIndex == 10 || fullRedraw || panelDirty) {
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 240, 30);
                    fillClippedRect(0, 270, 240, 50);
                    drawSeparator(0, 296);
                    // When the screen below is the pre-race choice, state 14, the right soft key
                    // shows label 89 and the 0x200000 bit starts the race.
                    if (carLanes[lastTime - 1] == 14) {
                        drawSoftKeys(83, 89);
                    } else {
                        drawSoftKeys(83, -1);
                    }
                    drawSeparator(0, 33);
                    drawSeparator(0, 66);
                    drawSeparator(0, 88);
                    drawSeparator(0, 114);
                    drawSeparator(0, 131);
                    drawSeparator(0, 205);
                    drawSeparator(0, 283);
                    graphics.setColor(2894892);
                    fillClippedRect(0, 34, 240, 32);
                    drawCarStats(carFlags[0], 78, 44);
                    sprites4Animation.animData = sprites[5 + carFlags[0]];
                    sprites4Animation.setAnimation(1);
                    sprites4Animation.drawAt(0, 11);
                    sprites4Animation.animData = sprites[3];
                    // Eight category icons are spaced 30 pixels apart starting at x 11. The
                    // selected one gets palette 0, a category with parts gets 1, and an empty
                    // category gets 2.
                    for (int n = 0; n < 8; n++) {
                        if (n == phase2) {
                            sprites4Animation.palette = 0;
                        } else if (carData[carFlags[0]][n * 4 + 1 + 0][0] != 65535) {
                            sprites4Animation.palette = 1;
                        } else {
                            sprites4Animation.palette = 2;
                        }
                        sprites4Animation.setAnimation(4 + n);
                        sprites4Animation.drawAt(11 + n * 30, 101);
                    }
                    // Arrows are drawn one glyph width to each side of the category name.
                    drawImage(fontImages[phase2], 47, 121, 6);
                    sprites4Animation.palette = 0;
                    sprites4Animation.setAnimation(0);
                    sprites4Animation.drawAt(47 - fontMetrics[0][2], 122);
                    sprites4Animation.setAnimation(1);
                    sprites4Animation.drawAt(47 + fontImages[phase2].getWidth() + fontMetrics[0][2], 122);
                    // The part list is built when slot 9 is empty, which happens after each
                    // category change. Building stops at the first slot marked 65535.
                    if ((fontImages[9] == null) && (carData[carFlags[0]][phase2 * 4 + 1 + 0][0] != 65535)) {
                        font.animData = sprites[1];
                        font.palette = 0;
                        int labelIndex;
                        for (int n = 9; n < 13
                                && (labelIndex = carData[carFlags[0]][phase2 * 4 + 1 + n - 9][0]) != 65535; n++) {
                            int car = carFlags[0];
                            // Bit category * 4 + part of ownedParts[car] marks an owned part. For
                            // example, category 2 part 1 is bit 9. Owned parts show their name;
                            // others show label 93 and the price times 1000, such as 3 becoming
                            // 3000 $.
                            if ((ownedParts[car] & 1 << phase2 * 4 + (n - 9)) != 0) {
                                fontImages[n] = createTextImage(labelData[labelIndex], 1, 20);
                            } else {
                                int price = carData[carFlags[0]][phase2 * 4 + 1 + n - 9][1] * 1000;
                                String s22 = new StringBuffer().append(new String(labelData[93])).append(" ").append(price).append(" $").toString();
                                fontImages[n] = renderText(s22, 1, 20);
                            }
                        }
                        // Marquee ids 1 to 4 belong to the four part rows, so every row starts
                        // scrolling from its initial offset.
                        for (int n = 1; n <= 4; n++) {
                            resetScroll(n);
                        }
                    }
                }
                drawMarquee(fontImages[8], 40, 11, 6, 0);
                // The highlight behind the selected part appears only after the entry delay. Rows
                // start at y 135 and are spaced by the height of font 1 minus 3.
                if (bankIndex < 1) {
                    graphics.setColor(16095010);
                    fillClippedRect(46, 135 + (fontMetrics[1][1] - 3) * engineTier, fontImages[9 + engineTier].getWidth() + 2, fontImages[9 + engineTier].getHeight() - 4);
                }
                // The loop stops at the first empty slot, so a category with two parts draws two
                // rows.
                for (int n = 0; (n < 4) && (fontImages[9 + n] != null); n++) {
                    // A part flagged in purchasedMask blinks: it is skipped on frames where bit 1
                    // of frameCounter is set, once the delay has run out. Any other part is always
                    // drawn.
                    if (bankIndex >= 0 || (frameCounter & 2) == 0 || (purchasedMask[carFlags[0]] & 1 << phase2 * 4 + n) == 0) {
                        drawMarquee(fontImages[9 + n], 47 + menuItemOffset(n), 131 + (fontMetrics[1][1] - 3) * n, 20, n + 1);
                    }
                }
                // Stat captions and values are redrawn only on full-panel frames. The values are
                // rebuilt after each change because labels was cleared.
                if (bankIndex == 10 || fullRedraw || panelDirty) {
                    if (labels[0] == null) {
                        buildStatLabels(carFlags[0]);
                        font.animData = sprites[1];
                        font.palette = 0;
                        for (int n = 17; n < 21; n++) {
                            fontImages[n] = renderText(labels[0 + n - 17], 1, 20);
                        }
                    }
                    for (int n = 0; n < 4; n++) {
                        drawImage(fontImages[13 + n], 123, 207 + (fontMetrics[1][1] - 3) * n, 24);
                        drawImage(fontImages[17 + n], 123 + fontMetrics[0][2], 207 + (fontMetrics[1][1] - 3) * n, 20);
                    }
                    drawImage(fontImages[21], 240, 284, 24);
                }
                // The change flag is consumed, so the next frame is partial unless another change
                // sets it.
                panelDirty = false;
                // Input is ignored until the delay set by the last category change runs out.
                if (bankIndex >= 0) {
                    break;
                }
                // This branch handles everything except left, right and the 0x1010 bits. Those
                // keys, when pressed, fall to the category change below.
                if ((~keysHeld & keysPressed & 0x804) == 0 && (~keysHeld & keysPressed & 0x2008) == 0
                        && (~keysHeld & keysPressed & 0x1010) == 0) {
                    // Neither up nor down: 0x200000 starts the race only when coming from the
                    // pre-race screen. The back bits 0x500000 store the parts with packParts and
                    // return.
                    if ((~keysHeld & keysPressed & 0x201) == 0 && (~keysHeld & keysPressed & 0x8002) == 0) {
                        if ((~keysHeld & keysPressed & 0x200000) != 0) {
                            if (carLanes[lastTime - 1] == 14) {
                                cycleCount = 42;
                                packParts();
                                pushState();
                                playSound(4, 1);
                            }
                            break;
                        }
                        if ((~keysHeld & keysPressed & 0x500000) != 0) {
                            packParts();
                            popState();
                            playSound(4, 1);
                        }
                        break;
                    }
                    // Up and down move through the owned parts of the current category. The
                    // labelled block lets the wrap search exit with engineTier already set.
                    int car = carFlags[0];
                    // Step to the previous or next owned part of the selected category
                    tierSelect: {
                        // Moving up from part 0, or onto a part that is not owned, wraps to the
                        // highest owned part, searching down from 3. For example, with parts 0 and
                        // 2 owned and engineTier 0, the search rejects 3 and stops at 2.
                        if ((~keysHeld & keysPressed & 0x201) != 0) {
                            if ((engineTier <= 0) || ((ownedParts[car] & 1 << phase2 * 4 + engineTier - 1) == 0)) {
                                engineTier = 3;
                                while (true) {
                                    if (carData[carFlags[0]][phase2 * 4 + 1 + engineTier][0] != 65535
                                            && (ownedParts[car] & 1 << phase2 * 4 + engineTier) != 0) {
                                        break tierSelect;
                                    }
                                    engineTier--;
                                }
                            }
                            // The plain step: the part below is owned and engineTier is above 0,
                            // so it moves up one row.
                            engineTier--;
                        } else {
                            // The block was entered because up or down was pressed, so with up
                            // absent this handles down. The unlabelled break leaves the whole
                            // state case.
                            if ((~keysHeld & keysPressed & 0x8002) == 0) {
                                break;
                            }
                            // Moving down goes to the next part only when it exists and is owned.
                            // Otherwise it wraps to part 0, which every category with parts has.
                            if ((engineTier < 3) && (carData[carFlags[0]][phase2 * 4 + 1 + engineTier + 1][0] != 65535)
                                    && ((ownedParts[car] & 1 << phase2 * 4 + engineTier + 1) != 0)) {
                                engineTier++;
                            } else {
                                engineTier = 0;
                            }
                        }
                    }
                    // The choice is stored per category in carFlags[4 + category]. The part's
                    // purchasedMask bit is cleared so it stops blinking.
                    carFlags[4 + phase2] = engineTier;
                    purchasedMask[car] &= ~(1 << phase2 * 4 + engineTier);
                    // Only categories 0, 2 and 3 change the car's sprites. Category 0 uses the
                    // tier directly; categories 2 and 3 load their own sprite sets with part - 1,
                    // and part 0 loads nothing.
                    if (phase2 == 0) {
                        loadSprites(carSpriteIds[car][0], engineTier, 1);
                    } else if ((phase2 == 2) && (engineTier != 0)) {
                        loadSprites(carSpriteIds[car][3], engineTier - 1, 1);
                    } else if ((phase2 == 3) && (engineTier != 0)) {
                        loadSprites(carSpriteIds[car][2], engineTier - 1, 1);
                    }
                    // panelDirty forces the next frame to repaint the panel and rebuild the stat
                    // values.
                    panelDirty = true;
                    for (int n = 0; n < labels.length; n++) {
                        labels[n] = null;
                    }
                    System.gc();
                    break;
                }
                // Left and right change category with wraparound over 0 to 7, skipping every
                // category whose first part slot is 65535.
                if ((~keysHeld & keysPressed & 0x804) != 0) {
                    phase2 = phase2 == 0 ? 7 : phase2 - 1;
                    while (carData[carFlags[0]][phase2 * 4 + 1 + 0][0] == 65535) {
                        phase2 = phase2 == 0 ? 7 : phase2 - 1;
                    }
                } else {
                    phase2 = phase2 == 7 ? 0 : phase2 + 1;
                    while (carData[carFlags[0]][phase2 * 4 + 1 + 0][0] == 65535) {
                        phase2 = phase2 == 7 ? 0 : phase2 + 1;
                    }
                }
                // The stored choice for the new category becomes the highlighted part. bankIndex
                // 11 schedules the full repaint ten frames early, on the frame it reads 10.
                engineTier = carFlags[4 + phase2];
                bankIndex = 11;
                for (int n = 0; n < labels.length; n++) {
                    labels[n] = null;
                }
                // Clearing slots 9 to 12 makes the next full repaint rebuild the part list for the
                // new category.
                for (int n = 9; n < 13; n++) {
                    fontImages[n] = null;
                }
                System.gc();
                break;
            }
            // State 18 builds track selection. Slots 0 to 5 hold names (locked ones with "^ " and
            // palette 1), 6 to 11 highlighted names, and 12 to 17 a second label per track. Slots
            // 18 to 23 hold the length line, 24 to 29 the conditions line and 30 bestScore.
            case 18: {
                fontImages = new Image[31];
                // A track is open when its index is below unlockedTracks.
                for (int n = 0; n < 6; n++) {
                    if (n < unlockedTracks) {
                        font.animData = sprites[0];
                        font.palette = 0;
                    } else {
                        font.animData = sprites[0];
                        font.palette = 1;
                    }
                    int label = 115 + n;
                    if (n < unlockedTracks) {
                        fontImages[n] = createTextImage(labelData[label], 0, 20);
                    } else {
                        String s16 = new StringBuffer().append("^ ").append(new String(labelData[label])).toString();
                        fontImages[n] = renderText(s16, 0, 20);
                    }
                }
                font.animData = sprites[0];
                font.palette = 2;
                for (int n = 6; n < 12; n++) {
                    fontImages[n] = createTextImage(labelData[115 + n - 6], 0, 20);
                }
                font.animData = sprites[0];
                font.palette = 2;
                for (int n = 12; n < 18; n++) {
                    fontImages[n] = createTextImage(labelData[121 + n - 12], 0, 20);
                }
                font.animData = sprites[1];
                font.palette = 0;
                // The length line is label 140 followed by labels 127 to 132 in metric units or
                // 133 to 138 otherwise.
                for (int n = 18; n < 24; n++) {
                    int label;
                    if (metricUnits) {
                        label = 127 + n - 18;
                    } else {
                        label = 133 + n - 18;
                    }
                    String s17 = new StringBuffer().append(new String(labelData[140])).append(" : ").append(new String(labelData[label])).toString();
                    fontImages[n] = renderText(s17, 1, 20);
                }
                font.animData = sprites[1];
                font.palette = 0;
                // The conditions line is label 139 followed by label 80 plus the value in
                // trackConditions for that track.
                for (int n = 24; n < 30; n++) {
                    int label = 80 + trackConditions[n - 24];
                    String s18 = new StringBuffer().append(new String(labelData[139])).append(" : ").append(new String(labelData[label])).toString();
                    fontImages[n] = renderText(s18, 1, 20);
                }
                font.animData = sprites[2];
                font.palette = 0;
                fontImages[30] = renderText(new String(new StringBuffer().append(bestScore).append(" $").toString()), 2, 20);
                // Preview sprite set 30 is loaded for the first screen. State 19 swaps sets 30 +
                // track as the cursor moves.
                loadSprites(30, 0, 1);
                refresh();
                cycleCount = 19;
            }
            // Track-selection draw state. The frame and list are redrawn only when the slide has
            // finished, on the frame where bankIndex is 10, or on a full redraw.
            case 19: {
                setClip(0, 0, 240, 320);
                // While a slide runs, bankIndex is between 1 and 10 and only the preview band
                // changes, except on the 10 frame.
                if (bankIndex <= 0 || bankIndex == 10 || fullRedraw) {
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 240, 8);
                    fillClippedRect(0, 250, 240, 70);
                    drawLogo(120, 9);
                    drawSeparator(0, 296);
                    drawSoftKeys(83, 87);
                    drawSeparator(0, 9);
                    drawSeparator(0, 60);
                    drawSeparator(0, 250);
                    drawSeparator(0, 283);
                }
                // With no slide running, the preview of the track under the cursor is drawn from
                // frameImages[4 + track].
                if (bankIndex <= 0) {
                    drawImage(frameImages[4 + phase2][0], 0, 11, 20);
                } else {
                    // Slide the track preview while switching tracks
                    setClip(0, 11, 240, 48);
                    int offset;
                    int upperTrack;
                    int lowerTrack;
                    // During a slide, two previews share a 48-pixel band placed by offset. With
                    // slideOut, offset is bankIndex * 48 / 11, falling from 43 at bankIndex 10 to
                    // 4 at 1. The track after phase2 is drawn above and the track at phase2 below.
                    if (slideOut) {
                        offset = bankIndex * 48 / 11;
                        upperTrack = 4 + (phase2 == 5 ? 0 : phase2 + 1);
                        lowerTrack = 4 + phase2;
                    } else {
                        // Otherwise offset is 48 - bankIndex * 48 / 11, rising from 5 to 44. The
                        // track at phase2 is drawn above and the one before it below.
                        offset = 48 - bankIndex * 48 / 11;
                        upperTrack = 4 + phase2;
                        lowerTrack = 4 + (phase2 == 0 ? 5 : phase2 - 1);
                    }
                    // Both images are placed at y 11 + offset, the upper with anchor 36 and the
                    // lower with anchor 20. The clip limits them to the band, and the clip is
                    // restored after.
                    drawImage(frameImages[upperTrack][0], 0, 11 + offset, 36);
                    drawImage(frameImages[lowerTrack][0], 0, 11 + offset, 20);
                    setClip(0, 0, 240, 320);
                }
                // The second label of the track under the cursor is drawn every frame, even during
                // a slide.
                drawImage(fontImages[12 + phase2], 236, 59, 10);
                if (bankIndex <= 0 || bankIndex == 10 || fullRedraw) {
                    // The selector's last argument is false on a locked track.
                    drawSelector(12, 80, fontMetrics[0][1], phase2 < unlockedTracks);
                    drawImage(fontImages[30], 240, 284, 24);
                    drawImage(fontImages[24 + phase2], 3, 249, 20);
                    drawImage(fontImages[18 + phase2], 3, 264, 20);
                    // Showing a track clears its newTracksMask bit, and tracks still flagged blink
                    // a marker beside their row.
                    if ((newTracksMask & 1 << phase2) != 0) {
                        newTracksMask &= ~(1 << phase2);
                    }
                    for (int n = 0; n < 6; n++) {
                        // A locked row never uses the highlighted image, even under the cursor,
                        // and is drawn 16 pixels further left.
                        int image = n == phase2 && n < unlockedTracks ? n + 6 : n;
                        if (((newTracksMask & 1 << n) != 0) && ((frameCounter & 2) != 0)) {
                            sprites4Animation.animData = sprites[3];
                            sprites4Animation.setAnimation(14);
                            sprites4Animation.drawAt(8, 80 + fontMetrics[0][1] * n);
                        }
                        drawImage(fontImages[image], 23 - (n < unlockedTracks ? 0 : 16), 80 + fontMetrics[0][1] * n, 6);
                    }
                    // An open track shows its icon, animation 15 + track of sprite set 3. Track 5,
                    // animation 20, is drawn 12 pixels further left.
                    if (phase2 < unlockedTracks) {
                        sprites4Animation.animData = sprites[3];
                        sprites4Animation.setAnimation(15 + phase2);
                        int shift = 0;
                        if (15 + phase2 == 20) {
                            shift = -12;
                        }
                        sprites4Animation.drawAt(240 + shift, 100);
                    }
                }
                // handleInput may move phase2 this frame, so the cursor from before the call is
                // kept to free that track's preview set.
                int savedPhase = phase2;
                int choice;
                // Only open tracks can be confirmed. The track is stored in carFlags[1]; mode 3
                // goes to race loading, and the other modes go to car selection.
                if (((choice = handleInput(6, 7)) > 0) && (phase2 < unlockedTracks)) {
                    carFlags[1] = phase2;
                    if (carFlags[2] == 3) {
                        cycleCount = 42;
                    } else {
                        cycleCount = 12;
                    }
                    newTracksMask &= ~(1 << phase2);
                    pushState();
                    break;
                }
                // Back frees the preview set loaded for the old cursor before returning.
                if (choice < 0) {
                    unloadSprites(30 + savedPhase);
                    System.gc();
                    popState();
                    break;
                }
                // With no up or down key, the cursor did not move and nothing else changes.
                if ((~keysHeld & keysPressed & 0x201) == 0 && (~keysHeld & keysPressed & 0x8002) == 0) {
                    break;
                }
                // A move starts an 11-frame slide. The preview set is swapped to the new track.
                bankIndex = 11;
                unloadSprites(30 + savedPhase);
                loadSprites(30 + phase2, 0, 1);
                System.gc();
                // The 0x201 bits select the slideOut direction, and any other movement key selects
                // the opposite one.
                if ((~keysHeld & keysPressed & 0x201) != 0) {
                    slideOut = true;
                    break;
                }
                slideOut = false;
                break;
            }
            // State 20 builds the bonus choice used by mode 1. Slots 0 to 2 hold the three
            // bonusTimes amounts with " $", and 3 to 5 the same in palette 2. Slot 6 holds the
            // heading.
            case 20: {
                fontImages = new Image[7];
                font.animData = sprites[0];
                font.palette = 0;
                for (int n = 0; n < 3; n++) {
                    String s20 = new StringBuffer().append("").append(bonusTimes[n]).append(" $").toString();
                    fontImages[n] = renderText(s20, 0, 20);
                }
                font.animData = sprites[0];
                font.palette = 2;
                // n is declared outside the loop, so the heading lands in slot 6.
                int n;
                for (n = 3; n < 6; n++) {
                    String s21 = new StringBuffer().append("").append(bonusTimes[n - 3]).append(" $").toString();
                    fontImages[n] = renderText(s21, 0, 20);
                }
                font.animData = sprites[0];
                font.palette = 0;
                fontImages[n] = createTextImage(labelData[34], 0, 20);
                refresh();
                cycleCount = 21;
                bankIndex = 11;
            }
            // Bonus-choice draw state. Rows are spaced by the font height plus 6, and a confirmed
            // row is stored in carFlags[3] before car selection.
            case 21: {
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 30);
                fillClippedRect(0, 270, 240, 50);
                drawLogo(120, 30);
                drawSeparator(0, 296);
                drawSoftKeys(83, 87);
                if (bankIndex < 1) {
                    drawSelector(32, 120, fontMetrics[0][1] + 6, true);
                }
                drawImage(fontImages[6], 120, 70, 17);
                for (int n = 0; n < 3; n++) {
                    int image = n == phase2 ? n + 3 : n;
                    drawImage(fontImages[image], 43 + menuItemOffset(n), 120 + (fontMetrics[0][1] + 6) * n, 6);
                }
                int choice;
                if ((choice = handleInput(3, 7)) > 0) {
                    cycleCount = 12;
                    carFlags[3] = phase2;
                    pushState();
                    break;
                }
                if (choice < 0) {
                    popState();
                }
                break;
            }
            // State 22 builds the options screen. Labels 14 to 24 go into slots 0 to 10 in palette
            // 0 and slots 11 to 21 in palette 2, so slot + 11 is always the highlighted copy.
            case 22:
                fontImages = new Image[22];
                font.animData = sprites[0];
                font.palette = 0;
                for (int n = 0; n < 11; n++) {
                    fontImages[n] = createTextImage(labelData[14 + n], 0, 20);
                }
                font.animData = sprites[0];
                font.palette = 2;
                for (int n = 11; n < 22; n++) {
                    fontImages[n] = createTextImage(labelData[14 + n - 11], 0, 20);
                }
                refresh();
                cycleCount = 23;
            // Options draw state. Each row shows its name at the left and its current value
            // right-aligned at x 230.
            case 23: {
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 30);
                fillClippedRect(0, 270, 240, 50);
                drawLogo(120, 30);
                drawSeparator(0, 296);
                drawSoftKeys(83, 87);
                drawSelector(-4, 90, fontMetrics[0][1] + 6, false);
                for (int row = 0; row < 3; row++) {
                    int image = row == phase2 ? row + 11 : row;
                    drawImage(fontImages[image], 7, 90 + (fontMetrics[0][1] + 6) * row, 6);
                    switch (row) {
                        case 0:
                            // Units row value: slot 9 when metricUnits is set and 10 otherwise, or
                            // 20 and 21 when highlighted.
                            image = (row == phase2 ? 20 : 9) + (metricUnits ? 0 : 1);
                            break;
                        case 1:
                            // Difficulty and vibration both use value slots 3 and 4, or 14 and 15
                            // when highlighted, so they share the same two value texts.
                            image = (row == phase2 ? 14 : 3) + difficulty;
                            break;
                        case 2:
                            image = (row == phase2 ? 14 : 3) + (vibrationEnabled ? 1 : 0);
                            break;
                        default:
                            break;
                    }
                    // On the selected row the value is framed by arrows. The right arrow sits at x
                    // 228. The value ends at 230 minus the arrow frame width plus one glyph width,
                    // and the left arrow goes one glyph width left of the value.
                    if (row != phase2) {
                        drawImage(fontImages[image], 230, 90 + (fontMetrics[0][1] + 6) * row, 10);
                    } else {
                        sprites4Animation.animData = sprites[3];
                        sprites4Animation.setAnimation(1);
                        sprites4Animation.drawAt(228, 90 + (fontMetrics[0][1] + 6) * row);
                        sprites4Animation.selectFrame(0);
                        // selectFrame(0) loads the arrow's frame size into frameWidth for this
                        // calculation.
                        int valueRight = 230 - (sprites4Animation.frameWidth - fontMetrics[0][2]);
                        drawImage(fontImages[image], valueRight, 90 + (fontMetrics[0][1] + 6) * row, 10);
                        int valueLeft = valueRight - (fontImages[image].getWidth() + fontMetrics[0][2]);
                        sprites4Animation.setAnimation(0);
                        sprites4Animation.drawAt(valueLeft + 2, 90 + (fontMetrics[0][1] + 6) * row);
                    }
                }
                int choice;
                // Back saves the options with persistState(true) after returning to the previous
                // screen.
                if ((choice = handleInput(3, 6)) < 0) {
                    popState();
                    persistState(true);
                    break;
                }
                // A confirm, left or right press changes the selected row. Any other input leaves
                // the values alone.
                if (choice <= 0 && (~keysHeld & keysPressed & 0x804) == 0
                        && (~keysHeld & keysPressed & 0x2008) == 0) {
                    break;
                }
                // Units and vibration flip on any change key. Difficulty moves between 0 and 1 in
                // the direction pressed, which with two values is also a flip.
                switch (phase2) {
                    case 0:
                        metricUnits = !metricUnits;
                        break;
                    // stopVibration is called only when the difficulty value really changed.
                    case 1: {
                        int previousDifficulty = difficulty;
                        if ((~keysHeld & keysPressed & 0x804) != 0) {
                            difficulty = difficulty == 0 ? 1 : difficulty - 1;
                        } else {
                            difficulty = difficulty == 1 ? 0 : difficulty + 1;
                        }
                        if (previousDifficulty != difficulty) {
                            stopVibration();
                        }
                        break;
                    }
                    // Turning vibration on gives a 400 ms vibration through Display.vibrate as
                    // immediate feedback.
                    case 2:
                        vibrationEnabled = !vibrationEnabled;
                        if (vibrationEnabled) {
                            Display.getDisplay(cMIDlet.instance).vibrate(400);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            // States 24, 28 and 30 build the detailed race result for modes 0, 2 and 3. Slots 0 to
            // 3 hold the header, the rank line, the total caption and the total. Slots 4 to 31
            // hold up to fourteen caption and amount pairs.
            case 24:
            case 28:
            case 30: {
                // The return record is reset to depth 0 with this result state, so it cannot lead
                // back into the race.
                phase2 = 0;
                lastTime = 0;
                carLanes[lastTime] = cycleCount;
                fontImages = new Image[32];
                font.animData = sprites[0];
                font.palette = 0;
                fontImages[0] = createTextImage(labelData[45], 0, 20);
                fontImages[2] = createTextImage(labelData[48], 0, 20);
                centerX = Math.max(118, fontImages[2].getWidth());
                // Modes 0 and 2 show label 46 followed by the rank label 69 +
                // achievementCounts[22]. Mode 3, state 30, shows label 51 instead.
                if (cycleCount != 30) {
                    int rank = achievementCounts[22];
                    font.animData = sprites[1];
                    font.palette = 2;
                    fontImages[1] = renderText(new StringBuffer().append(new String(labelData[46])).append(" ").append(new String(labelData[69 + rank])).toString(), 1, 20);
                } else {
                    font.animData = sprites[1];
                    font.palette = 2;
                    fontImages[1] = createTextImage(labelData[51], 1, 20);
                }
                font.animData = sprites[2];
                font.palette = 0;
                // achievementCounts[23] is the total credit for the race, set when the result was
                // awarded.
                fontImages[3] = renderText(new String(new StringBuffer().append(achievementCounts[23]).append(" $").toString()), 2, 20);
                font.animData = sprites[1];
                font.palette = 0;
                // Entries 0 to 7 read a count from achievementCounts[2n] and an amount from [2n +
                // 1]. A zero count leaves the pair null so the entry is skipped. For example,
                // count 3 shows "label X 3 :".
                for (int n = 0; n < 8; n++) {
                    if (achievementCounts[n * 2] != 0) {
                        int label;
                        // Mode 3 uses labels 66 and 67 for entries 0 and 5 instead of 52 and 57.
                        if (cycleCount == 30 && n == 0) {
                            label = 66;
                        } else if (cycleCount == 30 && n == 5) {
                            label = 67;
                        } else {
                            label = 52 + n;
                        }
                        String s11 = new StringBuffer().append(new String(labelData[label])).append(" X ").append(achievementCounts[n * 2]).append(" :").toString();
                        fontImages[4 + n * 2] = renderText(s11, 1, 20);
                        fontImages[4 + n * 2 + 1] = renderText(new StringBuffer().append(achievementCounts[n * 2 + 1]).append(" $").toString(), 1, 20);
                    }
                }
                // Entries 8 to 12 have only an amount, achievementCounts[16] to [20], placed in
                // slots 20 to 29. Entry 12 is the bonus stored in achievementCounts[20] when the
                // race was awarded.
                for (int n = 8; n < 13; n++) {
                    if (achievementCounts[16 + (n - 8)] != 0) {
                        int label;
                        if (cycleCount == 30 && n == 12) {
                            label = 68;
                        } else {
                            label = 60 + n - 8;
                        }
                        String s12 = new StringBuffer().append(new String(labelData[label])).append(" :").toString();
                        fontImages[4 + n * 2] = renderText(s12, 1, 20);
                        fontImages[4 + n * 2 + 1] = renderText(new StringBuffer().append(achievementCounts[16 + n - 8]).append(" $").toString(), 1, 20);
                    }
                }
                // achievementCounts[21] holds credit lost to crashes. It is shown as entry 13 with
                // a minus sign.
                if (achievementCounts[21] != 0) {
                    String s13 = new StringBuffer().append(new String(labelData[65])).append(" :").toString();
                    fontImages[30] = renderText(s13, 1, 20);
                    fontImages[31] = renderText(new StringBuffer().append("-").append(achievementCounts[21]).append(" $").toString(), 1, 20);
                }
                System.gc();
                // State 28 drops entry 0 even when its count is not zero.
                if (cycleCount == 28) {
                    fontImages[4] = null;
                    fontImages[5] = null;
                }
                // The cursor starts on the first entry that exists, wrapping from 13 to 0.
                while (fontImages[4 + phase2 * 2] == null) {
                    phase2 = phase2 == 13 ? 0 : phase2 + 1;
                }
                // The backdrop variant is random. It selects sprite set 36 + variant and animation
                // 2 + variant of sprite set 4 in the draw state.
                frameCounter2 = randomRange(0, 2);
                loadSprites(1, 1, 1);
                System.gc();
                loadSprites(36 + frameCounter2, 0, 1);
                System.gc();
                // Mode 3 loads sprite set 75 instead of the car's parts. The draw state shows
                // sprites[31] in place of the car.
                if (cycleCount != 30) {
                    drawParts();
                    System.gc();
                } else {
                    loadSprites(75, 0, 1);
                    System.gc();
                }
                refresh();
                // Each setup state moves to its own draw state, 25, 29 or 31, and falls through
                // into it this frame.
                if (cycleCount == 24) {
                    cycleCount = 25;
                } else if (cycleCount == 28) {
                    cycleCount = 29;
                } else if (cycleCount == 30) {
                    cycleCount = 31;
                }
            }
            // Result draw state. One entry is shown at a time between two arrows, and left or
            // right step through the entries that exist.
            case 25:
            case 29:
            case 31:
                setClip(0, 0, 240, 320);
                drawLogo(120, -12);
                sprites4Animation.animData = sprites[4];
                sprites4Animation.setAnimation(2 + frameCounter2);
                sprites4Animation.drawAt(120, 117);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 36);
                fillClippedRect(0, 249, 240, 71);
                drawSeparator(0, 296);
                drawSoftKeys(-1, 84);
                drawSeparator(0, 37);
                drawSeparator(0, 193);
                drawSeparator(0, 249);
                drawSeparator(0, 279);
                graphics.setColor(2894892);
                fillClippedRect(0, 195, 240, 53);
                drawImage(fontImages[0], 120, 0, 17);
                drawImage(fontImages[1], 120, 18, 17);
                // The shift applies to the whole difference because subtraction binds tighter than
                // >>. With widths 80 and 60, centerX is (240 - 80 - 60 - 4) >> 1 = 48, so the
                // caption starts at 48 and the amount ends at 192.
                centerX = 240 - fontImages[2].getWidth() - fontImages[3].getWidth() - 4 >> 1;
                drawImage(fontImages[2], centerX, 286, 6);
                drawImage(fontImages[3], 240 - centerX, 287, 10);
                // The car with its current parts is shown for modes 0 and 2; mode 3 shows a fixed
                // picture.
                if (cycleCount != 31) {
                    drawCarStats(carFlags[0], 105, 209);
                } else {
                    sprites4Animation.animData = sprites[31];
                    sprites4Animation.setAnimation(1);
                    sprites4Animation.drawAt(105, 209);
                }
                sprites4Animation.animData = sprites[3];
                sprites4Animation.setAnimation(0);
                sprites4Animation.drawAt(9, 265);
                sprites4Animation.setAnimation(1);
                sprites4Animation.drawAt(231, 265);
                drawImage(fontImages[4 + phase2 * 2], 15, 265, 6);
                drawImage(fontImages[4 + phase2 * 2 + 1], 225, 265, 10);
                // Left and right step with wraparound over entries 0 to 13, skipping the ones left
                // null.
                if ((~keysHeld & keysPressed & 0x804) != 0) {
                    phase2 = phase2 == 0 ? 13 : phase2 - 1;
                    while (fontImages[4 + phase2 * 2] == null) {
                        phase2 = phase2 == 0 ? 13 : phase2 - 1;
                    }
                    break;
                }
                if ((~keysHeld & keysPressed & 0x2008) != 0) {
                    phase2 = phase2 == 13 ? 0 : phase2 + 1;
                    while (fontImages[4 + phase2 * 2] == null) {
                        phase2 = phase2 == 13 ? 0 : phase2 + 1;
                    }
                    break;
                }
                // Only the confirm bits 0x1010 or 0x200000 leave the result screen.
                if ((~keysHeld & keysPressed & 0x1010) == 0 && (~keysHeld & keysPressed & 0x200000) == 0) {
                    break;
                }
                // With no unlocks in achievementCounts[24] to [27], the result sprites are freed
                // and the player returns to the main menu. Unless the race was a quick race, the
                // mode menu is pushed on top again. Otherwise the unlock announcement, state 32,
                // comes next.
                if ((achievementCounts[24] == 0) && (achievementCounts[26] == 0) && (achievementCounts[27] == 0) && (achievementCounts[25] == 0)) {
                    sprites4Animation.frames = null;
                    sprites4Animation.animData = null;
                    unloadSprites(38 + carFlags[0] * 2);
                    unloadSprites(36 + frameCounter2);
                    unloadSprites(75);
                    cycleCount = 8;
                    pushState();
                    lastTime = 0;
                    carLanes[lastTime] = cycleCount;
                    stackCursor[lastTime] = 0;
                    if (!skipIntro) {
                        cycleCount = 10;
                        pushState();
                    }
                    break;
                }
                // The announcement becomes the only entry of the return record.
                cycleCount = 32;
                pushState();
                lastTime = 0;
                carLanes[lastTime] = cycleCount;
                stackCursor[lastTime] = 0;
                break;
            // State 26 builds the shorter result for mode 1: header, rank line, total caption,
            // total and the line from label 50. It uses the same random backdrop.
            case 26: {
                phase2 = 0;
                lastTime = 0;
                carLanes[lastTime] = cycleCount;
                fontImages = new Image[5];
                font.animData = sprites[0];
                font.palette = 0;
                fontImages[0] = createTextImage(labelData[45], 0, 20);
                fontImages[2] = createTextImage(labelData[49], 0, 20);
                fontImages[4] = createTextImage(labelData[50], 0, 20);
                int rank = achievementCounts[22];
                font.animData = sprites[1];
                font.palette = 2;
                fontImages[1] = renderText(new StringBuffer().append(new String(labelData[46])).append(" ").append(new String(labelData[69 + rank])).toString(), 1, 20);
                font.animData = sprites[2];
                font.palette = 0;
                fontImages[3] = renderText(new String(new StringBuffer().append(achievementCounts[23]).append(" $").toString()), 2, 20);
                frameCounter2 = randomRange(0, 2);
                loadSprites(1, 1, 1);
                System.gc();
                loadSprites(36 + frameCounter2, 0, 1);
                System.gc();
                drawParts();
                System.gc();
                refresh();
                cycleCount = 27;
            }
            // Mode 1 result draw state. It has no entry list, only the car and a single line above
            // it.
            case 27:
                setClip(0, 0, 240, 320);
                drawLogo(120, -12);
                sprites4Animation.animData = sprites[4];
                sprites4Animation.setAnimation(2 + frameCounter2);
                sprites4Animation.drawAt(120, 117);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 36);
                fillClippedRect(0, 249, 240, 71);
                drawSeparator(0, 296);
                drawSoftKeys(-1, 84);
                drawSeparator(0, 37);
                drawSeparator(0, 193);
                drawSeparator(0, 249);
                drawSeparator(0, 279);
                graphics.setColor(2894892);
                fillClippedRect(0, 195, 240, 53);
                drawImage(fontImages[0], 120, 0, 17);
                drawImage(fontImages[1], 120, 18, 17);
                // The caption ends at x 118 and the total starts at x 122, leaving a 4-pixel gap
                // at the centre.
                drawImage(fontImages[2], 118, 286, 10);
                drawImage(fontImages[3], 122, 287, 6);
                drawImage(fontImages[4], 120, 182, 33);
                drawCarStats(carFlags[0], 105, 209);
                if ((~keysHeld & keysPressed & 0x1010) == 0 && (~keysHeld & keysPressed & 0x200000) == 0) {
                    break;
                }
                // Leaving follows the same rule as the other result screens: back to the menus
                // when nothing was unlocked, otherwise on to state 32. Set 75 is not freed here
                // because state 26 never loads it.
                if ((achievementCounts[24] == 0) && (achievementCounts[26] == 0) && (achievementCounts[27] == 0) && (achievementCounts[25] == 0)) {
                    sprites4Animation.frames = null;
                    sprites4Animation.animData = null;
                    unloadSprites(38 + carFlags[0] * 2);
                    unloadSprites(36 + frameCounter2);
                    cycleCount = 8;
                    pushState();
                    lastTime = 0;
                    carLanes[lastTime] = cycleCount;
                    stackCursor[lastTime] = 0;
                    if (!skipIntro) {
                        cycleCount = 10;
                        pushState();
                    }
                    break;
                }
                cycleCount = 32;
                pushState();
                lastTime = 0;
                carLanes[lastTime] = cycleCount;
                stackCursor[lastTime] = 0;
                break;
            // State 32 builds the unlock announcement. Each of the four unlock counts in
            // achievementCounts[24] to [27] that is not zero becomes one line, using labels 72 to
            // 75 for a count of 1 and 76 to 79 for more.
            case 32:
                fontImages = new Image[7];
                font.animData = sprites[0];
                font.palette = 0;
                fontImages[0] = createTextImage(labelData[45], 0, 20);
                fontImages[1] = createTextImage(labelData[47], 0, 20);
                font.animData = sprites[2];
                font.palette = 0;
                fontImages[2] = renderText(new String(new StringBuffer().append(bestScore).append(" $").toString()), 2, 20);
                centerX = 240 - fontImages[1].getWidth() - fontImages[2].getWidth() - 4 >> 1;
                font.animData = sprites[0];
                font.palette = 2;
                // The slot index follows the unlock kind, so a kind with no unlock leaves a null
                // slot and the draw state closes the gap.
                for (int n = 0; n < 4; n++) {
                    int count;
                    if ((count = achievementCounts[24 + n]) != 0) {
                        String s14 = new StringBuffer().append("").append(count).append(" ").toString();
                        String s15;
                        if (count > 1) {
                            s15 = new StringBuffer().append(s14).append(new String(labelData[76 + n])).toString();
                        } else {
                            s15 = new StringBuffer().append(s14).append(new String(labelData[72 + n])).toString();
                        }
                        fontImages[3 + n] = renderText(s15, 0, 20);
                    }
                }
                // Sound 2 is started once on entry, not every frame.
                playSound(2, 1);
                refresh();
                cycleCount = 33;
            // Announcement draw state. The backdrop is drawn 10 pixels higher than on the result
            // screens.
            case 33:
                setClip(0, 0, 240, 320);
                drawLogo(120, -22);
                sprites4Animation.animData = sprites[4];
                sprites4Animation.setAnimation(2 + frameCounter2);
                sprites4Animation.drawAt(120, 107);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 26);
                fillClippedRect(0, 249, 240, 71);
                drawSeparator(0, 296);
                drawSoftKeys(-1, 84);
                drawSeparator(0, 27);
                drawSeparator(0, 193);
                drawSeparator(0, 279);
                graphics.setColor(2894892);
                fillClippedRect(0, 195, 240, 82);
                drawImage(fontImages[0], 120, 2, 17);
                // The unlock lines blink together. Present lines are stacked one font height apart
                // without gaps, so two unlocks fill rows 0 and 1.
                if ((frameCounter & 2) != 0) {
                    int line = 0;
                    for (int n = 0; n < 4; n++) {
                        if (fontImages[3 + n] != null) {
                            drawImage(fontImages[3 + n], 120, 203 + fontMetrics[0][1] * line, 3);
                            line++;
                        }
                    }
                }
                drawImage(fontImages[1], centerX, 286, 6);
                drawImage(fontImages[2], 240 - centerX, 287, 10);
                // Confirming frees the result sprites and returns to the main menu, exactly as
                // when nothing was unlocked.
                if ((~keysHeld & keysPressed & 0x1010) == 0 && (~keysHeld & keysPressed & 0x200000) == 0) {
                    break;
                }
                playSound(4, 1);
                sprites4Animation.frames = null;
                sprites4Animation.animData = null;
                unloadSprites(38 + carFlags[0] * 2);
                unloadSprites(36 + frameCounter2);
                unloadSprites(75);
                cycleCount = 8;
                pushState();
                lastTime = 0;
                carLanes[lastTime] = cycleCount;
                stackCursor[lastTime] = 0;
                if (!skipIntro) {
                    cycleCount = 10;
                    pushState();
                }
                break;
            // State 34 starts the help screens. It paints the waiting text and an empty 14-step
            // bar, and repaintNow shows them before the next frame begins the loading.
            case 34:
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 320);
                font.animData = sprites[0];
                font.palette = 0;
                drawText(labelData[0], 0, 120, 160, 17);
                drawProgress(120, 308, 0, 14);
                unloadScene(false);
                pointsEarned = 0;
                cycleCount = 35;
                repaintNow();
                break;
            // State 35 runs one loadHelpStep per frame, using pointsEarned as the step number.
            // After 14 steps it opens help page 0, with its first animation started and the second
            // slot marked as finished.
            case 35:
                // A full redraw during loading restarts the help load from step 0.
                if (fullRedraw) {
                    setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 240, 320);
                    resetLoader();
                    pointsEarned = 0;
                    prepareHelpLoad();
                }
                repaintNow();
                loadHelpStep(pointsEarned++);
                drawProgress(120, 308, pointsEarned, 14);
                if (pointsEarned == 14) {
                    repaintNow();
                    cycleCount = 37;
                    phase2 = 0;
                    // bankIndex 2 reaches 1 on the next frame, which is when state 37 repaints its
                    // static parts.
                    bankIndex = 2;
                    pauseState.animData = sprites[13];
                    pauseState.setAnimation(32);
                    secondarySlot.finished = true;
                }
                break;
            // State 36 leaves help. It prepares the reload and hands over to loading state 3,
            // which returns to the main menu with the cursor on the help row.
            case 36:
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 320);
                font.animData = sprites[0];
                font.palette = 0;
                drawText(labelData[0], 0, 120, 160, 17);
                prepareHelpLoad();
                pointsEarned = 0;
                cycleCount = 3;
                break;
            // Help-page draw state for pages 0 to 8. The frame, text and arrows are painted only
            // on the frame where bankIndex is 1 or on a full redraw; the animation box is painted
            // every frame.
            case 37:
                setClip(0, 0, 240, 320);
                // Page text is label 25 + page, wrapped by wrapText into 212 by 106 and centred at
                // y 126.
                if (bankIndex == 1 || fullRedraw) {
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 240, 30);
                    fillClippedRect(0, 270, 240, 50);
                    drawLogo(120, 30);
                    drawSeparator(0, 296);
                    drawSoftKeys(83, -1);
                    drawSeparator(0, 190);
                    drawSeparator(0, 268);
                    font.animData = sprites[1];
                    font.palette = 0;
                    drawText(wrapText(labelData[25 + phase2], 1, 212, 106), 1, 120, 126, 3);
                }
                // The 75-pixel animation box is cleared every frame, and its clip keeps the
                // animations inside it.
                setClip(0, 192, 240, 75);
                graphics.setColor(6579300);
                fillClippedRect(0, 192, 240, 75);
                // Restart the help animations once they have finished
                if (pauseState.finished) {
                    // The page decides which sprite set and animation the first slot replays. This
                    // is the same table used when the page is first shown.
                    switch (phase2) {
                        case 0:
                            pauseState.animData = sprites[13];
                            pauseState.setAnimation(32);
                            break;
                        case 1:
                            pauseState.animData = sprites[13];
                            pauseState.setAnimation(33);
                            break;
                        case 2:
                            pauseState.animData = sprites[13];
                            pauseState.setAnimation(34);
                            break;
                        case 3:
                            pauseState.animData = sprites[13];
                            pauseState.setAnimation(35);
                            break;
                        case 4:
                            pauseState.animData = sprites[22];
                            pauseState.setAnimation(5);
                            break;
                        case 5:
                            pauseState.animData = sprites[23];
                            pauseState.setAnimation(39);
                            break;
                        case 6:
                            pauseState.animData = sprites[23];
                            pauseState.setAnimation(41);
                            break;
                        case 7:
                            pauseState.animData = sprites[23];
                            pauseState.setAnimation(42);
                            break;
                        case 8:
                            pauseState.animData = sprites[11];
                            pauseState.setAnimation(25);
                            break;
                        default:
                            break;
                    }
                }
                // Only pages 1, 2, 3, 5 and 7 have a second animation. Pages without one leave the
                // slot finished, so nothing is drawn for it.
                if (secondarySlot.finished) {
                    switch (phase2) {
                        case 1:
                            secondarySlot.animData = sprites[12];
                            secondarySlot.setAnimation(6);
                            break;
                        case 2:
                            secondarySlot.animData = sprites[11];
                            secondarySlot.setAnimation(24);
                            break;
                        case 3:
                            secondarySlot.animData = sprites[11];
                            secondarySlot.setAnimation(23);
                            break;
                        case 5:
                            secondarySlot.animData = sprites[23];
                            secondarySlot.setAnimation(40);
                            break;
                        case 7:
                            secondarySlot.animData = sprites[23];
                            secondarySlot.setAnimation(43);
                            break;
                        default:
                            break;
                    }
                }
                // Both slots draw at the same point, so a page's two animations overlap in the
                // box.
                if (!pauseState.finished) {
                    pauseState.drawAt(120, 233);
                }
                if (!secondarySlot.finished) {
                    secondarySlot.drawAt(120, 233);
                }
                // The back arrow is hidden on page 0 and the forward arrow on page 8.
                if (bankIndex == 1 || fullRedraw) {
                    setClip(0, 0, 240, 320);
                    sprites4Animation.animData = sprites[3];
                    if (phase2 != 0) {
                        sprites4Animation.setAnimation(0);
                        sprites4Animation.drawAt(15, 128);
                    }
                    if (phase2 != 8) {
                        sprites4Animation.setAnimation(1);
                        sprites4Animation.drawAt(225, 128);
                    }
                }
                // Without left or right, only the back bits 0x500000 act, leaving through state
                // 36.
                if ((~keysHeld & keysPressed & 0x804) == 0 && (~keysHeld & keysPressed & 0x2008) == 0) {
                    if ((~keysHeld & keysPressed & 0x500000) != 0) {
                        cycleCount = 36;
                        playSound(4, 1);
                    }
                    break;
                }
                // Pages do not wrap: left on page 0 and right on page 8 stay put, but still
                // repaint. bankIndex 2 makes the static parts repaint on the next frame.
                bankIndex = 2;
                if ((~keysHeld & keysPressed & 0x804) != 0) {
                    phase2 = phase2 == 0 ? 0 : phase2 - 1;
                } else {
                    phase2 = phase2 == 8 ? 8 : phase2 + 1;
                }
                // Changing page starts its animations immediately instead of waiting for the old
                // ones to finish. Pages without a second animation mark that slot finished.
                switch (phase2) {
                    case 0:
                        pauseState.animData = sprites[13];
                        pauseState.setAnimation(32);
                        secondarySlot.finished = true;
                        break;
                    case 1:
                        pauseState.animData = sprites[13];
                        pauseState.setAnimation(33);
                        secondarySlot.animData = sprites[12];
                        secondarySlot.setAnimation(6);
                        break;
                    case 2:
                        pauseState.animData = sprites[13];
                        pauseState.setAnimation(34);
                        secondarySlot.animData = sprites[11];
                        secondarySlot.setAnimation(24);
                        break;
                    case 3:
                        pauseState.animData = sprites[13];
                        pauseState.setAnimation(35);
                        secondarySlot.animData = sprites[11];
                        secondarySlot.setAnimation(23);
                        break;
                    case 4:
                        pauseState.animData = sprites[22];
                        pauseState.setAnimation(5);
                        secondarySlot.finished = true;
                        break;
                    case 5:
                        pauseState.animData = sprites[23];
                        pauseState.setAnimation(39);
                        secondarySlot.animData = sprites[23];
                        secondarySlot.setAnimation(40);
                        break;
                    case 6:
                        pauseState.animData = sprites[23];
                        pauseState.setAnimation(41);
                        secondarySlot.finished = true;
                        break;
                    case 7:
                        pauseState.animData = sprites[23];
                        pauseState.setAnimation(42);
                        secondarySlot.animData = sprites[23];
                        secondarySlot.setAnimation(43);
                        break;
                    case 8:
                        pauseState.animData = sprites[11];
                        pauseState.setAnimation(25);
                        secondarySlot.finished = true;
                        break;
                    default:
                        break;
                }
                break;
            // State 38 builds the credits. It swaps in label set 1, turns its first 95 entries
            // into single display lines, and prerenders a pool of lines that fills a 200-pixel
            // window.
            case 38: {
                releaseResources();
                System.gc();
                labelData = loadAssets(1);
                int lineCount;
                // The pool holds one line more than fits in 200 pixels. With a line height of 14,
                // that is 200 / 14 + 1 = 15 lines, each with its own y in configValues.
                fontImages = new Image[lineCount = 200 / fontMetrics[1][1] + 1];
                configValues = new int[lineCount];
                pointsEarned = 0;
                font.animData = sprites[1];
                font.palette = 0;
                String[] texts = new String[95];
                // Entry 1 gets the MIDlet-Version property from the application descriptor
                // appended. An entry whose first byte is 10 becomes a blank row; every other entry
                // is wrapped to 230 pixels.
                for (int n = 0; n < 95; n++) {
                    if (n == 1) {
                        texts[n] = new StringBuffer().append(new String(labelData[0 + n])).append(" ").append(cMIDlet.instance.getAppProperty("MIDlet-Version")).toString();
                    } else if (labelData[0 + n][0] != 10) {
                        texts[n] = new String(wrapText(labelData[0 + n], 1, 230, 200));
                    } else {
                        texts[n] = null;
                    }
                }
                // Each text contributes one line plus one for each byte 10 it contains. A blank
                // row counts as one, so "A\nB" counts 2.
                int totalLines = 0;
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
                int line = 0;
                // Each text is split at byte 10 into separate lines, and a blank row becomes a
                // single null line.
                for (int t = 0; t < texts.length; t++) {
                    if (texts[t] == null) {
                        labels[line++] = null;
                    } else {
                        int start;
                        int end;
                        for (start = 0; (end = texts[t].indexOf(10, start)) != -1; start = end + 1) {
                            labels[line++] = texts[t].substring(start, end);
                        }
                        if (start < texts[t].length()) {
                            int length = texts[t].length();
                            labels[line++] = texts[t].substring(start, length);
                        }
                    }
                }
                // The joined texts are dropped once split, leaving only the line array in memory.
                for (int t = 0; t < texts.length; t++) {
                    texts[t] = null;
                }
                System.gc();
                // The first pool line starts at y 265, just below the 65 to 265 window. Each later
                // one sits 1 pixel below the one before it. Blank lines take the height of font 1.
                for (int n = 0; n < fontImages.length; n++) {
                    if (n == 0) {
                        configValues[n] = 265;
                    } else if (fontImages[n - 1] != null) {
                        configValues[n] = configValues[n - 1] + fontImages[n - 1].getHeight() + 1;
                    } else {
                        configValues[n] = configValues[n - 1] + fontMetrics[1][1] + 1;
                    }
                    // pointsEarned is reused as the index of the next credit line to render, so it
                    // continues where the pool ended.
                    if (labels[pointsEarned] != null) {
                        fontImages[n] = renderText(labels[pointsEarned], 1, 17);
                    } else {
                        fontImages[n] = null;
                    }
                    pointsEarned++;
                }
                refresh();
                cycleCount = 39;
            }
            // Credits draw state. Every pool line moves up 1 pixel per frame inside the clipped
            // window.
            case 39:
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 30);
                fillClippedRect(0, 270, 240, 50);
                drawLogo(120, 30);
                drawSeparator(0, 296);
                drawSoftKeys(96, -1);
                font.animData = sprites[1];
                font.palette = 0;
                setClip(0, 65, 240, 200);
                // Scroll the credits upward, recycling lines that leave the top
                for (int n = 0; n < fontImages.length; n++) {
                    if (fontImages[n] != null) {
                        drawImage(fontImages[n], 120, configValues[n], 17);
                    }
                    configValues[n]--;
                    int bottom;
                    if (fontImages[n] != null) {
                        bottom = configValues[n] + fontImages[n].getHeight() + 1;
                    } else {
                        bottom = configValues[n] + fontMetrics[1][1] + 1;
                    }
                    // A line whose bottom has passed above y 65 is moved below the line before it
                    // in the pool. Slot 0 follows the last slot, so the pool scrolls as an endless
                    // ring. The slot then receives the next credit line, wrapping to the first
                    // line after the last.
                    if (bottom < 65) {
                        int previous = n == 0 ? (fontImages.length - 1) : (n - 1);
                        if (fontImages[previous] != null) {
                            configValues[n] = configValues[previous] + fontImages[previous].getHeight() + 1;
                        } else {
                            configValues[n] = configValues[previous] + fontMetrics[1][1] + 1;
                        }
                        if (labels[pointsEarned] != null) {
                            fontImages[n] = renderText(labels[pointsEarned], 1, 17);
                        } else {
                            fontImages[n] = null;
                        }
                        pointsEarned = pointsEarned == labels.length - 1 ? 0 : pointsEarned + 1;
                    }
                }
                // Back frees the credits, reloads label set 0 and drops the y table before
                // returning.
                if ((~keysHeld & keysPressed & 0x500000) != 0) {
                    releaseResources();
                    labelData = loadAssets(0);
                    configValues = null;
                    popState();
                    playSound(4, 1);
                }
                break;
            // State 40 is the two-choice exit dialog. The question is label 92 and the choices are
            // labels 85 and 86. The highlighted choice uses palette 2.
            case 40: {
                // The cursor is reset only on a full redraw, so it keeps its place on later
                // frames.
                if (fullRedraw) {
                    phase2 = 0;
                }
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 320);
                drawLogo(120, 30);
                drawSeparator(0, 296);
                drawSoftKeys(83, 87);
                drawText(labelData[92], 0, 120, 110, 17);
                drawSelector(99, 160, fontMetrics[0][1] + 2, true);
                for (int n = 0; n < 2; n++) {
                    if (n == phase2) {
                        font.animData = sprites[0];
                        font.palette = 2;
                    } else {
                        font.animData = sprites[0];
                        font.palette = 0;
                    }
                    drawText(labelData[85 + n], 0, 110, 160 + (fontMetrics[0][1] + 2) * n, 6);
                }
                int choice;
                // Choice 1 sets cycleCount to -1, which no case of this switch handles. Choice 0
                // returns like back.
                if ((choice = handleInput(2, 7)) > 0) {
                    if (phase2 == 1) {
                        cycleCount = -1;
                        break;
                    }
                    popState();
                    break;
                }
                if (choice < 0) {
                    popState();
                }
                break;
            }
            // State 41 is the quick race. It sets mode 0 and the skipIntro flag, picks a random
            // open car and track, and falls through into race loading.
            case 41:
                skipIntro = true;
                carFlags[2] = 0;
                carFlags[0] = randomRange(0, levelIndex);
                carFlags[1] = randomRange(0, unlockedTracks);
                formatNumber();
                cycleCount = 42;
            // State 42 draws the race loading screen: a random picture with its caption, a mode
            // hint and an empty 24-step bar. It then sets up loading, which state 43 performs.
            case 42: {
                randomIndex = randomRange(0, 2);
                loadSprites(36 + randomIndex, 0, 1);
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 66);
                fillClippedRect(0, 254, 240, 68);
                // Rows 0 to 187 blend two colours with weight row * 255 / 187. Row 0 has weight 0
                // and row 187 weight 255, giving a vertical gradient from y 66 to 253.
                for (int row = 0; row <= 187; row++) {
                    int y = row + 66;
                    int color = blendColor(204940, 0, row * 255 / 187);
                    graphics.setColor(color);
                    graphics.drawLine(0, y, 240, y);
                }
                drawSeparator(0, 66);
                drawSeparator(0, 254);
                sprites4Animation.animData = sprites[4];
                sprites4Animation.setAnimation(0 + randomIndex);
                sprites4Animation.drawAt(241, 160);
                font.animData = sprites[1];
                font.palette = 1;
                drawText(labelData[42 + randomIndex + 1], 1, 120, 235, 17);
                // Mode 0 picks one of the hints starting at label 35 through randomRange(0, 4).
                // Modes 1, 2 and 3 use labels 39, 40 and 41.
                if (carFlags[2] == 0) {
                    textIndex = 35 + randomRange(0, 4);
                } else if (carFlags[2] == 1) {
                    textIndex = 39;
                } else if (carFlags[2] == 2) {
                    textIndex = 40;
                } else if (carFlags[2] == 3) {
                    textIndex = 41;
                }
                byte[] wrapped = wrapText(labelData[textIndex], 1, 120, 125);
                font.animData = sprites[1];
                font.palette = 0;
                drawText(wrapped, 1, 65, 137, 3);
                // The bar is sized for 24 steps, and the settings are saved with
                // persistState(true) before unloadScene(true) clears the menus.
                drawProgress(120, 210, 0, 24);
                playSound(0, 1);
                persistState(true);
                unloadScene(true);
                pointsEarned = 0;
                cycleCount = 43;
                fullRedraw = true;
                break;
            }
            // State 43 loads the race one step per frame.
            case 43:
                // On a full redraw, the whole loading screen is rebuilt. Each sprite set and
                // palette it needs is loaded just long enough to draw, then released, and finally
                // releaseResources and resetLoader restart the load.
                if (fullRedraw) {
                    resetLoader();
                    pointsEarned = 0;
                    prepareRaceLoad();
                    setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 240, 320);
                    setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 240, 66);
                    fillClippedRect(0, 254, 240, 68);
                    for (int row = 0; row <= 187; row++) {
                        int y = row + 66;
                        int color = blendColor(204940, 0, row * 255 / 187);
                        graphics.setColor(color);
                        graphics.drawLine(0, y, 240, y);
                    }
                    loadPalette("/SPRITE.pak", 2);
                    loadSprites(2, 0, 1);
                    drawSeparator(0, 66);
                    drawSeparator(0, 254);
                    unloadSprites(2);
                    loadPalette("/SPRITE.pak", 36 + randomIndex);
                    loadSprites(36 + randomIndex, 0, 1);
                    // Sprite set 4 is created only to draw the picture, then released and cleared.
                    // The same happens to set 1 for the caption and hint text below.
                    sprites[4] = new SpriteSet(4);
                    sprites4Animation.animData = sprites[4];
                    sprites4Animation.setAnimation(0 + randomIndex);
                    sprites4Animation.drawAt(241, 160);
                    unloadSprites(36 + randomIndex);
                    if (sprites[4] != null) {
                        sprites[4].release();
                        sprites[4] = null;
                    }
                    sprites[1] = new SpriteSet(1);
                    loadPalette("/SPRITE.pak", 27);
                    loadSprites(27, 0, 3);
                    loadSprites(27, 1, 3);
                    // Label set 0 is reloaded because the caption and hint come from it.
                    labelData = loadAssets(0);
                    font.animData = sprites[1];
                    font.palette = 1;
                    drawText(labelData[42 + randomIndex + 1], 1, 120, 235, 17);
                    byte[] wrapped = wrapText(labelData[textIndex], 1, 120, 125);
                    font.animData = sprites[1];
                    font.palette = 0;
                    drawText(wrapped, 1, 65, 137, 3);
                    unloadSprites(27);
                    if (sprites[1] != null) {
                        sprites[1].release();
                        sprites[1] = null;
                    }
                    releaseResources();
                    resetLoader();
                    drawProgress(120, 210, 0, 24);
                }
                // loadRaceStep returning false ends loading. The race opens in its pre-start state
                // 46 with zeroed result counters and an elapsed timer at 0.
                if (!loadRaceStep(pointsEarned++)) {
                    cycleCount = 46;
                    font.animData = sprites[0];
                    font.palette = 0;
                    elapsed = 0L;
                    for (int n = 0; n < achievementCounts.length; n++) {
                        achievementCounts[n] = 0;
                    }
                    refresh();
                    raceEvent = -1;
                }
                if (pointsEarned == 5) {
                    fullRedraw = true;
                }
                // The bar is drawn after the increment, so the first step already shows one unit
                // out of 24.
                drawProgress(120, 210, pointsEarned, 24);
                break;
            // State 44 follows a finished or abandoned race. It shows the waiting text and hands
            // over to loading state 2, which picks the result screen or the menus.
            case 44:
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 320);
                drawText(labelData[0], 0, 120, 160, 17);
                prepareRaceLoad();
                drawProgress(120, 308, 0, 19);
                pointsEarned = 0;
                cycleCount = 2;
                break;
            // The race runs in four states: 45 while racing, 46 before the start, 47 for the pause
            // menu and 48 for its confirm dialog. paused covers 47 and 48, where the world stands
            // still.
            case 45:
            case 46:
            case 47:
            case 48: {
                boolean paused = cycleCount == 47 || cycleCount == 48;
                int mode = carFlags[2];
                // Award the race result once the car has stopped after the finish
                if (!paused && ((mode == 3) && canProceed() || (mode != 3) && (phase > minPhase)) && car2.speed == 0) {
                    // The result waits 10000 ms after stopping, or 5000 ms at difficulty 0, before
                    // it is awarded and the race ends.
                    int waitTime = 10000;
                    if (difficulty == 0) {
                        waitTime = 5000;
                    }
                    if (elapsed > waitTime) {
                        // Mode 1 pays only for dirA 0. It pays the amount chosen in state 21
                        // through carFlags[3], and that amount replaces credit instead of adding
                        // to it.
                        if (mode == 1) {
                            if (dirA + 1 == 1) {
                                menuActive = true;
                                credit = bonusTimes[carFlags[3]];
                                bestScore += credit;
                                achievementCounts[23] = credit;
                            } else {
                                menuActive = false;
                            }
                        } else if (mode == 2) {
                            if (gatesPassed >= 10) {
                                credit += 10000;
                                bestScore += credit;
                                menuActive = true;
                                achievementCounts[20] = 10000;
                                achievementCounts[23] = credit;
                                achievementCounts[22] = 0;
                            } else if (gatesPassed >= 8) {
                                credit += 5000;
                                bestScore += credit;
                                menuActive = true;
                                achievementCounts[20] = 5000;
                                achievementCounts[23] = credit;
                                achievementCounts[22] = 1;
                            } else if (gatesPassed >= 6) {
                                credit += 2500;
                                bestScore += credit;
                                menuActive = true;
                                achievementCounts[20] = 2500;
                                achievementCounts[23] = credit;
                                achievementCounts[22] = 2;
                            } else {
                                menuActive = false;
                            }
                        } else if (mode == 0) {
                            if (dirA + 1 <= 3) {
                                credit += placeBonus[dirA];
                                bestScore += credit;
                                achievementCounts[22] = dirA;
                                achievementCounts[23] = credit;
                                achievementCounts[20] = placeBonus[dirA];
                                menuActive = true;
                            } else {
                                menuActive = false;
                            }
                        } else if (mode == 3) {
                            if (Racer.targets[0][4] <= 0) {
                                credit += 5000;
                                bestScore += credit;
                                achievementCounts[22] = 0;
                                achievementCounts[23] = credit;
                                achievementCounts[20] = 5000;
                                menuActive = true;
                            } else {
                                menuActive = false;
                            }
                        } else {
                            menuActive = false;
                        }
                        // Every outcome goes to state 44. menuActive tells state 2 whether to show
                        // a result screen.
                        cycleCount = 44;
                        break;
                    }
                    // elapsed grows only while the car stands still after the finish and the race
                    // is not paused.
                    elapsed += (long) speedLevel;
                }
                // While disabled, and not paused unless a full redraw is pending, the crash
                // sequence runs. It plays sound 19 early on, holds the world still, and after a
                // delay puts the car back on the track.
                if ((!paused || fullRedraw) && disabled) {
                    // Sound 19 is requested only within the first 2000 ms of the sequence, and
                    // only while crashed is set and isSoundEnabled() returns false.
                    if (crashed && !isSoundEnabled() && bonusElapsed <= 2000) {
                        playSound(19, 1);
                    }
                    // Unless crashState is 2, other sound is stopped, startVibration is called
                    // with 0 and -53, and the camera height is set to 400.
                    if (crashState != 2) {
                        stopSound();
                        startVibration(0, -53);
                        baseSpeed = 400;
                        scaledSpeed = baseSpeed << 8;
                    }
                    bonusElapsed += speedLevel;
                    // Recovery waits at least 3500 ms, and longer while sound 19 still plays, but
                    // never past 5000 ms.
                    if (bonusElapsed >= 3500 && (!isSoundPlaying(19) || bonusElapsed >= 5000)) {
                        stopVibration();
                        startVibration(0, 0);
                        graphics.setColor(0);
                        setClip(0, 0, 240, 320);
                        fillClippedRect(0, 0, 240, 320);
                        keysHeld &= ~0x1010;
                        // The player's car restarts at its current track position, and the
                        // shooting and boss actors are cleared.
                        car2.reset(car2.trackSegment, car2.segOffset);
                        screenWidth = 0;
                        bulletActor.active = false;
                        boss.active = false;
                        bossActor.active = false;
                        disabled = false;
                        // Each crash halves credit and adds the lost half to
                        // achievementCounts[21]. For example, credit 3000 becomes 1500 and adds
                        // 1500.
                        credit /= 2;
                        achievementCounts[21] += credit;
                        fullRedraw = true;
                        // Rivals that are active and still have health, are not in aiMode 3 or 4,
                        // and are within 10000 of the player are moved 10000 ahead of the restart
                        // point. Their timer is reset, and aiMode 2 is changed to 0.
                        for (int n = 0; n < 2; n++) {
                            if (coinSprites[n].active && coinSprites[n].health() > 0
                                    && coinSprites[n].aiMode != 4 && coinSprites[n].aiMode != 3
                                    && Math.abs(car2.offsetBetween(car2, coinSprites[n])) < 10000) {
                                coinSprites[n].setTrackPos(car2.trackSegment, car2.segOffset, 10000);
                                coinSprites[n].timer = 0;
                                if (coinSprites[n].aiMode == 2) {
                                    coinSprites[n].aiMode = 0;
                                }
                            }
                        }
                        // In mode 1, a crash before phase 2 adds 30 to bonusTicks and posts
                        // message 26.
                        if ((mode == 1) && (phase < 2)) {
                            bonusTicks += 30;
                            addMessage(26);
                        }
                    } else {
                        // While the sequence waits, speedLevel is zeroed so everything driven by
                        // it stops.
                        speedLevel = 0;
                    }
                }
                // delta is this frame's simulation time. It may be slowed below, while speedLevel
                // stays at real time.
                int delta = speedLevel;
                // animCounter counts down the slow-motion effect in real time, and its end
                // triggers a full redraw.
                if ((animCounter > 0) && !paused) {
                    animCounter -= delta;
                    if (animCounter <= 0) {
                        fullRedraw = true;
                        forceShow = false;
                        // When it ends and transitionTimer is running, comboA, comboB and comboC
                        // each gain 38, capped at 157. The area at the bottom left is repainted
                        // and the current level's indicator is redrawn; gearAnim plays animation 3
                        // when level rose since the last time.
                        if (transitionTimer > 0) {
                            comboA += 38;
                            comboC += 38;
                            comboB += 38;
                            if (comboA > 157) {
                                comboA = 157;
                            }
                            if (comboC > 157) {
                                comboC = 157;
                            }
                            if (comboB > 157) {
                                comboB = 157;
                            }
                            graphics.setColor(barColor);
                            fillClippedRect(0, 305, 19, 14);
                            sprites4Animation.setAnimation(5 + level);
                            sprites4Animation.drawAt(120, 320);
                            if (dirty < level) {
                                gearAnim.setAnimation(3);
                            }
                            dirty = level;
                        }
                    } else {
                        // Slow motion while the nitro effect runs
                        int slowdown = 8192;
                        // The slowdown is a divisor in 1/1024 units. It eases from 2048 at
                        // animCounter 1800 to 8192 at 1300, holds 8192 down to 500, and eases back
                        // toward 2048 near 0. At 1500 it is 2048 + (307200 / 500) * 6 = 5732, so a
                        // 40 ms frame becomes 40960 / 5732 = 7 ms.
                        if (animCounter >= 1300) {
                            slowdown = 2048 + (1800 - animCounter << 10) / 500 * 6;
                        }
                        if (animCounter <= 500) {
                            slowdown = 2048 + (animCounter << 10) / 500 * 6;
                        }
                        if (slowdown < 1024) {
                            slowdown = 1024;
                        }
                        // With the 8192 divisor, time runs at one eighth of real speed.
                        delta = (delta << 10) / slowdown;
                        forceShow = true;
                    }
                }
                // These timers use the possibly slowed delta, so they also slow during the effect.
                if (!paused && !disabled && popupTimer > 0) {
                    popupTimer -= delta;
                }
                if (!paused && !disabled && boostTimer > 0) {
                    boostTimer -= delta;
                }
                // A frame with levelFlag set redirects drawing into fontImage and changes
                // scaledSpeed. Both are saved here and restored after the speed readout is drawn.
                Graphics savedGraphics = graphics;
                int savedScaledSpeed = scaledSpeed;
                // In the pause states all time stops for the frame.
                if (paused) {
                    speedLevel = 0;
                    delta = 0;
                } else {
                    // Before the start the world gets no time, but the countdown later gets real
                    // time back through delta.
                    if (cycleCount == 46) {
                        delta = 0;
                    }
                    // distanceTotal accumulates simulated time. spawnTimer stops counting at
                    // -3000, and when it goes below zero the alert text shown during slow motion
                    // switches to label 18.
                    distanceTotal += delta;
                    if (spawnTimer > -3000) {
                        spawnTimer -= delta;
                        if (spawnTimer < 0 && alertRow != 18) {
                            alertRow = 18;
                        }
                    }
                    if (lapTimer > 0) {
                        lapTimer -= delta;
                    }
                    // The world advances in slices of at most 80 ms. For example, 200 ms runs as
                    // 80, 80 and 40. A frame with no time still calls updateWorld once with 0.
                    if (delta == 0) {
                        updateWorld(0);
                    } else {
                        for (; delta > 80; delta -= 80) {
                            updateWorld(80);
                        }
                        if (delta != 0) {
                            updateWorld(delta);
                        }
                    }
                    // The timeline and debris update only while not in the crash sequence.
                    if (!disabled) {
                        updateTimeline();
                        for (int n = 0; n < debrisActors.length; n++) {
                            debrisActors[n].update();
                        }
                    }
                    // With levelFlag set, the road area is painted over and drawing goes into
                    // fontImage, translated so the speed readout lands inside it. scaledSpeed
                    // 46080 makes the height 180 for this frame.
                    if (levelFlag) {
                        graphics.setColor(16777215);
                        fillClippedRect(0, 53, 240, 237);
                        graphics = fontImage.getGraphics();
                        graphics.translate(-(120 - fontImage.getWidth() / 2), -(290 - fontImage.getHeight() - 30) + 30);
                        scaledSpeed = 46080;
                        baseSpeed = scaledSpeed >> 8;
                    }
                    // forceRedraw is set when the speed readout was rendered on the previous
                    // frame, so the saved image is shown once now.
                    if (forceRedraw) {
                        drawOverlay(fontImage);
                        forceRedraw = false;
                    }
                    // Restoring delta here lets the pre-start countdown advance with real time,
                    // though the world did not move.
                    if (cycleCount == 46) {
                        delta = speedLevel;
                    }
                    updatePlayerInput();
                    updateAi();
                    updateCars(speedLevel);
                }
                // The road is drawn while racing, and also once under the pause screens when a
                // full redraw asks for it.
                if (!paused || fullRedraw) {
                    drawHud();
                    // The ground starts at baseLine + backHeight, clamped between 53 and lastClip.
                    intersectClip(0, roadTop, 240, roadBottom - roadTop);
                    graphics.setColor(groundColor);
                    int groundY;
                    if ((groundY = baseLine + backHeight) > lastClip) {
                        groundY = lastClip;
                    }
                    if (groundY < 53) {
                        groundY = 53;
                    }
                    int gap;
                    // If ground shows above y 290, four bands of 3, 6, 12 and 24 pixels blend from
                    // groundColor to roadColor with weights 64, 128, 192 and 256. For example,
                    // ground at 100 gives bands at 100, 103, 109 and 121, and the rest is filled
                    // from 145 to 290.
                    if ((gap = 290 - groundY) > 0) {
                        for (int n = 0; n < 4; n++) {
                            graphics.setColor(blendColor(groundColor, roadColor, (n + 1) * 256 / 4));
                            GameCanvas.fillClippedRect(0, groundY, 240, 3 << n);
                            groundY += 3 << n;
                        }
                    }
                    // The remainder uses the last band's colour, or plain groundColor when there
                    // were no bands.
                    GameCanvas.fillClippedRect(0, groundY, 240, 290 - groundY);
                    // The sky colour fills from roadTop down to baseLine inside the road viewport.
                    graphics.setColor(skyColor);
                    drawHud();
                    intersectClip(0, 53, 240, 237);
                    if (baseLine > roadTop) {
                        GameCanvas.fillClippedRect(0, roadTop, 240, baseLine - roadTop);
                    }
                    drawRoadside();
                    drawHud();
                    // Fill the background around overhead track pieces
                    int coverLeft = 240;
                    // Background is drawn around overhead track pieces. left, right and top
                    // describe the window still open for background, and coverLeft, coverRight and
                    // clipBottom describe the current piece's widened outline.
                    int coverRight = 0;
                    int clipBottom = lastClip;
                    int stripBottom = lastClip;
                    // The strip bottom is the smaller of lastClip and the ground line.
                    if (lastClip > baseLine + backHeight) {
                        stripBottom = clipBottom = baseLine + backHeight;
                    }
                    int left = 0;
                    int right = 240;
                    int top = baseLine;
                    bkgImage.getWidth();
                    bkgImage.getHeight();
                    bkgImage.getWidth();
                    // Slots whose low two bits are 0 are ignored. Value 2 only narrows the open
                    // window to the slot's own box; value 1 also draws background around the
                    // piece.
                    for (int n = 0; n < trackLength; n++) {
                        if ((slotA[n] & 3) != 0) {
                            if ((slotA[n] & 3) == 2) {
                                if (slotC[n] < right) {
                                    right = slotC[n];
                                }
                                if (slotB[n] > left) {
                                    left = slotB[n];
                                }
                                if (slotE[n] > top) {
                                    top = slotE[n];
                                }
                            } else if ((slotA[n] & 3) == 1) {
                                // A kind-1 slot spans x1 to x2 and y2 to y1. Its outline is
                                // widened on both sides by (x2 - x1) * slopeNumerator / 1000 and
                                // raised by (y1 - y2) * slopeScaleX / slopeDivisor. For example,
                                // x1 80, x2 160 and slopeNumerator 250 widen it to 60 to 180.
                                int x1 = slotB[n];
                                int x2 = slotC[n];
                                int y1 = slotD[n];
                                int y2 = slotE[n];
                                int widen = (x2 - x1) * slopeNumerator / 1000;
                                int raise = (y1 - y2) * slopeScaleX / slopeDivisor;
                                int outerLeft = x1 - widen;
                                int outerRight = x2 + widen;
                                int outerTop = y1 - raise;
                                // Three strips of bkgImage fill the open window left of the
                                // outline, right of it, and above its top.
                                if (outerRight > 0) {
                                    coverRight = outerRight;
                                }
                                if (outerLeft < 240) {
                                    coverLeft = outerLeft;
                                }
                                if (outerTop < clipBottom) {
                                    clipBottom = outerTop;
                                }
                                if (left < coverLeft) {
                                    drawScaledStrip(bkgImage, angleIndex, top - baseLine, left, top, coverLeft - left, stripBottom - top);
                                }
                                if (right > coverRight) {
                                    drawScaledStrip(bkgImage, angleIndex, top - baseLine, coverRight, top, right - coverRight, stripBottom - top);
                                }
                                if (top < clipBottom) {
                                    drawScaledStrip(bkgImage, angleIndex, top - baseLine, left, top, right - left, clipBottom - top);
                                }
                                // After drawing, the window narrows to this slot's box and the
                                // outline values reset for the next piece.
                                if (slotC[n] < right) {
                                    right = slotC[n];
                                }
                                if (slotB[n] > left) {
                                    left = slotB[n];
                                }
                                if (slotE[n] > top) {
                                    top = slotE[n];
                                }
                                coverLeft = 240;
                                coverRight = 0;
                                clipBottom = lastClip;
                                if (lastClip > baseLine + backHeight) {
                                    clipBottom = baseLine + backHeight;
                                }
                            }
                        }
                    }
                    // Whatever window is left above clipBottom after the last piece gets one final
                    // strip.
                    if (top < clipBottom) {
                        drawScaledStrip(bkgImage, angleIndex, top - baseLine, left, top, right - left, clipBottom - top);
                    }
                    // Collect visible objects per track row
                    if (!disabled) {
                        // Each object is filed into the row of the track window it occupies. Its
                        // packed word holds the sprite index plus the slot number times 4096.
                        // intGrid keeps its offset for sorting.
                        for (int n = 0; n < debrisActors.length; n++) {
                            if (debrisActors[n].active) {
                                int row;
                                // Rows count from segmentIdx and wrap over the track length
                                // deadline. With deadline 400, segmentIdx 390 and an object at
                                // segment 5, the row is 5 + 400 - 390 = 15.
                                if ((row = debrisActors[n].trackSegment - segmentIdx) < 0) {
                                    row = debrisActors[n].trackSegment + deadline - segmentIdx;
                                }
                                short count;
                                // Objects outside the window, or in a row whose list is full, are
                                // not drawn this frame.
                                if (row >= 0 && row < trackLength && (count = objectCounts[row]) < objectEvents[row].length) {
                                    objectEvents[row][count] = (short) (debrisActors[n].spriteIndex + (n << 12));
                                    intGrid[row][count] = debrisActors[n].segOffset;
                                    objectCounts[row]++;
                                }
                            }
                        }
                    }
                    // The boss actors and bullet appear only while phase has not passed minPhase.
                    if (GameCanvas.phase <= minPhase && bossActor.active) {
                        int row;
                        if ((row = bossActor.trackSegment - segmentIdx) < 0) {
                            row = bossActor.trackSegment + deadline - segmentIdx;
                        }
                        short count;
                        if (row >= 0 && row < trackLength && (count = objectCounts[row]) < objectEvents[row].length) {
                            objectEvents[row][count] = (short) bossActor.spriteIndex;
                            intGrid[row][count] = bossActor.segOffset;
                            objectCounts[row]++;
                        }
                    }
                    // Bonus and coin sprites are filed like debris, with their slot number packed
                    // above the sprite index.
                    for (int n = 0; n < bonusSprites.length; n++) {
                        if (bonusSprites[n].active) {
                            int row;
                            if ((row = bonusSprites[n].trackSegment - segmentIdx) < 0) {
                                row = bonusSprites[n].trackSegment + deadline - segmentIdx;
                            }
                            short count;
                            if (row >= 0 && row < trackLength && (count = objectCounts[row]) < objectEvents[row].length) {
                                objectEvents[row][count] = (short) (bonusSprites[n].spriteIndex + (n << 12));
                                intGrid[row][count] = bonusSprites[n].segOffset;
                                objectCounts[row]++;
                            }
                        }
                    }
                    for (int n = 0; n < coinSprites.length; n++) {
                        if (coinSprites[n].active) {
                            int row;
                            if ((row = coinSprites[n].trackSegment - segmentIdx) < 0) {
                                row = coinSprites[n].trackSegment + deadline - segmentIdx;
                            }
                            short count;
                            if (row >= 0 && row < trackLength && (count = objectCounts[row]) < objectEvents[row].length) {
                                objectEvents[row][count] = (short) (coinSprites[n].spriteIndex + (n << 12));
                                intGrid[row][count] = coinSprites[n].segOffset;
                                objectCounts[row]++;
                            }
                        }
                    }
                    if (GameCanvas.phase <= minPhase && bulletActor.active) {
                        int row;
                        if ((row = bulletActor.trackSegment - segmentIdx) < 0) {
                            row = bulletActor.trackSegment + deadline - segmentIdx;
                        }
                        short count;
                        if (row >= 0 && row < trackLength && (count = objectCounts[row]) < objectEvents[row].length) {
                            objectEvents[row][count] = (short) bulletActor.spriteIndex;
                            intGrid[row][count] = bulletActor.segOffset;
                            objectCounts[row]++;
                        }
                    }
                    if (GameCanvas.phase <= minPhase && boss.active) {
                        int row;
                        if ((row = boss.trackSegment - segmentIdx) < 0) {
                            row = boss.trackSegment + deadline - segmentIdx;
                        }
                        short count;
                        if (row >= 0 && row < trackLength && (count = objectCounts[row]) < objectEvents[row].length) {
                            objectEvents[row][count] = (short) boss.spriteIndex;
                            intGrid[row][count] = 0;
                            objectCounts[row]++;
                        }
                    }
                    // The player's car is filed as word 0, so it is told apart from every other
                    // object in the row.
                    int playerRow;
                    if ((playerRow = car2.trackSegment - segmentIdx) < 0) {
                        playerRow = car2.trackSegment + deadline - segmentIdx;
                    }
                    short playerCount;
                    if (playerRow >= 0 && playerRow < trackLength && (playerCount = objectCounts[playerRow]) < objectEvents[playerRow].length) {
                        objectEvents[playerRow][playerCount] = 0;
                        intGrid[playerRow][playerCount] = car2.segOffset;
                        objectCounts[playerRow] = (short) (playerCount + 1);
                    }
                    // Sort each row far to near
                    for (int row = 0; row < trackLength; row++) {
                        // Each row is ordered by offset, highest first, by swapping any later
                        // entry with a higher offset into place. The word and offset always move
                        // together.
                        if (objectCounts[row] > 1) {
                            for (int first = 0; first < objectCounts[row] - 1; first++) {
                                for (int second = first + 1; second < objectCounts[row]; second++) {
                                    if (intGrid[row][first] < intGrid[row][second]) {
                                        short word0 = objectEvents[row][first];
                                        objectEvents[row][first] = objectEvents[row][second];
                                        objectEvents[row][second] = word0;
                                        int offset = intGrid[row][first];
                                        intGrid[row][first] = intGrid[row][second];
                                        intGrid[row][second] = offset;
                                    }
                                }
                            }
                        }
                    }
                    // drawMiniMap is called once the rows are sorted.
                    drawMiniMap();
                    // Speed lines appear only above the second gear speed and outside the crash
                    // sequence.
                    if (!disabled && car2.speed > car2.gearSpeeds[1]) {
                        drawHud();
                        intersectClip(1, 54, 238, 235);
                        for (int n = 0; n < 12; n++) {
                            // cosineLookup and sineLookup return 8-bit fixed-point values, so each
                            // end point is shifted right by 8. Every line starts 20 pixels from
                            // the centre and ends at (60 - cameraX + speedLines[n][1]) / 10. A
                            // direction of 256 with length 30 ends 30 pixels out.
                            int dx = -cosineLookup(speedLines[n][0]);
                            int dy = sineLookup(speedLines[n][0]);
                            int length = (60 - cameraX + speedLines[n][1]) / 10;
                            // Lines whose first value is between 78 and 177 use engineColor, and
                            // the others tireColor.
                            if ((speedLines[n][0] >= 78) && (speedLines[n][0] <= 177)) {
                                graphics.setColor(engineColor);
                            } else {
                                graphics.setColor(tireColor);
                            }
                            graphics.drawLine(120 + (dx * 20 >> 8), 170 + cameraX + (dy * 20 >> 8), 120 + cameraOffset2 + (dx * length >> 8), 170 + cameraX + (dy * length >> 8));
                        }
                        drawStatusPanel();
                    }
                    // Ends the redirected frame: the speed with its unit is drawn into fontImage,
                    // then drawing and the camera height are restored. forceRedraw shows the image
                    // on the next frame.
                    if (levelFlag) {
                        forceRedraw = true;
                        graphics.translate(120 - fontImage.getWidth() / 2, 290 - fontImage.getHeight() - 30 + 40);
                        drawNumberWithUnit(formatDisplay(GameCanvas.car2.speed), 0, 0, -70, 20, 4);
                        graphics = savedGraphics;
                        scaledSpeed = savedScaledSpeed;
                        baseSpeed = scaledSpeed >> 8;
                    }
                    // The popup slides down from above while popupTimer is over 3000, and out to
                    // the right below 1000. For example, 3500 gives slideY 50, and 400 gives
                    // slideX 60. It shows fontImage and "+ fadeLevel $".
                    if (popupTimer > 0 && !levelFlag && !disabled) {
                        drawHud();
                        int slideX = 0;
                        int slideY = 0;
                        if (popupTimer < 1000) {
                            slideX = (1000 - popupTimer) / 10;
                        } else if (popupTimer > 3000) {
                            slideY = (popupTimer - 3000) / 10;
                        }
                        graphics.setColor(16777215);
                        fillClippedRect(98 + slideX, 58 - slideY, fontImage.getWidth() + 4, fontImage.getHeight() + 4);
                        drawImage(fontImage, 100 + slideX, 60 - slideY, 20);
                        fillClippedRect(98 + slideX, 58 - slideY + fontImage.getHeight() + 4, fontImage.getWidth() + 4, 16);
                        String s22 = new StringBuffer().append("+ ").append(fadeLevel).append(" $").toString();
                        drawText(s22, 0, 98 + (4 + fontImage.getWidth() >> 1) + slideX - 22, 58 + fontImage.getHeight() + 2 + 16 - slideY + 1, 33);
                    }
                    // levelFlag covers a single frame and is cleared every time.
                    levelFlag = false;
                    // While racing, unless a full redraw happens before the start, the camera
                    // follows transitionTimer. Otherwise the race title and the instructions or
                    // countdown are drawn.
                    if (cycleCount != 46 && (attackMode || !fullRedraw)) {
                        // Camera transition between presets
                        if (transitionTimer >= 0) {
                            // A timer at exactly 0 is pushed to -1, so the reset below runs and
                            // the transition stops.
                            if (transitionTimer == 0) {
                                transitionTimer--;
                            } else if (transitionTimer > 3500) {
                                // Above 3500 the camera eases toward the presets for the current
                                // gear. Each value moves by speedLevel / remaining of its
                                // distance, so the last step lands on the target. For example,
                                // 1000 toward 600 with 100 ms left and a 20 ms frame gives 920.
                                int remaining;
                                if ((remaining = transitionTimer - 3500) < speedLevel) {
                                    remaining = speedLevel;
                                }
                                scaledSpeed -= speedLevel * (scaledSpeed - heightPresets[car2.gear - 1 + 1]) / remaining;
                                pitchScaled -= speedLevel * (pitchScaled - pitchPresets[car2.gear - 1 + 1]) / remaining;
                                offsetScaled -= speedLevel * (offsetScaled - offsetPresets[car2.gear - 1 + 1]) / remaining;
                            } else if (transitionTimer < 1500) {
                                int remaining;
                                if ((remaining = transitionTimer) < speedLevel) {
                                    remaining = speedLevel;
                                }
                                // Below 1500 the camera eases back toward preset 0 the same way,
                                // with remaining time floored at one frame.
                                scaledSpeed += speedLevel * (heightPresets[0] - scaledSpeed) / remaining;
                                pitchScaled += speedLevel * (pitchPresets[0] - pitchScaled) / remaining;
                                offsetScaled += speedLevel * (offsetPresets[0] - offsetScaled) / remaining;
                            } else {
                                // Between 1500 and 3500 the gear preset is held exactly.
                                scaledSpeed = heightPresets[car2.gear - 1 + 1];
                                pitchScaled = pitchPresets[car2.gear - 1 + 1];
                                offsetScaled = offsetPresets[car2.gear - 1 + 1];
                            }
                            // When the timer runs out, the camera is reset to its default height
                            // and pitch, and car2.gear to 0. Otherwise the fixed-point values are
                            // shifted down by 8 into the live camera.
                            transitionTimer -= speedLevel;
                            if (transitionTimer < 0) {
                                baseSpeed = 450;
                                scaledSpeed = 115200;
                                pitch = 128;
                                cameraX = 0;
                                car2.gear = 0;
                            } else {
                                baseSpeed = scaledSpeed >> 8;
                                pitch = pitchScaled >> 8;
                                cameraX = offsetScaled >> 8;
                            }
                        }
                    } else {
                        // The title is label 56 plus the mode, or label 60 for a quick race.
                        int title;
                        if (skipIntro) {
                            title = 4;
                        } else {
                            title = mode;
                        }
                        drawHud();
                        String s17 = new String(labelData[56 + title]);
                        drawText(new StringBuffer().append(" -- ").append(s17).append(" -- ").toString(), 0, 120, 57, 3);
                        // Before any key is pressed, the mode's instructions are listed from a run
                        // of labels: 3 from 80 for mode 0, 5 from 69 for mode 2, 3 from 77 for
                        // mode 1, and 3 from 74 for mode 3.
                        if (!attackMode) {
                            transitionTimer = -1;
                            int lineCount = 0;
                            int firstLabel = 0;
                            if (mode == 0) {
                                lineCount = 3;
                                firstLabel = 80;
                            }
                            if (mode == 2) {
                                lineCount = 5;
                                firstLabel = 69;
                            } else if (mode == 1) {
                                lineCount = 3;
                                firstLabel = 77;
                            } else if (mode == 3) {
                                lineCount = 3;
                                firstLabel = 74;
                            }
                            drawHud();
                            int lineY = 105;
                            for (int n = 0; n < lineCount; n++) {
                                String s19;
                                if ((s19 = new StringBuffer().append("- ").append(new String(labelData[firstLabel + n])).toString()).indexOf(10) != -1) {
                                    lineY += 21;
                                }
                                if (s19.lastIndexOf(10) != s19.indexOf(10)) {
                                    lineY += 21;
                                }
                                drawText(s19, 0, 5, lineY, 36);
                                lineY += 21;
                            }
                            // The prompt blinks on two of every four frames. On a full redraw it
                            // keeps its last visibility, so it does not flash.
                            if (frameCounter % 4 < 2 && !fullRedraw || fullRedraw && blinkOn) {
                                drawText(labelData[68], 0, 120, 253, 33);
                                blinkOn = true;
                            } else {
                                blinkOn = false;
                            }
                            // Any new key starts the countdown, unless bit 0x40000 is held or the
                            // race is paused.
                            if (((keysHeld & 0x40000) == 0) && anyKeyPressed() && (cycleCount != 47)) {
                                attackMode = true;
                            }
                        } else {
                            // Start countdown
                            int sparkFrame = -1;
                            // In the first second the camera height falls from 1250 to 450 on a
                            // squared curve. At 500 ms, inverse is 512 and eased is 256, so the
                            // height is 450 + 200 = 650.
                            if (bonusTimer < 1000) {
                                baseSpeed = 450;
                                int inverse;
                                int eased = (inverse = 1024 - (bonusTimer << 10) / 1000) * inverse >> 10;
                                baseSpeed += 800 * eased >> 10;
                                scaledSpeed = baseSpeed << 8;
                            } else if (bonusTimer >= 1200) {
                                // From 1200 ms, four countdown frames, 11 to 14, show for 1100 ms
                                // each, with sound 7 requested during the first. At 5600 ms the
                                // race state 45 begins, unless paused, and autoPlay is set.
                                if (bonusTimer < 2300) {
                                    playSound(7, 1);
                                    sparkFrame = 11;
                                } else if (bonusTimer < 3400) {
                                    sparkFrame = 12;
                                } else if (bonusTimer < 4500) {
                                    sparkFrame = 13;
                                } else if (bonusTimer < 5600) {
                                    sparkFrame = 14;
                                } else {
                                    if (cycleCount != 47) {
                                        cycleCount = 45;
                                    }
                                    autoPlay = true;
                                }
                            }
                            // The frame stays -1 between 1000 and 1200 ms and after the start, so
                            // nothing is drawn then.
                            if (sparkFrame != -1) {
                                drawHud();
                                sparkAnim.setAnimation(sparkFrame);
                                sparkAnim.drawAt(120, 160);
                            }
                            // During the countdown, mode 3 blinks the 10000 prize, and mode 1
                            // blinks label 52 with the label for the chosen car from menuIndex.
                            if (bonusTimer >= 1200) {
                                if (mode == 3) {
                                    if (frameCounter % 4 < 2) {
                                        drawHud();
                                        drawText(new StringBuffer().append(" $$ ").append(formatPrice(10000)).append(" $$ ").toString(), 0, 120, 135, 3);
                                    }
                                } else if (mode == 1 && frameCounter % 4 < 2) {
                                    drawHud();
                                    String s25 = new StringBuffer().append(new String(labelData[52])).append("\n").append(new String(labelData[61 + menuIndex[carFlags[0] * 2 + 1]])).toString();
                                    drawText(s25, 0, 120, 140, 3);
                                }
                            }
                            // Real time is added here because delta was restored before
                            // updatePlayerInput.
                            bonusTimer += delta;
                        }
                    }
                    // During the crash sequence, the message frame is drawn when bankEnd is -53 or
                    // crashState is 2. Except in mode 1, it shows label 46, half the current
                    // credit and label 47, the amount the crash will cost.
                    if (disabled) {
                        if (bankEnd == -53 || crashState == 2) {
                            crashed = true;
                            baseSpeed = 450;
                            scaledSpeed = baseSpeed << 8;
                            startVibration(0, 0);
                            String s24;
                            if (mode == 1) {
                                s24 = "";
                            } else {
                                String s19 = new StringBuffer().append(new String(labelData[46])).append("\n").append(credit / 2).append(" ").toString();
                                String s25 = new String(labelData[47]);
                                s24 = new StringBuffer().append(s19).append(s25).toString();
                            }
                            // crashState 2 uses narrower black bands and moves both texts closer
                            // to the edges.
                            if (crashState != 2) {
                                setClip(0, 0, 240, 320);
                                graphics.setColor(0);
                                fillClippedRect(0, 0, 240, 84);
                                fillClippedRect(0, 233, 240, 320);
                                drawText(labelData[45], 0, 120, 42, 3);
                                drawText(s24, 0, 120, 278, 3);
                            } else {
                                setClip(0, 0, 240, 320);
                                graphics.setColor(0);
                                fillClippedRect(0, 0, 240, 61);
                                fillClippedRect(0, 282, 240, 38);
                                drawText(labelData[45], 0, 120, 30, 3);
                                drawText(s24, 0, 120, 297, 3);
                            }
                        }
                        sprites4Animation.animData = sprites[23];
                        sprites4Animation.setAnimation(38);
                        sprites4Animation.drawAt(120, 320);
                    }
                    // During slow motion, black bands hold the alert text and "NITRO + 2". A dot
                    // blinks on a 100 ms cycle of startTime2, lit for the first 50 ms.
                    if (forceShow) {
                        setClip(0, 0, 240, 320);
                        graphics.setColor(0);
                        fillClippedRect(0, 0, 240, 40);
                        fillClippedRect(0, 280, 240, 320);
                        drawText(labelData[alertRow], 0, 120, 24, 3);
                        drawText("NITRO + 2", 0, 120, 290, 3);
                        if (startTime2 % 100L < 50L) {
                            graphics.setColor(16711680);
                            graphics.fillArc(224, 65, 10, 10, 0, 360);
                        }
                        sprites4Animation.animData = sprites[23];
                        sprites4Animation.setAnimation(38);
                        sprites4Animation.drawAt(120, 320);
                        sprites4Animation.setAnimation(2);
                        sprites4Animation.drawAt(120, 320);
                        // The bar fills as animCounter falls from 1800. With a range of 180 and
                        // animCounter 900, it fills 90 pixels, revealed by clipping the full bar
                        // image from x 13.
                        int barRange = nitroBarEnd - nitroBarStart;
                        int filled;
                        if ((filled = (1800 - animCounter) * barRange / 1800) > 0) {
                            setClip(13, 280, nitroBarStart + filled, 40);
                            sprites4Animation.setAnimation(4);
                            sprites4Animation.drawAt(120, 320);
                        }
                    }
                    if ((~keysHeld & keysPressed & 0) != 0) {
                        Racer.debugSkip();
                        screenWidth = 420;
                    }
                    if ((~keysHeld & keysPressed & 0) != 0) {
                        phase = (byte) (minPhase + 1);
                        credit = 20000;
                        if (mode == 0) {
                            dirA = (byte) randomRange(0, 3);
                        } else if (mode == 1) {
                            dirA = 0;
                        } else if (mode == 2) {
                            gatesPassed = 10;
                        } else if (mode == 3) {
                            Racer.targets[0][4] = 0;
                        }
                    }
                    // Once the race is over, a won or lost banner is drawn every frame. The win
                    // test matches the award rules: dirA 0 for mode 1, six gates for mode 2, a
                    // top-three place for mode 0, and a cleared target for mode 3.
                    if ((phase > minPhase) || (mode == 3) && canProceed()) {
                        boolean won = false;
                        if (mode == 1) {
                            won = dirA == 0;
                        } else if (mode == 2) {
                            won = gatesPassed >= 6;
                        } else if (mode == 0) {
                            won = dirA <= 2;
                        } else if (mode == 3) {
                            won = Racer.targets[0][4] <= 0;
                        }
                        // phase steps from minPhase + 1 to minPhase + 3, one per frame, and then
                        // stops. The win or loss sound plays on the single frame where phase
                        // equals minPhase + 2.
                        if (phase == minPhase + 2) {
                            if (won) {
                                playSound(6, 1);
                            } else {
                                playSound(5, 1);
                            }
                        }
                        if (phase < minPhase + 3) {
                            GameCanvas.phase++;
                        }
                        drawHud();
                        if (won) {
                            // The medal is the place for modes 0 and 1, or the gate tier for mode
                            // 2. Animation 11 + (2 - medal) is shown, so first place is animation
                            // 13. Mode 3 shows no medal.
                            byte medal = dirA;
                            if (mode == 2) {
                                if (gatesPassed >= 10) {
                                    medal = 0;
                                } else if (gatesPassed >= 8) {
                                    medal = 1;
                                } else if (gatesPassed >= 6) {
                                    medal = 2;
                                }
                            }
                            if (mode != 3) {
                                sparkAnim3.setAnimation(11 + (2 - medal));
                                sparkAnim3.drawAt(120, 163);
                            }
                        }
                        graphics.setColor(0);
                        // Seven 1-pixel black lines, every second row from 153 to 165, darken the
                        // band behind the banner text.
                        for (int y = 153; y < 167; y += 2) {
                            GameCanvas.fillClippedRect(0, y, 240, 1);
                        }
                        // The banner is label 48 on a win, label 51 for a mode 1 loss, and label
                        // 49 for other losses.
                        if (won) {
                            drawText(labelData[48], 0, 120, 158, 3);
                        } else if (mode == 1) {
                            drawText(labelData[51], 0, 120, 158, 3);
                        } else {
                            drawText(labelData[49], 0, 120, 158, 3);
                        }
                        // Once the car stops, mode 2 shows the gate count, and mode 3 shows labels
                        // 54 or 55 with the blinking credit on a win.
                        if (car2.speed == 0) {
                            if (mode == 2) {
                                String s20 = new StringBuffer().append(gatesPassed).append(" ").append(new String(labelData[53])).toString();
                                drawText(s20, 0, 120, 62, 3);
                            } else if (mode == 3) {
                                int label = 55;
                                if (won) {
                                    label = 54;
                                }
                                drawText(labelData[label], 0, 120, 74, 3);
                                if (won && (frameCounter % 4) < 2) {
                                    drawText(new StringBuffer().append("$$ ").append(formatPrice(credit)).append(" $$").toString(), 0, 120, 104, 3);
                                }
                            }
                        }
                    }
                    // The normal cursor is drawn outside slow motion. During slow motion, a full
                    // redraw repaints the 13-pixel strip under the top band.
                    if (!disabled) {
                        if (!forceShow) {
                            drawCursor();
                        } else if (fullRedraw) {
                            setClip(0, 40, 240, 13);
                            graphics.setColor(skyColor);
                            GameCanvas.fillClippedRect(0, 40, 240, 13);
                        }
                    }
                    // State 48 keeps its full-redraw flag, because its first frame uses the flag
                    // to set the default choice.
                    if (cycleCount != 48) {
                        fullRedraw = false;
                    }
                }
                // Pause menu. Its panel is a 133-row gradient with a double rule near the bottom,
                // and it lists five items from labels 2 to 6. Item 1 shows the difficulty label
                // and item 2 the vibration state.
                if (cycleCount == 47) {
                    drawHud();
                    for (int n = 0; n < 133; n++) {
                        int y = n + 94;
                        int color = blendColor(7698565, 3356485, n * 255 / 133);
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
                    sprites4Animation.animData = sprites[23];
                    sprites4Animation.setAnimation(37);
                    sprites4Animation.drawAt(222, 227);
                    drawText(labelData[18], 0, 206, 227, 40);
                    drawPauseCursor(107, fontMetrics[0][1]);
                    // Item 1 appends label 11 + difficulty, and item 2 appends label 12 when
                    // vibration is on and 11 when it is off.
                    for (int n = 0; n < 5; n++) {
                        String s27;
                        switch (n) {
                            case 1:
                                s27 = new StringBuffer().append(new String(labelData[2 + n])).append(" ").append(new String(labelData[11 + difficulty])).toString();
                                break;
                            case 2:
                                if (vibrationEnabled) {
                                    s27 = new StringBuffer().append(new String(labelData[2 + n])).append(" ").append(new String(labelData[12])).toString();
                                    break;
                                }
                                s27 = new StringBuffer().append(new String(labelData[2 + n])).append(" ").append(new String(labelData[11])).toString();
                                break;
                            default:
                                s27 = new String(labelData[2 + n]);
                                break;
                        }
                        drawText(s27, 0, 120, 107 + fontMetrics[0][1] * n, 3);
                    }
                    int choice;
                    // Nothing happens without a confirm, left or right. Back resumes the state
                    // saved on pausing, with a full redraw so the road is painted again.
                    if ((choice = handleInput(5, 0)) <= 0 && (~keysHeld & keysPressed & 0x804) == 0
                            && (~keysHeld & keysPressed & 0x2008) == 0) {
                        if (choice < 0) {
                            cycleCount = savedState;
                            fullRedraw = true;
                        }
                        break;
                    }
                    // Item 0 resumes on confirm. Items 1 and 2 change on any of the three keys and
                    // save at once. Items 3 and 4 open the confirm dialog on confirm.
                    switch (phase2) {
                        case 0:
                            if (choice > 0) {
                                cycleCount = savedState;
                                fullRedraw = true;
                            }
                            break;
                        case 1:
                            if ((~keysHeld & keysPressed & 0x804) != 0) {
                                difficulty = difficulty == 0 ? 1 : difficulty - 1;
                            } else {
                                difficulty = difficulty == 1 ? 0 : difficulty + 1;
                            }
                            stopVibration();
                            persistState(true);
                            break;
                        case 2:
                            vibrationEnabled = !vibrationEnabled;
                            if (vibrationEnabled) {
                                Display.getDisplay(cMIDlet.instance).vibrate(400);
                            }
                            persistState(true);
                            break;
                        case 3:
                        case 4:
                            if (choice > 0) {
                                // engineTier is reused to remember which item, 3 or 4, opened the
                                // dialog.
                                engineTier = phase2;
                                phase2 = 0;
                                cycleCount = 48;
                                fullRedraw = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Confirm dialog. On its first frame the cursor is set so that, with the labels
                // swapped below, it always starts on label 15.
                if (cycleCount == 48) {
                    if (fullRedraw) {
                        fullRedraw = false;
                        if (engineTier == 3) {
                            phase2 = 0;
                        } else {
                            phase2 = 1;
                        }
                    }
                    drawHud();
                    for (int n = 0; n < 91; n++) {
                        int y = n + 115;
                        int color = blendColor(7698565, 3356485, n * 255 / 91);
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
                    sprites4Animation.animData = sprites[23];
                    sprites4Animation.setAnimation(37);
                    sprites4Animation.drawAt(202, 206);
                    drawText(labelData[18], 0, 190, 206, 40);
                    drawConfirmCursor(149, fontMetrics[0][1]);
                    drawText(labelData[13], 0, 120, 128, 3);
                    // Item 3 lists labels 15 then 14, and item 4 lists 14 then 15. With the
                    // starting cursor this puts label 15 on row 0 for item 3 and row 1 for item 4.
                    for (int n = 0; n < 2; n++) {
                        int label;
                        if (engineTier == 3) {
                            label = 15 - n;
                        } else {
                            label = 14 + n;
                        }
                        drawText(labelData[label], 0, 120, 149 + fontMetrics[0][1] * n, 3);
                    }
                    int choice;
                    // Label 15 carries out the action, and label 14 returns to the pause menu on
                    // row 0.
                    if ((choice = handleInput(2, 0)) > 0) {
                        // For item 3, confirming label 15 ends the race through state 44 with no
                        // reward. skipIntro makes loading state 2 continue to the main menu.
                        if (engineTier == 3) {
                            if (phase2 == 0) {
                                savedState = cycleCount;
                                cycleCount = 44;
                                menuActive = false;
                                skipIntro = true;
                            } else {
                                cycleCount = 47;
                                phase2 = 0;
                            }
                        } else if (phase2 == 1) {
                            // For item 4, confirming label 15 sets cycleCount to -1, which no case
                            // of this switch handles.
                            cycleCount = -1;
                        } else {
                            cycleCount = 47;
                            phase2 = 0;
                        }
                    }
                    break;
                }
                // During the race or its start, 0x200000 opens the pause menu on row 0. It
                // remembers the state to return to and stops vibration.
                if ((~keysHeld & keysPressed & 0x200000) != 0) {
                    savedState = cycleCount;
                    cycleCount = 47;
                    phase2 = 0;
                    stopVibration();
                }
                break;
            }
            default:
                break;
        }
        // The full-redraw request is cleared after every other state's frame. States 45, 46 and 48
        // clear it themselves inside the race drawing.
        if (cycleCount != 45 && cycleCount != 48 && cycleCount != 46) {
            fullRedraw = false;
        }
    }

    /**
     * Walks a cursor, pauseTicks, over the circular table cellMask until it catches up with the
     * player's position in trackPos_s[0]. Each cell passed may spawn a debris object or post a
     * message, and a per-frame check posts a message for a cell ten positions ahead.
     */
    public static final void updateTimeline() {
        // The loop runs while the cursor is at or behind the position within half of the track
        // length deadline, or more than half ahead, which means the position has wrapped. With
        // deadline 400, a cursor at 395 and a position at 3 differ by 392, so the loop continues
        // through the wrap to 3.
        while ((trackPos_s[0] >= pauseTicks && trackPos_s[0] - pauseTicks < deadline / 2) || (pauseTicks - trackPos_s[0]) > deadline / 2) {
            // Crossing cell 0 while phase has not passed minPhase advances phase and sets lapTimer
            // to 5000.
            if (pauseTicks == 0 && GameCanvas.phase <= minPhase) {
                GameCanvas.phase++;
                lapTimer = 5000;
            }
            short word0;
            // Cells whose top four bits are 0x6000 spawn objects. In the phase equal to minPhase,
            // spawns are suppressed within 50 cells of the end of the table.
            if (((word0 = cellMask[pauseTicks]) & 0xf000) == 24576 && (GameCanvas.phase != minPhase || pauseTicks + 50 < deadline)) {
                int i = pauseTicks;
                // The low 11 bits index effectValues for the node id and effectKinds for the
                // object kind, whose low byte selects its row in objectParams.
                int eventIndex = word0 & 0x7ff;
                short spriteId = effectValues[eventIndex];
                int objIdx = effectKinds[eventIndex] & 0xff;
                // Object kinds whose objectParams value is 4 or 1 are skipped at random outside
                // the phase equal to minPhase: they are kept only when randomRange(0, 5) is below
                // phase. The skip advances the cursor with the same wraparound as a normal step.
                if ((GameCanvas.objectParams[objIdx][2] == 4 || GameCanvas.objectParams[objIdx][2] == 1) && GameCanvas.phase != minPhase && randomRange(0, 5) >= GameCanvas.phase) {
                    pauseTicks++;
                    if (pauseTicks == deadline) {
                        pauseTicks = 0;
                    }
                    continue;
                }
                // The object takes the first inactive debris slot. If none is free, it is not
                // spawned.
                for (int j = 0; j < debrisActors.length; j++) {
                    if (debrisActors[j].active) {
                        continue;
                    }
                    debrisActors[j].active = true;
                    debrisActors[j].flags = 0;
                    debrisActors[j].screenWidth = 0;
                    // Objects appear 20 segments past their cell, wrapped over deadline. A cell at
                    // 390 with deadline 400 spawns at 10.
                    debrisActors[j].trackSegment = i + 20;

                    if (debrisActors[j].trackSegment >= deadline) {
                        debrisActors[j].trackSegment -= deadline;
                    }
                    debrisActors[j].segOffset = 0;
                    debrisActors[j].nodeId = spriteId;
                    debrisActors[j].setSpriteKind(5 + objIdx);
                    debrisActors[j].verticalSpeed = GameCanvas.objectParams[objIdx][2];
                    debrisActors[j].spawnSegment = i;
                    break;
                }

            } else if ((word0 & 0xf000) == 28672 && GameCanvas.phase == 2 && carFlags[2] != 3 && carFlags[2] != 1) {
                // Cells marked 0x7000 post message 8 as they are passed, but only in phase 2 for
                // modes 0 and 2.
                addMessage(8);
            }
            pauseTicks++;
            if (pauseTicks == deadline) {
                pauseTicks = 0;
            }
        }
        // The cell at trackPos_s[10] is checked every frame, so message 7 is posted on each frame
        // that cell is marked, under the same phase and mode conditions.
        int index = trackPos_s[10];
        short event;
        if (((event = cellMask[index]) & 0xf000) == 28672 && GameCanvas.phase == 2 && carFlags[2] != 3 && carFlags[2] != 1) {
            addMessage(7);
        }
    }

    /**
     * Draws an image at an anchor. When the anchor includes Graphics.LEFT and the image would pass
     * the right edge, it scrolls the image in a loop using the offset and timer of marquee id
     * instead. Callers reset an id with resetScroll when its image changes.
     */
    public static final void drawMarquee(Image frame, int x, int y, int align, int id) {
        int width = frame.getWidth();
        // Scroll text that does not fit on the screen
        if ((align & Graphics.LEFT) != 0 && x + width > 240) {
            // The timer is compared before its decrement, so from 0 it is reset to 2 and the
            // offset advances, then two calls pass. The image moves one pixel every third call.
            if (scrollTimers[id]-- == 0) {
                scrollTimers[id] = 2;
                // When the whole width has scrolled out, the offset restarts at -40, which holds
                // the image 40 pixels right of x before it moves again.
                if (++scrollOffsets[id] >= width) {
                    scrollOffsets[id] = -40;
                }
            }
            int startX = scrollOffsets[id];

            // The visible slice runs from x to 2 pixels short of the right edge.
            int visibleWidth = 240 - x - 2;

            // A negative offset moves the image right by that amount and shortens the slice to
            // match. For example, offset -20 at x 40 draws from x 60 with 178 pixels visible.
            if (startX < 0) {
                visibleWidth += scrollOffsets[id];
                x -= scrollOffsets[id];
                startX = 0;
            }

            // The slice never extends past the end of the image.
            if (visibleWidth > width - startX) {
                visibleWidth = width - startX;
            }
            // The slice is copied from the image starting at column startX, full height, at the
            // adjusted x.
            drawImageRegion(frame, startX, 0, visibleWidth, frame.getHeight(), 0, x, y, align);
            int secondPartX;
            // When room is left before x 238, a second copy starts 40 pixels after the slice, so
            // the text appears to wrap around. For example, x 40, width 300 and offset 250 give a
            // 50-pixel slice, and the second copy starts at 130 showing 108 pixels.
            if ((secondPartX = x + (visibleWidth + 40)) < 238) {
                int remainingWidth;
                if ((remainingWidth = 238 - secondPartX) > width) {
                    remainingWidth = width;
                }
                drawImageRegion(frame, 0, 0, remainingWidth, frame.getHeight(), 0, secondPartX, y, align);
            }
        } else {
            // Images that fit, or that are not left-anchored, are drawn normally without touching
            // the scroll state.
            drawImage(frame, x, y, align);
        }
    }

    /**
     * Restarts marquee id at offset -20, holding its image 20 pixels right of x, with the timer at
     * 0 so it advances on the next call.
     */
    public static final void resetScroll(int id) {
        scrollOffsets[id] = -20;
        scrollTimers[id] = 0;
    }

    /**
     * Fills the current clip with colour 0 and draws frameImages[1][0] at x, y. Callers set the
     * clip first, so only that area is cleared and redrawn.
     */
    public static final void drawLogo(int x, int y) {
        graphics.setColor(0);
        fillClippedRect(0, 0, 240, 320);
        drawImage(frameImages[1][0], x, y, 17);
    }
}
