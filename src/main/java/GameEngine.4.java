/*
 * Shared static state and helpers for a canvas-based driving game. The menu code keeps a stack of
 * contexts and cursor positions so sub-menus can be entered and left. Sine and cosine come from a
 * 16.16 fixed-point polynomial that is baked into a 256-step lookup table. Each car's part choices
 * are packed into one int per car type and turned into the stat texts shown on screen. Collisions
 * are sorted into numbered events, and `onEvent` turns each event into score, bonus time,
 * wanted-level progress, per-event statistics and an on-screen message.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameEngine extends Canvas implements Runnable, PlayerListener {
  static int alpha = 255;
  static Graphics g;
  static int gameState;
  static long startTime;
  static long lastTime;
  static int frameDelta;
  static int scrollBase;
  static boolean paused;
  static boolean running;
  static int frameCount = 0;
  static int menuX;
  static int menuY;
  static int menuIndex;
  static int menuScroll;
  static int menuDepth;
  static boolean menuBack;
  static boolean soundEnabled;
  /**
   * Index 0 is the car type and 2 the game mode, and `onEvent` and `onCollision` treat mode 3
   * differently. Indices 4 to 11 hold one part choice (0..3) per group, filled by
   * `decodePartBits`.
   */
  static int[] carSettings;
  static int[] menuContextStack;
  static int[] menuIndexStack;
  static int[][][] carStats;
  static String[] menuTexts;
  static Image[] menuImages;
  static int loadStep;
  static int[] eventStats;
  static boolean metricUnits;
  static int unlockedCars;
  /**
   * One int per car type holding eight 4-bit groups, each with a single set bit marking the chosen
   * part; see `encodePartBits`.
   */
  private static int[] bestTimes;
  static int bonusTime;
  private static int wantedProgress;
  static int score;
  static int doubleScoreTimer;
  static int wantedLevel;
  private static int speedingTimer;
  private static int brakingTimer;
  private static int flyingLowTimer;
  private static int flyingMedTimer;
  /**
   * `onEvent` sets this to 1000 when a message is shown, and reads values down to -3000 to hold
   * back the frequent events 1 to 5.
   */
  static int eventMessageTimer;
  static int eventMessageId;
  static byte eventRepeatCount;
  static int eventTimer;
  static int crashTimer;
  static boolean crashed;
  static short crashBonus;
  static Animation[] animations;
  static Image[][] frameImages;
  private static byte[][] spriteData;
  private static short[] sinTable;
  static AnimationPlayer textPlayer;
  static AnimationPlayer iconPlayer;
  static byte takedownCount;
  static int wantedBarTarget;
  static int wantedBarStart;
  /**
   * Bar units: wanted level 0 covers 0..9 and each higher level adds 11, as computed in
   * `dropWantedLevel`.
   */
  static int wantedBarValue;
  static int wantedBarTimer;
  static int wantedBarFrom;
  static int wantedBarTo;
  static short[][] fontMetrics;
  static byte[][] textData;
  private static byte[][] slotSprites;
  static byte[][] slotExtras;
  static byte[] slotFlags;
  static Car player;
  static int impactSpeed;
  private static String[] engineLayouts = {"V", "I", "L"};
  /**
   * Sprite ids per car type, in the order `loadCarParts` walks them: body, fixed part, then the
   * two optional parts.
   */
  static byte[][] partSlotIds = {{56, 57, 58, 59}, {60, 61, 62, 63}, {64, 65}, {66, 67, 68, 69}, {70, 71, 72, 73},
      {74, 75, 76, 77}, {78, 79, 80}, {82, 81}, {84, 83}, {85, 86}};
  // pi in 16.16 fixed point
  static int fixedPi = 205887;
  private static int fixedHalfPi = 205887 / 2;
  /**
   * Entries 1 to 14 are read by the input helpers, and a negative value counts as pressed.
   */
  static byte[] keyStates;
  static int menuContext;
  static int wantedDropTimer;

  // loads (true) or releases (false) the sprites bound to the slots
  private static void updateSlotSprites(boolean load) {
    // On load, a first pass loads each missing sprite and drops its raw data. A second pass builds
    // an animation at index slot + 5, and a third pass releases the sprites and discards the slot
    // table. After a load `slotSprites` is null, so any further call needs it set again first.
    int[] colors = new int[1];
    if (load) {
      for (int slot = 0; slot < slotSprites.length; slot++) {
        if (slotSprites[slot] != null) {
          byte spriteId = slotSprites[slot][1];
          if (frameImages[spriteId][0] == null) {
            loadSprite(spriteId, 0, 1);
            spriteData[spriteId] = null;
          }
        }
      }
      System.gc();
    }
    for (int slot = 0; slot < slotSprites.length; slot++) {
      if (slotSprites[slot] != null) {
        byte animId = slotSprites[slot][0];
        byte spriteId = slotSprites[slot][1];
        byte color = slotSprites[slot][2];
        if (load) {
          colors[0] = color;
          // Sprite 102 is built with 3 layers and every other sprite with 5.
          int layers = 5;
          if (spriteId == 102) {
            layers = 3;
          }
          createAnimation(slot + 5, animId, colors, layers);
        } else {
          unloadSprite(spriteId, true, -1);
          setAnimation(animId, null);
        }
        // Extra animations are only torn down here (flag bit 2 set and a non-negative id); loading
        // never creates them in this method.
        if ((slotFlags[slot] & 2) != 0 && slotExtras[slot] != null) {
          byte extraAnimId = slotExtras[slot][0];
          byte extraSpriteId = slotExtras[slot][1];
          if (extraAnimId >= 0 && !load) {
            unloadSprite(extraSpriteId, false, 0);
            setAnimation(extraAnimId, null);
          }
        }
      }
    }
    if (load) {
      for (int slot = 0; slot < slotSprites.length; slot++) {
        if (slotSprites[slot] != null) {
          byte spriteId = slotSprites[slot][1];
          if (frameImages[spriteId][0] != null) {
            releaseSprite(spriteId);
          }
          slotSprites[slot] = null;
        }
      }
      slotSprites = null;
    }
    System.gc();
  }

  // mixes two RGB colors, amount is the weight of the first one (0..255)
  static final int blendColor(int color1, int color2, int amount) {
    // Only the top end is clamped, so amount must not be negative. Example: red 0xFF0000 blended
    // with blue 0x0000FF at 128 gives red 255*128/255 = 128 and blue 255*127/255 = 127, which is
    // 0xFF80007F with opaque alpha.
    if (amount > 255) {
      amount = 255;
    }
    return 0xff000000
        | (((color1 >> 16 & 0xff) * amount / 255 + (color2 >> 16 & 0xff) * (255 - amount) / 255) << 16)
        | (((color1 >> 8 & 0xff) * amount / 255 + (color2 >> 8 & 0xff) * (255 - amount) / 255) << 8)
        | ((color1 & 0xff) * amount / 255 + (color2 & 0xff) * (255 - amount) / 255);
  }

  // 16.16 fixed point multiplication
  static int fixedMul(int a, int b) {
    // The product is widened to long before shifting, so values that overflow int midway still
    // work. Example: 2.0 (131072) times 1.5 (98304) gives 196608, which is 3.0.
    return (int) (((long) a * b) >> 16);
  }

  // polynomial sine approximation, angle in 16.16 radians (0..2*pi)
  static int fixedSin(int angle) {
    int sign = 1;
    // Symmetry folds the angle into 0..pi/2 and records the sign. Angles in (pi, 3pi/2] become
    // angle - pi, and angles above 3pi/2 become 2pi - angle, both negated.
    if (angle > fixedHalfPi && angle <= fixedPi) {
      angle = fixedPi - angle;
    } else if (angle > fixedPi && angle <= fixedPi + fixedHalfPi) {
      angle -= fixedPi;
      sign = -1;
    } else if (angle > fixedPi + fixedHalfPi) {
      angle = (fixedPi << 1) - angle;
      sign = -1;
    }
    int square = fixedMul(angle, angle);
    // Evaluates x*(1 + x^2*(-c3 + c5*x^2)) in Horner form, with c3 = 10882/65536 (about 1/6) and
    // c5 = 498/65536.
    return sign * fixedMul(fixedMul(fixedMul(498, square) - 10882, square) + 65536, angle);
  }

  // 256 steps per full turn, extra entries cover the cosine offset
  private static void initSinTable() {
    try {
      sinTable = new short[320];
      for (int i = 0; i < 320; i++) {
        // Entry i stands for i*2pi/256. For example, i = 64 gives 102943, which equals
        // `fixedHalfPi`, so the polynomial runs unfolded.
        int angle = (i * fixedPi << 1) / 256;
        // The 16.16 result is divided by 32, so 1.0 is stored as 2048. Entry 64 holds about 2048.
        sinTable[i] = (short) ((fixedSin(angle) >> 4) / 2);
      }
    } catch (Exception e) {}
    System.gc();
  }

  static final int cos(int angle) {
    // Adding 64 shifts by a quarter turn, and masking with 0xff wraps into 0..255. For example,
    // cos(0) reads entry 64 and returns about 4096, since the entry is doubled.
    return sinTable[((angle << 8 >> 8) + 64) & 0xff] << 1;
  }

  static final int sin(int angle) {
    // The index is the low 24 bits of angle, sign-extended, so the caller must pass an angle
    // already inside the table (0..319). The result is scaled so 4096 means 1.0.
    return sinTable[angle << 8 >> 8] << 1;
  }

  static final void drawSeparator(int x, int y) {
    g.setColor(0);
    // Black lines just above and below the separator image at row y.
    g.drawLine(0, y - 1, 128, y - 1);
    drawImage(frameImages[3][0], 0, y, 20);
    g.drawLine(0, y + 1, 128, y + 1);
  }

  static final void drawMenuHighlight(int x, int y, int lineHeight, boolean showIcon) {
    g.setColor(0);
    // The bar is centred on the selected row's middle at y + 1 + lineHeight*menuIndex, and is the
    // font height plus 2 tall across the full 128-pixel width.
    fillClippedRect(0, y + 1 + lineHeight * menuIndex - fontMetrics[0][1] / 2, 128, fontMetrics[0][1] + 2);
    drawImage(frameImages[4][0], x, y + 1 + lineHeight * menuIndex - fontMetrics[0][1] / 2, 20);
    drawImage(frameImages[4][0], x, y + 1 + lineHeight * menuIndex + fontMetrics[0][1] / 2, 20);
    if (showIcon) {
      iconPlayer.animation = animations[3];
      iconPlayer.setSequence(1);
      iconPlayer.draw(x, y + 1 + lineHeight * menuIndex);
    }
  }

  static final void drawMenuBar(int y, int lineHeight) {
    g.setColor(0);
    // Outline of height equal to the font height, then a fill one pixel inside it, both at the
    // selected row.
    g.drawRect(12, y + 1 + lineHeight * menuIndex - fontMetrics[0][1] / 2, 104, fontMetrics[0][1]);
    g.setColor(2043745);
    g.fillRect(13, y + 2 + lineHeight * menuIndex - fontMetrics[0][1] / 2, 103, fontMetrics[0][1] - 1);
  }

  // -1 hides the soft key on that side
  static final void drawSoftKeys(int rightText, int leftText) {
    iconPlayer.animation = animations[3];
    // Soft-key labels are drawn with `animations[1]`, and the lines at the end put `textPlayer`
    // back to `animations[0]` for later text.
    textPlayer.animation = animations[1];
    textPlayer.frame = 0;
    if (rightText != -1) {
      iconPlayer.setSequence(3);
      iconPlayer.draw(127, 159);
      drawText(textData[rightText], 1, 119, 158, 40);
    }
    if (leftText != -1) {
      iconPlayer.setSequence(2);
      iconPlayer.draw(1, 159);
      drawText(textData[leftText], 1, 8, 158, 36);
    }
    textPlayer.animation = animations[0];
    textPlayer.frame = 0;
  }

  static final boolean anyKeyPressed() {
    // Index 0 is never checked.
    for (int i = 1; i < 15; i++) {
      if (keyStates[i] < 0) {
        return true;
      }
    }
    return false;
  }

  static final void clearKeys() {
    for (int i = 1; i < 15; i++) {
      keyStates[i] = 0;
    }
  }

  // returns 1 on select, -1 on back, 0 otherwise
  static final int handleMenuInput(int itemCount, int soundFlags) {
    // Only one key is acted on per call, in this order: key 1 moves up, key 2 moves down, keys 7
    // or 8 select, and key 9 goes back. Up and down wrap: with 5 items, up from 0 lands on 4.
    if (keyStates[1] < 0) {
      menuIndex = menuIndex == 0 ? itemCount - 1 : menuIndex - 1;
      return 0;
    }
    if (keyStates[2] < 0) {
      menuIndex = menuIndex == itemCount - 1 ? 0 : menuIndex + 1;
      return 0;
    }
    if (keyStates[7] >= 0 && keyStates[8] >= 0) {
      if (keyStates[9] < 0) {
        // Bit 2 of `soundFlags` plays the back sound and bit 1 plays the select sound.
        if ((soundFlags & 2) != 0) {
          playSound(3, 1);
        }
        return -1;
      }
      return 0;
    }
    if ((soundFlags & 1) != 0) {
      playSound(3, 1);
    }
    return 1;
  }

  static final void enterSubMenu() {
    textPlayer.animation = animations[0];
    textPlayer.frame = 0;
    if (menuTexts != null) {
      for (int i = 0; i < menuTexts.length; i++) {
        menuTexts[i] = null;
      }
    }
    if (menuImages != null) {
      for (int i = 0; i < menuImages.length; i++) {
        menuImages[i] = null;
      }
    }
    // Saves the cursor at the current depth, then records `menuContext` at the new depth, so the
    // caller sets `menuContext` to the sub-menu before calling. `menuTexts` keeps its array, with
    // only its entries cleared.
    menuIndexStack[menuDepth] = menuIndex;
    menuImages = null;
    menuBack = false;
    menuIndex = 0;
    menuScroll = 0;
    menuDepth++;
    menuContextStack[menuDepth] = menuContext;
    System.gc();
  }

  static final void leaveSubMenu() {
    if (menuTexts != null) {
      for (int i = 0; i < menuTexts.length; i++) {
        menuTexts[i] = null;
      }
    }
    if (menuImages != null) {
      for (int i = 0; i < menuImages.length; i++) {
        menuImages[i] = null;
      }
    }
    menuImages = null;
    menuBack = true;
    menuIndex = 0;
    menuScroll = 0;
    // Requires `menuDepth` > 0. Restores the parent's context and its cursor row, and sets
    // `menuBack` so `getMenuScrollY` scrolls the other way.
    menuContextStack[menuDepth] = 0;
    menuDepth--;
    menuContext = menuContextStack[menuDepth];
    menuIndex = menuIndexStack[menuDepth];
    System.gc();
  }

  static final int getMenuScrollY(int rows) {
    if (menuBack) {
      int offset;
      // When going back the offset is scrollBase - 1 - rows, clamped at 0, and negated. Example:
      // rows 3 and `scrollBase` 10 give 6, so -120.
      if ((offset = -rows + (scrollBase - 1)) < 0) {
        offset = 0;
      }
      return -offset * 20;
    }
    int offset;
    // When entering the offset is rows - 7 + scrollBase - 1, clamped at 0, in 20-pixel steps.
    // Example: rows 3 and `scrollBase` 10 give 5, so 100.
    if ((offset = rows - 7 + (scrollBase - 1)) < 0) {
      offset = 0;
    }
    return offset * 20;
  }

  // each car keeps its chosen parts as 8 groups of 4 bits
  static void decodePartBits() {
    int carType = carSettings[0];
    // Set bit i gives group i/4 the value i%4. Example: 0x21 sets group 0 to 0 (bit 0) and group 1
    // to 1 (bit 5). If a group has several bits the highest wins, and a group with none keeps its
    // old value.
    for (int i = 0; i < 32; i++)
      if ((bestTimes[carType] & (1 << i)) != 0)
        carSettings[4 + (i / 4)] = i % 4;
  }

  static void encodePartBits() {
    int carType = carSettings[0];
    for (int i = 0; i < 8; i++) {
      int cpv = carSettings[i + 4];
      // Clears the group's 4 bits and sets bit cpv. cpv must be 0..3 or the bit lands in the next
      // group. Example: `carSettings[5]` = 2 sets bit 6.
      bestTimes[carType] &= ~(15 << (i << 2));
      bestTimes[carType] |= 1 << ((i << 2) + cpv);
    }
  }

  static final void loadCarParts() {
    try {
      int carType = carSettings[0];
      for (int part = 0; part < partSlotIds[carType].length; part++) {
        if (part == 0) {
          int color;
          // Locked car types use the default body color from `carStats`; unlocked ones use the
          // chosen value in `carSettings[4]`.
          if (carType >= unlockedCars) {
            color = carStats[carType][0][6];
          } else {
            color = carSettings[4];
          }
          loadSprite(partSlotIds[carType][part], color, 1);
        } else if (part == 1) {
          loadSprite(partSlotIds[carType][part], 0, 1);
        } else if (part == 2 && carSettings[7] != 0) {
          loadSprite(partSlotIds[carType][part], carSettings[7] - 1, 1);
        } else if (part == 3 && carSettings[6] != 0) {
          loadSprite(partSlotIds[carType][part], carSettings[6] - 1, 1);
        }
      }
    } catch (Exception e) {
    }
  }

  static final void updateCarStatTexts(int carType) {
    int speedBonus = 0;
    int powerBonus = 0;
    int accelBonus = 0;
    int weightBonus = 0;
    if (carType < unlockedCars) {
      for (int part = 1; part < 8; part++) {
        int choice = carSettings[part + 4];
        int upgrade;
        // Each part's options take four rows after row 0, so choice c of part p is row 4p + 1 + c,
        // and column 2 holds the packed upgrade.
        if ((upgrade = carStats[carSettings[0]][(part << 2) + 1 + choice][2]) != 0) {
          // upper 3 bits hold the kind of upgrade, the rest its value
          int kind = (upgrade & 0xe000) >> 13;
          // Lower 13 bits are a percentage. Example: 0x2005 is kind 1 with value 5, adding 5% to
          // speed and power.
          int value = upgrade & ~0xe000;
          if (kind == 0) {
            accelBonus -= value / 2;
            powerBonus += value;
          } else if (kind == 1) {
            speedBonus += value;
            powerBonus += value;
          } else if (kind == 2) {
            weightBonus += value;
            accelBonus += value / 2;
          } else if (kind == 3) {
            weightBonus -= value;
            accelBonus -= value / 2;
          }
        }
      }
      // Each bonus is a percentage of the base stat. Example: base 200 with +5 gives 200 + 10 =
      // 210.
      int speed = carStats[carType][0][0] + carStats[carType][0][0] * speedBonus / 100;
      int power = carStats[carType][0][3] + carStats[carType][0][3] * powerBonus / 100;
      int accel = carStats[carType][0][4] + carStats[carType][0][4] * accelBonus / 100;
      int weight = carStats[carType][0][5] + carStats[carType][0][5] * weightBonus / 100;
      if (!metricUnits) {
        // Converts km/h to mph with integer math. Example: 210*62139/100000 = 130.
        speed = speed * 62139 / 100000;
      }
      menuTexts[0] = speed + (metricUnits ? " KM/H" : " MPH");
      menuTexts[1] = engineLayouts[carStats[carType][0][2]] + carStats[carType][0][1] + " " + power + " HP";
      menuTexts[2] = weight + " KG";
      // Acceleration is kept in tenths of a second, so 57 is shown as "5,7 S".
      menuTexts[3] = accel / 10 + "," + accel % 10 + " S";
      return;
    }
    // Locked cars hide all four stats; `menuTexts` must have at least four entries.
    menuTexts[0] = "????";
    menuTexts[1] = "????";
    menuTexts[2] = "????";
    menuTexts[3] = "????";
  }

  static final void drawCar(int carType, int x, int y) {
    // Uses `animations[carType + 5]`, the same offset `updateSlotSprites` uses when it creates
    // slot animations. Layers are drawn base first, then the optional part from `carSettings[6]`,
    // the variant from `carSettings[5]`, and the optional part from `carSettings[7]`.
    iconPlayer.animation = animations[carType + 5];
    iconPlayer.setSequence(0);
    iconPlayer.draw(x, y);
    if (carSettings[6] != 0) {
      iconPlayer.setSequence(5);
      iconPlayer.draw(x, y);
    }
    iconPlayer.setSequence(2 + carSettings[5]);
    iconPlayer.draw(x, y);
    if (carSettings[7] != 0) {
      iconPlayer.setSequence(6);
      iconPlayer.draw(x, y);
    }
  }

  private static void addEventScore(boolean canLose, int points, int bonus, int progress, int statIndex, int countIndex) {
    // Points are doubled while `doubleScoreTimer` runs. Bonus time and wanted progress are always
    // added, whatever the mode.
    int amount = points * (doubleScoreTimer > 0 ? 2 : 1);
    bonusTime += bonus;
    wantedProgress += progress;
    // In mode 3, events marked `canLose` subtract, and score stays at least 0. A negative points
    // value such as -250 therefore raises the score by 250, or by 500 while doubled.
    if (carSettings[2] == 3 && canLose) {
      if ((score -= amount) < 0) {
        score = 0;
      }
      if (Math.abs(points) != 2000) {
        Math.abs(points);
      }
      eventStats[statIndex] -= amount;
    } else {
      score += amount;
      eventStats[statIndex] += amount;
    }
    // `countIndex` -1 means the event has no counter slot.
    if (countIndex != -1) {
      eventStats[countIndex]++;
    }
  }

  static final void onEvent(int event) {
    int mode = carSettings[2];
    switch (event) {
      case 1:
        // Continuous events add `frameDelta` and pay once per full second, keeping the remainder.
        // Example: at 300 ms frames the fourth frame reaches 1200, pays, and leaves 200.
        if ((flyingLowTimer += frameDelta) > 1000) {
          flyingLowTimer -= 1000;
          addEventScore(false, 25, 2, 3, 13, 12);
        }
        break;
      case 2:
        if ((flyingMedTimer += frameDelta) > 1000) {
          flyingMedTimer -= 1000;
          addEventScore(false, 50, 3, 4, 15, 14);
        }
        break;
      case 3:
        addEventScore(false, 10, 2, 1, 17, -1);
        break;
      case 4:
        if (player.speed > 0 && (speedingTimer += frameDelta) > 1000) {
          speedingTimer -= 1000;
          addEventScore(true, 10, 2, 2, 16, -1);
        }
        break;
      case 5:
        if (player.speed > 0 && (brakingTimer += frameDelta) > 1000) {
          brakingTimer -= 1000;
          addEventScore(true, 5, 1, 1, 16, -1);
        }
        break;
      case 6:
        if (player.speed > 14222) {
          // Progress grows by 1 per 256 speed units above 14222. Example: speed 16782 adds 10.
          addEventScore(false, 50, 3, 1 * ((player.speed - 14222) / 256), 17, -1);
        }
        break;
      case 8:
        if (mode != 3 && player.speed > 10667) {
          // Example: speed 13227 gives (2560 >> 8)*10 + 50 = 150 points. It also starts a 4000 ms
          // crash state.
          crashBonus = (short) (((player.speed - 10667) >> 8) * 10 + 50);
          addEventScore(true, crashBonus, 5, 2, 19, -1);
          playSound(17, 1);
          crashed = true;
          crashTimer = 4000;
        }
        break;
      case 9:
        addEventScore(true, 100, 2, 4, 11, 10);
        break;
      case 10:
      case 25:
        addEventScore(true, 50, 5, 4, 9, 8);
        break;
      case 11:
      case 12:
      case 13:
      case 14:
      case 27:
        {
          int points = 250;
          if (event == 27) {
            points = -250;
            // Event 27 scores like event 14 with negative points, and is then shown as event 14.
            event = 14;
          }
          addEventScore(true, points, 5, 15, 7, 6);
          break;
        }
      case 15:
      case 16:
        addEventScore(true, 250, 5, 6, 7, 6);
        break;
      case 18:
      case 19:
      case 24:
        {
          int points = 2000;
          if (event == 24) {
            points = -2000;
          }
          addEventScore(true, points, 15, 200, 5, 4);
          break;
        }
      case 20:
      case 21:
        addEventScore(true, 3000, 20, 200, 1, 0);
        break;
      case 22:
        addEventScore(true, 250, 5, 6, 3, 2);
        break;
      case 23:
        addEventScore(true, 2000, 15, 40, 1, 0);
        break;
      case 26:
        // Returns before the caps and the message once the repeat count reaches 2.
        if (eventRepeatCount >= 2) {
          return;
        }
        break;
      default:
        break;
    }
    // Bonus time is capped at 500.
    if (bonusTime > 500) {
      bonusTime = 500;
    }
    if (wantedLevel >= 8) {
      wantedProgress = 0;
      wantedLevel = 8;
    } else if (wantedProgress >= 100) {
      // Whole hundreds of progress become levels and the rest is discarded. Example: progress 250
      // adds 2 levels and leaves 0. Level is capped at 8.
      wantedProgress /= 100;
      wantedLevel += wantedProgress;
      wantedProgress = 0;
      if (wantedLevel > 8) {
        wantedLevel = 8;
      }
    }
    // show the event message unless a more important one is still visible
    if (event >= 1 && (eventMessageTimer <= 0 || event + 19 - 1 > eventMessageId)) {
      // Events 1 to 5 show only once the message timer is at -3000 or below.
      if (event <= 5 && eventMessageTimer > -3000) {
        return;
      }
      eventMessageId = event + 19 - 1;
      eventMessageTimer = 1000;
    }
  }

  static final void dropWantedLevel() {
    // Captures the bar's current position only when no drop is already running. Example: level 3
    // with progress 50 gives 9 + 22 + 5 = 36.
    if (wantedDropTimer <= 0) {
      if (wantedLevel > 0) {
        wantedBarValue = 9 + (wantedLevel - 1) * 11 + wantedProgress * 11 / 100;
      } else {
        wantedBarValue = wantedProgress * 9 / 100;
      }
      wantedBarStart = wantedBarValue;
    }
    wantedDropTimer = 4000;
    if (--wantedLevel > 0) {
      // The target is the start of the new level, or 0 once the level reaches 0.
      wantedBarTarget = 9 + (wantedLevel - 1) * 11;
      return;
    }
    wantedBarTarget = 0;
  }

  static final void startWantedBarAnim() {
    wantedBarTimer = 1800;
    if (wantedBarStart != 0) {
      wantedBarFrom = wantedBarStart;
      // Animates over 22 units, two levels' worth, from the captured start, or from the target
      // when the start is 0.
      wantedBarTo = wantedBarStart + 22;
      return;
    }
    wantedBarFrom = wantedBarTarget;
    wantedBarTo = wantedBarTarget + 22;
  }

  static final void countTakedown(Car car) {
    if (car.type != 3) {
      if (car.type != 1) {
        return;
      }
      int rank;
      // Type 1 cars whose model rank is 1..3 count twice, other type 1 cars and type 3 cars count
      // once, and all other types add nothing.
      if ((rank = Car.modelData[car.model][6] + 1) >= 1 && rank <= 3) {
        takedownCount += 2;
        return;
      }
    }
    takedownCount++;
  }

  static final void onCollision(Car car, Car other) {
    int mode = carSettings[2];
    // When the first car has type 0, the event depends on whether the other car still has health,
    // its type, the mode, and its direction, age or impact speed.
    if (car.type == 0) {
      if (other.getHealth() > 0) {
        if (other.type == 2) {
          if (mode == 3) {
            onEvent(25);
            return;
          }
          onEvent(10);
          return;
        }
        if (other.type == 1) {
          if (mode == 3) {
            if (other.model == 0) {
              onEvent(27);
              return;
            }
            onEvent(22);
            return;
          }
          if (other.direction == 1) {
            // Same-direction hits are split at an `impactSpeed` of 800, and other hits at an age
            // of 1400.
            if (impactSpeed < 800) {
              onEvent(12);
              return;
            }
            onEvent(11);
            return;
          }
          if (other.age < 1400) {
            onEvent(13);
            return;
          }
          onEvent(14);
          return;
        }
        if (other.type == 3) {
          if (other.age < 1400) {
            onEvent(15);
            return;
          }
          onEvent(16);
          return;
        }
        onEvent(9);
        return;
      }
      // The other car has no health left. In mode 3 the event depends on model 0; in mode 2 the
      // hit also counts as a takedown.
      if (mode == 3) {
        if (other.model == 0) {
          onEvent(24);
          return;
        }
        onEvent(23);
        return;
      }
      if (mode == 2) {
        countTakedown(other);
      }
      if (other.type == 3) {
        onEvent(20);
        return;
      }
      // Types other than 1 and 3 raise no event here.
      if (other.type == 1) {
        onEvent(18);
        return;
      }
    } else if (other.type == 0 && mode == 2) {
      // Event 17 has no scoring case, so it only runs the caps and message logic in `onEvent`.
      onEvent(17);
    }
  }
}
