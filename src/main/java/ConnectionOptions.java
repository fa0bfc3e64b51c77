/**
 * Mutable holder for connection settings: a name, four flags and a timeout.
 */
public class ConnectionOptions {

  public String name;
  public boolean enabled;
  public boolean verbose;
  public boolean secure;
  public boolean readOnly;
  public int timeout;

}
