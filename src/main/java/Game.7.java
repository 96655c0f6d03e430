/*
 * Static game state for a J2ME canvas, plus the logic that drives it. A stack of menu screens is
 * kept in parallel arrays. Car part choices are packed to and from bit masks, and car stat labels
 * are built from them. Money is checked against unlock thresholds. Contact between actors is
 * scored: onContact picks an event number, handleEvent turns it into amounts, and addScore applies
 * them to the shared counters. drawHud2 redraws the HUD bars and texts, mostly in place, by
 * comparing values with cached copies of what it last drew. Every method works on the public
 * static fields, so the order of calls each frame decides what is drawn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
  public static Graphics graphics;
  public static int blinkTimer;
  public static long lastFrameTime;
  public static long currentTime;
  public static int cacheHeight;
  public static int cacheWidth;
  public static boolean paused;
  public static boolean buttonHeld;
  public static int animationFrame;
  public static int selectedItem;
  public static int cameraX;
  public static int stackDepth;
  public static boolean bgmPlaying;
  /**
   * Slot-based state read throughout: [0] is the selected car slot, [2] switches scoring and HUD
   * rules (values 0 to 3 are tested), [3] indexes prizeValues, and [4]..[11] hold one part choice
   * (0 to 3) each.
   */
  public static int[] stateFlags;
  /**
   * Indexed by stackDepth; pushScreen writes currentEvent one slot above the selectedItem it saves
   * in buffer.
   */
  public static int[] cjStack;
  public static int[] buffer;
  public static int[][][] carFrames;
  public static String[] labels;
  public static Image[] iconImages;
  public static Image backImage;
  public static boolean carsLoaded;
  public static int[] itemCosts;
  public static boolean muted;
  public static boolean useMetric;
  public static int money;
  public static int unlockedCount;
  public static int bitsN;
  public static int unlockedModes;
  public static int[] bestTimes;
  public static int newCarFlags;
  public static int newTrackFlags;
  public static int bestDistance;
  public static int[] enemyYs;
  /**
   * Per car slot, eight 4-bit groups, each meant to hold one set bit that marks the chosen value
   * (0 to 3) of one part.
   */
  public static int[] achievementFlags;
  public static int levelIndex;
  public static int prevRpm;
  public static int coinCount2;
  public static int bonus;
  public static int carSpeed;
  public static int bonusMultiplier;
  public static int comboCount;
  public static int bgmFrame;
  public static boolean dirty;
  public static int fuel;
  public static int ammo;
  public static int bulletCount;
  public static int comboTime;
  public static int coins;
  public static int attempts;
  public static int crashCount;
  public static byte mode;
  public static int bonusTimer;
  public static boolean hasOffset;
  public static short boostAmount;
  public static AnimPack[] buttonSprites;
  public static AnimPlayer bannerState;
  public static AnimPlayer altMenuState;
  public static AnimPlayer bannerHud;
  public static byte currentLevel;
  public static byte currentWorld;
  public static int gaugeGap;
  public static int gaugeCurrent;
  public static int gaugeTarget;
  public static int cooldown;
  public static int barFrom;
  public static int barHigh;
  public static short[][] fontWidths;
  public static byte[][] mapFlags;
  public static int colorAccent;
  public static int accentColor;
  public static int arrayLength;
  public static Actor player;
  public static int rpmLimit;
  public static byte dirX;
  public static byte dirY;
  public static byte dirFacing;
  public static int pendingEvent;
  public static int bonusBase;
  /**
   * Ascending money ladders read by checkUnlocks; the leading zeros mean the first two steps are
   * reached whenever money is not negative.
   */
  public static int[] levelNThresholds = {0, 0, 5000, 60000, 120000, 200000};
  public static int[] bonusThresholds = {0, 0, 50000, 100000, 150000, 225000};
  public static int[] levelPThresholds = {0, 0, 20000, 90000};
  public static String[] typeCodes = {"V", "I", "L"};
  public static int[] prizeValues = {10000, 20000, 50000};
  /**
   * One row of frame sequences per car slot; drawSlots draws one entry per part, so only rows with
   * 3 or 4 entries get the optional parts 2 and 3.
   */
  public static byte[][] animSequences = {{34, 35, 36, 37}, {38, 39, 40, 41}, {42, 43, 44}, {45, 46}, {47, 48}, {49, 50}};
  public static int dialogX;
  public static int debugCounter;
  public static int currentEvent;
  public static int animTimer;

  public static final void pushScreen() {
    // Entering a screen resets the banner sprite and palette, drops the old labels and icons, and
    // remembers the caller's selection so popScreen can restore it.
    bannerState.data = buttonSprites[0];
    bannerState.palette = 0;
    if (labels != null) {
      for (int i = 0; i < labels.length; i++) {
        labels[i] = null;
      }
    }
    if (iconImages != null) {
      for (int i = 0; i < iconImages.length; i++) {
        iconImages[i] = null;
      }
    }
    // Saved at the old depth before the increment, while currentEvent goes into the new depth;
    // popScreen reads both back at the decremented depth.
    buffer[stackDepth] = selectedItem;
    iconImages = null;
    bgmPlaying = false;
    selectedItem = 0;
    cameraX = 0;
    stackDepth++;
    cjStack[stackDepth] = currentEvent;
    // Asks for collection of the labels and images released above.
    System.gc();
  }

  /**
   * Must only follow a matching pushScreen, since stackDepth is decremented without a check and
   * depth 0 would index -1.
   */
  public static final void popScreen() {
    if (labels != null) {
      for (int i = 0; i < labels.length; i++) {
        labels[i] = null;
      }
    }
    if (iconImages != null) {
      for (int i = 0; i < iconImages.length; i++) {
        iconImages[i] = null;
      }
    }
    iconImages = null;
    // Setting bgmPlaying true flips scrollOffset to its return direction; pushScreen sets it
    // false.
    bgmPlaying = true;
    selectedItem = 0;
    cameraX = 0;
    cjStack[stackDepth] = 0;
    stackDepth--;
    currentEvent = cjStack[stackDepth];
    selectedItem = buffer[stackDepth];
    System.gc();
  }

  /**
   * Returns a horizontal offset in steps of 20 px, clamped so it never moves past zero. After
   * popScreen, for example with cacheWidth 3 and index 0, it returns -40. Otherwise, with index 4,
   * it returns (4-5+2)*20 = 20, and any index of 3 or less gives 0.
   */
  public static final int scrollOffset(int index) {
    if (bgmPlaying) {
      int steps = -index + (cacheWidth - 1);
      if (steps < 0) {
        steps = 0;
      }
      return -steps * 20;
    }
    int steps = index - 5 + (cacheWidth - 1);
    if (steps < 0) {
      steps = 0;
    }
    return steps * 20;
  }

  /**
   * Expands the one-hot groups of the selected slot into stateFlags[4..11]. Set bit 9, for
   * example, gives stateFlags[6] = 1. A group with no set bit leaves its entry unchanged; with
   * several set bits the highest wins, because the loop runs upward.
   */
  public static final void decodeSlots() {
    int slot = stateFlags[0];
    for (int bit = 0; bit < 32; bit++) {
      if ((achievementFlags[slot] & 1 << bit) != 0) {
        stateFlags[4 + bit / 4] = bit % 4;
      }
    }
  }

  /**
   * Inverse of decodeSlots. Each 4-bit group is cleared and then gets exactly one bit; group 2
   * with value 1 sets bit 9. Values must stay in 0..3, or the bit lands in the next group.
   */
  public static final void encodeSlots() {
    int slot = stateFlags[0];
    for (int group = 0; group < 8; group++) {
      int value = stateFlags[4 + group];
      achievementFlags[slot] &= ~(15 << group * 4);
      achievementFlags[slot] |= 1 << group * 4 + value;
    }
  }

  /**
   * Draws the layers of the selected slot. Part 0 shows the stored default frame for a slot not
   * yet unlocked, or the chosen frame (stateFlags[4]) for an unlocked one. Parts 2 and 3 are
   * skipped when their choice is 0, and otherwise use choice minus 1.
   */
  public static final void drawSlots() {
    int slot = stateFlags[0];
    for (int part = 0; part < animSequences[slot].length; part++) {
      if (part == 0) {
        int level;
        if (slot >= unlockedCount) {
          level = carFrames[slot][0][6];
        } else {
          level = stateFlags[4];
        }
        sliceFrame(animSequences[slot][part], level, 1);
      } else if (part == 1) {
        sliceFrame(animSequences[slot][part], 0, 1);
      } else if (part == 2 && stateFlags[7] != 0) {
        sliceFrame(animSequences[slot][part], stateFlags[7] - 1, 1);
      } else if (part == 3 && stateFlags[6] != 0) {
        sliceFrame(animSequences[slot][part], stateFlags[6] - 1, 1);
      }
    }
  }

  /**
   * Builds the four stat strings in labels, which must already hold at least four entries. Part
   * bonuses always come from the slot in stateFlags[0], while base stats come from carIndex. Each
   * part p with choice sel reads row p*4+1+sel, so every part has four rows. The percentages are
   * summed per stat, and each base stat is then scaled by (100 + sum)%. For example, kind 1 with
   * value 10 turns a base top speed of 200 into 220, which shows as 136 MPH.
   */
  public static final void updateCarLabels(int carIndex) {
    int sumA = 0;
    int sumB = 0;
    int sumC = 0;
    int sumD = 0;
    if (carIndex < unlockedCount) {
      for (int part = 1; part < 8; part++) {
        int sel = stateFlags[4 + part];
        int raw = carFrames[stateFlags[0]][part * 4 + 1 + sel][2];
        if (raw != 0) {
          // the top three bits select which stats the part modifies, the rest is the percentage
          int kind = (raw & 57344) >> 13;
          // The negative mask clears the same three bits that the line above reads, leaving the
          // plain value; kinds 4 to 7 fall through every branch and add nothing.
          int value = raw & -57345;
          if (kind == 0) {
            // Integer halving: a value of 5 moves sumC by 2.
            sumC -= value / 2;
            sumB += value;
          } else if (kind == 1) {
            sumA += value;
            sumB += value;
          } else if (kind == 2) {
            sumD += value;
            sumC += value / 2;
          } else if (kind == 3) {
            sumD -= value;
            sumC -= value / 2;
          }
        }
      }
      // Multiplied before the division by 100, so small bonuses are not lost to truncation.
      int topSpeed = carFrames[carIndex][0][0] + carFrames[carIndex][0][0] * sumA / 100;
      int horsepower = carFrames[carIndex][0][3] + carFrames[carIndex][0][3] * sumB / 100;
      int time = carFrames[carIndex][0][4] + carFrames[carIndex][0][4] * sumC / 100;
      int weight = carFrames[carIndex][0][5] + carFrames[carIndex][0][5] * sumD / 100;
      if (!useMetric) {
        // km/h to mph
        topSpeed = topSpeed * 62139 / 100000;
      }
      labels[0] = new String(new StringBuffer().append(topSpeed).append(useMetric ? " KM/H" : " MPH").toString());
      // carFrames[carIndex][0][2] must be 0..2 to index typeCodes.
      labels[1] = new String(new StringBuffer().append(typeCodes[carFrames[carIndex][0][2]]).append(carFrames[carIndex][0][1]).append(" ").append(horsepower).append(" HP").toString());
      labels[2] = new String(new StringBuffer().append(weight).append(" KG").toString());
      // Time is stored in tenths, so 57 prints as "5,7 S".
      labels[3] = new String(new StringBuffer().append(time / 10).append(",").append(time % 10).append(" S").toString());
    } else {
      labels[0] = "????";
      labels[1] = "????";
      labels[2] = "????";
      labels[3] = "????";
    }
  }

  /**
   * Composes a card from up to four frame sequences of sprite pack 5+index; draw order is layer
   * order. The optional layers and the sequence offset come from the current part choices, not
   * from index.
   */
  public static final void drawCarCard(int index, int x, int y) {
    altMenuState.data = buttonSprites[5 + index];
    altMenuState.setSequence(0);
    altMenuState.drawFrame(x, y);
    if (stateFlags[6] != 0) {
      altMenuState.setSequence(5);
      altMenuState.drawFrame(x, y);
    }
    altMenuState.setSequence(2 + stateFlags[5]);
    altMenuState.drawFrame(x, y);
    if (stateFlags[7] != 0) {
      altMenuState.setSequence(6);
      altMenuState.drawFrame(x, y);
    }
  }

  /**
   * Counts how many steps of each ladder money reaches; counting stops at the first unmet
   * threshold. Each newly reached step above the stored count sets its bit in a flag mask, and the
   * number of new steps goes into itemCosts[24], [25] or [26], which are written only when the
   * count grows. For example, money 95000 reaches all four levelPThresholds steps, so with
   * unlockedModes at 2 it sets bits 2 and 3, writes 2 and stores 4.
   */
  public static final void checkUnlocks() {
    int level;
    for (level = 0; level < 4 && money >= levelPThresholds[level]; level++) {
      if (level >= unlockedModes) {
        bestDistance |= 1 << level;
      }
    }
    if (unlockedModes < level) {
      itemCosts[24] = level - unlockedModes;
      unlockedModes = level;
    }
    int bonusLevel;
    for (bonusLevel = 0; bonusLevel < 6 && money >= levelNThresholds[bonusLevel]; bonusLevel++) {
      if (bonusLevel >= bitsN) {
        newTrackFlags |= 1 << bonusLevel;
      }
    }
    if (bitsN < bonusLevel) {
      itemCosts[25] = bonusLevel - bitsN;
      bitsN = bonusLevel;
    }
    int bonusStep;
    for (bonusStep = 0; bonusStep < 6 && money >= bonusThresholds[bonusStep]; bonusStep++) {
      if (bonusStep >= unlockedCount) {
        newCarFlags |= 1 << bonusStep;
      }
    }
    if (unlockedCount < bonusStep) {
      itemCosts[26] = bonusStep - unlockedCount;
      unlockedCount = bonusStep;
    }
    // Each car needs 33 rows. Rows whose price is 65535 are skipped, and a price times 1000
    // unlocks only when strictly below money. The bestTimes bit keeps an item from being counted
    // twice in itemCosts[27].
    for (int car = 0; car < 6; car++) {
      for (int bit = 0; bit < 32; bit++) {
        if (carFrames[car][1 + bit][1] != 65535 && (bestTimes[car] & 1 << bit) == 0 && carFrames[car][1 + bit][1] * 1000 < money) {
          itemCosts[27]++;
          bestTimes[car] |= 1 << bit;
          enemyYs[car] |= 1 << bit;
        }
      }
    }
  }

  /**
   * Applies one scoring event. The amount is doubled while bonusMultiplier is positive, and
   * levelGain and coinGain are added directly. Only under rule set 3 with negative true is the
   * amount taken from bonus, which is clamped at 0. A negative amount then adds instead: -250
   * doubled to -500 raises bonus by 500. The per-event tally itemCosts[itemSlot] moves with bonus,
   * and extraSlot, unless it is -1, counts occurrences.
   */
  public static void addScore(boolean negative, int amount, int levelGain, int coinGain, int itemSlot, int extraSlot) {
    int scaled = amount * (bonusMultiplier > 0 ? 2 : 1);
    if ((stateFlags[2] == 0 || stateFlags[2] == 2) && (amount == 3000 || amount == 2000)) {
      debugCounter = scaled;
    }
    levelIndex += levelGain;
    coinCount2 += coinGain;
    if (stateFlags[2] == 3 && negative) {
      dialogX = scaled;
      bonus -= scaled;
      if (bonus < 0) {
        bonus = 0;
      }
      if (Math.abs(amount) == 2000 || Math.abs(amount) == 250) {
        debugCounter = -scaled;
      }
      itemCosts[itemSlot] += -scaled;
    } else {
      dialogX = 0;
      if (stateFlags[2] == 3) {
        dialogX = 0;
      }
      bonus += scaled;
      itemCosts[itemSlot] += scaled;
    }
    if (extraSlot != -1) {
      itemCosts[extraSlot]++;
    }
  }

  /**
   * Maps an event number to an addScore call, then clamps the shared counters and may start a
   * message. Event numbers without a case (4 and 17, for example) still reach the post-processing
   * below.
   */
  public static final void handleEvent(int event) {
    int flagTwo = stateFlags[2];
    switch (event) {
      case 1:
        // Accumulates cacheHeight and pays once per 1000, keeping the remainder. With 300 per call
        // the fourth call reaches 1200, pays and leaves 200. At most one payout happens per call,
        // and cases 2, 7 and 8 work the same way.
        bulletCount += cacheHeight;
        if (bulletCount > 1000) {
          bulletCount -= 1000;
          addScore(false, 25, 2, 3, 13, 12);
        }
        break;

      case 2:
        comboTime += cacheHeight;
        if (comboTime > 1000) {
          comboTime -= 1000;
          addScore(false, 50, 3, 4, 15, 14);
        }
        break;

      case 3:
        if (player.speed > 14222) {
          // Coin gain grows by 1 for every 256 of speed above the threshold: speed 14734 gives 2.
          addScore(false, 50, 3, 1 * ((player.speed - 14222) / 256), 17, -1);
        }
        break;

      case 5:
        if (flagTwo != 3 && player.speed > 10667) {
          // Speed 11691 gives (1024>>8)*10+50 = 90.
          boostAmount = (short) ((player.speed - 10667 >> 8) * 10 + 50);
          addScore(true, boostAmount, 5, 2, 19, -1);
          playSound(19, 1);
          hasOffset = true;
          bonusTimer = 4000;
        }
        break;

      case 6:
        addScore(false, 10, 2, 1, 17, -1);
        break;

      case 7:
        if (player.speed > 0) {
          fuel += cacheHeight;
          if (fuel > 1000) {
            fuel -= 1000;
            addScore(true, 10, 2, 2, 16, -1);
          }
        }
        break;

      case 8:
        if (player.speed > 0) {
          ammo += cacheHeight;
          if (ammo > 1000) {
            ammo -= 1000;
            addScore(true, 5, 1, 1, 16, -1);
          }
        }
        break;

      case 9:
        addScore(true, 100, 2, 4, 11, 10);
        break;

      case 10:
      case 25:
        addScore(true, 50, 5, 4, 9, 8);
        break;

      case 11:
      case 12:
      case 13:
      case 14:
      case 27:
        {
          int amount = 250;
          if (event == 27) {
            amount *= -1;
            // Remapped so the message index computed below matches event 14.
            event = 14;
          }
          addScore(true, amount, 5, 15, 7, 6);
          break;
        }

      case 15:
      case 16:
        if (flagTwo != 2 && flagTwo != 3) {
          addScore(true, 250, 5, 6, 7, 6);
        }
        break;

      case 18:
      case 19:
      case 24:
        {
          int amount = 2000;
          if (event == 24) {
            amount *= -1;
          }
          addScore(true, amount, 15, 200, 5, 4);
          break;
        }

      case 20:
      case 21:
        addScore(true, 3000, 20, 200, 1, 0);
        break;

      case 22:
        addScore(true, 250, 5, 6, 3, 2);
        break;

      case 23:
        addScore(true, 2000, 15, 40, 1, 0);
        break;

      case 26:
        // The only exit before clamping, so in these modes event 26 changes nothing, not even
        // dirty.
        if (mode >= 2) {
          return;
        }
        break;
    }
    if (levelIndex > 500) {
      levelIndex = 500;
    }
    // Once comboCount is 8, coins are discarded. Below 8, whole hundreds become combo steps and
    // any remainder is dropped: 250 coins at combo 7 give 7+2, clamped to 8, with coins left at 0.
    if (comboCount >= 8) {
      coinCount2 = 0;
      comboCount = 8;
    } else if (coinCount2 >= 100) {
      coinCount2 /= 100;
      comboCount += coinCount2;
      coinCount2 = 0;
      if (comboCount > 8) {
        comboCount = 8;
      }
    }
    dirty = true;
    // Shows message event+18 when none is active (coins not positive) or the new one has a higher
    // index. Events 1 to 8 only replace a running message once coins have dropped to -3000 or
    // below. coins is reset to 1000 as the message starts.
    if (event >= 1 && (coins <= 0 || event + 19 - 1 > attempts)) {
      if (event <= 8 && coins > -3000) {
        return;
      }
      attempts = event + 19 - 1;
      coins = 1000;
    }
  }

  /**
   * Starts a 4000-unit gauge animation. Each combo step is 20 px and coins add their share of
   * another 20: combo 3 with 50 coins targets 20+40+10 = 70. When an animation is already running,
   * its target and start are kept. comboCount is decremented even from 0, leaving gaugeGap at 0.
   */
  public static final void updateGauge() {
    if (animTimer <= 0) {
      if (comboCount > 0) {
        gaugeTarget = 20 + (comboCount - 1) * 20;
        gaugeTarget += coinCount2 * 20 / 100;
      } else {
        gaugeTarget = coinCount2 * 20 / 100;
      }
      gaugeCurrent = gaugeTarget;
    }
    animTimer = 4000;
    comboCount--;
    if (comboCount > 0) {
      gaugeGap = 20 + (comboCount - 1) * 20;
    } else {
      gaugeGap = 0;
    }
  }

  public static final void updateBarRange() {
    // Stamps cooldown, which holds back message text in drawHud2 until it is no longer positive,
    // and sets a 40 px range starting at the current gauge width.
    cooldown = 1800;
    if (gaugeCurrent != 0) {
      barFrom = gaugeCurrent;
      barHigh = gaugeCurrent + 40;
    } else {
      barFrom = gaugeGap;
      barHigh = gaugeGap + 40;
    }
  }

  /**
   * Draws the bottom gauge strip (y 290 to 320) and the top bar (y 0 to 53) by clipping full
   * sprites to the changed area. While paused, everything is redrawn. Otherwise blinkTimer % 6
   * spreads updates over frames: phase 0 for the level bar, 3 for the bonus number, 4 for the dirY
   * icon and 5 for the active-slot icon.
   */
  public static final void drawHud2() {
    int blink = blinkTimer % 6;
    if (attempts != crashCount) {
      // Phase -1 disables all staggered updates in the frame when the message changes.
      blink = -1;
    }
    int flag2 = stateFlags[2];
    altMenuState.data = buttonSprites[23];
    setClipRect(0, 290, 240, 30);
    int activeSlots = 0;
    for (int slot = 0; slot < dirX; slot++) {
      if (Actor.slotStats[slot][4] > 0) {
        activeSlots++;
      }
    }
    if (animTimer > 0) {
      // Eases from gaugeTarget at animTimer 4000 to gaugeGap at 0. Halfway, with target 70 and gap
      // 40, the width is 55; only the shrinking part is overdrawn with the empty sequence.
      int eased = gaugeGap + (gaugeTarget - gaugeGap) * animTimer / 4000;
      int delta = eased - gaugeCurrent;
      if (delta < 0) {
        setClipRect(20 + eased, 306, delta * -1, 14);
        altMenuState.setSequence(2);
        altMenuState.drawFrame(120, 320);
      }
      gaugeCurrent = eased;
    } else if (gaugeCurrent != 0) {
      if (comboCount > 0) {
        gaugeGap = 20 + (comboCount - 1) * 20;
        gaugeGap += coinCount2 * 20 / 100;
      } else {
        gaugeGap = coinCount2 * 20 / 100;
      }
      altMenuState.setSequence(2);
      altMenuState.drawFrame(120, 320);
      graphics.setColor(accentColor);
      fillClippedRect(0, 305, 19, 14);
      altMenuState.setSequence(5 + comboCount);
      altMenuState.drawFrame(120, 320);
      bgmFrame = comboCount;
      if (bgmFrame < comboCount) {
        bannerHud.setSequence(3);
      }
      if (gaugeGap > 0) {
        setClipRect(20, 306, gaugeGap, 14);
        altMenuState.setSequence(4);
        altMenuState.drawFrame(120, 320);
      }
      gaugeCurrent = 0;
    }
    setClipRect(0, 290, 240, 30);
    if (!bannerHud.finished) {
      bannerHud.drawFrame(120, 320);
    }
    if (paused) {
      if (useMetric) {
        altMenuState.setSequence(1);
      } else {
        altMenuState.setSequence(0);
      }
      altMenuState.drawFrame(120, 320);
      altMenuState.setSequence(38);
      drawRightSoftkey();
      altMenuState.setSequence(2);
      altMenuState.drawFrame(120, 320);
      if (gaugeCurrent != 0) {
        graphics.setColor(accentColor);
        fillClippedRect(0, 305, 19, 14);
        altMenuState.setSequence(5 + bgmFrame);
        altMenuState.drawFrame(120, 320);
        bgmFrame = comboCount;
        setClipRect(20, 306, gaugeCurrent, 14);
        altMenuState.setSequence(4);
        altMenuState.drawFrame(120, 320);
      } else {
        graphics.setColor(accentColor);
        fillClippedRect(0, 305, 19, 14);
        altMenuState.setSequence(5 + comboCount);
        altMenuState.drawFrame(120, 320);
        bgmFrame = comboCount;
        if (comboCount > 0) {
          gaugeGap = 20 + (comboCount - 1) * 20;
          gaugeGap += coinCount2 * 20 / 100;
        } else {
          gaugeGap = coinCount2 * 20 / 100;
        }
        if (gaugeGap != 0) {
          setClipRect(20, 306, gaugeGap, 14);
          altMenuState.setSequence(4);
          altMenuState.drawFrame(120, 320);
        }
      }
      if (flag2 == 1) {
        setClipRect(0, 0, 240, 53);
        graphics.setColor(colorAccent);
        fillClippedRect(174, 0, 64, fontWidths[0][1]);
        // stateFlags[3] must be 0..2 to index prizeValues.
        drawString(new StringBuffer().append(new String(mapFlags[50])).append(" ").append(new Integer(prizeValues[stateFlags[3]]).toString()).append("$").toString(), 0, 238, 0 + fontWidths[0][1], 40);
      } else {
        setClipRect(0, 0, 240, 53);
        graphics.setColor(colorAccent);
        fillClippedRect(165, -4, 75, 20);
        drawNumberWithSuffix(bonus, 0, 240, -4, 24, 2);
      }
      setClipRect(0, 0, 240, 53);
      altMenuState.setSequence(29 + dirY);
      altMenuState.drawFrame(120, 0);
      setClipRect(0, 0, 240, 53);
      altMenuState.setSequence(28);
      altMenuState.drawFrame(120, 0);
      setClipRect(0, 0, 240, 53);
      altMenuState.setSequence(18 + activeSlots);
      altMenuState.drawFrame(120, 0);
      if (flag2 != 1 && flag2 != 3) {
        altMenuState.setSequence(15);
        altMenuState.drawFrame(120, 0);
        // Level bar width maps 0..500 to 0..90 px; 250 shows 45 px starting at x 142.
        int width = levelIndex * 90 / 500;
        if (width > 0) {
          setClipRect(142, 0, width, 53);
          altMenuState.setSequence(16);
          altMenuState.drawFrame(120, 0);
        }
      }
      if (flag2 == 2) {
        setClipRect(0, 0, 240, 53);
        drawString(new StringBuffer().append(currentLevel).append(" PTS").toString(), 0, 136, 33, 40);
      }
    } else {
      drawRightSoftkey();
      dirty = false;
      // The combo digit is redrawn only when it differs from the one drawn, and not while an
      // animation of a rising combo is running; a rise also restarts the banner at sequence 3.
      if (bgmFrame != comboCount && (animTimer < 0 || comboCount < bgmFrame)) {
        graphics.setColor(accentColor);
        fillClippedRect(0, 305, 19, 14);
        altMenuState.setSequence(5 + comboCount);
        altMenuState.drawFrame(120, 320);
        if (bgmFrame < comboCount) {
          bannerHud.setSequence(3);
        }
        bgmFrame = comboCount;
      }
      if (animTimer <= 0) {
        int target;
        if (comboCount > 0) {
          target = 20 + (comboCount - 1) * 20 + coinCount2 * 20 / 100;
        } else {
          target = coinCount2 * 20 / 100;
        }
        // Paints only the difference: growing from 40 to 70 clips x 60, width 30, with the filled
        // sequence, and shrinking repaints the empty one.
        int delta = target - gaugeGap;
        if (delta > 0) {
          setClipRect(20 + gaugeGap, 306, delta, 14);
          altMenuState.setSequence(4);
          altMenuState.drawFrame(120, 320);
        } else if (delta < 0) {
          setClipRect(20 + target, 306, delta * -1, 14);
          altMenuState.setSequence(2);
          altMenuState.drawFrame(120, 320);
        }
        gaugeGap = target;
      }
      setClipRect(0, 0, 240, 237);
      if (flag2 != 1 && bonus != carSpeed && blink == 3) {
        graphics.setColor(colorAccent);
        fillClippedRect(165, -4, 75, 20);
        drawNumberWithSuffix(bonus, 0, 240, -4, 24, 2);
      }
      if (dirFacing != dirY && blink == 4) {
        graphics.setColor(colorAccent);
        fillClippedRect(0, 0, 44, 31);
        altMenuState.setSequence(29 + dirY);
        altMenuState.drawFrame(120, 0);
      }
      if (activeSlots != pendingEvent && blink == 5) {
        graphics.setColor(colorAccent);
        fillClippedRect(59, 3, 17, 17);
        altMenuState.setSequence(18 + activeSlots);
        altMenuState.drawFrame(120, 0);
      }
      if (flag2 != 1 && flag2 != 3 && prevRpm != levelIndex && blink == 0) {
        // prevRpm is the level value last drawn, so only the strip between the old and new widths
        // is repainted.
        int fromX = prevRpm * 90 / 500 + 142;
        int toX = levelIndex * 90 / 500 + 142;
        if (prevRpm < levelIndex && toX - fromX > 0) {
          setClipRect(fromX, 0, toX - fromX, 53);
          altMenuState.setSequence(16);
          altMenuState.drawFrame(120, 0);
        }
        if (prevRpm != levelIndex && fromX - toX > 0) {
          setClipRect(toX, 0, fromX - toX, 53);
          graphics.setColor(colorAccent);
          fillClippedRect(142, 16, 20, 15);
          fillClippedRect(162, 19, 72, 12);
          altMenuState.setSequence(15);
          altMenuState.drawFrame(120, 0);
        }
      }
    }
    if ((flag2 == 0 || flag2 == 1 || flag2 == 2 || flag2 == 3) && attempts != crashCount) {
      setClipRect(0, 0, 240, 53);
      graphics.setColor(colorAccent);
      if (flag2 == 2) {
        fillClippedRect(0, 34, 185, 21);
      } else {
        fillClippedRect(0, 34, 240, 21);
      }
      if (coins > 0) {
        // Message indices start at 19, so the value 18 set when coins run out hides all text.
        if (attempts >= 19 && cooldown <= 0) {
          if (flag2 == 2) {
            drawText(mapFlags[attempts], 0, 120, 32, 17);
          } else {
            String text = new String(mapFlags[attempts]);
            if (flag2 == 1 && attempts == 44) {
              // The value is ten times the remaining distance; 50 shows as "500 M", or as "545 Y"
              // after the yards factor.
              int timeLeft = (arrayLength - player.position + bonusBase) * 1000 / 100;
              if (!useMetric) {
                // metres to yards
                timeLeft = timeLeft * 109 / 100;
              }
              String text2 = new StringBuffer().append(text).append(" ").append(timeLeft).toString();
              if (useMetric) {
                text = new StringBuffer().append(text2).append(" M").toString();
              } else {
                text = new StringBuffer().append(text2).append(" Y").toString();
              }
            }
            drawString(text, 0, 120, 32, 17);
          }
        }
      } else {
        attempts = 18;
        debugCounter = 0;
      }
    }
    // currentWorld catches up only on phase 5, so the points text is repainted every frame until
    // then.
    if (flag2 == 2 && currentLevel != currentWorld) {
      setClipRect(0, 0, 240, 53);
      graphics.setColor(colorAccent);
      fillClippedRect(81, 18, 55, 14);
      drawString(new StringBuffer().append(currentLevel).append(" PTS").toString(), 0, 136, 33, 40);
    }
    // Caching the drawn values on their own phases is what makes the comparisons above detect
    // changes.
    crashCount = attempts;
    if (blink == 0) {
      prevRpm = levelIndex;
    }
    if (blink == 3) {
      carSpeed = bonus;
    }
    if (blink == 4) {
      dirFacing = dirY;
    }
    if (blink == 5) {
      pendingEvent = activeSlots;
    }
    if (blink == 5) {
      currentWorld = currentLevel;
    }
  }

  /**
   * Rule set 2 points: kind 3 gives 1. Kind 1 gives 2 when its slot's stat 6 is 0..2, and 1
   * otherwise. currentLevel is a byte, so it wraps past 127.
   */
  public static final void awardPoints(Actor actor) {
    if (actor.kind == 3) {
      currentLevel++;
    } else if (actor.kind == 1) {
      int level = Actor.slotStats[actor.slot][6] + 1;
      if (level >= 1 && level <= 3) {
        currentLevel += 2;
      } else {
        currentLevel++;
      }
    }
  }

  /**
   * Picks the event for a contact. Only contacts made by kind 0 score. A destroyed other gives the
   * large events, and a living one is split by kind, state, rpmLimit and a distance of 1400. A
   * kind 0 other touched by another actor under rule set 2 sends event 17, which only runs
   * handleEvent's common post-processing.
   */
  public static final void onContact(Actor actor, Actor other) {
    int flagTwo = stateFlags[2];
    if (actor.kind == 0) {
      if (other.getHealth() <= 0) {
        if (flagTwo == 3) {
          if (other.slot == 0) {
            handleEvent(24);
          } else {
            handleEvent(23);
          }
        } else {
          if (flagTwo == 2) {
            awardPoints(other);
          }
          if (other.kind == 3) {
            handleEvent(20);
          } else if (other.kind == 1) {
            handleEvent(18);
          }
        }
      } else if (other.kind == 2) {
        if (flagTwo == 3) {
          handleEvent(25);
        } else {
          handleEvent(10);
        }
      } else if (other.kind == 1) {
        if (flagTwo == 3) {
          if (other.slot == 0) {
            handleEvent(27);
          } else {
            handleEvent(22);
          }
        } else if (other.state == 1) {
          if (rpmLimit < 800) {
            handleEvent(12);
          } else {
            handleEvent(11);
          }
        } else if (other.distance < 1400) {
          handleEvent(13);
        } else {
          handleEvent(14);
        }
      } else if (other.kind == 3) {
        if (other.distance < 1400) {
          handleEvent(15);
        } else {
          handleEvent(16);
        }
      } else {
        handleEvent(9);
      }
    } else if (other.kind == 0 && flagTwo == 2) {
      handleEvent(17);
    }
  }

}
