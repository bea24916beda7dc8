/*
 * Builds the JSON body for creating or updating a folder, including a permission flag, and returns
 * null if building fails.
 */
package com.lanvolia.android.zhiku.json;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderAndFileJson extends BaseJson {
    /**
     * isOverWritePermission is written as the int it arrives as, under keep_old_permission; no
     * conversion happens here.
     */
    public String addOrUpdateFolderJson(String name, String parentId, int isOverWritePermission) {
        String result = null;
        try {
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("parent_folder_id", parentId);
            json.put("keep_old_permission", isOverWritePermission);
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
