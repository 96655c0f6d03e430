import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** W1 cars: car list (colours, locked cars, stats), garage levels owned by money, car confirmation. */
public class W1CarsTest {
	@Test
	public void choosesCarColourAndPartLevelsThenRaces() throws Exception {
		Host.w1MainMenu();
		// money 10,000 adds level 1 (price 5) of every upgradable part to the owned level 0, not level 2 (price 10)
		Host.set("Game", "money", 10000);
		Host.invoke("Game", "checkUnlocks");
		assertEquals(3 << 16, Host.getInt("Game", "bestTimes", 1) & 0xF << 16);

		// the car list from the main menu opens on car 0 with its stats
		Host.key(-2);
		Host.key(-2);
		Host.key(-5);
		Host.await("Game", "currentStateId", 13, 2000);
		String[] labels = (String[]) Host.get("Game", "labels");
		assertEquals("200 KM/H", labels[0]);
		assertEquals("1200 KG", labels[2]);
		// down picks the next colour; moving to car 1 keeps it for car 0
		Host.key(-2);
		assertEquals(1, Host.getInt("Game", "stateFlags", 4));
		Host.key(-4);
		assertEquals(1, Host.getInt("Game", "stateFlags", 0));
		assertEquals(1 << 1, Host.getInt("Game", "achievementFlags", 0) & 0xF);
		// car 2 is locked (two cars open): no stats, and confirm is refused
		Host.key(-4);
		assertEquals("????", ((String[]) Host.get("Game", "labels"))[0]);
		Host.key(-5);
		assertEquals(13, Host.getInt("Game", "currentStateId"));
		// car 1 from the main menu goes to the garage
		Host.key(-3);
		Host.key(-5);
		Host.await("Game", "currentStateId", 17, 2000);
		// part 4 (gears, +5 % a level): a tap on the line of owned level 1 takes it, down wraps
		// to 0 past the unowned level 2, up wraps to the highest owned level
		for (int i = 0; i < 4; i++) {
			Host.await("Game", "cacheWidth", -1, 2000);
			Host.key(-4);
		}
		assertEquals(4, Host.getInt("Game", "selectedItem"));
		Host.await("Game", "cacheWidth", -1, 2000);
		int line = ((short[][]) Host.get("Game", "fontWidths"))[1][1];
		Host.tap(60, 131 + line + line / 2);
		assertEquals(1, Host.getInt("Game", "stateFlags", 8));
		Host.key(-2);
		assertEquals(0, Host.getInt("Game", "stateFlags", 8));
		Host.key(-1);
		assertEquals(1, Host.getInt("Game", "stateFlags", 8));
		assertEquals("210 KM/H", ((String[]) Host.get("Game", "labels"))[0]);
		// back stores the levels in the car's slot flags (saved with the profile) and returns
		Host.key(-6);
		Host.await("Game", "currentStateId", 13, 2000);
		assertEquals(1 << 17, Host.getInt("Game", "achievementFlags", 1) & 0xF << 16);
		Host.key(-6);
		Host.await("Game", "currentStateId", 9, 2000);

		// from the track list the car goes to the confirmation: garage, and there confirm races
		Host.key(-1);
		Host.key(-5);
		Host.await("Game", "currentStateId", 11, 2000);
		Host.key(-5);
		Host.await("Game", "currentStateId", 19, 2000);
		Host.key(-5);
		Host.await("Game", "currentStateId", 13, 2000);
		assertEquals(1, Host.getInt("Game", "selectedItem"));
		Host.key(-5);
		Host.await("Game", "currentStateId", 15, 2000);
		Host.key(-5);
		Host.await("Game", "currentStateId", 17, 2000);
		Host.await("Game", "cacheWidth", -1, 2000);
		Host.key(-7);
		// the race loading (42) saves the profile, then loads in 43
		long end = System.currentTimeMillis() + 3000;
		while (Host.getInt("Game", "currentStateId") < 43 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(Host.getInt("Game", "currentStateId") >= 43);
		assertEquals(1, Host.getInt("Game", "stateFlags", 0));
		assertEquals(1, Host.getInt("Game", "stateFlags", 8));
		// bytes 66.. hold each car's slot flags: car 0 colour 1, car 1 part 4 at level 1
		byte[] record = Host.record(1);
		assertEquals(1 << 1, Host.intAt(record, 66) & 0xF);
		assertEquals(1 << 17, Host.intAt(record, 66 + 4) & 0xF << 16);
	}
}
