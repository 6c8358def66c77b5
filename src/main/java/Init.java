import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet, the program's start. The canvas is created once; it makes itself current and runs
 * the game on its own thread, which calls destroyApp when the player quits.
 */
public final class Init extends MIDlet
{

    protected void startApp()
    {
        // startApp runs again after a pause; this check keeps a second canvas from being made.
        if(canvas == null)
            canvas = new GameCanvas(this, Display.getDisplay(this));
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }

    private GameCanvas canvas;
}
