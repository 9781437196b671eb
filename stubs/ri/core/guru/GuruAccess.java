// Stand-in for the Guru client library and server, which can't be had: hands out one in-memory guru
// an address.
package ri.core.guru;

import java.util.HashMap;

public class GuruAccess
{
	private static final HashMap<String, GuruMgr> gurus = new HashMap<>();
	private static GuruMgr last;

	public static synchronized GuruMgr instance(String address)
	{
		if (address == null || address.isEmpty())
			return null;
		last = gurus.computeIfAbsent(address, GuruMgr::new);
		last.reopen();
		return last;
	}

	public static synchronized GuruMgr instance()
	{
		return last;
	}

	public static void setInactivityTimeout(GuruMgr guru, int secs)
	{
		guru.inactivityTimeout = secs;
	}
}
