/*
 * Reads the whole source into a character array that has a line and column for each character,
 * then turns it into a token array, then builds the tree by recursive descent. Each rule pushes
 * finished child nodes on an int stack, and node(kind, mark) folds everything pushed since mark
 * into one node. Lookahead scans token kinds without building anything (scanType, isCast, the
 * for-each test), and closeAngle rewrites a token in place to split a run of '>'. After building,
 * number gives declarations their indexes, and the tree gets the file id, stamp and mode. All
 * parsing state sits in fields, so one instance handles one parse at a time.
 */
import java.io.IOException;
import java.io.Reader;

/**
 * Parses Java source (up to the 1.5 language level) into a SyntaxTree. Every token becomes a leaf
 * and every construct a node whose children stand at fixed places, optional parts being nodes
 * without children; AccessFlags names the kinds. Syntax errors are reported to the ScreenLog and
 * repaired with stand-in tokens, so a tree always comes out. Lines and columns start at 1, the end
 * column is exclusive, and '\r' moves neither.
 */
public class JavaParser {
  /**
   * Kinds 2 to 7 are the literal kinds that tokenize assigns. Kinds from 8 up are those
   * AccessFlags.kindName names, and these constants are the ones the parser tests by name.
   */
  private static final int EOF = 0, IDENT = 1, LBRACE = 8, RBRACE = 9, LBRACKET = 10,
      RBRACKET = 11, LPAREN = 12, RPAREN = 13, SEMI = 14, COMMA = 15, DOT = 16, ASSIGN = 17,
      STAR = 19, PLUSPLUS = 22, QUESTION = 25, COLON = 26, MINUSMINUS = 28, AND = 38, LT = 44,
      GT = 48, DO = 54, IF = 55, FOR = 56, NEW = 58, TRY = 59, CASE = 61, ELSE = 63, THIS = 67,
      VOID = 69, BREAK = 70, CATCH = 71, CLASS = 72, FINAL = 75, SUPER = 78, THROW = 79,
      WHILE = 80, IMPORT = 82, RETURN = 85, STATIC = 86, SWITCH = 87, THROWS = 88, DEFAULT = 90,
      EXTENDS = 91, FINALLY = 92, PACKAGE = 93, CONTINUE = 96, INTERFACE = 99, IMPLEMENTS = 102,
      INSTANCEOF = 103, SYNCHRONIZED = 104, ASSERT = 105, AT = 106, ENUM = 107, ELLIPSIS = 108;

  /** Operators, longest first, with their kinds. */
  private static final String[] OPERATORS = {">>>=", "<<=", ">>=", ">>>", "...", "==", "*=",
    "++", "+=", "--", "-=", "/=", "%=", "!=", "^=", "&&", "&=", "||", "|=", "<=", "<<", ">=",
    ">>", "{", "}", "[", "]", "(", ")", ";", ",", ".", "=", "*", "+", "~", "?", ":", "-", "/",
    "%", "!", "^", "&", "|", "<", ">", "@"};
  /**
   * OPERATOR_KINDS[i] is the token kind of OPERATORS[i], filled by the static block below.
   */
  private static final int[] OPERATOR_KINDS = new int[OPERATORS.length];
  private static final java.util.HashMap KEYWORDS = new java.util.HashMap();

  static {
    // A kind whose name starts with a letter becomes a keyword. Any other kind is matched to the
    // operator with exactly its text, and gets no entry if none matches.
    for (int kind = 8; kind <= 108; kind++) {
      String name = AccessFlags.kindName(kind);
      if (Character.isLetter(name.charAt(0)))
        KEYWORDS.put(name, Integer.valueOf(kind));
      else
        for (int i = 0; i < OPERATORS.length; i++)
          if (OPERATORS[i].equals(name)) OPERATOR_KINDS[i] = kind;
    }
  }

  private final ScreenLog log;
  private final StringTable pool;
  private final boolean allowStrip, allowDocs, allowReports;

  // The source, one line and column per character.
  private char[] text = new char[4096];
  /**
   * lines[i] and columns[i] give the position of text[i]; the three arrays always grow together.
   */
  private int[] lines = new int[4096], columns = new int[4096];
  private int length;

  // The tokens, in parallel arrays.
  private int[] kinds = new int[1024], starts = new int[1024], ends = new int[1024];
  /**
   * kinds, starts and ends describe one token per index below count; starts and ends are offsets
   * into text, with the end exclusive.
   */
  private int count;

  // Parser state.
  private int pos;
  private BytecodeNavigator tree;
  private int fileId;
  private boolean report;
  private int errors, lastError;
  /**
   * Nodes built but not yet placed under a parent; sp is the first free slot.
   */
  private int[] stack = new int[256];
  private int sp;
  /**
   * The position just past the last token taken, where emptyAfter puts optional parts that are
   * absent.
   */
  private int prevLine, prevColumn;

  public JavaParser(ScreenLog log, StringTable pool, boolean stripDocs, boolean writeDocs,
                    boolean putCaret, boolean keepBreaks) {
    this.log = log;
    this.pool = pool;
    this.allowStrip = stripDocs;
    this.allowDocs = writeDocs;
    this.allowReports = keepBreaks;
  }

  /**
   * Fills out with the tree of the source. keepBreaks reports syntax errors to the log, writeDocs
   * keeps every comment as an entry (doc comments are always kept); both flags and stripDocs are
   * recorded in the tree's mode (1 read, 2 write). isJsp reads the position headers that the JSP
   * translation writes. The file's type named nameId gets declaration index 0.
   */
  public void parse(Reader src, int fileId, int nameId, long contentHash, boolean keepBreaks,
                    BytecodeNavigator out, boolean stripDocs, boolean writeDocs, boolean isJsp,
                    boolean flag) throws IOException {
    this.tree = out;
    this.fileId = fileId;
    // Errors are logged only when both this call and the constructor allow it and a log exists;
    // the file's earlier entries are then cleared first.
    this.report = keepBreaks && allowReports && log != null;
    if (report) log.clearGroup(fileId);
    errors = 0;
    lastError = -1;
    sp = 0;
    out.reset();
    read(src, isJsp);
    tokenize(writeDocs && allowDocs);
    pos = 0;
    prevLine = 1;
    prevColumn = 1;
    // compilationUnit returns the root, and number walks it again to give declarations indexes
    // counting from 1 in tree order.
    int unit = compilationUnit();
    number(unit, new int[] {1});
    out.ensureTypeDeclaration(unit, nameId);
    out.setDepth(fileId);
    out.setStamp(contentHash);
    out.setMode((stripDocs && allowStrip ? 1 : 0) | (writeDocs && allowDocs ? 2 : 0));
    out.setDirty(false);
    // The tree is dropped so the parser holds no reference to the output between calls.
    tree = null;
  }

  // ---------------------------------------------------------------------------------------------
  // Reading and tokens

  private void read(Reader src, boolean isJsp) throws IOException {
    length = 0;
    int line = 1, column = 1;
    char[] buffer = new char[8192];
    int header = -1, headerLine = 0, headerColumn = 0;
    for (int n; (n = src.read(buffer)) != -1;) {
      for (int i = 0; i < n; i++) {
        char c = buffer[i];
        if (header >= 0) {
          // '#' and eight chars: the line, then the column, high byte first.
          if (header < 4) headerLine = headerLine << 8 | (c & 0xff);
          else headerColumn = headerColumn << 8 | (c & 0xff);
          if (++header == 8) {
            header = -1;
            line = headerLine;
            column = headerColumn;
          }
          continue;
        }
        if (isJsp && c == '#') {
          header = 0;
          headerLine = 0;
          headerColumn = 0;
          continue;
        }
        // All three arrays double together, so every index into text is valid in lines and
        // columns.
        if (length == text.length) {
          text = grow(text);
          lines = grow(lines);
          columns = grow(columns);
        }
        text[length] = c;
        lines[length] = line;
        columns[length++] = column;
        if (c == '\n') {
          line++;
          column = 1;
        } else if (c != '\r') column++;
      }
    }
    // Two spare slots let tokenize read text[i + 1] past the last real character without a bound
    // check.
    if (length + 2 > text.length) {
      text = grow(text);
      lines = grow(lines);
      columns = grow(columns);
    }
    // Blanks at the end stand for the end of the file.
    text[length] = ' ';
    text[length + 1] = ' ';
    // The position of the blank at length is where the EOF token starts, so errors at the end of
    // the file still get a line and column.
    lines[length] = line;
    columns[length] = column;
  }

  private void tokenize(boolean allComments) {
    count = 0;
    int i = 0;
    while (true) {
      while (i < length && Character.isWhitespace(text[i])) i++;
      if (i >= length) break;
      char c = text[i];
      int start = i;
      // A line comment stops before the line break, which the whitespace loop skips next.
      if (c == '/' && text[i + 1] == '/') {
        while (i < length && text[i] != '\n' && text[i] != '\r') i++;
        if (allComments) comment(start, i);
        continue;
      }
      if (c == '/' && text[i + 1] == '*') {
        i += 2;
        while (i < length && !(text[i] == '*' && i + 1 < length && text[i + 1] == '/')) i++;
        // An unclosed block comment runs to the end of the text, and the min keeps i within it.
        i = Math.min(i + 2, length);
        if (allComments || (i - start > 4 && text[start + 2] == '*')) comment(start, i);
        continue;
      }
      int kind;
      if (Character.isJavaIdentifierStart(c)) {
        while (i < length && Character.isJavaIdentifierPart(text[i])) i++;
        // A word found among the keyword names gets that keyword's kind, and any other word is an
        // identifier.
        Integer keyword = (Integer)KEYWORDS.get(new String(text, start, i - start));
        kind = keyword != null ? keyword.intValue() : IDENT;
      } else if (Character.isDigit(c) || (c == '.' && Character.isDigit(text[i + 1]))) {
        kind = 2;
        if (c == '0' && (text[i + 1] == 'x' || text[i + 1] == 'X')) {
          i += 2;
          while (i < length && Character.digit(text[i], 16) >= 0) i++;
        } else {
          while (i < length && Character.isDigit(text[i])) i++;
          // A dot after the integer digits makes the number floating when a digit follows (1.5),
          // when neither an identifier start nor a second dot follows (1. before ')'), or when an
          // exponent or type letter follows (1.e3, 1.f). So in 1..2 and in 1.x the dot is not part
          // of the number.
          if (text[i] == '.' && Character.isDigit(text[i + 1]) || text[i] == '.' && !Character.isJavaIdentifierStart(text[i + 1]) && text[i + 1] != '.'
              || text[i] == '.' && "eEfFdD".indexOf(text[i + 1]) >= 0) {
            kind = 5;
            i++;
            while (i < length && Character.isDigit(text[i])) i++;
          }
          if (text[i] == 'e' || text[i] == 'E') {
            kind = 5;
            i++;
            if (text[i] == '+' || text[i] == '-') i++;
            while (i < length && Character.isDigit(text[i])) i++;
          }
        }
        // A suffix letter sets the kind last: L gives 3, f or F 4, d or D 5. So 0x1FL is 3, while
        // 0x1F stays 2 because the hex loop takes F as a digit.
        c = text[i];
        if (c == 'l' || c == 'L') {
          kind = 3;
          i++;
        } else if (c == 'f' || c == 'F') {
          kind = 4;
          i++;
        } else if (c == 'd' || c == 'D') {
          kind = 5;
          i++;
        }
      } else if (c == '"' || c == '\'') {
        kind = c == '"' ? 7 : 6;
        i++;
        // A backslash skips the character after it, so \" does not end the literal; a line break
        // ends it, reported as unclosed.
        while (i < length && text[i] != c && text[i] != '\n' && text[i] != '\r') {
          if (text[i] == '\\') i++;
          i++;
        }
        if (i < length && text[i] == c) i++;
        else error(lines[start], columns[start], "Unclosed literal");
      } else {
        kind = -1;
        // OPERATORS is ordered longest first, so the first match is the longest: '>>>=' is taken
        // before '>>' or '>'.
        for (int k = 0; k < OPERATORS.length && kind == -1; k++) {
          String op = OPERATORS[k];
          int n = op.length();
          if (i + n <= length) {
            int j = 0;
            while (j < n && text[i + j] == op.charAt(j)) j++;
            if (j == n) {
              kind = OPERATOR_KINDS[k];
              i += n;
            }
          }
        }
        // An unknown character is reported and skipped without making a token.
        if (kind == -1) {
          error(lines[i], columns[i], "Illegal character '" + c + "'");
          i++;
          continue;
        }
      }
      addToken(kind, start, i);
    }
    // The EOF token sits at length, so the parser always finds a token after the last real one.
    addToken(EOF, length, length);
  }

  private void addToken(int kind, int start, int end) {
    if (count == kinds.length) {
      kinds = grow(kinds);
      starts = grow(starts);
      ends = grow(ends);
    }
    kinds[count] = kind;
    starts[count] = start;
    ends[count++] = end;
  }

  private void comment(int start, int end) {
    tree.appendEntry(lines[start], columns[start], lines[end - 1], columns[end - 1] + 1, text,
        start, end - start);
  }

  private static int[] grow(int[] a) {
    int[] b = new int[a.length * 2];
    System.arraycopy(a, 0, b, 0, a.length);
    return b;
  }

  private static char[] grow(char[] a) {
    char[] b = new char[a.length * 2];
    System.arraycopy(a, 0, b, 0, a.length);
    return b;
  }

  // ---------------------------------------------------------------------------------------------
  // Building

  private int kind() {
    return kinds[pos];
  }

  private int kind(int ahead) {
    // Past count this gives EOF instead of reading beyond the tokens, which lets rules peek two or
    // three tokens ahead near the end.
    return pos + ahead < count ? kinds[pos + ahead] : EOF;
  }

  private boolean at(int kind) {
    return kinds[pos] == kind;
  }

  private int line() {
    return lines[starts[pos]];
  }

  private int column() {
    return columns[starts[pos]];
  }

  private void push(int node) {
    if (sp == stack.length) stack = grow(stack);
    stack[sp++] = node;
  }

  /** Makes a leaf of the current token and moves past it. */
  private int leaf() {
    int kind = kinds[pos], start = starts[pos], end = ends[pos];
    int line = lines[start], column = columns[start], endColumn = columns[end - 1] + 1;
    int node;
    if (kind == IDENT) {
      // An identifier keeps only its pooled name, and a number literal keeps its text as written.
      node = tree.addLinkedNode(1, pool.internChars(text, start, end - start), line, column, endColumn);
    } else if (kind >= 2 && kind <= 5) {
      node = tree.addLinkedNode(kind, tree.addCountedString(text, start, end - start), line, column, endColumn);
    } else if (kind == 6 || kind == 7) {
      // The escapes are resolved; a copy ending in a quote keeps a last backslash in range.
      char[] literal = new char[end - start + 1];
      System.arraycopy(text, start, literal, 0, end - start);
      literal[end - start] = text[start];
      node = tree.addLinkedNode(kind, tree.addEscapedString(literal, 0, end - start), line, column, endColumn);
    } else {
      node = tree.addSimpleNode(kind, line, column, 0);
    }
    // prevLine and prevColumn now point just past this token.
    prevLine = lines[end - 1];
    prevColumn = columns[end - 1] + 1;
    pos++;
    return node;
  }

  private void take() {
    push(leaf());
  }

  /** Takes a token of the kind, or puts a stand-in for the missing one. */
  private void expect(int kind) {
    if (at(kind)) take();
    else {
      error("'" + AccessFlags.kindName(kind) + "' expected");
      // The substitute node takes the current token's position and consumes nothing, so parsing
      // goes on as if the token were there.
      push(tree.addSimpleNode(kind, line(), column(), 0));
    }
  }

  private void identifier() {
    if (at(IDENT)) take();
    else {
      error("<identifier> expected");
      push(tree.addNamedNode(line(), column(), column()));
    }
  }

  /** Makes a node of the children pushed since mark; without children it stands at the next token. */
  private int node(int kind, int mark) {
    // The children are copied off the stack from mark and sp drops back to mark, so each rule
    // leaves only the one node it returns.
    int node = tree.addNodeWithChildren(kind, stack, mark, sp - mark, line(), column());
    sp = mark;
    return node;
  }

  /** A node without children that stands just after the previous token. */
  private int emptyAfter(int kind) {
    return tree.addNodeWithChildren(kind, stack, 0, 0, prevLine, prevColumn);
  }

  private void error(String message) {
    // Only one message per token position: a second error at the same token is dropped, which
    // keeps repairs that do not advance from flooding the log.
    if (pos == lastError) return;
    lastError = pos;
    int start = starts[pos];
    error(lines[start], columns[start], message);
  }

  private void error(int line, int column, String message) {
    // At most 100 errors of a file reach the log.
    if (report && errors++ < 100) log.addEntry(fileId, line, column, line, column + 1, message, 4);
  }

  /** Gives each declaration its index in the file, in tree order. */
  private void number(int node, int[] next) {
    // next is an array so that the count carries through the recursion; for example, a class with
    // two methods, all three being operand nodes, numbers the class 1 and the methods 2 and 3.
    if (AccessFlags.isOperandNode(tree.getOpcode(node))) tree.setChildSlot(node, next[0]++);
    int n = tree.getChildCount(node);
    for (int i = 0; i < n; i++) number(tree.getChild(node, i), next);
  }

  // ---------------------------------------------------------------------------------------------
  // Declarations

  private static final int TOP = 0, MEMBER = 1, LOCAL = 2;

  private int compilationUnit() {
    int mark = sp;
    int start = pos;
    // Annotations before a package clause are read and then dropped from the stack; '@interface'
    // is left for the type loop.
    if (at(AT) && kind(1) != INTERFACE) {
      int m = sp;
      modifiers();
      sp = m;
    }
    if (at(PACKAGE)) {
      int m = sp;
      take();
      qualifiedName();
      expect(SEMI);
      push(node(224, m));
    } else {
      // Without a package clause, the annotations just read belong to the first type, so they are
      // read again from start; the package node is then empty.
      pos = start;
      push(node(224, sp));
    }
    while (at(IMPORT)) push(importDeclaration());
    while (!at(EOF)) {
      int before = pos;
      if (at(SEMI)) pos++;
      else {
        int m = sp;
        modifiers();
        if (isTypeKeyword()) push(typeDeclaration(TOP, m));
        else {
          sp = m;
          error("class, interface or enum expected");
        }
      }
      // This forces progress, so a token that no rule accepts cannot stall the loop.
      if (pos == before) pos++;
    }
    return node(223, mark);
  }

  private void qualifiedName() {
    identifier();
    // Requiring an identifier after the dot keeps a following '.*' or other token out of the name.
    while (at(DOT) && kind(1) == IDENT) {
      take();
      take();
    }
  }

  private int importDeclaration() {
    int mark = sp;
    take();
    boolean isStatic = at(STATIC);
    if (isStatic) take();
    identifier();
    boolean onDemand = false;
    while (at(DOT)) {
      take();
      if (at(STAR)) {
        take();
        onDemand = true;
        break;
      }
      identifier();
    }
    expect(SEMI);
    // One of four kinds, from static or not combined with a single name or '.*'.
    return node(isStatic ? (onDemand ? 214 : 213) : (onDemand ? 226 : 225), mark);
  }

  private boolean isModifier(int kind) {
    switch (kind) {
      case 83: case 84: case 86: case 75: case 94: case 95: case 97: case 98: case 100: case 101:
      case 104:
        return true;
    }
    return false;
  }

  private boolean isTypeKeyword() {
    return at(CLASS) || at(INTERFACE) || at(ENUM) || (at(AT) && kind(1) == INTERFACE);
  }

  /** Pushes the modifiers node: keywords and annotations. */
  private void modifiers() {
    int mark = sp;
    while (true) {
      // 'synchronized (' starts a statement rather than a modifier, so it is left for statement().
      if (isModifier(kind()) && !(at(SYNCHRONIZED) && kind(1) == LPAREN)) take();
      else if (at(AT) && kind(1) != INTERFACE) push(annotation());
      else break;
    }
    push(node(199, mark));
  }

  private int annotation() {
    int mark = sp;
    take();
    push(classType());
    if (at(LPAREN)) {
      int m = sp;
      take();
      if (!at(RPAREN)) {
        // An identifier followed by '=' means named element pairs; anything else is the
        // single-value form, as in @A(x).
        if (at(IDENT) && kind(1) == ASSIGN) {
          push(elementValuePair());
          while (at(COMMA)) {
            take();
            push(elementValuePair());
          }
        } else push(elementValue());
      }
      expect(RPAREN);
      push(node(182, m));
    }
    return node(181, mark);
  }

  private int elementValuePair() {
    int mark = sp;
    identifier();
    expect(ASSIGN);
    push(elementValue());
    return node(183, mark);
  }

  private int elementValue() {
    if (at(AT)) return annotation();
    if (!at(LBRACE)) return conditional();
    int mark = sp;
    take();
    while (!at(RBRACE) && !at(EOF)) {
      push(elementValue());
      if (!at(COMMA)) break;
      take();
    }
    expect(RBRACE);
    return node(184, mark);
  }

  /** The modifiers are on the stack at mark; the current token is class, interface, @ or enum. */
  private int typeDeclaration(int context, int mark) {
    // '@interface' is an annotation type and is handled as an interface, with the '@' skipped
    // without a node.
    int keyword = at(AT) ? INTERFACE : kind();
    if (at(AT)) pos++;
    int kind;
    // The node kind depends on the keyword and on whether the type is top-level, a member or
    // local.
    if (keyword == CLASS) kind = context == TOP ? 120 : context == MEMBER ? 221 : 128;
    else if (keyword == INTERFACE) kind = context == TOP ? 121 : context == MEMBER ? 228 : 129;
    else kind = context == TOP ? 220 : context == MEMBER ? 227 : 222;
    take();
    identifier();
    push(typeParameters());
    int m = sp;
    // An enum takes no extends clause, and only an interface may extend several types.
    if (at(EXTENDS) && keyword != ENUM) {
      take();
      push(classType());
      while (keyword == INTERFACE && at(COMMA)) {
        take();
        push(classType());
      }
    }
    // The extends and implements nodes are always present, empty when the clause is absent, so
    // later children keep their places.
    push(node(192, m));
    m = sp;
    if (at(IMPLEMENTS) && keyword != INTERFACE) {
      take();
      push(classType());
      while (at(COMMA)) {
        take();
        push(classType());
      }
    }
    push(node(193, m));
    push(classBody(keyword == ENUM));
    return node(kind, mark);
  }

  private int classBody(boolean isEnum) {
    int mark = sp;
    expect(LBRACE);
    if (isEnum) {
      // Enum constants come first, separated by commas; a ';' then leads on to ordinary members.
      while (at(IDENT) || at(AT)) {
        push(enumConstant());
        if (!at(COMMA)) break;
        take();
      }
      if (at(SEMI)) take();
    }
    while (!at(RBRACE) && !at(EOF)) {
      int before = pos;
      member();
      // A member that reads nothing is reported and its token skipped, so the body loop always
      // advances.
      if (pos == before) {
        error("Illegal start of a declaration");
        pos++;
      }
    }
    expect(RBRACE);
    return node(122, mark);
  }

  private int enumConstant() {
    int mark = sp;
    if (at(AT)) {
      modifiers();
      // Annotations on an enum constant are parsed and then dropped from the stack.
      sp = mark;
    }
    identifier();
    push(at(LPAREN) ? arguments() : emptyAfter(197));
    push(at(LBRACE) ? classBody(false) : emptyAfter(122));
    return node(208, mark);
  }

  private void member() {
    if (at(SEMI)) {
      take();
      return;
    }
    int mark = sp;
    modifiers();
    if (at(LBRACE)) {
      push(block());
      push(node(127, mark));
    } else if (isTypeKeyword()) {
      push(typeDeclaration(MEMBER, mark));
    } else {
      push(typeParameters());
      // A name directly followed by '(' with no type before it is a constructor; its node has
      // neither a result type nor dims.
      if (at(IDENT) && kind(1) == LPAREN) {
        take();
        push(parameters());
        push(throwsClause());
        push(block());
        push(node(123, mark));
        return;
      }
      int before = pos;
      push(type());
      push(dims());
      if (at(IDENT) && kind(1) == LPAREN) {
        take();
        push(parameters());
        push(dims());
        push(throwsClause());
        // A 'default value' after an annotation method's parameters becomes its own node in the
        // body's place.
        if (at(DEFAULT)) {
          int m = sp;
          take();
          push(elementValue());
          expect(SEMI);
          push(node(202, m));
        } else if (at(LBRACE)) push(block());
        else expect(SEMI);
        push(node(124, mark));
      } else if (pos == before) {
        sp = mark;
      } else {
        // A field has no type parameters.
        stack[sp - 3] = stack[sp - 2];
        stack[sp - 2] = stack[sp - 1];
        sp--;
        // After the shift the stack holds modifiers, type and dims, the type parameters node
        // having been overwritten, and the declarators follow.
        variableDeclarators(194);
        expect(SEMI);
        push(node(126, mark));
      }
    }
  }

  private int typeParameters() {
    // Without '<', an empty type parameters node stands at the current token.
    if (!at(LT)) return tree.addNodeWithChildren(207, stack, 0, 0, line(), column());
    int mark = sp;
    take();
    do {
      int m = sp;
      identifier();
      int b = sp;
      if (at(EXTENDS)) {
        take();
        push(classType());
        while (at(AND)) {
          take();
          push(classType());
        }
      }
      // Each type parameter holds its name and a bounds node, empty without extends; the bounds
      // after '&' follow the first one.
      push(node(210, b));
      push(node(209, m));
      if (!at(COMMA)) break;
      take();
    } while (true);
    closeAngle();
    return node(207, mark);
  }

  private int parameters() {
    int mark = sp;
    expect(LPAREN);
    if (!at(RPAREN)) {
      while (true) {
        int m = sp;
        modifiers();
        push(type());
        int d = sp;
        pushDims();
        // The '...' of a variable-arity parameter goes inside the dims node, after any brackets.
        if (at(ELLIPSIS)) take();
        push(node(201, d));
        identifier();
        push(dims());
        push(node(191, m));
        if (!at(COMMA)) break;
        take();
      }
    }
    expect(RPAREN);
    return node(196, mark);
  }

  private int throwsClause() {
    int mark = sp;
    if (at(THROWS)) {
      take();
      push(classType());
      while (at(COMMA)) {
        take();
        push(classType());
      }
    }
    return node(198, mark);
  }

  /** Pushes declarators of the kind, separated by commas. */
  private void variableDeclarators(int kind) {
    while (true) {
      int m = sp;
      identifier();
      // Every declarator has a dims node in its second place, empty unless brackets follow the
      // name, as in int a[].
      push(at(LBRACKET) ? dims() : emptyAfter(201));
      if (at(ASSIGN)) {
        take();
        // A '{' after '=' starts an array initializer, which is not an expression anywhere else.
        push(at(LBRACE) ? arrayInitializer() : expression());
      }
      push(node(kind, m));
      if (!at(COMMA)) break;
      take();
    }
  }

  private int arrayInitializer() {
    int mark = sp;
    take();
    while (!at(RBRACE) && !at(EOF)) {
      push(at(LBRACE) ? arrayInitializer() : expression());
      if (!at(COMMA)) break;
      take();
    }
    expect(RBRACE);
    return node(195, mark);
  }

  // ---------------------------------------------------------------------------------------------
  // Types

  private boolean isPrimitive(int kind) {
    switch (kind) {
      case 57: case 60: case 62: case 65: case 76: case 77: case 81: case 89:
        return true;
    }
    return false;
  }

  private int type() {
    if (isPrimitive(kind()) || at(VOID)) {
      int mark = sp;
      take();
      return node(180, mark);
    }
    return classType();
  }

  /** A name with type arguments after each part: children name, arguments, dot, name, arguments. */
  private int classType() {
    int mark = sp;
    identifier();
    push(typeArguments());
    while (at(DOT) && kind(1) == IDENT) {
      take();
      take();
      push(typeArguments());
    }
    // Each name part gets a type arguments slot, empty when absent: Map.Entry<K, V> has an empty
    // one after Map.
    return node(180, mark);
  }

  /** Children '<', then wildcard, type and dimensions with a separator after each argument. */
  private int typeArguments() {
    if (!at(LT)) return emptyAfter(206);
    int mark = sp;
    take();
    if (at(GT)) {
      // The diamond of Java 7.
      take();
      return node(206, mark);
    }
    while (true) {
      int w = sp;
      // Each argument adds three children: a wildcard node (holding '?' and its bound keyword,
      // empty for a plain type), a type and dims. A bare '?' gets an empty type and empty dims.
      if (at(QUESTION)) {
        take();
        if (at(EXTENDS) || at(SUPER)) {
          take();
          push(node(203, w));
          push(type());
          push(dims());
        } else {
          push(node(203, w));
          push(emptyAfter(180));
          push(emptyAfter(201));
        }
      } else {
        push(emptyAfter(203));
        push(type());
        push(dims());
      }
      if (!at(COMMA)) break;
      take();
    }
    closeAngle();
    return node(206, mark);
  }

  /** Takes a '>', splitting '>>', '>>>' and the like. */
  private void closeAngle() {
    int k = kind();
    // rest is the kind left after one '>' is split off: a kind that scanTypeArguments counts as
    // two closings, 50, leaves a single GT. A token not in this table is expected as a plain '>'.
    int rest = k == 50 ? GT : k == 51 ? 50 : k == 52 ? 49 : k == 53 ? 52 : k == 49 ? ASSIGN : -1;
    if (rest == -1) {
      expect(GT);
      return;
    }
    int start = starts[pos];
    push(tree.addSimpleNode(GT, lines[start], columns[start], 0));
    prevLine = lines[start];
    prevColumn = columns[start] + 1;
    // The token is rewritten in place, starting one character later, so the next read sees only
    // the rest; the '>' taken off gets its node at the old start, one column wide.
    kinds[pos] = rest;
    starts[pos] = start + 1;
  }

  /** Dimensions of a declaration: '[', an empty expression and ']' for each pair. */
  private int dims() {
    int mark = sp;
    pushDims();
    // Without brackets, an empty dims node stands just after the previous token.
    return mark == sp ? emptyAfter(201) : node(201, mark);
  }

  private void pushDims() {
    while (at(LBRACKET) && kind(1) == RBRACKET) {
      take();
      // Each pair becomes '[', an empty expression node and ']'.
      push(tree.addNodeWithChildren(212, stack, 0, 0, line(), column()));
      take();
    }
  }

  /** Where a type starts at p, the position after it (with dimensions), else -1. */
  private int scanType(int p) {
    // Only kinds are scanned and nothing is built: a primitive or a dotted name with type
    // arguments, then '[]' pairs. For Map<String, int[]>[] x it returns the index of x.
    if (isPrimitive(kinds[p])) p++;
    else if (kinds[p] == IDENT) {
      p = scanTypeArguments(p + 1);
      while (p != -1 && kinds[p] == DOT && kinds[p + 1] == IDENT) p = scanTypeArguments(p + 2);
      if (p == -1) return -1;
    } else return -1;
    while (kinds[p] == LBRACKET && kinds[p + 1] == RBRACKET) p += 2;
    return p;
  }

  private int scanTypeArguments(int p) {
    if (kinds[p] != LT) return p;
    int depth = 0;
    for (; p < count; p++) {
      switch (kinds[p]) {
        case LT: depth++; break;
        case GT: depth--; break;
        // A token that closes two or three lists lowers depth by that much. Depth below zero means
        // a '>' closed an outer list, so no type starts here; any token not allowed inside type
        // arguments gives the same result.
        case 50: depth -= 2; break;
        case 51: depth -= 3; break;
        case IDENT: case DOT: case COMMA: case QUESTION: case EXTENDS: case SUPER: case AND:
        case LBRACKET: case RBRACKET:
          break;
        default:
          if (!isPrimitive(kinds[p])) return -1;
      }
      // The result is the position just past the '>' that brings depth back to zero.
      if (depth <= 0) return depth == 0 ? p + 1 : -1;
    }
    return -1;
  }

  // ---------------------------------------------------------------------------------------------
  // Statements

  private int block() {
    int mark = sp;
    expect(LBRACE);
    blockStatements(false);
    expect(RBRACE);
    return node(133, mark);
  }

  private void blockStatements(boolean inSwitch) {
    while (!at(RBRACE) && !at(EOF)) {
      int before = pos;
      // In a switch body, case and default labels are statements of their own, and the statements
      // after a label follow it as siblings in the block rather than as its children.
      if (inSwitch && (at(CASE) || at(DEFAULT))) {
        int m = sp;
        boolean isCase = at(CASE);
        take();
        if (isCase) push(expression());
        expect(COLON);
        push(node(isCase ? 143 : 144, m));
      } else push(statement());
      // A statement that consumed nothing is stepped over so the loop ends.
      if (pos == before) pos++;
    }
  }

  private boolean isLocalVariable() {
    int p = scanType(pos);
    // A type followed by a name is a declaration: 'List<String> a' is one, while in 'a < b;' the
    // ';' inside the angle scan makes scanType fail.
    return p != -1 && kinds[p] == IDENT;
  }

  private int statement() {
    int mark = sp;
    switch (kind()) {
      case LBRACE:
        return block();
      case SEMI:
        // An empty statement is a bare ';' leaf.
        return leaf();
      case IF:
        take();
        parenthesized();
        push(statement());
        // An else attaches to the nearest if, because the inner statement call reaches it first.
        if (at(ELSE)) {
          take();
          push(statement());
        }
        return node(136, mark);
      case WHILE:
        take();
        parenthesized();
        push(statement());
        return node(137, mark);
      case DO:
        take();
        push(statement());
        expect(WHILE);
        parenthesized();
        expect(SEMI);
        return node(145, mark);
      case FOR:
        return forStatement();
      case TRY:
        take();
        push(block());
        while (at(CATCH)) {
          int m = sp;
          take();
          expect(LPAREN);
          modifiers();
          push(type());
          // The alternatives of a Java 7 multi-catch are read but not kept.
          for (int m2 = sp; at(41); sp = m2) {
            pos++;
            type();
          }
          identifier();
          expect(RPAREN);
          push(block());
          push(node(204, m));
        }
        if (at(FINALLY)) {
          int m = sp;
          take();
          push(block());
          push(node(217, m));
        }
        return node(150, mark);
      case SWITCH: {
        take();
        parenthesized();
        // The switch body becomes a block node holding labels and statements in source order.
        int m = sp;
        expect(LBRACE);
        blockStatements(true);
        expect(RBRACE);
        push(node(133, m));
        return node(147, mark);
      }
      case RETURN:
        take();
        if (!at(SEMI)) push(expression());
        expect(SEMI);
        return node(141, mark);
      case BREAK:
      case CONTINUE: {
        int kind = at(BREAK) ? 138 : 139;
        take();
        // An optional label name may follow break or continue.
        if (at(IDENT)) take();
        expect(SEMI);
        return node(kind, mark);
      }
      case THROW:
        take();
        push(expression());
        expect(SEMI);
        return node(140, mark);
      case ASSERT:
        take();
        push(expression());
        if (at(COLON)) {
          take();
          push(expression());
        }
        expect(SEMI);
        return node(142, mark);
      case SYNCHRONIZED:
        // 'synchronized' followed by '(' is the statement; otherwise it falls through and is read
        // as a modifier of a local declaration.
        if (kind(1) == LPAREN) {
          take();
          parenthesized();
          push(block());
          return node(205, mark);
        }
        break;
      case IDENT:
        // A name followed by ':' is a labeled statement.
        if (kind(1) == COLON) {
          take();
          take();
          push(statement());
          return node(148, mark);
        }
        break;
    }
    // Modifiers, annotations or a type keyword start a local class or a local variable.
    if (isModifier(kind()) || at(AT) || isTypeKeyword()) {
      modifiers();
      if (isTypeKeyword()) return typeDeclaration(LOCAL, mark);
      return localVariable(mark, true);
    }
    if (isLocalVariable()) {
      // A declaration without modifiers still gets an empty modifiers node, so both forms have the
      // same children.
      push(node(199, sp));
      return localVariable(mark, true);
    }
    push(expression());
    expect(SEMI);
    return node(146, mark);
  }

  /** The modifiers are on the stack at mark. */
  private int localVariable(int mark, boolean withSemicolon) {
    push(type());
    push(dims());
    variableDeclarators(200);
    if (withSemicolon) expect(SEMI);
    return node(151, mark);
  }

  private void parenthesized() {
    expect(LPAREN);
    push(expression());
    expect(RPAREN);
  }

  private int forStatement() {
    int mark = sp;
    take();
    expect(LPAREN);
    // for (modifiers type name : expression) is the loop over a collection.
    int p = pos;
    // Modifiers and annotations, including parenthesised annotation arguments, are skipped by kind
    // alone before the test for 'type name :'.
    while (isModifier(kinds[p]) || kinds[p] == AT) {
      if (kinds[p] == AT) {
        // An annotation skips '@' and the first name, then each '.name' pair.
        p = p + 2;
        while (kinds[p] == DOT) p += 2;
        if (kinds[p] == LPAREN) {
          for (int depth = 0; p < count; p++) {
            if (kinds[p] == LPAREN) depth++;
            else if (kinds[p] == RPAREN && --depth == 0) break;
          }
          p++;
        }
      } else p++;
    }
    int t = scanType(p);
    // 'type name :' marks the loop over a collection.
    if (t != -1 && kinds[t] == IDENT && kinds[t + 1] == COLON) {
      modifiers();
      push(type());
      identifier();
      expect(COLON);
      push(expression());
      expect(RPAREN);
      push(statement());
      return node(211, mark);
    }
    int m = sp;
    if (!at(SEMI)) {
      if (isModifier(kind()) || at(AT)) {
        modifiers();
        push(localVariable(m, false));
      } else if (isLocalVariable()) {
        push(node(199, sp));
        push(localVariable(m, false));
      } else expressionList();
    }
    // The init part is one node: a local declaration or a list of expressions, empty for 'for (;'.
    push(node(215, m));
    expect(SEMI);
    // An absent condition becomes an empty expression node, so the condition keeps its place
    // between the two ';'.
    push(at(SEMI) ? tree.addNodeWithChildren(212, stack, 0, 0, line(), column()) : expression());
    expect(SEMI);
    m = sp;
    if (!at(RPAREN)) expressionList();
    push(node(216, m));
    expect(RPAREN);
    push(statement());
    return node(149, mark);
  }

  private void expressionList() {
    push(expression());
    while (at(COMMA)) {
      take();
      push(expression());
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Expressions

  private int expression() {
    int mark = sp;
    int left = conditional();
    int k = kind();
    // Assignment is right-associative: the right side is parsed as a full expression, so a = b = c
    // nests as a = (b = c).
    if (k == ASSIGN || k == 20 || k == 23 || k == 29 || k == 31 || k == 33 || k == 37 || k == 40
        || k == 43 || k == 47 || k == 52 || k == 53) {
      push(left);
      take();
      push(expression());
      return node(172, mark);
    }
    return left;
  }

  private int conditional() {
    int mark = sp;
    int condition = binary(0);
    if (!at(QUESTION)) return condition;
    push(condition);
    take();
    push(expression());
    expect(COLON);
    // The false branch is itself a conditional, so a ? b : c ? d : e nests to the right.
    push(conditional());
    return node(173, mark);
  }

  /** Binary operators by level, loosest first. */
  private static final int[][] LEVELS = {{42}, {39}, {41}, {36}, {AND}, {18, 35},
    {LT, GT, 45, 49, INSTANCEOF}, {46, 50, 51}, {21, 27}, {STAR, 30, 32}};

  /**
   * Each level parses its operands at the next tighter level and then loops, so operators of the
   * same level group to the left.
   */
  private int binary(int level) {
    if (level == LEVELS.length) return unary();
    int left = binary(level + 1);
    while (true) {
      int k = kind(), i = 0;
      while (i < LEVELS[level].length && LEVELS[level][i] != k) i++;
      if (i == LEVELS[level].length) return left;
      int mark = sp;
      push(left);
      take();
      if (k == INSTANCEOF) {
        push(type());
        push(dims());
        left = node(167, mark);
        // instanceof takes a type and dims instead of a second operand, and its node's link is set
        // to -1.
        tree.setLinkByKind(left, -1);
      } else {
        push(binary(level + 1));
        left = node(172, mark);
      }
    }
  }

  private int unary() {
    int k = kind();
    int mark = sp;
    // A prefix operator applies to a unary operand, so prefixes stack and may come before a cast.
    if (k == 21 || k == 27 || k == PLUSPLUS || k == MINUSMINUS || k == 34 || k == 24) {
      take();
      push(unary());
      return node(170, mark);
    }
    // '(' is a cast only when isCast sees a type, ')' and a token that can start an operand;
    // otherwise it is a parenthesized expression.
    if (k == LPAREN && isCast()) {
      take();
      push(type());
      push(dims());
      expect(RPAREN);
      push(unary());
      return node(169, mark);
    }
    int e = primary();
    while (at(PLUSPLUS) || at(MINUSMINUS)) {
      push(e);
      take();
      e = node(171, mark);
    }
    return e;
  }

  private boolean isCast() {
    int p = pos + 1;
    // A parenthesized primitive type is always a cast.
    if (isPrimitive(kinds[p])) {
      p = scanType(p);
      return kinds[p] == RPAREN;
    }
    p = scanType(p);
    if (p == -1 || kinds[p] != RPAREN) return false;
    // For a reference type, the token after ')' decides: one outside this list, such as a binary
    // operator, makes '(a)' a parenthesized expression.
    switch (kinds[p + 1]) {
      case IDENT: case 2: case 3: case 4: case 5: case 6: case 7: case LPAREN: case 34: case 24:
      case THIS: case SUPER: case NEW: case 66: case 68: case 74:
        return true;
    }
    return isPrimitive(kinds[p + 1]);
  }

  private int primary() {
    int mark = sp;
    int e;
    int k = kind();
    switch (k) {
      case 2: case 3: case 4: case 5: case 6: case 7: case 66: case 68: case 74:
        e = leaf();
        break;
      case THIS:
        // 'this' followed by '(' is an explicit constructor call; otherwise 'this' is a leaf.
        if (kind(1) == LPAREN) {
          take();
          push(arguments());
          e = node(163, mark);
        } else e = leaf();
        break;
      case SUPER:
        e = superAccess(mark);
        break;
      case LPAREN:
        take();
        push(expression());
        expect(RPAREN);
        e = node(168, mark);
        break;
      case NEW:
        e = creation();
        break;
      case IDENT:
        e = names();
        break;
      default:
        if (isPrimitive(k) || k == VOID) {
          push(type());
          push(dims());
          expect(DOT);
          expect(CLASS);
          e = node(174, mark);
        } else {
          error("Illegal start of an expression");
          // A substitute name keeps the tree whole; the token is not consumed here, and the loops
          // of the callers force progress.
          push(tree.addNamedNode(line(), column(), column()));
          e = node(161, mark);
        }
    }
    return selectors(e);
  }

  /** super(...), super.name(...) and super.name. */
  private int superAccess(int mark) {
    take();
    if (at(LPAREN)) {
      push(arguments());
      return node(164, mark);
    }
    expect(DOT);
    if (at(LT) || kind(1) == LPAREN) {
      push(typeArguments());
      identifier();
      push(arguments());
      return node(157, mark);
    }
    identifier();
    return node(162, mark);
  }

  /**
   * A dotted name: a name expression, a call on a name, a class literal or a qualified this. A
   * call takes arguments slots after each qualifier part, like a type.
   */
  private int names() {
    int mark = sp;
    // p skips over the '.name' pairs to find out whether the dotted name ends in '('.
    int p = pos + 1;
    while (kinds[p] == DOT && kinds[p + 1] == IDENT) p += 2;
    if (kinds[p] == LPAREN) {
      // Every qualifier part of a call gets an empty type arguments node after it, matching the
      // slots of a type: a.b.c(x) becomes a, args, '.', b, args, '.', c, arguments.
      while (pos < p - 1) {
        take();
        push(emptyAfter(206));
        take();
      }
      take();
      push(arguments());
      return node(156, mark);
    }
    int t = scanType(pos);
    // This is a class literal when the type scan ends at '.class' and either goes further than the
    // dotted name, as in List[].class, or the name itself is followed by the dot, as in a.b.class.
    if (t != -1 && kinds[t] == DOT && kinds[t + 1] == CLASS && (t > p || kinds[p] == DOT)) {
      push(type());
      push(dims());
      take();
      take();
      return node(174, mark);
    }
    take();
    // pos < p keeps the name from running past the dotted part found above.
    while (at(DOT) && kind(1) == IDENT && pos < p) {
      take();
      take();
    }
    // Outer.this or Outer.super.name(...) is read here; Outer.super(...) is left for selectors as
    // a constructor call.
    if (at(DOT) && (kind(1) == THIS || kind(1) == SUPER && kind(2) != LPAREN)) {
      take();
      boolean isSuper = kind() == SUPER;
      take();
      int q = node(166, mark);
      if (!isSuper) return q;
      // Outer.super.name(...) calls the outer class's super method.
      push(q);
      take();
      push(typeArguments());
      identifier();
      push(arguments());
      return node(155, mark);
    }
    return node(161, mark);
  }

  private int selectors(int e) {
    while (true) {
      int mark = sp;
      if (at(DOT)) {
        int next = kind(1);
        // Selectors repeat left to right, each wrapping the expression so far: a.b().c[0] is an
        // index of a field access on the call.
        if (next == NEW) {
          push(e);
          take();
          push(creation());
          e = node(178, mark);
        } else if (next == SUPER && kind(2) == LPAREN) {
          // outer.super(...) in the constructor of an inner class.
          push(e);
          take();
          take();
          push(arguments());
          e = node(164, mark);
        } else if (next == LT || (next == IDENT && kind(2) == LPAREN)) {
          // '.<T>m(' or '.m(' is a method call; any other '.name' is a field access.
          push(e);
          take();
          push(typeArguments());
          identifier();
          push(arguments());
          e = node(155, mark);
        } else {
          push(e);
          take();
          identifier();
          e = node(159, mark);
        }
      } else if (at(LBRACKET)) {
        push(e);
        take();
        push(expression());
        expect(RBRACKET);
        e = node(165, mark);
      } else return e;
    }
  }

  private int arguments() {
    int mark = sp;
    expect(LPAREN);
    if (!at(RPAREN)) {
      push(expression());
      while (at(COMMA)) {
        take();
        push(expression());
      }
    }
    expect(RPAREN);
    return node(197, mark);
  }

  /** new: an instance (with or without a class body) or an array. */
  private int creation() {
    int mark = sp;
    take();
    int typeArguments = typeArguments();
    int type = type();
    // Brackets after the type, or a primitive type, make an array creation; the primitive test
    // reads the type node's first child, which for a primitive is its keyword leaf.
    if (at(LBRACKET) || isPrimitive(tree.getOpcode(tree.getChild(type, 0)))) {
      push(type);
      int m = sp;
      while (at(LBRACKET)) {
        take();
        // '[]' gets an empty expression node and '[n]' its length expression, in source order.
        if (at(RBRACKET)) push(tree.addNodeWithChildren(212, stack, 0, 0, line(), column()));
        else push(expression());
        expect(RBRACKET);
      }
      push(m == sp ? emptyAfter(201) : node(201, m));
      if (at(LBRACE)) push(arrayInitializer());
      return node(175, mark);
    }
    // An instance creation keeps its type arguments before the type; a class body after the
    // arguments makes the anonymous-class node instead.
    push(typeArguments);
    push(type);
    push(arguments());
    if (at(LBRACE)) {
      push(classBody(false));
      return node(177, mark);
    }
    return node(176, mark);
  }
}
