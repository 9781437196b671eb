// Stand-in for the Guru client library, which can't be had: a system message for the guru to broadcast.
package ri.core.guru.sm;

public class GuruSystemMessage
{
	public final String destination;
	public final String source;
	public final String channel;
	public final SmContent content;

	public GuruSystemMessage(String destination, String source, String channel, SmContent content)
	{
		this.destination = destination;
		this.source = source;
		this.channel = channel;
		this.content = content;
	}
}
