import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * W3 quick race (main menu entry 0, state 40): a random car and track, the briefing, the countdown,
 * racing (44). In demo mode 90 s of racing end the race (51), open the portal's home and go back
 * to the main menu. The test sets the demo clock (GameLoop.demoTimeLeft) forward; the end runs
 * through the game's code.
 */
public class W3QuickRaceTest {
	@Test
	public void demoTimeEndsTheRaceAndOpensThePortalHome() throws Exception {
		Path jad = Paths.get("target/w3-home.jad");
		String text = new String(Files.readAllBytes(Paths.get("data/w3.jad")), "UTF-8");
		Files.write(jad, (text + "Portal-URL: http://127.0.0.1/home\n").getBytes("UTF-8"));
		Host.w3MainMenu(jad.toString());
		List<String> requests = Host.requests();
		Host.key(-5);
		Host.await("GameEngine", "hintKey", 45, 20000);
		assertEquals("quick race: mode 0", 0, ((int[]) Host.get("GameEngine", "carSettings"))[2]);
		assertEquals(90000, Host.getInt("GameLoop", "demoTimeLeft"));
		Thread.sleep(300);
		Host.key(-5); // leaves the briefing: the countdown runs
		Host.await("GameEngine", "hintKey", 44, 10000);

		// the clock runs only while racing
		Thread.sleep(500);
		assertTrue(Host.getInt("GameLoop", "demoTimeLeft") < 90000);
		Host.set("GameLoop", "demoTimeLeft", 1000);
		Host.await("GameEngine", "hintKey", 8, 20000);
		assertEquals(Arrays.asList("http://127.0.0.1/home"), requests);
	}
}
