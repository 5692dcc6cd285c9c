/*
 * Runs one worker thread that takes the highest-priority stub from a shared request vector,
 * performs it over HttpURLConnection and hands it to a shared result vector. Each hand-off blocks
 * the worker until the consumer sets the stub's notified flag or a stop is requested. A request
 * normally reaches the result list twice: once after the connection is set up but before connect,
 * when headers can still be added, and once when it finishes. The caller builds the object with
 * both vectors, then calls Start; Stop ends the loop and aborts the current connection.
 */
package com.zennobex.madmaks;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class JNIHttpThread implements Runnable {

	/**
	 * Both vectors belong to the caller; this class locks each on itself while taking or adding
	 * stubs.
	 */
	private Vector<JNIHttpStub> vRequestList = null;
	private Vector<JNIHttpStub> vResultList = null;

	private Thread oThread = null;
	private HttpURLConnection oConnection = null;
	
	private JNIHttpStub oCurStub = null;//当前正进行处理的连接
	/**
	 * 1 means a stop was requested; checked by the run loop and the notify wait.
	 */
	private volatile int iDone = 0;

	public JNIHttpThread(Vector<JNIHttpStub> req,Vector<JNIHttpStub> ret) {
		vRequestList = req;
		vResultList = ret;
		
		// The thread is only created here; Start runs it.
		oThread = new Thread(this);
	}

	/**
	 * If the worker is still alive, its current request is cancelled and it is stopped and
	 * waited for; a new thread then takes over the same lists.
	 */
	public void Start() {	
		if(oThread.isAlive()){
			cancel();
			Stop();
			try {
				oThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		iDone = 0;
		oThread = new Thread(this);
		oThread.start();
	}

	/**
	 * Disconnecting from the calling thread breaks a blocking read; the field is copied first
	 * because DoRequest clears it in its finally block.
	 */
	public void Stop() {
		iDone = 1;
		HttpURLConnection conn = oConnection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	/**
	 * The listener hears of the cancel first; DoRequest then sees IsCancelled at its next check
	 * and abandons the request.
	 */
	public void cancel() {
		if (oCurStub != null) {
			if (oCurStub.getListener() != null) {
				oCurStub.getListener().OnHttpCancel(oCurStub);
			}
			oCurStub.cancel();
		}
	}

	public void run() {
		try {
			while (1 != iDone) {
			synchronized (vRequestList) {
				int curp = -1;
				int curid = -1;
				oCurStub = null;
				
				int n = vRequestList.size();
				for (int i = 0; i < n; ++i) {
					JNIHttpStub stub = vRequestList.elementAt(i);
					// A stub needs priority 0 or more to be picked, since curp starts at -1, and
					// among equal priorities the earliest queued wins; for priorities [2,5,5]
					// index 1 is taken.
					if (stub.iPriority > curp) {
						curp = stub.iPriority;
						oCurStub = stub;
						curid = i;
					}
				}
				if (oCurStub != null) {
					// Removal happens under the same lock as the search, so no other thread takes
					// the same stub.
					vRequestList.removeElementAt(curid);
				}
			}
				try {
					if (oCurStub != null) {
						int ret;
						int cnt = 0;//防止过载时http无限重试
						// Retries only when DoRequest asks for it (the wml content-type check), at
						// most 3 attempts, 200 ms apart; after the third the request fails.
						do {
							ret = DoRequest(oCurStub);
							++cnt;
							Thread.sleep(200);
						} while ((ret == 1) && (cnt < 3));
						// Still asking for a retry after the third try, so the request is failed
						// and delivered here.
						if (ret == 1) {
							oCurStub.setStatus(JNIHttpStub.JGMSHTTP_ERROR);
							AddNotifyList(oCurStub);
						}
					}
					// Also the idle poll interval when the queue is empty.
					Thread.sleep(200);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		} catch (Exception ae) {
			ae.printStackTrace();
		}
	}

	/**
	 * @return 返回1表示需要重试，否则返回0
	 */
	private int DoRequest(JNIHttpStub stub) {
		InputStream is = null;
		OutputStream os = null;
		ByteArrayOutputStream datastream = null;
		boolean bRetry = false;
		try {
			String url = stub.getURL();
			
			if (JNIHttpHub.sPathProxy != null && JNIHttpHub.sPathProxy.length() > 0){
				int index = url.indexOf("/",url.indexOf("://") + 3);
				if (index < 0){
					index = url.length();
				}
				
				int index2 = url.indexOf("gameserver.example");
				if (index2 >0 && index2 < index){
					index2 = url.indexOf(".",7);
					if (index2 >= 0){
						String index3 = url.substring(7,index2);
						url = "http://" + JNIHttpHub.sPathProxy + url.substring(index);
					}
				}
			}
			
			int index = url.indexOf("/",url.indexOf("://") + 3);
			if (index < 0){
				index = url.length();
			}
			
			// The host is taken after any path-proxy rewrite and travels in X-Online-Host, while a
			// general proxy from getProxy replaces it in the URL itself.
			String host = url.substring(url.indexOf("://") + 3,index);
			String proxy = JNIHttpHub.getProxy();
			if (proxy != null && proxy.length() > 0){
				url = "http://" + proxy + url.substring(index);
			}
			
			int epos = host.indexOf(".");
			// A host with no dot, such as "localhost", fails the request.
			if (epos < 0) {
				//host错误
				throw new Exception("Error of host!");
			}
			// A bare exception ends the request through the catch block; a cancelled stub keeps
			// its cancelled status there because setStatus ignores the error.
			if (stub.IsCancelled())
				throw new Exception();
			
			oConnection = (HttpURLConnection) (new URL(url)).openConnection();// 根据url和其他信息打开一个连接
			stub.setConnection(oConnection);
			oConnection.setDoInput(true);// 设置可以读取Internet内容
			oConnection.setUseCaches(false);
			
			oConnection.setRequestProperty("Content-type", "application/octet-stream");
			oConnection.setRequestProperty("X-Online-Host", host);
			// First hand-off: the connection is attached but not yet connected, so the consumer
			// can add request headers while the worker waits.
			AddNotifyList(stub);
			oConnection.setRequestMethod(stub.getMethod());
			oConnection.setDoOutput(stub.getRequestContent() != null && stub.getRequestContent().length > 0);// 有内容要发时才设置可以输出
			if (stub.getDate() > 0){
				// HTTP date in GMT, e.g. "Mon, 05 Jan 2015 10:00:00 GMT".
				SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				oConnection.setRequestProperty("If-Modified-Since",format.format(new Date(stub.getDate())));
			}
			
			if (stub.IsCancelled()) {
				throw new Exception();
			}
			
			oConnection.connect();
						
			if (stub.getRequestContent() != null && stub.getRequestContent().length > 0) {
				os = oConnection.getOutputStream();
				os.write(stub.getRequestContent());
				os.close();
				os = null;
			}
			
			int statusCode = oConnection.getResponseCode();
			stub.setStatusCode(statusCode);
			stub.setStatusMsg(oConnection.getResponseMessage());
			String ctype = oConnection.getContentType();
			String etype = oConnection.getContentEncoding();
			// Codes of 300 and up are delivered with no body and still marked done.
			if (statusCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
				stub.setRespondContent(null);
			} else {
				// "wmlc" always asks for a retry, and "wml" only while the shared counter is still
				// 0; bRetry makes the catch block skip the error path so run can retry.
				if (ctype != null){//检测cmwap
					ctype = ctype.toLowerCase();
					if (ctype.indexOf("wmlc") >=0){
						++JNIHttpHub.wmlCount;
						bRetry = true;
						throw new Exception("CMCC-WAP?");
					}else{
						if ((ctype.indexOf("wml") >=0) && (JNIHttpHub.wmlCount == 0)){
							++JNIHttpHub.wmlCount;
							bRetry = true;
							throw new Exception("CMCC-WAP?");
						}
					}
				}
				
				if (stub.IsCancelled()){
					throw new Exception();
				}
				
				int len = oConnection.getContentLength();
				is = oConnection.getInputStream();
				byte[] data;
				
				// getContentLength gives -1 when the length is unknown; otherwise the body goes
				// into an array of exactly that size.
				if (len >= 0){
					data = new byte[len];
					int bytesread = 0;
					int actual = 0;
					// Stops on end of stream, which fails the request: the body is shorter than
					// its declared length.
					while ((bytesread != len) && (actual != -1)){
						if (stub.IsCancelled()){
							throw new Exception();
						}
						actual = is.read(data, bytesread, len - bytesread);
						bytesread += actual;
					}
					if (actual == -1){
						throw new Exception("Body shorter than its length!");
					}
					
					if ("gzip".equals(etype)){
						
					}
					stub.setRespondContent(data);
				}else{
					//内容长度不明,要用流读
					byte buf[] = new byte[512];
					datastream = new ByteArrayOutputStream();
					while (true) {
						int readed = is.read(buf);
						if (readed == -1) break;
						if (stub.IsCancelled()){
							throw new Exception();
						}
						datastream.write(buf, 0, readed);
					}
					
					if ("gzip".equals(etype)){
					}else{
						data = datastream.toByteArray();
						stub.setRespondContent(data);
					}
					datastream.close();
					datastream = null;
				}
				
				stub.setDate(oConnection.getDate());
			}
			// The status becomes done unless it was already error; a cancelled stub stays
			// cancelled.
			if (stub.getStatus() != JNIHttpStub.JGMSHTTP_ERROR){
				stub.setStatus(JNIHttpStub.JGMSHTTP_DONE);
			}
			if (os != null) {
				os.close();
				os = null;
			}
			if (is != null) {
				is.close();
				is = null;
			}
			if (datastream != null) {
				datastream.close();
				datastream = null;
			}
			
			// Second hand-off, with the finished result.
			AddNotifyList(stub);
			
		} catch (Exception e) {
			// On a retry the stub is not delivered here; run decides after its attempts.
			if (!bRetry) {
				e.printStackTrace();
				try {
					stub.setStatus(JNIHttpStub.JGMSHTTP_ERROR);
					AddNotifyList(stub);
				} catch (Exception ae) {
					e.printStackTrace();
				}
			}
		}finally{
			try{
				// Runs on every path, so the stub never keeps a connection after DoRequest
				// returns.
				stub.setConnection(null);			
				if (os != null) {
					os.close();
				}
				if (is != null) {
					is.close();
				}
				if (datastream != null) {
					datastream.close();
				}
				if (oConnection != null) {
					oConnection.disconnect();
				}
				oConnection = null;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		if (oConnection != null){
			oConnection = null;
		}
		return bRetry ? 1:0;
	}

	/**
	 * Nothing is delivered once a stop was requested. The consumer must set notified to a nonzero
	 * value, or the worker polls every 100 ms until a stop.
	 */
	private void AddNotifyList(JNIHttpStub stub) throws InterruptedException {
		if (1 != iDone) {
			stub.setNotified(0);
			synchronized (vResultList) {
				vResultList.addElement(stub);			
			}
			while (stub.getNotified() == 0) {
				if (iDone != 0) break;
				Thread.sleep(100);
			}
		}
	}

	/**
	 * 1 while a stub is selected, including while the worker is blocked on a hand-off.
	 */
	public int isBusy() {
		return (oCurStub != null) ? 1 : 0;
	}

	public String getInfo() {
		return (oCurStub != null) ? oCurStub.getURL() : "Free";
	}
}
