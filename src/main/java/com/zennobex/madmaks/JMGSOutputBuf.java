/*
 * Writes little-endian values into a growing byte array, mirroring JMGSInputBuf, by swapping bytes
 * before the big-endian writes of DataOutputStream. ToByteArray returns the bytes written since
 * creation or since the last Reset.
 */
package com.zennobex.madmaks;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class JMGSOutputBuf
{
	private ByteArrayOutputStream		iOutByteBuf; 
	private DataOutputStream 			iOutBuf;
	
	public JMGSOutputBuf()
	{
		iOutByteBuf = new ByteArrayOutputStream();
		iOutBuf = new DataOutputStream(iOutByteBuf);
	}
	public int Size()
	{
		return iOutByteBuf.size();
	}
	public byte[] ToByteArray()
	{
		return iOutByteBuf.toByteArray();
	}
	/**
	 * Clears the bytes written so far; the same streams remain in use.
	 */
	public void Reset()
	{
		iOutByteBuf.reset();
	}
	
	public void Write(byte[] b) throws IOException
	{
		iOutBuf.write(b);
	}
	public void Write(byte[] b,int offset,int len) throws IOException
	{
		iOutBuf.write(b,offset,len);
	}	
	public void WriteLong(long value) throws IOException
	{
		iOutBuf.writeLong(value);
	}
	public  void WriteInt(int  value) throws IOException
	{
		// A value of 1 becomes 0x01000000 and is written as the bytes 01 00 00 00.
		int tmp = (value <<  24)| ( (value << 8) & 0x00FF0000) | ( (value >> 8) & 0x0000FF00) | ((value >> 24) & 0x000000FF);
		iOutBuf.writeInt(tmp);
	}
	public  void WriteUInt32(long  value) throws IOException
	{
		// Only the low 32 bits are kept, so a value such as 0xFFFFFFFFL is written as four FF
		// bytes.
		int tmp = (int) ((value <<  24 &0xFF000000)| ( (value << 8) & 0x00FF0000) | ( (value >> 8) & 0x0000FF00) | ((value >> 24) & 0x000000FF));
		iOutBuf.writeInt(tmp);
	}
	public void WriteShort(int  value)  throws IOException
	{
		int tmp = (value <<  8) & 0xFF00  | (value >> 8) & 0x00FF;
		iOutBuf.writeShort(tmp);
	}
	
	public void WriteChar(char value) throws IOException
	{
		int tmp = (value <<  8) & 0xFF00  | (value >> 8) & 0x00FF;
		iOutBuf.writeShort(tmp);
	}

	public void WriteStr(String value) throws IOException
	{
		int len =   value.length();
		WriteInt(len);
		for(int i = 0;i<len;i++)
		{
			WriteChar(value.charAt(i));
		}
		// Pads to an even char count, matching JMGSInputBuf.ReadStr.
		if ((len&1) != 0) {
			WriteChar((char) 0); //align
		}
	}
	public void WriteUTF8(String value) throws IOException
	{
		// Null is written as length -1 and the empty string as 0, which ReadUTF8 turns back into
		// null and "".
		if (value != null && value.length()>0) {
			byte[] buf = value.getBytes("UTF-8");
			WriteInt(buf.length);
			iOutBuf.write(buf);
		}
		else if (value != null) {
			WriteInt(0);
		}
		else  {
			WriteInt(-1);
		}
		
	}
	public void close()
	{
		try {
			iOutByteBuf.close();
			iOutBuf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
