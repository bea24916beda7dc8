/*
 * Looks up the user behind a phone number by sending a GET to userinfo/phone_call. On HTTP 200,
 * ContactJson fills the held UserBean, which getUserBean exposes afterwards.
 */
package com.lanvolia.android.zhiku.api;

import android.net.Uri;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.json.ContactJson;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.service.ListenNetState;

/**
 * 访问用户信息Api
 */
public class PhoneCallApi extends BaseApi {

	private final String mController = "/userinfo";
	/**
	 * One bean is reused across calls, and each successful lookup sets its phone number before it
	 * goes to the parser again.
	 */
	private UserBean userBean = new UserBean();

	public PhoneCallApi() {
		super();
	}

	/**
	 * 获得 用户信息
	 * 
	 * @param phone
	 *            电话号码
	 * @return
	 */
	public String getUserInfo(String phone) {
		if (!ListenNetState.haveInternet()) {
			// 网络错误
			return "网络连接失败，请检查网络设置";
		}

		// mController already starts with a slash, so none is added after the remote id. The phone
		// is URI-encoded, so a leading plus becomes %2B.
		String urlStr = ConstData.GENERAL_URL + mUserBean.getRemoteId() + mController
				+ "/phone_call?phone=" + Uri.encode(phone);

		String[] respones = mAndroidHttp.httpConnection("GET", urlStr, null);
		if (respones != null) {
			if (respones[0].equals("200")) {
				ContactJson contactsJson = new ContactJson();
				userBean.setPhoneNum(phone);
				return contactsJson.parseCallUserInfo(userBean, respones[1]);
			} else {
				return "连接服务器失败,错误码为：" + respones[0];
			}

		} else {
			return "连接服务器失败";
		}

	}

	/**
	 * 获得 用户信息
	 * 
	 * @return
	 */
	public UserBean getUserBean() {
		return userBean;
	}

}
