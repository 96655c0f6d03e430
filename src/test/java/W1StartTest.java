import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** W1: GloftASP2 starts under MicroEmulator and its Game canvas paints frames. */
public class W1StartTest {
	@Test
	public void gamePaintsItsFirstFrames() throws Exception {
		Host.start("GloftASP2", "w1", 240, 320);
		long end = System.currentTimeMillis() + 20000;
		// blinkTimer counts painted frames; the first frames leave state 0 (settings loaded)
		while (Host.getInt("Game", "blinkTimer") < 10 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue("frames painted", Host.getInt("Game", "blinkTimer") >= 10);
		assertTrue("left the first state", Host.getInt("Game", "currentStateId") != 0);
	}
}
