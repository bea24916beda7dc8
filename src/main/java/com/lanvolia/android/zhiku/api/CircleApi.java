/*
 * Wraps the server's "circle" REST endpoints: listing and searching circles, applying to create or
 * join one, updating or leaving it, managing members and invitations, and managing folders and
 * files inside a circle. Each request method builds a URL from ConstData.GENERAL_URL, the current
 * user's remote id and the controller segment, sends it through the inherited mAndroidHttp helper,
 * and returns a message string for display. A JSON helper (CircleJson, ContactJson or
 * FolderAndFileJson) builds the request body and parses the reply. Parsed data lands in instance
 * fields that callers read through the getters after the request method returns, so read them only
 * after that call and on the same instance.
 */
package com.lanvolia.android.zhiku.api;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.json.CircleJson;
import com.lanvolia.android.zhiku.json.ContactJson;
import com.lanvolia.android.zhiku.json.FolderAndFileJson;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.CircleBean;
import com.lanvolia.android.zhiku.model.FolderBean;
import com.lanvolia.android.zhiku.model.PermissionBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class CircleApi extends BaseApi {
	/**
	 * Path segment placed after the user id in every URL; it is set once in the constructor and
	 * read by all request methods.
	 */
	private final String mController;
	/**
	 * Filled in place by getCircles and searchCircle. getCircleList returns this same object, so a
	 * later request clears any list a caller already holds.
	 */
	private List<CircleBean> mList;
	private List<BaseMyBoxBean> mBox;
	private FolderBean mFolder;
	private List<PermissionBean> mPermissionList;
	/**
	 * Paging flag taken from the second element that parseCircles returns. It starts true so a
	 * first page is always requested, and failed requests leave it as it was.
	 */
	private Boolean mHasNext;
	/**
	 * Starts at 200 and changes only when a 200 reply is parsed. After a network or HTTP failure
	 * it still holds the code from the previous successful call.
	 */
	private int mResponseCode;

	public int getResponseCode() {
		return mResponseCode;
	}

	/**
	 * Sets every field to a usable default so the getters return empty lists, a null folder, true
	 * and 200 before any request has run.
	 */
	public CircleApi() {
		mController = "circle";
		mList = new ArrayList<CircleBean>();
		mBox = new ArrayList<BaseMyBoxBean>();
		mFolder = null;
		mPermissionList = new ArrayList<PermissionBean>();
		mHasNext = true;
		mResponseCode = 200;
	}

	public List<CircleBean> getCircleList() {
		return mList;
	}

	public List<BaseMyBoxBean> getFileList() {
		return mBox;
	}

	public List<PermissionBean> getParentPermissions() {
		return mPermissionList;
	}

	/**
	 * Lists circles of the given type, e.g. type 2 requests GENERAL_URL + remoteId +
	 * "/circle?type=2". The parser fills mList and returns the message and the paging flag.
	 */
	public String getCircles(int type) {
		String result = "";
		// Without a connection, no request is sent and the fixed network-failure message is
		// returned. mList and mResponseCode are left untouched.
		if (ListenNetState.haveInternet()) {
			String urlString = ConstData.GENERAL_URL + mUserBean.getRemoteId()
					+ "/" + mController + "?"
					+ "type="
					+ type;
			// res[0] holds the HTTP status as text and res[1] the body; a null array means the
			// request produced no response.
			String[] res = mAndroidHttp.httpConnection("GET", urlString, null);
			// Cleared before res is checked, so after a null or non-200 reply the list is empty
			// rather than stale.
			mList.clear();

			if (res != null) {
				// Only a literal "200" status is parsed. Any other status is turned into a fixed
				// message followed by that status, e.g. "404".
				if (res[0].equals("200")) {
					CircleJson circleJson = new CircleJson();
					// The same body is parsed twice, first for the server's own code and then for
					// the list, which is why mResponseCode can differ from the HTTP status.
					mResponseCode = circleJson.parseResponseCode(res[1]);
					// parseCircles returns a two-element array: index 0 is the message string and
					// index 1 the Boolean paging flag. Both casts below depend on that order.
					Object[] obj = circleJson.parseCircles(mList, res[1], type);
					mHasNext = (Boolean) obj[1];
					result = (String) obj[0];
				} else {
					// Connectfail
					result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25,\u9519\u8bef\u7801\u4e3a\uff1a" + res[0];
				}
			} else {
				// A null response array gets the same connection-failure text as the non-200
				// branch, without a status suffix.
				result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25";
			}
		} else {
			result = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e";
		}
		return result;
	}

	/**
	 * Applies to create a circle with a POST to GENERAL_URL + remoteId + "/circle". The reply is
	 * parsed with ContactJson rather than CircleJson, so its message format must match what that
	 * parser expects.
	 */
	public String circleApply(String circleName, String description,
			String reason, int dsn) {
		String result = "";
		if (ListenNetState.haveInternet()) {
			String urlString = ConstData.GENERAL_URL + mUserBean.getRemoteId()
					+ "/" + mController;
			CircleJson json = new CircleJson();
			String jString = json.circleApplyJson(circleName, description,
					reason, dsn);
			// 发送请求及接收
			String[] res = mAndroidHttp.httpConnection("POST", urlString,
					jString);

			if (res != null) {
				if (res[0].equals("200")) {
					ContactJson contactsJson = new ContactJson();
					mResponseCode = contactsJson.parseResponseCode(res[1]);
					// 解析收到的JSON
					result = contactsJson.parseResultMessage(res[1]);
				} else {
					// Connectfail
					result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25,\u9519\u8bef\u7801\u4e3a\uff1a" + res[0];
				}
			} else {
				result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25";
			}
		} else {
			result = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e";
		}
		return result;
	}

	/**
	 * Renames or re-describes an existing circle with a PUT to the circle's own URL, reusing the
	 * create-application body builder.
	 */
	public String updateCircle(String circleId, String circleName,
			String description) {
		String result = "";
		if (ListenNetState.haveInternet()) {
			String urlString = ConstData.GENERAL_URL + mUserBean.getRemoteId()
					+ "/" + mController + "/" + circleId;
			CircleJson json = new CircleJson();
			// Passing null for the reason and 1 for the last argument makes this body differ from
			// circleApply only in those two fields.
			String jString = json.circleApplyJson(circleName, description,
					null, 1);
			// 发送请求及接收
			String[] res = mAndroidHttp.httpConnection("PUT", urlString,
					jString);

			if (res != null) {
				if (res[0].equals("200")) {
					ContactJson contactsJson = new ContactJson();
					mResponseCode = contactsJson.parseResponseCode(res[1]);
					// 解析收到的JSON
					result = contactsJson.parseResultMessage(res[1]);
				} else {
					// Connectfail
					result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25,\u9519\u8bef\u7801\u4e3a\uff1a" + res[0];
				}
			} else {
				result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25";
			}
		} else {
			result = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e";
		}
		return result;
	}

	// 申请加入群
	public String applyJoinCircle(String circleId, String description) {
		// Posts to the same circle URL that updateCircle PUTs to and exitCircle DELETEs; only the
		// HTTP verb tells the server which action is meant. The description travels in the reason
		// slot of the body, with name and description null.
		String result = "";
		if (ListenNetState.haveInternet()) {
			String urlString = ConstData.GENERAL_URL + mUserBean.getRemoteId()
					+ "/" + mController + "/" + circleId;
			CircleJson json = new CircleJson();
			String jString = json.circleApplyJson(null, null, description, 1);
			// 发送请求及接收
			String[] res = mAndroidHttp.httpConnection("POST", urlString,
					jString);

			if (res != null) {
				if (res[0].equals("200")) {
					ContactJson contactsJson = new ContactJson();
					mResponseCode = contactsJson.parseResponseCode(res[1]);
					// 解析收到的JSON
					result = contactsJson.parseResultMessage(res[1]);
				} else {
					// Connectfail
					result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25,\u9519\u8bef\u7801\u4e3a\uff1a" + res[0];
				}
			} else {
				result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25";
			}
		} else {
			result = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e";
		}
		return result;
	}

	/**
	 * The single-argument URLEncoder.encode is deprecated because it uses the platform default
	 * charset, hence the suppression. Only the keyword is encoded; orderId is inserted as given.
	 */
	@SuppressWarnings("deprecation")
	public String searchCircle(String keyWord, String orderId) {
		String result = "";
		if (ListenNetState.haveInternet()) {
			// Pages through results ten at a time, with orderId marking where the next page
			// starts. For keyWord "a b" and orderId "0" the query is
			// "search?key=a+b&order_id=0&page_size=10".
			String urlString = ConstData.GENERAL_URL + mUserBean.getRemoteId()
					+ "/" + mController
					+ "/search?key=" + URLEncoder.encode(keyWord)
					+ "&order_id=" + orderId
					+ "&page_size=" + 10;
			// 发送请求及接收
			String[] res = mAndroidHttp.httpConnection("GET", urlString, null);
			mList.clear();

			if (res != null) {
				if (res[0].equals("200")) {
					CircleJson circleJson = new CircleJson();
					mResponseCode = circleJson.parseResponseCode(res[1]);
					// Type 0 is passed to the parser because a search spans all types. Results
					// replace mList just as in getCircles.
					Object[] obj = circleJson.parseCircles(mList, res[1], 0);
					mHasNext = (Boolean) obj[1];
					result = (String) obj[0];
				} else {
					// Connectfail
					result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25,\u9519\u8bef\u7801\u4e3a\uff1a" + res[0];
				}
			} else {
				result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25";
			}
		} else {
			result = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e";
		}
		return result;
	}

	/**
	 * Creates a folder under parentFolderId in the given circle. The same CircleJson instance
	 * builds the body and parses the reply.
	 */
	public String addFolder(String circleId, String folderName,
			String parentFolderId) {
		String result = "";
		if (ListenNetState.haveInternet()) {
			String urlString = ConstData.GENERAL_URL + mUserBean.getRemoteId()
					+ "/" + mController + "/" + circleId + "/folder";
			CircleJson json = new CircleJson();
			String jString = json.circleFolder(folderName, parentFolderId);
			// 发送请求及接收
			String[] res = mAndroidHttp.httpConnection("POST", urlString,
					jString);

			if (res != null) {
				if (res[0].equals("200")) {
					// The bean is created only for a 200 reply. After any failure getFolder
					// returns the previous folder, or null if none was ever created.
					mFolder = new FolderBean();
					mResponseCode = json.parseResponseCode(res[1]);
					// This parseResultMessage overload fills mFolder from the reply as well as
					// returning the message text.
					result = json.parseResultMessage(mFolder, res[1]);
				} else {
					// Connectfail
					result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25,\u9519\u8bef\u7801\u4e3a\uff1a" + res[0];
				}
			} else {
				result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25";
			}
		} else {
			result = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e";
		}
		return result;
	}

	/**
	 * Leaves the circle with a DELETE on the circle's own URL, so no body is sent.
	 */
	public String exitCircle(String circleId) {
		String result = "";
		if (ListenNetState.haveInternet()) {
			String urlString = ConstData.GENERAL_URL + mUserBean.getRemoteId()
					+ "/" + mController + "/" + circleId;
			// 发送请求及接收
			String[] res = mAndroidHttp.httpConnection("DELETE", urlString,
					null);

			if (res != null) {
				if (res[0].equals("200")) {
					CircleJson circleJson = new CircleJson();
					mResponseCode = circleJson.parseResponseCode(res[1]);
					// 解析收到的JSON
					result = circleJson.parseResultMessage(res[1]);
				} else {
					// Connectfail
					result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25,\u9519\u8bef\u7801\u4e3a\uff1a" + res[0];
				}
			} else {
				result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25";
			}
		} else {
			result = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e";
		}
		return result;
	}

	/**
	 * Removes a member with a DELETE on ".../circle/{circleId}/member/{userId}"; setMemberInCircle
	 * uses the same URL with PUT.
	 */
	public String deleteMember(String circleId, int userId) {
		String result = "";
		if (ListenNetState.haveInternet()) {
			String urlString = ConstData.GENERAL_URL + mUserBean.getRemoteId()
					+ "/" + mController + "/" + circleId + "/member/" + userId;
			// 发送请求及接收
			String[] res = mAndroidHttp.httpConnection("DELETE", urlString,
					null);
			if (res != null) {
				if (res[0].equals("200")) {
					CircleJson json = new CircleJson();
					mResponseCode = json.parseResponseCode(res[1]);
					result = json.parseResultMessage(res[1]);
				} else {
					// Connectfail
					result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25,\u9519\u8bef\u7801\u4e3a\uff1a" + res[0];
				}
			} else {
				result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25";
			}
		} else {
			result = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e";
		}
		return result;
	}

	/**
	 * Renames or moves a folder with a PUT. The applyOld value is passed unchanged into the body
	 * built by FolderAndFileJson, which also parses the reply.
	 */
	public String updateFolder(String circleId, String folderId,
			String name, String parentFolderId, int applyOld) {
		String result = "";
		if (ListenNetState.haveInternet()) {
			String urlString = ConstData.GENERAL_URL + mUserBean.getRemoteId()
					+ "/" + mController + "/" + circleId + "/folder/"
					+ folderId;
			FolderAndFileJson json = new FolderAndFileJson();
			String jString = json.addOrUpdateFolderJson(name, parentFolderId,
					applyOld);
			// 发送请求及接收
			String[] res = mAndroidHttp.httpConnection("PUT", urlString,
					jString);
			if (res != null) {
				if (res[0].equals("200")) {
					mResponseCode = json.parseResponseCode(res[1]);
					result = json.parseResultMessage(res[1]);
				} else {
					// Connectfail
					result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25,\u9519\u8bef\u7801\u4e3a\uff1a" + res[0];
				}
			} else {
				result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25";
			}
		} else {
			result = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e";
		}
		return result;
	}

	/**
	 * Deletes a folder with a DELETE on its URL. It is the only method here that logs, and it
	 * writes both the URL and the raw reply body.
	 */
	public String deleteFolder(String circleId, String folderId) {
		String result = "";
		if (ListenNetState.haveInternet()) {
			String urlString = ConstData.GENERAL_URL + mUserBean.getRemoteId()
					+ "/" + mController + "/" + circleId + "/folder/"
					+ folderId;
			CommonUtils.log("i", "url", urlString);
			// 发送请求及接收
			String[] res = mAndroidHttp.httpConnection("DELETE", urlString,
					null);
			// The guard avoids reading res[1] when no response came back; null is logged in that
			// case.
			CommonUtils.log("i", "url", res != null ? res[1] : null);
			if (res != null) {
				if (res[0].equals("200")) {
					CircleJson circleJson = new CircleJson();
					mResponseCode = circleJson.parseResponseCode(res[1]);
					// 解析收到的JSON
					result = circleJson.parseResultMessage(res[1]);
				} else {
					// Connectfail
					result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25,\u9519\u8bef\u7801\u4e3a\uff1a" + res[0];
				}
			} else {
				result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25";
			}
		} else {
			result = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e";
		}
		return result;
	}

	/**
	 * Works like updateFolder but targets ".../file/{fileId}". It builds its body with the folder
	 * builder, so files and folders share one body format.
	 */
	public String updateFile(String circleId, String fileId, String name,
			String parentFolderId, int applyOld) {
		String result = "";
		if (ListenNetState.haveInternet()) {
			String urlString = ConstData.GENERAL_URL + mUserBean.getRemoteId()
					+ "/" + mController + "/" + circleId + "/file/" + fileId;
			FolderAndFileJson json = new FolderAndFileJson();
			String jString = json.addOrUpdateFolderJson(name, parentFolderId,
					applyOld);
			// 发送请求及接收
			String[] res = mAndroidHttp.httpConnection("PUT", urlString,
					jString);
			if (res != null) {
				if (res[0].equals("200")) {
					mResponseCode = json.parseResponseCode(res[1]);
					result = json.parseResultMessage(res[1]);
				} else {
					// Connectfail
					result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25,\u9519\u8bef\u7801\u4e3a\uff1a" + res[0];
				}
			} else {
				result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25";
			}
		} else {
			result = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e";
		}
		return result;
	}

	/**
	 * Deletes a file; apart from the "/file/" path segment the flow matches deleteFolder, without
	 * the logging.
	 */
	public String deleteFile(String circleId, String fileId) {
		String result = "";
		if (ListenNetState.haveInternet()) {
			String urlString = ConstData.GENERAL_URL + mUserBean.getRemoteId()
					+ "/" + mController + "/" + circleId + "/file/" + fileId;
			// 发送请求及接收
			String[] res = mAndroidHttp.httpConnection("DELETE", urlString,
					null);
			if (res != null) {
				if (res[0].equals("200")) {
					CircleJson json = new CircleJson();
					mResponseCode = json.parseResponseCode(res[1]);
					result = json.parseResultMessage(res[1]);
				} else {
					// Connectfail
					result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25,\u9519\u8bef\u7801\u4e3a\uff1a" + res[0];
				}
			} else {
				result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25";
			}
		} else {
			result = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e";
		}
		return result;
	}

	/**
	 * Sends invitations with a POST to ".../invite". inviteIds is handed as one string to
	 * CircleJson.invite, which decides how several ids are encoded.
	 */
	public String inviteMembers(String inviteIds, String circleId) {
		String result = "";
		if (ListenNetState.haveInternet()) {
			String urlString = ConstData.GENERAL_URL + mUserBean.getRemoteId()
					+ "/" + mController + "/" + circleId + "/invite";
			CircleJson json = new CircleJson();
			String jString = json.invite(inviteIds);
			// 发送请求及接收
			String[] res = mAndroidHttp.httpConnection("POST", urlString,
					jString);

			if (res != null) {
				if (res[0].equals("200")) {
					mResponseCode = json.parseResponseCode(res[1]);
					result = json.parseResultMessage(res[1]);
				} else {
					// Connectfail
					result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25,\u9519\u8bef\u7801\u4e3a\uff1a" + res[0];
				}
			} else {
				result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25";
			}
		} else {
			result = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e";
		}
		return result;
	}

	/**
	 * Grants or removes admin rights for toUserId with a PUT on the member URL, with the flag
	 * carried in the body.
	 */
	public String setMemberInCircle(boolean isAdmin, String circleId,
			int toUserId) {
		String result = "";
		if (ListenNetState.haveInternet()) {
			String urlString = ConstData.GENERAL_URL + mUserBean.getRemoteId()
					+ "/" + mController + "/" + circleId + "/member/"
					+ toUserId;
			CircleJson json = new CircleJson();
			String jString = json.setAdmin(isAdmin);
			// 发送请求及接收
			String[] res = mAndroidHttp.httpConnection("PUT", urlString,
					jString);

			if (res != null) {
				if (res[0].equals("200")) {
					// Unlike the other request methods, this one does not parse the response code,
					// so getResponseCode still reports the previous call's value.
					result = json.parseResultMessage(res[1]);
				} else {
					// Connectfail
					result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25,\u9519\u8bef\u7801\u4e3a\uff1a" + res[0];
				}
			} else {
				result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25";
			}
		} else {
			result = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e";
		}
		return result;
	}

	/**
	 * Fetches one page of up to ten entries in a circle folder. getType and orderId go into the
	 * query unencoded; orderId marks where the page starts.
	 */
	public String getFsInFolder(String circleId, String folderId,
			int getType, String orderId) {
		String result = "";
		if (ListenNetState.haveInternet()) {
			String urlString = ConstData.GENERAL_URL + mUserBean.getRemoteId()
					+ "/" + mController + "/" + circleId + "/folder/" + folderId
					+ "?" + "get_type=" + getType + "&order_id=" + orderId
					+ "&page_size=" + 10;
			// 发送请求及接收
			String[] res = mAndroidHttp.httpConnection("GET", urlString, null);
			// Cleared in place before the reply is checked, so a caller holding the list from
			// getFileList sees it emptied even when the request fails.
			mBox.clear();
			// The permission list is replaced rather than cleared. A list obtained earlier from
			// getParentPermissions keeps its old contents, and callers must fetch the new one
			// again.
			mPermissionList = new ArrayList<PermissionBean>();
			if (res != null) {
				if (res[0].equals("200")) {
					CircleJson json = new CircleJson();
					mResponseCode = json.parseResponseCode(res[1]);
					// Folder id "-1" is kept in the URL but handed to the parser as "0". For
					// example, "/folder/-1" is requested and the entries are parsed with parent
					// "0", so the parsed items can carry a different parent id than the one
					// requested.
					result = json.parseFsByFolder(
							folderId.equals("-1") ? "0" : folderId, mBox,
							mPermissionList, res[1]);
				} else {
					// Connectfail
					result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25,\u9519\u8bef\u7801\u4e3a\uff1a" + res[0];
				}
			} else {
				result = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25";
			}
		} else {
			result = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e";
		}
		return result;
	}

	/**
	 * Returns the folder parsed by the last successful addFolder; it is null until then.
	 */
	public FolderBean getFolder() {
		return mFolder;
	}

	/**
	 * Returns the flag from the last successfully parsed getCircles or searchCircle reply. Before
	 * any such reply it is true, so callers should request the first page.
	 */
	public Boolean getHasNext() {
		return mHasNext;
	}
}
