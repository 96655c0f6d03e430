import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * W3 quick race: the countdown (45) into racing (44), steering, a crash sequence and its respawn
 * with half the bonus, and the end through the game's code once the lap counter is past the last
 * lap and the rivals are out (Vehicle.vehicleData[i][4]).
 */
public class W3RaceTest {
	static int player(String field) throws Exception {
		Object car = Host.get("GameEngine", "player");
		java.lang.reflect.Field f = car.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return ((Number) f.get(car)).intValue();
	}

	@Test
	public void quickRaceSteerCrashAndResults() throws Exception {
		Host.w3MainMenu();
		Host.key(-5);
		Host.await("GameEngine", "hintKey", 45, 20000);
		Thread.sleep(300);
		Host.key(-5); // the briefing: the countdown runs
		Host.await("GameEngine", "hintKey", 44, 10000);
		Thread.sleep(2000);
		assertEquals("camera at driving height", 300, Host.getInt("GameEngine", "scaleInt"));
		assertTrue("moving", player("speed") > 0);
		int x = player("offset");
		Host.hold(-3, 600);
		assertTrue("steers left", player("offset") < x);
		// a crash: the race holds, then the car is put back and half the bonus is lost
		Host.set("GameEngine", "score", 3000);
		java.lang.reflect.Method crash = Host.cls("GameEngine").getDeclaredMethod("startMusic", byte.class);
		crash.setAccessible(true);
		crash.invoke(null, (byte) 0);
		assertEquals(true, Host.get("GameEngine", "confirmQuit"));
		long end = System.currentTimeMillis() + 8000;
		while ((Boolean) Host.get("GameEngine", "confirmQuit") && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(false, Host.get("GameEngine", "confirmQuit"));
		assertEquals(1500, Host.getInt("GameEngine", "score"));
		// the end: rivals out, the lap counter past the last lap; first place pays 5000
		int[][] rows = (int[][]) Host.get("Vehicle", "vehicleData");
		for (int[] row : rows)
			row[4] = 0;
		Thread.sleep(300);
		int money = Host.getInt("GameEngine", "highScore");
		Host.set("GameEngine", "currentLap", (byte) (Host.getInt("GameEngine", "minLevel") + 1));
		Host.await("GameEngine", "hintKey", 24, 30000);
		assertEquals(money + 1500 + 5000, Host.getInt("GameEngine", "highScore"));
	}
}
