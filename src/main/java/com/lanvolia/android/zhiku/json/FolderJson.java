/*
 * Builds the JSON body for creating or updating a folder from its name and parent folder id, and
 * returns null on failure.
 */
package com.lanvolia.android.zhiku.json;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderJson extends BaseJson {
    /**
     * Same keys as FolderAndFileJson but without keep_old_permission.
     */
    public String addOrUpdateFolderJson(String name, String parentId) {
        String result = null;
        try {
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("parent_folder_id", parentId);
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
