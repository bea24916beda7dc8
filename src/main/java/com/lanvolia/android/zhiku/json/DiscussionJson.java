/*
 * Builds JSON request bodies for discussion actions and parses server responses for discussion
 * lists, chat messages and discussion members into beans appended to caller-owned lists. Each
 * parser first checks the response with parseResult from BaseJson and reads arrays only when that
 * passes. The status is "success" when the arrays are read, the text from parseMessage when
 * parseResult fails, or a fixed message string when a JSONException is thrown. The list parsers
 * also return flags in an Object array. Builders return the JSON text, or null if a put throws.
 */
package com.lanvolia.android.zhiku.json;

import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.DiscussionBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FolderBean;
import com.lanvolia.android.zhiku.model.PermissionBean;
import com.lanvolia.android.zhiku.model.TalkBean;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussionJson extends BaseJson {
    /**
     * Puts the subject under name and the uids string unchanged under user_ids, so the caller must
     * format the id list before calling; nothing is split or checked here.
     */
    public String createDiscussion(String subject, String uids) {
        String result = null;
        try {
            JSONObject json = new JSONObject();
            json.put("name", subject);
            json.put("user_ids", uids);
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns a two-slot array: slot 0 holds the status string and slot 1 holds has_next_page as a
     * Boolean. Beans go onto the end of the caller's list in server order. If one element fails
     * partway, the beans added before it stay in the list while slot 0 gets the fixed error
     * string.
     */
    public Object[] parseDiscussion(List<DiscussionBean> discussionList, String result) {
        Object[] rv = new Object[2];
        // Set before parsing so slot 1 is always a Boolean, even when the result is a failure or a
        // parse error.
        rv[1] = false;
        try {
            JSONObject json = new JSONObject(result);
            if (parseResult(json)) {
                rv[1] = json.optBoolean("has_next_page");
                // getJSONArray throws if discussions is missing, so a passing result without the
                // array is reported as the fixed error string.
                JSONArray jsonArray = json.getJSONArray("discussions");
                int len = jsonArray.length();
                for (int i = 0; i < len; i++) {
                    discussionList.add(parseDiscussionBean(jsonArray.getJSONObject(i)));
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
     * Every field is read with an opt getter, so missing keys become empty strings or 0 and one
     * sparse object never aborts the list.
     */
    private DiscussionBean parseDiscussionBean(JSONObject jsonObj) {
        DiscussionBean bean = new DiscussionBean();
        bean.setRemoteId(jsonObj.optString("id"));
        bean.setSubject(jsonObj.optString("name"));
        bean.setUnReadCount(jsonObj.optInt("new_count"));
        bean.setTime(jsonObj.optString("time"));
        bean.setType(jsonObj.optInt("type"));
        bean.setOwnerId(jsonObj.optInt("owner_id"));
        bean.setOwnerName(jsonObj.optString("owner_name"));
        bean.setCircleId(jsonObj.optString("circle_id"));
        return bean;
    }

    /**
     * Only the message text is URL-encoded, using the platform default charset. The id lists and
     * send tag are stored exactly as passed. With org.json, a null value given to put leaves that
     * key out of the output.
     */
    public String sendChat(String content, String userFileIds, String userFolderIds,
                           String groupFileIds, String groupFolderIds, String visibleUserIds, String sendtag) {
        String result = null;
        try {
            JSONObject json = new JSONObject();
            json.put("send_content", URLEncoder.encode(content));
            json.put("file_ids", userFileIds);
            json.put("folder_ids", userFolderIds);
            json.put("group_file_ids", groupFileIds);
            json.put("group_folder_ids", groupFolderIds);
            json.put("user_ids", visibleUserIds);
            json.put("send_tag",sendtag);
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns four slots: 0 is the status, 1 is is_closed, 2 is has_next_page and 3 is is_quit.
     * The flag slots default to false. disType is handed to every message to choose which
     * attachment lists are filled.
     */
    public Object[] parseChat(List<TalkBean> talkBeanList, String result,int disType) {
        Object[] rv = new Object[4];
        rv[1] = false;
        rv[2] = false;
        rv[3] = false;
        try {
            JSONObject json = new JSONObject(result);
            if (parseResult(json)) {
                // Read once from the top level and stamped on every parsed message as its
                // discussion id.
                String discuId = json.optString("discussion_id");
                rv[1] = json.optBoolean("is_closed");
                rv[3] = json.optBoolean("is_quit");
                rv[2] = json.optBoolean("has_next_page");
                JSONArray jsonArray = json.optJSONArray("messages");
                // Walks the array from last to first, so the list receives messages reversed. For
                // example, messages at indices 0, 1, 2 are added as 2, 1, 0. A missing array makes
                // the start index -1, and the loop adds nothing.
                for (int i = (jsonArray == null ? 0 : jsonArray.length()) - 1; i > -1; i--) {
                    talkBeanList.add(parseChatTalkBean(jsonArray.getJSONObject(i), discuId,disType));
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
     * Copies the message fields, then sorts each entry of the attachment array into a FileBean or
     * a FolderBean. Each one is added to a list obtained from the new TalkBean's getters.
     */
    private TalkBean parseChatTalkBean(JSONObject jsonObj, String discussionId,int disType) throws JSONException {
        TalkBean bean = new TalkBean();
        bean.setToDiscussionId(discussionId);
        bean.setRemoteId(jsonObj.optString("id"));
        bean.setSendTag(jsonObj.optString("send_tag"));
        bean.setTalkContent(jsonObj.optString("content"));
        bean.setTalkTime(jsonObj.optString("time"));
        bean.setPhotoId(jsonObj.optString("photo"));
        String ownerName = jsonObj.optString("from_user_name");
        bean.setFromName(ownerName);
        // The sender's name and id are kept in locals because every file and folder bean built
        // below is stamped with them as owner.
        int ownerId = jsonObj.optInt("from_user_id");
        bean.setFromId(ownerId);
        bean.setFriend(jsonObj.optBoolean("from_user_is_friend"));
        bean.setNewMsgNum(jsonObj.optInt("attachment_count"));
        bean.setTime(jsonObj.optString("time"));
        bean.setSendTag(jsonObj.optString("send_tag"));
        JSONArray jsonArray = jsonObj.optJSONArray("attachment");
        int len = 0;

        List<FileBean> fileList=null;
        List<FolderBean> folderList=null;
        // disType 0 selects the bean's personal file and folder lists; any other value selects the
        // group lists.
        if (disType==0){
            fileList = bean.getMyFiles();
            folderList = bean.getMyFolders();
        } else {
            fileList = bean.getGroupFiles();
            folderList = bean.getGroupFolders();
        }

        if (jsonArray != null) {
            len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject joFile = jsonArray.getJSONObject(i);
                // Only an exact "file" type makes a file. Any other value, including a missing
                // type (empty string), is parsed as a folder.
                if (joFile.optString("type").equals("file")) {
                    FileBean fileBean = new FileBean();
                    fileBean.setRemoteId(joFile.optString("id"));
                    // Unlike the other fields, name uses getString. A file attachment without a
                    // name therefore throws JSONException, which leaves this method and makes
                    // parseChat report the fixed error string.
                    fileBean.setName(joFile.getString("name"));
                    fileBean.setSize(joFile.optLong("size"));
                    fileBean.setExtType(joFile.optString("ext_type"));
                    fileBean.setNote(joFile.optString("note"));
                    fileBean.setCreateTime(joFile.optString("created_timestamp"));
                    fileBean.setUpdateTime(joFile.optString("update_timestamp"));
                    fileBean.setOwnerName(ownerName);
                    fileBean.setOwnerId(ownerId);
                    //权限
                    List<PermissionBean> permissionBeanList=new ArrayList<>();
                    JSONArray permissionJsonArray=jsonObj.optJSONArray("permission_arr");
                    // When there is no permission array, setPermissionBeanList is never called and
                    // the bean keeps whatever list it started with.
                    if (permissionJsonArray!=null){
                        int len2=permissionJsonArray.length();
                        for (int j = 0; j <len2; j++) {
                            PermissionBean permissionBean=parsePermission(permissionJsonArray.getJSONObject(j));
                            permissionBeanList.add(permissionBean);
                        }
                        fileBean.setPermissionBeanList(permissionBeanList);
                    }
                    fileList.add(fileBean);
                } else {
                    /*解析文件夹*/
                    FolderBean folderBean = new FolderBean();
                    folderBean.setRemoteId(joFile.optString("id"));
                    folderBean.setName(joFile.optString("name"));
                    folderBean.setNote(joFile.optString("note"));
                    folderBean.setCreateTime(joFile.optString("created_timestamp"));
                    folderBean.setUpdateTime(joFile.optString("update_timestamp"));
                    folderBean.setOwnerName(ownerName);
                    folderBean.setOwnerId(ownerId);
                    List<PermissionBean> permissionBeanList=new ArrayList<>();
                    JSONArray permissionJsonArray=jsonObj.optJSONArray("permission_arr");
                    if (permissionJsonArray!=null){
                        int len2=permissionJsonArray.length();
                        for (int j = 0; j <len2; j++) {
                            PermissionBean permissionBean=parsePermission(permissionJsonArray.getJSONObject(j));
                            permissionBeanList.add(permissionBean);
                        }
                        folderBean.setPermissionBeanList(permissionBeanList);
                    }
                    folderList.add(folderBean);
                }
            }
        }
        return bean;
    }

    /**
     * Keeps only the code field; a missing code becomes an empty string.
     */
    private PermissionBean parsePermission(JSONObject jsonObj) throws JSONException {
        String code=jsonObj.optString("code");
        PermissionBean bean=new PermissionBean();
        bean.setCode(code);
        return bean;
    }

    /**
     * Unlike the other list parsers, this returns only the status string, with no paging flag.
     * Members are appended to possibleUsers.
     */
    public String parseContacts(List<ContactsBean> possibleUsers, String result) {
       String resultMsg;
        try {
            JSONObject json = new JSONObject(result);
            if (parseResult(json)) {
                // A missing members array throws here and is reported as the fixed error string.
                JSONArray jsonArray = json.getJSONArray("members");
                int len = jsonArray.length();
                for (int i = 0; i < len; i++) {
                    possibleUsers.add(parseContacts(jsonArray.getJSONObject(i)));
                }
                resultMsg = "success";
            } else {
                resultMsg = parseMessage(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            resultMsg = "\u7ed3\u679c\u89e3\u6790\u5f02\u5e38";
        }
        return resultMsg;
    }

    /**
     * Sets every member to type 1, the same type FriendJson gives friends, while organisations
     * there get type 2.
     */
    private ContactsBean parseContacts(JSONObject json) {
        ContactsBean userBean = new ContactsBean();
        userBean.setRemoteId(json.optInt("id"));
        userBean.setPhotoId(json.optString("photo"));
        userBean.setName(json.optString("name"));
        userBean.setFriend(json.optBoolean("is_friend"));
        userBean.setType(1);
        userBean.setAllowDel(json.optBoolean("is_allow_del"));
        return userBean;
    }
    
    /**
     * Returns the JSON text, or null if building it throws.
     */
    public String updateName(String name) {
    	try {
			JSONObject json = new JSONObject();
			json.put("name", name);
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
    }
}
