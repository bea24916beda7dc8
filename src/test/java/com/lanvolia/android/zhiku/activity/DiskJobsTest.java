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
import com.lanvolia.android.zhiku.api.FcommonApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
		StandIns.start();
		StandIns.reset();
		StandIns.setEndDate(1, "2099-12-31");
		AppRunner.device();
	}

	/** Logs in as 李娜 (user 2) and opens tab B → 我的云盘. */
	static MainMyBoxActivity myDisk() {
		Robolectric.buildActivity(LoadAppActivity.class).setup();
		TabActivity tabMain = (TabActivity) AppRunner.login(AppRunner.next(6000), "13800000002", "abc123");
		AppRunner.skipGuide(tabMain);
		tabMain.findViewById(R.id.rb02).performClick();
		AppRunner.settle(() -> false, 300);
		tabMain.getCurrentActivity().findViewById(R.id.main_personalspace_mine_ll).performClick();
		MainMyBoxActivity disk = (MainMyBoxActivity) AppRunner.next(3000);
		loaded(disk);
		return disk;
	}

	/** Runs the looper until the screen's loading dialog has closed. */
	static void loaded(Activity screen) {
		AppRunner.settle(() -> false, 300);
		AppRunner.settle(() -> !AppRunner.texts(screen).contains("正在"), 8000);
	}

	static JSONObject state() {
		return JSON.parseObject(StandIns.state());
	}

	static List<JSONObject> records(String list) {
		JSONArray a = state().getJSONArray(list);
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; a != null && i < a.size(); i++) out.add(a.getJSONObject(i));
		return out;
	}

	static JSONObject record(String list, String name) {
		for (JSONObject o : records(list)) {
			if (name.equals(o.getString("name"))) return o;
		}
		return null;
	}

	/** Types into the dialog's edit field and presses its sure button. */
	static void enter(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.warning_dialog_message_et)).setText(text);
		dialog.findViewById(R.id.warning_dialog_sure_btn).performClick();
	}

	static void createFolder(MainMyBoxActivity disk, String name) {
		disk.findViewById(R.id.act_mybox_topbar_right_btn).performClick();
		AppRunner.chooseItem(0);
		enter(name);
	}

	/** C1 with C3: an empty disk says so; a new folder lists, opens (empty), and back leads up again. */
	@Test
	public void browseAndCreateFolders() {
		MainMyBoxActivity disk = myDisk();
		assertTrue(AppRunner.texts(disk).contains("该目录没有任何文件或文件夹"));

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
		assertEquals(-1, folder.getIntValue("parent_id"));

		ListView list = disk.findViewById(R.id.act_mybox_lv);
		list.performItemClick(null, 1, 1);
		loaded(disk);
		assertTrue(AppRunner.texts(disk).contains("该目录没有任何文件或文件夹"));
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
		new Random(7).nextBytes(bytes);
		File file = new File(dir, "report.pdf");
		Files.write(file.toPath(), bytes);
		file.deleteOnExit();
		File big = new File(dir, "video.mp4");
		try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
			raf.setLength(600L * 1024 * 1024);
		}
		big.deleteOnExit();
		MainMyBoxActivity disk = myDisk();

		disk.findViewById(R.id.act_mybox_topbar_left_btn).performClick();
		AppRunner.chooseItem(1);
		Activity picker = AppRunner.picker(disk, 3000);
		assertTrue(picker instanceof ChooseSdcardFileCommonActivity);
		ListView files = picker.findViewById(R.id.act_choosefolder_lv);
		picker.findViewById(R.id.act_choosefolder_submit_btn).performClick();
		assertEquals("请至少选择一个文件", ShadowToast.getTextOfLatestToast());
		files.performItemClick(null, rowOf(picker, dir.getName()), 0);
		files.performItemClick(null, rowOf(picker, "report"), 0);
		picker.findViewById(R.id.act_choosefolder_submit_btn).performClick();
		assertTrue(picker.isFinishing());
		AppRunner.answer(disk, picker);
		assertEquals("文件已添加到传输管理", ShadowToast.getTextOfLatestToast());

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
		assertEquals(null, record("files", "video"));
	}

	/** Puts a file into my disk the way the app's uploads do (FcommonApi, TaskManager), and waits for the server. */
	static JSONObject upload(String name, byte[] bytes, String parent) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		Files.write(file.toPath(), bytes);
		new FcommonApi().uploadFile("-1", name, parent, 1, null, file.getPath(), "");
		String base = name.substring(0, name.lastIndexOf('.'));
		AppRunner.settle(() -> record("files", base) != null && record("files", base).getIntValue("upload_state") == 1
				&& AppContextData.getInstance().getTaskManagerInstance().getUploadList().isEmpty(), 15000);
		return record("files", base);
	}

	/** Opens a row's option bar and taps one of its buttons. */
	static void option(Activity screen, int listId, String name, int button) {
		ListView list = screen.findViewById(listId);
		AppRunner.row(list, name).findViewById(R.id.act_mybox_list_item_more).performClick();
		AppRunner.row(list, name).findViewById(button).performClick();
		shadowOf(getMainLooper()).idle();
	}

	static void refresh(MainMyBoxActivity disk) {
		disk.findViewById(R.id.act_mybox_topbar_right_btn).performClick();
		AppRunner.chooseItem("刷新");
		loaded(disk);
	}

	/** C4: rename a file, cut it into a folder and paste, refuse pasting a folder into itself, delete. */
	@Test
	public void renameCutPasteAndDelete() throws Exception {
		MainMyBoxActivity disk = myDisk();
		String id = upload("plan.doc", "plan".getBytes(), "").getString("id");
		createFolder(disk, "归档");
		loaded(disk);
		refresh(disk);
		ListView list = disk.findViewById(R.id.act_mybox_lv);

		option(disk, R.id.act_mybox_lv, "plan.doc", R.id.act_mybox_list_item_option_more_btn);
		AppRunner.chooseItem("重命名");
		enter("计划");
		loaded(disk);
		assertEquals("重命名成功", ShadowToast.getTextOfLatestToast());
		assertEquals("计划", record("files", "计划").getString("name"));

		option(disk, R.id.act_mybox_lv, "计划.doc", R.id.act_mybox_list_item_option_cut_btn);
		assertEquals("剪切成功,请使用更多菜单里的粘贴功能移动文件或文件夹", ShadowToast.getTextOfLatestToast());
		list.performItemClick(AppRunner.row(list, "归档"), 1, 1);
		loaded(disk);
		disk.findViewById(R.id.act_mybox_float_paster_btn).performClick();
		loaded(disk);
		assertEquals("粘贴成功", ShadowToast.getTextOfLatestToast());
		int folder = record("folders", "归档").getIntValue("id");
		assertEquals(folder, record("files", "计划").getIntValue("folder_id"));
		refresh(disk);
		assertTrue(AppRunner.texts(disk).contains("计划.doc"));

		disk.findViewById(R.id.act_mybox_topbar_back_btn).performClick();
		loaded(disk);
		option(disk, R.id.act_mybox_lv, "归档", R.id.act_mybox_list_item_option_cut_btn);
		list.performItemClick(AppRunner.row(list, "归档"), 1, 1);
		loaded(disk);
		disk.findViewById(R.id.act_mybox_float_paster_btn).performClick();
		loaded(disk);
		assertEquals("粘贴失败,不能粘贴在自己目录下面", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, record("folders", "归档").getIntValue("parent_id"));

		option(disk, R.id.act_mybox_lv, "计划.doc", R.id.act_mybox_list_item_option_more_btn);
		AppRunner.chooseItem("删除");
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_sure_btn).performClick();
		loaded(disk);
		assertEquals(null, record("files", "计划"));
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
		AppRunner.settle(() -> AppRunner.row(people, "市场部") != null, 5000);
		View market = AppRunner.row(people, "市场部");
		people.performItemClick(market, people.getPositionForView(market), 0);
		AppRunner.settle(() -> AppRunner.row(people, "王强") != null, 5000);
		View wang = AppRunner.row(people, "王强");
		people.performItemClick(wang, people.getPositionForView(wang), 0);
		users.findViewById(R.id.act_bottombar_submit_btn).performClick();
		AppRunner.chooseItem("查看者");
		AppRunner.answer(disk, users);
		AppRunner.settle(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()), 5000);

		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		JSONObject share = records("shares").get(0);
		assertEquals(2, share.getIntValue("user_id"));
		assertEquals(3, share.getIntValue("to_user_id"));
		assertEquals(id, share.getString("obj_id"));
	}

	/** C7: the shared-with list of a file; cancel one colleague, then the rest. */
	@Test
	public void cancelAShare() throws Exception {
		MainMyBoxActivity disk = myDisk();
		String id = upload("budget.xls", "1,2,3".getBytes(), "").getString("id");
		new FcommonApi().share("share", "1,3,", id, "", 0);
		refresh(disk);

		option(disk, R.id.act_mybox_lv, "budget.xls", R.id.act_mybox_list_item_option_more_btn);
		AppRunner.chooseItem("取消分享");
		Activity cancel = AppRunner.picker(disk, 3000);
		loaded(cancel);
		ListView users = cancel.findViewById(R.id.act_shared_users_lv);
		assertTrue(AppRunner.row(users, "张伟") != null);
		AppRunner.row(users, "王强").findViewById(R.id.main_space_item_apply_btn).performClick();
		loaded(cancel);
		assertEquals(1, records("shares").size());
		assertEquals(null, AppRunner.row(users, "王强"));
		cancel.findViewById(R.id.act_commontop_topbar_right_btn).performClick();
		loaded(cancel);
		assertEquals(0, records("shares").size());
		cancel.findViewById(R.id.act_commontop_topbar_back_btn).performClick();
		AppRunner.answer(disk, cancel);
		refresh(disk);
		option(disk, R.id.act_mybox_lv, "budget.xls", R.id.act_mybox_list_item_option_more_btn);
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(3, menu.getCount()); // 重命名, 删除, 生成外链: no 取消分享 now
		assertEquals("删除", menu.getItemAtPosition(1));
	}

	/** The row of the list whose text contains name. */
	static int rowOf(Activity screen, String name) {
		ListView list = screen.findViewById(R.id.act_choosefolder_lv);
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof com.lanvolia.android.zhiku.model.BaseMyBoxBean
					&& ((com.lanvolia.android.zhiku.model.BaseMyBoxBean) item).getName().equals(name)) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}
}
