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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanvolia.android.zhiku.AppRunner;
import com.lanvolia.android.zhiku.MediaImages;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.activity.sendtweet.SendTweetActivity;
import com.lanvolia.android.zhiku.api.TweetApi;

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
		MediaImages.clear();
		// a new app process: the album list the app read from the media store is not kept from another test
		org.robolectric.util.ReflectionHelpers.setStaticField(
				com.lanvolia.android.zhiku.activity.photoalbum.AlbumHelper.class, "mInstance", null);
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
		// the services the first login asked for end with its session
		while (shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
		}
		Activity more = more(tabMain);
		more.findViewById(R.id.act_tabmain_more_top_exit_ll).performClick();
		AppRunner.popup().findViewById(R.id.option_01_ll).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_sure_btn).performClick();
		TabActivity other = (TabActivity) AppRunner.login(AppRunner.next(8000), account, "abc123");
		AppRunner.skipGuide(other);
		return other;
	}

	/** The device's network goes down or comes back (what the app's network listener hears). */
	private static void network(boolean on) {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(on ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
				android.net.NetworkInfo.State.CONNECTED) : null);
		// the app's listener is registered once per process (a static), so it may sit on an earlier test's application
		com.lanvolia.android.zhiku.service.ListenNetState.haveInternet();
		android.content.BroadcastReceiver listener = org.robolectric.util.ReflectionHelpers.getStaticField(
				com.lanvolia.android.zhiku.service.ListenNetState.class, "mReceiver");
		listener.onReceive(app, new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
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

	/** A tweet the signed-in user has already posted (the send screen's own request, made directly). */
	private static void said(String circleId, String text) {
		assertEquals("success", new TweetApi().addTweet(0, circleId, null, text, "", "", "", ""));
	}

	/** The texts of a tweet list's rows, one row a line, as its adapter draws them. */
	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView content = list.getAdapter().getView(i, null, list).findViewById(R.id.act_tweet_list_item_content_tv);
			if (content != null) sb.append(content.getText()).append('\n');
		}
		return sb.toString();
	}

	private static int count(ListView list) {
		return rows(list).isEmpty() ? 0 : rows(list).split("\n").length;
	}

	/** The row shown at that adapter position, laid out in the list. */
	private static View row(ListView list, int position) {
		list.setSelection(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Long-presses a row and taps the option of that title in the popup it shows. */
	private static void option(ListView list, int position, String title) {
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
		ViewGroup tracks = AppRunner.popup().findViewById(R.id.tracks);
		for (int i = 0; i < tracks.getChildCount(); i++) {
			TextView t = tracks.getChildAt(i).findViewById(R.id.title);
			if (title.equals(t.getText().toString())) {
				tracks.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no option " + title);
	}

	/** Drags a list down from its top and lets go: the pull to refresh. */
	private static void pullDown(ListView list) {
		long t = android.os.SystemClock.uptimeMillis();
		list.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 60; y <= 760; y += 50) {
			list.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		list.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 10, 760, 0));
	}

	/** Taps the "load more" footer of a list. */
	private static void loadMore(ListView list) {
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
	}

	/** Writes a tweet in the send screen, presses send and picks the publish range. */
	private void post(Activity send, String text, int range) {
		((EditText) send.findViewById(R.id.act_tweet_send_input_et)).setText(text);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		send.findViewById(R.id.send).performClick();
		AppRunner.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 5000);
		AlertDialog ranges = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请选择发布范围", shadowOf(ranges).getTitle().toString());
		ranges.getListView().performItemClick(null, range, range);
		AppRunner.settle(send::isFinishing, 5000);
	}

	/** D5's mention check: a ")" before the "(" is a badly written mention, which asks whether to post anyway. */
	@Test
	public void aBadlyWrittenMentionAsksBeforePosting() {
		Activity home = openRow(AppRunner.mainTabs("13800000002", "abc123"), "微博");
		home.findViewById(R.id.act_tweet_content_send_new).performClick();
		Activity send = AppRunner.next(3000);
		post(send, "@王强) 周五 (下午)", 0);
		assertTrue(AppRunner.texts(send).contains("@信息格式错误，是否继续发布？"));
	}

	/** D1: tab C lists the modules, and each row opens its screen. */
	@Test
	public void moduleGridOpensEachScreen() {
		TabActivity tabMain = AppRunner.mainTabs("13800000002", "abc123");
		String[] names = {"微博", "公告", "动态", "系统通知", "公文审批", "应用中心"};
		String[] screens = {"homepage.TabMainHomePageActivity", "announcement.MainAnnouncementActivity",
				"homepage.DynamicActivity", "NoticeInfoActivity", "flowapp.TabMainFlowAppActivity",
				"appcenter.MainAppCenterActivity"};
		ListView grid = grid(tabMain);
		// the list's header, the modules, then the apps the administrator put here (seed "apps"), the footer
		assertEquals("移动报表", ((TextView) grid.getAdapter().getView(names.length + 1, null, grid)
				.findViewById(R.id.item_name_tv)).getText().toString());
		for (int i = 0; i < names.length; i++) {
			View row = grid.getAdapter().getView(i + 1, null, grid);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.item_name_tv)).getText().toString());
			row.findViewById(R.id.item_01_ll).performClick();
			Intent started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertTrue(started.getComponent().getClassName(), started.getComponent().getClassName().endsWith(screens[i]));
		}
		assertTrue(openRow(tabMain, "微博") instanceof TabMainHomePageActivity);
		assertTrue(openRow(tabMain, "动态") instanceof DynamicActivity);
	}

	/** D5, D2 and D1: a tweet posted by one user reaches the other (index, stream, "@我的"), and so does its push. */
	@Test
	public void postedTweetReachesTheOtherUser() {
		TabActivity tabMain = AppRunner.mainTabs("13800000002", "abc123");
		Activity home = openRow(tabMain, "微博");
		assertTrue(home instanceof TabMainHomePageActivity);
		home.findViewById(R.id.act_tweet_content_send_new).performClick();
		Activity send = AppRunner.next(3000);
		assertTrue(send instanceof SendTweetActivity);

		post(send, "周五下午开会 @王强(13800000003) ", 0);

		assertEquals("已加入发布队列", ShadowToast.getTextOfLatestToast());
		assertTrue(AppRunner.settle(() -> state().getJSONArray("tweets").size() == 1, 5000));
		JSONObject tweet = state().getJSONArray("tweets").getJSONObject(0);
		assertEquals(101, tweet.getIntValue("circle_id"));
		assertEquals("[3]", tweet.getJSONArray("at_user_ids").toString());
		JSONArray pushes = state().getJSONArray("pushes");
		assertTrue(pushes.stream().anyMatch(p -> "3".equals(((JSONObject) p).getString("topic"))
				&& ((JSONObject) p).getIntValue("type") == 1));

		TabActivity other = switchTo(tabMain, "13800000003");
		// the home index (tab A) shows the tweet under the tweets module
		assertTrue(AppRunner.settle(() -> AppRunner.texts(other.getCurrentActivity()).contains("周五下午开会"), 5000));
		Activity otherHome = openRow(other, "微博");
		assertTrue(AppRunner.settle(() -> count(tweets(otherHome, 0)) == 1, 5000));
		assertTrue(rows(tweets(otherHome, 0)).contains("周五下午开会"));
		((android.widget.TabHost) otherHome.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		assertTrue(AppRunner.settle(() -> count(tweets(otherHome, 1)) == 1, 5000)); // and in "@我的"

		// while 王强 is signed in, 李娜 posts again from another device: the push brings it to his index and
		// lights the activity stream's dot in tab C (D1)
		assertTrue(AppRunner.pushReady("3"));
		int dynamics = TabMainInfoActivity.mUnreadNum[7];
		AppRunner.otherDevice("13800000002", 1, "POST", "2/tweet", "{\"circle_id\":\"101\",\"type\":0,\"content\":\"会议改到周六\"}");
		assertTrue(AppRunner.settle(() -> TabMainInfoActivity.mUnreadNum[7] > dynamics, 8000));
		other.findViewById(R.id.rb01).performClick();
		assertTrue(AppRunner.settle(() -> AppRunner.texts(other.getCurrentActivity()).contains("会议改到周六"), 5000));
		ListView grid = grid(other);
		View dynamicRow = grid.getAdapter().getView(3, null, grid);
		assertEquals("动态", ((TextView) dynamicRow.findViewById(R.id.item_name_tv)).getText().toString());
		assertEquals(View.VISIBLE, dynamicRow.findViewById(R.id.item_dot_iv).getVisibility());
	}

	/** D2: the stream shows ten at a time, loads more, refreshes, changes circle; "@我的" lists the tweets naming the user. */
	@Test
	public void streamLoadsMoreRefreshesAndChangesCircle() {
		TabActivity tabMain = AppRunner.mainTabs("13800000002", "abc123");
		for (int i = 1; i <= 11; i++) said("101", "第" + i + "条");
		said("201", "项目周报 @李娜(13800000002) ");
		Activity home = openRow(tabMain, "微博");
		ListView stream = tweets(home, 0);
		assertTrue(AppRunner.settle(() -> count(stream) == 10, 5000));
		assertTrue(rows(stream).startsWith("项目周报"));
		android.widget.TabHost tabs = home.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(1);
		ListView atMe = tweets(home, 1);
		assertTrue(AppRunner.settle(() -> count(atMe) == 1, 5000));
		assertTrue(rows(atMe).startsWith("项目周报"));
		tabs.setCurrentTab(0);

		loadMore(stream);
		assertTrue(AppRunner.settle(() -> count(stream) == 12, 5000));
		assertTrue(rows(stream).endsWith("第1条\n"));

		said("101", "第12条");
		pullDown(stream);
		assertTrue(AppRunner.settle(() -> rows(stream).startsWith("第12条"), 5000));

		home.findViewById(R.id.act_tweet_title_left_rl).performClick();
		AppRunner.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		AlertDialog circles = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("移动应用项目组", circles.getListView().getAdapter().getItem(2).toString());
		circles.getListView().performItemClick(null, 2, 2);
		assertTrue(AppRunner.settle(() -> count(stream) == 1, 5000));
		assertEquals("移动应用项目组", ((TextView) home.findViewById(R.id.title)).getText().toString());
		home.findViewById(R.id.act_tweet_title_left_rl).performClick();
		AppRunner.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != circles, 5000);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		assertTrue(AppRunner.settle(() -> count(stream) == 10, 5000));
		assertEquals("全部", ((TextView) home.findViewById(R.id.title)).getText().toString());

	}

	/** D3: forward, collect and un-collect, praise, and delete one's own tweet from the list. */
	@Test
	public void actOnTweetsInTheList() {
		TabActivity tabMain = AppRunner.mainTabs("13800000002", "abc123");
		said("101", "下周二团建");
		Activity home = openRow(tabMain, "微博");
		ListView stream = tweets(home, 0);
		assertTrue(AppRunner.settle(() -> count(stream) == 1, 5000));
		int tweetId = state().getJSONArray("tweets").getJSONObject(0).getIntValue("id");

		option(stream, 1, "收藏");
		assertTrue(AppRunner.settle(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(2, state().getJSONArray("tweets").getJSONObject(0).getJSONArray("collects").getJSONObject(0).getIntValue("user_id"));
		option(stream, 1, "取消收藏");
		assertTrue(AppRunner.settle(() -> state().getJSONArray("tweets").getJSONObject(0).getJSONArray("collects").isEmpty(), 5000));

		row(stream, 1).findViewById(R.id.act_tweet_list_item_praise_tv).performClick();
		assertTrue(AppRunner.settle(() -> rows(stream).length() > 0 && ((TextView) row(stream, 1).findViewById(R.id.act_tweet_list_item_praise_tv)).getText().toString().startsWith("赞(1)"), 5000));
		assertEquals("[2]", state().getJSONArray("tweets").getJSONObject(0).getJSONArray("praised_by").toString());

		option(stream, 1, "转发");
		Activity forward = AppRunner.next(3000);
		assertTrue(forward instanceof SendTweetActivity);
		EditText input = forward.findViewById(R.id.act_tweet_send_input_et);
		input.setText("收到 " + input.getText());
		forward.findViewById(R.id.send).performClick();
		assertTrue(AppRunner.settle(() -> state().getJSONArray("tweets").size() == 2, 5000));
		assertEquals(tweetId, state().getJSONArray("tweets").getJSONObject(1).getIntValue("root_tweet_id"));

		pullDown(stream);
		assertTrue(AppRunner.settle(() -> count(stream) == 2, 5000));
		option(stream, 2, "删除");
		assertTrue(AppRunner.settle(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(1, state().getJSONArray("tweets").size());
		assertTrue(AppRunner.settle(() -> count(stream) == 1, 5000));
	}

	/** D4: a tweet's detail shows its forwards; praise, and copy a forward's text. */
	@Test
	public void tweetDetailShowsItsForwards() {
		TabActivity tabMain = AppRunner.mainTabs("13800000002", "abc123");
		said("101", "新版本已发布");
		int tweetId = state().getJSONArray("tweets").getJSONObject(0).getIntValue("id");
		assertEquals("success", new TweetApi().addTweet(0, "101", tweetId + "", "已经装上了", "", "", "", ""));
		Activity home = openRow(tabMain, "微博");
		ListView stream = tweets(home, 0);
		assertTrue(AppRunner.settle(() -> count(stream) == 2, 5000));

		stream.performItemClick(row(stream, 2), 2, 2);
		Activity info = AppRunner.next(3000);
		assertTrue(info instanceof TweetInfoActivity);
		ListView replies = info.findViewById(R.id.act_tweet_info_reply_lv);
		assertTrue(AppRunner.settle(() -> replies.getAdapter().getCount() > 3, 5000));
		String texts = AppRunner.texts(info);
		assertTrue(texts, texts.contains("新版本已发布"));

		info.findViewById(R.id.act_tweet_info_praise_btn).performClick();
		assertTrue(AppRunner.settle(() -> "取消赞".equals(((TextView) info.findViewById(R.id.act_tweet_info_praise_btn)).getText().toString()), 5000));
		assertEquals("[2]", state().getJSONArray("tweets").getJSONObject(0).getJSONArray("praised_by").toString());

		option(replies, 2, "复制信息");
		android.text.ClipboardManager clip = (android.text.ClipboardManager) info.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertEquals("已经装上了", clip.getText().toString());
	}

	/** D7: the tweets the user collected, from More; a tap opens the detail. */
	@Test
	public void collectionsListTheCollectedTweets() {
		TabActivity tabMain = AppRunner.mainTabs("13800000002", "abc123");
		said("101", "值得收藏的一条");
		said("101", "另一条");
		String id = state().getJSONArray("tweets").getJSONObject(0).getString("id");
		assertEquals("success", new TweetApi().optionTweet(id, 0, "101"));

		more(tabMain).findViewById(R.id.act_tabmain_more_top_collection_ll).performClick();
		Activity collection = AppRunner.next(3000);
		assertTrue(collection instanceof TweetCollectionActivity);
		ListView list = collection.findViewById(R.id.tweetmsg_list_mlv);
		assertTrue(AppRunner.settle(() -> count(list) == 1, 5000));
		assertEquals("值得收藏的一条\n", rows(list));

		list.performItemClick(row(list, 1), 1, 1);
		Activity info = AppRunner.next(3000);
		assertTrue(info instanceof TweetInfoActivity);
		assertTrue(AppRunner.texts(info).contains("值得收藏的一条"));
	}

	/**
	 * D8: the single-list tweet screen. Nothing in the app starts it; it is written as a page of the main tabs
	 * (its parent is TabMainActivity), so it is opened directly as such a page.
	 */
	@Test
	public void singleListScreenShowsTheStream() {
		TabActivity tabMain = AppRunner.mainTabs("13800000002", "abc123");
		said("101", "单列表里的信息");

		org.robolectric.android.controller.ActivityController<TweetMsgActivity> page =
				Robolectric.buildActivity(TweetMsgActivity.class);
		shadowOf(page.get()).setParent(tabMain);
		Activity screen = page.setup().get();

		ListView list = screen.findViewById(R.id.tweetmsg_list_mlv);
		assertTrue(AppRunner.settle(() -> count(list) == 1, 5000));
		assertEquals("单列表里的信息\n", rows(list));
	}

	/** D9: the activity stream shows what was done in the spaces, first from its local cache, then refreshed. */
	@Test
	public void activityStreamShowsSpaceActionsAndKeepsACache() {
		TabActivity tabMain = AppRunner.mainTabs("13800000002", "abc123");
		said("201", "项目启动");
		Activity stream = openRow(tabMain, "动态");
		assertTrue(stream instanceof DynamicActivity);
		ListView list = stream.findViewById(R.id.dynamic_list_mlv);
		assertTrue(AppRunner.settle(() -> AppRunner.texts(stream).contains("在移动应用项目组发布了信息：项目启动"), 5000));
		assertTrue(AppRunner.texts(stream).contains("李娜"));
		stream.finish();

		said("101", "第二件事");
		Activity again = openRow(tabMain, "动态");
		ListView list2 = again.findViewById(R.id.dynamic_list_mlv);
		AppRunner.settle(() -> false, 1000);
		String cached = AppRunner.texts(again);
		assertTrue(cached, cached.contains("项目启动"));
		assertFalse(cached.contains("第二件事"));
		pullDown(list2);
		assertTrue(AppRunner.settle(() -> AppRunner.texts(again).contains("在云启科技有限公司发布了信息：第二件事"), 5000));
	}

	/** D5: the send screen's empty check, an emoticon, @user from the user picker, and the draft kept on leaving. */
	@Test
	public void sendScreenTakesEmoticonsAndUsersAndKeepsADraft() {
		TabActivity tabMain = AppRunner.mainTabs("13800000002", "abc123");
		Activity home = openRow(tabMain, "微博");
		home.findViewById(R.id.act_tweet_content_send_new).performClick();
		Activity send = AppRunner.next(3000);
		send.findViewById(R.id.send).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());

		EditText input = send.findViewById(R.id.act_tweet_send_input_et);
		input.requestFocus();
		shadowOf(send).setCurrentFocus(input); // Robolectric keeps the focus the activity reports apart from the view tree
		input.setText("今晚聚餐");
		input.setSelection(input.length());
		send.findViewById(R.id.choose_emoticon).performClick();
		android.widget.GridView emoticons = (android.widget.GridView) ((ViewGroup) send.findViewById(R.id.act_tweet_send_fs_ll)).getChildAt(0);
		View first = emoticons.getAdapter().getView(0, null, emoticons);
		first.performClick();
		assertEquals("今晚聚餐 " + first.getTag(), input.getText().toString());

		send.findViewById(R.id.at_other_ib).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(send).getNextStartedActivityForResult();
		assertTrue(pick.intent.getComponent().getClassName().endsWith("ChooseUserActivity"));
		Intent chosen = new Intent(pick.intent).putExtra("shareusers",
				"{\"chooseUsers\":[{\"id\":3,\"name\":\"王强\",\"account\":\"13800000003\",\"circleId\":\"\",\"photoId\":\"\"}]}");
		shadowOf(send).receiveResult(pick.intent, Activity.RESULT_OK, chosen);
		String text = input.getText().toString();
		assertTrue(text, text.endsWith(" @王强(13800000003) "));

		send.findViewById(R.id.act_commont_top_back_btn).performClick();
		assertEquals("信息已存为草稿", ShadowToast.getTextOfLatestToast());
		assertTrue(send.isFinishing());
		home.findViewById(R.id.act_tweet_content_send_new).performClick();
		Activity again = AppRunner.next(3000);
		EditText draft = again.findViewById(R.id.act_tweet_send_input_et);
		assertEquals(text, draft.getText().toString());

		post(again, draft.getText().toString(), 0);
		assertTrue(AppRunner.settle(() -> state().getJSONArray("tweets").size() == 1, 5000));
		JSONObject tweet = state().getJSONArray("tweets").getJSONObject(0);
		assertEquals(text, tweet.getString("content"));
		assertEquals("[3]", tweet.getJSONArray("at_user_ids").toString());
	}

	/** D6: tweets that failed (the network dropped as they were sent) wait in the queue; retry publishes one, cancel drops the other. */
	@Test
	public void publishQueueRetriesAndCancels() {
		TabActivity tabMain = AppRunner.mainTabs("13800000002", "abc123");
		Activity home = openRow(tabMain, "微博");
		int sent = 0;
		for (String text : new String[] {"断网时的第一条", "断网时的第二条"}) {
			home.findViewById(R.id.act_tweet_content_send_new).performClick();
			Activity send = AppRunner.next(3000);
			((EditText) send.findViewById(R.id.act_tweet_send_input_et)).setText(text);
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			send.findViewById(R.id.send).performClick();
			AppRunner.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 5000);
			ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
			try {
				Thread.sleep(2500); // the content check has its answer; the network drops before the tweet goes out
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			network(false);
			assertTrue(AppRunner.settle(send::isFinishing, 5000));
			assertEquals("已加入发布队列", ShadowToast.getTextOfLatestToast());
			int failures = ++sent * 2; // queued offline, then its publishing failed
			assertTrue(AppRunner.settle(() -> shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents()
					.stream().filter(i -> TabMainInfoActivity.TWEET_FAILURE.equals(i.getAction())).count() == failures, 5000));
			network(true);
		}
		assertTrue(state().getJSONArray("tweets").isEmpty());

		more(tabMain).findViewById(R.id.act_tabmain_more_top_publish_ll).performClick();
		Activity queue = AppRunner.next(3000);
		assertTrue(queue instanceof com.lanvolia.android.zhiku.activity.sendtweet.TweetQueueActivity);
		ListView list = queue.findViewById(R.id.act_tweet_queue_lv);
		assertTrue(AppRunner.settle(() -> list.getAdapter().getCount() == 2, 5000));
		String texts = AppRunner.texts(queue);
		assertTrue(texts, texts.contains("断网时的第一条") && texts.contains("网络连接失败，请检查网络设置"));

		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("重新发布", options.getListView().getAdapter().getItem(0).toString());
		options.getListView().performItemClick(null, 0, 0);
		assertTrue(AppRunner.settle(() -> state().getJSONArray("tweets").size() == 1, 5000));
		assertEquals("断网时的第一条", state().getJSONArray("tweets").getJSONObject(0).getString("content"));
		assertTrue(AppRunner.settle(() -> list.getAdapter().getCount() == 1, 5000));

		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		assertTrue(AppRunner.settle(() -> list.getAdapter().getCount() == 0, 5000));
		assertTrue(AppRunner.texts(queue).contains("需要发布的信息目前都已经发布成功"));
		assertEquals(1, state().getJSONArray("tweets").size());
	}

	/** The send screen of the tweets, its publish range chosen (space 0 of the user's list), and its attach dialog open. */
	private Activity attachScreen(Activity home) {
		home.findViewById(R.id.act_tweet_content_send_new).performClick();
		Activity send = AppRunner.next(3000);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		send.findViewById(R.id.choose_files).performClick(); // first the publish range
		assertTrue(AppRunner.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 5000));
		AlertDialog ranges = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请选择发布范围", shadowOf(ranges).getTitle().toString());
		ranges.getListView().performItemClick(null, 0, 0);
		send.findViewById(R.id.choose_files).performClick();
		assertEquals("请选择", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		return send;
	}

	/** Taps an item of the attach dialog ("从相册上传" ...) and returns the picker it opens. */
	private static Activity attachFrom(Activity send, String item) {
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		android.widget.ListAdapter items = choose.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (item.equals(items.getItem(i).toString())) {
				choose.getListView().performItemClick(null, i, i);
				return AppRunner.picker(send, 3000);
			}
		}
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < items.getCount(); i++) all.append(items.getItem(i)).append(';');
		throw new AssertionError("no item " + item + " in " + all + " " + ShadowToast.getTextOfLatestToast());
	}

	/** G7: pick photos from an album of the media store: nothing chosen, at most nine, then nine sent back. */
	@Test
	public void pickPhotosFromTheAlbum() {
		for (int i = 1; i <= 10; i++) MediaImages.take("Camera", "IMG_" + i + ".jpg");
		Activity send = attachScreen(openRow(AppRunner.mainTabs("13800000002", "abc123"), "微博"));
		Activity album = attachFrom(send, "从相册上传");
		assertTrue(album instanceof com.lanvolia.android.zhiku.activity.photoalbum.PhotoAlbumActivity);
		android.widget.GridView albums = album.findViewById(R.id.gridview);
		assertEquals(1, albums.getAdapter().getCount());
		assertTrue(AppRunner.texts(album), AppRunner.texts(album).contains("Camera"));

		albums.performItemClick(albums.getAdapter().getView(0, null, albums), 0, 0);
		Activity grid = AppRunner.picker(album, 3000);
		Button upload = grid.findViewById(R.id.common_topbar_submit_btn);
		upload.performClick();
		assertTrue(AppRunner.settle(() -> "您没有选择任何文件".equals(ShadowToast.getTextOfLatestToast()), 5000));

		android.widget.GridView pictures = grid.findViewById(R.id.gridview);
		assertEquals(10, pictures.getAdapter().getCount());
		for (int i = 0; i < 10; i++) {
			pictures.getAdapter().getView(i, null, pictures).findViewById(R.id.isselected).performClick();
		}
		AppRunner.settle(() -> false, 200);
		assertEquals("最多选择9张图片", ShadowToast.getTextOfLatestToast());
		assertEquals("(9/9)上传", upload.getText().toString());

		grid.findViewById(R.id.choose_src_pic).performClick(); // the originals ("原图"), not compressed copies
		upload.performClick();
		assertTrue(AppRunner.settle(grid::isFinishing, 8000));
		AppRunner.answer(album, grid);
		assertTrue(album.isFinishing());
		AppRunner.answer(send, album);
		ListView attached = send.findViewById(R.id.act_tweet_send_fs_lv);
		assertEquals(9, attached.getAdapter().getCount());
	}

	/**
	 * G8 and D5 with a photo: two photos chosen in the grid are viewed full screen (index, un-choose one), the
	 * other is sent back, and the tweet goes out with it uploaded into its space.
	 */
	@Test
	public void viewPhotosFullScreenAndPostOne() {
		MediaImages.take("Camera", "IMG_1.jpg");
		MediaImages.take("Camera", "IMG_2.jpg");
		TabActivity tabMain = AppRunner.mainTabs("13800000002", "abc123");
		Activity home = openRow(tabMain, "微博");
		Activity send = attachScreen(home);
		Activity album = attachFrom(send, "从相册上传");
		android.widget.GridView albums = album.findViewById(R.id.gridview);
		albums.performItemClick(albums.getAdapter().getView(0, null, albums), 0, 0);
		Activity grid = AppRunner.picker(album, 3000);
		android.widget.GridView pictures = grid.findViewById(R.id.gridview);
		pictures.getAdapter().getView(0, null, pictures).findViewById(R.id.isselected).performClick();
		pictures.getAdapter().getView(1, null, pictures).findViewById(R.id.isselected).performClick();

		grid.findViewById(R.id.go_priview).performClick();
		Activity view = AppRunner.picker(grid, 3000);
		assertTrue(view instanceof com.lanvolia.android.zhiku.activity.imgpreview.PictureViewActivity);
		assertTrue(AppRunner.settle(() -> "1/2".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals("1/2", ((TextView) view.findViewById(R.id.priview_index)).getText().toString());
		android.widget.Gallery gallery = view.findViewById(R.id.pic_gallery);
		android.widget.CheckBox choose = view.findViewById(R.id.choose_pic_for_send);
		assertTrue(choose.isChecked());
		gallery.setSelection(1);
		assertTrue(AppRunner.settle(() -> "2/2".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals("2/2", ((TextView) view.findViewById(R.id.priview_index)).getText().toString());
		choose.performClick(); // the second one is not sent
		view.findViewById(R.id.send).performClick();
		assertTrue(AppRunner.settle(view::isFinishing, 8000));
		AppRunner.answer(grid, view);
		AppRunner.answer(album, grid);
		AppRunner.answer(send, album);
		ListView attached = send.findViewById(R.id.act_tweet_send_fs_lv);
		assertEquals(1, attached.getAdapter().getCount());

		((EditText) send.findViewById(R.id.act_tweet_send_input_et)).setText("现场照片");
		send.findViewById(R.id.send).performClick();
		assertTrue(AppRunner.settle(() -> state().getJSONArray("tweets").size() == 1, 8000));
		JSONObject tweet = state().getJSONArray("tweets").getJSONObject(0);
		assertEquals(1, tweet.getJSONArray("file_ids").size());
		JSONObject file = null;
		for (Object f : state().getJSONArray("files")) {
			if (((JSONObject) f).getIntValue("id") == tweet.getJSONArray("file_ids").getIntValue(0)) file = (JSONObject) f;
		}
		assertEquals(101, file.getIntValue("circle_id"));
		assertEquals(1, file.getIntValue("upload_state"));
		assertEquals(state().getJSONObject("blobs").getIntValue("file_" + file.getString("id")), file.getIntValue("size"));

		// the tweet's detail lists the uploaded photo
		ListView stream = tweets(home, 0);
		assertTrue(AppRunner.settle(() -> count(stream) == 1, 5000));
		stream.performItemClick(row(stream, 1), 1, 1);
		Activity info = AppRunner.next(3000);
		String name = file.getString("name") + "." + file.getString("ext_type");
		assertTrue(AppRunner.settle(() -> AppRunner.texts(info).contains(name), 5000));
	}

	/** Taps the row of a picker's list (list view listId) whose file or folder has that name, once it lists. */
	private static void pick(Activity picker, int listId, String name) {
		ListView list = picker.findViewById(listId);
		int[] at = {-1};
		boolean found = AppRunner.settle(() -> {
			for (int i = 0; i < list.getCount(); i++) {
				Object item = list.getItemAtPosition(i);
				TextView shown = list.getAdapter().getView(i, null, list).findViewById(R.id.chooseuser_item_name_tv);
				if (item instanceof com.lanvolia.android.zhiku.model.BaseMyBoxBean
						? name.equals(((com.lanvolia.android.zhiku.model.BaseMyBoxBean) item).getName())
						: shown != null && name.equals(shown.getText().toString())) {
					at[0] = i;
					return true;
				}
			}
			return false;
		}, 5000);
		StringBuilder listed = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) listed.append(list.getItemAtPosition(i)).append(';');
		assertTrue(name + " not in " + listed, found);
		list.performItemClick(null, at[0], at[0]);
	}

	/** D5 with attachments from the SD card, then from the space and from my disk (file pickers). */
	@Test
	public void postTweetsWithFilesFromTheSdCardTheSpaceAndMyDisk() throws Exception {
		java.io.File dir = AppRunner.storageFolder("tweet-files");
		byte[] bytes = "第一季度计划".getBytes(java.nio.charset.StandardCharsets.UTF_8);
		java.nio.file.Files.write(new java.io.File(dir, "plan.txt").toPath(), bytes);
		TabActivity tabMain = AppRunner.mainTabs("13800000002", "abc123");
		Activity home = openRow(tabMain, "微博");

		Activity send = attachScreen(home);
		Activity sd = attachFrom(send, "从本地上传");
		pick(sd, R.id.act_choosefolder_lv, dir.getName());
		pick(sd, R.id.act_choosefolder_lv, "plan");
		sd.findViewById(R.id.act_choosefolder_submit_btn).performClick();
		AppRunner.answer(send, sd);
		((EditText) send.findViewById(R.id.act_tweet_send_input_et)).setText("计划在附件里");
		send.findViewById(R.id.send).performClick();
		assertTrue(AppRunner.settle(() -> state().getJSONArray("tweets").size() == 1, 10000));
		int uploaded = state().getJSONArray("tweets").getJSONObject(0).getJSONArray("file_ids").getIntValue(0);
		assertEquals(bytes.length, StandIns.blob("file_" + uploaded).length);
		// the user keeps a copy in my disk ("转存", the app's own request)
		assertEquals("success", new com.lanvolia.android.zhiku.api.FcommonApi().copyFs("file", uploaded + "", "-1"));
		int copy = state().getJSONArray("files").getJSONObject(1).getIntValue("id");

		send = attachScreen(home);
		Activity space = attachFrom(send, "从云启科技有限公司选择");
		pick(space, R.id.act_choose_file_lv, "plan.txt");
		space.findViewById(R.id.act_bottombar_submit_btn).performClick();
		AppRunner.answer(send, space);
		send.findViewById(R.id.choose_files).performClick();
		Activity mine = attachFrom(send, "从我的云盘选择");
		pick(mine, R.id.act_choose_file_lv, "plan.txt");
		mine.findViewById(R.id.act_bottombar_submit_btn).performClick();
		AppRunner.answer(send, mine);
		assertEquals(2, ((ListView) send.findViewById(R.id.act_tweet_send_fs_lv)).getAdapter().getCount());
		((EditText) send.findViewById(R.id.act_tweet_send_input_et)).setText("再发一次");
		send.findViewById(R.id.send).performClick();
		assertTrue(AppRunner.settle(() -> state().getJSONArray("tweets").size() == 2, 10000));
		JSONObject second = state().getJSONArray("tweets").getJSONObject(1);
		assertEquals("[" + uploaded + "]", second.getJSONArray("file_ids").toString());
		assertEquals("[" + copy + "]", second.getJSONArray("my_box_file_ids").toString());
	}
}
