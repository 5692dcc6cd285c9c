/*
 * Reads little-endian values from a byte array by reading big-endian with DataInputStream and
 * swapping the bytes. SetBuf must be called before any read. ReadStr expects an int length and
 * that many 16-bit chars padded to an even count, and ReadUTF8 expects an int length and then
 * UTF-8 bytes; JMGSOutputBuf writes both layouts.
 */
package com.zennobex.madmaks;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class JMGSInputBuf
{
	ByteArrayInputStream iByteBuf;
	DataInputStream		iInBuf;
	public JMGSInputBuf()
	{
		iByteBuf = null;
		iInBuf = null;
	}
	public void SetBuf(byte[] data)
	{
		iByteBuf = new ByteArrayInputStream(data);
		iInBuf = new DataInputStream(iByteBuf);
	}
	public void Reset() throws IOException
	{
		// No mark is ever set, so this goes back to the start of the array.
		iInBuf.reset();
	}
	public int ReadByte() throws IOException
	{
		return iInBuf.read();
	}
	public void ReadData(byte[] data) throws IOException
	{
		iInBuf.read(data);
	}
	public int ReadInt() throws IOException
	{
		int value = iInBuf.readInt();
		// Bytes 01 00 00 00 are read as 0x01000000 and swapped to 1.
		return value << 24 | (value << 8) & 0x00FF0000 | (value >> 8) & 0x0000FF00 | (value >> 24) & 0x000000FF;
	}
	public long ReadUInt32() throws IOException
	{
		long value = iInBuf.readInt();
		// The swap is done on a sign-extended long, so the top byte is masked to keep the result
		// within 32 bits.
		return value << 24 & 0xFF000000L | (value << 8) & 0x00FF0000 | (value >> 8) & 0x0000FF00 | (value >> 24) & 0x000000FF;
	}
	public long ReadLong() throws IOException
	{
		return iInBuf.readLong();
	}
	public int ReadChar() throws IOException
	{
		int value = iInBuf.readChar();
		// Bytes 41 00 give 0x4100, which is swapped to 0x0041.
		return (value << 8) & 0xFF00 | (value >> 8) & 0x00FF;
	}
	public short ReadShort() throws IOException
	{
		short value = iInBuf.readShort();
		return (short) ((value << 8) & 0xFF00 | (value >> 8) & 0x00FF);
	}
	public String ReadStr() throws IOException
	{
		int len = ReadInt();
		char[] txt = new char[len];
		for(int i=0;i<len;i++)
		{
			txt[i] = (char) ReadChar();
		}
		// An odd length gets one padding char: a length of 3 uses 6 bytes plus 2, keeping the
		// string data a multiple of 4 bytes.
		if ((len&1) != 0) {
			ReadChar(); //align
		}
		return new String(txt);
	}
	
	public String ReadUTF8() throws IOException
	{
		int len = ReadInt();
		String s = null;
		// A negative length gives null and zero gives "".
		if (len > 0) {
			byte[] buf = new byte[len];
			iInBuf.read(buf);
			s = new String(buf,"UTF-8");
		}
		else if (len == 0) {
			s = "";
		}
		return s;
	}
	public void close()  
	{
		try {
			iInBuf.close();
			iByteBuf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
}
