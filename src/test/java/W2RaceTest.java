import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * W2 races, one per mode, run in name order on one profile (the cheat opens every mode). A race is
 * ended by setting its stage past the last one (raceStage); its place comes from a rival put behind
 * the player, or from the rivals knocked out (Racer.slotStats[i][4] = 0); the place, the end, the
 * payout and the screens after it run through the game's own code.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class W2RaceTest {
	@BeforeClass
	public static void boot() throws Exception {
		Host.w2MainMenu();
		Host.keys(49, 51, 51, 49, 49);
		assertEquals(4, Host.getInt("GameCore", "frameCounterOptions"));
	}

	static int state() throws Exception {
		return Host.getInt("GameCore", "gameState");
	}


	/** A field of the player's car. */
	static int player(String field) throws Exception {
		Object car = Host.get("GameCore", "focusEntry");
		Field f = car.getClass().getField(field);
		return ((Number) f.get(car)).intValue();
	}

	/** Whether a car of the race (a GameCore field, an element when index >= 0) is on the road. */
	static boolean active(String field, int index) throws Exception {
		Object car = Host.get("GameCore", field);
		if (index >= 0)
			car = ((Object[]) car)[index];
		return car.getClass().getField("active").getBoolean(car);
	}

	/** Waits until that car is on the road. */
	static void appears(String field, int index, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!active(field, index) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue(field + " on the road", active(field, index));
	}

	/** Ends the race: every rival out, the stage past the last one. */
	static void finish() throws Exception {
		int[][] rows = (int[][]) Host.cls("Racer").getField("slotStats").get(null);
		for (int i = 0; i < Host.getInt("GameCore", "carCount"); i++)
			rows[i][4] = 0;
		end();
	}

	/** The stage past the last one, after the places were counted (each frame until then). */
	static void end() throws Exception {
		Thread.sleep(300);
		Host.set("GameCore", "raceStage", (byte) (Host.getInt("GameCore", "detailThreshold") + 1));
	}

	/** After the payout: the results of the mode, confirmed back to a menu. */
	static void results(int screen) throws Exception {
		Host.await("GameCore", "gameState", screen, 30000);
		Host.w2Ready();
		Host.key(-5);
		long end = System.currentTimeMillis() + 5000;
		while (state() != 10 && state() != 8 && state() != 32 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		if (state() == 32) {
			// the unlocked items, then the menus
			Host.key(-5);
			Host.w2At(10);
		}
		Host.key(-7);
		Host.w2At(8);
	}

	@Test
	public void a_quickRaceControlsCrashNitroAndPayout() throws Exception {
		Host.w2Choose(0);
		// the intro brings the camera down, then the race runs
		Host.await("GameCore", "gameState", 45, 30000);
		assertTrue("camera high", Host.getInt("GameCore", "baseOffset") > 300);
		Host.await("GameCore", "gameState", 44, 3000);
		assertTrue("down to the driving height", Host.getInt("GameCore", "baseOffset") < 310);
		appears("enemyObjects", 0, 10000);
		Host.laneHeld("GameCore", "layerData"); // a traffic car holds its lane for 1500 ms
		Thread.sleep(1500);
		assertEquals(0, Host.getInt("GameCore", "playerState", 2));
		assertTrue("moving", player("velocity") > 0);
		// turbo spends a gear and starts the boost time, which lifts the car past its cruise speed
		Object car = Host.get("GameCore", "focusEntry");
		int cruise = ((int[]) car.getClass().getField("speedTable").get(car))[1];
		long end = System.currentTimeMillis() + 10000;
		while (player("velocity") < cruise && System.currentTimeMillis() < end)
			Thread.sleep(50);
		int gear = Host.getInt("GameCore", "gear");
		Host.key(-5);
		assertEquals(gear - 1, Host.getInt("GameCore", "gear"));
		assertTrue("boost", Host.getInt("GameCore", "pendingLap") > 0);
		while (player("velocity") <= cruise && Host.getInt("GameCore", "pendingLap") > 0)
			Thread.sleep(50);
		assertTrue("above cruise", player("velocity") > cruise);
		int x = player("posX");
		Host.hold(-3, 600);
		assertTrue("steers left", player("posX") < x);
		int speed = player("velocity");
		Host.hold(-2, 1500);
		assertTrue("brakes", player("velocity") < speed);
		// a bust: the crash screen holds the race, then the player is put back with half the bonus
		Host.set("GameCore", "bonusScore", 3000);
		Host.cls("GameCore").getMethod("setResult", byte.class).invoke(null, (byte) 0);
		Thread.sleep(500);
		assertEquals(true, Host.get("GameCore", "crashScreenShown"));
		end = System.currentTimeMillis() + 8000;
		while ((Boolean) Host.get("GameCore", "crashed") && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(false, Host.get("GameCore", "crashed"));
		assertEquals(1500, Host.getInt("GameCore", "bonusScore"));
		assertEquals(1500, Host.getInt("GameCore", "counters", 21));
		// nitro: slow motion on its own screen until its time runs out
		Host.invoke("GameCore", "startBarBlink");
		Thread.sleep(300);
		assertEquals(true, Host.get("GameCore", "nitroActive"));
		Thread.sleep(2500);
		assertEquals(false, Host.get("GameCore", "nitroActive"));
		// the rival on the road, slot 2 of three cars, passed: third place pays 1000 on top of the
		// bonus (1500 and what the race adds to it)
		Object rival = ((Object[]) Host.get("GameCore", "rivals"))[0];
		assertEquals(2, rival.getClass().getField("slot").getInt(rival));
		assertEquals(3, Host.getInt("GameCore", "currentControl"));
		int pos = player("trackPos") - 10;
		rival.getClass().getField("trackPos").setInt(rival, pos < 0 ? pos + Host.getInt("GameCore", "trackLength") : pos);
		int money = Host.getInt("GameCore", "money");
		end();
		Host.await("GameCore", "gameState", 2, 15000);
		assertEquals(2, Host.getInt("GameCore", "counters", 22));
		assertEquals(1000, Host.getInt("GameCore", "counters", 20));
		assertTrue(Host.getInt("GameCore", "counters", 23) >= 1500 + 1000);
		assertEquals(money + Host.getInt("GameCore", "counters", 23), Host.getInt("GameCore", "money"));
		results(24);
	}

	@Test
	public void b_prizeRaceChasersAndStake() throws Exception {
		Host.w2Choose(1);
		Host.w2At(10);
		Host.w2Choose(1);
		Host.w2At(20);
		Host.w2Choose(0);
		Host.w2At(12);
		Host.key(-5);
		Host.w2At(14);
		Host.w2Choose(1);
		Host.await("GameCore", "gameState", 44, 30000);
		// the last lap: at segment 3 the final rival comes 20 segments ahead and waits there
		Host.set("GameCore", "raceStage", (byte) 2);
		appears("rivals", 0, 5000);
		Object rival = ((Object[]) Host.get("GameCore", "rivals"))[0];
		assertEquals(3, rival.getClass().getField("mode").getInt(rival));
		assertTrue("ahead", rival.getClass().getField("trackPos").getInt(rival) - player("trackPos") >= 12);
		// stake 0: the police car comes after 5 s
		appears("bonusObject", -1, 10000);
		int money = Host.getInt("GameCore", "money");
		finish();
		Host.await("GameCore", "gameState", 2, 15000);
		assertEquals("the stake to the winner", money + 10000, Host.getInt("GameCore", "money"));
		assertEquals(10000, Host.getInt("GameCore", "counters", 23));
		results(26);
	}

	@Test
	public void c_policeMode() throws Exception {
		Host.w2Choose(1);
		Host.w2At(10);
		Host.w2Choose(3);
		Host.await("GameCore", "gameState", 44, 30000);
		assertEquals(3, Host.getInt("GameCore", "playerState", 2));
		Thread.sleep(1000);
		assertTrue("moving", player("velocity") > 0);
		// the target on the road (slot 2) wrecked: it is thrown off and leaves, and the next by
		// the places (slot 1) comes
		Object rival = ((Object[]) Host.get("GameCore", "rivals"))[0];
		((int[][]) Host.cls("Racer").getField("slotStats").get(null))[2][4] = 0;
		rival.getClass().getField("stateTimer").setInt(rival, -1);
		rival.getClass().getField("state").setByte(rival, (byte) 7);
		long end = System.currentTimeMillis() + 5000;
		while (rival.getClass().getField("slot").getInt(rival) != 1 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(1, rival.getClass().getField("slot").getInt(rival));
		assertTrue(active("rivals", 0));
		// mode 3 starts with a bonus of 10000, paid with 5000 more once the targets are out
		int money = Host.getInt("GameCore", "money");
		finish();
		Host.await("GameCore", "gameState", 2, 15000);
		assertEquals(5000, Host.getInt("GameCore", "counters", 20));
		assertEquals(money + Host.getInt("GameCore", "counters", 23), Host.getInt("GameCore", "money"));
		results(30);
	}
}
