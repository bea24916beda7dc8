/*
 * Robolectric tests drive the app's screens for spaces, external links, files others shared,
 * groups and files sent in from other apps. Each test checks both what the screens show (toasts,
 * list rows, text views, the clipboard) and the records that StandIns keeps. Every test starts
 * from a started and reset StandIns and a prepared device, logs in through AppRunner, and moves on
 * by clicking views and taking the next started activity with AppRunner.next. Static helpers open
 * tabs and space pages, switch accounts, upload from the SD card, and find dialogs and lists.
 * Waits go through AppRunner.settle, which is given a condition and a limit.
 */
package com.lanvolia.android.zhiku.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lanvolia.android.zhiku.AppRunner;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.common.ChooseSdcardFileCommonActivity;
import com.lanvolia.android.zhiku.activity.extshare.ChooseSpaceSendActivity;
import com.lanvolia.android.zhiku.activity.outchain.ChainDetailActivity;
import com.lanvolia.android.zhiku.activity.outchain.ChainDetailBoxActivity;
import com.lanvolia.android.zhiku.activity.outchain.ChainGenerateActivity;
import com.lanvolia.android.zhiku.activity.outchain.ChainManagementActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileWebViewActivity;
import com.lanvolia.android.zhiku.activity.search.SearchSpaceActivity;
import com.lanvolia.android.zhiku.activity.space.ResaveSpaceDataActivity;
import com.lanvolia.android.zhiku.activity.space.SpaceDiskActivity;
import com.lanvolia.android.zhiku.activity.space.SpaceDiskShowActivity;
import com.lanvolia.android.zhiku.activity.space.SpaceShortcutActivity;
import com.lanvolia.android.zhiku.api.ChainApi;
import com.lanvolia.android.zhiku.api.CircleApi;
import com.lanvolia.android.zhiku.api.FcommonApi;
import com.lanvolia.android.zhiku.api.FolderApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubserver.StandIns;

/** Spaces, external links, files shared with me, groups, files sent from other apps (C11-C13, C15-C18, C22). */
@RunWith(RobolectricTestRunner.class)
public class SpaceJobsTest {

	@Before
	public void standIns() {
		// Runs before every test, so each one starts from StandIns' reset state and records from
		// an earlier test cannot show up in a later one's lists or assertions.
		StandIns.start();
		StandIns.reset();
		StandIns.setEndDate(1, "2099-12-31");
		AppRunner.device();
	}

	/** Opens tab B (spaces); returns its page screen. */
	static Activity spaces(TabActivity tabMain) {
		// Pressing the tab's radio button switches the TabActivity's current child activity.
		tabMain.findViewById(R.id.rb02).performClick();
		// The condition never holds, so this only waits out the 300 limit; the tab switch then has
		// time to finish before the current activity is read.
		AppRunner.settle(() -> false, 300);
		return tabMain.getCurrentActivity();
	}

	static Activity spaces(String account) {
		// Logs in with the account first, then opens tab B of the resulting main tabs.
		return spaces(AppRunner.mainTabs(account, "abc123"));
	}

	/** Logs out from the More screen (popup of the first tab) and logs in as another account. */
	static TabActivity switchUser(TabActivity tabMain, String account) {
		// The More screen is reached from the first tab's top-right popup, so that tab must be
		// current before its button is clicked.
		tabMain.findViewById(R.id.rb01).performClick();
		AppRunner.settle(() -> false, 300);
		tabMain.getCurrentActivity().findViewById(R.id.act_index_topbar_right_btn).performClick();
		// Option 4 of the popup starts the More screen, which AppRunner.next picks up.
		AppRunner.popup().findViewById(R.id.option_04_ll).performClick();
		Activity more = AppRunner.next(3000);
		more.findViewById(R.id.act_tabmain_more_top_exit_ll).performClick();
		// Exiting asks for confirmation in a warning dialog; its sure button must be pressed
		// before the login screen starts.
		AppRunner.popup().findViewById(R.id.option_01_ll).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_sure_btn).performClick();
		// The login screen can take a while to start after logout, hence the longer 8000 limit;
		// the guide shown after login is skipped so the tabs are usable.
		TabActivity next = (TabActivity) AppRunner.login(AppRunner.next(8000), account, "abc123");
		AppRunner.skipGuide(next);
		return next;
	}

	static String text(Activity screen, int id) {
		// Throws ClassCastException if the view isn't a TextView, and NullPointerException if the
		// screen has no view with that id.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** C11: a link for a file of my disk, 30 days, with a note; the detail shows it with its QR code. */
	@Test
	public void createAnExternalLink() throws Exception {
		MainMyBoxActivity disk = DiskJobsTest.myDisk();
		// An empty folder argument uploads into the disk's top level; the id is kept to check the
		// link's file_ids later.
		String id = DiskJobsTest.upload("plan.doc", "plan".getBytes(), "").getString("id");
		// The disk list has to be reloaded before the new row can be found for its more button.
		DiskJobsTest.refresh(disk);
		DiskJobsTest.option(disk, R.id.act_mybox_lv, "plan.doc", R.id.act_mybox_list_item_option_more_btn);
		AppRunner.chooseItem("生成外链");
		Activity generate = AppRunner.next(3000);
		assertTrue(generate instanceof ChainGenerateActivity);
		assertEquals("plan.doc", text(generate, R.id.act_chain_generate_name_tv));
		String code = text(generate, R.id.act_chain_generate_code_tv);
		// The generate screen proposes a 4-character extraction code; the same code must come back
		// in the stored link and on the detail.
		assertEquals(4, code.length());

		generate.findViewById(R.id.act_chain_generate_expire_rl).performClick();
		// Choosing the 30-day entry is what makes the stored expire_type 2, checked below.
		AppRunner.chooseItem("30天");
		assertEquals("30天", text(generate, R.id.act_chain_generate_expire_tv));
		generate.findViewById(R.id.act_chain_generate_note_rl).performClick();
		// The note screen is started for a result; AppRunner.answer delivers that result back to
		// the generate screen, which then shows the note.
		Activity input = AppRunner.picker(generate, 3000);
		((EditText) input.findViewById(R.id.act_chian_topbar_input_note_et)).setText("季度计划");
		input.findViewById(R.id.tabact_main_topbar_right_btn).performClick();
		AppRunner.answer(generate, input);
		assertEquals("季度计划", text(generate, R.id.act_chain_generate_note_tv));
		// the note screen, started for a result, is done with: the next screen is the submit's
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

		generate.findViewById(R.id.act_chain_generate_btn).performClick();
		// Submitting creates the link and starts the detail screen, which can take up to 5000 to
		// appear.
		Activity detail = AppRunner.next(5000);
		assertTrue(detail instanceof ChainDetailActivity);
		DiskJobsTest.loaded(detail);
		// Only one link exists after the reset, so the first chains record is the one just
		// created.
		JSONObject chain = DiskJobsTest.records("chains").get(0);
		assertEquals(id, chain.getString("file_ids"));
		assertEquals(2, chain.getIntValue("expire_type"));
		assertEquals(code, chain.getString("code"));
		assertEquals("季度计划", chain.getString("note"));
		assertEquals("plan.doc", text(detail, R.id.act_chain_detail_name_tv));
		assertEquals(code, text(detail, R.id.act_chain_detail_code_tv));
		assertEquals("季度计划", text(detail, R.id.act_chain_detail_note_tv));
		assertTrue(text(detail, R.id.act_chain_detail_expire_info_tv).endsWith("到期"));
		// The shown URL ends with /s/ followed by the stored link's id, so the URL is built from
		// the server's id, not from the code.
		assertTrue(text(detail, R.id.act_chain_detail_url_tv).endsWith("/s/" + chain.getString("id")));
		assertNotNull(((ImageView) detail.findViewById(R.id.act_chain_detail_qrcode_iv)).getDrawable());
	}

	/** Opens the detail popup's option n (1 contents, 2 close/open, 3 new code, 4 delete). */
	static void more(Activity detail, int option) {
		detail.findViewById(R.id.tabact_main_topbar_right_btn).performClick();
		// Maps option 1 to 4 onto the popup's row ids; any other value indexes outside the array
		// and throws.
		int[] ids = {R.id.option_01_ll, R.id.option_02_ll, R.id.option_03_ll, R.id.option_04_ll};
		AppRunner.popup().findViewById(ids[option - 1]).performClick();
	}

	/** C12: the links list, detail, copy, a new code, close, the contents, delete; a deleted link closes its screen. */
	@Test
	public void manageExternalLinks() throws Exception {
		Activity page = spaces("13800000002");
		String file = DiskJobsTest.upload("budget.xls", "1,2,3".getBytes(), "").getString("id");
		// Creates the link straight through the API with code ab12, so this test starts from an
		// existing link instead of the generate screen.
		new ChainApi().chainGeneratePost("budget.xls", file, "", "ab12", "", 1);
		page.findViewById(R.id.main_personalspace_outchain_ll).performClick();
		Activity links = AppRunner.next(3000);
		assertTrue(links instanceof ChainManagementActivity);
		DiskJobsTest.loaded(links);
		ListView list = links.findViewById(R.id.act_space_file_lv);
		assertNotNull(AppRunner.row(list, "budget.xls"));
		list.performItemClick(AppRunner.row(list, "budget.xls"), 1, 1);
		Activity detail = AppRunner.next(3000);
		DiskJobsTest.loaded(detail);
		assertEquals("永久有效", text(detail, R.id.act_chain_detail_expire_info_tv));
		// The URL is kept to check the text that copying puts on the clipboard.
		String url = text(detail, R.id.act_chain_detail_url_tv);

		detail.findViewById(R.id.act_chain_detail_left_btn).performClick();
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
		ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text holds both the link URL and the extraction code ab12.
		assertEquals("我已经通过知库给您分享了budget.xls，下面是文件链接：" + url + " 提取码：ab12",
				clip.getPrimaryClip().getItemAt(0).getText().toString());

		more(detail, 3);
		DiskJobsTest.loaded(detail);
		// A new code replaces the stored one, so it must differ from ab12; the detail's text view
		// updates later, hence the settle before the equality check.
		String code = DiskJobsTest.records("chains").get(0).getString("code");
		assertTrue(!code.equals("ab12"));
		assertEquals("生成成功，提取码是：" + code, ShadowToast.getTextOfLatestToast());
		AppRunner.settle(() -> code.equals(text(detail, R.id.act_chain_detail_code_tv)), 3000);
		assertEquals(code, text(detail, R.id.act_chain_detail_code_tv));

		more(detail, 2);
		DiskJobsTest.loaded(detail);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		AppRunner.settle(() -> "已关闭".equals(text(detail, R.id.act_chain_detail_expire_info_tv)), 3000);
		// Closing the link sets its stored open flag to false, and the detail then shows the
		// closed text.
		assertEquals(false, DiskJobsTest.records("chains").get(0).getBooleanValue("open"));

		more(detail, 1);
		Activity box = AppRunner.next(3000);
		assertTrue(box instanceof ChainDetailBoxActivity);
		DiskJobsTest.loaded(box);
		assertNotNull(AppRunner.row(box.findViewById(R.id.act_space_file_lv), "budget.xls"));
		// Finishing the contents screen brings the detail back so its popup can be used again.
		box.finish();

		more(detail, 4);
		DiskJobsTest.loaded(detail);
		// Deleting finishes the detail screen, removes the only chains record, and the links list
		// below drops the row once it reloads.
		assertTrue(detail.isFinishing());
		assertEquals(0, DiskJobsTest.records("chains").size());
		AppRunner.settle(() -> AppRunner.row(list, "budget.xls") == null, 3000);
		assertEquals(null, AppRunner.row(list, "budget.xls"));

		// the deleted link, opened again (as from a list shown before): 408 closes the screen
		Activity gone = Robolectric.buildActivity(ChainDetailActivity.class,
				detail.getIntent()).setup().get();
		DiskJobsTest.loaded(gone);
		assertEquals("该外链已被删除", ShadowToast.getTextOfLatestToast());
		assertTrue(gone.isFinishing());
	}

	/** Taps the row of a list that shows text. */
	static void tap(ListView list, String text) {
		android.view.View row = AppRunner.row(list, text);
		// Fails with a message naming the text when no row shows it.
		assertNotNull(text + " not listed", row);
		// The position comes from the list itself, so the list's own row offsets are taken into
		// account.
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	/** C13: 王强 shares a folder and a file with 李娜 in the app; she browses them by sharer, previews, resaves. */
	@Test
	public void filesOthersSharedWithMe() throws Exception {
		// Starts logged in as the sharing account, which creates and shares the data before the
		// switch to the recipient.
		TabActivity tabMain = AppRunner.mainTabs("13800000003", "abc123");
		FolderApi folders = new FolderApi();
		folders.addFolder("资料", "-1");
		// Takes the remote id of the folder just added, so the upload and the folder share below
		// target it.
		String folder = folders.getFolder().getRemoteId();
		DiskJobsTest.upload("notes.txt", "minutes".getBytes(), folder);
		String file = DiskJobsTest.upload("budget.xls", "1,2,3".getBytes(), "").getString("id");
		// Shares the file, then the folder, with the recipient list "2,".
		new FcommonApi().share("share", "2,", file, "", 0);
		new FcommonApi().share("share", "2,", "", folder, 0);

		// Switching users goes through logout and login, so the shares are seen from the
		// recipient's side.
		Activity page = spaces(switchUser(tabMain, "13800000002"));
		page.findViewById(R.id.main_personalspace_others_ll).performClick();
		Activity others = AppRunner.next(3000);
		DiskJobsTest.loaded(others);
		ListView list = others.findViewById(R.id.act_mybox_lv);
		// The top level lists one row per sharer; tapping it shows that sharer's shared items in
		// the same screen.
		tap(list, "王强的分享");
		DiskJobsTest.loaded(others);
		assertTrue(text(others, R.id.act_mybox_topbar_title_tv).contains("王强"));
		assertNotNull(AppRunner.row(list, "budget.xls"));
		tap(list, "资料");
		DiskJobsTest.loaded(others);
		// Inside the shared folder only its own contents are listed, so the top-level file is
		// gone.
		assertEquals(null, AppRunner.row(list, "budget.xls"));
		tap(list, "notes.txt");
		Activity preview = AppRunner.next(5000);
		assertTrue(preview instanceof PreviewFileWebViewActivity);
		// The preview is started with the stored record's id, looked up by its name without
		// extension.
		assertEquals(DiskJobsTest.record("files", "notes").getString("id"), preview.getIntent().getStringExtra("file_id"));
		preview.finish();

		// Back returns from the folder to the sharer's list, where the top-level file is again
		// shown.
		others.findViewById(R.id.act_mybox_topbar_back_btn).performClick();
		DiskJobsTest.loaded(others);
		// The row is looked up again after opening its option bar, because the list may have
		// redrawn it.
		AppRunner.row(list, "budget.xls").findViewById(R.id.main_space_item_more_btn).performClick();
		AppRunner.row(list, "budget.xls").findViewById(R.id.act_mybox_list_item_option_restore_btn).performClick();
		// The resave screen is started for a result; AppRunner.answer returns its result to the
		// shared-files screen.
		Activity resave = AppRunner.picker(others, 3000);
		assertTrue(resave instanceof ResaveSpaceDataActivity);
		DiskJobsTest.loaded(resave);
		resave.findViewById(R.id.act_resave_sure_btn).performClick();
		AppRunner.answer(others, resave);
		AppRunner.settle(() -> "转存成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertEquals("转存成功", ShadowToast.getTextOfLatestToast());
		JSONObject copy = null;
		for (JSONObject f : DiskJobsTest.records("files")) {
			// The resaved copy is the record named budget (stored without extension) that belongs
			// to user 2.
			if (f.getString("name").equals("budget") && f.getIntValue("user_id") == 2) copy = f;
		}
		assertNotNull(copy);
		assertEquals(-1, copy.getIntValue("folder_id"));
		// The copy carries the content: "1,2,3" is 5 bytes.
		assertEquals(5, StandIns.blob("file_" + copy.getString("id")).length);

		// the shared folder opened from a link (as a private message's folder opens it)
		Intent link = new Intent(RuntimeEnvironment.getApplication(), ViewOthersShareFileActivity.class)
				.putExtra("folderName", "资料").putExtra("folderRemoteId", folder)
				.putExtra("userId", 3).putExtra("userName", "王强");
		// Opening the folder directly from an intent must list its contents without going through
		// the sharer list.
		Activity view = Robolectric.buildActivity(ViewOthersShareFileActivity.class, link).setup().get();
		DiskJobsTest.loaded(view);
		assertNotNull(AppRunner.row(view.findViewById(R.id.act_mybox_lv), "notes.txt"));
	}

	/** Opens page n of tab B (0 personal, 1 organisation spaces, 2 groups) and returns its list once loaded. */
	static ListView spacePage(Activity page, int n, int listId, String row) {
		((TabHost) page.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(n).performClick();
		ListView list = page.findViewById(listId);
		// Waits up to 8000 for the given row; on timeout the list is still returned, and the
		// caller's checks then fail.
		AppRunner.settle(() -> AppRunner.row(list, row) != null, 8000);
		return list;
	}

	/** Opens a space from its page: its disk screen, loaded. */
	static SpaceDiskActivity openSpace(ListView list, String name) {
		tap(list, name);
		// The cast throws ClassCastException if the tap starts any other screen.
		SpaceDiskActivity disk = (SpaceDiskActivity) AppRunner.next(3000);
		DiskJobsTest.loaded(disk);
		return disk;
	}

	/** Uploads a file of the SD card into the open space folder, as a user does from the add menu. */
	static JSONObject uploadInto(SpaceDiskActivity disk, String name, byte[] bytes) throws Exception {
		File dir = AppRunner.storageFolder("space-upload");
		File file = new File(dir, name);
		// The file is written into a storage folder so the SD-card picker can list it;
		// deleteOnExit removes it when the test JVM ends.
		Files.write(file.toPath(), bytes);
		file.deleteOnExit();
		// The top-left button opens the add menu that holds the local upload entry.
		disk.findViewById(R.id.act_common_topbar_left_btn).performClick();
		AppRunner.chooseItem("本地文件上传");
		// The picker is started for a result by the disk screen; AppRunner.answer later hands the
		// chosen file back.
		Activity picker = AppRunner.picker(disk, 3000);
		assertTrue(picker instanceof ChooseSdcardFileCommonActivity);
		ListView files = picker.findViewById(R.id.act_choosefolder_lv);
		// The picker first lists folders: tapping the folder's row (found by position) opens it.
		files.performItemClick(null, DiskJobsTest.rowOf(picker, dir.getName()), 0);
		// File rows are matched by name without extension, e.g. plan.doc is found as plan; a name
		// without a dot makes substring throw.
		files.performItemClick(null, DiskJobsTest.rowOf(picker, name.substring(0, name.lastIndexOf('.'))), 0);
		picker.findViewById(R.id.act_choosefolder_submit_btn).performClick();
		AppRunner.answer(disk, picker);
		// The upload is queued, not finished, when this toast shows.
		assertEquals("文件已添加到传输管理", ShadowToast.getTextOfLatestToast());
		String base = name.substring(0, name.lastIndexOf('.'));
		// Waits up to 20000 for the stored record, named by base name, to reach upload_state 1; on
		// timeout the returned record may be null or unfinished.
		AppRunner.settle(() -> DiskJobsTest.record("files", base) != null
				&& DiskJobsTest.record("files", base).getIntValue("upload_state") == 1, 20000);
		return DiskJobsTest.record("files", base);
	}

	/** Opens a row's option bar and taps one of its buttons, with the screen's redraws done before and after. */
	static void option(ListView list, String name, int button) {
		// Lets earlier redraws finish so the row looked up is the one on screen.
		AppRunner.settle(() -> false, 300);
		AppRunner.row(list, name).findViewById(R.id.act_mybox_list_item_more).performClick();
		// The row is found again because opening the option bar can redraw the list.
		AppRunner.row(list, name).findViewById(button).performClick();
		AppRunner.settle(() -> false, 300);
	}

	/** The dialog showing last that holds the view (a loading dialog may have come and gone after it). */
	static android.app.Dialog dialogWith(int viewId) {
		List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks from the newest shown dialog back, so a dialog opened later, such as a loading
		// one, does not hide the one still showing the view.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && shown.get(i).findViewById(viewId) != null) return shown.get(i);
		}
		// Also thrown when dialogs are showing but none holds the view.
		throw new AssertionError("no dialog showing");
	}

	/** Types into the showing edit dialog and presses its sure button. */
	static void enter(String text) {
		// Edit dialogs are found by their text field.
		android.app.Dialog dialog = dialogWith(R.id.warning_dialog_message_et);
		((EditText) dialog.findViewById(R.id.warning_dialog_message_et)).setText(text);
		dialog.findViewById(R.id.warning_dialog_sure_btn).performClick();
	}

	/** C15: 李娜, admin of the company space: new folder, upload, rename, cut and paste, resave, common folder, delete. */
	@Test
	public void organisationSpace() throws Exception {
		Activity page = spaces("13800000002");
		// Page 1 holds the organisation spaces; the wait ends once the company's row is listed.
		ListView spaces = spacePage(page, 1, R.id.act_orgnizespace_all_mlv, "云启科技有限公司");
		assertNotNull(AppRunner.row(spaces, "研发部"));
		SpaceDiskActivity disk = openSpace(spaces, "云启科技有限公司");
		assertEquals("云启科技有限公司", text(disk, R.id.act_common_topbar_title_tv));
		ListView list = disk.findViewById(R.id.act_space_file_lv);

		disk.findViewById(R.id.act_common_topbar_right_btn).performClick();
		AppRunner.chooseItem("新建文件夹");
		// New folder opens an edit dialog; its name is typed and confirmed there.
		enter("制度");
		DiskJobsTest.loaded(disk);
		JSONObject folder = DiskJobsTest.record("folders", "制度");
		// The folder record carries the opened space's circle id and parent 0, as created from the
		// space's top list.
		assertEquals(101, folder.getIntValue("circle_id"));
		assertEquals(0, folder.getIntValue("parent_id"));
		assertNotNull(AppRunner.row(list, "制度"));

		JSONObject file = uploadInto(disk, "plan.doc", "plan".getBytes());
		assertEquals(101, file.getIntValue("circle_id"));
		assertEquals(0, file.getIntValue("folder_id"));
		// The stored blob holds the uploaded bytes: "plan" is 4 bytes.
		assertEquals(4, StandIns.blob("file_" + file.getString("id")).length);
		// the finished upload reloads the list
		assertTrue(AppRunner.settle(() -> AppRunner.row(list, "plan.doc") != null, 10000));

		option(list, "plan.doc", R.id.act_mybox_list_item_option_rename_btn);
		enter("计划");
		DiskJobsTest.loaded(disk);
		// Renaming stores the name without extension while the row keeps showing .doc.
		assertEquals("计划", DiskJobsTest.record("files", "计划").getString("name"));
		AppRunner.settle(() -> AppRunner.row(list, "计划.doc") != null, 3000);
		assertNotNull(AppRunner.row(list, "计划.doc"));

		option(list, "计划.doc", R.id.act_mybox_list_item_option_cut_btn);
		// Cut only remembers the file; the move happens when paste is pressed inside the target
		// folder.
		assertEquals("剪切成功,请使用更多菜单里的粘贴功能移动文件或文件夹", ShadowToast.getTextOfLatestToast());
		tap(list, "制度");
		DiskJobsTest.loaded(disk);
		disk.findViewById(R.id.act_space_float_paster_btn).performClick();
		DiskJobsTest.loaded(disk);
		// After the paste the file's folder_id is the new folder's id.
		assertEquals(folder.getIntValue("id"), DiskJobsTest.record("files", "计划").getIntValue("folder_id"));
		AppRunner.settle(() -> AppRunner.row(list, "计划.doc") != null, 3000);
		assertNotNull(AppRunner.row(list, "计划.doc"));

		option(list, "计划.doc", R.id.act_mybox_list_item_option_restore_btn);
		Activity resave = AppRunner.picker(disk, 3000);
		assertTrue(resave instanceof ResaveSpaceDataActivity);
		DiskJobsTest.loaded(resave);
		resave.findViewById(R.id.act_resave_sure_btn).performClick();
		AppRunner.answer(disk, resave);
		AppRunner.settle(() -> "转存成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertEquals("转存成功", ShadowToast.getTextOfLatestToast());
		// Resaving adds a copy: two file records remain, and exactly one has circle_id 0, the copy
		// outside the space.
		assertEquals(2, DiskJobsTest.records("files").size());
		assertEquals(1, DiskJobsTest.records("files").stream().filter(f -> f.getIntValue("circle_id") == 0).count());

		// Back leaves the folder so the folder's own row can be used.
		disk.findViewById(R.id.act_common_topbar_back_btn).performClick();
		DiskJobsTest.loaded(disk);
		option(list, "制度", R.id.act_mybox_list_item_option_more_btn);
		AppRunner.chooseItem("设置为常用文件夹");
		DiskJobsTest.loaded(disk);
		// Setting the common folder stores one shortcut pointing at the folder, with type 1.
		JSONObject shortcut = DiskJobsTest.records("shortcuts").get(0);
		assertEquals(folder.getIntValue("id"), shortcut.getIntValue("folder_id"));
		assertEquals(1, shortcut.getIntValue("type"));

		option(list, "制度", R.id.act_mybox_list_item_option_del_btn);
		// Delete asks in a warning dialog; its sure button is taken from the dialog still showing
		// it.
		dialogWith(R.id.warning_dialog_sure_btn).findViewById(R.id.warning_dialog_sure_btn).performClick();
		DiskJobsTest.loaded(disk);
		assertEquals(null, DiskJobsTest.record("folders", "制度"));
		// Deleting the folder also removes the file moved into it, so no file record of that
		// circle is left; the resaved copy stays.
		assertEquals(0, DiskJobsTest.records("files").stream().filter(f -> f.getIntValue("circle_id") == 101).count());
		AppRunner.settle(() -> AppRunner.row(list, "制度") == null, 3000);
		assertEquals(null, AppRunner.row(list, "制度"));
	}

	/** C15's rename check in a space: a file's new name is refused when another file there has it with its extension. */
	@Test
	public void renameInASpaceRefusesATakenName() throws Exception {
		Activity page = spaces("13800000002");
		SpaceDiskActivity disk = openSpace(spacePage(page, 1, R.id.act_orgnizespace_all_mlv, "云启科技有限公司"), "云启科技有限公司");
		ListView list = disk.findViewById(R.id.act_space_file_lv);
		// Each upload waits for its row and for loading to end before the next one, so both files
		// exist before renaming.
		uploadInto(disk, "a.doc", "a".getBytes());
		AppRunner.settle(() -> AppRunner.row(list, "a.doc") != null, 10000);
		DiskJobsTest.loaded(disk);
		uploadInto(disk, "b.doc", "b".getBytes());
		AppRunner.settle(() -> AppRunner.row(list, "b.doc") != null, 10000);
		DiskJobsTest.loaded(disk);

		option(list, "a.doc", R.id.act_mybox_list_item_option_rename_btn);
		// Renaming a.doc to b collides with b.doc because the extension is kept.
		enter("b");
		DiskJobsTest.loaded(disk);
		assertEquals("重命名失败,文件有同名", ShadowToast.getTextOfLatestToast());
		// The refused rename leaves the record still named a.
		assertNotNull(DiskJobsTest.record("files", "a"));
	}

	/** C16 with C15's permissions: groups listed, search, apply to join one; a member's own file offers only resave. */
	@Test
	public void groupSpacesSearchAndApplyToJoin() throws Exception {
		Activity page = spaces("13800000002");
		// Page 2 lists the groups; the wait ends once the member's group row is listed.
		ListView groups = spacePage(page, 2, R.id.act_main_projectspace_all_mlv, "移动应用项目组");
		assertNotNull(AppRunner.row(groups, "年会筹备组"));

		page.findViewById(R.id.act_main_projectspace_search_btn).performClick();
		Activity search = AppRunner.next(3000);
		assertTrue(search instanceof SearchSpaceActivity);
		search.findViewById(R.id.act_searchspace_topbar_submit_btn).performClick();
		// Submitting an empty search shows an error toast instead of searching.
		assertEquals("输入内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) search.findViewById(R.id.act_searchspace_topbar_input_et)).setText("筹备");
		search.findViewById(R.id.act_searchspace_topbar_submit_btn).performClick();
		DiskJobsTest.loaded(search);
		ListView found = search.findViewById(R.id.act_searchspace_result_mlv);
		// The search for the first term lists only matching groups, so the other group is absent.
		assertEquals(null, AppRunner.row(found, "移动应用项目组"));
		// The apply button sits on the row of a group the user is not in.
		AppRunner.row(found, "年会筹备组").findViewById(R.id.main_space_item_apply_btn).performClick();
		Activity apply = AppRunner.next(3000);
		apply.findViewById(R.id.tabact_main_topbar_submit_btn).performClick();
		assertEquals("申请理由不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) apply.findViewById(R.id.act_applyjoinspace_mainframe_reason_et)).setText("负责年会节目");
		apply.findViewById(R.id.tabact_main_topbar_submit_btn).performClick();
		// A sent application finishes the apply screen; the wait ends once it finishes or the 5000
		// limit passes.
		AppRunner.settle(() -> apply.isFinishing(), 5000);
		assertEquals("成功发送申请", ShadowToast.getTextOfLatestToast());
		// The application is stored as one notice with the applicant, the receiving user and the
		// typed reason.
		JSONObject notice = DiskJobsTest.records("notices").get(0);
		assertEquals(3, notice.getIntValue("user_id"));
		assertEquals(2, notice.getIntValue("applicant_id"));
		assertEquals("负责年会节目", notice.getString("reason"));

		((EditText) search.findViewById(R.id.act_searchspace_topbar_input_et)).setText("项目");
		search.findViewById(R.id.act_searchspace_topbar_submit_btn).performClick();
		DiskJobsTest.loaded(search);
		// For a group the user is already in, the apply button is hidden.
		assertEquals(View.GONE, AppRunner.row(found, "移动应用项目组").findViewById(R.id.main_space_item_apply_btn).getVisibility());
		tap(found, "移动应用项目组");
		SpaceDiskActivity disk = (SpaceDiskActivity) AppRunner.next(3000);
		DiskJobsTest.loaded(disk);
		assertEquals("移动应用项目组", text(disk, R.id.act_common_topbar_title_tv));
		// Files uploaded into the group get the group's circle id.
		assertEquals(201, uploadInto(disk, "spec.doc", "spec".getBytes()).getIntValue("circle_id"));
		ListView list = disk.findViewById(R.id.act_space_file_lv);
		assertTrue(AppRunner.settle(() -> AppRunner.row(list, "spec.doc") != null, 10000));
		// Lets the list finish redrawing after the upload before its option bar is opened.
		AppRunner.settle(() -> false, 300);
		AppRunner.row(list, "spec.doc").findViewById(R.id.act_mybox_list_item_more).performClick();
		View row = AppRunner.row(list, "spec.doc");
		assertEquals(View.VISIBLE, row.findViewById(R.id.act_mybox_list_item_option_restore_btn).getVisibility());
		// For this member's own file in the group, rename, delete, cut and more are all not
		// visible; only resave is.
		for (int id : new int[]{R.id.act_mybox_list_item_option_rename_btn, R.id.act_mybox_list_item_option_del_btn,
				R.id.act_mybox_list_item_option_cut_btn, R.id.act_mybox_list_item_option_more_btn}) {
			assertTrue(row.findViewById(id).getVisibility() != View.VISIBLE);
		}
	}

	/** C17: apply for a new group from the + popup; the name's checks, then the stored application. */
	@Test
	public void applyForANewGroup() {
		Activity page = spaces("13800000002");
		page.findViewById(R.id.act_index_topbar_mid_btn).performClick();
		// Option 4 of the + popup opens the new-group application.
		AppRunner.popup().findViewById(R.id.option_04_ll).performClick();
		Activity apply = AppRunner.next(3000);
		EditText name = apply.findViewById(R.id.act_applynewproject_mainframe_name_et);
		View submit = apply.findViewById(R.id.tabact_main_topbar_submit_btn);
		submit.performClick();
		assertEquals("群组名称不能为空", ShadowToast.getTextOfLatestToast());
		// This name has 21 characters, one over the 20 allowed, so the length check fires.
		name.setText("一二三四五六七八九十一二三四五六七八九十一");
		submit.performClick();
		assertEquals("群组名称不能超过20个字", ShadowToast.getTextOfLatestToast());
		// With a valid name, the missing reason is the next check.
		name.setText("客户回访组");
		submit.performClick();
		assertEquals("申请理由不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) apply.findViewById(R.id.act_applynewproject_mainframe_note_et)).setText("回访重点客户");
		((EditText) apply.findViewById(R.id.act_applynewproject_mainframe_reason_et)).setText("季度回访");
		apply.findViewById(R.id.act_update_user_info_dix_close_btn).performClick();
		submit.performClick();
		// Sending finishes the screen; the stored application then holds the name, description and
		// reason typed above, with discussion_flag 0 and the applicant's user_id.
		AppRunner.settle(() -> apply.isFinishing(), 5000);
		assertEquals("发送申请成功", ShadowToast.getTextOfLatestToast());
		JSONObject application = DiskJobsTest.records("circle_applications").get(0);
		assertEquals("客户回访组", application.getString("name"));
		assertEquals("回访重点客户", application.getString("description"));
		assertEquals("季度回访", application.getString("reason"));
		assertEquals(0, application.getIntValue("discussion_flag"));
		assertEquals(2, application.getIntValue("user_id"));
	}

	/** C18: a group folder set as common folder opens from 快捷项; a colleague outside the group is told he may not view it. */
	@Test
	public void openASpaceFolderFromALink() throws Exception {
		TabActivity tabMain = AppRunner.mainTabs("13800000002", "abc123");
		CircleApi circles = new CircleApi();
		// Adds a folder at parent 0 of circle 201, then a child folder inside it, so the opened
		// folder has one row to show.
		circles.addFolder("201", "需求", "0");
		String folder = circles.getFolder().getRemoteId();
		circles.addFolder("201", "原型", folder);
		// Registers the parent folder as a common folder, so it is listed under the shortcuts.
		new FcommonApi().addShortcut(folder, "folder", 1);

		Activity page = spaces(tabMain);
		page.findViewById(R.id.main_personalspace_shortcut_ll).performClick();
		Activity shortcuts = AppRunner.next(3000);
		assertTrue(shortcuts instanceof SpaceShortcutActivity);
		DiskJobsTest.loaded(shortcuts);
		tap(shortcuts.findViewById(R.id.act_space_file_lv), "需求");
		// A shortcut opens in a read-only show screen rather than the space's disk screen.
		Activity show = AppRunner.next(3000);
		assertTrue(show instanceof SpaceDiskShowActivity);
		DiskJobsTest.loaded(show);
		assertEquals("需求", text(show, R.id.act_common_topbar_title_tv));
		assertNotNull(AppRunner.row(show.findViewById(R.id.act_space_file_lv), "原型"));

		// The other account is not in the group, so it must be refused the same folder.
		switchUser(tabMain, "13800000003");
		// Rebuilding the show screen from the same intent repeats the request as the new user.
		Activity denied = Robolectric.buildActivity(SpaceDiskShowActivity.class, show.getIntent()).setup().get();
		DiskJobsTest.loaded(denied);
		// The refusal is shown as text on the screen, and none of the folder's contents are
		// listed.
		assertTrue(AppRunner.texts(denied).contains("您没有该文件夹的查看权限"));
		assertEquals(null, AppRunner.row(denied.findViewById(R.id.act_space_file_lv), "原型"));
	}

	/** The list with that id which shows the text (pages of a pager share their ids). */
	static ListView listShowing(View root, int id, String text) {
		// Matches only a ListView with the id that already shows a row with the text, since pages
		// of a pager reuse the same ids.
		if (root.getId() == id && root instanceof ListView && AppRunner.row((ListView) root, text) != null) return (ListView) root;
		if (root instanceof ViewGroup) {
			// Searches children depth-first and returns the first match; null means no list with
			// that id shows the text yet.
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				ListView l = listShowing(((ViewGroup) root).getChildAt(i), id, text);
				if (l != null) return l;
			}
		}
		return null;
	}

	/** C22: a file shared from another app while logged out: login first, back to choose a space, upload there. */
	@Test
	public void receiveAFileFromAnotherApp() throws Exception {
		File file = new File(AppRunner.storageFolder("send"), "photo.jpg");
		byte[] bytes = "jpeg bytes".getBytes();
		Files.write(file.toPath(), bytes);
		file.deleteOnExit();
		// Builds the same send intent another app would, pointing at a file written into storage.
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getPath()));
		// Started while logged out, the share screen starts the login screen first.
		Robolectric.buildActivity(ChooseSpaceSendActivity.class, send).setup();
		Activity login = AppRunner.next(3000);
		assertTrue(login instanceof LoginActivity);
		// Logging in returns to the share screen, which keeps the sent file.
		Activity choose = AppRunner.login(login, "13800000002", "abc123");
		assertTrue(choose instanceof ChooseSpaceSendActivity);
		assertEquals("上传到这儿", text(choose, R.id.act_choosespace_sure_btn));

		((TabHost) choose.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(1).performClick();
		View root = choose.getWindow().getDecorView();
		AppRunner.settle(() -> listShowing(root, R.id.spacelist_mlv, "云启科技有限公司") != null, 8000);
		tap(listShowing(root, R.id.spacelist_mlv, "云启科技有限公司"), "云启科技有限公司");
		DiskJobsTest.loaded(choose);
		// Confirming queues the upload and finishes the share screen.
		choose.findViewById(R.id.act_choosespace_sure_btn).performClick();
		assertEquals("文件已添加到传输管理", ShadowToast.getTextOfLatestToast());
		assertTrue(choose.isFinishing());
		// Waits up to 15000 for the stored photo record to reach upload_state 1.
		AppRunner.settle(() -> DiskJobsTest.record("files", "photo") != null
				&& DiskJobsTest.record("files", "photo").getIntValue("upload_state") == 1, 15000);
		JSONObject stored = DiskJobsTest.record("files", "photo");
		assertEquals(101, stored.getIntValue("circle_id"));
		assertEquals(0, stored.getIntValue("folder_id"));
		// The stored blob must equal the bytes written to the sent file.
		assertEquals(new String(bytes), new String(StandIns.blob("file_" + stored.getString("id"))));
	}

	/** C22 with a text shared instead of a file: the share screen opens (here, behind the login) instead of crashing. */
	@Test
	public void aSharedTextDoesNotCrashTheShareScreen() {
		// A plain-text share carries EXTRA_TEXT and no stream.
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "周五开会");
		Robolectric.buildActivity(ChooseSpaceSendActivity.class, send).setup();
		// While logged out the screen still starts the login screen.
		assertTrue(AppRunner.next(3000) instanceof LoginActivity);
	}
}
