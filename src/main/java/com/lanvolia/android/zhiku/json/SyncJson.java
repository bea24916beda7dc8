/*
 * Parses the reply to a sync call and the reply to folder creation. Both count as successful only
 * when result, read as a string, equals "200"; a numeric 200 also reads as "200". Otherwise the
 * text comes from parseMessage, and a JSONException gives the fixed parse-error text.
 */
package com.lanvolia.android.zhiku.json;

import com.lanvolia.android.zhiku.model.FolderBean;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncJson extends BaseJson {
	
	
	public String parseSync(String result) {
		String str;
		try {
			JSONObject jsonAll = new JSONObject(result);
			String jsonResult = jsonAll.optString("result");
			if (jsonResult.equals("200")) {
				str = "success";
			} else {
				str = parseMessage(jsonAll);
			}
		} catch (JSONException e) {
			str = "结果解析异常";
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * Returns {message, FolderBean}; the bean stays null unless the status is "200".
	 */
	public Object[] parseCreateFolderJson(String result) {
		String str;
		FolderBean folderBean = null;
		try {
			JSONObject jsonAll = new JSONObject(result);
			String jsonResult = jsonAll.optString("result");
			if (jsonResult.equals("200")) {
				str = "success";
				folderBean = parseFolder(jsonAll.optJSONObject("folder"));
			} else {
				str = parseMessage(jsonAll);
			}
		} catch (JSONException e) {
			str = "结果解析异常";
			e.printStackTrace();
		}
		return new Object[] { str, folderBean };
	}

	/**
	 * Reads the keys folder_id and parent_folder_id. These differ from the remote_id and
	 * parent_remote_id keys used in the disk listing reply.
	 */
	private FolderBean parseFolder(JSONObject jsonObject) {
		FolderBean folder = new FolderBean();
		folder.setRemoteId(jsonObject.optString("folder_id"));
		folder.setName(jsonObject.optString("name"));
		folder.setNote(jsonObject.optString("note"));
		String parentId = jsonObject.optString("parent_folder_id");
		folder.setParentFolderRemoteId(parentId);//挂靠的父目录
		folder.setCreateTime(jsonObject.optString("created_timestamp"));
		folder.setUpdateTime(jsonObject.optString("update_timestamp"));
		return folder;
	}
}
