/**
 * A predicate that decides whether a named node is accepted.
 */
public interface OptionFilter {
  boolean accepts(NamedNode path);
}
