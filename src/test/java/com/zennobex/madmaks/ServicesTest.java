/*
 * Checks the game's engine-facing services under Robolectric. Audio is observed through
 * ShadowAudioTrack's write listener, TCP channels against a local ServerSocket, HTTP requests
 * against a JDK HttpServer, and cookie domains directly. The public static helpers poll with a 5 s
 * limit. Engine callbacks are observed through EngineLog lines.
 */
package com.zennobex.madmaks;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.media.AudioTrack;
import com.sun.net.httpserver.HttpServer;
import com.zennobex.EngineLog;
import com.zennobex.Host;
import java.io.DataInputStream;
import java.net.*;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/** The game's services to the engine: audio, TCP channels, HTTP and cookies. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
	/**
	 * These fields are set by AUDIO on the thread writing to the track and read by the test
	 * thread, hence volatile.
	 */
	public static volatile AudioTrack track;
	private static volatile byte[] last;
	private static volatile int writes;
	public static final ShadowAudioTrack.OnAudioDataWrittenListener AUDIO = (t, b, f) -> { track = t; last = b; writes++; };

	public static boolean await(BooleanSupplier ok) throws Exception
	{
		// The condition is polled every 10 ms until it holds or 5 s pass, and the final check is
		// returned so that callers can assert on it.
		for (long end = System.currentTimeMillis() + 5000; !ok.getAsBoolean() && System.currentTimeMillis() < end; )
			Thread.sleep(10);
		return ok.getAsBoolean();
	}

	/** The last of three more writes, so one filled after this call. */
	public static byte[] played() throws Exception
	{
		// n is taken before waiting. For example, at 10 writes the wait is for 13.
		int n = writes + 3;
		assertTrue(await(() -> writes >= n));
		return last;
	}

	@Test
	public void audioPlaysWhatTheEngineFillsAndSilenceWhilePaused() throws Exception
	{
		ActivityController<HyperJGX> c = Host.game();
		ShadowAudioTrack.addAudioDataListener(AUDIO);
		JNIAudio.reset(11025, 100, 0);
		JNIAudio.startDevice();
		byte[] b = played();
		assertEquals(11025, track.getSampleRate());
		assertEquals(1, track.getChannelCount());
		assertEquals(200, b.length);
		assertEquals((byte) 0xa0, b[0]);	// the stand-in's tone starts at 4000
		HyperApp.onPause();
		// While the game is paused, each 200-byte buffer must be all zeros.
		assertArrayEquals(new byte[200], played());
		HyperApp.onResume();
		assertEquals((byte) 0xa0, played()[0]);
		// The track is kept before the stop, and its release is awaited as STATE_UNINITIALIZED.
		AudioTrack t = track;
		JNIAudio.stopDevice();
		assertTrue(await(() -> t.getState() == AudioTrack.STATE_UNINITIALIZED));
		// The listener is registered statically, so it is removed before the game ends.
		ShadowAudioTrack.removeAudioDataListener(AUDIO);
		Host.end(c);
	}

	/** A track whose play waits to be let go, so that a stop can come while the audio thread starts. */
	@Implements(AudioTrack.class)
	public static class HeldTrack extends ShadowAudioTrack
	{
		public static volatile AudioTrack held;
		/**
		 * go holds play until the test counts it down, and held records the track whose play is
		 * waiting.
		 */
		public static volatile CountDownLatch go;
		@RealObject AudioTrack real;

		@Implementation
		protected void play()
		{
			held = real;
			// An interrupt ends the wait early, and play then goes ahead.
			try { go.await(); } catch (InterruptedException e) {}
			super.play();
		}
	}

	/** Starts the device, stops it while its thread is in play, and waits for the track's release. */
	public static boolean stopJustAfterStart(Runnable start, Runnable stop) throws Exception
	{
		HeldTrack.held = null;
		HeldTrack.go = new CountDownLatch(1);
		// The steps run in order: start, wait until the audio thread is blocked inside play, stop,
		// let play continue, then expect the track released within 5 s.
		start.run();
		assertTrue(await(() -> HeldTrack.held != null));
		stop.run();
		HeldTrack.go.countDown();
		return await(() -> HeldTrack.held.getState() == AudioTrack.STATE_UNINITIALIZED);
	}

	@Test
	@Config(shadows = HeldTrack.class)
	public void audioStopJustAfterStartEndsThePlay() throws Exception
	{
		ActivityController<HyperJGX> c = Host.game();
		assertTrue(stopJustAfterStart(JNIAudio::startDevice, JNIAudio::stopDevice));
		Host.end(c);
	}

	@Test
	public void dataChannelConnectsSendsReceivesAndCloses() throws Exception
	{
		ActivityController<HyperJGX> c = Host.game();
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(5000);
		EngineLog.start();
		// 3 is the handle that comes back as the first argument of each channel callback.
		JNIDataChannel ch = (JNIDataChannel) JNIDataChannel.create(3);
		ch.connect("127.0.0.1:" + server.getLocalPort());
		Socket s = server.accept();
		s.setSoTimeout(5000);
		// State 1 follows a connect, and -1 follows a failure or closure.
		assertEquals("madmaks.JNIDataChannel.nativeOnStateChange(3, 1)", EngineLog.await("madmaks.JNIDataChannel."));
		ch.send("abc".getBytes());
		ch.send("de".getBytes());
		byte[] got = new byte[5];
		// The two sends arrive as one stream, and readFully waits for all 5 bytes.
		new DataInputStream(s.getInputStream()).readFully(got);
		assertEquals("abcde", new String(got));
		s.getOutputStream().write("hello".getBytes());
		// The engine gets a 1024-byte buffer together with the 5 bytes received.
		assertEquals("madmaks.JNIDataChannel.nativeOnRecvData(3, 1024 bytes, 5)", EngineLog.await("madmaks.JNIDataChannel.nativeOnRecvData"));
		ch.close();
		// After close, the 200 ms wait must bring no new callbacks beyond the connect and the
		// receive.
		Thread.sleep(200);
		assertEquals(2, EngineLog.with("madmaks.JNIDataChannel.").size());
		s.close();
		server.close();
		// The server is closed, so connecting to its port must report -1.
		ch = (JNIDataChannel) JNIDataChannel.create(4);
		ch.connect("127.0.0.1:" + server.getLocalPort());
		assertEquals("madmaks.JNIDataChannel.nativeOnStateChange(4, -1)", EngineLog.await("madmaks.JNIDataChannel.nativeOnStateChange(4"));
		Host.end(c);
	}

	@Test
	public void dataChannelReportsPeerCloseAndBadPort() throws Exception
	{
		ActivityController<HyperJGX> c = Host.game();
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(5000);
		EngineLog.start();
		JNIDataChannel ch = (JNIDataChannel) JNIDataChannel.create(5);
		ch.connect("127.0.0.1:" + server.getLocalPort());
		// The peer accepts and closes at once, which must give 1 then -1, with nothing more after
		// 100 ms.
		server.accept().close();
		assertEquals("madmaks.JNIDataChannel.nativeOnStateChange(5, -1)", EngineLog.await("madmaks.JNIDataChannel.nativeOnStateChange(5, -1"));
		Thread.sleep(100);
		assertEquals(asList("madmaks.JNIDataChannel.nativeOnStateChange(5, 1)", "madmaks.JNIDataChannel.nativeOnStateChange(5, -1)"),
			EngineLog.with("madmaks.JNIDataChannel."));
		ch.close();
		server.close();
		((JNIDataChannel) JNIDataChannel.create(6)).connect("127.0.0.1:http");
		assertEquals("madmaks.JNIDataChannel.nativeOnStateChange(6, -1)", EngineLog.await("madmaks.JNIDataChannel.nativeOnStateChange(6"));
		Host.end(c);
	}

	/** Plays frames until every handle has ended; returns each handle's engine calls, by name. */
	public static List<String> http(Runnable frame, String prefix, int... handles) throws Exception
	{
		// Each poll runs one frame before counting. The wait ends when the handles have as many
		// non-Open lines as there are handles.
		await(() -> {
			frame.run();
			return EngineLog.with(prefix).stream().filter(s -> !s.contains("Open")).count() == handles.length;
		});
		// For each handle, the names of its calls are returned in order, with the prefix and
		// arguments stripped, e.g. "Open Done".
		return Arrays.stream(handles).mapToObj(h -> EngineLog.with(prefix).stream().filter(s -> s.endsWith("(" + h + ")"))
			.map(s -> s.substring(prefix.length(), s.indexOf('('))).collect(Collectors.joining(" "))).collect(Collectors.toList());
	}

	public static HttpServer server(byte[] body) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			String p = x.getRequestURI().getPath();
			// /missing gets 404 and no body (-1). /chunked passes length 0, which makes HttpServer
			// send it chunked. All other paths send a fixed length.
			x.sendResponseHeaders(p.equals("/missing") ? 404 : 200, p.equals("/missing") ? -1 : p.equals("/chunked") ? 0 : body.length);
			if (!p.equals("/missing"))
				x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		return server;
	}

	@Test
	public void httpGivesOpenThenDoneWithStatusAndBodyOrError() throws Exception
	{
		// The body is 1300 bytes: 200 zero bytes, then 'x'.
		byte[] body = new byte[1300];
		Arrays.fill(body, 200, 1300, (byte) 'x');
		HttpServer server = server(body);
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// The port is bound and then closed, so nothing is listening there.
		closed.close();
		ActivityController<HyperJGX> c = Host.game();
		EngineLog.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		JNIHttpStub fixed = (JNIHttpStub) JNIHttpHub.request(url + "/fixed", 5, 0, false, 0, 0);
		JNIHttpStub chunked = (JNIHttpStub) JNIHttpHub.request(url + "/chunked", 6, 0, true, 0, 0);
		JNIHttpStub missing = (JNIHttpStub) JNIHttpHub.request(url + "/missing", 7, 0, true, 0, 0);
		JNIHttpHub.request("http://127.0.0.1:" + closed.getLocalPort() + "/", 8, 0, true, 0, 0);
		JNIHttpHub.request("http://nodot/", 9, 0, true, 0, 0);
		// Handles 5 to 7 open and finish, the 404 included. Handle 8 opens and then fails, and
		// handle 9 fails without opening.
		assertEquals(asList("Open Done", "Open Done", "Open Done", "Open Error", "Error"),
			http(() -> c.get().mGLView.onDrawFrame(null), "madmaks.JNIHttpHub.nativeHttpStub", 5, 6, 7, 8, 9));
		assertEquals(200, fixed.getStatusCode());
		assertArrayEquals(body, fixed.getRespondContent());
		assertArrayEquals(body, chunked.getRespondContent());
		assertEquals(404, missing.getStatusCode());
		// A 404 keeps its status but has no content.
		assertNull(missing.getRespondContent());
		Host.end(c);
		server.stop(0);
	}

	static List<String> parts(String uri)
	{
		// The -1 limit keeps empty trailing parts. Sorting makes the check independent of cookie
		// order.
		String[] p = uri.split(";", -1);
		Arrays.sort(p);
		return asList(p);
	}

	@Test
	public void cookiesExpireJoinEncodedAndPersist()
	{
		JNIFileLoader.initCache(RuntimeEnvironment.getApplication());
		JNIDomain.initDomain();
		JNIDomain d = (JNIDomain) JNIDomain.createDomain("shop.example");
		// A lifetime of -1 leaves the value expired, as "old" shows. Cookies with the last flag
		// true, or with an empty value, stay out of getCookieURI.
		d.setCookie("a", "0", -1, true);
		d.setCookie("a", "1", 60000, false);
		d.setCookie("b", "\u00e9 \ud83d\ude00", 60000, false);
		d.setCookie("old", "x", -1, false);
		d.setCookie("own", "y", 60000, true);
		d.setCookie("none", "", 60000, false);
		assertEquals("1", d.getCookie("a"));
		assertEquals("", d.getCookie("old"));
		// Values are UTF-8 bytes in lower-case percent form: é is %c3%a9, the space is %20, and
		// the emoji is four bytes.
		List<String> uri = asList("a=1", "b=%c3%a9%20%f0%9f%98%80");
		assertEquals(uri, parts(d.getCookieURI(";")));
		// A second domain object with the same name must see the same cookies.
		JNIDomain again = (JNIDomain) JNIDomain.createDomain("shop.example");
		assertEquals("y", again.getCookie("own"));
		assertEquals(uri, parts(again.getCookieURI(";")));
		again.clearCookies();
		assertEquals("", again.getCookie("a"));
		assertEquals("", again.getCookieURI(";"));
		// After deleteDomains, a fresh domain with the same name has no cookies.
		JNIDomain.deleteDomains();
		assertEquals("", ((JNIDomain) JNIDomain.createDomain("shop.example")).getCookie("a"));
	}
}
