/*
 * Loads packed sprite data from resource files, cuts individual frames out as images, and releases
 * them again, keeping everything in shared static tables. loadPackedSprite copies one entry into a
 * tileData buffer, and createFrameImage then turns a chosen frame of that buffer into an Image in
 * frameImages. loadStep runs this work in numbered stages that must be called in order, because
 * steps 4 and 5 read buffers filled by steps 0 to 2. releaseSprites undoes what loadStep creates.
 * decodeSpriteData and initFlag fill other shared tables.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameEngine extends Canvas implements Runnable, PlayerListener {

    static int alpha = 0xFF;
    static int[] lookupOrder = new int[]{0, 2, 1, 3, 5, 4, 7, 6};
    static Graphics graphics;
    static int state;
    static int tick = 0;
    static int offsetX;
    static int offsetY;
    static boolean busy;
    static int selection;
    static int scroll;
    static byte phase;

    /**
     * These three parallel arrays are null here and must be allocated before initFlag is called;
     * they are indexed by the same flag number.
     */
    private static boolean[] flagInitialized = null;
    private static boolean[] flagEnabled = null;
    private static byte[] flagValue = null;
    /**
     * One entry per section index; set to true once sectionSprites for that section has its four
     * slots.
     */
    private static boolean[] sectionAllocated = null;
    static MenuItem[] spriteSets;
    /**
     * Indexed as [sprite index][slot 0..3]; each row must exist before createFrameImage or
     * clearFrameImages uses it.
     */
    static Image[][] frameImages;
    /**
     * Indexed by sprite index; each entry is a buffer in the layout written by loadPackedSprite.
     */
    private static byte[][] tileData;
    static Sprite primarySprite;
    static Sprite secondarySprite;

    /** 分步加载精灵资源，每次调用执行一步。*/
    static final void loadStep(int step) {
        // Callers must run steps 0 to 6 in sequence. Unknown steps do nothing.
        switch (step) {
            case 0:
                loadPackedSprite("/SPRITE.pak", 2);
                loadPackedSprite("/SPRITE.pak", 87);
                loadPackedSprite("/SPRITE.pak", 88);
                loadPackedSprite("/SPRITE.pak", 89);
                return;
            case 1:
                loadPackedSprite("/SPRITE.pak", 3);
                loadPackedSprite("/SPRITE.pak", 41);
                loadPackedSprite("/SPRITE.pak", 42);
                loadPackedSprite("/SPRITE.pak", 52);
                return;
            case 2:
                loadPackedSprite("/SPRITE.pak", 102);
                loadPackedSprite("/SPRITE.pak", 103);
                return;
            case 3:
                loadSharedResources();
                return;
            case 4:
                createFrameImage(87, 0, 1);
                createFrameImage(88, 0, 1);
                createFrameImage(89, 0, 1);
                createFrameImage(102, 0, 1);
                createFrameImage(103, 0, 1);
                return;
            case 5:
                // The item argument is 1 here, so frame 1 of sprite 2 fills all four slots. Every
                // other call uses frame 0.
                createFrameImage(2, 1, 1);
                createFrameImage(3, 0, 1);
                createFrameImage(52, 0, 1);
                createFrameImage(41, 0, 1);
                createFrameImage(42, 0, 1);
                return;
            case 6:
                spriteSets[15] = new MenuItem(15);
                spriteSets[16] = new MenuItem(16);
                spriteSets[17] = new MenuItem(17);
                spriteSets[30] = new MenuItem(30);
                spriteSets[31] = new MenuItem(31);
                primarySprite = new Sprite();
                secondarySprite = new Sprite();
                break;
            default:
                break;
        }
    }

    /** 释放 loadStep 加载的精灵与图像。*/
    static final void releaseSprites() {
        if (primarySprite != null) {
            // The sprite's own arrays are cleared first, while the objects can still be reached,
            // and then both references are dropped.
            primarySprite.frames = null;
            primarySprite.data = null;
        }
        if (secondarySprite != null) {
            secondarySprite.frames = null;
            secondarySprite.data = null;
        }
        primarySprite = null;
        secondarySprite = null;
        // These are the same ten indices that loadStep fills in steps 4 and 5.
        clearFrameImages(87);
        clearFrameImages(88);
        clearFrameImages(89);
        clearFrameImages(102);
        clearFrameImages(103);
        clearFrameImages(2);
        clearFrameImages(3);
        clearFrameImages(52);
        clearFrameImages(41);
        clearFrameImages(42);
        if (spriteSets[15] != null) {
            spriteSets[15].release();
            spriteSets[15] = null;
        }
        if (spriteSets[16] != null) {
            spriteSets[16].release();
            spriteSets[16] = null;
        }
        if (spriteSets[17] != null) {
            spriteSets[17].release();
            spriteSets[17] = null;
        }
        if (spriteSets[30] != null) {
            spriteSets[30].release();
            spriteSets[30] = null;
        }
        if (spriteSets[31] != null) {
            spriteSets[31].release();
            spriteSets[31] = null;
        }
        System.gc();
    }

    static void clearFrameImages(int index) {
        // Every slot is overwritten with null; the row frameImages[index] must already exist.
        for (int i = 0; i < 4; i++) {
            frameImages[index][i] = null;
        }
    }

    /** 读取资源第 0 项的三段数据拼成 Image，存入 frameImages[0] 的全部 4 个槽位。*/
    static final Image loadSpriteImage(String sprPath, int sprIdx, int w, int h) {
        try {
            openResource(sprPath);
            // This always reads entry 0, whatever path index is passed in.
            seekResource(0);
            int bmpSize = readUnsignedShort();
            int leftBlack = readUnsignedShort();
            int rightBlack = readUnsignedShort();
            readUnsignedShort();

            // The buffer holds the bitmap, then a rightBlack-sized gap, then the leftBlack tail.
            // The reads below fill these regions in stream order: bitmap, tail, gap.
            byte[] buf = new byte[bmpSize + rightBlack + leftBlack];

            if (readBytes(buf, bmpSize) != bmpSize) return null;
            if (readBytesAt(buf, bmpSize + rightBlack, leftBlack) != leftBlack) return null;
            if (readBytesAt(buf, bmpSize, rightBlack) != rightBlack) return null;

            Image img = Image.createImage(buf, 0, bmpSize + rightBlack + leftBlack);
            for (int i = 0; i < 4; i++) {
                frameImages[0][i] = img;
            }
            return img;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 从 .pak 中将所有帧拼入 tileData[spriteIdx]，供后续 createFrameImage 按帧提取。*/
    static final void loadPackedSprite(String sprPath, int sprIdx) {
        byte[] tile = null;
        try {
            openResource(sprPath);
            seekResource(sprIdx);

            int bmpSize = readUnsignedShort();
            int leftBlack = readUnsignedShort();
            int rightBlack = readUnsignedShort();
            int frameCount = readUnsignedShort();

            // Layout: 6-byte header, then frameCount chunks of rightBlack bytes, then the bitmap,
            // then a rightBlack gap, then the leftBlack tail. Example: frameCount 3, rightBlack
            // 10, bmpSize 100, leftBlack 20 gives a length of 166, with chunks at 6..35, the
            // bitmap at 36..135, the gap at 136..145 and the tail at 146..165.
            tile = new byte[bmpSize + 6 + rightBlack + leftBlack + frameCount * rightBlack];
            // The header stores values as little-endian 16-bit numbers, so createFrameImage can
            // read them back without the resource.
            tile[0] = (byte) frameCount;
            tile[1] = (byte) (frameCount >> 8);
            tile[2] = (byte) bmpSize;
            tile[3] = (byte) (bmpSize >> 8);
            tile[4] = (byte) rightBlack;
            tile[5] = (byte) (rightBlack >> 8);

            // A short read returns before the store at the end, so tileData[sprIdx] keeps its
            // earlier value.
            if (readBytesAt(tile, 6 + frameCount * rightBlack, bmpSize) != bmpSize) return;
            if (readBytesAt(tile, 6 + frameCount * rightBlack + bmpSize + rightBlack, leftBlack) != leftBlack) return;
            if (readBytesAt(tile, 6, frameCount * rightBlack) != frameCount * rightBlack) return;
        } catch (Exception e) {
            // 异常时仍写入已分配的 tile
        }
        tileData[sprIdx] = tile;
    }

    /** 从 tileData 提取第 item 帧，创建 Image 存入 frameImages[sprIdx][slot]。*/
    static void createFrameImage(int sprIdx, int item, int a4) {
        try {
            byte[] tile = tileData[sprIdx];
            int frameCnt = tile[0] & 255 | (tile[1] & 255) << 8;
            int vdnStartOffset = tile[2] & 255 | (tile[3] & 255) << 8;
            int pmsOffset = tile[4] & 255 | (tile[5] & 255) << 8;

            int bmpOffset = 6 + frameCnt * pmsOffset;
            // This copies chunk number item into the gap after the bitmap, changing the shared
            // buffer in place. With the example layout, item 1 copies bytes 16..25 to 136. The
            // image then covers bytes 36..165.
            System.arraycopy(tile, 6 + pmsOffset * item, tile, bmpOffset + vdnStartOffset, pmsOffset);
            Image img = Image.createImage(tile, bmpOffset, tile.length - bmpOffset);

            // Bit 0 alone puts the image in all four slots. Bits 0 and 1 together put it only in
            // slot item. If bit 0 is clear, the image is built but not stored.
            if ((a4 & 0x01) != 0 && (a4 & 0x02) == 0) {
                for (int i = 0; i < 4; i++) {
                    frameImages[sprIdx][i] = img;
                }
            } else if ((a4 & 0x01) != 0 && (a4 & 0x02) != 0) {
                frameImages[sprIdx][item] = img;
            }
        } catch (Exception e) {
            // 异常时静默忽略
        }
    }

    /** 从已打开的资源中解析索引色图像 → byte[]：宽、高、768 字节调色板、按行排列的像素 */
    private static byte[] decodeSpriteData(int index) {
        // The resource must already be open; this method only seeks to entry index inside it.
        Object result = null;
        seekResource(index);
        try {
            int idLength = readUnsignedByte();
            readUnsignedByte();
            readUnsignedByte();
            int blankCount = readUnsignedShort();
            int paletteCount = readUnsignedShort();
            readUnsignedByte();
            skipBytes(4);
            int width = readUnsignedShort();
            int height = readUnsignedShort();
            readUnsignedByte();
            int descriptor = readUnsignedByte();
            if (idLength != 0) skipBytes(idLength);
            // 770 is the 2 size bytes plus 768 palette bytes, which is room for 256 three-byte
            // entries. Pixels always start at offset 770, one byte each.
            byte[] data = new byte[width * height + 770];
            int pos = 0;
            // Only the low 8 bits of width and height are kept here.
            data[pos++] = (byte) width;
            data[pos++] = (byte) height;
            // Zero-filled entries come first, then the palette entries. Together they must not
            // exceed 256 entries, or they run into the pixel area.
            for (; blankCount != 0; blankCount--) {
                data[pos++] = 0;
                data[pos++] = 0;
                data[pos++] = 0;
            }
            for (; paletteCount != 0; paletteCount--) {
                int r = readUnsignedByte();
                int gr = readUnsignedByte();
                int bl = readUnsignedByte();
                // The three bytes of each entry are written in reverse of the order they were
                // read.
                data[pos++] = (byte) bl;
                data[pos++] = (byte) gr;
                data[pos++] = (byte) r;
            }
            // 描述字节 0x20 位决定行序：未置位时从最后一行开始向上写
            int rowOffset;
            if ((descriptor & 0x20) == 0) {
                // Example: width 4, height 3 with the bit clear gives row offsets 778, 774, 770,
                // so the first row read ends up last.
                rowOffset = (height - 1) * width + 770;
            } else {
                rowOffset = 770;
            }
            int rowStride = width;
            for (int row = height; row != 0; row--) {
                readBytesAt(data, rowOffset, width);
                if ((descriptor & 0x20) == 0) {
                    rowOffset -= rowStride;
                } else {
                    rowOffset += rowStride;
                }
            }
            result = data;
        } catch (Exception e) {
            // 出错时返回 null
            result = null;
        }
        return (byte[]) result;
    }

    private static void initFlag(int i, boolean flag, int j) {
        // Only the first call for an index has any effect; later calls with the same i are
        // ignored.
        if (!flagInitialized[i]) {
            flagInitialized[i] = true;
            flagEnabled[i] = flag;
            if (!flag) {
                flagValue[i] = (byte) j;
            } else {
                // A flag that is enabled stores -1 instead of j; otherwise j is cut down to a
                // byte.
                flagValue[i] = -1;
            }
        }
    }

    /**
     * Each section gets up to four sprites, allocated lazily by addSectionSprite; the array itself
     * must be allocated before then.
     */
    private static Sprite[][] sectionSprites = null;
    /** 将 obj 放入该分区的第一个空槽，首次使用时分配 4 个槽位。*/
    private static void addSectionSprite(int section, Sprite obj) {
        if (!sectionAllocated[section]) {
            sectionSprites[section] = new Sprite[4];
            sectionAllocated[section] = true;
        }
        int i;
        // This finds the first null slot. If all four are taken, i becomes 4 and the store below
        // throws ArrayIndexOutOfBoundsException.
        for (i = 0; i < 4 && sectionSprites[section][i] != null; i++);
        sectionSprites[section][i] = obj;
    }

}
