/*
 * Converts message box index entries between JSON and IndexItemBean in both directions.
 * parseMessages checks the status and runs parseOneItem on every entry of info_list.
 * generateItemStr writes an item back out using the same keys. The item type decides which extra
 * keys are read or written: tweet ids for weibo items, a nested message object for letters, and
 * sender fields plus a nested discussion for talk items. Content and discussion names are
 * URL-decoded as UTF-8 when read, with the raw text kept if decoding throws; generateItemStr
 * writes both unchanged.
 */
package com.lanvolia.android.zhiku.json;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.model.DiscussionBean;
import com.lanvolia.android.zhiku.model.IndexItemBean;

import java.net.URLDecoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageBoxJson extends BaseJson {
    /**
     * Returns only a status string. A missing or empty info_list still counts as "success" with
     * nothing added.
     */
    public String parseMessages(List<IndexItemBean> messages, String result) {
        String resultMsg = null;
        try {
            JSONObject json = new JSONObject(result);
            if (parseResult(json)) {
                JSONArray jsonArray = json.optJSONArray("info_list");
                if (jsonArray != null && jsonArray.length() > 0) {
                    int len = jsonArray.length();
                    JSONObject jObject = null;
                    for (int i = 0; i < len; i++) {
                        jObject = jsonArray.optJSONObject(i);
                        messages.add(parseOneItem(jObject));
                    }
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
     * Does no parseResult check, so it can read a single entry on its own. Types matching none of
     * the three constants keep only the common fields.
     */
    public IndexItemBean parseOneItem(JSONObject jObject) {
        IndexItemBean item = new IndexItemBean();
        item.setItemType(jObject.optInt("type"));
		item.setTitle(jObject.optString("title"));
		try {
			// Decoding turns escapes like "%20" into characters and "+" into a space. A malformed
			// escape falls back to the raw content.
			item.setContent(URLDecoder.decode(jObject.optString("content"), "utf-8"));
		} catch (Exception e) {
			item.setContent(jObject.optString("content"));	
			e.printStackTrace();
		}
	    item.setCreateTime(jObject.optString("create_time"));
        item.setNewCount(jObject.optInt("new_count"));
        if (jObject.optInt("type") == ConstData.TYPE_INDEX_WEIBO) {
			String lastTweetId = jObject.optString("tweet_id");
			item.setTweetId(lastTweetId);
			// Defaults to 0 when tweet_local_id is absent.
			long tweetLocalId = jObject.optLong("tweet_local_id", 0);
			item.setTweetLocalId(tweetLocalId);
            item.setFromUserId(jObject.optInt("sender_id"));
            item.setFromUserName(jObject.optString("sender_name"));
        }

        // For letters, the sender id and photo are nested inside a message object rather than
        // sitting at the top level.
        if (jObject.optInt("type") == ConstData.TYPE_INDEX_LETTER) {
            JSONObject jo = jObject.optJSONObject("message");
            item.setFromUserId(jo.optInt("from_user_id"));
            item.setFromUserPhoto(jo.optString("from_user_photo"));
        }
        if (jObject.optInt("type") == ConstData.TYPE_INDEX_TALK) {
            item.setFromUserId(jObject.optInt("sender_id"));
            item.setFromUserName(jObject.optString("sender_name"));
            JSONObject jo = jObject.optJSONObject("discussion");
            // The discussion object is optional; without it the talk bean is never set.
            if (jo != null) {
                item.setTalkBean(parseDiscussionBean(jo));
            }
        }
        return item;
    }

    /**
     * Differs from the parser in DiscussionJson: it URL-decodes the name and does not read
     * new_count or time.
     */
    private DiscussionBean parseDiscussionBean(JSONObject jsonObj) {
        DiscussionBean bean = new DiscussionBean();
        bean.setRemoteId(jsonObj.optString("id"));
		try {
			bean.setSubject(URLDecoder.decode(jsonObj.optString("name"), "utf-8"));
		} catch (Exception e) {
			bean.setSubject(jsonObj.optString("name"));	
			e.printStackTrace();
		}        
        bean.setType(jsonObj.optInt("type"));
        bean.setOwnerId(jsonObj.optInt("owner_id"));
        bean.setOwnerName(jsonObj.optString("owner_name"));
        bean.setCircleId(jsonObj.optString("circle_id"));
        return bean;
    }

    /**
     * Writes the keys that parseOneItem reads for each type, so its output can be parsed back. Any
     * exception, not only JSONException, is caught, and the result is then null.
     */
    public String generateItemStr(IndexItemBean item) {
        String result = null;
        try {
            JSONObject json = new JSONObject();
            json.put("type", item.getItemType());
            json.put("title", item.getTitle());
            // Callers pass the content URL-encoded, as parseOneItem URL-decodes it when reading.
            json.put("content", item.getContent());
            json.put("create_time", item.getCreateTime());
            json.put("new_count", item.getNewCount());

            switch (item.getItemType()) {
                case ConstData.TYPE_INDEX_WEIBO:
					json.put("tweet_id", item.getTweetId());
					json.put("tweet_local_id",item.getTweetLocalId());
                    break;
                // Nested under message to match the shape parseOneItem expects for letters.
                case ConstData.TYPE_INDEX_LETTER://message
                    JSONObject joMsg = new JSONObject();
                    joMsg.put("from_user_id", item.getFromUserId());
                    joMsg.put("from_user_photo", item.getFromUserPhoto());
                    json.put("message", joMsg);
                    break;
                case ConstData.TYPE_INDEX_TALK://discussion
                    json.put("sender_id", item.getFromUserId());
                    json.put("sender_name", item.getFromUserName());
                    DiscussionBean discuBean = item.getTalkBean();
                    // With no talk bean, the discussion key is left out, and parseOneItem then
                    // skips it.
                    if (discuBean != null) {
                        JSONObject joDis = new JSONObject();
                        joDis.put("id", discuBean.getRemoteId());
                        // The subject is written as held, and parseOneItem URL-decodes it when
                        // reading. For example, a stored name "x%20y" reads back as "x y".
                        joDis.put("name", discuBean.getSubject());
                        joDis.put("type", discuBean.getType());
                        joDis.put("owner_id", discuBean.getOwnerId());
                        joDis.put("owner_name", discuBean.getOwnerName());
                        joDis.put("circle_id", discuBean.getCircleId());
                        json.put("discussion", joDis);
                    }
                    break;
                default:
                    break;
            }
            result = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
