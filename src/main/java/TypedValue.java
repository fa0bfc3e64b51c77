/**
 * Holds one value with its kind: null, primitive, reference or array, and each constructor sets
 * just one of the four flags. Strings count as primitive here. References and arrays keep a long
 * handle as the value plus a type name, and arrays also keep a length and a dimension count.
 * toString renders the value as Java-like text, and equals and hashCode use only the kind flag and
 * the stored value.
 */
public class TypedValue {
	/* Basic types */
	private boolean primitive;
	private boolean array;
	private boolean reference;
	private boolean nullValue;

	/* The actual value. Type of this depends on the type. */
	private Object value;

	/* If reference or array, name of the type. */
	private String typeName;

	/* If array, length of the array. */
	private int arrayLength;

	/* If array, number of dimensions. */
	private int dimensionCount;

	public TypedValue() {
		nullValue = true;
		value = null;
	}

	public TypedValue(long handle, String refName) {
		reference = true;
		value = new Long(handle);
		this.typeName = refName;
	}

	public TypedValue(long handle, String refName, int len, int dimensions) {
		array = true;
		value = new Long(handle);
		arrayLength = len;
		dimensionCount = dimensions;
		typeName = refName;
	}

	public TypedValue(String str) {
		primitive = true;
		value = str;
	}

	public TypedValue(int val) {
		primitive = true;
		value = new Integer(val);
	}

	public TypedValue(boolean val) {
		primitive = true;
		value = new Boolean(val);
	}

	public TypedValue(float val) {
		primitive = true;
		value = new Float(val);
	}

	public TypedValue(double val) {
		primitive = true;
		value = new Double(val);
	}

	public TypedValue(byte val) {
		primitive = true;
		value = new Byte(val);
	}

	public TypedValue(short val) {
		primitive = true;
		value = new Short(val);
	}

	public TypedValue(char val) {
		primitive = true;
		value = new Character(val);
	}

	public TypedValue(long val) {
		primitive = true;
		value = new Long(val);
	}

	public boolean isPrimitive() {
		return primitive;
	}

	public boolean isArray() {
		return array;
	}

	public int getArrayLength() {
		return arrayLength;
	}

	public boolean isReference() {
		return reference;
	}

	public long asLong() {
		return ((Long) value).longValue();
	}

	public String getTypeName() {
		return typeName;
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		if (primitive) {
			if (value instanceof Character) {
				// Backslashes are doubled before newline, carriage return and tab are escaped, so
				// the escapes' own backslashes are not doubled again; a newline char prints as
				// '\n' in quotes.
				return "\'" + value.toString().replaceAll("\\\\", "\\\\\\\\").replaceAll("\\n", "\\\\n").replaceAll("\\r","\\\\r").replaceAll("\\t", "\\\\t") + "\'";
			} else if (value instanceof String) {
				return "\"" + value.toString() + "\"";
			} else if (value instanceof Long) {
				return "(long) " +  value.toString();
			} else if (value instanceof Float) {
				return "(float) " + value.toString();
			} else if (value instanceof Double) {
				return "(double) " + value.toString();
			} else if (value instanceof Byte) {
				return "(byte) " + value.toString();
			} else if (value instanceof Short) {
				return "(short) " + value.toString();
			} else {
				// Integer and Boolean values land here and print bare, for example 42 or true.
				return value.toString();
			}
		} else if (array) {
			// For example, type name int, length 3, two dimensions and handle 77 give int[3][]@77;
			// one dimension or fewer adds no extra brackets.
			String result = typeName + "[" + arrayLength + "]";
			for (int i = 0; i < dimensionCount -1; ++i) {
				result += "[]";
			}
			result += "@" + value;
			return result;
		} else if (reference) {
			return typeName + "@" + value;
		} else {
			return "null";
		}
	}

	/**
	 * Type name, array length and dimensions are ignored, so two references with the same handle
	 * are equal whatever their names. An int 5 and a long 5 differ, because an Integer never
	 * equals a Long.
	 */
	public boolean equals(Object other) {
		if (!(other instanceof TypedValue)) {
			return false;
		}
		TypedValue otherValue = (TypedValue) other;
		if (primitive) {
			return otherValue.primitive && value.equals(otherValue.value);
		} else if (reference) {
			return otherValue.reference && value.equals(otherValue.value);
		} else if (array) {
			return otherValue.array && value.equals(otherValue.value);
		} else if (nullValue) {
			return otherValue.nullValue;
		} else {
			return false;
		}

	}

	/**
	 * Matches equals: each kind with a value hashes that value, and a null value hashes to 0.
	 */
	public int hashCode() {
		if (primitive) {
			return value.hashCode();
		} else if (reference) {
			return value.hashCode();
		} else if (array) {
			return value.hashCode();
		} else {
			return 0;
		}
	}

}
