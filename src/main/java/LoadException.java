/**
 * A checked exception with no message or cause, so only its type tells the failure.
 */
public class LoadException extends java.lang.Exception
{
  public LoadException ()
  {
    super ();
  }
}
