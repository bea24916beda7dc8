package com.lanvolia.android.zhiku;

import android.app.Activity;
import android.widget.EditText;

import com.lanvolia.android.zhiku.activity.LoadAppActivity;
import com.lanvolia.android.zhiku.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StandIns;

/**
 * The start (README): the stand-ins, then the app's launcher under Robolectric, its host here. Prints each screen
 * the app shows with its texts. -Dlogin=ACCOUNT:PASSWORD types that login into the login screen and presses login.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		StandIns.start();
		AppRunner.device();
		String login = System.getProperty("login");
		Activity screen = Robolectric.buildActivity(LoadAppActivity.class).setup().get();
		while (screen != null) {
			show(screen);
			if (screen instanceof LoginActivity && login != null) {
				String[] parts = login.split(":", 2);
				((EditText) screen.findViewById(R.id.act_logon_username_et)).setText(parts[0]);
				((EditText) screen.findViewById(R.id.act_logon_password_et)).setText(parts.length > 1 ? parts[1] : "");
				System.out.println("(login as " + parts[0] + ")");
				screen.findViewById(R.id.act_logon_submit_btn).performClick();
				login = null;
				AppRunner.settle(() -> false, 3000);
				show(screen);
			}
			screen = AppRunner.next(6000);
		}
	}

	private static void show(Activity screen) {
		AppRunner.settle(() -> false, 1500);
		System.out.println("=== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (closed)" : ""));
		System.out.print(AppRunner.texts(screen));
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
		}
	}
}
