import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** W2 pause menu of a race (right soft key or the host's pause): resume, volume, quit race with its prompt, exit. */
public class W2PauseTest {
	static int cursor() throws Exception {
		return Host.getInt("GameCore", "selection");
	}

	@Test
	public void pauseResumeVolumeQuitAndExit() throws Exception {
		Host.w2MainMenu();
		Host.key(-5);
		Host.await("GameCore", "gameState", 44, 30000);
		Thread.sleep(1000);
		// the right soft key pauses; entry 0 resumes
		Host.key(-7);
		Host.await("GameCore", "gameState", 46, 3000);
		Host.key(-5);
		Host.await("GameCore", "gameState", 44, 3000);
		// the host pauses the MIDlet: the race waits in the pause menu, muted, until it resumes
		Host.pauseApp();
		assertEquals(46, Host.getInt("GameCore", "gameState"));
		assertEquals(true, Host.get("GameCore", "muted"));
		Host.resumeApp();
		Thread.sleep(300);
		assertEquals(false, Host.get("GameCore", "muted"));
		assertEquals(46, Host.getInt("GameCore", "gameState"));
		// entry 1 steps the volume
		int volume = Host.getInt("GameCore", "cameraY");
		Host.key(-2);
		Host.key(-4);
		assertEquals((volume + 1) % 4, Host.getInt("GameCore", "cameraY"));
		// entry 2 quits the race after its prompt: "no" returns to the pause menu, "yes" to the menus
		Host.key(-2);
		assertEquals(2, cursor());
		Host.key(-5);
		Host.await("GameCore", "gameState", 47, 3000);
		Host.key(-2);
		Host.key(-5);
		Host.await("GameCore", "gameState", 46, 3000);
		Host.key(-2);
		Host.key(-2);
		Host.key(-5);
		Host.await("GameCore", "gameState", 47, 3000);
		Host.key(-5);
		Host.w2At(8);
		// back in a race, entry 3 exits the game after its prompt
		Host.key(-5);
		Host.await("GameCore", "gameState", 44, 30000);
		Thread.sleep(500);
		Host.key(-7);
		Host.await("GameCore", "gameState", 46, 3000);
		for (int i = 0; i < 3; i++)
			Host.key(-2);
		Host.key(-5);
		Host.await("GameCore", "gameState", 47, 3000);
		Host.key(-2);
		Host.key(-5);
		Host.awaitDestroyed(5000);
		assertNotSame("destroyed", Host.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
