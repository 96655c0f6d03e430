import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.junit.Test;

/**
 * W1 sound: tracks go to MMAPI through SoundPlayer's worker thread; on this host (no audio line)
 * creating a player fails, and that failure is harmless: a track that could not start is not
 * taken for the current one, so nothing counts as playing and the menu's keep-alive asks for its
 * loop again, and the worker takes it again.
 */
public class W1SoundTest {
	/** SoundPlayer.isPlaying(), through a method handle (see Host.call). */
	static boolean playing() throws Throwable {
		return (Boolean) MethodHandles.publicLookup()
				.findStatic(Host.cls("SoundPlayer"), "isPlaying", MethodType.methodType(boolean.class))
				.invokeWithArguments();
	}

	@Test
	public void aTrackThatCannotPlayIsHarmless() throws Throwable {
		Host.w1MainMenu(); // music on
		// the worker has handed the menu loop (track 0, MIDI) to MMAPI, where it fails
		Host.await("SoundPlayer", "activeTrack", 0, 5000);
		while ((Boolean) Host.get("SoundPlayer", "playingNow"))
			Thread.sleep(20);
		assertFalse("a track plays for ever", playing());
		assertEquals("a failed track is not current", -1, Host.getInt("SoundPlayer", "currentTrack"));
		// the keep-alive's next request for the loop is taken, not dropped
		Host.set("SoundPlayer", "activeTrack", -1);
		Host.await("SoundPlayer", "activeTrack", 0, 3000);
		// the menu still moves
		Host.key(-2);
		assertEquals(1, Host.getInt("Game", "selectedItem"));
		assertEquals(9, Host.getInt("Game", "currentStateId"));
	}
}
