/*
 * Fetches the detail list for one message-box entry, given a type and tweet id, and parses it into
 * IndexItemBean items kept in a field for getItemList. The method returns a message string; the
 * server response code is stored for getResponseCode.
 */
package com.lanvolia.android.zhiku.api;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.json.MessageBoxJson;
import com.lanvolia.android.zhiku.model.IndexItemBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageBoxApi extends BaseApi{

	/**
	 * The trailing slash lets the endpoint name follow directly, giving
	 * .../{remoteId}/msgbox/info_list?type=...&tweet_id=....
	 */
	private final String mController = "msgbox/";
	private int mResponseCode = 200;
	private List<IndexItemBean> mItemList= new ArrayList<IndexItemBean>();
	
	public MessageBoxApi() {
		super();
	}
	
	public int getResponseCode() {
		return mResponseCode;
	}

	/**
	 * 
	 * 方法说明：获取消息详细信息
	 * @param typeStr		type
	 * @param tweetId 		id
	 */
	public String messageInfoGet(String typeStr,String tweetId) {
		CommonUtils.log("i", "messageInfoGet===>", "begin");
		String rs;
		if (ListenNetState.haveInternet()) {
			StringBuffer url = new StringBuffer(ConstData.GENERAL_URL)
									.append(mUserBean.getRemoteId())
									.append("/")
									.append(mController);
			url.append("info_list?type=")
				.append(typeStr)
				.append("&tweet_id=")
				.append(tweetId);
			
			CommonUtils.log("i", "messageInfoGet===>", url.toString());
			
			String[] respone = mAndroidHttp.httpConnection("GET",
					url.toString(), null);
			
			if (respone != null) {
				if (respone[0].equals("200")) {
					MessageBoxJson jsonPaser = new MessageBoxJson();
					mResponseCode = jsonPaser.parseResponseCode(respone[1]);
					// mItemList is not cleared in this method, so its contents after repeated
					// calls depend on parseMessages; type and tweet id are appended without URL
					// encoding.
					rs = jsonPaser.parseMessages(mItemList,respone[1]);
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
	
	public List<IndexItemBean> getItemList() {
		return mItemList;
	}
	
}
