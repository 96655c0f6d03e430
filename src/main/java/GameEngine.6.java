/*
 * Renders bitmap-font text and a pseudo-3D road, and advances one frame of race simulation.
 * setSpriteBank updates vehicles, collisions and race ranks, then derives the camera's track
 * segment, progress within that segment, height and heading from the car, and sets horizonY,
 * clipBottom and baseY. projectRoad turns that camera state into camera-space and screen-space
 * ends for eight segments, stored in the shared static arrays. drawTrackSegments reads those
 * arrays, so it must run after projectRoad. The text routines draw through the static graphics and
 * glyphCursor, so both must be set before any text call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameEngine extends Canvas implements Runnable, PlayerListener {
    static int alpha = 0xFF;
    static Graphics graphics;
    static long lastTime;
    static int menuState;
    static int[][][] carData;
    static int carCount2;
    static int powerTier;
    static int controlMode;
    static byte phase;
    static boolean gameOver;
    static Image fontImage;
    /**
     * Sine lookup with 256 steps per full turn: callers index it as (angle << 8) / 1440, with
     * angles measured in 1440ths of a turn.
     */
    private static short[] sineTable;
    static Sprite glyphCursor;
    static boolean paused2;
    /**
     * One table per font, mapping a byte value to a glyphCursor frame; a negative entry means no
     * glyph, and the character only advances by the space width.
     */
    private static short[][] charMapTables;
    /**
     * Per-font metrics: [0] is the extra gap after each glyph, [1] the line height, [2] the
     * advance used for spaces and unmapped characters.
     */
    static short[][] charMetrics;
    static int focal;
    static int camHeight;
    /**
     * Distance the camera sits behind car.progress, in the same 1000-per-segment units.
     */
    private static int trackOffset;
    /**
     * Accumulated heading, wrapped to 0..5760 by setSpriteBank and scaled into panelAngle.
     */
    private static int mouseX;
    /**
     * Camera height, interpolated from laneData between the previous and current segment.
     */
    private static int mouseY;
    /**
     * Track segment index the camera is in.
     */
    private static int dragStartX;
    /**
     * Camera progress through its segment, 0..999.
     */
    private static int screenWidth;
    private static int viewportY;
    /**
     * dragMinX and dragMaxX hold the previous frame's segment and progress, so the heading can be
     * advanced by the distance covered since then.
     */
    private static int dragMinX;
    private static int dragMaxX;
    /**
     * Near-plane depth: segment ends closer than this are clipped, and segments that end before it
     * are skipped.
     */
    private static int timeLimit;
    static int horizonY;
    static int clipBottom;
    static int baseY;
    static int panelAngle;
    static int panelTop;
    static int slotIndex;
    private static Image[][] backgroundImages;
    private static int pixelRows;
    /**
     * bandHeight and pixelRows bound the projected road widths that have a prebuilt image;
     * bandCount is the number of screen rows drawn per step (1 or 2).
     */
    private static int bandHeight;
    private static int bandCount;
    static int halfWidth;
    static byte layerCount;
    static byte[] layout;
    static int finalStage;
    /**
     * Per-segment curvature, per-segment absolute height, and per-segment flags (bit 0x10 selects
     * the narrow road drawing).
     */
    static byte[] spawnData;
    static byte[] laneData;
    static byte[] gearTable;
    static int segmentStart;
    static int objectCount;
    /**
     * The ball arrays hold each projected segment's camera-space start (index, x, z, y) and
     * per-segment step (x, z, y), filled by projectRoad.
     */
    static int[] ballX;
    static int[] ballY;
    static int[] ballVx;
    static int[] ballVy;
    static int[] ballSize;
    static int[] ballAlpha;
    static int[] ballStep;
    static int[] ballLife;
    /**
     * Cleared for every segment by projectRoad.
     */
    static short[] ballFlags;
    static int scanLimit;
    /**
     * enemyX, cosTable and angles hold the projected near end (screen x, y, width) of each
     * segment; distances, depths and enemyHealth hold the far end.
     */
    private static int[] enemyX;
    private static int[] cosTable;
    private static int[] angles;
    private static int[] distances;
    private static int[] depths;
    private static int[] enemyHealth;
    static Vehicle car;
    static Vehicle[] dialogs;
    static boolean introPlaying;
    static Vehicle effectPool;
    static Vehicle menuPool;
    static Vehicle[] buttonGroup;
    static Vehicle dustEffect;
    static Vehicle[] debrisEffects;
    static byte carSlots;
    static byte cursorDir;
    static boolean confirmQuit;
    static int minLevel;
    static int fullCircle = 205887;
    /**
     * Pairs of (amplitude, frequency) for shake modes 0 to 3, indexed by mode*2 and mode*2+1; mode
     * 0 has amplitude 0, so that axis stays still.
     */
    private static byte[] moveTable = {0, 1, 2, 2, 3, 2, 3, 4};
    /**
     * Current shake offset, passed to setOrigin.
     */
    private static byte anchorX;
    private static byte anchorY;
    /**
     * Shake modes: bits 0-2 are the x mode and bits 3-5 the y mode; 0 means no shake is running.
     */
    static byte packedFlags;
    /**
     * startX is the shake duration and moveX the time elapsed in it; randomX and randomY offset
     * the phase of each axis.
     */
    private static short startX;
    private static short moveX;
    private static short randomX;
    private static short randomY;
    static int hintKey;

    static final void drawText(String text, int maxW, int x, int y, int jx) {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            bytes[i] = (byte) text.charAt(i);
        }
        // Always renders with font 0.
        drawTextBytes(bytes, 0, x, y, jx);
    }

    /**
     * Draws from glyphCursor using font maxW. jx follows the Graphics anchor bits: 8 right-aligns,
     * 1 centres horizontally, 32 aligns to the bottom and 2 centres vertically. Each later line is
     * re-measured and realigned when its newline is reached.
     */
    static final void drawTextBytes(byte[] bytes, int maxW, int x, int y, int jx) {
        short[] charMap = charMapTables[maxW];
        short[] metrics = charMetrics[maxW];
        int width = 0;
        int th = metrics[1];
        int sx = x;
        int sy = y;
        glyphCursor.setAnimation(0);
        // only the first line is measured for horizontal alignment
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xFF;
            if (c >= charMap.length) continue;
            if (c == 10) {
                th += metrics[1];
                continue;
            }
            // th only grows on newlines, so once it differs from one line height the first line
            // has ended and measuring stops, although th still counts the remaining lines.
            if (th != metrics[1]) continue;
            if (c == 32 || charMap[c] < 0) {
                width += metrics[2];
                continue;
            }
            glyphCursor.setFrame(charMap[c]);
            width += glyphCursor.frameWidth + metrics[0];
        }
        if ((jx & 8) != 0) {
            sx -= width - 1;
        } else if ((jx & 1) != 0) {
            sx -= width >> 1;
        }
        if ((jx & 32) != 0) {
            sy -= th;
        } else if ((jx & 2) != 0) {
            sy -= th >> 1;
        }
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xFF;
            // Bytes past the map's range are drawn as spaces.
            if (c >= charMap.length) {
                c = 32;
            }
            if (c == 10) {
                sx = x;
                int w = 0;
                // Measures only the next line, up to the following newline, so each line gets its
                // own alignment.
                for (int j = i + 1; j < bytes.length; j++) {
                    c = bytes[j] & 0xFF;
                    if (c == 10) break;
                    if (c == 32 || charMap[c] < 0) {
                        w += metrics[2];
                        continue;
                    }
                    glyphCursor.setFrame(charMap[c]);
                    w += glyphCursor.frameWidth + metrics[0];
                }
                if ((jx & 8) != 0) {
                    sx -= w - 1;
                } else if ((jx & 1) != 0) {
                    sx -= w >> 1;
                }
                sy += metrics[1];
                continue;
            }
            if (charMap[c] < 0) {
                sx += metrics[2];
                continue;
            }
            glyphCursor.setFrame(charMap[c]);
            glyphCursor.draw(sx, sy);
            sx += glyphCursor.frameWidth + metrics[0];
        }
    }

    static final Image createTextImage(String text, int font, int anchor) {
        final byte[] bytes = new byte[text.length()];
        Image renderTextImage = null;
        for (int i = 0; i < text.length(); ++i) {
            bytes[i] = (byte) text.charAt(i);
        }
        renderTextImage = renderTextImage(bytes, font, anchor);
        return renderTextImage;
    }

    /**
     * Returns null when no line has any width, for example with empty text. The image is sized to
     * the widest line plus one pixel and the full line count plus one pixel. The anchor picks a
     * start point that drawTextBytes then subtracts back: with width 41 and anchor 1, drawX is 20,
     * and a 40-pixel line starts at 20 - 20 = 0.
     */
    static final Image renderTextImage(final byte[] bytes, final int font, final int anchor) {
        Image image = null;
        final short[] charMap = charMapTables[font];
        final short[] metrics = charMetrics[font];
        int textHeight = metrics[1];
        int lineWidth = 0;
        int maxWidth = 0;
        for (int i = 0; i < bytes.length; ++i) {
            final int c = bytes[i] & 0xFF;
            if (c >= charMap.length) {
                continue;
            }
            if (c == 10) {
                textHeight += metrics[1];
                if (lineWidth > maxWidth) {
                    maxWidth = lineWidth;
                }
                lineWidth = 0;
            } else if (c == 32 || charMap[c] < 0) {
                lineWidth += metrics[2];
            } else {
                glyphCursor.setFrame(charMap[c]);
                lineWidth += glyphCursor.frameWidth + metrics[0];
            }
        }
        if (lineWidth > maxWidth) {
            maxWidth = lineWidth;
        }
        if (maxWidth <= 0) {
            return null;
        }
        final int width = maxWidth + 1;
        final int height = textHeight + 1;
        int drawX = 0;
        int drawY = 0;
        if ((anchor & 0x8) != 0x0) {
            drawX = width;
        } else if ((anchor & 0x1) != 0x0) {
            drawX = width >> 1;
        }
        if ((anchor & 0x20) != 0x0) {
            drawY = height;
        } else if ((anchor & 0x2) != 0x0) {
            drawY = height >> 1;
        }
        // The static graphics is redirected to the new image so fillRect and drawTextBytes draw
        // into it; it is restored before returning, or later screen drawing would go to the image.
        final Graphics previous = GameEngine.graphics;
        final Image canvas = image = Image.createImage(width, height);
        final int[] pixels = new int[width * height];
        (GameEngine.graphics = canvas.getGraphics()).setColor(16711935);
        fillRect(0, 0, width, height);
        drawTextBytes(bytes, font, drawX, drawY, anchor);
        canvas.getRGB(pixels, 0, width, 0, 0, width, height);
        // the magenta background becomes fully transparent
        final int displayColor = GameEngine.graphics.getDisplayColor(16711935);
        for (int j = 0; j < width * height; ++j) {
            if ((pixels[j] & 0xFFFFFF) == displayColor) {
                // White with alpha 0; createRGBImage with processAlpha true treats it as fully
                // transparent.
                pixels[j] = 16777215;
            }
        }
        GameEngine.graphics = previous;
        image = Image.createRGBImage(pixels, width, height, true);
        return image;
    }

    /**
     * Walks eight segments ahead of the camera. Each segment is 1000 units long, and its step is
     * built from the heading (index) and slope (height), both in 1440ths of a turn: x advances by
     * cos(heading), z by sin(heading) times cos(slope), and y by sin(slope), each times 1000. It
     * stores camera-space values in the ball arrays and screen values in the projection arrays.
     */
    static void projectRoad() {
        int startOffset = dragStartX;
        // Only the unwalked part of the current segment's curvature counts: with screenWidth 500,
        // half of spawnData is applied. The extra 360 is a quarter turn, so the road points
        // straight ahead when the curvature is zero.
        int index = spawnData[startOffset] * (1000 - screenWidth) / 1000 + 360;
        if (gameOver) {
            index -= 40;
        }
        while (index < 0) {
            index += 1440;
        }
        while (index >= 1440) {
            index -= 1440;
        }
        int height = laneData[startOffset] - mouseY;
        while (height < 0) {
            height += 1440;
        }
        while (height >= 1440) {
            height -= 1440;
        }
        // The camera is the origin: lateral offset viewportY, in-segment progress screenWidth and
        // height camHeight are subtracted. paused2 raises the view by 100.
        int dx = -viewportY;
        int dz = -screenWidth;
        int dy = paused2 ? -camHeight + 100 : -camHeight;
        segmentStart = startOffset;
        objectCount = 0;
        for (int segment = 0; segment < 8; segment++) {
            ballFlags[segment] = 0;
            // Adding 360 (a quarter turn) turns the sine lookup into a cosine. The table value is
            // doubled and treated as 12-bit fixed point, so >> 12 leaves a step in units out of
            // 1000.
            int dirSine = (sineTable[(index + 360 << 8) / 1440] << 1) * 1000 >> 12;
            int dirAngle = ((sineTable[(index << 8) / 1440] << 1) * (sineTable[(height + 360 << 8) / 1440] << 1) >> 12) * 1000 >> 12;
            int sign = (sineTable[(height << 8) / 1440] << 1) * 1000 >> 12;
            int nearZ = dz;
            int farZ = dz + dirAngle;
            int nearWidth = halfWidth << 1;
            int farWidth = halfWidth << 1;
            int nearX = dx - halfWidth;
            int farX = nearX + dirSine;
            int nearY = dy;
            int farY = dy + sign;
            // project both ends of the segment, clipping the near end at the near plane
            if (farZ >= timeLimit) {
                if (nearZ < timeLimit) {
                    // Linear interpolation moves the near end to where the segment crosses the
                    // near plane, so the depth is never smaller than timeLimit in the divisions
                    // below.
                    nearX = (farX - nearX) * (timeLimit - nearZ) / (farZ - nearZ) + nearX;
                    nearY = (farY - nearY) * (timeLimit - nearZ) / (farZ - nearZ) + nearY;
                    nearZ = timeLimit;
                }
                // 16.16 perspective scale; screen x is centred on 64, and screen y is measured
                // down from baseY.
                int nearScale = (focal << 16) / nearZ;
                int nearScreenY = baseY - (nearY * nearScale >> 16);
                int nearScreenX = 64 + (nearX * nearScale >> 16);
                int nearScreenW = nearWidth * nearScale >> 16;
                int farScale = (focal << 16) / farZ;
                int farScreenY = baseY - (farY * farScale >> 16);
                int farScreenX = 64 + (farX * farScale >> 16);
                int farScreenW = farWidth * farScale >> 16;
                if (bandCount == 2) {
                    // With two-row bands, y is rounded up to even so the bands line up; for
                    // example 37 becomes 38.
                    nearScreenY = nearScreenY + 1 & 0xfffffffe;
                    farScreenY = farScreenY + 1 & 0xfffffffe;
                }
                enemyX[segment] = nearScreenX;
                cosTable[segment] = nearScreenY;
                angles[segment] = nearScreenW;
                distances[segment] = farScreenX;
                depths[segment] = farScreenY;
                enemyHealth[segment] = farScreenW;
            }
            ballX[segment] = startOffset;
            ballY[segment] = dx;
            ballVx[segment] = dz;
            ballVy[segment] = dy;
            ballSize[segment] = dirSine;
            ballAlpha[segment] = dirAngle;
            ballStep[segment] = sign;
            objectCount++;
            // Segment indices wrap at finalStage, so the view continues across the track's start.
            if (++startOffset >= finalStage) {
                startOffset = 0;
            }
            dx += dirSine;
            dz += dirAngle;
            dy += sign;
            // The heading accumulates the curvature of each new segment, while the slope is that
            // segment's absolute height minus the camera pitch.
            index += spawnData[startOffset];
            height = laneData[startOffset] - mouseY;
            while (index < 0) {
                index += 1440;
            }
            while (index >= 1440) {
                index -= 1440;
            }
            while (height < 0) {
                height += 1440;
            }
            while (height >= 1440) {
                height -= 1440;
            }
        }
    }

    /**
     * Paints the projected segments from nearest to farthest, moving upward on screen. scanLimit
     * tracks the highest row drawn so far, and each farther segment starts above it, so road
     * behind a crest is not drawn over nearer road. The segment counter advances for skipped
     * segments too, so it keeps matching the track index used for stripes and flags.
     */
    static void drawTrackSegments() {
        int segment = dragStartX;
        scanLimit = 139;
        int drawY = 139;
        graphics.setColor(16711680);
        resetClip();
        for (int i = 0; i < 8; i++) {
            int h = ballVx[i] + ballAlpha[i];
            // This sum is the far-end depth; segments ending before the near plane were not
            // projected this frame, so their screen arrays are not read.
            if (h < timeLimit) {
                segment++;
                if (segment >= finalStage) {
                    segment = 0;
                }
            } else {
                ballLife[i] = drawY;
                int x1 = enemyX[i];
                int y1 = cosTable[i];
                int w1 = angles[i];
                int x2 = distances[i];
                int y2 = depths[i];
                int w2 = enemyHealth[i];
                if (y1 >= horizonY && y2 <= clipBottom) {
                    // A segment whose far end is lower on screen than its near end is hidden
                    // behind a crest; it only lowers drawY, which is recorded in ballLife.
                    if (y1 < y2) {
                        if (y1 < drawY) {
                            drawY = y1 + 1;
                        }
                        ballLife[i] = drawY;
                    } else if (y1 >= y2) {
                        int lineY = y1;
                        if (y1 >= scanLimit) {
                            lineY = scanLimit - bandCount;
                        }
                        if (lineY >= clipBottom) {
                            lineY = clipBottom - bandCount;
                        }
                        if (y2 < horizonY) {
                            y2 = horizonY;
                        }
                        if (lineY >= y2) {
                            // Steps per screen row are in 16.16 fixed point. Since y1 >= y2, the
                            // divisor is at most -1 and never zero.
                            int incX = (x2 - x1 << 16) / (y2 - y1 - 1);
                            int incW = (w2 - w1 << 16) / (y2 - y1 - 1);
                            int scX = (x1 << 16) + (lineY - y1) * incX;
                            int scW = (w1 << 16) + (lineY - y1) * incW;
                            if (bandCount == 2) {
                                incX <<= 1;
                                incW <<= 1;
                            }
                            if (i < 12) {
                                // Image sets alternate by segment parity to give the stripes.
                                Image[] checkered = backgroundImages[segment & 1];
                                // draw the segment bottom-up, one band at a time
                                while (lineY >= y2) {
                                    int actW = scW >> 16;
                                    if (actW >= bandHeight && actW <= pixelRows) {
                                        // Each prebuilt image covers a 12-pixel range of road
                                        // widths; for example, a width 30 above bandHeight uses
                                        // tile 2.
                                        int tile = (actW - bandHeight) / 12;
                                        int width = checkered[tile].getWidth();
                                        int margin = width - actW;
                                        // The image is wider than the road by margin, so it is
                                        // shifted by half the margin to centre it, then by a share
                                        // of the margin that follows the camera's lateral offset
                                        // across the road width.
                                        int left = (scX >> 16) - (margin >> 1) - margin * viewportY / (halfWidth << 1);
                                        if ((gearTable[segment] & 0x10) != 0) {
                                            // Flag 0x10 draws only the middle half of the image,
                                            // starting a quarter of its width in. Anchor 20 is
                                            // TOP|LEFT.
                                            drawClippedRegion(checkered[tile], width >> 2, 0, width >> 1, bandCount, 0, left + (width >> 2), lineY, 20);
                                        } else {
                                            drawImage(checkered[tile], left, lineY, 20);
                                        }
                                    }
                                    lineY -= bandCount;
                                    scX -= incX;
                                    scW -= incW;
                                }
                                scanLimit = lineY + bandCount;
                            } else {
                                scanLimit = y2;
                            }
                        }
                    }
                }
                segment++;
                if (segment >= finalStage) {
                    segment = 0;
                }
            }
        }
        resetClip();
    }

    /**
     * One simulation frame of deltaTime. The order is: countdown timers, spawns, the car's step,
     * opponent behaviour, the AI and rival updates, then collisions and actions, rank assignment,
     * screen shake and the camera. Collisions are skipped while car.action is 9, and that test is
     * repeated after the car's own update, because the update can change it.
     */
    static void setSpriteBank(int deltaTime) {
        int i;
        boolean bConeCrashAllowsMovement;
        for (i = 0; i < layerCount; ++i) {
            // Timers only count down while positive; they can end below zero.
            if (layout[i] > 0) {
                layout[i] -= deltaTime;
            }
        }

        for (i = 0; i < dialogs.length; ++i) {
            dialogs[i].updateSpawn(deltaTime);
        }

        car.step(deltaTime);

        for (i = 0; i < buttonGroup.length; ++i) {
            buttonGroup[i].updateBehavior(deltaTime);
        }

        effectPool.driveAi(deltaTime);
        menuPool.updateRival(deltaTime);

        bConeCrashAllowsMovement = car.action == 9;
        if (!bConeCrashAllowsMovement) {
            for (i = 0; i < debrisEffects.length; ++i) {
                if (debrisEffects[i].active) {
                    debrisEffects[i].collidesWith(car);
                }
            }
        }

        if (!bConeCrashAllowsMovement) {
            for (i = 0; i < buttonGroup.length; ++i) {
                if (buttonGroup[i].active) {
                    if (buttonGroup[i].getHealth() > 0) {
                        buttonGroup[i].applyTrackEffects();
                    }

                    if (buttonGroup[i].getHealth() > 0) {
                        buttonGroup[i].collidesWith(car);
                    }

                    buttonGroup[i].updateAction(deltaTime);
                }
            }
        }

        if (!bConeCrashAllowsMovement) {
            for (i = 0; i < dialogs.length; ++i) {
                if (dialogs[i].active) {
                    dialogs[i].collidesWith(car);
                    dialogs[i].updateAction(deltaTime);
                }
            }
        }

        if (!confirmQuit) {
            dustEffect.updatePassing(deltaTime);
        }

        // The car is only updated while the game is not asking to confirm a quit and phase is at
        // most minLevel.
        if (!confirmQuit && phase <= minLevel) {
            car.applyTrackEffects();
            car.updateAction(deltaTime);
        }

        bConeCrashAllowsMovement = car.action == 9;

        if (!bConeCrashAllowsMovement && effectPool.active) {
            if (effectPool.getHealth() > 0) {
                effectPool.applyTrackEffects();
            }

            if (effectPool.getHealth() > 0) {
                effectPool.collidesWith(car);
            }

            effectPool.updateAction(deltaTime);
        }

        // rank the cars still in the race
        if (phase <= minLevel) {
            int level = 0;
            int waitingCount = 0;
            int eliminatedCount = 0;

            // Cars with vehicleData[4] > 0 are counted. Those marked -2 are counted as eliminated
            // and keep that mark; the rest get ranks 0, 1, 2... in slot order. Cars that are not
            // counted get -1.
            for (int index = 0; index < carSlots; ++index) {
                if (Vehicle.vehicleData[index][4] > 0) {
                    ++waitingCount;
                    if (Vehicle.vehicleData[index][6] == -2) {
                        ++eliminatedCount;
                    } else {
                        Vehicle.vehicleData[index][6] = level++;
                    }
                } else {
                    Vehicle.vehicleData[index][6] = -1;
                }
            }

            cursorDir = -1;
            for (i = 0; i < 2; ++i) {
                // Of the two opponents that are alive and have a negative gapToPlayer, cursorDir
                // takes the lowest rank, and each of those cars moves down one place.
                if (buttonGroup[i].active && buttonGroup[i].slot >= 0
                        && buttonGroup[i].getHealth() > 0
                        && buttonGroup[i].gapToPlayer() < 0) {
                    int rank = Vehicle.vehicleData[buttonGroup[i].slot][6];
                    if (cursorDir == -1 || cursorDir > rank) {
                        cursorDir = (byte) rank;
                    }

                    Vehicle.vehicleData[buttonGroup[i].slot][6]++;
                }
            }

            if (cursorDir == -1) {
                int index;
                for (index = 0; index < carSlots
                        && (Vehicle.vehicleData[index][6] < 0 || Vehicle.vehicleData[index][4] <= 0); ++index) {
                }
                // When no slot holds a rank, cursorDir is 0.
                if (index == carSlots) {
                    cursorDir = 0;
                } else {
                    int bestRank = -1;
                    for (index = 0; index < 2; ++index) {
                        int rank;
                        if (buttonGroup[index].active && buttonGroup[index].slot >= 0
                                && buttonGroup[index].getHealth() > 0
                                && (rank = Vehicle.vehicleData[buttonGroup[index].slot][6]) > bestRank) {
                            bestRank = rank;
                        }
                    }

                    if (bestRank == -1) {
                        // Without a live opponent it falls back to the count of non-eliminated
                        // cars; for example 5 counted with 1 eliminated gives 4. Otherwise it is
                        // one past the highest live opponent rank.
                        cursorDir = (byte) (waitingCount - eliminatedCount);
                    } else {
                        cursorDir = (byte) (bestRank + 1);
                    }
                }
            }

            if (!effectPool.active && (waitingCount <= 0 || cursorDir == 0)) {
                introPlaying = true;
            }
        }

        // decaying screen shake
        int elapsed = deltaTime;
        if (!paused2 && !confirmQuit && packedFlags != 0) {
            // The shake ends once the elapsed time passes the duration; clearing packedFlags stops
            // it on later frames.
            if (moveX > startX) {
                packedFlags = 0;
            } else {
                // 256 phase steps per 1000 time units, multiplied by the mode's frequency and
                // wrapped to 0..255 below.
                int shakePhase = (moveX << 8) / 1000;
                int xMode = packedFlags & 7;
                int yMode = (packedFlags & 56) >> 3;
                int xAngle = shakePhase * moveTable[(xMode << 1) + 1] + randomX;
                int yAngle = shakePhase * moveTable[(yMode << 1) + 1] + randomY;
                int xIndex = xAngle & 255;
                int yIndex = yAngle & 255;
                // Linear decay scaled to 1024: with startX 500 and moveX 250 it is (249 << 10) /
                // 500 = 509, about half amplitude.
                int decay = (startX - 1 - moveX << 10) / startX;
                int xAmplitude = moveTable[xMode << 1] * decay >> 10;
                anchorX = (byte) (computeCos(xIndex) * xAmplitude >> 12);
                int yAmplitude = moveTable[yMode << 1] * decay >> 10;
                anchorY = (byte) (computeCos(yIndex) * yAmplitude >> 12);
                setOrigin(anchorX, anchorY);
                if (hintKey == 44) {
                    resetClip();
                }

                moveX += (short) elapsed;
            }
        }

        horizonY = 33;
        clipBottom = 139;
        baseY = 73 + (slotIndex >> 1);
        trackOffset = 640;
        // The previous segment and progress are saved before they are recomputed, because the
        // heading update below needs them.
        dragMinX = dragStartX;
        dragMaxX = screenWidth;
        dragStartX = car.trackPos;
        screenWidth = car.progress - trackOffset;
        // Negative progress borrows from the previous segment: car.progress 300 gives -340, which
        // becomes 660 in the segment before.
        if (screenWidth < 0) {
            screenWidth += 1000;
            dragStartX--;
            if (dragStartX < 0) {
                dragStartX += finalStage;
            }
        }
        viewportY = car.offset;

        int index = dragStartX - 1;
        if (index < 0) {
            index += finalStage;
        }

        int climb = laneData[dragStartX] - laneData[index];
        // Example: heights 10 then 30 with progress 500 give 10 + 20 * 500 / 1000 = 20.
        mouseY = climb * screenWidth / 1000 + laneData[index];

        int pitch = mouseY * fullCircle / 720;
        panelTop = 34 + (slotIndex << 1)
                + (computeSine(pitch) << 7 >> 16);

        // Heading changes by curvature times the distance covered. Within one segment that
        // distance is the progress difference; across a boundary it is the rest of the old segment
        // plus the progress in the new one.
        if (dragMinX == dragStartX) {
            index = spawnData[dragMinX] << 4;
            mouseX -= index * (screenWidth - dragMaxX) / 1000;
        } else {
            index = spawnData[dragMinX] << 4;
            mouseX -= index * (1000 - dragMaxX) / 1000;
            index = spawnData[dragStartX] << 4;
            mouseX -= index * screenWidth / 1000;
        }

        while (mouseX < 0) {
            mouseX += 5760;
        }

        while (mouseX > 5760) {
            mouseX -= 5760;
        }

        // Maps the heading onto 0..128; for example mouseX 2880 gives 64.
        panelAngle = 128 * mouseX / 5760;

        while (panelAngle < 0) {
            panelAngle += 128;
        }

        while (panelAngle > 128) {
            panelAngle -= 128;
        }
    }
}
