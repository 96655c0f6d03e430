import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** W3 options (entry 3, saved on back), help (entry 4, nine pages), about (entry 5) and exit (entry 9). */
public class W3InfoTest {
	static int cursor() throws Exception {
		return Host.getInt("GameEngine", "cursor");
	}

	static void choose(int entry) throws Exception {
		for (int i = 0; i < 10 && cursor() != entry; i++)
			Host.key(-2);
		assertEquals(entry, cursor());
		Host.key(-5);
	}

	@Test
	public void optionsHelpAboutAndExit() throws Exception {
		Host.w3MainMenu();

		// options: units, music, vibration switch with right; the language row (variant 0) only redraws; back saves
		choose(3);
		Host.await("GameEngine", "hintKey", 22, 3000);
		boolean metric = (Boolean) Host.get("GameEngine", "useMetric");
		boolean vibration = (Boolean) Host.get("GameEngine", "hasTarget");
		Host.key(-4);
		Host.key(-2);
		Host.key(-4);
		Host.key(-2);
		Host.key(-4);
		Host.key(-2);
		Host.key(-4);
		assertEquals(0, Host.getInt("GameEngine", "pakOffset"));
		assertEquals(22, Host.getInt("GameEngine", "hintKey"));
		Host.key(-7);
		Host.await("GameEngine", "hintKey", 8, 3000);
		byte[] saved = Host.record(1);
		assertEquals("units saved", metric ? 0 : 1, saved[2]);
		assertEquals("music off saved", 0, saved[3]);
		assertEquals("vibration saved", vibration ? 0 : 1, saved[4]);

		// help: loads, nine pages, left and right stop at the ends; back reloads the menus on entry 4
		choose(4);
		Host.await("GameEngine", "hintKey", 36, 10000);
		for (int i = 0; i < 9; i++)
			Host.key(-4);
		assertEquals(8, cursor());
		Host.key(-3);
		assertEquals(7, cursor());
		Host.key(-7);
		Host.await("GameEngine", "hintKey", 8, 10000);
		assertEquals(4, cursor());

		// about: line 1 carries the .jad's MIDlet-Version; back
		choose(5);
		Host.await("GameEngine", "hintKey", 38, 3000);
		assertEquals("1 1.0.0", ((String[]) Host.get("GameEngine", "infoLines"))[1]);
		Host.key(-7);
		Host.await("GameEngine", "hintKey", 8, 3000);

		// exit: "no" returns to the menu, "yes" ends the MIDlet
		choose(9);
		Host.await("GameEngine", "hintKey", 39, 3000);
		Host.key(-5);
		Host.await("GameEngine", "hintKey", 8, 3000);
		choose(9);
		Host.key(-2);
		Host.key(-5);
		Host.awaitDestroyed(5000);
		assertNotSame("destroyed", Host.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
