/*
 * Streams 16-bit PCM produced by native code to an AudioTrack on its own thread. Only one static
 * instance exists at a time: startDevice stops any running one first, and the new thread's loop
 * fills one of four rotating buffers through nativeCopyBuffer and writes it to the track until
 * stop clears bRunning.
 */
package com.zennobex.HyperJGX;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class JNIAudio implements Runnable {

	private static int        iSampleRate = 8000;
	private static int        iSamplePerBuffer = 200;
	private static int        iIsStereo = 1;
	/**
	 * Bytes per buffer are samples times channels times two bytes per sample, so the defaults give
	 * 200*2*2 = 800.
	 */
	private static int        iBufSize = iSamplePerBuffer * (iIsStereo + 1) * 2;

	private static JNIAudio   iAudioInstance = null;
	
    public static void startDevice() {
    	stopDevice();
    	iAudioInstance = new JNIAudio();
    	iAudioInstance.start();
    }
    
    public static void stopDevice() {
    	if (iAudioInstance!=null) {
    		iAudioInstance.stop();
    		iAudioInstance = null;
    	}
    }

    private Thread		      iThread = null;
    private volatile boolean  bRunning = false;
    private volatile boolean  bStopped = false;
    private AudioTrack        oAudioTrack = null;
    
    private void start() {
    	iThread = new Thread(this);
    	iThread.start();
    }
    
    private void stop() {
    	// The thread is not joined; it ends its current pass, then stops and releases the track
    	// itself. bStopped covers a stop that comes before run begins or sets bRunning.
    	bStopped = true;
    	bRunning = false;
    	
    	iThread = null;
    }
    
    @Override
    public void run() {

		if (bStopped)
			return;

		byte[][] 			iWriteBufs = null;
		byte[] 				iWriteTmpBuf = null;
		int 				iBufferPtr = 0;
		int 				iBufferCount = 4;
		
		iWriteBufs = new byte[iBufferCount][iBufSize];

		// create audio player
        int minimumBufferSize = AudioTrack.getMinBufferSize(iSampleRate, 
                        iIsStereo == 1 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        oAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, iIsStereo == 1 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minimumBufferSize, AudioTrack.MODE_STREAM);
        oAudioTrack.play();
        oAudioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());

        
        bRunning = true;
        while (bRunning && !bStopped) {

			iWriteTmpBuf = iWriteBufs[iBufferPtr];
			nativeCopyBuffer(iWriteTmpBuf);
			// In stream mode, write blocks until the track takes the data, which paces the loop to
			// playback speed.
			oAudioTrack.write(iWriteTmpBuf, 0, iWriteTmpBuf.length);
			iBufferPtr = (iBufferPtr + 1) % iBufferCount;
		}
        
		oAudioTrack.stop();
		oAudioTrack.release();
		oAudioTrack = null;
    }
    
    
    private static native void nativeCopyBuffer(byte[] buffer);
    
    /**
     * Stopping first keeps a running thread off the old sizes. startDevice must be called again to
     * play in the new format, and i_isstereo must be 1 for stereo or 0 for mono.
     */
    public static void reset(int i_samplerate, int i_sampleprebuffer, int i_isstereo) {
    	
    	stopDevice();
    	
    	iSampleRate = i_samplerate;
        iSamplePerBuffer = i_sampleprebuffer;
        iIsStereo = i_isstereo;
        iBufSize = iSamplePerBuffer * (iIsStereo + 1) * 2;
    }

}
