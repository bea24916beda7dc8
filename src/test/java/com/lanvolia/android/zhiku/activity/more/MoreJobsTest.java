/*
 * Robolectric tests that log in through AppRunner.mainTabs, open the More screen from the first
 * tab's popup and follow its rows: profile, avatar, signature, password, settings, discussion
 * sounds and about. Activation and intro screens are built directly. Results are checked three
 * ways: on screen (AppRunner.texts, toasts, background resource ids), in the StandIns server's
 * records (serverUser, blob, state), and in local storage (UserUtil, WifiController, CommonUtils).
 * Work the app does in the background is awaited with AppRunner.settle, which polls a condition up
 * to a time limit, and AppRunner.next returns the activity started next. moreScreen(String,
 * String) is package-visible so that LockJobsTest can reuse the login path.
 */
package com.lanvolia.android.zhiku.activity.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.AppRunner;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.ActiveAccountActivity;
import com.lanvolia.android.zhiku.activity.ActiveLawInfoActivity;
import com.lanvolia.android.zhiku.activity.ActiveSuccessActivity;
import com.lanvolia.android.zhiku.activity.AppIntroActivity;
import com.lanvolia.android.zhiku.activity.LoginActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.homepage.TweetCollectionActivity;
import com.lanvolia.android.zhiku.activity.sendtweet.TweetQueueActivity;
import com.lanvolia.android.zhiku.activity.shower.HeaderShowerActivity;
import com.lanvolia.android.zhiku.activity.transmite.manager.TransmiteManagerTabActivity;
import com.lanvolia.android.zhiku.api.DiscussionApi;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.FolderUtil;
import com.lanvolia.android.zhiku.utils.UserUtil;
import com.lanvolia.android.zhiku.utils.WifiController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import stubserver.StandIns;

/** The More screen and what hangs off it (F1-F8), from the login against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

	@Before
	public void standIns() {
		// Same server and device setup as in LockJobsTest, so each test starts from the same
		// state.
		StandIns.start();
		StandIns.reset();
		StandIns.setEndDate(1, "2099-12-31");
		AppRunner.device();
	}

	/** Opens the More screen the way a user does: the "more" popup of the first tab, fourth option. */
	private static Activity moreScreen(TabActivity tabMain) {
		tabMain.findViewById(R.id.rb01).performClick();
		// A condition that never holds just waits the full 300 ms, giving the tab's activity time
		// to become current before it is read. The same idiom is used at several points below.
		AppRunner.settle(() -> false, 300);
		tabMain.getCurrentActivity().findViewById(R.id.act_index_topbar_right_btn).performClick();
		AppRunner.popup().findViewById(R.id.option_04_ll).performClick();
		return AppRunner.next(3000);
	}

	/** Logs in and opens the More screen. */
	static Activity moreScreen(String account, String password) {
		return moreScreen(AppRunner.mainTabs(account, password));
	}

	/** The screen the app starts next, without launching it. */
	private static Class<?> started() {
		// getNextStartedActivity removes the intent it returns, so each call sees the next start.
		// No activity is created, which keeps the More screen on top while its rows are clicked
		// one after another.
		AppRunner.settle(() -> false, 200);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		try {
			// The component's class name is turned back into a Class for comparison. A name that
			// does not load becomes an IllegalStateException, failing the test.
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject serverUser(String account) {
		// StandIns.user answers with a JSON array; the first record is the one checked.
		return JSON.parseArray(StandIns.user(account)).getJSONObject(0);
	}

	private static int backgroundOf(View view) {
		// The resource id the background was inflated from, so tests compare against R.drawable
		// constants instead of bitmaps.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void moreScreenShowsTheUserAndOpensEachRow() {
		TabActivity tabMain = AppRunner.mainTabs("13800000002", "abc123");
		// The More screen shows used space from a value cached by this trip through my disk.
		tabMain.findViewById(R.id.rb02).performClick(); // my disk tells the app how much of it is used
		AppRunner.settle(() -> false, 300);
		tabMain.getCurrentActivity().findViewById(R.id.main_personalspace_mine_ll).performClick();
		AppRunner.next(3000);
		// Waits until the cached space is no longer "0/0". Without that, the More screen would
		// show no real usage.
		AppRunner.settle(() -> !"0/0".equals(new CommonUtils().getSpace()), 5000);
		Activity more = moreScreen(tabMain);

		assertTrue(more instanceof TabMainMoreActivity);
		String texts = AppRunner.texts(more);
		assertTrue(texts.contains("李娜"));
		assertTrue(texts.contains("还未填写个性签名"));
		assertTrue(texts, texts.contains("个人云盘已使用空间:0.0B/10.0G"));
		assertFalse(texts.contains("当前为试用版"));
		assertEquals(R.drawable.sex_girl, backgroundOf(more.findViewById(R.id.act_tabmain_more_top_sex_iv)));
		int[] rows = {R.id.act_tabmain_more_top_name_tv, R.id.act_tabmain_more_edit_btn,
				R.id.act_tabmain_more_top_signature_tv, R.id.act_tabmain_more_top_collection_ll,
				R.id.act_tabmain_more_top_password_ll, R.id.act_tabmain_more_top_setting_ll,
				R.id.act_tabmain_more_top_publish_ll, R.id.act_tabmain_more_top_transmission_ll,
				R.id.act_tabmain_more_top_about_ll};
		Class<?>[] screens = {PersonalInfoActivity.class, UpdateUserInfoActivity.class, UpdateSignatureActivity.class,
				TweetCollectionActivity.class, UpdatePasswordActivity.class, SettingActivity.class,
				TweetQueueActivity.class, TransmiteManagerTabActivity.class, AboutAppInfoActivity.class};
		// rows and screens are paired by index: clicking rows[i] must start screens[i].
		for (int i = 0; i < rows.length; i++) {
			more.findViewById(rows[i]).performClick();
			assertEquals(screens[i], started());
		}
		more.findViewById(R.id.act_tabmain_more_top_update_ll).performClick();
		// The server answers the update check with the no-newer-version toast.
		assertTrue(AppRunner.settle(() -> "您使用的已是最新版本".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	@Test
	public void changeTheAvatarFromAnImageAndViewIt() {
		Activity more = moreScreen("13800000002", "abc123");
		more.findViewById(R.id.act_tabmain_more_photo_iv).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.change_photo_btn).performClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choose).clickOnItem(0); // 本地相册
		// The first result request is a chooser. Answering it with a content URI triggers a crop
		// request, and answering that with a 512x512 bitmap under "data" starts the upload.
		Intent pick = shadowOf(more).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
		shadowOf(more).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(more).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap cropped = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
		shadowOf(more).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

		assertTrue(AppRunner.settle(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()), 8000));
		// The uploaded image is kept on the server under "1_2", and the user's photo field becomes
		// non-empty.
		assertNotNull(StandIns.blob("1_2"));
		String photo = serverUser("13800000002").getString("photo");
		assertTrue(photo.length() > 0);

		// Waits for the logged-in user's photo id to match the server's before viewing it.
		AppRunner.settle(() -> photo.equals(AppContextData.getInstance().getUserBeanInstance().getPhotoId()), 3000);
		more.findViewById(R.id.act_tabmain_more_photo_iv).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.view_photo_btn).performClick();
		Activity shower = AppRunner.next(3000);
		assertTrue(shower instanceof HeaderShowerActivity);
		// the big avatar is downloaded from the server and kept under its photo id
		assertTrue(AppRunner.settle(() -> new File(FolderUtil.GENERAL_ZHIKU_THUMBNAIL_PHOTO, photo).exists(), 5000));
		// The viewer sets the image as the view's background, not its src, so that is what is
		// checked.
		assertTrue(shower.findViewById(R.id.header_show_iv).getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void viewMyProfile() {
		Activity more = moreScreen("13800000002", "abc123");
		more.findViewById(R.id.act_tabmain_more_top_name_tv).performClick();
		Activity info = AppRunner.next(3000);

		assertTrue(info instanceof PersonalInfoActivity);
		// Profile fields arrive asynchronously, so the test waits for the mail text before
		// checking everything else at once.
		AppRunner.settle(() -> AppRunner.texts(info).contains("lina@yunqi.example"), 5000);
		String texts = AppRunner.texts(info);
		assertTrue(texts, texts.contains("李娜"));
		assertTrue(texts.contains("总经办"));
		assertTrue(texts.contains("总经理"));
		assertTrue(texts.contains("13800000002"));
		assertTrue(texts.contains("010-88880002"));
		assertTrue(texts.contains("工作电话："));
		assertTrue(texts.contains("lina@home.example"));
		assertTrue(texts.contains("A区3排"));
		assertEquals(R.drawable.sex_girl, backgroundOf(info.findViewById(R.id.act_personalinfo_top_sex_iv)));
	}

	/** Picking 男 and saving shows a man everywhere else: the edit screen reads and writes the flag as the rest do. */
	@Test
	public void editMyProfile() {
		Activity more = moreScreen("13800000002", "abc123");
		more.findViewById(R.id.act_tabmain_more_edit_btn).performClick();
		Activity edit = AppRunner.next(3000);
		// A filled mail field shows the form has loaded. The female button is styled as selected,
		// matching the sex_girl icon on the More screen.
		AppRunner.settle(() -> ((TextView) edit.findViewById(R.id.act_update_user_info_mail_et)).length() > 0, 5000);
		assertEquals(R.drawable.check_style01_focused, backgroundOf(edit.findViewById(R.id.act_update_user_info_sex_female_btn)));

		edit.findViewById(R.id.act_update_user_info_sex_male_btn).performClick();
		type(edit, R.id.act_update_user_info_title_et, "副总经理");
		type(edit, R.id.act_update_user_info_addr_et, "北京市海淀区1号");
		// The work phone is the first row of the other-phones list; its text field is edited in
		// place.
		View workPhone = ((ViewGroup) edit.findViewById(R.id.act_personalinfo_mid_otherphone_ll)).getChildAt(0);
		((EditText) workPhone.findViewById(R.id.act_update_user_info_other_et)).setText("010-88885678");
		edit.findViewById(R.id.tabact_main_topbar_submit_btn).performClick();

		assertTrue(AppRunner.settle(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		JSONObject user = serverUser("13800000002");
		// After the male button is picked, the server stores sex as 1.
		assertEquals(1, user.getIntValue("sex"));
		assertEquals("副总经理", user.getString("title"));
		assertEquals("北京市海淀区1号", user.getString("address"));
		assertEquals("010-88885678", user.getJSONArray("others").getJSONObject(0).getString("value"));
		AppRunner.settle(edit::isFinishing, 2000);
		// Resuming makes the More screen read the user again, so its icon switches to sex_boy.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(more); // back on the More screen
		assertEquals(R.drawable.sex_boy, backgroundOf(more.findViewById(R.id.act_tabmain_more_top_sex_iv)));
	}

	@Test
	public void profileNeedsMailAndMobile() {
		Activity more = moreScreen("13800000002", "abc123");
		more.findViewById(R.id.act_tabmain_more_edit_btn).performClick();
		Activity edit = AppRunner.next(3000);
		AppRunner.settle(() -> ((TextView) edit.findViewById(R.id.act_update_user_info_mail_et)).length() > 0, 5000);

		// A single space is reported as an empty mail address.
		type(edit, R.id.act_update_user_info_mail_et, " ");
		edit.findViewById(R.id.tabact_main_topbar_submit_btn).performClick();
		assertEquals("邮箱地址不能为空", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.act_update_user_info_mail_et, "lina@yunqi.example");
		// The mail is restored first so that the mobile number check is the one that fires next.
		type(edit, R.id.act_update_user_info_mobilephone_et, "");
		edit.findViewById(R.id.tabact_main_topbar_submit_btn).performClick();
		assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
		// A rejected form stays open.
		assertFalse(edit.isFinishing());
	}

	@Test
	public void editMySignature() {
		Activity more = moreScreen("13800000002", "abc123");
		more.findViewById(R.id.act_tabmain_more_top_signature_tv).performClick();
		Activity sign = AppRunner.next(3000);
		assertTrue(sign instanceof UpdateSignatureActivity);
		assertEquals("50", ((TextView) sign.findViewById(R.id.act_update_maxsize_tv)).getText().toString());

		type(sign, R.id.act_update_signature_et, "天天向上");
		// The counter shows characters left: 50 minus the 4 typed gives 46.
		assertEquals("46", ((TextView) sign.findViewById(R.id.act_update_maxsize_tv)).getText().toString());
		sign.findViewById(R.id.act_commont_top_right_btn).performClick();

		assertTrue(AppRunner.settle(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals("天天向上", serverUser("13800000002").getString("signature"));
		// The signature only shows on the More screen once it is resumed.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(more); // back on the More screen
		assertTrue(AppRunner.texts(more).contains("天天向上"));
	}

	@Test
	public void changeMyPasswordAndLogInWithIt() {
		Activity more = moreScreen("13800000002", "abc123");
		more.findViewById(R.id.act_tabmain_more_top_password_ll).performClick();
		Activity pwd = AppRunner.next(3000);
		type(pwd, R.id.act_update_pwd_old_password_et, "abc123");
		type(pwd, R.id.act_update_pwd_new_password_et, "new456");
		type(pwd, R.id.act_update_pwd_sure_password_et, "new456");
		pwd.findViewById(R.id.act_commont_top_right_btn).performClick();

		assertTrue(AppRunner.settle(() -> "修改密码成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals("new456", serverUser("13800000002").getString("password"));

		AppRunner.settle(pwd::isFinishing, 2000);
		// Log out: the exit row opens a popup, option 1 asks for confirmation, and confirming
		// returns to login.
		more.findViewById(R.id.act_tabmain_more_top_exit_ll).performClick();
		AppRunner.popup().findViewById(R.id.option_01_ll).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_sure_btn).performClick();
		Activity login = AppRunner.next(8000);
		assertTrue(login instanceof LoginActivity);
		assertTrue(AppRunner.login(login, "13800000002", "new456") instanceof TabMainActivity);
	}

	@Test
	public void passwordChecks() {
		Activity more = moreScreen("13800000002", "abc123");
		more.findViewById(R.id.act_tabmain_more_top_password_ll).performClick();
		Activity pwd = AppRunner.next(3000);
		// Each row holds the old password, the new one, the confirmation, and the toast expected.
		// In order, the rows cover a wrong old password, a mismatched confirmation, a digits-only
		// new password and empty fields.
		String[][] tries = {{"abc124", "new456", "new456", "原密码不正确"},
				{"abc123", "new456", "new457", "两次输入的新密码不一样"},
				{"abc123", "123456", "123456", "6-12位，同时包含数字、字母或特殊字符(空格除外)，字母区分大小写"},
				{"abc123", "", "", "信息输入不能为空"}};
		for (String[] t : tries) {
			type(pwd, R.id.act_update_pwd_old_password_et, t[0]);
			type(pwd, R.id.act_update_pwd_new_password_et, t[1]);
			type(pwd, R.id.act_update_pwd_sure_password_et, t[2]);
			pwd.findViewById(R.id.act_commont_top_right_btn).performClick();
			assertEquals(t[3], ShadowToast.getTextOfLatestToast());
		}
		// None of the rejected tries reached the server.
		assertEquals("abc123", serverUser("13800000002").getString("password"));
	}

	@Test
	public void settingsClearFilesAndKeepTheSwitches() throws Exception {
		Activity more = moreScreen("13800000002", "abc123");
		// Two 2048-byte files: one in the thumbnail folder that clearing the cache removes, and
		// one under the download path that clearing downloads removes.
		File thumb = new File(FolderUtil.GENERAL_ZHIKU_THUMBNAIL_PHOTO, "1_99.png_zk");
		File downloaded = new File(FolderUtil.GENERAL_ZHIKU_PATH + "2/files/", "报告.doc");
		for (File f : new File[] {thumb, downloaded}) {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), new byte[2048]);
		}
		more.findViewById(R.id.act_tabmain_more_top_setting_ll).performClick();
		Activity setting = AppRunner.next(3000);
		assertTrue(setting instanceof SettingActivity);
		// With 2 KB on disk, the size label ends in KB.
		assertTrue(((TextView) setting.findViewById(R.id.act_setting_clear_file_tv)).getText().toString().endsWith("KB)"));

		// a cancelled clear keeps the drafts; a confirmed one clears them with the cache
		new UserUtil().saveInfoDraftTmpInfo(java.util.Collections.singletonMap("9", "未发完的话"));
		setting.findViewById(R.id.act_setting_clear_cache).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_cancel_btn).performClick();
		// A cancelled clear keeps the draft.
		assertEquals("未发完的话", new UserUtil().getInfoDraftTmp().get("9"));
		setting.findViewById(R.id.act_setting_clear_cache).performClick();
		assertTrue(AppRunner.texts(setting).contains("清除缓存"));
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_sure_btn).performClick();
		assertTrue(AppRunner.settle(() -> "清除成功".equals(ShadowToast.getTextOfLatestToast()), 3000));
		assertFalse(thumb.exists());
		assertTrue(new UserUtil().getInfoDraftTmp().isEmpty());
		setting.findViewById(R.id.act_setting_clear_download_file).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_sure_btn).performClick();
		// The size label is read after the file is gone, when it has been recomputed to "(0.0B)".
		AppRunner.settle(() -> !downloaded.exists(), 3000);
		assertEquals("(0.0B)", ((TextView) setting.findViewById(R.id.act_setting_clear_file_tv)).getText().toString());
		assertFalse(downloaded.exists());
		setting.findViewById(R.id.act_setting_clear_download_file).performClick();
		// Clearing an empty folder only shows a toast.
		assertEquals("文件夹信息为空，不需要清除", ShadowToast.getTextOfLatestToast());

		setting.findViewById(R.id.act_setting_open_down_photo_lock_sbtn).performClick();
		assertTrue(new WifiController().getLock());
		setting.findViewById(R.id.act_setting_big_file_alert_rl).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.choose_alert_download_big_file_5_tr).performClick();
		assertEquals("5M", ((TextView) setting.findViewById(R.id.act_setting_big_file_alert_size_tv)).getText().toString());
		// 5M is stored in bytes: 5 × 1024 × 1024 = 5242880.
		assertEquals(5242880L, new WifiController().getAlertSize());
		setting.findViewById(R.id.act_setting_open_down_call_btn).performClick();
		assertFalse(new CommonUtils().getCallPhoneAlert());
		assertTrue(setting.findViewById(R.id.act_setting_talk_sound_rl).isShown());
		setting.findViewById(R.id.act_setting_open_msg_sound_btn).performClick();
		assertFalse(new UserUtil().isSoundOpen());
		// Turning message sound off hides the per-discussion sound row.
		assertFalse(setting.findViewById(R.id.act_setting_talk_sound_rl).isShown());
	}

	@Test
	public void muteOneDiscussion() {
		Activity more = moreScreen("13800000002", "abc123");
		// Creates a discussion on the server; its id is then read from the server state.
		assertEquals("success", new DiscussionApi().sendDiscussionChat("-1", "周会", "", "", "", "", "-1", "3", "", 0));
		String id = JSON.parseObject(StandIns.state()).getJSONArray("discussions").getJSONObject(0).getString("id");
		more.findViewById(R.id.act_tabmain_more_top_setting_ll).performClick();
		AppRunner.next(3000).findViewById(R.id.act_setting_talk_sound_rl).performClick();
		Activity sound = AppRunner.next(3000);
		assertTrue(sound instanceof TalkSoundSettingActivity);
		ListView list = sound.findViewById(R.id.act_talksoundlist_all_mlv);
		AppRunner.settle(() -> AppRunner.texts(sound).contains("周会(普通)"), 5000);

		list.getChildAt(1).findViewById(R.id.talk_sound_item_btn).performClick(); // the row after the list's header
		AppRunner.settle(() -> false, 200);
		// The muted row's button switches to the lockscreen_close_btn background.
		assertEquals(R.drawable.lockscreen_close_btn, backgroundOf(list.getChildAt(1).findViewById(R.id.talk_sound_item_btn)));
		sound.findViewById(R.id.tabact_main_topbar_back_btn).performClick();
		assertTrue(sound.isFinishing());
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(sound); // the system ends the closed screen
		// The closed ids are checked only after the destroy.
		assertTrue(new UserUtil().getTalkClosedIdsTmp().containsKey(id));
	}

	@Test
	public void aboutShowsTheVersionAndTheDownloadCode() {
		Activity more = moreScreen("13800000002", "abc123");
		more.findViewById(R.id.act_tabmain_more_top_about_ll).performClick();
		Activity about = AppRunner.next(3000);
		String texts = AppRunner.texts(about);
		assertTrue(texts, texts.contains("V1.0"));
		// The year comes from the clock, so the check stays correct in any year.
		assertTrue(texts.contains(Calendar.getInstance().get(Calendar.YEAR) + "  All Rights Reserved"));

		about.findViewById(R.id.act_aboutappinfo_checknew_rl).performClick();
		assertTrue(AppRunner.settle(() -> "您使用的已是最新版本".equals(ShadowToast.getTextOfLatestToast()), 5000));
		about.findViewById(R.id.act_aboutappinfo_codedownload_rl).performClick();
		Activity code = AppRunner.next(3000);
		assertTrue(code instanceof CodeDownloadActivity);
		ImageView qr = code.findViewById(R.id.act_aboutapp_androidcode_iv);
		// The QR code image is set asynchronously, so the test waits for a drawable.
		assertTrue(AppRunner.settle(() -> qr.getDrawable() != null, 5000));
	}

	/** Nothing in the app starts the activation screens, so the form is opened directly. */
	@Test
	public void activateAnAccount() {
		Activity active = Robolectric.buildActivity(ActiveAccountActivity.class).setup().get();
		active.findViewById(R.id.act_active_account_lawinfo_tv).performClick();
		Activity law = AppRunner.next(3000);
		assertTrue(law instanceof ActiveLawInfoActivity);
		assertTrue(AppRunner.texts(law).contains("勾选同意并激活帐号"));

		((TextView) active.findViewById(R.id.act_active_account_company_et)).setText("云启科技有限公司");
		type(active, R.id.act_active_account_phone_et, "13800000003");
		type(active, R.id.act_active_account_mail_et, "wq@yunqi.example");
		type(active, R.id.act_active_account_cerifynum_et, "YQ2024");
		active.findViewById(R.id.act_active_account_btn).performClick();

		Activity success = AppRunner.next(5000);
		assertTrue(success instanceof ActiveSuccessActivity);
		assertTrue(AppRunner.texts(success).contains("wq@yunqi.example"));
		// The server record for the new phone number is marked active and holds the mail typed in.
		JSONObject user = serverUser("13800000003");
		assertTrue(user.getBooleanValue("active"));
		assertEquals("wq@yunqi.example", user.getString("email"));
		success.findViewById(R.id.act_active_success_submit_btn).performClick();
		assertTrue(AppRunner.next(3000) instanceof LoginActivity);
	}

	@Test
	public void activationNeedsEveryField() {
		Activity active = Robolectric.buildActivity(ActiveAccountActivity.class).setup().get();
		String[] messages = {"公司名称不能为空", "手机号码不能为空", "邮箱不能为空", "认证号码不能为空"};
		int[] fields = {R.id.act_active_account_company_et, R.id.act_active_account_phone_et,
				R.id.act_active_account_mail_et, R.id.act_active_account_cerifynum_et};
		// Each pass clicks, checks the toast for the first empty field, then fills that field. The
		// four checks therefore fire in order: company, phone, mail, code.
		for (int i = 0; i < fields.length; i++) {
			active.findViewById(R.id.act_active_account_btn).performClick();
			assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
			((TextView) active.findViewById(fields[i])).setText("x");
		}
		active.findViewById(R.id.act_active_account_btn).performClick();
		// With every field filled with "x", the request reaches the server, which rejects the
		// unknown company; the form stays open.
		assertTrue(AppRunner.settle(() -> "公司不存在".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertFalse(active.isFinishing());
	}

	/** Nothing in the app starts the intro pages either; their last page leads to the main tabs. */
	@Test
	public void introPagesLeadToTheMainTabs() {
		// Logs in before the intro screen is built.
		moreScreen("13800000002", "abc123");
		Activity intro = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
		ViewPager pager = intro.findViewById(R.id.act_appintro_vpager);
		assertEquals(2, pager.getAdapter().getCount());
		assertTrue(AppRunner.texts(intro).contains("表情聊天"));

		pager.setCurrentItem(1);
		AppRunner.settle(() -> false, 300);
		View last = null;
		// The pager also holds neighbouring pages, so the last page is found as the child whose
		// button is visible.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).findViewById(R.id.act_appintro_item_btn).getVisibility() == View.VISIBLE) {
				last = pager.getChildAt(i);
			}
		}
		assertTrue(((TextView) last.findViewById(R.id.act_appintro_item_top_tv)).getText().toString().equals("手势密码"));
		((CheckBox) last.findViewById(R.id.act_appintro_item_cb)).setChecked(true);
		last.findViewById(R.id.act_appintro_item_btn).performClick();

		assertEquals(TabMainActivity.class, started());
		assertTrue(intro.isFinishing());
		// Going on with the checkbox ticked turns the intro off in the stored settings.
		assertFalse(new CommonUtils().isShowAppIntro());
	}
}
