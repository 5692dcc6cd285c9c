package com.zennobex.HyperJGX;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class JNIStream
{
	private int pos;
	private byte data[];
	
	/**
	 * @param new_url
	 */
	private JNIStream(String new_url)
	{
		this.pos = 0;
		this.data = null;
		
		if(new_url.startsWith("res://"))
		{
			Class<HyperJGX> cls = HyperJGX.class;
			String filepath = "/com/"+new_url.substring(6);
			InputStream is = cls.getResourceAsStream(filepath);
			
			if(is!=null)
			{
				try (is)
				{										
					byte buffer[] = new byte[256];
					int size;
					ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
					
					// The whole resource is read into memory, so later reads and seeks work on the
					// byte array only.
					while(true)
					{						
						size = is.read(buffer);
						if(size > 0)
							dataStream.write(buffer, 0, size);
						
						if(size < 0)
							break;
					}
					
					data = dataStream.toByteArray();
					
					dataStream.close();
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * @param new_url
	 * @param new_mode
	 * @return stream handle
	 */
	public static JNIStream open(String new_url, int new_mode)
	{
		return new JNIStream(new_url);
	}
	
	/**
	 * Close the stream
	 */
	public void close()
	{
		data = null;
	}

	/**
	 * Read from the stream
	 * @param new_len
	 * @return data
	 */
	public byte[] read(int new_len)
	{
		byte rb[];
		int len;
		
		if(data == null)
			rb = null;
		else
		{
			// Returns at most new_len bytes, fewer near the end; at or past the end, or before the
			// start, an empty array is returned.
			if(pos < 0 || pos > data.length)
				return new byte[0];
			len = data.length - pos;
			if(new_len<=len)
				len = new_len;
			
			rb = new byte[len];
			System.arraycopy(data, pos, rb, 0, len);
			pos += len;
		}
		
		return rb;
	}
	
	public int write(byte data[])
	{
		return 0;
	}
	
	/**
	 * Seek to a position
	 * @param new_offset
	 * @param new_mode
	 * @return always 0
	 */
	public int seek(int new_offset, int new_mode)
	{
		// Modes: 0 absolute, 1 relative to the current position, 2 relative to the end. Offsets
		// are not range-checked; a read at an invalid pos returns no bytes.
		switch(new_mode)
		{
		case 0:
			pos = new_offset;
			break;
			
		case 1:
			pos += new_offset;
			break;
			
		case 2:
			pos = (data==null?0:data.length) + new_offset;
			break;
		}
		
		return 0;
	}
	
	/**
	 * Get pos
	 * @return current position
	 */
	public int tell()
	{
		return pos;
	}
}
