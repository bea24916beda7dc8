/*
 * Wraps the server's out_chain endpoints for the current user. Each request method checks
 * connectivity, builds a URL from ConstData.GENERAL_URL, the user's remote id and the controller
 * name, sends it through the inherited HTTP helper, and hands the body to ChainJson. Each returns
 * a message string for display, while parsed data goes into instance fields that callers read
 * through the getters after the call returns. These fields are shared across calls, so a getter
 * reflects the latest call that reached parsing, not necessarily the latest call made.
 */
package com.lanvolia.android.zhiku.api;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.json.ChainJson;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.ChainBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class ChainApi extends BaseApi {
	/**
	 * Path segment placed right after the user id in every URL built below.
	 */
	private final String mController = "out_chain";
	private List<ChainBean> mList = new ArrayList<ChainBean>();
	private List<BaseMyBoxBean> mBoxList = new ArrayList<BaseMyBoxBean>();
	private ChainBean mChainBean;
	/**
	 * Paging flag from the last parsed list response; it is true before any list has been fetched.
	 */
	private Boolean mHasNext = true;
	/**
	 * Overwritten only when the HTTP status is "200". Offline or failed requests keep the previous
	 * value, which starts at 200.
	 */
	private int mResponseCode = 200; // 返回的服务器状态码
	/**
	 * Filled only by chainGeneratePost from the server's reply.
	 */
	private String mChainRemoteId = "";

	public ChainApi() {
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public String getChainRemoteId() {
		return mChainRemoteId;
	}

	public ChainBean getChainBean() {
		return mChainBean;
	}

	public List<ChainBean> getChainList() {
		return mList;
	}

	public boolean isHasNextPage() {
		return mHasNext;
	}

	public List<BaseMyBoxBean> getBoxList() {
		return mBoxList;
	}

	/**
	 * Requests one page of up to 10 chains after nextId. For user id "u1" and nextId "5", the URL
	 * ends in "u1/out_chain/list?order_id=5&page_size=10".
	 */
	public String chainsGet(String nextId) {
		String result = null;
		if (!ListenNetState.haveInternet()) {
			return result = "网络连接失败，请检查网络设置";
		}
		String mURI = new StringBuilder(ConstData.GENERAL_URL)
				.append(mUserBean.getRemoteId()).append("/").append(mController)
				.append("/list?order_id=").append(nextId).append("&page_size=")
				.append(10).toString();
		// rs[0] holds the status as text and rs[1] the body, as the checks below read them. A null
		// result means no response at all.
		String[] rs = mAndroidHttp.httpConnection("GET", mURI, null);
		// Cleared before the status check, so any failed request leaves the list empty. The
		// offline return above happens earlier and leaves the old list untouched.
		mList.clear();
		if (rs != null) {
			if (rs[0].equals("200")) {
				ChainJson ChainJson = new ChainJson();
				mResponseCode = ChainJson.parseResponseCode(rs[1]);
				// parseChains fills mList and returns the message at index 0 and the has-next flag
				// at index 1.
				Object[] results = ChainJson.parseChains(mList, rs[1]);
				mHasNext = (Boolean) results[1];
				result = (String) results[0];
			} else {
				result = "连接服务器失败,错误码为：" + rs[0];
			}
		} else {
			result = "连接服务器失败";
		}
		return result;
	}

	/**
	 * mChainBean is replaced only on a 200 response. Otherwise the previously fetched bean stays
	 * readable through getChainBean.
	 */
	public String chainDetailGet(String remoteId) {
		String result = null;
		if (!ListenNetState.haveInternet()) {
			return result = "网络连接失败，请检查网络设置";
		}
		String mURI = new StringBuilder(ConstData.GENERAL_URL)
				.append(mUserBean.getRemoteId()).append("/")
				.append(mController).append("/").append(remoteId)
				.append("/detail").toString();
		String[] rs = mAndroidHttp.httpConnection("GET", mURI, null);
		if (rs != null) {
			if (rs[0].equals("200")) {
				ChainJson ChainJson = new ChainJson();
				mResponseCode = ChainJson.parseResponseCode(rs[1]);
				Object[] results = ChainJson.parseChainDetail(rs[1]);
				mChainBean = (ChainBean) results[1];
				result = (String) results[0];
			} else {
				result = "连接服务器失败,错误码为：" + rs[0];
			}
		} else {
			result = "连接服务器失败";
		}
		return result;
	}

	/**
	 * Uses the same detail URL as chainDetailGet with "/box_info" appended.
	 */
	public String chainBoxInfoGet(String remoteId) {
		String result = null;
		if (!ListenNetState.haveInternet()) {
			return result = "网络连接失败，请检查网络设置";
		}
		String mURI = new StringBuilder(ConstData.GENERAL_URL)
				.append(mUserBean.getRemoteId()).append("/")
				.append(mController).append("/").append(remoteId)
				.append("/detail/box_info").toString();
		String[] rs = mAndroidHttp.httpConnection("GET", mURI, null);
		if (rs != null) {
			if (rs[0].equals("200")) {
				// Cleared only after a 200, so on failure getBoxList still returns the previous
				// call's boxes.
				mBoxList.clear();
				ChainJson ChainJson = new ChainJson();
				mResponseCode = ChainJson.parseResponseCode(rs[1]);
				result = ChainJson.parseBoxDetail(rs[1], mBoxList);
			} else {
				result = "连接服务器失败,错误码为：" + rs[0];
			}
		} else {
			result = "连接服务器失败";
		}
		return result;
	}

	/**
	 * POSTs the JSON built by chainGenerateJson to the controller root. The new chain's id is then
	 * available through getChainRemoteId.
	 */
	public String chainGeneratePost(String remoteId, String fileIds,
			String folderIds, String chainPass, String passRemind, int status) {
		String result = null;
		if (!ListenNetState.haveInternet()) {
			return result = "网络连接失败，请检查网络设置";
		}
		String mURI = new StringBuilder(ConstData.GENERAL_URL)
				.append(mUserBean.getRemoteId()).append("/")
				.append(mController).toString();
		ChainJson ChainJson = new ChainJson();
		String jsonStr = ChainJson.chainGenerateJson(remoteId, fileIds,
				folderIds, chainPass, passRemind, status);
		String[] rs = mAndroidHttp.httpConnection("POST", mURI, jsonStr);
		if (rs != null) {
			if (rs[0].equals("200")) {
				mResponseCode = ChainJson.parseResponseCode(rs[1]);
				mChainRemoteId = ChainJson.parseChainRemoteId(rs[1]);
				result = ChainJson.parseResultMessage(rs[1]);
			} else {
				result = "连接服务器失败,错误码为：" + rs[0];
			}
		} else {
			result = "连接服务器失败";
		}
		return result;
	}

	/**
	 * PUTs only the password and status to the chain's own URL.
	 */
	public String updateChainPut(String remoteId, String chainPass, int status) {
		String result = null;
		if (!ListenNetState.haveInternet()) {
			return result = "网络连接失败，请检查网络设置";
		}
		String mURI = new StringBuilder(ConstData.GENERAL_URL)
				.append(mUserBean.getRemoteId()).append("/")
				.append(mController).append("/").append(remoteId).toString();
		ChainJson ChainJson = new ChainJson();
		String jsonStr = ChainJson.chainUpdateJson(chainPass, status);
		String[] rs = mAndroidHttp.httpConnection("PUT", mURI, jsonStr);
		if (rs != null) {
			if (rs[0].equals("200")) {
				mResponseCode = ChainJson.parseResponseCode(rs[1]);
				result = ChainJson.parseResultMessage(rs[1]);
			} else {
				result = "连接服务器失败,错误码为：" + rs[0];
			}
		} else {
			result = "连接服务器失败";
		}
		return result;
	}

	/**
	 * Unlike the other methods, a null response here yields the offline message rather than the
	 * server-failure message.
	 */
	public String chainDelete(String remoteId) {
		String result = null;
		if (!ListenNetState.haveInternet()) {
			return result = "网络连接失败，请检查网络设置";
		}
		String mURI = new StringBuilder(ConstData.GENERAL_URL)
				.append(mUserBean.getRemoteId()).append("/")
				.append(mController).append("/").append(remoteId).toString();
		String[] rs = mAndroidHttp.httpConnection("DELETE", mURI, null);
		if (rs != null) {
			CommonUtils.log("i", "url", rs[1]);
			if (rs[0].equals("200")) {
				ChainJson ChainJson = new ChainJson();
				mResponseCode = ChainJson.parseResponseCode(rs[1]);
				result = ChainJson.parseResultMessage(rs[1]);
			} else {
				result = "连接服务器失败,错误码为：" + rs[0];
			}
		} else {
			result = "网络连接失败，请检查网络设置";
		}
		return result;
	}

}
