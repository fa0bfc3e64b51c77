/**
 * The saved content could not take the place of the file.
 */
public class SaveFailedException extends Exception {
}
