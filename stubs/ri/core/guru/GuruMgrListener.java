// Stand-in for the Guru client library, which can't be had: hears the guru link close and reopen.
package ri.core.guru;

public interface GuruMgrListener
{
	void guruMgrClosed(GuruMgr guru);

	void guruMgrReconnected(GuruMgr guru);
}
