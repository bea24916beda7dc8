/*
 * Drives the form-approval app from tab C through Robolectric and checks both the screens and the
 * forms array from StandIns.state(), with its at, records, values and nodes. Navigation helpers
 * (flowApp, page, newForm, openForm, switchUser) open screens, the readers texts, collect, row and
 * find walk the expandable form lists, and fill, handle, back, button and tap act on them. Tests
 * with several people send a form as one account and then switchUser to each handler in turn, so
 * the order of steps follows the form through StandIns. back has to be called after each child
 * screen finishes, so that its result reaches the screen that started it.
 */
package com.lanvolia.android.zhiku.activity.flowapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanvolia.android.zhiku.AppRunner;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.announcement.AnnouncementJobsTest;
import com.lanvolia.android.zhiku.activity.common.PagerAdapter;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StandIns;

/** Form approval (D14-D19b), from tab C against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FormJobsTest {

	/**
	 * Resets StandIns before each test, so forms() starts empty and at() reads only the form this
	 * test creates.
	 */
	@Before
	public void standIns() {
		StandIns.start();
		StandIns.reset();
		StandIns.setEndDate(1, "2099-12-31");
		StandIns.setEndDate(2, "2099-12-31");
		AppRunner.device();
	}

	// --- the user's way through the screens ---

	private static Activity flowApp(TabActivity tabMain) {
		// Opens the flow app through the shared tab C helper, by the name of its tile.
		return AnnouncementJobsTest.tabC(tabMain, "公文审批");
	}

	/** The list of a page of the flow app (0 waiting, 1 new form, 2 done), once that tab is chosen. */
	private static ListView page(Activity flow, int page) {
		((TabHost) flow.findViewById(android.R.id.tabhost)).setCurrentTab(page);
		// Switching the TabHost tab moves the pager. After 200 ms the page's fragment is taken
		// from PagerAdapter.getItem and its list is returned, so callers still wait for the list's
		// rows themselves.
		AppRunner.settle(() -> false, 200);
		ViewPager pager = flow.findViewById(R.id.viewpager);
		Fragment f = ((PagerAdapter) pager.getAdapter()).getItem(page);
		return f.getView().findViewById(R.id.act_formlist_all_mlv);
	}

	private static int count(ListView list) {
		int n = 0;
		// Counts adapter items that are not null, and gives 0 when no adapter is set yet.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItem(i) != null) n++;
		return n;
	}

	/** Taps the form type of the "new form" page, and waits for the new form to show its fields. */
	private static Activity newForm(Activity flow, String type) {
		// Waits for the form type on the new-form page and calls followed() before tapping it. The
		// tap goes through tap, which skips one leading list position.
		ListView apps = page(flow, 1);
		AppRunner.settle(() -> AnnouncementJobsTest.rows(apps).contains(type), 5000);
		AnnouncementJobsTest.followed();
		tap(apps, type);
		Activity form = AnnouncementJobsTest.next(FormAppNewActivity.class, 3000);
		// the form loads behind its waiting dialog; the shared group lists may still hold a form that
		// finished here without being destroyed
		android.app.Dialog loading = ShadowDialog.getLatestDialog();
		// The latest dialog is captured just after the form starts; the wait ends only when that
		// dialog is gone and the form lists its receiver row.
		AppRunner.settle(() -> !loading.isShowing() && texts(form).contains("接收人"), 5000);
		return form;
	}

	/** The texts of an expandable form list (groups and their views), one per line. */
	private static String texts(Activity screen) {
		// New forms and form details use different expandable list ids, and the instance check
		// picks one; a screen with neither list gives empty text.
		View lv = screen.findViewById(screen instanceof FormAppNewActivity ? R.id.act_formappnew_detail_lv : R.id.formdetail_info_lv);
		if (lv == null) return "";
		ExpandableListAdapter a = ((android.widget.ExpandableListView) lv).getExpandableListAdapter();
		StringBuilder sb = new StringBuilder();
		// Each group's text comes from its toString, and its child views are walked by collect.
		// For example, a group with one child holding a key and a value text gives
		// "group\nkey\nvalue\n".
		for (int g = 0; a != null && g < a.getGroupCount(); g++) {
			sb.append(a.getGroup(g)).append('\n');
			for (int c = 0; c < a.getChildrenCount(g); c++) collect((View) a.getChild(g, c), sb);
		}
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// Skips any view that is not VISIBLE together with its whole subtree, and skips empty
		// TextViews, so hidden fields never satisfy a text check.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
		}
	}

	/** The row (rowId) of a form list whose key text view (keyId) reads key. */
	private static View row(Activity screen, int rowId, int keyId, String key) {
		// Searches only the new-form list and returns the first matching child view, or null when
		// no field has that key.
		View lv = screen.findViewById(R.id.act_formappnew_detail_lv);
		ExpandableListAdapter a = ((android.widget.ExpandableListView) lv).getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++) {
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				View found = find((View) a.getChild(g, c), rowId, keyId, key);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static View find(View view, int rowId, int keyId, String key) {
		// A view counts only if its own id is rowId and its key view reads exactly key; otherwise
		// the search goes depth-first through its children.
		if (view.getId() == rowId) {
			TextView k = view.findViewById(keyId);
			if (k != null && k.getText().toString().equals(key)) return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), rowId, keyId, key);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Hands the result of a finished screen back to the screen that started it, as the system does. */
	private static void back(Activity caller, Activity callee) {
		// Fails when the child screen has not finished, for example when its input was refused.
		// Otherwise receiveResult replays the child's intent, result code and result data on the
		// caller.
		assertTrue(callee.isFinishing());
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		AppRunner.settle(() -> false, 200);
	}

	/** Types a text field's value in its editor and saves it. */
	private static void fill(Activity form, String field, String value) {
		// Field editors open for a result. The value is typed into the editor, saved with the
		// top-right button, and the result is handed back to the form.
		row(form, R.id.form_common_child_baseinfo_item_rl, R.id.form_common_child_baseinfo_item_key_tv, field).performClick();
		Activity editor = AnnouncementJobsTest.forResult(form, FormEditBaseInfoCommonActivity.class, 3000);
		((EditText) editor.findViewById(R.id.act_formedit_topbar_input_signal_et)).setText(value);
		editor.findViewById(R.id.tabact_main_topbar_right_btn).performClick();
		back(form, editor);
	}

	/** The user's new form of a type with its required fields, sent. */
	private static void sendLeave(TabActivity tabMain) {
		// Sending only queues the form, as the toast says. The wait lasts up to 8000 ms, until
		// StandIns holds exactly one form with step 1.
		Activity form = newForm(flowApp(tabMain), "请假申请");
		fill(form, "请假事由", "家中有事");
		fill(form, "请假天数", "2");
		form.findViewById(R.id.act_formappnew_bottom_send_btn).performClick();
		assertEquals("已添加到发布队列", ShadowToast.getTextOfLatestToast());
		AppRunner.settle(() -> forms().size() == 1 && forms().getJSONObject(0).getIntValue("step") == 1, 8000);
	}

	/** Logs out from the More screen and logs in with another account. */
	private static TabActivity switchUser(TabActivity tabMain, String account) {
		// Logout goes through the More screen from the top-right popup, then exit, option_01, and
		// the confirm button of the warning dialog.
		AnnouncementJobsTest.followed();
		tabMain.getCurrentActivity().findViewById(R.id.act_index_topbar_right_btn).performClick();
		AppRunner.popup().findViewById(R.id.option_04_ll).performClick();
		Activity more = AnnouncementJobsTest.next(com.lanvolia.android.zhiku.activity.more.TabMainMoreActivity.class, 3000);
		more.findViewById(R.id.act_tabmain_more_top_exit_ll).performClick();
		AppRunner.popup().findViewById(R.id.option_01_ll).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_sure_btn).performClick();
		TabActivity next = (TabActivity) AppRunner.login(AnnouncementJobsTest.next(com.lanvolia.android.zhiku.activity.LoginActivity.class, 8000), account, "abc123");
		if (next == null) { // an account of two companies: the first is 云启科技
			((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_member_lv)).performItemClick(null, 0, 0);
			next = AnnouncementJobsTest.next(com.lanvolia.android.zhiku.activity.TabMainActivity.class, 3000);
		}
		// Skips the guide on both login paths before the tabs are used.
		AppRunner.skipGuide(next);
		return next;
	}

	/** Opens the first form of the waiting (0) or done (2) page and waits for its details. */
	private static Activity openForm(Activity flow, int pageNo) {
		ListView list = page(flow, pageNo);
		// Waits for any form on the page. The first form is at position 1, after one leading
		// position, as in tap.
		AppRunner.settle(() -> count(list) > 0, 5000);
		AnnouncementJobsTest.followed();
		list.performItemClick(null, 1, 1);
		Activity detail = AnnouncementJobsTest.next(FormDetailActivity.class, 3000);
		// The details arrive after the screen opens, so non-empty list text marks them as loaded.
		AppRunner.settle(() -> texts(detail).length() > 0, 5000);
		return detail;
	}

	private static Button button(Activity detail, String text) {
		// Checks the three bottom buttons in order and returns the first one shown with exactly
		// that label; the error lists the screen's texts so it shows which actions were offered.
		for (int id : new int[] {R.id.formdetail_info_bottom_left_btn, R.id.formdetail_info_bottom_mid_btn, R.id.formdetail_info_bottom_right_btn}) {
			Button b = detail.findViewById(id);
			if (b.isShown() && b.getText().toString().equals(text)) return b;
		}
		throw new AssertionError("no button " + text + " in " + AppRunner.texts(detail));
	}

	/** Handles the form with a note (FormHandleActivity), once the server check passed. */
	private static void handle(Activity detail, String action, String note) {
		// The handle screen needs a note. When saving is accepted the screen finishes within 5000
		// ms and the action is queued, as the toast confirms.
		button(detail, action).performClick();
		Activity handle = AnnouncementJobsTest.next(FormHandleActivity.class, 3000);
		assertTrue(handle instanceof FormHandleActivity);
		((EditText) handle.findViewById(R.id.act_formhandle_topbar_input_note_et)).setText(note);
		handle.findViewById(R.id.tabact_main_topbar_right_btn).performClick();
		AppRunner.settle(handle::isFinishing, 5000);
		assertEquals("已添加到发布队列", ShadowToast.getTextOfLatestToast());
	}

	private static JSONArray forms() {
		// A missing forms key gives an empty array, so size() is 0 before anything has been sent.
		JSONArray forms = JSON.parseObject(StandIns.state()).getJSONArray("forms");
		return forms == null ? new JSONArray() : forms;
	}

	private static int at() {
		// Reads at of the first form; callers use it only once a form exists, since element 0 of
		// an empty array cannot be read.
		return forms().getJSONObject(0).getIntValue("at");
	}

	// --- the jobs ---

	@Test
	public void pendingNewAndFinishedLists() {
		// The initiating account starts with nothing waiting and two form types it can start.
		TabActivity tabMain = AnnouncementJobsTest.logIn("13800000003");
		Activity flow = flowApp(tabMain);
		assertTrue(flow instanceof TabMainFlowAppActivity);
		ListView waiting = page(flow, 0);
		AppRunner.settle(() -> AppRunner.texts(flow).contains("暂无待办事项"), 5000);
		ListView apps = page(flow, 1);
		// Exactly two form types are offered, and the seal request is one of them.
		AppRunner.settle(() -> count(apps) == 2, 5000);
		assertTrue(AnnouncementJobsTest.rows(apps).contains("用印申请"));

		// After sending, the form shows on the done page with its status and creator, while the
		// initiator's waiting page stays empty.
		sendLeave(tabMain);
		ListView done = page(flow, 2);
		AppRunner.settle(() -> count(done) == 1, 5000);
		String row = AnnouncementJobsTest.rows(done);
		assertTrue(row, row.contains("【请假申请】  王强的请假申请") && row.contains("审批中") && row.contains("创建人:王强"));
		assertEquals(0, count(waiting));
	}

	@Test
	public void searchForms() {
		TabActivity tabMain = AnnouncementJobsTest.logIn("13800000003");
		sendLeave(tabMain);
		Activity flow = flowApp(tabMain);
		// The search screen refuses empty input with a toast, finds the sent form by one word of
		// its reason, and for a word that matches nothing shows the no-result text with an empty
		// list.
		flow.findViewById(R.id.act_topbar_right_btn).performClick();
		Activity search = AnnouncementJobsTest.next(FormSearchActivity.class, 3000);
		assertTrue(search instanceof FormSearchActivity);
		search.findViewById(R.id.act_form_search_submit_btn).performClick();
		assertEquals("输入内容不能为空", ShadowToast.getTextOfLatestToast());

		((EditText) search.findViewById(R.id.act_form_search_input_et)).setText("家中");
		search.findViewById(R.id.act_form_search_submit_btn).performClick();
		ListView found = search.findViewById(R.id.act_formlist_all_mlv);
		AppRunner.settle(() -> count(found) == 1, 5000);
		assertTrue(AnnouncementJobsTest.rows(found).contains("王强的请假申请"));
		((EditText) search.findViewById(R.id.act_form_search_input_et)).setText("出差");
		search.findViewById(R.id.act_form_search_submit_btn).performClick();
		AppRunner.settle(() -> AppRunner.texts(search).contains("没有搜索到符合查询条件的表单"), 5000);
		assertEquals(0, count(found));
	}

	@Test
	public void newFormIsSentThroughThePublishQueue() {
		Activity form = newForm(flowApp(AnnouncementJobsTest.logIn("13800000003")), "请假申请");
		String shown = texts(form);
		// The fields, the fixed flow text and the flow's member show before anything is filled,
		// and sending at this point fails on the required fields.
		assertTrue(shown, shown.contains("请假事由") && shown.contains("固定审批流程(不可更改)") && shown.contains("李娜"));
		form.findViewById(R.id.act_formappnew_bottom_send_btn).performClick();
		assertEquals("基本信息中有必填项未填写", ShadowToast.getTextOfLatestToast());

		fill(form, "请假事由", "家中有事");
		fill(form, "请假天数", "2");
		// The leave-type field opens a choice dialog. The view at position 1 is built from its
		// adapter and its row clicked, then the choice is confirmed, and the form shows the second
		// option.
		row(form, R.id.form_common_child_baseinfo_item_rl, R.id.form_common_child_baseinfo_item_key_tv, "请假类型").performClick();
		android.app.Dialog choose = ShadowDialog.getLatestDialog();
		ListView options = choose.findViewById(R.id.dlg_member_lv);
		options.getAdapter().getView(1, null, options).findViewById(R.id.dlg_talksetting_list_item_rl).performClick();
		choose.findViewById(R.id.dialog_sure_btn).performClick();
		assertTrue(texts(form).contains("病假"));
		// Once sent, the form screen finishes. StandIns then holds one form with owner_id 3, at 0,
		// both entered values and a single record.
		form.findViewById(R.id.act_formappnew_bottom_send_btn).performClick();

		assertEquals("已添加到发布队列", ShadowToast.getTextOfLatestToast());
		assertTrue(form.isFinishing());
		AppRunner.settle(() -> forms().size() == 1, 8000);
		JSONObject sent = forms().getJSONObject(0);
		assertEquals(3, sent.getIntValue("owner_id"));
		assertEquals(0, sent.getIntValue("at"));
		assertTrue(sent.getJSONArray("values").toJSONString(), sent.getJSONArray("values").toJSONString().contains("家中有事"));
		assertTrue(sent.getJSONArray("values").toJSONString().contains("病假"));
		assertEquals(1, sent.getJSONArray("records").size());
	}

	@Test
	public void editOneTextField() {
		Activity form = newForm(flowApp(AnnouncementJobsTest.logIn("13800000003")), "请假申请");
		row(form, R.id.form_common_child_baseinfo_item_rl, R.id.form_common_child_baseinfo_item_key_tv, "请假天数").performClick();
		Activity editor = AnnouncementJobsTest.forResult(form, FormEditBaseInfoCommonActivity.class, 3000);
		assertTrue(editor instanceof FormEditBaseInfoCommonActivity);
		// Saving empty text, and then non-numeric text, keeps the editor open with an inline
		// message; only a number lets it finish and hand its value to the form.
		editor.findViewById(R.id.tabact_main_topbar_right_btn).performClick();
		assertTrue(AppRunner.texts(editor).contains("输入内容不能为空"));
		((EditText) editor.findViewById(R.id.act_formedit_topbar_input_signal_et)).setText("两天");
		editor.findViewById(R.id.tabact_main_topbar_right_btn).performClick();
		assertTrue(AppRunner.texts(editor).contains("输入内容必须为数字"));
		assertFalse(editor.isFinishing());
		((EditText) editor.findViewById(R.id.act_formedit_topbar_input_signal_et)).setText("3");
		editor.findViewById(R.id.tabact_main_topbar_right_btn).performClick();

		back(form, editor);
		assertTrue(texts(form).contains("3"));
	}

	/** An attachment field takes a file of the SD card; sending the form uploads it in pieces (upload type 6). */
	@Test
	public void attachAFileToAField() throws Exception {
		// Writes a small UTF-8 text file into a storage folder so that the SD-card picker can list
		// it.
		File dir = AppRunner.storageFolder("form-attach");
		File file = new File(dir, "病假证明.txt");
		Files.write(file.toPath(), "医院证明：建议休息两天。".getBytes(StandardCharsets.UTF_8));
		file.deleteOnExit();
		Activity form = newForm(flowApp(AnnouncementJobsTest.logIn("13800000003")), "请假申请");

		row(form, R.id.form_common_child_baseinfo_item_rl, R.id.form_common_child_baseinfo_item_key_tv, "附件").performClick();
		Activity editor = AnnouncementJobsTest.forResult(form, FormEditBaseInfoCommonActivity.class, 3000);
		editor.findViewById(R.id.act_formedit_topbar_attach_btn).performClick();
		AppRunner.chooseItem("从本地上传");
		Activity picker = AnnouncementJobsTest.forResult(editor, com.lanvolia.android.zhiku.activity.common.ChooseSdcardFileCommonActivity.class, 3000);
		ListView files = picker.findViewById(R.id.act_choosefolder_lv);
		// Opens the folder first and then picks the file, each found by rowOf; the file is matched
		// by its name without the extension.
		files.performItemClick(null, rowOf(files, dir.getName()), 0);
		files.performItemClick(null, rowOf(files, "病假证明"), 0);
		picker.findViewById(R.id.act_choosefolder_submit_btn).performClick();
		back(editor, picker);
		assertTrue(AnnouncementJobsTest.rows(editor.findViewById(R.id.act_formedit_topbar_attach_lv)).contains("病假证明"));
		editor.findViewById(R.id.tabact_main_topbar_right_btn).performClick();
		back(form, editor);
		assertTrue(texts(form).contains("病假证明.txt"));

		fill(form, "请假事由", "病假");
		fill(form, "请假天数", "2");
		form.findViewById(R.id.act_formappnew_bottom_send_btn).performClick();
		assertEquals("已添加到发布队列", ShadowToast.getTextOfLatestToast());
		// Uploading in pieces takes longer, so the wait for the sent form is 15000 ms. The file
		// record with the file's name is then looked up in StandIns.
		AppRunner.settle(() -> forms().size() == 1, 15000);
		JSONObject attached = null;
		for (Object o : JSON.parseObject(StandIns.state()).getJSONArray("files")) {
			if ("病假证明".equals(((JSONObject) o).getString("name"))) attached = (JSONObject) o;
		}
		assertEquals(6, attached.getIntValue("upload_type"));
		// The blob stored under file_ plus the id must equal the text that was written, and the
		// form's values refer to the file by its id in brackets.
		assertEquals("医院证明：建议休息两天。", new String(StandIns.blob("file_" + attached.getString("id")), StandardCharsets.UTF_8));
		assertTrue(forms().getJSONObject(0).getJSONArray("values").toJSONString().contains("[" + attached.getString("id") + "]"));
	}

	private static int rowOf(ListView list, String name) {
		// Matches only BaseMyBoxBean items by exact name and skips other item types; when nothing
		// matches the test fails.
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof BaseMyBoxBean && ((BaseMyBoxBean) item).getName().equals(name)) return i;
		}
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void editAFlowNode() {
		Activity form = newForm(flowApp(AnnouncementJobsTest.logIn("13800000003")), "请假申请");
		// The node row opens a choice dialog, and item 0 of it opens the node editor for a result.
		row(form, R.id.form_common_child_node_item_rl, R.id.form_common_child_node_item_key_tv, "审批节点").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Activity node = AnnouncementJobsTest.forResult(form, FormEditNodeCommonActivity.class, 3000);
		assertTrue(node instanceof FormEditNodeCommonActivity);

		// the first cell adds members: the picker, where the user ticks 张伟 in 研发部 › 移动开发组
		android.widget.GridView grid = node.findViewById(R.id.act_formedit_common_node_member_gv);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Activity picker = AnnouncementJobsTest.forResult(node, com.lanvolia.android.zhiku.activity.common.ChooseUserActivity.class, 3000);
		ListView people = pickerList(picker);
		tap(people, "研发部");
		AppRunner.settle(() -> AnnouncementJobsTest.rows(people).contains("移动开发组"), 5000);
		tap(people, "移动开发组");
		AppRunner.settle(() -> AnnouncementJobsTest.rows(people).contains("张伟"), 5000);
		tap(people, "张伟");
		picker.findViewById(R.id.act_bottombar_submit_btn).performClick();
		back(node, picker);
		assertTrue(AppRunner.texts(node).contains("张伟"));

		// After the confirm dialog, deleting with no member selected is refused with a toast, so
		// the picked member stays on the node.
		node.findViewById(R.id.act_formedit_common_node_del_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure_btn).performClick();
		assertEquals("未选择任何成员", ShadowToast.getTextOfLatestToast());
		node.findViewById(R.id.tabact_main_topbar_right_btn).performClick();
		back(form, node);
		assertTrue(texts(form).contains("张伟"));

		// saved as a draft: the node goes to the server with the form
		fill(form, "请假事由", "外出培训");
		// Saving as a draft also queues the form. StandIns then reports at as -1 and member_ids
		// [1] on the first node.
		form.findViewById(R.id.act_formappnew_bottom_save_btn).performClick();
		assertEquals("已添加到发布队列", ShadowToast.getTextOfLatestToast());
		AppRunner.settle(() -> forms().size() == 1, 8000);
		assertEquals(-1, at());
		assertEquals("[1]", forms().getJSONObject(0).getJSONArray("nodes").getJSONObject(0).getJSONArray("member_ids").toJSONString());
	}

	private static ListView pickerList(Activity picker) {
		// The first pager page of the picker holds the organisation tree, and the wait makes sure
		// rows exist before tap reads them.
		ViewPager pager = picker.findViewById(R.id.viewpager);
		Fragment f = ((PagerAdapter) pager.getAdapter()).getItem(0);
		ListView list = f.getView().findViewById(R.id.userlist_mlv);
		AppRunner.settle(() -> count(list) > 0, 5000);
		return list;
	}

	private static void tap(ListView list, String text) {
		// Row texts come from rows split into lines, and line i maps to list position i + 1,
		// skipping one leading position. A match on the first line therefore clicks position 1.
		String[] rows = AnnouncementJobsTest.rows(list).split("\n");
		for (int i = 0; i < rows.length; i++) {
			if (rows[i].contains(text)) {
				list.performItemClick(list.getAdapter().getView(i + 1, null, list), i + 1, i + 1);
				// Settles for 300 ms so the tap's follow-up, such as loading a sub-level, can run
				// before the next read.
				AppRunner.settle(() -> false, 300);
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + String.join("|", rows));
	}

	@Test
	public void lookAtAFormAndItsRecord() {
		TabActivity tabMain = AnnouncementJobsTest.logIn("13800000003");
		sendLeave(tabMain);
		// Page 2 holds the forms this user sent. Their details show the send record and the
		// entered values, and the bottom action bar is hidden.
		Activity detail = openForm(flowApp(tabMain), 2);
		assertTrue(detail instanceof FormDetailActivity);
		assertEquals("【请假申请】王强的请假申请", ((TextView) detail.findViewById(R.id.act_topbar_title_tv)).getText().toString());
		String shown = texts(detail);
		assertTrue(shown, shown.contains("王强  --  发送") && shown.contains("家中有事"));
		assertFalse(detail.findViewById(R.id.formdetail_info_bottom_ll).isShown());

		((TabHost) detail.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// The record list shows on tab 1 and is taken from the pager's second fragment.
		ViewPager pager = detail.findViewById(R.id.viewpager);
		View records = ((PagerAdapter) pager.getAdapter()).getItem(1).getView();
		AppRunner.settle(() -> count(records.findViewById(R.id.formdetail_record_mlv)) > 0, 5000);
		String rows = AnnouncementJobsTest.rows(records.findViewById(R.id.formdetail_record_mlv));
		assertTrue(rows, rows.contains("王强") && rows.contains("(发送)"));
	}

	/** A sent form has its discussion: its members talk in it (discussion list), and the form's 讨论记录 tab shows the chat. */
	@Test
	public void discussAForm() {
		TabActivity tabMain = AnnouncementJobsTest.logIn("13800000003");
		sendLeave(tabMain);
		AnnouncementJobsTest.followed();
		// Option 1 of the top-right popup opens the discussion list, where the sent form's
		// discussion appears.
		tabMain.getCurrentActivity().findViewById(R.id.act_index_topbar_right_btn).performClick();
		AppRunner.popup().findViewById(R.id.option_01_ll).performClick();
		Activity talks = AnnouncementJobsTest.next(com.lanvolia.android.zhiku.activity.infomation.TalkInfoActivity.class, 3000);
		ListView discussions = talks.findViewById(R.id.act_main_talk_all_mlv);
		AppRunner.settle(() -> AnnouncementJobsTest.rows(discussions).contains("王强的请假申请"), 5000);
		discussions.performItemClick(null, 1, 1);
		Activity chat = AnnouncementJobsTest.next(com.lanvolia.android.zhiku.activity.backup.TalkDetailActivity.class, 3000);
		((EditText) chat.findViewById(R.id.act_message_input_et)).setText("请尽快审批");
		chat.findViewById(R.id.act_message_send_btn).performClick();
		// Waits until the message array exists. Its first entry must carry the same discussion_id
		// as the sent form.
		AppRunner.settle(() -> JSON.parseObject(StandIns.state()).getJSONArray("discussion_messages") != null, 8000);
		JSONObject said = JSON.parseObject(StandIns.state()).getJSONArray("discussion_messages").getJSONObject(0);
		assertEquals(forms().getJSONObject(0).getIntValue("discussion_id"), said.getIntValue("discussion_id"));
		chat.findViewById(R.id.act_common_topbar_back_btn).performClick();

		Activity detail = openForm(flowApp(tabMain), 2);
		((TabHost) detail.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		// Tab 2 of the form details shows the same chat, taken from the pager's third fragment.
		ViewPager pager = detail.findViewById(R.id.viewpager);
		ListView chatShown = ((PagerAdapter) pager.getAdapter()).getItem(2).getView().findViewById(R.id.formdetail_discussion_mlv);
		AppRunner.settle(() -> count(chatShown) > 0, 5000);
		assertTrue(AnnouncementJobsTest.rows(chatShown).contains("请尽快审批"));
	}

	/** The handler agrees with a note; the form goes on to its receiver, who ends it. */
	@Test
	public void approveThenTheNextHandlerFindsItPending() {
		TabActivity tabMain = AnnouncementJobsTest.logIn("13800000003");
		Activity form = newForm(flowApp(tabMain), "用印申请");
		fill(form, "用印事由", "合同盖章");
		form.findViewById(R.id.act_formappnew_bottom_send_btn).performClick();
		// The seal-request form is sent once its one required field is filled, and the test waits
		// for at 0.
		AppRunner.settle(() -> forms().size() == 1 && at() == 0, 8000);

		// As the handler: an empty note is refused with a toast, and that handle screen is
		// finished by hand before handling again with a note, which moves at to 1.
		tabMain = switchUser(tabMain, "13800000002");
		Activity detail = openForm(flowApp(tabMain), 0);
		button(detail, "同意").performClick();
		Activity handle = AnnouncementJobsTest.next(FormHandleActivity.class, 3000);
		handle.findViewById(R.id.tabact_main_topbar_right_btn).performClick();
		assertEquals("意见不能为空", ShadowToast.getTextOfLatestToast());
		handle.finish();
		handle(detail, "同意", "同意盖章");
		AppRunner.settle(() -> at() == 1, 8000);
		assertEquals(1, at());

		// The receiver finds the form waiting to be received, sees the handler's note and ends it
		// with no note screen; at becomes -2.
		tabMain = switchUser(tabMain, "13800000001");
		Activity flow = flowApp(tabMain);
		ListView waiting = page(flow, 0);
		AppRunner.settle(() -> count(waiting) == 1, 5000);
		assertTrue(AnnouncementJobsTest.rows(waiting).contains("待接收"));
		detail = openForm(flow, 0);
		assertTrue(texts(detail).contains("同意盖章"));
		button(detail, "结束").performClick();
		AppRunner.settle(() -> at() == -2, 8000);
		assertEquals("已添加到发布队列", ShadowToast.getTextOfLatestToast());
		assertEquals(-2, at());
	}

	/** Returned to its initiator, sent again, returned again, and revoked. */
	@Test
	public void returnResubmitAndRevoke() {
		TabActivity tabMain = AnnouncementJobsTest.logIn("13800000003");
		sendLeave(tabMain);

		tabMain = switchUser(tabMain, "13800000002");
		// Returning the form moves at to -1, and it shows on the initiator's waiting page with the
		// note. Sending it again brings at back to 0.
		handle(openForm(flowApp(tabMain), 0), "退回", "天数不对");
		AppRunner.settle(() -> at() == -1, 8000);

		tabMain = switchUser(tabMain, "13800000003");
		Activity detail = openForm(flowApp(tabMain), 0);
		assertTrue(texts(detail).contains("天数不对"));
		button(detail, "发送").performClick();
		AppRunner.settle(() -> at() == 0, 8000);

		tabMain = switchUser(tabMain, "13800000002");
		// A second return to the initiator sets at to -1 again. Revoking then finishes the details
		// screen with a toast and removes the form from StandIns.
		handle(openForm(flowApp(tabMain), 0), "退回发起人", "请重填");
		AppRunner.settle(() -> at() == -1, 8000);

		tabMain = switchUser(tabMain, "13800000003");
		detail = openForm(flowApp(tabMain), 0);
		button(detail, "撤销").performClick();
		AppRunner.settle(detail::isFinishing, 5000);
		assertEquals("撤销成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, forms().size());
	}

	/** A screen opened before the form moved on is refused by the server's check, and says why. */
	@Test
	public void handlingAFormThatMovedOnIsRefused() {
		TabActivity tabMain = AnnouncementJobsTest.logIn("13800000003");
		sendLeave(tabMain);
		tabMain = switchUser(tabMain, "13800000002");
		Activity flow = flowApp(tabMain);
		// Two detail screens are opened on the same form. The first is kept open while the second
		// agrees, and at then reaches -2.
		Activity stale = openForm(flow, 0);
		handle(openForm(flow, 0), "同意", "同意");
		AppRunner.settle(() -> at() == -2, 8000);

		// Acting on the kept screen is refused: the server's message shows, at stays -2, and the
		// form still has only two records.
		button(stale, "退回发起人").performClick();
		Activity handle = AnnouncementJobsTest.next(FormHandleActivity.class, 3000);
		((EditText) handle.findViewById(R.id.act_formhandle_topbar_input_note_et)).setText("请补充");
		handle.findViewById(R.id.tabact_main_topbar_right_btn).performClick();
		AppRunner.settle(() -> ShadowDialog.getLatestDialog() != null && AppRunner.texts(handle).contains("表单已经有其它成员进行了审批"), 5000);
		assertTrue(AppRunner.texts(handle).contains("表单已经有其它成员进行了审批"));
		assertEquals(-2, at());
		assertEquals(2, forms().getJSONObject(0).getJSONArray("records").size());
	}
}
