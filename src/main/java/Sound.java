import javax.microedition.lcdui.Display;

/**
 * Holds the Display for the game's sound. GameCanvas only creates it; the sounds themselves are
 * played through SoundPlayer.
 */
public final class Sound
{

    public Sound(Display display)
    {
        this.display = display;
    }

    private Display display;
}
