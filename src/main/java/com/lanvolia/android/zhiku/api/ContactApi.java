/*
 * Wraps the server's contact endpoints. Each request method builds a URL from
 * ConstData.GENERAL_URL, the remote id of the inherited mUserBean and "/contact", sends it through
 * mAndroidHttp, and passes a 200 body to ContactJson. Results are not returned directly: they are
 * parsed into this instance's contactsBean list, its userBean or the inherited mUserBean. The
 * method itself returns a message string, which is a fixed Chinese error text on network or HTTP
 * failure and otherwise whatever the parser returns. Callers read getContactsBean, getUserBean,
 * hasNextPage and getResponseCode after a request finishes, and these reflect only the calls that
 * last wrote them.
 */
package com.lanvolia.android.zhiku.api;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.json.ContactJson;
import com.lanvolia.android.zhiku.json.FriendJson;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.service.ListenNetState;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ContactApi extends BaseApi {

	/**
	 * 记录所选择设置类型的值
	 */
	public static int mSettingType = 0;

	/**
	 * Starts at 200 and is overwritten only when an HTTP 200 body is parsed, so after a network or
	 * HTTP failure it still holds the code from the previous successful parse.
	 */
	private int mResponseCode = 200;
	/**
	 * "/contact"专用标识
	 */
	private final String mController = "/contact";
	/**
	 * Shared by getContacts, searchContacts and getContactsSettingList. The first two clear it
	 * before parsing; the settings list does not, so its results are added on top of what the list
	 * already holds unless the parser clears it.
	 */
	private List<ContactsBean> contactsBean = new ArrayList<ContactsBean>();
	private UserBean userBean = new UserBean();
	/**
	 * Set only by searchContacts and getContactsSettingList, from the second element of the
	 * parser's result; getContacts leaves it as it was.
	 */
	private boolean mHasNext = true;

	public int getResponseCode() {
		return mResponseCode;
	}

	/**
	 * 获取组织结构或好友列表
	 *
	 * @param rootId
	 *            组织id
	 * @param type
	 *            协议类型
	 */
	public String getContacts(int rootId, int type) {
		String resultMsg = null;
		// For example, rootId 5 and type 1 give GENERAL_URL + remoteId +
		// "/contact?org_id=5&type=1".
		String url = ConstData.GENERAL_URL + mUserBean.getRemoteId()
				+ mController + "?org_id=" + rootId + "&type=" + type;
		// The request goes out before connectivity is checked, and the check only decides which
		// message is returned; respone[0] is the HTTP status as a string and respone[1] the body.
		String[] respone = mAndroidHttp.httpConnection("GET", url, null);
		contactsBean.clear();
		if (ListenNetState.haveInternet()) {
			if (respone != null) {
				if (respone[0].equals("200")) {
					ContactJson co = new ContactJson();
					mResponseCode = co.parseResponseCode(respone[1]);
					// Type 2 is parsed as a settings list, and only the message element of the
					// parser's result is kept, so hasNextPage is not updated here.
					if (type == 2) {
						Object[] parseRs = co.parseContactsSetting(contactsBean,
								respone[1]);
						resultMsg = (String) parseRs[0];
					} else {
						resultMsg = co.parseContacts(contactsBean,
								respone[1], rootId);
					}
				} else {
					// The status string is appended as is, so a 404 reply yields the failure text
					// ending in 404.
					resultMsg = "连接服务器失败,错误码为：" + respone[0];
				}
			} else {
				resultMsg = "连接服务器失败";
			}
		} else {
			resultMsg = "网络连接失败，请检查网络设置";
		}
		return resultMsg;
	}

	/**
	 * 搜索联系人
	 *
	 * @param key
	 *            关键字
	 */
	public String searchContacts(String key, String lastId) {
		String resultMsg = null;
		if (ListenNetState.haveInternet()) {
			try {
				// If encoding throws, the key is sent unencoded.
				key = URLEncoder.encode(key, "utf-8");
			} catch (Exception e) {
			}
			String url = ConstData.GENERAL_URL + mUserBean.getRemoteId()
					+ mController + "/search?key=" + key + "&order_id="
					+ lastId + "&page_size=" + 10;
			String[] respone = mAndroidHttp.httpConnection("GET", url, null);
			contactsBean.clear();
			if (respone != null) {
				if (respone[0].equals("200")) {
					ContactJson co = new ContactJson();
					mResponseCode = co.parseResponseCode(respone[1]);
					Object[] parseRs = co.parseContacts(contactsBean, respone[1]);
					// Element 1 of the parser's array is the has-next-page flag and element 0 is
					// the message.
					mHasNext = (Boolean) parseRs[1];
					resultMsg = (String) parseRs[0];
				} else {
					resultMsg = "连接服务器失败,错误码为：" + respone[0];
				}
			} else {
				resultMsg = "连接服务器失败";
			}
		} else {
			resultMsg = "网络连接失败，请检查网络设置";
		}
		return resultMsg;
	}

	/**
	 * 获取联系人详细信息
	 */
	public String getContactInfo(int uId, boolean isHuman) {
		String resultMsg = null;
		if (ListenNetState.haveInternet()) {
			// Set before the request, so the bean carries the requested id and flag even if the
			// request fails.
			userBean.setRemoteId(uId);
			userBean.setFriend(isHuman);
			String url = ConstData.GENERAL_URL + mUserBean.getRemoteId()
					+ mController + "/" + uId;
			String[] response = mAndroidHttp.httpConnection("GET", url, null);
			if (response != null) {
				if (response[0].equals("200")) {
					ContactJson contactsJson = new ContactJson();
					mResponseCode = contactsJson.parseResponseCode(response[1]);
					resultMsg = contactsJson.parseUserInfo(userBean,
							response[1]);
				} else {
					resultMsg = "连接服务器失败,错误码为：" + response[0];
				}
			} else {
				resultMsg = "连接服务器失败";
			}
		} else {
			resultMsg = "网络连接失败，请检查网络设置";
		}
		return resultMsg;
	}

	/**
	 * 获取自己的信息
	 *
	 * @return String 返回错误提示信息，未运行此方法说明不是错误提示
	 */
	public String getUserInfo() {
		String resultMsg = null;
		if (ListenNetState.haveInternet()) {
			String url = ConstData.GENERAL_URL + mUserBean.getRemoteId()
					+ mController + "/" + mUserBean.getRemoteId();
			String[] response = mAndroidHttp.httpConnection("GET", url, null);
			if (response != null) {
				if (response[0].equals("200")) {
					ContactJson contactsJson = new ContactJson();
					mResponseCode = contactsJson.parseResponseCode(response[1]);
					// Parses into the inherited mUserBean rather than userBean, so getUserBean
					// does not expose this result.
					resultMsg = contactsJson.parseUserInfo(mUserBean,
							response[1]);
				} else {
					resultMsg = "连接服务器失败,错误码为：" + response[0];
				}
			} else {
				resultMsg = "连接服务器失败";
			}
		} else {
			resultMsg = "网络连接失败，请检查网络设置";
		}
		return resultMsg;
	}

	/**
	 * 修改联系人设置类型
	 *
	 * @param settingType
	 *            设置类型
	 * @param contactsSettings
	 *            类型与设置的行为关系集合
	 * @return String 返回错误提示信息，未运行此方法说明不是错误提示
	 */
	public String updateContactSettingType(int settingType,
			String contactsSettings) {
		String resultMsg = null;
		if (ListenNetState.haveInternet()) {
			String url = ConstData.GENERAL_URL + mUserBean.getRemoteId()
					+ mController + "/config?type=" + settingType;
			ContactJson cj = new ContactJson();
			String params = contactsSettings;
			String[] respone = mAndroidHttp.httpConnection("PUT", url, params);
			if (respone != null) {
				if (respone[0].equals("200")) {
					mResponseCode = cj.parseResponseCode(respone[1]);
					resultMsg = cj.parseResultMessage(respone[1]);
				} else {
					resultMsg = "连接服务器失败,错误码为：" + respone[0];
				}
			} else {
				resultMsg = "连接服务器失败";
			}
		} else {
			resultMsg = "网络连接失败，请检查网络设置";
		}
		return resultMsg;
	}

	/**
	 * 获取关系设置类型
	 *
	 * @return String 联系人设置类型
	 */
	public String getContactsSettingType() {
		String resultMsg = null;
		if (ListenNetState.haveInternet()) {
			String url = ConstData.GENERAL_URL
					+ mUserBean.getRemoteId()
					+ mController + "/setting/" + mUserBean.getRemoteId();
			String[] respone = mAndroidHttp.httpConnection("GET", url, null);
			if (respone != null) {
				if (respone[0].equals("200")) {
					ContactJson cj = new ContactJson();
					mResponseCode = cj.parseResponseCode(respone[1]);
					resultMsg = cj.parseSetingType(respone[1]);
				} else {
					resultMsg = "连接服务器失败,错误码为：" + respone[0];
				}
			} else {
				resultMsg = "连接服务器失败";
			}
		} else {
			resultMsg = "网络连接失败，请检查网络设置";
		}
		return resultMsg;
	}

	/**
	 * 获取联系人关系列表
	 *
	 * @param type
	 *            ：设置类型
	 * @param orderId
	 *            ：记录页面最后一条记录排序用的id
	 * @return String 返回错误提示信息，未运行此方法说明不是错误提示
	 */
	public String getContactsSettingList(int type, int orderId) {
		String resultMsg = null;
		if (ListenNetState.haveInternet()) {
			String url = ConstData.GENERAL_URL
					+ mUserBean.getRemoteId()
					+ mController + "/setting/" + mUserBean.getRemoteId()
					+ "/list?type=" + type + "&order_id=" + orderId
					+ "&page_size=" + 10;
			String[] respone = mAndroidHttp.httpConnection("GET", url, null);
			if (respone != null) {
				if (respone[0].equals("200")) {
					ContactJson cj = new ContactJson();
					mResponseCode = cj.parseResponseCode(respone[1]);
					// This fills the same list that getContacts and searchContacts use, but it is
					// not cleared first.
					Object[] rs = cj.parseContactsSetting(contactsBean,
							respone[1]);
					mHasNext = (Boolean) rs[1];
					resultMsg = (String) rs[0];
				} else {
					resultMsg = "连接服务器失败,错误码为：" + respone[0];
				}
			} else {
				resultMsg = "连接服务器失败";
			}
		} else {
			resultMsg = "网络连接失败，请检查网络设置";
		}
		return resultMsg;
	}

	/**
	 * 删除对某对象的设置
	 *
	 * @param objUserId
	 *            对象id
	 * @param type
	 *            设置类型
	 * @return String 返回错误提示信息，未运行此方法说明不是错误提示
	 */
	public String deleteAuth(String objUserId, int type) {
		String resultMsg = null;
		if (ListenNetState.haveInternet()) {
			String url = ConstData.GENERAL_URL
					+ mUserBean.getRemoteId()
					+ mController + "/config/" + objUserId + "?type=" + type;
			String[] respone = mAndroidHttp.httpConnection("DELETE", url, null);
			if (respone != null) {
				if (respone[0].equals("200")) {
					FriendJson fj = new FriendJson();
					// The reply is parsed with FriendJson rather than ContactJson.
					mResponseCode = fj.parseResponseCode(respone[1]);
					resultMsg = fj.parseResultMessage(respone[1]);
				} else {
					resultMsg = "连接服务器失败,错误码为：" + respone[0];
				}
			} else {
				resultMsg = "连接服务器失败";
			}
		} else {
			resultMsg = "网络连接失败，请检查网络设置";
		}
		return resultMsg;
	}

	/**
	 * 获得组织结构或好友列表
	 *
	 * @return 组织结构或好友列表
	 */
	public List<ContactsBean> getContactsBean() {
		return contactsBean;
	}

	/**
	 * 获得个人信息
	 *
	 * @return 个人信息
	 */
	public UserBean getUserBean() {
		return userBean;
	}

	/**
	 * 获得当前设置中选择的类型
	 *
	 * @return 设置类型
	 */
	public int getSettingType() {
		return mSettingType;
	}

	public boolean hasNextPage() {
		return mHasNext;
	}
}
