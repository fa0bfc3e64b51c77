/**
 * Reindents Java source held in a CodeEditor by reading its characters as a small set of token
 * kinds and walking them with recursive methods, each handling one construct: blocks, case labels,
 * statements, if/while/do/for headers and parenthesised expressions. Each public entry point
 * reaches initScan, which finds a restart point before the requested lines, resets the shared scan
 * fields and hands the token stream to processTokens. The process methods pass a target indent
 * down and call setIndent, which rewrites a line's leading tabs and spaces at most once per pass,
 * only inside the requested range, and keeps the saved columns in step with the edit.
 * reindentLines can also split or join lines around braces before or after that pass. The brace
 * and scanning helpers read the document field, which reindentLines and initScan set before any of
 * them runs.
 */
public class JavaIndenter implements Handler {
    /**
     * Nothing is set up here; the scan fields are filled in by initScan and nextToken on every
     * call.
     */
    public JavaIndenter() {

    }

    /**
     * getLineIndent must return the exact amount of indentation for a line so that
     * the caret will appear in the correct position.
     */
    public int getLineIndent(CodeEditor document, int line) {
        // With indenting on, the line is reindented by itself, being both the start and the end of
        // the range.
        if (enabled) {
            initScan(document, line, line);
            // The result is a count of characters, not a visual width, so a line starting with two
            // tabs gives 2.
            return leadingWhitespace(line);
        }
        else {
            // With indenting off, the previous line's leading tabs and spaces are copied one by
            // one to the same columns of this line, and the number copied is returned.
            int i = 0;
            LineBuffer buffer = document.getLineBuffer();

            // Copy the leading whitespace of the previous line
            for (; i < buffer.getTokenStart(line - 1); i++) {
                // The bound is the previous line's getTokenStart, so a blank previous line copies
                // nothing and gives 0; the first character that is not a tab or space ends the
                // copy at its column.
                switch (buffer.charAt(i, line - 1)) {
                    case '\t':
                        buffer.insertChar(i, line, '\t', document);
                        break;
                    case ' ':
                        buffer.insertChar(i, line, ' ', document);
                        break;
                    default:
                        return i;
                }
            }
            return i;
        }
    }

    /**
     * onCharTyped is called after a character has been typed to determine
     * the correct indentation. The column number of the caret is passed as the
     * fourth argument
     */
    public int onCharTyped(CodeEditor document, char ch, int line, int col) {
        // Returns the caret column to use after the keystroke: the given col when the line is not
        // reindented, otherwise col moved by the change in the line's length, never below 0.
        if (enabled) {
            switch (ch) {
                // Braces and parentheses reindent the line only when they are its first character
                // that is not blank, as with a '}' typed on an otherwise empty line.
                case '}':
                case '{':
                case '(':
                case ')':
                    {
                        int newIndent;
                        int oldIndent;
                        int i = 0;

                        // We only indent on these characters if there is only
                        // whitespace before it on the line
                        for (i = 0; i < col - 1; i++) {
                            // Columns 0 to col-2, those before the typed character, are checked;
                            // anything but a tab or space there returns the caret unchanged.
                            switch (document.getDocument().charAt(i, line)) {
                                case '\t':
                                case ' ':
                                    continue;
                                default:
                                    return col;
                            }
                        }
                        // getTokenStart is read before and after the pass as the line's length;
                        // only the leading whitespace changes, so the difference is how far the
                        // caret has to move.
                        oldIndent = document.getDocument().getTokenStart(line);
                        // We indent the whole current line!
                        initScan(document, line, line);
                        // Example: col 9 with a length of 20 before and 16 after gives 5; a shrink
                        // larger than col gives 0.
                        newIndent = document.getDocument().getTokenStart(line);
                        // Shift the caret by the change in line length
                        if (col + newIndent - oldIndent < 0)
                            return 0;
                        else
                            return col + newIndent - oldIndent;
                    }
                case '*':
                    {
                        int newIndent;
                        int oldIndent;
                        int kind;

                        // Only reindent when the '*' is part of a comment
                        kind = Math.abs(document.getDocument().findIndex(col - 1, line));
                        // Only findIndex kinds 7, 8 and 9 at the typed column pass; any other kind
                        // leaves the line alone.
                        if (!(kind == 8 ||
                              kind == 9 ||
                              kind == 7))
                            return col;
                        // The same before-and-after comparison as for braces, so the caret follows
                        // the text when setIndent adds the extra column it gives block-comment
                        // lines.
                        oldIndent = document.getDocument().getTokenStart(line);
                        // We indent the whole current line!
                        initScan(document, line, line);
                        newIndent = document.getDocument().getTokenStart(line);
                        // Shift the caret by the change in line length
                        if (col + newIndent - oldIndent < 0)
                            return 0;
                        else
                            return col + newIndent - oldIndent;
                    }
                default:
                    // A character that cannot be part of a Java identifier never triggers a
                    // reindent here.
                    if (! Character.isJavaIdentifierPart(ch))
                        return col;
                    else {
                        int newIndent;
                        int oldIndent;
                        int i=0;

                        // Only indent when we have typed a complete token and we
                        // only have whitespace before that on the line
                        skip:
                        for (i = 0; i < col - 1; i++) {
                            switch (document.getDocument().charAt(i, line)) {
                                case '\t':
                                case ' ':
                                    continue;
                                default:
                                    break skip;
                            }
                        }
                        // Nothing but whitespace before the caret
                        if (i >= col - 1)
                            return col;
                        // Skip over the token
                        for (; i < col-1; i++)
                            if (Math.abs(document.getDocument().findIndex(i, line)) != 2)
                                return col;

                        // Reaching this point means the line holds leading blanks followed only by
                        // characters of findIndex kind 2 up to the caret, for example a word like
                        // else, which nextToken also reads through kind 2.
                        oldIndent = document.getDocument().getTokenStart(line);
                        initScan(document, line, line);
                        newIndent = document.getDocument().getTokenStart(line);
                        // Caret shift as for braces, clamped to 0.
                        if (col + newIndent - oldIndent < 0)
                            return 0;
                        else
                            return col + newIndent - oldIndent;
                    }
            }
        }
        else
            return col;
    }

    /**
     * indentLine is called when a line needs to be properly indented. The
     * current indent of the editor is shifted by the change in line length.
     */
    public int indentLine(CodeEditor document, int line) {
        // Runs unconditionally, unlike onCharTyped: the editor's current indent stands where the
        // caret column stood.
        if (enabled) {
            // Same caret shift as onCharTyped, applied to the editor's current indent.
            int indent = document.getIndent();
            // Example: indent 8 with a length of 12 before and 16 after returns 12.
            int oldIndent = document.getDocument().getTokenStart(line);
            int newIndent;

            initScan(document, line, line);
            newIndent = document.getDocument().getTokenStart(line);
            if (indent + newIndent - oldIndent < 0)
                return 0;
            else
                return indent + newIndent - oldIndent;
        }
        else
            return document.getIndent();
    }

    /**
     * reindentLines is called to allow fancy formatting of a whole range.
     */
    public void reindentLines(CodeEditor document, int start, int end) {
        // The brace helpers read this field rather than a parameter, so it has to be set before
        // any of them; initScan sets it again.
        this.document = document;
        // rangeOnly chooses joining: the range is reindented first, then each line holding only a
        // '{' is joined to the line above, walking from the last line up so a join never renumbers
        // a line still to be visited.
        if (rangeOnly) {
            initScan(document,start,end);
            if (moveTrailingBrace) {
                for (int line = end; line >= start; --line) {
                    if (isLonelyBrace(line))
                        insertLineBreak(line);
                }
            }
        }
        else {
            // Counts the lines that splits add, so the later reindent reaches lines pushed below
            // end.
            int shifts = 0;

            // Split lines so that braces stand on lines of their own
            if (moveTrailingBrace) {
                // Walks upward so that each split, which adds a line after the current one, leaves
                // the lines still to visit at their numbers.
                for (int line = end; line >= start; --line) {
                    if (isBraceOpenerLine(line)) {
                        shifts++;
                        // The brace and what follows it go to a new line; the closing-brace check
                        // below then sees only the part left on this line, so '} else {' becomes
                        // three lines: '}', ' else ' and '{', counted as two shifts.
                        alignToOpenBrace(line);
                    }
                    if (isClosingBraceWithCode(line)) {
                        shifts++;
                        alignToCloseBrace(line);
                    }
                }
            }
            // Covers the added lines as well; initScan clamps an end beyond the last line.
            initScan(document, start, end+shifts);
        }
    }

    // Move a lonely opening brace up to the end of the previous line
    private void insertLineBreak(int line)
    {
        // The first line has no line above to join with.
        if (line == 0)
            return;

        // If the line before the brace ends in a comment then
        // we DO NOT put the brace on the same line.
        int prevLength = document.getDocument().getTokenStart(line-1);
        if (prevLength > 0) {
            // Only the last character of the line above is tested; an empty line above skips the
            // test and the brace is joined.
            switch (document.getDocument().findIndex(prevLength-1,line-1)) {
                case 7:
                case 8:
                case 9:
                    return;
            }
        }

        // Deletes the blanks before the brace (their count is the brace's column, as isLonelyBrace
        // has checked), puts one space there and joins, so a '{' alone under 'if (x)' becomes 'if
        // (x) {'.
        document.getLineBuffer().deleteChars(0,line,findOpenBrace(line),document);
        document.getLineBuffer().insertChar(0,line,' ',document);
        document.getLineBuffer().joinLine(line-1,document);
    }

    // Break the line before its opening brace
    private void alignToOpenBrace(int line)
    {
        // findOpenBrace gives the last '{' of kind 5, so the split keeps the text before it on
        // this line and moves the brace and anything after it to the next.
        int openBrace = findOpenBrace(line);

        document.getLineBuffer().splitLine(openBrace,line,document);
    }

    // Break the line after its closing brace
    private void alignToCloseBrace(int line)
    {
        // Splitting one column past the first '}' leaves the brace alone on this line and moves
        // the rest, such as ' else', down.
        int closeBrace = findCloseBrace(line);

        document.getLineBuffer().splitLine(closeBrace + 1,line,document);
    }

    // True if there are only whitespace before the brace and nothing after
    private boolean isLonelyBrace(int line)
    {
        // Uses the last '{' of kind 5; both loops below count only space and tab as blank.
        int openBrace = findOpenBrace(line);
        int len;

        if (openBrace == -1)
            return false;

        len = document.getLineBuffer().getTokenStart(line);

        for (int i = 0; i < openBrace; i++) {
            switch (document.getDocument().charAt(i,line)) {
                case ' ':
                case '\t':
                    break;
                default:
                    return false;
            }
        }
        // Any character after the brace that is not blank, a comment included, means the brace is
        // not alone.
        for (int i = openBrace + 1; i < len; i++) {
            switch (document.getDocument().charAt(i,line)) {
                case ' ':
                case '\t':
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    // True if the line ends with an opening brace that follows other code
    private boolean isBraceOpenerLine(int line)
    {
        // Excluding lonely braces leaves lines where code comes before a trailing '{', such as 'if
        // (x) {'; a '{' followed by anything that is not blank gives false in the loop below.
        if (isLonelyBrace(line))
            return false;

        int openBrace = findOpenBrace(line);
        int len;

        if (openBrace == -1)
            return false;

        len = document.getLineBuffer().getTokenStart(line);
        for (int i = openBrace + 1; i < len; i++) {
            switch (document.getDocument().charAt(i,line)) {
                case ' ':
                case '\t':
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    // True if the line starts with a closing brace that is followed by
    // an identifier or keyword
    private boolean isClosingBraceWithCode(int line)
    {
        // Only the first '}' of kind 5 counts, and only blanks may come before it.
        int closeBrace = findCloseBrace(line);
        int len;

        if (closeBrace == -1)
            return false;

        for (int i = 0; i < closeBrace; i++) {
            switch (document.getDocument().charAt(i,line)) {
                case ' ':
                case '\t':
                    break;
                default:
                    return false;
            }
        }
        len = document.getLineBuffer().getTokenStart(line);
        // Characters that are not blank and not of kind 2 are passed over; the first character of
        // findIndex kind 2 after the brace gives true, so a brace followed only by blanks and
        // other kinds gives false.
        for (int i = closeBrace + 1; i < len; i++) {
            switch (document.getDocument().charAt(i,line)) {
                case ' ':
                case '\t':
                    break;
                default:
                    if (document.getLineBuffer().findIndex(i,line) == 2)
                        return true;
            }
        }
        return false;
    }

    private int findOpenBrace(int line)
    {
        // getTokenStart serves as the line length, so an empty line has no brace; scanning from
        // the end returns the last '{' whose findIndex is exactly 5, passing over one of any other
        // kind.
        int len = document.getLineBuffer().getTokenStart(line);
        if (len == 0)
            return -1;
        for (int i=len-1;i>=0;--i)
            if (document.getDocument().charAt(i,line) == '{' &&
                document.getLineBuffer().findIndex(i,line) == 5)
                return i;
        return -1;
    }

    private int findCloseBrace(int line)
    {
        // As findOpenBrace, but scanning forward from column 0 returns the first qualifying '}'.
        int len = document.getLineBuffer().getTokenStart(line);
        if (len == 0)
            return -1;
        for (int i=0;i<len;++i)
            if (document.getDocument().charAt(i,line) == '}' &&
                document.getLineBuffer().findIndex(i,line) == 5)
                return i;
        return -1;
    }

    /** Normal Java indentation */
    private void initScan(CodeEditor document, int start, int end) {
        TextPosition pos;

        if (enabled) {
            // A negative start becomes 0 and an end past the last line becomes the last line;
            // since nextToken keeps producing line ends past the document, the scan always reaches
            // a tokenLine beyond rangeEnd and stops.
            if (start < 0) start = 0;
            if (end >= document.getDocument().getLineCount())
                end = document.getDocument().getLineCount()-1;

            this.document = document;
            // One block level is the editor's tab width; visual columns and the tab/space split
            // elsewhere use getTabSize.
            blockIndent = document.getTabWidth();
            rangeStart = start;
            rangeEnd = end;
            // Resetting to -1 lets every line of this pass be indented once, independent of
            // earlier calls.
            lastIndentedLine = -1;

            // The scan restarts at the nearest earlier '}' outside parentheses rather than at the
            // range start, so the lines before the range give the nesting context; setIndent
            // leaves those lines alone because they lie outside the range.
            pos = findBlockStart(rangeStart,0);
            if (pos != null) {
                scanLine = pos.getLine();
                scanColumn = pos.getColumn();
                nextToken();
                // Statements after that brace take the visual width of the brace line's leading
                // blanks; a line starting with one tab gives 4 with tab size 4.
                processTokens( indentOfPosition(pos));
            }
            else {
                // With no such brace, the scan covers the document from its first line at indent
                // 0.
                scanLine = 0;
                scanColumn = 0;
                nextToken();
                processTokens(0);
            }
        }
    }

    /** Indents an opening brace and the block that follows it one level
     *  deeper, then steps over the closing brace.
     */
    private void indentAfterToken(int indent) {

        // The line of the '{' stays at the caller's indent; this is a no-op when an earlier token
        // on that line already set it.
        if (tokenKind == 2) { // {
            setIndent(indent);
            nextToken();
        }

        // processTokens returns on the matching '}', having put that line back at indent, or when
        // the range ends.
        processTokens(indent+blockIndent);

        // Only a '}' is consumed, so the caller continues with what follows the block; when the
        // range ended first the token is left as it is.
        if (tokenKind == 1) // }
            nextToken();

    }


    /** Indents the statements of a block until its closing brace or the end
     * of the range.
     */
    private void processTokens(int indent) {
        // Runs until the block's closing '}' or the range end; each pass places a statement, a
        // label or a line end at the block indent.
        for (;;) {
            switch (tokenKind) {
                case 0: // end of line
                    // A line-end token carries the line that just ended, so this only acts on a
                    // line with no token before its end, such as a blank line or one whose
                    // characters nextToken skips entirely.
                    setIndent(indent);
                    nextToken();
                    // Tested right after stepping; the test always holds eventually because
                    // nextToken keeps emitting line ends past the document end.
                    if (tokenLine > rangeEnd)
                        return;
                    break;
                case 1: // }
                    // The closing brace's line goes one level out, to the level of the line that
                    // opened the block; the brace itself is left for indentAfterToken to consume.
                    setIndent(indent-blockIndent);
                    return;
                case 11: // case
                case 12: // default
                    // Example with block indent 4 and a switch body at 8: with indentCases the
                    // label sits at 8 and its statements at 12, otherwise the label moves out to 4
                    // and its statements stay at 8.
                    if (indentCases) {
                        setIndent(indent);
                        processCase(indent+blockIndent);
                    }
                    else {
                        setIndent(indent-blockIndent);
                        processCase(indent);
                    }
                    break;
                default:
                    setIndent(indent);
                    // processStatement returns once its statement ends, so this loop picks up the
                    // next one.
                    processStatement(indent);
                    break;
            }
        }
    }

    private void processCase(int indent) {
        nextToken(); // case or default

        // Skip the label up to its colon
        do {
            // Tokens of the label (')', '(', ',' and plain text) are stepped over up to ':', which
            // is consumed; any other kind stops the skip and is left for the loop below. A
            // continue in this do-while jumps to the constant true test, so the skip goes on.
            switch(tokenKind) {
                case 3:
                case 4:
                case 14:
                case 16:
                    nextToken();
                    continue;
                case 13: // :
                    nextToken();
                    break;
            }
            break;
        } while (true);
        // The case's statements run at the given indent until a '}', another case or default, or
        // the range end; those tokens are left for processTokens.
        for (;;) {
            switch (tokenKind) {
                case 0: // end of line
                    setIndent(indent);
                    nextToken();
                    if (tokenLine > rangeEnd)
                        return;
                    break;
                case 1:
                case 11:
                case 12:
                    return;
                default:
                    setIndent(indent);
                    processStatement(indent);
                    break;
            }
        }
    }

    /**
     * Consumes one statement, ending after its ';', after a braced block or after an
     * if/while/do/for construct; a '}', case or default is returned to the caller without being
     * consumed.
     */
    private void processStatement(int indent) {
        for (;;) {
            switch (tokenKind) {
                case 0: // end of line
                    // As in processTokens, this only acts on a line that had no token before its
                    // end.
                    setIndent(indent);
                    nextToken();
                    if (tokenLine > rangeEnd)
                        return;
                    // The statement goes on past its line end; with indentUnbracedBody the
                    // following lines start one level deeper until the statement ends.
                    if (indentUnbracedBody) {
                        // The statement goes on over the following lines
                        for (;;) {
                            // Each branch places the first token of a continuation line; setIndent
                            // ignores later tokens on a line already done.
                            switch (tokenKind) {
                                case 0:
                                    setIndent(indent+blockIndent);
                                    nextToken();
                                    if (tokenLine > rangeEnd)
                                        return;
                                    continue;
                                case 1:
                                case 11:
                                case 12:
                                    return;
                                // A '{' starting a continuation line goes back to the statement's
                                // level and its block is processed, which ends the statement.
                                case 2:
                                    setIndent(indent);
                                    indentAfterToken(indent);
                                    return;
                                case 3:
                                case 13:
                                case 14:
                                case 16:
                                    setIndent(indent+blockIndent);
                                    nextToken();
                                    continue;
                                case 4:
                                    // When the '(' ends its line processBody gets the statement's
                                    // indent, otherwise one level more; that indent sets
                                    // processBody's fallback layout and blocks inside the
                                    // parentheses, while its aligned layout follows the paren's
                                    // column.
                                    if (peekIsBodyStart()) {
                                        setIndent(indent);
                                        processBody(indent,false,false);
                                    }
                                    else {
                                        setIndent(indent+blockIndent);
                                        processBody(indent+blockIndent,false,false);
                                    }
                                    continue;
                                // A ';' starting a continuation line goes one level deeper and
                                // ends the statement.
                                case 5:
                                    setIndent(indent+blockIndent);
                                    nextToken();
                                    return;
                                // Keywords of kinds 6 to 10 (if, while, else, do, for) end the
                                // continuation unconsumed, so the caller's loop takes them as a
                                // new statement.
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                    return;
                                default:
                                    continue;
                            }
                        }
                    }
                    // The inner loop is left only by return, so this is reached only with
                    // indentUnbracedBody off, and the next line's first token stays at the
                    // statement's indent.
                    continue;
                case 1:
                case 11:
                case 12:
                    return;
                case 2: // {
                    setIndent(indent);
                    indentAfterToken(indent);
                    return;
                // ')', else, ':', ',' and plain text are stepped over inside a statement; an else
                // reached here, outside processIf, counts like any other word.
                case 3:
                case 8:
                case 13:
                case 14:
                case 16:
                    setIndent(indent);
                    nextToken();
                    continue;
                case 4: // (
                    if (peekIsBodyStart()) {
                        setIndent(indent);
                        processBody(indent,false,false);
                    }
                    else {
                        setIndent(indent+blockIndent);
                        processBody(indent+blockIndent,false,false);
                    }
                    continue;
                case 5: // ;
                    setIndent(indent);
                    nextToken();
                    return;
                // Each control keyword has its own method, which consumes the whole construct with
                // its body, so the statement is finished when it returns.
                case 6: // if
                    setIndent(indent);
                    processIf(indent);
                    return;
                case 7: // while
                    setIndent(indent);
                    processWhile(indent);
                    return;
                case 9: // do
                    setIndent(indent);
                    processDo(indent);
                    return;
                case 10: // for
                    setIndent(indent);
                    processFor(indent);
                    return;
                default:
                    continue;
            }
        }
    }

    private void processFor(int indent) {
        nextToken(); // for
        // Line ends between the keyword and its '(' put the next line one level deeper; a missing
        // '(' abandons the construct and leaves the token to the caller.
        while (tokenKind == 0) {
            setIndent(indent+blockIndent);
            nextToken();
            if (tokenLine > rangeEnd)
                return;
        }
        if (tokenKind != 4)
            return;
        // semicolonEnds keeps the two ';' of the header inside processBody instead of ending it.
        processBody(indent,true,false);
        while (tokenKind == 0) {
            setIndent(indent+blockIndent);
            nextToken();
            if (tokenLine > rangeEnd)
                return;
        }
        // A '{' body keeps the for's indent; any other body is a single statement one level
        // deeper, so with block indent 4 a body on the line after a for at 4 goes to 8.
        if (tokenKind == 2)
            indentAfterToken(indent);
        else
            processStatement(indent+blockIndent);
    }


    private void processDo(int indent) {
        nextToken(); // do
        while (tokenKind == 0) {
            setIndent(indent+blockIndent);
            nextToken();
            if (tokenLine > rangeEnd)
                return;
        }
        // Same body choice as for: braced at the do's indent, otherwise one statement one level
        // deeper.
        if (tokenKind == 2)
            indentAfterToken(indent);
        else
            processStatement(indent+blockIndent);
        while (tokenKind == 0) {
            setIndent(indent+blockIndent);
            nextToken();
            if (tokenLine > rangeEnd)
                return;
        }
        // After the body anything but while ends the construct; a while starting its own line
        // lines up with the do.
        if (tokenKind != 7)
            return;
        setIndent(indent);
        nextToken(); // while
        while (tokenKind == 0) {
            setIndent(indent+blockIndent);
            nextToken();
            if (tokenLine > rangeEnd)
                return;
        }
        if (tokenKind != 4)
            return;
        // hasElse makes wrapped lines of the condition follow alignContinuation, as for if and
        // while.
        processBody(indent,false,true);
        while (tokenKind == 0) {
            setIndent(indent+blockIndent);
            nextToken();
            if (tokenLine > rangeEnd)
                return;
        }
        // The closing ';' is consumed; setIndent here only acts when the ';' begins a line.
        if (tokenKind == 5) {
            setIndent(indent+blockIndent);
            nextToken();
        }
    }

    private void processWhile(int indent) {
        nextToken(); // while
        // Keyword, line ends one level deeper, a '(' header, then a braced or single-statement
        // body, as in processFor but without semicolonEnds.
        while (tokenKind == 0) {
            setIndent(indent+blockIndent);
            nextToken();
            if (tokenLine > rangeEnd)
                return;
        }
        if (tokenKind != 4)
            return;
        processBody(indent,false,true);
        while (tokenKind == 0) {
            setIndent(indent+blockIndent);
            nextToken();
            if (tokenLine > rangeEnd)
                return;
        }
        if (tokenKind == 2)
            indentAfterToken(indent);
        else
            processStatement(indent+blockIndent);
    }

    private void processIf(int indent) {
        nextToken(); // if
        while (tokenKind == 0) {
            setIndent(indent+blockIndent);
            nextToken();
            if (tokenLine > rangeEnd)
                return;
        }
        if (tokenKind != 4)
            return;
        // The condition goes through processBody with hasElse set.
        processBody(indent,false,true);
        while (tokenKind == 0) {
            setIndent(indent+blockIndent);
            nextToken();
            if (tokenLine > rangeEnd)
                return;
        }
        if (tokenKind == 2)
            indentAfterToken(indent);
        else
            processStatement(indent+blockIndent);
        // peekIsElse looks past line ends without moving the scan, so a following statement that
        // is not an else stays for the caller.
        if (peekIsElse()) {
            // Blank lines between the body and the else go one level deeper before the else line
            // is put back at the if's indent.
            while (tokenKind == 0) {
                setIndent(indent+blockIndent);
                nextToken();
                if (tokenLine > rangeEnd)
                    return;
            }
            if (tokenKind != 8)
                return;
            setIndent(indent);
            nextToken(); // else
            // For 'else if' the nested if is processed as a statement; keepElseOnBrace hands it
            // one level more, which moves the nested construct's following lines, the else line
            // itself being set already.
            if (tokenKind == 6) {
                if (keepElseOnBrace)
                    processStatement(indent+blockIndent);
                else
                    processStatement(indent);
                return;
            }
            while (tokenKind == 0) {
                setIndent(indent+blockIndent);
                nextToken();
                if (tokenLine > rangeEnd)
                    return;
            }
            if (tokenKind == 2)
                indentAfterToken(indent);
            else
                processStatement(indent+blockIndent);
        }
    }

    // processBody indents a parenthesised expression starting at the current
    // open paren. Wrapped lines are aligned just after the open paren, or one
    // block level deeper when formatting is skipped or the paren ends its line.
    private void processBody
    (int indent, boolean semicolonEnds,
     boolean hasElse) {
        int startColumn;

        // Only a '(' starts a body; the caller has usually set this line already, making the next
        // setIndent a no-op.
        if (tokenKind != 4)
            return;
        setIndent(indent);
        // Read after the line's indent is settled, which is why setIndent keeps tokenColumn in
        // step; with tab size 4, a '(' after a tab and 'ab' has visual column 6, and aligned lines
        // start at 7.
        startColumn = visualColumn(tokenLine,tokenColumn);
        nextToken(); // (

        // The aligned layout is used unless skipFormatting is set, and only when text follows the
        // '(' on its line or joinWrappedLines is set; its loop is left only by return, so the
        // fallback loop below runs just when this test fails.
        if (!skipFormatting &&
            (joinWrappedLines || tokenKind != 0)) {
            aligned:
            for (;;) {
                // Only with joinWrappedLines can the first token be a line end; blank lines up to
                // the first argument are set just after the paren.
                if (tokenKind == 0) {
                    setIndent(startColumn+1);
                    if (tokenLine > rangeEnd)
                        return;
                    nextToken();
                    continue;
                }
                for (;;) {
                    switch (tokenKind) {
                        // A wrapped line: its first token is placed at startColumn+1 by the next
                        // pass of the switch, unless the continuation option for this kind of
                        // parenthesis is on.
                        case 0:
                            setIndent(startColumn+1);
                            nextToken();
                            if (tokenLine > rangeEnd)
                                return;
                            // The option is alignContinuation for for, while, if and do headers
                            // and indentBracedBody for other parentheses. When on, the first token
                            // of the wrapped line goes one block deeper, and so do the lines after
                            // it until a ',' or a for-header ';' returns to the outer loop: in
                            // 'foo(a +' / 'b,' / 'c)' the b is deeper and the c is aligned at
                            // startColumn+1.
                            if ((!hasElse && !semicolonEnds) ? indentBracedBody : alignContinuation) {
                                for (;;) {
                                    switch (tokenKind) {
                                        case 0:
                                            setIndent(startColumn+1+blockIndent);
                                            nextToken();
                                            if (tokenLine > rangeEnd)
                                                return;
                                            continue;
                                        // A '{' inside the parentheses is put at the alignment
                                        // column, while its block is indented from indent plus one
                                        // level, not from the paren.
                                        case 2:
                                            setIndent(startColumn+1);
                                            indentAfterToken(indent+blockIndent);
                                            continue;
                                        // A line starting with ')' lines up with the '(' itself,
                                        // and processBody returns just past it.
                                        case 3:
                                            setIndent(startColumn);
                                            nextToken();
                                            return;
                                        case 4:
                                            setIndent(startColumn+1+blockIndent);
                                            processBody(startColumn+1+blockIndent,false,false);
                                            continue;
                                        case 5: // for(...;...; <newline>
                                            // Outside a for header a ';' ends the parenthesis
                                            // unconsumed; inside one, a line starting with it goes
                                            // to indent plus one level.
                                            if (!semicolonEnds)
                                                return;
                                            setIndent(indent+blockIndent);
                                            nextToken();
                                            continue aligned;
                                        case 13:
                                        case 16:
                                            setIndent(startColumn+1+blockIndent);
                                            nextToken();
                                            continue;
                                        // After a ',' the next line end is handled by the outer
                                        // loop, so the following line returns to the plain
                                        // alignment.
                                        case 14:
                                            setIndent(startColumn+1+blockIndent);
                                            nextToken();
                                            continue aligned;
                                        // Keywords, '}' and the like end the body unconsumed,
                                        // leaving them to the statement loops.
                                        default:
                                            return;
                                    }
                                }
                            }
                            continue;
                        case 2:
                            setIndent(startColumn+1);
                            indentAfterToken(indent+blockIndent);
                            continue;
                        case 3:
                            setIndent(startColumn);
                            nextToken();
                            return;
                        case 4:
                            // A nested '(' starts its own body aligned to its own column; the
                            // indent passed is the alignment column when it ends its line,
                            // otherwise one level more.
                            if (peekIsBodyStart()) {
                                setIndent(startColumn+1);
                                processBody(startColumn+1,false,false);
                            }
                            else {
                                setIndent(startColumn+1+blockIndent);
                                processBody(startColumn+1+blockIndent,false,false);
                            }
                            continue;
                        case 5: // for(...;...; <newline>
                            if (!semicolonEnds)
                                return;
                            setIndent(indent+blockIndent);
                            nextToken();
                            continue;
                        case 13:
                        case 16:
                            setIndent(startColumn+1);
                            nextToken();
                            continue;
                        case 14:
                            setIndent(startColumn+1);
                            nextToken();
                            // Blank lines after a ',' stay at the alignment column; the line is
                            // set before the range test here, which leaves lines past rangeEnd
                            // untouched because setIndent ignores them.
                            while (tokenKind == 0) {
                                setIndent(startColumn+1);
                                if (tokenLine > rangeEnd)
                                    return;
                                nextToken();
                            }
                            continue;
                        default:
                            return;
                    }
                }
            }
        }
        // Fallback layout: wrapped lines sit one level below indent, two levels with the
        // continuation option, and a line starting with ')' returns to indent; with indent 4 and
        // block indent 4, 'foo(' then 'a,' goes to 8 and ')' to 4.
        nested:
        for (;;) {
            if (tokenKind == 0) {
                setIndent(indent+blockIndent);
                nextToken();
                if (tokenLine > rangeEnd)
                    return;
                continue;
            }
            for (;;) {
                switch (tokenKind) {
                    case 0:
                        setIndent(indent+blockIndent);
                        nextToken();
                        if (tokenLine > rangeEnd)
                            return;
                        if ((!hasElse && !semicolonEnds) ? indentBracedBody : alignContinuation) {
                            for (;;) {
                                switch (tokenKind) {
                                    case 0:
                                        setIndent(indent+blockIndent+blockIndent);
                                        nextToken();
                                        if (tokenLine > rangeEnd)
                                            return;
                                        continue;
                                    case 2:
                                        setIndent(indent+blockIndent);
                                        indentAfterToken(indent+blockIndent);
                                        continue;
                                    case 3:
                                        setIndent(indent);
                                        nextToken();
                                        return;
                                    case 4:
                                        setIndent(indent+blockIndent);
                                        processBody(indent+blockIndent,false,false);
                                        continue;
                                    case 5:
                                        if (!semicolonEnds)
                                            return;
                                        setIndent(indent+blockIndent);
                                        nextToken();
                                        continue nested;
                                    case 13:
                                    case 16:
                                        setIndent(indent+blockIndent+blockIndent);
                                        nextToken();
                                        continue;
                                    case 14:
                                        setIndent(indent+blockIndent+blockIndent);
                                        nextToken();
                                        continue nested;
                                    default:
                                        return;
                                }
                            }
                        }
                        continue;
                    case 2:
                        setIndent(indent+blockIndent);
                        indentAfterToken(indent+blockIndent);
                        continue;
                    case 3:
                        setIndent(indent);
                        nextToken();
                        return;
                    case 4:
                        // In this layout a nested parenthesis takes its base from the outer
                        // paren's visual column rather than from indent.
                        if (peekIsBodyStart()) {
                            setIndent(startColumn);
                            processBody(startColumn,false,false);
                        }
                        else {
                            setIndent(startColumn+blockIndent);
                            processBody(startColumn+blockIndent,false,false);
                        }
                        continue;
                    case 5:
                        if (!semicolonEnds)
                            return;
                        setIndent(indent+blockIndent);
                        nextToken();
                        continue;
                    case 13:
                    case 16:
                        setIndent(indent+blockIndent);
                        nextToken();
                        continue;
                    case 14:
                        setIndent(indent+blockIndent);
                        nextToken();
                        while (tokenKind == 0) {
                            setIndent(indent+blockIndent);
                            if (tokenLine > rangeEnd)
                                return;
                            nextToken();
                        }
                        continue;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Moves from scanLine and scanColumn to the next token, records its kind and start, and leaves
     * scanColumn just past the characters consumed; it only reads the document.
     */
    private void nextToken() {
        do {
            // Past the last line it keeps returning line ends with ever larger tokenLine, so every
            // caller's test against rangeEnd eventually holds.
            if (scanLine >= document.getDocument().getLineCount()) {
                tokenLine = scanLine;
                tokenColumn = scanColumn;
                scanLine++;
                scanColumn = 0;
                tokenKind = 0; // end of line
                return;
            }
            // Reaching getTokenStart gives a line end for the finished line, at that column, and
            // moves the scan to column 0 of the next line.
            if (scanColumn >= document.getDocument().getTokenStart(scanLine)) {
                tokenLine = scanLine;
                tokenColumn = scanColumn;
                scanLine++;
                scanColumn = 0;
                tokenKind = 0; // end of line
                return;
            }
            switch (document.getDocument().charAt(scanColumn,scanLine)) {
                default:
                    {
                        // Characters whose findIndex magnitude is 7, 8 or 9 are skipped one at a
                        // time and never form tokens; any other character starts a plain token
                        // read after the switch.
                        int tt = Math.abs(document.getDocument().findIndex(scanColumn, scanLine));
                        if (tt == 7 ||
                            tt == 9 ||
                            tt == 8)
                            scanColumn++;
                        else {
                            tokenLine = scanLine;
                            tokenColumn = scanColumn;
                            break;
                        }
                        continue;
                    }
                case ' ':
                case '\t':
                    scanColumn++;
                    continue;
                case '(':
                    {
                        // Punctuation counts only when its findIndex magnitude is 5 (4 for ':');
                        // otherwise it is skipped like a blank, and the position recorded here is
                        // replaced by the next token found.
                        int tt = Math.abs(document.getDocument().findIndex(scanColumn, scanLine));
                        tokenLine = scanLine;
                        tokenColumn = scanColumn;
                        scanColumn++;
                        if (tt == 5) {
                            tokenKind = 4;
                            return;
                        }
                        continue;
                    }
                case ';':
                    {
                        int tt = Math.abs(document.getDocument().findIndex(scanColumn, scanLine));
                        tokenLine = scanLine;
                        tokenColumn = scanColumn;
                        scanColumn++;
                        if (tt == 5) {
                            tokenKind = 5;
                            return;
                        }
                        continue;
                    }
                case ',':
                    {
                        int tt = Math.abs(document.getDocument().findIndex(scanColumn, scanLine));
                        tokenLine = scanLine;
                        tokenColumn = scanColumn;
                        scanColumn++;
                        if (tt == 5) {
                            tokenKind = 14;
                            return;
                        }
                        continue;
                    }
                case ':':
                    {
                        int tt = Math.abs(document.getDocument().findIndex(scanColumn, scanLine));
                        tokenLine = scanLine;
                        tokenColumn = scanColumn;
                        scanColumn++;
                        if (tt == 4) {
                            tokenKind = 13;
                            return;
                        }
                        continue;
                    }
                case ')':
                    {
                        int tt = Math.abs(document.getDocument().findIndex(scanColumn, scanLine));
                        tokenLine = scanLine;
                        tokenColumn = scanColumn;
                        scanColumn++;
                        if (tt == 5) {
                            tokenKind = 3;
                            return;
                        }
                        continue;
                    }
                case '{':
                    {
                        int tt = Math.abs(document.getDocument().findIndex(scanColumn, scanLine));
                        tokenLine = scanLine;
                        tokenColumn = scanColumn;
                        scanColumn++;
                        if (tt == 5) {
                            tokenKind = 2;
                            return;
                        }
                        continue;
                    }
                case '}':
                    {
                        int tt = Math.abs(document.getDocument().findIndex(scanColumn, scanLine));
                        tokenLine = scanLine;
                        tokenColumn = scanColumn;
                        scanColumn++;
                        if (tt == 5) {
                            tokenKind = 1;
                            return;
                        }
                        continue;
                    }
                // Only words starting with these letters can be keywords; each still needs
                // findIndex magnitude 2, or it is skipped with the 7, 8, 9 kinds or begins a plain
                // token.
                case 'c':
                case 'd':
                case 'f':
                case 'e':
                case 'w':
                case 'i':
                    tokenLine = scanLine;
                    tokenColumn = scanColumn;
                    {
                        int tt = Math.abs(document.getDocument().findIndex(scanColumn, scanLine));

                        if (tt == 7 ||
                            tt == 9 ||
                            tt == 8) {
                            scanColumn++;
                            continue;
                        }
                        if (tt != 2) {
                            break;
                        }
                    }
                    {
                        // Reads the whole identifier, so 'format' is compared as one word and does
                        // not match 'for'.
                        StringBuffer sb = new StringBuffer();

                        do {
                            sb.append(document.getDocument().charAt(scanColumn,scanLine));
                            scanColumn++;
                        } while (scanColumn < document.getDocument().getTokenStart(scanLine) &&
                                 Character.isJavaIdentifierPart(document.getDocument().charAt(scanColumn,scanLine)));
                        String token = sb.toString();
                        if (token.equals("if")) {
                            tokenKind = 6;
                            return;
                        }
                        else if (token.equals("do")) {
                            tokenKind = 9;
                            return;
                        }
                        else if (token.equals("while")) {
                            tokenKind = 7;
                            return;
                        }
                        else if (token.equals("for")) {
                            tokenKind = 10;
                            return;
                        }
                        else if (token.equals("else")) {
                            tokenKind = 8;
                            return;
                        }
                        else if (token.equals("case")) {
                            tokenKind = 11;
                            return;
                        }
                        else if (token.equals("default")) {
                            tokenKind = 12;
                            return;
                        }
                        // Not a keyword: the word just read becomes the start of a plain token.
                        break;
                    }
            }
            // Any other token runs up to the next symbol or keyword start
            tokenKind = 16;
            // The plain token ends before punctuation of the required kind or before a c, d, e, f,
            // w or i of findIndex magnitude 2, or at the line limit; the stopping character is
            // left for the next call. Every way into this loop has already consumed or can step
            // past its first character, so each call moves forward.
            while (scanColumn < document.getDocument().getTokenStart(scanLine)) {
                switch (document.getDocument().charAt(scanColumn,scanLine)) {
                    case 'c':
                    case 'd':
                    case 'e':
                    case 'f':
                    case 'w':
                    case 'i':
                        {
                            int tt = Math.abs(document.getDocument().findIndex(scanColumn, scanLine));
                            if (tt == 2)
                                return;
                        }
                        break;
                    case ',':
                    case '{':
                    case '}':
                    case ';':
                    case ')':
                    case '(':
                        {
                            int tt = Math.abs(document.getDocument().findIndex(scanColumn, scanLine));
                            if (tt == 5)
                                return;
                        }
                        break;
                    case ':':
                        {
                            int tt = Math.abs(document.getDocument().findIndex(scanColumn, scanLine));
                            if (tt == 4)
                                return;
                        }
                        break;

                }
                scanColumn++;
            }
            return;
        } while (true);
    }

    // Structure-independent calls...

    private boolean peekIsElse() {
        // Saves the five scan fields, reads ahead and restores them; since nextToken only reads
        // the document, the lookahead leaves no trace.
        int scanOldColumn = scanColumn;
        int scanOldLine = scanLine;
        int tokenOldColumn = tokenColumn;
        int tokenOldLine = tokenLine;
        int tokenOldKind = tokenKind;
        boolean result;

        // Skip over line ends
        while (tokenKind == 0 &&
               tokenLine <= document.getDocument().getLineCount()) {
            // Line ends are skipped, blank lines included; the line-count bound ends the loop once
            // nextToken runs past the document end.
            nextToken();
        }
        if (tokenKind == 8)
            result = true;
        else
            result = false;
        tokenKind = tokenOldKind;
        scanColumn = scanOldColumn;
        scanLine = scanOldLine;
        tokenColumn = tokenOldColumn;
        tokenLine = tokenOldLine;
        return result;
    }

    // True if the token after the current one is the end of its line.
    private boolean peekIsBodyStart() {
        // Same save and restore as peekIsElse around one nextToken call; with the current token a
        // '(', true means the paren ends its line.
        int scanOldColumn = scanColumn;
        int scanOldLine = scanLine;
        int tokenOldColumn = tokenColumn;
        int tokenOldLine = tokenLine;
        int tokenOldKind = tokenKind;
        boolean result;

        nextToken();
        if (tokenKind == 0)
            result = true;
        else
            result = false;
        tokenKind = tokenOldKind;
        scanColumn = scanOldColumn;
        scanLine = scanOldLine;
        tokenColumn = tokenOldColumn;
        tokenLine = tokenOldLine;
        return result;
    }

    // Scan backwards for a closing brace outside of parentheses; the scan
    // starts again just after it
    private TextPosition findBlockStart(int line,int column) {
        // depth counts ')' seen while moving backward whose '(' has not been reached, so a '}'
        // inside a parenthesised span is passed over; it never drops below 0.
        int depth = 0;

        for (;;) {
            // Stepping back from column 0 moves to the previous line's last column; an empty line
            // gives -1 and is stepped over too, and going past the first line returns null.
            column--;
            // Step back over line starts and empty lines
            for (; column < 0; column = document.getDocument().getTokenStart(line) - 1) {
                if (--line < 0)
                    return null;
            }
            switch (document.getDocument().charAt(column,line)) {
                case ')':
                    if (Math.abs(document.getDocument().findIndex(column,line)) == 5) {
                        depth++;
                    }
                    break;
                case '(':
                    if (Math.abs(document.getDocument().findIndex(column,line)) == 5) {
                        if (depth > 0)
                            depth--;
                    }
                    break;
                // The first '}' of kind 5 outside parentheses gives the position just after it,
                // where the forward scan resumes; '{' characters are not tested.
                case '}':
                    if (Math.abs(document.getDocument().findIndex(column,line)) == 5 && depth == 0)
                        return new TextPosition(line,column+1);
                    break;
            }
        }
    }

    // True if the leading tabs and spaces of the line already reach the
    // given visual column in the form that setIndent would write
    private boolean isIndentedTo(int line, int column) {
        // Measures leading tabs to tab stops, then at most tabSize spaces; any further blank gives
        // false so setIndent rewrites the run. With tab size 4, two tabs and two spaces measure
        // 10; two spaces then a tab give false.
        int len;
        int indent = 0;
        int fill = 0;

        // A line number below 0 counts as already indented, so nothing is written.
        if (line < 0)
            return true;
        // Skip over tabs
        while (indent < document.getDocument().getTokenStart(line) &&
               document.getDocument().charAt(indent,line) == '\t') {
            // Rounds fill up to the next multiple of the tab size: 0 becomes 4 and 5 becomes 8
            // with size 4.
            fill = (fill + document.getTabSize())/document.getTabSize()*document.getTabSize();
            indent++;
        }
        // Skip over spaces, at most a tab's width of them
        for (len = 0;indent < document.getDocument().getTokenStart(line) && len < document.getTabSize() &&
                 document.getDocument().charAt(indent,line) == ' '; len++) {
            fill++;
            indent++;
        }
        // More whitespace follows, so it has to be rewritten
        if (indent < document.getDocument().getTokenStart(line) && document.getDocument().charAt(indent,line) == '\t')
            return false;
        else if (indent < document.getDocument().getTokenStart(line) && document.getDocument().charAt(indent,line) == ' ')
            return false;
        else {
            return fill == column;
        }
    }

    // Calculate the visual column displayed of a physical buffer location
    private int visualColumn(int line,int column) {
        // Adds 1 per character and rounds up to the next tab stop for each tab over the characters
        // before column, stopping at the line limit if column lies beyond it.
        int fill = 0;

        if (line < 0)
            return 0;
        for (int i = 0;i < document.getDocument().getTokenStart(line) &&
                 i < column;i++) {
            switch (document.getDocument().charAt(i,line)) {
                case '\t':
                    fill = (fill + document.getTabSize())/document.getTabSize()*document.getTabSize();
                    break;
                default:
                    fill++;
                    break;
            }
        }
        return fill;
    }

    // Calculate the visual width of the leading whitespace on the position's line
    private int indentOfPosition(TextPosition pos) {
        // Uses only the position's line, not its column; lines outside the document give 0.
        int line = pos.getLine();
        if (line < 0)
            return 0;
        if (line >= document.getDocument().getLineCount())
            return 0;
        int fill = 0;

        // Stops at the first character that is not a tab or space; a tab rounds up to the next tab
        // stop as in visualColumn.
        for (int i = 0;i < document.getDocument().getTokenStart(line); i++) {
            switch (document.getDocument().charAt(i,line)) {
                case '\t':
                    fill = (fill + document.getTabSize())/document.getTabSize()*document.getTabSize();
                    break;
                case ' ':
                    fill++;
                    break;
                default:
                    return fill;
            }
        }
        return fill;
    }

    /**
     * This function counts the whitespace characters before
     * the first non-whitespace character on the given line.
     */
    private int leadingWhitespace(int line) {
        // Lines outside the document give 0, and a line of only blanks gives its full length;
        // unlike indentOfPosition, each tab counts as one.
        if (line < 0)
            return 0;
        if (line >= document.getDocument().getLineCount())
            return 0;
        int column = 0;

        for (;column < document.getDocument().getTokenStart(line); column++) {
            switch (document.getDocument().charAt(column,line)) {
                case '\t':
                case  ' ':
                    continue;
                default:
                    return column;
            }
        }
        return column;
    }

    private boolean isBlockCommentLine(int line) {
        int kind;

        // Judged from column 0, which can be a blank; an empty line gives false, and a line whose
        // first character is '/' never gets setIndent's extra column.
        if (document.getDocument().getTokenStart(line) == 0)
            return false;
        kind = Math.abs(document.getDocument().findIndex(0, line));
        if (document.getDocument().charAt(0,line) == '/')
            return false;
        return (kind == 8 ||
                kind == 9 ||
                kind == 7);
    }

    private boolean isLineComment(int line) {
        int col = 0;

        // Needs '//' at column 0 itself, so a comment after leading blanks does not count. More
        // slashes are taken in pairs, and the line qualifies if it ends there or the character
        // after an even run is a tab: '//', '///' and '//' plus a tab qualify, '// x' and '///x'
        // do not.
        if (document.getDocument().getTokenStart(line) < 2)
            return false;
        if (document.getDocument().charAt(col,line) != '/')
            return false;
        col++;
        if (document.getDocument().charAt(col,line) != '/')
            return false;
        col++;
        while (true) {
            if (col >= document.getDocument().getTokenStart(line))
                return true;
            if (document.getDocument().charAt(col,line) != '/')
                break;
            col++;
            if (col >= document.getDocument().getTokenStart(line))
                return true;
            if (document.getDocument().charAt(col,line) != '/')
                return false;
            col++;
        }
        if (document.getDocument().charAt(col,line) == '\t')
            return true;
        return false;
    }

    /**
     * Sets the indentation of the current token's line, at most once per line
     * and only inside the range, and keeps the token and scan columns in step
     * with the changed line.
     */
    private void setIndent(int newIndent) {
        int i;
        int len;

        // We only ever indent a line once!
        if (tokenLine <= lastIndentedLine)
            return;

        // Marked before the range and comment checks, so a skipped line is not retried later in
        // the pass; tokens arrive in document order, so comparing with the last line done is
        // enough.
        lastIndentedLine = tokenLine;

        // Line comments are left alone unless skipLineComments is set,
        // block comment lines get one extra column
        if (rangeStart <= tokenLine && tokenLine <= rangeEnd) {
            // With skipLineComments false, a line comment as isLineComment defines it keeps its
            // whitespace.
            if (!skipLineComments && isLineComment(tokenLine))
                return;
            // A block-comment line due at 4 is written at 5.
            if (isBlockCommentLine(tokenLine))
                newIndent++;
        }
        else
            return;

        // Negative targets, such as a '}' at top level getting 0 minus one block, become 0.
        if (newIndent < 0)
            newIndent = 0;
        // if the line is already on the correct indent return
        if (isIndentedTo(tokenLine,newIndent))
            return;

        // Remove the old leading whitespace
        len = document.getDocument().getTokenStart(tokenLine);
        // Counts the blanks to delete, stopping at the first other character; len keeps the old
        // line length for the column fix-up below.
        skip:
        for (i = 0; i < document.getDocument().getTokenStart(tokenLine); i++) {
            switch (document.getDocument().charAt(i,tokenLine)) {
                case ' ':
                case '\t':
                    continue;
                default:
                    break skip;
            }
        }
        document.getLineBuffer().deleteChars(0,tokenLine,i,document);

        // Tabs first, then spaces for the remainder
        int n = newIndent % document.getTabSize();
        // Tabs first, then the remainder as spaces: with tab size 4, newIndent 10 gives two tabs
        // and two spaces.
        int m = newIndent / document.getTabSize();
        char [] ins = new char[n+m];

        for (i = 0; i < m; i++) {
            ins[i] = '\t';
        }
        for (i = 0; i < n; i++) {
            ins[i+m] = ' ';
        }
        document.getLineBuffer().insertChars(0,tokenLine,ins,document);


        // Now we have to update the appropriate line and column values.
        if (tokenColumn != 0)
            tokenColumn += document.getDocument().getTokenStart(tokenLine) - len;
        // Columns move by the change in length, so going from 2 blanks to 8 moves a token at 5 to
        // 11 and processBody measures the paren where it now is; scanColumn moves only while the
        // scan is still on this line, and a column of 0 is left unchanged in both.
        if (scanLine == tokenLine) {
            if (scanColumn != 0)
                scanColumn += document.getDocument().getTokenStart(tokenLine) - len;
        }
    }


    /**
     * Turns off only the indentation passes. reindentLines still moves braces when moveTrailingBrace
     * is set, and getLineIndent copies the previous line's whitespace.
     */
    public boolean enabled = true;
    /** Indents an "else if" one level deeper than its "if". */
    public boolean keepElseOnBrace = false;

    /**
     * Puts case labels at the level of the switch body and their statements
     * one level deeper, instead of moving the labels one level out.
     */
    public boolean indentCases = true;

    /** When false, lines that start with a line comment keep their indentation. */
    public boolean skipLineComments = false;

    /**
     * Aligns wrapped lines after the open paren even when the paren
     * ends its line.
     */
    public boolean joinWrappedLines = false;

    /**
     * Indents wrapped lines inside parentheses by the block indent instead
     * of aligning them after the open paren.
     */
    public boolean skipFormatting = false;

    /**
     * Indents the continuation lines of a statement one level deeper.
     */
    public boolean indentUnbracedBody = true;

    /**
     * Indents wrapped lines inside the parentheses of for, while, if and do
     * one more level.
     */
    public boolean alignContinuation = false;

    /**
     * Indents wrapped lines inside other parentheses one more level.
     */
    public boolean indentBracedBody = true;

    /**
     * Lets reindentLines move braces, joining or splitting as chosen by rangeOnly.
     */
    public boolean moveTrailingBrace = false;
    /**
     * When moving braces, joins a lonely opening brace to the previous line
     * instead of putting braces on lines of their own.
     */
    public boolean rangeOnly = false;

    /**
     * Width of one block level, copied from the editor's tab width at the start of each scan.
     */
    private int blockIndent;
    /**
     * Kind of the current token from nextToken: 0 line end, 1 '}', 2 '{', 3 ')', 4 '(', 5 ';', 6
     * if, 7 while, 8 else, 9 do, 10 for, 11 case, 12 default, 13 ':', 14 ',', 16 other text.
     */
    private int tokenKind;
    /**
     * Line and start column of the current token; for a line end, the line just finished and the
     * column where it ended.
     */
    private int tokenLine;
    private int tokenColumn;
    /**
     * Where the next nextToken call starts reading; may pass the last line, where only line ends
     * are produced.
     */
    private int scanLine;
    private int scanColumn;
    /**
     * Lines setIndent may change; rangeEnd also ends every scanning loop once tokenLine passes it.
     */
    private int rangeStart;
    private int rangeEnd;
    /**
     * Highest line handled by setIndent in the current pass, -1 at the start of each.
     */
    private int lastIndentedLine;
    /**
     * Editor whose buffer is read and edited, set by initScan and reindentLines before the
     * scanning and brace helpers use it.
     */
    private CodeEditor document;
}
