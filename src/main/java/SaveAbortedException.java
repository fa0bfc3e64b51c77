/**
 * Writing the content failed, so the file was left as it was.
 */
public class SaveAbortedException extends Exception {
}
