/*
 * Feeds keys, touches, accelerometer readings and ad changes into the game Activity and checks in
 * EngineLog what reaches the engine when mGLView next draws a frame. The public keys and touches
 * helpers take the frame, engine prefix and pen format as arguments, so they can drive another
 * Activity too. Further tests cover exitApp, the centred game frame with and without an ad in
 * portrait and landscape, and SMS, position and shellExec.
 */
package com.zennobex.madmaks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zennobex.EngineLog;
import com.zennobex.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class InputTest
{
	static final String PEN = "madmaks.HyperApp.nativePenEvent";

	public static void touch(Activity a, int action, int x, int y)
	{
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/**
	 * Presses, releases and long-presses each key; the next frame gives the engine each mapped key
	 * (the first keys.length codes) as down, up and long press, and nothing for the others.
	 */
	public static void keys(Activity a, Runnable frame, String engine, int[] codes, int[] keys)
	{
		EngineLog.start();
		List<String> want = new ArrayList<String>();
		for (int i = 0; i < codes.length; i++) {
			KeyEvent e = new KeyEvent(KeyEvent.ACTION_DOWN, codes[i]);
			a.onKeyDown(codes[i], e);
			// onKeyUp returns true only for a mapped code, that is when i < keys.length.
			assertEquals(i < keys.length, a.onKeyUp(codes[i], e));
			a.onKeyLongPress(codes[i], e);
			// Each mapped key expects event types 0, 1 and 2 in order; with the game's arrays,
			// codes 23 and 62 both give -5, and the eighth code, KEYCODE_A, has no entry and
			// expects nothing.
			for (int ev = 0; ev < 3 && i < keys.length; ev++)
				want.add(engine + ".HyperApp.nativeKeyEvent(" + ev + ", " + keys[i] + ")");
		}
		frame.run();
		assertEquals(want, EngineLog.with(engine + ".HyperApp.nativeKeyEvent"));
	}

	/** The game's engine takes a pen event as type, x, y, size. */
	static final String FORM = "(%d, %d, %d, 1)";

	/** A touch down, two moves and an up reach the engine on the next frame, the moves merged, offsets subtracted; form orders type, x and y as the engine takes them. */
	public static void touches(Activity a, Runnable frame, String pen, String form)
	{
		EngineLog.start();
		touch(a, MotionEvent.ACTION_DOWN, 100, 200);
		touch(a, MotionEvent.ACTION_MOVE, 110, 210);
		touch(a, MotionEvent.ACTION_MOVE, 120, 220);
		touch(a, MotionEvent.ACTION_UP, 120, 220);
		assertTrue(EngineLog.with(pen).isEmpty());
		frame.run();
		// Down at (100, 200) arrives as type 16 at (100, 205); both moves arrive as a single 18 at
		// (120, 225) and the up as 17 there: y is 5 larger, x unchanged.
		assertEquals(Arrays.asList(pen + String.format(form, 16, 100, 205), pen + String.format(form, 18, 120, 225), pen + String.format(form, 17, 120, 225)), EngineLog.with(pen));
	}

	@Test
	public void keysReachEngine()
	{
		ActivityController<HyperJGX> c = Host.game();
		keys(c.get(), () -> c.get().mGLView.onDrawFrame(null), "madmaks", new int[] { 19, 20, 21, 22, 23, 62, 4, KeyEvent.KEYCODE_A }, new int[] { -1, -2, -3, -4, -5, -5, -7 });
		Host.end(c);
	}

	@Test
	public void touchReachesEngineOnNextFrame()
	{
		ActivityController<HyperJGX> c = Host.game();
		touches(c.get(), () -> c.get().mGLView.onDrawFrame(null), PEN, FORM);
		Host.end(c);
	}

	@Test
	public void accelerometerUntilStopAcc()
	{
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The sensor is registered before the Activity starts, so it is already present when the
		// game starts.
		Sensor s = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(s);
		ActivityController<HyperJGX> c = Host.game();
		EngineLog.start();
		HyperJGX.startAcc();
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[] { 1f, 2f, 3f }).build());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[] { 9.8f, 1f, 5f }).build());
		c.get().mGLView.onDrawFrame(null);
		HyperJGX.stopAcc();
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[] { 1f, 2f, 3f }).build());
		c.get().mGLView.onDrawFrame(null);
		// Only the later reading reaches the engine: (9.8, 1, 5) arrives as 0.980, 0.100, -0.500,
		// each divided by 10 with z negated; the reading after stopAcc gives nothing.
		assertEquals(Arrays.asList("madmaks.HyperApp.nativeAccEvent(0.980, 0.100, -0.500)"), EngineLog.with("madmaks.HyperApp.nativeAccEvent"));
		Host.end(c);
	}

	@Test
	public void exitAppQuitsOnNextFrame()
	{
		ActivityController<HyperJGX> c = Host.game();
		EngineLog.start();
		HyperApp.exitApp();
		// exitApp alone does not finish; the next frame frees the engine and finishes the
		// Activity, and later frames call nothing in it.
		assertFalse(c.get().isFinishing());
		c.get().mGLView.onDrawFrame(null);
		assertTrue(EngineLog.has("madmaks.HyperApp.nativeFree()"));
		assertTrue(c.get().isFinishing());
		EngineLog.start();
		c.get().mGLView.onDrawFrame(null);
		assertTrue(EngineLog.with("madmaks.").isEmpty());
		Host.end(c);
	}

	/** On a 480x800 display the game frame lies at (80, 160); a tap at (137, y) reaches the engine as (57, y - 160). */
	static void ad(ActivityController<HyperJGX> c, int pos, int visibility, int y, boolean reaches)
	{
		if (pos < 0) HyperJGX.hideAd(); else HyperJGX.showAd(pos);
		// Idling runs the show or hide posted to the main thread before visibility is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(visibility, c.get().mAdView.getVisibility());
		EngineLog.start();
		touch(c.get(), MotionEvent.ACTION_DOWN, 137, y);
		c.get().mGLView.onDrawFrame(null);
		assertEquals("" + y, reaches, EngineLog.has(PEN + "(16, 57, " + (y - 160) + ", 1)"));
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp-port-mdpi")
	public void touchesFollowTheCentredFrameAndTheAdKeepsItsArea()
	{
		ActivityController<HyperJGX> c = Host.game();
		// With the ad at the top, y 180 (20 into the frame) is covered and 210 (50 in) is not;
		// once hidden, 180 reaches the engine.
		ad(c, 0, View.VISIBLE, 180, false);
		ad(c, 0, View.VISIBLE, 210, true);
		ad(c, -1, View.INVISIBLE, 180, true);
		// Position 1 puts the ad at the bottom: 600 is covered, 585 is not.
		ad(c, 1, View.VISIBLE, 600, false);
		assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) c.get().mAdView.getLayoutParams()).gravity);
		ad(c, 1, View.VISIBLE, 585, true);
		ad(c, -1, View.INVISIBLE, 600, true);
		ad(c, 0, View.VISIBLE, 180, false);
		assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) c.get().mAdView.getLayoutParams()).gravity);
		ad(c, -1, View.INVISIBLE, 180, true);
		Host.end(c);
	}

	/** On an 800x480 landscape display the 480x320 game frame lies at (160, 80), the top ad's area at (240, 80). */
	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void landscapeCentresTheFrameBothWays()
	{
		ActivityController<HyperJGX> c = Robolectric.buildActivity(HyperJGX.class);
		// The orientation is requested before setup, so the Activity is created in landscape.
		c.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		c.setup();
		c.get().mGLView.onSurfaceChanged(null, 480, 320);
		c.get().mGLView.onDrawFrame(null);
		EngineLog.start();
		touch(c.get(), MotionEvent.ACTION_DOWN, 300, 140);
		HyperJGX.showAd(0);
		shadowOf(Looper.getMainLooper()).idle();
		touch(c.get(), MotionEvent.ACTION_DOWN, 300, 100);
		HyperJGX.hideAd();
		shadowOf(Looper.getMainLooper()).idle();
		c.get().mGLView.onDrawFrame(null);
		// The tap at (300, 140) minus the frame's (160, 80) gives (140, 60) and waits for the
		// frame after the hide; the tap at (300, 100) falls in the top ad's area and never
		// arrives.
		assertEquals(Arrays.asList(PEN + "(16, 140, 60, 1)"), EngineLog.with(PEN));
		Host.end(c);
	}

	@Test
	public void smsPositionAndShellExec()
	{
		ActivityController<HyperJGX> c = Host.game();
		HyperJGX.sendSMS("5551234", "hello");
		assertEquals("5551234", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("hello", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		LocationManager lm = (LocationManager) c.get().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(lm.getAllProviders().get(0));
		l.setLatitude(48.5);
		l.setLongitude(11.25);
		l.setAltitude(520);
		l.setAccuracy(7f);
		l.setTime(1234567L);
		shadowOf(lm).setLastKnownLocation(l.getProvider(), l);
		// requestPositionInfo reads the last known fix at once, so the fields are checked without
		// idling.
		HyperJGX.requestPositionInfo();
		assertEquals(48.5, HyperJGX.lfLatitude, 0);
		assertEquals(11.25, HyperJGX.lfLongitude, 0);
		assertEquals(520, HyperJGX.lfAltitude, 0);
		assertEquals(7f, HyperJGX.fAccuracy, 0);
		assertEquals(1234567L, HyperJGX.lLocationTime);
		HyperApp.shellExec("http://127.0.0.1/page?a=1");
		Intent it = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("http://127.0.0.1/page?a=1", it.getDataString());
		Host.end(c);
	}
}
