/*
 * A Canvas whose shared static state is advanced once per tick by updateGame2 and then read by two
 * drawing passes. updateGame2 runs the actors, ranks the occupied slots and decides when play is
 * finished. It then derives the camera from the player: the track segment, the offset within it,
 * the road curve, the heading and the background scroll. drawRoad walks 16 slices from the camera
 * segment and draws roadside sprites row by row, letting each drawn slice hide rows for the slices
 * after it. projectObjects turns world boxes into screen rectangles with a fog level, and both
 * passes read clip rows, groundY and buildCost that updateGame2 sets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game
extends Canvas
implements Runnable {
    public static Graphics g;
    public static boolean frameToggle;
    public static int activeScreen;
    public static boolean useMetric;
    public static int cursorY;
    public static int fuel;
    public static int ammo;
    public static byte mode;
    public static int bonusTimer;
    public static int focalLength;
    public static int resourceGold;
    /**
     * Kept in the range 0 to 5760 by updateGame2 and mapped onto the 240-pixel background scroll.
     */
    public static int heading;
    public static int curveOffset;
    public static int buildCost;
    public static int latitudeOffset;
    public static int currentOffset;
    /**
     * minOffset, limitOffset and armor hold the previous tick's segment, offset and heading, saved
     * before the camera is recomputed.
     */
    public static int minOffset;
    public static int limitOffset;
    public static int armor;
    public static int damage;
    public static int clipTop;
    public static int clipBottom;
    public static int groundY;
    public static int bgX;
    public static int bgY;
    public static int buttonWidth;
    public static int fogStart;
    public static Image[][] buttonImages;
    public static int clipRight;
    public static int clipLeft;
    /**
     * Screen rows advanced per drawn line; 2 draws every other row.
     */
    public static int frameStep;
    public static int outlineWidth;
    public static byte inputMode;
    public static byte[] cooldowns;
    /**
     * Number of track segments; every segment index wraps into 0 to arrayLength - 1.
     */
    public static int arrayLength;
    public static byte[] colorData;
    public static byte[] declinationTable;
    public static byte[] pointZ;
    public static short[] objectKinds;
    public static int colCount;
    public static int[] laneOffsets;
    public static int[] worldX;
    public static int[] depths;
    public static int[] worldZ;
    public static int[] angles;
    public static int[] laneFlags;
    public static int[] laneKind;
    public static int[] clipLimits;
    /**
     * Lowest screen row still free for roadside sprites; drawRoad moves it up as slices are drawn.
     */
    public static int clipBottom2;
    public static int[] carLane;
    public static int[] carSpeed2;
    public static int[] carDist;
    public static int[] carState;
    public static int[] carTimer;
    public static int[] carType;
    public static int musicIndex;
    public static int[] buttonIds;
    public static int[] buttonStates;
    public static int[] buttonXs;
    public static int[] buttonYs;
    public static int[] itemLevels;
    public static Actor player;
    public static Actor[] enemies;
    public static boolean finished;
    public static Actor bullet;
    public static Actor cursorState;
    public static Actor[] effectTracks;
    public static Actor battleTrack;
    public static Actor[] allStates;
    public static byte dirX;
    /**
     * Rank computed by updateGame2 from the slot orders; 0 with no bullet active ends play.
     */
    public static byte dirY;
    public static boolean gameRunning;
    public static int maxDifficulty;
    public static int fullCircle = 205887;

    /**
     * Draws roadside sprites for 16 slices, taking the projected rows and sizes of each slice's
     * start and end from the car* arrays. The sprite sizes are interpolated in 16.16 fixed point.
     */
    public static void drawRoad() {
        // The segment index follows the slices, starting at the camera segment.
        int segment = buildCost;
        // Reset each frame so the first drawn slice may use every row down to 290.
        clipBottom2 = 290;
        int rowLimit = 290;
        g.setColor(0xFF0000);
        setTrackClip();
        for (int slice = 0; slice < 16; slice++) {
            int nearZ = depths[slice];
            int farZ = nearZ + laneFlags[slice];
            int widthNear = outlineWidth << 1;
            int widthFar = outlineWidth << 1;
            int leftX = worldX[slice] - outlineWidth;
            int rightX = leftX + angles[slice];
            int baseY = worldZ[slice];
            int topY = baseY + laneKind[slice];
            // A slice that ends before the near depth damage is skipped, but the segment index
            // still advances so it stays matched to the slices.
            if (farZ < damage) {
                if (++segment >= arrayLength) {
                    segment = 0;
                }
            } else {
                if (nearZ < damage) {
                    int clippedX = (rightX - leftX) * (damage - nearZ) / (farZ - nearZ) + leftX;
                    int clippedY = (topY - baseY) * (damage - nearZ) / (farZ - nearZ) + baseY;
                    int clippedZ = damage;
                }
                clipLimits[slice] = rowLimit;
                int startX = carLane[slice];
                int startRow = carSpeed2[slice];
                int startSize = carDist[slice];
                int endX = carState[slice];
                int endRow = carTimer[slice];
                int endSize = carType[slice];

                // Only slices whose rows fall between clipTop and clipBottom are handled.
                if (startRow >= clipTop && endRow <= clipBottom) {
                    // A slice whose rows run downward is not drawn; it only pulls rowLimit up to
                    // startRow + 1.
                    if (startRow < endRow) {
                        if (startRow < rowLimit) {
                            rowLimit = startRow + 1;
                        }
                        clipLimits[slice] = rowLimit;
                    } else if (startRow >= endRow) {
                        // The starting row is kept at least one frameStep above both clipBottom2
                        // and clipBottom, so earlier slices are never overdrawn.
                        int row = startRow;
                        if (row >= clipBottom2) {
                            row = clipBottom2 - frameStep;
                        }
                        if (row >= clipBottom) {
                            row = clipBottom - frameStep;
                        }
                        if (endRow < clipTop) {
                            endRow = clipTop;
                        }

                        if (row >= endRow) {
                            // 16.16 fixed-point steps per row
                            int stepX = (endX - startX << 16) / (endRow - startRow - 1);
                            int stepSize = (endSize - startSize << 16) / (endRow - startRow - 1);
                            // Interpolation starts at the clamped row, not at startRow.
                            int x = (startX << 16) + (row - startRow) * stepX;
                            int size = (startSize << 16) + (row - startRow) * stepSize;
                            if (frameStep == 2) {
                                stepX <<= 1;
                                stepSize <<= 1;
                            }

                            if (slice < 12) {
                                // The two image sets alternate with segment parity.
                                Image[] images = buttonImages[segment & 1];
                                while (row >= endRow) {
                                    int spriteSize = size >> 16;
                                    if (spriteSize >= clipLeft && spriteSize <= clipRight) {
                                        // Each image covers 5 size units: with clipLeft 10, a size
                                        // of 23 picks image 2.
                                        int imageIndex = (spriteSize - clipLeft) / 5;
                                        int width = images[imageIndex].getWidth();
                                        int margin = width - spriteSize;
                                        // Centres the image on the interpolated size, then shifts
                                        // it by the margin scaled by currentOffset / (2 *
                                        // outlineWidth). Width 30, size 24 and currentOffset equal
                                        // to outlineWidth give a margin of 6 and a shift of 3 on
                                        // top of the centring.
                                        int drawX = (x >> 16) - (margin >> 1) - margin * currentOffset / (outlineWidth << 1);
                                        // Bit 0x10 of the segment's pointZ entry draws only the
                                        // middle half of the image, one frameStep high; anchor 20
                                        // is Graphics.TOP | LEFT.
                                        if ((pointZ[segment] & 0x10) != 0) {
                                            drawClippedRegion(images[imageIndex], width >> 2, 0, width >> 1, frameStep, 0, drawX + (width >> 2), row, 20);
                                        } else {
                                            drawImage(images[imageIndex], drawX, row, 20);
                                        }
                                    }
                                    row -= frameStep;
                                    x -= stepX;
                                    size -= stepSize;
                                }
                                // The last drawn row becomes the new limit, so later slices only
                                // draw above it.
                                clipBottom2 = row + frameStep;
                            } else {
                                // Slices 12 to 15 draw nothing but still hide everything below
                                // their end row.
                                clipBottom2 = endRow;
                            }
                        }
                    }
                }
                if (++segment >= arrayLength) {
                    segment = 0;
                }
            }
        }
        setTrackClip();
    }

    /**
     * Advances every actor by elapsed, then runs the attacks, ranks the slots and recomputes the
     * camera and background.
     */
    public static void updateGame2(int elapsed) {
        // Only positive cooldowns shrink; the byte can end below zero because the subtraction is
        // not clamped.
        for (int i = 0; i < inputMode; ++i) {
            if (cooldowns[i] > 0) {
                cooldowns[i] -= elapsed;
            }
        }
        for (int i = 0; i < enemies.length; ++i) {
            enemies[i].updateEnemy(elapsed);
        }
        player.updatePlayer(elapsed);
        for (int i = 0; i < effectTracks.length; ++i) {
            effectTracks[i].updateAi(elapsed);
        }
        bullet.think(elapsed);
        cursorState.followTarget(elapsed);
        // While the player is in state 9, no actor attacks.
        int playerDown = player.state == 9 ? 1 : 0;
        if (playerDown == 0) {
            for (int i = 0; i < allStates.length; ++i) {
                if (allStates[i].active) {
                    allStates[i].attack(player, elapsed);
                }
            }
        }
        if (playerDown == 0) {
            for (int i = 0; i < effectTracks.length; ++i) {
                if (effectTracks[i].active) {
                    if (effectTracks[i].getHealth() > 0) {
                        effectTracks[i].scanAhead(elapsed);
                    }
                    if (effectTracks[i].getHealth() > 0) {
                        effectTracks[i].attack(player, elapsed);
                    }
                    effectTracks[i].tickState(elapsed);
                }
            }
        }
        if (playerDown == 0) {
            for (int i = 0; i < enemies.length; ++i) {
                if (enemies[i].active) {
                    enemies[i].attack(player, elapsed);
                    enemies[i].tickState(elapsed);
                }
            }
        }
        if (!gameRunning) {
            battleTrack.checkCapture(elapsed);
        }
        if (!gameRunning && mode <= maxDifficulty) {
            player.scanAhead(elapsed);
            player.tickState(elapsed);
        }
        // Re-read here because the player's scanAhead and tickState above can change its state.
        if ((player.state == 9 ? 1 : 0) == 0 && bullet.active) {
            if (bullet.getHealth() > 0) {
                bullet.scanAhead(elapsed);
            }
            if (bullet.getHealth() > 0) {
                bullet.attack(player, elapsed);
            }
            bullet.tickState(elapsed);
        }
        if (mode <= maxDifficulty) {
            int nextOrder = 0;
            int occupied = 0;
            int reserved = 0;
            // Occupied slots get consecutive orders, slots marked -2 keep that mark and count as
            // reserved, and empty slots become -1.
            for (int i = 0; i < dirX; ++i) {
                if (Actor.slotStats[i][4] > 0) {
                    ++occupied;
                    if (Actor.slotStats[i][6] == -2) {
                        ++reserved;
                    } else {
                        Actor.slotStats[i][6] = nextOrder;
                        ++nextOrder;
                    }
                } else {
                    Actor.slotStats[i][6] = -1;
                }
            }
            dirY = -1;

            // dirY takes the lowest order among the first two live tracks that have a slot and a
            // negative offset. Each such slot's order is raised by one.
            for (int i = 0; i < 2; ++i) {
                if (effectTracks[i].active && effectTracks[i].slot >= 0 && effectTracks[i].getHealth() > 0 && effectTracks[i].getOffsetX() < 0) {
                    int order = Actor.slotStats[effectTracks[i].slot][6];
                    if (dirY == -1 || dirY > order) {
                        dirY = (byte) order;
                    }
                    Actor.slotStats[effectTracks[i].slot][6]++;
                }
            }

            if (dirY == -1) {
                int index;
                // Looks for any occupied slot with a non-negative order.
                for (index = 0; index < dirX && (Actor.slotStats[index][6] < 0 || Actor.slotStats[index][4] <= 0); index++) {
                }
                if (index == dirX) {
                    dirY = 0;
                } else {
                    int highest = -1;
                    for (int i = 0; i < 2; ++i) {
                        if (effectTracks[i].active && effectTracks[i].slot >= 0 && effectTracks[i].getHealth() > 0) {
                            int order = Actor.slotStats[effectTracks[i].slot][6];
                            if (order > highest) {
                                highest = order;
                            }
                        }
                    }
                    if (highest == -1) {
                        // With no live track holding a slot, the rank counts the occupied slots
                        // that are not reserved.
                        dirY = (byte) (occupied - reserved);
                    } else {
                        dirY = (byte) (highest + 1);
                    }
                }
            }
            // Play ends once no bullet is active and either no slot is occupied or the rank is 0.
            if (!bullet.active && (occupied <= 0 || dirY == 0)) {
                finished = true;
            }
        }
        updateVibration(elapsed);

        clipTop = 53;
        clipBottom = 290;
        groundY = 170 + (buttonWidth >> 1);
        resourceGold = 640;
        minOffset = buildCost;
        limitOffset = latitudeOffset;
        armor = heading;
        // The camera sits 640 units before the player within 1000-unit segments. For tileX 5 and
        // subPos 300, latitudeOffset is -340, which borrows to 660 in segment 4.
        buildCost = player.tileX;
        latitudeOffset = player.subPos - resourceGold;
        if (latitudeOffset < 0) {
            latitudeOffset += 1000;
            --buildCost;
            if (buildCost < 0) {
                buildCost += arrayLength;
            }
        }

        currentOffset = player.posX;
        int previous = buildCost - 1;
        if (previous < 0) {
            previous += arrayLength;
        }
        int wrapped = buildCost - 1;
        if (wrapped < 0) {
            int wrappedIndex = wrapped + arrayLength;
        }
        // interpolate between the previous and current segment
        curveOffset = (declinationTable[buildCost] - declinationTable[previous]) * latitudeOffset / 1000 + declinationTable[previous];
        // A curveOffset of 720 scales to fullCircle.
        int angle = curveOffset * fullCircle / 720;
        bgY = 76 + (buttonWidth << 1) + (sin(angle) * 128 >> 16);
        // Turn is taken from the segments passed since the last tick. Within one segment it is the
        // distance covered; otherwise it is the rest of the old segment plus the progress into the
        // new one. Only the old and new segments count.
        if (minOffset == buildCost) {
            int turn = colorData[minOffset] * 16 * (latitudeOffset - limitOffset) / 1000;
            heading -= turn;
        } else {
            int turn = colorData[minOffset] * 16 * (1000 - limitOffset) / 1000;
            heading -= turn;
            int nextTurn = colorData[buildCost] * 16 * latitudeOffset / 1000;
            heading -= nextTurn;
        }
        while (heading < 0) {
            heading += 5760;
        }
        while (heading > 5760) {
            heading -= 5760;
        }
        // A heading of 1440 scrolls the background to 60.
        bgX = 240 * heading / 5760;
        while (bgX < 0) {
            bgX += 240;
        }
        while (bgX > 240) {
            bgX -= 240;
        }
    }

    /**
     * Projects each column's object as a screen rectangle, using the centre x of 120 and groundY
     * as the base row.
     */
    public static void projectObjects() {
        for (int i = colCount - 1; i >= 0; --i) {
            // Columns that are not projected keep id 0.
            buttonIds[i] = 0;
            int kindIndex = laneOffsets[i];
            short kind = objectKinds[kindIndex];

            if (kind == 4096 || kind == 4097) {
                int left = outlineWidth * -1 + worldX[i];
                int right = outlineWidth + worldX[i];
                int bottom = 0 + worldZ[i];
                int top = musicIndex + worldZ[i];
                int depth = depths[i];

                // Objects at depth 500 or closer are left with id 0.
                if (depth > 500) {
                    // The low bits hold 1 for kind 4096 and 2 for kind 4097.
                    buttonIds[i] = (kind & 1) + 1;
                    int fog;
                    if (depth >= fogStart) {
                        // Fog rises linearly from 0 at fogStart towards 255 at depth 16000.
                        // fogStart 8000 and depth 12000 give 4000 * 255 / 8000 = 127.
                        fog = (depth - fogStart) * 255 / (16000 - fogStart);
                    } else {
                        fog = 0;
                    }
                    // fog level is kept in the bits above the object type
                    buttonIds[i] |= fog << 8;

                    // 16.16 scale factor: focalLength 200 at depth 1000 gives 13107, so an edge
                    // 100 units left of centre lands at 120 - 20 = 100.
                    int scale = (focalLength << 16) / depth;
                    buttonStates[i] = 120 + (left * scale >> 16);
                    buttonXs[i] = 120 + (right * scale >> 16);
                    buttonYs[i] = groundY - (bottom * scale >> 16);
                    itemLevels[i] = groundY - (top * scale >> 16);
                }
            }
        }
    }
}
