/*
 * Plays up to 20 preloaded audio clips through a polling thread. The constructor starts that
 * thread, then loads each enabled clip from BGM.pak. requestPlay only records the wanted index
 * under Game.soundLock, while run checks the pending flag every 100 ms and calls playPending.
 * playPending applies the enable, sound level and priority rules, then stops the current clip and
 * starts the new one. Clips give no end event, so whether one is playing is inferred from its
 * start time and the soundDurations table.
 */
import com.samsung.util.AudioClip;

public final class SoundManager implements Runnable
{
	public boolean started = false;
	public static byte[][] clipData;
	public static AudioClip[] clips = null;
	public static int currentSound = -1;
	public static boolean[] enabledSounds = new boolean[] {true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true};
	/**
	 * Lengths in milliseconds, compared against differences of System.currentTimeMillis.
	 */
	public static int[] soundDurations = new int[] {40662, 11333, 3000, 200, 650, 5200, 9450, 5000, 1090, 1911, 1911, 1390, 200, 1500, 600, 450, 3000, 234, 169, 4400};
	/**
	 * Higher values win, and an equal value also replaces the playing clip.
	 */
	public static byte[] playPriority = new byte[] {1, 1, 1, 0, 0, 4, 4, 0, 3, 2, 2, 2, 1, 3, 3, 0, 3, 0, 3, 4};
	public static long[] startTimes = null;
	public static boolean pending = false;
	public static int requested = 0;

	public SoundManager() {
		pending = false;
		// The thread can poll before loading finishes; playPending returns while a clip slot is
		// still null.
		new Thread(this).start();
		Thread.currentThread().setPriority(10);
		Game.openPak("/BGM.pak");

		clips = new AudioClip[20];
		startTimes = new long[20];

		for (int i = 0; i < 20; i++) {
			loadClip(i);
		}

		Game.closePak();
		System.gc();
	}

	public static final void requestPlay(int soundIndex, int priority) {
		synchronized (Game.soundLock) {
			// Requests for clips 0 and 1 are ignored while that clip or clip 3 is current.
			if (soundIndex == 0 && (currentSound == 0 || currentSound == 3)) {
				return;
			}

			if (soundIndex == 1 && (currentSound == 1 || currentSound == 3)) {
				return;
			}

			// Only the latest request is kept, so a second call before the next poll replaces the
			// first.
			requested = soundIndex;
			pending = true;
		}
	}

	public static final void stopCurrent() {
		synchronized (Game.soundLock) {
			int temp = currentSound;

			if (currentSound == -1) {
				return;
			}

			try {
				if (isSoundPlaying(currentSound)) {
					clips[currentSound].stop();
					// A zero start time makes isSoundPlaying report false for this clip.
					startTimes[currentSound] = 0;
				}
			} catch (Exception e) {
				System.out.println(new StringBuffer().append("Sound stop exception").append(temp).append(" ").append(e).toString());
			}

			currentSound = -1;
		}
	}

	// a sound may start when nothing plays or its priority is at least that of the playing one
	public static final boolean shouldPlay(int requestedSound, int playingSound) {
		if (requestedSound == -1) {
			return false;
		}

		if (!isSoundPlaying(playingSound)) {
			return true;
		}

		if (playPriority[requestedSound] >= playPriority[playingSound]) {
			return true;
		}

		return false;
	}

	public static final void playPending() {
		synchronized (Game.soundLock) {
			pending = false;

			if (!shouldPlay(requested, currentSound)) {
				return;
			}

			int totalCount = 0;

			try {
				if (!enabledSounds[requested]) {
					return;
				}

				if (Game.soundLevel == 0 || clips == null || requested < 0 || requested >= 20 || clips[requested] == null) {
					return;
				}

				// The same clip is not restarted while its duration has not run out.
				if (requested == currentSound && isSoundPlaying(requested)) {
					return;
				}

				System.out.println(new StringBuffer().append("PLAYING SS1").append(requested).toString());
				stopCurrent();

				System.out.println("PLAY");
				clips[requested].play(1, 5);
				startTimes[requested] = System.currentTimeMillis();
				currentSound = requested;
			} catch (Exception e) {
				return;
			}

		}
	}

	public final void run() {
		if (this.started) {
			return;
		}

		this.started = true;

		while (true) {
			if (pending) {
				playPending();
			}

			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}

		}
	}

	// clips report no end, so playback is judged by elapsed time
	public static final boolean isSoundPlaying(int n) {
		if (n == -1) {
			return false;
		}

		if (clips != null && clips[n] != null) {
			// Clip 3 lasts 200 ms, so 250 ms after starting it no longer counts as playing; a zero
			// start time always counts as finished.
			return System.currentTimeMillis() - startTimes[n] < soundDurations[n];
		}

		return false;
	}

	public static final boolean isCurrentPlaying() {
		return currentSound != -1 && isSoundPlaying(currentSound);
	}

	public static final void loadClip(int n) {
		try {
			if (!enabledSounds[n]) {
				return;
			}

			if (clipData == null) {
				clipData = new byte[20][];
			}

			// Entry sizes come from the open pak, so Game.openPak must come first.
			Game.seekEntry(n);
			int length = Game.entrySizes[n];
			byte[] array = clipData[n] = new byte[length];
			Game.readBytes(array, length);
			clips[n] = new AudioClip(3, clipData[n], 0, length);
		} catch (Exception e) {
			// A failed load is logged and leaves that clip null, which playPending skips.
			System.out.println(new StringBuffer().append("MIDI LOAD EXCEPTION : ").append(e).toString());
		}
	}
}
