/*
 * Posts a URL to the host's service endpoint as the JSON body {"url": ...} and keeps the callback
 * URL from the reply, together with the result message and the server's response code, for the
 * caller to read through the getters.
 */
package com.lanvolia.android.zhiku.api;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.json.FriendJson;
import com.lanvolia.android.zhiku.service.ListenNetState;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoUrlApi extends BaseApi{
	
	private int mResponseCode = 200;
	private String mCallBackUrl="";
	
	public  String callbackUrlGet(String info_url){
		String rs="";
		
		if (ListenNetState.haveInternet()) {
			
			JSONObject postJson = new JSONObject();
			try {
				postJson.put("url", info_url);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			String url = "http://" + ConstData.getAppHost()
						+ "/service/url";
			
			String[] respone = mAndroidHttp.httpConnection("POST",
					url.toString(), postJson.toString());
			
			if (respone != null) {
				if (respone[0].equals("200")) {
					FriendJson json = new FriendJson();
					mResponseCode = json.parseResponseCode(respone[1]);
					rs = json.parseResultMessage(respone[1]);
					
				    try {
						// optString gives an empty string when callback_url is absent; if the body
						// is not valid JSON the exception is caught and the previous callback URL
						// stays.
						mCallBackUrl = new JSONObject(respone[1]).optString("callback_url");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					rs = "连接服务器失败,错误码为：" + respone[0];
				}
			} else {
				rs = "连接服务器失败";
			}
		}else {
			rs = "网络连接失败，请检查网络设置";
		}
		
		return rs;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public String getCallbackUrl() {
		return mCallBackUrl;
	}
}
