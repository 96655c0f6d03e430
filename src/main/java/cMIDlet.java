import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class cMIDlet extends MIDlet {
	public static cMIDlet instance;
	public static GameCore game = null;
	public static Display display = null;
	
	public cMIDlet() {
		instance = this;
	}
	public final void startApp() {
		if (display == null)
			display = Display.getDisplay(this);
		// Only the first start creates the game and its thread. Later starts resume it, so one
		// thread runs.
		if (game == null) {
			game = new GameCore();
			display.setCurrent(game);
			(new Thread(game)).start();
		} else {
			// MicroEmulator answers setCurrent of the shown canvas with a late hideNotify, which
			// mutes the game again; the canvas is set only when another screen is shown.
			if (display.getCurrent() != game)
				display.setCurrent(game);
			game.resumeDisplay();
		}
	}
	public final void pauseApp() {
		GameCore.pauseGame();
	}
	public final void destroyApp(boolean unconditional) {
		this.notifyDestroyed();
	}
}
