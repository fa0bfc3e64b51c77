/**
 * An exception that does not fill in a stack trace.
 */
public class SilentException extends Exception
{
  /**
   * Never generate a stack trace.
   */
  public Throwable fillInStackTrace()
  {
    // Returning this skips the stack walk, so the exception is cheap to create.
    return this;
  }
}
