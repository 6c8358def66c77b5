import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The game's texts in every language, from a UTF-8 resource: a line [Name] starts the language
 * called Name, and key=value lines follow it. In a value the two characters \n stand for a line
 * break. Only the selected language's values are kept in memory.
 */
public final class StringTable
{

    public StringTable(String name)
    {
        resource = name;
        // The first pass only lists languages; the first one listed becomes current. When the
        // resource can't be read, nothing is selected and get returns null.
        load(null);
        if(entries.size() > 0)
            select((String)entries.elementAt(0));
    }

    public final int count()
    {
        return entries.size();
    }

    public final void select(String language)
    {
        // Cleared first so keys of the former language don't linger.
        values.clear();
        load(language);
        current = language;
    }

    public final String get(String key)
    {
        return (String)values.get(key);
    }

    /**
     * Reads the resource. With no language it collects the language names into entries; with
     * one it collects that language's values.
     */
    private void load(String language)
    {
        String section = null;
        try
        {
            // Each load reads the whole resource again.
            InputStream in = GfxUtil.resolve(resource);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int ch;
            do
            {
                ch = reader.read();
                // CR, LF and end of stream all end a line. A CRLF pair leaves an empty line, which
                // matches nothing.
                if(ch != '\n' && ch != '\r' && ch != -1)
                {
                    line.append((char)ch);
                    continue;
                }
                String s = line.toString();
                line.setLength(0);
                // Only the first '=' splits, so a value may hold '='. A line starting with '=' is
                // skipped.
                int eq = s.indexOf('=');
                if(s.startsWith("[") && s.endsWith("]"))
                {
                    section = s.substring(1, s.length() - 1);
                    if(language == null)
                        entries.addElement(section);
                } else
                if(eq > 0 && language != null && language.equals(section))
                    values.put(s.substring(0, eq), unescape(s.substring(eq + 1)));
            } while(ch != -1);
            reader.close();
        }
        catch(Exception e) { }
    }

    private static String unescape(String s)
    {
        StringBuffer out = new StringBuffer();
        for(int i = 0; i < s.length(); i++)
            if(s.startsWith("\\n", i))
            {
                out.append('\n');
                // Skips the 'n' of the pair.
                i++;
            } else
            {
                out.append(s.charAt(i));
            }

        return out.toString();
    }

    public Vector entries = new Vector();
    public String current;
    private Hashtable values = new Hashtable();
    private String resource;
}
