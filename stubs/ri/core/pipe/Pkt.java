// Stand-in for the Guru client library, which can't be had: a packet from the guru.
package ri.core.pipe;

import ri.core.riri.Ripload;

public class Pkt
{
	private final Ripload _payload;

	public Pkt(Ripload payload)
	{
		_payload = payload;
	}

	public Ripload getPayload()
	{
		return _payload;
	}
}
