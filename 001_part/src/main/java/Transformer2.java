/**
 * Maps one object to another; input and result types are not constrained.
 */
public interface Transformer2 {
    public Object apply(Object input);
}
