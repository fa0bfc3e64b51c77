/**
 * Accepts slices of a char array and visits a TokenHandler.
 */
public interface TokenWriter {
    void write(char[] chars, int start, int length);

    void visit(TokenHandler handler);
}
