/**
 * Checked exception holding an int code set at construction, returned by getCode.
 */
public class ErrorCodeException extends Exception {
  private int code;

  public ErrorCodeException(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
