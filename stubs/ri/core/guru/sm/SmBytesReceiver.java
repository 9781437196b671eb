// Stand-in for the Guru client library, which can't be had: takes the guru's system messages as bytes.
package ri.core.guru.sm;

public interface SmBytesReceiver
{
	void receiveGuruSystemMessage(byte[] bytes);
}
