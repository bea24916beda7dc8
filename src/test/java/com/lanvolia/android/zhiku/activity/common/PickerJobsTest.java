/*
 * Opens the user and organisation pickers and the avatar viewer from the screens that start them,
 * then checks the picker tabs, their toasts and the result each picker returns. Small helpers find
 * whichever list a picker page holds, and read or tap its rows by the name label through
 * AppRunner. Contacts setup comes from ContactsJobsTest, and the contacts screens are followed
 * with AppRunner.next. Single-choice pickers return at once through their result intent.
 * Multi-choice pickers return a JSON string under shareusers when the submit button is pressed.
 */
package com.lanvolia.android.zhiku.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.lanvolia.android.zhiku.AppRunner;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.contacts.ContactsJobsTest;
import com.lanvolia.android.zhiku.activity.contacts.TabMainContactsActivity;
import com.lanvolia.android.zhiku.activity.contacts.setting.ChooseOrgsSettingActivity;
import com.lanvolia.android.zhiku.activity.contacts.setting.ContactsSettingViewActivity;
import com.lanvolia.android.zhiku.activity.shower.HeaderShowerActivity;
import com.lanvolia.android.zhiku.api.UserInfoApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StandIns;

/** The pickers and the avatar viewer (G1, G2, G9), opened the way the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class PickerJobsTest {

	@Before
	public void standIns() {
		StandIns.start();
		StandIns.reset();
		StandIns.setEndDate(1, "2099-12-31");
		AppRunner.device();
	}

	private static ListView list(View page) {
		// The user pages hold userlist_mlv and the organisation pages hold
		// act_orgnizelist_all_mlv; whichever the page has is used.
		return page.findViewById(R.id.userlist_mlv) != null ? page.findViewById(R.id.userlist_mlv)
				: page.findViewById(R.id.act_orgnizelist_all_mlv);
	}

	private static String rows(View page) {
		// AppRunner.rows joins the name labels with a trailing comma after each, as in
		// 总经办,研发部,市场部,
		return AppRunner.rows(list(page), R.id.chooseuser_item_name_tv);
	}

	private static void tap(View page, String name) {
		AppRunner.tapRow(list(page), R.id.chooseuser_item_name_tv, name);
	}

	private static String tabLabel(Activity picker, int i) {
		TabHost tabs = picker.findViewById(android.R.id.tabhost);
		// Reads a tab's label text, for example 已选(2), which counts the current selection.
		return ((TextView) tabs.getTabWidget().getChildAt(i).findViewById(R.id.tabsText)).getText().toString();
	}

	/** G1, one user: the "new private message" of tab D; the frequent contacts page and the tree. */
	@Test
	public void chooseOneUser() {
		TabMainContactsActivity contacts = ContactsJobsTest.contactsTab("13800000002");
		ListView orgs = AppRunner.page(contacts, 0).findViewById(R.id.act_orgnizelist_all_mlv);
		AppRunner.tapRow(orgs, R.id.main_space_item_name_tv, "市场部");
		// Adds 王强 to frequent contacts first, so the picker's frequent-contacts page has a row to
		// tap.
		ContactsJobsTest.rowAction(orgs, "王强", R.id.main_space_item_info_option_add_btn);
		assertEquals("添加成功", AppRunner.toast(5000));
		contacts.findViewById(R.id.act_index_topbar_mid_btn).performClick();
		AppRunner.popup().findViewById(R.id.option_01_ll).performClick();
		Activity picker = AppRunner.next(3000);
		assertTrue(picker instanceof ChooseUserActivity);
		// In the one-user picker there are three tabs and no selected-items tab, unlike the
		// several-user picker below, which has a fourth.
		assertEquals(3, ((TabHost) picker.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount());

		View tree = AppRunner.page(picker, 0);
		AppRunner.settle(() -> rows(tree).contains("总经办"), 5000);
		tap(tree, "总经办");
		// 李娜 is the logged-in user (account 13800000002), so the picker refuses her with a toast
		// and stays open.
		tap(tree, "李娜");
		assertEquals("不能选择自己", AppRunner.toast(1000));

		View friends = AppRunner.tab(picker, 1);
		AppRunner.settle(() -> rows(friends).contains("王强"), 5000);
		tap(friends, "王强");
		// In the one-user picker a single tap ends the picker at once, with RESULT_OK, the user's
		// id (3 for 王强) and the user's name.
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(3, shadowOf(picker).getResultIntent().getIntExtra("ChooseUserId", 0));
		assertEquals("王强", shadowOf(picker).getResultIntent().getStringExtra("ChooseUserName"));
	}

	/** G1, several users: the "visible persons" setting opens it; search, tree and the selected page. */
	@Test
	public void chooseSeveralUsers() {
		AppRunner.mainTabs("13800000002", "abc123");
		// mViewType 1 opens the visible-persons setting, whose top-bar button starts the
		// several-user picker.
		Activity visible = Robolectric.buildActivity(ContactsSettingViewActivity.class,
				new Intent().putExtra("mViewType", 1)).setup().get();
		visible.findViewById(R.id.act_commontop_topbar_right_btn).performClick();
		Activity picker = AppRunner.next(3000);
		assertTrue(picker instanceof ChooseUserActivity);
		picker.findViewById(R.id.act_bottombar_submit_btn).performClick();
		// Submitting with nothing selected only shows a toast; the picker stays open.
		assertEquals("未选择任何用户", AppRunner.toast(1000));

		View search = AppRunner.tab(picker, 2);
		EditText input = search.findViewById(R.id.act_searchfriends_topbar_input_et);
		search.findViewById(R.id.act_searchfriends_topbar_submit_btn).performClick();
		assertEquals("输入内容不能为空", AppRunner.toast(1000));
		// Search gives three outcomes: an empty query, a query that matches no one, and 王, which
		// lists 王强.
		input.setText("不存在");
		search.findViewById(R.id.act_searchfriends_topbar_submit_btn).performClick();
		assertEquals("未找到匹配用户", AppRunner.toast(5000));
		input.setText("王");
		search.findViewById(R.id.act_searchfriends_topbar_submit_btn).performClick();
		AppRunner.settle(() -> rows(search).contains("王强"), 5000);
		tap(search, "王强");

		View tree = AppRunner.tab(picker, 0);
		AppRunner.settle(() -> rows(tree).contains("研发部"), 5000);
		tap(tree, "研发部");
		tap(tree, "陈静");
		// Choices from the search page and the tree add up: 王强 and 陈静 give a count of 2 on tab 3.
		assertEquals("已选(2)", tabLabel(picker, 3));
		View selected = AppRunner.tab(picker, 3);
		AppRunner.settle(() -> rows(selected).contains("王强"), 3000);
		assertTrue(rows(selected).contains("陈静"));

		picker.findViewById(R.id.act_bottombar_submit_btn).performClick();
		assertTrue(picker.isFinishing());
		// Several-user results come back as a JSON string under shareusers, with the names in its
		// chooseUsers array.
		JSONArray chosen = JSON.parseObject(shadowOf(picker).getResultIntent().getStringExtra("shareusers"))
				.getJSONArray("chooseUsers");
		assertEquals(2, chosen.size());
		assertTrue(chosen.toString().contains("\"王强\"") && chosen.toString().contains("\"陈静\""));
	}

	/** G2: the "visible organisations" setting opens it; choosing a department chooses those under it. */
	@Test
	public void chooseOrganisations() {
		AppRunner.mainTabs("13800000002", "abc123");
		// mViewType 0 opens the visible-organisations setting, whose button starts the
		// organisation picker instead.
		Activity visible = Robolectric.buildActivity(ContactsSettingViewActivity.class,
				new Intent().putExtra("mViewType", 0)).setup().get();
		visible.findViewById(R.id.act_commontop_topbar_right_btn).performClick();
		Activity picker = AppRunner.next(3000);
		assertTrue(picker instanceof ChooseOrgsSettingActivity);
		View tree = AppRunner.page(picker, 0);
		AppRunner.settle(() -> rows(tree).contains("研发部"), 5000);
		assertEquals("总经办,研发部,市场部,", rows(tree));

		// Checking the box of 研发部 also chooses its one sub-group, so the count is 2 before the
		// tree is opened.
		AppRunner.row(list(tree), R.id.chooseuser_item_name_tv, "研发部").findViewById(R.id.chooseuser_item_choose_cb)
				.performClick();
		assertEquals("已选(2)", tabLabel(picker, 1));
		// Tapping the name, not the box, opens the department and lists only its sub-groups.
		tap(tree, "研发部");
		assertEquals("移动开发组,", rows(tree));

		picker.findViewById(R.id.act_bottombar_submit_btn).performClick();
		JSONArray chosen = JSON.parseObject(shadowOf(picker).getResultIntent().getStringExtra("shareusers"))
				.getJSONArray("chooseUsers");
		assertEquals(2, chosen.size());
		// Both the department and its sub-group appear in chooseUsers, the same key the user
		// picker uses.
		assertTrue(chosen.toString().contains("\"研发部\"") && chosen.toString().contains("\"移动开发组\""));
	}

	/** G9: the avatar of a card, downloaded from the server at screen width. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void viewAnAvatar() throws Exception {
		TabMainContactsActivity contacts = ContactsJobsTest.contactsTab("13800000002");
		// the user's photo, uploaded as the profile screen does it
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		File jpeg = new File(contacts.getCacheDir(), "me.jpg");
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Uploads a 64×48 photo for the logged-in user through the same API the profile screen
		// uses; the API answers success.
		assertEquals("success", new UserInfoApi().uploadPhoto(jpeg.getPath()));

		ListView orgs = AppRunner.page(contacts, 0).findViewById(R.id.act_orgnizelist_all_mlv);
		AppRunner.tapRow(orgs, R.id.main_space_item_name_tv, "总经办");
		// Opens 李娜's card, which belongs to the logged-in user, so the avatar shown is the one
		// uploaded above.
		AppRunner.tapRow(orgs, R.id.main_space_item_name_tv, "李娜");
		Activity card = AppRunner.next(3000);
		AppRunner.settle(() -> AppRunner.texts(card).contains("13800000002"), 5000);
		card.findViewById(R.id.act_personalcard_mid_header_ib).performClick();
		Activity shower = AppRunner.next(3000);
		assertTrue(shower instanceof HeaderShowerActivity);
		View header = shower.findViewById(R.id.header_show_iv);
		// The viewer sets the image as the view's background once it has downloaded, so the test
		// waits until the background is a bitmap.
		AppRunner.settle(() -> header.getBackground() instanceof BitmapDrawable, 5000);
		Bitmap shown = ((BitmapDrawable) header.getBackground()).getBitmap();
		// The bitmap shown must keep the 64×48 size of the uploaded photo.
		assertEquals(64, shown.getWidth());
		assertEquals(48, shown.getHeight());
	}
}
