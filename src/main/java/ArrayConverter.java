/**
 * Adapts a handler for single values into one for arrays of them. load splits the string into
 * items with StringArrayCodec and passes each item to the delegate; describe goes the other way
 * and joins the delegate's text with formatArray; accepts checks every element against the
 * delegate. Items are quoted and unquoted only when the delegate is not itself an ArrayConverter,
 * so in nested arrays the inner converter handles its own quoting. The name is the delegate's name
 * plus "[]", so nesting two converters gives "x[][]".
 */
public class ArrayConverter implements VcsHandler
{
    private VcsHandler delegate;
    
    public ArrayConverter(VcsHandler delegate)
    {
        this.delegate = delegate;
    }
    
    public Object load(String string) throws ParseException
    {
        String[] toParse;
        StringArrayCodec codec = new StringArrayCodec(string);
        try
        {
            toParse = codec.getItems();
        }
        catch (FieldDecodeException e)
        {
            // A string the codec cannot split loads as an empty array instead of raising an error.
            toParse = new String[0];
        }

        Object[] result = new Object[toParse.length];
        String stringToParse;

        for (int i=0; i<toParse.length; i++)
        {
            stringToParse = toParse[i];
            // quotes are removed unless delegate is another ArrayConverter
            if (!(delegate instanceof ArrayConverter))
            {
                stringToParse = StringArrayCodec.unquote(stringToParse);
            }
            try
            {
                result[i] = delegate.load(stringToParse);
            }
            catch (ParseException e)
            {
                // The failing item's index is passed along with the cause, so the error names the
                // bad element.
                throw new ListTypeException(e, i);
            }
        }
        return result;
    }
    
    public boolean accepts(Object object)
    {
        if (!(object instanceof Object[]))
        {
            return false;
        }

        Object[] array = (Object[]) object;
        
        if (array.length == 0)
        {
            // An empty array is accepted whatever the delegate would accept.
            return true;
        }
        
        for (int i = 0; i < array.length; i++)
        {
            if (!delegate.accepts(array[i]))
            {
                return false;
            }
        }

        return true;
    }
    
    public String describe(Object object)
    {
        // The cast fails unless the object is an Object[]; accepts is the check for that.
        Object[] array = (Object[])object;
        String[] strings = new String[array.length];
        for (int i=0; i<array.length; i++)
        {
            strings[i] = delegate.describe(array[i]);
            // quotes are added unless delegate is another ArrayConverter
            if (!(delegate instanceof ArrayConverter))
            {
                strings[i] = StringArrayCodec.quote(strings[i]);
            }
        }
        return StringArrayCodec.formatArray(strings);
    }
    
    public Object createDefault()
    {
        return new Object[0];
    }
    
    public String getName()
    {
        return delegate.getName() + "[]";
    }
}
