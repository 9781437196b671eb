/*
 * Bridges a message bus to a remote guru store: bus commands become guru request byte frames, and
 * the guru's replies and pushed system messages become bus messages again. The constructor opens
 * the bus connection, picks the remote channel and then connects to the guru. passSmToApp routes
 * each incoming command to a process* handler, which builds a request and sends a sync or async
 * reply. The static instance, rmtChannel and connection listener are shared by all code here, so
 * the most recently constructed portal receives connect and disconnect notices. The guru's pushed
 * messages arrive through receiveGuruSystemMessage and are rebuilt by createSmMessage.
 */
package pelvono.remoteGuru;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import ri.core.container.KeyValPair;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.GuruMgrListener;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmBytesReceiver;
import ri.core.guru.sm.SmContent;
import ri.core.pipe.Pkt;
import ri.core.riri.Ripload;

import pelvono.guru.GuruAttributesCreator;
import pelvono.guru.GuruAttributesIndexer;
import pelvono.guru.GuruIdentityManager;
import pelvono.portal.PelvonoAppPortal;
import pelvono.ritdb.RitdbEvent;
import pelvono.sm.RiriUtilities;
import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruUtilities;
import pelvono.util.RtByteBuffer;

public class RemoteGuruPortal extends PelvonoAppPortal implements SmBytesReceiver
{
	/**
	 * Channel suffix for system messages meant for the guru. It is static because doGuruSetup is
	 * static and writes it to the guru as the SmClient attribute.
	 */
	private static String rmtChannel = null;
	
	/**
	 * Set by the constructor and read by the static listener and doGuruSetup; a later portal
	 * replaces it.
	 */
	private static RemoteGuruPortal instance;
	/**
	 * Stays null when no guru is reached; passSmToApp then answers every command on _channel with
	 * a noRoute error.
	 */
	public GuruMgr guru = null;
	
	public RemoteGuruPortal () {}
	

	private GuruIdentityManager _identity = null;
	
	/**
	 * Order matters: rmtChannel must be set before connectToSystemGuru, because doGuruSetup sends
	 * it to the guru as SmClient during the connect.
	 */
	public RemoteGuruPortal(SystemMessage sm, HashMap<String, String> map)
	{
		instance = this;
		_channel = map.get("channel");
		createConnection(map);
		_connection._nodeName = "remote guru";

		String remoteIp = map.get("remoteIp");

		_identity = new GuruIdentityManager(map, null);
		_identity.initialize();

		// An explicit rmtChannel also subscribes to every topic under mqttId+rmtChannel at QoS 2;
		// otherwise the guru id is used as the channel, with no subscription made here.
		if (map.containsKey("rmtChannel")) {
			rmtChannel = map.get("rmtChannel");
			_connection.subscribe(_connection._mqttId + rmtChannel + "/#",2);
		} else {
			rmtChannel = _identity.getGuruId();
		}
		
		connectToSystemGuru(remoteIp,map);
	}


	/**
	 * Reuses an existing guru handle and only looks one up when none is held. Any exception during
	 * setup is logged, and the sync step still runs afterwards. Only a null handle returns early.
	 */
	private void connectToSystemGuru(String guruIp, HashMap<String, String> map)
	{
		log("Attempting connection to Guru at "+guruIp);
		try {
			if(guru==null){
				guru = GuruAccess.instance(guruIp);
			}
			logDebug("Got remote instance");
			if (guru != null) {
				logDebug("Setup remote Guru.");
				logDebug("Remote Guru UTC " + GuruUtilities.getDateForGuruSecs(Long.parseLong(guru.getGuruTime())));
				doGuruSetup(guru);
				guru.addGuruMgrListener(_guruMgrListener);	
				guru.registerSmBytesReceiver(this, "SmBus",false);
			} else {
				logError("Could not connect to Guru.");
				return;
			}
		} catch (Exception e) {
			logError("Error starting remote guru "+e);
		}


		// The sync value is split on '/'. Three parts give channel, type and a third field; any
		// other count uses the first two. A value with no '/' has one part, so details[1] throws.
		if (map.containsKey("sync")) {
			String s = map.get("sync");
			String[] details = s.split("/");
			SystemMessage syncSm;
			if (details.length == 3) {
				syncSm = new SystemMessage(details[0],details[1],details[2],null);
			} else {
				syncSm = new SystemMessage(details[0],details[1],null,null);
			}
			sendSmToCell(syncSm);
		}
	}
            
	/**
	 * Runs on the first connect and again on every reconnect. It sets super-user mode and a zero
	 * inactivity timeout, then turns on system messages and names this client. Failures in those
	 * steps are ignored, and the bridge is reported as connected either way.
	 */
	private static void doGuruSetup(GuruMgr guru)
	{
		
		if (guru != null) {
			guru.setSuperUserMode(true);
			GuruAccess.setInactivityTimeout(guru,0);
			try {
				guru.enableSM(true);
				if(rmtChannel != null)
					guru.attributeSet(new KeyValPair("SmClient",rmtChannel));
			} catch (Exception e) {}
			instance.bridgeConnectionChanged(true);
		}
	}


	/**
	 * Uses GuruAccess.instance() with no address rather than the guru field. The 100 ms pause
	 * separates the close request from tearing down the model.
	 */
	@Override
	public void close()
	{
		guru = GuruAccess.instance();
		if (guru != null) {
			guru.tellGuruToClose();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
			
			guru.closeUpGuruModel();
		}
	}

	/**
	 * Called by the guru for each system message pushed on the "SmBus" registration made in
	 * connectToSystemGuru.
	 */
	@Override
	public void receiveGuruSystemMessage(byte[] bytes)
	{
		sendSmToCell(createSmMessage(bytes));
	}

	/**
	 * Sends one request frame and splits the reply payload. Two or more messages give attributes
	 * plus body; a single message gives attributes only. A GuruException becomes a response
	 * holding the guru's error text, or a fixed text when it gives none. Callers check isError on
	 * the result.
	 */
	private GuruResponse request(byte[] attributes,  byte[] body)
	{
		guru.setSuperUserMode(true);
		GuruResponse resp = null;

		Pkt rcvdPkt = null;
		Ripload ripload = null;
		try {
			rcvdPkt = guru.sendReceiveBytes(attributes, body);
			ripload = rcvdPkt.getPayload();
			int msgCnt = ripload.getMsgCnt();
			if (msgCnt >= 2) {
				resp = new GuruResponse(ripload.getAsBytes(0), ripload.getAsBytes(1));
			} else {
				resp = new GuruResponse(ripload.getAsBytes(0));
			}
		} catch (GuruException e) {
			String err = e.getGuruErrorMsg();
			if (err == null) {
				resp = new GuruResponse("remote guru error ");
			} else {
				resp = new GuruResponse(err);
			}
		}
		return resp;
	}

	
	/**
	 * Starts from an OK response and replaces it only when guruSave throws a GuruException.
	 */
	public GuruResponse save(byte[][] keysAndObj) 
	{
		guru.setSuperUserMode(true);
		GuruResponse resp = new GuruResponse().setOK("");
		try {
			guru.guruSave(keysAndObj);
		} catch (GuruException e) {
			String err = e.getGuruErrorMsg();
			if (err == null) {
				resp = new GuruResponse("remote guru error ");
			} else {
				resp = new GuruResponse(err);
			}
		}
		return resp;
	}
	
	/**
	 * Static so that doGuruSetup can register the same listener object on every connect. A close
	 * reports a disconnect, and a reconnect reruns the whole setup.
	 */
	private static GuruMgrListener _guruMgrListener = new GuruMgrListener(){
		public void guruMgrClosed(GuruMgr guru) 
		{
			instance.bridgeConnectionChanged(false);
		}

		public void guruMgrReconnected(GuruMgr guru) 
		{
			doGuruSetup(guru);
		}
	};

	
	/**
	 * The first omap's name is the command code. Messages on the guru system channel are handled
	 * before the _channel check, so they never reach the command table. Command codes are
	 * case-sensitive, and an unknown code on _channel gets no reply.
	 */
	public void passSmToApp(SystemMessage sm)
	{
		sm.rewind();

		SmOmap omap = sm.nextOmap();
		String cmd = omap.getName();
		
		// Messages on the mqttId+rmtChannel channel are system messages to forward to the guru;
		// with no guru connected they are dropped, with no noRoute reply.
		if(sm.getChannel().equalsIgnoreCase(_connection._mqttId+rmtChannel)) // a sys message to the guru
		{
			processSM(sm,omap);
			return;
		} 
		
		if(! sm.getChannel().equalsIgnoreCase(_channel))
			return;		// not for us
		
		if (guru == null) {
			SystemMessage reply;
			// Async callers get the error inside the reply omap; sync callers get it set on the
			// message with number 10.
			if (!sm.isSync()) {
				reply = sm.replyFrom(_channel,"error",(String)omap.get("replyTo"));
				addAsyncResponse(reply.getPayload(),omap);
				reply.getPayload().put("error","noRoute");
				reply.getPayload().put("errorNumber","10");
				reply.getPayload().end();
				reply.setError();
			} else {
				reply = sm.syncReplyFrom(_channel,"error");
				reply.setError("noRoute",10);
			}
			sendSmToCell(reply);
			return;
		} else {
			if(cmd.equals("KQ"))
				processKeyNames(sm,omap);

			if(cmd.equals("KR"))
				processKeyRange(sm,omap);

			if(cmd.equals("KT"))
				processKeyTuples(sm,omap);
			
			if(cmd.equals("GS"))
				processGuruSave(sm,omap);
			
			if(cmd.equals("GR"))
				processGuruRead(sm,omap);
			
			if(cmd.equals("OA"))
				processObjectAll(sm,omap);
	
			if(cmd.equals("OR"))
				processObjectRead(sm,omap);

			if(cmd.equals("KA"))
				processKeysAll(sm,omap);
	
			if(cmd.equals("GU"))
				processGuruUpdate(sm,omap);
		}
		return;
	}
	/**
	 * Each handler builds the same frame layout: byte 28, the op code, fields split by byte 29,
	 * byte 28, the query as key=value pairs joined by '+', byte 29, then a label. Here the label
	 * is the caller's sort value.
	 */
	private void processGuruRead(SystemMessage sm, SmOmap omap)
	{
//(byte)28,"GR",(byte)29,"SCOPE=ALL",(byte)29,"USER=SYSTEM",(byte)28, attr data, (byte)29, sort
		RtByteBuffer bb = new RtByteBuffer();
		bb.append((byte) 28);
		bb.append(GuruUtilities.asBytes("GR"));
		bb.append((byte) 29);
		bb.append(GuruUtilities.asBytes("SCOPE=ALL"));
		bb.append((byte) 29);
		bb.append(GuruUtilities.asBytes("USER=SYSTEM"));
		bb.append((byte) 28);
		HashMap<String, String> query = ((SmOmap) omap.get("query")).toMap();
		byte[] queryBytes = RiriUtilities.asRiriBytes(query, '+');
		bb.append(queryBytes);
		bb.append((byte) 29);
		bb.append(GuruUtilities.asBytes((String) omap.get("sort")));
		logDebug(RiriUtilities.printWithSeps(bb.toBytes()));
		GuruResponse rtn = request(bb.toBytes(), null);
		logDebug(RiriUtilities.printWithSeps(rtn.attributes));
		SystemMessage reply;
		// When an async reply succeeds, the reply omap is closed before the attributes and body
		// are added as separate items. The error branch carries no error text.
		if (!sm.isSync()) {
			reply = sm.replyFrom(_channel,"action",(String)omap.get("replyTo"));
			addAsyncResponse(reply.getPayload(),omap);
			if (rtn.isError()) {
				reply.setError();
				reply.getPayload().end();
			} else {
				reply.getPayload().end();
				// Attributes go through convertOldGatToNew so callers get the new-format
				// attributes when the stored ExtAttr matches.
				reply.getPayload().put(convertOldGatToNew(rtn.attributes));
				reply.add(rtn.body);
			}
		} else {
			if (rtn.isError()) {
				reply = sm.syncReplyFrom(_channel,"error");
				reply.setError("object not found");
			} else {
				reply = sm.syncReplyFrom(_channel,"sync");
				reply.add(convertOldGatToNew(rtn.attributes));
				reply.add(rtn.body);
			}
		}
		logDebug("GR from rmt after translate");
		sendSmToCell(reply);
	}


	/**
	 * Same request as processGuruRead with op code OR. Only the attributes are returned, and they
	 * are not converted to the new format.
	 */
	private void processObjectRead(SystemMessage sm, SmOmap omap)
	{
//(byte)28,"OR",(byte)29,"SCOPE=ALL",(byte)29,"USER=SYSTEM",(byte)28, attr data, (byte)29, sort
		RtByteBuffer bb = new RtByteBuffer();
		bb.append((byte)28);
		bb.append(GuruUtilities.asBytes("OR"));
		bb.append((byte)29);
		bb.append(GuruUtilities.asBytes("SCOPE=ALL"));
		bb.append((byte)29);
		bb.append(GuruUtilities.asBytes("USER=SYSTEM"));
		bb.append((byte)28);
		
		HashMap<String, String> query = ((SmOmap) omap.get("query")).toMap();
		byte[] queryBytes = RiriUtilities.asRiriBytes(query, '+');
		bb.append(queryBytes);
		bb.append((byte)29);
		bb.append(GuruUtilities.asBytes((String)omap.get("sort")));
		GuruResponse rtn = request(bb.toBytes(), null);
		SystemMessage reply;
		if (!sm.isSync()) {
			reply = sm.replyFrom(_channel,"action",(String)omap.get("replyTo"));
			addAsyncResponse(reply.getPayload(),omap);
			if (rtn.isError()) {
				reply.getPayload().put("error",rtn.errorMsg);
				reply.getPayload().end();
				reply.setError();
			} else {
				reply.getPayload().end();
				reply.add(rtn.attributes);
			}
		} else {
			if (rtn.isError()) {
				reply = sm.syncReplyFrom(_channel,"error");
				reply.setError("object not found");
			} else {
				reply = sm.syncReplyFrom(_channel,"sync");
				reply.add(rtn.attributes);
			}
		}
		logDebug("OR from rmt after translate");
		sendSmToCell(reply);
	}

	
	/**
	 * Same request as processGuruRead with op code OA. On the sync path the attributes are parsed
	 * into a key/value map split on byte 29 rather than converted.
	 */
	private void processObjectAll(SystemMessage sm, SmOmap omap)
	{
//(byte)28,"OA",(byte)29,"SCOPE=ALL",(byte)29,"USER=SYSTEM",(byte)28, attr data, (byte)29, sort
		RtByteBuffer bb = new RtByteBuffer();
		bb.append((byte)28);
		bb.append(GuruUtilities.asBytes("OA"));
		bb.append((byte)29);
		bb.append(GuruUtilities.asBytes("SCOPE=ALL"));
		bb.append((byte)29);
		bb.append(GuruUtilities.asBytes("USER=SYSTEM"));
		bb.append((byte)28);
		HashMap<String, String> query = ((SmOmap) omap.get("query")).toMap();
		byte[] queryBytes = RiriUtilities.asRiriBytes(query, '+');
		bb.append(queryBytes);
		bb.append((byte)29);
		bb.append(GuruUtilities.asBytes((String) omap.get("sort")));
		GuruResponse rtn = request(bb.toBytes(), null);
		SystemMessage reply;
		if (!sm.isSync()) {
			reply = sm.replyFrom(_channel,"action",(String)omap.get("replyTo"));
			addAsyncResponse(reply.getPayload(),omap);
			if (rtn.isError()) {
				reply.getPayload().put("error",rtn.errorMsg);
				reply.getPayload().end();
				reply.setError();
			} else {
				reply.getPayload().end();
				reply.getPayload().put(convertOldGatToNew(rtn.attributes));
				reply.add(rtn.body);
			}
		} else {
			if (rtn.isError()) {
				reply = sm.syncReplyFrom(_channel,"error");
				reply.setError("object not found");
			} else {
				reply = sm.syncReplyFrom(_channel,"sync");
				HashMap<String, String> keys = RiriUtilities.ririAsHashMap(rtn.attributes, 29);
				reply.add(keys);
				reply.add(rtn.body);
			}
		}
		sendSmToCell(reply);
	}


	/**
	 * Replies always use the sync form. A KA query labelled LAST fetches the latest matching
	 * record. When its Cid is newer than the caller's "after" value, that record is read with GR
	 * and returned with the remote guru id.
	 */
	private void processGuruUpdate(SystemMessage sm, SmOmap omap)
	{
		//(byte)28,"KA",(byte)29,"SCOPE=ALL",(byte)29,"USER=SYSTEM",(byte)28, attr data, (byte)29,LAST
		RtByteBuffer bb = new RtByteBuffer();
		bb.append((byte)28);
		bb.append(GuruUtilities.asBytes("KA"));
		bb.append((byte)29);
		bb.append(GuruUtilities.asBytes("SCOPE=ALL"));
		bb.append((byte)29);
		bb.append(GuruUtilities.asBytes("USER=SYSTEM"));
		bb.append((byte)28);
		HashMap<String, String> query = ((SmOmap) omap.get("query")).toMap();
		byte[] queryBytes = RiriUtilities.asRiriBytes(query, '+');
		bb.append(queryBytes);
		bb.append((byte)29);
		bb.append(GuruUtilities.asBytes("LAST"));
		GuruResponse rtn = request(bb.toBytes(), null);
		if(!rtn.isError()){			
			// The Cid value has its first eight characters dropped and the rest is read as base
			// 36. For example, a rest of "1Z" gives 1*36+35 = 71, which is compared with the
			// decimal "after" value.
			Long rmtCid = GuruUtilities.convertBase36(GuruUtilities.asBytes(GuruUtilities.findValueForKey(rtn.attributes,"ri.sys.Cid",(byte)29).substring(8)));
			Long localCid = Long.parseLong((String)omap.get("after")); 
			if(rmtCid > localCid)
			{
				bb = new RtByteBuffer();
				bb.append((byte)28);
				bb.append(GuruUtilities.asBytes("GR"));
				bb.append((byte)29);
				bb.append(GuruUtilities.asBytes("SCOPE=ALL"));
				bb.append((byte)29);
				bb.append(GuruUtilities.asBytes("USER=SYSTEM"));
				bb.append((byte)28);
				bb.append(GuruUtilities.asBytes("ri.sys.Cid="));
				bb.append(GuruUtilities.asBytes(GuruUtilities.findValueForKey(rtn.attributes,"ri.sys.Cid",(byte)29)));
				bb.append((byte)29);
				bb.append(GuruUtilities.asBytes("LAST"));
				GuruResponse rtnNew = request(bb.toBytes(), null);
				logDebug("update found on remote guru");
				SystemMessage reply = sm.syncReplyFrom(_channel,"sync");
				reply.add(convertOldGatToNew(rtnNew.attributes));
				reply.add(rtnNew.body);
				try {
					// If the guru id cannot be read, the reply is sent without that third item.
					reply.add(GuruUtilities.asBytes(guru.getId()));
				} catch (GuruException e) {}
				sendSmToCell(reply);
				return;
			}
		}
		// Reached both on a request error and when the remote Cid is not newer than "after"; the
		// reply carries rtn.errorMsg in both cases.
		SystemMessage reply = sm.syncReplyFrom(_channel,"error");
		logError("guru update error "+rtn.errorMsg);
		reply.setError(rtn.errorMsg);
		sendSmToCell(reply);
	}



	/**
	 * A state of "deletes" adds ri.sys.Obsoleted=true to the query so that obsoleted records are
	 * matched.
	 */
	private void processKeysAll(SystemMessage sm, SmOmap omap)
	{
//(byte)28,"KA",(byte)29,"SCOPE=ALL",(byte)29,"USER=SYSTEM",(byte)28, attr data, (byte)29, LAST
		String state = (String) omap.get("state");

		RtByteBuffer bb = new RtByteBuffer();
		bb.append((byte)28);
		bb.append(GuruUtilities.asBytes("KA"));
		bb.append((byte)29);
		bb.append(GuruUtilities.asBytes("SCOPE=ALL"));
		bb.append((byte)29);
		bb.append(GuruUtilities.asBytes("USER=SYSTEM"));
		bb.append((byte)28);
		HashMap<String, String> query = ((SmOmap) omap.get("query")).toMap();
		if (state != null && state.equals("deletes")) {
			query.put("ri.sys.Obsoleted", "true");
		}
		byte[] queryBytes = RiriUtilities.asRiriBytes(query, '+');
		bb.append(queryBytes);
		bb.append((byte)29);
		bb.append(GuruUtilities.asBytes("LAST"));
		GuruResponse rtn = request(bb.toBytes(), null);
		SystemMessage reply;
		if (!sm.isSync()) {
			reply = sm.replyFrom(_channel,"action",(String)omap.get("replyTo"));
			addAsyncResponse(reply.getPayload(),omap);
			if (rtn.isError()) {
				logError("guru KA error "+rtn.errorMsg);
				reply.getPayload().put("error",rtn.errorMsg);
				reply.getPayload().end();
				reply.setError();
			} else {
				// The async reply nests an "attributes" omap. The first end() closes it, and the
				// second closes the omap opened by addAsyncResponse.
				HashMap<String, String> keys = RiriUtilities.ririAsHashMap(rtn.attributes,(byte)29);
				reply.getPayload().put("attributes");
				reply.getPayload().startOmap(null);
				keys.forEach((k,v)->reply.getPayload().put(k,v));
				reply.getPayload().end();
				reply.getPayload().end();
			}
		} else {
			if (rtn.isError()) {
				reply = sm.syncReplyFrom(_channel,"error");
				logError("guru KA error "+rtn.errorMsg);
				reply.setError(rtn.errorMsg);
			} else {
				reply = sm.syncReplyFrom(_channel,"sync");
				HashMap<String, String> keys = RiriUtilities.ririAsHashMap(rtn.attributes,(byte)29);
				reply.add(keys);
			}
		}
		sendSmToCell(reply);
	}


	/**
	 * Sends op code KV with label "hist:50" for state history and "ALL" otherwise. The requested
	 * keys follow, each preceded by '+'.
	 */
	private void processKeyTuples(SystemMessage sm, SmOmap omap)
	{
//(byte)28,"KV",(byte)29,"SCOPE=ALL",(byte)29,"USER=SYSTEM",(byte)28, attr data, (byte)29, labels, (byte)28, keys of get, ...
		String state = (String) omap.get("state");

		RtByteBuffer bb = new RtByteBuffer();
		bb.append((byte)28);
		bb.append(GuruUtilities.asBytes("KV"));
		bb.append((byte)29);
		bb.append(GuruUtilities.asBytes("SCOPE=ALL"));
		bb.append((byte)29);
		bb.append(GuruUtilities.asBytes("USER=SYSTEM"));
		bb.append((byte)28);
		HashMap<String, String> query = ((SmOmap) omap.get("query")).toMap();
		if (state != null && state.equals("deletes")) {
			query.put("ri.sys.Obsoleted", "true");
		}
		byte[] queryBytes = RiriUtilities.asRiriBytes(query, '+');
		bb.append(queryBytes);
		bb.append((byte)29);
		if (state != null && state.equals("history")) {
			bb.append(GuruUtilities.asBytes("hist:50"));
		} else {
			bb.append(GuruUtilities.asBytes("ALL"));
		}
		bb.append((byte)28);
		ArrayList<String> keys = ((SmArray) omap.get("keys")).toList();
		keys.forEach(key -> {bb.sep('+');bb.append(key);});
		GuruResponse rtn = request(bb.toBytes(), null);
		SystemMessage reply = null;
		if (!sm.isSync()) {
			reply = sm.replyFrom(_channel,"action",(String)omap.get("replyTo"));
			addAsyncResponse(reply.getPayload(),omap);
			if (rtn.isError()) {
				sendAsyncError(reply, rtn);
				return;
			}
			// The reply splits on byte 28 into records and each record splits on byte 29 into
			// fields. The output is field-major. For example, two records of three fields give
			// r0f0, r1f0, r0f1, r1f1, r0f2, r1f2. The field count comes from the first record.
			byte[][] values = RiriUtilities.ririToArray(rtn.attributes, (byte)28);
			reply.getPayload().put("keys");
			reply.getPayload().put((SmArray) omap.get("keys"));
			reply.getPayload().put("values");
			reply.getPayload().startArray();
			if (values != null) {
				Object[] arrays = new Object[values.length];
				for (int i = 0; i < values.length; i++) {
					arrays[i] = RiriUtilities.ririToArray(values[i], (byte)29);
				}
		
				for (int j = 0; j < ((byte[][]) arrays[0]).length; j++) {
					for (int i = 0; i < values.length; i++) {
						reply.getPayload().put(GuruUtilities.asString(((byte[][]) arrays[i])[j]));
					}
				}
			}
			reply.getPayload().end();
			reply.getPayload().end();
		} else {
			if (rtn.isError()) {
				reply = sm.syncReplyFrom(_channel,"error");
				logError("guru update error "+rtn.errorMsg);
				reply.setError(rtn.errorMsg);
			} else {
				reply = sm.syncReplyFrom(_channel,"sync");
				reply.getPayload().startArray();
				byte[][] values = RiriUtilities.ririToArray(rtn.attributes, (byte)28);
		
				if (values != null) {
					Object[] arrays = new Object[values.length];
					for (int i = 0; i < values.length; i++) {
						arrays[i] = RiriUtilities.ririToArray(values[i], (byte)29);
					}
		
					for (int j = 0; j < ((byte[][]) arrays[0]).length; j++) {
						for (int i = 0; i < arrays.length; i++) {
							reply.getPayload().put(GuruUtilities.asString(((byte[][]) arrays[i])[j]));
						}
					}
				}
				reply.getPayload().end();
			}
		}
		sendSmToCell(reply);
	}


	/**
	 * Same frame as processKeyTuples with op code KR. The first byte of the reply is skipped
	 * before parsing.
	 */
	private void processKeyRange(SystemMessage sm, SmOmap omap)
	{
//(byte)28,"KR",(byte)29,"SCOPE=ALL",(byte)29,"USER=SYSTEM",(byte)28, attr data, (byte)29, labels, (byte)28, keyGet, keyGet, ...
		String state = (String) omap.get("state");
		RtByteBuffer bb = new RtByteBuffer();
		bb.append((byte)28);
		bb.append(GuruUtilities.asBytes("KR"));
		bb.append((byte)29);
		bb.append(GuruUtilities.asBytes("SCOPE=ALL"));
		bb.append((byte)29);
		bb.append(GuruUtilities.asBytes("USER=SYSTEM"));
		bb.append((byte)28);
		HashMap<String, String> query = ((SmOmap) omap.get("query")).toMap();
		if (state != null && state.equals("deletes")) {
			query.put("ri.sys.Obsoleted", "true");
		}
		byte[] queryBytes = RiriUtilities.asRiriBytes(query, '+');
		bb.append(queryBytes);
		bb.append((byte)29);
		if (state != null && state.equals("history")) {
			bb.append(GuruUtilities.asBytes("hist:50"));
		} else {
			bb.append(GuruUtilities.asBytes("ALL"));
		}
		bb.append((byte)28);
		ArrayList<String> keys = ((SmArray) omap.get("keys")).toList();
		keys.forEach(key -> {bb.sep('+');bb.append(key);});
		GuruResponse rtn = request(bb.toBytes(), null);
		if (!sm.isSync()) {
			SystemMessage reply = sm.replyFrom(_channel,"action",(String)omap.get("replyTo"));
			addAsyncResponse(reply.getPayload(),omap);
			if (rtn.isError()) {
				sendAsyncError(reply, rtn);
				return;
			}
			reply.getPayload().put("keys");
			reply.getPayload().put((SmArray) omap.get("keys"));
			reply.getPayload().put("values");
			reply.getPayload().startArray();
			// The async path keeps only the first 29-separated part and lists its values. The sync
			// path lists the whole remainder.
			byte[][] values = RiriUtilities.ririToArray(Arrays.copyOfRange(rtn.attributes, 1, rtn.attributes.length), (byte)29);
			if (values != null) {
				ArrayList<String> valList = RiriUtilities.ririBytesToList(values[0]);
				valList.forEach(value -> reply.getPayload().put(value));
			}
			reply.getPayload().end();
			reply.getPayload().end();
			sendSmToCell(reply);
		} else {
			if (rtn.isError()) {
				SystemMessage reply = sm.syncReplyFrom(_channel,"error");
				logError("guru update error "+rtn.errorMsg);
				reply.setError(rtn.errorMsg);
				sendSmToCell(reply);
			} else {
				SystemMessage reply = sm.syncReplyFrom(_channel,"sync");
				reply.getPayload().startArray();
				if(rtn.attributes != null){
					ArrayList<String> valList = RiriUtilities.ririBytesToList(Arrays.copyOfRange(rtn.attributes, 1, rtn.attributes.length));
					valList.forEach(value -> reply.getPayload().put(value));
				}
				reply.getPayload().end();
				sendSmToCell(reply);
			}
		}
	}	


	/**
	 * Op code KQ carries no SCOPE field and no key list. The reply, after its first byte, is split
	 * on byte 29, and each part becomes one string value.
	 */
	private void processKeyNames(SystemMessage sm, SmOmap omap)
	{
//(byte)28,"KQ",(byte)29,"USER=SYSTEM",(byte)28, attr data, (byte)29, labels, (byte)28
		String state = (String) omap.get("state");
		RtByteBuffer bb = new RtByteBuffer();
		bb.append((byte)28);
		bb.append(GuruUtilities.asBytes("KQ"));
		bb.append((byte)29);
		bb.append(GuruUtilities.asBytes("USER=SYSTEM"));
		bb.append((byte)28);
		HashMap<String, String> query = ((SmOmap) omap.get("query")).toMap();
		if (state != null && state.equals("deletes")) {
			query.put("ri.sys.Obsoleted", "true");
		}
		byte[] queryBytes = RiriUtilities.asRiriBytes(query, '+');
		bb.append(queryBytes);
		bb.append((byte)29);
		if (state != null && state.equals("history")) {
			bb.append(GuruUtilities.asBytes("hist:50"));
		} else {
			bb.append(GuruUtilities.asBytes("ALL"));
		}
		bb.append((byte)28);
		GuruResponse rtn = request(bb.toBytes(), null);
		if (!sm.isSync()) {
			SystemMessage reply = sm.replyFrom(_channel,"action",(String)omap.get("replyTo"));
			addAsyncResponse(reply.getPayload(),omap);
			if (rtn.isError()) {
				sendAsyncError(reply, rtn);
				return;
			}
			reply.getPayload().put("values");
			reply.getPayload().startArray();
			byte[][] values = RiriUtilities.ririToArray(Arrays.copyOfRange(rtn.attributes, 1, rtn.attributes.length), (byte)29);
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					reply.getPayload().put(GuruUtilities.asString(values[i]));
				}
			}
			reply.getPayload().end();
			reply.getPayload().end();
			sendSmToCell(reply);
		} else if (rtn.isError()) {
			SystemMessage reply = sm.syncReplyFrom(_channel,"error");
			reply.setError(rtn.errorMsg);
			sendSmToCell(reply);
		} else {
			SystemMessage reply = sm.syncReplyFrom(_channel,"sync");
			reply.getPayload().startArray();
			byte[][] values = RiriUtilities.ririToArray(Arrays.copyOfRange(rtn.attributes, 1, rtn.attributes.length), (byte)29);
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					reply.getPayload().put(GuruUtilities.asString(values[i]));
				}
			}
			reply.getPayload().end();
			sendSmToCell(reply);
		}
	}




	/**
	 * The content is the command name followed by one key=value sub-message per omap entry, so
	 * every value must be a String. The topic needs at least six '/'-separated segments. Segments
	 * 3 and 4, joined by a comma, 0 and 5 feed the guru message.
	 */
	private void processSM(SystemMessage sm, SmOmap omap)
	{
		SmContent smc = new SmContent();
		smc.newMsg();
		smc.addSubMsg(omap.getName(),false);
		omap.forEach((k,v)->smc.addSubMsg(k+"="+(String)v, false));

		String[] topic = sm.getTopic().split("/");
		if (topic.length < 6) {
			logError("guru system message topic incomplete " + sm.getTopic());
			return;
		}
		if (guru == null) {
			logError("no guru for system message " + sm.getTopic());
			return;
		}
		GuruSystemMessage guruSm = new GuruSystemMessage(topic[3]+","+topic[4],topic[0],topic[5],smc);
		try {
			guru.systemMessageBroadcast(guruSm);
		} catch (GuruException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads two byte blobs in order: the new-format attributes, then the object. Its keys are
	 * built as old-format attributes plus signature fields over the object hash. The save result
	 * is not reported back on the bus.
	 */
	private void processGuruSave(SystemMessage sm, SmOmap omap)
	{
		byte[][] keysAndObj = new byte[2][];
		
		RtByteBuffer buffer = new RtByteBuffer();
		convertNewGatToOld(buffer,sm.nextBytes());		// gat as keys
		keysAndObj[1] = sm.nextBytes();				// object
		addLegacySecurityAttributes(buffer, GuruUtilities.guruHash(keysAndObj[1]));
		keysAndObj[0] = buffer.toBytes();
		save(keysAndObj);

	}

	/**
	 * Writes the decoded attributes as key=value pairs joined by '+', in sortedKeys order, with a
	 * null value written as empty. The original bytes are kept in hex under ri.sys.ExtAttr so that
	 * convertOldGatToNew can recover them.
	 */
	private void convertNewGatToOld(RtByteBuffer buffer, byte[] newGat) {
		HashMap<String,String> map = GuruAttributesCreator.convertGatCborToMap(0x82, newGat);
		HashMap<String,String> oldMap = new HashMap<>();
		map.forEach((k,v)->oldMap.put(k,v));
		oldMap.put("ri.sys.ExtAttr", GuruUtilities.hexIt(newGat));
		List<String> keys = GuruUtilities.sortedKeys(oldMap.keySet(), null);
		Iterator<String> iter = keys.iterator();
		boolean first = true;
		while(iter.hasNext())
		{
			String key = iter.next();
			String val = oldMap.get(key);
			if(! first)
				buffer.sep('+');
			else
				first = false;
				
			buffer.append(key);
			buffer.sep('=');
			if(val == null)
				buffer.append("");
			else
				buffer.append(val);
		}
	}


	/**
	 * Input starting with 0xd8 is returned unchanged. Otherwise the old attributes are parsed from
	 * the first 0x1c byte. The stored ExtAttr bytes are returned only when their ri.sys.Cid equals
	 * the old one, ignoring case. The array must be non-empty.
	 */
	private byte[] convertOldGatToNew(byte[] gatBytes) {
		
	  if(gatBytes[0] != (byte)0xd8){
		  HashMap <String,String> guruKeyMap = GuruAttributesIndexer.convertGatBytesToMap(gatBytes, GuruUtilities.findFirstByte(gatBytes,(byte)0x1c));
		  
		  if(guruKeyMap.containsKey("ri.sys.ExtAttr")){
			  byte[] newGat = GuruUtilities.unHexIt(guruKeyMap.get("ri.sys.ExtAttr"));
			  HashMap<String,String> map = GuruAttributesCreator.convertGatCborToMap(0x82, newGat);
			  
			  if(map.get("ri.sys.Cid").equalsIgnoreCase(guruKeyMap.get("ri.sys.Cid")))
				  return newGat;
			  else
				  return gatBytes;
		  }
	  }
	  return gatBytes;
}

	/**
	 * attrHash is taken before anything is appended, so it covers only the key attributes. SIGN is
	 * the identity's encryption of attrHash followed by objHash, with the combined bytes reversed.
	 */
	private void addLegacySecurityAttributes(RtByteBuffer attribs, byte[] objHash) 
	{
		byte[] attrHash = GuruUtilities.guruHash(attribs.toBytes());
		attribs.sep('^');
		attribs.append("ObjHash=" + GuruUtilities.hexIt(objHash));
		attribs.sep('+');
		attribs.append("AttrHash=" + GuruUtilities.hexIt(attrHash));
		attribs.sep('+');
		attribs.append("SIGNER=" + _identity.getGuruId());
		attribs.sep('+');
		RtByteBuffer hashes = new RtByteBuffer();
		hashes.append(attrHash);
		hashes.append(objHash);

		attribs.append("SIGN=" + _identity.encrypt(GuruUtilities.reverse(hashes.toBytes())));
	}


	
	
	/**
	 * Opens an omap named by replyEvent and leaves it open. Every caller must end() it, which is
	 * why the async paths close twice.
	 */
	private void addAsyncResponse(SmCborBuffer buffer,SmOmap cmdAttrs)
	{
		buffer.startOmap((String)cmdAttrs.get("replyEvent"));
		buffer.put("selector",(String)cmdAttrs.get("replySelector"));					
		buffer.put("cookie");
		buffer.put((SmArray) cmdAttrs.get("replyCookie"));
	}

	private void sendAsyncError(SystemMessage reply, GuruResponse rtn)
	{
		reply.getPayload().put("error",rtn.errorMsg);
		reply.getPayload().end();
		reply.setError();
		sendSmToCell(reply);
	}

	/**
	 * The pushed bytes split on byte 28. Part 0 is a header with SMSRC and MSGID, and part 1 is
	 * the channel. For other channels, "x/y" becomes channel x and type y, a plain "x" becomes an
	 * action, and each part from index 2 is added as a map.
	 */
	private SystemMessage createSmMessage(byte[] bytes)
	{
		byte[][] buf = RiriUtilities.ririToArray(bytes, (byte)28);
		SystemMessage rtn = null;
		String dst = (String) RiriUtilities.ririAsOrderedMap(buf[0]).get("SMDST");
		String src = (String) RiriUtilities.ririAsOrderedMap(buf[0]).get("SMSRC");
		String msgid = (String) RiriUtilities.ririAsOrderedMap(buf[0]).get("MSGID");
		String channel = GuruUtilities.asString(buf[1]);
		
		if(channel.equalsIgnoreCase("guruchange"))
		{
			rtn = new SystemMessage(channel,"action",msgid,_channel);
		}
	
		
		// SMSRC must have at least three ';'-separated parts. For "a;b;c;d", the source suffix is
		// b:c:d. A three-part message is an old event: its channel is c and its map is part 2.
		// Otherwise the channel is part 2 and the map is part 3.
		if(channel.equalsIgnoreCase("cassinievent"))		// cassini events
		{
			String[] srcList = src.split(";");
			String srcChan;
			SmOmap emap;
			if(buf.length == 3){			// old event
				srcChan = srcList[srcList.length-2];
				emap = RiriUtilities.ririAsOrderedMap(buf[2]);
			}
			else {
				srcChan = GuruUtilities.asString(buf[2]);
				emap = RiriUtilities.ririAsOrderedMap(buf[3]);
			}
			rtn = new SystemMessage(srcChan,"events",msgid,_connection._mqttId+rmtChannel+":"+srcList[srcList.length-3]+":"+srcList[srcList.length-2]+":"+srcList[srcList.length-1]);		
			rtn.setTopicExtension(new String[] {"detail",srcChan,(String) emap.get("EVENT_CLASS"),(String) emap.get("EVENT_ACTIVITY")});
			RitdbEvent event = new RitdbEvent(RitdbEvent.currentEventSeq(),getNextEid());
			event.addMetadata("sourceID", srcChan);
			event.addRow("ENTITY_TYPE","EVENT");
			emap.forEach((k,v)->event.addRow(k,v));
			event.copyToMessage(rtn.getPayload());
			// Returns early so that the event parts are not appended again by the generic loop
			// below.
			return rtn;
		}
	
		if(rtn == null){
			String[] channelParts = channel.split("/");
			if(channelParts.length == 1)
				rtn = new SystemMessage(channelParts[0],"action",msgid,null);
			else
				rtn = new SystemMessage(channelParts[0],channelParts[1],msgid,null);
		}
		for(int i=2;i<buf.length;i++)
			rtn.add(RiriUtilities.ririAsOrderedMap(buf[i]));
		return rtn;
	}

	/**
	 * Publishes an admin/nodeAdmin notice whose topic and omap name say connect or disconnect,
	 * carrying this portal's channel.
	 */
	public void bridgeConnectionChanged(boolean state)
	{
		System.out.println("bridge route change "+state);
		SystemMessage notify = new SystemMessage("admin", "nodeAdmin", null, null);
		if(state)
		{
			notify.setTopicExtension("bridgeConnect/"+_channel);
			notify._payload.startOmap("connect");
		} else {
			notify.setTopicExtension("bridgeDisconnect/"+_channel);
			notify._payload.startOmap("disconnect");
		}
		notify._payload.put("channel",_channel);
		notify._payload.end();
		sendSmToCell(notify);
	}

	/**
	 * Adds the remote guru's address and id when connected; a failed id lookup is skipped. It
	 * always ends an omap, so the caller must have opened one.
	 */
	public void extendPingResponse(SmCborBuffer reply)
	{
		if (guru != null) {
			reply.put("rmtGuruIp", guru.getIpAndPortAsString());
			try {
				reply.put("rmtGuruId", guru.getId());
			} catch (GuruException e) {}
		}
		reply.end();
	}
}
