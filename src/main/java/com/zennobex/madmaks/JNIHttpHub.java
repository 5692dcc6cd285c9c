/*
 * Queues HTTP requests as JNIHttpStub objects on a sync or an async list, which the JNIHttpThread
 * workers built by InitThread consume; all workers share iNotifyList. Update, run by the owner,
 * drains iNotifyList and calls each stub's listener according to stub.getStatus(). Requests made
 * with a native handle go through JNICommHttpListener, which forwards each event to native code.
 * Reset cancels queued work, and FreeThreads stops the workers and empties every list.
 */
package com.zennobex.madmaks;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Hashtable;
import java.util.Vector;

public class JNIHttpHub
{
	private static Vector<JNIHttpStub> iSyncRequestList = new Vector<JNIHttpStub>();
	private static Vector<JNIHttpStub> iAsyncRequestList = new Vector<JNIHttpStub>();
	private static Vector<JNIHttpStub> iNotifyList = new Vector<JNIHttpStub>();
	private static Vector<JNIHttpThread> iAsyncThreads = new Vector<JNIHttpThread>() ;
	private static JNIHttpThread iSyncThread = null;
	private static JNICommHttpListener iCommListener = new JNICommHttpListener();
	
	private static String sProxy = null;
	
	public static Hashtable<String, String> htHostTable = new Hashtable<String, String>();
	public static int wmlCount = 0;
	public static String sPathProxy = null;
	
	public static void setProxy(String proxy)
	{
		sProxy = proxy;
	}
	
	/**
	 * An explicit sProxy wins. Otherwise, when Wi-Fi is enabled and connection info is available,
	 * no proxy is used. Failing that, the system default host is used with :port appended unless
	 * the port is 80, so host gw on port 8080 gives gw:8080. A port of 0 or less gives null.
	 */
	public static String getProxy()
	{
		String proxy = null;
		
		if (sProxy == null || sProxy.length() <= 0)
		{
			WifiManager wm = (WifiManager)HyperApp.oAppMain.getSystemService(Context.WIFI_SERVICE);
			if (wm != null && wm.isWifiEnabled())
			{
				WifiInfo wi = wm.getConnectionInfo();
				if (wi != null)
				{
					return proxy;
				}
			}
			
			int port = Proxy.getDefaultPort();
			if(port > 0)
			{
				proxy = Proxy.getDefaultHost();
				if(80 != Proxy.getDefaultPort())
					proxy += ":" + Proxy.getDefaultPort();
			}
		}
		else
		{
			proxy = sProxy;
		}
		
		return proxy;
	}
	
	/**
	 * Must run before Reset, which uses iSyncThread without a null check.
	 */
	public static void InitThread(int async_num)
	{
		for (int i = 0; i < async_num; i++)
		 {
			 JNIHttpThread thread = new JNIHttpThread(iAsyncRequestList, iNotifyList);
			 thread.Start();
			 iAsyncThreads.addElement(thread);
		 }
		iSyncThread = new JNIHttpThread(iSyncRequestList, iNotifyList);
		iSyncThread.Start();
	}
	
	public static void FreeThreads()
	{
		int n = iAsyncThreads.size();
		for(int i=0; i<n; i++)
		{
			JNIHttpThread thread = iAsyncThreads.elementAt(i);
			thread.Stop();
		}
		
		if(iSyncThread != null)
			iSyncThread.Stop();
		iSyncThread = null;
		
		iSyncRequestList.removeAllElements();
		iAsyncRequestList.removeAllElements();
		iNotifyList.removeAllElements();
		iAsyncThreads.removeAllElements();
	}
	
	/**
	 * Each list is locked while adding because the worker threads share it.
	 */
	public static JNIHttpStub request(String url, JNIHttpListener listener, long cachetime, boolean async, int priority)
	{
		JNIHttpStub stub = new JNIHttpStub();
		stub.setURL(url);
		stub.setDate(cachetime);
		stub.setListener(listener);
		stub.setPriority(priority);
		if (async)
		{
			synchronized (iAsyncRequestList)
			{
				iAsyncRequestList.addElement(stub);
			}
		}
		else
		{
			synchronized (iSyncRequestList)
			{
				iSyncRequestList.addElement(stub);
			}
		}
		return stub;
	}
	
	/**
	 * Works like the listener variant, but events go through iCommListener to native code, keyed
	 * by jnipvt, which is kept in iJNIPrivate.
	 */
	public static Object request(String url, int jnipvt, long cachetime, boolean async, int priority, int flag)
	{
		JNIHttpStub stub = new JNIHttpStub();
		stub.setURL(url);
		stub.setDate(cachetime);
		stub.setListener(iCommListener);
		stub.iJNIPrivate = jnipvt;
		stub.setPriority(priority);
		if (async)
		{
			synchronized (iAsyncRequestList)
			{
				iAsyncRequestList.addElement(stub);
			}
		}
		else
		{
			synchronized (iSyncRequestList)
			{
				iSyncRequestList.addElement(stub);
			}
		}
		return stub;
	}
	
	/**
	 * A zero iJNIPrivate means there is no native counterpart, so the event is not forwarded.
	 */
	private static class JNICommHttpListener implements JNIHttpListener
	{
		public int OnHttpCancel(JNIHttpStub source)
		{
			if(source.iJNIPrivate != 0)
				nativeHttpStubCancel(source.iJNIPrivate);
			return 0;
		}

		public int OnHttpDone(JNIHttpStub source)
		{
			if(source.iJNIPrivate != 0)
				nativeHttpStubDone(source.iJNIPrivate);
			return 0;
		}

		public int OnHttpError(JNIHttpStub source)
		{
			if(source.iJNIPrivate != 0)
				nativeHttpStubError(source.iJNIPrivate);
			return 0;
		}

		public int OnHttpOpen(JNIHttpStub source)
		{
			if(source.iJNIPrivate != 0)
				nativeHttpStubOpen(source.iJNIPrivate);
			return 0;
		}
	}
	
	/**
	 * Every queued stub gets OnHttpCancel before the queues are cleared, and then each worker's
	 * cancel() is called.
	 */
	public static void Reset()
	{
		int i = 0;
		synchronized (iSyncRequestList)
		{
			while (i < iSyncRequestList.size())
			{
				JNIHttpStub stub = iSyncRequestList.elementAt(i);
				if (stub.getListener() != null)
					stub.getListener().OnHttpCancel(stub);
				i++;
			}
			iSyncRequestList.removeAllElements();
		}
		
		synchronized (iAsyncRequestList)
		{
			i = 0;
			while (i < iAsyncRequestList.size())
			{
				JNIHttpStub stub = iAsyncRequestList.elementAt(i);
				if (stub.getListener() != null)
					stub.getListener().OnHttpCancel(stub);
				i++;
			}
			iAsyncRequestList.removeAllElements();
		}
		
		i = 0;
		while (i < iAsyncThreads.size())
		{
			JNIHttpThread thread = iAsyncThreads.elementAt(i);
			thread.cancel();
			
			i++;
		}
		iSyncThread.cancel();
	}
	
	/**
	 * Status values 0, 1, 2 and 3 from getStatus() map to open, done, error and cancel; any other
	 * value gets no callback. Each stub is marked with setNotified(1) after its callback, and the
	 * list is emptied only when every entry has gone through.
	 */
	public static void Update()
	{
		synchronized (iNotifyList)
		{
			int n = iNotifyList.size();
			for (int i = 0; i < n; i++)
			{
				try
				{
					JNIHttpStub stub = iNotifyList.elementAt(i);
					if (stub == null)
						continue;
					switch (stub.getStatus())
					{
						case JNIHttpStub.JNIHTTP_READY:
						{
							if (stub.getListener() != null)
								stub.getListener().OnHttpOpen(stub);
							break;
						}
						case JNIHttpStub.JGMSHTTP_DONE:
						{
							if (stub.getListener() != null)
								stub.getListener().OnHttpDone(stub);
							break;
						}
						case JNIHttpStub.JGMSHTTP_ERROR:
						{
							if (stub.getListener() != null)
								stub.getListener().OnHttpError(stub);
							break;
						}
						case JNIHttpStub.JGMSHTTP_USERCANCELED:
						{
							if (stub.getListener() != null)
								stub.getListener().OnHttpCancel(stub);
							break;
						}
					}
					stub.setNotified(1);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					
					// the failing stub counts as notified too and is dropped with those before it
					iNotifyList.elementAt(i).setNotified(1);
					int count = i + 1;
					for(i=0; i<count; i++)
						iNotifyList.removeElementAt(0);						
					
					return;
				}
			}
			if (n > 0)
			{
				try
				{
					iNotifyList.removeAllElements();
				}
				catch(Exception e)
				{
				}
			}
        }
	}
	
	public static native void nativeHttpStubOpen(int jnipvt);
	public static native void nativeHttpStubDone(int jnipvt);
	public static native void nativeHttpStubCancel(int jnipvt);
	public static native void nativeHttpStubError(int jnipvt);
}
