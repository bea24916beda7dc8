/*
 * Parses two kinds of received-list replies into BaseMyBoxBean items. parseUsers maps users to
 * beans and returns {message, hasNextPage}. parseBox maps folders and files under a given folder
 * and returns only the status text. Both check status with the inherited parseResult. Both report
 * "success", parseMessage's text, or a fixed error text on a JSONException.
 */
package com.lanvolia.android.zhiku.json;

import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FolderBean;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收列表的json解析
 *
 */
public class ReceivedJson extends BaseJson {

	/**
     * resultObject[0]返回接收列表结果
     * resultObject[1] hasNextPage
     */
    public Object[] parseUsers(List<BaseMyBoxBean> beans, String result) {
        // Returns {message, hasNextPage}. A missing users array throws and gives the parse-error
        // text, while beans added before the failure remain.
        String errorMsg = "";
        Boolean hasNextPage = false;
        try {
            JSONObject jsonResult = new JSONObject(result);
            boolean status = parseResult(jsonResult);
            if (status) {
                hasNextPage = jsonResult.optBoolean("has_next_page");
                JSONArray favorArray = jsonResult.getJSONArray("users");
                int length = favorArray.length();
                for (int i = 0; i < length; i++) {
                    beans.add(parseUser(favorArray.getJSONObject(i)));
                }
                errorMsg = "success";
            } else {
                errorMsg = parseMessage(jsonResult);
            }
        } catch (JSONException e) {
            errorMsg = "结果解析异常";
            e.printStackTrace();
        }
        return new Object[]{errorMsg, hasNextPage};
    }

    /**
     * Each user is carried in a FolderBean that holds only the id, name and photo id.
     */
    private BaseMyBoxBean parseUser(JSONObject jsonObject) {
        FolderBean bean = new FolderBean();
        bean.setRemoteId(jsonObject.optString("id"));
        bean.setName(jsonObject.optString("name"));
        bean.setPhotoId(jsonObject.optString("photo"));
        return bean;
    }

	/**
	 * Folders are added before files, and every item is reparented to folderId. Unlike parseUsers,
	 * the arrays are optional, so an absent one is simply skipped.
	 */
	public String parseBox(List<BaseMyBoxBean> beans, String folderId, String resultJson) {
		String str;
		try {
			JSONObject jsonAll = new JSONObject(resultJson);
			boolean status = parseResult(jsonAll);
			if (status) {
				JSONArray folders = jsonAll.optJSONArray("folders");
				if (folders != null) {
					int foldesLength = folders.length();
					for (int i = 0; i < foldesLength; i++) {
						BaseMyBoxBean folder = parseBox(folders.getJSONObject(i), false);
						folder.setParentFolderRemoteId(folderId);
						beans.add(folder);
					}
				}
				JSONArray files = jsonAll.optJSONArray("files");
				if (files != null) {
					int filesLength = files.length();
					for (int i = 0; i < filesLength; i++) {
						BaseMyBoxBean file = parseBox(files.getJSONObject(i), true);
						file.setParentFolderRemoteId(folderId);
						beans.add(file);
					}
				}
				str = "success";
			} else {
				str = parseMessage(jsonAll);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			str = "结果解析异常";
		}
		return str;
	}

	/**
	 * size is read with getLong, so a file entry without a numeric size throws. That aborts the
	 * whole public parseBox call with the parse-error text. Other fields fall back to "" through
	 * optString.
	 */
	private BaseMyBoxBean parseBox(JSONObject jsonObject, boolean isFile)
			throws JSONException {
		if (isFile) {
			FileBean bean = new FileBean();
			bean.setRemoteId(jsonObject.optString("id"));
			bean.setName(jsonObject.optString("name"));
			bean.setExtType(""+jsonObject.optString("ext_type"));
			bean.setSize(jsonObject.getLong("size"));
			bean.setPaasId(jsonObject.optString("paas_id"));
			bean.setNote(jsonObject.optString("note"));
			return bean;
		} else {
			FolderBean bean = new FolderBean();
			bean.setRemoteId(jsonObject.optString("id"));
			bean.setName(jsonObject.optString("name"));
			bean.setNote(jsonObject.optString("note"));
			return bean;
		}
	}
}
