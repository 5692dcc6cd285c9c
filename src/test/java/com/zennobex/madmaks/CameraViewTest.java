/*
 * Runs takePhoto through EngineCall; take finds the CameraView in the newest dialog and drives its
 * surface callbacks by hand, and capture clicks the dialog's Capture button. The JpegCamera shadow
 * refuses takePicture outside a live preview, so a capture can only succeed after surfaceCreated
 * without a later surfaceDestroyed. A saved picture returns 1, and the tested closes without a
 * capture return 0.
 */
package com.zennobex.madmaks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import com.zennobex.EngineCall;
import com.zennobex.Host;
import java.io.ByteArrayOutputStream;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/** takePhoto, called as the engine calls it, saves what the camera took; other closes save nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CameraViewTest.JpegCamera.class, EngineCall.AndroidShowDialog.class })
public class CameraViewTest
{
	/** A camera that, as a device's, takes pictures only while previewing, and gives a real JPEG. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera
	{
		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback r, Camera.PictureCallback jpeg)
		{
			// Not previewing, or a released camera, throws, so a capture after the surface is gone
			// cannot produce a picture.
			if (!isPreviewing() || isReleased())
				throw new RuntimeException("not previewing");
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			// An 8 by 8 bitmap compressed at quality 90 gives real JPEG bytes, passed only to the
			// jpeg callback; the test later decodes the saved file to a width of 8.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
			jpeg.onPictureTaken(o.toByteArray(), null);
		}
	}

	/** takePhoto into out; the preview's surface is created, then destroyed if asked. */
	static EngineCall<Integer> take(File out, boolean destroyed) throws Exception
	{
		EngineCall<Integer> f = EngineCall.start(() -> HyperJGX.takePhoto(out.getPath()));
		CameraView v = (CameraView)ShadowDialog.getLatestDialog().findViewById(R.id.CameraView);
		// Each registered callback gets surfaceCreated, and with destroyed set, surfaceDestroyed
		// right after, leaving no preview running.
		for (SurfaceHolder.Callback cb : shadowOf(v).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(v.getHolder());
			if (destroyed) cb.surfaceDestroyed(v.getHolder());
		}
		return f;
	}

	static void capture()
	{
		ShadowDialog.getLatestDialog().findViewById(R.id.Capture).performClick();
	}

	@Test
	public void captureSavesJpeg() throws Exception
	{
		ActivityController<HyperJGX> c = Host.game();
		File out = File.createTempFile("photo", ".jpg");
		EngineCall<Integer> f = take(out, false);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		capture();
		assertEquals(1, (int)f.end());
		assertEquals(8, BitmapFactory.decodeFile(out.getPath()).getWidth());
		Host.end(c);
	}

	@Test
	public void closeWithoutCaptureReturnsZero() throws Exception
	{
		ActivityController<HyperJGX> c = Host.game();
		File out = File.createTempFile("photo", ".jpg");
		EngineCall<Integer> f = take(out, false);
		capture();
		assertEquals(1, (int)f.end());
		out.delete();
		// once the preview's surface is gone Capture does nothing; then the back key closes
		f = take(out, true);
		capture();
		// Idling the main looper runs any work the Capture click posted before the dialog is
		// checked as still showing.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.cancel();
		assertEquals(0, (int)f.end());
		f = take(out, false);
		d.findViewById(R.id.Cancel).performClick();
		assertEquals(0, (int)f.end());
		// Neither close that returned 0 recreated the file deleted above.
		assertFalse(out.exists());
		Host.end(c);
	}
}
