/*
 * Plays the system's part on the game's view by calling each surfaceDestroyed callback that the
 * fake holder has registered. It then expects the engine to have received nativeOnPause as its
 * only such call. A later onSurfaceChanged with a 320×480 size must add nativeOnResume as the
 * second call.
 */
package com.zennobex.madmaks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import com.zennobex.EngineLog;
import com.zennobex.Host;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The game pauses when its surface is destroyed, before that returns, and resumes on the next change. */
@RunWith(RobolectricTestRunner.class)
public class MyGLSurfaceViewTest
{
	@Test
	public void surfaceDestroyedPausesAndChangeResumes()
	{
		ActivityController<HyperJGX> c = Host.game();
		HyperView v = c.get().mGLView;
		EngineLog.start();
		for (SurfaceHolder.Callback cb : shadowOf(v).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceDestroyed(v.getHolder());
		// EngineLog starts only after the game is created, so just the calls made from here on are
		// compared.
		assertEquals(Arrays.asList("madmaks.HyperApp.nativeOnPause()"), EngineLog.with("madmaks.HyperApp.nativeOn"));
		v.onSurfaceChanged(null, 320, 480);
		assertEquals("madmaks.HyperApp.nativeOnResume()", EngineLog.with("madmaks.HyperApp.nativeOn").get(1));
		Host.end(c);
	}
}
