/*
 * Holds the game's shared static state and covers four jobs: reading one track record into that
 * state, pre-rendering road strip images, fixed-point trigonometry and drawing two menu
 * decorations. loadTrack fills the static arrays and colours that the other methods read, so it
 * must run first, after focalLength and stateFlags have been set. setSpritesLoaded walks the
 * per-segment tables that loadTrack built. createRoadStrips passes levelRows and headerValues
 * through mirrorTextures and buildStripImages, which call the palette builders and scaleRow, and
 * then frees its inputs. initSineTable must fill sineTable before sine or cosine is called.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {

    /**
     * Number of Actor.slotStats rows that loadTrack reads from the track data; two more
     * zero-filled rows are allocated after them.
     */
    public static byte dirX;
    /**
     * One entry per track point, read by loadTrack as a signed byte shifted left by two and kept
     * as a byte, so the stored value wraps for inputs outside -32..31.
     */
    public static byte[] declinationTable;

    public static Graphics graphics;
    public static long elapsedTicks;
    public static long lastFrameTime;
    public static long currentTime;
    public static int cacheHeight;
    public static int cacheWidth;
    public static boolean frameToggle;
    public static int activeScreen;
    /** Шаг по вертикали между пунктами меню */
    public static int itemSpacing;
    public static int selectedItem;
    public static int screenParam;

    public static int[] stateFlags;
    public static int[] intBuffer;
    public static int[] auxBuffer;
    public static int[][][] carFrames;
    public static int frameCount;
    public static int frameIndex;

    public static byte mode;

    public static AnimPack[] buttonSprites;
    public static Image[][] frameImages;

    public static byte[][] frameData;
    public static int[][] spriteWidths;
    public static int[][] spriteHeights;
    public static int[][] animTable2;
    public static int[][] spriteOffsetY;
    public static int[][] spriteFrameIds;

    public static int[][][] frameTable;
    public static Image[][][] animFrames;

    /** Таблица синусов */
    public static short[] sineTable;

    public static AnimPlayer altMenuState;

    public static short[][] fontWidths;

    public static int focalLength;

    /**
     * Six header values read by loadTrack; createRoadStrips passes entries 3 to 5 to
     * buildStripImages and then sets the array to null.
     */
    public static int[] headerValues;

    public static int colorAccent, colorHigh, colorMid, fadeColor;
    public static int fogStart;

    /**
     * Road strip images indexed by texture (0 or 1) and width step, filled by buildStripImages;
     * 150 columns are enough for the 135 widths from 30 to 700 in steps of 5.
     */
    public static Image[][] buttonImages;

    /**
     * Largest and smallest strip widths that createRoadStrips passes to buildStripImages.
     */
    public static int clipRight, clipLeft;

    public static int frameStep;

    public static int hudColorA, fontSize, hudColorC;

    public static int roadHeight;
    public static int outlineWidth, glowAmount, blinkPeriod;

    public static int highlightColor, accentColor;

    /** Количество полос */
    public static byte inputMode;

    public static int keyRepeatDelay;
    public static int keyRepeatRate;
    public static int dragOffsetX, activeLanes, dragStartX;
    public static int dragStartY, dragDistance;

    public static byte[] cooldowns;

    public static int arrayLength;
    public static byte[] colorData;
    public static byte[] pointZ;

    public static boolean isCompleted;

    /**
     * Two raw textures: byte 0 is the width, byte 1 the height, then 768 palette bytes and the
     * width*height index bytes. createRoadStrips sets the array to null after use.
     */
    public static byte[][] levelRows;

    public static short bonusPoints;

    public static byte[] checksumBytes;
    public static short[][][] animFrames2;
    public static int[] hitBoxes;

    /**
     * Per segment, three bytes that setSpritesLoaded reads as type, subtype and id, or null when
     * the first byte read was 0xFF.
     */
    public static byte[][] dialogLines;

    public static byte[][] dialogSpeakers;

    public static int[] posX;

    public static int[] posY;

    /**
     * Per-segment unsigned 16-bit value read by loadTrack.
     */
    public static int[] segmentCurves; 

    public static byte[] flags;
    public static byte[] paletteBytes;
    public static short objectCount;
    public static byte[] counters;
    public static short[] objectPositions;
    public static short[] objectKinds;

    public static int enemyCount;
    public static int enemyMaxCount;

    public static int shadeDark;
    public static int highlightShade;

    public static int propCount;
    public static int[] pathFlags;
    public static short[] itemIds, itemTypes;

    public static int fogColor;

    public static int particleLife;
    public static int shakeX;
    public static int groundColor, flashColor;
    public static int flashTimer, musicIndex;
    public static int perspA;

    public static int[] bonusA, bonusB, bonusC;

    public static boolean hasSaved, hasLoaded;

    // π и π/2 в формате 16.16
    public static int fullCircle = 205887;
    /**
     * Integer division gives 102943; fixedSin folds angles around this value and fullCircle.
     */
    public static int halfCircle = fullCircle / 2;

    /**
     * Reads track entry var_pos from /TRACK.pak strictly in stream order, so any field added,
     * removed or reordered here must match the file layout. Each colour is built from three
     * unsigned bytes as an opaque 0xFFRRGGBB value, and several fields whose names suggest other
     * meanings are read in this same form. Any Exception ends parsing silently; fields not reached
     * keep their previous values. releaseResource still runs because the catch absorbs the
     * exception.
     */
    public static final void loadTrack( int var_pos ) {
        openResource( "/TRACK.pak" );
        seekEntry( var_pos );
        int var_smode;
        headerValues = new int[6];
        try {
            headerValues[0] = readUnsignedByte();
            colorAccent = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
            colorHigh = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
            colorMid = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
            fadeColor = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
            fogStart = readUnsignedShort();

            headerValues[1] = readUnsignedByte();
            headerValues[2] = readUnsignedByte();
            headerValues[3] = readUnsignedShort();
            headerValues[4] = readUnsignedShort();
            headerValues[5] = readUnsignedShort();

            hudColorA = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
            fontSize = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
            hudColorC = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
            outlineWidth = readUnsignedShort();
            glowAmount = readUnsignedShort();
            roadHeight = readUnsignedShort();
            blinkPeriod = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
            highlightColor = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
            byte var_imode = ( byte )readUnsignedByte();
            // The low seven bits give the count, and the top bit is stored separately as
            // isCompleted. A count of zero makes the division below throw, which ends the parse.
            inputMode = ( byte )( var_imode & 0x7F );
            isCompleted = ( var_imode & 128 ) != 0;

            cooldowns = new byte[inputMode];

            byte var_inp = ( byte )readUnsignedByte();

            // Sixteen percent of outlineWidth; the remainder is shared among the counted entries.
            // Example: outlineWidth 500 gives 80, and with three entries the step is 420*2/3 =
            // 280.
            keyRepeatDelay = (outlineWidth * 16) / 100;
            keyRepeatRate = (outlineWidth - keyRepeatDelay) * 2 / inputMode;
            // Смещение первой полосы для 2, 3 и 4 полос
            if (inputMode == 2) {
                dragOffsetX = -keyRepeatRate;
            }
            else if (inputMode == 3) {
                dragOffsetX = -keyRepeatRate - keyRepeatRate/2;
            }
            else if (inputMode == 4) {
                dragOffsetX = -2 * keyRepeatRate;
            }
            // Together with the branch above, this places the first position at -(n-1)/2 steps so
            // the n positions are symmetric about zero. Example: n=3, step 280 gives -280-140+140
            // = -280, so the positions are -280, 0 and 280.
            dragOffsetX += keyRepeatRate/2;

            // The high nibble of the byte goes to dragStartY and the low nibble to dragDistance,
            // each used as a bit mask over the first inputMode bits.
            dragStartY = ( ( var_inp & 240 ) >>> 4 ) & 15;
            dragDistance = var_inp & 15;
            activeLanes = 0;
            dragStartX = 0;
            // activeLanes counts the bits set in dragDistance, and the next loop counts the bits
            // set in dragDistance but clear in dragStartY. Example: inputMode 3, dragDistance
            // 0b0110 and dragStartY 0b0100 give 2 and 1.
            for ( var_smode = 0; var_smode < inputMode; var_smode++ )
                if ( ( ( dragDistance >> var_smode ) & 1 ) == 1 ) ++activeLanes;

            for ( var_smode = 0; var_smode < inputMode; var_smode++ )
                if ( ( ( ( dragDistance & ~dragStartY ) >> var_smode ) & 1 ) == 1 ) ++dragStartX;

            accentColor = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );

            // arrayLength sets the size of the three per-point arrays below and also of
            // objectKinds, which is read later with one entry per point.
            arrayLength = readUnsignedShort();
            colorData = new byte[arrayLength];
            declinationTable = new byte[arrayLength];
            pointZ = new byte[arrayLength];
            for ( var_smode = 0; var_smode < arrayLength; var_smode++ ) {
                colorData[var_smode] = ( byte )( readByte() << 2 );
                declinationTable[var_smode] = ( byte )( readByte() << 2 );

                pointZ[var_smode] = ( byte )readByte();

            }
            fogColor = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
            particleLife = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
            shakeX = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
            groundColor = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
            flashColor = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );

            musicIndex = readUnsignedShort();
            perspA = readUnsignedShort();
            flashTimer = readUnsignedShort();

            enemyCount = readUnsignedShort();
            enemyMaxCount = readUnsignedShort();
            shadeDark = readUnsignedShort();
            highlightShade = readUnsignedShort();
            propCount = readUnsignedShort();
            // With no props the three arrays are set to null rather than left empty, so readers
            // must check for null.
            if ( propCount != 0 ) {
                pathFlags = new int[propCount];
                itemIds = new short[propCount];
                itemTypes = new short[propCount];
                for ( var_smode = 0; var_smode < propCount; var_smode++ ) {
                    pathFlags[var_smode] = ( int )( ( ( 255 << 24 ) | ( ( readUnsignedByte() ) << 16 ) | ( readUnsignedByte() & 0xFF ) << 8 | ( readUnsignedByte() & 0xFF ) ) );
                    itemIds[var_smode] = ( short )readShort();
                    itemTypes[var_smode] = ( short )readShort();
                }
            }
            else {
                pathFlags = null;
                itemIds = null;
                itemTypes = null;
            }
            int var_cnt = readUnsignedShort();
            posX = new int[var_cnt];
            posY = new int[var_cnt];
            segmentCurves = new int[var_cnt];
            flags = new byte[var_cnt];
            paletteBytes = new byte[var_cnt];
            dialogLines = new byte[var_cnt][];
            dialogSpeakers = new byte[var_cnt][];
            // Each segment starts with six bytes. A first byte of 0xFF, which reads back as -1
            // after the byte cast, leaves dialogLines null; dialogSpeakers stays null only when
            // all three of its bytes are 0xFF.
            for ( var_smode = 0; var_smode < var_cnt; var_smode++ ) {
                byte var_m1 = ( byte )readUnsignedByte();
                byte var_m2 = ( byte )readUnsignedByte();
                byte var_m3 = ( byte )readUnsignedByte();
                byte var_s1 = ( byte )readUnsignedByte();
                byte var_s2 = ( byte )readUnsignedByte();
                byte var_s3 = ( byte )readUnsignedByte();
                if ( var_m1 != -1 ) {
                    dialogLines[var_smode] = new byte[3];
                    dialogLines[var_smode][0] = ( byte )var_m1;
                    dialogLines[var_smode][1] = ( byte )var_m2;
                    dialogLines[var_smode][2] = ( byte )var_m3;
                }
                if ( var_s1 != -1 || var_s2 != -1 || var_s3 != -1 ) {
                    dialogSpeakers[var_smode] = new byte[3];
                    dialogSpeakers[var_smode][0] = ( byte )var_s1;
                    dialogSpeakers[var_smode][1] = ( byte )var_s2;
                    dialogSpeakers[var_smode][2] = ( byte )var_s3;
                }
                posX[var_smode] = readUnsignedShort();
                posY[var_smode] = readUnsignedShort();
                segmentCurves[var_smode] = readUnsignedShort();
                flags[var_smode] = ( byte )readByte();
                paletteBytes[var_smode] = ( byte )readByte();
                // Rescales the stored value by 327680/(focalLength*100), so focalLength must be
                // non-zero and set before loading. Example: 100 with focalLength 256 gives
                // 32768000/25600 = 1280. The int product stays in range only while the raw value
                // is at most 6553.
                posY[var_smode] = ( posY[var_smode] * 640 * 512 / ( focalLength * 100 ) );
            }
            bonusPoints = ( short )readShort();
            checksumBytes = new byte[bonusPoints];
            animFrames2 = new short[bonusPoints][][];
            hitBoxes = new int[bonusPoints];
            // Each bonus entry has a signed byte count of records, and each record starts with a
            // type byte that fixes its length: type 0 has three unsigned bytes, types 1 and 3 have
            // four shorts, type 2 has six, type 4 has two. Any other type reads no payload and
            // leaves that record null. Unsigned shorts above 32767 turn negative when cast to
            // short.
            for ( var_smode = 0; var_smode < bonusPoints; var_smode++ ) {
                checksumBytes[var_smode] = ( byte )readByte();
                animFrames2[var_smode] = new short[checksumBytes[var_smode]][];
                hitBoxes[var_smode] = readUnsignedShort();
                for ( int var_sbuffer = 0; var_sbuffer < checksumBytes[var_smode]; var_sbuffer++ ) {
                    // Первый элемент записи - её тип, от него зависит длина
                    byte var_sneg = ( byte )readByte();
                    if ( var_sneg == 0x0 ) {
                        animFrames2[var_smode][var_sbuffer] = new short[4];
                        animFrames2[var_smode][var_sbuffer][0] = ( short )var_sneg;
                        animFrames2[var_smode][var_sbuffer][1] = ( short )readUnsignedByte();
                        animFrames2[var_smode][var_sbuffer][2] = ( short )readUnsignedByte();
                        animFrames2[var_smode][var_sbuffer][3] = ( short )readUnsignedByte();

                    }
                    else if ( var_sneg == 0x1 ) {
                        animFrames2[var_smode][var_sbuffer] = new short[5];
                        animFrames2[var_smode][var_sbuffer][0] = ( short )var_sneg;
                        animFrames2[var_smode][var_sbuffer][1] = ( short )readUnsignedShort();
                        animFrames2[var_smode][var_sbuffer][2] = ( short )readUnsignedShort();
                        animFrames2[var_smode][var_sbuffer][3] = ( short )readUnsignedShort();
                        animFrames2[var_smode][var_sbuffer][4] = ( short )readUnsignedShort();

                    }
                    else if ( var_sneg == 0x2 ) {
                        animFrames2[var_smode][var_sbuffer] = new short[7];
                        animFrames2[var_smode][var_sbuffer][0] = ( short )var_sneg;
                        animFrames2[var_smode][var_sbuffer][1] = ( short )readUnsignedShort();
                        animFrames2[var_smode][var_sbuffer][2] = ( short )readUnsignedShort();
                        animFrames2[var_smode][var_sbuffer][3] = ( short )readUnsignedShort();
                        animFrames2[var_smode][var_sbuffer][4] = ( short )readUnsignedShort();
                        animFrames2[var_smode][var_sbuffer][5] = ( short )readUnsignedShort();
                        animFrames2[var_smode][var_sbuffer][6] = ( short )readUnsignedShort();

                    }
                    else if ( var_sneg == 0x3 ) {
                        animFrames2[var_smode][var_sbuffer] = new short[5];
                        animFrames2[var_smode][var_sbuffer][0] = ( short )var_sneg;
                        animFrames2[var_smode][var_sbuffer][1] = ( short )readUnsignedShort();
                        animFrames2[var_smode][var_sbuffer][2] = ( short )readUnsignedShort();
                        animFrames2[var_smode][var_sbuffer][3] = ( short )readUnsignedShort();
                        animFrames2[var_smode][var_sbuffer][4] = ( short )readUnsignedShort();

                    }
                    else if ( var_sneg == 0x4 ) {
                        animFrames2[var_smode][var_sbuffer] = new short[3];
                        animFrames2[var_smode][var_sbuffer][0] = ( short )var_sneg;
                        animFrames2[var_smode][var_sbuffer][1] = ( short )readUnsignedShort();
                        animFrames2[var_smode][var_sbuffer][2] = ( short )readUnsignedShort();

                    }

                }
            }
            objectCount = ( short )readUnsignedShort();
            counters = new byte[objectCount];
            objectPositions = new short[objectCount];
            for ( var_smode = 0; var_smode < objectCount; var_smode++ ) {
                counters[var_smode] = ( byte )readUnsignedByte();
                objectPositions[var_smode] = ( short )readUnsignedShort();
            }
            objectKinds = new short[arrayLength];
            for ( var_smode = 0; var_smode < arrayLength; var_smode++ ) {
                short var_smode2;
                // Values with top nibble 0x6 use their low 11 bits to index counters, whose byte
                // selects a segment. When stateFlags[2] is 1 or 3 and that segment's third speaker
                // byte is neither 0 nor 1, the kind becomes 0. This requires stateFlags to exist
                // and the selected dialogSpeakers entry to be non-null; otherwise the exception
                // ends parsing.
                if ( ( ( var_smode2 = ( short )readUnsignedShort() ) & 0xF000 ) == 24576 ) {
                    int var_v = counters[var_smode2 & 2047] & 0xFF;
                    int var_v2 = dialogSpeakers[var_v][2];
                    if ( ( stateFlags[2] == 1 || stateFlags[2] == 3 ) && var_v2 != 0 && var_v2 != 1 )
                        objectKinds[var_smode] = 0;
                    else
                        objectKinds[var_smode] = var_smode2;
                }
                else
                    objectKinds[var_smode] = var_smode2;
            }
            // Five fixed sprite slots come first, followed by one per segment; setSpritesLoaded
            // loads segment i into slot 5 + i.
            animFrames = new Image[5 + var_cnt][][];
            frameTable = new int[5 + var_cnt][][];
            spriteWidths = new int[5 + var_cnt][];
            spriteHeights = new int[5 + var_cnt][];
            animTable2 = new int[5 + var_cnt][];
            spriteOffsetY = new int[5 + var_cnt][];
            spriteFrameIds = new int[5 + var_cnt][];

            dirX = ( byte )readUnsignedByte();
            Actor.slotStats = new int[dirX + 2][];
            for ( int var_i = 0; var_i < dirX + 2; ++var_i )
                Actor.slotStats[var_i] = new int[7];

            // Per row, the bytes are read into columns 0, 1, 2, 5 and 3 in that order. Column 4
            // copies column 5, column 6 starts at -1, column 0 is turned from a percentage into a
            // 1/256 fraction (50 becomes 128), and column 2 is multiplied by 1000.
            for ( var_smode = 0; var_smode < dirX; ++var_smode ) {
                Actor.slotStats[var_smode][0] = ( int )readUnsignedByte();
                Actor.slotStats[var_smode][1] = ( int )readUnsignedShort();
                Actor.slotStats[var_smode][2] = ( int )readUnsignedByte();
                Actor.slotStats[var_smode][5] = ( int )readUnsignedByte();
                Actor.slotStats[var_smode][3] = ( int )readUnsignedShort();
                Actor.slotStats[var_smode][4] = Actor.slotStats[var_smode][5];
                Actor.slotStats[var_smode][(( byte )  6)] = -1;
                Actor.slotStats[var_smode][0] = ( int )( short )( ( int )( Actor.slotStats[var_smode][0] << 8 ) / 100 );
                Actor.slotStats[var_smode][2] *= 1000;
            }

            // Fixed three-entry tables that do not depend on the track data; the save and load
            // flags are cleared with them.
            bonusA = new int[3];
            bonusA[0] = 0x1C200;
            bonusA[1] = 0x1AE00;
            bonusA[2] = 0x19A00;
            bonusB = new int[3];
            bonusB[0] = 0x8000;
            bonusB[1] = 0x7200;
            bonusB[2] = 0x6900;
            bonusC = new int[3];
            bonusC[0] = 0;
            bonusC[1] = 0x700;
            bonusC[2] = 0xE00;
            hasSaved = false;
            hasLoaded = false;
        }
        catch ( Exception var_svm ) {

        }
        releaseResource();
    }

    /**
     * With true, slices each needed frame set once, frees its raw frameData, loads every segment's
     * sprites into slot 5 + index, then clears the sliced images and sets dialogLines to null.
     * After a true call neither value may be passed until loadTrack has rebuilt dialogLines, or
     * dialogLines.length throws. With false, it calls setSlot and addSlotList for each segment's
     * type and subtype, and for the speaker entries of segments whose flag bit 2 is set.
     */
    public static final void setSpritesLoaded( boolean var_state ) {
        int[] var_parray = new int[1];
        int var_smode;
        if ( var_state ) {
            for ( var_smode = 0; var_smode < dialogLines.length; var_smode++ ) {
                if ( dialogLines[var_smode] != null )
                    if ( frameImages[dialogLines[var_smode][1]][0] == null ) {
                        sliceFrame( dialogLines[var_smode][1], 0, 1 );
                        frameData[ dialogLines[var_smode][1] ] = null;
                    }
            }
            System.gc();
        }
        for ( var_smode = 0; var_smode < dialogLines.length; var_smode++ ) {
            if ( dialogLines[var_smode] != null ) {
                int var_type = dialogLines[var_smode][0];
                int var_subtype = dialogLines[var_smode][1];
                int var_id = dialogLines[var_smode][2];
                if ( var_state ) {
                    var_parray[0] = var_id;
                    loadSpriteSet( 5 + var_smode, var_type, var_subtype, var_parray, 0 );
                }
                else {
                    setSlot( var_subtype, true, -1 );
                    addSlotList( var_type, null );
                }
                if ( ( ( flags[var_smode] & 2 ) != 0 ) && ( dialogSpeakers[var_smode] != null ) ) {
                    int var_scnt = dialogSpeakers[var_smode][0];
                    int var_ppos = dialogSpeakers[var_smode][1];
                    int var_val = dialogSpeakers[var_smode][2];
                    // Speaker slots are handled only on the false pass and only when the first
                    // speaker byte is not negative; the true pass never uses them.
                    if ( var_scnt >= 0 && !var_state ) {
                        setSlot( var_ppos, false, 0 );
                        addSlotList( var_scnt, null );
                    }
                }
            }
        }
        if ( var_state ) {
            // Runs only after loadSpriteSet has been called for every segment, so images shared
            // between segments are cleared only after the last one.
            for ( var_smode = 0; var_smode < dialogLines.length; var_smode++ ) {
                if ( dialogLines[var_smode] != null ) {
                    if ( frameImages[dialogLines[var_smode][1]][0] != null )
                        clearImages( dialogLines[var_smode][1] );
                    dialogLines[var_smode] = null;
                }
            }
            dialogLines = null;
        }
        var_parray = null;
        System.gc();
    }

    /**
     * Builds road strips for widths 30 to 700 in steps of 5, with rows one pixel high, from the
     * two textures in levelRows. It tints them with colorHigh and colorMid using headerValues 5, 4
     * and 3 as far start, near end and row scale. Requires loadTrack and levelRows to be loaded
     * first. Because it sets levelRows and headerValues to null, it can run only once per load.
     */
    public static final void createRoadStrips() {
        clipLeft = 30;
        clipRight = 700;
        buttonImages = new Image[2][150];
        frameStep = 1;
        byte[][] var_rows = new byte[2][];
        mirrorTextures( var_rows, levelRows );
        buildStripImages( var_rows, buttonImages, clipRight, clipLeft, 0, frameStep, colorHigh, colorMid, headerValues[5], headerValues[4], headerValues[3] );
        levelRows[1] = null;
        levelRows[0] = null;
        levelRows = null;
        var_rows[1] = null;
        var_rows[0] = null;
        var_rows = null;
        headerValues = null;
        System.gc();
    }

    /** Удваивает ширину текстур: правая половина каждой строки - зеркало левой */
    public static final void mirrorTextures( byte[][] var_dst, byte[][] var_src ) {
        // Layout of both arrays: width byte, height byte, 768 palette bytes from offset 2, then
        // row-major index bytes from offset 770. The doubled width is stored in a byte and read
        // back masked, so source widths above 127 do not fit.
        for ( int var_t = 0; var_t < 2; var_t++ ) {
            int var_w = var_src[var_t][0] & 0xFF;
            int var_h = var_src[var_t][1] & 0xFF;
            int var_w2 = var_w * 2;
            var_dst[var_t] = new byte[770 + var_w2 * var_h];
            var_dst[var_t][0] = ( byte )var_w2;
            var_dst[var_t][1] = ( byte )var_h;
            System.arraycopy( var_src[var_t], 2, var_dst[var_t], 2, 768 );
            int var_from = 770;
            int var_to = 770;
            // First pass: copies each source row into the left half of the wider destination row.
            for ( int var_y = 0; var_y < var_h; var_y++ ) {
                System.arraycopy( var_src[var_t], var_from, var_dst[var_t], var_to, var_w );
                var_from += var_w;
                var_to += var_w2;
            }
            int var_read = 770;
            int var_write = 770 + var_w2 - 1;
            // Second pass: reads the left half forward and writes it backward from the row's last
            // byte, so a row abc becomes abccba. Afterwards write has moved left by w, and adding
            // w2 + w puts it at the next row's end; read has moved right by w, and adding w puts
            // it at the next row's start.
            for ( int var_y = 0; var_y < var_h; var_y++ ) {
                for ( int var_k = var_w2 >> 1; var_k != 0; var_k-- ) {
                    var_dst[var_t][var_write--] = var_dst[var_t][var_read++];
                }
                var_write += var_w2 + ( var_w2 >> 1 );
                var_read += var_w2 >> 1;
            }
        }
    }

    /** Строит полосы дороги разной ширины (с шагом 5) с затуханием цвета у краёв диапазона */
    public static final void buildStripImages( byte[][] var_tex, Image[][] var_images, int var_maxW, int var_minW, int var_unused, int var_height,
            int var_farColor, int var_nearColor, int var_farStart, int var_nearEnd, int var_scale ) {
        // Twice the widest strip, because each row is written once and then copied right after
        // itself.
        int[] var_line = new int[var_maxW * 2];
        int[] var_palette = new int[256];
        for ( int var_t = 0; var_t < 2; var_t++ ) {
            int var_w = var_tex[var_t][0] & 0xFF;
            int var_h = var_tex[var_t][1] & 0xFF;
            int var_idx = 0;
            int var_width = var_minW;
            int var_spare = 0;
            int var_tint = 0;
            // Widths at or above farStart blend toward farColor by
            // (width-farStart)*256/(maxW-farStart), and widths at or below nearEnd blend toward
            // nearColor by (nearEnd-width)*256/(nearEnd-minW). Example: farStart 600, maxW 700,
            // width 650 gives 128, an even blend. Reaching width maxW with farStart equal to maxW,
            // or width minW with nearEnd equal to minW, divides by zero.
            while ( var_width <= var_maxW ) {
                int var_amount = 0;
                if ( var_width >= var_farStart ) {
                    var_amount = ( var_width - var_farStart << 8 ) / ( var_maxW - var_farStart );
                    var_tint = var_farColor;
                }
                else if ( var_width <= var_nearEnd ) {
                    var_amount = ( var_nearEnd - var_width << 8 ) / ( var_nearEnd - var_minW );
                    var_tint = var_nearColor;
                }
                if ( var_amount != 0 )
                    buildTintedPalette( var_palette, var_tex[var_t], var_tint, var_amount, -1 );
                else
                    buildPalette( var_palette, var_tex[var_t], -1 );
                // The texture row is chosen from the width: with width 100, height 64 and scale
                // 1000 it is 2560*63/1000 = 161, and 161 mod 64 = 33. A scale of 0 throws.
                int var_row = 256000 / var_width * ( var_h - 1 ) / var_scale % var_h;
                scaleRow( var_line, var_palette, var_tex[var_t], 0, var_width, var_row );
                // The second copy gives createRGBImage enough pixels for a height of 1 or 2;
                // larger heights need a longer array.
                System.arraycopy( var_line, 0, var_line, var_width, var_width );
                var_images[var_t][var_idx] = Image.createRGBImage( var_line, var_width, var_height, false );
                var_width += 5;
                var_idx++;
                if ( ++var_row >= var_h ) {
                    var_row = 0;
                }
            }
        }
        var_line = null;
        var_palette = null;
        System.gc();
    }

    /** Масштабирует строку текстуры до заданной ширины, заполняя её симметрично от краёв */
    public static final void scaleRow( int[] var_out, int[] var_palette, byte[] var_tex, int var_pos, int var_width, int var_row ) {
        // Reads row var_row of the texture in 24.8 fixed point, starting half a step in so that
        // each sample is taken at a pixel centre. Every sample is written at position i and again
        // at var_full - i. The loop runs from var_full down to var_full/2, so only the first half
        // of the source row is read and the output is mirrored. Example: width 10 gives six
        // passes, filling indices 0 to 5 and 10 down to 5, with index 5 written twice. Index
        // var_full lies past the row and is overwritten by the copy in buildStripImages.
        int var_full = var_width;
        int var_w = var_tex[0] & 0xFF;
        // Addition binds tighter than the shift, so this is (row start + 770) << 8.
        int var_start = var_w * var_row + 768 + 2 << 8;
        int var_step = ( var_w << 8 ) / var_width;
        int var_src = var_start + ( var_step >> 1 );
        for ( ; var_width >= var_full / 2; var_width-- ) {
            // Interpolates with the next texel only when the position has a fractional part and a
            // next byte exists; otherwise it uses the nearest texel directly.
            if ( ( var_src & 0xFF ) > 0 && var_src >> 8 < var_tex.length - 1 ) {
                int var_frac = var_src & 0xFF;
                int var_c1 = var_palette[var_tex[var_src >> 8] & 0xFF];
                int var_c2 = var_palette[var_tex[( var_src >> 8 ) + 1] & 0xFF];
                // Weights the two texels by 255-frac and frac and divides by 255, so a fraction of
                // 0 would give the first colour unchanged.
                int var_mix = ( ( var_c1 & 0xFF ) * ( 255 - var_frac ) + ( var_c2 & 0xFF ) * var_frac ) / 255 & 0xFF
                        | ( ( var_c1 & 0xFF00 ) * ( 255 - var_frac ) + ( var_c2 & 0xFF00 ) * var_frac ) / 255 & 0xFF00
                        | ( ( var_c1 & 0xFF0000 ) * ( 255 - var_frac ) + ( var_c2 & 0xFF0000 ) * var_frac ) / 255 & 0xFF0000
                        | ( ( var_c1 & ~0xFFFFFF ) * ( 255 - var_frac ) + ( var_c2 & ~0xFFFFFF ) * var_frac ) / 255 & ~0xFFFFFF;
                var_out[var_pos++] = var_mix;
                var_out[var_width] = var_mix;
            }
            else {
                var_out[var_pos++] = var_palette[var_tex[var_src >> 8] & 0xFF];
                var_out[var_width] = var_palette[var_tex[var_src >> 8] & 0xFF];
            }
            var_src += var_step;
        }
    }

    /** Палитра текстуры, смешанная с цветом var_color в долях var_amount/256 */
    public static final void buildTintedPalette( int[] var_out, byte[] var_tex, int var_color, int var_amount, int var_transparent ) {
        // Tint channels are premultiplied by var_amount once; each entry is then (tint*amount +
        // texel*(256-amount)) >> 8. Example: amount 128, tint red 255, texel red 0 gives 32640 >>
        // 8 = 127.
        int var_r = ( var_color >> 16 & 0xFF ) * var_amount;
        int var_g = ( var_color >> 8 & 0xFF ) * var_amount;
        int var_b = ( var_color & 0xFF ) * var_amount;
        int var_rest = 256 - var_amount;
        int var_p = 2;
        int var_i = 0;
        while ( var_i < 256 ) {
            // All three bytes are read before the transparency check so that var_p stays aligned
            // to the next palette triplet.
            int var_pr = var_tex[var_p++] & 0xFF;
            int var_pg = var_tex[var_p++] & 0xFF;
            int var_pb = var_tex[var_p++] & 0xFF;
            if ( var_i == var_transparent ) {
                var_out[var_i++] = 0;
                continue;
            }
            var_out[var_i++] = 0xFF000000 | ( var_r + var_pr * var_rest >> 8 ) << 16 | ( var_g + var_pg * var_rest >> 8 ) << 8 | ( var_b + var_pb * var_rest >> 8 );
        }
    }

    /**
     * Turns the 256 RGB triplets at offset 2 into opaque ARGB values. The index equal to
     * var_transparent becomes 0, and -1 matches none.
     */
    public static final void buildPalette( int[] var_out, byte[] var_tex, int var_transparent ) {
        int var_p = 2;
        int var_i = 0;
        while ( var_i < 256 ) {
            int var_pr = var_tex[var_p++] & 0xFF;
            int var_pg = var_tex[var_p++] & 0xFF;
            int var_pb = var_tex[var_p++] & 0xFF;
            if ( var_i == var_transparent ) {
                var_out[var_i++] = 0;
                continue;
            }
            var_out[var_i++] = 0xFF000000 | var_pr << 16 | var_pg << 8 | var_pb;
        }
    }

    /** Смешивает два цвета, var_alpha (0..255) - доля первого */
    public static final int blendColor( int var_c1, int var_c2, int var_alpha ) {
        // Only values above 255 are clamped; 255 returns var_c1, 0 returns var_c2. Example: red
        // 200 against 0 at alpha 128 gives 200*128/255 = 100.
        if ( var_alpha > 255 ) {
            var_alpha = 255;
        }
        return 0xFF000000 | ( var_c1 >> 16 & 0xFF ) * var_alpha / 255 + ( var_c2 >> 16 & 0xFF ) * ( 255 - var_alpha ) / 255 << 16
                | ( var_c1 >> 8 & 0xFF ) * var_alpha / 255 + ( var_c2 >> 8 & 0xFF ) * ( 255 - var_alpha ) / 255 << 8
                | ( var_c1 & 0xFF ) * var_alpha / 255 + ( var_c2 & 0xFF ) * ( 255 - var_alpha ) / 255;
    }

    /** Умножение чисел в формате 16.16 */
    public static int fixedMul( int var_a, int var_b ) {
        // The long product keeps the full 32.32 result before shifting back. Example: 0x18000
        // (1.5) times 0x20000 (2.0) gives 0x30000 (3.0).
        return ( int )( ( long )var_a * var_b >> 16 );
    }

    /** Синус угла в формате 16.16, приближение полиномом */
    public static int fixedSin( int var_x ) {
        // Folds an angle in 0..2π into 0..π/2 and tracks the sign for the lower half-turn. The
        // result is the odd polynomial x(1 - 0.16605x² + 0.0076x⁴); at π/2 it comes out close to
        // 65536. Angles just past 2π fold to a small negative x, which the odd polynomial and sign
        // flip still map to the correct value.
        int var_sign = 1;
        if ( var_x > halfCircle && var_x <= fullCircle ) {
            var_x = fullCircle - var_x;
        }
        else if ( var_x > fullCircle && var_x <= fullCircle + halfCircle ) {
            var_x -= fullCircle;
            var_sign = -1;
        }
        else if ( var_x > fullCircle + halfCircle ) {
            var_x = ( fullCircle << 1 ) - var_x;
            var_sign = -1;
        }
        int var_x2 = fixedMul( var_x, var_x );
        return var_sign * fixedMul( fixedMul( fixedMul( 498, var_x2 ) - 10882, var_x2 ) + 65536, var_x );
    }

    public static final void initSineTable() {
        try {
            // 4096 entries cover one full turn, and the extra 1024 cover another quarter turn. The
            // largest product, 5119*205887*2, still fits in an int. Each value is sin/32, so 1.0
            // is stored as 2048.
            int var_size = 5120;
            sineTable = new short[var_size];
            for ( int var_i = 0; var_i < var_size; var_i++ ) {
                int var_angle = var_i * fullCircle * 2 / 4096;
                int var_deg = var_i * 180 * 2 / 4096;
                sineTable[var_i] = ( short )( ( fixedSin( var_angle ) >> 4 ) / 2 );
            }
        }
        catch ( Exception var_ex ) {

        }
        System.gc();
    }

    public static final int cosine( int var_angle ) {
        // Angles use 256 units per turn, and each unit is 16 table steps. Adding 1024 shifts by a
        // quarter turn; addition binds before the mask, so the index wraps within 0..4095. The
        // shift left gives a result where 1.0 is about 4096.
        return sineTable[1024 + ( var_angle * 4096 >> 8 ) & 0xFFF] << 1;
    }

    public static final int sine( int var_angle ) {
        // Unlike cosine the index is not masked, so only angles 0 to 319 stay inside the 5120
        // entries.
        return sineTable[var_angle * 4096 >> 8] << 1;
    }

    public static final void drawSeparator( int var_x, int var_y ) {
        graphics.setColor( 0 );
        graphics.drawLine( var_x, var_y - 1, var_x + 240, var_y - 1 );
        // Anchor 20 is Graphics.TOP|LEFT. The image sits between black lines one pixel above and
        // one pixel below var_y.
        drawImage( frameImages[2][0], var_x, var_y, 20 );
        graphics.drawLine( var_x, var_y + 1, var_x + 240, var_y + 1 );
    }

    public static final void drawSelectionBar( int var_x, int var_y, int var_index, boolean var_animate ) {
        graphics.setColor( 0 );
        // The row centre is var_y + 1 + var_index*itemSpacing, and the black band is one font
        // height plus 2 tall, starting half a font height above the centre. Example: y 100, index
        // 2, spacing 30, height 20 gives centre 161, band top 151 and band height 22.
        fillRect( 0, var_y + 1 + var_index * itemSpacing - fontWidths[0][1] / 2, 240, fontWidths[0][1] + 2 );
        drawImage( frameImages[3][0], var_x, var_y + 1 + var_index * itemSpacing - fontWidths[0][1] / 2, 20 );
        drawImage( frameImages[3][0], var_x, var_y + 1 + var_index * itemSpacing + fontWidths[0][1] / 2, 20 );
        if ( var_animate ) {
            // Switches the shared AnimPlayer to button pack 3, animation 1, on every animated
            // draw, which changes that player for every other user.
            altMenuState.animPack = buttonSprites[3];
            altMenuState.setAnimation( 1 );
            altMenuState.paint( var_x, var_y + 1 + var_index * itemSpacing );
        }
    }

}
