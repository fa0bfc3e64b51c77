import java.awt.Color;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * A converter for Color objects; able to interpret and generate
 * color descriptions in several formats.
 */
public class ColorConverter implements VcsHandler {

	/**
	 * Shared instance.
	 */
	public static final ColorConverter INSTANCE = new ColorConverter();

	/**
	 * Returns the name of the associated preference.
	 * @return the name
	 */
	public String getName() {
		return "Color";
	}

	/**
	 * Creates a default value for this type.
	 * @return a default value
	 */
	public Object createDefault() {
		return Color.black;
	}

	/**
	 * Tests whether or not a value can be exported.
	 * @param xvalue the value to test
	 * @return true if the value can be exported
	 */
	public boolean accepts(Object xvalue) {
		return xvalue instanceof Color;
	}

	/**
	 * Describes a value as a string so that it can be saved to disk.
	 * @param xvalue the value to describe
	 * @return the corresponding string description
	 */
	public String describe(Object xvalue) {
		Color value = (Color) xvalue;
		String result = "";
		// Alpha is not written, so a reloaded color is always opaque. For example, orange gives
		// "RGB(255,200,0)".
		result = result + "RGB(";
		result = result + value.getRed() + ",";
		result = result + value.getGreen() + ",";
		result = result + value.getBlue() + ")";
		return result;
	}

	/**
	 * Creates a value based on the given description.
	 * @param xtext the description to parse
	 * @return a value corresponding to the description
	 * @throws ParseException if the description is not valid
	 */
	public Object load(String xtext) throws ParseException {
		// Matching ignores case, so "rgb(1,2,3)" and "Red" are both accepted. Locale.US keeps
		// upper-casing independent of the default locale.
		String atext = xtext.toUpperCase(Locale.US);
		if (atext.startsWith("RGB(") && atext.endsWith(")")) {
			String body = atext.substring(4, atext.length() - 1);
			StringTokenizer tokens = new StringTokenizer(body, ",");
			// A missing component stays -1, which the Color constructor rejects. Extra components
			// are ignored.
			int red = -1, green = -1, blue = -1;
			try {
				if (tokens.hasMoreTokens()) {
					// Spaces are not trimmed, so "RGB(1, 2, 3)" fails to parse.
					red = Integer.parseInt(tokens.nextToken());
				}
				if (tokens.hasMoreTokens()) {
					green = Integer.parseInt(tokens.nextToken());
				}
				if (tokens.hasMoreTokens()) {
					blue = Integer.parseInt(tokens.nextToken());
				}
				// Each component must be 0 to 255. An out-of-range value throws
				// IllegalArgumentException, which is reported below as a parse error.
				return new Color(red, green, blue);
			} catch (NumberFormatException nfe) {
				// The message shows the upper-cased text, not the input as given.
				throw new ParseException(atext + " is not a legal color");
			} catch (IllegalArgumentException iae) {
				throw new ParseException(atext + " is not a legal color");
			}
		} else if ("WHITE".equals(atext)) {
			return Color.white;
		} else if ("LIGHTGRAY".equals(atext)) {
			return Color.lightGray;
		} else if ("GRAY".equals(atext)) {
			return Color.gray;
		} else if ("DARKGRAY".equals(atext)) {
			return Color.darkGray;
		} else if ("BLACK".equals(atext)) {
			return Color.black;
		} else if ("RED".equals(atext)) {
			return Color.red;
		} else if ("PINK".equals(atext)) {
			return Color.pink;
		} else if ("ORANGE".equals(atext)) {
			return Color.orange;
		} else if ("YELLOW".equals(atext)) {
			return Color.yellow;
		} else if ("GREEN".equals(atext)) {
			return Color.green;
		} else if ("MAGENTA".equals(atext)) {
			return Color.magenta;
		} else if ("CYAN".equals(atext)) {
			return Color.cyan;
		} else if ("BLUE".equals(atext)) {
			return Color.blue;
		}
		// Only the names above are known; spellings with spaces or underscores, such as
		// "LIGHT_GRAY", fail.
		throw new ParseException("Unknown color: " + atext);
	}

}
