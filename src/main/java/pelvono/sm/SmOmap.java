/*
 * A decoded CBOR map in insertion order with an optional name set by readers in this package;
 * toMap turns values into text and keeps nulls.
 */
package pelvono.sm;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;

public class SmOmap extends LinkedHashMap<String, Object>
{
	String _name;

	public String getName()
	{
		return _name;
	}

	public HashMap<String, String> toMap()
	{
		HashMap<String, String> map = new HashMap<>();
		forEach((k, v) -> map.put(k, Objects.toString(v, null)));
		return map;
	}
}
