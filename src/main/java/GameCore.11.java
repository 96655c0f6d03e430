/*
 * Draws and drives several menu screens on a 176×204 canvas: a three-price shop, a stage list with
 * a sliding banner, a car picker with colour swatches, a two-choice detail screen and an upgrade
 * browser, plus entry methods that prime them. All state lives in static fields, so each draw
 * method shares selection, counters, caches and flags with the others. Each draw pass repaints
 * only what needsRedraw, fullRedraw, refreshDetails or transitionStep mark as stale, then reads
 * keys, updates selection and either sets nextScreen and calls openNextScreen or calls
 * closeScreen. Choices persist in savedSelection, so a screen opened again starts on the last
 * pick.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

// Panneau de jeu principal — logique, rendu, boucle.
public final class GameCore extends FullCanvas implements Runnable {
  /**
   * The draw methods set this to backgroundSprite just before each background drawSprite call and
   * back to null right after, so the switch lasts only for that one call.
   */
  public static Animation activeSprite;
  public static Graphics graphics;
  public static int frameCounter;
  public static long startTime;
  public static long lastFrameTime;
  public static int transitionStep;
  public static boolean fullRedraw;
  public static boolean secondaryFlag;
  public static int tickCount;
  public static int frameDelay;
  public static int gameMode;
  public static int selection;
  public static int subSelection;
  public static int level;
  public static boolean isMenuMode;
  public static boolean refreshDetails;
  /**
   * Slot 0 holds the car, 1 the stage, 3 the shop row and 4+category each upgrade category's slot.
   * Slot 4 also holds the car's colour on the car screen, so colour and category 0 share it. Slot
   * 2 is compared with 3 to choose the screen after a stage.
   */
  public static int[] savedSelection;
  public static int[] levelTypes;
  /**
   * Per car, [0][6] is the colour count and [33][i] the colour values, and row 1+category*4+slot
   * keeps an upgrade's text index in [0] and its price in thousands in [1]. The code treats 65535
   * in [0] as an empty slot.
   */
  public static int[][][] carData;
  public static String[] carInfo;
  public static boolean useAltLabels;
  public static int money;
  public static int unlockedCars;
  public static int unlockedStages;
  public static int points;
  /**
   * One bit mask per car, with bit category*4+slot set when owned; category 2, slot 3 is bit 11,
   * and 8 categories of 4 slots fill all 32 bits.
   */
  public static int[] ownedUpgrades;
  /**
   * Bit i set makes car i's neighbour icon blink; it is cleared when that car is left or
   * confirmed.
   */
  public static int newCarFlags;
  public static int newStageFlags;
  /**
   * Same bit layout as ownedUpgrades; a set bit makes that upgrade row blink while idle.
   */
  public static int[] newUpgradeFlags;
  public static short currentId;
  public static Animation iconSprite;
  public static char[][] texts;
  public static int anchorX;
  public static int anchorY;
  public static int areaWidth;
  public static int areaHeight;
  public static int cursorX;
  public static int cursorY;
  public static int offsetX;
  public static int offsetY;
  public static int scrollX;
  public static int scrollY;
  public static byte[] stageTextIndex;
  public static int[] stagePrices;
  public static int[] carPrices;
  public static int[] shopPrices;
  public static byte[][] carResources;
  public static int textWidth;
  public static int textHeight;
  public static int textStyle;
  public static String[] upgradeLabels;
  /**
   * Cleared after a frame with no selection change, so later frames skip the static parts.
   */
  public static boolean needsRedraw;
  public static int previousSelection;
  public static Animation backgroundSprite;
  public static int counter;
  public static int scratch;
  public static int scratchCar;
  public static int lowerItem;
  public static int upperItem;
  /**
   * Every branch here acts on a negative entry, so a negative value is what the code takes as a
   * press of that key index.
   */
  public static byte[] keyStates;
  public static int nextScreen;
  public static boolean forceStageRedraw;

  public static final void drawShopMenu() {
    // Starts from the full-screen clip; later steps narrow it only where a repaint can stay local.
    setClip(0, 0, 176, 204);
    if (needsRedraw) {
      graphics.setColor(0);
      fillClippedRect(0, 0, 176, 6);
      fillClippedRect(0, 181, 176, 24);
      // Same row as the last frame would need no background; on a change only the 70–136 band that
      // holds the three price rows is restored.
      if (previousSelection != selection) {
        setClip(0, 70, 176, 66);
      }
      activeSprite = backgroundSprite;
      drawSprite((short) 69, 0, 88, 93, 0, 0);
      activeSprite = null;
      setClip(0, 0, 176, 204);
      drawHighlightLine(0, 190);
      drawChoiceLabels(83, 87);
    }
    // The row highlight is painted only while no slide runs, so it doesn't trail a moving banner.
    if (transitionStep < 1 && needsRedraw) {
      drawRowSelection(27, 78, 22, true);
    }
    textStyle = 0;
    drawChars(texts[34], 71, 88, 49, 17);
    if (transitionStep > 0 || needsRedraw) {
      counter = 0;
      while (counter < 3) {
        if (counter == selection) {
          textStyle = 2;
        } else {
          textStyle = 0;
        }
        // Row y is 78+22*counter, so the rows sit at 78, 100 and 122, matching the 22-pixel pitch
        // of drawRowSelection above.
        drawString(new StringBuffer().append("").append(shopPrices[counter]).append(" $").toString(), 71,
            38 + rowOffset(counter), 78 + 22 * counter + 0, 6);
        counter++;
      }
    }
    // Recording the row before navigation lets the next test see whether the key moved it.
    previousSelection = selection;
    counter = handleKeyNavigation(3, 3);
    if (previousSelection != selection) {
      needsRedraw = true;
    } else if (transitionStep < 0) {
      needsRedraw = false;
    }
    // A positive result confirms the row, which is kept in savedSelection[3] before leaving; a
    // negative one backs out.
    if (counter > 0) {
      nextScreen = 11;
      savedSelection[3] = selection;
      openNextScreen();
      return;
    }
    if (counter < 0) {
      closeScreen();
    }
  }

  /**
   * Primes a full repaint: fullRedraw and transitionStep 0 make the next draw pass redraw
   * everything, and resetMenuState runs before nextScreen is set.
   */
  public static final void enterRoundState() {
    needsRedraw = true;
    iconSprite.animationId = 70;
    resetMenuState();
    nextScreen = 18;
    transitionStep = 0;
    fullRedraw = true;
  }

  public static final void drawResultMenu() {
    setClip(0, 0, 176, 204);
    // && binds tighter than ||, so "needsRedraw && transitionStep <= 0" is one term; any other
    // term alone forces the frame and separators to be redrawn.
    if (forceStageRedraw || transitionStep == 7 || fullRedraw || needsRedraw && transitionStep <= 0) {
      graphics.setColor(0);
      fillClippedRect(0, 0, 176, 8);
      fillClippedRect(0, 191, 176, 13);
      activeSprite = backgroundSprite;
      drawSprite((short) 69, 0, 88, 93, 0, 0);
      activeSprite = null;
      drawHighlightLine(0, 190);
      // A -1 second label hides the confirm choice, since locked stages can't be entered.
      if (selection < unlockedStages) {
        drawChoiceLabels(83, 87);
      } else {
        drawChoiceLabels(83, -1);
      }
      drawHighlightLine(0, 9);
      drawHighlightLine(0, 43);
      drawHighlightLine(0, 168);
      drawHighlightLine(0, 180);
    }
    // Idle banner: an unlocked stage shows sprite 90+stage and a locked one shows its price text
    // in the 11–42 band instead.
    if (transitionStep < 0 && needsRedraw || forceStageRedraw) {
      setClip(0, 11, 176, 31);
      if (selection >= unlockedStages) {
        fillClippedRect(0, 11, 176, 31);
        String priceText = new StringBuffer().append(new String(texts[93])).append(" ").append(stagePrices[selection])
            .append(" $").toString();
        textStyle = 0;
        drawString(priceText, 71, 88, 24, 3);
      } else {
        drawSprite((short) (90 + selection), 0, 0, -9, 0, 0);
      }
    } else if (transitionStep >= 0) {
      // Slide between the banners of the previous and the next stage
      if (isMenuMode) {
        // The 31-pixel banner band is split by counter. With transitionStep 4, counter = 124/8 =
        // 15, so the upper clip is 15 rows high and the lower 16; selection 7 wraps its upper
        // neighbour to 0.
        counter = transitionStep * 31 / 8;
        upperItem = selection == 7 ? 0 : selection + 1;
        lowerItem = selection;
      } else {
        // The split runs the other way here: transitionStep 4 gives counter 31-15 = 16, and
        // selection 0 wraps its lower neighbour to 7.
        counter = 31 - transitionStep * 31 / 8;
        upperItem = selection;
        lowerItem = selection == 0 ? 7 : selection - 1;
      }
      // Each half gets its own clip, so the two banners can overlap in y without painting over
      // each other.
      setClip(0, 11, 176, counter);
      if (upperItem >= unlockedStages) {
        fillClippedRect(0, 11, 176, counter);
        String priceText = new StringBuffer().append(new String(texts[93])).append(" ").append(stagePrices[upperItem])
            .append(" $").toString();
        textStyle = 0;
        drawString(priceText, 71, 88, 11 + counter / 2 - 2, 3);
      } else {
        drawSprite((short) (90 + upperItem), 0, 0, -40 + counter, 0, 0);
      }
      setClip(0, 11 + counter, 176, 31 - counter);
      if (lowerItem >= unlockedStages) {
        fillClippedRect(0, 11 + counter, 176, 31 - counter);
        String priceText = new StringBuffer().append(new String(texts[93])).append(" ").append(stagePrices[lowerItem])
            .append(" $").toString();
        textStyle = 0;
        drawString(priceText, 71, 88, 11 + counter / 2 + 15 - 2, 3);
      } else {
        // The banner's y follows counter, so it moves down as counter grows and shows a different
        // strip each step.
        drawSprite((short) (90 + lowerItem), 0, 0, 11 + counter - 20, 0, 0);
      }
    }
    setClip(0, 0, 176, 204);
    textStyle = 2;
    if (needsRedraw || forceStageRedraw) {
      drawChars(texts[127 + selection], 71, 172, 42, 10);
    }
    // Same full-repaint terms as the frame test above, minus forceStageRedraw: the list, money and
    // text lines repaint only on full frames.
    if (transitionStep == 7 || fullRedraw || needsRedraw && transitionStep <= 0) {
      drawRowSelection(12, 56, 15, selection < unlockedStages);
      textStyle = 0;
      drawString(new String(new StringBuffer().append(money).append(" $").toString()), 73, 176, 182, 24);
      // The difficulty text index is 80 plus the stage's stageTextIndex entry.
      scratch = 80 + stageTextIndex[selection];
      textStyle = 0;
      String difficultyText;
      drawString(difficultyText = new StringBuffer().append(new String(texts[151])).append(" : ")
          .append(new String(texts[scratch])).toString(), 72, 6, 170, 20);
      if (useAltLabels) {
        scratch = 135 + selection;
      } else {
        scratch = 143 + selection;
      }
      String modeText = new StringBuffer().append(new String(texts[152])).append(" : ")
          .append(new String(texts[scratch])).toString();
      textStyle = 0;
      drawString(modeText, 72, 170, 170, 24);
      // Showing a stage clears its new-flag, so it stops blinking from the next frame on.
      if ((newStageFlags & 1 << selection) != 0) {
        newStageFlags &= ~(1 << selection);
      }
      counter = 0;
      while (counter < 8) {
        scratch = counter == selection && counter < unlockedStages ? counter + 8 : counter;
        // frameCounter & 2 flips every two frames, making the new-stage icon blink.
        if ((newStageFlags & 1 << counter) != 0 && (frameCounter & 2) != 0) {
          iconSprite.animationId = 70;
          iconSprite.setGroup(14);
          iconSprite.advance(13, 56 + 16 * counter);
        }
        String label;
        if (counter < unlockedStages) {
          label = new String(texts[119 + counter]);
        } else {
          // Locked stages get a "~ " prefix and start 9 pixels further left, keeping the name text
          // aligned with unlocked rows.
          label = new StringBuffer().append("~ ").append(new String(texts[119 + counter])).toString();
        }
        if (counter < unlockedStages) {
          textStyle = 0;
        } else {
          textStyle = 1;
        }
        // The selected style overrides the locked style, so the cursor stays visible on a locked
        // stage.
        if (counter == selection) {
          textStyle = 2;
        }
        drawString(label, 71, 23 - (counter < unlockedStages ? 0 : 9), 56 + 15 * counter + 0, 6);
        counter++;
      }
      if (selection < unlockedStages) {
        iconSprite.setGroup(15 + selection);
        iconSprite.advance(170, 59);
      }
    }
    previousSelection = selection;
    scratch = selection;
    counter = handleKeyNavigation(8, 3);
    if (previousSelection != selection) {
      needsRedraw = true;
    } else if (transitionStep < 0) {
      needsRedraw = false;
    }
    // Confirming works only on an unlocked stage; savedSelection[2] equal to 3 sends it to screen
    // 41 rather than 11.
    if (counter > 0 && selection < unlockedStages) {
      savedSelection[1] = selection;
      if (savedSelection[2] == 3) {
        nextScreen = 41;
      } else {
        nextScreen = 11;
      }
      newStageFlags &= ~(1 << selection);
      openNextScreen();
      return;
    }
    if (counter < 0) {
      System.gc();
      closeScreen();
      return;
    }
    // Key 1 or 2 starts an 8-step slide; isMenuMode records which one, and the slide branch above
    // uses it to pick which neighbour enters.
    if (keyStates[1] < 0 || keyStates[2] < 0) {
      transitionStep = 8;
      System.gc();
      if (keyStates[1] < 0) {
        isMenuMode = true;
        return;
      }
      isMenuMode = false;
    }
  }

  /**
   * loadCarData runs before selection and subSelection are restored from savedSelection slots 0
   * and 4.
   */
  public static final void enterLevelSelect() {
    needsRedraw = true;
    loadCarData();
    selection = savedSelection[0];
    subSelection = savedSelection[4];
    resetMenuState();
    nextScreen = 12;
  }

  public static final void drawLevelSelect() {
    setClip(0, 0, 176, 204);
    if (needsRedraw) {
      activeSprite = backgroundSprite;
      drawSprite((short) 69, 0, 88, 101, 0, 0);
      activeSprite = null;
      graphics.setColor(0);
      fillClippedRect(0, 0, 176, 42);
      fillClippedRect(0, 191, 176, 13);
      drawHighlightLine(0, 190);
      if (selection < unlockedCars) {
        drawChoiceLabels(83, 87);
      } else {
        drawChoiceLabels(83, -1);
      }
      drawHighlightLine(0, 15);
      drawHighlightLine(0, 32);
      drawHighlightLine(0, 42);
      drawHighlightLine(0, 74);
      drawHighlightLine(0, 125);
      drawHighlightLine(0, 180);
      graphics.setColor(2894892);
      fillClippedRect(0, 44, 176, 29);
    }
    // One 26×6 swatch per colour, 8 pixels apart, for carData[selection][0][6] colours. The chosen
    // one gets a white (16777215) outline and the rest black. Locked cars show none.
    if ((needsRedraw || previousSelection != subSelection) && selection < unlockedCars) {
      // Colour swatches of the selected car
      counter = 0;
      while (counter < carData[selection][0][6]) {
        graphics.setColor(carData[selection][33][counter]);
        fillClippedRect(130, 44 + 8 * counter, 26, 6);
        if (counter == subSelection) {
          graphics.setColor(16777215);
        } else {
          graphics.setColor(0);
        }
        graphics.drawRect(130, 44 + 8 * counter, 25, 5);
        counter++;
      }
    }
    if (needsRedraw) {
      textStyle = 0;
      if (selection < unlockedCars) {
        // Locked cars show their price where unlocked ones show their name.
        drawChars(texts[94 + selection], 71, 22, 23, 6);
      } else {
        drawString(new StringBuffer().append(new String(texts[93])).append(" ").append(carPrices[selection])
            .append(" $").toString(), 71, 22, 23, 6);
      }
    }
    if (needsRedraw || previousSelection != subSelection) {
      drawCarSprites(selection, 58, 58);
    }
    if (needsRedraw) {
      if (selection < unlockedCars) {
        iconSprite.animationId = (short) (14 + selection);
        iconSprite.setGroup(0);
        iconSprite.advance(0, 24);
      }
      iconSprite.animationId = 70;
      // The neighbour icons wrap over ten cars: selection 0 shows car 9 to the left and selection
      // 9 shows car 0 to the right.
      counter = selection == 0 ? 9 : selection - 1;
      // An icon is drawn when it isn't new, or when it is new and in the on phase of the two-frame
      // blink.
      if ((newCarFlags & 1 << counter) != 0 && (frameCounter & 2) != 0 || (newCarFlags & 1 << counter) == 0) {
        // Tint 2 marks a locked neighbour and tint 0 an unlocked one; tint is reset to 0
        // afterwards so later icons aren't affected.
        iconSprite.tint = (byte) (counter < unlockedCars ? 0 : 2);
        iconSprite.setGroup(0);
        iconSprite.advance(10, 58);
      }
      scratch = selection == 9 ? 0 : selection + 1;
      if ((newCarFlags & 1 << scratch) != 0 && (frameCounter & 2) != 0 || (newCarFlags & 1 << scratch) == 0) {
        iconSprite.tint = (byte) (scratch < unlockedCars ? 0 : 2);
        iconSprite.setGroup(1);
        iconSprite.advance(108, 58);
      }
      iconSprite.tint = 0;
      // carInfo is a cache filled by updateCarInfo on demand; changing car nulls it so the stats
      // are rebuilt.
      if (carInfo[0] == null) {
        updateCarInfo(selection);
      }
      textStyle = 0;
      counter = 0;
      while (counter < 3) {
        scratch = 104 + counter;
        // With useAltLabels off, label text 107 is replaced by 108.
        if (scratch == 107 && !useAltLabels) {
          scratch++;
        }
        drawChars(texts[scratch], 72, 116, 86 + 10 * counter, 10);
        drawString(carInfo[0 + counter], 72, 119, 86 + 10 * counter, 6);
        counter++;
      }
      textStyle = 0;
      drawString(new String(new StringBuffer().append(money).append(" $").toString()), 73, 176, 182, 24);
    }
    previousSelection = subSelection;
    // Without key 3 or 4 pressed the car stays; keys 1 and 2 cycle colours, 9 leaves, 7 or 8
    // confirm.
    if (keyStates[3] >= 0 && keyStates[4] >= 0) {
      if (keyStates[1] < 0) {
        if (selection >= unlockedCars) {
          return;
        }
        // Colours wrap: with 3 colours, going back from 0 gives 2, and going on from 2 in the
        // branch below gives 0.
        subSelection = subSelection == 0 ? carData[selection][0][6] - 1 : subSelection - 1;
        savedSelection[4] = subSelection;
        savedSelection[0] = selection;
        loadPackEntry("/MENU.pak", 0 + selection, carResources[selection][0]);
        return;
      }
      if (keyStates[2] < 0) {
        if (selection >= unlockedCars) {
          return;
        }
        subSelection = subSelection == carData[selection][0][6] - 1 ? 0 : subSelection + 1;
        savedSelection[4] = subSelection;
        savedSelection[0] = selection;
        return;
      }
      if (keyStates[7] >= 0 && keyStates[8] >= 0) {
        // On leaving, a saved car that is still locked falls back to car 0, so the saved choice is
        // always an unlocked car.
        if (keyStates[9] < 0) {
          if (savedSelection[0] >= unlockedCars) {
            savedSelection[0] = 0;
          }
          scratch = 0;
          while (scratch < carResources[selection].length) {
            scratch++;
          }
          System.gc();
          closeScreen();
          switchTrack(3, 1);
          return;
        }
        needsRedraw = false;
        return;
      }
      if (selection >= unlockedCars) {
        return;
      }
      // Confirming leads to screen 15 when the current level's type is 7, otherwise to 13, and
      // clears the car's new-flag.
      if (levelTypes[level - 1] == 7) {
        nextScreen = 15;
      } else {
        nextScreen = 13;
      }
      newCarFlags &= ~(1 << selection);
      saveSelection();
      openNextScreen();
      switchTrack(3, 1);
      return;
    }
    // Keys 3 or 4 change car; the current car is saved only if unlocked, and its new-flag is
    // cleared since it has been seen.
    if (selection < unlockedCars) {
      savedSelection[0] = selection;
      savedSelection[4] = subSelection;
      saveSelection();
    }
    if ((newCarFlags & 1 << selection) != 0) {
      newCarFlags &= ~(1 << selection);
    }
    scratch = 0;
    while (scratch < carResources[selection].length) {
      scratch++;
    }
    if (keyStates[3] < 0) {
      // Key 3 steps back and key 4 forward, wrapping over cars 0–9.
      selection = selection == 0 ? 9 : selection - 1;
    } else {
      selection = selection == 9 ? 0 : selection + 1;
    }
    // The new car is saved even when locked; the exit branch resets it to 0.
    savedSelection[0] = selection;
    loadCarData();
    subSelection = savedSelection[4];
    needsRedraw = true;
    counter = 0;
    // Nulling every carInfo entry makes the next repaint call updateCarInfo for the new car.
    while (counter < carInfo.length) {
      carInfo[counter] = null;
      counter++;
    }
    System.gc();
  }

  /**
   * Primes a full repaint of screen 14 after resetMenuState.
   */
  public static final void enterOptions() {
    needsRedraw = true;
    resetMenuState();
    nextScreen = 14;
  }

  public static final void drawItemDetail() {
    if (needsRedraw) {
      setClip(0, 0, 176, 204);
      activeSprite = backgroundSprite;
      drawSprite((short) 69, 0, 88, 101, 0, 0);
      activeSprite = null;
      graphics.setColor(0);
      fillClippedRect(0, 0, 176, 42);
      fillClippedRect(0, 191, 176, 13);
      drawHighlightLine(0, 190);
      drawChoiceLabels(83, 87);
      drawHighlightLine(0, 15);
      drawHighlightLine(0, 32);
      drawHighlightLine(0, 42);
      drawHighlightLine(0, 74);
      drawHighlightLine(0, 125);
      drawHighlightLine(0, 180);
      graphics.setColor(2894892);
      fillClippedRect(0, 44, 176, 29);
      // The car comes from savedSelection[0], because selection on this screen is the two-row menu
      // cursor.
      drawCarSprites(savedSelection[0], 78, 58);
      iconSprite.animationId = (short) (14 + savedSelection[0]);
      iconSprite.setGroup(0);
      iconSprite.advance(0, 24);
      textStyle = 0;
      drawChars(texts[94 + savedSelection[0]], 71, 22, 23, 6);
    }
    // When the menu row changes, only the 126–180 band is restored and its two rows redrawn.
    if (needsRedraw || previousSelection != selection) {
      setClip(0, 126, 176, 54);
      activeSprite = backgroundSprite;
      drawSprite((short) 69, 0, 88, 101, 0, 0);
      activeSprite = null;
      setClip(0, 0, 176, 204);
      drawRowSelection(39, 136, 18, true);
      counter = 0;
      while (counter < 2) {
        if (counter == selection) {
          textStyle = 2;
        } else {
          textStyle = 0;
        }
        // Texts 109 and 110 form the rows at y 138 and 156, 18 pixels apart.
        drawChars(texts[109 + counter], 71, 50, 138 + 18 * counter, 6);
        counter++;
      }
    }
    if (needsRedraw) {
      if (carInfo[0] == null) {
        updateCarInfo(savedSelection[0]);
      }
      textStyle = 0;
      counter = 0;
      while (counter < 3) {
        scratch = 104 + counter;
        if (scratch == 107 && !useAltLabels) {
          scratch++;
        }
        drawChars(texts[scratch], 72, 116, 86 + 10 * counter, 10);
        drawString(carInfo[0 + counter], 72, 119, 86 + 10 * counter, 6);
        counter++;
      }
      textStyle = 0;
      drawString(new String(new StringBuffer().append(money).append(" $").toString()), 73, 176, 182, 24);
    }
    previousSelection = selection;
    counter = handleKeyNavigation(2, 3);
    // needsRedraw clears whenever the row stays the same, with no slide check as the other screens
    // have.
    if (previousSelection == selection) {
      needsRedraw = false;
    }
    if (counter > 0) {
      // Row 0 leads to screen 15 and row 1 to 41.
      switch (selection) {
        case 0:
          nextScreen = 15;
          break;
        case 1:
          nextScreen = 41;
          break;
        default:
          break;
      }
      openNextScreen();
      return;
    }
    if (counter < 0) {
      closeScreen();
    }
  }

  /**
   * A fresh upgradeLabels array forces the labels to be rebuilt. transitionStep 7 with fullRedraw
   * and refreshDetails makes the first pass paint everything. subSelection comes from
   * savedSelection[4].
   */
  public static final void enterSubMenu() {
    upgradeLabels = new String[4];
    resetMenuState();
    subSelection = savedSelection[4];
    isMenuMode = false;
    refreshDetails = true;
    nextScreen = 16;
    transitionStep = 7;
    fullRedraw = true;
  }

  public static final void drawSubMenu() {
    setClip(0, 0, 176, 204);
    // On frames without a full repaint only the 95–138 band holding the upgrade rows gets its
    // background back.
    if (transitionStep != 7 && !fullRedraw && !refreshDetails) {
      setClip(0, 95, 176, 43);
      activeSprite = backgroundSprite;
      drawSprite((short) 69, 0, 88, 100, 0, 0);
      activeSprite = null;
    } else {
      activeSprite = backgroundSprite;
      drawSprite((short) 69, 0, 88, 101, 0, 0);
      activeSprite = null;
    }
    setClip(0, 0, 176, 204);
    if (transitionStep == 7 || fullRedraw || refreshDetails) {
      graphics.setColor(0);
      fillClippedRect(0, 0, 176, 22);
      fillClippedRect(0, 191, 176, 13);
      drawHighlightLine(0, 190);
      // The second choice label shows only for level type 13, matching the key-8 action below.
      if (levelTypes[level - 1] == 13) {
        drawChoiceLabels(83, 89);
      } else {
        drawChoiceLabels(83, -1);
      }
      drawHighlightLine(0, 22);
      drawHighlightLine(0, 54);
      drawHighlightLine(0, 62);
      drawHighlightLine(0, 79);
      drawHighlightLine(0, 93);
      drawHighlightLine(0, 141);
      drawHighlightLine(0, 180);
      graphics.setColor(2894892);
      fillClippedRect(0, 24, 176, 29);
      drawCarSprites(savedSelection[0], 78, 38);
      iconSprite.animationId = (short) (14 + savedSelection[0]);
      iconSprite.setGroup(0);
      iconSprite.advance(0, 10);
      textStyle = 0;
      drawChars(texts[94 + savedSelection[0]], 71, 22, 9, 6);
      iconSprite.animationId = 70;
      // Upgrade category icons: selected, available or empty
      counter = 0;
      // Category icons sit 22 pixels apart from x 11. Tint 0 marks the open category, 1 one with
      // upgrades, and 2 one whose first slot is 65535.
      while (counter < 8) {
        if (counter == selection) {
          iconSprite.tint = 0;
        } else if (carData[savedSelection[0]][counter * 4 + 1 + 0][0] != 65535) {
          iconSprite.tint = 1;
        } else {
          iconSprite.tint = 2;
        }
        iconSprite.setGroup(4 + counter);
        iconSprite.advance(11 + counter * 22, 71);
        counter++;
      }
      iconSprite.tint = 0;
      iconSprite.setGroup(0);
      iconSprite.advance(21, 87);
      textStyle = 2;
      drawChars(texts[111 + selection], 71, 24, 87, 6);
      iconSprite.setGroup(1);
      // The marker after the category title is placed with textWidth, so it depends on the value
      // the title's text call leaves there.
      iconSprite.advance(24 + textWidth + 3, 87);
      textStyle = 0;
      // Labels are built once per category and stop at the first 65535 slot. Owned slots show
      // their name; others show texts[93] and the price times 1000, so a stored 5 reads "5000 $".
      if (upgradeLabels[0] == null && carData[savedSelection[0]][selection * 4 + 1 + 0][0] != 65535) {
        upgradeLabels = new String[4];
        counter = 0;
        while (counter < 4) {
          scratch = carData[savedSelection[0]][selection * 4 + 1 + counter][0];
          if (scratch == 65535) {
            break;
          }
          scratchCar = savedSelection[0];
          if ((ownedUpgrades[scratchCar] & 1 << selection * 4 + counter) != 0) {
            if (texts != null) {
              if (texts[scratch] != null) {
                upgradeLabels[counter] = new String(texts[scratch]);
              }
            } else {
              upgradeLabels[counter] = "";
            }
          } else {
            scratch = carData[savedSelection[0]][selection * 4 + 1 + counter][1] * 1000;
            upgradeLabels[counter] = new StringBuffer().append(new String(texts[93])).append(" ").append(scratch)
                .append(" $").toString();
          }
          counter++;
        }
      }
    }
    // The highlight box behind the chosen slot is drawn only once transitionStep drops below 1.
    if (transitionStep < 1) {
      graphics.setColor(16095010);
      measureString(upgradeLabels[subSelection], 72);
      fillClippedRect(13, 95 + 11 * subSelection, textWidth + 4, textHeight - 4);
    }
    counter = 0;
    while (counter < 4 && upgradeLabels[counter] != null) {
      // New upgrades blink only while idle; during a slide every label is drawn.
      if (transitionStep >= 0 || (frameCounter & 2) == 0
          || (newUpgradeFlags[savedSelection[0]] & 1 << selection * 4 + counter) == 0) {
        drawString(upgradeLabels[counter], 72, 14 + rowOffset(counter), 96 + 11 * counter + 0, 20);
      }
      counter++;
    }
    graphics.setColor(16095010);
    measureString(upgradeLabels[subSelection], 72);
    // The underline uses the size measureString set for the chosen label, 11 pixels per row from y
    // 95.
    graphics.drawLine(13, 95 + 11 * subSelection + textHeight - 5, 14 + textWidth + 2,
        95 + 11 * subSelection + textHeight - 5);
    if (transitionStep == 7 || fullRedraw || refreshDetails) {
      if (carInfo[0] == null) {
        updateCarInfo(savedSelection[0]);
      }
      // The per-row offsets space the four stat rows unevenly: y = 138+10*i+offset gives 140, 149,
      // 159 and 168.
      int[] rowOffsets = {2, 1, 1, 0};
      counter = 0;
      while (counter < 4) {
        if (104 + counter == 107 && !useAltLabels) {
          drawChars(texts[counter + 104 + 1], 72, 82, 138 + 10 * counter + 0 + rowOffsets[counter], 24);
        } else {
          drawChars(texts[counter + 104], 72, 82, 138 + 10 * counter + 0 + rowOffsets[counter], 24);
        }
        counter++;
      }
      counter = 0;
      while (counter < 4) {
        drawString(carInfo[0 + counter], 72, 85, 138 + 10 * counter + 0 + rowOffsets[counter], 20);
        counter++;
      }
      textStyle = 0;
      drawString(new String(new StringBuffer().append(money).append(" $").toString()), 73, 176, 182, 24);
    }
    graphics.setColor(0);
    fillClippedRect(0, 0, 1, 2);
    refreshDetails = false;
    // No input is read while a slide runs.
    if (transitionStep >= 0) {
      return;
    }
    // Keys 3, 4 and 7 not pressed: keys 1 and 2 move between slots; 8 and 9 leave.
    if (keyStates[3] >= 0 && keyStates[4] >= 0 && keyStates[7] >= 0) {
      if (keyStates[1] >= 0 && keyStates[2] >= 0) {
        // Key 8 acts only for level type 13, saving and moving to screen 41; for other types it
        // does nothing.
        if (keyStates[8] < 0) {
          if (levelTypes[level - 1] == 13) {
            nextScreen = 41;
            saveSelection();
            openNextScreen();
            switchTrack(3, 1);
            return;
          }
        } else if (keyStates[9] < 0) {
          saveSelection();
          closeScreen();
          switchTrack(3, 1);
        }
        return;
      }
      scratch = savedSelection[0];
      // Move between the owned upgrades of the current category
      if (keyStates[1] < 0) {
        // Going back from slot 0, or onto an unowned slot, wraps to the highest slot that is both
        // filled and owned, found by counting down from 3.
        if (subSelection <= 0 || (ownedUpgrades[scratch] & 1 << selection * 4 + subSelection - 1) == 0) {
          subSelection = 3;
          while (carData[savedSelection[0]][selection * 4 + 1 + subSelection][0] == 65535
              || (ownedUpgrades[scratch] & 1 << selection * 4 + subSelection) == 0) {
            subSelection--;
          }
        } else {
          subSelection--;
        }
      } else {
        if (keyStates[2] >= 0) {
          return;
        }
        // Going forward needs the next slot to exist, be filled and be owned; otherwise the cursor
        // wraps to slot 0.
        if (subSelection < 3 && carData[savedSelection[0]][selection * 4 + 1 + subSelection + 1][0] != 65535
            && (ownedUpgrades[scratch] & 1 << selection * 4 + subSelection + 1) != 0) {
          subSelection++;
        } else {
          subSelection = 0;
        }
      }
      // The slot is stored per category, so switching categories and back restores it, and its
      // new-flag is cleared.
      savedSelection[4 + selection] = subSelection;
      newUpgradeFlags[scratch] &= ~(1 << selection * 4 + subSelection);
      refreshDetails = true;
      counter = 0;
      while (counter < carInfo.length) {
        carInfo[counter] = null;
        counter++;
      }
      System.gc();
      return;
    }
    // Move to the previous or next category that has upgrades
    if (keyStates[3] < 0) {
      selection = selection == 0 ? 7 : selection - 1;
      while (carData[savedSelection[0]][selection * 4 + 1 + 0][0] == 65535) {
        selection = selection == 0 ? 7 : selection - 1;
      }
    } else {
      selection = selection == 7 ? 0 : selection + 1;
      while (carData[savedSelection[0]][selection * 4 + 1 + 0][0] == 65535) {
        selection = selection == 7 ? 0 : selection + 1;
      }
    }
    // Each category gets its saved slot back; transitionStep 8 starts the slide. Nulling carInfo
    // and upgradeLabels forces both to be rebuilt for the new category.
    subSelection = savedSelection[4 + selection];
    transitionStep = 8;
    counter = 0;
    while (counter < carInfo.length) {
      carInfo[counter] = null;
      counter++;
    }
    counter = 0;
    while (counter < 4) {
      upgradeLabels[counter] = null;
      counter++;
    }
    System.gc();
  }

  /**
   * Primes a full repaint of screen 22 after resetMenuState.
   */
  public static final void enterPause() {
    needsRedraw = true;
    resetMenuState();
    nextScreen = 22;
  }
}
