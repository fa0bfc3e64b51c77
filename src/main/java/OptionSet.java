/*
 * Plain holder for an item list with enabled and changed flags.
 */
import java.util.List;

public class OptionSet {
  public List items;
  public boolean enabled;
  public boolean changed;
}
