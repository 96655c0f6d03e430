import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** W3: GameMIDlet starts GameEngine under MicroEmulator; it paints and leaves its first state. */
public class W3StartTest {
	@Test
	public void paintsAndLeavesTheFirstState() throws Exception {
		Host.start("GameMIDlet", "w3", 128, 160);
		long end = System.currentTimeMillis() + 20000;
		// frameCounter counts the frames that GameLoop.update() has run; hintKey 0 is the splash
		while (Host.getInt("GameEngine", "frameCounter") < 10 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue("frames painted", Host.getInt("GameEngine", "frameCounter") >= 10);
		assertTrue("left the first state", Host.getInt("GameEngine", "hintKey") != 0);
	}
}
