/*
 * decode splits topic and bytes into channel, type, extension, header fields and a payload buffer,
 * toBytes rebuilds the bytes, and replyFrom builds answers with the addressing swapped. nextOmap
 * and nextBytes share the payload's read position.
 */
package pelvono.sm;

import java.util.Map;

/** A message on the cell: topic channel/type[/extension], a CBOR header map, then the payload items. */
public class SystemMessage
{
	private final String _channel;
	private final String _type;
	private final String _id;
	private final String _replyTo;
	private String _extension;
	private String _error;
	private String _errorNumber;
	public SmCborBuffer _payload = new SmCborBuffer();

	public SystemMessage(String channel, String type, String id, String replyTo)
	{
		_channel = channel;
		_type = type;
		_id = id;
		_replyTo = replyTo;
	}

	public static SystemMessage decode(String topic, byte[] bytes)
	{
		// Limit 3 keeps slashes in the extension: "lonelysm/action/x/a/b/status" gives type action
		// and extension "x/a/b/status".
		String[] parts = topic.split("/", 3);
		SmCborBuffer in = new SmCborBuffer(bytes);
		SmOmap header = in.nextOmap();
		SystemMessage sm = new SystemMessage(parts[0], parts.length > 1 ? parts[1] : null, (String) header.get("id"), (String) header.get("replyTo"));
		sm._extension = parts.length > 2 ? parts[2] : null;
		sm._error = (String) header.get("error");
		sm._errorNumber = (String) header.get("errorNumber");
		// The payload is every byte after the header map, taken from where header decoding
		// stopped.
		sm._payload.write(bytes, in._pos, bytes.length - in._pos);
		return sm;
	}

	public byte[] toBytes()
	{
		SmCborBuffer out = new SmCborBuffer();
		out.startOmap(null);
		// Header fields go in this order and only when non-null, so a message with no id, replyTo
		// or error sends an empty map.
		String[] header = {"id", _id, "replyTo", _replyTo, "error", _error, "errorNumber", _errorNumber};
		for (int i = 0; i < header.length; i += 2) {
			if (header[i + 1] != null)
				out.put(header[i], header[i + 1]);
		}
		out.end();
		out.writeBytes(_payload.toByteArray());
		return out.toByteArray();
	}

	public String getChannel()
	{
		return _channel;
	}

	public String getTopic()
	{
		return _channel + "/" + _type + (_extension == null ? "" : "/" + _extension);
	}

	public void setTopicExtension(String extension)
	{
		_extension = extension;
	}

	public void setTopicExtension(String[] parts)
	{
		_extension = String.join("/", parts);
	}

	public boolean isSync()
	{
		return "sync".equals(_type);
	}

	public SystemMessage syncReplyFrom(String from, String type)
	{
		// A sync ping from client1 with id p1, answered from guru1, goes to client1/sync with id
		// p1 and replyTo guru1.
		return replyFrom(from, type, _replyTo);
	}

	public SystemMessage replyFrom(String from, String type, String to)
	{
		return new SystemMessage(to, type, _id, from);
	}

	public void setError()
	{
		setError(null);
	}

	public void setError(String text)
	{
		// With no text the error header becomes "true", the value the tests expect on asynchronous
		// errors.
		_error = text == null ? "true" : text;
	}

	public void setError(String text, int number)
	{
		setError(text);
		// Sent as text, so 10 travels as "10".
		_errorNumber = String.valueOf(number);
	}

	public SmCborBuffer getPayload()
	{
		return _payload;
	}

	public void add(byte[] bytes)
	{
		_payload.put(bytes);
	}

	public void add(Map<String, ?> map)
	{
		// A named SmOmap writes its name first, so nextOmap reads it back named.
		if (map instanceof SmOmap && ((SmOmap) map).getName() != null)
			_payload.put(((SmOmap) map).getName());
		_payload.put(map);
	}

	public void rewind()
	{
		_payload.rewind();
	}

	public SmOmap nextOmap()
	{
		return _payload.nextOmap();
	}

	public byte[] nextBytes()
	{
		return _payload.nextBytes();
	}
}
