/*
 * Text helpers for JNIFileLoader: the cache file name of a URL and a file name's extension.
 */
package com.zennobex.HyperJGX;

public class TextKit
{
	// Longer names keep their first and last NAME_KEEP characters, well under the usual
	// 255-byte limit on a file name.
	private static final int NAME_KEEP = 100;

	/*
	 * The cache file name for a URL (the loader puts it in one of the "00".."31" folders). With
	 * an app cache the name is the mapped app cache name, '+', then the mapped URL; without one,
	 * just the mapped URL. The mapping goes character by character: ASCII letters, digits, '.',
	 * '-', '_' and '*' stay, every other character becomes '_' (so the mapping never makes '+'
	 * or '/'). A mask keeps its '*', and the parts of a mask on either side of a '*' map to the
	 * start and end of the names of the URLs it covers. A leading '.' becomes '_' so the name is
	 * never "." or "..", and an empty name becomes "_". Different URLs may share a name; the
	 * loader checks the URL stored in the file.
	 */
	public static String getURLCacheName(String url, String appCache)
	{
		StringBuilder sb = new StringBuilder();
		if (appCache != null)
			mapName(sb, appCache).append('+');
		mapName(sb, url);
		if (sb.length() == 0)
			sb.append('_');
		else if (sb.charAt(0) == '.')
			sb.setCharAt(0, '_');
		if (sb.length() > 2 * NAME_KEEP)
			sb.delete(NAME_KEEP, sb.length() - NAME_KEEP);
		return sb.toString();
	}

	private static StringBuilder mapName(StringBuilder sb, String text)
	{
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			boolean keep = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '.' || c == '-' || c == '_' || c == '*';
			sb.append(keep ? c : '_');
		}
		return sb;
	}

	// The extension of the file a name or URL ends in: what follows the last '.' after the last
	// '/', or "" when there is none.
	public static String getFileExt(String name)
	{
		int pos = name.lastIndexOf('.');
		if (pos < 0 || pos < name.lastIndexOf('/'))
			return "";
		return name.substring(pos + 1);
	}
}
