/*
 * Hosts a full-screen GL view backed by the native library "hyperjgx", and passes key, touch and
 * accelerometer input to that view as numeric events. It also offers static calls that any thread
 * can use: showing or hiding a banner ad, opening a blocking dialog, starting or stopping the
 * accelerometer, reading the last location and sending an SMS. These calls reach the activity
 * through static fields that onCreate fills in (the instance, two handlers, the sensor and
 * location managers), so onCreate must run before any of them. Requests that change the UI are
 * posted to handlers created on the UI thread. Dialog calls then block the caller on a shared lock
 * until the dialog is dismissed or the activity pauses.
 */
package com.zennobex.HyperJGX;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.admob.android.ads.AdView;
import com.admob.android.ads.SimpleAdListener;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Serves as the activity, the accelerometer listener and the location listener. Most of its state
 * is static, so there is at most one live instance, and it is the one stored in oMe.
 */
public class HyperJGX extends Activity implements SensorEventListener, LocationListener
{
	
	static
	{
		// Runs when the class is first loaded, before onCreate, so the native code is in place
		// before the view is created.
		System.loadLibrary("hyperjgx");
	}
	
	private static PowerManager oPM = null;
	private static PowerManager.WakeLock oWL = null;
	private static HyperJGX oMe = null;
	private static SensorManager oSensorMgr = null;
	private static Sensor oSensor;
	private HyperView mGLView = null;
	private AdView mAdView = null;
	private static DialogHandler oDialogHandler = null;
	/**
	 * Monitor shared by the four blocking dialog calls, the dismissal listeners and onPause, which
	 * wake the waiting thread.
	 */
	private static Object oDialogLocker = new Object();
	/**
	 * Result of the last dialog: 1 after OK, 0 after Cancel or any other dismissal.
	 */
	private static int iDialogCode = 0;
	/**
	 * showDialog carries only an id, so the title and text reach onCreateDialog and
	 * onPrepareDialog through these static fields, and the entered text comes back through sText.
	 */
	private static String sTitle = null;
	private static String sText = null;
	
	public final static int DIALOG_ALERT = 1;
	public final static int DIALOG_PROMPT = 2;
	public final static int DIALOG_TEXT = 3;
	public final static int DIALOG_PASSWORD = 4;
	public final static int DIALOG_SINGLE_CHOICE = 5;
	public final static int DIALOG_MULTIPLE_CHOICE = 6;
	public final static int DIALOG_PROGRESS = 7;
	public final static int DIALOG_CAMERA = 8;
	public final static int DIALOG_FILES = 9;
	public final static int DIALOG_OPENURL = 10;
	
	private static AdMobHandler oAdmobHandler = null;
	/**
	 * Ad touch area as left, top, right, bottom, filled in each time the ad is shown.
	 */
	private static int AdViewRect[] = new int[4];
	/**
	 * Ad position as x, y. Only x is set, in onCreate, so y stays 0 and the ad area starts at the
	 * top edge.
	 */
	private static int AdViewPos[] = new int[2];
	/**
	 * Read by dispatchTouchEvent to decide whether a touch may belong to the ad.
	 */
	private static boolean ShowAdMob = false;
	
	/**
	 * Any flag other than -1 shows the ad. The message is handled on the UI thread, so this can be
	 * called from any thread once onCreate has created the handler.
	 */
	public static void showAd(int flag)
	{
		if (-1 == flag)
		{
			// -1 hides the ad
			oAdmobHandler.sendEmptyMessage(2);
		}
		else
		{
			oAdmobHandler.sendEmptyMessage(1);
		}
	}
	
	public static void hideAd()
	{
		oAdmobHandler.sendEmptyMessage(2);
	}
	
    /**
     * Message 1 shows the ad and message 2 hides it. The ShowAdMob check makes a repeated show or
     * hide do nothing.
     */
    public class AdMobHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
        	switch (msg.what)
        	{
        	case 1:		// show admob
        		{
        			if (!ShowAdMob)
        			{
	        			ShowAdMob = true;
	        			
	        			// The touch area is a 320 by 48 box at the ad position. In landscape on an
	        			// 800x480 screen the position is (240, 0), so the box is (240, 0, 560,
	        			// 48).
	        			AdViewRect[0] = AdViewPos[0];
	        			AdViewRect[1] = AdViewPos[1];
	        			AdViewRect[2] = AdViewRect[0] + 320;
	        			AdViewRect[3] = AdViewRect[1] + 48;
	        			
	        			mAdView.setEnabled(true);
	        			mAdView.setVisibility(View.VISIBLE);
        			}
        		}
        		break;
        	case 2:		// hide admob
        		{
        			if (ShowAdMob)
        			{
	        			ShowAdMob = false;
	        			
						mAdView.setEnabled(false);
	        			mAdView.setVisibility(View.INVISIBLE);
        			}
        		}
        		break;
        	default:
        		break;
        	}
        }
    }

    /**
     * msg.what is the dialog id. showDialog uses the activity's managed dialogs, so onCreateDialog
     * builds each id once and onPrepareDialog runs before every showing.
     */
    public class DialogHandler extends Handler 
    {
        @Override
        public void handleMessage(Message msg)
        {
        	oMe.showDialog(msg.what);
        }
    }
    
    /**
     * Each callback only hands off to the superclass. The listener is a place to react to ad
     * loading results.
     */
    private class MyAdListener extends SimpleAdListener 
    {
		@Override
		public void onFailedToReceiveAd(AdView adView) 
		{
			super.onFailedToReceiveAd(adView);
		}
		@Override
		public void onFailedToReceiveRefreshedAd(AdView adView) 
		{
			super.onFailedToReceiveRefreshedAd(adView);
		}
		@Override
		public void onReceiveAd(AdView adView) 
		{
			super.onReceiveAd(adView);
		}
		@Override
		public void onReceiveRefreshedAd(AdView adView) 
		{
			super.onReceiveRefreshedAd(adView);
		}
    }

    /**
     * Distance from the screen edge to the centred game area, worked out in onCreate and copied
     * into the view.
     */
    int offsetx = 0;
    int offsety = 0;
    
    /**
     * Steps run in order: window flags, then wake lock and location, then the reflection lookup,
     * then the static wiring, and finally the layout chosen by orientation. The static wiring must
     * come before anything calls the static methods.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        oPM = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // A screen-dim wake lock keeps the screen on while the game runs. It is held until
        // onDestroy releases it.
        oWL = oPM.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "HyperJGX");
        oWL.acquire();
        
        oLocMan = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        List<String> ps = oLocMan.getAllProviders();
        // Asks the first provider in the list for updates with a minimum time and distance of 0,
        // so every fix it produces arrives at onLocationChanged.
        if (!ps.isEmpty())
        	oLocMan.requestLocationUpdates(ps.get(0), 0, 0, this);
        
        // Boxed pointer indexes 1, 2 and 3, made once so dispatchTouchEvent can pass them to the
        // reflected methods without building new arrays.
        aMotionEvent_Param1[0] = new Integer(1);
        aMotionEvent_Param2[0] = new Integer(2);
        aMotionEvent_Param3[0] = new Integer(3);
        
        try 
        {
        	// Looks up getX(int), getY(int) and getSize(int) by reflection, matching on name, one
        	// int parameter and a float return type. If no method matches, its field stays null
        	// and touches from extra pointers pass on an event with msg 0 at (0,0).
        	Class oMotionEventClass = Class.forName("android.view.MotionEvent");
        	// Parameter and return types are matched through Class.toString, which gives "int" and
        	// "float" for primitive types.
        	Method[] methlist = oMotionEventClass.getDeclaredMethods();
        	for (int i = 0; i < methlist.length; i++)
        	{
        		Method m = methlist[i];
        		Class[] pvec = m.getParameterTypes();
        		if (m.getName().compareTo("getX") == 0)
        		{
        			if (1 == pvec.length && pvec[0].toString().compareTo("int") == 0)
        			{
        				if (m.getReturnType().toString().compareTo("float") == 0)
        				{
        					oMotionEvent_getX = m;
        				}
        			}
        		}
        		else if (m.getName().compareTo("getY") == 0)
        		{
        			if (1 == pvec.length && pvec[0].toString().compareTo("int") == 0)
        			{
        				if (m.getReturnType().toString().compareTo("float") == 0)
        				{
        					oMotionEvent_getY = m;
        				}
        			}
        		}
        		else if (m.getName().compareTo("getSize") == 0)
        		{
        			if (1 == pvec.length && pvec[0].toString().compareTo("int") == 0)
        			{
        				if (m.getReturnType().toString().compareTo("float") == 0)
        				{
        					oMotionEvent_getSize = m;
        				}
        			}
        		}
        	}
        } 
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        
        // The static methods such as startAcc, and DialogHandler, reach this activity through oMe.
        oMe = this;
        oSensorMgr = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        oSensor = oSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Created here, on the UI thread, so the messages that other threads send are handled on
        // the UI thread.
        oDialogHandler = new DialogHandler();
        oAdmobHandler = new AdMobHandler();
        
        HyperApp.oAppMain = this;
        HyperApp.oAppContext = this;
        
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        // The orientation comes from the activity's requested setting, not from the current
        // display, and picks both the centring and the layout.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        {
        	// Centers a 480x320 area on screen. On an 800x480 display, offsetx =
        	// (800 - 480) >> 1 = 160, offsety = (480 - 320) >> 1 = 80, and the ad then starts at x = 240.
        	offsetx = (display.getWidth() - 480) >> 1;
        	offsety = (display.getHeight() - 320) >> 1;
        	AdViewPos[0] = offsetx + 80;
        	setContentView(R.layout.main_l);
        }
        else
        {
        	// In portrait the 320x480 area is centred both ways; the ad sits at the top of the
        	// screen, centred like the area, so its x position is offsetx.
        	offsetx = (display.getWidth() - 320) >> 1;
        	offsety = (display.getHeight() - 480) >> 1;
	    	AdViewPos[0] = offsetx;
	    	setContentView(R.layout.main_p);
        }
        
        mGLView = (HyperView)findViewById(R.id.glview);
        mAdView = (AdView)findViewById(R.id.adview);
        mAdView.setAdListener(new MyAdListener());
        mAdView.setEnabled(false);
        mAdView.setVisibility(View.INVISIBLE);
        
        // The view gets the same offsets, so it can place the 480x320 or 320x480 game area.
        mGLView.offsetX = offsetx;
        mGLView.offsetY = offsety;
    }

    /**
     * Because of the finish at the end, any pause ends the activity, and a return to the app
     * starts a new one.
     */
    @Override
    protected void onPause() 
    {
        super.onPause();
		// Wakes any thread blocked in alert, prompt, getText or getPassword, so it is not left
		// waiting on a dialog that will never close. The activity finishes on every pause.
		synchronized (oDialogLocker)
		{
			oDialogLocker.notify();
		}

        mGLView.onPause();
        finish();
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
    }

    /**
     * Stops the location updates that onCreate requested and lets the screen dim again. The sensor
     * listener is removed only by stopAcc.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (oWL != null) oWL.release();
        oLocMan.removeUpdates(this);
        
    }

	/**
	 * Saves nothing and does not call the superclass, since the activity is finished on pause
	 * anyway.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
	}
    
    
	/**
	 * Maps up, down, left, right and centre or space to the codes -1 to -5, and Back to appBack.
	 * It returns false in every case, so no key is reported as handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean retval = false;
		if (mGLView != null)
		{

			switch (keyCode)
			{
			case KeyEvent.KEYCODE_DPAD_UP:
				mGLView.AddKeyEvent(HyperView.KeyStub.KEYDOWN, -1);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				mGLView.AddKeyEvent(HyperView.KeyStub.KEYDOWN, -2);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				mGLView.AddKeyEvent(HyperView.KeyStub.KEYDOWN, -3);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				mGLView.AddKeyEvent(HyperView.KeyStub.KEYDOWN, -4);
				break;
			case KeyEvent.KEYCODE_SPACE:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				mGLView.AddKeyEvent(HyperView.KeyStub.KEYDOWN, -5);
				break;
			case KeyEvent.KEYCODE_BACK:
				mGLView.appBack();
				break;
			default:
				break;
			}
		}
		return retval;
	}
    
	/**
	 * Sends the same -1 to -5 codes as key-up events and returns true only for those five keys.
	 * Back and every other key return false.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean retval = false;
		if (mGLView != null)
		{
			retval = true;

			switch (keyCode)
			{
			case KeyEvent.KEYCODE_DPAD_UP:
				mGLView.AddKeyEvent(HyperView.KeyStub.KEYUP, -1);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				mGLView.AddKeyEvent(HyperView.KeyStub.KEYUP, -2);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				mGLView.AddKeyEvent(HyperView.KeyStub.KEYUP, -3);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				mGLView.AddKeyEvent(HyperView.KeyStub.KEYUP, -4);
				break;
			case KeyEvent.KEYCODE_SPACE:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				mGLView.AddKeyEvent(HyperView.KeyStub.KEYUP, -5);
				break;
			default:
				retval = false;
				break;
			}
		}
		return retval;
	}

	/**
	 * Sends the five mapped keys as repeat events. Like onKeyDown, it always returns false.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		boolean retval = false;
		if (mGLView != null)
		{

			switch (keyCode)
			{
			case KeyEvent.KEYCODE_DPAD_UP:
				mGLView.AddKeyEvent(HyperView.KeyStub.KEYREPEAT, -1);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				mGLView.AddKeyEvent(HyperView.KeyStub.KEYREPEAT, -2);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				mGLView.AddKeyEvent(HyperView.KeyStub.KEYREPEAT, -3);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				mGLView.AddKeyEvent(HyperView.KeyStub.KEYREPEAT, -4);
				break;
			case KeyEvent.KEYCODE_SPACE:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				mGLView.AddKeyEvent(HyperView.KeyStub.KEYREPEAT, -5);
				break;
			default:
				break;
			}
		}
		return retval;
	}

	/**
	 * Turns the main pointer's down, up and move events, and the extra-pointer down and up events
	 * below, into pen events for the view. Any other action goes straight to the superclass.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if (mGLView != null)
		{
			// pen messages: 16 = down, 17 = up, 18 = move
			int msg = 0;
			int x = 0;
			int y = 0;
			int size = 0;
			// The default case sits between the other cases. Its place does not change which
			// action matches which case.
			switch (ev.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				msg = HyperView.KeyStub.PENDOWN;
				x = (int) ev.getX();
				y = (int) ev.getY();
				size = (int) ev.getSize();
				break;
			case MotionEvent.ACTION_UP:
				msg = HyperView.KeyStub.PENUP;
				x = (int) ev.getX();
				y = (int) ev.getY();
				size = (int) ev.getSize();
				break;
			case MotionEvent.ACTION_MOVE:
				msg = HyperView.KeyStub.PENMOVE;
				x = (int) ev.getX();
				y = (int) ev.getY();
				size = (int) ev.getSize();
				break;
			default:
				return super.dispatchTouchEvent(ev);
			// The pointer index sits in bits 8 and up of the action value. For example, 261 = (1
			// << 8) + 5, where 5 is the pointer-down action and 6 is pointer-up. So 517 and 518
			// are pointer 2, and 773 is pointer 3 down.
			case 261:	// pointer index 1 down
				if (null != oMotionEvent_getX && null != oMotionEvent_getY && null != oMotionEvent_getSize)
				{
					try
					{
						// The results go into static fields. If an invoke throws, x, y and size
						// come from the last call that succeeded.
						oMotionEvent_ResultX = (Float)oMotionEvent_getX.invoke(ev, aMotionEvent_Param1);
						oMotionEvent_ResultY = (Float)oMotionEvent_getY.invoke(ev, aMotionEvent_Param1);
						oMotionEvent_ResultSize = (Float)oMotionEvent_getSize.invoke(ev, aMotionEvent_Param1);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					msg = HyperView.KeyStub.PENDOWN;
					x = oMotionEvent_ResultX.intValue();
					y = oMotionEvent_ResultY.intValue();
					size = oMotionEvent_ResultSize.intValue();
				}
				break;
			case 262:	// pointer index 1 up
				if (null != oMotionEvent_getX && null != oMotionEvent_getY && null != oMotionEvent_getSize)
				{
					try
					{
						oMotionEvent_ResultX = (Float)oMotionEvent_getX.invoke(ev, aMotionEvent_Param1);
						oMotionEvent_ResultY = (Float)oMotionEvent_getY.invoke(ev, aMotionEvent_Param1);
						oMotionEvent_ResultSize = (Float)oMotionEvent_getSize.invoke(ev, aMotionEvent_Param1);
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
					msg = HyperView.KeyStub.PENUP;
					x = oMotionEvent_ResultX.intValue();
					y = oMotionEvent_ResultY.intValue();
					size = oMotionEvent_ResultSize.intValue();
				}
				break;
			case 517:	// pointer index 2 down
				if (null != oMotionEvent_getX && null != oMotionEvent_getY && null != oMotionEvent_getSize)
				{
					try
					{
						oMotionEvent_ResultX = (Float)oMotionEvent_getX.invoke(ev, aMotionEvent_Param2);
						oMotionEvent_ResultY = (Float)oMotionEvent_getY.invoke(ev, aMotionEvent_Param2);
						oMotionEvent_ResultSize = (Float)oMotionEvent_getSize.invoke(ev, aMotionEvent_Param2);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					msg = HyperView.KeyStub.PENDOWN;
					x = oMotionEvent_ResultX.intValue();
					y = oMotionEvent_ResultY.intValue();
					size = oMotionEvent_ResultSize.intValue();
				}
				break;
			case 518:	// pointer index 2 up
				if (null != oMotionEvent_getX && null != oMotionEvent_getY && null != oMotionEvent_getSize)
				{
					try
					{
						oMotionEvent_ResultX = (Float)oMotionEvent_getX.invoke(ev, aMotionEvent_Param2);
						oMotionEvent_ResultY = (Float)oMotionEvent_getY.invoke(ev, aMotionEvent_Param2);
						oMotionEvent_ResultSize = (Float)oMotionEvent_getSize.invoke(ev, aMotionEvent_Param2);
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
					msg = HyperView.KeyStub.PENUP;
					x = oMotionEvent_ResultX.intValue();
					y = oMotionEvent_ResultY.intValue();
					size = oMotionEvent_ResultSize.intValue();
				}
				break;
			case 773:	// pointer index 3 down
				if (null != oMotionEvent_getX && null != oMotionEvent_getY && null != oMotionEvent_getSize)
				{
					try
					{
						oMotionEvent_ResultX = (Float)oMotionEvent_getX.invoke(ev, aMotionEvent_Param3);
						oMotionEvent_ResultY = (Float)oMotionEvent_getY.invoke(ev, aMotionEvent_Param3);
						oMotionEvent_ResultSize = (Float)oMotionEvent_getSize.invoke(ev, aMotionEvent_Param3);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					msg = HyperView.KeyStub.PENDOWN;
					x = oMotionEvent_ResultX.intValue();
					y = oMotionEvent_ResultY.intValue();
					size = oMotionEvent_ResultSize.intValue();
				}
				break;
			}

			// The checks are strict. With the area (240, 0, 560, 48), a touch at (300, 20) goes
			// only to the ad, while one at (240, 20) on the edge goes to the view.
			if (ShowAdMob && x > AdViewRect[0] && y > AdViewRect[1] && x < AdViewRect[2] && y < AdViewRect[3])
			{
				return super.dispatchTouchEvent(ev);
			}
			else
			{
				mGLView.AddPenEvent(msg, x, y, size);
			}
		}
		// Every touch that reaches the view is also passed to the normal dispatch.
		return super.dispatchTouchEvent(ev);
	}
    
    /**
     * Alert and prompt share one layout. Text and password dialogs use an edit field, and only OK
     * copies the typed text into sText.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
		Dialog dlg = null;
    	switch (id)
    	{
    	case DIALOG_ALERT:
    	case DIALOG_PROMPT:
			{
				 LayoutInflater factory = LayoutInflater.from(this);
				 final View textEntryView = factory.inflate(R.layout.alert_dialog, null);
				 TextView tt = (TextView)textEntryView.findViewById(R.id.input_title);
				 tt.setText(sTitle);
			     // The buttons only record the result. Dismissal, which follows either button,
			     // wakes the waiting caller.
			     dlg = new AlertDialog.Builder(HyperJGX.this).setTitle(sTitle).setView(textEntryView).setPositiveButton("OK",
			    		 new DialogInterface.OnClickListener()
			    {
			    	public void onClick(DialogInterface dialog, int whichButton)
			    	{
			    		iDialogCode = 1;
			    	}
			    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			    {
			    	public void onClick(DialogInterface dialog, int whichButton)
			    	{
			    		iDialogCode = 0;
			    	}
			    }).create();
				 // Dismissal is the only notify: it follows a button click or the back key, so
				 // each dialog ends exactly one wait.
				 dlg.setOnDismissListener(new OnDismissListener () 
				{
					@Override
					public void onDismiss(DialogInterface dialog) 
					{
						synchronized (oDialogLocker)
			    		{
			    			oDialogLocker.notify();
			    		}
					}
				});
			}
	    	break;
    	case DIALOG_TEXT:
			{
				 LayoutInflater factory = LayoutInflater.from(this);
				 final View textEntryView = factory.inflate(R.layout.input_dialog, null);
				 EditText et = (EditText)textEntryView.findViewById(R.id.input_edit);
				 et.setText(sText);
				 TextView tt = (TextView)textEntryView.findViewById(R.id.input_title);
				 tt.setText(sTitle);
			     dlg = new AlertDialog.Builder(HyperJGX.this).setTitle(sTitle).setView(textEntryView).setPositiveButton("OK",
			    		 new DialogInterface.OnClickListener()
			    {
			    	public void onClick(DialogInterface dialog, int whichButton)
			    	{
			    		// The listener gets the dialog, so the edit field is found through it
			    		// rather than through the inflated view.
			    		Dialog theDlg = (Dialog)dialog;
			    		EditText et = (EditText)theDlg.findViewById(R.id.input_edit);

			    		iDialogCode = 1;
			    		sText = et.getText().toString();
			    	}
			    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			    {
			    	public void onClick(DialogInterface dialog, int whichButton)
			    	{
			    		iDialogCode = 0;
			    	}
			    }).create();
				 dlg.setOnDismissListener(new OnDismissListener () 
				{
					@Override
					public void onDismiss(DialogInterface dialog) 
					{
						synchronized (oDialogLocker)
			    		{
			    			oDialogLocker.notify();
			    		}
					}
				});
			}
	    	break;
    	case DIALOG_PASSWORD:
			{
				 LayoutInflater factory = LayoutInflater.from(this);
				 final View textEntryView = factory.inflate(R.layout.passwd_dialog, null);
				 EditText et = (EditText)textEntryView.findViewById(R.id.input_edit);
				 // The password field starts empty. The caller has no way to pre-fill it.
				 et.setText("");
				 TextView tt = (TextView)textEntryView.findViewById(R.id.input_title);
				 tt.setText(sTitle);
			     dlg = new AlertDialog.Builder(HyperJGX.this).setTitle(sTitle).setView(textEntryView).setPositiveButton("OK",
			    		 new DialogInterface.OnClickListener()
			    {
			    	public void onClick(DialogInterface dialog, int whichButton)
			    	{
			    		Dialog theDlg = (Dialog)dialog;
			    		EditText et = (EditText)theDlg.findViewById(R.id.input_edit);

			    		iDialogCode = 1;
			    		sText = et.getText().toString();
			    	}
			    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			    {
			    	public void onClick(DialogInterface dialog, int whichButton)
			    	{
			    		iDialogCode = 0;
			    	}
			    }).create();
				 dlg.setOnDismissListener(new OnDismissListener () 
				{
					@Override
					public void onDismiss(DialogInterface dialog) 
					{
						synchronized (oDialogLocker)
			    		{
			    			oDialogLocker.notify();
			    		}
					}
				});
			}
	    	break;
    	default:
    		break;
    	}
        return dlg;
    }
    
    /**
     * Managed dialogs are reused, so the title and text are set again before each showing, from
     * the static fields that the calling method has just written.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	// Cleared each time a dialog is shown, so only OK reports 1 to the waiting caller.
    	iDialogCode = 0;
    	switch (id)
    	{
    	case DIALOG_ALERT:
    	case DIALOG_PROMPT:
			{
				TextView tt = (TextView)dialog.findViewById(R.id.input_title);
				tt.setText(sTitle);
				dialog.setTitle(sTitle);
			}
	    	break;
    	case DIALOG_TEXT:
			{
				 EditText et = (EditText)dialog.findViewById(R.id.input_edit);
				 et.setText(sText);
				 TextView tt = (TextView)dialog.findViewById(R.id.input_title);
				 tt.setText(sTitle);
			     dialog.setTitle(sTitle);
			}
	    	break;
    	// Clears the field so that an earlier password does not show up when the dialog is reused.
    	case DIALOG_PASSWORD:
    	{
    		EditText et = (EditText)dialog.findViewById(R.id.input_edit);
    		et.setText("");
    		((TextView)dialog.findViewById(R.id.input_title)).setText(sTitle);
			dialog.setTitle(sTitle);
    	}
	    	break;
    	default:
    		break;
    	}
    }

    /**
     * Returning false means the options menu is never shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	return false;
    }

    /**
     * Always reports that no activity was opened, for any value of which.
     */
    public boolean openActivity(int which)
    {
    	return false;
    }
    
    /**
     * Registers at the game rate, so readings reach onSensorChanged and then the view until
     * stopAcc is called.
     */
    public static void startAcc()
    {
    	oSensorMgr.registerListener(oMe, oSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Unregisters this listener from every sensor it was registered for.
     */
    public static void stopAcc()
    {
    	oSensorMgr.unregisterListener(oMe);
    }
    
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		// Passes on the acceleration along the device's x, y and z axes, in that order.
		mGLView.OnAccEvent(event.values[0], event.values[1], event.values[2]);
	}
	
	/**
	 * Returns once the alert is dismissed or the activity pauses. No result is reported.
	 */
	public static void alert(final String msg)
	{
		sTitle = msg;
		oDialogHandler.sendEmptyMessage(DIALOG_ALERT);
		
		synchronized (oDialogLocker)
		{
			try 
			{
				// Blocks the calling thread until the dialog's dismissal or onPause calls
				// notify. The request is posted to the UI thread before this lock is
				// taken, so a fast notify can arrive before wait starts and be lost. Calling this
				// from the UI thread would hang, because the dialog would then never be shown.
				oDialogLocker.wait();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true only when the user pressed OK. Cancel, the back key or a pause all give false.
	 */
	public static boolean prompt(final String msg)
	{
		sTitle = msg;
		oDialogHandler.sendEmptyMessage(DIALOG_PROMPT);
		
		synchronized (oDialogLocker)
		{
			try 
			{
				oDialogLocker.wait();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}
		return iDialogCode == 1;
	}
	
	/**
	 * Shows data in the edit field and returns the edited text after OK. The type and decimal
	 * arguments are not read.
	 */
	public static String getText(final String msg, int type, int decimal, final String data)
	{
		sTitle = msg;
		sText = data;
		oDialogHandler.sendEmptyMessage(DIALOG_TEXT);
		
		synchronized (oDialogLocker)
		{
			try 
			{
				oDialogLocker.wait();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}
		// iDialogCode is 1 only after OK. After Cancel, a bare dismissal or a wake from onPause,
		// the caller gets back its own data.
		return iDialogCode == 1 ? sText : data;
	}
	
	/**
	 * Returns the typed password after OK, and null after Cancel, a bare dismissal or a pause. The
	 * len argument is not read.
	 */
	public static String getPassword(final String msg, final int len)
	{
		sTitle = msg;
		oDialogHandler.sendEmptyMessage(DIALOG_PASSWORD);
		
		synchronized (oDialogLocker)
		{
			try 
			{
				oDialogLocker.wait();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}
		return iDialogCode == 1 ? sText : null;
	}
	
	/**
	 * Sends the message at once through the default SmsManager, with no sent or delivery
	 * callbacks. This needs the SMS send permission.
	 */
	public static void sendSMS(final String to, final String text)
	{
		SmsManager.getDefault().sendTextMessage(to, null, text, null, null);
	}
	
	/**
	 * Reflected MotionEvent methods found in onCreate. They stay null if the lookup found no
	 * match.
	 */
	private static Method oMotionEvent_getX = null;
	private static Method oMotionEvent_getY = null;
	private static Method oMotionEvent_getSize = null;
	private static Object[] aMotionEvent_Param1 = new Object[1];
	private static Object[] aMotionEvent_Param2 = new Object[1];
	private static Object[] aMotionEvent_Param3 = new Object[1];
	/**
	 * Last values returned by the reflected calls. They are only touched on the UI thread, inside
	 * dispatchTouchEvent.
	 */
	private static Float oMotionEvent_ResultX = null;
	private static Float oMotionEvent_ResultY = null;
	private static Float oMotionEvent_ResultSize = null;
	
	private static LocationManager oLocMan = null;
	/**
	 * Latest fix: accuracy in metres, altitude, latitude and longitude in degrees, and the time in
	 * milliseconds since the Unix epoch. All stay 0 until a fix arrives.
	 */
	public static float fAccuracy = 0.0f;
	public static double lfAltitude = 0.0;
	public static double lfLatitude = 0.0;
	public static double lfLongitude = 0.0;
	public static long lLocationTime = 0;
	
	/**
	 * Copies the first provider's last known fix into the public fields straight away. If there is
	 * no provider or no fix yet, the fields keep their values.
	 */
	public static void requestPositionInfo()
	{
		List<String> ps = oLocMan.getAllProviders();
		if (!ps.isEmpty())
		{
			Location lastlocation = oLocMan.getLastKnownLocation(ps.get(0));
			if (null != lastlocation)
			{
				fAccuracy = lastlocation.getAccuracy();
				lfAltitude = lastlocation.getAltitude();
				lfLatitude = lastlocation.getLatitude();
				lfLongitude = lastlocation.getLongitude();
				lLocationTime = lastlocation.getTime();
			}
		}
	}

	/**
	 * Runs on each update from the provider chosen in onCreate, and overwrites the same fields
	 * that requestPositionInfo fills.
	 */
	@Override
	public void onLocationChanged(Location location) 
	{
		// These static fields are read through the public fields. onCreate registers this
		// listener for the provider that requestPositionInfo reads.
		fAccuracy = location.getAccuracy();
		lfAltitude = location.getAltitude();
		lfLatitude = location.getLatitude();
		lfLongitude = location.getLongitude();
		lLocationTime = location.getTime();
	}

	/**
	 * Provider state changes are ignored. The fields simply keep their last values.
	 */
	@Override
	public void onProviderDisabled(String arg0) 
	{
	}

	@Override
	public void onProviderEnabled(String arg0) 
	{
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) 
	{
	}
}
