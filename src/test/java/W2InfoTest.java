import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** W2 options (entry 3, saved on back), help (entry 4, nine pages), credits (entry 5) and exit (entry 6). */
public class W2InfoTest {
	static int cursor() throws Exception {
		return Host.getInt("GameCore", "selection");
	}


	@Test
	public void optionsHelpCreditsAndExit() throws Exception {
		Host.w2MainMenu();
		assertEquals("sound on: volume 1", 1, Host.getInt("GameCore", "cameraY"));

		// options: row 0 switches km/h and mph, row 1 steps the volume 0..3; back saves
		Host.w2Choose(3);
		Host.w2At(22);
		Host.key(-5);
		assertEquals(false, Host.get("GameCore", "altLabelMode"));
		Host.key(-2);
		Host.key(-4);
		Host.key(-4);
		assertEquals(3, Host.getInt("GameCore", "cameraY"));
		Host.key(-4);
		assertEquals("wraps", 0, Host.getInt("GameCore", "cameraY"));
		Host.key(-3);
		Host.key(-7);
		Host.w2At(8);
		byte[] saved = Host.record(1);
		assertEquals("mph saved", 0, saved[0]);
		assertEquals("volume saved", 3, saved[1]);

		// help: loads, then nine pages, left and right stop at the ends; back reloads the menus
		Host.w2Choose(4);
		Host.w2At(36);
		assertEquals(0, cursor());
		for (int i = 0; i < 9; i++)
			Host.key(-4);
		assertEquals(8, cursor());
		Host.key(-3);
		assertEquals(7, cursor());
		Host.key(-7);
		Host.w2At(8);
		assertEquals(4, cursor());

		// credits: line 1 carries the .jad's MIDlet-Version; back
		Host.w2Choose(5);
		Host.w2At(38);
		assertEquals("1 1.0.0", ((String[]) Host.get("GameCore", "itemNames"))[1]);
		Host.key(-7);
		Host.w2At(8);

		// exit: "no" returns to the menu, "yes" ends the MIDlet through destroyApp
		Host.w2Choose(6);
		Host.w2At(39);
		Host.key(-5);
		Host.w2At(8);
		Host.w2Choose(6);
		Host.w2At(39);
		Host.key(-2);
		Host.key(-5);
		Host.awaitDestroyed(5000);
		assertNotSame("destroyed", Host.midlet, MIDletBridge.getCurrentMIDlet());
		assertTrue(Host.getInt("GameCore", "gameState") == -1);
	}
}
