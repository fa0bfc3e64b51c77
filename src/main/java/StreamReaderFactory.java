/*
 * Reads a stream holding one or more class files end to end and builds the Java source text of
 * their declarations. create splits the bytes into class files by walking each file's structure
 * with classLength. ASM then feeds each one, without code, debug data or frames, to a StubWriter
 * that collects its header, fields, enum constants and method headers as text. The rendered member
 * classes are nested inside their outer classes, and the first class is rendered under a package
 * line. Generic signatures go through SourceSignature, which hands each type to a TypeText that
 * writes it in Java syntax.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureVisitor;

/**
 * Turns a class file into the Java source of its declarations, which JavaParser then reads:
 * the class with its generic signature, fields (constants keep their values), constructors and
 * methods, without bodies, a deprecated one with the doc comment saying so. Synthetic members and
 * anonymous classes are left out.
 */
public class StreamReaderFactory {
  public StreamReaderFactory(boolean writeDocs, boolean putCaret) {
  }

  /**
   * Reads a class file, followed in the stream by the files of its nested classes, which become
   * member types of their outer classes.
   */
  public Reader create(InputStream in) throws IOException {
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    // The whole stream is read first, since each class file's length is only known by walking its
    // bytes.
    for (int n; (n = in.read(buffer)) != -1;) bytes.write(buffer, 0, n);
    byte[] data = bytes.toByteArray();
    java.util.ArrayList classes = new java.util.ArrayList();
    // More than ten bytes must remain (magic number, both version numbers and the constant pool
    // count) before classLength can read a class; a shorter tail is ignored.
    for (int offset = 0; offset + 10 < data.length;) {
      int length = classLength(data, offset);
      StubWriter stub = new StubWriter();
      // ClassReader takes the offset and length, so each class is read in place from the shared
      // array.
      new ClassReader(data, offset, length).accept(stub, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
      classes.add(stub);
      offset += length;
    }
    StringBuffer out = new StringBuffer();
    // An empty stream gives an empty source.
    if (classes.isEmpty()) return new StringReader("");
    StubWriter top = (StubWriter)classes.get(0);
    // The package is the top class name up to its last slash: a/b/C gives package a.b, and a name
    // with no slash gives no package line.
    int slash = top.name.lastIndexOf('/');
    if (slash > 0) out.append("package ").append(javaName(top.name.substring(0, slash))).append(";\n");
    // Going from the last class back, every nested class is rendered only after its own nested
    // classes, which come later in the stream, were inserted into it. Inserting at the front keeps
    // member types in stream order. A class with no earlier class as its outer is not written.
    for (int i = classes.size() - 1; i > 0; i--) {
      // The innermost enclosing class is the longest name that starts the nested one.
      StubWriter nested = (StubWriter)classes.get(i);
      for (int j = i - 1; j >= 0; j--) {
        StubWriter outer = (StubWriter)classes.get(j);
        if (nested.name.startsWith(outer.name + "$")) {
          // The simple name starts after the outer name and its dollar sign: a/B$C inside a/B
          // renders from index 4, as C.
          outer.nested.insert(0, nested.render(outer.name.length() + 1));
          break;
        }
      }
    }
    // With no package, slash + 1 is 0, so the whole name is the class name.
    out.append(top.render(slash + 1));
    return new StringReader(out.toString());
  }

  /** The length of the class file at offset: its constant pool, members and attributes. */
  private static int classLength(byte[] b, int offset) {
    // Skips the four-byte magic number and the two two-byte version numbers.
    int p = offset + 8;
    int constants = u2(b, p);
    p += 2;
    // Constant pool entries are numbered from 1, so a count of n means n - 1 slots.
    for (int i = 1; i < constants; i++) {
      switch (b[p]) {
        // Utf8: tag, two-byte length, then that many bytes.
        case 1: p += 3 + u2(b, p + 1); break;
        // Long and Double: tag plus eight bytes, and each takes two pool slots, hence the extra
        // i++.
        case 5: case 6: p += 9; i++; break;
        // Class, String, MethodType, Module and Package: tag plus one two-byte index.
        case 7: case 8: case 16: case 19: case 20: p += 3; break;
        // MethodHandle: tag, a one-byte kind and a two-byte index.
        case 15: p += 4; break;
        // Integer, Float, the member references, NameAndType and the two dynamic kinds: tag plus
        // four bytes.
        default: p += 5;
      }
    }
    // Access flags, this class and superclass, two bytes each.
    p += 6;
    // Interface count, then one two-byte index per interface.
    p += 2 + 2 * u2(b, p);
    // Fields, then methods: each member has three two-byte items (flags, name, descriptor) before
    // its attributes.
    for (int group = 0; group < 2; group++) {
      int members = u2(b, p);
      p += 2;
      for (int i = 0; i < members; i++) p = skipAttributes(b, p + 6);
    }
    // The class attributes end the file; the result is the byte count from offset to there.
    return skipAttributes(b, p) - offset;
  }

  /**
   * Returns the position after the attribute table at p: each attribute is a two-byte name index,
   * a four-byte big-endian length and that many bytes.
   */
  private static int skipAttributes(byte[] b, int p) {
    int attributes = u2(b, p);
    p += 2;
    for (int i = 0; i < attributes; i++)
      p += 6 + ((b[p + 2] & 0xff) << 24 | (b[p + 3] & 0xff) << 16 | (b[p + 4] & 0xff) << 8 | (b[p + 5] & 0xff));
    return p;
  }

  /**
   * Unsigned big-endian two-byte value; masking with 0xff undoes Java's sign extension of bytes.
   */
  private static int u2(byte[] b, int p) {
    return (b[p] & 0xff) << 8 | (b[p + 1] & 0xff);
  }

  /** Java name of a binary name: java/util/Map$Entry is java.util.Map.Entry. */
  private static String javaName(String internalName) {
    return internalName.replace('/', '.').replace('$', '.');
  }

  /**
   * Writes access flags as source keywords in a fixed order. ACC_SYNCHRONIZED shares its bit with
   * a class flag, and ACC_VOLATILE and ACC_TRANSIENT share theirs with the bridge and varargs
   * method flags, so isMethod picks which reading applies.
   */
  private static String modifiers(int access, boolean isMethod) {
    StringBuffer s = new StringBuffer();
    if ((access & Opcodes.ACC_PUBLIC) != 0) s.append("public ");
    if ((access & Opcodes.ACC_PROTECTED) != 0) s.append("protected ");
    if ((access & Opcodes.ACC_PRIVATE) != 0) s.append("private ");
    if ((access & Opcodes.ACC_STATIC) != 0) s.append("static ");
    if ((access & Opcodes.ACC_FINAL) != 0) s.append("final ");
    if ((access & Opcodes.ACC_ABSTRACT) != 0) s.append("abstract ");
    if ((access & Opcodes.ACC_NATIVE) != 0) s.append("native ");
    if (isMethod && (access & Opcodes.ACC_SYNCHRONIZED) != 0) s.append("synchronized ");
    if (!isMethod && (access & Opcodes.ACC_TRANSIENT) != 0) s.append("transient ");
    if (!isMethod && (access & Opcodes.ACC_VOLATILE) != 0) s.append("volatile ");
    return s.toString();
  }

  /**
   * Collects one class as text while ASM visits it; create calls render only after every class is
   * read, so nested is filled by then.
   */
  private static class StubWriter extends ClassVisitor {
    /**
     * Internal binary name with slashes and dollar signs, such as a/B$C.
     */
    String name;
    /**
     * Rendered member types, inserted by create before this class is rendered.
     */
    final StringBuffer nested = new StringBuffer();
    /**
     * Field and method declarations, in visiting order.
     */
    private final StringBuffer members = new StringBuffer();
    /**
     * Enum constant names, comma separated.
     */
    private final StringBuffer constants = new StringBuffer();
    /**
     * Set from the class header, then replaced by the flags of this class's own InnerClasses entry
     * when it has one.
     */
    private int access;
    private String signature, superName;
    private String[] interfaces;
    /**
     * isEnum and isInterface come from the header flags and choose the keyword and the implicit
     * flags to drop; isInner is set only from this class's InnerClasses entry.
     */
    private boolean isEnum, isInterface, isInner;

    StubWriter() {
      super(Opcodes.ASM9);
    }

    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      this.access = access;
      this.name = name;
      this.signature = signature;
      this.superName = superName;
      this.interfaces = interfaces;
      isEnum = (access & Opcodes.ACC_ENUM) != 0;
      isInterface = (access & Opcodes.ACC_INTERFACE) != 0;
    }

    public void visitInnerClass(String name, String outerName, String innerName, int access) {
      // The entry for the class itself holds its flags as a member: private, static and the like.
      if (name.equals(this.name)) {
        this.access = access;
        // A static nested class, or one with no outer name such as a local class, is not inner
        // here.
        isInner = (access & Opcodes.ACC_STATIC) == 0 && outerName != null;
      }
    }

    /** The declaration, its simple name being the part of the binary name from start on. */
    String render(int start) {
      StringBuffer out = new StringBuffer();
      // Interfaces, annotation types included, are implicitly abstract and a nested one implicitly
      // static, and enums carry final, abstract and static flags that source leaves implicit, so
      // these bits are dropped before the keywords are written.
      int flags = access & ~(isInterface ? Opcodes.ACC_ABSTRACT | Opcodes.ACC_STATIC : 0)
          & ~(isEnum ? Opcodes.ACC_FINAL | Opcodes.ACC_ABSTRACT | Opcodes.ACC_STATIC : 0);
      out.append(modifiers(flags, false));
      // Annotation types also carry the interface flag, so they are tested first.
      out.append((access & Opcodes.ACC_ANNOTATION) != 0 ? "@interface " : isInterface ? "interface " : isEnum ? "enum " : "class ");
      out.append(name.substring(start));
      String superclass;
      String[] implemented = interfaces;
      // A generic signature already gives the supertypes with their type arguments in Java syntax;
      // otherwise the raw names from the header are converted in place.
      if (signature != null) {
        SourceSignature s = new SourceSignature();
        new SignatureReader(signature).accept(s);
        out.append(s.typeParameters());
        superclass = s.superclass.length() == 0 ? null : s.superclass.toString();
        implemented = (String[])s.interfaces.toArray(new String[0]);
      } else {
        superclass = superName == null ? null : javaName(superName);
        for (int i = 0; implemented != null && i < implemented.length; i++) implemented[i] = javaName(implemented[i]);
      }
      // Interfaces and enums have implicit supertypes and java.lang.Object is the default, so no
      // extends is written for them.
      if (superclass != null && !isInterface && !isEnum && !superclass.equals("java.lang.Object"))
        out.append(" extends ").append(superclass);
      // Annotation types list no super-interfaces; an interface extends its interfaces, a class
      // implements them.
      if (implemented != null && implemented.length > 0 && (access & Opcodes.ACC_ANNOTATION) == 0) {
        out.append(isInterface ? " extends " : " implements ");
        for (int i = 0; i < implemented.length; i++) out.append(i > 0 ? ", " : "").append(implemented[i]);
      }
      out.append(" {\n");
      // The semicolon ends the constant list so members can follow, even when there are no
      // constants.
      if (isEnum) out.append(constants).append("  ;\n");
      out.append(members).append(nested).append("}\n");
      return out.toString();
    }

    /**
     * Synthetic fields are skipped, and enum constants only add their name to the constant list.
     */
    public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
      if ((access & Opcodes.ACC_SYNTHETIC) != 0) return null;
      if (isEnum && (access & Opcodes.ACC_ENUM) != 0) {
        constants.append(constants.length() > 0 ? ",\n  " : "  ").append(name);
        return null;
      }
      members.append(deprecation(access)).append("  ").append(modifiers(access, false)).append(type(descriptor, signature)).append(' ').append(name);
      // The constant pool stores a boolean constant as an Integer, so a Z field with value 1 is
      // written true and 0 false; other values go through literal.
      String literal = descriptor.equals("Z") && value instanceof Integer ? String.valueOf(((Integer)value).intValue() != 0) : literal(value);
      // Only static fields get their value as initializer; a null literal leaves the field without
      // one.
      if (literal != null && (access & Opcodes.ACC_STATIC) != 0) members.append(" = ").append(literal);
      members.append(";\n");
      return null;
    }

    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
      // Synthetic and bridge methods and the static initializer have no source declaration.
      if ((access & (Opcodes.ACC_SYNTHETIC | Opcodes.ACC_BRIDGE)) != 0 || name.equals("<clinit>")) return null;
      // For an enum, constructors and the values() and valueOf(String) methods every enum has
      // implicitly are left out.
      if (isEnum && (name.equals("<init>") || name.equals("values") && descriptor.startsWith("()")
          || name.equals("valueOf") && descriptor.startsWith("(Ljava/lang/String;)"))) return null;
      boolean isConstructor = name.equals("<init>");
      // Interface methods drop abstract, which source leaves implicit; varargs is shown as ...
      // below rather than as a keyword.
      int flags = access & ~(Opcodes.ACC_VARARGS | (isInterface ? Opcodes.ACC_ABSTRACT : 0));
      StringBuffer out = members;
      out.append(deprecation(access)).append("  ").append(modifiers(flags, true));
      String[] parameters;
      String result;
      String[] thrown = exceptions;
      // With a signature, the type parameters come before the result type, as in public <T> T
      // get(T p0); exceptions come from the signature when it lists any, else from the raw names.
      if (signature != null) {
        SourceSignature s = new SourceSignature();
        new SignatureReader(signature).accept(s);
        out.append(s.typeParameters());
        parameters = (String[])s.parameters.toArray(new String[0]);
        result = s.result;
        if (!s.exceptions.isEmpty()) thrown = (String[])s.exceptions.toArray(new String[0]);
        else if (thrown != null) for (int i = 0; i < thrown.length; i++) thrown[i] = javaName(thrown[i]);
      } else {
        // Without a signature, descriptor (Ljava/util/Map$Entry;[I)V gives parameters
        // java.util.Map.Entry and int[] and result void.
        Type[] types = Type.getArgumentTypes(descriptor);
        // The constructor of an inner class takes the outer instance first.
        int first = isConstructor && isInner && types.length > 0 ? 1 : 0;
        parameters = new String[types.length - first];
        for (int i = first; i < types.length; i++) parameters[i - first] = javaName(types[i].getClassName());
        result = javaName(Type.getReturnType(descriptor).getClassName());
        for (int i = 0; thrown != null && i < thrown.length; i++) thrown[i] = javaName(thrown[i]);
      }
      // A constructor takes the simple class name, the text after the last dollar sign or slash:
      // a/B$C gives C.
      if (isConstructor) out.append(this.name.substring(Math.max(this.name.lastIndexOf('$'), this.name.lastIndexOf('/')) + 1));
      else out.append(result).append(' ').append(name);
      out.append('(');
      for (int i = 0; i < parameters.length; i++) {
        String p = parameters[i];
        // A varargs method's last parameter is written String... instead of String[].
        if (i == parameters.length - 1 && (access & Opcodes.ACC_VARARGS) != 0 && p.endsWith("[]"))
          p = p.substring(0, p.length() - 2) + "...";
        // Parameter names are not read, so each is p followed by its position.
        out.append(i > 0 ? ", " : "").append(p).append(" p").append(i);
      }
      out.append(')');
      if (thrown != null && thrown.length > 0) {
        out.append(" throws ");
        for (int i = 0; i < thrown.length; i++) out.append(i > 0 ? ", " : "").append(thrown[i]);
      }
      // A constructor gets an empty body; every other method ends with a semicolon.
      out.append(isConstructor ? " {}\n" : ";\n");
      return null;
    }

    /** The doc comment that a member the class file marks deprecated (its Deprecated attribute) has in its source. */
    private static String deprecation(int access) {
      return (access & Opcodes.ACC_DEPRECATED) != 0 ? "  /** @deprecated */\n" : "";
    }

    /**
     * The field's type in Java syntax: from the descriptor with dollar signs turned to dots, or
     * from the generic signature, whose whole type TypeText adds as the one list element.
     */
    private static String type(String descriptor, String signature) {
      if (signature == null) return javaName(Type.getType(descriptor).getClassName());
      java.util.ArrayList type = new java.util.ArrayList();
      new SignatureReader(signature).acceptType(new TypeText(new StringBuffer(), type));
      return (String)type.get(0);
    }

    /**
     * A Java literal for a constant value, or null when there is none, which leaves the field
     * without initializer.
     */
    private static String literal(Object value) {
      if (value instanceof String) {
        StringBuffer s = new StringBuffer("\"");
        String text = (String)value;
        // Quotes and backslashes are escaped, newline, return and tab get their short escapes, and
        // any other control character a three-digit octal escape: for c = 1, c | 01000 is octal
        // 1001, whose last three digits give \001.
        for (int i = 0; i < text.length(); i++) {
          char c = text.charAt(i);
          if (c == '"' || c == '\\') s.append('\\').append(c);
          else if (c == '\n') s.append("\\n");
          else if (c == '\r') s.append("\\r");
          else if (c == '\t') s.append("\\t");
          else if (c < ' ') s.append("\\").append(Integer.toOctalString(c | 01000).substring(1));
          else s.append(c);
        }
        return s.append('"').toString();
      }
      if (value instanceof Integer) return value.toString();
      // A long constant needs the L suffix to be read as long.
      if (value instanceof Long) return value + "L";
      // Infinite and NaN floats and doubles have no literal form, so they get no initializer.
      if (value instanceof Float) return ((Float)value).isInfinite() || ((Float)value).isNaN() ? null : value + "f";
      if (value instanceof Double) return ((Double)value).isInfinite() || ((Double)value).isNaN() ? null : value.toString();
      return null;
    }
  }

  /**
   * Writes a class, method or field signature in Java syntax: the type parameters, then the
   * superclass and interfaces, the parameters, result and exceptions, or the one type.
   */
  private static class SourceSignature extends SignatureVisitor {
    /**
     * The superclass text of a class signature.
     */
    final StringBuffer superclass = new StringBuffer();
    /**
     * Each list gets one finished type text per entry, added by its TypeText.
     */
    final java.util.ArrayList interfaces = new java.util.ArrayList();
    final java.util.ArrayList parameters = new java.util.ArrayList();
    final java.util.ArrayList exceptions = new java.util.ArrayList();
    /**
     * Set by the return type's visitor once that type is finished.
     */
    String result;
    private final StringBuffer formals = new StringBuffer();
    /**
     * Whether the current type parameter already has a bound, so that the next one joins with &.
     */
    private boolean boundSeen;

    SourceSignature() {
      super(Opcodes.ASM9);
    }

    /**
     * The type parameters in angle brackets with a trailing space, or nothing when none were
     * visited.
     */
    String typeParameters() {
      return formals.length() == 0 ? "" : "<" + formals + "> ";
    }

    public void visitFormalTypeParameter(String name) {
      formals.append(formals.length() > 0 ? ", " : "").append(name);
      boundSeen = false;
    }

    public SignatureVisitor visitClassBound() {
      return bound();
    }

    public SignatureVisitor visitInterfaceBound() {
      return bound();
    }

    /**
     * <T:Ljava/lang/Object;:Ljava/lang/Comparable<TT;>;> gives T extends java.lang.Object &
     * java.lang.Comparable<T>; each bound is written straight into formals.
     */
    private SignatureVisitor bound() {
      formals.append(boundSeen ? " & " : " extends ");
      boundSeen = true;
      return new TypeText(formals, null);
    }

    /**
     * The superclass goes into its own buffer rather than a list, since there is only one.
     */
    public SignatureVisitor visitSuperclass() {
      return new TypeText(superclass, null);
    }

    public SignatureVisitor visitInterface() {
      return new TypeText(new StringBuffer(), interfaces);
    }

    public SignatureVisitor visitParameterType() {
      return new TypeText(new StringBuffer(), parameters);
    }

    public SignatureVisitor visitExceptionType() {
      return new TypeText(new StringBuffer(), exceptions);
    }

    /**
     * done is overridden so the finished return type lands in result instead of a list.
     */
    public SignatureVisitor visitReturnType() {
      final StringBuffer text = new StringBuffer();
      return new TypeText(text, null) {
        void done() {
          result = text.toString();
        }
      };
    }
  }

  /** Appends one type in Java syntax to text, and the finished text to list when one is given. */
  private static class TypeText extends SignatureVisitor {
    /**
     * Shared with the enclosing TypeText for type arguments, so a whole generic type builds up in
     * one buffer.
     */
    private final StringBuffer text;
    /**
     * Null for type arguments and bounds, so only the outermost type of each signature item is
     * added.
     */
    private final java.util.List list;
    /**
     * Is -1 while no argument list is open at the current class level, and 1 once < is written.
     */
    private int arguments = -1;
    /**
     * Array levels seen before the element type; each becomes [] after it.
     */
    private int dimensions;

    TypeText(StringBuffer text, java.util.List list) {
      super(Opcodes.ASM9);
      this.text = text;
      this.list = list;
    }

    void done() {
      if (list != null) list.add(text.toString());
    }

    /**
     * Runs when the whole type is written: a primitive or type variable finishes at once, a class
     * type at visitEnd.
     */
    private void finish() {
      for (; dimensions > 0; dimensions--) text.append("[]");
      done();
    }

    public void visitBaseType(char descriptor) {
      text.append(Type.getType(String.valueOf(descriptor)).getClassName());
      finish();
    }

    public void visitTypeVariable(String name) {
      text.append(name);
      finish();
    }

    public SignatureVisitor visitArrayType() {
      dimensions++;
      return this;
    }

    public void visitClassType(String name) {
      text.append(javaName(name));
      arguments = -1;
    }

    /**
     * An argument list on the outer class is closed before the inner name: Lp/Outer<TT;>.Inner;
     * gives p.Outer<T>.Inner.
     */
    public void visitInnerClassType(String name) {
      closeArguments();
      text.append('.').append(name);
    }

    public void visitTypeArgument() {
      text.append(arguments < 0 ? "<" : ", ").append('?');
      arguments = 1;
    }

    /**
     * Ljava/util/Map<TK;TV;>; gives java.util.Map<K, V>; an invariant argument gets no wildcard
     * prefix, and its own visitor writes into the same buffer and adds to no list.
     */
    public SignatureVisitor visitTypeArgument(char wildcard) {
      text.append(arguments < 0 ? "<" : ", ");
      arguments = 1;
      if (wildcard == SignatureVisitor.EXTENDS) text.append("? extends ");
      else if (wildcard == SignatureVisitor.SUPER) text.append("? super ");
      return new TypeText(text, null);
    }

    private void closeArguments() {
      if (arguments > 0) text.append('>');
      arguments = -1;
    }

    /**
     * Closes any open argument list, then appends the array brackets.
     */
    public void visitEnd() {
      closeArguments();
      finish();
    }
  }
}
