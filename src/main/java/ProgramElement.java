/*
 * Declares read-only accessors for one element of a program: modifier flags and a raw modifiers
 * int, source position as start and end lines, column and length, simple and qualified names,
 * signature, descriptor and doc comment strings, links to parent and enclosing elements, and raw
 * Lists of children and parameters.
 */
import java.util.List;

public interface ProgramElement {
    public int getDepth();

    public int getIndex();

    public boolean isFinal();

    public boolean isStatic();

    public boolean isAbstract();

    public boolean isSynthetic();

    public List getChildren();

    public boolean isDeprecated();

    public boolean isNative();

    public boolean isVolatile();

    public boolean isTransient();

    public boolean isSealed();

    public boolean isInterface();

    public boolean isProtected();

    public boolean isAnnotation();

    public boolean isEnum();

    public boolean isRecord();

    public int getStartLine();

    public int getEndLine();

    public int getModifiers();

    public int getColumn();

    public int getLength();

    public String getName();

    public String getQualifiedName();

    public ProgramElement getParent();

    public String getSignature();

    public String getDescriptor();

    public ProgramElement getEnclosing();

    public List getParameters();

    public String getSourceFile();

    public String getDocComment();

    public boolean isGeneric();

    public boolean hasBody();

    public boolean isOverride();

    public boolean isVarargs();
}
