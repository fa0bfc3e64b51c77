/**
 * Checked exception for a rejected character, optionally naming the string and the position.
 */
public class InvalidCharException extends Exception {
  public InvalidCharException() {
  }

  public InvalidCharException(String string, int pos) {
    super("invalid char in string: " + string + ", at " +
          pos);
  }
}
