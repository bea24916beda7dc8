/*
 * Form for requesting a new group with a name, an optional note, a reason and whether its
 * discussion group is open. Submit checks that the name is non-blank and at most 20 characters and
 * that the reason is non-blank. It then sends all four values in a background task while a waiting
 * dialog is shown. The open and closed choices each have a button and a label; tapping either sets
 * mDiscussionFlag to 1 or 0 and swaps the two buttons' backgrounds so only the chosen one looks
 * focused. A "success" result shows a toast and closes the screen. Other results go to
 * TabMainActivity's shared instance together with the API's response code.
 */
package com.lanvolia.android.zhiku.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.api.CircleApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.utils.CommonUtils;

public class ApplyNewProjectActivity extends BaseActivity {

	private Context mContext;
	private EditText mNameEt, mNoteEt, mReasonEt;
	private Button mBackIb;
	private Button mSubmitBtn;
	private Button mDisOpenBtn, mDisCloseBtn; // 讨论组开放 与 关闭
	private TextView mDisOpenTv, mDisCloseTv;

	private CommonUtils mCommonUtils = null;

	/**
	 * 1 means open and 0 means closed; the button backgrounds set in findAndSetView must match
	 * this default of 1.
	 */
	private int mDiscussionFlag = 1; // 默认要开启讨论组

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_applynewproject);
		mContext = this;

		mCommonUtils = new CommonUtils();
		findAndSetView();
	}

	private void findAndSetView() {

		mNameEt = (EditText) findViewById(R.id.act_applynewproject_mainframe_name_et);
		mNoteEt = (EditText) findViewById(R.id.act_applynewproject_mainframe_note_et);
		mReasonEt = (EditText) findViewById(R.id.act_applynewproject_mainframe_reason_et);

		mBackIb = (Button) findViewById(R.id.tabact_main_topbar_back_btn);
		mSubmitBtn = (Button) findViewById(R.id.tabact_main_topbar_submit_btn);

		mDisOpenBtn = (Button) findViewById(R.id.act_update_user_info_dix_open_btn);
		mDisCloseBtn = (Button) findViewById(R.id.act_update_user_info_dix_close_btn);

		mDisOpenTv = (TextView) findViewById(R.id.act_update_user_info_dix_open_tv);
		mDisCloseTv = (TextView) findViewById(R.id.act_update_user_info_dix_close_tv);

		mBackIb.setOnClickListener(onItemClick);
		mSubmitBtn.setOnClickListener(onItemClick);

		mDisOpenBtn.setOnClickListener(onItemClick);
		mDisCloseBtn.setOnClickListener(onItemClick);

		mDisOpenTv.setOnClickListener(onItemClick);
		mDisCloseTv.setOnClickListener(onItemClick);

		mNameEt.requestFocus();
		mCommonUtils.showKeyBoard(this, true);

		// Shows "open" as selected before any tap, matching the default flag value.
		mDisOpenBtn.setBackgroundResource(R.drawable.check_style01_focused);
		mDisCloseBtn.setBackgroundResource(R.drawable.check_style01_normal);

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

				String name = mNameEt.getText().toString();
				String note = mNoteEt.getText().toString();
				String reason = mReasonEt.getText().toString();

				// 先检查内容是否合规
				if (name == null || name.trim().equals("")) {
					Toast.makeText(mContext, "群组名称不能为空", Toast.LENGTH_SHORT)
							.show();
				} else if (name.length() > 20) {
					Toast.makeText(mContext, "群组名称不能超过20个字",
							Toast.LENGTH_SHORT).show();
				} else if (reason == null || reason.trim().equals("")) {
					Toast.makeText(mContext, "申请理由不能为空", Toast.LENGTH_SHORT)
							.show();
				} else {
					// The note is not checked and may be empty. The order name, note, reason must
					// match the indices read in doInBackground.
					new ApplyNewProjectAsyncTask().execute(name, note, reason);
				}

				break;

			// Button and label share one case, so tapping either one selects the open state.
			case R.id.act_update_user_info_dix_open_btn:
			case R.id.act_update_user_info_dix_open_tv:
				mDiscussionFlag = 1;
				mDisOpenBtn.setBackgroundResource(R.drawable.check_style01_focused);
				mDisCloseBtn.setBackgroundResource(R.drawable.check_style01_normal);
				break;

			case R.id.act_update_user_info_dix_close_btn:
			case R.id.act_update_user_info_dix_close_tv:
				mDiscussionFlag = 0;
				mDisCloseBtn.setBackgroundResource(R.drawable.check_style01_focused);
				mDisOpenBtn.setBackgroundResource(R.drawable.check_style01_normal);

				break;

			}

		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	private class ApplyNewProjectAsyncTask extends
			AsyncTask<String, String, String> {

		WaitingDialog dlg = null;
		/**
		 * A field so onPostExecute reads the response code from the API object that made this
		 * request.
		 */
		CircleApi circleApi = new CircleApi();

		@Override
		protected void onPreExecute() {

			dlg = new WaitingDialog(mContext, "正在提交");
			dlg.showDlg();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String name = params[0];
			String note = params[1];
			String reason = params[2];
			// The flag is read when the background work runs, so it holds the choice at that
			// moment, which may differ from the one at the submit tap.
			return circleApi.circleApply(name, note, reason, mDiscussionFlag);
		}

		@Override
		protected void onPostExecute(String result) {

			// The dialog is closed before the result is handled, on both the success and the error
			// path.
			dlg.closeDlg();

			// 申请项目成功，提示并 返回上级界面
			if (result.equals("success")) {
				Toast.makeText(mContext, "发送申请成功", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// 提示错误信息
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						circleApi.getResponseCode());
			}

			super.onPostExecute(result);
		}

	}

}
