/**
 * Typesafe enumeration of two mapping kinds, COMPILATION and COPY, each with a name and an int
 * value; fromName scans the values array for an exact getName match and throws
 * IllegalArgumentException when none matches.
 */
public class MappingType extends TypesafeEnum {

	public static final MappingType COMPILATION = new MappingType("COMPILATION", 0);
	public static final MappingType COPY = new MappingType("COPY", 1);
	private static MappingType[] values = {COMPILATION, COPY};

	public static MappingType fromName(String name) {
		MappingType[] names = values;
		for (int i = 0; i < names.length; i++) {
			MappingType typeName = names[i];
			if (typeName.getName().equals(name)) {
				return typeName;
			}
		}
		throw new IllegalArgumentException();
	}

	public MappingType(String name, int value) {
		super(name, value);
	}
}
