/**
 * Finds the partner of the bracket-like delimiter just left of the caret. startChars[i] and
 * endChars[i] form pair i, and a ByteStack of pair indices tracks nesting while the scanner is
 * walked forward from a start char or backward from an end char. typeCodes lists token types with
 * special handling. If the caret delimiter has one of those types, every scanned character must
 * have that same type. Otherwise characters of those types are skipped. The result goes into the
 * TextSelection: the end fields hold the caret delimiter, the start fields hold where the scan
 * stopped, and dirty marks a balanced match.
 */
public class DelimiterMatcher implements MatchHighlighter {
    /**
     * Parallel with endChars: the same index names one delimiter pair.
     */
    private char[] startChars;
    private char[] endChars;
    /**
     * Token types that are skipped during a scan, or that a scan must stay inside when the caret
     * delimiter has one of them.
     */
    private int[] typeCodes;
    /**
     * Holds the pair indices of delimiters still open. It is reused and cleared at the start of
     * each scan.
     */
    private ByteStack stack;

    public DelimiterMatcher(char[] startChars, char[] endChars, int[] types) {
        this.startChars = startChars;
        this.endChars = endChars;
        typeCodes = types;
        stack = new ByteStack();
    }

    public void findMatch(SourceScanner scanner, int currentColumn,
                          int currentLine, TextSelection selection) {
        // The character tested is the one before the caret column. At column 0 there is none, so
        // both lines are set to -1.
        int scCol = currentColumn - 1;

        if (scCol == -1) {
            selection.startLine = -1;
            selection.endLine = -1;

            return;
        }

        char currentChar = scanner.charAt(scCol, currentLine);
        int idx = -1;
        boolean startChar = false;
        int i;

        // The empty loop bodies only advance i (or j) to the first matching slot, or to the array
        // length when there is none.
        for (i = 0; (i < startChars.length) &&
                (startChars[i] != currentChar); i++) {
            ;
        }

        // A character found in both arrays is treated as a start char.
        if (i == startChars.length) {
            int j;

            for (j = 0; (j < endChars.length) &&
                    (endChars[j] != currentChar); j++) {
                ;
            }

            if (j != endChars.length) {
                idx = j;
            }
        } else {
            startChar = true;
            idx = i;
        }

        // dirty stays false unless the stack empties, which means a balanced partner was reached.
        selection.dirty = false;

        if (idx != -1) {
            // The value from findIndex is what gets compared against typeCodes as the character's
            // type.
            int scIdx = scanner.findIndex(scCol, currentLine);
            boolean scIdxKnown = false;

            for (i = 0; (i < typeCodes.length) && (scIdx != typeCodes[i]);
                    i++) {
                ;
            }

            if (i != typeCodes.length) {
                scIdxKnown = true;
            }

            // The end fields always record the caret delimiter, whichever way the scan runs.
            selection.endColumn = scCol;
            selection.endLine = currentLine;

            if (startChar) {
                // scan forward for the matching end delimiter
                int line = currentLine;

                stack.clear();
                stack.push((byte) idx);

                // getTokenStart(line) is used as the column limit of a line: columns run from 0 to
                // end-1. getTokenCount() is used as the line count.
                int end = scanner.getTokenStart(line);

                search:
                while (stack.getSize() != 0) {
                    // Steps one column right. At the end of a line it moves to column 0 of the
                    // next line and skips lines whose limit is 0. Past the last line, line equals
                    // the count, end is 0, and the next pass breaks.
                    if (scCol < (end - 1)) {
                        scCol++;
                    } else if (line < scanner.getTokenCount()) {
                        line++;
                        scCol = 0;
                        end = line < scanner.getTokenCount() ? scanner.getTokenStart(line) : 0;

                        if (end == 0) {
                            continue;
                        }
                    } else {
                        break;
                    }

                    int tc = scanner.findIndex(scCol, line);

                    // For an ordinary caret delimiter, characters of the listed types are skipped.
                    // For a caret delimiter of a listed type, meeting any other type ends the scan
                    // with no partner.
                    if (!scIdxKnown) {
                        for (i = 0;
                                (i < typeCodes.length) && (tc != typeCodes[i]);
                                i++) {
                            ;
                        }

                        if (i != typeCodes.length) {
                            continue;
                        }
                    } else if (tc != scIdx) {
                        selection.startLine = -1;

                        return;
                    }

                    char c = scanner.charAt(scCol, line);

                    // Example with pairs 0='(' ')' and 1='[' ']' on "(a[b])", caret after '(': the
                    // stack is [0], '[' pushes to [0,1], ']' pops to [0], ')' pops to empty. The
                    // stop is at column 5 and dirty is true.
                    for (i = 0; i < startChars.length; i++) {
                        if (startChars[i] == c) {
                            stack.push((byte) i);
                        }
                    }

                    for (i = 0; i < endChars.length; i++) {
                        if (endChars[i] == c) {
                            // An end char that closes a different pair than the innermost open one
                            // stops the scan at that character.
                            if (i != stack.peek()) {
                                break search;
                            } else {
                                stack.pop();
                            }
                        }
                    }
                }

                // Running off the last line is reported as start line -1.
                if (line == scanner.getTokenCount()) {
                    line = -1;
                }

                // On success these are the partner's position; otherwise they are where the scan
                // stopped, and dirty stays false.
                selection.startLine = line;
                selection.startColumn = scCol;

                if (stack.getSize() == 0) {
                    selection.dirty = true;
                }
            } else {
                // scan backward for the matching start delimiter
                int line = currentLine;

                stack.clear();
                stack.push((byte) idx);

                while (stack.getSize() != 0) {
                    // Steps one column left. At column 0 it moves to the last column of the
                    // previous line and skips lines whose limit is 0. At the top of the document
                    // it stops.
                    if (scCol > 0) {
                        scCol--;
                    } else if (line > 0) {
                        line--;
                        scCol = scanner.getTokenStart(line) - 1;

                        if (scCol == -1) {
                            continue;
                        }
                    } else {
                        break;
                    }

                    int tc = scanner.findIndex(scCol, line);

                    if (!scIdxKnown) {
                        for (i = 0;
                                (i < typeCodes.length) && (tc != typeCodes[i]);
                                i++) {
                            ;
                        }

                        if (i != typeCodes.length) {
                            continue;
                        }
                    } else if (tc != scIdx) {
                        selection.startLine = -1;

                        return;
                    }

                    char c = scanner.charAt(scCol, line);
                    boolean foundEnd = false;

                    // This mirrors the forward scan: a start char must close the innermost open
                    // pair, or the scan stops there. End chars push their pair.
                    for (i = 0; i < startChars.length; i++) {
                        if (startChars[i] == c) {
                            if (i != stack.peek()) {
                                foundEnd = true;

                                break;
                            } else {
                                stack.pop();
                            }
                        }
                    }

                    if (foundEnd) {
                        break;
                    }

                    for (i = 0; i < endChars.length; i++) {
                        if (endChars[i] == c) {
                            stack.push((byte) i);
                        }
                    }
                }

                // There is no -1 mapping here. Reaching the document start leaves (0,0) with dirty
                // false.
                selection.startLine = line;
                selection.startColumn = scCol;

                if (stack.getSize() == 0) {
                    selection.dirty = true;
                }
            }
        } else {
            // The caret character is not a delimiter, so both lines are set to -1.
            selection.startLine = -1;
            selection.endLine = -1;
        }
    }

    /**
     * Reports whether c appears in either delimiter array.
     */
    public boolean accepts(char c) {
        for (int i = 0; i < startChars.length; i++) {
            if (startChars[i] == c) {
                return true;
            }
        }

        for (int i = 0; i < endChars.length; i++) {
            if (endChars[i] == c) {
                return true;
            }
        }

        return false;
    }
}
