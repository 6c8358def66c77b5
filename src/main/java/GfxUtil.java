import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers over the MIDP API: images, fonts, drawing, the record store and resources. In
 * the flags of the draw calls, x and y are the top-left corner, and bit 1 centres the thing
 * across the screen width instead of x.
 */
public final class GfxUtil
{

    /**
     * The canvas is kept statically; drawing with flag bit 1 reads its width, so this constructor
     * must run before any centred draw.
     */
    public GfxUtil(Canvas canvas)
    {
        GfxUtil.canvas = canvas;
    }

    public GfxUtil()
    {
    }

    /**
     * Returns null when the image can't be loaded.
     */
    public static Image loadImage(String name)
    {
        try
        {
            return Image.createImage(name);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    public static Font createFont(int face, int style, int size)
    {
        return Font.getFont(face, style, size);
    }

    public static int charWidth(Font font, char ch)
    {
        return font.charWidth(ch);
    }

    /**
     * The bytes of the store's record, or null when there is no such store or record.
     */
    public static byte[] readRecord(String name)
    {
        RecordStore store = null;
        byte buf[] = null;
        try
        {
            // Opening with false throws when the store doesn't exist; the catch leaves buf null.
            store = RecordStore.openRecordStore(name, false);
            if(store.getNumRecords() > 0)
                buf = store.getRecord(1);
        }
        catch(Exception e) { }
        // Runs whether or not the read failed; close() accepts the null store left by a failed
        // open.
        close(store);
        return buf;
    }

    /**
     * Stores the bytes as the store's one record. Throws when the store fails.
     */
    public static void writeRecord(String name, byte buf[])
        throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try
        {
            // The first record added to a newly created store gets id 1, the id readRecord and
            // setRecord use.
            if(store.getNumRecords() == 0)
                store.addRecord(buf, 0, buf.length);
            else
                store.setRecord(1, buf, 0, buf.length);
        }
        finally
        {
            close(store);
        }
    }

    private static void close(RecordStore store)
    {
        try
        {
            if(store != null)
                store.closeRecordStore();
        }
        catch(Exception e) { }
    }

    /**
     * The font set here is also the one layoutPanel measures with.
     */
    public static void setFont(Graphics g, Font f)
    {
        font = f;
        g.setFont(f);
    }

    public static Font currentFont(Graphics g)
    {
        return g.getFont();
    }

    public static void setColor(Graphics g, int rgb)
    {
        g.setColor(rgb);
    }

    public static void setColor(Graphics g, int r, int gr, int b)
    {
        g.setColor(r, gr, b);
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int flags)
    {
        g.drawImage(image, left(x, image.getWidth(), flags), y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawText(Graphics g, String text, int x, int y, int flags)
    {
        g.drawString(text, left(x, g.getFont().stringWidth(text), flags), y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawGlyph(Graphics g, char ch, int x, int y, int flags)
    {
        g.drawChar(ch, left(x, g.getFont().charWidth(ch), flags), y, Graphics.TOP | Graphics.LEFT);
    }

    private static int left(int x, int width, int flags)
    {
        // Example: canvas 176 wide, text 60 wide, gives x = 58; an odd remainder rounds down.
        if((flags & 1) != 0)
            return (canvas.getWidth() - width) / 2;
        return x;
    }

    /**
     * Breaks the panel's text into lines that fit the width, in the font set last through
     * setFont, and notes how many lines fit in the height. "\n" breaks a line.
     */
    public static void layoutPanel(TextPanel panel, int width, int height)
    {
        String text = panel.text.toString();
        StringBuffer line = new StringBuffer();
        StringBuffer word = new StringBuffer();
        boolean isBold = false;
        boolean wordBold = false;
        boolean empty = true;
        panel.lines.removeAllElements();
        // Runs one past the end, where ch becomes '\n', so the last word and line are flushed.
        // Empty text still yields one empty line.
        for(int i = 0; i <= text.length(); i++)
        {
            char ch = i < text.length() ? text.charAt(i) : '\n';
            // The marker stays inside the word so it is kept in the line. TextPanel.line gives it
            // no width. i++ skips the 'b'.
            if(text.startsWith("%b", i))
            {
                isBold = !isBold;
                word.append("%b");
                i++;
                continue;
            }
            // Runs of spaces add nothing, since an empty word is skipped, so they collapse to one
            // space.
            if(ch != ' ' && ch != '\n')
            {
                word.append(ch);
                continue;
            }
            if(word.length() > 0)
            {
                // A word that does not fit starts the next line, in the bold state it starts in.
                if(!empty && TextPanel.line(null, line + " " + word, font, 0, 0) > width)
                    endLine(panel, line, wordBold);
                else
                if(!empty)
                    line.append(' ');
                line.append(word);
                word.setLength(0);
                empty = false;
            }
            // Holds the bold state at the start of the next word, for a line that word may open.
            wordBold = isBold;
            if(ch == '\n')
            {
                // An explicit break carries the current bold state into the next line, and blank
                // lines are kept.
                endLine(panel, line, isBold);
                empty = true;
            }
        }
        panel.width = width;
        panel.height = height;
        // Example: height 160 and font height 16 give 10 lines a page.
        panel.linesPerPage = height / font.getHeight();
        // Clamps the old scroll position to the new line count.
        panel.scroll(0);
    }

    private static void endLine(TextPanel panel, StringBuffer line, boolean bold)
    {
        panel.lines.addElement(line.toString());
        line.setLength(0);
        // TextPanel.line starts every line plain. A line that continues in bold therefore opens
        // with "%b".
        if(bold)
            line.append("%b");
    }

    public static InputStream resolve(String name)
    {
        return GfxUtil.class.getResourceAsStream(name);
    }

    private static Canvas canvas;
    private static Font font;
}
