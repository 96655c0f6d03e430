import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** W1 help (main menu entry 5), credits (entry 6) and the quit prompt (entry 7). */
public class W1InfoTest {
	@Test
	public void helpPagesCreditsScrollAndQuit() throws Exception {
		Host.w1MainMenu();

		// help: nine pages, right stops at the last, left steps back; back reloads the menus on entry 5
		for (int i = 0; i < 5; i++)
			Host.key(-2);
		Host.key(-5);
		Host.await("Game", "currentStateId", 37, 5000);
		assertEquals(0, Host.getInt("Game", "selectedItem"));
		for (int i = 0; i < 9; i++)
			Host.key(-4);
		assertEquals(8, Host.getInt("Game", "selectedItem"));
		Host.key(-3);
		assertEquals(7, Host.getInt("Game", "selectedItem"));
		Host.key(-6);
		Host.await("Game", "currentStateId", 9, 5000);
		assertEquals(5, Host.getInt("Game", "selectedItem"));

		// credits: the second line carries the .jad's MIDlet-Version; the lines move up; back
		Host.key(-2);
		Host.key(-5);
		Host.await("Game", "currentStateId", 39, 3000);
		assertEquals("1 1.0.0", ((String[]) Host.get("Game", "labels"))[1]);
		int y = ((int[]) Host.get("Game", "headerValues"))[0];
		Thread.sleep(300);
		assertTrue("scrolls", ((int[]) Host.get("Game", "headerValues"))[0] < y);
		Host.key(-6);
		Host.await("Game", "currentStateId", 9, 3000);
		assertEquals(6, Host.getInt("Game", "selectedItem"));

		// quit: "no" returns to the menu; "yes" ends the MIDlet through destroyApp
		Host.key(-2);
		Host.key(-5);
		Host.await("Game", "currentStateId", 40, 3000);
		Host.key(-5);
		Host.await("Game", "currentStateId", 9, 3000);
		Host.key(-5);
		Host.await("Game", "currentStateId", 40, 3000);
		Host.key(-2);
		Host.key(-5);
		Host.await("Game", "currentStateId", -1, 3000);
		Host.awaitDestroyed(3000);
		assertNotSame("destroyed", Host.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
