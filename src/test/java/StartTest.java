import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The first start, the language choice, Quit, and the next start reading the Cfg record back.
 */
public class StartTest
{

    @Test
    public void choiceIsSavedAndReadBackAtTheNextStart() throws Exception
    {
        // The nanoTime suffix gives a fresh store id, so no saved choice from an earlier run skips
        // the language list.
        String id = "start" + System.nanoTime();
        long started = System.currentTimeMillis();
        Phone.start("--rms", "file", "--id", id);
        // the splash stays a second after loading, then the language list comes up
        assertEquals(2, Phone.state());
        assertTrue(System.currentTimeMillis() - started >= 1000);
        // Down then Select picks the second language, which the next line expects to be Deutsch.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.state() == 3);
        assertEquals("Deutsch", GameCanvas.texts.current);
        assertEquals("Start", Phone.menuText());
        Phone.press(Phone.DOWN);
        assertEquals("Hilfe", Phone.menuText());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals("Ton aus", Phone.menuText());
        assertTrue(GameCanvas.audio.paused);

        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("Beenden", Phone.menuText());
        Phone.press(Phone.SELECT);
        // Waiting until the old game has shut down keeps the second start from sharing its thread
        // or MIDlet.
        Phone.waitFor(() -> !GameCanvas.gameThread.isAlive());
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() == null || !(MIDletBridge.getCurrentMIDlet() instanceof Init));

        // the next start, on a class loader of its own so that the game's statics start afresh
        Headless.main(new String[] {"--rms", "file", "--id", id, "Init"});
        Class canvas = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
        // A different Class object shows the statics are new, so Deutsch can only come from the
        // saved record.
        assertTrue(canvas != GameCanvas.class);
        Phone.waitFor(() -> ((Integer)Phone.get(canvas, "screenState")).intValue() == 3);
        Object texts = Phone.get(canvas, "texts");
        assertEquals("Deutsch", texts.getClass().getField("current").get(texts));
        Object audio = Phone.get(canvas, "audio");
        assertEquals(Boolean.TRUE, audio.getClass().getField("paused").get(audio));
    }
}
