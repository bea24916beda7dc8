/*
 * Checks that a phone with an older build is offered the server's newer version on the main tabs,
 * and that accepting the offer downloads the package byte for byte. Before each test StandIns is
 * started and reset and AppRunner prepares the device. The test then lowers the installed version
 * code, logs in and waits for the offer dialog. It reads the dialog's texts, taps its confirm
 * button and polls the cache file until it reaches the expected size.
 */
package com.lanvolia.android.zhiku.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TabActivity;

import com.lanvolia.android.zhiku.AppRunner;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.dialog.HyNewAppInfoDialog;
import com.lanvolia.android.zhiku.threads.DownApkTask;
import com.lanvolia.android.zhiku.utils.FolderUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import stubserver.StandIns;

/**
 * The check for a new version of the app (A11), against the stand-in server's version on offer. The same version
 * ("您使用的已是最新版本" from More and About) is checked in more/MoreJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckJobsTest {

	@Before
	public void standIns() {
		StandIns.start();
		StandIns.reset();
		StandIns.setEndDate(1, "2099-12-31");
		AppRunner.device();
	}

	/** An older build on the phone: the info tab offers the new version by itself, and downloads it. */
	@Test
	public void aNewerVersionIsOfferedAndDownloaded() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// Version code 0 makes the installed build older than the version on offer, so the offer
		// appears after login without any tap.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).versionCode = 0;
		AppRunner.mainTabs("13800000002", "abc123");

		// The offer is raised by background work after login, so the test polls for up to 5000 ms
		// until the latest dialog is the offer dialog.
		assertTrue(AppRunner.settle(() -> ShadowDialog.getLatestDialog() instanceof HyNewAppInfoDialog, 5000));
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		String texts = texts(offer.findViewById(R.id.app_info_dialog_version_tv).getRootView());
		assertTrue(texts, texts.contains("知库1.0 for Android"));
		assertTrue(texts, texts.contains("消息、云盘和空间;应用中心"));
		assertTrue(texts, texts.contains("安装包大小:300.0KB"));

		offer.findViewById(R.id.warning_dialog_sure_btn).performClick();
		File apk = new File(FolderUtil.GENERAL_ZHIKU_CACHE + DownApkTask.apkName);
		// 307200 bytes is 300 × 1024, which is the 300.0KB the dialog states; the test polls for
		// up to 10 s until the file reaches that length.
		assertTrue(AppRunner.settle(() -> apk.length() == 307200, 10000));
		assertArrayEquals(StandIns.blob("apk_software"), Files.readAllBytes(apk.toPath()));
	}

	/**
	 * Gathers the text of every TextView under v, depth first and one per line, so an assertion
	 * can search the whole dialog at once.
	 */
	private static String texts(android.view.View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof android.widget.TextView) sb.append(((android.widget.TextView) v).getText()).append('\n');
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
