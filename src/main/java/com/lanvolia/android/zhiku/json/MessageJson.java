/*
 * Turns message replies into MessageBean lists and builds the JSON body for sending a message.
 * Both list parsers first parse the text and ask the inherited parseResult for the status. On
 * success they append one bean per element of messages to the caller's list and report "success".
 * Otherwise they report parseMessage's text, or a fixed error text when a JSONException is thrown.
 * parseChatMessages maps full chat lines with attachments. parseMessages maps per-sender summaries
 * and also returns the has_next_page flag.
 */
package com.lanvolia.android.zhiku.json;

import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FolderBean;
import com.lanvolia.android.zhiku.model.MessageBean;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 生成消息相关的json或解析相关的json
 */
public class MessageJson extends BaseJson {

    /**
     * 返回消息请求json
     */
    public String sendMessage(String content, String ids_file, String ids_folder, String send_tag) {
        // Puts the four arguments under send_content, file_ids, folder_ids and send_tag. With
        // Android's org.json, a null value removes its key. str stays null only when a
        // JSONException is caught.
        JSONObject obj;
        String str = null;
        try {
            obj = new JSONObject();
            obj.put("send_content", content);
            obj.put("file_ids", ids_file);
            obj.put("folder_ids", ids_folder);
            obj.put("send_tag", send_tag);
            str = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * 解析获取消息返回的结果
     *
     * @return (String)
     */
    public String parseChatMessages(List<MessageBean> beans, String result) {
        // The result is "success", or the server text from parseMessage, or the fixed parse-error
        // text when any JSONException is caught.
        String messageResult = "";
        try {
            JSONObject jsonResult = new JSONObject(result);
            boolean status = parseResult(jsonResult);
            if (status) {
                // getJSONArray throws when messages is absent, which sends control to the catch.
                // Beans added before a failure remain in the caller's list, so a caller can get
                // partial data together with the error text.
                JSONArray jsonMessage = jsonResult.getJSONArray("messages");
                int length = jsonMessage.length();
                for (int i = 0; i < length; i++) {
                    MessageBean bean = parseChatMessageBean(jsonMessage.getJSONObject(i));
                    beans.add(bean);
                }

                messageResult = "success";
            } else {
                messageResult = parseMessage(jsonResult);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            messageResult = "结果解析异常";
        }
        return messageResult;
    }

    /**
     * Absent fields fall back to "", 0 or false through the opt getters instead of throwing. The
     * sender id and name are read once and reused as the owner of every attachment. Attachments
     * are appended to the lists that getMyFiles and getMyFolders return.
     */
    private MessageBean parseChatMessageBean(JSONObject jsonBean) throws JSONException {
        MessageBean bean = new MessageBean();
        bean.setRemoteId(jsonBean.optString("id"));
        int id = jsonBean.optInt("from_user_id");
        String name = jsonBean.optString("from_user_name");
        bean.setMsgContent(jsonBean.optString("content"));
        bean.setMsgTime(jsonBean.optString("time"));
        bean.setFromId(id);
        bean.setFromName(name);
        bean.setFriend(jsonBean.optBoolean("from_user_is_friend"));
        bean.setSendTag(jsonBean.optString("send_tag"));
        JSONArray jsonArray = jsonBean.optJSONArray("attachment");
        List<FileBean> files = bean.getMyFiles();
        List<FolderBean> folders = bean.getMyFolders();
        if (jsonArray != null) {
            int lengthAttachment = jsonArray.length();
            JSONObject jsonAttachment = null;
            for (int j = 0; j < lengthAttachment; j++) {
                jsonAttachment = jsonArray.getJSONObject(j);
                // Only type "file" gives a FileBean. Any other value, including a missing type,
                // gives a FolderBean. For example, {"type":"dir"} goes to the folders list.
                if (jsonAttachment.optString("type").equals("file")) {

                    FileBean file = new FileBean();
                    file.setRemoteId(jsonAttachment.optString("id"));
                    file.setName(jsonAttachment.optString("name"));
                    file.setSize(jsonAttachment.optLong("size"));
                    file.setExtType(jsonAttachment.optString("ext_type"));
                    file.setNote(jsonAttachment.optString("note"));
                    file.setCreateTime(jsonAttachment.optString("created_timestamp"));
                    file.setUpdateTime(jsonAttachment.optString("update_timestamp"));
                    file.setOwnerId(id);
                    file.setOwnerName(name);
                    files.add(file);
                } else {
                    FolderBean folder = new FolderBean();
                    folder.setRemoteId(jsonAttachment.optString("id"));
                    folder.setName(jsonAttachment.optString("name"));
                    folder.setNote(jsonAttachment.optString("note"));
                    folder.setCreateTime(jsonAttachment.optString("created_timestamp"));
                    folder.setUpdateTime(jsonAttachment.optString("update_timestamp"));
                    folder.setOwnerId(id);
                    folder.setOwnerName(name);
                    folders.add(folder);
                }
            }
        }
        return bean;

    }

    /**
     * 解析获取消息返回的结果
     *
     * @return (String,hasNextPage)
     */
    public Object[] parseMessages(List<MessageBean> beans, String result) {
        String messageResult = "";
        // hasNextPage stays false unless the status check passes. The returned pair is {String
        // message, Boolean hasNextPage}.
        Boolean hasNextPage = false;
        try {
            JSONObject jsonResult = new JSONObject(result);
            boolean status = parseResult(jsonResult);
            if (status) {
                hasNextPage = jsonResult.optBoolean("has_next_page");
                JSONArray jsonMessage = jsonResult.getJSONArray("messages");
                int length = jsonMessage.length();
                for (int i = 0; i < length; i++) {
                    MessageBean bean = parseMessageBean(jsonMessage.getJSONObject(i));
                    beans.add(bean);
                }
                messageResult = "success";
            } else {
                messageResult = parseMessage(jsonResult);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            messageResult = "结果解析异常";
        }
        return new Object[]{messageResult, hasNextPage};
    }

    /**
     * Maps a conversation summary rather than a chat line. The remote id comes from order_id, not
     * id, and the bean carries photo, unread_num and sender_id but no attachments.
     */
    private MessageBean parseMessageBean(JSONObject jsonBean) throws JSONException {
        MessageBean bean = new MessageBean();
        bean.setRemoteId(jsonBean.optString("order_id"));
        bean.setFromId(jsonBean.optInt("from_user_id"));
        bean.setPhotoId(jsonBean.optString("photo"));
        bean.setFromName(jsonBean.optString("from_user_name"));
        bean.setMsgContent(jsonBean.optString("content"));
        bean.setNewMsgNum(jsonBean.optInt("unread_num"));
        bean.setMsgTime(jsonBean.optString("time"));
        bean.setSenderId(jsonBean.optInt("sender_id"));
        return bean;

    }
}
