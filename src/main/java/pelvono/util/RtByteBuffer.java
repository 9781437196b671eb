/*
 * Growable byte buffer with append helpers; text goes in as UTF-8 and sep writes the low 8 bits of
 * the char.
 */
package pelvono.util;

import java.io.ByteArrayOutputStream;

public class RtByteBuffer extends ByteArrayOutputStream
{
	public void append(byte b)
	{
		write(b);
	}

	public void append(byte[] bytes)
	{
		writeBytes(bytes);
	}

	public void append(String text)
	{
		writeBytes(GuruUtilities.asBytes(text));
	}

	public void sep(char c)
	{
		write(c);
	}

	public byte[] toBytes()
	{
		return toByteArray();
	}
}
