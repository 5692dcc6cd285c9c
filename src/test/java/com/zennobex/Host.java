package com.zennobex;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host for tests as the start example does: starts an Activity, gives its GL view the
 * surface change and frame that the GL thread would, and ends it through the app's own path, so
 * that the next start initialises the engine again.
 */
public final class Host
{
	public static ActivityController<com.zennobex.madmaks.HyperJGX> game()
	{
		ActivityController<com.zennobex.madmaks.HyperJGX> c = Robolectric.buildActivity(com.zennobex.madmaks.HyperJGX.class).setup();
		c.get().mGLView.onSurfaceChanged(null, 320, 480);
		c.get().mGLView.onDrawFrame(null);
		return c;
	}

	public static void end(ActivityController<com.zennobex.madmaks.HyperJGX> c)
	{
		if (com.zennobex.madmaks.HyperApp.bInited) {
			com.zennobex.madmaks.HyperApp.exitApp();
			c.get().mGLView.onDrawFrame(null);
		}
		c.pause().stop().destroy();
	}

	public static com.zennobex.HyperJGX.HyperView view(com.zennobex.HyperJGX.HyperJGX a)
	{
		return (com.zennobex.HyperJGX.HyperView) a.findViewById(com.zennobex.HyperJGX.R.id.glview);
	}

	public static ActivityController<com.zennobex.HyperJGX.HyperJGX> shell()
	{
		ActivityController<com.zennobex.HyperJGX.HyperJGX> c = Robolectric.buildActivity(com.zennobex.HyperJGX.HyperJGX.class).setup();
		view(c.get()).onSurfaceChanged(null, 320, 480);
		view(c.get()).onDrawFrame(null);
		return c;
	}

	/** The shell frees the engine on the GL thread when it pauses; this waits for that. */
	public static void endShell(ActivityController<com.zennobex.HyperJGX.HyperJGX> c)
	{
		c.pause().stop().destroy();
		long end = System.currentTimeMillis() + 5000;
		while (com.zennobex.HyperJGX.HyperApp.bInited && System.currentTimeMillis() < end) {
			try { Thread.sleep(10); } catch (InterruptedException e) { break; }
		}
	}
}
