/*
 * Turns server JSON replies about announcements and members into AnnounceBean and ContactsBean
 * objects, appending them to lists the caller supplies. Each public method parses the text and
 * checks the reply's result code through parseResult before reading any payload. When that check
 * fails it returns the server's message, and on a parse error it returns PARSE_EXCEPTION. List and
 * detail replies both go through parseAnnounce, so an announcement gets the same fields either
 * way. Member entries go through parseMemberInfo. Results come back as arrays whose first slot is
 * PARSE_SUCCESS or a message, followed by paging data.
 */
package com.lanvolia.android.zhiku.json;

import com.lanvolia.android.zhiku.model.AnnounceBean;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.PermissionBean;
import com.lanvolia.android.zhiku.utils.URLDecoderUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnounceJson extends BaseJson {
	public AnnounceJson() {
	}

	/**
	 * 解析通知列表
	 * 
	 * @param resultJson
	 * @param list
	 * @return [结果消息, isNextPage]
	 */
	public Object[] praseAnnounces(String resultJson, List<AnnounceBean> list) {
		// Holds [message, isNextPage]. isNextPage stays false unless a 200 reply carries an
		// announcements array, so any failure or empty reply tells the caller to stop paging.
		Object[] data;
		boolean isNextPage = false;
		JSONObject app_array;
		try {
			app_array = new JSONObject(resultJson);
			if (parseResult(app_array)) {
				JSONArray announce_array = app_array
						.optJSONArray("announcements");
				if (announce_array != null) {
					// 是否有下一页
					isNextPage = app_array.optBoolean("has_next_page");
					int len = announce_array.length();
					JSONObject ann;
					AnnounceBean ab;
					// 解析通知列表
					for (int i = 0; i < len; i++) {
						ab = new AnnounceBean();
						ann = announce_array.optJSONObject(i);
						// Beans are appended to the caller's list, which is never cleared here, so
						// successive pages accumulate. If one entry is not an object,
						// parseAnnounce throws, the catch below reports PARSE_EXCEPTION, and the
						// entries before it remain in the list.
						list.add(parseAnnounce(ann, ab));
					}
				}
				data = new Object[] { PARSE_SUCCESS, isNextPage };
			} else {
				data = new Object[] { parseMessage(app_array), isNextPage };
			}
		} catch (Exception e) {
			e.printStackTrace();
			data = new Object[] { PARSE_EXCEPTION, isNextPage };
		}

		return data;
	}

	public String praseAnnounceInfo(String resultJson, AnnounceBean announce) {
		// The announcement fields are written into the passed bean in place, and only the status
		// text is returned.
		String msg = "";
		JSONObject a_array;
		try {
			a_array = new JSONObject(resultJson);
			if (parseResult(a_array)) {
				// The detail reply nests one announcement under its own key, and reusing
				// parseAnnounce fills it exactly like a list entry.
				JSONObject app_json = a_array.optJSONObject("announcement");
				parseAnnounce(app_json, announce);
				msg = PARSE_SUCCESS;
			} else {
				msg = parseMessage(a_array);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			msg = PARSE_EXCEPTION;
		}
		return msg;
	}

	private AnnounceBean parseAnnounce(JSONObject ann, AnnounceBean ab)
			throws JSONException {

		// optString gives "" for a missing key, so every text field ends up "" rather than null.
		// The key cteate_timestamp is read exactly as spelled.
		ab.setRemoteId(new StringBuilder(String.valueOf(ann.optString("id")))
				.toString());
		ab.setTitle(new StringBuilder(String.valueOf(ann.optString("title")))
				.toString());
		ab.setFromObj(new StringBuilder(String.valueOf(ann
				.optString("from_obj"))).toString());
		ab.setContent(new StringBuilder(String.valueOf(ann
				.optString("content"))).toString());
		ab.setCreateTime(new StringBuilder(String.valueOf(ann
				.optString("cteate_timestamp"))).toString());
		ab.setTargets(new StringBuilder(String.valueOf(ann.optString("targets")))
				.toString());
		// optInt gives 0 when owner_id or attachments_count is absent or not numeric.
		ab.setOwnerId(ann.optInt("owner_id"));
		ab.setReadtime(ann.optString("read_timestamp"));
		ab.setResFileId(ann.optString("file_id"));
		ab.setResFileExt(ann.optString("file_ext"));
		ab.setResFileName(ann.optString("file_name"));
		ab.setResFolderName(ann.optString("folder_name"));
		ab.setAccCount(ann.optInt("attachments_count"));

		// Attached files become FileBean entries. When files is absent, the bean's file list is
		// left as it was rather than set to empty.
		JSONArray accary = ann.optJSONArray("files");
		if (accary != null) {
			List<BaseMyBoxBean> folderLst = new ArrayList<BaseMyBoxBean>();
			int len = accary.length();
			JSONObject jsonObject = null;
			FileBean file = null;
			for (int i = 0; i < len; i++) {
				jsonObject = accary.optJSONObject(i);
				file = new FileBean();
				file.setRemoteId(jsonObject.optString("id"));
				file.setName(jsonObject.optString("name"));
				file.setExtType(jsonObject.optString("ext_type"));
				file.setSize(jsonObject.optLong("size"));
				file.setCreateTime(jsonObject.optString("create_timestamp"));
				folderLst.add(file);
			}
			ab.setFileList(folderLst);
		}
		return ab;
	}

	/**
	 * 解析单个权限
	 * 
	 * @param jo
	 * @return
	 * @throws JSONException
	 */
	private PermissionBean parsePermission(JSONObject jo) throws JSONException {
		// Only the code field is read, and it is "" when the key is missing.
		String opt_code = jo.optString("code");
		PermissionBean pb = new PermissionBean();
		// 权限码
		pb.setCode(opt_code);
		return pb;
	}

	/**
	 * 解析成员列表
	 * 
	 * @param memList
	 * @param resultJson
	 * @return {String result_msg,boolean isNextPage, String member_num}
	 */
	public Object[] parseMembers(List<ContactsBean> memList, String resultJson) {
		int len;
		Object[] data;
		boolean isNextPage = false;
		String member_num = "";
		JSONObject app_array;
		try {
			app_array = new JSONObject(resultJson);
			if (parseResult(app_array)) {
				// 是否有下一页
				isNextPage = app_array.optBoolean("has_next_page");
				// 成员数
				member_num = app_array.optString("member_num");
				// 成员列表
				JSONArray member_array = app_array.optJSONArray("members");
				// A reply without members gives a length of 0. In that case memList is untouched
				// and the call still reports success, along with the paging flag and member count.
				len = member_array != null ? member_array.length() : 0;
				for (int i = 0; i < len; i++) {
					ContactsBean memBean = parseMemberInfo(member_array
							.optJSONObject(i));
					memList.add(memBean);
				}
				// Three slots: status, Boolean paging flag, and member_num as a string that is ""
				// when missing.
				data = new Object[] { PARSE_SUCCESS, isNextPage, member_num };
			} else {
				data = new Object[] { parseMessage(app_array), isNextPage,
						member_num };
			}
		} catch (JSONException e) {
			e.printStackTrace();
			data = new Object[] { PARSE_EXCEPTION, isNextPage, member_num };
		}
		return data;
	}

	/**
	 * 解析成员信息
	 * 
	 * @param jsonObject
	 * @return
	 */
	private ContactsBean parseMemberInfo(JSONObject jsonObject) {
		ContactsBean userBean = new ContactsBean();
		userBean.setRemoteId(jsonObject.optInt("id"));
		userBean.setPhotoId(jsonObject.optString("photo"));
		userBean.setName(jsonObject.optString("name"));
		// Every member parsed here gets type 1, whatever the reply says.
		userBean.setType(1);
		userBean.setReadTime(jsonObject.optString("read_timestamp"));
		// 解析个性签名
		try {
			// The signature is URL-decoded. If decoding throws, the raw string is kept, so a bad
			// escape never loses the member.
			userBean.setSignature(URLDecoderUtil.decode(jsonObject
					.optString("signature")));
		} catch (Exception e) {
			userBean.setSignature(jsonObject.optString("signature"));
			e.printStackTrace();
		}
		return userBean;
	}

}
