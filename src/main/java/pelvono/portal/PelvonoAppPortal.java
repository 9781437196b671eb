/*
 * Base for an application on the cell: createConnection, called once _channel is set, connects
 * with the channel as MQTT client id and subscribes to everything under it; receive answers ping
 * messages itself and passes every other message to the subclass.
 */
package pelvono.portal;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

/** An application on the cell: listens on its channel, answers pings and hands the rest to the app. */
public abstract class PelvonoAppPortal
{
	protected String _channel;
	protected CellConnection _connection;
	private boolean _debug;
	private final AtomicLong _eid = new AtomicLong();

	protected void createConnection(HashMap<String, String> settings)
	{
		_debug = "true".equals(settings.get("debug"));
		_connection = new CellConnection(settings.getOrDefault("broker", "tcp://localhost:1883"), _channel, this::receive);
		// QoS 2 on channel/# catches every type and extension, such as guru1/sync and
		// guru1/action/x.
		_connection.subscribe(_channel + "/#", 2);
	}

	private void receive(String topic, byte[] bytes)
	{
		try {
			SystemMessage sm = SystemMessage.decode(topic, bytes);
			// Reading the first omap advances the payload, so passSmToApp gets the message
			// positioned after it and must rewind to read it again.
			SmOmap first = sm.nextOmap();
			if (first != null && "ping".equals(first.getName())) {
				// The reply goes to the sender's replyTo channel with the same id: a ping from
				// client1 with id p1 is answered on client1/sync.
				SystemMessage reply = sm.syncReplyFrom(_channel, "sync");
				reply._payload.startOmap("ping");
				reply._payload.put("node", _connection._nodeName);
				reply._payload.put("channel", _channel);
				extendPingResponse(reply._payload);
				sendSmToCell(reply);
			} else {
				passSmToApp(sm);
			}
		} catch (RuntimeException e) {
			// Only logged, so one bad message cannot escape into the MQTT callback.
			logError("message on " + topic + " failed: " + e);
		}
	}

	public void sendSmToCell(SystemMessage sm)
	{
		_connection.publish(sm);
	}

	public void extendPingResponse(SmCborBuffer reply)
	{
		// Overrides may add fields to the open ping map but must end it themselves.
		reply.end();
	}

	public long getNextEid()
	{
		// Thread-safe; the first id handed out is 1.
		return _eid.incrementAndGet();
	}

	public void log(String text)
	{
		System.out.println(_channel + ": " + text);
	}

	public void logDebug(String text)
	{
		if (_debug)
			log(text);
	}

	public void logError(String text)
	{
		System.err.println(_channel + ": " + text);
	}

	public abstract void close();

	public abstract void passSmToApp(SystemMessage sm);
}
