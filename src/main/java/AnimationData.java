/**
 * Holds one animation resource read from ANIM.pak as five tables: 6-byte sprite records, 4-byte
 * node records, node-group start offsets, 5-byte sequence records and per-animation sequence start
 * offsets. load seeks to an entry and reads the tables in that fixed order, so the order must
 * match the file layout. AnimationPlayer indexes these arrays directly, and clear resets every
 * count to -1 and drops the arrays.
 */
public final class AnimationData {

	public short frameCount;
	public byte[] frameData = null;
	public short nodeCount;
	public byte[] nodeData = null;
	public short startCount;
	public short[] frameStarts = null;
	public short sequenceCount;
	public byte[] sequenceData = null;
	public short animCount;
	public short[] animStarts = null;

	/* ========== Constructor ========== */

	public AnimationData(int index) {
		// Index -1 skips loading, leaving counts at 0 and arrays null until load is called.
		if (index == -1) {
			return;
		}

		load(index);
	}

	/* ========== Clear ========== */

	public final void clear()
	{
		this.frameCount = -1;
		this.frameData = null;
		this.nodeCount = -1;
		this.nodeData = null;
		this.startCount = -1;
		this.frameStarts = null;
		this.sequenceCount = -1;
		this.sequenceData = null;
		this.animCount = -1;
		this.animStarts = null;
	}

	/* ========== Loading ========== */

	public final boolean load(int index)
	{
		GameEngine.openResource("/ANIM.pak");
		GameEngine.seekResource(index);

		try {
			this.frameCount = GameEngine.readShort();
			// Counts are read as signed shorts, and masking with 0xffff treats them as unsigned,
			// so a stored -1 means 65535 records.
			this.frameData = new byte[(this.frameCount & '\uffff') * 6];

			// A short read returns false, keeping the tables already read.
			if (GameEngine.readBytes(this.frameData, (this.frameCount & '\uffff') * 6) != (this.frameCount & '\uffff') * 6) {
				return false;
			}

			this.nodeCount = GameEngine.readShort();
			this.nodeData = new byte[(this.nodeCount & '\uffff') * 4];

			if (GameEngine.readBytes(this.nodeData, (this.nodeCount & '\uffff') * 4) != (this.nodeCount & '\uffff') * 4) {
				return false;
			}

			this.startCount = GameEngine.readShort();
			// One extra slot holds the end of the last group, so group k spans frameStarts[k] up
			// to frameStarts[k+1].
			this.frameStarts = new short[(this.startCount & '\uffff') + 1];
			this.frameStarts[0] = 0;

			// stored as deltas, accumulated into start offsets
			for (int i = 1; i < (this.startCount & '\uffff') + 1; i++) {
				// Deltas 3 and 2 give starts 0, 3, 5; sums above 65535 wrap when cast back to
				// short.
				this.frameStarts[i] = (short) ((this.frameStarts[i - 1] & '\uffff') + GameEngine.readUnsignedByte());
			}

			this.sequenceCount = GameEngine.readShort();
			this.sequenceData = new byte[(this.sequenceCount & '\uffff') * 5];

			if (GameEngine.readBytes(this.sequenceData, (this.sequenceCount & '\uffff') * 5) != (this.sequenceCount & '\uffff') * 5) {
				return false;
			}

			this.animCount = GameEngine.readShort();
			this.animStarts = new short[(this.animCount & '\uffff') + 1];
			this.animStarts[0] = 0;

			for (int i = 1; i < (this.animCount & '\uffff') + 1; i++) {
				this.animStarts[i] = (short) ((this.animStarts[i - 1] & '\uffff') + GameEngine.readUnsignedByte());
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
