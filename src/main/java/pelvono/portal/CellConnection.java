/*
 * Wraps one Paho MQTT client: the constructor blocks until connected, subscribe routes every
 * message matching a topic filter to the single handler as topic and raw payload, and publish
 * sends a SystemMessage's bytes at QoS 1, not retained.
 */
package pelvono.portal;

import java.util.function.BiConsumer;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import pelvono.sm.SystemMessage;

/** This node's MQTT link to the cell; what arrives on a subscription goes to the handler. */
public class CellConnection
{
	/**
	 * Not set here; PelvonoAppPortal reads it when answering a ping.
	 */
	public String _nodeName;
	public String _mqttId;
	private final MqttAsyncClient _client;
	private final BiConsumer<String, byte[]> _handler;

	public CellConnection(String broker, String mqttId, BiConsumer<String, byte[]> handler)
	{
		_mqttId = mqttId;
		_handler = handler;
		try {
			// In-memory persistence keeps in-flight QoS state only for the life of this process.
			_client = new MqttAsyncClient(broker, mqttId, new MemoryPersistence());
			MqttConnectOptions options = new MqttConnectOptions();
			// Lets up to 1000 publishes await acknowledgement at once, since publish returns
			// without waiting.
			options.setMaxInflight(1000);
			_client.connect(options).waitForCompletion();
		} catch (MqttException e) {
			throw new IllegalStateException("cannot reach the cell at " + broker + ": " + e, e);
		}
	}

	public void subscribe(String topic, int qos)
	{
		try {
			// Waits until the broker grants the subscription; the listener then runs on the
			// client's thread for each arriving message.
			_client.subscribe(topic, qos, (t, message) -> _handler.accept(t, message.getPayload())).waitForCompletion();
		} catch (MqttException e) {
			throw new IllegalStateException("cannot subscribe " + topic + ": " + e, e);
		}
	}

	/** Queues the message and returns without waiting for the broker. */
	public void publish(SystemMessage sm)
	{
		try {
			_client.publish(sm.getTopic(), sm.toBytes(), 1, false);
		} catch (MqttException e) {
			throw new IllegalStateException("cannot publish " + sm.getTopic() + ": " + e, e);
		}
	}
}
