/*
 * Holds the state of one HTTP request: method, URL, cache date, request and response bodies,
 * priority, an optional connection, the result code and message, and a status read by
 * JNIHttpHub.Update. setStatus and cancel are synchronized, and once the status is
 * JGMSHTTP_USERCANCELED, setStatus ignores every later change. iNotified is volatile so that the
 * value set by Update is seen by other threads.
 */
package com.zennobex.HyperJGX;

import java.net.HttpURLConnection;

public class JNIHttpStub {
	public static final String JNIHTTP_POST = "POST";
	public static final String JNIHTTP_GET = "GET";

	private String iMethod = JNIHTTP_GET;
	/**
	 * Stays 0 until Update has dispatched this stub, then becomes 1.
	 */
	private volatile int iNotified = 0;
	/**
	 * Receives the cachetime passed to JNIHttpHub.request.
	 */
	private long iDate = 0;
	private String sURL = null;
	private int iStatusCode;
	private String sStatusMsg;
	private byte[] aSendData;
	private byte[] aRecvData;
	private JNIHttpListener oListener = null;
	private HttpURLConnection oHttpConnection = null;

	public int iPriority = 0;
	public boolean bHasCType = false;
	private boolean sktPost = false;
	private int iStatus = JNIHTTP_READY;
	public int iJNIPrivate = 0;

	/**
	 * READY is also the initial status; Update maps it to OnHttpOpen.
	 */
	public static final int JNIHTTP_READY = 0;
	public static final int JGMSHTTP_DONE = 1;
	public static final int JGMSHTTP_ERROR = 2;
	public static final int JGMSHTTP_USERCANCELED = 3;

	public int getPriority() {
		return this.iPriority;
	}

	public void setPriority(int i) {
		this.iPriority = i;
	}

	public boolean isSocketPost() {
		return this.sktPost;
	}

	public void setSocketPost(boolean flag) {
		this.sktPost = flag;
	}

	/**
	 * Clearing iJNIPrivate stops the hub's native listener from forwarding any later event for
	 * this stub.
	 */
	public synchronized void cancel() {
		this.iStatus = JGMSHTTP_USERCANCELED;
		this.iJNIPrivate = 0;
	}

	public boolean IsCancelled() {
		return this.iStatus == JGMSHTTP_USERCANCELED;
	}

	public String getURL() {
		return this.sURL;
	}

	public void setURL(String iURL) {
		this.sURL = iURL;
	}

	public String getMethod() {
		return this.iMethod;
	}

	public void setMethod(String method) {
		this.iMethod = method;
	}

	public long getDate() {
		return this.iDate;
	}

	public void setDate(long iDate) {
		this.iDate = iDate;
	}

	/**
	 * Does nothing when no connection is attached. A failure such as setting a header after
	 * connecting is printed and then ignored.
	 */
	public void addRequestHeader(String key, String value) {
		if (this.oHttpConnection != null) {
			try {
				this.oHttpConnection.setRequestProperty(key, value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when no connection is attached, the header is absent, or the lookup throws.
	 */
	public String getRespondHeader(String key) {
		if (this.oHttpConnection != null) {
			try {
				return this.oHttpConnection.getHeaderField(key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public byte[] getRequestContent() {
		return this.aSendData;
	}

	public void setRequestContent(byte[] data) {
		this.aSendData = data;
	}

	public int getStatusCode() {
		return this.iStatusCode;
	}

	public void setStatusCode(int statuscode) {
		this.iStatusCode = statuscode;
	}

	public String getStatusMsg() {
		return this.sStatusMsg;
	}

	public void setStatusMsg(String statusmsg) {
		this.sStatusMsg = statusmsg;
	}

	public byte[] getRespondContent() {
		return this.aRecvData;
	}

	public void setRespondContent(byte[] data) {
		this.aRecvData = data;
	}

	public JNIHttpListener getListener() {
		return this.oListener;
	}

	public void setListener(JNIHttpListener iListener) {
		this.oListener = iListener;
	}

	public int getNotified() {
		return this.iNotified;
	}

	public void setNotified(int notified) {
		this.iNotified = notified;
	}

	public HttpURLConnection getConnection() {
		return this.oHttpConnection;
	}

	public void setConnection(HttpURLConnection conn) {
		this.oHttpConnection = conn;
	}

	public int getStatus() {
		return iStatus;
	}

	/**
	 * Example: after cancel, a call to setStatus(JGMSHTTP_DONE) leaves the status at
	 * JGMSHTTP_USERCANCELED, so Update reports OnHttpCancel.
	 */
	public synchronized void setStatus(int status) {
		if (iStatus != JGMSHTTP_USERCANCELED)
			iStatus = status;
	}
}
