package com.lanvolia.android.zhiku.activity.more;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.api.AppApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.SoftwareInfoBean;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.utils.QrcodeBitmapUtil;

/**
 * 程序下载：显示下载安装包的二维码
 */
public class CodeDownloadActivity extends BaseActivity {
	private Context mContext;
	private Button mBackBtn;
	private TextView mCopyrightTv;
	private ImageView mAndroidCodeIv;
	private QrcodeBitmapUtil mQrBitmapUtil = new QrcodeBitmapUtil();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_codedownload);
		mContext = this;

		mBackBtn = (Button) findViewById(R.id.act_common_topbar_back_btn);
		mCopyrightTv = (TextView) findViewById(R.id.act_codedown_copyright_tv);
		mAndroidCodeIv = (ImageView) findViewById(R.id.act_aboutapp_androidcode_iv);

		mCopyrightTv.setText(getResources().getString(R.string.copyright_c)
				+ DateUtil.getCurrentYearStr() + "  All Rights Reserved");
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		new GetDownloadUrlAsyncTask().execute();
	}

	/**
	 * 获取安装包下载地址并生成二维码
	 */
	private class GetDownloadUrlAsyncTask extends AsyncTask<String, String, SoftwareInfoBean> {
		AppApi appApi = new AppApi();
		WaitingDialog dlg = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is created and shown on the UI thread before doInBackground starts.
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected SoftwareInfoBean doInBackground(String... params) {
			// The network request runs off the UI thread, and its result, which may be null, is
			// passed to onPostExecute.
			return appApi.upgradeInfo();
		}

		@Override
		protected void onPostExecute(SoftwareInfoBean result) {
			// The dialog is closed first, whatever the outcome.
			dlg.closeDlg();
			Bitmap codeBitmap = null;
			// A null result, a null URL or an empty URL skips encoding and leads to the toast, and
			// so does a null bitmap from the utility.
			if (result != null && result.getUrl() != null && !result.getUrl().equals("")) {
				codeBitmap = mQrBitmapUtil.createQRImage(result.getUrl());
			}
			if (codeBitmap != null) {
				mAndroidCodeIv.setImageBitmap(codeBitmap);
			} else {
				Toast.makeText(mContext, "获取下载地址失败", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
