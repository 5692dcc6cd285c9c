/*
 * Holds one HTTP request and its outcome, shared between the code that queues it and the worker
 * thread that performs it. URL, method, body, priority and If-Modified-Since date go in; status
 * code, message, body and server date come out. Status starts at ready (0) and ends at done, error
 * or user-cancelled. Once cancelled, setStatus ignores later changes. The connection is attached
 * only while the worker runs the request, so header access works only then.
 */
package com.zennobex.madmaks;

import java.net.HttpURLConnection;

public class JNIHttpStub {
	/**
	 * Final status values kept in iStatus, next to the initial ready value 0.
	 */
	public static final int JGMSHTTP_DONE = 1;
	public static final int JGMSHTTP_ERROR = 2;
	public static final int JGMSHTTP_USERCANCELED = 3;
	
	public static final int JNIHTTP_READY = 0;
	public static final String JNIHTTP_GET = "GET";
	public static final String JNIHTTP_POST = "POST";

	private String iMethod = JNIHTTP_GET;
	
	private byte[] aSendData;
	private byte[] aRecvData;
	private int iStatusCode;
	private String sStatusMsg;
	
	private volatile int iNotified = 0;//该请求结束后是否已被通知到，1表示是，0表示否
	private long iDate = 0;
	private String sURL = null;
	
	private JNIHttpListener oListener = null;
	private HttpURLConnection oHttpConnection = null;
	public int iPriority = 0;	//http请求的优先级,优先级高的先访问
	
	/*保存本条http请求是否使用socket发送，true-使用socket,false-不使用*/
	private boolean sktPost = false;
	/*http请求的状体，判断该请求是否取消、结束，发生错误*/
	private int iStatus = JNIHTTP_READY;
	
	/**个人使用字段*/
	public int iJNIPrivate = 0;
	
	public int getPriority(){return iPriority;}
	public void setPriority(int priority){this.iPriority = priority;}
	public boolean isSocketPost(){return sktPost;}
	public void setSocketPost(boolean use){this.sktPost = use;}
	/**
	 * Synchronized with setStatus, so after cancel returns, no later status write can replace the
	 * cancelled state; it also resets iJNIPrivate to 0.
	 */
	public synchronized void cancel(){
		iStatus = JGMSHTTP_USERCANCELED;
		iJNIPrivate = 0;
	}
	public boolean IsCancelled(){
		return (iStatus == JGMSHTTP_USERCANCELED);
	}
	public String getURL(){return sURL;}
	public void setURL(String url){sURL = url;}
	public String getMethod(){return iMethod;}
	/**
	 * Upper-cases the name, so "post" is stored as "POST".
	 */
	public void setMethod(String method){ iMethod = method.toUpperCase();}
	/**
	 * Milliseconds since the epoch; the worker sends If-Modified-Since only when this is above 0,
	 * and replaces it with the server's Date after a successful read.
	 */
	public long getDate(){return iDate;}
	public void setDate(long date){iDate = date;}
	
	/*访问http请求头*/
	public void addRequestHeader(String key, String value){
		// Headers are dropped unless a connection is attached, and exceptions such as those from
		// setting a header after connecting are printed and swallowed.
		if (oHttpConnection != null){
			try{
				oHttpConnection.setRequestProperty(key, value);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Gives null when no connection is attached or the lookup throws.
	 */
	public String getRespondHeader(String key){
		if (oHttpConnection != null){
			try{
				return oHttpConnection.getHeaderField(key);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public byte[] getRequestContent(){return aSendData;}
	public void setRequestContent(byte[] data){aSendData = data;}
	
	public int getStatusCode(){return iStatusCode;}
	public void setStatusCode(int statuscode){this.iStatusCode = statuscode;}
	public String getStatusMsg(){return sStatusMsg;}
	public void setStatusMsg(String statusmsg){this.sStatusMsg = statusmsg;}
	public byte[] getRespondContent(){return aRecvData;}
	public void setRespondContent(byte[] data){aRecvData = data;}
	
	public JNIHttpListener getListener(){return oListener;}
	public void setListener(JNIHttpListener listener){oListener = listener;}
	public int getNotified(){return iNotified;}
	public void setNotified(int notified){this.iNotified = notified;}
	public HttpURLConnection getConnection(){return oHttpConnection;}
	public void setConnection(HttpURLConnection conn){oHttpConnection = conn;}
	public int getStatus(){return iStatus;}
	public synchronized void setStatus(int status){
		// Cancel is terminal: for example, setStatus(JGMSHTTP_DONE) after cancel leaves the status
		// at 3.
		if (iStatus != JGMSHTTP_USERCANCELED){
			this.iStatus = status;
		}
	}
}
