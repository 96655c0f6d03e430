/*
 * Front-end screens of a full-screen canvas game: options, loading and splash, main menu,
 * scrolling credits, a two-choice prompt, shop, checkout and purchase summary. Each screen is a
 * static method that runs once per frame. It repaints only what changed, reads keyStates, and
 * moves on by assigning gameState or calling pushState/popState. Loader methods run once, prepare
 * tables or banks, then set gameState to the screen that draws next. All data sits in public
 * static fields, and loopIndex and laneIndex are reused as scratch counters in nearly every
 * method, so neither keeps its value across calls.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * All members are static, so every screen reads and writes the same single set of fields rather
 * than per-instance state.
 */
public final class GameCore extends FullCanvas implements Runnable {
    /**
     * Set to backgroundPanel just around each backdrop drawSprite call and reset to null right
     * after.
     */
    public static Animation currentSprite;
    public static Graphics graphics;
    public static long startTime;
    public static long elapsedTime;
    public static int menuState;
    public static boolean suspended;
    public static boolean needsRedraw;
    public static int counter;
    public static boolean pausedState;
    public static int stateTimer;
    public static int timerB;
    public static int selected;
    public static int level;
    /**
     * Index 0 holds the entry passed to drawCarSprites when the shop and checkout screens draw
     * their car preview.
     */
    public static int[] savedSelection;
    /**
     * levelTypes and bestTimes are indexed by level; the loaders reset level to 0 and store the
     * current gameState in levelTypes[0].
     */
    public static int[] levelTypes;
    public static int[] bestTimes;
    public static String[] itemNames;
    public static int cameraX2;
    /**
     * Shop data: entries 0..7 use counters[2i] as count and counters[2i+1] as price, entries 8..12
     * use counters[16..20], entry 13 uses counters[21]. counters[22] picks a textTable offset,
     * counters[23] is the amount shown with " $", and counters[24..27] are the four counts listed
     * by showSummary.
     */
    public static int[] counters;
    public static boolean firstVisit;
    public static boolean hasExtra;
    public static int cameraY;
    public static int pendingTicks;
    public static int frameCount;
    public static int ticks;
    public static int[] laneWidths;
    public static short pendingSpriteId;
    public static int pendingCount;
    public static Animation spriteBatch;
    public static Animation cacheA;
    public static Animation cacheB;
    public static Animation[] sprites;
    public static char[][] textTable;
    /**
     * Reused by the credits screen to hold the current y of each scrolling line slot, and set to
     * null again when the credits close.
     */
    public static int[] carParams;
    public static int fogColor;
    public static int fogStart;
    public static int headerColor;
    public static int fillColor;
    public static int accentColor;
    public static int wheelSpread;
    public static int leftHalfWidth;
    public static int timerLimit;
    public static int startDelay;
    public static int checkpoint;
    public static int curTime;
    public static int fogEnd;
    public static int horizonY;
    public static int currentTrack;
    public static int iconWidth;
    public static int choiceTimer;
    /**
     * Bit set whose meaning depends on the screen. In the main menu, bit 0 restarts cacheA and bit
     * 1 restarts cacheB. In the shop, bits 4+2i and 5+2i mark entry i as available.
     */
    public static int buttonFlags;
    public static String[] summaryLines;
    public static String[] scrollLines;
    /**
     * Forces a full repaint of the options and shop screens; lastCursor holds the cursor at the
     * last repaint, so only the changed rows get redrawn.
     */
    public static boolean menuDirty;
    public static int lastCursor;
    public static Animation backgroundPanel;
    public static int loopIndex;
    public static int laneIndex;
    public static int angleCos;
    public static int previousCameraY;
    /**
     * One byte per key index; a negative value is treated as pressed by every check in these
     * screens.
     */
    public static byte[] keyStates;
    public static int gameState;

    /**
     * Options screen with two rows. Row 0 toggles hasExtra, and row 1 cycles cameraY through 0..3
     * with wraparound. The whole frame is repainted only when menuDirty is set, and the row band
     * 85..124 is repainted only when the cursor moved.
     */
    public static final void drawOptionsMenu2() {
        setClip(0, 0, 176, 204);
        if (menuDirty) {
            graphics.setColor(0x000000);
            fillClippedRect(0, 0, 176, 6);
            fillClippedRect(0, 181, 176, 24);
            currentSprite = backgroundPanel;
            drawSprite((short) 69, 0, 88, 93, 0, 0);
            currentSprite = null;
            drawHighlightLine(0, 190);
            drawChoiceLabels(83, 87);
        }
        if (menuDirty || lastCursor != selected) {
            setClip(0, 85, 176, 40);
            currentSprite = backgroundPanel;
            drawSprite((short) 69, 0, 88, 93, 0, 0);
            currentSprite = null;
            setClip(0, 0, 176, 204);
            drawRowSelection(9, 88, 22, false);
            int firstValue = 0, rowOffset = 0;
            for (loopIndex = 0; loopIndex < 2; ++loopIndex) {
                // choiceTimer is set to 2 for the highlighted row and 0 otherwise before each text
                // draw; the drawing routines read it as a style value.
                if (loopIndex != selected) choiceTimer = 0;
                else choiceTimer = 2;
                drawChars(textTable[14 + loopIndex], 71, 20, 90 + 22 * loopIndex + rowOffset, 6);
                switch (loopIndex) {
                    case 0:
                        // laneIndex encodes the value text plus 11 when the row is selected.
                        // Example: row 0 unselected with hasExtra false gives 9+1=10, which is
                        // textTable[24]. Selected, it gives 20+1=21, the branch below subtracts
                        // 11, and the same textTable[24] is drawn but with choiceTimer 2.
                        laneIndex = loopIndex == selected ? 20 : 9;
                        laneIndex += (hasExtra) ? 0 : 1;
                        break;
                    case 1:
                        laneIndex = loopIndex == selected ? 16 : 5;
                        laneIndex += (cameraY);
                        break;
                }
                // value shown on the right of each row; the selected row gets arrows around it
                if (loopIndex != selected) {
                    // Unselected values always fall in 5..10, so this branch draws them directly.
                    if (laneIndex < 11) {
                        choiceTimer = 0;
                        drawChars(textTable[14 + laneIndex], 71, 176 - 20, 90 + 22 * loopIndex + rowOffset, 10);
                    } else {
                        choiceTimer = 2;
                        drawChars(textTable[14 + (laneIndex - 11)], 71, 176 - 20,
                                90 + 22 * loopIndex + rowOffset, 10);
                    }
                } else {
                    spriteBatch.type = 70;
                    // angleCos is used here only as a running x position. Layout runs right to
                    // left: first the arrow at x 156, then the value 4 pixels to its left, then
                    // the other arrow iconWidth+3 further left.
                    angleCos = 176 - 20;
                    spriteBatch.setGroup(1);
                    spriteBatch.advance(angleCos, 90 + 22 * (loopIndex) + 1);
                    angleCos -= 4;
                    // Selected values are always 16..21, so the else branch runs and removes the
                    // +11 offset added above.
                    if (laneIndex < 9) {
                        choiceTimer = 0;
                        drawChars(textTable[14 + laneIndex], 71, angleCos, 90 + 22 * loopIndex + rowOffset, 10);
                    } else {
                        choiceTimer = 2;
                        drawChars(textTable[14 + (laneIndex - 11)], 71, angleCos, 90 + 22 * loopIndex + rowOffset,
                                10);
                    }
                    angleCos -= iconWidth + 3;
                    spriteBatch.setGroup(0);
                    spriteBatch.advance(angleCos, 90 + 22 * (loopIndex) + 1);
                }
            }
        }
        // A negative result backs out of the screen and saves via saveOrLoadGame(true). A positive
        // result, or key 3 or 4, changes the selected option.
        loopIndex = handleKeyNavigation(2, 2);
        if (loopIndex < 0) {
            popState();
            saveOrLoadGame(true);
        } else if (loopIndex > 0 || (keyStates[3] < 0 || keyStates[4] < 0)) {
            switch (selected) {
                case 0:
                    hasExtra = !hasExtra;
                    break;
                case 1:
                    previousCameraY = cameraY;
                    // Key 3 steps cameraY down and key 4 or confirm steps it up, wrapping within
                    // 0..3. Example: from 0, key 3 gives 3.
                    if (keyStates[3] < 0)
                        cameraY = (cameraY == 0) ? 3 : (cameraY - 1);
                    else
                        cameraY = (cameraY == 3) ? 0 : (cameraY + 1);
                    // A changed cameraY stops all music and marks no track as current by setting
                    // currentTrack to -1.
                    if (previousCameraY != cameraY) {
                        stopAllTracks();
                        currentTrack = -1;
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * One-shot setup for the asset loader. It paints the screen black, draws textTable[0] in the
     * centre and an empty 0-of-14 progress bar, resets the step counter timerB, and moves to state
     * 34.
     */
    public static final void drawStartScreen() {

        setClip(0, 0, 176, 204);
        graphics.setColor(0x000000);
        fillClippedRect(0, 0, 176, 204);
        choiceTimer = 0;
        drawChars(textTable[0], 71, 88, 102, 17);
        drawProgressBar(88, 192, 0, 14);
        timerB = 0;
        gameState = 34;


    }

    /**
     * Loads one asset step per frame through loadAssets(timerB), advancing the progress bar out of
     * 14. At the start of loading, music is stopped. After step 13 the counter reaches 14, and the
     * code enters state 36 with entry 0 of the main menu already prepared.
     */
    public static final void animateSplash() {
        // A full repaint request also restarts loading from step 0.
        if (needsRedraw) {
            setClip(0, 0, 176, 204);
            graphics.setColor(0x000000);
            fillClippedRect(0, 0, 176, 204);
            timerB = 0;
        }
        if (timerB == 0) {
            stopAllTracks();
            currentTrack = -1;
        }
        loadAssets(timerB++);
        drawProgressBar(88, 192, timerB, 14);
        if (timerB == 14) {
            clearKeys2();
            gameState = 36;
            selected = 0;
            menuState = 2;
            // Same animation setup as entry 0 in drawMainMenu3: only cacheA plays, so cacheB is
            // marked ended and buttonFlags holds just bit 0.
            cacheA.type = 40;
            cacheA.setGroup(32);
            cacheB.ended = true;
            buttonFlags = 1;
        }
        clearKeys();
    }

    /**
     * Paints the black screen with textTable[0], frees loaded assets through freeAssets, resets
     * timerB and enters state 3.
     */
    public static final void showLoadingScreen() {
        setClip(0, 0, 176, 204);
        graphics.setColor(0x000000);
        fillClippedRect(0, 0, 176, 204);
        choiceTimer = 0;
        drawChars(textTable[0], 71, 88, 102, 17);
        freeAssets();
        timerB = 0;
        gameState = 3;
        clearKeys();
    }

    /**
     * Main menu with nine entries, 0..8. The cursor stops at both ends rather than wrapping. Each
     * entry has a wrapped description, textTable[25+selected], and a preview area made of one or
     * two looping animations, cacheA and cacheB.
     */
    public static final void drawMainMenu3() {
        setClip(0, 0, 176, 204);
        // The backdrop, labels and description are redrawn only while menuState is 1 or a full
        // repaint is requested; the grey preview band below is cleared every frame.
        if (menuState == 1 || needsRedraw) {
            graphics.setColor(0x000000);
            fillClippedRect(0, 0, 176, 6);
            fillClippedRect(0, 181, 176, 24);
            currentSprite = backgroundPanel;
            drawSprite((short) 69, 0, 88, 93, 0, 0);
            currentSprite = null;
            drawHighlightLine(0, 190);
            drawChoiceLabels(83, -1);
            drawHighlightLine(0, 107);
            drawHighlightLine(0, 157);
            choiceTimer = 0;
            char str0[] = wrapText(textTable[25 + selected], 72, 130, 64);
            drawChars(str0, 72, 88, 68, 3);
        }
        setClip(0, 109, 176, 47);
        graphics.setColor(0x646464);
        fillClippedRect(0, 109, 176, 47);
        // The preview y depends on cacheA.type: 133 for type 1, 151 for type 38, and 147
        // otherwise. cacheB follows cacheA.type rather than its own type.
        if (!cacheA.ended)
            if (cacheA.type != 1) {
                if (cacheA.type == 38) cacheA.advance(88, 151);
                else cacheA.advance(88, 147);
            } else {
                cacheA.advance(88, 133);
            }
        if (!cacheB.ended)
            if (cacheA.type != 1)
                cacheB.advance(88, 147);
            else cacheB.advance(88, 133);


        if (menuState == 1 || needsRedraw) {
            setClip(0, 0, 176, 204);
            spriteBatch.type = 70;
            // The arrows are hidden at the ends of the range, at entry 0 on one side and entry 8
            // on the other.
            if (selected != 0) {
                spriteBatch.setGroup(0);
                spriteBatch.advance(15, 70);
            }
            if (selected != 8) {
                spriteBatch.setGroup(1);
                spriteBatch.advance(176 - 15, 70);
            }
        }
        if (keyStates[3] < 0 || keyStates[4] < 0) {
            menuState = 2;
            if (keyStates[3] < 0)
                selected = (selected == 0) ? 0 : selected - 1;
            else
                selected = (selected == 8) ? 8 : selected + 1;
            // buttonFlags is rebuilt for the new entry. Entries with a single animation set only
            // bit 0 and mark cacheB ended, so cacheB stays hidden.
            buttonFlags = 0;
            switch (selected) {
                case 0:
                    cacheA.type = 40;
                    cacheA.setGroup(32);
                    buttonFlags |= 1;
                    break;
                case 1:
                    cacheA.type = 40;
                    cacheA.setGroup(33);
                    cacheB.type = 39;
                    cacheB.setGroup(6);
                    buttonFlags |= (1 + 2);
                    break;
                case 2:
                    cacheA.type = 40;
                    cacheA.setGroup(34);
                    cacheB.type = 38;
                    cacheB.setGroup(24);
                    buttonFlags |= (1 + 2);
                    break;
                case 3:
                    cacheA.type = 40;
                    cacheA.setGroup(35);
                    cacheB.type = 38;
                    cacheB.setGroup(23);
                    buttonFlags |= (1 + 2);
                    break;
                case 4:
                    cacheA.type = 84;
                    cacheA.setGroup(5);
                    cacheB.ended = true;
                    buttonFlags |= 1;
                    break;
                case 5:
                    cacheA.type = 1;
                    cacheA.setGroup(39);
                    cacheB.type = 1;
                    cacheB.setGroup(40);
                    buttonFlags |= (1 + 2);
                    break;
                case 6:
                    cacheA.type = 1;
                    cacheA.setGroup(41);
                    cacheB.ended = true;
                    buttonFlags |= 1;
                    break;
                case 7:
                    cacheA.type = 1;
                    cacheA.setGroup(42);
                    cacheB.type = 1;
                    cacheB.setGroup(43);
                    buttonFlags |= (1 + 2);
                    break;
                case 8:
                    cacheA.type = 38;
                    cacheA.setGroup(25);
                    cacheB.ended = true;
                    buttonFlags |= 1;
                    break;
            }
        }
        // restart the finished animations that belong to the current entry
        if (cacheA.ended) {
            // Both animations restart together each time cacheA finishes, which keeps the pair in
            // step.
            if ((buttonFlags & 1) != 0) {
                cacheA.ended = false;
                cacheA.frame = 0;
            }
            if ((buttonFlags & 2) != 0) {
                cacheB.ended = false;
                cacheB.frame = 0;
            }
        } else if (keyStates[9] < 0) {
            gameState = 35;
            switchTrack(3, 1);
        }
    }

    /**
     * Builds the credits from text bank 1. Each of the 106 entries is word-wrapped, and the
     * results are flattened into itemNames with one string per line. Entries whose text starts
     * with '\n' become a single null line, which shows as a gap. The code then fills 14 scroll
     * slots and enters state 38.
     */
    public static final void loadCreditsText() {
        clearTextLines();
        System.gc();
        stopAllTracks();
        currentTrack = -1;
        textTable = getTextBank(1);
        laneIndex = 14;
        scrollLines = new String[laneIndex];
        carParams = new int[laneIndex];
        timerB = 0;
        choiceTimer = 0;

        String entries[] = new String[106];
        for (loopIndex = 0; loopIndex < 106; ++loopIndex)
            if (loopIndex == 1)
                entries[loopIndex] = new String(textTable[0 + loopIndex]) + " " +
                        ((MIDlet) cMIDlet.instance).getAppProperty("MIDlet-Version");
            else if (textTable[0 + loopIndex][0] != '\n')
                entries[loopIndex] = new String(
                        wrapText(textTable[0 + loopIndex], 72, 166, 130));
            else
                entries[loopIndex] = null;
        // count the lines of all wrapped entries
        int lineCount = 0, linesInEntry = 0;
        for (loopIndex = 0; loopIndex < entries.length; ++loopIndex) {
            // Each entry adds 1 line plus one per newline. Example: "A\nB" counts 2, and a null
            // entry counts 1.
            linesInEntry = 1;
            if (entries[loopIndex] != null)
                for (laneIndex = 0; laneIndex < entries[loopIndex].length(); ++laneIndex)
                    if ((byte) entries[loopIndex].charAt(laneIndex) == 10) ++linesInEntry;
            lineCount += linesInEntry;
        }
        itemNames = new String[lineCount];
        lineCount = 0;
        int start = 0, end = 0;
        for (loopIndex = 0; loopIndex < entries.length; ++loopIndex)
            if (entries[loopIndex] != null) {
                // The text between newlines becomes one line each, and any text after the last
                // newline becomes the final line.
                for (start = 0; (end = entries[loopIndex].indexOf('\n', start)) != -1; start = end + 1)
                    itemNames[lineCount++] = entries[loopIndex].substring(start, end);
                if (start < entries[loopIndex].length()) {
                    end = entries[loopIndex].length();
                    itemNames[lineCount++] = entries[loopIndex].substring(start, end);
                }
            } else itemNames[lineCount++] = null;
        for (loopIndex = 0; loopIndex < entries.length; ++loopIndex)
            entries[loopIndex] = null;
        System.gc();
        // Slot 0 starts at y 174, the bottom of the later clip. Each following slot is placed 11
        // pixels lower, or 12 if the previous slot is a gap. Example: text, gap, text gives 174,
        // 185, 197. timerB points at the next unused line.
        for (loopIndex = 0; loopIndex < scrollLines.length; ++loopIndex) {
            if (loopIndex == 0)
                carParams[loopIndex] = 174;
            else if (scrollLines[loopIndex - 1] != null)
                carParams[loopIndex] = carParams[loopIndex - 1]
                        + (10 + 1);
            else carParams[loopIndex] = carParams[loopIndex - 1]
                    + (10 + 2);
            if (itemNames[timerB] != null)
                scrollLines[loopIndex] = new String(itemNames[timerB]);
            else scrollLines[loopIndex] = null;
            ++timerB;
        }
        clearKeys2();
        gameState = 38;
        needsRedraw = true;
    }

    /**
     * Each frame repaints the frame and moves every credits line up 3 pixels. A line that has
     * fully left the top of the 44..173 clip is recycled as the new bottom line.
     */
    public static final void scrollCredits() {
        long frameStart = System.currentTimeMillis();
        try {
            setClip(0, 0, 176, 204);
            graphics.setColor(0x000000);
            fillClippedRect(0, 0, 176, 6);
            fillClippedRect(0, 181, 176, 24);
            currentSprite = backgroundPanel;
            drawSprite((short) 69, 0, 88, 93, 0, 0);
            currentSprite = null;
            drawHighlightLine(0, 190);
            drawChoiceLabels(107, -1);
            choiceTimer = 0;
            setClip(0, 44, 176, 130);
            for (loopIndex = 0; loopIndex < scrollLines.length; ++loopIndex) {
                if (scrollLines[loopIndex] != null)
                    drawString(scrollLines[loopIndex], 72, 88, carParams[loopIndex], 17);
                carParams[loopIndex] -= 3;
                // laneIndex holds the bottom edge of the line. Example: y 32 gives 43, which is
                // under 44, so the slot is recycled; y 34 gives 45, which stays.
                laneIndex = carParams[loopIndex] + (10 + 1);
                // a line that left the top is moved below the last one and gets the next text
                if (laneIndex < 44) {
                    // The new position is 12 below the slot before this one, wrapping from slot 0
                    // to slot 13, which is the current bottom line.
                    laneIndex = (loopIndex == 0) ? (scrollLines.length - 1) : (loopIndex - 1);
                    carParams[loopIndex] = carParams[laneIndex] + (10 + 2);
                    if (itemNames[timerB] != null)
                        scrollLines[loopIndex] = new String(itemNames[timerB]);
                    else scrollLines[loopIndex] = null;
                    // timerB wraps to 0 after the last line, so the credits repeat endlessly.
                    timerB = (timerB == itemNames.length - 1) ? 0 : (timerB + 1);
                }
            }
            // Key 9 restores text bank 0, drops the position array, stops music, returns to the
            // previous state and calls switchTrack(3, 1).
            if (keyStates[9] < 0) {
                clearTextLines();
                textTable = getTextBank(0);
                carParams = null;
                stopAllTracks();
                currentTrack = -1;
                popState();
                switchTrack(3, 1);
            }
        } catch (Exception ignored) {
        }
        // Holds each frame to at least 5 ms by sleeping 1 ms at a time.
        while ((System.currentTimeMillis() - frameStart) < 5L)
            try {
                Thread.sleep(1L);
            } catch (Exception ignored) {
            }
    }

    /**
     * Two-choice prompt showing the heading textTable[92] and the choices textTable[85] and [86].
     * A full repaint resets the cursor to the first choice. Otherwise only the band 83..120 behind
     * the choices has its backdrop redrawn.
     */
    public static final void drawTitleMenu() {
        if (needsRedraw) selected = 0;
        if (needsRedraw) {
            setClip(0, 0, 176, 204);
            graphics.setColor(0x000000);
            fillClippedRect(0, 0, 176, 204);
        } else
            setClip(0, 83, 176, 38);
        needsRedraw = false;
        currentSprite = backgroundPanel;
        drawSprite((short) 69, 0, 88, 93, 0, 0);
        currentSprite = null;
        setClip(0, 0, 176, 204);
        drawHighlightLine(0, 190);
        drawChoiceLabels(83, 87);
        drawChars(textTable[92], 71, 88, 51, 17);
        drawRowSelection(67, 92, 18, true);
        for (loopIndex = 0; loopIndex < 2; ++loopIndex) {
            if (loopIndex == selected)
                choiceTimer = 2;
            else choiceTimer = 0;
            drawChars(textTable[85 + loopIndex], 71, 78, 92 + 18 * loopIndex, 6);
        }
        // Confirming choice 1 sets gameState to -1. Confirming choice 0, or backing out, returns
        // to the previous state.
        loopIndex = handleKeyNavigation(2, 3);
        if (loopIndex > 0) {
            if (selected == 1)
                gameState = -1;
            else popState();
        } else if (loopIndex < 0)
            popState();
    }

    /**
     * One-shot setup for the shop (states 23 and 29) and for state 27. It marks which of the 14
     * entries exist, loads the interface and menu banks plus scenery for state 29, and moves to
     * the matching screen state: 24, 28 or 30.
     */
    public static final void loadLevelPacks() {
        selected = 0;
        level = 0;
        levelTypes[level] = gameState;
        buttonFlags = 0;
        buttonFlags |= 1;
        buttonFlags |= 4;
        buttonFlags |= 2;
        // two flag bits per shop entry, starting at bit 4
        for (loopIndex = 0; loopIndex < 8; ++loopIndex)
            if (counters[loopIndex * 2] != 0) {
                buttonFlags |= 1 << (4 + loopIndex * 2);
                buttonFlags |= 1 << (4 + loopIndex * 2 + 1);
            }
        // loopIndex runs to 12, so entry index equals loopIndex and the bits follow the same 4+2i
        // rule. Example: entry 8 checks counters[16] and sets bits 20 and 21.
        for (loopIndex = 8; loopIndex < 8 + 5; ++loopIndex)
            if (counters[16 + (loopIndex - 8)] != 0) {
                buttonFlags |= 1 << (4 + loopIndex * 2);
                buttonFlags |= 1 << (4 + loopIndex * 2 + 1);
            }
        // After the loop loopIndex is 13, so entry 13, the counters[21] entry, uses bits 30 and
        // 31.
        if (counters[21] != 0) {
            buttonFlags |= 1 << (4 + loopIndex * 2);
            buttonFlags |= 1 << (4 + loopIndex * 2 + 1);
        }
        // State 27 removes entry 0 by clearing bits 4 and 5, which are the values 16 and 32.
        if (gameState == 27) {
            buttonFlags &= ~16;
            buttonFlags &= ~32;
        }
        // Moves the cursor forward, wrapping after 13, until it lands on an entry whose bit is
        // set. The loop ends only when at least one entry is set.
        while ((buttonFlags & (1 << (4 + selected * 2))) == 0)
            selected = (selected == (8 + 5)) ? 0 : (selected + 1);
        cameraX2 = randomRange(0, 2);
        loadTable("/INTERFACE.pak", 0x01, 0x45);
        System.gc();
        loadTable("/MENU.pak", 0x0A, 0x25);
        System.gc();
        if (gameState == 29) {
            loadTable("/SCENERY.pak", 0x09, 0x53);
            System.gc();
        }
        clearKeys2();
        if (gameState == 23)
            gameState = 24;
        else if (gameState == 27) gameState = 28;
        else if (gameState == 29) gameState = 30;
        menuDirty = true;
    }

    /**
     * Shop screen. menuDirty repaints the frame, title, money and preview. A cursor move repaints
     * only the item line. Keys 3 and 4 step through the 14 entries with wraparound, skipping
     * entries without their bit in buttonFlags, and keys 7 or 8 leave the shop.
     */
    public static final void drawShop() {
        if (menuDirty) {
            setClip(0, 0, 176, 204);
            currentSprite = backgroundPanel;
            drawSprite((short) 69, 0, 88, 84, 0, 0);
            currentSprite = null;
            spriteBatch.type = 37;
            spriteBatch.setGroup(2 + cameraX2);
            spriteBatch.advance(88, 76);
            graphics.setColor(0x000000);
            fillClippedRect(0, 0, 176, 27);
            fillClippedRect(0, 49 + 107, 176, 48);
            drawHighlightLine(0, 190);
            drawChoiceLabels(-1, 84);
            drawHighlightLine(0, 28);
            drawHighlightLine(0, 123);
            drawHighlightLine(0, 155);
            drawHighlightLine(0, 173);
            graphics.setColor(0x2c2c2c);
            fillClippedRect(0, 125, 176, 29);
            choiceTimer = 0;
            drawChars(textTable[45], 71, 88, 1, 17);
            choiceTimer = 0;
            drawChars(textTable[48], 72, 176 / 2 - 2, 182, 10);

            choiceTimer = 0;

            // In state 30 the title becomes textTable[51], and the preview shows sprite type 83 in
            // place of drawCarSprites.
            if (gameState != 30) {
                loopIndex = counters[22];
                choiceTimer = 2;
                drawString(new String(textTable[46]) + " " + new String(textTable[69 + loopIndex]),
                        72, 88, 15, 17);
            } else {
                choiceTimer = 2;
                drawChars(textTable[51], 72, 88, 14, 17);
            }
            choiceTimer = 0;
            drawString(new String(counters[23] + " $"), 73, 90, 184, 6);
            if (gameState != 30) drawCarSprites(savedSelection[0], 176 / 2, 49 + 87);
            else {
                spriteBatch.type = 83;
                spriteBatch.setGroup(1);
                spriteBatch.advance(176 / 2, 49 + 87);
            }
            spriteBatch.type = 70;
            spriteBatch.setGroup(0);
            spriteBatch.advance(9, 164);
            spriteBatch.setGroup(1);
            spriteBatch.advance(176 - 9, 164);
        }
        if (lastCursor != selected || menuDirty) {
            String itemLabel = null, itemPrice = null;
            choiceTimer = 0;
            graphics.setColor(0x000000);
            fillClippedRect(10, 158, 157, 14);
            // In state 27 entry 0 shows no text. Example: entry 3 with counters[6]=2 and
            // counters[7]=150 shows textTable[55] + " X 2 :" on the left and "150 $" on the right.
            if (gameState != 27 || selected != 0) {
                if (selected >= 0 && selected < 8 && counters[selected * 2] != 0) {
                    // In state 30, entries 0, 5 and 12 use the alternate names textTable[66], [67]
                    // and [68].
                    if (gameState == 30 && selected == 0)
                        laneIndex = 66;
                    else if (gameState == 30 && selected == 5)
                        laneIndex = 67;
                    else laneIndex = 52 + selected;
                    itemLabel = new String(textTable[laneIndex]) + " X " + counters[selected * 2] +
                            " :";
                    itemPrice = "" + counters[selected * 2 + 1] + " $";
                }
                if (selected >= 8 && selected < 13 && counters[16 + (selected - 8)] != 0) {
                    if (gameState == 30 && selected == 12)
                        laneIndex = 68;
                    else laneIndex = 60 + selected - 8;
                    itemLabel = new String(textTable[laneIndex]) + " :";
                    itemPrice = "" + counters[16 + selected - 8] + " $";
                }
                if (selected == 13 && counters[21] != 0) {
                    itemLabel = new String(textTable[65]) + " :";
                    // Entry 13 shows its amount with a leading minus sign.
                    itemPrice = "-" + counters[21] + " $";
                }
            }
            drawString(itemLabel, 72, 15, 163, 6);
            drawString(itemPrice, 72, 176 - 15, 163, 10);
        }
        lastCursor = selected;
        menuDirty = false;
        if (keyStates[3] < 0) {
            selected = (selected == 0) ? 13 : (selected - 1);
            while ((buttonFlags & (1 << (4 + selected * 2))) == 0)
                selected = (selected == 0) ? 13 : (selected - 1);
        } else if (keyStates[4] < 0) {
            selected = (selected == 13) ? 0 : (selected + 1);
            while ((buttonFlags & (1 << (4 + selected * 2))) == 0)
                selected = (selected == 13) ? 0 : (selected + 1);
        } else if (keyStates[7] < 0 || keyStates[8] < 0) {
            // If any of the four counts read by showSummary is nonzero, state 31 is pushed.
            // Otherwise banks 37, 4 and 0x53 are released, spriteBatch.type is reset to -1 and
            // state 7 is pushed, with state 9 pushed on top when firstVisit is false. In both
            // paths level is reset to 0 with bestTimes[0] cleared.
            if (counters[24] != 0 || counters[26] != 0 ||
                    counters[27] != 0 || counters[25] != 0) {
                gameState = 31;
                pushState();
                level = 0;
                levelTypes[level] = gameState;
                bestTimes[level] = 0;
            } else {
                spriteBatch.type = -1;
                loopIndex = savedSelection[0];
                clearBank(37);
                clearBank(0x04);
                clearBank(0x53);
                gameState = 7;
                pushState();
                level = 0;
                levelTypes[level] = gameState;
                bestTimes[level] = 0;
                if (!firstVisit) {
                    gameState = 9;
                    pushState();
                }
            }
        }
    }

    /**
     * Lighter variant of loadLevelPacks. It picks a backdrop variant, loads only the interface and
     * menu banks, sets no shop flags and opens state 26 with a full repaint.
     */
    public static final void startNewGame() {
        selected = 0;
        level = 0;
        levelTypes[level] = gameState;
        cameraX2 = randomRange(0, 2);
        loadTable("/INTERFACE.pak", 0x01, 0x45);
        System.gc();
        loadTable("/MENU.pak", 0x0A, 0x25);
        System.gc();
        clearKeys2();
        gameState = 26;
        needsRedraw = true;
    }

    /**
     * Checkout screen. It draws the same frame as the shop, without an item list or cursor, using
     * textTable[49] and [50] as its labels. Confirming follows the shop's rules, except the
     * scenery bank is not released.
     */
    public static final void drawCheckout() {
        if (needsRedraw) {
            setClip(0, 0, 176, 204);
            currentSprite = backgroundPanel;
            drawSprite((short) 69, 0, 88, 84, 0, 0);
            currentSprite = null;
            // Clearing loaded and tiles on spriteBatch comes before the type 37 setup, so the
            // backdrop art is prepared again rather than reused.
            spriteBatch.loaded = false;
            spriteBatch.tiles = null;
            spriteBatch.type = 37;
            spriteBatch.setGroup(2 + cameraX2);
            spriteBatch.advance(88, 76);
            graphics.setColor(0x000000);
            fillClippedRect(0, 0, 176, 27);
            fillClippedRect(0, 49 + 107, 176, 48);
            drawHighlightLine(0, 190);
            drawChoiceLabels(-1, 84);
            drawHighlightLine(0, 28);
            drawHighlightLine(0, 123);
            drawHighlightLine(0, 155);
            drawHighlightLine(0, 173);
            graphics.setColor(0x2c2c2c);
            fillClippedRect(0, 125, 176, 29);
            choiceTimer = 0;
            drawChars(textTable[45], 71, 88, 1, 17);
            drawChars(textTable[49], 71, 176 / 2 - 2, 181, 10);
            drawChars(textTable[50], 71, 88, 158, 17);
            choiceTimer = 2;
            loopIndex = counters[22];
            drawString(new String(textTable[46]) + " " + new String(textTable[69 + loopIndex]),
                    72, 88, 14, 17);
            choiceTimer = 0;
            drawString(new String(counters[23] + " $"), 73, 90, 182, 6);
            drawCarSprites(savedSelection[0], 176 / 2, 49 + 82);
        }
        if (keyStates[7] < 0 || keyStates[8] < 0) {
            if (counters[24] != 0 || counters[26] != 0 ||
                    counters[27] != 0 || counters[25] != 0) {
                gameState = 31;
                pushState();
                level = 0;
                levelTypes[level] = gameState;
                bestTimes[level] = 0;
            } else {
                spriteBatch.type = -1;
                clearBank(0x04);
                clearBank(37);
                gameState = 7;
                pushState();
                level = 0;
                levelTypes[level] = gameState;
                bestTimes[level] = 0;
                if (!firstVisit) {
                    gameState = 9;
                    pushState();
                }
            }
        }
    }

    /**
     * Builds the seven-line purchase summary, then starts music with switchTrack(2, 0x01) and
     * enters state 32 with a full repaint. Slots 0..2, and the slots for zero counts, stay null.
     */
    public static final void showSummary() {
        summaryLines = new String[7];
        String str2 = null;
        for (loopIndex = 0; loopIndex < 4; ++loopIndex)
            if ((laneIndex = counters[24 + loopIndex]) != 0) {
                str2 = "" + laneIndex + "  ";
                // plural text for more than one item
                if (laneIndex > 1)
                    str2 += new String(textTable[76 + loopIndex]);
                else str2 += new String(textTable[72 + loopIndex]);
                summaryLines[3 + loopIndex] = str2;
            }
        switchTrack(2, 0x01);
        clearKeys2();
        gameState = 32;
        needsRedraw = true;
    }
}
