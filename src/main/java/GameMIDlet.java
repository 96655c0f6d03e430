import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The 128x160 build's MIDlet (its code called it cMIDlet). It starts GameEngine, keeps the
 * statics the game reads, and opens the portal links with platformRequest. No licence source
 * exists here, so getLicenseMode always answers "not licensed" and the demo limits stay.
 */
public final class GameMIDlet extends MIDlet {
	static GameMIDlet instance;
	// Read by run(): the frame loop reschedules itself only while this is true.
	static boolean active;
	// 7, 8 and 10 skip the language list, 6 and 9 cycle the language; other values do neither.
	static int buildVariant = 0;
	static final Portal portal = new Portal();
	private static GameEngine canvas;

	public GameMIDlet() {
		instance = this;
	}

	// 1 means full; this build has no licence source, so it is never 1.
	static int getLicenseMode() {
		return 0;
	}

	// Called on every frame of the boot loader: reads the portal addresses once.
	static void prepareStartup() {
		if (portal.home == null) {
			portal.home = property("Portal-URL");
		}
	}

	private static String property(String key) {
		String value = instance.getAppProperty(key);
		return value == null ? "" : value.trim();
	}

	public final void startApp() {
		if (canvas == null) {
			canvas = new GameEngine();
			canvas.initGame();
			// State 0 draws the splash from frameImages[0], which only this load fills.
			GameEngine.loadSpriteImage("/SPRITE.pak", 0, 128, 160);
			active = true;
			Display.getDisplay(this).setCurrent(canvas);
		} else {
			active = true;
			// Setting the canvas that is already current would hide it again after this resume.
			if (Display.getDisplay(this).getCurrent() != canvas) {
				Display.getDisplay(this).setCurrent(canvas);
			}
			canvas.resumeFromPause();
		}
	}

	public final void pauseApp() {
		active = false;
		GameEngine.pauseGame();
	}

	public final void destroyApp(boolean unconditional) {
		active = false;
		notifyDestroyed();
	}

	/** Opens the links of the main menu; the addresses come from the .jad. */
	static final class Portal {
		String home;

		// Entry n opens the address under Portal-URL-n.
		void open(int entry) {
			request(property("Portal-URL-" + entry));
		}

		void openHome() {
			prepareStartup();
			request(home);
		}

		private void request(String url) {
			if (url.length() == 0) {
				return;
			}
			try {
				instance.platformRequest(url);
			} catch (Exception e) {
			}
		}
	}
}
