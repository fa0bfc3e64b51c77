/**
 * Holds a limit, a running count and an on/off flag.
 */
public class ScanCounter extends VariableInfo {
  public int limit;
  public int count;
  public boolean enabled;
}
