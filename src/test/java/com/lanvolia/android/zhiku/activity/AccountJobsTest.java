package com.lanvolia.android.zhiku.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.AppRunner;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.appcenter.TabMainAppActivity;
import com.lanvolia.android.zhiku.activity.contacts.TabMainContactsActivity;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.activity.more.CompanyChangeActivity;
import com.lanvolia.android.zhiku.activity.more.TabMainMoreActivity;
import com.lanvolia.android.zhiku.activity.space.TabMainSpaceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StandIns;

/** The account jobs (A1-A4, A7, A8), from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Before
	public void standIns() {
		StandIns.start();
		StandIns.reset();
		AppRunner.device();
	}

	/** The service term of the companies a test logs in to: the seed has none in term. */
	private static void inTerm(int... companies) {
		// The seed has no company in term, so without this a login to that company would stop at
		// the expired notice, as expiredCompanyShowsItsNotice shows.
		for (int company : companies) {
			StandIns.setEndDate(company, "2099-12-31");
		}
	}

	private Activity loginScreen() {
		// After device() there is no saved login, so the launcher's next screen is the login
		// screen; next() launches it, or returns null after 6 seconds.
		Robolectric.buildActivity(LoadAppActivity.class).setup();
		return AppRunner.next(6000);
	}

	private TabActivity logIn(String account) {
		inTerm(1);
		// login returns the next started activity; a login that stops at a dialog yields null or
		// another screen, and this cast then fails.
		TabActivity tabMain = (TabActivity) AppRunner.login(loginScreen(), account, "abc123");
		AppRunner.skipGuide(tabMain);
		return tabMain;
	}

	/** Opens the More screen the way a user does: the "more" popup of the first tab, fourth option. */
	private Activity moreScreen(TabActivity tabMain) {
		// The popup belongs to the current tab's activity, which is the first tab right after
		// logIn.
		tabMain.getCurrentActivity().findViewById(R.id.act_index_topbar_right_btn).performClick();
		AppRunner.popup().findViewById(R.id.option_04_ll).performClick();
		return AppRunner.next(3000);
	}

	@Test
	public void loginOpensTheFourTabsAndTheirPopups() {
		TabActivity tabMain = logIn("13800000002");

		assertTrue(tabMain.getCurrentActivity() instanceof TabMainInfoActivity);
		Class<?>[] tabs = {TabMainInfoActivity.class, TabMainSpaceActivity.class, TabMainAppActivity.class,
				TabMainContactsActivity.class};
		int[] buttons = {R.id.rb01, R.id.rb02, R.id.rb03, R.id.rb04};
		// Tapping from the last tab down to the first makes every tap change the tab, so no tab
		// passes only by being current already.
		for (int i = tabs.length - 1; i >= 0; i--) {
			tabMain.findViewById(buttons[i]).performClick();
			AppRunner.settle(() -> false, 300);
			assertEquals(i, tabMain.getTabHost().getCurrentTab());
			assertTrue(tabs[i].isInstance(tabMain.getCurrentActivity()));
			// This holds only through RealParentActivity, which returns the real mParent where
			// ShadowActivity gives null.
			assertTrue(tabMain.getCurrentActivity().getParent() == tabMain);
		}
		tabMain.getCurrentActivity().findViewById(R.id.act_index_topbar_mid_btn).performClick();
		assertTrue(AppRunner.popup().findViewById(R.id.option_01_ll).isShown());
		tabMain.getCurrentActivity().findViewById(R.id.act_index_topbar_right_btn).performClick();
		assertTrue(AppRunner.popup().findViewById(R.id.option_04_ll).isShown());
		// the login report reached the server
		JSONArray reports = JSON.parseObject(StandIns.state()).getJSONArray("login_reports");
		assertEquals(1, reports.size());
		assertEquals(2, reports.getJSONObject(0).getIntValue("user_id"));
		assertEquals(1, reports.getJSONObject(0).getIntValue("company_id"));
	}

	@Test
	public void wrongPasswordIsRefused() {
		Activity login = loginScreen();
		// No activity starts within the 8 seconds login waits, so it returns null and the login
		// screen stays open.
		assertEquals(null, AppRunner.login(login, "13800000002", "wrong"));
		assertEquals("帐号不存在或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
	}

	@Test
	public void expiredCompanyShowsItsNotice() {
		Activity login = loginScreen();
		// This account's company is left out of term, so the app shows the notice dialog instead
		// of starting a screen.
		assertEquals(null, AppRunner.login(login, "13800000005", "abc123"));

		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertTrue(AppRunner.texts(login).contains("客服电话：400-800-1234"));
		notice.findViewById(R.id.warning_dialog_sure_btn).performClick();
		assertFalse(notice.isShowing());
	}

	@Test
	public void accountOfTwoCompaniesChoosesOne() {
		inTerm(1, 2);
		Activity login = loginScreen();
		assertEquals(null, AppRunner.login(login, "13800000001", "abc123"));
		// The account belongs to two companies, so login stops at a chooser dialog with one row
		// each.
		ListView companies = ShadowDialog.getLatestDialog().findViewById(R.id.dlg_member_lv);
		assertEquals(2, companies.getCount());

		// Position 1 is the second company; the user id checked below is 201 there, not the id
		// used with company 1.
		companies.performItemClick(null, 1, 1);

		assertTrue(AppRunner.next(3000) instanceof TabMainActivity);
		assertEquals(201, AppContextData.getInstance().getUserBeanInstance().getRemoteId());
		assertEquals(2, AppContextData.getInstance().getUserBeanInstance().getCompanyBean().getRemoteId());
	}

	/** Reopening the app after a login logs in by itself and shows the main tabs, with no login screen. */
	@Test
	public void savedLoginOpensTheMainTabsByItself() {
		logIn("13800000002");

		// No device() call comes between, so the login saved by logIn is still there and the
		// launcher goes straight to the main tabs.
		Robolectric.buildActivity(LoadAppActivity.class).setup();

		assertTrue(AppRunner.next(6000) instanceof TabMainActivity);
		assertEquals(2, AppContextData.getInstance().getUserBeanInstance().getRemoteId());
	}

	/** The login screen hides its entry to this screen (隐藏主机设置), so it is opened directly. */
	@Test
	public void hostSettingSavesAnAddressAndRefusesAnEmptyOne() {
		String url = ConstData.GENERAL_URL;
		try {
			Activity screen = Robolectric.buildActivity(HostSettingActivity.class).setup().get();
			EditText host = screen.findViewById(R.id.act_host_setting_host_et);
			assertEquals(ConstData.getAppHost(), host.getText().toString());
			host.setText("");
			screen.findViewById(R.id.act_host_setting_submit_btn).performClick();
			assertEquals("服务器地址不能为空", ShadowToast.getTextOfLatestToast());
			// Spaces only count as empty too, and after both refusals the URL is unchanged.
			host.setText("   ");
			screen.findViewById(R.id.act_host_setting_submit_btn).performClick();
			assertEquals("服务器地址不能为空", ShadowToast.getTextOfLatestToast());
			assertEquals(url, ConstData.GENERAL_URL);

			host.setText("cloud2.example");
			screen.findViewById(R.id.act_host_setting_submit_btn).performClick();
			assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
			assertEquals("http://cloud2.example/pda/", ConstData.GENERAL_URL);
			assertTrue(screen.isFinishing());
		} finally {
			ConstData.GENERAL_URL = url;
		}
	}

	/** Logging out from the More screen goes back to the login screen, which keeps only the account. */
	@Test
	public void logoutKeepsOnlyTheAccount() {
		Activity more = moreScreen(logIn("13800000002"));
		assertTrue(more instanceof TabMainMoreActivity);
		more.findViewById(R.id.act_tabmain_more_top_exit_ll).performClick();
		// The exit popup's first option logs out; the confirm in the warning dialog then returns
		// to the login screen.
		AppRunner.popup().findViewById(R.id.option_01_ll).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_sure_btn).performClick();

		Activity login = AppRunner.next(8000);

		assertTrue(login instanceof LoginActivity);
		assertEquals("13800000002", ((TextView) login.findViewById(R.id.act_logon_username_et)).getText().toString());
		assertEquals("", ((TextView) login.findViewById(R.id.act_logon_password_et)).getText().toString());
	}

	@Test
	public void closeEndsTheApp() {
		TabActivity tabMain = logIn("13800000002");
		Activity more = moreScreen(tabMain);
		more.findViewById(R.id.act_tabmain_more_top_exit_ll).performClick();
		// The second option closes the app; exits() catches its System.exit so the JVM goes on.
		AppRunner.popup().findViewById(R.id.option_02_ll).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_sure_btn).performClick();

		assertTrue(AppRunner.exits(8000));
		assertTrue(tabMain.isFinishing());
	}

	@Test
	public void switchCompanyFromMore() {
		inTerm(1, 2);
		Activity login = loginScreen();
		AppRunner.login(login, "13800000001", "abc123");
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_member_lv)).performItemClick(null, 0, 0);
		TabActivity tabMain = (TabActivity) AppRunner.next(3000);
		AppRunner.skipGuide(tabMain);
		Activity more = moreScreen(tabMain);
		more.findViewById(R.id.act_tabmain_more_top_companyswitch_ll).performClick();
		Activity change = AppRunner.next(3000);
		assertTrue(change instanceof CompanyChangeActivity);
		ListView companies = change.findViewById(R.id.act_company_change_lv);
		// Four rows are header, two companies and footer, so the companies sit at positions 1 and
		// 2.
		AppRunner.settle(() -> companies.getCount() == 4, 5000); // header, two companies, footer

		// Position 1 is the company already logged in to and only gives a toast; position 2 asks
		// for confirmation, then switches.
		companies.performItemClick(null, 1, 1);
		assertEquals("不能切换到当前登录的公司", ShadowToast.getTextOfLatestToast());
		companies.performItemClick(null, 2, 2);
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_sure_btn).performClick();

		assertTrue(AppRunner.next(8000) instanceof TabMainActivity);
		assertEquals(2, AppContextData.getInstance().getUserBeanInstance().getCompanyBean().getRemoteId());
		// anyMatch because the login to company 1 also left a report; the switch must add one for
		// user 201 in company 2.
		JSONArray reports = JSON.parseObject(StandIns.state()).getJSONArray("login_reports");
		assertTrue(reports.stream().anyMatch(r -> ((JSONObject) r).getIntValue("user_id") == 201
				&& ((JSONObject) r).getIntValue("company_id") == 2));
	}
}
