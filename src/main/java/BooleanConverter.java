/*
 * Converts text to a Boolean and back. load accepts TRUE/ON or FALSE/OFF in any letter case and
 * throws ParseException on anything else, describe prints the value upper-cased, and the default
 * is false.
 */
import java.util.Locale;

public class BooleanConverter implements VcsHandler {
	public static final BooleanConverter INSTANCE = new BooleanConverter();
	
	public Object load(String text) throws ParseException {
		// Upper-casing with Locale.US makes the comparison the same under any default locale, so
		// "on" becomes ON. A null text throws NullPointerException here.
		String upper = text.toUpperCase(Locale.US);
		
		if(upper.equals("TRUE") || upper.equals("ON")) {
			return new Boolean(true);
		} else if(upper.equals("FALSE") || upper.equals("OFF")) {
			return new Boolean(false);
		} else {
			throw new ParseException("Boolean value must be either TRUE or FALSE");
		}
	}
	public boolean accepts(Object value) {
		return value instanceof Boolean;
	}
	public String describe(Object value) {
		return value.toString().toUpperCase(Locale.US);
	}
	public Object createDefault() {
		return new Boolean(false);
	}
	public String getName() {
		return "Boolean";
	}
}
