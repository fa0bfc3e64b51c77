/**
 * This exception is thrown when a file is not up to date.
 */
public class StaleFileException extends RuntimeException
{
  /**
   * Unchecked, so callers need not declare it; the name ends the message.
   */
  public StaleFileException (String name)
  {
    super ("File is not uptodate "+name);
  }
}
