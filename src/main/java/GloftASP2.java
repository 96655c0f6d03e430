/*
 * MIDlet entry point that keeps one static Game canvas and Display across lifecycle calls,
 * starting the game's thread on the first startApp and resuming that same game on later ones.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftASP2 extends MIDlet
{
	public static GloftASP2 instance;
	public static Game game = null;
    public static Display display = null;
    
     public GloftASP2() {
        instance = this;
    }

    public final void startApp() {
        if (GloftASP2.display == null) {
            GloftASP2.display = Display.getDisplay(this);
        }
        // startApp runs again after each pause, so an existing game is shown and resumed rather
        // than given a second thread.
        if (GloftASP2.game == null) {
            final Game game = GloftASP2.game = new Game();
            GloftASP2.display.setCurrent(game);
            new Thread(game).start();
        }
        else {
            GloftASP2.display.setCurrent(GloftASP2.game);
            GloftASP2.game.resumeGame();
        }
    }
    
    public final void pauseApp() {
        Game.pauseGame();
   }
	 
	public final void destroyApp(boolean paramBoolean)
    {
        notifyDestroyed();
    }
}
