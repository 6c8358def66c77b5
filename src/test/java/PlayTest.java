/*
 * The tests play through the menus with Phone, started once for the class, so each test leaves the
 * game back on the menu. play() opens Start, steps down the mode list to the named mode and
 * selects it, and state 5 is play. The helpers read LaneGame's private static fields, and
 * paddles() copies the array because the game keeps changing it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.MIDletBridge;

/**
 * Play, from one start in English: modes, serve, misses and game over, pause and resume, and
 * losing the screen. Each test begins and ends on the menu.
 */
public class PlayTest
{

    @BeforeClass
    public static void start()
    {
        Phone.start();
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.state() == 3);
    }

    private static void play(String mode)
    {
        Phone.menu("mst");
        Phone.press(Phone.SELECT);
        while(!Phone.menuText().equals(GameCanvas.texts.get(mode)))
            Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(5, Phone.state());
    }

    private static int[] paddles()
    {
        // Without the clone, a saved "before" would be the live array and would always match later
        // reads.
        return (int[])((int[])Phone.get(LaneGame.class, "paddleX")).clone();
    }

    private static int ballY()
    {
        return ((Integer)Phone.get(LaneGame.class, "ballY")).intValue();
    }

    @Test
    public void aPlayerWhoDoesNotMoveLosesAtTheMissesLimit()
    {
        Phone.menu("mmss");
        Phone.press(Phone.SELECT);
        for(int i = 0; i < 3; i++)
            Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        // From the default limit of 5, three LEFT presses give 2.
        assertEquals(2, LaneGame.maxMisses);
        play("mmo0");
        // any key but the menu key serves; the player's paddle never moves
        Phone.waitFor(() -> {
            Phone.press('0');
            return LaneGame.gameOver;
        });
        int[] misses = (int[])Phone.get(LaneGame.class, "misses");
        assertTrue(misses[0] == 2 || misses[1] == 2);
        // At game over a key stays on the play screen.
        Phone.press(Phone.SELECT);
        assertEquals(5, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, Phone.state());
        assertEquals("Start", Phone.menuText());
        // After the game is over the menu has no Resume, so UP from Start wraps to Quit.
        Phone.press(Phone.UP);
        assertEquals("Quit", Phone.menuText());
    }

    @Test
    public void inTwoPlayerModeStarAndPoundMoveTheTopPaddle()
    {
        play("mmo1");
        int[] before = paddles();
        // '*' and '#' steer the top paddle, and the bottom paddle stays where it is.
        Phone.hold('*', 3);
        assertTrue(paddles()[1] < before[1]);
        assertEquals(before[0], paddles()[0]);
        before = paddles();
        Phone.hold('#', 3);
        assertTrue(paddles()[1] > before[1]);
        Phone.hold(Phone.RIGHT, 3);
        assertTrue(paddles()[0] > before[0]);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void pauseGivesResumeAndResumeWaitsForAKey()
    {
        play("mmo0");
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, Phone.state());
        assertEquals("Resume", Phone.menuText());
        int y = ballY();
        // After the pause the ball does not move again until a key other than the menu key is
        // pressed.
        Phone.press(Phone.SELECT);
        assertEquals(5, Phone.state());
        Phone.frames(3);
        assertEquals(y, ballY());
        Phone.press('0');
        Phone.waitFor(() -> ballY() != y);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void losingTheScreenPausesAndReturnsToTheMenu()
    {
        play("mmo0");
        Phone.press(Phone.SELECT);
        GameCanvas canvas = (GameCanvas)MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        // Losing the screen freezes the ball, and getting it back shows the menu with Resume.
        canvas.hideNotify();
        Phone.frames(1);
        int y = ballY();
        Phone.frames(3);
        assertEquals(y, ballY());
        canvas.showNotify();
        Phone.frames(2);
        assertEquals(3, Phone.state());
        assertEquals("Resume", Phone.menuText());
    }

    @Test
    public void confirmingTheMissesSettingEndsTheGameOnlyWhenChanged()
    {
        play("mmo0");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.menu("mmss");
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        // If the limit is confirmed unchanged, the game goes on, and five UP presses from Misses
        // still reach Resume.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("Resume", Phone.menuText());
        Phone.menu("mmss");
        Phone.press(Phone.SELECT);
        // A changed limit ends the game, so Resume is gone and UP from Start wraps to Quit.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        assertEquals(3, Phone.state());
        Phone.menu("mst");
        Phone.press(Phone.UP);
        assertEquals("Quit", Phone.menuText());
    }
}
