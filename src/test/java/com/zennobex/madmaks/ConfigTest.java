package com.zennobex.madmaks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennobex.EngineLog;
import com.zennobex.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The test class path's com/res/config.xml reaches the engine, the file loader and the host table. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest
{
	@Test
	public void configIsReadAtStart()
	{
		EngineLog.start();
		ActivityController<HyperJGX> c = Host.game();
		JNIFileLoader.FileStub a = JNIFileLoader.loadFile("http://cfgfiles/a", 0, 0, true, 0, 1);
		JNIFileLoader.loadFile("http://cfgfiles/b", 0, 0, true, 0, 2);
		JNIFileLoader.update();
		Host.end(c);
		assertTrue(EngineLog.lines().toString(), EngineLog.has("madmaks.HyperApp.nativeAddProperty(cfgProbe, on)"));
		// Files under a batch mask go in one request to the batch URL, none of their own.
		assertNull(a.oHttpStub);
		assertEquals("127.0.0.1", JNIHttpHub.htHostTable.get("cfghost.test"));
	}
}
