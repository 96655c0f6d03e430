/**
 * Draws one sprite animation through GameCanvas and advances its frames as it is drawn, so each
 * draw is also an animation tick. Call setSequence or setFrame after changing spriteId so the
 * cached duration and counters match. On the last frame, finished is set and the frame holds.
 */
public final class Sprite {

    public short spriteId;
    public int elapsed;
    public int ticks;
    public int frameDuration;
    public byte shade = 0;
    public int frame;
    public boolean unmirrored;
public boolean finished;
    public int sequence;

    public Sprite() {
        this.spriteId = -1;
        this.finished = false;
        this.unmirrored = true;
    }

    public final void draw(int x, int y) {
        drawFrame(x, y, 0, false, -1);
    }

    public final void drawFrame(int x, int y, int rotation, boolean mirror, int extra) {
        // An out-of-range id draws nothing and leaves every counter unchanged.
        if (spriteId < 0 || spriteId >= GameCanvas.sprites.length) {
            return;
        }
        boolean flip = !unmirrored;
        // The shade applies only to this draw and is cleared afterwards, so later draws are
        // unaffected.
        GameCanvas.drawShade = shade;
        GameCanvas.drawSprite(spriteId, GameCanvas.graphics, sequence, frame, x, y, flip ? 1 : 0, rotation);
        GameCanvas.drawShade = 0;
        
        ticks++;
        elapsed++;

        // Advance the animation once half the frame time has passed and the frame's duration is reached
        if (frameDuration != -1 && ticks > (frameDuration >> 1)) {
            int duration = GameCanvas.getFrameDuration(spriteId, sequence, frame);

            // With a duration of 6, the frame advances on the draw where elapsed reaches 6. A
            // duration of 0 stops it from ever advancing.
            if(duration == 0 || duration > elapsed) {
                return;
            }

            elapsed = 0;

            // Frame counts are read as unsigned bytes. Because ticks is not reset here, the gate
            // above stays open for later frames.
            if (frame + 1 < (GameCanvas.sequenceFrameCounts[spriteId][sequence] & 255)) {
                frame++;
            } else {
            	finished = true;
            }
        }
    }

    public final void setSequence(int anim) {
        this.finished = false;
        this.sequence = anim;
        this.frame = 0;
        this.elapsed = 0;
        resetTimer();
    }

    public final void resetTimer() {
        this.ticks = 0;
        this.frameDuration = GameCanvas.getFrameDuration(this.spriteId, sequence, frame);

        // A duration of 0 becomes -1, which makes drawFrame skip advancing for this frame.
        if (frameDuration == 0) {
            frameDuration = -1;
        }
    }

    public final void setFrame(int frame) {
        this.frame = frame;
        resetTimer();
    }
}
