/**
 * Checked exception with only the implicit no-argument constructor, so no message.
 */
public class AnalysisException extends Exception {

    
}
