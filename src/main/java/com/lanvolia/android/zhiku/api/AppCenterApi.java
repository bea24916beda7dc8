/*
 * Wraps the server's app-center endpoints for the current user: toggling and applying for apps,
 * listing, searching and reading app details, checking for new apps, fetching a token code,
 * downloading app pictures and queueing APK downloads. Each request method builds a URL from
 * ConstData.GENERAL_URL, the user's remote id and the "app_center" path, then sends it through the
 * inherited AndroidHttpUtil and parses HTTP 200 bodies with AppCenterJson. It returns a message
 * string and stores the parsed data in instance fields that the getters expose afterwards, so a
 * getter should be read after its matching request call. Picture downloads write their progress
 * and result into a caller's DownStatus, and APK downloads are handed to the shared TaskManager.
 */
package com.lanvolia.android.zhiku.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.json.AppCenterJson;
import com.lanvolia.android.zhiku.json.BaseJson;
import com.lanvolia.android.zhiku.model.ApplicationBean;
import com.lanvolia.android.zhiku.model.DownStatus;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.net.AndroidHttpUtil;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.transmitter.DownloadTask;
import com.lanvolia.android.zhiku.transmitter.TaskManager;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.FolderUtil;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class AppCenterApi extends BaseApi {

	private final String mController = "app_center";

	/**
	 * Set only when a request gets HTTP 200 and its body is parsed; after an offline call, a null
	 * result or another status it still holds the value from an earlier call.
	 */
	private int mResponseCode;

	/**
	 * The same list instance is passed to the parser by both appList overloads and returned by
	 * getAppList, so callers see whatever the parser leaves in it.
	 */
	private List<ApplicationBean> mAppList = new ArrayList<ApplicationBean>();

	/**
	 * Filled in place by appInfo and returned by getApplicationBean.
	 */
	private ApplicationBean mApplicationBean = new ApplicationBean();

	/**
	 * Written only by apply, from the second element of the parsed reply.
	 */
	private String mAlertText = null;

	/**
	 * Starts true so a first page can be requested before any reply has arrived; both appList
	 * overloads overwrite it.
	 */
	private boolean mHasNextPage = true;

	public int getResponseCode() {
		return mResponseCode;
	}

	/**
	 * 用户应用控制请求
	 * 
	 * @param appId
	 * @param appStatus
	 * @return
	 */
	public String appSwitch(String appId, boolean appStatus) {
		String resultDesc = null;
		// With no connectivity no request is sent and NETWORK_ERROR is returned.
		if (ListenNetState.haveInternet()) {

			String requestUrl = ConstData.GENERAL_URL
					+ mUserBean.getRemoteId() + "/" + mController + "/"
					+ "switch/" + appId;

			AppCenterJson appCenterJson = new AppCenterJson();
			// The requested on/off state goes in the JSON body of a PUT, while the app id is
			// carried in the path.
			String requestJSON = appCenterJson.buildSwitch(appStatus);

			String[] rs = mAndroidHttp.httpConnection("PUT", requestUrl,
					requestJSON);

			if (rs != null) {
				// Only a 200 body is parsed; a status such as "404" yields HTTP_CONNECT_EXCEPTION
				// followed by ",错误码为：404".
				if (rs[0].equals("200")) {
					BaseJson baseJson = new BaseJson();
					mResponseCode = baseJson.parseResponseCode(rs[1]);
					resultDesc = baseJson.parseResultMessage(rs[1]);
				} else {
					resultDesc = HTTP_CONNECT_EXCEPTION + ",错误码为：" + rs[0];
				}
			} else {
				resultDesc = HTTP_CONNECT_EXCEPTION;
			}
		} else {
			resultDesc = NETWORK_ERROR;
		}
		return resultDesc;
	}

	/**
	 * 用户应用申请请求
	 * 
	 * @param appId
	 * @param reason
	 * @return
	 */
	public String apply(String appId, String reason) {

		String resultDesc = null;
		if (ListenNetState.haveInternet()) {

			String requestUrl = ConstData.GENERAL_URL
					+ mUserBean.getRemoteId() + "/" + mController + "/"
					+ "apply/" + appId;

			// POST with a null body, so the app id in the path is all that identifies the request.
			String[] rs = mAndroidHttp.httpConnection("POST", requestUrl, null);

			if (rs != null) {
				if (rs[0].equals("200")) {
					AppCenterJson appCenterJson = new AppCenterJson();
					mResponseCode = appCenterJson.parseResponseCode(rs[1]);
					// buildApply returns a pair: element 0 is the message returned to the caller,
					// element 1 is kept for getAlertText.
					String[] praseRs = appCenterJson.buildApply(rs[1]);
					mAlertText = praseRs[1];
					resultDesc = praseRs[0];
				} else {
					resultDesc = HTTP_CONNECT_EXCEPTION + ",错误码为：" + rs[0];
				}
			} else {
				resultDesc = HTTP_CONNECT_EXCEPTION;
			}
		} else {
			resultDesc = NETWORK_ERROR;
		}
		return resultDesc;
	}

	/**
	 * 应用列表查询
	 * 
	 * @param orderBy
	 * @param orderId
	 * @return
	 */
	public String appList(int orderBy, String orderId) {
		String resultDesc = null;
		if (ListenNetState.haveInternet()) {
			// For example, orderBy 1 and orderId "0" give GENERAL_URL + remoteId +
			// "/app_center/list/1?order_id=0&page_size=10".
			String requestUrl = ConstData.GENERAL_URL
					+ mUserBean.getRemoteId() + "/" + mController + "/"
					+ "list/" + orderBy + "?order_id=" + orderId
					+ "&page_size=" + PAGE_SIZE;

			String[] rs = mAndroidHttp.httpConnection("GET", requestUrl, null);
			if (rs != null) {
				if (rs[0].equals("200")) {
					AppCenterJson appCenterJson = new AppCenterJson();
					mResponseCode = appCenterJson.parseResponseCode(rs[1]);
					// The parser fills mAppList and returns {message, Boolean hasNextPage}; the
					// two casts below rely on that order.
					Object[] praseRs = appCenterJson.praseApps(rs[1], mAppList);
					mHasNextPage = (Boolean) praseRs[1];
					resultDesc = (String) praseRs[0];
				} else {
					resultDesc = HTTP_CONNECT_EXCEPTION + ",错误码为：" + rs[0];
				}
			} else {
				resultDesc = HTTP_CONNECT_EXCEPTION;
			}
		} else {
			resultDesc = NETWORK_ERROR;
		}
		return resultDesc;
	}

	/**
	 * 应用明细数据查询
	 * 
	 * @param appId
	 * @return
	 */
	public String appInfo(String appId) {
		String resultDesc = null;
		if (ListenNetState.haveInternet()) {
			String requestUrl = ConstData.GENERAL_URL
					+ mUserBean.getRemoteId() + "/" + mController + "/"
					+ "info/" + appId;

			String[] rs = mAndroidHttp.httpConnection("GET", requestUrl, null);
			if (rs != null) {
				if (rs[0].equals("200")) {
					AppCenterJson appCenterJson = new AppCenterJson();
					mResponseCode = appCenterJson.parseResponseCode(rs[1]);
					// The parser writes the details into the shared mApplicationBean and returns
					// the message text.
					resultDesc = appCenterJson.praseAppInfo(rs[1],
							mApplicationBean);
				} else {
					resultDesc = HTTP_CONNECT_EXCEPTION + ",错误码为：" + rs[0];
				}
			} else {
				resultDesc = HTTP_CONNECT_EXCEPTION;
			}
		} else {
			resultDesc = NETWORK_ERROR;
		}
		return resultDesc;
	}

	/**
	 * 应用列表检索
	 * 
	 * @param keyWord
	 * @param orderId
	 * @return
	 */
	public String appList(String keyWord, String orderId) {
		String resultDesc = null;
		if (ListenNetState.haveInternet()) {
			// The keyword is URL-encoded with the platform default charset, so "a b" becomes
			// "a+b"; orderId and the page size are appended as they are.
			String requestUrl = ConstData.GENERAL_URL
					+ mUserBean.getRemoteId() + "/" + mController + "/"
					+ "search?keyword=" + URLEncoder.encode(keyWord)
					+ "&order_id=" + orderId + "&page_size=" + PAGE_SIZE;

			String[] rs = mAndroidHttp.httpConnection("GET", requestUrl, null);

			if (rs != null) {
				if (rs[0].equals("200")) {
					AppCenterJson appCenterJson = new AppCenterJson();
					mResponseCode = appCenterJson.parseResponseCode(rs[1]);
					Object[] praseRs = appCenterJson.praseApps(rs[1], mAppList);
					mHasNextPage = (Boolean) praseRs[1];
					resultDesc = (String) praseRs[0];
				} else {
					resultDesc = HTTP_CONNECT_EXCEPTION + ",错误码为：" + rs[0];
				}
			} else {
				resultDesc = HTTP_CONNECT_EXCEPTION;
			}
		} else {
			resultDesc = NETWORK_ERROR;
		}
		return resultDesc;
	}

	public List<ApplicationBean> getAppList() {
		return mAppList;
	}

	public ApplicationBean getApplicationBean() {
		return mApplicationBean;
	}

	public String getAlertText() {
		return mAlertText;
	}

	/**
	 * 同步下载图片
	 * 
	 * @param downStatus
	 * @param id
	 */
	public void downloadAppPic(DownStatus downStatus, String id) {
		// Offline, the method returns at once and leaves downStatus untouched.
		if (ListenNetState.haveInternet()) {
			// 打开图片输入流
			final int photoSize = 2;
			AndroidHttpUtil android = new AndroidHttpUtil();
			// The request is signed with the user from the application context, while the URL uses
			// the mUserBean captured when this object was built.
			UserBean userBean = AppContextData.getInstance()
					.getUserBeanInstance();
			String requestUrl = ConstData.GENERAL_URL
					+ mUserBean.getRemoteId() + "/" + mController + "/"
					+ "photos/" + id + "?" + "type=" + photoSize;
			HttpURLConnection httpURLConnection = null;
			InputStream input = null;
			try {
				// 发送http请求，包装数据
				httpURLConnection = android.getHttpURLConnection(new URL(
						requestUrl));
				String content_type = "application/octet-stream; charset=UTF-8";
				// Signing and the other headers must be set before connect(), because
				// HttpURLConnection rejects header changes once connected.
				userBean.setSign(httpURLConnection);
				String method = "GET";
				httpURLConnection.setRequestMethod(method);
				httpURLConnection.setRequestProperty("Content-Type",
						content_type);
				httpURLConnection.setRequestProperty("Content-Length", "0");
				httpURLConnection.setRequestProperty("Length", "0");
				// Both the read and connect timeouts are 60,000 ms.
				httpURLConnection.setReadTimeout(1 * 60 * 1000);
				httpURLConnection.setConnectTimeout(1 * 60 * 1000);
				httpURLConnection.setRequestProperty("Connection", "Keep-Alive");

				httpURLConnection.connect();

				input = httpURLConnection.getInputStream();
				int contentLength = httpURLConnection.getContentLength();
				CommonUtils.log("i", "httpURLConnection11", contentLength + "");
				// getContentLength returns -1 when the server sends no length; then nothing is
				// read and no bitmap is set, because the buffer is sized from that length.
				if (contentLength != -1) {
					downStatus.setTotalSize(contentLength);
					byte[] bytes = new byte[contentLength];
					byte[] tmp = new byte[512];
					int readSize = 0, i = 0;
					// Reads in 512-byte chunks, with i as the running offset; a 1,200-byte image
					// reports finished sizes of 512, 1,024 and then 1,200.
					while ((readSize = input.read(tmp)) > 0) {
						System.arraycopy(tmp, 0, bytes, i, readSize);
						i += readSize;
						downStatus.setFinishSize(i);
					}
					CommonUtils.log("i", "httpURLConnection.disconnect()",
							"done");
					// decodeByteArray returns null when the bytes are not a decodable image, so
					// downStatus can receive a null bitmap.
					Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0,
							bytes.length);
					downStatus.setBitmap(bmp);
					httpURLConnection.disconnect();
				} else {
					input.close();
					httpURLConnection.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The finally block closes the stream and disconnects on every path, including
				// after an exception.
				try {
					if (input != null) {
						input.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
			}
		}
	}

	/**
	 * 应用中心APK下载
	 * 
	 * @param apkId
	 * @param apkName
	 * @param size
	 * @return
	 */
	public String apkDownloadFile(String apkId, String apkName, long size) {
		// Starts as NETWORK_ERROR, which is returned unchanged when there is no connectivity.
		String resultDesc = NETWORK_ERROR;
		if (ListenNetState.haveInternet()) {
			// A null apkId returns a retry message without building a URL or touching the task
			// list.
			if (apkId == null) {
				resultDesc = "下载任务启动失败,请重试";
			} else {
				String url = ConstData.GENERAL_URL + mUserBean.getRemoteId()
						+ "/" + mController + "/" + "download/"
						+ URLEncoder.encode(apkId) + "?filesize=" + size;

				CommonUtils.log("i", "oriorioriori===>", url);

				TaskManager taskManager = AppContextData.getInstance()
						.getTaskManagerInstance();
				// Tasks are keyed by apkId, so a repeated request resumes or retries the existing
				// task instead of adding a second one.
				DownloadTask downloadTask = (DownloadTask) taskManager
						.getTaskById(apkId);
				if (downloadTask == null) {

					downloadTask = new DownloadTask();
					downloadTask.setAppCenture(true);
					downloadTask.setUrl(url);
					downloadTask.setInit(false);
					downloadTask.setFileBean(getFileBean(apkId, apkName, size));

					int rsNo = taskManager.addDownloadTask(downloadTask);
					// A return value of 2 is treated as newly queued; any other value is reported
					// as an existing task.
					if (rsNo == 2) {
						resultDesc = "已经加入下载任务列表";
					} else {
						resultDesc = "任务已经存在";
					}
				} else {
					// The existing task is marked as an app-center download before it is handed
					// back to the manager.
					downloadTask.setAppCenture(true);
					taskManager.continueOrRetryDownloadTask(downloadTask);
					resultDesc = "任务已经存在";
				}
			}
		} else {
			resultDesc = NETWORK_ERROR;
		}

		return resultDesc;
	}

	/**
	 * Splits the name at the last dot: "tool.apk" gives name "tool" and type "apk", while
	 * ".hidden" (dot at index 0) and "noext" keep the whole name with no type.
	 */
	private FileBean getFileBean(String id, String name, long size) {
		FileBean file = new FileBean();
		file.setRemoteId(id);
		int location = name.lastIndexOf(".");
		if (location > 0) {
			String extType = name
					.substring(location + 1, name.length());
			String appName = name.substring(0, location);
			file.setName(appName);
			file.setExtType(extType);
		}else{
			file.setName(name);
		}
		// The local path is GENERAL_ZHIKU_PATH + user remote id + "/files/" + the last path
		// segment of name, so "a/b.apk" is stored as ".../files/b.apk".
		String path = FolderUtil.GENERAL_ZHIKU_PATH
				+ AppContextData.getInstance().getUserBeanInstance()
						.getRemoteId() + "/files/" + new File(name).getName();
		FolderUtil folderUtil = new FolderUtil();
		// folderIsExists is called on the same directory that holds the local path.
		folderUtil.folderIsExists(FolderUtil.GENERAL_ZHIKU_PATH
				+ AppContextData.getInstance().getUserBeanInstance()
						.getRemoteId() + "/files/");
		file.setLocalPath(path);
		file.setSize(size);
		return file;
	}

	/**
	 * 是否有更新的应用
	 * 
	 * @param datetime
	 * @return
	 */
	public boolean hasNewApp(String datetime) {
		// Stays false when offline, when the request fails or when the status is not 200; only a
		// parsed 200 body can make it true.
		boolean hasNewApp = false;
		if (ListenNetState.haveInternet()) {
			String url = ConstData.GENERAL_URL + mUserBean.getRemoteId() + "/"
					+ mController + "/" + "new_check/?start_time="
					+ URLEncoder.encode(datetime);
			String[] rs = mAndroidHttp.httpConnection("GET", url, null);
			if (rs != null) {
				if (rs[0].equals("200")) {
					AppCenterJson appCenterJson = new AppCenterJson();
					mResponseCode = appCenterJson.parseResponseCode(rs[1]);
					hasNewApp = appCenterJson.praseNewApp(rs[1]);
				}
			}
		}
		return hasNewApp;
	}

	public boolean isHasNextPage() {
		return mHasNextPage;
	}

	/**
	 * Empty until getTokenCode(String) gets a 200 reply, and keeps its last value after a failed
	 * call.
	 */
	private String mTokenCode = "";
	
	public String getTokenCode(){
		return mTokenCode;
	}
	
	/**
	 * Fetches a code for clientId, stores element 1 of the parsed reply in mTokenCode and returns
	 * element 0 as the message.
	 */
	public String getTokenCode(String clientId) {
		String resultDesc = null;
		if (ListenNetState.haveInternet()) {
			String finalUrl = ConstData.GENERAL_URL + mUserBean.getRemoteId()
					+ "/" + mController + "/" + "code/"
					+ clientId;

			try {
				String[] httpResult = mAndroidHttp.httpConnection("GET",
						finalUrl, null);

				if (httpResult != null) {
					if (httpResult[0].equals("200")) {
						AppCenterJson appCenterJson = new AppCenterJson();
						mResponseCode = appCenterJson
								.parseResponseCode(httpResult[1]);
						String[] rtnRs = appCenterJson
								.praseTokenCode(httpResult[1]);
						mTokenCode = rtnRs[1];
						resultDesc = rtnRs[0];
					} else {
						// Here a non-200 status and a null result both give "结果解析异常" without the
						// status code, while a thrown exception gives HTTP_CONNECT_EXCEPTION.
						resultDesc = "结果解析异常";
					}
				} else {
					resultDesc = "结果解析异常";
				}
			} catch (Exception e) {
				e.printStackTrace();
				resultDesc = HTTP_CONNECT_EXCEPTION;
			}
		} else {
			resultDesc = NETWORK_ERROR;
		}

		return resultDesc;
	}
}
