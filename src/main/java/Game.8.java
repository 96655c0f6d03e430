/*
 * Keeps the whole game's state in static fields and provides four groups of services that share
 * it. The first is a per-frame spawn scheduler driven by stateFlags[2]. The second is a reader
 * over an indexed resource archive: openResource parses the header, seekEntry positions the
 * stream, and the read helpers advance filePosition so that it always equals the stream's absolute
 * offset. The third is a set of thin sound wrappers. The fourth is a bitmap-font text system that
 * measures and draws glyphs through glyphRenderer using the per-font fontIndex and fontWidths
 * tables. computeSkyGrid projects a chain of sixteen segments into parallel world-space and
 * screen-space arrays.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
	public static SoundPlayer gameData;
	public static Graphics graphics;
	public static InputStream resourceStream;
	public static long lastTick;
	public static long currentTick;
	public static int stateTimer;
	public static int stateValue;
	public static int subState;
	public static boolean paused;
	public static int[] stateFlags;
	public static int[] stateParams;
	public static int[] stateLimits;
	public static int menuSelection;
	public static boolean soundOn;
	public static boolean useMetric;
	public static int cameraX;
	public static int bestScore;
	public static int totalScore;
	public static int lapCount;
	public static int levelIndex;
	public static int carSpeed;
	public static int bonusMultiplier;
	public static int cursorX2;
	public static int bulletCount;
	public static int attempts;
	public static byte mode;
	public static boolean hasOffset;
	public static short boostAmount;
	public static Image logoImage;
	/**
	 * Scratch buffer of 1024 bytes, created on first open, that skipped archive bytes are read
	 * into and discarded.
	 */
	public static byte[] fileBuffer;
	/**
	 * Absolute archive offset of the stream's next byte; -1 after releaseResource marks the
	 * archive as closed.
	 */
	public static int filePosition;
	/**
	 * Path of the open archive; openResource compares it by reference, not by content.
	 */
	public static String statusText;
	public static int ended;
	public static int[] colorTable;
	/**
	 * Start of entry data, just past the header: 2 + 4 * entry count, so 3 entries give 14.
	 */
	public static int dataStart;
	/**
	 * Length of each entry, taken as the gap between consecutive offsets; the last entry has no
	 * following offset and stays 0.
	 */
	public static int[] entryLengths;
	public static int[][] spriteHeights;
	public static short[] sineTable;
	public static AnimPlayer glyphRenderer;
	public static boolean frozen;
	public static short[][] fontIndex;
	public static short[][] fontWidths;
	public static int focalLength;
	public static int baseSpeed;
	public static int curveOffset;
	public static int buildCost;
	public static int latitudeOffset;
	public static int currentOffset;
	public static int damage;
	public static int groundY;
	public static int frameStep;
	public static int outlineWidth;
	public static int arrayLength;
	public static byte[] colorData;
	public static byte[] declinationTable;
	public static int firstIndex;
	public static int colCount;
	public static int[] laneOffsets;
	public static int[] worldX;
	public static int[] depths;
	public static int[] worldZ;
	public static int[] angles;
	public static int[] laneFlags;
	public static int[] laneKind;
	public static short[] carWidths;
	public static int[] carLane;
	public static int[] carSpeed2;
	public static int[] carDist;
	public static int[] carState;
	public static int[] carTimer;
	public static int[] carType;
	public static Actor player;
	public static boolean finished;
	public static Actor bullet;
	public static Actor cursorState;
	public static Actor[] effectTracks;
	public static int bonusBase;
	public static int maxDifficulty;
	public static int dialogWidth;
	public static int dialogHeight;
	public static int dialogPage;
	/**
	 * Stays true until initSoundPlayer creates the SoundPlayer, so that happens only once.
	 */
	public static boolean dialogActive = true;
	/**
	 * Shared ten-byte scratch line that every drawNumberWithSuffix call overwrites.
	 */
	public static final byte[] digitBuffer = new byte[10];
	public static int currentEvent;

	/**
	 * Advances spawn timers by delta each frame. When stateFlags[2] is 1, the timers fire at 5000;
	 * when it is 0 or 2, spawns follow levelIndex thresholds; when it is 3, nothing happens.
	 */
	public static final void updateGame(int delta) {
		if(stateFlags[2] == 1) {
			if(currentEvent == 45) {
				// stateFlags[3] selects the spawner: 0 runs only the companion timer, 1 only the
				// ally timer, 2 both. Each timer runs only while its actor is inactive and resets
				// to 0 after firing, so with delta 50 a spawn comes after 100 frames.
				int spawnMode = stateFlags[3];
				if((spawnMode == 0 || spawnMode == 2) && !bullet.active) {
					dialogHeight += delta;
					if(dialogHeight >= 5000) {
						Actor.activateCompanion();
						dialogHeight = 0;
					}
				}
				if((spawnMode == 1 || spawnMode == 2) && !cursorState.active) {
					dialogPage += delta;
					if(dialogPage >= 5000) {
						Actor.activateAlly();
						dialogPage = 0;
					}
				}
			}
			// In mode 2, once the player reaches tile 3 and effectTracks[0] is idle, slot 0 stats
			// are filled and the actor is placed at the player's tile with bonusBase * 1000 as the
			// third argument.
			if(mode == 2 && player.tileX == 3 && !effectTracks[0].active && bonusBase < arrayLength) {
				Actor.slotStats[0][0] = 243;
				Actor.slotStats[0][1] = 0;
				Actor.slotStats[0][2] = 300000;
				Actor.slotStats[0][3] = 150;
				Actor.slotStats[0][5] = 130;
				Actor.slotStats[0][4] = 130;
				// Multiplying before dividing keeps integer precision: 200 becomes 30000, then
				// 300.
				effectTracks[0].stats[4] *= 150;
				effectTracks[0].stats[4] /= 100;
				effectTracks[0].slot = 0;
				effectTracks[0].active = true;
				effectTracks[0].place(player.tileX, player.subPos, bonusBase * 1000);
				effectTracks[0].posX = 0;
				effectTracks[0].setBehavior(0);
				effectTracks[0].speed = player.speed;
				effectTracks[0].resetHealth();
			}
			// From mode 2 upward, the round counts as finished on any frame where effectTracks[0]
			// is inactive.
			if(mode >= 2 && !effectTracks[0].active)
				finished = true;
			// Event 26 fires on tile 1 and on every nonzero multiple of 50, only while moving,
			// below mode 2, and while attempts is not 44.
			if((player.tileX % 50 == 0 || player.tileX == 1) && player.tileX != 0 && mode < 2 && player.speed != 0 && attempts != 44)
				handleEvent(26);
		}
		else if(stateFlags[2] == 0 || stateFlags[2] == 2) {
			// dialogWidth holds the previous frame's levelIndex (stored at the end of this branch)
			// and is clamped so a backward jump is not read as progress.
			if(dialogWidth > levelIndex)
				dialogWidth = levelIndex;
			// Comparing against the previous value makes each activation fire only on the frame
			// levelIndex first crosses 190 or 345.
			if(levelIndex >= 190 && levelIndex < 345) {
				if(dialogWidth < 190)
					Actor.activateCompanion();
			}
			else if(levelIndex >= 345 && levelIndex < 420) {
				if(dialogWidth < 345)
					Actor.activateAlly();
			}
			else if(levelIndex >= 420 && levelIndex < 500) {
				// Between 420 and 500, a 5000 timer runs. When it expires, or on the entry frame,
				// a spawn is chosen if the condition allows. Otherwise the timer is not reset, so
				// the spawn is retried every frame.
				if(dialogWidth > 420 && dialogPage < 5000)
					dialogPage += delta;
				else if(player.tileX <= arrayLength - 20 || mode < maxDifficulty) {
					Actor.chooseSpawn();
					dialogPage = 0;
				}
			}
			else if(levelIndex >= 500) {
				// From 500 on, the companion needs 10000 of delta accumulated while bullet is
				// inactive, and any active frame restarts the count. activateAlly is called on
				// every frame.
				if(bullet.active)
					dialogHeight = 0;
				else if(dialogHeight >= 10000) {
					Actor.activateCompanion();
					dialogHeight = 0;
				}
				else
					dialogHeight += delta;
				Actor.activateAlly();
			}
			dialogWidth = levelIndex;
		}
		else if(stateFlags[2] == 3);
	}

   /**
    * Acts only when statusText marks an archive as open. Close errors are swallowed, and clearing
    * both markers forces the next openResource to reopen the file.
    */
   public static final void releaseResource() {
	   if(statusText != null)
	   {
		   try {
			   if(resourceStream != null) {
				   resourceStream.close();
				   resourceStream = null;
			   }
		   }
		   catch(Exception ex) { }
		   filePosition = -1;
		   statusText = null;
		   System.gc();
	   }
   }

   // The header holds the entry count (little-endian short) and one little-endian int offset per entry
   public static final boolean openResource(String s) {
	   // The same String object with a live position means the header is already parsed, so
	   // nothing is reread.
	   if(s == statusText && filePosition != -1)
		   return true;
	   releaseResource();
	   if(fileBuffer == null)
		   fileBuffer = new byte[1024];
	   statusText = s;
	   try {
		   // The path is resolved through the String class's getResourceAsStream. A missing
		   // resource yields null, which the catch below turns into a false result.
		   resourceStream = statusText.getClass().getResourceAsStream(s);
		   ended = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
		   // Entry offsets count from the end of the header rather than from the file start.
		   dataStart = 2 + (ended << 2);
		   colorTable = new int[ended];
		   entryLengths = new int[ended];
		   for(int i = 0; i < ended; i++) {
			   colorTable[i] = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8 | (resourceStream.read() & 0xff) << 16 | (resourceStream.read() & 0xff) << 24;
			   if(i != 0)
				   entryLengths[i - 1] = colorTable[i] - colorTable[i - 1];
		   }
		   // After the header has been read, the stream sits exactly at dataStart.
		   filePosition = dataStart;
		   return true;
	   }
	   catch(Exception ex) { }
	   // On failure statusText stays set to s.
	   return false;
   }

   // Moves the stream to the start of the entry, reopening it when the entry lies behind the current position
   public static final void seekEntry(int index) {
	   // Out-of-range indexes are ignored and leave the stream where it is.
	   if(index < 0 || index >= ended)
		   return;
	   int offset = colorTable[index] + dataStart;
	   try {
		   // A forward target is reached by reading and discarding the gap.
		   if(offset >= filePosition)
			   skipBytes(offset - filePosition);
		   else {
			   try {
				   if(resourceStream != null) {
					   resourceStream.close();
					   resourceStream = null;
				   }
			   }
			   catch(Exception ex) { }
			   System.gc();
			   // The stream cannot rewind, so a backward target means reopening the file and
			   // discarding offset bytes in 1024-byte chunks; for example, 2500 reads 1024, 1024,
			   // then 452.
			   resourceStream = statusText.getClass().getResourceAsStream(statusText);
			   filePosition = offset;
			   while(offset > 1024) {
				   resourceStream.read(fileBuffer, 0, 1024);
				   offset -= 1024;
			   }
			   if(offset > 0)
				   resourceStream.read(fileBuffer, 0, offset);
		   }
	   }
	   catch(Exception ex) {
		   ex.printStackTrace();
	   }
   }

   /**
    * filePosition advances by the requested length whatever the stream actually returned. The
    * return value is the count read, or 0 if an exception occurred.
    */
   public static final int readBytes(byte[] buffer, int length) {
	   int read = 0;
	   try {
		   read = resourceStream.read(buffer, 0, length);
	   }
	   catch(Exception ex) {
		   ex.printStackTrace();
	   }
	   filePosition += length;
	   return read;
   }

   public static final int readBytesRange(byte[] buffer, int offset, int length) {
	   int read = 0;
	   try {
		   read = resourceStream.read(buffer, offset, length);
	   }
	   catch(Exception ex) {
		   ex.printStackTrace();
	   }
	   filePosition += length;
	   return read;
   }

   /**
    * Returns 0 to 255, or 0 on an I/O error. At end of stream, -1 masked becomes 255.
    */
   public static final int readUnsignedByte() {
	   try {
		   filePosition++;
		   return resourceStream.read() & 0xff;
	   }
	   catch(Exception ex) {
		   ex.printStackTrace();
	   }
	   return 0;
   }

   /**
    * Returns read() unmasked: 0 to 255, or -1 at end of stream, never a negative byte value.
    */
   public static final int readByte() {
	   try {
		   filePosition++;
		   return resourceStream.read();
	   }
	   catch(Exception ex) {
		   ex.printStackTrace();
	   }
	   return 0;
   }

   /**
    * Little-endian and sign-extended by the cast: bytes 0xFE 0xFF give -2.
    */
   public static final short readShort() {
	   try {
		   filePosition += 2;
		   return (short)(resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
	   }
	   catch(Exception ex) {
		   ex.printStackTrace();
	   }
	   return 0;
   }

   /**
    * The same little-endian layout without sign extension: bytes 0xFE 0xFF give 65534.
    */
   public static final int readUnsignedShort() {
	   try {
		   filePosition += 2;
		   return resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
	   }
	   catch(Exception ex) {
		   ex.printStackTrace();
	   }
	   return 0;
   }

   /**
    * Zero or negative counts read nothing but are still added to filePosition.
    */
   public static final void skipBytes(int count) {
	   try {
		   filePosition += count;
		   while(count > 1024) {
			   resourceStream.read(fileBuffer, 0, 1024);
			   count -= 1024;
		   }
		   if(count > 0)
			   resourceStream.read(fileBuffer, 0, count);
	   }
	   catch(Exception e) {
		   e.printStackTrace();
	   }
   }

   public static final void initSoundPlayer(int slot) {
	   if(dialogActive) {
		   dialogActive = false;
		   gameData = new SoundPlayer();
	   }
   }

   /**
    * gameData is only copied into a local; the calls go to static SoundPlayer methods.
    */
   public static final void playSound(int sound, int value) {
	   SoundPlayer current = gameData;
	   SoundPlayer.requestPlay(sound, value);
   }

   public static final boolean isSoundPlaying(int sound) {
	   SoundPlayer current = gameData;
	   return SoundPlayer.isTrackPlaying(sound);
   }

   public static final boolean isSoundEnabled() {
	   SoundPlayer current = gameData;
	   return SoundPlayer.isPlaying();
   }

   public static final void stopSound() {
	   SoundPlayer current = gameData;
	   SoundPlayer.requestStop();
   }

   public static final void onIdle(int slot) {
   }

   public static final void onResume() {
   }

   public static final void drawNumber(int value, int font, int x, int y, int anchor) {
	   drawNumberWithSuffix(value, font, x, y, anchor, 0);
   }

   // Right-aligns the digits in the buffer, leaving room for a " $" or speed-unit suffix
   public static final void drawNumberWithSuffix(int value, int font, int x, int y, int anchor, int suffix) {
       // Fills digits from the right into the first 10 - suffix slots. For 42 with suffix 2: slot
       // 7 gets '2', slot 6 gets '4', and slots 5 to 0 get spaces. Zero and negative values print
       // a single '0', and digits that do not fit are dropped.
       for(int digit = 0; digit < digitBuffer.length - suffix; digit++) {
           if(value > 0)
               digitBuffer[digitBuffer.length - (digit + 1 + suffix)] = (byte)((value % 10) + '0');
           else if(digit == 0)
               digitBuffer[digitBuffer.length - (digit + 1 + suffix)] = (byte)'0';
           else
               digitBuffer[digitBuffer.length - (digit + 1 + suffix)] = " ".getBytes()[0];
           value /= 10;
       }
       // Suffixes 0, 2 and 4 fill every slot; any other suffix leaves the tail bytes from the
       // previous call.
       if(suffix == 2) {
           digitBuffer[digitBuffer.length - suffix] = " ".getBytes()[0];
           digitBuffer[(digitBuffer.length - suffix) + 1] = "$".getBytes()[0];
       }
	   else if(suffix == 4) {
		   int pos = digitBuffer.length - suffix;
		   if(useMetric) {
			   digitBuffer[pos + 0] = "K".getBytes()[0];
			   digitBuffer[pos + 1] = "M".getBytes()[0];
			   digitBuffer[pos + 2] = "/".getBytes()[0];
			   digitBuffer[pos + 3] = "H".getBytes()[0];
		   }
		   else {
			   digitBuffer[pos + 0] = " ".getBytes()[0];
			   digitBuffer[pos + 1] = "M".getBytes()[0];
			   digitBuffer[pos + 2] = "P".getBytes()[0];
			   digitBuffer[pos + 3] = "H".getBytes()[0];
		   }
	   }
       // The full buffer is drawn, so leading spaces keep numbers right-aligned at a fixed width.
       drawText(digitBuffer, font, x, y, anchor);
   }

   // Word-wraps text to maxWidth and keeps only as many lines as fit into maxHeight
   public static final byte[] wrapText(byte[] text, int font, int maxWidth, int maxHeight) {
	   // Per font, fontWidths holds glyph spacing at [0], line height at [1] and space width at
	   // [2].
	   short[] idx = fontIndex[font];
	   short[] fontSizes = fontWidths[font];
	   int heightUsed = 0;
	   int width = 0;
	   int visibleLines = 0;
	   glyphRenderer.setSequence(0);
	   // For example, a maxHeight of 60 with a 12-pixel line height allows 5 lines.
	   int maxVisibleLines = maxHeight / fontSizes[1];
	   byte[] word = new byte[256];
	   // Output room is the text length plus one newline per estimated line. For 100 bytes,
	   // maxWidth 110 and line height 12, that is 110 / 11 = 10, giving 110 bytes.
	   byte[] wrapped = new byte[text.length + (text.length / (maxWidth / (fontSizes[1] - 1)))];
	   int i = 0;
	   int wordWidth = 0;
	   int spaceWidth = 0;
	   int startWord = 0;
	   int strPos = 0;
	   int wordLength = 0;
		for(int byteIndex = 0; byteIndex < text.length; byteIndex++) {
		   int pos = byteIndex;
		   // Measures the run of spaces before the next word, each space adding the font's space
		   // width.
		   if(pos < text.length && text[pos] == ' ') {
			   spaceWidth = 0;
			   int startSpace = pos;
			   while(pos < text.length && text[pos] == ' ') {
				   spaceWidth += fontSizes[2];
				   pos++;
			   }
		   }
		   // Measures the word up to the next space or newline; bytes outside the font index add
		   // no width.
		   if(pos < text.length && text[pos] != ' ' && text[pos] != '\n') {
			   wordWidth = 0;
			   startWord = pos;
			   while(pos < text.length && text[pos] != ' ' && text[pos] != '\n') {
				   if((text[pos] & 0xff) < idx.length) {
					   glyphRenderer.selectFrame(idx[text[pos] & 0xff]);
					   wordWidth += glyphRenderer.frameWidth + fontSizes[0];
				   }
				   pos++;
			   }
		   }
		   // If the spaces and the word fit, their bytes go into the 256-byte word buffer and
		   // scanning resumes after them.
		   if(wordWidth + spaceWidth + width <= maxWidth) {
		       width += wordWidth + spaceWidth;
               wordWidth = 0;
               spaceWidth = 0;
               int l = byteIndex;
               while(l < pos) {
                   word[wordLength] = text[l];
                   l++;
                   wordLength++;
               }
               if(pos < text.length)
                   byteIndex = pos - 1;
           }
		   // A line ends when the next word overflows, when the text ends, or at a newline. The
		   // buffered line is copied up to its first zero byte.
		   if(wordWidth + spaceWidth + width > maxWidth || pos == text.length || text[pos] == '\n') {
			   if(wordLength != 0) {
				   for(int k = 0; word[k] != 0; k++)
					   wrapped[i++] = word[k];
				   for(int k = 0; k < 256; k++)
					   word[k] = 0;
				   // On overflow, the scan rewinds to the word's start so that the word opens the
				   // next line.
				   if(wordWidth + spaceWidth + width > maxWidth)
					   byteIndex = startWord - 1;
				   else
					   byteIndex = pos;
				   wordWidth = 0;
				   spaceWidth = 0;
				   wordLength = 0;
			   } else
				   byteIndex = pos;
			   // Newlines are inserted between lines, never after the text's end.
			   if(byteIndex != text.length)
				   wrapped[i++] = '\n';
			   width = 0;
			   // Once maxVisibleLines lines are emitted, the remaining text is dropped.
			   if(++visibleLines == maxVisibleLines)
				   break;
		   }
	   }

	   byte[] result = new byte[i];
	   System.arraycopy(wrapped, 0, result, 0, i);
	   return result;
	}

   /**
    * Each char is narrowed to its low byte.
    */
   public static final void drawString(String s, int font, int x, int y, int anchor) {
	   byte[] buf = new byte[s.length()];
	   for(int i = 0; i < s.length(); i++)
		   buf[i] = (byte)s.charAt(i);
	   drawText(buf, font, x, y, anchor);
   }

   // The first line's width decides the horizontal anchor, the total line height the vertical one
   public static final void drawText(byte[] text, int font, int x, int y, int anchor) {
	   short[] idx = fontIndex[font];
	   short[] fontSizes = fontWidths[font];
	   int w = 0;
	   int h = fontSizes[1];
	   int x2 = x;
	   int y2 = y;
	   glyphRenderer.setSequence(0);
	   for(int i = 0; i < text.length; i++)
	   {
		   // The first pass measures only the first line's width, since h equals one line height
		   // until a newline appears, and counts lines into h.
		   int c = text[i] & 0xff;
		   if(c < idx.length) {
			   if(c == '\n') {
				   h += fontSizes[1];
			   }
			   else if(h == fontSizes[1]) {
				   if(c == ' ' || idx[c] < 0)
					   w += fontSizes[2];
				   else {
					   glyphRenderer.selectFrame(idx[c]);
					   w += glyphRenderer.frameWidth + fontSizes[0];
				   }
			   }
		   }
	   }
	   // Anchor bits follow the MIDP Graphics constants: 8 is RIGHT, 1 is HCENTER, 32 is BOTTOM, 2
	   // is VCENTER. A 40-pixel line right-anchored at x 100 starts at 61.
	   if((anchor & 8) != 0)
		   x2 -= w - 1;
	   else if((anchor & 1) != 0)
		   x2 -= w >> 1;
	   if((anchor & 32) != 0)
		   y2 -= h;
	   else if((anchor & 2) != 0)
		   y2 -= h >> 1;
	   for(int i = 0; i < text.length; i++) {
		   int c = text[i] & 0xff;
		   // Bytes outside the font index are drawn as spaces here, although the first pass
		   // skipped them when measuring.
		   if(c >= idx.length)
			   c = 32;
		   // Each new line is measured again and re-anchored from the original x, so centred and
		   // right-aligned text aligns line by line.
		   if(c == '\n') {
			   x2 = x;
			   w = 0;
			   int j = i+1;
			   while(j < text.length) {
				   int c2 = text[j] & 0xff;
				   if(c2 == '\n')
					   break;
				   if(c2 == ' ' || idx[c2] < 0)
					   w += fontSizes[2];
				   else {
					   glyphRenderer.selectFrame(idx[c2]);
					   w += glyphRenderer.frameWidth + fontSizes[0];
				   }
				   j++;
			   }
			   if((anchor & 8) != 0)
				   x2 -= w - 1;
			   else if((anchor & 1) != 0)
				   x2 -= w >> 1;
			   y2 += fontSizes[1];
		   }
		   else if(idx[c] < 0)
			   x2 += fontSizes[2];
		   else {
			   glyphRenderer.selectFrame(idx[c]);
			   glyphRenderer.drawFrame(x2, y2);
			   x2 += glyphRenderer.frameWidth + fontSizes[0];
		   }
	   }
   }

   public static final Image createTextImage(String s, int font, int anchor) {
	   byte[] buf = new byte[s.length()];
	   Image img = null;
	   for(int i = 0; i < s.length(); i++)
		   buf[i] = (byte)(s.charAt(i) & 0xff);
	   return renderTextImage(buf, font, anchor);
	}

   // Draws the text on a magenta background and turns the magenta pixels transparent
   public static final Image renderTextImage(byte[] text, int font, int anchor) {
	    Image img = null;
		short[] idx = fontIndex[font];
		short[] fontSizes = fontWidths[font];
        int h = 0;
        int w = 0;
        int m = 0;
	    h = fontSizes[1];
		// Tracks the widest line in m and the total height in h.
		for(int i = 0; i < text.length; i++) {
			int c = text[i] & 0xff;
			if(c < idx.length) {
				if(c == '\n') {
					h += fontSizes[1];
					if(w > m)
						m = w;
					w = 0;
				}
				else if(c == ' ' || idx[c] < 0)
					w += fontSizes[2];
				else {
					glyphRenderer.selectFrame(idx[c]);
					w += glyphRenderer.frameWidth + fontSizes[0];
				}
			}
		}
		if(w > m)
			m = w;
		w = m;
		// Returns null when nothing has width, as with an empty string.
		if(w <= 0)
			return null;
	    // Adds one spare pixel in each direction.
	    w++;
	    h++;
	    int x2 = 0;
	    int y2 = 0;
	    // Places the anchor point inside the image so that drawText with the same anchor starts at
	    // the image's edge.
	    if((anchor & 8) != 0)
			x2 = w;
		else if((anchor & 1) != 0)
			x2 = w >> 1;
		if((anchor & 32) != 0)
			y2 = h;
		else if((anchor & 2) != 0)
			y2 = h >> 1;
        // The shared graphics field is pointed at the image while drawing and restored at the end.
        Graphics g = graphics;
        img = Image.createImage(w, h);
        int[] buf = new int[w * h];
        graphics = img.getGraphics();
        graphics.setColor(0xff00ff);
        fillClippedRect(0, 0, w, h);
        drawText(text, font, x2, y2, anchor);
        img.getRGB(buf, 0, w, 0, 0, w, h);
        img = null;
        // Uses the device's rendering of magenta, which can differ on low colour depths. Matching
        // pixels become 0x00ffffff, whose zero alpha makes them transparent once createRGBImage
        // processes alpha.
        int transparentColor = graphics.getDisplayColor(0xff00ff);
        for(int i = 0; i < w * h; i++) {
        	if((buf[i] & 0xffffff) == transparentColor)
        		buf[i] = 0xffffff;
        }
        graphics = g;
        return Image.createRGBImage(buf, w, h, true);
	}

   // Projects the 16 segments ahead of the current one onto the screen; angles run from 0 to 1439
   public static void computeSkyGrid() {
	   int index = buildCost;
	   // For example, colorData 20 with latitudeOffset 500 gives 360 + 20 * 500 / 1000 = 370.
	   int heading = 360 + (colorData[index] * (1000 - latitudeOffset)) / 1000;
	   if(hasOffset)
		   heading -= 40;
	   // Wraps the angle into 0 to 1439.
	   for(; heading < 0; heading += 1440);
	   for(; heading >= 1440; heading -= 1440);
	   int pitch = declinationTable[index] - curveOffset;
	   for(; pitch < 0; pitch += 1440);
	   for(; pitch >= 1440; pitch -= 1440);
	   // Segment positions are negated offsets, so each segment is stored relative to those
	   // offsets.
	   int x = -1 * currentOffset;
	   int z = -1 * latitudeOffset;
	   int y = -1 * baseSpeed;
	   if(frozen)
		   y += 100;
	   firstIndex = index;
	   colCount = 0;
	   for(int j = 0; j < 16; j++) {
	     carWidths[j] = 0;
	     // A table index of angle * 4096 / 1440 spans the whole table per turn, and adding 360
	     // gives the cosine. The doubled value shifted by 12 maps 2048 to 1000 units.
	     int dx = (sineTable[((360 + heading) << 12) / 1440] * 2 * 1000) >> 12;
	     int dz = ((sineTable[(heading << 12) / 1440] * 2) * (sineTable[((360 + pitch) << 12) / 1440] * 2) >> 12) * 1000 >> 12;
	     int dy = (sineTable[(pitch << 12) / 1440] * 2 * 1000) >> 12;
	     int nearZ = z;
	     int farZ = z + dz;
	     int nearWidth = outlineWidth << 1;
	     int farWidth = outlineWidth << 1;
	     int nearX = x - outlineWidth;
	     int farX = nearX + dx;
	     int nearY = y;
	     int farY = nearY + dy;
	     // Only segments whose far end reaches the near plane at damage get screen values; the
	     // other segments keep their old screen entries.
	     if(farZ >= damage) {
	           // clip the near end of the segment to the near plane
	           if(nearZ < damage) {
	              // Linear clip: with nearZ -200, farZ 800 and damage 0, the near point moves 200
	              // / 1000 of the way toward the far point.
	              nearX += ((farX - nearX) * (damage - nearZ)) / (farZ - nearZ);
	              nearY += ((farY - nearY) * (damage - nearZ)) / (farZ - nearZ);
	              nearZ = damage;
	        }
	        // Uses a 16.16 fixed-point perspective scale, with screen x centred on 120 and y
	        // rising from groundY. focalLength 200 at z 1000 gives 13107, so x 500 lands at 120 +
	        // 99 = 219.
	        int nearScale = (focalLength << 16) / nearZ;
	        int nearScreenY = groundY - ((nearY * nearScale) >> 16);
	        int nearScreenX = 120 + ((nearX * nearScale) >> 16);
	        int nearScreenWidth = (nearWidth * nearScale) >> 16;
	        int farScale = (focalLength << 16) / farZ;
	        int farScreenY = groundY - ((farY * farScale) >> 16);
	        int farScreenX = 120 + ((farX * farScale) >> 16);
	        int farScreenWidth = (farWidth * farScale) >> 16;
	        // With frameStep 2, screen Y rounds up to even: 7 becomes 8 and 8 stays 8.
	        if(frameStep == 2) {
	              nearScreenY = (nearScreenY + 1) & 0xfffffffe;
	              farScreenY = (farScreenY + 1) & 0xfffffffe;
	        }
	        carLane[j] = nearScreenX;
	        carSpeed2[j] = nearScreenY;
	        carDist[j] = nearScreenWidth;
	        carState[j] = farScreenX;
	        carTimer[j] = farScreenY;
	        carType[j] = farScreenWidth;
	      }
	      // World-space data is stored for every segment, visible or not.
	      laneOffsets[j] = index;
	      worldX[j] = x;
	      depths[j] = z;
	      worldZ[j] = y;
	      angles[j] = dx;
	      laneFlags[j] = dz;
	      laneKind[j] = dy;
	      colCount++;
	      // Wrapping the index makes the segment chain loop.
	      if(++index >= arrayLength)
	        index = 0;
	      x += dx;
	      z += dz;
	      y += dy;
	      // colorData adds a turn to the running heading, while each segment's pitch is taken
	      // fresh from declinationTable.
	      heading += colorData[index];
	      pitch = declinationTable[index] - curveOffset;
	      for(; heading < 0; heading += 1440);
	      for(; heading >= 1440; heading -= 1440);
	      for(; pitch < 0; pitch += 1440);
	      for(; pitch >= 1440; pitch -= 1440);
	    }

   }

}
