/**
 * A version control command run on a file ended with a non-zero exit status.
 */
public class VcsCommandException extends Exception {
}
