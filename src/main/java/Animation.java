/**
 * Animation decodes a sprite's frames into tiles and plays one of its sequences by drawing through
 * GameCore. loadTiles counts the leading entries, decodes one or three frames for each, and can
 * then drop the source data. animate draws the current frame and advances it on a timer. setGroup
 * and setFrame restart that timer through resetTimer. Most methods switch the shared
 * GameCore.paletteIndex and put it back before returning.
 */
public final class Animation {
	public boolean loaded;
	public short [][][] tiles;
	public int layer;								// Layer para guardar las animaciones
	public short spriteId;
	public boolean ended, forward;
	public byte mode;
	public int ticks, frameDuration, group, frame, elapsed;
	
	public Animation() {
		loaded = false;
		tiles = null;
		layer = -1;
		spriteId = -1;
		ended = false;
		forward = true;
		mode = 0;
	}
	
	// Solo copia referencia de los frames
	public final void copyFrom(Animation l) {
		loaded = true;
		tiles = l.tiles;
		layer = l.layer;
	}
	
	public final void loadLayer(int i, int fromTiles, boolean mode, boolean precomputed) {
		// precomputed is ignored, and borrar and conservar are false, so this always allocates
		// fresh arrays and keeps the source data.
		loadTiles(i, fromTiles, mode, false, false);
	}
	
	public final void loadTiles(int ar, int fromTiles, boolean reverse, boolean borrar, boolean conservar) {
		int tilescount = 0;
		
		// Cuenta las entradas iniciales cuyos bits 6-7 valen cero
		for (int ii = 0; ii < GameCore.packIndex[ar]; ii++) {
			// Counting stops at the first entry with bits 6-7 set, so flags 0x00, 0x00, 0x40 give
			// two entries.
			if ((GameCore.glyphFlags[ar][ii] >> 6 & 3) == 0) {
				tilescount++;
			} else
				break;
		}
		
		loaded = true;
		if (!conservar)
			tiles = new short[tilescount][][];
		
		layer = fromTiles;
		int savedPaletteIndex = GameCore.paletteIndex;
		GameCore.paletteIndex = fromTiles;
		for (int ii = 0; ii < tilescount; ii++) {
			if (!conservar)
				tiles[ii] = new short[(reverse ? 2 : 0) + 1][];
			for (int ij = 0; ij < (reverse ? 2 : 0) + 1; ij++) {
				// With conservar the existing tiles arrays are reused and passed to decodeFrame,
				// so they must already have at least tilescount entries with the same slot count.
				if (conservar)
					tiles[ii][ij] = GameCore.decodeFrame((short) ar, ii, ij, false, tiles[ii][ij]);
				else
					tiles[ii][ij] = GameCore.decodeFrame((short) ar, ii, ij, true, null);
			}
		}
		GameCore.paletteIndex = savedPaletteIndex;
		if (borrar) { // Ya se cargo en memoria y se pidio borrar.
			GameCore.paletteTable[ar][fromTiles] = null;
			GameCore.pixelData[ar] = null;
			GameCore.pixelOffsets[ar] = null;
		}
	}
	
	public final void release() {
		loaded = false;
		layer = 0;
		if (tiles != null) {
			// Arrays shared through copyFrom are emptied here too, so the other Animation loses
			// its frames.
			for (int iz = 0; iz < tiles.length; iz++) {
				if (tiles[iz] != null) {
					for (int ij = 0; ij < tiles[iz].length; ij++) {
						tiles[iz][ij] = null;
					}
				}
				tiles[iz] = null;
			}
		}
		tiles = null;
		System.gc();
	}
	
	public final void advance(int xcenter, int ycenter) {
		animate(xcenter, ycenter, 0, false, -1);
	}

	public final void animate(int xcenter, int ycenter, int flip, boolean changelayer, int nextlayer) {
		int savedPaletteIndex = GameCore.paletteIndex;
		GameCore.paletteIndex = mode;
		if (spriteId >= 0 && spriteId < GameCore.packIndex.length) {
			int m;
			if (!forward)
				m = 0;
			else
				m = 1;
			
			GameCore.paletteIndex = mode;
			GameCore.currentSprite = this;
			GameCore.drawSpriteFrame(spriteId, group, frame, xcenter, ycenter, m, flip);
			GameCore.paletteIndex = 0;
			
			ticks++;
			elapsed++;
			// A -1 set by resetTimer for a zero duration keeps the frame fixed forever.
			if (frameDuration == -1) { GameCore.paletteIndex = savedPaletteIndex; return; }
			// The frame only advances after more than half of frameDuration calls. With
			// frameDuration 10 that is from ticks 6 on.
			if (ticks > (frameDuration) / 2) {
				int duration;
				// elapsed counts every call and is not tied to ticks. With a duration of 4, the
				// frame moves once elapsed reaches 4 and ticks is past the half mark.
				if ((duration = GameCore.getFrameDuration(spriteId, group, frame)) == 0 || duration > elapsed) { GameCore.paletteIndex = savedPaletteIndex; return; }
				elapsed = 0;
				// On the last frame of the sequence, ended is set and frame stays put.
				if (frame + 1 >= (GameCore.sequenceFrameCounts[spriteId][group] & 0xFF)) {
					ended = true;
				} else {
					frame++;
				}
			}
		}
		GameCore.paletteIndex = savedPaletteIndex;
	}
	
	public final void setGroup(int entry) {
		ended = false;
		group = entry;
		frame = 0;
		elapsed = 0;
		resetTimer();
	}
	
	public final void resetTimer() {
		ticks = 0;
		frameDuration = GameCore.getFrameDuration(spriteId, group, frame);
		if (frameDuration == 0) {
			frameDuration = -1;
		}
	}
	
	public final void setFrame(int nframe) {
		frame = nframe;
		resetTimer();
	}
}
