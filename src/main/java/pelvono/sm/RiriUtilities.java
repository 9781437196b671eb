/*
 * Converts between riri byte text and Java maps and lists: writers join name=value pairs with a
 * separator, readers split on it, and ririAsOrderedMap keeps an item without '=' as the map's
 * name.
 */
package pelvono.sm;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Riri bytes: 28 separates groups, 29 items, '+' the pairs of a query or key list, '=' a pair. */
public class RiriUtilities
{
	public static byte[] asRiriBytes(Map<String, String> map, int sep)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		map.forEach((k, v) -> {
			// Every pair writes at least '=', so a non-empty stream means a pair came before;
			// {a=1, b=2} with '+' gives "a=1+b=2" in map order.
			if (out.size() > 0)
				out.write(sep);
			out.writeBytes((k + "=" + v).getBytes(StandardCharsets.UTF_8));
		});
		return out.toByteArray();
	}

	public static byte[][] ririToArray(byte[] bytes, int sep)
	{
		if (bytes == null || bytes.length == 0)
			return null;
		ArrayList<byte[]> items = new ArrayList<>();
		int start = 0;
		// Running to the length treats the end as one more separator, so empty items are kept:
		// "a", 29, 29, "b" gives three items with an empty middle one, and a trailing separator
		// gives an empty last one.
		for (int i = 0; i <= bytes.length; i++) {
			if (i == bytes.length || bytes[i] == (byte) sep) {
				items.add(Arrays.copyOfRange(bytes, start, i));
				start = i + 1;
			}
		}
		return items.toArray(new byte[0][]);
	}

	public static HashMap<String, String> ririAsHashMap(byte[] bytes, int sep)
	{
		HashMap<String, String> map = new HashMap<>();
		// Values are always the String text put below; the map's name is dropped.
		ririAsOrderedMap(bytes, sep).forEach((k, v) -> map.put(k, (String) v));
		return map;
	}

	public static SmOmap ririAsOrderedMap(byte[] bytes)
	{
		return ririAsOrderedMap(bytes, 29);
	}

	private static SmOmap ririAsOrderedMap(byte[] bytes, int sep)
	{
		SmOmap map = new SmOmap();
		byte[][] items = ririToArray(bytes, sep);
		for (int i = 0; items != null && i < items.length; i++) {
			String item = new String(items[i], StandardCharsets.UTF_8);
			int eq = item.indexOf('=');
			// Only the first '=' splits, so values may hold '='; if several items lack '=', the
			// last becomes the name.
			if (eq >= 0)
				map.put(item.substring(0, eq), item.substring(eq + 1));
			else
				map._name = item;
		}
		return map;
	}

	public static ArrayList<String> ririBytesToList(byte[] bytes)
	{
		ArrayList<String> list = new ArrayList<>();
		// Splits on byte 29 or '+' and drops empty items, so doubled or edge separators leave no
		// blanks.
		for (String item : new String(bytes, StandardCharsets.UTF_8).split("[\\x1d+]")) {
			if (!item.isEmpty())
				list.add(item);
		}
		return list;
	}

	public static String printWithSeps(byte[] bytes)
	{
		if (bytes == null)
			return "null";
		return new String(bytes, StandardCharsets.UTF_8).replace("\u001c", "<28>").replace("\u001d", "<29>");
	}
}
