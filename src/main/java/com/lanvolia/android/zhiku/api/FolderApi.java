/*
 * Creates, updates and deletes folders on the server for the current user, returning a message
 * string from each call. Every method first checks connectivity and builds a URL from the base
 * address, the remote id, the /folder path and a revision query value. It sends the request
 * through the inherited HTTP helper and parses a 200 reply with SyncJson. The last parsed response
 * code, and after addFolder the created folder, are held in fields for the caller to read once the
 * call returns.
 */
package com.lanvolia.android.zhiku.api;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.json.FolderAndFileJson;
import com.lanvolia.android.zhiku.json.SyncJson;
import com.lanvolia.android.zhiku.model.FolderBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;

/**
 * 文件夹功能
 * */
public class FolderApi extends BaseApi{
	private final String mController = "/folder";
	private int mResponseCode = 200;
	public int getResponseCode(){
		return mResponseCode;
	}
	/**
	 * Set only by a successful addFolder; update and delete leave it unchanged, so it may still
	 * describe an earlier folder.
	 */
	private FolderBean mFolder;
	public FolderBean getFolder(){
		return mFolder;
	}
	/**
	 * 添加文件夹
	 * */
	public String addFolder(String filenm,String folderId){
		String msg ="";
		if(ListenNetState.haveInternet()){
			// Unlike update and delete, creation posts to the collection path without a folder id,
			// e.g. base + remoteId + "/folder?revision=" + revision.
			String ServiceUrl = ConstData.GENERAL_URL+mUserBean.getRemoteId()+mController+"?revision="+
								new CommonUtils().getRevision();
			FolderAndFileJson mFolderJson  = new FolderAndFileJson();
			String data = mFolderJson.addOrUpdateFolderJson(filenm, folderId, 0);//请求参数
			String re[] = mAndroidHttp.httpConnection("POST",ServiceUrl, data);
			if(re!=null){
				if(re[0].equals("200")){
					SyncJson mSyncJson = new SyncJson();
					mResponseCode = mSyncJson.parseResponseCode(re[1]);
					// The parser returns a pair: index 0 is the message handed back to the caller
					// and index 1 is the new FolderBean.
					Object[] res = mSyncJson.parseCreateFolderJson(re[1]);
					mFolder = (FolderBean)res[1];
					msg = (String)res[0];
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
	 * 修改文件夹
	 * */
	public String updateFolder(String folderId,String filenm,String parentId){
		String msg ="";
		if(ListenNetState.haveInternet()){
			String ServiceUrl = ConstData.GENERAL_URL+mUserBean.getRemoteId()+mController+"/"+folderId+"?revision="+
								new CommonUtils().getRevision();
			FolderAndFileJson mFolderJson  = new FolderAndFileJson();
			String data = mFolderJson.addOrUpdateFolderJson(filenm, parentId, 0);//请求参数
			String re[] = mAndroidHttp.httpConnection("PUT",ServiceUrl, data);
			if(re!=null){
				if(re[0].equals("200")){
					SyncJson mSyncJson = new SyncJson();
					mResponseCode = mSyncJson.parseResponseCode(re[1]);
					msg = mSyncJson.parseSync(re[1]);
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
	 * 删除文件夹
	 * */
	public String deleteFolder(String folderId){
		String msg ="";
		if(ListenNetState.haveInternet()){
			String ServiceUrl = ConstData.GENERAL_URL+mUserBean.getRemoteId()+mController+"/"+folderId+"?revision="+
								new CommonUtils().getRevision();
			CommonUtils.log("i", "url", ServiceUrl);
			String re[] = mAndroidHttp.httpConnection("DELETE",ServiceUrl, null);
			if(re!=null){
				// Appending "" turns a null body into the text "null", so the log call always
				// receives a string.
				CommonUtils.log("i", "url", re[1]+"");
				if(re[0].equals("200")){
					SyncJson mSyncJson = new SyncJson();
					mResponseCode = mSyncJson.parseResponseCode(re[1]);
					msg = mSyncJson.parseSync(re[1]);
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
