import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * W3 quick race: the countdown (45) into racing (44), a boost by fire, the rival drawn level with
 * that runs out of its time and hands over to the slot before the player's place, steering and a
 * double-tap boost steer, a chaser (at 190 of the heat GameEngine.altitude) that rams itself to a
 * wreck (a takedown), the second pursuer (at 345) that leaves below 345, a crash sequence and its
 * respawn with half the bonus, and the end through the game's code once the lap counter is past the
 * last lap and the rivals are out (Vehicle.vehicleData[i][4]).
 */
public class W3RaceTest {
	static int player(String field) throws Exception {
		Object car = Host.get("GameEngine", "player");
		java.lang.reflect.Field f = car.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return ((Number) f.get(car)).intValue();
	}

	static Object car(String car, String field) throws Exception {
		return field(Host.get("GameEngine", car), field);
	}

	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void until(String what, java.util.concurrent.Callable<Boolean> c) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!c.call())
			if (System.currentTimeMillis() > end)
				throw new AssertionError(what);
			else
				Thread.sleep(20);
	}

	@Test
	public void quickRaceSteerCrashAndResults() throws Exception {
		Host.w3MainMenu();
		Host.key(-5);
		Host.await("GameEngine", "hintKey", 45, 20000);
		Thread.sleep(300);
		Host.key(-5); // the briefing: the countdown runs
		Host.await("GameEngine", "hintKey", 44, 10000);
		Host.laneHeld("GameEngine", "layout"); // a traffic car holds its lane for 1500 ms
		Thread.sleep(2000);
		assertEquals("camera at driving height", 300, Host.getInt("GameEngine", "scaleInt"));
		assertTrue("moving", player("speed") > 0);
		// fire spends one boost (GameEngine.gear) on its release, two paints later (keys act when
		// released): Host.key returns when that paint has begun, so the test waits for it; the
		// boost lifts the car past its cruise speed
		int cruise = ((int[]) car("player", "speedTable"))[1];
		until("cruise", () -> player("speed") >= cruise);
		int boosts = Host.getInt("GameEngine", "gear");
		Host.key(-5);
		until("a boost", () -> Host.getInt("GameEngine", "gear") == boosts - 1);
		assertEquals("boost gear", 1, player("gear"));
		until("above cruise", () -> player("speed") > cruise);
		// the player draws level with the rival ahead (slot 2, mode 1); out of its time it falls
		// back, and 250 behind it hands over: the slot before the player's place comes ahead
		Object[] rivals = (Object[]) Host.get("GameEngine", "buttonGroup");
		Object rival = rivals[0];
		until("level with the rival", () -> field(rival, "mode").equals(1));
		int slot = (Integer) field(rival, "slot");
		java.lang.reflect.Field timer = rival.getClass().getDeclaredField("aggroTimer");
		timer.setAccessible(true);
		timer.set(rival, ((int[][]) Host.get("Vehicle", "vehicleData"))[slot][2]);
		Object next = rivals[1];
		until("the next rival", () -> (Boolean) field(next, "active"));
		assertEquals(slot - 1, field(next, "slot"));
		assertEquals("ahead", 0, field(next, "mode"));
		int at = (Integer) field(next, "offset");
		assertTrue("in a lane, at " + at, java.util.Arrays.stream((int[]) Host.get("Vehicle", "lanePositions"), 0,
				Host.getInt("Vehicle", "laneCount")).anyMatch(lane -> lane == at));
		assertEquals("the first one out", 4, field(rival, "mode"));
		int x = player("offset");
		Host.hold(-3, 600);
		assertTrue("steers left", player("offset") < x);
		// the heat crosses 190: a chaser comes; at 1 health its ram wrecks it (a takedown), and
		// it leaves; at 345 the second pursuer comes, and it leaves when the heat falls below 345
		int takedowns = Host.getInt("GameEngine", "dirX");
		Host.set("GameEngine", "altitude", 200);
		until("a chaser", () -> (Boolean) car("effectPool", "active"));
		int[] chaser = ((int[][]) Host.get("Vehicle", "vehicleData"))[Host.getInt("GameEngine", "carSlots")];
		chaser[4] = 1;
		until("the chaser wrecked", () -> chaser[4] <= 0);
		assertEquals(takedowns + 1, Host.getInt("GameEngine", "dirX"));
		until("the chaser gone", () -> !(Boolean) car("effectPool", "active"));
		Host.set("GameEngine", "altitude", 350);
		until("the pursuer", () -> (Boolean) car("menuPool", "active"));
		Host.set("GameEngine", "altitude", 200);
		until("the pursuer gone", () -> !(Boolean) car("menuPool", "active"));
		// a crash: the race holds, then the car is put back and half the bonus is lost (added to
		// the penalty total, cellValues[21]); an event the car scores around the crash may add to
		// it
		int[] totals = (int[]) Host.get("GameEngine", "cellValues");
		int lost = totals[21];
		Host.set("GameEngine", "score", 3000);
		java.lang.reflect.Method crash = Host.cls("GameEngine").getDeclaredMethod("startMusic", byte.class);
		crash.setAccessible(true);
		crash.invoke(null, (byte) 0);
		assertEquals(true, Host.get("GameEngine", "confirmQuit"));
		long end = System.currentTimeMillis() + 8000;
		while ((Boolean) Host.get("GameEngine", "confirmQuit") && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(false, Host.get("GameEngine", "confirmQuit"));
		int kept = totals[21] - lost;
		assertTrue("half the bonus lost: " + kept, kept >= 1500 && kept < 3000);
		assertTrue(Host.getInt("GameEngine", "score") >= kept);
		// the end: rivals out, the lap counter past the last lap
		int[][] rows = (int[][]) Host.get("Vehicle", "vehicleData");
		for (int[] row : rows)
			row[4] = 0;
		Thread.sleep(300);
		int money = Host.getInt("GameEngine", "highScore");
		Host.set("GameEngine", "currentLap", (byte) (Host.getInt("GameEngine", "minLevel") + 1));
		Host.await("GameEngine", "hintKey", 24, 30000);
		// the bonus (1500, plus any event scored on the way to the line) and 5000 are paid
		int[] result = (int[]) Host.get("GameEngine", "cellValues");
		assertEquals(5000, result[20]);
		assertTrue("bonus kept", result[23] >= 1500 + 5000);
		assertEquals(money + result[23], Host.getInt("GameEngine", "highScore"));
	}
}
