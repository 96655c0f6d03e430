/*
 * Runs the game on a MIDP Canvas and keeps the shared state and static helpers for drawing, screen
 * shake, random numbers, traffic spawning and saving settings. The run thread repaints and
 * services repaints on each pass until currentEvent becomes -1. paint stores the Graphics in the
 * static graphics field and calls update, so every static draw helper needs paint to have run
 * first. setOffset translates the Graphics by the shake offset, so the clip helpers subtract that
 * offset to stay in screen coordinates. persistSettings packs the settings into one 96-byte record
 * of big-endian ints at fixed offsets.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas implements Runnable {
   public static SoundPlayer gameData;
   public static int[] blockOrder = new int[]{0, 2, 1, 3, 5, 4, 7, 6};
   public static Graphics graphics;
   public static int frameTick;
   public static long lastFrameTime;
   public static long currentTime;
   public static int timerSeconds;
   public static boolean frameToggle;
   public static boolean exitRequested;
   public static int frameWidth;
   public static boolean saveDisabled;
   public static boolean menuFlag;
   public static int menuIndex;
   public static int selectedItem;
   public static int menuOffset;
   public static boolean trackLoaded;
   public static int[] stateFlags;
   public static int[] eventStack;
   public static int[] buffer;
   public static String[] labels;
   public static int itemIndex;
   public static boolean gameRunning;
   public static int[] itemCosts;
   public static boolean freeRoamAllowed;
   public static boolean paused;
   public static boolean useMetric;
   public static int optionIndex;
   public static int money;
   public static int cursorX;
   public static int cursorY;
   public static int cameraX2;
   public static int[] bestScores;
   public static int timer;
   public static int bitsN;
   public static int bestDistance;
   public static int[] enemyYs;
   public static int[] achievementFlags;
   public static int trackPos;
   public static int cameraSpeed;
   public static int cameraCounter;
   public static int levelX;
   public static int playerSlot;
   public static int trackPos2;
   public static byte mode;
   public static int bonusTimer;
   public static int bonusScore;
   public static Image logoImage;
   public static int touchX;
   public static int touchY;
   public static int previousTouchX;
   public static int previousTouchY;
   public static int keyPressed;
   public static byte[] fileBuffer;
   public static String statusText;
   public static AnimPack[] buttonSprites;
   public static Image[][] frameImages;
   public static byte[][] frameData;
   public static int[] frameDelays;
   public static int[][] trackData;
   public static int[][] layerData;
   public static AnimPlayer glyphRenderer;
   public static AnimPlayer altMenuState;
   public static AnimPlayer menuHud;
   public static AnimPlayer bonusSprite;
   public static AnimPlayer dialogHud;
   public static AnimPlayer bannerHud;
   public static AnimPlayer finishSprite;
   public static int cooldown;
   public static boolean frozen;
   public static int scrollSpeed;
   public static int arrayLength;
   public static byte[][] objectTypes;
   public static byte[] objectTypeIndex;
   /**
    * Indexed by the low 11 bits of an objectKinds entry, as are objectTypeIndex and objectTypes'
    * rows.
    */
   public static short[] objectPositions;
   /**
    * The top four bits of each entry pick its role: 0x6000 spawns an object and 0x7000 can trigger
    * an event; the low 11 bits index the object tables.
    */
   public static short[] objectKinds;
   /**
    * updateTrafficSpawns scans up to and including entry 0, and checks entry 10 after the scan.
    */
   public static int[] laneOffsets;
   public static Actor[] trafficCars;
   /**
    * Scan cursor into objectKinds; it wraps from arrayLength back to 0.
    */
   public static int frameTimer;
   public static boolean suspended;
   public static int maxDifficulty;
   public static int menuItemsShown = 0;
   /**
    * Per-slot marquee state for drawScrollingImage: the source x inside the image, which can be
    * negative while the image slides in.
    */
   public static int[] messageOffsets = new int[5];
   /**
    * Per-slot countdown of calls left before the matching messageOffsets entry moves one pixel.
    */
   public static int[] messageWidths = new int[5];
   public static int blinkCounter2 = 0;
   public static boolean blinkUp = false;
   public static long lastBlinkTime = 0L;
   public static boolean blinkOn2 = false;
   /**
    * Pairs for each shake pattern p: index p*2 is the amplitude and p*2+1 is the angular speed,
    * read by updateShake.
    */
   public static byte[] stageCodes2 = new byte[]{0, 1, 4, 6, 6, 6, 6, 8};
   public static byte shakeX;
   public static byte shakeY;
   /**
    * Low three bits hold the X pattern and bits 3 to 5 the Y pattern; 0 means no shake is running.
    */
   public static byte shakeMode;
   public static short shakeDuration;
   public static short shakeElapsed;
   public static short shakePhaseX;
   public static short shakePhaseY;
   /**
    * Translation currently applied to graphics; setOffset keeps this in step so it can undo it.
    */
   public static byte offsetX = 0;
   public static byte offsetY = 0;
   /**
    * True only while the constructor runs; paint returns at once meanwhile.
    */
   private static boolean initialized;
   public static int currentEvent;
   public static int eventCounter;
   public static boolean hasFocus;
   public static Random random;
   public static int lastRandom;
   public static long frameStartTime;
   public static int animTimer;
   public static boolean animTimerRunning;
   public static int[][] cloudPositions = new int[12][2];
   public static Image[] adImages;
   public static Image[] buttonIcons;
   public static int currentSlot = 0;
   public static Image[] cursorImages2;
   /**
    * Saved as record byte 95.
    */
   public static byte bigMenu = 0;
   public static Image[] effectImages;
   public static boolean menuUp = false;
   public static boolean menuDown = false;
   public static String[] labelStrings;

   /**
    * Walks objectKinds from frameTimer up to and including laneOffsets[0], wrapping past the end.
    * The second clause handles a target that has wrapped. Example with arrayLength 100: target 10
    * and cursor 95 gives 95-10=85>50, so the scan runs 95..99, 0..10. Target 10 and cursor 11
    * stops at once.
    */
   public static final void updateTrafficSpawns() {
      while(laneOffsets[0] >= frameTimer && laneOffsets[0] - frameTimer < arrayLength / 2 || frameTimer - laneOffsets[0] > arrayLength / 2) {
         // Passing entry 0 raises mode while it is at most maxDifficulty, so mode can reach
         // maxDifficulty+1, which isStageFinished checks.
         if(frameTimer == 0 && mode <= maxDifficulty) {
            ++mode;
            bonusTimer = 5000;
         }

         short entry = objectKinds[frameTimer];
         if((entry & 0xf000) == 0x6000) {
            int spawnIndex = frameTimer;
            int objectIndex = entry & 0x7ff;
            short position = objectPositions[objectIndex];
            int type = objectTypeIndex[objectIndex] & 255;
            // objects of kind 1 and 4 are skipped at random, less often as the mode grows
            if((objectTypes[type][2] == 4 || objectTypes[type][2] == 1) && mode != maxDifficulty && randomRange(0, 5) >= mode) {
               // continue skips the increment at the loop end, so the skip path must advance and
               // wrap the cursor itself.
               ++frameTimer;
               if(frameTimer == arrayLength) {
                  frameTimer = 0;
               }
               continue;
            }

            // The object goes into the first inactive car; when every slot is active the entry is
            // passed over without a spawn.
            for(int slot = 0; slot < trafficCars.length; ++slot) {
               if(!trafficCars[slot].active) {
                  trafficCars[slot].active = true;
                  trafficCars[slot].frame = 0;
                  trafficCars[slot].speed = 0;
                  // Despawns 20 entries later, wrapped: spawnIndex 90 with arrayLength 100 gives
                  // 110-100=10.
                  trafficCars[slot].despawnIndex = spawnIndex + 20;
                  if(trafficCars[slot].despawnIndex >= arrayLength) {
                     trafficCars[slot].despawnIndex -= arrayLength;
                  }

                  trafficCars[slot].laneOffset = 0;
                  trafficCars[slot].lanePosition = position;
                  trafficCars[slot].setType(5 + type);
                  trafficCars[slot].kind = objectTypes[type][2];
                  trafficCars[slot].spawnIndex = spawnIndex;
                  break;
               }
            }
         } else if((entry & 0xf000) == 0x7000 && mode == 2 && stateFlags[2] != 3 && stateFlags[2] != 1) {
            handleEvent(5);
         }

         ++frameTimer;
         if(frameTimer == arrayLength) {
            frameTimer = 0;
         }
      }

      // After the scan, the entry at laneOffsets[10] is tested with the same condition and fires
      // handleEvent(4).
      int lastIndex = laneOffsets[10];
      if((objectKinds[lastIndex] & 0xf000) == 0x7000 && mode == 2 && stateFlags[2] != 3 && stateFlags[2] != 1) {
         handleEvent(4);
      }
   }

   /**
    * Scrolls a left-anchored image that overflows the 240-pixel width, and draws others normally.
    * The offset steps one pixel every third call (countdown 0, then 2, 1, 0). Once it passes the
    * image width it resets to -40, which gives a 40-pixel gap before the image re-enters. A second
    * copy starts 40 pixels after the first ends so the loop looks seamless.
    */
   public static void drawScrollingImage(Image image, int x, int y, int anchor, int slot) {
      int width = image.getWidth();
      int srcX;
      if((anchor & 4) != 0 && x + width > 240) {
         if(messageWidths[slot]-- == 0) {
            messageWidths[slot] = 2;
            ++messageOffsets[slot];
            if(messageOffsets[slot] >= width) {
               messageOffsets[slot] = -40;
            }
         }

         srcX = messageOffsets[slot];
         int visibleWidth = 240 - x - 2;
         // A negative offset shifts the image right by that amount and narrows the visible width
         // to match.
         if(srcX < 0) {
            visibleWidth += messageOffsets[slot];
            x -= messageOffsets[slot];
            srcX = 0;
         }

         if(visibleWidth > width - srcX) {
            visibleWidth = width - srcX;
         }

         // Example with x 10, width 300 and offset 280: visibleWidth is min(228, 20)=20, then x
         // becomes 70 and the second copy is 168 pixels wide.
         drawClippedRegion(image, srcX, 0, visibleWidth, image.getHeight(), 0, x, y, anchor);
         x += visibleWidth + 40;
         if(x < 238) {
            srcX = 238 - x;
            if(srcX > width) {
               srcX = width;
            }

            drawClippedRegion(image, 0, 0, srcX, image.getHeight(), 0, x, y, anchor);
         }

      } else {
         drawImage(image, x, y, anchor);
      }
   }

   /**
    * Offset -20 starts the image 20 pixels right of x, and a zero countdown makes the next call
    * step at once.
    */
   public static void resetScroll(int slot) {
      messageOffsets[slot] = -20;
      messageWidths[slot] = 0;
   }

   /**
    * Clears the 240x320 screen to black and centres frameImages[1][0] horizontally with its top at
    * y.
    */
   public static void drawLoadingScreen(int x, int y) {
      graphics.setColor(0);
      fillClippedRect(0, 0, 240, 320);
      drawImage(frameImages[1][0], x, y, 17);
   }

   /**
    * Slots 0 to 2 draw their adImages entry and two optional button icons taken from buttonIcons
    * at slot*2 and slot*2+1. Slot 3 draws cursorImages2[8] and up to three effectImages spaced 20
    * pixels apart. glyphRenderer is pointed at buttonSprites[1], animation 0, before the softkeys
    * draw.
    */
   public static void drawMainMenu() {
      setClipRect(0, 0, 240, 320);
      graphics.setColor(0);
      fillClippedRect(0, 0, 240, 320);
      int index;
      if(currentSlot != 3) {
         drawImage(adImages[currentSlot], 120, 15, 17);
         if(buttonIcons[currentSlot * 2] != null) {
            drawImage(buttonIcons[currentSlot * 2], 120, 255, 17);
         }

         if(buttonIcons[currentSlot * 2 + 1] != null) {
            drawImage(buttonIcons[currentSlot * 2 + 1], 120, 275, 17);
         }
      } else {
         drawImage(cursorImages2[8], 120, 5, 17);

         for(index = 0; index < 3; ++index) {
            if(effectImages[index] != null) {
               drawImage(effectImages[index], 120, 140 + index * 20, 3);
            }
         }
      }

      glyphRenderer.data = buttonSprites[1];
      glyphRenderer.animation = 0;
      drawSoftkeys(84, -1);
      if(labelStrings[currentSlot] != null && !labelStrings[currentSlot].equals("")) {
         return;
      }

   }

   /**
    * The arrows animate only on ticks where bit 1 of frameTick is set, which is two of every four
    * ticks. blinkCounter2 bounces between 0 and 12, so each arrow moves up to 6 pixels inward and
    * back.
    */
   public static void animateMenu() {
      if((frameTick & 2) != 0 && (menuItemsShown != 4112 || labelStrings[currentSlot] == null)) {
         if(blinkUp) {
            --blinkCounter2;
         } else {
            ++blinkCounter2;
         }

         if(blinkCounter2 == 0) {
            blinkUp = false;
         } else if(blinkCounter2 == 12) {
            blinkUp = true;
         }

         // Before the arrows are redrawn, the two 40x30 strips at the screen edges are cleared.
         // For slots other than 3, the slot's background image is redrawn clipped to each strip.
         if(currentSlot != 3) {
            // setColor uses only the low 24 bits, so this is black.
            graphics.setColor(-16777216);
            setClipRect(0, 145, 40, 30);
            fillClippedRect(0, 145, 40, 30);
            drawImage(adImages[currentSlot], 120, 15, 17);
            setClipRect(200, 145, 40, 30);
            fillClippedRect(200, 145, 40, 30);
            drawImage(adImages[currentSlot], 120, 15, 17);
         } else {
            graphics.setColor(-16777216);
            setClipRect(0, 145, 40, 30);
            fillClippedRect(0, 145, 40, 30);
            setClipRect(200, 145, 40, 30);
            fillClippedRect(200, 145, 40, 30);
         }

         setClipRect(0, 0, 240, 320);
         graphics.setColor(-16777216);
         // Image 1 replaces image 0 when menuUp is set or menuItemsShown equals 2052; images 2 and
         // 3 follow the same rule with menuDown and 8200.
         if(!menuUp && menuItemsShown != 2052) {
            drawImage(cursorImages2[0], 5 + (blinkCounter2 >> 1), 160, 6);
         } else {
            drawImage(cursorImages2[1], 5 + (blinkCounter2 >> 1), 160, 6);
         }

         if(!menuDown && menuItemsShown != 8200) {
            drawImage(cursorImages2[2], 235 - (blinkCounter2 >> 1), 160, 10);
         } else {
            drawImage(cursorImages2[3], 235 - (blinkCounter2 >> 1), 160, 10);
         }
      }

      drawSoftkeys(84, -1);
      if(labelStrings[currentSlot] != null && !labelStrings[currentSlot].equals("")) {
         // A non-empty label blinks every 500 ms, alternating between restoring the background
         // under it and drawing cursorImages2[7] or [9].
         if(System.currentTimeMillis() - lastBlinkTime >= 500L) {
            lastBlinkTime = System.currentTimeMillis();
            if(blinkOn2 && menuItemsShown != 4112) {
               if(currentSlot != 3) {
                  setClipRect(80, 147, 80, 26);
                  drawImage(adImages[currentSlot], 120, 15, 17);
               } else {
                  graphics.setColor(-16777216);
                  fillClippedRect(60, 250, 120, 13);
               }
            } else if(currentSlot != 3) {
               drawImage(cursorImages2[7], 120, 160, 3);
            } else {
               drawImage(cursorImages2[9], 120, 250, 17);
            }

            blinkOn2 = !blinkOn2;
         }

      }
   }

   /**
    * Packs the X pattern into bits 0 to 2 and the Y pattern into bits 3 to 5, and picks random
    * start phases from 0 to 126. The device vibrates only when vibration isn't blocked,
    * SoundPlayer isn't disabled and paused is true.
    */
   public static void startShake(int duration, int patternX, int patternY) {
      shakeDuration = (short)duration;
      shakeMode = (byte)(patternX << 0 | patternY << 3);
      shakeElapsed = 0;
      shakeX = 0;
      shakeY = 0;
      shakePhaseX = (short)randomRange(0, 127);
      shakePhaseY = (short)randomRange(0, 127);
      if(!isVibrationBlocked()) {
         if(!SoundPlayer.disabled && paused) {
            Display.getDisplay(GloftASP2.instance).vibrate(shakeDuration);
         }
      }
   }

   /**
    * Resetting to a zero offset with setOffset removes any shake translation still on graphics.
    */
   public static void stopShake() {
      shakeMode = 0;
      shakeElapsed = 0;
      shakeX = 0;
      shakeY = 0;
      if(!isVibrationBlocked()) {
         Display.getDisplay(GloftASP2.instance).vibrate(0);
      }

      setOffset(shakeX, shakeY);
   }

   /**
    * Does nothing while frozen or suspended, or when no shake is running. The angle advances 256
    * steps per second times the pattern speed, plus the random phase, and is wrapped to 0..255 for
    * sinLookup.
    */
   public static void updateShake(int elapsed) {
      if(frozen) {
         return;
      }

      if(suspended) {
         return;
      }

      if(shakeMode != 0) {
         if(shakeElapsed > shakeDuration) {
            shakeMode = 0;
            return;
         }

         int phase = (shakeElapsed << 8) / 1000;
         int patternX = (shakeMode & 7) >> 0;
         int patternY = (shakeMode & 0x38) >> 3;
         int angleX = phase * stageCodes2[patternX * 2 + 1] + shakePhaseX;
         int angleY = phase * stageCodes2[patternY * 2 + 1] + shakePhaseY;
         int wrappedX = angleX & 255;
         int wrappedY = angleY & 255;
         // amplitude fades out over the shake duration (10-bit fixed point)
         int decay = (shakeDuration - 1 - shakeElapsed << 10) / shakeDuration;
         int amplitudeX = stageCodes2[patternX * 2 + 0] * decay >> 10;
         // The product is shifted right by 12 bits, so sinLookup values are treated as 12-bit
         // fixed point.
         shakeX = (byte)(sinLookup(wrappedX) * amplitudeX >> 12);
         int amplitudeY = stageCodes2[patternY * 2 + 0] * decay >> 10;
         shakeY = (byte)(sinLookup(wrappedY) * amplitudeY >> 12);
         setOffset(shakeX, shakeY);
         // setOffset moved the translation, so the track clip is set again to keep it on the same
         // screen area.
         if(currentEvent == 45) {
            setTrackClip();
         }

         shakeElapsed += (short)elapsed;
      }
   }

   /**
    * Undoes the old translation before applying the new one, so offsets never add up. The byte
    * casts keep offsets in -128..127.
    */
   public static void setOffset(int x, int y) {
      graphics.translate((int)(-offsetX), (int)(-offsetY));
      offsetX = (byte)x;
      offsetY = (byte)y;
      graphics.translate((int)offsetX, (int)offsetY);
   }

   public static void setTrackClip() {
      setClipRect(0, 53, 240, 237);
   }

   public static void setClipRect(int x, int y, int width, int height) {
      // Subtracting the offset cancels the translation, so the rectangle is in untranslated screen
      // coordinates.
      graphics.setClip(x - offsetX, y - offsetY, width, height);
   }

   public static void intersectClip(int x, int y, int width, int height) {
      graphics.clipRect(x - offsetX, y - offsetY, width, height);
   }

   public Game() {
      // initialized stays true until setup ends, so paint skips any frame requested meanwhile.
      initialized = true;
      Actor.carStats = (int[][])null;
      this.setFullScreenMode(true);
      initSoundPlayer(0);
      currentEvent = 0;
      hasFocus = false;
      random = null;
      lastRandom = 0;
      lastFrameTime = System.currentTimeMillis();
      frameToggle = true;
      exitRequested = false;
      freeRoamAllowed = false;
      cooldown = 0;
      frozen = false;
      scrollSpeed = 0;
      glyphRenderer = new AnimPlayer();
      altMenuState = new AnimPlayer();
      menuHud = new AnimPlayer();
      dialogHud = new AnimPlayer();
      bonusSprite = new AnimPlayer();
      bannerHud = new AnimPlayer();
      finishSprite = new AnimPlayer();
      gameRunning = false;
      freeRoamAllowed = false;
      stateFlags = new int[12];
      eventStack = new int[8];
      buffer = new int[8];
      labels = new String[4];
      paused = true;
      useMetric = true;
      optionIndex = 1;
      itemCosts = new int[28];
      bestScores = new int[6];
      achievementFlags = new int[6];
      enemyYs = new int[6];
      money = 0;
      cursorX = 2;
      cursorY = 2;
      cameraX2 = 2;
      timer = 0;
      bitsN = 0;
      bestDistance = 0;
      animTimer = 0;
      animTimerRunning = false;

      // default bit flags for each of the six slots
      int bit;
      // Each bestScores slot gets bits 0 to 3 and every fourth bit from 4 to 28, giving
      // 0x1111111F. Each achievementFlags slot gets every fourth bit from 0, giving 0x11111111.
      for(int slot = 0; slot < 6; ++slot) {
         for(bit = 0; bit < 4; ++bit) {
            bestScores[slot] |= 1 << bit;
         }

         for(bit = 4; bit < 32; bit += 4) {
            bestScores[slot] |= 1 << bit;
         }

         enemyYs[slot] = 0;

         for(bit = 0; bit < 32; bit += 4) {
            achievementFlags[slot] |= 1 << bit;
         }
      }

      frameWidth = 0;
      saveDisabled = false;
      menuFlag = false;
      initTiles();
      initialized = false;
      // random is created last, and randomRange needs it to be non-null.
      random = new Random(System.currentTimeMillis());
   }

   /**
    * Acts only after pauseGame has set hasFocus: it clears it so the run loop paints again, sets
    * exitRequested and resets input.
    */
   public void resumeGame() {
      if(hasFocus) {
         hasFocus = false;
         exitRequested = true;
         resetInputState();
      }

   }

   public static final void pauseGame() {
      // States 45 and 46 are saved in eventCounter, and the game switches to state 47 with the
      // first item selected.
      if(currentEvent == 45 || currentEvent == 46) {
         eventCounter = currentEvent;
         currentEvent = 47;
         selectedItem = 0;
      }

      // While hasFocus is true, run sleeps without painting and paint returns at once.
      hasFocus = true;
      resetInputState();
      stopSound();
   }

   public static final void onIdleHook() {
   }

   public static final void initClouds() {
      // Cloud x is 0..255 and y is 0..49, because randomRange excludes its max.
      for(int index = 0; index < 12; ++index) {
         cloudPositions[index][0] = randomRange(0, 256);
         cloudPositions[index][1] = randomRange(0, 50);
      }

   }

   /**
    * Loops until currentEvent is -1, then destroys the MIDlet instance. serviceRepaints runs paint
    * and update synchronously on each pass. For events 5 to 40 the loop sleeps in 1 ms steps until
    * 20 ms have passed since the frame began, which caps the rate near 50 frames per second; other
    * events sleep 2 ms.
    */
   public void run() {
      this.setCommandListener(null);

      while(currentEvent != -1) {
         frameStartTime = System.currentTimeMillis();
         if(hasFocus) {
            try {
               Thread.sleep(100L);
            } catch (Exception e) {
               ;
            }
         } else {
            this.repaint();
            this.serviceRepaints();

            try {
               if(currentEvent >= 5 && currentEvent <= 40) {
                  while(System.currentTimeMillis() - frameStartTime < 20L) {
                     try {
                        Thread.sleep(1L);
                     } catch (Exception e) {
                        ;
                     }
                  }
               } else {
                  Thread.sleep(2L);
               }
            } catch (Exception e) {
               ;
            }
         }
      }

      GloftASP2.instance.destroyApp(true);
   }

   public void paint(Graphics g) {
      try {
         if(initialized) {
            return;
         }

         if(hasFocus) {
            return;
         }

         graphics = g;
         update();
      } catch (Exception e) {
         e.printStackTrace();
         currentEvent = -1;
      }

   }

   /**
    * Returns a value in [min, max) from the absolute value of nextInt, or max when the two are
    * equal. Example: min 0, max 5 and a draw of 13 give 3.
    */
   public static final int randomRange(int min, int max) {
      if(max != min) {
         lastRandom = random.nextInt();
         if(lastRandom < 0) {
            lastRandom *= -1;
         }

         return min + lastRandom % (max - min);
      } else {
         return max;
      }
   }

   /**
    * false loads and true saves. Byte layout: 0..5 hold single-byte settings, 6..29 the six
    * bestScores, 30..33 bestDistance, 34..37 timer, 38..41 bitsN, 42..65 enemyYs, 66..89
    * achievementFlags, 90..93 money, 94 freeRoamAllowed and 95 bigMenu. It returns false when
    * saving is disabled, when there is no record to load, or on any exception.
    */
   public static final boolean persistSettings(boolean save) {
      if(saveDisabled) {
         return false;
      } else {
         if(!save) {
            try {
               byte[] record = new byte[96];
               RecordStore rs = RecordStore.openRecordStore("Asphalt2", true);
               if(rs.getNumRecords() == 0) {
                  rs.closeRecordStore();
                  return false;
               }

               // Record 1 replaces the preallocated array. If an exception is thrown, any fields
               // assigned before it keep their new values.
               record = rs.getRecord(1);
               rs.closeRecordStore();
               useMetric = record[0] != 0;
               // Single bytes sign-extend on load, and saving keeps only the low 8 bits of these
               // ints.
               optionIndex = record[1];
               paused = record[2] != 0;
               cameraX2 = record[3];
               cursorX = record[4];
               cursorY = record[5];

               int slot;
               for(slot = 0; slot < 6; ++slot) {
                  bestScores[slot] = record[6 + slot * 4 + 3] & 255 | (record[6 + slot * 4 + 2] & 255) << 8 | (record[6 + slot * 4 + 1] & 255) << 16 | (record[6 + slot * 4] & 255) << 24;
               }

               bestDistance = record[33] & 255 | (record[32] & 255) << 8 | (record[31] & 255) << 16 | (record[30] & 255) << 24;
               timer = record[37] & 255 | (record[36] & 255) << 8 | (record[35] & 255) << 16 | (record[34] & 255) << 24;
               bitsN = record[41] & 255 | (record[40] & 255) << 8 | (record[39] & 255) << 16 | (record[38] & 255) << 24;

               for(slot = 0; slot < 6; ++slot) {
                  enemyYs[slot] = record[42 + slot * 4 + 3] & 255 | (record[42 + slot * 4 + 2] & 255) << 8 | (record[42 + slot * 4 + 1] & 255) << 16 | (record[42 + slot * 4] & 255) << 24;
               }

               for(slot = 0; slot < 6; ++slot) {
                  achievementFlags[slot] = record[66 + slot * 4 + 3] & 255 | (record[66 + slot * 4 + 2] & 255) << 8 | (record[66 + slot * 4 + 1] & 255) << 16 | (record[66 + slot * 4] & 255) << 24;
               }

               money = record[93] & 255 | (record[92] & 255) << 8 | (record[91] & 255) << 16 | (record[90] & 255) << 24;
               freeRoamAllowed = record[94] != 0;
               bigMenu = record[95];
            } catch (Exception e) {
               return false;
            }
         } else {
            try {
               byte[] record = new byte[96];
               RecordStore rs = RecordStore.openRecordStore("Asphalt2", true);
               record[0] = (byte)(useMetric?1:0);
               record[1] = (byte)optionIndex;
               record[2] = (byte)(paused?1:0);
               record[3] = (byte)cameraX2;
               record[4] = (byte)cursorX;
               record[5] = (byte)cursorY;

               int slot;
               for(slot = 0; slot < 6; ++slot) {
                  record[6 + slot * 4] = (byte)(bestScores[slot] >>> 24);
                  record[6 + slot * 4 + 1] = (byte)(bestScores[slot] >>> 16 & 255);
                  record[6 + slot * 4 + 2] = (byte)(bestScores[slot] >>> 8 & 255);
                  record[6 + slot * 4 + 3] = (byte)(bestScores[slot] & 255);
               }

               record[30] = (byte)(bestDistance >>> 24);
               record[31] = (byte)(bestDistance >>> 16 & 255);
               record[32] = (byte)(bestDistance >>> 8 & 255);
               record[33] = (byte)(bestDistance & 255);
               record[34] = (byte)(timer >>> 24);
               record[35] = (byte)(timer >>> 16 & 255);
               record[36] = (byte)(timer >>> 8 & 255);
               record[37] = (byte)(timer & 255);
               record[38] = (byte)(bitsN >>> 24);
               record[39] = (byte)(bitsN >>> 16 & 255);
               record[40] = (byte)(bitsN >>> 8 & 255);
               record[41] = (byte)(bitsN & 255);

               for(slot = 0; slot < 6; ++slot) {
                  record[42 + slot * 4] = (byte)(enemyYs[slot] >>> 24);
                  record[42 + slot * 4 + 1] = (byte)(enemyYs[slot] >>> 16 & 255);
                  record[42 + slot * 4 + 2] = (byte)(enemyYs[slot] >>> 8 & 255);
                  record[42 + slot * 4 + 3] = (byte)(enemyYs[slot] & 255);
               }

               for(slot = 0; slot < 6; ++slot) {
                  record[66 + slot * 4] = (byte)(achievementFlags[slot] >>> 24);
                  record[66 + slot * 4 + 1] = (byte)(achievementFlags[slot] >>> 16 & 255);
                  record[66 + slot * 4 + 2] = (byte)(achievementFlags[slot] >>> 8 & 255);
                  record[66 + slot * 4 + 3] = (byte)(achievementFlags[slot] & 255);
               }

               record[90] = (byte)(money >>> 24);
               record[91] = (byte)(money >>> 16 & 255);
               record[92] = (byte)(money >>> 8 & 255);
               record[93] = (byte)(money & 255);
               record[94] = (byte)(freeRoamAllowed?1:0);
               record[95] = bigMenu;
               // The first save adds the record, and later saves overwrite record 1.
               if(rs.getNumRecords() == 0) {
                  rs.addRecord(record, 0, record.length);
               } else {
                  rs.setRecord(1, record, 0, record.length);
               }

               rs.closeRecordStore();
            } catch (Exception e) {
               return false;
            }
         }

         System.gc();
         return true;
      }
   }

   /**
    * Makes 72 frame slots of four image variants each, a parallel frameData table and 32 AnimPack
    * slots, then builds the sine table and loads the font.
    */
   public static final void initTiles() {
      frameImages = new Image[72][];

      for(int index = 0; index < 72; ++index) {
         frameImages[index] = new Image[4];
      }

      frameData = new byte[72][];
      buttonSprites = new AnimPack[32];
      buildSineTable();
      loadFont();
   }

   /**
    * Centres a 50x2 bar on x, one pixel above y, in a black outline. Fill width is
    * value*100/max/2: value 30 of max 60 gives 25 pixels.
    */
   public static final void drawProgressBar(int x, int y, int value, int max) {
      x -= 25;
      --y;
      graphics.setColor(0);
      graphics.drawRect(x - 1, y - 1, 51, 3);
      graphics.setColor(4737096);
      fillClippedRect(x, y, 50, 2);
      if(value > 0) {
         graphics.setColor(16711680);
         fillClippedRect(x, y, value * 100 / max / 2, 2);
      }

   }

   /**
    * Draws a horizontally wrapping strip of a repeating image. The source x is scrollX+x reduced
    * modulo the image width. Example with image width 100, scrollX 250, x 0 and width 80: srcX 50,
    * a 50-pixel piece, then 30 pixels from the image start at x+50. Rows past the image bottom are
    * not drawn.
    */
   public static final void drawTiledImage(Image image, int scrollX, int srcY, int x, int y, int width, int height) {
      int imageHeight = image.getHeight();
      int imageWidth = image.getWidth();

      while(width < 0) {
         width += imageWidth;
      }

      int firstWidth = width;
      int secondWidth = width;
      int drawHeight = height;
      int fullHeight = height;

      int srcX;
      for(srcX = scrollX + x; srcX >= imageWidth; srcX -= imageWidth) {
         ;
      }

      // split the strip where it wraps past the right edge of the image
      if(imageWidth < srcX + width) {
         firstWidth = imageWidth - srcX;
         secondWidth = width - firstWidth;
      }

      if(imageHeight < srcY + height) {
         drawHeight = imageHeight - srcY;
         int remainingHeight = height - drawHeight;
      }

      drawClippedRegion(image, srcX, srcY, firstWidth, drawHeight, 0, x, y, 20);
      if(firstWidth != width) {
         drawClippedRegion(image, 0, srcY, secondWidth, drawHeight, 0, x + firstWidth, y, 20);
      }

   }

   /**
    * Uses frameDelays as a scratch buffer and converts as many whole rows per pass as fit in it.
    * For example, a 2400-entry buffer and a 240-pixel-wide image give 10 rows per pass. Each pixel
    * becomes the average of its R, G and B. The image must be mutable for getGraphics.
    */
   public static final void toGrayscale(Image image) {
      Graphics imageGraphics = image.getGraphics();
      int rowsPerPass = frameDelays.length / image.getWidth();
      int width = image.getWidth();
      int height = image.getHeight();
      int rowEnd = 0;
      int unusedOffset = 0;

      for(int rowStart = 0; rowStart < height; rowStart = rowEnd) {
         rowEnd += rowsPerPass;
         if(rowEnd > height) {
            rowEnd = height;
         }

         image.getRGB(frameDelays, 0, width, 0, rowStart, width, rowEnd - rowStart);

         for(int pixel = 0; pixel < (rowEnd - rowStart) * width; ++pixel) {
            int gray = ((frameDelays[pixel] & 255) + (frameDelays[pixel] >> 8 & 255) + (frameDelays[pixel] >> 16 & 255)) / 3;
            frameDelays[pixel] = gray + (gray << 8) + (gray << 16);
         }

         imageGraphics.drawRGB(frameDelays, 0, width, 0, rowStart, width, rowEnd - rowStart, false);
      }

   }

   /**
    * Scales by 36/2560 when useMetric is set and by 22/2560 otherwise. The added 18 or 11 is half
    * the multiplier, so the result rounds to nearest; for example, 2560 gives 36 or 22.
    */
   public static final int scaleForScreen(int value) {
      if(value == 0) {
         return 0;
      }

      int result;
      if(useMetric) {
         result = (value * 36 + 18) / 2560;
      } else {
         result = (value * 22 + 11) / 2560;
      }

      return result;
   }

   /**
    * Puts one space before the last three digits only: 1234567 gives "1234 567" and 999 stays
    * "999".
    */
   public static String formatScore(int value) {
      String digits = "" + value;
      String result = digits;
      if(digits.length() > 3) {
         result = digits.substring(0, digits.length() - 3) + " " + digits.substring(digits.length() - 3, digits.length());
      }

      return result;
   }

   public static boolean isStageFinished() {
      // True once updateTrafficSpawns has raised mode past maxDifficulty, or when carStats[0][4]
      // is at or below zero while playerSlot is 18.
      return mode > maxDifficulty || Actor.carStats[0][4] <= 0 && playerSlot == 18;
   }
}
