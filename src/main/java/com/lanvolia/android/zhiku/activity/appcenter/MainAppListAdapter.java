/*
 * Backs the app-center list: each row shows an app's icon, name and type, plus one action button.
 * The button's label is worked out from the app's status, its version info, its web URL, whether
 * it is installed and any download task held by the shared task manager. A click is routed by the
 * button's visible label through optionsBtnEvent, so the labels set in getView and the strings
 * compared there must stay identical. Network work runs in two AsyncTask subclasses that show a
 * waiting dialog and then update the bean or the "mine" list, or launch the app, a web view or a
 * download. Only mType 2 shows the new-app badge and the desktop marker.
 */
package com.lanvolia.android.zhiku.activity.appcenter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.transmite.manager.TransmiteManagerTabActivity;
import com.lanvolia.android.zhiku.api.AppCenterApi;
import com.lanvolia.android.zhiku.dialog.HyWarningDialog;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.ApplicationBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.ZKDownloadAppIconOrPicTask;
import com.lanvolia.android.zhiku.transmitter.BaseTask;
import com.lanvolia.android.zhiku.transmitter.DownloadTask;
import com.lanvolia.android.zhiku.transmitter.TaskManager;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用中心List Adapter
 */


public class MainAppListAdapter extends BaseAdapter{
	
	private LayoutInflater mInflater=null;
	private List<ApplicationBean> mApps;
	private Context mContext;
	/**
	 * Shared instance from AppContextData; download tasks are looked up in it by the app's APK id.
	 */
	TaskManager mTaskManager=null;
	private CommonUtils mCommonUtils=null;
	/**
	 * Type given by the creator; only the value 2 changes how rows render.
	 */
	private int mType=0;
	
	/**
	 * A null list is replaced by an empty one so getCount and getView never see null. A non-null
	 * list is kept as the same object, so changes the caller makes show up after
	 * notifyDataSetChanged.
	 */
	public MainAppListAdapter(Context context,List<ApplicationBean> apps,int type){
		mInflater=LayoutInflater.from(context);
		if(apps==null){
			mApps=new ArrayList<ApplicationBean>();
		}else{
			mApps=apps;
		}
		mType=type;
		mContext=context;
		mTaskManager=AppContextData.getInstance().getTaskManagerInstance();
		mCommonUtils=new CommonUtils();
	}

	@Override
	public int getCount() {
		return mApps.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the bean; code that needs the bean reads mApps
		// directly.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row and fills a new holder, which is stored as the view's tag.
		ViewHolder holder=new ViewHolder();
		View view=mInflater.inflate(R.layout.act_appcenter_list_item, null);
		holder.headerImg=(ImageView) view.findViewById(R.id.appcenter_item_header_iv);
		holder.newIconTv=(TextView) view.findViewById(R.id.appcenter_item_new_iv);
		holder.appNameTv=(TextView) view.findViewById(R.id.appcenter_item_name_tv);
		holder.appTypeTv=(TextView) view.findViewById(R.id.appcenter_item_type_tv);
		holder.optionBtn=(Button) view.findViewById(R.id.appcenter_item_option_btn);
		holder.addTopTv=(ImageView) view.findViewById(R.id.appcenter_item_destop_tv);
		
		view.setTag(holder);
		final ApplicationBean appBean=mApps.get(position);
		if(appBean!=null){
			// If getTypeStr returns null, StringBuilder.append writes the text "null" instead of
			// throwing.
			holder.appTypeTv.setText(new StringBuilder().append(appBean.getTypeStr()).toString());
			if(mType==2&&appBean.isNewAppFlag()){
				holder.newIconTv.setVisibility(View.VISIBLE);
			}else{
				holder.newIconTv.setVisibility(View.GONE);
			}
			// The icon cache is keyed by "4_" plus the photo id. A missing entry, or an entry with
			// no bitmap, falls back to the default drawable.
			PhotoBean photoBean=ZKDownloadAppIconOrPicTask.mAppPhotoHm.get("4_"+appBean.getPhotoId());
			if(photoBean!=null){
				Bitmap bitmap=photoBean.getPhotoBitmap();
				if(bitmap!=null){
					holder.headerImg.setImageBitmap(bitmap);
				}else{
					holder.headerImg.setImageResource(R.drawable.main_app_default);
				}
			}else{
				holder.headerImg.setImageResource(R.drawable.main_app_default);
			}
			// Without version info, only status 0 and 1 are actionable and any other status gets
			// the grey "无此版本" label. With version info, status 2 also gets download and launch
			// states.
			if(appBean.getVersionInfo()==null||appBean.getVersionInfo().equals("")){
				if(appBean.getStatus()==0){
					holder.optionBtn.setCompoundDrawablesWithIntrinsicBounds(null,AppContextData.getInstance().getResources().getDrawable(R.drawable.appcenter_optionbtn_want),null,null);
					holder.optionBtn.setText("我想要");
					holder.optionBtn.setTextColor(Color.parseColor("#666464"));
				}else
				if(appBean.getStatus()==1){
					holder.optionBtn.setText("启用");
					holder.optionBtn.setCompoundDrawablesWithIntrinsicBounds(null,AppContextData.getInstance().getResources().getDrawable(R.drawable.appcenter_optionbtn_use),null,null);
					holder.optionBtn.setTextColor(Color.parseColor("#666464"));
				}else{
					holder.optionBtn.setText("无此版本");
					holder.optionBtn.setCompoundDrawablesWithIntrinsicBounds(null,AppContextData.getInstance().getResources().getDrawable(R.drawable.appcenter_optionbtn_noversion),null,null);
					holder.optionBtn.setTextColor(Color.parseColor("#b5b5b6"));
				}
				
			}else{
				
				// One text colour covers every state in this branch; the grey colour appears only
				// in the no-version branch above.
				holder.optionBtn.setTextColor(Color.parseColor("#666464"));
				if(appBean.getStatus()==0){
					holder.optionBtn.setCompoundDrawablesWithIntrinsicBounds(null,AppContextData.getInstance().getResources().getDrawable(R.drawable.appcenter_optionbtn_want),null,null);
					holder.optionBtn.setText("我想要");
				}else
				if(appBean.getStatus()==1){
					holder.optionBtn.setCompoundDrawablesWithIntrinsicBounds(null,AppContextData.getInstance().getResources().getDrawable(R.drawable.appcenter_optionbtn_use),null,null);
					holder.optionBtn.setText("启用");
				}else
				if(appBean.getStatus()==2){
					// An existing download task outranks the install checks below. Task status 0
					// or 1 shows progress, 2 shows "继续", 3 shows "重新下载", and anything else shows
					// "下载".
					BaseTask task=mTaskManager.getTaskById(appBean.getAPKId());
					if(task!=null){
						if(task.getStatus()==0||task.getStatus()==1){
							// The label contains "%", which is what makes a click open the
							// transfer manager. Example: 512 of 1024 bytes gives "50.00%".
							String percentStr=percent(task.getFinishSize(),appBean.getSize());
							holder.optionBtn.setCompoundDrawablesWithIntrinsicBounds(null,AppContextData.getInstance().getResources().getDrawable(R.drawable.appcenter_optionbtn_view),null,null);
							holder.optionBtn.setText(percentStr);
						}else if(task.getStatus()==2){
							holder.optionBtn.setCompoundDrawablesWithIntrinsicBounds(null,AppContextData.getInstance().getResources().getDrawable(R.drawable.appcenter_optionbtn_keep),null,null);
							holder.optionBtn.setText("继续");
						}else if(task.getStatus()==3){
							holder.optionBtn.setCompoundDrawablesWithIntrinsicBounds(null,AppContextData.getInstance().getResources().getDrawable(R.drawable.appcenter_optionbtn_restart),null,null);
							holder.optionBtn.setText("重新下载");
						}else{
							holder.optionBtn.setCompoundDrawablesWithIntrinsicBounds(null,AppContextData.getInstance().getResources().getDrawable(R.drawable.appcenter_optionbtn_download),null,null);
							holder.optionBtn.setText("下载");
						}
					}else{
						// No web URL means a native package. If it is installed, its version
						// string from CommonUtils is compared with the bean's: empty or equal
						// gives "进入", and a difference gives "升级".
						if(appBean.getWebUrl()==null||appBean.getWebUrl().equals("")){
							boolean isAppInstalled=mCommonUtils.isApkInstalled(appBean.getPackageName());
							if(isAppInstalled){
								String oldVersionStr=mCommonUtils.getAPKVersionCodeInfo(appBean.getPackageName());
								if(oldVersionStr==null||oldVersionStr.equals("")||oldVersionStr.equals(appBean.getVersionInfo())){
									holder.optionBtn.setCompoundDrawablesWithIntrinsicBounds(null,AppContextData.getInstance().getResources().getDrawable(R.drawable.appcenter_optionbtn_join),null,null);
									holder.optionBtn.setText("进入");
								}else{
									holder.optionBtn.setCompoundDrawablesWithIntrinsicBounds(null,AppContextData.getInstance().getResources().getDrawable(R.drawable.appcenter_optionbtn_upgrade),null,null);
									holder.optionBtn.setText("升级");
								}
							}else{
								// For an app that is not installed, checkLockFileExist on the
								// local path and expected size decides between "安装" and "下载".
								boolean checkStatus=mCommonUtils.checkLockFileExist(appBean.getLocalPath(),appBean.getSize());
								if(checkStatus){
									holder.optionBtn.setCompoundDrawablesWithIntrinsicBounds(null,AppContextData.getInstance().getResources().getDrawable(R.drawable.appcenter_optionbtn_keep),null,null);
									holder.optionBtn.setText("安装");
								}else{
									holder.optionBtn.setCompoundDrawablesWithIntrinsicBounds(null,AppContextData.getInstance().getResources().getDrawable(R.drawable.appcenter_optionbtn_download),null,null);
									holder.optionBtn.setText("下载");
								}
							}
						}else{
							// A web app always shows "进入"; the token is fetched when it is
							// clicked.
							holder.optionBtn.setCompoundDrawablesWithIntrinsicBounds(null,AppContextData.getInstance().getResources().getDrawable(R.drawable.appcenter_optionbtn_join),null,null);
							holder.optionBtn.setText("进入");
						}
					}
				}
			}
			// The label is read at click time, so the click follows whatever state getView last
			// rendered.
			holder.optionBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 String textStr=((Button)v).getText().toString();
					 optionsBtnEvent(textStr,appBean,position);
				}
			});
			// The name is set the same way in both branches; only the marker's visibility differs.
			if(mType==2&&(appBean.isPushTopFlag()||appBean.isShortcutSys())){
				holder.appNameTv.setText(appBean.getName());
				holder.addTopTv.setVisibility(View.VISIBLE);
			}else{
				holder.appNameTv.setText(appBean.getName());
				holder.addTopTv.setVisibility(View.GONE);
			}
		}
		return view;
	}
	
	/**
	 * Dispatches on exact label text, except progress labels, which match through contains("%").
	 * "无此版本" does nothing but the final refresh. Every path ends in notifyDataSetChanged so labels
	 * are recomputed; the "继续" and "重新下载" paths call it twice.
	 */
	public void optionsBtnEvent(String textStr, ApplicationBean appBean,int pos) {
		if (textStr.equals("无此版本")) {
			// 无此版本
		} else if (textStr.equals("我想要")) {
			// Arguments are the option type (0 = apply), the row position and a check status of 0.
			new AppOptionsAsyncTask().execute(0, pos, 0);
		} else if (textStr.equals("安装")) {
			boolean installedFlag = installApk(appBean);
			if (!installedFlag) {
				Toast.makeText(mContext, "安装包不存在", Toast.LENGTH_SHORT).show();
			} else {
				// After installApk returns true, the bean's version info is saved under its remote
				// id.
				mCommonUtils.saveValue(appBean.getRemoteId(), appBean.getVersionInfo());
			}
		} else if (textStr.equals("继续")) {
			// getTaskById returns a BaseTask; the task under this id must be a DownloadTask or the
			// cast throws ClassCastException.
			DownloadTask task = (DownloadTask) mTaskManager.getTaskById(appBean.getAPKId());
			if (task != null) {
				mTaskManager.continueOrRetryDownloadTask(task);
			}
			this.notifyDataSetChanged();
		} else if (textStr.equals("重新下载")) {
			DownloadTask task = (DownloadTask) mTaskManager.getTaskById(appBean.getAPKId());
			if (task != null) {
				mTaskManager.restartDownloadTask(task);
			}
			this.notifyDataSetChanged();
		} else if (textStr.equals("下载")||textStr.equals("升级")) {
			downloadApk(appBean);
		}else if(textStr.contains("%")){
			Intent intent = new Intent(mContext, TransmiteManagerTabActivity.class);
			// Opens the transfer manager with extra "index" set to 1.
			intent.putExtra("index", 1);
			mContext.startActivity(intent);
		}else if(textStr.equals("启用")){
			startUseAppDlg(pos,appBean);
		}else if(textStr.equals("进入")){
			// A native app must still be installed before a token is fetched, and mode 0 then
			// launches its package. A web app goes straight to mode 1, which opens
			// WebViewAppActivity.
			if(appBean.getWebUrl()==null||appBean.getWebUrl().equals("")){
				boolean isAppInstalled=mCommonUtils.isApkInstalled(appBean.getPackageName());
				
				if(isAppInstalled){
					new GetTokenCodeAsyncTask().execute(pos,0);
				}else{
					Toast.makeText(mContext, "未找到该应用，请重新下载或安装", Toast.LENGTH_SHORT).show();
				}
				
			}else{
				new GetTokenCodeAsyncTask().execute(pos,1);
			}
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * 计算百分比
	 * @param finishSize
	 * @param totalSize
	 * @return
	 */
	private String percent(double finishSize,double totalSize) {
		// A zero total returns "0.00%" and skips the division, which would give Infinity or NaN
		// for doubles.
		String str="0.00%";
		if(totalSize!=0){
			double tmp=finishSize/totalSize;
			NumberFormat numberFormat = NumberFormat.getPercentInstance(); // 建立百分比格式化用模式类
			numberFormat.setMinimumFractionDigits(2); // 百分比小数点后的小数位数
			// The percent format multiplies by 100 and follows the default locale. Example: 300 of
			// 1200 gives 0.25, shown as "25.00%".
			str = numberFormat.format(tmp);// 最后格式化并输出
		}
		return str;
	}
	
	static class ViewHolder{
		public TextView newIconTv;
		public TextView appNameTv;
		public TextView appTypeTv;
		public ImageView headerImg;
		public Button optionBtn;
		public ImageView addTopTv;
	}
	
	/**
	 * Parameters are (position, mode). Mode 0 launches the installed package, mode 1 opens the web
	 * view, and any other value (2 from AppOptionsAsyncTask) downloads the APK after the token
	 * arrives.
	 */
	private class GetTokenCodeAsyncTask extends AsyncTask<Integer, String, String>{
		WaitingDialog dlg;
		AppCenterApi appCenterApi=null;
		int appType=0;
		ApplicationBean bean=null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			appCenterApi=new AppCenterApi();
			dlg = new WaitingDialog(mContext, "正在打开");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(Integer... params) {
			appType=params[1];
			  // The bean is read by position from mApps on the background thread.
			  bean=mApps.get(params[0]);
			String ret=appCenterApi.getTokenCode(new StringBuilder().append(bean.getClientId()).toString());
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			// Only the literal "success" counts. The token is then read from the same api object
			// and saved under the client id before anything is launched; any other result is shown
			// as a toast.
			if(result.equals("success")){
				String tokenCodeStr=appCenterApi.getTokenCode();
				CommonUtils.log("i", "GetTokenCodeAsyncTask===>", "token code received");
				CommonUtils commonUtils=new CommonUtils();
				commonUtils.saveAppTokenCode(new StringBuilder().append(bean.getClientId()).toString(), tokenCodeStr);
				if(appType==0){
					boolean ret=mCommonUtils.startApp(new StringBuilder().append(bean.getPackageName()).toString());
					if(!ret){
						Toast.makeText(mContext, "未找到该应用，请重新下载或安装", Toast.LENGTH_SHORT).show();
					}
				}else if(appType==1){
					Intent intent=new Intent(mContext,WebViewAppActivity.class);
					intent.putExtra("app_url", new StringBuilder().append(bean.getWebUrl()).toString());
					intent.putExtra("app_name", new StringBuilder().append(bean.getAPKName()).toString());
					intent.putExtra("token_code", new StringBuilder().append(tokenCodeStr).toString());
					mContext.startActivity(intent);
				}else{
					// Reached when a native app is enabled with the "use now" box checked.
					downloadApk(bean);
				}
				
			}else{
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
		
	}

	/**
	 * Parameters are (optionType, position, checkStatus). Type 0 sends an apply request and type 1
	 * enables the app through appSwitch(true). A checkStatus of 1 continues into opening or
	 * downloading once the app is enabled.
	 */
	private class AppOptionsAsyncTask extends AsyncTask<Integer, String, String> {

		WaitingDialog dlg = null;
		int optionType = 0;
		int pos = 0;
		int checkStatus = 0;
		/**
		 * Created per task instance, so the alert text and response code read in onPostExecute
		 * belong to this request.
		 */
		AppCenterApi appCenterApi = new AppCenterApi();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(Integer... params) {
			optionType = params[0];
			pos = params[1];
			checkStatus=params[2];
			String ret = "";
			// Any other option type leaves the result empty, which takes the failure path in
			// onPostExecute.
			if (optionType == 0) {
				ret = appCenterApi.apply(mApps.get(pos).getRemoteId(), "");
			} else if (optionType == 1) {
				ret = appCenterApi.appSwitch(mApps.get(pos).getRemoteId(), true);
			}
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			if (result.equals("success")) {
				if (optionType == 0) {

					String alertText = appCenterApi.getAlertText();
					if (alertText == null || alertText.equals("")) {
						// Default message when the server supplies no alert text.
						alertText = "您已发送申请成功";
					}
					applyAppDlg(new StringBuilder().append(alertText).toString());

				} else if (optionType == 1) {
					// On a successful enable, the bean joins the mine list and gets status 2, so
					// getView then shows download or launch states for it.
					addApp2MineList(mApps.get(pos));
					mApps.get(pos).setStatus(2);
					if(checkStatus==1){
						if(mApps.get(pos).getWebUrl()!=null&&!mApps.get(pos).getWebUrl().equals("")){
							// A web app continues with mode 1; a native app uses mode 2, which
							// downloads after the token is fetched.
							new GetTokenCodeAsyncTask().execute(pos,1);
						}else{
							new GetTokenCodeAsyncTask().execute(pos,2);
						}
					}
					MainAppListAdapter.this.notifyDataSetChanged();
				}
			} else {
				// Failures go to the static TabMainActivity instance together with the response
				// code.
				TabMainActivity.mInstance.handleResultInfo(mContext, result, appCenterApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 添加APP到我的应用列表
	 * 
	 * @param bean
	 */
	private void addApp2MineList(ApplicationBean bean) {
		// Uses list 0 from the static MainAppCenterActivity instance. A bean whose remote id is
		// already present is not added again, null entries are skipped, and a new bean is inserted
		// at the front.
		List<ApplicationBean> minList = MainAppCenterActivity.mInstance.getData4Show(0);
		if (minList != null) {
			if (minList.size() == 0) {
				minList.add(bean);
			} else {
				for (int i = 0; i < minList.size(); i++) {
					ApplicationBean mineBean = minList.get(i);
					if (mineBean != null && mineBean.getRemoteId().equals(bean.getRemoteId())) {
						return;
					}
				}
				minList.add(0, bean);
			}
		}
	}

	/**
	 * 申请应用成功后的Dlg
	 * 
	 * @param textStr
	 */
	private void applyAppDlg(String textStr) {
		// Only the sure button is visible, relabelled "关闭"; both listeners just dismiss the
		// dialog.
		final HyWarningDialog dlg = new HyWarningDialog(mContext, false);
		dlg.setTitle("提示");
		dlg.setMessage(textStr);
		dlg.getSureBtn().setText("关闭");
		dlg.getCancelBtn().setVisibility(View.GONE);
		dlg.show();
		dlg.setSureClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dlg.setCancelClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
	}

	/**
	 * 启用应用
	 */
	private void startUseAppDlg(final int pos, final ApplicationBean appBean) {
		final HyWarningDialog dlg = new HyWarningDialog(mContext, true);
		// The "use now" checkbox appears only when the app has version info, with a message that
		// depends on whether it has a web URL. It starts checked.
		if(appBean.getVersionInfo()==null||appBean.getVersionInfo().equals("")){
			
			dlg.setCheckBoxVisible(false);
		}else{
			dlg.setCheckBoxVisible(true);
			if(appBean.getWebUrl()!=null&&!appBean.getWebUrl().equals("")){
				dlg.setCheckMessage("立即进入使用");
			}else{
				dlg.setCheckMessage("立即安装使用");
			}
			dlg.setChecked(true);
		}
		
		dlg.setTitle("启用应用");
		dlg.setMessage("启用应用后，该应用自动加入我的应用列表");
		dlg.getSureBtn().setText("确定");
		dlg.getCancelBtn().setText("取消");
		dlg.show();
		dlg.setSureClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				// Unchecked sends check status 0 (enable only); checked sends 1 (enable, then open
				// or download).
				if(!dlg.isChecked()){
					new AppOptionsAsyncTask().execute(1, pos,0);
				}else{
					new AppOptionsAsyncTask().execute(1, pos,1);
				}
			}
		});
		dlg.setCancelClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
	}
	
	
	/**
	 * 下载更新包
	 */
	private void downloadApk(ApplicationBean appBean) {
		
		// Runs on the UI thread, since it is called from click handlers and onPostExecute. The
		// string returned by apkDownloadFile is shown as a toast whatever it says.
		boolean sdcardFlag=mCommonUtils.sdCardExist();
		if(sdcardFlag){
			AppCenterApi apiCenterAdapter=new AppCenterApi();
			String ret=apiCenterAdapter.apkDownloadFile(appBean.getAPKId(), appBean.getApkName(),appBean.getSize());
			Toast.makeText(mContext, ret, Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(mContext, "SD卡不存在，请检查sd卡状态", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 安装应用，安装成功或者失败
	 */
	private boolean installApk(ApplicationBean beans) {

		// The boolean from CommonUtils.installApk is passed through; on false the caller shows
		// "安装包不存在".
		boolean installedFlag = mCommonUtils.installApk(beans.getLocalPath());
		return installedFlag;
	}
	
}
