/*
 * Stand-in for the ad SDK's listener base class: the four callbacks the Activities override, each
 * doing nothing. The stand-in AdView never calls them, since it receives no ads.
 */
package com.admob.android.ads;

public class SimpleAdListener
{
	public void onFailedToReceiveAd(AdView adView)
	{
	}

	public void onFailedToReceiveRefreshedAd(AdView adView)
	{
	}

	public void onReceiveAd(AdView adView)
	{
	}

	public void onReceiveRefreshedAd(AdView adView)
	{
	}
}
