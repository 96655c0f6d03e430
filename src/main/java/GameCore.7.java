/*
 * Runs a Nokia full-screen canvas for a racing game, keeping all of its state in shared static
 * fields. Each frame, sortRowItems fills per-screen-row buckets with track objects and orders each
 * bucket by a key. drawItemRows repaints background strips between track blocks from a back-buffer
 * image. preloadTracks cuts eleven MIDI tracks out of one packed resource and can prefetch
 * players. switchTrack starts a track, either on that track's own player or on the shared slot 11,
 * obeying a priority packed into trackPriorities. Sprites are drawn down a chain from
 * drawSpriteFrame to drawSprite, drawSpritePart and drawSpriteClipped, which blits 4444 pixels
 * through DirectGraphics.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCore extends FullCanvas implements Runnable {

    // ==========================================
    // 1. 静态变量 (Static Variables)
    // ==========================================

    public static Animation currentSprite;

    public static long startTime;
    public static long elapsedTime;

    public static int timerA;
    public static int timerB;
    public static int cameraY;
    /**
     * Element 5 equal to 1 makes drawSpritePart skip every sprite part whose flag byte has bit
     * 0x40 set.
     */
    public static int[] playerState;
    public static int[] bestTimes;

    public static int cameraX2;
    public static int level;
    public static int[] laneOffsets;
    public static int maxFuel;
    public static int maxTime;

    public static int menuIndex;
    public static int menuCount;
    public static int lastMessageId;
    public static byte raceStage;
    public static int countdown;
    public static int delay;

    public static int panelLeft;
    public static int panelTop;
    public static int frameCount;

    public static Graphics bufferGraphics;
    public static Image backBuffer;

    // ==========================================
    // 2. 赛道与渲染数据 (Track & Rendering Data)
    // ==========================================

    public static int grassBottom;
    public static int baseLineY;
    public static int trackLength;
    public static int rowOffset;
    public static int frameCount2;

    /**
     * Each row's bucket: rowCounts gives how many slots of rowCells[row] and rowItemKeys[row] are
     * filled, and the queue methods keep that count at or below rowCells[row].length.
     */
    public static short[] rowCounts;
    public static short[][] rowCells;
    /**
     * These are sort keys that run parallel to rowCells; sortRowItems orders each row so the
     * larger keys come first.
     */
    public static int[][] rowItemKeys;
    public static int maxDepth;

    public static int ceilColorB;
    public static int markerWidthNum;
    public static int endSection;
    public static int gridHeight;

    /**
     * In drawItemRows, the low two bits pick the block's role: 2 widens the drawn envelope, 1
     * widens the block by its margins and fills the gaps, and 0 or 3 is skipped; blockLeft,
     * blockRight, blockTop and blockBottom give its edges.
     */
    public static int[] blockFlags;
    public static int[] blockLeft;
    public static int[] blockRight;
    public static int[] blockTop;
    public static int[] blockBottom;

    // ==========================================
    // 3. 赛道对象 (Track Objects)
    // ==========================================

    public static Racer focusEntry;
    public static Racer bonusObject;
    public static Racer rightEntry;
    public static int detailThreshold;

    // ==========================================
    // 4. 资源管理 (Resource Management)
    // ==========================================

    public static byte[][] packData;
    public static byte[] volumeTable;

    // ==========================================
    // 5. 音频系统 (Audio System)
    // ==========================================

    public static byte[] trackPriorities;
    /**
     * These are indexes into trackStreams and trackPlayers that preloadTracks prefetches in mode
     * 2; the range of loadTracks used in mode 4 is bounded by this array's length.
     */
    public static int[] preloadTrackIds;
    public static int[] loadTracks;
    /**
     * Slot t is a view of the BGM.pak bytes for track t, filled by preloadTracks.
     */
    public static ByteArrayInputStream[] trackStreams;
    /**
     * Slots 0 to 10 are per-track players, and slot 11 is the shared player that switchTrack
     * reloads for tracks whose type bits are not 2.
     */
    public static Player[] trackPlayers;
    /**
     * switchTrack sets this only after a start call succeeds, and it reads it to compare
     * priorities.
     */
    public static int currentTrack;
    public static Player musicPlayer;

    // ==========================================
    // 6. 精灵系统 (Sprite System)
    // ==========================================

    public static short[] paletteCopy;
    /**
     * Width and height for each sprite's glyphs, indexed by glyph number and read as unsigned
     * bytes; drawSpriteClipped copies them into drawWidth and drawHeight.
     */
    public static byte[][] glyphWidths;
    public static byte[][] glyphHeights;
    /**
     * Bits 6 and 7 select the pixel encoding, and drawSpriteClipped only draws encoding 0.
     */
    public static byte[][] glyphFlags;
    /**
     * The number of parts in each frame, while charGlyphStarts gives the index of the frame's
     * first part record in frameData.
     */
    public static byte[][] charGlyphCounts;
    public static short[][] charGlyphStarts;
    /**
     * Each part is a 4-byte record holding the glyph index, a signed x offset, a signed y offset
     * and a flag byte whose low three bits set the orientation.
     */
    public static byte[][] frameData;
    /**
     * Each sequence step points at a 5-byte record in extraData, where byte 0 is the frame number
     * and the low nibble of byte 4 holds flip flags.
     */
    public static short[][] frameSequences;
    public static byte[][] extraData;
    /**
     * drawSpriteClipped uses the pre-decoded tiles of currentSprite only when its layer equals
     * this value.
     */
    public static int cacheKey;

    // ==========================================
    // 7. 图像变换系统 (Image Transformation)
    // ==========================================

    public static int[] pixelOps;
    /**
     * This is scratch space for the pixel block being drawn, and it is set back to null after each
     * drawSpriteClipped call.
     */
    public static short[] rawPixels;
    public static int drawWidth;
    public static int drawHeight;

    // ==========================================
    // 8. 视图与游戏状态 (View & Game State)
    // ==========================================

    public static int playerOffsetX;
    public static int lastKey;
    public static int gameState;
    public static boolean muted;
    public static DirectGraphics activeDirect;
    public static Graphics screenGraphics;

    // ==========================================
    // 9. 辅助方法 (Helper Methods)
    // ==========================================

    public static final void queueLeftEntry() {
        // Queues bonusObject into its screen row while raceStage is at most detailThreshold. The
        // row is trackPos minus rowOffset, wrapped by trackLength: with trackLength 1000,
        // rowOffset 990 and trackPos 5, the result -985 becomes 15. Objects whose row falls
        // outside 0 to frameCount2-1, or whose row bucket is full, are dropped without notice.
        if (raceStage <= detailThreshold && bonusObject.active) {
            int row;
            if ((row = bonusObject.trackPos - rowOffset) < 0) {
                row = (bonusObject.trackPos + trackLength) - rowOffset;
            }
            short count;
            if (row >= 0 && row < frameCount2 && (count = rowCounts[row]) < rowCells[row].length) {
                rowCells[row][count] = (short) bonusObject.kind;
                // subPos is the depth key, so this object sorts among the others by its
                // sub-position.
                rowItemKeys[row][count] = bonusObject.subPos;
                rowCounts[row]++;
            }
        }
    }


    /**
     * Does the same as queueLeftEntry for rightEntry under the same raceStage gate, but gives it
     * the fixed key 0.
     */
    public static final void queueRightEntry() {
        if (raceStage <= detailThreshold && rightEntry.active) {
            int row;
            if ((row = rightEntry.trackPos - rowOffset) < 0) {
                row = (rightEntry.trackPos + trackLength) - rowOffset;
            }
            short count;
            if (row >= 0 && row < frameCount2 && (count = rowCounts[row]) < rowCells[row].length) {
                rowCells[row][count] = (short) rightEntry.kind;
                rowItemKeys[row][count] = 0;
                rowCounts[row]++;
            }
        }
    }


    /**
     * Queues focusEntry with no raceStage or active check, so it is offered every frame; its cell
     * value is 0 and its key is its subPos.
     */
    public static final void queueFocusEntry() {
        int row;
        if ((row = focusEntry.trackPos - rowOffset) < 0) {
            row = (focusEntry.trackPos + trackLength) - rowOffset;
        }
        short count;
        if (row >= 0 && row < frameCount2 && (count = rowCounts[row]) < rowCells[row].length) {
            rowCells[row][count] = 0;
            rowItemKeys[row][count] = focusEntry.subPos;
            rowCounts[row] = (short) (count + 1);
        }
    }


    /**
     * The queue calls must come before the sort, and the rowCounts entries must already be
     * cleared, because each queue method appends after the current count.
     */
    public static final void sortRowItems() {
        queueCarSprites();
        queueFinishSprite();
        queueTrafficSprites();
        queueRivalSprites();
        queueLeftEntry();
        queueRightEntry();
        queueFocusEntry();

        // This exchange sort compares every later slot with slot a and swaps on a strict
        // less-than. Keys 3, 9, 5 become 9, 3, 5 after a=0 and 9, 5, 3 after a=1, so each row ends
        // in descending key order. Cells move with their keys.
        for (int row = 0; row < frameCount2; row++) {
            if (rowCounts[row] > 1) {
                for (int a = 0; a < rowCounts[row] - 1; a++) {
                    for (int b = a + 1; b < rowCounts[row]; b++) {
                        if (rowItemKeys[row][a] < rowItemKeys[row][b]) {
                            short tmpCell = rowCells[row][a];
                            rowCells[row][a] = rowCells[row][b];
                            rowCells[row][b] = (short) tmpCell;

                            int tmpKey = rowItemKeys[row][a];
                            rowItemKeys[row][a] = rowItemKeys[row][b];
                            rowItemKeys[row][b] = tmpKey;
                        }
                    }
                }
            }
        }
    }


    /**
     * Fills the parts of the playfield that track blocks leave uncovered by tiling backBuffer into
     * them. The view offset is forced to 0,0 while drawing, and the saved values from
     * playerOffsetX and lastKey are put back at the end. The saved Y also shifts the tile source.
     */
    public static final void drawItemRows() {
        int savedX = playerOffsetX;
        int savedY = lastKey;
        setViewOffset(0, 0);
        clipToPlayfield();

        // 176 serves as the full width, so clipLeft and clipRight start out covering the whole
        // row.
        int clipRight = 176;
        int clipLeft = 0;
        int lowerY = maxDepth;
        int upperY = maxDepth;

        // Limit the lower bound to 64 pixels below the base line
        if (maxDepth > baseLineY + 64) {
            // upperY stays at this value for the whole loop, while lowerY is lowered by each
            // type-1 block and then reset.
            upperY = lowerY = baseLineY + 64;
        }

        // minLeft tracks the smallest blockRight and maxRight the largest blockLeft seen so far,
        // and curY tracks the deepest blockBottom; together they form the envelope that has
        // already been painted.
        int maxRight = 0;
        int minLeft = 176;
        int curY = baseLineY;
        int scratchA = 0;
        int scratchB = 0;
        int scratchC = 0;

        for (int idx = 0; idx < frameCount2; idx++) {
            if ((blockFlags[idx] & 3) != 0) {
                if ((blockFlags[idx] & 3) == 2) {
                    // Update drawn region envelope
                    if (blockRight[idx] < minLeft) {
                        minLeft = blockRight[idx];
                    }
                    if (blockLeft[idx] > maxRight) {
                        maxRight = blockLeft[idx];
                    }
                    if (blockBottom[idx] > curY) {
                        curY = blockBottom[idx];
                    }
                } else if ((blockFlags[idx] & 3) == 1) {
                    // Widen the block by its scaled margins
                    int left = blockLeft[idx];
                    int right = blockRight[idx];
                    int top = blockTop[idx];
                    int bottom = blockBottom[idx];
                    // The margins scale the block: with a width of 40 and markerWidthNum 250,
                    // halfW is 40*250/1000 = 10, so the block is treated as reaching 10 pixels
                    // past each side. halfH uses endSection/gridHeight in the same way.
                    int halfW = (right - left) * markerWidthNum / 1000;
                    int halfH = (top - bottom) * endSection / gridHeight;
                    int edgeLeft = left - halfW;
                    int edgeRight = right + halfW;
                    int unusedZero = 0;
                    int edgeBottom = top - halfH;

                    if (edgeRight > 0) {
                        clipLeft = edgeRight;
                    }
                    if (edgeLeft < 176) {
                        clipRight = edgeLeft;
                    }
                    if (edgeBottom < lowerY) {
                        lowerY = edgeBottom;
                    }

                    // Fill the uncovered areas from the background image
                    if (maxRight < clipRight) {
                        // Each drawTiledImage call receives backBuffer, grassBottom, a source
                        // offset of curY - savedY - baseLineY and a destination rectangle that
                        // starts at curY; a width or height of zero or less can reach the call
                        // when the envelope already covers the area.
                        drawTiledImage(backBuffer, grassBottom,
                                curY - savedY - baseLineY,
                                maxRight, curY, clipRight - maxRight, upperY - curY);
                    }
                    if (minLeft > clipLeft) {
                        drawTiledImage(backBuffer, grassBottom,
                                curY - savedY - baseLineY,
                                clipLeft, curY, minLeft - clipLeft, upperY - curY);
                    }
                    if (curY < lowerY) {
                        drawTiledImage(backBuffer, grassBottom,
                                curY - savedY - baseLineY,
                                maxRight, curY, minLeft - maxRight, lowerY - curY);
                    }

                    // Update drawn area after repaint, then reset clip tracking
                    if (blockRight[idx] < minLeft) {
                        minLeft = blockRight[idx];
                    }
                    if (blockLeft[idx] > maxRight) {
                        maxRight = blockLeft[idx];
                    }
                    if (blockBottom[idx] > curY) {
                        curY = blockBottom[idx];
                    }

                    // Reset tracking to wide-open clip bounds for next segment
                    clipRight = 176;
                    clipLeft = 0;
                    lowerY = maxDepth;
                    if (maxDepth > baseLineY + 64) {
                        lowerY = baseLineY + 64;
                    }
                }
            }
        }
        // This covers the strip left between the last envelope bottom and lowerY once every block
        // has been processed.
        if (curY < lowerY) {
            drawTiledImage(backBuffer, grassBottom,
                    curY - savedY - baseLineY,
                    maxRight, curY, minLeft - maxRight, lowerY - curY);
        }
        setViewOffset(savedX, savedY);
    }


    /**
     * Only prepares streams and releases players, because mode 0 matches neither the mode 2 nor
     * the mode 4 branch.
     */
    public static final void playTrack(int track) {
        preloadTracks(track, 0);
    }


    /**
     * Must run before switchTrack, which reads trackStreams. Any exception, for example from a
     * missing pack, is swallowed at the outer level, so the arrays may be only partly filled
     * afterwards.
     */
    public static final void preloadTracks(int mode, int part) {
        try {
            if (trackStreams == null) {
                trackStreams = new ByteArrayInputStream[11];
            }
            if (trackPlayers == null) {
                trackPlayers = new Player[12];
            }

            int pakIndex = getPakIndex("/BGM.pak");
            byte[] pakData = packData[pakIndex];

            // Build input streams for all 11 audio tracks from the packed resource
            for (int t = 0; t < 11; t++) {
                // Entry t spans from its own offset to the offset of entry t+1, and the last entry
                // runs to the end of the pack. For example, with offsets 0, 800 and 1500, track 1
                // would be the 700 bytes from 800.
                int start = getEntryOffset(pakIndex, t);
                int length;
                if (t == 10) {
                    length = pakData.length;
                } else {
                    length = getEntryOffset(pakIndex, t + 1);
                }
                trackStreams[t] = new ByteArrayInputStream(pakData, start, length - start);
            }

            // Dispose of any currently allocated player instances
            for (int t = 0; t <= 11; t++) {
                if (trackPlayers[t] != null) {
                    try {
                        // 400 is Player.STARTED, so only running players are stopped before they
                        // are deallocated and closed; slot 11 is released as well.
                        if (trackPlayers[t].getState() == 400) {
                            trackPlayers[t].stop();
                        }
                        trackPlayers[t].deallocate();
                        trackPlayers[t].close();
                        trackPlayers[t] = null;
                    } catch (Exception fault) {
                    }
                }
            }

            // Mode 2: create and prefetch a batch of music players
            if (mode == 2) {
                // part 1 loads only the first half, so with 6 ids it covers indexes 0 to 2; part 2
                // starts at half the full count plus one, and any other part loads every id.
                int from = 0;
                int count = preloadTrackIds.length;
                if (part == 1) {
                    count /= 2;
                }
                if (part == 2) {
                    from = count / 2 + 1;
                }

                for (int idx = from; idx < count; idx++) {
                    // Release the separate music player before the second track is loaded
                    if (idx == 1 && musicPlayer != null) {
                        musicPlayer.deallocate();
                        musicPlayer.close();
                        musicPlayer = null;
                    }

                    trackPlayers[preloadTrackIds[idx]] = Manager.createPlayer(
                            trackStreams[preloadTrackIds[idx]], "audio/midi");
                    trackPlayers[preloadTrackIds[idx]].realize();
                    trackPlayers[preloadTrackIds[idx]].prefetch();

                    try {
                        // The short sleep after each prefetch gives the device time between
                        // creating players.
                        Thread.sleep(50L);
                    } catch (Exception interrupted) {
                    }
                }
            }

            // Mode 4: pre-load a separate batch of tracks
            if (mode == 4) {
                int from = 0;
                int count = preloadTrackIds.length;
                if (part == 1) {
                    count /= 2;
                }
                if (part == 2) {
                    from = count / 2 + 1;
                }

                for (int idx = from; idx < count; idx++) {
                    trackPlayers[loadTracks[idx]] = Manager.createPlayer(
                            trackStreams[loadTracks[idx]], "audio/midi");
                    trackPlayers[loadTracks[idx]].realize();
                    trackPlayers[loadTracks[idx]].prefetch();

                    try {
                        Thread.sleep(50L);
                    } catch (Exception interrupted) {
                    }
                }
            }

            // Hints to the VM to reclaim the players closed above.
            System.gc();
        } catch (Exception topLevelFault) {
        }
    }


    /**
     * Stops every started player in all 12 slots and rewinds it to zero, so that a later start()
     * plays from the beginning; the players are not deallocated.
     */
    public static final void stopAllTracks() {
        try {
            if (trackPlayers == null) {
                return;
            }
            for (int t = 0; t <= 11; t++) {
                if (trackPlayers[t] != null && trackPlayers[t].getState() == 400) {
                    trackPlayers[t].stop();
                    trackPlayers[t].setMediaTime(0L);
                    try {
                        Thread.sleep(10L);
                    } catch (Exception fault) {
                    }
                }
            }
        } catch (Exception topLevel) {
        }
    }


    /**
     * Only covers slots 0 to 10, so a track that is playing through the shared slot 11 reports
     * false here.
     */
    public static final boolean isTrackPlaying(int track) {
        if (track < 0 || track >= 11) {
            return false;
        }
        if (trackPlayers != null && trackPlayers[track] != null && trackPlayers[track].getState() == 400) {
            return true;
        }
        return false;
    }


    /**
     * Like isTrackPlaying, this never looks at slot 11.
     */
    public static final boolean isAnyTrackPlaying() {
        if (trackPlayers == null) {
            return false;
        }
        for (int t = 0; t < 11; t++) {
            if (trackPlayers[t] != null && trackPlayers[t].getState() == 400) {
                return true;
            }
        }
        return false;
    }


    /**
     * Plays track next unless the game state, mute flag, level or priority rules block it. Calls
     * made while tracks 0 and 1 are already current return at once, while other repeats are caught
     * by the isTrackPlaying check. Level is both a gate and an index into volumeTable, and level 0
     * plays nothing.
     */
    public static final void switchTrack(int next, int extra) {
        // Skip music changes during certain game phases
        if (gameState == 46 || gameState == 47) {
            return;
        }
        // Do nothing if the requested track is already the current one
        if ((next != 0 || currentTrack != 0) && (next != 1 || currentTrack != 1)) {
            if (muted) {
                return;
            }
            if (level == 0 || next < 0 || next >= 11) {
                return;
            }

            try {
                // If the requested track is already playing, abort
                if (trackPlayers != null && currentTrack >= 0 && isTrackPlaying(next)) {
                    return;
                }
                if (isTrackPlaying(currentTrack)) {
                    // Higher-priority tracks cannot be preempted by lower-priority ones
                    // unless the pair is the special exception (tracks 0 <-> 1)
                    int curPri = (trackPriorities[currentTrack] & 0xf8) >> 3;
                    // In each trackPriorities byte, bits 3 to 7 hold the priority and bits 0 to 2
                    // the player type. For example, 0x1A gives priority 3 and type 2. An equal or
                    // higher priority interrupts the current track.
                    int nextPri = (trackPriorities[next] & 0xf8) >> 3;
                    if (nextPri >= curPri || (currentTrack == 0 && next == 1) || (currentTrack == 1 && next == 0)) {
                        stopAllTracks();
                    } else {
                        return;  // lower priority: keep current song playing
                    }
                }

                // Type 2 tracks keep their own player, which is created on first use and then
                // reused, so a later start skips realize and prefetch.
                if ((trackPriorities[next] & 7) == 2) {
                    // Type 2: the track plays on its own player
                    if (trackPlayers[next] != null) {
                        VolumeControl volCtrl = (VolumeControl) ((Controllable) trackPlayers[next]).getControl("VolumeControl");
                        // Volume is set again before every start because level can change between
                        // calls.
                        volCtrl.setLevel(volumeTable[level]);
                        trackPlayers[next].start();
                        try {
                            Thread.sleep(50L);
                        } catch (Exception fault) {
                        }
                        currentTrack = next;
                    } else {
                        trackPlayers[next] = Manager.createPlayer(trackStreams[next], "audio/midi");
                        trackPlayers[next].realize();
                        trackPlayers[next].prefetch();
                        VolumeControl volCtrl = (VolumeControl) ((Controllable) trackPlayers[next]).getControl("VolumeControl");
                        volCtrl.setLevel(volumeTable[level]);
                        trackPlayers[next].start();
                        try {
                            Thread.sleep(50L);
                        } catch (Exception fault) {
                        }
                        currentTrack = next;
                    }
                } else if (trackPlayers[11] != null && currentTrack == next) {
                    // The shared player (slot 11) already holds this track; restart it
                    VolumeControl volCtrl = (VolumeControl) ((Controllable) trackPlayers[11]).getControl("VolumeControl");
                    volCtrl.setLevel(volumeTable[level]);
                    trackPlayers[11].start();
                    try {
                        Thread.sleep(50L);
                    } catch (Exception fault) {
                    }
                    currentTrack = next;
                } else {
                    // Load the track into the shared player (slot 11)
                    if (trackPlayers[11] != null) {
                        if (trackPlayers[11].getState() == 400) {
                            trackPlayers[11].stop();
                        }
                        trackPlayers[11].deallocate();
                        trackPlayers[11].close();
                        trackPlayers[11] = null;
                        // The old shared player is closed and garbage collection is hinted at
                        // before the next MIDI player is created.
                        System.gc();
                        try {
                            Thread.sleep(5L);
                        } catch (Exception fault) {
                        }
                    }

                    trackPlayers[11] = Manager.createPlayer(trackStreams[next], "audio/midi");
                    trackPlayers[11].realize();
                    trackPlayers[11].prefetch();
                    VolumeControl volCtrl = (VolumeControl) ((Controllable) trackPlayers[11]).getControl("VolumeControl");
                    volCtrl.setLevel(volumeTable[level]);
                    trackPlayers[11].start();
                    try {
                        Thread.sleep(50L);
                    } catch (Exception fault) {
                    }
                    currentTrack = next;
                }
            } catch (Exception fault) {
                // The exception text is built into a buffer that is never read, so failures leave
                // currentTrack unchanged.
                StringBuffer sb = new StringBuffer();
                sb.append(fault.toString()).append(" *").append(next);
            }
            return;
        }
    }


    /**
     * Looks up step frame + seqOffset in the sprite's sequence and reads its 5-byte extraData
     * record. Because & binds tighter than ^, only the low nibble of byte 4 is XORed into the
     * caller's flags, so the record can add or cancel flips.
     */
    public static final void drawSpriteFrame(short spriteId, int frame, int seqOffset, int x, int y, int flags, int fade) {
        int entryBase = (frameSequences[spriteId][frame] + seqOffset) * 5;
        drawSprite(spriteId, extraData[spriteId][entryBase] & 0xFF, x, y, flags ^ extraData[spriteId][entryBase + 4] & 0xF, fade);
    }


    /**
     * Draws every part of a frame in index order, so later parts are painted over earlier ones. If
     * the count lookup throws, the trace is printed and nothing is drawn.
     */
    public static final void drawSprite(short spriteId, int frame, int x, int y, int flags, int fade) {
        int partCount = 0;
        try {
            partCount = charGlyphCounts[spriteId][frame] & 0xFF;
        } catch (Exception err) {
            err.printStackTrace();
        }
        for (int part = 0; part < partCount; part++) {
            drawSpritePart(spriteId, frame, part, x, y, flags, fade);
        }
    }


    public static final void drawSpritePart(short spriteId, int frame, int part, int x, int y, int flags, int fade) {
        // + binds before <<, so this is (firstPart + part) * 4, the byte offset of the part's
        // 4-byte record.
        int partBase = charGlyphStarts[spriteId][frame] + part << 2;
        int partFlags;
        // Parts flagged 0x40 are hidden while playerState[5] is 1
        if (((partFlags = frameData[spriteId][partBase + 3] & 0xFF) & 0x40) != 0
                && playerState[5] == 1) {
            return;
        }

        int unusedZero = 0;
        int pixelIdx = frameData[spriteId][partBase] & 0xFF;

        // Full dimensions in 8.8 fixed point
        int baseW = (glyphWidths[spriteId][pixelIdx] & 0xFF) << 8;
        int baseH = (glyphHeights[spriteId][pixelIdx] & 0xFF) << 8;

        // fade shrinks the part by thirds: a width of 12 (3072 in 8.8) at fade 1 becomes 2048, or
        // two thirds. At fade 3 the result is 0 and falls back to full size.
        int scaledW = baseW - baseW * fade / 3;
        int scaledH = baseH - baseH * fade / 3;
        if (scaledW == 0) {
            scaledW = baseW;
        }
        if (scaledH == 0) {
            scaledH = baseH;
        }

        int stepX, stepY;
        // This is the scale in 16.16 form, taken from the width alone and used for both axes:
        // 2048<<16/3072 gives 43690, about 0.667.
        stepX = stepY = (scaledW << 16) / baseW;

        int startX = x << 16;
        // The top edge moves down by the lost height, in pixels, times the scale, which keeps a
        // shrunken part near the bottom of its full-size box.
        int startY = (y << 16) + (baseH - scaledH >> 8) * stepY;

        int offX, offY;

        if ((partFlags & 4) != 0) {
            // Bit 2 set: width and height swap places when flipping
            if ((flags & 1) != 0) {
                // A part with orientation bit 4 is drawn with its axes swapped, so its glyph's
                // height is subtracted when the part is mirrored horizontally and its width when
                // it is mirrored vertically.
                offX = startX - (frameData[spriteId][partBase + 1] * stepX + glyphHeights[spriteId][pixelIdx] * stepY);
            } else {
                offX = startX + frameData[spriteId][partBase + 1] * stepX;
            }
            if ((flags & 2) != 0) {
                offY = startY - (frameData[spriteId][partBase + 2] * stepY + glyphWidths[spriteId][pixelIdx] * stepX);
            } else {
                offY = startY + frameData[spriteId][partBase + 2] * stepY;
            }
        } else {
            // Bit 2 clear: straightforward origin + flipped offset
            if ((flags & 1) != 0) {
                offX = startX - (frameData[spriteId][partBase + 1] * stepX + glyphWidths[spriteId][pixelIdx] * stepX);
            } else {
                offX = startX + frameData[spriteId][partBase + 1] * stepX;
            }
            if ((flags & 2) != 0) {
                offY = startY - (frameData[spriteId][partBase + 2] * stepY + glyphHeights[spriteId][pixelIdx] * stepY);
            } else {
                offY = startY + frameData[spriteId][partBase + 2] * stepY;
            }
        }

        // Compute final transform by applying flip flags sequentially
        int orient = partFlags & 7;
        // The caller's flips are folded into the part's own orientation. When the axes are
        // swapped, a horizontal flip toggles bit 2 and a vertical flip toggles bit 1. Flag bit 4
        // toggles the swap and also exchanges the flip bits when the part was already swapped.
        if ((flags & 1) != 0) {
            if ((orient & 4) != 0) {
                orient ^= 2;
            } else {
                orient ^= 1;
            }
        }
        if ((flags & 2) != 0) {
            if ((orient & 4) != 0) {
                orient ^= 1;
            } else {
                orient ^= 2;
            }
        }
        if ((flags & 4) != 0) {
            if ((orient & 4) != 0) {
                orient ^= 3;
            }
            orient ^= 4;
        }

        // The 16.16 positions are cut down to whole pixels here.
        drawSpriteClipped(spriteId, pixelIdx, offX >> 16, offY >> 16, orient, fade);
    }


    /**
     * Draws one glyph at x,y. In the shown code only encoding 0 reaches the screen: it is culled
     * against the screenGraphics clip, scaled down by fade, trimmed to the clip, then passed as
     * 4444 pixels to activeDirect. drawWidth and drawHeight stay set afterwards, and rawPixels is
     * cleared.
     */
    public static final void drawSpriteClipped(short spriteId, int frame, int x, int y, int orient, int fade) {
        try {
            drawWidth = glyphWidths[spriteId][frame] & 0xFF;
            drawHeight = glyphHeights[spriteId][frame] & 0xFF;

            if (drawWidth <= 0 || drawHeight <= 0) {
                return;
            }

            int encoding = glyphFlags[spriteId][frame] >> 6 & 3;
            switch (encoding) {
                case 0: {
                    // Format 0 is drawn from 4444 pixel data
                    int clipX = screenGraphics.getClipX();
                    int clipY = screenGraphics.getClipY();
                    int clipWidth = screenGraphics.getClipWidth();
                    int clipHeight = screenGraphics.getClipHeight();

                    if (x + drawWidth < clipX || y + drawHeight < clipY
                            || x >= clipX + clipWidth || y >= clipY + clipHeight) {
                        return;
                    }

                    // Shrink the size by fade / 3
                    int scaledW = drawWidth - ((drawWidth << 8) * fade / 3 >> 8);
                    int scaledH = drawHeight - ((drawHeight << 8) * fade / 3 >> 8);
                    if (scaledW == 0) {
                        scaledW = drawWidth;
                    }
                    if (scaledH == 0) {
                        scaledH = drawHeight;
                    }

                    int srcOffset = 0;
                    // The pixel row length passed to drawPixels is kept from the scaled width
                    // before clipping, while scaledW becomes the visible width.
                    int fullWidth = scaledW;
                    int dx = clipX - x;
                    int dy = clipY - y;

                    // Clip left edge
                    if (x < clipX) {
                        // When the glyph is not mirrored, the cut-off left columns come at the
                        // start of each source row. For example, x=-3 with clipX 0 skips 3 source
                        // pixels, leaves 7 of 10 visible and moves x to 0. When it is mirrored,
                        // the cut columns lie at the far end of the source, so the offset is
                        // unchanged.
                        if ((orient & 1) == 0) {
                            srcOffset += dx;
                        }
                        scaledW -= dx;
                        x = clipX;
                    }
                    // Clip right edge
                    if (scaledW > clipX + clipWidth - x) {
                        if ((orient & 1) != 0) {
                            srcOffset += scaledW - (clipX + clipWidth - x);
                        }
                        scaledW = clipX + clipWidth - x;
                    }
                    // Clip top edge
                    if (y < clipY) {
                        // The rows above the clip are skipped in the source only when vertical
                        // flip bit 1 is clear; when it is set, they come off the bottom of the
                        // source instead.
                        if ((orient & 2) == 0) {
                            srcOffset += dy * scaledW;
                        }
                        scaledH -= dy;
                        y = clipY;
                    }
                    // Clip bottom edge
                    if (scaledH > clipY + clipHeight - y) {
                        if ((orient & 2) != 0) {
                            srcOffset += (scaledH - (clipY + clipHeight - y)) * scaledW;
                        }
                        scaledH = clipY + clipHeight - y;
                    }

                    // Obtain the raw 4444 pixel data, using cached resource if available
                    if (currentSprite != null && currentSprite.loaded && currentSprite.layer == cacheKey) {
                        // The cached tiles are indexed by glyph and fade level, so each fade size
                        // is looked up separately.
                        rawPixels = currentSprite.tiles[frame][fade];
                    } else {
                        rawPixels = decodeFrame(spriteId, frame, fade, false, paletteCopy);
                    }
                    if (rawPixels == null) {
                        return;
                    }

                    try {
                        // pixelOps maps orientation 0 to 7 to a DirectGraphics manipulation value,
                        // and 4444 is the TYPE_USHORT_4444_ARGB format; failures while drawing are
                        // ignored.
                        activeDirect.drawPixels(rawPixels, true, srcOffset, fullWidth, x, y,
                                scaledW, scaledH, pixelOps[orient & 7], 4444);
                    } catch (Exception fault) {
                        int ignored = 0;
                    }
                    break;
                }

                case 1:
                case 2: {
                    int unusedLocal = 0;
                    break;
                }

                default:
                    break;
            }
            rawPixels = null;
        } catch (Exception err) {
            err.printStackTrace();
        }
    }


}
