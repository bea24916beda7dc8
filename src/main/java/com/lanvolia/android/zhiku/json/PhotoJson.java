/*
 * Handles the avatar check exchange. buildCheckPhoto lists the beans to ask about. parseCheckPhoto
 * turns the reply into beans stamped with the current time. That stamp feeds back into
 * buildCheckPhoto, which skips any bean checked within the last 1000 ms. Unlike the other parsers
 * here, it reads result itself rather than going through BaseJson.
 */
package com.lanvolia.android.zhiku.json;

import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoJson {
    /**
     * 根据读取id和头像id生成检查头像的请求json，1秒内已检查过的跳过
     */
    public String buildCheckPhoto(List<PhotoBean> beans) {
        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            for (PhotoBean bean : beans) {
                // For example, a bean stamped 400 ms ago is left out and one stamped 1500 ms ago
                // is sent. If every bean is skipped, photos_check is an empty array.
                if (new Date().getTime() - bean.getDateTime() < 1000) {
                    continue;
                }
                JSONObject jsonPhoto = new JSONObject();
                jsonPhoto.put("obj_id", bean.getKey());
                // A null photo id is sent as "-1".
                jsonPhoto.put("photo_url", (bean.getPhotoId() == null) ? "-1" : bean.getPhotoId());
                jsonArray.put(jsonPhoto);
            }
            json.put("photos_check", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * 解析头像检查结果，返回服务器给出的需要更新的头像列表；没有或解析失败时返回null
     */
    public List<PhotoBean> parseCheckPhoto(int photoType, String checkPhotoRes) {
        CommonUtils.log("i", "resultJsonresultJson", checkPhotoRes);
        List<PhotoBean> photoBeans = null;
        try {
            JSONObject jsonAll = new JSONObject(checkPhotoRes);
            // Only a result of "200" yields beans. Any other status, an empty array or a
            // JSONException returns null.
            if (jsonAll.optString("result").equals("200")) {
                JSONArray jsonArray = jsonAll.getJSONArray("photos_check");
                if (jsonArray != null) {
                    int length = jsonArray.length();
                    if (length > 0) {
                        photoBeans = new ArrayList<PhotoBean>();
                        for (int i = 0; i < length; i++) {
                            PhotoBean bean = new PhotoBean();
                            JSONObject jsobj;
                            jsobj = jsonArray.getJSONObject(i);
                            bean.setKey(jsobj.optString("obj_id"));
                            String photoName = jsobj.optString("photo_url");
                            bean.setPhotoId(photoName);
                            bean.setPhotoType(photoType);
                            // The stamp makes a buildCheckPhoto call within the next second skip
                            // this bean.
                            bean.setDateTime(new Date().getTime());
                            photoBeans.add(bean);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            photoBeans = null;
        }
        return photoBeans;
    }
}
