/*
 * GL surface view that collects input in a queue and replays it on the render thread before each
 * frame. Input methods can be called from any thread: they fill a singly linked queue of KeyStub
 * nodes and reuse nodes from a free list, all under oKeyStubLock. onDrawFrame first dispatches the
 * newest accelerometer reading and then the queued events in order, and after that runs either a
 * pending back request or a normal update. A surface change initialises the app and resumes it,
 * and a destroyed surface pauses it.
 */
package com.zennobex.madmaks;

import android.content.Context;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class HyperView extends MyGLSurfaceView implements MyGLSurfaceView.Renderer
{
		
	private float iAccX = 0;
	private float iAccY = 0;
	private float iAccZ = 0; 
	private boolean bRecvAccEvent = false;
	private boolean bAppBack = false;
	/**
	 * Key events use iKey and pen events use x, y and size; dispatch ignores codes it has no case
	 * for.
	 */
	public  class KeyStub 
	{
		public final static int KEYDOWN=0;
		public final static int KEYUP=1;
		public final static int KEYREPEAT=2;
		public final static int PENDOWN=16;
		public final static int PENUP=17;
		public final static int PENMOVE=18;
		public final static int ACC=32;
		public int iKey=0;
		public int iEvent=-1;
		public int x=0;
		public int y=0;
		public int size=0;
		public KeyStub oNext=null;
		
	}
	
	/**
	 * Head and tail of the pending queue; both are null when it is empty.
	 */
	private  KeyStub oKeyStubFirst = null;
	private  KeyStub oKeyStubLast = null;
	/**
	 * Recycled nodes, taken before any new node is allocated.
	 */
	private  KeyStub oKeyStubFree = null;
	final private Object oKeyStubLock = new Object();
	public HyperView(Context context) 
	{
		super(context);
		setRenderer(this);
		setFocusable(true);
	}
	public void AddKeyEvent(int event,int key)
	{
		synchronized (oKeyStubLock) 
		{
			KeyStub msg= null;
			if (oKeyStubFree != null) {
				msg = oKeyStubFree;
				oKeyStubFree = oKeyStubFree.oNext;
			}
			else msg = new KeyStub();
			
			msg.iEvent = event ;
			msg.iKey = key;
			// A recycled node still links to its old successor, so the link is cleared before it
			// becomes the tail.
			msg.oNext = null;
			
			if (oKeyStubLast != null) {
				oKeyStubLast.oNext = msg;				
			}
			oKeyStubLast = msg;
			if (oKeyStubFirst==null) {
				oKeyStubFirst = msg;
			}
		}	
	}
	public void AddPenEvent(int event,int x,int y ,int size)
	{
		// consecutive pen moves are merged into the last queued one
		if (event  == KeyStub.PENMOVE) 
		{
			synchronized (oKeyStubLock) 
			{
				// A move is merged only when the tail is itself a move: three moves between frames
				// leave one node at the last position, but a PENDOWN queued in between keeps the
				// moves separate.
				if (oKeyStubLast != null && oKeyStubLast.iEvent == KeyStub.PENMOVE) 
				{
					oKeyStubLast.x = x;
					oKeyStubLast.y = y; 
					oKeyStubLast.size = size; 
					return; 
				}
			}	
		}
		
		synchronized (oKeyStubLock) 
		{
			KeyStub msg= null;
			if (oKeyStubFree != null) {
				msg = oKeyStubFree;
				oKeyStubFree = oKeyStubFree.oNext;
			}
			else msg = new KeyStub();
			
			msg.iEvent = event ;
			msg.x = x;
			msg.y = y;
			msg.size = size;
			msg.oNext = null;
			
			if (oKeyStubLast != null) {
				oKeyStubLast.oNext = msg;				
			}
			oKeyStubLast = msg;
			if (oKeyStubFirst==null) {
				oKeyStubFirst = msg;
			}
		}
	}
	/**
	 * Only the latest reading is kept; earlier readings not yet dispatched are overwritten.
	 */
	public void OnAccEvent(float x,float y,float z)
	{
		synchronized (oKeyStubLock) 
		{
			iAccX = x;
			iAccY = y;
			iAccZ = z;
			bRecvAccEvent = true;
		}
	}
	public void DispatchEvent()
	{
		// The lock keeps the three axes of one reading together.
		synchronized (oKeyStubLock) 
		{
			if (bRecvAccEvent) 
			{
				bRecvAccEvent = false;
				// Axes are scaled by one tenth and Z is negated, so z = 9.8 is passed on as -0.98.
				HyperApp.onAccEvent(iAccX/10.0, iAccY/10.0, -iAccZ/10.0);
			}
		}
		
		synchronized (oKeyStubLock) 
		{
			KeyStub key;
			// Events are dispatched while the lock is held, so input methods on other threads wait
			// until the whole queue is drained.
			for(key=oKeyStubFirst;key != null;key=key.oNext)
			{
				switch (key.iEvent) 
				{
					case KeyStub.KEYDOWN:
					case KeyStub.KEYUP:
					case KeyStub.KEYREPEAT:
						HyperApp.onKeyEvent(key.iEvent,key.iKey);
						break;	
					case KeyStub.PENDOWN:
					case KeyStub.PENUP:
					case KeyStub.PENMOVE:
						HyperApp.onPenEvent(key.iEvent,key.x,key.y,key.size);
						break;
					default:
						break;
				}	
			}
			// The drained chain is linked onto the head of the free list and the queue is emptied.
			if (oKeyStubFree != null) {
				oKeyStubFree.oNext = oKeyStubFirst;
			}
			else oKeyStubFree = oKeyStubFirst;
			oKeyStubFirst = null;
			oKeyStubLast = null;
		}
	}	
		
	@Override
	public void onDrawFrame(GL10 gl) 
	{
		DispatchEvent();
		// A back request replaces the update for that frame, so no update or draw runs in it.
		if (bAppBack) {
			bAppBack = false;
			HyperApp.nativeAppBack();
		}
		else {
			HyperApp.update();
		}
		
	}
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) 
	{
		// initApp does its work only the first time, while resume runs on every change.
		HyperApp.initApp(width, height);
		HyperApp.onResume();
	}
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{
	}
	@Override 
	public void onSurfaceDestroyed(GL10 gl)
	{
		HyperApp.onPause();		
	}
	public void appBack()
	{
		bAppBack = true;
	}

    @Override
    public void onPause() {
        super.onPause();
    }
}
