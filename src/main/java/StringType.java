/**
 * Handles plain string values through one shared INSTANCE. Loading returns the text unchanged,
 * only String objects are accepted, describing casts the value back, and the default is an empty
 * string.
 */
public class StringType
implements VcsHandler {
    public static final StringType INSTANCE = new StringType();

    public Object load(String s) throws ParseException {
        return s;
    }

    public boolean accepts(Object o) {
        return o instanceof String;
    }

    public String describe(Object o) {
        return (String)o;
    }

    public Object createDefault() {
        return "";
    }

    public String getName() {
        return "String";
    }
}
