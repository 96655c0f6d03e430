/*
 * A full-screen canvas that keeps the game's shared state in static fields and uses it for several
 * jobs. It draws the race overlay each frame: header and bottom bar, a turn arrow, the speed
 * readout, prompts and a stage badge. It records key presses as per-slot counters in keyHeld. It
 * builds racer stats from pak entries with the player's upgrades applied, and it loads or frees
 * sprite and font banks and road images. Every loader puts the pak bytes in inputData, calls
 * decompressLzma and reads the output from decodeBuf, so loads must not overlap.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends FullCanvas implements Runnable {

    public static Graphics graphics;
    public static int inputFlags;
    public static long startTime, elapsedTime;
    public static int frameDelta;
    public static boolean needsRedraw;
    public static int counter;
    public static int currentTrackVolume;
    public static int[] playerState;
    public static int cameraX2;
    public static boolean dialogPending;
    public static int carX;

    public static int gear;
    public static byte raceStage;
    public static int countdown;
    public static int delay;
    public static Animation hero, dialogBox, cacheA, cacheB, arrowSprite;
    public static int lastFlags;
    public static int headerColor, barColor;
    /**
     * Per-track-point flags, indexed by a racer's trackPos; the low two bits select the turn
     * arrow, 0 meaning none.
     */
    public static byte[] pointZ;

    public static Racer focusEntry;
    public static boolean isTurbo;
    public static boolean busy;
    public static int detailThreshold;

    /**
     * inputData is the compressed source handed to decompressLzma and decodeBuf holds its output;
     * both are overwritten by every load.
     */
    public static byte[] inputData, decodeBuf;

    public static byte[][] packData;
    /**
     * The bank arrays below are all indexed by bank id; a packIndex entry of -1 marks a bank as
     * cleared.
     */
    public static int[] packIndex;
    public static byte[][] glyphWidths;
    public static byte[][] glyphHeights;
    public static byte[][] glyphFlags;
    public static byte[][] charGlyphCounts;
    public static short[][] charGlyphStarts;
    public static byte[][] frameData;
    public static byte[][] altGlyphIndex;
    public static short[][] frameSequences;
    public static byte[][] extraData;
    public static short[][][] paletteTable;
    public static byte[][] pixelData;
    public static short[][] pixelOffsets;
    /**
     * Raw character maps for the three font sets, copied undecompressed by loadFonts.
     */
    public static byte[][] charMap;

    public static boolean gameOver2;
    public static byte[] keyHeld;
    public static int gameState;
    public static boolean exiting;

    public static final void drawFrame() {

        // The view offset is reset first so the fixed header and bar coordinates below are screen
        // coordinates.
        setViewOffset(0, 0);

        dialogBox.type = 1;

        // The header and bottom bar are repainted only when needsRedraw is set; otherwise their
        // previous pixels stay on screen.
        if (needsRedraw) {
            graphics.setColor(headerColor);
            setClip(0, 0, 176, 36);
            fillClippedRect(0, 0, 176, 36);
            graphics.setColor(barColor);
            setClip(0, 180, 176, 24);
            graphics.fillRect(0, 180, 176, 24);
            setClip(0, 0, 176, 36);
            graphics.setColor(16777215);
            graphics.drawLine(0, 21, 176, 21);
            graphics.setColor(2128330);
            graphics.drawLine(0, 20, 176, 20);
        }


        // The play area lies between the 36-pixel header and the bar that starts at 180.
        setClip(0, 36, 176, 144);


        if (delay <= 0 && raceStage <= detailThreshold && (playerState[2] != 3 || !isFinished())) {
            int i;
            // The arrow group is changed only when the low bits differ from last frame's, so a
            // running arrow animation is not restarted every frame. For example, a flag byte of 6
            // gives i = 2 and group 1.
            if ((i = pointZ[focusEntry.trackPos] & 3) != 0) {
                if ((lastFlags & 3) != i)
                    arrowSprite.setGroup(i - 1);
                arrowSprite.advance(88, 60);
            }
            // The whole byte is kept, but only its low two bits are compared on the next frame.
            lastFlags = pointZ[focusEntry.trackPos];

        }
        renderFrame();
        setClip(0, 179, 176, 24);

        // The speed box is cleared and redrawn on a full redraw, while drifting, or when stopped,
        // which also paints the zero reading.
        if (needsRedraw || focusEntry.drift != 0 || focusEntry.velocity == 0) {
            graphics.setColor(barColor);
            fillClippedRect(138, 189, 22, 10);
            drawNumber(scalePixels(focusEntry.velocity), 71, 166, 201, 40);

        }
        setClip(0, 0, 176, 36);

        // The prompt appears only while carX is exactly 500 and playerState[2] is neither 1 nor 3;
        // bit 3 of inputFlags picks group 15 or 17.
        if (playerState[2] != 3 && playerState[2] != 1 && carX == 500) {
            if ((inputFlags >> 3 & 1) == 0)
                dialogBox.setGroup(15);
            else
                dialogBox.setGroup(17);
            dialogBox.advance(88, 101);

        }
        setClip(0, 36, 176, 144);
        int i = 0;
        // The stage badge stacks three groups at the same point: the stage number (raceStage 1
        // gives group 29), group 28, then 26 or 27 depending on playerState[2]. Since i stays 0,
        // they all land at y 163.
        if (countdown > 0 && !busy && raceStage <= detailThreshold && gameState != 45 && isTurbo) {
            dialogBox.setGroup(29 + raceStage - 1);
            i = 0;
            dialogBox.advance(158, 155 + 8 + i);
            dialogBox.setGroup(28);
            dialogBox.advance(156, 155 + 8 + i);
            if (playerState[2] == 1)
                dialogBox.setGroup(26);
            else
                dialogBox.setGroup(27);
            dialogBox.advance(156, 155 + 8 + i);
        }
    }


    // keyHeld: positive while a key is held (counts up), negative once released
    public final void keyPressed(int keyCode) {
        // Presses are dropped after game over, in gameState 42, for key code -10 and while
        // exiting.
        if (gameOver2)
            return;
        if (gameState == 42)
            return;
        if (keyCode == -10)
            return;
        if (exiting)
            return;
        try {
            Thread.sleep(1L);
        } catch (Exception exception) {
        }
        byte index = keyToIndex(keyCode);
        // A slot that is already positive is held, so a repeat event does not restart its count.
        if (keyHeld[index] > 0)
            return;
        byte saved = keyHeld[index];
        // Any other held key is marked released, so only the newest key counts as held.
        for (byte i = 0; i < 15; i++) {
            if (keyHeld[i] > 0)
                keyHeld[i] *= -1;
        }

        keyHeld[index] = saved;
        // A fresh press starts from 0 and ends at 1; the 126 cap keeps the byte counter from
        // passing its 127 maximum.
        if (keyHeld[index] < 0)
            keyHeld[index] = 0;
        if (keyHeld[index] < 126)
            keyHeld[index]++;

    }


    public final void keyReleased(int keyCode) {
        if (gameOver2)
            return;
        if (exiting)
            return;
        byte index = keyToIndex(keyCode);
        // Negating rather than zeroing keeps how long the key was held, only with the released
        // sign.
        if (keyHeld[index] > 0)
            keyHeld[index] *= -1;

    }

    // Maps soft keys, arrows and number keys onto shared input slots
    private byte keyToIndex(int key) {
        // Several codes share a slot: -1 and '2' both give 1, '1' and '7' give 5, '3' and '9' give
        // 6. Any unlisted code falls into slot 0, so keyHeld needs at least 15 entries.
        switch (key) {
            case -1:
                return 1;
            case -3:
                return 3;
            case -2:
                return 2;
            case -4:
                return 4;
            case -5:
                return 7;
            case -7:
                return 9;
            case -6:
                return 8;
            case 35:
                return 11;
            case 42:
                return 10;
            case 48:
                return 14;
            case 49:
                return 5;
            case 50:
                return 1;
            case 51:
                return 6;
            case 52:
                return 3;
            case 53:
                return 7;
            case 54:
                return 4;
            case 55:
                return 5;
            case 56:
                return 2;
            case 57:
                return 6;
        }
        return 0;
    }

    public static final void clearKeys() {
        for (int i = 0; i < 15; i++) {
            keyHeld[i] = 0;
        }
    }

    /**
     * Reads racer entry i from the named pak into racer. Any exception, such as a short entry, is
     * swallowed and leaves the racer partly filled.
     */
    public static final void loadRacer(String pakName, int i, Racer racer) {
        int pakIndex = getPakIndex(pakName);
        byte[] pakData = packData[pakIndex];
        int entryOffset = getEntryOffset(pakIndex, i);
        racer.reset(0, 0);
        try {
            // The entry's first two bytes are skipped.
            entryOffset++;
            entryOffset++;
            for (int slot = 0; slot <= 4; slot++) {
                int value;
                // Each byte is read as signed and shifted left 8. For example, 0xFE becomes -2 and
                // then -512.
                if ((value = pakData[entryOffset++] & 255) > 127)
                    value = -(256 - value);
                racer.accelTable[slot] = value << 8;
            }

            for (int slot = 0; slot <= 4; slot++) {
                int value;
                // Slot 1 is a little-endian 16-bit value; the other slots are one byte doubled.
                if (slot == 1) {
                    value = pakData[entryOffset] & 255 | (pakData[entryOffset + 1] & 255) << 8;
                    entryOffset += 2;
                } else
                    value = (pakData[entryOffset++] & 255) * 2;
                // Adding 18, half of 36, rounds the division. A byte of 50 gives 100, and (256000
                // + 18) / 36 = 7111.
                racer.speedTable[slot] = (value * 2560 + 18) / 36;
            }

            racer.stats = new short[10];
            // These bytes are not masked, so they are read as signed before scaling.
            racer.stats[0] = (short) (pakData[entryOffset++] * 10);
            racer.stats[1] = (short) (pakData[entryOffset++] * 10);
            racer.stats[2] = (short) (pakData[entryOffset++] * 100);
            racer.stats[3] = (short) (pakData[entryOffset++] * 100);
            racer.stats[4] = (short) pakData[entryOffset++];
            racer.stats[5] = (short) (pakData[entryOffset++] * 10);
            racer.stats[6] = (short) (pakData[entryOffset++] * 10);
            racer.stats[7] = (short) pakData[entryOffset++];
            racer.stats[8] = (short) pakData[entryOffset++];
            racer.stats[9] = (short) pakData[entryOffset++];
            entryOffset += 7;

            // Base values, so upgrades scale from the unmodified stats
            short[] stats = new short[racer.stats.length];
            System.arraycopy(racer.stats, 0, stats, 0, stats.length);
            int[] accelTable = new int[racer.accelTable.length];
            System.arraycopy(racer.accelTable, 0, accelTable, 0, accelTable.length);
            int[] speedTable = new int[racer.speedTable.length];
            System.arraycopy(racer.speedTable, 0, speedTable, 0, speedTable.length);
            // After 96 skipped bytes come 48 little-endian words, four groups of 12, one group per
            // upgrade category.
            entryOffset += 96;
            short[] upgradeWords = new short[48];
            for (int w = 0; w < 48; w++) {
                upgradeWords[w] = (short) (pakData[entryOffset] & 255 | (pakData[entryOffset + 1] & 255) << 8);
                entryOffset += 2;
            }

            // playerState[8..11] pick a level within each group. The word at 12k + level*3 + 2
            // holds the kind in its top 3 bits and a 13-bit amount; for example, 0x2032 is kind 1
            // with amount 50. Levels above 3 would reach into the next group. Level 0 reads a word
            // but applies nothing.
            int upgradeSlot1 = playerState[8];
            short word1;
            int upgradeLane1 = ((word1 = upgradeWords[0 + upgradeSlot1 * 3 + 2]) & 57344) >> 13;
            int upgradePos1 = (word1 & 8191) >> 0;
            if (upgradeSlot1 > 0)
                applyUpgrade(racer, upgradeLane1, upgradePos1, stats, accelTable, speedTable);
            int upgradeSlot2 = playerState[9];
            short word2;
            int upgradeLane2 = ((word2 = upgradeWords[12 + upgradeSlot2 * 3 + 2]) & 57344) >> 13;
            int upgradePos2 = (word2 & 8191) >> 0;
            if (upgradeSlot2 > 0)
                applyUpgrade(racer, upgradeLane2, upgradePos2, stats, accelTable, speedTable);
            int upgradeSlot3 = playerState[10];
            short word3;
            int upgradeLane3 = ((word3 = upgradeWords[24 + upgradeSlot3 * 3 + 2]) & 57344) >> 13;
            int upgradePos3 = (word3 & 8191) >> 0;
            if (upgradeSlot3 > 0)
                applyUpgrade(racer, upgradeLane3, upgradePos3, stats, accelTable, speedTable);
            int upgradeSlot4 = playerState[11];
            short word4;
            int upgradeLane4 = ((word4 = upgradeWords[36 + upgradeSlot4 * 3 + 2]) & 57344) >> 13;
            int upgradePos4 = (word4 & 8191) >> 0;
            if (upgradeSlot4 > 0) {
                applyUpgrade(racer, upgradeLane4, upgradePos4, stats, accelTable, speedTable);
            }
            // The byte after the upgrade words is the spin value.
            racer.spin = pakData[entryOffset];
        } catch (Exception e) {
        }
        // When playerState[2] is 3 the flipped flag keeps its previous value; otherwise only
        // entries 2 and 7 are flipped.
        if (playerState[2] != 3) {
            if (i == 2 || i == 7)
                racer.flipped = true;
            else
                racer.flipped = false;
        }
    }

    /**
     * Adds percent of b[i] to a[i] with integer division, which truncates toward zero: a base of
     * 1000 at -15 adds -150.
     */
    public static final void addScaled(int[] a, int[] b, int i, int percent) {
        a[i] += (b[i] * percent) / 100;
    }

    /**
     * Same as addScaled, but the compound assignment silently narrows the sum to a short.
     */
    public static final void addScaledShort(short[] a, short[] b, int i, int percent) {
        a[i] += (b[i] * percent) / 100;
    }

    /**
     * amount is a percentage of the base values, and kinds outside 0 to 4 change nothing. Kind 1
     * raises speed slots 1 to 4, leaving slot 0. Kinds 2 and 3 trade acceleration slot 1 against
     * stats[4] in opposite directions; kind 3 also adds amount*10 to stats[2] directly, not from a
     * base. Kind 4 lowers stats 0 and 1.
     */
    public static final void applyUpgrade(Racer racer, int kind, int amount, short[] stats, int[] accel, int[] speed) {
        switch (kind) {
            case 0:
                addScaled(racer.accelTable, accel, 1, amount);
                break;
            case 1:
                for (int slot = 1; slot <= 4; slot++)
                    addScaled(racer.speedTable, speed, slot, amount);
                break;
            case 2:
                addScaled(racer.accelTable, accel, 1, -amount);
                addScaledShort(racer.stats, stats, 4, amount);
                break;
            case 3:
                addScaled(racer.accelTable, accel, 1, amount);
                addScaledShort(racer.stats, stats, 4, -amount);
                racer.stats[2] += (amount * 10);
                break;
            case 4:
                addScaledShort(racer.stats, stats, 0, -amount);
                addScaledShort(racer.stats, stats, 1, -amount);
                break;
        }
    }

    public static final void loadFonts() {
        int pakIndex = getPakIndex("/FONT.pak");
        byte[] bankData = packData[pakIndex];
        for (int glyphSet = 0; glyphSet <= 2; glyphSet++) {
            // Font sets 0 to 2 use pak entries 3 to 5.
            int glyphId = glyphSet == 0 ? 3 : glyphSet == 1 ? 4 : 5;
            int start = getEntryOffset(pakIndex, glyphId);
            // An entry's length is the gap to the next entry's offset.
            int length = getEntryOffset(pakIndex, glyphId + 1) - getEntryOffset(pakIndex, glyphId);
            charMap[glyphSet] = new byte[length];
            System.arraycopy(bankData, start, charMap[glyphSet], 0, length);
        }
        // The compressed font tables go into banks 71 to 73, which freeAssets does not clear.
        loadTable("/FONT.pak", 0, 71);
        loadTable("/FONT.pak", 1, 72);
        loadTable("/FONT.pak", 2, 73);
    }

    /**
     * Each case loads one bank or does one setup step; cases 2 and 3 do nothing.
     */
    public static final void loadAssets(int i) {

        switch (i) {
            case 0:
                loadTable("/INTERFACE.pak", 1, 69);
                break;

            case 1:
                loadTable("/INTERFACE.pak", 3, 89);
                break;

            case 2:
                break;

            case 3:
                break;

            case 4:
                loadTable("/INTERFACE.pak", 4, 70);
                break;

            case 5:
                loadTable("/SPRITE1.pak", 0, 38);
                break;

            case 6:
                loadTable("/SPRITE1.pak", 1, 39);
                break;

            case 7:
                loadTable("/SPRITE1.pak", 2, 40);
                break;

            case 8:
                loadTable("/SCENERY.pak", 0, 84);
                break;

            case 9:
                loadTable("/INTERFACE.pak", 6, 1);
                break;

            case 10:
                cacheA = new Animation();
                cacheB = new Animation();
                break;
            case 11:
                System.gc();
        }
    }

    public static final void freeAssets() {
        // The cached animations are marked type -1 before their references are dropped.
        if (cacheA != null) {
            cacheA.type = -1;
        }
        if (cacheB != null) {
            cacheB.type = -1;
        }
        cacheA = null;
        cacheB = null;
        // These are exactly the banks that loadAssets fills.
        clearBank(69);
        clearBank(89);
        clearBank(70);
        clearBank(38);
        clearBank(39);
        clearBank(40);
        clearBank(84);
        clearBank(1);
        System.gc();
    }

    /**
     * The entry's first 2 bytes are skipped before decompression. The decoded data is parsed into
     * bankId, and the return value is always 1.
     */
    public static final int loadTable(String pakName, int id, int bankId) {

        int pakIndex = getPakIndex(pakName);
        byte[] pakData = packData[pakIndex];
        int pakOffset = getEntryOffset(pakIndex, id);
        pakOffset += 2;
        inputData = pakData;
        decompressLzma(pakOffset);
        loadSprite((short) bankId, decodeBuf, 0);
        return 1;

    }

    public static final void clearBank(int i) {
        // Only the bank arrays are reset; charMap is not touched, so the font maps survive.
        packIndex[i] = -1;
        glyphWidths[i] = null;
        glyphHeights[i] = null;
        charGlyphCounts[i] = null;
        charGlyphStarts[i] = null;
        frameData[i] = null;
        altGlyphIndex[i] = null;
        frameSequences[i] = null;
        extraData[i] = null;
        paletteTable[i] = null;
        pixelData[i] = null;
        pixelOffsets[i] = null;
        glyphFlags[i] = null;
    }

    // Builds an image buffer: 2-byte header, palette, then 16 rows of 64 pixels
    // (rows stored bottom-up unless flag 0x20 is set); null on malformed data
    public static final byte[] decodeRoadImage(int id) {

        byte[] pixels = null;
        int pakIndex = getPakIndex("/ROAD.pak");
        byte[] pakData = packData[pakIndex];
        int pakOffset = getEntryOffset(pakIndex, id);
        inputData = pakData;
        decompressLzma(pakOffset);
        byte[] p = decodeBuf;
        int readPos = 0;

        try {
            // The header is 18 bytes, which the readPos steps add up to. p[0] counts extra header
            // bytes, p[3..4] counts black palette entries, p[5..6] counts palette entries to read,
            // and p[17] holds the flags.
            readPos++;
            int paletteSize1Local = p[0] & 255;
            readPos++;
            int paletteSize2 = 0;
            readPos++;
            int paletteSize3 = 0;

            int paletteCount = p[3] & 255 | (p[4] & 255) << 8;
            readPos += 2;

            int paletteEntriesToUse = p[5] & 255 | (p[6] & 255) << 8;
            readPos += 2;
            readPos++;
            int paletteSize5 = 0;
            readPos += 8;
            int rows = 16;
            readPos++;
            int yGap = 0;
            readPos++;
            int flip = p[17] & 255;
            // When p[0] is 0 readPos is already 18, so both cases equal 18 + p[0].
            if (paletteSize1Local != 0)
                readPos = 18 + paletteSize1Local;
            // 1794 bytes are 2 size bytes, 768 palette bytes for 256 entries and 1024 pixels, the
            // 64 by 16 image written into the first two bytes.
            pixels = new byte[1794];
            int pIdx = 0;
            pIdx++;
            pixels[0] = 64;
            pIdx++;
            pixels[1] = 16;
            for (; paletteCount != 0; paletteCount--) {
                pixels[pIdx++] = 0x00;
                pixels[pIdx++] = 0x00;
                pixels[pIdx++] = 0x00;
            }

            for (; paletteEntriesToUse != 0; paletteEntriesToUse--) {
                int r = p[readPos++] & 255;
                int g = p[readPos++] & 255;
                int b = p[readPos++] & 255;
                // Each stored RGB triple is written out in reverse order, blue first.
                pixels[pIdx++] = (byte) b;
                pixels[pIdx++] = (byte) g;
                pixels[pIdx++] = (byte) r;
            }

            int u;
            // Pixels always start at 770, after 256 palette entries, so the two palette counts
            // must total at most 256. 1730 is 770 + 15*64, the last row, from which rows are
            // filled upward.
            if ((flip & 32) == 0)
                u = 1730;
            else
                u = 770;
            for (; rows != 0; rows--) {
                System.arraycopy(p, readPos, pixels, u, 64);
                readPos += 64;
                if ((flip & 32) == 0)
                    u -= 64;
                else
                    u += 64;
            }
            return pixels;
        } catch (Exception e) {
            // Any read past the end of the decoded data ends in a null result.
            pixels = null;
        }
        return pixels;
    }
}
