/*
 * Checks the bridge between bus and guru: messages sent to channel guru1sm are expected back from
 * the guru on the topic named by their last extension part, and guru text fed to
 * receiveGuruSystemMessage must appear on the bus as CBOR messages. The close test runs last
 * because it shuts the portal down.
 */
package pelvono.remoteGuru;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import ri.core.guru.GuruAccess;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SystemMessagesTest
{
	static TestCell cell;
	static RemoteGuruPortal portal;

	@BeforeAll
	static void start() throws Exception
	{
		cell = new TestCell();
		portal = new RemoteGuruPortal(null, cell.settings("channel=guru1", "remoteIp=127.0.0.1", "rmtChannel=sm"));
		// Takes the start announcement so the later take on that topic sees only the reconnect.
		cell.take("admin/nodeAdmin/bridgeConnect/guru1");
	}

	@AfterAll
	static void stop() throws Exception
	{
		cell.close();
	}

	static TestCell.Msg fromGuru(String text, String topic) throws Exception
	{
		// Lets guru text be written readably: '|' becomes byte 29 between items and '#' byte 28
		// between groups.
		portal.receiveGuruSystemMessage(text.replace('|', '\u001d').replace('#', '\u001c').getBytes());
		return cell.take(topic);
	}

	@Test
	void busMessagesGoThroughTheGuruAndBack() throws Exception
	{
		SystemMessage hello = new SystemMessage("guru1sm", "action", null, null);
		hello.setTopicExtension("x/a/b/status");
		hello._payload.startOmap("hello");
		hello._payload.put("k", "v");
		hello._payload.end();
		cell.send(hello);
		// The x/a/b/status extension is expected to bring the message back on status/action with
		// its name and entries.
		SmOmap back = cell.take("status/action").sm().nextOmap();
		assertEquals("hello", back.getName());
		assertEquals(Map.of("k", "v"), back);
	}

	@Test
	void guruMessagesBecomeBusMessages() throws Exception
	{
		// The groups are header pairs, the target guruchange, then the named item with k=v; the
		// message goes to guruchange/action with MSGID as id and the channel as replyTo.
		TestCell.Msg change = fromGuru("SMDST=x|SMSRC=ip;G1;tester|MSGID=5#guruchange#item|k=v", "guruchange/action");
		assertEquals(Map.of("id", "5", "replyTo", "guru1"), change.header());
		SmOmap item = change.sm().nextOmap();
		assertEquals("item", item.getName());
		assertEquals(Map.of("k", "v"), item);

		// A cassinievent with no source group takes G1 from SMSRC for the topic and sourceID, and
		// ENTITY_TYPE EVENT is added to the rows.
		SmOmap old = fromGuru("SMDST=x|SMSRC=ip;G1;tester|MSGID=6#cassinievent#EVENT_CLASS=lot|EVENT_ACTIVITY=start", "G1/events/detail/G1/lot/start").sm().nextOmap();
		assertEquals("event", old.getName());
		assertEquals(Map.of("sourceID", "G1"), old.get("metadata"));
		assertEquals(Map.of("ENTITY_TYPE", "EVENT", "EVENT_CLASS", "lot", "EVENT_ACTIVITY", "start"), old.get("rows"));

		TestCell.Msg event = fromGuru("SMDST=x|SMSRC=ip;G1;tester|MSGID=7#cassinievent#tool3#EVENT_CLASS=tool|EVENT_ACTIVITY=stop|n=2", "tool3/events/detail/tool3/tool/stop");
		// With tool3 as its own group the topic uses it instead, and replyTo joins guru1sm and the
		// SMSRC parts with ':'.
		assertEquals("guru1sm:ip:G1:tester", event.header().get("replyTo"));
		assertEquals("2", ((Map<?, ?>) event.sm().nextOmap().get("rows")).get("n"));

		TestCell.Msg notify = fromGuru("SMDST=x|SMSRC=ip;G1;tester|MSGID=8#peer/notify#a|k=v#b|m=n", "peer/notify");
		assertEquals(Map.of("k", "v"), notify.sm().nextOmap());
		// Each later group becomes its own omap, named by its item without '='.
		assertEquals("b", notify.sm().nextOmap().getName());
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void closeAndReconnectAreAnnounced() throws Exception
	{
		portal.close();
		SmOmap disconnect = cell.take("admin/nodeAdmin/bridgeDisconnect/guru1").sm().nextOmap();
		assertEquals("disconnect", disconnect.getName());
		assertEquals(Map.of("channel", "guru1"), disconnect);

		GuruAccess.instance("127.0.0.1");
		// Recreating the guru access is expected to announce the link again.
		assertEquals(Map.of("channel", "guru1"), cell.take("admin/nodeAdmin/bridgeConnect/guru1").sm().nextOmap());
	}
}
