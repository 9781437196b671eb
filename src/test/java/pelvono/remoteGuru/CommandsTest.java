/*
 * Runs the guru commands end to end: before all tests one TestCell and a RemoteGuruPortal on
 * channel guru1 start and three objects are saved with GS messages, then each test sends a command
 * synchronously or asynchronously and reads the reply from the cell. Synchronous answers are
 * expected on client1/sync or client1/error, asynchronous ones on client2/action or client2/error
 * with selector s1 and cookie [c1] echoed in a first omap named answer. The tests share the saved
 * objects and run in no fixed order, so a test that closes the guru must reopen it.
 */
package pelvono.remoteGuru;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pelvono.guru.GuruIdentityManager;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import ri.core.guru.GuruAccess;

class CommandsTest
{
	static TestCell cell;
	static RemoteGuruPortal portal;
	/**
	 * Query for every object of class Lot, which matches obj1 and obj2.
	 */
	static final Map<String, Object> LOTS = Map.of("query", Map.of("ri.sys.ObjClass", "Lot"), "sort", "ALL");

	@BeforeAll
	static void saveObjects() throws Exception
	{
		cell = new TestCell();
		portal = new RemoteGuruPortal(null, cell.settings("channel=guru1", "remoteIp=127.0.0.1"));
		// Saved in this order, so obj3 is the newest; the KA test relies on that.
		save(gat("A", "Lot", "L1", "5"), "obj1");
		save(gat("B", "Lot", "L2", "7", "ri.sys.Obsoleted", "true"), "obj2");
		save(gat("C", "Tool", "L1", "1"), "obj3");
	}

	@AfterAll
	static void stop() throws Exception
	{
		cell.close();
	}

	static byte[] gat(String cid, String objClass, String lot, String qty, String... more)
	{
		// These bytes start a tagged two-item array whose first item is 1, so put adds the
		// attribute map as the second item, the form GuruAttributesCreator reads.
		SmCborBuffer gat = new SmCborBuffer(new byte[] {(byte) 0xd8, 0x40, (byte) 0x82, 1});
		HashMap<String, Object> map = new HashMap<>(Map.of("ri.sys.Cid", "G00000000000000" + cid, "ri.sys.ObjClass", objClass, "lot", lot, "qty", qty));
		for (int i = 0; i < more.length; i += 2)
			map.put(more[i], more[i + 1]);
		gat.put(map);
		return gat.toByteArray();
	}

	static void save(byte[] gat, String object) throws Exception
	{
		SystemMessage gs = new SystemMessage("guru1", "action", null, null);
		// GS carries an empty named omap, then the attribute bytes and the object bytes as CBOR
		// byte strings.
		gs._payload.startOmap("GS");
		gs._payload.end();
		gs.add(gat);
		gs.add(object.getBytes());
		cell.send(gs);
	}

	static SmCborBuffer ask(boolean sync, String cmd, Map<String, Object> fields, String topic) throws Exception
	{
		cell.command("guru1", sync, cmd, fields);
		return cell.take(topic).sm().getPayload();
	}

	static SmOmap askAsync(String cmd, Map<String, Object> fields) throws Exception
	{
		// The echo omap is named answer and repeats the selector and cookie the cell sent.
		SmOmap answer = ask(false, cmd, fields, "client2/action").nextOmap();
		assertEquals("answer", answer.getName());
		assertEquals("s1", answer.get("selector"));
		assertEquals(List.of("c1"), answer.get("cookie"));
		return answer;
	}

	static Map<String, Object> byCid(String cid)
	{
		return Map.of("query", Map.of("ri.sys.Cid", "G00000000000000" + cid), "sort", "LAST");
	}

	@Test
	void gsSavesSignedAndGrGivesBackTheNewForm() throws Exception
	{
		SmCborBuffer sync = ask(true, "GR", byCid("A"), "client1/sync");
		// GR returns the new-form attributes exactly as saved, then the object bytes.
		assertArrayEquals(gat("A", "Lot", "L1", "5"), sync.nextBytes());
		assertArrayEquals("obj1".getBytes(), sync.nextBytes());

		SmCborBuffer async = ask(false, "GR", byCid("B"), "client2/action");
		// Map equality ignores the omap's name, so only selector and cookie are compared here.
		assertEquals(Map.of("selector", "s1", "cookie", List.of("c1")), async.nextOmap());
		assertArrayEquals(gat("B", "Lot", "L2", "7", "ri.sys.Obsoleted", "true"), async.nextBytes());
		assertArrayEquals("obj2".getBytes(), async.nextBytes());

		cell.command("guru1", true, "GR", byCid("Z"));
		// An unknown Cid gives only an error header, on client1/error.
		assertEquals("object not found", cell.take("client1/error").header().get("error"));

		// The test expects the portal to sign with the key in this identity file, so its guru id
		// must equal SIGNER.
		GuruIdentityManager identity = new GuruIdentityManager(cell.settings(), null);
		identity.initialize();
		Map<?, ?> keys = (Map<?, ?>) ask(true, "KA", byCid("A"), "client1/sync").next();
		assertEquals(identity.getGuruId(), keys.get("SIGNER"));
		// 512 hex characters is 256 bytes, one RSA block with a 2048-bit key.
		assertEquals(256 * 2, ((String) keys.get("SIGN")).length());
	}

	@Test
	void kqGivesThePairNames() throws Exception
	{
		// Besides the keys gat() writes, the expected names include ones added when the objects
		// are saved.
		List<String> names = List.of("lot", "qty", "ri.sys.Cid", "ri.sys.ExtAttr", "ri.sys.ObjClass", "ObjHash", "AttrHash", "SIGNER", "SIGN", "ri.sys.Obsoleted");
		assertEquals(names, ask(true, "KQ", LOTS, "client1/sync").next());
		assertEquals(names, askAsync("KQ", LOTS).get("values"));
	}

	@Test
	void krGivesTheDistinctValuesAndDeletesOnlyTheObsoleted() throws Exception
	{
		HashMap<String, Object> lots = new HashMap<>(LOTS);
		lots.put("keys", List.of("lot"));
		assertEquals(List.of("L1", "L2"), ask(true, "KR", lots, "client1/sync").next());
		lots.put("state", "deletes");
		// With state deletes only obj2 counts, the one marked ri.sys.Obsoleted.
		assertEquals(List.of("L2"), askAsync("KR", lots).get("values"));
	}

	@Test
	void ktGivesTheValuesRowByRow() throws Exception
	{
		HashMap<String, Object> lots = new HashMap<>(LOTS);
		lots.put("keys", List.of("lot", "qty"));
		// Values come flattened row by row, one row per Lot object, in the order of the keys: lot
		// then qty.
		List<String> rows = List.of("L1", "5", "L2", "7");
		assertEquals(rows, ask(true, "KT", lots, "client1/sync").next());
		SmOmap answer = askAsync("KT", lots);
		assertEquals(List.of("lot", "qty"), answer.get("keys"));
		assertEquals(rows, answer.get("values"));
	}

	@Test
	void kaGivesTheNewestMatchOrAnError() throws Exception
	{
		Map<String, Object> l1 = Map.of("query", Map.of("lot", "L1"));
		// Both obj1 and obj3 have lot L1; the newest, the Tool obj3, is the answer.
		assertEquals("Tool", ((Map<?, ?>) ask(true, "KA", l1, "client1/sync").next()).get("ri.sys.ObjClass"));
		assertEquals("Tool", ((Map<?, ?>) askAsync("KA", l1).get("attributes")).get("ri.sys.ObjClass"));

		cell.command("guru1", true, "KA", byCid("Z"));
		assertEquals("object not found", cell.take("client1/error").header().get("error"));
		cell.command("guru1", false, "KA", byCid("Z"));
		TestCell.Msg async = cell.take("client2/action");
		// Asynchronously the error header is just "true" and the text moves into the answer omap.
		assertEquals("true", async.header().get("error"));
		assertEquals("object not found", async.sm().nextOmap().get("error"));
	}

	@Test
	void oaGivesTheAttributesAndTheObject() throws Exception
	{
		SmCborBuffer sync = ask(true, "OA", byCid("C"), "client1/sync");
		assertEquals("L1", ((Map<?, ?>) sync.next()).get("lot"));
		assertArrayEquals("obj3".getBytes(), sync.nextBytes());

		SmCborBuffer async = ask(false, "OA", byCid("C"), "client2/action");
		async.nextOmap();
		assertArrayEquals(gat("C", "Tool", "L1", "1"), async.nextBytes());
		assertArrayEquals("obj3".getBytes(), async.nextBytes());
	}

	@Test
	void orGivesTheAttributes() throws Exception
	{
		String attributes = new String(ask(true, "OR", byCid("A"), "client1/sync").nextBytes());
		// OR gives legacy riri attributes, where each pair ends at a byte 29.
		assertEquals(true, attributes.contains("lot=L1\u001d"));

		cell.command("guru1", false, "OR", byCid("A"));
		TestCell.Msg async = cell.take("client2/action");
		assertNull(async.header().get("error"));
		assertEquals(Map.of("selector", "s1", "cookie", List.of("c1")), async.sm().nextOmap());
		assertEquals(attributes, new String(async.sm().nextBytes()));

		cell.command("guru1", false, "OR", byCid("Z"));
		assertEquals("object not found", cell.take("client2/action").sm().nextOmap().get("error"));
	}

	@Test
	void guGivesANewerObjectOrAnError() throws Exception
	{
		Map<String, Object> after10 = Map.of("query", Map.of("ri.sys.ObjClass", "Lot"), "after", "10");
		SmCborBuffer newer = ask(true, "GU", after10, "client1/sync");
		assertArrayEquals(gat("B", "Lot", "L2", "7", "ri.sys.Obsoleted", "true"), newer.nextBytes());
		assertArrayEquals("obj2".getBytes(), newer.nextBytes());
		// The third item is the guru id as text.
		assertEquals(portal.guru.getId(), new String(newer.nextBytes()));

		cell.command("guru1", true, "GU", Map.of("query", Map.of("ri.sys.ObjClass", "Lot"), "after", "11"));
		assertEquals("true", cell.take("client1/error").header().get("error"));
	}

	@Test
	void aGuruErrorIsAnsweredAsAnError() throws Exception
	{
		// With the guru closed, every command is expected to fail with the text "guru closed".
		portal.guru.tellGuruToClose();
		try {
			cell.command("guru1", true, "KQ", LOTS);
			assertEquals("guru closed", cell.take("client1/error").header().get("error"));
			HashMap<String, Object> lots = new HashMap<>(LOTS);
			lots.put("keys", List.of("lot"));
			for (String cmd : List.of("KQ", "KR", "KT")) {
				cell.command("guru1", false, cmd, lots);
				TestCell.Msg async = cell.take("client2/action");
				assertEquals("true", async.header().get("error"), cmd);
				assertEquals("guru closed", async.sm().nextOmap().get("error"), cmd);
			}
		} finally {
			// In finally so it runs even when an assertion fails; later tests need the guru open.
			GuruAccess.instance("127.0.0.1");
		}
	}
}
