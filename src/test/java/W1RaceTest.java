import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * W1 races, one per mode where the end or the payout rule differs, run in name order on one
 * profile: the first race (normal) finds the first unlock; the cheat then opens the later modes.
 * A race is shortened by setting its lap counter (mode) to the last lap or past it and, where a
 * place matters, by knocking the rivals out (their health, Actor.slotStats[i][4], to 0); the end,
 * the payout and the screens after it run through the game's own code.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class W1RaceTest {
	@BeforeClass
	public static void bootToMainMenu() throws Exception {
		Host.w1MainMenu(); // music on
	}

	static int state() throws Exception {
		return Host.getInt("Game", "currentStateId");
	}

	static int[] earnings() throws Exception {
		return (int[]) Host.get("Game", "itemCosts");
	}

	/** On a list screen: moves down to the entry and confirms it. */
	static void choose(int entry) throws Exception {
		for (int i = 0; i < 8 && Host.getInt("Game", "selectedItem") != entry; i++)
			Host.key(-2);
		assertEquals(entry, Host.getInt("Game", "selectedItem"));
		Host.key(-5);
	}

	/** Waits for the intro, dismisses the briefing if one is shown, and waits out the countdown. */
	static void raceStarts() throws Exception {
		Host.await("Game", "currentStateId", 46, 20000);
		Thread.sleep(300);
		if (!(Boolean) Host.get("Game", "autoDrive"))
			Host.key(-2);
		Host.await("Game", "currentStateId", 45, 15000);
	}

	/** Sets the lap counter; the race ends once it passes maxDifficulty. */
	static void lap(int mode) throws Exception {
		Host.set("Game", "mode", (byte) mode);
	}

	static void awaitFlag(String field, boolean value, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while ((Boolean) Host.get("Game", field) != value && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(field, value, Host.get("Game", field));
	}

	/** Every rival of the track out: health 0, so the player leads. */
	static void knockOutRivals() throws Exception {
		int[][] rows = (int[][]) Host.cls("Actor").getField("slotStats").get(null);
		for (int i = 0; i < Host.getInt("Game", "gearIndex"); i++)
			rows[i][4] = 0;
	}

	/** Waits for the race to end and pay: only a paid race opens the result screen of its mode. */
	static void resultsShown(int resultState) throws Exception {
		Host.await("Game", "currentStateId", resultState, 40000);
	}

	/** Confirms the results (and the unlock screen, if one follows) back to a menu. */
	static void leaveResults() throws Exception {
		Host.key(-5);
		long end = System.currentTimeMillis() + 5000;
		while (state() != 9 && state() != 11 && state() != 33 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		if (state() == 33)
			Host.key(-5);
		end = System.currentTimeMillis() + 5000;
		while (state() != 9 && state() != 11 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		if (state() == 11)
			Host.key(-6); // back from mode selection to the main menu
		Host.await("Game", "currentStateId", 9, 5000);
	}

	/** The cheat on the main menu (7, 3, 9, 1, 1): all unlocked, money 10,000,000. */
	static void cheat() throws Exception {
		for (int k : new int[] { '7', '3', '9', '1', '1' })
			Host.key(k);
		assertEquals(10000000, Host.getInt("Game", "money"));
	}

	@Test
	public void race1NormalPaysByPlaceAndShowsTheUnlock() throws Exception {
		int tracks = Host.getInt("Game", "cursorY");
		choose(0); // quick race: normal mode, 3 laps
		raceStarts();
		assertEquals(3, Host.getInt("Game", "maxDifficulty"));
		int money = Host.getInt("Game", "money");
		Host.laneHeld("Game", "cooldowns"); // a traffic car holds its lane for 1500 ms
		lap(3); // the last lap: the lap counter passes maxDifficulty when the player crosses the line
		knockOutRivals();
		resultsShown(25);
		int[] e = earnings();
		assertEquals("first place", 0, e[22]);
		assertEquals("reward of first place", 5000, e[20]);
		assertEquals("bonus paid into money", money + e[23], Host.getInt("Game", "money"));
		assertTrue(e[23] >= 5000);
		// money of 5000 or more unlocks a track: the unlock screen follows the results
		assertEquals("track unlocked", 1, earnings()[25]);
		assertEquals(tracks + 1, Host.getInt("Game", "cursorY"));
		Host.key(-5);
		Host.await("Game", "currentStateId", 33, 5000);
		Host.key(-5);
		Host.await("Game", "currentStateId", 9, 5000);
	}

	@Test
	public void race2PrizePaysTheStakeToTheWinner() throws Exception {
		choose(1); // mode selection
		Host.await("Game", "currentStateId", 11, 5000);
		choose(1); // prize race
		Host.await("Game", "currentStateId", 21, 5000);
		choose(0); // stake 10000
		Host.await("Game", "currentStateId", 13, 5000);
		Host.key(-5); // this car
		Host.await("Game", "currentStateId", 15, 5000);
		choose(1); // race
		raceStarts();
		assertEquals("two laps", 2, Host.getInt("Game", "maxDifficulty"));
		int money = Host.getInt("Game", "money");
		knockOutRivals();
		Host.await("Game", "gearCount", 0, 2000); // first place
		lap(3); // past the last lap
		resultsShown(27);
		assertEquals("the stake replaces the bonus", 10000, earnings()[23]);
		assertEquals(money + 10000, Host.getInt("Game", "money"));
		leaveResults();
	}

	@Test
	public void race3OvertakingPaysByOvertakes() throws Exception {
		cheat();
		choose(1);
		Host.await("Game", "currentStateId", 11, 5000);
		choose(2); // overtaking
		Host.await("Game", "currentStateId", 19, 5000);
		Host.key(-5); // this track
		Host.await("Game", "currentStateId", 13, 5000);
		Host.key(-5);
		Host.await("Game", "currentStateId", 15, 5000);
		choose(1);
		raceStarts();
		int money = Host.getInt("Game", "money");
		Host.set("Game", "currentLevel", (byte) 8); // eight overtakes: the middle reward
		lap(4); // past the last lap
		resultsShown(29);
		int[] e = earnings();
		assertEquals(5000, e[20]);
		assertEquals("medal", 1, e[22]);
		assertEquals(money + e[23], Host.getInt("Game", "money"));
		leaveResults();
	}

	@Test
	public void race4SurvivalEndsWhenTheLeaderIsOut() throws Exception {
		choose(1);
		Host.await("Game", "currentStateId", 11, 5000);
		choose(3); // survival: straight to the race
		raceStarts();
		assertEquals("survival starts with a bonus", 10000, Host.getInt("Game", "bonus"));
		int money = Host.getInt("Game", "money");
		int[][] rows = (int[][]) Host.cls("Actor").getField("slotStats").get(null);
		rows[0][4] = 0; // the leader out ends the race before its laps
		resultsShown(31);
		int[] e = earnings();
		assertEquals(5000, e[20]);
		assertEquals(money + e[23], Host.getInt("Game", "money"));
		leaveResults();
	}

	@Test
	public void race5BoostThenBustRunsTheCrashSequence() throws Exception {
		choose(0);
		raceStarts();
		// a boost (up) from cruise speed spends one of the two boosts and lifts the car past that
		// speed; the HUD gauge then eases from its target (40 px) down to the gap left (20 px)
		assertEquals(2, Host.getInt("Game", "cursorX2"));
		Object player = Host.get("Game", "player");
		int cruise = ((int[]) player.getClass().getField("speedSteps").get(player))[1];
		long end = System.currentTimeMillis() + 15000;
		while (player.getClass().getField("speed").getInt(player) < cruise && System.currentTimeMillis() < end)
			Thread.sleep(50);
		Host.key(-1);
		Thread.sleep(1000);
		assertEquals("boost level", 1, player.getClass().getField("level").getInt(player));
		assertTrue("above cruise", player.getClass().getField("speed").getInt(player) > cruise);
		assertEquals(1, Host.getInt("Game", "cursorX2"));
		assertEquals("gauge gap", 20, Host.getInt("Game", "distanceMeter"));
		int width = Host.getInt("Game", "coinCount");
		assertTrue("gauge width " + width, width > 20 && width < 40);
		// a bust: with the heat at the chaser's threshold, the player leaves the road and slows down
		Host.set("Game", "bonus", 3000); // as if earned so far
		Host.set("Game", "levelIndex", 190);
		Host.hold(-4, 1500);
		awaitFlag("gameRunning", true, 5000); // caught: the crash sequence runs
		int bonus = Host.getInt("Game", "bonus"); // the race stands still while it runs
		awaitFlag("fadeOut", true, 2000); // its banner is shown
		awaitFlag("gameRunning", false, 7000);
		assertEquals("half the bonus lost", bonus / 2, Host.getInt("Game", "bonus"));
		assertEquals(bonus / 2, earnings()[21]);
		assertEquals(45, state());
	}
}
