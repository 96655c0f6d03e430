/*
 * Holds the game's shared static state and the helpers used by every screen. It turns scenery and
 * background records into Animation slots and draws the sky bands from two mirrored palette
 * images. It also unpacks LZMA-compressed data from decodeBuf into outBuf, provides a fixed-point
 * sine table, and draws and navigates menus. Methods pass data mostly through static fields, so
 * call order matters: tree, decodeBuf and outBuf must exist before decompressLzma, and halfPeriod
 * and quarterPeriod must be set before buildSineTable. The sine table must be built before sineAt
 * or cosineAt, and pushState and popState treat backupState and backupMenu as a stack indexed by
 * backup0.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  Clasa principala, care gestioneaza firul principal de executie
**/
public final class GameCore extends FullCanvas implements Runnable {

public static Graphics g;
public static int flags;

public static long timer;
public static long timerLast;
public static int deltaTime;

public static int carBrakeLevel;
public static boolean audioFlashOn;
public static int loadingProgress;
public static boolean colorsFlashOn;
public static int soundOnOff;
public static int loadingState;

public static int menuIndex;
public static int menuSelection;
public static int backup0;
public static boolean menuInitialized;
public static int[] textTableIndex;
public static int[] backupState;
public static int[] backupMenu;
public static int[][][] frames;
public static String[] menuStrings;

public static int level;
public static int split;
public static int options;
public static int chase;
public static int state2;
public static int state3;
public static byte currentBackground;

/**
 * Filled by buildSineTable with values stored at half scale; sineAt and cosineAt double them back.
 */
public static short sinTab [];
public static Image grfxCacheImg;
public static DirectGraphics dg;
public static Animation dialogWin;

//obiecte bin
public static Animation sprites[];
public static Animation sprites2[];

public static char textTable[][];
public static int carParams[];

//imagini
public static Image grfxCache;
public static int skyHeight;
public static int fadeColorHigh;
public static int fadeColorLow;
/**
 * Only row 0 is used, with one entry per 12-pixel sky band that drawHorizon draws, in band order.
 */
public static DirectGraphics[][] horizonDg;
public static int grfxB;
public static int grfxH;

public static byte[][] sceneryData;
public static byte[][] backgroundData;
/**
 * Set by placeSprite from depth and then passed to animate.
 */
public static int currentLayer;

/**
 * Used by the LZMA decoder as its adaptive probability array, and by drawHorizon as a scratch
 * pixel row, so drawing the horizon overwrites any decoder state.
 */
public static short [] tree;
public static byte[] decodeBuf;
public static byte[] outBuf;
/**
 * Read position in decodeBuf; bitValue is the range-coder code value and decompressionPayload2 is
 * its current range.
 */
public static int decompressionPayload1;
public static long bitValue;
public static long decompressionPayload2;

public static int halfPeriod;
public static int quarterPeriod;
public static int dialogYOffset;
public static boolean menuDirty;
/**
 * Key state indexed by key slot; a negative entry means the key is down, and slot 0 is never read
 * by the key helpers here.
 */
public static byte osd_current[];
public static int state;
public static DirectGraphics screenDg;
public static DirectGraphics graphics;

//---------------------------------------------------------------------------

/*
* Incarca tile-urile de decor
*/

public final static void loadSceneryTiles () {
	//arrays
	sprites = new Animation[ sceneryData.length ];
	
	// Each non-null record holds three bytes, and a bank is loaded only when all three are
	// non-negative. The second byte is clamped so values of 10 or more use index 9, giving banks
	// 74 to 83; for example, 12 becomes index 9 and bank 83.
	for( int i=0; i<sceneryData.length; i++) {
		if( sceneryData[i] != null ) {
			byte Z = sceneryData[i][0];
			byte calculation = sceneryData[i][1];
			byte insert = sceneryData[i][2];
			
			sprites[i] = new Animation();
	
			if( calculation >= 0 && Z >= 0 && insert >= 0 ) {
				byte sceneryIdx = calculation >= 10 ? 9 : calculation;
				loadTable( "/SCENERY.pak", sceneryIdx , 74 + sceneryIdx );
				sprites[i].type = (short) (74 + sceneryIdx);
				sprites[i].loadLayer( 74 + sceneryIdx, 0, true, true );
				sprites[i].setGroup( insert );
			}
	
			// Each record is cleared once used, and the whole array is dropped after both loops,
			// so this method can only run once per filling of sceneryData.
			sceneryData[i] = null;
		}
	}
	
	//---------------------------------------------------------------------------
	sprites2 = new Animation[ sceneryData.length ];

	// Unlike sprites, an Animation is created here only for valid records, so invalid slots stay
	// null in sprites2, and no layer is loaded for them.
	for( int i=0; i<backgroundData.length; i++) {
		if( backgroundData[i] != null ) {
			byte Z = backgroundData[i][0];
			byte calculation = backgroundData[i][1];
			byte insert = backgroundData[i][2];
			
			if( calculation >= 0 && Z >= 0 && insert >= 0 ) {
				sprites2[i] = new Animation();
				
				byte sceneryIdx = calculation >= 10 ? 9 : calculation;
				loadTable( "/SCENERY.pak", sceneryIdx , 74 + sceneryIdx );
				sprites2[i].type = (short) (74 + sceneryIdx);
				sprites2[i].setGroup( insert );
			}
		}
	}
	
	sceneryData = null;
	System.gc();
}

public final static void releaseTiles2 () {
	if( sprites2 != null ) {
		for( int i=0; i<sprites2.length; i++ ) {
			sprites2[i] = null;
		}
		sprites2 = null;
	}
	
	if( sprites != null ) {
		for( int i=0; i < sprites.length; i++ ) {
			sprites[i] = null;
		}
		sprites = null;
	}
	
	// Clears banks 74 to 83, the whole range that the clamp in loadSceneryTiles can produce.
	for( int i=0; i < 10; i++ ) {
		clearBank( 74 + i );
	}
}

public static final void loadBackground() {
	//se randeaza backgroundu'
	loadTable( "/BACKGROUND.pak", carParams[0], 85 );
	skyHeight = 64;
	// Drawing is sent to dg for the background sprite only, and graphics is switched back to
	// screenDg right after.
	graphics = dg;
	drawSprite( (short) 85, 0, 0, 0, 0, 0 );
	graphics = screenDg;
	grfxCache = grfxCacheImg;
	clearBank( 85 );
	
	grfxH = 40;
	grfxB = 484;
	
	//desenare cerul
	final byte [][] gfxBuff1 = new byte[ 2 ][];
	final byte [][] gfxBuff2 = new byte[ 2 ][];

	// carParams supplies index 0 for the background table, 1 and 2 for the two images, and 3 to 5
	// for the horizon split points. It is nulled at the end, so it must be set again before
	// another call.
	gfxBuff1[0] = decodeRoadImage( carParams[1] );
	gfxBuff1[1] = decodeRoadImage( carParams[2] );
	unpackImagePair( gfxBuff2, gfxBuff1 );	

	drawHorizon( gfxBuff2, grfxB, grfxH, 0, 2, fadeColorHigh, fadeColorLow, carParams[5], carParams[4], carParams[3] );

	gfxBuff1[1] = null;
	gfxBuff1[0] = null;
	gfxBuff2[1] = null;
	gfxBuff2[0] = null;
	carParams = null;
	System.gc();
}

public final static void unpackImagePair( final byte[][] dst, final byte[][] src ) {
	for( int i = 0; i < 2; i++ ) {
		// Each source has a width byte and a height byte, 256 RGB triplets, then w*h pixel
		// indices. The copy keeps that layout but doubles each row's width.
		final int w = src[i][0]&255;
		final int h = src[i][1]&255;
		final int lineSize = 2 * w;

		dst[i] = new byte[2 + 3 * 256 + lineSize * h];
		// The width is stored in one byte and read back with &255, so it round-trips only while w
		// is at most 127.
		dst[i][0] = (byte) lineSize;
		dst[i][1] = (byte) h;

		System.arraycopy( src[ i ], 2, dst[ i ], 2 , 3 * 256 );

		int ptr1 = 2 + 3 * 256;
		int ptr2 = 2 + 3 * 256;

		for( int j = 0; j < h; j++ ) {
			System.arraycopy( src[i], ptr1, dst[i], ptr2, w );
			ptr1 += w;
			ptr2 += lineSize;
		}

		//jumatatea stanga a fiecarui rand se oglindeste in jumatatea dreapta
		ptr1 = 2 + 3 * 256;
		// Mirrors each row's left half into its right half. For w=3 the row "a b c _ _ _" becomes
		// "a b c c b a". Afterwards ptr2 sits at rowStart+2, and adding lineSize plus half of it
		// lands on the last byte of the next row.
		ptr2 = 2 + 3 * 256 + lineSize - 1;

		for( int j = 0; j < h; j++ ) {
			for( int i1 = lineSize >> 1; i1 != 0; i1-- ) {
				dst[ i ][ ptr2-- ] = dst[ i ][ ptr1++ ];
			}

			ptr2 = (ptr2 + lineSize) + (lineSize >> 1);
			ptr1 += ( lineSize >> 1 );
		}
	}
}

public final static void drawHorizon( final byte[][] mtx, final int yEnd, final int yStart, final int x, final int rows, final int colHigh, final int colLow, final int high, final int low, final int midPoint ) {
	final short gfx[] = tree;
	final int[] clr0 = new int[256];
	int col1 = 0;
	final int peak = mtx[0][1] & 255;
	int ii = 0;
	// Bands are 12 pixels apart. Above high the palette fades toward colHigh, below low it fades
	// toward colLow, and between them the plain palette is used. For example, with high=400 and
	// yEnd=484, y=436 gives a weight of (36<<8)/84 = 109 out of 256.
	for( int y = yStart; y <= yEnd; y += 12 ) {
		int col3 = 0;
		if( y >= high ) {
			col3 = (( y - high) << 8) / (yEnd - high);
			col1 = colHigh;
		} else if( y <= low ) {
			col3 = (( low - y) << 8) / (low - yStart);
			col1 = colLow;
		}

		if( col3 != 0 ) {
			buildFadedPalette( clr0, mtx[0], col1, col3, -1 );
		} else {
			buildPalette( clr0, mtx[0], -1 );
		}

		// Picks the source image row for this band, wrapped into the image height. For example,
		// y=40, peak=20 and midPoint=100 give 6400*19/100 = 1216, and 1216 % 20 = 16.
		final int ptr2 = (256000 / y) * (peak - 1) / midPoint % peak;

		fillRowGradient( gfx, clr0, mtx[0], 0, y, ptr2 );
		// The band row fills gfx[0..y) and is duplicated into gfx[y..2y), so tree must hold at
		// least 2*y entries for the two-row draw with scan length y.
		System.arraycopy( gfx, 0, gfx, y, y );
		try {
			horizonDg[0][ii].drawPixels( gfx, true, 0, y, 0, 0, y, rows, 0, DirectGraphics.TYPE_USHORT_4444_ARGB );
		} catch( Exception e ) {
			e.printStackTrace();
		}
		++ii;
	}
	System.gc();
}

public final static void fillRowGradient( final short buff[], final int clr0[], final byte[] mtx, int ptr_0, int ptr, final int row ) {
	final int half = ptr;
	final int w = mtx[0] & 255;
	final int step = (w << 8) / ptr;
	// p is a 24.8 fixed-point index into mtx. It starts at the pixel data after the 770-byte
	// header, plus the chosen row, plus half a step, so each output pixel samples the centre of
	// its source span.
	int p = ((w * row + 768 + 2) << 8) + (step >> 1);
	int t, tp, tp2, k1;

	// About y/2 output pixels are written from both ends toward the middle, so the row is
	// symmetric and covers the mirrored source width once.
	for (; ptr >= (half / 2); --ptr) {
		// When p falls between two source pixels and both exist, each 8-bit channel is blended
		// linearly with weight k/255. For example, k=128 between red 255 and red 0 gives
		// 255*127/255 = 127.
		if ((p & 255) > 0 && (p>>8) < mtx.length-1){
			//gradient intre doi pixeli vecini
			final int k = p & 255;
			final int c0 = clr0[(mtx[p>>8]) & 255];
			final int c1 = clr0[(mtx[1 + (p>>8)]) & 255];
			t = (((c0 & 255)*(255-k) + (c1 & 255)*k) / 255) & 255;
			t |= (((c0 & 65280)*(255 - k) + (c1 & 65280)*k) / 255) & 65280;
			t |= (((c0 & 16711680)*(255 - k) + (c1 & 16711680)*k) / 255) & 16711680;
			t |= (((c0 & -16777216)*(255 - k) + (c1 & -16777216)*k) / 255) & -16777216;
			// Keeps the top four bits of red, green and blue and forces alpha to full, matching
			// the 4444 ARGB format that drawHorizon draws.
			tp = (t & 16711680)>>16>>4; tp2 = (t & 65280)>>8>>4; k1 = (t & 255)>>4;
			t = (61440 | ((tp << 8) | (tp2 << 4) | k1));
			buff[ptr_0++] = (short) (t);
			buff[ptr] = (short) (t);
		} else {
			t = clr0[(mtx[p>>8]) & 255];
			tp = (t & 16711680);
			tp = (tp >> 16)>>4;
			tp2 = (t & 65280);
			tp2 = (tp2 >> 8)>>4;
			k1 = (t & 255);
			k1 = (k1)>>4;
			t = (61440 | ((tp << 8) | (tp2 << 4) | k1));
			buff[ptr_0++] = (short) (t);
			buff[ptr] = (short) (t);
		}
		p += step;
	}
}

public final static void buildFadedPalette( final int[ ] clr0, final byte mtx[], final int col1, final int col2, final int p3 ) {
	// Each channel becomes (fade*col2 + source*(256-col2)) >> 8, so col2=256 gives pure col1 and
	// col2=0 gives the source colour. Entry p3 becomes fully transparent, but callers here pass
	// -1, so no entry does.
	final int col4 = ( col1 >> 16 & 255 ) * col2;
	final int col5 = ( col1 >> 8 & 255 ) * col2;
	final int col6 = ( col1 & 255 ) * col2;
	final int col7 = 256 - col2;
	int k = 2;

	for( int ii = 0; ii < 256; ++ii ) {
		final int col8 = mtx[ k++ ] & 255;
		final int col9 = mtx[ k++ ] & 255;
		final int col10 = mtx[ k++ ] & 255;
		if( ii == p3 ) {
			clr0[ ii ] = 0;
		} else {
			clr0[ ii ] = 255 << 24 | (col4 + col8 * col7) >> 8 << 16 | (col5 + col9 * col7) >> 8 << 8 | (col6 + col10 * col7) >> 8;
		}
	}
}

public final static void buildPalette( final int[ ] clr0, final byte mtx[], final int p3 ) {
	int k = 2;
	for( int ii = 0; ii < 256; ++ii ) {

		final int col8 = mtx[ k++ ] & 255;
		final int col9 = mtx[ k++ ] & 255;
		final int col10 = mtx[ k++ ] & 255;

		if( ii == p3 ) {
			clr0[ ii ] = 0;
		} else {
			clr0[ ii ] = 255 << 24 | col8 << 16 | col9 << 8 | col10;
		}
	}
}

public final static int blendColor( final int col, final int col2, int br ) {
	// br above 255 is clamped, and br/255 is col's weight; br=255 returns col and br=0 returns
	// col2, both opaque.
	if( br > 255 ) {
		br = 255;
	}
	final int r = (col >> 16 & 255) * br / 255 + (col2 >> 16 & 255) * (255 - br) / 255;
	final int g = (col >> 8 & 255) * br / 255 + (col2 >> 8 & 255) * (255 - br) / 255;
	final int b = (col & 255) * br / 255 + (col2 & 255) * (255 - br) / 255;

	return 255 << 24 | r << 16 | g << 8 | b;
}

public final static void placeSprite( final Animation a, final int posX, final int posY, final int z, final int frameIndex, final boolean flip ) {
	//stratul se alege dupa adancime
	if( z >= 448 ) {
		currentLayer = 0;
	} else if(z >= 175) {
		currentLayer = 1;
	} else if(z >= 75) {
		currentLayer = 2;
	} else {
		return;
	}

	a.animate( posX, posY, currentLayer, flip, frameIndex );
}

public final static long decodeDirectBits(
		int                num_bits) {

	long res = 0;

	// Decodes bits with a fixed one-half probability: it halves the range and takes a 1 bit when
	// the code is above it. When the range drops below 2^24 it shifts in the next input byte.
	for (;num_bits > 0; num_bits--) {
		decompressionPayload2 >>= 1;
		res <<= 1;

		if (bitValue >= decompressionPayload2) {
			bitValue -= decompressionPayload2;
			res |= 1;
		}

		if (decompressionPayload2 < (1<<24)) {
			decompressionPayload2 <<= 8;
			bitValue = (bitValue << 8) | (decodeBuf[decompressionPayload1++] & 0xff);
		}
	}

	return res;
}

public final static int decodeBit(
		int                presp) {

	// The probability is on an 11-bit scale (2048). A 0 bit shrinks the range to the bound and
	// moves the probability 1/32 toward 2048, and a 1 bit moves it 1/32 toward 0; for example,
	// 1024 becomes 1056 after a 0.
	int lixoOnim = tree [presp] & 0xffff;
	long bound  = (decompressionPayload2 >> 11) * lixoOnim;

	int bit = 1;
	if (bitValue < bound) {
		decompressionPayload2 = bound;
		lixoOnim += (2048 - lixoOnim) >> 5;
		bit = 0;
	} else {
		decompressionPayload2 -= bound;
		bitValue -= bound;
		lixoOnim -= lixoOnim >> 5;
	}

	if( decompressionPayload2 < 1<<24 ) {
		bitValue = (bitValue << 8) | (decodeBuf[decompressionPayload1++] & 0xff);
		decompressionPayload2 <<= 8;
	}

	tree[presp] = (short) lixoOnim;
	return bit;
}

public final static int decodeBitTree(
		final int                start_idx,
		final int                num_bits) {

	int res = 1;

	for (int n = num_bits; n > 0; n--) {
		// Walks a binary tree starting at node 1, where each bit picks a child. For the 3 bits 1,
		// 0, 1, res goes 1, 3, 6, 13, and subtracting 8 gives 5.
		res = (res << 1) + decodeBit(start_idx + res);
	}

	return res - (1 << num_bits);
}

public final static int decodeReverseBits(
		final int                start_idx,
		int                num_bits) {

	int bit = 1;
	int val = 0;

	for (int m = 0; m < num_bits; m++) {
		final int noul_bit = decodeBit(start_idx + bit);
		// Uses the same tree walk but assembles the value lowest bit first; for example, the bits
		// 1, 1, 0 give 3.
		bit = (bit << 1) | noul_bit;
		val |= (noul_bit << m);
	}

	return val;
}

public final static int decodeLength( final int start_idx,	final int pos_state ) {
	// There are three length tiers: 0-7 and 8-15 use subtrees chosen by pos_state, and 16-271 uses
	// one shared 8-bit tree.
	if( decodeBit( start_idx + 0 ) == 0 ) {	// Get low length info
		return decodeBitTree( start_idx + 2 + ( pos_state<<3 ), 3 );
	} else if( decodeBit( start_idx + 1 ) == 0 ) { // Get middle length info
		return 8 + decodeBitTree( start_idx + 130 + ( pos_state<<3 ), 3 );
	} else { // Get high length info
		return 16 + decodeBitTree( start_idx + 258, 8 );
	}
}

public final static int decompressLzma( final int start_pos ) {

	int out_size = 0;
	int i;

	for (i = 0; i < 4; i++) {
		// The header holds a properties byte at start_pos and the low 32 bits of the unpacked size
		// at +5..+8, and the coded stream starts at +13. outBuf must hold at least that many
		// bytes.
		out_size += (decodeBuf[start_pos + i + 5] & 0xff) << (i * 8);
	}

	int num_props = decodeBuf[start_pos + 0] & 0xff;

	int pb = 0;
	// The properties byte is (pb*5+lp)*9+lc. For example, 93 gives pb=2 and leaves 3, so lp=0 and
	// lc=3.
	for (; num_props >= (9*5); num_props -= (9*5)) {
		pb++;
	}

	int lp = 0;
	for (; num_props >= 9; num_props -= 9) {
		lp++;
	}

	final int lc = num_props;

	final byte[] out_buf = outBuf;

	final int num_probs = 1846 + (768 << (lc + lp));

	int  state      = 0;
	int  is_match   = 0;
	byte prev_byte  = 0;

	int  rep0 = 1,
		 rep1 = 1,
		 rep2 = 1,
		 rep3 = 1;

	i = 0;

	final int total_out_mask = (1 << pb) - 1;
	final int lit_pos_mask   = (1 << lp) - 1;

	// Every probability starts at 1024, half of the 11-bit scale. tree must have num_probs
	// entries, which grows with lc+lp.
	for (int val = 0; val < num_probs; val++) {
		tree[ val ] = 1024;
	}

	decompressionPayload1 = start_pos + 13;
	bitValue = 0;
	decompressionPayload2 = 4294967295L;

	// The range starts at its 32-bit maximum, and the code is primed with five input bytes.
	for (int val = 0; val < 5; val++) {
		bitValue = (bitValue << 8) | (decodeBuf[decompressionPayload1++] & 0xff);
	}

	while (i < out_size) {
		final int val = i & total_out_mask;

		//literal
		if (decodeBit((state << 4) + val) == 0) {
			final int prob_idx = 1846 + 768 * (((i & lit_pos_mask) << lc) +
					((prev_byte & 0xff) >> (8 - lc)));

			// state records the kinds of recent packets, and after a literal it steps back toward
			// the all-literal states.
			if (state < 4) state = 0;
			else if (state < 10) state -= 3;
			else state -= 6;

			// Right after a match, the byte at distance rep0 guides decoding bit by bit until a
			// decoded bit differs from it. The rest of the byte then uses plain literal
			// probabilities.
			if (is_match != 0) {
				int m          = 1;
				int match_byte = out_buf[i - rep0] & 0xff;

				do {
					final int match_bit = (match_byte >> 7) & 1;
					match_byte <<= 1;
					final int rprev_bit = decodeBit(prob_idx + ((1 + match_bit) << 8) + m);
					m = (m << 1) | rprev_bit;

					if (match_bit != rprev_bit) {
						for (; m < 256; m = (m << 1) | decodeBit(prob_idx + m)) {
						}

						break;
					}
				} while (m < 256);

				prev_byte = (byte) m;

				is_match = 0;
			} else {
				int m = 1;

				do {
					m = (m << 1) | decodeBit(prob_idx + m);
				} while (m < 256);

				prev_byte = (byte) m;
			}

			out_buf[i++] = prev_byte;

			continue;
		}

		is_match = 1;
		int len;

		//repetarea unei distante anterioare
		if (decodeBit(192 + state) == 1) {
			if (decodeBit(204 + state) == 0) {
				// A short repeat copies a single byte from distance rep0 without decoding a
				// length.
				if (decodeBit(192 + 48 + (state << 4) + val) == 0) {
					state = state < 7 ? 9 : 11;

					prev_byte = out_buf[i - rep0];
					out_buf[i++] = prev_byte;

					continue;
				}
			} else {
				int rbit;

				// Moves the chosen older distance to the front of the four-entry history and
				// shifts the others down.
				if (decodeBit(204 + 12 + state) == 0) {
					rbit = rep1;
				} else {
					if (decodeBit(204 + 24 + state) == 0) {
						rbit = rep2;
					} else {
						rbit = rep3;
						rep3 = rep2;
					}

					rep2 = rep1;
				}

				rep1 = rep0;
				rep0 = rbit;
			}

			len = decodeLength(
					1332, val);

			state = state < 7 ? 8 : 11;
		} else {
			rep3 = rep2;
			rep2 = rep1;
			rep1 = rep0;

			state = state < 7 ? 7 : 10;
			len = decodeLength(
					818, val);

			final int rbit = decodeBitTree(
					432 + (((len < 4) ? len : 3) << 6), 6);

			// Distance slots 4 and up carry (rbit>>1)-1 extra bits on top of a two-bit prefix.
			// Slots below 14 code all of them with probabilities, while larger slots code direct
			// bits plus four reversed ones.
			if (rbit >= 4) {
				final int num_bits = (rbit >> 1) - 1;
				final int m = (2 | (rbit & 1)) << num_bits;

				if (rbit < 14) {
					rep0 = m + decodeReverseBits(688 + m - rbit - 1, num_bits);
				} else {
					rep0 = m + (int) (decodeDirectBits(num_bits - 4) << 4);
					rep0 = rep0 + decodeReverseBits(802, 4);
				}
			} else {
				rep0 = rbit;
			}

			rep0++;
		}

		// After the increment, only a distance of 0xFFFFFFFF wraps to zero, and that ends decoding
		// before out_size is reached.
		if (rep0 == 0) {
			break;
		}

		// Matches copy at least two bytes, and the copy stops at out_size even if the length runs
		// past it.
		len += 2;

		do {
			prev_byte = out_buf[ i - rep0 ];
			out_buf[i++] = prev_byte;
		} while (--len > 0 && i < out_size);
	}

	// Returns the size from the header, even when decoding stopped early.
	return out_size;
}

public final static int fixedMul(final int a, final int b) {
	// Multiplies two 16.16 values through long so the full product fits before the shift.
	final long a2 = ((long) a), b2 = ((long) b), smoke = a2 * b2;
	return (int) (smoke >> 16);
}

public final static int computeSine(int x) {
	int sign = 1;

	// Folds x from the range 0 to 2*halfPeriod into 0 to quarterPeriod using sine symmetry, and
	// negates the second half of the period.
	if (x > quarterPeriod && x <= halfPeriod) {
		x = halfPeriod - x;
	} else if (x > halfPeriod && x <= halfPeriod + quarterPeriod) {
		x -= halfPeriod;
		sign = -1;
	} else if (x > halfPeriod + quarterPeriod) {
		x = (halfPeriod << 1) - x;
		sign = -1;
	}

	//aproximare polinomiala a sinusului (16.16 fixed point)
	final int x2 = fixedMul(x, x);
	int term1 = fixedMul(498, x2);
	int term2 = fixedMul(term1 - 10882, x2);

	return sign * fixedMul(term2 + 65536, x);
}

public final static void buildSineTable() {
	try {
		sinTab = new short[2560];
		int x = 0;
		for (int i = 0; i < 2560; i++) {
			// 2048 entries span one full period, and the extra 512 entries repeat its first
			// quarter. Each value is divided by 32 overall, and an exception leaves the table
			// partly filled.
			x = (i * halfPeriod * 2) / 2048;
			sinTab[i] = (short) ((computeSine(x) >> 4) / 2);
		}
	} catch (Exception e) {
	}

	System.gc();
}

public final static int cosineAt(int angle) {
	//unghi: 256 = o rotatie completa
	final int i = (int) ((angle * 2048) >> 8);
	final int ret = sinTab[(i + 512) & 2047];

	return ret << 1;
}

public final static int sineAt(int angle) {
	//unghi: 256 = o rotatie completa
	final int i = (int) ((angle * 2048) >> 8);
	// The index is not masked, so angles must stay from 0 to 319 to remain inside the 2560-entry
	// table.
	final int ret = sinTab[i];
	return ret << 1;
}

//---------------------------------------------------------------------------

/*
* Deseneaza un rand
*/
public final static void drawHighlightLine(final int x, final int y) {
	g.setColor(0);
	// Draws black lines one pixel above and below y across 176 pixels, with bank 89 drawn between
	// them.
	g.drawLine(x, y - 1, x + 176, y - 1);
	drawSprite((short) 89, 0, x, y, 0, 0);
	g.drawLine(x, y + 1, x + 176, y + 1);
}

/*
* Deseneaza randu selectat
*/
public final static void drawRowSelection(final int x, final int y, final int rowHeight, boolean flags) {
	g.setColor(0);

	// The selected row is centred at y+1+rowHeight*menuIndex. State 18 draws a band two pixels
	// shorter, and its edges sit one and three pixels higher.
	if (state != 18) {
		fillClippedRect(0, y + 1 + rowHeight * menuIndex - 8, 176, 17);
		drawSprite((short) 88, 0, x, y + 1 + rowHeight * menuIndex - 8, 0, 0);
		drawSprite((short) 88, 0, x, y + 1 + rowHeight * menuIndex + 8, 0, 0);
	} else {
		System.out.println("Suntem in track!!!");
		fillClippedRect(0, y - 1 + rowHeight * menuIndex - 8, 176, 15);
		drawSprite((short) 88, 0, x, y - 1 + rowHeight * menuIndex - 8, 0, 0);
		drawSprite((short) 88, 0, x, y - 2 + rowHeight * menuIndex + 8, 0, 0);
	}
	
	if (flags) {
		dialogWin.type = 70;
		dialogWin.setGroup( 1 );
		dialogWin.advance( x, y + 1 + rowHeight * menuIndex );
	}
}

/*
* Deseneaza chenarul randului selectat
*/
public final static void drawRowFrame(final int y, final int rowHeight) {
	g.setColor(0);
	// Draws a black outline, then fills the inside one pixel in from each edge.
	g.drawRect(14, y + 1 + rowHeight * menuIndex - 8, 148, 16);
	g.setColor( 0x1F2F61 );
	g.fillRect(15, y + 2 + rowHeight * menuIndex - 8, 147, 15);
}

/*
 * Deseneaza cele 2 label-uri de optiuni
 */
public final static void drawChoiceLabels(final int si0, final int si2) {
	// si2 is the left label and si0 the right one, as textTable indices. Either is hidden by
	// passing -1.
	final int si1 = si0;
	final int si3 = si2;
	final int idx0 = si3;
	final int idx1 = si1;

	dialogWin.type = 70;
	dialogYOffset = 0;
	
	if( idx0 != -1 ) {
		dialogWin.setGroup( 2 );
		dialogWin.advance( 0, 204 );
		drawChars( textTable[ idx0 ], 72, 8, 202, Graphics.LEFT | Graphics.BOTTOM );
	}

	if (idx1 != -1) {
		dialogWin.setGroup( 3 );
		dialogWin.advance( 176, 204 );
		drawChars( textTable[ idx1 ], 72, 167, 202, Graphics.RIGHT | Graphics.BOTTOM );
	}
}

/*
 * Testeaza daca e apasata vreo tasta
 */
public final static boolean isAnyKeyDown() {
	// Slots 1 to 14 are checked, and a negative value means pressed.
	for (int i = 1; i < 15; i++) {
		if (osd_current[i] < 0) {
			return true;
		}
	}
	return false;
}

public final static void clearKeys2() {
	for (int i = 1; i < 15; i++) {
		osd_current[i] = 0;
	}
}

/*
 * Se ocupa cu schimbare valorii selectate la un meniu
 */
public final static int handleKeyNavigation(final int maxCount, final int soundFlags) {
	// Up is checked before down, and both wrap. For example, with maxCount 4, up from index 0 goes
	// to 3.
	if (osd_current[1] < 0) {
		menuIndex = (menuIndex == 0 ? maxCount - 1 : menuIndex - 1);
		return 0;
	}

	if (osd_current[2] < 0) {
		menuIndex = (menuIndex == maxCount - 1 ? 0 : menuIndex + 1);
		return 0;
	}

	// If neither slot 7 nor slot 8 is down, slot 9 returns -1, playing a sound when soundFlags bit
	// 2 is set, and no key returns 0. Slot 7 or 8 selects and returns 1, playing a sound when bit
	// 1 is set.
	if (osd_current[7] >= 0 && osd_current[8] >= 0) {
		if( osd_current[9] < 0 ) {
			if ((soundFlags & 2) != 0) {
				switchTrack( 3, 1 );
			}

			return -1;
		}
		return 0;
	}

	if ((soundFlags & 1) != 0) {
		switchTrack( 3, 1 );
	}

	return 1;	//optiunea selectata
}

//---------------------------------------------------------------------------

/*
* Salveaza parametrii meniului curent
*/
public static final void pushState() {
	dialogYOffset = 0;

	//se golesc textele meniului
	if( menuStrings != null ) {
		for( int i = 0; i < menuStrings.length; i++ ) {
			menuStrings[ i ] = null;
		}
	}

	//se salveaza pozitia selectorului din meniul curent
	backupMenu[ backup0 ] = ( menuIndex );
	menuInitialized = false;

	menuIndex = 0;
	menuSelection = 0;

	//se trece la urmatorul nivel de lucru
	backup0++;
	backupState[ backup0 ] = (state );
	System.gc();
}

/*
 * Revine la parametrii meniului precedent
 */
public static final void popState() {
	//se golesc textele meniului
	if( menuStrings != null ) {
		for( int i = 0; i < menuStrings.length; i++ ) {
			menuStrings[ i ] = null;
		}
	}

	menuInitialized = true;
	menuIndex = 0;
	menuSelection = 0;

	//se trece la state-ul anterior
	backupState[ backup0 ] = (0);
	backup0--;

	//se revine la meniul precedent + pozitia selectorului
	state = backupState[ backup0 ];
	menuIndex = backupMenu[ backup0 ];
	menuDirty = true;
	System.gc();
}

//---------------------------------------------------------------------------


}
