/*
 * Reads three unread counters into an int[3] holding notices, messages and discussions. A failed
 * status or parse error leaves zeros. Because getInt throws on a missing key, a reply without
 * unread_message_num keeps nums[0] and leaves the other two slots at 0.
 */
package com.lanvolia.android.zhiku.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 未读数量json解析
 * 
 */
public class NewMsgNumJson extends BaseJson {

	/**
	 * @param result
	 * @return int[] 该数组包含未读通知数量,未读消息数量,未读讨论数量
	 */
	public  int[] parseNotices(String result) {
		int[] nums = new int[3];
		try {
			JSONObject jsonResult = new JSONObject(result);
			boolean status = parseResult(jsonResult);
			if (status) {
				nums[0] = jsonResult.getInt("unread_notice_num");
				nums[1] = jsonResult.getInt("unread_message_num");
				nums[2] = jsonResult.getInt("unread_discussion_num");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return nums;
	}
}
