/*
 * Shows short or long toasts using the application-wide context from AppContextData, so callers
 * don't need to pass a Context.
 */
package com.lanvolia.android.zhiku.dialog;

import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;

public class HyCloudToast
{
	Toast mToast;
	TextView mMsgBodyTv;
	
	public void show(String body)
	{

		Toast.makeText(AppContextData.getInstance(), body, Toast.LENGTH_SHORT).show();
	}
	
	public void showLong(String body)
	{
		Toast.makeText(AppContextData.getInstance(), body, Toast.LENGTH_LONG).show();
	}
}
