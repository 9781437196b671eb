/*
 * Small helpers for guru data: SHA-256 hashing, hex, UTF-8 text, base-36 numbers, riri key lookup,
 * sorting and UTC dates.
 */
package pelvono.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.TimeZone;

import pelvono.sm.RiriUtilities;

public class GuruUtilities
{
	public static byte[] guruHash(byte[] bytes)
	{
		try {
			// Always 32 bytes; every JDK must provide SHA-256, so the catch is not expected to
			// run.
			return MessageDigest.getInstance("SHA-256").digest(bytes);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String hexIt(byte[] bytes)
	{
		// Lower-case hex, two digits per byte.
		return HexFormat.of().formatHex(bytes);
	}

	public static byte[] unHexIt(String hex)
	{
		// Throws IllegalArgumentException on odd length or non-hex characters.
		return HexFormat.of().parseHex(hex);
	}

	public static byte[] reverse(byte[] bytes)
	{
		byte[] out = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			out[i] = bytes[bytes.length - 1 - i];
		return out;
	}

	public static byte[] asBytes(String text)
	{
		// Null text becomes an empty array, not an exception.
		return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
	}

	public static String asString(byte[] bytes)
	{
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public static Long convertBase36(byte[] bytes)
	{
		// Letters count as digits 10 to 35, so "z" gives 35 and "10" gives 36; other text throws
		// NumberFormatException.
		return Long.parseLong(asString(bytes), 36);
	}

	public static String findValueForKey(byte[] bytes, String key, int sep)
	{
		return RiriUtilities.ririAsHashMap(bytes, sep).get(key);
	}

	public static int findFirstByte(byte[] bytes, byte b)
	{
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == b)
				return i;
		}
		return -1;
	}

	public static List<String> sortedKeys(Collection<String> keys, Comparator<String> comparator)
	{
		List<String> list = new ArrayList<>(keys);
		// Sorts a copy and leaves the given collection untouched.
		list.sort(comparator);
		return list;
	}

	public static String getDateForGuruSecs(long secs)
	{
		// SimpleDateFormat is not thread-safe, so each call builds its own.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Seconds become milliseconds; 0 gives "1970-01-01 00:00:00".
		return format.format(secs * 1000);
	}
}
