/*
 * Passes decoded images and rendered text to native code through static fields. For images, the
 * caller allocates aImageFileData with fillImageFileData, fills it, and calls loadImage, which
 * publishes the size, pitch, alpha flag and ARGB pixels. For text, the caller writes characters
 * into txtData and txtLen and then measures with getTextWidth or renders with drawText.
 * initFontCache must run before drawText, because it creates the bitmap, canvas and pixel buffer
 * that drawText uses.
 */
package com.zennobex.HyperJGX;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class JNIGraph2D {

	public static Paint oFont = new Paint();
	public static Bitmap fontImage = null;
	public static Canvas fontCanvas = null;
	/**
	 * Input buffer for text, holding up to 10240 characters; only the first txtLen are read.
	 */
	public static char[] txtData = new char[10240];
	public static int txtLen = 0;

	public static byte[] aImageFileData = null;
	public static int iImageWidth = 0;
	public static int iImageHeight = 0;
	public static int iImagePitch = 0;
	public static int iImageAlpha = 0;
	public static int[] aImageData = null;

	public static void fillImageFileData(int size) {
		aImageFileData = new byte[size];
	}

	public static int loadImage() {
		int ret = 0;

		// decodeByteArray returns null for data it cannot decode. The encoded bytes are released
		// on both paths.
		Bitmap img = BitmapFactory.decodeByteArray(aImageFileData, 0,
				aImageFileData.length);
		aImageFileData = null;

		if (img != null) {
			iImageWidth = img.getWidth();
			iImageHeight = img.getHeight();
			// Row length in bytes at 4 bytes per pixel, so a width of 100 gives 400.
			iImagePitch = iImageWidth << 2;
			iImageAlpha = (img.hasAlpha() ? 1 : 0);
			aImageData = new int[iImageWidth * iImageHeight];

			// Using the image width as the stride packs the rows with no gaps.
			img.getPixels(aImageData, 0, iImageWidth, 0, 0, iImageWidth,
					iImageHeight);
			ret = 0;
		} else {
			ret = -1;
		}

		return ret;
	}

	public static void releaseImageData() {
		aImageFileData = null;
		aImageData = null;
	}

	public static void initFontCache(int cx, int cy) {

		// The cache bitmap and the stub's pixel buffer of cx*cy ints are rebuilt only when the
		// requested size changes.
		if (fontImage == null || fontImage.getWidth() != cx
				|| fontImage.getHeight() != cy) {
			fontImage = Bitmap.createBitmap(cx, cy, Bitmap.Config.ARGB_8888);
			fontCanvas = new Canvas(fontImage);
			fontImage.eraseColor(0);
			txtStub.data = new int[cx * cy];
		}

		oFont.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
		oFont.setAntiAlias(true);
	}

	private static final Rect txtRct = new Rect();
	public static int getTextWidth(int fontSize) {

		String str = new String(JNIGraph2D.txtData, 0, JNIGraph2D.txtLen);
		oFont.setTextSize(fontSize);
		oFont.getTextBounds(str, 0, str.length(), txtRct);

		return (txtRct.width() >= 0 ? txtRct.width() : 0);
	}

	private static final ImageStub txtStub = new ImageStub();

	public static class ImageStub {
		public int w = 0;
		public int h = 0;
		public int pitch = 0;
		public int alpha = 0;
		public int[] data = null;
	}

	public static Object drawText(int size) {
		String str = new String(JNIGraph2D.txtData, 0, JNIGraph2D.txtLen);

		oFont.setTextSize(size);
		fontImage.eraseColor(0);

		oFont.getTextBounds(str, 0, txtLen, txtRct);
		oFont.setColor(0xFFFFFFFF);
		// Text is drawn at x 0 with the baseline at -ascent, so the glyph tops start near row 0.
		// The width is the right edge of the bounds, and the height adds the ascent's magnitude to
		// the bounds height.
		txtStub.w = txtRct.right;
		txtStub.h = (int)(txtRct.height() - oFont.ascent());

		fontCanvas.drawText(str, 0, -oFont.ascent(), oFont);
		// Rows are copied with the cache bitmap's width as stride. pitch therefore reports that
		// width in bytes: a 256-pixel cache gives 1024.
		if( txtStub.w > 0 )
			fontImage.getPixels(txtStub.data, 0, fontImage.getWidth(), 0, 0, txtStub.w, txtStub.h);
		txtStub.pitch = fontImage.getWidth() << 2;

		return txtStub;
	}

}
