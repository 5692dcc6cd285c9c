/*
 * Drives the game's file loader the way the engine does, against a local HttpServer that answers
 * each path with the path's own bytes and logs every request in `seen`. Loads cover resource and
 * dkt URLs, plain GET and POST, batches, cancellation, errors and cache clearing. What the engine
 * received is read back from EngineLog as F lines ending in Done or Error. start and end build and
 * tear down the server and game around each test, and end also resets the loader's static batch
 * mask, dkt path and app cache so that no test leaks them into the next. Asynchronous results are
 * driven by pump, which runs the hub and loader updates as frames would.
 */
package com.zennobex.madmaks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zennobex.EngineLog;
import com.zennobex.Host;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The game's file loader as the engine drives it, against a server on 127.0.0.1 that answers
 * each path with the path itself; what the engine got is read from EngineLog.
 */
@RunWith(RobolectricTestRunner.class)
public class JNIFileLoaderTest
{
	/**
	 * Prefix of the engine callbacks; the tests append "Done(" or "Error(" to it.
	 */
	static final String F = "madmaks.JNIFileLoader.nativeOnFile";
	ActivityController<HyperJGX> c;
	HttpServer s;
	/**
	 * mask is the URL prefix that the batch tests route to /batch; end checks it to undo that
	 * routing.
	 */
	String base, mask;
	/**
	 * The server's handler thread appends one "METHOD path code body" entry per request while the
	 * test thread reads the list, hence a synchronized list.
	 */
	List<String> seen = new Vector<String>();

	@Before
	public void start() throws IOException
	{
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", this::serve);
		s.start();
		base = "http://127.0.0.1:" + s.getAddress().getPort();
		c = Host.game();
		EngineLog.start();
	}

	@After
	public void end()
	{
		s.stop(0);
		// Only the batch tests set mask, and for them the same mask is set again with a null batch
		// URL.
		if (mask != null)
			JNIFileLoader.setHttpBatch(mask, null);
		JNIFileLoader.dktPath = null;
		JNIFileLoader.closeAppCache();
		Host.end(c);
	}

	void serve(HttpExchange x) throws IOException
	{
		// The path excludes the query, so "/a?404&" is served as "/a".
		String p = x.getRequestURI().getPath(), got = new String(x.getRequestBody().readAllBytes());
		byte[] out = p.getBytes();
		// Any path containing 404 gets that status but still carries the path as its body.
		int code = p.contains("404") ? 404 : 200;
		if (p.equals("/batch")) {
			// The request and the reply in the JMGS layout, entries in the request's order.
			JMGSInputBuf in = new JMGSInputBuf();
			in.SetBuf(got.getBytes("ISO-8859-1"));
			JMGSOutputBuf o = new JMGSOutputBuf();
			got = "";
			for (int n = in.ReadInt(); n > 0; n--) {
				String u = in.ReadUTF8();
				// The second string of each entry is read only to step past it.
				in.ReadUTF8();
				got += u + " ";
				if (u.endsWith("cut"))
					continue; // a short reply: this entry and those after it are missing
				o.WriteInt(200);
				o.WriteUTF8("b");
				// Each reply entry is status, type "b", the int 60, the length, then the URL bytes
				// as the body.
				o.WriteInt(60);
				o.WriteInt(u.length());
				o.Write(u.getBytes());
			}
			out = o.ToByteArray();
		}
		else if (x.getRequestHeaders().containsKey("If-Modified-Since")) {
			// Any conditional request gets 304 with no body and max-age=60, so the revalidated
			// copy stays fresh for the rest of the test.
			code = 304;
			out = null;
			x.getResponseHeaders().add("Cache-Control", "max-age=60");
		}
		else {
			x.getResponseHeaders().add("Content-Type", "text/plain");
			// max-age=1 with must-revalidate makes the cached copy stale after a second, which
			// forces the conditional request in the 304 test.
			x.getResponseHeaders().add("Cache-Control", "max-age=1, must-revalidate");
		}
		seen.add(x.getRequestMethod() + " " + p + " " + code + " " + got);
		// A length of -1 tells HttpServer to send no body, as the 304 reply needs.
		x.sendResponseHeaders(code, out == null ? -1 : out.length);
		if (out != null)
			x.getResponseBody().write(out);
		x.close();
	}

	/**
	 * Every load uses the same flags; cobj is the handle that comes back in the engine's Done or
	 * Error line.
	 */
	static JNIFileLoader.FileStub load(String url, int cobj)
	{
		return JNIFileLoader.loadFile(url, 0, 0, true, 0, cobj);
	}

	static String done(int cobj, String body, String type)
	{
		// The expected line counts the body's length. For example, the path "/f" gives "Done(1, 2
		// bytes, text/plain)".
		return F + "Done(" + cobj + ", " + body.length() + " bytes, " + type + ")";
	}

	/** Pumps the loader as the app's frames do, until the engine has the line (5 s at most). */
	static void pump(String line) throws InterruptedException
	{
		// 500 turns of 10 ms give about 5 s. Each turn updates the HTTP hub before the loader.
		for (int i = 0; i < 500 && !EngineLog.has(line); i++) {
			JNIHttpHub.Update();
			JNIFileLoader.update();
			Thread.sleep(10);
		}
		assertTrue(line + " not in " + EngineLog.with(F), EngineLog.has(line));
	}

	@Test
	public void resourceAndDktLoads() throws Exception
	{
		// The test expects res and dkt loads with no dktPath to be delivered by one update, in
		// request order, with a null type. The query and fragment still find the same 3-byte
		// resource.
		load("res://loader/a.txt?v=1#top", 1);
		load("dkt://loader/a.txt", 2);
		JNIFileLoader.update();
		assertEquals(Arrays.asList(F + "Done(1, 3 bytes, null)", F + "Done(2, 3 bytes, null)"), EngineLog.with(F));
		// Once dktPath is set, the dkt path is appended to it and fetched over HTTP, so the body
		// echoed is "/d/loader/a.txt".
		JNIFileLoader.dktPath = base + "/d/";
		load("dkt://loader/a.txt", 3);
		pump(done(3, "/d/loader/a.txt", "text/plain"));
	}

	@Test
	public void httpLoadIsCachedAndRefreshedOn304() throws Exception
	{
		load(base + "/f", 1);
		pump(done(1, "/f", "text/plain"));
		Thread.sleep(1100); // past max-age=1: the next load asks the server, which answers 304
		load(base + "/f", 2);
		pump(done(2, "/f", "text/plain"));
		// With the server stopped, the third load must come from the cache, and a single update
		// has to deliver it.
		s.stop(0);
		load(base + "/f", 3);
		JNIFileLoader.update();
		assertTrue(EngineLog.has(done(3, "/f", "text/plain")));
		// The empty request bodies leave a trailing space. Only two requests reached the server:
		// the first unconditional, then the 304.
		assertEquals("[GET /f 200 , GET /f 304 ]", seen.toString());
	}

	@Test
	public void postSendsItsBody() throws Exception
	{
		// "a=1" reaches the handler as the request body and appears at the end of the log entry.
		JNIFileLoader.loadFileWithPost(base + "/p", 0, 0, true, 0, 1, "a=1".getBytes());
		pump(done(1, "/p", "text/plain"));
		assertEquals("[POST /p 200 a=1]", seen.toString());
	}

	@Test
	public void batchOfTwoIsOneRequest() throws Exception
	{
		mask = base + "/b/";
		JNIFileLoader.setHttpBatch(mask, base + "/batch");
		// Both loads are made before any update, so the test expects them to travel together in
		// one POST to /batch.
		load(mask + "1", 1);
		load(mask + "22", 2);
		// Batch results carry type "b", and their body is the full URL, so its length is that of
		// mask plus "22".
		pump(done(2, mask + "22", "b"));
		assertTrue(EngineLog.has(done(1, mask + "1", "b")));
		assertEquals("[POST /batch 200 " + mask + "1 " + mask + "22 ]", seen.toString());
	}

	@Test
	public void shortBatchReplyFailsTheEntriesItLacks() throws Exception
	{
		mask = base + "/b/";
		JNIFileLoader.setHttpBatch(mask, base + "/batch");
		load(mask + "1", 1);
		// The server leaves the "cut" entry out of its reply, so handle 2 must end in Error while
		// handle 1 still gets Done.
		load(mask + "cut", 2);
		pump(F + "Error(2)");
		assertTrue(EngineLog.has(done(1, mask + "1", "b")));
	}

	@Test
	public void cancelledLoadsReachNeitherServerNorEngine() throws Exception
	{
		// c1 is cancelled at once, and c2 only after one update. Neither may be requested or
		// reported, so seen holds only c3 and the engine only one F line.
		JNIFileLoader.cancel(load(base + "/c1", 1));
		JNIFileLoader.FileStub f = JNIFileLoader.loadFile(base + "/c2", 0, 0, true, 900, 2);
		JNIFileLoader.update();
		JNIFileLoader.cancel(f);
		load(base + "/c3", 3);
		pump(done(3, "/c3", "text/plain"));
		assertEquals("[GET /c3 200 ]", seen.toString());
		assertEquals(1, EngineLog.with(F).size());
	}

	@Test
	public void missingResourceAndFailedRequestsReachFileError() throws Exception
	{
		load("res://loader/none.txt", 1);
		load(base + "/404", 2);
		load("http://nodot/x", 3);
		// Handles 2 and 3 fail through the network and are awaited. The missing resource in handle
		// 1 needs no wait.
		pump(F + "Error(2)");
		pump(F + "Error(3)");
		assertTrue(EngineLog.has(F + "Error(1)"));
		// These two URLs share one cache file; the second fails and has no cached copy of its own.
		load(base + "/a?404&", 4);
		pump(done(4, "/a", "text/plain"));
		// The server sees "/a&404" here and answers 404, while it saw "/a" for handle 4.
		load(base + "/a&404?", 5);
		pump(F + "Error(5)");
	}

	@Test
	public void clearsRemoveWhatTheyNameAndKeepCookies() throws Exception
	{
		((JNIDomain) JNIDomain.createDomain("127.0.0.1")).setCookie("k", "v", 60000, false);
		// Handles 1 and 4 are loaded while app cache "g" is open, and 2 and 3 after it is closed.
		// This gives one cached file of each kind per prefix.
		JNIFileLoader.setAppCache("g");
		load(base + "/c/1", 1);
		load(base + "/k/4", 4);
		pump(done(1, "/c/1", "text/plain"));
		pump(done(4, "/k/4", "text/plain"));
		JNIFileLoader.closeAppCache();
		load(base + "/c/2", 2);
		load(base + "/k/3", 3);
		pump(done(2, "/c/2", "text/plain"));
		pump(done(3, "/k/3", "text/plain"));
		assertEquals("1234", cached());
		JNIFileLoader.clearSystemCache(base + "/c/*");
		assertEquals("134", cached());
		JNIFileLoader.setAppCache("g");
		JNIFileLoader.clearAppCache(base + "/c/*");
		assertEquals("34", cached());
		JNIFileLoader.freeCache(base + "/k/*");
		assertEquals("3", cached());
		JNIFileLoader.clearCache();
		assertEquals("", cached());
		// The cookie set at the start survives every clear as the single cookie_ file in cacheDir.
		assertEquals(1, JNIFileLoader.cacheDir.list((d, n) -> n.startsWith("cookie_")).length);
	}

	/** The last characters of the cached responses' names, which end as their URLs do. */
	static String cached()
	{
		String r = "";
		// Cached responses are spread over subdirectories named 00 to 31.
		for (int d = 0; d < 32; d++)
			for (String n : new File(JNIFileLoader.cacheDir, String.format("%02d", d)).list())
				r += n.charAt(n.length() - 1);
		char[] a = r.toCharArray();
		// Sorting makes the result independent of which subdirectory holds each file.
		Arrays.sort(a);
		return new String(a);
	}
}
