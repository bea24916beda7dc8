/*
 * Queries new-item counts past three first ids, for messages, notices and discussions, and returns
 * the int array NewMsgNumJson builds from the reply.
 */
package com.lanvolia.android.zhiku.api;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.json.NewMsgNumJson;
import com.lanvolia.android.zhiku.service.ListenNetState;

public class NewMsgCountApi extends BaseApi{
	
	private final String mController = "new_msg_num";
	
	private int[] getMsgCount(String msgFirstId, String noticeFirstId,String discussionFirstId){
		// Stays null when offline, when no response arrives or when the status is not 200, so a
		// caller must handle null.
		int[] rs = null;
		
		if (ListenNetState.haveInternet()) {
			StringBuffer url = new StringBuffer(ConstData.GENERAL_URL).append(
					mUserBean.getRemoteId()).append("/").append(mController);
			url.append("?")
				.append("message_first_id=").append(msgFirstId)
				.append("&notice_first_id=").append(noticeFirstId)
				.append("&discussion_first_id=").append(discussionFirstId)
				;
			String[] respone = mAndroidHttp.httpConnection("GET",
					url.toString(), null);
			
			if (respone != null) {
				if (respone[0].equals("200")) {
					NewMsgNumJson newMsgNumJson = new NewMsgNumJson();
					rs = newMsgNumJson.parseNotices(respone[1]);
				}
			}
		}
		return rs;
	}

}
