/*
 * Checks that keys, touches and a pause reach the shell's engine, read from the lines EngineLog
 * records. The key and touch checks reuse InputTest's helpers. These receive a callback that draws
 * one frame, because the view queues input and only hands it to the engine on the next frame. The
 * ad checks fix the display size and compute where the centred GL view lies, so taps can be traced
 * to engine coordinates.
 */
package com.zennobex.HyperJGX;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zennobex.EngineLog;
import com.zennobex.Host;
import com.zennobex.madmaks.InputTest;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ShellInputTest
{
	/**
	 * Prefix of the engine's log line for a pen event; FORM fills in its arguments.
	 */
	static final String PEN = "HyperJGX.HyperApp.nativePenEvent";
	/** The shell's engine takes a pen event as type, key, x, y; the key is the pointer size, 1. */
	static final String FORM = "(%d, 1, %d, %d)";

	@Test
	public void keysReachEngine()
	{
		ActivityController<HyperJGX> c = Host.shell();
		// 19 to 23 are the DPAD up, down, left, right and centre key codes, and 62 is space.
		InputTest.keys(c.get(), () -> Host.view(c.get()).onDrawFrame(null), "HyperJGX", new int[] { 19, 20, 21, 22, 23, 62, KeyEvent.KEYCODE_A }, new int[] { -1, -2, -3, -4, -5, -5 });
		Host.endShell(c);
	}

	@Test
	public void touchReachesEngineOnNextFrame()
	{
		ActivityController<HyperJGX> c = Host.shell();
		InputTest.touches(c.get(), () -> Host.view(c.get()).onDrawFrame(null), PEN, FORM);
		Host.endShell(c);
	}

	@Test
	public void onPauseFreesAndFinishes()
	{
		ActivityController<HyperJGX> c = Host.shell();
		// Recording starts after setup, so only the calls caused by pause are read.
		EngineLog.start();
		c.pause();
		// The engine is freed on the GL thread, so this polls for up to five seconds instead of
		// reading at once.
		assertNotNull(EngineLog.await("HyperJGX.HyperApp.nativeFree()"));
		// Pausing the shell also finishes the Activity.
		assertTrue(c.get().isFinishing());
		c.stop().destroy();
	}

	/** On a 480x800 display the glview lies at (80, 160) and the ad at (80, 0); a tap at (137, y) reaches the engine as (57, y - 160). */
	static void ad(ActivityController<HyperJGX> c, int flag, int visibility, int y, boolean reaches)
	{
		// Here -2 stands for hideAd; every other flag goes to showAd.
		if (flag == -2) HyperJGX.hideAd(); else HyperJGX.showAd(flag);
		// Runs what the ad calls posted to the main looper before the visibility is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(visibility, c.get().findViewById(R.id.adview).getVisibility());
		EngineLog.start();
		InputTest.touch(c.get(), MotionEvent.ACTION_DOWN, 137, y);
		Host.view(c.get()).onDrawFrame(null);
		// y is the assertion message so the failing case can be named. A tap at (137, 50) must
		// appear as (57, -110), 137 - 80 and 50 - 160.
		assertEquals("" + y, reaches, EngineLog.has(PEN + String.format(FORM, 16, 57, y - 160)));
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp-port-mdpi")
	public void touchesFollowTheCentredFrameAndTheAdKeepsItsArea()
	{
		ActivityController<HyperJGX> c = Host.shell();
		// With the ad visible, a tap at y 20 is taken by the ad, while y 50 falls below it and
		// reaches the engine.
		ad(c, 7, View.VISIBLE, 20, false);
		ad(c, 7, View.VISIBLE, 50, true);
		// Flag -1 and hideAd both leave the ad invisible, so the tap at y 20 reaches the engine as
		// (57, -140). Flag 0 shows the ad again and blocks it.
		ad(c, -1, View.INVISIBLE, 20, true);
		ad(c, 0, View.VISIBLE, 20, false);
		ad(c, -2, View.INVISIBLE, 20, true);
		Host.endShell(c);
	}

	/** On an 800x480 landscape display the 480x320 area lies at (160, 80). */
	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void landscapeCentresTheAreaBothWays()
	{
		// Built without setup, so the landscape request is in place before the Activity is
		// created.
		ActivityController<HyperJGX> c = Robolectric.buildActivity(HyperJGX.class);
		c.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		c.setup();
		Host.view(c.get()).onSurfaceChanged(null, 480, 320);
		Host.view(c.get()).onDrawFrame(null);
		EngineLog.start();
		InputTest.touch(c.get(), MotionEvent.ACTION_DOWN, 300, 140);
		Host.view(c.get()).onDrawFrame(null);
		// The tap at (300, 140) minus the origin (160, 80) gives exactly one pen line, at (140,
		// 60).
		assertEquals(List.of(PEN + String.format(FORM, 16, 140, 60)), EngineLog.with(PEN));
		Host.endShell(c);
	}
}
