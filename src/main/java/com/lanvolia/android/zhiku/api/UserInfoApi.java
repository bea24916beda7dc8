/*
 * Client for the user-info endpoints. Each public method first checks connectivity and builds its
 * URL from ConstData.GENERAL_URL, the current user's remote id and "/userinfo". JSON calls go
 * through sendJson or parseUsers: a null response becomes HTTP_CONNECT_EXCEPTION and a non-200
 * status becomes a message with the code. Otherwise the body's response code is recorded and the
 * parsed message is returned. Login and company lookups fill mUsers, and login moves a single
 * match into mLogonUser. Photo upload streams the file over its own connection.
 */
package com.lanvolia.android.zhiku.api;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.json.UserJson;
import com.lanvolia.android.zhiku.model.CustomInfoBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息：登录、公司列表、激活、资料、密码和头像。Results of the last call stay in the fields
 * that getUserBean, getmUser and getResponseCode read.
 */
public class UserInfoApi extends BaseApi {

	private final String mController = "/userinfo";
	/**
	 * Replaced only when a request gets HTTP 200.
	 */
	private int mResponseCode = 200;
	/**
	 * Holds a new empty UserBean until a login matches exactly one company.
	 */
	private UserBean mLogonUser = new UserBean();
	/**
	 * Cleared at the start of every parseUsers call, so it reflects only the latest login or
	 * company list.
	 */
	private List<UserBean> mUsers = new ArrayList<UserBean>();

	public UserInfoApi() {
		super();
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	/**
	 * 登录所得用户（单公司）
	 */
	public UserBean getUserBean() {
		return mLogonUser;
	}

	/**
	 * 各公司的用户（多公司登录或公司列表）
	 */
	public List<UserBean> getmUser() {
		return mUsers;
	}

	/**
	 * 登录。请求以所试的帐号密码签名，所以先写入当前用户。
	 *
	 * @return "success"，"有多公司，请选择"，或错误信息
	 */
	public String longin(String account, String password) {
		if (!ListenNetState.haveInternet()) {
			return NETWORK_ERROR;
		}
		// These credentials stay on mUserBean after a failed attempt too.
		mUserBean.setAccount(account);
		mUserBean.setPassWord(password);
		String url = ConstData.GENERAL_URL + mUserBean.getRemoteId()
				+ mController + "/login";
		String resultMsg = parseUsers(mAndroidHttp.httpConnection("POST", url, null));
		if (resultMsg.equals(UserJson.PARSE_SUCCESS)) {
			// Every parsed user gets the account and password that were tried.
			for (int i = 0; i < mUsers.size(); i++) {
				mUsers.get(i).setAccount(account);
				mUsers.get(i).setPassWord(password);
			}
			// Example: one company sets mLogonUser, empties mUsers and keeps the success message.
			// Two companies stay in mUsers and return PARSE_MANY_COMPANY. None returns
			// PARSE_ACCOUNT_CLOSED.
			if (mUsers.size() == 1) {
				mLogonUser = mUsers.get(0);
				mUsers.clear();
			} else if (mUsers.size() > 1) {
				resultMsg = UserJson.PARSE_MANY_COMPANY;
			} else {
				resultMsg = UserJson.PARSE_ACCOUNT_CLOSED;
			}
		}
		return resultMsg;
	}

	/**
	 * 登录上报
	 */
	public String longinPost(int companyId) {
		if (!ListenNetState.haveInternet()) {
			return NETWORK_ERROR;
		}
		String url = ConstData.GENERAL_URL + mUserBean.getRemoteId()
				+ mController + "/login_report";
		// A new UserJson builds the body on each call.
		return sendJson("POST", url, new UserJson().logonPostJson(companyId));
	}

	/**
	 * 获取帐号所属公司列表
	 */
	public String companyListGet() {
		if (!ListenNetState.haveInternet()) {
			return NETWORK_ERROR;
		}
		String url = ConstData.GENERAL_URL + mUserBean.getRemoteId()
				+ mController + "/company";
		// Fills mUsers with the account's companies and leaves mLogonUser alone.
		return parseUsers(mAndroidHttp.httpConnection("GET", url, null));
	}

	/**
	 * 激活帐号
	 */
	public String activePost(String companyName, String phoneNum,
			String certifyNum, String mail) {
		if (!ListenNetState.haveInternet()) {
			return NETWORK_ERROR;
		}
		String url = ConstData.GENERAL_URL + mUserBean.getRemoteId()
				+ mController + "/active";
		return sendJson("POST", url, new UserJson().activeJson(companyName,
				phoneNum, certifyNum, mail));
	}

	/**
	 * 修改个人信息
	 *
	 * @param type
	 *            0 只改签名，1 全部资料
	 */
	public String updateInfo(UserBean bean, int type) {
		if (!ListenNetState.haveInternet()) {
			return NETWORK_ERROR;
		}
		String url = ConstData.GENERAL_URL + mUserBean.getRemoteId()
				+ mController + "?type=" + type;
		return sendJson("PUT", url, new UserJson().updateInfoJson(bean, type));
	}

	/**
	 * 修改密码，原密码随签名发送
	 */
	public String updatePassword(String password) {
		if (!ListenNetState.haveInternet()) {
			return NETWORK_ERROR;
		}
		String url = ConstData.GENERAL_URL + mUserBean.getRemoteId()
				+ mController + "/password";
		return sendJson("PUT", url, new UserJson().passwordJson(password));
	}

	/**
	 * 获取公司自定义信息，结果写入customInfo
	 */
	public String customInfoGet(CustomInfoBean customInfo) {
		if (!ListenNetState.haveInternet()) {
			return NETWORK_ERROR;
		}
		String url = ConstData.GENERAL_URL + mUserBean.getRemoteId()
				+ mController + "/custom_info";
		String[] respone = mAndroidHttp.httpConnection("GET", url, null);
		if (respone == null) {
			return HTTP_CONNECT_EXCEPTION;
		}
		if (!respone[0].equals("200")) {
			return "连接服务器失败,错误码为：" + respone[0];
		}
		UserJson userJson = new UserJson();
		// Recorded before JSON parsing, so it is kept even when the parse below fails and
		// PARSE_EXCEPTION is returned.
		mResponseCode = userJson.parseResponseCode(respone[1]);
		try {
			return userJson.parseCustomInfoJson(new JSONObject(respone[1]),
					customInfo, true);
		} catch (JSONException e) {
			e.printStackTrace();
			return UserJson.PARSE_EXCEPTION;
		}
	}

	/**
	 * 上传头像，文件内容原样发送
	 */
	public String uploadPhoto(String path) {
		if (!ListenNetState.haveInternet()) {
			return NETWORK_ERROR;
		}
		String resultMsg;
		HttpURLConnection conn = null;
		FileInputStream fis = null;
		try {
			URL url = new URL(ConstData.GENERAL_URL + mUserBean.getRemoteId()
					+ mController + "/photo");
			conn = mAndroidHttp.getHttpURLConnection(url);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setReadTimeout(60 * 1000);
			conn.setConnectTimeout(60 * 1000);
			// Signing headers are set before getOutputStream because HttpURLConnection accepts no
			// request properties once the body is opened.
			mUserBean.setSign(conn);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			fis = new FileInputStream(path);
			OutputStream out = conn.getOutputStream();
			// Copies the file in 8 KB chunks until read returns -1; an empty file sends an empty
			// body.
			byte[] buffer = new byte[8192];
			int len;
			while ((len = fis.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			fis.close();
			out.close();
			int code = conn.getResponseCode();
			// A non-200 status skips the body, returns a message with the code and leaves
			// mResponseCode at its previous value.
			if (code == HttpURLConnection.HTTP_OK) {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						conn.getInputStream(), "UTF-8"));
				StringBuffer body = new StringBuffer();
				String line;
				while ((line = in.readLine()) != null) {
					body.append(line);
				}
				in.close();
				UserJson userJson = new UserJson();
				mResponseCode = userJson.parseResponseCode(body.toString());
				resultMsg = userJson.parseResultMessage(body.toString());
			} else {
				resultMsg = "连接服务器失败,错误码为：" + code;
			}
			conn.disconnect();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			resultMsg = "文件不存在";
		} catch (Exception e) {
			CommonUtils.log("e", "UserInfoApi-->uploadPhoto", "异常");
			e.printStackTrace();
			resultMsg = HTTP_CONNECT_EXCEPTION;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return resultMsg;
	}

	/**
	 * Used by the JSON calls whose result is a plain message rather than a user list.
	 */
	private String sendJson(String method, String url, String data) {
		String[] respone = mAndroidHttp.httpConnection(method, url, data);
		if (respone == null) {
			return HTTP_CONNECT_EXCEPTION;
		}
		if (!respone[0].equals("200")) {
			return "连接服务器失败,错误码为：" + respone[0];
		}
		UserJson userJson = new UserJson();
		mResponseCode = userJson.parseResponseCode(respone[1]);
		return userJson.parseResultMessage(respone[1]);
	}

	/**
	 * Clears first, so a failed request leaves mUsers empty. Example: a 500 status returns the
	 * connection-failed message ending in 500.
	 */
	private String parseUsers(String[] respone) {
		mUsers.clear();
		if (respone == null) {
			return HTTP_CONNECT_EXCEPTION;
		}
		if (!respone[0].equals("200")) {
			return "连接服务器失败,错误码为：" + respone[0];
		}
		UserJson userJson = new UserJson();
		mResponseCode = userJson.parseResponseCode(respone[1]);
		return userJson.parseUsers(mUsers, respone[1]);
	}
}
