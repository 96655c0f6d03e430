/*
 * Loads car parameters, font lookup tables and sprite image data from packed resource files into
 * static arrays, and turns that data into Images. Each loader first calls openResource and
 * seekEntry, then reads fields in a fixed sequence, so reading a field out of order shifts every
 * later field. loadImageData stores a buffer with a 6-byte header in frameData; sliceFrame and
 * composeFrame later build Images from those buffers and store them in the four-slot rows of
 * frameImages. loadSpriteGroup runs these steps group by group, and unloadSprites clears them.
 * setSlot and addSlotList keep per-type flags and lists of up to four players.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable
{
    /**
     * A permutation of 0 to 7 that swaps entries 1 and 2, 4 and 5, and 6 and 7, and leaves 0 and 3
     * in place.
     */
    public static int[] blockOrder = new int[] { 0, 2, 1, 3, 5, 4, 7, 6 };

    public static Graphics graphics;

    public static long lastFrameTime;

    public static long currentTime;

    public static int activeScreen;

    public static int cameraX;

    public static int stackDepth;

    /**
     * loadCar reads entry 2 and entries 8 to 11 as upgrade levels; those levels must stay within 0
     * to 3.
     */
    public static int[] stateFlags;

    public static int[] buffer;

    public static int carSpeed;

    public static byte mode;

    public static AnimPack[] buttonSprites;

    /**
     * Indexed by resource index, with up to four Images per row; a row must be allocated before
     * any loader writes to it.
     */
    public static Image[][] frameImages;

    /**
     * Each buffer holds a header of frameCount, width-block size and height-block size as
     * little-endian 16-bit values, then frameCount frame blocks, the width block, a gap one frame
     * long, and the attribute bytes.
     */
    public static byte[][] frameData;

    public static AnimPlayer cursorSprite;

    public static AnimPlayer cursorSprite2;

    /**
     * Each row maps a character code to its glyph position, or to -1 when that font has no glyph
     * for the code.
     */
    public static short[][] fontIndex;

    public static short[][] fontWidths;

    /**
     * loadedFlags, enabledFlags and cachedBytes are parallel arrays indexed by type and are
     * written only by setSlot.
     */
    public static boolean[] loadedFlags = null;

    public static boolean[] enabledFlags = null;

    public static byte[] cachedBytes = null;

    public static boolean[] listReady = null;

    public static AnimPlayer[][] drawerGrid = (AnimPlayer[][]) null;

    /**
     * Reads car record `index` into actor and out; when `full` is true it also applies the upgrade
     * levels from stateFlags 8 to 11.
     */
    public static final void loadCar(int index, Actor actor, int[] out, boolean full)
    {
        openResource("/CAR.pak");
        seekEntry(index);

        actor.reset(0, 0);

        try
        {
            out[0] = readUnsignedByte();
            out[1] = readUnsignedByte();

            for (int i = 0; i <= 4; i++)
            {
                int raw = readUnsignedByte();

                // Turns the unsigned byte into a signed one, so 200 becomes -56; the shift then
                // gives -56 << 8 = -14336.
                if (raw > 127)
                    raw = -(256 - raw);

                actor.speedTable[i] = raw << 8;
            }

            for (int i = 0; i <= 4; i++)
            {
                int raw;

                // Entry 1 is stored as a 16-bit value, and every other entry is one byte that is
                // doubled.
                if (i == 1)
                    raw = readUnsignedShort();
                else
                    raw = 2 * readUnsignedByte();

                // Adding 18, half of 36, rounds to nearest; raw 9 gives (23040 + 18) / 36 = 640.
                actor.gearSpeeds[i] = (2560 * raw + 18) / 36;
            }

            actor.stats = new short[10];
            actor.stats[0] = (short) (readUnsignedByte() * 10);
            actor.stats[1] = (short) (readUnsignedByte() * 10);
            actor.stats[2] = (short) (readUnsignedByte() * 100);
            actor.stats[3] = (short) (readUnsignedByte() * 100);
            actor.stats[4] = (short) readUnsignedByte();
            actor.stats[5] = (short) (readUnsignedByte() * 10);
            actor.stats[6] = (short) (readUnsignedByte() * 10);
            actor.stats[7] = (short) readUnsignedByte();
            actor.stats[8] = (short) readUnsignedByte();
            actor.stats[9] = (short) readUnsignedByte();

            // The non-full branch skips 0xC0 = 192 bytes, which equals the 0x60 skipped below plus
            // 48 shorts, so both branches reach aimOffset at the same stream position.
            skipBytes(7);

            if (!full)
            {
                skipBytes(0x00C0);
            }
            else
            {
                // Copies of the unmodified values let every percentage be taken from the base
                // value, so upgrades add together and do not compound.
                short[] baseStats = new short[actor.stats.length];
                System.arraycopy(actor.stats, 0, baseStats, 0, baseStats.length);

                int[] baseSpeeds = new int[actor.speedTable.length];
                System.arraycopy(actor.speedTable, 0, baseSpeeds, 0, baseSpeeds.length);

                int[] baseGears = new int[actor.gearSpeeds.length];
                System.arraycopy(actor.gearSpeeds, 0, baseGears, 0, baseGears.length);

                skipBytes(0x0060);

                // Four groups of 12 shorts, one group per upgrade slot; 3 * level + 2 picks the
                // third value of triple `level`, and level 3 gives the last index, 11.
                short[] rawStats = new short[48];
                for (int i = 0; i < 48; i++)
                    rawStats[i] = readShort();

                int level = stateFlags[8];
                short s1 = rawStats[0 + (3 * level + 2)];

                // The top three bits select the effect, and the low 13 bits give the amount;
                // 0x2019 gives kind 1 and amount 25. The masks work on the sign-extended short
                // too.
                int kind = (s1 & 57344) >> 13;
                int amount = (s1 & 8191) >> 0;

                // Level 0 means no upgrade; its entry is still read but not applied.
                if (level > 0)
                    applyEffect(actor, kind, amount, baseStats, baseSpeeds, baseGears);

                level = stateFlags[9];
                s1 = rawStats[12 + (3 * level + 2)];
                kind = (s1 & 57344) >> 13;
                amount = (s1 & 8191) >> 0;

                if (level > 0)
                    applyEffect(actor, kind, amount, baseStats, baseSpeeds, baseGears);

                level = stateFlags[10];
                s1 = rawStats[24 + (3 * level + 2)];
                kind = (s1 & 57344) >> 13;
                amount = (s1 & 8191) >> 0;

                if (level > 0)
                    applyEffect(actor, kind, amount, baseStats, baseSpeeds, baseGears);

                level = stateFlags[11];
                s1 = rawStats[36 + (3 * level + 2)];
                kind = (s1 & 57344) >> 13;
                amount = (s1 & 8191) >> 0;

                if (level > 0)
                    applyEffect(actor, kind, amount, baseStats, baseSpeeds, baseGears);
            }

            // Both branches end here, so this is the last byte the car record needs.
            actor.aimOffset = (byte) readUnsignedByte();
        }
        catch (Exception _ex) {}

        // When stateFlags[2] is 3, actor.alternate keeps its previous value.
        if (stateFlags[2] != 3)
            actor.alternate = index == 3;
    }

    /**
     * Integer division truncates toward zero; base 7111 at 10 percent adds 711, and a negative
     * percent subtracts.
     */
    public static void addPercent(int[] target, int[] base, int index, int percent)
    {
        target[index] += base[index] * percent / 100;
    }

    /**
     * The compound assignment narrows the int result back to short without a check.
     */
    public static void addPercentShort(short[] target, short[] base, int index, int percent)
    {
        target[index] += base[index] * percent / 100;
    }

    /**
     * Effect kinds 5 to 7, which the 3-bit field can also encode, match no case and change
     * nothing.
     */
    public static void applyEffect(Actor actor, int effect, int amount, short[] baseStats, int[] baseSpeeds, int[] baseGears)
    {
        switch (effect)
        {
        case 0:
            addPercent(actor.speedTable, baseSpeeds, 1, amount);
            break;

        case 1:
            addPercent(actor.gearSpeeds, baseGears, 1, amount);
            addPercent(actor.gearSpeeds, baseGears, 2, amount);
            addPercent(actor.gearSpeeds, baseGears, 3, amount);
            addPercent(actor.gearSpeeds, baseGears, 4, amount);
            break;

        case 2:
            addPercent(actor.speedTable, baseSpeeds, 1, -amount);
            addPercentShort(actor.stats, baseStats, 4, amount);
            break;

        case 3:
            addPercent(actor.speedTable, baseSpeeds, 1, amount);
            addPercentShort(actor.stats, baseStats, 4, -amount);
            // Unlike the other changes, this one adds a flat amount * 10 and not a percentage of
            // the base value.
            actor.stats[2] += (short) (amount * 10);
            break;

        case 4:
            addPercentShort(actor.stats, baseStats, 0, -amount);
            addPercentShort(actor.stats, baseStats, 1, -amount);
            break;
        }
    }

    public static final void loadFont()
    {
        // fontWidths is created with three columns, so each font record must supply exactly three
        // shorts here.
        int fontCount = 3;
        fontIndex = new short[3][];
        fontWidths = new short[3][3];
        openResource("/FONT.pak");
        seekEntry(0);

        try
        {
            for (int i = 0; i < fontCount; i++)
            {
                int glyphCount = readUnsignedShort();
                // The stored value is the highest character code, so the table gets one more slot
                // than that value.
                fontIndex[i] = new short[readUnsignedShort() + 1];

                for (int j = 0; j < 3; j++)
                    fontWidths[i][j] = readShort();

                // Slots start at -1 so that codes not listed below read as having no glyph.
                for (int j = 0; j < fontIndex[i].length; j++)
                    fontIndex[i][j] = -1;

                // A code greater than the stored maximum throws; the catch then leaves the
                // remaining fonts with null rows.
                for (int j = 0; j < glyphCount; j++)
                    fontIndex[i][readUnsignedShort()] = (short) j;
            }
        }
        catch (Exception _ex) {}

        releaseResource();
    }

    /**
     * Groups 0 to 9 load raw frame data; groups 12 and 13 slice that data into Images, so they
     * must run after it; group 10 creates players and packs; group 11 releases the open resource.
     */
    public static final void loadSpriteGroup(int group)
    {
        switch (group)
        {
        case 10:
            buttonSprites[11] = new AnimPack(11);
            buttonSprites[12] = new AnimPack(12);
            buttonSprites[13] = new AnimPack(13);
            buttonSprites[22] = new AnimPack(22);
            buttonSprites[23] = new AnimPack(23);
            cursorSprite = new AnimPlayer();
            cursorSprite2 = new AnimPlayer();
            break;

        case 11:
            releaseResource();
            System.gc();
            break;

        case 12:
            sliceFrame(51, 0, 1);
            sliceFrame(52, 0, 1);
            sliceFrame(53, 0, 1);
            sliceFrame(62, 0, 1);
            sliceFrame(63, 0, 1);
            break;

        case 13:
            // Index 1 is sliced at frame 1, and every other index at frame 0.
            sliceFrame(1, 1, 1);
            sliceFrame(2, 0, 1);
            sliceFrame(25, 0, 1);
            sliceFrame(22, 0, 1);
            sliceFrame(23, 0, 1);
            break;

        case 0:
            loadImageData("/SPRITE.pak", 1);
            break;

        case 1:
            loadImageData("/SPRITE.pak", 2);
            break;

        case 4:
            loadImageData("/SPRITE.pak", 25);
            break;

        case 2:
            loadImageData("/SPRITE.pak", 22);
            break;

        case 3:
            loadImageData("/SPRITE.pak", 23);
            break;

        case 5:
            loadImageData("/SPRITE.pak", 51);
            break;

        case 6:
            loadImageData("/SPRITE.pak", 52);
            break;

        case 7:
            loadImageData("/SPRITE.pak", 53);
            break;

        case 8:
            loadImageData("/SPRITE.pak", 62);
            break;

        case 9:
            loadImageData("/SPRITE.pak", 63);
            break;
        }
    }

    /**
     * Undoes groups 10, 12 and 13; the frameData buffers are kept.
     */
    public static final void unloadSprites()
    {
        if (cursorSprite != null)
        {
            cursorSprite.frameImage = null;
            cursorSprite.data = null;
        }

        if (cursorSprite2 != null)
        {
            cursorSprite2.frameImage = null;
            cursorSprite2.data = null;
        }

        cursorSprite = null;
        cursorSprite2 = null;
        clearImages(51);
        clearImages(52);
        clearImages(53);
        clearImages(62);
        clearImages(63);
        clearImages(1);
        clearImages(2);
        clearImages(25);
        clearImages(22);
        clearImages(23);

        if (buttonSprites[11] != null)
        {
            buttonSprites[11].release();
            buttonSprites[11] = null;
        }

        if (buttonSprites[12] != null)
        {
            buttonSprites[12].release();
            buttonSprites[12] = null;
        }

        if (buttonSprites[13] != null)
        {
            buttonSprites[13].release();
            buttonSprites[13] = null;
        }

        if (buttonSprites[22] != null)
        {
            buttonSprites[22].release();
            buttonSprites[22] = null;
        }

        if (buttonSprites[23] != null)
        {
            buttonSprites[23].release();
            buttonSprites[23] = null;
        }

        System.gc();
    }

    /**
     * Builds the buffer as the first block, then the selected frame, then the trailing block.
     * Because the trailing block comes before the frames in the file, it is read first and written
     * to the end of the buffer.
     */
    public static final Image loadImage(String filename, int index, int frame, int mode)
    {
        byte[] dataA = null;
        Image result = null;

        try
        {
            openResource(filename);
            seekEntry(index);

            int flagsSize = readUnsignedShort();
            int fieldA8 = readUnsignedShort();
            int frameSize = readUnsignedShort();
            readUnsignedShort();

            dataA = new byte[flagsSize + frameSize + fieldA8];

            if (readBytes(dataA, flagsSize) != flagsSize)
                return null;

            if (readBytesRange(dataA, flagsSize + frameSize, fieldA8) != fieldA8)
                return null;

            // Skips the earlier frames, each frameSize bytes long.
            if (frame != 0)
                skipBytes(frame * frameSize);

            if (readBytesRange(dataA, flagsSize, frameSize) != frameSize)
                return null;

            result = Image.createImage(dataA, 0, flagsSize + frameSize + fieldA8);

            // Mode bit 0 stores the Image: without bit 1 it fills all four slots, and with bit 1
            // it fills only slot `frame`; the Image is returned in either case.
            if ((mode & 1) != 0 && (mode & 2) == 0)
            {
                for (int j = 0; j < 4; j++)
                    frameImages[index][j] = result;
            }
            else if ((mode & 1) != 0 && (mode & 2) != 0)
            {
                frameImages[index][frame] = result;
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return null;
        }

        dataA = null;
        return result;
    }

    public static final void loadImageData(String filename, int index)
    {
        byte[] data = null;

        try
        {
            openResource(filename);
            seekEntry(index);

            int dimensionX = readUnsignedShort();
            int attrCount = readUnsignedShort();
            int dimensionY = readUnsignedShort();
            int frameCount = readUnsignedShort();

            // One frame-sized gap sits between the width block and the attribute bytes; sliceFrame
            // later copies the chosen frame into it.
            data = new byte[6 + dimensionX + dimensionY + attrCount + frameCount * dimensionY];
            data[0] = (byte) (frameCount & 0xff);
            data[1] = (byte) ((frameCount >> 8) & 0xff);
            data[2] = (byte) (dimensionX & 0xff);
            data[3] = (byte) ((dimensionX >> 8) & 0xff);
            data[4] = (byte) (dimensionY & 0xff);
            data[5] = (byte) ((dimensionY >> 8) & 0xff);

            // The reads follow file order (width block, attributes, frames), each written to its
            // own offset in the layout.
            if (readBytesRange(data, 6 + frameCount * dimensionY, dimensionX) != dimensionX)
                return;

            if (readBytesRange(data, 6 + frameCount * dimensionY + dimensionX + dimensionY, attrCount) != attrCount)
                return;

            if (readBytesRange(data, 6, frameCount * dimensionY) != frameCount * dimensionY)
                return;
        }
        catch (Exception _ex) {}

        frameData[index] = data;
        data = null;
    }

    /**
     * Joins A's width block, frame `frame` of B and A's data after its gap, so B's frame sits in
     * A's gap; the result replaces A's images.
     */
    public static final Image composeFrame(int indexA, int indexB, int frame, int mode)
    {
        byte[] dataA = frameData[indexA];
        int frameCountA = (dataA[0] & 0xff) | ((dataA[1] & 0xff) << 8);
        int spriteWidthA = (dataA[2] & 0xff) | ((dataA[3] & 0xff) << 8);
        int spriteHeightA = (dataA[4] & 0xff) | ((dataA[5] & 0xff) << 8);

        byte[] dataB = frameData[indexB];
        int frameCountB = (dataB[0] & 0xff) | ((dataB[1] & 0xff) << 8);
        int spriteWidthB = (dataB[2] & 0xff) | ((dataB[3] & 0xff) << 8);
        int spriteHeightB = (dataB[4] & 0xff) | ((dataB[5] & 0xff) << 8);

        int i = 6 + (frameCountA * spriteHeightA);
        // A's tail without its gap, plus room for B's frame: dataA.length - i - spriteHeightA +
        // spriteHeightB.
        byte[] bs = new byte[(dataA.length - i) + spriteHeightB - spriteHeightA];

        System.arraycopy(dataA, i, bs, 0, spriteWidthA);
        System.arraycopy(dataB, 6 + (frame * spriteHeightB), bs, (spriteWidthA), spriteHeightB);
        System.arraycopy(dataA, (i + (spriteWidthA + spriteHeightA)), bs, (spriteWidthA + spriteHeightB), dataA.length - (i + (spriteWidthA + spriteHeightA)));

        Image result = Image.createImage(bs, 0, bs.length);
        bs = null;

        if ((mode & 1) != 0 && (mode & 2) == 0)
        {
            for (int j = 0; j < 4; j++)
                frameImages[indexA][j] = result;
        }
        else if ((mode & 1) != 0 && (mode & 2) != 0)
        {
            // In per-frame mode this always stores into slot 0 and not slot `frame`.
            frameImages[indexA][0] = result;
        }
        return result;
    }

    /**
     * Works in place: copying frame `amount` into the gap changes frameData[index], and each call
     * overwrites the previous copy.
     */
    public static final Image sliceFrame(int index, int amount, int mode)
    {
        byte[] data = frameData[index];

        int frameCount = (data[0] & 0xff) | ((data[1] & 0xff) << 8);
        int spriteWidth = (data[2] & 0xff) | ((data[3] & 0xff) << 8);
        int spriteHeight = (data[4] & 0xff) | ((data[5] & 0xff) << 8);

        int i = 6 + (frameCount * spriteHeight);

        // With 2 frames of height 100 and width 40, i = 206, and frame 1 at 106 is copied to 246.
        System.arraycopy(data, 6 + (amount * spriteHeight), data, i + spriteWidth, spriteHeight);

        Image result = Image.createImage(data, i, data.length - i);
        data = null;

        if ((mode & 1) != 0 && (mode & 2) == 0)
        {
            for (int j = 0; j < 4; j++)
                frameImages[index][j] = result;

            // A stored Image is not returned; the caller gets null unless mode bit 0 is clear.
            result = null;
        }
        else if ((mode & 1) != 0 && (mode & 2) != 0)
        {
            frameImages[index][amount] = result;
            result = null;
        }

        return result;
    }

    public static final void clearImages(int start)
    {
        for (int i = 0; i < 4; i++)
            frameImages[start][i] = null;
    }

    /**
     * Only seekEntry is called here, so the caller must already have opened the resource.
     */
    public static final byte[] readBitmap(int index)
    {
        byte[] bitmap = null;

        seekEntry(index);

        try
        {
            int i = readUnsignedByte();
            readUnsignedByte();
            readUnsignedByte();
            int flags = readUnsignedShort();
            int cc = readUnsignedShort();
            readUnsignedByte();
            skipBytes(4);

            int t = readUnsignedShort();
            int r = readUnsignedShort();

            readUnsignedByte();

            int descriptor = readUnsignedByte();

            // The first header byte gives the number of bytes to skip before the color entries.
            if (i != 0)
                skipBytes(i);

            // The layout is 2 size bytes (only the low bytes of t and r), 768 bytes for 256
            // three-byte colors, then t * r pixels; more than 256 colors overflows and returns
            // null.
            bitmap = new byte[770 + t * r];

            i = 0;
            bitmap[i++] = (byte) (t & 255);
            bitmap[i++] = (byte) (r & 255);

            for (; flags != 0; flags--)
            {
                bitmap[i++] = 0;
                bitmap[i++] = 0;
                bitmap[i++] = 0;
            }

            // Each color triple is written in reverse byte order.
            for (; cc != 0; cc--)
            {
                int ga = readUnsignedByte();
                int rd = readUnsignedByte();
                int ba = readUnsignedByte();

                bitmap[i++] = (byte) ba;
                bitmap[i++] = (byte) rd;
                bitmap[i++] = (byte) ga;
            }

            int row;

            // bit 0x20 clear: rows are stored bottom-up
            if ((descriptor & 32) == 0)
                row = ((r - 1) * t) + 768 + 2;
            else
                row = 770;

            for (; r != 0; r--)
            {
                readBytesRange(bitmap, row, t);

                if ((descriptor & 32) == 0)
                    row -= t;
                else
                    row += t;
            }
        }
        catch (Exception _ex)
        {
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Only the first call for a type takes effect; later calls are ignored until loadedFlags is
     * reset.
     */
    public static void setSlot(int type, boolean flag, int value)
    {
        if (!loadedFlags[type])
        {
            loadedFlags[type] = true;
            enabledFlags[type] = flag;

            if (!flag)
                cachedBytes[type] = (byte) value;
            else
                cachedBytes[type] = -1;
        }
    }

    public static void addSlotList(int type, AnimPlayer player)
    {
        // The four-slot row is created the first time a type is used.
        if (!listReady[type])
        {
            drawerGrid[type] = new AnimPlayer[4];
            listReady[type] = true;
        }

        int i = 0;

        for (; i < 4; i++)
        {
            if (drawerGrid[type][i] == null)
                break;
        }

        // The player goes into the first empty slot; a fifth player for the same type throws
        // ArrayIndexOutOfBoundsException.
        drawerGrid[type][i] = player;
    }
}
