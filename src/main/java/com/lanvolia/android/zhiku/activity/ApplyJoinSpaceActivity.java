/*
 * Lets the user write a reason for joining a circle whose id comes from the "mCircleIdBundle"
 * intent extra, and sends the application in a background task. The top-bar back button closes the
 * screen. Submit starts the task only when the reason is not blank. A waiting dialog stays up
 * while the request runs. On "success" a toast confirms it and the screen closes; otherwise
 * TabMainActivity's shared instance reports the result with the API's response code.
 */
package com.lanvolia.android.zhiku.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.api.CircleApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.utils.CommonUtils;

public class ApplyJoinSpaceActivity extends BaseActivity {

	private Context mContext;
	private EditText mReasonEt;
	private Button mBackIb;
	private Button mSubmitBtn;
	private String mCircleIdBundle = ""; // 要申请加入的圈子 id
	private CommonUtils mCommonUtils = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_appyljoinspace);
		mContext = this;

		mCommonUtils = new CommonUtils();

		// Replaces the empty default and is null when the caller adds no such extra; the
		// background task reads it when it sends the request.
		mCircleIdBundle = getIntent().getStringExtra("mCircleIdBundle");

		findAndSetView();

	}

	private void findAndSetView() {

		mReasonEt = (EditText) findViewById(R.id.act_applyjoinspace_mainframe_reason_et);

		mBackIb = (Button) findViewById(R.id.tabact_main_topbar_back_btn);
		mSubmitBtn = (Button) findViewById(R.id.tabact_main_topbar_submit_btn);

		mBackIb.setOnClickListener(onItemClick);
		mSubmitBtn.setOnClickListener(onItemClick);

		// Focuses the reason field and opens the keyboard so typing can start at once.
		mReasonEt.requestFocus();
		mCommonUtils.showKeyBoard(this, true);

	}

	private View.OnClickListener onItemClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			// 返回
			case R.id.tabact_main_topbar_back_btn:

				finish();
				break;

			// 提交
			case R.id.tabact_main_topbar_submit_btn:

				String reason = mReasonEt.getText().toString();
				// trim makes a whitespace-only reason count as empty, but the untrimmed text is
				// what gets sent.
				if (reason == null || reason.trim().equals(""))
					Toast.makeText(mContext, "申请理由不能为空", Toast.LENGTH_SHORT).show();
				else
					new ApplyJoinSpaceAsyncTask().execute(reason);

				break;

			}

		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	private class ApplyJoinSpaceAsyncTask extends
			AsyncTask<String, String, String> {

		WaitingDialog dlg = null;
		/**
		 * Kept as a field so onPostExecute can read the response code from the same API object
		 * that made the request.
		 */
		private CircleApi circleApi = new CircleApi();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "提交申请信息");
			dlg.showDlg();

		}

		@Override
		protected String doInBackground(String... params) {
			String reason = params[0];
			return circleApi.applyJoinCircle(mCircleIdBundle, reason);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dlg.closeDlg();

			// 如果申请发送成功，返回上级界面
			if (result.equals("success")) {
				Toast.makeText(mContext, "成功发送申请", Toast.LENGTH_SHORT).show();
				// 关闭界面
				finish();

			} else {
				// 提示错误信息
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						circleApi.getResponseCode());
			}
		}

	}

}
