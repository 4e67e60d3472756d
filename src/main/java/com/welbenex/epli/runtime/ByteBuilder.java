/*
 * Packs typed values into one growable big-endian byte buffer and reads them back, either with
 * typed next* calls that the caller orders or through the Iterator, which replays a tag record
 * kept in items[]. Each append writes bytes through the shared growth logic and then adds a tag,
 * plus a byte count for strings, byte arrays and groups. Reads share one cursor, next, which
 * reset() rewinds. Reads must follow the order and types of the appends, because the buffer itself
 * holds no type information. main exercises both read paths and clear().
 */
package com.welbenex.epli.runtime;

import java.util.Iterator;

/**
 * Because String is immutable and StringBuilder doesn't support binary
 * formatting this will implement that behavior.
 * 
 * Length information for string elements is available, but so far it isn't
 * exposed in Iterator::Next.
 *
 */
public class ByteBuilder implements Iterator<Object> {
	/**
	 * Tags are stored as ordinals and turned back into constants through ITEMS.values() in next(),
	 * so the order of these constants is what next() decodes, for example INTEGER is 1 and STRING
	 * is 4.
	 */
	private static enum ITEMS {BYTES, INTEGER, SHORT, LONG, STRING, FIXEDCHAR, FLOAT, DOUBLE, GROUP};

	/**
	 * INITIAL is the starting capacity of both buffer and items, and STEP is the spare room added
	 * on each growth.
	 */
	private final int INITIAL = 100;
	private final int STEP = 100;

	/**
	 * buffer holds meaningful bytes only in [0, length), and max always equals buffer.length,
	 * because every resize sets max first and then allocates an array of that size.
	 */
	private byte[] buffer; // implement "fixed" data types (int, float, double,
							// etc.) "manually" in big-endian byte order
	private int length;
	private int max;
	/**
	 * next is the read cursor shared by all next* methods, and item is the iterator's position in
	 * items.
	 */
	private int next;
	private int item;
	
	/**
	 * items holds lenitems shorts: one tag per append, followed by a byte count for BYTES, STRING,
	 * FIXEDCHAR and GROUP.
	 */
	private int lenitems;
	private short[]  items;

	public ByteBuilder() {
		length = 0;
		next = 0;
		max = INITIAL;
		buffer = new byte[max];
		item = 0;
		lenitems = 0;
		items = new short[INITIAL];
	}

	/**
	 * Initialize a ByteBuilder with the provide bytes.  The Iterator
	 * implementation will not work as this does not set the items[] correctly,
	 */
	public ByteBuilder(byte[] buf) {
		// The caller's array becomes the buffer itself, so later changes to it show here, and the
		// first append always reallocates because max equals length.
		length = buf.length;
		next = 0;
		max = buf.length;
		buffer = buf;
		item = 0;
		lenitems = 0;
		// With no tags recorded, hasNext() is false, but the typed next* readers still work on
		// these bytes.
		items = new short[0];
	}

	/**
	 * Initialize a ByteBuilder with an object
	 * 
	 * @param buf
	 */
	public ByteBuilder(Object buf) {
		length = 0;
		next = 0;
		max = INITIAL;
		buffer = new byte[max];
		item = 0;
		lenitems = 0;
		items = new short[INITIAL];

		// An unsupported type or null makes append(Object) throw INVTYPE, so construction fails
		// rather than leaving an empty builder.
		append(buf);
	}

	/**
	 * @return convert ByteBuilder to a byte array
	 */
	public byte[] toBytes() {
		// Only the first length bytes are returned, never the spare capacity beyond them.
		byte[] partial = new byte[length];
		System.arraycopy(buffer, 0, partial, 0, length);
		return partial;
	}

	/**
	 * @return convert ByteBuilder to a String using platform default
	 *         encoding, this could easily have embedded null characters!
	 */ 
	public String toString() {
		byte[] partial = new byte[length];
		System.arraycopy(buffer, 0, partial, 0, length);
		return new String(partial);
	}

	/**
	 * @return convert ByteBuilder to a String using platform default
	 *         encoding, this will map non-printing characters to '.'.
	 */ 
	public String toDebugString() {
		byte[] partial = new byte[length];
		System.arraycopy(buffer, 0, partial, 0, length);
		for (int i = 0; i < partial.length; i++) {
			// Masking with 0xff compares the byte unsigned, so 0x0A becomes '.', while 0xC3
			// (signed -61) is kept instead of counting as below 32.
			if ((partial[i] & 0xff) < 32) {
				partial[i] = (byte)'.';
			}
		}
		return new String(partial);
	}

	/**
	 * @return total bytes appended to ByteBuilder
	 *         (useful for debugging.)
	 */
	public int getSize() {
		return length;
	}

	public int length() {
		return length;
	}

	/**
	 * Grows to exactly the needed size plus STEP, for example length 95 plus 8 bytes gives max
	 * 203. It records no tag, so every caller must add its own entry to items.
	 */
	private void appendInternal(byte[] bytes) {
		if ((length + bytes.length) > max) {
			max = length + bytes.length + STEP;
			byte[] grow = new byte[max];
			System.arraycopy(buffer, 0, grow, 0, length);
			buffer = grow;
		}
		System.arraycopy(bytes, 0, buffer, length, bytes.length);
		length += bytes.length;
	}

	/**
	 * Add the bytes in 'bytes' to the ByteBuilder.
	 * @param bytes the bytes to add to the ByteBuilder
	 */
	public void append(byte[] bytes) {
		// Same growth rule as appendInternal, done inline.
		if ((length + bytes.length) > max) {
			max = length + bytes.length + STEP;
			byte[] grow = new byte[max];
			System.arraycopy(buffer, 0, grow, 0, length);
			buffer = grow;
		}
		System.arraycopy(bytes, 0, buffer, length, bytes.length);
		length += bytes.length;

		// Room for two entries is checked because BYTES records both a tag and a length.
		if ((lenitems + 2) > items.length) {
			short[] grow = new short[items.length + STEP];
			System.arraycopy(items, 0, grow, 0, lenitems);
			items = grow;
		}
		items[lenitems++] = (short)ITEMS.BYTES.ordinal();
		// The length is stored as a short and is the count that nextBytes reads back in next().
		items[lenitems++] = (short)bytes.length;
		
	}

	/**
	 * Written most significant byte first, for example 1L gives 00 00 00 00 00 00 00 01, which
	 * nextLong reassembles.
	 */
	public void append(Long value) {
		byte tmp[] = new byte[8];
		long i = value.longValue();
		tmp[0] = (byte) ((i >> 56) & 0xff);
		tmp[1] = (byte) ((i >> 48) & 0xff);
		tmp[2] = (byte) ((i >> 40) & 0xff);
		tmp[3] = (byte) ((i >> 32) & 0xff);
		tmp[4] = (byte) ((i >> 24) & 0xff);
		tmp[5] = (byte) ((i >> 16) & 0xff);
		tmp[6] = (byte) ((i >> 8) & 0xff);
		tmp[7] = (byte) ((i) & 0xff);
		appendInternal(tmp);
		
		// Fixed-size types need only a single tag entry, since their width is implied by the tag.
		if ((lenitems + 1) > items.length) {
			short[] grow = new short[items.length + STEP];
			System.arraycopy(items, 0, grow, 0, lenitems);
			items = grow;
		}
		items[lenitems++] = (short)ITEMS.LONG.ordinal();
	}

	public void append(Integer value) {
		byte tmp[] = new byte[4];
		int i = value;
		// 258 is written as 00 00 01 02.
		tmp[0] = (byte) ((i >> 24) & 0xff);
		tmp[1] = (byte) ((i >> 16) & 0xff);
		tmp[2] = (byte) ((i >> 8) & 0xff);
		tmp[3] = (byte) ((i) & 0xff);
		appendInternal(tmp);
		
		if ((lenitems + 1) > items.length) {
			short[] grow = new short[items.length + STEP];
			System.arraycopy(items, 0, grow, 0, lenitems);
			items = grow;
		}
		items[lenitems++] = (short) ITEMS.INTEGER.ordinal();
	}

	public void append(Short value) {
		byte tmp[] = new byte[2];
		short s = value;
		// -2 is written as FF FE.
		tmp[0] = (byte) ((s >> 8) & 0xff);
		tmp[1] = (byte) ((s) & 0xff);
		appendInternal(tmp);
		
		if ((lenitems + 1) > items.length) {
			short[] grow = new short[items.length + STEP];
			System.arraycopy(items, 0, grow, 0, lenitems);
			items = grow;
		}
		items[lenitems++] = (short)ITEMS.SHORT.ordinal();
	}

	public void append(String value) {
		// The platform default charset decides the bytes, and the byte count rather than the char
		// count is recorded, because next() reads exactly that many bytes.
		byte[] bytes = value.getBytes();
		appendInternal(bytes);
		
		if ((lenitems + 2) > items.length) {
			short[] grow = new short[items.length + STEP];
			System.arraycopy(items, 0, grow, 0, lenitems);
			items = grow;
		}
		items[lenitems++] = (short)ITEMS.STRING.ordinal();
		items[lenitems++] = (short) bytes.length;
	}

	public void append(String value, int fixedchar) {
		// The value is first brought to the fixed width fixedchar, and the bytes of that text are
		// recorded as its length.
		byte[] bytes = EPLI.toFixedChar(value, fixedchar).getBytes();
		// For example "ab" with fixedchar 4 becomes "ab  " and records FIXEDCHAR followed by 4.
		appendInternal(bytes);

		if ((lenitems + 2) > items.length) {
			short[] grow = new short[items.length + STEP];
			System.arraycopy(items, 0, grow, 0, lenitems);
			items = grow;
		}
		items[lenitems++] = (short)ITEMS.FIXEDCHAR.ordinal();
		items[lenitems++] = (short)bytes.length;
	}

	public void append(Float value) {
		// The raw IEEE bits are written big-endian, so 1.0f gives 3F 80 00 00, and nextFloat
		// rebuilds the value with intBitsToFloat.
		int bits = Float.floatToIntBits(value);
		byte[] bytes = new byte[4];
		bytes[0] = (byte) ((bits >> 24) & 0xff);
		bytes[1] = (byte) ((bits >> 16) & 0xff);
		bytes[2] = (byte) ((bits >> 8) & 0xff);
		bytes[3] = (byte) ((bits) & 0xff);
		appendInternal(bytes);

		if ((lenitems + 1) > items.length) {
			short[] grow = new short[items.length + STEP];
			System.arraycopy(items, 0, grow, 0, lenitems);
			items = grow;
		}
		items[lenitems++] = (short)ITEMS.FLOAT.ordinal();
	}

	public void append(Double value) {
		// 1.0 gives 3F F0 followed by six 00 bytes.
		long bits = Double.doubleToLongBits(value);
		byte[] bytes = new byte[8];
		bytes[0] = (byte) ((bits >> 56) & 0xff);
		bytes[1] = (byte) ((bits >> 48) & 0xff);
		bytes[2] = (byte) ((bits >> 40) & 0xff);
		bytes[3] = (byte) ((bits >> 32) & 0xff);
		bytes[4] = (byte) ((bits >> 24) & 0xff);
		bytes[5] = (byte) ((bits >> 16) & 0xff);
		bytes[6] = (byte) ((bits >> 8) & 0xff);
		bytes[7] = (byte) ((bits) & 0xff);
		appendInternal(bytes);

		if ((lenitems + 1) > items.length) {
			short[] grow = new short[items.length + STEP];
			System.arraycopy(items, 0, grow, 0, lenitems);
			items = grow;
		}
		items[lenitems++] = (short)ITEMS.DOUBLE.ordinal();
	}

	public void append(Group group) {
		appendInternal(group.toBytes());

		if ((lenitems + 2) > items.length) {
			short[] grow = new short[items.length + STEP];
			System.arraycopy(items, 0, grow, 0, lenitems);
			items = grow;
		}
		items[lenitems++] = (short)ITEMS.GROUP.ordinal();
		// next() reads group.length() bytes back, so iteration stays aligned only when that value
		// equals the size of group.toBytes().
		items[lenitems++] = (short) group.length();
	}

	/**
	 * Dispatches on the runtime type. Null, byte[] and any other type fall through to the INVTYPE
	 * condition, so raw bytes must use append(byte[]).
	 */
	public void append(Object value) {
		if (value instanceof Short) {
			append((Short) value);
		} else if (value instanceof Integer) {
			append((Integer) value);
		} else if (value instanceof String) {
			append((String) value);
		} else if (value instanceof Float) {
			append((Float) value);
		} else if (value instanceof Double) {
			append((Double) value);
		} else if (value instanceof Group) {
			append((Group) value);
		} else if (value instanceof Long) {
			append((Long) value);
		} else {
			throw new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.INVTYPE, "ByteBuilder");
		}
	}

	/**
	 * len affects only strings, which are truncated or space-padded on the right and recorded as
	 * STRING. For example "abc" with len 5 is stored as "abc  ", and with len 2 as "ab".
	 */
	public void append(Object value, short len) {
		if (value instanceof Short) {
			append((Short) value);
		} else if (value instanceof Integer) {
			append((Integer) value);
		} else if (value instanceof String) {
			if (len == ((String) value).length()) {
				append((String) value);
			} else if (len < ((String) value).length()) {
				append(((String) value).substring(0, len));
			} else {
				append(String.format("%1$-" + len + "s", (String) value));
			}
		} else if (value instanceof Float) {
			append((Float) value);
		} else if (value instanceof Double) {
			append((Double) value);
		} else if (value instanceof Group) {
			append((Group) value);
		} else if (value instanceof Long) {
			append((Long) value);
		} else {
			throw new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.INVTYPE, "ByteBuilder");
		}
	}

	/**
	 * The items array keeps its grown size, but lenitems = 0 makes its old contents unreachable.
	 */
	public void clear() {
		// Bytes, the read cursor and the items[] record of earlier appends are all reset.
		buffer = new byte[INITIAL];
		next = 0;
		item = 0;
		lenitems = 0;
		length = 0;
		max = INITIAL;
	}
	
	/**
	 * Only the byte cursor is rewound and item is left as it is, so the iterator restarts from the
	 * first tag only if next() has not yet been called.
	 */
	public void reset() {
		next = 0;
	}

	public Short nextShort() {
		// The bounds check runs before the cursor moves, so a TOOSMALL failure leaves next
		// unchanged.
		if ((next + 2) > length) {
			throw new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.TOOSMALL, "ByteBuilder");
		}
		// Masking each byte stops sign extension, so FF FE becomes 0xFFFE and then the short -2.
		short ret = (short) (((buffer[next++] & 0xff) << 8) | (buffer[next++] & 0xff));
		return new Short(ret);
	}

	public Integer nextInteger() {
		if ((next + 4) > length) {
			throw new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.TOOSMALL, "ByteBuilder");
		}
		int ret = ((buffer[next++] & 0xff) << 24) | ((buffer[next++] & 0xff) << 16) | ((buffer[next++] & 0xff) << 8)
				| (buffer[next++] & 0xff);
		return new Integer(ret);
	}

	public Long nextLong() {
		if ((next + 8) > length) {
			throw new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.TOOSMALL, "ByteBuilder");
		}
		// Each byte is widened to long before shifting, because an int shift by 56 would use a
		// distance of 56 mod 32 and corrupt the value.
		long ret = ((long)(buffer[next++] & 0xff) << 56) | ((long)(buffer[next++] & 0xff) << 48) | ((long)(buffer[next++] & 0xff) << 40)
				| ((long)(buffer[next++] & 0xff) << 32) | ((long)(buffer[next++] & 0xff) << 24) | ((long)(buffer[next++] & 0xff) << 16) | ((long)(buffer[next++] & 0xff) << 8)
				| ((long)(buffer[next++] & 0xff));
		return new Long(ret);
	}

	public Float nextFloat() {
		if ((next + 4) > length) {
			throw new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.TOOSMALL, "ByteBuilder");
		}
		int bits = ((buffer[next++] & 0xff) << 24) | ((buffer[next++] & 0xff) << 16) | ((buffer[next++] & 0xff) << 8)
				| (buffer[next++] & 0xff);
		return Float.intBitsToFloat(bits);
	}

	public Double nextDouble() {
		if ((next + 8) > length) {
			throw new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.TOOSMALL, "ByteBuilder");
		}
		long bits = ((long)(buffer[next++] & 0xff) << 56) | ((long)(buffer[next++] & 0xff) << 48) | ((long)(buffer[next++] & 0xff) << 40)
				| ((long)(buffer[next++] & 0xff) << 32) | ((long)(buffer[next++] & 0xff) << 24) | ((long)(buffer[next++] & 0xff) << 16) | ((long)(buffer[next++] & 0xff) << 8)
				| ((long)(buffer[next++] & 0xff));
		return Double.longBitsToDouble(bits);
	}

	/**
	 * If fewer than n bytes remain, the rest is filled with spaces, but next still advances by n.
	 * For example, 3 bytes left and n = 5 gives those 3 bytes plus two spaces, and next ends at
	 * length + 2.
	 */
	public String nextString(short n) {
		byte[] ret = new byte[n];
		int copyLen;
		if ((next + n) > length) {
			copyLen = length - next;
			for (int i=copyLen; i<n; i++) {
				ret[i] = ' ';
			}
		} else {
			copyLen = n;
		}
		System.arraycopy(buffer, next, ret, 0, copyLen);
		next += n;
		return new String(ret);
	}

	public String nextString(int n) {
		byte[] ret = new byte[n];
		int copyLen;
		if ((next + n) > length) {
			copyLen = length - next;
			for (int i=copyLen; i<n; i++) {
				ret[i] = ' ';
			}
		} else {
			copyLen = n;
		}
		System.arraycopy(buffer, next, ret, 0, copyLen);
		next += n;
		return new String(ret);
	}

	/**
	 * Unlike nextString, a short buffer raises TOOSMALL here instead of padding.
	 */
	public byte[] nextBytes(short n) {
		if ((next + n) > length) {
			throw new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.TOOSMALL, "ByteBuilder");
		}
		byte[] ret = new byte[n];
		System.arraycopy(buffer, next, ret, 0, n);
		next += n;
		return ret;
	}

	/**
	 * The copied bytes are wrapped in a local Group subclass that only holds them in its unknown
	 * field.
	 */
	public Group nextGroup(short n) {
		if ((next + n) > length) {
			throw new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.TOOSMALL, "ByteBuilder");
		}
		byte[] ret = new byte[n];
		System.arraycopy(buffer, next, ret, 0, n);
		next += n;
		
		@SuppressWarnings("serial")
		class Unknown extends Group {
			byte[] unknown;
		};
		Unknown unk = new Unknown();
		unk.unknown = ret;
		return unk;
	}

	// Methods for implementing Iterator<Object>
	@Override
	public boolean hasNext() {
		// Both the byte cursor and the tag cursor must have data left, so a builder made from a
		// byte[] with no appends reports false at once.
		return (next<length && item<lenitems);
	}

	/**
	 * Get the next object from the ByteBuilder using the items[] array as a guide.
	 * @return next element in ByteBuilder
	 */
	@Override
	public Object next() {
		// Running past the recorded tags raises SEQUENCE rather than reading untagged bytes.
		if (item >= lenitems) {
			throw new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.SEQUENCE, "ByteBuilder");
		}
		// The tag is consumed first, and variable-length tags then consume their stored count.
		// FIXEDCHAR comes back as a plain String, the same as STRING.
		switch (ITEMS.values()[items[item++]]) {
		case DOUBLE:
			return nextDouble();
		case FLOAT:
			return nextFloat();
		case INTEGER:
			return nextInteger();
		case SHORT:
			return nextShort();
		case LONG:
			return nextLong();
		case BYTES:
			return nextBytes(items[item++]);
		case STRING:
			return nextString(items[item++]);
		case FIXEDCHAR:
			return nextString(items[item++]);
		case GROUP:
			return nextGroup(items[item++]);
		default:
			throw new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.SEQUENCE, "ByteBuilder");
		}
	}

	/**
	 * ByteBuilder unit test
	 *
	 * @param args List of INTEGER, FLOAT, DOUBLE, LONG, STRING, SHORT values
	 */
	@SuppressWarnings("unused")
	public static void main(String[] args) {
		String usage = "Usage: java ByteBuilder INTEGER=22|SHORT=22|STRING=hi|FLOAT=2.3|DOUBLE=2.3|LONG=123 ...";

		// Without arguments the usage text is printed and the JVM exits with status 1.
		if (args == null || args.length == 0) {
			System.err.println(usage);
			Runtime.getRuntime().exit(1);
		}

		ByteBuilder builder = new ByteBuilder();

		StringBuilder echo = new StringBuilder();
		for (int i = 0; i < args.length; i++) {
			echo.append(args[i]);
			echo.append(" ");
		}
		System.out.println("ByteBuilder unit test: " + echo.toString());

		for (String anArg : args) {
			// A value that contains '=' splits into more than two parts and also ends the run with
			// the usage text.
			String[] comp = anArg.split("=");
			if (comp.length != 2) {
				System.err.println(usage);
				Runtime.getRuntime().exit(1);
			}
			try {
				if (comp[0].equalsIgnoreCase("INTEGER")) {
					builder.append(new Integer(Integer.parseInt(comp[1])));
				} else if (comp[0].equalsIgnoreCase("SHORT")) {
					builder.append(new Short(Short.parseShort(comp[1])));
				} else if (comp[0].equalsIgnoreCase("STRING")) {
					builder.append(comp[1]);
				} else if (comp[0].equalsIgnoreCase("FLOAT")) {
					builder.append(new Float(Float.parseFloat(comp[1])));
				} else if (comp[0].equalsIgnoreCase("DOUBLE")) {
					builder.append(new Double(Double.parseDouble(comp[1])));
				} else if (comp[0].equalsIgnoreCase("LONG")) {
					builder.append(new Long(Long.parseLong(comp[1])));
				} else {
					System.err.println("Unsupported test data type '" + comp[0] + "'");
				}
			} catch (NumberFormatException e) {
				System.err.println(usage);
				System.err.println(e.toString());
				Runtime.getRuntime().exit(1);
			}
		}

		System.out.println("ByteBuilder.length()=" + builder.length());
		System.out.println("ByteBuilder.toString()=" + builder.toString());
		System.out.println("ByteBuilder.toDebugString()=" + builder.toDebugString());
		StringBuilder sb = new StringBuilder();
		byte[] bytes = builder.toBytes();
		int i;
		// Each byte is printed as two lowercase hex digits, for example 0x2F becomes "2f".
		for (int j = 0; j < bytes.length; j++) {
			i = bytes[j] & 0x000000ff;
			if ((i >> 4) >= 10) {
				sb.append((char) ('a' + ((i >> 4) - 10)));
			} else {
				sb.append((char) ('0' + (i >> 4)));
			}
			if ((i & 0xf) >= 10) {
				sb.append((char) ('a' + ((i & 0xf) - 10)));
			} else {
				sb.append((char) ('0' + (i & 0xf)));
			}
		}
		System.out.println("ByteBuilder.toBytes()=" + sb.toString());
		System.out.println("ByteBuilder.next*():");
		// Values are read back in argument order with typed readers, and names that were not
		// appended are skipped here too, so the cursor stays aligned.
		for (String anArg : args) {
			String[] comp = anArg.split("=");
			if (comp[0].equalsIgnoreCase("INTEGER")) {
				System.out.println("  ByteBuilder.nextInteger()=" + builder.nextInteger());
			} else if (comp[0].equalsIgnoreCase("SHORT")) {
				System.out.println("  ByteBuilder.nextShort()=" + builder.nextShort());
			} else if (comp[0].equalsIgnoreCase("STRING")) {
				System.out.println("  ByteBuilder.nextString()=" + builder.nextString((short) comp[1].length()));
			} else if (comp[0].equalsIgnoreCase("FLOAT")) {
				System.out.println("  ByteBuilder.nextFloat()=" + builder.nextFloat());
			} else if (comp[0].equalsIgnoreCase("DOUBLE")) {
				System.out.println("  ByteBuilder.nextDouble()=" + builder.nextDouble());
			} else if (comp[0].equalsIgnoreCase("LONG")) {
				System.out.println("  ByteBuilder.nextLong()=" + builder.nextLong());
			} else {
				System.err.println("Unsupported test data type '" + comp[0] + "'");
			}
		}

		// Test Iterator<Object> implementation
		System.out.println("ByteBuilder.hasNext(), next():");
		// The typed reads moved next to the end, so it is rewound, while item is still 0 because
		// next* calls do not touch it.
		builder.reset();
		while (builder.hasNext()) {
			System.out.println("  ByteBuilder.next()=" + builder.next());
		}

		builder.clear();
		if (builder.length != 0) {
			System.out.println("ByteBuilder.clear() failed");
		} else {
			System.out.println("ByteBuilder.clear() passed");
		}
	}
}
