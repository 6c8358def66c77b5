import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game: two paddles and a ball. Player 1's paddle lies along the bottom edge of the field and
 * player 2's along the top; in mode 0 the phone plays the top one, in mode 1 a second player on
 * the same keypad. The top and bottom lines of the screen hold the miss counts and the label. All
 * state is static, as GameCanvas calls it.
 */
public final class LaneGame
{

    public LaneGame(GameCanvas canvas, int x, int y)
    {
        LaneGame.canvas = canvas;
        left = x;
        top = y;
    }

    public static void setScreenSize(int w, int h)
    {
        fieldWidth = w;
        fieldHeight = h;
        // Example: 176 wide gives a 44-pixel paddle; a 208-high field gives speed 4, and any field
        // under 150 high gives speed 2.
        paddleWidth = w / 4;
        speed = Math.max(2, h / 50);
    }

    public static void init()
    {
        // Needs GameCanvas.audio to exist already.
        hitSlot = GameCanvas.audio.addSource("/hit.wav");
    }

    /**
     * Mode 0 is one player against the phone, mode 1 two players. The ball waits on player 1's
     * paddle for a key.
     */
    public static void startLevel(int newMode)
    {
        mode = (byte)newMode;
        misses[0] = 0;
        misses[1] = 0;
        gameOver = false;
        running = true;
        waiting = false;
        // Centred: with left 0, field 176 and paddle 44, x is 66.
        paddleX[0] = left + (fieldWidth - paddleWidth) / 2;
        paddleX[1] = paddleX[0];
        // held 0 puts the ball on player 1's paddle until resume() serves it.
        held = 0;
        carry();
        frameDelay = 60;
    }

    /**
     * One frame of play: the paddles move on the held keys, a held ball rides on its paddle, a
     * moving ball bounces off the side walls and the paddles, and a ball past the bottom or top
     * edge is a miss for that side.
     */
    public static void updateMotion()
    {
        if(gameOver || waiting)
            return;
        int flags = KeyClassifier.flags;
        // Key flag bits 2 and 3 are left and right for player 1. Bits 15 and 16 move player 2's
        // paddle.
        movePaddle(0, (flags & 1 << 2) != 0, (flags & 1 << 3) != 0);
        if(mode == 1)
            movePaddle(1, (flags & 1 << 15) != 0, (flags & 1 << 16) != 0);
        else
            followBall();
        // A held ball only rides its paddle, with no wall, bounce or miss checks.
        if(held >= 0)
        {
            carry();
            return;
        }
        ballX += dx;
        ballY += dy;
        // The ball is put back at the wall so it can't stay outside while dx flips.
        if(ballX < left || ballX > left + fieldWidth - BALL)
        {
            ballX = ballX < left ? left : left + fieldWidth - BALL;
            dx = -dx;
        }
        // Crossing test: the leading edge was short of the paddle last frame and reaches it now. A
        // ball moving dy pixels a frame can't skip the paddle, and only a ball moving toward a
        // paddle bounces.
        if(dy > 0 && ballY + BALL >= paddleY(0) && ballY + BALL - dy <= paddleY(0) && meets(0))
            bounce(0, paddleY(0) - BALL);
        else
        if(dy < 0 && ballY <= paddleY(1) + PADDLE && ballY - dy >= paddleY(1) + PADDLE && meets(1))
            bounce(1, paddleY(1) + PADDLE);
        else
        if(ballY > fieldBottom())
            miss(0);
        else
        if(ballY + BALL < fieldTop())
            miss(1);
    }

    private static void movePaddle(int side, boolean toLeft, boolean toRight)
    {
        if(toLeft)
            paddleX[side] -= PADDLE_STEP;
        if(toRight)
            paddleX[side] += PADDLE_STEP;
        // Keeps the paddle inside the field.
        paddleX[side] = Math.max(left, Math.min(left + fieldWidth - paddleWidth, paddleX[side]));
    }

    /**
     * The phone moves toward the point where it means to meet the ball, at a limited speed, so
     * that it can miss.
     */
    private static void followBall()
    {
        // Target x is the ball's centre under the paddle's centre, shifted by aim. The paddle
        // covers at most PHONE_STEP (2) pixels of it a frame.
        int step = ballX + BALL / 2 - paddleWidth / 2 + aim - paddleX[1];
        paddleX[1] += Math.max(-PHONE_STEP, Math.min(PHONE_STEP, step));
        // no key: only keeps the paddle inside the field
        movePaddle(1, false, false);
    }

    private static boolean meets(int side)
    {
        return ballX + BALL > paddleX[side] && ballX < paddleX[side] + paddleWidth;
    }

    /**
     * Where the ball meets the paddle sets its sideways speed: the further from the middle, the
     * wider it goes. Each return is a little faster.
     */
    private static void bounce(int side, int y)
    {
        ballY = y;
        dy = -dy;
        // Example: paddle 44 and ball centre 22 px right of the paddle centre gives 22*2*3/44 = 3;
        // a centre hit gives 0. Integer division truncates toward zero.
        dx = (ballX + BALL / 2 - paddleX[side] - paddleWidth / 2) * 2 * MAX_DX / paddleWidth;
        // A fresh random aim each return makes the phone meet the ball off-centre, sometimes wide
        // enough to miss.
        aim = random.nextInt(paddleWidth) - paddleWidth / 2;
        GameCanvas.audio.play(hitSlot, 1);
        // 60 ms falls by 2 a return and reaches the 30 ms floor after 15 returns.
        frameDelay -= 2;
        if(frameDelay < 30)
            frameDelay = 30;
    }

    private static void miss(int side)
    {
        // The count goes to the side that missed. At the limit the game ends and paint hides the
        // ball.
        if(++misses[side] >= maxMisses)
        {
            gameOver = true;
            return;
        }
        // The side that missed serves next.
        held = side;
        carry();
    }

    private static void carry()
    {
        ballX = paddleX[held] + (paddleWidth - BALL) / 2;
        ballY = held == 0 ? paddleY(0) - BALL : paddleY(1) + PADDLE;
    }

    private static int fieldTop()
    {
        // One font-height row at the top and bottom is kept for the counts and label.
        return top + GameCanvas.fontHeight;
    }

    private static int fieldBottom()
    {
        return top + fieldHeight - GameCanvas.fontHeight;
    }

    private static int paddleY(int side)
    {
        return side == 0 ? fieldBottom() - PADDLE : fieldTop();
    }

    /**
     * Any key but the menu key: serves a held ball, or goes on after a pause.
     */
    public static void resume()
    {
        if(gameOver)
            return;
        waiting = false;
        if(held < 0)
            return;
        // The serve goes away from the serving paddle, sideways by -3..3, at base speed again.
        dy = held == 0 ? -speed : speed;
        dx = random.nextInt(2 * MAX_DX + 1) - MAX_DX;
        aim = random.nextInt(paddleWidth) - paddleWidth / 2;
        held = -1;
        frameDelay = 60;
    }

    public static void pause()
    {
        waiting = true;
    }

    public static void restart()
    {
        waiting = true;
    }

    public static void stop()
    {
        running = false;
        canvas.showMainMenu();
    }

    public static void paint(Graphics g, boolean dirty)
    {
        Font font = GfxUtil.currentFont(g);
        GfxUtil.setColor(g, stylePalette[colorIndex]);
        g.fillRect(left, top, fieldWidth, fieldHeight);
        GfxUtil.setColor(g, textColors[styleIndex]);
        g.fillRect(paddleX[0], paddleY(0), paddleWidth, PADDLE);
        g.fillRect(paddleX[1], paddleY(1), paddleWidth, PADDLE);
        if(!gameOver)
            g.fillRect(ballX, ballY, BALL, BALL);
        GfxUtil.setFont(g, GameCanvas.smallFont);
        GfxUtil.drawText(g, String.valueOf(misses[1]), left + 1, top, 0);
        GfxUtil.drawText(g, String.valueOf(misses[0]), left + 1, GameCanvas.labelY, 0);
        GfxUtil.drawText(g, GameCanvas.statusLabel, GameCanvas.labelX, GameCanvas.labelY, 0);
        if(gameOver)
        {
            GfxUtil.setFont(g, font);
            // Flag 1 centres across the screen, so x 0 is ignored.
            GfxUtil.drawText(g, GameCanvas.texts.get("go"), 0, top + (fieldHeight - font.getHeight()) / 2, 1);
        }
    }

    /**
     * On the menu screen: the miss counts of the game in progress. Returns 0, so the menu line
     * stays where it is.
     */
    public static int paintHud(Graphics g, boolean dirty)
    {
        if(dirty && running)
        {
            GfxUtil.setColor(g, 0xffffff);
            String score = misses[0] + " : " + misses[1];
            GfxUtil.drawText(g, score, 0, top + (fieldHeight - GfxUtil.currentFont(g).getHeight()) / 2, 1);
        }
        return 0;
    }

    /**
     * The misses setting, each frame of its screen: left lowers the limit and right raises it,
     * one step a press.
     */
    public static void changeMaxMisses()
    {
        int step = 0;
        if((KeyClassifier.flags & 1 << 2) != 0)
            step = -1;
        else
        if((KeyClassifier.flags & 1 << 3) != 0)
            step = 1;
        // Clearing the flags makes a held key count once, not once a frame.
        KeyClassifier.flags &= ~(1 << 2 | 1 << 3);
        // Keeps the limit within 1..9.
        if(step != 0 && maxMisses + step >= 1 && maxMisses + step <= 9)
        {
            maxMisses += step;
            missesChanged = true;
        }
    }

    public static void paintSettings(Graphics g, boolean dirty)
    {
        // Redraws only when the screen is dirty or the value changed.
        if(!dirty && shownMisses == maxMisses)
            return;
        shownMisses = maxMisses;
        int h = GfxUtil.currentFont(g).getHeight();
        int y = top + (fieldHeight - 2 * h) / 2;
        GfxUtil.setColor(g, stylePalette[colorIndex]);
        g.fillRect(left, top, fieldWidth, fieldHeight);
        GfxUtil.setColor(g, textColors[styleIndex]);
        GfxUtil.drawText(g, GameCanvas.texts.get("mmss"), 0, y, 1);
        GfxUtil.drawText(g, "< " + maxMisses + " >", 0, y + h, 1);
    }

    /**
     * Steps to the next colour scheme, or back, wrapping.
     */
    public static void changeColors(boolean forward)
    {
        // Back is length - 1, the same as -1 modulo length, which keeps % from going negative.
        // With 4 schemes, 0 goes back to 3.
        int step = forward ? 1 : stylePalette.length - 1;
        colorIndex = (byte)((colorIndex + step) % stylePalette.length);
        // Both arrays have 4 entries, so the two indices move together.
        styleIndex = (byte)((styleIndex + step) % textColors.length);
    }

    private static final int BALL = 4;
    private static final int PADDLE = 4;
    private static final int PADDLE_STEP = 4;
    private static final int PHONE_STEP = 2;
    private static final int MAX_DX = 3;
    private static GameCanvas canvas;
    private static Random random = new Random();
    private static int left;
    private static int top;
    private static int fieldWidth;
    private static int fieldHeight;
    private static int paddleWidth;
    private static int speed;
    private static int hitSlot;
    private static int paddleX[] = new int[2];
    private static int misses[] = new int[2];
    private static int ballX;
    private static int ballY;
    private static int dx;
    private static int dy;
    private static int aim;
    /**
     * The side whose paddle carries the ball, or -1 while it moves.
     */
    private static int held;
    private static boolean waiting;
    private static boolean running;
    private static int shownMisses;
    public static byte mode;
    public static int maxMisses = 5;
    public static byte colorIndex;
    public static byte styleIndex;
    public static boolean gameOver;
    public static boolean missesChanged;
    /**
     * The frame delay in ms during play.
     */
    public static int frameDelay = 60;
    /**
     * The screens' backgrounds, and the text and drawing colour on each.
     */
    public static int stylePalette[] = {
        0x000060, 0x003000, 0x400000, 0x303030
    };
    public static int textColors[] = {
        0xffff00, 0xffffff, 0xffd040, 0x60ff60
    };
}
