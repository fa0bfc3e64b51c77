/*
 * Generates Java source text from class-file lookups in classFile and from a syntax tree reached
 * through BytecodeNavigator. buildMethodDeclaration assembles modifiers, type parameters, return
 * type, parameters, throws clause and a stub body, and it renders every type through typeName.
 * typeName qualifies a name when isNameClashing or needsQualifiedName say a simple name is not
 * enough. buildImports walks each type down to its top-level classes to emit import or JSP
 * page-import lines. The Javadoc builders read fixed child positions of a method or constructor
 * node.
 */
import java.util.Date;

/**
 * Builds Java source fragments: method stubs, Javadoc comments, type names and imports.
 */

public class JavaSourceWriter
{
	/**
	 * All four collaborators are set once in the constructor, and the class keeps no other state
	 * between calls.
	 */
	private final StringTable names;
	private final Listener    options;
	private final BuildTask   targets;
	private final ExtendedSession  classFile;

// Constructors

	public JavaSourceWriter(StringTable names, Listener options, BuildTask targets, ExtendedSession classFile)
	{
		this.names     = names;
		this.options   = options;
		this.targets   = targets;
		this.classFile = classFile;
	}

// Public methods

	public String buildMethodDeclaration(
		BytecodeNavigator nav,
		int     classRef,
		int     outerClassRef,
		int     classData,
		int     methodRef,
		int     methodData,
		boolean brief)
	{
		try
		{
			// type stays -1 for constructors, because they have no return type to read.
			int flags = classFile.getMethodFlags(methodRef);
			int type = -1;
			if (!classFile.isConstructor(methodRef))
			{
				type = classFile.getReturnTypeIn(methodRef, classData);
			}
		
			String modifier = "";
			if (AccessFlags.isPublic(flags))
			{
				modifier = "public ";
			}
			// The protected check runs second, so it overrides public; with any other flags no
			// keyword is emitted.
			if (AccessFlags.isProtected(flags))
			{
				modifier = "protected ";
			}
			
			String methodName = "";
			// Constructors take their name from the simple name of methodData instead of the name
			// index.
			if (!classFile.isConstructor(methodRef))
			{
				methodName = names.getString(classFile.getNameIndex(methodRef));
			}
			else
			{
				methodName = classFile.getSimpleName(methodData);
			}
			
			String typeInsert = "";
			// For type parameters T bounded by Number and U unbounded, this builds "<T extends
			// Number, U> "; several bounds on one parameter are joined with " & ".
			int formal = classFile.getMethodTypeParameterCount(methodRef);
			if (formal > 0)
			{
				typeInsert = typeInsert + "<";
				for (int i = 0; i < formal; i++)
				{
					if (i > 0)
					{
						typeInsert = typeInsert + ", ";
					}
					int formalRef = classFile.getMethodTypeParameter(methodRef, i);
					typeInsert = typeInsert + classFile.getSimpleName(formalRef);
					int bounds = classFile.boundCount(formalRef);
					if (bounds > 0)
					{
						typeInsert = typeInsert + " extends ";
						for (int j = 0; j < bounds; j++)
						{
							if (j > 0)
							{
								typeInsert = typeInsert + " & ";
							}
							int typeRef = classFile.getBound(formalRef, classData, j);
							typeInsert = typeInsert + typeName(nav, classRef, outerClassRef, typeRef);
						}
					}
				}
				typeInsert = typeInsert + "> ";
			}
			
			String returnType = "";
			if (!classFile.isConstructor(methodRef))
			{
				returnType = typeName(nav, classRef, outerClassRef, type) + " ";
			}
			
			// Because paramDecl starts as "(", the endsWith test adds ", " only before the second
			// and later parameters, giving "(int a, String b)".
			String paramDecl = "(";
			int count = classFile.getParameterCount(methodRef);
			for (int i = 0; i < count; i++)
			{
				String paramName = classFile.getParameterName(methodRef, i);
				String paramType = typeName(nav, classRef, outerClassRef, classFile.getParameterTypeIn(methodRef, classData, i));
				if (!paramDecl.endsWith("("))
				{
					paramDecl += ", ";
				}
				paramDecl += paramType + " " + paramName;
			}
			paramDecl = paramDecl + ")";
		
			String exceptDecl = "";
			// The first exception adds " throws " and each later one adds ", ", so a method
			// without exceptions gets no clause.
			int exc = classFile.getExceptionCount(methodRef);
			for (int i = 0; i < exc; i++)
			{
				int typeRef = classFile.getExceptionTypeIn(methodRef, i, classData);
				if (exceptDecl.length() != 0)
				{
					exceptDecl += ", ";
				}
				else
				{
					exceptDecl += " throws ";
				}
				exceptDecl += typeName(nav, classRef, outerClassRef, typeRef);
			}
			// In brief mode the body follows on the same line after a space; otherwise it starts
			// on the next line.
			if (brief)
			{
				exceptDecl += " ";
			}
			else
			{
				exceptDecl += "\n";
			}
		
			String body = "";
			// A constructor stub forwards all of its parameters, in order, to super, for example
			// "super(a, b);".
			if (classFile.isConstructor(methodRef))
			{
				body = "{\n";
				body += "super(";
				count = classFile.getParameterCount(methodRef);
				for (int i = 0; i < count; i++)
				{
					if (i != 0)
					{
						body += ", ";
					}
					body += classFile.getParameterName(methodRef, i);
				}
				body += ");\n";
				body += "// TODO\n";
				body += "}\n";
			}
			else
			if (!AccessFlags.isAbstract(classFile.getMethodFlags(methodRef)))
			{
				body = "{\n";
				body += "// TODO\n";
				// Type code 9 gets no "return" in front of the super call; every other code
				// returns the super call's result.
				if (type != 9)
				{
					body += "return ";
				}
				body += "super.";
				body += methodName + "(";
				count = classFile.getParameterCount(methodRef);
				for (int i = 0; i < count; i++)
				{
					if (i != 0)
					{
						body += ", ";
					}
					body += classFile.getParameterName(methodRef, i);
				}
				body += ");\n";
				body += "}\n";
			}
			else
			{
				// Abstract methods get a default return chosen by the same codes as
				// defaultValueLiteral: 1 to 6 and 8 return 0, 7 returns false, 9 returns nothing,
				// and any other code returns null.
				switch (type)
				{
					case 9:
						body = "{\n";
						body += "// TODO\n";
						body += "}\n";
						break;
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 8:
						body = "{\n";
						body += "// TODO\n";
						body += "return 0;\n";
						body += "}\n";
						break;
					case 7:
						body = "{\n";
						body += "// TODO\n";
						body += "return false;\n";
						body += "}\n";
						break;
					default:
						body = "{\n";
						body += "// TODO\n";
						body += "return null;\n";
						body += "}\n";
						break;
				}
			}
		
			// A LoadException from any lookup above yields an empty string rather than a partial
			// declaration.
			return modifier + typeInsert + returnType + methodName + paramDecl + exceptDecl + body;
		}
		catch (LoadException e)
		{
			return "";
		}
	}

	public String buildMethodJavadoc(BytecodeNavigator nav, int subroutine, boolean timestamp)
	{
		// Child positions of the subroutine node are read as follows: 4 for the name, 5 for the
		// parameter list, 2 for the return type, 3 and 6 for trailing text, and 7 for the
		// exception list.
		StringBuffer doc = new StringBuffer();
		doc.append("/**\n");
		doc.append(" * Method "+nav.getStringConstant(nav.getChild(subroutine,4))+"\n *\n");
		// @param lines appear only when the list has more than two children; parameters are read
		// at odd indices 1, 3, 5 and onward, skipping the children in between.
		if (nav.getChildCount(nav.getChild(subroutine,5)) > 2)
		{
			for (int i = 1; i < nav.getChildCount(nav.getChild(subroutine,5)); i+=2)
			{
				int parameter = nav.getChild(nav.getChild(subroutine,5),i);
				// The name is padded to 20 characters, and "a  " with two spaces matches the width
				// of "an ", so the type names line up.
				doc.append(" * @param    "+TextUtil.padRight(nav.getStringConstant(nav.getChild(parameter,3)), 20));
				String typeName = nav.getTypeText(nav.getChild(parameter,1));
				if ("AEIOUaeiou".indexOf(typeName.charAt(0)) != -1)
				{
					doc.append("an ");
				}
				else
				{
					doc.append("a  ");
				}
				doc.append(typeName);
				doc.append(nav.getTrailingText(nav.getChild(parameter,2)));
				doc.append(nav.getTrailingText(nav.getChild(parameter,4))+"\n");
			}
			doc.append(" *\n");
		}

		// The return section is skipped when the first child of the return-type node has opcode
		// 69.
		if (nav.getOpcode(nav.getChild(nav.getChild(subroutine,2),0)) != 69) // check for void
		{
			doc.append(" * @return   ");
			String typeName = nav.getTypeText(nav.getChild(subroutine,2));
			if ("AEIOUaeiou".indexOf(typeName.charAt(0)) != -1)
			{
				doc.append("an ");
			}
			else
			{
				doc.append("a ");
			}
			doc.append(typeName);
			doc.append(nav.getTrailingText(nav.getChild(subroutine,3)));
			doc.append(nav.getTrailingText(nav.getChild(subroutine,6))+"\n * \n");
		}
		
		if (nav.getChildCount(nav.getChild(subroutine,7)) > 0)
		{
			// Exceptions are also taken from odd indices only.
			for (int i = 1; i < nav.getChildCount(nav.getChild(subroutine,7)); i+=2)
			{
				int exception = nav.getChild(nav.getChild(subroutine,7),i);
				doc.append(" * @exception   "+nav.getTypeText(exception)+"\n");
			}
			doc.append(" *\n");
		}

		if (timestamp)
		{
			Date now = new Date();
			// Date.getMonth is zero-based and getYear counts from 1900, hence the +1 and +1900 in
			// this month/day/year stamp.
			doc.append(" * @version  "+(now.getMonth()+1)+"/"+now.getDate()+"/"+(now.getYear()+1900)+"\n");
		}
		doc.append(" */");

		return doc.toString();
	}
	
	public String buildConstructorJavadoc(BytecodeNavigator nav, int subroutine, boolean timestamp)
	{
		StringBuffer doc = new StringBuffer();
		doc.append("/**\n");
		doc.append(" * Constructor\n *\n");
		// Constructor nodes keep parameters at child 3 and exceptions at child 4 and read them the
		// same way as buildMethodJavadoc does.
		if (nav.getChildCount(nav.getChild(subroutine,3)) > 2)
		{
			for (int i = 1; i < nav.getChildCount(nav.getChild(subroutine,3)); i+=2)
			{
				int parameter = nav.getChild(nav.getChild(subroutine,3),i);
				doc.append(" * @param    "+TextUtil.padRight(nav.getStringConstant(nav.getChild(parameter,3)), 20));
				String typeName = nav.getTypeText(nav.getChild(parameter,1));
				if ("AEIOUaeiou".indexOf(typeName.charAt(0)) != -1)
				{
					doc.append("an ");
				}
				else
				{
					doc.append("a  ");
				}
				doc.append(typeName);
				doc.append(nav.getTrailingText(nav.getChild(parameter,2)));
				doc.append(nav.getTrailingText(nav.getChild(parameter,4))+"\n");
			}
			doc.append(" *\n");
		}
		// Exception lines are written only when the first child of child 2 does not have opcode
		// 69.
		if (nav.getOpcode(nav.getChild(nav.getChild(subroutine,2),0)) != 69) // check for void
		{
			if (nav.getChildCount(nav.getChild(subroutine,4)) > 0)
			{
				for (int i = 1; i < nav.getChildCount(nav.getChild(subroutine,4)); i+=2)
				{
					int exception = nav.getChild(nav.getChild(subroutine,4),i);
					doc.append(" * @exception   "+nav.getTypeText(exception)+"\n");
				}
				doc.append(" *\n");
			}
		}
		if (timestamp)
		{
			Date now = new Date();
			doc.append(" * @version  "+(now.getMonth()+1)+"/"+now.getDate()+"/"+(now.getYear()+1900)+"\n");
		}
		doc.append(" */");

		return doc.toString();
	}
	
	/**
	 * The codes match the stub bodies in buildMethodDeclaration; code 9 gives an empty string and
	 * unknown codes give null, so callers must handle null.
	 */
	public String defaultValueLiteral(int type)
	{
		switch (type) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
			return "0";

		case 7:
			return "false";

		case 9:
			return "";

		default:
			return null;
		}
	}
		
	public String typeName(BytecodeNavigator nav, int classRef, int outerClassRef, int type)
	{
		// A class is qualified in JSP targets unless needsQualifiedName holds; elsewhere it is
		// qualified only on a name clash and otherwise simple.
		if (classFile.isClass(type))
		{
			if (targets.isJspNode(nav.getDepth()) && !needsQualifiedName(nav, type))
			{
				return classFile.getQualifiedName(type);
			}
			// Can the name clash?
			else if (isNameClashing(nav, type))
			{
				return classFile.getQualifiedName(type);
			}
			else
			{
				return classFile.getSimpleName(type);
			}
		}
		if (classFile.isArray(type))
		{
			// The component is rendered first, and "[]" is appended only for array kinds 0, 2, 4
			// and 5; other kinds add no brackets.
			String tName = typeName(nav, classRef, outerClassRef, classFile.getComponentType(type));
			switch (classFile.getArrayKind(type)) {
			case 0 : tName = tName+"[]"; break;
			case 2 : tName = tName+"[]"; break;
			case 4 : tName = tName+"[]"; break;
			case 5 : tName = tName+"[]"; break;
			}
			return tName;
		}
		if (classFile.isParameterized(type))
		{
			String typeName = "";
			
			int raw = classFile.getRawType(type);
			int [] types = classFile.getTypeArguments(type);
			int [] flags = classFile.getArgumentFlags(type);
			// Type arguments for the whole nesting chain sit in one flat array, innermost last.
			// The chain is walked outward and the array read from the end. For Outer<A>.Inner<B>
			// the total is 2: pos 1 gives "<B>" for Inner and pos 0 gives "<A>" for Outer,
			// producing "Outer<A>.Inner<B>". A type whose arguments the array does not hold, such
			// as Map in Map.Entry<K, V>, gets none.
			int pos = types.length - 1;
			while (true)
			{
				int count = classFile.getTypeParameterCount(raw);
				if (count > 0 && pos >= count - 1)
				{
					// Arguments are built right to left, so the last one closes with ">" and the
					// others get ", ". For Map<K, V>, i = 1 gives "V>" and i = 0 prepends "K, ",
					// which yields "<K, V>".
					for (int i = count - 1; i >= 0; i--)
					{
						String actual = typeName(nav, classRef, outerClassRef, types[pos]);
						
						// Flag 2 becomes "? extends X", flag 4 becomes "? super X", and flag 3
						// becomes a bare "?" that replaces the rendered argument.
						if (flags[pos] == 2)
						{
							actual = "? extends " + actual;
						}
						if (flags[pos] == 4)
						{
							actual = "? super " + actual;
						}
						if (flags[pos] == 3)
						{
							actual = "?";
						}
						if (i < count - 1)
						{
							actual = actual + ", ";
						}
						else
						{
							actual = actual + ">";
						}
						typeName = actual + typeName;
						pos--;
					}
					typeName = "<" + typeName;
				}
				typeName = classFile.getSimpleName(raw) + typeName;
				int nextRaw = classFile.getEnclosingType(raw);
				// The walk stops when the enclosing type is the type itself, which leaves raw at
				// the outermost type.
				if (nextRaw == raw)
				{
					break;
				}
				typeName = "." + typeName;
				raw = nextRaw;
			}
			
			// The package comes from the outermost type; it is prefixed only in JSP targets and
			// only when it is not the root node.
			int outer = classFile.getPackage(raw);
			if (outer != classFile.getRootNode())
			{
				// prefix the package name in JSP targets
				if (targets.isJspNode(nav.getDepth()) && !needsQualifiedName(nav, type))
				{
					typeName = classFile.getQualifiedName(outer) + "." + typeName;
				}
			}
			return typeName;
		}
		// Any other kind of type falls back to its fully qualified name.
		return classFile.getQualifiedName(type);
	}

	public String buildImports(BytecodeNavigator nav, IntHashSet imported, ConnectionOptions connOptions)
	{
		// seen is shared across all imported types, so a class or package reached from several
		// types yields one line.
		IntHashSet seen = new IntHashSet();
		String result = "";
		// The iterator belongs to the set itself, so it is reset before walking.
		imported.iterator.reset();
		while (imported.iterator.hasNext())
		{
			// The timeout field of connOptions is passed as the import mode; 0 selects
			// whole-package imports.
			result = collectImports(nav, imported.iterator.next(), result, seen, connOptions.timeout);
		}
		// Non-empty text gets a leading newline and, unless the navigator is compact, two trailing
		// newlines; empty text stays empty.
		if (result.length() > 0)
		{
			result = "\n" + result;
			if (!nav.isCompact())
			{
				result = result + "\n\n";
			}
		}
		return result;
	}

	/**
	 * Recurses into array components, raw types and every type argument. Only top-level classes
	 * that need no qualification and are not in java.lang produce import lines.
	 */
	private String collectImports(BytecodeNavigator nav, int type, String imports, IntHashSet seen, int options)
	{
		if (classFile.isArray(type))
		{
			imports = collectImports(nav, classFile.getComponentType(type), imports, seen, options);
		}
		else
		if (classFile.isParameterized(type))
		{
			imports = collectImports(nav, classFile.getRawType(type), imports, seen, options);
			int [] types = classFile.getTypeArguments(type);
			for (int i = 0; i < types.length; i++)
			{
				imports = collectImports(nav, types[i], imports, seen, options);
			}
		}
		else
		if (classFile.isClass(type))
		{
			if (classFile.isTopLevel(type))
			{
				// java.lang's classes need no import either.
				if (!needsQualifiedName(nav, type) && classFile.getPackage(type) != classFile.getPackage("java.lang"))
				{
					// option 0 imports the whole package
					if (options == 0)
					{
						// In package mode, seen holds package refs instead of class refs, so List
						// and Map together give a single "import java.util.*;".
						type = classFile.getPackage(type);
						if (!seen.contains(type))
						{
							seen.add(type);
							// Lines are joined by "\n", with none before the first line.
							if (imports.length() > 0)
							{
								imports = imports + "\n";
							}
							if (targets.isJspNode(nav.getDepth()))
							{
								imports = imports + "<%@ page import=\"" + classFile.getQualifiedName(type)+".*" + "\" %>";
							}
							else
							{
								imports = imports + "import " + classFile.getQualifiedName(type)+".*" + ";";
							}
						}
					}
					else
					{
						if (!seen.contains(type))
						{
							seen.add(type);
							if (imports.length() > 0)
							{
								imports = imports + "\n";
							}
							if (targets.isJspNode(nav.getDepth()))
							{
								imports = imports + "<%@ page import=\"" + classFile.getQualifiedName(type) + "\" %>";
							}
							else
							{
								imports = imports + "import " + classFile.getQualifiedName(type) + ";";
							}
						}
					}
				}
			}
			else
			{
				// A nested class is imported through its outer type, which recurses until a
				// top-level class is reached.
				imports = collectImports(nav, classFile.getOuterType(type), imports, seen, options);
			}
		}
		return imports;
	}

	/**
	 * Returns the end line of the last child of kind 213, 214, 225 or 226, or of child 0 if none
	 * matches. Child 1 is never examined. JSP targets always return 1.
	 */
	public int getFirstLineNumber(BytecodeNavigator nav)
	{
		if (targets.isJspNode(nav.getDepth()))
		{
			return 1;
		}
		nav.getStartLine(nav.getChild(nav.getRoot(),0));
		int result = nav.getEndLine(nav.getChild(nav.getRoot(),0));
		int children = nav.getChildCount(nav.getRoot());
		for (int i = 2; i < children; i++)
		{
			int instruction = nav.getChild(nav.getRoot(),i);
			int opcode = nav.getOpcode(instruction);
			
			// save last known good line number range result
			switch (opcode)
			{
				case 213:
				case 214:
				case 225:
				case 226:
					nav.getStartLine(nav.getChild(nav.getRoot(),i));
					result = nav.getEndLine(nav.getChild(nav.getRoot(),i));
					break;
			}
		}
		return result;
	}

	/**
	 * Mirrors getFirstLineNumber but keeps the end column of the last matching child: the place
	 * after the package and imports where buildImports' text goes.
	 */
	public int getLastLineNumber(BytecodeNavigator nav)
	{
		if (targets.isJspNode(nav.getDepth()))
		{
			return 1;
		}
		int result = 0;
		nav.getStartLine(nav.getChild(nav.getRoot(),0));
		result = nav.getEndColumn(nav.getChild(nav.getRoot(),0));
		int children = nav.getChildCount(nav.getRoot());
		for (int i = 2; i < children; i++)
		{
			int instruction = nav.getChild(nav.getRoot(),i);
			int opcode = nav.getOpcode(instruction);
			
			// save last known good line number range result
			switch (opcode)
			{
				case 213:
				case 214:
				case 225:
				case 226:
					nav.getStartLine(nav.getChild(nav.getRoot(),i));
					result = nav.getEndColumn(nav.getChild(nav.getRoot(),i));
					break;
			}
		}
		return result;
	}

// Internal methods

	private boolean isNameClashing(
		BytecodeNavigator nav,
		int    type)
	{
		// A clash is a root child with opcode 225 whose second-to-last child has the same name
		// index as type, first slot 8 and a second slot naming a different type.
		int subroutine = nav.getRoot();
		int children = nav.getChildCount(subroutine);
		int raw = classFile.getNameIndex(type);
		for (int i = 0; i < children; i++)
		{
			int instruction = nav.getChild(subroutine, i);
			if (nav.getOpcode(instruction) == 225)
			{
				int name = nav.getChild(instruction, nav.getChildCount(instruction) - 2);
				if (nav.getStringRef(name) == raw)
				if (nav.getFirstSlot(name) == 8)
				if (nav.getSecondSlot(name) != type)
				{
					return true;
				}
			}
		}
		return false;
	}

	private boolean needsQualifiedName(
		BytecodeNavigator nav,
		int    type)
	{
		// Qualification is needed when a 226 node refers to the type's package, when a 225 node
		// refers to the type itself, or when the package equals the type parent at the navigator's
		// depth.
		return isInnerReferenced(nav, classFile.getPackage(type))
		    || isLocallyReferenced(nav, type)
		    || classFile.getPackage(type) == classFile.getTypeParent(nav.getDepth());
	}

	private boolean isInnerReferenced(
		BytecodeNavigator nav,
		int    type)
	{
		int subroutine = nav.getRoot();
		int children = nav.getChildCount(subroutine);
		for (int i = 0; i < children; i++)
		{
			int instruction = nav.getChild(subroutine, i);
			if (nav.getOpcode(instruction) == 226)
			{
				// Only the fourth-from-last child of each 226 node is examined, and it must have
				// first slot 6 and second slot equal to the given ref.
				int name = nav.getChild(instruction, nav.getChildCount(instruction) - 4);
				if (nav.getFirstSlot(name) == 6)
				{
					if (nav.getSecondSlot(name) == type)
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean isLocallyReferenced(
		BytecodeNavigator nav,
		int    type)
	{
		int subroutine = nav.getRoot();
		int children = nav.getChildCount(subroutine);
		for (int i = 0; i < children; i++)
		{
			int instruction = nav.getChild(subroutine, i);
			if (nav.getOpcode(instruction) == 225)
			{
				// This uses the same node shape as isNameClashing but matches the type ref itself,
				// whatever its name.
				int name = nav.getChild(instruction, nav.getChildCount(instruction) - 2);
				if (nav.getFirstSlot(name) == 8)
				{
					if (nav.getSecondSlot(name) == type)
					{
						return true;
					}
				}
			}
		}
		return false;
	}
}
