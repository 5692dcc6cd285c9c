/*
 * Stand-in for the game's PayPal billing. It reaches no payment service and never reports a
 * purchase: the game always runs unpaid.
 */
package com.zennobex.madmaks;

import android.content.Context;

public class PayPalPurchase
{
	public static void initPayPal(Context context)
	{
	}

	public static void update()
	{
	}
}
