/*
 * Starts the portal through RemoteGuruMain.main with command-line style settings, pointing it at
 * the TestCell broker and an identity file under target, then checks the start announcements, the
 * ping answer and a portal that has no guru address.
 */
package pelvono.remoteGuru;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

class StartTest
{
	static TestCell cell;

	@BeforeAll
	static void start() throws Exception
	{
		cell = new TestCell();
		// "sync=peer1/resync/7" is expected to send a message on topic peer1/resync with id 7.
		RemoteGuruMain.main(new String[] {"channel=guru1", "remoteIp=127.0.0.1", "sync=peer1/resync/7", "broker=" + cell.broker, "identity=target/test.identity"});
	}

	@AfterAll
	static void stop() throws Exception
	{
		cell.close();
	}

	@Test
	void startAnnouncesTheLinkAndSendsTheSyncMessage() throws Exception
	{
		SmOmap connect = cell.take("admin/nodeAdmin/bridgeConnect/guru1").sm().nextOmap();
		assertEquals("connect", connect.getName());
		// Map equality ignores the omap's name, which is checked on its own above.
		assertEquals(Map.of("channel", "guru1"), connect);
		assertEquals("7", cell.take("peer1/resync").header().get("id"));
	}

	@Test
	void pingIsAnsweredWithTheGuruLink() throws Exception
	{
		// A sync message with replyTo client1, so the answer comes on client1/sync with id p1.
		SystemMessage ping = new SystemMessage("guru1", "sync", "p1", "client1");
		ping._payload.startOmap("ping");
		ping._payload.end();
		cell.send(ping);
		TestCell.Msg reply = cell.take("client1/sync");
		assertEquals("p1", reply.header().get("id"));
		SmOmap pong = reply.sm().nextOmap();
		assertEquals("ping", pong.getName());
		assertEquals("remote guru", pong.get("node"));
		assertEquals("guru1", pong.get("channel"));
		// These fields go beyond the node and channel that PelvonoAppPortal adds itself.
		assertEquals("127.0.0.1", pong.get("rmtGuruIp"));
		assertNotNull(pong.get("rmtGuruId"));
	}

	@Test
	void withoutGuruEveryCommandGetsNoRoute() throws Exception
	{
		// Without remoteIp this portal runs with no guru behind it.
		new RemoteGuruPortal(null, cell.settings("channel=lonely", "rmtChannel=sm", "sync=peer2/resync"));
		// Channel plus rmtChannel, "lonely" and "sm", forms the topic for messages toward the
		// guru.
		SystemMessage toGuru = new SystemMessage("lonelysm", "action", null, null);
		toGuru.setTopicExtension("x/a/b/status");
		toGuru._payload.startOmap("hello");
		toGuru._payload.end();
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// logError writes to System.err, so capturing it shows whether the unroutable message
		// raised a NullPointerException.
		System.setErr(new PrintStream(errors, true));
		TestCell.Msg sync;
		try {
			cell.send(toGuru);
			cell.command("lonely", true, "KQ", Map.of());
			sync = cell.take("client1/error");
		} finally {
			// Restored in finally so later output goes to the real stream even after a failure.
			System.setErr(stderr);
		}
		assertFalse(errors.toString().contains("NullPointerException"), errors.toString());
		assertEquals("noRoute", sync.header().get("error"));
		assertEquals("10", sync.header().get("errorNumber"));

		cell.command("lonely", false, "GR", Map.of());
		TestCell.Msg async = cell.take("client2/error");
		assertEquals("true", async.header().get("error"));
		SmOmap answer = async.sm().nextOmap();
		assertEquals("answer", answer.getName());
		assertEquals(Map.of("selector", "s1", "cookie", List.of("c1"), "error", "noRoute", "errorNumber", "10"), answer);
		// No message may appear on a peer2 topic, although the sync setting names peer2/resync.
		assertFalse(cell.seen.stream().anyMatch(m -> m.topic().startsWith("peer2")), "no sync message without a guru");
	}
}
