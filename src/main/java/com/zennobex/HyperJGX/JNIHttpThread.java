/*
 * Runs a background worker that takes queued HTTP requests one at a time, performs each and hands
 * its progress and result to a shared result list. The run loop picks the highest-priority stub
 * from the request vector under that vector's lock, removes it and passes it to DoRequest.
 * DoRequest rewrites the URL for proxies, opens an HttpURLConnection, sends any body and reads the
 * response into the stub. Each hand-off goes through AddNotifyList, which appends the stub to the
 * result vector and blocks until its notified flag is set elsewhere or the worker is stopped.
 * Start, Stop and cancel reach the worker from other threads through the volatile iDone flag and
 * the current connection.
 */
package com.zennobex.HyperJGX;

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

public class JNIHttpThread implements Runnable
{
	private Vector<JNIHttpStub> vRequestList = null;
	private Vector<JNIHttpStub> vResultList = null;
	
	private Thread oThread = null;
	private HttpURLConnection oConnection = null;
	private JNIHttpStub oCurStub = null;
	
	/**
	 * A value of 1 makes the run loop exit and ends any wait in AddNotifyList; Start resets it to
	 * 0.
	 */
	private volatile int iDone = 0;
	/**
	 * Progress marker reported by getState: the step DoRequest reached, plus 100 after a failure
	 * or 200 after a WAP retry.
	 */
	private int state = 0;

	public JNIHttpThread(Vector<JNIHttpStub> req, Vector<JNIHttpStub> ret)
	{
		vRequestList = req;
		vResultList = ret;

		oThread = new Thread(this);
	}

	/**
	 * A live worker has its current request cancelled and is stopped and joined before a new
	 * thread is made, because a Thread object cannot be started twice.
	 */
	public void Start()
	{
		if(oThread.isAlive())
		{
			cancel();
			Stop();
			try
			{
				oThread.join();
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		iDone = 0;
		oThread = new Thread(this);
		oThread.start();
	}

	public void Stop()
	{
		iDone = 1;
		// The field is copied first because the worker may set it to null at any moment;
		// disconnecting unblocks a read that is in progress.
		HttpURLConnection conn = oConnection;
		if(conn != null)
			conn.disconnect();
	}

	public void cancel()
	{
		if(oCurStub != null)
		{
			if(oCurStub.getListener() != null)
				oCurStub.getListener().OnHttpCancel(oCurStub);
			
			oCurStub.cancel();
		}
	}

	public void run()
	{
		try
		{
			while(1 != iDone)
			{
				synchronized(vRequestList)
				{
					int curPriority = -1;
					int size = vRequestList.size();
					int curIndex = -1;
					
					oCurStub = null;
					// The strict greater-than keeps the earliest of equal priorities, so
					// priorities 2, 5, 5 select index 1; a stub with priority -1 or lower is never
					// selected.
					for(int i=0;i<size;i++)
					{
						JNIHttpStub stub = vRequestList.elementAt(i);
						if(stub.iPriority > curPriority)
						{
							curPriority = stub.iPriority;
							oCurStub = stub;
							curIndex = i;
						}
					}
					
					if(oCurStub != null)
					{
						vRequestList.removeElementAt(curIndex);
					}						
				}
				
				try
				{
					if(oCurStub != null)
					{
						int ret;
						int cnt = 0;
						
						// A return of 1 means a WAP content type was seen; such a request is
						// retried, at most 3 attempts in total, and then fails.
						do
						{
							
							ret = DoRequest(oCurStub);
							cnt++;
							Thread.sleep(200);
						}
						while(ret == 1 && cnt < 3);
						if(ret == 1)
						{
							oCurStub.setStatus(JNIHttpStub.JGMSHTTP_ERROR);
							AddNotifyList(oCurStub);
						}
					}
					
					Thread.sleep(200);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch(Exception ae)
		{
			ae.printStackTrace();
		}
	}
	
	private int DoRequest(JNIHttpStub stub)
	{	
		InputStream is = null;
		OutputStream os = null;
		ByteArrayOutputStream dataStream = null;
		int ret = 0;
		
		try
		{
			String url = stub.getURL();
			int index, index2;
			
			// Web domain proxying
			if(JNIHttpHub.sPathProxy!=null && JNIHttpHub.sPathProxy.length()>0)
			{
				// Marks the end of the host: the first slash after the scheme, or the whole URL
				// when there is no path.
				index = url.indexOf("/", url.indexOf("://") + 3);
				if(index < 0)
				index = url.length();

				index2 = url.indexOf("gameportal.example");
				if(index2 > 0 && index2 < index)
				{
					index2 = url.indexOf(".", 7);
					if(index2 >= 0)
					{
						url.substring(7, index2);
						// When the host contains the fixed domain, the scheme and host are
						// replaced by the path proxy and the path is kept.
						url = "http://" + JNIHttpHub.sPathProxy + url.substring(index);
					}
				}				
			}

			// get host name
			index = url.indexOf("/", url.indexOf("://") + 3);
			if(index<0)
				index = url.length();
			String host = url.substring(url.indexOf("://") + 3, index);
			
			// Proxying
			String proxy = JNIHttpHub.getProxy();
			if(proxy != null && proxy.length()>0)
			{
				url = "http://" + proxy + url.substring(index);
			}

			state = 1;
			// A host with no dot fails before any connection is opened.
			if(host.indexOf(".") < 0)
				throw new Exception("Error of host!");
			
			if(stub.IsCancelled())
				throw new Exception();
			
			state = 2;
			// Reports the stub as started; the worker blocks here until that report is
			// acknowledged.
			AddNotifyList(stub);
			
			URL httpurl = new URL(url);
			
			oConnection = (HttpURLConnection)httpurl.openConnection();
			oConnection.setRequestMethod(stub.getMethod()); //Setting the RequestMethod from the stub
			oConnection.setDoInput(true);	//Allowing inputs
			oConnection.setDoOutput(stub.getRequestContent() != null && stub.getRequestContent().length > 0);	//Allowing outputs when there is a body
			oConnection.setUseCaches (false);

			state = 3;
			stub.setConnection(oConnection);
			
			state = 4;
			oConnection.setRequestProperty("X-Online-Host", host);
			
			state = 5;
			// HTTP date in GMT, e.g. "Mon, 05 Jan 2015 10:00:00 GMT"
			if(stub.getDate() > 0)
			{
				SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				oConnection.setRequestProperty("If-Modified-Since", format.format(new Date(stub.getDate())));
			}

			state = 6;
			if(stub.IsCancelled())
				throw new Exception();
			
			state = 7;
			if(stub.bHasCType == false)
				oConnection.setRequestProperty("Content-Type", "application/octet-stream");
			
			oConnection.connect();

			state = 8;
			if(stub.getRequestContent() != null && stub.getRequestContent().length > 0)
			{
				os = oConnection.getOutputStream();
				os.write(stub.getRequestContent());
				state = 88;
				os.close();
				os = null;
			}
			
			state = 9;
			int responseCode = oConnection.getResponseCode();
			stub.setStatusCode(responseCode);

			state = 99;
			String statusMsg = oConnection.getResponseMessage();
			stub.setStatusMsg(statusMsg);
			String ctype = oConnection.getContentType();
			String encoding = oConnection.getContentEncoding();

			// For codes of 300 or more no body is read, and the response content is set to null.
			if(responseCode < 300)
			{
				if(ctype != null)
				{
					ctype = ctype.toLowerCase();
					
					// Any wmlc type sets ret to 1, and plain wml does so only while the shared
					// counter is 0. The throw lands in the catch, where ret 1 skips the error
					// report so run can retry.
					if(ctype.indexOf("wmlc") >= 0)
					{
						JNIHttpHub.wmlCount++;
						ret = 1;
						
						throw new Exception("CMCC-WAP?");
					}
					
					if(ctype.indexOf("wml") >= 0)
					{
						if(JNIHttpHub.wmlCount == 0)
						{
							JNIHttpHub.wmlCount++;
							ret = 1;
							
							throw new Exception("CMCC-WAP?");
						}
					}
					
				}
				
				state = 10;
				if(stub.IsCancelled())
					throw new Exception();
				
				int len = oConnection.getContentLength();
				is = oConnection.getInputStream();
				
				// With a known length, reads stop at exactly len bytes or at end of stream,
				// whichever comes first; a stream that ends first fails the request.
				if(len>=0)
				{								
					// Get data
					byte buffer[] = new byte[512];
					// The initial capacity is capped at the buffer size, so a large declared
					// length does not allocate its whole size up front.
					dataStream = new ByteArrayOutputStream(Math.min(len, buffer.length));
					int total = 0;
					int readed = 0;
					
					while(total != len && readed != -1)
					{
						if(stub.IsCancelled())
							throw new Exception();

						// Never asks for more than is left: with len 1000, reads request 512 and
						// then 488. A read of 0 bytes does not end the loop.
						readed = is.read(buffer, 0, Math.min(buffer.length, len - total));
						if(readed > 0)
						{
							dataStream.write(buffer, 0, readed);
							total += readed;
						}
					}
					if(total != len)
						throw new Exception("Body shorter than its length!");

					stub.setRespondContent(dataStream.toByteArray());
					dataStream.close();
					dataStream = null;
				}
				else
				{
					byte buffer[] = new byte[512];
					dataStream = new ByteArrayOutputStream();
					
					while(true)
					{						
						int size = is.read(buffer);
						if(size==-1)
							break;

						if(stub.IsCancelled())
							throw new Exception();

						dataStream.write(buffer, 0, size);
					}
					
					// gzip-encoded bodies of unknown length are not delivered
					if(!"gzip".equals(encoding))
						stub.setRespondContent(dataStream.toByteArray());
					dataStream.close();
					dataStream = null;					
				}
				
				stub.setDate(oConnection.getDate());
			}
			else
				stub.setRespondContent(null);
			
			state = 11;
			// Keeps an error status that was already set instead of overwriting it with done.
			if(stub.getStatus() != JNIHttpStub.JGMSHTTP_ERROR)
				stub.setStatus(JNIHttpStub.JGMSHTTP_DONE);

			
			if(os != null)
			{
				os.close();
				os = null;
			}
			if(is != null)
			{
				is.close();
				is = null;
			}
			if(dataStream != null)
			{
				dataStream.close();
				dataStream = null;
			}
			
				
			state = 12;
			AddNotifyList(stub);
			state = 0;
		}
		catch(Exception ex)
		{
			// ret 0 means a real failure, so the stub is marked as an error and reported. With ret
			// 1, run decides the final status.
			if(ret == 0)
			{
				state = state + 100;
				ex.printStackTrace();
				
				try
				{
					stub.setStatus(JNIHttpStub.JGMSHTTP_ERROR);
					AddNotifyList(stub);
				}
				catch(Exception e)
				{
					ex.printStackTrace();
				}
			}
			else
				state = state + 200;
		}
		finally
		{
			try
			{
				// Runs on every path, so the stub never keeps a finished connection and Stop has
				// none left to disconnect.
				stub.setConnection(null);
				
				if(os != null)
					os.close();

				if(is != null)
					is.close();

				if(dataStream != null)
					dataStream.close();
				
				if(oConnection != null)
					oConnection.disconnect();
				
				oConnection = null;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}

		if(oConnection != null)
			oConnection = null;
		
		return ret;
	}

	private void AddNotifyList(JNIHttpStub stub) throws InterruptedException
	{
		if(1 != iDone)
		{
			// The flag is cleared before the stub is published, so an earlier acknowledgement
			// cannot end this wait.
			stub.setNotified(0);

			synchronized(vResultList)
			{
				vResultList.addElement(stub);
			}

			// Polls every 100 ms. The wait also ends when Stop sets iDone to 1.
			while(stub.getNotified() == 0 && iDone == 0)
			{
				Thread.sleep(100);
			}
		}
	}

	public int isBusy()
	{		
		// Stays 1 through the pause after a request finishes, until the next loop iteration clears
		// oCurStub before it selects again.
		return oCurStub!=null?1:0;
	}
	
	public String getInfo()
	{
		String info = "Free";

		if(oCurStub != null)
			info = oCurStub.getURL();
		
		return info;
	}
	
	public String getState()
	{
		String info = "FREE State: " + state;
		
		if(oCurStub != null)
		{
			// Any method other than GET is labelled POST.
			if("GET".equals(oCurStub.getMethod()))
				info = "GET State: " + state + " Notity:" + oCurStub.getNotified() + "HS: " + oCurStub.getStatus();
			else
				info = "POST State: " + state + " Notity:" + oCurStub.getNotified() + "HS: " + oCurStub.getStatus();
		}

		return info;
	}
}
