import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** W1 promotion screen (main menu entry 3, states 50..54): four entries, slides, links from the .jad. */
public class W1PromotionTest {
	@Test
	public void slidesAndOpensOnlyTheEntriesWithAnAddress() throws Exception {
		// the .jad's own copy, with one address on this machine (entry 2)
		Path jad = Paths.get("target/w1-promotion.jad");
		String text = new String(Files.readAllBytes(Paths.get("data/w1.jad")), "UTF-8");
		Files.write(jad, text.replace("URL-MHMP: ", "URL-MHMP: http://127.0.0.1/").getBytes("UTF-8"));
		Host.start("GloftASP2", "w1", jad.toString(), 240, 320);
		Host.w1Boot();
		List<String> requests = Host.requests();
		assertEquals(0, Host.record(1)[95]);

		for (int i = 0; i < 3; i++)
			Host.key(-2);
		Host.key(-5);
		Host.await("Game", "currentStateId", 51, 3000);
		assertEquals("visited, saved", 1, Host.record(1)[95]);
		assertEquals(0, Host.getInt("Game", "imageIndex"));

		// confirm on an empty entry does nothing; right slides 0 -> 1 -> 2, left wraps 0 -> 3
		Host.key(-5);
		Host.key(-4);
		Host.key(-4);
		assertEquals(2, Host.getInt("Game", "imageIndex"));
		Host.key(-5);
		Thread.sleep(200);
		assertEquals(Arrays.asList("http://127.0.0.1/"), requests);
		Host.key(-3);
		Host.key(-3);
		Host.key(-3);
		assertEquals(3, Host.getInt("Game", "imageIndex"));
		Host.key(-5);
		Thread.sleep(200);
		assertEquals(1, requests.size());

		// back reloads the menus on entry 3
		Host.key(-6);
		Host.await("Game", "currentStateId", 9, 5000);
		assertEquals(3, Host.getInt("Game", "selectedItem"));
	}
}
