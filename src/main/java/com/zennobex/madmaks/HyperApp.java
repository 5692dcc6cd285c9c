/*
 * Static bridge between the Android side and a native engine, with every call gated on the flags
 * below. initApp sets up the helper subsystems and passes device details, package details and
 * config.xml entries to native code as key/value properties, then calls nativeInit with the
 * surface size. After that, update runs one frame and the input forwarders pass events on, but
 * only while bInited is set. exitApp only raises bQuit, so the native side is freed and the
 * activity finished at the end of the next update, on whichever thread calls update. freeApp
 * clears both flags, so a later initApp runs the full setup again.
 */
package com.zennobex.madmaks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.zennobex.HyperJGX.XMLElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

public class HyperApp 
{
    public static final int iSVNVersion = 3408;
	
	/**
	 * Must be set before initApp; it serves as the context for system services, package info,
	 * starting activities and finishing.
	 */
	public static HyperJGX oAppMain = null;
	public static int iMaxHttp = 0;
	/**
	 * Guards initApp against repeats and gates update and every input forwarder.
	 */
	public static boolean bInited = false;
	/**
	 * Raised by exitApp and acted on only at the end of the next update.
	 */
	public static boolean bQuit = false;
	public static int itestcount = 0;

	public static void initApp(int w,int h)
	{
        // HyperView calls this on every surface change, so only the first call after start or
        // after freeApp does any work.
        if (!bInited) {
            JNIHttpHub.InitThread(3);
            JNIGraph2D.initFontCache(64, 64);
            JNIDomain.initDomain();
            JNIFileLoader.initCache(oAppMain);
            PayPalPurchase.initPayPal(oAppMain);

            TelephonyManager tel = (TelephonyManager) oAppMain.getSystemService(Context.TELEPHONY_SERVICE);
            // With no telephony service, fixed fallback strings are passed for both keys, so
            // native code always receives them.
            if (tel != null) {
                //imei
                nativeAddProperty("IMEI", tel.getDeviceId());
                //android:sdk
                nativeAddProperty("DeviceID", String.format("%d", Integer.parseInt(Build.VERSION.SDK)));
            } else {
                nativeAddProperty("IMEI", "1234567890");
                nativeAddProperty("DeviceID", "4");
            }

            // The package of the oAppMain class is both the Identifier and the key for the version
            // lookup; if that lookup throws, AppVersion is "0".
            String packagename = oAppMain.getClass().getPackage().getName();
            nativeAddProperty("Identifier", packagename);
            try {
                nativeAddProperty("AppVersion", oAppMain.getPackageManager().getPackageInfo(packagename, 0).versionName);
            } catch (Exception e) {
                nativeAddProperty("AppVersion", "0");
                e.printStackTrace();
            }

            // cacheDir is read only after JNIFileLoader.initCache has run above.
            nativeAddProperty("TempPath", JNIFileLoader.cacheDir.getAbsolutePath() + "/temp");

            // Config entries are added after the built-in properties and before nativeInit, so
            // native init sees all of them; a config key equal to a built-in one is passed a
            // second time.
            readConfig("/com/res/config.xml");
            nativeInit(w, h);
            bInited = true;
        }
	}
	
	public static void freeApp()
	{
        // HTTP threads are stopped before native state is freed.
        JNIHttpHub.FreeThreads();
		nativeFree();
        bQuit = false;
        bInited = false;
    }  		

	public static void exitApp()
	{
		bQuit = true;
	}
	
	/**
	 * The URL goes to whatever activity handles ACTION_VIEW for it.
	 */
	public static void shellExec(String url)
	{
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        oAppMain.startActivity(it);
    }
	
	/**
	 * Per-frame order: purchases, HTTP, file loading, then native update and draw.
	 */
	public static void update() {
        if (bInited) {
            PayPalPurchase.update();
            JNIHttpHub.Update();
            JNIFileLoader.update();
            nativeUpdate();
            nativeDraw();
            // Quit is checked after drawing, so the frame in which exitApp ran still completes;
            // freeApp clears bInited, so later calls do nothing until initApp runs again.
            if (bQuit) {
                freeApp();
                oAppMain.finish();
            }
        }
    }

	public static void onKeyEvent(int type,int key)
	{
		if (bInited) {
			nativeKeyEvent(type,key);
		}
	}
	
	public static void onPenEvent(int type,int x,int y,int size)
	{
		if (bInited) {
			nativePenEvent(type,x,y,size);
		}
	}
	
	public static void onAccEvent(double x,double y,double z)
	{
		if (bInited) {
			nativeAccEvent(x,y,z);
		}
	}
	
	/**
	 * Not gated by bInited; HyperView calls this right after initApp on each surface change.
	 */
	public static void onResume()
	{
		JNIAudio.onResume();
		nativeOnResume();
	}
	public static void onPause()
	{
		JNIAudio.onPause();
		nativeOnPause();
	}
	/**
	 * Reads the whole resource into memory, decodes it as UTF-8 and applies three optional
	 * sections; a missing resource changes nothing.
	 */
	private static void readConfig(String fname) {
        InputStream in = HyperApp.class.getResourceAsStream(fname);

        if (in != null) {
            try {
                byte[] data;
                byte[] buffer = new byte[256];
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                while (true) {
                    int len = in.read(buffer);
                    if (len > 0) {
                        os.write(buffer, 0, len);
                    }
                    // Only -1 ends the loop; a read of zero bytes just loops again.
                    if (len < 0) {
                        break;
                    }
                }
                data = os.toByteArray();
                os.close();
                in.close();
                // config.xml is encoded in UTF8 : use UTF8 decoding for it
                String xmltext = null;
                try {
                    xmltext = new String(data, "UTF-8");
                    try {
                        XMLElement xml = XMLElement.parseString(xmltext);
                        // Every attribute of properties becomes a native property, and dktpath is
                        // also stored in JNIFileLoader.dktPath.
                        XMLElement node = xml.findNode("properties");
                        if (node != null) {
                            Enumeration em = node.enumerateAttributeNames();
                            while (em.hasMoreElements()) {
                                String key = (String) em.nextElement();
                                String value = node.getStringAttribute(key);
                                nativeAddProperty(key, value);
                                if (key.compareTo("dktpath") == 0) {
                                    JNIFileLoader.dktPath = value;
                                }
                            }
                        }
                        // Each child of httpbatches gives a mask and url pair to the file loader.
                        node = xml.findNode("httpbatches");
                        if (node != null) {
                            Enumeration em = node.enumerateChildren();
                            while (em.hasMoreElements()) {
                                XMLElement bnode = (XMLElement) (em.nextElement());
                                String mask = bnode.getStringAttribute("mask");
                                String url = bnode.getStringAttribute("url");
                                JNIFileLoader.setHttpBatch(mask, url);
                            }
                        }
                        // Each child of hosts maps a url to an ip in the HTTP hub's host table.
                        node = xml.findNode("hosts");
                        if (node != null) {
                            Enumeration em = node.enumerateChildren();
                            while (em.hasMoreElements()) {
                                XMLElement bnode = (XMLElement) (em.nextElement());
                                String url = bnode.getStringAttribute("url");
                                String ip = bnode.getStringAttribute("ip");
                                JNIHttpHub.htHostTable.put(url, ip);
                            }
                        }
                    } catch (Exception e) {
                        // A parse error is printed; properties already passed to native code stay
                        // in effect.
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }
	
	/**
	 * Implemented by the native library; the Java side declares only their signatures.
	 */
	private static native void nativeInit(int w,int h);
	private static native void nativeFree();
	private static native void nativeUpdate();
    private static native void nativeDraw();
	private static native void nativeKeyEvent(int key,int kcode);
	private static native void nativePenEvent(int type,int x,int y ,int size);
	private static native void nativeAccEvent(double x,double y,double z);
	private static native void nativeAddProperty(String key,String value);
	public static native void nativeOnResume();
	public static native void nativeOnPause();
	public static native void nativeAppBack();

}
