/*
 * Calls the announcement endpoints under GENERAL_URL, then the current user's remote id, then
 * "/announcement". Each request method checks the network and sends one HTTP call. On a "200"
 * status it parses the body with a new AnnounceJson into fields of this object. It returns an
 * error string, using fixed Chinese messages when there is no network, no response or another
 * status. Callers read the list, detail, member list, page flag and member count through the
 * getters after a call, and these fields keep the last result of each kind between calls.
 */
package com.lanvolia.android.zhiku.api;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.json.AnnounceJson;
import com.lanvolia.android.zhiku.model.AnnounceBean;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.service.ListenNetState;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 公告操作
 */
public class AnnounceApi extends BaseApi {
	private final String mController = "announcement";
	/**
	 * Handed to the parser on every list call and never cleared in this class.
	 */
	private List<AnnounceBean> mAnnouncesList = new ArrayList<AnnounceBean>();
	private List<ContactsBean> mUsers = new ArrayList<ContactsBean>();
	private AnnounceBean mAnnounceBean = new AnnounceBean();
	/**
	 * Shared by the list and member calls, so it reflects whichever of them ran last.
	 */
	private boolean mHasNextPage = false;// 是否有下一页
	/**
	 * Only getMembers sets this; searchMembers leaves the previous count.
	 */
	private String mMemberNum =""; //记录成员数量
	/**
	 * Read from the response body, not the HTTP status, and updated only when the HTTP status is
	 * "200"; otherwise the previous value stays.
	 */
	private int mResponseCode = 200;

	public int getResponseCode() {
		return mResponseCode;
	}

	/**
	 * 功能：获取公告列表
	 * 
	 * @param space
	 *            公告类型
	 * @param orderId
	 *            排序
	 * @return 错误信息
	 */
	public String announceList(int space, String orderId) {
		String error = "";

		if (ListenNetState.haveInternet()) {
			// With space 1 and orderId "0" this gives GENERAL_URL + userId +
			// "/announcement/list?type=1&order_id=0&page_size=10". orderId is appended without
			// encoding, and the page size is fixed at 10.
			String url = ConstData.GENERAL_URL + mUserBean.getRemoteId() + "/"
					+ mController + "/list?" + "type=" + space + "&order_id="
					+ orderId + "&page_size=" + 10;
			String[] reponseResult = mAndroidHttp.httpConnection("GET", url,
					null);

			if (reponseResult != null) {
				// Index 0 of the result holds the HTTP status as text and index 1 holds the body.
				if (reponseResult[0].equals("200")) {// 200 返回成功
					AnnounceJson announceJson = new AnnounceJson();
					mResponseCode = announceJson
							.parseResponseCode(reponseResult[1]);
					// The parser returns the error text at [0] and a Boolean next-page flag at
					// [1].
					Object[] result = announceJson.praseAnnounces(
							reponseResult[1], mAnnouncesList);
					mHasNextPage = (Boolean) result[1];
					error = (String) result[0];
				} else {
					error = "连接服务器失败,错误码为：" + reponseResult[0];
				}
			} else {
				error = "连接服务器失败";
			}
		} else {
			error = "网络连接失败，请检查网络设置";
		}

		return error;
	}
	
	/**
	 * 功能：获取公告信息
	 * 
	 * @param announceId
	 *            公告Id
	 * @return 错误信息
	 */
	public String announceInfo(String announceId) {
		String error = "";

		if (ListenNetState.haveInternet()) {
			String url = ConstData.GENERAL_URL + mUserBean.getRemoteId() + "/"
					+ mController + "/" + announceId;
			String[] reponseResult = mAndroidHttp.httpConnection("GET", url,
					null);

			if (reponseResult != null) {
				if (reponseResult[0].equals("200")) {// 200 返回成功
					AnnounceJson announceJson = new AnnounceJson();
					mResponseCode = announceJson
							.parseResponseCode(reponseResult[1]);
					// Fills the single mAnnounceBean in place, so getAnnouceInfo returns the same
					// object after each call.
					error = announceJson.praseAnnounceInfo(reponseResult[1], mAnnounceBean);
				} else {
					error = "连接服务器失败,错误码为：" + reponseResult[0];
				}
			} else {
				error = "连接服务器失败";
			}
		} else {
			error = "网络连接失败，请检查网络设置";
		}

		return error;
	}
	
	/**
	 * 功能：删除公告
	 * 
	 * @param announceId
	 *            公告Id
	 * @return 错误信息
	 */
	public String deleteAnnounce(String announceId) {
		String error = "";

		if (ListenNetState.haveInternet()) {
			String url = ConstData.GENERAL_URL + mUserBean.getRemoteId() + "/"
					+ mController + "/" + announceId;
			// Uses the same URL as announceInfo; only the HTTP method differs.
			String[] reponseResult = mAndroidHttp.httpConnection("DELETE", url,
					null);

			if (reponseResult != null) {
				if (reponseResult[0].equals("200")) {// 200 返回成功
					AnnounceJson announceJson = new AnnounceJson();
					mResponseCode = announceJson
							.parseResponseCode(reponseResult[1]);
					// On success the returned text is the server's result message, not an empty
					// string.
					error = announceJson.parseResultMessage(reponseResult[1]);
				} else {
					error = "连接服务器失败,错误码为：" + reponseResult[0];
				}
			} else {
				error = "连接服务器失败";
			}
		} else {
			error = "网络连接失败，请检查网络设置";
		}

		return error;
	}
	
	/**
	 * 功能：获取公告成员
	 * 
	 * @param announceId
	 *            公告Id
	 * @param option
	 *            查看全部或者已查看成员
	 * @param orderId
	 *            排序的Id
	 * @return 错误信息
	 */
	public String getMembers(String announceId,int option,String orderId) {
		String error = "";

		if (ListenNetState.haveInternet()) {
			String url = ConstData.GENERAL_URL + mUserBean.getRemoteId() + "/"
					+ mController + "/" + announceId +"/member?" 
					+ "type=" + option + "&order_id="
					+ orderId + "&page_size=" + 20;
			String[] reponseResult = mAndroidHttp.httpConnection("GET", url,
					null);

			// Cleared before the response is checked, so a failed request leaves an empty member
			// list.
			mUsers.clear();//清空以前的数据
			if (reponseResult != null) {
				if (reponseResult[0].equals("200")) {// 200 返回成功
					AnnounceJson announceJson = new AnnounceJson();
					mResponseCode = announceJson.parseResponseCode(reponseResult[1]);
					Object[] result = announceJson.parseMembers(mUsers,reponseResult[1]);
					mHasNextPage = (Boolean) result[1];
					// The member count comes from a third slot, [2], that only this call reads.
					mMemberNum = (String) result[2];
					error = (String) result[0];
				} else {
					error = "连接服务器失败,错误码为：" + reponseResult[0];
				}
			} else {
				error = "连接服务器失败";
			}
		} else {
			error = "网络连接失败，请检查网络设置";
		}

		return error;
	}
	
	/**
	 * 功能：搜索公告成员
	 * 
	 * @param announceId
	 *            公告Id
	 * @param key
	 *            搜索关键字
	 * @param orderId
	 *            排序的Id
	 * @return 错误信息
	 */
	public String searchMembers(String announceId,String key,String orderId) {
		String error = "";

		if (ListenNetState.haveInternet()) {
			String url = ConstData.GENERAL_URL + mUserBean.getRemoteId() + "/"
					+ mController + "/" + announceId +"/search?" 
					+ "key=" + URLEncoder.encode(key) + "&order_id="
					+ orderId + "&page_size=" + 20;
			String[] reponseResult = mAndroidHttp.httpConnection("GET", url,
					null);

			mUsers.clear();//清空以前的数据
			if (reponseResult != null) {
				if (reponseResult[0].equals("200")) {// 200 返回成功
					AnnounceJson announceJson = new AnnounceJson();
					mResponseCode = announceJson.parseResponseCode(reponseResult[1]);
					Object[] result = announceJson.parseMembers(mUsers,reponseResult[1]);
					mHasNextPage = (Boolean) result[1];
					error = (String) result[0];
				} else {
					error = "连接服务器失败,错误码为：" + reponseResult[0];
				}
			} else {
				error = "连接服务器失败";
			}
		} else {
			error = "网络连接失败，请检查网络设置";
		}

		return error;
	}
	

	public List<AnnounceBean> getAnnoucesList() {
		// Returns the live list rather than a copy, so later list calls change what the caller
		// holds.
		return mAnnouncesList;
	}
	
	public AnnounceBean getAnnouceInfo() {
		return mAnnounceBean;
	}
	
	public boolean hasNextPage() {
		return mHasNextPage;
	}
	
	public String getMemberNum() {
		return mMemberNum;
	}
	
	public List<ContactsBean> getMemberList() {
		return mUsers;
	} 
}
