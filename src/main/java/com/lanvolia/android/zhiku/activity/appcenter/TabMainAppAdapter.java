package com.lanvolia.android.zhiku.activity.appcenter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.announcement.MainAnnouncementActivity;
import com.lanvolia.android.zhiku.activity.flowapp.TabMainFlowAppActivity;
import com.lanvolia.android.zhiku.activity.homepage.DynamicActivity;
import com.lanvolia.android.zhiku.activity.homepage.TabMainHomePageActivity;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.activity.infomation.NoticeInfoActivity;
import com.lanvolia.android.zhiku.api.AppCenterApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.ApplicationBean;
import com.lanvolia.android.zhiku.model.ModuleBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.ZKDownloadAppIconOrPicTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.util.List;

/**
 * Lists ModuleBean rows. Type 0 rows are built-in modules with fixed icons and screens, and every
 * other type is a custom application.
 */
public class TabMainAppAdapter extends BaseAdapter {
	private Context mContext;
	private CommonUtils mCommonUtils;

	private LayoutInflater mInflater;
	private List<ModuleBean> mItemList = null;

	public TabMainAppAdapter(Context context, List<ModuleBean> list) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mItemList = list;
		mCommonUtils = new CommonUtils();
	}
	
	@Override
	public Object getItem(int position) {
		return mItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getCount() {
		return mItemList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder holder = new ViewHolder();

		convertView = mInflater.inflate(R.layout.tab_mainapp_list_item, null);

		holder.itemLL = (LinearLayout) convertView.findViewById(R.id.item_01_ll);
		holder.iconIv = (ImageView) convertView.findViewById(R.id.item_iv);
		holder.itemNameTv = (TextView) convertView.findViewById(R.id.item_name_tv);
		holder.itemNumTv = (TextView) convertView.findViewById(R.id.item_num_tv);
		holder.itemDotIv = (ImageView) convertView.findViewById(R.id.item_dot_iv);
		holder.itemSpaceView = convertView.findViewById(R.id.space_view);
		holder.itemLineView = convertView.findViewById(R.id.line01);
		
		convertView.setTag(holder);
		// A null entry skips binding, so the row keeps its layout defaults.
		final ModuleBean module = mItemList.get(position);
		if(module!= null){
			loadChildItemView(module, holder.iconIv, holder.itemNameTv, holder.itemNumTv, 
					holder.itemDotIv, holder.itemSpaceView, holder.itemLineView);
		}
		holder.itemLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onModuleItemClick(module);
			}
		});

		return convertView;
	}

	private void loadChildItemView(ModuleBean module, ImageView headerImg, 
			TextView itemNameTv,TextView itemUnreadNumTv, ImageView itemDotIv,
			View spaceView,View lineView) {	
		// The badge, dot and spacer are hidden first. Only module types 0 and 8 can bring back an
		// unread indicator, and only 8 and 9 bring back the spacer.
		itemUnreadNumTv.setVisibility(View.GONE);
		itemDotIv.setVisibility(View.GONE);
		spaceView.setVisibility(View.GONE);
		// An unlisted module type leaves the icon as the layout sets it, but the name is still
		// set.
		if(module.getType() == 0){
			switch (module.getModuleType()) {//0.即时分享 1.提到我的 2.公告 3.系统消息 8:work flow 9:app center
			case 0://即时分享
				// Slot 7 of the unread array drives the share dot, and slot 8 drives the workflow
				// count.
				if(TabMainInfoActivity.mUnreadNum[7] > 0){
					itemDotIv.setVisibility(View.VISIBLE);
				}
				headerImg.setImageResource(R.drawable.main_others_share);
				break;
			case 1://提到我的
				headerImg.setImageResource(R.drawable.main_tweet_msg);
				break;
			case 2://公告
				headerImg.setImageResource(R.drawable.main_tweet_notice);
				break;
			case 3://系统消息
				headerImg.setImageResource(R.drawable.main_system_info);
				break;
			case 8://workflow
				if(TabMainInfoActivity.mUnreadNum[8] > 0){
					itemUnreadNumTv.setVisibility(View.VISIBLE);
					// Counts above 99 are shown as "N". For example, 150 shows "N" and 42 shows
					// "42".
					if(TabMainInfoActivity.mUnreadNum[8] > 99){
						itemUnreadNumTv.setText("N");
					}else{
						itemUnreadNumTv.setText(TabMainInfoActivity.mUnreadNum[8]+"");
					}
				}
				spaceView.setVisibility(View.VISIBLE);
				headerImg.setImageResource(R.drawable.main_flowapp);
				break;
			case 9://appcenter
				spaceView.setVisibility(View.VISIBLE);
				headerImg.setImageResource(R.drawable.main_appcenter);
				break;
			}
			itemNameTv.setText(module.getModuleName());
		}else{
			ApplicationBean app = module.getAppBean();
			// Cached icons are keyed as "4_" plus the photo id, so photo id 17 looks up "4_17". A
			// missing entry and a missing bitmap both fall back to the default icon, and every
			// branch sets alpha_bg.
			PhotoBean photoBean = ZKDownloadAppIconOrPicTask.mAppPhotoHm.get("4_"+app.getPhotoId());
			if(photoBean != null){
				Bitmap bitmap = photoBean.getPhotoBitmap();
				if(bitmap != null){
					headerImg.setImageBitmap(bitmap);
					headerImg.setBackgroundResource(R.drawable.alpha_bg);
				}else{
					headerImg.setImageResource(R.drawable.main_app_default);
					headerImg.setBackgroundResource(R.drawable.alpha_bg);
				}
			}else{
				headerImg.setImageResource(R.drawable.main_app_default);
				headerImg.setBackgroundResource(R.drawable.alpha_bg);
			}
			itemNameTv.setText(app.getName());
		}
	}

	static class ViewHolder {
		public LinearLayout itemLL;
		public ImageView iconIv;
		public TextView itemNameTv;
		public TextView itemNumTv;
		public ImageView itemDotIv;

		public View itemSpaceView;
		public View itemLineView;
	}
	
	/**
	 * This routing mirrors the type switch in loadChildItemView. Module types not listed there do
	 * nothing on click.
	 */
	private void onModuleItemClick(ModuleBean module){
		if(module.getType() == 0){
			switch (module.getModuleType()) {//0.即时分享 1.提到我的 2.公告 3.系统消息 8:work flow 9:app center
			case 0://即时分享
				Intent intent = new Intent(mContext,DynamicActivity.class);
				mContext.startActivity(intent);
				break;
			case 1://提到我的
				intent = new Intent(mContext,TabMainHomePageActivity.class);
				mContext.startActivity(intent);
				break;
			case 2://公告
				intent = new Intent(mContext,MainAnnouncementActivity.class);
				mContext.startActivity(intent);
				break;
			case 3://系统消息
				intent = new Intent(mContext,NoticeInfoActivity.class);
				mContext.startActivity(intent);
				break;
			case 8://workflow
				intent = new Intent(mContext,TabMainFlowAppActivity.class);
				mContext.startActivity(intent);
				break;
			case 9://appcenter
				intent = new Intent(mContext,MainAppCenterActivity.class);
				mContext.startActivity(intent);
				break;
			}
		}else{
			//自定义的Application，打开
			ApplicationBean app = module.getAppBean();
			if(app != null){
				// first parameter: "1" opens a web app, "0" starts an installed app
				if(app.getWebUrl() != null && !app.getWebUrl().equals("")){
					new GetTokenCodeAsyncTask().execute("1",
							app.getClientId(),
							app.getPackageName(),app.getName(),app.getWebUrl());
				}else if(mCommonUtils.isApkInstalled(app.getPackageName())){
					new GetTokenCodeAsyncTask().execute(
							"0",app.getClientId(),app.getPackageName(),app.getName(),app.getWebUrl());
				}else{
					Intent intent = new Intent(mContext,AppDetailActivity.class);
					intent.putExtra("mAppIdBundle", app.getRemoteId());
					mContext.startActivity(intent);
				}
			}
		}
	}
	
	/**
	 * Fetches a token for the app's client id, then opens either the installed app (type 0) or a
	 * web view (type 1).
	 */
	private class GetTokenCodeAsyncTask extends AsyncTask<String,String,String> {
		WaitingDialog dlg;
		AppCenterApi appCenterApi = null;
		int appType = 0;	
		String clientId = "";
		String packName = "";
		String appName = "";
		String webUrl = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			appCenterApi = new AppCenterApi();
			// The dialog is shown before the background request and closed first in onPostExecute.
			dlg = new WaitingDialog(mContext, "正在打开");
			dlg.showDlg();
		}
		
		@Override
		protected String doInBackground(String... params) {
			// The parameter order is type, client id, package, name, URL, and it must match both
			// execute calls in onModuleItemClick.
			appType = Integer.valueOf(params[0]);
			clientId = params[1];
			packName = params[2];	
			appName = params[3];	
			webUrl = params[4];	
			return appCenterApi.getTokenCode(clientId+"");
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			// Only "success" reads the token back from the same AppCenterApi instance. Any other
			// result string is shown to the user as a toast.
			if(result.equals("success")){
				String tokenCode = appCenterApi.getTokenCode();
				CommonUtils commonUtils = new CommonUtils();
				// The token is stored under the client id before the app or web view is started.
				commonUtils.saveAppTokenCode(clientId+"", tokenCode);
				if(appType == 0){//程序
					boolean ret = mCommonUtils.startApp(packName+"");
					// startApp returns false when the package cannot be launched, and the user is
					// then prompted to reinstall.
					if(!ret){
						Toast.makeText(mContext, "未找到该应用，请重新下载或安装", Toast.LENGTH_SHORT).show();
					}
				}else if(appType == 1){//网页
					Intent intent = new Intent(mContext, WebViewAppActivity.class);
            		intent.putExtra("app_url", webUrl+"");
            		intent.putExtra("app_name", appName+"");
            		intent.putExtra("token_code", tokenCode+"");
            		mContext.startActivity(intent);
				}
			}else{
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();		
			}		
			super.onPostExecute(result);
		}
	}
}
