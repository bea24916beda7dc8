/*
 * Robolectric tests that drive the app centre from the first screen: log in as user 2, open tab
 * C's module grid, then the app centre, its detail, screenshot, search and transfer screens. After
 * each step they check both the screen and the server's recorded state. StandIns.state() gives
 * that state as JSON (tokens, applies, apps) and StandIns.blob() gives stored bytes. The private
 * helpers find rows by their exact text, scrolling when needed. lists() returns the centre's two
 * app lists in view-tree order: index 0 is my apps and index 1 is the market.
 */
package com.lanvolia.android.zhiku.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.AppRunner;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.appcenter.AppDetailActivity;
import com.lanvolia.android.zhiku.activity.appcenter.AppDetailPicShowActivity;
import com.lanvolia.android.zhiku.activity.appcenter.AppSearchActivity;
import com.lanvolia.android.zhiku.activity.appcenter.MainAppCenterActivity;
import com.lanvolia.android.zhiku.activity.appcenter.WebViewAppActivity;
import com.lanvolia.android.zhiku.utils.FolderUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StandIns;

/** The app centre (D20-D23), from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AppCenterJobsTest {

	/**
	 * start() and then reset() give every test the same seeded data. setEndDate keeps company 1
	 * within its term; DiskJobsTest shows that a past end date makes the server refuse uploads.
	 */
	@Before
	public void standIns() {
		StandIns.start();
		StandIns.reset();
		StandIns.setEndDate(1, "2099-12-31");
		AppRunner.device();
	}

	/** 李娜 (user 2) logs in and opens tab C, the module grid; it shows the admin-set apps. */
	private Activity tabC() {
		// AppRunner.next(6000) waits up to six seconds for the screen the start screen opens next,
		// and the login happens on that screen.
		Robolectric.buildActivity(LoadAppActivity.class).setup();
		TabActivity tabMain = (TabActivity) AppRunner.login(AppRunner.next(6000), "13800000002", "abc123");
		AppRunner.skipGuide(tabMain);
		// rb03 is tab C's radio button. getCurrentActivity then returns the activity hosted in
		// that tab.
		tabMain.findViewById(R.id.rb03).performClick();
		Activity tab = tabMain.getCurrentActivity();
		// Waiting for an app set by the administrator shows the grid has loaded from the server
		// before any test touches it.
		assertNotNull(row(tab.findViewById(R.id.tabmain_app_xlv), "移动报表", 5000));
		return tab;
	}

	/** tab C → "应用中心"; its first tab lists my apps */
	private MainAppCenterActivity appCentre(Activity tabC) {
		// The click goes to the row's item_01_ll child, which is the view that opens the app, not
		// to the row itself.
		row(tabC.findViewById(R.id.tabmain_app_xlv), "应用中心", 0).findViewById(R.id.item_01_ll).performClick();
		MainAppCenterActivity centre = (MainAppCenterActivity) AppRunner.next(3000);
		// This row only shows once my apps has loaded, so later steps can rely on list 0 being
		// filled.
		assertNotNull(row(lists(centre).get(0), "会议室预订", 5000));
		return centre;
	}

	/** the app lists of the two tabs: my apps, the market */
	private static List<ListView> lists(Activity centre) {
		// The walk covers only views already in the tree, so a list's page must exist before its
		// index is valid. marketApplyAddAndRemove opens the market tab before it takes index 1.
		List<ListView> out = new ArrayList<>();
		collect(centre.findViewById(R.id.viewpager), out);
		return out;
	}

	private static void collect(View v, List<ListView> out) {
		// Matches by id and keeps descending, so nested lists with the same id are also collected,
		// in depth-first order.
		if (v.getId() == R.id.applist_mlv) out.add((ListView) v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
		}
	}

	/** the row of a list that holds the text, scrolled into view, waiting up to ms for it */
	private static View row(ListView list, String text, long ms) {
		// A one-slot array lets the lambda hand the found row back, because a lambda cannot assign
		// a local variable.
		View[] found = new View[1];
		AppRunner.settle(() -> {
			found[0] = shownRow(list, text);
			if (found[0] == null && list.getCount() > 0) {
				// Each poll that misses scrolls one screen further and wraps to the top at the
				// end. For example, with 10 rows and rows 0-4 visible it selects 5. With row 9
				// last visible, 9 + 1 < 10 is false, so it selects 0. Repeated polls cycle through
				// the whole list until the text appears or time runs out.
				list.setSelection(list.getLastVisiblePosition() + 1 < list.getCount() ? list.getLastVisiblePosition() + 1 : 0);
			}
			return found[0] != null;
		}, Math.max(ms, 1000));
		return found[0];
	}

	/** whether any row of the list holds the text, shown or not */
	private static boolean listed(ListView list, String text) {
		// Builds each adapter row afresh with no convert view, so rows that are scrolled off
		// screen count too, unlike shownRow.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (has(list.getAdapter().getView(i, null, list), text)) return true;
		}
		return false;
	}

	private static View shownRow(ListView list, String text) {
		// Looks only at the list's attached children, which are the rows currently laid out.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (has(list.getChildAt(i), text)) return list.getChildAt(i);
		}
		return null;
	}

	private static boolean has(View v, String text) {
		// The whole text must be equal, so a text that merely contains the search string does not
		// match. Child views are searched depth first.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (has(((ViewGroup) v).getChildAt(i), text)) return true;
		}
		return false;
	}

	private static void longPress(ListView list, View row) {
		// Calls the list's long-click listener directly, passing the position as the id.
		// DiskJobsTest's version passes the adapter's item id instead.
		int pos = list.getPositionForView(row);
		list.getOnItemLongClickListener().onItemLongClick(list, row, pos, pos);
	}

	private static void tap(ListView list, View row) {
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, pos);
	}

	/** taps the entry of the QuickAction popup shown last */
	private static void popupItem(String title) {
		// AppRunner.popup() returns the popup shown last. Its tracks group holds one child view
		// per action.
		ViewGroup tracks = AppRunner.popup().findViewById(R.id.tracks);
		for (int i = 0; i < tracks.getChildCount(); i++) {
			View item = tracks.getChildAt(i);
			if (((TextView) item.findViewById(R.id.title)).getText().toString().equals(title)) {
				item.performClick();
				return;
			}
		}
		// Reached only when no entry's title matches exactly.
		throw new AssertionError("no popup item " + title);
	}

	/** the next screen the app asks the system for, outside the app (another app, the installer) */
	private static Intent nextIntent(long ms) {
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns from the recorded queue, so each
		// call sees a later start. The method returns null if nothing starts within ms.
		AppRunner.settle(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, ms);
		return started[0];
	}

	private static void sure() {
		// Confirms the latest warning dialog. Callers use it after actions that ask for
		// confirmation first.
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_sure_btn).performClick();
	}

	private static String option(Activity detail) {
		// The label of the detail header's single action button tells which state the app is in;
		// the tests compare it with 下载, 进入, 我想要, 启用 and 安装.
		return ((TextView) detail.findViewById(R.id.appdetail_top_info_option_btn)).getText().toString();
	}

	/** the detail screen once its app has loaded */
	private static Activity detail(String name) {
		// The detail screen must be the next activity within three seconds. The title check then
		// waits until the named app's data is filled in, which identifies the detail as belonging
		// to the right app.
		Activity detail = AppRunner.next(3000);
		assertTrue(detail instanceof AppDetailActivity);
		assertTrue(AppRunner.settle(() -> AppRunner.texts(detail).contains("  " + name + "\n"), 5000));
		return detail;
	}

	private static JSONObject app(int id) {
		// Parses the whole server state on every call and returns the entry of the apps array with
		// that id, or null.
		for (Object a : JSON.parseObject(StandIns.state()).getJSONArray("apps")) {
			if (((JSONObject) a).getIntValue("id") == id) return (JSONObject) a;
		}
		return null;
	}

	@Test
	public void openAnAppFromTheGrid() {
		Activity tab = tabC();
		ListView grid = tab.findViewById(R.id.tabmain_app_xlv);

		// a web app: a token from the server, then the app's address with it
		row(grid, "移动报表", 0).findViewById(R.id.item_01_ll).performClick();
		Activity web = AppRunner.next(5000);
		assertTrue(web instanceof WebViewAppActivity);
		JSONArray tokens = JSON.parseObject(StandIns.state()).getJSONArray("app_tokens");
		// Exactly one token exists, which means this single open issued one token, for user 2 and
		// the report app's client id.
		assertEquals(1, tokens.size());
		assertEquals(2, tokens.getJSONObject(0).getIntValue("user_id"));
		assertEquals("yq_report", tokens.getJSONObject(0).getString("client_id"));
		// The loaded address is the app's address with the new token's code appended as the
		// token_code query parameter.
		assertEquals("http://apps.cloudapp.example/report/?token_code=" + tokens.getJSONObject(0).getString("code"),
				shadowOf((WebView) web.findViewById(R.id.appcenter_webview)).getLastLoadedUrl());
		assertTrue(AppRunner.texts(web).contains("  移动报表\n"));

		// a native app that is not installed on the phone: its detail, to download it
		row(grid, "考勤打卡", 0).findViewById(R.id.item_01_ll).performClick();
		Activity detail = detail("考勤打卡");
		assertEquals("下载", option(detail));
	}

	@Test
	public void myAppsDetailPinAndUnpin() {
		Activity tab = tabC();
		ListView grid = tab.findViewById(R.id.tabmain_app_xlv);
		MainAppCenterActivity centre = appCentre(tab);
		ListView mine = lists(centre).get(0);
		// The adapter count includes a header and a footer, so 5 entries mean 3 apps.
		assertEquals(3, mine.getAdapter().getCount() - 2); // header and footer
		assertNotNull(row(mine, "移动报表", 0));
		assertNotNull(row(mine, "考勤打卡", 0));

		// Long-pressing a row of my apps opens the QuickAction popup that popupItem chooses from.
		longPress(mine, row(mine, "会议室预订", 0));
		popupItem("查看详情");
		Activity detail = detail("会议室预订");
		assertEquals("进入", option(detail));
		assertTrue(AppRunner.texts(detail).contains("查看会议室空闲并预订"));

		// pin to tab C
		assertFalse(listed(grid, "会议室预订"));
		longPress(mine, row(mine, "会议室预订", 0));
		popupItem("添加快捷方式");
		sure();
		// Pinning needs the confirmation dialog. The grid then gains the row, allowing up to three
		// seconds for it to appear.
		assertNotNull(row(grid, "会议室预订", 3000));

		// unpin
		longPress(mine, row(mine, "会议室预订", 0));
		popupItem("删除快捷方式");
		sure();
		// listed() searches every row, so this waits until the app has left the grid entirely, not
		// just scrolled out of view.
		assertTrue(AppRunner.settle(() -> !listed(grid, "会议室预订"), 3000));

		// an app the administrator set stays
		longPress(mine, row(mine, "移动报表", 0));
		popupItem("删除快捷方式");
		sure();
		// An app set by the administrator cannot be unpinned: a toast refuses the request and the
		// row stays in the grid.
		assertEquals("管理员设置的应用不能删除，如有疑问，请联系管理员", ShadowToast.getTextOfLatestToast());
		assertNotNull(row(grid, "移动报表", 0));
	}

	@Test
	public void marketApplyAddAndRemove() {
		MainAppCenterActivity centre = appCentre(tabC());
		// Child 1 of the tab widget is the market tab. Its tabsImage marker is checked before the
		// tab is opened.
		View marketTab = ((ViewGroup) centre.findViewById(android.R.id.tabs)).getChildAt(1);
		// an app added to the company in the last three days marks the market
		assertEquals(View.VISIBLE, marketTab.findViewById(R.id.tabsImage).getVisibility());
		marketTab.performClick();
		ListView market = lists(centre).get(1);
		// The market list only exists in the tree after its tab has been opened, so
		// lists(centre).get(1) comes after the click.
		assertNotNull(row(market, "知识问答", 5000));
		// Header and footer excluded, the market lists 5 apps.
		assertEquals(5, market.getAdapter().getCount() - 2);

		// apply for an app the administrator has to approve
		tap(market, row(market, "差旅报销", 0));
		Activity detail = detail("差旅报销");
		// 我想要 is the label for an app that needs approval. Pressing it records an apply on the
		// server instead of adding the app.
		assertEquals("我想要", option(detail));
		detail.findViewById(R.id.appdetail_top_info_option_btn).performClick();
		assertTrue(AppRunner.settle(() -> AppRunner.texts(detail).contains("已向管理员申请使用差旅报销，请等待审批"), 5000));
		JSONArray applies = JSON.parseObject(StandIns.state()).getJSONArray("app_applies");
		// One apply record for app 4 by user 2.
		assertEquals(1, applies.size());
		assertEquals(4, applies.getJSONObject(0).getIntValue("app_id"));
		assertEquals(2, applies.getJSONObject(0).getIntValue("user_id"));

		// add an open app to my apps, and use it now
		tap(market, row(market, "知识问答", 0));
		Activity wiki = detail("知识问答");
		// 启用 marks an open app. Enabling it asks whether to use it now, and confirming starts the
		// web app.
		assertEquals("启用", option(wiki));
		wiki.findViewById(R.id.appdetail_top_info_option_btn).performClick();
		assertTrue(AppRunner.texts(wiki).contains("立即进入使用"));
		sure();
		assertTrue(AppRunner.next(5000) instanceof WebViewAppActivity);
		// App 5's on array holds the ids of the users who enabled it, so user 2 appears there.
		assertTrue(app(5).getJSONArray("on").contains(2));
		assertEquals("进入", option(wiki));
		// getData4Show(0) is the data behind my apps. The centre shows the new app without a
		// reload.
		assertTrue(centre.getData4Show(0).stream().anyMatch(a -> a.getName().equals("知识问答")));

		// remove it again
		View remove = wiki.findViewById(R.id.appdetail_options_remove_btn);
		// The remove button exists only for an enabled app, so it must be shown before it is
		// pressed.
		assertTrue(remove.isShown());
		remove.performClick();
		sure();
		// After removal the label returns to 启用, user 2 leaves the on array, and my apps drops the
		// app.
		assertTrue(AppRunner.settle(() -> option(wiki).equals("启用"), 5000));
		assertFalse(app(5).getJSONArray("on").contains(2));
		assertFalse(centre.getData4Show(0).stream().anyMatch(a -> a.getName().equals("知识问答")));
	}

	@Test
	public void detailShowsScreenshotsAndDownloadsThePackage() throws Exception {
		Activity tab = tabC();
		row(tab.findViewById(R.id.tabmain_app_xlv), "考勤打卡", 0).findViewById(R.id.item_01_ll).performClick();
		Activity detail = detail("考勤打卡");

		// the screenshots, full size in a pager
		ViewGroup shots = detail.findViewById(R.id.appdetail_pic_show_ll);
		// The detail shows three screenshots. Tapping the second, at index 1, opens the pager on
		// that same index.
		assertEquals(3, shots.getChildCount());
		shots.getChildAt(1).findViewById(R.id.act_appdetail_picshow_item_iv).performClick();
		Activity pics = AppRunner.next(3000);
		assertTrue(pics instanceof AppDetailPicShowActivity);
		assertEquals(3, ((android.support.v4.view.ViewPager) pics.findViewById(R.id.act_appcenter_picshow_vpager))
				.getAdapter().getCount());
		assertEquals(1, ((android.support.v4.view.ViewPager) pics.findViewById(R.id.act_appcenter_picshow_vpager))
				.getCurrentItem());

		// the package through the transfer manager, in ranges (onto the SD card)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		detail.findViewById(R.id.appdetail_top_info_option_btn).performClick();
		assertEquals("SD卡不存在，请检查sd卡状态", ShadowToast.getTextOfLatestToast());
		// AppRunner.device() is run again so the second tap finds usable storage, as its toast
		// confirms.
		AppRunner.device();
		detail.findViewById(R.id.appdetail_top_info_option_btn).performClick();
		assertEquals("已经加入下载任务列表", ShadowToast.getTextOfLatestToast());
		File apk = new File(FolderUtil.GENERAL_ZHIKU_PATH + "2/files/kaoqin.apk");
		// The package lands in user 2's files folder. The wait ends once all 300000 bytes are
		// written, and then they must equal the server's apk_2 blob.
		assertTrue(AppRunner.settle(() -> apk.length() == 300000, 20000));
		assertArrayEquals(StandIns.blob("apk_2"), Files.readAllBytes(apk.toPath()));
		// once the transfer manager is done with it, the detail (refreshed) offers to install it
		assertTrue(AppRunner.settle(() -> AppContextData.getInstance().getTaskManagerInstance().getTaskById("apk_2") == null, 5000));
		detail.findViewById(R.id.tabact_main_topbar_refresh_btn).performClick();
		// The result is not asserted here because the next line checks the label itself.
		AppRunner.settle(() -> option(detail).equals("安装"), 5000);
		assertEquals("安装", option(detail));
		detail.findViewById(R.id.appdetail_top_info_option_btn).performClick();
		// Installing starts the system installer: a view intent for the package-archive MIME type
		// pointing at the downloaded file.
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
	}

	/** 考勤打卡 installed on the phone opens by itself; uninstalled meanwhile, the app says so instead of opening it. */
	@Test
	public void nativeAppOnThePhone() {
		// Registers the package with a main activity that has an ACTION_MAIN filter, so the app
		// can resolve a launch intent for it.
		ShadowPackageManager phone = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo kaoqin = new PackageInfo();
		kaoqin.packageName = "com.yunqi.kaoqin";
		kaoqin.versionCode = 3;
		kaoqin.applicationInfo = new ApplicationInfo();
		kaoqin.applicationInfo.packageName = kaoqin.packageName;
		phone.installPackage(kaoqin);
		ComponentName main = new ComponentName(kaoqin.packageName, "com.yunqi.kaoqin.MainActivity");
		phone.addActivityIfNotPresent(main);
		phone.addIntentFilterForActivity(main, new IntentFilter(Intent.ACTION_MAIN));

		Activity tab = tabC();
		row(tab.findViewById(R.id.tabmain_app_xlv), "考勤打卡", 0).findViewById(R.id.item_01_ll).performClick();
		// From the grid, an installed native app starts its main activity directly and also gets a
		// token for its own client id.
		Intent started = nextIntent(5000);
		assertEquals(main, started.getComponent());
		assertEquals("yq_kaoqin", JSON.parseObject(StandIns.state()).getJSONArray("app_tokens").getJSONObject(0).getString("client_id"));

		// my apps open it too; its detail offers to uninstall it through the system
		MainAppCenterActivity centre = appCentre(tab);
		ListView mine = lists(centre).get(0);
		tap(mine, row(mine, "考勤打卡", 0));
		// Tapping the same app in my apps launches it the same way.
		assertEquals(main, nextIntent(5000).getComponent());
		longPress(mine, row(mine, "考勤打卡", 0));
		popupItem("查看详情");
		Activity detail = detail("考勤打卡");
		assertEquals("进入", option(detail));
		// Uninstalling is confirmed, then handed to the system as ACTION_DELETE with a package:
		// URI naming the package.
		detail.findViewById(R.id.appdetail_options_uninstall_btn).performClick();
		sure();
		Intent uninstall = nextIntent(3000);
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.yunqi.kaoqin", uninstall.getDataString());

		// gone from the phone while my apps still shows "进入"
		Button open = row(mine, "考勤打卡", 0).findViewById(R.id.appcenter_item_option_btn);
		assertEquals("进入", open.getText().toString());
		phone.removePackage(kaoqin.packageName);
		open.performClick();
		// With the package removed, the button shows a toast instead of launching. The token count
		// stays at 2, one from the grid and one from my apps, so the failed open requests none.
		assertEquals("未找到该应用，请重新下载或安装", ShadowToast.getTextOfLatestToast());
		assertEquals(2, JSON.parseObject(StandIns.state()).getJSONArray("app_tokens").size());
	}

	@Test
	public void searchApps() {
		MainAppCenterActivity centre = appCentre(tabC());
		// The top bar's setting button opens the app search.
		centre.findViewById(R.id.act_topbar_setting_btn).performClick();
		Activity search = AppRunner.next(3000);
		assertTrue(search instanceof AppSearchActivity);
		EditText input = search.findViewById(R.id.act_searchapp_topbar_input_et);

		// Input made only of spaces counts as empty and is refused with a toast.
		input.setText("  ");
		search.findViewById(R.id.act_searchapp_topbar_search_btn).performClick();
		assertEquals("输入内容不能为空", ShadowToast.getTextOfLatestToast());

		// The surrounding spaces do not stop the match. Both apps whose names contain 报 are found,
		// and nothing else: header and footer excluded, the count is 2.
		input.setText(" 报 ");
		search.findViewById(R.id.act_searchapp_topbar_search_btn).performClick();
		ListView result = search.findViewById(R.id.act_searchapp_result_mlv);
		assertNotNull(row(result, "差旅报销", 5000));
		assertNotNull(row(result, "移动报表", 0));
		assertEquals(2, result.getAdapter().getCount() - 2);

		// A search result opens the same detail screen; for an app already in my apps the label is
		// 进入.
		tap(result, row(result, "移动报表", 0));
		assertEquals("进入", option(detail("移动报表")));
	}
}
