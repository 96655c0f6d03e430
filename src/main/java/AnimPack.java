/**
 * Reads one entry of ANIM.pak into five tables: 6-byte sprite records, 4-byte part records, 5-byte
 * frame records, and two offset tables that group parts by frame record and frames by sequence.
 * Counts are read as shorts but used as unsigned 16-bit values, and animId is set only after every
 * table is read; release returns animId to -1 and drops the tables.
 */
public final class AnimPack	{
	public int animId=-1;
	public short spriteCount;
	public byte[] spriteData=null;
	public short partCount;
	public byte[] partData=null;
	public short offsetCount;
	public short[] spriteOffsets=null;
	public short tableCount;
	public byte[] frameData=null;
	public short frameOffsetCount;
	public short[] frameOffsets=null;

	public AnimPack(int animIndex) {
		if(animIndex != -1)
			loadAnim(animIndex);
	}

	public final void release()	{
		animId = -1;
		spriteCount = -1;
		spriteData = null;
		partCount = -1;
		partData = null;
		offsetCount = -1;
		spriteOffsets = null;
		tableCount = -1;
		frameData = null;
		frameOffsetCount = -1;
		frameOffsets = null;
	}

	public final boolean loadAnim(int animIndex)	{
		Game.openResource("/ANIM.pak");
		Game.seekEntry(animIndex);
		try {
			spriteCount = Game.readShort();
			spriteData = new byte[(spriteCount&0xFFFF)*6];
			if(Game.readBytes(spriteData, (spriteCount&0xFFFF)*6) != (spriteCount&0xFFFF)*6)
				return false;
			partCount = Game.readShort();
			partData = new byte[(partCount&0xFFFF)*4];
			if(Game.readBytes(partData, (partCount&0xFFFF)*4) != (partCount&0xFFFF)*4)
				return false;
			offsetCount = Game.readShort();
			// An offset table holds prefix sums of unsigned length bytes after a leading zero, so
			// entry i+1 minus entry i is the size of group i; lengths 3 then 2 give {0, 3, 5}.
			spriteOffsets = new short[(offsetCount&0xFFFF)+1];
			spriteOffsets[0] = 0;
			for(int i=1;i<(offsetCount&0xFFFF)+1;i++)
				spriteOffsets[i] = (short)((spriteOffsets[i-1]&0xFFFF)+Game.readUnsignedByte());
			tableCount = Game.readShort();
			frameData = new byte[(tableCount&0xFFFF)*5];
			if(Game.readBytes(frameData, (tableCount&0xFFFF)*5) != (tableCount&0xFFFF)*5)
				return false;
			frameOffsetCount = Game.readShort();
			frameOffsets = new short[(frameOffsetCount&0xFFFF)+1];
			frameOffsets[0] = 0;
			for(int i=1;i<(frameOffsetCount&0xFFFF)+1;i++)
				frameOffsets[i] = (short)((frameOffsets[i-1]&0xFFFF)+Game.readUnsignedByte());
			animId = animIndex;
			return true;
		} catch(Exception e)	{
			return false;
		}
	}
}
