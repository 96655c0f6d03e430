/*
 * Projects and paints a depth-ordered row of segments on a 128-pixel-wide canvas using 16.16
 * fixed-point perspective: a world point at lateral x and height z with depth d lands at 64 +
 * x*focal/d and baseY - z*focal/d. Each segment is described by parallel arrays indexed by segment
 * number, with index 0 the nearest: ballX picks an entry in objectTypes, ballY is its lateral
 * offset, ballVx its depth and ballVy its height. projectObjects must run before drawScene each
 * frame, because drawScene reads the kind and fog bits it packs into pickupX and the edges it
 * stores in pickupY, pickupType, pickupTimer and pickupValue. drawScene walks from the farthest
 * segment to the nearest, so nearer shapes overwrite farther ones; per segment it draws part
 * lists, boxes, ground bands, sprites owned by Vehicle objects and scaled images. init and reset
 * set or clear a small packed state and start or stop vibration when no music is playing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameEngine extends Canvas
    implements PlayerListener, Runnable {

    static int alpha = 255;
    /**
     * Every colour change and line goes through this, so it must be assigned before drawScene
     * runs.
     */
    static Graphics graphics;
    static long lastTime;
    static boolean running;
    static int gameState;
    static int[] bonusTable;
    static boolean hasTarget;
    static int carCount2;
    static int carCount;
    static int cameraX;
    static int cameraZ;

    static int[][] frameTable;
    static int[][] animTable;
    static int[][] frameOffsetX;
    static int[][] frameOffsetY;
    static Image[][][] frameImages2;
    /**
     * Focal length of the projection; every screen coordinate scales a world offset by focal
     * divided by depth.
     */
    static int focal;
    /**
     * Top row of each segment's clip band, and the upper edge of ground bands when the nearer
     * segment was not projected.
     */
    static int horizonY;
    /**
     * Screen row of world height zero; heights are subtracted from it, so greater heights draw
     * higher.
     */
    static int baseY;

    /**
     * Fog colour, passed to blendColors together with the fog amount whenever a segment lies at or
     * beyond fogStart.
     */
    private static int colorSelected;

    /**
     * Depth where fog begins; the amount rises linearly to 255 at depth 8000, so this must stay
     * below 8000 or the ramp divides by zero.
     */
    private static int fogStart;
    /**
     * Half a segment's width in world units; its edges lie at ballY minus and plus this.
     */
    static int halfWidth;
    /**
     * Number of shapes in each part list; partData[i][k][0] is the opcode of shape k (0 colour, 1
     * rectangle, 2 triangle, 3 line, 4 edge fill).
     */
    static byte[] partCounts;
    static short[][][] partData;
    private static int[] frameDurations;
    private static int[] frameWidths;
    /**
     * Frame byte for 0x3000 entries: bit 7 set hides the entry, otherwise it is a frame index,
     * offset by 5 into the frame tables.
     */
    static byte[] attrTable;
    static short[] attrValues;
    /**
     * Type codes: the top nibble selects the drawing path (0x2000 box, 0x3000 image, 0x5000 part
     * list, exactly 0x1000 or 0x1001 for ground), bit 0x800 mirrors, and the low 11 bits index
     * that path's tables.
     */
    static short[] objectTypes;
    /**
     * Number of active segments; both loops run from objectCount - 1 down to 0.
     */
    static int objectCount;
    static int[] ballX;
    static int[] ballY;
    static int[] ballVx;
    static int[] ballVy;
    /**
     * For 0x2000 boxes, ballSize, ballAlpha and ballStep shift the back face sideways, deeper and
     * upward relative to the front face.
     */
    static int[] ballSize;
    static int[] ballAlpha;
    static int[] ballStep;
    /**
     * Bottom screen row of each segment's clip band, which starts at horizonY.
     */
    static int[] ballLife;
    /**
     * Count of sprites to draw in each segment; their codes sit in partTypes[idx][0 .. count-1].
     */
    static short[] ballFlags;
    static short[][] partTypes;
    private static int spawnRate;
    private static int maxEnemies;
    private static int maxPickups;
    private static int highlightLevel;
    /**
     * Base colour per box entry; itemIconA and itemIconB hold that box's width and height in world
     * units.
     */
    private static int[] baseColors;
    private static short[] itemIconA;
    private static short[] itemIconB;
    /**
     * colorA and colorB fill the sides and middle of even 0x1001 ground; colorAlt1 and colorAlt2
     * replace them where ballX is odd.
     */
    private static int colorA;
    private static int colorB;
    private static int colorAlt1;
    private static int colorAlt2;
    private static int colorShadow;
    /**
     * runSpeed is read as thousandths of the 0x1000 block width for its flanks, and heightScale
     * over gravity as the fraction of its height raised; gravity is also that block's world
     * height.
     */
    static int runSpeed;
    static int heightScale;
    static int gravity;
    /**
     * Set by projectObjects per segment: bits 0..1 hold the ground kind (0 none, 1 for 0x1000, 2
     * for 0x1001), bits 8..15 the fog amount.
     */
    static int[] pickupX;
    /**
     * With pickupType, pickupTimer and pickupValue: projected left x, right x, bottom row and top
     * row of the segment.
     */
    static int[] pickupY;
    static int[] pickupType;
    static int[] pickupTimer;
    static int[] pickupValue;
    /**
     * Sprite code 0 in partTypes draws this object; the arrays and pools below take the other
     * codes.
     */
    static Vehicle car;
    static Vehicle[] dialogs;
    static Vehicle effectPool;
    static Vehicle menuPool;
    static Vehicle[] buttonGroup;
    static Vehicle dustEffect;
    static Vehicle[] debrisEffects;

    /**
     * Both stay zero after init and reset, so reset always moves the origin back to 0, 0.
     */
    private static byte anchorX;
    private static byte anchorY;
    static byte packedFlags;

    private static short startX;
    private static short moveX;
    private static short randomX;
    private static short randomY;

    static int segmentLength = 0;

    // Projects the visible segments to screen space; the low bits of pickupX hold
    // the segment kind, bits 8..15 its fog level.
    static void projectObjects() {
        // Only 0x1000 and 0x1001 segments get a projection; all others keep pickupX at 0, which
        // drawScene reads as no ground.
        for (int idx = objectCount - 1; idx >= 0; idx--) {
            // Cleared first so a segment skipped below, or too near, reads as kind 0.
            pickupX[idx] = 0;
            int typeIdx = ballX[idx];
            short objType;

            if ((objType = objectTypes[typeIdx]) == 4096
                    || objType == 4097) {
                // World edges: a lateral span centred on ballY, and heights from ballVy up to
                // ballVy plus gravity.
                int x0 = -halfWidth + ballY[idx];
                int x1 = halfWidth + ballY[idx];
                int z0 = 0 + ballVy[idx];
                int z1 = gravity + ballVy[idx];

                // Runs once; the break leaves the segment unprojected when it is 500 or less deep,
                // which also keeps the divisor positive.
                for (int pass = 0; pass < 1; pass++) {
                    int depth = ballVx[idx];
                    if (depth <= 500)
                        break;

                    // Kind 1 for 0x1000 and 2 for 0x1001; pass is 0, so the shift is 0.
                    pickupX[idx] |= ((objType & 1) + 1) << (pass << 3);
                    // With fogStart 4000 and depth 6000 the fog is 2000 * 255 / 4000 = 127.
                    int fade = depth >= fogStart ? (depth - fogStart) * 255 / (8000 - fogStart) : 0;
                    // The + binds tighter than <<, so the fog lands at bit 8.
                    pickupX[idx] |= fade << (pass << 3) + 8;

                    // 16.16 ratio; with focal 100 and depth 1000 it is 6553600 / 1000 = 6553, so a
                    // lateral offset of 300 maps to 64 + (300 * 6553 >> 16) = 64 + 29 = 93.
                    int scale = (focal << 16) / depth;
                    pickupY[idx] = 64 + (x0 * scale >> 16);
                    pickupType[idx] = 64 + (x1 * scale >> 16);
                    pickupTimer[idx] = baseY - (z0 * scale >> 16);
                    pickupValue[idx] = baseY - (z1 * scale >> 16);
                }
            }
        }
    }

    // Draws the segments from the farthest to the nearest.
    static void drawScene() {
        // A tenth of the lateral distance between segments 3 and 0, which needs at least four
        // entries in ballY.
        segmentLength = (ballY[3] - ballY[0]) / 10;

        for (int idx = objectCount - 1; idx >= 0; idx--) {
            // The clip is rebuilt per segment so its shapes stay inside rows horizonY to
            // ballLife[idx].
            resetClip();
            intersectClip(0, horizonY, 128, ballLife[idx] - horizonY);

            int depthVal;
            int typeIdx;
            // Segments whose ballX is 0 and lie beyond depth 500 get a black and white banner of 8
            // by 2 cells across the segment's width, between heights 500 and 800 above ballVy.
            if ((typeIdx = ballX[idx]) == 0
                    && (depthVal = ballVx[idx]) > 500) {
                {
                    int left = -halfWidth + ballY[idx];
                    int right = halfWidth + ballY[idx];
                    int zNear = 500 + ballVy[idx];
                    int zFar  = 800 + ballVy[idx];

                    int scale = (focal << 16) / depthVal;
                    int x0 = 64 + (left  * scale >> 16);
                    int x1 = 64 + (right * scale >> 16);
                    int y0 = baseY - (zNear * scale >> 16);
                    int y1 = baseY - (zFar  * scale >> 16);

                    // checkered banner, two rows of eight cells
                    for (int stripe = 0; stripe < 2; stripe++) {
                        // Each row starts on its own parity and flips every cell, so the rows are
                        // offset and form a checkerboard.
                        int phase = stripe & 1;
                        for (int cell = 0; cell < 8; cell++) {
                            if (phase == 0)
                                graphics.setColor(0);
                            else
                                graphics.setColor(0xFFFFFF);

                            // Positions come from span times cell over 8; with x0 20 and x1 100,
                            // cell 3 starts at 20 + (80 * 3 >> 3) = 50 and is 10 wide.
                            int
                                bx = x0 + ((x1 - x0) * cell >> 3),
                                by = y1 + ((y0 - y1) * stripe >> 1),
                                bw = x1 - x0 >> 3,
                                bh = y0 - y1 >> 1;
                            fillClippedRect(bx, by, bw, bh);

                            phase = (phase + 1) & 1;
                        }
                    }
                }
            }

            short objType;
            // Part lists draw for 0x5000 types, and for projected ground segments whose ballX is
            // odd, which then use part list 0.
            if (((objType = objectTypes[typeIdx]) & 0xF000) == 0x5000
                    || ((pickupX[idx] & 3) != 0) && ((ballX[idx] & 1) == 1)) {

                // The nearest segment and those from 15 back are skipped; shapes here read
                // segments up to three further back.
                if (idx != 0 && idx < 15) {
                    int mirror = objType & 0x800;
                    int partIdx = objType & 0x7FF;

                    if ((pickupX[idx] & 3) != 0)
                        partIdx = 0;

                    int yv;
                    int ox;

                    // Fog amount for this segment, on the same 0..255 ramp as projectObjects.
                    ox = (yv = ballVx[idx]) >= fogStart ? (yv - fogStart) * 255 / (8000 - fogStart) : 0;
                    int color = 0;

                    // Shapes run in order and each opcode 0 sets the colour for the shapes after
                    // it; nothing is drawn when the segment is 500 or less deep.
                    for (int partLoop = 0; partLoop < partCounts[partIdx] && yv > 500; partLoop++) {
                        short[] part;
                        if ((part = partData[partIdx][partLoop])[0] == 0) {
                            // Opcode 0: part[1], part[2], part[3] are red, green and blue, packed
                            // as 0xRRGGBB and then fogged.
                            color = part[3] + (part[2] << 8) + (part[1] << 16);
                            if (ox != 0)
                                color = blendColors(colorSelected, color, ox);

                        } else if (part[0] == 1) {

                            int pxA;
                            int pxB;
                            int pzA;
                            int pzB;

                            // Opcode 1 is an upright rectangle with part[1] lateral offset,
                            // part[3] width, part[2] base height and part[4] its height; mirroring
                            // reflects the span about ballY so the width stays positive.
                            if (mirror != 0) {
                                pxA = -part[1] - part[3] + ballY[idx];
                                pxB = -part[1] + ballY[idx];
                            } else {
                                pxA = part[1] + ballY[idx];
                                pxB = part[1] + part[3] + ballY[idx];
                            }
                            pzA = part[2] + ballVy[idx];
                            pzB = part[2] + part[4] + ballVy[idx];

                            if (ballVx[idx] != 0) {
                                int ratio = (focal << 16) / ballVx[idx];
                                int
                                    sxA = 64 + ((pxA * ratio) >> 16),
                                    sxB = 64 + ((pxB * ratio) >> 16),
                                    syA = baseY - ((pzA * ratio) >> 16),
                                    syB = baseY - ((pzB * ratio) >> 16),
                                    x = sxA,
                                    y = syB,
                                    w = sxB - sxA,
                                    h = syA - syB;
                                graphics.setColor(color);
                                fillClippedRect(x, y, w, h);
                            }
                        } else if (part[0] == 2) {

                            // the top two bits of each height pick the segment offset of the vertex
                            short
                                pz0 = part[2],
                                pz1 = part[4],
                                pz2 = part[6];
                            int
                                vertA,
                                vA = (vertA = pz0 >> 14) >= 0 ? idx + vertA : idx + (vertA + 4),

                                hA = pz0 & 8191,

                                vertB,
                                vB = (vertB = pz1 >> 14) >= 0 ? idx + vertB : idx + (vertB + 4),

                                hB = pz1 & 8191,

                                vertC,
                                vC = (vertC = pz2 >> 14) >= 0 ? idx + vertC : idx + (vertC + 4),

                                hC = pz2 & 8191,

                                tx0,
                                tx1,
                                tx2;

                            if (mirror != 0) {
                                tx0 = -part[1] + ballY[vA];
                                tx1 = -part[3] + ballY[vB];
                                tx2 = -part[5] + ballY[vC];
                            } else {
                                tx0 = part[1] + ballY[vA];
                                tx1 = part[3] + ballY[vB];
                                tx2 = part[5] + ballY[vC];
                            }

                            // A zero depth at any vertex would divide by zero, so the triangle is
                            // dropped.
                            if (ballVx[vB] == 0 || ballVx[vA] == 0 || ballVx[vC] == 0)
                                continue;

                            {
                                int
                                    ratioA = (focal << 16) / ballVx[vA],
                                    ratioB = (focal << 16) / ballVx[vB],
                                    ratioC = (focal << 16) / ballVx[vC],
                                    sx0 = 64 + (tx0 * ratioA >> 16),
                                    sx1 = 64 + (tx1 * ratioB >> 16),
                                    sx2 = 64 + (tx2 * ratioC >> 16),
                                    sy0 = baseY - ((hA + ballVy[vA]) * ratioA >> 16),
                                    sy1 = baseY - ((hB + ballVy[vB]) * ratioB >> 16),
                                    sy2 = baseY - ((hC + ballVy[vC]) * ratioC >> 16);
                                graphics.setColor(color);
                                fillTriangle(sx0, sy0, sx1, sy1, sx2, sy2);
                            }

                        } else if (part[0] == 3) {

                            // bit 15 of a height moves that end to the next segment
                            int
                                lineA = idx,
                                lineB = idx,
                                hA = part[2],
                                hB = part[4];

                            // The height is sign-extended, so bit 15 makes it negative and adding
                            // 0x8000 restores the low 15 bits: 0x8064 reads as -32668 and becomes
                            // 100.
                            if ((hA & 0x8000) != 0) {
                                lineA = idx + 1;
                                hA = hA + 0x8000;
                            }

                            if ((hB & 0x8000) != 0) {
                                lineB = idx + 1;
                                hB = hB + 0x8000;
                            }

                            int tx0;
                            int tx1;

                            if (mirror != 0) {
                                tx0 = -part[1] + ballY[lineA];
                                tx1 = -part[3] + ballY[lineB];
                            } else {
                                tx0 = part[1] + ballY[lineA];
                                tx1 = part[3] + ballY[lineB];
                            }

                            if (ballVx[lineA] == 0 || ballVx[lineB] == 0)
                                continue;
                            {
                                int
                                    ratioA = (focal << 16) / ballVx[lineA],
                                    ratioB = (focal << 16) / ballVx[lineB],
                                    sx0 = 64 + (tx0 * ratioA >> 16),
                                    sx1 = 64 + (tx1 * ratioB >> 16),
                                    sy0 = baseY - ((hA + ballVy[lineA]) * ratioA >> 16),
                                    sy1 = baseY - ((hB + ballVy[lineB]) * ratioB >> 16);
                                graphics.setColor(color);
                                graphics.drawLine(sx0, sy0, sx1, sy1);
                            }
                        } else if (part[0] == 4) {

                            // bit 0: fill to the right edge, bit 1: fill to the left edge
                            int sides = part[1];
                            short spread = part[2];

                            // Mirroring swaps the two side bits, so 1 becomes 2 and 2 becomes 1.
                            if (mirror != 0)
                                sides = (sides & 1) << 1 | (sides & 2) >> 1;

                            // Edge fills span this segment and the next one back, so both depths
                            // must be non-zero.
                            if (ballVx[idx] == 0 || ballVx[idx + 1] == 0)
                                continue;
                            {
                                // yA and yB are the screen rows of the two segments' base heights.
                                int
                                    ratioA = (focal << 16) / ballVx[idx],
                                    ratioB = (focal << 16) / ballVx[idx + 1],
                                    yA = baseY - ((ballVy[idx] * ratioA) >> 16),
                                    yB = baseY - ((ballVy[idx + 1] * ratioB) >> 16);

                                graphics.setColor(color);

                                if ((sides & 1) != 0) {
                                    int
                                        sxA = 64 + ((spread + ballY[idx]) * ratioA >> 16),
                                        sxB = 64 + ((spread + ballY[idx + 1]) * ratioB >> 16);

                                    // The triangle fills the slanted sliver between the two edge
                                    // points, and the rectangle covers everything from the
                                    // further-right point to x 128 between the two rows.
                                    int
                                        lo = sxA > sxB ? sxA : sxB,
                                        loY = sxA > sxB ? yB : yA;

                                    fillTriangle(sxB, yB, lo, loY, sxA, yA);
                                    fillClippedRect(lo, yB, 128 - lo, yA - yB);
                                }
                                if ((sides & 2) != 0) {
                                    int
                                        sxA = 64 + ((-spread + ballY[idx]) * ratioA >> 16),
                                        sxB = 64 + ((-spread + ballY[idx + 1]) * ratioB >> 16);

                                    // Mirror of the right-side case, using the point further left
                                    // and filling from x 0.
                                    int
                                        lo = sxA < sxB ? sxA : sxB,
                                        loY = sxA < sxB ? yB : yA;

                                    fillTriangle(sxB, yB, lo, loY, sxA, yA);
                                    fillClippedRect(0, yB, lo, yA - yB);
                                }
                            }
                        }
                    }
                }
            }

            int typeRef = ballX[idx];

            short objTypeB;

            if (((objTypeB =
                objectTypes[typeRef])
                & 0xF000) == 0x2000) {

                int mirrorB = objTypeB & 0x800;
                int itemIdx = objTypeB & 0x7FF;

                // The box stands halfWidth plus spawnRate from the segment centre, itemIconA wide
                // and itemIconB high; mirroring moves it to the other side with a negative width.
                int
                    xa = halfWidth + spawnRate,
                    xb = (int) itemIconA[itemIdx];

                if (mirrorB != 0) {
                    xa = -xa;
                    xb = -xb;
                }

                int
                    x0 = xa + ballY[idx],
                    x1 = xa + xb + ballY[idx],

                    z0 = 0    + ballVy[idx],
                    z1 = (int) itemIconB[itemIdx] + ballVy[idx],

                    depthB;

                // Single pass, entered only beyond depth 500.
                for (int pass = 0; pass < 1 && (depthB = ballVx[idx]) > 500; pass++) {

                    int
                        yvB;
                    if ((yvB = depthB) >= fogStart)
                        yvB = (yvB - fogStart) * 255 / (8000 - fogStart);
                    else
                        yvB = 0;

                    // front face and the back face shifted by the segment's offsets
                    int
                        ratio = (focal << 16) / depthB,
                        sx0   = 64 + ((x0 * ratio) >> 16),
                        sx1   = 64 + ((x1 * ratio) >> 16),
                        sy0   = baseY - ((z0 * ratio) >> 16),
                        sy1   = baseY - ((z1 * ratio) >> 16),

                        ratioBack = (focal << 16) / (depthB + ballAlpha[idx]),

                        sx2 = 64 + (((x0 + ballSize[idx]) * ratioBack) >> 16),
                        sy2 = baseY - (((z0 + ballStep[idx]) * ratioBack) >> 16),
                        sy3 = baseY - (((z1 + ballStep[idx]) * ratioBack) >> 16);

                    // When the front face runs left to right, the side face is filled from sx2 up
                    // to sx0; otherwise it is filled from sx0 up to sx2.
                    if (sx0 <= sx1) {
                        // Side face colour: the base colour passed to blendColors with white and
                        // highlightLevel, then fogged.
                        int
                            C = baseColors[itemIdx],
                            F = 0xFFFFFF,
                            RGB = blendColors(C, F, highlightLevel);

                        if (yvB != 0)
                            RGB = blendColors(colorSelected, RGB, yvB);

                        graphics.setColor(RGB);
                        fillTriangle(sx2, sy3, sx0, sy1, sx0, sy3);
                        fillTriangle(sx2, sy2, sx0, sy0, sx0, sy2);
                        fillClippedRect(sx2, sy3, sx0 - sx2, sy2 - sy3);

                        // Front face colour: the base colour passed to blendColors with black and
                        // maxEnemies.
                        C = baseColors[itemIdx];
                        F = 0;
                        RGB = blendColors(C, F, maxEnemies);

                        if (yvB != 0)
                            RGB = blendColors(colorSelected, RGB, yvB);

                        graphics.setColor(RGB);
                        fillClippedRect(sx0, sy1, sx1 - sx0, sy0 - sy1);
                    } else {
                        // In this orientation the side face takes black and maxPickups instead.
                        int
                            C = baseColors[itemIdx],
                            F = 0,
                            RGB = blendColors(C, F, maxPickups);

                        if (yvB != 0)
                            RGB = blendColors(colorSelected, RGB, yvB);

                        graphics.setColor(RGB);
                        fillTriangle(sx0, sy1, sx2, sy3, sx0, sy3);
                        fillTriangle(sx0, sy0, sx2, sy2, sx0, sy2);
                        fillClippedRect(sx0, sy3, sx2 - sx0 + 1, sy2 - sy3);

                        C = baseColors[itemIdx];
                        F = 0;
                        RGB = blendColors(C, F, maxEnemies);

                        if (yvB != 0)
                            RGB = blendColors(colorSelected, RGB, yvB);

                        graphics.setColor(RGB);
                        fillClippedRect(sx1, sy1, sx0 - sx1, sy0 - sy1);
                    }
                }
            } else if ((pickupX[idx] & 3) == 2) {

                int
                    pxA = pickupY[idx],
                    pxB = pickupType[idx],
                    pzA = pickupTimer[idx],
                    pzB = pickupValue[idx],
                    C0,
                    C1;

                // Even and odd ballX values alternate colour pairs, giving stripes along depth.
                C0 = (ballX[idx] & 1) == 0 ? colorA : colorAlt1;
                C1 = (ballX[idx] & 1) == 0 ? colorB : colorAlt2;

                int fade;
                if ((fade = (pickupX[idx] >> 8) & 255) != 0) {
                    C0 = blendColors(colorSelected, C0, fade);
                    C1 = blendColors(colorSelected, C1, fade);
                }

                graphics.setColor(C0);

                // When the nearer segment was projected, the bands start at its top row and its
                // edges; otherwise they reach up to horizonY and out to the screen edges.
                if (idx > 0 && pickupX[idx - 1] != 0) {
                    int
                        x    = pxA,
                        w    = pxB - pxA,
                        pLy  = pickupValue[idx - 1],
                        segH = pzA - pLy;

                    int
                        pLx  = pickupY[idx - 1],
                        pRx  = pickupType[idx - 1],
                        pRy  = pLy,
                        pLHs = pxA - pLx,
                        pRHs = pRx - pxB;

                    fillClippedRect(pLx, pLy, pLHs, segH);
                    fillClippedRect(pxB, pRy, pRHs, segH);
                    graphics.setColor(C1);
                    fillClippedRect(x, pLy, w, pzB - pLy);

                } else {
                    int
                        pLHs = pxA - 0,
                        pRHs = 128 - pxB;

                    fillClippedRect(0, horizonY, pLHs, pzA - horizonY);
                    fillClippedRect(pxB, horizonY, pRHs, pzA - horizonY);
                    graphics.setColor(C1);
                    fillClippedRect(pxA, horizonY, pxB - pxA, pzB - horizonY);
                }
            } else if ((pickupX[idx] & 3) == 1) {

                // The face is widened on each side by runSpeed thousandths of its width and its
                // top raised by heightScale over gravity of its height; width 40 with runSpeed 250
                // gives flanks of 10 pixels.
                int
                    pxA = pickupY[idx],
                    pxB = pickupType[idx],
                    pzA = pickupTimer[idx],
                    pzB = pickupValue[idx],
                    pxAs = (pxB - pxA) * runSpeed / 1000,
                    pzAs = (pzA - pzB) * heightScale / gravity,
                    C    = colorShadow;

                int faceA = pxA - pxAs;
                int faceB = pxB + pxAs;
                int faceC = pzA - pzAs;

                {
                    int fade2;
                    if ((fade2 = (pickupX[idx] >> 8) & 255) != 0) {
                        C = blendColors(colorSelected, C, fade2);
                    }
                }

                // Three rectangles in one colour: left flank, right flank, and the strip from
                // faceC to pzB across the face's width.
                graphics.setColor(C);
                fillClippedRect(faceA, faceC, pxA - faceA, pzA - faceC);
                fillClippedRect(pxB, faceC, faceB - pxB, pzA - faceC);
                fillClippedRect(pxA, faceC, pxB - pxA, pzB - faceC);
            }

            // Sprites are drawn with the band clip removed.
            resetClip();

            if (ballFlags[idx] > 0) {
                final int N = 12;
                // Only segments 0 to 12 carry sprites; farther ones skip the rest of the loop
                // body, the 0x3000 image included.
                if (idx > N)
                    continue;
                for (int slot = 0; slot < ballFlags[idx]; slot++) {

                    // low 12 bits: kind of sprite, high bits: index in its array
                    short spriteCode;
                    // Codes 3, 5 and 6 must match exactly, while 1, 2 and 4 take their array index
                    // from the bits above 12; for example 0x2002 draws dialogs[2].
                    if ((spriteCode = partTypes[idx][slot]) == 0)
                        car.drawPlayerInSegment(idx);
                    else if ((spriteCode & 0xFFF) == 2)
                        dialogs[spriteCode >> 12].drawInSegment(idx);
                    else if ((spriteCode & 0xFFF) == 1)
                        buttonGroup[spriteCode >> 12].drawInSegment(idx);
                    else if (spriteCode == 3)
                        effectPool.drawInSegment(idx);
                    else if (spriteCode == 5)
                        menuPool.drawInSegment(idx);
                    else if ((spriteCode & 0xFFF) == 4)
                        debrisEffects[spriteCode >> 12].drawInSegment(idx);
                    else if (spriteCode == 6)
                        dustEffect.drawInSegment(idx);
                }
            }

            resetClip();
            intersectClip(0, horizonY, 128, ballLife[idx] - horizonY);
            // objTypeB is this segment's type read above; images are drawn only for segments 0 to
            // 11.
            if ((objTypeB & 0xF000) == 0x3000 && idx < 12) {

                int
                    mirrorC = objTypeB & 0x800,
                    attrIdx = objTypeB & 0x7FF,
                    attrVal = attrValues[attrIdx],
                    frameIdx;

                if (((frameIdx = attrTable[attrIdx] & 0xFF) & 128) == 0) {

                    int
                        fx = attrVal + ballY[idx],
                        fz = ballVx [idx],
                        fy = ballVy [idx] + frameDurations[frameIdx];
                    // The image is placed 500 deeper than the segment, so the check below passes
                    // only when ballVx is above 0.
                    fz += 500;

                    if (fz > 500) {
                        // Plain integer division here, not the 16.16 ratio used elsewhere.
                        int
                            sx = 64 + fx * focal / fz,
                            sy = baseY - fy * focal / fz;

                        {
                            int
                                w = frameWidths[frameIdx],
                                h,
                                fA,
                                fB,
                                fC;

                            // below 512 the frame is scaled down, keeping at least one pixel
                            if ((w = w * focal / fz) < 512) {
                                h  = frameTable[frameIdx + 5][0];
                                fA = animTable [frameIdx + 5][0];
                                fB = frameOffsetX[frameIdx + 5][0];
                                fC = frameOffsetY[frameIdx + 5][0];
                                // The dimensions scale by w / 512; a scaled width of 256 turns a
                                // height of 40 into 20.
                                h = (h * w) >> 9;
                                fA = (fA * w) >> 9;
                                fB = (fB * w) >> 9;
                                fC = (fC * w) >> 9;
                                if (h < 1) h = 1;
                                if (fA < 1) fA = 1;
                            } else {
                                h  = frameTable[frameIdx + 5][0];
                                fA = animTable [frameIdx + 5][0];
                                fB = frameOffsetX[frameIdx + 5][0];
                                fC = frameOffsetY[frameIdx + 5][0];
                            }

                            // The final argument passes the unscaled frameTable value alongside
                            // the scaled sizes.
                            drawBestFitImage(frameImages2[frameIdx + 5][0], w, sx, sy, fB, fC, mirrorC, h, fA, frameTable[frameIdx + 5][0]);
                        }
                    }
                }
            }
        }

        // Leaves the clip reset for whatever draws after the scene.
        resetClip();
    }

    /**
     * Sets startX, packs lowBits into bits 0..2 and highBits from bit 3 (lowBits 5 and highBits 2
     * give 21, and the byte cast keeps only 8 bits), zeroes movement and anchors, and draws
     * randomX and randomY from randomInt(0, 127).
     */
    static void init(int startValue, int lowBits, int highBits) {
        startX		  = (short)startValue;
        packedFlags   = (byte)(lowBits | (highBits << 3));
        moveX		  = 0;
        anchorX   = anchorY	  = 0;
        randomX		  = (short) randomInt( 0 , 127 );
        randomY		  = (short) randomInt( 0 , 127 );

        // Vibration uses startX as its argument and starts only when no music is playing and
        // hasTarget is set.
        if( !isAnyMusicPlaying() && hasTarget )
            vibrate( (int) startX );
	}

    /**
     * Clears the packed flags, movement and anchors; vibrate(0) is sent only when no music is
     * playing.
     */
    static void reset() {

        packedFlags   = 0;

        moveX		  = 0;
        anchorX   = anchorY	  = 0;

        if( !isAnyMusicPlaying() )
            vibrate( 0 );

        // The anchors were just zeroed, so the origin always returns to 0, 0.
        setOrigin((int) anchorX, (int) anchorY);
	}
}
