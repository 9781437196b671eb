package pelvono.ritdb;

import java.util.LinkedHashMap;

import pelvono.sm.SmCborBuffer;

/** An event for the bus: its sequence, event id, metadata and rows. */
public class RitdbEvent
{
	/**
	 * Fixed once per class load, so every event of this run shares one seq.
	 */
	private static final long RUN_SEQ = System.currentTimeMillis() / 1000;

	private final long _seq;
	private final long _eid;
	private final LinkedHashMap<String, Object> _metadata = new LinkedHashMap<>();
	private final LinkedHashMap<String, Object> _rows = new LinkedHashMap<>();

	public RitdbEvent(long seq, long eid)
	{
		_seq = seq;
		_eid = eid;
	}

	/** The event sequence of this run: the second it started. */
	public static long currentEventSeq()
	{
		return RUN_SEQ;
	}

	public void addMetadata(String name, Object value)
	{
		_metadata.put(name, value);
	}

	public void addRow(String name, Object value)
	{
		// A name added again replaces its value but keeps its first position.
		_rows.put(name, value);
	}

	/**
	 * Written as the named omap "event"; metadata and rows keep insertion order.
	 */
	public void copyToMessage(SmCborBuffer payload)
	{
		payload.startOmap("event");
		payload.put("seq", _seq);
		payload.put("eid", _eid);
		payload.put("metadata", _metadata);
		payload.put("rows", _rows);
		payload.end();
	}
}
