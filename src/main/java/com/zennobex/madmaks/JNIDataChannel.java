/*
 * TCP channel for a native object that is identified by an int handle. connect resolves the host
 * and starts a sender thread, which opens the socket, sets its options, reports state 1, starts
 * the receiver and then sends one queued array about every 10 ms. The receiver passes each chunk
 * it reads to native code, and a peer close or an error reports state -1 unless close was called.
 * close raises bClosed, which ends both loops.
 */
package com.zennobex.madmaks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

public class JNIDataChannel  {
	
	private volatile boolean bClosed = false;
	private volatile Socket oSocket = null;
	private InetAddress oAddr = null;
	/**
	 * Used when the url has no colon.
	 */
	int iPort = 80;
	private Thread oSendThread = null;
	private Thread oRecvThread = null;
	
	/**
	 * Filled by send callers and drained by the sender thread, guarded by its own monitor.
	 */
	private Vector<byte[]> vSendList = new Vector<byte[]>();
	
	/**
	 * Passed back to native code with every callback.
	 */
	private int iCObject = 0;

	private JNIDataChannel(int cobj) {
		iCObject = cobj;
	}

	public static Object create(int cobj)
	{
		return new JNIDataChannel(cobj);
	}

	public void connect(String url) {
        // "host:port" is split at the first colon. A bad port or an unknown host goes to the catch,
        // which reports state -1, and no thread is started.
        int index = url.indexOf(':');
        try {
            if (-1 != index) {
                oAddr = InetAddress.getByName(url.substring(0, index));
                // "example.org:8080" gives port 8080.
                iPort = new Integer(url.substring(index + 1)).intValue();
            } else {
                oAddr = InetAddress.getByName(url);
            }
            // The receiver needs the socket, so the sender thread starts it only after connecting.
            oSendThread = new Thread(oSendFunc);
            oRecvThread = new Thread(oRecvFunc);
            oSendThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            nativeOnStateChange(iCObject,-1);
        }
    }

	/**
	 * If the socket is not open yet, the call on null is caught and printed, and the sender thread
	 * closes the socket itself once it exists.
	 */
	public void close() {
        bClosed = true;
        oSendThread = null;
        oRecvThread = null;
        try {
            oSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        oSocket = null;
    }

	
	public void send(byte[] data) 
	{
		synchronized(vSendList) 
		{
			vSendList.addElement(data);
		}
	}
	private Runnable oSendFunc = new Runnable() {
		public void run() {
			byte[] data;
			try {
                // A close that came before this socket existed could not close it, so it is closed here.
                Socket s = oSocket = new Socket(oAddr, iPort);
                if (bClosed) s.close();
                // A 10 ms read timeout makes the receiver's read return often enough to check
                // bClosed.
                oSocket.setSoTimeout(10);
                oSocket.setTcpNoDelay(true);
                // A linger time of zero makes close reset the connection and discard unsent data.
                oSocket.setSoLinger(true, 0);
                oSocket.setKeepAlive(true);
                oSocket.setTrafficClass(0x10|0x04);
                if (!bClosed) {
	                nativeOnStateChange(iCObject,1);
	            }
                oRecvThread.start();
                OutputStream outputStream = oSocket.getOutputStream();
                // Arrays are sent in the order they were queued, at most one per 10 ms pass.
                while (!bClosed) {
	                if (oSocket.isConnected() && !oSocket.isOutputShutdown()) {

                        data = null;
                        synchronized (vSendList) {
                            if (vSendList.size() > 0) {
                                data = vSendList.firstElement();
                                vSendList.remove(0);
                            }
                        }
                        if (data != null) {
                            outputStream.write(data);
                            outputStream.flush();
                        } 
                    } 
                    Thread.sleep(10); 
	            }
	        } catch (Exception e) {
                e.printStackTrace();
                if (!bClosed) {
                    nativeOnStateChange(iCObject,-1);
                }
            }
        }
	};
	
	 private Runnable oRecvFunc = new Runnable() {
	        public void run() {
	        	try {
		            byte[] data = new byte[1024]; 
		            InputStream inputStream = null;
		            try {
		                inputStream = oSocket.getInputStream();
		            } catch (IOException e) {
		                e.printStackTrace();
		            }
		            while (!bClosed) {
		                if (oSocket.isConnected() && !oSocket.isInputShutdown()) {
		                    int len;
		                    try {
		                        // The same array is reused for every read, so each chunk is
		                        // overwritten by the next one.
		                        if ((len = inputStream.read(data)) > 0) {
		                            nativeOnRecvData(iCObject, data, len);
		                        } else if (len < 0) {
		                            // The peer closed the connection.
		                            if (!bClosed) {
		                                nativeOnStateChange(iCObject,-1);
		                            }
		                            break;
		                        }
		                    } catch (SocketTimeoutException ex) {

		                    } catch (IOException e) {
		                        e.printStackTrace();
		                        if (!bClosed) {
		                            nativeOnStateChange(iCObject,-1);
		                        }
		                    } 
		                }
		                try {
		                    Thread.sleep(10);
		                } catch (InterruptedException e) {
		                    e.printStackTrace();
		                }
		            }
	        	} catch (Exception e) {
                    e.printStackTrace();
                    if (!bClosed) {
                        nativeOnStateChange(iCObject,-1);
                    }
                }
	        }
	    };	
	private native void nativeOnStateChange(int cObj, int state);
	private native void nativeOnRecvData(int iCObject,byte[] data,int len); 
}
