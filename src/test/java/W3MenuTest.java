import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** W3 main menu (state 8, ten entries): in demo mode the modes and the garage are locked; the three links open the portal. */
public class W3MenuTest {
	static int cursor() throws Exception {
		return Host.getInt("GameEngine", "cursor");
	}

	@Test
	public void lockedEntriesAreSkippedAndLinksCallThePortal() throws Exception {
		// the .jad's own copy, with the portal's addresses on this machine
		Path jad = Paths.get("target/w3-portal.jad");
		String text = new String(Files.readAllBytes(Paths.get("data/w3.jad")), "UTF-8");
		Files.write(jad, (text + "Portal-URL: http://127.0.0.1/home\nPortal-URL-7: http://127.0.0.1/7\n"
				+ "Portal-URL-2: http://127.0.0.1/2\n").getBytes("UTF-8"));
		Host.w3MainMenu(jad.toString());
		List<String> requests = Host.requests();

		// down from quick race jumps over modes (1) and garage (2) to options; up from options back to 0
		Host.key(-2);
		assertEquals(3, cursor());
		Host.key(-1);
		assertEquals(0, cursor());
		// a locked entry reached by wrapping refuses the selection
		Host.set("GameEngine", "cursor", 1);
		Host.key(-5);
		assertEquals(8, Host.getInt("GameEngine", "hintKey"));

		// entries 6, 7 and 8 open the portal and come back to the menu on the same entry
		for (int entry = 6; entry <= 8; entry++) {
			Host.set("GameEngine", "cursor", entry);
			Host.key(-5);
			Host.await("GameEngine", "hintKey", 8, 3000);
			assertEquals(entry, cursor());
		}
		Thread.sleep(200);
		assertEquals(Arrays.asList("http://127.0.0.1/7", "http://127.0.0.1/home", "http://127.0.0.1/2"), requests);
	}
}
