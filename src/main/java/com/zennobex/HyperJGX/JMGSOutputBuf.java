/*
 * Builds a little-endian byte array in memory for JMGSInputBuf to read back. Each Write method
 * byte-swaps before DataOutputStream writes big-endian, so the net byte order is little-endian,
 * while WriteLong is left big-endian. Reset empties the buffer for reuse, and ToByteArray returns
 * what has been written so far.
 */
package com.zennobex.HyperJGX;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class JMGSOutputBuf {

	private ByteArrayOutputStream iOutByteBuf = null;
	private DataOutputStream iOutBuf = null;

	public JMGSOutputBuf() {
		iOutByteBuf = new ByteArrayOutputStream();
		iOutBuf = new DataOutputStream(iOutByteBuf);
	}
	
	public int Size() {
		return iOutByteBuf.size();
	}

	public byte[] ToByteArray() {
		return iOutByteBuf.toByteArray();
	}

	public void Reset() {
		iOutByteBuf.reset();
	}

	public void Write(byte[] buf) throws IOException {
		iOutBuf.write(buf);
	}

	public void Write(byte[] buf, int off, int len) throws IOException {
		iOutBuf.write(buf, off, len);
	}
	
	public void WriteLong(long Value) throws IOException {
		iOutBuf.writeLong(Value);
	}
	
	public void WriteInt(int Value) throws IOException {
		// Writing 1 produces the bytes 01 00 00 00.
		Value = (Value << 24 & 0xff000000) | (Value << 8 & 0x00ff0000) | (Value >> 8 & 0x0000ff00) | (Value >> 24  & 0x000000ff);
		iOutBuf.writeInt(Value);
	}
	
	public void WriteUInt32(long Value) throws IOException
	{
		// Only the low 32 bits are kept, so values from 0 to 4294967295 fit and ReadUInt32
		// restores them.
		int iValue = (int) (((Value << 24 & 0xFF000000L) | (Value << 8 & 0x00FF0000L) | (Value >> 8 & 0x0000FF00L) | (Value >> 24  & 0x000000FFL)));
		iOutBuf.writeInt(iValue);
	}
	
	public void WriteShort(int Value) throws IOException 
	{
		Value = (Value << 8 & 0xff00) | (Value >> 8 & 0x00ff);
		// Only the low 16 bits are swapped and written, so 0x1234 becomes the bytes 34 12.
		iOutBuf.writeShort(Value);
	}
	
	public void WriteChar(char Value) throws IOException 
	{
		Value = (char) ((Value << 8 & 0xff00) | (Value >> 8 & 0x00ff) );
		iOutBuf.writeShort(Value);
	}
	
	public void WriteStr(String Value) throws IOException 
	{
		int iLen = Value.length();
		WriteInt(iLen);
		for (int i = 0; i < iLen; ++i) {
			WriteChar(Value.charAt(i));
		}

		// Pad odd lengths to a whole word
		if ((iLen & 0x0001) != 0) {
			WriteChar((char) 0);
		}
	}
	
	public void WriteUTF8(String Value) throws IOException {
		// Length -1 marks null and 0 marks an empty string, which ReadUTF8 maps back to null and
		// to an empty string.
		if( Value!=null && Value.length()>0 )
		{
			byte[] utf8Bytes = Value.getBytes("UTF-8"); 
			WriteInt(utf8Bytes.length);
			iOutBuf.write(utf8Bytes);
		}
		else if( Value!=null )
		{
			WriteInt(0);
		}
		else{
			WriteInt(-1);
		}
	}

	public void close() {
		try {
			iOutByteBuf.close();
			iOutBuf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
