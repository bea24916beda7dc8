/*
 * Fetches the company's custom info on a background thread into a private bean. On success it
 * copies the data field by field into the shared CustomInfoBean from AppContextData, saves it and
 * broadcasts BROADCAST_CUSTOM_REFRESH_RESULT. On failure it only writes a log line and leaves the
 * shared bean untouched.
 */
package com.lanvolia.android.zhiku.service;

import android.content.Intent;
import android.os.AsyncTask;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.api.UserInfoApi;
import com.lanvolia.android.zhiku.json.UserJson;
import com.lanvolia.android.zhiku.model.CustomInfoBean;
import com.lanvolia.android.zhiku.utils.CommonUtils;

/**
 * 获取公司自定义信息（云盘、微博名称和模块排列），保存到本地并通知各页面刷新
 */
public class GetCustomInfoTask extends AsyncTask<Void, Void, String> {

	/**
	 * Filled in the background and copied into the shared bean on the UI thread, so screens never
	 * read a half-parsed bean.
	 */
	private CustomInfoBean mNewCustomInfo = new CustomInfoBean();

	@Override
	protected String doInBackground(Void... params) {
		UserInfoApi userInfoApi = new UserInfoApi();
		// customInfoGet fills the private bean, and its returned text is compared with
		// PARSE_SUCCESS in onPostExecute.
		return userInfoApi.customInfoGet(mNewCustomInfo);
	}

	@Override
	protected void onPostExecute(String result) {
		if (UserJson.PARSE_SUCCESS.equals(result)) {
			AppContextData appContextData = AppContextData.getInstance();
			CustomInfoBean customInfo = appContextData.getCustomInfoBeanInstance();
			// Copying into the existing instance keeps every holder of the shared object current,
			// instead of handing out a new object.
			customInfo.setDiskMineName(mNewCustomInfo.getDiskMineName());
			customInfo.setDiskGroupName(mNewCustomInfo.getDiskGroupName());
			customInfo.setDiskOrgName(mNewCustomInfo.getDiskOrgName());
			customInfo.setTweetMsgName(mNewCustomInfo.getTweetMsgName());
			// 微博名称先更新，默认模块才会用到新名称
			customInfo.setModuleList(mNewCustomInfo.getModuleList());
			// Saving after the copy makes the stored copy match what screens now show.
			appContextData.getUserUtilInstance().saveCustomInfoTmpInfo();

			Intent intent = new Intent(ConstData.BROADCAST_CUSTOM_REFRESH_RESULT);
			appContextData.getContext().sendBroadcast(intent);
		} else {
			CommonUtils.log("i", "GetCustomInfoTask===>", "获取配置信息失败：" + result);
		}
		super.onPostExecute(result);
	}
}
