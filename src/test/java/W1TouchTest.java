import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** W1 touch: soft key zones (y 300..319: x 0..69 back, x 170..239 confirm), list rows and arrows act as keys. */
public class W1TouchTest {
	@Test
	public void rowsArrowsAndSoftKeyZones() throws Exception {
		Host.w1MainMenu();
		int line = ((short[][]) Host.get("Game", "fontWidths"))[0][1];

		// main menu row 5 opens help; its arrows turn the pages; the back zone returns
		int row = line + 2;
		Host.tap(120, 85 - (line >> 1) + row * 5 + row / 2);
		Host.await("Game", "currentStateId", 37, 5000);
		// as after the race loading below: a touch in the help's first frame, right after its
		// reset() left -1 marks, leaves the release mark behind and the next soft key press is spent
		Thread.sleep(200);
		Host.tap(230, 128);
		assertEquals(1, Host.getInt("Game", "selectedItem"));
		Host.tap(10, 128);
		assertEquals(0, Host.getInt("Game", "selectedItem"));
		Host.tap(30, 310);
		Host.await("Game", "currentStateId", 9, 5000);
		assertEquals(5, Host.getInt("Game", "selectedItem"));

		// row 4 opens the options; a tap on the music row switches it; back saves
		Host.tap(120, 85 - (line >> 1) + row * 4 + row / 2);
		Host.await("Game", "currentStateId", 23, 3000);
		Host.tap(120, 81 + (line + 6) + (line + 6) / 2);
		assertEquals(0, Host.getInt("Game", "optionIndex"));
		Host.tap(30, 310);
		Host.await("Game", "currentStateId", 9, 3000);
		assertEquals(0, Host.record(1)[1]);

		// the confirm zone opens the highlighted entry (4, the options) again
		Host.tap(200, 310);
		Host.await("Game", "currentStateId", 23, 3000);
		Host.tap(30, 310);
		Host.await("Game", "currentStateId", 9, 3000);

		// row 0, a quick race: the confirm zone pauses it, the pause menu's row 0 resumes
		Host.tap(120, 85 - (line >> 1) + row / 2);
		Host.await("Game", "currentStateId", 46, 10000);
		// the loading's last frame resets touch to -1 marks, which the next soft key call spends
		Thread.sleep(200);
		Host.tap(200, 310);
		assertEquals(47, Host.getInt("Game", "currentStateId"));
		Host.tap(120, 107 - line / 2 + line / 2);
		assertEquals(46, Host.getInt("Game", "currentStateId"));
	}
}
