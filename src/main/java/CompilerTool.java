import java.util.ArrayList;
import java.util.List;

/**
 * What FileTreeScanner.findTool found for a location: the root owning it, its class roots
 * (candidates), the roots it depends on and the archives that depend on it.
 */
public class CompilerTool {
  public String ownerName;
  public String ownerPath;
  public List dependencies = new ArrayList();
  public List candidates = new ArrayList();
  public List dependents = new ArrayList();
}
