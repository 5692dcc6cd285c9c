/*
 * Reads little-endian values from a byte array, mirroring JMGSOutputBuf. SetBuf must be called
 * before any read, and each method byte-swaps what DataInputStream reads big-endian, except
 * ReadLong.
 */
package com.zennobex.HyperJGX;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class JMGSInputBuf {

	ByteArrayInputStream	iByteBuf 	= null;
	DataInputStream			iInBuf 		= null;

	public JMGSInputBuf() {
		iByteBuf 	= null;
		iInBuf 		= null;
	}
	
	public void SetBuf(byte[] pData)
	{
		iByteBuf = new ByteArrayInputStream(pData);
		iInBuf = new DataInputStream(iByteBuf);
	}
	
	public void Reset() throws IOException
	{
		// With no mark set, this rewinds to the start of the array given to SetBuf.
		iInBuf.reset();
	}

	public int ReadByte() throws IOException {
		return iInBuf.read();
	}

	public void ReadData(byte[] pData) throws IOException
	{
		iInBuf.read(pData);
	}

	public int ReadInt() throws IOException 
	{
		
		int Value = iInBuf.readInt();
		// Swaps the four bytes, so stream bytes 01 00 00 00 give 1.
		Value = (Value << 24 & 0xff000000) | (Value << 8 & 0x00ff0000) | (Value >> 8 & 0x0000ff00) | (Value >> 24  & 0x000000ff);
		return Value;
	}
	
	public long ReadUInt32() throws IOException
	{
		long Value = iInBuf.readInt();
		// Widening sign-extends, and the masks keep only the low 32 bits, so bytes FF FF FF FF
		// give 4294967295 rather than -1.
		Value = (Value << 24 & 0xff000000L) | (Value << 8 & 0x00ff0000L) | (Value >> 8 & 0x0000ff00L) | (Value >> 24 & 0x000000ffL);
		return Value;
	}

	public long ReadLong() throws IOException 
	{
		return iInBuf.readLong();
	}
	
	public int ReadChar() throws IOException 
	{
		int Value = iInBuf.readChar();
		Value = (Value << 8 & 0xff00) | (Value >> 8 & 0x0000ff);
		return Value;
	}

	public short ReadShort() throws IOException 
	{
		short Value = iInBuf.readShort();
		// The masks strip sign extension and the short cast restores the sign, so bytes FE FF give
		// -2.
		Value = (short) ((Value << 8 & 0xff00) | (Value >> 8 & 0x00ff));
		return Value;
	}
	
	public String ReadStr() throws IOException 
	{
		// Layout: little-endian length, that many two-byte chars, then one pad char when the
		// length is odd, so "abc" takes 4+6+2 bytes.
		int iLen = ReadInt();
		char[] Str = new char[iLen];
		for( int i = 0; i < iLen; i++ )
		{
			Str[i] = (char) ReadChar();
		}
		if ((iLen & 0x0001) != 0) {
			ReadChar();
		}
		
		return new String(Str);
	}
	
	public String ReadUTF8() throws IOException
	{
		int iLen = ReadInt();
		String sStr = null;
		// A negative length, which WriteUTF8 writes for null, returns null; zero returns an empty
		// string.
		if( iLen>0 ){
			byte[] utf8Bytes = new byte[iLen];
			
			iInBuf.read(utf8Bytes);
			
			sStr = new String(utf8Bytes, "UTF-8");
		}
		else if( iLen==0 ){
			sStr = "";
		}

		return sStr;
	}
	
	public void close() {
		try {
			iInBuf.close();
			iByteBuf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
