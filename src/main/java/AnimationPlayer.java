/*
 * Plays one animation from an AnimationData. setAnimation selects an animation's range of sequence
 * records, and loadFrame decodes the current record into a node range and a duration. drawFrame
 * then draws every node in that range and advances time in 40-unit ticks from GameEngine.timeStep.
 * Once the tick count passes the duration, it moves to the next record, following jump records,
 * until the range ends and finished is set. animData must be set and setAnimation called before
 * drawing, and each method overwrites the public fields as scratch state.
 */
import javax.microedition.lcdui.Image;

public final class AnimationPlayer {

	public AnimationData animData = null;
	public short spriteIndex;
	public short firstNode;
	public short lastNode;
	public short nodeId;
	public short nodeCursor;
	public short frameNumber;
	public short frameLimit;
	public short tick;
	/**
	 * Ticks the current record lasts, or -1 to hold it without advancing.
	 */
	public short duration;
	public short flags;
	public short mirrorFlags;
	public boolean finished = false;
	public short loopCount;
	public short animIndex;
	public byte palette = 0;
	public int frameWidth;
	public int frameHeight;
	public Image frameImage;
	// when false, the horizontal flip of every frame is inverted
	public boolean alternate = true;
	public int elapsed = 0;

	/* ========== Rendering ========== */

	public final void drawFrame(int baseX, int baseY)
	{
		if (this.finished) {
			return;
		}

		int drawX;
		int drawY;

		for (this.nodeCursor = this.firstNode; this.nodeCursor < this.lastNode; this.nodeCursor++) {
			// Node bytes 0 and 1 form a little-endian word whose low 13 bits pick a sprite record
			// and whose top 3 bits are mirror flags; bytes 2 and 3 are signed x and y offsets.
			this.spriteIndex = (short) ((this.animData.nodeData[this.nodeCursor * 4] & 255 | (this.animData.nodeData[this.nodeCursor * 4 + 1] & 255) << 8) & 8191);
			// The top 3 bits of sequence byte 1 are record-wide flags: bit 0 flips horizontally,
			// bit 1 vertically.
			this.flags = (short) ((this.animData.sequenceData[this.frameNumber * 5 + 1] & 255) >> 5);
			this.mirrorFlags = (short) ((this.animData.nodeData[this.nodeCursor * 4 + 1] & 255) >> 5);
			// Offsets are not masked, so they are sign-extended and can move the node left or up.
			drawX = baseX + this.animData.sequenceData[this.frameNumber * 5 + 3] + this.animData.nodeData[this.nodeCursor * 4 + 2];
			drawY = baseY + this.animData.sequenceData[this.frameNumber * 5 + 4] + this.animData.nodeData[this.nodeCursor * 4 + 3];

			if (!this.alternate) {
				if ((this.flags & 1) == 0) {
					this.flags = (short) (this.flags | 1);
				} else {
					this.flags &= -2;
				}
			}

			// A horizontal flip negates the node offset and subtracts the sprite width so the
			// image lands on the mirrored side; record x 10, node x 4, width 16 gives baseX-10
			// instead of baseX+14.
			if ((this.flags & 1) != 0) {
				drawX = baseX + this.animData.sequenceData[this.frameNumber * 5 + 3] - this.animData.nodeData[this.nodeCursor * 4 + 2]
						- (this.animData.frameData[this.spriteIndex * 6 + 3] & 255);
				this.mirrorFlags ^= 1;
			}

			if ((this.flags & 2) != 0) {
				drawY = baseY + this.animData.sequenceData[this.frameNumber * 5 + 4] - this.animData.nodeData[this.nodeCursor * 4 + 3]
						- (this.animData.frameData[this.spriteIndex * 6 + 4] & 255);
				this.mirrorFlags ^= 2;
			}

			// the high bit marks a sprite that has an image to draw
			if ((this.animData.frameData[this.spriteIndex * 6] & 255 & 128) != 0) {
				// The low 7 bits pick an image sheet, offset by 26 into GameEngine.frameImages,
				// and sprite bytes 1 to 4 are passed unsigned as source position and size.
				int imageIndex = this.animData.frameData[this.spriteIndex * 6] & 255 & 127;
				imageIndex += 26;
				this.frameImage = GameEngine.frameImages[imageIndex][this.palette];
				GameEngine.drawClippedRegion(this.frameImage, this.animData.frameData[this.spriteIndex * 6 + 1] & 255, this.animData.frameData[this.spriteIndex * 6 + 2] & 255,
						this.animData.frameData[this.spriteIndex * 6 + 3] & 255,
						this.animData.frameData[this.spriteIndex * 6 + 4] & 255, GameEngine.lookupOrder[this.mirrorFlags], drawX, drawY, 20);
			}
		}

		// Each 40 units of elapsed time add one tick and the rest carries over; elapsed 95 gives 2
		// ticks and leaves 15, and exactly 40 is not spent because the test is strict.
		for (this.elapsed += GameEngine.timeStep; this.elapsed > 40; this.elapsed -= 40) {
			this.tick++;
		}

		// At the end of the range, frameNumber and loopCount step back so the last record stays
		// current, and finished stops further drawing.
		if (this.duration != -1) {
			if (this.tick > this.duration) {
				this.loopCount++;
				this.frameNumber++;

				if (this.frameNumber < this.frameLimit) {
					loadFrame(true);
				} else {
					this.loopCount--;
					this.frameNumber--;
					this.finished = true;
				}

			}
		}
	}

	/* ========== State/Animation Control ========== */

	public final void setAnimation(int animIdx)
	{
		this.finished = false;
		this.animIndex = (short) animIdx;
		this.loopCount = 0;
		this.frameNumber = (short) (this.animData.animStarts[this.animIndex] & '\uffff');
		this.frameLimit = (short) (this.animData.animStarts[this.animIndex + 1] & '\uffff');
		loadFrame(true);
	}

	public final void loadFrame(boolean resetTick)
	{
		// Sequence bytes 0 and 1 give a 13-bit node-group index.
		this.nodeId = (short) ((this.animData.sequenceData[this.frameNumber * 5] & 255 | (this.animData.sequenceData[this.frameNumber * 5 + 1] & 255) << 8) & 8191);

		// 8191 marks a jump back to another frame of the same animation
		if (this.nodeId == 8191) {
			// For a jump, byte 2 is the target offset from the animation's first record and is
			// also stored in loopCount; the target record is then decoded in its place.
			this.loopCount = (short) (this.animData.sequenceData[this.frameNumber * 5 + 2] & 255);
			this.frameNumber = (short) ((this.animData.animStarts[this.animIndex] & '\uffff') + (this.animData.sequenceData[this.frameNumber * 5 + 2] & 255));
			this.nodeId = (short) ((this.animData.sequenceData[this.frameNumber * 5] & 255 | (this.animData.sequenceData[this.frameNumber * 5 + 1] & 255) << 8) & 8191);
		}

		if (resetTick) {
			this.tick = 0;
			this.elapsed = 0;
		}

		// The group index selects the half-open node range [firstNode, lastNode) from the prefix
		// offsets.
		this.firstNode = (short) (this.animData.frameStarts[this.nodeId] & '\uffff');
		this.lastNode = (short) (this.animData.frameStarts[this.nodeId + 1] & '\uffff');
		this.duration = (short) (this.animData.sequenceData[this.frameNumber * 5 + 2] & 255);

		// Byte 2 is in half-ticks: 0 means hold, and 7 becomes 3, so the record advances when tick
		// reaches 4.
		if (this.duration == 0) {
			this.duration = -1;
		} else {
			this.duration /= 2;
		}

	}

	/**
	 * Moves to a record by offset from the animation's first record and restarts its timing.
	 */
	public final void seekFrame(int offset)
	{
		this.frameNumber = (short) ((this.animData.animStarts[this.animIndex] & '\uffff') + offset);
		loadFrame(true);
	}

	/**
	 * Besides seeking, caches the size of the first node's sprite in frameWidth and frameHeight.
	 */
	public final void setFrameIndex(int frameOffset)
	{
		this.frameNumber = (short) ((this.animData.animStarts[this.animIndex] & '\uffff') + frameOffset);
		loadFrame(true);
		this.nodeCursor = this.firstNode;
		this.spriteIndex = (short) ((this.animData.nodeData[this.nodeCursor * 4] & 255 | (this.animData.nodeData[this.nodeCursor * 4 + 1] & 255) << 8) & 8191);
		this.frameWidth = (short) (this.animData.frameData[this.spriteIndex * 6 + 3] & 255);
		this.frameHeight = (short) (this.animData.frameData[this.spriteIndex * 6 + 4] & 255);
	}

	/**
	 * Rewinds to the animation's first record, then writes x, y, width and height of its first
	 * node's sprite relative to the draw origin, using drawFrame's flip arithmetic but ignoring
	 * alternate.
	 */
	public final void getFrameBounds(int[] bounds)
	{
		this.frameNumber = (short) (this.animData.animStarts[this.animIndex] & '\uffff');
		loadFrame(true);
		this.nodeCursor = this.firstNode;
		this.spriteIndex = (short) ((this.animData.nodeData[this.nodeCursor * 4] & 255 | (this.animData.nodeData[this.nodeCursor * 4 + 1] & 255) << 8) & 8191);
		this.flags = (short) ((this.animData.sequenceData[this.frameNumber * 5 + 1] & 255) >> 5);
		int boundsX = this.animData.sequenceData[this.frameNumber * 5 + 3] + this.animData.nodeData[this.nodeCursor * 4 + 2];
		int boundsY = this.animData.sequenceData[this.frameNumber * 5 + 4] + this.animData.nodeData[this.nodeCursor * 4 + 3];

		if ((this.flags & 1) != 0) {
			boundsX = this.animData.sequenceData[this.frameNumber * 5 + 3] - this.animData.nodeData[this.nodeCursor * 4 + 2]
					- (this.animData.frameData[this.spriteIndex * 6 + 3] & 255);
		}

		if ((this.flags & 2) != 0) {
			boundsY = this.animData.sequenceData[this.frameNumber * 5 + 4] - this.animData.nodeData[this.nodeCursor * 4 + 3]
					- (this.animData.frameData[this.spriteIndex * 6 + 4] & 255);
		}

		bounds[0] = boundsX;
		bounds[1] = boundsY;
		bounds[2] = this.animData.frameData[this.spriteIndex * 6 + 3] & 255;
		bounds[3] = this.animData.frameData[this.spriteIndex * 6 + 4] & 255;
	}

	/**
	 * Reads the first node's sprite height for the current record without moving the frame.
	 */
	public final int getFrameHeight()
	{
		this.spriteIndex = (short) ((this.animData.nodeData[this.firstNode * 4] & 255 | (this.animData.nodeData[this.firstNode * 4 + 1] & 255) << 8) & 8191);
		return this.animData.frameData[this.spriteIndex * 6 + 4] & 255;
	}
}
