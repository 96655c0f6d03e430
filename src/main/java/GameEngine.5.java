/*
 * Runs a Java ME game's central canvas: per-frame enemy spawning, resource pack reading, sprite
 * pre-rendering, MIDI playback and bitmap-font text layout, all kept in static fields shared
 * across calls. Pack access is a single forward-reading stream: openResource reads the offset
 * table, then seekResource and the read helpers advance readPosition, which must track the stream
 * exactly for later seeks to land correctly. loadSpriteSet and loadMusic both use that stream;
 * loadMusic releases it afterwards. The graphics field is the shared drawing target, so
 * loadSpriteSet swaps it to an offscreen image and restores it.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameEngine extends Canvas implements Runnable, PlayerListener{
		/**
		 * Shared by drawing code in this class.
		 */
		static int alpha = 0xFF;

	static Graphics graphics;
	private static InputStream packStream;
	static int screenMode;
	static int gameState;
	static int levelIndex = 0;
	static int hudState;
	static int cursor;
	static boolean paused;
	static boolean isDirty;
	static int[] carSettings;
	static int[] bonusTable;
	static boolean useMetric;
	static boolean hintsOn;
	static int highScore;
	static int carCount2;
	static int altitude;
	static int cameraY;
	static byte phase;
	static int actionCounter;
	static short lastDamage;
	
	private static byte[] readBuffer;
	/**
	 * Bytes consumed from the open pack stream, counted from its start; -1 means no stream is
	 * open, which forces openResource to reopen.
	 */
	private static int readPosition;
	private static String currentResource;
	private static int resourceCount;
	private static int[] resourceOffsets;
	/**
	 * Byte offset of the first resource: the 2-byte count plus 4 bytes per offset entry.
	 */
	private static int dataStart;
	private static int[] resourceSizes;
	static MenuItem[] spriteSets;
	static int[][] frameTable;
	static int[][] animTable;
	static int[][] frameOffsetX;
	static int[][] frameOffsetY;
	static int[][] frameSourceIds;
	static int[][][] frameData;
	static Image[][][] frameImages2;	//indexed by set, then frame, then scaled/tinted variant
	static Sprite glyphCursor;	//used to calculate text dimensions
	static Sprite enemySlot;
	private static short[][] charMapTables;	//character to glyph mappings per font
	static short[][] charMetrics;	//[0] is kerning, [1] is line spacing, [2] is space width
	private static int highColor;
	static int finalStage;
	
	static Vehicle car;
	static boolean introPlaying;
	static Vehicle effectPool;
	static Vehicle menuPool;
	static Vehicle[] buttonGroup;
	static int difficulty;
	static int minLevel;
	private static int prevAltitude;
	private static int leftTimer;
	private static int rightTimer;
	private static byte[][] midiData;
	private static Player[] midiPlayers;
	private static int currentMidi = -1;
	
	/**
	 * Priority value per track index; playMusic only lets a track interrupt the current one when
	 * its value is less than or equal to the current track's.
	 */
	private static byte[] midiPriority = new byte[] {
	0,0,0,8,8,0,0,0,4,6,5,6,6,3,2,6,3
	,5
	,1,1
	,	};

	
	/**
	 * Fixed 10-character buffer reused by every drawNumber call, so its contents change with each
	 * call.
	 */
	private static byte[] digitBuffer = new byte[10];
	static int hintKey;

	
/**
 * Called with the elapsed renderTime to spawn chasers, rivals, oncoming traffic and a pursuing cop
 * depending on the mode in carSettings[2]. Timers accumulate renderTime and fire at 5000 or 10000.
 */
static final void updateTracks(int renderTime){
		if (carSettings[2] == 1){
			//	type activation
			if (hintKey == 44){
				int source;
				// The assignment to source happens inside the condition; source 0 enables only
				// chasers, 1 only rivals, 2 both. A timer grows only while its pool slot is
				// inactive and its other checks pass.
				if (((source = carSettings[3]) == 0 || source == 2) && !effectPool.active && (leftTimer += renderTime) >= 5000){
					Vehicle.spawnChaser();
					leftTimer = 0;
				}
				if ((source == 1 || source == 2) && !menuPool.active && (rightTimer += renderTime) >= 5000){
					Vehicle.spawnRival();
					rightTimer = 0;
				}
			}
			
			//	simple cop activation
			if (phase == 2 && car.trackPos == 3 && !buttonGroup[0].active && difficulty < finalStage){
				// Overwrites the shared template in vehicleData[0] before placing the cop, so any
				// later use of slot 0 sees these values.
				Vehicle.vehicleData[0][0] = 243;
				Vehicle.vehicleData[0][1] = 0;
				Vehicle.vehicleData[0][2] = 300000;
				Vehicle.vehicleData[0][3] = 150;
				Vehicle.vehicleData[0][5] = 130;
				Vehicle.vehicleData[0][4] = 130;
				// Raises stat 4 by half with integer math, e.g. 200 * 150 / 100 = 300.
				buttonGroup[0].stats[4] *= 150;
				buttonGroup[0].stats[4] /= 100;
				buttonGroup[0].slot = 0;
				buttonGroup[0].active = true;
				buttonGroup[0].setPosition(car.trackPos, car.progress, difficulty * 1000);
				buttonGroup[0].setMode(3);
				buttonGroup[0].speed = car.speed;
				buttonGroup[0].resetHealth();
			}
			// From phase 2 on, once the cop slot is inactive, the intro flag is set.
			if (phase >= 2 && !buttonGroup[0].active)
				introPlaying = true;
			// Fires at track position 1 and every multiple of 50 while moving in early phases; the
			// return skips the rest of this update.
			if ((car.trackPos % 50 == 0 || car.trackPos == 1) && car.trackPos != 0 && phase < 2 && car.speed != 0
				&& cameraY != 38 && cameraY != 39 && cameraY != 44){
				awardEvent(26);
				return;
			}
		} else if (carSettings[2] == 0 || carSettings[2] == 2){
			// Clamping prevAltitude down when altitude falls means a later climb back over a
			// threshold spawns again.
			if (prevAltitude > altitude)
				prevAltitude = altitude;
			// Spawns fire only on the frame a threshold is crossed: with prevAltitude 180 and
			// altitude 200 a chaser spawns once; next frame prevAltitude is 200 and nothing
			// happens.
			if (altitude >= 190 && altitude < 345){
				if (prevAltitude < 190)
					Vehicle.spawnChaser();
			} else if (altitude >= 345 && altitude < 420){
				if (prevAltitude < 345)
					Vehicle.spawnRival();
			} else if (altitude >= 420 && altitude < 500){
				// Between 420 and 500, after the first frame above 420, the timer counts up to
				// 5000 and then an oncoming vehicle spawns if the track or phase limits allow.
				if (prevAltitude > 420 && rightTimer < 5000)
					rightTimer += renderTime;
				else if (car.trackPos <= finalStage - 20 || phase < minLevel){
					Vehicle.spawnOncoming();
					rightTimer = 0;
				}
			} else if (altitude >= 500){
				// Above 500 a rival spawn is requested every frame, while a chaser waits for 10000
				// of accumulated time with its pool slot inactive.
				if (effectPool.active)
					leftTimer = 0;
				else if (leftTimer >= 10000){
					Vehicle.spawnChaser();
					leftTimer = 0;
				} else
					leftTimer += renderTime;
				Vehicle.spawnRival();
			}
			prevAltitude = altitude;
		}
	}
	

	/**
	 * Does nothing when no resource is open; close errors are swallowed so the state is always
	 * reset.
	 */
	static final void releaseResource(){
		if (currentResource != null){
			try{
			
				if (packStream != null){
					packStream.close();
					packStream = null;
				}
	
			} catch (Exception e){}
			readPosition = -1;
			currentResource = null;
			System.gc();
		}
	}

	
	/**
	 * The early return compares by reference, so only the same String object counts as already
	 * open.
	 */
	static final boolean openResource(String path){
		if (path == currentResource && readPosition != -1)
			return true;
		releaseResource();
		if (readBuffer == null)
			readBuffer = new byte[1024];
		currentResource = path;
		try{
		
			packStream = (currentResource.getClass()).getResourceAsStream(path);
			// The pack header is little-endian: a 2-byte entry count, then one 4-byte offset per
			// entry relative to dataStart.
			resourceCount = (packStream.read() & 0xFF) | ((packStream.read() & 0xFF) << 8);
			// With 3 entries, dataStart = 2 + 3 * 4 = 14.
			dataStart = 2 + (resourceCount << 2);
			resourceOffsets = new int[resourceCount];
			resourceSizes = new int[resourceCount];
			for (int i = 0; i < resourceCount; i++){
				resourceOffsets[i] = ((packStream.read() & 0xFF) | ((packStream.read() & 0xFF) << 8)
					| (((packStream.read() & 0xFF) << 16) | ((packStream.read() & 0xFF) << 24)));
				// Each size is the gap between consecutive offsets, filled in one step behind the
				// loop.
				if (i != 0)
					resourceSizes[i - 1] = resourceOffsets[i] - resourceOffsets[i - 1];
			}
			readPosition = dataStart;
			return true;
		} catch (Exception e){
			return false;
		}
	}

	static final void seekResource(int resourceIndex){
		int seekTarget;
		if (resourceIndex < 0 || resourceIndex >= resourceCount)
			return;
		// Out-of-range indexes return silently, leaving the stream where it was.
		seekTarget = resourceOffsets[resourceIndex] + dataStart;
		try{
			//	skip forward when the target lies ahead of the current position
			if (seekTarget >= readPosition){
				// Forward targets are reached by reading and discarding bytes, since the stream is
				// only read forward.
				skipBytes(seekTarget - readPosition);
				return;

			}
				
			
			try{
			//	else reopen the pack and read up to the target position
				if(packStream != null) {
					packStream.close();
					packStream = null;
				}
		
			} catch (Exception e){}

			System.gc();
			// Backward targets reopen the pack from byte 0 and read up to the target; readPosition
			// is set to the target before the bytes are actually consumed.
			packStream = (currentResource.getClass()).getResourceAsStream(currentResource);
			readPosition = seekTarget;
				
				
			// Reads in 1024-byte chunks through readBuffer; a target of 2500 takes two full chunks
			// and then 452 bytes.
			while (seekTarget > 1024){
				packStream.read(readBuffer, 0, 1024);
				seekTarget -= 1024;
			}
			if (seekTarget > 0)
				packStream.read(readBuffer, 0, seekTarget);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * readPosition advances by the requested count, not by the value read returns.
	 */
	static final int readBytes(byte[] buffer, int count){
		int result = 0;
		try{
			result = packStream.read(buffer, 0, count);
		} catch (Exception e){
			e.printStackTrace();
		}
		readPosition += count;
		return result;
	}

	private static int readBytesAt(byte[] buffer, int offset, int length){
		int result = 0;
		try{
			result = packStream.read(buffer, offset, length);
		} catch (Exception e){
			e.printStackTrace();
		}
		readPosition += length;
		return result;
	}

	/**
	 * Masks to 0..255; an end-of-stream -1 would come back as 255.
	 */
	static final int readUnsignedByte(){
		try{
			readPosition++;
			return packStream.read() & 0xFF;
		} catch (Exception e){ 
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Returns the raw read value, so end of stream gives -1; exceptions give 0.
	 */
	private static int readByte(){
		try{
			readPosition++;
			return packStream.read();
		} catch (Exception e){
			e.printStackTrace();
		}
		return 0; 
	}

	static final short readShort(){
		try{
			readPosition += 2;
			// Little-endian and sign-extended by the cast: bytes 0xFE, 0xFF give -2.
			return (short) ((packStream.read() & 0xFF) | ((packStream.read() & 0xFF) << 8));
		} catch (Exception e){ 
			e.printStackTrace();
		}

		return 0;
	}

	private static int readUnsignedShort(){
		try{
			readPosition += 2;
			return (packStream.read() & 0xFF) | ((packStream.read() & 0xFF) << 8);
		} catch (Exception e){ 
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Discards bytes through readBuffer in 1024-byte chunks, updating readPosition up front.
	 */
	private static void skipBytes(int length){
		try{
			readPosition += length;
			while (length > 1024){
				packStream.read(readBuffer, 0, 1024);
				length -= 1024;
			}
			if (length > 0)
				packStream.read(readBuffer, 0, length);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	

	
	/**
	 * Pre-renders frames of a sprite set into RGB images, followed by
	 * progressively smaller and tinted variants of each frame.
	 *
	 * @param animIndex	the slot the rendered frames are stored in
	 * @param spriteId	the index of the sprite being converted in the sprite array
	 */
	private static void loadSpriteSet(int animIndex, int spriteId, int[] animList, int paletteCount){
		//	copy the current rendering state
		int[] bounds = new int[4];
		MenuItem item = spriteSets[spriteId];

		// Saved because the loop points graphics at each offscreen image so the shared drawing
		// helpers render there.
		Graphics prevGraphics = graphics;

		//	initialize the arrays
		frameData[animIndex] 	= new int[animList.length][];
		frameTable[animIndex] 	= new int[animList.length];
		animTable[animIndex] 	= new int[animList.length];

		frameOffsetX[animIndex] = new int[animList.length];
		frameOffsetY[animIndex] = new int[animList.length];
		// One extra slot: entry 0 holds the sprite id and entries 1.. hold the frame ids from
		// animList.
		frameSourceIds[animIndex]= new int[animList.length + 1];

		frameImages2[animIndex]	= new Image[animList.length][];
		for (int n = 0; n < animList.length; n++)
			frameImages2[animIndex][n] = new Image[paletteCount];

		enemySlot.item = item;

		for (int i = 0; i < animList.length; i++){
			enemySlot.setFrame(animList[i]);
			enemySlot.setAnimation(0);
			
			//	compute the bounding box of the current frame
			Sprite sprite = enemySlot;
			// Computes the frame's bounding box from the item's byte tables: record fields 3 and 4
			// plus the part offsets give the top-left.
			sprite.entry = (short) sprite.item.entryOffsets[sprite.currentAnim];
			sprite.applyFrame(true);
			sprite.drawnFrame = sprite.frame;
			sprite.imageIndex = (short) ((sprite.item.frameParts[sprite.drawnFrame << 2] & 0xFF
				| (sprite.item.frameParts[(sprite.drawnFrame << 2) + 1] & 0xFF) << 8) & 0x1FFF);
			sprite.flags = (short) ((sprite.item.frameRecords[sprite.entry * 5 + 1] & 0xFF) >> 5);
			int boundX = sprite.item.frameRecords[sprite.entry * 5 + 3] + sprite.item.frameParts[(sprite.drawnFrame << 2) + 2];
			int boundY = sprite.item.frameRecords[sprite.entry * 5 + 4] + sprite.item.frameParts[(sprite.drawnFrame << 2) + 3];
			// Flag bit 1 mirrors horizontally, so the box is moved left by the image width from
			// header field 3; bit 2 does the same vertically with field 4.
			if ((sprite.flags & 1) != 0)
				boundX = sprite.item.frameRecords[sprite.entry * 5 + 3] - sprite.item.frameParts[(sprite.drawnFrame << 2) + 2]
					- (sprite.item.frameHeaders[sprite.imageIndex * 6 + 3] & 0xFF);
			if ((sprite.flags & 2) != 0)
				boundY = sprite.item.frameRecords[sprite.entry * 5 + 4] + sprite.item.frameParts[(sprite.drawnFrame << 2) + 3]
					- (sprite.item.frameHeaders[sprite.imageIndex * 6 + 4] & 0xFF);
			bounds[0] = boundX;
			bounds[1] = boundY;
			bounds[2] = sprite.item.frameHeaders[sprite.imageIndex * 6 + 3] & 0xFF;
			bounds[3] = sprite.item.frameHeaders[sprite.imageIndex * 6 + 4] & 0xFF;
		
			int imgWidth 	= enemySlot.width;
			int imgHeight 	= enemySlot.height;
			
			// The image takes enemySlot's width and height, which setAnimation is expected to have
			// set for this frame.
			Image img = Image.createImage(imgWidth, imgHeight);
			
			int[] data = new int[imgWidth * imgHeight];
			
			//	render sprite into in-memory buffer over a magenta background
			graphics = img.getGraphics();
			// Magenta fill marks the background; after rendering, every pixel equal to the
			// top-left pixel becomes fully transparent 0.
			graphics.setColor(0xFF00FF);
			fillClippedRect(0, 0, imgWidth, imgHeight);
			int	xOffset	= -bounds[0];
			int	yOffset	= -bounds[1];
			// Shifting by the negated box origin draws the frame with its top-left at the image
			// origin; the offsets are kept for drawing it back in place.
			enemySlot.shift(xOffset, yOffset);
			
			img.getRGB(data, 0, imgWidth, 0, 0, imgWidth, imgHeight);
			
			//	the background color becomes transparent
			int transColor = data[0];
			int pixelCount = imgWidth * imgHeight;
			for (int i2 = 0; i2 < pixelCount; i2++)
				if (data[i2] == transColor)
					data[i2] = 0;
			
			frameData[animIndex][i] = null;
			
			//	declare dimensions
			frameTable[animIndex][i] 	= imgWidth;
			animTable[animIndex][i] 	= imgHeight;
		
			//	declare offset values
			frameOffsetX[animIndex][i] = xOffset;
			frameOffsetY[animIndex][i] = yOffset;
			frameSourceIds[animIndex][i + 1] = animList[i];
			
			if (i == 0)
				frameSourceIds[animIndex][0] = spriteId;
				
			frameImages2[animIndex][i][0] = Image.createRGBImage(data, imgWidth, imgHeight, true);
			//	generate variants
		int fadeStep = 1024 / paletteCount, fade = 1024 - fadeStep;
		for (int i2 = 1; i2 < paletteCount; i2++, fade -= fadeStep){
			int width = (imgWidth * fade) >> 10;
			int height = (imgHeight * fade) >> 10;
			int[] renderData =  new int[width * height];
			//	the first variants stay untinted, the rest fade towards the tint color
			int plainCount = paletteCount;
			// Below 4 variants plainCount equals paletteCount, so every variant is untinted and
			// the divisor paletteCount - plainCount is never reached.
			if (paletteCount >= 4)
				plainCount = 2;
			int tint;
			if (i2 < plainCount)
				tint = 0;
			else{
				// Tint grows quadratically up to 140 of 255: with 4 variants, variant 2 gets step
				// 128 and tint (128*128>>8)*140>>8 = 35, variant 3 gets step 256 and tint 140.
				int step = (i2 - (plainCount - 1) << 8) / (paletteCount - plainCount);
				tint = (step * step >> 8) * 140 >> 8;
			}
			int tintR = highColor >> 16 & 0xFF;
			int tintG = highColor >> 8 & 0xFF;
			int tintB = highColor & 0xFF;
			int tintDivisor = 0xFF - tint;
			//	render the scaled and tinted frame
			for (int curY = 0; curY < height; curY++){
				for (int curX = 0; curX < width; curX++){
					// Nearest-neighbour sampling: each destination pixel maps outward from the
					// centre by 1024/fade back into the full-size source.
					int color = data[(curX - (width >> 1) << 10) / fade + (imgWidth >> 1) + ((curY - (height >> 1) << 10) / fade + (imgHeight >> 1)) * imgWidth];
					if (tint != 0){
						//	separate color values from RGB
						int r = (color >> 16) & 0xFF;
						int g = (color & 0xFF00) >> 8;
						int b = color & 0xFF;
						// Blends each channel toward highColor with weights (255 - tint) and tint,
						// keeping the original alpha.
						r = r * tintDivisor + tintR * tint >> 8;
						g = g * tintDivisor + tintG * tint >> 8;
						b = b * tintDivisor + tintB * tint >> 8;
						//	convert the tinted colors to a single int
						color = (color & 0xFF000000)
						| (r << 16)
						| (b)
						| (g << 8);
					}
					renderData[curX + curY * width] = color;
				}
			}
				frameImages2[animIndex][i][i2] = Image.createRGBImage(renderData, width, height, true);
			}
				
		}
		
		if (spriteSets[spriteId] == null)
			item.load();
		
		//	revert rendering state
		enemySlot.pixelData = null;
		enemySlot.item = null;
		graphics = prevGraphics;
		System.gc();
	}
	
	
	/**
	 * Loads all 19 tracks from the music pack into memory once; players are created lazily in
	 * playMusic. Any failure leaves midiData partly filled or null.
	 */
	private static void loadMusic(){
		if (midiData != null)
			return;
	try{
			openResource("/BGM.pak");
			midiData = new byte[19][];
			midiPlayers = new Player[19];
			for (int i = 0; i < 19; i++){
				seekResource(i);
				int index = resourceSizes[i];
				midiData[i] = new byte[index];
				readBytes(midiData[i], index);
			}
			releaseResource();
			System.gc();
		} catch (Exception e){

		}
	}
	
	/**
	 * Plays only when the hintsOn flag is set and tracks are loaded. num is not read here.
	 */
	static final void playMusic(int index,int num){
		try{
			//	a running track is only replaced by one with an equal or lower priority value
			if (hintsOn && midiData != null && index >= 0 && index < 19
				&& (!isAnyMusicPlaying() || (currentMidi != index && midiPriority[index] <= midiPriority[currentMidi]))){

				if (index != currentMidi){

					stopMusic();

					if (midiPlayers[index] == null)
						midiPlayers[index] = Manager.createPlayer(new ByteArrayInputStream(midiData[index]), "audio/midi");

					// Tracks 0 and 1 loop forever; setLoopCount(-1) is the MMAPI value for endless
					// looping.
					if (index == 0 || index == 1)
						midiPlayers[index].setLoopCount(-1);
					
				}
				// When index equals currentMidi and nothing is playing, the existing player is
				// restarted without being recreated.
				midiPlayers[index].start();
				currentMidi = index;
		
			}
		
		} catch (Exception e){
			System.out.println("Sound play exception" + index + " " + e);
		}
	}

	/**
	 * Reports true only for the current track whose player is in the STARTED state; any exception
	 * counts as not playing.
	 */
	static final boolean isPlaying(int index){

		if (index == -1)
			return false;
		
		try{

			if(midiPlayers[index] == null || currentMidi != index)
				return false;
			if(midiPlayers[index].getState() == Player.STARTED)
				return true;			
			else
				return false;
		
		} catch (Exception e){
			return false;
		}
	}
		
	/**
	 * Scans every track, but isPlaying can only be true for currentMidi.
	 */
	private static boolean isAnyMusicPlaying(){
		
		if (midiPlayers == null || currentMidi == -1)
			return false;
		for (int i = 0; i < 19; i++){
			if (isPlaying(i))
				return true;
		}
		return false;
	}
	
	static final void stopMusic(){

		try{

			if (midiPlayers == null || currentMidi == -1)
				return;
			else if (midiPlayers[currentMidi] == null)
				currentMidi = -1;
			else{
				midiPlayers[currentMidi].stop();
				// Deallocating releases the player's resources while keeping the object for reuse
				// on the next playMusic of that index.
				midiPlayers[currentMidi].deallocate();
				currentMidi = -1;
			}
		
		} catch (Exception e){

		}
	}
	
	
	
	/**
	 * Right-aligns val's digits in digitBuffer ahead of a suffix of length characters; digits are
	 * made by adding the code of zero.
	 */
	static final void drawNumber(int val, int x, int y, int length, int anchor, int style){
		// Fills from the right: with length 2 and val 305, positions 7, 6, 5 get 5, 0, 3 and
		// positions 4..0 get spaces. A val of 0 still prints one zero.
		for (int i = 0; i < digitBuffer.length - length; i++){
			if (val > 0)
				digitBuffer[digitBuffer.length - (i + 1 + length)] = (byte) ((val % 10) + 48);
			else if (i == 0)
				digitBuffer[digitBuffer.length - (i + 1 + length)] = 48;
			else
				digitBuffer[digitBuffer.length - (i + 1 + length)] = 32;
			val /= 10;
		}
		//	append " $" or the speed unit
		if (length == 2){
			// Length 2 and 4 write their suffix into the last characters; other lengths add none.
			digitBuffer[digitBuffer.length - length] = 32;
			digitBuffer[digitBuffer.length - length + 1] = 36;
		} else if (length == 4){
			int start = digitBuffer.length - length;
			if (useMetric){
				digitBuffer[start] = 75;
				digitBuffer[start + 1] = 77;
				digitBuffer[start + 2] = 47;
				digitBuffer[start + 3] = 72;
			} else{
				digitBuffer[start] = 32;
				digitBuffer[start + 1] = 77;
				digitBuffer[start + 2] = 80;
				digitBuffer[start + 3] = 72;
			}
		}

		drawText(digitBuffer, x, y, anchor, style);
	}
	
	//	breaks text into lines no wider than horiz, keeping at most as many lines as fit into wrapType
	static final byte[] wrapText(byte[] text, int level, int horiz, int wrapType){
		// Uses font 1: its metrics give kerning, line spacing and space width. wrapType divided by
		// the line spacing is the maximum number of lines kept.
		short[] charMap = charMapTables[1];
		short[] arr = charMetrics[1];
		int lineWidth = 0;
		int digitCount = 0;
		glyphCursor.setFrame(0);
		int width = wrapType / arr[1];
		byte[] dst = new byte[256];
		int len;
		// Sized to leave room for the newlines inserted at wrap points.
		byte[] wrapped = new byte[len = text.length + text.length / (horiz / (arr[1] - 1))];
		int count = 0;
		int textWidth = 0;
		int spaceWidth = 0;
		int start = 0;
		int end = 0;

		for (int i = 0; i < text.length; i++){
			int j = i;

			// Measures a run of spaces, then the following word, each as a width; characters
			// outside the map add nothing.
			if (i < text.length && text[j] == 32){
				spaceWidth = 0;
				for (; j < text.length && text[j] == 32; j++)
					spaceWidth += arr[2];
			}

			if (j < text.length && text[j] != 32 && text[j] != 10){
				textWidth = 0;
				start = j;
				for (; j < text.length && text[j] != 32 && text[j] != 10; j++){
					if ((text[j] & 0xFF) < charMap.length){
						glyphCursor.setAnimation(charMap[text[j] & 0xFF]);
						textWidth += glyphCursor.width + arr[0];
					}
				}
			}

			// If the spaces and word fit on the current line, they are copied into dst and i jumps
			// past them.
			if (textWidth + spaceWidth + lineWidth <= horiz){
				lineWidth += textWidth + spaceWidth;
				textWidth = 0;
				spaceWidth = 0;
				int k = i;
				while (k < j){
					dst[end] = text[k];
					k++;
					end++;
				}
				if (j < text.length)
					i = j - 1;
			}
			// A line is flushed when the next word overflows, the text ends or a newline is
			// reached.
			if (textWidth + spaceWidth + lineWidth > horiz || j == text.length || text[j] == 10){
				if (end != 0){
					//	add the line to the text array
					for (int k = 0; dst[k] != 0; k++)
						wrapped[count++] = dst[k];
					//	clear the line storage
					for (int k = 0; k < 256; k++)
						dst[k] = 0;
					// On overflow, scanning restarts at the word that did not fit; the loop's
					// increment makes start - 1 land on start.
					i = (textWidth + spaceWidth + lineWidth > horiz) ? start - 1 : j;
					textWidth	= 0;
					spaceWidth	= 0;
					end			= 0;
				} else
					i = j;
				// A newline separates lines but is not added after the last one.
				if (i != text.length)
					wrapped[count++] = 10;

				lineWidth = 0;
				// Stops once the line count reaches the number of lines that fit, dropping the
				// remaining text.
				if (++digitCount == width)
					break;
			}
		}

		// Returns a copy trimmed to the bytes actually written.
		byte[] fWrapped = new byte[count];
		System.arraycopy(wrapped, 0, fWrapped, 0, count);
		return fWrapped;
	}

}
