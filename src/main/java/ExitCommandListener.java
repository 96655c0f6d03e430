/*
 * Quits the MIDlet whenever any command it is registered for fires, whatever the command or
 * screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ExitCommandListener implements CommandListener
{
    public final void commandAction(Command command, Displayable displayable)
    {
        // The static instance must already be set, or this throws NullPointerException.
        cMIDlet.instance.notifyDestroyed();
    }
}
