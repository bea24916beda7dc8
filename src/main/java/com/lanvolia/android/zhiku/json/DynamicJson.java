/*
 * Parses a paged activity feed response into DynamicBean objects appended to the caller's list.
 * Like the other parsers, it returns a two-slot array holding the status string and the
 * has_next_page flag.
 */
package com.lanvolia.android.zhiku.json;

import com.lanvolia.android.zhiku.model.DynamicBean;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicJson extends BaseJson {
    public Object[] parseDynamicsJson(List<DynamicBean> dynamicList, String result) {
        Object[] rv = new Object[2];
        rv[1] = false;
        try {
            JSONObject json = new JSONObject(result);
            if (parseResult(json)) {
                rv[1] = json.optBoolean("has_next_page");
                // optJSONArray is used here, so a passing response with no dynamic_info still
                // returns "success" with nothing added.
                JSONArray jsonArray = json.optJSONArray("dynamic_info");
                if (jsonArray != null) {
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        dynamicList.add(parseDynamicBean(jsonArray.getJSONObject(i)));
                    }
                }
                rv[0] = "success";
            } else {
                rv[0] = parseMessage(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            rv[0] = "\u7ed3\u679c\u89e3\u6790\u5f02\u5e38";
        }
        return rv;
    }

    /**
     * Every read uses an opt getter, so absent keys become empty strings or 0 rather than errors.
     */
    private DynamicBean parseDynamicBean(JSONObject jsonObj) {
        DynamicBean bean = new DynamicBean();
        bean.setRemoteId(jsonObj.optString("remote_id"));
        bean.setUserId(jsonObj.optInt("user_id"));
        bean.setUserPhotoId(jsonObj.optString("user_photo"));
        bean.setUserName(jsonObj.optString("user_name"));
        bean.setContent(jsonObj.optString("content"));
        bean.setCreateTime(jsonObj.optString("create_timestamp"));
        bean.setCircleId(jsonObj.optString("circle_id"));
        bean.setDiskType(jsonObj.optInt("disk_type"));
        bean.setObjName(jsonObj.optString("obj_name"));
        // The object id is taken from the file_id key, and the name from obj_name.
        bean.setObjId(jsonObj.optString("file_id"));
        bean.setParentFolderId(jsonObj.optString("parent_folder_id"));
        bean.setParentFolderName(jsonObj.optString("parent_folder_name"));
        bean.setShareUserId(jsonObj.optInt("share_user_id"));
        return bean;
    }

}
