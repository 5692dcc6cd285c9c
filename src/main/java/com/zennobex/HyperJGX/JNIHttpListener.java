/*
 * Callbacks JNIHttpHub.Update makes on its caller's thread, chosen by stub status; their return
 * values are ignored.
 */
package com.zennobex.HyperJGX;

public interface JNIHttpListener {
	public int OnHttpDone(JNIHttpStub httpconn);

	public int OnHttpError(JNIHttpStub httpconn);

	public int OnHttpCancel(JNIHttpStub httpconn);

	public int OnHttpOpen(JNIHttpStub httpconn);
}
