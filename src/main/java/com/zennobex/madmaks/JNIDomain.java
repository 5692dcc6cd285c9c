/*
 * Keeps one domain's cookies in a Hashtable and mirrors them to a binary file in
 * JNIFileLoader.cacheDir. The constructor loads the file and drops expired entries. setCookie
 * changes the table and rewrites the file through saveCookie. getCookie and getCookieURI read the
 * table and filter on expiry. Cookie.read and Cookie.write share one record format.
 */
package com.zennobex.madmaks;

import com.zennobex.HyperJGX.SHACode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class JNIDomain
{
	/**
	 * iExpire is absolute epoch milliseconds; iLocal set to true keeps the cookie out of
	 * getCookieURI.
	 */
	public class Cookie
	{
		public String sKey;
		public String sVal;
		public long iExpire = 0;
		public boolean iLocal = false;
		
		/**
		 * An empty key marks a blank record with nothing after it. On an IOException iExpire
		 * becomes 0, so the loader's expiry check drops the record.
		 */
		public void read(DataInputStream in)
		{
			try
			{
				sKey = in.readUTF();
				if(sKey.length() <= 0)
				{
					sVal = null;
					iExpire = 0;
					iLocal = true;
				}
				else
				{
					sVal = in.readUTF();
					iExpire = in.readLong();
					iLocal = in.readBoolean();
				}
			}
			catch (IOException e)
			{
				iExpire = 0;
			}
		}
		
		public void write(DataOutputStream out)
		{
			try
			{
				// Without both a key and a value only the blank marker is written, so the record
				// count written ahead still matches the records.
				if(sVal != null && sKey != null)
				{
					out.writeUTF(sKey);
					out.writeUTF(sVal);
					out.writeLong(iExpire);
					out.writeBoolean(iLocal);
				}
				else
				{
					out.writeUTF("");
				}
			}
			catch (IOException e)
			{
				iExpire = 0;
			}
		}
	}
	
	private static Vector<JNIDomain> vDomains = new Vector<JNIDomain>();
	private String sFileName = "";
	private Hashtable<String, Cookie> htCookies = new Hashtable<String, Cookie>();
	
	/**
	 * A missing, unreadable or unopenable file leaves the domain with an empty table.
	 */
	public JNIDomain(String name)
	{
		DataInputStream data = null;
		FileInputStream file = null;
		File dmfile = null;
		boolean success = false;
		
		try
		{
			sFileName = "cookie_" + SHACode.getCode(name) + ".ck";
			dmfile = new File(JNIFileLoader.cacheDir, sFileName);
            if (!(dmfile.canRead()))
            {
            	dmfile = null;
            }
        }
        catch (Exception e)
        {
        	dmfile = null;
        }
		
		if(dmfile != null)
		{
			try
			{
				file = new FileInputStream(dmfile);
				data = new DataInputStream(file);
				success = true;
			}
			catch(Exception e)
			{
				try
				{
					if(file != null)
						file.close();
					if(success)
						data.close();
				}
				catch(Exception e2)
				{
				}
			}
		}
		
		// The layout is an int count followed by that many records. Only cookies that expire after
		// the load time are kept, and a read failure keeps the ones already loaded.
		if(data != null)
		{
			long curtime = System.currentTimeMillis();
			try
			{
				int n = data.readInt();
				for(int idx=0; idx<n; idx++)
				{
					Cookie cookie = new Cookie();
					cookie.read(data);
					if(cookie.iExpire > curtime)
						htCookies.put(cookie.sKey, cookie);
				}
				data.close();
			}
			catch(Exception e)
			{
				try { data.close(); } catch(Exception e2) {}
			}
		}
	}
	
	public static void initDomain()
	{
		vDomains.removeAllElements();
	}
	
	/**
	 * Tables already held in memory are untouched and are written back on their next setCookie.
	 */
	public static void deleteDomains()
	{
		File[] files = JNIFileLoader.cacheDir.listFiles();
		if(files != null)
		{
			for(int i=0; i<files.length; i++)
			{
				try
				{
					if(files[i].getName().startsWith("cookie_"))
						files[i].delete();
				}
				catch(Exception e)
				{
				}
			}
		}
	}
	
	public static Object createDomain(String name)
	{
		JNIDomain domain = new JNIDomain(name);
		vDomains.addElement(domain);
		return domain;
	}
	
	public static void releaseDomain(Object domain)
	{
		vDomains.removeElement(domain);
	}
	
	/**
	 * FileOutputStream truncates the file, so it is rewritten from scratch; an empty table writes
	 * no count at all.
	 */
	public void saveCookie()
	{
		DataOutputStream data = null;
		
		try
		{
			File dmfile = new File(JNIFileLoader.cacheDir, sFileName);
			if(dmfile != null)
			{
				data = new DataOutputStream(new FileOutputStream(dmfile));
			}
		}
		catch(Exception e)
		{
			return;
		}
		
		int n = 0;
		Enumeration<String> emu = htCookies.keys();
		while(emu.hasMoreElements())
		{
			emu.nextElement();
			n ++;
		}
		
		if(n > 0)
		{
			try
			{
				data.writeInt(n);
				emu = htCookies.keys();
				while(emu.hasMoreElements())
				{
					String key = emu.nextElement();
					Cookie ck = htCookies.get(key);
					ck.write(data);
				}
				data.close();
			}
			catch(Exception e)
			{
				try
				{
					if(data != null)
						data.close();
				}
				catch (IOException e1)
				{
				}
			}
		}
		else
			try { data.close(); } catch (IOException e) {}
	}
	
	public String getCookie(String key)
	{
		Cookie ck = htCookies.get(key);
		// An expired cookie reads as an empty string, just like a missing one.
		if(ck != null && ck.iExpire > System.currentTimeMillis())
			return ck.sVal;
		return "";
	}
	
	/**
	 * expire is a duration in milliseconds from now, and each call persists the whole table.
	 */
	public void setCookie(String key, String val, long expire, boolean local)
	{
		Cookie ck = htCookies.get(key);
		if(ck != null)
		{
			ck.sVal = val;
			ck.iExpire = System.currentTimeMillis() + expire;
			ck.iLocal = local;
			
			saveCookie();
		}
		else
		{
			ck = new Cookie();
			ck.sKey = key;
			ck.sVal = val;
			ck.iExpire = System.currentTimeMillis() + expire;
			ck.iLocal = local;
			
			htCookies.put(key, ck);
			
			saveCookie();
		}
	}
	
	/**
	 * Clears memory only; the file keeps the old cookies until the next saveCookie.
	 */
	public void clearCookies()
	{
		htCookies.clear();
	}
	
	/**
	 * Cookies a=1 and b="x y" with mk ";" give "a=1;b=x%20y;", which is trimmed to "a=1;b=x%20y".
	 * The order follows Hashtable enumeration.
	 */
	public String getCookieURI(String mk)
	{
		long cur = System.currentTimeMillis();
		Enumeration<Cookie> e = htCookies.elements();
		StringBuffer tmp = new StringBuffer();
		
		while(e.hasMoreElements())
		{
			Cookie ck = e.nextElement();
			if(ck.sVal != null && ck.sVal.length() > 0 && ck.iExpire > cur && ck.iLocal == false)
			{
				tmp.append(ck.sKey);
				tmp.append("=");
				tmp.append(encode(ck.sVal, false));
				tmp.append(mk);
			}
		}
		
		if(tmp.length() > 1)
			tmp.deleteCharAt(tmp.length() - 1);
		
		return tmp.toString();
	}
	
	 private static final String URI_DECODE_RESERVED = ";/?:@&=+$,#";

	/**
	 * The buffer is created only at the first character that needs escaping, and the prefix before
	 * it is copied in, so a string that needs no escapes is returned as is. Escapes are UTF-8
	 * bytes in lowercase hex.
	 */
	private static String encode(String str, boolean fullUri)
	{
		byte utf8buf[] = null;
		StringBuffer sb = null;
		int length = str.length();
		
		for (int k = 0; k != length; ++k)
		{
			char ch = str.charAt(k);
			if (encodeUnescaped(ch, fullUri))
			{
				if (sb != null)
				{
					sb.append(ch);
				}
			}
			else
			{
				if (sb == null)
				{
					sb = new StringBuffer(length + 3);
					sb.append(str);
					sb.setLength(k);
					utf8buf = new byte[6];
				}
				
				int ucs4 = ch;
				// A high surrogate is joined with the next char into one code point.
				if (0xD800 <= ch && ch <= 0xDBFF)
				{
					// Surrogate pair
					int high = ch;
					++k;
					int low = str.charAt(k);
					ucs4 = ((high - 0xD800) << 10) + (low - 0xDC00) + 0x10000;
				}
				
				// Convert UCS-4 into UTF-8
				int utf8Length = oneUcs4ToUtf8Char(utf8buf, ucs4);
				
				for (int j = 0; j < utf8Length; ++j)
				{
					int utf8ch = 0xFF & utf8buf[j];
					sb.append('%');
					sb.append(toHexChar(utf8ch >>> 4));
					sb.append(toHexChar(utf8ch & 0xf));
				}
			}
		}
		return (sb == null) ? str : sb.toString();
	}
	
	private static boolean encodeUnescaped(char c, boolean fullUri)
	{
		if ('A' <= c && c <= 'Z')
		{
			return true;
		}
		if ('a' <= c && c <= 'z')
		{
			return true;
		}
		if ('0' <= c && c <= '9')
		{
			return true;
		}
		
		if ("-_.!~*'()".indexOf(c) >= 0)
		{
			return true;
		}
		if (fullUri)
		{
			return URI_DECODE_RESERVED.indexOf(c)>=0;
		}
		return false;
	}
	
	/**
	 * Above 0x7F the length starts at 2 and grows by one for each further 5 bits past bit 11. For
	 * 0xE9 the length is 2, the trail byte is (0x29|0x80)=0xA9 and the lead byte is 0xC0+3=0xC3.
	 */
	private static int oneUcs4ToUtf8Char(byte[] utf8Buffer, int ucs4Char)
	{
		int utf8Length = 1;

		if ((ucs4Char &  ~0x7F) == 0)
			utf8Buffer[0] = (byte)ucs4Char;
		else
		{
			int i;
			int a = ucs4Char >>> 11;
			utf8Length = 2;
			while (a != 0)
			{
				a >>>= 5;
				utf8Length++;
			}
			i = utf8Length;
			while (--i > 0)
			{
				utf8Buffer[i] = (byte)((ucs4Char & 0x3F) | 0x80);
				ucs4Char >>>= 6;
			}
			utf8Buffer[0] = (byte)((0x100 - (1 << (8-utf8Length))) +
						ucs4Char);
		}
		return utf8Length;
	}

	private static char toHexChar(int i)
	{
		if (i < 10)
		{
			return (char)(i + '0');
		}
		return (char)((i - 10) + 'a');
	}
}
