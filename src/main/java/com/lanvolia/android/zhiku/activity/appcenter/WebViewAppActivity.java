/*
 * Opens a web app in an embedded WebView, with the app's token_code added to its address, a title
 * in the top bar and back, forward and refresh or stop buttons at the bottom. onCreate reads the
 * address, name and token from intent extras, binds the views and sets up the WebView before
 * loading the URL, so the callbacks are in place when the first page starts. The WebViewClient
 * keeps isLoading in step with page start and finish and redraws the bottom bar. The hardware back
 * key steps back through web history before it closes the screen.
 */
package com.lanvolia.android.zhiku.activity.appcenter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;

/**
 * WEB应用界面，带上应用的TOKEN打开应用地址
 */
public class WebViewAppActivity extends BaseActivity {
	private WebView mWebView;
	private TextView mTitleTv;
	private Button mBackBtn;
	private Button mWebBackBtn;
	private Button mWebForwardBtn;
	private Button mWebRefreshBtn;
	private RelativeLayout mLoadingRl;

	private String mAppUrl = "";
	private String mAppName = "";
	private String mTokenCode = "";
	/**
	 * 页面是否正在加载，决定刷新按钮是刷新还是停止
	 */
	private boolean isLoading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_appcenter_webview);

		mAppUrl = getIntent().getStringExtra("app_url");
		mAppName = getIntent().getStringExtra("app_name");
		mTokenCode = getIntent().getStringExtra("token_code");

		findViews();
		setViews();
		loadWebView();
		mWebView.loadUrl(getAppUrlWithToken());
	}

	private void findViews() {
		mBackBtn = (Button) findViewById(R.id.act_common_topbar_back_btn);
		mTitleTv = (TextView) findViewById(R.id.act_common_topbar_title_tv);
		mWebBackBtn = (Button) findViewById(R.id.act_common_bottom_back_btn);
		mWebForwardBtn = (Button) findViewById(R.id.act_common_bottom_forward_btn);
		mWebRefreshBtn = (Button) findViewById(R.id.act_common_bottom_refresh_btn);
		mLoadingRl = (RelativeLayout) findViewById(R.id.act_logon_progress_ll);
		mWebView = (WebView) findViewById(R.id.appcenter_webview);
	}

	private void setViews() {
		mTitleTv.setText(mAppName + "");
		mBackBtn.setOnClickListener(onClick);
		mWebBackBtn.setOnClickListener(onClick);
		mWebForwardBtn.setOnClickListener(onClick);
		mWebRefreshBtn.setOnClickListener(onClick);
	}

	/**
	 * 初始化网页视图设置
	 */
	private void loadWebView() {
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// 没有应用名时（如微博中的链接）显示网页标题
				if (mAppName == null || mAppName.equals("")) {
					mTitleTv.setText(title + "");
				}
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				isLoading = true;
				refreshBottomBar();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				isLoading = false;
				// The loading overlay is hidden after a page finishes, and this class never shows
				// it again.
				mLoadingRl.setVisibility(View.GONE);
				refreshBottomBar();
			}
		});
	}

	/**
	 * 应用地址后加上TOKEN参数
	 */
	private String getAppUrlWithToken() {
		// An address without "?" gets "?token_code=" plus the token. An address that already has a
		// query gets "&token_code=" plus the token. A null address becomes the text "null".
		String url = mAppUrl + "";
		if (url.contains("?")) {
			return url + "&token_code=" + mTokenCode;
		}
		return url + "?token_code=" + mTokenCode;
	}

	/**
	 * Called when a page starts or finishes and after a manual stop. Back and forward show their
	 * disabled icons when history has no entry in that direction, and refresh shows the pause icon
	 * while loading.
	 */
	private void refreshBottomBar() {
		mWebBackBtn.setBackgroundResource(mWebView.canGoBack() ? R.drawable.appcenter_webview_back
				: R.drawable.appcenter_webview_back_no);
		mWebForwardBtn.setBackgroundResource(mWebView.canGoForward() ? R.drawable.appcenter_webview_forward
				: R.drawable.appcenter_webview_forward_no);
		mWebRefreshBtn.setBackgroundResource(isLoading ? R.drawable.appcenter_webview_pause
				: R.drawable.appcenter_webview_refresh);
	}

	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_common_topbar_back_btn:
				finish();
				break;
			case R.id.act_common_bottom_back_btn:
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				}
				break;
			case R.id.act_common_bottom_forward_btn:
				if (mWebView.canGoForward()) {
					mWebView.goForward();
				}
				break;
			case R.id.act_common_bottom_refresh_btn:
				// Stopping clears isLoading and redraws at once, without waiting for a
				// page-finished callback.
				if (isLoading) {
					mWebView.stopLoading();
					isLoading = false;
					refreshBottomBar();
				} else {
					// The reload triggers onPageStarted, which switches the icon to pause.
					mWebView.reload();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键先在网页内后退，退到第一页再关闭界面
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Frees the WebView's resources, so the view must not be used after this call.
		mWebView.destroy();
		super.onDestroy();
	}
}
