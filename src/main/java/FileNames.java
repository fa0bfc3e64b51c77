/**
 * The names that a file or folder can take on the usual file systems.
 */
public class FileNames {
  /** False for an empty name, "." and "..", and names with a separator, a wildcard or a control character. */
  public static boolean isValidName(String name) {
    if (name.length() == 0 || name.equals(".") || name.equals("..")) return false;
    for (int i = 0; i < name.length(); i++)
      if (name.charAt(i) < ' ' || "/\\:*?\"<>|".indexOf(name.charAt(i)) != -1) return false;
    return true;
  }
}
