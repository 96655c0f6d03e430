import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.junit.Test;

/**
 * W1 sound: tracks go to MMAPI through SoundPlayer's worker thread; on this host (no audio line)
 * creating a player fails, and that failure is harmless: no track counts as playing for ever,
 * and the worker goes on taking requests.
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
		// the menu loop (track 0, MIDI) has been handed to MMAPI
		Host.await("SoundPlayer", "currentTrack", 0, 5000);
		// a 2 s track ends where it can play; here it fails: either way it stops counting as playing
		long end = System.currentTimeMillis() + 4000;
		while (playing() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertFalse("a track plays for ever", playing());
		// the worker still takes requests: a menu move plays its effect (track 8, WAV)
		Host.key(-2);
		assertEquals(1, Host.getInt("Game", "selectedItem"));
		Host.await("SoundPlayer", "currentTrack", 8, 3000);
		assertFalse(playing());
		assertEquals(9, Host.getInt("Game", "currentStateId"));
	}
}
