import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** W2: cMIDlet starts GameCore under MicroEmulator; it paints and leaves its first state. */
public class W2StartTest {
	@Test
	public void paintsAndLeavesTheFirstState() throws Exception {
		Host.start("cMIDlet", "w2", 176, 208);
		long end = System.currentTimeMillis() + 20000;
		// flags counts the frames that update() has run; state 0 is initGame
		while (Host.getInt("GameCore", "flags") < 10 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue("frames painted", Host.getInt("GameCore", "flags") >= 10);
		assertTrue("left the first state", Host.getInt("GameCore", "gameState") != 0);
	}
}
