/*
 * Converts between app model beans and the JSON text exchanged for tweets. It builds the request
 * body for posting a tweet and parses responses that list tweets, praising users, and attached
 * files and folders with their permissions, plus a count. The parsing methods fill lists supplied
 * by the caller and return arrays led by a message. The message is "success" when parseResult
 * accepts the response, the parseMessage text when it does not, or a fixed parse-error string.
 * parseTweet calls itself for a nested root tweet.
 */
package com.lanvolia.android.zhiku.json;

import android.text.Html;

import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FolderBean;
import com.lanvolia.android.zhiku.model.PermissionBean;
import com.lanvolia.android.zhiku.model.TweetBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.URLDecoderUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动态
 * 
 */
public class TweetJson extends BaseJson {

	/**
	 * Each argument goes under a fixed key. With org.json, putting a null String removes the key,
	 * so null ids are left out of the body. If a put throws, the trace is printed and null is
	 * returned instead of JSON.
	 */
	public String addTweetJson(int type, String circleId, String rootId,
			String content, String myBoxFileIds, String myBoxFolderIds,
			String fileIds, String folderIds) {
		JSONObject jsonObject = new JSONObject();
		String jsonStr = null;
		try {
			jsonObject.put("circle_id", circleId);
			jsonObject.put("type", type);
			jsonObject.put("root_tweet_id", rootId);
			jsonObject.put("content", content);

			jsonObject.put("file_ids", fileIds);
			jsonObject.put("folder_ids", folderIds);
			jsonObject.put("my_box_file_ids", myBoxFileIds);
			jsonObject.put("my_box_folder_ids", myBoxFolderIds);

			jsonStr = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonStr;
	}

	/**
	 * On the normal path the result is {message, Boolean hasNext, Integer share count}. The
	 * fallback path returns only two elements, so callers must check the length before reading
	 * index 2. tweetList is replaced, but praiseUsers is only appended to.
	 */
	public Object[] getTweetsJson(List<TweetBean> tweetList,
			List<UserBean> praiseUsers, String json) {
		JSONObject jsonObject = null;
		String message = "";
		boolean hasNext = false;
		int resaveNum = 0;
		try {
			jsonObject = new JSONObject(json);
			// Clearing happens before the result check, so a rejected response leaves the tweet
			// list empty.
			tweetList.clear();
			if (parseResult(jsonObject)) {
				// 默認false
				hasNext = jsonObject.optBoolean("has_next_page");
				// Missing keys give false and 0 through the opt getters.
				resaveNum = jsonObject.optInt("share_num");
				parsePraiseUsers(jsonObject, praiseUsers);
				JSONArray jsonArray = jsonObject.optJSONArray("tweets");
				if (jsonArray != null) {
					int length = jsonArray.length();
					for (int i = 0; i < length; i++) {
						// getJSONObject throws when an entry is not an object, which sends control
						// to the fallback. By then hasNext and praiseUsers may already be set.
						TweetBean tweetBean = parseTweet(jsonArray
								.getJSONObject(i));
						tweetList.add(tweetBean);
					}
				}
				message = "success";// 操作成功
			} else {
				message = parseMessage(jsonObject);
			}
		} catch (JSONException e) {
			// Retries once on the filtered text. This pass reads only "tweets", so has_next_page,
			// share_num and praise_users are not re-read.
			json = jsonCharFilter(json);
			try {
				jsonObject = new JSONObject(json);
				tweetList.clear();
				if (parseResult(jsonObject)) {
					JSONArray jsonArray = jsonObject.optJSONArray("tweets");
					if (jsonArray != null) {
						int length = jsonArray.length();
						for (int i = 0; i < length; i++) {
							TweetBean tweetBean = parseTweet(jsonArray
									.getJSONObject(i));
							tweetList.add(tweetBean);
						}
					}
					message = "success";// 操作成功
				} else {
					message = parseMessage(jsonObject);
				}
			} catch (JSONException e2) {
				json = jsonCharFilter(json);
				message = "结果解析异常";
				e2.printStackTrace();
			}
			// the fallback path reports no share count
			return new Object[] { message, hasNext };
		}
		return new Object[] { message, hasNext, resaveNum };
	}

	/**
	 * Appends one user per entry without clearing the list. An entry that is not an object is
	 * skipped with a printed trace. A missing remote_id gives 0 and a missing user_name gives "".
	 */
	public void parsePraiseUsers(JSONObject jsonObject,
			List<UserBean> praiseUsers) {
		JSONArray jsonArray = jsonObject.optJSONArray("praise_users");
		if (jsonArray != null) {
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject2;
				try {
					jsonObject2 = jsonArray.getJSONObject(i);
					UserBean userBean = new UserBean();
					userBean.setRemoteId(jsonObject2.optInt("remote_id"));
					userBean.setName(jsonObject2.optString("user_name"));
					praiseUsers.add(userBean);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Every opt getter falls back to "", 0, 0L or false, so a sparse object still yields a fully
	 * set bean.
	 */
	private TweetBean parseTweet(JSONObject jsonObject) throws JSONException {
		TweetBean tweet = new TweetBean();
		tweet.setRemoteId(jsonObject.optString("id"));
		tweet.setCollectId(jsonObject.optString("collect_id"));
		tweet.setContent(jsonObject.optString("content"));
		tweet.setClientType(jsonObject.optInt("from_client"));

		tweet.setCircleId(jsonObject.optString("from_circle_id"));
		tweet.setCircleName(jsonObject.optString("from_circle_name"));
		tweet.setFromUserAccount(jsonObject.optString("from_user_account"));
		tweet.setFromUserId(jsonObject.optInt("from_user_id"));
		tweet.setFromUserIsFriend(jsonObject.optBoolean("from_user_is_friend"));
		tweet.setFromUserName(jsonObject.optString("from_user_name"));
		// The sign is URL-decoded and then parsed as HTML. Concatenating with "" turns the styled
		// result into plain text.
		tweet.setFromUserSign(""
				+ Html.fromHtml(URLDecoderUtil.decode(jsonObject
						.optString("from_user_sign"))));
		tweet.getPhotoBean()
				.setPhotoId(jsonObject.optString("from_user_photo"));

		tweet.setTime(jsonObject.optString("time"));
		tweet.setResFileId(jsonObject.optString("file_id"));
		tweet.setResFileSize(jsonObject.optLong("file_size"));
		tweet.setResFileExt(jsonObject.optString("file_ext"));
		tweet.setResFileName(jsonObject.optString("file_name"));
		tweet.setResFilePaasId(jsonObject.optString("file_paas_id"));
		tweet.setNote(jsonObject.optString("note"));
		tweet.setResFolderName(jsonObject.optString("folder_name"));
		tweet.setResFolderId(jsonObject.optString("folder_id"));
		tweet.setAccCount(jsonObject.optInt("attachments_count"));

		tweet.setFromCircleGrade(jsonObject.optInt("grade"));
		tweet.setFavorite(jsonObject.optBoolean("is_favorite"));
		tweet.setPraised(jsonObject.optBoolean("is_praised"));
		// Only exactly 1 marks the tweet deleted. For example, 2, 0 or a missing key all give
		// false.
		if (jsonObject.optInt("is_delete") == 1) {
			tweet.setDelete(true);
		} else {
			tweet.setDelete(false);
		}
		tweet.setRestoreNum(jsonObject.optInt("share_num"));
		tweet.setPraiseNum(jsonObject.optInt("praise_num"));

		// A forwarded tweet carries its source here, parsed by the same method. A nested
		// root_tweet inside it recurses again.
		JSONObject rootTweet = jsonObject.optJSONObject("root_tweet");
		if (rootTweet != null) {
			tweet.setSourceTweetBean(parseTweet(rootTweet));
		}
		// The bean always receives a list, which is empty when at_user_ids is absent or empty.
		List<UserBean> atUserList = new ArrayList<UserBean>();
		JSONArray arrArray = jsonObject.optJSONArray("at_user_ids");
		if (arrArray != null && arrArray.length() > 0) {
			for (int i = 0; i < arrArray.length(); i++) {
				JSONObject json = arrArray.optJSONObject(i);
				UserBean userBean = new UserBean();
				userBean.setRemoteId(json.optInt("remote_id"));
				userBean.setAccount(json.optString("account"));
				userBean.setName(json.optString("user_name"));
				atUserList.add(userBean);
			}
		}
		tweet.setAtUserList(atUserList);
		return tweet;
	}

	/**
	 * @return message, client_id
	 */
	public String[] getTweetInfoJson(List<BaseMyBoxBean> tweetInfoBeans,
			String json) {
		// Folders are appended before files, after anything already in tweetInfoBeans. If parsing
		// throws partway, beans added so far stay in the list and client_id stays "".
		JSONObject jsonObject = null;
		String message = "";
		String client_id = "";
		try {
			jsonObject = new JSONObject(json);
			if (parseResult(jsonObject)) {
				JSONArray folders_jsonArray = jsonObject
						.optJSONArray("folders");
				if (folders_jsonArray != null) {
					int length = folders_jsonArray.length();
					for (int i = 0; i < length; i++) {
						JSONObject jsonObject2 = folders_jsonArray
								.getJSONObject(i);
						// false selects the folder branch of parseTweetInfo, and true below
						// selects the file branch.
						tweetInfoBeans.add(parseTweetInfo(jsonObject2, false));
					}
				}
				JSONArray files_jsonArray = jsonObject.optJSONArray("files");
				if (files_jsonArray != null) {
					int length = files_jsonArray.length();
					for (int i = 0; i < length; i++) {
						JSONObject jsonObject2 = files_jsonArray
								.getJSONObject(i);
						tweetInfoBeans.add(parseTweetInfo(jsonObject2, true));
					}
				}
				client_id = jsonObject.optString("client_id");
				message = "success";// 操作成功
			} else {
				message = parseMessage(jsonObject);
			}

		} catch (JSONException e) {
			message = "结果解析异常";
			e.printStackTrace();
		}
		return new String[] { message, client_id };
	}

	/**
	 * Permissions are parsed first and attached to whichever bean isFile selects. Both kinds read
	 * id, name, note, time and create_owner. Files also read ext_type and size, and folders read
	 * circle_id and parent_id.
	 */
	private BaseMyBoxBean parseTweetInfo(JSONObject jsonObject, boolean isFile)
			throws JSONException {
		BaseMyBoxBean bean;
		List<PermissionBean> permissionList = new ArrayList<PermissionBean>();
		JSONArray permission_arr_jsonArray = jsonObject
				.optJSONArray("permission_arr");
		// A missing permission_arr leaves the bean with an empty permission list.
		if (permission_arr_jsonArray != null) {
			int length = permission_arr_jsonArray.length();
			String des = "";
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject2 = permission_arr_jsonArray
						.getJSONObject(i);
				PermissionBean permissionBean = parsePermission(jsonObject2);
				permissionList.add(permissionBean);
				// Each code is followed by ", ", so codes "a" and "b" produce "a, b, " for the
				// log.
				des = des + permissionBean.getCode() + ", ";
			}
			CommonUtils
					.log("i"," 拥有的权限（如果出现问题，找小王确认）：", des);
		}
		if (isFile) {
			FileBean fileBean = new FileBean();
			fileBean.setRemoteId(jsonObject.optString("id"));
			fileBean.setName(jsonObject.optString("name"));
			fileBean.setExtType(jsonObject.optString("ext_type"));
			fileBean.setSize(jsonObject.optLong("size"));
			fileBean.setNote(jsonObject.optString("note"));
			fileBean.setCreateTime(jsonObject.optString("time"));
			fileBean.setOwnerName(jsonObject.optString("create_owner"));

			fileBean.setPermissionBeanList(permissionList);
			bean = fileBean;
		} else {
			FolderBean folderBean = new FolderBean();
			folderBean.setRemoteId(jsonObject.optString("id"));
			folderBean.setName(jsonObject.optString("name"));
			folderBean.setCircleId(jsonObject.optString("circle_id"));
			folderBean.setParentFolderRemoteId(jsonObject
					.optString("parent_id"));
			folderBean.setOwnerName(jsonObject.optString("create_owner"));
			folderBean.setNote(jsonObject.optString("note"));
			folderBean.setCreateTime(jsonObject.optString("time"));

			folderBean.setPermissionBeanList(permissionList);
			bean = folderBean;
		}
		return bean;
	}

	/**
	 * Only the code is read. A missing code gives "".
	 */
	private PermissionBean parsePermission(JSONObject jsonObject)
			throws JSONException {
		String code = jsonObject.optString("code");
		PermissionBean permission = new PermissionBean();
		permission.setCode(code);
		return permission;
	}

	/**
	 * "0,0" survives only when the text fails to parse. Parsed JSON without a "count" key returns
	 * "" from optString, not "0,0".
	 */
	public String parseCount(String json) {
		JSONObject jsonObject;
		String count = "0,0";
		try {
			jsonObject = new JSONObject(json);
			count = jsonObject.optString("count");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return count;
	}

}
