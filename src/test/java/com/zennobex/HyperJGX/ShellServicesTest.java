package com.zennobex.HyperJGX;

import static com.zennobex.madmaks.ServicesTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.media.AudioTrack;
import com.sun.net.httpserver.HttpServer;
import com.zennobex.EngineLog;
import com.zennobex.Host;
import java.io.DataInputStream;
import java.net.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

/** The engine shell's own audio, TCP channel and HTTP code, which differ from the game's. */
@RunWith(RobolectricTestRunner.class)
public class ShellServicesTest
{
	@Test
	public void audioPlaysWhatTheEngineFillsInStereoUntilStopped() throws Exception
	{
		ActivityController<HyperJGX> c = Host.shell();
		ShadowAudioTrack.addAudioDataListener(AUDIO);
		JNIAudio.reset(22050, 50, 1);
		JNIAudio.startDevice();
		byte[] b = played();
		assertEquals(22050, track.getSampleRate());
		assertEquals(2, track.getChannelCount());
		assertEquals(200, b.length);
		assertEquals((byte) 0xa0, b[0]);
		// The playing track is held in a local so the lambda below polls that one, whatever track
		// refers to after the stop.
		AudioTrack t = track;
		JNIAudio.stopDevice();
		// The track reaches STATE_UNINITIALIZED on its own time after the stop, so its state is
		// polled through await.
		assertTrue(await(() -> t.getState() == AudioTrack.STATE_UNINITIALIZED));
		ShadowAudioTrack.removeAudioDataListener(AUDIO);
		Host.endShell(c);
	}

	@Test
	@Config(shadows = HeldTrack.class)
	public void audioStopJustAfterStartEndsThePlay() throws Exception
	{
		ActivityController<HyperJGX> c = Host.shell();
		assertTrue(stopJustAfterStart(JNIAudio::startDevice, JNIAudio::stopDevice));
		Host.endShell(c);
	}

	@Test
	public void dataChannelConnectsSendsReceivesAndCloses() throws Exception
	{
		ActivityController<HyperJGX> c = Host.shell();
		// Ephemeral port with backlog 1; the 5-second accept timeout turns a connect that never
		// arrives into a failure, not a hang.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(5000);
		EngineLog.start();
		JNIDataChannel ch = JNIDataChannel.create(3);
		ch.connect("127.0.0.1:" + server.getLocalPort());
		Socket s = server.accept();
		s.setSoTimeout(5000);
		// A successful connect reaches the engine as state 1 for channel 3.
		assertEquals("HyperJGX.JNIDataChannel.nativeOnStateChange(3, 1)", EngineLog.await("HyperJGX.JNIDataChannel."));
		ch.send("abc".getBytes());
		ch.send("de".getBytes());
		byte[] got = new byte[5];
		// readFully waits for all five bytes, so the two sends are checked as one stream "abcde".
		new DataInputStream(s.getInputStream()).readFully(got);
		assertEquals("abcde", new String(got));
		s.getOutputStream().write("hello".getBytes());
		// The engine is handed a 1024-byte buffer with a count of 5, the length of "hello".
		assertEquals("HyperJGX.JNIDataChannel.nativeOnRecvData(3, 1024 bytes, 5)", EngineLog.await("HyperJGX.JNIDataChannel.nativeOnRecvData"));
		ch.close();
		Thread.sleep(200);
		// The sleep leaves room for late callbacks; only the connect and receive lines remain, so
		// close itself reports nothing.
		assertEquals(2, EngineLog.with("HyperJGX.JNIDataChannel.").size());
		s.close();
		server.close();
		// The server is closed, so channel 4's connect is refused and reported as -1.
		JNIDataChannel.create(4).connect("127.0.0.1:" + server.getLocalPort());
		assertEquals("HyperJGX.JNIDataChannel.nativeOnStateChange(4, -1)", EngineLog.await("HyperJGX.JNIDataChannel.nativeOnStateChange(4"));
		Host.endShell(c);
	}

	@Test
	public void dataChannelReportsPeerCloseAndBadPort() throws Exception
	{
		ActivityController<HyperJGX> c = Host.shell();
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(5000);
		EngineLog.start();
		JNIDataChannel ch = JNIDataChannel.create(5);
		ch.connect("127.0.0.1:" + server.getLocalPort());
		// Closing the accepted socket at once ends the stream, which the channel reports as -1
		// after its 1.
		server.accept().close();
		assertEquals("HyperJGX.JNIDataChannel.nativeOnStateChange(5, -1)", EngineLog.await("HyperJGX.JNIDataChannel.nativeOnStateChange(5, -1"));
		Thread.sleep(100);
		assertEquals(asList("HyperJGX.JNIDataChannel.nativeOnStateChange(5, 1)", "HyperJGX.JNIDataChannel.nativeOnStateChange(5, -1)"),
			EngineLog.with("HyperJGX.JNIDataChannel."));
		ch.close();
		server.close();
		// A port given as "http" instead of a number fails the connect as -1.
		JNIDataChannel.create(6).connect("127.0.0.1:http");
		assertEquals("HyperJGX.JNIDataChannel.nativeOnStateChange(6, -1)", EngineLog.await("HyperJGX.JNIDataChannel.nativeOnStateChange(6"));
		Host.endShell(c);
	}

	@Test
	public void httpGivesOpenThenDoneWithStatusAndBodyOrError() throws Exception
	{
		// The first 200 bytes stay zero and the rest are 'x', so dropped or shifted bytes break
		// assertArrayEquals.
		byte[] body = new byte[1300];
		java.util.Arrays.fill(body, 200, 1300, (byte) 'x');
		HttpServer server = server(body);
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		ActivityController<HyperJGX> c = Host.shell();
		EngineLog.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		JNIHttpStub fixed = JNIHttpHub.request(url + "/fixed", 5, 0, false, 0, 0);
		JNIHttpStub chunked = JNIHttpHub.request(url + "/chunked", 6, 0, true, 0, 0);
		JNIHttpStub missing = JNIHttpHub.request(url + "/missing", 7, 0, true, 0, 0);
		JNIHttpHub.request("http://127.0.0.1:" + closed.getLocalPort() + "/", 8, 0, true, 0, 0);
		JNIHttpHub.request("http://nodot/", 9, 0, true, 0, 0);
		// Per id, in order: the three served paths give Open then Done, the refused port gives
		// Open before Error, and the dotless host gives Error alone; frames are drawn to deliver
		// them.
		assertEquals(asList("Open Done", "Open Done", "Open Done", "Open Error", "Error"),
			http(() -> Host.view(c.get()).onDrawFrame(null), "HyperJGX.JNIHttpHub.nativeHttpStub", 5, 6, 7, 8, 9));
		assertEquals(200, fixed.getStatusCode());
		assertArrayEquals(body, fixed.getRespondContent());
		assertArrayEquals(body, chunked.getRespondContent());
		// A 404 keeps its status code but leaves the content null.
		assertEquals(404, missing.getStatusCode());
		assertNull(missing.getRespondContent());
		Host.endShell(c);
		server.stop(0);
	}
}
