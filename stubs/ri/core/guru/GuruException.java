// Stand-in for the Guru client library, which can't be had: an error the guru reports.
package ri.core.guru;

public class GuruException extends Exception
{
	public GuruException(String text)
	{
		super(text);
	}

	public String getGuruErrorMsg()
	{
		return getMessage();
	}
}
