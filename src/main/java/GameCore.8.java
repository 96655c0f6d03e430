/*
 * Loads packed sprite archives into static tables indexed by sprite id, and decodes single frames
 * into arrays of palette colours, shrinking them when asked. It also draws and word-wraps text
 * built from glyph sprites, formats numbers with unit suffixes, and projects eight track segments
 * ahead of the current position into screen coordinates. loadSprite must run for an id before
 * decodeFrame, getFrameIndex or any text routine that uses that id as a font. The text routines
 * share textBuffer, currentSprite, cacheKey, iconWidth and lineHeight; drawChars changes
 * currentSprite and cacheKey and then restores them. updateSkyLayers reads the track angle tables
 * and camera fields and writes the per-segment arrays.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * All members shown are static, so sprite, text and track state is shared by the whole class
 * rather than held per instance.
 */
public final class GameCore extends FullCanvas implements Runnable {

    /**
     * The sprite that drawChars selects for glyphs; drawChars saves the previous value and puts it
     * back after every call.
     */
    public static Animation currentSprite;
    public static long startTime;
    public static long elapsedTime;
    public static boolean altLabelMode;
    public static boolean isFinished;
    public static int panelBottom;
    /**
     * updateSkyLayers reads it at index angle*2048/1440, with angles of up to 1799 after a 360
     * offset, so indices reach 2558.
     */
    public static short sineTable[];
    public static Animation largeFont;
    public static Animation hero;
    public static Animation gaugeSprite;
    public static boolean extraLift;
    /**
     * Shifted into 16.16 fixed point and divided by a segment's depth to give the projection
     * scale.
     */
    public static int focalLength;
    public static int baseOffset;
    public static int dayOffset;
    public static int currentIndex;
    /**
     * updateSkyLayers uses it both as the negated starting depth and to scale the first point's
     * angle by (1000 - fogDistance)/1000.
     */
    public static int fogDistance;
    public static int horizonY;
    /**
     * Near depth limit for projection; a positive value keeps the divisions by depth away from
     * zero.
     */
    public static int clipLeft;
    public static int fogStart;
    public static int cameraSpread;
    public static int trackLength;
    /**
     * Per track point angle change, added to the running pitch in units of 1440 per turn.
     */
    public static byte pointX[];
    /**
     * Per track point absolute bank angle, offset by dayOffset before use.
     */
    public static byte dayAngles[];
    public static int rowOffset;
    public static int frameCount2;
    /**
     * World data for each of the eight segments: the track point index, the start position in x,
     * depth and y, and the x, depth and y steps to the segment's end.
     */
    public static int[] objectTypeIndex;
    public static int[] objectWorldX;
    public static int[] objectDepth;
    public static int[] objectWorldY;
    public static int[] objectWidths;
    public static int[] objectOffsetsX;
    public static int[] objectHeights2;
    /**
     * Only cleared per segment by updateSkyLayers.
     */
    public static short rowCounts[];
    /**
     * Screen data per segment: ballX, ballY and ballZ hold the near end's screen x, even-rounded
     * screen y and projected width; ballRadius, ballSpeed and ballMass hold the same values for
     * the far end.
     */
    public static int ballX[];
    public static int ballY[];
    public static int ballZ[];
    public static int ballRadius[];
    public static int ballSpeed[];
    public static int ballMass[];

    public static int packIndex[]; //Number of frames in a given sprite
    public static byte glyphWidths[][]; //Contains the dimensions of each frame
    public static byte glyphHeights[][]; //Contains the dimensions of each frame
    /**
     * Per frame marker: 64 after a 255 byte, or the top bit combined with the low byte of a 32-bit
     * value after a 254 byte, otherwise zero.
     */
    public static byte glyphFlags[][];
    /**
     * Per glyph: the number of parts, and the index of the first part in frameData's four-byte
     * records.
     */
    public static byte charGlyphCounts[][];
    public static short charGlyphStarts[][];

    /**
     * Four-byte records whose first byte is a frame index; text code also reads byte 1 of the
     * array as the font's spacing adjustment.
     */
    public static byte frameData[][];
    public static byte altGlyphIndex[][];
    public static short frameSequences[][];
    /**
     * Five-byte records; getFrameIndex reads byte 1 of a record.
     */
    public static byte extraData[][];
    /**
     * Indexed [sprite][layer][colour]; loadSprite allocates ten layer slots and fills layerCounts
     * of them.
     */
    public static short paletteTable[][][];
    public static int layerCounts[];
    /**
     * Palette layer that decodeFrame uses; a negative or unloaded layer falls back to 0.
     */
    public static int cacheKey;
    /**
     * Format code that decides how decodeFrame reads pixelData.
     */
    public static short spriteTypes[];
    public static byte pixelData[][];
    /**
     * Start of each frame inside pixelData, read as an unsigned 16-bit value.
     */
    public static short pixelOffsets[][];

    /**
     * Buffer used to get the number string currently being drawn.
     */
    public static final char textBuffer[];

    /**
     * Holds the width and height of the last drawn text.
     */
    public static int iconWidth,
            lineHeight;

    /**
     * Palette layer that drawChars switches to while it draws glyphs.
     */
    public static int choiceTimer;

    /**
     * Indexed [font - 71][character code] to give a glyph index; only the low 8 bits of a char are
     * used.
     */
    public static byte charMap[][];

    /**
     * Returns one frame of sprite id as palette colours, row by row, shrunk by thirds: targetW =
     * srcW - srcW*scale/3, so srcW 12 with scale 1 gives 8. Returns null when the sprite's pixels,
     * offsets or palette are missing. With newBuffer false the caller's buffer is filled instead
     * and must hold targetW*targetH entries.
     */
    public static final short[] decodeFrame(short id, int frame, int scale, boolean newBuffer, short[] buffer) {
        if (cacheKey < 0) {
            cacheKey = 0;
        }

        // A layer that was never loaded falls back to layer 0 rather than failing.
        if (paletteTable[id][cacheKey] == null) {
            cacheKey = 0;
        }

        if ((pixelData[id] == null) || (pixelOffsets[id] == null) || (paletteTable[id][cacheKey] == null)) {
            return null;
        }

        short[] palette = paletteTable[id][cacheKey];
        // Frame sizes are stored as bytes and read unsigned, so each side is at most 255.
        int srcW = glyphWidths[id][frame] & 0xff,
                srcH = glyphHeights[id][frame] & 0xff,
                bufferSize = srcW * srcH + (7),
                pixelIdx = 0,
                outPos = 0,
                inRowStep = 0;
        int targetW = srcW - ((srcW * scale) / 3),
                targetH = srcH - ((srcH * scale) / 3);
        int err, length, dataPos, total, colour;
        byte[] pixels;

        // A zero size, which scale 3 produces, means that axis is not shrunk.
        if (targetW == 0) {
            targetW = srcW;
        }
        if (targetH == 0) {
            targetH = srcH;
        }

        short[] result = null;

        if (newBuffer) {
            if (scale != 0) {
                result = new short[targetW * targetH];
            } else {
                // An unscaled new buffer gets seven spare entries beyond srcW*srcH.
                result = new short[bufferSize];
            }
        } else {
            result = buffer;
        }

        // Source pixels per output pixel in 16.16 fixed point: srcW 12 to targetW 8 gives 98304,
        // which is 1.5 pixels. accX starts at one full step so the first source pixel is written,
        // and accY carries the vertical fraction.
        int stepX = (srcW << 16) / targetW,
                stepY = (srcH << 16) / targetH,
                accX = stepX,
                accY = 0;
        switch (spriteTypes[id]) {
            // Run-length encoded pixels.
            case 10225:
                // A byte above 0x7f starts a run of (byte - 0x80) pixels in the palette colour
                // given by the next byte; any other byte is a single pixel with that palette
                // index.
                pixels = pixelData[id];
                dataPos = pixelOffsets[id][frame] & 0xffff;
                total = srcW * srcH;

                while (pixelIdx < total) {
                    if ((length = pixels[dataPos++] & 0xff) > 0x7f) {
                        colour = palette[pixels[dataPos++] & 0xff];
                        length -= 0x80;
                        while (length-- > 0) {
                            pixelIdx++;
                            // At the first pixel of a source row not yet handled, err adds the
                            // vertical step minus one row. Its whole part times srcW full pixels
                            // is added to accX, so that many following rows write nothing, and the
                            // fraction stays in accY. Unscaled, stepY is 1.0, err is 0 and nothing
                            // is skipped.
                            if ((inRowStep == 0) && (((pixelIdx - 1) % srcW) == 0)) {
                                inRowStep = 1;
                                err = accY + (stepY - (1 << 16));
                                accX += (((err >> 16) << 16) * srcW);
                                accY = err - ((err >> 16) << 16);
                                // Pads the previous output row with the current colour up to a
                                // multiple of targetW before the new row begins.
                                while ((outPos % targetW) != 0) {
                                    result[outPos++] = (short) colour;
                                }
                            }
                            // Each source pixel uses up 1.0 of accX; at zero or below, one output
                            // pixel is written and a step is added back. Writing clears inRowStep
                            // so the next row start is handled again, while rows skipped without
                            // output leave it set.
                            if ((accX -= (1 << 16)) <= 0) {
                                result[outPos++] = (short) colour;
                                accX += stepX;
                                inRowStep = 0;
                            }
                        }
                    } else {
                        pixelIdx++;
                        if ((inRowStep == 0) && (((pixelIdx - 1) % srcW) == 0)) {
                            inRowStep = 1;
                            err = accY + (stepY - (1 << 16));
                            accX += (((err >> 16) << 16) * srcW);
                            accY = err - ((err >> 16) << 16);
                            while ((outPos % targetW) != 0) {
                                // In the literal case, padding repeats this pixel's colour.
                                result[outPos++] = palette[length];
                            }
                        }
                        if ((accX -= (1 << 16)) <= 0) {
                            result[outPos++] = palette[length];
                            accX += stepX;
                            inRowStep = 0;
                        }
                    }
                }
                break;

            default: {
                // Bits per pixel for the packed formats.
                int bits = 0;
                // Bits per pixel for each packed format; any other type leaves bits at 0.
                switch (spriteTypes[id]) {
                    case 512:
                        bits = 1;
                        break;
                    case 1024:
                        bits = 2;
                        break;
                    case 5632:
                        bits = 4;
                        break;
                    case 22018:
                        bits = 8;
                        break;
                }

                pixels = pixelData[id];
                dataPos = pixelOffsets[id][frame] & 0xffff;
                total = srcW * srcH;

                // Fields are read from the most significant end of each byte, and dataPos moves on
                // after the last field of a byte; with 2 bits the shifts are 6, 4, 2, 0.
                int shift = 8 - bits;
                while (pixelIdx < total) {
                    pixelIdx++;
                    if ((inRowStep == 0) && (((pixelIdx - 1) % srcW) == 0)) {
                        inRowStep = 1;
                        err = accY + (stepY - (1 << 16));
                        accX += (((err >> 16) << 16) * srcW);
                        accY = err - ((err >> 16) << 16);
                        while ((outPos % targetW) != 0) {
                            // Row padding in the packed formats always uses palette entry 0.
                            result[outPos++] = palette[0];
                        }
                    }
                    if ((accX -= (1 << 16)) <= 0) {
                        result[outPos++] = palette[((pixels[dataPos] >> shift) & 0x0f)];
                        accX += stepX;
                        inRowStep = 0;
                    }

                    if (shift == 0) {
                        dataPos++;
                        shift = 8 - bits;
                    } else {
                        shift -= bits;
                    }
                }
                break;
            }
        }

        return (result);
    }

    /**
     * Parses one archive for sprite id from data starting at pos. It fills the tables in order:
     * frame sizes, frame records, glyph records, animation records, sequences, palettes, format
     * and pixel runs. Counts and 16-bit fields are little-endian, and a section with a zero count
     * leaves its table unchanged.
     */
    public static final void loadSprite(short id, byte[] data, int pos) {
        int bytes;
        short runLength;
        int scanPos, runOffset;

        // The first six bytes of the archive are not read.
        pos += 6;

        // Get the number of frames in this archive.
        packIndex[id] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        if (packIndex[id] > 0) {
            glyphWidths[id] = new byte[packIndex[id]];
            glyphHeights[id] = new byte[packIndex[id]];
            glyphFlags[id] = new byte[packIndex[id]];

            for (int f = 0; f < packIndex[id]; f++) {
                // A frame may begin with a marker byte: 255 sets flag 64 and skips four bytes,
                // while 254 sets the top bit and ORs in the low byte of the following 32-bit
                // value. The width and height bytes follow in both cases.
                if (((data[pos] & 0xff)) == 255) {
                    pos++;
                    glyphFlags[id][f] = 64;
                    // Skip the four offset bytes.
                    pos += 4;
                } else if (((data[pos] & 0xff)) == 254) {
                    pos++;
                    glyphFlags[id][f] = -128;
                    glyphFlags[id][f] |= (((data[pos++] & 0xff)) + (((data[pos++] & 0xff)) << 8) + (((data[pos++] & 0xff)) << 16) + (((data[pos++] & 0xff)) << 24));
                }

                glyphWidths[id][f] = (byte) (data[pos++] & 0xff);
                glyphHeights[id][f] = (byte) (data[pos++] & 0xff);
            }
        }

        // Get the number of frame data entries.
        bytes = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        if (bytes > 0) {
            frameData[id] = new byte[bytes << 2];
            System.arraycopy(data, pos, frameData[id], 0, frameData[id].length);
            pos += frameData[id].length;
        }

        // Get the number of character entries.
        bytes = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        if (bytes > 0) {
            charGlyphCounts[id] = new byte[bytes];
            charGlyphStarts[id] = new short[bytes];

            // Each entry is a part count, an unused byte and a 16-bit first part index; a further
            // four bytes per entry follow the whole list and are skipped.
            for (int g = 0; g < bytes; g++) {
                charGlyphCounts[id][g] = data[pos++];
                pos++;
                charGlyphStarts[id][g] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
            pos += bytes << 2;
        }

        // Get the number of animation entries.
        bytes = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        if (bytes > 0) {
            // Five bytes per animation entry.
            extraData[id] = new byte[bytes * 5];
            System.arraycopy(data, pos, extraData[id], 0, extraData[id].length);
            pos += extraData[id].length;
        }

        // Get the number of cycle entries.
        bytes = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        if (bytes > 0) {
            altGlyphIndex[id] = new byte[bytes];
            frameSequences[id] = new short[bytes];
            // Four bytes per entry: an index byte, an unused byte and a 16-bit starting record
            // into extraData.
            for (int k = 0; k < bytes; k++) {
                altGlyphIndex[id][k] = (byte) (data[pos++] & 0xff);
                pos++;
                frameSequences[id][k] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
        }

        // Get the palette entries.
        short paletteMode = ((short) (((data[pos++] & 0xff)) + (((data[pos++] & 0xff)) << 8)));
        layerCounts[id] = ((int) (data[pos++] & 0xff));
        int paletteSize = (((int) (data[pos++] & 0xff)));
        paletteTable[id] = new short[10][];

        for (int layer = 0; layer < layerCounts[id]; layer++) {
            paletteTable[id][layer] = new short[paletteSize];
            switch (paletteMode) {
                // Two bytes per colour.
                case 17476:
                    // Two bytes per colour, low byte first.
                    for (int e = 0; e < paletteSize; e++) {
                        int first = (((int) (data[pos++] & 0xff)));
                        int second = (((int) (data[pos++] & 0xff)));
                        paletteTable[id][layer][e] = ((short) ((((first) + ((second) << 8))) & 0xffff));
                    }
                    break;
                // Four bytes per colour, the high nibbles are packed.
                case -30584:
                    // Keeps only the high nibble of each of four bytes, with the first byte
                    // lowest: F0 80 40 20 becomes 0x248F.
                    for (int e = 0; e < paletteSize; e++) {
                        paletteTable[id][layer][e] = ((short) ((((((data[pos++] & 0xf0) >> 4)) + (data[pos++] & 0xf0) + ((data[pos++] & 0xf0) << 4) + ((data[pos++] & 0xf0) << 8)) & 0xffff)));
                    }
                    break;

            }
        }

        // Get the sprite data type.
        spriteTypes[id] = (short) (((data[pos++] & 0xff)) + (((data[pos++] & 0xff)) << 8));

        if (packIndex[id] > 0) {
            // Get the proper offset for the frames.
            pixelOffsets[id] = new short[packIndex[id]];
            runOffset = 0;

            // The first pass walks the length-prefixed runs with a separate cursor to find each
            // frame's offset and the total size, leaving pos at the first run for the copy pass.
            scanPos = pos;

            for (int k = 0; k < packIndex[id]; k++) {
                runLength = (short) ((data[scanPos++] & 0xff) + ((data[scanPos++] & 0xff) << 8));

                pixelOffsets[id][k] = (short) runOffset;
                runOffset += runLength;
                scanPos += runLength;
            }

            // Load the runs' contents.
            pixelData[id] = new byte[runOffset];

            // The second pass skips each two-byte length and copies the run into one shared array
            // at its recorded offset.
            for (int k = 0; k < packIndex[id]; k++) {
                runLength = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                System.arraycopy(data, pos, pixelData[id], pixelOffsets[id][k] & 0xffff, runLength);
                pos += runLength;
            }
        }
    }

    /**
     * seq picks a starting record from frameSequences, offset moves forward in five-byte records,
     * and byte 1 of that record is returned unsigned; start 3 with offset 2 reads extraData index
     * 26.
     */
    public static final int getFrameIndex(short id, int seq, int offset) {
        return (((int) (extraData[id][((frameSequences[id][seq] + offset) * 5) + 1] & 0xff)));
    }

    /**
     * Uses the whole textBuffer for digits, with no suffix.
     */
    public static final void drawNumber(int value, int font, int x, int y, int alignment) {
        formatNumber(value, font, x, y, alignment, 0);
    }

    /**
     * Writes value right-aligned into textBuffer, keeps decima slots at the end for a suffix, then
     * draws the whole buffer. Once value runs out, the units slot becomes '0' and the rest become
     * spaces, so zero and negative values print as 0 and digits that don't fit are dropped. With a
     * six-char buffer, decima 2 and value 42 the text is "  42 $".
     */
    public static final void formatNumber(int value, int font, int x, int y, int alignment, int decima) {
        for (int d = 0; d < (textBuffer.length - decima); d++) {
            if (value > 0) {
                textBuffer[textBuffer.length - (1 + d + decima)] = (char) ((char) (value % 10) + '0');
            } else {
                if (d == 0) {
                    textBuffer[textBuffer.length - (1 + d + decima)] = '0';
                } else {
                    textBuffer[textBuffer.length - (1 + d + decima)] = ' ';
                }
            }

            value = value / 10;
        }

        // Decima 2 adds a space and '$'; decima 4 adds a space and KMH when altLabelMode is set,
        // otherwise MPH; any other value leaves the suffix slots as they were.
        if (decima == 2) {
            textBuffer[(textBuffer.length - decima) + 0] = ' ';
            textBuffer[(textBuffer.length - decima) + 1] = '$';
        } else if (decima == 4) {
            textBuffer[(textBuffer.length - decima) + 0] = ' ';
            textBuffer[(textBuffer.length - decima) + 3] = 'H';
            if(altLabelMode == true){
                textBuffer[(textBuffer.length - decima) + 1] = 'K';
                textBuffer[(textBuffer.length - decima) + 2] = 'M';
            }else{
                textBuffer[(textBuffer.length - decima) + 1] = 'M';
                textBuffer[(textBuffer.length - decima) + 2] = 'P';
            }
        }
        drawChars(textBuffer, font, x, y, alignment);
    }

    public static final void drawString(String string, int font, int x, int y, int alignment) {
        drawChars(string.toCharArray(), font, x, y, alignment);
    }

    /**
     * Measures by really drawing at the origin with bottom-right alignment; for multi-line text
     * the result is the width of the last line.
     */
    public static final int stringWidth(String string, int font) {
        drawString(string, font, 0, 0, Graphics.BOTTOM | Graphics.RIGHT);
        return (iconWidth);
    }

    /**
     * Draws text with glyph sprite 71, 72 or 73 at x, y, using Graphics anchor flags. Afterwards
     * iconWidth holds the last line's measured width and lineHeight the total height. Any
     * exception inside is swallowed, and currentSprite is restored in every case.
     */
    public static final void drawChars(char[] text, int font, int x, int y, int alignment) {
        Animation prevSprite = currentSprite;
        try {
            currentSprite = null;

            // The palette layer is switched to choiceTimer for the glyphs and set back at the end.
            int pal = cacheKey;
            if (font == 71) {
                currentSprite = largeFont;

                // Per-font pixel offsets that line each sprite up with the chosen anchor.
                y -= 2;
                if ((alignment & Graphics.BOTTOM) != 0) {
                    y += 3;
                } else if ((alignment & Graphics.VCENTER) != 0) {
                    y += 3;
                }
                if ((alignment & Graphics.RIGHT) != 0) {
                    x--;
                }
            } else if (font == 72) {
                currentSprite = gaugeSprite;
                if ((alignment & Graphics.BOTTOM) != 0) {
                    y += 7;
                } else if ((alignment & Graphics.VCENTER) != 0) {
                    y += 3;
                }
            } else if (font == 73) {
                currentSprite = hero;
                if ((alignment & Graphics.BOTTOM) != 0) {
                    y += 11;
                } else if ((alignment & Graphics.VCENTER) != 0) {
                    y += 4;
                }
                if ((alignment & Graphics.RIGHT) != 0) {
                    x -= 2;
                } else if ((alignment & Graphics.HCENTER) != 0) {
                    x--;
                }
            }
            cacheKey = choiceTimer;
            currentSprite.type = (short) font;

            // Height starts at 16 and grows by lineStep (16, 11 or 8 by font) per newline, so two
            // lines in font 72 give 27.
            int lineHeight2 = 16;
            int iconWidth2 = 0;
            int charX = x;
            int lineStep = font == 71 ? 16 : font == 72 ? 11 : 8;

            // Compute the height of the whole text.
            for (int k = 0; k < text.length; k++) {
                int ch = text[k] & 0xff;
                if (ch == 10) {
                    lineHeight2 += lineStep;
                } else if (lineHeight2 == lineStep && ch == 32) {
                    iconWidth2 += 3;
                }
            }
            iconWidth2++;

            // BOTTOM raises the top by the full text height and VCENTER by half of it.
            if ((alignment & Graphics.BOTTOM) != 0) {
                y -= lineHeight2;
            } else if ((alignment & Graphics.VCENTER) != 0) {
                y -= lineHeight2 >> 1;
            }

            // Starts one line higher because the virtual break at index -1 moves down a line
            // before anything is drawn.
            int charY = y - lineStep;
            // Index -1 acts as a line break that starts the first line.
            for (int charOffset = -1; charOffset < text.length; charOffset++) {
                int ch = charOffset == -1 ? 10 : text[charOffset] & 0xff;
                if (ch == 10) {
                    // Measure the next line to align it.
                    iconWidth2 = 0;
                    // Each glyph adds its widest part plus spacing byte 1 minus one, each space
                    // adds 3, and a newline that ends the line adds one more.
                    for (int charAdvance = charOffset + 1; charAdvance < text.length; charAdvance++) {
                        int charIndex = text[charAdvance] & 0xff;
                        if (charIndex == 10) {
                            iconWidth2++;
                            break;
                        }
                        if (charIndex != 32) {
                            int glyph = charMap[font - 71][charIndex] & 0xff;
                            int part = charGlyphStarts[font][glyph];
                            int parts = charGlyphCounts[font][glyph] & 0xff;
                            int maxWidth = -1;
                            for (int p = 0; p < parts; p++) {
                                int frame = frameData[font][part << 2] & 0xff;
                                if (maxWidth < (glyphWidths[font][frame] & 0xff)) {
                                    maxWidth = glyphWidths[font][frame] & 0xff;
                                }
                                part++;
                            }
                            iconWidth2 += maxWidth + frameData[font][1] - 1;
                        } else {
                            iconWidth2 += 3;
                        }
                    }
                    // RIGHT places the line's last pixel on x and HCENTER centres the line, so a
                    // 20-pixel line centred at 50 starts at 40.
                    charX = x;
                    if ((alignment & Graphics.RIGHT) != 0) {
                        charX -= iconWidth2 - 1;
                    } else if ((alignment & Graphics.HCENTER) != 0) {
                        charX -= iconWidth2 >> 1;
                    }
                    charY += lineStep;
                } else if (ch != 32) {
                    // A glyph may have several parts, all drawn at the same pen position; the pen
                    // then moves by the widest part plus the spacing byte minus one.
                    int glyph = charMap[font - 71][ch] & 0xff;
                    int part = charGlyphStarts[font][glyph];
                    int parts = charGlyphCounts[font][glyph] & 0xff;
                    int maxWidth = -1;
                    for (int p = 0; p < parts; p++) {
                        int frame = frameData[font][part << 2] & 0xff;
                        drawSpritePart((short) font, glyph, p, charX, charY - 1, 0, 0);
                        if (maxWidth < (glyphWidths[font][frame] & 0xff)) {
                            maxWidth = glyphWidths[font][frame] & 0xff;
                        }
                        part++;
                    }

                    charX += maxWidth + frameData[font][1] - 1;
                } else {
                    charX = charX + 2;
                }
            }

            cacheKey = pal;
            iconWidth = iconWidth2;
            lineHeight = lineHeight2;

        } catch (Exception e) {
        }
        currentSprite = prevSprite;
    }

    /**
     * Returns a copy of text with newlines inserted so that each line fits maxWidth pixels,
     * measured from the font's glyph widths. maxLines is a pixel height divided by the line height
     * (16, 10 or 8 by font), so 48 in font 71 allows three lines. A result of 0 sets no limit,
     * because lineNum is compared only after it is incremented. Each line is built in a 256-char
     * scratch array.
     */
    public static final char[] wrapText(char[] text, int fontId, int maxWidth, int maxLines) {
        int charIndex, wordEnd, lineNum, lineHeight2, spaceWidth, wordWidth,
                lineWidth, wordStart;
        char[] line;
        char[] buffer;
        int bufLen, outPos;
        lineWidth = 0;
        lineHeight2 = fontId == 71 ? 16
                : (fontId == 72 ? 10 : 8);
        maxLines = maxLines / lineHeight2;
        lineNum = 0;
        spaceWidth = 0;
        line = new char[256];
        // Leaves room for one inserted newline per maxWidth/(lineHeight2-1) chars: 100 chars at
        // width 150 in font 71 gives 110. A maxWidth below lineHeight2-1 divides by zero.
        buffer = new char[text.length + (text.length / (maxWidth / (lineHeight2 - 1)))];
        outPos = 0;
        bufLen = 0;
        wordWidth = 0;
        wordStart = 0;

        for (charIndex = 0; charIndex < text.length; charIndex++) {
            wordEnd = charIndex;
            // Look for spaces.
            if (charIndex < text.length && text[wordEnd] == ' ') {
                // Each space in a run costs 3 pixels and is charged together with the word that
                // follows it.
                spaceWidth = 0;
                for (; wordEnd < text.length && text[wordEnd] == ' '; wordEnd++) {
                    spaceWidth += 3;
                }
            }
            // Look for next word.
            if (wordEnd < text.length && text[wordEnd] != ' ' && text[wordEnd] != '\n') {
                wordWidth = 0;
                wordStart = wordEnd;
                // A word runs up to the next space or newline; each char adds its frame width
                // minus byte 1 of its record, plus the font's spacing byte minus one.
                for (; wordEnd < text.length && text[wordEnd] != ' ' && text[wordEnd] != '\n'; wordEnd++) {
                    int charI = text[wordEnd] & 0xff;
                    int i = charMap[fontId - 71][charI] & 0xff;
                    int vertex = (frameData[fontId][i << 2] & 0xff) << 0;
                    wordWidth += (glyphWidths[fontId][vertex >> 0] & 0xff)
                            - frameData[fontId][(i << 2) + 1];
                    wordWidth += ((frameData[fontId][0 + 1]) << 0) - 1;
                }
            }

            //If the word can fit the line.
            if (wordWidth + spaceWidth + lineWidth <= maxWidth) {
                lineWidth += wordWidth + spaceWidth;
                wordWidth = 0;
                spaceWidth = 0;
                // The leading spaces and the word are copied together; charIndex stops one short
                // of wordEnd because the loop increment moves it there.
                for (int k = charIndex; k < wordEnd; k++) {
                    line[bufLen++] = text[k];
                }
                if (wordEnd < text.length) {
                    charIndex = wordEnd - 1;
                }
            }

            // If pushed or at end of text with line material, just add
            if ((wordWidth + spaceWidth + lineWidth > maxWidth) || wordEnd == text.length || text[wordEnd] == '\n') {
                // A line is flushed when the next word overflows, the text ends or a newline
                // comes; the end-of-text test comes first, so the newline test never reads past
                // the array.
                if (bufLen != 0) {
                    for (int c = 0; line[c] != '\0'; c++) {
                        buffer[outPos++] = line[c];
                    }

                    // Clearing the scratch line lets the next flush find its end at the first NUL.
                    // The loop then restarts at the rejected word on overflow, dropping the spaces
                    // before it, or continues after wordEnd otherwise, which also steps over a
                    // newline.
                    for (int k = 0; k < line.length; k++) {
                        line[k] = '\0';
                    }
                    // Next iteration should start with the rejected word (if
                    // any).
                    charIndex = wordWidth + spaceWidth + lineWidth > maxWidth ? wordStart - 1
                            : wordEnd;
                    wordWidth = 0;
                    spaceWidth = 0;
                    bufLen = 0;
                } else {
                    // With nothing buffered, processing resumes after wordEnd without copying
                    // anything.
                    charIndex = wordEnd;
                }
                // No newline is added after the final line.
                if (charIndex != text.length) {
                    buffer[outPos++] = '\n';
                }
                lineWidth = 0;
                lineNum++;
                // Once maxLines lines are written the rest of the text is dropped.
                if (lineNum == maxLines) {
                    break;
                }
            }
        }
        // Now we must reduce its size to fit.
        line = new char[outPos];
        // The copy is trimmed to the chars actually written.
        System.arraycopy(buffer, 0, line, 0, outPos);
        return (line);
    }
    
    /**
     * Walks eight track points forward from currentIndex, stepping a 3D position along each
     * point's direction, and projects each segment's near and far ends onto the screen. Angles use
     * 1440 units per turn, and table indices are angle*2048/1440. Adding 360, a quarter turn,
     * reads the table a quarter turn later. World data is stored for every segment; screen data
     * only for segments that reach the near limit.
     */
    public static final void updateSkyLayers() {
    // Get our current world position.
    int i = currentIndex;

    // Calculate the current yaw and pitch.
    int yaw = pointX[i] * (1000 - fogDistance) / 1000;
    // The first point's angle is scaled by (1000 - fogDistance)/1000, so 40 with fogDistance 250
    // gives 30, before the quarter-turn offset; isFinished lowers it by a further 40.
    int pitch = yaw + 360;
    if (isFinished) {
    pitch -= 40;
        }

    // Calculate the current banking rotation.
    int bank;
    bank = dayAngles[i];
    // Bank is absolute per point, shifted by dayOffset, while pitch accumulates from point to
    // point.
    bank -= dayOffset;

    // Normalize the angles.
    while (pitch < 0) {
    // Both angles are brought into 0..1439 so table indices stay in range; the loops also handle
    // values several turns out.
    pitch += 1440;
        }
    while (pitch >= 1440) {
    pitch -= 1440;
        }
    while (bank < 0) {
    bank += 1440;
        }
    while (bank >= 1440) {
    bank -= 1440;
        }

    // Get the starting world position for the top background layer.
    int x = -horizonY;
    // The start is relative to the camera: x from horizonY, depth from fogDistance and y from
    // baseOffset, raised by 100 with extraLift.
    int z = -fogDistance;

    int y = extraLift ? baseOffset * -1 + 100 : baseOffset * -1;

    // Records the first point index of this walk.
    rowOffset = currentIndex;

    // Counts the segments stored, reaching 8 by the end.
    frameCount2 = 0;
    for (int j = 0; j < 8; j++) {
    // Clear this row's count.
    rowCounts[j] = (short) 0;

    // Calculate each of the axis rotation according to their angular
    // velocity.
    int xinc = (sineTable[((360 + pitch) << 11) / 1440] * 2) * 1000 >> 12;
    // Each axis step turns a table value v into v*2*1000>>12; the depth step multiplies two table
    // reads and so is scaled down by 12 bits twice.
    int zinc = (sineTable[(pitch << 11) / 1440] * 2) * (sineTable[((360 + bank) << 11) / 1440] * 2) >> 12;
    zinc = zinc * 1000 >> 12;
    int yinc = (sineTable[(bank << 11) / 1440] * 2) * 1000 >> 12;

    // Get our other plane's z component before moving further ahead.
    int z1 = z;
    int z2 = z + zinc;

    // Calculate the position of the horizon at the top of our view.
    int fnMaxWidth = cameraSpread << 1;
    int fnMaxWidth1 = cameraSpread << 1;
    // Both ends share the same left offset and a width of 2*cameraSpread; they differ only in
    // position and depth.
    int x1 = x - cameraSpread;
    int x2 = x1 + xinc;
    int y1 = y;
    int y2 = y + yinc;

    // Check for visibility.
    if (z2 >= clipLeft) {
    // Clip the plane if needed.
    if (z1 < clipLeft) {
    // Linear interpolation moves the near end to depth clipLeft; here z2 is greater than z1, so
    // the divisor cannot be zero.
    x1 += (x2 - x1) * (clipLeft - z1) / (z2 - z1);
    y1 += (y2 - y1) * (clipLeft - z1) / (z2 - z1);
    z1 = clipLeft;
                }

    // Get by how much will the horizon descend with respect to the
    // rotation.
    int scale = (focalLength << 16) / z1;
    // scale is focalLength/z in 16.16; screen y is fogStart minus the projected height, screen x
    // is 88 plus the projected x, and the width is projected with the same scale.
    int n1 = fogStart - (((y1 * scale) >> 16));
    int x_max = 88 + (((x1 * scale) >> 16));
    int fnMaxWidth_clipped = ((fnMaxWidth * scale) >> 16);

    scale = (focalLength << 16) / z2;
    int n2 = fogStart - (((y2 * scale) >> 16));
    int x_min = 88 + (((x2 * scale) >> 16));
    int fnMaxWidth1_clipped = ((fnMaxWidth1 * scale) >> 16);

    // Snap to even values.
    n1 = (n1 + 1) & (~1);
    // (n + 1) & ~1 rounds odd values up to even: 7 becomes 8 and 8 stays 8.
    n2 = (n2 + 1) & (~1);
    // Segments that are not visible keep the entries left by the previous call.
    ballX[j] = x_max;
    ballY[j] = n1;
    ballZ[j] = fnMaxWidth_clipped;
    ballRadius[j] = x_min;
    ballSpeed[j] = n2;
    ballMass[j] = fnMaxWidth1_clipped;
            }

    // Store this segment.
    objectTypeIndex[j] = i;
    // Stored for every segment, whether or not it was projected.
    objectWorldX[j] = x;
    objectDepth[j] = z;
    objectWorldY[j] = y;
    objectWidths[j] = xinc;
    objectOffsetsX[j] = zinc;
    objectHeights2[j] = yinc;
    frameCount2++;

    // Go to the next map point.
    i++;
    // Wraps to the first point so the walk loops around the track.
    if (i >= trackLength) {
    i = 0;
            }

    // Move forward and get our new pitch angle.
    x += xinc;
    z += zinc;
    y += yinc;
    // Adds the next point's change, so pitch becomes the direction of the following segment.
    pitch += pointX[i];

    // calculate the current banking rotation.
    bank = dayAngles[i];
    bank -= dayOffset;

    // Normalize the angles.
    while (pitch < 0) {
    pitch += 1440;
            }
    while (pitch >= 1440) {
    pitch -= 1440;
            }
    while (bank < 0) {
    bank += 1440;
            }
    while (bank >= 1440) {
    bank -= 1440;
            }
        }
    }

}
