/*
 * Drives the announcement screens reached from tab C the way a user would: reading the list,
 * opening an entry and its attachment, deleting an entry and listing who has read one. Static
 * helpers log in, pick a module row in tab C, and follow the screens the app starts by draining
 * Robolectric's queue of started intents and building the matching activity. Several other test
 * classes call these helpers. The tests check both what is on screen and the server state that
 * StandIns returns as JSON. followed() has to run before each click that starts a screen, so that
 * next() only sees intents started by that click.
 */
package com.lanvolia.android.zhiku.activity.announcement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanvolia.android.zhiku.AppRunner;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.LoadAppActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StandIns;

/** The announcement jobs (D10-D12), from tab C against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementJobsTest {

	@Before
	public void standIns() {
		StandIns.start();
		StandIns.reset();
		StandIns.setEndDate(1, "2099-12-31");
		StandIns.setEndDate(2, "2099-12-31");
		AppRunner.device();
	}

	/**
	 * Drains earlier intents first, then builds the launch screen so that it starts the login
	 * screen, which next() then finds within 6 s.
	 */
	public static TabActivity logIn(String account) {
		followed();
		Robolectric.buildActivity(LoadAppActivity.class).setup();
		TabActivity tabMain = (TabActivity) AppRunner.login(next(com.lanvolia.android.zhiku.activity.LoginActivity.class, 6000), account, "abc123");
		AppRunner.skipGuide(tabMain);
		return tabMain;
	}

	/** The rows of tab C (module grid), as their names; taps the one named, if given. */
	public static Activity tabC(TabActivity tabMain, String tap) {
		// Switches to tab C; the condition passed to settle is never met, so the wait runs for its
		// whole 300 ms and gives the module list time to fill.
		tabMain.findViewById(R.id.rb03).performClick();
		AppRunner.settle(() -> false, 300);
		ListView modules = tabMain.getCurrentActivity().findViewById(R.id.tabmain_app_xlv);
		// Builds each row from the adapter rather than reading laid-out children, so rows scrolled
		// off screen are checked too.
		for (int i = 0; i < modules.getAdapter().getCount(); i++) {
			View row = modules.getAdapter().getView(i, null, modules);
			TextView name = row.findViewById(R.id.item_name_tv);
			if (name != null && name.getText().toString().equals(tap)) {
				followed();
				row.findViewById(R.id.item_01_ll).performClick();
				// Only the 公告 row opens the announcement list; any other name is expected to open
				// the flow-app screen.
				Class<? extends Activity> screen = tap.equals("公告") ? MainAnnouncementActivity.class
						: com.lanvolia.android.zhiku.activity.flowapp.TabMainFlowAppActivity.class;
				return next(screen, 5000);
			}
		}
		// Null means no row carries the name, for example when the company has the module closed.
		return null;
	}

	/** Waits for the screen of class cls that the app starts (passing over others), and launches it as the system would. */
	public static <T extends Activity> T next(Class<T> cls, long ms) {
		// A one-element array holds the match because the lambda cannot assign a captured local
		// variable.
		Intent[] found = new Intent[1];
		AppRunner.settle(() -> {
			// Takes intents off the queue until one names cls; intents for other classes are
			// consumed and lost, so they cannot be followed later.
			for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				if (i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
			}
			return found[0] != null;
		}, ms);
		// Null when nothing matched before the timeout; otherwise setup() takes the new activity
		// through create, start and resume with the intent the app sent.
		return found[0] == null ? null : Robolectric.buildActivity(cls, found[0]).setup().get();
	}

	/** Waits for the screen of class cls that from started for a result, and launches it as the system would. */
	public static <T extends Activity> T forResult(Activity from, Class<T> cls, long ms) {
		// Same as next(), but reads the from activity's own queue of startActivityForResult calls
		// instead of the application's queue.
		Intent[] found = new Intent[1];
		AppRunner.settle(() -> {
			for (org.robolectric.shadows.ShadowActivity.IntentForResult i; found[0] == null
					&& (i = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
				if (i.intent.getComponent().getClassName().equals(cls.getName())) found[0] = i.intent;
			}
			return found[0] != null;
		}, ms);
		return found[0] == null ? null : Robolectric.buildActivity(cls, found[0]).setup().get();
	}

	/** Drops the screens started earlier and already followed, so that AppRunner.next gets the next one. */
	public static void followed() {
		// Empties the application's queue of started intents so that the next wait only sees
		// intents started after this call.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// already followed
		}
	}

	/** The texts of each data row of a list (its header and footer left out). */
	public static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Header and footer rows have a null item here, so they are skipped; rows() and
			// count() both rely on this.
			if (adapter.getItem(i) == null) continue;
			collect(adapter.getView(i, null, list), sb);
			sb.append('\n');
		}
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// Views that are not visible, and everything under them, are left out, so hidden labels
		// never show up in the collected text.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append(' ');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
		}
	}

	private static int count(ListView list) {
		int n = 0;
		// Counts the rows with a non-null item, so a two-entry list counts as 2 whatever headers
		// it has; a list with no adapter yet counts as 0.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItem(i) != null) n++;
		return n;
	}

	private static JSONObject state() {
		// Parses the JSON StandIns gives back, so tests can check what the app changed on the
		// server.
		return JSON.parseObject(StandIns.state());
	}

	/** Taps the title of the announcement list, picks 公告管理 and waits for the manager's list. */
	private static void manage(Activity list) {
		ListView lv = list.findViewById(R.id.manage_list_mlv);
		// Keeps the current adapter because the manager's list arrives as a new adapter; the wait
		// below ends when the adapter object changes.
		ListAdapter shown = lv.getAdapter();
		list.findViewById(R.id.act_topbar_title_tv).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is the second entry of the title menu, the 公告管理 choice.
		shadowOf(dialog).clickOnItem(1);
		AppRunner.settle(() -> lv.getAdapter() != shown, 5000);
	}

	private static Activity open(Activity list, int row) {
		ListView lv = list.findViewById(R.id.manage_list_mlv);
		// Position 0 of this list is the pull-to-refresh header, so row 1 is the first entry; in
		// these tests row 1 is 元旦放假安排 and row 2 is 十二月安全检查通知, announcement id 1.
		followed();
		lv.performItemClick(null, row, row);
		Activity info = next(AnnounceInfoActivity.class, 3000);
		// The screen opens before its details load, so the helper waits until the content text is
		// non-empty.
		AppRunner.settle(() -> ((TextView) info.findViewById(R.id.act_announce_info_content_tv)).getText().length() > 0, 5000);
		return info;
	}

	@Test
	public void readerAndManagerLists() {
		Activity list = tabC(logIn("13800000002"), "公告");
		assertTrue(list instanceof MainAnnouncementActivity);
		ListView lv = list.findViewById(R.id.manage_list_mlv);
		// Account 13800000002 manages announcements (the manager menu works for it), and both
		// entries have to load before the order is checked.
		AppRunner.settle(() -> count(lv) == 2, 5000);
		String rows = rows(lv);
		// The newer entry must come first: its index must be found and must be smaller than the
		// older entry's index.
		assertTrue(rows, rows.indexOf("元旦放假安排") >= 0 && rows.indexOf("元旦放假安排") < rows.indexOf("十二月安全检查通知"));
		// laid out: the pull-to-refresh header is closed; an unread row (its dot shows) has its title beside the badge
		AppRunner.settle(() -> lv.getChildCount() > 2, 1000);
		// Child 0 is the header row, and a height of 0 means pull-to-refresh is closed.
		assertEquals(0, lv.getChildAt(0).getHeight());
		View unread = lv.getChildAt(1);
		assertEquals(View.VISIBLE, unread.findViewById(R.id.announcement_list_item_status_iv).getVisibility());
		assertTrue(unread.findViewById(R.id.announcement_item_title_tv).getWidth() > 0);

		manage(list);
		assertEquals("公告管理", ((TextView) list.findViewById(R.id.act_topbar_title_tv)).getText().toString());
		assertEquals(2, count(lv));
	}

	/** A company with the module closed has no row for it in tab C; opened from a notification, the screen says it is closed. */
	@Test
	public void closedModule() {
		TabActivity tabMain = logIn("13800000004");
		// Account 13800000004 belongs to the company with the module closed, so tabC finds no 公告
		// row and returns null.
		assertNull(tabC(tabMain, "公告"));

		Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), MainAnnouncementActivity.class);
		// The notificationFlag extra mimics a launch from a notification, which bypasses tab C;
		// the closed check must then come from the screen itself.
		fromNotification.putExtra("notificationFlag", true);
		Robolectric.buildActivity(MainAnnouncementActivity.class, fromNotification).setup();
		assertEquals("该功能已被关闭，如有问题，请联系管理员", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readingMarksReadAndOpensAttachment() {
		Activity list = tabC(logIn("13800000003"), "公告");
		ListView lv = list.findViewById(R.id.manage_list_mlv);
		AppRunner.settle(() -> count(lv) == 2, 5000);
		// Account 13800000003 is a plain reader, so the manage icon in the top bar and the option
		// panel on the entry stay hidden.
		assertEquals(View.GONE, list.findViewById(R.id.act_topbar_more_iv).getVisibility());

		Activity info = open(list, 2);
		String texts = AppRunner.texts(info);
		assertTrue(texts, texts.contains("十二月安全检查通知") && texts.contains("本月15日起开展办公区安全检查"));
		assertTrue(texts, texts.contains("安全检查表.txt"));
		assertEquals(View.GONE, info.findViewById(R.id.act_announce_info_option_rl).getVisibility());
		boolean read = false;
		for (Object o : state().getJSONArray("announcement_reads")) {
			JSONObject r = (JSONObject) o;
			// Any record in announcement_reads that pairs announcement 1 with user 3 sets read, so
			// the test does not depend on the order of the records.
			read |= r.getIntValue("announcement_id") == 1 && r.getIntValue("user_id") == 3;
		}
		assertTrue(read);

		ViewGroup attachments = info.findViewById(R.id.act_announce_info_fs_ll);
		attachments.getChildAt(0).performClick();
		Activity preview = next(PreviewFileWebViewActivity.class, 3000);
		assertTrue(preview instanceof PreviewFileWebViewActivity);
		// The attachment opens the preview screen with mFileSrcType 3; 0 is only the default when
		// the extra is missing.
		assertEquals(3, preview.getIntent().getIntExtra("mFileSrcType", 0));
		WebView page = preview.findViewById(R.id.appcenter_webview);
		AppRunner.settle(() -> shadowOf(page).getLastLoadedUrl() != null, 5000);
		assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("/preview/901"));
	}

	@Test
	public void managerDeletesAnAnnouncement() {
		Activity list = tabC(logIn("13800000002"), "公告");
		ListView lv = list.findViewById(R.id.manage_list_mlv);
		AppRunner.settle(() -> count(lv) == 2, 5000);
		manage(list);

		// Row 1 is 元旦放假安排; after the delete only announcement id 1 must remain on the server and
		// in the list.
		Activity info = open(list, 1);
		assertEquals(View.VISIBLE, info.findViewById(R.id.act_announce_info_option_rl).getVisibility());
		info.findViewById(R.id.act_announce_info_del_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_sure_btn).performClick();
		// The entry screen finishes when the delete succeeds, so the test waits for that before
		// checking the toast and the server state.
		AppRunner.settle(info::isFinishing, 5000);

		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, state().getJSONArray("announcements").size());
		assertEquals(1, state().getJSONArray("announcements").getJSONObject(0).getIntValue("id"));
		AppRunner.settle(() -> count(lv) == 1, 3000);
		assertFalse(rows(lv).contains("元旦放假安排"));
	}

	@Test
	public void whoHasReadAndSearch() {
		Activity list = tabC(logIn("13800000002"), "公告");
		ListView lv = list.findViewById(R.id.manage_list_mlv);
		AppRunner.settle(() -> count(lv) == 2, 5000);
		manage(list);
		// Row 2 is announcement 1. The members screen opens on tab 0, which lists those who have
		// not read it: one unread (王强) and two who have read it.
		Activity info = open(list, 2);
		info.findViewById(R.id.act_announce_info_view_btn).performClick();
		Activity members = next(MainMembersActivity.class, 3000);
		assertTrue(members instanceof MainMembersActivity);
		AppRunner.settle(() -> AppRunner.texts(members).contains("王强"), 5000);
		String unread = AppRunner.texts(members);
		assertTrue(unread, unread.contains("王强") && !unread.contains("张伟"));
		assertTrue(unread, unread.contains("未读人数(1)") && unread.contains("已读人数(2)"));
		((android.widget.TabHost) members.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// Tab 1 lists the readers, each with the time they read the entry.
		AppRunner.settle(() -> AppRunner.texts(members).contains("张伟"), 5000);
		assertTrue(AppRunner.texts(members).contains("2026-12-02 08:30:00"));

		// The members screen was built by next() while earlier intents stayed queued, so the queue
		// is drained before the search screen is started.
		followed();
		members.findViewById(R.id.act_topbar_right_btn).performClick();
		Activity search = next(MembersSearchActivity.class, 3000);
		search.findViewById(R.id.act_searchfriends_topbar_submit_btn).performClick();
		assertEquals("输入内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) search.findViewById(R.id.act_searchfriends_topbar_input_et)).setText("张");
		// An empty query gives a toast and no request; the query 张 must then match exactly one
		// reader, shown with the day they read.
		search.findViewById(R.id.act_searchfriends_topbar_submit_btn).performClick();
		ListView found = search.findViewById(R.id.act_searchfriends_result_mlv);
		AppRunner.settle(() -> count(found) == 1, 5000);
		assertTrue(rows(found).contains("张伟"));
		assertTrue(rows(found).contains("2026-12-02"));
	}
}
