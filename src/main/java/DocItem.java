/*
 * Wraps one element of an ExtendedSession, named by its int index, as a ProgramElement for
 * display: a package, class, field, method, parameter, plain text or placeholder. Each constructor
 * sets exactly one kind flag and the name. Constructors backed by the session recursively build a
 * DocItem for a field type, return type or parameter type and keep it as target. Later calls add
 * state: resolveTarget re-resolves target against a receiver type, loadSubItems builds parameter
 * items, resolveReturnType records the enclosing type or package, and refresh renders the
 * declaration HTML, doc-comment HTML and source position that the synchronized getters read.
 */
import java.util.ArrayList;
import java.util.List;

public class DocItem implements ProgramElement  {

	/**
	 * The index constructor sets instance for a method that is not a constructor; isNative returns
	 * it.
	 */
	private boolean instance;
	/**
	 * classRef marks a field, typeRef a class, packageRef a package and unknown any other element;
	 * isVolatile, isTransient, isInterface and isSealed return them.
	 */
	private boolean classRef;
	private boolean typeRef;
	private boolean packageRef;
	/**
	 * detailed, literal, textual and named are set by the nine-argument, single-String,
	 * String-plus-boolean and String-plus-index constructors respectively.
	 */
	private boolean detailed;
	private boolean literal;
	private boolean unknown;
	/**
	 * Set for a constructor by the index constructor; isRecord returns it.
	 */
	private boolean staticMember;
	private boolean named;
	private boolean textual;
	/**
	 * signatureReady and htmlReady are read under the object lock by isAbstract and isSynthetic.
	 * refresh sets both under the same lock, but sets only htmlReady for a package.
	 */
	private boolean signatureReady;
	private boolean htmlReady;
	private String itemName;
	private String packageName;
	/**
	 * summaryHtml holds the doc-comment HTML and is returned by getSourceFile; declarationHtml
	 * holds the rendered declaration and is returned by getDocComment.
	 */
	private String summaryHtml;
	private String declarationHtml;
	/**
	 * The item for the field type, method return type or parameter type, or a "?" literal item
	 * when that type fails to load; getEnclosing returns it.
	 */
	private ProgramElement target;
	/**
	 * Set from a type node's parent element, or by resolveReturnType to the package of a top-level
	 * class or of a constructor's top-level owner.
	 */
	private ProgramElement parent;
	/**
	 * Only the eleven-argument constructor sets this, so getChildren returns null for every other
	 * item.
	 */
	private List annotations;
	private boolean parameterized;
	/**
	 * One named item per method parameter, filled by loadSubItems and null before then.
	 */
	private List subItems;
	/**
	 * The nine-argument constructor puts retType, paramTypes and extraFlags into accessFlags,
	 * paramCount and arrayDepth; the ten-int constructor fills them from its position arguments.
	 */
	private int accessFlags;
	private int paramCount;
	private int arrayDepth;
	/**
	 * getLength returns nameIndex and getColumn returns sourceLine.
	 */
	private int nameIndex;
	private int sourceLine;
	/**
	 * Set only by the ten-int constructor and read by getDepth and getIndex.
	 */
	private int startOffset;
	private int endOffset;
	/**
	 * desc in the nine-argument constructor, the source path after refresh; getQualifiedName
	 * returns it.
	 */
	private String constantValue;
	/**
	 * -1 means no session element, and equals never matches an item whose memberIndex is -1.
	 */
	private int memberIndex;
	/**
	 * AST node index from the StringTable constructor; refresh uses it to look up memberIndex.
	 */
	private int typeIndex;
	/**
	 * Session modifier flags of the class, field or method; used by the AccessFlags checks and by
	 * the modifier text in declarations.
	 */
	private int modifierFlags;
	/**
	 * isStatic returns varargs and isFinal returns synthetic.
	 */
	private boolean varargs;
	private boolean synthetic;
	/**
	 * Qualified name of the erased enclosing type, set by resolveReturnType and returned by
	 * getName.
	 */
	private String returnType;

	/**
	 * Literal item for fixed text; the other constructors use it with "?" when a type cannot be
	 * loaded.
	 */
	public DocItem(String name) {
		this.memberIndex = -1;
		this.typeIndex = -1;
		literal = true;
		itemName = name;
	}

	/**
	 * The boolean is never read; choosing this overload is what marks the item as textual.
	 */
	public DocItem(String name, boolean flag) {
		this.memberIndex = -1;
		this.typeIndex = -1;
		textual = true;
		itemName = name;
	}

	/**
	 * Parameter item: an index of -1 gives a "?" target, which loadSubItems passes when the
	 * parameter type fails to load.
	 */
	public DocItem(BuildTask task, ExtendedSession session, String name, int index) {
		this.memberIndex = -1;
		this.typeIndex = -1;
		named = true;
		itemName = name;
		if (index == -1) {
			target = new DocItem("?");
		}
		else {
			target = new DocItem(task, session, index);
		}
	}

	/**
	 * Pre-rendered item that skips refresh: the declaration is the escaped display name of index
	 * in link colour followed by name, the summary is empty, and both ready flags are set.
	 * retType, paramTypes and extraFlags become what getStartLine, getEndLine and getModifiers
	 * return.
	 */
	public DocItem(BuildTask task, ExtendedSession session, boolean isSynthetic, String name, int index, String desc, int retType, int paramTypes, int extraFlags) {
		this.memberIndex = -1;
		this.typeIndex = -1;
		detailed = true;
		synthetic = isSynthetic;
		itemName = name;
		target = new DocItem(task, session, index);
		constantValue = desc;
		accessFlags = retType;
		arrayDepth = extraFlags;
		paramCount = paramTypes;
		signatureReady = true;
		declarationHtml = "<code>";
		declarationHtml += "<font color=\"#0000EE\">" + escapeHtml(session.getDisplayName(index)) + "</font>";
		declarationHtml += " " + itemName + "</code>";
		summaryHtml = "";
		htmlReady = true;
	}

	/**
	 * Same as the ten-int form, plus the annotation list that getChildren returns.
	 */
	public DocItem(BuildTask task, ExtendedSession session, int memberIndex, int modFlags, int startPos, int endPos, int headerPos, int startLine, int endLineVal, int colVal, List annots) {
		this(task, session, memberIndex, modFlags, startPos, endPos, headerPos, startLine, endLineVal, colVal);
		annotations = annots;
	}

	/**
	 * Builds the session item and then overwrites its position fields. startPos, endPos and
	 * headerPos go to getStartLine, getEndLine and getModifiers; colVal and lenVal go to getLength
	 * and getColumn; startLine and endLineVal go to getDepth and getIndex.
	 */
	public DocItem(BuildTask task, ExtendedSession session, int memberIndex, int startPos, int endPos, int headerPos, int startLine, int endLineVal, int colVal, int lenVal) {
		this(task, session, memberIndex);
		signatureReady = true;
		nameIndex = colVal;
		sourceLine = lenVal;
		startOffset = startLine;
		endOffset = endLineVal;
		accessFlags = startPos;
		paramCount = endPos;
		arrayDepth = headerPos;
	}

	/**
	 * varIndicator is what isStatic returns later.
	 */
	public DocItem(BuildTask task, ExtendedSession session, int memberIndex, boolean varIndicator) {
		this(task, session, memberIndex);
		varargs = varIndicator;
	}

	/**
	 * isSynth is what isFinal returns later.
	 */
	public DocItem(BuildTask task, ExtendedSession session, boolean isSynth, int index) {
		this(task, session, index);
		synthetic = isSynth;
	}

	/**
	 * Classifies index by asking the session in a fixed order: field, method, class, package, then
	 * unknown. Fields and methods recurse to build their type's item, so a chain of items is built
	 * eagerly until a type that is neither field nor method is reached; a LoadException ends the
	 * chain at "?".
	 */
	public DocItem(BuildTask task, ExtendedSession session, int index) {
		this.memberIndex = -1;
		this.typeIndex = -1;
		memberIndex = index;
		if (session.isField(memberIndex)) {
			classRef = true;
			itemName = session.getDisplayName(memberIndex);
			try {
				int packageIndex = session.getFieldType(memberIndex);
				target = new DocItem(task, session, packageIndex);
			}
			catch (LoadException ex) {
				target = new DocItem("?");
			}
			modifierFlags = session.getFieldFlags(memberIndex);
		}
		else if (session.isMethod(memberIndex)) {
			if (session.isConstructor(memberIndex)) {
				staticMember = true;
			}
			else {
				instance = true;
			}
			itemName = session.getDisplayName(memberIndex);
			// true when the method has at least one parameter; isDeprecated returns it.
			parameterized = session.getParameterCount(memberIndex) > 0;
			try {
				int classIndex = session.getReturnType(memberIndex);
				target = new DocItem(task, session, classIndex);
			}
			catch (LoadException ex) {
				target = new DocItem("?");
			}
			modifierFlags = session.getMethodFlags(memberIndex);
		}
		else if (session.isClass(memberIndex)) {
			typeRef = true;
			// Classes use the simple name; the other kinds use the display name.
			itemName = session.getSimpleName(memberIndex);
			modifierFlags = session.getClassFlags(memberIndex);
		}
		else if (session.isPackage(memberIndex)) {
			packageRef = true;
			itemName = session.getDisplayName(memberIndex);
			packageName = session.getQualifiedName(memberIndex);
		}
		else {
			unknown = true;
			itemName = session.getDisplayName(memberIndex);
		}
	}

	/**
	 * Class item from an AST node: the name comes from the StringTable through the task's name id,
	 * and memberIndex stays -1 until refresh maps typeIndex to an element.
	 */
	public DocItem(BuildTask task, ExtendedSession session, StringTable strings, int astNodeIndex) {
		this.memberIndex = -1;
		this.typeIndex = -1;
		typeRef = true;
		itemName = strings.getString(task.getNameId(astNodeIndex));
		typeIndex = astNodeIndex;
		int parentIndex = session.getTypeParent(astNodeIndex);
		// A parent equal to getNoElement leaves parent null.
		if (parentIndex != session.getNoElement()) {
			parent = new DocItem(task, session, parentIndex);
		}
	}

	/**
	 * Returns startOffset, which only the ten-int constructor sets.
	 */
	public int getDepth() {
		return startOffset;
	}

	public int getIndex() {
		return endOffset;
	}

	public boolean isFinal() {
		return synthetic;
	}

	public boolean isStatic() {
		return varargs;
	}

	public int getTypeIndex() {
		return typeIndex;
	}

	public int getMemberIndex() {
		return memberIndex;
	}

	/**
	 * Replaces target with the field type or method return type as seen from the receiver
	 * targetIndex. An array receiver becomes getObjectType and a type variable becomes its upper
	 * bound before the lookup. Other receivers pass unchanged, and items that are neither field
	 * nor method keep their target.
	 */
	public void resolveTarget(BuildTask task, ExtendedSession session, int targetIndex) {
		if (session.isField(memberIndex)) {
			try {
				if (session.isArray(targetIndex)) {
					targetIndex = session.getObjectType();
				}
				else if (session.isTypeVariable(targetIndex)) {
					targetIndex = session.getUpperBound(targetIndex);
				}
				else if (session.isArray(targetIndex)) {
					targetIndex = session.getUpperBound(targetIndex);
				}
				int resolvedIndex = session.getFieldTypeIn(memberIndex, targetIndex);
				target = new DocItem(task, session, resolvedIndex);
			}
			catch (LoadException ex) {
				target = new DocItem("?");
			}
		}
		else if (session.isMethod(memberIndex)) {
			try {
				if (session.isArray(targetIndex)) {
					targetIndex = session.getObjectType();
				}
				else if (session.isTypeVariable(targetIndex)) {
					targetIndex = session.getUpperBound(targetIndex);
				}
				else if (session.isArray(targetIndex)) {
					targetIndex = session.getUpperBound(targetIndex);
				}
				int methodIndex = session.getReturnTypeIn(memberIndex, targetIndex);
				target = new DocItem(task, session, methodIndex);
			}
			catch (LoadException ex) {
				target = new DocItem("?");
			}
		}
	}

	/**
	 * For a method, rebuilds subItems with one named item per parameter, each typed as seen from
	 * the receiver annotTypeValRef. The receiver is reduced first, a type variable to its upper
	 * bound and then an array to its upper bound. A LoadException keeps the value reached so far,
	 * and non-methods leave subItems untouched.
	 */
	public void loadSubItems(BuildTask task, ExtendedSession session, int annotTypeValRef) {
		if (session.isMethod(memberIndex)) {
			int methodIdx = annotTypeValRef;
			try {
				if (session.isTypeVariable(methodIdx)) {
					methodIdx = session.getUpperBound(methodIdx);
				}
				if (session.isArray(methodIdx)) {
					methodIdx = session.getUpperBound(methodIdx);
				}
			}
			catch (LoadException ex) {}
			int annotCount = session.getParameterCount(memberIndex);
			subItems = new ArrayList(annotCount);
			for (int annotIndex = 0; annotIndex < annotCount; annotIndex++) {
				String annotName = session.getParameterName(memberIndex, annotIndex);
				// Example: with three parameters and varargs, only index 2 gets its name prefixed
				// with "... ".
				if (annotIndex == annotCount - 1 && session.isVarargs(memberIndex)) {
					annotName = "... " + annotName;
				}
				int defaultVal;
				try {
					defaultVal = session.getParameterTypeIn(memberIndex, methodIdx, annotIndex);
					// a varargs array parameter is shown with its component type
					if (annotIndex == annotCount - 1 && session.isVarargs(memberIndex) && session.isArray(defaultVal)) {
						int elementName = session.getComponentType(defaultVal);
						subItems.add(new DocItem(task, session, annotName, elementName));
					}
					else {
						subItems.add(new DocItem(task, session, annotName, defaultVal));
					}
				}
				catch (LoadException ex) {
					// The parameter keeps its slot with a "?" type, so subItems always ends with
					// annotCount entries.
					subItems.add(new DocItem(task, session, annotName, -1));
				}
			}
		}
	}

	/**
	 * Shares the object lock with the position and HTML getters, so a reader sees either the old
	 * set of values or the new set. An item built from an AST node first gets memberIndex from
	 * typeIndex; an item whose memberIndex is still -1 is left as it is.
	 */
	public synchronized void refresh(BuildTask task, ExtendedSession session) {
		if (typeIndex != -1 && memberIndex == -1) {
			// Because memberIndex is checked, this lookup is skipped once memberIndex holds a
			// value other than -1.
			memberIndex = session.getElementOfType(typeIndex);
			modifierFlags = session.getClassFlags(memberIndex);
		}
		if (memberIndex != -1) {
			if (session.isPackage(memberIndex)) {
				// A package gets only its declaration line; there is no doc comment or position.
				htmlReady = true;
				declarationHtml = buildDeclarationHtml(task, session);
				summaryHtml = "";
			}
			else {
				htmlReady = true;
				signatureReady = true;
				declarationHtml = buildDeclarationHtml(task, session);
				summaryHtml = DocCommentHtml.toHtml(session.getDocComment(memberIndex));
				// Fields are reused here: constantValue holds the source file name, accessFlags
				// the start line, paramCount the end line, arrayDepth the start column, nameIndex
				// the end column and sourceLine the name offset.
				// A primitive or array type has no file.
				constantValue = session.getFileId(memberIndex) == -1 ? null : task.getPath(session.getFileId(memberIndex));
				accessFlags = session.getStartLine(memberIndex);
				paramCount = session.getEndLine(memberIndex);
				arrayDepth = session.getStartColumn(memberIndex);
				nameIndex = session.getEndColumn(memberIndex);
				sourceLine = session.getNameOffset(memberIndex);
			}
		}
	}

	/**
	 * Stores in returnType the erased qualified name of the type that encloses the member. Fields
	 * and methods use their owner, a constructor uses its owner's outer type, and a nested class
	 * uses its outer type. For a top-level class, or a constructor whose owner is top-level, it
	 * sets parent to the package item when one exists and leaves returnType unchanged. Any other
	 * kind returns with nothing set.
	 */
	public void resolveReturnType(BuildTask task, ExtendedSession session) {
		int enclosingIndex;
		if (session.isField(memberIndex)) {
			enclosingIndex = session.getFieldOwner(memberIndex);
		}
		else if (session.isMethod(memberIndex)) {
			if (session.isConstructor(memberIndex)) {
				int ownerTypeIndex = session.getMethodOwner(memberIndex);
				if (session.isTopLevel(ownerTypeIndex)) {
					int packageIndex = session.getPackage(ownerTypeIndex);
					if (packageIndex != session.getNoElement()) {
						parent = new DocItem(task, session, packageIndex);
					}
					return;
				}
				enclosingIndex = session.getOuterType(ownerTypeIndex);
			}
			else {
				enclosingIndex = session.getMethodOwner(memberIndex);
			}
		}
		else if (session.isClass(memberIndex) && !session.isTopLevel(memberIndex)) {
			enclosingIndex = session.getOuterType(memberIndex);
		}
		else {
			if (session.isClass(memberIndex) && session.isTopLevel(memberIndex)) {
				int packageIndex = session.getPackage(memberIndex);
				if (packageIndex != session.getNoElement()) {
					parent = new DocItem(task, session, packageIndex);
				}
			}
			return;
		}
		int qualifiedIndex = session.getErasure(enclosingIndex);
		returnType = session.getQualifiedName(qualifiedIndex);
	}

	/**
	 * Builds the declaration in code tags, then after a <p> the kind and erased qualified name of
	 * the container. Type names are wrapped in link-colour font tags and most are escaped. A type
	 * lookup that throws LoadException writes "?" in its place or drops that part.
	 */
	private String buildDeclarationHtml(BuildTask task, ExtendedSession session) {
		String html = "<code>";
		if (session.isPackage(memberIndex)) {
			html += "<b>package </b>" + session.getQualifiedName(memberIndex);
		}
		else if (session.isClass(memberIndex)) {
			// The modifier text comes from the flags stored at construction or by refresh, not
			// from a fresh lookup.
			html += "<b>" + AccessFlags.toModifierString(modifierFlags) + "</b>";
			if (session.isInterface(memberIndex)) {
				html += "<b>interface </b>";
			}
			else if (session.isEnum(memberIndex)) {
				html += "<b>enum </b>";
			}
			else {
				html += "<b>class </b>";
			}
			html += "<font color=\"#0000EE\">" + session.getSimpleName(memberIndex) + "</font>";
			int typeParamCount = session.getTypeParameterCount(memberIndex);
			if (typeParamCount > 0) {
				html += "<font color=\"#0000EE\">&lt;</font>";
				for (int typeParamIdx = 0; typeParamIdx < typeParamCount; typeParamIdx++) {
					try {
						int typeParamType = session.getTypeParameter(memberIndex, typeParamIdx);
						html += "<font color=\"#0000EE\">" + session.getDisplayName(typeParamType) + "</font>";
						int boundCount = session.boundCount(typeParamType);
						// a single bound of Object is not shown
						if (boundCount > 0 && (boundCount != 1 || session.boundAt(typeParamType, 0) != session.getObjectType())) {
							html += "<b> extends </b>";
							for (int boundIdx = 0; boundIdx < boundCount; boundIdx++) {
								try {
									int boundType = session.boundAt(typeParamType, boundIdx);
									html += "<font color=\"#0000EE\">" + escapeHtml(session.getDisplayName(boundType)) + "</font>";
									if (boundIdx < boundCount - 1) {
										html += "<font color=\"#0000EE\"> & </font>";
									}
								}
								catch (LoadException ex) {
									html += "<font color=\"#0000EE\">? </font>";
								}
							}
						}
					}
					catch (LoadException ex) {}
					if (typeParamIdx < typeParamCount - 1) {
						html += "<font color=\"#0000EE\">, </font>";
					}
				}
				html += "<font color=\"#0000EE\">&gt; </font>";
			}
			int superCount = session.getDeclaredSupertypeCount(memberIndex);
			// An interface lists every declared supertype after "extends", unless the first one is
			// the Object type.
			if (session.isInterface(memberIndex)) {
				try {
					if (superCount > 0 && session.getDeclaredSupertype(memberIndex, 0) != session.getObjectType()) {
						html += "<b> extends </b>";
						for (int superIdx = 0; superIdx < superCount; superIdx++) {
							if (superIdx > 0) {
								html += "<font color=\"#0000EE\">, </font>";
							}
							int superType = session.getDeclaredSupertype(memberIndex, superIdx);
							html += "<font color=\"#0000EE\">" + escapeHtml(session.getDisplayName(superType)) + "</font>";
						}
					}
				}
				catch (LoadException ex) {}
			}
			else {
				// Example: Box<T extends Number> implementing Serializable has supertypes Object
				// and Serializable, so no "extends" is written and the result is "class Box&lt;T
				// extends Number&gt; implements Serializable".
				try {
					// the first supertype is the superclass, the rest are interfaces
					if (superCount > 0 && session.getDeclaredSupertype(memberIndex, 0) != session.getObjectType()) {
						html += "<b> extends </b>";
						int firstSuper = session.getDeclaredSupertype(memberIndex, 0);
						html += "<font color=\"#0000EE\">" + escapeHtml(session.getDisplayName(firstSuper)) + "</font>";
					}
					if (superCount > 1) {
						html += "<b> implements </b>";
						for (int superIdx = 1; superIdx < superCount; superIdx++) {
							if (superIdx > 1) {
								html += "<font color=\"#0000EE\">, </font>";
							}
							int superType = session.getDeclaredSupertype(memberIndex, superIdx);
							html += "<font color=\"#0000EE\">" + escapeHtml(session.getDisplayName(superType)) + "</font>";
						}
					}
				}
				catch (LoadException ex) {}
			}
			// For a top-level class the container line is the package; for a nested class it is
			// the kind and qualified name of the outer type.
			html += "<p>";
			if (session.isTopLevel(memberIndex)) {
				int packageIndex = session.getPackage(memberIndex);
				html += "<b>package </b>" + session.getQualifiedName(packageIndex);
			}
			else {
				int ownerTypeIndex = session.getOuterType(memberIndex);
				if (session.isInterface(ownerTypeIndex)) {
					html += "<b>interface </b>";
				}
				else if (session.isEnum(ownerTypeIndex)) {
					html += "<b>enum </b>";
				}
				else {
					html += "<b>class </b>";
				}
				int ownerBinaryName = session.getErasure(ownerTypeIndex);
				html += escapeHtml(session.getQualifiedName(ownerBinaryName));
			}
		}
		else if (session.isField(memberIndex)) {
			// Field: modifiers, type and name, then the kind and name of the owning type.
			html += "<b>" + AccessFlags.toModifierString(modifierFlags) + "</b>";
			try {
				int annotTypeValRef = session.getFieldType(memberIndex);
				html += "<font color=\"#0000EE\">" + escapeHtml(session.getDisplayName(annotTypeValRef)) + " </font>";
			}
			catch (LoadException ex) {
				html += "<font color=\"#0000EE\">? </font>";
			}
			html += session.getDisplayName(memberIndex);
			html += "<p>";
			int enclosingIndex = session.getFieldOwner(memberIndex);
			if (session.isInterface(enclosingIndex)) {
				html += "<b>interface </b>";
			}
			else if (session.isEnum(enclosingIndex)) {
				html += "<b>enum </b>";
			}
			else {
				html += "<b>class </b>";
			}
			html += escapeHtml(session.getQualifiedName(session.getErasure(enclosingIndex)));
		}
		else if (session.isMethod(memberIndex)) {
			// Method: modifiers, type parameters, return type, name, parameters and throws clause,
			// then the owning type.
			html += "<b>" + AccessFlags.toModifierString(modifierFlags) + "</b>";
			int typeParamCount = session.getMethodTypeParameterCount(memberIndex);
			if (typeParamCount > 0) {
				html += "<font color=\"#0000EE\">&lt;</font>";
				// One try covers the whole loop here, so a LoadException ends the list without the
				// closing "&gt;".
				try {
					for (int typeParamIdx = 0; typeParamIdx < typeParamCount; typeParamIdx++) {
						int typeParamType = session.getMethodTypeParameter(memberIndex, typeParamIdx);
						html += "<font color=\"#0000EE\">" + session.getDisplayName(typeParamType) + "</font>";
						int boundCount = session.boundCount(typeParamType);
						if (boundCount > 0 && (boundCount != 1 || session.boundAt(typeParamType, 0) != session.getObjectType())) {
							html += "<b> extends </b>";
							for (int boundIdx = 0; boundIdx < boundCount; boundIdx++) {
								try {
									int boundType = session.boundAt(typeParamType, boundIdx);
									html += "<font color=\"#0000EE\">" + escapeHtml(session.getDisplayName(boundType)) + "</font>";
									if (boundIdx < boundCount - 1) {
										html += "<font color=\"#0000EE\"> & </font>";
									}
								}
								catch (LoadException ex) {
									html += "<font color=\"#0000EE\">? </font>";
								}
							}
						}
						if (typeParamIdx < typeParamCount - 1) {
							html += "<font color=\"#0000EE\">, </font>";
						}
					}
					html += "<font color=\"#0000EE\">&gt; </font>";
				}
				catch (LoadException ex) {}
			}
			// Constructors show no return type.
			if (!session.isConstructor(memberIndex)) {
				try {
					int returnTypeIndex = session.getReturnType(memberIndex);
					html += "<font color=\"#0000EE\">" + escapeHtml(session.getDisplayName(returnTypeIndex)) + " </font>";
				}
				catch (LoadException ex) {
					html += "<font color=\"#0000EE\">? </font>";
				}
			}
			html += session.getDisplayName(memberIndex);
			html += "<font color=\"#0000EE\">(</font>";
			int paramCount = session.getParameterCount(memberIndex);
			for (int paramIdx = 0; paramIdx < paramCount; paramIdx++) {
				try {
					int paramTypeIndex = session.getParameterType(memberIndex, paramIdx);
					html += "<font color=\"#0000EE\">" + escapeHtml(session.getDisplayName(paramTypeIndex)) + " </font>";
				}
				catch (LoadException ex) {
					html += "<font color=\"#0000EE\">? </font>";
				}
				// Each parameter's name follows its type, which is written with a trailing space.
				html += session.getParameterName(memberIndex, paramIdx);
				if (paramIdx < paramCount - 1) {
					html += "<font color=\"#0000EE\">, </font>";
				}
			}
			html += "<font color=\"#0000EE\">) </font>";
			// Exception names are not escaped, unlike parameter and return types.
			int throwCount = session.getExceptionCount(memberIndex);
			if (throwCount > 0) {
				html += "<b>throws </b>";
				for (int throwIdx = 0; throwIdx < throwCount; throwIdx++) {
					try {
						int throwTypeIndex = session.getExceptionType(memberIndex, throwIdx);
						html += "<font color=\"#0000EE\">" + session.getDisplayName(throwTypeIndex) + "</font>";
					}
					catch (LoadException ex) {
						html += "<font color=\"#0000EE\">? </font>";
					}
					if (throwIdx < throwCount - 1) {
						html += "<font color=\"#0000EE\">, </font>";
					}
				}
			}
			html += "<p>";
			int ownerTypeIndex = session.getMethodOwner(memberIndex);
			if (session.isInterface(ownerTypeIndex)) {
				html += "<b>interface </b>";
			}
			else if (session.isEnum(ownerTypeIndex)) {
				html += "<b>enum </b>";
			}
			else {
				html += "<b>class </b>";
			}
			int ownerBinaryName = session.getErasure(ownerTypeIndex);
			html += escapeHtml(session.getQualifiedName(ownerBinaryName));
		}
		else if (session.isTypeVariable(memberIndex) || session.isArray(memberIndex) || session.isPrimitive(memberIndex)) {
			html += session.getDisplayName(memberIndex);
		}
		html += "</code>";
		return html;
	}

	// Replaces '<' and '>' with their HTML entities.
	private String escapeHtml(String text) {
		int idx;
		// The loops end because "&lt;" and "&gt;" contain neither character. Example: "Map<K,V>"
		// becomes "Map&lt;K,V&gt;".
		while ((idx = text.indexOf(60)) != -1) {
			text = text.substring(0, idx) + "&lt;" + text.substring(idx + 1, text.length());
		}
		while ((idx = text.indexOf(62)) != -1) {
			text = text.substring(0, idx) + "&gt;" + text.substring(idx + 1, text.length());
		}
		return text;
	}

	/**
	 * Returns signatureReady, set by refresh for non-packages and by the nine-argument and ten-int
	 * constructors.
	 */
	public synchronized boolean isAbstract() {
		return signatureReady;
	}

	/**
	 * Returns htmlReady, set by refresh and by the nine-argument constructor.
	 */
	public synchronized boolean isSynthetic() {
		return htmlReady;
	}

	public List getChildren() {
		return annotations;
	}

	public boolean isProtected() {
		return detailed;
	}

	public boolean isInterface() {
		return packageRef;
	}

	public boolean isDeprecated() {
		return parameterized;
	}

	public boolean isNative() {
		return instance;
	}

	public boolean isVolatile() {
		return classRef;
	}

	public boolean isTransient() {
		return typeRef;
	}

	public boolean isSealed() {
		return unknown;
	}

	public boolean isAnnotation() {
		return literal;
	}

	public boolean isEnum() {
		return textual;
	}

	public boolean isRecord() {
		return staticMember;
	}

	/**
	 * After refresh this is the element's start line; getEndLine, getModifiers, getLength and
	 * getColumn likewise give end line, start column, end column and name offset.
	 */
	public synchronized int getStartLine() {
		return accessFlags;
	}

	public synchronized int getEndLine() {
		return paramCount;
	}

	public synchronized int getModifiers() {
		return arrayDepth;
	}

	public synchronized int getColumn() {
		return sourceLine;
	}

	public synchronized int getLength() {
		return nameIndex;
	}

	public String getName() {
		return returnType;
	}

	/**
	 * The source path after refresh, null for an element without a file, or desc from the
	 * nine-argument constructor.
	 */
	public synchronized String getQualifiedName() {
		return constantValue;
	}

	public ProgramElement getParent() {
		return parent;
	}

	public String getSignature() {
		return itemName;
	}

	public String getDescriptor() {
		return packageName;
	}

	public ProgramElement getEnclosing() {
		return target;
	}

	public List getParameters() {
		return subItems;
	}

	/**
	 * The doc-comment HTML produced by refresh, empty for packages.
	 */
	public synchronized String getSourceFile() {
		return summaryHtml;
	}

	/**
	 * The declaration HTML built by buildDeclarationHtml or by the nine-argument constructor.
	 */
	public synchronized String getDocComment() {
		return declarationHtml;
	}

	/**
	 * These four checks decode modifierFlags through AccessFlags, so they are only meaningful
	 * after a session constructor has set the flags.
	 */
	public boolean isGeneric() {
		return AccessFlags.isGeneric(modifierFlags);
	}

	public boolean hasBody() {
		return AccessFlags.hasBody(modifierFlags);
	}

	public boolean isOverride() {
		return AccessFlags.isOverride(modifierFlags);
	}

	public boolean isVarargs() {
		return AccessFlags.isVarargs(modifierFlags);
	}

	/**
	 * Same value as getSignature.
	 */
	public String toString() {
		return itemName;
	}

	/**
	 * Equality depends only on memberIndex; kind, name and target are ignored.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof DocItem)) {
			return false;
		}
		if (memberIndex != -1 && memberIndex == ((DocItem)obj).memberIndex) {
			return true;
		}
		return false;
	}
}
