/*
 * Shows the details of one shared link, identified by the "chain_id" intent extra. onCreate wires
 * the views and starts GetChainInfoAsyncTask; when that succeeds it stores a ChainBean and
 * refreshUIView fills the text fields and draws a QR code of the link URL. The copy and SMS
 * buttons build the same share message from that bean. The popup menu opens a box activity,
 * toggles the link, regenerates its extraction code or deletes it, each through its own AsyncTask.
 * Copy, SMS and all four menu options check mChainBean first, because it stays null until the
 * first fetch succeeds.
 */
package com.lanvolia.android.zhiku.activity.outchain;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.api.ChainApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.ChainBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.QrcodeBitmapUtil;
import com.lanvolia.android.zhiku.view.CustomPopOutchainMoreDialog;

public class ChainDetailActivity extends BaseActivity{
	
	private Context mContext = null;
	private TextView mChainTitleTv = null;
	private TextView mViewInfoTv   = null;
	private TextView mChainUrlTv   = null;
	private TextView mExpireInfoTv = null;
	private TextView mCodeTv = null;
	private TextView mNoteTv  = null;
	private ImageView mQRCodeIv = null;
	
	private Button mBackBtn = null; 
	private Button mMoreBtn = null;
	private Button mCopyBtn = null;
	private Button mSendSMSBtn = null;
	
	/**
	 * Holds null until a detail fetch succeeds, and is replaced by a fresh bean after every
	 * successful update triggers a refetch; the handlers treat null as a data error.
	 */
	private ChainBean mChainBean = null;
	/**
	 * Read from the "chain_id" extra and passed to every ChainApi call, to the box activity and to
	 * the delete broadcast; it is null if the extra is absent.
	 */
	private String mObjRemoteId = null;
	
	QrcodeBitmapUtil mQrBitmapUtil = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView adds content, otherwise Android
		// throws a runtime exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.act_chain_detail);
		mContext = this;
		
		mObjRemoteId = getIntent().getStringExtra("chain_id");
		mQrBitmapUtil = new QrcodeBitmapUtil();
		
		// findViews must run before setViews, because setViews attaches listeners to the fields
		// that findViews fills.
		findViews();
		setViews();
		
		// The fetch starts only after the views exist, since its onPostExecute calls
		// refreshUIView, which writes into them.
		new GetChainInfoAsyncTask().execute();
	}
	
	private void findViews(){
		mChainTitleTv = (TextView)this.findViewById(R.id.act_chain_detail_name_tv);
		mViewInfoTv = (TextView)this.findViewById(R.id.act_chain_detail_viewinfo_tv);
		mChainUrlTv = (TextView)this.findViewById(R.id.act_chain_detail_url_tv);
		mExpireInfoTv = (TextView)this.findViewById(R.id.act_chain_detail_expire_info_tv);
		mCodeTv = (TextView)this.findViewById(R.id.act_chain_detail_code_tv);
		mNoteTv = (TextView)this.findViewById(R.id.act_chain_detail_note_tv);
		
		mQRCodeIv = (ImageView)this.findViewById(R.id.act_chain_detail_qrcode_iv);
		
		mBackBtn = (Button)this.findViewById(R.id.tabact_main_topbar_back_btn);
		mMoreBtn = (Button)this.findViewById(R.id.tabact_main_topbar_right_btn);
		mCopyBtn = (Button)this.findViewById(R.id.act_chain_detail_left_btn);
		mSendSMSBtn = (Button)this.findViewById(R.id.act_chain_detail_right_btn);
	}
	
	private void setViews(){
		mBackBtn.setOnClickListener(onClick);
		mMoreBtn.setOnClickListener(onClick);
		mCopyBtn.setOnClickListener(onClick);
		mSendSMSBtn.setOnClickListener(onClick);
	}
	
	private void  refreshUIView(){
		// Does nothing while no bean is loaded. The "" + concatenations render a null getter
		// result as the text "null" rather than throwing.
		if (mChainBean != null) {
			mChainTitleTv.setText("" + mChainBean.getTitle());
			mViewInfoTv.setText("访问次数:" + mChainBean.getViewNum());
			mChainUrlTv.setText("" + mChainBean.getChainUrl());
			mExpireInfoTv.setText("" + mChainBean.getStatus());
			
			// A status type of 0 is drawn in red; every other value uses the dark grey.
			if (mChainBean.getStatusType() == 0) {
				mExpireInfoTv.setTextColor(Color.RED);
			}
			else {
				mExpireInfoTv.setTextColor(Color.parseColor("#4a4947"));
			}
			
			mCodeTv.setText("" + mChainBean.getChainCode());
			// A null or empty note shows a placeholder instead of a blank line.
			if (mChainBean.getNote() != null && !mChainBean.getNote().equals("")) {
				mNoteTv.setText(mChainBean.getNote());
			}
			else {
				mNoteTv.setText("无");
			}
			
			// First tries a QR code with the app logo embedded. If that encoding throws
			// WriterException, or no logo bitmap is available, it falls back to a plain QR code of
			// the same URL. A null result leaves the image view unchanged.
			Bitmap logoBmp = ((BitmapDrawable)getResources().getDrawable(R.drawable.app_logo57)).getBitmap();
			Bitmap mBtnBitmap = null;
			if (logoBmp != null) {
				try {
					mBtnBitmap = mQrBitmapUtil.cretaeBitmap(mChainBean.getChainUrl(), logoBmp);
				} catch (WriterException e) {
					mBtnBitmap = mQrBitmapUtil.createQRImage(mChainBean.getChainUrl());
				}
			}
			else {
				mBtnBitmap = mQrBitmapUtil.createQRImage(mChainBean.getChainUrl());
			}
			
			if (mBtnBitmap != null) {
				mQRCodeIv.setImageBitmap(mBtnBitmap);
			}
		}
	}
	
	/**
	 * One shared listener serves all four buttons and dispatches on the clicked view id.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.tabact_main_topbar_back_btn:
				finish();
				break;
			case R.id.tabact_main_topbar_right_btn:
				showMoreDialg();
				break;
			case R.id.act_chain_detail_left_btn: {
				if (mChainBean == null) {
					Toast.makeText(mContext, "数据获取错误", Toast.LENGTH_SHORT).show();
					break;
				}
				// The message combines the title, URL and extraction code; the SMS branch below
				// builds identical text.
				String shareText = "我已经通过知库给您分享了"+mChainBean.getTitle()+
						"，下面是文件链接："+mChainBean.getChainUrl()+
						" 提取码："+mChainBean.getChainCode();
				ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE); 
				cmb.setText(shareText);
				Toast.makeText(mContext, "复制成功", Toast.LENGTH_SHORT).show();
				break;
			}
			case R.id.act_chain_detail_right_btn: {
				if (mChainBean == null) {
					Toast.makeText(mContext, "数据获取错误", Toast.LENGTH_SHORT).show();
					break;
				}
				String text = "我已经通过知库给您分享了"+mChainBean.getTitle()+
						"，下面是文件链接："+mChainBean.getChainUrl()+
						" 提取码："+mChainBean.getChainCode();
				try {
				    // An "smsto:" URI with no recipient opens the SMS composer with only the
				    // "sms_body" extra prefilled. If no app can handle the intent, the exception
				    // is caught and printed instead of crashing.
				    Uri smsToUri = Uri.parse("smsto:");
				    Intent it = new Intent(Intent.ACTION_SENDTO, smsToUri);
				    it.putExtra("sms_body", text);
				    startActivity(it);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			}
		}
	};
	
	private void showMoreDialg(){
		// A new popup is built on each tap, and its four option rows get their listeners here
		// before it is shown.
		final CustomPopOutchainMoreDialog menuWindow = new CustomPopOutchainMoreDialog(this);
		
		final View vv = (View)findViewById(R.id.tabact_main_topbar_right_btn);
		menuWindow.getOption01LL().setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if (mChainBean == null) {
					Toast.makeText(mContext, "数据获取错误", Toast.LENGTH_SHORT).show();
				}
				else {
					if(ListenNetState.haveInternet()){
						Intent it = new Intent(mContext, ChainDetailBoxActivity.class);
						it.putExtra("chain_id", mObjRemoteId);
						startActivity(it);
					}else{
						Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
					}
					// The menu is dismissed whether or not the network check passes. It stays open
					// when no bean is loaded.
					menuWindow.dismiss();
				}
			}
		});
		menuWindow.getOption02LL().setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if (mChainBean == null) {
					Toast.makeText(mContext, "数据获取错误", Toast.LENGTH_SHORT).show();
				}
				else {
					if(ListenNetState.haveInternet()){
						 //有网络
						new UpdateChainAsyncTask().execute("", "1");
					}else{
						Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
					}
					menuWindow.dismiss();
				}
			}
		});
		menuWindow.getOption03LL().setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if (mChainBean == null) {
					Toast.makeText(mContext, "数据获取错误", Toast.LENGTH_SHORT).show();
				}
				else {
					if(ListenNetState.haveInternet()){
						//有网络
						String newCode = CommonUtils.randomCharGet(4);
						if (newCode.equals(""+mChainBean.getChainCode())) {
							newCode = CommonUtils.randomCharGet(4);
						}
						
						// Parameters go in the order code, then type; UpdateChainAsyncTask reads
						// params[0] and params[1] in that order.
						new UpdateChainAsyncTask().execute(newCode, "0");
					}else{
						Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
					}
					menuWindow.dismiss();
				}
			}
		});
		menuWindow.getOption04LL().setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if (mChainBean == null) {
					Toast.makeText(mContext, "数据获取错误", Toast.LENGTH_SHORT).show();
				}
				else {
					// Unlike the other options, the delete starts without checking the network
					// first.
					new DelChainAsyncTask().execute();
					menuWindow.dismiss();
				}
			}
		});
		// Anchors the popup under the more button, shifted 12 pixels upward.
		menuWindow.showAsDropDown(vv,0,-12);
	}

	/**
	 * onPreExecute shows a waiting dialog and creates the api object on the UI thread;
	 * doInBackground calls chainDetailGet with it. A result of "success" means api.getChainBean
	 * holds the data. Any other result is shown as a toast, and a response code of 408 also closes
	 * the screen.
	 */
	private class GetChainInfoAsyncTask extends AsyncTask<String, String, String> {
		ChainApi api = null;
		WaitingDialog dlg = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext,"正在加载");
			dlg.showDlg();
			api = new ChainApi();
		}

		@Override
		protected String doInBackground(String... params) {
			return api.chainDetailGet(mObjRemoteId);
		}
		
		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			if (result.equals("success")) {
				mChainBean = api.getChainBean();
				refreshUIView();
			}
			else {
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
				if (api.getResponseCode() == 408) {
					finish();
				}
			}
			
			super.onPostExecute(result);
		}	
	}
	
	/**
	 * @function 删除请求
	 */
	private class DelChainAsyncTask extends AsyncTask<String, String, String> {
		/**
		 * The api object is created in onPreExecute so that doInBackground runs on that same
		 * instance.
		 */
		ChainApi api = null;
		WaitingDialog dlg = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext,"正在加载");
			dlg.showDlg();
			api = new ChainApi();
		}

		@Override
		protected String doInBackground(String... params) {
			return api.chainDelete(mObjRemoteId);
		}
		
		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			if (result.equals("success")) {
				// On success, broadcasts the deleted id under this action so any registered
				// receiver can react, then closes the screen.
				Intent it = new Intent("BROADCAST_CHAIN_DEL_RESULT");
				it.putExtra("chain_id", mObjRemoteId);
				sendBroadcast(it);
				finish();
			}
			else {
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
			}
			
			super.onPostExecute(result);
		}	
	}

	/**
	 * @function 更新链接
	 */
	private class UpdateChainAsyncTask extends AsyncTask<String, String, String> {
		ChainApi api = null;
		WaitingDialog dlg = null;
		int updateType = 0;  //0:修改密码  1：开启或关闭链接
		String code = "";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext,"正在加载");
			dlg.showDlg();
			api = new ChainApi();
		}

		@Override
		protected String doInBackground(String... params) {
			// Callers pass "0" for a new code or "1" for the open/close toggle. params[0] carries
			// the new code, or "" for the toggle.
			updateType = Integer.valueOf(params[1]);
			code = params[0];
			return api.updateChainPut(mObjRemoteId, code, updateType);
		}
		
		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			// On success, a code change shows the new code in the toast, a toggle shows a generic
			// message, and both then start a fresh detail fetch so the screen matches the server.
			if (result.equals("success")) {
				if (updateType==0) {
					Toast.makeText(mContext, "生成成功，提取码是：" + code, Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(mContext, "操作成功", Toast.LENGTH_SHORT).show();
				}
				
				//刷新
				new GetChainInfoAsyncTask().execute();
			}
			else {
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
			}
			
			super.onPostExecute(result);
		}	
	}
}
