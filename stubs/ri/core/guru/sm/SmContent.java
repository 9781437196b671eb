// Stand-in for the Guru client library, which can't be had: a system message's content, items
// separated by 29 and groups by 28.
package ri.core.guru.sm;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class SmContent
{
	private final ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
	private boolean _groupEmpty = true;

	public void newMsg()
	{
		if (_bytes.size() > 0)
			_bytes.write(28);
		_groupEmpty = true;
	}

	public void addSubMsg(String text, boolean newGroup)
	{
		if (newGroup)
			newMsg();
		else if (!_groupEmpty)
			_bytes.write(29);
		_bytes.writeBytes(text.getBytes(StandardCharsets.UTF_8));
		_groupEmpty = false;
	}

	public byte[] toBytes()
	{
		return _bytes.toByteArray();
	}
}
