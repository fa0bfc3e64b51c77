/**
 * Type handler for Integer values. It parses text with Integer.valueOf, turning a bad number into
 * a ParseException, and accepts only Integer objects. Its default value is zero, and it describes
 * a value through toString.
 */
public class IntegerType implements VcsHandler
{
    public static final IntegerType INSTANCE = new IntegerType();

    public Object load(String s) throws ParseException
    {
	try {
	    return Integer.valueOf(s);
	}
	catch (NumberFormatException e) {
	    throw new ParseException(s + " is not an integer value.");
	}
    }

    public boolean accepts(Object obj)
    {
	return obj instanceof Integer;
    }

    public String describe(Object obj)
    {
	return obj.toString();
    }

    public Object createDefault()
    {
	return new Integer(0);
    }

    public String getName()
    {
	return "Integer";
    }
}
