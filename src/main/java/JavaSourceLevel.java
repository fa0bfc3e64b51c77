/**
 * Defines three predefined Java source levels, each carrying a name, an ordinal and a readable
 * label, and lets callers find one by exact name or label or ask which language features it
 * allows. Both lookups scan a copy of the fixed array, so callers cannot alter it, and they throw
 * IllegalArgumentException when nothing matches. Feature checks compare by identity: generics,
 * enums and varargs hold only for the 1.5 level, and assert holds for 1.4 and 1.5.
 */
public class JavaSourceLevel extends TypesafeEnum
{
	public static final JavaSourceLevel JAVA_1_1 = new JavaSourceLevel("JAVA_1_1", 0, "Java 1.1, 1.2 or 1.3");
	public static final JavaSourceLevel JAVA_1_4 = new JavaSourceLevel("JAVA_1_4", 1, "Java 1.4 (assert statements)");
	public static final JavaSourceLevel JAVA_1_5 = new JavaSourceLevel("JAVA_1_5", 2, "Java 1.5 (JSR14 v2.2/generics,wildcards + JSR201/foreach,enums,static imports,boxing,varargs)");

	private static JavaSourceLevel[] all = {JAVA_1_1, JAVA_1_4, JAVA_1_5};

	public static final JavaSourceLevel[] values() {
		return (JavaSourceLevel[]) all.clone();
	}

	public static JavaSourceLevel fromName(String name) {
		for (JavaSourceLevel jsl : values()) {
			if (jsl.getName().equals(name)) {
				return jsl;
			}
		}
		throw new IllegalArgumentException();
	}
	
	public static JavaSourceLevel fromLabel(String label) {
		for (JavaSourceLevel jsl : values()) {
			if (jsl.getLabel().equals(label)) {
				return jsl;
			}
		}
		throw new IllegalArgumentException();
	}

	public boolean supportsGenerics()
	{
		return this == JAVA_1_5;
	}
	
	public boolean supportsEnums()
	{
		return this == JAVA_1_5;
	}
	
	public boolean supportsVarargs()
	{
		return this == JAVA_1_5;
	}
	
	public boolean supportsAssert()
	{
		return this == JAVA_1_4 || this == JAVA_1_5;
	}
	
	public JavaSourceLevel(String name, int ordinal, String label)
	{
		super(name, ordinal);
		this.label = label;
	}
	
	public String getLabel()
	{
		return label;
	}
	
	private final String label;
}
