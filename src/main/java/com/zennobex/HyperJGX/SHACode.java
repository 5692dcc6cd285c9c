/*
 * A 64-bit code for a text: the first 8 bytes (big-endian) of the SHA-1 digest of its UTF-8
 * bytes, so the same text always gives the same code. JNIDomain names cookie files with it and
 * JNIFileLoader keeps it in FileStub.iSHACode.
 */
package com.zennobex.HyperJGX;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHACode
{
	public static long getCode(String text)
	{
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1.
			throw new IllegalStateException(e);
		}
		long code = 0;
		for (int i = 0; i < 8; i++)
			code = (code << 8) | (digest[i] & 0xff);
		return code;
	}
}
