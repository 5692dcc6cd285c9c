/*
 * Groups separate game-side checks: location fixes reaching HyperJGX's static fields in both
 * packages only while their Activity lives, a byte round trip through the JMGS output and input
 * buffers, JNIGraph2D line breaking, and an HTTP request sent through a proxy. The location helper
 * fix feeds the Activity's first provider through the Robolectric location shadow.
 */
package com.zennobex.madmaks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zennobex.EngineLog;
import com.zennobex.Host;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameMiscTest
{
	/** Sends a fix to the Activity's location manager, for the provider requestPositionInfo reads. */
	private static void fix(Activity a, double lat)
	{
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		String p = lm.getAllProviders().get(0);
		Location l = new Location(p);
		l.setLatitude(lat);
		// Longitude is half the latitude, so 12.5 gives 6.25 and one number checks both fields.
		l.setLongitude(lat / 2);
		shadowOf(lm).simulateLocation(p, l);
		// Idling the main looper delivers the simulated fix to the registered listener before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void locationChangesReachFieldsWhileActivitiesLive()
	{
		ActivityController<HyperJGX> g = Host.game();
		fix(g.get(), 12.5);
		assertEquals(12.5, HyperJGX.lfLatitude, 0);
		assertEquals(6.25, HyperJGX.lfLongitude, 0);
		Host.end(g);
		// After the Activity ends a fix of 40 leaves 12.5, so ending stops the updates.
		fix(g.get(), 40);
		assertEquals(12.5, HyperJGX.lfLatitude, 0);

		ActivityController<com.zennobex.HyperJGX.HyperJGX> s = Host.shell();
		fix(s.get(), 56.5);
		assertEquals(56.5, com.zennobex.HyperJGX.HyperJGX.lfLatitude, 0);
		assertEquals(28.25, com.zennobex.HyperJGX.HyperJGX.lfLongitude, 0);
		Host.endShell(s);
		fix(s.get(), 40);
		assertEquals(56.5, com.zennobex.HyperJGX.HyperJGX.lfLatitude, 0);
	}

	@Test
	public void jmgsWritersAndReadersRoundTrip() throws Exception
	{
		JMGSOutputBuf o = new JMGSOutputBuf();
		o.WriteInt(-2);
		o.WriteUInt32(1);
		o.WriteUInt32(0x89ABCDEFL);
		o.WriteShort(-2);
		o.WriteChar('\uFEFF');
		o.WriteLong(Long.MIN_VALUE + 3);
		o.WriteStr("abc");
		o.WriteUTF8("\u00e9\u20ac");
		o.WriteUTF8("");
		o.WriteUTF8(null);
		o.Write(new byte[] { 9, (byte) 0x80 });
		byte[] b = o.ToByteArray();
		// Bytes 4 to 9 hold UInt32 1 as 1, 0, 0, 0, after the four bytes of WriteInt(-2), then EF,
		// CD from 0x89ABCDEF: both are written least significant byte first.
		assertArrayEquals(new byte[] { 1, 0, 0, 0, (byte) 0xEF, (byte) 0xCD }, java.util.Arrays.copyOfRange(b, 4, 10));
		JMGSInputBuf in = new JMGSInputBuf();
		in.SetBuf(b);
		assertEquals(-2, in.ReadInt());
		assertEquals(1L, in.ReadUInt32());
		assertEquals(0x89ABCDEFL, in.ReadUInt32());
		assertEquals(-2, in.ReadShort());
		assertEquals(0xFEFF, in.ReadChar());
		assertEquals(Long.MIN_VALUE + 3, in.ReadLong());
		assertEquals("abc", in.ReadStr());
		assertEquals("\u00e9\u20ac", in.ReadUTF8());
		assertEquals("", in.ReadUTF8());
		// A null string comes back as null, distinct from the empty string written before it.
		assertNull(in.ReadUTF8());
		byte[] d = new byte[2];
		in.ReadData(d);
		assertArrayEquals(new byte[] { 9, (byte) 0x80 }, d);
		// Reading past the last written byte gives -1.
		assertEquals(-1, in.ReadByte());
	}

	@Test
	public void buildLinesKeepsBreaksAfterLeadingNewline()
	{
		// The expected 1, 4 and 6 are the index after the leading newline, the index after the
		// second newline, and the text's length.
		assertArrayEquals(new int[] { 1, 4, 6 }, JNIGraph2D.buildLines("\nab\ncd", 1000, 12, 0));
	}

	@Test
	public void proxyRequestCarriesOnlineHost() throws Exception
	{
		final ArrayBlockingQueue<String> hosts = new ArrayBlockingQueue<String>(4);
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Records the request URI and X-Online-Host header, then replies 200; a length of -1 sends
		// no body.
		srv.createContext("/", ex -> {
			hosts.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Online-Host"));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		srv.start();
		ActivityController<HyperJGX> c = Host.game();
		EngineLog.start();
		try {
			JNIHttpHub.setProxy("127.0.0.1:" + srv.getAddress().getPort());
			JNIHttpHub.request("http://game.example/a?b=1", 5, 0, true, 0, 0);
			long end = System.currentTimeMillis() + 5000;
			// Frames are drawn so the hub delivers its callbacks; the loop ends at id 5's done
			// line or after five seconds.
			while (!EngineLog.has("madmaks.JNIHttpHub.nativeHttpStubDone(5)") && System.currentTimeMillis() < end) {
				c.get().mGLView.onDrawFrame(null);
				Thread.sleep(10);
			}
			// Through the proxy, path and query become the request URI and the original host is
			// carried in X-Online-Host.
			assertEquals("/a?b=1 game.example", hosts.peek());
		}
		finally {
			// The proxy is set through a static method, so it is cleared even when the test fails.
			JNIHttpHub.setProxy(null);
			Host.end(c);
			srv.stop(0);
		}
	}
}
