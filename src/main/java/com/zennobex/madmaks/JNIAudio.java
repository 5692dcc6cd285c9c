/*
 * Streams 16-bit PCM to an AudioTrack on its own thread, and native code fills each buffer before
 * it is written. While the static pause flag is set, silence is written instead, so the stream
 * keeps running. startDevice replaces any running instance, and reset changes the format used by
 * the next start.
 */
package com.zennobex.madmaks;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class JNIAudio implements Runnable {
    static private boolean bPaused = false;
	static private int iSampleRate = 8000;
	static private int	iSamplePerBuffer = 200;
	/**
	 * 1 means stereo; any other value gives mono.
	 */
	static private int iIsStereo = 1;
	/**
	 * Bytes per buffer are samples times channels times 2, so 200 stereo samples take 800 bytes.
	 */
	static private	int iBufSize = (iSamplePerBuffer)*(iIsStereo+1)*2; 
	static private JNIAudio iAudioInstance = null; 
	private	Thread	iThread = null;
	private	volatile boolean bRunning = false;
	private	volatile boolean bStopped = false;
	private AudioTrack oAudioTrack = null;
	
	public static void onResume() {
        bPaused = false;
    }
    public static void onPause() {
        bPaused = true;
    }

    public static void startDevice()
	{	
		stopDevice();
		iAudioInstance = new JNIAudio();
		iAudioInstance.start();
	}
	public static void stopDevice()
	{
		if (iAudioInstance != null) {
			iAudioInstance.stop();
			iAudioInstance = null;
		}
	}
	private void start()
	{

		iThread = new Thread(this);
		iThread.start();

	}
	/**
	 * Only flags are changed; the thread leaves its loop after the current write returns and then
	 * releases the track.
	 */
	private void stop()
	{
		bStopped = true;
		bRunning = false;
		iThread = null;
		
	}


	/**
	 * Playback is left stopped; startDevice must be called to play with the new settings.
	 */
	public static void reset(int samplerate,int sampleprebuffer,int isstereo)
	{
		stopDevice();
		iSampleRate     = samplerate;
		iSamplePerBuffer = sampleprebuffer;
		iIsStereo 		= isstereo;
		iBufSize = (iSamplePerBuffer)*(iIsStereo+1)*2; 		
	}
	
	@Override
	public void run() {
		if (bStopped) {
			return;
		}
		int bufferCount;
		int minsize;
		int curBuffer = 0;
		bufferCount = 4;
		// Four buffers are used in turn, so after index 3 the next fill goes into index 0.
		byte[][] buffers = new byte[bufferCount][iBufSize];
		byte[] buffer;
		byte[] zerobuffer = new byte[iBufSize]; 
		int channelConfig = iIsStereo == 1 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
		minsize = AudioTrack.getMinBufferSize(iSampleRate,channelConfig,AudioFormat.ENCODING_PCM_16BIT);
		oAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,iSampleRate,channelConfig,AudioFormat.ENCODING_PCM_16BIT,minsize,AudioTrack.MODE_STREAM);
		oAudioTrack.play();
		oAudioTrack.setStereoVolume(AudioTrack.getMaxVolume(),AudioTrack.getMaxVolume());
		bRunning = true;
		// bStopped is checked too, as a stop may come before bRunning is set here.
		while (bRunning && !bStopped) {
			if (bPaused) {
				buffer = zerobuffer;
			}
			else {
				buffer = buffers[curBuffer];
				nativeCopyBuffer(buffer);
				curBuffer++;
				curBuffer %= bufferCount; 			
			}
			// In stream mode this write blocks until the data is queued, which sets the pace of
			// the loop.
			oAudioTrack.write(buffer, 0, buffer.length);
		}
		oAudioTrack.stop();
		oAudioTrack.release();
		oAudioTrack = null;
	}
	private static native void nativeCopyBuffer(byte[] buffer);
}
