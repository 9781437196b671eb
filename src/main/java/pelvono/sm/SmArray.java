/*
 * An array decoded by SmCborBuffer; toList renders each item with toString and keeps null items as
 * null.
 */
package pelvono.sm;

import java.util.ArrayList;
import java.util.Objects;

public class SmArray extends ArrayList<Object>
{
	public ArrayList<String> toList()
	{
		ArrayList<String> list = new ArrayList<>();
		forEach(o -> list.add(Objects.toString(o, null)));
		return list;
	}
}
