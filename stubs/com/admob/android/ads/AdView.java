/*
 * Stand-in for the ad SDK's banner view. It shows no ads and fetches nothing: it is a plain,
 * empty View with the members the Activities call, so the ad area can be shown and hidden.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
	public AdView(Context context)
	{
		super(context);
	}

	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setPrimaryTextColor(int color)
	{
	}

	public void setSecondaryTextColor(int color)
	{
	}

	public void setRequestInterval(int seconds)
	{
	}

	public void setAdListener(SimpleAdListener listener)
	{
	}
}
