/*
 * Fetches and changes approval forms on the server for the current user. It covers paged form
 * lists and searches, the list of form apps, single form details, approval records, permission
 * checks, updates and deletes. Each method checks connectivity, builds a URL under the /form path
 * without a revision value, and calls the inherited HTTP helper. On HTTP 200 it has FormJson parse
 * the body into this object's fields, which callers read through the getters after the call. The
 * lists are reused between calls, so a new request changes what an earlier getter result shows.
 */
package com.lanvolia.android.zhiku.api;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.json.FormJson;
import com.lanvolia.android.zhiku.model.FormAppBean;
import com.lanvolia.android.zhiku.model.FormBean;
import com.lanvolia.android.zhiku.model.FormRecordBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 审批
 * */
public class FormApi extends BaseApi{
	private final String mController = "form";
	/**
	 * getFormList returns this same list object, and it is cleared at the start of formList and
	 * formSearch. Any reference a caller holds is therefore emptied, even when the request then
	 * fails.
	 */
	private List<FormBean> mFormList = new ArrayList<FormBean>();
	public List<FormBean> getFormList(){
		return mFormList;
	}
	private List<FormAppBean> mFormAppList = new ArrayList<FormAppBean>();
	public List<FormAppBean> getFormAppList(){
		return mFormAppList;
	}
	private List<FormRecordBean> mFormRecordList = new ArrayList<FormRecordBean>();
	public List<FormRecordBean> getFormRecordList(){
		return mFormRecordList;
	}
	/**
	 * Replaced with a fresh bean on each successful formAppInfo or formInfo; a failed call keeps
	 * the old bean.
	 */
	private FormBean mFormBean = null;
	public FormBean getFormBean(){
		return mFormBean;
	}
	/**
	 * Starts true and is set only from a successful parse in formList or formSearch; a failed
	 * request keeps the earlier value.
	 */
	private boolean mHasNextPage = true;
	public boolean isHasNextPage(){
		return mHasNextPage;
	}
	private int mResponseCode = 200;
	public int getResponseCode(){
		return mResponseCode;
	}
	
	/**
	 * 审批类表
	 * */
	public String formList(int type,String formId){
		String msg ="";
		if(ListenNetState.haveInternet()){
			// Example: type 1 and formId "0" give base + remoteId +
			// "/form?type=1&order_id=0&page_size=10"; the page size is fixed at 10.
			String ServiceUrl = ConstData.GENERAL_URL+mUserBean.getRemoteId()+"/"+
					mController+"?type="+type+"&order_id="+formId+"&page_size="+10;
			String data = null;//请求参数
			String re[] = mAndroidHttp.httpConnection("GET",ServiceUrl, data);
			mFormList.clear();
			if(re!=null){
				if(re[0].equals("200")){
					FormJson mFormJson = new FormJson();
					mResponseCode = mFormJson.parseResponseCode(re[1]);
					// parseForms fills mFormList and returns the message at index 0 and a Boolean
					// next-page flag at index 1.
					Object[] prs = mFormJson.parseForms(mFormList, re[1]);
					mHasNextPage = (Boolean)prs[1];
					msg = (String)prs[0];
				}else{
					// On a non-200 status the code is appended to the message, e.g. "404" gives
					// the failure text ending in 404, and mResponseCode is not updated.
					msg = "连接服务器失败,错误码为："+re[0];
				}
			}else{
				msg = "连接服务器失败";
			}
		}else{
			msg = "网络连接失败，请检查网络设置";
		}
		return msg;
	}
	/**
	 * 审批应用类表
	 * */
	public String formAppList(){
		String msg ="";
		if(ListenNetState.haveInternet()){
			String ServiceUrl = ConstData.GENERAL_URL+mUserBean.getRemoteId()+"/"+mController+"/flowapplist";
			String data = null;//请求参数
			String re[] = mAndroidHttp.httpConnection("GET",ServiceUrl, data);
			// Cleared before the response is checked, so a failed request leaves the app list
			// empty.
			mFormAppList.clear();
			if(re!=null){
				if(re[0].equals("200")){
					FormJson mFormJson = new FormJson();
					mResponseCode = mFormJson.parseResponseCode(re[1]);
					msg = mFormJson.parseFormApps(mFormAppList, re[1]);
				}else{
					msg = "连接服务器失败,错误码为："+re[0];
				}
			}else{
				msg = "连接服务器失败";
			}
		}else{
			msg = "网络连接失败，请检查网络设置";
		}
		return msg;
	}
	/**
	 * 审批搜索
	 * */
	public String formSearch(String key,String formId){
		String msg ="";
		if(ListenNetState.haveInternet()){
			String ServiceUrl = ConstData.GENERAL_URL+mUserBean.getRemoteId()+"/"+mController+
								"/search?key="+URLEncoder.encode(key)+"&order_id="+formId+"&page_size="+10;
			String data = null;//请求参数
			String re[] = mAndroidHttp.httpConnection("GET",ServiceUrl, data);
			mFormList.clear();
			if(re!=null){
				if(re[0].equals("200")){
					FormJson mFormJson = new FormJson();
					mResponseCode = mFormJson.parseResponseCode(re[1]);
					Object[] prs = mFormJson.parseForms(mFormList, re[1]);
					mHasNextPage = (Boolean)prs[1];
					msg = (String)prs[0];
				}else{
					msg = "连接服务器失败,错误码为："+re[0];
				}
			}else{
				msg = "连接服务器失败";
			}
		}else{
			msg = "网络连接失败，请检查网络设置";
		}
		return msg;
	}
	/**
	 * 审批应用信息
	 * */
	public String formAppInfo(String formAppId){
		String msg ="";
		if(ListenNetState.haveInternet()){
			String ServiceUrl = ConstData.GENERAL_URL+mUserBean.getRemoteId()+"/"+mController+"/"+formAppId;
			String data = null;//请求参数
			String re[] = mAndroidHttp.httpConnection("GET",ServiceUrl, data);
			if(re!=null){
				if(re[0].equals("200")){
					mFormBean = new FormBean();
					FormJson mFormJson = new FormJson();
					mResponseCode = mFormJson.parseResponseCode(re[1]);
					msg = mFormJson.parseFormDetail(mFormBean, re[1]);
				}else{
					msg = "连接服务器失败,错误码为："+re[0];
				}
			}else{
				msg = "连接服务器失败";
			}
		}else{
			msg = "网络连接失败，请检查网络设置";
		}
		return msg;
	}
	/**
	 *审批权限检查
	 * */
	public String authCheck(String formId,int status,int is_addAuthority){
		String msg ="";
		if(ListenNetState.haveInternet()){
			String ServiceUrl = ConstData.GENERAL_URL+mUserBean.getRemoteId()+"/"+
								mController+"/"+formId+"/auth_check";
			FormJson mFormJson = new FormJson();
			// The POST body is built from status and is_addAuthority, and the same FormJson
			// instance later reads the response code and message.
			String data = mFormJson.authCheckJson(status, is_addAuthority);//请求参数
			String re[] = mAndroidHttp.httpConnection("POST",ServiceUrl, data);
			if(re!=null){
				if(re[0].equals("200")){
					mResponseCode = mFormJson.parseResponseCode(re[1]);
					msg = mFormJson.parseResultMessage(re[1]);
				}else{
					msg = "连接服务器失败,错误码为："+re[0];
				}
			}else{
				msg = "连接服务器失败";
			}
		}else{
			msg = "网络连接失败，请检查网络设置";
		}
		return msg;
	}
	/**
	 * 修改表单
	 * */
	public String updateForm(String formId,int status,String data){
		String msg ="";
		if(ListenNetState.haveInternet()){
			String ServiceUrl = ConstData.GENERAL_URL+mUserBean.getRemoteId()+"/"+mController+"/"+formId;
			FormJson mFormJson = new FormJson();
			// The caller's data string is sent unchanged as the PUT body; no JSON is built here.
			String re[] = mAndroidHttp.httpConnection("PUT",ServiceUrl, data);
			if(re!=null){
				if(re[0].equals("200")){
					mResponseCode = mFormJson.parseResponseCode(re[1]);
					msg = mFormJson.parseResultMessage(re[1]);
				}else{
					msg = "连接服务器失败,错误码为："+re[0];
				}
			}else{
				msg = "连接服务器失败";
			}
		}else{
			msg = "网络连接失败，请检查网络设置";
		}
		return msg;
	}
	/**
	 * 删表单
	 * */
	public String deleteForm(String formId){
		String msg ="";
		if(ListenNetState.haveInternet()){
			String ServiceUrl = ConstData.GENERAL_URL+mUserBean.getRemoteId()+"/"+mController+"/"+formId;
			CommonUtils.log("i", "url", ServiceUrl);
			String re[] = mAndroidHttp.httpConnection("DELETE",ServiceUrl, null);
			if(re!=null){
				CommonUtils.log("i", "url", re[1]);
				if(re[0].equals("200")){
					FormJson mFormJson = new FormJson();
					mResponseCode = mFormJson.parseResponseCode(re[1]);
					msg = mFormJson.parseResultMessage(re[1]);
				}else{
					msg = "连接服务器失败,错误码为："+re[0];
				}
			}else{
				msg = "网络连接失败，请检查网络设置";
			}
		}else{
			msg = "网络连接失败，请检查网络设置";
		}
		return msg;
	}
	/**
	 * 审批详细信息
	 * */
	public String formInfo(String formId){
		String msg ="";
		if(ListenNetState.haveInternet()){
			String ServiceUrl = ConstData.GENERAL_URL+mUserBean.getRemoteId()+
  						"/"+mController+"/"+formId+"/detail";
			String data = null;//请求参数
			String re[] = mAndroidHttp.httpConnection("GET",ServiceUrl, data);
			if(re!=null){
				if(re[0].equals("200")){
					mFormBean = new FormBean();
					FormJson mFormJson = new FormJson();
					mResponseCode = mFormJson.parseResponseCode(re[1]);
					msg = mFormJson.parseFormDetail(mFormBean, re[1]);
				}else{
					msg = "连接服务器失败,错误码为："+re[0];
				}
			}else{
				msg = "连接服务器失败";
			}
		}else{
			msg = "网络连接失败，请检查网络设置";
		}
		return msg;
	}
	/**
	 * 审批纪录
	 * */
	public String formRecordInfo(String formId){
		String msg ="";
		if(ListenNetState.haveInternet()){
			String ServiceUrl = ConstData.GENERAL_URL+mUserBean.getRemoteId()+"/"+mController+"/"+formId+"/record";
			String re[] = mAndroidHttp.httpConnection("GET",ServiceUrl, null);
			// Cleared before the reply is checked, so after any call with connectivity the record
			// list holds only what this reply parsed, or nothing.
			mFormRecordList.clear();
			if(re!=null){
				if(re[0].equals("200")){
					FormJson mFormJson = new FormJson();
					mResponseCode = mFormJson.parseResponseCode(re[1]);
					msg = mFormJson.parseFormRecords(mFormRecordList, re[1]);
				}else{
					msg = "连接服务器失败,错误码为："+re[0];
				}
			}else{
				msg = "连接服务器失败";
			}
		}else{
			msg = "网络连接失败，请检查网络设置";
		}
		return msg;
	}
}
