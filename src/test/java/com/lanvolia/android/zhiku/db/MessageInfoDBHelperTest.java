/*
 * Checks under Robolectric that MessageInfoDBHelper keeps index reminders per logged-in user. The
 * same notice is stored under two user ids and deleted under one. The index list is then reloaded
 * for each user to see what is left.
 */
package com.lanvolia.android.zhiku.db;

import static org.junit.Assert.assertEquals;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.AppRunner;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.model.IndexItemBean;
import com.lanvolia.android.zhiku.model.UserBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MessageInfoDBHelperTest {

	/** Two users of one phone each keep a notice reminder; deleting one user's leaves the other's. */
	@Test
	public void deletesAReminderOfTheLoggedInUserOnly() {
		AppRunner.device();
		UserBean user = AppContextData.getInstance().getUserBeanInstance();
		MessageInfoDBHelper helper = AppContextData.getInstance().getMessageInfoDBHelperInstance();
		IndexItemBean notice = new IndexItemBean();
		notice.setItemType(ConstData.TYPE_INDEX_NOTICE);
		notice.setTitle("系统通知");
		// The loop stores the notice once as user 7 and once as user 8, so the remote id is still
		// 8 when the loop ends.
		for (int uid : new int[] {7, 8}) {
			user.setRemoteId(uid);
			helper.updateItemsCommon(Collections.singletonList(notice));
		}

		// The delete runs while user 8 is current, so reloading user 8's items is expected to
		// leave the index data empty.
		helper.deleteOneItem(notice);
		helper.initAllItemsByUserId();
		assertEquals(0, AppContextData.getInstance().getIndexDataInstance().size());
		// Switching back to user 7 and reloading shows that user 7's copy survived the delete.
		user.setRemoteId(7);
		helper.initAllItemsByUserId();
		assertEquals(1, AppContextData.getInstance().getIndexDataInstance().size());
	}
}
