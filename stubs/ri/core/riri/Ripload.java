// Stand-in for the Guru client library, which can't be had: the messages of a guru reply.
package ri.core.riri;

public class Ripload
{
	private final byte[][] _msgs;

	public Ripload(byte[]... msgs)
	{
		_msgs = msgs;
	}

	public int getMsgCnt()
	{
		return _msgs.length;
	}

	public byte[] getAsBytes(int i)
	{
		return _msgs[i];
	}
}
