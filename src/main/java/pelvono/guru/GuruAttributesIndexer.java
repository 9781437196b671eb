/*
 * Turns legacy guru attribute bytes into a name-to-text map, reading only the text before the
 * first '^' and splitting it into pairs on '+' or byte 29; "lot=L1+qty=5^x" gives lot to L1 and
 * qty to 5.
 */
package pelvono.guru;

import java.util.Arrays;
import java.util.HashMap;

import pelvono.sm.RiriUtilities;
import pelvono.util.GuruUtilities;

/** Legacy guru attributes: k=v pairs separated by '+' or 29; '^' starts the security block. */
public class GuruAttributesIndexer
{
	public static HashMap<String, String> convertGatBytesToMap(byte[] gat, int end)
	{
		HashMap<String, String> map = new HashMap<>();
		String text = GuruUtilities.asString(end < 0 ? gat : Arrays.copyOf(gat, end)).split("\\^", -1)[0];
		for (String pair : RiriUtilities.ririBytesToList(GuruUtilities.asBytes(text))) {
			int eq = pair.indexOf('=');
			// A pair needs a non-empty name before its first '=', so "=x" and "flag" are dropped,
			// and a repeated name keeps its last value.
			if (eq > 0)
				map.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return map;
	}
}
