import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A scrolling panel of text. GfxUtil.layoutPanel breaks the text into lines; "%b" in the text
 * switches bold on and off, and a line that starts in bold begins with it.
 */
public final class TextPanel
{

    public final void clear()
    {
        text.setLength(0);
        lines.removeAllElements();
        // linesPerPage and the size stay until the next layout.
        scrollPosition = 0;
    }

    public final void add(String s)
    {
        text.append(s);
    }

    /**
     * Paints the lines that fit from scrollPosition on. centred centres each line across the
     * width; marks puts a small arrow at the top or bottom edge where more text lies beyond it.
     */
    public final void draw(Graphics g, boolean centred, boolean marks)
    {
        Font plain = g.getFont();
        int last = Math.min(lines.size(), scrollPosition + linesPerPage);
        for(int i = scrollPosition; i < last; i++)
        {
            String line = (String)lines.elementAt(i);
            int x = centred ? (width - line(null, line, plain, 0, 0)) / 2 : 0;
            line(g, line, plain, x, (i - scrollPosition) * plain.getHeight());
        }
        // line() leaves its last font set; this restores the plain one.
        g.setFont(plain);
        if(marks && scrollPosition > 0)
            g.fillTriangle(width - 9, 7, width - 1, 7, width - 5, 1);
        if(marks && last < lines.size())
            g.fillTriangle(width - 9, height - 8, width - 1, height - 8, width - 5, height - 2);
    }

    /**
     * Draws one line at x, y, bold where "%b" says, and returns its width. With no Graphics it
     * only measures.
     */
    static int line(Graphics g, String line, Font plain, int x, int y)
    {
        // Bold is derived from the font in use, so it matches its face and size.
        Font bold = Font.getFont(plain.getFace(), plain.getStyle() | Font.STYLE_BOLD, plain.getSize());
        boolean isBold = false;
        int start = 0;
        int left = x;
        for(;;)
        {
            int end = line.indexOf("%b", start);
            // With no marker left, the rest of the line is the last part.
            String part = line.substring(start, end < 0 ? line.length() : end);
            Font f = isBold ? bold : plain;
            if(g != null)
            {
                g.setFont(f);
                GfxUtil.drawText(g, part, x, y, 0);
            }
            x += f.stringWidth(part);
            if(end < 0)
                return x - left;
            isBold = !isBold;
            // Skips both characters of "%b".
            start = end + 2;
        }
    }

    /**
     * Moves by n lines, kept between the first line and the last screenful.
     */
    public final void scroll(int n)
    {
        scrollPosition += n;
        // With fewer lines than a page this goes negative, and the next check sets 0. Example: 5
        // lines and 10 a page give -5, then 0.
        if(scrollPosition > lines.size() - linesPerPage)
            scrollPosition = lines.size() - linesPerPage;
        if(scrollPosition < 0)
            scrollPosition = 0;
    }

    public final void pageUp()
    {
        scroll(-linesPerPage);
    }

    public final void pageDown()
    {
        scroll(linesPerPage);
    }

    public int scrollPosition;
    StringBuffer text = new StringBuffer();
    Vector lines = new Vector();
    int linesPerPage;
    int width;
    int height;
}
