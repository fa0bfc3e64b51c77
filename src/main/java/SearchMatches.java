/**
 * Groups matched file containers with matched file entries, both public arrays.
 */
public class SearchMatches {
  public FileContainer[] primary;
  public AbstractFileEntry[] secondary;
}
