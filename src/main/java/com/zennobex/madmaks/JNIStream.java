package com.zennobex.madmaks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JNIStream {
	private int pos=0;
	private byte[] data=null;
	
	private JNIStream(String path) {
		System.out.println("open stream,path:"+path);
		if (path.startsWith("res://"))
		{
		    Class<HyperJGX> c = HyperJGX.class;
		    String filepath="/com/"+path.substring(6);
			InputStream is = c.getResourceAsStream(filepath);
			if (is!=null)
			{
				try(is){
					byte[] buf=new byte[256];
					ByteArrayOutputStream stream=new ByteArrayOutputStream();
					int len;
					do
					{
						len=is.read(buf);
						if (len>0)
							stream.write(buf,0,len);
					}while(len>=0);
					data=stream.toByteArray();
					stream.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		else
		{
			File file=new File(path);
			// A missing or unreadable file leaves the data null.
			if (file.exists() && file.canRead())
			{
				int len=(int)file.length();
				data=new byte[len];
				try (FileInputStream fis=new FileInputStream(file)) {
					fis.read(data);
				} catch (Exception e) {
                    data=null;
					e.printStackTrace();
				}
				
			}
		}
	}
	
	public static Object open(String path, int mode)
	{
		return new JNIStream(path);
	}
	
	public void close()
	{
		// Dropping the data makes every later read return null.
		data=null;
	}
	
	public byte[] read(int len)
	{
		if (data==null)
			return null;
		else
		{
			// Past the end or before the start, nothing is read.
			if (pos<0 || pos>data.length)
				return new byte[0];
			// The length is clipped to what remains: with 10 bytes at position 8, read(5) gives 2
			// bytes and moves to 10, and a further read gives an empty array.
			int reallen=data.length-pos;
			if (len>reallen)
				len=reallen;
			byte[] buf=new byte[len];
			System.arraycopy(data, pos, buf, 0, len);
			pos+=len;
			return buf;
		}
	}
	
	public int write(byte[] data)
	{
		return 0;
	}
	
	/**
	 * Modes follow 0 = set, 1 = current, 2 = end: the offset counts from the start, the current
	 * position or the end, and the result is always 0.
	 */
	public int seek(int offset,int mode)
	{
		// Any other mode leaves the position unchanged; no range check is made here, read handles
		// it.
		switch(mode)
		{
		case 0:
			this.pos=offset;
			break;
		case 1:
			this.pos+=offset;
			break;
		case 2:
			this.pos=(data==null ? 0 : data.length)+offset;
			break;
		}
		return 0;
	}
	
	public int tell()
	{
		return pos;
	}
}
