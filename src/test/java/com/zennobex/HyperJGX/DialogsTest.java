/*
 * Checks that the shell's blocking dialog calls (alert, prompt, getText and getPassword) show
 * their text and return the right value for each way the dialog is closed. Each call runs on an
 * EngineCall thread, so the test thread can press buttons while the call waits for an answer. up
 * starts a shell with a sized surface and one frame, and down ends it unless the test has already
 * done so. The AndroidShowDialog shadow sends showDialog through Activity's own code, so a dialog
 * shown a second time is prepared again.
 */
package com.zennobex.HyperJGX;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.zennobex.EngineCall.edit;
import static com.zennobex.EngineCall.start;
import static com.zennobex.EngineCall.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennobex.EngineCall;
import com.zennobex.Host;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The engine shell's dialogs, called as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineCall.AndroidShowDialog.class)
public class DialogsTest
{
	/**
	 * Set to null by a test that ends the shell itself, so down does not end it a second time.
	 */
	private ActivityController<HyperJGX> c;

	@Before
	public void up()
	{
		c = Host.shell();
	}

	@After
	public void down()
	{
		if (c != null)
			Host.endShell(c);
	}

	@Test
	public void alertShowsItsTextAndReturnsAfterOk()
	{
		// alert returns nothing, so the lambda returns null to fit the Callable that EngineCall
		// needs.
		EngineCall<Object> t = start(() -> { HyperJGX.alert("Game over"); return null; });
		assertEquals("Game over", title());
		// press joins the thread, and its assertion fails if alert still blocks after OK.
		t.press(BUTTON_POSITIVE);
	}

	@Test
	public void promptShowsEachTextAndGivesTrueAfterOkThenFalseAfterBack()
	{
		EngineCall<Boolean> t = start(() -> HyperJGX.prompt("Save?"));
		assertEquals("Save?", title());
		assertTrue(t.press(BUTTON_POSITIVE));
		t = start(() -> HyperJGX.prompt("Quit?"));
		assertEquals("Quit?", title());
		// Closing the dialog with Back instead of a button must make prompt give false.
		assertFalse(t.back());
	}

	@Test
	public void promptAskedRightAfterAnotherWaitsForItsOwnAnswer()
	{
		// step presses OK, then runs the main looper one task at a time with 200 ms pauses. This
		// lets the call ask "B?" while the first dialog's work is still running, so null here
		// means the call is blocked on the second prompt.
		EngineCall<String> t = start(() -> HyperJGX.prompt("A?") + "," + HyperJGX.prompt("B?"));
		assertNull(t.step(BUTTON_POSITIVE));
		assertEquals("B?", title());
		t.step(BUTTON_POSITIVE);
		// "true,true" comes back only if each prompt waited for its own OK and not for the earlier
		// answer.
		assertEquals("true,true", t.result());
	}

	@Test
	public void getTextGivesEditedTextAfterOkAndGivenTextAfterCancel()
	{
		EngineCall<String> t = start(() -> HyperJGX.getText("Name", 10, 0, "Max"));
		edit().setText("Maks");
		assertEquals("Maks", t.press(BUTTON_POSITIVE));
		t = start(() -> HyperJGX.getText("Name", 10, 0, "Max"));
		// The edit box starts with the given text "Max" even though the previous dialog was edited
		// to "Maks".
		assertEquals("Max", edit().getText().toString());
		assertEquals("Max", t.press(BUTTON_NEGATIVE));
	}

	@Test
	public void getPasswordGivesTypedTextAfterOkAndNullAfterBack()
	{
		EngineCall<String> t = start(() -> HyperJGX.getPassword("PIN", 8));
		edit().setText("1234");
		assertEquals("1234", t.press(BUTTON_POSITIVE));
		t = start(() -> HyperJGX.getPassword("PIN", 8));
		// The password box starts empty even though the previous dialog held "1234".
		assertEquals("", edit().getText().toString());
		assertNull(t.back());
		// A third dialog, now titled "PUK", checks that a dialog shown before is prepared again
		// with the new title.
		t = start(() -> HyperJGX.getPassword("PUK", 8));
		assertEquals("PUK", title());
		t.back();
	}

	@Test
	public void destroyReleasesWaitingCaller()
	{
		EngineCall<String> t = start(() -> HyperJGX.getText("Name", 10, 0, "Max"));
		// Ending the shell while getText blocks must release the caller with the given text. c is
		// set to null so down skips it.
		Host.endShell(c);
		c = null;
		assertEquals("Max", t.result());
	}
}
