package com.zennobex.HyperJGX;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import com.zennobex.EngineLog;
import com.zennobex.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShellMiscTest
{
	/**
	 * Common prefix of every engine call line that the assertions select.
	 */
	static final String APP = "HyperJGX.HyperApp.";

	@Test
	public void backReachesEngineOnNextFrame()
	{
		ActivityController<HyperJGX> c = Host.shell();
		EngineLog.start();
		c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// onKeyDown only queues the back key, so the engine has seen nothing until a frame is
		// drawn.
		assertTrue(EngineLog.lines().isEmpty());
		Host.view(c.get()).onDrawFrame(null);
		Host.view(c.get()).onDrawFrame(null);
		// After two frames the engine has seen exactly nativeAppBack followed by a single
		// nativeUpdate.
		assertEquals(List.of(APP + "nativeAppBack()", APP + "nativeUpdate()"), EngineLog.with(APP));
		Host.endShell(c);
	}

	@Test
	public void keysAndPensFromAnotherThreadDispatchOnceInOrder() throws Exception
	{
		ActivityController<HyperJGX> c = Host.shell();
		final HyperView v = Host.view(c.get());
		final int n = 500;
		List<String> want = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			want.add(APP + "nativeKeyEvent(" + (i & 1) + ", " + i + ")");
			// Expected pen coordinates subtract the view's offsets, as the view shifts each pen
			// event into the engine's area.
			want.add(APP + "nativePenEvent" + String.format(ShellInputTest.FORM, 16 + (i & 1), i - v.offsetX, 7 - v.offsetY));
		}
		// Adds events on another thread while frames drain the queues, so adding and draining
		// overlap.
		Thread t = new Thread() {
			public void run() {
				for (int i = 0; i < n; i++) {
					v.AddKeyEvent(i & 1, i);
					v.AddPenEvent(16 + (i & 1), i, 7, 1);
				}
			}
		};
		EngineLog.start();
		t.start();
		// Draws frames until the producer finishes, for up to ten seconds.
		long end = System.currentTimeMillis() + 10000;
		while (t.isAlive() && System.currentTimeMillis() < end)
			v.onDrawFrame(null);
		// One more frame passes on the events added after the last drain.
		v.onDrawFrame(null);
		List<String> got = new ArrayList<String>();
		for (String l : EngineLog.lines())
			if (l.startsWith(APP + "nativeKeyEvent") || l.startsWith(APP + "nativePenEvent"))
				got.add(l);
		// The shell is ended before the assertion, so a failure does not leave it running.
		Host.endShell(c);
		// Each event must arrive exactly once, with keys and pens interleaved in the order they
		// were added.
		assertEquals(want, got);
	}

	@Test
	public void writeFileSyncThenReadFileSync() throws Exception
	{
		File f = File.createTempFile("jnifile", ".dat");
		f.deleteOnExit();
		byte[] data = { 1, 0, (byte) 0xff, 42 };
		assertEquals(0, JNIFile.writeFileSync("file://" + f.getPath(), data));
		JNIFile.FileStub s = (JNIFile.FileStub) JNIFile.readFileSync("file://" + f.getPath());
		assertEquals(0, s.retCode);
		assertArrayEquals(data, s.data);
		// The parent folder does not exist, so the write fails with -1.
		assertEquals(-1, JNIFile.writeFileSync("file://" + f.getPath() + ".none/x.dat", data));
		assertEquals(-1, JNIFile.writeFileSync("res://res/config.xml", data));
	}
}
