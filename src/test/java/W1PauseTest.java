import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** W1 pause menu (state 47) and its quit prompt (48), reached from a quick race. */
public class W1PauseTest {
	private static int state() throws Exception {
		return Host.getInt("Game", "currentStateId");
	}

	@Test
	public void hostPauseMenuTogglesResumeQuitRaceQuitGame() throws Exception {
		Host.w1MainMenu();
		List<Integer> vibrations = Host.vibrations();
		Host.key(-5);
		Host.await("Game", "currentStateId", 46, 10000);

		// the host pauses the MIDlet: the pause menu waits, unpainted, until the host resumes it
		Host.pauseApp();
		assertEquals(47, state());
		assertTrue((Boolean) Host.get("Game", "stateChanged"));
		Host.resumeApp();
		assertFalse((Boolean) Host.get("Game", "stateChanged"));

		// music and vibration switch with left/right and are saved at once
		Host.key(-2);
		Host.key(-4);
		assertEquals(0, Host.getInt("Game", "optionIndex"));
		Host.key(-2);
		Host.key(-4);
		assertFalse((Boolean) Host.get("Game", "paused"));
		Host.key(-4);
		assertTrue((Boolean) Host.get("Game", "paused"));
		assertEquals(Arrays.asList(400), vibrations);
		assertEquals(0, Host.record(1)[1]);
		assertEquals(1, Host.record(1)[2]);

		// resume returns to the race; fire pauses it again
		Host.key(-1);
		Host.key(-1);
		Host.key(-5);
		assertEquals(46, state());
		Host.key(-5);
		assertEquals(47, state());

		// quit race: "no" comes back to the pause menu, "yes" leaves the race for the main menu
		for (int i = 0; i < 3; i++)
			Host.key(-2);
		Host.key(-5);
		assertEquals(48, state());
		Host.key(-5);
		assertEquals(47, state());
		for (int i = 0; i < 3; i++)
			Host.key(-2);
		Host.key(-5);
		Host.key(-2);
		Host.key(-5);
		Host.await("Game", "currentStateId", 9, 5000);

		// quit game: "yes" ends the MIDlet
		Host.key(-5);
		Host.await("Game", "currentStateId", 46, 10000);
		Host.key(-5);
		for (int i = 0; i < 4; i++)
			Host.key(-2);
		Host.key(-5);
		Host.key(-2);
		Host.key(-5);
		assertEquals(-1, state());
		Host.awaitDestroyed(3000);
		assertNotSame("destroyed", Host.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
