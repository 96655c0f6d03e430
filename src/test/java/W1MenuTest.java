import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** W1 main menu: eight entries, confirm and back through the screen history, and the key cheat. */
public class W1MenuTest {
	@Test
	public void movesOpensGoesBackAndTakesTheCheat() throws Exception {
		Host.w1MainMenu();
		assertEquals(0, Host.getInt("Game", "selectedItem"));
		// the new badge beside entry 3 (promotion not yet visited) shows and hides every 500 ms
		int shown = 0, hidden = 0;
		for (int i = 0; i < 60; i++, Thread.sleep(20)) {
			if ((Boolean) Host.get("Game", "splashDone"))
				hidden++;
			else
				shown++;
		}
		assertTrue("badge hidden " + hidden + " of 60", hidden > 10 && shown > 10);
		// up from the first entry wraps to the eighth, down comes back
		Host.key(-1);
		assertEquals(7, Host.getInt("Game", "selectedItem"));
		Host.key(-2);
		Host.key(-2);
		assertEquals(1, Host.getInt("Game", "selectedItem"));
		// entry 1 opens the mode list on top of the menu; back returns to the menu on entry 1
		Host.key(-5);
		Host.await("Game", "currentStateId", 11, 2000);
		assertEquals(1, Host.getInt("Game", "stackDepth"));
		assertEquals(10, Host.getInt("Game", "stateStack", 1));
		Host.key(-6);
		Host.await("Game", "currentStateId", 9, 2000);
		assertEquals(0, Host.getInt("Game", "stackDepth"));
		assertEquals(1, Host.getInt("Game", "selectedItem"));

		// 7 3 9 1 then 3: 10,000 more money, saved in bytes 90..93 of the record
		Host.keys('7', '3', '9', '1', '3');
		assertEquals(10000, Host.getInt("Game", "money"));
		assertEquals(10000, Host.intAt(Host.record(1), 90));
		// 7 3 9 1 then 1: money 10,000,000, six cars, six tracks, four modes, every part level;
		// this one turns saving off, so the record keeps the earlier money
		Host.keys('7', '3', '9', '1', '1');
		assertEquals(10000000, Host.getInt("Game", "money"));
		assertEquals(6, Host.getInt("Game", "cursorX"));
		assertEquals(6, Host.getInt("Game", "cursorY"));
		assertEquals(4, Host.getInt("Game", "cameraX2"));
		for (int car = 0; car < 6; car++)
			assertEquals(-1, Host.getInt("Game", "bestTimes", car));
		assertEquals(10000, Host.intAt(Host.record(1), 90));
		assertEquals(9, Host.getInt("Game", "currentStateId"));
	}
}
