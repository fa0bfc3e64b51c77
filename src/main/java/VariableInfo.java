/**
 * Mutable holder of a variable's type, modifiers, position fields, name and string values.
 */
public class VariableInfo {
    public int type;
    public int modifiers;
    public int line;
    public int index;
    public int start;
    public int length;
    public String name;
    public String[] values;
}
