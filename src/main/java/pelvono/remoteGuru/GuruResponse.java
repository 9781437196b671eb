/*
 * Carries one guru reply; it is an error exactly when errorMsg is non-null, whatever attributes or
 * body hold.
 */
package pelvono.remoteGuru;

import pelvono.util.GuruUtilities;

/** A guru reply: attributes and body, or an error message. */
public class GuruResponse
{
	public byte[] attributes;
	public byte[] body;
	public String errorMsg;

	public GuruResponse() {}

	public GuruResponse(byte[] attributes)
	{
		this.attributes = attributes;
	}

	public GuruResponse(byte[] attributes, byte[] body)
	{
		this.attributes = attributes;
		this.body = body;
	}

	public GuruResponse(String errorMsg)
	{
		this.errorMsg = errorMsg;
	}

	public GuruResponse setOK(String text)
	{
		// Clears the error and stores the text as UTF-8 (null becomes empty); body stays as it
		// was, and this is returned for chaining.
		errorMsg = null;
		attributes = GuruUtilities.asBytes(text);
		return this;
	}

	public boolean isError()
	{
		return errorMsg != null;
	}
}
