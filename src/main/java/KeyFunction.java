/**
 * Declares one operation turning an input object into a result object.
 */
public interface KeyFunction {
    public Object apply(Object input);
}
