import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** W2 main menu: seven entries, confirm (fire or left soft key) and back (right soft key), the key cheat. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class W2MenuTest {
	@BeforeClass
	public static void boot() throws Exception {
		Host.w2MainMenu();
	}

	static int cursor() throws Exception {
		return Host.getInt("GameCore", "selection");
	}

	@Test
	public void a_movesWrapsOpensAndGoesBack() throws Exception {
		assertEquals(0, cursor());
		Host.key(-2);
		assertEquals(1, cursor());
		Host.key(-1);
		Host.key(-1);
		assertEquals("wraps to the last of 7", 6, cursor());
		Host.key(-2);
		Host.key(-2);
		// the left soft key confirms: entry 1 opens the mode list
		Host.key(-6);
		Host.w2At(10);
		// the right soft key goes back, to the entry it came from
		Host.key(-7);
		Host.w2At(8);
		assertEquals(1, cursor());
	}

	@Test
	public void b_keyCheat() throws Exception {
		// 1, 3, 3, 1 and then 1: money and everything unlocked
		Host.keys(49, 51, 51, 49, 49);
		assertEquals(10000000, Host.getInt("GameCore", "money"));
		assertEquals(10, Host.getInt("GameCore", "unlockedCars"));
		assertEquals(8, Host.getInt("GameCore", "unlockedStages"));
		assertEquals(4, Host.getInt("GameCore", "frameCounterOptions"));
		// the same sequence ending in 3 adds 10,000
		Host.keys(49, 51, 51, 49, 51);
		assertEquals(10010000, Host.getInt("GameCore", "money"));
	}
}
