/*
 * Reads the server's software update reply into a SoftwareInfoBean. A bean is created only when
 * the inherited result-code check passes.
 */
package com.lanvolia.android.zhiku.json;

import com.lanvolia.android.zhiku.model.SoftwareInfoBean;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用升级解析类
 * 
 */
public class AppJson extends BaseJson {

	public AppJson() {
	}

	/**
	 * 解析服务器端软件的更新数据
	 * 
	 * @return
	 */
	public SoftwareInfoBean getSoftwareInfo(String result) {
		CommonUtils.log("i", "eeeeeeeeeeeeeeeeee", result);

		// Stays null for a non-200 reply or unparseable text, so callers must treat null as no
		// update information.
		SoftwareInfoBean application = null;
		JSONObject jsonObj = null;
		try {
			// 解析结果码
			jsonObj = new JSONObject(result);
			if (parseResult(jsonObj)) {
				application = new SoftwareInfoBean();
				// 解析version_code
				application.setVersionCode(jsonObj.optInt("version"));
				// 解析更新描述
				application.setDescription(jsonObj.optString("description"));
				application
						.setCompellent(jsonObj.optBoolean("compellent"));
				application.setUrl(jsonObj.optString("url"));
				// The key dispaly_version is read exactly as spelled. The size is 0 when app_size
				// is missing.
				application.setAppVersion(jsonObj.optString("dispaly_version"));
				application.setSize(jsonObj.optLong("app_size"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return application;
	}

}
