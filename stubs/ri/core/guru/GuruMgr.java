// Stand-in for the Guru database server and its client library, which can't be had: one guru in
// memory that keeps the saved objects and answers requests from them.
package ri.core.guru;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import ri.core.container.KeyValPair;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmBytesReceiver;
import ri.core.pipe.Pkt;
import ri.core.riri.Ripload;

public class GuruMgr
{
	private record Saved(LinkedHashMap<String, String> pairs, byte[] object) {}

	private final String _address;
	int inactivityTimeout;
	private boolean _superUser;
	private boolean _smEnabled;
	private boolean _closed;
	private int _msgId;
	private final HashMap<String, String> _attributes = new HashMap<>();
	private final LinkedHashSet<GuruMgrListener> _listeners = new LinkedHashSet<>();
	private final LinkedHashMap<SmBytesReceiver, String> _receivers = new LinkedHashMap<>();
	private final ArrayList<Saved> _saved = new ArrayList<>();

	GuruMgr(String address)
	{
		_address = address;
	}

	synchronized void reopen()
	{
		if (_closed) {
			_closed = false;
			_listeners.forEach(l -> l.guruMgrReconnected(this));
		}
	}

	private void checkOpen() throws GuruException
	{
		if (_closed)
			throw new GuruException("guru closed");
	}

	public String getGuruTime()
	{
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	public String getId() throws GuruException
	{
		checkOpen();
		return "G" + Integer.toHexString(_address.hashCode()).toUpperCase(Locale.ROOT);
	}

	public String getIpAndPortAsString()
	{
		return _address;
	}

	public synchronized void setSuperUserMode(boolean on)
	{
		_superUser = on;
	}

	public synchronized void enableSM(boolean on)
	{
		_smEnabled = on;
	}

	public synchronized void attributeSet(KeyValPair pair)
	{
		_attributes.put(pair.key, pair.value);
	}

	public synchronized void addGuruMgrListener(GuruMgrListener listener)
	{
		_listeners.add(listener);
	}

	public synchronized void registerSmBytesReceiver(SmBytesReceiver receiver, String name, boolean flag)
	{
		_receivers.put(receiver, name);
	}

	/** A request: 28 CMD {29 OPTION} 28 QUERY 29 LABEL [28 +key1+key2...]. */
	public synchronized Pkt sendReceiveBytes(byte[] attributes, byte[] body) throws GuruException
	{
		checkOpen();
		String[] groups = new String(attributes, StandardCharsets.UTF_8).split("\u001c", -1);
		String cmd = groups[1].split("\u001d")[0];
		String[] queryAndLabel = groups[2].split("\u001d", -1);
		LinkedHashMap<String, String> query = pairs(queryAndLabel[0]);
		List<Saved> matches = new ArrayList<>();
		for (Saved saved : _saved) {
			if (saved.pairs.entrySet().containsAll(query.entrySet()))
				matches.add(saved);
		}
		String label = queryAndLabel.length > 1 ? queryAndLabel[1] : "ALL";
		int count = label.equals("LAST") ? 1 : label.startsWith("hist:") ? Integer.parseInt(label.substring(5)) : matches.size();
		matches = matches.subList(Math.max(0, matches.size() - count), matches.size());
		List<String> keys = new ArrayList<>();
		for (String key : groups.length > 3 ? groups[3].split("\\+") : new String[0]) {
			if (!key.isEmpty())
				keys.add(key);
		}
		ArrayList<String> parts = new ArrayList<>();
		switch (cmd) {
		case "KQ":
			LinkedHashSet<String> names = new LinkedHashSet<>();
			matches.forEach(m -> names.addAll(m.pairs.keySet()));
			return reply("\u001c" + String.join("\u001d", names));
		case "KR":
			for (String key : keys) {
				LinkedHashSet<String> values = new LinkedHashSet<>();
				matches.forEach(m -> values.add(m.pairs.get(key)));
				values.remove(null);
				parts.add(String.join("+", values));
			}
			return reply("\u001c" + String.join("\u001d", parts));
		case "KV":
			for (String key : keys) {
				ArrayList<String> column = new ArrayList<>();
				matches.forEach(m -> column.add(m.pairs.getOrDefault(key, "")));
				parts.add(String.join("\u001d", column));
			}
			return reply(matches.isEmpty() ? "" : String.join("\u001c", parts));
		case "KA":
		case "GR":
		case "OA":
		case "OR":
			if (matches.isEmpty())
				throw new GuruException("object not found");
			Saved newest = matches.get(matches.size() - 1);
			newest.pairs.forEach((k, v) -> parts.add(k + "=" + v));
			byte[] pairs = String.join("\u001d", parts).getBytes(StandardCharsets.UTF_8);
			return new Pkt(cmd.equals("KA") ? new Ripload(pairs) : new Ripload(pairs, newest.object));
		default:
			throw new GuruException("unknown request " + cmd);
		}
	}

	private static Pkt reply(String text)
	{
		return new Pkt(new Ripload(text.getBytes(StandardCharsets.UTF_8)));
	}

	private static LinkedHashMap<String, String> pairs(String text)
	{
		LinkedHashMap<String, String> pairs = new LinkedHashMap<>();
		for (String pair : text.split("\\+")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				pairs.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return pairs;
	}

	private static String hash(byte[] bytes)
	{
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Keys: k=v pairs joined by '+', then ^ObjHash=..+AttrHash=..+SIGNER=..+SIGN=..; both hashes are checked. */
	public synchronized String guruSave(byte[][] keysAndObj) throws GuruException
	{
		checkOpen();
		String keys = new String(keysAndObj[0], StandardCharsets.UTF_8);
		int caret = keys.indexOf('^');
		LinkedHashMap<String, String> pairs = pairs(keys.replace('^', '+'));
		if (caret < 0 || !hash(keys.substring(0, caret).getBytes(StandardCharsets.UTF_8)).equals(pairs.get("AttrHash"))
				|| !hash(keysAndObj[1]).equals(pairs.get("ObjHash")))
			throw new GuruException("hashes do not match: object refused");
		_saved.add(new Saved(pairs, keysAndObj[1]));
		return "OK";
	}

	public synchronized void systemMessageBroadcast(GuruSystemMessage sm) throws GuruException
	{
		checkOpen();
		if (!_smEnabled)
			return;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(("SMDST=" + sm.destination + "\u001dSMSRC=" + _address + ";" + getId() + ";" + sm.source
				+ "\u001dMSGID=" + ++_msgId + "\u001c" + sm.channel + "\u001c").getBytes(StandardCharsets.UTF_8));
		out.writeBytes(sm.content.toBytes());
		_receivers.keySet().forEach(r -> r.receiveGuruSystemMessage(out.toByteArray()));
	}

	public synchronized void tellGuruToClose()
	{
		_closed = true;
		_listeners.forEach(l -> l.guruMgrClosed(this));
	}

	public synchronized void closeUpGuruModel()
	{
		_receivers.clear();
	}
}
