/*
 * Drives the contacts tab of the main screen through Robolectric, tapping views as a user would
 * and checking both what the screens show and the JSON that StandIns.state() reports afterwards.
 * The @Before method starts and resets StandIns and prepares the device before each test, so
 * friends and visibility settings never carry over between tests. contactsTab logs in and waits
 * for the organisation list. rows, row, tapRow and rowAction read and drive that list through its
 * name text view. started pops the application's queue of started intents, so calling it once
 * first discards older intents and the next call returns only the intent the next tap fired.
 */
package com.lanvolia.android.zhiku.activity.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanvolia.android.zhiku.AppRunner;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.PersonalCardActivity;
import com.lanvolia.android.zhiku.activity.PersonalCardMoreInfoActivity;
import com.lanvolia.android.zhiku.activity.backup.MessageDetailActivity;
import com.lanvolia.android.zhiku.activity.contacts.setting.ContactsSettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;

import stubserver.StandIns;

/** The contacts jobs (E1-E7), from tab D against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

	/**
	 * Each test starts from a freshly reset StandIns, so arrays such as friends start empty; the
	 * asserts that count exactly one friend or none depend on this.
	 */
	@Before
	public void standIns() {
		StandIns.start();
		StandIns.reset();
		StandIns.setEndDate(1, "2099-12-31");
		AppRunner.device();
	}

	/** Logs in as account and opens tab D. */
	public static TabMainContactsActivity contactsTab(String account) {
		// Clicking rb04 switches the TabActivity to the contacts activity. The wait then lasts up
		// to 5000 ms, until the list on page 0 has an adapter with more than two rows, so callers
		// can read the organisation list straight away.
		TabActivity tabMain = AppRunner.mainTabs(account, "abc123");
		tabMain.findViewById(R.id.rb04).performClick();
		TabMainContactsActivity contacts = (TabMainContactsActivity) tabMain.getCurrentActivity();
		ListView list = AppRunner.page(contacts, 0).findViewById(R.id.act_orgnizelist_all_mlv);
		// The null check has to come first, because the list has no adapter until its data is set;
		// more than two rows is what these tests treat as loaded.
		AppRunner.settle(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2, 5000);
		return contacts;
	}

	/**
	 * Joins the name text of every row into one string; the asserts below show its shape: each
	 * name followed by a comma, so three departments read "A,B,C,".
	 */
	static String rows(ListView list) {
		return AppRunner.rows(list, R.id.main_space_item_name_tv);
	}

	static View row(ListView list, String name) {
		return AppRunner.row(list, R.id.main_space_item_name_tv, name);
	}

	static void tapRow(ListView list, String name) {
		AppRunner.tapRow(list, R.id.main_space_item_name_tv, name);
	}

	/** Opens the actions of a row ("操作") and taps one of them. */
	public static void rowAction(ListView list, String name, int action) {
		// The more button opens the row's action panel. The settle with a condition that never
		// holds just lets 200 ms of pending work run, and the row is looked up again after the
		// wait instead of reusing the earlier view.
		row(list, name).findViewById(R.id.main_space_item_more_btn).performClick();
		AppRunner.settle(() -> false, 200);
		View button = row(list, name).findViewById(action);
		// Fails the test when the chosen action is not on screen, for example when the panel did
		// not open.
		assertTrue(button.isShown());
		button.performClick();
	}

	private static Intent started() {
		// Returns the next queued started intent, or null when none is left, as the later
		// assertEquals(null, started()) relies on.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void browseTheOrganisation() {
		TabMainContactsActivity contacts = contactsTab("13800000002");
		ListView list = AppRunner.page(contacts, 0).findViewById(R.id.act_orgnizelist_all_mlv);
		TextView title = contacts.findViewById(R.id.act_topbar_title_tv);
		// The root level lists the three departments as exact, ordered text.
		assertEquals("总经办,研发部,市场部,", rows(list));

		// Opening a department lists its people before its sub-departments and sets the top bar
		// title to the department name.
		tapRow(list, "研发部");
		AppRunner.settle(() -> rows(list).contains("移动开发组"), 5000);
		assertEquals("陈静,移动开发组,", rows(list));
		assertEquals("研发部", title.getText().toString());
		tapRow(list, "移动开发组");
		AppRunner.settle(() -> rows(list).contains("张伟"), 5000);
		assertEquals("张伟,", rows(list));
		// Back climbs exactly one level: the list and the title return to the department, not to
		// the root.
		contacts.findViewById(R.id.act_topbar_back_btn).performClick();
		assertEquals("陈静,移动开发组,", rows(list));
		assertEquals("研发部", title.getText().toString());

		tapRow(list, "陈静");
		// AppRunner.next waits up to 3000 ms for the next activity. The card fills in its details
		// later, so the test waits for the mobile number before it reads the name and e-mail.
		Activity card = AppRunner.next(3000);
		assertTrue(card instanceof PersonalCardActivity);
		AppRunner.settle(() -> AppRunner.texts(card).contains("13800000006"), 5000);
		assertTrue(AppRunner.texts(card).contains("陈静"));
		assertTrue(AppRunner.texts(card).contains("chenjing@yunqi.example"));
	}

	/** E4 and E2: the actions of a row add a frequent contact, which the second page lists, and remove it there. */
	@Test
	public void rowActionsAndFrequentContacts() {
		TabMainContactsActivity contacts = contactsTab("13800000002");
		ListView list = AppRunner.page(contacts, 0).findViewById(R.id.act_orgnizelist_all_mlv);
		tapRow(list, "市场部");
		AppRunner.settle(() -> rows(list).contains("孙丽"), 5000);
		// Discards any intent queued so far, so the call, SMS and message checks below each read
		// only the intent of their own tap.
		started();

		// Adding a row's person as a frequent contact is stored in StandIns as one friends entry.
		// Its obj_id 3 matches the userId 3 that the message action carries for the same row.
		rowAction(list, "王强", R.id.main_space_item_info_option_add_btn);
		assertEquals("添加成功", AppRunner.toast(5000));
		JSONArray friends = JSON.parseObject(StandIns.state()).getJSONArray("friends");
		assertEquals(1, friends.size());
		assertEquals(2, friends.getJSONObject(0).getIntValue("user_id"));
		assertEquals(3, friends.getJSONObject(0).getIntValue("obj_id"));

		// Call and SMS build ACTION_CALL and ACTION_SENDTO intents from the row's mobile number,
		// with the tel: and smsto: schemes.
		rowAction(list, "王强", R.id.main_space_item_info_option_call_btn);
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000003", call.getDataString());
		rowAction(list, "王强", R.id.main_space_item_info_option_sms_btn);
		Intent sms = started();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800000003", sms.getDataString());
		rowAction(list, "王强", R.id.main_space_item_info_option_msg_btn);
		Intent message = started();
		assertEquals(MessageDetailActivity.class.getName(), message.getComponent().getClassName());
		assertEquals(3, message.getIntExtra("userId", 0));
		assertEquals("王强", message.getStringExtra("userName"));
		// 孙丽 has no mobile number
		rowAction(list, "孙丽", R.id.main_space_item_info_option_call_btn);
		// Without a number the call is refused with a toast and no intent is started, so started()
		// returns null.
		assertEquals("电话格式不对", AppRunner.toast(1000));
		assertEquals(null, started());

		// Page 1 of the tab is the frequent-contacts list. It fills asynchronously, so the test
		// waits for the added person's row.
		ListView friendList = AppRunner.tab(contacts, 1).findViewById(R.id.act_orgnizelist_all_mlv);
		AppRunner.settle(() -> rows(friendList).contains("王强"), 5000);
		assertEquals("王强,", rows(friendList));
		// Removing the only frequent contact there leaves the list text empty and the StandIns
		// friends array empty.
		rowAction(friendList, "王强", R.id.main_space_item_info_option_del_btn);
		assertEquals("取消成功", AppRunner.toast(5000));
		assertEquals("", rows(friendList));
		assertTrue(JSON.parseObject(StandIns.state()).getJSONArray("friends").isEmpty());
	}

	/** E3: find a person by a part of the name; an empty search is refused. */
	@Test
	public void findAPerson() {
		TabMainContactsActivity contacts = contactsTab("13800000002");
		// Tab 2 is the search page. Its input, submit button and result list are looked up once
		// and reused for every search below.
		View search = AppRunner.tab(contacts, 2);
		EditText input = search.findViewById(R.id.act_searchfriends_topbar_input_et);
		ListView results = search.findViewById(R.id.act_searchfriends_result_mlv);

		search.findViewById(R.id.act_searchfriends_topbar_submit_btn).performClick();
		assertEquals("输入内容不能为空", AppRunner.toast(1000));
		// A single character matches by part of a name and gives exactly one row.
		input.setText("王");
		search.findViewById(R.id.act_searchfriends_topbar_submit_btn).performClick();
		AppRunner.settle(() -> rows(results).contains("王强"), 5000);
		assertEquals("王强,", rows(results));
		// A term that matches nothing empties the results and shows the no-result text in their
		// place.
		input.setText("不存在");
		search.findViewById(R.id.act_searchfriends_topbar_submit_btn).performClick();
		AppRunner.settle(() -> rows(results).isEmpty(), 5000);
		assertTrue(((TextView) search.findViewById(R.id.act_fragment_content_tv)).getText().toString()
				.contains("没有搜索到符合查询条件的内容"));
	}

	/** E5: a colleague's card: frequent contact on and off, private message, the phone's contacts, more details. */
	@Test
	public void personalCard() {
		TabMainContactsActivity contacts = contactsTab("13800000002");
		ListView list = AppRunner.page(contacts, 0).findViewById(R.id.act_orgnizelist_all_mlv);
		// A row under the first department opens the logged-in user's own card, which is
		// recognised by the user's own mobile number.
		tapRow(list, "总经办");
		tapRow(list, "李娜");
		Activity own = AppRunner.next(3000);
		AppRunner.settle(() -> AppRunner.texts(own).contains("13800000002"), 5000);
		// one's own card offers no private message and no frequent contact
		assertFalse(own.findViewById(R.id.act_personalcard_mid_sendmessage_rl).isShown());
		assertFalse(own.findViewById(R.id.act_personalcard_mid_addfriend_rl).isShown());
		// Closes the card, then climbs one level in the list so the root departments show again
		// before another department is opened.
		own.findViewById(R.id.act_personalcard_topbar_back_ib).performClick();
		contacts.findViewById(R.id.act_topbar_back_btn).performClick();
		tapRow(list, "研发部");
		tapRow(list, "陈静");
		Activity card = AppRunner.next(3000);
		AppRunner.settle(() -> AppRunner.texts(card).contains("13800000006"), 5000);
		TextView friend = card.findViewById(R.id.act_personalcard_mid_addfriend_tv);

		// Each tap toggles the frequent-contact state. The label flips, and StandIns first gains
		// the friend with obj_id 4 and then loses it.
		card.findViewById(R.id.act_personalcard_mid_addfriend_rl).performClick();
		AppRunner.settle(() -> friend.getText().toString().equals("取消常用联系人"), 5000);
		assertEquals(4, JSON.parseObject(StandIns.state()).getJSONArray("friends").getJSONObject(0).getIntValue("obj_id"));
		card.findViewById(R.id.act_personalcard_mid_addfriend_rl).performClick();
		AppRunner.settle(() -> friend.getText().toString().equals("添加常用联系人"), 5000);
		assertTrue(JSON.parseObject(StandIns.state()).getJSONArray("friends").isEmpty());

		// Clears earlier intents, so that the intent read after the send-message tap is the one
		// that tap fired.
		started();
		card.findViewById(R.id.act_personalcard_mid_sendmessage_rl).performClick();
		Intent message = started();
		assertEquals(MessageDetailActivity.class.getName(), message.getComponent().getClassName());
		assertEquals(4, message.getIntExtra("userId", 0));

		// Adding to the phone book inserts rows through the ContentResolver, and the Robolectric
		// shadow records those inserts. The asserts read rows 1 to 3 as name (data2), phone
		// (data1) and e-mail (data1); row 0 is not checked.
		card.findViewById(R.id.act_personalcard_mid_addcontactsbook_rl).performClick();
		assertEquals("添加成功", AppRunner.toast(1000));
		List<ContentValues> rows = new ArrayList<>();
		for (ShadowContentResolver.InsertStatement s : shadowOf(card.getContentResolver()).getInsertStatements()) {
			rows.add(s.getContentValues());
		}
		assertEquals("陈静", rows.get(1).getAsString("data2"));
		assertEquals("13800000006", rows.get(2).getAsString("data1"));
		assertEquals("chenjing@yunqi.example", rows.get(3).getAsString("data1"));

		// More details opens a separate activity, whose text must contain the department and two
		// further details of the colleague.
		card.findViewById(R.id.act_personalcard_mid_more_rl).performClick();
		Activity more = AppRunner.next(3000);
		assertTrue(more instanceof PersonalCardMoreInfoActivity);
		String details = AppRunner.texts(more);
		assertTrue(details, details.contains("研发部") && details.contains("测试工程师") && details.contains("YQ004"));
	}

	/** The overlay over the screen that shows who is calling. */
	private static View callerOverlay() {
		// Looks through every window view held by WindowManagerGlobal, because the caller overlay
		// sits in a window of its own rather than in an activity's layout.
		for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (v.findViewById(R.id.phone_call_alert_name_tv) != null) return v;
		}
		throw new AssertionError("no caller overlay");
	}

	/** E7: a colleague's call shows the caller's name and department; switched off in Settings, it shows nothing. */
	@Test
	public void callerId() {
		// Grants the phone-state and call-log permissions before anything in the app listens for
		// calls.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_CALL_LOG);
		// The contacts activity's parent is the TabActivity that hosts it.
		TabActivity tabMain = (TabActivity) contactsTab("13800000002").getParent();
		// Sends the PHONE_STATE broadcast and settles for 300 ms so the overlay exists before
		// callerOverlay looks for it; callerOverlay fails the test if it is absent.
		tabMain.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		AppRunner.settle(() -> false, 300);
		ShadowTelephonyManager phone = shadowOf(tabMain.getSystemService(TelephonyManager.class));
		View overlay = callerOverlay();

		// A ringing call from a colleague's number fills the overlay with that colleague's name
		// and department. Going idle hides it again.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000003");
		AppRunner.settle(overlay::isShown, 5000);
		assertEquals("王强", ((TextView) overlay.findViewById(R.id.phone_call_alert_name_tv)).getText().toString());
		assertEquals("市场部", ((TextView) overlay.findViewById(R.id.phone_call_alert_dep_tv)).getText().toString());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		AppRunner.settle(() -> false, 300);
		assertFalse(overlay.isShown());

		// Reaches Settings through option_04 of the top-right popup and then the More screen, and
		// taps the caller-id switch once to turn the feature off.
		tabMain.getCurrentActivity().findViewById(R.id.act_index_topbar_right_btn).performClick();
		AppRunner.popup().findViewById(R.id.option_04_ll).performClick();
		Activity more = AppRunner.next(3000);
		more.findViewById(R.id.act_tabmain_more_top_setting_ll).performClick();
		Activity setting = AppRunner.next(3000);
		setting.findViewById(R.id.act_setting_open_down_call_btn).performClick();

		// With the switch off, a ringing call from another known number still leaves the overlay
		// hidden after 1500 ms.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000001");
		AppRunner.settle(() -> false, 1500);
		assertFalse(overlay.isShown());
	}

	private static Activity moreScreen(TabActivity tabMain) {
		// Opens the More screen from option_04 of the main tabs' top-right popup and returns the
		// activity that starts.
		tabMain.getCurrentActivity().findViewById(R.id.act_index_topbar_right_btn).performClick();
		AppRunner.popup().findViewById(R.id.option_04_ll).performClick();
		return AppRunner.next(3000);
	}

	/** The rows of a "visible organisations/persons" list once it shows name. */
	private static ListView visibleList(Activity view, String name) {
		ListView list = view.findViewById(R.id.act_contactssetting_view_lv);
		// The row lookup is a check that name is listed; its result is dropped, and the list
		// itself is returned.
		AppRunner.row(list, R.id.contactssetting_view_item_name_tv, name);
		return list;
	}

	/**
	 * E6: open my contact details to part of the company (a person chosen with G1, a department chosen with G2,
	 * one sub-department removed again); a colleague outside them then sees my card without them.
	 */
	@Test
	public void whoCanSeeMyContactDetails() {
		// Logs in without opening tab D, because this setting is reached through More and
		// Settings.
		TabActivity tabMain = AppRunner.mainTabs("13800000002", "abc123");
		moreScreen(tabMain).findViewById(R.id.act_tabmain_more_top_setting_ll).performClick();
		AppRunner.next(3000).findViewById(R.id.act_setting_contacts_setting_rl).performClick();
		// The contacts-setting screen is built by hand from the intent Settings has just started.
		// This lets the test control its lifecycle and destroy it later, which is when the save
		// toast is asserted.
		ActivityController<ContactsSettingActivity> settingScreen = Robolectric.buildActivity(ContactsSettingActivity.class,
				started()).setup();
		Activity setting = settingScreen.get();
		AppRunner.settle(() -> false, 500);
		// The bottom section for choosing visible persons and organisations shows only after the
		// partial option is chosen.
		assertFalse(setting.findViewById(R.id.act_contacts_setting_bottom_rl).isShown());
		setting.findViewById(R.id.act_contacts_setting_part_rl).performClick();
		assertTrue(setting.findViewById(R.id.act_contacts_setting_bottom_rl).isShown());

		// Persons: opens the visible-person list, starts the picker from its top-right button,
		// opens a department in the tree and ticks one person.
		setting.findViewById(R.id.act_contacts_setting_part_person_rl).performClick();
		Activity persons = AppRunner.next(3000);
		assertEquals("可见人员", ((TextView) persons.findViewById(R.id.act_common_topbar_title_tv)).getText().toString());
		persons.findViewById(R.id.act_commontop_topbar_right_btn).performClick();
		Activity picker = AppRunner.next(3000);
		View tree = AppRunner.page(picker, 0);
		AppRunner.tapRow(tree.findViewById(R.id.userlist_mlv), R.id.chooseuser_item_name_tv, "研发部");
		AppRunner.tapRow(tree.findViewById(R.id.userlist_mlv), R.id.chooseuser_item_name_tv, "陈静");
		picker.findViewById(R.id.act_bottombar_submit_btn).performClick();
		// handBack passes the picker's result to the persons screen, as the system would. StandIns
		// then confirms the change with a toast, and the person appears in the list.
		AppRunner.handBack(persons, picker);
		assertEquals("已修改设置", AppRunner.toast(5000));
		visibleList(persons, "陈静");
		persons.finish();

		// Organisations: the department's checkbox is ticked directly instead of opening it, which
		// adds both the department and its sub-department to the list.
		setting.findViewById(R.id.act_contacts_setting_part_org_rl).performClick();
		Activity orgs = AppRunner.next(3000);
		assertEquals("可见组织", ((TextView) orgs.findViewById(R.id.act_common_topbar_title_tv)).getText().toString());
		orgs.findViewById(R.id.act_commontop_topbar_right_btn).performClick();
		picker = AppRunner.next(3000);
		ListView orgTree = AppRunner.page(picker, 0).findViewById(R.id.userlist_mlv);
		AppRunner.row(orgTree, R.id.chooseuser_item_name_tv, "研发部").findViewById(R.id.chooseuser_item_choose_cb).performClick();
		picker.findViewById(R.id.act_bottombar_submit_btn).performClick();
		AppRunner.handBack(orgs, picker);
		assertEquals("已修改设置", AppRunner.toast(5000));
		ListView visibleOrgs = visibleList(orgs, "移动开发组");
		assertEquals("研发部,移动开发组,", AppRunner.rows(visibleOrgs, R.id.contactssetting_view_item_name_tv));
		// Deleting the sub-department row leaves only its parent, which the wait checks as the
		// exact text "研发部,".
		AppRunner.row(visibleOrgs, R.id.contactssetting_view_item_name_tv, "移动开发组")
				.findViewById(R.id.contactssetting_view_item_del_btn).performClick();
		AppRunner.settle(() -> AppRunner.rows(visibleOrgs, R.id.contactssetting_view_item_name_tv).equals("研发部,"), 5000);
		assertEquals("研发部,", AppRunner.rows(visibleOrgs, R.id.contactssetting_view_item_name_tv));
		orgs.finish();

		// Back, then destroying the controller, ends the setting screen. After that the save toast
		// shows, and StandIns holds contact_setting 1 on users[1] and two contact_visible entries,
		// obj_id 4 and then 12.
		setting.findViewById(R.id.act_common_topbar_back_btn).performClick();
		settingScreen.pause().stop().destroy();
		assertEquals("已修改设置", AppRunner.toast(5000));
		JSONObject state = JSON.parseObject(StandIns.state());
		assertEquals(1, state.getJSONArray("users").getJSONObject(1).getIntValue("contact_setting"));
		JSONArray open = state.getJSONArray("contact_visible");
		assertEquals(2, open.size());
		assertEquals(4, open.getJSONObject(0).getIntValue("obj_id"));
		assertEquals(12, open.getJSONObject(1).getIntValue("obj_id"));

		// 孙丽 of 市场部 is outside them: my card shows her no phone and no e-mail
		Activity more = moreScreen(tabMain);
		// Logs out through More's exit, option_01 and the warning dialog, then logs in as a
		// colleague from another department using her e-mail address.
		more.findViewById(R.id.act_tabmain_more_top_exit_ll).performClick();
		AppRunner.popup().findViewById(R.id.option_01_ll).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_sure_btn).performClick();
		Activity login = AppRunner.next(8000);
		TabActivity hers = (TabActivity) AppRunner.login(login, "sunli@yunqi.example", "abc123");
		AppRunner.skipGuide(hers);
		hers.findViewById(R.id.rb04).performClick();
		ListView list = AppRunner.page(hers.getCurrentActivity(), 0).findViewById(R.id.act_orgnizelist_all_mlv);
		tapRow(list, "总经办");
		tapRow(list, "李娜");
		Activity card = AppRunner.next(3000);
		// Waits for either of two texts that mark the card as loaded, then 500 ms more so later
		// content can arrive before the test checks what stays hidden.
		AppRunner.settle(() -> AppRunner.texts(card).contains("总经理") || AppRunner.texts(card).contains("更多资料"), 5000);
		AppRunner.settle(() -> false, 500);
		String shown = AppRunner.texts(card);
		assertTrue(shown, shown.contains("李娜"));
		// For someone outside the chosen person and department, the name shows while the phone,
		// e-mail and add-to-phone-book row stay hidden.
		assertFalse(shown, shown.contains("13800000002"));
		assertFalse(shown, shown.contains("lina@yunqi.example"));
		assertFalse(card.findViewById(R.id.act_personalcard_mid_addcontactsbook_rl).isShown());
	}
}
