/*
 * Parses a paged contacts response in which friends and organisations arrive in two separate
 * arrays. Both are appended to one ContactsBean list, friends first and then organisations, and
 * told apart by type 1 and type 2. The method returns the status string and the has_next_page flag
 * in a two-slot array, like the other parsers. Friend signatures are URL-decoded as UTF-8, falling
 * back to the raw text when decoding throws. Missing arrays are skipped without error.
 */
package com.lanvolia.android.zhiku.json;

import com.lanvolia.android.zhiku.model.ContactsBean;

import java.net.URLDecoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendJson extends BaseJson {
    public Object[] parseFriends(List<ContactsBean> contactsBeans, String result) {
        Object[] rv = new Object[2];
        rv[1] = false;
        try {
            JSONObject json = new JSONObject(result);
            if (parseResult(json)) {
                rv[1] = json.optBoolean("has_next_page");
                JSONArray jsonArray = json.optJSONArray("friends");
                if (jsonArray != null && jsonArray.length() > 0) {
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        contactsBeans.add(parseFriendInfo(jsonArray.optJSONObject(i)));
                    }
                }
                // The same variable is reused for the orgs array, so all organisations land after
                // every friend in the list.
                jsonArray = json.optJSONArray("orgs");
                if (jsonArray != null && jsonArray.length() > 0) {
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        contactsBeans.add(parseOrgInfo(jsonArray.optJSONObject(i)));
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
     * Marks every entry as a friend of type 1 and copies the account, mobile number, visibility
     * and friend_id. For example, a signature "a%20b" is stored as "a b".
     */
    private ContactsBean parseFriendInfo(JSONObject json) {
        ContactsBean userBean = new ContactsBean();
        userBean.setRemoteId(json.optInt("id"));
        userBean.setPhotoId(json.optString("photo"));
        userBean.setConAccount(json.optString("account"));
        userBean.setName(json.optString("name"));
        userBean.setPhoneNum(json.optString("mobile"));
        userBean.setFriend(true);
        userBean.setVisible(json.optBoolean("visible"));
        userBean.setFriendId(json.optInt("friend_id"));
        userBean.setType(1);
		// A malformed escape such as "%zz" makes decode throw. The catch then stores the undecoded
		// signature, so one bad value never drops the contact.
		try {
			userBean.setSignature(URLDecoder.decode(json.optString("signature"), "utf-8"));
		} catch (Exception e) {
			userBean.setSignature(json.optString("signature"));
			e.printStackTrace();
		}
		return userBean;
    }

    /**
     * Organisations also get the friend flag set to true, but they carry type 2 and a parent_id in
     * place of the friend details.
     */
    private ContactsBean parseOrgInfo(JSONObject json) {
        ContactsBean userBean = new ContactsBean();
        userBean.setRemoteId(json.optInt("id"));
        userBean.setName(json.optString("name"));
        userBean.setFriend(true);
        userBean.setType(2);
        userBean.setParentId(json.optInt("parent_id"));
        return userBean;
    }
}
