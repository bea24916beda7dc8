/*
 * Shows one rich-text item of a form in a WebView, loading a server page addressed by the user's
 * remote id, the form id and the item id. refreshUrl rebuilds that address with the current time
 * and a key hashed from it, so the first load and every refresh get a fresh tid and key. The
 * bottom button acts on its own label: while it reads 暂停 it stops loading, and while it reads 刷新
 * it rebuilds the URL and reloads. A page reaching full progress flips the label to 刷新. A waiting
 * dialog opens when a page starts and closes when it finishes, and back steps through web history
 * before closing.
 */
package com.lanvolia.android.zhiku.activity.flowapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.utils.MD5Util;

import java.security.NoSuchAlgorithmException;

public class RichTextViewActivity extends BaseActivity {


	private Context mContext;
	private Button mTopBackBtn;
	private Button mRefreshBtn;
	private TextView mTitleTv;

	private WebView webView;
	/**
	 * Rebuilt by refreshUrl before each load, since it carries a time-based key.
	 */
	private String mRichTextUrl = null;
	private UserBean mUserBean;

	private String mTitleName = "";
	private String mFormId = "";
	private String mItemId = "";


	WaitingDialog dlg = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.formdetail_richtext_view);
		mContext = this;
		mUserBean = AppContextData.getInstance().getUserBeanInstance();
		dlg = new WaitingDialog(mContext , "正在加载");
		Intent intent = getIntent();
		// Missing extras leave these fields null, and concatenation then puts "null" into the URL
		// and the key input.
		if (intent!=null) {
			mFormId = intent.getStringExtra("form_id");
			mItemId = intent.getStringExtra("item_id");
			mTitleName = intent.getStringExtra("ricktext_name");
		}

		// Builds mRichTextUrl before it is logged and loaded.
		refreshUrl();

		CommonUtils.log("i", "RichTextViewActivity===>", mRichTextUrl + "");

		// Sets the button to its pause state before loading starts.
		findAndSetView() ;
		webView = (WebView) findViewById(R.id.formdetail_richtext_webview);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);		
		WebSettings ws = webView.getSettings();
		ws.setAllowFileAccess(true);
		ws.setJavaScriptEnabled(true);
		ws.setBuiltInZoomControls(true);
		ws.setUseWideViewPort(true);
		ws.setLoadWithOverviewMode(true);		
		webView.loadUrl(mRichTextUrl);		
		webView.setWebChromeClient(new WebChromeClient() {			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {


                // When loading completes, the button switches to refresh, the same state a manual
                // pause leaves it in.
                if (newProgress == 100) {
					
					

					
					mRefreshBtn.setText("刷新");
					mRefreshBtn.setCompoundDrawablesWithIntrinsicBounds(null,
							AppContextData.getInstance().getResources().getDrawable(R.drawable.appcenter_webview_refresh), null, null);
					
					CommonUtils.log("i", "==========================>2222222", "progress == 100");
					

				}
				
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}

		});
		//如果不设置WebViewClient，请求会跳转系统浏览器
		webView.setWebViewClient(new MyWebViewClient());

		
	}


	private void findAndSetView() {

		mTopBackBtn = (Button) findViewById(R.id.act_common_topbar_back_btn);
		mRefreshBtn = (RadioButton) findViewById(R.id.act_common_bottom_refresh_btn);
		mTopBackBtn.setOnClickListener(onClick);
		mRefreshBtn.setOnClickListener(onClick);
		mTitleTv = (TextView) findViewById(R.id.act_common_topbar_title_tv);
		mTitleTv.setText(mTitleName);
		
		mRefreshBtn.setText("暂停");
		mRefreshBtn.setCompoundDrawablesWithIntrinsicBounds(null,
				AppContextData.getInstance().getResources().getDrawable(R.drawable.appcenter_webview_pause), null, null);


	}


	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.act_common_topbar_back_btn:{
					finish();
				}
				break;
				case R.id.act_common_bottom_refresh_btn:
				{
					
					
					// The label is the button's state: pause stops the load, refresh builds a
					// fresh URL and reloads.
					String btnName = ((Button)v).getText().toString();
					if (btnName.equals("暂停")) {
						webView.stopLoading(); 
						mRefreshBtn.setText("刷新");						
						mRefreshBtn.setCompoundDrawablesWithIntrinsicBounds(null,
								AppContextData.getInstance().getResources().getDrawable(R.drawable.appcenter_webview_refresh), null, null);
												
					} else if (btnName.equals("刷新")) {
						// Each reload needs a new timestamp and key, so the URL is rebuilt first.
						refreshUrl();
						webView.loadUrl(mRichTextUrl);	
						mRefreshBtn.setText("暂停");
						mRefreshBtn.setCompoundDrawablesWithIntrinsicBounds(null,
								AppContextData.getInstance().getResources().getDrawable(R.drawable.appcenter_webview_pause), null, null);
						
					}

				}
				break;
				default:
					break;
			}
		}

	};

	private void refreshUrl() {

		String updateTime =DateUtil.getCurrentDate();
		// tid and key come from the same timestamp, so every URL pairs a key with its own tid.
		mRichTextUrl=(ConstData.GENERAL_URL+mUserBean.getRemoteId()+"/"+"form/"+mFormId+"/tag_info?key=" +getKey(updateTime)+"&tid="+updateTime+"&tag_name=" + mItemId);
	
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		// Back first steps through the page history; only with no history left does it close the
		// activity.
		if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()){
			webView.goBack();
			b = true;

		}else if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();
			b = true;

		}else{
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	public class MyWebViewClient extends WebViewClient{
		public boolean shouldOverviewUrlLoading(WebView view, String url){
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Recreates the dialog if it is null, then shows it for each page start.
			if (dlg==null) {
				dlg = new WaitingDialog(mContext , "正在加载");
				
			}
			dlg.showDlg();

			super.onPageStarted(view, url, favicon);

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			
			if (dlg!=null) {
				dlg.closeDlg();
			}
		}


	}
	
	/**
	 * Hashes the time, item id and user remote id with MD5Util; if the hash is longer than 25
	 * characters, only characters 8 to 24 (17 of them) are kept; if hashing throws, the empty key
	 * is used.
	 */
	private String getKey(String updateTime){
		String key = "";		
		try {
			key = MD5Util.MD5Encode(updateTime + mItemId+mUserBean.getRemoteId());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		if(key!=null&&!key.equals("")&&key.length()>25){
			key = key.substring(8, 25);
		}		
		return key;
	}

}
