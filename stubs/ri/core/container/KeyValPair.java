// Stand-in for the Guru client library, which can't be had: a key and its value.
package ri.core.container;

public class KeyValPair
{
	public final String key;
	public final String value;

	public KeyValPair(String key, String value)
	{
		this.key = key;
		this.value = value;
	}
}
