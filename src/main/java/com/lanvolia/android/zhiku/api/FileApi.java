/*
 * Sends update and delete requests for a single file on the server for the current user, and turns
 * each reply into a message string for the caller. Both methods first check connectivity. They
 * then build a URL from the base address, the user's remote id, the /file path, the file id and a
 * revision value, and call the HTTP helper inherited from BaseApi. The parsed response code is
 * kept in a field that callers read afterwards through getResponseCode.
 */
package com.lanvolia.android.zhiku.api;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.json.FolderAndFileJson;
import com.lanvolia.android.zhiku.json.SyncJson;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;

/**
 * 文件功能
 * */
public class FileApi extends BaseApi{
	private final String mController = "/file";
	/**
	 * Overwritten only when the server answers with HTTP 200, so after a failed call it still
	 * holds the previous code, or 200 if nothing was parsed yet.
	 */
	private int mResponseCode = 200;
	public int getResponseCode(){
		return mResponseCode;
	}
	/**
	 * 修改文件
	 * */
	public String updateFile(String fileId,String filenm,String folderId){
		String msg ="";
		if(ListenNetState.haveInternet()){
			String ServiceUrl = ConstData.GENERAL_URL+mUserBean.getRemoteId()+mController+"/"+fileId+"?revision="+
								new CommonUtils().getRevision();
			FolderAndFileJson mFileJson  = new FolderAndFileJson();
			String data = mFileJson.addOrUpdateFolderJson(filenm, folderId, 0);//请求参数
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
	 * 删除文件
	 * */
	public String deleteFile(String fileId){
		String msg ="";
		if(ListenNetState.haveInternet()){
			String ServiceUrl = ConstData.GENERAL_URL+mUserBean.getRemoteId()+mController+"/"+fileId+"?revision="+
								new CommonUtils().getRevision();
			String re[] = mAndroidHttp.httpConnection("DELETE",ServiceUrl, null);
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
	
}
