/**
 * Accepts a node only when both wrapped filters accept it, and asks the second filter only after
 * the first has accepted.
 */
public class AndFilter implements OptionFilter {
  private OptionFilter node1;
  private OptionFilter node2;

  public AndFilter(OptionFilter node1, OptionFilter node2) {
    this.node1 = node1;
    this.node2 = node2;
  }

  public boolean accepts(NamedNode node) {
    if(node1.accepts(node)) return node2.accepts(node);
    else return false;
  }
}
