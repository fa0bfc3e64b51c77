/**
 * Carries no message or cause; only its type signals the failure.
 */
public class AnalysisException2 extends Exception
{
    public AnalysisException2()
    {
    }
}
