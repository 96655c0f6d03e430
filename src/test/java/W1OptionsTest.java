import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** W1 options (main menu entry 4, states 22/23): units, music, vibration; back saves to the record store. */
public class W1OptionsTest {
	@Test
	public void switchesEachRowAndSavesOnBack() throws Exception {
		Host.w1MainMenu();
		List<Integer> vibrations = Host.vibrations();
		for (int i = 0; i < 4; i++)
			Host.key(-2);
		Host.key(-5);
		Host.await("Game", "currentStateId", 23, 3000);

		// row 0: units, km/h -> mph
		assertTrue((Boolean) Host.get("Game", "useMetric"));
		Host.key(-4);
		assertFalse((Boolean) Host.get("Game", "useMetric"));
		// row 1: music on -> off
		Host.key(-2);
		Host.key(-4);
		assertEquals(0, Host.getInt("Game", "optionIndex"));
		// row 2: vibration on -> off (still), -> on (vibrates 400 ms), -> off
		Host.key(-2);
		Host.key(-4);
		assertFalse((Boolean) Host.get("Game", "paused"));
		assertEquals(Arrays.asList(), vibrations);
		Host.key(-3);
		assertTrue((Boolean) Host.get("Game", "paused"));
		assertEquals(Arrays.asList(400), vibrations);
		Host.key(-4);
		assertFalse((Boolean) Host.get("Game", "paused"));
		assertEquals(1, vibrations.size());

		// back: the main menu on entry 4, and the record holds units, music, vibration (bytes 0..2)
		Host.key(-6);
		Host.await("Game", "currentStateId", 9, 3000);
		assertEquals(4, Host.getInt("Game", "selectedItem"));
		assertArrayEquals(new byte[] { 0, 0, 0 }, Arrays.copyOf(Host.record(1), 3));
	}
}
