/*
 * Fetches one page of circle dynamics from the server with an HTTP GET and returns a status
 * message. The parsed items, the next-page flag and the response code from the body are kept in
 * fields. Callers call dynamicListGet first, then read those fields through the getters.
 */
package com.lanvolia.android.zhiku.api;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.json.DynamicJson;
import com.lanvolia.android.zhiku.model.DynamicBean;
import com.lanvolia.android.zhiku.service.ListenNetState;

import java.util.ArrayList;
import java.util.List;

public class DynamicApi extends BaseApi {
	private final String mController = "dynamic";
	/**
	 * Passed to DynamicJson.parseDynamicsJson to be filled; this class never clears it between
	 * calls.
	 */
	private List<DynamicBean> mDynamicList = new ArrayList<DynamicBean>();
	private boolean mHasNextPage = true;
	private int mResponseCode = 200;
	/**
	 * Page size is fixed at 10; for example, circle "5" and order "0" give a URL ending
	 * "?circle_id=5&order_id=0&page_size=10".
	 */
	public String dynamicListGet(String circleId,String orederId){
		String result="";
		if(ListenNetState.haveInternet()){	
			String dynamicUrl = ConstData.GENERAL_URL
					+ mUserBean.getRemoteId() + "/"
					+ mController + "?circle_id="+circleId+"&order_id="
					+orederId+"&page_size="+10;
			String[] dynamicRs = mAndroidHttp.httpConnection("GET", dynamicUrl, null);
			if (dynamicRs != null) {
				if (dynamicRs[0].equals("200")) {
					DynamicJson dynamicJson = new DynamicJson();
					// Code from the JSON body, not the HTTP status; it is set only on HTTP 200, so
					// after a failure it keeps its previous value.
					mResponseCode = dynamicJson.parseResponseCode(dynamicRs[1]);
					Object[] parseRs = dynamicJson.parseDynamicsJson(mDynamicList,
							dynamicRs[1]);
					// parseRs[0] holds the message String and parseRs[1] the Boolean next-page
					// flag; both casts rely on that layout.
					mHasNextPage = (Boolean) parseRs[1];
					result=(String) parseRs[0];
				}else{
					result = "连接服务器失败,错误码为：" + dynamicRs[0];
				}
			}else{
				result = "连接服务器失败";
			}
		} else {
			result = "网络连接失败，请检查网络设置";
		}
		return result;
	}
	public List<DynamicBean> getDynamicList(){
		return mDynamicList;
	}
	public boolean hasNextPage(){
		return mHasNextPage;
	}
	public int getResponseCode(){
		return mResponseCode;
	}
}
