/*Interface for factory of language specification classes.
 */
public interface LanguageFactory
{
    /**
     * Each shown implementation returns a new support object on every call.
     */
    public TextBuffer create();
}
