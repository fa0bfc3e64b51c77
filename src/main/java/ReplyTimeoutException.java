/**
 * Thrown when no reply to a JDWP request arrives within the timeout. Carries no message or cause;
 * only its type signals the failure.
 */
public class ReplyTimeoutException extends Exception
{
    public ReplyTimeoutException()
    {
    }
}
