package com.lanvolia.android.zhiku;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvolia.android.zhiku.activity.LoadAppActivity;
import com.lanvolia.android.zhiku.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StandIns;

/**
 * The start (README): the stand-ins, then the app's launcher under Robolectric, its host here. Prints each screen
 * the app shows with its texts. -Dlogin=ACCOUNT:PASSWORD types that login into the login screen and presses login;
 * -Dcompany=N then taps the N-th company (from 0) where the account belongs to several; -Dreopen opens the app again
 * afterwards, as a user does, with the login it saved.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private static int sToasts;

	@Test
	public void start() {
		StandIns.start();
		AppRunner.device();
		run(System.getProperty("login"));
		if (System.getProperty("reopen") != null) {
			System.out.println("(the app is opened again)");
			run(null);
		}
	}

	private static void run(String login) {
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
				String company = System.getProperty("company");
				if (company != null && ShadowDialog.getLatestDialog() != null) {
					System.out.println("(tap company " + company + ")");
					((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_member_lv))
							.performItemClick(null, Integer.parseInt(company), 0);
				}
			}
			screen = AppRunner.next(6000);
		}
	}

	private static void show(Activity screen) {
		AppRunner.settle(() -> false, 1500);
		System.out.println("=== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (closed)" : ""));
		System.out.print(AppRunner.texts(screen));
		if (ShadowToast.shownToastCount() > sToasts) {
			sToasts = ShadowToast.shownToastCount();
			System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
		}
	}
}
