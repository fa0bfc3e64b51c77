/*
 * Builds the outline tree of a Java source from an editor document. parse joins the rows into one
 * text, runs JavaParser over it into one BytecodeNavigator, and takes the unit the navigator
 * reports as the root. Each element's constructor then walks its node's body and adds one child
 * element per nested declaration it keeps. Every element shares that navigator and reads its
 * lines, columns and modifiers from its node when asked. The names of kinds 123 and 124 also carry
 * a parenthesized list of parameter types.
 */
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A declaration of a Java source as the structure view shows it, read from the syntax tree that
 * JavaParser makes of the text: the file, its types, and their constructors, methods, fields and
 * enum constants. Types are the elements with children (isTransient), fields and enum constants the
 * ones shown only with "Show all" (isVolatile). Lines and columns count from 0, as the editor's do.
 */
public class SourceElement implements ProgramElement {
    private final BytecodeNavigator tree;
    private final int node;
    private final SourceElement parent;
    private final int index;
    private final String name;
    private final List children = new ArrayList();

    /** The elements of the document's text; the root is the file, named name. */
    public static SourceElement parse(String name, LineBuffer document) {
        StringBuffer text = new StringBuffer();
        // Every row ends in '\n', so the parser's lines match the document's rows, shifted by one.
        for (int row = 0; row < document.getTokenCount(); row++)
            text.append(document.getChars(0, row, document.getTokenStart(row))).append('\n');
        StringTable names = new StringTable();
        // A one-element array, because the anonymous subclass can only capture a final local; it
        // holds the unit that the root is built from.
        final int[] unit = new int[1];
        // The parser adds a class named after the file when the text declares none; the outline
        // shows the unit as the text has it.
        BytecodeNavigator tree = new BytecodeNavigator(names) {
            public void ensureTypeDeclaration(int parsed, int type) {
                // If this is called more than once, the last unit passed becomes the root.
                unit[0] = parsed;
                super.ensureTypeDeclaration(parsed, type);
            }
        };
        try {
            new JavaParser(null, names, false, false, false, false).parse(new StringReader(text.toString()), 0, names.intern(name), 0, false, tree, false, false, false, false);
        } catch (IOException e) {
            // The text comes from memory, so an IOException is not expected; it becomes an
            // unchecked error.
            throw new InternalError(e.toString());
        }
        return new SourceElement(tree, unit[0], null, 0, name);
    }

    private SourceElement(BytecodeNavigator tree, int node, SourceElement parent, int index, String name) {
        this.tree = tree;
        this.node = node;
        this.parent = parent;
        this.index = index;
        this.name = name;
        int body = node;
        // For a type node, body becomes its last child of kind 122; its children are scanned
        // instead of the type's own.
        for (int i = 0; isType(tree.getOpcode(node)) && i < tree.getChildCount(node); i++) {
            if (tree.getOpcode(tree.getChild(node, i)) == 122)
                body = tree.getChild(node, i);
        }
        // Other nodes get no children, unless their own kind is 223, whose children are then
        // scanned directly.
        if (body == node && tree.getOpcode(node) != 223)
            return;
        for (int i = 0; i < tree.getChildCount(body); i++) {
            int child = tree.getChild(body, i);
            int kind = tree.getOpcode(child);
            // A kind 126 node adds one element per child of kind 194, not one for itself.
            if (kind == 126) {
                for (int j = 0; j < tree.getChildCount(child); j++) {
                    if (tree.getOpcode(tree.getChild(child, j)) == 194)
                        add(tree.getChild(child, j));
                }
            } else if (isType(kind) || kind == 123 || kind == 124 || kind == 208) {
                add(child);
            }
        }
    }

    private void add(int declaration) {
        String text = tree.getStringConstant(tree.getNameItem(declaration));
        int kind = tree.getOpcode(declaration);
        if (kind == 123 || kind == 124) {
            // The parameter list is child 3 for kind 123 and child 5 for kind 124; only its kind
            // 191 children count.
            int list = tree.getChild(declaration, kind == 123 ? 3 : 5);
            StringBuffer s = new StringBuffer(text).append('(');
            for (int i = 0; i < tree.getChildCount(list); i++) {
                int p = tree.getChild(list, i);
                if (tree.getOpcode(p) == 191)
                    s.append(s.charAt(s.length() - 1) == '(' ? "" : ", ").append(tree.getTypeText(tree.getChild(p, 1))).append(tree.getTrailingText(tree.getChild(p, 2)));
            }
            text = s.append(')').toString();
        }
        // The index is the new child's position among its siblings.
        children.add(new SourceElement(tree, declaration, this, children.size(), text));
    }

    private static boolean isType(int kind) {
        return kind == 120 || kind == 121 || kind == 220 || kind == 221 || kind == 227 || kind == 228;
    }

    /** The declaration whose lines the element takes: a declarator's field. */
    private int declaration() {
        // For any other kind the element's own node is the declaration.
        return tree.getOpcode(node) == 194 ? tree.getNext(node) : node;
    }

    public int getDepth() {
        // The root has depth 0, its types 1, their members 2.
        return parent == null ? 0 : parent.getDepth() + 1;
    }

    public int getIndex() {
        return index;
    }

    public boolean isFinal() {
        // The root and kind 208 elements report no modifiers, so every test of this kind is false
        // for them.
        return (getModifiers() & 0x10) != 0;
    }

    public boolean isStatic() {
        return (getModifiers() & 0x8) != 0;
    }

    public boolean isAbstract() {
        return (getModifiers() & 0x400) != 0;
    }

    public boolean isSynthetic() {
        return false;
    }

    public List getChildren() {
        return children;
    }

    public boolean isDeprecated() {
        return false;
    }

    public boolean isNative() {
        return (getModifiers() & 0x100) != 0;
    }

    public boolean isVolatile() {
        return tree.getOpcode(node) == 194 || tree.getOpcode(node) == 208;
    }

    public boolean isTransient() {
        // The root counts as a container too, so its types can be listed under it.
        return parent == null || isType(tree.getOpcode(node));
    }

    public boolean isSealed() {
        return false;
    }

    public boolean isInterface() {
        return (getModifiers() & 0x200) != 0;
    }

    public boolean isProtected() {
        return (getModifiers() & 0x4) != 0;
    }

    public boolean isAnnotation() {
        return false;
    }

    public boolean isEnum() {
        return (getModifiers() & 0x4000) != 0;
    }

    public boolean isRecord() {
        return false;
    }

    public int getStartLine() {
        // The navigator's lines count from 1 and the editor's from 0; the end line is shifted the
        // same way.
        return tree.getStartLine(declaration()) - 1;
    }

    public int getEndLine() {
        return tree.getEndLine(declaration()) - 1;
    }

    public int getModifiers() {
        return parent == null || tree.getOpcode(node) == 208 ? 0 : tree.getAccessFlags(node);
    }

    /** The column of the name when it stands on the first line, else of the declaration. */
    public int getColumn() {
        int at = parent == null ? node : tree.getNameItem(node);
        return (tree.getStartLine(at) - 1 == getStartLine() ? tree.getStartColumn(at) : tree.getStartColumn(declaration())) - 1;
    }

    public int getLength() {
        // For kinds 123 and 124 the length includes the parameter list added to the name.
        return name.length();
    }

    public String getName() {
        return name;
    }

    public String getQualifiedName() {
        // The file's name is left out: a method m in type B nested in type A gives "A.B.m(...)".
        return parent == null || parent.parent == null ? name : parent.getQualifiedName() + "." + name;
    }

    public ProgramElement getParent() {
        return parent;
    }

    public String getSignature() {
        return name;
    }

    public String getDescriptor() {
        return null;
    }

    public ProgramElement getEnclosing() {
        return parent;
    }

    public List getParameters() {
        // A new, empty list is returned on each call.
        return new ArrayList();
    }

    public String getSourceFile() {
        // Every element reports the root's name, the one given to parse.
        return parent == null ? name : parent.getSourceFile();
    }

    public String getDocComment() {
        return null;
    }

    public boolean isGeneric() {
        return false;
    }

    public boolean hasBody() {
        return false;
    }

    public boolean isOverride() {
        return false;
    }

    public boolean isVarargs() {
        return false;
    }
}
