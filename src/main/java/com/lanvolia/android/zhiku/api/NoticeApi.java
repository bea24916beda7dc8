/*
 * Fetches the user's notices one page at a time and updates a single notice's state over HTTP.
 * Each call returns a message string. The parsed list, the next-page flag and the server return
 * code stay in fields that callers read through the getters after a request.
 */
package com.lanvolia.android.zhiku.api;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.json.NoticeJson;
import com.lanvolia.android.zhiku.model.NoticeBean;
import com.lanvolia.android.zhiku.service.ListenNetState;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知Api
 */
public class NoticeApi extends BaseApi {
	// 控制器名
	private final String mController = "notice";
	/**
	 * Refilled by each getNotices(String) call. The getter hands out this same list object, so
	 * callers see it change on the next request.
	 */
	private List<NoticeBean> mNotices = new ArrayList<NoticeBean>();
	// 是否有下一页
	private boolean mHasNextPage = true;
	// 返回码
	private int mResponseCode = 200;

	public NoticeApi() {
		super();
	}

	/**
	 * 获取通知
	 * 
	 * @param order_id
	 *            排序ID
	 * @return
	 */
	public String getNotices(String order_id) {
		if (!ListenNetState.haveInternet()) {
			// 网络错误
			return "网络连接失败，请检查网络设置";
		}
		// With order_id "0" the request ends in notice?order_id=0&page_size=10, so each page holds
		// at most ten notices.
		String urlStr = ConstData.GENERAL_URL + mUserBean.getRemoteId() + "/"
				+ mController + "?" + "order_id=" + order_id + "&"
				+ "page_size=" + 10;

		String[] respones = mAndroidHttp.httpConnection("GET", urlStr, null);
		// The list is emptied before the status is checked, so any failed request leaves it empty
		// rather than holding the previous page.
		mNotices.clear();
		if (respones != null) {
			if (respones[0].equals("200")) {
				NoticeJson noticeJson = new NoticeJson();
				// The return code is read from the body only on HTTP 200; otherwise the field
				// keeps its last value.
				mResponseCode = noticeJson.parseResponseCode(respones[1]);
				// parseNotices fills mNotices and returns a pair: element 0 is the message handed
				// back to the caller and element 1 the next-page flag as a Boolean.
				Object[] rs = noticeJson.parseNotices(mNotices, respones[1]);
				mHasNextPage = (Boolean) rs[1];
				return (String) rs[0];
			} else {
				return "连接服务器失败,错误码为：" + respones[0];
			}
		} else {
			return "连接服务器失败";
		}
	}

	/**
	 * 更新通知状态
	 * 
	 * @param touched
	 * @param server_id
	 * @return
	 */
	public String takeNotice(int touched, String server_id) {
		if (!ListenNetState.haveInternet()) {
			// 网络错误
			return "网络连接失败，请检查网络设置";
		}

		String urlStr = ConstData.GENERAL_URL + mUserBean.getRemoteId() + "/" + mController
				+ "/" + server_id;

		NoticeJson noticeJson = new NoticeJson();
		String content = noticeJson.takeNotice(touched);

		String[] respones = mAndroidHttp.httpConnection("PUT", urlStr, content);
		// Clearing here also empties any list loaded earlier by getNotices(String).
		mNotices.clear();
		if (respones != null) {
			if (respones[0].equals("200")) {
				mResponseCode = noticeJson.parseResponseCode(respones[1]);
				return noticeJson.parseResultMessage(respones[1]);
			} else {
				return "连接服务器失败,错误码为：" + respones[0];
			}
		} else {
			return "连接服务器失败";
		}
	}

	/**
	 * 获取通知列表
	 * 
	 * @return
	 */
	public List<NoticeBean> getNotices() {
		return mNotices;
	}

	/**
	 * 是否有下一页
	 * 
	 * @return true or false
	 */
	public boolean isHasNextPage() {
		return mHasNextPage;
	}

	/**
	 * 获得服务器返回码
	 * 
	 * @return 服务器返回码
	 */
	public int getResponseCode() {
		return mResponseCode;
	}

}
