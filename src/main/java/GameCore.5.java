/*
 * Holds the shared state of a racing game and the helpers that work on it. The helpers offset menu
 * rows, pack and unpack per-car upgrade levels, load and draw layered car sprites, build car stat
 * text, unlock items as money grows, and turn race events into score, gear and message changes.
 * applyEvent sends each event through addBoost, which changes the score, the meter value carX and
 * the gear progress carSpeed. renderFrame then redraws the HUD from those fields, comparing them
 * with last-drawn snapshots so that each frame repaints only what changed. Every field is static,
 * so all methods share one copy of the state and depend on the order in which callers update it.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * Has no instance fields, so every method reads and writes the same static state.
 */
public final class GameCore extends FullCanvas
        implements Runnable {
    public static Graphics graphics;
    /**
     * Frame counter; renderFrame uses flags % 6 to choose which HUD element to refresh in that
     * frame.
     */
    public static int flags;
    public static long startTime;
    public static long elapsedTime;
    /**
     * Time added to the per-event accumulators in applyEvent, each of which pays out once it
     * passes 1000.
     */
    public static int frameDelta;
    public static int distance;
    public static boolean needsRedraw;
    public static int currentTrackVolume;
    public static boolean menuActive;
    public static boolean paused;
    /**
     * Index 0 is the car group, 2 is the mode variant and 3 is the price index; slots 4 to 11 hold
     * upgrade levels, and slots 4 to 7 also choose sprite modes and groups in drawCarSprites.
     */
    public static int[] playerState;
    /**
     * Indexed [car][row][column]. Row 0 holds base stats: speed, model suffix, brand index, hp,
     * time in tenths, weight and default sprite mode. Later rows are part options, with the price
     * in thousands in column 1 and a packed modifier in column 2.
     */
    public static int[][][] carData;
    public static String[] carInfoText;
    public static boolean bonusAwarded;
    /**
     * Tallies indexed by stat or cue; addBoost adds to them, and entries 24 to 27 record how many
     * items checkUnlocks newly unlocked.
     */
    public static int[] counters;
    public static boolean altLabelMode;

    public static int money;
    public static int unlockedCount;
    public static int ownedCount;
    public static int pendingCount;
    public static int[] enemySlots;
    public static int lockedMask;
    public static int completedMask;
    public static int gearboxMask;
    public static int[] laneOffsets;
    /**
     * For each car group, eight 4-bit fields, each meant to have one bit set that marks that
     * slot's level from 0 to 3.
     */
    public static int[] laneWidths;
    /**
     * Meter value, clamped to at most 500 in applyEvent and drawn as a bar up to 68 pixels wide.
     */
    public static int carX;
    /**
     * Value of carX at the last meter redraw; drawBar draws only the strip between the two.
     */
    public static int carY;
    /**
     * Progress toward the next gear, where every full 100 becomes one gear step in applyEvent.
     */
    public static int carSpeed;
    /**
     * Score shown on the HUD; lastPower holds the value last drawn.
     */
    public static int bonusPoints2;
    public static int lastPower;
    public static int moveTimer;
    /**
     * Gear from 0 to 8; applyEvent never raises it above 8.
     */
    public static int gear;
    /**
     * Gear digit currently on screen; drawBar compares it with gear to decide whether to redraw.
     */
    public static int cursorX;
    public static int cursorY;
    public static int boostTimer;
    public static int maxFuel;
    public static int maxTime;
    /**
     * Message timer: a positive value means a message is showing, and it must fall to -3000 or
     * below before events 1 to 5 may show a new one.
     */
    public static int menuIndex;
    /**
     * Text id of the current message, always event + 18 when set by applyEvent; 18 stands for a
     * blank strip.
     */
    public static int menuCount;
    public static int lastMessageId;
    public static int delay;
    public static byte raceStage;
    public static boolean isFinished;
    public static short bonusPoints;
    /**
     * One Animation shared by every HUD and car sprite draw, so each caller sets the type, mode
     * and group it needs before calling advance.
     */
    public static Animation dialogBox;
    public static Animation effects;
    /**
     * Points total drawn as " PTS"; addPoints raises it and lastPoints holds the value last drawn.
     */
    public static byte cameraMode;
    public static byte lastPoints;
    /**
     * Width in pixels of the gear bar as last drawn.
     */
    public static int displayBar;
    /**
     * Bar width captured at a downshift; 0 means no downshift animation is pending.
     */
    public static int bestLap;
    public static int brakeValue;
    public static int barBlinkTimer;
    public static int blinkStart;
    public static int blinkEnd;
    public static char[][] textTable;
    public static int headerColor;
    public static int barColor;
    public static int trackLength;
    public static Racer focusEntry;
    public static byte carCount;
    public static byte laneTarget;
    public static byte lastShiftIndex;
    public static int lastCarCount;
    public static int bonusMoney;
    public static int[] suspensionCosts;
    public static int[] engineCosts;
    public static int[] gearboxCosts;
    public static String[] brandNames;
    public static int[] partPrices;
    public static int retryCount;

    public static int currentMode;
    /**
     * Time left in the downshift bar animation, which starts at 4000 and runs toward 0.
     */
    public static int pendingLap;

    /**
     * Gives a pixel offset of 16 per row. With menuActive the offset is -(distance - 1 - row) *
     * 16, otherwise (row - 4 + distance - 1) * 16, and in both cases a negative count is clamped
     * to 0. For example, with distance 3 and menuActive, row 0 gives -32 and row 5 gives 0.
     */
    public static final int rowOffset(int row) {
        if (menuActive) {
            int offset;
            if ((offset = -row + (distance - 1)) < 0) {
                offset = 0;
            }
            return -offset * 16;
        }
        int offset;
        if ((offset = row - 4 + (distance - 1)) < 0) {
            offset = 0;
        }
        return offset * 16;
    }

    /**
     * Unpacks the current group's nibbles into playerState[4..11]: the bit's position inside its
     * nibble becomes that slot's level. For example, 0x21 sets slot 0 to level 0 and slot 1 to
     * level 1. If a nibble has several bits set, the highest one wins; if it has none, the slot
     * keeps its old value.
     */
    public static final void loadUpgradeLevels() {
        int group = playerState[0];
        for (int bit = 0; bit < 32; bit++) {
            if ((laneWidths[group] & 1 << bit) != 0) {
                playerState[4 + bit / 4] = bit % 4;
            }
        }
    }

    /**
     * Inverse of loadUpgradeLevels: each slot's nibble is cleared and then the single bit for its
     * level is set. Levels must stay within 0 to 3 for the bit to stay inside its own nibble.
     */
    public static final void saveUpgradeLevels() {
        int group = playerState[0];
        for (int slot = 0; slot < 8; slot++) {
            int level = playerState[4 + slot];
            laneWidths[group] &= ~(15 << slot * 4);
            laneWidths[group] |= 1 << slot * 4 + level;
        }
    }

    /**
     * Clears the same banks that loadMenuSprites fills: bodies in 4 to 13 and 14 to 23, plus the
     * extra banks 24 to 29 and 31 to 35, which exist only for levels 0, 1, 3, 4, 5 and, for the
     * first set, 6.
     */
    public static final void setupIconTable() {
        for (int index = 0; index < 10; index++) {
            clearBank(4 + index);
            clearBank(14 + index);
            switch (index) {
                case 0:
                    clearBank(24);
                    break;
                case 1:
                    clearBank(25);
                    break;
                case 3:
                    clearBank(26);
                    break;
                case 4:
                    clearBank(27);
                    break;
                case 5:
                    clearBank(28);
                    break;
                case 6:
                    clearBank(29);
                    break;
                default:
                    break;
            }
            switch (index) {
                case 0:
                    clearBank(31);
                    break;
                case 1:
                    clearBank(32);
                    break;
                case 3:
                    clearBank(33);
                    break;
                case 4:
                    clearBank(34);
                    break;
                case 5:
                    clearBank(35);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Loads pak entry level into bank 4 + level and entry 11 + level into bank 14 + level. It then
     * loads the overlay entries for the levels that have them: entries 21 to 26 go to banks 24 to
     * 29, and entries 27 to 31 go to banks 31 to 35. Levels 2 and 7 to 9 get no overlays, which
     * matches the -1 cases in drawCarSprites.
     */
    public static final void loadMenuSprites(int level) {
        loadPakEntry("/MENU.pak", 0 + level, 4 + level);
        loadPakEntry("/MENU.pak", 11 + level, 14 + level);
        switch (level) {
            case 0: {
                loadPakEntry("/MENU.pak", 21, 24);
                break;
            }
            case 1: {
                loadPakEntry("/MENU.pak", 22, 25);
                break;
            }
            case 3: {
                loadPakEntry("/MENU.pak", 23, 26);
                break;
            }
            case 4: {
                loadPakEntry("/MENU.pak", 24, 27);
                break;
            }
            case 5: {
                loadPakEntry("/MENU.pak", 25, 28);
                break;
            }
            case 6: {
                loadPakEntry("/MENU.pak", 26, 29);
                break;
            }
            default:
                break;
        }
        switch (level) {
            case 0: {
                loadPakEntry("/MENU.pak", 27, 31);
                return;
            }
            case 1: {
                loadPakEntry("/MENU.pak", 28, 32);
                return;
            }
            case 3: {
                loadPakEntry("/MENU.pak", 29, 33);
                return;
            }
            case 4: {
                loadPakEntry("/MENU.pak", 30, 34);
                return;
            }
            case 5: {
                loadPakEntry("/MENU.pak", 31, 35);
                break;
            }
            default:
                break;
        }
    }

    public static final void loadAllMenuSprites() {
        for (int level = 0; level < 10; level++) {
            loadMenuSprites(level);
        }
    }

    /**
     * For a level below unlockedCount, sums percentage bonuses from parts 1 to 7 of the car in
     * playerState[0] and applies them to that level's base stats. Each part has four option rows
     * starting at part * 4 + 1, and the stored level picks one of them. Any other level shows
     * "????" in all four lines.
     */
    public static final void updateCarInfo(int level) {
        int speedBonus = 0;
        int hpBonus = 0;
        int timeBonus = 0;
        int weightBonus = 0;
        if (level < unlockedCount) {
            for (int part = 1; part < 8; part++) {
                int pick = playerState[4 + part];
                int value;
                if ((value = carData[playerState[0]][part * 4 + 1 + pick][2])
                        != 0) {
                    // top three bits select the stat, the rest is a percentage
                    int kind = (value & 57344) >> 13;
                    // Keeps every bit except the three selector bits. For example, a value whose
                    // selector is 1 with remaining bits 20 adds 20 percent to both speed and hp.
                    int amount = value & -57345;

                    // Selector values 4 to 7 match no branch and add nothing.
                    if (kind == 0) {
                        timeBonus -= amount / 2;
                        hpBonus += amount;
                    } else if (kind == 1) {
                        speedBonus += amount;
                        hpBonus += amount;
                    } else if (kind == 2) {
                        weightBonus += amount;
                        timeBonus += amount / 2;
                    } else if (kind == 3) {
                        weightBonus -= amount;
                        timeBonus -= amount / 2;
                    }
                }
            }
            // Integer percentage math, so a base of 200 with speedBonus 20 gives 200 + 40 = 240,
            // and any fraction is truncated.
            int speed =
                    carData[level][0][0]
                    + carData[level][0][0] * speedBonus
                    / 100;
            int hp =
                    carData[level][0][3]
                    + carData[level][0][3] * hpBonus
                    / 100;

            int time =
                    carData[level][0][4]
                    + carData[level][0][4] * timeBonus
                    / 100;
            int weight =
                    carData[level][0][5]
                    + carData[level][0][5] * weightBonus
                    / 100;

            // km/h to mph
            if (!altLabelMode) {
                // For example, 240 becomes 240 * 62139 / 100000 = 149.
                speed = speed * 62139 / 100000;
            }
            if (altLabelMode) {
                carInfoText[0] = new String(new StringBuffer()
                        .append(speed).append(" KMH").toString());
            } else {
                carInfoText[0] = new String(new StringBuffer()
                        .append(speed).append(" MPH").toString());
            }
            carInfoText[1] = new String(new StringBuffer()
                    .append(brandNames[carData[level][0][2]])
                    .append(carData[level][0][1])
                    .append(" ").append(hp).append(" HP").toString());
            carInfoText[2] = new String(new StringBuffer()
                    .append(weight).append(" KG").toString());
            // Time is stored in tenths, so 123 prints as "12,3 S".
            carInfoText[3] = new String(new StringBuffer()
                    .append(time / 10).append(",").append(time % 10)
                    .append(" S").toString());

        } else {
            carInfoText[0] = "????";
            carInfoText[1] = "????";
            carInfoText[2] = "????";
            carInfoText[3] = "????";
        }
    }

    /**
     * Draws the car in layers through the shared dialogBox, each layer issued after the one
     * before. The body sprite comes first, in the car's default mode if locked or playerState[4]
     * if unlocked. Then the overlay from banks 31 to 35 if playerState[6] is nonzero, then group
     * playerState[5] of the body bank, then the overlay from banks 24 to 29 if playerState[7] is
     * nonzero.
     */
    public static final void drawCarSprites(int level, int x, int y) {
        try {
            dialogBox.type = (short) (4 + level);
            dialogBox.loaded = false;
            dialogBox.tiles = null;
            byte type;
            if (level >= unlockedCount) {
                type = (byte) carData[level][0][6];
            } else {
                type = (byte) playerState[4];
            }
            dialogBox.mode = type;
            dialogBox.setGroup(0);
            dialogBox.advance(x, y);

            int extra = 0;
            if (level < unlockedCount) {
                if (playerState[6] != 0) {
                    int id;
                    switch (level) {
                        case 0:
                            id = 31;
                            break;
                        case 1:
                            id = 32;
                            break;
                        case 3:
                            id = 33;
                            break;
                        case 4:
                            id = 34;
                            break;
                        case 5:
                            id = 35;
                            break;
                        default:
                            id = -1;
                            break;
                    }
                    if (id != -1) {
                        dialogBox.type = (short) id;
                        dialogBox.mode =
                                (byte) (playerState[6] - 1);
                        dialogBox.setGroup(0);
                        dialogBox.advance(x, y);
                    }
                }
            }
            if (playerState[5] != 0) {
                dialogBox.type = (short) (4 + level);
                dialogBox.mode = type;
                dialogBox.setGroup(playerState[5]);
                dialogBox.advance(x, y);
            }
            if (level < unlockedCount) {
                if (playerState[7] != 0) {
                    int id2;
                    switch (level) {
                        case 0:
                            id2 = 24;
                            break;
                        case 1:
                            id2 = 25;
                            break;
                        case 3:
                            id2 = 26;
                            break;
                        case 4:
                            id2 = 27;
                            break;
                        case 5:
                            id2 = 28;
                            break;
                        case 6:
                            id2 = 29;
                            break;
                        default:
                            id2 = -1;
                            break;
                    }
                    if (id2 != -1) {
                        dialogBox.type = (short) id2;
                        dialogBox.mode =
                                (byte) (playerState[7] - 1);
                        dialogBox.setGroup(0);
                        dialogBox.advance(x, y);
                    }
                }
                // Resets the shared mode so the next user of dialogBox does not inherit the
                // overlay mode.
                dialogBox.mode = 0;
            }
        } catch (Exception e) {
            // reload the sprites once and try again
            retryCount++;
            // Only the first failure reloads and redraws. A failure inside the nested call raises
            // retryCount to 2 and stops, and both calls then reset it to 0, so every top-level
            // call gets at most one reload.
            if (retryCount == 1) {
                loadMenuSprites(level);
                drawCarSprites(level, x, y);
            }
        }
        retryCount = 0;
    }

    /**
     * Each of the first three loops counts how many leading thresholds money meets, stopping at
     * the first one it cannot afford. It sets mask bits for the newly reached indices, stores how
     * many were new in counters[24], [25] or [26], and raises the matching count, which never goes
     * down. For example, with pendingCount 1 and the first three gearbox costs met, bits 1 and 2
     * are set, counters[24] becomes 2 and pendingCount becomes 3.
     */
    public static final void checkUnlocks() {
        int suspensionLevel;

        for (suspensionLevel = 0; suspensionLevel < 4
                && money >= gearboxCosts[suspensionLevel];
                suspensionLevel++) {
            if (suspensionLevel >= pendingCount) {
                gearboxMask |= 1 << suspensionLevel;
            }
        }
        if (pendingCount < suspensionLevel) {
            counters[24] = suspensionLevel - pendingCount;
            pendingCount = suspensionLevel;
        }
        int engineLevel;
        for (engineLevel = 0; engineLevel < 8
                && money >= suspensionCosts[engineLevel];
                engineLevel++) {
            if (engineLevel >= ownedCount) {
                completedMask |= 1 << engineLevel;
            }
        }
        if (ownedCount < engineLevel) {
            counters[25] = engineLevel - ownedCount;
            ownedCount = engineLevel;
        }
        int gearLevel;
        for (gearLevel = 0; gearLevel < 10
                && money >= engineCosts[gearLevel];
                gearLevel++) {
            if (gearLevel >= unlockedCount) {
                lockedMask |= 1 << gearLevel;
            }
        }
        if (unlockedCount < gearLevel) {
            counters[26] = gearLevel - unlockedCount;
            unlockedCount = gearLevel;
        }
        // Part option rows: a price of 65535 marks no entry, other prices are in thousands, and
        // money must strictly exceed the price. Each newly affordable option sets its bit in both
        // enemySlots and laneOffsets and adds to the running total in counters[27].
        for (int car = 0; car < 10; car++) {
            for (int bit = 0; bit < 32; bit++) {
                int cost;
                if (carData[car][1 + bit][1] != 65535
                        && (enemySlots[car] & 1 << bit) == 0
                        && (cost = carData[car][1 + bit][1] * 1000)
                        < money) {
                    counters[27]++;
                    enemySlots[car] |= 1 << bit;
                    laneOffsets[car] |= 1 << bit;
                }
            }
        }
    }

    /**
     * Doubles the amount while moveTimer is positive. In variant 3, penalty events subtract it
     * from the score, floored at 0; otherwise it is added without a floor, so a negative amount
     * lowers the score. carX and carSpeed change in either case, and cueIndex -1 means no cue
     * counter is bumped.
     */
    public static final void addBoost(boolean penalty, int amount,
            int carXDelta, int speedDelta,
            int statIndex, int cueIndex) {
        int scaled = amount * (moveTimer > 0 ? 2 : 1);
        carX += carXDelta;
        carSpeed += speedDelta;
        if (playerState[2] == 3 && penalty) {
            bonusPoints2 -= scaled;
            if (bonusPoints2 < 0) {
                bonusPoints2 = 0;
            }
            if (Math.abs(amount) != 2000) {
                Math.abs(amount);
            }
            counters[statIndex] += -scaled;
        } else {
            bonusPoints2 += scaled;
            counters[statIndex] += scaled;
        }
        if (cueIndex != -1) {
            counters[cueIndex]++;
        }
    }

    /**
     * Applies one race event, then clamps the meter, turns carSpeed into gear steps and decides
     * whether the event's message (text id event + 18) replaces the current one. Event 26 returns
     * early once raceStage reaches 2, skipping all of that.
     */
    public static final void applyEvent(int event) {
        int variant = playerState[2];
        switch (event) {
            case 1:
                // Timed events build up frameDelta and pay out once per 1000, keeping the
                // remainder. For example, 980 plus 40 becomes 20 and gives one boost; a single
                // call never pays more than once.
                maxFuel += frameDelta;
                if (maxFuel > 1000) {
                    maxFuel -= 1000;
                    addBoost(false, 25, 2, 3, 13, 12);
                }
                break;
            case 2:
                maxTime += frameDelta;
                if (maxTime > 1000) {
                    maxTime -= 1000;
                    addBoost(false, 50, 3, 4, 15, 14);
                }
                break;
            case 3:
                addBoost(false, 10, 2, 1, 17, -1);
                break;
            case 4:
                if (focusEntry.velocity > 0) {
                    cursorY += frameDelta;
                    if (cursorY > 1000) {
                        cursorY -= 1000;
                        addBoost(true, 10, 2, 2, 16, -1);
                    }
                }
                break;
            case 5:
                if (focusEntry.velocity > 0) {
                    boostTimer += frameDelta;
                    if (boostTimer > 1000) {
                        boostTimer -= 1000;
                        addBoost(true, 5, 1, 1, 16, -1);
                    }
                }
                break;
            case 6:
                if (focusEntry.velocity > 14222) {
                    // The meter gain grows by one per 256 of velocity above the threshold.
                    addBoost(false, 50, 3, 1 * ((focusEntry.velocity - 14222) / 256), 17, -1);
                }
                break;
            case 8:
                if (variant != 3 && focusEntry.velocity > 10667) {
                    // For example, a velocity of 11691 is 1024 over, which shifts down to 4,
                    // giving 4 * 10 + 50 = 90 points.
                    bonusPoints = (short) ((focusEntry.velocity - 10667 >> 8) * 10 + 50);
                    addBoost(true, bonusPoints, 5, 2, 19, -1);
                    isFinished = true;
                    delay = 4000;
                }
                break;
            case 9:
                addBoost(true, 100, 2, 4, 11, 10);
                break;
            case 10:
            case 25:
                addBoost(true, 50, 5, 4, 9, 8);
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 27: {
                int amount = 250;
                if (event == 27) {
                    amount = -250;
                    // Event 27 is a negative version of event 14, so it is renamed to show event
                    // 14's message.
                    event = 14;
                }
                addBoost(true, amount, 5, 15, 7, 6);
                break;
            }
            case 15:
            case 16:
                addBoost(true, 250, 5, 6, 7, 6);
                break;
            case 18:
            case 19:
            case 24: {
                int amount = 2000;
                if (event == 24) {
                    amount = -2000;
                }
                addBoost(true, amount, 15, 200, 5, 4);
                break;
            }
            case 20:
            case 21:
                addBoost(true, 3000, 20, 200, 1, 0);
                break;
            case 22:
                addBoost(true, 250, 5, 6, 3, 2);
                break;
            case 23:
                addBoost(true, 2000, 15, 200, 1, 0);
                break;
            case 26:
                if (raceStage >= 2) {
                    return;
                }
                break;
            default:
                break;
        }

        if (carX > 500) {
            carX = 500;
        }
        // Each full 100 of carSpeed becomes one gear and the rest is dropped. For example, 250
        // gives two gears and carSpeed returns to 0. At gear 8, carSpeed is held at 0.
        if (gear >= 8) {
            carSpeed = 0;
            gear = 8;
        } else if (carSpeed >= 100) {
            carSpeed /= 100;
            gear += carSpeed;
            carSpeed = 0;
            if (gear > 8) {
                gear = 8;
            }
        }
        if (event >= 1) {
            // A new message replaces the current one when none is showing or its id is higher.
            // Events 1 to 5 still wait until menuIndex has fallen to -3000 or below.
            if (menuIndex <= 0 || event + 19 - 1 > menuCount) {
                if (event <= 5 && menuIndex > -3000) {
                    return;
                }
                menuCount = event + 19 - 1;
                menuIndex = 1000;
            }
        }
    }

    /**
     * If no downshift animation is running, records the current bar width in brakeValue and
     * bestLap, using 14 pixels for gear 0 and 15 for each later gear plus the carSpeed fraction.
     * It then drops the gear and snaps displayBar to the new gear's base. For example, gear 3 with
     * carSpeed 40 records 14 + 30 + 6 = 50, and displayBar becomes 29.
     */
    public static final void shiftDown() {
        if (pendingLap <= 0) {
            if (gear > 0) {
                brakeValue = 14 + (gear - 1) * 15;
                brakeValue += carSpeed * 15 / 100;
            } else {
                brakeValue = carSpeed * 14 / 100;
            }
            bestLap = brakeValue;
        }
        pendingLap = 4000;
        gear--;
        if (gear > 0) {
            displayBar = 14 + (gear - 1) * 15;

        } else {
            displayBar = 0;
        }
    }

    /**
     * Sets a 1800 blink period over a 30-pixel span starting at the pending downshift width if
     * there is one, otherwise at the current bar.
     */
    public static final void startBarBlink() {
        barBlinkTimer = 1800;
        if (bestLap != 0) {
            blinkStart = bestLap;
            blinkEnd = bestLap + 30;
        } else {
            blinkStart = displayBar;
            blinkEnd = displayBar + 30;
        }
    }

    /**
     * While the downshift timer runs, target moves linearly from brakeValue at 4000 to displayBar
     * at 0. For example, 29 + (50 - 29) * 2000 / 4000 = 39. The span from target up to bestLap is
     * repainted with background group 2. Once the timer has run out, the whole bar is redrawn at
     * the current width and bestLap is cleared to end the animation.
     */
    public static final void animateBar() {
        if (pendingLap > 0) {
            int target;
            int diff;

            if ((diff = (target = displayBar
                    + (brakeValue - displayBar)
                    * pendingLap / 4000) - bestLap) < 0) {
                setClip(16 + target, 190, diff * -1, 14);
                dialogBox.setGroup(2);
                dialogBox.advance(88, 102);
            }
        } else if (bestLap != 0) {
            if (gear > 0) {
                displayBar = 14 + (gear - 1) * 15;
                displayBar += carSpeed * 15 / 100;
            } else {
                displayBar = carSpeed * 14 / 100;
            }
            dialogBox.setGroup(2);
            dialogBox.advance(88, 102);
            graphics.setColor(barColor);
            fillClippedRect(1, 193, 12, 10);
            dialogBox.setGroup(5 + gear);
            dialogBox.advance(88, 102);
            cursorX = gear;
            if (cursorX < gear) {
                effects.setGroup(3);
            }
            if (displayBar > 0) {
                setClip(16, 190, displayBar, 14);
                dialogBox.setGroup(4);
                dialogBox.advance(88, 102);
            }
            bestLap = 0;
        }
    }

    /**
     * Full HUD repaint used when needsRedraw is set. While a downshift is pending it draws the
     * previous gear digit and the captured width; otherwise it draws the current gear and bar.
     * Mode 1 shows a price label instead of the score, and modes 1 and 3 leave out the meter.
     */
    public static final void drawHud(int count, int mode) {
        if (altLabelMode) {
            dialogBox.setGroup(1);
        } else {
            dialogBox.setGroup(0);
        }
        dialogBox.advance(88, 102);
        dialogBox.setGroup(38);
        dialogBox.advance(88, 102);
        dialogBox.setGroup(2);
        dialogBox.advance(88, 102);
        if (bestLap != 0) {
            graphics.setColor(barColor);
            fillClippedRect(1, 193, 12, 10);
            dialogBox.setGroup(5 + cursorX);
            dialogBox.advance(88, 102);
            cursorX = gear;
            setClip(16, 190, bestLap, 14);
            dialogBox.setGroup(4);
            dialogBox.advance(88, 102);
        } else {
            graphics.setColor(barColor);
            fillClippedRect(1, 193, 12, 10);
            dialogBox.setGroup(5 + gear);
            dialogBox.advance(88, 102);
            cursorX = gear;
            if (gear > 0) {
                displayBar = 14 + (gear - 1) * 15;
                displayBar += carSpeed * 15 / 100;
            } else {
                displayBar = carSpeed * 14 / 100;
            }
            if (displayBar != 0) {
                setClip(16, 190, displayBar, 14);
                dialogBox.setGroup(4);
                dialogBox.advance(88, 102);
            }
        }
        if (mode == 1) {
            setClip(0, 0, 176, 36);
            graphics.setColor(headerColor);
            fillClippedRect(110, 0, 64, 16);
            String label;
            drawString(label = new StringBuffer()
                    .append(new String(textTable[50]))
                    .append(" ")
                    .append(new Integer(
                                    partPrices[playerState[3]])
                                    .toString())
                    .append("$").toString(),
                    71, 174, 16, 40);
        } else {
            setClip(0, 0, 176, 36);
            graphics.setColor(headerColor);
            fillClippedRect(124, 0, 52, 10);
            formatNumber(bonusPoints2, 71, 176, 0, 24, 2);
        }
        setClip(0, 0, 176, 36);
        dialogBox.setGroup(29 + laneTarget);
        dialogBox.advance(88, 101);
        setClip(0, 0, 176, 36);
        dialogBox.setGroup(28);
        dialogBox.advance(88, 101);
        setClip(0, 0, 176, 36);
        dialogBox.setGroup(18 + count);
        dialogBox.advance(88, 101);
        if (mode != 1 && mode != 3) {
            dialogBox.setGroup(15);
            dialogBox.advance(88, 101);
            int barWidth;
            // Scales the meter from 0 to 500 onto 68 pixels, so a carX of 250 gives 34.
            if ((barWidth = carX * 68 / 500) > 0) {
                setClip(107, 0, barWidth, 36);
                dialogBox.setGroup(16);
                dialogBox.advance(88, 101);
            }
        }
        if (mode == 2) {
            setClip(0, 0, 176, 36);
            drawString(new StringBuffer().append(cameraMode).append(" PTS").toString(), 71, 175, 32, 40);
        }
    }

    /**
     * Runs only in modes 0 to 3 and only in a frame where the message id changed. A positive
     * menuIndex draws text for ids 19 and up. Otherwise the id is set to 18, which makes the next
     * frame clear the strip with no text and then stay idle.
     */
    public static final void drawMessage() {
        if ((currentMode == 0 || currentMode == 1 || currentMode == 2
                || currentMode == 3) && menuCount != lastMessageId) {
            setClip(0, 0, 176, 36);
            graphics.setColor(headerColor);
            if (currentMode == 2) {
                // Mode 2 leaves the right end free for the points readout drawn at x 135.
                fillClippedRect(0, 22, 136, 16);
            } else {
                fillClippedRect(0, 22, 176, 16);
            }
            if (menuIndex > 0) {
                if (menuCount >= 19) {
                    if (currentMode == 2) {
                        drawChars(textTable[menuCount], 71, 68, 26, 17);
                    } else {
                        String label = new String(textTable[menuCount]);
                        if (currentMode == 1 && menuCount == 44) {
                            int remaining;
                            int total;
                            // The remaining distance times 1000 / 100 is remaining * 10. For
                            // example, 50 remaining shows "500 M", or 500 * 109 / 100 = "545 Y"
                            // when the imperial labels are used.
                            int shown = (total = (remaining =
                                    trackLength
                                    - focusEntry.trackPos
                                    + bonusMoney) * 1000) / 100;
                            // metres to yards
                            if (!altLabelMode) {
                                shown = shown * 109 / 100;
                            }
                            String full = new StringBuffer().append(label).append(" ").append(shown).toString();
                            if (altLabelMode) {
                                label = new StringBuffer().append(full).append(" M").toString();
                            } else {
                                label = new StringBuffer().append(full).append(" Y").toString();
                            }
                        }

                        drawString(label, 71, 88, 26, 17);
                    }
                }
            } else {
                menuCount = 18;
            }
        }
    }

    /**
     * Incremental HUD update. The bar repaints only the strip between the old and new width. Then
     * part, the frame's slot from renderFrame, picks one of score (3), lane (4), car count (5) or
     * meter (0) to redraw if it differs from its snapshot.
     */
    public static final void drawBar(int carCount, int part, int state) {
        if (cursorX != gear && (pendingLap < 0 || gear < cursorX)) {
            graphics.setColor(barColor);
            fillClippedRect(1, 193, 12, 10);
            dialogBox.setGroup(5 + gear);
            dialogBox.advance(88, 102);
            // Only a gear increase starts the effects animation.
            if (cursorX < gear) {
                effects.setGroup(3);
            }
            cursorX = gear;
        }
        if (pendingLap <= 0) {
            int height;
            if (gear > 0) {
                int base;
                height = (base = 14 + (gear - 1) * 15)
                        + carSpeed * 15 / 100;
            } else {
                height = carSpeed * 14 / 100;
            }
            int delta;
            // For example, displayBar 29 rising to 35 fills 6 pixels starting at x 45; a drop
            // repaints the freed strip with background group 2.
            if ((delta = height - displayBar) > 0) {
                setClip(16 + displayBar, 190, delta, 14);
                dialogBox.setGroup(4);
                dialogBox.advance(88, 102);
            } else if (delta < 0) {
                setClip(16 + height, 190, delta * -1, 14);
                dialogBox.setGroup(2);
                dialogBox.advance(88, 102);
            }
            displayBar = height;
        }
        setClip(0, 0, 176, 144);
        if (state != 1 && bonusPoints2 != lastPower && part == 3) {
            graphics.setColor(headerColor);
            fillClippedRect(124, 0, 52, 10);
            formatNumber(bonusPoints2, 71, 176, 0, 24, 2);
        }
        if (lastShiftIndex != laneTarget && part == 4) {
            graphics.setColor(headerColor);
            fillClippedRect(2, 1, 27, 18);
            dialogBox.setGroup(29 + laneTarget);
            dialogBox.advance(88, 101);
        }
        if (carCount != lastCarCount && part == 5) {
            graphics.setColor(headerColor);
            fillClippedRect(43, 1, 12, 9);
            dialogBox.setGroup(18 + carCount);
            dialogBox.advance(88, 101);
        }
        if (state != 1 && state != 3 && carY != carX && part == 0) {
            // carY is the meter value last drawn. Growth paints the new strip with group 16, and
            // shrinkage clears the freed strip and redraws background group 15.
            int startX = carY * 68 / 500 + 107;
            int endX = carX * 68 / 500 + 107;
            if (carY < carX && endX - startX > 0) {
                setClip(startX, 0, endX - startX, 36);
                dialogBox.setGroup(16);
                dialogBox.advance(88, 101);
            }
            if (carY != carX && startX - endX > 0) {
                setClip(endX, 0, startX - endX, 36);
                graphics.setColor(headerColor);
                fillClippedRect(107, 8, 15, 11);
                fillClippedRect(122, 10, 53, 9);
                dialogBox.setGroup(15);
                dialogBox.advance(88, 101);
            }
        }
    }

    /**
     * In mode 2, repaints the points readout only when cameraMode differs from the last drawn
     * value.
     */
    public static final void drawPoints(int row, int mode) {
        if (mode == 2 && cameraMode != lastPoints) {
            setClip(0, 0, 176, 36);
            graphics.setColor(headerColor);
            fillClippedRect(135, 22, 40, 9);
            drawString(new StringBuffer().append(cameraMode).append(" PTS").toString(), 71, 175, 32, 40);
        }
    }

    public static final void renderFrame() {
        // each frame refreshes one HUD element in turn
        int blink = flags % 6;
        if (menuCount != lastMessageId) {
            blink = -1;
        }
        int mode = playerState[2];
        dialogBox.type = 1;
        setClip(0, 180, 176, 24);
        int count = 0;
        // Counts racers whose slotStats entry 4 is positive; this count is drawn as sprite group
        // 18 + count.
        for (int car = 0; car < carCount; car++) {
            if (Racer.slotStats[car][4] > 0) {
                count++;
            }
        }
        animateBar();
        setClip(0, 180, 176, 24);
        if (!effects.ended) {
            effects.advance(88, 102);
        }
        if (needsRedraw) {
            drawHud(count, mode);
        } else {
            drawBar(count, blink, mode);
        }
        drawMessage();
        drawPoints(blink, mode);
        // Must run after drawMessage so a changed id is drawn only once.
        lastMessageId = menuCount;
        // Snapshots are taken only in the slot that redraws their element, after it was drawn, so
        // the next comparison starts from what is on screen.
        if (blink == 0) {
            carY = carX;
        }
        if (blink == 3) {
            lastPower = bonusPoints2;
        }
        if (blink == 4) {
            lastShiftIndex = laneTarget;
        }
        if (blink == 5) {
            lastCarCount = count;
        }
        if (blink == 5) {
            lastPoints = cameraMode;
        }
    }

    /**
     * Kind 3 adds one point. Kind 1 adds two when the racer's slotStats entry 6 is 0 to 2, and one
     * otherwise. Other kinds add nothing.
     */
    public static final void addPoints(Racer racer) {
        if (racer.kind == 3) {
            cameraMode++;
            return;
        }
        if (racer.kind == 1) {
            int tier;
            if ((tier = Racer.slotStats[racer.slot][6] + 1) >= 1
                    && tier <= 3) {
                cameraMode += 2;
                return;
            }
            cameraMode++;
        }
    }

}
