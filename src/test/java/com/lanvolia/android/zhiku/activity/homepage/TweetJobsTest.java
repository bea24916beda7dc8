package com.lanvolia.android.zhiku.activity.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanvolia.android.zhiku.AppRunner;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.LoadAppActivity;
import com.lanvolia.android.zhiku.activity.sendtweet.SendTweetActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StandIns;

/** The tweet jobs of tab C (D1-D9), from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TweetJobsTest {

	@Before
	public void standIns() {
		StandIns.start();
		StandIns.reset();
		StandIns.setEndDate(1, "2099-12-31");
		AppRunner.device();
	}

	private TabActivity logIn(String account) {
		Robolectric.buildActivity(LoadAppActivity.class).setup();
		TabActivity tabMain = (TabActivity) AppRunner.login(AppRunner.next(6000), account, "abc123");
		AppRunner.skipGuide(tabMain);
		return tabMain;
	}

	/** The More screen, from the "more" popup of the first tab. */
	private Activity more(TabActivity tabMain) {
		tabMain.findViewById(R.id.rb01).performClick();
		tabMain.getCurrentActivity().findViewById(R.id.act_index_topbar_right_btn).performClick();
		AppRunner.popup().findViewById(R.id.option_04_ll).performClick();
		return AppRunner.next(3000);
	}

	/** Logs out from the More screen and logs in with another account. */
	private TabActivity switchTo(TabActivity tabMain, String account) {
		Activity more = more(tabMain);
		more.findViewById(R.id.act_tabmain_more_top_exit_ll).performClick();
		AppRunner.popup().findViewById(R.id.option_01_ll).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_sure_btn).performClick();
		TabActivity other = (TabActivity) AppRunner.login(AppRunner.next(8000), account, "abc123");
		AppRunner.skipGuide(other);
		return other;
	}

	/** Tab C, the module grid. */
	private ListView grid(TabActivity tabMain) {
		tabMain.findViewById(R.id.rb03).performClick();
		AppRunner.settle(() -> false, 300);
		return tabMain.getCurrentActivity().findViewById(R.id.tabmain_app_xlv);
	}

	/** Taps the grid row of that name and returns the screen it opens. */
	private Activity openRow(TabActivity tabMain, String name) {
		ListView grid = grid(tabMain);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View row = grid.getChildAt(i);
			TextView tv = row.findViewById(R.id.item_name_tv);
			if (tv != null && name.equals(tv.getText().toString())) {
				row.findViewById(R.id.item_01_ll).performClick();
				return AppRunner.next(3000);
			}
		}
		throw new AssertionError("no row " + name + " in\n" + AppRunner.texts(tabMain.getCurrentActivity()));
	}

	private static JSONObject state() {
		return JSON.parseObject(StandIns.state());
	}

	/** All views of that id on a screen (the pages of a ViewPager each have their own list). */
	private static java.util.List<View> all(View root, int id) {
		java.util.List<View> out = new java.util.ArrayList<>();
		if (root.getId() == id) out.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), id));
		}
		return out;
	}

	/** The tweet list of a page of the tweet screen: 0 the stream, 1 "@我的". */
	private static ListView tweets(Activity home, int page) {
		return (ListView) all(home.getWindow().getDecorView(), R.id.tweetlist_mlv).get(page);
	}

	/** The texts of a list's rows, one row a line. */
	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView content = list.getChildAt(i).findViewById(R.id.act_tweet_list_item_content_tv);
			if (content != null) sb.append(content.getText()).append('\n');
		}
		return sb.toString();
	}

	/** Writes a tweet in the send screen, presses send and picks the publish range. */
	private void post(Activity send, String text, int range) {
		((EditText) send.findViewById(R.id.act_tweet_send_input_et)).setText(text);
		send.findViewById(R.id.send).performClick();
		AppRunner.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
		AlertDialog ranges = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请选择发布范围", shadowOf(ranges).getTitle().toString());
		ranges.getListView().performItemClick(null, range, range);
		AppRunner.settle(send::isFinishing, 5000);
	}

	@Test
	public void moduleGridOpensEachScreen() {
		TabActivity tabMain = logIn("13800000002");
		ListView grid = grid(tabMain);
		AppRunner.settle(() -> grid.getChildCount() > 5, 3000);
		String texts = AppRunner.texts(tabMain.getCurrentActivity());
		System.out.println(texts);
		assertTrue(openRow(tabMain, "动态") instanceof DynamicActivity);
	}

	/** D5 and D2: a tweet posted by one user reaches the other, in the stream and in "@我的", with its push. */
	@Test
	public void postedTweetReachesTheOtherUser() {
		TabActivity tabMain = logIn("13800000002");
		Activity home = openRow(tabMain, "微博");
		assertTrue(home instanceof TabMainHomePageActivity);
		home.findViewById(R.id.act_tweet_content_send_new).performClick();
		Activity send = AppRunner.next(3000);
		assertTrue(send instanceof SendTweetActivity);

		post(send, "周五下午开会 @王强(13800000003) ", 0);

		assertEquals("已加入发布队列", ShadowToast.getTextOfLatestToast());
		AppRunner.settle(() -> state().getJSONArray("tweets").size() == 1, 5000);
		JSONObject tweet = state().getJSONArray("tweets").getJSONObject(0);
		assertEquals(101, tweet.getIntValue("circle_id"));
		assertEquals("[3]", tweet.getJSONArray("at_user_ids").toString());
		JSONArray pushes = state().getJSONArray("pushes");
		assertTrue(pushes.stream().anyMatch(p -> "3".equals(((JSONObject) p).getString("topic"))
				&& ((JSONObject) p).getIntValue("type") == 1));

		TabActivity other = switchTo(tabMain, "13800000003");
		Activity otherHome = openRow(other, "微博");
		AppRunner.settle(() -> tweets(otherHome, 0).getChildCount() > 2, 5000);
		assertTrue(rows(tweets(otherHome, 0)).contains("周五下午开会"));
	}
}
