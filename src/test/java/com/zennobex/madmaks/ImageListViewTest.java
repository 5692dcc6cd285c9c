/*
 * Runs openFile the way the engine calls it and works its list dialog. pick writes pictures under
 * the DCIM folder, opens the list, taps a cell and checks the returned path. The second test
 * closes the list with its negative button and by cancel, and expects null each time.
 */
package com.zennobex.madmaks;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import com.zennobex.EngineCall;
import com.zennobex.Host;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** openFile, called as the engine calls it, lists the camera folder's pictures and returns the tapped one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineCall.AndroidShowDialog.class)
public class ImageListViewTest
{
	/** Places the camera folder's pictures, then opens the list and taps its second cell. */
	static void pick() throws Exception
	{
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		// One file at the folder's top, one in a subfolder with an upper-case extension, and a
		// text file; all hold the same 400 by 400 PNG data.
		for (String name : new String[] { "b.jpg", "Camera/a.PNG", "notes.txt" }) {
			File f = new File(dcim, name);
			f.getParentFile().mkdirs();
			FileOutputStream o = new FileOutputStream(f);
			Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, o);
			o.close();
		}
		EngineCall<String> f = EngineCall.start(() -> HyperJGX.openFile("Open"));
		ImageListView v = (ImageListView)ShadowDialog.getLatestDialog().findViewById(R.id.ImageListView);
		// Two cells for three files: the text file is left out.
		assertEquals(2, v.getCount());
		ImageView cell = (ImageView)v.getChildAt(1);
		// The 400-pixel picture is shown as a 100-pixel-wide thumbnail.
		assertEquals(100, ((BitmapDrawable)cell.getDrawable()).getBitmap().getWidth());
		v.performItemClick(cell, 1, 1);
		// The second cell is b.jpg, and tapping it returns its full path.
		assertEquals(new File(dcim, "b.jpg").getPath(), f.end());
	}

	@Test
	public void tapReturnsPicture() throws Exception
	{
		ActivityController<HyperJGX> c = Host.game();
		pick();
		Host.end(c);
	}

	@Test
	public void closeWithoutPickReturnsNull() throws Exception
	{
		ActivityController<HyperJGX> c = Host.game();
		pick();
		EngineCall<String> f = EngineCall.start(() -> HyperJGX.openFile("Open"));
		AlertDialog d = (AlertDialog)ShadowDialog.getLatestDialog();
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertNull(f.end());
		pick();
		f = EngineCall.start(() -> HyperJGX.openFile("Open"));
		d.cancel();
		assertNull(f.end());
		Host.end(c);
	}
}
