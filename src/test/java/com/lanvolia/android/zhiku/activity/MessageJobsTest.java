/*
 * End-to-end Robolectric tests of the information tab's jobs: private messages, discussions, join
 * requests and their notices, push delivery, attachments and the failed-upload notification. Each
 * test logs in through AppRunner, drives real screens by clicking their views, and then asserts
 * both on what the UI shows and on the records in the JSON state that StandIns returns. Helpers
 * such as addThenChoose, switchTo and closeAndReopen chain screens the way a user would. Several
 * of them first drain the application's record of started screens, so the AppRunner.next that
 * follows sees only the screen they just opened. The static chatController carries the last chat
 * built by addThenChoose to tests that must drive its lifecycle by hand.
 */
package com.lanvolia.android.zhiku.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanvolia.android.zhiku.AppRunner;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.backup.MessageDetailActivity;
import com.lanvolia.android.zhiku.activity.backup.TalkDetailActivity;
import com.lanvolia.android.zhiku.activity.infomation.MessageInfoActivity;
import com.lanvolia.android.zhiku.activity.infomation.NoticeInfoActivity;
import com.lanvolia.android.zhiku.activity.infomation.TalkSettingActivity;
import com.lanvolia.android.zhiku.activity.transmite.manager.TransmiteManagerTabActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseUserActivity;
import com.lanvolia.android.zhiku.activity.announcement.MainAnnouncementActivity;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.receiver.PushMessageReceiver;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StandIns;

/** The information tab's jobs (B1-B12): messages, discussions, notices and push, between two users. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {
	/** the chat screen opened last, driven through its lifecycle as the system would */
	private static ActivityController<? extends Activity> chatController;

	/**
	 * Runs before every test, so each one starts with a reset state and with company 1's end date
	 * set far ahead, which lets sending work until a test lapses the term itself.
	 */
	@Before
	public void standIns() {
		StandIns.start();
		// Resetting after start keeps records left by an earlier test out of this one's state
		// assertions.
		StandIns.reset();
		StandIns.setEndDate(1, "2099-12-31");
		AppRunner.device();
	}

	/** Logs out from the More screen and logs in with another account, as a second user of the device would. */
	private static TabActivity switchTo(TabActivity tabMain, String account) {
		// Drains every start already recorded by the shadow application, so the starts that follow
		// are the only ones left when AppRunner.next looks for a new screen.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// screens started before (already shown)
		}
		// The top bar's right button opens a popup, and its fourth option leads to the More
		// screen.
		tabMain.getCurrentActivity().findViewById(R.id.act_index_topbar_right_btn).performClick();
		AppRunner.popup().findViewById(R.id.option_04_ll).performClick();
		Activity more = AppRunner.next(3000);
		more.findViewById(R.id.act_tabmain_more_top_exit_ll).performClick();
		// Option 01 of the exit popup logs out, while closeAndReopen picks option 02 to close the
		// app instead; either way the warning dialog must then be confirmed.
		AppRunner.popup().findViewById(R.id.option_01_ll).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_sure_btn).performClick();
		// After logout the login screen comes up within 8000 ms, AppRunner.login fills it with the
		// other account and the shared password, and the main tabs it reaches are returned once
		// the guide is skipped.
		TabActivity next = (TabActivity) AppRunner.login(AppRunner.next(8000), account, "abc123");
		AppRunner.skipGuide(next);
		return next;
	}

	/** Picks from the "+" popup of the information tab; the picker it opens returns the given result. */
	private static Activity addThenChoose(TabActivity tabMain, int option, Intent chosen) {
		// The current tab must be the information tab, or this cast throws.
		TabMainInfoActivity info = (TabMainInfoActivity) tabMain.getCurrentActivity();
		// The top bar's middle button opens the "+" popup. In these tests option 01 leads to a
		// private chat and option 02 to a discussion.
		info.findViewById(R.id.act_index_topbar_mid_btn).performClick();
		AppRunner.popup().findViewById(option).performClick();
		// The picker is started for result by the tab host, so the request is read from the
		// TabActivity's shadow, not from the child activity.
		ShadowActivity.IntentForResult picker = shadowOf((Activity) tabMain).getNextStartedActivityForResult();
		assertEquals(ChooseUserActivity.class.getName(), picker.intent.getComponent().getClassName());
		// Robolectric only records the picker's start and never runs it, so the result is handed
		// straight to the info activity with the request code it used, and the given intent serves
		// as the picker's answer.
		info.onActivityResult(picker.requestCode, Activity.RESULT_OK, chosen);
		Intent started = null;
		// Polls in 100 ms settles for up to 3000 ms because the chat may not be started at once
		// after the result. If nothing starts in time, started stays null and the lookup below
		// throws a NullPointerException.
		for (long end = System.currentTimeMillis() + 3000; started == null && System.currentTimeMillis() < end; ) {
			AppRunner.settle(() -> false, 100);
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		try {
			// Robolectric records the started intent but builds no activity, so the chat is built
			// here from that very intent and its controller is kept for later lifecycle steps.
			chatController = Robolectric.buildActivity(
					Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
		} catch (ClassNotFoundException e) {
			// Rethrown unchecked so that callers need no throws clause.
			throw new IllegalStateException(e);
		}
		// the user waits for the chat's history ("正在加载", then the older page it asks for)
		AppRunner.settle(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
		AppRunner.settle(() -> false, 1000);
		return chatController.get();
	}

	/**
	 * Parses the state afresh on each call, so every check reads the server's records as they are
	 * at that moment.
	 */
	private static JSONObject state() {
		return JSON.parseObject(StandIns.state());
	}

	/**
	 * True when some push has a topic equal to uid's decimal string and the given type; for
	 * example, pushed(3, 3) looks for topic "3" with type 3.
	 */
	private static boolean pushed(int uid, int type) {
		for (Object o : state().getJSONArray("pushes")) {
			JSONObject p = (JSONObject) o;
			if (p.getString("topic").equals(String.valueOf(uid)) && p.getIntValue("type") == type) return true;
		}
		return false;
	}

	@Test
	public void privateMessageReachesTheOtherUser() {
		// This account is user 2 on the server, as the from_user_id check below shows; the chosen
		// partner is user 3.
		TabActivity tabMain = AppRunner.mainTabs("13800000002", "abc123");
		Intent chosen = new Intent().putExtra("ChooseUserId", 3).putExtra("ChooseUserName", "王强");
		Activity chat = addThenChoose(tabMain, R.id.option_01_ll, chosen);
		assertTrue(chat instanceof MessageDetailActivity);
		ListView list = chat.findViewById(R.id.act_messagedetail_lv);

		((EditText) chat.findViewById(R.id.act_message_input_et)).setText("你好，王强");
		chat.findViewById(R.id.act_message_send_btn).performClick();

		// Waits until the text appears anywhere in the raw state JSON, then checks that the first
		// message record holds sender 2, recipient 3 and that text, and that a type-3 push went to
		// topic 3.
		assertTrue(AppRunner.settle(() -> StandIns.state().contains("你好，王强"), 8000));
		JSONObject sent = state().getJSONArray("messages").getJSONObject(0);
		assertEquals(2, sent.getIntValue("from_user_id"));
		assertEquals(3, sent.getIntValue("to_user_id"));
		assertEquals("你好，王强", sent.getString("content"));
		assertTrue(pushed(3, 3));
		// The sent text must also show in the chat's own list.
		assertTrue(AppRunner.settle(() -> AppRunner.rows(list).contains("你好，王强"), 3000));
		// an emoticon from the panel
		chat.findViewById(R.id.act_emoticon_add_btn).performClick();
		// The emoticon panel has no id of its own, so it is found as the GridView child of the
		// chat layout. A view built for its first cell is clicked, and the send below must then
		// carry that emoticon's code text to the server.
		ViewGroup panelParent = chat.findViewById(R.id.act_main_messagedetail_ll);
		for (int i = 0; i < panelParent.getChildCount(); i++) {
			if (panelParent.getChildAt(i) instanceof GridView) {
				GridView panel = (GridView) panelParent.getChildAt(i);
				panel.getAdapter().getView(0, null, panel).performClick();
			}
		}
		chat.findViewById(R.id.act_message_send_btn).performClick();
		assertTrue(AppRunner.settle(() -> StandIns.state().contains("/微笑"), 8000));

		// Leaving the chat makes the main tabs current again, which switchTo relies on.
		chat.findViewById(R.id.act_common_topbar_back_btn).performClick();
		// The recipient logs in on the same device. Their index row shows the sender's name and
		// the newest text, here the emoticon.
		TabActivity other = switchTo(tabMain, "13800000003");
		ListView index = other.getCurrentActivity().findViewById(R.id.slidedel_slv);
		assertTrue(AppRunner.settle(() -> AppRunner.rows(index).contains("李娜:/微笑"), 5000));
		// indexRow locates the row by its text, since this test does not fix the index order.
		index.performItemClick(null, indexRow(index, "李娜:/微笑"), 0);
		Activity received = AppRunner.next(3000);
		ListView receivedList = received.findViewById(R.id.act_messagedetail_lv);
		// The recipient's history must include the first text as well, not only the newest one.
		assertTrue(AppRunner.settle(() -> AppRunner.rows(receivedList).contains("你好，王强"), 5000));
	}

	/**
	 * The picker's single-user answer: an id extra and a name extra.
	 */
	private static Intent user(int id, String name) {
		return new Intent().putExtra("ChooseUserId", id).putExtra("ChooseUserName", name);
	}

	/** Sends a text in an open chat and waits until the server holds it. */
	private static void send(Activity chat, String text) {
		((EditText) chat.findViewById(R.id.act_message_input_et)).setText(text);
		// Fails the test unless the text turns up in the server state within 8000 ms.
		chat.findViewById(R.id.act_message_send_btn).performClick();
		assertTrue(AppRunner.settle(() -> StandIns.state().contains(text), 8000));
	}

	/** the newest message of a chat (above the list's footer) */
	private static View lastRow(ListView list) {
		// getCount() - 2 skips the footer at getCount() - 1; for example, with a count of 5 it
		// builds position 3, the row just above the footer.
		return list.getAdapter().getView(list.getAdapter().getCount() - 2, null, list);
	}

	/** a message of mine shows the failed mark */
	private static boolean failed(View row) {
		// Only rows of the current user's own messages have this status button, so row must be one
		// of them.
		return row.findViewById(R.id.message_chating_me_sendstatus_ib).getVisibility() == View.VISIBLE;
	}

	@Test
	public void messageListOpensAndDeletesAConversation() {
		TabActivity tabMain = AppRunner.mainTabs("13800000002", "abc123");
		Activity chat = addThenChoose(tabMain, R.id.option_01_ll, user(3, "王强"));
		send(chat, "周五开会");
		chat.findViewById(R.id.act_common_topbar_back_btn).performClick();

		// The right-hand popup's option 02 opens the message list.
		tabMain.getCurrentActivity().findViewById(R.id.act_index_topbar_right_btn).performClick();
		AppRunner.popup().findViewById(R.id.option_02_ll).performClick();
		Activity messages = AppRunner.next(3000);
		ListView list = messages.findViewById(R.id.act_main_message_all_mlv);
		// Each conversation row shows the partner's name and, as the next line checks, the last
		// text.
		assertTrue(AppRunner.settle(() -> AppRunner.rows(list).contains("王强"), 5000));
		assertTrue(AppRunner.rows(list).contains("周五开会"));

		// Position 1, because position 0 is the header; the list keeps a header and a footer
		// around its rows, as the count check below shows.
		list.performItemClick(null, 1, 1);
		Activity opened = AppRunner.next(3000);
		assertTrue(opened instanceof MessageDetailActivity);
		ListView history = opened.findViewById(R.id.act_messagedetail_lv);
		assertTrue(AppRunner.settle(() -> AppRunner.rows(history).contains("周五开会"), 5000));

		// The row's status icon works as its delete control. It is clicked on a freshly built view
		// of row 1, and the warning dialog is then confirmed.
		list.getAdapter().getView(1, null, list).findViewById(R.id.main_messageinfo_item_status_iv).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_sure_btn).performClick();
		assertTrue(AppRunner.settle(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(2, list.getAdapter().getCount()); // header and footer only
		// The server keeps the message and only adds user 2 to deleted_by, so the deletion applies
		// to that user alone.
		assertTrue(state().getJSONArray("messages").getJSONObject(0).getJSONArray("deleted_by").contains(2));
	}

	/**
	 * A text sent while the company's term has lapsed fails; once the term is renewed and the app closed and
	 * opened again, a long press on it resends it.
	 */
	@Test
	public void failedMessageIsResentAfterReopening() {
		TabActivity tabMain = AppRunner.mainTabs("13800000002", "abc123");
		Activity chat = addThenChoose(tabMain, R.id.option_01_ll, user(3, "王强"));
		// Lapsing company 1's term after the chat is open makes the server refuse the send, and
		// the last row must then carry the failed mark.
		StandIns.setEndDate(1, "2020-12-31");
		((EditText) chat.findViewById(R.id.act_message_input_et)).setText("到了回电话");
		chat.findViewById(R.id.act_message_send_btn).performClick();
		ListView list = chat.findViewById(R.id.act_messagedetail_lv);
		assertTrue(AppRunner.settle(() -> failed(lastRow(list)), 5000));
		// The term is restored before reopening, so the resend below can succeed.
		StandIns.setEndDate(1, "2099-12-31");
		chat.findViewById(R.id.act_common_topbar_back_btn).performClick();
		// After a new process the reopened chat must still list the failed text with its failed
		// mark, even though the server never stored it.
		TabActivity reopened = closeAndReopen(tabMain);
		Activity again = addThenChoose(reopened, R.id.option_01_ll, user(3, "王强"));
		ListView history = again.findViewById(R.id.act_messagedetail_lv);
		assertTrue(AppRunner.settle(() -> AppRunner.rows(history).contains("到了回电话"), 5000));
		assertTrue(failed(lastRow(history)));
		// A long press on the bubble opens a popup, and the first child of its tracks container is
		// the resend entry.
		lastRow(history).findViewById(R.id.message_chating_me_message_rl).performLongClick();
		View resend = AppRunner.popup().findViewById(R.id.tracks);
		((ViewGroup) resend).getChildAt(0).performClick();

		// The resend must reach the server, push type 3 to user 3, and then clear the failed mark.
		assertTrue(AppRunner.settle(() -> StandIns.state().contains("到了回电话"), 8000));
		assertTrue(pushed(3, 3));
		assertTrue(AppRunner.settle(() -> !failed(lastRow(history)), 3000));
	}

	/** A message to a frozen account fails; resent after the app was opened again, it fails again and says so. */
	@Test
	public void messageToAFrozenAccountFailsAgainWhenResent() {
		TabActivity tabMain = AppRunner.mainTabs("13800000002", "abc123");
		// The server treats user 4's account as frozen, so the send is expected to fail with the
		// frozen-account toast.
		Activity chat = addThenChoose(tabMain, R.id.option_01_ll, user(4, "陈静"));
		((EditText) chat.findViewById(R.id.act_message_input_et)).setText("在吗");
		chat.findViewById(R.id.act_message_send_btn).performClick();
		ListView list = chat.findViewById(R.id.act_messagedetail_lv);
		assertTrue(AppRunner.settle(() -> "对方帐号已被冻结，不能发送".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(failed(lastRow(list)));
		chat.findViewById(R.id.act_common_topbar_back_btn).performClick();

		Activity again = addThenChoose(closeAndReopen(tabMain), R.id.option_01_ll, user(4, "陈静"));
		ListView history = again.findViewById(R.id.act_messagedetail_lv);
		// Clearing toasts means the check below can only pass on a toast raised by the resend.
		ShadowToast.reset();
		lastRow(history).findViewById(R.id.message_chating_me_message_rl).performLongClick();
		((ViewGroup) AppRunner.popup().findViewById(R.id.tracks)).getChildAt(0).performClick();

		assertTrue(AppRunner.settle(() -> "对方帐号已被冻结，不能发送".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(AppRunner.settle(() -> failed(lastRow(history)), 3000));
		// Neither the first send nor the resend may leave the text in the server state.
		assertFalse(StandIns.state().contains("在吗"));
	}

	/** Closes the app from the More screen and opens it again (it logs in by itself with the saved login). */
	private static TabActivity closeAndReopen(TabActivity tabMain) {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// screens already shown
		}
		tabMain.getCurrentActivity().findViewById(R.id.act_index_topbar_right_btn).performClick();
		AppRunner.popup().findViewById(R.id.option_04_ll).performClick();
		Activity more = AppRunner.next(3000);
		more.findViewById(R.id.act_tabmain_more_top_exit_ll).performClick();
		// Option 02 of the exit popup closes the app rather than logging out.
		AppRunner.popup().findViewById(R.id.option_02_ll).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_sure_btn).performClick();
		// AppRunner.exits must report within 8000 ms that the app has closed.
		assertTrue(AppRunner.exits(8000));
		// After a new process the splash is built again. With the saved login it goes straight to
		// the main tabs, which next returns within 6000 ms.
		AppRunner.newProcess();
		Robolectric.buildActivity(LoadAppActivity.class).setup();
		return (TabActivity) AppRunner.next(6000);
	}

	/** Returns from the user picker of a "+" option with nothing chosen. */
	private static void chooseNobody(TabActivity tabMain, int option, Intent nothing) {
		TabMainInfoActivity info = (TabMainInfoActivity) tabMain.getCurrentActivity();
		info.findViewById(R.id.act_index_topbar_mid_btn).performClick();
		AppRunner.popup().findViewById(option).performClick();
		// The empty answer is delivered directly under the picker's request code, and the info
		// activity must answer it with the no-user toast.
		info.onActivityResult(shadowOf((Activity) tabMain).getNextStartedActivityForResult().requestCode,
				Activity.RESULT_OK, nothing);
		assertEquals("没有选择用户", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyTextIsRefusedAndUnsentTextKeptAsDraft() {
		TabActivity tabMain = AppRunner.mainTabs("13800000002", "abc123");
		// Both kinds of empty answer are tried: a private-message pick with id 0 and no name, and
		// a discussion pick with an empty shareusers string.
		chooseNobody(tabMain, R.id.option_01_ll, user(0, null));
		chooseNobody(tabMain, R.id.option_02_ll, new Intent().putExtra("shareusers", ""));
		Activity chat = addThenChoose(tabMain, R.id.option_01_ll, user(3, "王强"));
		// Sending an empty input must be refused with a toast.
		chat.findViewById(R.id.act_message_send_btn).performClick();
		assertEquals("发送信息不能为空", ShadowToast.getTextOfLatestToast());

		((EditText) chat.findViewById(R.id.act_message_input_et)).setText("草稿内容");
		chat.findViewById(R.id.act_common_topbar_back_btn).performClick();
		// Under Robolectric a finish() does not run the lifecycle, so the kept controller drives
		// pause, stop and destroy, and the draft toast is expected during that teardown.
		chatController.pause().stop().destroy();
		assertEquals("信息已存为草稿", ShadowToast.getTextOfLatestToast());

		// Opening the same partner again must restore the draft into the input, while the server
		// never receives it.
		Activity again = addThenChoose(tabMain, R.id.option_01_ll, user(3, "王强"));
		assertEquals("草稿内容", ((EditText) again.findViewById(R.id.act_message_input_et)).getText().toString());
		assertFalse(StandIns.state().contains("草稿内容"));
	}

	/** the picker's answer for several users, as ChooseUserActivity gives it */
	private static Intent users(String... idAndName) {
		// Builds {"chooseUsers":[...]} from id/name pairs, adding a comma before every object but
		// the first. For example, users("3", "A", "1", "B") gives two objects with ids 3 and 1. An
		// odd count of arguments makes idAndName[i + 1] throw.
		StringBuilder json = new StringBuilder("{\"chooseUsers\":[");
		for (int i = 0; i < idAndName.length; i += 2) {
			json.append(i == 0 ? "" : ",").append("{\"id\":").append(idAndName[i]).append(",\"name\":\"")
					.append(idAndName[i + 1]).append("\",\"account\":\"\",\"circleId\":\"\",\"photoId\":\"\"}");
		}
		// The JSON goes into the shareusers extra, the same key that chooseNobody sends empty.
		return new Intent().putExtra("shareusers", json.append("]}").toString());
	}

	/** Opens the discussion list from the "more" popup. */
	private static Activity discussions(TabActivity tabMain) {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// screens already shown
		}
		tabMain.getCurrentActivity().findViewById(R.id.act_index_topbar_right_btn).performClick();
		// The right-hand popup's option 01 opens the discussion list.
		AppRunner.popup().findViewById(R.id.option_01_ll).performClick();
		return AppRunner.next(3000);
	}

	private static JSONObject discussion() {
		// The first discussion record; the tests that call this create only one discussion.
		return state().getJSONArray("discussions").getJSONObject(0);
	}

	@Test
	public void discussionStartedReachesItsMembers() {
		TabActivity tabMain = AppRunner.mainTabs("13800000002", "abc123");
		// A discussion with users 3 and 1. Its first message also becomes its name, as the next
		// check shows.
		Activity talk = addThenChoose(tabMain, R.id.option_02_ll, users("3", "王强", "1", "张伟"));
		assertTrue(talk instanceof TalkDetailActivity);
		send(talk, "年会方案讨论");
		assertEquals("年会方案讨论", discussion().getString("name"));
		// Members are stored with the creator, user 2, first and then the picked users in the
		// order they were picked.
		assertEquals(List.of(2, 3, 1), discussion().getJSONArray("members").toJavaList(Integer.class));
		// Each invited member receives a type-5 push.
		assertTrue(pushed(3, 5) && pushed(1, 5));
		talk.findViewById(R.id.act_common_topbar_back_btn).performClick();

		Activity list = discussions(tabMain);
		ListView rows = list.findViewById(R.id.act_main_talk_all_mlv);
		assertTrue(AppRunner.settle(() -> AppRunner.rows(rows).contains("年会方案讨论"), 5000));
		// Position 1 skips the list's header row.
		rows.performItemClick(null, 1, 1);
		Activity opened = AppRunner.next(3000);
		ListView history = opened.findViewById(R.id.act_messagedetail_lv);
		assertTrue(AppRunner.settle(() -> AppRunner.rows(history).contains("年会方案讨论"), 5000));
		opened.findViewById(R.id.act_common_topbar_back_btn).performClick();
		list.findViewById(R.id.act_common_topbar_back_btn).performClick();

		TabActivity other = switchTo(tabMain, "13800000003");
		ListView index = other.getCurrentActivity().findViewById(R.id.slidedel_slv);
		assertTrue(AppRunner.settle(() -> AppRunner.rows(index).contains("李娜:年会方案讨论"), 5000));
		index.performItemClick(null, indexRow(index, "李娜:年会方案讨论"), 0);
		Activity received = AppRunner.next(3000);
		ListView receivedHistory = received.findViewById(R.id.act_messagedetail_lv);
		assertTrue(AppRunner.settle(() -> AppRunner.rows(receivedHistory).contains("年会方案讨论"), 5000));
		// The other member replies in the same discussion, and the creator, user 2, receives a
		// type-5 push in turn.
		send(received, "收到");
		assertTrue(pushed(2, 5));
		assertTrue(AppRunner.settle(() -> AppRunner.rows(receivedHistory).contains("收到"), 3000));
	}

	/** Starts a discussion with the given users and opens its settings from the discussion list. */
	private static Activity discussionSettings(TabActivity tabMain, Intent chosen, String first) {
		Activity talk = addThenChoose(tabMain, R.id.option_02_ll, chosen);
		send(talk, first);
		talk.findViewById(R.id.act_common_topbar_back_btn).performClick();
		Activity list = discussions(tabMain);
		ListView rows = list.findViewById(R.id.act_main_talk_all_mlv);
		assertTrue(AppRunner.settle(() -> AppRunner.rows(rows).contains(first), 5000));
		// The row index is found by splitting AppRunner.rows on newlines. This assumes one line
		// per list position, so the matching line's index doubles as the click position.
		String[] shown = AppRunner.rows(rows).split("\n");
		int row = 0;
		while (!shown[row].contains(first)) {
			row++;
		}
		rows.performItemClick(null, row, row);
		Activity opened = AppRunner.next(3000);
		// Waits a fixed second for the opened discussion to load before its more button is used.
		AppRunner.settle(() -> false, 1000);
		opened.findViewById(R.id.act_common_topbar_more_btn).performClick();
		Activity settings = AppRunner.next(3000);
		assertTrue(settings instanceof TalkSettingActivity);
		GridView members = settings.findViewById(R.id.act_talk_setting_member_gv);
		// Waits up to 5000 ms for the member grid to hold more than its "+" cell; the outcome is
		// not asserted.
		AppRunner.settle(() -> members.getCount() > 1, 5000);
		return settings;
	}

	/** Taps the rows of the given names in the remove / hand-over dialog and confirms. */
	private static void pickInDialog(String... names) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.dlg_member_lv);
		// Builds a fresh view for each adapter position and clicks it when that position's line in
		// AppRunner.rows contains a wanted name. This relies on rows listing the dialog one line
		// per position, in adapter order.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			for (String name : names) {
				if (AppRunner.rows(list).split("\n")[i].contains(name)) {
					row.findViewById(R.id.dlg_talksetting_list_item_rl).performClick();
				}
			}
		}
		// The picks take effect only once the dialog's sure button is pressed.
		dialog.findViewById(R.id.dialog_sure_btn).performClick();
	}

	@Test
	public void discussionIsRenamedAndItsMembersManaged() {
		TabActivity tabMain = AppRunner.mainTabs("13800000002", "abc123");
		Activity settings = discussionSettings(tabMain, users("3", "王强"), "预算");

		settings.findViewById(R.id.act_talk_setting_update_name_btn).performClick();
		Dialog rename = ShadowDialog.getLatestDialog();
		EditText name = rename.findViewById(R.id.warning_dialog_message_et);
		// A name made only of spaces is refused as empty.
		name.setText("  ");
		rename.findViewById(R.id.warning_dialog_sure_btn).performClick();
		assertEquals("名字不能为空", ShadowToast.getTextOfLatestToast());
		// This name has 21 characters, one over the 20 the toast allows.
		name.setText("一二三四五六七八九十一二三四五六七八九十一");
		rename.findViewById(R.id.warning_dialog_sure_btn).performClick();
		assertEquals("讨论组名称不能超过20个字", ShadowToast.getTextOfLatestToast());
		// The rename dialog is opened again and fetched anew for the valid name.
		settings.findViewById(R.id.act_talk_setting_update_name_btn).performClick();
		rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.warning_dialog_message_et)).setText("年度预算");
		rename.findViewById(R.id.warning_dialog_sure_btn).performClick();
		assertTrue(AppRunner.settle(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals("年度预算", discussion().getString("name"));
		assertEquals("年度预算", ((TextView) settings.findViewById(R.id.act_talk_setting_name_tv)).getText().toString());

		// invite through the grid's "+" and the user picker (not oneself)
		GridView members = settings.findViewById(R.id.act_talk_setting_member_gv);
		// Grid position 0 is the "+" cell, which starts the user picker for result from the
		// settings screen.
		members.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(ChooseUserActivity.class.getName(), picker.intent.getComponent().getClassName());
		// Answering with user 2, the current user, must be refused with a toast and add no one.
		shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, users("2", "李娜"));
		assertEquals("不能给自己发送邀请", ShadowToast.getTextOfLatestToast());
		members.performItemClick(null, 0, 0);
		picker = shadowOf(settings).getNextStartedActivityForResult();
		shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, users("1", "张伟"));
		assertTrue(AppRunner.settle(() -> discussion().getJSONArray("members").contains(1), 5000));
		assertTrue(AppRunner.settle(() -> members.getCount() == 4, 5000)); // "+", 李娜, 王强, 张伟

		settings.findViewById(R.id.act_talk_setting_remove_btn).performClick();
		// Removing user 3 must drop that member on the server and leave three grid cells.
		pickInDialog("王强");
		assertTrue(AppRunner.settle(() -> !discussion().getJSONArray("members").contains(3), 5000));
		assertTrue(AppRunner.settle(() -> members.getCount() == 3, 5000));

		settings.findViewById(R.id.act_talk_setting_change_owner_btn).performClick();
		// Handing over to user 1 must change owner_id on the server and the owner text on screen.
		pickInDialog("张伟");
		assertTrue(AppRunner.settle(() -> discussion().getIntValue("owner_id") == 1, 5000));
		TextView owner = settings.findViewById(R.id.act_talk_setting_owner_tv);
		assertTrue(AppRunner.settle(() -> "张伟".equals(owner.getText().toString()), 5000));

		settings.findViewById(R.id.act_talk_setting_exit_btn).performClick();
		// Now that user 2 is no longer the owner, the exit button asks to leave the discussion
		// rather than dissolve it, unlike in ownerDissolvesADiscussion.
		assertTrue(AppRunner.texts(settings).contains("退出讨论组"));
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_sure_btn).performClick();
		assertTrue(AppRunner.settle(settings::isFinishing, 5000));
		// Only user 1, the new owner, remains after user 2 leaves.
		assertEquals(List.of(1), discussion().getJSONArray("members").toJavaList(Integer.class));
	}

	@Test
	public void ownerDissolvesADiscussion() {
		TabActivity tabMain = AppRunner.mainTabs("13800000002", "abc123");
		Activity settings = discussionSettings(tabMain, users("3", "王强"), "临时小组");
		settings.findViewById(R.id.act_talk_setting_exit_btn).performClick();
		// As owner, the exit button asks to dissolve, and confirming removes the whole discussion
		// record from the server.
		assertTrue(AppRunner.texts(settings).contains("您确定要解散讨论组吗?"));
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_sure_btn).performClick();
		assertTrue(AppRunner.settle(settings::isFinishing, 5000));
		assertTrue(state().getJSONArray("discussions").isEmpty());
	}

	/** 李娜 asks to join 王强's group 年会筹备组 (the apply button of the group list opens this screen), then 王强 logs in. */
	private static TabActivity applyToJoinThenSwitchToAdmin(TabActivity tabMain) {
		// The apply screen is built directly, with circle id 202 passed as a string extra.
		Activity apply = Robolectric.buildActivity(ApplyJoinSpaceActivity.class,
				new Intent().putExtra("mCircleIdBundle", "202")).setup().get();
		((EditText) apply.findViewById(R.id.act_applyjoinspace_mainframe_reason_et)).setText("想参与年会筹备");
		apply.findViewById(R.id.tabact_main_topbar_submit_btn).performClick();
		assertTrue(AppRunner.settle(() -> "成功发送申请".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// The circle's admin, user 3, receives a type-4 push about the request.
		assertTrue(pushed(3, 4));
		return switchTo(tabMain, "13800000003");
	}

	/** From the index's notice row to the notice list, then the first notice. */
	private static Activity[] openNotice(TabActivity admin) {
		ListView index = admin.getCurrentActivity().findViewById(R.id.slidedel_slv);
		assertTrue(AppRunner.settle(() -> AppRunner.rows(index).contains("李娜申请加入年会筹备组"), 5000));
		index.performItemClick(null, indexRow(index, "李娜申请加入年会筹备组"), 0);
		Activity notices = AppRunner.next(3000);
		assertTrue(notices instanceof NoticeInfoActivity);
		ListView list = notices.findViewById(R.id.act_noticeinfo_lv);
		assertTrue(AppRunner.settle(() -> AppRunner.rows(list).contains("李娜申请加入年会筹备组"), 5000));
		// Position 1 skips the notice list's header.
		list.performItemClick(null, 1, 1);
		Activity detail = AppRunner.next(3000);
		assertTrue(AppRunner.texts(detail).contains("申请理由：想参与年会筹备"));
		// The accept control must be visible on the undecided request.
		assertTrue(detail.findViewById(R.id.act_noticeinfo_sure_rl).isShown());
		return new Activity[] {notices, detail};
	}

	private static JSONObject notice(int uid) {
		// Returns the first notice addressed to uid, or null when there is none. Callers
		// dereference the result, so a missing notice ends the test with a NullPointerException.
		for (Object o : state().getJSONArray("notices")) {
			if (((JSONObject) o).getIntValue("user_id") == uid) return (JSONObject) o;
		}
		return null;
	}

	private static boolean member(int circleId, int uid) {
		// True only when the circle with circleId lists a member record for uid; circles with
		// other ids are skipped.
		for (Object o : state().getJSONArray("circles")) {
			JSONObject c = (JSONObject) o;
			if (c.getIntValue("id") != circleId) continue;
			for (Object m : c.getJSONArray("members")) {
				if (((JSONObject) m).getIntValue("user_id") == uid) return true;
			}
		}
		return false;
	}

	@Test
	public void requestToJoinIsAcceptedFromItsNotice() {
		TabActivity admin = applyToJoinThenSwitchToAdmin(AppRunner.mainTabs("13800000002", "abc123"));
		Activity[] screens = openNotice(admin);

		// Accepting must close the detail screen, add user 2 to circle 202, and mark the admin's
		// notice as handled and read. User 2 must also get a result notice and a type-4 push.
		screens[1].findViewById(R.id.act_noticeinfo_sure_rl).performClick();
		assertTrue(AppRunner.settle(screens[1]::isFinishing, 5000));
		assertTrue(member(202, 2));
		assertTrue(notice(3).getBooleanValue("transact"));
		assertEquals(1, notice(3).getIntValue("is_read"));
		assertEquals("您加入年会筹备组的申请已通过", notice(2).getString("content"));
		assertTrue(pushed(2, 4));
		// the list marks the notice read and handled
		shadowOf(screens[0]).receiveResult(shadowOf(screens[0]).getNextStartedActivityForResult().intent,
				shadowOf(screens[1]).getResultCode(), shadowOf(screens[1]).getResultIntent());
		// The detail screen's result code and intent are fed back to the notice list by hand,
		// since the two screens were never linked by Robolectric. The list must then hide row 1's
		// status mark.
		ListView list = screens[0].findViewById(R.id.act_noticeinfo_lv);
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.main_noticeinfo_item_status_iv).getVisibility());
	}

	@Test
	public void refusingARequestAsksForAReason() {
		TabActivity admin = applyToJoinThenSwitchToAdmin(AppRunner.mainTabs("13800000002", "abc123"));
		Activity detail = openNotice(admin)[1];

		// The refusal reason must pass two checks before it is accepted: it must not be empty, and
		// it must have no special characters such as angle brackets.
		detail.findViewById(R.id.act_noticeinfo_cancel_rl).performClick();
		Dialog reason = ShadowDialog.getLatestDialog();
		EditText text = reason.findViewById(R.id.warning_dialog_message_et);
		reason.findViewById(R.id.warning_dialog_sure_btn).performClick();
		assertEquals("拒绝理由不能为空", ShadowToast.getTextOfLatestToast());
		text.setText("名额<已满>");
		reason.findViewById(R.id.warning_dialog_sure_btn).performClick();
		assertEquals("拒绝理由不能包含特殊字符", ShadowToast.getTextOfLatestToast());
		text.setText("名额已满");
		reason.findViewById(R.id.warning_dialog_sure_btn).performClick();

		assertTrue(AppRunner.settle(detail::isFinishing, 5000));
		// Refusing adds no member but still marks the admin's notice handled and sends the
		// applicant a refusal notice.
		assertFalse(member(202, 2));
		assertTrue(notice(3).getBooleanValue("transact"));
		assertEquals("您加入年会筹备组的申请未通过", notice(2).getString("content"));
	}

	/**
	 * The push service connects to the broker on the user's topic; a message 李娜 sends from her phone
	 * then reaches 王强's index by itself, with an unread count and a notification that opens the list.
	 */
	@Test
	public void pushBringsANewMessageToTheIndex() {
		// This account is user 3, the recipient.
		TabActivity tabMain = AppRunner.mainTabs("13800000003", "abc123");
		// Checks that the push service is connected on topic "3" before anything is sent, so the
		// push cannot arrive first.
		assertTrue(AppRunner.pushReady("3"));

		// The message is posted from the other account through AppRunner.otherDevice to the
		// server, so nothing on this device sends it.
		AppRunner.otherDevice("13800000002", 1, "POST", "2/message/user/3?order_id=-1&page_size=10",
				"{\"send_content\":\"明天见\",\"file_ids\":\"\",\"folder_ids\":\"\",\"send_tag\":\"t1\"}");

		ListView index = tabMain.getCurrentActivity().findViewById(R.id.slidedel_slv);
		assertTrue(AppRunner.settle(() -> AppRunner.rows(index).contains("李娜:明天见"), 8000));
		// Unread slot 3 must be exactly 1 after this single message.
		assertEquals(1, TabMainInfoActivity.mUnreadNum[3]);
		NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// The notification id is PUSH_NOTIF_ID offset by 3, the same index as the unread slot.
		Notification n = shadowOf(nm).getNotification(PushMessageReceiver.PUSH_NOTIF_ID + 3);
		assertEquals("您有新的私信", shadowOf(n).getContentText().toString());
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MessageInfoActivity.class.getName(), opens.getComponent().getClassName());
		// The intent the notification opens must carry notificationFlag set to true.
		assertTrue(opens.getBooleanExtra("notificationFlag", false));

		// a tweet push counts a new dynamic (slot 7, read by the activity stream and the apps tab)
		int dynamics = TabMainInfoActivity.mUnreadNum[7];
		StandIns.push(3, 1);
		assertTrue(AppRunner.settle(() -> TabMainInfoActivity.mUnreadNum[7] == dynamics + 1, 5000));
	}

	/** A file from the SD card is uploaded and sent; a file of my disk is sent as it is; 王强 sees both. */
	@Test
	public void filesFromTheSdCardAndMyDiskAreSent() throws Exception {
		File dir = AppRunner.storageFolder("msg-attach");
		// 300 KiB from a Random seeded with 3, so the content is the same on every run and can be
		// compared byte for byte after upload. deleteOnExit removes the file when the JVM ends.
		byte[] bytes = new byte[300 * 1024];
		new Random(3).nextBytes(bytes);
		File file = new File(dir, "plan.pdf");
		Files.write(file.toPath(), bytes);
		file.deleteOnExit();
		TabActivity tabMain = AppRunner.mainTabs("13800000002", "abc123");
		Activity chat = addThenChoose(tabMain, R.id.option_01_ll, user(3, "王强"));

		chat.findViewById(R.id.act_message_add_btn).performClick();
		// The local-upload entry of the add menu opens the SD-card picker for result.
		AppRunner.chooseItem("本地上传");
		Activity sd = AppRunner.picker(chat, 3000);
		ListView files = sd.findViewById(R.id.act_choosefolder_lv);
		// The first click opens the folder; the second selects the file by its row.
		files.performItemClick(null, DiskJobsTest.rowOf(sd, dir.getName()), 0);
		files.performItemClick(null, DiskJobsTest.rowOf(sd, "plan"), 0);
		sd.findViewById(R.id.act_choosefolder_submit_btn).performClick();
		// AppRunner.answer hands the picker's result back to the chat.
		AppRunner.answer(chat, sd);
		// Upload and send may take up to 20000 ms. The null check covers a state that has no
		// messages array yet.
		assertTrue(AppRunner.settle(() -> state().getJSONArray("messages") != null
				&& !state().getJSONArray("messages").isEmpty(), 20000));
		JSONObject sent = state().getJSONArray("messages").getJSONObject(0);
		int fileId = sent.getJSONArray("file_ids").getIntValue(0);
		// The blob stored under "file_" plus the id must equal the generated bytes exactly.
		assertArrayEquals(bytes, StandIns.blob("file_" + fileId));

		chat.findViewById(R.id.act_message_add_btn).performClick();
		// The disk's add entry lists files already on the server.
		AppRunner.chooseItem("从云盘添加");
		Activity mine = AppRunner.picker(chat, 3000);
		ListView mineList = mine.findViewById(R.id.act_choose_file_lv);
		assertTrue(AppRunner.settle(() -> AppRunner.rows(mineList).contains("plan"), 5000));
		mineList.performItemClick(null, 1, 1);
		mine.findViewById(R.id.act_bottombar_submit_btn).performClick();
		AppRunner.answer(chat, mine);
		assertTrue(AppRunner.settle(() -> state().getJSONArray("messages").size() == 2, 8000));
		// A file sent from the disk reuses the uploaded file's id rather than being uploaded
		// again.
		assertEquals(fileId, state().getJSONArray("messages").getJSONObject(1).getJSONArray("file_ids").getIntValue(0));
		chat.findViewById(R.id.act_common_topbar_back_btn).performClick();

		TabActivity other = switchTo(tabMain, "13800000003");
		ListView index = other.getCurrentActivity().findViewById(R.id.slidedel_slv);
		assertTrue(AppRunner.settle(() -> AppRunner.rows(index).contains("李娜"), 5000));
		// Clicks index position 0 directly.
		index.performItemClick(null, 0, 0);
		Activity received = AppRunner.next(3000);
		ListView history = received.findViewById(R.id.act_messagedetail_lv);
		// split with limit -1 keeps empty trailing parts, so three parts mean exactly two
		// occurrences of "plan", one for each message.
		assertTrue(AppRunner.settle(() -> AppRunner.rows(history).split("plan", -1).length == 3, 5000));
	}

	/** the index row showing text */
	private static int indexRow(ListView index, String text) {
		// Returns the first line index that contains text. When none does, it fails with the whole
		// listing so the index's actual content is visible.
		String[] rows = AppRunner.rows(index).split("\n");
		for (int i = 0; i < rows.length; i++) {
			if (rows[i].contains(text)) return i;
		}
		throw new AssertionError(text + " not in the index: " + AppRunner.rows(index));
	}

	/**
	 * The index lists the announcements, a notice, a letter and a discussion, each opening its screen; a swipe's
	 * delete drops a row, and with none left it shows its empty state.
	 */
	@Test
	public void indexItemsOpenTheirScreensAndSwipeDeletes() {
		TabActivity tabMain = AppRunner.mainTabs("13800000003", "abc123");
		// 李娜, from her phone: a letter, a discussion with 王强, a request to join his group
		AppRunner.otherDevice("13800000002", 1, "POST", "2/message/user/3?order_id=-1&page_size=10",
				"{\"send_content\":\"报表已发\",\"file_ids\":\"\",\"folder_ids\":\"\",\"send_tag\":\"t1\"}");
		AppRunner.otherDevice("13800000002", 1, "POST", "2/discussion/-1?order_id=-1&page_size=10",
				"{\"send_content\":\"周会\",\"user_ids\":\"3,\",\"send_tag\":\"t2\"}");
		AppRunner.otherDevice("13800000002", 1, "POST", "2/circle/202", "{\"reason\":\"想参与\",\"discussion_flag\":1}");
		// Reopening loads the index again from the server and its saved login.
		Activity reopened = closeAndReopen(tabMain).getCurrentActivity();
		ListView index = reopened.findViewById(R.id.slidedel_slv);
		// Four rows: the announcements row plus the three posted items.
		assertTrue(AppRunner.settle(() -> index.getCount() == 4, 5000));

		// screens and texts are parallel arrays. Each row must open the screen at the same index,
		// and that screen is finished at once.
		Class<?>[] screens = {MainAnnouncementActivity.class, NoticeInfoActivity.class, MessageDetailActivity.class,
				TalkDetailActivity.class};
		String[] texts = {"元旦放假安排", "李娜申请加入年会筹备组", "李娜:报表已发", "李娜:周会"};
		for (int i = 0; i < texts.length; i++) {
			index.performItemClick(null, indexRow(index, texts[i]), 0);
			Activity opened = AppRunner.next(3000);
			assertTrue(screens[i].isInstance(opened));
			opened.finish();
		}

		// Deletes from the last text back to the first, checking the count after each delete; for
		// example, the first pass removes the discussion row and leaves 3.
		for (int left = texts.length - 1; left >= 0; left--) {
			// item_right is the control a swipe reveals. It is clicked on a freshly built view of
			// the row that holds the text.
			index.getAdapter().getView(indexRow(index, texts[left]), null, index).findViewById(R.id.item_right).performClick();
			assertEquals(left, index.getCount());
			assertFalse(AppRunner.rows(index).contains(texts[left]));
		}
		// With every row deleted, the index must show its empty-state text.
		assertTrue(AppRunner.settle(() -> AppRunner.texts(reopened).contains("暂时无新消息"), 3000));
	}

	/** An upload that the server refuses (the company's term lapsed meanwhile) posts the failure notification. */
	@Test
	public void failedUploadPostsANotification() throws Exception {
		File dir = AppRunner.storageFolder("msg-fail");
		File file = new File(dir, "memo.txt");
		Files.write(file.toPath(), "备忘".getBytes("UTF-8"));
		file.deleteOnExit();
		// Opens the disk screen as DiskJobsTest does, then lapses company 1's term so that the
		// server refuses the upload.
		MainMyBoxActivity disk = DiskJobsTest.myDisk();
		StandIns.setEndDate(1, "2020-12-31");
		disk.findViewById(R.id.act_mybox_topbar_left_btn).performClick();
		AppRunner.chooseItem(1);
		Activity picker = AppRunner.picker(disk, 3000);
		ListView files = picker.findViewById(R.id.act_choosefolder_lv);
		files.performItemClick(null, DiskJobsTest.rowOf(picker, dir.getName()), 0);
		files.performItemClick(null, DiskJobsTest.rowOf(picker, "memo"), 0);
		picker.findViewById(R.id.act_choosefolder_submit_btn).performClick();
		AppRunner.answer(disk, picker);

		NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// The refusal only surfaces as the upload notification under TR_NOTIF_UPLOAD_ID, awaited
		// for up to 10000 ms.
		assertTrue(AppRunner.settle(() -> shadowOf(nm).getNotification(TabMainInfoActivity.TR_NOTIF_UPLOAD_ID) != null, 10000));
		Notification n = shadowOf(nm).getNotification(TabMainInfoActivity.TR_NOTIF_UPLOAD_ID);
		assertEquals("上传文件失败", shadowOf(n).getContentTitle().toString());
		assertEquals("上传队列中有文件上传失败", shadowOf(n).getContentText().toString());
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(TransmiteManagerTabActivity.class.getName(), opens.getComponent().getClassName());
		// The notification opens the transfer manager on tab 0. The default of -1 makes a missing
		// index extra fail the check.
		assertEquals(0, opens.getIntExtra("index", -1));
		assertTrue(opens.getBooleanExtra("notificationFlag", false));
	}

	/** A file of my disk sent in a discussion reaches the other member. */
	@Test
	public void discussionCarriesAFileOfMyDisk() throws Exception {
		TabActivity tabMain = AppRunner.mainTabs("13800000002", "abc123");
		// A 2048-byte file is put on user 2's disk before the discussion starts, so the disk
		// picker can list it.
		DiskJobsTest.upload("budget.xls", new byte[2048], "-1");
		Activity talk = addThenChoose(tabMain, R.id.option_02_ll, users("3", "王强"));
		send(talk, "预算表");
		// A fixed second lets the new discussion settle after its first message.
		AppRunner.settle(() -> false, 1000);

		talk.findViewById(R.id.act_message_add_btn).performClick();
		AppRunner.chooseItem("从云盘添加");
		Activity mine = AppRunner.picker(talk, 3000);
		ListView mineList = mine.findViewById(R.id.act_choose_file_lv);
		assertTrue(AppRunner.settle(() -> AppRunner.rows(mineList).contains("budget"), 5000));
		mineList.performItemClick(null, 1, 1);
		mine.findViewById(R.id.act_bottombar_submit_btn).performClick();
		AppRunner.answer(talk, mine);
		// Two discussion messages are expected: the text and the file.
		assertTrue(AppRunner.settle(() -> state().getJSONArray("discussion_messages").size() == 2, 8000));
		// The file's id is looked up by name among the files records and must match the id the
		// second message carries.
		int fileId = DiskJobsTest.record("files", "budget").getIntValue("id");
		assertEquals(fileId, state().getJSONArray("discussion_messages").getJSONObject(1).getJSONArray("file_ids").getIntValue(0));
		talk.findViewById(R.id.act_common_topbar_back_btn).performClick();

		TabActivity other = switchTo(tabMain, "13800000003");
		ListView index = other.getCurrentActivity().findViewById(R.id.slidedel_slv);
		assertTrue(AppRunner.settle(() -> AppRunner.rows(index).contains("预算表"), 5000));
		// Clicks index position 0 directly, and the history it opens must show the file's name.
		index.performItemClick(null, 0, 0);
		Activity received = AppRunner.next(3000);
		ListView history = received.findViewById(R.id.act_messagedetail_lv);
		assertTrue(AppRunner.settle(() -> AppRunner.rows(history).contains("budget"), 5000));
	}
}
