/*
 * Keeps a racing scene's per-frame state in static fields, advances it, and renders the road and
 * track-side objects. advanceScene(dt) counts down timers and ticks each group of Racer objects.
 * Unless the focus racer is in state 9, it also runs their collision and state steps. It then
 * recomputes the rank in currentControl and ends with updateCamera, which places the camera 640
 * units behind the focus racer and derives curvature, heading and background scroll. The drawing
 * methods read per-segment arrays filled elsewhere and project in 16.16 fixed point: scale =
 * (focalLength << 16) / depth, with screen x centred on 88 and y measured up from viewCenterY.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends FullCanvas implements Runnable {
    /**
     * Shared drawing target for every method here; it must be set before any drawing call, since
     * each one dereferences it directly.
     */
    public static Graphics graphics;
    public static long lastFrameTime;
    public static int menuState;
    public static int selected;
    public static int cameraX2;
    public static int cameraY;
    public static int menuCursor;
    /**
     * Compared with raceStageLimit: once it exceeds the limit, updateLaneTargets returns at once
     * and advanceScene stops updating the focus racer's track and state.
     */
    public static byte raceStage;
    public static int sceneLeft;
    public static int sceneTop;
    public static int sceneRight;
    public static int sceneBottom;
    public static int baseLineY;
    public static int baseLineX;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Multiplied into every projection scale as (focalLength << 16) / depth, so doubling it
     * doubles all projected offsets from the screen centre.
     */
    public static int focalLength;
    public static int cameraDistance;
    public static int heading;
    public static int curvature;
    /**
     * Together with subPosition, this gives the camera's segment and its position within it (0 to
     * 999), both set by updateCamera; drawRoad starts its walk at this segment.
     */
    public static int currentIndex;
    public static int subPosition;
    /**
     * Focus racer's lateral position; drawRoad shifts each road strip by a share of it.
     */
    public static int playerX;
    public static int previousSegment;
    public static int previousSubPos;
    public static int nearPlane;
    public static int clipTop;
    public static int clipBottom;
    public static int viewCenterY;
    /**
     * Horizontal background offset, kept in 0..176 and derived from heading.
     */
    public static int backgroundScroll;
    public static int backgroundY;
    public static int screenShift;
    /**
     * Objects deeper than fogStart are blended toward this colour, linearly up to depth 8000;
     * fogStart must differ from 8000 because 8000 - fogStart is a divisor.
     */
    public static int fogColor;
    public static int fogStart;
    /**
     * Two sets of road strip images; drawRoad alternates sets by segment parity and picks an image
     * within a set by projected width.
     */
    public static Image[][] pathImages;
    /**
     * With stripMinRow, this is the inclusive range of projected road widths that get a strip;
     * rows whose width falls outside it are stepped over without drawing.
     */
    public static int stripMaxRow;
    public static int stripMinRow;
    /**
     * Used as a lateral half-width: blocks and shadows span objectWorldX ± cameraSpread, and
     * drawRoad divides playerX by twice this value.
     */
    public static int cameraSpread;
    public static byte timerCount;
    /**
     * Countdown values; advanceScene subtracts dt only while a value is positive, so a timer can
     * end below zero by up to dt - 1.
     */
    public static byte[] timers;
    /**
     * Number of track segments; every segment index wraps to 0 on reaching it.
     */
    public static int trackLength;
    /**
     * Per-segment turn amount; updateCamera scales it by 16 and by the share of the 1000-unit
     * segment travelled to change heading.
     */
    public static byte[] pointDeltaX;
    /**
     * Per-segment values that updateCamera interpolates into curvature.
     */
    public static byte[] pointCurvature;
    /**
     * Per-segment bits; drawRoad tests 0x10 to draw only the middle half of each strip.
     */
    public static byte[] layerData;
    /**
     * Part count of each model; objectParts holds the parts, where element 0 is the part kind and
     * the remaining elements are coordinates or colour channels read by drawPolygons.
     */
    public static byte[] objectPartCount;
    public static short[][][] objectParts;
    /**
     * Per-type flags; projectBlocks treats types whose value is 4096 or 4097 as boxes and uses the
     * low bit as the box kind.
     */
    public static short[] objectTypeFlags;
    public static int objectCount;
    public static int[] objectTypeIndex;
    /**
     * Per-slot position relative to the camera: objectWorldX is lateral, objectDepth along the
     * view and objectWorldY height; drawRoad reads slot i as the i-th segment ahead.
     */
    public static int[] objectWorldX;
    public static int[] objectDepth;
    public static int[] objectWorldY;
    /**
     * Extents used by drawRoad to get a segment's far end: objectWidths is added to the depth,
     * objectOffsetsX to the lateral value and objectHeights2 to the height.
     */
    public static int[] objectOffsetsX;
    public static int[] objectWidths;
    public static int[] objectHeights2;
    /**
     * Written by drawRoad for each visible slot with the running objectClipY.
     */
    public static int[] objectClipTop;
    /**
     * Screen row just above the road painted so far; drawRoad starts each farther segment no lower
     * than two rows above it.
     */
    public static int roadClipY;
    /**
     * Screen x, y and width of each slot's near edge, with segFar* holding the far edge; drawRoad
     * interpolates between them row by row.
     */
    public static int[] segNearX;
    public static int[] segNearY;
    public static int[] segNearW;
    public static int[] segFarX;
    public static int[] segFarY;
    public static int[] segFarW;
    public static int frameCount;
    public static int blockHeight;
    /**
     * Output of projectBlocks: 0 when an object was not projected, otherwise kind + 1 in bits 0-1
     * and the fog level; blockLeft through blockBottom hold its screen box.
     */
    public static int[] blockFlags;
    public static int[] blockLeft;
    public static int[] blockRight;
    public static int[] blockTop;
    public static int[] blockBottom;
    /**
     * Racer the camera follows; its trackPos, subPos and posX drive updateCamera, and the other
     * racers' collision calls are made against it.
     */
    public static Racer focusEntry;
    public static Racer[] bestEntries;
    public static boolean demoMode;
    public static Racer rightEntry;
    public static Racer cameraEntry;
    public static Racer[] nonControllableEntries;
    public static Racer barrierGroup;
    public static Racer[] buildingGroups;
    /**
     * Number of rows of Racer.carStats that updateLaneTargets ranks.
     */
    public static byte totalCars;
    /**
     * Rank computed by updateLaneTargets; it holds -1 only while that method is running.
     */
    public static byte currentControl;
    /**
     * When set, advanceScene skips the barrier tick and the focus racer's track and state steps.
     */
    public static boolean isBusy;
    public static int raceStageLimit;
    public static int angleScale;
    public static int objectClipY;
    /**
     * Working values reused by the drawing methods below; each call overwrites them, so a value
     * read after a call is whatever the last step left behind.
     */
    public static int indexk;
    public static int topz;
    public static int yTerrain;
    public static int flipY;
    public static int pointLftYDeg;
    public static int pointRgtYDeg;
    public static int pointRgtW;
    public static int toppx;
    public static int bottompx;
    public static int widthStep;
    public static int lBound;
    public static int pointLftX;
    public static int pointRgtX;
    public static int pointLftY;
    public static int pointRgtY;
    public static int pointLftZ;
    public static int pointRgtZ;
    public static int lineStartX;
    public static int lineEndX;
    public static int trackOffsX;
    public static int screenX;
    public static int trkOffsX;
    public static int stripWidth;
    public static Image[] roadStrips;
    public static int shadowWorldX1;
    public static int shadowWorldX2;
    public static int faceLeftX;
    public static int faceRightX;
    public static int spriteProjX;
    public static int depthValue;
    public static int spriteProjY;
    public static int projScale2;
    public static int projScale;
    public static int colorToggle;
    public static int blockLeftX;
    public static int blockRightX;
    public static int blockTopY;
    public static int plx1;
    public static int blockBottomY;
    public static int tmp1;
    public static int partIndex;
    public static int fogAlpha;
    public static int polyScreenX1;
    public static int polyScreenX2;
    public static int polyScreenX3;
    public static int vertexOffset;
    public static short[] currentPolygon;
    /**
     * Passed as the argument to the per-racer collision and state calls in the draw* helpers.
     */
    public static int cameraPosition;
    public static int enemyIndex;
    public static int rankValue;
    public static int lineY;
    /**
     * drawRoad saves these, draws with the offset set to zero while adding the saved values to
     * each strip position itself, and then restores them.
     */
    public static int viewOffsetX;
    public static int viewOffsetY;

    public static final void drawRoad() {
        try {
            indexk = currentIndex;
            // 180 matches the clipBottom set by updateCamera, so the nearest segment may use the
            // view's full height.
            roadClipY = 180;
            objectClipY = 180;
            graphics.setColor(0xFF0000);
            clipToPlayfield();
            int offsetX = viewOffsetX;
            int offsetY = viewOffsetY;
            setViewOffset(0, 0);
            // i is a slot index; indexk runs alongside it as the track segment and wraps at
            // trackLength, so strip parity and layerData follow the real segment.
            for (int i = 0; i < 8; i++) {
                pointLftX = objectDepth[i];
                pointRgtX = pointLftX + objectWidths[i];
                pointLftY = objectWorldX[i] - cameraSpread;
                pointRgtY = pointLftY + objectOffsetsX[i];
                pointLftZ = objectWorldY[i];
                pointRgtZ = pointLftZ + objectHeights2[i];
                // A slot lying wholly closer than nearPlane is skipped, but indexk still advances
                // so that it stays in step with i.
                if (pointRgtX < nearPlane) {
                    indexk++;
                    if (indexk >= trackLength)
                        indexk = 0;
                } else {
                    // clip the segment against the near plane
                    if (pointLftX < nearPlane) {
                        // Linear interpolation of the lateral and height values at the near plane:
                        // with pointLftX 100, pointRgtX 300 and nearPlane 200, the fraction is
                        // 100/200, halfway toward the far values.
                        pointLftY = (pointRgtY - pointLftY) * (nearPlane - pointLftX) / (pointRgtX - pointLftX) + pointLftY;
                        pointLftZ = (pointRgtZ - pointLftZ) * (nearPlane - pointLftX) / (pointRgtX - pointLftX) + pointLftZ;
                        pointLftX = nearPlane;
                    }
                    objectClipTop[i] = objectClipY;
                    topz = segNearX[i];
                    yTerrain = segNearY[i];
                    flipY = segNearW[i];
                    pointLftYDeg = segFarX[i];
                    pointRgtYDeg = segFarY[i];
                    pointRgtW = segFarW[i];
                    // Screen y grows downward, so a slot is considered only when its near edge is
                    // not above clipTop and its far edge is not below clipBottom.
                    if (yTerrain >= clipTop && pointRgtYDeg <= clipBottom) {
                        // A near edge above the far edge means the segment is seen from behind a
                        // crest. No road is drawn; objectClipY is only pulled up to one row below
                        // the highest such edge and recorded for the slot.
                        if (yTerrain < pointRgtYDeg) {
                            if (yTerrain < objectClipY)
                                objectClipY = yTerrain + 1;
                            objectClipTop[i] = objectClipY;
                        } else if (yTerrain >= pointRgtYDeg) {
                            // The start row is the near edge, raised to at least two rows above
                            // both roadClipY and clipBottom so that rows already painted are not
                            // overdrawn.
                            toppx = yTerrain;
                            if (toppx >= roadClipY)
                                toppx = roadClipY - 2;
                            if (toppx >= clipBottom)
                                toppx = clipBottom - 2;
                            if (pointRgtYDeg < clipTop)
                                pointRgtYDeg = clipTop;
                            if (toppx >= pointRgtYDeg) {
                                // Per-row x and width steps in 16.16; the divisor is negative
                                // because the far edge lies higher on screen. With topz 40,
                                // pointLftYDeg 80, yTerrain 170 and pointRgtYDeg 120, the divisor
                                // is -51 and bottompx is about -51404, so x grows by about 0.78
                                // pixel per row going up.
                                bottompx = (pointLftYDeg - topz << 16) / (pointRgtYDeg - yTerrain - 1);
                                widthStep = (pointRgtW - flipY << 16) / (pointRgtYDeg - yTerrain - 1);
                                // Moves the start values from the near edge to toppx, which the
                                // clamps above may have raised.
                                topz = (topz << 16) + (toppx - yTerrain) * bottompx;
                                flipY = (flipY << 16) + (toppx - yTerrain) * widthStep;
                                // The steps are doubled because each loop pass climbs two rows.
                                bottompx = bottompx << 1;
                                widthStep = widthStep << 1;
                                if (i < 12) {
                                    roadStrips = pathImages[indexk & 1];
                                    while (toppx >= pointRgtYDeg) {
                                        lBound = flipY >> 16;
                                        if (lBound >= stripMinRow && lBound <= stripMaxRow) {
                                            trkOffsX = lBound;
                                            lBound -= stripMinRow;
                                            // Each image covers a band of 12 widths: a width of
                                            // stripMinRow + 30 selects image 2.
                                            lBound /= 12;
                                            stripWidth = roadStrips[lBound].getWidth();
                                            // trackOffsX is how much wider the image is than the
                                            // wanted width. Half of it is subtracted from topz >>
                                            // 16, and a further playerX / (2 * cameraSpread) share
                                            // of it slides the image sideways. With an image 100
                                            // wide, a width of 80 and playerX equal to
                                            // cameraSpread, the image moves left by 10 + 10
                                            // pixels.
                                            trackOffsX = stripWidth - trkOffsX;
                                            screenX = (topz >> 16) - (trackOffsX >> 1) - trackOffsX * playerX / (cameraSpread << 1);
                                            // With bit 0x10 set, only the middle half of the
                                            // strip, two rows high, is copied at its own offset;
                                            // anchor 20 is Graphics.TOP | Graphics.LEFT.
                                            if ((layerData[indexk] & 0x10) != 0)
                                                drawImageRegion(roadStrips[lBound],
                                                        stripWidth >> 2, 0,
                                                        stripWidth >> 1, 2,
                                                        0, screenX + (stripWidth >> 2) + offsetX, toppx + offsetY, 20);
                                            else
                                                drawImageAt(roadStrips[lBound],
                                                        screenX + offsetX, offsetY + toppx, 20);
                                        }
                                        toppx = toppx - 2;
                                        topz = topz - bottompx;
                                        flipY = flipY - widthStep;
                                    }
                                    // The rows from here down now hold road, so later, farther
                                    // segments must stay above this row.
                                    roadClipY = toppx + 2;
                                } else {
                                    roadClipY = pointRgtYDeg;
                                }
                            }
                        }
                    }
                    indexk++;
                    if (indexk >= trackLength) {
                        indexk = 0;
                    }
                }
            }
            // Restores the clip and the caller's view offset.
            clipToPlayfield();
            setViewOffset(offsetX, offsetY);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Runs collidesWith against the focus racer for every active entry in buildingGroups; it draws
     * nothing itself.
     */
    public static final void drawPickups() {
        for (int i = 0; i < buildingGroups.length; i++)
            if (buildingGroups[i].active)
                buildingGroups[i].collidesWith(focusEntry, cameraPosition);
    }

    /**
     * Processes active rivals that are fewer than 3 segments ahead of the focus racer; a rival any
     * distance behind also qualifies. Health is read again after updateTrack, so any change made
     * there decides whether collidesWith runs. tickState runs regardless of health.
     */
    public static final void drawRivals() {
        for (int k = 0; k < nonControllableEntries.length; k++) {
            if (!nonControllableEntries[k].active || nonControllableEntries[k].trackPos - focusEntry.trackPos >= 3)
                continue;
            if (nonControllableEntries[k].healthOf() > 0)
                nonControllableEntries[k].updateTrack(cameraPosition);
            if (nonControllableEntries[k].healthOf() > 0)
                nonControllableEntries[k].collidesWith(focusEntry, cameraPosition);
            nonControllableEntries[k].tickState(cameraPosition);
        }
    }

    /**
     * Applies the drawRivals steps without the distance or health tests. The loop counter is the
     * static enemyIndex, so the entry being processed can be read elsewhere, and the field ends
     * equal to bestEntries.length.
     */
    public static final void drawEnemies() {
        for (enemyIndex = 0; enemyIndex < bestEntries.length; enemyIndex++) {
            if (!bestEntries[enemyIndex].active)
                continue;
            bestEntries[enemyIndex].collidesWith(focusEntry, cameraPosition);
            bestEntries[enemyIndex].tickState(cameraPosition);
        }
    }

    /**
     * Applies the drawRivals steps to the single rightEntry, and only while it is active.
     */
    public static final void drawBonus() {
        if (rightEntry.active) {
            if (rightEntry.healthOf() > 0)
                rightEntry.updateTrack(cameraPosition);
            if (rightEntry.healthOf() > 0)
                rightEntry.collidesWith(focusEntry, cameraPosition);
            rightEntry.tickState(cameraPosition);
        }
    }

    /**
     * Writes a rank into column 6 of Racer.carStats and derives currentControl from it. Cars with
     * column 4 above zero count as active. An active car whose column 6 is -2 keeps that mark and
     * is counted in laneSlot. Other active cars are numbered 0, 1, 2 and so on in array order, and
     * inactive cars get -1. Example: five active cars with car 2 marked -2 get 0, 1, -2, 2, 3,
     * with laneSlot 1.
     */
    public static final void updateLaneTargets() {
        if (raceStage > raceStageLimit)
            return;
        int nextRank = 0;
        int totalActiveCars = 0;
        int laneSlot = 0;
        for (int p = 0; p < totalCars; p++) {
            if (Racer.carStats[p][4] > 0) {
                totalActiveCars++;
                if (Racer.carStats[p][6] == -2) {
                    laneSlot++;
                } else {
                    Racer.carStats[p][6] = nextRank;
                    nextRank++;
                }
            } else {
                Racer.carStats[p][6] = -1;
            }
        }
        currentControl = -1;
        // Only the first two nonControllableEntries are examined, so the array must hold at least
        // two. Each eligible entry (active, with a slot, alive, and distAhead() below zero) makes
        // currentControl the smallest of their ranks, and its own rank is then raised by one.
        for (int p = 0; p < 2; p++) {
            if (!nonControllableEntries[p].active || nonControllableEntries[p].slot < 0
                    || nonControllableEntries[p].healthOf() <= 0
                    || nonControllableEntries[p].distAhead() >= 0)
                continue;
            rankValue = Racer.carStats[nonControllableEntries[p].slot][6];
            if (currentControl == -1 || currentControl > rankValue)
                currentControl = (byte) rankValue;
            Racer.carStats[nonControllableEntries[p].slot][6]++;
        }
        // With no eligible entry, the result is 0 if no active ranked car exists. Otherwise it is
        // one past the highest rank among living first-two entries. When no such entry has a rank
        // of 0 or more, it is the count of numbered cars: 5 - 1 = 4 in the example above.
        if (currentControl == -1) {
            int workCar = 0;
            while (workCar < totalCars && (Racer.carStats[workCar][6] < 0 || Racer.carStats[workCar][4] <= 0))
                workCar++;
            if (workCar == totalCars)
                currentControl = 0;
            else {
                int nextCar = -1;
                for (int p = 0; p < 2; p++) {
                    if (nonControllableEntries[p].active && nonControllableEntries[p].slot >= 0
                            && nonControllableEntries[p].healthOf() > 0) {
                        int entrySum = Racer.carStats[nonControllableEntries[p].slot][6];
                        if (entrySum > nextCar)
                            nextCar = entrySum;
                    }
                }
                if (nextCar == -1) {
                    currentControl = (byte) (totalActiveCars - laneSlot);
                } else {
                    currentControl = (byte) (nextCar + 1);
                }
            }
        }
        // This method sets demoMode but never clears it; it is set when rightEntry is inactive and
        // either no car is active or the rank is 0.
        if (!rightEntry.active && (totalActiveCars <= 0 || currentControl == 0))
            demoMode = true;
    }

    /**
     * Places the camera cameraDistance behind the focus racer along the track and derives
     * curvature, backgroundY, heading and backgroundScroll for the frame. It must run after the
     * racers have moved, as advanceScene does, because heading is updated from the distance
     * travelled since the previous call.
     */
    public static final void updateCamera() {
        clipTop = 36;
        clipBottom = 180;
        viewCenterY = 116 + (screenShift >> 1);
        cameraDistance = 640;
        previousSegment = currentIndex;
        previousSubPos = subPosition;
        currentIndex = focusEntry.trackPos;
        // Segments are 1000 units long, so one borrow suffices while cameraDistance stays below
        // 1000. Example: trackPos 5 and subPos 300 give 300 - 640 = -340, which becomes 660 in
        // segment 4.
        subPosition = focusEntry.subPos - cameraDistance;
        if (subPosition < 0) {
            subPosition = subPosition + 1000;
            currentIndex--;
            if (currentIndex < 0)
                currentIndex = currentIndex + trackLength;
        }
        playerX = focusEntry.posX;
        int j = currentIndex - 1;
        if (j < 0)
            j = j + trackLength;
        // Linear blend from the previous point to the current one: values 10 and 30 at subPosition
        // 500 give 20.
        curvature = (pointCurvature[currentIndex] - pointCurvature[j]) * subPosition / 1000 + pointCurvature[j];
        int i = curvature * angleScale / 720;
        backgroundY = 54 + (screenShift << 1) + (computeSine(i) * 128 >> 16);
        int off;
        // Heading turns by pointDeltaX * 16 per full segment, in proportion to the distance
        // covered this frame. After a segment change, it takes the rest of the old segment plus
        // the part of the new one, so only a move across at most one segment boundary per frame is
        // counted in full. Example: old delta 5 from position 800 and new delta -3 to position 200
        // make heading fall by 16 and rise by 9, since -9600 / 1000 truncates to -9.
        if (previousSegment == currentIndex) {
            off = pointDeltaX[previousSegment];
            off = off * 16;
            off = off * (subPosition - previousSubPos);
            off = off / 1000;
            heading = heading - off;
        } else {
            off = pointDeltaX[previousSegment];
            off = off * 16;
            off = off * (1000 - previousSubPos);
            off = off / 1000;
            heading = heading - off;
            off = pointDeltaX[currentIndex];
            off = off * 16;
            off = off * subPosition;
            off = off / 1000;
            heading = heading - off;
        }
        // Wraps heading into 0..5760; the loops handle any number of full turns.
        for (; heading < 0; heading = heading + 5760) {
        }
        for (; heading > 5760; heading = heading - 5760) {
        }
        // Maps heading onto 0..176 background pixels: a heading of 2880 gives 88.
        backgroundScroll = 176 * heading / 5760;
        for (; backgroundScroll < 0; backgroundScroll = backgroundScroll + 176) {
        }
        for (; backgroundScroll > 176; backgroundScroll = backgroundScroll - 176) {
        }
    }

    /**
     * Advances the scene by dt. Timers and per-racer motion run first, then the collision and
     * state steps, then ranking, and finally cameraAdvance and updateCamera, so the camera uses
     * positions from this step. Focus state 9 suppresses the pickup, rival, enemy and bonus steps;
     * isBusy suppresses the barrier tick and the focus racer's track and state steps.
     */
    public static final void advanceScene(int dt) {
        for (int i = 0; i < timerCount; i++)
            if (timers[i] > 0)
                timers[i] -= dt;
        for (int i = 0; i < bestEntries.length; i++)
            bestEntries[i].tickWait(dt);
        focusEntry.tickPhysics(dt);
        for (int i = 0; i < nonControllableEntries.length; i++)
            nonControllableEntries[i].update(dt);
        rightEntry.tickAi(dt);
        cameraEntry.updateCamera(dt);
        boolean flag = false;
        if (focusEntry.state == 9)
            flag = true;
        if (!flag)
            drawPickups();
        if (!flag)
            drawRivals();
        if (!flag)
            drawEnemies();
        boolean flag1 = false;
        if (isBusy)
            flag1 = true;
        if (!flag1)
            barrierGroup.tickCollide(dt);
        if (!flag1 && raceStage <= raceStageLimit) {
            focusEntry.updateTrack(dt);
            focusEntry.tickState(dt);
        }
        flag1 = false;
        // The state is rechecked after the focus racer's own steps, so a switch into state 9 made
        // there already skips the bonus step.
        if (focusEntry.state == 9)
            flag1 = true;
        if (!flag1)
            drawBonus();
        updateLaneTargets();
        cameraAdvance(dt);
        updateCamera();
    }

    /**
     * Projects each object whose type flags are 4096 or 4097 and whose depth exceeds 500 to a
     * screen box, storing its kind and fog in blockFlags; all other objects are left with flags 0.
     * The box spans objectWorldX ± cameraSpread and blockHeight above objectWorldY. blockTop
     * receives the row of the base, and blockBottom the higher row of the top.
     */
    public static final void projectBlocks() {
        for (int i = objectCount - 1; i >= 0; i--) {
            blockFlags[i] = 0;
            int type = objectTypeIndex[i];
            short flags;
            if ((flags = objectTypeFlags[type]) == 4096 || flags == 4097) {
                int left = cameraSpread * -1 + objectWorldX[i];
                int right = cameraSpread + objectWorldX[i];
                int lowY = 0 + objectWorldY[i];
                int highY = blockHeight + objectWorldY[i];
                int depth;
                if ((depth = objectDepth[i]) > 500) {
                    // low bits hold the block kind, bits from 8 up the fog level
                    blockFlags[i] = (flags & 1) + 1;
                    int fog;
                    if (depth >= fogStart) {
                        // Fog rises linearly from 0 at fogStart to 255 at depth 8000 and keeps
                        // growing beyond it; fogStart 4000 and depth 6000 give 127.
                        fog = (depth - fogStart) * 255 / (8000 - fogStart);
                    } else {
                        fog = 0;
                    }
                    blockFlags[i] |= fog << 8;
                    // Example: focalLength 200 and depth 1000 give a scale of 13107 (0.2), so a
                    // left edge of -300 lands at 88 - 60 = 28.
                    int scale = (focalLength << 16) / depth;
                    blockLeft[i] = 88 + (left * scale >> 16);
                    blockRight[i] = 88 + (right * scale >> 16);
                    blockTop[i] = viewCenterY - (lowY * scale >> 16);
                    blockBottom[i] = viewCenterY - (highY * scale >> 16);
                }
            }
        }
    }

    /**
     * For one object deeper than 500, draws a two-row grid of eight black and white cells covering
     * objectWorldX ± cameraSpread between heights 500 and 800 above objectWorldY. Each row starts
     * with the colour given by its index and alternates cell by cell, so the two rows form a
     * checker pattern. Cell sizes are truncated eighths and halves, so the grid may fall a few
     * pixels short of the projected box.
     */
    public static final void drawShadow(int i) {
        depthValue = objectDepth[i];
        if (depthValue > 500) {
            shadowWorldX1 = cameraSpread * -1 + objectWorldX[i];
            shadowWorldX2 = cameraSpread + objectWorldX[i];
            faceRightX = 500 + objectWorldY[i];
            faceLeftX = 800 + objectWorldY[i];
            projScale = focalLength << 16;
            projScale /= depthValue;
            blockLeftX = shadowWorldX1 * projScale;
            blockLeftX >>= 16;
            blockLeftX += 88;
            blockRightX = shadowWorldX2 * projScale;
            blockRightX >>= 16;
            blockRightX += 88;
            blockTopY = faceRightX * projScale;
            blockTopY >>= 16;
            blockTopY = viewCenterY - blockTopY;
            blockBottomY = faceLeftX * projScale;
            blockBottomY >>= 16;
            blockBottomY = viewCenterY - blockBottomY;
            for (int l = 0; l < 2; l++) {
                colorToggle = l & 1;
                for (int k = 0; k < 8; k++) {
                    if (colorToggle == 0)
                        graphics.setColor(0);
                    else
                        graphics.setColor(0xffffff);
                    fillClippedRect(((blockRightX - blockLeftX) * k >> 3) + blockLeftX,
                            ((blockTopY - blockBottomY) * l >> 1) + blockBottomY,
                            blockRightX - blockLeftX >> 3,
                            blockTopY - blockBottomY >> 1);
                    colorToggle = colorToggle + 1 & 1;
                }
            }
            return;
        }
    }

    /**
     * Renders the model parts for slot i. X is mirrored when bit 2048 of polyIdx is set, and the
     * model comes from the low 11 bits, or is model 0 for an object projected as a block. It draws
     * only when the high nibble of polyIdx is 0x5000 or the object is a projected block with an
     * odd type index, for i from 1 to 14 and depth above 500. Parts can refer to slots up to i +
     * 3, so the per-slot arrays need that many entries.
     */
    public static final void drawPolygons(int polyIdx, int i) {
        if (!(
                (polyIdx & 0xf000) == 0x5000 ||
                        ((blockFlags[i] & 3) != 0) && ((objectTypeIndex[i] & 1) == 1)
        )) {
            return;
        }
        if (i == 0 || i >= 15)
            return;
        boolean flipPoly = (polyIdx & 2048) != 0;
        int polyModelIdx = polyIdx & 0x7ff;
        if ((blockFlags[i] & 3) != 0)
            polyModelIdx = 0;
        depthValue = objectDepth[i];
        // The fog weight is computed once for the whole model from slot i's depth, as in
        // projectBlocks; colour parts pass it to blendColor with fogColor.
        if (depthValue >= fogStart)
            fogAlpha = (depthValue - fogStart) * 255 / (8000 - fogStart);
        else
            fogAlpha = 0;
        // colorToggle holds the current part colour; until a colour part sets it, parts draw in 0,
        // black.
        colorToggle = 0;
        if (depthValue > 500) {
            // part kinds: 0 colour, 1 rectangle, 2 triangle, 3 line, 4 side fill
            for (partIndex = 0; partIndex < objectPartCount[polyModelIdx]; partIndex++) {
                currentPolygon = objectParts[polyModelIdx][partIndex];
                if (currentPolygon[0] == 0) {
                    // Elements 1, 2 and 3 give red, green and blue: 255, 128, 0 give 0xFF8000.
                    colorToggle = currentPolygon[3] + (currentPolygon[2] << 8) + (currentPolygon[1] << 16);
                    if (fogAlpha != 0)
                        colorToggle = blendColor(fogColor, colorToggle, fogAlpha);
                    continue;
                }
                if (currentPolygon[0] == 1) {
                    // In a rectangle part, element 1 is x, 3 is width, 2 is y and 4 is height, all
                    // relative to the slot's position. Mirroring reflects the x span about
                    // objectWorldX[i]: x 10 with width 20 spans +10..+30, which mirrors to
                    // -30..-10.
                    if (flipPoly) {
                        lineStartX = -currentPolygon[1] - currentPolygon[3] + objectWorldX[i];
                        lineEndX = -currentPolygon[1] + objectWorldX[i];
                    } else {
                        lineStartX = currentPolygon[1] + objectWorldX[i];
                        lineEndX = currentPolygon[1] + currentPolygon[3] + objectWorldX[i];
                    }
                    faceRightX = currentPolygon[2] + objectWorldY[i];
                    faceLeftX = currentPolygon[2] + currentPolygon[4] + objectWorldY[i];
                    if (objectDepth[i] != 0) {
                        projScale = (focalLength << 16) / objectDepth[i];
                        polyScreenX1 = 88 + (lineStartX * projScale >> 16);
                        polyScreenX2 = 88 + (lineEndX * projScale >> 16);
                        blockTopY = viewCenterY - (faceRightX * projScale >> 16);
                        blockBottomY = viewCenterY - (faceLeftX * projScale >> 16);
                        graphics.setColor(colorToggle);
                        fillClippedRect(polyScreenX1, blockBottomY,
                                polyScreenX2 - polyScreenX1,
                                blockTopY - blockBottomY);
                    }
                    continue;
                }
                if (currentPolygon[0] == 2) {
                    lineY = currentPolygon[2];
                    blockTopY = currentPolygon[4];
                    blockBottomY = currentPolygon[6];
                    // the top bits of each coordinate select the object the vertex belongs to
                    vertexOffset = lineY >> 14;
                    spriteProjX = vertexOffset >= 0 ? i + vertexOffset : i + (4 + vertexOffset);
                    lineY &= 0x1fff;
                    vertexOffset = blockTopY >> 14;
                    // depthValue is reused here as a slot index; the depth itself is no longer
                    // needed inside the loop.
                    depthValue = vertexOffset >= 0 ? i + vertexOffset : i + (4 + vertexOffset);
                    blockTopY &= 0x1fff;
                    vertexOffset = blockBottomY >> 14;
                    spriteProjY = vertexOffset >= 0 ? i + vertexOffset : i + (4 + vertexOffset);
                    blockBottomY &= 0x1fff;
                    if (flipPoly) {
                        polyScreenX1 = -currentPolygon[1] + objectWorldX[spriteProjX];
                        polyScreenX2 = -currentPolygon[3] + objectWorldX[depthValue];
                        polyScreenX3 = -currentPolygon[5] + objectWorldX[spriteProjY];
                    } else {
                        polyScreenX1 = currentPolygon[1] + objectWorldX[spriteProjX];
                        polyScreenX2 = currentPolygon[3] + objectWorldX[depthValue];
                        polyScreenX3 = currentPolygon[5] + objectWorldX[spriteProjY];
                    }
                    // Each vertex is projected with its own slot's depth, so a triangle can span
                    // two depths.
                    if (objectDepth[depthValue] != 0 && objectDepth[spriteProjX] != 0 && objectDepth[spriteProjY] != 0) {
                        shadowWorldX1 = (focalLength << 16) / objectDepth[spriteProjX];
                        shadowWorldX2 = (focalLength << 16) / objectDepth[depthValue];
                        faceLeftX = (focalLength << 16) / objectDepth[spriteProjY];
                        polyScreenX1 = 88 + (polyScreenX1 * shadowWorldX1 >> 16);
                        polyScreenX2 = 88 + (polyScreenX2 * shadowWorldX2 >> 16);
                        polyScreenX3 = 88 + (polyScreenX3 * faceLeftX >> 16);
                        lineY = viewCenterY - ((lineY + objectWorldY[spriteProjX]) * shadowWorldX1 >> 16);
                        blockTopY = viewCenterY - ((blockTopY + objectWorldY[depthValue]) * shadowWorldX2 >> 16);
                        blockBottomY = viewCenterY - ((blockBottomY + objectWorldY[spriteProjY]) * faceLeftX >> 16);
                        graphics.setColor(colorToggle);
                        fillTriangle(polyScreenX1, lineY, polyScreenX2, blockTopY, polyScreenX3, blockBottomY);
                    }
                    continue;
                }
                if (currentPolygon[0] == 3) {
                    spriteProjX = i;
                    depthValue = i;
                    blockTopY = currentPolygon[2];
                    blockBottomY = currentPolygon[4];
                    // the high bit moves the end point to the next object
                    if ((blockTopY & 0x8000) != 0) {
                        spriteProjX = i + 1;
                        blockTopY -= -32768;
                    }
                    if ((blockBottomY & 0x8000) != 0) {
                        depthValue = i + 1;
                        blockBottomY -= -32768;
                    }
                    if (flipPoly) {
                        lineStartX = -currentPolygon[1] + objectWorldX[spriteProjX];
                        lineEndX = -currentPolygon[3] + objectWorldX[depthValue];
                    } else {
                        lineStartX = currentPolygon[1] + objectWorldX[spriteProjX];
                        lineEndX = currentPolygon[3] + objectWorldX[depthValue];
                    }
                    if (objectDepth[spriteProjX] != 0 && objectDepth[depthValue] != 0) {
                        projScale = (focalLength << 16) / objectDepth[spriteProjX];
                        projScale2 = (focalLength << 16) / objectDepth[depthValue];
                        lineStartX = 88 + (lineStartX * projScale >> 16);
                        lineEndX = 88 + (lineEndX * projScale2 >> 16);
                        blockTopY = viewCenterY - ((blockTopY + objectWorldY[spriteProjX]) * projScale >> 16);
                        blockBottomY = viewCenterY - ((blockBottomY + objectWorldY[depthValue]) * projScale2 >> 16);
                        graphics.setColor(colorToggle);
                        graphics.drawLine(lineStartX, blockTopY, lineEndX, blockBottomY);
                    }
                    continue;
                }
                if (currentPolygon[0] == 4) {
                    // In a side-fill part, bit 0 of element 1 fills to the right of tmp1 and bit 1
                    // to the left of -tmp1, between the heights of this slot and the next.
                    // Mirroring swaps the two bits, so 1 becomes 2.
                    plx1 = currentPolygon[1];
                    tmp1 = currentPolygon[2];
                    if (flipPoly)
                        plx1 = (plx1 & 1) << 1 | (plx1 & 2) >> 1;
                    if (objectDepth[i] != 0 && objectDepth[i + 1] != 0) {
                        projScale = (focalLength << 16) / objectDepth[i];
                        projScale2 = (focalLength << 16) / objectDepth[i + 1];
                        blockTopY = viewCenterY - (objectWorldY[i] * projScale >> 16);
                        blockBottomY = viewCenterY - (objectWorldY[i + 1] * projScale2 >> 16);
                        graphics.setColor(colorToggle);
                        // The triangle covers the slanted part between the two depths, and the
                        // rectangle carries the fill from the larger projected x to the right
                        // screen edge at 176.
                        if ((plx1 & 1) != 0) {
                            lineStartX = 88 + ((tmp1 + objectWorldX[i]) * projScale >> 16);
                            lineEndX = 88 + ((tmp1 + objectWorldX[i + 1]) * projScale2 >> 16);
                            if (lineStartX > lineEndX) {
                                polyScreenX1 = lineStartX;
                                polyScreenX2 = blockBottomY;
                            } else {
                                polyScreenX1 = lineEndX;
                                polyScreenX2 = blockTopY;
                            }
                            fillTriangle(lineEndX, blockBottomY, polyScreenX1, polyScreenX2, lineStartX, blockTopY);
                            fillClippedRect(polyScreenX1, blockBottomY,
                                    176 - polyScreenX1,
                                    blockTopY - blockBottomY);
                        }
                        // The left side mirrors the right: here the rectangle runs from x 0 to the
                        // smaller projected x.
                        if ((plx1 & 2) != 0) {
                            lineStartX = 88 + ((-tmp1 + objectWorldX[i]) * projScale >> 16);
                            lineEndX = 88 + ((-tmp1 + objectWorldX[i + 1]) * projScale2 >> 16);
                            if (lineStartX < lineEndX) {
                                polyScreenX1 = lineStartX;
                                polyScreenX2 = blockBottomY;
                            } else {
                                polyScreenX1 = lineEndX;
                                polyScreenX2 = blockTopY;
                            }
                            fillTriangle(lineEndX, blockBottomY, polyScreenX1, polyScreenX2, lineStartX, blockTopY);
                            fillClippedRect(0, blockBottomY,
                                    polyScreenX1 - 0,
                                    blockTopY - blockBottomY);
                        }
                    }
                }
            }
            return;
        }
    }
}
