/*
 * Wraps an Android Dialog, styled from app resources, that shows one line of text. Build it with
 * the message, then call showDlg and closeDlg; isShow reports whether it is visible.
 */
package com.lanvolia.android.zhiku.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;

/**
 * 等待提示框，显示一行提示文字，如"正在加载"
 */
public class WaitingDialog {

	private Dialog mDialog;

	public WaitingDialog(Context context, String msg) {
		mDialog = new Dialog(context, R.style.WaitingDialog);
		mDialog.setContentView(R.layout.dlg_waiting);
		// Touching outside the dialog cannot dismiss it; the back key is not blocked here.
		mDialog.setCanceledOnTouchOutside(false);
		TextView infoTv = (TextView) mDialog.findViewById(R.id.dlg_waiting_info_tv);
		infoTv.setText(msg);
	}

	public void showDlg() {
		mDialog.show();
	}

	/**
	 * Only a dialog still showing is dismissed, so closing twice is harmless.
	 */
	public void closeDlg() {
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	public boolean isShow() {
		return mDialog.isShowing();
	}
}
