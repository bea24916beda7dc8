package com.lanvolia.android.zhiku.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanvolia.android.zhiku.AppRunner;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.backup.MessageDetailActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseUserActivity;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StandIns;

/** The information tab's jobs (B1-B12): messages, discussions, notices and push, between two users. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

	@Before
	public void standIns() {
		StandIns.start();
		StandIns.reset();
		StandIns.setEndDate(1, "2099-12-31");
		AppRunner.device();
	}

	private static TabActivity logIn(String account) {
		Robolectric.buildActivity(LoadAppActivity.class).setup();
		TabActivity tabMain = (TabActivity) AppRunner.login(AppRunner.next(6000), account, "abc123");
		AppRunner.skipGuide(tabMain);
		return tabMain;
	}

	/** Logs out from the More screen and logs in with another account, as a second user of the device would. */
	private static TabActivity switchTo(TabActivity tabMain, String account) {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// screens started before (already shown)
		}
		tabMain.getCurrentActivity().findViewById(R.id.act_index_topbar_right_btn).performClick();
		AppRunner.popup().findViewById(R.id.option_04_ll).performClick();
		Activity more = AppRunner.next(3000);
		more.findViewById(R.id.act_tabmain_more_top_exit_ll).performClick();
		AppRunner.popup().findViewById(R.id.option_01_ll).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_sure_btn).performClick();
		TabActivity next = (TabActivity) AppRunner.login(AppRunner.next(8000), account, "abc123");
		AppRunner.skipGuide(next);
		return next;
	}

	/** Picks from the "+" popup of the information tab; the picker it opens returns the given result. */
	private static Activity addThenChoose(TabActivity tabMain, int option, Intent chosen) {
		TabMainInfoActivity info = (TabMainInfoActivity) tabMain.getCurrentActivity();
		info.findViewById(R.id.act_index_topbar_mid_btn).performClick();
		AppRunner.popup().findViewById(option).performClick();
		ShadowActivity.IntentForResult picker = shadowOf((Activity) tabMain).getNextStartedActivityForResult();
		assertEquals(ChooseUserActivity.class.getName(), picker.intent.getComponent().getClassName());
		info.onActivityResult(picker.requestCode, Activity.RESULT_OK, chosen);
		return AppRunner.next(3000);
	}

	private static JSONObject state() {
		return JSON.parseObject(StandIns.state());
	}

	private static boolean pushed(int uid, int type) {
		for (Object o : state().getJSONArray("pushes")) {
			JSONObject p = (JSONObject) o;
			if (p.getString("topic").equals(String.valueOf(uid)) && p.getIntValue("type") == type) return true;
		}
		return false;
	}

	@Test
	public void privateMessageReachesTheOtherUser() {
		TabActivity tabMain = logIn("13800000002");
		Intent chosen = new Intent().putExtra("ChooseUserId", 3).putExtra("ChooseUserName", "王强");
		Activity chat = addThenChoose(tabMain, R.id.option_01_ll, chosen);
		assertTrue(chat instanceof MessageDetailActivity);
		ListView list = chat.findViewById(R.id.act_messagedetail_lv);

		((EditText) chat.findViewById(R.id.act_message_input_et)).setText("你好，王强");
		chat.findViewById(R.id.act_message_send_btn).performClick();

		assertTrue(AppRunner.settle(() -> state().getJSONArray("messages") != null, 8000));
		JSONObject sent = state().getJSONArray("messages").getJSONObject(0);
		assertEquals(2, sent.getIntValue("from_user_id"));
		assertEquals(3, sent.getIntValue("to_user_id"));
		assertEquals("你好，王强", sent.getString("content"));
		assertTrue(pushed(3, 3));
		System.out.println(AppRunner.rows(list));
		assertTrue(AppRunner.settle(() -> AppRunner.rows(list).contains("你好，王强"), 3000));

		chat.findViewById(R.id.act_common_topbar_back_btn).performClick();
		TabActivity other = switchTo(tabMain, "13800000003");
		ListView index = other.getCurrentActivity().findViewById(R.id.slidedel_slv);
		assertTrue(AppRunner.settle(() -> AppRunner.rows(index).contains("李娜:你好，王强"), 5000));
		System.out.println(AppRunner.rows(index));
		index.performItemClick(null, 0, 0);
		Activity received = AppRunner.next(3000);
		ListView receivedList = received.findViewById(R.id.act_messagedetail_lv);
		assertTrue(AppRunner.settle(() -> AppRunner.rows(receivedList).contains("你好，王强"), 5000));
	}
}
