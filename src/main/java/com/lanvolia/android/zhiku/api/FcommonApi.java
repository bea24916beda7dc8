/*
 * Client for the "/fcommon" file endpoints: queues uploads and downloads on app-wide task
 * managers, downloads a preview image into a DownStatus, and sends share, copy, send and shortcut
 * requests. Most request methods first check connectivity. They build a URL from
 * ConstData.GENERAL_URL, the user's remote id and the controller path, call mAndroidHttp, and turn
 * each outcome into a message string. Parsed lists and the body's response code stay in fields
 * that callers read through getters after a request, so an instance holds the results of its
 * latest calls.
 */
package com.lanvolia.android.zhiku.api;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.activity.backup.InfoTaskManager;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.json.SyncJson;
import com.lanvolia.android.zhiku.model.DownStatus;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.ShortcutBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.net.AndroidHttpUtil;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.transmitter.DownloadTask;
import com.lanvolia.android.zhiku.transmitter.TaskManager;
import com.lanvolia.android.zhiku.transmitter.UploadTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class FcommonApi extends BaseApi {
	/**
	 * Starts with a slash because it is appended directly after the user's remote id.
	 */
	public static final String mController = "/fcommon";
	/**
	 * Filled by getShareUsers; getShareUsers and copyFs clear it before checking the response.
	 */
	private List<UserBean> mUsers = new ArrayList<UserBean>();
	/**
	 * Filled by shortcutList, which clears it first.
	 */
	private List<ShortcutBean> mShortcuts = new ArrayList<ShortcutBean>();
	/**
	 * Starts at 200 and changes only when a request returns HTTP 200 and its body is parsed.
	 */
	private int mResponseCode = 200;

	
	/**
	 * Only queues the upload on the TaskManager and returns the task id, or 0 when offline. A null
	 * or empty remoteId becomes "-1". The size comes from the local file, and the name is
	 * form-encoded, so "a b.txt" is sent as "a+b.txt".
	 */
	public long uploadFilePaas(String remoteId, String fileName,
			String parentId, int type, String circleId, String localPath,String contentFulid) {
		long taskId = 0;
		if (ListenNetState.haveInternet()) {
			File file = new File(localPath);
			long size = file.length();
			if("".equals(remoteId) || remoteId == null){
				remoteId = "-1";
			}
			String url = ConstData.GENERAL_URL
					+ mUserBean.getRemoteId() + mController + "/"
					+ remoteId +  "/get_super_file_blocks?file_name="+URLEncoder.encode(fileName)
					+ "&file_size="+size+"&type="+type+"&folder_id="+parentId+"&circle_id="+circleId;
			CommonUtils.log("i", "uploadFile=", url);
			// App-wide TaskManager taken from AppContextData; the task id is read only after the
			// task is queued.
			TaskManager taskManager = AppContextData.getInstance()
					.getTaskManagerInstance();
			UploadTask upload = new UploadTask();
			upload.setParentId(parentId);
			upload.setUrl(url);
			upload.setInit(false);
			FileBean fileBean = getFileBean(remoteId, fileName, localPath, size,contentFulid);
			upload.setFileBean(fileBean);
			taskManager.addUploadTask(upload);
			taskId = upload.getTaskId();
		}
		return taskId;
	}
	
	/**
	 * Delegates unchanged, so this call uses the get_super_file_blocks URL and the general
	 * TaskManager.
	 */
	public long uploadFile(String remoteId, String fileName,
			String parentId, int type, String circleId, String localPath,String contentFulid) {
		return uploadFilePaas(remoteId,fileName,parentId,type,circleId,localPath,contentFulid);
	}
	
	/**
	 * Also delegates to uploadFilePaas, so it queues on the general TaskManager, not the info one.
	 */
	public long uploadInfoFile(String remoteId, String fileName,
			String parentId, int type, String circleId, String localPath,String contentFulid) {
		return uploadFilePaas(remoteId,fileName,parentId,type,circleId,localPath,contentFulid);
	}
	
	/**
	 * Same queuing as uploadFilePaas, but targets the /upload endpoint with type, circle, encoded
	 * file name and parent folder id in the query.
	 */
	private long uploadFile(String remoteId, String fileName, String localPath,
			String parentId, int type, String circleId,String isCommon,String contentFulid) {
		long taskId = 0;
		if (ListenNetState.haveInternet()) {
			if("".equals(remoteId) || remoteId == null){
				remoteId = "-1";
			}
			String url = ConstData.GENERAL_URL
					+ mUserBean.getRemoteId() + mController + "/"
					+ remoteId + "/upload?type="+type+"&circle_id="+circleId+"&filename="+URLEncoder.encode(fileName)+"&"+"parent_folder_id="+parentId;
			CommonUtils.log("i", "uploadFile=", url);
			TaskManager taskManager = AppContextData.getInstance()
					.getTaskManagerInstance();
			File file = new File(localPath);
			UploadTask upload = new UploadTask();
			upload.setParentId(parentId);
			upload.setUrl(url);
			upload.setInit(false);
			FileBean fileBean = getFileBean(remoteId, fileName, localPath, file.length(),contentFulid);
			upload.setFileBean(fileBean);
			taskManager.addUploadTask(upload);
			taskId = upload.getTaskId();
		}
		return taskId ;
	}
	
	/**
	 * Same as the private uploadFile, except the task goes to the InfoTaskManager from
	 * AppContextData.
	 */
	private long uploadInfoFile(String remoteId, String fileName, String localPath,
			String parentId, int type, String circleId,String isCommon, String contentFulid) {
		long taskId = 0;
		if (ListenNetState.haveInternet()) {
			if("".equals(remoteId) || remoteId == null){
				remoteId = "-1";
			}
			String url = ConstData.GENERAL_URL
					+ mUserBean.getRemoteId() + mController + "/"
					+ remoteId + "/upload?type="+type+"&circle_id="+circleId+"&filename="+URLEncoder.encode(fileName)+"&"+"parent_folder_id="+parentId;
			CommonUtils.log("i", "uploadFile=", url);
			InfoTaskManager taskManager = AppContextData.getInstance()
					.getInfoTaskManagerInstance();
			File file = new File(localPath);
			UploadTask upload = new UploadTask();
			upload.setParentId(parentId);
			upload.setUrl(url);
			upload.setInit(false);
			FileBean fileBean = getFileBean(remoteId, fileName, localPath, file.length(),contentFulid);
			upload.setFileBean(fileBean);
			taskManager.addUploadTask(upload);
			taskId = upload.getTaskId();
		}
		return taskId ;
	}
	
	/**
	 * Splits the name at its last dot: "report.final.pdf" gives name "report.final" and extension
	 * "pdf". Because index must be above 0, ".bashrc" and names with no dot keep the whole name
	 * and no extension. "a." gives name "a" and an empty extension.
	 */
	private FileBean getFileBean(String remoteId, String fileName,
			String localPath,long size,String contentFulid) {
		FileBean fileBean = new FileBean();
		fileBean.setRemoteId(remoteId);
		String extType = "";
		int index = fileName.lastIndexOf(".");
		if (index > 0) {
			extType = fileName.substring(index + 1, fileName.length());
			String disName = fileName.substring(0, index);
			fileBean.setName(disName);
			fileBean.setExtType(extType);
		} else {
			fileBean.setName(fileName);
		}
		fileBean.setPaasId(contentFulid);
		fileBean.setLocalPath(localPath);
		fileBean.setSize(size);
		return fileBean;
	}
	
	/**
	 * If the TaskManager already holds a task under remoteId, that task is continued or retried
	 * instead of duplicated; otherwise a new DownloadTask is queued. The int filesize is widened
	 * for the FileBean. The result is a message, not a task id.
	 */
	public String downloadFile(String remoteId, String fileName,int filesize,
			int type, String localPath,String circleId,String contentFulid) {
		CommonUtils.log("i", "downtask", "开始下载3"+localPath);
		String result = "";
		if (ListenNetState.haveInternet()) {
			String url = ConstData.GENERAL_URL
					+ mUserBean.getRemoteId() + mController + "/"
					+ remoteId + "/download?type="+type+"&circle_id="+circleId;
			CommonUtils.log("i","oriorioriori===>" , url);
			TaskManager taskManager = AppContextData.getInstance()
					.getTaskManagerInstance();
			// Tasks are looked up by remote id, and the cast assumes any task stored under that id
			// is a DownloadTask.
			DownloadTask down = (DownloadTask) taskManager.getTaskById(remoteId);
			if(down == null){
				down = new DownloadTask();
				down.setUrl(url);
				down.setInit(false);
				FileBean fileBean = getFileBean(remoteId, fileName, localPath,filesize,contentFulid);
				down.setFileBean(fileBean);
				// A state of 2 yields the "added to the download list" message; any other value
				// yields "task already exists".
				int state =  taskManager.addDownloadTask(down);
				if(state == 2){
					result = "已经加入下载任务列表";
				}else{
					result = "任务已经存在";
				}
			}else{
				taskManager.continueOrRetryDownloadTask(down);
				result = "任务已经存在";
			}		
		}else{
			result = "网络连接失败，请检查网络设置";
		}
		return result;
	}
	
	/**
	 * Downloads the 480x480 variant synchronously on the caller's thread and reports progress and
	 * the decoded bitmap through downStatus. It uses a fresh AndroidHttpUtil and the user bean
	 * from AppContextData instead of inherited fields. Exceptions are printed and swallowed,
	 * leaving the bitmap unset.
	 */
	public void downMiddlePic(DownStatus downStatus,String remoteId,int size,String circleId){
		
		if (ListenNetState.haveInternet()) {
			AndroidHttpUtil mAndroidHttp = new AndroidHttpUtil();
			UserBean userBean = AppContextData.getInstance().getUserBeanInstance();
			String url = ConstData.GENERAL_URL
					+ userBean.getRemoteId() + mController + "/"
					+ remoteId + "/download?type="+size+"&size=480x480&circle_id="+circleId;
			HttpURLConnection httpURLConnection = null;
			InputStream inputStream = null;
			try {
				httpURLConnection = mAndroidHttp.getHttpURLConnection(new URL(url));
				String contentType = "application/octet-stream; charset=UTF-8";
				// Lets the user bean add its signature to the request before it is sent.
				userBean.setSign(httpURLConnection);
				httpURLConnection.setRequestMethod("GET");
				httpURLConnection.setRequestProperty("Content-Type",
						contentType);
				httpURLConnection.setRequestProperty("Content-Length", "0");
				httpURLConnection.setRequestProperty("Length", "0");
				// Read and connect timeouts are both 60000 ms.
				httpURLConnection.setReadTimeout(1000 * 60);// 设置读取超时时间
				httpURLConnection
						.setConnectTimeout(1 * 60 * 1000);// 设置连接超时时间
				httpURLConnection.setRequestProperty("Connection",
						"Keep-Alive");
				httpURLConnection.connect();
				inputStream = httpURLConnection.getInputStream();
				// getContentLength returns -1 when the length is unknown, and then no bitmap is
				// produced.
				int len = httpURLConnection.getContentLength();
				CommonUtils.log("i","httpURLConnection11" , len+"");
				if (len != -1) {
					downStatus.setTotalSize(len);
					// The buffer is sized from Content-Length and filled in 512-byte reads. For
					// example, with len 1300 and full reads, finishSize goes 512, 1024, 1300.
					byte[] data = new byte[len];// 缓冲区的数据写到data数组里去
					byte[] temp = new byte[512];// temp用于临时存放每次循环读取的数据
					int readLen = 0;// 读取的长度
					int destPos = 0;// 记录读取的开始位置
					while ((readLen = inputStream.read(temp)) > 0) {
						System.arraycopy(temp, 0, data, destPos, readLen);// 将从缓冲区读取到的数据拷贝到数组里
						destPos += readLen;
						downStatus.setFinishSize(destPos);
					}
					CommonUtils.log("i", "httpURLConnection.disconnect()","done");
					// BitmapFactory returns null when the bytes are not a decodable image, so the
					// status can receive null.
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					downStatus.setBitmap(bitmap);
					httpURLConnection.disconnect();
				}else{
					inputStream.close();
					httpURLConnection.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
			}
			
		}
	}
	
	/**
	 * POSTs the share body from FcommonJson.shareJson to a URL carrying the current revision, then
	 * reads the result through SyncJson.
	 */
	public String share(String action, String toUserIds, String fileIds,
			String folderIds, int access) {
		String result = "";
		if (ListenNetState.haveInternet()) {
			String url = ConstData.GENERAL_URL
					+ mUserBean.getRemoteId() + mController + "/"
					+ "share?revision=" + new CommonUtils().getRevision();
			FcommonJson recommendJson = new FcommonJson();
			String json = recommendJson.shareJson(action, toUserIds, fileIds,
					folderIds, access);
			String shareRs[] = mAndroidHttp.httpConnection("POST", url, json);
			if (shareRs != null) {
				if (shareRs[0].equals("200")) {
					SyncJson syncJson = new SyncJson();
					mResponseCode = syncJson.parseResponseCode(shareRs[1]);
					result = syncJson.parseSync(shareRs[1]);
				}else{
					result = "连接服务器失败,错误码为：" + shareRs[0];
				}
			}else{
					result = "连接服务器失败";
			}
		}else{
				result = "网络连接失败，请检查网络设置";
		}
		return result;
	}

	/**
	 * mUsers is cleared before the status check, so after any failed request the list is empty.
	 */
	public String getShareUsers(String fId,String type){
		String result = "";
		if (ListenNetState.haveInternet()) {
			String url = ConstData.GENERAL_URL
					+ mUserBean.getRemoteId() + mController + "/"
					+ fId + "/get_shared_user?type=" +type;
			String selectRs[] = mAndroidHttp.httpConnection("GET", url, null);
			mUsers.clear();
			if (selectRs != null) {
				if (selectRs[0].equals("200")) {
					FcommonJson fcommonJson = new FcommonJson();
					mResponseCode = fcommonJson.parseResponseCode(selectRs[1]);
					result = fcommonJson
							.parseUsers(mUsers, selectRs[1]);
					CommonUtils.log("i","shareeeeeeeeeeeeeeeeeeeeee",selectRs[1]);
				}else{
					result = "连接服务器失败,错误码为：" + selectRs[0];
				}
			}else{
					result = "连接服务器失败";
			}
		}else{
				result = "网络连接失败，请检查网络设置";
		}
		return result;
	}
	
	/**
	 * Copies fId into toParentFolderId with a revision-tagged POST; the response is read by
	 * SyncJson like share.
	 */
	public String copyFs(String type,String fId,String toParentFolderId){
		String result = "";
		if (ListenNetState.haveInternet()) {
			String url = ConstData.GENERAL_URL
					+ mUserBean.getRemoteId() + mController + "/"
					+ fId + "/copy?revision=" + new CommonUtils().getRevision();
			CommonUtils.log("i","copyFs=",url);
			FcommonJson fcommonJson = new FcommonJson();
			String json = fcommonJson.copyJson(type, toParentFolderId);
			String selectRs[] = mAndroidHttp.httpConnection("POST", url, json);
			mUsers.clear();
			if (selectRs != null) {
				if (selectRs[0].equals("200")) {
					SyncJson syncJson = new SyncJson();
					mResponseCode = syncJson.parseResponseCode(selectRs[1]);
					result = syncJson.parseSync(selectRs[1]);
					CommonUtils.log("i","shareeeeeeeeeeeeeeeeeeeeee",selectRs[1]);
				}else{
					result = "连接服务器失败,错误码为：" + selectRs[0];
				}
			}else{
					result = "连接服务器失败";
			}
		}else{
				result = "网络连接失败，请检查网络设置";
		}
		return result;
	}
	
	/**
	 * The same FcommonJson instance both builds the request body and parses the response.
	 */
	public String sendFs(String sendFileIds,String sendFolderIds,String toParentFoloderId,String circleId,String to) {
		String result = "";
		if (ListenNetState.haveInternet()) {
			String url = ConstData.GENERAL_URL
					+ mUserBean.getRemoteId() + mController + "/send";
			FcommonJson fcommonJson = new FcommonJson();
			String json = fcommonJson.sendJson(sendFileIds, sendFolderIds, toParentFoloderId, circleId, to);
			String selectRs[] = mAndroidHttp.httpConnection("POST", url, json);
			if (selectRs != null) {
				if (selectRs[0].equals("200")) {
					mResponseCode =fcommonJson
							.parseResponseCode(selectRs[1]);
					result = fcommonJson.parseResultMessage(selectRs[1]);
				}else{
					result = "连接服务器失败,错误码为：" + selectRs[0];
				}
			}else{
					result = "连接服务器失败";
			}
		}else{
			result = "网络连接失败，请检查网络设置";
		}
		return result;
	}
	
	
	/**
	 * mShortcuts is cleared before the status check, so it is empty after a failed request. Note
	 * that praseShortcuts takes the JSON before the list.
	 */
	public String shortcutList() {
		String result = "";
		if (ListenNetState.haveInternet()) {
			String url = ConstData.GENERAL_URL
					+ mUserBean.getRemoteId() + mController + "/shortcut";
			String selectRs[] = mAndroidHttp.httpConnection("GET", url, null);
			mShortcuts.clear();
			if (selectRs != null) {
				if (selectRs[0].equals("200")) {
					FcommonJson fJson = new FcommonJson();
					mResponseCode = fJson.parseResponseCode(selectRs[1]);
					result = fJson.praseShortcuts(selectRs[1], mShortcuts);	
				}else{
					result = "连接服务器失败,错误码为：" + selectRs[0];
				}
			}else{
					result = "连接服务器失败";
			}
		} else {
			result = "网络连接失败，请检查网络设置";
		}
		return result;
	}

	/**
	 * POSTs to /{objId}/{objType}/shortcut. Only when the body code is 200 does it record objId,
	 * with a null value, in the shared shortcut-id map and broadcast
	 * BROADCAST_SHORTCUT_ADD_RESULT.
	 */
	public String addShortcut(String objId, String objType, int type){
		String result = "";
		if (ListenNetState.haveInternet()) {
			String url = ConstData.GENERAL_URL
					+ mUserBean.getRemoteId() + mController +"/"+objId+"/"+objType+"/" + "shortcut?type="+type;
			String selectRs[] = mAndroidHttp.httpConnection("POST", url, null);
			if (selectRs != null) {
				if (selectRs[0].equals("200")) {
					FcommonJson fJson = new FcommonJson();
					mResponseCode = fJson.parseResponseCode(selectRs[1]);
					result = fJson.parseResultMessage(selectRs[1]);	
					if(mResponseCode == 200){
						AppContextData.getInstance().getShortcutIdsTempInstance().put(objId, null);
						Intent intent = new Intent("BROADCAST_SHORTCUT_ADD_RESULT");
						AppContextData.getInstance().sendBroadcast(intent);
					}
				}else{
					result = "连接服务器失败,错误码为：" + selectRs[0];
				}
			}else{
					result = "连接服务器失败";
			}
		}else{
			result = "网络连接失败，请检查网络设置";
		}
		return result;
		
	}
	/**
	 * Sends a DELETE to the same URL as addShortcut. On HTTP 200 it removes objId from the
	 * shortcut-id map and broadcasts BROADCAST_SHORTCUT_DEL_RESULT with a folder_id extra,
	 * whatever the body code.
	 */
	public String deleteShortcut(String objId, String objType, int type){
		String result = "";
		if (ListenNetState.haveInternet()) {
			String url = ConstData.GENERAL_URL
					+ mUserBean.getRemoteId() + mController +"/"+objId+"/"+objType+"/" + "shortcut?type="+type;
			String selectRs[] = mAndroidHttp.httpConnection("DELETE", url, null);
			if (selectRs != null) {
				if (selectRs[0].equals("200")) {
					FcommonJson fJson = new FcommonJson();
					mResponseCode = fJson.parseResponseCode(selectRs[1]);
					result = fJson.parseResultMessage(selectRs[1]);	
					AppContextData.getInstance().getShortcutIdsTempInstance().remove(objId);
					Intent intent = new Intent("BROADCAST_SHORTCUT_DEL_RESULT");
					intent.putExtra("folder_id", objId);
					AppContextData.getInstance().sendBroadcast(intent);
				}else{
					result = "连接服务器失败,错误码为：" + selectRs[0];
				}
			}else{
					result = "连接服务器失败";
			}
		}else{
			result = "网络连接失败，请检查网络设置";
		}
		return result;	
	}
	
	
	/**
	 * Returns the live list, which the next getShareUsers or copyFs call clears.
	 */
	public List<UserBean> getUsers() {
		return mUsers;
	}
	/**
	 * Returns the live list, which the next shortcutList call clears and refills.
	 */
	public List<ShortcutBean> getShortcuts() {
		return mShortcuts;
	}
	public int getResponseCode(){
		return mResponseCode;
	}
}
