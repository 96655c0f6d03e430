/*
 * Shared static state for a MIDP canvas game, plus helpers that draw list highlights and soft key
 * frames and turn pointer and key input into menu actions. The touch handlers work as state
 * machines across calls. A press is seen when pointerHeld is true and pointerHeldLast is false,
 * and a release when the reverse holds. Each handler stores the region hit at press and at release
 * in static fields and acts only when the two match. The handlers only read pointerPositions and
 * the two held flags, so those must be updated before every call, and a press or release is
 * visible only to the call where the flags differ. The draw helpers read the highlight value that
 * handleSoftkeyPress leaves in menuScrollOffset and outline that soft key in red.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Core game data and rendering utilities.
 *
 * Handles static game state and common UI drawing methods.
 */
public final class Game extends Canvas implements Runnable {

    /**
     * Drawing target read by every draw helper here; it must be set before any of them is called.
     */
    public static Graphics g;
    public static long lastFrameTime;
    public static long currentTime;
    public static boolean exitRequested;
    public static int frameWidth;
    public static boolean keyPressedC;
    public static int activeScreen;
    /**
     * Current list row: handleKeyPress and handleTouchArea groups 0 and 1 move it, the row
     * highlight is placed by it, and it picks the icon whose width places handleMenuTouch's case 8
     * regions.
     */
    public static int selectedItem;
    /**
     * Row index that handleTouchArea groupType 2 updates in place of selectedItem.
     */
    public static int cameraX;
    public static String[] labels;
    public static Image[] iconImages;
    public static Image backImage;
    public static boolean paused;
    public static boolean useMetric;
    public static int cursorX;
    public static int bonusMultiplier;
    public static AnimPack[] buttonSprites;
    public static AnimPlayer glyphRenderer;
    public static AnimPlayer altMenuState;
    /**
     * In this code fontWidths[0][1] serves as the row and touch-box height, and fontWidths[0][2]
     * as the gap beside the case 8 icon.
     */
    public static short[][] fontWidths;
    /**
     * Rows passed to drawText as soft key labels, chosen by the index arguments of drawSoftkeys.
     */
    public static byte[][] mapFlags;
    /**
     * heldKeys and inputMask are only combined bitwise here, by hasKeysHeld and handleKeyPress.
     */
    public static int heldKeys;
    public static int inputMask;

    /**
     * Outlines and fills the row of selectedItem in a list 198 pixels wide. Despite their names, x
     * is the vertical center of row 0 and y is the row pitch, and the row height comes from
     * fontWidths[0][1]. Example: x=100, y=30, selectedItem=2 and height 16 give an outline top of
     * 1+100+60-8 = 153, with the fill starting one pixel lower.
     */
    public static final void drawHighlight(int x, int y) {
        g.setColor(0x000000);
        // The fill starts one pixel right and one pixel down and is one pixel smaller each way, so
        // the black outline stays visible around it: the outline spans x 21 to 219 and the fill x
        // 22 to 218.
        g.drawRect(21, 1 + x + (selectedItem * y) - (fontWidths[0][1] / 2), 198, fontWidths[0][1]);
        g.setColor(0x1F2F61);
        g.fillRect(22, 2 + x + (selectedItem * y) - (fontWidths[0][1] / 2), 197, fontWidths[0][1] - 1);
    }

    /**
     * Same row highlight as drawHighlight, with the same meaning for x (row 0 center) and y (row
     * pitch), but 20 pixels narrower on each side: the outline spans x 41 to 199.
     */
    public static final void drawNarrowHighlight(int x, int y) {
        g.setColor(0x000000);
        g.drawRect(41, 1 + x + (selectedItem * y) - (fontWidths[0][1] / 2), 158, fontWidths[0][1]);
        g.setColor(0x1F2F61);
        g.fillRect(42, 2 + x + (selectedItem * y) - (fontWidths[0][1] / 2), 157, fontWidths[0][1] - 1);
    }

    /**
     * Outlines the right soft key and passes backImage to drawImage. The outline turns red while
     * menuScrollOffset holds 2097152, which handleSoftkeyPress stores while the pointer pressed
     * the right key and stays over it.
     */
    public static final void drawRightSoftkey() {
        g.setColor(0xFFFFFF);
        // The int field widens to long for this compare, so it matches the value
        // handleSoftkeyPress stores after casting 2097152L to int.
        if (menuScrollOffset == 2097152L) {
            g.setColor(0xFF0000);
        }
        g.drawRect(199, 300, 38, 16);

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
            g.setColor(0xFFFFFF);
            // Red outline while handleSoftkeyPress reports the pointer held on the left key
            // (5242880). This outline, x 3 to 58, is narrower than that method's left touch zone,
            // x 0 to 69.
            if (menuScrollOffset == 5242880L) {
                g.setColor(0xFF0000);
            }

            g.drawRect(3, 300, 55, 16);
            drawText(mapFlags[x], 1, 6, 315, 36);
        }

        if (y != -1) {
            g.setColor(0xFFFFFF);
            if (menuScrollOffset == 2097152L) {
                g.setColor(0xFF0000);
            }

            // The right outline, x 180 to 235, likewise sits inside the right touch zone, x 170 to
            // 239.
            g.drawRect(180, 300, 55, 16);
            drawText(mapFlags[y], 1, 232, 315, 40);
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
    
    /*
    ##########################
    ## Touch Screen Methods ##
    ##########################
    */
    public static boolean pointerHeld = false;
    /**
     * pointerHeld is the current pointer state and pointerHeldLast the state from the previous
     * update. Every handler below treats held and not last as a press start, and not held and last
     * as a release, so both flags must be advanced between calls.
     */
    public static boolean pointerHeldLast = false;
    /**
     * Read only by handleTouchArea. There it lets groupType 0 follow the pointer across rows, and
     * a row change while it is set cancels the pending confirm.
     */
    public static boolean dragging = false;
    /**
     * Sample 0 is tested when a press starts, samples 0 and 1 together while the pointer is held,
     * sample 1 alone for list dragging, and the last sample (index 2) on release. Each entry holds
     * x at index 0 and y at index 1.
     */
    public static int[][] pointerPositions = new int[3][2]; // [sample][x, y]

    /**
     * In handleSoftkeyPress, menuSelection holds the key hit at press start, menuTopIndex the key
     * under the release point and menuScrollOffset the key to draw highlighted. In handleMenuTouch
     * the same roles fall to menuLastSelection, menuMaxItems and menuItemsShown. A value of 0
     * means none.
     */
    public static int menuSelection = 0;
    public static int menuTopIndex = 0;
    public static int menuScrollOffset = 0;
    public static int menuLastSelection = 0;
    public static int menuMaxItems = 0;
    public static int menuItemsShown = 0;

    // Touch list selection state
    public static int pendingSelection = -1;
    /**
     * These fields serve handleTouchArea. pendingSelection is the row hit at press start and
     * lastSelection the row under the release point, with -1 meaning none. confirmPending blocks a
     * groupType 0 confirm once the press started outside the area, left it, or dragged to another
     * row. pendingCommand and lastCommandTime record the last release row and when it was
     * recorded.
     */
    public static int lastSelection = -1;
    public static boolean confirmPending = false;
    public static int pendingCommand = -1;
    public static long lastCommandTime = 0;
    public static boolean selectionchange = false;
    /**
     * Read only by handleMenuTouch groupType 6, to choose between its two center regions.
     */
    public static int currentSlot = 0;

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
                menuSelection = (int) 5242880L;
            }
            // Check Right Softkey
            else if (pointerPositions[0][0] >= 170 && pointerPositions[0][0] < 240 && pointerPositions[0][1] >= 300 && pointerPositions[0][1] < 320) {
                menuSelection = (int) 2097152L;
            } else {
                menuSelection = 0x00;
                menuScrollOffset = 0x00;
            }
        }
        //Action only if selection made
        if (menuSelection == 0x00) {
            // No key was picked at press start, so there is nothing to track or release.
            return 0;
        }

        //Highlight the soft key while the pointer stays over it
        if (pointerHeld) {
            // The highlight needs both sample 0 and sample 1 inside the same key. Sliding off the
            // key drops it to 0 until the pointer comes back.
            if (pointerPositions[0][0] >= 0 && pointerPositions[0][0] < 70 && pointerPositions[0][1] >= 300 && pointerPositions[0][1] < 320 && pointerPositions[1][0] >= 0 && pointerPositions[1][0] < 70 && pointerPositions[1][1] >= 300 && pointerPositions[1][1] < 320) {
                menuScrollOffset = (int) 5242880L;
            } else if (pointerPositions[0][0] >= 170 && pointerPositions[0][0] < 240 && pointerPositions[0][1] >= 300 && pointerPositions[0][1] < 320 && pointerPositions[1][0] >= 170 && pointerPositions[1][0] < 240 && pointerPositions[1][1] >= 300 && pointerPositions[1][1] < 320) {
                menuScrollOffset = (int) 2097152L;
            } else {
                menuScrollOffset = 0x00;
            }
        }

        //Handle release
        if ((!pointerHeld && pointerHeldLast)) {
            // Only the last sample decides the release key. A release off both keys leaves
            // menuTopIndex at 0, so the method returns 0 below. The highlight is cleared on any
            // release.
            if (pointerPositions[pointerPositions.length - 1][0] >= 0 && pointerPositions[pointerPositions.length - 1][0] < 70 && pointerPositions[pointerPositions.length - 1][1] >= 300 && pointerPositions[pointerPositions.length - 1][1] < 320) {
                // Released over the left softkey
                menuTopIndex = (int) 5242880L;
            }
            if (pointerPositions[pointerPositions.length - 1][0] >= 170 && pointerPositions[pointerPositions.length - 1][0] < 240 && pointerPositions[pointerPositions.length - 1][1] >= 300 && pointerPositions[pointerPositions.length - 1][1] < 320) {
                // Released over the right softkey
                menuTopIndex = (int) 2097152L;
            }
            menuScrollOffset = 0x00;
        }

        //Action only if selection was made
        if (menuTopIndex == 0x00) {
            return 0;
        }

        //Perform action
        int selectionCopy = menuSelection;
        int topIndexCopy = menuTopIndex;
        menuSelection = 0x00;
        menuTopIndex = 0x00;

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
                        menuLastSelection = 2052;
                    }
                    else if (pointerPositions[0][0] >= 140 && pointerPositions[0][0] < 171 && pointerPositions[0][1] >= 62 && pointerPositions[0][1] < 94) {
                        menuLastSelection = 8200;
                    }
                    break;
                case 1:
                    if (pointerPositions[0][0] >= -6 && pointerPositions[0][0] < 25 && pointerPositions[0][1] >= 112 && pointerPositions[0][1] < 144) {
                        menuLastSelection = 2052;
                    }
                    else if (pointerPositions[0][0] >= 215 && pointerPositions[0][0] < 246 && pointerPositions[0][1] >= 112 && pointerPositions[0][1] < 144) {
                        menuLastSelection = 8200;
                    }
                    break;
                case 2:
                    if (pointerPositions[0][0] >= -12 && pointerPositions[0][0] < 19 && pointerPositions[0][1] >= 241 && pointerPositions[0][1] < 273) {
                        menuLastSelection = 2052;
                    }
                    else if (pointerPositions[0][0] >= 221 && pointerPositions[0][0] < 252 && pointerPositions[0][1] >= 241 && pointerPositions[0][1] < 273) {
                        menuLastSelection = 8200;
                    }
                    break;
                case 3:
                    // Example: with fontWidths[0][1] = 16, this region covers x 140 to 209 and y
                    // 211 to 226.
                    if (pointerPositions[0][0] >= 140 && pointerPositions[0][0] < 210 && pointerPositions[0][1] >= 227 - fontWidths[0][1] && pointerPositions[0][1] < 227) {
                        menuLastSelection = (int) 2097152L;
                    }
                    break;
                case 4:
                    if (pointerPositions[0][0] >= 120 && pointerPositions[0][0] < 190 && pointerPositions[0][1] >= 206 - fontWidths[0][1] && pointerPositions[0][1] < 206) {
                        menuLastSelection = (int) 2097152L;
                    }
                    break;
                case 5:
                    if (pointerPositions[0][0] >= 143 && pointerPositions[0][0] < 213 && pointerPositions[0][1] >= 191 - fontWidths[0][1] && pointerPositions[0][1] < 191) {
                        menuLastSelection = (int) 2097152L;
                    }
                    break;
                case 6:
                    if (pointerPositions[0][0] >= 0 && pointerPositions[0][0] < 25 && pointerPositions[0][1] >= 145 && pointerPositions[0][1] < 175) {
                        menuLastSelection = 2052;
                        menuItemsShown = 2052;
                    }
                    else if (pointerPositions[0][0] >= 215 && pointerPositions[0][0] < 240 && pointerPositions[0][1] >= 145 && pointerPositions[0][1] < 175) {
                        menuLastSelection = 8200;
                        menuItemsShown = 8200;
                    }
                    else if (pointerPositions[0][0] >= 65 && pointerPositions[0][0] < 175 && pointerPositions[0][1] >= 245 && pointerPositions[0][1] < 268 && currentSlot == 3) {
                        menuLastSelection = 4112;
                        menuItemsShown = 4112;
                    }
                    else if (pointerPositions[0][0] >= 90 && pointerPositions[0][0] < 150 && pointerPositions[0][1] >= 147 && pointerPositions[0][1] < 173 && currentSlot != 3) {
                        menuLastSelection = 4112;
                        menuItemsShown = 4112;
                    } // No Pressed Button
                    else {
                        menuLastSelection = 0x00;
                        menuItemsShown = 0x00;
                    }
                    break;
                case 7:
                    // Four boxes in a row along the top, y 8 to 31, each returning its own code:
                    // 256, 1024, 16384 and 65536 from left to right.
                    if (pointerPositions[0][0] >= 6 && pointerPositions[0][0] < 44 && pointerPositions[0][1] >= 8 && pointerPositions[0][1] < 32) {
                        menuLastSelection = 256;
                        menuItemsShown = 256;
                    }
                    else if (pointerPositions[0][0] >= 70 && pointerPositions[0][0] < 102 && pointerPositions[0][1] >= 8 && pointerPositions[0][1] < 32) {
                        menuLastSelection = 1024;
                        menuItemsShown = 1024;
                    }
                    else if (pointerPositions[0][0] >= 128 && pointerPositions[0][0] < 160 && pointerPositions[0][1] >= 8 && pointerPositions[0][1] < 32) {
                        menuLastSelection = (int) 16384;
                        menuItemsShown = (int) 16384;
                    }
                    else if (pointerPositions[0][0] >= 176 && pointerPositions[0][0] < 210 && pointerPositions[0][1] >= 8 && pointerPositions[0][1] < 32) {
                        menuLastSelection = (int) 65536;
                        menuItemsShown = (int) 65536;
                    } //No press
                    else {
                        menuLastSelection = 0x00;
                        menuItemsShown = 0x00;
                    }
                    break;
                case 8:
                    // The two regions flank the icon of selectedItem, which sits at x 47, with the
                    // gap fontWidths[0][2] on each side. Example: a gap of 6 and an icon width of
                    // 100 give a left region at x 20 to 50 and a right region at x 143 to 173,
                    // both at y 116 to 127. iconImages[selectedItem] must exist whenever case 8 is
                    // used.
                    if (pointerPositions[0][0] >= 47 - fontWidths[0][2] - 11 - 10 && pointerPositions[0][0] < 47 - fontWidths[0][2] + 10 && pointerPositions[0][1] >= 116 && pointerPositions[0][1] < 128) {
                        menuLastSelection = 2052;
                    }
                    else if (pointerPositions[0][0] >= 47 + iconImages[selectedItem].getWidth() + fontWidths[0][2] - 10 && pointerPositions[0][0] < 47 + iconImages[selectedItem].getWidth() + fontWidths[0][2] + 11 + 10 && pointerPositions[0][1] >= 116 && pointerPositions[0][1] < 128) {
                        menuLastSelection = 8200;
                    } //No press
                    else {
                        menuLastSelection = 0x00;
                        menuItemsShown = 0x00;
                    }
                    break;
            }
        }

        //Nothing pressed
        if (menuLastSelection == 0x00) {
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
                        menuItemsShown = (int) 2097152L;
                    }
                    break;
                case 4:
                    if (pointerPositions[0][0] >= 120 && pointerPositions[0][0] < 190 && pointerPositions[0][1] >= 206 - fontWidths[0][1] && pointerPositions[0][1] < 206 && pointerPositions[1][0] >= 120 && pointerPositions[1][0] < 190 && pointerPositions[1][1] >= 206 - fontWidths[0][1] && pointerPositions[1][1] < 206) {
                        menuItemsShown = (int) 2097152L;
                    }
                    break;
                case 6:
                    if (pointerPositions[0][0] >= 0 && pointerPositions[0][0] < 25 &&
                            pointerPositions[0][1] >= 145 && pointerPositions[0][1] < 175 &&
                            pointerPositions[1][0] >= 0 && pointerPositions[1][0] < 25 &&
                            pointerPositions[1][1] >= 145 && pointerPositions[1][1] < 175)
                    {
                        menuItemsShown = 2052;
                    } else if (pointerPositions[0][0] >= 215 && pointerPositions[0][0] < 240 &&
                            pointerPositions[0][1] >= 145 && pointerPositions[0][1] < 175 &&
                            pointerPositions[1][0] >= 215 && pointerPositions[1][0] < 240 &&
                            pointerPositions[1][1] >= 145 && pointerPositions[1][1] < 175)
                    {
                        menuItemsShown = 8200;
                    } else if (pointerPositions[0][0] >= 65 && pointerPositions[0][0] < 175 &&
                            pointerPositions[0][1] >= 245 && pointerPositions[0][1] < 268 &&
                            pointerPositions[1][0] >= 65 && pointerPositions[1][0] < 175 &&
                            pointerPositions[1][1] >= 245 && pointerPositions[1][1] < 268 &&
                            currentSlot == 3)
                    {
                        menuItemsShown = 4112;
                    } else if (pointerPositions[0][0] >= 90 && pointerPositions[0][0] < 150 &&
                            pointerPositions[0][1] >= 147 && pointerPositions[0][1] < 173 &&
                            pointerPositions[1][0] >= 90 && pointerPositions[1][0] < 150 &&
                            pointerPositions[1][1] >= 147 && pointerPositions[1][1] < 173 &&
                            currentSlot != 3)
                    {
                        menuItemsShown = 4112;
                    } else {
                        menuItemsShown = 0x00;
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
                        menuMaxItems = 2052;
                    }
                    else if (pointerPositions[pointerPositions.length - 1][0] >= 140 && pointerPositions[pointerPositions.length - 1][0] < 171 && pointerPositions[pointerPositions.length - 1][1] >= 62 && pointerPositions[pointerPositions.length - 1][1] < 94) {
                        menuMaxItems = 8200;
                    }
                    break;
                case 1:
                    if (pointerPositions[pointerPositions.length - 1][0] >= -6 && pointerPositions[pointerPositions.length - 1][0] < 25 && pointerPositions[pointerPositions.length - 1][1] >= 112 && pointerPositions[pointerPositions.length - 1][1] < 144) {
                        menuMaxItems = 2052;
                    }
                    else if (pointerPositions[pointerPositions.length - 1][0] >= 215 && pointerPositions[pointerPositions.length - 1][0] < 246 && pointerPositions[pointerPositions.length - 1][1] >= 112 && pointerPositions[pointerPositions.length - 1][1] < 144) {
                        menuMaxItems = 8200;
                    }
                    break;
                case 2:
                    if (pointerPositions[pointerPositions.length - 1][0] >= -12 && pointerPositions[pointerPositions.length - 1][0] < 19 && pointerPositions[pointerPositions.length - 1][1] >= 241 && pointerPositions[pointerPositions.length - 1][1] < 273) {
                        menuMaxItems = 2052;
                    }
                    else if (pointerPositions[pointerPositions.length - 1][0] >= 221 && pointerPositions[pointerPositions.length - 1][0] < 252 && pointerPositions[pointerPositions.length - 1][1] >= 241 && pointerPositions[pointerPositions.length - 1][1] < 273) {
                        menuMaxItems = 8200;
                    }
                    break;
                case 3:
                    if (pointerPositions[pointerPositions.length - 1][0] >= 140 && pointerPositions[pointerPositions.length - 1][0] < 210 && pointerPositions[pointerPositions.length - 1][1] >= 227 - fontWidths[0][1] && pointerPositions[pointerPositions.length - 1][1] < 227) {
                        System.out.println("release");
                        menuMaxItems = (int) 2097152L;
                    }
                    break;
                case 4:
                    if (pointerPositions[pointerPositions.length - 1][0] >= 120 && pointerPositions[pointerPositions.length - 1][0] < 190 && pointerPositions[pointerPositions.length - 1][1] >= 206 - fontWidths[0][1] && pointerPositions[pointerPositions.length - 1][1] < 206) {
                        System.out.println("release");
                        menuMaxItems = (int) 2097152L;
                    }
                    break;
                case 5:
                    if (pointerPositions[pointerPositions.length - 1][0] >= 143 && pointerPositions[pointerPositions.length - 1][0] < 213 && pointerPositions[pointerPositions.length - 1][1] >= 191 - fontWidths[0][1] && pointerPositions[pointerPositions.length - 1][1] < 191) {
                        menuMaxItems = (int) 2097152L;
                    }
                    break;
                case 6:
                    if (pointerPositions[pointerPositions.length - 1][0] >= 0 && pointerPositions[pointerPositions.length - 1][0] < 25 && pointerPositions[pointerPositions.length - 1][1] >= 145 && pointerPositions[pointerPositions.length - 1][1] < 175) {
                        menuMaxItems = 2052;
                    }
                    else if (pointerPositions[pointerPositions.length - 1][0] >= 215 && pointerPositions[pointerPositions.length - 1][0] < 240 && pointerPositions[pointerPositions.length - 1][1] >= 145 && pointerPositions[pointerPositions.length - 1][1] < 175) {
                        menuMaxItems = 8200;
                        // These breaks leave the switch early, which has the same effect as
                        // reaching the case's final break.
                        break;
                    }
                    else if (pointerPositions[pointerPositions.length - 1][0] >= 65 && pointerPositions[pointerPositions.length - 1][0] < 175 && pointerPositions[pointerPositions.length - 1][1] >= 245 && pointerPositions[pointerPositions.length - 1][1] < 268 && currentSlot == 3) {
                        menuMaxItems = 4112;
                        break;
                    } else if (pointerPositions[pointerPositions.length - 1][0] >= 90 && pointerPositions[pointerPositions.length - 1][0] < 150 && pointerPositions[pointerPositions.length - 1][1] >= 147 && pointerPositions[pointerPositions.length - 1][1] < 173 && currentSlot != 3) {
                        menuMaxItems = 4112;
                    }
                    break;
                case 7:
                    if (pointerPositions[pointerPositions.length - 1][0] >= 6 && pointerPositions[pointerPositions.length - 1][0] < 44 && pointerPositions[pointerPositions.length - 1][1] >= 8 && pointerPositions[pointerPositions.length - 1][1] < 32) {
                        menuMaxItems = 256;
                    }
                    else if (pointerPositions[pointerPositions.length - 1][0] >= 70 && pointerPositions[pointerPositions.length - 1][0] < 102 && pointerPositions[pointerPositions.length - 1][1] >= 8 && pointerPositions[pointerPositions.length - 1][1] < 32) {
                        menuMaxItems = 1024;
                    }
                    else if (pointerPositions[pointerPositions.length - 1][0] >= 128 && pointerPositions[pointerPositions.length - 1][0] < 160 && pointerPositions[pointerPositions.length - 1][1] >= 8 && pointerPositions[pointerPositions.length - 1][1] < 32) {
                        menuMaxItems = (int) 16384;
                    }
                    else if (pointerPositions[pointerPositions.length - 1][0] >= 176 && pointerPositions[pointerPositions.length - 1][0] < 210 && pointerPositions[pointerPositions.length - 1][1] >= 8 && pointerPositions[pointerPositions.length - 1][1] < 32) {
                        menuMaxItems = (int) 65536;
                    }
                    break;
                case 8:
                    if (pointerPositions[pointerPositions.length - 1][0] >= 47 - fontWidths[0][2] - 11 - 10 && pointerPositions[pointerPositions.length - 1][0] < 47 - fontWidths[0][2] + 10 && pointerPositions[pointerPositions.length - 1][1] >= 116 && pointerPositions[pointerPositions.length - 1][1] < 128) {
                        menuMaxItems = 2052;
                    }
                    else if (pointerPositions[pointerPositions.length - 1][0] >= 47 + iconImages[selectedItem].getWidth() + fontWidths[0][2] - 10 && pointerPositions[pointerPositions.length - 1][0] < 47 + iconImages[selectedItem].getWidth() + fontWidths[0][2] + 11 + 10 && pointerPositions[pointerPositions.length - 1][1] >= 116 && pointerPositions[pointerPositions.length - 1][1] < 128) {
                        menuMaxItems = 8200;
                    }
                    break;
            }
            menuItemsShown = 0x00;
        }

        //Nothing released
        if (menuMaxItems == 0x00) {
            return 0;
        }

        // Fulfill the prior action
        int activeCopy = menuLastSelection;
        int pendingCopy = menuMaxItems;
        menuLastSelection = 0x00;
        menuMaxItems = 0x00;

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
        selectionchange = false;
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
            confirmPending = false;

            if (pointerPositions[0][0] >= startX && pointerPositions[0][0] < startX + areaWidth && pointerPositions[0][1] >= startY && pointerPositions[0][1] < startY + areaHeight) {
                // The row index is the offset along the list axis divided by the pitch, and the
                // bounds test keeps it within 0 to itemCount-1. Example: orientation 1, startY 60,
                // spacing 30 and a pointer y of 125 give (125-60)/30 = 2.
                pendingSelection = (pointerPositions[0][orientation] - startAxis) / spacing;
                // selectionchange is raised when the press lands on a row other than the current
                // one, before that row becomes current.
                if ((groupType == 0 || groupType == 1) && selectedItem != pendingSelection) {
                    selectionchange = true;
                } else if (groupType == 2 && cameraX != pendingSelection) {
                    selectionchange = true;
                }

                if (groupType == 0 || groupType == 1) {
                    selectedItem = pendingSelection;
                } else if (groupType == 2) {
                    cameraX = pendingSelection;
                }
            } else {
                confirmPending = true;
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
                confirmPending = true;
            }
        }
        // A drag that changed rows cancels the confirm. It also clears the press state of
        // handleSoftkeyPress and handleMenuTouch, so lifting the pointer cannot trigger one of
        // those buttons as well.
        if (dragging) {
            if (groupType == 0 || groupType == 1) {
                if (dragging && (preDragIndex != selectedItem)) {
                    confirmPending = true;
                    menuLastSelection = 0x00;
                    menuSelection = 0x00;
                    menuScrollOffset = 0x00;
                }
            } else if (groupType == 2) {
                if (dragging && (preDragIndex != cameraX)) {
                    confirmPending = true;
                    menuLastSelection = 0x00;
                    menuSelection = 0x00;
                    menuScrollOffset = 0x00;
                }
            }
        }

        // Handle pointer release (causes trigger to finish if still over pending item)
        if ((!pointerHeld && pointerHeldLast)) {
            // The release row comes from the last sample and is recorded only when that sample is
            // inside the area.
            if (pointerPositions[pointerPositions.length - 1][0] >= startX && pointerPositions[pointerPositions.length - 1][0] < startX + areaWidth && pointerPositions[pointerPositions.length - 1][1] >= startY && pointerPositions[pointerPositions.length - 1][1] < startY + areaHeight) {
                lastSelection = (pointerPositions[pointerPositions.length - 1][orientation] - startAxis) / spacing;
            }
        }

        // Check for selection change (including drag)
        if (((groupType == 0 || groupType == 1) && preDragIndex != selectedItem) || (groupType == 2 && preDragIndex != cameraX)) {
            selectionchange = true;
        }


        // Both row fields are copied and then reset to -1 on every call, so the copies hold only
        // rows found during this call.
        int activeCopy = pendingSelection;
        int pendingCopy = lastSelection;
        // Clear state variables
        pendingSelection = -1;
        lastSelection = -1;

        // The row-change sound (8) plays when soundFlags bit 4 is set, but is skipped on the
        // release update.
        if ((soundFlags & 4) != 0x00 && selectionchange && (!pointerHeld && pointerHeldLast) != true) {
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
        pendingCommand = pendingCopy;
        lastCommandTime = System.currentTimeMillis();

        // groupType 0 confirms on a release inside the area unless confirmPending was set. When
        // soundFlags bit 1 is set, stopSound runs before the confirm sound. groupType 1 and 2
        // return 1 on any call that moved the selection.
        if (groupType == 0 && !confirmPending) {
            // Action
            if ((soundFlags & 1) != 0x00) {
                stopSound();
                playSound(9, 1);
            }
            return 1;
        } else if (groupType == 1 && selectionchange) {
            return 1;
        } else if (groupType == 2 && selectionchange) {
            return 1;
        }

        return 0;
    }

    //Clear touch key presses
    public static void clearTouchState() {
        // Sets the press and release fields to -1 rather than 0 and zeroes lastCommandTime. The
        // highlight fields and the handleMenuTouch fields are left as they are.
        menuSelection = -1;
        menuTopIndex = -1;
        pendingSelection = -1;
        lastSelection = -1;
        pendingCommand = -1;
        lastCommandTime = 0;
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

}
