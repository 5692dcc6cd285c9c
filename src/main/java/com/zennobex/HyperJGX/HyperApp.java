/*
 * Acts as a static bridge between the Android activity and a native engine. initApp sets up the
 * HTTP, font, domain and file-loader helpers. It then pushes device, package and config-file
 * settings to native code through nativeAddProperty, and finally calls nativeInit with the screen
 * size and orientation. bInited gates the per-frame update and every input forwarder, so nothing
 * reaches native code before initialisation or after freeApp. exitApp only sets bQuit, and the
 * next update call frees everything and finishes oAppMain. oAppContext must be set before initApp,
 * and oAppMain before update or shellExec.
 */
package com.zennobex.HyperJGX;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

public class HyperApp {
	public static final int iSVNVersion = 3403;
	public static HyperJGX oAppMain = null;
	public static HyperJGX oAppContext = null;
	public static int iMaxHttp = 0;
	/**
	 * Set only at the end of initApp and cleared by freeApp, so initApp does its work once per
	 * init/free cycle.
	 */
	public static boolean bInited = false;
	/**
	 * A deferred quit request that update acts on, rather than quitting inside exitApp itself.
	 */
	public static boolean bQuit = false;

	private native static void nativeInit(int iWidth, int iHeight, int iOri);

    private native static void nativeFree();

    private native static void nativeAccEvent(double x, double y, double z);

    private native static void nativeKeyEvent(int code, int flag);

    private native static void nativePenEvent(int type, int key, int x, int y);

    private native static void nativeAddProperty(String key, String value);

    private native static void nativeUpdate();

    public native static void nativeAppBack();

    public static void initApp(int iWidth, int iHeight) {
    	if (!bInited) {
    		// These helpers are set up before readConfig, which writes into JNIFileLoader and
    		// JNIHttpHub state.
    		JNIHttpHub.InitThread(3);
    		JNIGraph2D.initFontCache(64, 64);
    		JNIDomain.initDomain();
    		JNIFileLoader.initCache(oAppContext);
        	TelephonyManager tm = (TelephonyManager)oAppContext.getSystemService(Context.TELEPHONY_SERVICE);
        	if (tm != null) {
        		HyperApp.nativeAddProperty("IMEI", tm.getDeviceId());
        		HyperApp.nativeAddProperty("DeviceID", tm.getDeviceSoftwareVersion());
        	}
        	else {
        		// placeholder values when no telephony service is available
        		HyperApp.nativeAddProperty("IMEI", "1234567890");
        		HyperApp.nativeAddProperty("DeviceID", "1.6");
        	}
		    String packagename = oAppContext.getResources().getText(R.string.package_id).toString();
		    HyperApp.nativeAddProperty("Identifier", packagename);
		    try {
		    	// If no installed package matches the id from resources, getPackageInfo throws and
		    	// "0" is reported instead.
		    	HyperApp.nativeAddProperty("AppVersion", oAppContext.getPackageManager().getPackageInfo(packagename, 0).versionName);
		    }
		    catch (Exception e) {
		    	HyperApp.nativeAddProperty("AppVersion", "0");
		    	e.printStackTrace();
		    }
			readConfig("/com/res/config.xml");
        	// Only an explicit landscape request maps to 0; portrait, unspecified or sensor-driven
        	// orientations all pass 1.
        	if (oAppContext.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        		HyperApp.nativeInit(iWidth, iHeight, 0);
        	else
        		HyperApp.nativeInit(iWidth, iHeight, 1);
	    	// Set after nativeInit returns, so events arriving during initialisation are ignored.
	    	bInited = true;    		
    	}
    }
    
    public static void freeApp() {
    	JNIHttpHub.FreeThreads();
    	nativeFree();
    	// Clearing bQuit lets a later initApp start a session that does not end on its first
    	// update.
    	bQuit = false;
    	bInited = false;
    }
    
    public static void exitApp() {
    	bQuit = true;
    }
    
    public static void shellExec(String path) {
    	Intent e = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
    	oAppMain.startActivity(e);
    }
    public static void update() {
    	if (bInited) {
    		JNIHttpHub.Update();
    		JNIFileLoader.update();
    		HyperApp.nativeUpdate();
    		// The quit is handled after nativeUpdate, so the current frame completes first;
    		// freeApp then clears bInited and later update calls do nothing.
    		if (bQuit) {
    			freeApp();
    			oAppMain.finish();
    		}
    	}
    }
    
    public static void onKeyEvent(int type, int key) {
    	if (bInited)
    		nativeKeyEvent(type, key);
    }
    
    public static void onPenEvent(int cmd, int px, int py, int size) {
    	// The native side takes size in its second argument and the coordinates after it, unlike
    	// this method's parameter order.
    	if (bInited)
    		HyperApp.nativePenEvent(cmd, size, px, py);
    }
    
    public static void onAccEvent(double x, double y, double z) {
    	if (bInited)
    		HyperApp.nativeAccEvent(x, y, z);
    }    
	 private static void readConfig(String filename) {
		 // Looked up on the classpath; a missing resource leaves the built-in settings unchanged
		 // without any error.
		 InputStream in = HyperApp.class.getResourceAsStream(filename);
		 if (in != null) {
			 try {
			 byte[] byteBuffer = new byte[256];
			 ByteArrayOutputStream oBuf = new ByteArrayOutputStream();
			 int len = 0;
			 do {		        
			 	// read returns -1 at end of stream, which ends the loop; a zero-length read writes
			 	// nothing and reads again.
			 	len = in.read(byteBuffer);
		        if (len > 0) {
		        	oBuf.write(byteBuffer, 0, len);
		        }
			 } while (len >= 0);
			 byte[] bytes = oBuf.toByteArray();
			 oBuf.close();
			 in.close();
			 in = null;
			 try {
				 String in_xml = new String(bytes, "UTF-8");
			     bytes = null;
			     try {
			    	    XMLElement xml = XMLElement.parseString(in_xml);
			    	    in_xml = null;
			    	    XMLElement props = xml.findNode("properties");
			    	    if (props != null) {
			    	    	// Every attribute of the properties node becomes a native property,
			    	    	// and "dktpath" is also copied into JNIFileLoader.
			    	    	for (Enumeration<?> key = props.enumerateAttributeNames(); key.hasMoreElements(); ) {
			    	    		String szKey = (String)key.nextElement();
			    	    		String szProp = props.getStringAttribute(szKey);
			    	    		HyperApp.nativeAddProperty(szKey, szProp);
			    	    		if (szKey.compareTo("dktpath") == 0)
			    	    			JNIFileLoader.dktPath = szProp;
			    	    	}
			    	    }
			    	    XMLElement https = xml.findNode("httpbatches");
			    	    if (https != null) {
			    	    	// Each child of httpbatches registers a mask/url pair with the file
			    	    	// loader.
			    	    	for (Enumeration<?> key = https.enumerateChildren(); key.hasMoreElements(); ) {
			    	    		XMLElement bnode = (XMLElement)key.nextElement();
			    	    		String mask = bnode.getStringAttribute("mask");
			    	    		String url = bnode.getStringAttribute("url");
			    	    		JNIFileLoader.setHttpBatch(mask, url);
			    	    	}
			    	    }
			    	    XMLElement hosts = xml.findNode("hosts");
			    	    if (hosts != null) {
			    	    	for (Enumeration<?> key = hosts.enumerateChildren(); key.hasMoreElements(); ) {
			    	    		XMLElement bnode = (XMLElement)key.nextElement();
			    	    		String url = bnode.getStringAttribute("url");
			    	    		String ip = bnode.getStringAttribute("ip");
			    	    		// Maps a host url to a fixed ip in JNIHttpHub's host table.
			    	    		JNIHttpHub.htHostTable.put(url, ip);
			    	    	}
			    	    }
			    	} catch (Exception er) {
			    		er.printStackTrace();
			    	}
				} catch (UnsupportedEncodingException e) {
				    e.printStackTrace();
				}			 
			 } catch (IOException er) {}
			 finally {
				 // in is non-null here only when reading failed before it was closed above.
				 if (in != null) {
					 try {
						 in.close();
						 in = null;
					 }
					 catch (IOException e) {}
				 }
			 }
		}
	 }
}
