package com.zennobex.HyperJGX;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import com.zennobex.Host;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shell's twins: text comes back in an ImageStub; streams and JNIFile read res:// and file://. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest
{
	@Test
	public void imagesAndText()
	{
		Host.endShell(Host.shell());
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// Builds a 1x2 image with an opaque white pixel (-1) and a fully transparent pixel (0).
		// PNG is lossless, so both values survive decoding exactly.
		Bitmap.createBitmap(new int[] {-1, 0}, 1, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		JNIGraph2D.aImageFileData = o.toByteArray();
		assertEquals(0, JNIGraph2D.loadImage());
		assertArrayEquals(new int[] {-1, 0}, JNIGraph2D.aImageData);
		// The pitch is 1 pixel wide times 4 bytes per ARGB_8888 pixel.
		assertEquals(4, JNIGraph2D.iImagePitch);
		JNIGraph2D.fillImageFileData(3);
		// After fillImageFileData(3) replaces the data, loadImage must fail with -1.
		assertEquals(-1, JNIGraph2D.loadImage());

		"Hi".getChars(0, 2, JNIGraph2D.txtData, 0);
		// txtLen sets how many chars of txtData count, here the two letters of "Hi".
		JNIGraph2D.txtLen = 2;
		int w = JNIGraph2D.getTextWidth(16);
		JNIGraph2D.ImageStub t = (JNIGraph2D.ImageStub) JNIGraph2D.drawText(16);
		assertTrue(w > 0 && t.w >= w && t.h > 0);
		assertEquals(256, t.pitch);
		int lit = 0;
		// Counts the opaque white pixels to show that the glyphs were actually drawn.
		for (int p : t.data) if (p == -1) lit++;
		assertTrue(lit > 0);
	}

	@Test
	public void streamsAndFiles() throws Exception
	{
		JNIStream s = JNIStream.open("res://media/s.txt", 0);
		// From offset 7, a read of 5 bytes gives only "789", because the file ends at 10. seek(-4,
		// 1) then moves from 10 back to 6, and at the end a read gives an empty array, not null.
		s.seek(7, 0);
		assertArrayEquals("789".getBytes(), s.read(5));
		s.seek(-4, 1);
		assertEquals(6, s.tell());
		s.seek(0, 2);
		assertEquals(0, s.read(2).length);
		assertNull(JNIStream.open("res://media/none", 0).read(1));

		// The query and fragment are dropped before the resource is looked up.
		JNIFile.FileStub r = (JNIFile.FileStub) JNIFile.readFileSync("res://media/s.txt?v=1#x");
		assertEquals(0, r.retCode);
		assertArrayEquals("0123456789".getBytes(), r.data);
		File f = File.createTempFile("str", ".txt");
		Files.write(f.toPath(), "abc".getBytes());
		r = (JNIFile.FileStub) JNIFile.readFileSync("file://" + f.getPath());
		assertEquals(0, r.retCode);
		assertArrayEquals("abc".getBytes(), r.data);
		f.delete();
		r = (JNIFile.FileStub) JNIFile.readFileSync("res://media/none");
		assertEquals(-1, r.retCode);
		assertNull(r.data);
		// The file was deleted, so reading it again gives null data.
		assertNull(((JNIFile.FileStub) JNIFile.readFileSync("file://" + f.getPath())).data);
	}
}
