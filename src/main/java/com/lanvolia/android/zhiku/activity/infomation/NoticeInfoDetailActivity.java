/*
 * Shows one notice whose data arrives in the launching Intent's extras, and lets the user approve
 * or reject a circle-join application or simply mark the notice as read. onCreate reads the
 * extras, binds and fills the views, and registers a receiver for the "PHOTO_REFURBISH_VIEW"
 * broadcast; setViews starts a background photo download for the circle, and the receiver later
 * pulls the bitmap from ZKDownLoadPhotoTask.mPhotoHm. Approve, reject and read go through
 * NoticeApi.takeNotice inside HandleNoticeAsyncTask, where a successful approve or reject chains a
 * read call and a successful read closes the screen with a result. The click handlers and the task
 * share isShowWaitDlgFlag and isHandleFlag.
 */
package com.lanvolia.android.zhiku.activity.infomation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.api.NoticeApi;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.dialog.HyWarningDialog;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知详情
 */
public class NoticeInfoDetailActivity extends BaseActivity{
	
	private ImageView mHeaderIv = null;
	private TextView mNameTv = null;
	private TextView mContentTv = null;
	private TextView mReasonTv = null;
	private TextView mRefuseResonTv = null;
	private TextView mTimeTv = null;
	private RelativeLayout mSureRl = null;
	private RelativeLayout mCancelRl = null;
	private Button mBackBtn = null;
	
	private String mNoticeRemoteIdStr = null;
	private String mCircleNameStr = null;
	private String mCircleIdStr = null;
	private String mCircleTypeStr = null;
	private String mNoticeContentStr = null;
	/**
	 * HandleNoticeAsyncTask reads this in onPreExecute, so callers set it just before execute().
	 */
	private boolean isShowWaitDlgFlag = true;	//是否显示请求数据等待框
	private AppContextData mAppContextData = null;
	/**
	 * Starts from the caller's extra, becomes true once approve or reject succeeds, and is
	 * returned to the caller as "isHandle".
	 */
	private boolean isHandleFlag = false;
	/**
	 * When true, leaving the screen closes it at once; when false, a read call (type 2) is sent
	 * first.
	 */
	private boolean isReadFlag = false;
	private String mNoticeOperate = null;
	private String mNoticeReason = "";
	private String mRefuseReason = "";
	/**
	 * Only carried through and handed back as "itemPos" so the caller can find its list entry.
	 */
	private int mItemPos = 0;
	private String mNoticeTime = null;
	private Context mContext = null;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so its lifetime matches the activity.
	 */
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_noticeinfodetail);
		
		mContext = this;
		mAppContextData = AppContextData.getInstance();
		
		// initData must run before setViews, which reads the fields it fills, and findViews before
		// setViews, which uses the bound views.
		initData();
		findViews();
		setViews();
		
		// 加载圈子头像广播
		if(null == mPhotoRefreshRecevier) {
			IntentFilter iFilter = new IntentFilter("PHOTO_REFURBISH_VIEW");
			mPhotoRefreshRecevier = new PhotoRefreshRecevier();
			mContext.registerReceiver(mPhotoRefreshRecevier, iFilter);
		}
	}
	
	/**
	 * 初始化数据
	 */
	private void initData(){
		// The first five values come from the extras Bundle; the rest use Intent getters, where a
		// missing string extra gives null, which is why setViews null-checks the reason, refusal
		// and time strings.
		mNoticeRemoteIdStr = this.getIntent().getExtras().getString("mNoticeRemoteIdStr");
		mCircleNameStr = this.getIntent().getExtras().getString("mCircleNameStr");
		mCircleIdStr = this.getIntent().getExtras().getString("mCircleIdStr");
		mCircleTypeStr = this.getIntent().getExtras().getString("mCircleTypeStr");
		mNoticeContentStr = this.getIntent().getExtras().getString("mNoticeContentStr");
		mItemPos = this.getIntent().getIntExtra("mItemPos", 0);
		isReadFlag = this.getIntent().getBooleanExtra("isReadFlag", false);
		mNoticeOperate = this.getIntent().getStringExtra("mNoticeOperate");
		isHandleFlag = this.getIntent().getBooleanExtra("isHandleFlag", false);
		mNoticeReason = this.getIntent().getStringExtra("mNoticeReason");
		mRefuseReason = this.getIntent().getStringExtra("mNoticeRefuseReason");
		mNoticeTime = this.getIntent().getStringExtra("mNoticeTime");
	}
	
	/**
	 * 获取控件
	 */
	private void findViews(){
		mHeaderIv = (ImageView)findViewById(R.id.act_noticeinfo_header_ib);
		mNameTv = (TextView)findViewById(R.id.act_noticeinfo_name_tv);
		mContentTv = (TextView)findViewById(R.id.act_noticeinfo_content_tv);
		mReasonTv = (TextView)findViewById(R.id.act_noticeinfo_reason_tv);
		mRefuseResonTv = (TextView)findViewById(R.id.act_noticeinfo_refuse_reason_tv);
		mTimeTv = (TextView)findViewById(R.id.act_noticeinfo_time_tv);
		mSureRl = (RelativeLayout)findViewById(R.id.act_noticeinfo_sure_rl);
		mCancelRl = (RelativeLayout)findViewById(R.id.act_noticeinfo_cancel_rl);
		mBackBtn = (Button)findViewById(R.id.act_common_topbar_back_btn);
	}
	
	/**
	 * 设置控件
	 */
	private void setViews(){
		// 画面显示
		if(!(null != mCircleIdStr && !mCircleIdStr.equals(""))) {
			// 如果圈子id为空,则默认为系统管理员
			mNameTv.setText("系统管理员");
			mHeaderIv.setImageResource(R.drawable.notice_icon_system);
		} else {
			if(mCircleTypeStr.equals("0")) {
				mHeaderIv.setImageResource(R.drawable.default_space_icon);
			} else {
				mHeaderIv.setImageResource(R.drawable.default_space_icon);
			}
			mNameTv.setText(Html.fromHtml(mCircleNameStr));
			
			// 获取发出邀请的公众圈的头像
			new GetPhotoAsyncTask().execute();
		}
		// Prefixing with "" turns a missing content extra into the text "null" instead of
		// throwing.
		mContentTv.setText(Html.fromHtml(""+mNoticeContentStr));
		if(null != mNoticeReason && !mNoticeReason.equals("")) {
			mReasonTv.setText(Html.fromHtml("申请理由："+mNoticeReason));
		}
		CommonUtils.log("i", "refuse_reson=====================>", ""+mRefuseReason);
		if(null != mRefuseReason && !mRefuseReason.equals("")) {
			mRefuseResonTv.setText("拒绝理由："+mRefuseReason);
		}
		if(null != mNoticeTime && !mNoticeTime.equals("")) {
			mTimeTv.setText(mNoticeTime);
		}
		
		// Buttons appear only for an unhandled "apply_join_circle" notice; for example
		// isHandleFlag false with operate "apply_join_circle" shows them, while a handled one or
		// any other operate hides them.
		if(isHandleFlag || !mNoticeOperate.equals("apply_join_circle")) {
			// 已处理，或者不是申请加圈通知
			mSureRl.setVisibility(View.GONE);
			mCancelRl.setVisibility(View.GONE);
		} else {
			// 未处理的申请加圈通知
			mSureRl.setVisibility(View.VISIBLE);
			mCancelRl.setVisibility(View.VISIBLE);
		}
		
		// 添加监听
		mSureRl.setOnClickListener(onClick);
		mCancelRl.setOnClickListener(onClick);
		mBackBtn.setOnClickListener(onClick);
	}
	
	/**
	 * 按钮监听响应方法实现
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_noticeinfo_sure_rl: // 同意
				// Approve sends type 1 with the waiting dialog shown.
				if(ListenNetState.haveInternet()) {
					isShowWaitDlgFlag = true;
					new HandleNoticeAsyncTask().execute(1);
				} else {
					Toast.makeText(mContext, "网络连接失败，请检查网络设置", 0).show();
				}
				break;
			case R.id.act_noticeinfo_cancel_rl: // 拒绝
				// Reject first opens the reason dialog; type 0 is sent only after a valid reason
				// is entered.
				if(ListenNetState.haveInternet()) {
					rejectDlg();
				} else {
					Toast.makeText(mContext, "网络连接失败，请检查网络设置", 0).show();
				}
				break;
			case R.id.act_common_topbar_back_btn:
				// Already read closes straight away; otherwise a silent read call (type 2, no
				// waiting dialog) is sent, and the screen closes only when that call succeeds.
				if(isReadFlag) {
					closeActivity(isReadFlag);
				} else {
					if(ListenNetState.haveInternet()) {
						isShowWaitDlgFlag = false;
						new HandleNoticeAsyncTask().execute(2);
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 拒绝时弹出框
	 */
	private void rejectDlg(){
		final HyWarningDialog warningDialog = new HyWarningDialog(mContext, false, false, true);
		warningDialog.setLines(1);
		warningDialog.setTitle("提示");
		warningDialog.setHint("请输入拒绝理由");
		// 弹出框显示时软键盘一直显示
		warningDialog.getWindow().setSoftInputMode(5);
		warningDialog.setSureClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
				// Empty or whitespace-only input keeps the dialog open with a toast.
				String edit = warningDialog.getMessageEtText().trim();
				if(edit==null||edit.equals("")){
					new HyCloudToast().show("拒绝理由不能为空");
				}else{
					// Any of ? / \ < > : * " in the reason is refused and the dialog stays open.
					if(edit.contains("?")||edit.contains("/")||edit.contains("\\")||
							edit.contains("<")||edit.contains(">")||edit.contains(":")||
							edit.contains("*")||edit.contains("\"")){
						new HyCloudToast().show("拒绝理由不能包含特殊字符");
					}else{
						warningDialog.dismiss();
						
						// 设置软件盘隐藏
						WindowManager.LayoutParams wlp = getWindow().getAttributes();	 
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);	 
						wlp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
						
						if(ListenNetState.haveInternet()) {
							isShowWaitDlgFlag = true;
							new HandleNoticeAsyncTask().execute(0);
						} else {
							new HyCloudToast().show("网络连接失败，请检查网络设置");
						}
					}
				}
            }
        });
		warningDialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                warningDialog.dismiss();
                
                // 设置软件盘隐藏
				WindowManager.LayoutParams wlp = getWindow().getAttributes();	 
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);	 
				wlp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
            }
        });
		warningDialog.show();
	}
	
	/**
	 * 关闭画面,并且返回已阅读
	 */
	private void closeActivity(boolean isReadFlag){
		// The launching Intent is reused as the result, with position, handled and read state
		// added, then the activity finishes with RESULT_OK.
		Intent intent = getIntent();
		intent.putExtra("itemPos", mItemPos);
		intent.putExtra("isHandle", isHandleFlag);
		intent.putExtra("isRead", isReadFlag);
		setResult(RESULT_OK, intent);
		this.finish();
	}
	
	/**
	 * 处理通知
	 * 参数 0-不同意，1-同意，2-已阅读
	 */
	private class HandleNoticeAsyncTask extends AsyncTask<Integer, String, String> {
		/**
		 * Stays null when no waiting dialog was asked for, so onPostExecute closes only a dialog
		 * this task opened.
		 */
		WaitingDialog dlg = null;
		NoticeApi noticeApi = new NoticeApi();
		int handleType = 0; // 0-不同意，1-同意，2-已阅读
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(isShowWaitDlgFlag) {
				// 显示等待框
				dlg = new WaitingDialog(mContext, "正在加载"); 
				dlg.showDlg();
			}
		}
		
		@Override
		protected String doInBackground(Integer... params) {
			// Kept in a field so onPostExecute can tell a read call (2) from approve or reject.
			handleType = params[0];
			String result = noticeApi.takeNotice(handleType, mNoticeRemoteIdStr);
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The dialog itself is checked, since the shared flag may have changed while this task
			// ran. The chained call below clears the flag only after this check.
			if(null != dlg) {
				// 取消等待对话框
				dlg.closeDlg();
			}
			// Only the exact string "success" counts. Trace: approve (1) succeeds, isHandleFlag
			// becomes true and a dialog-less type 2 task runs; when that succeeds
			// closeActivity(true) returns isHandle true and isRead true.
			if(result.equals("success")) {
				if(handleType != 2) {	//同意或者拒绝
					isHandleFlag = true;
					isShowWaitDlgFlag = false;
					// 已处理
					new HandleNoticeAsyncTask().execute(2);
				} else {
					closeActivity(true);
				}
			} else {
				// Any other result text is shown as a toast and the activity stays open, so the
				// user can try again.
				Toast.makeText(mContext, result, 0).show();
			}
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * <p>Title: GetPhotoAsyncTask</p>
	 * <p>Description: 获取头像的异步线程</p>
	 */
	private class GetPhotoAsyncTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			// Runs on a worker thread only to start the download; the bitmap comes back through
			// the broadcast.
			loadPhoto(mCircleIdStr);
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
	
	/**
	 * <p>Title: PhotoRefreshRecevier</p>
	 * <p>Description: 加载头像广播接收器</p>
	 */
	public class PhotoRefreshRecevier extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	
	    	// The cache key is "2_" plus the circle id, where 2 matches the photo type set in
	    	// loadPhoto. No cache entry leaves the views unchanged; an entry without a bitmap
	    	// restores the default icon and name.
	    	PhotoBean photo = ZKDownLoadPhotoTask.mPhotoHm.get("2_" + mCircleIdStr);
			if(null != photo) {
				Bitmap bitmap = photo.getPhotoBitmap();
				if(null != bitmap) {
					mHeaderIv.setImageBitmap(bitmap);
				} else {
					if(null != mCircleIdStr && !mCircleIdStr.equals("")) {
						if(mCircleTypeStr.equals("0")) {
							mHeaderIv.setImageResource(R.drawable.default_space_icon);
						} else {
							mHeaderIv.setImageResource(R.drawable.default_space_icon);
						}
						mNameTv.setText(Html.fromHtml(mCircleNameStr));
					} else {
						mNameTv.setText("系统管理员");
						mHeaderIv.setImageResource(R.drawable.notice_icon_system);
					}
				}
			}
	    }
	}
	
	/**
	 * 加载公众圈头像
	 * @param circleId
	 */
	private void loadPhoto(String circleId) {
		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		
		// 组装公众圈id参数
		PhotoBean circleIdBean = new PhotoBean();
		// A null id becomes the text "null" through the "" prefix.
		circleIdBean.setKey("" + circleId);
		circleIdBean.setPhotoType(2);
		circleIdBean.setPhotoId("" + circleId);
		photos.add(circleIdBean);
		
		if(photos.size() > 0) {
			ZKDownLoadPhotoTask task = new ZKDownLoadPhotoTask();
			// Photo type 2 is the same type used in the receiver's "2_" cache key.
			task.setPhotoType(2);
			task.execute(photos);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	
		// Back is consumed (returns true) so the framework does not finish the activity; it closes
		// through closeActivity, at once when read or after the type 2 call succeeds, which here
		// is sent without a network check.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(isReadFlag) {
				closeActivity(isReadFlag);
			} else {
				// 未阅读
				isShowWaitDlgFlag = false;
				new HandleNoticeAsyncTask().execute(2);
			}
			//这里重写返回键
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		if (mPhotoRefreshRecevier != null) {
			// Unregisters from the same context used to register, before super.onDestroy.
			mContext.unregisterReceiver(mPhotoRefreshRecevier);
		}
		
		super.onDestroy();
		System.gc();
	}
}
