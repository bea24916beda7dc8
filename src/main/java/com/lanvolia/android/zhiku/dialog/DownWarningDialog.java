/*
 * Wraps a download-warning layout in a dialog with the MyDialog style and looks up its three
 * buttons and two text views once, in the constructor. Callers get the buttons to attach their own
 * click handling and fill in the title and message through the setters. The class adds no
 * listeners of its own.
 */
package com.lanvolia.android.zhiku.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;

public class DownWarningDialog extends Dialog
{
	private Button mDownLoadBtn;
	private Button mCancelDownBtn;
	private Button mResetBtn;
	private TextView mDownTitleTv;
	private TextView mDownMessageTv;

	public DownWarningDialog(Context context)
	{
		super(context, R.style.MyDialog);
		// The layout must be set before the findViewById calls below, because they search only
		// this dialog's content.
		super.setContentView(R.layout.warning_dialog_down_view);
		
		this.mDownLoadBtn = (Button)findViewById(R.id.warning_dialog_down_download_btn);
		this.mCancelDownBtn = (Button)findViewById(R.id.warning_dialog_down_cancel_btn);
		this.mResetBtn = (Button)findViewById(R.id.warning_dialog_down_reset_btn);
		this.mDownTitleTv = (TextView)findViewById(R.id.warning_dialog_down_title_tv);
		this.mDownMessageTv = (TextView)findViewById(R.id.warning_dialog_down_message_tv);
	}
	
	public Button getDownloadBtn()
	{
		return mDownLoadBtn;
	}

	public Button getCancelDownBtn()
	{
		return mCancelDownBtn;
	}

	public Button getResetBtn()
	{
		return mResetBtn;
	}

	public void setTitle(String title)
	{
		mDownTitleTv.setText(title);
	}
	
	public void setMessage(String message)
	{
		mDownMessageTv.setText(message);
	}


}
