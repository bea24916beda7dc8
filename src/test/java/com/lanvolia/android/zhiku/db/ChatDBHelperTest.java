/*
 * Checks under Robolectric that a failed message handed to ChatDBHelper.updateMsg can be read back
 * through getAllMsgsByToUid with its content and send tag intact.
 */
package com.lanvolia.android.zhiku.db;

import static org.junit.Assert.assertEquals;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.AppRunner;
import com.lanvolia.android.zhiku.model.MessageBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatDBHelperTest {

	/** An unsent message is kept in the database and listed again for its receiver. */
	@Test
	public void storesAMessageAndReadsItBack() {
		AppRunner.device();
		// The logged-in user's remote id is set before the helper is used, so the stored row is
		// written while user 7 is current.
		AppContextData.getInstance().getUserBeanInstance().setRemoteId(7);
		ChatDBHelper helper = AppContextData.getInstance().getChatDBHelperInstance();
		MessageBean bean = new MessageBean();
		bean.setSendTag("tag-1");
		bean.setToUid(9);
		bean.setMsgContent("你好");
		bean.setSendingStatus(2); // 发送失败: kept for resending

		helper.updateMsg(bean);

		// The query uses receiver id 9, the same value given to setToUid, and exactly that one
		// stored message is expected back.
		List<MessageBean> stored = helper.getAllMsgsByToUid(9);
		assertEquals(1, stored.size());
		assertEquals("你好", stored.get(0).getMsgContent());
		assertEquals("tag-1", stored.get(0).getSendTag());
	}
}
