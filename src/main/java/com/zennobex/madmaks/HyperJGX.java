/*
 * Hosts a game view in a fixed 320x480 frame (480x320 when landscape is requested), centred on a
 * full-screen window, and bridges it to Android services through static methods. Touch, key and
 * accelerometer input become numeric codes passed to the HyperView. Touch points are shifted into
 * frame coordinates and held back while a dialog is up or over the visible ad. The blocking
 * methods alert, prompt, getText, getPassword, takePhoto and openFile store their arguments in
 * static fields, post a dialog id to a Handler made on the UI thread, and wait on oDialogLocker
 * until the dialog's dismiss listener notifies. Results come back through iDialogCode and the
 * shared strings. The handlers, sensor, location and wake lock are all set up in onCreate, so
 * every static entry point except sendSMS needs onCreate to have run first.
 */
package com.zennobex.madmaks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admob.android.ads.AdView;
import com.admob.android.ads.SimpleAdListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class HyperJGX extends Activity implements SensorEventListener, LocationListener
{
    /**
     * Dialog ids passed to showDialog, and also used as message codes by DialogHandler.
     * onCreateDialog builds dialogs for ALERT, PROMPT, TEXT, PASSWORD, CAMERA and OPENFILE and
     * returns null for the other ids. DialogHandler does not forward DIALOG_OPENURL at all.
     */
    public static final int DIALOG_ALERT = 1;
    public static final int DIALOG_PROMPT = 2;
    public static final int DIALOG_TEXT = 3;
    public static final int DIALOG_PASSWORD = 4;
    public static final int DIALOG_SINGLE_CHOICE = 5;
    public static final int DIALOG_MULTIPLE_CHOICE = 6;
    public static final int DIALOG_PROGRESS = 7;
    public static final int DIALOG_CAMERA = 8;
    public static final int DIALOG_OPENFILE = 9;
    public static final int DIALOG_OPENURL = 10;  

	static 
	{ 
		// Runs once when the class is initialised, so the native library is loaded before onCreate
		// or any static bridge method can run.
		System.loadLibrary("hyperjgx"); 
	}	
	
	/*
	 ****************************************************************************
	 * Sensor, wake lock and dialog state
	 ****************************************************************************
	*/	
	private static HyperJGX oMe = null;
	/**
	 * Filled in onCreate; startAcc and stopAcc register and unregister oMe as the listener for
	 * this sensor.
	 */
	private static SensorManager oSensorMgr;
	private static Sensor oSensor;	
	private static PowerManager oPM;
	/**
	 * Acquired in onCreate and released only in onDestroy, so it stays held while the activity is
	 * paused.
	 */
	private static PowerManager.WakeLock oWL;
	
	/**
	 * Created in onCreate on the UI thread, so its messages call showDialog there while the
	 * posting thread waits.
	 */
	private static DialogHandler oDialogHandler = null;
	/**
	 * Shared monitor. The dialog methods wait on it, and each dismiss listener and onDestroy
	 * notify it.
	 */
	public static Object oDialogLocker = new Object();
	/**
	 * Result of the last dialog: 1 when its confirm action completed, otherwise 0. Written on the
	 * UI thread and read by the waiting caller after it wakes.
	 */
	private static int iDialogCode = 0;	
	/**
	 * Title shown by the alert, prompt, text and password dialogs; onPrepareDialog copies it in on
	 * every show.
	 */
	private static String sTitle = null;
	/**
	 * Input to the text dialog's edit box. It is also the output of the text and password dialogs,
	 * written by their OK buttons.
	 */
	private static String sText = null;
	/**
	 * Shared by two calls: takePhoto sets it as the JPEG destination, and a pick in the open-file
	 * dialog overwrites it with the chosen file.
	 */
	private static String sSavePath = null;	
	/**
	 * True from just before a dialog message is posted until the wait returns. dispatchTouchEvent
	 * checks it to keep touches from the game, and onDestroy checks it to release a waiting
	 * caller.
	 */
	private static Boolean bShowDialog = false;
	
	/**
	 * Can be called from any thread, because the view changes are posted to AdMobHandler, which
	 * runs on the UI thread that created it.
	 */
	public static void showAd (int nPosition)
	{
        // nPosition is 0 for top, 1 for bottom or -1 to hide. Any other value is ignored by
        // AdMobHandler. This requires onCreate to have created the handler first.
        oAdmobHandler.sendEmptyMessage(nPosition);
	}
	
	/**
	 * Same as showAd(-1): clears ShowAdMob and hides the banner if it is shown.
	 */
	public static void hideAd ()
	{
		oAdmobHandler.sendEmptyMessage(-1);
	}	
	/*
	 ****************************************************************************
	 * AdMob Extension
	 ****************************************************************************
	*/
	private static AdMobHandler oAdmobHandler = null;
	/**
	 * Left, top, right and bottom of the visible ad in window coordinates. AdMobHandler fills it
	 * when showing the ad; dispatchTouchEvent reads it only while ShowAdMob is true.
	 */
	private static int[] AdViewRect = new int[4];
	/**
	 * Top-left corner of the ad strip, set in onCreate according to the orientation.
	 */
	private static int[] AdViewPos = new int[2];
	/**
	 * Width of the ad hit rectangle. The 320 here is replaced in onCreate by 480 or 320.
	 */
	private static int  AdViewWidth = 320;
	/**
	 * True between a show and a hide. Show messages are ignored while it is true, so moving the ad
	 * from top to bottom needs a hide in between.
	 */
	private static boolean ShowAdMob = false;
	
	
	/*
	 ****************************************************************************
	 * Multi-touch access through reflection
	 ****************************************************************************
	*/	
	private static Method oMotionEvent_getX = null;
	/**
	 * These getters stay null unless onCreate finds a matching overload. dispatchTouchEvent uses
	 * them only when all three were found.
	 */
	private static Method oMotionEvent_getY = null;
	private static Method oMotionEvent_getSize = null;
	
	/**
	 * Pre-boxed pointer indices 1, 2 and 3, set in onCreate and reused as the argument array for
	 * every reflective call.
	 */
	private static Object[] aMotionEvent_Param1 = new Object[1];  
	private static Object[] aMotionEvent_Param2 = new Object[1];
	private static Object[] aMotionEvent_Param3 = new Object[1];
	/**
	 * Boxed results of the latest reflective reads. They are static, so every touch shares them,
	 * and they are unboxed right after being set.
	 */
	private static Float oMotionEvent_ResultX = null;
	private static Float oMotionEvent_ResultY = null;
	private static Float oMotionEvent_ResultSize = null;
	
	/**
	 * Set in onCreate and used again by requestPositionInfo and onDestroy.
	 */
	private static LocationManager oLocMan = null;
	
	/**
	 * Public location values. They stay 0 until onLocationChanged or requestPositionInfo stores a
	 * fix, and all five are written together from one Location.
	 */
	public static float	fAccuracy = 0.0f;
	public static double lfAltitude = 0.0;
	public static double lfLatitude = 0.0;
	public static double lfLongitude = 0.0;
	public static long	lLocationTime = 0L;
	
    /**
     * Full-screen root, passed to setContentView at the end of onCreate.
     */
    public RelativeLayout mMainLayout = null;
    /**
     * Fixed-size frame holding the ad banner and the HyperView; its size follows the requested
     * orientation.
     */
    public FrameLayout mGameFrame = null;
    /**
     * Null until the first onResume and replaced on every resume; the key and touch handlers do
     * nothing with input while it is null.
     */
    public HyperView 	mGLView = null;
    /**
     * Banner inside the game frame. It starts disabled and invisible, and only AdMobHandler
     * changes that.
     */
    public AdView mAdView = null;
    
    @Override 
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which is the last step of this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		/* Keep--On PowerManager */
        oPM = (PowerManager) getSystemService(POWER_SERVICE);        
        // The wake lock keeps the screen on, dimmed if needed, for as long as the activity lives.
        oWL = oPM.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "HyperJGX");
        oWL.acquire();

        /* Initialize LocationManager */
        oLocMan = (LocationManager) getSystemService(LOCATION_SERVICE);        
        // Only the first listed provider is used, here and in requestPositionInfo. With an empty
        // list no updates are requested and the location fields stay 0.
        List<String> oProviders = oLocMan.getAllProviders();
        if (oProviders.isEmpty() == false)
        {
        	// A minimum time and distance of 0 mean every fix from this provider reaches
        	// onLocationChanged.
        	oLocMan.requestLocationUpdates(oProviders.get(0), 0, 0, this);
        }
        
        /* Pointer indices for the reflective multi-touch getters */       
        aMotionEvent_Param1[0] = new Integer(1);
        aMotionEvent_Param2[0] = new Integer(2);
        aMotionEvent_Param3[0] = new Integer(3);        
                
        try
        {
             // The getters are looked up by name and signature (one int parameter, float return)
             // so multi-touch works where those overloads exist. If any is missing, the
             // pointer-index cases in dispatchTouchEvent read nothing and pass on an event with
             // msg 0 at (0,0).
             Class oMotionEventClass = Class.forName("android.view.MotionEvent");
             // getDeclaredMethods lists every overload, and the loop keeps the last match for each
             // name. Class.toString prints the primitive types as plain int and float, which is
             // what the comparisons test for.
             Method [] oMethodList = oMotionEventClass.getDeclaredMethods();
             for (int i = 0; i < oMethodList.length; i++)
             {
                  Method oMethod =  oMethodList[i];
                  Class[] pvec = oMethod.getParameterTypes();
	
                  if ((oMethod.getName().compareTo("getX") == 0) && (1 == pvec.length) && (pvec[0].toString().compareTo("int") == 0) && (oMethod.getReturnType().toString().compareTo("float") == 0))
                  {
                   	oMotionEvent_getX = oMethod;
                  }
                  else if ((oMethod.getName().compareTo("getY") == 0) && (1 == pvec.length) && (pvec[0].toString().compareTo("int") == 0) && (oMethod.getReturnType().toString().compareTo("float") == 0))
                  {
                   	oMotionEvent_getY = oMethod;
                  }
                  else if ((oMethod.getName().compareTo("getSize") == 0) && (1 == pvec.length) && (pvec[0].toString().compareTo("int") == 0) && (oMethod.getReturnType().toString().compareTo("float") == 0))
                  {
                   	oMotionEvent_getSize = oMethod;
                  }        

             }
		}
        catch (Throwable th)
        {
        	// A reflection failure is only logged. Any getters not yet found stay null, and
        	// onCreate carries on.
        	th.printStackTrace();
        }
        
        /* Accelerometer and Dialog */
        oMe = this;
        	
        oSensorMgr = (SensorManager)getSystemService(SENSOR_SERVICE);
        // The sensor is only looked up here; nothing is delivered until startAcc registers the
        // listener.
        oSensor = oSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        	
        // Both handlers bind to this UI thread's looper, which lets the static methods post to
        // them from other threads.
        oDialogHandler = new DialogHandler();
		oAdmobHandler = new AdMobHandler();
        
        HyperApp.oAppMain = this;

        WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay();                               
        
        mMainLayout = new RelativeLayout(this);
        mMainLayout.setLayoutParams(new ViewGroup.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        mMainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        
        mGameFrame = new FrameLayout(this);

        RelativeLayout.LayoutParams rlp = null;
                
        // Only SCREEN_ORIENTATION_LANDSCAPE selects the 480x320 frame. Any other requested
        // orientation, including unspecified, gets 320x480.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) 
        {
        	// Centres the fixed 480x320 frame both ways. Each shift halves the spare room, and it
        	// goes negative on displays narrower than 480 or lower than 320.
        	offsetx = (d.getWidth() - 480) >> 1;
        	offsety = (d.getHeight() - 320) >> 1;
        	
        	// This is the corner of the ad hit rectangle in window coordinates used by
        	// dispatchTouchEvent. In landscape it is the frame offset plus 80 across, and the
        	// frame's top, where the ad lies.
        	AdViewPos[0] =  offsetx + 80;
        	// Example: on an 800x480 display offsetx = 320>>1 = 160 and offsety = 160>>1 = 80, so
        	// AdViewPos is (240,80).
        	AdViewPos[1] =  offsety;
        	AdViewWidth  =  480;
        	
            rlp = new RelativeLayout.LayoutParams(480, 320);
        } 
        else 
        {
        	// offsetx and offsety centre the 320x480 frame both ways. The ad lies at the top of
        	// the frame, so its rectangle starts at the frame's corner.
        	offsetx = (d.getWidth() - 320) >> 1;
        	offsety = (d.getHeight() - 480) >> 1;   

        	// Example: on a 480x800 display offsetx = 160>>1 = 80 and offsety = 320>>1 = 160, so
        	// the frame and the ad rectangle both start at (80,160).
        	AdViewPos[0] = offsetx;
        	AdViewPos[1] = offsety;
        	AdViewWidth  =  320;        	
        	
            rlp = new RelativeLayout.LayoutParams(320, 480);            
        }
        
        /* Add Game Main */
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mGameFrame.setLayoutParams(rlp);
        mMainLayout.addView(mGameFrame);

        /* AdView */
        mAdView = new AdView(this);    
        mAdView.setLayoutParams(new ViewGroup.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mAdView.setBackgroundColor(0);
        mAdView.setPrimaryTextColor(0xFFFFFF);
        mAdView.setSecondaryTextColor(0xCCCCCC);
        mAdView.setRequestInterval(30);
        mAdView.setAdListener(new MyAdListener());
        // The banner keeps requesting in the background but stays disabled and hidden until
        // AdMobHandler gets a show message.
        mAdView.setEnabled(false);
        mAdView.setVisibility(View.INVISIBLE);
        
        /* Add AdView */
        mGameFrame.addView(mAdView);        
        
        setContentView(mMainLayout);
    }              
    
    @Override protected void onResume() 
    {
        // Each resume builds a fresh HyperView. Removing the previous one first keeps the frame at
        // one game view plus the banner.
        if (mGLView != null)
        {
        	mGameFrame.removeView(mGLView);
        }
        
        mGLView = new HyperView(this);
        mGLView.setLayoutParams(new ViewGroup.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        mGameFrame.addView(mGLView,0);
        
        super.onResume(); 
        // The view is resumed after the activity's own onResume, and in onPause it is paused after
        // the activity's.
        mGLView.onResume();
    }
    
    @Override protected void onPause()
    {
        super.onPause();
        mGLView.onPause(); 
    }
    
    @Override protected void onDestroy()
    {
        super.onDestroy();
        // Wakes a caller blocked in one of the dialog methods even if its dialog never reports a
        // dismissal. That caller then returns whatever iDialogCode holds.
        if (bShowDialog == true)
        {
        	synchronized (oDialogLocker)
 		   	{
 		   		oDialogLocker.notify();
 		   	}
        }
   		if (oWL != null)
   		{
   			oWL.release();
   		}
   		// Stops the updates requested in onCreate, so the location fields keep their last values.
   		oLocMan.removeUpdates(this);
    }            
    
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	if (mGLView == null)
    	{
    		return false;
    	}
    	
    	int key = 0;
    	
    	// Key codes sent to the game: BACK is -7, up -1, down -2, left -3, right -4, and centre
    	// and space are both -5. Any other key returns false without reaching the view.
    	switch (keyCode)
    	{
    	case KeyEvent.KEYCODE_BACK:
    		key = -7;
    		break;
    	case KeyEvent.KEYCODE_DPAD_UP:
    		key = -1;
    		break;                
    	case KeyEvent.KEYCODE_DPAD_DOWN:
    		key = -2;
    		break;                
    	case KeyEvent.KEYCODE_DPAD_LEFT:
    		key = -3;
    		break;                
    	case KeyEvent.KEYCODE_DPAD_RIGHT:
    		key = -4;
    		break;                
    	case KeyEvent.KEYCODE_DPAD_CENTER:
    	case KeyEvent.KEYCODE_SPACE:
    		key = -5;
    		break;                
    	default:
    		return false;
    	}
    	
    	mGLView.AddKeyEvent(HyperView.KeyStub.KEYDOWN, key); 
    	
		// The result is false even for mapped keys, so the press is reported as not consumed;
		// onKeyUp returns true for the same keys.
		return false;
    }
    
    /**
     * Uses the same mapping as onKeyDown and reports a KEYUP to the view.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (mGLView == null)
            return false;
        
        int key = 0;
        switch (keyCode)
        {                
            case KeyEvent.KEYCODE_BACK:
                key = -7;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                key = -1;
                break;                
            case KeyEvent.KEYCODE_DPAD_DOWN:
                key = -2;
                break;                
            case KeyEvent.KEYCODE_DPAD_LEFT:
                key = -3;
                break;                
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                key = -4;
                break;                
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE:
                key = -5;
                break;                
            default:
                return false;
        }
        mGLView.AddKeyEvent(HyperView.KeyStub.KEYUP, key); 
        return true;
    }
        
    /**
     * Uses the same mapping as onKeyDown and reports a KEYREPEAT.
     */
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        if (mGLView == null)
            return false;
        
        int key = 0;
        switch (keyCode)
        {                
            case KeyEvent.KEYCODE_BACK:
                key = -7;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                key = -1;
                break;                
            case KeyEvent.KEYCODE_DPAD_DOWN:
                key = -2;
                break;                
            case KeyEvent.KEYCODE_DPAD_LEFT:
                key = -3;
                break;                
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                key = -4;
                break;                
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE:
                key = -5;
                break;                
            default:
                return false;
        }
        mGLView.AddKeyEvent(HyperView.KeyStub.KEYREPEAT, key); 
        return false;
    }
    
	/**
	 * Top-left corner of the game frame in window coordinates, set in onCreate. It is subtracted
	 * from every touch passed to the game, and it is negative when the display is smaller than the
	 * frame.
	 */
	int offsetx = 0;
	int offsety = 0;
    
    /**
     * Routes each touch two ways. It builds a pen event for the game when one applies, and it
     * always passes the touch on to the normal view dispatch.
     */
    @Override 
    public boolean dispatchTouchEvent(MotionEvent event) 
    {
    	int msg = 0;
    	int x = 0;
    	int y = 0;
    	int size = 0; 

        if (mGLView == null)
            return super.dispatchTouchEvent(event);      

        // The switch tests the whole getAction value. The three named actions use the primary
        // pointer, and each numbered case reads one pointer index by reflection: 261 and 262 read
        // index 1, 517 and 518 read index 2, and 773 reads index 3. 261, 517 and 773 become
        // PENDOWN, and 262 and 518 become PENUP.
        switch (event.getAction())
        {
        	case MotionEvent.ACTION_DOWN:
                msg = HyperView.KeyStub.PENDOWN;
                // These are window coordinates truncated to int; the frame offset is only taken
                // off when the event is handed to the game.
                x = (int)event.getX();
                y = (int)event.getY();
                size = (int)event.getSize();        		
        		break;
        	case MotionEvent.ACTION_UP:
                msg = HyperView.KeyStub.PENUP;
                x = (int)event.getX();
                y = (int)event.getY();
                size = (int)event.getSize();        		
        		break;
        	case MotionEvent.ACTION_MOVE:
                msg = HyperView.KeyStub.PENMOVE;
                x = (int)event.getX();
                y = (int)event.getY();
                size = (int)event.getSize();        		
        		break;
        	case 261:
            	if ((oMotionEvent_getX != null) && (oMotionEvent_getY != null) && (oMotionEvent_getSize != null))
            	{
            		try
            		{        
            			oMotionEvent_ResultX = (Float)oMotionEvent_getX.invoke(event,aMotionEvent_Param1);
            			oMotionEvent_ResultY = (Float)oMotionEvent_getY.invoke(event,aMotionEvent_Param1);
            			oMotionEvent_ResultSize = (Float)oMotionEvent_getSize.invoke(event,aMotionEvent_Param1);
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
        	case 262:
            	if ((oMotionEvent_getX != null) && (oMotionEvent_getY != null) && (oMotionEvent_getSize != null))
            	{
            		try
            		{        
            			oMotionEvent_ResultX = (Float)oMotionEvent_getX.invoke(event,aMotionEvent_Param1);
            			oMotionEvent_ResultY = (Float)oMotionEvent_getY.invoke(event,aMotionEvent_Param1);
            			oMotionEvent_ResultSize = (Float)oMotionEvent_getSize.invoke(event,aMotionEvent_Param1);
            		}
            		catch (Exception e)
            		{
            			e.printStackTrace();
            		}
                    msg = HyperView.KeyStub.PENUP;
                    x = oMotionEvent_ResultX.intValue();
                    y = oMotionEvent_ResultY.intValue();
                    size = oMotionEvent_ResultSize.intValue();            		
            	}        			
        		break;
        	case 517:
            	if ((oMotionEvent_getX != null) && (oMotionEvent_getY != null) && (oMotionEvent_getSize != null))
            	{
            		try
            		{        
            			oMotionEvent_ResultX = (Float)oMotionEvent_getX.invoke(event,aMotionEvent_Param2);
            			oMotionEvent_ResultY = (Float)oMotionEvent_getY.invoke(event,aMotionEvent_Param2);
            			oMotionEvent_ResultSize = (Float)oMotionEvent_getSize.invoke(event,aMotionEvent_Param2);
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
        	case 518:
            	if ((oMotionEvent_getX != null) && (oMotionEvent_getY != null) && (oMotionEvent_getSize != null))
            	{
            		try
            		{        
            			oMotionEvent_ResultX = (Float)oMotionEvent_getX.invoke(event,aMotionEvent_Param2);
            			oMotionEvent_ResultY = (Float)oMotionEvent_getY.invoke(event,aMotionEvent_Param2);
            			oMotionEvent_ResultSize = (Float)oMotionEvent_getSize.invoke(event,aMotionEvent_Param2);
            		}
            		catch (Exception e)
            		{
            			e.printStackTrace();
            		}
                    msg = HyperView.KeyStub.PENUP;
                    x = oMotionEvent_ResultX.intValue();
                    y = oMotionEvent_ResultY.intValue();
                    size = oMotionEvent_ResultSize.intValue();         		            		
            	}        			
        		break;
        	case 773:
            	if ((oMotionEvent_getX != null) && (oMotionEvent_getY != null) && (oMotionEvent_getSize != null))
            	{
            		try
            		{        
            			oMotionEvent_ResultX = (Float)oMotionEvent_getX.invoke(event,aMotionEvent_Param3);
            			oMotionEvent_ResultY = (Float)oMotionEvent_getY.invoke(event,aMotionEvent_Param3);
            			oMotionEvent_ResultSize = (Float)oMotionEvent_getSize.invoke(event,aMotionEvent_Param3);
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
        	default:
        		// Any other action value is not reported to the game at all.
        		return super.dispatchTouchEvent(event);
        }

        // While a dialog is showing, the touch skips the game and goes only to the views.
        if (bShowDialog == true)
        {
        	return super.dispatchTouchEvent(event);
        }
        
        if (ShowAdMob == true)
        {	
        	// x and y are still window coordinates here, matching AdViewRect. The comparisons are
        	// strict, so a touch exactly on the rectangle's edge still reaches the game.
        	if ((x > AdViewRect[0]) && (y > AdViewRect[1]) && (x < AdViewRect[2]) && (y < AdViewRect[3]))
        	{
        		return super.dispatchTouchEvent(event);
        	}
        }
        
        // Example: with offsets (80,160), a touch at (100,200) reaches the game as (20,40).
        mGLView.AddPenEvent(msg, x - offsetx, y - offsety, size);           
        
        // Every path ends in the superclass dispatch, so the banner and the HyperView receive each
        // touch as well; the pen event is an extra copy for the game.
        return super.dispatchTouchEvent(event);       
    }      
   
    /**
     * Runs on the UI thread. msg.what 0 shows the ad at the top, 1 at the bottom and -1 hides it;
     * any other value does nothing.
     */
    public class AdMobHandler extends Handler 
    {
    	@Override
    	public void handleMessage(Message msg) 
    	{
    		switch (msg.what)
    		{
    			case 0: // Top
    				if (ShowAdMob == false)
    				{
    					ShowAdMob = true;
	    				AdViewRect[0] = AdViewPos[0];
	    				AdViewRect[1] = AdViewPos[1];
	    				AdViewRect[2] = AdViewRect[0] +	AdViewWidth ;
	    				// The strip is a fixed 48 high. Example, top in portrait with AdViewPos
	    				// (80,160): the rectangle is (80,160) to (400,208).
	    				AdViewRect[3] = AdViewRect[1] +	48;	    				    				    				
	    				// New FrameLayout parameters with a gravity pin the banner to the top or
	    				// bottom edge of the frame.
	    				mAdView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
	                	mAdView.setEnabled(true);
	                	mAdView.setVisibility(View.VISIBLE);
    				}
    				break;
    			case 1:	// Bottom
    				if (ShowAdMob == false)
    				{
    					ShowAdMob = true;
	    				AdViewRect[0] = AdViewPos[0];
	    				// Uses the HyperView's current height, so it needs a resumed, laid-out
	    				// view. Example: height 480 gives a top of 160 + 480 - 48 = 592 and a
	    				// rectangle from (80,592) to (400,640).
	    				AdViewRect[1] = AdViewPos[1] + mGLView.getHeight() - 48;
	    				AdViewRect[2] = AdViewRect[0] + AdViewWidth;
	    				AdViewRect[3] = AdViewRect[1] + 48;	    				
	    				mAdView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	                	mAdView.setEnabled(true);
	                	mAdView.setVisibility(View.VISIBLE);
    				}
    				break;
    			case -1: // Hide
    				if (ShowAdMob == true)
    				{
    					// Only the flag is cleared. AdViewRect keeps its old values, but
    					// dispatchTouchEvent ignores it while ShowAdMob is false.
    					ShowAdMob = false;
	                	mAdView.setEnabled(false);
	                	mAdView.setVisibility(View.INVISIBLE);
    				}
    				break;
    		}
    	}
    }    
    
    /**
     * Each override only calls the superclass, so ad load results change no state here.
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
     * Each dialog built here has a dismiss listener that notifies oDialogLocker, and that notify
     * is what releases the waiting static method. Per-show values are refreshed in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dlg = null;
        switch (id) 
        {
	        case DIALOG_ALERT:
	          // create the dialog here	
	        	View oAlertView = LayoutInflater.from(this).inflate(R.layout.alert_dialog, null);
	        	TextView oAlertTt = (TextView)oAlertView.findViewById(R.id.input_title);
	            // This title only covers the first show; onPrepareDialog sets it again for every
	            // show.
	            oAlertTt.setText(sTitle);	        	
	        	dlg = new AlertDialog.Builder(this)
	                        .setTitle(sTitle)
	                        .setView(oAlertView)
	                        .setPositiveButton("OK", new DialogInterface.OnClickListener() 
	                        {
	                            public void onClick(DialogInterface dialog, int whichButton) 
	                            {
		                        	// alert does not read the code, but it is still set so the
		                        	// value is consistent with the other dialogs.
		                        	iDialogCode = 1;
	                            }
	                        })
	                        .create();
	        // The dismiss listener is the only wake-up: it runs after OK and after a back-key or
	        // outside dismissal, so each dialog ends exactly one wait.
	        dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog) 
				{
		   			synchronized (oDialogLocker)
		   			{
		   				oDialogLocker.notify();
		   			}
				}
	        	
	        });
	        break;

	        case DIALOG_PROMPT:
        	   // create the dialog here	
	        	
	        	View oPromptView = LayoutInflater.from(this).inflate(R.layout.alert_dialog, null);
	        	TextView oPromptTt = (TextView)oPromptView.findViewById(R.id.input_title);
	        	oPromptTt.setText(sTitle);
	        	
	        	dlg = new AlertDialog.Builder(this)
	                        .setTitle(sTitle)
	                        .setView(oPromptView)
	                        .setPositiveButton("OK", new DialogInterface.OnClickListener() 
	                        {
	                            public void onClick(DialogInterface dialog, int whichButton) 
	                            {
		                        	iDialogCode = 1;
	                            }
	                        })
	                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
	                        {
	                            public void onClick(DialogInterface dialog, int whichButton) 
	                            {
		                        	iDialogCode = 0;
	                            }
	                        })
	                        .create();
	        dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog) 
				{
		   			synchronized (oDialogLocker)
		   			{
		   				oDialogLocker.notify();
		   			}
				}
	        	
	        });
            break;
	        
	        case DIALOG_TEXT:
	        	
	        	View oInputView = LayoutInflater.from(this).inflate(R.layout.input_dialog, null);
	        	EditText oEt = (EditText)oInputView.findViewById(R.id.input_edit);
	        	oEt.setText(sText);
	        	
	        	TextView oTt = (TextView)oInputView.findViewById(R.id.input_title);
	        	oTt.setText(sTitle);
	        	
	        	dlg = new AlertDialog.Builder(this)
	                        .setTitle(sTitle)
	                        .setView(oInputView)
	                        .setPositiveButton("OK", new DialogInterface.OnClickListener() 
	                        {
	                            public void onClick(DialogInterface dialog, int whichButton) 
	                            {
	        	        			// The edit box is read from the clicked dialog. Its contents
	        	        			// are copied into sText before the dismiss listener wakes the
	        	        			// caller, so getText sees the new text.
	        	        			Dialog theDlg = (Dialog)dialog;
	        	        			EditText et = (EditText) theDlg.findViewById(R.id.input_edit);    		        			
		                        	iDialogCode = 1;
		                        	sText = et.getText().toString();			                        	
	                            }
	                        })
	                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
	                        {
	                            public void onClick(DialogInterface dialog, int whichButton) 
	                            {
		                        	iDialogCode = 0;
	                            }
	                        })
	                        .create();
	        dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog) 
				{
		   			synchronized (oDialogLocker)
		   			{
		   				oDialogLocker.notify();
		   			}
				}
	        	
	        });
            break;
	        
	        case DIALOG_PASSWORD:
	        	   // create the dialog here	    		
	        	   View oPasswdView = LayoutInflater.from(this).inflate(R.layout.passwd_dialog, null);
	        	   EditText oEt1 = (EditText)oPasswdView.findViewById(R.id.input_edit);
	        	   // The password box starts empty; onPrepareDialog clears it again on every later
	        	   // show.
	        	   oEt1.setText("");
	        	   
	        	   TextView oTt1 = (TextView)oPasswdView.findViewById(R.id.input_title);
	        	   oTt1.setText(sTitle);
	        	   
	        	   dlg = new AlertDialog.Builder(this)
		                        .setTitle(sTitle)
		                        .setView(oPasswdView)
	                           .setPositiveButton("OK", new DialogInterface.OnClickListener() 
	                           {
	                               public void onClick(DialogInterface dialog, int whichButton) 
	                               {
		        	        			Dialog theDlg = (Dialog)dialog;
		        	        			EditText et = (EditText) theDlg.findViewById(R.id.input_edit);    		        			
			                        	iDialogCode = 1;
			                        	sText = et.getText().toString();			                        	
	                               }
	                           })
	                           .setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
	                           {
	                               public void onClick(DialogInterface dialog, int whichButton) 
	                               {
			                        	iDialogCode = 0;
	                               }
	                           })
	                           .create();
		        dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog) 
					{
			   			synchronized (oDialogLocker)
			   			{
			   				oDialogLocker.notify();
			   			}
					}
		        	
		        });
	               break;
        
            case DIALOG_CAMERA:

            	  View oCameraView = LayoutInflater.from(this).inflate(R.layout.camera_dialog, null);
       
            	  // This dialog has no builder buttons; its own Capture and Cancel buttons below
            	  // decide the result.
            	  final Dialog oCameraDlg = new AlertDialog.Builder(this)
                          .setView(oCameraView)
                          .create();
            	  
            	  oCameraDlg.setOnDismissListener(new DialogInterface.OnDismissListener()
 					{
 						public void onDismiss(DialogInterface dialog) 
 						{
 							synchronized (oDialogLocker)
 							{
 	 							oDialogLocker.notify();
 							}
 						}
 			        	
 			          });
                  final CameraView cameraview = (CameraView)oCameraView.findViewById(R.id.CameraView);            	  
                  Button btn = (Button)oCameraView.findViewById(R.id.Capture);
	              btn.setText("Capture");
	              btn.setOnClickListener(new Button.OnClickListener()
	              {
	              	public void onClick(View v) 
	              	{
	              		cameraview.takePhoto(new Camera.PictureCallback()
	              		{

	              			public void onPictureTaken(byte[] data, Camera camera) 
	              			{
	              				// The picture is decoded and re-encoded as JPEG at quality 50.
	              				// sSavePath is read when the picture arrives, so it follows the
	              				// most recent takePhoto call even though the dialog is reused.
	              				Bitmap bmp = BitmapFactory.decodeByteArray(data,0,data.length);              					
	              				File outfile = new File(sSavePath);
	              				BufferedOutputStream os = null;
	              				try
	              				{
			              			os = new BufferedOutputStream(new FileOutputStream(outfile));
			              			bmp.compress(Bitmap.CompressFormat.JPEG,50,os);
			              			os.flush();
			              			os.close();
			              			// The code becomes 1 only after the write, flush and close all
			              			// succeed. On an exception it stays 0, and the stream is
			              			// closed if it was opened.
			              			iDialogCode = 1;
	              				}
	              				catch (Exception e)
	              				{
	              					e.printStackTrace();
	              					try { if (os != null) os.close(); } catch (IOException e1) { }
	              				}
	              				// The dialog is dismissed on success and on failure alike, which
	              				// wakes takePhoto either way.
	              				oCameraDlg.dismiss();
	              			}
	              		});
	              	}
	              });	                  

	              Button btn1 = (Button)oCameraView.findViewById(R.id.Cancel);
	              btn1.setText("Cancel");
                  btn1.setOnClickListener(new Button.OnClickListener()
	              {
	              	public void onClick(View v) 
	              	{
	              		// dismiss runs before iDialogCode is set to 0. The waiting thread may wake
	              		// and read the code in between, but it is already 0 from onPrepareDialog
	              		// unless a capture succeeded.
	              		oCameraDlg.dismiss();
	              		iDialogCode = 0;
	              	}
	              });

	              dlg = oCameraDlg;
	              break;
            
            case DIALOG_OPENFILE:

          	  View oOpenView = LayoutInflater.from(this).inflate(R.layout.imagelist_dialog, null);
     
          	  final Dialog oOpenDlg = new AlertDialog.Builder(this)
                        .setView(oOpenView)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
                        {
                            public void onClick(DialogInterface dialog, int whichButton) 
                            {
	                        	iDialogCode = 0;
                            }
                        })
                        .create();
          	  
          	ImageListView grid = (ImageListView)oOpenView.findViewById(R.id.ImageListView);
            grid.setOnPictureClickListener(new ImageListView.PictureClickListener()
            {
				@Override
				public void onPictureClick(String filename) 
				{
					// The path and the code are set before dismiss, so openFile sees both when the
					// dismiss listener wakes it.
					sSavePath = filename;
	              	iDialogCode = 1;
              		oOpenDlg.dismiss();
				}
            	
            });
            
          	  oOpenDlg.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						public void onDismiss(DialogInterface dialog) 
						{
				   			synchronized (oDialogLocker)
				   			{
				   				oDialogLocker.notify();
				   			}
						}
			        	
	          });        	  
          	  dlg = oOpenDlg;
              break;

	        // No progress dialog is built, so dlg stays null for this id.
	        case DIALOG_PROGRESS:
    	   
	        	  break;
	        	  
	     } 
         return dlg;
     }    
    
	@Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);
        // Cleared each time a dialog is shown, so that closing it by any path other than its
        // confirm action reports 0 to the waiting caller.
        iDialogCode = 0;
        
        switch (id)
        {
	        case DIALOG_ALERT:
	        case DIALOG_PROMPT:
	        	// The alert and prompt dialogs share the alert_dialog layout, so they get the same
	        	// refresh.
	        	TextView oAlertTt = (TextView)dlg.findViewById(R.id.input_title);
	        	oAlertTt.setText(sTitle);
	        	dlg.setTitle(sTitle);
	        	break;
	        	
	        case DIALOG_TEXT:
	        	EditText oEt = (EditText)dlg.findViewById(R.id.input_edit);
	        	// The edit box is refilled from sText, which getText set to its text argument just
	        	// before posting.
	        	oEt.setText(sText);
	        	
	        	TextView oTt = (TextView)dlg.findViewById(R.id.input_title);
	        	oTt.setText(sTitle);
	        	
	        	dlg.setTitle(sTitle);
	            break;
	            
	        case DIALOG_PASSWORD:
	        	EditText oEt1 = (EditText)dlg.findViewById(R.id.input_edit);
	        	oEt1.setText("");
	        	((TextView)dlg.findViewById(R.id.input_title)).setText(sTitle);
	        	dlg.setTitle(sTitle);        	
	        	break;

	        // The choice ids need no preparation here; onCreateDialog builds nothing for them.
	        case DIALOG_SINGLE_CHOICE:
	        	break;
	        case DIALOG_MULTIPLE_CHOICE:
	        	break;
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
	    // return false: do not display the menu
	    return false;
	}

    /**
     * Needs onCreate to have run. Readings then arrive at onSensorChanged at the game rate until
     * stopAcc.
     */
    public static void startAcc()
    {
    	oSensorMgr.registerListener(oMe, oSensor, SensorManager.SENSOR_DELAY_GAME);    	
    }
    
    public static void stopAcc()
    {
    	// Unregisters this activity from every sensor it listens to.
    	oSensorMgr.unregisterListener(oMe);
    }    
    
	/**
	 * Turns a posted id into showDialog on the UI thread. Ids it does not list, DIALOG_OPENURL
	 * among them, are dropped.
	 */
	public class DialogHandler extends Handler
	{
	   @Override
	   public void handleMessage(Message msg) 
	   {
		   switch (msg.what)
		   {
		   case DIALOG_ALERT:
		   case DIALOG_PROMPT:
		   case DIALOG_TEXT:
		   case DIALOG_PASSWORD:
		   case DIALOG_SINGLE_CHOICE:
		   case DIALOG_MULTIPLE_CHOICE:
		   case DIALOG_PROGRESS:
		   case DIALOG_CAMERA:
		   case DIALOG_OPENFILE:
			   oMe.showDialog(msg.what);
			   break;
		   }
	   }
	}

	/**
	 * Accuracy changes are ignored.
	 */
	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) 
	{		

	}

	@Override
	public void onSensorChanged(SensorEvent e) 
	{
		// The three accelerometer axes are passed to the view unfiltered.
		mGLView.OnAccEvent(e.values[0], e.values[1], e.values[2]);		         
	}
	
	 /**
	  * Blocks the calling thread until the dialog is dismissed. It must not run on the UI thread,
	  * because that thread has to handle the posted message and the dismissal.
	  */
	 public static void alert(String text) 
	 {
		 	bShowDialog = true;
	        sTitle = text;
	        oDialogHandler.sendEmptyMessage(DIALOG_ALERT);

	        synchronized (oDialogLocker)
		   	{
		   		try 
		   		{
					// wait releases the monitor, so the dismiss listener can enter it and call
					// notify.
					oDialogLocker.wait();
				} 
		   		catch (InterruptedException e) 
				{
					// An interrupt is only logged, and the method returns as if the dialog had
					// closed.
					e.printStackTrace();
				}
		   	}
	        bShowDialog = false;
	  }
	 
	  public static int  prompt(String text) 
	  {
	        bShowDialog = true;
	        sTitle = text;
	        sText = text;
	        oDialogHandler.sendEmptyMessage(DIALOG_PROMPT);
	        
	        // prompt returns iDialogCode: 1 after OK, 0 after Cancel or any other dismissal,
	        // because onPrepareDialog resets the code to 0 and the dismiss listener notifies
	        // without setting it.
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
	        bShowDialog = false;
	        
	        return iDialogCode;
	   }
	  
	  /**
	   * Returns the edited text after OK, and the text argument after Cancel or any other close.
	   */
	  public static String getText(String title, int maxcnt, int flag, String text) 
	  {
			bShowDialog = true;
	        sTitle = title;
	        sText = text;
	        oDialogHandler.sendEmptyMessage(DIALOG_TEXT);
	        
	        // Only the dismiss listener notifies, after OK or Cancel has set the code, so one
	        // dialog wakes one call and never a later one.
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
	        bShowDialog = false;

	        return iDialogCode == 1 ? sText : text;
	  }
	  
	  /**
	   * Returns the typed password after OK and null after any other close. sText is written only
	   * by OK.
	   */
	  public static String  getPassword(String title, int maxcnt) 
	  {
			bShowDialog = true;
	        sTitle = title;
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
	        bShowDialog = false;
	        
	        return iDialogCode == 1 ? sText : null;
	  }
	  
	  /**
	   * Sends at once through SmsManager, with no dialog and with no sent or delivery intents, so
	   * the result is never reported.
	   */
	  public static void sendSMS(String peer, String msg)
	  {
		  SmsManager sm = SmsManager.getDefault();
		  sm.sendTextMessage(peer, null, msg, null, null);
	  }
	  
	  /**
	   * Returns 1 when the JPEG was written to path and 0 after Cancel, a failed write or any
	   * other close.
	   */
	  public static int takePhoto(String path)
	  {
		  bShowDialog = true;
	      sSavePath = path;
	      oDialogHandler.sendEmptyMessage(DIALOG_CAMERA);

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
	      bShowDialog = false;   
	      
	      return iDialogCode;
	  }
	  
	  /**
	   * A successful pick overwrites sSavePath, the field takePhoto also uses.
	   */
	  public static String openFile(String title)
	  {
		 	bShowDialog = true;
		    oDialogHandler.sendEmptyMessage(DIALOG_OPENFILE);
		    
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
		    bShowDialog = false;
		    // sSavePath holds the picked file only after a pick; any other close returns null.
		    return iDialogCode == 1 ? sSavePath : null;
	  }
	  
	  /**
	   * Takes the first provider's last known location synchronously. When there is none, the
	   * location fields keep their previous values.
	   */
	  public static void requestPositionInfo()
	  {
		  List<String> oProviders = oLocMan.getAllProviders();
		  
		  if (oProviders.isEmpty() == false)
		  {
			  Location oLocation = oLocMan.getLastKnownLocation(oProviders.get(0));
			  
			  if (oLocation != null)
			  {
				  fAccuracy = oLocation.getAccuracy();
				  lfAltitude = oLocation.getAltitude();
				  lfLatitude = oLocation.getLatitude();
				  lfLongitude = oLocation.getLongitude();
				  lLocationTime = oLocation.getTime();
			  }
		  }
	  }

	/**
	 * Each fix from the provider requested in onCreate overwrites all five public fields.
	 */
	@Override
	public void onLocationChanged(Location location) 
	{
		  fAccuracy = location.getAccuracy();
		  lfAltitude = location.getAltitude();
		  lfLatitude = location.getLatitude();
		  lfLongitude = location.getLongitude();
		  lLocationTime = location.getTime();
	}

	/**
	 * Provider and status changes are ignored; updates stay requested on the first provider.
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
