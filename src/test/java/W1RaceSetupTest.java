import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/** W1 race setup: mode list (locked modes refused), prize list, track list with its banner slide, quick race. */
public class W1RaceSetupTest {
	@Test
	public void picksModePrizeTrackAndQuickRace() throws Exception {
		Host.w1MainMenu();
		Host.key(-2);
		Host.key(-5);
		Host.await("Game", "currentStateId", 11, 2000);
		// two of the four modes are open: up from the first wraps to the second, not the fourth
		assertEquals(2, Host.getInt("Game", "cameraX2"));
		Host.key(-1);
		assertEquals(1, Host.getInt("Game", "selectedItem"));
		// mode 1 draws an open track and asks for the stake; the third stake leads to the cars
		Host.key(-5);
		Host.await("Game", "currentStateId", 21, 2000);
		assertEquals(1, Host.getInt("Game", "stateFlags", 2));
		assertTrue(Host.getInt("Game", "stateFlags", 1) < Host.getInt("Game", "cursorY"));
		Host.key(-2);
		Host.key(-2);
		Host.key(-5);
		Host.await("Game", "currentStateId", 13, 2000);
		assertEquals(2, Host.getInt("Game", "stateFlags", 3));
		Host.key(-6);
		Host.await("Game", "currentStateId", 21, 2000);
		Host.key(-6);
		Host.await("Game", "currentStateId", 11, 2000);

		// mode 0 opens the six tracks, two of them open
		Host.key(-1);
		Host.key(-5);
		Host.await("Game", "currentStateId", 19, 2000);
		assertEquals(0, Host.getInt("Game", "stateFlags", 2));
		// a tap beside the list (on the banner) changes nothing: no slide starts
		Host.tap(120, 30);
		Host.await("Game", "cacheWidth", -1, 1000);
		// a move slides to the next banner: its icon sprite is loaded, the previous one freed
		Host.key(-2);
		assertEquals(1, Host.getInt("Game", "selectedItem"));
		Object[] frames = (Object[]) Host.get("Game", "frameImages");
		assertNotNull(Array.get(frames[27], 0));
		assertNull(Array.get(frames[26], 0));
		// the third track is locked: confirm is refused
		Host.key(-2);
		Host.key(-5);
		assertEquals(19, Host.getInt("Game", "currentStateId"));
		Host.key(-1);
		Host.key(-5);
		Host.await("Game", "currentStateId", 13, 2000);
		assertEquals(1, Host.getInt("Game", "stateFlags", 1));
		Host.key(-6);
		Host.await("Game", "currentStateId", 19, 2000);
		Host.key(-6);
		Host.await("Game", "currentStateId", 11, 2000);
		Host.key(-6);
		Host.await("Game", "currentStateId", 9, 2000);

		// quick race: mode 0 with an open car and track, straight to the race loading
		Host.key(-1);
		Host.key(-5);
		long end = System.currentTimeMillis() + 3000;
		while (Host.getInt("Game", "currentStateId") < 42 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(Host.getInt("Game", "currentStateId") >= 42);
		assertEquals(0, Host.getInt("Game", "stateFlags", 2));
		assertTrue(Host.getInt("Game", "stateFlags", 0) < Host.getInt("Game", "cursorX"));
		assertTrue(Host.getInt("Game", "stateFlags", 1) < Host.getInt("Game", "cursorY"));
	}
}
