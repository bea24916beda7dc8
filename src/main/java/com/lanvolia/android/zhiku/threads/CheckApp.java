/*
 * Checks the server for a newer app build and offers it in a dialog. execute runs upgradeInfo off
 * the main thread. onPostExecute then compares the server version code with the installed one and
 * either shows the dialog through showMsg or, when toasts are on, reports that the app is current.
 * Accepting starts two tasks that share one DownStatus: DownStart hands it to AppApi.downApk while
 * DownApkTask polls it. The static mNoShow flag, once cleared by the dialog, makes every later
 * check in the process skip both the request and the dialog.
 */
package com.lanvolia.android.zhiku.threads;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;

import com.lanvolia.android.zhiku.api.AppApi;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.dialog.HyNewAppInfoDialog;
import com.lanvolia.android.zhiku.model.DownStatus;
import com.lanvolia.android.zhiku.model.SoftwareInfoBean;
import com.lanvolia.android.zhiku.utils.CommonUtils;

public class CheckApp extends AsyncTask<Object, String, SoftwareInfoBean> {
	AppApi appApi = new AppApi();
	Context mContext = null;
	private boolean mShowToastFlag = true;//是否显示检查升级的提示
	/**
	 * Shared by all instances. Once false, doInBackground returns null without a request and
	 * onPostExecute returns before any toast or dialog. Only the dialog's buttons and back key set
	 * it false, and nothing here sets it true again.
	 */
	public static boolean mNoShow = true;
	/**
	 * showToast controls both the "checking" toast and the "already latest" toast, so a silent
	 * background check passes false; the update dialog still appears either way.
	 */
	public CheckApp(Context context,boolean showToast) {
		mContext = context;
		mShowToastFlag = showToast;
	}
	@Override
	protected void onPreExecute() {
		if(mShowToastFlag) new HyCloudToast().show("正在检查升级");
		super.onPreExecute();
	}
	@Override
	protected SoftwareInfoBean doInBackground(Object... params) {
		// Skips the network call once the user has already answered an update dialog in this
		// process.
		if(mNoShow == false) return null; 
		return appApi.upgradeInfo();
	}
	
	@Override
	protected void onPostExecute(SoftwareInfoBean softwareInfoBean) {
		if(mNoShow == false) return; 
		try {
			// If this throws, the catch only logs it, so neither the dialog nor the toast is
			// shown.
			PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			int localVersionCodes = 0;  
		    if (info != null) {
		       localVersionCodes = info.versionCode;
		    }
		 
			// A null result from a failed request falls through to the "latest" toast. Example:
			// installed 12 and server 13 shows the dialog; server 12 or 11 does not.
			if(softwareInfoBean != null && localVersionCodes < softwareInfoBean.getVersionCode()) {
				showMsg(softwareInfoBean.getUrl(),softwareInfoBean.getAppVersion(),softwareInfoBean.getDescription(),softwareInfoBean.getSize(),softwareInfoBean.isCompellent());
			}else{
				if(mShowToastFlag) {
					new HyCloudToast().show("您使用的已是最新版本");
				}
			}
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		super.onPostExecute(softwareInfoBean);
	}
	/**
	 * isCompellent decides whether the user may decline: when true the cancel button is hidden and
	 * no listener clears mNoShow on back.
	 */
	private void showMsg(final String url,String vName,final String msg,long size,boolean isCompellent){
		final HyNewAppInfoDialog mWarningDialog = new HyNewAppInfoDialog(mContext,vName,msg,size);
		try {
			if(mWarningDialog != null) {
				mWarningDialog.show();
				String str = "";
				if(msg != null && !msg.equals("")) {
					String[] arr = msg.split(";");
					if(arr != null && arr.length != 0) {
						for(String tt : arr) {
							str += tt+"\n";
						}
					}
				}
		        mWarningDialog.setSureClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						 mWarningDialog.dismiss();
						 // Both tasks get the same DownStatus and url: DownStart passes them to
						 // AppApi.downApk, while DownApkTask polls the status for its notification
						 // and installs when it completes.
						 if(new CommonUtils().sdCardExist()){
							DownStatus downStatus = new DownStatus();
							new DownStart().execute(downStatus,url);
							DownApkTask downApkTask = new DownApkTask();
							downApkTask.setContext(mContext);
							downApkTask.execute(downStatus,url);
						}else{
							new HyCloudToast().show("sdCard不存在,下载失败");
						}
						 // Set even when the SD card is missing, so this process won't offer the
						 // update again.
						 mNoShow = false;
					}
		        });
		        if(isCompellent) {
			        mWarningDialog.setCancelBtnVisible(false);
			        mWarningDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return false;
						}
					});
		        }else{
		        	mWarningDialog.setCancelBtnVisible(true);
		        	mWarningDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Back on an optional update counts as declining, the same as the
							// cancel button.
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								mNoShow = false;
								mWarningDialog.dismiss();
							}
							return false;
						}
					});
		        	mWarningDialog.setCancelClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mNoShow = false;
						    mWarningDialog.dismiss();
						}
			        });
		        }
			}
		}catch (Exception e) {
		}
	}
	private class DownStart extends AsyncTask<Object, String, String>{
		@Override
		protected String doInBackground(Object... params) {
			AppApi downApk = new AppApi();
			// Passes DownApkTask.apkName, the same file name insallApk later looks for in the
			// cache folder.
			downApk.downApk((DownStatus)params[0],DownApkTask.apkName,(String)params[1]);
			return null;
		}
	}
}
