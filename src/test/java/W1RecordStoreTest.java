import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** W1 record store: money, unlocks, owned parts and options survive a restart of the MIDlet. */
public class W1RecordStoreTest {
	@Test
	public void profileSurvivesRestart() throws Exception {
		Host.w1MainMenu();
		// the main menu's money key sequence 7 3 9 1 3 adds 10000 and saves
		Host.keys('7', '3', '9', '1', '3');
		assertEquals(10000, Host.getInt("Game", "money"));
		// what the menus' reload after a paid race runs: unlocks and parts that money reaches
		Host.invoke("Game", "checkUnlocks");
		int tracks = Host.getInt("Game", "cursorY");
		int[] owned = ((int[]) Host.get("Game", "bestTimes")).clone();
		assertEquals("a track unlocked", 3, tracks);
		assertEquals("level 1 of parts 1..7 owned", 0x3333333F, owned[0]);
		// options: mph, vibration off; back saves the whole profile
		for (int i = 0; i < 4; i++)
			Host.key(-2);
		Host.key(-5);
		Host.await("Game", "currentStateId", 23, 3000);
		Host.key(-4);
		Host.key(-2);
		Host.key(-2);
		Host.key(-4);
		Host.key(-6);
		Host.await("Game", "currentStateId", 9, 3000);
		// quit, start again
		for (int i = 0; i < 3; i++)
			Host.key(-2);
		Host.key(-5);
		Host.key(-2);
		Host.key(-5);
		Host.await("Game", "currentStateId", -1, 3000);
		Host.restart();
		Host.w1Boot();

		assertEquals(10000, Host.getInt("Game", "money"));
		assertEquals(tracks, Host.getInt("Game", "cursorY"));
		assertArrayEquals(owned, (int[]) Host.get("Game", "bestTimes"));
		assertFalse((Boolean) Host.get("Game", "useMetric"));
		assertFalse((Boolean) Host.get("Game", "paused"));
	}
}
