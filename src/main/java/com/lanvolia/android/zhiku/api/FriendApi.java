/*
 * Wraps the friend endpoints of the remote server: getFriends loads one page of contacts, while
 * addFriends and deleteFriends post or delete a single relationship for a user id and type. Each
 * call checks connectivity, builds a URL from ConstData.GENERAL_URL, the current user's remote id
 * and the friend path, sends it through the inherited HTTP helper and returns a message string
 * instead of throwing. The parsed contacts, the next-page flag and the server's response code stay
 * in fields that callers read through the getters after a call.
 */
package com.lanvolia.android.zhiku.api;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.json.FriendJson;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.service.ListenNetState;

import java.util.ArrayList;
import java.util.List;

public class FriendApi extends BaseApi {

	/**
	 * Carries its own leading slash, so the path is joined straight onto the remote id, e.g. base
	 * + id + "/friend?order_id=...&page_size=10".
	 */
	private final String mController = "/friend";
	private List<ContactsBean> mUsers = new ArrayList<ContactsBean>();
	private boolean mHasNextPage = false;
	private int mResponseCode = 200;

	public FriendApi() {
		super();
	}

	public String getFriends(String orderId) {
		String rs;
		if (ListenNetState.haveInternet()) {
			StringBuffer url = new StringBuffer(ConstData.GENERAL_URL).append(
					mUserBean.getRemoteId()).append(mController);

			url.append("?order_id=").append(orderId);
			url.append("&page_size=").append(10);

			String[] respone = mAndroidHttp.httpConnection("GET",
					url.toString(), null);
			// Cleared only while online and after the request returns, so an offline call keeps
			// the previous page and a failed or non-200 request leaves the list empty.
			mUsers.clear();
			if (respone != null) {
				if (respone[0].equals("200")) {
					FriendJson json = new FriendJson();
					mResponseCode = json.parseResponseCode(respone[1]);
					// parseFriends fills mUsers and returns {message, hasNextPage}; mHasNextPage
					// changes only on this 200 path.
					Object[] o = json.parseFriends(mUsers, respone[1]);
					mHasNextPage = (Boolean) o[1];
					rs = (String) o[0];
				} else {
					rs = "连接服务器失败,错误码为：" + respone[0];
				}
			} else {
				rs = "连接服务器失败";
			}
		} else {
			rs = "网络连接失败，请检查网络设置";
		}
		return rs;
	}

	public String addFriends(int userId, int type) {
		String rs;

		if (ListenNetState.haveInternet()) {
			StringBuffer url = new StringBuffer(ConstData.GENERAL_URL).append(
					mUserBean.getRemoteId()).append(mController);

			url.append("/").append(userId);
			url.append("?type=").append(type);

			String[] respone = mAndroidHttp.httpConnection("POST",
					url.toString(), null);

			if (respone != null) {
				if (respone[0].equals("200")) {
					FriendJson json = new FriendJson();
					mResponseCode = json.parseResponseCode(respone[1]);
					rs = json.parseResultMessage(respone[1]);
				} else {
					rs = "连接服务器失败,错误码为：" + respone[0];
				}
			} else {
				rs = "连接服务器失败";
			}
		} else {
			rs = "网络连接失败，请检查网络设置";
		}
		return rs;
	}

	public String deleteFriends(int userId, int type) {
		String rs;
		if (ListenNetState.haveInternet()) {
			StringBuffer url = new StringBuffer(ConstData.GENERAL_URL).append(
					mUserBean.getRemoteId()).append(mController);

			url.append("/").append(userId);
			url.append("?type=").append(type);

			String[] respone = mAndroidHttp.httpConnection("DELETE",
					url.toString(), null);

			if (respone != null) {
				if (respone[0].equals("200")) {
					FriendJson json = new FriendJson();
					mResponseCode = json.parseResponseCode(respone[1]);
					rs = json.parseResultMessage(respone[1]);
				} else {
					rs = "连接服务器失败,错误码为：" + respone[0];
				}
			} else {
				rs = "连接服务器失败";
			}
		} else {
			rs = "网络连接失败，请检查网络设置";
		}
		return rs;
	}

	public List<ContactsBean> getmUsers() {
		return mUsers;
	}
	
	public boolean isHasNextPage() {
		return mHasNextPage;
	}

	public int getResponseCode() {
		return mResponseCode;
	}
}
