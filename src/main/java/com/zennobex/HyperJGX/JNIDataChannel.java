/*
 * Gives native code a TCP channel identified by iCObject, which every callback passes back.
 * connect resolves the host and starts a send thread that opens the socket, reports state 1 and
 * only then starts the receive thread. Both threads poll every 10 ms and report state -1 on any
 * error, and the receive thread when the peer closes, unless bClosed is set.
 */
package com.zennobex.HyperJGX;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

public class JNIDataChannel {

	private volatile boolean bClosed = false;
	private volatile Socket oSocket = null;
	private InetAddress oAddr = null;
	int 	iPort = 80;
	
	private Thread oSendThread = null;
	private Thread oRecvThread = null;
	
	private Vector<byte[]> vSendList = new Vector<byte[]>();
	
	private int iCObject = 0;

	private native void nativeOnRecvData(int obj, byte[] data, int size);

	private native void nativeOnStateChange(int obj, int state);
	
	private JNIDataChannel(int cobj) {
		iCObject = cobj;
	}
	
	public static JNIDataChannel create(int cobj) {
		return new JNIDataChannel(cobj);
	}
	
	private Runnable oSendFunc = new Runnable() {
		
		@Override
		public void run() {
			try{
				// A close that came before this socket existed could not close it, so it is closed here.
				Socket s = oSocket = new Socket(oAddr,iPort);
				if(!bClosed) nativeOnStateChange(iCObject, 1);
				else s.close();
				
				oRecvThread.start();
			
				OutputStream os = oSocket.getOutputStream();
				while( !bClosed ){
					if( oSocket.isConnected() && !oSocket.isOutputShutdown() ){
						byte[] data = null;
						synchronized (vSendList) {
							if( vSendList.size()>0 ){
								// At most one queued buffer is written per 10 ms pass, oldest
								// first.
								data = vSendList.firstElement();
								vSendList.remove(0);
							}
						}
						if( data != null ){
							os.write(data);
						}
				    }
					Thread.sleep(10); //休眠0.01秒
				}
			}catch( Exception e ){
				if(!bClosed) nativeOnStateChange(iCObject, -1);
			}
		}
	};
	
	private Runnable oRecvFunc = new Runnable() {
		
		@Override
		public void run() {
			try{
				byte[] data = new byte[1024];
				InputStream is = oSocket.getInputStream();
				while( !bClosed ){
					if( oSocket.isConnected() && !oSocket.isInputShutdown() ){
						int len = is.read(data);
						if( len<0 ){
							if(!bClosed) nativeOnStateChange(iCObject, -1);
							break;
						}
						if( len>0 ){
							// The same 1024-byte array is reused for every read, so only the first
							// len bytes are valid, and the next read overwrites them.
							nativeOnRecvData(iCObject, data, len);
						}
				    }
					Thread.sleep(10); //休眠0.01秒
				}
			}catch( Exception e ){
				if(!bClosed) nativeOnStateChange(iCObject, -1);
			}
		}
	};
	
	public void connect(String url) {
		
		// Text after the first colon is the port, so "host:8080" uses 8080; with no colon, the
		// port stays 80. A bad port or an unknown host reports state -1, and no thread starts.
		int index = url.indexOf(':');
		try{
			if( -1!=index ){
				oAddr = InetAddress.getByName(url.substring(0, index));
				iPort = new Integer(url.substring(index+1));
			}
			else{
				oAddr = InetAddress.getByName(url);
			}
		
			oSendThread = new Thread(oSendFunc);
			oRecvThread = new Thread(oRecvFunc);
			
			oSendThread.start();
		} catch (Exception e) {
			e.printStackTrace();
			nativeOnStateChange(iCObject, -1);
		}
	}
	
	public void close(){
		// Setting bClosed first makes both loops exit and silences the -1 report when closing the
		// socket makes a blocked read throw.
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
	
	public void send(byte[] data) {
		synchronized (vSendList) {
			vSendList.addElement(data);
		}
	}
}
