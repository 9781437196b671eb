package pelvono.guru;

import java.util.HashMap;

import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;

/** New-form guru attributes: a tag (d8 nn) around the array [form version, map of name to text]. */
public class GuruAttributesCreator
{
	public static HashMap<String, String> convertGatCborToMap(int head, byte[] gat)
	{
		// gat[2] is the byte right after the two-byte tag, the array head; shorter input cannot
		// hold it.
		if (gat.length < 3 || (gat[2] & 0xff) != head)
			throw new IllegalArgumentException("not new-form guru attributes");
		// Item 1 of the array is the name map; item 0, the form version, is not read.
		return ((SmOmap) ((SmArray) new SmCborBuffer(gat).next()).get(1)).toMap();
	}
}
