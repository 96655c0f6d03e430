/*
 * Plays one sequence of a loaded AnimPack. setSequence picks a range of frames, loadFrame decodes
 * the current frame into a range of parts and a duration, and drawFrame draws those parts and
 * advances frames as time passes. data must be loaded first, and every method shares the cursor,
 * sprite and flag fields.
 */
import javax.microedition.lcdui.Image;

public final class AnimPlayer	
{
	public short sequenceIndex;
	public short loopIndex;
	public short frameIndex;
	public short firstEntry;
	public short entryEnd;
	public short entryCursor;
	public short spriteId;
	public short frameRecord;
	public short tickCount;
	public short durationLimit;
	public short flags;
	public short mirrorFlags;
	public AnimPack data = null;
	public Image frameImage;
	public boolean finished = false;
	public byte palette = 0;
	public boolean flipAllowed = true;
	public int frameTimer = 0, frameWidth, frameHeight; 
	public short frameLimit;
    
	/**
	 * Once the last frame's duration runs out, finished is set and later calls draw nothing.
	 */
	public final void drawFrame(int x, int y) {
		if(finished)
			return;
		entryCursor = firstEntry;
		while(entryCursor < entryEnd) {
			// The low 13 bits of a part's first two bytes, little-endian, pick its sprite; the top
			// three bits of the second byte are the part's own mirror bits.
			spriteId = (short)((data.partData[entryCursor * 4] & 0xFF) | ((data.partData[entryCursor * 4 + 1] & 0xFF ) << 8) & 8191);
			flags = (short)((data.frameData[frameIndex * 5 + 1] & 0xFF) >> 5);
			mirrorFlags = (short)((data.partData[ entryCursor * 4 + 1] & 0xFF) >> 5);
			int drawX = x + (data.frameData[frameIndex * 5 + 3]) + (data.partData[entryCursor * 4 + 2]);
			int drawY = y + (data.frameData[frameIndex * 5 + 4]) + (data.partData[entryCursor * 4 + 3]);
			// With flipAllowed false the frame's horizontal flip bit is inverted, so the whole
			// frame faces the other way.
			if(!flipAllowed)	{
				if((flags & 1) == 0)
					flags |= 1;
				else
					flags &= -2;
			}
			// Flipping mirrors the signed part offset about the frame offset and subtracts the
			// sprite width: frame x 10, part x 4 and width 6 draw at x+0 instead of x+14.
			if((flags & 1) != 0)	{
				drawX = x + (data.frameData[frameIndex * 5 + 3]) - (data.partData[entryCursor * 4 + 2]) - (data.spriteData[spriteId * 6 + 3] & 0xff);
				mirrorFlags ^= 1;
			}
			if((flags & 2) != 0)	{
				drawY = y + (data.frameData[frameIndex * 5 + 4]) - (data.partData[entryCursor * 4 + 3]) - (data.spriteData[spriteId * 6 + 4] & 0xff);
				mirrorFlags ^= 2;
			}
			// Only sprites whose first byte has its high bit set are drawn; the low 7 bits plus 22
			// pick the image set, and bytes 1 to 4 give the source x, y, width and height.
			if((data.spriteData[spriteId * 6] & 0xFF & 0x80) != 0)	{
				int shapeIndex = (data.spriteData[spriteId * 6] & 0xFF & 0x7F);
				shapeIndex += 22;
				frameImage = Game.frameImages[shapeIndex][palette];
				Game.drawClippedRegion(frameImage, (data.spriteData[spriteId * 6 + 1] & 0xFF), (data.spriteData[spriteId * 6 + 2] & 0xFF), (data.spriteData[spriteId * 6 + 3] & 0xFF), (data.spriteData[spriteId * 6 + 4] & 0xFF), Game.blockOrder[mirrorFlags],drawX, drawY, 20);
			}
			entryCursor++;
		}
		// advance the frame clock in 40-unit ticks
		frameTimer += Game.frameTime;
		// Only time above 40 makes a tick: 95 gives two ticks and keeps 15, while exactly 40 waits
		// for the next call.
		while(frameTimer > 40) {
			tickCount++;
			frameTimer -= 40;
		}
		if(durationLimit == -1)
			return;
		if(tickCount > durationLimit) {
			loopIndex++;
			frameIndex++;
			if(frameIndex < frameLimit)
				loadFrame(true);
			else {
				loopIndex--;
				frameIndex--;
				finished = true;
			}
		}
	}

	/**
	 * Sequence mcb spans frameOffsets[mcb] up to but not including frameOffsets[mcb + 1], so mcb
	 * must be below frameOffsetCount.
	 */
	public final void setSequence(int mcb)	{
		finished = false;
		sequenceIndex = (short)mcb;
		loopIndex = 0;
		frameIndex = (short)((data.frameOffsets[sequenceIndex] & 0xFFFF));
		frameLimit = (short)(data.frameOffsets[sequenceIndex + 1] & 0xFFFF);
		loadFrame(true);
	}

	public final void loadFrame(boolean reset) {
		frameRecord = (short)((data.frameData[frameIndex * 5] & 0xFF | ((data.frameData[frameIndex * 5 + 1] & 0xFF) << 8)) & 8191);
		// record 8191 jumps back to the frame given in the duration byte
		if(frameRecord == 8191) {
			loopIndex = (short)(data.frameData[frameIndex * 5 + 2] & 0xFF);
			// The target counts from the sequence's first frame and is decoded as an ordinary
			// frame.
			frameIndex = (short)((data.frameOffsets[sequenceIndex]&0xFFFF) + (data.frameData[frameIndex * 5+2]&0xFF));
			frameRecord = (short)(((data.frameData[frameIndex * 5] & 0xFF ) | ((data.frameData[frameIndex * 5 + 1] & 0xFF ) << 8) & 8191));
		}
		if(reset) {
			tickCount = 0;
			frameTimer = 0;
		}
		firstEntry = (short)((data.spriteOffsets[frameRecord] &0xFFFF));
		entryEnd = (short)((data.spriteOffsets[frameRecord + 1]&0xFFFF));
		// Read after any jump, so it is the target's duration; byte 10 becomes 5 and the frame
		// changes once tickCount reaches 6.
		durationLimit = (short)((data.frameData[frameIndex * 5 + 2] & 0xFF ));
		// a zero duration holds the frame indefinitely
		if((durationLimit) == 0)
			durationLimit = -1;
		else
			durationLimit /= 2;
	}

	public final void seekSequence(int i) {
		frameIndex = (short)((data.frameOffsets[sequenceIndex]&0xFFFF) + i);
		loadFrame(true);
	}

	public final void selectFrame(int i) {
		frameIndex = (short)((data.frameOffsets[sequenceIndex]&0xFFFF) + i);
		loadFrame(true);
		entryCursor = firstEntry;
		spriteId = (short)(((data.partData[entryCursor * 4] & 0xFF) | ((data.partData[entryCursor * 4 + 1] & 0xFF ) << 8)) & 8191);
		frameWidth = (short)(data.spriteData[spriteId * 6 + 3] & 0xFF);
		frameHeight = (short)(data.spriteData[spriteId * 6 + 4] & 0xFF);
	}

	/**
	 * Rewinds playback to the sequence's first frame and fills box with the x, y, width and height
	 * of its first part relative to the draw origin, using the frame's flip bits but not
	 * flipAllowed.
	 */
	public final void getFrameBox(int[] box)	{
		frameIndex = (short)((data.frameOffsets[sequenceIndex]&0xFFFF));
		loadFrame(true);
		entryCursor = firstEntry;
		spriteId = (short)(((data.partData[entryCursor * 4] & 0xFF) | ((data.partData[entryCursor * 4 + 1] & 0xFF) << 8)) & 8191);
		flags = (short)((data.frameData[frameIndex * 5 + 1] & 0xFF) >> 5);
		int x = (data.frameData[frameIndex * 5 + 3]) + (data.partData[entryCursor * 4 + 2]);
		int y = (data.frameData[frameIndex * 5 + 4]) + (data.partData[entryCursor * 4 + 3]);
		if((flags & 1) != 0)
			x = (data.frameData[frameIndex * 5 + 3]) - (data.partData[entryCursor * 4 + 2]) - (data.spriteData[spriteId * 6 + 3] & 0xFF);
		if((flags & 2) != 0)
			y = (data.frameData[frameIndex * 5 + 4]) - (data.partData[entryCursor * 4 + 3]) - (data.spriteData[spriteId * 6 + 4] & 0xFF);
		box[0] = x;
		box[1] = y;
		box[2] = (data.spriteData[spriteId * 6 + 3] & 0xFF);
		box[3] = (data.spriteData[spriteId * 6 + 4] & 0xFF);
	}

	public final int getFrameHeight()	{
		spriteId = (short)((((data.partData[firstEntry * 4] & 0xFF)) | (((data.partData[firstEntry * 4 + 1] & 0xFF)) << 8)) & 8191);
		return (int)((data.spriteData[spriteId * 6 + 4] & 0xFF));
	}
}
