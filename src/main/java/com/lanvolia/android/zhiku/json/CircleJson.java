/*
 * Builds the JSON request bodies for circle actions (applying for a circle, creating a circle
 * folder, inviting users, setting admin) and parses circle server responses into beans. For circle
 * lists and folder contents, the parsed beans are appended to lists the caller supplies. The parse
 * methods return a status the caller checks. It is "success" when the inherited parseResult
 * accepts the response. Otherwise it is the text from parseMessage, or a fixed default message
 * when the JSON is malformed. The private helpers turn permission arrays into PermissionBean
 * lists, and a folder or file is kept only if the required permission code is present.
 */
package com.lanvolia.android.zhiku.json;

import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.CircleBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FolderBean;
import com.lanvolia.android.zhiku.model.PermissionBean;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleJson extends BaseJson {

    /**
     * Serializes the apply form; type goes out as the integer "discussion_flag". Returns null only
     * if JSONObject.put throws.
     */
    public String circleApplyJson(String name, String des, String reason, int type) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("name", name);
            jo.put("description", des);
            jo.put("reason", reason);
            jo.put("discussion_flag", type);
            return jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a two-element array: index 0 is "success" or an error message, and index 1 is the
     * Boolean next-page flag. Parsed circles are appended to circleList, so the caller must clear
     * it first to avoid duplicates across pages.
     */
    public Object[] parseCircles(List<CircleBean> circleList,String resultJson,int type){
        String errMsg = "结果解析异常";
        Boolean hasNextPage = false;
        try {
            JSONObject json = new JSONObject(resultJson);
            if(parseResult(json)){
                // hasNextPage is read before "circles". If that array is missing, the
                // JSONException leaves the default error message paired with whatever flag was
                // already read, and circleList may be partly filled.
                hasNextPage = json.optBoolean("has_next_page");
                JSONArray jsonArray = json.getJSONArray("circles");
                int len =jsonArray.length();
                CircleBean bean;
                for(int i=0;i<len;i++){
                    bean = parseCircle(jsonArray.getJSONObject(i));
                    // The caller's type is stamped on every circle, so one call tags a whole page
                    // the same way.
                    bean.setType(type);
                    circleList.add(bean);
                }
                return new Object[]{"success",hasNextPage};
            }
            errMsg = parseMessage(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new Object[]{errMsg, hasNextPage};
    }

    /**
     * Reads every field leniently with opt* accessors, so missing keys give "", 0 or false instead
     * of failing.
     */
    private CircleBean parseCircle(JSONObject jo){
        CircleBean circleBean = new CircleBean();
        circleBean.setRemoteId(jo.optString("id"));
        circleBean.setPhotoId(jo.optString("photo"));
        try {
            // The name is URL-decoded as UTF-8, e.g. "a%20b+c" becomes "a b c". If decoding
            // throws, the raw text is kept.
            circleBean.setName(URLDecoder.decode(jo.optString("name"), "utf-8"));
        } catch (Exception e) {
            circleBean.setName(jo.optString("name"));
            e.printStackTrace();
        }
        circleBean.setGrade(jo.optInt("grade"));
        circleBean.setMember(jo.optBoolean("is_member"));
        circleBean.setVisible(jo.optBoolean("visible"));
        circleBean.setDeny(jo.optBoolean("is_deny"));
        List<PermissionBean> permissionBeanList = new ArrayList<PermissionBean>();
        String permissions = "";

        try {
            // "root_permissions" is optional. When it is absent, setPermissionList is never called
            // and the bean keeps its default list.
            JSONArray jsonArray = jo.optJSONArray("root_permissions");
            if (jsonArray != null) {
                int len = jsonArray.length();
                PermissionBean bean = null;
                for (int i = 0; i < len; i++) {
                    bean = parsePermission(jsonArray.getJSONObject(i));
                    permissionBeanList.add(bean);
                    permissions += bean.getCode() + ",";
                }
                circleBean.setPermissionList(permissionBeanList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return circleBean;
    }

    /**
     * pid is the parent folder's remote id and is sent as-is, even if it is null or empty.
     */
    public String circleFolder(String name, String pid) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("name", name);
            jo.put("parent_folder_id", pid);
            return jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * contacts is sent as a single string value under "user_ids", not as a JSON array, so the
     * caller must join the ids beforehand.
     */
    public String invite(String contacts){
        JSONObject jo = new JSONObject();
        try {
            jo.put("user_ids",contacts);
            return jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String setAdmin(boolean state){
        JSONObject jo = new JSONObject();
        try {
            jo.put("set_admin", state);
            return jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Appends to both caller lists. The "parent_permissions" codes go into permissionBeanList,
     * then visible folders and files go into fslist in that order. Returns "success" or an error
     * message. A JSONException partway through leaves both lists partly filled.
     */
    public String parseFsByFolder(String folderId, List<BaseMyBoxBean> fslist, List<PermissionBean> permissionBeanList, String resultJson) {
        String errMsg = "结果解析异常";

        try {
            JSONObject json = new JSONObject(resultJson);
            if (parseResult(json)) {

                String permissions = "";

                JSONArray jsonArray = json.optJSONArray("parent_permissions");
                if (jsonArray != null) {
                    int len = jsonArray.length();
                    PermissionBean bean = null;
                    for (int i = 0; i < len; i++) {
                        bean = parsePermission(jsonArray.getJSONObject(i));
                        permissionBeanList.add(bean);
                        permissions += bean.getCode() + ",";
                    }
                }
                jsonArray = json.optJSONArray("folders");
                if (jsonArray != null) {
                    int len = jsonArray.length();
                    BaseMyBoxBean bean = null;
                    for (int i = 0; i < len; i++) {
                        // The false flag makes parseBox build a FolderBean. A null result means
                        // the folder lacks "folder_list" and is skipped. Each kept item is linked
                        // to folderId, the folder being listed.
                        bean = parseBox(jsonArray.getJSONObject(i), false);
                        if (bean != null) {
                            bean.setParentFolderRemoteId(folderId);
                            fslist.add(bean);
                        }
                    }
                }
                jsonArray = json.optJSONArray("files");
                if (jsonArray != null) {
                    int len = jsonArray.length();
                    BaseMyBoxBean bean = null;
                    for (int i = 0; i < len; i++) {
                        // The true flag builds a FileBean. Files without "file_prev" come back
                        // null and never reach fslist.
                        bean = parseBox(jsonArray.getJSONObject(i), true);
                        if (bean != null) {
                            bean.setParentFolderRemoteId(folderId);
                            fslist.add(bean);
                        }
                    }
                }
                return "success";
            }
            errMsg = parseMessage(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errMsg;
    }

    /**
     * Only "code" is copied; a missing code becomes "".
     */
    private PermissionBean parsePermission(JSONObject object) throws JSONException{
        String code = object.optString("code");
        PermissionBean permissionBean = new PermissionBean();
        permissionBean.setCode(code);
        return permissionBean;
    }

    /**
     * Returns null when the required permission code is absent, so callers must null-check. For
     * example, a file whose permission_arr holds only "file_down" yields null. Otherwise it
     * returns a FileBean or FolderBean carrying its own parsed permission list.
     */
    private BaseMyBoxBean parseBox(JSONObject json,boolean isFile) throws JSONException{
        BaseMyBoxBean bean = null;
        String id = json.optString("id");
        String name = json.optString("name");
        List<PermissionBean> permissionBeanList = new ArrayList<PermissionBean>();
        PermissionBean permissionBean = null;
        String permissions = "";
        JSONArray jsonArray = json.optJSONArray("permission_arr");
        if(jsonArray!=null){
            int len = jsonArray.length();

            for (int i = 0; i < len; i++) {
                permissionBean = parsePermission(jsonArray.getJSONObject(i));
                permissionBeanList.add(permissionBean);
                permissions += permissionBean.getCode() + ", ";
            }
        }

        // Files require "file_prev", while folders require "folder_list".
        if(isFile){
            //判断文件是否有权限（文件预览）
            if (checkPermissionByCode(permissionBeanList, "file_prev")){
                FileBean fileBean = new FileBean();
                bean = fileBean;
                fileBean.setRemoteId(id);
                fileBean.setName(name);
                fileBean.setSize(json.optLong("size"));
                fileBean.setExtType(json.optString("ext_type"));
                // An empty note is stored as "", otherwise the server text is used unchanged.
                if(json.optString("note")==null || json.optString("note").equals(""))
                    fileBean.setNote("");
                else
                    fileBean.setNote(json.optString("note"));
                fileBean.setCreateTime(json.optString("time"));
                fileBean.setOwnerName(json.optString("create_owner"));
                fileBean.setPaasId(json.optString("paas_name"));
                fileBean.setPermissionBeanList(permissionBeanList);
            }
        }else{
            //判断文件夹是否有权限（列出节点）
            if (checkPermissionByCode(permissionBeanList, "folder_list")) {
                FolderBean folderBean = new FolderBean();
                bean = folderBean;
                folderBean.setRemoteId(id);
                folderBean.setName(name);
                folderBean.setOwnerName(json.optString("create_owner"));
                if(json.optString("note")==null || json.optString("note").equals(""))
                    folderBean.setNote("");
                else
                    folderBean.setNote(json.optString("note"));
                folderBean.setCreateTime(json.optString("time"));
                folderBean.setPermissionBeanList(permissionBeanList);
            }
        }
        return bean;
    }

    /**
     * On success, writes the folder id, name and permissions into the caller's folderBean and
     * returns "success". It returns an error message otherwise.
     */
    public String parseResultMessage(FolderBean folderBean, String resultJson) {
        String errMsg = "结果解析异常";
        try {
            JSONObject json = new JSONObject(resultJson);
            if (parseResult(json)) {

                folderBean.setRemoteId(json.optString("folder_id"));
                folderBean.setName(json.optString("folder_name"));

                List<PermissionBean> permissionBeanList = new ArrayList<PermissionBean>();
                PermissionBean permissionBean = null;
                JSONArray jsonArray = json.optJSONArray("permission_arr");
                if(jsonArray!=null){
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        permissionBean = parsePermission(jsonArray.getJSONObject(i));
                        permissionBeanList.add(permissionBean);
                    }
                }
                // The permission list is set even when "permission_arr" is absent, so the folder
                // then ends up with an empty list rather than keeping any earlier one.
                folderBean.setPermissionBeanList(permissionBeanList);

                return "success";
            }

            errMsg = parseMessage(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errMsg;
    }

    /**
     * Returns true as soon as any non-null bean's code equals code exactly (case-sensitive). For
     * example, codes ["folder_list","file_prev"] with "file_prev" match at index 1. A null or
     * empty list gives false.
     */
    private boolean checkPermissionByCode(List<PermissionBean> beans,String code){
        if(beans ==null || beans.size()<=0){
            return false;
        }else{
            for(int i=0;i<beans.size();i++){
                PermissionBean pb = beans.get(i);
                if(pb !=null && pb.getCode().equals(code)){
                    return true;
                }
            }
            return false;
        }
    }
}
