/*
 * Starts each Activity through Host and checks in EngineLog that it reached the engine's init with
 * a 320 by 480 surface and at least one update; the shell's init carries a third argument, 1.
 */
package com.zennobex;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each Activity starts and reaches the engine's init, with the surface's size, and its update. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void gameStarts()
	{
		EngineLog.start();
		ActivityController<com.zennobex.madmaks.HyperJGX> c = Host.game();
		// The log lines are the failure message, so a miss shows what the engine did receive.
		assertTrue(EngineLog.lines().toString(), EngineLog.has("madmaks.HyperApp.nativeInit(320, 480)"));
		assertTrue(EngineLog.has("madmaks.HyperApp.nativeUpdate()"));
		Host.end(c);
	}

	@Test
	public void engineShellStarts()
	{
		EngineLog.start();
		ActivityController<com.zennobex.HyperJGX.HyperJGX> c = Host.shell();
		assertTrue(EngineLog.lines().toString(), EngineLog.has("HyperJGX.HyperApp.nativeInit(320, 480, 1)"));
		assertTrue(EngineLog.has("HyperJGX.HyperApp.nativeUpdate()"));
		Host.endShell(c);
	}
}
