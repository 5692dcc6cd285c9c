package com.zennobex.madmaks;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView that also tells its renderer when the surface is destroyed, before the view
 * releases it: on the GL thread, or on the UI thread when a detach has already ended the GL thread.
 */
public class MyGLSurfaceView extends GLSurfaceView
{
	/**
	 * A GLSurfaceView renderer that is also told when the surface is destroyed. The gl passed to
	 * onSurfaceDestroyed is null.
	 */
	public interface Renderer extends GLSurfaceView.Renderer
	{
		void onSurfaceDestroyed(GL10 gl);
	}
	
	/**
	 * Longest wait, in milliseconds, for the GL thread to run onSurfaceDestroyed, so the UI thread
	 * cannot hang if that thread is gone.
	 */
	private static final long DESTROY_WAIT_MS = 2000;
	private Renderer oRenderer = null;
	private boolean bDetaching = false;
	
	public MyGLSurfaceView(Context context) 
	{
		super(context);
	}
	
	@Override
	public void setRenderer(GLSurfaceView.Renderer renderer)
	{
		super.setRenderer(renderer);
		oRenderer = renderer instanceof Renderer ? (Renderer)renderer : null;
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		// GLSurfaceView ends its GL thread here before SurfaceView destroys a live surface, so a
		// surfaceDestroyed during the detach tells the renderer on this thread.
		bDetaching = true;
		super.onDetachedFromWindow();
		bDetaching = false;
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		final Renderer renderer = oRenderer;
		if (renderer != null && bDetaching) 
		{
			renderer.onSurfaceDestroyed(null);
		}
		else if (renderer != null) 
		{
			// The GL thread runs queued events before anything else, even while paused, so this
			// one runs before it releases the surface. The wait makes the call done on return,
			// also when the GL thread never had a surface and the release does not wait for it.
			final CountDownLatch done = new CountDownLatch(1);
			queueEvent(new Runnable()
			{
				public void run() 
				{
					try 
					{
						renderer.onSurfaceDestroyed(null);
					}
					finally 
					{
						done.countDown();
					}
				}
			});
			try 
			{
				done.await(DESTROY_WAIT_MS, TimeUnit.MILLISECONDS);
			} 
			catch (InterruptedException e) 
			{
				Thread.currentThread().interrupt();
			}
		}
		super.surfaceDestroyed(holder);
	}
}
