/*
 * The tests drive the game through Phone: they press emulator keys and read the game's fields by
 * reflection. The game is started once for the class and its state is static, so each test depends
 * on the one before it leaving the menu with no game running. Phone.menu moves the cursor down to
 * the entry whose text starts with the named key's text. Saved settings are checked as single
 * bytes of the "Cfg" record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu's entries, from one start in English. Each test begins and ends on the menu.
 */
public class MenuTest
{

    @BeforeClass
    public static void start()
    {
        // A key press leaves the first screen, and waitFor then polls every 100 ms, for up to a
        // minute, until screenState is 3, the menu.
        Phone.start();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.state() == 3);
    }

    @Test
    public void entriesCycleAndResumeIsSkippedWithoutAGame()
    {
        Phone.menu("mst");
        Vector seen = new Vector();
        // Seven DOWN presses from Start pass each entry once and wrap back to Start, and no Resume
        // appears because no game has been started.
        for(int i = 0; i < 7; i++)
        {
            Phone.press(Phone.DOWN);
            seen.addElement(Phone.menuText());
        }
        assertEquals("[Help, Sound on, Colours, Misses, Language, Quit, Start]", seen.toString());
        // UP from the first entry wraps to the last one.
        Phone.press(Phone.UP);
        assertEquals("Quit", Phone.menuText());
    }

    @Test
    public void helpScrollsWithinItsBoundsAndAnyOtherKeyCloses()
    {
        Phone.menu("mhe");
        Phone.press(Phone.SELECT);
        // The lines are filled on the game's own thread, so the test waits until there is at least
        // one.
        Phone.waitFor(() -> GameCanvas.aboutPanel.lines.size() > 0);
        TextPanel panel = GameCanvas.aboutPanel;
        // The bold markers stay in the stored line text, so the heading keeps "%b" on both sides.
        assertEquals("%bHelp%b", panel.lines.elementAt(0));
        // This is the largest value scroll() lets scrollPosition reach.
        int last = panel.lines.size() - panel.linesPerPage;
        // With more than one line of slack, the single-line and page moves below can all be told
        // apart.
        assertTrue(last > 1);
        Phone.press(Phone.UP);
        assertEquals(0, panel.scrollPosition);
        Phone.press(Phone.DOWN);
        assertEquals(1, panel.scrollPosition);
        // a page is a screenful, kept to the last one
        Phone.press(Phone.RIGHT);
        // RIGHT pages down by linesPerPage but stops at last: with 5 lines a page and last at 4,
        // the expected position is 4, not 6.
        assertEquals(Math.min(1 + panel.linesPerPage, last), panel.scrollPosition);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        assertEquals(last, panel.scrollPosition);
        Phone.press(Phone.LEFT);
        assertEquals(Math.max(last - panel.linesPerPage, 0), panel.scrollPosition);
        // Any key other than the scrolling ones closes help.
        Phone.press('7');
        assertEquals(3, Phone.state());
    }

    @Test
    public void soundEntryMutesAndIsSaved()
    {
        Phone.menu("mso");
        Phone.press(Phone.SELECT);
        assertEquals("Sound off", Phone.menuText());
        assertTrue(GameCanvas.audio.paused);
        // Byte 5 of the record is 1 while sound is off and 0 while it is on.
        assertEquals(1, GfxUtil.readRecord("Cfg")[5]);
        Phone.press(Phone.SELECT);
        assertEquals("Sound on", Phone.menuText());
        assertFalse(GameCanvas.audio.paused);
        assertEquals(0, GfxUtil.readRecord("Cfg")[5]);
    }

    @Test
    public void theLastRequestCountsWhileAPlayerIsBeingMade()
    {
        SoundPlayer audio = GameCanvas.audio;
        int first = audio.addSource("/tone.mid");
        int second = audio.addSource("/tone.mid");
        // each request comes while the player for the one before it is still being made
        audio.play(first, 1);
        audio.play(second, 1);
        // Both sources play the same file, and the second request comes in while the player for
        // the first is still being made; once the worker thread is gone, only the later request
        // should have been played.
        Phone.waitFor(() -> Phone.get(SoundPlayer.class, audio, "thread") == null);
        assertEquals(new Integer(second), Phone.get(SoundPlayer.class, audio, "currentIndex"));
        assertEquals(Player.STARTED, ((Player)Phone.get(SoundPlayer.class, audio, "player")).getState());
        audio.play(first, 1);
        // A stop after a play request leaves the player not started.
        audio.stop();
        Phone.waitFor(() -> Phone.get(SoundPlayer.class, audio, "thread") == null);
        assertTrue(((Player)Phone.get(SoundPlayer.class, audio, "player")).getState() != Player.STARTED);
        audio.remove(first);
        audio.remove(second);
    }

    @Test
    public void coloursStepWrapAndAreSaved()
    {
        Phone.menu("mro");
        int first = LaneGame.colorIndex;
        Phone.press(Phone.SELECT);
        assertEquals((first + 1) % LaneGame.stylePalette.length, LaneGame.colorIndex);
        // Byte 12 holds the colour index.
        assertEquals(LaneGame.colorIndex, GfxUtil.readRecord("Cfg")[12]);
        for(int i = 1; i < LaneGame.stylePalette.length; i++)
            Phone.press(Phone.SELECT);
        assertEquals(first, LaneGame.colorIndex);
        // Both indices step together, so after one full cycle of presses each should equal the
        // starting colour index.
        assertEquals(first, LaneGame.styleIndex);
    }

    @Test
    public void missesStayWithinOneAndNineAndAChangeIsSaved()
    {
        Phone.menu("mmss");
        Phone.press(Phone.SELECT);
        assertEquals(7, Phone.state());
        // Nine presses bring any limit from 1 to 9 down to 1, and no further.
        for(int i = 0; i < 9; i++)
            Phone.press(Phone.LEFT);
        assertEquals(1, LaneGame.maxMisses);
        for(int i = 0; i < 9; i++)
            Phone.press(Phone.RIGHT);
        assertEquals(9, LaneGame.maxMisses);
        Phone.press(Phone.SELECT);
        assertEquals(3, Phone.state());
        // Byte 11 holds the misses limit.
        assertEquals(9, GfxUtil.readRecord("Cfg")[11]);
    }

    @Test
    public void languageEntryOpensTheList()
    {
        Phone.menu("mla");
        Phone.press(Phone.SELECT);
        assertEquals(2, Phone.state());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.state() == 3);
        // The second language's text for the Language entry is checked here, and the cursor stays
        // on that entry, so the following SELECT and UP pick the first language again.
        assertEquals("Sprache", Phone.menuText());
        Phone.press(Phone.SELECT);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.state() == 3);
        assertEquals("Language", Phone.menuText());
    }
}
