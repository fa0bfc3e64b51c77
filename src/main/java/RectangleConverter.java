/*
 * Converts java.awt.Rectangle to and from the text "RECT(x,y,width,height)", as a VcsHandler with
 * one shared INSTANCE. The prefix is matched case-insensitively, and the four values are decimal
 * integers.
 */
import java.awt.Rectangle;
import java.util.Locale;
import java.util.StringTokenizer;

public class RectangleConverter implements VcsHandler {
    public static final RectangleConverter INSTANCE = new RectangleConverter();

    public Object load(String data) throws ParseException {
        if (!data.toUpperCase(Locale.US).startsWith("RECT(") ||
                !data.endsWith(")")) {
            throw new ParseException("Invalid rectangle: " + data);
        }

        StringTokenizer st = new StringTokenizer(data.substring("RECT(".length(),
                                                                data.length() -
                                                                1), ",");

        // There must be exactly four tokens. StringTokenizer merges runs of commas, so
        // "RECT(1,,2,3,4)" still yields four. "RECT(0,0,640,480)" gives x 0, y 0, width 640,
        // height 480.
        if (st.countTokens() != 4) {
            throw new ParseException("Invalid rectangle: " + data);
        }

        int[] p = new int[4];

        for (int i = 0; i < 4; i++) {
            try {
                // Values are not trimmed, so a space beside a number makes parseInt fail.
                p[i] = Integer.parseInt(st.nextToken());
            } catch (NumberFormatException e) {
                throw new ParseException("Invalid rectangle: " + data);
            }
        }

        return new Rectangle(p[0], p[1], p[2], p[3]);
    }

    public boolean accepts(Object o) {
        return o instanceof Rectangle;
    }

    public String describe(Object value) {
        Rectangle r = (Rectangle) value;
        return "RECT(" + r.x + "," + r.y + "," + r.width + "," + r.height + ")";
    }

    public Object createDefault() {
        // All zero; describe writes it as "RECT(0,0,0,0)".
        return new Rectangle(0, 0, 0, 0);
    }

    public String getName() {
        return "Rectangle";
    }
}
