/*
 * Builds a dialog announcing a new app version. The constructor fills in the version name, the
 * release notes and a formatted package size, and callers then wire up the confirm and cancel
 * buttons. The listener setters ignore a null listener, so any earlier handler stays in place. The
 * cancel button can be removed so that only the confirm choice is left.
 */
package com.lanvolia.android.zhiku.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.utils.CommonUtils;

public class HyNewAppInfoDialog extends Dialog
{
	private Button mSureBtn;
	private Button mCancelBtn;
	private Context mContext;

	public HyNewAppInfoDialog(Context context,String appVName,String newMessage,long size)
	{
		super(context, R.style.MyDialog);
		super.setContentView(R.layout.app_info_dialog_view);

		this.mContext = context;
		this.mSureBtn = (Button) findViewById(R.id.warning_dialog_sure_btn);
		this.mCancelBtn = (Button) findViewById(R.id.warning_dialog_cancel_btn);
		TextView appVNameTv = (TextView)findViewById(R.id.app_info_dialog_version_tv);
		// Removes every ".apk" from the name, so "app-2.1.apk" shows as "app-2.1 for Android"; a
		// null appVName throws here.
		appVNameTv.setText(appVName.replace(".apk", "")+" for Android");
		TextView newMessageTv = (TextView)findViewById(R.id.app_info_dialog_new_message_tv);
		newMessageTv.setText(newMessage);
		TextView sizeTv = (TextView)findViewById(R.id.app_info_dialog_app_size_tv);
		// The raw byte count is formatted by CommonUtils.calculateFileSize and shown after a
		// Chinese "package size" label.
		sizeTv.setText("安装包大小:"+new CommonUtils().calculateFileSize(size));
	}
	
	public void setSureClickListener(View.OnClickListener listener, Object tag,
			String sureBtnText)
	{
		// With a null listener nothing changes, not even the text or the tag, so a label can only
		// be set together with a handler.
		if (listener != null)
		{
			this.mSureBtn.setText(sureBtnText);
			this.mSureBtn.setTag(tag);
			this.mSureBtn.setOnClickListener(listener);
		}
	}

	public void setSureClickListener(View.OnClickListener listener)
	{
		if (listener != null)
		{
			this.mSureBtn.setOnClickListener(listener);
		}
	}

	public void setCancelClickListener(View.OnClickListener listener)
	{
		if (listener != null)
		{
			this.mCancelBtn.setOnClickListener(listener);
		}
	}
	
	public void setCancelBtnVisible(boolean show)
	{
		if (show)
		{
			this.mCancelBtn.setVisibility(View.VISIBLE);
		}
		else 
		{
			// GONE, unlike INVISIBLE, also frees the button's space in the layout.
			this.mCancelBtn.setVisibility(View.GONE);
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// the back key does not close this dialog
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
