/*
 * Loads the items the user has received into one list that getUsers reads. It can load either the
 * top-level list or the contents of one shared folder. Both requests page by order id with ten
 * items per page, empty the list before checking the response, and record the server return code
 * only on HTTP 200. Only the top-level request updates the next-page flag.
 */
package com.lanvolia.android.zhiku.api;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.json.ReceivedJson;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.service.ListenNetState;

import java.util.ArrayList;
import java.util.List;

/**
 * 我收到的 Api
 */
public class ReceivedApi extends BaseApi {
	// 控制器名字
	public final String mController = "received";
	// 存放用户列表
	private List<BaseMyBoxBean> mBoxs = new ArrayList<BaseMyBoxBean>();
	// 是否有下一页
	private boolean mHasNextPage = true;
	// 服务器返回码
	private int mResponseCode = 200;

	public ReceivedApi() {
		super();
	}

	/**
	 * 获得收到的消息列表
	 * 
	 * @param orderIDs
	 *            排序ID String类型
	 * @return
	 */
	public String getReceiveds(String orderIDs) {
		if (!ListenNetState.haveInternet()) {
			// 网络错误
			return "网络连接失败，请检查网络设置";
		}
		String urlStr = ConstData.GENERAL_URL + mUserBean.getRemoteId() + "/"
				+ mController + "?" + "order_id=" + orderIDs + "&"
				+ "page_size=" + 10;

		String[] json = mAndroidHttp.httpConnection("GET", urlStr, null);
		mBoxs.clear();
		if (json != null) {
			if (json[0].equals("200")) {
				ReceivedJson tl = new ReceivedJson();
				mResponseCode = tl.parseResponseCode(json[1]);
				// parseUsers fills mBoxs and returns the message at index 0 and the next-page flag
				// as a Boolean at index 1.
				Object[] rs = tl.parseUsers(mBoxs, json[1]);
				mHasNextPage = (Boolean) rs[1];
				return (String) rs[0];
			} else {
				return "连接服务器失败,错误码为：" + json[0];
			}
		} else {
			return "连接服务器失败";
		}
	}
	
	

	/**
	 * Fetches one folder of a received share. myBoxId and folderId go into the path, while getType
	 * and orderIDs go into the query.
	 */
	public String getShareFs(int myBoxId , String folderId , String getType , String orderIDs) {
		if (!ListenNetState.haveInternet()) {
			// 网络错误
			return "网络连接失败，请检查网络设置";
		}
		// For myBoxId 5 and folderId "f", the URL contains
		// received/5/folder/f?get_type=...&order_id=...&page_size=10.
		String urlStr = ConstData.GENERAL_URL +mUserBean.getRemoteId() + "/"
				+ mController + "/" + myBoxId + "/folder/" +folderId + "?get_type="+getType+"&order_id=" + orderIDs + "&"
				+ "page_size=" + 10;

		String[] json = mAndroidHttp.httpConnection("GET", urlStr, null);
		// Shares mBoxs with getReceiveds, so this replaces whatever list that call loaded.
		mBoxs.clear();
		if (json != null) {
			if (json[0].equals("200")) {
				ReceivedJson tl = new ReceivedJson();
				mResponseCode = tl.parseResponseCode(json[1]);
				// The folder id goes to the parser along with the body. mHasNextPage keeps its
				// previous value on this path.
				return tl.parseBox(mBoxs,folderId,json[1]);
			} else {
				return "连接服务器失败,错误码为：" + json[0];
			}
		} else {
			return "连接服务器失败";
		}
	}

	
	

	/**
	 * 获得服务器列表
	 * 
	 * @return 服务器列表
	 */
	public List<BaseMyBoxBean> getUsers() {
		// Returns the live list, which the next request clears and refills.
		return mBoxs;
	}

	/**
	 * 是否存在下一页数据
	 * 
	 * @return true or false
	 */
	public boolean isHasNextPage() {
		return mHasNextPage;
	}

	/**
	 * 获取服务器返回码
	 * 
	 * @return 服务器返回码
	 */
	public int getResponseCode() {
		return mResponseCode;
	}

}
