/**
 * A checked exception with no message or data of its own.
 */
public class ReadException extends Exception { }
