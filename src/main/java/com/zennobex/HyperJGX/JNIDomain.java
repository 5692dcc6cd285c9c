/*
 * Keeps named sets of cookies, each saved to its own file in JNIFileLoader.cacheDir. The
 * constructor loads that file and drops expired entries, and setCookie changes memory and then
 * rewrites the whole file. getCookieURI joins the live non-local cookies into one percent-encoded
 * string. vDomains tracks the created domains, while deleteDomains removes every cookie file
 * regardless of that list.
 */
package com.zennobex.HyperJGX;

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
	// Reserved characters left unescaped when encoding a full URI
	private static final String URI_DECODE_RESERVED = ";/?:@&=+$,#";

	// name of the cookie file in the cache directory
	private String sFileName = "";

	/**
	 * iExpire is an absolute time in milliseconds, and iLocal cookies are left out of
	 * getCookieURI.
	 */
	public class Cookie
	{
		public String sKey;
		public String sVal;
		public long iExpire = 0;
		public boolean iLocal = false;

		/**
		 * Record layout is key, value, expiry and local flag; an empty key is a record with
		 * nothing after it and gets expiry 0, so loading drops it.
		 */
		public void read(DataInputStream buf)
		{
			try
			{
				sKey = buf.readUTF();
				if (sKey.length() <= 0)
				{
					sVal = null;
					iExpire = 0;
					iLocal = true;
				}
				else
				{
					sVal = buf.readUTF();
					iExpire = buf.readLong();
					iLocal = buf.readBoolean();
				}
			}
			catch (IOException e)
			{
				iExpire = 0;
				e.printStackTrace();
			}
		}

		public void write(DataOutputStream buf)
		{
			try
			{
				// A null key or value is written as the empty-key record, which read treats as
				// expired.
				if (sVal != null && sKey != null)
				{
					buf.writeUTF(sKey);
					buf.writeUTF(sVal);
					buf.writeLong(iExpire);
					buf.writeBoolean(iLocal);
				}
				else
					buf.writeUTF("");
			}
			catch (IOException e)
			{
				iExpire = 0;
				e.printStackTrace();
			}
		}
	};

	private Hashtable<String, Cookie> htCookies = new Hashtable<String, Cookie>();

	static private Vector<JNIDomain> vDomains = new Vector<JNIDomain>();

	static public void initDomain()
	{
		vDomains.removeAllElements();
	}

	static public void deleteDomains()
	{
		File[] files = JNIFileLoader.cacheDir.listFiles();
		if (files != null)
		{
			for (int i = 0; i < files.length; i++)
			{
				try
				{
					if (files[i].getName().startsWith("cookie_"))
					{
						files[i].delete();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	static public JNIDomain createDomain(String name)
	{
		JNIDomain domain = new JNIDomain(name);
		vDomains.addElement(domain);
		return domain;
	}

	static public void releaseDomain(JNIDomain domain)
	{
		vDomains.removeElement(domain);
	}

	public JNIDomain(String name)
	{
		File dmfile = null;
		FileInputStream file = null;
		DataInputStream data = null;

		try
		{
			// The file name comes from the domain name through SHACode.getCode, so the same name
			// reopens the same file.
			sFileName = "cookie_" + SHACode.getCode(name) + ".ck";
			dmfile = new File(JNIFileLoader.cacheDir, sFileName);
			if (!dmfile.canRead())
				dmfile = null;
		}
		catch (Exception e)
		{
			dmfile = null;
		}

		if (dmfile != null)
		{
			try
			{
				file = new FileInputStream(dmfile);
				data = new DataInputStream(file);
			}
			catch (Exception e)
			{
				try
				{
					if (file != null)
						file.close();
					if (data != null)
						data.close();
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}
		}

		if (data != null)
		{
			long curtime = System.currentTimeMillis();

			try
			{
				int n = data.readInt();
				Cookie cookie;
				for (int idx = 0; idx < n; idx++)
				{
					cookie = new Cookie();
					cookie.read(data);
					if (cookie.iExpire > curtime)
						htCookies.put(cookie.sKey, cookie);
				}

				data.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				try { data.close(); } catch (Exception e1) {}
			}
		}
	}

	public void saveCookie()
	{
		File dmfile = null;
		DataOutputStream data = null;

		try
		{
			dmfile = new File(JNIFileLoader.cacheDir, sFileName);
			if (dmfile != null)
				data = new DataOutputStream(new FileOutputStream(dmfile));
		}
		catch (Exception e)
		{
			return;
		}

		Enumeration<String> keys = htCookies.keys();
		int n = 0;
		while (keys.hasMoreElements())
		{
			keys.nextElement();
			n++;
		}

		// With no cookies, nothing is written, but opening the FileOutputStream has already
		// emptied the file; the next load then fails at readInt and starts with no cookies.
		if (n > 0)
		{
			try
			{
				data.writeInt(n);
				keys = htCookies.keys();
				while (keys.hasMoreElements())
				{
					String key = keys.nextElement();
					Cookie ck = htCookies.get(key);
					ck.write(data);
				}

				data.close();
			}
			catch (Exception e)
			{
				if (data != null)
					try
					{
						data.close();
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
					}
				e.printStackTrace();
			}
		}
		else
			try { data.close(); } catch (IOException e) {}
	}

	public String getCookie(String key)
	{
		Cookie ck;
		ck = htCookies.get(key);
		if (ck != null && ck.iExpire > System.currentTimeMillis())
		{
			return ck.sVal;
		}
		else
			return "";
	}

	public void setCookie(String key, String val, long expire, boolean local)
	{
		Cookie ck;
		ck = htCookies.get(key);
		if (ck != null)
		{
			ck.sVal = val;
			// expire is a duration added to the current time, so 60000 keeps the cookie for one
			// minute.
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

	public void clearCookies()
	{
		// Only memory is cleared; the file keeps the old cookies until the next saveCookie.
		htCookies.clear();
	}

	public String getCookieURI(String mk)
	{
		Cookie ck;
		long cur = System.currentTimeMillis();
		Enumeration<Cookie> e = htCookies.elements();

		StringBuffer tmp = new StringBuffer();

		while (e.hasMoreElements())
		{
			ck = (Cookie) e.nextElement();
			if (ck.sVal != null && ck.sVal.length() > 0 && ck.iExpire > cur && ck.iLocal == false)
			{
				tmp.append(ck.sKey);
				tmp.append("=");
				tmp.append(encode(ck.sVal, false));
				// Each pair is followed by mk, so with mk ";" the cookies a=1 and b="x y" give
				// "a=1;b=x%20y;" before trimming, in Hashtable order.
				tmp.append(mk);
			}
		}

		if (tmp.length() > 1)
		{
			// Removes exactly one trailing character, which is the last separator when mk is one
			// character long.
			tmp.deleteCharAt(tmp.length() - 1);
		}

		return tmp.toString();
	}

	/**
	 * Percent-encodes input as UTF-8, keeping the characters that encodeUnescaped allows. Nothing
	 * is allocated until the first character that needs escaping; the buffer is then seeded with
	 * the prefix before it. If nothing needs escaping, input is returned unchanged.
	 */
	private static String encode(String input, boolean fullUri)
	{
		byte[] utf8buf = null;
		StringBuffer sb = null;
		int length = input.length();

		for (int k = 0; k != length; k++)
		{
			char ch = input.charAt(k);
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
					sb.append(input);
					sb.setLength(k);
					utf8buf = new byte[6];
				}
				int c;
				// a high surrogate is combined with the following char into one code point
				if (ch >= '\uD800' && ch <= '\uDBFF')
				{
					k++;
					char low = input.charAt(k);
					// Joins a surrogate pair into one code point, so D83D DE00 gives 0x1F600.
					c = ((ch - 0xD800) << 10) + (low - 0xDC00) + 0x10000;
				}
				else
				{
					c = ch;
				}

				int n = oneUcs4ToUtf8Char(utf8buf, c);

				for (int j = 0; j < n; j++)
				{
					int value = utf8buf[j];
					value &= 0xFF;
					sb.append('%');
					sb.append(toHexChar(value >>> 4));
					sb.append(toHexChar(value & 0xF));
				}
			}
		}
		return (sb == null) ? input : sb.toString();
	}

	/**
	 * Decides whether a character can be left unescaped.
	 */
	private static boolean encodeUnescaped(char c, boolean fullUri)
	{
		if (('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z') || ('0' <= c && c <= '9'))
		{
			return true;
		}
		if ("-_.!~*'()".indexOf(c) >= 0)
		{ // plain mark character
			return true;
		}
		if (fullUri)
		{
			return URI_DECODE_RESERVED.indexOf(c) >= 0;
		}
		return false;
	}

	/**
	 * Writes the UTF-8 bytes of one code point into utf8Buffer and returns their count. Past 7
	 * bits, two bytes cover 11 bits, and each further 5 bits adds a byte. For 0xE9, the loop
	 * writes continuation byte 0xA9 and leaves 3, and the lead byte is 0x100-0x40+3 = 0xC3.
	 */
	private static int oneUcs4ToUtf8Char(byte[] utf8Buffer, int ucs4Char)
	{
		int utf8Length = 1;

		// Figure out how many bytes we need
		if ((ucs4Char & 0xffffff80) != 0)
		{
			int aux = ucs4Char >>> 11;
			utf8Length = 2;
			while (aux != 0)
			{
				aux >>>= 5;
				utf8Length++;
			}
			int i = utf8Length;
			while (--i > 0)
			{
				utf8Buffer[i] = (byte) ((ucs4Char & 0x3f) | 0x80);
				ucs4Char >>>= 6;
			}
			utf8Buffer[0] = (byte) (0x100 - (1 << (8 - utf8Length)) + ucs4Char);
		}
		else
		{
			utf8Buffer[0] = (byte) ucs4Char;
		}
		return utf8Length;
	}

	/**
	 * Digits are lowercase hex, so 0xC3 becomes "c3" and é encodes as %c3%a9.
	 */
	private static char toHexChar(int i)
	{
		if (i < 10)
		{
			return (char) (i + '0');
		}
		return (char) (i - 10 + 'a');
	}
}
