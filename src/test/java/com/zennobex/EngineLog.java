package com.zennobex;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads what reached the stand-in engine: it prints one line per native call through System.out,
 * which this tees into a list.
 */
public final class EngineLog
{
	private static final List<String> lines = new ArrayList<String>();
	private static boolean installed = false;

	/** Starts a fresh record. */
	public static synchronized void start()
	{
		if (!installed) {
			final PrintStream out = System.out;
			System.setOut(new PrintStream(new OutputStream() {
				private final ByteArrayOutputStream line = new ByteArrayOutputStream();
				public void write(int b) {
					synchronized (EngineLog.class) {
						out.write(b);
						if (b == '\n') {
							lines.add(line.toString().trim());
							line.reset();
						}
						else line.write(b);
					}
				}
			}, true));
			installed = true;
		}
		lines.clear();
	}

	public static synchronized List<String> lines()
	{
		return new ArrayList<String>(lines);
	}

	/** The engine's lines that start with the prefix, in order. */
	public static synchronized List<String> with(String prefix)
	{
		List<String> r = new ArrayList<String>();
		for (String l : lines)
			if (l.startsWith(prefix))
				r.add(l);
		return r;
	}

	public static boolean has(String line)
	{
		return lines().contains(line);
	}

	/** Waits up to five seconds for a line that starts with the prefix, and returns it or null. */
	public static String await(String prefix)
	{
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			List<String> l = with(prefix);
			if (!l.isEmpty())
				return l.get(0);
			try { Thread.sleep(10); } catch (InterruptedException e) { return null; }
		}
		return null;
	}
}
