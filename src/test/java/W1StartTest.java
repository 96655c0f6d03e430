import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** W1: GloftASP2 starts under MicroEmulator, paints, loads and boots to its main menu. */
public class W1StartTest {
	@Test
	public void bootsThroughSoundPromptAndTitleToMainMenu() throws Exception {
		Host.start("GloftASP2", "w1", 240, 320);
		long end = System.currentTimeMillis() + 20000;
		// blinkTimer counts painted frames; the first frames leave state 0 (settings loaded)
		while (Host.getInt("Game", "blinkTimer") < 10 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue("frames painted", Host.getInt("Game", "blinkTimer") >= 10);
		assertTrue("left the first state", Host.getInt("Game", "currentStateId") != 0);
		// loading, the splash, then the sound question: confirm "on"
		Host.await("Game", "currentStateId", 5, 20000);
		Host.key(-5);
		assertEquals("music on", 1, Host.getInt("Game", "optionIndex"));
		Host.await("Game", "currentStateId", 7, 5000);
		Host.key(-5);
		Host.await("Game", "currentStateId", 9, 5000);
	}
}
