/*
 * Reads and writes one byte array: put, startOmap, startArray and end append CBOR at the end,
 * while next reads from _pos, which starts at 0 and only rewind resets. Maps and arrays are
 * written with indefinite length, so each startOmap or startArray needs a matching end; next reads
 * definite and indefinite forms alike.
 */
package pelvono.sm;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Writes CBOR items as the bus carries them, and reads them back from the start of the buffer. */
public class SmCborBuffer extends ByteArrayOutputStream
{
	int _pos;

	public SmCborBuffer() {}

	public SmCborBuffer(byte[] bytes)
	{
		writeBytes(bytes);
	}

	public void startOmap(String name)
	{
		if (name != null)
			put(name);
		write(0xbf);
	}

	public void startArray()
	{
		write(0x9f);
	}

	public void end()
	{
		write(0xff);
	}

	public void put(String key, Object value)
	{
		put(key);
		put(value);
	}

	public void put(Object o)
	{
		if (o == null) {
			write(0xf6);
		} else if (o instanceof String) {
			byte[] b = ((String) o).getBytes(StandardCharsets.UTF_8);
			head(3, b.length);
			writeBytes(b);
		} else if (o instanceof byte[]) {
			head(2, ((byte[]) o).length);
			writeBytes((byte[]) o);
		} else if (o instanceof Number) {
			head(0, ((Number) o).longValue());
		} else if (o instanceof Map) {
			startOmap(null);
			((Map<?, ?>) o).forEach((k, v) -> put(String.valueOf(k), v));
			end();
		} else if (o instanceof List) {
			startArray();
			((List<?>) o).forEach(this::put);
			end();
		}
	}

	private void head(int major, long n)
	{
		// Picks the shortest head: for 300 the size is 2, so a text head is 0x79 followed by 0x01
		// 0x2c.
		int size = n < 24 ? 0 : n < 0x100 ? 1 : n < 0x10000 ? 2 : n < 0x100000000L ? 4 : 8;
		write(major << 5 | (size == 0 ? (int) n : 24 + Integer.numberOfTrailingZeros(size)));
		for (int i = size - 1; i >= 0; i--)
			write((int) (n >> (8 * i)));
	}

	public void rewind()
	{
		_pos = 0;
	}

	/** The next item: String, byte[], SmOmap, SmArray, Long, Boolean or null (also at the end). */
	public Object next()
	{
		if (_pos >= count)
			return null;
		int b = buf[_pos++] & 0xff, info = b & 31;
		long n = info < 24 ? info : info == 31 ? -1 : 0;
		// Additional info 24 to 27 reads 1, 2, 4 or 8 more bytes; 31 marks indefinite length as n
		// = -1.
		for (int i = 0; info >= 24 && info < 28 && i < 1 << (info - 24); i++)
			n = n << 8 | buf[_pos++] & 0xff;
		switch (b >> 5) {
		case 0:
			return n;
		case 1:
			// Negative integers store -1 minus the value, so head 0x20 decodes to -1.
			return -1 - n;
		case 2:
		case 3:
			byte[] bytes = Arrays.copyOfRange(buf, _pos, _pos += (int) n);
			return b >> 5 == 2 ? bytes : new String(bytes, StandardCharsets.UTF_8);
		case 4:
			SmArray array = new SmArray();
			for (int i = 0; more(n, i); i++)
				array.add(next());
			return array;
		case 5:
			SmOmap map = new SmOmap();
			for (int i = 0; more(n, i); i++)
				map.put(String.valueOf(next()), next());
			return map;
		case 6:
			// A tag's number is skipped and its enclosed item returned, which is how tagged guru
			// attributes decode as their array.
			return next();
		default:
			// Simple values 20 and 21 give false and true; everything else, including null and a
			// stray break byte, gives null.
			return info == 20 || info == 21 ? info == 21 : null;
		}
	}

	private boolean more(long n, int i)
	{
		if (n >= 0)
			return i < n;
		// An indefinite item stops at the 0xff break, which is consumed so reading continues after
		// the container.
		if ((buf[_pos] & 0xff) != 0xff)
			return true;
		_pos++;
		return false;
	}

	/** A text followed by a map is one named omap; a bare map an unnamed one; anything else null. */
	public SmOmap nextOmap()
	{
		Object o = next();
		String name = null;
		if (o instanceof String) {
			name = (String) o;
			// A text not followed by a map still consumes both items before null is returned.
			o = next();
		}
		if (!(o instanceof SmOmap))
			return null;
		((SmOmap) o)._name = name;
		return (SmOmap) o;
	}

	public byte[] nextBytes()
	{
		return (byte[]) next();
	}
}
