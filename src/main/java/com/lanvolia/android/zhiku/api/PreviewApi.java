/*
 * Asks the server where a document's preview can be found. previewUrlGet sends a GET with the file
 * id, type, version and extra id, then stores the parsed URL and return code for getPreviewUrl and
 * getResponseCode to read. Its own result is a message string.
 */
package com.lanvolia.android.zhiku.api;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.json.PreviewJson;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;

/**
 * 文档预览
 */
public class PreviewApi extends BaseApi {
	private final  String mController = "preview/";
	private int mResponseCode = 200; // 返回码
	private String mPreviewUrl = null ;
	
	/**
	 * 获取服务器返回码
	 * 
	 * @return
	 */
	public int getResponseCode() {
		return mResponseCode;
	}
	
	/**
	 * 获取文档预览信息
	 * @param fileId 服务器fileId
	 */
	public String previewUrlGet(String fileId, int type, int version,String extra_id)
	{
		CommonUtils.log("i", "previewUrlGet===>", "begin");
		if(!ListenNetState.haveInternet())
		{
			return "网络连接失败，请检查网络设置";
		}
		// With fileId "42", type 1, version 3 and extra_id "x", the path ends in
		// preview/42/url?type=1&version=3&extra_id=x.
		String urlStr = ConstData.GENERAL_URL + mUserBean.getRemoteId() + "/" + mController + fileId + "/url?type="+type + "&version=" + version + "&extra_id=" + extra_id;
		
		CommonUtils.log("i", "previewUrlGet===>", urlStr);
		String[] respone = mAndroidHttp.httpConnection("GET", urlStr, null);
		// Reset after the request, so any HTTP failure leaves null. When the network check fails
		// earlier, the previous URL is kept.
		mPreviewUrl = null ;
		if(respone != null)
		{
			if(respone[0].equals("200"))
			{
				
				PreviewJson jsonPaser = new PreviewJson();
				mResponseCode = jsonPaser.parseResponseCode(respone[1]);
				// Element 0 is the message to return and element 1 the preview URL.
				String[] parseRs = jsonPaser.parsePreviewInfo(respone[1]);
				mPreviewUrl = parseRs[1] ;
				return parseRs[0];
			}else
			{
				return "连接服务器失败,错误码为：" + respone[0];
			}
			
		}else
		{
			return "连接服务器失败";
		}
		
		
	}
	
	
	/**
	 * 返回PreviewUrl
	 * @return
	 */
	public String getPreviewUrl()
	{
		return mPreviewUrl ;
	}
	
}
