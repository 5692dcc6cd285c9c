/*
 * Tests JNIHttpThread and JNIHttpHub from both packages with one body of code, loading classes by
 * name and calling public methods by reflection. Before each test a local HttpServer logs every
 * request into heard, tracks the most handlers running at once, and becomes both hubs' proxy.
 * Afterwards the proxy and each hub's static wmlCount are reset. A Worker feeds stubs into a
 * thread's request vector and drains its result vector as the hub's Update would.
 */
package com.zennobex.madmaks;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The HTTP workers and hubs of both packages (the game's and the shell's, driven alike through
 * reflection) against a server on 127.0.0.1, which each package reaches as its proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpThreadTest
{
	static final String[] PKGS = { "com.zennobex.madmaks", "com.zennobex.HyperJGX" };
	HttpServer server;
	final List<String> heard = new Vector<String>();
	/**
	 * busy counts handlers running now and most the highest such count, both changed under the
	 * test instance's lock.
	 */
	int busy, most;

	static Class<?> cls(String pkg, String name) throws Exception
	{
		return Class.forName(pkg + "." + name);
	}

	/** Calls the public method of that name and argument count; a Class target means a static one. */
	static Object call(Object o, String name, Object... a) throws Exception
	{
		// Only name and parameter count are matched, so the first fitting public method is called;
		// with a Class target, static methods are invoked with that Class as the ignored receiver.
		for (Method m : (o instanceof Class ? (Class<?>) o : o.getClass()).getMethods())
			if (m.getName().equals(name) && m.getParameterCount() == a.length)
				return m.invoke(o, a);
		throw new NoSuchMethodException(name);
	}

	@Before
	public void start() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			String p = x.getRequestURI().getPath();
			heard.add(x.getRequestMethod() + " " + p + " " + x.getRequestHeaders().getFirst("If-Modified-Since"));
			synchronized (this) { most = Math.max(most, ++busy); }
			// /slow is held 300 ms so two requests running at once would overlap and push most
			// above 1.
			try { Thread.sleep(p.equals("/slow") ? 300 : 0); } catch (InterruptedException e) { }
			synchronized (this) { busy--; }
			if (p.equals("/wap"))
				x.getResponseHeaders().set("Content-Type", "text/vnd.wap.wmlc");
			// /short announces 100 bytes but sends two, so the client sees a body shorter than
			// declared.
			x.sendResponseHeaders(200, p.equals("/short") ? 100 : 2);
			x.getResponseBody().write("ok".getBytes());
			x.close();
		});
		// A cached pool lets handlers run in parallel, so most reflects how many requests the
		// client has open at once.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		for (String pkg : PKGS)
			call(cls(pkg, "JNIHttpHub"), "setProxy", "127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void end() throws Exception
	{
		for (String pkg : PKGS) {
			call(cls(pkg, "JNIHttpHub"), "setProxy", (Object) null);
			cls(pkg, "JNIHttpHub").getField("wmlCount").setInt(null, 0);
		}
		server.stop(0);
	}

	/** One package's JNIHttpThread on lists of its own. */
	static class Worker
	{
		final String pkg;
		final Vector<Object> req = new Vector<Object>(), ret = new Vector<Object>();
		final Object thread;

		Worker(String pkg) throws Exception
		{
			this.pkg = pkg;
			// The thread takes new stubs from req and posts its reports to ret, both given at
			// construction.
			thread = cls(pkg, "JNIHttpThread").getConstructor(Vector.class, Vector.class).newInstance(req, ret);
		}

		Object add(String url, long date) throws Exception
		{
			Object stub = cls(pkg, "JNIHttpStub").getConstructor().newInstance();
			call(stub, "setURL", url);
			call(stub, "setDate", date);
			req.add(stub);
			return stub;
		}

		/** Notifies each report as JNIHttpHub.Update would, until the stub is done or failed; gives its statuses. */
		List<Object> reports(Object stub) throws Exception
		{
			List<Object> got = new ArrayList<Object>();
			// Polls every 10 ms for up to 3 s and stops once this stub reports status 1 or 2; each
			// pass reads and clears ret under its lock.
			for (long end = System.currentTimeMillis() + 3000; !got.contains(1) && !got.contains(2) && System.currentTimeMillis() < end; Thread.sleep(10))
				synchronized (ret) {
					for (Object s : ret) {
						if (s == stub)
							got.add(call(s, "getStatus"));
						// Every report in ret, not only this stub's, is marked notified before the
						// clear.
						call(s, "setNotified", 1);
					}
					ret.clear();
				}
			return got;
		}

		List<Object> get(String url) throws Exception
		{
			return reports(add(url, 0));
		}
	}

	@Test
	public void startAfterStopOrWhileRunningLeavesOneWorkingWorker() throws Exception
	{
		for (String pkg : PKGS) {
			Worker w = new Worker(pkg);
			call(w.thread, "Start");
			call(w.thread, "Stop");
			call(w.thread, "Start");	// the old worker has not yet seen the stop
			assertEquals(pkg, asList(0, 1), w.get("http://a.example/again"));
			call(w.thread, "Stop");
			Thread.sleep(500);
			call(w.thread, "Start");	// the old worker has ended
			assertEquals(pkg, asList(0, 1), w.get("http://a.example/ended"));
			call(w.thread, "Start");
			most = 0;
			Object one = w.add("http://a.example/slow", 0), two = w.add("http://a.example/slow", 0);
			assertEquals(pkg, asList(0, 1), w.reports(one));
			assertEquals(pkg, asList(0, 1), w.reports(two));
			// The two slow requests never overlapped, so one worker served the queue after the
			// repeated Start.
			assertEquals(pkg, 1, most);
			call(w.thread, "Stop");
		}
	}

	@Test
	public void httpsHostsShortBodiesWapPagesAndCacheDates() throws Exception
	{
		for (String pkg : PKGS) {
			Worker w = new Worker(pkg);
			call(w.thread, "Start");
			heard.clear();
			// An https URL still goes to the plain-HTTP proxy and arrives as GET /secure.
			assertEquals(pkg, asList(0, 1), w.get("https://a.example/secure"));
			assertEquals(pkg, asList(0, 2), w.get("http://a.example/short"));
			// The WML page is fetched three times, giving three 0 reports and a final 2, matching
			// the three GET /wap lines in heard.
			assertEquals(pkg, asList(0, 0, 0, 2), w.get("http://a.example/wap"));
			// A nonzero date in epoch milliseconds is sent as If-Modified-Since in GMT date form;
			// date 0 sends none, so heard shows null.
			assertEquals(pkg, asList(0, 1), w.reports(w.add("http://a.example/dated", 1420452000000L)));
			assertEquals(pkg, asList("GET /secure null", "GET /short null", "GET /wap null", "GET /wap null", "GET /wap null",
				"GET /dated Mon, 05 Jan 2015 10:00:00 GMT"), heard);
			call(w.thread, "Stop");
		}
	}

	@Test
	public void aListenerThatThrowsIsNotCalledAgainForTheSameReport() throws Exception
	{
		for (String pkg : PKGS) {
			Class<?> hub = cls(pkg, "JNIHttpHub");
			List<String> calls = new Vector<String>();
			// A dynamic proxy implements the package's JNIHttpListener, records each method name,
			// throws on OnHttpOpen and returns 0 otherwise.
			Object listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { cls(pkg, "JNIHttpListener") }, (p, m, a) -> {
				calls.add(m.getName());
				if (m.getName().equals("OnHttpOpen"))
					throw new IllegalStateException("listener fails");
				return 0;
			});
			call(hub, "InitThread", 0);
			call(hub, "request", "http://a.example/x", listener, 0L, false, 0);
			for (long end = System.currentTimeMillis() + 2000; !calls.contains("OnHttpDone") && System.currentTimeMillis() < end; Thread.sleep(50))
				call(hub, "Update");
			// Exactly one OnHttpOpen shows the report whose open threw was not delivered again
			// before Done.
			assertEquals(pkg, asList("OnHttpOpen", "OnHttpDone"), calls);
			call(hub, "FreeThreads");
		}
	}
}
