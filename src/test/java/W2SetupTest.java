import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * W2 race setup from the main menu: modes (locked ones out of reach), stages (a locked one
 * refused), the prize tier of mode 1, the car list (a locked car refused, colours), the car menu and
 * the upgrades, whose levels are owned by money.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class W2SetupTest {
	@BeforeClass
	public static void boot() throws Exception {
		Host.w2MainMenu();
	}

	static int cursor() throws Exception {
		return Host.getInt("GameCore", "selection");
	}

	/** On a list: down to the entry, then confirm. */

	static int state() throws Exception {
		return Host.getInt("GameCore", "gameState");
	}

	@Test
	public void a_modesStagesCarsAndCarMenu() throws Exception {
		Host.w2Choose(1);
		Host.w2At(10);
		// two of the four modes are open: the cursor wraps over those two
		Host.key(-2);
		assertEquals(1, cursor());
		Host.key(-2);
		assertEquals(0, cursor());
		Host.key(-5);
		Host.w2At(18);
		assertEquals(0, Host.getInt("GameCore", "playerState", 2));
		// eight stages, two open: the third is refused
		Host.key(-2);
		Host.key(-2);
		assertEquals(2, cursor());
		Host.key(-5);
		assertEquals(18, state());
		Host.key(-1);
		Host.key(-5);
		Host.w2At(12);
		assertEquals(1, Host.getInt("GameCore", "playerState", 1));
		// ten cars, three open: right to car 3 (locked) is shown but refused
		Host.key(-4);
		assertEquals(1, cursor());
		assertEquals(1, Host.getInt("GameCore", "playerState", 0));
		Host.key(-4);
		Host.key(-4);
		assertEquals(3, cursor());
		Host.key(-5);
		assertEquals(12, state());
		Host.key(-3);
		// the colour of car 2
		Host.key(-2);
		assertEquals(1, Host.getInt("GameCore", "playerState", 4));
		Host.key(-5);
		Host.w2At(14);
		assertEquals(2, Host.getInt("GameCore", "playerState", 0));
		// the car menu: entry 0 the upgrades, back to it
		Host.key(-5);
		Host.w2At(16);
		Host.key(-7);
		Host.w2At(14);
		// back through the car list, the stages and the modes to the main menu
		for (int s : new int[] { 12, 18, 10, 8 }) {
			Host.key(-7);
			Host.w2At(s);
		}
	}

	@Test
	public void b_prizeTierOfMode1() throws Exception {
		Host.w2Choose(1);
		Host.w2At(10);
		Host.w2Choose(1);
		Host.w2At(20);
		assertEquals(1, Host.getInt("GameCore", "playerState", 2));
		assertTrue("a random open stage", Host.getInt("GameCore", "playerState", 1) < 2);
		Host.key(-2);
		Host.key(-2);
		assertEquals(2, cursor());
		Host.key(-5);
		Host.w2At(12);
		assertEquals(2, Host.getInt("GameCore", "playerState", 3));
		for (int s : new int[] { 20, 10, 8 }) {
			Host.key(-7);
			Host.w2At(s);
		}
	}

	@Test
	public void c_upgradeLevelsOwnedByMoney() throws Exception {
		// the garage (entry 2): car list, then straight to the upgrades
		Host.w2Choose(2);
		Host.w2At(12);
		Host.key(-5);
		Host.w2At(16);
		int car = Host.getInt("GameCore", "playerState", 0);
		// category 0 (the colour chosen in the car list): every level is owned from the start
		int level = Host.getInt("GameCore", "playerState", 4);
		Host.key(-2);
		assertEquals(level + 1, Host.getInt("GameCore", "playerState", 4));
		// category 1: level 1 costs 5 (thousands) and is not owned yet
		Host.key(-4);
		assertEquals(1, cursor());
		Host.w2Ready();
		Host.key(-2);
		assertEquals(0, Host.getInt("GameCore", "playerState", 5));
		Host.key(-7);
		Host.w2At(12);
		Host.key(-7);
		Host.w2At(8);
		// 10,000 from the cheat: checkUnlocks owns every level that costs less
		Host.keys(49, 51, 51, 49, 51);
		assertTrue("owned", (Host.getInt("GameCore", "enemySlots", car) & 1 << 5) != 0);
		Host.w2Choose(2);
		Host.w2At(12);
		Host.key(-5);
		Host.w2At(16);
		Host.key(-4);
		Host.w2Ready();
		Host.key(-2);
		assertEquals(1, Host.getInt("GameCore", "playerState", 5));
		// the choice is kept for the car: one bit per category in its word
		Host.key(-7);
		Host.w2At(12);
		assertEquals(1 << 4 + 1, Host.getInt("GameCore", "laneWidths", car) & 0xF0);
	}
}
