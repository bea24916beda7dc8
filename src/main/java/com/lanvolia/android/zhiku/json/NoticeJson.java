/*
 * Turns a notice list reply into NoticeBean items plus a has_next_page flag, and builds the small
 * {"action": n} request body. parseNotices checks status with the inherited parseResult and passes
 * each array element to getNoticeBean. getNoticeBean URL-decodes the text fields as UTF-8, keeping
 * the raw text when decoding throws. It fills the circle fields only from a nested params object.
 */
package com.lanvolia.android.zhiku.json;

import com.lanvolia.android.zhiku.model.NoticeBean;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.net.URLDecoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeJson extends BaseJson{
	/**
	 * Returns {message, hasNextPage}. A missing notices array just yields an empty success. A null
	 * or failed notice is added as a null element, so the list can contain nulls.
	 */
	public Object[] parseNotices(List<NoticeBean> beans, String result) {
		String str;
		boolean hasNextPage = false;
		try {
			JSONObject jsonResult = new JSONObject(result);
			boolean status = parseResult(jsonResult);
			if (status) {
				hasNextPage = jsonResult.optBoolean("has_next_page");
				JSONArray jsonNotices = jsonResult.optJSONArray("notices");
				if (jsonNotices != null) {
					int noticeLength = jsonNotices.length();
					for (int i = 0; i < noticeLength; i++) {
						JSONObject jsonNotice = jsonNotices.optJSONObject(i);
						NoticeBean bean = getNoticeBean(jsonNotice);
						beans.add(bean);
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
		return new Object[] { str, hasNextPage };
	}
	
		private NoticeBean getNoticeBean(JSONObject jsonNotice) {
		if (jsonNotice == null) {
			return null;
		}
		NoticeBean noticeBean = new NoticeBean();
		try {
			noticeBean.setRemoteId(jsonNotice.optString("id"));
			// 文本字段先做URL解码，解码失败时使用原文
			try {
				// Decoding also turns + into a space. A malformed escape, such as a lone %, makes
				// URLDecoder throw IllegalArgumentException, which the catch handles.
				noticeBean.setNoticeContent(URLDecoder.decode(jsonNotice.optString("content"), "utf-8"));
			} catch (Exception e) {
				noticeBean.setNoticeContent(jsonNotice.optString("content"));
			}
			noticeBean.setNoticeOperate(jsonNotice.optString("operation"));
			noticeBean.setTransact(jsonNotice.optBoolean("transact"));
			noticeBean.setCreateTime(jsonNotice.optString("time"));
			try {
				noticeBean.setReason(URLDecoder.decode(jsonNotice.optString("reason"), "utf-8"));
			} catch (Exception e) {
				noticeBean.setReason(jsonNotice.optString("reason"));
			}
			try {
				noticeBean.setRefuseReason(URLDecoder.decode(jsonNotice.optString("refuse_reson"), "utf-8"));
			} catch (Exception e) {
				noticeBean.setRefuseReason(jsonNotice.optString("refuse_reson"));
			}
			CommonUtils.log("i", "refuse_reson=====================>", noticeBean.getRefuseReason()+"");
			// A notice counts as read only when is_read is exactly 1; a missing key or any other
			// value means unread.
			noticeBean.setIsRead(jsonNotice.optInt("is_read") == 1);
			JSONObject jsonParam = jsonNotice.optJSONObject("params");
			// Circle fields are set only when params is a JSON object; otherwise they keep the
			// bean's defaults.
			if (jsonParam != null) {
				noticeBean.setCircleId(jsonParam.optString("circle_id"));
				noticeBean.setCircleType(jsonParam.optString("circle_type"));
				noticeBean.setPhotoId(jsonParam.optString("photo"));
				try {
					noticeBean.setCircleName(URLDecoder.decode(jsonParam.optString("circle_name"), "utf-8"));
				} catch (Exception e) {
					noticeBean.setCircleName(jsonParam.optString("circle_name"));
				}
			}
		} catch (Exception e) {
			// Any other exception drops the whole notice, returning null instead of a half-filled
			// bean.
			e.printStackTrace();
			noticeBean = null;
		}
		return noticeBean;
	}
	
	/**
	 * Builds {"action": action}. The method returns null only if a JSONException is caught.
	 */
	public String takeNotice(int action) {
		JSONObject obj;
		String str = null;
		try {
			obj = new JSONObject();
			obj.put("action", action);
			str = obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return str;
	}
}
