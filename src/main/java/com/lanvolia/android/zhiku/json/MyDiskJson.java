/*
 * Turns disk listing and search replies into one list of FolderBean and FileBean items, and
 * returns {status text, hasNextPage}. Both entry points check the status with the inherited
 * parseResult. On success they add every folder before any file, mapping each through parseFolder
 * or parseFile. The listing call also pushes a used/total space string into CommonUtils and
 * reparents each item to the folder being listed. Search keeps the parent ids the server sent.
 */
package com.lanvolia.android.zhiku.json;

import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FolderBean;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的网盘json处理
 */
public class MyDiskJson extends BaseJson {

    /**
     * 构造获取我的网盘的返回结果(解析结果为json类型)
     *
     * @param folderId 当前文件夹id，作为解析出的文件夹和文件的父目录
     * @return (String,hasNextPage)
     */

    public Object[] parseMyDisks(List<BaseMyBoxBean> list, String folderId, String result) {
        // Items are appended to the caller's list, folders first and then files. If a
        // JSONException occurs midway, items already added stay in the list alongside the
        // parse-error text.
        String str = null;
        Boolean hasNextPage = false;
        try {

            JSONObject jsonResult = new JSONObject(result);
            boolean status = parseResult(jsonResult);
            if (status) {
                hasNextPage = jsonResult.optBoolean("has_next_page");
                // Both sizes are read as long and widened to float, so used 1024 and total 2048
                // give the text "1024.0/2048.0". This runs before the arrays are parsed, so the
                // space text is updated even when a later step throws.
                float size = jsonResult.optLong("total_size");
                float usedSize = jsonResult.optLong("used_size");

                new CommonUtils().setSpace(usedSize + "/" + size);
                JSONArray jsonArray = jsonResult.optJSONArray("folders");
                if (jsonArray != null) {
                    int fLength = jsonArray.length();
                    for (int i = 0; i < fLength; i++) {
                        JSONObject object = jsonArray.optJSONObject(i);
                        BaseMyBoxBean bean = parseFolder(object);
                        if (bean != null) {
                            // Replaces the parent id that parseFolder read from parent_remote_id.
                            bean.setParentFolderRemoteId(folderId);
                            list.add(bean);
                        }
                    }
                }
                JSONArray fileJsonArray = jsonResult.optJSONArray("files");
                if (fileJsonArray != null) {
                    int fLength = fileJsonArray.length();
                    for (int i = 0; i < fLength; i++) {
                        JSONObject object = fileJsonArray.optJSONObject(i);
                        BaseMyBoxBean bean = parseFile(object);
                        if (bean != null) {
                            bean.setParentFolderRemoteId(folderId);
                            list.add(bean);
                        }
                    }
                }
                str = "success";
            } else {
                str = parseMessage(jsonResult);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            str = "结果解析异常";
        }
        return new Object[]{str, hasNextPage};
    }

    /**
     * Same flow as parseMyDisks, but storage space is left untouched and no folderId is applied.
     * Each hit therefore keeps the parent id read from its own JSON.
     */
    public Object[] parseMyDisksSearch(List<BaseMyBoxBean> list, String result) {
        String str = null;
        Boolean hasNextPage = false;
        try {
            JSONObject jsonResult = new JSONObject(result);
            boolean status = parseResult(jsonResult);
            if (status) {
                hasNextPage = jsonResult.optBoolean("has_next_page");

                JSONArray jsonArray = jsonResult.optJSONArray("folders");
                if (jsonArray != null) {
                    int fLength = jsonArray.length();
                    for (int i = 0; i < fLength; i++) {
                        JSONObject object = jsonArray.optJSONObject(i);
                        BaseMyBoxBean bean = parseFolder(object);
                        if (bean != null) {
                            list.add(bean);
                        }
                    }
                }
                JSONArray fileJsonArray = jsonResult.optJSONArray("files");
                if (fileJsonArray != null) {
                    int fLength = fileJsonArray.length();
                    for (int i = 0; i < fLength; i++) {
                        JSONObject object = fileJsonArray.optJSONObject(i);
                        BaseMyBoxBean bean = parseFile(object);
                        if (bean != null) {
                            list.add(bean);
                        }
                    }
                }
                str = "success";
            } else {
                str = parseMessage(jsonResult);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            str = "结果解析异常";
        }
        return new Object[]{str, hasNextPage};
    }

    /**
     * Absent fields fall back to "", 0 or false. dir is set to an empty string. The parent id read
     * here survives in search results but is overwritten in parseMyDisks.
     */
    private FileBean parseFile(JSONObject jsonObject) {
        FileBean file = new FileBean();
        file.setRemoteId(jsonObject.optString("remote_id"));
        String name = jsonObject.optString("name");
        String ext = jsonObject.optString("ext_type");

        file.setExtType(ext);

        file.setName(name);
        file.setDir("");
        file.setNote(jsonObject.optString("note"));
        file.setSize(jsonObject.optLong("size"));
        file.setCreateTime(jsonObject.optString("created_timestamp"));
        file.setUpdateTime(jsonObject.optString("update_timestamp"));
        file.setUploadState(jsonObject.optInt("upload_state"));
        file.setShared(jsonObject.optBoolean("is_share"));
        file.setPaasId(jsonObject.optString("paas_name"));
        String folderId = jsonObject.optString("folder_remote_id");
        file.setParentFolderRemoteId(folderId);//挂靠的父目录
        return file;
    }

    private FolderBean parseFolder(JSONObject jsonObject) {
        FolderBean folder = new FolderBean();
        folder.setRemoteId(jsonObject.optString("remote_id"));
        folder.setName(jsonObject.optString("name"));
        folder.setNote(jsonObject.optString("note"));
        String parentId = jsonObject.optString("parent_remote_id");
        folder.setParentFolderRemoteId(parentId);//挂靠的父目录
        folder.setShared(jsonObject.optBoolean("is_share"));
        // is_syn_disk falls back to "0" when absent, unlike the other string fields, which fall
        // back to "".
        folder.setSyncFolder(jsonObject.optString("is_syn_disk", "0"));
        folder.setCreateTime(jsonObject.optString("created_timestamp"));
        folder.setUpdateTime(jsonObject.optString("update_timestamp"));
        return folder;
    }
}
