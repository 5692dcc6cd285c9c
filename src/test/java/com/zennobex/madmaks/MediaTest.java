/*
 * Drives the 2D graphics bridge through its shared static buffers, as the engine does: image bytes
 * go into aImageFileData, and text goes into aTextChars with iTextLen. Results are read back from
 * the iImage and iText fields and arrays. Line breaking is checked through buildLines offsets, and
 * JNIStream through its read, seek and tell.
 */
package com.zennobex.madmaks;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import com.zennobex.Host;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 2D images, text and line wrapping, and streams, as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest
{
	static int load(Bitmap b)
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// A null bitmap becomes the single byte 7, which is not an image, so loadImage is expected
		// to return -1.
		if (b != null) b.compress(Bitmap.CompressFormat.PNG, 100, o);
		else o.write(7);
		// fillImageFileData gets the byte count before the bytes are copied into aImageFileData.
		JNIGraph2D.fillImageFileData(o.size());
		System.arraycopy(o.toByteArray(), 0, JNIGraph2D.aImageFileData, 0, o.size());
		return JNIGraph2D.loadImage();
	}

	static int width(String s)
	{
		s.getChars(0, s.length(), JNIGraph2D.aTextChars, 0);
		JNIGraph2D.iTextLen = s.length();
		return JNIGraph2D.getTextWidth(16);
	}

	@Test
	public void imagesAndText()
	{
		Host.end(Host.game());
		// A 3×2 image with one fully transparent pixel (0). Pitch 12 is 3 pixels × 4 bytes, and
		// the alpha flag is expected to be 1.
		int[] px = {0xffff0000, 0, 0xff00ff00, 0xff0000ff, -1, 0xff000000};
		Bitmap b = Bitmap.createBitmap(px, 3, 2, Bitmap.Config.ARGB_8888);
		assertEquals(0, load(b));
		assertEquals(3, JNIGraph2D.iImageWidth);
		assertEquals(2, JNIGraph2D.iImageHeight);
		assertEquals(12, JNIGraph2D.iImagePitch);
		assertEquals(1, JNIGraph2D.iImageAlpha);
		assertArrayEquals(px, JNIGraph2D.aImageData);
		b = b.copy(Bitmap.Config.ARGB_8888, true);
		// The transparent pixel becomes opaque black, in both the bitmap and the expected array,
		// and the bitmap is marked as having no alpha, so the flag must drop to 0.
		b.setPixel(1, 0, px[1] = 0xff000000);
		b.setHasAlpha(false);
		assertEquals(0, load(b));
		assertEquals(0, JNIGraph2D.iImageAlpha);
		assertArrayEquals(px, JNIGraph2D.aImageData);
		assertEquals(-1, load(null));

		int w = width("Hi");
		assertTrue(w > 0);
		JNIGraph2D.drawText(16);
		assertTrue(JNIGraph2D.iTextWidth >= w && JNIGraph2D.iTextHeight > 0);
		// The text pitch is 256 whatever the text's width.
		assertEquals(256, JNIGraph2D.iTextPitch);
		int lit = 0;
		// -1 is 0xffffffff, so this counts fully opaque white pixels, which shows that something
		// was drawn.
		for (int p : JNIGraph2D.aTextData) if (p == -1) lit++;
		assertTrue(lit > 0);
	}

	@Test
	public void buildLinesWrapsAtWidthAndNewlines()
	{
		// w is one pixel wider than "aaa bbb", so that text fits but adding "ccc" does not. Each
		// offset marks the end of a line; for example, 8 falls just past "aaa bbb ".
		int w = width("aaa bbb") + 1;
		assertArrayEquals(new int[] {8, 11}, JNIGraph2D.buildLines("aaa bbb ccc", w, 16, 0));
		assertArrayEquals(new int[] {8, 12, 16, 18}, JNIGraph2D.buildLines("aaa bbb ccc\ndd\n\nee", w, 16, 0));
		// A word wider than the line is cut at the last char that still fits.
		String t = "abcdefghijklmnop";
		int[] r = JNIGraph2D.buildLines(t, w, 16, 0);
		assertEquals(16, r[r.length - 1]);
		// Every piece must fit in w. Except for the last piece, one more character must make it
		// too wide.
		for (int k = 0, s = 0; k < r.length; s = r[k++]) {
			assertTrue(width(t.substring(s, r[k])) <= w);
			assertTrue(k == r.length - 1 || width(t.substring(s, r[k] + 1)) > w);
		}
	}

	@Test
	public void streamsReadSeekAndTell() throws Exception
	{
		// The offsets below show that the resource holds "0123456789". Whence 0 counts from the
		// start, 1 from the current position and 2 from the end.
		JNIStream s = (JNIStream) JNIStream.open("res://media/s.txt", 0);
		assertArrayEquals("0123".getBytes(), s.read(4));
		s.seek(2, 1);
		// After reading 4 bytes the position is 4, and seeking 2 from there gives 6. read(9) then
		// returns only the 4 bytes left.
		assertEquals(6, s.tell());
		assertArrayEquals("6789".getBytes(), s.read(9));
		s.seek(1, 0);
		assertArrayEquals("12".getBytes(), s.read(2));
		s.seek(3, 2);
		// Seeking 3 past the end of 10 bytes gives 13, and a read there returns an empty array.
		assertEquals(13, s.tell());
		assertEquals(0, s.read(1).length);
		File f = File.createTempFile("str", ".txt");
		Files.write(f.toPath(), "abc".getBytes());
		assertArrayEquals("abc".getBytes(), ((JNIStream) JNIStream.open(f.getPath(), 0)).read(5));
		f.delete();
		// For a missing resource or a deleted file, open still returns a stream, but its first
		// read gives null.
		assertNull(((JNIStream) JNIStream.open("res://media/none", 0)).read(1));
		assertNull(((JNIStream) JNIStream.open(f.getPath(), 0)).read(1));
	}
}
