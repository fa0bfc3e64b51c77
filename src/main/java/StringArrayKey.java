/**
 * An object which can be used as a {@code Map} key, built from
 * a copy of the array received in the constructor.
 */
public class StringArrayKey {

	private String values[];

	/**
	 * Constructor.
	 * @param xvalues the values to create the key from
	 */
	public StringArrayKey(Object xvalues[]) {
		super();
		// The copy keeps later changes to the caller's array out of the key. Every element must be
		// a non-null String, or copying, hashing or comparing throws.
		this.values = new String[xvalues.length];
		System.arraycopy(xvalues, 0, this.values, 0, xvalues.length);
	}

	/**
	 * Returns a suitable hash code.
	 * @return the hash code
	 */
	@Override
	public int hashCode() {
		// Hashes at most three elements: the first, middle and last. For example, length 5 uses
		// indexes 0, 2 and 4.
		switch (this.values.length) {
			case 0:
			return 0;

			case 1:
			return this.values[0].hashCode();

			case 2:
			return this.values[0].hashCode() ^ this.values[1].hashCode();

			default:
			return this.values[0].hashCode() ^ this.values[this.values.length
					/ 2].hashCode() ^ this.values[this.values.length - 1].hashCode();
		}
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof StringArrayKey)) {
			return false;
		}
		String[] xothervalues = ((StringArrayKey) other).values;
		if (this.values.length != xothervalues.length) {
			return false;
		}
		for (int i = this.values.length - 1; i >= 0; i--) {
			if (!this.values[i].equals(xothervalues[i])) {
				return false;
			}
		}
		return true;
	}

}
