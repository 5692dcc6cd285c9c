/*
 * Queues HTTP requests as JNIHttpStub objects on a sync list and an async list. Each list is
 * passed to JNIHttpThread workers created in InitThread, and every worker also receives the shared
 * notify list. Update, called by the owner, walks the notify list, calls each stub's listener
 * according to its status, marks the stub notified and empties the list. The second request
 * overload sends its callbacks to native functions through an inner listener keyed by a native
 * handle.
 */
package com.zennobex.HyperJGX;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Hashtable;
import java.util.Vector;

public class JNIHttpHub {
	private static Vector<JNIHttpStub> iSyncRequestList = new Vector<JNIHttpStub>();
	private static Vector<JNIHttpStub> iAsyncRequestList = new Vector<JNIHttpStub>();
	private static Vector<JNIHttpStub> iNotifyList = new Vector<JNIHttpStub>();
	private static Vector<JNIHttpThread> iAsyncThreads = new Vector<JNIHttpThread>();
	private static JNIHttpThread iSyncThread = null;
	private static JNICommHttpListener iCommListener = new JNICommHttpListener();

	/**
	 * When non-empty, this value is returned by getProxy instead of the system setting.
	 */
	private static String sProxy = null;
	public static Hashtable<String, String> htHostTable = new Hashtable<String, String>();
	public static int wmlCount = 0;
	public static String sPathProxy = null;

	public static void setProxy(String proxy) {
		sProxy = proxy;
	}

	/**
	 * Returns null when Wi-Fi is enabled and reports connection info. Otherwise it returns the
	 * system default proxy: host h on port 8080 gives "h:8080", on port 80 just "h", and with no
	 * default port it returns null.
	 */
	public static String getProxy() {

		if (sProxy != null && sProxy.length() > 0) {
			return sProxy;
		}

		String proxy = null;
		WifiManager wm = (WifiManager) HyperApp.oAppMain
				.getSystemService(Context.WIFI_SERVICE);
		if (wm != null && wm.isWifiEnabled()) {
			WifiInfo wi = wm.getConnectionInfo();
			if (wi != null) {
				return null;
			}
		}

		if (Proxy.getDefaultPort() > 0) {
			proxy = Proxy.getDefaultHost();
			if (80 != Proxy.getDefaultPort()) {
				proxy = new StringBuilder(String.valueOf(proxy)).append(":")
						.append(Proxy.getDefaultPort()).toString();
			}
		}

		return proxy;
	}

	/**
	 * Starts async_num workers on the async list plus one on the sync list. Calling it again adds
	 * more async workers and replaces the iSyncThread reference.
	 */
	public static void InitThread(int async_num) {
		for (int i = 0; i < async_num; ++i) {
			JNIHttpThread thread = new JNIHttpThread(iAsyncRequestList,
					iNotifyList);
			thread.Start();
			iAsyncThreads.addElement(thread);
		}
		iSyncThread = new JNIHttpThread(iSyncRequestList, iNotifyList);
		iSyncThread.Start();
	}

	public static void FreeThreads() {
		int n = iAsyncThreads.size();
		for (int i = 0; i < n; i++) {
			JNIHttpThread thread = iAsyncThreads.elementAt(i);
			thread.Stop();
		}
		if (iSyncThread != null) {
			iSyncThread.Stop();
		}
		iSyncThread = null;
		iSyncRequestList.removeAllElements();
		iAsyncRequestList.removeAllElements();
		iNotifyList.removeAllElements();
		iAsyncThreads.removeAllElements();
	}

	/**
	 * Each stub is appended under its list's lock, because the workers share these lists. The stub
	 * is returned so the caller can later cancel it or read its results.
	 */
	public static JNIHttpStub request(String url, JNIHttpListener listener,
			long cachetime, boolean async, int priority) {
		JNIHttpStub stub = new JNIHttpStub();
		stub.setURL(url);
		stub.setDate(cachetime);
		stub.setListener(listener);
		stub.setPriority(priority);
		if (async) {
			synchronized (iAsyncRequestList) {
				iAsyncRequestList.addElement(stub);
			}
		} else {
			synchronized (iSyncRequestList) {
				iSyncRequestList.addElement(stub);
			}
		}

		return stub;
	}

	public static JNIHttpStub request(String url, int jnipvt, long cachetime,
			boolean async, int priority, int flag) {
		JNIHttpStub stub = new JNIHttpStub();
		stub.setURL(url);
		stub.setDate(cachetime);
		stub.setListener(iCommListener);
		// This handle is passed back to the native callbacks. A value of 0 means no native call is
		// made.
		stub.iJNIPrivate = jnipvt;
		stub.setPriority(priority);
		if (async) {
			synchronized (iAsyncRequestList) {
				iAsyncRequestList.addElement(stub);
			}
		} else {
			synchronized (iSyncRequestList) {
				iSyncRequestList.addElement(stub);
			}
		}

		return stub;
	}

	/**
	 * Fires OnHttpCancel for every queued stub, clears both queues, then cancels each worker.
	 * InitThread must have run first, since iSyncThread is used without a null check.
	 */
	public static void Reset() {
		synchronized (iSyncRequestList) {
			for (int i = 0; i < iSyncRequestList.size(); i++) {
				JNIHttpStub stub = iSyncRequestList.elementAt(i);
				if (stub.getListener() != null) {
					stub.getListener().OnHttpCancel(stub);
				}
			}
			iSyncRequestList.removeAllElements();
		}
		synchronized (iAsyncRequestList) {
			for (int i = 0; i < iAsyncRequestList.size(); i++) {
				JNIHttpStub stub = iAsyncRequestList.elementAt(i);
				if (stub.getListener() != null) {
					stub.getListener().OnHttpCancel(stub);
				}
			}
			iAsyncRequestList.removeAllElements();
		}
		for (int i = 0; i < iAsyncThreads.size(); i++) {
			JNIHttpThread thread = iAsyncThreads.elementAt(i);
			thread.cancel();
		}
		iSyncThread.cancel();
	}

	/**
	 * Holds the notify list's lock for the whole pass, so stubs added meanwhile wait for the next
	 * call.
	 */
	public static void Update() {
		synchronized (iNotifyList) {
			int n = iNotifyList.size();
			int i = 0;
			try {
				for (i = 0; i < n; i++) {
					JNIHttpStub stub = iNotifyList.elementAt(i);
					if (stub == null) {
						continue;
					}
					switch (stub.getStatus()) {
					case JNIHttpStub.JNIHTTP_READY:
						if (stub.getListener() != null) {
							stub.getListener().OnHttpOpen(stub);
						}
						break;
					case JNIHttpStub.JGMSHTTP_DONE:
						if (stub.getListener() != null) {
							stub.getListener().OnHttpDone(stub);
						}
						break;
					case JNIHttpStub.JGMSHTTP_ERROR:
						if (stub.getListener() != null) {
							stub.getListener().OnHttpError(stub);
						}
						break;
					case JNIHttpStub.JGMSHTTP_USERCANCELED:
						if (stub.getListener() != null) {
							stub.getListener().OnHttpCancel(stub);
						}
						break;
					}
					// A stub is marked only after its listener has returned.
					stub.setNotified(1);
				}
				if (n > 0) {
					iNotifyList.removeAllElements();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// drop the entries handled before the failure and the failing one, marked notified
			if (i < n) {
				iNotifyList.elementAt(i).setNotified(1);
				// Example: with n = 5 and a listener throwing at i = 2, the first three entries
				// are removed and the last two are kept for the next Update.
				n = i + 1;
				for (i = 0; i < n; i++) {
					iNotifyList.removeElementAt(0);
				}
			}
		}
	}

	/**
	 * Forwards each event to the matching native function with the stub's handle. It does nothing
	 * once cancel has set the handle to 0.
	 */
	private static class JNICommHttpListener implements JNIHttpListener {
		public int OnHttpDone(JNIHttpStub httpconn) {
			if (httpconn.iJNIPrivate != 0) {
				nativeHttpStubDone(httpconn.iJNIPrivate);
			}
			return 0;
		}

		public int OnHttpError(JNIHttpStub httpconn) {
			if (httpconn.iJNIPrivate != 0) {
				nativeHttpStubError(httpconn.iJNIPrivate);
			}
			return 0;
		}

		public int OnHttpCancel(JNIHttpStub httpconn) {
			if (httpconn.iJNIPrivate != 0) {
				nativeHttpStubCancel(httpconn.iJNIPrivate);
			}
			return 0;
		}

		public int OnHttpOpen(JNIHttpStub httpconn) {
			if (httpconn.iJNIPrivate != 0) {
				nativeHttpStubOpen(httpconn.iJNIPrivate);
			}
			return 0;
		}
	};

	public static native void nativeHttpStubOpen(int jni_item_ptr);

	public static native void nativeHttpStubDone(int jni_item_ptr);

	public static native void nativeHttpStubError(int jni_item_ptr);

	public static native void nativeHttpStubCancel(int jni_item_ptr);

}
