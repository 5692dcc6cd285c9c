/*
 * A GLSurfaceView that is its own renderer and feeds input to HyperApp on the GL thread. Key and
 * pen events are queued as linked KeyStub nodes guarded by oKeyStubLock, with spent nodes kept on
 * a free list for reuse, while the accelerometer keeps only its latest reading. Each onDrawFrame
 * first drains the queue through DispatchEvent and then either runs the back action or advances
 * the app one frame, so HyperApp always sees input before the frame step.
 */
package com.zennobex.HyperJGX;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLSurfaceView.Renderer;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class HyperView extends GLSurfaceView implements Renderer {

	//输入事件缩存区
    public class KeyStub
    {
        public static final int KEYDOWN = 0;
        public static final int KEYUP = 1;
        public static final int KEYREPEAT = 2;
        public static final int PENDOWN = 16;
        public static final int PENUP = 17;
        public static final int PENMOVE = 18;
        public static final int ACC = 32;
        
        public int iKey = 0;
    	public int iEvent = -1;
    	public int x = 0;
    	public int y = 0;
        public int size = 0;
    	
    	public KeyStub oNext = null;
    }
    
    /**
     * A new reading overwrites the previous one, so at most one accelerometer event is dispatched
     * per frame.
     */
    private float iAccX = 0, iAccY = 0, iAccZ = 0;
    private boolean bRecvAccEvent = false;
    
    private boolean bAppBack = false;
    
    /**
     * Subtracted from every pen coordinate before it is queued.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    
    public HyperView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setRenderer(this);
        
        setFocusable(true);
    }
    
    private KeyStub oKeyStubFirst = null;
    private KeyStub oKeyStubLast = null;
    private KeyStub oKeyStubFree = null;
    private final Object oKeyStubLock = new Object();
    
    public void AddKeyEvent(int eventtype,int key)
    {
    	synchronized (oKeyStubLock) {
        	if( oKeyStubFree==null )
        		oKeyStubFree = new KeyStub();
        	
        	KeyStub msg = oKeyStubFree;
        	oKeyStubFree = oKeyStubFree.oNext;

        	msg.iEvent = eventtype;
        	msg.iKey = key;
        	msg.oNext = null;
    		if( oKeyStubLast!=null )
    			oKeyStubLast.oNext = msg;
			oKeyStubLast = msg;
			
			if( oKeyStubFirst==null )
				oKeyStubFirst = msg;
		}
    }
    
    public void AddPenEvent(int eventtype,int x,int y,int pointerSize)
    {
    	// Consecutive moves are merged by overwriting the newest queued move, so down,
    	// move(10,10), move(12,15) leaves down, move(12,15) in the queue.
    	if( eventtype==KeyStub.PENMOVE )
    	{
    		synchronized (oKeyStubLock) {
    			if( oKeyStubLast!=null && oKeyStubLast.iEvent==KeyStub.PENMOVE )
    			{
    				oKeyStubLast.x = x-offsetX;
    				oKeyStubLast.y = y-offsetY;
                    oKeyStubLast.size = pointerSize;
    				return;
    			}
			}
    	}
    	
    	synchronized (oKeyStubLock) {
        	if( oKeyStubFree==null )
        		oKeyStubFree = new KeyStub();
        	
        	KeyStub msg = oKeyStubFree;
        	oKeyStubFree = oKeyStubFree.oNext;

        	msg.iEvent = eventtype;
        	msg.x = x-offsetX;
        	msg.y = y-offsetY;
        	msg.size = pointerSize;
        	msg.oNext = null;
			if( oKeyStubLast!=null )
				oKeyStubLast.oNext = msg;
			oKeyStubLast = msg;
			
			if( oKeyStubFirst==null )
				oKeyStubFirst = msg;
    	}
    }
    
    public void OnAccEvent(float x,float y,float z)
    {
    	synchronized (oKeyStubLock) {
    		iAccX = x;
    		iAccY = y;
    		iAccZ = z;
    	
    		bRecvAccEvent = true;
    	}
    }
    
    public void DispatchEvent()
    {
    	// The lock keeps the three axes of one reading together.
    	synchronized (oKeyStubLock) {
    		if( bRecvAccEvent )
    		{
    			bRecvAccEvent = false;
    			// Values are divided by 10 and z is negated, so a reading of 9.8 reaches HyperApp as
    			// 0.98.
    			HyperApp.onAccEvent(iAccX/10.0,iAccY/10.0,-iAccZ/10.0);
    		}
    	}
    	
    	// The lock is held across every HyperApp callback, so Add calls from other threads wait
    	// until the whole queue is dispatched.
    	synchronized (oKeyStubLock) {
        	//分发输入事件
        	KeyStub key = oKeyStubFirst;
        	while( key!=null )
        	{
        		switch(key.iEvent)
        		{
        		case KeyStub.KEYDOWN:
        		case KeyStub.KEYREPEAT:
        		case KeyStub.KEYUP:
        			HyperApp.onKeyEvent(key.iEvent,key.iKey);
        			break;
        		case KeyStub.PENDOWN:
        		case KeyStub.PENUP:
        		case KeyStub.PENMOVE:
        			HyperApp.onPenEvent(key.iEvent, key.x, key.y,key.size);
        			break;
        		}
        		key = key.oNext;
        	}
			if( oKeyStubFree!=null )
				oKeyStubFree.oNext = oKeyStubFirst;
			else
				oKeyStubFree = oKeyStubFirst;
        	
        	oKeyStubFirst = null;
        	oKeyStubLast = null;
		}
    }
    
	public void onDrawFrame(GL10 gl) {
		DispatchEvent();
		if( bAppBack==true ){
			bAppBack = false;
			HyperApp.nativeAppBack();
		}
		else{
			HyperApp.update();
		}
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) 
	{
		// Runs on every surface size change, not only the first, so initApp receives each new
		// width and height.
		HyperApp.initApp(width, height);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {}

	public void onPause()
	{
		// freeApp is queued to run on the GL thread, where the other HyperApp calls run, rather
		// than on the thread calling onPause.
		this.queueEvent(new Runnable(){
		    public void run() {
		    	HyperApp.freeApp();
		    }});
		super.onPause();
	}
	
	//按下back键
	public void appBack()
	{
		// Only sets a flag; the next onDrawFrame calls nativeAppBack instead of update for that
		// one frame.
		bAppBack = true;
	}
}
