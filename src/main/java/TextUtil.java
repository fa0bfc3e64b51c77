/**
 * Static string helpers: padRight appends spaces up to size and returns longer text unchanged
 * ("ab", 4 gives "ab  "); countLines counts '\n' characters, so "a\nb" gives 1.
 */
public class TextUtil {
  public static String padRight(String text, int size) {
    if (text.length() > size) {
      return text;
    }

    return text + spaces(size - text.length());
  }

  private static String spaces(int n) {
    char[] chars = new char[n];
    for (int i = 0; i < n; i++) {
      chars[i] = ' ';
    }

    return new String(chars);
  }

  public static int countLines(String text) {
    int lineCount = 0;

    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n') {
        lineCount++;
      }
    }

    return lineCount;
  }
}
