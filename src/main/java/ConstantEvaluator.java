/*
 * Folds compile-time constant expressions whose values travel as packed longs, using the type ids
 * in the header comment. The literal parsers turn token text into packed values and raise
 * LoadException on bad digits or overflow. convertValue casts a packed value between type ids.
 * applyUnary, applyBinary and selectConditional pick a result type through the inherited
 * combineOp, widenPrimitive or unifyPrimitive, convert the operands and compute with ordinary Java
 * arithmetic. fitConstantType and checkConstantFits decide whether a value may keep or take a
 * byte, short or char type, and strictfp keeps float and double folding reproducible.
 */
import java.io.IOException;

/*
 * Constant values are carried as longs: integral values widened, float and
 * double as their raw bits, booleans as 0/1.
 * Type ids: 1 int, 2 byte, 3 float, 4 short, 5 double, 6 long, 7 boolean, 8 char.
 */
public abstract strictfp class ConstantEvaluator extends ParseResolver {
	/**
	 * Kept here because checkConstantFits reads it. When true, that method also accepts primitive
	 * subtypes, and in-range int-like values for the types returned by getBoxedCharType,
	 * getBoxedShortType and getBoxedByteType.
	 */
	private boolean lenient;

	/**
	 * Both constructors pass every argument to ParseResolver unchanged and only record lenient
	 * locally; this one also takes the input file and declares the superclass's IOException.
	 */
	public ConstantEvaluator(boolean parse, boolean lenient, boolean capture, PageCache pgc, StringTable st, BuildTask b, GraphClosure g, InflatingFileInput file) throws IOException {
		super(parse, lenient, capture, pgc, st, b, g, file);
		this.lenient = lenient;
	}

	public ConstantEvaluator(boolean parse, boolean lenient, boolean capture, PageCache pgc, StringTable st, BuildTask b, GraphClosure g) {
		super(parse, lenient, capture, pgc, st, b, g);
		this.lenient = lenient;
	}

	/**
	 * Reads the character right after the opening quote, so the text 'A' yields 65 packed as an
	 * int; nothing after index 1 is examined.
	 */
	public long parseCharLiteral(final String val) {
		return fromInt(val.charAt(1));
	}

	/**
	 * Picks the radix from the prefix: 0x or 0X means hex, a leading 0 with more digits means
	 * octal, anything else decimal. Overflow is checked before each multiply, so the accumulator
	 * never wraps unnoticed, and any non-digit, including a sign or suffix, raises LoadException.
	 */
	public long parseIntLiteral(final String val) throws LoadException {
		int intval;
		if (val.startsWith("0x") || val.startsWith("0X")) {
			intval = 0;
			for (int i = 2; i < val.length(); i++) {
				int dig = Character.digit(val.charAt(i), 16);
				if (dig < 0) throw new LoadException();
				// A set top nibble means multiplying by 16 would push bits past 32, so at most
				// eight significant hex digits pass; 0xFFFFFFFF is accepted and packs the bit
				// pattern -1, while 0x100000000 fails on its ninth digit.
				if ((intval & 0xF0000000) != 0) throw new LoadException();
				intval = 16 * intval + dig;
			}
		} else if (val.startsWith("0") && val.length() > 1) {
			intval = 0;
			for (int i = 1; i < val.length(); i++) {
				int dig = Character.digit(val.charAt(i), 8);
				if (dig < 0) throw new LoadException();
				// The top three bits must be clear because multiplying by 8 shifts left by three;
				// 037777777777 still passes and packs -1.
				if ((intval & 0xE0000000) != 0) throw new LoadException();
				intval = 8 * intval + dig;
			}
		} else {
			// The empty string matches neither prefix, so this is the only place it is rejected.
			if (val.length() <= 0) throw new LoadException();
			intval = 0;
			for (int i = 0; i < val.length(); i++) {
				int dig = Character.digit(val.charAt(i), 10);
				if (dig < 0) throw new LoadException();
				// 214748364 is Integer.MAX_VALUE / 10: a larger prefix overflows on any further
				// digit, and at exactly that prefix only a final 9 is refused. So "2147483648" is
				// accepted and wraps to -2147483648, which negation in applyUnary leaves
				// unchanged, so -2147483648 folds to Integer.MIN_VALUE.
				if (intval > 214748364) throw new LoadException();
				if (intval == 214748364 && dig == 9) throw new LoadException();
				intval = 10 * intval + dig;
			}
		}
		return fromInt(intval);
	}

	// the last character (the long suffix) is skipped
	public long parseLongLiteral(final String val) throws LoadException {
		long intval;
		if (val.startsWith("0x") || val.startsWith("0X")) {
			intval = 0;
			for (int i = 2; i < val.length() - 1; i++) {
				int dig = Character.digit(val.charAt(i), 16);
				if (dig < 0) throw new LoadException();
				if ((intval & 0xF000000000000000l) != 0) throw new LoadException();
				intval = 16 * intval + dig;
			}
		} else if (val.startsWith("0") && val.length() > 1) {
			intval = 0;
			for (int i = 1; i < val.length() - 1; i++) {
				int dig = Character.digit(val.charAt(i), 8);
				if (dig < 0) throw new LoadException();
				if ((intval & 0xE000000000000000l) != 0) throw new LoadException();
				intval = 8 * intval + dig;
			}
		} else {
			if (val.length() <= 0) throw new LoadException();
			intval = 0;
			for (int i = 0; i < val.length() - 1; i++) {
				int dig = Character.digit(val.charAt(i), 10);
				if (dig < 0) throw new LoadException();
				// 922337203685477580 is Long.MAX_VALUE / 10; as in the int case
				// "9223372036854775808L" gets through and wraps to Long.MIN_VALUE, and negating it
				// in applyUnary gives Long.MIN_VALUE again.
				if (intval > 922337203685477580l) throw new LoadException();
				if (intval == 922337203685477580l && dig == 9) throw new LoadException();
				intval = 10 * intval + dig;
			}
		}
		return asLong(intval);
	}

	/**
	 * Float.parseFloat accepts f, F, d and D suffixes, hex floats and surrounding whitespace.
	 * Out-of-range text such as 1e40 becomes Infinity instead of failing, and only
	 * NumberFormatException is mapped to LoadException.
	 */
	public long parseFloatLiteral(final String val) throws LoadException {
		try {
			return floatToBits(Float.parseFloat(val));
		} catch (NumberFormatException e) {
			throw new LoadException();
		}
	}

	/**
	 * Same as parseFloatLiteral at double precision; 1e400, for example, becomes Infinity.
	 */
	public long parseDoubleLiteral(final String val) throws LoadException {
		try {
			return doubleToBits(Double.parseDouble(val));
		} catch (NumberFormatException e) {
			throw new LoadException();
		}
	}

	/**
	 * Lets an int value keep a narrower byte, short or char type when it lies in that type's
	 * range. With oldtype 2, givetype 1 and value 100 the result is 2, but value 200 falls through
	 * to unifyPrimitive(2, 1). Any givetype other than int goes straight to unifyPrimitive.
	 */
	public int fitConstantType(final int oldtype, final int givetype, final long val) throws LoadException {
		if (givetype == 1) {
			switch (oldtype) {
			case 2: {
				if (toInt(val) >= -128 && toInt(val) <= 127)
					return 2;
				else
					break;
			}
			case 4: {
				if (toInt(val) >= -32768 && toInt(val) <= 32767)
					return 4;
				else
					break;
			}
			case 8: {
				if (toInt(val) >= 0 && toInt(val) <= 65535)
					return 8;
				else
					break;
			}
			default:
				break;
			}
		}
		return unifyPrimitive(oldtype, givetype);
	}

	/**
	 * Casts with Java's own conversions: the outer switch picks the target type, the inner one the
	 * source. Any pair not listed ends in LoadException, and that includes every conversion to or
	 * from boolean (7) other than the identity above.
	 */
	public long convertValue(final long val, final int oldtype, final int givetype) throws LoadException {
		if (oldtype == givetype) return val;
		switch (givetype) {
		case 1:
			switch (oldtype) {
			case 1:
			case 2:
			case 4:
			case 8:
				return val;
			case 3:
				// A float or double to int cast truncates toward zero and saturates, so 1e10
				// becomes 2147483647 and NaN becomes 0.
				return fromInt((int) bitsToFloat(val));
			case 6:
				return fromInt((int) normalizeLong(val));
			case 5:
				return fromInt((int) bitsToDouble(val));
			}
			break;
		case 4:
			switch (oldtype) {
			case 1:
			case 2:
			case 4:
			case 8:
				// Narrowing keeps only the low bits, then fromInt sign-extends the result, so
				// 70000 becomes the short 4464.
				return fromInt((short) toInt(val));
			case 3:
				// Float and double pass through int first, so 1e10f saturates to 2147483647 and
				// then narrows to the short -1.
				return fromInt((short) (int) bitsToFloat(val));
			case 6:
				return fromInt((short) (int) normalizeLong(val));
			case 5:
				return fromInt((short) (int) bitsToDouble(val));
			}
			break;
		case 8:
			switch (oldtype) {
			case 1:
			case 2:
			case 4:
			case 8:
				// The char cast is unsigned, so -1 becomes 65535.
				return fromInt((char) toInt(val));
			case 3:
				return fromInt((char) (int) bitsToFloat(val));
			case 6:
				return fromInt((char) (int) normalizeLong(val));
			case 5:
				return fromInt((char) (int) bitsToDouble(val));
			}
			break;
		case 2:
			switch (oldtype) {
			case 1:
			case 2:
			case 4:
			case 8:
				// For example 200 narrows to the byte -56.
				return fromInt((byte) toInt(val));
			case 3:
				return fromInt((byte) (int) bitsToFloat(val));
			case 6:
				return fromInt((byte) (int) normalizeLong(val));
			case 5:
				return fromInt((byte) (int) bitsToDouble(val));
			}
			break;
		case 6:
			switch (oldtype) {
			case 1:
			case 2:
			case 4:
			case 8:
				// toInt sign-extends back to long, so the int -1 becomes the long -1, not
				// 4294967295.
				return asLong(toInt(val));
			case 3:
				return asLong((long) bitsToFloat(val));
			case 5:
				return asLong((long) bitsToDouble(val));
			}
			break;
		case 3:
			switch (oldtype) {
			case 1:
			case 2:
			case 4:
			case 8:
				// int to float can round: 16777217 becomes 16777216.0f.
				return floatToBits((float) toInt(val));
			case 6:
				return floatToBits((float) normalizeLong(val));
			case 5:
				return floatToBits((float) bitsToDouble(val));
			}
			break;
		case 5:
			switch (oldtype) {
			case 1:
			case 2:
			case 4:
			case 8:
				return doubleToBits((double) toInt(val));
			case 3:
				return doubleToBits((double) bitsToFloat(val));
			case 6:
				return doubleToBits((double) normalizeLong(val));
			}
			break;
		}
		throw new LoadException();
	}

	/**
	 * Negation and ~ on int-like types work on the low 32 bits, so negating -2147483648 gives it
	 * back. ~ on float or double, - or ~ on boolean, and any unknown operator code all raise
	 * LoadException.
	 */
	public long applyUnary(final int op, final long val, final int typeid) throws LoadException {
		switch (op) {
		case 21: { // unary +
			return val;
		}
		case 27: { // unary -
			switch (typeid) {
			case 1:
			case 2:
			case 4:
			case 8: {
				return fromInt(-toInt(val));
			}
			case 6: {
				return asLong(-normalizeLong(val));
			}
			case 3:
				return floatToBits(-bitsToFloat(val));
			case 5:
				return doubleToBits(-bitsToDouble(val));
			default:
				break;
			}
			break;
		}
		case 24: { // ~
			switch (typeid) {
			case 1:
			case 2:
			case 4:
			case 8: {
				return fromInt(~toInt(val));
			}
			case 6: {
				return asLong(~normalizeLong(val));
			}
			default:
				break;
			}
			break;
		}
		case 34: { // !
			// ! ignores typeid and yields 1 exactly when the packed value is not 1.
			return fromBoolean(!toBoolean(val));
		}
		}
		throw new LoadException();
	}

	/**
	 * Arithmetic and bitwise operators take their result type from combineOp, and comparisons take
	 * it from widenPrimitive; both operands are converted to it before the Java operation runs.
	 * Each inner default leaves through break Rules, so no case falls into the next, and every
	 * unmatched combination reaches the final LoadException.
	 */
	public long applyBinary(final int op, final long lhv, final long rhv, final int ltypeid, final int rtypeid) throws LoadException {
		// The catch turns any exception into a fresh LoadException, such as ArithmeticException
		// from integer / or % by zero or a LoadException from convertValue or combineOp. Float and
		// double division by zero yield Infinity or NaN instead.
		try {
			Rules: switch (op) {
			case 30: { // *
				final int outtype = combineOp(op, ltypeid, rtypeid);
				final long lhsval = convertValue(lhv, ltypeid, outtype);
				final long rhsval = convertValue(rhv, rtypeid, outtype);
				switch (outtype) {
				case 1:
					return fromInt(toInt(lhsval) * toInt(rhsval));
				case 6:
					return asLong(normalizeLong(lhsval) * normalizeLong(rhsval));
				case 3:
					return floatToBits(bitsToFloat(lhsval) * bitsToFloat(rhsval));
				case 5:
					return doubleToBits(bitsToDouble(lhsval) * bitsToDouble(rhsval));
				default:
					break Rules;
				}
			}
			case 19: { // /
				final int outtype = combineOp(op, ltypeid, rtypeid);
				final long lhsval = convertValue(lhv, ltypeid, outtype);
				final long rhsval = convertValue(rhv, rtypeid, outtype);
				switch (outtype) {
				case 1:
					return fromInt(toInt(lhsval) / toInt(rhsval));
				case 6:
					return asLong(normalizeLong(lhsval) / normalizeLong(rhsval));
				case 3:
					return floatToBits(bitsToFloat(lhsval) / bitsToFloat(rhsval));
				case 5:
					return doubleToBits(bitsToDouble(lhsval) / bitsToDouble(rhsval));
				default:
					break Rules;
				}
			}
			case 32: { // %
				final int outtype = combineOp(op, ltypeid, rtypeid);
				final long lhsval = convertValue(lhv, ltypeid, outtype);
				final long rhsval = convertValue(rhv, rtypeid, outtype);
				switch (outtype) {
				case 1:
					return fromInt(toInt(lhsval) % toInt(rhsval));
				case 6:
					return asLong(normalizeLong(lhsval) % normalizeLong(rhsval));
				case 3:
					return floatToBits(bitsToFloat(lhsval) % bitsToFloat(rhsval));
				case 5:
					return doubleToBits(bitsToDouble(lhsval) % bitsToDouble(rhsval));
				default:
					break Rules;
				}
			}
			case 21: { // +
				final int outtype = combineOp(op, ltypeid, rtypeid);
				final long lhsval = convertValue(lhv, ltypeid, outtype);
				final long rhsval = convertValue(rhv, rtypeid, outtype);
				switch (outtype) {
				case 1:
					return fromInt(toInt(lhsval) + toInt(rhsval));
				case 6:
					return asLong(normalizeLong(lhsval) + normalizeLong(rhsval));
				case 3:
					return floatToBits(bitsToFloat(lhsval) + bitsToFloat(rhsval));
				case 5:
					return doubleToBits(bitsToDouble(lhsval) + bitsToDouble(rhsval));
				default:
					break Rules;
				}
			}
			case 27: { // -
				final int outtype = combineOp(op, ltypeid, rtypeid);
				final long lhsval = convertValue(lhv, ltypeid, outtype);
				final long rhsval = convertValue(rhv, rtypeid, outtype);
				switch (outtype) {
				case 1:
					return fromInt(toInt(lhsval) - toInt(rhsval));
				case 6:
					return asLong(normalizeLong(lhsval) - normalizeLong(rhsval));
				case 3:
					return floatToBits(bitsToFloat(lhsval) - bitsToFloat(rhsval));
				case 5:
					return doubleToBits(bitsToDouble(lhsval) - bitsToDouble(rhsval));
				default:
					break Rules;
				}
			}
			// Shifts are not promoted to a common type: the left type picks int or long
			// arithmetic, and the right operand is read by its own type. Java masks the distance
			// to five bits for int and six for long, so the int 1 shifted by 33 gives 2.
			case 51: { // >>>
				switch (rtypeid) {
				case 1:
				case 2:
				case 4:
				case 8:
					switch (ltypeid) {
					case 1:
					case 2:
					case 4:
					case 8:
						return fromInt(toInt(lhv) >>> toInt(rhv));
					case 6:
						return asLong(normalizeLong(lhv) >>> toInt(rhv));
					default:
						break Rules;
					}
				case 6:
					switch (ltypeid) {
					case 1:
					case 2:
					case 4:
					case 8:
						return fromInt(toInt(lhv) >>> (int) normalizeLong(rhv));
					case 6:
						return asLong(normalizeLong(lhv) >>> (int) normalizeLong(rhv));
					default:
						break Rules;
					}
				default:
					break Rules;
				}
			}
			case 46: { // <<
				switch (rtypeid) {
				case 1:
				case 2:
				case 4:
				case 8:
					switch (ltypeid) {
					case 1:
					case 2:
					case 4:
					case 8:
						return fromInt(toInt(lhv) << toInt(rhv));
					case 6:
						return asLong(normalizeLong(lhv) << toInt(rhv));
					default:
						break Rules;
					}
				case 6:
					switch (ltypeid) {
					case 1:
					case 2:
					case 4:
					case 8:
						return fromInt(toInt(lhv) << (int) normalizeLong(rhv));
					case 6:
						return asLong(normalizeLong(lhv) << (int) normalizeLong(rhv));
					default:
						break Rules;
					}
				default:
					break Rules;
				}
			}
			case 50: { // >>
				switch (rtypeid) {
				case 1:
				case 2:
				case 4:
				case 8:
					switch (ltypeid) {
					case 1:
					case 2:
					case 4:
					case 8:
						return fromInt(toInt(lhv) >> toInt(rhv));
					case 6:
						return asLong(normalizeLong(lhv) >> toInt(rhv));
					default:
						break Rules;
					}
				case 6:
					switch (ltypeid) {
					case 1:
					case 2:
					case 4:
					case 8:
						return fromInt(toInt(lhv) >> (int) normalizeLong(rhv));
					case 6:
						return asLong(normalizeLong(lhv) >> (int) normalizeLong(rhv));
					default:
						break Rules;
					}
				default:
					break Rules;
				}
			}
			// Only int, long, float and double comparison types are handled; any other id from
			// widenPrimitive fails. Float and double follow IEEE rules, so any comparison with NaN
			// is false.
			case 44: { // <
				final int outtype = widenPrimitive(ltypeid, rtypeid);
				final long lhsval = convertValue(lhv, ltypeid, outtype);
				final long rhsval = convertValue(rhv, rtypeid, outtype);
				switch (outtype) {
				case 1: {
					return fromBoolean(toInt(lhsval) < toInt(rhsval));
				}
				case 6: {
					return fromBoolean(normalizeLong(lhsval) < normalizeLong(rhsval));
				}
				case 3:
					return fromBoolean(bitsToFloat(lhsval) < bitsToFloat(rhsval));
				case 5:
					return fromBoolean(bitsToDouble(lhsval) < bitsToDouble(rhsval));
				default:
					break Rules;
				}
			}
			case 45: { // <=
				final int outtype = widenPrimitive(ltypeid, rtypeid);
				final long lhsval = convertValue(lhv, ltypeid, outtype);
				final long rhsval = convertValue(rhv, rtypeid, outtype);
				switch (outtype) {
				case 1: {
					return fromBoolean(toInt(lhsval) <= toInt(rhsval));
				}
				case 6: {
					return fromBoolean(normalizeLong(lhsval) <= normalizeLong(rhsval));
				}
				case 3:
					return fromBoolean(bitsToFloat(lhsval) <= bitsToFloat(rhsval));
				case 5:
					return fromBoolean(bitsToDouble(lhsval) <= bitsToDouble(rhsval));
				default:
					break Rules;
				}
			}
			case 48: { // >
				final int outtype = widenPrimitive(ltypeid, rtypeid);
				final long lhsval = convertValue(lhv, ltypeid, outtype);
				final long rhsval = convertValue(rhv, rtypeid, outtype);
				switch (outtype) {
				case 1:
					return fromBoolean(toInt(lhsval) > toInt(rhsval));
				case 6: {
					return fromBoolean(normalizeLong(lhsval) > normalizeLong(rhsval));
				}
				case 3:
					return fromBoolean(bitsToFloat(lhsval) > bitsToFloat(rhsval));
				case 5:
					return fromBoolean(bitsToDouble(lhsval) > bitsToDouble(rhsval));
				default:
					break Rules;
				}
			}
			case 49: { // >=
				final int outtype = widenPrimitive(ltypeid, rtypeid);
				final long lhsval = convertValue(lhv, ltypeid, outtype);
				final long rhsval = convertValue(rhv, rtypeid, outtype);
				switch (outtype) {
				case 1: {
					return fromBoolean(toInt(lhsval) >= toInt(rhsval));
				}
				case 6: {
					return fromBoolean(normalizeLong(lhsval) >= normalizeLong(rhsval));
				}
				case 3:
					return fromBoolean(bitsToFloat(lhsval) >= bitsToFloat(rhsval));
				case 5:
					return fromBoolean(bitsToDouble(lhsval) >= bitsToDouble(rhsval));
				default:
					break Rules;
				}
			}
			case 18: { // ==
				// Unequal types compare in widenPrimitive's type. A boolean (7) only compares with a
				// boolean, since widenPrimitive has no boolean case.
				final int outtype = ltypeid == rtypeid ? ltypeid : widenPrimitive(ltypeid, rtypeid);
				final long lhsval = convertValue(lhv, ltypeid, outtype);
				final long rhsval = convertValue(rhv, rtypeid, outtype);
				switch (outtype) {
				case 1:
				case 2:
				case 4:
				case 8:
					return fromBoolean(toInt(lhsval) == toInt(rhsval));
				case 7:
					return fromBoolean(toBoolean(lhsval) == toBoolean(rhsval));
				case 6:
					return fromBoolean(normalizeLong(lhsval) == normalizeLong(rhsval));
				// Comparing decoded floats rather than packed bits makes 0.0f equal -0.0f and NaN
				// unequal to itself.
				case 3:
					return fromBoolean(bitsToFloat(lhsval) == bitsToFloat(rhsval));
				case 5:
					return fromBoolean(bitsToDouble(lhsval) == bitsToDouble(rhsval));
				default:
					break Rules;
				}
			}
			case 35: { // !=
				final int outtype = ltypeid == rtypeid ? ltypeid : widenPrimitive(ltypeid, rtypeid);
				final long lhsval = convertValue(lhv, ltypeid, outtype);
				final long rhsval = convertValue(rhv, rtypeid, outtype);
				switch (outtype) {
				case 1:
				case 2:
				case 4:
				case 8:
					return fromBoolean(toInt(lhsval) != toInt(rhsval));
				case 7:
					return fromBoolean(toBoolean(lhsval) != toBoolean(rhsval));
				case 6:
					return fromBoolean(normalizeLong(lhsval) != normalizeLong(rhsval));
				case 3:
					return fromBoolean(bitsToFloat(lhsval) != bitsToFloat(rhsval));
				case 5:
					return fromBoolean(bitsToDouble(lhsval) != bitsToDouble(rhsval));
				default:
					break Rules;
				}
			}
			// combineOp may yield boolean (7) here, which gives the non-short-circuit logical
			// form; float or double results fail.
			case 41: { // &
				final int outtype = combineOp(op, ltypeid, rtypeid);
				final long lhsval = convertValue(lhv, ltypeid, outtype);
				final long rhsval = convertValue(rhv, rtypeid, outtype);
				switch (outtype) {
				case 1:
					return fromInt(toInt(lhsval) & toInt(rhsval));
				case 6:
					return asLong(normalizeLong(lhsval) & normalizeLong(rhsval));
				case 7:
					return fromBoolean(toBoolean(lhsval) & toBoolean(rhsval));
				default:
					break Rules;
				}
			}
			case 36: { // ^
				final int outtype = combineOp(op, ltypeid, rtypeid);
				final long lhsval = convertValue(lhv, ltypeid, outtype);
				final long rhsval = convertValue(rhv, rtypeid, outtype);
				switch (outtype) {
				case 1:
					return fromInt(toInt(lhsval) ^ toInt(rhsval));
				case 6:
					return asLong(normalizeLong(lhsval) ^ normalizeLong(rhsval));
				case 7:
					return fromBoolean(toBoolean(lhsval) ^ toBoolean(rhsval));
				default:
					break Rules;
				}
			}
			case 38: { // |
				final int outtype = combineOp(op, ltypeid, rtypeid);
				final long lhsval = convertValue(lhv, ltypeid, outtype);
				final long rhsval = convertValue(rhv, rtypeid, outtype);
				switch (outtype) {
				case 1:
					return fromInt(toInt(lhsval) | toInt(rhsval));
				case 6:
					return asLong(normalizeLong(lhsval) | normalizeLong(rhsval));
				case 7:
					return fromBoolean(toBoolean(lhsval) | toBoolean(rhsval));
				default:
					break Rules;
				}
			}
			// Both operands are already folded, so nothing short-circuits here and neither type is
			// checked; any value other than 1 counts as false.
			case 42: { // &&
				return fromBoolean(toBoolean(lhv) && toBoolean(rhv));
			}
			case 39: { // ||
				return fromBoolean(toBoolean(lhv) || toBoolean(rhv));
			}
			}
		} catch (Exception e) {
		}
		throw new LoadException();
	}

	/**
	 * Any c other than 1 selects l2. Only the chosen value is converted to unifyPrimitive's type,
	 * so the other operand can never raise a conversion error.
	 */
	public long selectConditional(final long c, final long l1, final long l2, final int lhstype, final int rhstype) throws LoadException {
		final int out = unifyPrimitive(lhstype, rhstype);

		if (toBoolean(c)) return convertValue(l1, lhstype, out);
		else return convertValue(l2, rhstype, out);
	}

	/**
	 * Booleans pack as 1 and 0, and toBoolean below accepts only 1 as true, so a stray 2 reads as
	 * false.
	 */
	public long fromBoolean(boolean value) {
		return value ? 1 : 0;
	}

	public boolean toBoolean(long value) {
		return value == 1;
	}

	/**
	 * doubleToLongBits maps every NaN to one canonical bit pattern, so packed NaNs are identical
	 * longs.
	 */
	public long doubleToBits(final double d) {
		return Double.doubleToLongBits(d);
	}

	public double bitsToDouble(final long l) {
		return Double.longBitsToDouble(l);
	}

	/**
	 * The int bit pattern is sign-extended into the long, so negative floats pack as negative
	 * longs; bitsToFloat reads only the low 32 bits, so the upper half never matters.
	 */
	public long floatToBits(final float f) {
		return Float.floatToIntBits(f);
	}

	public float bitsToFloat(final long l) {
		return Float.intBitsToFloat((int) l);
	}

	/**
	 * fromInt sign-extends and toInt keeps the low 32 bits, so the int-like types 1, 2, 4 and 8
	 * share one representation. asLong and normalizeLong below return their argument unchanged and
	 * mark where long values are packed and read.
	 */
	public long fromInt(final int l) {
		return l;
	}

	public int toInt(final long l) {
		return (int) l;
	}

	public long asLong(final long l) {
		return l;
	}

	public long normalizeLong(final long l) {
		return l;
	}

	/**
	 * For code 17 the value must fit constType, not merely combine with it. Byte, short and char
	 * targets accept an int-like value only in range, and an out-of-range value fails at once
	 * without consulting lenient: constType 2 with valueType 1 takes 100 but rejects 130. Other
	 * pairs go to isSubtype and then, if lenient is set, to the extra checks.
	 */
	public int checkConstantFits(int declareType, int constType, int valueType, long valValue) throws LoadException {
		// every operator other than 17 uses the normal combination rules
		switch (declareType) {
		case 17:
			break;
		default:
			return combineOp(declareType, constType, valueType);
		}

		if (constType == 2) {
			switch (valueType) {
			case 1:
			case 2:
			case 4:
			case 8:
				if (toInt(valValue) <= 127 && toInt(valValue) >= -128) return constType;
				throw new LoadException();
			}
		}
		if (constType == 4) {
			switch (valueType) {
			case 1:
			case 2:
			case 4:
			case 8:
				if (toInt(valValue) <= 32767 && toInt(valValue) >= -32768) return constType;
				throw new LoadException();
			}
		}
		if (constType == 8) {
			switch (valueType) {
			case 1:
			case 2:
			case 4:
			case 8:
				if (toInt(valValue) <= 65535 && toInt(valValue) >= 0) return constType;
				throw new LoadException();
			}
		}
		if (isSubtype(valueType, constType)) return constType;
		// A LoadException from a range check or a getBoxed lookup is caught inside this block, and
		// control then reaches the final throw. Only the early returns can change the outcome.
		if (lenient) {
			if (isPrimitiveSubtype(valueType, constType)) return constType;
			try {
				// A boxed char, short or byte target also takes an int-like value in its primitive
				// range, so the char box accepts 65535 but not 65536.
				if (constType == getBoxedCharType()) {
					switch (valueType) {
					case 1:
					case 2:
					case 4:
					case 8:
						if (toInt(valValue) <= 65535 && toInt(valValue) >= 0) return constType;
						throw new LoadException();
					}
				} else if (constType == getBoxedShortType()) {
					switch (valueType) {
					case 1:
					case 2:
					case 4:
					case 8:
						if (toInt(valValue) <= 32767 && toInt(valValue) >= -32768) return constType;
						throw new LoadException();
					}
				} else if (constType == getBoxedByteType()) {
					switch (valueType) {
					case 1:
					case 2:
					case 4:
					case 8:
						if (toInt(valValue) <= 127 && toInt(valValue) >= -128) return constType;
						throw new LoadException();
					}
				}
			} catch (LoadException exc) {
			}
		}
		throw new LoadException();
	}
}
