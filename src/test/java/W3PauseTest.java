import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** W3 pause menu (46: resume, music, vibration, quit, exit) and its confirm (47), from a quick race. */
public class W3PauseTest {
	static int state() throws Exception {
		return Host.getInt("GameEngine", "hintKey");
	}

	static void raceStarts() throws Exception {
		Host.key(-5);
		Host.await("GameEngine", "hintKey", 45, 20000);
		Thread.sleep(300);
		Host.key(-5);
		Host.await("GameEngine", "hintKey", 44, 10000);
	}

	static void row(int row) throws Exception {
		for (int i = 0; i < 5 && Host.getInt("GameEngine", "cursor") != row; i++)
			Host.key(-2);
		assertEquals(row, Host.getInt("GameEngine", "cursor"));
	}

	@Test
	public void pauseResumeTogglesQuitAndExit() throws Exception {
		Host.w3MainMenu();
		raceStarts();

		// the host pauses the MIDlet: the race waits in the pause menu; resume comes back to it
		Host.pauseApp();
		assertEquals(46, state());
		Host.resumeApp();
		Host.key(-5);
		Host.await("GameEngine", "hintKey", 44, 3000);
		Thread.sleep(300);

		// the right soft key pauses; music and vibration switch with left/right and are saved at once
		Host.key(-7);
		Host.await("GameEngine", "hintKey", 46, 3000);
		row(1);
		Host.key(-4);
		assertEquals(false, Host.get("GameEngine", "hintsOn"));
		assertEquals("music off saved", 0, Host.record(1)[3]);
		row(2);
		Host.set("GameEngine", "hasTarget", false);
		Host.key(-4);
		assertEquals(true, Host.get("GameEngine", "hasTarget"));
		assertEquals("vibrates when switched on", true, Host.get("com.samsung.util.Vibration", "vibrating"));
		assertEquals("vibration on saved", 1, Host.record(1)[4]);

		// quit: "no" comes back, "yes" ends the race for the main menu
		row(3);
		Host.key(-5);
		assertEquals(47, state());
		Host.key(-2);
		Host.key(-5);
		assertEquals(46, state());
		row(3);
		Host.key(-5);
		Host.key(-5);
		Host.await("GameEngine", "hintKey", 8, 20000);

		// exit: "yes" ends the MIDlet
		raceStarts();
		Host.key(-7);
		row(4);
		Host.key(-5);
		Host.key(-2);
		Host.key(-5);
		Host.awaitDestroyed(5000);
		assertNotSame("destroyed", Host.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
