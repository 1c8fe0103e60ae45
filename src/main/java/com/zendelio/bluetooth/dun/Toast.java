/*
 * Wraps android.widget.Toast so toasts appear only when CommonData.TOAST_DEBUG is set. Otherwise
 * both makeText variants return an instance whose show does nothing.
 */
package com.zendelio.bluetooth.dun;

import android.content.Context;
import android.content.res.Resources;

public class Toast extends android.widget.Toast
{
	public Toast(Context context) 
	{
		super(context);

	}

	// Silent toast: used when TOAST_DEBUG is off
	@Override
	public void show() 
	{

	}

	public static android.widget.Toast makeText(Context context, CharSequence text,
			int duration) 
	{
		if(CommonData.TOAST_DEBUG)
		{
			return android.widget.Toast.makeText(context, text, duration);
		}
		else
		{
			// No text or duration is set, since this instance is never displayed.
			return new Toast(context);
		}
	}

	public static android.widget.Toast makeText(Context context, int resId,
			int duration) throws Resources.NotFoundException 
	{
		if(CommonData.TOAST_DEBUG)
		{
			return android.widget.Toast.makeText(context, resId, duration);
		}
		else
		{
			return new Toast(context);
		}
	}

}
