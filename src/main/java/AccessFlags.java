/**
 * Static facts about the node kinds of a SyntaxTree, and the flag words of ScreenLog entries.
 * Kinds 1 to 108 are tokens (leaves): 1 is an identifier, 2 to 7 are literals, the rest are
 * keywords and operators, whose node holds only its start, the end following from the token
 * length. Kinds from 120 on are the syntax nodes the parser builds around them.
 */
public class AccessFlags {
  /** Token text of kinds 8 to 108, or the name of a syntax kind; null for unused numbers. */
  private static final String[] NAMES = new String[230];

  static {
    String[] tokens = {
      "{", "}", "[", "]", "(", ")", ";", ",", ".", "=", "==", "*", "*=", "+", "++", "+=", "~", "?",
      ":", "-", "--", "-=", "/", "/=", "%", "%=", "!", "!=", "^", "^=", "&", "&&", "&=", "|", "||",
      "|=", "<", "<=", "<<", "<<=", ">", ">=", ">>", ">>>", ">>=", ">>>=",
      "do", "if", "for", "int", "new", "try", "byte", "case", "char", "else", "goto", "long",
      "null", "this", "true", "void", "break", "catch", "class", "const", "false", "final",
      "float", "short", "super", "throw", "while", "double", "import", "native", "public",
      "return", "static", "switch", "throws", "boolean", "default", "extends", "finally",
      "package", "private", "abstract", "continue", "strictfp", "volatile", "interface",
      "protected", "transient", "implements", "instanceof", "synchronized", "assert", "@",
      "enum", "..."
    };
    System.arraycopy(tokens, 0, NAMES, 8, tokens.length);
    String[] literals = {"identifier", "int literal", "long literal", "float literal",
      "double literal", "char literal", "string literal"};
    System.arraycopy(literals, 0, NAMES, 1, literals.length);
    String[] syntax = {
      "120 ClassDeclaration", "121 InterfaceDeclaration", "122 ClassBody",
      "123 ConstructorDeclaration", "124 MethodDeclaration", "126 FieldDeclaration",
      "127 Initializer", "128 LocalClassDeclaration", "129 LocalInterfaceDeclaration",
      "133 Block", "136 IfStatement", "137 WhileStatement", "138 BreakStatement",
      "139 ContinueStatement", "140 ThrowStatement", "141 ReturnStatement", "142 AssertStatement",
      "143 CaseLabel", "144 DefaultLabel", "145 DoStatement", "146 ExpressionStatement",
      "147 SwitchStatement", "148 LabeledStatement", "149 ForStatement", "150 TryStatement",
      "151 LocalVariableDeclaration", "155 MethodCall", "156 NameMethodCall", "157 SuperMethodCall",
      "159 FieldAccess", "161 Name", "162 SuperFieldAccess", "163 ThisCall", "164 SuperCall",
      "165 ArrayAccess", "166 QualifiedThis", "167 InstanceOf", "168 Parentheses", "169 Cast",
      "170 PrefixExpression", "171 PostfixExpression", "172 BinaryExpression",
      "173 ConditionalExpression", "174 ClassLiteral", "175 ArrayCreation", "176 InstanceCreation",
      "177 AnonymousClass", "178 QualifiedCreation", "180 Type", "181 Annotation",
      "182 AnnotationArguments", "183 ElementValuePair", "184 ElementValueArray", "191 Parameter",
      "192 Extends", "193 Implements", "194 FieldDeclarator", "195 ArrayInitializer",
      "196 Parameters", "197 Arguments", "198 Throws", "199 Modifiers", "200 VariableDeclarator",
      "201 Dimensions", "202 DefaultValue", "203 Wildcard", "204 CatchClause",
      "205 SynchronizedStatement", "206 TypeArguments", "207 TypeParameters", "208 EnumConstant",
      "209 TypeParameter", "210 TypeBound", "211 ForEachStatement", "212 Empty",
      "213 StaticImport", "214 StaticImportOnDemand", "215 ForInit", "216 ForUpdate",
      "217 FinallyClause", "220 EnumDeclaration", "221 MemberClassDeclaration",
      "222 LocalEnumDeclaration", "223 CompilationUnit", "224 PackageDeclaration",
      "225 Import", "226 ImportOnDemand", "227 MemberEnumDeclaration",
      "228 MemberInterfaceDeclaration"
    };
    for (int i = 0; i < syntax.length; i++) {
      int space = syntax[i].indexOf(' ');
      NAMES[Integer.parseInt(syntax[i].substring(0, space))] = syntax[i].substring(space + 1);
    }
  }

  /** Tokens are leaves; their word at node + 2 holds a value or the line, not a child count. */
  public static boolean isLeaf(int kind) {
    return kind < 120;
  }

  /** Identifiers and literals keep a value and both columns. */
  public static boolean hasValue(int kind) {
    return kind >= 1 && kind <= 7;
  }

  public static int tokenLength(int kind) {
    return kind >= 8 && kind <= 108 ? NAMES[kind].length() : 0;
  }

  public static String kindName(int kind) {
    return kind >= 0 && kind < NAMES.length && NAMES[kind] != null ? NAMES[kind] : "kind " + kind;
  }

  /** Expressions, whose link slot holds the resolved type. */
  public static boolean isExpression(int kind) {
    switch (kind) {
      case 2: case 3: case 4: case 5: case 6: case 7:
      case 66: case 67: case 68: case 74:
      case 155: case 156: case 157: case 159: case 161: case 162: case 163: case 164: case 165:
      case 166: case 167: case 168: case 169: case 170: case 171: case 172: case 173: case 174:
      case 175: case 176: case 177: case 178: case 195:
        return true;
    }
    return false;
  }

  /**
   * Kinds with a link slot: expressions, identifiers and types (their type), and the throw,
   * switch, synchronized and for-each statements.
   */
  public static boolean hasLink(int kind) {
    return kind == 1 || kind == 180 || kind == 140 || kind == 147 || kind == 205 || kind == 211
        || isExpression(kind);
  }

  /** Kinds whose nodes can hold a constant value, after their link. */
  public static boolean carriesLong(int kind) {
    switch (kind) {
      case 2: case 3: case 4: case 5: case 6: case 7: case 68: case 74:
      case 159: case 161: case 162: case 168: case 169: case 170: case 172: case 173:
        return true;
    }
    return false;
  }

  /** Declarations, whose slot 0 holds their index among the declarations of the file. */
  public static boolean isOperandNode(int kind) {
    switch (kind) {
      case 120: case 121: case 123: case 124: case 127: case 128: case 129: case 177: case 194:
      case 208: case 220: case 221: case 222: case 227: case 228:
        return true;
    }
    return false;
  }

  /** No kind keeps a call index of its own: calls are expressions and use their slot for the type. */
  public static boolean isCallNode(int kind) {
    return false;
  }

  /** Identifier nodes, the ones that name something. */
  public static boolean isReference(int kind) {
    return kind == 1;
  }

  /** Entries flagged 16 (task comments) do not mark their file as changed. */
  public static boolean isQuiet(int flags) {
    return (flags & 16) != 0;
  }

  // Access bits of classes, fields and methods, as in class files (java.lang.reflect.Modifier).

  public static boolean isPublic(int flags) {
    return java.lang.reflect.Modifier.isPublic(flags);
  }

  public static boolean isPrivate(int flags) {
    return java.lang.reflect.Modifier.isPrivate(flags);
  }

  public static boolean isProtected(int flags) {
    return java.lang.reflect.Modifier.isProtected(flags);
  }

  public static boolean isStatic(int flags) {
    return java.lang.reflect.Modifier.isStatic(flags);
  }

  public static boolean isFinal(int flags) {
    return java.lang.reflect.Modifier.isFinal(flags);
  }

  public static boolean isAbstract(int flags) {
    return java.lang.reflect.Modifier.isAbstract(flags);
  }

  public static boolean isPackagePrivate(int flags) {
    return (flags & 7) == 0;
  }

  /** Bit 0x80 of a method. */
  public static boolean isVarargs(int flags) {
    return (flags & 0x80) != 0;
  }

  /** A method has a body unless it is abstract or native. */
  public static boolean hasBody(int flags) {
    return (flags & 0x500) == 0;
  }

  /** A final field needs its initializer. */
  public static boolean hasInitializer(int flags) {
    return isFinal(flags);
  }

  /** The modifier keywords of the bits, each followed by a blank. */
  public static String toModifierString(int flags) {
    String text = java.lang.reflect.Modifier.toString(flags & ~0x200);
    return text.length() == 0 ? "" : text + " ";
  }

  // The access rule of a member: public members are open to all (unbounded), private ones to their
  // class (exact), protected ones to subclasses (super bound), where static ones hold for any
  // receiver (covariant); a final field with a constant value is loaded at compile time.

  public static boolean isUnbounded(int flags) {
    return isPublic(flags);
  }

  public static boolean isExact(int flags) {
    return isPrivate(flags);
  }

  public static boolean isSuperBound(int flags) {
    return isProtected(flags);
  }

  public static boolean isCovariant(int flags) {
    return isStatic(flags);
  }

  public static boolean isLoaded(int flags) {
    return isFinal(flags);
  }

  /** Bit 0x20: a synchronized method. */
  public static boolean isGeneric(int flags) {
    return (flags & 0x20) != 0;
  }

  /** Bit 0x40: a volatile field, or a bridge method of a class file. */
  public static boolean isOverride(int flags) {
    return (flags & 0x40) != 0;
  }

  // misc: the flags that ClassWriter reads from the access word it is given.

  /** Bit 0x800: strictfp; a strictfp class makes its methods with code strict. */
  public static boolean isStrict(int flags) {
    return java.lang.reflect.Modifier.isStrict(flags);
  }

  /** Bit 0x20000, above the class-file bits: the member is deprecated. */
  public static boolean isDeprecated(int flags) {
    return (flags & 0x20000) != 0;
  }
}
