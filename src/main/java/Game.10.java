/*
 * Draws one frame of a pseudo-3D track into the shared static graphics, walking slice indices from
 * colCount-1 down to 0 so that later, nearer slices paint over earlier ones. Each slice projects
 * world points with a 16.16 fixed-point scale (focalLength << 16) / depth about screen column 120
 * and row groundY. Each slice then draws, in this order: a checkered band, polygon-described
 * objects, side panels or screen-space bands, the actors listed for the slice, and a scaled
 * sprite. Every input is read from static per-slice arrays and packed tables, so they must all be
 * filled and sized to at least colCount before drawScene runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds all of its rendering state in static fields, so every drawScene call reads whatever values
 * those fields hold at that moment.
 */
public final class Game extends Canvas implements Runnable {

    /**
     * Every fill, line and triangle in drawScene goes through this context, so it must be non-null
     * before drawScene is called.
     */
    public static Graphics graphics;
    public static long startTime;
    public static long currentTime;
    public static int state;
    public static int frameCount;
    public static int subState;
    public static int[] pixelBuffer;
    /**
     * These four tables and frameTable are indexed as [5 + l][0] by the sprite step, so they need
     * at least 5 + (largest counter low byte) + 1 rows.
     */
    public static int[][] spriteWidths;
    public static int[][] spriteHeights;
    public static int[][] animTable2;
    public static int[][] spriteOffsetY;
    public static int[][][] frameTable;
    /**
     * Numerator of every projection; doubling it doubles every projected offset from column 120
     * and from row groundY.
     */
    public static int focalLength;
    /**
     * Top row of the per-slice clip; slices are clipped to rows clipTop down to clipLimits[lane].
     */
    public static int clipTop;
    /**
     * Screen row where world z = 0 lands; positive z is subtracted from it, so higher objects move
     * up the screen.
     */
    public static int groundY;
    public static int fadeColor;
    /**
     * Depth at which colours start to be mixed with fadeColor; the mix amount rises linearly to
     * 255 at depth 16000, so this must not equal 16000.
     */
    public static int fogStart;
    /**
     * Half-width of the checkered band around a slice's worldX; added to bonusTimer, it is also
     * the base offset of side panels.
     */
    public static int outlineWidth;
    /**
     * Read as the number of polygon records for each object id; being bytes, a count above 127
     * reads as negative and draws nothing.
     */
    public static byte[] checksumBytes;
    /**
     * Polygon records per object id: element 0 picks the kind (0 colour, 1 rectangle, 2 triangle,
     * 3 line, 4 wall) and the rest are its operands.
     */
    public static short[][][] animFrames2;
    public static int[] posY;
    public static int[] spriteScales;
    public static byte[] counters;
    public static short[] objectPositions;
    /**
     * Packed per-object word: the top four bits (mask 61440) choose the category, bit 11 mirrors
     * the shape in x, and bits 0-10 give the object id.
     */
    public static short[] objectKinds;
    public static int colCount;
    /**
     * Per-slice index into objectKinds; the value 0 also selects the checkered band, and its low
     * bit picks colour sets and item drawing.
     */
    public static int[] laneOffsets;
    /**
     * worldX, depths and worldZ give each slice's lateral offset, distance and height; a depth of
     * 0 makes most drawing for that slice skip.
     */
    public static int[] worldX;
    public static int[] depths;
    public static int[] worldZ;
    /**
     * Together with angles and sideYOffsets, gives the x, depth and z offsets of a side panel's
     * back edge relative to its front edge.
     */
    public static int[] laneKind;
    public static int[] angles;
    public static int[] sideYOffsets;
    public static int[] clipLimits;
    /**
     * Number of actor draw codes stored for each slice in carFrames2.
     */
    public static short[] carWidths;
    public static short[][] carFrames2;
    public static int bonusTimer;
    public static int enemyMaxCount;
    public static int shadeDark;
    public static int highlightShade;
    public static int[] itemIds;
    public static short[] sideWidths;
    public static short[] sideHeights;
    public static int fogColor;
    public static int particleLife;
    public static int shakeX;
    public static int groundColor;
    public static int flashColor;
    public static int perspA;
    public static int flashTimer;
    public static int musicIndex;
    /**
     * Low two bits choose a screen-space band (1 or 2), bits 8-15 hold its fade amount; the four
     * arrays below hold that band's precomputed screen edges.
     */
    public static int[] buttonIds;
    public static int[] buttonStates;
    public static int[] buttonXs;
    public static int[] buttonYs;
    public static int[] itemLevels;
    public static Actor player;
    public static Actor[] enemies;
    public static Actor bullet;
    public static Actor extraActor;
    public static Actor[] effectTracks;
    public static Actor battleTrack;
    public static Actor[] allStates;
    /**
     * Recomputed at the start of every drawScene from the lateral gap between slices 3 and 0.
     */
    public static int bannerAlpha = 0;

    /**
     * Renders all slices in one pass; the clip is left as setTrackClip sets it, so callers can
     * keep drawing afterwards.
     */
    public static void drawScene() {
        // Integer division by 10; for example worldX[3] = 250 and worldX[0] = 50 give 20, and a
        // negative gap gives a negative value.
        bannerAlpha = (worldX[3] - worldX[0]) / 10;
        // Farther slices have higher indices, so painting from colCount-1 down to 0 lets nearer
        // geometry cover farther geometry without a depth buffer.
        for (int lane = colCount - 1; lane >= 0; lane--) {
            // Each slice is clipped so its background shapes cannot extend below clipLimits[lane];
            // the two calls are repeated because the actor step later widens the clip.
            setTrackClip();
            intersectClip(0, clipTop, 240, clipLimits[lane] - clipTop);
            int laneIdx = laneOffsets[lane];
            if (laneIdx == 0) {
                int perspDepth = depths[lane];
                // The 500 threshold keeps the divisor away from zero and skips bands at or too
                // close to the camera.
                if (perspDepth > 500) {
                    int left  = (-1 * outlineWidth) + worldX[lane];
                    int right = outlineWidth + worldX[lane];
                    int bottomZ = worldZ[lane] + 500;
                    int topZ    = worldZ[lane] + 800;
                    // A 16.16 scale: with focalLength 200 and depth 1000 it is 13107, so x = 100
                    // maps to 120 + (1310700 >> 16) = 139.
                    int perspScale = (focalLength << 16) / perspDepth;
                    int sx1 = 120 + ((left  * perspScale) >> 16);
                    int sx2 = 120 + ((right * perspScale) >> 16);
                    // The band spans heights 500 to 800 above the slice, so sy2 (top) is smaller
                    // than sy1 (bottom) whenever the scale is positive.
                    int sy1 = groundY - ((bottomZ * perspScale) >> 16);
                    int sy2 = groundY - ((topZ    * perspScale) >> 16);
                    // checkered band: two rows of eight alternating black and white cells
                    for (int row = 0; row < 2; row++) {
                        // Row 0 starts black and row 1 starts white, and the colour flips after
                        // each cell, so adjacent cells in both directions differ.
                        int color = (row & 1);
                        for (int col = 0; col < 8; col++) {
                            if (color == 0) {
                                graphics.setColor(0);
                            } else {
                                graphics.setColor(16777215);
                            }
                            // Cell col starts at sx1 + span*col/8; with sx1 = 100 and sx2 = 180
                            // the cells start at 100, 110 ... 170, each 10 pixels wide.
                            fillClippedRect(
                                sx1 + (((sx2 - sx1) * col) >> 3),
                                sy2 + (((sy1 - sy2) * row) >> 1),
                                (sx2 - sx1) >> 3,
                                (sy1 - sy2) >> 1);
                            color = (color + 1) & 1;
                        }
                    }
                }
            }

            {
                short laneType = objectKinds[laneIdx];
                // Category 20480 in the top four bits marks an object built from polygon records.
                boolean isBoxed = (laneType & 61440) == 20480;
                // A slice with a band type and an odd laneOffsets value also draws polygons, using
                // object 0 as the next lines set it.
                boolean hasItem = (buttonIds[lane] & 3) != 0 && (laneOffsets[lane] & 1) == 1;
                // Slice 0 and slices from 15 up are skipped; triangles may reach three slices
                // beyond the current one, so the per-slice arrays need room for index 17.
                if ((isBoxed || hasItem) && lane != 0 && lane < 15) {
                    int objWidth = laneType & 2048;  // bit 11
                    int objId    = laneType & 2047;   // bits 0-10
                    if ((buttonIds[lane] & 3) != 0) {
                        objId = 0;
                    }
                    int perspDepth = depths[lane];
                    int shadeAlpha;
                    // Example: fogStart 8000 and depth 12000 give (4000 * 255) / 8000 = 127;
                    // depths beyond 16000 push the value past 255.
                    if (perspDepth >= fogStart) {
                        shadeAlpha = ((perspDepth - fogStart) * 255) / (16000 - fogStart);
                    } else {
                        shadeAlpha = 0;
                    }
                    // Colour carries from one record to the next; shapes listed before any kind-0
                    // record are drawn black.
                    int triColor = 0;
                    if (perspDepth > 500) {
                        // Records are drawn in stored order, so later shapes overlap earlier ones
                        // within the same object.
                        for (int poly = 0; poly < checksumBytes[objId]; poly++) {
                            short[] polyData = animFrames2[objId][poly];
                            if (polyData[0] == 0) {
                                // Operands 1 to 3 are packed as 0xRRGGBB, which assumes each lies
                                // in 0..255.
                                triColor = (polyData[1] << 16) + (polyData[2] << 8) + polyData[3];
                                if (shadeAlpha != 0) {
                                    triColor = blendColor(fadeColor, triColor, shadeAlpha);
                                }
                                continue;
                            }

                            // Rectangle operands are x, z, width and height relative to the slice
                            // origin; the mirrored case reflects x about the slice centre.
                            if (polyData[0] == 1) {
                                int rx1;
                                int rx2;
                                // Mirroring example: x = 10 and width 30 give the span -40..-10
                                // instead of 10..40, keeping rx1 on the left.
                                if (objWidth != 0) {
                                    rx1 = -polyData[1] - polyData[3] + worldX[lane];
                                    rx2 = -polyData[1] + worldX[lane];
                                } else {
                                    rx1 = polyData[1] + worldX[lane];
                                    rx2 = polyData[1] + polyData[3] + worldX[lane];
                                }
                                int ry1 = polyData[2] + worldZ[lane];
                                int ry2 = polyData[2] + polyData[4] + worldZ[lane];
                                if (depths[lane] != 0) {
                                    int perspScale = (focalLength << 16) / depths[lane];
                                    int psx1 = 120 + ((rx1 * perspScale) >> 16);
                                    int psx2 = 120 + ((rx2 * perspScale) >> 16);
                                    int psy1 = groundY - ((ry1 * perspScale) >> 16);
                                    int psy2 = groundY - ((ry2 * perspScale) >> 16);
                                    graphics.setColor(triColor);
                                    fillClippedRect(psx1, psy2, psx2 - psx1, psy1 - psy2);
                                }
                            } else if (polyData[0] == 2) {
                                // Each triangle vertex is an x operand followed by a packed word
                                // whose bits 14-15 give a slice step and whose low 13 bits give z.
                                short relDepth  = polyData[2];
                                short relDepth1 = polyData[4];
                                short relDepth2 = polyData[6];
                                // the top two bits select the lane of the vertex relative to this lane
                                int step1 = relDepth >> 14;
                                // The arithmetic shift yields -2..1: 0 and 1 mean this slice or
                                // the next, while -1 and -2 map to lane+3 and lane+2. For example
                                // 0x4005 gives step 1 and z 5; bit 13 is dropped by the 8191 mask.
                                int lane1 = step1 >= 0 ? lane + step1 : lane + (4 + step1);
                                int ly1 = relDepth & 8191;
                                int step2 = relDepth1 >> 14;
                                int lane2 = step2 >= 0 ? lane + step2 : lane + (4 + step2);
                                int ly2 = relDepth1 & 8191;
                                int step3 = relDepth2 >> 14;
                                int lane3 = step3 >= 0 ? lane + step3 : lane + (4 + step3);
                                int ly3 = relDepth2 & 8191;
                                int lx1 = polyData[1];
                                int lx2 = polyData[3];
                                int lx3 = polyData[5];
                                int px1;
                                int px2;
                                int px3;
                                if (objWidth != 0) {
                                    px1 = (-lx1) + worldX[lane1];
                                    px2 = (-lx2) + worldX[lane2];
                                    px3 = (-lx3) + worldX[lane3];
                                } else {
                                    px1 = lx1 + worldX[lane1];
                                    px2 = lx2 + worldX[lane2];
                                    px3 = lx3 + worldX[lane3];
                                }
                                // All three divisors are checked because each vertex may sit on a
                                // different slice with its own depth.
                                if (depths[lane2] != 0 && depths[lane1] != 0 && depths[lane3] != 0) {
                                    int pa = (focalLength << 16) / depths[lane1];
                                    int pb = (focalLength << 16) / depths[lane2];
                                    int pc = (focalLength << 16) / depths[lane3];
                                    int psx1 = 120 + ((px1 * pa) >> 16);
                                    int psx2 = 120 + ((px2 * pb) >> 16);
                                    int psx3 = 120 + ((px3 * pc) >> 16);
                                    int psy1 = groundY - (((ly1 + worldZ[lane1]) * pa) >> 16);
                                    int psy2 = groundY - (((ly2 + worldZ[lane2]) * pb) >> 16);
                                    int psy3 = groundY - (((ly3 + worldZ[lane3]) * pc) >> 16);
                                    graphics.setColor(triColor);
                                    drawFilledTriangle(psx1, psy1, psx2, psy2, psx3, psy3);
                                }
                            } else if (polyData[0] == 3) {
                                // A line runs between two end points, each on this slice or the
                                // next; the second operand of each pair carries the slice flag in
                                // its sign bit.
                                int edLane1 = lane;
                                int edLane2 = lane;
                                int relDepth1 = polyData[2];
                                int relDepth2 = polyData[4];
                                // bit 15 moves the end point to the next lane
                                if ((relDepth1 & -32768) != 0) {
                                    edLane1++;
                                    relDepth1 = polyData[2] - (-32768);
                                }
                                if ((relDepth2 & -32768) != 0) {
                                    edLane2++;
                                    relDepth2 = polyData[4] - (-32768);
                                }
                                int px1;
                                int px2;
                                if (objWidth != 0) {
                                    px1 = (-polyData[1]) + worldX[edLane1];
                                    px2 = (-polyData[3]) + worldX[edLane2];
                                } else {
                                    px1 = polyData[1] + worldX[edLane1];
                                    px2 = polyData[3] + worldX[edLane2];
                                }
                                // The empty branch skips the line when either end lies at depth 0,
                                // which would divide by zero.
                                if (depths[edLane2] == 0
                                        || depths[edLane1] == 0) {
                                } else {
                                    int pa = (focalLength << 16) / depths[edLane1];
                                    int pb = (focalLength << 16) / depths[edLane2];
                                    int psx1 = 120 + ((px1 * pa) >> 16);
                                    int psx2 = 120 + ((px2 * pb) >> 16);
                                    int psy1 = groundY - (((relDepth1 + worldZ[edLane1]) * pa) >> 16);
                                    int psy2 = groundY - (((relDepth2 + worldZ[edLane2]) * pb) >> 16);
                                    graphics.setColor(triColor);
                                    graphics.drawLine(psx1, psy1, psx2, psy2);
                                }
                            } else if (polyData[0] == 4) {
                                // Side bit 1 draws a wall at +y1 from the slice centre and bit 2 a
                                // wall at -y1, each spanning from this slice to lane+1 and out to
                                // the screen edge.
                                int side = polyData[1];
                                int y1 = polyData[2];
                                if (objWidth != 0) {
                                    // mirrored: swap the left and right side bits
                                    side = ((side & 1) << 1) | ((side & 2) >> 1);
                                }
                                if (depths[lane] == 0) {
                                } else if (depths[lane + 1] == 0) {
                                } else {
                                    int pa = (focalLength << 16) / depths[lane];
                                    int pb = (focalLength << 16) / depths[lane + 1];
                                    // sy1 is the row of the slice itself and sy2 the row of
                                    // lane+1, so the wall covers the vertical range between them.
                                    int sy1 = groundY - ((worldZ[lane] * pa) >> 16);
                                    int sy2 = groundY - ((worldZ[lane + 1] * pb) >> 16);
                                    graphics.setColor(triColor);
                                    if ((side & 1) != 0) {
                                        int sx1 = 120 + (((y1 + worldX[lane]) * pa) >> 16);
                                        int sx2 = 120 + (((y1 + worldX[lane + 1]) * pb) >> 16);
                                        int lx  = 0;
                                        int ry  = 0;
                                        // The outer of the two projected edges (larger x) becomes
                                        // the triangle's corner. The triangle fills the slanted
                                        // inner edge, and the rectangle fills from there to column
                                        // 240.
                                        if (sx1 > sx2) {
                                            lx = sx1;
                                            ry = sy2;
                                        } else {
                                            lx = sx2;
                                            ry = sy1;
                                        }
                                        drawFilledTriangle(sx2, sy2, lx, ry, sx1, sy1);
                                        fillClippedRect(lx, sy2, 240 - lx, sy1 - sy2);
                                    }
                                    if ((side & 2) != 0) {
                                        // Mirror of the right-hand case: the smaller x is taken as
                                        // the outer corner, and the rectangle fills back to column
                                        // 0.
                                        int sx1 = 120 + (((-y1 + worldX[lane]) * pa) >> 16);
                                        int sx2 = 120 + (((-y1 + worldX[lane + 1]) * pb) >> 16);
                                        int lx  = 0;
                                        int ry  = 0;
                                        if (sx1 < sx2) {
                                            lx = sx1;
                                            ry = sy2;
                                        } else {
                                            lx = sx2;
                                            ry = sy1;
                                        }
                                        drawFilledTriangle(sx2, sy2, lx, ry, sx1, sy1);
                                        fillClippedRect(0, sy2, lx - 0, sy1 - sy2);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            {
                // Category 8192 draws a side panel: a front face at this slice's depth and a side
                // face reaching back to a point at depth + angles[lane].
                int subType = objectKinds[laneIdx] & 61440;  // high nibble
                if (subType == 8192) {
                    int objWidth = objectKinds[laneIdx] & 2048;
                    int objId = objectKinds[laneIdx] & 2047;
                    // The panel sits outlineWidth + bonusTimer from the slice centre; mirrored
                    // objects negate both offsets to sit on the other side.
                    int baseProj = outlineWidth + bonusTimer;
                    int sideProj = sideWidths[objId];
                    if (objWidth != 0) {
                        baseProj *= -1;
                        sideProj *= -1;
                    }
                    int x1 = baseProj + worldX[lane];
                    int x2 = baseProj + sideProj + worldX[lane];
                    int y1 = 0 + worldZ[lane];
                    int y2 = sideHeights[objId] + worldZ[lane];
                    int perspDepth = depths[lane];
                    int shadeAlpha;
                    if (perspDepth >= fogStart) {
                        shadeAlpha = ((perspDepth - fogStart) * 255) / (16000 - fogStart);
                    } else {
                        shadeAlpha = 0;
                    }
                    if (perspDepth > 500) {
                        int perspScale = (focalLength << 16) / perspDepth;
                        int x1Proj = 120 + ((x1 * perspScale) >> 16);
                        int x2Proj = 120 + ((x2 * perspScale) >> 16);
                        int y1Proj = groundY - ((y1 * perspScale) >> 16);
                        int y2Proj = groundY - ((y2 * perspScale) >> 16);
                        // back edge of the side face, projected at a greater depth
                        int perspScale2 = (focalLength << 16) / (perspDepth + angles[lane]);
                        // cx, cy1 and cy2 are the back edge's column and rows; perspDepth +
                        // angles[lane] must not be zero.
                        int cx = 120 + (((x1 + laneKind[lane]) * perspScale2) >> 16);
                        int cy1 = groundY - (((y1 + sideYOffsets[lane]) * perspScale2) >> 16);
                        int cy2 = groundY - (((y2 + sideYOffsets[lane]) * perspScale2) >> 16);
                        // When the front face runs left to right on screen, the side face is
                        // tinted with white by highlightShade; otherwise the next branch tints it
                        // toward black by shadeDark.
                        if (x1Proj <= x2Proj) {
                            int baseColor = blendColor(itemIds[objId], 16777215, highlightShade);
                            if (shadeAlpha != 0) {
                                baseColor = blendColor(fadeColor, baseColor, shadeAlpha);
                            }
                            graphics.setColor(baseColor);
                            // The side face between column cx and column x1Proj is made of two
                            // triangles for the slanted top and bottom plus a rectangle for the
                            // middle.
                            drawFilledTriangle(
                                cx,
                                cy2,
                                
                                x1Proj,
                                y2Proj,

                                x1Proj,
                                cy2);
                            drawFilledTriangle(
                                cx,
                                cy1,
                                
                                x1Proj,

                                y1Proj,
                                
                                x1Proj,
                                cy1);
                            
                            fillClippedRect(cx, cy2, x1Proj - cx, cy1 - cy2);
                            // The front face's colour is blended toward black by enemyMaxCount and
                            // then by the fog amount, so it can differ from the side face.
                            int outlineColor = blendColor(itemIds[objId], 0, enemyMaxCount);
                            if (shadeAlpha != 0) {
                                outlineColor = blendColor(fadeColor, outlineColor, shadeAlpha);
                            }
                            graphics.setColor(outlineColor);
                            fillClippedRect(x1Proj, y2Proj, x2Proj - x1Proj, y1Proj - y2Proj);
                        } else {
                            int itemColor = blendColor(itemIds[objId], 0, shadeDark);
                            if (shadeAlpha != 0) {
                                itemColor = blendColor(fadeColor, itemColor, shadeAlpha);
                            }
                            graphics.setColor(itemColor);
                            drawFilledTriangle(x1Proj, y2Proj, cx, cy2, x1Proj, cy2);
                            drawFilledTriangle(x1Proj, y1Proj, cx, cy1, x1Proj, cy1);
                            // The extra pixel of width closes a gap at the right edge of the
                            // middle rectangle.
                            fillClippedRect(x1Proj, cy2, cx - x1Proj + 1, cy1 - cy2);
                            int outlineColor = blendColor(itemIds[objId], 0, enemyMaxCount);
                            if (shadeAlpha != 0) {
                                outlineColor = blendColor(fadeColor, outlineColor, shadeAlpha);
                            }
                            graphics.setColor(outlineColor);
                            fillClippedRect(x2Proj, y2Proj, x1Proj - x2Proj, y1Proj - y2Proj);
                        }
                    }
                } else if ((buttonIds[lane] & 3) == 2) {
                    int leftX = buttonStates[lane];
                    int rightX = buttonXs[lane];
                    int topY = buttonYs[lane];
                    int bottomY = itemLevels[lane];
                    int topColor;
                    int bottomColor;
                    if ((laneOffsets[lane] & 1) == 0) {
                        topColor = fogColor;
                        bottomColor = particleLife;
                    } else {
                        topColor = shakeX;
                        bottomColor = groundColor;
                    }
                    int shade = (buttonIds[lane] >> 8) & 255;
                    if (shade != 0) {
                        topColor = blendColor(fadeColor, topColor, shade);
                        bottomColor = blendColor(fadeColor, bottomColor, shade);
                    }
                    graphics.setColor(topColor);
                    // A slice whose previous slice has no band fills from clipTop down. Otherwise
                    // it joins to the previous slice's edges with rectangles and triangles.
                    // Testing lane <= 0 first prevents reading index -1.
                    if (lane <= 0 || buttonIds[lane - 1] == 0) {
                        fillClippedRect(0, clipTop, leftX, topY - clipTop);
                        fillClippedRect(rightX, clipTop, 240 - rightX, topY - clipTop);
                        graphics.setColor(bottomColor);
                        fillClippedRect(leftX, clipTop, rightX - leftX, bottomY - clipTop);
                    } else {
                        int prevLeft = buttonStates[lane - 1];
                        int prevRight = buttonXs[lane - 1];
                        int prevTop = buttonYs[lane - 1];
                        int prevBottom = itemLevels[lane - 1];
                        fillClippedRect(prevLeft, prevBottom, leftX - prevLeft, topY - prevBottom);
                        fillClippedRect(rightX, prevBottom, prevRight - rightX, topY - prevBottom);
                        graphics.fillTriangle(prevLeft, topY, leftX, topY, prevLeft, prevTop);
                        graphics.fillTriangle(prevRight, topY, rightX, topY, prevRight, prevTop);
                        graphics.setColor(bottomColor);
                        fillClippedRect(leftX, prevBottom, rightX - leftX, bottomY - prevBottom);
                        graphics.fillTriangle(prevLeft, prevBottom, leftX, bottomY, leftX, prevBottom);
                        graphics.fillTriangle(prevRight, prevBottom, rightX, bottomY, rightX, prevBottom);
                    }
                } else if  ((buttonIds[lane] & 3) == 1) {
                    int leftX = buttonStates[lane];
                    int rightX = buttonXs[lane];
                    int topY = buttonYs[lane];
                    int bottomY = itemLevels[lane];
                    // spreadX widens the band by perspA thousandths of its width: leftX 80, rightX
                    // 160 and perspA 250 give spread 20, so the band spans 60..180.
                    int spreadX = (rightX - leftX) * perspA / 1000;
                    // dropY scales the band height by flashTimer / musicIndex, so musicIndex must
                    // be non-zero when any slice uses band type 1.
                    int dropY = (topY - bottomY) * flashTimer / musicIndex;
                    int left = leftX - spreadX;
                    int right = rightX + spreadX;
                    int baseY = topY;
                    int raisedY = topY - dropY;
                    int currentColor = flashColor;
                    int shade2 = (buttonIds[lane] >> 8) & 255;
                    if (shade2 != 0) {
                        currentColor = blendColor(fadeColor, currentColor, shade2);
                    }
                    graphics.setColor(currentColor);
                    fillClippedRect(left, raisedY, leftX - left, baseY - raisedY);
                    fillClippedRect(rightX, raisedY, right - rightX, baseY - raisedY);
                    fillClippedRect(leftX, raisedY, rightX - leftX, bottomY - raisedY);
                }
            }

            // The clip is reset without the per-slice limit so that actors are not cut at
            // clipLimits[lane].
            setTrackClip();

            if (carWidths[lane] > 0) {
                // Slices beyond 12 skip their actors and, through continue, the sprite step below
                // as well.
                if (lane > 12) {
                    continue;
                }
                for (int drawId = 0; drawId < carWidths[lane]; drawId++) {
                    // The low 12 bits choose an actor array and the bits above give its index, so
                    // 0x2002 draws enemies[2]; codes 0, 3, 5 and 6 must match exactly.
                    short drawType = carFrames2[lane][drawId];
                    if (drawType == 0) {
                        player.render(lane);
                    } else if ((drawType & 4095) == 2) {
                        enemies[drawType >> 12].draw(lane);
                    } else if ((drawType & 4095) == 1) {
                        effectTracks[drawType >> 12].draw(lane);
                    } else if (drawType == 3) {
                        bullet.draw(lane);
                    } else if (drawType == 5) {
                        extraActor.draw(lane);
                    } else if ((drawType & 4095) == 4) {
                        allStates[drawType >> 12].draw(lane);
                    } else if (drawType == 6) {
                        battleTrack.draw(lane);
                    }
                }
            }

            // The per-slice limit is applied again so the sprite is cut at clipLimits[lane] like
            // the background.
            setTrackClip();
            intersectClip(0, clipTop, 240, clipLimits[lane] - clipTop);
            if ((objectKinds[laneIdx] & 61440) == 12288 && lane < 12) {
                int objWidth = objectKinds[laneIdx] & 2048;
                int objId = objectKinds[laneIdx] & 2047;
                // The sprite's lateral offset comes from objectPositions; the low byte of counters
                // selects its height, scale and sprite row, and bit 7 hides it.
                int r = objectPositions[objId];
                int l = counters[objId] & 255;
                if ((l & 128) == 0) {
                    int projectileX = r + worldX[lane];
                    // Adding 500 to the depth means the check below passes only when depths[lane]
                    // is positive.
                    int projectileDepth = depths[lane] + 500;
                    int projectileY = worldZ[lane] + posY[l];
                    if (projectileDepth > 500) {
                        int screenX;
                        int screenY;
                        int projectileSize;
                        int scaledSrcW;
                        int scaledSrcH;
                        int scaledFillW;
                        int scaledFillH;
                        // Unlike the 16.16 scale above, these positions use direct integer
                        // division by the depth.
                        screenX = 120 + (projectileX * focalLength) / projectileDepth;
                        screenY = groundY - (projectileY * focalLength) / projectileDepth;
                        // 512 means full size: for example a size of 256 halves a 40-pixel width
                        // to 20, and results below 1 are raised to 1.
                        projectileSize = (spriteScales[l] * focalLength) / projectileDepth;
                        // below 512 the sprite is shrunk, never to less than one pixel
                        if (projectileSize < 512) {
                            scaledSrcW = (spriteWidths[5 + l][0] * projectileSize) >> 9;
                            scaledSrcH = (spriteHeights[5 + l][0] * projectileSize) >> 9;
                            scaledFillW = (animTable2[5 + l][0] * projectileSize) >> 9;
                            scaledFillH = (spriteOffsetY[5 + l][0] * projectileSize) >> 9;
                            if (scaledSrcW < 1) {
                                scaledSrcW = 1;
                            }
                            if (scaledSrcH < 1) {
                                scaledSrcH = 1;
                            }
                        } else {
                            scaledSrcW = spriteWidths[5 + l][0];
                            scaledSrcH = spriteHeights[5 + l][0];
                            scaledFillW = animTable2[5 + l][0];
                            scaledFillH = spriteOffsetY[5 + l][0];
                        }
                        // The sprite's source dimensions, scaled dimensions, mirror flag and the
                        // slice's clip row are all passed, so mirrored objects draw flipped.
                        drawScaledPixels(pixelBuffer, frameTable[5 + l][0], scaledSrcW, scaledSrcH, spriteWidths[5 + l][0], spriteHeights[5 + l][0], screenX, screenY, scaledFillW, scaledFillH, objWidth, clipLimits[lane]);
                    }
                }
            }
        }
        // Leaves the unrestricted clip in place so drawing after drawScene is not limited to the
        // last slice's rows.
        setTrackClip();
    }

}
