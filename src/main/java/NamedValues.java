/**
 * Pairs a names array with a parallel values array, names[i] labelling values[i].
 */
public class NamedValues
{
    public String[] names;
    public TypedValue[] values;

    public NamedValues(String[] names, TypedValue[] values) {
        this.names = names;
        this.values = values;
    }
}
