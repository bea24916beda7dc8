/*
 * Parses contact and organization responses into ContactsBean and UserBean objects and builds the
 * visibility-settings request body. Contacts are stored with type 1 and organizations with type 2,
 * both in the same caller-supplied list. Each public parser returns "success" or an error message,
 * and the list-page variants also return a next-page flag in an Object array. parseSetingType
 * writes the setting type into the static ContactApi.mSettingType, so every reader of that field
 * sees the last parsed value.
 */
package com.lanvolia.android.zhiku.json;

import com.lanvolia.android.zhiku.api.ContactApi;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.model.UserInfoOtherBean;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactJson extends BaseJson {

    /**
     * Fills userBeanList with contacts first, then organizations, all given parentId orgId. Both
     * "contacts" and "orgs" are required. A missing "orgs" throws after contacts were added, which
     * leaves a partly filled list alongside the default error message.
     */
    public String parseContacts(List<ContactsBean> userBeanList, String resultJson,int orgId){
        String errMsg = "结果解析异常";
        ContactsBean userBean ;
         try {
            JSONObject json = new JSONObject(resultJson);
            if (parseResult(json)) {
                JSONArray jsonArray = json.getJSONArray("contacts");
                int len =jsonArray.length();
                for(int i=0;i<len;i++){
                    userBean = parseContacts(jsonArray.getJSONObject(i),orgId);
                    userBeanList.add(userBean);
                }
                //解析组织的部分
                jsonArray = json.getJSONArray("orgs");
                len = jsonArray.length();
                for(int i=0;i<len;i++){
                    // Organizations parsed here keep their name undecoded, unlike the
                    // parseOrgs(JSONObject) overload.
                    userBean = parseOrgs(jsonArray.getJSONObject(i),orgId);
                    userBeanList.add(userBean);
                }
                return "success";
            }

             errMsg = parseMessage(json);
        } catch (JSONException e) {
             e.printStackTrace();
         }
        return errMsg;
    }

    private ContactsBean parseOrgs(JSONObject json,int orgId){
        ContactsBean userBean;
        userBean = new ContactsBean();
        userBean.setRemoteId(json.optInt("id"));
        userBean.setName(json.optString("name"));
        userBean.setFriend(json.optBoolean("is_friend"));
        userBean.setCircleId(json.optString("circle_id"));
        userBean.setPhotoId(json.optString("photo"));
        // Type 2 marks an organization entry, as opposed to type 1 for a person.
        userBean.setType(2);
        // The parent is the org being browsed, not any parent_id from the response.
        userBean.setParentId(orgId);
        userBean.setForceVisible(json.optBoolean("force_visible"));
        userBean.setVisible(json.optBoolean("visible"));
        CommonUtils.log("i", "name=" + json.optString("name"), json.optBoolean("visible") + "");

        return userBean;
    }

    /**
     * The name is stored raw here. Only the signature is URL-decoded, and it falls back to the raw
     * text if decoding throws.
     */
    private ContactsBean parseContacts(JSONObject json,int orgId){
        ContactsBean userBean;
        userBean = new ContactsBean();
        userBean.setRemoteId(json.optInt("id"));
        userBean.setConAccount(json.optString("account") );
        userBean.setName(json.optString("name"));
        userBean.setPhotoId(json.optString("photo"));
        userBean.setPhoneNum(json.optString("mobile"));
        userBean.setFriend(json.optBoolean("is_friend"));
        userBean.setVisible(json.optBoolean("visible"));
        try{
            userBean.setSignature(URLDecoder.decode(json.optString("signature"),"utf-8"));
        }catch (Exception e){
            userBean.setSignature(json.optString("signature"));
            e.printStackTrace();
        }

        CommonUtils.log("i", "name=" + json.optString("name"), json.optBoolean("visible") + "");
        // Type 1 marks a person entry, and its parent is the requested orgId.
        userBean.setType(1);
        userBean.setParentId(orgId);

        return userBean;
    }

    /**
     * A settings variant of the list parser. It uses the single-argument helpers, which decode
     * names and take each org's own parent_id. It returns {message, hasNextPage}, and "orgs" is
     * required here as well.
     */
    public Object[] parseContactsSetting(List<ContactsBean> userBeanList, String resultJson){
        String errMsg = "结果解析异常";
        ContactsBean userBean ;
        Boolean hasNextPage = false;
        try {
            JSONObject json = new JSONObject(resultJson);
            if (parseResult(json)) {
                hasNextPage = json.optBoolean("has_next_page");
                JSONArray jsonArray = json.getJSONArray("contacts");
                int len =jsonArray.length();
                for(int i=0;i<len;i++){
                    userBean = parseContacts(jsonArray.getJSONObject(i));
                    userBeanList.add(userBean);
                }
                //解析组织的部分

                jsonArray = json.getJSONArray("orgs");
                len = jsonArray.length();
                for(int i=0;i<len;i++){
                    userBean = parseOrgs(jsonArray.getJSONObject(i));
                    userBeanList.add(userBean);
                }
                return new Object[]{"success", hasNextPage};
            }

            errMsg = parseMessage(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new Object[]{errMsg, hasNextPage};
    }

    /**
     * Each org's parent comes from its own "parent_id" field. The name is UTF-8 URL-decoded, and
     * the raw text is kept if decoding throws.
     */
    private ContactsBean parseOrgs(JSONObject json){
        ContactsBean userBean;
        userBean = new ContactsBean();
        userBean.setRemoteId(json.optInt("id"));
        try {
            userBean.setName("" + URLDecoder.decode(json.optString("name"), "utf-8"));
        } catch (Exception e) {
            userBean.setName(json.optString("name"));
        }
        userBean.setFriend(json.optBoolean("is_friend"));
        userBean.setCircleId(json.optString("circle_id"));
        userBean.setPhotoId(json.optString("photo"));
        userBean.setType(2);
        userBean.setParentId(json.optInt("parent_id"));
        userBean.setVisible(json.optBoolean("visible"));
        userBean.setForceVisible(json.optBoolean("force_visible"));
        CommonUtils.log("i", "name=" + json.optString("name"), json.optInt("parent_id") + "");

        return userBean;
    }

    /**
     * Like the two-argument parseContacts but with a decoded name, and parentId is never set, so
     * it keeps the ContactsBean default.
     */
    private ContactsBean parseContacts(JSONObject json) {
        ContactsBean userBean;
        userBean = new ContactsBean();
        userBean.setRemoteId(json.optInt("id"));
        userBean.setConAccount(json.optString("account") );
        try {
            userBean.setName("" + URLDecoder.decode(json.optString("name"), "utf-8"));
        } catch (Exception e) {
            userBean.setName("" + json.optString("name"));
            e.printStackTrace();
        }
        userBean.setPhotoId(json.optString("photo"));
        userBean.setPhoneNum(json.optString("mobile"));
        userBean.setFriend(json.optBoolean("is_friend"));
        userBean.setVisible(json.optBoolean("visible"));
        try{
            userBean.setSignature(URLDecoder.decode(json.optString("signature"),"utf-8"));
        }catch (Exception e){
            userBean.setSignature(json.optString("signature"));
            e.printStackTrace();
        }
        CommonUtils.log("i", "name=" + json.optString("name"), json.optBoolean("visible") + "");

        userBean.setType(1);
        return userBean;
    }

    /**
     * Reads only "contacts", with parentId fixed to 0; "orgs" is ignored. Returns {message,
     * hasNextPage}.
     */
    public Object[] parseContacts(List<ContactsBean> userBeanList, String resultJson) {
        String errMsg = "结果解析异常";
        ContactsBean userBean;
        Boolean hasNextPage = false;
        try {
            JSONObject json = new JSONObject(resultJson);
            if (parseResult(json)) {
                hasNextPage = json.optBoolean("has_next_page");
                JSONArray jsonArray = json.getJSONArray("contacts");
                int len = jsonArray.length();
                for (int i = 0; i < len; i++) {
                    userBean = parseContacts(jsonArray.getJSONObject(i),0);
                    userBeanList.add(userBean);
                }
                return new Object[]{"success", hasNextPage};
            }
            errMsg = parseMessage(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new Object[]{errMsg, hasNextPage};
    }

    /**
     * Top-level text fields use the one-argument URLDecoder.decode, which uses the platform
     * default charset. It throws IllegalArgumentException on malformed escapes such as "%zz", and
     * that exception reaches parseUserInfo's catch with userBean already partly filled.
     */
    private void parseContactInfo(UserBean userBean,JSONObject jo){
        userBean.setName("" + URLDecoder.decode(jo.optString("name")));
        userBean.setSex(jo.optInt("sex") == 1);
        userBean.setEmail(jo.optString("email"));
        userBean.setWorkId(jo.optString("code"));
        userBean.setTitle("" + URLDecoder.decode(jo.optString("title")));
        userBean.setMobilePhone(jo.optString("mobile"));
        userBean.setCellPhone(jo.optString("tel"));
        userBean.setDepartment(jo.optString("orgs"));
        userBean.setAddress("" + URLDecoder.decode(jo.optString("address")));
        userBean.setNote("" + URLDecoder.decode(jo.optString("note")));
        userBean.setBirthday(jo.optString("birthday"));
        userBean.setFavorite("" + URLDecoder.decode(jo.optString("favorite")));
        userBean.setPhotoId(jo.optString("photo"));
        try{
            userBean.setSignature(URLDecoder.decode(jo.optString("signature"),"utf-8"));
        }catch (Exception e){
            userBean.setSignature(jo.optString("signature"));
            e.printStackTrace();
        }
        userBean.setFriend(jo.optBoolean("is_friend"));
        userBean.setVisible(jo.optBoolean("visible"));

        UserInfoOtherBean userInfoOtherBean ;
        // "others" is optional. When it is absent, setUserInfoOtherBeans is never called.
        JSONArray jsonArray = jo.optJSONArray("others");
        if(jsonArray != null){
            int len = jsonArray.length();
            List<UserInfoOtherBean> userInfoOtherBeanList = new ArrayList<UserInfoOtherBean>();
            for(int i=0;i<len;i++){
                // The jo parameter is reused for each array element, so every top-level field must
                // be read before this loop.
                jo = jsonArray.optJSONObject(i);
                userInfoOtherBean = new UserInfoOtherBean();
                userInfoOtherBean.setId(jo.optString("id"));
                userInfoOtherBean.setKey(jo.optString("key"));
                userInfoOtherBean.setType(jo.optString("type"));
                userInfoOtherBean.setEditable(jo.optInt("editable"));
                try {
                    // If decoding throws, the same decode is tried once more, and on a second
                    // failure the raw value is stored. A bad "value" therefore never aborts the
                    // whole parse.
                    userInfoOtherBean.setValue("" + URLDecoder.decode(jo.optString("value")));
                } catch (Exception e) {
                    try {
                        userInfoOtherBean.setValue(URLDecoder.decode(jo.optString("value")));
                    }catch (Exception e1){
                        userInfoOtherBean.setValue(jo.optString("value"));
                        e1.printStackTrace();
                    }
                }

                userInfoOtherBeanList.add(userInfoOtherBean);
            }
            userBean.setUserInfoOtherBeans(userInfoOtherBeanList);
        }
    }

    /**
     * Fills only id, decoded name, department and photo. A malformed name escape is caught below,
     * and the default error message is returned.
     */
    public String parseCallUserInfo(UserBean userBean,String resultJson){
        String errMsg = "结果解析异常";
        try {
            JSONObject json = new JSONObject(resultJson);
            if (parseResult(json)) {
                parseCallContactInfo(userBean, json);
                return "success";
            }
            errMsg = parseMessage(json);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return errMsg;
    }

    private void parseCallContactInfo(UserBean userBean,JSONObject jo){
        userBean.setRemoteId(jo.optInt("id"));
        userBean.setName("" + URLDecoder.decode(jo.optString("name")));
        userBean.setDepartment(jo.optString("department"));
        userBean.setPhotoId(jo.optString("photo"));
    }

    /**
     * Full profile parse through parseContactInfo. Returns "success", the server message, or the
     * default message on malformed JSON or a bad URL escape.
     */
    public String parseUserInfo(UserBean userBean,String resultJson){
        String errMsg = "结果解析异常";
        try {
            JSONObject json = new JSONObject(resultJson);
            if (parseResult(json)) {
                parseContactInfo(userBean, json);
                return "success";
            }
            errMsg = parseMessage(json);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return errMsg;
    }

    public String parseSetingType(String resultJson) {
        String errMsg = "结果解析异常";

        try {
            JSONObject json = new JSONObject(resultJson);
            if (parseResult(json)) {
                // This is a static field shared by the whole app, and it is overwritten only on a
                // successful response.
                ContactApi.mSettingType = json.optInt("type");
                CommonUtils.log("i", "settingType=", ContactApi.mSettingType + "");

                return "success";
            }

            errMsg = parseMessage(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errMsg;
    }

    /**
     * Exactly one key carries ids and the other is sent empty. For example, ("3,5", 0) gives
     * {"ids_org_visible":"3,5","ids_user_visible":""}, and any nonzero type puts the ids under
     * "ids_user_visible" instead.
     */
    public String getSettingJson(String ids, int type){
        JSONObject jo = new JSONObject();
        try {
            if(type ==0){
                jo.put("ids_org_visible", ids);
                jo.put("ids_user_visible", "");
            }else{
                jo.put("ids_org_visible", "");
                jo.put("ids_user_visible", ids);
            }
            return jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
