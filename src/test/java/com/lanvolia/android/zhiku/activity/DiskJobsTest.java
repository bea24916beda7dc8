package com.lanvolia.android.zhiku.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanvolia.android.zhiku.AppRunner;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.common.ChooseSdcardFileCommonActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
