/*
 * Draws a pseudo-3D road scene on a 176x204 screen and runs the loading and menu screens as a
 * state machine keyed on gameState. renderScene walks the visible objects from far to near. For
 * each object it calls drawShadow, drawPolygons, drawFacet, drawSegment, renderRow and drawItem.
 * Each of these checks the type nibble of one pointFlags word and draws only its own kind. The
 * drawing methods project world coordinates around a screen centre column of 88 and horizonY. They
 * pass results through shared static scratch fields, so calls must not interleave across threads.
 * laneIndex in particular is reused as a mirror flag, a colour, a loop counter and a menu cursor.
 * The menu updaters read keyStates and handleKeyNavigation, then change gameState and call
 * pushState or popState.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Every member shown is static, so all callers share one set of scene, menu and scratch state no
 * matter how many canvas instances exist.
 */
public final class GameCore extends FullCanvas implements Runnable {

    /**
     * Draws a box-shaped facet for object idx: a front rectangle plus a side face drawn column by
     * column. packed must carry type nibble 0x2000, and its low 11 bits index extraX, extraY and
     * extraColors. polyType is not read.
     */
    public static final void drawFacet(int packed, int idx, int polyType) {
        if ((packed & 0xf000) != 0x2000) {
            return;
        }
        laneIndex = packed & 0x800;
        int nr = packed & 0x7ff;

        // The horizontal offset from the object's x is cameraSpread + cameraBaseX; the facet width
        // comes from extraX.
        cameraDeltaX = cameraSpread + cameraBaseX;
        faceDeltaX = extraX[nr];
        // bit 0x800 mirrors the facet to the other side
        if (laneIndex != 0) {
            cameraDeltaX = -cameraDeltaX;
            faceDeltaX = -faceDeltaX;
        }
        // faceRightX holds the base height (object y) and faceLeftX the raised height (object y
        // plus extraY). Screen y is horizonY minus the projected height, so blockBottomY lies
        // above blockTopY on screen whenever extraY is positive.
        facetLeftX = cameraDeltaX + objectWorldX[idx];
        facetRightX = cameraDeltaX + faceDeltaX + objectWorldX[idx];
        faceRightX = 0 + objectWorldY[idx];
        faceLeftX = extraY[nr] + objectWorldY[idx];
        depthValue = objectDepth[idx];
        // Fog rises linearly from 0 at fogStart to 255 at depth 8000. For example, fogStart 4000
        // and depth 6000 give 255*2000/4000 = 127. At depths beyond 8000 the value exceeds 255.
        if (depthValue >= fogStart) {
            fogAlpha = (255 * (depthValue - fogStart)) / (8000 - fogStart);
        } else {
            fogAlpha = 0;
        }
        // Nothing is drawn at depth 500 or less, which also keeps the divisor away from zero and
        // tiny values.
        if (depthValue > 500) {
            // projScale is focalLength/depth in 16.16 fixed point. For example, focalLength 200 at
            // depth 1000 gives 13107, so a world x of 500 maps to 88 + (500*13107 >> 16) = 88 + 99
            // = 187.
            projScale = (focalLength << 16) / depthValue;
            polyScreenX1 = 88 + (facetLeftX * projScale >> 16);
            polyScreenX2 = 88 + (facetRightX * projScale >> 16);
            blockTopY = horizonY - (faceRightX * projScale >> 16);
            blockBottomY = horizonY - (faceLeftX * projScale >> 16);
            // The far edge is projected again at depth plus objectOffsetsX[idx]. This gives
            // polyScreenX3 and the far top and bottom y that the side face tapers toward.
            projScale = (focalLength << 16) / (depthValue + objectOffsetsX[idx]);
            polyScreenX3 = 88 + ((facetLeftX + objectWidths[idx]) * projScale >> 16);
            blockPrevTopY = horizonY - ((faceRightX + objectHeights2[idx]) * projScale >> 16);
            blockPrevBottomY = horizonY - ((faceLeftX + objectHeights2[idx]) * projScale >> 16);
            // When X1 <= X2 the side face lies left of the front face and is lit by
            // highlightLevel. Otherwise it lies right of the front and is shaded by sideShade.
            if (polyScreenX1 <= polyScreenX2) {
                colorToggle = blendColor(extraColors[nr], 0xffffff, highlightLevel);
                if (fogAlpha != 0) {
                    colorToggle = blendColor(fogColor, colorToggle, fogAlpha);
                }
                graphics.setColor(colorToggle);
                // The loop runs from X1-1 down to X3 and linearly interpolates top and bottom y
                // per column. When X3 equals X1 the loop body never runs, so the division by
                // polyScreenX3 - polyScreenX1 never sees zero.
                for (int c=polyScreenX1-1; c >= polyScreenX3; c--) {
                    int i = blockTopY - ((blockPrevTopY - blockTopY) * (polyScreenX1 - c)/(polyScreenX3 - polyScreenX1));
                    int j = blockBottomY - ((blockPrevBottomY - blockBottomY) * (polyScreenX1 - c)/(polyScreenX3 - polyScreenX1));
                    graphics.drawLine(c, i, c, j);
                }
                colorToggle = blendColor(extraColors[nr], 0, frontShade);
                if (fogAlpha != 0) {
                    colorToggle = blendColor(fogColor, colorToggle, fogAlpha);
                }
                graphics.setColor(colorToggle);
                // The front face is filled last so it overdraws the side columns where they touch.
                // Its height blockTopY - blockBottomY is positive when the raised edge projects
                // higher.
                fillClippedRect(polyScreenX1, blockBottomY, polyScreenX2 - polyScreenX1, blockTopY - blockBottomY);
                return;
            } else {
                colorToggle = blendColor(extraColors[nr], 0, sideShade);
                if (fogAlpha != 0) {
                    colorToggle = blendColor(fogColor, colorToggle, fogAlpha);
                }
                graphics.setColor(colorToggle);
                // This is the mirrored case. The columns run rightward from X1 up to X3, and again
                // no iteration happens, and so no division, when the two are equal.
                for (int c = polyScreenX1; c < polyScreenX3; c++) {
                    int i = blockTopY - ((blockPrevTopY - blockTopY) * (polyScreenX1 - c)/(polyScreenX3 - polyScreenX1));
                    int j = blockBottomY - ((blockPrevBottomY - blockBottomY) * (polyScreenX1 - c)/(polyScreenX3 - polyScreenX1));
                    graphics.drawLine(c, i, c, j);
                }
                colorToggle = blendColor(extraColors[nr], 0, frontShade);
                if (fogAlpha != 0) {
                    colorToggle = blendColor(fogColor, colorToggle, fogAlpha);
                }
                graphics.setColor(colorToggle);
                // Here X2 is the left edge, so the width is X1 - X2.
                fillClippedRect(polyScreenX2, blockBottomY, polyScreenX1 - polyScreenX2, blockTopY - blockBottomY);
            }
        }
    }

    /**
     * Draws the road-level part of object idx from its precomputed screen box (blockLeft,
     * blockRight, blockTop, blockBottom). The low two bits of blockFlags pick the kind, and bits 8
     * to 15 carry the fog amount, so nothing is computed from depth here.
     */
    public static final void drawSegment(int packed, int idx) {
        // Facet words (0x2000) and every kind other than 2 enter this branch. Only kind 1 draws
        // anything in it; all other combinations return without drawing.
        if ((packed & 0xf000) == 0x2000 || (blockFlags[idx] & 3) != 2) {
            if ((blockFlags[idx] & 3) == 1) {
                blockLeftX = blockLeft[idx];
                blockRightX = blockRight[idx];
                blockTopY = blockTop[idx];
                blockBottomY = blockBottom[idx];
                // The marker widens the box on both sides by markerWidthNum per mille of its
                // width. For example, width 100 and markerWidthNum 150 give 15 pixels each side.
                // Its height is endSection/gridHeight of the box height.
                int deltaX = (blockRightX - blockLeftX) * markerWidthNum / 1000;
                int deltaY = (blockTopY - blockBottomY) * endSection / gridHeight;
                blockPrevLeftX = blockLeftX - deltaX;
                blockPrevRightX = blockRightX + deltaX;
                blockPrevTopY = blockTopY;
                blockPrevBottomY = blockTopY - deltaY;

                colorToggle = markerColor;
                fogAlpha = blockFlags[idx] >> 8 & 0xff;
                if (fogAlpha != 0) {
                    colorToggle = blendColor(fogColor, colorToggle, fogAlpha);
                }
                graphics.setColor(colorToggle);
                // Three rectangles form the marker: a left flank, a right flank, and a band over
                // the box between blockPrevBottomY and blockBottomY.
                fillClippedRect(blockPrevLeftX, blockPrevBottomY, blockLeftX - blockPrevLeftX, blockTopY - blockPrevBottomY);
                fillClippedRect(blockRightX, blockPrevBottomY, blockPrevRightX - blockRightX, blockTopY - blockPrevBottomY);
                fillClippedRect(blockLeftX, blockPrevBottomY, blockRightX - blockLeftX, blockBottomY - blockPrevBottomY);
            }
            return;
        } else {
            blockLeftX = blockLeft[idx];
            blockRightX = blockRight[idx];
            blockTopY = blockTop[idx];
            blockBottomY = blockBottom[idx];
            // The parity of the object's type index picks the colour pair. The first colour goes
            // to colorToggle for the sides and the second is held in laneIndex for the middle
            // strip.
            if ((objectTypeIndex[idx] & 1) == 0) {
                colorToggle = ceilColorA;
                laneIndex = ceilColorB;
            } else {
                colorToggle = floorColorA;
                laneIndex = floorColorB;
            }
            fogAlpha = blockFlags[idx] >> 8 & 0xff;
            if (fogAlpha != 0) {
                colorToggle = blendColor(fogColor, colorToggle, fogAlpha);
                laneIndex = blendColor(fogColor, laneIndex, fogAlpha);
            }
            graphics.setColor(colorToggle);
            // For the first object, or one whose predecessor has zero flags, there is no earlier
            // edge to join. In that case the sides and middle are filled straight up from clipTop.
            if (idx <= 0 || blockFlags[idx - 1] == 0) {
                fillClippedRect(0, clipTop, blockLeftX, blockTopY - clipTop);
                fillClippedRect(blockRightX, clipTop, 176 - blockRightX, blockTopY - clipTop);
                graphics.setColor(laneIndex);
                fillClippedRect(blockLeftX, clipTop, blockRightX - blockLeftX, blockBottomY - clipTop);
                return;
            } else {
                // Otherwise the previous object's box is the far edge. Rectangles fill the
                // overlap, and triangles fill the slanted gaps between the two widths, so adjacent
                // segments join without holes.
                blockPrevLeftX = blockLeft[idx - 1];
                blockPrevRightX = blockRight[idx - 1];
                blockPrevTopY = blockTop[idx - 1];
                blockPrevBottomY = blockBottom[idx - 1];
                fillClippedRect(blockPrevLeftX, blockPrevBottomY, blockLeftX - blockPrevLeftX, blockTopY - blockPrevBottomY);
                fillClippedRect(blockRightX, blockPrevBottomY, blockPrevRightX - blockRightX, blockTopY - blockPrevBottomY);
                fillTriangle(blockPrevLeftX, blockTopY, blockLeftX, blockTopY, blockPrevLeftX, blockPrevTopY);
                fillTriangle(blockPrevRightX, blockTopY, blockRightX, blockTopY, blockPrevRightX, blockPrevTopY);
                graphics.setColor(laneIndex);
                fillClippedRect(blockLeftX, blockPrevBottomY, blockRightX - blockLeftX, blockBottomY - blockPrevBottomY);
                fillTriangle(blockPrevLeftX, blockPrevBottomY, blockLeftX, blockBottomY, blockLeftX, blockPrevBottomY);
                fillTriangle(blockPrevRightX, blockPrevBottomY, blockRightX, blockBottomY, blockRightX, blockPrevBottomY);
                return;
            }
        }
    }

    /**
     * Draws everything listed for row rowIdx in rowCells, each cell packing an object kind in its
     * low 12 bits and an array index above them. Returns true only when a row past 12 holds
     * entries; renderScene then skips drawItem for it.
     */
    public static final boolean renderRow(int rowIdx) {
        clipToPlayfield();
        if (rowCounts[rowIdx] > 0) {
            // Rows past 12 with entries return here without drawing and without the final clip
            // change, leaving the playfield clip in place.
            if (rowIdx > 12) {
                return true;
            }
            laneIndex = 0;
            do {
                if (laneIndex >= rowCounts[rowIdx]) {
                    break;
                }
                short cell = rowCells[rowIdx][laneIndex];
                // Kinds 0, 3, 5 and 6 are compared against the whole cell, so they match only when
                // the index bits are zero. Kinds 1, 2 and 4 use cell >> 12 to pick an element from
                // their arrays.
                if (cell == 0) {
                    focusEntry.drawAll(rowIdx);
                } else if ((cell & 0xfff) == 2) {
                    enemyObjects[cell >> 12].render(rowIdx);
                } else if ((cell & 0xfff) == 1) {
                    enemyPanels[cell >> 12].render(rowIdx);
                } else if (cell == 3) {
                    bonusObject.render(rowIdx);
                } else if (cell == 5) {
                    rightEntry.render(rowIdx);
                } else if ((cell & 0xfff) == 4) {
                    buildingGroups[cell >> 12].render(rowIdx);
                } else if (cell == 6) {
                    barrierGroup.render(rowIdx);
                }
                laneIndex++;
            } while (true);
        }
        // After the row, the clip is narrowed to the band from clipTop down to this row's
        // objectClipTop, so nearer rows drawn later are not overdrawn by farther content.
        clipToPlayfield();
        addClip(0, clipTop, 176, objectClipTop[rowIdx] - clipTop);
        return false;
    }

    /**
     * Places a sprite for object idx when word has type nibble 0x3000 and idx is below 12. The low
     * 11 bits of word index spriteIds (used as an x offset) and spriteFlags, whose low byte in
     * turn indexes segmentStart, segmentLength and spriteAnimations.
     */
    public static final void drawItem(int word, int idx) {
        int dx;
        if ((word & 0xf000) != 0x3000 || idx >= 12) {
            return;
        }
        int nr = word & 0x7ff;
        spriteProjX = spriteIds[nr];
        dx = spriteFlags[nr] & 0xff;
        // A flags byte with bit 0x80 set means the sprite is not drawn.
        if ((dx & 0x80) != 0) {
            return;
        }
        spriteProjX += objectWorldX[idx];
        // Adding 500 makes the depth test pass for every positive object depth. The projection
        // below is plain integer division, not the 16.16 form used in drawFacet.
        depthValue = objectDepth[idx] + 500;
        spriteProjY = objectWorldY[idx] + segmentStart[dx];
        if (depthValue > 500) {
            angleCos = 88 + spriteProjX * focalLength / depthValue;
            lineY = horizonY - spriteProjY * focalLength / depthValue;
            scaleB = segmentLength[dx] * focalLength / depthValue;
            // Large projected sprites are raised a little. A scale of 175 or more lifts 6 pixels,
            // 75 to 174 lifts 10, and smaller ones stay put. For example, length 300, focalLength
            // 200 and depth 600 give scale 100, so lineY drops by 10.
            if (scaleB >= 175) {
                lineY -= 6;
            } else if (scaleB >= 75) {
                lineY -= 10;
            }

            placeSprite(spriteAnimations[dx], angleCos, lineY, scaleB, objectClipTop[idx], false);
        }
    }

    /**
     * Draws every visible object from index frameCount2-1 down to 0, farthest first, so nearer
     * objects paint over farther ones.
     */
    public static final void renderScene() {
        try {
            // Reading index 3 needs at least four objects. Any exception, here or in a draw call,
            // ends the frame early through the catch without the final clip reset.
            sectionSpacing = (objectWorldX[3] - objectWorldX[0]) / 10;
            for (int i=frameCount2 - 1; i >= 0; i--) {
                clipToPlayfield();
                // Each object is clipped to the strip above its objectClipTop, which renderRow and
                // this loop keep resetting per object.
                addClip(0, clipTop, 176, objectClipTop[i] - clipTop);
                // Only objects whose type index is 0 get a shadow.
                if (objectTypeIndex[i] == 0) {
                    drawShadow(i);
                }

                short base = pointFlags[objectTypeIndex[i]];
                drawPolygons(base, i);
                int grdType = objectTypeIndex[i];
                short polyType = pointFlags[grdType];
                // The same pointFlags word goes to all three drawers, and each returns at once
                // unless the type nibble is its own.
                drawFacet(polyType, i, grdType);
                drawSegment(polyType, i);
                boolean hasObject;
                // When renderRow returns true, drawItem is skipped for that object.
                if (!(hasObject = renderRow(i))) {
                    drawItem(polyType, i);
                }
            }

            clipToPlayfield();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Chooses the music track by gameState rather than reading keys. States 11 to 16 switch to
     * track 1 when nothing plays or track 0 plays. Other states from 5 to 39, except 31 and 32,
     * switch to track 0 when level is nonzero and nothing plays or track 1 plays. Both switches
     * wait until distance is negative.
     */
    public static final void handleInput() {
        if (gameState >= 11 && gameState <= 16) {
            if ((!isAnyTrackPlaying() || isTrackPlaying(0)) && distance < 0) {
                switchTrack(1, 1);
                return;
            }
        } else if (gameState < 40 && gameState > 4 && (gameState < 11 || gameState > 16) && gameState != 31 && gameState != 32 && level != 0
                && (!isAnyTrackPlaying() || isTrackPlaying(1)) && distance < 0) {
            switchTrack(0, 1);
        }
    }

    public static final void initGame() {
        try {
            InputStream is;
            // The resource path is absolute, so looking it up through the String class finds the
            // same file. Any failure here is swallowed and musicPlayer keeps its earlier value.
            musicPlayer = Manager.createPlayer(is = "/glitch.pak".getClass().getResourceAsStream("/glitch.pak"), "audio/midi");
            musicPlayer.realize();
            is.close();
        } catch (Exception ex) {
        }

        needsRedraw = true;
        // State 1 with animStep 0 makes updateFrame run the startup load sequence.
        gameState = 1;
        animStep = 0;
        loadPak("/INTERFACE.pak");
        loadTable("/INTERFACE.pak", 0, 2);
        // If the call with false reports failure, it is called again with true.
        if (!saveOrLoadGame(false)) {
            saveOrLoadGame(true);
        }
        setClip(0, 0, 176, 204);
        graphics.setColor(0xffffff);
        fillClippedRect(0, 0, 176, 204);
        setClip(0, 0, 176, 204);
        graphics.setColor(0xffffff);
        fillClippedRect(0, 0, 176, 204);
        // menuDirty makes the next updateFrame clear the whole screen.
        menuDirty = true;
    }

    /**
     * Runs one step of a loading screen. It preloads one of 29 stages per call and shows a
     * progress bar. When all stages are done it picks the next gameState from the current one: 1,
     * 2 or 3.
     */
    public static final void updateFrame() {
        // This evaluates as (needsRedraw && !exiting) || menuDirty, so a dirty menu clears the
        // screen even while exiting.
        if (needsRedraw && !exiting || menuDirty) {
            setClip(0, 0, 176, 204);
            graphics.setColor(0);
            fillClippedRect(0, 0, 176, 204);
            menuDirty = false;
            if (gameState != 1) {
                releaseTiles();
            }
        }
        if (gameState == 1 && animStep == 0 || needsRedraw) {
            cacheKey = 0;
            drawSprite((short) 2, 0, 88, 102, 0, 0);
        }
        // Exactly one stage loads per call, so the bar advances one of 29 steps per frame. Only
        // state 3 passes false to preloadStage.
        if (animStep < 29) {
            if (gameState == 3) {
                preloadStage(animStep++, false);
            } else {
                preloadStage(animStep++, true);
            }
            if (gameState != 1) {
                drawChars(textTable[0], 71, 88, 102, 17);
            }
            drawProgressBar(88, 192, animStep, 29);
        }
        // In state 1 the timer starts at 3000 once two stages are loaded. Later calls still
        // preload but return before the completion check until frameDelta subtractions drive
        // timerA below zero.
        if (gameState == 1 && animStep == 2) {
            timerA = 3000;
            return;
        }
        if (gameState == 1 && timerA >= 0) {
            timerA -= frameDelta;
            return;
        }
        if (animStep == 29) {
            gameOver2 = true;
            laneIndex = 0;
            if (gameState == 1) {
                gameState = 4;
                clearBank(2);
                System.gc();
                selected = 0;
            } else if (gameState == 3) {
                gameState = 7;
                laneIndex = 4;
            } else if (gameState == 2) {
                choiceTimer = 0;
                // A pending bonus maps the mode in savedSelection[2] to state 23, 25, 27 or 29 for
                // modes 0 to 3. It sets distance to 1.
                if (bonusAwarded) {
                    if (savedSelection[2] == 0) {
                        gameState = 23;
                    } else if (savedSelection[2] == 1) {
                        gameState = 25;
                    } else if (savedSelection[2] == 2) {
                        gameState = 27;
                    } else if (savedSelection[2] == 3) {
                        gameState = 29;
                    }
                    distance = 1;
                } else if (!firstVisit) {
                    gameState = 7;
                    pushState();
                    stateIndex = 0;
                    opponentSetup[stateIndex] = gameState;
                    bestTimes[stateIndex] = 0;
                    gameState = 9;
                    pushState();
                    loopIndex = 0;
                    while (loopIndex < 12) {
                        savedSelection[loopIndex] = 0;
                        loopIndex++;
                    }
                } else {
                    gameState = 7;
                }
                bonusAwarded = false;
            }
            if (gameState == 7) {
                selected = laneIndex;
                stateIndex = 0;
                opponentSetup[stateIndex] = gameState;
                bestTimes[stateIndex] = 0;
                loopIndex = 0;
                while (loopIndex < 12) {
                    savedSelection[loopIndex] = 0;
                    loopIndex++;
                }
            }
            dialogBox.loaded = false;
        }
    }

    /**
     * Draws the two-entry start screen and moves the cursor with wraparound. Key slots 1 and 2
     * move it, and slots 7 or 8 confirm. A negative keyStates value counts as pressed.
     */
    public static final void updateTitleMenu() {
        setClip(0, 0, 176, 204);
        graphics.setColor(0);
        fillClippedRect(0, 0, 176, 204);
        drawChars(textTable[90], 71, 88, 51, 17);
        drawChoiceLabels(-1, 87);
        loopIndex = 0;
        do {
            if (loopIndex >= 2) {
                break;
            }
            // Entries are drawn from textTable 86 then 85, 16 pixels apart from y 102. The marker
            // from textTable 1 is drawn 5 pixels left of the selected one.
            drawChars(textTable[86 - loopIndex], 71, 78, 102 + 16 * loopIndex, 20);
            if (loopIndex == selected) {
                drawChars(textTable[1], 71, 73, 102 + 16 * loopIndex, 24);
            }
            loopIndex++;
        } while (true);
        if (keyStates[1] < 0) {
            selected = selected == 0 ? 1 : selected - 1;
            return;
        }
        if (keyStates[2] < 0) {
            selected = selected == 1 ? 0 : selected + 1;
            return;
        }
        if (keyStates[7] < 0 || keyStates[8] < 0) {
            // Entry 0 sets level 1 and entry 1 sets level 0. Music switching in handleInput only
            // runs when level is nonzero.
            if (selected == 0) {
                level = 1;
            } else {
                level = 0;
            }
            choiceTimer = 0;
            gameState = 5;
            selected = 0;
        }
    }

    /**
     * One-shot screen that draws the background panel through cacheKey 1 and moves straight to
     * state 6.
     */
    public static final void showIntro() {
        setClip(0, 0, 176, 204);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 204);
        cacheKey = 1;
        currentSprite = backgroundPanel;
        drawSprite((short) 69, 0, 88, 93, 0, 0);
        currentSprite = null;
        cacheKey = 0;
        drawHighlightLine(0, 190);
        clearKeys2();
        gameState = 6;
    }

    public static final void updateLoading() {
        setClip(0, 192, 176, 12);
        graphics.setColor(0);
        fillClippedRect(0, 192, 176, 12);
        // The prompt text is shown only when flags has bit 1 or bit 4 set.
        if ((flags & 5) != 0) {
            drawChars(textTable[91], 72, 88, 192, 17);
            System.gc();
        }
        // Any key starts menu music track 3 and enters state 7. It loads panel tiles 69 and resets
        // the cursor and the 12 savedSelection entries.
        if (isAnyKeyDown()) {
            switchTrack(3, 1);
            gameState = 7;
            backgroundPanel.loadTiles(69, 0, false, true, true);
            selected = 0;
            stateIndex = 0;
            opponentSetup[stateIndex] = gameState;
            loopIndex = 0;
            while (loopIndex < 12) {
                savedSelection[loopIndex] = 0;
                loopIndex++;
            }
            System.gc();
            return;
        }
    }

    /**
     * One-shot setup for state 8. distance 8 makes updateMainMenu repaint the panel while distance
     * stays at 1 or more.
     */
    public static final void showOptionsMenu() {
        clearKeys2();
        gameState = 8;
        distance = 8;
        firstVisit = false;
        setClip(0, 0, 176, 204);
        graphics.setColor(0);
        fillClippedRect(0, 0, 176, 6);
        fillClippedRect(0, 181, 176, 24);
        cacheKey = 0;
        currentSprite = backgroundPanel;
        drawSprite((short) 69, 0, 88, 93, 0, 0);
        currentSprite = null;
        drawHighlightLine(0, 190);
        drawChoiceLabels(-1, 87);
        menuDirty = true;
        lastCursor = 0;
    }

    /**
     * Repaints only what changed and draws seven entries 18 pixels apart from y 60, handling
     * navigation and confirmation. While idle it also follows the hidden key sequence.
     */
    public static final void updateMainMenu() {
        setClip(0, 0, 176, 204);
        graphics.setColor(0);
        fillClippedRect(0, 0, 176, 6);
        // A full repaint covers y 50 to 178. Once distance drops below -1 and no menu is active,
        // only the 18-pixel band of the previous cursor row is repainted. For example, lastCursor
        // 2 repaints from y 88.
        if (distance >= 1 || menuDirty) {
            if (menuActive) {
                setClip(0, 50, 176, 129);
            } else if (distance >= -1) {
                setClip(0, 50, 176, 129);
            } else {
                setClip(0, 52 + 19 * lastCursor - 2, 176, 18);
            }
            currentSprite = backgroundPanel;
            drawSprite((short) 69, 0, 88, 93, 0, 0);
            currentSprite = null;
            setClip(0, 0, 176, 204);
        }
        if (menuDirty && distance < 1) {
            drawRowSelection(27, 58, 18, true);
        }
        if (menuDirty || distance >= 0) {
            loopIndex = 0;
            do {
                if (loopIndex >= 7) {
                    break;
                }
                // choiceTimer is set before each drawChars call, giving 2 for the selected entry
                // and 0 for the others.
                if (loopIndex == selected) {
                    choiceTimer = 2;
                } else {
                    choiceTimer = 0;
                }
                graphics.setColor(65280 + loopIndex * 16);
                drawChars(textTable[2 + loopIndex], 71, 38 + rowOffset(loopIndex), 60 + 18 * loopIndex, 6);
                loopIndex++;
            } while (true);
        }
        lastCursor = selected;
        // handleKeyNavigation returns a positive value on confirm, a negative one on back, and 0
        // otherwise, as the callers here treat it.
        loopIndex = handleKeyNavigation(7, 1);
        // A cursor move marks the menu dirty. An unmoved cursor clears the flag only once distance
        // is negative, so the first frames after entry always redraw.
        if (selected != lastCursor) {
            menuDirty = true;
        } else if (distance < 0) {
            menuDirty = false;
        }
        if (loopIndex > 0) {
            switch (selected) {
                case 0:
                    gameState = 40;
                    break;

                case 1:
                    gameState = 9;
                    break;

                case 2:
                    gameState = 11;
                    break;

                case 3:
                    gameState = 21;
                    break;

                case 4:
                    gameState = 33;
                    break;

                case 5:
                    gameState = 37;
                    break;

                case 6:
                    gameState = 39;
                    needsRedraw = true;
                    break;
            }
            pushState();
            return;
        }
        if (loopIndex == 0) {
            // hidden key sequence 5, 6, 6, 5, then 5 or 6 to apply the cheat
            switch (counter) {
                case 0:
                    if (keyStates[5] < 0) {
                        counter++;
                        return;
                    }
                    // Only key 6 resets the sequence at this step, because key 5 was already
                    // handled above.
                    if (keyStates[6] < 0 || keyStates[6] < 0 || keyStates[5] < 0) {
                        counter = 0;
                        return;
                    }
                    return;

                case 1:
                    if (keyStates[6] < 0) {
                        counter++;
                        return;
                    }
                    if (keyStates[5] < 0 || keyStates[6] < 0 || keyStates[5] < 0) {
                        counter = 0;
                        return;
                    }
                    return;

                case 2:
                    if (keyStates[6] < 0) {
                        counter++;
                        return;
                    }
                    if (keyStates[5] < 0 || keyStates[6] < 0 || keyStates[5] < 0) {
                        counter = 0;
                        return;
                    }
                    return;

                case 3:
                    if (keyStates[5] < 0) {
                        counter++;
                        return;
                    }
                    if (keyStates[5] < 0 || keyStates[6] < 0 || keyStates[6] < 0) {
                        counter = 0;
                        return;
                    }
                    return;

                case 4:
                    // Key 5 at the last step sets fixed values for money, boost, bonus and
                    // frameCounterOptions. It marks all 10 enemySlots -1 and lets checkUnlocks
                    // react. Key 6 only adds 10000 money.
                    if (keyStates[5] < 0) {
                        switchTrack(3, 1);
                        cheatEnabled = true;
                        counter = 0;
                        money = 10000000;
                        boost = 10;
                        bonus = 8;
                        frameCounterOptions = 4;
                        loopIndex = 0;
                        while (loopIndex < 10) {
                            enemySlots[loopIndex] = -1;
                            loopIndex++;
                        }
                        checkUnlocks();
                        return;
                    }
                    if (keyStates[6] < 0) {
                        switchTrack(3, 1);
                        counter = 0;
                        money += 10000;
                        checkUnlocks();
                        return;
                    }
                    if (keyStates[5] < 0 || keyStates[6] < 0) {
                        counter = 0;
                        return;
                    }
                    return;
            }

        }
    }

    public static final void enterIntroState() {
        menuDirty = true;
        clearKeys2();
        gameState = 10;
        distance = 8;
        needsRedraw = true;
    }

    /**
     * Draws and drives the four-entry mode list. Only the first frameCounterOptions entries are
     * selectable; the rest are drawn with a "~ " prefix, 9 pixels further left, and choiceTimer 1.
     * Confirming stores the mode in savedSelection[2] and pushes its state.
     */
    public static final void updateOptionsMenu() {
        if (distance > 0 || menuDirty) {
            setClip(0, 0, 176, 204);
            graphics.setColor(0);
            fillClippedRect(0, 0, 176, 6);
            fillClippedRect(0, 181, 176, 24);
            // needsRedraw widens this one repaint to the whole screen and is then cleared. Later
            // repaints cover only y 49 to 144.
            if (needsRedraw) {
                setClip(0, 0, 176, 204);
                needsRedraw = false;
            } else {
                setClip(0, 49, 176, 96);
            }
            currentSprite = backgroundPanel;
            drawSprite((short) 69, 0, 88, 93, 0, 0);
            currentSprite = null;
            setClip(0, 0, 176, 204);
            drawHighlightLine(0, 145);
            fillClippedRect(0, 147, 176, 42);
            drawHighlightLine(0, 190);
            drawChoiceLabels(83, 87);
            choiceTimer = 0;
            drawChars(textTable[9], 71, 88, 49, 17);
        }
        if (distance < 1 && menuDirty) {
            choiceTimer = 0;
            drawRowSelection(27, 76, 18, true);
            // The description for the selected mode comes from textTable 38 plus the index,
            // wrapped to 166 pixels before drawing.
            drawChars(wrapText(textTable[38 + selected], 72, 166, 42), 72, 88, 151, 17);
        }
        if (distance > 0 || menuDirty) {
            // Each bit of savedFlags marks one mode entry. Highlighting an entry clears its bit,
            // and entries whose bit is still set get the dialogBox marker when flags bit 2 is set.
            if ((savedFlags & 1 << selected) != 0) {
                savedFlags &= ~(1 << selected);
            }
            loopIndex = 0;
            while (loopIndex < 4) {
                laneIndex = loopIndex == selected ? loopIndex + 4 : loopIndex;
                if ((savedFlags & 1 << loopIndex) != 0 && (flags & 2) != 0) {
                    dialogBox.type = 70;
                    dialogBox.setGroup(14);
                    dialogBox.advance(28, 78 + 18 * loopIndex);
                }
                if (loopIndex == selected) {
                    choiceTimer = 2;
                } else if (loopIndex < frameCounterOptions) {
                    choiceTimer = 0;
                } else {
                    choiceTimer = 1;
                }
                if (loopIndex < frameCounterOptions) {
                    drawChars(textTable[10 + loopIndex], 71, 38 + rowOffset(loopIndex) - (loopIndex < frameCounterOptions ? 0 : 9), 78 + 18 * loopIndex + 0, 6);
                } else {
                    String label;
                    drawString(label = new StringBuffer().append("~ ").append(new String(textTable[10 + loopIndex])).toString(), 71, 38 + rowOffset(loopIndex) - (loopIndex < frameCounterOptions ? 0 : 9), 78 + 18 * loopIndex + 0, 6);
                }
                loopIndex++;
            }
        }
        lastCursor = selected;
        // frameCounterOptions caps how far the cursor can move, so locked modes cannot be
        // confirmed.
        loopIndex = handleKeyNavigation(frameCounterOptions, 3);
        if (lastCursor != selected) {
            menuDirty = true;
        } else if (distance < 0) {
            menuDirty = false;
        }
        if (loopIndex > 0) {
            switch (selected) {
                case 0:
                    gameState = 17;
                    savedSelection[2] = 0;
                    break;

                case 1:
                    gameState = 19;
                    savedSelection[2] = 1;
                    // Modes 1 and 3 also store randomRange(0, bonus) in savedSelection[1].
                    savedSelection[1] = randomRange(0, bonus);
                    break;

                case 2:
                    gameState = 17;
                    savedSelection[2] = 2;
                    break;

                case 3:
                    gameState = 41;
                    savedSelection[2] = 3;
                    savedSelection[1] = randomRange(0, bonus);
                    break;
            }
            pushState();
        } else if (loopIndex < 0) {
            popState();
        }
    }

    /**
     * One-shot setup for state 20 that forces a redraw and keeps the current cursor as lastCursor.
     */
    public static final void enterSettingsState() {
        clearKeys2();
        gameState = 20;
        distance = 8;
        menuDirty = true;
        lastCursor = selected;
    }

    public static Animation currentSprite;
    public static Graphics graphics;
    public static int flags;
    public static long frameStartTime;
    public static long lastFrameTime;
    public static int frameDelta;
    /**
     * Used as a redraw countdown by the menus (values of 1 or more repaint). Music switching and
     * menuDirty clearing wait until it is negative.
     */
    public static int distance;
    public static boolean needsRedraw;
    /**
     * Step reached in the hidden key sequence of updateMainMenu, from 0 to 4.
     */
    public static int counter;
    public static boolean cheatEnabled;
    public static int eventCode;
    public static int timerA;
    public static int animStep;
    public static int selected;
    public static int itemIndex;
    public static int stateIndex;
    public static boolean menuActive;
    public static int[] savedSelection;
    public static int[] opponentSetup;
    public static int[] bestTimes;
    public static String[] messageLines;
    public static boolean bonusAwarded;
    public static boolean firstVisit;
    public static int level;
    public static int money;
    public static int boost;
    public static int bonus;
    /**
     * Number of selectable mode entries in updateOptionsMenu, also the navigation limit passed to
     * handleKeyNavigation.
     */
    public static int frameCounterOptions;
    public static int[] enemySlots;
    public static int queueLength;
    public static int savedFlags;
    public static int[] lookupTable;
    public static int unlockState;
    public static byte settingByte;
    public static long elapsedTime;
    public static Graphics bufferGraphics;
    public static DirectGraphics directGraphics;
    public static Animation dialogBox;
    public static Animation[] spriteAnimations;
    public static int layoutWidth;
    public static int layoutHeight;
    public static char[][] textTable;
    public static int focalLength;
    public static int cameraZ;
    public static int baseOffset;
    public static int cameraTilt;
    public static int gaugeMin;
    public static int cameraHeight;
    public static int dayOffset;
    public static int currentIndex;
    public static int fogDistance;
    public static int roadWidth;
    public static int clipTop;
    /**
     * Screen row of the horizon; projected heights are subtracted from it.
     */
    public static int horizonY;
    public static int fogColor;
    /**
     * Depth where fog starts. drawFacet scales fog linearly from here to depth 8000.
     */
    public static int fogStart;
    public static int cameraSpread;
    public static int[] segmentStart;
    public static int[] segmentLength;
    public static byte[] spriteFlags;
    public static short[] spriteIds;
    /**
     * Per-type words: the high nibble selects the drawer (0x2000 facet, 0x3000 item), bit 0x800
     * mirrors a facet, and the low 11 bits index its tables.
     */
    public static short[] pointFlags;
    public static int frameCount2;
    public static int[] objectTypeIndex;
    public static int[] objectWorldX;
    public static int[] objectDepth;
    public static int[] objectWorldY;
    public static int[] objectWidths;
    public static int[] objectOffsetsX;
    public static int[] objectHeights2;
    public static int[] objectClipTop;
    public static short[] rowCounts;
    /**
     * Per-row cells packing a kind in the low 12 bits and an array index above them. rowCounts
     * gives how many are used.
     */
    public static short[][] rowCells;
    public static int cameraBaseX;
    public static int frontShade;
    public static int sideShade;
    public static int highlightLevel;
    public static int[] extraColors;
    public static short[] extraX;
    public static short[] extraY;
    public static int ceilColorA;
    public static int ceilColorB;
    public static int floorColorA;
    public static int floorColorB;
    public static int markerColor;
    public static int markerWidthNum;
    public static int endSection;
    public static int gridHeight;
    /**
     * Per-object words: the low two bits give the segment kind (1 marker, 2 road band), and bits 8
     * to 15 hold its fog amount.
     */
    public static int[] blockFlags;
    public static int[] blockLeft;
    public static int[] blockRight;
    public static int[] blockTop;
    public static int[] blockBottom;
    public static Racer focusEntry;
    public static Racer[] enemyObjects;
    public static Racer bonusObject;
    public static Racer rightEntry;
    public static Racer[] enemyPanels;
    public static Racer barrierGroup;
    public static Racer[] buildingGroups;
    public static Player musicPlayer;
    public static int cacheKey;
    public static int choiceTimer;
    public static int facetLeftX;
    public static int facetRightX;
    public static int faceLeftX;
    public static int faceRightX;
    public static int spriteProjX;
    public static int depthValue;
    public static int spriteProjY;
    public static int scaleB;
    public static int projScale;
    /**
     * Scratch colour shared by the draw methods; it is always set just before graphics.setColor.
     */
    public static int colorToggle;
    public static int blockLeftX;
    public static int blockPrevLeftX;
    public static int blockRightX;
    public static int blockPrevRightX;
    public static int blockTopY;
    public static int blockPrevTopY;
    public static int blockBottomY;
    public static int blockPrevBottomY;
    public static int cameraDeltaX;
    public static int fogAlpha;
    public static int faceDeltaX;
    public static int polyScreenX1;
    public static int polyScreenX2;
    public static int polyScreenX3;
    public static boolean menuDirty;
    public static int lastCursor;
    public static Animation backgroundPanel;
    public static boolean gameOver2;
    public static int loopIndex;
    /**
     * Shared scratch value. It is a mirror flag in drawFacet, a second colour in drawSegment, the
     * cell counter in renderRow, and a pending cursor in updateFrame.
     */
    public static int laneIndex;
    public static int angleCos;
    public static int lineY;
    /**
     * A negative entry counts as a pressed key in every check here.
     */
    public static byte[] keyStates;
    /**
     * Current screen or mode. Values 1 to 3 are loading, 4 to 10 title and menu screens, and
     * higher values are reached through the menu choices.
     */
    public static int gameState;
    public static int sectionSpacing;
    public static boolean exiting;
}
