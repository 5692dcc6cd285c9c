package com.zennobex.madmaks;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera's preview while its surface exists, and takes a picture on request.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback
{
	private Camera oCamera = null;
	
	public CameraView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		getHolder().addCallback(this);
	}
	
	public CameraView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		getHolder().addCallback(this);
	}
	
	public void surfaceCreated(SurfaceHolder holder) 
	{
		try 
		{
			// open returns null when the device has no back-facing camera, and throws when the
			// camera is in use elsewhere.
			oCamera = Camera.open();
			if (oCamera != null) {
				oCamera.setPreviewDisplay(holder);
				oCamera.startPreview();
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			if (oCamera != null) {
				oCamera.release();
				oCamera = null;
			}
		}
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		if (oCamera != null) 
		{
			oCamera.stopPreview();
			oCamera.release();
			oCamera = null;
		}
	}
	
	/**
	 * Takes a picture and hands its JPEG data to cb. Does nothing while no camera is open; a
	 * request while a picture is still being taken is ignored.
	 */
	public void takePhoto(Camera.PictureCallback cb)
	{
		if (oCamera == null) {
			return;
		}
		try 
		{
			oCamera.takePicture(null, null, cb);
		} 
		catch (RuntimeException e) 
		{
			e.printStackTrace();
		}
	}
}
