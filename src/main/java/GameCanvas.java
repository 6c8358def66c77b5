/*
 * Full-screen canvas that drives every screen of the game: a splash with a loading bar, a language
 * list, the menu, an about panel, play and settings. The constructor starts a thread that runs
 * run(). Each loop of run() waits for any paint to finish and hands the one pending key to a
 * handler chosen by screenState. During play or settings it then advances LaneGame, repaints, and
 * sleeps out the rest of frameDelay. paint() picks a draw method the same way, and the painting
 * and busy flags keep drawing and key handling from overlapping. Nearly all state is static and
 * shared, screenState changes only inside setState(), and settings persist in the "Cfg" record.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
    implements Runnable
{

    /**
     * Makes this canvas current, loads the two splash images and creates the LaneGame before
     * starting the thread, so run() can rely on all of them existing.
     */
    public GameCanvas(Init midlet, Display display)
    {
        gfx = new GfxUtil(this);
        GameCanvas.midlet = midlet;
        this.display = display;
        display.getCurrent();
        display.setCurrent(this);
        logoImage = GfxUtil.loadImage("/de1.png");
        logoBottomImage = GfxUtil.loadImage("/de2.png");
        game = new LaneGame(this, 0, 0);
        System.gc();
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * busy starts true, so the first repaint draws nothing. Clearing it before initGame() lets the
     * setProgress() calls inside initGame() paint the splash and its loading bar.
     */
    public final void run()
    {
        repaint();
        serviceRepaints();
        width = getWidth();
        height = getHeight();
        LaneGame.setScreenSize(width, height);
        busy = false;
        initGame();
        // Until setState(5) works out the real label position, the label sits at the bottom-right
        // screen corner.
        labelX = width;
        labelY = height;
        // finished is set by the exit state, either in paint() or in dispatchKey(), and that is
        // the only way out of this loop.
        while(finished == 0)
        {
            long startTime = System.currentTimeMillis();
            // Waits until a paint in progress has cleared painting, so that key handling and model
            // updates never run during a draw.
            while(painting == 1)
                Thread.yield();
            dispatchKey();
            // Only an unpaused play screen and the settings screen advance the model each frame.
            // Other screens only redraw.
            if(screenState == 5 && paused == 0)
                LaneGame.updateMotion();
            else
            if(screenState == 7)
                LaneGame.changeMaxMisses();
            repaint();
            serviceRepaints();
            long elapsed = System.currentTimeMillis() - startTime;
            // Keeps a steady frame rate. For example, with frameDelay 80 and a frame that took 30
            // ms the thread sleeps 50 ms; a frame of 80 ms or more gets no sleep.
            if(elapsed < frameDelay)
                try
                {
                    Thread.sleep(frameDelay - elapsed);
                }
                catch(Exception e) { }
        }
        // Sound is stopped before the midlet is destroyed, so nothing keeps playing after exit.
        if(audio != null)
            audio.stop();
        midlet.destroyApp(false);
    }

    /**
     * Runs once only, guarded by initialized. The rising setProgress() values fill the splash bar
     * while fonts, config, sound, key handling, texts and the game are set up in that order.
     */
    private void initGame()
    {
        if(initialized == 1)
            return;
        smallFont = GfxUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        spaceWidth = GfxUtil.charWidth(smallFont, ' ');
        fontHeight = smallFont.getHeight();
        // Font size follows the screen. Above 230×230 it takes large bold, above 120×120 medium
        // bold, otherwise small plain.
        if(height > 120 && width > 120)
        {
            if(height > 230 && width > 230)
                gameFont = GfxUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            else
                gameFont = GfxUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        } else
            gameFont = GfxUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // progress only grows, so the repeated values below (10 then 10) leave the bar unchanged.
        setProgress(0);
        // The config must be read before the sound and texts are set up, because soundOff and
        // selectedIndex from the save decide their initial state.
        hasSave = readConfig();
        setProgress(5);
        audio = new SoundPlayer(6);
        if(hasSave == 1 && soundOff == 1)
            audio.setPaused(true);
        setProgress(10);
        setProgress(10);
        sound = new Sound(display);
        setProgress(14);
        setProgress(17);
        keys = new KeyClassifier(this);
        setProgress(28);
        setProgress(42);
        texts = new StringTable("/t");
        setProgress(49);
        // A saved language index is applied only while it is inside the loaded table. Otherwise
        // the table keeps its default, and leaveSplash() then opens the language list.
        if(hasSave == 1 && selectedIndex < texts.count())
            texts.select((String)texts.entries.elementAt(selectedIndex));
        setProgress(56);
        setProgress(63);
        setProgress(70);
        // tickWidth below needs gameFont, so it is measured once the fonts exist.
        LaneGame.init();
        // tickWidth is the width of the '|' stripe glyph. The stripe counts and offsets in
        // drawLanguageList, drawMenu and drawStripes divide by it.
        tickWidth = GfxUtil.charWidth(gameFont, '|');
        setProgress(100);
        System.gc();
        // The splash stays for 1000 ms counted from this moment (see drawSplash), so init time
        // does not shorten it.
        startTime = System.currentTimeMillis();
        // Setting this last makes dispatchKey() ignore keys until setup has finished.
        initialized = 1;
    }

    /**
     * Returns 1 only when the record exists, its first byte is non-zero and every field reads
     * without error. If reading fails midway, i stays 0, but any fields already read keep their
     * new values. The field order must match writeConfig(): flag byte, int, three bytes, int, two
     * bytes.
     */
    private static byte readConfig()
    {
        int i = 0;
        byte buf[];
        // A missing record means no save, and the static defaults stay in force.
        if((buf = GfxUtil.readRecord("Cfg")) == null)
            return 0;
        ByteArrayInputStream in = new ByteArrayInputStream(buf);
        DataInputStream dis = new DataInputStream(in);
        try
        {
            if(dis.readByte() != 0)
            {
                selectedIndex = dis.readInt();
                soundOff = dis.readByte();
                musicOn = dis.readByte();
                savedMode = dis.readByte();
                // the remaining stored values are read but not applied here
                dis.readInt();
                dis.readByte();
                dis.readByte();
                i = 1;
            }
        }
        catch(Exception e) { }
        try
        {
            dis.close();
        }
        catch(Exception e) { }
        try
        {
            in.close();
        }
        catch(Exception e) { }
        return (byte)i;
    }

    /**
     * Writes the same layout that readConfig() expects, beginning with the non-zero flag byte that
     * marks the record as valid. hasSave becomes 1 only if writing the record did not throw.
     */
    private static void writeConfig()
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        try
        {
            dout.writeByte(1);
            dout.writeInt(selectedIndex);
            dout.writeByte(soundOff);
            dout.writeByte(musicOn);
            dout.writeByte(LaneGame.mode);
            dout.writeInt(LaneGame.maxMisses);
            dout.writeByte(LaneGame.colorIndex);
            dout.writeByte(LaneGame.styleIndex);
            byte buf[] = bout.toByteArray();
            GfxUtil.writeRecord("Cfg", buf);
            hasSave = 1;
        }
        catch(Exception e) { }
        try
        {
            dout.close();
        }
        catch(Exception e) { }
        try
        {
            bout.close();
        }
        catch(Exception e) { }
    }

    /**
     * Moves the splash bar forward only. A value at or below the current progress is ignored, and
     * anything above 100 is clamped to 100. serviceRepaints() makes the new bar show at once, even
     * though init blocks this thread.
     */
    public final void setProgress(int percent)
    {
        if(percent <= progress)
            return;
        if(percent > 100)
            progress = 100;
        else
            progress = percent;
        repaint();
        serviceRepaints();
    }

    /**
     * Stores the new size and sets both redraw flags, so the next paint of any screen redraws in
     * full and the about panel is laid out again. LaneGame is told the size only once the game
     * exists.
     */
    public final void sizeChanged(int w, int h)
    {
        if(game != null)
            LaneGame.setScreenSize(w, h);
        width = w;
        height = h;
        dirty = true;
        needRedraw = 1;
    }

    /**
     * subItem, the sub-menu choice, selects the level. canResume = 1 makes the resume entry
     * reachable in the menu afterwards.
     */
    private void startGame()
    {
        setState(5);
        LaneGame.startLevel(subItem);
        paused = 0;
        canResume = 1;
    }

    public final void showMainMenu()
    {
        canResume = 0;
        setState(3);
    }

    /**
     * Single point where screenState changes. Asking for the current state does nothing, so redraw
     * flags are not reset by mistake.
     */
    private static void setState(int newState)
    {
        if(screenState == newState)
            return;
        needRedraw = 1;
        // Entering play right-aligns the status label at the bottom. For example, width 176,
        // labelWidth 40 and spaceWidth 3 give labelX 133.
        if(newState == 5)
        {
            statusLabel = texts.get("m");
            labelWidth = smallFont.stringWidth(statusLabel);
            labelX = width - labelWidth - spaceWidth;
            labelY = height - fontHeight;
        }
        if(newState == 3)
            menuRefresh = 1;
        screenState = newState;
        dirty = true;
        // Play runs at the frame delay LaneGame asks for, and every other screen at 80 ms.
        if(screenState == 5)
            frameDelay = LaneGame.frameDelay;
        else
            frameDelay = 80;
        System.gc();
    }

    /**
     * When the canvas is hidden, an active game is paused, held-key flags are cleared so no key
     * stays stuck down, and sound stops.
     */
    public final void hideNotify()
    {
        dirty = true;
        if(screenState == 5 && paused == 0)
        {
            if(game != null)
                LaneGame.pause();
            paused = 1;
        }
        if(keys != null)
            KeyClassifier.flags = 0;
        if(audio != null)
            audio.stop();
    }

    /**
     * Returning to the canvas never drops the player straight back into play. The game is paused
     * if it was not already, and the menu opens. canResume is left as it was, so the resume entry
     * still works.
     */
    public final void showNotify()
    {
        dirty = true;
        if(screenState == 5)
        {
            if(paused == 0)
            {
                if(game != null)
                    LaneGame.pause();
                paused = 1;
            }
            setState(3);
        }
        if(keys != null)
            KeyClassifier.flags = 0;
    }

    /**
     * The check and set of painting happen under the lock so that paint() cannot run twice at once
     * or while a key handler holds busy. A skipped paint simply draws nothing that frame.
     */
    public final void paint(Graphics g)
    {
        synchronized(this)
        {
            if(painting == 1 || busy)
                return;
            painting = 1;
        }
        graphics = g;
        if(gameFont != null)
            GfxUtil.setFont(graphics, gameFont);
        graphics.setClip(0, 0, width, height);
        switch(screenState)
        {
        // The exit screen blanks the display once and sets finished, which ends the run() loop.
        case 6:
            if(dirty)
            {
                GfxUtil.setColor(graphics, 0, 0, 0);
                graphics.fillRect(0, 0, width, height);
            }
            finished = 1;
            break;

        case 3:
            drawMenu(graphics);
            break;

        case 5:
            // A paused play screen is not drawn. Instead the game is restarted and paused cleared,
            // so the next frames draw and update normally.
            if(paused == 0)
                drawGame(graphics);
            else
            {
                LaneGame.restart();
                paused = 0;
            }
            break;

        case 2:
            drawLanguageList(graphics);
            break;

        case 4:
            drawAbout(graphics);
            break;

        case 7:
            drawSettings(graphics);
            break;

        case 0:
            drawSplash(graphics);
            break;
        }
        painting = 0;
    }

    /**
     * dirty is cleared only if the state is still 7 after painting. If the state changed during
     * the paint, dirty stays set so the next screen redraws in full.
     */
    private static void drawSettings(Graphics graphics)
    {
        LaneGame.paintSettings(graphics, dirty);
        if(screenState == 7)
            dirty = false;
    }

    /**
     * Only the left soft key or select does anything here. Every other key is ignored on this
     * screen.
     */
    private void handleSettingsKey(int key)
    {
        if(KeyClassifier.isLeftSoftKey(key) || KeyClassifier.isSelect(key))
        {
            // If the misses setting changed, confirming saves the config and stops the game
            // instead of going back to the menu.
            if(LaneGame.missesChanged)
            {
                writeConfig();
                LaneGame.stop();
                return;
            }
            setState(3);
        }
    }

    /**
     * frameDelay is refreshed every frame, so a speed change inside LaneGame takes effect on the
     * next loop.
     */
    private static void drawGame(Graphics graphics)
    {
        LaneGame.paint(graphics, dirty);
        if(screenState == 5)
        {
            dirty = false;
            frameDelay = LaneGame.frameDelay;
        }
    }

    /**
     * The background is filled white, and the same white is used to mask the bar image.
     */
    private final void drawSplash(Graphics g)
    {
        GfxUtil.setFont(g, GfxUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        GfxUtil.setColor(g, 0xffffff);
        int width = getWidth();
        int height = getHeight();
        // After 1000 ms past the end of init the splash gives way to the next screen instead of
        // drawing.
        if(startTime != 0L && startTime + 1000L < System.currentTimeMillis())
        {
            leaveSplash();
            return;
        }
        g.fillRect(0, 0, width, height);
        if(logoImage != null)
            GfxUtil.drawImage(g, logoImage, 0, (height - (logoImage.getHeight() + logoBottomImage.getHeight() + 3)) / 2, 1);
        if(logoBottomImage != null && progress != 0)
        {
            // The loading bar is the full bottom image with white covering both sides. With image
            // width 100 and progress 40, xOffset = (100 - 40) / 2 = 30, so the middle 40 pixels
            // show.
            int xOffset = (logoBottomImage.getWidth() - logoBottomImage.getWidth() * progress / 100) / 2;
            int yPos = (height - (logoImage.getHeight() + logoBottomImage.getHeight() + 3)) / 2 + logoImage.getHeight() + 3;
            int logoX = (width - logoBottomImage.getWidth()) / 2;
            GfxUtil.drawImage(g, logoBottomImage, logoX, yPos, 0);
            if(progress < 100)
            {
                g.fillRect(logoX, yPos, xOffset, logoBottomImage.getHeight());
                g.fillRect(logoX + logoBottomImage.getWidth() - xOffset, yPos, xOffset, logoBottomImage.getHeight());
            }
        }
    }

    /**
     * A new language is loaded over two paints. First, loadingPending selects the table and shows
     * the "w" text centred. Next, saveRequested refreshes the menu text, opens the menu and saves
     * the config. Otherwise the list is redrawn only when dirty or when the selection moved.
     */
    private void drawLanguageList(Graphics g)
    {
        Font font = GfxUtil.currentFont(g);
        int lineHeight = font.getHeight();
        if(loadingPending == 1)
        {
            loadingPending = 0;
            GfxUtil.setColor(g, LaneGame.stylePalette[LaneGame.colorIndex]);
            g.fillRect(0, 0, width, height);
            GfxUtil.setColor(g, -1);
            texts.select((String)texts.entries.elementAt(selectedIndex));
            String waitText = texts.get("w");
            GfxUtil.drawText(g, waitText, (width - font.stringWidth(waitText)) / 2, (height - font.getHeight()) / 2, 0);
            return;
        }
        if(saveRequested == 1)
        {
            saveRequested = 0;
            updateMenuText();
            setState(3);
            writeConfig();
            return;
        }
        // count is at least 2 here, since leaveSplash() and the menu open this screen only when
        // the table has more than one entry.
        if(dirty || selectedIndex != lastSelected)
        {
            int count = texts.count();
            Vector entries = texts.entries;
            lastSelected = selectedIndex;
            dirty = false;
            // rowGap < 0 means the layout has not been computed, so it is worked out once.
            // Example: height 160, lineHeight 16, count 4 gives gap (160 - 64) / 3 = 32, capped to
            // 16, and listTop (160 - 64 - 48) / 2 = 24.
            if(rowGap < 0)
            {
                rowGap = (height - lineHeight * count) / (count - 1);
                if(rowGap > lineHeight)
                    rowGap = lineHeight;
                else
                if(rowGap < 0)
                    rowGap = 0;
                listTop = (height - lineHeight * count - (count - 1) * rowGap) / 2;
                if(listTop < 0)
                    listTop = 0;
            }
            GfxUtil.setColor(g, LaneGame.stylePalette[LaneGame.colorIndex]);
            g.fillRect(0, 0, width, height);
            GfxUtil.setColor(g, -1);
            // The selected entry is not drawn in this loop. Its text and position are stored for
            // drawStripes(), which draws it framed by ticks.
            for(int i = 0; i < count; i++)
            {
                String entry = (String)entries.elementAt(i);
                if(i == selectedIndex)
                {
                    textX = (width - font.stringWidth(entry)) / 2;
                    rowY = listTop + i * (lineHeight + rowGap);
                    tickCount = textX / tickWidth + 1;
                    selectedText = entry;
                } else
                {
                    GfxUtil.setColor(g, -1);
                    GfxUtil.drawText(g, entry, 0, listTop + i * (lineHeight + rowGap), 129);
                }
            }

        }
        // Called on every paint, even when nothing else changed, so the stripes around the
        // selected entry keep moving.
        drawStripes(g, palette, -1, false);
    }

    /**
     * Sets textDirty so that drawMenu() centres and redraws the new text. menuMode 0 shows one of
     * the eight main entries, and menuMode 1 shows the sub-menu, whose entries 0 and 1 start a
     * level and whose entry 2 leads back.
     */
    private static void updateMenuText()
    {
        textDirty = 1;
        if(menuMode == 0)
        {
            switch(menuItem)
            {
            case 0:
                if(canResume == 1)
                {
                    menuText = texts.get("mre");
                    return;
                }
                // menuItem moves to 1 as well, so later up and down moves count from the start
                // entry.
                menuItem = 1;
                // no game to resume: continue with the start entry

            case 1:
                menuText = texts.get("mst");
                return;

            case 2:
                menuText = texts.get("mhe");
                return;

            case 3:
                menuText = texts.get("mso") + " " + (soundOff != 1 ? texts.get("on") : texts.get("off"));
                return;

            case 4:
                menuText = texts.get("mro");
                return;

            case 5:
                menuText = texts.get("mmss");
                return;

            case 6:
                menuText = texts.get("mla");
                return;

            case 7:
                menuText = texts.get("mqu");
                return;
            }
        } else
        if(menuMode == 1)
        {
            // The key is built from subItem, giving "mmo0" or "mmo1".
            if(subItem < 2)
                menuText = texts.get("mmo" + subItem);
            else
                menuText = texts.get("mba");
        }
    }

    /**
     * Draws the selected text between two rows of '|' ticks, coloured from stripeColors. The colour
     * phase moves one step each call, and the ticks shift by one pixel each call, wrapping at
     * tickWidth. That makes the stripes appear to scroll. The underline flag reverses both the
     * scroll direction and the colour walk.
     */
    private static void drawStripes(Graphics g, int stripeColors[], int textColor, boolean underline)
    {
        int startIdx = paletteIndex;
        // The left ticks end one and a half ticks before the text. Example: textX 40, tickWidth 4
        // gives tickCount 11 and startX 40 - 4 - 2 - 44 = -10, so the first ticks may start
        // off-screen.
        int startX = textX - tickWidth - tickWidth / 2 - tickCount * tickWidth;
        if(++paletteIndex >= stripeColors.length)
            paletteIndex = 0;
        // tickOffset stays within 0 to tickWidth - 1 and gives the per-frame pixel shift.
        if(underline)
        {
            if(++tickOffset >= tickWidth)
                tickOffset = 0;
        } else
        if(--tickOffset < 0)
            tickOffset = tickWidth - 1;
        // The left run walks the colours one way, leaving startIdx at the colour next to the text.
        // The right run then walks back the other way, so the two sides mirror each other.
        for(int i = 0; i < tickCount; i++)
            if(underline)
            {
                if(--startIdx < 0)
                    startIdx = stripeColors.length - 1;
                GfxUtil.setColor(g, stripeColors[startIdx]);
                GfxUtil.drawGlyph(g, '|', startX + i * tickWidth + tickOffset, rowY, 0);
            } else
            {
                startIdx++;
                if(startIdx >= stripeColors.length)
                    startIdx = 0;
                GfxUtil.setColor(g, stripeColors[startIdx]);
                GfxUtil.drawGlyph(g, '|', startX + i * tickWidth + tickOffset, rowY, 0);
            }

        // -1 means the text takes the current stripe colour
        if(textColor == -1)
            GfxUtil.setColor(g, stripeColors[startIdx]);
        else
            GfxUtil.setColor(g, textColor);
        GfxUtil.drawText(g, selectedText, textX, rowY, 128);
        // Mirrors the left start around the centred text. Example: width 176, textX 40, tickWidth
        // 4 gives 176 - 40 + 6 = 142.
        int rightStart = width - textX + tickWidth + tickWidth / 2;
        for(int i = 0; i < tickCount; i++)
            if(underline)
            {
                GfxUtil.setColor(g, stripeColors[startIdx]);
                GfxUtil.drawGlyph(g, '|', rightStart + i * tickWidth - tickOffset, rowY, 0);
                startIdx++;
                if(startIdx >= stripeColors.length)
                    startIdx = 0;
            } else
            {
                GfxUtil.setColor(g, stripeColors[startIdx]);
                GfxUtil.drawGlyph(g, '|', rightStart + i * tickWidth - tickOffset, rowY, 0);
                if(--startIdx < 0)
                    startIdx = stripeColors.length - 1;
            }

    }

    /**
     * A full refresh rebuilds the menu text and forces the HUD to redraw. The text row is fixed
     * once at the bottom of the screen, one font height up.
     */
    private static void drawMenu(Graphics g)
    {
        if(menuRefresh == 1 || dirty || menuText == null)
        {
            if(needRedraw == 1)
                needRedraw = 0;
            updateMenuText();
            dirty = true;
            menuRefresh = 0;
            if(textY == 0)
            {
                textY = height - GfxUtil.currentFont(g).getHeight();
                if(textY + GfxUtil.currentFont(g).getHeight() > height)
                    textY = height - GfxUtil.currentFont(g).getHeight();
            }
        }
        int hudY = 0;
        // New text is centred and its tick count recomputed, and the screen is cleared to black
        // before a full HUD paint. Otherwise the HUD redraws only as dirty requires.
        if(textDirty == 1)
        {
            textDirty = 0;
            textX = (width - GfxUtil.currentFont(g).stringWidth(menuText)) / 2;
            rowY = textY;
            tickCount = textX / tickWidth + 1;
            selectedText = menuText;
            GfxUtil.setColor(g, 0);
            g.fillRect(0, 0, width, height);
            hudY = LaneGame.paintHud(g, true);
        } else
        {
            hudY = LaneGame.paintHud(g, dirty);
        }
        // A non-zero value from paintHud() moves the text row to where the HUD wants it.
        if(hudY != 0)
            rowY = hudY;
        g.setClip(0, 0, width, height);
        dirty = false;
        // The menu stripes run in the underline direction with white text.
        drawStripes(g, palette, 0xffffff, true);
    }

    /**
     * needRedraw rebuilds the panel from the "h" text plus the fixed about text and lays it out
     * for the screen. After that the panel is redrawn only when dirty or when its scroll position
     * changed.
     */
    private static void drawAbout(Graphics g)
    {
        if(needRedraw == 1)
        {
            lastAboutIndex = -1;
            needRedraw = 0;
            aboutPanel.clear();
            aboutPanel.add(texts.get("h"));
            aboutPanel.add("\n\n%bAbout:%b\n\n%bPing Pong%b\n\n(c) 2005 Acme Mobile\n\nV1.3.1");
            GfxUtil.layoutPanel(aboutPanel, width, height);
        }
        if(dirty || lastAboutIndex != aboutPanel.scrollPosition)
        {
            lastAboutIndex = aboutPanel.scrollPosition;
            dirty = false;
            GfxUtil.setColor(g, LaneGame.stylePalette[LaneGame.colorIndex]);
            g.fillRect(0, 0, width, height);
            GfxUtil.setColor(g, LaneGame.textColors[LaneGame.styleIndex]);
            aboutPanel.draw(g, true, true);
        }
    }

    /**
     * Only the most recent key is kept. Two presses within one frame dispatch just the second. Key
     * code 0 is treated as no key.
     */
    public final void keyPressed(int key)
    {
        if(keys != null)
            KeyClassifier.addKeyFlag(key);
        if(key != 0)
            lastKey = key;
    }

    public final void keyReleased(int key)
    {
        if(keys != null)
            KeyClassifier.removeKeyFlag(key);
    }

    /**
     * The pending key is taken and busy set under the same lock paint() uses, so drawing cannot
     * start while a handler changes state. Before init ends the key is not cleared, so it stays
     * pending until setup is done.
     */
    private void dispatchKey()
    {
        int key;
        synchronized(this)
        {
            if(lastKey == 0 || initialized == 0 || painting == 1 || busy)
                return;
            key = lastKey;
            lastKey = 0;
            busy = true;
        }
        switch(screenState)
        {
        case 0:
            checkSplashDone();
            break;

        case 2:
            handleLanguageKey(key);
            break;

        case 3:
            handleMenuKey(key);
            break;

        case 4:
            handleAboutKey(key);
            break;

        case 5:
            handlePlayKey(key);
            break;

        case 6:
            finished = 1;
            break;

        case 7:
            handleSettingsKey(key);
            break;
        }
        // Clearing busy lets the next repaint in run() draw the result of this key.
        busy = false;
    }

    /**
     * The language list opens when there is more than one language and no usable saved choice.
     * Otherwise the menu opens. The splash images are released either way, since the splash is
     * never shown again.
     */
    private void leaveSplash()
    {
        if(texts.count() > 1 && (hasSave != 1 || selectedIndex >= texts.count()))
        {
            selectedIndex = 0;
            setState(2);
        } else
        {
            setState(3);
        }
        logoImage = null;
        logoBottomImage = null;
        if(soundSlot >= 0)
            audio.remove(soundSlot);
        System.gc();
    }

    /**
     * A key during the splash skips the rest of its 1000 ms wait.
     */
    private void checkSplashDone()
    {
        if(initialized == 1)
            leaveSplash();
    }

    /**
     * Up and down keep selectedIndex within 0 to count - 1. A change is picked up by
     * drawLanguageList() through its lastSelected check.
     */
    private void handleLanguageKey(int key)
    {
        if(KeyClassifier.isUp(key))
        {
            if(selectedIndex > 0)
            {
                selectedIndex--;
                return;
            }
        } else
        if(KeyClassifier.isDown(key))
        {
            // Moving down past the last entry puts the index back on the last one.
            if(++selectedIndex >= texts.count())
            {
                selectedIndex = texts.count() - 1;
                return;
            }
        } else
        if(KeyClassifier.isLeftSoftKey(key) || KeyClassifier.isSelect(key))
        {
            // Choosing a language other than the one in use, or having no save at all, starts the
            // two-step load and save in drawLanguageList. Reselecting the current language just
            // opens the menu.
            if(hasSave == 0 || texts.current == null || texts.current.compareTo((String)texts.entries.elementAt(selectedIndex)) != 0)
            {
                saveRequested = 1;
                loadingPending = 1;
                repaint();
                serviceRepaints();
                try
                {
                    Thread.sleep(10L);
                }
                catch(Exception e) { }
                return;
            }
            setState(3);
            return;
        }
    }

    /**
     * Down or right moves to the next item and up or left to the previous one, wrapping over items
     * 0 to 7 or sub-items 0 to 2. The select and left-soft keys act on the current item.
     */
    private void handleMenuKey(int key)
    {
        if(!KeyClassifier.isDown(key) && !KeyClassifier.isRight(key))
        {
            if(!KeyClassifier.isUp(key) && !KeyClassifier.isLeft(key))
            {
                if(KeyClassifier.isLeftSoftKey(key) || KeyClassifier.isSelect(key))
                    if(menuMode == 0)
                    {
                        // Item 0 resumes play, item 1 opens the sub-menu, item 2 shows the about
                        // panel, items 3 and 4 toggle sound and colours and save at once. Item 5
                        // opens settings, item 6 the language list and item 7 exits.
                        switch(menuItem)
                        {
                        case 0:
                            setState(5);
                            LaneGame.restart();
                            paused = 0;
                            break;

                        case 1:
                            menuMode = 1;
                            subItem = 0;
                            updateMenuText();
                            break;

                        case 2:
                            setState(4);
                            break;

                        // soundOff is flipped and saved straight away, so the setting persists.
                        case 3:
                            if(soundOff == 1)
                            {
                                soundOff = 0;
                                audio.setPaused(false);
                            } else
                            {
                                soundOff = 1;
                                audio.setPaused(true);
                            }
                            writeConfig();
                            updateMenuText();
                            break;

                        case 4:
                            LaneGame.changeColors(true);
                            dirty = true;
                            writeConfig();
                            break;

                        case 5:
                            LaneGame.missesChanged = false;
                            setState(7);
                            break;

                        case 6:
                            setState(2);
                            break;

                        case 7:
                            audio.stop();
                            setState(6);
                            break;
                        }
                    } else
                    if(menuMode == 1)
                    {
                        menuItem = 0;
                        menuMode = 0;
                        if(subItem < 2)
                            startGame();
                        else
                            updateMenuText();
                    }
                return;
            }
            // Moving up skips the resume entry when no game can be resumed, and the language entry
            // when only one language exists. Example: from item 1 with canResume 0, the move goes
            // 1 to 0 and then skips to 7.
            if(menuMode == 0)
            {
                if(--menuItem < 0)
                    menuItem = 7;
                // One extra step is enough, because the two skipped items are never next to each
                // other.
                if(menuItem == 0 && canResume == 0 || menuItem == 6 && texts.count() <= 1)
                    if(--menuItem < 0)
                        menuItem = 7;
            } else
            if(menuMode == 1 && --subItem < 0)
                subItem = 2;
            updateMenuText();
            return;
        }
        // Moving down uses the same skip rules. Example: from item 7 with canResume 0, the move
        // wraps to 0 and then skips to 1.
        if(menuMode == 0)
        {
            if(++menuItem >= 8)
                menuItem = 0;
            if(menuItem == 0 && canResume == 0 || menuItem == 6 && texts.count() <= 1)
                if(++menuItem >= 8)
                    menuItem = 0;
        } else
        if(menuMode == 1 && ++subItem > 2)
            subItem = 0;
        updateMenuText();
    }

    /**
     * Up and down scroll the panel by one, left and right by a page. Any other key clears the
     * panel and returns to the menu.
     */
    private void handleAboutKey(int key)
    {
        if(KeyClassifier.isUp(key))
        {
            aboutPanel.scroll(-1);
            return;
        }
        if(KeyClassifier.isDown(key))
        {
            aboutPanel.scroll(1);
            return;
        }
        if(KeyClassifier.isLeft(key))
        {
            aboutPanel.pageUp();
            return;
        }
        if(KeyClassifier.isRight(key))
        {
            aboutPanel.pageDown();
            return;
        }
        aboutPanel.clear();
        setState(3);
    }

    /**
     * The right soft key ends a finished game, or else pauses and opens the menu, where canResume
     * still allows resuming. Any other key resumes play.
     */
    private void handlePlayKey(int key)
    {
        if(KeyClassifier.isRightSoftKey(key))
        {
            if(LaneGame.gameOver)
            {
                LaneGame.stop();
                return;
            }
            LaneGame.pause();
            setState(3);
            return;
        }
        LaneGame.resume();
    }

    static
    {
        new Random();
    }

    public static Init midlet;
    public static GfxUtil gfx;
    private static LaneGame game;
    private static int lastKey;
    public static Thread gameThread;
    private static Font gameFont;
    public static Font smallFont;
    public static int fontHeight;
    public static int spaceWidth;
    public static int labelWidth;
    public static KeyClassifier keys;
    public static Sound sound;
    public static SoundPlayer audio;
    public static StringTable texts;
    public static TextPanel aboutPanel = new TextPanel();
    public Display display;
    public static int width;
    public static int height;
    /**
     * Milliseconds per frame in run(). setState() and drawGame() update it.
     */
    private static int frameDelay = 80;
    private static int progress;
    /**
     * Sixteen greys rising to white and back, so the stripe colours cycle smoothly when the index
     * wraps around.
     */
    public static int palette[] = {
        0x202020, 0x404040, 0x606060, 0x808080, 0xa0a0a0, 0xc0c0c0, 0xe0e0e0, 0xf0f0f0, 0xffffff, 0xf0f0f0,
        0xe0e0e0, 0xc0c0c0, 0xa0a0a0, 0x808080, 0x606060, 0x404040
    };
    /**
     * Index into texts.entries for the language. It is stored in the config.
     */
    public static int selectedIndex;
    private static int lastSelected;
    private static int listTop;
    /**
     * -1 marks that the language-list layout has not been computed yet.
     */
    private static int rowGap = -1;
    /**
     * -1 matches no scroll position, so the about panel draws on its first paint.
     */
    private static int lastAboutIndex = -1;
    private static int menuMode = 0;
    /**
     * Main menu entry 0 to 7. It starts on 1 because no game exists yet to resume.
     */
    private static int menuItem = 1;
    private static int subItem;
    private static String menuText;
    private static int textY;
    public static String statusLabel;
    private static int tickWidth;
    private static int tickCount;
    private static int tickOffset;
    private static int textX;
    private static int rowY;
    private static int paletteIndex;
    private static String selectedText;
    public static byte savedMode;
    /**
     * Screen codes used by paint() and dispatchKey(): 0 splash, 2 language list, 3 menu, 4 about,
     * 5 play, 6 exit, 7 settings.
     */
    private static int screenState = 0;
    private static byte initialized;
    /**
     * 1 while paint() runs. run() and dispatchKey() wait for it or skip while it is set.
     */
    private static byte painting;
    private static byte paused;
    private static byte soundOff;
    private static byte musicOn;
    private static byte canResume;
    private static byte hasSave;
    /**
     * 1 forces the about panel to be rebuilt and laid out on its next paint.
     */
    private static byte needRedraw = 1;
    private static byte loadingPending;
    private static byte saveRequested;
    /**
     * True while a key handler runs, and at start-up until run() clears it. paint() draws nothing
     * while it is set.
     */
    public static boolean busy = true;
    /**
     * Requests a full redraw. Each draw method clears it after redrawing.
     */
    public static boolean dirty = true;
    private static byte menuRefresh = 1;
    private static Image logoImage;
    private static Image logoBottomImage;
    private static long startTime;
    private static int soundSlot = -1;
    public static int labelX;
    public static int labelY;
    private static byte finished;
    private static Graphics graphics;
    /**
     * 1 after the menu text changed, so that drawMenu() centres it again and clears the screen.
     */
    private static byte textDirty = 1;

}
