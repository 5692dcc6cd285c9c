/*
 * Callbacks that JNIHttpHub.Update and Reset make for a stub's open, done, cancel or error events.
 */
package com.zennobex.madmaks;

public interface JNIHttpListener
{
	public int OnHttpOpen(JNIHttpStub source);

    public int OnHttpDone(JNIHttpStub source);

    public int OnHttpCancel(JNIHttpStub source);

    public int OnHttpError(JNIHttpStub source);
}
