package com.zennobex;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Start example, not a test: plays the host for each Activity. It starts the Activity, then does
 * what the GL thread would (a surface change and a few frames), presses one key, makes one touch,
 * and pauses and destroys the Activity. The stand-in engine prints each call that reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void game()
	{
		System.out.println("== com.zennobex.madmaks.HyperJGX");
		ActivityController<com.zennobex.madmaks.HyperJGX> c = Robolectric.buildActivity(com.zennobex.madmaks.HyperJGX.class).setup();
		com.zennobex.madmaks.HyperView view = c.get().mGLView;
		view.onSurfaceChanged(null, 320, 480);
		view.onDrawFrame(null);
		play(c.get());
		view.onDrawFrame(null);
		com.zennobex.madmaks.HyperApp.exitApp();
		view.onDrawFrame(null);
		c.pause().stop().destroy();
	}

	@Test
	public void engineShell()
	{
		System.out.println("== com.zennobex.HyperJGX.HyperJGX");
		ActivityController<com.zennobex.HyperJGX.HyperJGX> c = Robolectric.buildActivity(com.zennobex.HyperJGX.HyperJGX.class).setup();
		com.zennobex.HyperJGX.HyperView view = (com.zennobex.HyperJGX.HyperView) c.get().findViewById(com.zennobex.HyperJGX.R.id.glview);
		view.onSurfaceChanged(null, 320, 480);
		view.onDrawFrame(null);
		play(c.get());
		view.onDrawFrame(null);
		c.pause().stop().destroy();
		// The shell frees the engine on the GL thread after a pause; give it a moment to print.
		try { Thread.sleep(200); } catch (InterruptedException e) { }
	}

	private static void play(Activity a)
	{
		a.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		a.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 200, 0));
	}
}
