/*
 * Covers the message endpoints under the user's remote id: a paged inbox listing, a paged chat
 * history with one user, sending into that chat, and deleting either by user or by single message
 * id. Every online call clears the shared messages list before its request, so the list holds only
 * what the latest call parsed. Each method returns a message string rather than throwing; the
 * list, next-page flag and server response code stay in fields for the getters.
 */
package com.lanvolia.android.zhiku.api;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.json.MessageJson;
import com.lanvolia.android.zhiku.model.MessageBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MessageApi extends BaseApi {

	/**
	 * Has no leading slash, so each URL inserts "/" between the remote id and this segment.
	 */
	private final String mController = "message";

	private List<MessageBean> messages = new ArrayList<MessageBean>();
	/**
	 * Starts true so more pages are assumed until told otherwise; only getMessages updates it,
	 * from the parser's second return value.
	 */
	private boolean mHasNextPage = true;
	private int mResponseCode = 200;

	public MessageApi() {
		super();
	}

	public List<MessageBean> getMessageBeans() {
		return messages;
	}

	public String getMessages(String oderId, String iterantDataIds) {
		String rs;
		if (ListenNetState.haveInternet()) {
			StringBuffer url = new StringBuffer(ConstData.GENERAL_URL).append(
					mUserBean.getRemoteId()).append("/").append(mController);

			// order_id and ids are URL-encoded here, unlike the chat methods, which append orderId
			// as given; e.g. ids "3,7" goes out as 3%2C7.
			url.append("?order_id=").append(URLEncoder.encode(oderId));
			url.append("&page_size=").append(10);
			url.append("&ids=").append(URLEncoder.encode(iterantDataIds));

			messages.clear();

			MessageJson json = new MessageJson();

			String[] respone = mAndroidHttp.httpConnection("GET",
					url.toString(), null);

			if (respone != null) {
				if (respone[0].equals("200")) {
					mResponseCode = json.parseResponseCode(respone[1]);
					Object[] o = json.parseMessages(messages, respone[1]);
					mHasNextPage = (Boolean) o[1];
					rs = (String) o[0];
				} else {
					rs = "连接服务器失败,错误码为：" + respone[0];
				}
			} else {
				rs = "连接服务器失败";
			}

		} else {
			rs = "网络连接失败，请检查网络设置";
		}
		return rs;
	}

	public String getChatMessages(int userId, String orderId, int type) {
		String rs;
		if (ListenNetState.haveInternet()) {
			StringBuffer url = new StringBuffer(ConstData.GENERAL_URL).append(
					mUserBean.getRemoteId()).append("/").append(mController);

			url.append("/user/").append(userId);
			// Builds .../message/user/{userId}?order_id=...&page_size=10&type=...;
			// parseChatMessages returns only a message, so mHasNextPage keeps its last value.
			url.append("?order_id=").append(orderId);
			url.append("&page_size=").append(10);
			url.append("&type=").append(type);

			messages.clear();

			MessageJson json = new MessageJson();

			String[] respone = mAndroidHttp.httpConnection("GET",
					url.toString(), null);

			if (respone != null) {
				if (respone[0].equals("200")) {
					mResponseCode = json.parseResponseCode(respone[1]);
					rs = json.parseChatMessages(messages, respone[1]);
				} else {
					rs = "连接服务器失败,错误码为：" + respone[0];
				}
			} else {
				rs = "连接服务器失败";
			}
		} else {
			rs = "网络连接失败，请检查网络设置";
		}
		return rs;
	}

	public String sendMessage(int userId, String content, String fileIds,
			String folderIds, String orderId, String sendTag) {
		String rs;
		if (ListenNetState.haveInternet()) {
			StringBuffer url = new StringBuffer(ConstData.GENERAL_URL).append(
					mUserBean.getRemoteId()).append("/").append(mController);

			// Same user path as getChatMessages but without the type parameter, so the reply to a
			// send is a chat page for that user.
			url.append("/user/").append(userId).append("?order_id=")
					.append(orderId);
			url.append("&page_size=").append(10);

			messages.clear();

			MessageJson json = new MessageJson();

			// MessageJson builds the POST body from content, file and folder ids and sendTag; the
			// reply is parsed as chat messages, refilling messages.
			String post = json.sendMessage(content, fileIds, folderIds, sendTag);

			String[] respone = mAndroidHttp.httpConnection("POST",
					url.toString(), post);

			if (respone != null) {
				if (respone[0].equals("200")) {
					mResponseCode = json.parseResponseCode(respone[1]);
					rs = json.parseChatMessages(messages, respone[1]);
				} else {
					rs = "连接服务器失败,错误码为：" + respone[0];
				}
			} else {
				rs = "连接服务器失败";
			}
		} else {
			rs = "网络连接失败，请检查网络设置";
		}
		return rs;
	}

	public String deleteMessages(int userId) {
		String rs;
		if (ListenNetState.haveInternet()) {
			StringBuffer url = new StringBuffer(ConstData.GENERAL_URL).append(
					mUserBean.getRemoteId()).append("/").append(mController);

			url.append("/user/").append(userId);

			messages.clear();

			MessageJson json = new MessageJson();

			String[] respone = mAndroidHttp.httpConnection("DELETE",
					url.toString(), null);

			if (respone != null) {
				// Logs the raw body of any response, including non-200 ones, before it is
				// interpreted.
				CommonUtils.log("i", "respone", respone[1]);
			}

			if (respone != null) {
				if (respone[0].equals("200")) {
					mResponseCode = json.parseResponseCode(respone[1]);
					rs = json.parseResultMessage(respone[1]);
				} else {
					rs = "连接服务器失败,错误码为：" + respone[0];
				}
			} else {
				rs = "连接服务器失败";
			}

		} else {
			rs = "网络连接失败，请检查网络设置";
		}
		return rs;
	}

	public String deleteChatMessage(String messageId) {
		String rs;
		if (ListenNetState.haveInternet()) {
			StringBuffer url = new StringBuffer(ConstData.GENERAL_URL).append(
					mUserBean.getRemoteId()).append("/").append(mController);

			// Targets .../message/{messageId}, whereas deleteMessages targets
			// .../message/user/{userId}.
			url.append("/").append(messageId);

			messages.clear();

			MessageJson json = new MessageJson();

			String[] respone = mAndroidHttp.httpConnection("DELETE",
					url.toString(), null);

			if (respone != null) {
				CommonUtils.log("i", "respone", respone[1]);
			}

			if (respone != null) {
				if (respone[0].equals("200")) {
					mResponseCode = json.parseResponseCode(respone[1]);
					rs = json.parseResultMessage(respone[1]);
				} else {
					rs = "连接服务器失败,错误码为：" + respone[0];
				}
			} else {
				rs = "连接服务器失败";
			}

		} else {
			rs = "网络连接失败，请检查网络设置";
		}
		return rs;
	}

	public boolean isHasNextPage() {
		return mHasNextPage;
	}

	public int getResponseCode() {
		return mResponseCode;
	}
}
