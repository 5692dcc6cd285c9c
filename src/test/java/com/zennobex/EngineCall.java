package com.zennobex;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import com.zennobex.madmaks.R;
import java.util.concurrent.Callable;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Makes a blocking call as the engine does, on a thread of its own, while the test idles the main looper. */
public final class EngineCall<T> extends Thread
{
	private final Callable<T> call;
	private T result;

	private EngineCall(Callable<T> call)
	{
		this.call = call;
	}

	public void run()
	{
		try { result = call.call(); } catch (Exception e) { throw new RuntimeException(e); }
	}

	/** Starts the call, waits up to five seconds until it blocks, then lets its dialog show. */
	public static <T> EngineCall<T> start(Callable<T> call)
	{
		EngineCall<T> t = new EngineCall<T>(call);
		t.start();
		long end = System.currentTimeMillis() + 5000;
		while (t.isAlive() && t.getState() != State.WAITING && System.currentTimeMillis() < end)
			try { Thread.sleep(5); } catch (InterruptedException e) { break; }
		shadowOf(Looper.getMainLooper()).idle();
		return t;
	}

	public static AlertDialog dialog()
	{
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The text the latest dialog shows; both Activities' layouts use the app's ids. */
	public static String title()
	{
		return ((TextView) dialog().findViewById(R.id.input_title)).getText().toString();
	}

	public static EditText edit()
	{
		return (EditText) dialog().findViewById(R.id.input_edit);
	}

	/** Presses a button of the dialog and returns what the call returned. */
	public T press(int button)
	{
		dialog().getButton(button).performClick();
		return end();
	}

	/** Closes the dialog as the Back key does and returns what the call returned. */
	public T back()
	{
		dialog().onBackPressed();
		return end();
	}

	/**
	 * Presses a button, then runs the main looper one task at a time as a device does, leaving
	 * the engine time to call again between tasks; gives the result, or null while still blocked.
	 */
	public T step(int button)
	{
		dialog().getButton(button).performClick();
		ShadowLooper l = shadowOf(Looper.getMainLooper());
		for (pause(); !l.isIdle(); pause())
			l.runOneTask();
		return isAlive() ? null : result;
	}

	private static void pause()
	{
		try { Thread.sleep(200); } catch (InterruptedException e) { }
	}

	public T end()
	{
		shadowOf(Looper.getMainLooper()).idle();
		return result();
	}

	/** Waits up to five seconds, without idling the looper, for the call to return, and returns its result. */
	public T result()
	{
		try { join(5000); } catch (InterruptedException e) { }
		assertFalse("the call is still blocked", isAlive());
		return result;
	}

	/**
	 * Robolectric's showDialog calls onPrepareDialog before the dialog is created and never again
	 * for a dialog shown before; this shows dialogs as Android does.
	 */
	@Implements(Activity.class)
	public static class AndroidShowDialog extends ShadowActivity
	{
		@Implementation
		protected boolean showDialog(int id, Bundle args)
		{
			return reflector(Real.class, realActivity).showDialog(id, args);
		}
	}

	@ForType(Activity.class)
	public interface Real
	{
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
