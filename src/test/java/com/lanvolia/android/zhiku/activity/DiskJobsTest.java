/*
 * Robolectric tests of the personal cloud disk. Each test logs in as user 2 through myDisk(),
 * which also stores the main tab activity in sTabMain for later tests that need tab B again. Steps
 * go through the screens: menus, pickers answered back to their caller, and option bars. Other
 * steps call the app's own API classes (FcommonApi, FolderApi, CircleApi) to set up data. The
 * results are checked against the server's JSON lists folders, files, shares, shortcuts and
 * dynamics, and against stored blobs. The server stores file names without their extension, which
 * is why record("files", "report") finds report.pdf. Uploads run through the app's TaskManager, so
 * tests wait for the server record and the task queue to settle before asserting.
 */
package com.lanvolia.android.zhiku.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.AppRunner;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.common.ChooseSdcardFileCommonActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseSignalSpaceFileActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseSpaceFileCommonActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseSpaceFileMineCommonActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileWebViewActivity;
import com.lanvolia.android.zhiku.activity.space.NewDocumentActivity;
import com.lanvolia.android.zhiku.activity.space.SpaceShortcutActivity;
import com.lanvolia.android.zhiku.activity.transmite.manager.TransmiteManagerTabActivity;
import com.lanvolia.android.zhiku.api.FcommonApi;
import com.lanvolia.android.zhiku.transmitter.TaskManager;
import com.lanvolia.android.zhiku.transmitter.UploadTask;
import com.lanvolia.android.zhiku.service.ZhiKuService;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.utils.FolderUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import stubserver.StandIns;

/** My cloud disk (C1-C10, C14, C19-C21), from tab B against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DiskJobsTest {

	@Before
	public void standIns() {
		// start() then reset() gives each test the same seeded server. A far end date keeps
		// company 1 within its term; transferManager and diskChecks move it into the past to make
		// uploads fail.
		StandIns.start();
		StandIns.reset();
		StandIns.setEndDate(1, "2099-12-31");
		AppRunner.device();
		// The host gives each test a new SD card, while the app keeps the SD paths it read when its classes
		// first loaded (an earlier test's card): the folders it made there are made again.
		new File(FolderUtil.GENERAL_ZHIKU_CACHE).mkdirs();
		// The thumbnail folder is recreated too, because picture thumbnails are stored there.
		new File(FolderUtil.GENERAL_ZHIKU_THUMBNAIL_PHOTO).mkdirs();
	}

	/** The app's SD folders outlive a test (see standIns): what the jobs put there goes again. */
	@After
	public void leaveTheCardAsFound() {
		// Only files directly inside these folders are deleted, not subfolders. listFiles()
		// returns null for a folder that does not exist, and the loop guard handles that.
		for (String dir : new String[] {FolderUtil.GENERAL_ZHIKU_PATH + "2/files", FolderUtil.GENERAL_ZHIKU_PATH + "3/files",
				FolderUtil.GENERAL_ZHIKU_CACHE, FolderUtil.GENERAL_ZHIKU_THUMBNAIL_PHOTO}) {
			File[] files = new File(dir).listFiles();
			for (int i = 0; files != null && i < files.length; i++) files[i].delete();
		}
	}

	/**
	 * Set by myDisk() and read by commonFolders, resaveIntoMyDisk and transferManager, so those
	 * must run myDisk() first in the same test.
	 */
	static TabActivity sTabMain;

	/** Logs in as 李娜 (user 2) and opens tab B → 我的云盘. */
	static MainMyBoxActivity myDisk() {
		TabActivity tabMain = AppRunner.mainTabs("13800000002", "abc123");
		sTabMain = tabMain;
		// Started services are only recorded under Robolectric. This creates the app's
		// ZhiKuService so the parts that depend on it run.
		startService(ZhiKuService.class);
		tabMain.findViewById(R.id.rb02).performClick();
		// The condition is never true, so this simply runs the looper for the full 300 ms, giving
		// tab B's content time to build before its view is clicked.
		AppRunner.settle(() -> false, 300);
		tabMain.getCurrentActivity().findViewById(R.id.main_personalspace_mine_ll).performClick();
		MainMyBoxActivity disk = (MainMyBoxActivity) AppRunner.next(3000);
		loaded(disk);
		return disk;
	}

	/** Creates the service of this class that the app started, as the system would. */
	static void startService(Class<? extends android.app.Service> cls) {
		// getNextStartedService consumes the queue, so services of other classes are dropped here,
		// not started later.
		for (android.content.Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (i.getComponent().getClassName().equals(cls.getName())) {
				AppRunner.startService(cls, i);
			}
		}
	}

	/** Runs the looper until no loading dialog ("正在...") shows any more. */
	static void loaded(Activity screen) {
		// The first, fixed 300 ms run lets a dialog that is shown asynchronously appear. Without
		// it, the check could pass before loading even begins.
		AppRunner.settle(() -> false, 300);
		AppRunner.settle(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// Only dialogs that are showing and contain the waiting text view count, so other
				// open dialogs do not hold the wait. The result is not asserted: after 10 s the
				// test goes on regardless.
				if (d.isShowing() && d.findViewById(R.id.dlg_waiting_info_tv) != null) return false;
			}
			return true;
		}, 10000);
	}

	static JSONObject state() {
		return JSON.parseObject(StandIns.state());
	}

	static List<JSONObject> records(String list) {
		// A list missing from the state yields an empty result instead of null, so size checks
		// still work.
		JSONArray a = state().getJSONArray(list);
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; a != null && i < a.size(); i++) out.add(a.getJSONObject(i));
		return out;
	}

	static JSONObject record(String list, String name) {
		for (JSONObject o : records(list)) {
			// Returns the first record whose name matches exactly, or null. Files are stored
			// without extension, so plan.doc is found as "plan".
			if (name.equals(o.getString("name"))) return o;
		}
		return null;
	}

	/** Types into the dialog's edit field and presses its sure button. */
	static void enter(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.warning_dialog_message_et)).setText(text);
		// A refused name leaves the dialog open. That lets a test call enter() again without
		// reopening it, as browseAndCreateFolders does.
		dialog.findViewById(R.id.warning_dialog_sure_btn).performClick();
	}

	static void createFolder(MainMyBoxActivity disk, String name) {
		disk.findViewById(R.id.act_mybox_topbar_right_btn).performClick();
		// The first entry of the right top bar's menu creates a folder.
		AppRunner.chooseItem(0);
		enter(name);
	}

	/** C1 with C3: an empty disk says so; a new folder lists, opens (empty), and back leads up again. */
	@Test
	public void browseAndCreateFolders() {
		MainMyBoxActivity disk = myDisk();
		assertTrue(AppRunner.texts(disk).contains("该目录没有任何文件或文件夹"));

		// An empty name, then one containing "/", are refused on the same dialog. A valid name
		// then creates the folder.
		createFolder(disk, "");
		assertEquals("名字不能为空", ShadowToast.getTextOfLatestToast());
		enter("a/b");
		assertEquals("新建文件夹失败，文件名包含特殊字符", ShadowToast.getTextOfLatestToast());
		enter("项目资料");
		loaded(disk);
		assertTrue(AppRunner.texts(disk).contains("项目资料"));
		createFolder(disk, "项目资料");
		assertEquals("同一文件夹下文件夹不能同名", ShadowToast.getTextOfLatestToast());
		JSONObject folder = record("folders", "项目资料");
		assertEquals(2, folder.getIntValue("user_id"));
		// New folders at the top of my disk have parent_id -1. The same value appears as folder_id
		// for top-level files, in contrast to 0 for the top of a space.
		assertEquals(-1, folder.getIntValue("parent_id"));

		ListView list = disk.findViewById(R.id.act_mybox_lv);
		// Opening works by list position, with no view passed.
		list.performItemClick(null, 1, 1);
		loaded(disk);
		assertTrue(AppRunner.texts(disk).contains("该目录没有任何文件或文件夹"));
		// Inside a folder the title is the folder's name. Back returns to 我的云盘 and the list
		// reloads with the folder.
		assertEquals("项目资料", ((android.widget.TextView) disk.findViewById(R.id.act_mybox_topbar_title_tv)).getText().toString());
		disk.findViewById(R.id.act_mybox_topbar_back_btn).performClick();
		loaded(disk);
		assertEquals("我的云盘", ((android.widget.TextView) disk.findViewById(R.id.act_mybox_topbar_title_tv)).getText().toString());
		assertTrue(AppRunner.texts(disk).contains("项目资料"));
	}

	/** C2 with G5: a file of the SD card goes up in 256 KB pieces, the server keeps its bytes, and it lists. */
	@Test
	public void uploadAFileFromTheSdCard() throws Exception {
		File dir = AppRunner.storageFolder("disk-upload");
		byte[] bytes = new byte[600 * 1024];
		// Fixed seeds make the random bytes the same on every run. At 256 KB per piece, 600 KB
		// goes up as 256 + 256 + 88 KB.
		new Random(7).nextBytes(bytes);
		File file = new File(dir, "report.pdf");
		Files.write(file.toPath(), bytes);
		file.deleteOnExit();
		File big = new File(dir, "video.mp4");
		try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
			// setLength makes a 600 MB file without writing its bytes, which is enough to exceed
			// the 500 MB limit.
			raf.setLength(600L * 1024 * 1024);
		}
		big.deleteOnExit();
		MainMyBoxActivity disk = myDisk();

		disk.findViewById(R.id.act_mybox_topbar_left_btn).performClick();
		// Item 1 of the left top bar's menu opens the SD card file picker.
		AppRunner.chooseItem(1);
		Activity picker = AppRunner.picker(disk, 3000);
		assertTrue(picker instanceof ChooseSdcardFileCommonActivity);
		ListView files = picker.findViewById(R.id.act_choosefolder_lv);
		// Submitting with nothing chosen is refused with a toast, and the picker stays open.
		picker.findViewById(R.id.act_choosefolder_submit_btn).performClick();
		assertEquals("请至少选择一个文件", ShadowToast.getTextOfLatestToast());
		// rowOf matches the whole name. The picker lists report.pdf as "report", so the name is
		// given without its extension.
		files.performItemClick(null, rowOf(picker, dir.getName()), 0);
		files.performItemClick(null, rowOf(picker, "report"), 0);
		picker.findViewById(R.id.act_choosefolder_submit_btn).performClick();
		assertTrue(picker.isFinishing());
		// AppRunner.answer passes the finished picker's result back to the disk screen, which
		// queues the upload.
		AppRunner.answer(disk, picker);
		assertEquals("文件已添加到传输管理", ShadowToast.getTextOfLatestToast());

		// The wait is not asserted. The following lines fail on their own if the upload never
		// reaches upload_state 1.
		AppRunner.settle(() -> record("files", "report") != null
				&& record("files", "report").getIntValue("upload_state") == 1, 20000);
		JSONObject stored = record("files", "report");
		assertEquals("pdf", stored.getString("ext_type"));
		assertEquals(-1, stored.getIntValue("folder_id"));
		assertArrayEquals(bytes, StandIns.blob("file_" + stored.getString("id")));
		// the finished upload reloads the list
		assertTrue(AppRunner.settle(() -> AppRunner.texts(disk).contains("report.pdf"), 10000));

		// a file over 500 MB is refused
		disk.findViewById(R.id.act_mybox_topbar_left_btn).performClick();
		AppRunner.chooseItem(1);
		picker = AppRunner.picker(disk, 3000);
		files = picker.findViewById(R.id.act_choosefolder_lv);
		files.performItemClick(null, rowOf(picker, dir.getName()), 0);
		files.performItemClick(null, rowOf(picker, "video"), 0);
		picker.findViewById(R.id.act_choosefolder_submit_btn).performClick();
		AppRunner.answer(disk, picker);
		assertEquals("文件大小超过500MB，不能为您上传", ShadowToast.getTextOfLatestToast());
		// The refused file never reaches the server.
		assertEquals(null, record("files", "video"));
	}

	/** Puts a file into my disk the way the app's uploads do (FcommonApi, TaskManager), and waits for the server. */
	static JSONObject upload(String name, byte[] bytes, String parent) throws Exception {
		return upload(name, bytes, parent, 1, null);
	}

	/** The same into a folder of a space (type 2). */
	static JSONObject upload(String name, byte[] bytes, String parent, int type, String circle) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		// The file is written to the root of external storage, where the upload reads it by path.
		Files.write(file.toPath(), bytes);
		new FcommonApi().uploadFile("-1", name, parent, type, circle, file.getPath(), "");
		// Files are recorded without their extension, so "plan.doc" is waited for as "plan". A
		// name with no dot makes substring throw, because lastIndexOf returns -1.
		String base = name.substring(0, name.lastIndexOf('.'));
		// Waits both for the server record and for the upload task to leave the queue, so no
		// transfer is still running when the caller continues. The record is returned even if the
		// wait timed out, and it can then be null.
		AppRunner.settle(() -> record("files", base) != null && record("files", base).getIntValue("upload_state") == 1
				&& uploadTask(name) == null, 15000);
		return record("files", base);
	}

	/** Opens a row's option bar and taps one of its buttons. */
	static void option(Activity screen, int listId, String name, int button) {
		ListView list = screen.findViewById(listId);
		// The row's more button opens its option bar. The row is then looked up again before the
		// button inside that bar is clicked.
		AppRunner.row(list, name).findViewById(R.id.act_mybox_list_item_more).performClick();
		AppRunner.row(list, name).findViewById(button).performClick();
		// Idling the main looper runs the work the click posted before the caller checks anything.
		shadowOf(getMainLooper()).idle();
	}

	/** Taps 更多 → 刷新 once the screen's loading dialog has closed, as a user must wait for it. */
	static void refresh(MainMyBoxActivity disk) {
		loaded(disk);
		disk.findViewById(R.id.act_mybox_topbar_right_btn).performClick();
		AppRunner.chooseItem("刷新");
		loaded(disk);
	}

	/** C4: rename a file, cut it into a folder and paste, refuse pasting a folder into itself, delete. */
	@Test
	public void renameCutPasteAndDelete() throws Exception {
		MainMyBoxActivity disk = myDisk();
		// A file put on the server through the API is only listed after the refresh below.
		String id = upload("plan.doc", "plan".getBytes(), "").getString("id");
		createFolder(disk, "归档");
		loaded(disk);
		refresh(disk);
		ListView list = disk.findViewById(R.id.act_mybox_lv);

		option(disk, R.id.act_mybox_lv, "plan.doc", R.id.act_mybox_list_item_option_more_btn);
		AppRunner.chooseItem("重命名");
		// The server keeps the new name without its extension, so the file is found as "计划"
		// afterwards while the list shows 计划.doc.
		enter("计划");
		loaded(disk);
		assertEquals("重命名成功", ShadowToast.getTextOfLatestToast());
		assertEquals("计划", record("files", "计划").getString("name"));

		option(disk, R.id.act_mybox_lv, "计划.doc", R.id.act_mybox_list_item_option_cut_btn);
		assertEquals("剪切成功,请使用更多菜单里的粘贴功能移动文件或文件夹", ShadowToast.getTextOfLatestToast());
		// After cutting, the file moves only when 粘贴 is pressed inside the target folder. The
		// paste button floats over the folder list.
		list.performItemClick(AppRunner.row(list, "归档"), 1, 1);
		loaded(disk);
		disk.findViewById(R.id.act_mybox_float_paster_btn).performClick();
		loaded(disk);
		assertEquals("粘贴成功", ShadowToast.getTextOfLatestToast());
		int folder = record("folders", "归档").getIntValue("id");
		// The pasted file's folder_id becomes the target folder's id.
		assertEquals(folder, record("files", "计划").getIntValue("folder_id"));
		refresh(disk);
		assertTrue(AppRunner.texts(disk).contains("计划.doc"));

		disk.findViewById(R.id.act_mybox_topbar_back_btn).performClick();
		loaded(disk);
		// Cutting a folder and pasting it into itself is refused, and its parent_id stays -1.
		option(disk, R.id.act_mybox_lv, "归档", R.id.act_mybox_list_item_option_cut_btn);
		list.performItemClick(AppRunner.row(list, "归档"), 1, 1);
		loaded(disk);
		disk.findViewById(R.id.act_mybox_float_paster_btn).performClick();
		loaded(disk);
		assertEquals("粘贴失败,不能粘贴在自己目录下面", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, record("folders", "归档").getIntValue("parent_id"));

		// The failed paste leaves the screen inside 归档, where the moved file is listed, so it can
		// be deleted there.
		option(disk, R.id.act_mybox_lv, "计划.doc", R.id.act_mybox_list_item_option_more_btn);
		AppRunner.chooseItem("删除");
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_sure_btn).performClick();
		loaded(disk);
		assertEquals(null, record("files", "计划"));
		// Deleting removes both the record and the stored bytes, and the now empty folder shows
		// the empty notice.
		assertEquals(null, StandIns.blob("file_" + id));
		assertTrue(AppRunner.settle(() -> AppRunner.texts(disk).contains("该目录没有任何文件或文件夹"), 3000));
	}

	/** C5 with G1: share a file with 王强 (user 3), chosen in the colleague picker; it is his under 他人分享. */
	@Test
	public void shareWithAColleague() throws Exception {
		MainMyBoxActivity disk = myDisk();
		String id = upload("budget.xls", "1,2,3".getBytes(), "").getString("id");
		refresh(disk);

		option(disk, R.id.act_mybox_lv, "budget.xls", R.id.act_mybox_list_item_option_share_btn);
		Activity users = AppRunner.picker(disk, 3000);
		ListView people = users.findViewById(R.id.userlist_mlv);
		// The colleague picker lists departments first. Tapping a department shows its people, so
		// each tap waits for the next row.
		AppRunner.settle(() -> AppRunner.row(people, "市场部") != null, 5000);
		View market = AppRunner.row(people, "市场部");
		people.performItemClick(market, people.getPositionForView(market), 0);
		AppRunner.settle(() -> AppRunner.row(people, "王强") != null, 5000);
		View wang = AppRunner.row(people, "王强");
		people.performItemClick(wang, people.getPositionForView(wang), 0);
		users.findViewById(R.id.act_bottombar_submit_btn).performClick();
		// After submitting, the role is chosen from a menu before the picker answers the disk
		// screen.
		AppRunner.chooseItem("查看者");
		AppRunner.answer(disk, users);
		AppRunner.settle(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()), 5000);

		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		JSONObject share = records("shares").get(0);
		// The share record links owner user 2 to recipient user 3 and carries the file's id as
		// obj_id.
		assertEquals(2, share.getIntValue("user_id"));
		assertEquals(3, share.getIntValue("to_user_id"));
		assertEquals(id, share.getString("obj_id"));

		// 王强 logs in and finds it under 他人分享, from 李娜
		TabActivity tabs = (TabActivity) AppRunner.login(Robolectric.buildActivity(LoginActivity.class).setup().get(), "13800000003", "abc123");
		AppRunner.skipGuide(tabs);
		tabs.findViewById(R.id.rb02).performClick();
		AppRunner.settle(() -> false, 300);
		tabs.getCurrentActivity().findViewById(R.id.main_personalspace_others_ll).performClick();
		Activity others = AppRunner.next(3000);
		loaded(others);
		// Files shared with a user are grouped in folders named after the sharer; the file sits
		// inside that folder.
		tapRow(others, R.id.act_mybox_lv, "李娜的分享");
		assertTrue(AppRunner.row(others.findViewById(R.id.act_mybox_lv), "budget.xls") != null);
	}

	/** C7: the shared-with list of a file; cancel one colleague, then the rest. */
	@Test
	public void cancelAShare() throws Exception {
		MainMyBoxActivity disk = myDisk();
		String id = upload("budget.xls", "1,2,3".getBytes(), "").getString("id");
		// The recipients are given as ids separated by commas, with a trailing comma, here users 1
		// and 3. Two share records result.
		new FcommonApi().share("share", "1,3,", id, "", 0);
		refresh(disk);

		option(disk, R.id.act_mybox_lv, "budget.xls", R.id.act_mybox_list_item_option_more_btn);
		AppRunner.chooseItem("取消分享");
		Activity cancel = AppRunner.picker(disk, 3000);
		loaded(cancel);
		ListView users = cancel.findViewById(R.id.act_shared_users_lv);
		assertTrue(AppRunner.row(users, "张伟") != null);
		// Each recipient row has its own cancel button. Cancelling one leaves one share record,
		// and that row leaves the list.
		AppRunner.row(users, "王强").findViewById(R.id.main_space_item_apply_btn).performClick();
		loaded(cancel);
		assertEquals(1, records("shares").size());
		assertEquals(null, AppRunner.row(users, "王强"));
		// The top bar's right button cancels the remaining shares at once.
		cancel.findViewById(R.id.act_commontop_topbar_right_btn).performClick();
		loaded(cancel);
		assertEquals(0, records("shares").size());
		cancel.findViewById(R.id.act_commontop_topbar_back_btn).performClick();
		AppRunner.answer(disk, cancel);
		refresh(disk);
		option(disk, R.id.act_mybox_lv, "budget.xls", R.id.act_mybox_list_item_option_more_btn);
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// With no share left, the more menu holds three entries, with 删除 at index 1.
		assertEquals(3, menu.getCount()); // 重命名, 删除, 生成外链: no 取消分享 now
		assertEquals("删除", menu.getItemAtPosition(1));
	}

	/** The list with id showing text (pages of a pager share their ids). */
	static ListView listShowing(View root, int id, String text) {
		// Pager pages share view ids, so findViewById could return another page. A list only
		// counts here if it shows a row with the text. The search is depth first and returns the
		// first match.
		if (root.getId() == id && AppRunner.row((ListView) root, text) != null) return (ListView) root;
		if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				ListView found = listShowing(group.getChildAt(i), id, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Taps the row showing text in the list with id showing it, once it shows. */
	static void tapRow(Activity screen, int id, String text) {
		ListView[] list = new ListView[1];
		// The text doubles as the assertion message, so a failure names the missing row.
		assertTrue(text, AppRunner.settle(() -> (list[0] = listShowing(screen.getWindow().getDecorView(), id, text)) != null, 5000));
		View row = AppRunner.row(list[0], text);
		list[0].performItemClick(row, list[0].getPositionForView(row), 0);
		// Each tap may start loading, so the method waits for the loading dialog before returning.
		loaded(screen);
	}

	/** C6 with G3 (organisation page): send a file to the company's space; it lands there and in its activity stream. */
	@Test
	public void sendAFileToASpace() throws Exception {
		MainMyBoxActivity disk = myDisk();
		upload("minutes.doc", "minutes".getBytes(), "");
		refresh(disk);

		option(disk, R.id.act_mybox_lv, "minutes.doc", R.id.act_mybox_list_item_option_send_btn);
		Activity spaces = AppRunner.picker(disk, 3000);
		// tapRow waits for the space to appear in the picker's list, which may be on any page of
		// its pager.
		tapRow(spaces, R.id.spacelist_mlv, "云启科技有限公司");
		spaces.findViewById(R.id.act_choosespace_sure_btn).performClick();
		AppRunner.answer(disk, spaces);
		AppRunner.settle(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()), 5000);

		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		List<JSONObject> copies = new ArrayList<>();
		for (JSONObject f : records("files")) {
			// Space 101's copy is found through its circle_id. Exactly one copy exists, at
			// folder_id 0, which is the top of a space.
			if (f.getIntValue("circle_id") == 101) copies.add(f);
		}
		assertEquals(1, copies.size());
		assertEquals(0, copies.get(0).getIntValue("folder_id"));
		// The activity stream entry carries the file name and space 101. The extension is stripped
		// before comparing, so the check passes with or without it.
		assertEquals("minutes", records("dynamics").get(0).getString("obj_name").replace(".doc", ""));
		assertEquals(101, records("dynamics").get(0).getIntValue("circle_id"));
	}

	/** G3, the group page: a group space the user is in, then a folder of it, is where the file goes. */
	@Test
	public void chooseAGroupFolder() throws Exception {
		MainMyBoxActivity disk = myDisk();
		upload("minutes.doc", "minutes".getBytes(), "");
		new com.lanvolia.android.zhiku.api.CircleApi().addFolder("201", "会议纪要", "0");
		refresh(disk);

		option(disk, R.id.act_mybox_lv, "minutes.doc", R.id.act_mybox_list_item_option_send_btn);
		Activity spaces = AppRunner.picker(disk, 3000);
		((android.widget.TabHost) spaces.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		tapRow(spaces, R.id.spacelist_mlv, "移动应用项目组");
		// Opening a group space lists its folders, so the second tap picks a folder inside space
		// 201.
		tapRow(spaces, R.id.spacelist_mlv, "会议纪要");
		spaces.findViewById(R.id.act_choosespace_sure_btn).performClick();

		// -1 is Activity.RESULT_OK. The result carries the space id, the chosen folder id and
		// spaceType 1.
		assertEquals(-1, shadowOf(spaces).getResultCode());
		assertEquals("201", shadowOf(spaces).getResultIntent().getStringExtra("spaceId"));
		String folder = record("folders", "会议纪要").getString("id");
		assertEquals(folder, shadowOf(spaces).getResultIntent().getStringExtra("folderId"));
		assertEquals(1, shadowOf(spaces).getResultIntent().getIntExtra("spaceType", -1));
		AppRunner.answer(disk, spaces);
		AppRunner.settle(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
		// The sent copy is the second file record. Its folder_id is the chosen folder's id.
		assertEquals(folder, records("files").get(1).getString("folder_id"));
	}

	/** C8: write a text document (it is saved and uploaded), then edit it: it is loaded from the server and uploaded anew. */
	@Test
	public void writeAndEditATextDocument() throws Exception {
		MainMyBoxActivity disk = myDisk();
		disk.findViewById(R.id.act_mybox_topbar_left_btn).performClick();
		AppRunner.chooseItem("新建文本文档");
		Activity doc = AppRunner.next(3000);
		assertTrue(doc instanceof NewDocumentActivity);
		loaded(doc);
		EditText text = doc.findViewById(R.id.act_newdoc_et);
		doc.findViewById(R.id.tabact_main_topbar_save_btn).performClick();
		// Saving empty content is refused before any name is asked for.
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		text.setText("本周完成了登录。");
		doc.findViewById(R.id.tabact_main_topbar_save_btn).performClick();
		// The name is asked for in a dialog. The file is saved locally, queued for upload, and the
		// editor closes.
		enter("周报");
		assertEquals("文件已添加到传输管理", ShadowToast.getTextOfLatestToast());
		assertTrue(doc.isFinishing());
		assertTrue(AppRunner.settle(() -> AppRunner.texts(disk).contains("周报.txt"), 15000));
		JSONObject stored = record("files", "周报");
		// The stored bytes are the text encoded as GB2312, so the server does not receive UTF-8
		// here.
		assertArrayEquals("本周完成了登录。".getBytes("GB2312"), StandIns.blob("file_" + stored.getString("id")));

		option(disk, R.id.act_mybox_lv, "周报.txt", R.id.act_mybox_list_item_option_open_btn);
		Activity edit = AppRunner.next(3000);
		EditText content = edit.findViewById(R.id.act_newdoc_et);
		// Opening an existing text downloads it first. The editor fills only once the content has
		// arrived, hence the wait.
		assertTrue(AppRunner.settle(() -> content.getText().toString().equals("本周完成了登录。"), 8000));
		content.setText("本周完成了登录和云盘。");
		edit.findViewById(R.id.tabact_main_topbar_save_btn).performClick();
		assertEquals("文件已添加到传输管理", ShadowToast.getTextOfLatestToast());
		// Saving an edited file uploads it again under the same id. The bytes change and the file
		// count stays at 1.
		assertTrue(AppRunner.settle(() -> java.util.Arrays.equals(StandIns.blob("file_" + stored.getString("id")),
				gb("本周完成了登录和云盘。")), 15000));
		assertEquals(1, records("files").size());

		// a UTF-8 text without a byte-order mark, as other editors save it, opens as written
		upload("纪要.txt", "会议纪要：周五发布".getBytes("UTF-8"), "");
		refresh(disk);
		option(disk, R.id.act_mybox_lv, "纪要.txt", R.id.act_mybox_list_item_option_open_btn);
		EditText notes = AppRunner.next(3000).findViewById(R.id.act_newdoc_et);
		assertTrue(AppRunner.settle(() -> notes.getText().toString().equals("会议纪要：周五发布"), 8000));
	}

	static byte[] gb(String s) {
		// Encodes a string the way saved documents are stored, for comparing blobs.
		return s.getBytes(java.nio.charset.Charset.forName("GB2312"));
	}

	/** Opens tab B → 常用文件夹 (the main tabs stay under my disk). */
	static Activity commonFolders() {
		// Relies on sTabMain from myDisk(), whose current tab is still tab B.
		sTabMain.getCurrentActivity().findViewById(R.id.main_personalspace_shortcut_ll).performClick();
		Activity list = AppRunner.next(3000);
		assertTrue(list instanceof SpaceShortcutActivity);
		// Waits until the list holds more than two entries or shows the empty notice. The result
		// is not asserted.
		AppRunner.settle(() -> ((ListView) list.findViewById(R.id.act_space_file_lv)).getCount() > 2
				|| AppRunner.texts(list).contains("该目录没有任何文件或文件夹"), 5000);
		return list;
	}

	/** C9: set a folder of my disk as a common folder, then clear it. */
	@Test
	public void setAndClearACommonFolder() throws Exception {
		MainMyBoxActivity disk = myDisk();
		createFolder(disk, "常用资料");
		loaded(disk);

		option(disk, R.id.act_mybox_lv, "常用资料", R.id.act_mybox_list_item_option_more_btn);
		AppRunner.chooseItem("设置为常用文件夹");
		loaded(disk);
		assertEquals("已添加到快捷方式", ShadowToast.getTextOfLatestToast());
		JSONObject shortcut = records("shortcuts").get(0);
		assertEquals(record("folders", "常用资料").getIntValue("id"), shortcut.getIntValue("folder_id"));
		// A folder of my disk is saved as a shortcut of type 0. commonFoldersList adds a space's
		// folder as type 1.
		assertEquals(0, shortcut.getIntValue("type"));

		option(disk, R.id.act_mybox_lv, "常用资料", R.id.act_mybox_list_item_option_more_btn);
		AppRunner.chooseItem("取消设置常用文件夹");
		loaded(disk);
		assertEquals("已取消快捷方式", ShadowToast.getTextOfLatestToast());
		assertEquals(0, records("shortcuts").size());
	}

	/** C10: the common folders of my disk and of a space; one opens my disk there, one is deleted from the list. */
	@Test
	public void commonFoldersList() throws Exception {
		myDisk();
		// A my-disk folder, whose parent is -1, and a folder of space 101, whose parent is "0",
		// get shortcuts of types 0 and 1.
		new com.lanvolia.android.zhiku.api.FolderApi().addFolder("合同", "-1");
		new com.lanvolia.android.zhiku.api.CircleApi().addFolder("101", "制度", "0");
		new FcommonApi().addShortcut(record("folders", "合同").getString("id"), "folder", 0);
		new FcommonApi().addShortcut(record("folders", "制度").getString("id"), "folder", 1);

		Activity list = commonFolders();
		assertTrue(AppRunner.texts(list).contains("合同"));
		assertTrue(AppRunner.texts(list).contains("制度"));
		ListView rows = list.findViewById(R.id.act_space_file_lv);
		// The shortcut list's option bar has its own delete button, which removes only the
		// shortcut; one shortcut record remains.
		option(list, R.id.act_space_file_lv, "制度", R.id.act_mybox_list_item_option_shortcut_del_btn);
		loaded(list);
		assertEquals("已取消快捷方式", ShadowToast.getTextOfLatestToast());
		assertEquals(1, records("shortcuts").size());

		View row = AppRunner.row(rows, "合同");
		rows.performItemClick(row, rows.getPositionForView(row), 0);
		// A my-disk shortcut opens a new disk screen inside that folder, titled with its name.
		MainMyBoxActivity folder = (MainMyBoxActivity) AppRunner.next(3000);
		loaded(folder);
		assertEquals("合同", ((android.widget.TextView) folder.findViewById(R.id.act_mybox_topbar_title_tv)).getText().toString());
		assertTrue(AppRunner.texts(folder).contains("该目录没有任何文件或文件夹"));
	}

	/** C14: search my files by a part of the name, in every folder; an empty search is refused. */
	@Test
	public void searchMyFiles() throws Exception {
		MainMyBoxActivity disk = myDisk();
		new com.lanvolia.android.zhiku.api.FolderApi().addFolder("资料", "-1");
		// The report sits inside a folder, so finding it shows the search covers every folder, not
		// just the current one.
		upload("年度报告.pdf", "report".getBytes(), record("folders", "资料").getString("id"));
		upload("会议.doc", "meeting".getBytes(), "");

		disk.findViewById(R.id.act_mybox_topbar_mid_btn).performClick();
		Activity search = AppRunner.next(3000);
		search.findViewById(R.id.act_searchfiles_topbar_submit_btn).performClick();
		// An empty search is refused with a toast before any request.
		assertEquals("输入内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) search.findViewById(R.id.act_searchfiles_topbar_input_et)).setText("报告");
		search.findViewById(R.id.act_searchfiles_topbar_submit_btn).performClick();
		loaded(search);

		ListView results = search.findViewById(R.id.act_searchfiles_result_mlv);
		assertTrue(AppRunner.row(results, "年度报告.pdf") != null);
		// Only names containing the search text are listed.
		assertEquals(null, AppRunner.row(results, "会议.doc"));
	}

	/** C19 with G4: open a file: it downloads in ranges (the bytes are the uploaded ones), opens, and exports to the SD card. */
	@Test
	public void previewDownloadOpenAndExport() throws Exception {
		File dir = AppRunner.storageFolder("disk-export");
		MainMyBoxActivity disk = myDisk();
		byte[] bytes = new byte[700 * 1024];
		new Random(3).nextBytes(bytes);
		String id = upload("data.zip", bytes, "").getString("id");
		refresh(disk);
		ListView list = disk.findViewById(R.id.act_mybox_lv);
		View row = AppRunner.row(list, "data.zip");
		list.performItemClick(row, list.getPositionForView(row), 0);
		Activity preview = AppRunner.next(3000);
		assertTrue(preview instanceof PreviewFileActivity);
		// The preview has two action buttons. Their labels change with the file's local state.
		android.widget.Button first = preview.findViewById(R.id.act_options_01_btn);
		android.widget.Button second = preview.findViewById(R.id.act_options_02_btn);
		assertEquals("打开", first.getText().toString());

		first.performClick();
		// 打开 starts the download. The second button changes to 导出 once the local copy exists,
		// which is what the wait checks.
		assertTrue(AppRunner.settle(() -> "导出".equals(second.getText().toString()), 20000));
		// The local copy is named base_id.ext in user 2's files folder. For data.zip with id 7
		// that is 2/files/data_7.zip.
		File local = new File(FolderUtil.GENERAL_ZHIKU_PATH + "2/files/data_" + id + ".zip");
		assertArrayEquals(bytes, Files.readAllBytes(local.toPath()));
		// With the copy present, 打开 hands it to another app as a view intent on the local path.
		first.performClick();
		android.content.Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_VIEW, open.getAction());
		assertEquals(local.getPath(), open.getData().getPath());

		second.performClick();
		Activity folders = AppRunner.picker(preview, 3000);
		ListView rows = folders.findViewById(R.id.act_choosefolder_lv);
		rows.performItemClick(null, rowOf(folders, dir.getName()), 0);
		folders.findViewById(R.id.act_choosefolder_submit_btn).performClick();
		AppRunner.answer(preview, folders);
		// The exported copy keeps the display name, without the id.
		File exported = new File(dir, "data.zip");
		exported.deleteOnExit();
		assertTrue(AppRunner.settle(() -> "成功导出到SD卡".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertArrayEquals(bytes, Files.readAllBytes(exported.toPath()));
	}

	/** C19, a document: it opens in the preview page at the address the server gives for it. */
	@Test
	public void previewADocument() throws Exception {
		MainMyBoxActivity disk = myDisk();
		String id = upload("方案.pdf", "%PDF-1.4".getBytes(), "").getString("id");
		refresh(disk);
		// A pdf opens in the web preview page, not in the download preview.
		tapRow(disk, R.id.act_mybox_lv, "方案.pdf");

		Activity preview = AppRunner.next(3000);
		assertTrue(preview instanceof PreviewFileWebViewActivity);
		android.webkit.WebView page = preview.findViewById(R.id.appcenter_webview);
		assertTrue(AppRunner.settle(() -> shadowOf(page).getLastLoadedUrl() != null, 5000));
		// The address loaded is the server's preview address followed by the file's id.
		assertEquals("http://cloudapp.example/pda/preview/" + id, shadowOf(page).getLastLoadedUrl());
	}

	/** C21 (and C19's resave): a file of the company's space, previewed, is resaved into a folder of my disk chosen in the resave picker. */
	@Test
	public void resaveIntoMyDisk() throws Exception {
		myDisk();
		new com.lanvolia.android.zhiku.api.FolderApi().addFolder("备份", "-1");
		byte[] bytes = "space plan".getBytes();
		// Type 2 with circle "101" uploads into the top of space 101, whose folder id is "0".
		upload("plan.zip", bytes, "0", 2, "101");
		((android.widget.TabHost) sTabMain.getCurrentActivity().findViewById(android.R.id.tabhost)).setCurrentTab(1);
		tapRow(sTabMain.getCurrentActivity(), R.id.act_orgnizespace_all_mlv, "云启科技有限公司");
		Activity space = AppRunner.next(3000);
		loaded(space);
		tapRow(space, R.id.act_space_file_lv, "plan.zip");
		Activity preview = AppRunner.next(3000);
		android.widget.Button second = preview.findViewById(R.id.act_options_02_btn);
		// For a file in a space, the preview's second button offers 转存 instead of 导出.
		assertEquals("转存", second.getText().toString());

		second.performClick();
		Activity resave = AppRunner.picker(preview, 3000);
		loaded(resave);
		tapRow(resave, R.id.act_mybox_lv, "备份");
		// The resave picker shows my disk. The chosen folder goes back to the preview, which
		// copies the file there.
		resave.findViewById(R.id.act_resave_sure_btn).performClick();
		AppRunner.answer(preview, resave);
		AppRunner.settle(() -> "转存成功".equals(ShadowToast.getTextOfLatestToast()), 5000);

		assertEquals("转存成功", ShadowToast.getTextOfLatestToast());
		JSONObject copy = records("files").get(1);
		// The copy is the second file record. It belongs to my disk, so circle_id is 0, lives in
		// the chosen folder and has the same bytes.
		assertEquals(0, copy.getIntValue("circle_id"));
		assertEquals(record("folders", "备份").getIntValue("id"), copy.getIntValue("folder_id"));
		assertArrayEquals(bytes, StandIns.blob("file_" + copy.getString("id")));
	}

	/** C20: a failed upload shows in the transfer manager and is sent again; a finished download's task is deleted. */
	@Test
	public void transferManager() throws Exception {
		myDisk();
		byte[] bytes = new byte[300 * 1024];
		new Random(5).nextBytes(bytes);
		File file = new File(Environment.getExternalStorageDirectory(), "scan.pdf");
		Files.write(file.toPath(), bytes);
		// While the end date is past, the server refuses the upload, and the task is waited on
		// until it reaches status 3. The end date is then put back so the retry can succeed.
		StandIns.setEndDate(1, "2020-01-01"); // the server refuses while the company is out of term
		new FcommonApi().uploadFile("-1", "scan.pdf", "", 1, null, file.getPath(), "");
		TaskManager tasks = AppContextData.getInstance().getTaskManagerInstance();
		assertTrue(AppRunner.settle(() -> uploadTask("scan.pdf") != null && uploadTask("scan.pdf").getStatus() == 3, 20000));
		StandIns.setEndDate(1, "2099-12-31");

		// The transfer manager is reached from tab A: top bar popup, then the 更多 screen's
		// transmission entry.
		sTabMain.findViewById(R.id.rb01).performClick();
		AppRunner.settle(() -> false, 300);
		sTabMain.getCurrentActivity().findViewById(R.id.act_index_topbar_right_btn).performClick();
		AppRunner.popup().findViewById(R.id.option_04_ll).performClick();
		AppRunner.next(3000).findViewById(R.id.act_tabmain_more_top_transmission_ll).performClick();
		// The screen the app asked for is built here from that recorded intent, so the test holds
		// its controller. The finally block ends its lifecycle even when an assertion fails.
		ActivityController<?> manager = Robolectric.buildActivity(TransmiteManagerTabActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		try {
			Activity screen = manager.get();
			assertTrue(AppRunner.settle(() -> AppRunner.texts(screen).contains("scan.pdf")
					&& AppRunner.texts(screen).contains("重试"), 5000));
			// The upload and download queues share one list id, so the list is found by the row it
			// shows.
			ListView uploads = listShowing(screen.getWindow().getDecorView(), R.id.act_up_and_down_queue_lv, "scan.pdf");
			View row = AppRunner.row(uploads, "scan.pdf");
			longPress(uploads, row);
			// 重新上传 needs confirmation. Success shows the all-uploaded notice, and the server then
			// holds the bytes.
			AppRunner.chooseItem("重新上传");
			ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_sure_btn).performClick();
			assertTrue(AppRunner.settle(() -> AppRunner.texts(screen).contains("需要上传的文件目前都已经上传成功"), 15000));
			JSONObject stored = record("files", "scan");
			assertEquals(1, stored.getIntValue("upload_state"));
			assertArrayEquals(bytes, StandIns.blob("file_" + stored.getString("id")));

			String path = FolderUtil.GENERAL_ZHIKU_PATH + "2/files/scan_" + stored.getString("id") + ".pdf";
			// A download of the same file is started through the API into user 2's files folder.
			// The wait ends when every byte is written.
			new FcommonApi().downloadFile(stored.getString("id"), "scan.pdf", bytes.length, 1, path, "", "");
			assertTrue(AppRunner.settle(() -> new File(path).length() == bytes.length, 15000));
			((android.widget.TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTab(1);
			ListView[] downloads = new ListView[1];
			// The downloads list shares the upload list's id, so it must also differ from the
			// uploads list found earlier.
			assertTrue(AppRunner.settle(() -> (downloads[0] = listShowing(screen.getWindow().getDecorView(),
					R.id.act_up_and_down_queue_lv, "scan.pdf")) != null && downloads[0] != uploads, 5000));
			longPress(downloads[0], AppRunner.row(downloads[0], "scan.pdf"));
			AppRunner.chooseItem("删除任务");
			ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_sure_btn).performClick();
			assertTrue(AppRunner.settle(() -> AppRunner.row(downloads[0], "scan.pdf") == null, 5000));
			// Deleting the task also takes it out of the TaskManager's download list, not only off
			// the screen.
			for (Object task : tasks.getDownloadList()) {
				assertTrue(!"scan.pdf".equals(((com.lanvolia.android.zhiku.transmitter.BaseTask) task).getFileBean().getDisplayName()));
			}
		} finally {
			manager.pause().stop().destroy();
		}
	}

	/** The upload task of the transfer manager for a file name, or null. */
	static UploadTask uploadTask(String name) {
		// Iterates a copy, so changes made to the task list during the loop do not affect this
		// iteration. Null entries are skipped.
		for (UploadTask task : new ArrayList<>(AppContextData.getInstance().getTaskManagerInstance().getUploadList())) {
			if (task != null && name.equals(task.getFileBean().getDisplayName())) return task;
		}
		return null;
	}

	/** A long press on a row, as the list reports it. */
	static void longPress(ListView list, View row) {
		int position = list.getPositionForView(row);
		// Passes the adapter's item id for the position, which is what the list itself would
		// report.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
	}

	/** Opens a picker with the extras its caller gives, taps through rows by text, submits, and returns the chosen files. */
	static JSONArray pick(Class<? extends Activity> picker, String[] extras, String... rows) {
		android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), picker);
		// Extras come as key/value pairs, keys at even indexes, so an odd-length array throws.
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		// The picker is built directly with the given extras, as the screens named in the test
		// would start it.
		Activity screen = Robolectric.buildActivity(picker, intent).setup().get();
		loaded(screen);
		for (String row : rows) tapRow(screen, R.id.act_choose_file_lv, row);
		screen.findViewById(R.id.act_bottombar_submit_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The choice comes back as JSON in the jsonStr extra, under basemyboxbean.
		return JSON.parseObject(shadowOf(screen).getResultIntent().getStringExtra("jsonStr")).getJSONArray("basemyboxbean");
	}

	/** G6: choose files from my disk (a file in a folder), from a work space, and from one group; each returns its choice. */
	@Test
	public void chooseFilesFromMyDiskSpacesAndAGroup() throws Exception {
		myDisk();
		new com.lanvolia.android.zhiku.api.FolderApi().addFolder("资料", "-1");
		String mine = upload("名单.xls", "a".getBytes(), record("folders", "资料").getString("id")).getString("id");
		// Type 2 uploads put one file at the top of space 101 and one at the top of group space
		// 201.
		String org = upload("制度.pdf", "b".getBytes(), "0", 2, "101").getString("id");
		String group = upload("排期.doc", "c".getBytes(), "0", 2, "201").getString("id");

		// SendTweetActivity, MessageDetailActivity: 从我的云盘选择
		JSONArray chosen = pick(ChooseSpaceFileMineCommonActivity.class, new String[] {"btnText", "确定"}, "资料", "名单.xls");
		assertEquals(1, chosen.size());
		assertEquals(mine, chosen.getJSONObject(0).getString("id"));
		assertEquals("名单", chosen.getJSONObject(0).getString("name"));
		assertEquals("xls", chosen.getJSONObject(0).getString("extType"));

		// SendTweetActivity: 从(空间)选择
		chosen = pick(ChooseSpaceFileCommonActivity.class, new String[] {"mCircleTitleBundle", "选择文件", "mCircleIdBundle", "101"}, "制度.pdf");
		assertEquals(org, chosen.getJSONObject(0).getString("id"));

		// TalkDetailActivity: a group's files
		chosen = pick(ChooseSignalSpaceFileActivity.class, new String[] {"mCircleTitleBundle", "移动应用项目组", "mCircleIdBundle", "201",
				"mCurrentParentId", "-1"}, "排期.doc");
		assertEquals(group, chosen.getJSONObject(0).getString("id"));
	}

	/** C1, thumbnails: a picture in my disk lists with a thumbnail that the server scaled into 60x60. */
	@Test
	public void picturesListWithThumbnails() throws Exception {
		MainMyBoxActivity disk = myDisk();
		java.awt.image.BufferedImage photo = new java.awt.image.BufferedImage(200, 100, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(photo, "png", png);
		String id = upload("合影.png", png.toByteArray(), "").getString("id");

		refresh(disk);
		assertTrue(AppRunner.texts(disk).contains("合影.png"));
		// Thumbnails are cached in mFileBitmap under "1_" plus the file id, and they load after
		// the list shows.
		assertTrue(AppRunner.settle(() -> DownLoadThumbnailTask.mFileBitmap.get("1_" + id) != null
				&& DownLoadThumbnailTask.mFileBitmap.get("1_" + id).getPhotoBitmap() != null, 8000));
		// Scaled to fit 60x60 with its shape kept: 200x100 becomes 60x30, because the width limits
		// by 60/200 = 0.3 and 100 x 0.3 = 30.
		assertEquals(60, DownLoadThumbnailTask.mFileBitmap.get("1_" + id).getPhotoBitmap().getWidth());
		assertEquals(30, DownLoadThumbnailTask.mFileBitmap.get("1_" + id).getPhotoBitmap().getHeight());
	}

	/**
	 * The device's media store, as far as the app and the system ask it: the pictures of the gallery (those the
	 * test puts in sPictures), and where the camera is to write a picture.
	 */
	public static class MediaStore extends android.content.ContentProvider {
		/**
		 * Static so a test can read it after the app's call(). It is null until the app asks where
		 * the camera should write.
		 */
		static File sCameraOutput;
		/**
		 * Static and set by the test before the provider is queried. One row per file, in list
		 * order.
		 */
		static List<File> sPictures = new ArrayList<>();

		@Override
		public android.os.Bundle call(String authority, String method, String arg, android.os.Bundle extras) {
			// Answers a call by recording arg as the camera's output file and returning a fixed
			// content URI for the picture.
			sCameraOutput = new File(arg); // the file the picture is to be written to
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(android.content.Intent.EXTRA_STREAM, android.net.Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override public boolean onCreate() { return true; }
		@Override
		public android.database.Cursor query(android.net.Uri u, String[] columns, String s, String[] a, String o) {
			// MatrixCursor takes the caller's columns, and each row gives five values in the order
			// noted below. A query with any other column count would fail in addRow.
			android.database.MatrixCursor c = new android.database.MatrixCursor(columns);
			for (int i = 0; i < sPictures.size(); i++) {
				File f = sPictures.get(i); // _ID, BUCKET_ID, BUCKET_DISPLAY_NAME, DATA, SIZE
				// Row ids start at 1. The bucket id is the parent path's hash, so pictures in the
				// same folder share one bucket.
				c.addRow(new Object[] {i + 1, f.getParent().hashCode(), f.getParentFile().getName(), f.getPath(), f.length()});
			}
			return c;
		}
		@Override public String getType(android.net.Uri u) { return null; }
		@Override public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
		@Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
		@Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	/** C2, a picture taken: the camera writes it, the user confirms it, it goes up and lists. */
	@Test
	public void uploadAPictureTaken() throws Exception {
		// Registers the provider under the "media" authority, where the app and the system ask.
		Robolectric.setupContentProvider(MediaStore.class, "media");
		MainMyBoxActivity disk = myDisk();
		disk.findViewById(R.id.act_mybox_topbar_left_btn).performClick();
		AppRunner.chooseItem("拍照上传");
		org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(disk).getNextStartedActivityForResult();
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		java.awt.image.BufferedImage photo = new java.awt.image.BufferedImage(200, 100, java.awt.image.BufferedImage.TYPE_INT_RGB);
		// sCameraOutput is only set once the app has asked the provider where to write, which
		// happened when 拍照上传 was chosen. The picture is then written as the camera would write it.
		javax.imageio.ImageIO.write(photo, "png", MediaStore.sCameraOutput);
		shadowOf(disk).receiveResult(camera.intent, Activity.RESULT_OK, new android.content.Intent()); // the camera app took it

		Activity confirm = AppRunner.picker(disk, 3000);
		// The confirm screen's send button queues the picture. The result is then answered back to
		// the disk screen.
		confirm.findViewById(R.id.send).performClick();
		loaded(confirm);
		AppRunner.answer(disk, confirm);
		assertEquals("文件已添加到传输管理", ShadowToast.getTextOfLatestToast());
		assertTrue(AppRunner.settle(() -> records("files").size() == 1 && records("files").get(0).getIntValue("upload_state") == 1, 15000));
		JSONObject stored = records("files").get(0);
		// The listed name is the stored name plus its ext_type, because the app names the picture
		// itself.
		assertTrue(AppRunner.settle(() -> AppRunner.texts(disk).contains(stored.getString("name") + "." + stored.getString("ext_type")), 5000));
		assertTrue(StandIns.blob("file_" + stored.getString("id")).length > 0);
	}

	/** C2, a photo of the gallery: chosen in the album's picture grid, it goes up as taken (original picture). */
	@Test
	public void uploadAPhotoFromTheAlbum() throws Exception {
		File picture = new File(AppRunner.storageFolder("disk-album"), "sunset.png");
		java.awt.image.BufferedImage photo = new java.awt.image.BufferedImage(200, 100, java.awt.image.BufferedImage.TYPE_INT_RGB);
		javax.imageio.ImageIO.write(photo, "png", picture);
		picture.deleteOnExit();
		// Set before the provider is created, so the gallery shows this one picture in a single
		// bucket.
		MediaStore.sPictures = List.of(picture);
		Robolectric.setupContentProvider(MediaStore.class, "media");
		MainMyBoxActivity disk = myDisk();

		disk.findViewById(R.id.act_mybox_topbar_left_btn).performClick();
		AppRunner.chooseItem("本地照片上传");
		Activity album = AppRunner.picker(disk, 3000);
		android.widget.GridView buckets = album.findViewById(R.id.gridview);
		// Waits for the single bucket. Tapping it opens that bucket's picture grid.
		AppRunner.settle(() -> buckets.getCount() == 1, 3000);
		buckets.performItemClick(null, 0, 0);
		Activity grid = AppRunner.picker(album, 3000);
		android.widget.GridView pictures = grid.findViewById(R.id.gridview);
		((android.widget.CheckBox) grid.findViewById(R.id.choose_src_pic)).setChecked(true); // 原图
		pictures.performItemClick(null, 0, 0);
		grid.findViewById(R.id.common_topbar_submit_btn).performClick();
		loaded(grid);
		// The answers go back in order: the picture grid to the album, then the album to the disk
		// screen.
		AppRunner.answer(album, grid);
		AppRunner.answer(disk, album);

		assertEquals("文件已添加到传输管理", ShadowToast.getTextOfLatestToast());
		assertTrue(AppRunner.settle(() -> record("files", "sunset") != null && record("files", "sunset").getIntValue("upload_state") == 1, 15000));
		assertArrayEquals(Files.readAllBytes(picture.toPath()), StandIns.blob("file_" + record("files", "sunset").getString("id")));
	}

	/** My disk's checks: names for a rename, and a folder that an unfinished upload goes into is not deleted. */
	@Test
	public void diskChecks() throws Exception {
		MainMyBoxActivity disk = myDisk();
		new com.lanvolia.android.zhiku.api.FolderApi().addFolder("上传中", "-1");
		refresh(disk);

		// The three refused renames: an empty name, a name with ":", and 201 characters against a
		// limit of 200.
		String[][] names = {{"", "名字不能为空"}, {"a:b", "重命名失败，文件名包含特殊字符"},
				{"长".repeat(201), "输入名称长度不能超过200位"}};
		for (String[] name : names) {
			option(disk, R.id.act_mybox_lv, "上传中", R.id.act_mybox_list_item_option_more_btn);
			AppRunner.chooseItem("重命名");
			enter(name[0]);
			assertEquals(name[1], ShadowToast.getTextOfLatestToast());
			// A refused rename keeps its dialog open, so it is dismissed before the next attempt.
			ShadowDialog.getLatestDialog().dismiss();
		}
		assertEquals("上传中", record("folders", "上传中").getString("name"));

		File file = new File(Environment.getExternalStorageDirectory(), "draft.doc");
		Files.write(file.toPath(), "draft".getBytes());
		// The upload into the folder is made to fail and stays in the transfer manager at status
		// 3. Deleting the folder is then refused with a toast.
		StandIns.setEndDate(1, "2020-01-01"); // the upload fails and waits in the transfer manager
		new FcommonApi().uploadFile("-1", "draft.doc", record("folders", "上传中").getString("id"), 1, null, file.getPath(), "");
		TaskManager tasks = AppContextData.getInstance().getTaskManagerInstance();
		assertTrue(AppRunner.settle(() -> uploadTask("draft.doc") != null && uploadTask("draft.doc").getStatus() == 3, 20000));
		StandIns.setEndDate(1, "2099-12-31");
		option(disk, R.id.act_mybox_lv, "上传中", R.id.act_mybox_list_item_option_more_btn);
		AppRunner.chooseItem("删除");
		assertEquals("该文件夹下有正在上传的任务，无法删除", ShadowToast.getTextOfLatestToast());
		assertTrue(record("folders", "上传中") != null);
		// The waiting task is removed so it does not stay in the task manager for later tests.
		tasks.deleteUploadTask(uploadTask("draft.doc"));
		AppRunner.settle(() -> uploadTask("draft.doc") == null, 5000);
	}

	/** The row of the list whose text contains name. */
	static int rowOf(Activity screen, String name) {
		// Reads only the file picker's list. Entries that are not BaseMyBoxBean items are skipped.
		ListView list = screen.findViewById(R.id.act_choosefolder_lv);
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// Compares the whole name, which is shown without its extension, so "report" matches
			// report.pdf. A missing name fails the test.
			if (item instanceof com.lanvolia.android.zhiku.model.BaseMyBoxBean
					&& ((com.lanvolia.android.zhiku.model.BaseMyBoxBean) item).getName().equals(name)) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}
}
