/*
 * Lists the contents of a folder in the user's disk page by page and searches files by key, both
 * through GET requests under the my_disk path. Each online call clears the shared mBox list once
 * the request returns, lets MyDiskJson refill it, and records the next-page flag and server
 * response code for the getters. The return value is a message string rather than an exception.
 */
package com.lanvolia.android.zhiku.api;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.json.MyDiskJson;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.service.ListenNetState;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MyDiskApi extends BaseApi{
	private final String mController = "my_disk";
	
	private List<BaseMyBoxBean> mBox = new ArrayList<BaseMyBoxBean>();
	
	private int mResponseCode = 200;
	
	/**
	 * Boxed Boolean starting true; set from the parser's second return value only after a 200
	 * reply.
	 */
	private Boolean mHasNext = true;

	public int getResponseCode() {
		return mResponseCode;
	}

	public Boolean getHasNext() {
		return mHasNext;
	}
	
	public List<BaseMyBoxBean> getFileList() {
		return mBox;
	}
	
	/* @param folderId 文件夹的ID
	 * @param orderId 分页的order_id
	 */
	public String  getMyDiskFSList(String folderId,String orderId){
		
		String rs;
		if (ListenNetState.haveInternet()) {
			StringBuffer url = new StringBuffer(ConstData.GENERAL_URL).append(
					mUserBean.getRemoteId()).append("/").append(mController);
			url.append("/").append(folderId).append("/list");
			url.append("?order_id=").append(orderId);
			url.append("&page_size=").append(10);
		
			String[] respone = mAndroidHttp.httpConnection("GET",
					url.toString(), null);

			// Cleared after the request, so an offline call keeps the previous page while a failed
			// online request leaves the list empty.
			mBox.clear();
			if (respone != null) {
				if (respone[0].equals("200")) {
					MyDiskJson json = new MyDiskJson();
					mResponseCode = json.parseResponseCode(respone[1]);
					// folderId goes to the parser as well as into the path; e.g. folder 5 requests
					// .../my_disk/5/list?order_id=...&page_size=10.
					Object[] o  = json.parseMyDisks(mBox,folderId,respone[1]);
					mHasNext = (Boolean)o[1];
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
	
	public String searchFiles(String key,String oderId) {
		
		String rs;

		if (ListenNetState.haveInternet()) {
			StringBuffer url = new StringBuffer(ConstData.GENERAL_URL).append(
					mUserBean.getRemoteId()).append("/").append(mController);
			// Search always uses the fixed folder segment 1 in the path; only the key is
			// URL-encoded, and order_id is sent as given.
			url.append("/").append(1).append("/search");
			url.append("?key=").append(URLEncoder.encode(key));
			url.append("&order_id=").append(oderId);
			url.append("&page_size=").append(10);
			
			String[] respone = mAndroidHttp.httpConnection("GET",
					url.toString(), null);
			
			mBox.clear();
			if (respone != null) {
				if (respone[0].equals("200")) {
					MyDiskJson json = new MyDiskJson();
					mResponseCode = json.parseResponseCode(respone[1]);
					Object[] o = json.parseMyDisksSearch(mBox,respone[1]);
					mHasNext = (Boolean)o[1];
					rs = (String)o[0];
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
}
