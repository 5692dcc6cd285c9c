package com.zennobex.HyperJGX;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zennobex.EngineLog;
import com.zennobex.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShellInputTest
{
	static final String PEN = "HyperJGX.HyperApp.nativePenEvent";

	static void touch(HyperJGX a, int action, int x, int y)
	{
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void keysReachEngine()
	{
		ActivityController<HyperJGX> c = Host.shell();
		EngineLog.start();
		int[] codes = { 19, 20, 21, 22, 23, 62, KeyEvent.KEYCODE_A };
		int[] keys = { -1, -2, -3, -4, -5, -5 };
		List<String> want = new ArrayList<String>();
		for (int i = 0; i < codes.length; i++) {
			KeyEvent e = new KeyEvent(KeyEvent.ACTION_DOWN, codes[i]);
			c.get().onKeyDown(codes[i], e);
			assertEquals(i < keys.length, c.get().onKeyUp(codes[i], e));
			c.get().onKeyLongPress(codes[i], e);
			for (int ev = 0; ev < 3 && i < keys.length; ev++)
				want.add("HyperJGX.HyperApp.nativeKeyEvent(" + ev + ", " + keys[i] + ")");
		}
		Host.view(c.get()).onDrawFrame(null);
		assertEquals(want, EngineLog.with("HyperJGX.HyperApp.nativeKeyEvent"));
		Host.endShell(c);
	}

	@Test
	public void touchReachesEngineOnNextFrame()
	{
		ActivityController<HyperJGX> c = Host.shell();
		EngineLog.start();
		touch(c.get(), MotionEvent.ACTION_DOWN, 100, 200);
		touch(c.get(), MotionEvent.ACTION_MOVE, 110, 210);
		touch(c.get(), MotionEvent.ACTION_MOVE, 120, 220);
		touch(c.get(), MotionEvent.ACTION_UP, 120, 220);
		assertTrue(EngineLog.with(PEN).isEmpty());
		Host.view(c.get()).onDrawFrame(null);
		assertEquals(Arrays.asList(PEN + "(16, 100, 205, 1)", PEN + "(18, 120, 225, 1)", PEN + "(17, 120, 225, 1)"), EngineLog.with(PEN));
		Host.endShell(c);
	}

	@Test
	public void onPauseFreesAndFinishes()
	{
		ActivityController<HyperJGX> c = Host.shell();
		EngineLog.start();
		c.pause();
		assertNotNull(EngineLog.await("HyperJGX.HyperApp.nativeFree()"));
		assertTrue(c.get().isFinishing());
		c.stop().destroy();
	}

	static void ad(ActivityController<HyperJGX> c, int flag, int visibility, boolean reaches)
	{
		if (flag == -2) HyperJGX.hideAd(); else HyperJGX.showAd(flag);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(visibility, c.get().findViewById(R.id.adview).getVisibility());
		EngineLog.start();
		touch(c.get(), MotionEvent.ACTION_DOWN, 100, 20);
		Host.view(c.get()).onDrawFrame(null);
		assertEquals(reaches, EngineLog.has(PEN + "(16, 100, 25, 1)"));
	}

	@Test
	public void adKeepsTouchesInItsArea()
	{
		ActivityController<HyperJGX> c = Host.shell();
		ad(c, 7, View.VISIBLE, false);
		ad(c, -1, View.INVISIBLE, true);
		ad(c, 0, View.VISIBLE, false);
		ad(c, -2, View.INVISIBLE, true);
		Host.endShell(c);
	}
}
