/**
	Code-smart indentation and reformatting. Indents code lines based on
	brace level and does simple formatting.
  */

public class CodeIndenter implements Handler
{
	// user-settable preferences for this formatter
	public boolean enabled = true;
	public boolean closeBraceOnOwnLine = false;
	public boolean indentCaseBodies = true;
	public boolean keepLineComments = false;
	public boolean preserveLineBreaks = false;
	public boolean singleLineBlocks = false;
	public boolean indentNestedStatements = true;
	public boolean indentWrappedLines = false;
	public boolean alignContinuation = true;
	public boolean joinBraceLines = false;
	public boolean useNewFormatter = false;

	// internal state for the formatting engine
	private int indentUnit;
	/**
	 * tokenType, tokenLine and tokenColumn describe the current token; scanLine and scanColumn are
	 * where nextToken resumes.
	 */
	private int tokenType;
	private int tokenLine;
	private int tokenColumn;
	private int scanLine;
	private int scanColumn;
	private int startLine;
	private int endLine;
	/**
	 * This is the highest line already indented in the current pass, or -1 before the first.
	 */
	private int lastFormattedLine;
	/**
	 * It is set by reindentLines and beginFormat. Every helper reads the editor through it, so
	 * none may run before one of those.
	 */
	private CodeEditor document;

	/**
	  Compute the indent level for the given line based on the previous
	  line's indent and syntax.
	 */

	public int indentLine(CodeEditor document, int line) {
		// code lines are re-indented, all others copy the previous indent
		if(enabled) {
			// The line is reformatted only when column 0 has document type 9 to 17. The value
			// returned is the count of leading whitespace characters, usable as a caret offset.
			switch(Math.abs(document.getDocument().findIndex(0, line))) {
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
					// do re-indent on the line to make it look right
					reindentLines(document, line, line);
					return leadingWhitespaceWidth(line);

				default:
					return copyIndentFromPrevious(document, line);
			}
		}

		// With the indenter disabled, the previous line's indent is copied.
		return copyIndentFromPrevious(document, line);
	}

	/**
	  copyIndentFromPrevious - use line above as indentation guide.
	 */

	private int copyIndentFromPrevious(CodeEditor document, int line) {
		// This needs line >= 1. It copies the previous line's leading tabs and spaces one by one
		// to the front of this line and returns how many were copied. A whitespace-only previous
		// line is copied in full.
		int index = 0;
		LineBuffer buffer2 = document.getLineBuffer();
		for(;index < buffer2.getTokenStart(line - 1);index++) {
			switch(buffer2.charAt(index, line - 1)) {
				case '\t':
					buffer2.insertChar(index, line, '\t', document);
					continue;
				case ' ':
					buffer2.insertChar(index, line, ' ', document);
					continue;
				default:
					return index;
			}
		}
		return index;
	}

	/**
	  Given a character that has been typed, adjust the indent level
	  of the current line accordingly.
	 */

	public int onCharTyped(CodeEditor document, char character,
		int line, int offset) {
		if(enabled) {
			switch(character) {
				// offset is just past the typed character, so columns 0 to offset - 2 are the ones
				// before it.
				case '(':
				case ')':
				case '{':
				case '}':
					// only re-indent when nothing but whitespace precedes
					// the typed character
					for(int index = 0;index < offset - 1;index++) {
						switch(document.getDocument().charAt(index, line)) {
							case '\t':
							case ' ':
								continue;
							default:
								return offset;
						}
					}
					{
						// do re-indent on brace line to make it
						// look right
						int startWhitespace = document.getDocument().getTokenStart(line);
						reindentLines(document, line, line);
						int endWhitespace = document.getDocument().getTokenStart(line);
						// The caret moves by the line's length change: a line that grew from 5 to
						// 9 characters moves offset 5 to 9. The result is never below 0.
						offset = offset + endWhitespace - startWhitespace;
						return ((offset < 0) ? 0:offset);
					}
				case '*':
					// A '*' triggers re-indenting only when the character before offset has
					// document type 15 to 17.
					switch(Math.abs(document.getDocument().findIndex(
						offset - 1, line))) {
						case 15:
						case 16:
						case 17:
							{
								// do re-indent on star comment line
								int startWhitespace = document.getDocument().getTokenStart(line);
								reindentLines(document, line, line);
								int endWhitespace = document.getDocument().getTokenStart(line);

								offset = offset + endWhitespace - startWhitespace;
								return ((offset < 0) ? 0:offset);
							}
					}
					break;
			}

			// do re-indent on identifier below brace
			if(Character.isJavaIdentifierPart(character)) {
				// For a word character, the line is re-indented only if everything from the first
				// non-blank up to the typed character has document type 10. A line of only blanks
				// is left alone.
				for(int index = 0;index < offset - 1;index++) {
					switch(document.getDocument().charAt(index, line)) {
						case '\t':
						case ' ':
							continue;
						default:
							for(;index < offset - 1;index++) {
								if(Math.abs(document.getDocument().findIndex(
									index, line)) != 10)
									return offset;
							}

							int startWhitespace = document.getDocument().getTokenStart(line);
							reindentLines(document, line, line);
							int endWhitespace = document.getDocument().getTokenStart(line);

							offset = offset + endWhitespace - startWhitespace;
							return ((offset < 0) ? 0:offset);
					}
				}
			}
		}

		return offset;
	}

	/**
	  Called prior to inserting a new line into the document to
	  compute the indent level for the newly inserted line.
	 */

	public int getLineIndent(CodeEditor document, int line) {
		if(enabled) {
			int desiredIndent;
			// The current line is re-indented first, and the editor's indent is shifted by the
			// change in that line's length.
			desiredIndent = document.getIndent();
			int startWhitespace = document.getDocument().getTokenStart(line);
			reindentLines(document, line, line);
			int endWhitespace = document.getDocument().getTokenStart(line);
			return ((desiredIndent + endWhitespace - startWhitespace < 0) ?
				0:desiredIndent + endWhitespace - startWhitespace);
		}
		else {
			return document.getIndent();
		}
	}

	/**
	 * Reformat a range of lines of code.  Looks for C/C++-syntax braces and
	 * indentation levels.
	 */
	public void reindentLines(CodeEditor document, int startLine, int endLine) {
		// This is set first because the helpers below read the editor through this field, not
		// through a parameter.
		this.document = document;
		if(useNewFormatter) {
			beginFormat(document, startLine, endLine);
			if(joinBraceLines) {
				// Lines are visited from the bottom up, so joining or splitting a line does not
				// shift the numbers of lines still to be visited.
				for(int i = endLine;i >= startLine;i--) {
					if(!hasStatementTokens(i) && isOpenBraceOnlyLine(i))
						splitBraceLine(i);
				}
			}
		} else {
			// Each split adds one line, so the range handed to the formatter is extended by the
			// count.
			int addedLines = 0;
			if(joinBraceLines) {
				for(int i = endLine;i >= startLine;i--) {
					if(!hasStatementTokens(i) && isBraceAtLineStart(i)) {
						addedLines++;
						joinOpenBrace(i);
					}
					if(!hasStatementTokens(i) && isCloseBraceFollowedByCode(i)) {
						addedLines++;
						moveCloseBraceLine(i);
					}
				}
			}
			beginFormat(document, startLine, endLine + addedLines);
		}
	}

	// break the line right before its {
	private void joinOpenBrace(int line) {
		int bracePos = findOpenBrace(line);
		document.getLineBuffer().splitLine(bracePos, line, document);
	}

	// split a line containing a close brace at the start and some code
	// after it, leaving the code on its own line
	private void moveCloseBraceLine(int line) {
		int bracePos = findCloseBrace(line);
		document.getLineBuffer().splitLine(bracePos + 1, line, document);
	}

	// return true if the entire line contains a { bracket and rest is whitespace
	private boolean isOpenBraceOnlyLine(int line) {
		int bracePos = findOpenBrace(line);
		if(bracePos == -1)
			return false;
		int dsize = this.document.getLineBuffer().getTokenStart(line);
		int i;
		for(i = 0;i < bracePos;i++) {
			switch(document.getDocument().charAt(i, line)) {
				case ' ': case '\t':
					break;
				default:
					return false;
			}
		}
		for(i = bracePos + 1;i < dsize;i++) {
			switch(document.getDocument().charAt(i, line)) {
				case ' ': case '\t':
					break;
				default:
					return false;
			}
		}
		return true;
	}

	// return true if there is code before the { bracket and only whitespace after
	private boolean isBraceAtLineStart(int line) {
		if(isOpenBraceOnlyLine(line))
			return false;
		int bracePos = findOpenBrace(line);
		if(bracePos == -1)
			return false;
		int dsize = this.document.getLineBuffer().getTokenStart(line);
		int i;
		for(i = bracePos + 1;i < dsize;i++) {
			switch(document.getDocument().charAt(i, line)) {
				case ' ': case '\t':
					break;
				default:
					return false;
			}
		}
		return true;
	}

	// return true if there is a } bracket and some code after
	private boolean isCloseBraceFollowedByCode(int line) {
		int bracePos = findCloseBrace(line);
		if(bracePos == -1)
			return false;
		int i;
		for(i = 0;i < bracePos;i++) {
			switch(document.getDocument().charAt(i, line)) {
				case ' ': case '\t':
					break;
				default:
					return false;
			}
		}
		int bsize = document.getLineBuffer().getTokenStart(line);
		for(i = bracePos+1; i < bsize; i++) {
			switch(document.getDocument().charAt(i, line)) {
				case ' ': case '\t':
					break;
				default:
					// Only a character of type 10 after the '}' counts as code; other non-blank
					// text does not.
					if(document.getLineBuffer().findIndex(i, line) == 10)
						return true;
					break;
			}
		}
		return false;
	}

	private int findOpenBrace(int line) {
		int size = document.getLineBuffer().getTokenStart(line);
		if(size == 0)
			return -1;
		int i;

		// The search runs from the end, so the last structural '{' on the line is found. It
		// returns -1 for an empty line or when there is none.
		for(i = size - 1; i >= 0; i--) {
			if(document.getDocument().charAt(i, line) == '{' &&
				document.getLineBuffer().findIndex(i, line) == 13)
				break;
		}
		return ((i < 0)?-1:i);
	}

	private int findCloseBrace(int line) {
		int size = document.getLineBuffer().getTokenStart(line);
		if(size == 0)
			return -1;
		int i;
		// This finds the first structural '}' on the line, or -1.
		for(i = 0; i < size; i++) {
			if(document.getDocument().charAt(i, line) == '}' &&
				document.getLineBuffer().findIndex(i, line) == 13)
				break;
		}
		return ((i < size)?i:-1);
	}

	// true if the line holds a token of type 1-8 or 18-20
	private boolean hasStatementTokens(int line) {
		int dsize = document.getDocument().getTokenStart(line);
		int i;
		for(i = 0;i < dsize;i++) {
			switch(document.getDocument().findIndex(i, line)) {
			default:
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 18:
			case 19:
			case 20:
				return true;
			}
		}
		return false;
	}

	private void splitBraceLine(int line) {
		// Line 0 has no line above to join onto.
		if(line == 0) return;
		int dsize = document.getDocument().getTokenStart(line-1);
		if(dsize > 0) {
			switch(document.getDocument().findIndex(dsize - 1, line - 1)) {
				case 15:
				case 16:
				case 17:
					// leave the line alone when the previous line ends
					// with one of these tokens
					return;
			}
		}
		// isOpenBraceOnlyLine ensures only blanks precede the '{'. Deleting them and inserting one
		// space leaves " {" to be joined onto the line above.
		int bracePos = findOpenBrace(line);
		document.getLineBuffer().deleteChars(0, line, bracePos, document);
		document.getLineBuffer().insertChar(0, line, ' ', document);
		document.getLineBuffer().joinLine(line - 1, document);
	}

	/**
	 * Reformat a range of lines of code.  Looks for C/C++ syntax braces and
	 * indentation levels.
	 */
	private void beginFormat(CodeEditor textArea, int startLine, int endLine) {
		if(!enabled)
			return;

		// The range is clamped to the document; an endLine past the last line becomes the last
		// line.
		if(startLine < 0) startLine = 0;
		if(endLine >= textArea.getDocument().getLineCount())
			endLine = textArea.getDocument().getLineCount() - 1;

		document = textArea;
		indentUnit = textArea.getTabWidth();
		this.startLine = startLine;
		this.endLine = endLine;
		// This reset lets every line in the range be indented again in this pass.
		lastFormattedLine = -1;

		// search backwards from startLine for a close brace
		// outside of parentheses
		TextPosition brace = findEnclosingBrace(startLine, 0);

		// if a brace is found, begin scanning right after it
		if(brace != null) {
			// Scanning starts after the nearest enclosing '}' rather than at startLine, so the
			// nesting is rebuilt from the code above. applyIndent ignores lines before startLine,
			// so those lines are read but not edited.
			scanLine = brace.getLine();
			scanColumn = brace.getColumn();
			nextToken();
			// The indent of the line holding the '}' becomes the indent of the code after it.
			formatLoop(computeRegionIndent(brace));
		// else we are formatting the top of the file, begin scanning at 0,0
		} else {
			scanLine = 0;
			scanColumn = 0;
			nextToken();
			// With no '}' above, formatting starts at the top of the document, and top-level lines
			// get no indent.
			formatLoop(0);
		}
	}

	/**
	 * Formats a brace block.
	 */
	private void reformatFrom(int indent) {
		// The '{' line keeps the statement's indent, the body goes one unit deeper, and the
		// matching '}' returns to the statement's indent.
		if(this.tokenType == 2) {
			applyIndent(indent);
			nextToken();
		}

		formatLoop(indent + indentUnit);
		if(this.tokenType == 1)
			nextToken();
	}

	/**
	 * Main format loop.
	 * @param indent the current indent level
	 */
	private void formatLoop(int indent) {
	// The loop runs until a '}' or the first line end past endLine. At the top level a '}' ends
	// the whole pass.
	loop:
		for(;;) {
			switch(this.tokenType) {
			default:
				applyIndent(indent);
				formatBlock(indent);
				break;

			case 11:
			case 12:
				// With indentCaseBodies set, the label stays at the block indent and its
				// statements go one unit deeper. Without it, the label moves one unit left and the
				// statements stay at the block indent.
				if(this.indentCaseBodies) {
					applyIndent(indent);
					formatStatement(indent + indentUnit);
				}
				else {
					applyIndent(indent - indentUnit);
					formatStatement(indent);
				}
				break;

			case 1:
				// A closing brace sits one unit left of the block body. It is not consumed here;
				// reformatFrom does that.
				applyIndent(indent - indentUnit);
				break loop;

			case 0:
				applyIndent(indent);
				nextToken();
				if(this.tokenLine > this.endLine)
					break loop;
				break;
			}
		}
	}

	/**
	 * Formats the statements following a case or default label.
	 */
	private void formatStatement(int indent) {
		nextToken();

		// skip the rest of the label up to its :
		while(this.tokenType == 3 ||
			this.tokenType == 4 ||
			this.tokenType == 14 ||
			this.tokenType == 16) {
			nextToken();
		}
		if(this.tokenType == 13)
			nextToken();

	// A label's statements end at '}' or at the next case or default label, which are left for the
	// caller.
	loop:
		for(;;) {
			switch(this.tokenType) {
			case 1:
			case 11:
			case 12:
				break loop;
			case 0:
				applyIndent(indent);
				nextToken();
				if(this.tokenLine > this.endLine)
					break loop;
				break;
			default:
				applyIndent(indent);
				formatBlock(indent);
				break;
			}
		}
	}

	/**
	 * Formats a subroutine/statement header for a brace
	 * block, or for a non-brace statement.
	 * @param indent The current indent level
	 */
	private void formatBlock(int indent) {
		// This consumes one statement. It returns after ';', a brace block or a nested if, while,
		// do or for, or on a token that ends the enclosing block, which it leaves unconsumed.
		for(;;) {
			switch(this.tokenType) {
			default:
				break;

			case 2:
				applyIndent(indent);
				reformatFrom(indent);
				return;

			case 3:
			case 8:
			case 13:
			case 14:
			case 16:
				applyIndent(indent);
				nextToken();
				break;

			case 4:
				// When '(' is the last token on its line, its contents stay at the statement
				// indent; otherwise they go one unit deeper.
				if(peekNextIsEnd())
				{
					applyIndent(indent);
					formatStatementBody(indent, false, false);
				}
				else
				{
					applyIndent(indent + indentUnit);
					formatStatementBody(indent + indentUnit, false, false);
				}
				break;
			case 6:
				applyIndent(indent);
				formatIf(indent);
				return;

			case 7:
				applyIndent(indent);
				formatWhile(indent);
				return;
			case 9:
				applyIndent(indent);
				formatDo(indent);
				return;

			case 10:
				applyIndent(indent);
				formatFor(indent);
				return;

			case 5:
				applyIndent(indent);
				nextToken();
				return;

			case 11:
			case 12:
			case 1:
				// end of block!
				return;

			case 0:
				applyIndent(indent);
				nextToken();
				if(this.tokenLine > this.endLine)
					return;

				// With indentNestedStatements off, a line end does not change the indent of the
				// following lines.
				if(!this.indentNestedStatements)
					break;

				// continuation lines of the statement get one extra level
				for(;;) {
					switch(this.tokenType) {
					case 0:
						applyIndent(indent + indentUnit);
						nextToken();
						if(this.tokenLine > this.endLine)
							return;
						break;

					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
						// A keyword after a line break starts a new statement, so the caller
						// handles it at its own indent.
						return;

					case 2:
						applyIndent(indent);
						reformatFrom(indent);
						return;

					case 4:
						if(peekNextIsEnd()) {
							applyIndent(indent);
							formatStatementBody(indent, false, false);
						}
						else {
							applyIndent(indent + indentUnit);
							formatStatementBody(
								indent + indentUnit, false, false);
						}
						break;

					case 5:
						applyIndent(indent + indentUnit);
						nextToken();
						return;

					case 3:
					case 13:
					case 14:
					case 16:
						applyIndent(indent + indentUnit);
						nextToken();
						break;

					// end of block
					case 11:
					case 12:
					case 1:
						return;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Formats a for statement.
	 */
	private void formatFor(int indent) {
		nextToken();

	loop:
		for(;;) {
			switch(this.tokenType) {
			default:
				return;

			case 0:
				applyIndent(indent + indentUnit);
				nextToken();
				if(this.tokenLine > this.endLine)
					return;
				break;

			case 4:
				// forStatement lets the ';' separators inside the header continue instead of
				// ending the parenthesis.
				formatStatementBody(indent, true , false);
				break loop;
			}
		}

		for(;;) {
			switch(this.tokenType) {
			case 0:
				applyIndent(indent + indentUnit);
				nextToken();
				if(this.tokenLine > this.endLine)
					return;
				break;

			case 2:
				reformatFrom(indent);
				return;

			default:
				formatBlock(indent + indentUnit);
				return;
			}
		}
	}

	/**
	 * Formats a do/while statement.
	 */
	private void formatDo(int indent) {
		nextToken();

	loop:
		for(;;) {

			switch(this.tokenType) {
			case 0:
				applyIndent(indent + indentUnit);
				nextToken();
				if(this.tokenLine > this.endLine)
					return;
				break;

			case 2:
				reformatFrom(indent);
				break loop;

			default:
				formatBlock(indent + indentUnit);
				break loop;
			}
		}

	// After the body, only a while keyword continues the statement; anything else ends it.
	loop2:
		for(;;) {
			// while
			switch(this.tokenType) {
			default:
				return;

			case 0:
				applyIndent(indent + indentUnit);
				nextToken();
				if(this.tokenLine > this.endLine)
					return;
				break;

			case 7:
				break loop2;
			}
		}

		applyIndent(indent);
		nextToken();
	loop3:
		for(;;) {
			switch(this.tokenType) {
			default:
				return;

			case 0:
				applyIndent(indent + indentUnit);
				nextToken();
				if(this.tokenLine > this.endLine)
					return;
				break;

			case 4:
				formatStatementBody(indent, false, true);
				break loop3;
			}
		}

		for(;;) {
			// closing semicolon
			switch(this.tokenType) {
			default:
				return;

			case 0:
				applyIndent(indent + indentUnit);
				nextToken();
				if(this.tokenLine > this.endLine)
					return;
				break;

			case 5:
				applyIndent(indent + indentUnit);
				nextToken();
				return;
			}
		}
	}

	/**
	 * Formats a while statement.
	 */
	private void formatWhile(int indent) {
		nextToken();

	loop:
		for(;;) {
			switch(this.tokenType) {
			default:
				return;

			case 0:
				applyIndent(indent + indentUnit);
				nextToken();
				if(this.tokenLine > this.endLine)
					return;
				break;

			case 4:
				formatStatementBody(indent, false, true);
				break loop;
			}
		}

		for(;;) {
			switch(this.tokenType) {
			case 0:
				applyIndent(indent + indentUnit);
				nextToken();
				if(this.tokenLine > this.endLine)
					return;
				break;

			case 2:
				reformatFrom(indent);
				return;

			default:
				formatBlock(indent + indentUnit);
				return;
			}
		}
	}

	/**
	 * Formats an if statement.
	 */
	private void formatIf(int indent) {
		nextToken();

	loop:
		for(;;) {
			switch(this.tokenType) {
			default:
				return;

			case 0:
				applyIndent(indent + indentUnit);
				nextToken();
				if(this.tokenLine > this.endLine)
					return;
				break;

			case 4:
				formatStatementBody(indent, false, true);
				break loop;
			}
		}

	// Line ends between the condition and the body are skipped, and those lines go one unit
	// deeper.
	loop2:
		for(;;) {
			switch(this.tokenType) {
			default:
				break loop2;

			case 0:
				applyIndent(indent + indentUnit);
				nextToken();
				if(this.tokenLine > this.endLine)
					return;
				break;
			}
		}

		// A '{' body keeps the if's indent; a single statement goes one unit deeper.
		if(this.tokenType == 2)
			reformatFrom(indent);
		else {
			formatBlock(indent + indentUnit);
		}

		// peekIsElse looks past line ends without consuming them, so an if without an else leaves
		// the scan where it was.
		if(!peekIsElse())
			return;

		// skip to the else
	loop3:
		for(;;) {
			switch(this.tokenType) {
			default:
				return;

			case 0:
				applyIndent(indent + indentUnit);
				nextToken();
				if(this.tokenLine > this.endLine)
					return;
				break;

			case 8:
				break loop3;
			}
		}

		applyIndent(indent);
		nextToken();

		// For "else if", the chained if keeps the if's indent, or goes one unit deeper when
		// closeBraceOnOwnLine is set.
		if(this.tokenType == 6) {
			if(this.closeBraceOnOwnLine)
				formatBlock(indent + indentUnit);
			else
				formatBlock(indent);
			return;
		}

		for(;;) {
			switch(this.tokenType) {
			case 0:
				applyIndent(indent + indentUnit);
				nextToken();
				if(this.tokenLine > this.endLine)
					return;
				break;

			case 2:
				reformatFrom(indent);
				return;

			default:
				formatBlock(indent + indentUnit);
				return;
			}
		}
	}

	/**
	 * Formats a parenthesized expression starting at the current ( token.
	 */
	private void formatStatementBody(int indent, boolean forStatement,
		boolean doWhileWhile) {
		if(this.tokenType != 4)
			return;
		int baseIndent;
		applyIndent(indent);

		// baseIndent is the visual column of '('. Aligned continuation lines go one column to its
		// right, so '(' at column 4 puts them at column 5.
		baseIndent = computeColumn(this.tokenLine,
			this.tokenColumn);

		nextToken();

		// Alignment under '(' needs singleLineBlocks off, plus either preserveLineBreaks or code
		// following '(' on its line. Otherwise continuation lines are indented one unit from the
		// statement.
		if(!this.singleLineBlocks &&
			(this.preserveLineBreaks || this.tokenType != 0)) {
			// continuation lines are aligned after the opening parenthesis
		alignLoop:
			for(;;) {
				while(this.tokenType == 0) {
					applyIndent(baseIndent + 1);
					if(this.tokenLine > this.endLine)
						return;
					nextToken();
				}

				for(;;) {
					switch(this.tokenType) {
					default:
						return;

					case 0:
						applyIndent(baseIndent + 1);
						nextToken();
						if(this.tokenLine > this.endLine)
							return;
						// This parses as (doWhileWhile || forStatement) ? indentWrappedLines :
						// alignContinuation. The if, while, do-while and for headers use
						// indentWrappedLines, and nested parentheses use alignContinuation. When
						// the chosen flag is set, lines after a wrap get one more unit.
						if(doWhileWhile || forStatement
							?this.indentWrappedLines:this.alignContinuation)
						{
							for(;;) {
								switch(this.tokenType) {
								default:
									return;

								case 0:
									applyIndent(baseIndent + 1 + indentUnit);
									nextToken();
									if(this.tokenLine > this.endLine)
										return;
									break;

								case 4:
									applyIndent(baseIndent + 1 + indentUnit);
									formatStatementBody(baseIndent + 1 +
										indentUnit, false, false);
									break;

								case 2:
									applyIndent(baseIndent + 1);
									reformatFrom(indent + indentUnit);
									break;

								case 13:
								case 16:
									applyIndent(baseIndent + 1 + indentUnit);
									nextToken();
									break;

								// Outside a for header a ';' ends the expression. Inside one, the
								// next clause restarts alignment.
								case 5:
									if(!forStatement)
										return;
									applyIndent(indent + indentUnit);
									nextToken();
									continue alignLoop;

								case 14:
									applyIndent(baseIndent + 1 + indentUnit);
									nextToken();
									continue alignLoop;

								case 3:
									// A ')' puts its line back at baseIndent, the column of '(',
									// and ends this parenthesis.
									applyIndent(baseIndent);
									nextToken();
									return;
								}
							}
						}
						break;

					case 4:
						if(peekNextIsEnd()) {
							applyIndent(baseIndent + 1);
							formatStatementBody(baseIndent + 1, false, false);
						}
						else {
							applyIndent(baseIndent + 1 + indentUnit);
							formatStatementBody(baseIndent + 1 + indentUnit,
								false, false);
						}
						break;

					case 2:
						applyIndent(baseIndent + 1);
						reformatFrom(indent + indentUnit);
						break;

					case 13:
					case 16:
						applyIndent(baseIndent + 1);
						nextToken();
						break;

					case 5:
						if(!forStatement)
							return;

						applyIndent(indent + indentUnit);
						nextToken();
						break;

					case 14:
						applyIndent(baseIndent + 1);
						nextToken();
						while(this.tokenType == 0) {
							applyIndent(baseIndent + 1);
							if(this.tokenLine > this.endLine)
								return;
							nextToken();
						}
						break;

					case 3:
						applyIndent(baseIndent);
						nextToken();
						return;
					}
				}
			}
		} else {
			// continuation lines are indented relative to the statement
		multiLoop:
			for(;;) {
				while(this.tokenType == 0) {
					applyIndent(indent + indentUnit);
					nextToken();
					if(this.tokenLine > this.endLine)
						return;
				}

				for(;;) {
					switch(this.tokenType) {
					default:
						return;

					case 0:
						applyIndent(indent + indentUnit);
						nextToken();
						if(this.tokenLine > this.endLine)
							return;
						if(doWhileWhile || forStatement
							?this.indentWrappedLines:this.alignContinuation)
						{
							for(;;) {
								switch(this.tokenType) {
								default:
									return;

								case 0:
									// In this mode a second wrap goes two units past the
									// statement.
									applyIndent(indent + (indentUnit + indentUnit));
									nextToken();
									if(this.tokenLine > this.endLine)
										return;
									break;

								case 4:
									applyIndent(indent + indentUnit);
									formatStatementBody(indent + indentUnit, false, false);
									break;

								case 2:
									applyIndent(indent + indentUnit);
									reformatFrom(indent+indentUnit);
									break;

								case 13:
								case 16:
									applyIndent(indent + (indentUnit+indentUnit));
									nextToken();
									break;

								case 5:
									if(!forStatement)
										return;

									applyIndent(indent + indentUnit);
									nextToken();
									continue multiLoop;

								case 14:
									applyIndent(indent + (indentUnit+indentUnit));
									nextToken();
									continue multiLoop;

								case 3:
									applyIndent(indent);
									nextToken();
									return;
								}
							}
						}
						break;

					case 4:
						if(peekNextIsEnd()) {
							applyIndent(baseIndent);
							formatStatementBody(baseIndent, false, false);
						}
						else {
							applyIndent(baseIndent + indentUnit);
							formatStatementBody(baseIndent + indentUnit,
								false, false);
						}
						break;

					case 2:
						applyIndent(indent + indentUnit);
						reformatFrom(indent + indentUnit);
						break;

					case 13:
					case 16:
						applyIndent(indent + indentUnit);
						nextToken();
						break;

					case 5:
						if(!forStatement)
							return;

						applyIndent(indent + indentUnit);
						nextToken();
						break;

					case 14:
						applyIndent(indent + indentUnit);
						nextToken();
						while(this.tokenType == 0)
						{
							applyIndent(indent + indentUnit);
							if(this.tokenLine > this.endLine)
								return;
							nextToken();
						}
						break;

					case 3:
						applyIndent(indent);
						nextToken();
						return;
					}
				}
			}
		}
	}

	/**
	 * Grabs the next token.
	 */
	private void nextToken()
	{
scanLoop:
		for(;;)
		{
			// end of line or end of document
			if(this.scanLine >= this.document.getDocument().getLineCount() ||
				this.scanColumn >= this.document.getDocument().getTokenStart(this.scanLine))
			{
				// A line end, or any position past the last line, yields token 0 and moves the
				// scan to the next line. Past the end, tokenLine keeps growing, and the callers'
				// "tokenLine > endLine" checks rely on that to stop.
				this.tokenLine = this.scanLine;
				this.tokenColumn = this.scanColumn;
				this.scanLine++;
				this.scanColumn = 0;
				this.tokenType = 0;
				return;
			}

			// charAtPosition maps every character outside document types 9 to 18 to a space, so
			// such text is skipped here like whitespace.
			switch(charAtPosition(scanColumn,scanLine))
			{
			case '\t':
			case ' ':
				this.scanColumn++;
				continue scanLoop;

			// keywords
			case 'i':
			case 'f':
			case 'w':
			case 'e':
			case 'c':
			case 'd':
				this.tokenLine = this.scanLine;
				this.tokenColumn = this.scanColumn;

				// A keyword candidate counts only with document type 10. Types 15 to 17 are
				// skipped one character at a time, and any other type becomes plain text.
				switch(Math.abs(document.getDocument().findIndex(this.scanColumn,this.scanLine)))
				{
				case 15:
				case 16:
				case 17:
					this.scanColumn++;
					continue scanLoop;
				case 10:
					StringBuffer keywordBuf = new StringBuffer();
					do
					{
						keywordBuf.append(charAtPosition(this.scanColumn,
							this.scanLine));
						this.scanColumn++;
					}
					while(this.scanColumn < this.document.getDocument().getTokenStart(this.scanLine)
						&& Character.isJavaIdentifierPart(
						charAtPosition(this.scanColumn,this.scanLine)));
					String keyword = keywordBuf.toString();
					// The codes are 6 if, 9 do, 7 while, 10 for, 8 else, 11 case and 12 default. A
					// word matches only when it equals the keyword.
					if(keyword.equals("if"))
						this.tokenType = 6;
					else if(keyword.equals("do"))
						this.tokenType = 9;
					else if(keyword.equals("while"))
						this.tokenType = 7;
					else if(keyword.equals("for"))
						this.tokenType = 10;
					else if(keyword.equals("else"))
						this.tokenType = 8;
					else if(keyword.equals("case"))
						this.tokenType = 11;
					else if(keyword.equals("default"))
						this.tokenType = 12;
					else
						break scanLoop;
					return;
				default:
					break scanLoop;
				}
			case '(':
			{
				int tt = Math.abs(document.getDocument().findIndex(this.scanColumn,this.scanLine));
				this.tokenLine = this.scanLine;
				this.tokenColumn = this.scanColumn;
				this.scanColumn++;
				// Punctuation is structural only with document type 13; otherwise it is stepped
				// over and scanning continues. The codes are 4 '(', 2 '{', 3 ')', 14 ',', 5 ';',
				// 13 ':' and 1 '}'.
				if(tt != 13)
					continue scanLoop;
				this.tokenType = 4;
				return;
			}
			case '{':
			{
				int tt = Math.abs(document.getDocument().findIndex(this.scanColumn,this.scanLine));
				this.tokenLine = this.scanLine;
				this.tokenColumn = this.scanColumn;
				this.scanColumn++;
				if(tt != 13)
					continue scanLoop;
				this.tokenType = 2;
				return;
			}
			case ')':
			{
				int tt = Math.abs(document.getDocument().findIndex(this.scanColumn,this.scanLine));
				this.tokenLine = this.scanLine;
				this.tokenColumn = this.scanColumn;
				this.scanColumn++;
				if(tt != 13)
					continue scanLoop;
				this.tokenType = 3;
				return;
			}
			case ',':
			{
				int tt = Math.abs(document.getDocument().findIndex(this.scanColumn,this.scanLine));
				this.tokenLine = this.scanLine;
				this.tokenColumn = this.scanColumn;
				this.scanColumn++;
				if(tt != 13)
					continue scanLoop;
				this.tokenType = 14;
				return;
			}
			case ';':
			{
				int tt = Math.abs(document.getDocument().findIndex(this.scanColumn,this.scanLine));
				this.tokenLine = this.scanLine;
				this.tokenColumn = this.scanColumn;
				this.scanColumn++;
				// A ';' is also accepted with document type 18.
				if(tt != 13 && tt != 18)
					continue scanLoop;
				this.tokenType = 5;
				return;
			}
			case ':':
			{
				int tt = Math.abs(document.getDocument().findIndex(this.scanColumn,this.scanLine));
				this.tokenLine = this.scanLine;
				this.tokenColumn = this.scanColumn;
				this.scanColumn++;
				// A ':' needs document type 12, unlike the other punctuation.
				if(tt != 12)
					continue scanLoop;
				this.tokenType = 13;
				return;
			}
			case '}':
			{
				int tt = Math.abs(document.getDocument().findIndex(this.scanColumn,this.scanLine));
				this.tokenLine = this.scanLine;
				this.tokenColumn = this.scanColumn;
				this.scanColumn++;
				if(tt != 13)
					continue scanLoop;
				this.tokenType = 1;
				return;
			}
			default:
				switch(Math.abs(document.getDocument().findIndex(this.scanColumn,
					this.scanLine))) {
				case 15:
				case 16:
				case 17:
					this.scanColumn++;
					continue scanLoop;
				}

				this.tokenLine = this.scanLine;
				this.tokenColumn = this.scanColumn;
				break scanLoop;
			}
		}
		// any other text runs up to the next structural token
		this.tokenType = 16;
	// Anything else is token 16. It runs up to a character that would start another token, leaving
	// that character for the next call.
	textLoop:
		while(this.scanColumn < this.document.getDocument().getTokenStart(this.scanLine))
		{
			switch(charAtPosition(this.scanColumn,this.scanLine))
			{
			case 'i':
			case 'f':
			case 'w':
			case 'e':
			case 'c':
			case 'd':
				switch(Math.abs(document.getDocument().findIndex(this.scanColumn,
					this.scanLine))) {
				case 10:
					break textLoop;
				}
				break;
			case '(':
			case ')':
			case '{':
			case '}':
			case ',':
			case ';':
				switch(Math.abs(document.getDocument().findIndex(this.scanColumn,
					this.scanLine))) {
				case 13:
					break textLoop;
				}
				break;
			case ':':
				switch(Math.abs(document.getDocument().findIndex(this.scanColumn,
					this.scanLine))) {
				case 12:
					break textLoop;
				}
				break;
			}
			this.scanColumn++;
		}
	}

	/**
	 * Peeks past line ends at the next token, checking if it is an else.
	 */
	private boolean peekIsElse()
	{
		// Every field that nextToken changes is saved here and restored below. A new scanner field
		// must be added to both peek methods, or peeking will move the scan.
		int oldScanColumn = this.scanColumn;
		int oldScanLine = this.scanLine;
		int oldTokenColumn = this.tokenColumn;
		int oldTokenLine = this.tokenLine;
		int oldTokenType = this.tokenType;

		// Only line ends are skipped. The line-count bound ends the loop, because past the
		// document nextToken keeps returning line ends with a growing tokenLine.
		while(this.tokenType == 0
			&& this.tokenLine <= this.document.getDocument().getLineCount())
		{
			nextToken();
		}

		boolean retVal = (this.tokenType == 8);

		this.tokenType = oldTokenType;
		this.scanColumn = oldScanColumn;
		this.scanLine = oldScanLine;
		this.tokenColumn = oldTokenColumn;
		this.tokenLine = oldTokenLine;
		return retVal;
	}

	/**
	 * Peeks at the next token, checking if it is a line end.
	 */
	private boolean peekNextIsEnd()
	{
		int oldScanColumn = this.scanColumn;
		int oldScanLine = this.scanLine;
		int oldTokenColumn = this.tokenColumn;
		int oldTokenLine = this.tokenLine;
		int oldTokenType = this.tokenType;

		nextToken();

		boolean retVal = (this.tokenType == 0);

		this.tokenType = oldTokenType;
		this.scanColumn = oldScanColumn;
		this.scanLine = oldScanLine;
		this.tokenColumn = oldTokenColumn;
		this.tokenLine = oldTokenLine;
		return retVal;
	}

	/**
	  @return TextPosition just after the nearest } before the given
		position that is outside of parentheses. Null if there is none.
	 */

	private TextPosition findEnclosingBrace(int startLine, int startColumn) {
		int token = 0;
		// Starting at column -1 makes the search begin at the end of the previous line, so the
		// start line itself is never examined.
		int x = startColumn - 1;
		int y = startLine;
		for(;;) {
			while(x < 0) {
				y--;
				if(y < 0)
					return null;
				x = this.document.getDocument().getTokenStart(y) - 1;
			}

			switch(charAtPosition(x, y)) {
			case '(':
				switch(Math.abs(document.getDocument().findIndex(x, y))) {
				case 13:
					if(token > 0)
						token--;
					break;
				}
				break;
			// Scanning backwards, ')' opens a nesting level and '(' closes one, never going below
			// zero. A '}' counts only at level zero, so one between a matching '(' and ')' is
			// passed over.
			case ')':
				switch(Math.abs(document.getDocument().findIndex(x, y))) {
				case 13:
					token++;
					break;
				}
				break;
			case '}':
				int tt = Math.abs(document.getDocument().findIndex(x, y));
				if(token == 0) {
					switch(tt) {
					case 13:
						// The returned column is one past the '}', so scanning begins right after
						// it.
						TextPosition retVal = new TextPosition(y, x + 1);
						return retVal;
					}
				}
				break;
			}
			x--;
		}
	}

	/**
	  @return true if the line's current indent already has the given
		visual width, made of tabs followed by fewer than a tab width
		of spaces.
	 */

	private boolean isIndentAligned(int line, int indent) {

		if(line < 0){
			return true;
		}

		// leading tabs
		int column = 0;
		int visColumn = 0;
		// Canonical form is tabs, then spaces, then the first non-blank. A space before a tab
		// fails the check.
		for(;column < this.document.getDocument().getTokenStart(line); column++) {
			switch(charAtPosition(column, line)) {
				case '\t':
					// advance to the next tab stop
					visColumn = ((visColumn
						+ this.document.getTabSize())
						/ this.document
						.getTabSize())
						* this.document
						.getTabSize();
					continue;
				default:
					break;
			}
			break;
		}

		// then at most one tab width of spaces
		int numSpaces = 0;
		for(;(column < this.document.getDocument().getTokenStart(line))
			&& (numSpaces < this.document.getTabSize());
			column++) {
			switch(charAtPosition(column, line)) {
				case ' ':
					numSpaces++;
					visColumn++;
					continue;
				default:
					break;
			}
			break;
		}

		// any further tab or space means the indent is not in canonical form
		if(column < this.document.getDocument().getTokenStart(line)
			&& charAtPosition(column, line) == '\t') {
			return false;
		}
		if(column < this.document.getDocument().getTokenStart(line)
			&& charAtPosition(column, line) == ' ') {
			return false;
		}

		if(visColumn == indent) {
			return true;
		}

		return false;
	}


	/**
	  Compute the visual column at the given position on the line. This
		treats tabs correctly!
	 */
	private int computeColumn(int line, int offset) {
		if(line < 0)
			return 0;

		int retVal = 0;
		// Offsets past the line end are not counted, so the result never exceeds the line's visual
		// width.
		for(int col = 0; col < this.document.getDocument().getTokenStart(line)
			&& col < offset; col++) {
			switch(charAtPosition(col, line)) {
				case '\t':
					// A tab advances to the next multiple of the tab size. With tab size 4, a tab
					// at column 3 reaches 4, and one at column 4 reaches 8.
					retVal = ((retVal + this.document.getTabSize())
						/ this.document.getTabSize())
						* this.document.getTabSize();
					break;
				default:
					retVal++;
					break;
			}
		}

		return retVal;
	}

	/**
	  Returns the visual width of the leading whitespace on the line of
		the given position.
	 */

	private int computeRegionIndent(TextPosition regStart) {
		int line = regStart.getLine();
		if(line < 0) {
			return 0;
		}
		if(line >= this.document.getDocument().getLineCount()) {
			return 0;
		}

		int retVal = 0;
		for(int col = 0; col < this.document.getDocument().getTokenStart(line); col++) {
			// charAtPosition turns non-code characters into spaces, so they also count one column
			// each here.
			switch(charAtPosition(col, line)) {
				case ' ':
					retVal++;
					break;
				case '\t':
					// advance to the next tab stop
					retVal = ((retVal
						+ this.document.getTabSize())
						/ this.document
						.getTabSize())
						* this.document.getTabSize();
					break;
				default:
					return retVal;
			}
		}

		return retVal;
	}

	/**
	  Computes the number of whitespace characters at the beginning of
		the given line.
	 */
	private int leadingWhitespaceWidth(int line) {
		if(line < 0) {
			return 0;
		}
		if(line >= this.document.getDocument().getLineCount()) {
			return 0;
		}

		int i;
		// This counts characters, not visual columns, so one tab counts as 1. The result serves as
		// a caret offset.
		for(i = 0; i < this.document.getDocument().getTokenStart(line); i++) {
			switch(charAtPosition(i, line)) {
				case ' ':
				case '\t':
					break;
				default:
					return i;
			}
		}

		return i;
	}

	/**
	  Returns 'true' if the first token of the line is of type 15, 16 or 17
	  and does not start with '/', false otherwise.
	 */
	private boolean startsWithStarComment(int line) {
		if(this.document.getDocument().getTokenStart(line) == 0) {
			return false;
		}

		int token = Math.abs(document.getDocument().findIndex(0, line));

		if(charAtPosition(0, line) == '/') {
			return false;
		}

		switch(token) {
			case 15:
			case 16:
			case 17:
				return true;
			default:
				return false;
		}

	}

	/**
	  Return 'true' if the line begins with pairs of slashes followed by
	  a tab or the end of the line, false otherwise.
	 */
	private boolean isLineComment(int line) {

		if(this.document.getDocument().getTokenStart(line) < 2) {
			return false;
		}
		if(charAtPosition(0, line) != '/') {
			return false;
		}
		if(charAtPosition(1, line) != '/') {
			return false;
		}
		int i = 2;
		// Only a comment at column 0 can match. "//", "//\tx" and "////\tx" match; "// x" and
		// "///x" do not.
		for(;;) {
			if(i >= this.document.getDocument().getTokenStart(line)) {
				return true;
			}
			if(charAtPosition(i, line) != '/') {
				break;
			}
			i++;
			if(i >= this.document.getDocument().getTokenStart(line)) {
				return true;
			}
			if(charAtPosition(i, line) != '/') {
				return false;
			}
			i++;
		}
		if(charAtPosition(i, line) == '\t') {
			return true;
		}

		return false;
	}

	/**
	 * Applies an indent to the line of the current token. Line comments are
	 * left alone unless keepLineComments is set; lines continuing a comment
	 * get one extra space.
	 * @param extraIndent The new indent
	 */
	private void applyIndent(int extraIndent)
	{
		// do not format an already-formatted line
		if(this.tokenLine <= this.lastFormattedLine)
		{
			return;
		}
		// Only the first token seen on a line sets its indent; later tokens on the same line stop
		// at the check above. The mark is set before the range check, so lines outside
		// startLine..endLine are also passed over only once.
		this.lastFormattedLine = this.tokenLine;

		if((startLine > this.tokenLine) || (this.tokenLine > this.endLine)) {
			return;
		}

		// Only lines whose column 0 has document type 9 to 17, by absolute value, are touched.
		// Every other line keeps its whitespace.
		int startTT = Math.abs(document.getDocument().findIndex(0, this.tokenLine));

		switch(startTT)
		{
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
				// format a comment or code line
				break;
			default:
				return;
		}

		// don't indent line comments if keepLineComments is false
		if(!this.keepLineComments && isLineComment(this.tokenLine)) {
			return;
		}

		if(startsWithStarComment(this.tokenLine))
		{
			// A line starting with a type 15 to 17 token that does not begin with '/' sits one
			// column right of the computed indent.
			extraIndent += 1;
		}

		if(extraIndent < 0)
			extraIndent = 0;

		// An indent already in canonical form with the right width is left as is, so an unchanged
		// line causes no edit.
		if(isIndentAligned(this.tokenLine, extraIndent))
			return;

		int oldLineLength = this.document.getDocument().getTokenStart(this.tokenLine);

		// get rid of existing indentation
		int nonWhite;
		for(nonWhite = 0; nonWhite < this.document.getDocument().getTokenStart(this.tokenLine);)
		{
			char ch = this.document.getLineBuffer().charAt(nonWhite, this.tokenLine);
			switch(ch)
			{
				case '\t': case ' ':
					nonWhite++;
					continue;
				default:
					break;
			}
			break;
		}

		this.document.getLineBuffer().deleteChars(0, this.tokenLine, nonWhite, this.document);

		// insert tabs for whole tab widths and spaces for the rest
		int spaceCount = extraIndent % this.document.getTabSize();
		// Whole tab widths become tabs and the remainder becomes spaces. Indent 10 with tab size 4
		// gives two tabs and two spaces.
		int tabCount = extraIndent / this.document.getTabSize();

		char[] spaceChars = new char[spaceCount + tabCount];
		int spaceCharsCount = 0;

		for(int i = 0; i < tabCount; i++)
			spaceChars[spaceCharsCount++] = '\t';

		for(int i = 0; i < spaceCount; i++)
			spaceChars[spaceCharsCount++] = ' ';
		this.document.getLineBuffer().insertChars(0,this.tokenLine,spaceChars,this.document);

		// fix token offsets for the changed line length
		if(this.tokenColumn != 0)
			this.tokenColumn += (this.document.getDocument().getTokenStart(this.tokenLine) - oldLineLength);

		// The edit changed the line's length, so cached columns shift by the difference; replacing
		// 8 spaces by 2 tabs shifts them by -6. scanColumn needs this only while the scan is still
		// on the edited line.
		if(this.scanLine == this.tokenLine) {
			if(this.scanColumn != 0)
				this.scanColumn += (this.document.getDocument().getTokenStart(this.tokenLine) - oldLineLength);
		}
	}


	/**
	  Return the character at the given document position. Tokens of
	  type 18 read as ';', other non-code tokens as a space.
	*/
	private char charAtPosition(int offset, int line) {
		int tk = Math.abs(document.getDocument().findIndex(offset, line));
		switch(tk) {
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
				return this.document.getLineBuffer().charAt(offset, line);

			case 18:
				return ';';

			default:
				return ' ';
		}
	}
}
