package pelvono.remoteGuru;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

/** A mosquitto on a free loopback port and a client that sees every message on it. */
class TestCell implements AutoCloseable
{
	record Msg(String topic, SmOmap header, SystemMessage sm) {}

	final String broker;
	private final Process _mosquitto;
	private final MqttClient _client;
	final List<Msg> seen = new ArrayList<>();

	TestCell() throws Exception
	{
		int port;
		// The probe socket is closed before mosquitto starts, so the port is free for mosquitto to
		// bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		_mosquitto = new ProcessBuilder("mosquitto", "-p", String.valueOf(port)).start();
		// Retries every 100 ms until mosquitto accepts connections; the 51st failed connect (about
		// 5 s) is rethrown.
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				break;
			} catch (Exception e) {
				if (i == 50)
					throw e;
				Thread.sleep(100);
			}
		}
		broker = "tcp://localhost:" + port;
		_client = new MqttClient(broker, "test-client", new MemoryPersistence());
		_client.connect();
		// "#" at QoS 1 records every topic; the listener runs on the client's thread, so seen is
		// guarded by its own monitor.
		_client.subscribe("#", 1, (topic, message) -> {
			synchronized (seen) {
				seen.add(new Msg(topic, new SmCborBuffer(message.getPayload()).nextOmap(), SystemMessage.decode(topic, message.getPayload())));
				seen.notifyAll();
			}
		});
	}

	/** The settings the start makes of key=value arguments, on this broker. */
	HashMap<String, String> settings(String... args)
	{
		HashMap<String, String> settings = new HashMap<>();
		settings.put("broker", broker);
		settings.put("identity", "target/test.identity");
		for (String arg : args)
			settings.put(arg.split("=")[0], arg.split("=")[1]);
		return settings;
	}

	/** A command on the channel: sync, or async with replyTo client2 and its reply fields. */
	void command(String channel, boolean sync, String cmd, Map<String, Object> fields) throws Exception
	{
		SystemMessage sm = new SystemMessage(channel, sync ? "sync" : "action", "9", "client1");
		HashMap<String, Object> all = new HashMap<>(fields);
		// The reply fields are put after the caller's fields, so they win on equal names.
		if (!sync)
			all.putAll(Map.of("replyTo", "client2", "replyEvent", "answer", "replySelector", "s1", "replyCookie", List.of("c1")));
		sm._payload.put(cmd);
		sm._payload.put(all);
		send(sm);
	}

	void send(SystemMessage sm) throws Exception
	{
		_client.publish(sm.getTopic(), sm.toBytes(), 1, false);
	}

	/** Waits for the next message on the topic that has not been taken yet, and takes it. */
	Msg take(String topic) throws InterruptedException
	{
		long until = System.currentTimeMillis() + 5000;
		synchronized (seen) {
			while (true) {
				for (Msg msg : seen) {
					if (msg.topic.equals(topic)) {
						// Returning right after the remove keeps the loop from going on over a
						// changed list.
						seen.remove(msg);
						return msg;
					}
				}
				if (System.currentTimeMillis() > until)
					throw new AssertionError("nothing on " + topic + "; seen " + seen.stream().map(Msg::topic).toList());
				// wait releases the monitor so the listener can add messages; notifyAll cuts the
				// 100 ms wait short.
				seen.wait(100);
			}
		}
	}

	@Override
	public void close() throws Exception
	{
		_client.disconnect();
		_mosquitto.destroy();
	}
}
