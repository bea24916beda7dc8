/*
 * Edits the user's signature in a text field that is limited to 50 characters and shows a live
 * remaining-count label. The current signature comes from the shared UserBean, rendered from HTML.
 * Tapping the counter clears the field, asking first if it has text. Saving an unchanged signature
 * only closes the screen. A changed one goes into a fresh UserBean that UpdateUserInfoTask sends
 * through UserInfoApi.updateInfo. The result intent's "refreshFlag" is 1 after a successful save
 * and 0 when the user leaves with the back button, so the caller can tell whether to reload.
 */
package com.lanvolia.android.zhiku.activity.more;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.api.UserInfoApi;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.dialog.HyWarningDialog;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.utils.CommonUtils;

public class UpdateSignatureActivity extends BaseActivity implements View.OnClickListener {	

	private Button mTopBackBtn;
	private Button mSureBtn;
	private EditText mSignatureEt;	
	
	private UserBean mUserBean;
	/**
	 * Holds the data for the update request: the new signature plus the email and phone numbers
	 * copied from the current bean.
	 */
	private UserBean mNewUserBean;
	
	private Context mContext;
	private CommonUtils mCommonUtils = null;
	
	private TextView mMaxSizeTv;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_update_signature);
		
		mUserBean = AppContextData.getInstance().getUserBeanInstance();
		
		mContext=this;
		mCommonUtils = new CommonUtils();
		
		initView();
	}
	
	private void initView(){
		mTopBackBtn = (Button)findViewById(R.id.act_commont_top_back_btn);
		mSureBtn = (Button)findViewById(R.id.act_commont_top_right_btn);
		mMaxSizeTv = (TextView)findViewById(R.id.act_update_maxsize_tv);
		mTopBackBtn.setOnClickListener(this);
		mSureBtn.setOnClickListener(this);
		
		mSignatureEt = (EditText)findViewById(R.id.act_update_signature_et);
		// A stored signature is HTML, so it is shown through Html.fromHtml. A null or empty one
		// leaves the field blank with a hint.
		if(null!=mUserBean.getSignature()&&!mUserBean.getSignature().equals("")){
			mSignatureEt.setText(Html.fromHtml(mUserBean.getSignature()));
		}else{
			mSignatureEt.setText("");
			mSignatureEt.setHint("输入文本");
		}
		// Remaining characters out of 50; a 12-character signature shows "38".
		mMaxSizeTv.setText(""+(50-mSignatureEt.getText().toString().length()));
		
		mCommonUtils.showKeyBoard(this,true);
		mSignatureEt.requestFocus();
		
		mMaxSizeTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Asks for confirmation only when there is text to lose; an empty field is just
				// reset.
				if(mSignatureEt.getText().toString().length()>0){
					showWarningDlg();	
				}else{
					mSignatureEt.setText("");
				}				
			}
		});
		//添加文本框监听
		mSignatureEt.addTextChangedListener(textWatcher);
	}
	
	private void clickSureBtn(){
		
		String newSignature=mSignatureEt.getText().toString();
		
		// Compares with both the stored raw string and its HTML-rendered form, because the field
		// was filled with the rendered form. For example, a stored "a&amp;b" shows as "a&b", which
		// matches only the rendered form, so saving it unchanged just finishes.
		if(newSignature.equals(mUserBean.getSignature())||(null!=mUserBean.getSignature()&&newSignature.equals(Html.fromHtml(mUserBean.getSignature()).toString()))){
			finish();
		}else{
			// Copies email and phone numbers into the new bean along with the new signature, so
			// the update request carries them next to it.
			mNewUserBean = new UserBean();
			mNewUserBean.setSignature(newSignature);
			mNewUserBean.setEmail(mUserBean.getEmail());
			mNewUserBean.setCellPhone(mUserBean.getCellPhone());
			mNewUserBean.setMobilePhone(mUserBean.getMobilePhone());
			new UpdateUserInfoTask().execute();
		}		
	}
	
	private void showWarningDlg(){
		final HyWarningDialog warningDialog = new HyWarningDialog(this, false);
		warningDialog.setTitle("清除内容");
		String warningMsg = "您确定要清除之前输入的内容吗?";
		warningDialog.setMessage(warningMsg);
		warningDialog.getSureBtn().setText("清除");
		warningDialog.getCancelBtn().setText("取消");
		warningDialog.show();

		warningDialog.setSureClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
				mSignatureEt.setText("");
			}
		});
		warningDialog	.setCancelClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
			}
		});
	}
	
	private TextWatcher textWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before,int count) {
               mMaxSizeTv.setText(""+(50-count));                    
        }

        public void beforeTextChanged(CharSequence s, int start, int count,int after) {
        	
        }

        // Recomputes the counter from the full field text after each edit, so the label shows 50
        // minus the current length.
        public void afterTextChanged(Editable s) {
       	 mMaxSizeTv.setText(""+(50-mSignatureEt.getText().toString().length()));
        }
    };
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.act_commont_top_back_btn:{
			// Reuses the launching intent as the result, with "refreshFlag" 0, meaning nothing was
			// saved.
			Intent intentBack = getIntent();  
            intentBack.putExtra("refreshFlag", 0); 
			setResult(Activity.RESULT_OK, intentBack);
			finish();
			break;
		}
		case R.id.act_commont_top_right_btn:{
			clickSureBtn();
			break;
		}
		}
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	/**
	 * The waiting dialog and the API object are created with the task, so each execute() needs a
	 * new task instance.
	 */
	public class UpdateUserInfoTask extends AsyncTask<Object, String, String> {
		WaitingDialog dlg = new WaitingDialog(mContext, "正在提交信息");
		UserInfoApi userInfoApi = new UserInfoApi();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(Object... arg0) {
			// The second argument 0 is passed to updateInfo as given; mNewUserBean must already be
			// set by clickSureBtn.
			return userInfoApi.updateInfo(mNewUserBean,0);
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			if ("success".equals(result)) {
				new HyCloudToast().show("修改成功");
				// Only the signature is copied back into the shared bean; the other fields of the
				// request were taken from it to begin with.
				mUserBean.setSignature(mNewUserBean.getSignature());
				Intent intentBack = getIntent();  
	            // A flag of 1 tells the calling activity that the signature changed and should be
	            // reloaded.
	            intentBack.putExtra("refreshFlag", 1); 
				setResult(Activity.RESULT_OK, intentBack);
				finish();
				
			} else {
				// 如果其他错误返回出错信息
				TabMainActivity.mInstance.handleResultInfo(mContext, result,userInfoApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}
	
}
