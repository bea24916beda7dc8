/*
 * Asks the server for changes since the local revision and hands the body to SyncJson, returning
 * its message. The return code is kept for getResponseCode. The three public static fields are
 * shared by all instances and are not read or written by the methods shown.
 */
package com.lanvolia.android.zhiku.api;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.json.SyncJson;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;

/**
 * 同步Api
 */
public class SyncApi extends BaseApi {
	public static String SYNC_ERROR_RESULT = "";
	public static int SYNC_ERROR_CODE_RESULT = 200;
	public static boolean IS_SYNCING = false;

	private final String mController = "/sync";
	private int mResponseCode = 200;

	public SyncApi() {
		super();
	}

	/**
	 * 获取返回码
	 * @return
	 */
	public int getResponseCode() {
		return mResponseCode;
	}

	/**
	 * 与服务器同步 revision为本地最新版本号
	 * 
	 * @return
	 */
	public String sync() {
		if (!ListenNetState.haveInternet()) {
			// 网络错误
			return "网络连接失败，请检查网络设置";
		}
		// A new CommonUtils instance supplies the revision on every call, and mController carries
		// its own leading slash.
		String urlStr = ConstData.GENERAL_URL + mUserBean.getRemoteId() + mController
				+ "?" + "revision=" + new CommonUtils().getRevision();
		String[] respones = mAndroidHttp.httpConnection("GET", urlStr, null);
		System.out.println(urlStr);

		if (respones != null) {
			if (respones[0].equals("200")) {
				SyncJson sortJson = new SyncJson();
				mResponseCode = sortJson.parseResponseCode(respones[1]);
				return sortJson.parseSync(respones[1]);
			} else {
				// Any non-200 status gives this message without the status code.
				return "连接服务器失败";
			}
		} else {
			return "连接服务器失败";
		}
	}
}
