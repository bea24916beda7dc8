/*
 * Plain dialog whose look comes only from the HeaderloadingDialogStyle theme and
 * header_loading_dlg layout set in its constructor.
 */
package com.lanvolia.android.zhiku.activity.shower;

import android.app.Dialog;
import android.content.Context;

import com.lanvolia.android.zhiku.R;

/**
 * 大头像下载时的加载提示框
 */
public class HeaderLoadingDialog extends Dialog {

	public HeaderLoadingDialog(Context context) {
		super(context, R.style.HeaderloadingDialogStyle);
		setContentView(R.layout.header_loading_dlg);
	}
}
