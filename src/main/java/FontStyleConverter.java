/*
 * Converts between the font-style names PLAIN, BOLD, ITALIC and BOLDITALIC and the Integer codes 0
 * to 3, in both directions, with 0 as the default.
 */
import java.util.Locale;

public class FontStyleConverter implements VcsHandler
{

    /**
     * The converter keeps no state, so one shared instance serves all callers.
     */
    public static final FontStyleConverter INSTANCE = new FontStyleConverter();

    public Object load(String s) throws ParseException
    {
        s = s.toUpperCase(Locale.US);
        if (s.equals("PLAIN"))
            return new Integer(0);
        if (s.equals("BOLD"))
            return new Integer(1);
        if (s.equals("ITALIC"))
            return new Integer(2);
        if (s.equals("BOLDITALIC"))
            return new Integer(3);
        throw new ParseException("Font style not of type PLAIN, BOLD OR ITALIC");
    }

    public boolean accepts(Object obj)
    {
        // Only an Integer from 0 to 3 is accepted; any other type or number gives false.
        if (!(obj instanceof Integer))
        {
            return false;
        } else
        {
            int i = ((Integer)obj).intValue();
            return i == 0 || i == 1 || i == 2 || i == 3;
        }
    }

    public String describe(Object obj)
    {
        // The inverse of load; a value that is not an Integer fails with a ClassCastException
        // before the switch.
        switch(((Integer)obj).intValue())
        {
        case 0:
            return "PLAIN";

        case 1:
            return "BOLD";

        case 2:
            return "ITALIC";

        case 3:
            return "BOLDITALIC";
        }
        throw new IllegalArgumentException("Font style not of type PLAIN, BOLD OR ITALIC");
    }

    public Object createDefault()
    {
        return new Integer(0);
    }

    public String getName()
    {
        return "FontStyle";
    }

}
