/*
 * Robolectric tests that drive the gesture lock screens with synthetic touches and check two
 * things: the gesture saved in the logged-in user's config, and which activity starts next. Each
 * test logs in through MoreJobsTest.moreScreen and reaches the lock screens from settings. draw
 * turns grid points into one DOWN, MOVE…, UP stream, and setGesture draws a pattern twice and
 * confirms it. The unlock tests rewrite the static ZhiKuService fields isForeground and
 * mZkbackTime so that the app looks as if it has been away for more than a minute. A gesture must
 * be set before any check screen can appear.
 */
package com.lanvolia.android.zhiku.activity.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.AppRunner;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.LoginActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.flowapp.TabMainFlowAppActivity;
import com.lanvolia.android.zhiku.model.ConfigBean;
import com.lanvolia.android.zhiku.service.ZhiKuService;
import com.lanvolia.android.zhiku.utils.UserUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import stubserver.StandIns;

/** The gesture lock (A9, A10): set, change and switch off the gesture, and unlock with it. */
@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {

	@Before
	public void standIns() {
		// reset comes after start, so server state left by an earlier test in the same run does
		// not carry over.
		StandIns.start();
		StandIns.reset();
		StandIns.setEndDate(1, "2099-12-31");
		AppRunner.device();
	}

	/** Draws a pattern over the nine points (0-8, row by row) of the lock view, as a finger does. */
	private static void draw(Activity screen, int... points) {
		View lock = screen.findViewById(R.id.act_ls_lockpatternview);
		// Waits up to 1000 ms for layout. While the width is still 0, every cell would be 0 wide
		// and every touch would land at the origin.
		AppRunner.settle(() -> lock.getWidth() > 0, 1000);
		// Worked example: a width of 300 gives cells of 100. Point 5 is column 5%3=2 and row
		// 5/3=1, so it is touched at (250, 150), the centre of its cell.
		float cell = lock.getWidth() / 3f;
		long down = SystemClock.uptimeMillis();
		// The loop runs one step more than there are points. Math.min repeats the last point for
		// that extra step, so {0,1,2} sends DOWN@0, MOVE@1, MOVE@2, UP@2, spaced 20 ms apart from
		// one shared down time.
		for (int i = 0; i <= points.length; i++) {
			int p = points[Math.min(i, points.length - 1)];
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(down, down + i * 20, action, cell * (p % 3) + cell / 2, cell * (p / 3) + cell / 2, 0);
			lock.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/**
	 * The prompt above the lock view; each step of setting a pattern is checked through it.
	 */
	private static String top(Activity screen) {
		return ((TextView) screen.findViewById(R.id.act_ls_toptext_tv)).getText().toString();
	}

	private static String gesture() {
		return config().getLockScreenGesture();
	}

	/**
	 * Reads the config saved for the logged-in user's remote id, so gesture() sees what the app
	 * stored rather than what the screen shows.
	 */
	private static ConfigBean config() {
		return new UserUtil().getConfigBeanByUserId(AppContextData.getInstance().getUserBeanInstance().getRemoteId());
	}

	/** Settings, then the lock row: the intro the first time. */
	private static Activity lockSettings() {
		return lockSettings(MoreJobsTest.moreScreen("13800000002", "abc123"));
	}

	/**
	 * The second next returns whatever screen the lock row opens, so callers check its type or use
	 * it directly.
	 */
	private static Activity lockSettings(Activity more) {
		more.findViewById(R.id.act_tabmain_more_top_setting_ll).performClick();
		Activity setting = AppRunner.next(3000);
		setting.findViewById(R.id.act_setting_lockscreen_pwd_rl).performClick();
		return AppRunner.next(3000);
	}

	/** Draws a new pattern twice on the set screen and confirms it; returns the screen opened next. */
	private static Activity setGesture(Activity set, int... points) {
		draw(set, points);
		// Each prompt check stops the test before Next is clicked if the pattern was rejected.
		assertEquals("图案已记录", top(set));
		set.findViewById(R.id.act_ls_next_btn).performClick();
		assertEquals("重新绘制图案以确认", top(set));
		draw(set, points);
		assertEquals("您的新解锁图案", top(set));
		set.findViewById(R.id.act_ls_next_btn).performClick();
		return AppRunner.next(3000);
	}

	@Test
	public void setChangeAndSwitchOffTheGesture() {
		Activity intro = lockSettings();
		assertTrue(intro instanceof LockScreenIntroActivity);
		// Reaching the intro already clears the first-time flag in the config.
		assertFalse(config().isFirstLockScreen());
		((CheckBox) intro.findViewById(R.id.act_lockscreen_intro_set_cb)).setChecked(true);
		intro.findViewById(R.id.act_lockscreen_intro_sure_btn).performClick();
		Activity set = AppRunner.next(3000);
		assertTrue(set instanceof LockScreenGestureSetActivity);

		Activity main = setGesture(set, 0, 1, 2, 5, 8);
		// The stored gesture is the drawn point indices joined as digits: 0,1,2,5,8 gives "01258".
		assertEquals("01258", gesture());
		assertTrue(main instanceof LockScreenMainActivity);
		assertTrue(AppRunner.texts(main).contains("关闭密码锁定"));

		// Changing the gesture first asks for the current pattern; only after that does the set
		// screen open for the new one.
		main.findViewById(R.id.act_ls_main_reset_rl).performClick();
		Activity confirm = AppRunner.next(3000);
		draw(confirm, 0, 1, 2, 5, 8);
		main = setGesture(AppRunner.next(3000), 6, 3, 0, 4, 8);
		assertEquals("63048", gesture());

		// Switching off also goes through the confirm screen, which takes the current pattern,
		// 6,3,0,4,8.
		main.findViewById(R.id.act_ls_main_switcher_btn).performClick();
		confirm = AppRunner.next(3000);
		assertTrue(confirm instanceof LockScreenGestureConfirmActivity);
		draw(confirm, 6, 3, 0, 4, 8);
		main = AppRunner.next(3000);
		assertEquals("", gesture());
		assertTrue(AppRunner.texts(main).contains("开启密码锁定"));
	}

	@Test
	public void gestureMustBeLongEnoughAndMatch() {
		// The intro is submitted without touching the checkbox, so this relies on its default.
		lockSettings().findViewById(R.id.act_lockscreen_intro_sure_btn).performClick(); // 立即设置解锁图案 is ticked
		Activity set = AppRunner.next(3000);

		// Three points are under the four-point minimum, so Next stays unclickable.
		draw(set, 0, 1, 2);
		assertEquals("密码太短，至少连续四个点", top(set));
		assertFalse(set.findViewById(R.id.act_ls_next_btn).isClickable());
		draw(set, 0, 1, 2, 5);
		set.findViewById(R.id.act_ls_next_btn).performClick();
		// The first draw, 0-1-2-5, was accepted. This second draw ends on 4 instead of 5, so it
		// does not match and nothing is saved.
		draw(set, 0, 1, 2, 4);
		assertEquals("错误", top(set));
		assertFalse(set.findViewById(R.id.act_ls_next_btn).isClickable());
		assertEquals("", gesture());
	}

	/** Back in the app after a minute away: the check screen asks for the gesture before the screen it was for. */
	private static Activity comeBackAfterAWhile(Activity screen) {
		ZhiKuService.isForeground = false; // as ZhiKuService notes it when the screen goes off
		// 61 seconds back puts the last time away past one minute. Resuming the given screen then
		// makes it start the check screen.
		ZhiKuService.mZkbackTime = new Date().getTime() - 61 * 1000;
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(screen);
		return AppRunner.next(3000);
	}

	/** The screen back on after a minute off asks for the gesture; the right pattern goes on to the screen that asked for it: settings, the transfers, the flow app. */
	@Test
	public void unlockWithTheGesture() {
		Activity more = MoreJobsTest.moreScreen("13800000002", "abc123");
		lockSettings(more).findViewById(R.id.act_lockscreen_intro_sure_btn).performClick();
		Activity main = setGesture(AppRunner.next(3000), 2, 4, 6, 7);
		main.findViewById(R.id.tabact_main_topbar_back_btn).performClick();
		// Start the services before the broadcasts, or nothing receives SCREEN_OFF.
		AppRunner.startServices(); // ZhiKuService watches the screen
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Waits until the service has handled SCREEN_OFF and recorded the time it left.
		assertTrue(AppRunner.settle(() -> !ZhiKuService.isForeground, 1000));
		// Moves the time the service just recorded 61 s earlier, so the SCREEN_ON that follows
		// counts as more than a minute away.
		ZhiKuService.mZkbackTime -= 61 * 1000;
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Activity locked = AppRunner.next(3000);
		assertTrue(locked instanceof LockScreenCheckActivity);
		draw(locked, 2, 4, 6, 7);
		assertTrue(locked.isFinishing());
		more.findViewById(R.id.act_tabmain_more_top_transmission_ll).performClick();
		// Three screens: the settings instance still alive from lockSettings, the transfers screen
		// opened just now, and the flow app built directly.
		Activity[] screens = {SettingActivity.mInstance, AppRunner.next(3000),
				Robolectric.buildActivity(TabMainFlowAppActivity.class).setup().get()};

		for (Activity screen : screens) {
			Activity check = comeBackAfterAWhile(screen);
			assertTrue(check instanceof LockScreenCheckActivity);
			// The screen that asked is finished and replaced by the check. After the right
			// pattern, the lock flag is cleared and a new instance of the same class starts.
			assertTrue(screen.isFinishing());
			draw(check, 2, 4, 6, 7);

			assertFalse(ZhiKuService.isLockingFlag);
			assertTrue(check.isFinishing());
			Activity again = AppRunner.next(3000);
			assertEquals(screen.getClass(), again.getClass());
			for (Activity done : new Activity[] {screen, again}) { // the user leaves it; its queue pollers stop
				done.finish();
				ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(done);
			}
		}
	}

	@Test
	public void threeWrongPatternsLogOut() {
		lockSettings().findViewById(R.id.act_lockscreen_intro_sure_btn).performClick();
		setGesture(AppRunner.next(3000), 2, 4, 6, 7);

		Activity check = comeBackAfterAWhile(TabMainActivity.mInstance);
		assertTrue(check instanceof LockScreenCheckActivity);
		// Two points only get a retry toast. The three wrong four-point patterns that follow count
		// down to the log out.
		draw(check, 0, 1);
		assertEquals("请重试", ShadowToast.getTextOfLatestToast());
		draw(check, 0, 1, 2, 5);
		assertEquals("输入错误，您还有2次机会", ShadowToast.getTextOfLatestToast());
		draw(check, 0, 1, 2, 5);
		assertEquals("输入错误，您还有1次机会", ShadowToast.getTextOfLatestToast());
		draw(check, 0, 1, 2, 5);
		assertEquals("输入解锁图案错误，谢谢您的使用", ShadowToast.getTextOfLatestToast());

		// Logging out takes longer, so the wait here is 8000 ms.
		Activity login = AppRunner.next(8000);
		assertTrue(login instanceof LoginActivity);
		assertEquals("", gesture());
		assertTrue(check.isFinishing());
	}
}
