import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * W3 record store: options, money and unlocks survive a restart. The money comes from a quick race
 * that the test shortens (its rivals out, its lap counter past the last lap); the payout, the
 * results and the unlocks run through the game's code.
 */
public class W3RecordStoreTest {
	@Test
	public void profileSurvivesRestart() throws Exception {
		Host.w3MainMenu();
		Host.key(-5);
		Host.await("GameEngine", "hintKey", 45, 20000);
		Thread.sleep(300);
		Host.key(-5);
		Host.await("GameEngine", "hintKey", 44, 10000);
		for (int[] car : (int[][]) Host.get("Vehicle", "vehicleData"))
			car[4] = 0;
		Host.set("GameEngine", "currentLap", (byte) Host.getInt("GameEngine", "minLevel"));
		Host.await("GameEngine", "hintKey", 24, 60000); // a lap of 120 points from the start line
		int money = Host.getInt("GameEngine", "highScore");
		assertTrue("paid", money > 0);
		assertEquals("a track unlocked", 3, Host.getInt("GameEngine", "powerTier"));
		Host.key(-5);
		Host.await("GameEngine", "hintKey", 32, 5000); // the unlock notice
		Host.key(-5);
		Host.await("GameEngine", "hintKey", 8, 10000);

		// options: the units switch; back saves
		Host.key(-2);
		Host.key(-5);
		Host.await("GameEngine", "hintKey", 22, 3000);
		boolean metric = (Boolean) Host.get("GameEngine", "useMetric");
		Host.key(-4);
		Host.key(-7);
		Host.await("GameEngine", "hintKey", 8, 3000);

		// exit, start again: no language question, the same profile
		while (Host.getInt("GameEngine", "cursor") != 9)
			Host.key(-1);
		Host.key(-5);
		Host.key(-2);
		Host.key(-5);
		Host.await("GameEngine", "hintKey", -1, 3000);
		Host.restart();
		Host.w3Boot();
		assertEquals(money, Host.getInt("GameEngine", "highScore"));
		assertEquals(3, Host.getInt("GameEngine", "powerTier"));
		assertEquals(!metric, Host.get("GameEngine", "useMetric"));
	}
}
