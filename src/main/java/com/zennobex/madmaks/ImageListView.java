package com.zennobex.madmaks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Grid of thumbnails of the pictures (.jpg, .jpeg, .png) in the shared storage's DCIM folder and
 * its subfolders, in order of their paths. A tap on a cell hands that picture's full path to the
 * listener.
 */
public class ImageListView extends GridView
{
	/**
	 * Told the full path of the picture whose cell was tapped.
	 */
	public interface PictureClickListener
	{
		void onPictureClick(String filename);
	}
	
	// Side of a cell, in dp.
	private static final int CELL_DP = 80;
	private final List<String> oFiles = new ArrayList<String>();
	private PictureClickListener oListener = null;
	private int iCellSize = 0;
	
	private final BaseAdapter oAdapter = new BaseAdapter()
	{
		public int getCount() 
		{
			return oFiles.size();
		}
		public Object getItem(int position) 
		{
			return oFiles.get(position);
		}
		public long getItemId(int position) 
		{
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ImageView cell = (ImageView)convertView;
			if (cell == null) 
			{
				cell = new ImageView(getContext());
				cell.setLayoutParams(new GridView.LayoutParams(iCellSize, iCellSize));
				cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			cell.setImageBitmap(loadThumbnail(oFiles.get(position)));
			return cell;
		}
	};
	
	public ImageListView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init();
	}
	
	public ImageListView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init();
	}
	
	private void init()
	{
		iCellSize = (int)(CELL_DP * getResources().getDisplayMetrics().density + 0.5f);
		setNumColumns(AUTO_FIT);
		setColumnWidth(iCellSize);
		setAdapter(oAdapter);
		setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				if (oListener != null) {
					oListener.onPictureClick(oFiles.get(position));
				}
			}
		});
	}
	
	public void setOnPictureClickListener(PictureClickListener listener)
	{
		oListener = listener;
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Read on every showing, so a reused dialog lists the pictures there are now.
		oFiles.clear();
		addPictures(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
		Collections.sort(oFiles);
		oAdapter.notifyDataSetChanged();
	}
	
	private void addPictures(File dir)
	{
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) 
		{
			String name = file.getName().toLowerCase(Locale.ROOT);
			if (file.isDirectory()) {
				addPictures(file);
			}
			else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				oFiles.add(file.getAbsolutePath());
			}
		}
	}
	
	private Bitmap loadThumbnail(String path)
	{
		// The picture is decoded at the largest power-of-two reduction that still covers a cell.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= iCellSize && opts.outHeight / (sample * 2) >= iCellSize) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
